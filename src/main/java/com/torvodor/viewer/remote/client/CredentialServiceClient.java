package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

/**
 * Client helper for using the CredentialService.
 */
public class CredentialServiceClient extends WebServiceProxyClient {
    private final CredentialService itsCredentialService;

    public CredentialServiceClient(ServerContext theServerContext) {
        super(theServerContext);
        // Every method delegates straight to this proxy, with no copying or checks. The lists
        // returned are the ones the proxy gives.
        itsCredentialService = instantiateProxy(CredentialService.class, true);
    }

    /**
     * @return The licensure symbol of the current user.
     */
    public String getUserLicensureSymbol() {
        return itsCredentialService.getUserLicensureSymbol();
    }

    /**
     * @return The facilities symbol of the current user.
     */
    public String getUserFacilitiesSymbol() {
        return itsCredentialService.getUserFacilitiesSymbol();
    }

    /**
     * @return The licensure regions of the current user.
     */
    public List<String> getLicensureRegionsForUser() {
        return itsCredentialService.getLicensureRegionsForUser();
    }

    /**
     * @return The list of facilities associated with the current user.
     */
    public List<Facility> getFacilitiesForUser() {
        return itsCredentialService.getFacilitiesForUser();
    }

    /**
     * @return All mapped facilities.
     */
    public List<Facility> getAllMappedFacilities() {
        return itsCredentialService.getAllMappedFacilities();
    }

    /**
     * @param facilityId The id of the facility.
     * @return The name of the region associated with the facility.
     */
    public String getRegionForFacility(int facilityId) {
        // facilityId is a primitive int, so null cannot be passed here.
        return itsCredentialService.getRegionForFacility(facilityId);
    }

    /**
     * @return All licensure regions.
     */
    public List<String> getAllLicensureRegions() {
        return itsCredentialService.getAllLicensureRegions();
    }

    /**
     * @return All displayable facility names.
     */
    public List<String> getAllDisplayableFacilityNames() {
        return itsCredentialService.getAllDisplayableFacilityNames();
    }
}
