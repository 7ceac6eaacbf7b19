/*
 * Stand-in for the PACS server, which can't be had here: the RISIntegrationService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.Location;
import com.torvodor.viewer.remote.client.PatientClassD;
import com.torvodor.viewer.remote.client.PtIDIssuer;
import com.torvodor.viewer.remote.client.RadiantStatus;
import com.torvodor.viewer.remote.client.Specialty;
import com.torvodor.viewer.remote.client.WfPriorityD;

import java.io.IOException;
import java.util.List;

/** RISIntegrationService: the lists of ris.properties. */
public class StandInRISIntegration {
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
