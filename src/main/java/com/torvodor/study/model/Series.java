package com.torvodor.study.model;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.DICOMInstanceClassifier;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;
import com.torvodor.viewer.remote.client.FusionServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 *  Series is the in-memory class that represents an DICOM series. It knows how to create itself by supplying the appropriate series type. 
 *  Series also manages a list of DICOMInstances (list may contain only Images, or Images and other types of DICOM objects such as presentation state).
 *  
 */
public class Series extends ReferenceCounted implements Serializable {

	/**
	 * Creates a Series for the specified modality
	 * 
	 * @param theModality 
	 * @return Series of the appropriate type for the specified DICOM modality
	 */
	public static Series getSeries(String theModality) {
		// Uses the fixed switch list, not the reflective lookup of the two create methods, so only
		// the listed modalities get a subclass here.
		return create(theModality);
	}

	/**
	 * Every constructor shown chains here, so the lists and index maps always exist for instances
	 * built this way.
	 */
	public Series() {

		itsImages = new SortableArrayList<Image> (64);
		itsImageIndex = new HashMap<String, Image>(64);
		itsImageIndexBySopInsUID = new HashMap<String, Image>(64);

		itsNonImageInstances = new SortableArrayList<DICOMInstance>(16);
		itsNonImageInstanceIndex = new HashMap<String, DICOMInstance>(16);
	}
	
	/**
	 * Factory method for creating a new Series instance given a set of SAX attributes
	 *
	 * @param theAttributes SAX attributes describing the series (include Modality attribute!)
	 * @return Series instance
	 */
	public static Series create(Attributes theAttributes) {
		String aModality = theAttributes.getValue("", "Modality");
		Series aSeries = createSeries(aModality);
		aSeries.setAttributes(theAttributes);
		return aSeries;
	}

	/**
	 * Constructor.
	 * @param theAttributes SAX attributes describing the series (include Modality attribute!)
	 */
	public Series(Attributes theAttributes) {
		this();
		setAttributes(theAttributes);
	}

	/**
	 * Factory method for creating a new Series instance given a DICOM data object
	 *
	 * @param theDicomObject DICOMDataObject
	 * @return Series instance
	 */
	public static Series create(DICOMDataObjectProxy theDicomObject) {
		String aModality = null;
		String sopClassUid;
		try {
			aModality = theDicomObject.getString("Modality");

			sopClassUid = theDicomObject.getString("SOPClassUID");
			// Encapsulated PDF instances take their modality from the SOP class
			if (!StringUtils.isNullOrEmpty(sopClassUid) && ("1.2.840.10008.5.1.4.1.1.104.1".equals(sopClassUid))) {
				aModality = DICOMInstanceClassifier.getModalityFromSopClassUID(sopClassUid);
			}

		} catch (DICOMProxyException anException) {
			anException.printStackTrace();
			return null;
		}
	
		// The attributes are copied before the DICOM object is attached. setAttributes clears the
		// server-assigned ids, which the object does not carry. A failed tag read above returns
		// null instead of a series.
		Series aSeries = createSeries(aModality);
		aSeries.setAttributes(theDicomObject);
		aSeries.setDICOMObject(theDicomObject);
		
		return aSeries;
	}

	/**
	 * Exact, case-sensitive, untrimmed match against a fixed list; every other modality gives a
	 * plain Series. A null modality is not accepted by the switch.
	 */
	private static Series create(String theModality) {
		Series aSeries;
		switch (theModality) {
		case "PR":
			aSeries = new PRSeries();
			break;
		case "KO":
			aSeries = new KOSeries();
			break;
		case "SR":
			aSeries = new SRSeries();
			break;
		case "AU":
			aSeries = new AUSeries();
			break;
		case "REG":
			aSeries = new REGSeries();
			break;
		case "FID":
			aSeries = new FIDSeries();
			break;
		case "HD":
			aSeries = new HDSeries();
			break;
		case "ECG":
			aSeries = new ECGSeries();
			break;
		case "RTSTRUCT":
			aSeries = new RTSTRUCTSeries();
			break;
		case "RTRECORD":
			aSeries = new RTRECORDSeries();
			break;
		case "EPS":
			aSeries = new EPSSeries();
			break;
		case "SMR":
			aSeries = new SMRSeries();
			break;
		case "RWV":
			aSeries = new RWVSeries();
			break;
		case "DOC":
			aSeries = new DOCSeries();
			break;
		default:
			aSeries = new Series();
			break;
		}
		return aSeries;
	}

	/**
	 * Picks the subclass by name through reflection: "PT" loads com.torvodor.study.model.PTSeries,
	 * which needs a public no-argument constructor. A missing class falls back to a plain Series;
	 * any other reflection failure is logged and returns null. The modality is trimmed because
	 * DICOM strings may carry padding spaces, and it must not be null.
	 */
	private static Series createSeries(String theModality){
		Series aSeries = null;

		theModality = theModality.trim();
		String aClassName = "com.torvodor.study.model." + theModality + "Series";
		try {
			aSeries = (Series) Class.forName(aClassName).getConstructor().newInstance();
		} catch (ClassNotFoundException anException) {
			aSeries = new Series();
		} catch (Exception anException) {
			itsLogger.error("Exception occured while creating DICOMDir Record type!" + anException);
		} 

		return aSeries;
	}

	/**
	 * Constructor.
	 * @param theOwner Series owner.
	 */
	public Series(Study theOwner) {
		this();
		itsOwner = theOwner;
	}

	/**
	 * @return the owner.
	 */
	public synchronized Study getOwner() {
		return itsOwner;
	}

	/**
	 * Sets the owner.
	 *
	 * @param theOwner the owner of this series
	 */
	synchronized void setOwner(Study theOwner) {
		itsOwner = theOwner;
	}

	/**
	 * Sets the attributes.
	 *
	 * @param theAttributes  the attributes of this series
	 */
	public final synchronized void setAttributes(Attributes theAttributes) {
		// Only names registered in itsValueHandlers are applied; unknown names are skipped and
		// absent ones keep their current value. Handlers write fields directly, so a setter rule
		// such as empty-to-null applies only where the handler repeats it.
		int anIndex = 0 ; 
		while (anIndex < theAttributes.getLength()) {
			// Without namespace processing the SAX local name is empty, so the qualified name is
			// used.
			String aName =  theAttributes.getLocalName(anIndex).length() == 0 ? 
					theAttributes.getQName(anIndex) : theAttributes.getLocalName(anIndex);			
			ValueHandler aHandler = itsValueHandlers.get(aName);
			if (aHandler != null) {
				String aValue = theAttributes.getValue(anIndex);
				aHandler.handleValue(this, aValue);
			}
			anIndex++;
		}

	}

	/**
	 * @return Returns the torvodor series uid.
	 */
	public final synchronized String getTorvodorSeriesUID() {
		return itsTorvodorSeriesUID;
	}

	/**
	 * Sets the torvodor series uid.
	 *
	 * @param theTorvodorSeriesUID The TorvodorSeriesUID to set
	 */
	public final synchronized void setTorvodorSeriesUID(String theTorvodorSeriesUID) {
		itsTorvodorSeriesUID = theTorvodorSeriesUID;
	}

	/**
	 * @return Returns the torvodor study id.
	 */
	public final synchronized long getTorvodorStudyID() {
		return itsTorvodorStudyID;
	}

	/**
	 * Sets the torvodor study id.
	 *
	 * @param theTorvodorStudyID The TorvodorStudyID to set
	 */
	public final synchronized void setTorvodorStudyID(long theTorvodorStudyID) {
		itsTorvodorStudyID = theTorvodorStudyID;
	}

	/**
	 * @return Returns the frame of ref uid.
	 */
	public final synchronized String getFrameOfRefUID() {
		return itsFrameOfRefUID;
	}

	/**
	 * Sets the frame of ref uid.
	 *
	 * @param theFrameOfRefUID The FrameOfRefUID to set
	 */
	public final synchronized void setFrameOfRefUID(String theFrameOfRefUID) {
		// Empty is stored as null, so toXML and callers see one form of absent; the FrameOfRefUID
		// handler does the same.
		if (theFrameOfRefUID != null && theFrameOfRefUID.length() > 0) {
			itsFrameOfRefUID = theFrameOfRefUID;
		}
		else {
			itsFrameOfRefUID = null;
		}
	}

	/**
	 * @return Returns the id.
	 */
	public final synchronized int getID() {
		return itsID;
	}	

	/**
	 * Sets the id.
	 *
	 * @param theId The ID to set
	 */
	public final synchronized void setID(int theId) {
		itsID = theId;
	}
	
	/**
	 * @return Returns the inst.name.
	 */
	public final synchronized String getInstitutionName() {
		return itsInstitutionName;
	}
	
	/**
	 * Sets the inst.name.
	 *
	 * @param theInstitutionName The InstitutionName to set
	 */
	public final synchronized void setInstitutionName(String theInstitutionName) {
		itsInstitutionName = theInstitutionName;
	}

	/**
	 * @return Returns the manufacturer.
	 */
	public final synchronized String getManufacturer() {
		return itsManufacturer;
	}
	
	/**
	 * Sets the manufacturer.
	 *
	 * @param theManufacturer The Manufacturer to set
	 */
	public final synchronized void setManufacturer(String theManufacturer) {
		itsManufacturer = theManufacturer;
	}
	
	/**
	 * @return Returns the modality.
	 */
	public final synchronized String getModality() {
		return itsModality;
	}
	
	/**
	 * Sets the modality.
	 *
	 * @param theModality The Modality to set
	 */
	public synchronized void setModality(String theModality) {
		itsModality = theModality;
	}
	
	/**
	 * @return Returns the operator name.
	 */
	public final synchronized String getOperatorName() {
		return itsOperatorName;
	}
	
	/**
	 * Sets the operator name.
	 *
	 * @param theOperatorName The OperatorName to set
	 */
	public final synchronized void setOperatorName(String theOperatorName) {
		itsOperatorName = theOperatorName;
	}
	
	/**
	 * @return Returns the patient position.
	 */
	public final synchronized String getPatientPosition() {
		return itsPatientPosition;
	}
	
	/**
	 * Sets the patient position.
	 *
	 * @param thePatientPosition The PatientPosition to set
	 */
	public final synchronized void setPatientPosition(String thePatientPosition) {
		itsPatientPosition = thePatientPosition;
	}
	
	/**
	 * @return Returns the position reference.
	 */
	public final synchronized String getPositionReference() {
		return itsPositionReference;
	}
	
	/**
	 * Sets the position reference.
	 *
	 * @param thePositionReference The PositionReference to set
	 */
	public final synchronized void setPositionReference(String thePositionReference) {
		itsPositionReference = thePositionReference;
	}
	
	/**
	 * @return Returns the series date.
	 */
	public final synchronized String getSeriesDate() {
		return itsSeriesDate;
	}
	
	/**
	 * Sets the series date.
	 *
	 * @param theSeriesDate the SeriesDate to set
	 */
	public final synchronized void setSeriesDate(String theSeriesDate) {
		itsSeriesDate = theSeriesDate;
	}
	
	/**
	 * @return Returns the series description.
	 */
	public final synchronized String getSeriesDescription() {
		return itsSeriesDescription;
	}
	
	/**
	 * Sets the series description.
	 *
	 * @param theSeriesDescription The SeriesDescription to set
	 */
	public final synchronized void setSeriesDescription(String theSeriesDescription) {
		itsSeriesDescription = theSeriesDescription;
	}
	
	/** 
	 * @return true if this MG series is a synthetic 2D mammogram, judged by configurable substrings of the series description.
	 */
	public final synchronized boolean isSynthetic2DMG() {

		// Computed once and cached; later changes to description or modality do not change the
		// result. The cache is transient, so it is recomputed after deserialization.
		if (isSyntheticMG  == null) {
			boolean isSynthetic = false;
			
			if (itsSeriesDescription != null && "MG".equals(itsModality)) {
				// Comma-separated, case-insensitive substrings that mark a synthetic series description
				String seriesDescrStrs =PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Viewer.SyntheticMG.SeriesDescriptionSubstring","c-view,v-preview,insight 2d");
				// Patterns are not trimmed: "c-view, v-preview" yields " v-preview" with its
				// leading space. An empty pattern, as in "a,,b", matches every description.
				String[] patterns = seriesDescrStrs.split(",");
				String seriesDescrLC = itsSeriesDescription.toLowerCase();
				
				for (String substr : patterns) {
					isSynthetic = seriesDescrLC.contains(substr.toLowerCase());
					if (isSynthetic) break;
				}
	       }
			isSyntheticMG = isSynthetic;
		}
			
		return (boolean) isSyntheticMG;
	}
	
	/** 
	 * @return Boolean.TRUE if this MG series is an Insight 3D series, judged by the series description. False otherwise.
	 */
	public final synchronized Boolean isMammomatInsight3D() {
		
		// Cached the same way as isSynthetic2DMG; never null once computed.
		if (isMammomatInsight3DMG  == null) {
			boolean isMammomatInsight3D = false;
			
			if (itsSeriesDescription != null && "MG".equals(itsModality)) {
				isMammomatInsight3D = itsSeriesDescription.toUpperCase().contains("BTO_INSIGHT 3D");
	       }
			isMammomatInsight3DMG = isMammomatInsight3D;
		}
			
		return isMammomatInsight3DMG;
	}
	
	/**
	 * @return Returns the series instance uid.
	 */
	public final synchronized String getSeriesInstanceUID() {
		return itsSeriesInstanceUID;
	}
	
	/**
	 * Sets the series instance uid.
	 *
	 * @param theSeriesInstanceUID The SeriesInstanceUID to set
	 */
	public final synchronized void setSeriesInstanceUID(String theSeriesInstanceUID) {
		itsSeriesInstanceUID = theSeriesInstanceUID;
	}
	
	/**
	 * @return Returns the series number.
	 */
	public final synchronized String getSeriesNumber() {
		return itsSeriesNumber;
	}
	
	/**
	 * Sets the series number.
	 *
	 * @param theSeriesNumber The SeriesNumber to set
	 */
	public final synchronized void setSeriesNumber(String theSeriesNumber) {
		itsSeriesNumber = theSeriesNumber;
	}
	
	/**
	 * @return Returns the series time.
	 */
	public final synchronized String getSeriesTime() {
		return itsSeriesTime;
	}
	
	/**
	 * Sets the series time.
	 *
	 * @param theSeriesTime The SeriesTime to set
	 */
	public final synchronized void setSeriesTime(String theSeriesTime) {
		itsSeriesTime = theSeriesTime;
	}
	
	/**
	 * @return Returns the station id.
	 */
	public final synchronized long getStationID() {
		return itsStationID;
	}
	
	/**
	 * Sets the station id.
	 *
	 * @param theStationID The StationID to set
	 */
	public final synchronized void setStationID(long theStationID) {
		itsStationID = theStationID;
	}
	
	/**
	 * @return Returns the station name.
	 */
	public final synchronized String getStationName() {
		return itsStationName;
	}		
	
	/**
	 * Sets the station name.
	 *
	 * @param theStationName The StationName to set
	 */
	public final synchronized void setStationName(String theStationName) {
		itsStationName = theStationName;
	}
	
	/**
	 * @return Returns the storing ae title.
	 */
	public final synchronized String getStoringAETitle() {
		return itsStoringAETitle;
	}
	
	/**
	 * Sets the storing ae title.
	 *
	 * @param theStoringAETitle The StoringAETitle to set
	 */
	public final synchronized void setStoringAETitle(String theStoringAETitle) {
		itsStoringAETitle = theStoringAETitle;
	}
	
	/**
	 * @return Returns the study instance uid.
	 */
	public final synchronized String getStudyInstanceUID() {
	
		// When unset, the owner's UID is copied in and kept, so later changes on the study are not
		// seen.
		if (StringUtils.isNullOrEmpty(itsStudyInstanceUID) && getOwner() != null) {
			itsStudyInstanceUID = getOwner().getStudyInstanceUID();
		}
		
		return itsStudyInstanceUID;
	}
	
	/**
	 * Sets the study instance uid.
	 *
	 * @param theStudyInstanceUID The StudyInstanceUID to set
	 */
	public final synchronized void setStudyInstanceUID(String theStudyInstanceUID) {
		itsStudyInstanceUID = theStudyInstanceUID;
	}			

	/**
	 * Writes one named attribute value into a series. One instance per name is shared statically,
	 * so handlers keep no state.
	 */
	public static abstract class ValueHandler {
		public abstract void handleValue(Series theSeries, String theValue);		
	}
	
	private static class StationIDValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsStationID = StringUtils.stringToLong(theValue);
		}
	}

	private static class TorvodorStudyIDValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsTorvodorStudyID = StringUtils.stringToLong(theValue);
		}
	}

	private static class SeriesInstanceUIDValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsSeriesInstanceUID = theValue;
		}
	}

	private static class SeriesNumberValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsSeriesNumber = theValue;
		}
	}
	
	private static class IDValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsID = StringUtils.stringToInt(theValue);
		}
	}

	private static class SeriesDateValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsSeriesDate = theValue;
		}
	}

	private static class SeriesTimeValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsSeriesTime = theValue;
		}
	}

	private static class ModalityValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsModality = theValue;
		}
	}
	
	private static class ManufacturerValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsManufacturer = theValue;
		}
	}

	private static class InstitutionNameValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsInstitutionName = theValue;
		}
	}

	private static class StationNameValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsStationName = theValue;
		}
	}

	private static class OperatorNameValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsOperatorName = theValue;
		}
	}

	private static class SeriesDescriptionValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsSeriesDescription = theValue;
		}
	}

	private static class PatientPositionValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsPatientPosition = theValue;
		}
	}

	private static class PositionReferenceValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsPositionReference = theValue;
		}
	}

	private static class FrameOfRefUIDValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			if (theValue == null || theValue.length() == 0)
				theSeries.itsFrameOfRefUID = null;
			else
				theSeries.itsFrameOfRefUID = theValue;
		}
	}

	private static class StoringAETitleValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsStoringAETitle = theValue;
		}
	}

	private static class StudyInstanceUIDValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsStudyInstanceUID = theValue;
		}
	}
	
	private static class TorvodorSeriesUIDValueHandler extends ValueHandler {
		public void handleValue(Series theSeries, String theValue) {
			theSeries.itsTorvodorSeriesUID = theValue;
		}
	}


	/**
	 * Images are indexed by server-independent UID and by SOP instance UID; other instances only
	 * by server-independent UID. Adding a UID twice replaces the map entry but appends a second
	 * list entry. The owner is set last.
	 */
	public synchronized void addDICOMInstance(DICOMInstance theDICOMInstance) {

		if (theDICOMInstance instanceof Image) {
			itsImages.add((Image) theDICOMInstance);
			itsImageIndex.put(theDICOMInstance.getServerIndependentSOPInstanceUID(), (Image)theDICOMInstance);
			itsImageIndexBySopInsUID.put(theDICOMInstance.getSOPInstanceUID(), (Image)theDICOMInstance);

		}
		else {
			itsNonImageInstances.add(theDICOMInstance);
			itsNonImageInstanceIndex.put(theDICOMInstance.getServerIndependentSOPInstanceUID(), theDICOMInstance);
		}

		theDICOMInstance.setOwner(this);

	}

	/**
	 * Merge the images of the input series into this series. Series UIDs must match.
	 * Instances already present in this series are freed instead of added.
	 * 
	 * @param theSeries The series to be merged.  This is emptied and should not be used after the merge.
	 */
	public synchronized void merge(Series theSeries) {
		// Both series need the same non-null SeriesInstanceUID; otherwise this throws before
		// either series changes.
		if (theSeries.itsSeriesInstanceUID != null && theSeries.itsSeriesInstanceUID.equals(itsSeriesInstanceUID)) {

			// Move all of the image objects within the input series that are not already in this series
			for (Iterator<Image> anImageList = theSeries.itsImages.iterator(); anImageList.hasNext();) {
				Image anImage = anImageList.next();
				// Removing through the iterator means the source list no longer holds the
				// instance, so disposing the source does not free it again. A duplicate is freed
				// because the source's reference to it is dropped here.
				anImageList.remove();
				if (contains(anImage.getServerIndependentSOPInstanceUID())) {
					anImage.freeInstance();
				}
				else {
					addDICOMInstance(anImage);
				}
			}
			// Move non-image objects
			for (Iterator<DICOMInstance> aNonImageList = theSeries.itsNonImageInstances.iterator(); aNonImageList.hasNext();) {
				DICOMInstance aDICOMInstance = aNonImageList.next();
				aNonImageList.remove();
				if (contains(aDICOMInstance.getServerIndependentSOPInstanceUID())) {
					aDICOMInstance.freeInstance();
				}
				else {
					addDICOMInstance(aDICOMInstance);
				}
			}

		}
		else {
			// Programming bug
			throw new RuntimeException("SeriesInstanceUIDs do not match - cannot transfer DICOMInstances between series");
		}

	}

	/**
	 * Keyed by server-independent SOP instance UID and checks images and non-image instances
	 * alike.
	 */
	public synchronized boolean contains(String theOrigSOPInstanceUID) {
		return (itsImageIndex.containsKey(theOrigSOPInstanceUID) || itsNonImageInstanceIndex.containsKey(theOrigSOPInstanceUID) );
	}

	/**
	 * Returns the number of images (Images) in this series. 
	 * Should match value of attribute Series.NumberOfImages if known and if queried from the server.
	 *  
	 * @return int Count of images in the series
	 */
	public synchronized int getImageCount() {
		return (itsImages == null) ? 0 : itsImages.size();
	}

	/**
	 * Returns the total count image frames in this series. 
	 * 
	 * @return int Count of image frames in the series
	 */
	public synchronized int getImageFrameCount() {
		
		if (itsImages == null) {
			return 0;
		}

		// Images reporting zero or fewer frames add nothing; for example, frame counts 1, 0 and 5
		// give 6.
		int aTotalImageFrameCount = 0;
		for (Image anImage : itsImages) {
			int anImageFramesCount = anImage.getNumberOfFrames();
			if (anImageFramesCount > 0) {
				aTotalImageFrameCount += anImageFramesCount;
			}
		}
		return aTotalImageFrameCount;
	}
	
	/**
	 * Returns the number of non-image (Instance-level) objects in this series. 
	 *  
	 * @return int Count of instances in the series
	 */
	public synchronized int getNonImageInstanceCount() {
		return (itsNonImageInstances == null) ? 0 : itsNonImageInstances.size();
	}

	/**
	 * Returns the image at the specified index.
	 *  
	 * @param theImageIndex zero-based index to the image
	 * @return Image The image
	 * @throws IndexOutOfBoundsException if there is no image at the specified index
	 */
	public synchronized Image getImage(int theImageIndex) {
		if (theImageIndex >= 0 && itsImages != null && theImageIndex < itsImages.size()) {
			return itsImages.get(theImageIndex);
		}
		throw new IndexOutOfBoundsException("theImageIndex (" + theImageIndex + 
				" < 0 or >= Image count (" + ((itsImages == null) ? 0 : itsImages.size()));
	}
	
	/**
	 * Returns the "normal" (non-Image) object at the specified index.
	 *  
	 * @param theImageIndex zero-based index to the object
	 * @return DICOMInstance The object
	 * @throws IndexOutOfBoundsException if there is no object at the specified index
	 */
	public synchronized DICOMInstance getNonImageInstance(int theImageIndex) {
		if (theImageIndex >= 0 && itsNonImageInstances != null && theImageIndex < itsNonImageInstances.size()) {
			return itsNonImageInstances.get(theImageIndex);
		}
		throw new IndexOutOfBoundsException("theImageIndex (" + theImageIndex + 
				" < 0 or >= non-image instance count (" + ((itsNonImageInstances == null) ? 0 : itsNonImageInstances.size()));
	}


	/**
	 * Returns the image with the specified image UID.
	 *  
	 * @param theOrigSOPInstanceUID the image  UID
	 * @return Image  The image, or null if no Image with the specified UID
	 */
	public synchronized Image getImage(String theOrigSOPInstanceUID) {
		return itsImageIndex.get(theOrigSOPInstanceUID);
	}

	/**
	 * Returns the image with the specified image SOPInstanceUID.
	 *  
	 * @param theSOPInstanceUID the image SOPInstanceUID
	 * @return Image  The image, or null if no Image with the specified UID
	 */
	public synchronized Image getImageBySOPInstanceUID(String theSOPInstanceUID) {
		return itsImageIndexBySopInsUID.get(theSOPInstanceUID);
	}
	
	/**
	 * Returns the non-image object with the specified instance UID.
	 *  
	 * @param theOrigSOPInstanceUID the object  UID
	 * @return DICOMInstance  The object instance, or null if no object with the specified UID
	 */
	public synchronized DICOMInstance getNonImageInstance(String theOrigSOPInstanceUID) {
		return itsNonImageInstanceIndex.get(theOrigSOPInstanceUID);
	}
	
	/**
	 * Returns the list of images in this series.
	 * @return SortableArrayList<Image> A copy of the list of image objects in the series.
	 */
	public synchronized SortableArrayList<Image> getImageList() {
		return (itsImages == null) ? new SortableArrayList<Image>(0) : (SortableArrayList<Image>) itsImages.clone();
	}
	
	/**
	 * Returns the count of instances (Images and non-Images) in this series. 
	 *  
	 * @return int Count of instances in the series
	 */
	public synchronized int getDICOMInstanceCount() {
		int aCount = 0;
		if (itsImages != null) {
			aCount = itsImages.size();
		}
		if (itsNonImageInstances != null) {
			aCount += itsNonImageInstances.size();
		}
		
		return aCount;
	}
	
	/**
	 * Creates and returns a list of the instances (Images and non-Images) in this series.
	 * This is a copy - changing the order of the entries in the list does not affect the order of instances
	 * in the underlying series object.
	 * 
	 * @return List of instances, images first, then non-image instances.
	 */
	public synchronized List<DICOMInstance> getDicomInstanceList() {		
		ArrayList<DICOMInstance> aList = new ArrayList<DICOMInstance>(getDICOMInstanceCount());
		if (itsImages != null) {
			aList.addAll(itsImages);
		}
		if (itsNonImageInstances != null) {
			aList.addAll(itsNonImageInstances);
		}
		
		return aList;
	}

	/**
	 * Returns the list of non-image objects in this series.
	 * @return SortableArrayList<DICOMInstance> A copy of the list of non-image objects in the series
	 */
	public synchronized SortableArrayList<DICOMInstance> getNonImageInstanceList() {
		return (itsNonImageInstances == null) ? new SortableArrayList<DICOMInstance>(0) : (SortableArrayList<DICOMInstance>) itsNonImageInstances.clone();
	}
	
	/**
	 * Sets the series attributes from specified DICOMDataObject.
	 *  
	 * @param theDDO DICOMDataObject that contains the series level attributes
	 */
	public void setAttributes(DICOMDataObjectProxy theDDO) {
		// Each tag is read in its own try, so one unreadable tag only nulls that field. Unlike the
		// SAX variant, every field listed here is overwritten, and the server-assigned ids at the
		// end are cleared because the DICOM object has none.
		String aValue = null;

		try {
			aValue = theDDO.getString("SeriesInstanceUID");
			setSeriesInstanceUID(aValue);
		}
		catch (DICOMProxyException anException) {
			anException.printStackTrace();
			setSeriesInstanceUID(null);
		}

		try {
			aValue = theDDO.getString("SeriesNumber");
			setSeriesNumber(aValue);
		} 
		catch (DICOMProxyException anException) {
			setSeriesNumber(null);
		}

		try {
			aValue = theDDO.getString("SeriesDate");
			setSeriesDate(aValue);
		}
		catch (DICOMProxyException anException) {	
			setSeriesDate(null);
		}
		
		try {
			aValue = theDDO.getString("SeriesTime");
			setSeriesTime(aValue);
		}
		catch (DICOMProxyException anException) {			
			setSeriesTime(null);
		}
		
		try {
			aValue = theDDO.getString("Modality");
			setModality(aValue);
		}
		catch (DICOMProxyException anException) { 			
			anException.printStackTrace();
			setModality(null);
		}

		try {
			aValue = theDDO.getString("Manufacturer");
			setManufacturer(aValue);
		}
		catch (DICOMProxyException anException) {
			setManufacturer(null);
		}

		try {
			aValue = theDDO.getString("InstitutionName");
			setInstitutionName(aValue);
		}
		catch (DICOMProxyException anException) {
			setInstitutionName(null);
		}
		
		try {
			aValue = theDDO.getString("StationName");
			setStationName(aValue);
		}
		catch (DICOMProxyException anException) {			
			setStationName(null);
		}
		
		try {
			aValue = theDDO.getString("OperatorName");
			setOperatorName(aValue);
		}
		catch (DICOMProxyException anException) {			
			setOperatorName(null);
		}
		
		try {
			aValue = theDDO.getString("SeriesDescription");
			setSeriesDescription(aValue);
		}
		catch (DICOMProxyException anException) {			
			setSeriesDescription(null);
		}
		
		try {
			aValue = theDDO.getString("PatientPosition");
			setPatientPosition(aValue);
		}
		catch (DICOMProxyException anException) {			
			setPatientPosition(null);
		}
		
		try {
			aValue = theDDO.getString("PositionReference");
			setPositionReference(aValue);
		}
		catch (DICOMProxyException anException) {			
			setPositionReference(null);
		}
		
		try {
			aValue = theDDO.getString("FrameOfReferenceUID");
			setFrameOfRefUID(aValue);
		}
		catch (DICOMProxyException anException) {			
			setFrameOfRefUID(null);
		}
		
		try {
			aValue = theDDO.getString("StudyInstanceUID");
			setStudyInstanceUID(aValue);
		}
		catch (DICOMProxyException anException) {	
			anException.printStackTrace();
			setStudyInstanceUID(null);
		}

		// Reset id, storingAETitle, stationID, studyID and torvodor series uid
		setStationID(0);
		setTorvodorStudyID(0);
		setID(0);
		setStoringAETitle(null);
		setTorvodorSeriesUID(null);
	}

	/**
	 * Returns the local instance of the (possibly wrapped) DICOMDataObjectProxy for this series
	 *
	 * @return DICOMDataObjectProxy or null
	 */
	public final synchronized DICOMDataObjectProxy getDICOMObject() {
		return itsDICOMObject;
	}

	/**
	 * Reads the PET attributes on first use. Units are appended only when known, and a null
	 * builder is allowed.
	 */
	public final synchronized boolean isSUVAvailable(StringBuilder theUnits) {

		if (itsSUVAvailable == null) {
			extractAttributesForPET();
		}
		if (theUnits != null && !StringUtils.isNullOrEmpty(itsPETUnits) ) {
			theUnits.append(itsPETUnits);
		}

		return itsSUVAvailable;
	}

	/**
	 * Body-weight SUV scale: weight in grams over corrected dose. For example, 70 kg and a
	 * corrected dose of 350000000 give 70 * 1000 / 350000000 = 0.0002. When the series SUV type is
	 * already BW the factor is 1.
	 */
	public final synchronized double getSUVbwScaleValue() {
		// 0.0 means not yet computed. A value that cannot be derived is stored as NaN below, so
		// later calls return NaN without retrying until resetSUVValues restores 0.0.
		if (itsSUVbwScaleValue == 0.0) {
			if ((itsSUVType != null) && (itsSUVType.equalsIgnoreCase("BW"))) {
				itsSUVbwScaleValue = 1.0;
			}
			else if (hasEnoughCorrectionInfo() && itsCorrectedDose > 0.0) {
				Study study = getOwner();
				if (study != null) {
					try {
						// A missing or non-numeric weight throws here; the catch logs it and the
						// value ends as NaN.
						double weight = Double.valueOf(study.getPatientWeight()).doubleValue();
						itsSUVbwScaleValue = weight*1000.0/itsCorrectedDose;
					}
					catch (Exception aException) {
						itsLogger.warn(aException.getMessage(), aException);
					}
				}
			}
		}
		if (itsSUVbwScaleValue == 0.0) {
			itsSUVbwScaleValue = Double.NaN;
		}
		return itsSUVbwScaleValue;
	}

	/**
	 * Lean-body-mass SUV scale. PatientSize is in metres and is scaled to centimetres. For
	 * example, a male of 70 kg and 1.75 m gives 1.1*70 - 128*(70/175)^2 = 77 - 20.48 = 56.52 kg,
	 * i.e. 56520 g, divided by the corrected dose. Any sex other than M or F leaves the value NaN.
	 */
	public final synchronized double getSUVlbmScaleValue() {
		if (itsSUVlbmScaleValue == 0.0) {
			if ((itsSUVType != null) && (itsSUVType.equalsIgnoreCase("LBM"))) {
				itsSUVlbmScaleValue = 1.0;
			}
			else if (hasEnoughCorrectionInfo() && itsCorrectedDose > 0.0) {
				Study study = getOwner();
				if (study != null && !StringUtils.isNullOrEmpty(study.getPatientSize())) {
					try {
						double weight = Double.valueOf(study.getPatientWeight()).doubleValue();
						double height = Double.valueOf(study.getPatientSize()).doubleValue()*100.0;
						String sex = study.getPatientSex();
						if (sex != null) {
							if (sex.equalsIgnoreCase("M")) {
								double lbm = (1.1*weight - 128*Math.pow(weight/height, 2))*1000.0;
								itsSUVlbmScaleValue = lbm/itsCorrectedDose;
							}
							else if (sex.equalsIgnoreCase("F")) {
								double lbm = (1.07*weight - 148*Math.pow(weight/height, 2))*1000.0;
								itsSUVlbmScaleValue = lbm/itsCorrectedDose;
							}
						}
					}
					catch (Exception aException) {
						itsLogger.warn(aException.getMessage(), aException);
					}
				}
			}
		}
		if (itsSUVlbmScaleValue == 0.0) {
			itsSUVlbmScaleValue = Double.NaN;
		}
		return itsSUVlbmScaleValue;
	}

	/**
	 * Ideal-body-weight SUV scale. It needs height and sex but not weight, and has no SUV-type
	 * shortcut. For example, 1.75 m gives 48 + 1.06*(175 - 152) = 72.38 kg for a male and 45.5 +
	 * 0.91*23 = 66.43 kg for a female, each times 1000 over the corrected dose.
	 */
	public final synchronized double getSUVibwScaleValue() {

		if (itsSUVibwScaleValue == 0.0) {
			if ( hasEnoughCorrectionInfo() && itsCorrectedDose > 0.0) {
				Study study = getOwner();
				if (study != null && !StringUtils.isNullOrEmpty(study.getPatientSize())) {
					try {
						String sex = study.getPatientSex();
						double height = Double.valueOf(study.getPatientSize()).doubleValue()*100.0;
						if (sex != null) {
							if (sex.equalsIgnoreCase("M")) {
								double ibw = (48+1.06*(height-152))*1000.0;
								itsSUVibwScaleValue = ibw/itsCorrectedDose;
							}
							else if (sex.equalsIgnoreCase("F")) {
								double ibw = (45.5+0.91*(height-152))*1000.0;
								itsSUVibwScaleValue = ibw/itsCorrectedDose;
							}
						}
					}
					catch (Exception aException) {
						itsLogger.warn(aException.getMessage(), aException);
					}
				}
			}
		}
		if (itsSUVibwScaleValue == 0.0) {
			itsSUVibwScaleValue = Double.NaN;
		}
		return itsSUVibwScaleValue;
	}

	/**
	 * Body-surface-area SUV scale. weight^0.425 * height^0.725 * 0.007184 is in square metres and
	 * is scaled by 10000 to square centimetres. For example, 70 kg and 175 cm give about 6.084 *
	 * 42.28 * 0.007184 = 1.848 m², i.e. about 18480, over the corrected dose.
	 */
	public final synchronized double getSUVbsaScaleValue() {
		if (itsSUVbsaScaleValue == 0.0) {
			if ((itsSUVType != null) && (itsSUVType.equalsIgnoreCase("BSA"))) {
				itsSUVbsaScaleValue = 1.0;
			}
			
			else if (hasEnoughCorrectionInfo() && itsCorrectedDose > 0.0) {
				Study study = getOwner();
				if (study != null && !StringUtils.isNullOrEmpty(study.getPatientSize())) {
					try {
						double weight = Double.valueOf(study.getPatientWeight()).doubleValue();
						double height = Double.valueOf(study.getPatientSize()).doubleValue()*100.0;
						double bsa = Math.pow(weight, 0.425) * Math.pow(height, 0.725) * 0.007184 * 10000.0;
						itsSUVbsaScaleValue = bsa/itsCorrectedDose;
					}
					catch (Exception aException) {
						itsLogger.warn(aException.getMessage(), aException);
					}
				}
			}
		}
		if (itsSUVbsaScaleValue == 0.0) {
			itsSUVbsaScaleValue = Double.NaN;
		}
		return itsSUVbsaScaleValue;
	}
	
	/** 
	 * Clears the cached PET attributes and SUV scale values.
	 */
	public synchronized void resetSUVValues() {
		// PET attributes
		itsPETUnits = null;
		// Restoring null and 0.0 re-arms every lazy PET and SUV computation; until then cached
		// values do not follow changes to the DICOM object or patient data. The rescale-slope
		// normalizer and the mammography flags are not cleared here.
		itsSUVType = null;
		itsCorrectedDose = 0;
		itsDecayCorrection = null;
		itsDecayCorrectionInfo = null;
		itsRadionuclideTotalDose = null;
		itsRadionuclideStartTime = null;
		itsRadionuclideHalfLife = null;
		itsSUVAvailable = null;

		// condensed SUV info
		itsSUVbwScaleValue = 0.0; 
		itsSUVlbmScaleValue = 0.0; 
		itsSUVibwScaleValue = 0.0;
		itsSUVbsaScaleValue = 0.0;

	}

	/**
	 * Sets the local instance of the (possibly wrapped) DICOMDataObjectProxy for this series
	 *
	 * @param theObject to set
	 */
	public final void setDICOMObject(DICOMDataObjectProxy theObject) {
		// The series holds one reference to its proxy. The new one is grabbed before the old one
		// is freed, and setting the same object again grabs nothing. A null argument keeps the
		// current object and does not notify the owner.
		Study anOwner;
		synchronized (this) {
			if (theObject != null && !Objects.equals(theObject, itsDICOMObject)) {
				theObject.grabInstance();
				if (itsDICOMObject != null) {
					itsDICOMObject.freeInstance();
				}
				itsDICOMObject = theObject;
			}
			anOwner = itsOwner;
		}
		// The owner is called outside this lock, so the series lock is not held while the study is
		// entered.
		if (anOwner != null && theObject != null) {
			anOwner.setDICOMObject(theObject);
		}
	}

	/**
	 * Fires the study event notification.
	 *
	 * @param theEvent the study event.
	 */
	protected void fireStudyEventNotification(StudyEvent theEvent) {
		Study anOwner;
		synchronized (this) {
			anOwner = itsOwner;
		}
		// Called outside the lock for the same reason as in setDICOMObject.
		if (anOwner != null) {
			anOwner.fireStudyEventNotification(theEvent);
		}
	}

	/**
	 * Builds and returns the XML equivalent of the series, omitting null-valued attributes.
	 *
	 * @param theBuffer StringBuffer to receive output XML
	 * @param theIncludeImagesFlag TRUE means to serialize the images along with the series, FALSE otherwise
	 * @return the output buffer.
	 */
	public StringBuffer toXML(StringBuffer theBuffer, boolean theIncludeImagesFlag) {
		return toXML(theBuffer, theIncludeImagesFlag, true);
	}

	/**
	 * Builds and returns the XML equivalent of the series.
	 *
	 * @param theBuffer StringBuffer to receive output XML
	 * @param theIncludeImagesFlag TRUE means to serialize the images along with the series, FALSE otherwise
	 * @param theElideNullAttributes  TRUE means to omit null-valued attributes, FALSE otherwise
	 * @return the output buffer.
	 */
	public synchronized StringBuffer toXML(StringBuffer theBuffer, boolean theIncludeImagesFlag,
			boolean theElideNullAttributes) {

		// Size guess of 800 characters per entry plus one. For example, 10 images and 2 non-image
		// instances give 11*800 + 3*800 = 11200; without images it is 800.
		if (theBuffer == null) {
			theBuffer = new StringBuffer( theIncludeImagesFlag ? 
					(getImageCount()+1) * 800 + (getNonImageInstanceCount() + 1) * 800 : 800 );
		}
		theBuffer.append("<Series");
		// StationID, TorvodorStudyID and ID are numbers and are always written. String attributes
		// are left out when null or empty if eliding is on.
		theBuffer.append(" StationID=\"");
		theBuffer.append(itsStationID);
		theBuffer.append("\"");

		theBuffer.append(" TorvodorStudyID=\"");
		theBuffer.append(itsTorvodorStudyID);
		theBuffer.append("\"");

		if (!theElideNullAttributes || (itsSeriesInstanceUID != null && itsSeriesInstanceUID.length() != 0)) {
			theBuffer.append(" SeriesInstanceUID=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsSeriesInstanceUID));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsSeriesNumber != null && itsSeriesNumber.length() != 0)) {
			theBuffer.append(" SeriesNumber=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsSeriesNumber));
			theBuffer.append("\"");
		}

		theBuffer.append(" ID=\"");
		theBuffer.append(itsID);
		theBuffer.append("\"");

		if (!theElideNullAttributes || (itsSeriesDate != null && itsSeriesDate.length() != 0)) {
			theBuffer.append(" SeriesDate=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsSeriesDate));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsSeriesTime != null && itsSeriesTime.length() != 0)) {
			theBuffer.append(" SeriesTime=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsSeriesTime));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsModality != null && itsModality.length() != 0)) {
			theBuffer.append(" Modality=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsModality));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsManufacturer != null && itsManufacturer.length() != 0)) {
			theBuffer.append(" Manufacturer=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsManufacturer));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsInstitutionName != null && itsInstitutionName.length() != 0)) {
			theBuffer.append(" InstitutionName=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsInstitutionName));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsStationName != null && itsStationName.length() != 0)) {
			theBuffer.append(" StationName=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStationName));
			theBuffer.append("\"");
		}


		if (!theElideNullAttributes || (itsOperatorName != null && itsOperatorName.length() != 0)) {
			theBuffer.append(" OperatorName=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsOperatorName));
			theBuffer.append("\"");
		}


		if (!theElideNullAttributes || (itsSeriesDescription != null && itsSeriesDescription.length() != 0)) {
			theBuffer.append(" SeriesDescription=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsSeriesDescription));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsPatientPosition != null && itsPatientPosition.length() != 0)) {
			theBuffer.append(" PatientPosition=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPatientPosition));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsPositionReference != null && itsPositionReference.length() != 0)) {
			theBuffer.append(" PositionReference=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsPositionReference));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsFrameOfRefUID != null && itsFrameOfRefUID.length() != 0)) {
			theBuffer.append(" FrameOfRefUID=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsFrameOfRefUID));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsStoringAETitle != null && itsStoringAETitle.length() != 0)) {
			theBuffer.append(" StoringAETitle=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStoringAETitle));
			theBuffer.append("\"");
		}

		if (!theElideNullAttributes || (itsStudyInstanceUID != null && itsStudyInstanceUID.length() != 0)) {
			theBuffer.append(" StudyInstanceUID=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsStudyInstanceUID));
			theBuffer.append("\"");
		}
		if (!theElideNullAttributes || (itsTorvodorSeriesUID != null && itsTorvodorSeriesUID.length() != 0)) {
			theBuffer.append(" TorvodorSeriesUID=\"");
			theBuffer.append(XMLUtils.escapeXMLChars(itsTorvodorSeriesUID));
			theBuffer.append("\"");
		}

		theBuffer.append("/>\n");


		// Images are written before non-image instances, the same order as getDicomInstanceList.
		if (theIncludeImagesFlag) {
			for (Image itsImage : itsImages) {
				itsImage.toXML(theBuffer, theElideNullAttributes);
			}
			
			for (DICOMInstance itsNonImageInstance : itsNonImageInstances) {
				itsNonImageInstance.toXML(theBuffer, theElideNullAttributes);
			}
		}


		return theBuffer;
	}

	/** 
	 * Sort the images in this series using the specified comparator (e.g., to sort by instance 
	 * number).  Sorting will not take into consideration multiframe vs. single frame images.
	 * 
	 * @param theComparator Image comparator that implements sort order.
	 */
	public synchronized void sort(Comparator<Image> theComparator) {
		if (theComparator != null) {
			itsImages.sort(theComparator);
		}
	}
	
	/** 
	 * Sort the non-images in this series using the specified comparator (e.g., to sort by 
	 * SOP Class UID, and then instance number).
	 * 
	 * @param theComparator Non-image instance comparator that implements sort order.
	 */
	public synchronized void sortNonImageInstances(Comparator<DICOMInstance> theComparator) {
		if (theComparator != null) {
			itsNonImageInstances.sort(theComparator);
		}
	}
	
	/**
	 * Indicates whether this series actually contains viewable instances that enter into the 
	 * Image or ImageFrame counts displayed in the viewer.
	 * 
	 * @return TRUE if the series contains at least some image-level instances, FALSE otherwise
	 */
	public boolean isImageContainingType() {
		return true;
	}
	
	
	/**
	 * Returns the cached rescale-slope normalizer. For PT series whose source server is known, 
	 * the maximum rescale slope of the series is fetched once from the fusion service.
	 * <p>
	 * For other series, or if the value cannot be obtained, this method returns 1.0.
	 * 
	 * @return The rescale-slope normalizer, or 1.0
	 */
	public synchronized double getRescaleSlopeNormalizer() 
	{	
		// NaN marks the value as not fetched. Storing 1.0 first means non-PT series, failures and
		// NaN replies all settle on 1.0, so the service is asked at most once. For PT series the
		// owner and its owner must be set. The remote call runs under the series lock, and the
		// cached value is serialized with the series.
		if (Double.isNaN(itsRescaleSlopeNormalizer)) {
			itsRescaleSlopeNormalizer = 1.0;
		
			if ("PT".equalsIgnoreCase(itsModality) && itsOwner.getOwner().getSourceServerURL() != null) {
				try {
					String anUrl = itsOwner.getOwner().getSourceServerURL().toString();
					FusionServiceClient aFusionService = WebServiceClientCache.getInstance().getFusionServiceClient(anUrl);
					itsRescaleSlopeNormalizer = aFusionService.getMaxRescaleSlopeForSeries(itsSeriesInstanceUID);
					if (Double.isNaN(itsRescaleSlopeNormalizer)) {
						itsRescaleSlopeNormalizer = 1.0;
					}
					
				} catch (Exception ex) {
					itsLogger.error("Failed to get rescale-slope normalizer", ex); 
					itsRescaleSlopeNormalizer = 1.0;
				}
			}
		}
		return itsRescaleSlopeNormalizer;
	}

	/**
	 * Releases this series' reference on its DICOM object and on every contained instance. With
	 * reference-count tracing on, a direct call from outside ReferenceCounted is only logged, not
	 * refused.
	 */
	protected synchronized void dispose() {	
		if (ReferenceCounted.itsReferenceCountTracing) {
			try {
				checkDisposeCallChainOK();
			}
			catch (RuntimeException anException) {
				itsLogger.warn("Detected that dispose() called from outside of ReferenceCounted mechanism. Likely an error to call dispose() directly",
						anException);
			}
		}
		if (itsDICOMObject != null) {
			itsDICOMObject.freeInstance();
			itsDICOMObject = null;
		}
		
		for (Image itsImage : itsImages) {
			itsImage.freeInstance();
		}
		
		for (DICOMInstance itsNonImageInstance : itsNonImageInstances) {
			itsNonImageInstance.freeInstance();
		}
	}

	@Override
	public synchronized String toString() {
		return  "Series=" +  super.toString() + "\n[" + 
				"seriesNumber    = " + getSeriesNumber() + "\n" +
				"Series Desc      = " + getSeriesDescription() + "\n" +
				"]";
	}

	/**
	 * True only when a corrected dose was derived, which needs BQML units with ADMIN or START
	 * decay correction.
	 */
	private synchronized boolean hasEnoughCorrectionInfo() {

		if (itsDecayCorrectionInfo == null) {
			extractAttributesForPET();
		}

		return itsDecayCorrectionInfo ;
	}
	
	private synchronized void extractAttributesForPET() {
		// Both flags are set before any early return, so they are non-null afterwards. Extraction
		// therefore runs once per series until resetSUVValues clears them. A failure caught below
		// keeps the values reached so far, so SUV may be reported available while correction info
		// stays false.
		itsDecayCorrectionInfo = false;
		itsSUVAvailable = false;

		if (itsModality.compareTo("PT") != 0) {
			return;
		}

		// A deserialized series has no DICOM object, since that field is transient, so SUV is
		// reported unavailable.
		if (itsDICOMObject == null || !itsDICOMObject.isValid()) {
			return;
		}

		try {

			readPETAttributesFromDicomObject();
			if (itsPETUnits != null) {
				// CM2ML and GML values need no dose correction. These units only mark SUV as
				// available and default the SUV type to BSA or BW when the object gives none; no
				// corrected dose is derived.
				if (itsPETUnits.compareToIgnoreCase("CM2ML") == 0) {
					itsSUVAvailable = true;
					if(StringUtils.isNullOrEmpty(itsSUVType)) {
						itsSUVType = "BSA";
					}
					return;
				}
				else if (itsPETUnits.compareToIgnoreCase("GML") == 0) {
					itsSUVAvailable = true;
					if(StringUtils.isNullOrEmpty(itsSUVType)) {
						itsSUVType = "BW";
					}
					return;
				}
				else if (itsPETUnits.compareToIgnoreCase("BQML") != 0) {
					return;
				}
				itsSUVAvailable = true;

				// ADMIN uses the injected total dose as is. A decay correction other than ADMIN or
				// START leaves SUV available but correction info false. The derived scale values
				// then end as NaN unless the SUV-type shortcut applies.
				if ("ADMIN".equalsIgnoreCase(itsDecayCorrection)) {
					if (!StringUtils.isNullOrEmpty(itsRadionuclideTotalDose) ) {
						itsCorrectedDose = Double.valueOf(itsRadionuclideTotalDose).doubleValue();
						itsDecayCorrectionInfo = true;
					}
					return;
				}
				else if ("START".equalsIgnoreCase(itsDecayCorrection)) {
					// fall back to the DICOM object if the series time is not set
					String aSeriesTime = getSeriesTime();
					if (StringUtils.isNullOrEmpty(aSeriesTime)) {
						aSeriesTime =  itsDICOMObject.getString("SeriesTime");
					}
					
					if (StringUtils.isNullOrEmpty(aSeriesTime) || StringUtils.isNullOrEmpty(itsRadionuclideStartTime))
						return;

					// The raw times are compared as numbers only to pick a branch. Equal times
					// mean no decay since injection, so the total dose is used unchanged. A series
					// time above the start time is treated as the same day; below it is treated as
					// the next day.
					Double st = new Double(aSeriesTime);
					Double rst = new Double(itsRadionuclideStartTime);
					int cmp = st.compareTo(rst);
					if (cmp == 0) {
						if (!StringUtils.isNullOrEmpty(itsRadionuclideTotalDose) ) {
							itsCorrectedDose = Double.valueOf(itsRadionuclideTotalDose).doubleValue();
							itsDecayCorrectionInfo = true;
						}
						return;
					}
					// The clock arithmetic needs at least HHMMSS; shorter values leave correction
					// info false.
					if (aSeriesTime.length() < 6 || itsRadionuclideStartTime.length() < 6) 
						return;

					// Times are DICOM HHMMSS strings and only the first six characters count, so
					// fractional seconds are dropped. For example, "093000.25" gives 9*3600 +
					// 30*60 + 0 = 34200 seconds.
					int hrs = Integer.valueOf(aSeriesTime.substring(0,2)).intValue();
					int mins = Integer.valueOf(aSeriesTime.substring(2,4)).intValue();
					int secs = Integer.valueOf(aSeriesTime.substring(4,6)).intValue();
					int serTime = hrs*3600 + mins*60 + secs;

					hrs = Integer.valueOf(itsRadionuclideStartTime.substring(0,2)).intValue();
					mins = Integer.valueOf(itsRadionuclideStartTime.substring(2,4)).intValue();
					secs = Integer.valueOf(itsRadionuclideStartTime.substring(4,6)).intValue();
					int adminTime = hrs*3600 + mins*60 + secs;

					Double aUncorrectedDose = 0.0;
					if (!StringUtils.isNullOrEmpty(itsRadionuclideTotalDose) )
						aUncorrectedDose = Double.valueOf(itsRadionuclideTotalDose).doubleValue();

					double aRadionuclideHalfLife = 0.0;
					if (!StringUtils.isNullOrEmpty(itsRadionuclideHalfLife)) {
						aRadionuclideHalfLife = Double.valueOf(itsRadionuclideHalfLife).doubleValue();
					}

					// Without a half-life or a dose no corrected dose can be derived, so
					// correction info stays false. The half-life is also the divisor below.
					if (aRadionuclideHalfLife == 0.0 || aUncorrectedDose.doubleValue() == 0.0) 
						return;

					if (cmp > 0) {
						// Physical decay: dose * e^(-ln2 * elapsed / halfLife), with 0.693147 as
						// ln 2 and both times in seconds. For example, a dose of 100 with a
						// half-life of 6000 s and a series starting 6000 s after injection gives
						// 50.
						itsCorrectedDose = aUncorrectedDose.doubleValue() * Math.exp(-0.693147*(serTime-adminTime)/aRadionuclideHalfLife);
						itsDecayCorrectionInfo = true;
					}
					else {
						// series started after midnight following the injection
						double nDay = 24.0*3600;
						// Worked example: injection at 233000 (84600 s) and series at 001000 (600
						// s) give 86400 + 600 - 84600 = 2400 s elapsed.
						itsCorrectedDose = aUncorrectedDose.doubleValue() * Math.exp(-0.693147*(nDay+serTime-adminTime)/aRadionuclideHalfLife);
						itsDecayCorrectionInfo = true;
					}
				}

			}
			else {
				itsLogger.warn("Units (0054,1001) not available for PT series " + itsSeriesInstanceUID);
			}

		}
		catch (Exception aException) {
			itsLogger.warn(aException.getMessage(), aException);
		}
	}

	/**
	 * Only the first item of RadiopharmaceuticalInformationSequence is read. Every returned item
	 * is freed in finally, even when a read fails. A failure part-way leaves the later fields at
	 * their earlier values.
	 */
	private synchronized void readPETAttributesFromDicomObject() {
		
		if (itsDICOMObject == null || !itsDICOMObject.isValid()) return;
			
		DICOMDataObjectProxy [] PETIsotopeSeq = null;

		try {
			itsPETUnits = itsDICOMObject.getString("Units");
			itsSUVType = itsDICOMObject.getString("SUVType");
			itsDecayCorrection = itsDICOMObject.getString("DecayCorrection");
			
			PETIsotopeSeq = itsDICOMObject.getSequence("RadiopharmaceuticalInformationSequence");
			if (PETIsotopeSeq != null && PETIsotopeSeq.length > 0 && PETIsotopeSeq[0] != null) {
				itsRadionuclideTotalDose = PETIsotopeSeq[0].getString("RadionuclideTotalDose");
				itsRadionuclideStartTime = PETIsotopeSeq[0].getString("RadiopharmaceuticalStartTime");
				itsRadionuclideHalfLife = PETIsotopeSeq[0].getString("RadionuclideHalfLife");
			}
		}
		catch (Exception aException) {
			itsLogger.warn(aException.getMessage(), aException);
		}
		finally {
			if (PETIsotopeSeq != null) {
				for (DICOMDataObjectProxy PETIsotope : PETIsotopeSeq) {
					if (PETIsotope != null) {
						PETIsotope.freeInstance();
					}
				}
			}

		}
	}
	
	/**
	 * Needs an owner study. isSUVAvailable runs first so the PET attributes are read before they
	 * are copied. Each invalid value is logged and the rest are still filled in, so the result may
	 * be partial.
	 */
	public SUVParameters getSUVParameters() throws Exception {
		SUVParameters params = new SUVParameters();
		Study aStudy = this.getOwner();
		if (!params.setGender(aStudy.getPatientSex()))
			itsLogger.error("Invalid gender in Series.getSUVParameters");
		if (!params.setWeight(aStudy.getPatientWeight()))
			itsLogger.error("Invalid weight in Series.getSUVParameters");
		if (!params.setHeight(aStudy.getPatientSize()))
			itsLogger.error("Invalid height in Series.getSUVParameters");
		isSUVAvailable(null);
		if (!params.setSUVUnits(itsPETUnits))
			itsLogger.error("Invalid SUVunits in Series.getSUVParameters");
		if (!params.setTotalDose(itsRadionuclideTotalDose))
			itsLogger.error("Invalid dose in Series.getSUVParameters");
		if (!params.setDecayCorrection(itsDecayCorrection))
			itsLogger.error("Invalid Decay Correction in Series.getSUVParameters");
		if (!params.setRadStartTime(itsRadionuclideStartTime))
			itsLogger.error("Invalid Rad. Start Time in Series.getSUVParameters");
		if (!params.setSeriesTime(getSeriesTime()))
			itsLogger.error("Invalid Series Time in Series.getSUVParameters");
		if (!params.setHalfLife(itsRadionuclideHalfLife))
			itsLogger.error("Invalid Half Life in Series.getSUVParameters");
		
		return params;
	}

	/**
	 * Deletes an in-memory copy of an image
	 * If the image is the last image in the series, removes the series from the study
	 * Note this only updates the current study - doesn't delete the database.
	 * 
	 * It is OK to delete a non-existent image.  
	 * @param theOriginalSOPInstanceUID Original SOP Instance UID of the image to delete
	 */
	public synchronized void removeImage(String theOriginalSOPInstanceUID) {
		// Tries the image index first, then the non-image index. The removed instance is not freed
		// here. Removing the last instance asks the owning study to drop this series, so an owner
		// must be set then.
		Image aRemove = itsImageIndex.remove(theOriginalSOPInstanceUID);
		if (aRemove != null) {
			itsImageIndexBySopInsUID.remove(aRemove.getSOPInstanceUID(), aRemove);
			for (Iterator<Image> anIterator = itsImages.iterator(); anIterator.hasNext();) {
				if (anIterator.next().getServerIndependentSOPInstanceUID().equals(theOriginalSOPInstanceUID)) {
					anIterator.remove();
					break;
				}
			}
			
		}
		else {
			itsNonImageInstanceIndex.remove(theOriginalSOPInstanceUID);
			for (Iterator<DICOMInstance> anIterator = itsNonImageInstances.iterator(); anIterator.hasNext();) {
				if (anIterator.next().getServerIndependentSOPInstanceUID().equals(theOriginalSOPInstanceUID)) {
					anIterator.remove();
					break;
				}
			}
		}
		
		if (itsImages.size() == 0 && itsNonImageInstances.size() == 0) {
			this.itsOwner.removeSeries(this.itsSeriesInstanceUID);
		}
	}
	

	/* Attributes */
	private static HashMap<String, ValueHandler> itsValueHandlers = new HashMap<String, ValueHandler>(32);

	private long itsStationID;
	private long itsTorvodorStudyID;
	
	private String itsSeriesInstanceUID;
	private String itsSeriesNumber;

	private int itsID;

	private String itsSeriesDate;
	private String itsSeriesTime;
	private String itsModality;
	private String itsManufacturer;
	private String itsInstitutionName;
	private String itsStationName;
	private String itsOperatorName;
	private String itsSeriesDescription;
	private String itsPatientPosition;
	private String itsPositionReference;
	private String itsFrameOfRefUID;
	private String itsStoringAETitle;
	private String itsStudyInstanceUID;
	private String itsTorvodorSeriesUID;

	// PET attributes
	private transient String itsPETUnits;
	/**
	 * After deserialization these transient fields hold null or 0.0, the same markers the lazy
	 * getters read as not yet computed.
	 */
	private transient String itsSUVType;
	private transient double itsCorrectedDose; // absolute Dose (for SUVscale)
	private transient String itsDecayCorrection; // NONE, START, ADMIN
	private transient Boolean itsDecayCorrectionInfo; 
	private transient String itsRadionuclideTotalDose;
	private transient String itsRadionuclideStartTime;
	private transient String itsRadionuclideHalfLife;
	private transient Boolean itsSUVAvailable;
	
	// for 3D SUV display, buffer all the possible values
	private transient double itsSUVbwScaleValue; 
	private transient double itsSUVlbmScaleValue; 
	private transient double itsSUVibwScaleValue;
	private transient double itsSUVbsaScaleValue;
	

	// The transient tag indicated that this is a field not to be serialized
	private transient Boolean isSyntheticMG  ;
	private transient Boolean isMammomatInsight3DMG  ;

	private Study itsOwner; // parent study
	private transient DICOMDataObjectProxy itsDICOMObject;
	private SortableArrayList<Image> itsImages ;	
	private HashMap<String, Image> itsImageIndex;
	private HashMap<String, Image> itsImageIndexBySopInsUID;
	
	private SortableArrayList<DICOMInstance> itsNonImageInstances;
	private HashMap<String, DICOMInstance> itsNonImageInstanceIndex;
	

	// Fetched lazily from the fusion service for PT series
	private double itsRescaleSlopeNormalizer = Double.NaN;

	private static final long serialVersionUID = -7303629896238140626L;
	private static final Logger itsLogger = Logger.getLogger(Series.class);

	static {
		// Keys are the attribute names toXML writes, such as FrameOfRefUID, so its output reads
		// back through setAttributes(Attributes). This block must stay after the itsValueHandlers
		// declaration, since static initialisers run in text order.
		itsValueHandlers.put("StationID", new StationIDValueHandler());
		itsValueHandlers.put("TorvodorStudyID", new TorvodorStudyIDValueHandler());
		itsValueHandlers.put("SeriesInstanceUID", new SeriesInstanceUIDValueHandler());
		itsValueHandlers.put("SeriesNumber", new SeriesNumberValueHandler());
		itsValueHandlers.put("ID", new IDValueHandler());
		itsValueHandlers.put("SeriesDate", new SeriesDateValueHandler());
		itsValueHandlers.put("SeriesTime", new SeriesTimeValueHandler());
		itsValueHandlers.put("Modality", new ModalityValueHandler());
		itsValueHandlers.put("Manufacturer", new ManufacturerValueHandler());
		itsValueHandlers.put("InstitutionName", new InstitutionNameValueHandler());
		itsValueHandlers.put("StationName", new StationNameValueHandler());
		itsValueHandlers.put("OperatorName", new OperatorNameValueHandler());
		itsValueHandlers.put("SeriesDescription", new SeriesDescriptionValueHandler());
		itsValueHandlers.put("PatientPosition", new PatientPositionValueHandler());
		itsValueHandlers.put("PositionReference", new PositionReferenceValueHandler());
		itsValueHandlers.put("FrameOfRefUID", new FrameOfRefUIDValueHandler());
		itsValueHandlers.put("StoringAETitle", new StoringAETitleValueHandler());
		itsValueHandlers.put("StudyInstanceUID", new StudyInstanceUIDValueHandler());
		itsValueHandlers.put("TorvodorSeriesUID", new TorvodorSeriesUIDValueHandler());
	}
	
}
