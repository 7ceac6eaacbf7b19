package com.torvodor.viewer.synth.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PrivilegeDto;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The Privileges page of a template as the administrator edits it: each save sends what the page holds checked, so a
 * box unchecked after an earlier save takes the privilege away.
 */
public class PrivilegesPanelTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void uncheckedPrivilegeIsRevokedOnTheNextSave() throws Exception {
        itsServer.startViewerAs("administrator", "administrator1");
        // The panel gets this list as the template's current privileges; only the id is set on the
        // one entry.
        PrivilegeDto aHome = new PrivilegeDto();
        aHome.setId("mp.home");
        List<Object> aCurrent = new ArrayList<Object>();
        aCurrent.add(aHome);
        // The panel would install the viewer's look and feel in the tests' shared JVM.
        LookAndFeelManager.USE_SYNTH_LF = false;
        PrivilegesPanel aPanel;
        try {
            aPanel = new PrivilegesPanel(null, aCurrent, "7");
        } finally {
            LookAndFeelManager.USE_SYNTH_LF = true;
        }
        // The first save stores the state the panel was built with, so the second save has an
        // earlier save to take back.
        assertTrue(aPanel.savePreferences());

        // The box is found by its exact label; if no box has that label the helper returns null
        // and this line fails with a NullPointerException.
        checkBox(aPanel, "Allow access to Home section").setSelected(false);
        assertTrue(aPanel.savePreferences());

        List<String> anIds = new ArrayList<String>();
        for (PrivilegeDto aPrivilege : WebServiceClientCache.getInstance()
                .getTemplateUserManagementService(itsServer.getServerURL()).getTemplatePrivileges(7)) {
            anIds.add(aPrivilege.getId());
        }
        // An empty list means the second save left template 7 with no privilege at all.
        assertEquals(new ArrayList<String>(), anIds);
    }

    /**
     * Searches nested containers depth-first and returns the first check box whose text equals
     * theText, or null when none does.
     */
    private static JCheckBox checkBox(Container theContainer, String theText) {
        for (Component aComponent : theContainer.getComponents()) {
            if (aComponent instanceof JCheckBox && theText.equals(((JCheckBox) aComponent).getText())) {
                return (JCheckBox) aComponent;
            }
            if (aComponent instanceof Container) {
                JCheckBox aBox = checkBox((Container) aComponent, theText);
                if (aBox != null) {
                    return aBox;
                }
            }
        }
        return null;
    }
}
