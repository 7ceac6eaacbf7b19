/*
 * Stand-in for the PACS server, which can't be had here: the ViewerXMLResponseIntegrationService
 * operation that the viewer calls at its start, answering from the data file
 * xmlIntegration/responseEvents.properties (StandInData). The server (StandInPacsServer) publishes
 * the class on the project's own service interface.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.ThirdPartyApplication;

import java.io.IOException;
import java.util.List;

/** ViewerXMLResponseIntegrationService: the events of the outside applications that the viewer responds to. */
public class StandInViewerXMLResponseIntegration {

    public List<ThirdPartyApplication> getViewerXMLResponseEvent() throws IOException {
        return StandInData.beans(StandInData.properties(StandInViewerXmlIntegration.FOLDER + "responseEvents.properties"), "application",
            ThirdPartyApplication.class);
    }
}
