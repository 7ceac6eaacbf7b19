package com.torvodor.viewer.app;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarDescItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.util.PatientIDPair;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.WorkflowManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reference counted. Receives loading-completed notices and image transfer events, and keeps
 * per-study flags, lock checks and title building for the viewer.
 */
public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener,
		EventListener<ImageTransferEventObject>
{

	
    /**
     * Receives a title that is built after its data finishes loading.
     */
    public interface TitleLoadedAction{
    	void titleLoaded(String aTitle);
    }
    
	private static final Logger itsLogger = Logger.getLogger(StudyManager.class);
	
	/**
	 * Monitor for the timed wait in launchExam. A notify on it ends that wait early.
	 */
	private final Object itsHPLock = new Object();
	/**
	 * Holds the most recent master ID fetch so that a newer title request can cancel it.
	 */
	private MasterIDManager.MasterIDFetchCallback itsMasterIDCallback;

    /**
     * To find out if annotations are new for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if annotations are new or not for a particular study
     */
    public synchronized boolean isAnnotationsNew(String theStudyInstanceUID) {
    	// The study's data model must exist, because it is dereferenced without a null check.
    	StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
    	return aStudyDataModel.isAnnotationsNewFlag();

    }

    /**
     * Sets the annotation moved flag for a study
     * @param theStudyInstanceUID study uid
     */
     public synchronized void setAnnotationsMovedFlag(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        aStudyDataModel.setAnnotationsMovedFlag(true);
        // Any annotation or spine label change also marks the converted key images of the study as
        // changed.
        setConvertedKeyImagesChanged(theStudyInstanceUID);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("setAnnotationsMovedFlag: " + theStudyInstanceUID);
        }
    }

    /**
     * To find out if annotation is moved for a particular study
     *
     * @param theStudyInstanceUID
     * @return a boolean which indicates if annotations are moved or not for a particular study
     */
     public synchronized boolean isAnnotationsMoved(String theStudyInstanceUID) {
    	StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isAnnotationsMovedFlag();
    }

    /**
     * Sets the annotations deleted flag for a study
     *
     * @param theStudyInstanceUID
     */
     public synchronized void setAnnotationsDeletedFlag(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        aStudyDataModel.setAnnotationsDeletedFlag(true);
        setConvertedKeyImagesChanged(theStudyInstanceUID);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("setAnnotationsDeletedFlag: " + theStudyInstanceUID);
        }
    }

    /**
     * To find out if annotation is deleted for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if annotations are deleted or not for a particular study
     */
     public synchronized boolean isAnnotationsDeleted(String theStudyInstanceUID) {
    	StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isAnnotationsDeletedFlag();
    }

    /**
     * To set spine labels new flag
     * @param theStudyInstanceUID
     */
     public synchronized void setSpineLabelsNewFlag(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        aStudyDataModel.setSpineLabelsNewFlag(true);
        setConvertedKeyImagesChanged(theStudyInstanceUID);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("setSpineLabelsNewFlag: " + theStudyInstanceUID);
        }
    }

    /**
     * To find out if spine labels is new for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if spine lebels are new or not for a particular study
     */
     public synchronized boolean isSpineLabelsNew(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isSpineLabelsNewFlag();
    }

    /**
     * To set spine labels modified flag
     * @param theStudyInstanceUID
     */
     public synchronized void setSpineLabelsModifiedFlag(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        aStudyDataModel.setSpineLabelsModifiedFlag(true);
        setConvertedKeyImagesChanged(theStudyInstanceUID);
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug("setSpineLabelsModifiedFlag: " + theStudyInstanceUID);
        }
    }

    /**
     * To find out if spine labels is modified for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if spine labels are modified or not for a particular study
     */
     public synchronized boolean isSpineLabelsModified(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isSpineLabelsModifiedFlag();
    }

    /**
     * To find out if spine labels is deleted for a particular study
     * @param theStudyInstanceUID
     * @return a boolean which indicates if spine labels are deleted or not for a particular study
     */
     public synchronized boolean isSpineLabelsDeleted(String theStudyInstanceUID) {
        StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
        return aStudyDataModel.isSpineLabelsDeletedFlag();
    }

    /**
     * Indicate whether or not the specified study contains V5 annotations.
     *
     * @param theStudyInstanceUID the study UID of the desired study
     *
     * @return true if the study data model reports V5 annotations; false otherwise
     *         (including if the specified study is not currently loaded in this viewer)
     */
    public synchronized boolean containsV5Annotations(String theStudyInstanceUID) {
		StudyManagerStudyDataModel aModel = getStudyDataModel(theStudyInstanceUID);

    	if (aModel == null) {

    	    // The new Exception only records the caller's stack in the log. Nothing is thrown, and
    	    // false is returned.
    	    itsLogger.error("containsV5Annotations: unable to retrieve StudyManagerStudyDataModel "
    	    		      + "for study with UID " + theStudyInstanceUID, new Exception("Exception generated to capture stack trace"));

    	    return false;
    	}

    	return aModel.containsV5Annotations();
    }

    /**
     * Indicate whether or not the specified study contains V5 key images.
     *
     * @param theStudyInstanceUID the study UID of the desired study
     *
     * @return true if the study data model reports V5 key images; false otherwise
     *         (including if the specified study is not currently loaded in this viewer)
     */
    public synchronized boolean containsV5KeyImages(String theStudyInstanceUID) {
    	StudyManagerStudyDataModel aModel = getStudyDataModel(theStudyInstanceUID);

    	if (aModel == null) {

    	    itsLogger.error("containsV5KeyImages: unable to retrieve StudyManagerStudyDataModel "
    	    		      + "for study with UID " + theStudyInstanceUID, new Exception("Exception generated to capture stack trace"));

    	    return false;
    	}

    	return aModel.containsV5KeyImages();
    }

    /**
     * Get status of all statues dimensions
     *
     * @param theStudyInstanceUID - the study UID of the desired study
     * @return - list of all status dimensions for the study, or null if they can't be retrieved
     */
    private synchronized List<UIStatusDimensionUpdateForm> getStatusesForAllDimensions(String theStudyInstanceUID){

        List<UIStatusDimensionUpdateForm> aDimList = null;
        StudyManagerStudyDataModel aModel = getStudyDataModel(theStudyInstanceUID);

        if (aModel == null) {

            itsLogger.info("getStatusesForAllDimensions: unable to retrieve StudyManagerStudyDataModel " +
                    "for study with UID " + theStudyInstanceUID);


        }else {
            UIWorkflowStatusUpdateBean aStatusBean = getStatusUpdateBean(theStudyInstanceUID);
            // The bean is first requested with the one-argument call. If it is missing or has no
            // dimensions, the two-argument call is tried once with true.
            if (aStatusBean == null || aStatusBean.getDimensions() == null ){
                aStatusBean = getStatusUpdateBean(theStudyInstanceUID, true);
            }
            if ( aStatusBean == null || aStatusBean.getDimensions() == null ){
                itsLogger.error("getStatusesForAllDimensions: unable to retrieve study status for study: " + theStudyInstanceUID);
            }else{
                aDimList = aStatusBean.getDimensions();
            }
        }
        return aDimList;
    }

    /**
     * Get status of all statues dimensions as a Map
     *
     * @return - map of all statuses dimensions(key) and associated status values for primary locator
     */
    public synchronized Map<String,List<String>> getStatusesForAllDimensionsInStrings() {
        // Only the primary study is consulted.
        List<UIStatusDimensionUpdateForm> aDimList = getStatusesForAllDimensions(this.getPrimaryStudyUID());
        if ( aDimList != null && !aDimList.isEmpty() ) {
            Map<String, List<String>> aMap = new HashMap<>(aDimList.size());
            for (UIStatusDimensionUpdateForm aDim : aDimList) {
                List<UIStatusUpdateOption> aStatusOptionList = aDim.getStatuses();
                List<String> aStatusList = new ArrayList<>(aStatusOptionList.size());
                for(UIStatusUpdateOption anOption : aStatusOptionList){
                    // Keys are "dimID_name" and values are "statusID_displayName". For example,
                    // dimension 2 named Read with status 5 Final gives key "2_Read" containing
                    // "5_Final".
                    aStatusList.add(anOption.getStatusID() + "_" + anOption.getDisplayName());
                }
                aMap.put(aDim.getDimID() + "_" + aDim.getName(), aStatusList);
            }
            return aMap;
        }else{
            if (itsLogger.isInfoEnabled()){
                itsLogger.info("Unable to retrieve statuses for all dimensions");
            }
            // Returns null, not an empty map, when no dimensions are found.
            return null;
        }
    }

    public synchronized  String getBaseUrl(){

    	// Once a server URL is cached it is returned without rechecking the primary study. A null
    	// result is not cached, so it is recomputed on the next call.
    	if( itsBaseURL != null){
    		return itsBaseURL;
    	}
    	String primaryStudyUID = getPrimaryStudyUID();
    	if (primaryStudyUID == null || getPrimaryStudy() == null || getStudyLocator(primaryStudyUID).isFileURL()) {
    		return null;
    	} else {
    		itsBaseURL = getStudyLocator(primaryStudyUID).getServerURL();
    		return itsBaseURL;
    	}

    }

    /**
     * Checks whether the current user may change the lock state of a study: either the study
     * is not locked or the lock is held by the current user.
     *
     * @param theStudyUID the study UID
     * @return true if the lock state may be changed
     */
    public synchronized boolean isAllowedToChangeLockState(String theStudyUID) {
    	try {
    		// Studies with no locator or with a file URL are local and can never be changed here.
    		if (getStudyLocator(theStudyUID) == null || getStudyLocator(theStudyUID).isFileURL()) {
    			itsLogger.warn("isAllowedToChangeLockState: should not be invoking this call with a local study");
    			itsLogger.warn("isAllowedToChangeLockState: possible unknwon error");
    			return false;
    		}
    		// Defaults to true, so a study with no locking user is treated as changeable.
    		boolean currentUserHasLock = true;
    		StudySynopsis aStudySynopsis = getStudySynopsis(theStudyUID);
    		String aLockedStatus = aStudySynopsis.getLockedStatus();
    		String aLockedUser = aStudySynopsis.getLockedUser();
    		String primaryStudyUID = getPrimaryStudyUID();
    		if (itsLogger.isDebugEnabled()) {
    			itsLogger.debug("user who has lock-> " + (aLockedUser == null ? "nobody" : aLockedUser));
    			itsLogger.debug("currrent user -> " + getStudyLocator(primaryStudyUID).getUsername());
    		}
    		if (aLockedUser != null) {
    			// The lock holder is compared, ignoring case, with the user of the primary study's
    			// locator, not the locator of theStudyUID.
    			currentUserHasLock = aLockedUser.equalsIgnoreCase(getStudyLocator(primaryStudyUID).getUsername());
    		}
    		// Only the status "LO" counts as locked. Any other value, including null, allows the
    		// change.
    		boolean isLocked = "LO".equals(aLockedStatus);
    		return !isLocked || currentUserHasLock;
    	} catch (Throwable t) {
    		SynthDialog.showMessageDialogInEventThread("Error Getting Study Status from Server", "Study Load Error", 0);
    		itsLogger.warn("isAllowedToChangeLockState(): unknown exception - " + theStudyUID, t);
    		return false;
    	}
    }

    private synchronized PatientIDPair getMasterIDForTitle(Study study, TitleLoadedAction action) {

	    // Only the latest title request may update the title. A fetch still pending for an earlier
	    // request is cancelled first.
	    if ( itsMasterIDCallback != null) {
		    itsMasterIDCallback.cancel();
	    }

	    // The callback rebuilds the title once the master ID arrives and hands it to the action.
	    itsMasterIDCallback = new MasterIDFetchUICallback(masterID -> action.titleLoaded(getTitleBarStudyString(study, masterID)));

		// The title is built at once from whatever this returns. Master ID parts are left out
		// while it is null.
		return MasterIDManager.getMasterID(study, itsMasterIDCallback);
    }
    
    /**
     * Not synchronized itself, but the master ID step locks this manager.
     */
    public  String getTitleBarStudyString(Study aStudy, TitleLoadedAction action){
    	
	    PatientIDPair masterID = getMasterIDForTitle(aStudy, action);
	    
	    return getTitleBarStudyString( aStudy,  masterID);
    }
    
    private String getTitleBarStudyString( Study aStudy, PatientIDPair masterID) {
    	
		StringBuilder windowTitle = new StringBuilder();
		boolean localIPIDDelimiter = false;
		// A null study yields an empty title.
		if (null != aStudy) {
			ToolBarButton anAppTitlebarPrefs = PreferenceManager.getInstance().getPreferenceAsToolBarButton("appTitleToolBarItems");
			if (null == anAppTitlebarPrefs) {
				anAppTitlebarPrefs = ToolBarPreferences.getDefaultToolBarButton("appTitleToolBarItems");
			}
			// Determine what info is to be appended to the window title
			ToolBarDescItem[] aToolBarDescItems = anAppTitlebarPrefs.getToolBarDescItems();
	
			// Used when the preference lists no items. The order matters because IPID just before
			// PatientMRN drives the delimiter handling below.
			if (aToolBarDescItems == null) {
				aToolBarDescItems = new ToolBarDescItem[5];
				aToolBarDescItems[0] = new ToolBarDescItem("PatientName", true);
				aToolBarDescItems[1] = new ToolBarDescItem("PatientBirthdate", true);
				aToolBarDescItems[2] = new ToolBarDescItem("PatientSex", true);
				aToolBarDescItems[3] = new ToolBarDescItem("IPID", true);
				aToolBarDescItems[4] = new ToolBarDescItem("PatientMRN", true);
				itsLogger.debug("Title items not in preferences. Use default.");
			}
			
			for (ToolBarDescItem aToolBarDescItem : aToolBarDescItems) {
				boolean aVisible = aToolBarDescItem.getVisible();
				String aField = aToolBarDescItem.getFieldTag();
	
				if (aVisible) {
					String aValue = ClientDisplayUtils.getTextField(aStudy, aField);
					if (aField.equals("PatientMRN")) {
						boolean displayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
						boolean displayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
						boolean displayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();
													
						if (displayLocalID) {
							if (ClientDisplayUtils.isPatientBannerToBeFormatted()) {
								windowTitle.append(ClientDisplayUtils.getLabel("Patient.LocalID")).append(" ");
							}
							windowTitle.append(aValue);
						}
						// The master ID parts need a fetched master ID. Each part is preceded by a
						// GAP field only when an earlier part of this item may have been appended.
						if (displayMasterIPID && masterID != null) {							
							if (displayLocalID) {
								windowTitle.append(ClientDisplayUtils.getTextField(aStudy, "GAP"));
							}
							if (ClientDisplayUtils.isPatientBannerToBeFormatted()) {
								windowTitle.append(ClientDisplayUtils.getLabel("Patient.MasterIPID")).append(" ");
							}
							windowTitle.append(masterID.getIpid());
						}
						if (displayMasterID && masterID != null) {
							
							if (displayLocalID || displayMasterIPID) {					
								windowTitle.append(ClientDisplayUtils.getTextField(aStudy, "GAP"));
							}
							windowTitle.append(ClientDisplayUtils.getMasterMRNDetail(masterID.getPid(), true));
						}	
					} else if (aField.equals("IPID")) {
						boolean displayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
						if (displayLocalID) {
							if (ClientDisplayUtils.isPatientBannerToBeFormatted()) {
								windowTitle.append(ClientDisplayUtils.getLabel("Patient.LocalIPID")).append(" ");
							}
							windowTitle.append(aValue);
						} else {
							localIPIDDelimiter = true;
						}
					}
					else if (localIPIDDelimiter) {
						localIPIDDelimiter = false;
					}				
					else {
						windowTitle.append(aValue);
					}	
				}
			}
		}
		return windowTitle.toString();
	}


    /**
     * Get the list of new DICOM instances (from the specified current study) that were not created or modified
     * by the viewer.
     *
     * @param theOriginalStudy the original study from which these DICOM instances were loaded.
     * @param theUpdatedStudy the new study from which these DICOM instances are loaded- this should be the same
     * 				   as theOriginalStudy, but with the new or modified DICOM instances added to the study.
     * @param theTransferredImageSOPInstanceUIDs the SOP instance uids of instances originated from the viewer itself
     * @param theCurrentStudyDeletedInstances the SOP instance uids of instances deleted from the current study
     * @return the new DICOM instances not stored by the viewer
     */
    static List<DICOMInstance> getNewDICOMInstancesNotStoredByUs(Study theOriginalStudy, Study theUpdatedStudy, LinkedHashSet<String> theTransferredImageSOPInstanceUIDs,
    															 List<String> theCurrentStudyDeletedInstances) {
        LinkedList<DICOMInstance> aReturn = new LinkedList<DICOMInstance>();
        // Sized so that the default 0.75 load factor holds all image UIDs without a rehash. For
        // example, 30 images give (30 + 3) * 4 / 3 = 44 buckets, and 44 * 0.75 = 33, which covers
        // 30 entries. Non-image instances may still trigger growth.
        HashSet<String> anOriginalStudyInstanceSet = new HashSet<String>((theOriginalStudy.getNumStudyImages() + 3) * 4 / 3);

        //Put all original SOP Instance UIDs in a set
        SortableArrayList<Series> aSeriesList = theOriginalStudy.getSeriesList();
        for (Series aSeries : aSeriesList) {
            SortableArrayList<Image> anImageList = aSeries.getImageList();
            for (Image anImage : anImageList) {
                anOriginalStudyInstanceSet.add(anImage.getSOPInstanceUID());
            }
            SortableArrayList<DICOMInstance> anInstanceList = aSeries.getNonImageInstanceList();
            for (DICOMInstance anInstance : anInstanceList) {
                anOriginalStudyInstanceSet.add(anInstance.getSOPInstanceUID());
            }
        }

        // Non-image series are collected too, so instances moved between series kinds are not
        // reported as new.
        aSeriesList = theOriginalStudy.getNonImageSeriesList();
        for (Series aSeries : aSeriesList) {
            SortableArrayList<Image> anImageList = aSeries.getImageList();
            for (Image anImage : anImageList) {
                anOriginalStudyInstanceSet.add(anImage.getSOPInstanceUID());
            }
            SortableArrayList<DICOMInstance> anInstanceList = aSeries.getNonImageInstanceList();
            for (DICOMInstance anInstance : anInstanceList) {
                anOriginalStudyInstanceSet.add(anInstance.getSOPInstanceUID());
            }
        }

        //Go through the current SOP instance UIDs to find SOP instance UIDs not in the original set not generated by the viewer
        aSeriesList = theUpdatedStudy.getSeriesList();
        for (Series aSeries : aSeriesList) {
            SortableArrayList<Image> anImageList = aSeries.getImageList();
            for (Image anImage : anImageList) {
                String aSOPInstanceUID = anImage.getSOPInstanceUID();
                String aServerIndependentSOPInstanceUID = anImage.getServerIndependentSOPInstanceUID();
                // An instance is skipped if its SOP instance UID was already in the original
                // study, if it was deleted from the current study, or if it was transferred by the
                // viewer. The transferred check uses the server-independent UID, while the other
                // two checks use the plain SOP instance UID.
                if (anOriginalStudyInstanceSet.contains(aSOPInstanceUID)
                        || theTransferredImageSOPInstanceUIDs.contains(aServerIndependentSOPInstanceUID)
                        || theCurrentStudyDeletedInstances.contains(aSOPInstanceUID)) {
                    //nothing to do
                } else {  // otherwise, this is a new DICOM instance that we should add to the lists
                    aReturn.add(anImage);
                }
            }
            SortableArrayList<DICOMInstance> anInstanceList = aSeries.getNonImageInstanceList();
            for (DICOMInstance anInstance : anInstanceList) {
                String aSOPInstanceUID = anInstance.getSOPInstanceUID();
                String aServerIndependentSOPInstanceUID = anInstance.getServerIndependentSOPInstanceUID();
                if (anOriginalStudyInstanceSet.contains(aSOPInstanceUID)
                        || theTransferredImageSOPInstanceUIDs.contains(aServerIndependentSOPInstanceUID)
                        || theCurrentStudyDeletedInstances.contains(aSOPInstanceUID)) {
                    //nothing to do
                } else {  // otherwise, this is a new DICOM instance that we should add to the lists
                    aReturn.add(anInstance);
                }
            }
        }

        aSeriesList = theUpdatedStudy.getNonImageSeriesList();
        for (Series aSeries : aSeriesList) {
            SortableArrayList<Image> anImageList = aSeries.getImageList();
            for (Image anImage : anImageList) {
                String aSOPInstanceUID = anImage.getSOPInstanceUID();
                String aServerIndependentSOPInstanceUID = anImage.getServerIndependentSOPInstanceUID();
                if (anOriginalStudyInstanceSet.contains(aSOPInstanceUID)
                        || theTransferredImageSOPInstanceUIDs.contains(aServerIndependentSOPInstanceUID)
                        || theCurrentStudyDeletedInstances.contains(aSOPInstanceUID)) {
                    //nothing to do
                } else {
                    aReturn.add(anImage);
                }
            }
            SortableArrayList<DICOMInstance> anInstanceList = aSeries.getNonImageInstanceList();
            for (DICOMInstance anInstance : anInstanceList) {
                String aSOPInstanceUID = anInstance.getSOPInstanceUID();
                String aServerIndependentSOPInstanceUID = anInstance.getServerIndependentSOPInstanceUID();
                String aSOPClassUID = anInstance.getSOPClassUID();
                if (anOriginalStudyInstanceSet.contains(aSOPInstanceUID)
                        || theTransferredImageSOPInstanceUIDs.contains(aServerIndependentSOPInstanceUID)
                        || theCurrentStudyDeletedInstances.contains(aSOPInstanceUID)) {
                    //nothing to do
                } else if (aSOPClassUID.equals("1.2.840.10008.5.1.4.1.1.66.1")
                        || aSOPClassUID.equals("1.2.840.10008.5.1.4.1.1.66.3")) {
                    // instances of these SOP classes are not reported
                } else {
                    aReturn.add(anInstance);
                }
            }

        }
        return aReturn;
    }


    //ImageTransferManager Listener
    @Override
    public void handleEvent(ImageTransferEventObject theEvent) {
    	// Not synchronized. Each transfer event passes its study, SOP instance, patient ID and
    	// accession to addTransferredImage.
    	this.addTransferredImage(theEvent.getStudyInstanceUID(), theEvent.getSOPInstanceUID(), theEvent.getPatinentID(), theEvent.getAccession());
    }

    
    /**
     * Launch an exam from existing workflow manager.
     *
     * @throws InterruptedException
     */

    public void launchExam() throws InterruptedException {

	    // QC editor window models are initialized before anything else in the launch.
	    initWindowModelsForQCEditor();

	    // A fresh launch starts with the patient record not marked as updated.
	    setPatientRecordIsUpdated(false);

  		boolean startPreCaching = false;
    	// When a prior partial result is used, this waits up to 1000 ms on itsHPLock, or less if
    	// notified. The MG workflow is then skipped. wait() must hold the monitor, or
    	// IllegalMonitorStateException is thrown, and an interrupt escapes as
    	// InterruptedException.
    	if (itsWorkflowManager.isPriorPartialResultUsed()) {
			synchronized (itsHPLock) {
				itsHPLock.wait(1000);
			  }
		} else {
			handleMGWorkflow(true);
			startPreCaching = true;
		}
    	
    	// Notify anything subscribed to primary study changes
	    notifyPrimaryStudyChangeListeners(getPrimaryStudy());

        //check if the viewer displays FOV by default
	    ImageViewerContainer continer = getViewerContainer();
	    if (continer != null) {
		    // FOV display defaults to off when the preference is absent.
		    boolean displayFov = PreferenceManager.getInstance().getPreferenceAsBoolean("viewerDefaultsToDisplayFov", false);
		    continer.setDisplayFov(displayFov);
	    }

			handlePrecaching();


		// The 3D background loader starts only in primary reading, for an MG primary study, when
		// the container's 3D server has background loading enabled.
		if(itsWorkflowManager.isInPrimaryReading() && getPrimaryStudy() != null &&
               MammoUtils.isModalityMG(getPrimaryStudy().getSeriesModalities()) &&
               continer != null &&
               continer.getThreeDServer() != null &&
		        continer.getThreeDServer().isBackgroundLoadingEnabled()){
		        // Uses the launched exam context's primary study UID, which must be set.
		        launch3DBackgroundLoaderIfNeeded(itsLaunchedExamContext.getPrimaryStudyUID());
        }
    }

    public void setCDViewerStudySummaryList(ArrayList<StudySummary> theCDViewerStudySummaryList) {
        // The list is stored as given.
        itsCDViewerStudySummaryList = theCDViewerStudySummaryList;
    }
    
    public ArrayList<StudySummary> getCDViewerStudySummaryList() {
        return itsCDViewerStudySummaryList;
    }

	private ArrayList<StudySummary> itsCDViewerStudySummaryList;
	private WorkflowManager itsWorkflowManager;
	private LaunchedExamContext itsLaunchedExamContext;
	private String itsBaseURL;

    public void publishMarktationXML (List<Marktation> marktationSummaries) {
		// Publishing happens only if a primary study, its locator and a third-party manager for
		// that user are all present. Otherwise it does nothing.
		Study primaryStudy = getPrimaryStudy();
		if(primaryStudy != null) {
			StudyContextPublisher anInstance = StudyContextPublisher.getInstance();
			StudyLocator aStudyLocator = getStudyLocator(primaryStudy.getStudyInstanceUID());
			if(aStudyLocator != null) {
				ThirdPartyIntegrationManager aThirdPartyIntegrationManager = anInstance.getThirdPartyConfiguration(aStudyLocator, aStudyLocator.getUsername());
				if (aThirdPartyIntegrationManager != null) {
					aThirdPartyIntegrationManager.publishMarktationXML(marktationSummaries, aStudyLocator, primaryStudy);
				}
			}
		}
	}

	public Set<Study> getAssociatedStudies() {
		// itsLaunchedExamContext must be set before associated studies or orders are requested.
		return itsLaunchedExamContext.getAssociatedExamsHolder().getAssociatedStudies();
	}

	public Set<SrvReq> getAssociatedOrders() {
		return itsLaunchedExamContext.getAssociatedExamsHolder().getAssociatedOrders();
	}
}
