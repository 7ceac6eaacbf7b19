/*
 * Keeps mammography image sets for scrolling, grouped first by image set description and then by
 * study instance UID, plus an ordered UID list of the first (primary) study and up to the
 * configured depth of priors. A daemon thread started in the constructor waits on priorLoadSync.
 * loadPriorStudy(false) raises a request counter and wakes that thread, which runs
 * loadPriorStudies to pick MG priors from the launched exam context and ask the study manager to
 * load their image sets. addImageSets fills the map and the UID list, and
 * getScrollableImageSetList reads them back in list order under a lock on that list. dispose sets
 * exit and wakes all waiters so the thread returns.
 */
package com.torvodor.viewer.app;

import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.StopWatch;
import com.torvodor.viewer.command.study.StudySorter;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.util.MammoUtils;
import com.zennerel.workflow.LaunchedExamContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Each value maps a study instance UID to that study's image sets carrying the outer key's
 * description; inner maps are unordered, because order comes from itsStudyInstanceUIDsList.
 */
public class ScrollMGPriorMap extends LinkedHashMap<String, Map<String, List<ImageSet>>> {

	private static final long serialVersionUID = 1L;
	
	private static final Logger itsLogger = Logger.getLogger(ScrollMGPriorMap.class);	
	/**
	 * Parsed with Integer.valueOf from the server property (default "4"), so a non-numeric value
	 * makes the constructor throw NumberFormatException; the UID list is trimmed to depth + 1
	 * entries.
	 */
	private int itsPriorStackingDepth;
	// first one is a primary study
	private List<String> itsStudyInstanceUIDsList = new ArrayList<String>();
	private ScrollMGMode itsStackingMode = ScrollMGMode.STACK_IMAGES_IN_SINGLE_VIEWPORT;
	
	public enum ScrollMGMode {
		STACK_IMAGES_IN_SINGLE_VIEWPORT,
		STACK_IMAGES_IN_PAIRED_VIEWPORTS,
		DISABLED
	}

	/**
	 * Monitor for priorLoadRequest and both completion flags; the loader thread and every blocking
	 * caller wait and notify on it.
	 */
	private final Object priorLoadSync = new Object();
	/**
	 * Pending asynchronous requests; each loader pass subtracts one, so two requests made while
	 * the thread sleeps cause two passes before it waits again.
	 */
	private int priorLoadRequest = 0;
	private boolean exit = false;
	// used to determine if all data is loaded
	private boolean isPriorSearchComplete = false;
	/**
	 * Starts true so a caller asking before any request does not block; loadPriorStudy(false)
	 * clears it and the loader sets it again when the counter reaches zero or on exit.
	 */
	private boolean isPriorLoadingComplete = true;
	
	private StudyManager itsStudyManager;
	
	public ScrollMGPriorMap(StudyManager studyManager) {
		itsPriorStackingDepth = Integer.valueOf(
				PreferenceManager.getInstance().getServerConfiguration().
					getTorvodorServerProperty("Torvodor.MGPriorStackingDepth", "4"));
		itsStudyManager = studyManager;
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					priorLoading();
				}
				catch (Throwable t) { itsLogger.error("ScrollMGPriorLoading thread exits due to exception.", t); }
			}
		});
		// Daemon, so this thread does not keep the JVM alive; a Throwable from priorLoading is
		// logged and the thread ends without restarting.
		t.setDaemon(true);
		t.setName("ScrollMGPriorLoad");
		t.start();
	}
	
	public boolean isPairedViewportStackingMode()
	{
		return (itsStackingMode == ScrollMGMode.STACK_IMAGES_IN_PAIRED_VIEWPORTS);
	}
	
	public boolean hasPrimaryStudyValidPriorsToBeStacked(boolean waitForCompletion)
	{
		// wait for priors completion if someone wants to know
		if (waitForCompletion && !isPriorSearchComplete) {

			// Woken by setPriorSearchComplete or dispose; the loop re-checks both flags so a
			// notify from the loader alone does not end the wait.
			synchronized (priorLoadSync) {
				while (!isPriorSearchComplete && !exit) {
					try {
						priorLoadSync.wait();
					} catch (Exception e) { }
				}
			}
		}
		// More than one UID means at least one study besides the first in the list.
		return (
				itsStudyInstanceUIDsList.size() > 1 && 
				isPriorSearchComplete && 
				isPriorLoadingComplete);
	}
	
	public void setPriorSearchComplete(boolean complete)
	{
		synchronized (priorLoadSync) {
			this.isPriorSearchComplete = complete;
			priorLoadSync.notifyAll();
		}
	}
	
	/**
	 * Returns a ordered list of study intance uids of prior studies and primary
	 * studies uid to be scrolled through 
	 */
	public Set<String> getScrollableStudyInstanceUIDsList(boolean waitForCompletion)
	{
		// Waits for one notification on priorLoadSync while loading is pending; any notifyAll on
		// that monitor, such as the loader finishing a pass, wakes it.
		if (waitForCompletion) {
			synchronized (priorLoadSync) {
				if (!isPriorLoadingComplete) {
					try {
						priorLoadSync.wait();
					} catch (Exception e) { }
				}
			}
		}
		
		// A copy in list order, so later inserts or trims do not show in the returned set.
		return new LinkedHashSet<String>(itsStudyInstanceUIDsList);
	}

	public boolean isRequiredToLoadImageSet(Study theStudy)
	{
		if (theStudy != null)
		{
			return MammoUtils.isModalityMG(theStudy.getSeriesModalities());
		}
		
		return false;
	}
	
	private void priorLoading() {
		while (!exit) {
			synchronized (priorLoadSync) {
				// With no request, marks loading complete before sleeping so callers of
				// getScrollableStudyInstanceUIDsList see it as done.
				if (priorLoadRequest <= 0) { // nothing to load
					isPriorLoadingComplete = true;
					try {
						priorLoadSync.wait();
					} catch (Exception e) { }	
				}
				// Checked after waking so dispose ends the thread; counter and flag are reset and
				// waiters notified so none stays blocked.
				if (exit) {
					priorLoadRequest = 0;
					isPriorLoadingComplete = true;
					priorLoadSync.notifyAll();
					return; 
				}
			}
			// Errors from one pass are logged and the loop goes on serving later requests.
			try {
				loadPriorStudies();
			} catch (Exception e) {
				itsLogger.error("Error loading priors for MG priors.", e);
			}
			synchronized (priorLoadSync) {
				// The flag turns true only when no further requests are queued; notifyAll also
				// releases loadPriorStudy's timed wait.
				if (--priorLoadRequest <= 0) {
					isPriorLoadingComplete = true;
				}
				priorLoadSync.notifyAll();
			}
		}
	}

	public void loadPriorStudies() {
		
		final StopWatch stopWatch = new StopWatch("PROFILE: loadPriorStudies " + itsPriorStackingDepth + ":");
		stopWatch.start();

		// current Implementation
		// To Do: so far this only adds MG prior studies
		// 1) no dx, no US, demo files
		// 2) depth is a lot of MG studies
		// 3) when depth is set the image sets of KO, PR, and SR are not fully-considered
		
		List<String> scrollUids = new ArrayList<String>(itsPriorStackingDepth);
		
		final LaunchedExamContext examContext = itsStudyManager.getLaunchedExamContext();
		// At that time all the priors are not loaded...therefore get the priors from the context
		List<StudySynopsis> aStudySynopsisList = examContext.getRelevantPriorsSynopsisList();
		
		// Nothing is chosen when depth is zero or less or the context lists no relevant priors;
		// foreign studies are appended only after this check and after sorting, so they come after
		// the sorted priors.
		if (itsPriorStackingDepth > 0 && aStudySynopsisList.size() > 0) {
			// Sorted with StudySorter unless showUnreadThumbnailsFirst is on, in which case the
			// context's order is kept.
			if(!PreferenceManager.getInstance().getPreferenceAsBoolean("showUnreadThumbnailsFirst", false)) {
				Collections.sort(aStudySynopsisList, new StudySorter());
			}
			
			// THIS FOREIGH PRIORS SHOULD BE SOMEWHERE ELSE
			// update the ForeignStudyInstanceUids into the prior list
        	for (String aStudyInstanceUID : itsStudyManager.getForeignStudyInstanceUids()) 
        	{
        		aStudySynopsisList.add(getStudySynopsis(aStudyInstanceUID));
        	}
			
			List<String> priorStudiesToLoadImageSets = new ArrayList<String>();
			
			// primary study should be in the list (even if it is no loading required -  like demo file)
			if (getPrimaryStudyInstanceUID() != null) {
				scrollUids.add(getPrimaryStudyInstanceUID());
			}
			
			for (StudySynopsis aStudySynopsis : aStudySynopsisList) {
				
				boolean checkIfStudyXmlIsNeeded = true;
				String aStudyInstanceUID = aStudySynopsis.getStudyInstanceUid();
				String studyModality = aStudySynopsis.getModality();
				
				// A study already in the UID list counts toward the depth but is not requested
				// again.
				if (itsStudyInstanceUIDsList.contains(aStudyInstanceUID)) {
					scrollUids.add(aStudyInstanceUID);
					// scrollUids includes the primary, so with depth 4 and a primary the loop
					// stops after four priors, when the size reaches 5.
					if (scrollUids.size() > itsPriorStackingDepth) break;
					continue; // already loaded
				}
				
				if (studyModality != null)
				{
					// Substring match, so a modality string naming MG among others is treated as
					// MG and skips the study lookup below.
					if (studyModality.contains("MG"))
					{
						// In first implementation only MG studies are loaded
							// need to load demo/unstructured file instances and order it
							itsStudyManager.requestDemoFileDICOMInstanceLoading(aStudyInstanceUID);
							itsStudyManager.requestLoadingNonImageDICOMInstance(aStudyInstanceUID);
							
							// Queued here; image sets are loaded only after the selection loop
							// ends.
							priorStudiesToLoadImageSets.add(aStudyInstanceUID);
							scrollUids.add(aStudyInstanceUID);
							
							// should be skip	
							checkIfStudyXmlIsNeeded = false;
					}
					else
					{	
						// non-MG studies are only checked further when they carry SR, PR or KO
						if (!studyModality.contains("SR") && !studyModality.contains("PR")
								&& !studyModality.contains("KO")) continue;
					}
				}

				// to do - this should be removed for MG scrolling!!!
				if (checkIfStudyXmlIsNeeded)
				{
					// Reached for a null modality or an SR, PR or KO study; the study is fetched
					// and kept only if its series modalities are MG.
					Study aStudy = itsStudyManager.getStudyLoadIfNeeded(aStudyInstanceUID);
				
					// Note: This condition has to be verified for any study to be created and pass for MGviewer
					if (isRequiredToLoadImageSet(aStudy))
					{
						// demo file instance presentation images have created for MG and load first to be used
						itsStudyManager.requestDemoFileDICOMInstanceLoading(aStudyInstanceUID);
						// to do - add verification which allows to load KO, PR, SR image sets for non-MG studies
						priorStudiesToLoadImageSets.add(aStudyInstanceUID);
						scrollUids.add(aStudyInstanceUID);
					}
				}
				if (scrollUids.size() > itsPriorStackingDepth) break;
			}
			// Load Image sets for MG Prior studies
			for (String aStudyInstanceUID : priorStudiesToLoadImageSets) {
				// On any error other than NO_ERROR the UID is dropped from
				// itsStudyInstanceUIDsList so it is not scrolled.
				ImageLoadHandler.LoadingErrorTypes loadingError = itsStudyManager.loadImageSets(aStudyInstanceUID);
				if (loadingError != ImageLoadHandler.LoadingErrorTypes.NO_ERROR)
				{
					this.itsStudyInstanceUIDsList.remove(aStudyInstanceUID);
					itsLogger.warn(stopWatch.formatLapTime(" loadImageSets failed for " + aStudyInstanceUID));
				}
				else
				{
					itsLogger.info(stopWatch.formatLapTime(" loadImageSets " + aStudyInstanceUID));
				}
			}
		}
		itsLogger.info(stopWatch.formatTime(" total time"));
	}

	public void loadPriorStudy(boolean useSyncCall) {
		// The synchronous path runs the search on the caller's thread and does not touch the
		// counter or flags.
		if(useSyncCall) {
			loadPriorStudies();
		} else {
			synchronized (this.priorLoadSync) {
				this.priorLoadRequest ++;
				this.isPriorLoadingComplete = false;
				this.priorLoadSync.notifyAll();
			}
			// Ends on the next notifyAll or after 1000 ms, whichever comes first, so loading may
			// still be running on return.
			synchronized (this.priorLoadSync) {
				if (this.priorLoadRequest > 0) {					 
					try { 
						this.priorLoadSync.wait(1000); //wait here for upto 1 sec to let loading complete
					} 
					catch (Exception e) { }
				}
			}
		}
	}
	
	
	/**
	 * Also removes the dropped UID from every description map so getScrollableImageSetList stops
	 * returning its image sets.
	 */
	private void removeTheLastSuid()
	{
		String suid = itsStudyInstanceUIDsList.remove(itsStudyInstanceUIDsList.size()-1);
		if(suid != null) {
			this.values().forEach(e -> e.remove(suid));
		}
	}
	
	private boolean addSuidInOrder(String suid)
	{
		if(itsStudyInstanceUIDsList.contains(suid)){
			return true;
		}
		else //add in right order
		{
			// The primary UID, or the first UID into an empty list, goes to index 0.
			if(suid.equals(getPrimaryStudyInstanceUID()) || itsStudyInstanceUIDsList.size() == 0){
				itsStudyInstanceUIDsList.add(0, suid);
				return true;
			}
			
			StudySynopsis toAdd = getStudySynopsis(suid);
			int index = 0;
			// Scans from index 1 so slot 0 stays fixed, stopping at the first study the new one
			// sorts before; if none, or toAdd is null, index ends at size and the UID is appended.
			for(index = 1; index < itsStudyInstanceUIDsList.size(); index++){
				StudySynopsis study = getStudySynopsis(itsStudyInstanceUIDsList.get(index));
				if(toAdd != null && toAdd.compareTo(study) < 0){
					break;
				}
			}
				
			// Example with depth 4 and five entries: a study sorting after all gets index 5, not
			// below 5, so it is rejected; one sorting before entry 3 is inserted there, size
			// becomes 6 and the last entry is dropped.
			if(index < itsPriorStackingDepth + 1){
				itsStudyInstanceUIDsList.add(index, suid);
				if(itsStudyInstanceUIDsList.size() > itsPriorStackingDepth + 1)
					removeTheLastSuid();
				return true;
			}
			else{
				return false;
			}
		}
	}

	public void addImageSets(final List<ImageSet> theImageSetList, final Study theStudy)
	{

		String theStudyInstanceUID = theStudy.getStudyInstanceUID();
		
		synchronized (itsStudyInstanceUIDsList)
		{
			// Accepted while no primary exists, or when the study is MG and either the study
			// manager allows appending or the list holds at most depth + 1 UIDs.
			if (getPrimaryStudyInstanceUID() == null || 
					((itsStudyManager.getappendToMGStackIfRequired() || 
							itsStudyInstanceUIDsList.size() <= (itsPriorStackingDepth + 1)) &&
					isRequiredToLoadImageSet(theStudy)))
			{

				for (ImageSet imageSet : theImageSetList) 
				{
					// For-processing sets are never stored; a study whose only set is
					// for-processing and that is not the primary ends the call.
					if(MammoUtils.isForProcessingImageSet(imageSet)){
						if(theImageSetList.size() == 1 && !theStudyInstanceUID.equals(getPrimaryStudyInstanceUID())){
							return;}}
					else if(imageSet.size() > 0 && addSuidInOrder(theStudyInstanceUID)) {

						// Reached only for a non-empty set whose study addSuidInOrder kept; the
						// set is appended under description then study UID, creating the inner map
						// or list on first use.
						String anImageSetDescription = imageSet.getImageSetDescription();
						if (this.get(anImageSetDescription) != null)
						{
							if (this.get(anImageSetDescription).get(theStudyInstanceUID) != null)
							{
								this.get(anImageSetDescription).get(theStudyInstanceUID).add(imageSet);
							}
							else
							{
								List<ImageSet> anImageSets = new ArrayList<ImageSet>();
								anImageSets.add(imageSet);
								this.get(anImageSetDescription).put(theStudyInstanceUID, anImageSets);
							}
						}
						else
						{
							List<ImageSet> anImageSets = new ArrayList<ImageSet>();
							anImageSets.add(imageSet);
							Map<String, List<ImageSet>> mapImageSets = new HashMap<String, List<ImageSet>>();
							mapImageSets.put(theStudyInstanceUID, anImageSets);
							this.put(anImageSetDescription, mapImageSets);
						}
					}
				}
			}
		}
	}

	public List<ImageSet> getScrollableImageSetList(String theDescription)
	{
		List<ImageSet> aStackedImageSet = new ArrayList<ImageSet>();
		
		synchronized (itsStudyInstanceUIDsList)
		{
			// Paired mode leaves the primary out, so the list holds priors only; single mode
			// includes every listed study; both follow UID list order and return an empty list for
			// an unknown description.
			if (itsStackingMode == ScrollMGMode.STACK_IMAGES_IN_PAIRED_VIEWPORTS)
			{
				if (this.containsKey(theDescription))
				{
					itsStudyInstanceUIDsList.forEach(suid -> {	
						if (!suid.equals(getPrimaryStudyInstanceUID())) {
							List<ImageSet> imageSets = this.get(theDescription).get(suid);
							if (imageSets != null)
								aStackedImageSet.addAll(imageSets);
						}
					});
				}
			}
			else
			{	// case when stacking mode is Stacked of Single viewport mode
				if (this.containsKey(theDescription))
				{
					itsStudyInstanceUIDsList.forEach(suid -> {
					 
						List<ImageSet> imageSets = this.get(theDescription).get(suid);
						if (imageSets != null)
						aStackedImageSet.addAll(imageSets);
					});
				}
			}
		}
		return aStackedImageSet;
	}

	public void switchCurrentStackMode()
	{
		// DISABLED also switches to single-viewport mode.
		if (itsStackingMode == ScrollMGMode.STACK_IMAGES_IN_SINGLE_VIEWPORT)
		{
			itsStackingMode = ScrollMGMode.STACK_IMAGES_IN_PAIRED_VIEWPORTS;
		}
		else
		{
			itsStackingMode = ScrollMGMode.STACK_IMAGES_IN_SINGLE_VIEWPORT;
		}
	}

	public void setStackMode(ScrollMGMode scrollMGMode)
	{
		itsStackingMode = scrollMGMode;
	}
	
	
	public List<ImageSet> getScrollableImageSets(List<ImageSet> theAllImageSets)
	{
		// Null in gives null out; otherwise a new list without for-processing sets.
		if (theAllImageSets != null)
		{
			List<ImageSet> aScrollableImageSet = new ArrayList<ImageSet>();
			for (ImageSet anImageSet : theAllImageSets)
			{
				if (!MammoUtils.isForProcessingImageSet(anImageSet))
					aScrollableImageSet.add(anImageSet);
			}
			return aScrollableImageSet;
		}
		return null;
	}
	
	
	
	// pairs each primary image set with the first stacked prior image set
	public List<ImageSet> getScrollPairedViewportImageSet()
	{
		// Two entries per primary set that is not for-processing, prior then primary when
		// isDefaultPriorPositionSupport, else primary then prior; null fills a missing prior so
		// pairs keep their positions. The prior is element 0 of getScrollableImageSetList, which
		// leaves out the primary only in paired mode.
		ImageSet [] aPrimaryImageSets = itsStudyManager.getImageSets(getPrimaryStudyInstanceUID());
		List<ImageSet> aPrimaryAndPriorsViewportList = new ArrayList<ImageSet>();
		
		for (ImageSet aPrimaryStudyImageSet : aPrimaryImageSets)
		{
			if (!MammoUtils.isForProcessingImageSet(aPrimaryStudyImageSet))
			{
				if (MammoUtils.isDefaultPriorPositionSupport())
				{
					List<ImageSet> aScrollableImageSetList = getScrollableImageSetList(aPrimaryStudyImageSet.getImageSetDescription());
					
					if (aScrollableImageSetList != null && !aScrollableImageSetList.isEmpty())
					{
						aPrimaryAndPriorsViewportList.add(aScrollableImageSetList.get(0));
					}
					else
					{
						aPrimaryAndPriorsViewportList.add(null);
					}
					aPrimaryAndPriorsViewportList.add(aPrimaryStudyImageSet);
				}
				else
				{	
					// primary first, then the first prior
					aPrimaryAndPriorsViewportList.add(aPrimaryStudyImageSet);					
			
					List<ImageSet> aScrollableImageSetList = getScrollableImageSetList(aPrimaryStudyImageSet.getImageSetDescription());
					if (aScrollableImageSetList != null && !aScrollableImageSetList.isEmpty())
					{
						aPrimaryAndPriorsViewportList.add(aScrollableImageSetList.get(0));
					}
					else
					{
						aPrimaryAndPriorsViewportList.add(null);
					}
				}
			}
			// to do - skip related study
		}
		return aPrimaryAndPriorsViewportList;
	}
	
  	@Override
	public void clear()
	{
		// Resets the search flag, mode and UID list but not isPriorLoadingComplete or the loader
		// thread.
		super.clear();
		this.isPriorSearchComplete = false;
		itsStackingMode = ScrollMGMode.STACK_IMAGES_IN_SINGLE_VIEWPORT;
		itsStudyInstanceUIDsList.clear();
	}

  	public void dispose()
	{
  		this.clear();
  		
  		// Set after clearing; the notifyAll lets the loader and any blocked callers see exit and
  		// return.
  		exit = true;
  		synchronized (priorLoadSync) {
			priorLoadSync.notifyAll();
		}
	}
	
	private StudySynopsis getStudySynopsis(String theStudyInstanceUid) 
	{
        return itsStudyManager.getStudySynopsis(theStudyInstanceUid);
    }

  	private String getPrimaryStudyInstanceUID() {
        return itsStudyManager.getPrimaryStudyUID();
    }
}
