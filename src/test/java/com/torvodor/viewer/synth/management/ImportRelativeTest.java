package com.torvodor.viewer.synth.management;

import static org.junit.Assert.assertEquals;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PreferenceDto;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Settings > Templates > Import Relative: the site that ImportRelativeDialog offers first, and the group's preferences
 * that ImportTemplates leaves out of the imported template where they hold the same value.
 */
public class ImportRelativeTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void siteNameAndGroupPreferences() throws Exception {
        AuthenticationUtils.verifyCredentialsWithPassword(itsServer.getServerURL(), "administrator", "administrator1");
        WebServiceClientCache aClients = WebServiceClientCache.getInstance();
        assertEquals("Main Site", aClients.getProviderServiceClient(itsServer.getServerURL()).getSiteName());
        PreferenceDto aPreference = aClients.getTemplateUserManagementService(itsServer.getServerURL()).getGroupPreferences(1).get(0);
        assertEquals("worklistBaseColor=primary", aPreference.getId() + "=" + aPreference.getValue());
    }
}
