/*
 * Wraps the exam service proxy so callers get results in plain lists, arrays and return values
 * instead of the service's Holder out-parameters; where a request object is given, its required
 * fields are checked before the remote call. Hanging protocols are looked up in three tiers: a
 * static deque of at most ten entries shared by all instances, XML files in a caller-given
 * directory named from the server's canonical host name, and finally the server. A memory or disk
 * copy is used only if it matches the summary passed in. Stale copies are dropped, and a protocol
 * fetched from the server is written to both local tiers. Every touch of the deque happens inside
 * a block synchronized on it.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;
import com.zennerel.xstream.PacsXStream;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.ws.Holder;

import org.apache.log4j.Logger;

public class ExamServiceClient extends WebServiceProxyClient {

    private final ExamService itsExamService;
    /**
     * Canonical host name of the server, used only to build cache file names; it stays null if the
     * lookup in the constructor fails, and then every disk-tier step is skipped while the memory
     * tier still works.
     */
    private String itsServerId = null;
    
    private static final Logger itsLogger = Logger.getLogger(ExamServiceClient.class);
    /**
     * One static XStream shared by all instances, used to read and write the cached protocol XML
     * files.
     */
    private static PacsXStream itsXstream = new PacsXStream();

    /**
     * Capacity of the memory tier; writeHpToCache drops the tail entry once the deque holds this
     * many.
     */
    private static final int LOCAL_CACHE = 10;
    /**
     * Filled with the server id and protocol id, e.g. server id "host1" and id 7 give
     * "HangingProtocol-host1-7.xml", so files from different servers do not collide in one
     * directory.
     */
    private static final String CACHED_HP_FILE_NAME_PATTERN = "HangingProtocol-%s-%d.xml";
    /**
     * Most recently written protocol sits at the head. Entries are matched by protocol id alone,
     * without the server id.
     */
    private static Deque<HangingProtocol> itsHpCache =
            new ArrayDeque<HangingProtocol>(LOCAL_CACHE);
    


    public ExamServiceClient(final ServerContext theServerContext) {
        super(theServerContext);
        itsExamService = instantiateProxy(ExamService.class, true);
        try {
            // Any failure, from a malformed URL to a failed name lookup, is logged and leaves
            // itsServerId null instead of failing construction.
            final InetAddress addr = InetAddress.getByName(new URL(itsServerURL).getHost());
            itsServerId = addr.getCanonicalHostName();
        } catch (Exception e) {
            itsLogger.error("Unable to determine server id, will not be able to use HP cache!", e);
        }
    }
    
    public PriorResults getStudyPriors(final PriorBuildingRequest theRequest) throws Exception {
        final PriorResults aPriors = itsExamService.getPriors(theRequest);
        return aPriors;
    }
    
    public long getStudyPriorsAsync(final PriorBuildingRequest theRequest) throws Exception {
        return itsExamService.getPriorsAsync(theRequest);
    }
    
	public void stopAsyncQuery(Long queryExecutorID) throws Exception {
		itsExamService.stopAsyncQuery(queryExecutorID);
	}  
	
	public StudySummary getStudySummaryByIgnoringAccess(
			String theStudyInstanceUid) throws Exception {
		return itsExamService.getStudySummaryByIgnoringAccess(theStudyInstanceUid);
	}

	/**
	 * Catches Throwable, so even Errors from the remote call are only logged and never reach the
	 * caller.
	 */
	public void getCurrentOpenStudyBasicResult(long operationId) {
		try {
			itsExamService.getCurrentOpenStudyBasicResult(operationId);
		} catch (Throwable e) {
			itsLogger.error(
					"Error while calling getCurrentOpenStudyBasicResult with serviceId: "
							+ operationId, e);
		}
	}
	
	public void stopOpenStudyBasicService(long operationId) {
		try {
			itsExamService.stopOpenStudyBasicService(operationId);
		} catch (Throwable e) {
			itsLogger.error(
					"Error while calling stopOpenStudyBasicService with operationId: "
							+ operationId, e);
		}
	}	
	
    /**
     * Returns the primary study summary from the service, which may be null. operationId is a
     * one-element out-parameter whose slot 0 receives the id the service returns, so it must have
     * length at least one. The three null checks throw before any remote call is made.
     */
    public StudySummary openStudyBasic(final PriorBuildingRequest theRequest, 
    		final OpenStudyDetails theOpenStudyDetails, 
    		final boolean useUnreadAsComparison,
    		final boolean useNewerThenPrimaryAsComparison, final boolean returnKeyImagesForPriors, 
    		final List<Integer> priorSearchResultCodes,long[] operationId) 
		throws Exception {

		if(theRequest.getPatientId()==null) {
			throw new IllegalArgumentException("Patient id was not specified!");
		}
		
		if(theRequest.getPtIdIssuer()==null) {
			throw new IllegalArgumentException("IPID was not specified!");
		}
		
		if(theRequest.getStudyInstanceUID()==null) {
			throw new IllegalArgumentException("Study Instance UID of the primary study was not specified!");
		}	
		
		final Holder<StudySummary> primaryStudyHolder = new Holder<StudySummary>();
		final Holder<List<Integer>> searchResultCodes = new Holder<List<Integer>>();
		// The holder carries the caller's details to the service and brings the service's version
		// back.
		final Holder<OpenStudyDetails> openStudyDetails = new Holder<OpenStudyDetails>();
		openStudyDetails.value = theOpenStudyDetails;
		
		operationId[0] = itsExamService.openStudyBasic(theRequest,
				useUnreadAsComparison, useNewerThenPrimaryAsComparison,
				openStudyDetails, primaryStudyHolder, searchResultCodes);
		
		// Only when the returned details mark a QC launch are the five prior lists appended to the
		// caller's object; the caller's existing entries are kept, not cleared.
		if (openStudyDetails != null && openStudyDetails.value != null) {
			OpenStudyDetails osd = openStudyDetails.value;
			if (osd.isRequestForQCLaunch()) {
				theOpenStudyDetails.getPcsMatchedPriorsList().addAll(osd.getPcsMatchedPriorsList());
				theOpenStudyDetails.getNonPCSMatchedPriorsList().addAll(osd.getNonPCSMatchedPriorsList());
				theOpenStudyDetails.getConsolidatedPatientInfoBasedOnPCS().addAll(osd.getConsolidatedPatientInfoBasedOnPCS());
				theOpenStudyDetails.getPriorStudyInfoList().addAll(osd.getPriorStudyInfoList());
				theOpenStudyDetails.getPriorStudySynopsisList().addAll(osd.getPriorStudySynopsisList());
			}
		}
		
		// The caller's list is replaced only when the service supplied codes; otherwise it is left
		// as it was.
		if (searchResultCodes != null && searchResultCodes.value != null) {
			priorSearchResultCodes.clear();
			priorSearchResultCodes.addAll(searchResultCodes.value);
		}
		
		return primaryStudyHolder.value;    	
    	
    }    
        
    /**
     * Results come back only through the four caller lists. Each list is cleared and refilled only
     * if it is non-null and the service returned a value for it, otherwise it is left unchanged.
     * The primary study holder is filled by the service but not passed on.
     */
    public void getHpRp(final PriorBuildingRequest theRequest,
    		final List<com.torvodor.models.HangingProtocolSummary> hangingProtocols,
    		final List<StudySummary> relevantPriors,
    		final List<StudySummary> otherPriors,
			final List<WorkflowStatusUpdateBean> studyStatuses, 
			final boolean useUnreadAsComparison,
    		final boolean useNewerThenPrimaryAsComparison) 
	throws Exception {

		if(theRequest.getPatientId()==null) {
			throw new IllegalArgumentException("Patient id was not specified!");
		}
		
		if(theRequest.getPtIdIssuer()==null) {
			throw new IllegalArgumentException("IPID was not specified!");
		}
		
		if(theRequest.getStudyInstanceUID()==null) {
			throw new IllegalArgumentException("Study Instance UID of the primary study was not specified!");
		}	    	

		final Holder<List<HangingProtocolSummary>> hp = new Holder<List<HangingProtocolSummary>>();
		final Holder<StudySummary> primaryStudyHolder = new Holder<StudySummary>();
		final Holder<List<StudySummary>> relevant = new Holder<List<StudySummary>>();
		final Holder<List<StudySummary>> other = new Holder<List<StudySummary>>();
		final Holder<List<WorkflowStatusUpdateBean>> statuses = new Holder<List<WorkflowStatusUpdateBean>>();
		final Holder<List<Integer>> searchResultCodes = new Holder<List<Integer>>();
		
		itsExamService.getHpRp(theRequest, useUnreadAsComparison, useNewerThenPrimaryAsComparison, hp, primaryStudyHolder, 
				relevant, other, statuses, searchResultCodes);

		if (hangingProtocols != null && hp.value != null ) {
			hangingProtocols.clear();
			// Each summary is converted from the service type to the com.torvodor.models type.
			for (HangingProtocolSummary hpSummary : hp.value) {
				hangingProtocols.add(WebServiceClientUtils.convertHpSummary(hpSummary));
			}
		}
		
	   if (relevantPriors != null && relevant.value != null ) {
			relevantPriors.clear();
			relevantPriors.addAll(relevant.value);
		}
		
		if (otherPriors != null && other.value != null ) {
			otherPriors.clear();
			otherPriors.addAll(other.value);
		}
		
		if (studyStatuses != null && statuses.value != null) {
			studyStatuses.clear();
			studyStatuses.addAll(statuses.value);
		}
		
    }
    
    /**
     * Returns the protocol with its comparison study UIDs taken from the summary, or null when the
     * server has none. The summary's modification time, creator and creation time decide whether a
     * cached copy may be used.
     */
    public HangingProtocol getHangingProtocol(final com.torvodor.models.HangingProtocolSummary theProtocolSummary, 
    		final String theLocalCacheDirectory)
    throws Exception {
    	if ((theProtocolSummary == null) || (theProtocolSummary.getId() == null)) {
    		itsLogger.error("Don't know what protocol to retrieve!");
    		throw new IllegalArgumentException("Don't know what protocol to retrieve!");
    	}
    	// The whole lookup, including disk and server I/O, runs under the deque's lock, so
    	// concurrent calls from any instance run one at a time.
    	synchronized (itsHpCache) {
    		HangingProtocol aProtocol = retrieveHpFromCache(theProtocolSummary.getId());
    		if ((aProtocol != null) && isLocalCurrent(aProtocol, theProtocolSummary)) {
    			return setComparisonStudies(aProtocol, theProtocolSummary);
    		} else {
    			// A stale memory copy is evicted now so that it cannot be returned later.
    			if (aProtocol != null) {
					removeHpFromCache(theProtocolSummary.getId());
    			}    			
    			// Failed to retrieve the hanging protocol from the 
    			// cache, not found the current version
    			// try disk
    			try {
					// A file naming a class XStream cannot resolve is logged and the server is
					// used instead; other read failures propagate. When this exception is caught,
					// aProtocol still holds the evicted memory copy, which is not current, so the
					// code below deletes the disk file.
					aProtocol = retrieveHpFromDisk(theProtocolSummary.getId(), theLocalCacheDirectory);
    			} catch (final CannotResolveClassException exception) {
					itsLogger.warn("Unable to convert the cached HP from disk. " +
							"Retrieving from server.", exception);   				
    			}
    			if ((aProtocol != null) && isLocalCurrent(aProtocol, theProtocolSummary)) {
    				// A current disk copy is promoted to the head of the memory tier.
    				writeHpToCache(aProtocol);
    				return setComparisonStudies(aProtocol, theProtocolSummary);
    			} else {
    				if (aProtocol != null) {
    					// The stale disk file is deleted before the server is asked.
    					removeHpFromDisk(theProtocolSummary.getId(), theLocalCacheDirectory);
    				}
    				// Failed to retrieve the hanging protocol from the cache or the disk,
    				// retrieving it from the server
    				aProtocol = retrieveHpFromServer(theProtocolSummary.getId());
    				if (aProtocol != null) {
    					writeHpToCache(aProtocol);
    					// An IOException here propagates after the memory tier is already updated.
    					// With a null directory, File(String, String) uses the bare file name, so
    					// the file goes to the working directory.
    					writeHpToDisk(aProtocol, theLocalCacheDirectory);
    					return setComparisonStudies(aProtocol, theProtocolSummary);
    				} else {
    					// When the server has no protocol, any local copies of that id are purged
    					// from both tiers.
    					removeHpFromCache(theProtocolSummary.getId());
    					removeHpFromDisk(theProtocolSummary.getId(), theLocalCacheDirectory);
        				return null;
    				}
    			}
    			
    		}
    	}
    }
    
    public String anonymizeStudy(String studyInstanceUid, String teachingWorklistID, String user) {
    	return itsExamService.anonymizeStudy(studyInstanceUid, teachingWorklistID, user);
    }    
    
    /**
     * All four caller collections are cleared and then refilled from the service's out-holders.
     * The consolidated map is keyed by each study UID used for consolidation, so several keys can
     * share one PatientInfo copy, and a UID listed for two patients ends up mapped to the later
     * one.
     */
    public void consolidatePriors(String primaryStudyUID, String[] priorsStudyUIDToConsolidate, List<String> pcsMatchedStudyList, List<Vector<String>> soPriorGroupedStudyList,
            Map<String, PatientInfo> consolidatedPatientInfoBasedOnPCS, List<StudyInfo> priorStudyInfos) throws Exception {
           List<String> priorsStudyUIDToConsolidateT = Arrays.asList(priorsStudyUIDToConsolidate);
           final Holder<List<String>> pcsMatchedStudyListT = new Holder<List<String>>();
           final Holder<List<PatientInfo>> consolidatedPatientInfoBasedOnPCST = new Holder<List<PatientInfo>>();
           final Holder<List<String>> soPriorGroupedStudyListT = new Holder<List<String>>();
           final Holder<List<StudyInfo>> studyinfoPriorsT = new Holder<List<StudyInfo>>();
     	   itsExamService.consolidatePriors(primaryStudyUID,priorsStudyUIDToConsolidateT,pcsMatchedStudyListT,soPriorGroupedStudyListT,consolidatedPatientInfoBasedOnPCST,studyinfoPriorsT);
           pcsMatchedStudyList.clear();
           soPriorGroupedStudyList.clear();
           consolidatedPatientInfoBasedOnPCS.clear();
           priorStudyInfos.clear();     
           pcsMatchedStudyList.addAll(pcsMatchedStudyListT.value);
            // Each group arrives as one string of study UIDs separated by '#' or ','
            if (soPriorGroupedStudyListT.value != null) {
                for (String studies: soPriorGroupedStudyListT.value) {
                    // Empty tokens are skipped, e.g. "a##b,c" yields [a, b, c].
                    StringTokenizer stokenizer = new StringTokenizer (studies,"#,"); 
                    Vector<String> gStudies = new Vector<String>();
                    while (stokenizer.hasMoreTokens()) gStudies.add(stokenizer.nextToken());
                    soPriorGroupedStudyList.add(gStudies);
                }
            }
            if (consolidatedPatientInfoBasedOnPCST.value != null) {
                for (PatientInfo aPatientInfo : consolidatedPatientInfoBasedOnPCST.value) {
                    // Copies only the demographic fields and the consolidation flag; the study
                    // list is used for the map keys but not copied onto the new object.
                    PatientInfo newP = new PatientInfo();
                    newP.setId(aPatientInfo.getId());
                    newP.setPatientDob(aPatientInfo.getPatientDob());
                    newP.setPatientId(aPatientInfo.getPatientId());
                    newP.setPatientName(aPatientInfo.getPatientName());
                    newP.setPatientSex(aPatientInfo.getPatientSex());
                    newP.setPtIdIssuer(aPatientInfo.getPtIdIssuer()); 
                    newP.setConsolidationRequired(aPatientInfo.isConsolidationRequired());
                    for (String studyUIDs : aPatientInfo.getStudiesUsedForConsolidation()){
                        consolidatedPatientInfoBasedOnPCS.put(studyUIDs, newP);
                    }
                }
            }
            if (studyinfoPriorsT.value != null){        	  
          	  for(StudyInfo t:studyinfoPriorsT.value){
          		  // Each prior is copied into a new StudyInfo by getStudyInfoFromRemote.
          		  priorStudyInfos.add(getStudyInfoFromRemote(t));
          	  }
            }   
    }

	private HangingProtocol retrieveHpFromServer(final Integer theProtocolId) 
	throws Exception {
		return itsExamService.getHangingProtocol(theProtocolId);
	}

	/**
	 * Linear search over at most LOCAL_CACHE entries; theProtocolId must be non-null, since equals
	 * is called on it.
	 */
	private HangingProtocol retrieveHpFromCache(Integer theProtocolId) {
		for (HangingProtocol protocol:itsHpCache) {
			if (theProtocolId.equals(protocol.getId())) {
				return protocol;
			}
		}
		return null;
	}

	/**
	 * Removing any older copy first keeps ids unique. Example: with ten entries and a new id, the
	 * tail is dropped and the size stays ten; if the id is already present, removal leaves nine
	 * and nothing is evicted.
	 */
	private void writeHpToCache(HangingProtocol theProtocol) {
		removeHpFromCache(theProtocol.getId());
		if (itsHpCache.size() >= LOCAL_CACHE) {
			itsHpCache.removeLast();
		}
		itsHpCache.addFirst(theProtocol);
	}
	
	private void removeHpFromCache(Integer theProtocolId) {
		// Looks up the stored instance first so that remove can drop that exact entry.
		final HangingProtocol aProtocol = retrieveHpFromCache(theProtocolId);
		if (aProtocol != null) {
			itsHpCache.remove(aProtocol);
		}
	}
	
	/**
	 * Returns null when the directory or server id is null, or when the file does not exist. The
	 * reader is closed in the finally block even if parsing throws; a failure to close is only
	 * logged. A file holding another type fails the cast with ClassCastException.
	 */
	private HangingProtocol retrieveHpFromDisk(Integer theProtocolId, String theLocalCacheDirectory) 
			throws FileNotFoundException {
		if (theLocalCacheDirectory != null && itsServerId != null) {
			String fileName = getHpFileName(theProtocolId);
			if (fileName != null) {
	        	File anHpFile = new File(theLocalCacheDirectory, fileName);
	        	if (anHpFile.exists()) {
	        		FileReader reader = new FileReader(anHpFile);
	        	    try {
	        	    	
	        			return (HangingProtocol) itsXstream.fromXML(reader);
	        		} finally {
	        			try {
	            			if (reader != null) reader.close(); 				
	        			} catch (IOException anException) {
	        				itsLogger.error("Exception cught while closing the stream associated with the file " + 
	        						fileName, anException);
	        			}
					}
	        	}
	        }
	        return null;			
		} else {
			return null;
		}
	}
	
	/**
	 * Overwrites any existing file of the same name and does nothing when the server id is
	 * unknown.
	 */
	private void writeHpToDisk(HangingProtocol theProtocol, String theLocalCacheDirectory) throws IOException {
		String fileName = getHpFileName(theProtocol.getId());
		if (fileName != null) {
			File anHpFile = new File(theLocalCacheDirectory, fileName);
			Writer anOut = new FileWriter(anHpFile);
			anOut.write(itsXstream.toXML(theProtocol));
			anOut.flush();
			anOut.close();
		}
	}
    
	private  void removeHpFromDisk(Integer theProtocolId, String theLocalCacheDirectory) {
		String fileName = getHpFileName(theProtocolId);
		if (fileName != null) {
			File anHpFile = new File(theLocalCacheDirectory, fileName);
			// The result of delete is ignored, so a missing file is not an error.
			anHpFile.delete();
		}
	}
		
	/**
	 * Both modification times must be present, and the remote one must not be after the local one.
	 * The local creator must be non-null and equal to the remote creator, and the creation times
	 * must be equal. Example: local modified 10:00, remote 10:05 gives false; equal times with the
	 * same creator and creation time give true.
	 */
	private boolean isLocalCurrent(HangingProtocol theLocalHp, com.torvodor.models.HangingProtocolSummary theRemoteHp) {
		
		
		if (theLocalHp.getLastModificationTime() != null && theRemoteHp.getLastModificationTime() != null) {
			Date localDate = WebServiceClientUtils.convertToDate(theLocalHp.getLastModificationTime());
			Date remoteDate = theRemoteHp.getLastModificationTime();
			if (!remoteDate.after(localDate)) {
				if (theLocalHp.getCreatedBy() != null && theLocalHp.getCreatedBy().equals(theRemoteHp.getCreatedBy())) {
					Date localCreationTime = WebServiceClientUtils.convertToDate(theLocalHp.getCreationTime());
					Date remoteCreationTime = theRemoteHp.getCreationTime();
					return localCreationTime.equals(remoteCreationTime);
				}
			}
		}
		return false;
	}
	
	/**
	 * Replaces the protocol's comparison UIDs with the summary's when the summary has a list.
	 * Since the object may be the one held in the memory tier, the cached instance is changed too.
	 */
	private HangingProtocol setComparisonStudies(final HangingProtocol theProtocol, 
			final com.torvodor.models.HangingProtocolSummary theHpSummary) {
		if (theProtocol != null && theHpSummary.getComparisonStudyInstanceUids() != null) {			
			theProtocol.getComparisonStudyInstanceUids().clear();
			theProtocol.getComparisonStudyInstanceUids().addAll(theHpSummary.getComparisonStudyInstanceUids());
		}
		return theProtocol;
	}

	/**
	 * Returns null when either id is null, which callers treat as having no disk tier.
	 */
	private String getHpFileName(final Integer theProtocolId) {
		if (theProtocolId != null && itsServerId != null) {
			return String.format(CACHED_HP_FILE_NAME_PATTERN, itsServerId, theProtocolId);
		} else {
			return null;
		}
	}

	public java.util.List<String> getStudyUIDByAccessionNumber(
			String theAccessionNumber) {
		return itsExamService.getStudyUIDByAccessionNumber(theAccessionNumber);
	}
	
	public java.util.List<String> getStudyUIDByWorkflowStatus(
			String status, String parameter) {
		return itsExamService.getStudyUIDByWorkflowStatus(status,parameter);
	}

	public java.util.List<String> getLosslessStatus(String theStudyInstanceUID) {
		return  itsExamService.getLosslessStatus(theStudyInstanceUID);
	}		


	/**
	 * A null or empty set returns at once without a remote call. Results are appended to studies
	 * after conversion, not replacing what it already held.
	 */
	public void getStudiesBySeriesInstanceUID(
			List<com.torvodor.models.StudySynopsis> studies, Set<String> theSeriesInstanceUIDs ) 
					throws Exception {
		if (theSeriesInstanceUIDs == null || theSeriesInstanceUIDs.size() <=0) {
			return;
		}
		
		List<String> allSeriesInsUID = new ArrayList<String>();
		allSeriesInsUID.addAll(theSeriesInstanceUIDs);
		
		List<StudySynopsis> wsStudies = itsExamService
				.getStudiesBySeriesInstanceUID(allSeriesInsUID);
		
		for (StudySynopsis s : wsStudies) {
			studies.add(WebServiceClientUtils.convertStudySynopsis(s));
		}
	}    
	
	/**
	 * Builds a new StudyInfo field by field instead of handing back the service's instance.
	 */
	private StudyInfo getStudyInfoFromRemote(StudyInfo theRemoteStudyInfo){
		StudyInfo info = new StudyInfo();
		info.setAccession(theRemoteStudyInfo.getAccession());
		info.setTorvodorState(theRemoteStudyInfo.getTorvodorState());
		info.setTorvodorStudyUid(theRemoteStudyInfo.getTorvodorStudyUid());
		info.setArchiveLocation1(theRemoteStudyInfo.getArchiveLocation1());
		info.setArchiveState1(theRemoteStudyInfo.getArchiveState1());
		info.setId(theRemoteStudyInfo.getId());
		info.setModality(theRemoteStudyInfo.getModality());
		info.setPatientAge(theRemoteStudyInfo.getPatientAge());
		info.setPatientDob(theRemoteStudyInfo.getPatientDob());
		info.setPatientId(theRemoteStudyInfo.getPatientId());
		info.setPatientName(theRemoteStudyInfo.getPatientName());
		info.setPatientSex(theRemoteStudyInfo.getPatientSex());
		info.setPtIdIssuer(theRemoteStudyInfo.getPtIdIssuer());
		info.setReferPhysician(theRemoteStudyInfo.getReferPhysician());
		info.setStationName(theRemoteStudyInfo.getStationName());
		info.setStudyDate(theRemoteStudyInfo.getStudyDate());
		info.setStudyDescription(theRemoteStudyInfo.getStudyDescription());
		info.setStudyInstanceUid(theRemoteStudyInfo.getStudyInstanceUid());
		info.setStudyTime(theRemoteStudyInfo.getStudyTime());
		info.setNumImages(theRemoteStudyInfo.getNumImages());
		info.setNumSeries(theRemoteStudyInfo.getNumSeries());
		info.setNViewImages(theRemoteStudyInfo.getNViewImages());
		info.setNViewSeries(theRemoteStudyInfo.getNViewSeries());
		info.setModifiedDate(theRemoteStudyInfo.getModifiedDate());
		info.setLosslessStatus(theRemoteStudyInfo.getLosslessStatus());
		
		return info;		
	}

	public boolean hasModificationsFromOtherUsers(String theStudyInstanceUID,
			String theOldModifiedDate) {		
		return itsExamService.hasModificationsFromOtherUsers(theStudyInstanceUID, theOldModifiedDate);
	}	
	
	/**
	 * Evaluates if the given set of patient information requires additional screening before we can
	 * consider the given list of patients as the same
	 * 
	 * @param identities set of patient demographic data 
	 * @return status of the analysis
	 */
	public IdentityStatus isSamePatient(List<PatientIdentity> identities) {
		// With fewer than two identities there is nothing to compare, so no remote call is made
		// and UNKNOWN is returned.
		IdentityStatus identityStatus = IdentityStatus.UNKNOWN;
		if (identities != null && identities.size() >= 2) {
			identityStatus = itsExamService.isSamePatient(identities);
		}
		return identityStatus;
	}

	/**
	 * Returns the report count for the given study from the exam service.
	 * 
	 * @param accessionNumber study accession number
	 * @return report count
	 */
	public Integer getDefaultReportServletReportCount(final String accessionNumber) {
		return itsExamService.getDefaultReportServletReportCount(accessionNumber);
	}


}
