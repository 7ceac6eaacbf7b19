package com.torvodor.viewer.synth.management.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.WebServiceMap;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.Facility;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.pacs.services.UserProfileAddress;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A user profile changed in the profile editor (licensed regions, modalities and facilities from the lists the
 * editor reads) and saved through the viewer's profile service comes back changed when it is opened again, with
 * the address the Users page shows.
 */
public class UserProfileSaveTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void savedProfileComesBackChanged() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "administrator", "administrator1"));
        UserProfileManagementService aService = WebServiceClientCache.getInstance().getUserProfileManagementService(aServerURL);
        UserProfile aProfile = aService.getUserProfile("radiologist");
        UserProfileAddress anAddress = new WebServiceMap<String, UserProfileAddress, Object>(aProfile.getAddresses()).get("BUSINESS");
        assertEquals("Albany", anAddress.getCity());
        Facility aFacility = aService.getAllFacilities().get(1);
        aProfile.getLicensedRegions().add("NJ");
        aProfile.getModalities().add(WebServiceClientCache.getInstance().getConfigurationService(aServerURL).getModalities(true).get(1).getId());
        aProfile.getCredentialFacilities().add(aFacility);
        assertTrue(aService.updateUserProfile(aProfile));

        UserProfile aSaved = aService.getUserProfile("radiologist");
        assertEquals(Arrays.asList("NJ"), aSaved.getLicensedRegions());
        assertEquals(Arrays.asList(2), aSaved.getModalities());
        assertEquals("North Clinic", aSaved.getCredentialFacilities().get(0).getName());
    }
}
