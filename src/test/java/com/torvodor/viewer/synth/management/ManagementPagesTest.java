package com.torvodor.viewer.synth.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The Settings pages of the administrator, through the service clients that ManagementDialog hands
 * them: the Sites page's proposed settings of the templates chosen, the Users page's search.
 */
public class ManagementPagesTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Before
    public void logIn() throws Exception {
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServer.getServerURL(), "administrator", "administrator1"));
    }

    @Test
    public void siteProposesWhatItsTemplatesGive() throws Exception {
        TemplatedUserManagementService aService = WebServiceClientCache.getInstance().getTemplateUserManagementService(itsServer.getServerURL());
        // the Templates page's editor saves a privilege and a preference into templates 2 and 1
        PrivilegeDto aPrivilege = new PrivilegeDto();
        aPrivilege.setId("mp.home");
        aService.setTemplatePrivileges(2, Arrays.asList(aPrivilege));
        PreferenceDto aPreference = new PreferenceDto();
        aPreference.setId("rtslEnabled");
        aPreference.setValue("true");
        aService.setTemplatePreferences(1, Arrays.asList(aPreference));

        // SitePanel asks for site 1 with the template chosen in each table
        assertEquals("mp.home", aService.getProposedSitePrivileges(1, Arrays.asList(2)).get(0).getId());
        Map<String, String> aProposed = new HashMap<String, String>();
        aService.getProposedSitePreferences(1, Arrays.asList(1)).forEach(theDto -> aProposed.put(theDto.getId(), theDto.getValue()));
        assertEquals("true", aProposed.get("rtslEnabled"));
    }

    @Test
    public void userSearchFindingNobodyGivesAnEmptyList() {
        assertEquals(Collections.emptyList(), WebServiceClientCache.getInstance().getProviderServiceClient(itsServer.getServerURL()).getUserList("zzz"));
    }
}
