package com.torvodor.preferences;

import static org.junit.Assert.assertEquals;

import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.ConfigurationDto;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The resets: Preferences > Miscellaneous > Restore (PreferenceManager.restoreDefaultUserPreferencesValues) brings a
 * user's own value back to the default, and what the Settings pages and the customize dialogs' Restore Defaults
 * send for the keys they name does the same, the other keys left.
 */
public class PreferenceResetTest {

    /**
     * The rule supplies the server URL that the viewer log-in and the service lookup below both
     * use.
     */
    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void resetsBringBackTheDefaults() throws Exception {
        // The viewer is logged in as the administrator, and every user preference below is written
        // and reset for that same user name.
        itsServer.startViewerAs("administrator", "administrator1");
        TemplatedUserManagementService aService = WebServiceClientCache.getInstance().getTemplateUserManagementService(itsServer.getServerURL());
        PreferenceDto aPreference = new PreferenceDto();
        aPreference.setId("OverlayFontMediumSize");
        aPreference.setValue("20");
        // A single user value of 20 replaces the default for this key. The manager is reloaded
        // before the read so that it reflects this write.
        aService.setUserPreferences("administrator", Arrays.asList(aPreference));
        PreferenceManager aManager = PreferenceManager.getInstance();
        aManager.reloadPreferences();
        assertEquals("20", aManager.getPreference("OverlayFontMediumSize"));
        // 12 is the default the key comes back to. The assertion just before shows that 20 was in
        // effect until the restore.
        aManager.restoreDefaultUserPreferencesValues();
        assertEquals("12", aManager.getPreference("OverlayFontMediumSize"));

        // The user value is written again so the service's reset has a user value to remove. Only
        // the key named in the list is reset.
        aService.setUserPreferences("administrator", Arrays.asList(aPreference));
        aService.resetPreferencesForUser("administrator", Arrays.asList("OverlayFontMediumSize"));
        aManager.reloadPreferences();
        assertEquals("12", aManager.getPreference("OverlayFontMediumSize"));

        ConfigurationDto aConfiguration = new ConfigurationDto();
        aConfiguration.setId("ignorePrivateDicomTags");
        aConfiguration.setValue("true");
        // Site 1 gets its own value for this key, and the reset that follows names the same site
        // and key.
        aService.setSiteConfigurations(1, Arrays.asList(aConfiguration));
        aService.resetConfigurationsForSite(1, Arrays.asList("ignorePrivateDicomTags"));
        // as the Sites page's configuration table reads them again
        List<String> anIds = new ArrayList<String>();
        aService.getProposedSiteConfigurations(1, aService.getSiteConfigurationTemplates(1)).forEach(aShown -> anIds.add(aShown.getId()));
        // After the reset, the proposed list holds only these two ids, in this order, and not the
        // key that was reset.
        assertEquals(Arrays.asList("deleteViewerImageCacheOnExit", "statusSelection"), anIds);
    }
}
