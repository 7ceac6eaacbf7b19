/*
 * Builds one thumbnail title bar entry as an auto-completing text field. It ignores case and
 * offers the DICOM overlay search names. The field is disabled when the modality's overlay
 * preference is read-only. Edits are reported to the document listener that the owning pane shares
 * across all its fields. The read-only lookup uses the same template-then-PreferenceManager rule
 * as the pane's buttons.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;

/**
 * A thumbnail title search field.
 * 
 */
public class ThumbnailTitleBarConfigSearchField extends QuadrantSearchField {
    
    /**
     * Constructor. Populates the field with theName.
     */
    ThumbnailTitleBarConfigSearchField(String theName, QuadrantPane.DocumentHandler theDocumentListener, String theModality, HashMap<String,PreferenceDto> theTemplateSettings){
    	mTemplateSettings = theTemplateSettings;
    	// Same key derivation as the pane: DEFAULT maps to dicomOverLay, any other non-empty
    	// modality is appended after a dot, and a null or empty modality leaves the key empty.
    	String prefValue = ""; 
        if(!StringUtils.isNullOrEmpty(theModality)){
        if(!(theModality.equals("DEFAULT"))){
        	prefValue = "dicomOverLay." + theModality;
        }else{
        	prefValue = "dicomOverLay";
        	}
        }
        itsAutoCompleteField = new AutoCompleteTextField(itsMaxFieldLength);
        // Completion matches typed text against the names regardless of letter case.
        itsAutoCompleteField.setIgnoreCase(true);
        itsAutoCompleteField.setAutoCompletionList(getConfigurableFieldNames());
        itsAutoCompleteField.setBorder(BorderFactory.createLineBorder(Color.black));
        itsAutoCompleteField.setText(theName);
        itsAutoCompleteField.setEnabled(!isPreferenceReadOnly(prefValue));
        setLayout(new BorderLayout(4, 0));
        setBackground(new Color(56, 56, 56));
        itsMiddlePanel.add(itsAutoCompleteField, BorderLayout.WEST);
        itsMiddlePanel.add(itsAutoCompleteField, BorderLayout.CENTER);
        itsMiddlePanel.setBackground(new Color(56, 56, 56));
        add(itsMiddlePanel, BorderLayout.CENTER);
        // Registered after setText, so filling in the initial name raises no document event on the
        // shared listener.
        itsAutoCompleteField.getDocument().addDocumentListener(theDocumentListener);
    }
    
    /**
     * Gets the list of field names offered for auto-completion.
     * 
     * @return list of field names.
     */
    private List<String> getConfigurableFieldNames() {
        // Each field gets its own copy, so the completion field never holds the shared
        // DICOM_OVERLAYS_SEARCH_LIST itself.
        List<String> aList = new ArrayList<String>(DICOM_OVERLAYS_SEARCH_LIST);
        return aList;
    }
    
    private static final long serialVersionUID = 6699001696069360209L;

    private HashMap<String,PreferenceDto> mTemplateSettings = null;
	@Override
	public boolean isPreferenceReadOnly(String key) {
		if (mTemplateSettings != null){
			if(mTemplateSettings.get(key) != null){
				return mTemplateSettings.get(key).isFinal();
			}else{
				return false;
			}
		}
		else{
			return PreferenceManager.getInstance().isPreferenceReadOnly(key);
			}
		}
}
