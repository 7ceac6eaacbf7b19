/*
 * Logs in and looks up the technologist's provider ID, grants that provider access to the CT, and
 * parses the returned HTML page with the same parser the dialog uses. It then checks the access
 * through the providers and groups lists and takes back both the user grant and the group grant. A
 * second test feeds the parser a hand-built page, with no server involved, to check that each
 * parsed row keeps its own ID, login and address.
 */
package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.ui.common.HtmlParser;
import com.torvodor.viewer.synth.ui.common.ParseGroupAndPhysicianTableData;
import com.torvodor.viewer.synth.ui.model.PhysicianAccessData;

import java.io.StringReader;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The Grant Access dialog's calls: the technologist, found among the providers, is granted the CT (with the
 * technologist's group), the answer page lists the technologist as the dialog parses it, and the study's
 * physicians and groups with access say so again until the grant is taken back.
 */
public class GrantAccessTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void grantIsListedUntilTakenBack() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        AccessControlServiceClient aClient = new AccessControlServiceClient(new ServerContext(aServerURL));
        String aStudy = "1.2.826.0.1.3680043.2.1143.1001";
        // The -1 stays only if no provider has the login technologist; with several matches, the
        // last one wins.
        int aTechnologist = -1;
        for (ProviderWS aProvider : aClient.getAllProviders()) {
            if ("technologist".equals(aProvider.getLogin())) {
                aTechnologist = aProvider.getId();
            }
        }
        // The answer is an HTML page rather than a data object, which is why it is parsed next.
        String aPage = aClient.assignUserAccess(aTechnologist, "MRN1001", "MAIN", "ACC2001", aStudy, "for QC", true);
        ParseGroupAndPhysicianTableData aParsed = new ParseGroupAndPhysicianTableData();
        new HtmlParser().getParser().parse(new StringReader(aPage), aParsed, true);
        List<PhysicianAccessData> aListed = aParsed.getPhysicianAccessList();
        assertEquals(1, aListed.size());
        // Login and ID are joined into one string, so a mismatch in either shows both in the
        // failure message.
        assertEquals("technologist " + aTechnologist, aListed.get(0).getLogin() + " " + aListed.get(0).getId());

        assertEquals("technologist", aClient.getProvidersWithAccessToExam("MRN1001", "MAIN", "ACC2001", aStudy).get(0).getLogin());
        assertEquals("Technologists", aClient.getGroupsWithAccessToExam("MRN1001", "MAIN", "ACC2001", aStudy, true).get(0).getName());
        // A study of another patient lists no providers, so the grant stays on the one exam it was
        // made for.
        assertEquals(0, aClient.getProvidersWithAccessToExam("MRN1002", "MAIN", "ACC2003", "1.2.826.0.1.3680043.2.1143.1003").size());

        aClient.unAssignUserAccess(aTechnologist, "MRN1001", "MAIN", "ACC2001", aStudy, null);
        // The group grant that came with the user grant is taken back on its own; without this
        // call the groups list below would still show the group.
        aClient.unAssignGroupAccessToExam(2, "MRN1001", "MAIN", "ACC2001", java.util.Collections.singletonList(aStudy));
        assertEquals(0, aClient.getProvidersWithAccessToExam("MRN1001", "MAIN", "ACC2001", aStudy).size());
        assertEquals(0, aClient.getGroupsWithAccessToExam("MRN1001", "MAIN", "ACC2001", aStudy, true).size());
    }

    /** The dialog's list of physicians with access: each physician with the address of that physician's row. */
    @Test
    public void eachListedPhysicianHasItsOwnAddress() throws Exception {
        // The first number fills the checkbox's id attribute and the second its value. The next
        // two cells take the login and the name, and the last cell takes the address after three
        // empty cells.
        String aRow = "<tr><td><input type=\"checkbox\" id=\"%d\" name=\"checkedUserIdsForUnassignment\" value=\"%d\"></td>"
                + "<td>%s</td><td>%s</td><td></td><td></td><td></td><td>%s</td></tr>";
        // With the format arguments 2, 8, "asmith", the second row gets id="2" value="8", and the
        // check below expects ID 8, so the listed ID is taken from the checkbox's value. The
        // trailing one-cell row and the empty groups table must add no physician, since exactly
        // two are expected.
        String aPage = "<html><body><form>Physicians with Access:<table>" + String.format(aRow, 1, 7, "jdoe", "Doe, John", "1 Main St")
                + String.format(aRow, 2, 8, "asmith", "Smith, Ann", "2 Oak Ave")
                + "<tr><td></td></tr></table>Existing Groups:<table></table>Search for Physician(s) to Grant Access:</form></body></html>";
        ParseGroupAndPhysicianTableData aParsed = new ParseGroupAndPhysicianTableData();
        new HtmlParser().getParser().parse(new StringReader(aPage), aParsed, true);
        List<PhysicianAccessData> aListed = aParsed.getPhysicianAccessList();
        assertEquals(2, aListed.size());
        assertEquals("8 asmith 2 Oak Ave", aListed.get(1).getId() + " " + aListed.get(1).getLogin() + " " + aListed.get(1).getAddress());
        // The first row keeps its own address rather than the second row's.
        assertEquals("1 Main St", aListed.get(0).getAddress());
    }
}
