/*
 * Stand-in for the PACS server, which can't be had here: the WorklistService operations that the
 * viewer's worklist calls, answering from the data files (StandInData) and the studies' latest
 * assign and remove events of the worklists that StandInWorklistAssociation keeps. The server
 * (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.torvodor.util.PrivilegeNameConstants;
import com.torvodor.viewer.remote.client.WorklistLinkHistoryArray;
import com.zennerel.pacs.services.PrivilegeDto;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

/** WorklistService. */
public class StandInWorklist {

    /** The user's worklist privileges as properties text: username, voiceclip and ortholink. */
    public String getPrivilegeInfo() throws IOException {
        String aLogin = StandInPacsServer.currentUser();
        Properties anInfo = new Properties();
        anInfo.setProperty("username", aLogin);
        anInfo.setProperty("voiceclip", "false");
        anInfo.setProperty("ortholink", "false");
        for (PrivilegeDto aPrivilege : new StandInTemplatedUserManagement().getUserPrivileges(aLogin)) {
            if (PrivilegeNameConstants.VW_CANUSEORTHOLINK.equals(aPrivilege.getId())) {
                anInfo.setProperty("ortholink", "true");
            } else if (aPrivilege.getId().contains("voiceclip")) {
                anInfo.setProperty("voiceclip", "true");
            }
        }
        StringWriter aText = new StringWriter();
        anInfo.store(aText, null);
        return aText.toString();
    }

    /** The latest assign or remove event of each worklist for the study ("S") or accession ("A"). */
    public WorklistLinkHistoryArray getLatestAssignRemoveEvents(String thePatientId, String thePtIdIssuer, String theOrderKey, String theOrderKeyType) {
        return StandInWorklistAssociation.events(thePatientId, thePtIdIssuer, theOrderKey, theOrderKeyType);
    }
}
