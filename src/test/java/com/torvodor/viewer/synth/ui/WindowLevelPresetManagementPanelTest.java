/*
 * Starts the viewer as the radiologist and opens the preset panel for the first modality the
 * preset manager reports. It then drives the name cell of the table's last row by hand: it starts
 * the cell editor, fires focus-gained, sets the text, fires one key press and then fires
 * focus-lost. No real focus or key events are dispatched, so the test calls the editor's own
 * listeners directly. Finally it asks the preset manager whether the typed name is stored for that
 * modality.
 */
package com.torvodor.viewer.synth.ui;

import static org.junit.Assert.assertTrue;

import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Window/Level Preset Management: a preset name typed into the table is kept when the name field loses the focus.
 */
public class WindowLevelPresetManagementPanelTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void aNameTypedInTheNewRowIsKeptWhenTheFieldLosesFocus() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        WindowLevelPresetManager aManager = WindowLevelPresetManager.getwindowLevelPresetManager();
        String aModality = aManager.getModalities()[0];
        WindowLevelPresetManagementPanel aPanel = new WindowLevelPresetManagementPanel(aModality);
        JTable aTable = findTable(aPanel);
        // The last row is the new-preset row, and column 1 is the cell the name is typed into.
        int aNewRow = aTable.getRowCount() - 1;
        aTable.changeSelection(aNewRow, 1, false, false);
        assertTrue(aTable.editCellAt(aNewRow, 1));
        JTextField aField = (JTextField) aTable.getEditorComponent();
        for (FocusListener aListener : aField.getFocusListeners()) {
            aListener.focusGained(new FocusEvent(aField, FocusEvent.FOCUS_GAINED));
        }
        aField.setText("Lung wide");
        for (KeyListener aListener : aField.getKeyListeners()) {
            // The key code and char are only a sample keystroke; the text was set just before, so
            // any listener reading the field sees "Lung wide".
            aListener.keyPressed(new KeyEvent(aField, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_E, 'e'));
        }
        for (FocusListener aListener : aField.getFocusListeners()) {
            // Focus loss is the only step that can keep the name, because stopCellEditing is never
            // called on the table.
            aListener.focusLost(new FocusEvent(aField, FocusEvent.FOCUS_LOST));
        }
        assertTrue(aManager.hasPreset(aModality, "Lung wide"));
    }

    /**
     * Returns the first JTable found at any depth, or null, in which case the caller fails with a
     * NullPointerException.
     */
    private static JTable findTable(Container theContainer) {
        for (Component aComponent : theContainer.getComponents()) {
            JTable aTable = aComponent instanceof JTable ? (JTable) aComponent
                    : aComponent instanceof Container ? findTable((Container) aComponent) : null;
            if (aTable != null) {
                return aTable;
            }
        }
        return null;
    }
}
