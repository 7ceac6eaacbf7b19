/*
 * Stand-in for the PACS server, which can't be had here: the UserProfileManagementService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.zennerel.pacs.services.BasicUserProperties;
import com.zennerel.pacs.services.ReaderLocation;
import com.zennerel.pacs.services.UserProfile;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.datatype.XMLGregorianCalendar;

/** UserProfileManagementService: the user profiles "<login>.profile.<field>" of users.properties. */
public class StandInUserProfileManagement {
    /**
     * The log-in of a user at a workstation: the user's profile, with its reading status and the
     * reader location of that workstation, if the profile has one.
     */
    public BasicUserProperties updateUserProperties(String theLogin, XMLGregorianCalendar theTime, Boolean theReadingStatus, String theHostName) throws IOException {
        BasicUserProperties aProfile = StandInData.bean(StandInServices.users(), theLogin + ".profile", BasicUserProperties.class);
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
        return Boolean.parseBoolean(StandInServices.users().getProperty(theLogin + ".canChangePassword"));
    }

    /** The profiles saved by the management screen, by login (kept while the server runs). */
    private static final Map<String, UserProfile> itsSavedProfiles = new ConcurrentHashMap<String, UserProfile>();

    /** The saved profile of a user, else the one of users.properties ("<login>.firstName", "<login>.lastName"...). */
    public UserProfile getUserProfile(String theLogin) throws IOException {
        UserProfile aProfile = itsSavedProfiles.get(theLogin);
        if (aProfile == null) {
            aProfile = StandInData.bean(StandInServices.users(), theLogin, UserProfile.class);
            aProfile.setLogin(theLogin);
        }
        return aProfile;
    }

    public boolean updateUserProfile(UserProfile theProfile) {
        itsSavedProfiles.put(theProfile.getLogin(), theProfile);
        return true;
    }

    public boolean saveUserProfile(UserProfile theProfile) {
        return updateUserProfile(theProfile);
    }

    /** The calling user closed the viewer: kept in the server's event log (StandInTorvodorEvent). */
    public void fireUserLogoutEvent() {
        StandInTorvodorEvent.log("UserLogout", StandInPacsServer.currentUser(), "-", "");
    }
}
