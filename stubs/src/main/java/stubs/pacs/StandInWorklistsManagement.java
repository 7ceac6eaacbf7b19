/*
 * Stand-in for the PACS server, which can't be had here: its worklist servlets. The worklist display
 * resource (/servlet/com.torvodor.servlet.util.GetWorklistDisplayResource: the properties of
 * server/WorklistDisplayResource.properties) and the worklist management servlet
 * (/merge-management/WorklistsManagement): the dictionary (statuses and dimensions of
 * workflow.properties with the actions of worklistActions.properties, the rest from worklistDictionary.json), the worklists and blocks of
 * worklists.json and worklistBlocks.json (JSON as MPSerializer writes it) with those saved by the
 * viewer (kept while the server runs), and the real-time subscriptions (WorklistRequest): a
 * subscription is answered on the notification channel ("WORKLISTS") with the studies of
 * the study store (StandInStudyFiles) that meet its filters or are associated with its worklist
 * (StandInWorklistAssociation), and again whenever those studies or their statuses change; a study
 * that has left them is sent as removed.
 */
package stubs.pacs;

import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.torvodor.models.Study;
import com.torvodor.models.StudyStatus;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.worklist.data.Exam;
import com.torvodor.worklist.data.ExamStatus;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.StatusDimension;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.definition.WorklistGroups;
import com.zennerel.worklist.definition.WorklistsManagement.Action;
import com.zennerel.worklist.definition.WorklistsManagement.Param;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.MultiValueFilter;
import com.zennerel.worklist.filter.StatusFilter;
import com.zennerel.worklist.filter.StatusFilterItem;
import com.zennerel.worklist.message.ExamContent;
import com.zennerel.worklist.message.ExamCount;
import com.zennerel.worklist.message.ExamRemoved;
import com.zennerel.worklist.message.PingReply;
import com.zennerel.worklist.message.SubscribeReply;
import com.zennerel.worklist.message.SubscribeRequest;
import com.zennerel.worklist.message.WorklistDefChanged;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StandInWorklistsManagement {

    private static final Logger itsLogger = Logger.getLogger(StandInWorklistsManagement.class);

    /** The notification subscription that carries the worklist messages. */
    static final String SUBSCRIPTION = "WORKLISTS";

    /** A subscription not pinged for this long is dropped (the client pings every 20 s). */
    private static final long SUBSCRIPTION_MILLIS = 60000;

    /** How often the subscriptions are checked for changed contents. */
    private static final long CHECK_MILLIS = 2000;

    /** The worklists and blocks by id: those of the data files, then the saved ones. */
    private static final Map<Integer, WorklistDefinition> itsWorklists = new ConcurrentHashMap<Integer, WorklistDefinition>();
    private static final Map<Integer, WorklistBlockDefinition> itsBlocks = new ConcurrentHashMap<Integer, WorklistBlockDefinition>();
    private static final Map<Integer, WorklistGroups> itsGroups = new ConcurrentHashMap<Integer, WorklistGroups>();

    /** The live subscriptions by worklist instance id. */
    private static final Map<String, Subscription> itsSubscriptions = new ConcurrentHashMap<String, Subscription>();

    private static Thread itsChecker;

    /** A subscription: its request, its last ping and the contents last sent. */
    private static class Subscription {
        private final SubscribeRequest itsRequest;
        private volatile long itsPingTime = System.currentTimeMillis();
        private String itsSentContent;
        private Set<String> itsSentKeys = new HashSet<String>();

        Subscription(SubscribeRequest theRequest) {
            itsRequest = theRequest;
        }
    }

    /** Reads the worklists and blocks of the data files, and starts the check of the subscriptions. */
    static synchronized void start() throws IOException {
        itsWorklists.clear();
        itsBlocks.clear();
        itsSubscriptions.clear();
        for (WorklistDefinition aWorklist : (WorklistDefinition[]) read("worklists.json", WorklistDefinition[].class)) {
            itsWorklists.put(aWorklist.getId(), aWorklist);
        }
        for (WorklistBlockDefinition aBlock : (WorklistBlockDefinition[]) read("worklistBlocks.json", WorklistBlockDefinition[].class)) {
            itsBlocks.put(aBlock.getBlockID(), aBlock);
        }
        if (itsChecker == null) {
            itsChecker = new Thread(StandInWorklistsManagement::checkSubscriptions, "StandInWorklistChecker");
            itsChecker.setDaemon(true);
            itsChecker.start();
        }
    }

    private static Object read(String theName, Class<?> theType) throws IOException {
        return MPDeserializer.deserialize(new String(StandInData.readFile(theName), StandardCharsets.UTF_8), theType);
    }

    /**
     * Answers the worklist display resource: the XStream XML of the text of the XStream XML of its properties.
     */
    static void displayResource(HttpServletResponse theResponse) throws IOException {
        StringWriter aText = new StringWriter();
        PrettyPrintWriter aWriter = new PrettyPrintWriter(aText);
        aWriter.startNode("string");
        aWriter.setValue(StandInData.serverPropertyFile("WorklistDisplayResource.properties"));
        aWriter.endNode();
        theResponse.setContentType("text/xml; charset=UTF-8");
        theResponse.getOutputStream().write(aText.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers an action of the worklist management servlet.
     */
    static void answer(HttpServletRequest theRequest, HttpServletResponse theResponse, String theLogin) throws IOException {
        Action anAction;
        try {
            anAction = Action.valueOf(theRequest.getParameter(Param.ACTION.name()));
        } catch (RuntimeException anException) {
            theResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action " + theRequest.getParameter(Param.ACTION.name()));
            return;
        }
        String anId = theRequest.getParameter(Param.ID.name());
        Object anAnswer;
        switch (anAction) {
            case GetDictionary:
                anAnswer = dictionary();
                break;
            case GetBlockList:
                anAnswer = itsBlocks.values().toArray(new WorklistBlockDefinition[0]);
                break;
            case GetBlock:
                anAnswer = itsBlocks.get(Integer.valueOf(anId.trim()));
                break;
            case GetListOfBlocks:
                anAnswer = listed(itsBlocks, anId).toArray(new WorklistBlockDefinition[0]);
                break;
            case GetWorklist:
                anAnswer = itsWorklists.get(Integer.valueOf(anId.trim()));
                break;
            case GetListOfWorklists:
                anAnswer = listed(itsWorklists, anId).toArray(new WorklistDefinition[0]);
                break;
            case GetWorklistSummaries:
                anAnswer = summaries(theRequest.getParameter(Param.TYPE.name()), Boolean.parseBoolean(theRequest.getParameter(Param.USERS_ONLY.name())),
                    Boolean.parseBoolean(theRequest.getParameter(Param.ENABLED_ONLY.name())), theLogin).toArray(new WorklistDefinition[0]);
                break;
            case SaveBlock:
                WorklistBlockDefinition aBlock = (WorklistBlockDefinition) MPDeserializer.deserialize(body(theRequest), WorklistBlockDefinition.class);
                if (aBlock.getBlockID() <= 0) {
                    aBlock.setBlockID(Collections.max(itsBlocks.keySet(), Integer::compare) + 1);
                }
                itsBlocks.put(aBlock.getBlockID(), aBlock);
                anAnswer = aBlock.getBlockID();
                break;
            case SaveWorklist:
                WorklistDefinition aWorklist = (WorklistDefinition) MPDeserializer.deserialize(body(theRequest), WorklistDefinition.class);
                if (aWorklist.getId() <= 0) {
                    aWorklist.setId(Collections.max(itsWorklists.keySet(), Integer::compare) + 1);
                }
                itsWorklists.put(aWorklist.getId(), aWorklist);
                definitionChanged(aWorklist.getId());
                anAnswer = aWorklist.getId();
                break;
            case DeleteBlock:
                itsBlocks.remove(Integer.valueOf(anId.trim()));
                anAnswer = "OK";
                break;
            case DeleteWorklist:
                itsWorklists.remove(Integer.valueOf(anId.trim()));
                definitionChanged(Integer.parseInt(anId.trim()));
                anAnswer = "OK";
                break;
            case AssociateGroups:
                WorklistGroups aGroups = (WorklistGroups) MPDeserializer.deserialize(body(theRequest), WorklistGroups.class);
                itsGroups.put((Integer) field(aGroups, "id"), aGroups);
                anAnswer = "OK";
                break;
            case GetAssociatedGroups:
                WorklistGroups aNone = new WorklistGroups();
                aNone.setId(Integer.parseInt(anId.trim()));
                aNone.setGroups(new ArrayList<Integer>());
                anAnswer = itsGroups.getOrDefault(Integer.valueOf(anId.trim()), aNone);
                break;
            default:
                request(body(theRequest));
                anAnswer = "OK";
        }
        theResponse.setContentType("application/json; charset=UTF-8");
        String aText = anAnswer instanceof String || anAnswer instanceof Integer ? anAnswer.toString() : MPSerializer.serialize(anAnswer);
        theResponse.getOutputStream().write(aText.getBytes(StandardCharsets.UTF_8));
    }

    private static String body(HttpServletRequest theRequest) throws IOException {
        String aBody = new String(theRequest.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // the list actions send their ids as a form ("ID=1,2"), which Jetty has read as parameters
        return aBody.isEmpty() && theRequest.getParameter(Param.ID.name()) != null ? theRequest.getParameter(Param.ID.name()) : aBody;
    }

    /** @return the values whose ids theIds lists (comma-separated). */
    private static <T> List<T> listed(Map<Integer, T> theValues, String theIds) {
        List<T> aListed = new ArrayList<T>();
        for (String anId : String.valueOf(theIds).split(",")) {
            if (anId.trim().matches("\\d+") && theValues.containsKey(Integer.valueOf(anId.trim()))) {
                aListed.add(theValues.get(Integer.valueOf(anId.trim())));
            }
        }
        return aListed;
    }

    /**
     * @return the worklists of theType (all for none), enabled ones only if asked; a user's own only
     *         (saved by the user, associated with one of the user's groups, or with none) if asked.
     */
    private static List<WorklistDefinition> summaries(String theType, boolean isUsersOnly, boolean isEnabledOnly, String theLogin) throws IOException {
        List<Integer> aGroupIds = new ArrayList<Integer>();
        StandInServices.groupsOf(theLogin).forEach(aGroup -> aGroupIds.add(aGroup.getId()));
        List<WorklistDefinition> aWorklists = new ArrayList<WorklistDefinition>();
        for (WorklistDefinition aWorklist : itsWorklists.values()) {
            WorklistGroups aGroups = itsGroups.get(aWorklist.getId());
            boolean aUsers = aGroups == null || aGroups.getGroups() == null || aGroups.getGroups().isEmpty() || theLogin.equals(aWorklist.getUpdateUser())
                || !Collections.disjoint(aGroupIds, aGroups.getGroups());
            if ((theType == null || theType.equals(String.valueOf(aWorklist.getWorklistType()))) && (!isEnabledOnly || aWorklist.isEnabled())
                && (!isUsersOnly || aUsers)) {
                aWorklists.add(aWorklist);
            }
        }
        return aWorklists;
    }

    /**
     * @return the dictionary of worklistDictionary.json, with the statuses and dimensions of workflow.properties.
     */
    static WorklistDictionary dictionary() throws IOException {
        WorklistDictionary aDictionary = (WorklistDictionary) read("worklistDictionary.json", WorklistDictionary.class);
        Properties anActions = StandInData.properties("worklistActions.properties");
        Properties aWorkflow = StandInData.properties("workflow.properties");
        List<StatusDef> aStatuses = new ArrayList<StatusDef>();
        for (WorkflowStatusD aStatus : StandInData.beans(aWorkflow, "status", WorkflowStatusD.class)) {
            StatusDef aDefinition = new StatusDef();
            set(aDefinition, "id", aStatus.getStatusId());
            set(aDefinition, "statusID", aStatus.getStatusId());
            set(aDefinition, "name", aStatus.getDisplayName());
            set(aDefinition, "dimId", aStatus.getDimId().intValue());
            set(aDefinition, "displayOrder", aStatus.getDisplayOrder());
            set(aDefinition, "displayColor", aStatus.getDisplayColor());
            set(aDefinition, "displayInUI", "Y".equals(aStatus.getDisplayInList()));
            set(aDefinition, "defaultActions", StandInData.values(anActions, "status." + aStatus.getStatusId()).toArray(new String[0]));
            aStatuses.add(aDefinition);
        }
        List<StatusDimension> aDimensions = new ArrayList<StatusDimension>();
        for (WorkflowStatusDimension aDimension : StandInData.beans(aWorkflow, "dimension", WorkflowStatusDimension.class)) {
            StatusDimension aValue = new StatusDimension();
            set(aValue, "name", aDimension.getName());
            set(aValue, "id", aDimension.getDimId());
            set(aValue, "displayInUI", true);
            set(aValue, "canBeFiltered", Boolean.TRUE.equals(aDimension.isCanBeFiltered()));
            aDimensions.add(aValue);
        }
        set(aDictionary, "statuses", aStatuses.toArray(new StatusDef[0]));
        set(aDictionary, "dimensions", aDimensions.toArray(new StatusDimension[0]));
        return aDictionary;
    }

    /**
     * Answers a subscription request: a subscription (which names its worklist) is accepted and
     * sent its contents; another request (a ping, or an unsubscription, which the stand-in can't
     * tell apart) keeps the subscription alive and is answered with a ping reply.
     */
    private static void request(String theBody) throws IOException {
        if (theBody.contains("\"worklistID\"")) {
            SubscribeRequest aRequest = (SubscribeRequest) MPDeserializer.deserialize(theBody, SubscribeRequest.class);
            Subscription aSubscription = new Subscription(aRequest);
            itsSubscriptions.put(aRequest.getWorklistInstanceID(), aSubscription);
            SubscribeReply aReply = new SubscribeReply();
            set(aReply, "success", true);
            set(aReply, "pingIntervalInSecond", 20);
            send(aRequest, aReply);
            sendContent(aSubscription, true);
        } else {
            SubscribeRequest aPing = (SubscribeRequest) MPDeserializer.deserialize(theBody, SubscribeRequest.class);
            Subscription aSubscription = itsSubscriptions.get(String.valueOf(aPing.getWorklistInstanceID()));
            if (aSubscription != null) {
                aSubscription.itsPingTime = System.currentTimeMillis();
                send(aSubscription.itsRequest, new PingReply());
            }
        }
    }

    private static boolean send(SubscribeRequest theRequest, Object theMessage) {
        set(theMessage, "worklistInstanceID", theRequest.getWorklistInstanceID());
        return StandInNotifications.send(theRequest.getClientID(), SUBSCRIPTION, theMessage);
    }

    /**
     * Sends the exams of a subscription, and their count, when they differ from those sent last (or always).
     */
    private static void sendContent(Subscription theSubscription, boolean isAlways) throws IOException {
        SubscribeRequest aRequest = theSubscription.itsRequest;
        List<Exam> anExams = exams(aRequest.getFilters(), aRequest.getWorklistID());
        int aCount = anExams.size();
        if (aRequest.getMaxExams() > 0 && anExams.size() > aRequest.getMaxExams()) {
            anExams = anExams.subList(0, aRequest.getMaxExams());
        }
        String aContent = MPSerializer.serialize(anExams.toArray(new Exam[0]));
        synchronized (theSubscription) {
            if (!isAlways && aContent.equals(theSubscription.itsSentContent)) {
                return;
            }
            theSubscription.itsSentContent = aContent;
        }
        Set<String> aKeys = new HashSet<String>();
        anExams.forEach(anExam -> aKeys.add(anExam.getKey()));
        for (String aKey : theSubscription.itsSentKeys) {
            if (!aKeys.contains(aKey)) {
                ExamRemoved aRemoved = new ExamRemoved();
                set(aRemoved, "examKey", aKey);
                send(aRequest, aRemoved);
            }
        }
        theSubscription.itsSentKeys = aKeys;
        if (!aRequest.isForCount()) {
            ExamContent aMessage = new ExamContent();
            set(aMessage, "exams", anExams.toArray(new Exam[0]));
            set(aMessage, "worklistExamCount", aCount);
            set(aMessage, "overLimit", aCount > anExams.size());
            send(aRequest, aMessage);
        }
        ExamCount aCountMessage = new ExamCount();
        set(aCountMessage, "worklistExamCount", aCount);
        if (!send(aRequest, aCountMessage)) {
            itsSubscriptions.remove(aRequest.getWorklistInstanceID());
        }
    }

    /** Drops the subscriptions of a changed worklist and tells its clients. */
    private static void definitionChanged(int theWorklistId) {
        Set<String> aClientIds = new HashSet<String>();
        for (Subscription aSubscription : new ArrayList<Subscription>(itsSubscriptions.values())) {
            aClientIds.add(aSubscription.itsRequest.getClientID());
            if (aSubscription.itsRequest.getWorklistID() == theWorklistId) {
                itsSubscriptions.remove(aSubscription.itsRequest.getWorklistInstanceID());
            }
        }
        WorklistDefChanged aMessage = new WorklistDefChanged();
        set(aMessage, "affectedWorklistID", theWorklistId);
        set(aMessage, "eventID", UUID.randomUUID().toString());
        set(aMessage, "unsubscribedWorklistInstanceID", new ArrayList<String>());
        for (String aClientId : aClientIds) {
            StandInNotifications.send(aClientId, SUBSCRIPTION, aMessage);
        }
    }

    /** Every CHECK_MILLIS: drops the subscriptions no longer pinged, and sends those whose exams changed. */
    private static void checkSubscriptions() {
        while (true) {
            try {
                Thread.sleep(CHECK_MILLIS);
                for (Subscription aSubscription : itsSubscriptions.values()) {
                    if (System.currentTimeMillis() - aSubscription.itsPingTime > SUBSCRIPTION_MILLIS) {
                        itsSubscriptions.remove(aSubscription.itsRequest.getWorklistInstanceID());
                    } else {
                        sendContent(aSubscription, false);
                    }
                }
            } catch (InterruptedException anException) {
                return;
            } catch (Exception anException) {
                itsLogger.warn("Worklist subscription check failed", anException);
            }
        }
    }

    /** @return the worklist of the id, or null. */
    static WorklistDefinition worklist(int theId) {
        return itsWorklists.get(theId);
    }

    /**
     * @return the exams of the studies of the study store that meet theFilters or are associated
     *         with the worklist, latest first, each with the count of its priors (StandInExam).
     */
    static List<Exam> exams(FilterSet theFilters, int theWorklistId) throws IOException {
        List<Exam> anExams = new ArrayList<Exam>();
        List<Study> aStudies = StandInStudyFiles.storedStudies();
        for (Study aStudy : aStudies) {
            String anExamKey = aStudy.getKeyIdentifier();
            StudyStatus[] aStatuses = StandInWorkflowStatus.studyStatuses(anExamKey);
            if (theFilters == null || matches(theFilters, aStudy, aStatuses) || StandInWorklistAssociation.isAssociated(theWorklistId, anExamKey)) {
                Exam anExam = exam(aStudy, aStatuses);
                anExam.setValue(Exam.Tag.PriorCount, StandInExam.priors(aStudies, aStudy).size());
                anExams.add(anExam);
            }
        }
        anExams.sort((anExam, anOther) -> Long.compare(anOther.getLongValue(Exam.Tag.StudyDateTimeLong, 0), anExam.getLongValue(Exam.Tag.StudyDateTimeLong, 0)));
        return anExams;
    }

    /** The name of the dictionary's modality of the id theValue (the block editor saves ids), else theValue (a name). */
    private static String modalityName(String theValue) {
        try {
            for (MappedValue aModality : dictionary().getModalities()) {
                if (String.valueOf(aModality.getId()).equals(theValue)) {
                    return aModality.getName();
                }
            }
        } catch (IOException anException) {
            throw new UncheckedIOException(anException);
        }
        return theValue;
    }

    private static boolean matches(FilterSet theFilters, Study theStudy, StudyStatus[] theStatuses) {
        String[][] aTexts = {
            {theFilters.getStringFilter(FilterSet.StringTag.PatientName), theStudy.getPatientDicomName()},
            {theFilters.getStringFilter(FilterSet.StringTag.PatientID), theStudy.getPatientid()},
            {theFilters.getStringFilter(FilterSet.StringTag.AccessionNumber), theStudy.getAccessionnumber()},
            {theFilters.getStringFilter(FilterSet.StringTag.StudyDescription), theStudy.getStudydescription()},
            {theFilters.getStringFilter(FilterSet.StringTag.PatientAge), theStudy.getPatientage()}};
        for (String[] aText : aTexts) {
            if (aText[0] != null && !aText[0].trim().isEmpty() && (aText[1] == null || !pattern(aText[0]).matcher(aText[1]).matches())) {
                return false;
            }
        }
        Object[][] aValues = {
            {FilterSet.MultiValueTag.Modality, theStudy.getModalitiesInStudy()},
            {FilterSet.MultiValueTag.Station, theStudy.getStationname()},
            {FilterSet.MultiValueTag.ReferringPhysician, theStudy.getReferphysician()},
            {FilterSet.MultiValueTag.ReadingPhysician, theStudy.getReadingphysician()},
            {FilterSet.MultiValueTag.PtIDIssuer, theStudy.getPtIdIssuer()}};
        for (Object[] aValue : aValues) {
            MultiValueFilter aFilter = theFilters.getMultiValueFilter((FilterSet.MultiValueTag) aValue[0]);
            if (aFilter != null && aFilter.getValues() != null && aFilter.getValues().length > 0) {
                List<String> aStudyValues = Arrays.asList(String.valueOf(aValue[1]).toUpperCase().split("[\\\\,]+\\s*"));
                boolean anyOf = false;
                for (String aWanted : aFilter.getValues()) {
                    anyOf |= aStudyValues.contains(String.valueOf(aValue[0] == FilterSet.MultiValueTag.Modality ? modalityName(aWanted) : aWanted).toUpperCase());
                }
                if (anyOf != aFilter.isInclude()) {
                    return false;
                }
            }
        }
        // the groups of status filters are joined with "or", the filters of a group with "and"
        StatusFilter[][] aGroups = theFilters.getStatusFilters();
        if (aGroups == null || aGroups.length == 0) {
            return true;
        }
        for (StatusFilter[] aGroup : aGroups) {
            boolean anAll = true;
            for (StatusFilter aFilter : aGroup) {
                anAll &= matches(aFilter, theStatuses);
            }
            if (anAll) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(StatusFilter theFilter, StudyStatus[] theStatuses) {
        String aCurrent = null;
        for (StudyStatus aStatus : theStatuses) {
            if (aStatus.getDimensionId() == theFilter.getDimensionID()) {
                aCurrent = aStatus.getStatus();
            }
        }
        boolean anyOf = false;
        for (StatusFilterItem anItem : theFilter.getStatuses() == null ? new StatusFilterItem[0] : theFilter.getStatuses()) {
            anyOf |= anItem.getId().equals(aCurrent);
        }
        return anyOf == theFilter.isInclude();
    }

    /** A filter value with the wildcards * and ?, matched from the start of the value. */
    private static Pattern pattern(String theValue) {
        StringBuilder aRegex = new StringBuilder();
        for (char aChar : theValue.trim().toCharArray()) {
            aRegex.append(aChar == '*' ? ".*" : aChar == '?' ? "." : Pattern.quote(String.valueOf(aChar)));
        }
        return Pattern.compile(aRegex + ".*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /** @return the exam of a study, keyed "S:<StudyInstanceUID>". */
    static Exam exam(Study theStudy, StudyStatus[] theStatuses) {
        Exam anExam = new Exam(theStudy.getStudyinstanceuid());
        set(anExam, "key", "S:" + theStudy.getStudyinstanceuid());
        anExam.setValue(Exam.Tag.AccessionNumber, theStudy.getAccessionnumber());
        anExam.setValue(Exam.Tag.PatientName, theStudy.getPatientDicomName());
        anExam.setValue(Exam.Tag.PatientID, theStudy.getPatientid());
        anExam.setValue(Exam.Tag.IPID, theStudy.getPtIdIssuer());
        anExam.setValue(Exam.Tag.BirthDate, theStudy.getPatientbirthdate());
        anExam.setValue(Exam.Tag.PatientAge, theStudy.getPatientage());
        anExam.setValue(Exam.Tag.PatientSex, theStudy.getPatientsex());
        anExam.setValue(Exam.Tag.Procedure, theStudy.getStudydescription());
        anExam.setValue(Exam.Tag.RefPhysician, theStudy.getReferphysician());
        anExam.setValue(Exam.Tag.ReadingPhysician, theStudy.getReadingphysician());
        anExam.setValue(Exam.Tag.InstitutionName, theStudy.getDicomInstitutionName());
        anExam.setValue(Exam.Tag.TorvodorState, theStudy.getAmicasstate());
        anExam.setValue(Exam.Tag.ImageCount, theStudy.getNumstudyimages());
        anExam.setValue(Exam.Tag.ViewImageCount, theStudy.getNstudyviewimages());
        anExam.setValue(Exam.Tag.ViewSeriesCount, theStudy.getNstudyviewseries());
        String aDateTime = String.valueOf(theStudy.getStudydate()) + (String.valueOf(theStudy.getStudytime()) + "000000").substring(0, 6);
        if (aDateTime.matches("\\d{14}")) {
            LocalDateTime aTime = LocalDateTime.parse(aDateTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            anExam.setValue(Exam.Tag.StudyDateTimeLong, aTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        anExam.setModalities(String.valueOf(theStudy.getModalitiesInStudy()).split("[\\\\,]+"));
        anExam.setStationNames(new String[] {theStudy.getStationname()});
        List<ExamStatus> aStatuses = new ArrayList<ExamStatus>();
        for (StudyStatus aStatus : theStatuses) {
            aStatuses.add(new ExamStatus(aStatus.getStatus(), aStatus.getNote(), aStatus.getUserId(), aStatus.getDimensionId(), 0, aStatus.getUserId()));
        }
        anExam.setStatuses(aStatuses.toArray(new ExamStatus[0]));
        for (int anIndex = 1; theStudy.getCustomTag() != null && anIndex <= 10; anIndex++) {
            anExam.setValue(Exam.Tag.valueOf("CustomTag" + anIndex), field(theStudy.getCustomTag(), "customTag" + anIndex));
        }
        return anExam;
    }

    /** Sets a field, of the object's class or a superclass, that has no setter. */
    static void set(Object theObject, String theName, Object theValue) {
        try {
            field(theObject.getClass(), theName).set(theObject, theValue);
        } catch (ReflectiveOperationException anException) {
            throw new IllegalStateException("Cannot set " + theName, anException);
        }
    }

    static Object field(Object theObject, String theName) {
        try {
            return field(theObject.getClass(), theName).get(theObject);
        } catch (ReflectiveOperationException anException) {
            throw new IllegalStateException("Cannot read " + theName, anException);
        }
    }

    private static Field field(Class<?> theClass, String theName) throws NoSuchFieldException {
        for (Class<?> aClass = theClass; aClass != null; aClass = aClass.getSuperclass()) {
            for (Field aField : aClass.getDeclaredFields()) {
                if (aField.getName().equals(theName)) {
                    aField.setAccessible(true);
                    return aField;
                }
            }
        }
        throw new NoSuchFieldException(theName);
    }
}
