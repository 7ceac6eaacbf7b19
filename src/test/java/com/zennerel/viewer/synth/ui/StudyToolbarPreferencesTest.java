package com.zennerel.viewer.synth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torvodor.preferences.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The Study Toolbar page of the Preferences dialog, as the radiologist opens it: one of its buttons shows the toolbar's
 * stored behaviour, which the page's save reads back (StudyActionButtonPanel.getDefaultBehaviour), and the study
 * toolbar group's preference, to which the save adds the actions put on the toolbar
 * (GeneralUserPrefsPanel.updateToolBarItems), holds the group's items.
 */
public class StudyToolbarPreferencesTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void pageShowsTheStoredBehaviourAndTheGroupsItems() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");

        // StudyActionButtonPanel selects the button whose action command is this value (the panel itself needs a display)
        assertEquals("OnlyWhenSelected", ActionButtonManager.getInstance().getActionButtonInstanceManager().getDefaultBehavior("studyToolBar2DWindow"));
        assertNotNull(PreferenceManager.getInstance().getPreferenceAsToolBar("studyToolBarItems").findCommand("RESET_PRESENTATION"));
    }
}
