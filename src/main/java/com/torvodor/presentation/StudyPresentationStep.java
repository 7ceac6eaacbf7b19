package com.torvodor.presentation;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.PrivateVR;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.PresentationStateIdentifier;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.DICOMPresentationState;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * A presentation step of a study, reference counted. It holds the viewer layout as an XML blob,
 * the PRSeries that stores it, and any comparison-study PRSeries. dispose releases these.
 */
public class StudyPresentationStep extends ReferenceCounted
{	
	private static final long serialVersionUID = 5133382755216337133L;

	private static Logger itsLogger = Logger.getLogger(StudyPresentationStep.class);

	/**
	 * Blob Object store all the viewer related stuffs as xml formated string
	 */
	private ImageViewerContainer.ImageViewerContainerBlob itsImageViewerContainerBlob;	

	/**
	 * StudyInstanceUID
	 */
	private String itsPrimaryStudyInstanceUID;
	
	private PRSeriesInfo itsPRSeriesInfo;
	
	/**
	 * flag is set to true is step loaded from server
	 */
	private boolean isLoadedFromServer;
	
	/**
	 * related PSIOD sop instance UID list, 
	 */
	private ArrayList<String> itsMasterGSPSSOPUID;

	/**
	 * used by new file loading
	 */
	private HashMap<String, String> itsFileList;
	
	private PRSeries itsPRSeries;

	private ArrayList<PRSeries> itsComparisonStudyPRSeries;

	/**
	 * Order of this step in the study
	 */
	private int itsOrder = 0;

	private int itsOriginalOrder;
	/**
	 * Step name
	 */
	private String itsName;
	
	/**
	 * Description set by the user
	 */
	private String itsDescription;

	private String itsOriginalDescription;

	private String itsLayoutBlob;
	
	private boolean isDeleted = false;

	private boolean isNew = false;

	public static final String DEFAULT_DESCRIPTION = "Default Description";
	
	public static class PRSeriesInfo
	{
		private final String itsPRSeriesInstanceUID;
		private String itsStudyInstanceUID = "";
		private final String itsPRSeriesDescription;
		private final Date itsPRSeriesCreationDateAndTime;
		
		/**
		 * Only the description-only constructor sets a manufacturer. The constructor taking a
		 * study UID leaves it empty.
		 */
		private String itsManufacturer= "";
		
		public PRSeriesInfo(String theSeriesDescription)
		{
			// Generate the SUID automatically
			itsPRSeriesInstanceUID = MUIDFactoryProxy.getUID();
			// Use the current time as creation date and time
			itsPRSeriesCreationDateAndTime = new Date();
			// Description is passed along now
			itsPRSeriesDescription = theSeriesDescription;
			itsManufacturer = "TORVODOR-NSC";
		}
		
		public PRSeriesInfo(PRSeries theSeries){
			itsPRSeriesDescription = theSeries.getSeriesDescription();
			// The creation time comes from parsing SeriesDate followed directly by SeriesTime,
			// joined as one string.
			itsPRSeriesCreationDateAndTime = DICOMDateTimeFormat.parse(theSeries.getSeriesDate()+theSeries.getSeriesTime());
			itsPRSeriesInstanceUID = theSeries.getSeriesInstanceUID();
			
			itsManufacturer = theSeries.getManufacturer();
		}
		
		public PRSeriesInfo(String theSeriesDescription, String theStudyInstanceUID)
		{
			// Generate the SUID automatically
			itsPRSeriesInstanceUID = MUIDFactoryProxy.getUID();
			// Use the current time as creation date and time
			itsPRSeriesCreationDateAndTime = new Date();
			// Description is passed along now
			itsPRSeriesDescription = theSeriesDescription;
			// Only this constructor sets a study UID. The other two leave it as the empty string.
			itsStudyInstanceUID = theStudyInstanceUID;
		}

		/**
		 * @return the itsStudyInstanceUID
		 */
		public String getStudyInstanceUID()
		{
			return itsStudyInstanceUID;
		}

		/**
		 * @return the itsPRSeriesInstanceUID
		 */
		public String getPRSeriesInstanceUID()
		{
			return itsPRSeriesInstanceUID;
		}

		/**
		 * @return the itsPRSeriesDescription
		 */
		public String getPRSeriesDescription()
		{
			return itsPRSeriesDescription;
		}

		/**
		 * @return the itsPRSeriesCreationDateAndTime
		 */
		public Date getPRSeriesCreationDateAndTime()
		{
			return itsPRSeriesCreationDateAndTime;
		}
		
		@Override
		public String toString()
		{
			return itsPRSeriesDescription + " (" + itsPRSeriesCreationDateAndTime + ")";
		}
		
		/**
		 * Empty unless set by the description-only constructor or copied from a loaded series.
		 */
		public String getManufacturer(){
			return itsManufacturer;
		}
	}
	
	/**
	 * ctor
	 */
	public StudyPresentationStep(ImageViewerContainer theImageViewerContainer, String theName, String theDescription, int theOrder) 
	throws DICOMProxyException, Exception
	{
		itsOrder = theOrder;
		// The original order and description are kept so that rollBackStepOrder and
		// rollBackStepDescription can restore them.
		itsOriginalOrder = theOrder;
		isLoadedFromServer = false;
		isNew = true;
		itsPRSeriesInfo = new PRSeriesInfo(theDescription);
		itsName = theName;
		itsDescription = theDescription;
		itsOriginalDescription = itsDescription;
		itsImageViewerContainerBlob = new ImageViewerContainer.ImageViewerContainerBlob(theImageViewerContainer);
		ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
		itsComparisonStudyPRSeries = new ArrayList<PRSeries>();
		StudyManager aStudyManager = theImageViewerContainer.getStudyManager();
		itsImageViewerContainerBlob.writeXML(new XMLPrintStream(aByteArrayOutputStream), itsPRSeriesInfo);
		
		HashMap<String, PRSeriesInfo> aComaprisonStudyPRSeriesInfo = itsImageViewerContainerBlob.getImageViewerContentPaneBlob().getStudyWindowManagerBlob().getComaprisonStudyPRSeriesInfo();
		Set<Map.Entry<String, PRSeriesInfo>> aEntrySet = aComaprisonStudyPRSeriesInfo.entrySet();
		Iterator aIterator =  aEntrySet.iterator();
		while(aIterator.hasNext()){
			Map.Entry<String, PRSeriesInfo> aEntry = (Map.Entry<String, PRSeriesInfo>) aIterator.next();
			String aKey = aEntry.getKey();
			// Keys are split on '|' and only the first token is used as the study UID. A key
			// without '|' is used whole, and an empty key makes nextToken throw.
			StringTokenizer aStringTokenizer = new StringTokenizer(aKey,"|");
			String aStudyInstanceUID = aStringTokenizer.nextToken();
			String aPRSeriesInstanceUID = aEntry.getValue().getPRSeriesInstanceUID();
			Study aStudy = aStudyManager.getStudy(aStudyInstanceUID); 
			// Comparison studies that the study manager does not hold are skipped without a
			// warning. A series that is missing or is not a PRSeries is logged and skipped.
			if(aStudy != null){
				Series aSeries = aStudy.getSeries(aPRSeriesInstanceUID);
				if(aSeries instanceof PRSeries)
					itsComparisonStudyPRSeries.add((PRSeries) aSeries);
				else
					itsLogger.warn("Encountered invalid PRSeries on loading SP");
			}
		}
				
		itsLayoutBlob = new String(aByteArrayOutputStream.toByteArray());
		// Get the primary study from the study manager
		Study aPrimaryStudy = aStudyManager.getPrimaryStudy();
		if (aPrimaryStudy != null)
		{
			Series aSeries = aPrimaryStudy.getSeries(itsPRSeriesInfo.getPRSeriesInstanceUID());
			itsPrimaryStudyInstanceUID = aPrimaryStudy.getStudyInstanceUID();
			
			// If the primary study has no PRSeries under the new series UID, an empty PRSeries is
			// created and attached to the primary study.
			if ( aSeries != null && aSeries instanceof PRSeries )
			{
				itsPRSeries = (PRSeries) aSeries;
			}
			else
			{
				itsPRSeries = new PRSeries();
				aPrimaryStudy.addSeries(itsPRSeries);			
			}				
		}
		else
		{
			// aPrimaryStudy is always null here, so the message always ends in "null".
			throw new StudyPresentationstateManagementException("Unable to save the pressentationstate step. Invalid primary study found  " +  aPrimaryStudy );
		}
	}
	
	public void saveBlobToServer()throws StudyPresentationstateManagementException{
		// Only the first non-image instance receives the layout blob. If the list is empty,
		// nothing is written and no error is raised.
		SortableArrayList<DICOMInstance> aNonImageInstanceList = itsPRSeries.getNonImageInstanceList();
		if(aNonImageInstanceList.size()>0)
			setViewerBlob(aNonImageInstanceList.get(0).getDICOMObject(), itsLayoutBlob);
	}
	/**
	 * Add a viewer blob
	 * @param theDDO
	 * @param theLayoutBlob
	 * @throws StudyPresentationstateManagementException
	 */
	private void setViewerBlob(DICOMDataObjectProxy theDDO, String theLayoutBlob)throws StudyPresentationstateManagementException
	{
		if ( !(theDDO instanceof ReadWritableDICOMDataObjectProxy) )
		{
			throw new StudyPresentationstateManagementException("The DICOM Data Object representing the SP is not writable.");
		}

		// Make the cast since we know it is a ReadWritableDICOMDataObjectProxy
		ReadWritableDICOMDataObjectProxy aRWDDO = (ReadWritableDICOMDataObjectProxy) theDDO;
		
		try
		{
			// This creator and slot must match the pair read by getLayoutInfoFromXML; 0x0051 and
			// 0x51 are the same element.
			final int aSlot = 0x0051;
			final String aCreator = "TORVODOR0";

			PrivateVR aVR = aRWDDO.getVR(aCreator, aSlot);

			aVR.setData(theLayoutBlob);
		}
		catch(DICOMProxyException theException)
		{
			throw new StudyPresentationstateManagementException("Unable to save viewer blob. Reason:" + theException.getMessage());
		}
	}
	
	/** Creates a StudyPresentationStep from an existing PRSeries loaded from the server.
	 * 
	 * @param theSeries  The series that will be used to save the information associated with this step.
	 */	
	public StudyPresentationStep(PRSeries theSeries) 
	throws DICOMProxyException, StudyPresentationstateManagementException
	{
		isLoadedFromServer = true;
		init(theSeries);
	}
	
	/**
	 * Throws on a null series. It collects, in instance-list order, the SOP UIDs of instances
	 * whose private layout string is non-empty. The first such instance supplies the viewer blob;
	 * with none, the blob is built from the series owner and the series itself.
	 */
	private void init(PRSeries theSeries) 
	throws DICOMProxyException ,StudyPresentationstateManagementException
	{
		if(theSeries != null){
			
			itsPrimaryStudyInstanceUID = theSeries.getStudyInstanceUID();
			itsPRSeriesInfo = new PRSeriesInfo(theSeries);
			itsMasterGSPSSOPUID = new ArrayList();
			SortableArrayList<DICOMInstance> aNonImageInstanceList = theSeries.getNonImageInstanceList();
			if(aNonImageInstanceList != null){
				Iterator<DICOMInstance> aIterator = aNonImageInstanceList.iterator();
				while(aIterator.hasNext()){
					DICOMInstance aDICOMInstance = aIterator.next();
					if(aDICOMInstance != null){
						DICOMDataObjectProxy aDDO = aDICOMInstance.getDICOMObject();
						if(aDDO != null && aDDO.isValid()){
							String aLayoutInforFromXML = getLayoutInfoFromXML(aDDO);
							if( aLayoutInforFromXML !=null && aLayoutInforFromXML.length() > 0){
								itsMasterGSPSSOPUID.add(aDICOMInstance.getSOPInstanceUID());
							}
						}
					}
				}
			}
			
			if(itsMasterGSPSSOPUID.size() > 0){
				initImageViewerContainerBlob( itsMasterGSPSSOPUID.get(0),theSeries);
			}else{
				itsImageViewerContainerBlob = new ImageViewerContainer.ImageViewerContainerBlob(theSeries.getOwner(), theSeries);
			}			
			itsPRSeries = theSeries;
		}
		else{
			throw new StudyPresentationstateManagementException("Unable to initialize the StudyPresentationStep from the PRSeries ");
		}
	}		
	/**Return true if Study presentation has ViewerLayoutInfo(in the form of xml string XMLViewerBlob), saved in the first instance of PRStateSeries  
	 *    
	 */
	public synchronized boolean hasViewerLayoutInfoPresent(){
		// Steps made by the viewer constructor never fill this list, so they always report false.
		// After dispose the list is cleared, so the result is false as well.
		return 	((itsMasterGSPSSOPUID != null) && (! itsMasterGSPSSOPUID.isEmpty()) )? true: false;		
	}
	
	/** Creating a imageViewerContainerBlob
	 *  from the first PStat IOD 
	 *  
	 */
	private void initImageViewerContainerBlob(String theSopUID, PRSeries theSeries) 
	throws DICOMProxyException,StudyPresentationstateManagementException
	{
		// The UID comes from the series' own instances in init, so the instance is expected to
		// exist. If its data object is null or invalid, the viewer blob is left unset.
		DICOMInstance aNonImageInstance = theSeries.getNonImageInstance( theSopUID);
		String aPrivateString;
		DICOMDataObjectProxy aDDO = aNonImageInstance.getDICOMObject();
		if(aDDO != null && aDDO.isValid()){
			aPrivateString = getLayoutInfoFromXML(aDDO);
			if( aPrivateString != null){
				try {
					// The stored layout string is re-encoded as UTF-8 for the blob parser. Java
					// always supports UTF-8, so the catch is not expected to run.
					itsImageViewerContainerBlob = new ImageViewerContainer.ImageViewerContainerBlob( new ByteArrayInputStream(aPrivateString.getBytes("UTF-8")));
				} catch (UnsupportedEncodingException ue) {
					itsLogger.error("Error occurred while initializing the ImageViewerContainerBlob " + ue);
				}
			}else{
				itsImageViewerContainerBlob = new ImageViewerContainer.ImageViewerContainerBlob(theSeries.getOwner(), theSeries);
			}
		}
	}
		
	public StudyPresentationStep(String theDirPath, Study thePrimaryStudy)
	throws Exception
	{
		loadPRFromFileSystem(new File(theDirPath), thePrimaryStudy);
	}
	
	public StudyPresentationStep(File theFile,  Study theStudy) 
	throws DICOMProxyException, StudyPresentationstateManagementException
	{
		loadPRFromFileSystem(theFile, theStudy);
	}
	
	
	private String getLayoutInfoFromXML(DICOMDataObjectProxy theDDO) throws DICOMProxyException{
		return theDDO.getPrivateString("TORVODOR0", 0x51);
	}
	
	
	/**
	 * The first readable file decides the series. That is either the study's existing series with
	 * the file's SeriesInstanceUID, or a new PRSeries built from the file. Later files are added
	 * to that series without comparing their series UID. An exception from any file stops the
	 * whole load.
	 */
	private void loadPRFromFileSystem(File theFile, Study theStudy) 
	throws DICOMProxyException, StudyPresentationstateManagementException 
	{			
		PRSeries aSeries = null;
		isLoadedFromServer = false;
		// A missing path or a plain file is rejected as an invalid directory.
		if(theFile.isDirectory() && theFile.exists())

		{
			File[] aListFiles = theFile.listFiles(PresentationStateIdentifier.getPresentationStateFileFilter());
			itsFileList = new HashMap();
			for ( int i=0; aListFiles != null && i < aListFiles.length; i++)
			{
				if(aListFiles != null && (aListFiles[i]).exists()){
					DICOMDataObjectProxy aDataObjectProxy = null; 
					try
					{
						String aAbsolutePath = aListFiles[i].getAbsolutePath();
						aDataObjectProxy = new ReadOnlyDICOMDataObjectProxy(aAbsolutePath, 0, 0, false, null, false);
						String aSOPClassUID = aDataObjectProxy.getString("SOPClassUID");
						// If the study's series under this UID is not a PRSeries, aSeries stays
						// null and the next file tries again.
						if( aSeries == null)
						{	
							Series aNewSeries = theStudy.getSeries(aDataObjectProxy.getString("SeriesInstanceUID"));
							if(aNewSeries == null){
								aSeries = new PRSeries();
								aSeries.setAttributes(aDataObjectProxy);
								aSeries.setDICOMObject(aDataObjectProxy);
							}else{
								if(aNewSeries instanceof PRSeries)
									aSeries = (PRSeries)aNewSeries; 
							}
							
						}
						//distinguish the Presentation state with other files
						if(aSeries != null)
						{
							DICOMInstance aDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aSOPClassUID);
							if(aDICOMInstance instanceof DICOMPresentationState){
								aDICOMInstance.setAttributes(aDataObjectProxy);
								aDICOMInstance.setDICOMObject(aDataObjectProxy);
								aSeries.addDICOMInstance(aDICOMInstance);
								// Maps each loaded SOP instance UID to the file it came from. Only
								// this loader fills itsFileList.
								itsFileList.put(aDICOMInstance.getSOPInstanceUID(), aAbsolutePath);
							}else{
								itsLogger.error("Ignoring invalid DICOM Presentation file" + theFile.getAbsolutePath());
							}
						}
						
					}
					finally
					{
						// The proxy's reference is released after the series and instance have
						// been given it, whether or not loading succeeded.
						if ( aDataObjectProxy != null )
						{
							aDataObjectProxy.freeInstance();
						}
					}
				}
			}
			// If no file yields a series, init is skipped and the series, blob and UID list all
			// stay null.
			if(aSeries != null){
				init(aSeries);
			}

			
		}
		else
		{
			throw new StudyPresentationstateManagementException("Invalid directory");
		}
	}
	/**
	 * @param theName the itsName to set
	 */
	public void setName(String theName)
	{
		itsName = theName;
	}

	/**
	 * @return the itsName
	 */
	public String getName()
	{
		return itsName;
	}

	/**
	 * @param theDescription the itsDescription to set
	 */
	public void setDescription(String theDescription)
	{
		 itsDescription = theDescription;
	}

	/**
	 * @return the itsDescription
	 */
	public String getDescription()
	{
		// Falls back to the series description when none was set, and to "" when there is no
		// series info. An empty description is returned as is.
		String aDescription = "";
		
		if(itsDescription == null)
		{
			if(itsPRSeriesInfo != null)
				aDescription = itsPRSeriesInfo.getPRSeriesDescription();	
		}
		else
			aDescription = itsDescription;
		return aDescription ;
	}
	
	/**
	 * @return the isLoadedFromServer
	 */
	public boolean isLoadedFromServer()
	{
		return isLoadedFromServer;
	}	
	
	/**
	 * @return the isNew
	 */
	public boolean isNew()
	{
		return isNew;
	}

	/**
	 * @return the isDeleted
	 */
	public boolean isDeleted()
	{
		return isDeleted;
	}

	/**
	 * @param isDeleted the isDeleted to set
	 */
	public void setDeleted(boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}
	/**
	 * Getter for the ImageViewerContainerBlob object of this step
	 * @return The ImageViewerContainerBlob object
	 */
	public ImageViewerContainer.ImageViewerContainerBlob getImageViewerContainerBlob()
	{
		return itsImageViewerContainerBlob;
	}

	

	/**
	 * getter for StudyInstanceUID
	 * @return itsPrimaryStudyInstanceUID
	 */
	public String getPrimaryStudyInstanceUID(){
		return itsPrimaryStudyInstanceUID;
	}
	
	/**
	 * Getter for the PRSeries
	 * @return The itsPRSeries instances
	 */
	public PRSeries getPRSeries()
	{
		return itsPRSeries;
	}
	
	/**
	 * Return the SOPInstanceUIDs related to this present StudyPresentationStep's Presentationstate Display Model
	 * There may be more than one PSIOD
	 * 
	 */
	public ArrayList<String> getMasterPSIODSOPInstanceUIDList(){
		return itsMasterGSPSSOPUID;
	}
	
	/**
	 * Return the PSIOD related to this present StudyPresentationStep's Presentationstate Display Model
	 * there may be more than one PSIOD
	 * 
	 */	
	public ArrayList<DICOMInstance> getMasterPSIOD(){
		ArrayList<DICOMInstance> aMasterPSIODLsit = new ArrayList();
		if(itsMasterGSPSSOPUID != null){
			Iterator<String> anIterator = itsMasterGSPSSOPUID.iterator();
			while(anIterator.hasNext()){
				Object obj = anIterator.next();
				DICOMInstance aNonImageInstance = itsPRSeries.getNonImageInstance((String)obj);
				aMasterPSIODLsit.add(aNonImageInstance);
			}
		}
		return aMasterPSIODLsit;
	}
	
	/**
	 * Getter for the PRSeries InstanceInstance
	 * @return The itsPRSeries SeriesInstanceUID or null
	 */
	public String getPRSeriesInstanceUID()
	{
		String aSeriesInstanceUID = null;
		
		if ( itsPRSeries != null )
		{
			aSeriesInstanceUID = itsPRSeries.getSeriesInstanceUID();
		}

		return aSeriesInstanceUID;
	}
	
	/**
	 * Merge the other PR Series into this one to replace this one
	 * @param theSeries The ImageSeries to merge over this one
	 */
	public void mergeSeries(PRSeries theSeries)
	{
		itsPRSeries.merge(theSeries);
	}
	
	/**
	 * Get the series description from the PRSeriesInfo
	 * 
	 * @return The PRSeries description or null
	 */
	public String getPRSeriesDescription()
	{
		if ( itsPRSeriesInfo != null )
		{
			return itsPRSeriesInfo.getPRSeriesDescription();
		}
		return null;
	}

	/**
	 * @param theOrder the itsOrder to set
	 */
	public void setOrder(int theOrder)
	{
		itsOrder = theOrder;
	}
	public void setOriginalOrder(int theOrder){
		itsOriginalOrder = theOrder;
	}
	/**
	 * For steps loaded from the server or from files, the original order is 0 unless
	 * setOriginalOrder was called.
	 */
	public void rollBackStepOrder(){
		setOrder(itsOriginalOrder);
	}
	public void setOriginalStepDescription(String originalStepDescription){
		itsOriginalDescription = originalStepDescription;
	}
	/**
	 * For loaded steps the original description is null unless set, and getDescription then falls
	 * back to the series description.
	 */
	public void rollBackStepDescription(){
		itsDescription = itsOriginalDescription;
	}
	

	/**
	 * @return the step name built from itsOrder
	 */
	public String getStepName()
	{
		// For example, order 3 gives "Step 3".
		return "Step " + itsOrder;
	}
	
	/**
	 * @return the itsOrder
	 */
	public int getOrder()
	{
		return itsOrder;
	}
	
	/**
	 * Retrieve the step information from the present step
	 * @return
	 */
	public StudyPresentationStepInfo getStudyPresentationStepInfo()
	{	
		return new StudyPresentationStepInfo(this);
	}

	/**
	 * This is null for steps not loaded from the file system.
	 */
	public HashMap<String, String> getFileList(){
		return itsFileList;
	}
	
	/** This class is used to store the information needed to save step order,
	 * description and other information of a step.
	 */
	public static class StudyPresentationStepInfo implements XMLObject
	{
		public static final String STUDY_PRESENTATION_STEP_INFO_NODE_NAME = "StudyPresentationStepInfo";
		
		private static final String STEP_NAME_TAG           = "StepName";
		private static final String STEP_ORDER_TAG          = "StepOrder";
		private static final String STEP_DESCRIPTION_TAG    = "StepDescription";
		private static final String PRSERIES_INSTANCE_UID_TAG = "PRSeriesInstanceUID";

		/**
		 * The presentation step series instance UID
		 */
		private String itsSeriesInstanceUID;
		
		/**
		 * The step description
		 */
		private String itsDescription;
		
		/**
		 * The step order
		 */
		private int itsOrder;
		
		/**
		 * The step name
		 */
		private String itsName;


		/**
		 * Getter for the PRSeries instance UID
		 * @return The SeriesInstance UID from the PRSeries itself
		 */
		public String getSeriesInstanceUID() {
			return itsSeriesInstanceUID;
		}

		/**
		 * Getter for the descriptio of the step
		 * @return The description from the step, can be null or empty or filled
		 */
		public  String getDescription() {
			return itsDescription;
		}

		/**
		 * Getter for the step order
		 * @return The order for the step. Can be any value, although the unique 
		 *         number order would makes more sense.
		 */
		public int getOrder() {
			return itsOrder;
		}

		/**
		 * Get the step namel
		 * @return The step name
		 */
		public String getName()
		{
			return itsName;
		}
		
		/**
		 * ctor from a step
		 */
		public StudyPresentationStepInfo(StudyPresentationStep theStep)
		{
			itsSeriesInstanceUID	= theStep.getPRSeriesInstanceUID();
			itsDescription		= theStep.getDescription();
			itsOrder			= theStep.getOrder();
			itsName             = theStep.getName();
		}

		/**
		 * ctor from an XML node
		 */
		public StudyPresentationStepInfo(Node theXMLNode)
		{
			readXML(theXMLNode);
		}

		@Override
		public String getNodeName()
		{
			return STUDY_PRESENTATION_STEP_INFO_NODE_NAME;
		}

		@Override
		public void readXML(Node theXmlNode)
		{
			itsSeriesInstanceUID    = XMLUtility.getString(theXmlNode, PRSERIES_INSTANCE_UID_TAG);
			itsName					= XMLUtility.getString(theXmlNode, STEP_NAME_TAG);
			itsDescription          = XMLUtility.getString(theXmlNode, STEP_DESCRIPTION_TAG);

			itsOrder                = XMLUtility.getInteger(theXmlNode, STEP_ORDER_TAG);
		}

		@Override
		public void writeXML(XMLPrintStream thePrintStream)
		{
			thePrintStream.println(XMLUtility.startTag(getNodeName()));

			thePrintStream.printElement(PRSERIES_INSTANCE_UID_TAG,    itsSeriesInstanceUID);
			thePrintStream.printElement(STEP_NAME_TAG,                itsName);
			thePrintStream.printElement(STEP_DESCRIPTION_TAG,  itsDescription);
			thePrintStream.printElement(STEP_ORDER_TAG,        itsOrder);
			
			thePrintStream.println(XMLUtility.endTag(getNodeName()));
		}
	}

	/**
	 * The comparison series are saved after the primary series, and putAll lets a repeated key
	 * from them overwrite the earlier entry. Steps loaded from the server or from files have no
	 * comparison list, so only their own series is saved.
	 */
	public HashMap<String, StudyPresentationUtil.LocalFileInfo> saveStudyPresentationStepToFileSystem()throws FileNotFoundException, DICOMProxyException, StudyPresentationstateManagementException{
		StudyPresentationUtil aStudyPresentationUtil = new StudyPresentationUtil();		
		HashMap<String, StudyPresentationUtil.LocalFileInfo> aSavePRSeriesToFileSystem = aStudyPresentationUtil.savePRSeriesToFileSystem(itsPRSeries); 
		if(itsComparisonStudyPRSeries != null){
			int aSize = itsComparisonStudyPRSeries.size();
			HashMap<String, StudyPresentationUtil.LocalFileInfo> aHashMap;
			for(int index = 0; index < aSize; index++){
				aHashMap = aStudyPresentationUtil.savePRSeriesToFileSystem(itsComparisonStudyPRSeries.get(index));
				aSavePRSeriesToFileSystem.putAll(aHashMap);
			}
		}
		return aSavePRSeriesToFileSystem;
	}
	
	
	/** Exception class for exceptions involving reading or writting StudyPresentatoinStep objects.
	 */
	public static class StudyPresentationstateManagementException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public StudyPresentationstateManagementException(String theString)
		{
			super(theString);
		}
	}
	
	public static class saveLocalStudyPresentationStateException extends StudyPresentationstateManagementException
	{
		private static final long serialVersionUID = 1L;

		public saveLocalStudyPresentationStateException(String theString)
		{
			super(theString);
		}
	}
	
	/**
	 * The series is freed only when it has no owner or the owner no longer lists it under its UID.
	 * A series still attached to its study is left to the study. The lists are cleared rather than
	 * nulled, so the getters still return empty collections.
	 */
	protected void dispose() {
		if (itsPRSeries != null) {
			Study aOwner = itsPRSeries.getOwner();
			if (aOwner != null) {
				Series aSeries = aOwner.getSeries(itsPRSeries
						.getSeriesInstanceUID());
				if (aSeries == null) {
					itsPRSeries.freeInstance();
				}
			} else {
				itsPRSeries.freeInstance();
			}
		}
		itsPRSeries = null;

		if (itsFileList != null) {
			itsFileList.clear();
		}

		if (itsImageViewerContainerBlob != null) {
			itsImageViewerContainerBlob.dispose();
			itsImageViewerContainerBlob = null;
		}

		if (itsMasterGSPSSOPUID != null) {
			itsMasterGSPSSOPUID.clear();
		}
	}
	
	/**
	 * Orders steps newest first by comparing SeriesDate followed by SeriesTime as text. Steps
	 * without a date or time, null series and null steps sort ahead of the others.
	 */
	public static class StudyPresentationStepComparator implements Comparator<StudyPresentationStep> {
		@Override
		public int compare(StudyPresentationStep theFirstStep, StudyPresentationStep theSecondStep) {
			int aResult = 0;
			if ((theFirstStep != null) && (theSecondStep != null)) {
				PRSeries aFirstSeries = theFirstStep.getPRSeries();
				PRSeries aSecondSeries = theSecondStep.getPRSeries();
				if ((aFirstSeries != null) && (aSecondSeries != null)) {
					String firstSeriesCreationDateTime = "";
					if (aFirstSeries.getSeriesDate() != null) {
						firstSeriesCreationDateTime += aFirstSeries
								.getSeriesDate();
					}
					if (aFirstSeries.getSeriesTime() != null) {
						firstSeriesCreationDateTime += aFirstSeries
								.getSeriesTime();
					}
					String secondSeriesCreationDateTime = "";
					if (aSecondSeries.getSeriesDate() != null) {
						secondSeriesCreationDateTime += aSecondSeries
								.getSeriesDate();
					}
					if (aSecondSeries.getSeriesTime() != null) {
						secondSeriesCreationDateTime += aSecondSeries
								.getSeriesTime();
					}

					// Do normal comparison of the strings if they are not empty
					if (!(firstSeriesCreationDateTime.isEmpty()) && !(secondSeriesCreationDateTime.isEmpty())) {
						// We only want the steps in Descending order so we reverse the natural order
						aResult = secondSeriesCreationDateTime
								.compareTo(firstSeriesCreationDateTime);
					} else {
						// Place first step before second step if first step does not have a SeriesDateTime
						if (!(firstSeriesCreationDateTime.isEmpty())) {
							aResult = 1;
						} else {
							aResult = -1;
						}
					}
				} else {
					if (aFirstSeries != null) {
						// Second series is null, so the first one sorts after it
						aResult = 1;
					} else {
						aResult = -1;
					}
				}
			} else {
				if (theFirstStep != null) {
					// Second step is null, so the first one sorts after it
					aResult = 1;
				} else {
					aResult = -1;
				}
			}

			return aResult;
		}
	}
	
	/**
	 * The flag can only go from false to true. Once set, it cannot be cleared through this method.
	 */
	public void setLoadFromServer(boolean theLoadFromServer){
		if(!isLoadedFromServer){
				isLoadedFromServer = theLoadFromServer;
		}
	}
	
	/**
	 * Returns one UID per study window in the blob, in window order, with duplicates kept. The
	 * list is empty when there is no blob or no content-pane blob.
	 */
	public List<String> getComparisonStudyInstanceUids(){
		List<String> aComparisonStudyUIDList = new ArrayList<String>();
		if(itsImageViewerContainerBlob != null){
			ImageViewerContentPane.ImageViewerContentPaneBlob imageViewerContentPaneBlob = itsImageViewerContainerBlob.getImageViewerContentPaneBlob();
			if(imageViewerContentPaneBlob != null){
				ArrayList<StudyWindow.StudyWindowBlob> aStudyWindowBlobList = imageViewerContentPaneBlob.getStudyWindowManagerBlob().getStudyWindowBlob();
				if(aStudyWindowBlobList != null){
					for (StudyWindow.StudyWindowBlob aStudyWindowBlob : aStudyWindowBlobList) {
						aComparisonStudyUIDList.add(aStudyWindowBlob.getStudyInstanceUID());
					}
				}
			}
		}
		return aComparisonStudyUIDList;
	}
	
}
