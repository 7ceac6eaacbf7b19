/*
 * Collects a study's voice audio clips as AU models and lets a caller step through them by SOP
 * Instance UID. Loading starts in setStudyInfo, called directly or through loadStudy when the
 * caching flag is set. Each AU series with instances has its instance files parsed into models,
 * which are grouped into AUDicomSeries registered with the superclass and then copied into a
 * UID-keyed map. reset rebuilds the navigation list from that map, and the next, previous and
 * index methods read it through one shared cursor. addModel, clearaInstance and clearAll change
 * the series, map, list and cursor together.
 */
package com.zennerel.dicom.manager;

import com.torvodor.study.model.AUSeries;
import com.torvodor.study.model.BasicVoiceAudioWaveform;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.SortableArrayList;
import com.zennerel.dicom.model.AUDicomSeries;
import com.zennerel.dicom.model.AUModel;
import com.zennerel.dicom.model.NonImageSeries;
import com.zennerel.dicom.util.DicomAUUtils;
import com.zennerel.mcw.MCfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The VoiceClipsInstance handles the loading of the AUDicomSeries and keeps the AU Models
 * of the respective SOP Instances, keyed by SOP Instance UID.
 */
public class VoiceClipsInstance extends NonImageStudyInstance {
	private static final long serialVersionUID = -4795315329634741203L;
	private static final int ZERO_VALUE = 0;
	
	private static final Logger itsLogger = Logger.getLogger(VoiceClipsInstance.class);
	/**
	 * Insertion-ordered, so reset can derive clip order from load order.
	 */
	private Map<String,AUModel>  itsAUModelMap = new LinkedHashMap<String,AUModel>();	
	/**
	 * Navigation order of clip UIDs, indexed by itsCurrentIndex; reset rebuilds it, and addModel
	 * and clearaInstance edit it.
	 */
	private List<String> aSOPInstanceUIDList = new ArrayList<String>();
	/**
	 * Cursor into aSOPInstanceUIDList; getNextClip and getPreviousClip clamp it to the list
	 * bounds.
	 */
	private int itsCurrentIndex = ZERO_VALUE;
	/**
	 * When set, files are resolved under this root even for caching requests.
	 */
	private String itsFileRootPath;

	private StudyInfo itsCacheStudyInfo;
	/**
	 * Decides whether loadStudy fetches a cached study and, when no root path is set, whether file
	 * paths come from the cache.
	 */
	private boolean isCachingRequest;
	
	public VoiceClipsInstance(boolean isCachingRequest) {
		this.isCachingRequest = isCachingRequest;
	
	}
	
	/**
	 * If the Launching request is for Caching, then 
	 * the studyInfo will be set in the loadStudy method, so we can use this method for both
	 * caching/local request
	 */
	@Override
	public void setStudyInfo(StudyInfo studyInfo) {
		// Loading exceptions are only logged, so a failed load keeps any series registered before
		// the failure.
		try {
			this.studyInfo = studyInfo;
			loadAUDicomSeriesFromTheSeries();
		} catch (Exception theException) {
			itsLogger.error("Error with null series", theException);
		}
	}

	public void loadStudy(String theStudyInstanceUID) {
		// Only the caching path loads anything here; otherwise the caller supplies the study
		// through setStudyInfo.
		if (this.isCachingRequest) {
			itsCacheStudyInfo = getCachedStudyInfo(theStudyInstanceUID);
			setStudyInfo(this.itsCacheStudyInfo);
		} else {
			itsLogger.info("Viewer launched from CD or Local");
		}
	}
	
	private StudyInfo getCachedStudyInfo(String theStudyInstanceUID) {
		List<String> aStudyInstanceUIDList = new ArrayList<String>();
		aStudyInstanceUIDList.add(theStudyInstanceUID);
		// Requests caching for this one study, filtered to getCacheSOPClassUIDList; the result is
		// null when the returned map lacks the UID.
		Map<String,StudyInfo> aCachedStudies = NonImageStudyInstance.cacheStudiesForSOPClass(aStudyInstanceUIDList, getCacheSOPClassUIDList(), true);
		StudyInfo aStudyInfo = aCachedStudies.get(theStudyInstanceUID);
		return aStudyInfo;
	}
	
	/**
	 * Load the AUDicomSeries from the AU series of the studyInfo that contain instances
	 * @throws Exception
	 */
	private void loadAUDicomSeriesFromTheSeries() throws Exception {
		if (this.studyInfo != null) {
			SortableArrayList<Series> anNonImageSeriesList = this.studyInfo.getStudy().getNonImageSeriesList();
			if (anNonImageSeriesList != null) {
				for (Series aSeries : anNonImageSeriesList) {
					// Only AU series with at least one instance are parsed, and a series whose
					// files yield no models is not registered.
					if (aSeries instanceof AUSeries && (aSeries.getNonImageInstanceCount() > 0)) {
						List<AUModel> anAUModelList = loadAUModelList(aSeries);
						itsLogger.debug("No of AUModel for the series" + aSeries.getSeriesInstanceUID());
						if (!anAUModelList.isEmpty()) {
							AUDicomSeries anAUSeries = new AUDicomSeries(aSeries.getSeriesInstanceUID());
							anAUSeries.addAUModels(anAUModelList);
							if(anAUSeries != null) {
								super.addNonImageSeries(anAUSeries);
							}
						}
					}
				}
				// The map is filled only after every series is registered, and reset must come
				// after it because reset reads the map.
				if(hasAUDicomSeries()) {
					loadAudioInputStreamMap();
				}
				reset();
			}
		}
	}

	/**
	 * Parses an AU Model from the file of each voice audio waveform instance of the series
	 * @param aSeries
	 * @return
	 */
	private List<AUModel> loadAUModelList(Series aSeries) {
		List<AUModel> anAUModelList = new ArrayList<AUModel>();
		SortableArrayList<DICOMInstance> aNonImageInstanceList =  aSeries.getNonImageInstanceList();
		for (DICOMInstance anInstance : aNonImageInstanceList) {
			if(anInstance instanceof BasicVoiceAudioWaveform) {
				String aFilePath = getAUDicomFilePath(this.studyInfo.getStudy().getStudyInstanceUID(),anInstance,false);	
				if(aFilePath != null) {
					AUModel anAUModel = getAUModel(aFilePath);
					if(anAUModel != null) {
						// Patient ID and its issuer are taken from the study, not from the parsed
						// file.
						anAUModel.setPtIDIssuer(this.studyInfo.getStudy().getPtIDIssuer());
						anAUModel.setPatientID(this.studyInfo.getStudy().getPatientID());
						anAUModelList.add(anAUModel);
					}
				}
			}
		}
		return anAUModelList;
	}

	private String getAUDicomFilePath(String theStudyInstanceUID, DICOMInstance anInstance, boolean theRetrieveLosslessFlag) {
		String aAUDiocmFilePath = null;
		// The cache lookup runs only with no root path on a caching request; otherwise the local
		// lookup gets itsFileRootPath, which may be null.
		if(itsFileRootPath == null && isCachingRequest()) {
			aAUDiocmFilePath = FileLocator.getCachedFilePath(theStudyInstanceUID,anInstance,theRetrieveLosslessFlag);
		} else {
			aAUDiocmFilePath = FileLocator.getLocalFilePath(theStudyInstanceUID,anInstance,theRetrieveLosslessFlag,itsFileRootPath);
		}
		itsLogger.debug("File path " + aAUDiocmFilePath + "for the studyInstanceUID : " + theStudyInstanceUID);
		return aAUDiocmFilePath;
	}
	
	/**
	 * If the .dcm file does not exist, the .dem and then the .demo file is tried.
	 * @param theFilePath
	 * @return the parsed AU Model, or null if no file exists
	 */
	private AUModel getAUModel(String theFilePath) {
		File aFile = new File(theFilePath);
		// Fallback chain, for example x/1.dcm missing, then x/1.dem, then x/1.demo; it applies
		// only to paths ending in .dcm.
		if(aFile != null && !aFile.exists() && theFilePath.endsWith(".dcm")){
			theFilePath = theFilePath.replace(".dcm",".dem");
			aFile = new File(theFilePath);
			if(!aFile.exists()){
				theFilePath = theFilePath.replace(".dem",".demo");
				aFile = new File(theFilePath);
			}
		}

		// The file is read as a DICOM Part 10 file before the AU model is extracted.
		if(aFile != null && aFile.exists()){
			MCfile aMCfile = new MCfile();
			aMCfile.readP10File(aFile.getAbsolutePath());
			return DicomAUUtils.getAUModelFromDcmFile(aMCfile);
		}
		return null;
	}
	
	private boolean isCachingRequest() {
		return this.isCachingRequest;
	}
	
	/**
	 * The AU Models of all series are collected
	 * and stored in the map for the respective SOP instance UID
	 */
	private void loadAudioInputStreamMap() {
		try
		{
			if(itsAUModelMap != null) {
				Set<String> aSeriesInstanceUIDSet = getSeriesSet();
				for(String aSeriesInstanceUID : aSeriesInstanceUIDSet) {
					// Each registered series is cast to AUDicomSeries; a failed cast or other
					// exception is logged and leaves the map partly filled. Later series overwrite
					// entries with the same UID.
					AUDicomSeries anAUDicomSeries = (AUDicomSeries)getSeries(aSeriesInstanceUID);
					if(anAUDicomSeries != null) {
						itsAUModelMap.putAll(anAUDicomSeries.getAudioStreamByteMap());
					}
				}
			}
		} catch (Exception theException) {
			itsLogger.error("Error while creating AudioInputStream", theException);
		}
	}

	public Map<String,AUModel> getAudioStreamByteMap() { 
		// Read-only view of the live map, so later loads and removals show through.
		return Collections.unmodifiableMap(itsAUModelMap);
	}

	public AUModel getAudioStreamByteForSOPInstance(String theSOPInstanceUID) {
		if(itsAUModelMap != null) {
			AUModel anAudioStreamData = itsAUModelMap.get(theSOPInstanceUID);
			return anAudioStreamData; 
		}
		return null;
	}

	public boolean hasAUDicomSeries() {
		return getSeriesSize() > 0;
	}

	public boolean isAUSeries(String theSeriesInstanceUID) {
		Set<String> seriesSet = getSeriesSet();
		if (seriesSet != null && !seriesSet.isEmpty()) {
			return seriesSet.contains(theSeriesInstanceUID);
		}
		return false;
	}

	/**
	 * A missing series is created and registered first. The UID is appended to the end of the
	 * navigation list; a duplicate UID replaces its map entry but adds a second list entry.
	 */
	public void addModel(String theSeriesInstanceUID, AUModel theAUModel) {
		if(itsAUModelMap != null && theAUModel != null) {
			
			NonImageSeries anAUDicomSeries = getSeries(theSeriesInstanceUID);
			if(anAUDicomSeries == null) {
				anAUDicomSeries = new AUDicomSeries(theSeriesInstanceUID);
				super.addNonImageSeries(anAUDicomSeries);
			}
			anAUDicomSeries.addNonImageModel(theAUModel);
			itsAUModelMap.put(theAUModel.getSOPInstanceUID(), theAUModel);
			aSOPInstanceUIDList.add(theAUModel.getSOPInstanceUID());
		}

	}

	/**
	 * Rebuilds the list from the map keys reversed: keys A, B, C give C, B, A, so the last-loaded
	 * clip is at index 0. The cursor is left unchanged.
	 */
	public void reset() {
		aSOPInstanceUIDList.clear();
		for(Map.Entry<String, AUModel> entry : itsAUModelMap.entrySet()) {
			aSOPInstanceUIDList.add((entry.getKey()));
		}
		Collections.reverse(aSOPInstanceUIDList);
	}
	public String getNextClip() {
		// Clamps at the last index: with 3 clips and cursor 2 it stays at 2 and returns the same
		// UID. Needs at least one clip, since get on an empty list throws.
		if((aSOPInstanceUIDList.size() - 1) > itsCurrentIndex ) {
			itsCurrentIndex++;
		}
		return aSOPInstanceUIDList.get(itsCurrentIndex);
	}

	public String getPreviousClip() {
		// Clamps at 0, so a call at the first clip returns that clip again.
		if(itsCurrentIndex > ZERO_VALUE ) {
			itsCurrentIndex--;
		}

		return aSOPInstanceUIDList.get(itsCurrentIndex);
	}

	public int getCurrentClip() {	
		return itsCurrentIndex;
	}

	/**
	 * Has no bounds check; the index must lie within the list.
	 */
	public String getClipBasedonIndex(int theIndex) {
		return aSOPInstanceUIDList.get(theIndex);
	}
	
	/**
	 * Refills the map from the current series, but the navigation list stays empty until reset
	 * runs.
	 */
	public void rePopulateAudioInputStreamMap() {
		itsAUModelMap.clear();
		aSOPInstanceUIDList.clear();
		loadAudioInputStreamMap();
	}
	
	@Override
	public void dispose() {
		// Both fields are nulled after clearing; addModel and getAudioStreamByteForSOPInstance
		// check for null and then do nothing or return null.
		itsAUModelMap.clear();
		itsAUModelMap = null;
		aSOPInstanceUIDList.clear();
		aSOPInstanceUIDList = null;
		super.dispose();
	}
	
	public void clearAll() {
		super.removeAllNonImageSerieses();
		itsAUModelMap.clear();
		aSOPInstanceUIDList.clear();
		itsCurrentIndex = ZERO_VALUE;
	}
	
	public void clearaInstance(String theSOPInstanceUID) {
		// Stops at the first series whose deleteModel reports a removal, then drops the UID from
		// the map and the list.
		Set<String> aSeriesSet = getSeriesSet();
		for(String aSeriesInstanceUID : aSeriesSet) {
			AUDicomSeries series = (AUDicomSeries)getSeries(aSeriesInstanceUID);
			if(series != null && series.deleteModel(theSOPInstanceUID)) {
				break;
			}
		}
		itsAUModelMap.remove(theSOPInstanceUID);
		aSOPInstanceUIDList.remove(theSOPInstanceUID);
		// Pulls the cursor back into range: with 3 clips and cursor 2, removing one leaves size 2
		// and cursor 1; an empty list gives 0.
		if(itsCurrentIndex >= aSOPInstanceUIDList.size()) {
			itsCurrentIndex = Math.max(ZERO_VALUE, aSOPInstanceUIDList.size() - 1);
		}
	}
	
	public void setFileRootPath(String itsFileRootPath) {
		this.itsFileRootPath = itsFileRootPath;
	}
	
	public int getClipCount() {
		// Counts map entries, which can differ from the navigation list size, for example after
		// rePopulateAudioInputStreamMap.
		return itsAUModelMap.size();
	}
	
	@Override
	public List<String> getCacheSOPClassUIDList() {
		List<String> anInstaceList = new ArrayList<String>();
		// The single SOP Class UID used as the filter when caching studies in getCachedStudyInfo.
		anInstaceList.add("1.2.840.10008.5.1.4.1.1.9.4.1");
		return anInstaceList;
	}

}
