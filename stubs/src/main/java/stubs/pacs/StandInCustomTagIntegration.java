/*
 * Stand-in for the PACS server, which can't be had here: the CustomTagIntegrationService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** CustomTagIntegrationService: the display names "customTag.1", "customTag.2" ... */
public class StandInCustomTagIntegration {
    public List<String> getCustomTagConfigValues() throws IOException {
        Properties aTags = StandInData.properties("customTags.properties");
        List<String> aNames = new ArrayList<String>();
        for (int anIndex = 1; aTags.containsKey("customTag." + anIndex); anIndex++) {
            aNames.add(aTags.getProperty("customTag." + anIndex));
        }
        return aNames;
    }
}
