/*
 * Stand-in for the PACS server, which can't be had here: the SOAP operations that the viewer's
 * start, its study search and the opening of a study call, one class a service, answering from the data files (StandInData). The server
 * (StandInPacsServer) publishes each class on the project's own service interface; an operation
 * that a class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.models.Study;
import com.torvodor.util.MPSerializer;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.Location;
import com.torvodor.viewer.remote.client.ExamIdentifier;
import com.torvodor.viewer.remote.client.Name;
import com.torvodor.viewer.remote.client.PatientClassD;
import com.torvodor.viewer.remote.client.PtIDIssuer;
import com.torvodor.viewer.remote.client.RadiantStatus;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.Specialty;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.remote.client.UserDetails;
import com.torvodor.viewer.remote.client.WfPriorityD;
import com.torvodor.viewer.remote.client.WorkFlowStatus;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.zennerel.pacs.services.BasicUserProperties;
import com.zennerel.pacs.services.ConfigurationDto;
import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroDto;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.ReaderLocation;
import com.zennerel.pacs.services.SettingDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;

public class StandInServices {

    /** users.properties: "<login>.password", "<login>.groups", "<login>.firstName" ... */
    static Properties users() throws IOException {
        return StandInData.properties("users.properties");
    }

    static List<String> logins() throws IOException {
        List<String> aLogins = new ArrayList<String>();
        for (String aKey : users().stringPropertyNames()) {
            if (aKey.endsWith(".password")) {
                aLogins.add(aKey.substring(0, aKey.length() - ".password".length()));
            }
        }
        return aLogins;
    }

    static List<GroupWS> groupsOf(String theLogin) throws IOException {
        List<String> aNames = StandInData.values(users(), theLogin + ".groups");
        List<GroupWS> aGroups = new ArrayList<GroupWS>();
        for (GroupWS aGroup : StandInData.beans(StandInData.properties("groups.properties"), "group", GroupWS.class)) {
            if (aNames.contains(aGroup.getName())) {
                aGroups.add(aGroup);
            }
        }
        return aGroups;
    }

    /** The settings of the keys "thePrefix.<id>" of preferences.properties; final ones are listed under "final.thePrefix". */
    static <T extends SettingDto> List<T> settings(String thePrefix, Class<T> theType, String theSource) throws Exception {
        Properties aPreferences = StandInData.properties("preferences.properties");
        List<String> aFinalIds = StandInData.values(aPreferences, "final." + thePrefix);
        List<T> aSettings = new ArrayList<T>();
        for (String aKey : new TreeSet<String>(aPreferences.stringPropertyNames())) {
            if (aKey.startsWith(thePrefix + ".")) {
                T aSetting = theType.getDeclaredConstructor().newInstance();
                aSetting.setId(aKey.substring(thePrefix.length() + 1));
                aSetting.setName(aSetting.getId());
                aSetting.setValue(aPreferences.getProperty(aKey));
                aSetting.setSource(theSource);
                aSetting.setFinal(aFinalIds.contains(aSetting.getId()));
                aSettings.add(aSetting);
            }
        }
        return aSettings;
    }

    /** ServerConfigurationService: the server property files under server/. */
    public static class ServerConfiguration {
        public String getTorvodorServerProperties() throws IOException {
            return StandInData.serverPropertyFile("TorvodorServer.properties");
        }

        public String getServerPropertyFile(String thePropertyFileName) throws IOException {
            return StandInData.serverPropertyFile(thePropertyFileName);
        }

        public String getViewerVersionOnServer() throws IOException {
            return StandInData.properties("standin.properties").getProperty("viewerVersion");
        }

        public boolean isRetrieveEnabled() throws IOException {
            return Boolean.parseBoolean(StandInData.properties("standin.properties").getProperty("retrieveEnabled"));
        }
    }

    /** ProviderService (also behind the viewer's AccessControlServiceClient): users and groups. */
    public static class Provider {
        public String getClientInfo() throws IOException {
            String aLogin = StandInPacsServer.currentUser();
            Properties aClientInfo = new Properties();
            aClientInfo.setProperty("ClientID", aLogin);
            for (String aKey : new String[] {"ClientLogEncryptionKey", "ClientStoreEncryptionKey"}) {
                String aValue = users().getProperty(aLogin + "." + aKey);
                if (aValue != null) {
                    aClientInfo.setProperty(aKey, aValue);
                }
            }
            return MPSerializer.serialize(aClientInfo);
        }

        public List<GroupWS> getAllGroups() throws IOException {
            return StandInData.beans(StandInData.properties("groups.properties"), "group", GroupWS.class);
        }

        public List<GroupWS> getGroupsForUser(String theUserName) throws IOException {
            return groupsOf(theUserName);
        }

        public User getCurrentUser() throws IOException {
            String aLogin = StandInPacsServer.currentUser();
            User aUser = StandInData.bean(users(), aLogin, User.class);
            aUser.setLogin(aLogin);
            aUser.setNormalizedLogin(aLogin.toLowerCase());
            return aUser;
        }
    }

    /** TemplatedUserManagementService: privileges (of the user's groups and the user) and preferences. */
    public static class TemplatedUserManagement {
        public List<PrivilegeDto> getUserPrivileges(String theLogin) throws IOException {
            Properties aPrivileges = StandInData.properties("privileges.properties");
            Set<String> aSources = new LinkedHashSet<String>();
            for (GroupWS aGroup : groupsOf(theLogin)) {
                aSources.add(aGroup.getName());
            }
            aSources.add(theLogin);
            List<PrivilegeDto> aList = new ArrayList<PrivilegeDto>();
            for (String aSource : aSources) {
                for (String anId : StandInData.values(aPrivileges, aSource)) {
                    PrivilegeDto aPrivilege = new PrivilegeDto();
                    aPrivilege.setId(anId);
                    aPrivilege.setName(anId);
                    aPrivilege.setSource(aSource);
                    aList.add(aPrivilege);
                }
            }
            return aList;
        }

        public List<ConfigurationDto> getSiteConfigurations(int theSiteId) throws Exception {
            return settings("site." + theSiteId, ConfigurationDto.class, "site");
        }

        public List<PreferenceDto> getUserPreferences(String theLogin) throws Exception {
            return settings("user." + theLogin, PreferenceDto.class, theLogin);
        }
    }

    /** UserProfileManagementService: the user profiles "<login>.profile.<field>" of users.properties. */
    public static class UserProfileManagement {
        /**
         * The log-in of a user at a workstation: the user's profile, with its reading status and the
         * reader location of that workstation, if the profile has one.
         */
        public BasicUserProperties updateUserProperties(String theLogin, XMLGregorianCalendar theTime, Boolean theReadingStatus, String theHostName) throws IOException {
            BasicUserProperties aProfile = StandInData.bean(users(), theLogin + ".profile", BasicUserProperties.class);
            aProfile.setLogin(theLogin);
            aProfile.setReadingStatus(theReadingStatus);
            aProfile.setReaderLocationsExists(!aProfile.getAllReaderLocations().isEmpty());
            for (ReaderLocation aLocation : aProfile.getAllReaderLocations()) {
                if (aLocation.getHostName() != null && aLocation.getHostName().equalsIgnoreCase(theHostName)) {
                    aProfile.setMatchedReaderLocation(aLocation);
                    aProfile.setUserReaderLocation(aLocation.getId());
                    aProfile.setUserReaderLocationName(aLocation.getName());
                    aProfile.setUserReaderLocationHostName(aLocation.getHostName());
                }
            }
            return aProfile;
        }

        public boolean canUserChangePassword(String theLogin) throws IOException {
            return Boolean.parseBoolean(users().getProperty(theLogin + ".canChangePassword"));
        }
    }

    /** IMUserDetailService. */
    public static class IMUserDetail {
        public boolean isIMGroupActive() throws IOException {
            return Boolean.parseBoolean(users().getProperty(StandInPacsServer.currentUser() + ".imGroupActive"));
        }
    }

    /** CustomTagIntegrationService: the display names "customTag.1", "customTag.2" ... */
    public static class CustomTagIntegration {
        public List<String> getCustomTagConfigValues() throws IOException {
            Properties aTags = StandInData.properties("customTags.properties");
            List<String> aNames = new ArrayList<String>();
            for (int anIndex = 1; aTags.containsKey("customTag." + anIndex); anIndex++) {
                aNames.add(aTags.getProperty("customTag." + anIndex));
            }
            return aNames;
        }
    }

    /** RISIntegrationService: the lists of ris.properties. */
    public static class RISIntegration {
        public List<Location> getLocation() throws IOException {
            return StandInData.beans(StandInData.properties("ris.properties"), "location", Location.class);
        }

        public List<PatientClassD> getPatientClasses() throws IOException {
            return StandInData.beans(StandInData.properties("ris.properties"), "patientClass", PatientClassD.class);
        }

        public List<WfPriorityD> getAllHL7OrderPriority() throws IOException {
            return StandInData.beans(StandInData.properties("ris.properties"), "orderPriority", WfPriorityD.class);
        }

        public List<Specialty> getAllHL7ReadingPool() throws IOException {
            return StandInData.beans(StandInData.properties("ris.properties"), "readingPool", Specialty.class);
        }

        public List<RadiantStatus> getAllHL7OrderStatus() throws IOException {
            return StandInData.beans(StandInData.properties("ris.properties"), "orderStatus", RadiantStatus.class);
        }

        public List<PtIDIssuer> getPtIDIssuers() throws IOException {
            return StandInData.beans(StandInData.properties("ris.properties"), "ptIdIssuer", PtIDIssuer.class);
        }
    }

    /** WorkflowStatusService: the statuses of workflow.properties and the users. */
    public static class WorkflowStatus {
        public List<WorkflowStatusD> getAllWorkFlowStatusDimensionForceComment() throws IOException {
            return StandInData.beans(StandInData.properties("workflow.properties"), "status", WorkflowStatusD.class);
        }

        public WorkflowStatusD getWorkflowStatus(String theStatusId) throws IOException {
            for (WorkflowStatusD aStatus : getAllWorkFlowStatusDimensionForceComment()) {
                if (aStatus.getStatusId().equals(theStatusId)) {
                    return aStatus;
                }
            }
            return null;
        }

        public List<WorkflowStatusDimension> getAllDimensions() throws IOException {
            List<WorkflowStatusDimension> aDimensions = StandInData.beans(StandInData.properties("workflow.properties"), "dimension", WorkflowStatusDimension.class);
            for (WorkflowStatusDimension aDimension : aDimensions) {
                for (WorkflowStatusD aStatus : getAllWorkFlowStatusDimensionForceComment()) {
                    if (aStatus.getDimId().intValue() == aDimension.getDimId()) {
                        aDimension.getWorkflowStatuses().add(aStatus);
                    }
                }
            }
            return aDimensions;
        }

        public List<WorkFlowStatus> getAllWorkflowStatusDimensionAndColorStatus() throws IOException {
            return StandInData.beans(StandInData.properties("workflow.properties"), "colorStatus", WorkFlowStatus.class);
        }

        public List<String> getAllWorkflowStatusDimensionNames() throws IOException {
            return StandInData.values(StandInData.properties("workflow.properties"), "dimensionNames");
        }

        public WorkflowStatusUpdateBean getAllStatusDimensionsNoStudy() throws IOException {
            return StandInData.bean(StandInData.properties("workflow.properties"), "noStudy", WorkflowStatusUpdateBean.class);
        }

        /** The dimensions offered without a study, for the study of studies.properties with theStudyUid. */
        public WorkflowStatusUpdateBean getAllStatusDimensionsForStudy(String theStudyUid) throws IOException {
            WorkflowStatusUpdateBean aBean = getAllStatusDimensionsNoStudy();
            for (Study aStudy : StandInData.beans(StandInData.properties("studies.properties"), "study", Study.class)) {
                if (aStudy.getStudyinstanceuid().equals(theStudyUid)) {
                    aBean.setStudyInstanceUID(theStudyUid);
                    aBean.setPatientID(aStudy.getPatientid());
                    aBean.setPtIDIssuer(aStudy.getPtIdIssuer());
                    aBean.setAccessionNumber(aStudy.getAccessionnumber());
                    aBean.setModality(aStudy.getModalitiesInStudy());
                }
            }
            return aBean;
        }

        public List<UserDetails> getUserDetails() throws IOException {
            List<UserDetails> aDetails = new ArrayList<UserDetails>();
            for (String aLogin : logins()) {
                UserDetails aDetail = new UserDetails();
                aDetail.setLoginName(aLogin);
                aDetail.setName(StandInData.bean(users(), aLogin, Name.class));
                aDetails.add(aDetail);
            }
            return aDetails;
        }
    }

    /** MacroMgmtService: the macros "<user>.macro.N..." and custom commands "customCommand.N..." of macros.properties. */
    public static class MacroMgmt {
        public List<MacroDto> getAllMacroList(String theUserId) throws IOException {
            return StandInData.beans(StandInData.properties("macros.properties"), theUserId + ".macro", MacroDto.class);
        }

        public List<MacroCustomCommand> getCustomCommands() throws IOException {
            return StandInData.beans(StandInData.properties("macros.properties"), "customCommand", MacroCustomCommand.class);
        }
    }

    /** StudyCommentService: the jailed studies of studies.properties; the stand-in holds no comments. */
    public static class StudyComment {
        public void getLatestCommentsAndJailedImageStudies(List<ExamIdentifier> theExams, Holder<List<SharedComment>> theLatestComments, Holder<List<String>> theJailedStudies) throws IOException {
            List<String> aJailed = StandInData.values(StandInData.properties("studies.properties"), "jailedStudies");
            theLatestComments.value = new ArrayList<SharedComment>();
            theJailedStudies.value = new ArrayList<String>();
            for (ExamIdentifier anExam : theExams) {
                if (aJailed.contains(anExam.getStudyInstanceUid())) {
                    theJailedStudies.value.add(anExam.getStudyInstanceUid());
                }
            }
        }
    }

    public static class QCOperation {
        public String getPendingQCReason(String theStudyInstanceUID) throws IOException {
            return StandInData.properties("studies.properties").getProperty("pendingQCReason." + theStudyInstanceUID, "");
        }
    }

    public static class Exam {
        public Integer getDefaultReportServletReportCount(String theAccessionNumber) throws IOException {
            for (Study aStudy : StandInData.beans(StandInData.properties("studies.properties"), "study", Study.class)) {
                if (aStudy.getAccessionnumber().equals(theAccessionNumber)) {
                    return aStudy.getReportCount();
                }
            }
            return 0;
        }
    }
}
