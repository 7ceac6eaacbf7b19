/*
 * Customizes the application toolbar for the QC window. It loads its button layout from the
 * preference key "appToolBarQCWindow" and falls back to the defaults for that key. refreshUI
 * enables the save-image and delete-annotations buttons only when the selected table type is the
 * image or series model, and disables them for any other type.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolWidget;
import com.torvodor.viewer.ui.AppToolbar;
import com.zennerel.pacs.qc.editor.table.QCEditorTable;

import javax.swing.AbstractButton;

public class QCAppToolbar extends AppToolbar {


	private static final long serialVersionUID = -7496371019572363652L;
	
	/**
     * Constructs the AppToolbar with the specified StudyWindowManager as owner
     * @param theStudyWindowManager
     */
    public QCAppToolbar(StudyWindowManager theStudyWindowManager) {
        super(theStudyWindowManager);
    }

    /**
     * A stored preference takes priority; when none is found for the key, the default button set
     * for the same key is returned instead.
     */
    protected ToolBarButton getAppToolBarButton() {

        ToolBarButton anAppToolbarPrefs = PreferenceManager.getInstance().getPreferenceAsToolBarButton(
                "appToolBarQCWindow");

        if (anAppToolbarPrefs == null) {
            anAppToolbarPrefs = ToolBarPreferences.getDefaultToolBarButton("appToolBarQCWindow");
        }
        return anAppToolbarPrefs;
    }
    
    public void refreshUI(QCEditorTable.QCTableType selectedType) {

        // The check compares toString values, so only IMAGE_TABLE_MODEL or SERIES_TABLE_MODEL
        // enables the buttons. A null selectedType throws a NullPointerException here.
        boolean isEnable = QCEditorTable.QCTableType.IMAGE_TABLE_MODEL.toString().equals(selectedType.toString())
                || QCEditorTable.QCTableType.SERIES_TABLE_MODEL.toString().equals(selectedType.toString());

        // A command missing from the inherited property map is skipped by the null check, so the
        // toolbar may lack either button.
        final CommandProperties aSaveMaskImageCommandProperties = itsCommandProperties.get("app.SaveImage");

        if (aSaveMaskImageCommandProperties != null) {
            handleQCMaskRelatedButtons(isEnable, aSaveMaskImageCommandProperties);
        }

        final CommandProperties aDeleteMaskCommandProperties = itsCommandProperties.get(
                "image.DeleteViewerAnnotations");

        if (aDeleteMaskCommandProperties != null) {
            handleQCMaskRelatedButtons(isEnable, aDeleteMaskCommandProperties);
        }
    }

    private void handleQCMaskRelatedButtons(boolean isEnable, CommandProperties commandProperties) {
        final ToolWidget aWidget = commandProperties.getWidget();
        
        // A command with no widget is left untouched; otherwise its Swing button follows the
        // enable flag.
        if(aWidget!=null){
        	final AbstractButton aButton = aWidget.getWidget();
        	aButton.setEnabled(isEnable);
        }
    }

}
