/*
 * Stand-in for the PACS server, which can't be had here: the ConfigurationWebService operations that
 * the viewer calls, answering from the data files (StandInData). The server (StandInPacsServer)
 * publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.zennerel.pacs.services.DicomDevice;

import java.io.IOException;
import java.util.List;

/** ConfigurationWebService: the DICOM devices of dicomDevices.properties ("device.N.<field>"). */
public class StandInConfiguration {
    public List<DicomDevice> getDicomDevicesWithExclusion() throws IOException {
        return StandInData.beans(StandInData.properties("dicomDevices.properties"), "device", DicomDevice.class);
    }
}
