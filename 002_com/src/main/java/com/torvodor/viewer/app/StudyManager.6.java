package com.torvodor.viewer.app;
import com.torvodor.client.worklist.core.util.ComparisonStudyHolder;
import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.StudyPresentationUtil;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.viewer.command.study.UseForeignPresentation;
import com.torvodor.viewer.model.StudyManagerStudyDataModel;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.CompoundWindowModel;
import com.torvodor.viewer.ui.WindowModel;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.dicom.manager.VoiceClipsInstance;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.LoadExamUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Holds the viewer's per-study data, keyed by StudyInstanceUID. This covers presentation states,
 * presentation steps, key image managers, voice clips and window models for the primary, prior and
 * foreign studies. Separate lock objects guard the IPS map, the step map with the current PR UID,
 * and the hanging protocol fields.
 */
public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener,
		EventListener<ImageTransferEventObject> {

	private static final Logger itsLogger = org.apache.log4j.Logger.getLogger(StudyManager.class);
	
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	//Per study data
	private static final CompoundWindowModel[] itsCompoundWindowModels = new CompoundWindowModel[10];

	/**
	 * This is set from slot 0 of the shared static window model array by
	 * setPrimaryStudyWindowModel.
	 */
	private CompoundWindowModel itsPrimaryStudyWindowModel = null;

	private final Object itsStudyIPSLock = new Object();
	private Map<String,StudyIPS> itsStudyIPSs = new HashMap<String,StudyIPS>(10);
	private Map<String,KeyImageManager> itsKeyImageManagers = new HashMap<String,KeyImageManager>(10);

	/**
	 * A weak map so as to avoid holding the object when nothing else does.
	 * 
	 * Key is the StudyInstanceUID. Value is the VoiceClipsInstance created when
	 * loading the study.
	 */
	private static final Map<String, VoiceClipsInstance> itsVoiceClipsInstance = new WeakHashMap<String, VoiceClipsInstance>(
			10);

	private final Object itsStudySPLock = new Object();
	private final Map<String, StudyPresentationSteps> itsStudyPresentationSteps = new HashMap<String, StudyPresentationSteps>(5);
	private List<Study> itsForeignStudiesList;
	private final Map<String, ComparisonStudyHolder> itsForeignStudiesMap = new HashMap<String, ComparisonStudyHolder>();
	private final Object itsHPLock = new Object();
	private List<HangingProtocolSummary> itsHangingProtocolList = null;
	private HangingProtocolPresentation itsSelectedHangingProtocol = null;
	private String itsCurrentPrSeriesInstanceUid = null;
	private PRSeries newlyCreatedLocalPRSeries;
	/**
	 * The counter is pre-incremented before each assignment, so the first comparison study gets
	 * slot 2 and the next gets slot 3. Slot 0 is used for the primary study. The counter is shared
	 * by priors, CD viewer studies and the QC editor, and it is never reset here.
	 */
	private int itsWindowModelCtr = 1;
	private StudyManager itsPrimaryStudyManager = null;
	private final Map<String, List<String>> itsSelectedForeignPresentations = new HashMap<String, List<String>>();
	private Map<String, Study> itsNewlyCreatedStudyMap = new HashMap<String, Study>(10);
	private LaunchedExamContext itsLaunchedExamContext;
	private ArrayList<StudySummary> itsCDViewerStudySummaryList;

	public static synchronized VoiceClipsInstance getVoiceClipsInstance(String theStudyInstanceUid,
			boolean isFileURL) {
		// A null or empty UID returns null and caches nothing.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUid)) {
			itsLogger.warn("Invalid studyinstanceuid value");
			return null;
		}

		VoiceClipsInstance aVoiceClipsInstance = itsVoiceClipsInstance.get(theStudyInstanceUid);
		if (aVoiceClipsInstance == null) {
			// Server access is used only when the preferences say online and the caller did not
			// pass a file URL. The instance is loaded and cached on first request per UID.
			aVoiceClipsInstance = new VoiceClipsInstance(PreferenceManager.getInstance().isOnline() && !isFileURL);
			aVoiceClipsInstance.loadStudy(theStudyInstanceUid);
			itsVoiceClipsInstance.put(theStudyInstanceUid, aVoiceClipsInstance);
		}
		return aVoiceClipsInstance;
	}

	
	public synchronized KeyImageManager getKeyImageManager(String theStudyInstanceUid) {

		KeyImageManager aKeyImageManager = itsKeyImageManagers.get(theStudyInstanceUid);

		if (aKeyImageManager == null) {

			// Studies that are not found are looked up among the foreign studies. When neither
			// source has the study, null is returned and nothing is cached, so a later call can
			// still create the manager.
			Study aStudy = getStudy(theStudyInstanceUid);

			if (aStudy == null) {

				//Handle the foreign presentations.
				if (itsForeignStudiesList != null) {
					for (Study aForeignStudy : itsForeignStudiesList) {
						if (aForeignStudy.getStudyInstanceUID().equals(theStudyInstanceUid)) {
							aStudy = aForeignStudy;
							break;
						}
					}
				}

			}

			if (aStudy != null) {
				aKeyImageManager = new KeyImageManager(this, aStudy, getStudySynopsis(theStudyInstanceUid));
				itsKeyImageManagers.put(theStudyInstanceUid, aKeyImageManager);
			}
		}
		return aKeyImageManager;
	}


	/**
	 * return the key image manager only if it already exists, without creating one
	 */
	public synchronized KeyImageManager getExisitingKeyImageManager(String theStudyInstanceUID) {
		return itsKeyImageManagers.get(theStudyInstanceUID);
	}

	/**
	 * Get the study presentation state data model.
	 */
	public StudyIPS getStudyIPS(String theStudyInstanceUID) {
		return getStudyIPS(theStudyInstanceUID, true);
	}

	public StudyIPS getStudyIPS(String theStudyInstanceUID, boolean theCreateFlag) {

		long aTime = System.currentTimeMillis();
		// The lock is held for the whole build, including loading presentation steps. Concurrent
		// callers for any study wait, and each UID gets one cached instance. With theCreateFlag
		// false, a missing entry just returns null.
		synchronized (itsStudyIPSLock) {
			StudyIPS aStudyIPS = itsStudyIPSs.get(theStudyInstanceUID);
			if (aStudyIPS == null && theCreateFlag) {
				StudyInfo aStudyInfo = getStudyInfo(theStudyInstanceUID);
				if (aStudyInfo != null) {
					aStudyIPS = new StudyIPS(aStudyInfo.getStudy());
				}

				if (aStudyIPS != null) {

					try {
						StudyPresentationSteps aStudyPresentationList = getStudyPresentationList(aStudyIPS.getStudy()
								.getStudyInstanceUID());

						if (aStudyPresentationList != null) {

							if (!isQCEditor()) {
								// now we will delete the local cache if newly
								// created PR contains in the study
								if (newlyCreatedLocalPRSeries != null && aStudyPresentationList.getMasterPRSeries() != null
										&& aStudyPresentationList.getMasterPRSeries().getSeriesInstanceUID()
												.equals(newlyCreatedLocalPRSeries.getSeriesInstanceUID())) {
									itsLogger.info("Newly created PR contains in Study.");

									// The server already holds the locally created PR, so the
									// local copy is dropped. Clearing the field sends the next
									// step down the branch that loads the latest annotations from
									// the server.
									StudyPresentationUtil.deleteLocalSPChache(theStudyInstanceUID);

									newlyCreatedLocalPRSeries = null;

								}

								// if a local PR still exists, apply it
								if (newlyCreatedLocalPRSeries != null) {
									File prDirectory = StudyPresentationUtil.getPRDirectory(
											newlyCreatedLocalPRSeries.getStudyInstanceUID(),
											newlyCreatedLocalPRSeries.getSeriesInstanceUID());
									HashMap<String, PRSeries> prSeriesFromLocalCache = StudyPresentationUtil
											.getPRSeriesFromLocalCache(prDirectory);
									PRSeries prSeries = prSeriesFromLocalCache.get(newlyCreatedLocalPRSeries
											.getSeriesInstanceUID());

									// restore a local PR
									if (aStudyPresentationList.getMasterPRSeries() == null) {
										aStudyPresentationList.setMasterPRSeries(prSeries);
										aStudyPresentationList.loadLatestAnnotations(aStudyIPS, getStudyLocator(
												theStudyInstanceUID).getServerURL());
									} else {

										// merging current PR to local PR. restore study , and set the flag annotation
										// changed to save .
										aStudyPresentationList.restoreStudyIPSFromDICOMPresentationState(aStudyIPS, prSeries,
												false, true);

										DICOMInstance nonImageInstance = aStudyPresentationList.getMasterPRSeries().getNonImageInstance(0);

										//This check is to verify if the PR master file is already transferred to the server.
										if(nonImageInstance != null && !this.getTransferredImageSOPInstanceUIDS().contains(nonImageInstance.getServerIndependentSOPInstanceUID())){
										
											itsLogger.debug("getStudyIPS: Merge the PR and request to save on close.");
											aStudyIPS.setAnnotationsChanged(true);
											StudyPresentationUtil.deleteLocalSPChache(theStudyInstanceUID);
										}

									}

								} else {
									// otherwise load the latest annotations
									aStudyPresentationList.loadLatestAnnotations(aStudyIPS, getStudyLocator(theStudyInstanceUID)
											.getServerURL());
								}

								PRSeries aDefaultQCStep = aStudyPresentationList.getDefaultQCStep();
								List<String> aSelectedForeignPresentations = itsSelectedForeignPresentations
										.get(theStudyInstanceUID);

								// When no foreign presentations were chosen for this study and
								// foreign presentations may be applied, every foreign presentation
								// of the study counts as selected.
								if (aSelectedForeignPresentations == null
										&& getStudyPresentationList(theStudyInstanceUID) != null
										&& UseForeignPresentation.canApplyForeignPresentation()) {

									Map<String, PRSeries> aForeignPresentations = getStudyPresentationList(
											theStudyInstanceUID).getForeignPresentations();
									if (aForeignPresentations != null) {
										aSelectedForeignPresentations = new ArrayList<String>(aForeignPresentations
												.keySet());
									}
								}
								// The default QC step is applied only when its series is among the
								// selected foreign presentations.
								if (aDefaultQCStep != null && aSelectedForeignPresentations != null
										&& aSelectedForeignPresentations.contains(aDefaultQCStep.getSeriesInstanceUID())) {
									aStudyPresentationList.loadDefaultQCPresentation(aStudyIPS, false, true);
								}
							} else {
								// In the QC editor the default QC presentation is always loaded,
								// and local PRs and latest annotations are skipped.
								aStudyPresentationList.loadDefaultQCPresentation(aStudyIPS);
							}

						}
					} catch (Throwable anException) {
						itsLogger.warn("Exception during loadStudy() loading LATEST_ANNOTATIONS: ", anException);
						// On any failure the partly built StudyIPS is freed and a plain one for
						// the same study is stored. The study still opens, just without
						// annotations, and the user is told. getStudyInfo returned non-null for
						// this UID above.
						aStudyIPS.freeInstance();
						aStudyIPS = new StudyIPS(getStudyInfo(theStudyInstanceUID).getStudy());

						SynthDialog.showMessageDialogInEventThread("Unable to Load Annotations or Study Presentation for this Study",
								"Study Load Exception", JOptionPane.ERROR_MESSAGE);
					}
					// The map is checked again because the build above can call back into this
					// class on the same thread. Any entry found there is replaced by the new
					// instance.
					if (itsStudyIPSs.get(theStudyInstanceUID) != null) {
						itsLogger
								.warn("getStudyIPS(): Map didn't include Study IPS for "
										+ theStudyInstanceUID
										+ " but now that we've constructed one the map now contains one.");
					}
					itsStudyIPSs.put(theStudyInstanceUID, aStudyIPS);
				}
			} // if (aStudyIPS == null && theCreateFlag) {

			// The elapsed time is computed only when debug logging is on, and a zero result is not
			// logged.
			if (itsLogger.isDebugEnabled()) {
				aTime = System.currentTimeMillis() - aTime;
				if (aTime > 0)
					itsLogger.debug("PROFILE: getStudyIPS: totaltime: " + aTime + "ms");
			}
			return aStudyIPS;
		}// synchronized (itsStudyIPSLock)
	}

	/** Get or create the presentation steps of the study. */
	public StudyPresentationSteps getStudyPresentationList(String theStudyInstanceUID)

	{
		StudyPresentationSteps aStudyPresentationSteps;

		// Only the map access is locked, so waiting for non-image loading does not block lookups
		// for other studies. Nothing is cached when the study is unknown or the build throws, so
		// null is returned and the next call tries again.
		synchronized (itsStudySPLock) {
			aStudyPresentationSteps = itsStudyPresentationSteps.get(theStudyInstanceUID);
		}

		if (aStudyPresentationSteps == null) {
			StopWatch aStopWatch = new StopWatch("PROFILE: getStudyPresentationList: " + theStudyInstanceUID);
			aStopWatch.start();
			try {
				if (itsLogger.isDebugEnabled())
					itsLogger.debug("Creating Study Presentation for the Study " + theStudyInstanceUID);
				// Wait for the non-image files (GSPS) to be
				// loaded
				itsLogger.debug("getStudyPresentationList(): waiting for GSPS to be loaded");
				// Steps are built only after the non-image files (GSPS) are loaded, so the steps
				// include those presentation states.
				waitForNonImageFileLoadingCompleted(theStudyInstanceUID);
				itsLogger.debug("getStudyPresentationList(): waiting for GSPS to be loaded...complete");

				Study aStudy = getStudy(theStudyInstanceUID);
				if (aStudy != null) {
					aStudyPresentationSteps = new StudyPresentationSteps(this, aStudy);
					synchronized (itsStudySPLock) {
						itsStudyPresentationSteps.put(theStudyInstanceUID, aStudyPresentationSteps);
					}

				}

			}

			catch (Exception theException) {

				itsLogger.error("Error occured while creating presentationstep for the study " + theStudyInstanceUID,
						theException);

			}
			itsLogger.info(aStopWatch.formatLapTime(":total time"));
		}
		return aStudyPresentationSteps;
	}

	public StudyLocator getStudyLocator(String theStudyInstanceUID) {
		StudyLocator aStudyLocator = null;

		StudyManagerStudyDataModel aStudyDataModel = getStudyDataModel(theStudyInstanceUID);
		if (aStudyDataModel != null)
			aStudyLocator = aStudyDataModel.getStudyLocator();

		if (aStudyLocator == null) {
			// The locator is looked up in order: the study's data model, the launched exam context
			// for this UID, the primary study's data model, and then the context's primary
			// locator. Null is returned, after a warning, only when all four fail.
			aStudyLocator = itsLaunchedExamContext.getStudyLocator(theStudyInstanceUID);
		}

		if (aStudyLocator == null) {
			aStudyDataModel = getStudyDataModel(getPrimaryStudyUID());
			if (aStudyDataModel != null)
				aStudyLocator = aStudyDataModel.getStudyLocator();
		}

		if (aStudyLocator == null) {
			aStudyLocator = itsLaunchedExamContext.getPrimaryStudyLocator();
		}

		if (aStudyLocator == null) {
			itsLogger.warn("Unable to find studyLocator for " + theStudyInstanceUID);
		}

		return aStudyLocator;
	}

	/**
	 * Returns the window model associated with the study.
	 */
	public WindowModel getWindowModel(String theStudyInstanceUID) {

		// A call off the event dispatch thread is only logged, and the lookup still proceeds.
		if (!SwingUtilities.isEventDispatchThread()) {
			itsLogger.warn("getWindowModel: not on main Swing thread!");
		}

		if (isPrimaryStudyInstanceUID(theStudyInstanceUID)) {
			synchronized (this) {
				return itsPrimaryStudyWindowModel;
			}
		} else {

			WindowModel aWindowModel = null;

			// Priors in the launched exam context take precedence over foreign studies with the
			// same UID.
			ComparisonStudyHolder priorStudyHolder = itsLaunchedExamContext.getPriorStudyHolder(theStudyInstanceUID);
			if (priorStudyHolder != null) {
				aWindowModel = priorStudyHolder.getWindowModel();
			} else if (itsForeignStudiesMap.containsKey(theStudyInstanceUID)) {
				aWindowModel = itsForeignStudiesMap.get(theStudyInstanceUID).getWindowModel();
			}

			if (aWindowModel == null) {
				itsLogger.warn("getWindowMode: invalid WindowModel: " + theStudyInstanceUID);
			}
			return aWindowModel;
		}
	}

	/**
	 * Uses the first compound window model for the primary study.
	 */
	public synchronized void setPrimaryStudyWindowModel() {
		itsPrimaryStudyWindowModel = itsCompoundWindowModels[0];
	}

	/**
	 * Checks if the patient associated with other study is same as in the
	 * primary study.
	 * 
	 * @param theStudyToCompare
	 *            - the study which needs to be verified
	 * @return true is matches otherwise false.
	 */
	public boolean isPatientSameAsPrimaryStudyPatient(Study theStudyToCompare) {
		synchronized (this) {
			boolean isSame = false;
			Study aPrimaryStudy = getPrimaryStudy();
			// Any null field on either side makes the result false.
			if (null != theStudyToCompare && null != aPrimaryStudy) {
				// Name, ID and IssuerOfPatientID of both studies are needed.

				String aPatientNameCompare = theStudyToCompare.getPatientName();
				String aPatientNamePrimary = aPrimaryStudy.getPatientName();
				String aPtIDIssuerCompare = theStudyToCompare.getPtIDIssuer();
				String aPtIDIssuerPrimary = aPrimaryStudy.getPtIDIssuer();
				String aPatientIdCompare = theStudyToCompare.getPatientID();
				String aPatientIdPrimary = aPrimaryStudy.getPatientID();

				// All of them must be non-null and match in a trimmed,
				// case insensitive string compare.
				if (aPatientNameCompare != null && aPatientNamePrimary != null && aPatientIdCompare != null
						&& aPatientIdPrimary != null && aPtIDIssuerCompare != null && aPtIDIssuerPrimary != null
						&& aPtIDIssuerCompare.trim().compareToIgnoreCase(aPtIDIssuerPrimary.trim()) == 0
						&& aPatientNameCompare.trim().compareToIgnoreCase(aPatientNamePrimary.trim()) == 0
						&& aPatientIdCompare.trim().compareToIgnoreCase(aPatientIdPrimary.trim()) == 0) {

					isSame = true;

				}
			}
			return isSame;
		}
	}

	/**
	 * get the next or previous prior relative to the current study
	 * 
	 * @param theCurrentStudyInstanceUID
	 * @return prior
	 */
	public String getPrior(String theCurrentStudyInstanceUID, boolean includeUnread, boolean theNext,
			boolean theIncludeAll) {
		return itsLaunchedExamContext.getPrior(theCurrentStudyInstanceUID, includeUnread, theNext, theIncludeAll);
	}

	public String[] getPriorsAsOtherPrimaryStudies() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.INSAMEORDER);
	}

	public String[] getUnreadRelevantPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.UNREADRELEVANT);
	}

	public String[] getOtherRelevantPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.OTHERRELEVANT);
	}

	public String[] getAllUnreadPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.ALLUNREAD);
	}

	public String[] getOtherNonRelevantPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.OTHERNONRELEVANT);
	}

	public String[] getUnreadNonRelevantPriors() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.UNREADNONRELEVANT);
	}

	public String[] getPriorsStudyInstanceUids() {
		return itsLaunchedExamContext.getPriorsIDList(LaunchedExamContext.PriorTypeRequest.ALL);
	}

	public synchronized void removePrior(String thePriorStudyInstanceUid) {
		itsLaunchedExamContext.removePrior(thePriorStudyInstanceUid);
		// The study is also dropped from the newly created study map, so a removed prior leaves no
		// entry behind.
		if (itsNewlyCreatedStudyMap != null) {
			itsNewlyCreatedStudyMap.remove(thePriorStudyInstanceUid);
		}
	}

	public void addPrior(Study theStudy) {
		ComparisonStudyHolder priorStudy = new ComparisonStudyHolder(LoadExamUtils.makeStudySummary(theStudy));
		priorStudy.assignWindowModel(++itsWindowModelCtr, itsCompoundWindowModels);
		itsLaunchedExamContext.addPrior(theStudy.getStudyInstanceUID(), priorStudy);
	}

	public String[] getForeignStudyInstanceUids() {
		synchronized (itsForeignStudiesMap) {
			// An empty map yields the shared zero-length array. Otherwise a new array is returned,
			// so callers never see the live key set.
			return itsForeignStudiesMap.isEmpty() ? EMPTY_STRING_ARRAY : itsForeignStudiesMap.keySet().toArray(
					EMPTY_STRING_ARRAY);
		}
	}

	public List<HangingProtocolSummary> getHangingProtocols() {
		synchronized (itsHPLock) {
			return itsHangingProtocolList;
		}
	}

	public HangingProtocolPresentation getSelectedHangingProtocol() {
		synchronized (itsHPLock) {
			return itsSelectedHangingProtocol;
		}
	}

	public void setSelectedHangingProtocol(HangingProtocolPresentation theSelectedHangingProtocol) {
		synchronized (itsHPLock) {
			itsSelectedHangingProtocol = theSelectedHangingProtocol;
		}
	}

	/**
	 * returns the current StudyPresentationStep of the primary study based on
	 * the current PR series instance UID
	 */
	public StudyPresentationStep getCurrentStudyPresentationStep() {
		// getStudyPresentationList takes this same lock again, which Java allows on the same
		// thread. If the steps must first be built, this lock stays held through the wait for
		// non-image loading.
		synchronized (itsStudySPLock) {
			if (itsCurrentPrSeriesInstanceUid != null && getPrimaryStudyUID() != null) {
				StudyPresentationSteps aStudyPresentationList = getStudyPresentationList(getPrimaryStudyUID());
				if (aStudyPresentationList != null) {
					return aStudyPresentationList.get(itsCurrentPrSeriesInstanceUid);
				}
			}
			return null;
		}
	}

	public void setCurrentPrSeriesInstanceUid(String theCurrentPrSeriesInstanceUid) {
		synchronized (itsStudySPLock) {
			itsCurrentPrSeriesInstanceUid = theCurrentPrSeriesInstanceUid;
		}
	}

	public void setCDViewerComparisonStudySummaries(String thePrimaryStudyInstanceUid) {
		// In secondary viewer mode the summaries come from the primary manager. Null entries, null
		// UIDs and the primary study itself (compared case-insensitively) are skipped.
		List<StudySummary> aStudySummaryList = isSecondaryViewerMode() ? itsPrimaryStudyManager
				.getCDViewerStudySummaryList() : itsCDViewerStudySummaryList;
		if (aStudySummaryList != null) {
			// every study other than the primary one is added as other relevant prior
			for (StudySummary aStudySummary : aStudySummaryList) {
				if (aStudySummary != null) {
					String aStudyInstanceUid = aStudySummary.getStudyInstanceUid();
					if (aStudyInstanceUid != null && !aStudyInstanceUid.equalsIgnoreCase(thePrimaryStudyInstanceUid)) {
						ComparisonStudyHolder comparisonStudy = new ComparisonStudyHolder(aStudySummary);
						comparisonStudy.assignWindowModel(++itsWindowModelCtr, itsCompoundWindowModels);
						itsLaunchedExamContext.addOtherRelevantPriors(comparisonStudy);
					}
				}
			}
		}
	}

	private void initWindowModelsForQCEditor() {
		// In QC editor mode, assign window models to all priors.
		if (this.isQCEditor()) {
			SortableArrayList<ComparisonStudyHolder> aComparisonstudies = itsLaunchedExamContext.getSortedAllPriors();
			if (aComparisonstudies != null) {
				for (ComparisonStudyHolder aComparison : aComparisonstudies) {
					// Every prior gets its own window model slot in QC editor mode, in the order
					// returned by the sorted list.
					aComparison.assignWindowModel(++itsWindowModelCtr, itsCompoundWindowModels);
				}
			}
		}
	}

}
