/*
 * Ticks the Night shift custom tag in the technologist's profile through
 * UserProfilePhysiciansPanel, validates and saves that profile, then builds a new panel on the
 * profile fetched again and checks that the tag is still ticked. The panel fills its tag table
 * later, so tagTable polls the component tree on the event thread until a table holding a Night
 * shift row appears. find walks nested containers depth first, and row matches names in column 1,
 * while the tick sits in column 0. Every read and write of a table model goes through
 * invokeAndWait.
 */
package com.torvodor.viewer.synth.management.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The profile editor's custom tag, as UserProfileEditDialog saves it (the Physicians panel's validateData, then
 * updateUserProfile) and shows it again when the profile is reopened.
 */
public class UserProfileCustomTagTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void savedCustomTagIsShownOnReopening() throws Exception {
        itsServer.startViewerAs("administrator", "administrator1");
        UserProfileManagementService aService = WebServiceClientCache.getInstance().getUserProfileManagementService(itsServer.getServerURL());
        UserProfile aProfile = aService.getUserProfile("technologist");
        UserProfilePhysiciansPanel anEditor = new UserProfilePhysiciansPanel(aProfile);
        TableModel aTags = tagTable(anEditor);
        SwingUtilities.invokeAndWait(() -> aTags.setValueAt(Boolean.TRUE, row(aTags, "Night shift"), 0));
        // One-element arrays let lambdas run on the event thread hand a result back, since
        // captured locals must be effectively final.
        boolean[] isValid = new boolean[1];
        SwingUtilities.invokeAndWait(() -> isValid[0] = anEditor.validateData());
        assertTrue(isValid[0]);
        assertTrue(aService.updateUserProfile(aProfile));

        TableModel aReopened = tagTable(new UserProfilePhysiciansPanel(aService.getUserProfile("technologist")));
        Object[] aSelected = new Object[1];
        SwingUtilities.invokeAndWait(() -> aSelected[0] = aReopened.getValueAt(row(aReopened, "Night shift"), 0));
        assertEquals(Boolean.TRUE, aSelected[0]);
    }

    /** @return the model of the editor's custom tag table, once its tags are loaded. */
    private static TableModel tagTable(Container theEditor) throws Exception {
        TableModel[] aFound = new TableModel[1];
        // At most 100 tries 100 ms apart, so about 10 seconds; if no table is found it returns
        // null, and the caller's first use of the model fails.
        for (int aTry = 0; aTry < 100 && aFound[0] == null; aTry++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> aFound[0] = find(theEditor));
        }
        return aFound[0];
    }

    private static TableModel find(Container theContainer) {
        for (Component aComponent : theContainer.getComponents()) {
            // A JTable is itself a Container, so it is tested first and yields its model rather
            // than being searched; other containers are searched recursively, and leaves yield
            // null.
            TableModel aModel = aComponent instanceof JTable ? ((JTable) aComponent).getModel()
                : aComponent instanceof Container ? find((Container) aComponent) : null;
            // Only a table with a Night shift row counts, which skips other tables and also waits
            // until the tags have loaded.
            if (aModel != null && row(aModel, "Night shift") >= 0) {
                return aModel;
            }
        }
        return null;
    }

    private static int row(TableModel theModel, String theName) {
        for (int aRow = 0; aRow < theModel.getRowCount(); aRow++) {
            if (theName.equals(theModel.getValueAt(aRow, 1))) {
                return aRow;
            }
        }
        // A result of -1 means absent, and find treats that as not yet found.
        return -1;
    }
}
