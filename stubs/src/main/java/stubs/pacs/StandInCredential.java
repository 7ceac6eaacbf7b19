/*
 * Stand-in for the PACS server, which can't be had here: the CredentialService operations that the user profile
 * editor and the real-time study list call, answering from the data files profiles.properties and users.properties
 * (StandInData). The server (StandInPacsServer) publishes the class on the project's own service interface; an
 * operation that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.viewer.remote.client.Facility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CredentialService: the licensure regions of profiles.properties ("regions", comma-separated), its facilities
 * (facility.N), the regions of the logged-in user (users.properties, "<login>.licensureRegions") and the facilities in
 * them, the names of the facilities shown in lists, and the symbols that stand for the user's own regions and facilities in a worklist's search criteria (the
 * study list's "ME").
 */
public class StandInCredential {
    public List<String> getAllLicensureRegions() throws IOException {
        return StandInData.values(StandInData.properties("profiles.properties"), "regions");
    }

    public List<String> getLicensureRegionsForUser() throws IOException {
        return StandInData.values(StandInServices.users(), StandInPacsServer.currentUser() + ".licensureRegions");
    }

    public List<Facility> getAllMappedFacilities() throws IOException {
        return StandInData.beans(StandInData.properties("profiles.properties"), "facility", Facility.class);
    }

    /** @return the names of the facilities shown in lists (displayInList). */
    public List<String> getAllDisplayableFacilityNames() throws IOException {
        List<String> aNames = new ArrayList<String>();
        for (Facility aFacility : getAllMappedFacilities()) {
            if (Boolean.TRUE.equals(aFacility.isDisplayInList())) {
                aNames.add(aFacility.getName());
            }
        }
        return aNames;
    }

    public List<Facility> getFacilitiesForUser() throws IOException {
        List<Facility> aFacilities = new ArrayList<Facility>();
        List<String> aRegions = getLicensureRegionsForUser();
        for (Facility aFacility : getAllMappedFacilities()) {
            if (aRegions.contains(aFacility.getRegion())) {
                aFacilities.add(aFacility);
            }
        }
        return aFacilities;
    }

    public String getUserLicensureSymbol() {
        return "{$userLicensureRegions}";
    }

    public String getUserFacilitiesSymbol() {
        return "{$userFacilities}";
    }
}
