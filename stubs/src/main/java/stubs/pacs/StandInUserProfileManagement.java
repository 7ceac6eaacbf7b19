/*
 * Stand-in for the PACS server, which can't be had here: the UserProfileManagementService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.zennerel.pacs.services.BasicUserProperties;
import com.zennerel.pacs.services.ReaderLocation;

import java.io.IOException;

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
}
