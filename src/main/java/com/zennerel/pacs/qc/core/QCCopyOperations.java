package com.zennerel.pacs.qc.core;

import com.torvodor.dicomdir.DicomDirUtil;
import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.util.imagetransfer.ImageTransferQueueStatus;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.remote.client.QcOperationLevel;
import com.torvodor.viewer.remote.client.QcStudy;
import com.torvodor.viewer.remote.client.QcStudyList;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.FileUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.QCOperationProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class performs the copying actions when the user copies a series or
 * study in the QC Editor window. The class creates the DICOM file(s)
 * to be copied, and sends them to the server. If required, the study is
 * consolidated afterwards by a web service call to the server.
 * 
 */

public class QCCopyOperations extends Thread
{
	/**
	 * Logger instance.
	 */
	private static Logger itsLogger = Logger.getLogger(QCCopyOperations.class);
	
	/**
	 * A reference to the QC editor window.
	 */
	private QCEditorWindowPanel itsQCEditorWindowPanel;

	/**
	 * A reference to the ImageSet instance for the QC copy operation being
	 * performed
	 */
	private ImageSet itsImageSet;

	/**
	 * A list of DICOM attribute modifications to be performed.
	 */
	private List<DICOMAttributeModification> itsDICOMModifications;
	
	/**
	 * The directory path to store the constructed files.
	 */
	private String itsTempDirectoryPath;
	
	/**
	 * The Series Instance UID of the series being copied.
	 */
	private String itsSeriesInstanceUID;
	
	/**
	 * The Operation level.
	 */
	private QcOperationLevel itsHierarchyFlag;
	
	/**
	 * The List of sopInstance Uids of the series being copied.
	 */
	private StringBuffer itsSourceSOPInstanceUIDs= new StringBuffer(new String(""));
	
	/**
	 * The List of sopInstance Uids of the series being pasted.
	 */
	private StringBuffer itsDestinationSOPInstanceUIDs = new StringBuffer(new String(""));
	
	/**
	 * Flag indicates if multiple Series copy is going on.
	 */
	private boolean itsMultipleCopySeries = false;

	/**
	 * Information for consolidation of new series.
	 */
	private ConsolidatedPatientInfo itsConsolidatedPatientInfo;
	
	/**
	 * The List of old sopInstance uids and new sop Instance uids of the series being copied.
	 */
	private Map<String, String> itsOldAndNewSOPUIDList = new HashMap<String, String>();
	
	/**
	 * Constructor.  Save the passed DICOM attribute modifications to perform
	 * on the exports.
	 * 
	 * @param theQCEditorWindowPanel		the QCEditorWindowPanel outer class
	 * @param theImageSet					the image to be copied
	 * @param theDICOMModifications 		the list of DICOMAttributeModification instances
	 * @param theDynamicSeriesInstanceUID	the series instance uid of the new series.
	 * @param theHierarchyFlag				the level to operate on
	 * @param isAllowCopyMultipleSeries		flag indicates whether multiple series copy is being used
	 * @param theConsolidatedPatientInfo	source patient information for consolidation.
	 * @param theOldAndNewSOPUIDsMap			the map of new and old sop instance uids.
	 */
	public QCCopyOperations(QCEditorWindowPanel theQCEditorWindowPanel, ImageSet theImageSet,
			List<DICOMAttributeModification> theDICOMModifications, String theDynamicSeriesInstanceUID, 
			QcOperationLevel theHierarchyFlag, boolean isAllowCopyMultipleSeries, 
			ConsolidatedPatientInfo theConsolidatedPatientInfo, Map<String, String> theOldAndNewSOPUIDsMap)
	{
		itsQCEditorWindowPanel = theQCEditorWindowPanel;
		itsImageSet = theImageSet;
		itsDICOMModifications = theDICOMModifications;
		itsSeriesInstanceUID = theDynamicSeriesInstanceUID;
		itsHierarchyFlag = theHierarchyFlag;
		itsMultipleCopySeries = isAllowCopyMultipleSeries;
		itsConsolidatedPatientInfo = theConsolidatedPatientInfo;
		itsOldAndNewSOPUIDList = theOldAndNewSOPUIDsMap;
	
		// Takes a hold on the study for the lifetime of this thread. The matching freeInstance is
		// in the finally block of run, so the two calls must stay paired.
		if(itsImageSet != null)
		{
			Study aStudy = itsImageSet.getStudy();
			if (aStudy != null)
				aStudy.grabInstance();
		}
	}

	/**
	 * Sends the store request for the image set and, if required, requests
	 * consolidation of the study.
	 */
	@Override
	public void run()
	{
		try
		{	
			sendStoreRequest();
			
			// Consolidation is requested only if sendStoreRequest returned normally, which means
			// every queued transfer reached OK or ER. Any exception skips it.
			if (itsConsolidatedPatientInfo != null && itsConsolidatedPatientInfo.isConsolidationRequired())
			{
				QcStudyList list = new QcStudyList();
				
				QcStudy aQCStudy = new QcStudy();
				aQCStudy.setStudyInstanceUID(itsImageSet.getStudy().getStudyInstanceUID());
				list.getQCStudyList().add(aQCStudy);

				WebServiceClientCache.getInstance().getQCOperationClient(itsQCEditorWindowPanel.getServerURL())
				.consolidateStudies(list, QCParams.getInstance().getSessionId());
			}
		}
		catch (Exception an)
		{
			// The error is logged and not rethrown, so the thread always ends normally and the
			// finally block still runs.
			itsLogger.error("Error while performing QC Copy Operation", an);
		}
		finally
		{
			// Runs on every exit path, including a failed copy. On success the panel has already
			// been notified once in exportFilesToServer.
			itsQCEditorWindowPanel.notifyImageTransfered();
			if(itsImageSet != null)
			{
				Study aStudy = itsImageSet.getStudy();
				if (aStudy != null)
					aStudy.freeInstance();			
			}
		}
	}
	
	/**
	 * Loops thru the image set that will be copied and for each image
	 * constructs a new DICOM file which is used to send to the server.
	 * 
	 * @throws Exception
	 * 			when the sending of the files to the server fails
	 */
	private void sendStoreRequest() throws Exception
	{
		itsLogger.debug("sendStoreRequest : Enter");
		
		try
		{
			// When the first image or its owner is null, string concatenation makes the last path
			// segment the literal text "null".
			itsTempDirectoryPath =  
				TorvodorApplicationDirectoryLocator.getQCOperationsTempPathFile().getAbsolutePath() + 
				File.separatorChar + "Copied Images" + File.separatorChar + 
				(itsImageSet.getFirstImage() != null && itsImageSet.getFirstImage().getOwner()!= null ? 
						itsImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null);
			
			File aTempDirectory = new File(itsTempDirectoryPath);
			
			if(!aTempDirectory.exists())
				aTempDirectory.mkdirs();
			
			String aTempDirectoryPath = itsTempDirectoryPath + File.separatorChar;
			String aServerRootURL = ViewerApplication.getServerRootURL();
			
			Map<String, String> theCopiedImages = new HashMap<String, String>();
			String aCacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
			String aQcCacheRoot = TorvodorApplicationDirectoryLocator.getQCOperationsTempPathFile().getAbsolutePath();
			
			ServerInfo aServerInfo = itsImageSet.getStudy().getOwner().getServerInfo();
			String anAuthorization = aServerInfo.getAuthorization();
			
			HashSet<Image> anHashSet = new HashSet<Image>();
			
			// The loop counts frames, not images. A multi-frame image appears at several indexes
			// but returns the same Image, so the set lets each image produce exactly one file.
			for(int anImageNo=0; anImageNo < itsImageSet.getImageFrameCount(); anImageNo++)
			{
				Image anImage = itsImageSet.getImageSetElement(anImageNo).getImage();
				
				if (!anHashSet.contains(anImage))
				{
					// Builds a comma-separated list without a leading comma. The same list is
					// passed unchanged to every event-log call.
					if(StringUtils.isNullOrEmpty(itsSourceSOPInstanceUIDs.toString()))
						itsSourceSOPInstanceUIDs.append(anImage.getSOPInstanceUID());
					else
						itsSourceSOPInstanceUIDs.append(",").append(anImage.getSOPInstanceUID());
					anHashSet.add(anImage);
					
					// The file name comes from the frame index, so the numbers can have gaps. For
					// example, if the first image has five frames, the second image's file is
					// IM000006.
					String aFilePath = String.format("%sIM%06d", aTempDirectoryPath, anImageNo + 1);
	
					boolean canUseLossless = ! StudyManager.useLossy();
					FileLocator aLocator = new FileLocator(anImage, aCacheRoot, aServerRootURL, "", canUseLossless);
					FileLocator aQcLocator = new FileLocator(anImage, aQcCacheRoot, aServerRootURL, "", canUseLossless);
					
					// The shared modification list is copied for each image, so the per-image UID
					// entries added below never build up in itsDICOMModifications.
					List<DICOMAttributeModification> aDICOMModifications = new ArrayList<DICOMAttributeModification>();
					
					aDICOMModifications.addAll(itsDICOMModifications);
					
					// Each source SOP Instance UID needs its own distinct new UID. theCopiedImages
					// is keyed by the new UID, and a repeated key would replace an earlier file.
					String aNewSopInstanceUID = itsOldAndNewSOPUIDList.get(anImage.getSOPInstanceUID());
					
					if(StringUtils.isNullOrEmpty(itsDestinationSOPInstanceUIDs.toString()))
						itsDestinationSOPInstanceUIDs.append(aNewSopInstanceUID);
					else
						itsDestinationSOPInstanceUIDs.append(",").append(aNewSopInstanceUID);
					
					itsLogger.debug("anewSopInstanceUID: " + aNewSopInstanceUID);

					aDICOMModifications.add(new DICOMAttributeModification(0x23, 0x1001, 0, ""));
					aDICOMModifications.add(new DICOMAttributeModification(0x23, 0x1101, 0, ""));
					// The copy gets the new SOP Instance UID (0008,0018) and the Study Instance
					// UID (0020,000D) of the image set's study.
					aDICOMModifications.add(new DICOMAttributeModification(0x08, 0x18, 1, aNewSopInstanceUID));
					aDICOMModifications.add(new DICOMAttributeModification(0x20, 0x0D, 1, itsImageSet.getStudy().getStudyInstanceUID()));
					
					boolean isLossless = !StudyManager.useLossy();
					boolean isLocalStudy = itsQCEditorWindowPanel
												.getStudyManager()
												.getStudyLocator(itsImageSet.getStudy()
																.getStudyInstanceUID())
												.isFileURL();
					
					boolean isFileCreated = DicomDirUtil.constructDicomFileWithPixelData(true, isLocalStudy, 
							isLossless, anImage, aFilePath, anAuthorization, aLocator, aQcLocator, 
							aDICOMModifications.toArray(new DICOMAttributeModification[aDICOMModifications.size()]));
					
					//Update the current status, that file is getting constructed with the pixel data for processing.
					itsQCEditorWindowPanel.updateCopyProgress(QCOperationProgressBar.QCOperationEventTag.PROGRESS, "Constructing file.");
					
					// A failed construction stops the whole loop. Files already built are never
					// sent, and the finally block deletes them.
					if(!isFileCreated)
					{
						String errorMsg = "Error while constructing DicomFile.";
						
						itsQCEditorWindowPanel.updateCopyProgress(QCOperationProgressBar.QCOperationEventTag.FAILED, errorMsg);
						itsLogger.error(errorMsg);
						throw new Exception(errorMsg);
					}
					
					theCopiedImages.put(aNewSopInstanceUID, aFilePath);
				}
			}
			anHashSet.clear();
			
			exportFilesToServer(theCopiedImages, itsImageSet.getStudy());
		}
		finally
		{
			// Deletes the temporary directory even after a failure. On success this happens only
			// after monitorImportStatus has seen every transfer finish, so the files stay in place
			// while the server still needs them.
			FileUtils.delete(itsTempDirectoryPath);
		}
		
		itsLogger.debug("sendStoreRequest : End");
	}

	/**
	 * Exports the constructed files of theStudy to the server.
	 * The files that have to be stored are retrieved from the map. 
	 * The method returns only on storage of all images.
	 * 
	 * @param theImages 	the map containing the list of SOPInstanceID and Image files
	 * @param theStudy 		the study to be exported to the server
	 * @throws Exception
	 * 			when transfer to the server fails.
	 * @see monitorImportStatus
	 */
	private void exportFilesToServer(Map<String, String> theImages, Study theStudy) throws Exception
	{
		itsLogger.debug("exportFilesToServer : Enter");
		
		ImageTransferManager aManager = new ImageTransferManager(ViewerApplication.getServerRootURL());
		ArrayList<String> aQIDs = new ArrayList<String>(theImages.size()); 	
		
		StudyLocator aStudyLocator =
			itsQCEditorWindowPanel
				.getStudyManager()
				.getStudyLocator(theStudy.getStudyInstanceUID());
		
		aManager.setUserName(aStudyLocator.getUsername());
		aManager.setPassword(aStudyLocator.getPassword());
		
		// The started event is logged only for a single-series copy.
		if(!itsMultipleCopySeries)
			QCEventLogUtil.logStartedEvent(itsImageSet, itsSourceSOPInstanceUIDs, 
					itsHierarchyFlag, itsDestinationSOPInstanceUIDs, itsDICOMModifications,
					itsSeriesInstanceUID, QCParams.getInstance().getSessionId());
		
		for (Map.Entry<String, String> aImageFile: theImages.entrySet())
		{
			File aFile = new File(aImageFile.getValue());
			
			// Every file is sent with its study's UID. The map key supplies each file's
			// new SOP Instance UID.
			String aQueueID = aManager.transferDICOMFile(aFile,
							  theStudy.getStudyInstanceUID(),
							  theStudy.getPatientName(),
							  theStudy.getPatientID(),
							  theStudy.getPtIDIssuer(),
							  theStudy.getAccessionNumber(),
							  theStudy.getModality(),
							  aImageFile.getKey(), // SOPInstanceUID
							  null);
			
			aQIDs.add(aQueueID);
			itsLogger.debug("aQueueID: " + aQueueID);
			
			//Update the current status, that files are sent to server for processing.
			itsQCEditorWindowPanel.updateCopyProgress(QCOperationProgressBar.QCOperationEventTag.PROGRESS, "Sending files to the server.");
		}
		
		itsQCEditorWindowPanel.notifyImageTransfered();
		
		monitorImportStatus(aManager, aQIDs, theStudy.getStudyInstanceUID());
		
		itsLogger.debug("exportFilesToServer : End");
	}
	
	/**
	 * Polls the server once a second for the status of each queued transfer
	 * until all transfers have finished, logging a failed event for each
	 * transfer that ended in error.
	 * 
	 * @param theImageTransferManager	the object that is used for communication	
	 * @param theQueueIDList			the list of QueueIDs returned from the server for
	 * 									the images to be copied to the new series
	 * @param theStudyInstanceUID 		the study instance uid for which this operation has to be performed
	 * @throws Exception				when polling the queue status fails or is interrupted. 
	 */
	private void monitorImportStatus(ImageTransferManager theImageTransferManager, ArrayList<String> theQueueIDList, String theStudyInstanceUID) throws Exception
	{
		List<String> aQueueStatusList = new ArrayList<String>();
		ImageTransferQueueStatus aQueueEntryStatus;

		itsLogger.debug("Monitoring image store status");
		
		while(true)
		{
			// The sleep comes before the empty check, so even an empty queue list waits one
			// second.
			Thread.sleep(1000);
			
			if(theQueueIDList.size() == 0)
			{
				break;
			}
			else
			{
				for(String aQID: theQueueIDList)
				{
					aQueueEntryStatus = theImageTransferManager.getQueueEntryStatus(aQID, theStudyInstanceUID);
					
					// Only OK and ER count as finished. An entry with any other status is polled
					// again on the next pass, with no limit on the number of passes.
					if(aQueueEntryStatus.getStatus().equalsIgnoreCase("OK") ||
					   aQueueEntryStatus.getStatus().equalsIgnoreCase("ER"))
						aQueueStatusList.add(aQID);
					
					// A failed event is logged for each entry that ends in ER, and each one
					// carries the full source and destination UID lists.
					if(aQueueEntryStatus.getStatus().equalsIgnoreCase("ER"))
						QCEventLogUtil.logFailedEvent(itsImageSet, itsSourceSOPInstanceUIDs, 
								itsHierarchyFlag, itsDestinationSOPInstanceUIDs, itsDICOMModifications,
								itsSeriesInstanceUID, QCParams.getInstance().getSessionId());
				}
				
				// Finished IDs are removed only after the for loop, because removing them from
				// theQueueIDList while iterating it would throw ConcurrentModificationException.
				// aQueueStatusList is never cleared, so IDs from earlier passes are removed again,
				// which does nothing once they are gone.
				ListIterator<String> aQueueStatusIterator = aQueueStatusList.listIterator();
				
				while(aQueueStatusIterator.hasNext())
				{
					String aQID = aQueueStatusIterator.next();
					theQueueIDList.remove(aQID);
				}
			}
		}
	}
}
