/*
 * Stand-in for the PACS server, which can't be had here: the CredentialService operation that the user profile
 * editor calls, answering from the data file profiles.properties (StandInData). The server (StandInPacsServer)
 * publishes the class on the project's own service interface; an operation that the class doesn't hold answers
 * with a fault.
 */
package stubs.pacs;

import java.io.IOException;
import java.util.List;

/** CredentialService: the licensure regions of profiles.properties ("regions", comma-separated). */
public class StandInCredential {
    public List<String> getAllLicensureRegions() throws IOException {
        return StandInData.values(StandInData.properties("profiles.properties"), "regions");
    }
}
