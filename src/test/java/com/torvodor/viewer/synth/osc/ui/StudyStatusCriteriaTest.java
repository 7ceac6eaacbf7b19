package com.torvodor.viewer.synth.osc.ui;

import static org.junit.Assert.assertEquals;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.viewer.command.app.PreferenceMenu;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Query Search's Study Status box lists the server's names of the site's statuses of the first
 * dimension, and a ticked name is sent as the status whose display name in the site's status
 * preferences it is: both name every status alike (Unverified, Unread, Read), whatever the server's settings.
 */
public class StudyStatusCriteriaTest
{
    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void listedStatusNamesAreTheSiteStatusNames() throws Exception
    {
        itsServer.startViewerAs("radiologist", "radiologist1");
        Map<String, String> aServerNames = PreferenceMenu.getAllDiagnosticStatuses(itsServer.getServerURL());
        StatusPreference.StatusItem[] anItems = PreferenceManager.getInstance().getSiteStatusPreferences().getStatuses()[0].getStatusItems();
        assertEquals(4, anItems.length);
        for (StatusPreference.StatusItem anItem : anItems)
            assertEquals(aServerNames.get(anItem.getStatusID()), anItem.getDisplayName());
    }
}
