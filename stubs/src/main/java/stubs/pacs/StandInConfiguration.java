/*
 * Stand-in for the PACS server, which can't be had here: the ConfigurationWebService operations that
 * the viewer calls, answering from the data files (StandInData). The server (StandInPacsServer)
 * publishes the class on the project's own service interface.
 */
package stubs.pacs;

import com.zennerel.pacs.services.DicomDevice;
import com.zennerel.pacs.services.Modality;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** ConfigurationWebService: the DICOM devices of dicomDevices.properties ("device.N.<field>"). */
public class StandInConfiguration {
    public List<DicomDevice> getDicomDevicesWithExclusion() throws IOException {
        return StandInData.beans(StandInData.properties("dicomDevices.properties"), "device", DicomDevice.class);
    }

    /** The modalities of profiles.properties ("modality.N.<field>"). */
    public List<Modality> getAllModalities() throws IOException {
        return StandInUserProfileManagement.list("modality", Modality.class);
    }

    /** The modalities, only those displayed in lists when theDisplayedOnly. */
    public List<Modality> getModalities(boolean theDisplayedOnly) throws IOException {
        List<Modality> aList = new ArrayList<Modality>(getAllModalities());
        aList.removeIf(aModality -> theDisplayedOnly && !aModality.isDisplayedInList());
        return aList;
    }
}
