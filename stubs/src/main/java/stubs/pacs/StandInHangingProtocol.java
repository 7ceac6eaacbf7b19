/*
 * Stand-in for the PACS server, which can't be had here: the HangingProtocolService operations
 * that the viewer calls (the protocols that users save, list, subscribe to and delete), kept in
 * the stand-in's state while it runs. It also picks the subscribed protocols whose criteria match
 * a study being opened (StandInExam.openStudyBasic), with the priors that match their comparison
 * studies. The server (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.models.Series;
import com.torvodor.models.Study;
import com.torvodor.util.HangingProtocolLevel;
import com.torvodor.viewer.remote.client.ComparisonStudy;
import com.torvodor.viewer.remote.client.Field;
import com.torvodor.viewer.remote.client.HangingProtocol;
import com.torvodor.viewer.remote.client.HangingProtocolNotFoundException;
import com.torvodor.viewer.remote.client.HangingProtocolNotFoundException_Exception;
import com.torvodor.viewer.remote.client.HangingProtocolSummary;
import com.torvodor.viewer.remote.client.MatchingCriterion;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.zennerel.pacs.services.Type;
import com.zennerel.rulesengine.InMemoryRuleContext;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleContext;
import com.zennerel.rulesengine.RuleDepthTracker;
import com.zennerel.rulesengine.RuleInfo;
import com.zennerel.rulesengine.conditions.ConditionTarget;
import com.zennerel.rulesengine.conditions.ConditionTargetUtils;
import com.zennerel.rulesengine.conditions.DicomTag;
import com.zennerel.rulesengine.conditions.StatusInfo;
import com.zennerel.rulesengine.valuetypes.IntegerValue;
import com.zennerel.rulesengine.valuetypes.TargetValue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.ws.Holder;

public class StandInHangingProtocol {

    /** The saved protocols by id. */
    private static final Map<Integer, HangingProtocol> itsProtocols = new TreeMap<Integer, HangingProtocol>();

    /** The logins of the subscribers of each protocol, by protocol id. */
    private static final Map<Integer, Set<String>> itsSubscribers = new ConcurrentHashMap<Integer, Set<String>>();

    private static int itsLastId;

    /**
     * Keeps a new protocol under a new id, created by the current user, or replaces a kept one.
     */
    public HangingProtocol saveHangingProtocol(HangingProtocol theProtocol) throws IOException {
        String aLogin = StandInPacsServer.currentUser();
        synchronized (itsProtocols) {
            HangingProtocol anOld = theProtocol.getId() == null ? null : itsProtocols.get(theProtocol.getId());
            if (anOld == null) {
                theProtocol.setId(++itsLastId);
                theProtocol.setCreatedBy(StandInIMUserDetail.coreUserId(aLogin));
                theProtocol.setCreatedByUserName(aLogin);
                theProtocol.setCreationTime(WebServiceClientUtils.convertToXMLGregorianCalendar(new Date()));
            } else {
                theProtocol.setCreatedBy(anOld.getCreatedBy());
                theProtocol.setCreatedByUserName(anOld.getCreatedByUserName());
                theProtocol.setCreationTime(anOld.getCreationTime());
            }
            theProtocol.setLastModifiedBy(StandInIMUserDetail.coreUserId(aLogin));
            theProtocol.setLastModifiedByUserName(aLogin);
            theProtocol.setLastModificationTime(WebServiceClientUtils.convertToXMLGregorianCalendar(new Date()));
            itsProtocols.put(theProtocol.getId(), theProtocol);
            return theProtocol;
        }
    }

    public HangingProtocol getHangingProtocol(Integer theProtocolId) {
        return protocol(theProtocolId);
    }

    /**
     * The protocols that the current user sees (its own and the global ones), and those of them it subscribes to.
     */
    public void getHangingProtocols(Holder<List<HangingProtocol>> theSubscribed, Holder<List<HangingProtocol>> theAll) throws IOException {
        String aLogin = StandInPacsServer.currentUser();
        theSubscribed.value = new ArrayList<HangingProtocol>();
        theAll.value = new ArrayList<HangingProtocol>();
        synchronized (itsProtocols) {
            for (HangingProtocol aProtocol : itsProtocols.values()) {
                if (StandInIMUserDetail.coreUserId(aLogin).equals(aProtocol.getCreatedBy()) || Integer.valueOf(HangingProtocolLevel.GLOBAL.getLevel()).equals(aProtocol.getLevel())) {
                    theAll.value.add(aProtocol);
                    if (subscribers(aProtocol.getId()).contains(aLogin)) {
                        theSubscribed.value.add(aProtocol);
                    }
                }
            }
        }
    }

    public void deleteHangingProtocol(Integer theProtocolId) throws HangingProtocolNotFoundException_Exception {
        synchronized (itsProtocols) {
            if (itsProtocols.remove(theProtocolId) == null) {
                throw new HangingProtocolNotFoundException_Exception("No hanging protocol " + theProtocolId, new HangingProtocolNotFoundException());
            }
            itsSubscribers.remove(theProtocolId);
        }
    }

    public boolean isCreatedByUser(Integer theProtocolId) throws IOException, HangingProtocolNotFoundException_Exception {
        HangingProtocol aProtocol = protocol(theProtocolId);
        if (aProtocol == null) {
            throw new HangingProtocolNotFoundException_Exception("No hanging protocol " + theProtocolId, new HangingProtocolNotFoundException());
        }
        return StandInIMUserDetail.coreUserId(StandInPacsServer.currentUser()).equals(aProtocol.getCreatedBy());
    }

    public void subscribeHangingProtocol(Integer theProtocolId) {
        subscribers(theProtocolId).add(StandInPacsServer.currentUser());
    }

    public void subscribeListofHangingProtocol(List<Integer> theProtocolIds) {
        for (Integer aProtocolId : theProtocolIds) {
            subscribeHangingProtocol(aProtocolId);
        }
    }

    public void unSubscribeHangingProtocol(Integer theProtocolId) {
        subscribers(theProtocolId).remove(StandInPacsServer.currentUser());
    }

    public List<User> getHangingProtocolSubscribers(Integer theProtocolId) throws IOException {
        List<User> aUsers = new ArrayList<User>();
        for (String aLogin : subscribers(theProtocolId)) {
            User aUser = StandInData.bean(StandInServices.users(), aLogin, User.class);
            aUser.setLogin(aLogin);
            aUsers.add(aUser);
        }
        return aUsers;
    }

    static HangingProtocol protocol(Integer theProtocolId) {
        synchronized (itsProtocols) {
            return itsProtocols.get(theProtocolId);
        }
    }

    private static Set<String> subscribers(Integer theProtocolId) {
        return itsSubscribers.computeIfAbsent(theProtocolId, anId -> ConcurrentHashMap.newKeySet());
    }

    /**
     * @return the summaries of the protocols that theLogin subscribes to whose criteria thePrimary
     *         meets, each with the first of thePriors (newest first) that meets the criteria of
     *         each of its comparison studies.
     */
    static List<HangingProtocolSummary> matching(String theLogin, Study thePrimary, List<Study> thePriors) {
        List<HangingProtocolSummary> aSummaries = new ArrayList<HangingProtocolSummary>();
        synchronized (itsProtocols) {
            for (HangingProtocol aProtocol : itsProtocols.values()) {
                if (subscribers(aProtocol.getId()).contains(theLogin)
                        && (aProtocol.getMatchingCriteria() == null || meets(thePrimary, thePrimary, aProtocol.getMatchingCriteria().getMatchingCriteria()))) {
                    List<String> aComparisonStudies = new ArrayList<String>();
                    for (ComparisonStudy aComparison : aProtocol.getMatchingCriteria() == null ? new ArrayList<ComparisonStudy>() : aProtocol.getMatchingCriteria().getComparisonStudies()) {
                        for (Study aPrior : thePriors) {
                            if (!aComparisonStudies.contains(aPrior.getStudyinstanceuid()) && meets(aPrior, thePrimary, aComparison.getMatchingCriteria())) {
                                aComparisonStudies.add(aPrior.getStudyinstanceuid());
                                break;
                            }
                        }
                    }
                    HangingProtocolSummary aSummary = new HangingProtocolSummary();
                    aSummary.setId(aProtocol.getId());
                    aSummary.setName(aProtocol.getName());
                    aSummary.setCreatedBy(aProtocol.getCreatedBy());
                    aSummary.setLastModifiedBy(aProtocol.getLastModifiedBy());
                    aSummary.setCreationTime(aProtocol.getCreationTime());
                    aSummary.setLastModificationTime(aProtocol.getLastModificationTime());
                    aSummary.getComparisonStudyInstanceUids().addAll(aComparisonStudies);
                    aSummaries.add(aSummary);
                }
            }
        }
        return aSummaries;
    }

    /**
     * @return whether theStudy meets every criterion; a series criterion is met by one of its
     *         series, the study date by a study theValue1 to theValue2 months older than thePrimary,
     *         a rule criterion (a rule's name only) by a study that the STUDY rule of that name holds for.
     *         A criterion on what the stand-in doesn't know (body parts, AE titles) has no value to meet.
     */
    private static boolean meets(Study theStudy, Study thePrimary, List<MatchingCriterion> theCriteria) {
        for (MatchingCriterion aCriterion : theCriteria) {
            if (aCriterion != null && aCriterion.getRuleName() != null && !aCriterion.getRuleName().isEmpty()) {
                if (!meetsRule(theStudy, aCriterion.getRuleName())) {
                    return false;
                }
                continue;
            }
            if (aCriterion == null || aCriterion.getField() == null) {
                continue;
            }
            List<String> aValues = new ArrayList<String>();
            switch (aCriterion.getField()) {
                case STUDY_MODALITY: aValues.add(theStudy.getModalitiesInStudy()); break;
                case STUDY_DESCRIPTION: aValues.add(theStudy.getStudydescription()); break;
                case STATION_NAME: aValues.add(theStudy.getStationname()); break;
                case INSTITUTION_NAME: aValues.add(theStudy.getDicomInstitutionName()); break;
                case STUDY_DATE:
                    Date aDate = StandInExam.studyDate(theStudy);
                    Date aPrimaryDate = StandInExam.studyDate(thePrimary);
                    if (aDate != null && aPrimaryDate != null) {
                        aValues.add(String.valueOf((aPrimaryDate.getTime() - aDate.getTime()) / (30.44 * 24 * 3600 * 1000)));
                    }
                    break;
                case SERIES_MODALITY: case SERIES_DESCRIPTION: case SERIES_NUMBER:
                    for (Series aSeries : theStudy.getSeries() == null ? new Series[0] : theStudy.getSeries()) {
                        aValues.add(aCriterion.getField() == Field.SERIES_MODALITY ? aSeries.getModality()
                            : aCriterion.getField() == Field.SERIES_DESCRIPTION ? aSeries.getDescription() : String.valueOf(aSeries.getSeriesNumber()));
                    }
                    break;
                default:
            }
            boolean aMet = false;
            for (String aValue : aValues) {
                aMet = aMet || meets(aValue, aCriterion);
            }
            if (!aMet) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the STUDY rule theRuleName of the rules engine (StandInRulesEngine) holds for
     *         theStudy, evaluated by the project's own rule classes; not for a rule that isn't there.
     */
    private static boolean meetsRule(Study theStudy, String theRuleName) {
        StandInRulesEngine anEngine = StandInRulesEngine.current();
        if (anEngine == null) {
            return false;
        }
        List<RuleInfo> aRules = new ArrayList<RuleInfo>();
        for (Rule.Type aType : Rule.Type.values()) {
            Type aServiceType = Type.valueOf(aType.name());
            for (String aName : anEngine.getRuleNames(aServiceType)) {
                aRules.add(new RuleInfo(aName, aType, anEngine.getConditionXml(aName, aServiceType)));
            }
        }
        RuleContext aContext = new InMemoryRuleContext(aRules);
        Rule aRule = aContext.getRule(theRuleName, Rule.Type.STUDY);
        if (aRule == null) {
            return false;
        }
        try {
            StudyTarget aTarget = new StudyTarget(theStudy);
            try {
                return aRule.evaluate(aTarget, aContext, new RuleDepthTracker()) > 0;
            } finally {
                aTarget.free();
            }
        } catch (DICOMProxyException anException) {
            // a study whose files can't be read meets no rule
            return false;
        }
    }

    /**
     * A study as the target of a rule: the attributes of its files (those of the first file of each
     * series), its image and series counts, its current statuses and facility, and the current user's location.
     */
    private static final class StudyTarget implements ConditionTarget {
        private final Study itsStudy;

        private final List<DICOMDataObjectProxy> itsObjects = new ArrayList<DICOMDataObjectProxy>();

        StudyTarget(Study theStudy) throws DICOMProxyException {
            itsStudy = theStudy;
            Set<String> aSeries = new HashSet<String>();
            File[] aFiles = StandInStudyFiles.current().studyFolder(theStudy.getStudyinstanceuid()).listFiles((theFolder, theName) -> theName.endsWith(".dcm"));
            Arrays.sort(aFiles);
            for (File aFile : aFiles) {
                ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
                anObject.loadFromFile(aFile.getPath());
                if (aSeries.add(String.valueOf(anObject.getString(0x0020000E)))) {
                    itsObjects.add(anObject);
                } else {
                    anObject.freeInstance();
                }
            }
        }

        void free() throws DICOMProxyException {
            for (DICOMDataObjectProxy anObject : itsObjects) {
                anObject.freeInstance();
            }
        }

        @Override
        public String getIdentifier() {
            return "Study_" + itsStudy.getStudyinstanceuid();
        }

        @Override
        public StatusInfo getStatusInfo(int theDimensionId) {
            StatusDimensionUpdateForm aStatus = StandInWorkflowStatus.currentStatuses(itsStudy.getStudyinstanceuid()).get(theDimensionId);
            return aStatus == null ? new StatusInfo() : new StatusInfo(aStatus.getCurrentStatusID(), aStatus.getCurrentParameter(), aStatus.getNote());
        }

        /** The Location of the current user: the reader location that his Confirm of the availability dialog set; other tags have none. */
        @Override
        public String getUserProfileInfo(String theTag) {
            try {
                return "Location".equalsIgnoreCase(theTag) ? StandInUserProfileManagement.readerLocationName(StandInPacsServer.currentUser()) : null;
            } catch (IOException anException) {
                throw new UncheckedIOException(anException);
            }
        }

        /** The study's facility; the stand-in keeps no specialty or storing AE title of a study. */
        @Override
        public String getOtherExamInfo(OtherExamInfoTag theTag) {
            return theTag == OtherExamInfoTag.Facility ? itsStudy.getFacility() : null;
        }

        /** The values of the files, each once; the study's counts for its count tags that the files don't hold. */
        @Override
        public List<TargetValue> getDicomAttrValues(DicomTag theDicomTag) {
            List<TargetValue> aValues = new ArrayList<TargetValue>();
            Set<String> aSeen = new HashSet<String>();
            for (DICOMDataObjectProxy anObject : itsObjects) {
                for (TargetValue aValue : ConditionTargetUtils.getDicomAttrValues(anObject, theDicomTag)) {
                    if (aSeen.add(aValue.getValueAsString())) {
                        aValues.add(aValue);
                    }
                }
            }
            if (aValues.isEmpty() && itsNumImagesInStudyDicomTag.equalsByTagNumber(theDicomTag)) {
                aValues.add(new IntegerValue(itsStudy.getNumstudyimages()));
            } else if (aValues.isEmpty() && itsNumSeriesInStudyDicomTag.equalsByTagNumber(theDicomTag)) {
                aValues.add(new IntegerValue(itsObjects.size()));
            }
            return aValues;
        }

        @Override
        public String getImageCount() {
            return String.valueOf(itsStudy.getNumstudyimages());
        }
    }

    static boolean meets(String theValue, MatchingCriterion theCriterion) {
        if (theValue == null) {
            return false;
        }
        String aValue = theValue.toUpperCase();
        String aWanted = String.valueOf(theCriterion.getValue1()).trim().toUpperCase();
        switch (theCriterion.getOperation()) {
            case CONTAINS: return aValue.contains(aWanted);
            case DOES_NOT_CONTAIN: return !aValue.contains(aWanted);
            case EQUALS: case INCLUDES: return aValue.equals(aWanted) || List.of(aValue.split("\\\\")).contains(aWanted);
            case DOES_NOT_EQUAL: case DOES_NOT_INCLUDE: return !aValue.equals(aWanted) && !List.of(aValue.split("\\\\")).contains(aWanted);
            case STARTS_WITH: return aValue.startsWith(aWanted);
            case DOES_NOT_START_WITH: return !aValue.startsWith(aWanted);
            case ENDS_WITH: return aValue.endsWith(aWanted);
            case DOES_NOT_END_WITH: return !aValue.endsWith(aWanted);
            case IS_OLDER:
                double aMonths = Double.parseDouble(aValue);
                return aMonths >= Double.parseDouble(aWanted) && aMonths <= Double.parseDouble(String.valueOf(theCriterion.getValue2()).trim());
            case REGULAR_EXPRESSION: return Pattern.compile(String.valueOf(theCriterion.getValue1()), Pattern.CASE_INSENSITIVE).matcher(theValue).matches();
            default: return false;
        }
    }
}
