package com.torvodor.viewer.synth.management.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.Practice;
import com.zennerel.pacs.services.User;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The New of the Orderer/Practice and Orderer/Reader pages, through the service client that ManagementDialog hands
 * them: the practices and readers offered for an orderer are those not yet associated with it, and one associated
 * there is offered no more.
 */
public class OrdererAssociationTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void newOffersWhatTheOrdererIsNotYetAssociatedWith() throws Exception {
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServer.getServerURL(), "administrator", "administrator1"));
        UserProfileManagementService aService = WebServiceClientCache.getInstance().getUserProfileManagementService(itsServer.getServerURL());
        // Oliver Ordway (1) prefers Downtown Orthopedics (1); Olga Orrin (2) prefers the radiologist
        assertEquals(Arrays.asList("Lakeside Neurology"), practices(aService, 1));
        assertEquals(Arrays.asList("administrator", "technologist"), readers(aService, 2));
        aService.addPreferredPractice(1, 2);
        aService.addDislikedReader(2, "technologist");
        try {
            assertEquals(Arrays.asList(), practices(aService, 1));
            assertEquals(Arrays.asList("administrator"), readers(aService, 2));
        } finally {
            aService.deleteOrdererPractice(1, 2);
            aService.deleteOrdererReader(2, "technologist");
        }
    }

    private static List<String> practices(UserProfileManagementService theService, int theOrdererId) {
        List<String> aNames = new ArrayList<String>();
        for (Practice aPractice : theService.getPracticesNotAssociatedWithOrderer(theOrdererId)) {
            aNames.add(aPractice.getName());
        }
        return aNames;
    }

    private static List<String> readers(UserProfileManagementService theService, int theOrdererId) {
        List<String> aLogins = new ArrayList<String>();
        for (User aReader : theService.getReadersNotAssociatedWithOrderer(theOrdererId)) {
            aLogins.add(aReader.getLogin());
        }
        return aLogins;
    }
}
