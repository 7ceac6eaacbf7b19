/*
 * Stand-in for the PACS server, which can't be had here: the UserPreferencesAccessService operations
 * that the viewer's start calls, answering from the data files (StandInData). The server
 * (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import java.io.IOException;

/** UserPreferencesAccessService: the warning of a user mapped to several groups. */
public class StandInUserPreferencesAccess {

    /** Whether the calling user is mapped to more than one group of users.properties. */
    public boolean isLDAPUserGroupMappingWarningRequired() throws IOException {
        return StandInData.values(StandInServices.users(), StandInPacsServer.currentUser() + ".groups").size() > 1;
    }

    /** How long the warning shows, in milliseconds: ldapUserGroupMappingWarningTimeout of standin.properties. */
    public int getLDAPUserGroupMappingWarningTimeout() throws IOException {
        return Integer.parseInt(StandInData.properties("standin.properties").getProperty("ldapUserGroupMappingWarningTimeout", "0").trim());
    }
}
