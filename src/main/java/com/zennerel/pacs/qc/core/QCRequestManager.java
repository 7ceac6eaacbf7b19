package com.zennerel.pacs.qc.core;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.QCOperationClient;
import com.torvodor.viewer.remote.client.QcImage;
import com.torvodor.viewer.remote.client.QcImageList;
import com.torvodor.viewer.remote.client.QcPatient;
import com.torvodor.viewer.remote.client.QcSeries;
import com.torvodor.viewer.remote.client.QcSeriesList;
import com.torvodor.viewer.remote.client.QcStudy;
import com.torvodor.viewer.remote.client.QcStudyList;
import com.torvodor.viewer.remote.client.QcStudyState;
import com.torvodor.viewer.remote.client.QcdicomTagsSummary;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Static helpers with no state of their own. They turn viewer model objects or tag maps into Qc
 * transfer objects and send them through QCOperationClient for the given server URL. Invalid input
 * is logged and then either rejected with IllegalArgumentException or answered with null.
 */
public class QCRequestManager
{
	private static final Logger itsLogger = Logger.getLogger(QCRequestManager.class);

	/**
	 * Lock information of the study
	 * 
	 */
	public static enum StudyLockType {
		SAME_USER_LOCKED, PRIMARY_STUDY_LOCKED, PRIOR_STUDY_LOCKED, STUDY_UNLOCKED;
	}

	/**
	 * Delete a list of images of same series in the database
	 * 
	 * @param theServerURL
	 * @param theImageList
	 * @return
	 */
	public static String deleteImages(
            String theServerURL,
            final List<DICOMInstance> theImageList)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		// The series, and with it the study UID and modality, is taken from the first image only,
		// so every image must belong to that series. An empty list throws
		// IndexOutOfBoundsException.
		Series aSeries = theImageList.get(0).getOwner();

		QcStudy aQCStudy = new QcStudy();
		aQCStudy.setStudyInstanceUID(aSeries.getStudyInstanceUID());

		QcSeries aQcSeries = new QcSeries();
		aQcSeries.setSeriesInstanceUID(aSeries.getSeriesInstanceUID());
		aQcSeries.setModality(aSeries.getModality());
		aQcSeries.setOwner(aQCStudy);

		QcImage aQCImage;
		List<QcImage> aList = new ArrayList<QcImage>();
		QcImageList anImageList = new QcImageList();
		for (DICOMInstance anImage : theImageList)
		{
			aQCImage = new QcImage();
			aQCImage.setOwner(aQcSeries);
			aQCImage.setSOPInstanceUID(anImage.getServerIndependentSOPInstanceUID());
			aList.add(aQCImage);
			anImageList.getQCImageList().add(aQCImage);
			// If the study has a virtual location and the image an original SOP instance UID,
			// also add the image with its SOP instance UID to the list.
			if (StringUtils.isNullOrEmpty(aSeries.getOwner().getVirtualLocation()) == false
					&& StringUtils.isNullOrEmpty(anImage.getOrigSOPInstanceUID()) == false)
			{
				// One DICOMInstance can yield two entries owned by the same series. The entry with
				// the server-independent UID always comes first.
				QcImage aQCImageWithSOPInstanceUID = new QcImage();
				aQCImageWithSOPInstanceUID.setOwner(aQcSeries);
				aQCImageWithSOPInstanceUID.setSOPInstanceUID(anImage.getSOPInstanceUID());
				aList.add(aQCImageWithSOPInstanceUID);
				anImageList.getQCImageList().add(aQCImageWithSOPInstanceUID);
			}
		}

		// Calls that change data send the session ID from QCParams. The read-only queries in this
		// class do not.
		return aQCRequestClient.deleteImages(anImageList, QCParams.getInstance().getSessionId());
	}

	/**
	 * Get the remote QC operation client for QC editor/indexing operations in the database server.
	 * 
	 * @param theServerURL
	 * 
	 * @return the remote QC operation client for QC editor operations
	 */
	public static QCOperationClient getRequestClient(String theServerURL)
	{
		// Every method in this class obtains its client here, from WebServiceClientCache keyed by
		// the server URL.
		return WebServiceClientCache.getInstance().getQCOperationClient(theServerURL);
	}

	/**
	 * Delete list of series of same study in the database
	 * 
	 * @param theServerURL
	 * @param theSeriesList
	 * @return
	 */
	public static String deleteSeries(String theServerURL, final List<Series> theSeriesList)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		QcStudy aQCStudy = new QcStudy();
		// Only the first series supplies the study UID, so all series must share one study. An
		// empty list throws IndexOutOfBoundsException.
		aQCStudy.setStudyInstanceUID(theSeriesList.get(0).getStudyInstanceUID());

		QcSeries aQcSeries = null;
		QcSeriesList aQcSeriesList = new QcSeriesList();
		for (Object aSeries : theSeriesList)
		{
			aQcSeries = new QcSeries();
			aQcSeries.setOwner(aQCStudy);
			aQcSeries.setSeriesInstanceUID(((Series)aSeries).getSeriesInstanceUID());
			aQcSeries.setModality(((Series)aSeries).getModality());
			aQcSeriesList.getQCSeriesList().add(aQcSeries);
		}

		return aQCRequestClient.deleteSeries(aQcSeriesList, QCParams.getInstance().getSessionId());
	}

	/**
	 * Initialize the QCOperationClient remote object
	 * 
	 * @param theServerURL
	 */
	public static void init(String theServerURL)
	{
		// Only warms the client lookup; the returned client is discarded.
		getRequestClient(theServerURL);
	}

	/**
	 * Get QC Exception Reason if the study is an Exception study
	 * 
	 * @param theServerURL
	 * @param theStudyInstanceUID
	 * @return
	 */
	public static String getPendingQCReason(String theServerURL, String theStudyInstanceUID)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);
		return aQCRequestClient.getPendingQCReason(theStudyInstanceUID);
	}

	/**
	 * Modifies the series,study and patient information of a series
	 * 
	 * @param theServerURL
	 * @param theModificationSet
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static String editDICOMTags(String theServerURL, Map<Integer, String> theModificationSet)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		// A null or empty map is rejected. A map holding only unset flags passes and sends a
		// summary with no info-modified flag set.
		if (theModificationSet == null || theModificationSet.size() == 0)
		{
			String errorMsg = "The list of modifications cannot be empty";
			itsLogger.error("Failed to modify Series, Study or Patient information: " + errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}

		return aQCRequestClient.updateSeriesStudyPatientInfo(getTagSummaryForModifications(theModificationSet),
				QCParams.getInstance().getSessionId());
	}

	/**
	 * Merge series from source series to target series.
	 * 
	 * @param theServerURL
	 * @param theFromSeries
	 *            Source series.
	 * @param theToSeries
	 *            Target series.
	 */
	public static String mergeSeries(String theServerURL, Series theFromSeries, Series theToSeries)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		// Only study and series UIDs are sent for a merge; modality and other series attributes
		// are left unset.
		QcStudy aSourceStudy = new QcStudy();
		aSourceStudy.setStudyInstanceUID(theFromSeries.getStudyInstanceUID());

		QcSeries aSourceSeries = new QcSeries();
		aSourceSeries.setOwner(aSourceStudy);
		aSourceSeries.setSeriesInstanceUID(theFromSeries.getSeriesInstanceUID());

		QcStudy aDestinationStudy = new QcStudy();
		aDestinationStudy.setStudyInstanceUID(theToSeries.getStudyInstanceUID());

		QcSeries aDestinationSeries = new QcSeries();
		aDestinationSeries.setOwner(aDestinationStudy);
		aDestinationSeries.setSeriesInstanceUID(theToSeries.getSeriesInstanceUID());

		return aQCRequestClient.mergeSeries(aSourceSeries, aDestinationSeries, QCParams.getInstance()
				.getSessionId());
	}

	/**
	 * Call the web service to move a list of series from one study to another study.
	 * 
	 * @param theServerURL
	 * @param theSeriesInstanceUIDList
	 * @param theSourceStudyInstanceUID
	 * @param theDestinationStudyInstanceUID
	 * @param theModifiedValues
	 * @return Result of the operation.
	 */
	public static String moveSeries(String theServerURL, String theSeriesInstanceUIDList,
			String theSourceStudyInstanceUID, String theDestinationStudyInstanceUID, QcdicomTagsSummary theModifiedValues)

	{
		// The list is checked before the client is fetched. The series UIDs arrive as one string
		// whose format the client defines. The source and destination study UIDs are not checked.
		if (StringUtils.isNullOrEmpty(theSeriesInstanceUIDList))
		{
			String errorMsg = "SeriesInstanceUID list can't be null for move series operation";
			itsLogger.error(errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}

		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		return aQCRequestClient.moveSeries(theSeriesInstanceUIDList, theSourceStudyInstanceUID,
				theDestinationStudyInstanceUID, theModifiedValues, QCParams.getInstance().getSessionId());
	}

	/**
	 * Split images from the specified series to a new series.
	 * 
	 * @param theServerURL
	 * @param theModificationSet
	 * @throws IllegalArgumentException
	 */

	public static void splitImagesInToNewSeries(String theServerURL, Map<Integer, String> theModificationSet)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		// The series fields read below are filled only when key 2 is "true". The study UID is
		// filled only when key 0, 1 or 2 is "true". Otherwise they reach the server as null. A
		// null map throws IllegalArgumentException here, but an empty map does not.
		QcdicomTagsSummary aTagSummaryForModifications = getTagSummaryForModifications(theModificationSet);

		QcStudy aQCStudy = new QcStudy();
		aQCStudy.setStudyInstanceUID(aTagSummaryForModifications.getStudyInstanceUID());

		QcSeries aQcSeries = new QcSeries();

		aQcSeries.setSeriesInstanceUID(aTagSummaryForModifications.getSeriesInstanceUID());

		aQcSeries.setSeriesDate(aTagSummaryForModifications.getSeriesDate());
		aQcSeries.setSeriesTime(aTagSummaryForModifications.getSeriesTime());
		aQcSeries.setModality(aTagSummaryForModifications.getModality());
		aQcSeries.setManufacturer(aTagSummaryForModifications.getManufacturer());

		aQcSeries.setSeriesNumber(aTagSummaryForModifications.getSeriesNumber());
		aQcSeries.setSeriesDescription(aTagSummaryForModifications.getSeriesDescription());

		aQcSeries.setStationName(aTagSummaryForModifications.getStationName());
		aQcSeries.setOperatorName(aTagSummaryForModifications.getOperatorName());
		aQcSeries.setPatientPosition(aTagSummaryForModifications.getPatientPosition());
		aQcSeries.setPositionReference(aTagSummaryForModifications.getPositionReference());

		aQcSeries.setFrameOFReferenceUID(aTagSummaryForModifications.getFrameOFReferenceUID());
		aQcSeries.setInstutionalName(aTagSummaryForModifications.getInstutionalName());

		// SOP instance UID tag
		aQcSeries.setSopInstanceUID(theModificationSet.get(524312));

		aQcSeries.setOwner(aQCStudy);

		QcSeriesList aQcSeriesList = new QcSeriesList();

		aQcSeriesList.getQCSeriesList().add(aQcSeries);

		// The result string of the split call is not passed back to the caller.
		aQCRequestClient.splitImagesToNewSeries(aQcSeriesList, QCParams.getInstance().getSessionId());
	}

	/**
	 * Move images to the specified series in the specified study.
	 * 
	 * @param theServerURL
	 * @param theSOPInstanceUIDList
	 * @param theDestinationSeriesInstanceUID
	 * @param theDestinationStudyInstanceUID
	 * @return
	 */
	public static String moveImages(
            String theServerURL,
            String theSOPInstanceUIDList,
			String theDestinationSeriesInstanceUID, String theDestinationStudyInstanceUID)
	{
		// Only the SOP list and the destination series UID are checked; the destination study UID
		// may be null.
		if (StringUtils.isNullOrEmpty(theSOPInstanceUIDList)
				|| StringUtils.isNullOrEmpty(theDestinationSeriesInstanceUID))
		{
			String errorMsg = "SOPInstanceUIDList or SeriesInstanceUID can't be null for move images operation.  SOPInstanceUIDList:"
					+ theSOPInstanceUIDList + " DestinationSeriesInstanceUID: " + theDestinationSeriesInstanceUID;
			itsLogger.error("QCRequestManager.moveImages: " + errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}

		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		QcSeries aQcSeries = new QcSeries();
		QcStudy aQcStudy = new QcStudy();
		aQcStudy.setStudyInstanceUID(theDestinationStudyInstanceUID);

		aQcSeries.setSeriesInstanceUID(theDestinationSeriesInstanceUID);
		aQcSeries.setParentQCStudy(aQcStudy);

		return aQCRequestClient.moveImages(theSOPInstanceUIDList, aQcSeries, QCParams.getInstance().getSessionId());

	}

	/**
	 * Move multiple studies to other Patient
	 * 
	 * @param theServerURL
	 * 
	 * @param theStudyInstanceUIDList
	 * @param theModifiedValues
	 * @return
	 */
	public static String moveStudies(String theServerURL, String theStudyInstanceUIDList,
			QcdicomTagsSummary theModifiedValues)
	{
		// The study UIDs arrive as one string. theModifiedValues is passed through unchecked.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUIDList))
		{
			String errorMsg = "Study Instance UIDs can't be null for move studies operation.";
			itsLogger.error("QCRequestManager.moveStudies: " + errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}

		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);
		return aQCRequestClient
				.moveStudies(theStudyInstanceUIDList, theModifiedValues, QCParams.getInstance().getSessionId());
	}

	/**
	 * Returns the QCDICOMTags object from the Map. Keys are DICOM tag numbers; small keys hold flags and
	 * original values.
	 * 
	 * @param theModificationSet
	 * @return
	 * @throws IllegalArgumentException
	 */
	private static QcdicomTagsSummary getTagSummaryForModifications(Map<Integer, String> theModificationSet)
	{
		String aModified;
		String errorMsg;
		if (theModificationSet == null)
		{
			errorMsg = "Dicom Modifications Can't be null.";
			itsLogger.error(errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}

		// Keys 0, 1 and 2 are the patient, study and series flags, and each counts only when it
		// equals "true" ignoring case. The blocks run series, study, patient. Fields read in more
		// than one block use the same key, so a later block writes the same value again. With no
		// flag set, only the order-and-report setting is filled in. Boolean.valueOf gives false
		// for a missing key 126, so the unboxing below cannot fail.
		QcdicomTagsSummary aModifiedValues = new QcdicomTagsSummary();

		// Keep links to order and report flag
		Boolean aKeepLinksToOrderAndReport = Boolean
				.valueOf(theModificationSet.get(126));

		// Series info modified flag
		aModified = theModificationSet.get(2);
		if (aModified != null && aModified.equalsIgnoreCase("true"))
		{
			aModifiedValues.setSeriesInfoModified(true);
			aModifiedValues.setStudyInstanceUID(theModificationSet
					.get(2097165));
			aModifiedValues.setSeriesInstanceUID(theModificationSet
					.get(2097166));
			aModifiedValues.setSeriesDate(theModificationSet.get(524321));
			aModifiedValues.setSeriesTime(theModificationSet.get(524337));
			aModifiedValues.setModality(theModificationSet.get(524384));
			aModifiedValues
					.setManufacturer(theModificationSet.get(524400));
			aModifiedValues
					.setSeriesNumber(theModificationSet.get(2097169));
			aModifiedValues.setSeriesDescription(theModificationSet
					.get(528446));
			aModifiedValues.setInstutionalName(theModificationSet
					.get(524416));
			aModifiedValues
					.setStationName(theModificationSet.get(528400));
			aModifiedValues.setOperatorName(theModificationSet
					.get(528496));
			aModifiedValues.setPatientPosition(theModificationSet
					.get(1593600));
			aModifiedValues.setPositionReference(theModificationSet
					.get(2101312));
			aModifiedValues.setFrameOFReferenceUID(theModificationSet
					.get(2097234));
		}

		// Study info modified flag
		aModified = theModificationSet.get(1);
		if (aModified != null && aModified.equalsIgnoreCase("true"))
		{
			aModifiedValues.setStudyInfoModified(true);

			aModifiedValues.setStudyInstanceUID(theModificationSet
					.get(2097165));
			aModifiedValues.setStudyDate(theModificationSet.get(524320));
			aModifiedValues.setStudyTime(theModificationSet.get(524336));
			aModifiedValues.setAccessionNumber(theModificationSet
					.get(524368));
			aModifiedValues.setReferringPhys(theModificationSet
					.get(524432));
			aModifiedValues.setStudyDescription(theModificationSet
					.get(528432));
			aModifiedValues.setReadingPhysician(theModificationSet
					.get(528480));
			aModifiedValues.setPatientAge(theModificationSet.get(1052688));
			aModifiedValues.setPatientSize(theModificationSet.get(1052704));
			aModifiedValues.setStudyID(theModificationSet.get(2097168));
			aModifiedValues.setInstutionalName(theModificationSet
					.get(524416));
			aModifiedValues.setStationName(theModificationSet.get(528400));
			aModifiedValues.setPatientWeight(theModificationSet.get(1052720));
			aModifiedValues.setPregStatus(theModificationSet
					.get(1057216));
			aModifiedValues.setPatientID(theModificationSet.get(1048608));
			aModifiedValues.setPatientIDIssuer(theModificationSet
					.get(1048609));
		}

		// Patient info modified flag
		aModified = theModificationSet.get(0);
		if (aModified != null && aModified.equalsIgnoreCase("true"))
		{
			aModifiedValues.setPatientInfoModified(true);

			// Small key 123 carries the record id; it is not a DICOM tag.
			aModifiedValues.setId(theModificationSet.get(123));
			aModifiedValues
					.setStudyInstanceUID(theModificationSet.get(2097165));
			aModifiedValues.setPatientName(theModificationSet.get(1048592));
			aModifiedValues.setPatientID(theModificationSet.get(1048608));
			aModifiedValues.setPatientIDIssuer(theModificationSet.get(1048609));
			aModifiedValues.setPatientDOB(theModificationSet.get(1048624));
			aModifiedValues.setPatientSex(theModificationSet.get(1048640));

			// Original values are copied only when non-empty, so an empty string leaves the
			// summary field unset.
			String aOrigPatientID = theModificationSet.get(127);
			if (!StringUtils.isNullOrEmpty(aOrigPatientID))
			{
				aModifiedValues.setOrigPatientID(aOrigPatientID);
			}
			String aOrigPtIDIssuer = theModificationSet.get(128);
			if (!StringUtils.isNullOrEmpty(aOrigPtIDIssuer))
			{
				aModifiedValues.setOrigPatientIDIssuer(aOrigPtIDIssuer);
			}

			String aOrigPatientName = theModificationSet.get(129);
			if (!StringUtils.isNullOrEmpty(aOrigPatientName))
			{
				aModifiedValues.setOrigPatientName(aOrigPatientName);
			}

			// Key 124 counts as set only when it is "true" ignoring case; a missing key gives
			// false.
			String aPatientIdentifyTagsModified = theModificationSet
					.get(124);
			aModifiedValues.setPatientIdentifyTagsModified(aPatientIdentifyTagsModified != null
					&& aPatientIdentifyTagsModified.equalsIgnoreCase("true"));
		}

		// This runs after the patient block and overrides it. When key 126 is "true", the original
		// patient ID and issuer come straight from keys 127 and 128, even when those are empty or
		// absent. The patient block copies them only when non-empty.
		if (aKeepLinksToOrderAndReport)
		{
			aModifiedValues.setOrigPatientID(theModificationSet.get(127));
			aModifiedValues.setOrigPatientIDIssuer(theModificationSet
					.get(128));
		}

		aModifiedValues.setUpdateOrderAndReport(aKeepLinksToOrderAndReport);

		return aModifiedValues;
	}

	/**
	 * Checks the delete state of a study in the database server.
	 * 
	 * @param theServerURL
	 * @param theStudyInstanceUID
	 * 
	 * @return true if the study was deleted
	 */
	public static boolean isStudyDeleted(String theServerURL, String theStudyInstanceUID)
	{
		String errorMsg;
		// Throws for an empty UID before any client is fetched.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUID))
		{
			errorMsg = "StudyInstanceUID  can't be null to check the Study status in the database server";
			itsLogger.error(errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);
		return aQCRequestClient.isStudyDeleted(theStudyInstanceUID);
	}
	
	/**
	 * Get the QC study state
	 * 
	 * @param theServerURL
	 * @param theStudyInstanceUID
	 * @param checkForPatientModification
	 * @return
	 */
  public static QcStudyState getQCStudyState(
      String theServerURL,
      String theStudyInstanceUID,
      final boolean checkForPatientModification)
  {
    // Throws for an empty UID, unlike getLockedUser and getQCStudy, which return null.
    if (StringUtils.isNullOrEmpty(theStudyInstanceUID))
    {
      String errorMsg = "StudyInstanceUID  can't be null to check the Study status in the database server";
      itsLogger.error(errorMsg);
      throw new IllegalArgumentException(
        "StudyInstanceUID  can't be null to check the Study status in the database server.");
    }
    QCOperationClient aQCRequestClient = getRequestClient(theServerURL);
    return aQCRequestClient.getQCStudyState(theStudyInstanceUID, checkForPatientModification);
  }

	/**
	 * Delete list of studies to the database
	 * 
	 * @param theServerURL
	 * @param theStudiesList
	 * @return
	 */
	public static String deleteStudies(String theServerURL, final List<QCEditorStudy> theStudiesList)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		QcStudy aQCStudy = null;
		QcStudyList aQcStudies = new QcStudyList();

		// Each editor study contributes only its study UID. An empty list sends an empty
		// QcStudyList.
		for (QCEditorStudy aStudy : theStudiesList)
		{
			aQCStudy = new QcStudy();
			aQCStudy.setStudyInstanceUID(aStudy.getStudyInstanceUID());
			aQcStudies.getQCStudyList().add(aQCStudy);
		}

		return aQCRequestClient.deleteStudies(aQcStudies, QCParams.getInstance().getSessionId());
	}

	/**
	 * Merge the source study into the destination study
	 * 
	 * @param theServerURL
	 * @param theSourceStudy
	 * @param theDestinationStudy
	 * @return
	 */
	public static String mergeStudies(String theServerURL, Study theSourceStudy, Study theDestinationStudy)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		QcStudy aSourceQCStudy = new QcStudy();
		aSourceQCStudy.setStudyInstanceUID(theSourceStudy.getStudyInstanceUID());

		QcStudy aDestinationQCStudy = new QcStudy();
		aDestinationQCStudy.setStudyInstanceUID(theDestinationStudy.getStudyInstanceUID());
		return aQCRequestClient.mergeStudy(aSourceQCStudy, aDestinationQCStudy, QCParams.getInstance()
				.getSessionId());
	}

	/**
	 * Merge Study into this QC Exception Study
	 * 
	 * @param theServerURL
	 * @param theSourceStudy
	 * @param theStudyUIDs
	 * @return
	 */
	public static String mergeQCExceptionStudy(String theServerURL, String theSourceStudy, String theStudyUIDs)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		return aQCRequestClient
				.mergeQCExceptionStudy(theSourceStudy, theStudyUIDs, QCParams.getInstance().getSessionId());
	}

	/**
	 * Merge one patient to another patient
	 * 
	 * @param theServerURL
	 * @param theSourcePatient
	 * @param theDestinationPatient
	 * @return
	 */
	public static String mergePatient(String theServerURL, Patient theSourcePatient, Patient theDestinationPatient)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		// Patient identity is read from the study held by the patient's owner, not from the
		// Patient object itself. Both owners must be non-null.
		Study sourceStudy = theSourcePatient.getOwner().getStudy();
		QcPatient aSourcePatient = new QcPatient();
		aSourcePatient.setPatientId(sourceStudy.getPatientID());
		aSourcePatient.setPatientIDIssuer(sourceStudy.getPtIDIssuer());
		aSourcePatient.setPatientName(sourceStudy.getPatientName());

		Study destinationStudy = theDestinationPatient.getOwner().getStudy();
		QcPatient aDestinationPatient = new QcPatient();
		aDestinationPatient.setPatientId(destinationStudy.getPatientID());
		aDestinationPatient.setPatientIDIssuer(destinationStudy.getPtIDIssuer());
		aDestinationPatient.setPatientName(destinationStudy.getPatientName());

		return aQCRequestClient.mergePatient(aSourcePatient, aDestinationPatient, QCParams.getInstance()
				.getSessionId());
	}

	/**
	 * a list of images with the sopuid that need to be automatically split.
	 * 
	 * @param theServerURL
	 * @param theDistinctImageMapToSplit
	 * @param theModifiedSeries
	 */
	public static void autoSplitImages(
            String theServerURL,
            final Map<String, String> theDistinctImageMapToSplit,
            final Series theModifiedSeries)
	{
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);

		QcStudy aQCStudy = new QcStudy();

		aQCStudy.setStudyInstanceUID(theModifiedSeries.getStudyInstanceUID());

		QcSeriesList aQcSeriesList = new QcSeriesList();

		// Each entry becomes one new series. The key is its series instance UID and the value is
		// the SOP instance UID handed to the server. All other attributes are copied from
		// theModifiedSeries.
		for (Map.Entry<String, String> entry : theDistinctImageMapToSplit.entrySet())
		{
			QcSeries aQcSeries = new QcSeries();

			aQcSeries.setSeriesInstanceUID(entry.getKey());

			aQcSeries.setSeriesDate(theModifiedSeries.getSeriesDate());
			aQcSeries.setSeriesTime(theModifiedSeries.getSeriesTime());
			aQcSeries.setModality(theModifiedSeries.getModality());
			aQcSeries.setManufacturer(theModifiedSeries.getManufacturer());

			// The series number is looked up in the owning study by the map key, so each key must
			// name a series that study can return.
			aQcSeries.setSeriesNumber(theModifiedSeries.getOwner().getSeries(aQcSeries.getSeriesInstanceUID())
					.getSeriesNumber());

			// Suffixes count from 1 in map iteration order. For example, a description "CHEST"
			// with three entries gives "CHEST-1", "CHEST-2" and "CHEST-3". A null description
			// yields "null-1".
			aQcSeries.setSeriesDescription(theModifiedSeries.getSeriesDescription() + '-'
					+ (aQcSeriesList.getQCSeriesList().size() + 1));

			aQcSeries.setStationName(theModifiedSeries.getStationName());
			aQcSeries.setOperatorName(theModifiedSeries.getOperatorName());
			aQcSeries.setPatientPosition(theModifiedSeries.getPatientPosition());
			aQcSeries.setPositionReference(theModifiedSeries.getPositionReference());

			aQcSeries.setFrameOFReferenceUID(theModifiedSeries.getFrameOfRefUID());
			aQcSeries.setInstutionalName(theModifiedSeries.getInstitutionName());

			aQcSeries.setSopInstanceUID(entry.getValue());

			aQcSeries.setOwner(aQCStudy);

			aQcSeriesList.getQCSeriesList().add(aQcSeries);

		}

		// All new series go to the server in one request. The result string is not returned.
		aQCRequestClient.splitImagesToNewSeries(aQcSeriesList, QCParams.getInstance().getSessionId());

	}

	/**
	 * This function returns the value set for each parameters from the server
	 * 
	 * @param theServerURL
	 * @param thePluginID
	 * @param theSessionID
	 * @return Properties value set
	 */
	public static Properties getLaunchParamsFromServer(String theServerURL, String thePluginID, String theSessionID)
	{
		QCOperationClient aRequestClient = getRequestClient(theServerURL);
		Properties aParameters = aRequestClient.getParameters(thePluginID, theSessionID);
		return aParameters;
	}

	/**
	 * Returns the QCDICOMTags from Map with collecting all the Study Series Patient Information
	 * 
	 * @param theModificationSet
	 * @param theIsNewStudyCreation
	 * @return
	 */
	public static QcdicomTagsSummary getDICOMTagSummary(Map<Integer, String> theModificationSet,
			boolean theIsNewStudyCreation)
	{
		// Initializing
		QcdicomTagsSummary aModifiedValues = new QcdicomTagsSummary();
		// A null map returns an empty summary with neither creation flag set instead of throwing,
		// which differs from getTagSummaryForModifications.
		if (theModificationSet == null)
		{
			itsLogger.info("Converting the DICOM tag values Map object to QcdicomTagsSummary object");
			return aModifiedValues;
		}

		// Set the flags
		if (theIsNewStudyCreation)
		{
			aModifiedValues.setNewStudyCreation(true);
		}
		else
		{
			aModifiedValues.setNewPatientCreation(true);
		}

		// Study Information
		aModifiedValues.setStudyDate(theModificationSet.get(524320));
		aModifiedValues.setStudyTime(theModificationSet.get(524336));
		aModifiedValues.setAccessionNumber(theModificationSet.get(524368));
		aModifiedValues.setReferringPhys(theModificationSet.get(524432));
		aModifiedValues.setStudyDescription(theModificationSet.get(528432));
		aModifiedValues.setReadingPhysician(theModificationSet.get(528480));
		aModifiedValues.setPatientAge(theModificationSet.get(1052688));
		aModifiedValues.setPatientSize(theModificationSet.get(1052704));
		aModifiedValues.setStudyID(theModificationSet.get(2097168));
		aModifiedValues.setInstutionalName(theModificationSet.get(524416));
		aModifiedValues.setStationName(theModificationSet.get(528400));
		aModifiedValues.setPatientWeight(theModificationSet.get(1052720));
		aModifiedValues.setPregStatus(theModificationSet.get(1057216));

		// Patient Information
		aModifiedValues.setId(theModificationSet.get(123));
		aModifiedValues.setPatientName(theModificationSet.get(1048592));
		aModifiedValues.setPatientID(theModificationSet.get(1048608));
		aModifiedValues.setPatientIDIssuer(theModificationSet.get(1048609));
		aModifiedValues.setPatientDOB(theModificationSet.get(1048624));
		aModifiedValues.setPatientSex(theModificationSet.get(1048640));

		// Keep links to order and report flag
		Boolean aKeepLinksToOrderAndReport = Boolean
				.valueOf(theModificationSet.get(126));

		aModifiedValues.setUpdateOrderAndReport(aKeepLinksToOrderAndReport);
		String aPatientIdentifyTagsModified = theModificationSet
				.get(124);

		aModifiedValues.setPatientIdentifyTagsModified(aPatientIdentifyTagsModified != null
				&& aPatientIdentifyTagsModified.equalsIgnoreCase("true"));

		// Patient with only an order flag
		aModifiedValues.setPatientWithOnlyOrder("true".equalsIgnoreCase(theModificationSet
				.get(125)));

		return aModifiedValues;
	}

	/**
	 * @param theServerURL
	 * @return
	 */
	public static String getDefaultIPID(String theServerURL)
	{
		QCOperationClient aRequestClient = getRequestClient(theServerURL);
		return aRequestClient.getDefaultIPID();

	}

	/**
	 * @param theServerURL
	 * @param theStudyInstanceUID
	 * @return
	 */
	public static String getLockedUser(String theServerURL, String theStudyInstanceUID)
	{
		// Returns null rather than throwing, unlike isStudyDeleted and getQCStudyState, so callers
		// must handle a null user.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUID))
        {
            itsLogger.warn("StudyInstanceUID  can't be null to check the Locked status in the database server");
            return null;
        }

		QCOperationClient aRequestClient = getRequestClient(theServerURL);
		return aRequestClient.getCurrentLockedUser(theStudyInstanceUID);
	}

	/**
	 * Returns the QC study for the StudyMetadata based on the external volume
	 * 
	 * @param theServerURL
	 * @param theStudyInstanceUID
	 * @return
	 */
	public static QCEditorStudy getStudyFromExternalVolume(String theServerURL, String theStudyInstanceUID)
	{
		QCOperationClient aRequestClient = getRequestClient(theServerURL);
		QcImageList anImageList = aRequestClient.getStudyFromExternalVolume(theStudyInstanceUID);
		return QCViewerUtil.initializeQCStudy(anImageList);
	}

	/**
	 * This function will return all the QCEditorStudy for the corresponding studyInstanceUID from the external Volume
	 * 
	 * @param theServerURL
	 * @param theStudyInstanceUIDs
	 * @return
	 */
	public static Map<String, QCEditorStudy> getStudiesFromExternalVolume(String theServerURL,
			List<String> theStudyInstanceUIDs)
	{
		Map<String, QCEditorStudy> aMapOfQCEditorStudies = new HashMap<String, QCEditorStudy>();

		QCOperationClient aRequestClient = getRequestClient(theServerURL);
		List<QcImageList> aQcImageList = aRequestClient.getStudiesFromExternalVolume(theStudyInstanceUIDs);
		QCEditorStudy qcStudy;
		for (QcImageList entry : aQcImageList)
		{
			qcStudy = QCViewerUtil.initializeQCStudy(entry);
			// The map is keyed by the study UID of each initialized study. Two image lists that
			// yield the same UID keep only the last one.
			aMapOfQCEditorStudies.put(qcStudy.getStudyInstanceUID(), qcStudy);
		}
		return aMapOfQCEditorStudies;
	}

	/**
	 * @param theServerURL
	 * @param theStudyInstanceUID
	 * @return
	 */
	public static QcStudy getQCStudy(String theServerURL, String theStudyInstanceUID)
	{
		// Returns null for an empty UID rather than throwing.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUID))
        {
            itsLogger.warn("StudyInstanceUID  can't be null to get the QC study.");
            return null;
        }

		QCOperationClient aRequestClient = getRequestClient(theServerURL);
		return aRequestClient.getQCStudy(theStudyInstanceUID);

	}

	/**
	 * @param theServerURL
	 * @param theStudyInstanceUID
	 * @return
	 */
	public static Study getStudy(String theServerURL, String theStudyInstanceUID)
	{
		// Returns null for an empty UID rather than throwing.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUID))
        {
            itsLogger.warn("StudyInstanceUID  can't be null to get the QC study.");
            return null;
        }

		itsLogger.debug("getStudy(): Send a web service request to get the study for [" + theStudyInstanceUID + "]");
		QCOperationClient aRequestClient = getRequestClient(theServerURL);
		QcStudy aQcStudy = aRequestClient.getQCStudy(theStudyInstanceUID);
		// A null result from the conversion is logged and returned as null, so callers cannot tell
		// a missing study from a failed load.
		Study aStudyFromQCStudy = StudyUtils.getStudyfromQCStudy(aQcStudy);
		if (aStudyFromQCStudy == null)
        {
            itsLogger.warn("getStudy(): Unable to load the study for [" + theStudyInstanceUID + "] from server.");
            return null;
        }

		itsLogger.debug("getStudy(): loaded the study for [" + theStudyInstanceUID + "] from server.");
		return aStudyFromQCStudy;
	}

	/**
	 * Lock information static class containing study type and the user id.
	 * 
	 */
	public static class StudyLockInfo
	{
		private String itsUserID;
		private StudyLockType itsStudyLockType;

		/**
		 * @return The study lock type
		 */
		public StudyLockType getStudyLockType()
		{
			return itsStudyLockType;
		}

		/**
		 * Sets the study lock type
		 * 
		 * @param theStudyLockType
		 */
		void setStudyLockType(StudyLockType theStudyLockType)
		{
			// Package-private, so only classes in this package set the lock details; other callers
			// can only read them.
			itsStudyLockType = theStudyLockType;
		}

		/**
		 * Get the user ID who locks the study
		 * 
		 * @return User ID
		 */
		public String getUserID()
		{
			return itsUserID;
		}

		/**
		 * Sets the user ID who locks the study
		 * 
		 * @param theUserID
		 *            user Id
		 */
		void setUserID(String theUserID)
		{
			// Package-private, like the lock type setter.
			itsUserID = theUserID;
		}

	}
	
	/**
	 * Checks whether the study is to be retrieved or being retrieved from the database server.
	 * 
	 * @param theServerURL
	 * @param theStudyInstanceUID
	 * 
	 * @return true if the study is to be retrieved or being retrieved
	 */
	public static boolean isStudyTobeRetrieved(String theServerURL, String theStudyInstanceUID)
	{
		String errorMsg;
		// Throws for an empty UID before any client is fetched.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUID))
		{
			errorMsg = "StudyInstanceUID  can't be null to check the Study status in the database server";
			itsLogger.error(errorMsg);
			throw new IllegalArgumentException(
					"StudyInstanceUID  can't be null to check the Study status in the database server.");
		}
		QCOperationClient aQCRequestClient = getRequestClient(theServerURL);
		return aQCRequestClient.isStudyTobeRetrieved(theStudyInstanceUID);
	}

}
