/*
 * Builds, for a primary study, the set of its prior studies as DicomDirStudy objects kept in two
 * maps keyed by study instance UID, plus a list of prior UIDs per primary. `determinePriors` must
 * run off the Swing event thread. For a file URL it loads only the local study. Otherwise it
 * fetches the primary's study info, falling back to the PDE client, then asks `PriorSearcher` for
 * priors and records each one except the primary itself. The getters read these maps, and
 * `dispose` frees every stored study. The maps are plain HashMaps with no locking.
 */
package com.torvodor.dicomdir;

import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.PriorResults;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.util.PriorSearcher;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LoadExamUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class builds a graph of the primary study and its priors list.
 *
 *@see StudyInfo
 */
public class DicomDirPrimaryStudyPriorsBuilder extends ReferenceCounted {

	/**
	 * Set by `determinePriors` and read by `getStudyInfoUsing`, so that call must come first.
	 */
	private StudyLocator studyLocator = null;
	
	/**
	 * Primary studies keyed by study instance UID; a later put for the same UID replaces the
	 * earlier object.
	 */
	private final HashMap<String, DicomDirStudy> primaryStudyMap = new HashMap<String, DicomDirStudy>();
	private final HashMap<String, DicomDirStudy> priorStudyMap = new HashMap<String, DicomDirStudy>();

	/** key = primary, values = prior list */
	private final HashMap<String, List<String>> primaryStudyPriorsList = new HashMap<String, List<String>>();
    private static final Logger logger = Logger.getLogger(DicomDirPrimaryStudyPriorsBuilder.class);

	/**
	 * 
	 * Create link between primary study and its priors.
     * 
	 */
	public void determinePriors(String studyInstanceUID, StudyLocator studyLocator) throws Exception{
		
		this.studyLocator = studyLocator;
        
        // Refuses to run on the Swing event thread, because the network calls below block and
        // could deadlock the UI.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new Exception("DicomDirPrimaryStudyPriorsBuilder : CALLED ON EVENT THREAD!! THIS CAN CAUSE A DEADLOCK", new Exception("Stack Trace"));
        }
		try{
			// Local studies get no prior search: only the primary and an empty prior list are
			// stored.
			if (studyLocator.isFileURL()){
                buildLocalStudyInfo(studyInstanceUID, studyLocator);
                return;
            }
            com.torvodor.viewer.remote.client.StudyInfo tSI;
            PDEServiceClient remotePDEClient = new PDEServiceClient(new ServerContext(this.studyLocator.getServerURL()));
			// Tries the study-info query first; it returns null on any failure, which sends the
			// code to the PDE client instead.
			StudyInfo aStudyInfo = getStudyInfoUsing(studyInstanceUID);
            DicomDirStudy aTempPStudy;
            if (aStudyInfo != null && aStudyInfo.getStudy() != null) {
                logDebug("DicomDirPrimaryStudyPriorsBuilder : " + studyInstanceUID + " study object found");
                aTempPStudy = new DicomDirStudy(aStudyInfo, studyLocator, false, false);
            } else {
                logDebug("DicomDirPrimaryStudyPriorsBuilder : " + studyInstanceUID + " study object not found. Retrieving StudyInfo");
                tSI = remotePDEClient.getStudy(studyInstanceUID);
                aTempPStudy = new DicomDirStudy(tSI, this.studyLocator, false, false);
            }
            primaryStudyMap.put(studyInstanceUID, aTempPStudy);
            

			// An existing list is kept, so calling again for the same primary appends the priors
			// to it again.
			if (!primaryStudyPriorsList.containsKey(studyInstanceUID)) {				
				primaryStudyPriorsList.put(studyInstanceUID, new Vector<String>());
			}
			logDebug("DicomDirPrimaryStudyPriorsBuilder : Getting priors for study : "	+ studyInstanceUID);
			PriorResults aPriors = PriorSearcher
				.getPriors(studyInstanceUID, this.studyLocator.getServerURL(), 1);

			List<StudySummary> priors = aPriors.getPriors();
			// A null result leaves the primary stored with an empty list. An empty list only logs
			// and falls through to a loop that does nothing.
			if (priors == null) {
				logDebug("DicomDirPrimaryStudyPriorsBuilder : prior objects are null ");
				return;
			} else if (priors.size() == 0) {
				logDebug("DicomDirPrimaryStudyPriorsBuilder : No priors for study : "	+ studyInstanceUID);
            }

			// could be more than one prior. save their info.
			for (StudySummary rStudyInfo : priors) {
				// Search results can include the primary itself; it is skipped by a
				// case-insensitive UID comparison.
				if (rStudyInfo.getStudyInstanceUid().equalsIgnoreCase(
						aTempPStudy.getStudyOrDerivedStudy().getStudyInstanceUID())) {
					//Its primary study, Not a prior.
					continue;
				}
                // Either a PCS or an MPI match marks the prior as matched for the DicomDirStudy.
                boolean isPCSMatch = rStudyInfo.isPcsMatch() || rStudyInfo.isMpiMatch();
                boolean isRemote = rStudyInfo.isFromExtendedNode();
				// Available priors get full study info from the query or the PDE client; the rest
				// are built from summary fields alone.
				if (PriorSearcher.isStudyAvailable(rStudyInfo
						.getStudyInstanceUid())) {
                    StudyInfo tStudyInfo = getStudyInfoUsing(rStudyInfo.getStudyInstanceUid());
                    if (tStudyInfo != null && tStudyInfo.getStudy() != null) {
                        logDebug("DicomDirPrimaryStudyPriorsBuilder : " + rStudyInfo.getStudyInstanceUid() + " study object found");
                        // Here the map key and list entry use the UID from the fetched study
                        // rather than from the summary.
                        priorStudyMap.put(tStudyInfo.getStudy().getStudyInstanceUID(), new DicomDirStudy(tStudyInfo, studyLocator, isPCSMatch, isRemote));
                        primaryStudyPriorsList.get(studyInstanceUID).add(tStudyInfo.getStudy().getStudyInstanceUID());
                    } else {
                        logDebug("DicomDirPrimaryStudyPriorsBuilder : " + rStudyInfo.getStudyInstanceUid() + " study object not found. Retrieving StudyInfo");
                        tSI = remotePDEClient.getStudy(rStudyInfo.getStudyInstanceUid());
                        priorStudyMap.put(rStudyInfo.getStudyInstanceUid(), new DicomDirStudy(tSI, this.studyLocator, isPCSMatch, isRemote));
                        primaryStudyPriorsList.get(studyInstanceUID).add(rStudyInfo.getStudyInstanceUid());
                    }
                } else {
					// Build a StudyInfo from the prior's summary meta data.
                    com.torvodor.viewer.remote.client.StudyInfo aPriorStudyInfo = new com.torvodor.viewer.remote.client.StudyInfo();
                    aPriorStudyInfo.setAccession(rStudyInfo.getAccessionNumber());
                    aPriorStudyInfo.setTorvodorState(rStudyInfo.getTorvodorState());
                    aPriorStudyInfo.setId(String.valueOf(rStudyInfo.getId()));
                    aPriorStudyInfo.setModality(rStudyInfo.getModality());
                    aPriorStudyInfo.setStudyInstanceUid(rStudyInfo.getStudyInstanceUid());
                    aPriorStudyInfo.setStudyDescription(rStudyInfo.getStudyDescription());
                    aPriorStudyInfo.setStationName(rStudyInfo.getStationName());
                    aPriorStudyInfo.setReferPhysician(rStudyInfo.getReferPhysician());
                    aPriorStudyInfo.setPtIdIssuer(rStudyInfo.getPtIdIssuer());
                    aPriorStudyInfo.setPcsMatch(rStudyInfo.isPcsMatch());
                    aPriorStudyInfo.setPatientSex(rStudyInfo.getPatientSex());
                    aPriorStudyInfo.setPatientName(rStudyInfo.getPatientName());
                    aPriorStudyInfo.setPatientId(rStudyInfo.getPatientId());
                    aPriorStudyInfo.setPatientDob(rStudyInfo.getPatientBirthDate());
                    aPriorStudyInfo.setPatientAge(rStudyInfo.getPatientAge());
                    // Missing counts become empty strings instead of "null".
                    aPriorStudyInfo.setNumSeries(rStudyInfo.getNumStudySeries() != null ? String.valueOf(rStudyInfo.getNumStudySeries()) : "");
                    aPriorStudyInfo.setNumImages(rStudyInfo.getNumStudyImages() != null ? String.valueOf(rStudyInfo.getNumStudyImages()) : "");
                    aPriorStudyInfo.setNViewImages(rStudyInfo.getNumStudyViewImages() != null ? String.valueOf(rStudyInfo.getNumStudyViewImages()) : "");
                    aPriorStudyInfo.setNViewSeries(rStudyInfo.getNumStudyViewSeries() != null ? String.valueOf(rStudyInfo.getNumStudyViewSeries()) : "");
                    // Date and time are formatted separately, and a failure in either leaves only
                    // that field unset; 14:05:09 gives the time "140509".
                    Date aStudyDateTime = WebServiceClientUtils.convertToDate(rStudyInfo.getStudyDateTime());
                    if (aStudyDateTime != null) {
                        try {
                            String aCreatedDate = DICOMDateFormat.format(aStudyDateTime);
                            aPriorStudyInfo.setStudyDate(aCreatedDate);
                        } catch (Exception e) {
                        }
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("HHmmss");
                            aPriorStudyInfo.setStudyTime(format.format(aStudyDateTime));
                        } catch (Exception e) {
                        }
                    }
                    try {
                        // Six `S` letters pad milliseconds to six digits, so 123 ms prints as
                        // "000123". Any failure, including a null modified date, leaves the field
                        // unset.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                        aPriorStudyInfo.setModifiedDate(sdf.format(rStudyInfo.getModifiedDate()));
                    } catch (Exception e) {
                    }
                    priorStudyMap.put(rStudyInfo.getStudyInstanceUid(), new DicomDirStudy(aPriorStudyInfo, this.studyLocator, isPCSMatch, isRemote));
                    primaryStudyPriorsList.get(studyInstanceUID).add(rStudyInfo.getStudyInstanceUid());
				}
			}
		} catch (Exception e) {
			throw new Exception("Error while retrieving Primary or Prior study information.", e);
		}
	}

    /**
     * Stores the local primary with availability status 101 and an empty prior list; a null study
     * info leaves both maps unchanged.
     */
    private void buildLocalStudyInfo(String theStudyInstanceUID, StudyLocator theStudyLocator) throws Exception {
        assert theStudyLocator.isFileURL();
        try {
            StudyInfo aLocalStudyInfo = LoadExamUtils.loadLocalStudyInfo(theStudyLocator, theStudyInstanceUID);
            if (aLocalStudyInfo != null) {
                DicomDirStudy value = new DicomDirStudy(aLocalStudyInfo, theStudyLocator, false, false);
                value.setAvailabilityStatus(101);
                primaryStudyMap.put(theStudyInstanceUID, value);
                if (!primaryStudyPriorsList.containsKey(theStudyInstanceUID)) {
                    primaryStudyPriorsList.put(theStudyInstanceUID, new Vector<String>());
                }
            }
        } catch (Exception exception) {
           throw new Exception("Error while retrieving Primary study information from file system.", exception);
        }
        
    }

    /**
     * Any query failure is swallowed and reported as null, which callers treat as "not found".
     */
    private StudyInfo getStudyInfoUsing(String aStudyInstanceUID) {
        StudyInfo aStudyInfo = null;
        try {
            ServerStudyInfoQuery remoteStudyClient = new ServerStudyInfoQuery(studyLocator.getServerURL(), studyLocator.getAuthorizationString(), aStudyInstanceUID, TorvodorApplicationDirectoryLocator.getImageCachePathFile(), true, true);
            aStudyInfo = remoteStudyClient.execute();
        } catch (Exception e) {
        }
        return aStudyInfo;
    }

	/**
	 * 
	 * @param studyinstanceUID
	 * @return stored DicomDirStudy for the studyInstanceUID .
	 */
	public DicomDirStudy getStudy(String studyinstanceUID) {
		// Primary entries win when the same UID is in both maps.
		if (primaryStudyMap.containsKey(studyinstanceUID)) {
			return primaryStudyMap.get(studyinstanceUID);
		}
		if (priorStudyMap.containsKey(studyinstanceUID)) {
			return priorStudyMap.get(studyinstanceUID);
		}
		return null;
	}

	/**
	 * 
	 * @return Collections for all primary studies
	 */
	public Collection<DicomDirStudy> getAllPrimaryStudies() {
		// Returns the map's live value view, so later puts show up in it.
		return primaryStudyMap.values();
	}

	/**
	 * 
	 * @return Collections for all prior studies
	 */
	public Collection<DicomDirStudy> getAllPriorStudies() {
		return priorStudyMap.values();
	}

	/**
	 * 
	 * @param primaryStudy
	 * @return list of priors for the primary study.
	 */
	public List<DicomDirStudy> getPriorsFor(DicomDirStudy primaryStudy) {
		Vector<DicomDirStudy> priors = new Vector<DicomDirStudy>();
		// Throws `NullPointerException` when the primary was never registered. Prior order follows
		// the search results.
		for (String priorStudyId : primaryStudyPriorsList.get(primaryStudy.getStudyOrDerivedStudy().getStudyInstanceUID())) {
			priors.add(priorStudyMap.get(priorStudyId));
		}
		return priors;
	}

    private void logDebug(String aLogMessage) {
        if (logger.isDebugEnabled()) {
            logger.debug(aLogMessage);
        }
    }

    /**
     * Frees each stored study once, but does not clear the maps, so it should be called only once.
     */
    public void dispose() {
        Collection<DicomDirStudy> allPrimaryStudies = getAllPrimaryStudies();
        for (DicomDirStudy aDicomDirStudy : allPrimaryStudies) {
            aDicomDirStudy.freeInstance();
        }
        Collection<DicomDirStudy> allPriorStudies = getAllPriorStudies();
        for (DicomDirStudy aDicomDirStudy : allPriorStudies) {
            aDicomDirStudy.freeInstance();
        }
    }
}
