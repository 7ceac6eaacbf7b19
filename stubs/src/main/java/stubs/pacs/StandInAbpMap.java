/*
 * Stand-in for the PACS server, which can't be had here: the AbpMapService operation that the
 * viewer calls, the anatomical body parts of bodyParts.properties (StandInData) that a hanging
 * protocol's criteria may name. The server (StandInPacsServer) publishes the class on the
 * project's own service interface.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.BodyPart;

import java.io.IOException;
import java.util.List;

public class StandInAbpMap {
    public List<BodyPart> getAllBodyParts() throws IOException {
        return StandInData.beans(StandInData.properties("bodyParts.properties"), "bodyPart", BodyPart.class);
    }
}
