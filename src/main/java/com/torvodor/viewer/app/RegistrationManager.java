package com.torvodor.viewer.app;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.loader.DICOMInstanceLoader;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.loader.RegistrationDICOMInstanceLoadingRequest;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Study;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.RegistrationStatus;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.util.RegistrationUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.fovia.hdrcsrv.MATRIX44D;
import com.zennerel.pacs.preferences.ClosestServerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This manager maintains registration topology for current primary study and its priors. 
 * This class implements automatic loading of the registration objects of all registered prior studies along with 
 * the current primary study. It provides the transformation relationship between registered 
 * studies. 
 */
public class RegistrationManager {

	private static final Logger itsLogger = Logger.getLogger(RegistrationManager.class);

	private final RegistrationTopologyManager itsRegistrationTopologyManager;

	private final StudyManager itsStudyManager;

	private final DICOMInstanceLoader itsRegistrationFileLoader = new DICOMInstanceLoader(1);

	private final LoadingCompletedEventHandler itsLoadingCompletedEventHandler = new LoadingCompletedEventHandler();

	//The set of headers currently being loaded
	private Set<Study> itsStudyHeadersLoaded = new HashSet<Study>();

	/**
	 * Used only for wait and notifyAll. The completion handler notifies it when the pending set
	 * becomes empty.
	 */
	private final Object itsRegistrationFileLoadingLock = new Object();

	//Maximum time to wait for the header download to complete. If the download does not complete
	//within this amount of time, we proceed to generate registration topology using the available
	//registration information
	private final long headerLoadingWaitTimeout = PreferenceManager.getInstance().getServerConfiguration()
			.getLongPref("Pacs.AutoRegistration.HeaderLoadingTimeout", 10000L);

	/**
	 * @param theStudyManager
	 */
	public RegistrationManager(StudyManager theStudyManager) {
		itsRegistrationTopologyManager = new RegistrationTopologyManager();
		itsStudyManager = theStudyManager;
		// The topology is rebuilt on every primary study change.
		itsStudyManager.addPrimaryStudyChangeListener(new PrimaryStudyChangedEventHandler());
	}
	
	/**
	 * @param theSourceForUid 
	 * @param theTargetForUid 
	 * @return true, if the source and target have a registration transformation available
	 */
	public boolean isRegistered(String theTargetForUid, String theSourceForUid) {
		// The argument order is target first, then source, for this method and the two below.
		return itsRegistrationTopologyManager.isTransformAvailable(theTargetForUid, theSourceForUid);
	}
	
	/**
	 * @param theTargetForUid 
	 * @param theSourceForUid 
	 * @return - Registration transformation for a series identified by Source Frame of Reference UID. The series will be 
	 * moved from source Frame of Reference to the Target Frame of Reference  
	 */
	public RegistrationTransformation getRegistrationTransformation(String theTargetForUid, String theSourceForUid) {
		return itsRegistrationTopologyManager.getTransformation(theTargetForUid, theSourceForUid);
	}
	
	/**
	 * @param theTargetForUid 
	 * @param theSourceForUid 
	 * @return - transformation matrix of the registration transformation for a series identified by Source Frame of Reference UID. The series will 
	 * moved from source Frame of Reference to the Target Frame of Reference  
	 */
	public MATRIX44D getRegistrationTransformMatrix(String theTargetForUid, String theSourceForUid) {
		return itsRegistrationTopologyManager.getTransformMatrix(theTargetForUid, theSourceForUid);
	}
	
	/**
	 * Set manual adjustment for the registration transformation for a series identified by Source Frame of Reference UID
	 * @param theSourceForUid
	 * @param theDX - X value
	 * @param theDY - Y value
	 * @param theDZ - Z value
	 */
	public void setManualAdjustment(String theSourceForUid, double theDX, double theDY, double theDZ) {
		itsRegistrationTopologyManager.setManualAdjustment(theSourceForUid, theDX, theDY, theDZ);
	}

	/**
	 *	This class is a listener for the completion of registration object loading requests.
	 *	It notifies the waiting thread once all requested headers have been loaded.
	 */
	private class LoadingCompletedEventHandler implements DICOMInstanceLoadingRequest.LoadingCompletedListener {

		@Override
		public void instanceLoadingCompleted(DICOMInstanceLoadingRequest theRequest) {		
			// Only registration requests change the pending set, but every request is freed,
			// whatever its type.
			if (theRequest instanceof RegistrationDICOMInstanceLoadingRequest) {
				final Study aStudy = ((RegistrationDICOMInstanceLoadingRequest) theRequest).getStudy();
				synchronized (itsStudyHeadersLoaded) {
					// Completions for studies no longer pending are ignored, for example after a
					// primary change or timeout cleared the set. Such late completions never
					// notify a newer wait.
					if (itsStudyHeadersLoaded.contains(aStudy)) {
						itsStudyHeadersLoaded.remove(aStudy);
						// Locks are taken in the order pending set, then wait lock. The waiting
						// thread holds only the wait lock, so the two cannot deadlock each other.
						if (itsStudyHeadersLoaded.isEmpty()) {
							//If all the headers requested have completed loading
							//notify the lock object used to provide for waiting until
							//all headers complete loading
							synchronized (itsRegistrationFileLoadingLock) {
								itsRegistrationFileLoadingLock.notifyAll();
							}
						}
					}
				}
			}
			theRequest.freeInstance();
		}

		@Override
		public void highPriorityLoadingCompleted(DICOMInstanceLoadingRequest theRequest) {
		}
	}

	/**
	 * This class responds to changes in the primary study. In response we trigger loading of registration objects for all priors of the primary study. 
	 * After all the objects have been loaded, we generate a registration topology
	 */
	private class PrimaryStudyChangedEventHandler implements StudyManager.PrimaryStudyChangedListener {
		
		/**
		 * @param theStudy - the new primary study, or null if there is none
		 */
		@Override
		public void primaryStudyChanged(Study theStudy) {

			//If we have requests queued up up to load headers of the priors of the previous primary study, we interrupt the download
			synchronized (itsStudyHeadersLoaded) {
				if (!itsStudyHeadersLoaded.isEmpty()) {
					itsRegistrationFileLoader.interrupt();
					//Clear list of currently loading headers so that waiting threads go ahead with creating registration topology
					//for available data
					itsStudyHeadersLoaded.clear();
				}
			}

			// With no primary study, the topology is cleared and nothing is loaded.
			if (theStudy == null) {
				itsRegistrationTopologyManager.clearRegistrationTopology();
			} else {
				final List<Study> listOfLoadedOrRegStudies = new ArrayList<Study>();
				//List of studies for which instances are not to be loaded
				final List<Study> studiesToSkip = new ArrayList<Study>();
				
				// Any status other than AVAILABLE or NOT_AVAILABLE puts the primary study in
				// neither list.
				StudySummary summary = itsStudyManager.getStudySummary(theStudy.getStudyInstanceUID());
			
				//The new primary study is used in the topology only if its registration is available
				if (RegistrationStatus.AVAILABLE == summary.getRegistrationStatus()) {
					listOfLoadedOrRegStudies.add(theStudy);
				} else if (RegistrationStatus.NOT_AVAILABLE == summary.getRegistrationStatus()){
					studiesToSkip.add(theStudy);
				}
				//Identify all registered prior studies from the available prior study list
				final String[] anArrayOfPriorStudyUids = itsStudyManager.getPriorsStudyInstanceUids();
				List<String> studiesToSkipPriorStudyUid = new ArrayList<String>();
				// Priors without a synopsis are ignored. NOT_AVAILABLE priors are kept by UID and
				// used only if a deformable registration object turns up.
				for (String aPriorStudyUid : anArrayOfPriorStudyUids) {
					final StudySynopsis aStudySynopsis = itsStudyManager.getStudySynopsis(aPriorStudyUid);
					if(aStudySynopsis!=null) {
						if (com.torvodor.models.Study.RegistrationStatus.AVAILABLE == aStudySynopsis.getRegistrationStatus()) {
							final Study aStudy = itsStudyManager.getStudy(aPriorStudyUid);
							listOfLoadedOrRegStudies.add(aStudy);
						} else if (com.torvodor.models.Study.RegistrationStatus.NOT_AVAILABLE == aStudySynopsis.getRegistrationStatus()) {
							studiesToSkipPriorStudyUid.add(aPriorStudyUid);
						}						
					}                    

				}
				//Proceed only when we have a list of studies to include in topology generation
				if(!listOfLoadedOrRegStudies.isEmpty()) {
					final StudyLocator studyLocator = itsStudyManager.getStudyDataModel(theStudy.getStudyInstanceUID()).getStudyLocator();
					// The closest servers are chosen from the primary study's locator, and the
					// same list is used for every study's request.
					List<ServerInfo> listOfClosestServerInfo = ClosestServerManager.getInstance().getClosestServerWithPrimaryInfo(studyLocator.getServerURL(), studyLocator.isFileURL());

					//Proceed to request download of registration files for all registration objects available in prior studies
					for (Study study : listOfLoadedOrRegStudies) {                   
						final RegistrationDICOMInstanceLoadingRequest registrationLoadingRequest =
							new RegistrationDICOMInstanceLoadingRequest(study,
									listOfClosestServerInfo.toArray(new ServerInfo[listOfClosestServerInfo.size()]),
									true, true, false, false, itsLoadingCompletedEventHandler);

						// Only accepted requests are tracked as pending. A rejected study is still
						// passed to topology creation.
						if (itsRegistrationFileLoader.requestLoading(registrationLoadingRequest)) {
							synchronized (itsStudyHeadersLoaded) {
								itsStudyHeadersLoaded.add(study);
							}
						} else {
							itsLogger.warn("registrationLoadingRequest "+registrationLoadingRequest+" failed for study uid = "+study.getStudyInstanceUID());
						}
					}

					// The wait happens only when at least one request is still pending at
					// this point.
					if (!itsStudyHeadersLoaded.isEmpty()) {
						itsLogger.debug("Waiting for registration objects loading for all prior studies of a study with " +
						"Study UID: "+theStudy.getStudyInstanceUID());
						// Wait for all the headers to be downloaded
						waitForRegistrationFileLoadingCompleted();
						itsLogger.debug("Completed registration objects loading for all prior studies of a study with " +
						"Study UID: "+theStudy.getStudyInstanceUID());
						synchronized (itsStudyHeadersLoaded) {
							// A non-empty set here means the wait timed out or was interrupted.
							// Remaining downloads are stopped and the set cleared, so their
							// completions are ignored.
							if(!itsStudyHeadersLoaded.isEmpty()) {
								itsLogger.warn("Timed out before all header have loaded. Number of headers not loaded = "+itsStudyHeadersLoaded.size()+". Proceed to generate registration topology map anyway.");
								itsRegistrationFileLoader.interrupt();
								itsStudyHeadersLoaded.clear();
							}
						}
					}
						final List<DICOMInstance> listOfAllDefRegObjects = new ArrayList<DICOMInstance>();
						for (Study aStudy : listOfLoadedOrRegStudies) {
							listOfAllDefRegObjects.addAll(RegistrationUtils.getAllDeformableRegistrationObjects(aStudy));
						}   
						// If there is at least one deformable registration object available,
						// the prior studies without available registration are also considered
						if(!listOfAllDefRegObjects.isEmpty()) {
							for(String aPriorStudyUid : studiesToSkipPriorStudyUid) {
								studiesToSkip.add(itsStudyManager.getStudy(aPriorStudyUid));
							}
						}
						// Include each skipped study having a series whose frame of reference is the
						// source frame of reference of a deformable registration object
						List<Study> studiesToLoad = new ArrayList<Study>();
						// A skipped study is added once for each deformable object whose source
						// Frame of Reference matches one of its series, so it may appear more than
						// once.
						for(DICOMInstance aRegObj : listOfAllDefRegObjects) {
							String aSourceForUid = RegistrationUtils.getDefSourceForUid(aRegObj);
							if(!StringUtils.isNullOrEmpty(aSourceForUid)) {
								for(Study aStudy : studiesToSkip) {                      			
			                       for (int i = 0; i < aStudy.getSeriesCount(); i++) {
			                    	   // The break stops at the first matching series of that
			                    	   // study.
			                    	   if(aSourceForUid.equals(aStudy.getSeries(i).getFrameOfRefUID())) {
			                    		   studiesToLoad.add(aStudy);
			                    		   break;
			                    	   }
			                       }
								}
							}
						}
						// Example: the primary and prior A are AVAILABLE, and prior B is
						// NOT_AVAILABLE with a series whose Frame of Reference is the source of a
						// deformable object in A. The topology is then built from primary and A,
						// with B in studiesToLoad.
						itsRegistrationTopologyManager.createRegistrationTopology(listOfLoadedOrRegStudies, studiesToLoad);
				} else {
					itsRegistrationTopologyManager.clearRegistrationTopology();
				}
			}
		}
	}

	/**
	 * Waits once, for a notify from the completion handler or for headerLoadingWaitTimeout
	 * milliseconds (default 10000, or 10 s).
	 */
	private void waitForRegistrationFileLoadingCompleted() {
		synchronized(itsRegistrationFileLoadingLock) {
			try {
				itsRegistrationFileLoadingLock.wait(headerLoadingWaitTimeout);
			} catch (InterruptedException e) {
				//Ignore the exception. We proceed to generate topology, even if we timed out.
			}
		}
	}
}
