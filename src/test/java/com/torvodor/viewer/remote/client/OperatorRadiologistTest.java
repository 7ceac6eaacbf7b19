package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.util.WebServiceClientCache;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The Operator panel's radiologist, as OperatorViewer asks the provider client for it: the
 * reading radiologist of the study with his phone, online once he has logged in.
 */
public class OperatorRadiologistTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void radiologistOfTheStudyIsOnlineOnceLoggedIn() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "technologist", "technologist1"));
        ProviderServiceClient aClient = WebServiceClientCache.getInstance().getProviderServiceClient(aServerURL);
        Radiologist aRadiologist = aClient.getRadiologist("1.2.826.0.1.3680043.2.1143.1001");
        assertEquals("Reader", aRadiologist.getLastName());
        assertEquals("555-0101", aRadiologist.getWorkPhone());
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        assertEquals("Online", aClient.getRadiologist("1.2.826.0.1.3680043.2.1143.1002").getOnlineStatus());
    }
}
