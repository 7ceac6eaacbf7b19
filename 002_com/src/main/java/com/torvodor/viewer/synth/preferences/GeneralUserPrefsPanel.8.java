package com.torvodor.viewer.synth.preferences;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.command.preference.ExportUserPreferences;
import com.torvodor.viewer.command.preference.ImportUserPreferences;
import com.torvodor.viewer.command.study.ShowPerformanceInfo;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.CustomizeKeyboardShortcutsDialog;
import com.torvodor.viewer.synth.ui.DisplayKeyboardShortcutsDialog;
import com.torvodor.viewer.synth.ui.MouseCycleModeDialog;
import com.torvodor.viewer.synth.ui.MouseToolConfigurationDialog;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.rulesengine.RuleSelectorDialog;
import com.torvodor.viewer.synth.ui.thirdpartyintegration.ThirdPartyResponseDialog;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.config.QCConfigPanel;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.rulesengine.Rule;
import com.zennerel.viewer.synth.ui.ActionButtonEditorPanel;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Prefs panel for general user prefs
 * 
 */
public class GeneralUserPrefsPanel extends GeneralPrefsPanel
{
    private ActionButtonEditorPanel itsAppActionButtonPanel;
    private ActionButtonEditorPanel itsStudyActionButtonPanel;
    private ActionButtonEditorPanel itsSeriesActionButtonPanel;

    private final ImageViewerContentPane  mOwner;
    public static final String STUDY = "Study";
    

    private HashMap<String, PreferenceDto> mTemplateSettings = null;
    private HashMap<String, PreferenceDto> mModifiedSettings = null;
    private String itsPreferenceIdentifier;
    private Boolean isTemplatePreference;
    
    private QCConfigPanel itsQCConfigPanel;
    private JLabel itsExpandLabel;
    private JLabel itsCollapseLabel;
    private QCEditorWindowPanel itsQCEditorWindowPanel;
    private boolean isPreferenceImport = false;

    public class GeneralUserSettingsPanel extends JPanel
    {
        private JCheckBox mCbAutoOpenERViewer;
        private JCheckBox mCbErConditionalStatus;
        private JPanel mErConditionalStatusOrRulePanel = new JPanel(new GridBagLayout());
        private JPanel mErRuleContainerPane;
        private JPanel mErStatusContainerPane;
        private JPanel mErStatusPanel = new JPanel(new GridBagLayout());
        
        private JRadioButton mRbERLaunchOnRuleMatch;
        private JRadioButton mRbERLaunchOnStatusMatch;
        
        private RoundedTextField mErSelectedRule;
        private JButton mBtnSelectRule;

        private JCheckBox mAutoSplitMG;
        private JCheckBox mCbVitreaIntegration;
        private RoundedTextField mVitreaLoadCmd;
        private RoundedTextField mVitreaUnloadCmd;
        private JButton mBtnThirdPartyConfig;
        
        private JComboBox<String> mCBoxMagToolSize;      
        private RoundedTextField mCustomMagToolSize;
        private JComboBox<String> mCBoxBinocularSize;
        private RoundedTextField mCustomBinocularSize;
        private JComboBox<String> mCBoxHotLightSize;
        private RoundedTextField mCustomHotLightSize;
        private JComboBox<String> mCBoxHotLightIntensity;
        private RoundedTextField mCustomHotLightIntensity;
        
        private JCheckBox mDelayedRightClick;

        private JButton mBtnImportUserPrefs;
        private JButton mBtnExportUserPrefs;
        private JButton mBtnRestoreDefaults;
        private JButton mBtnCustomMouseCycle;
        private JButton mBtnDisplayShortcuts;
        private JButton mBtnKeyboardShortcuts;
        private JCheckBox mCbAdvancedMouseConfig;
        private JButton mBtnMouseKeysConfig;
        private JButton mBtnSetOverlays;
        
        private JComboBox<String> mCboxReportIdleTime;
        private JLabel mMinBeforeIdle;
        private JComboBox<Integer> mCboxIdleDelay;
        private JCheckBox mCbShowPerfMeas;
        private ShowPerformanceInfo mShowPerfInfo;

        /**
         * One listener is shared by several checkboxes and radio buttons. The event source picks
         * the branch, and unmatched sources are ignored.
         */
        private class CheckBoxListener implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                Object source = ae.getSource();

                if(source.equals(mAutoSplitMG))
                {
                    if(!mAutoSplitMG.isSelected())
                    {
                        // Applies the Synth look and feel before the confirm dialog is built, so
                        // the dialog uses it.
                        LookAndFeelManager.setSynthLookAndFeel();
                        int returnCode =
                                JOptionPane.showConfirmDialog(null, "Turning off Intelligent Splitting" + " of MG Studies is not recommended, except for QC users."
                                        + "\n" + "Disabling this functionality will cause hanging protocol matching issues.\n"
                                        + "Are you sure you want to do this?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                        // Closing the dialog counts as No. Only an explicit Yes leaves MG
                        // splitting switched off.
                        if((returnCode == JOptionPane.NO_OPTION) || (returnCode == JOptionPane.CLOSED_OPTION))
                        {
                            mAutoSplitMG.setSelected(true);
                        }
                    }
                }
                else if(source.equals(mCbShowPerfMeas))
                {
                    mShowPerfInfo.execute(mOwner);
                }
                else if(source.equals(mCbVitreaIntegration))
                {
                    if(mCbVitreaIntegration.isSelected())
                    {
                        // Checking the box always overwrites the fields with the default command
                        // templates. The STUDYUID, SERIESUID and IMAGEUID placeholders stay
                        // literal here.
                        mVitreaLoadCmd.setText("visend load STUDYUID SERIESUID IMAGEUID");
                        mVitreaLoadCmd.setEnabled(true);
                        mVitreaUnloadCmd.setText("visend unload STUDYUID SERIESUID IMAGEUID");
                        mVitreaUnloadCmd.setEnabled(true);
                    }
                    else
                    {
                        // Unchecking clears both commands, so any edited command text is lost.
                        mVitreaLoadCmd.setText(null);
                        mVitreaLoadCmd.setEnabled(false);
                        mVitreaUnloadCmd.setText(null);
                        mVitreaUnloadCmd.setEnabled(false);
                    }
                }
                else if(source.equals(mCbAutoOpenERViewer))
                {
                    // The conditional checkbox is only shown while auto-open is on. The rule and
                    // status panes follow the conditional checkbox.
                    mCbErConditionalStatus.setVisible(mCbAutoOpenERViewer.isSelected());
                    mErConditionalStatusOrRulePanel.setVisible(mCbErConditionalStatus.isSelected());
                    mErRuleContainerPane.setVisible(mCbErConditionalStatus.isSelected());
                    mErStatusContainerPane.setVisible(mCbErConditionalStatus.isSelected());
                   
                    if (mCbAutoOpenERViewer.isSelected())
                    {
                        mErSelectedRule.setVisible(mRbERLaunchOnRuleMatch.isSelected());
                        mBtnSelectRule.setVisible(mRbERLaunchOnRuleMatch.isSelected());
                        mErStatusPanel.setVisible(mRbERLaunchOnStatusMatch.isSelected());
                    }
                    else
                    {
                        // With auto-open off, both panes are hidden again, overriding the
                        // visibility set just above.
                        mErRuleContainerPane.setVisible(false);
                        mErStatusContainerPane.setVisible(false);
                    }
                }
                else if(source.equals(mCbErConditionalStatus) || source.equals(mRbERLaunchOnRuleMatch) || source.equals(mRbERLaunchOnStatusMatch))
                {
                    updateERAutoLaunchOnConditionalUI();
                }
                else if(source.equals(mCbAdvancedMouseConfig))
                {
                    if(mCbAdvancedMouseConfig.isSelected())
                    {
                        // Advanced mouse configuration forces delayed right click on and locks it.
                        // Unchecking only unlocks the checkbox and leaves it selected.
                        mDelayedRightClick.setSelected(true);
                        mDelayedRightClick.setEnabled(false);
                        mBtnMouseKeysConfig.setEnabled(true);
                    }
                    else
                    {
                        mDelayedRightClick.setEnabled(true);
                        mBtnMouseKeysConfig.setEnabled(false);
                    }
                }
            }
        }
        
       
        
        /**
         * Builds a comma-separated list of the statuses checked in mErStatusPanel.
         */
        private String getERStatusString() {
        	StringBuilder erStatusSelected = new StringBuilder("");
        	if (mErStatusPanel.getComponents().length > 0) {
        		for (Component component : mErStatusPanel.getComponents() ) {
            		// Every child of mErStatusPanel is expected to be a JCheckBox; any other
            		// component makes this cast throw ClassCastException. The tooltip text is the
            		// status value, not the label.
            		JCheckBox statusCheckBox = (JCheckBox)component;
            		
            		if (statusCheckBox.isSelected()) {
            			erStatusSelected.append(statusCheckBox.getToolTipText()).append(",");
            		}
            	}
        	}
        	// Drops the trailing comma, so "A,B," becomes "A,B". With nothing selected the result
        	// is the empty string.
        	if (erStatusSelected.length() > 0) {
        		return erStatusSelected.substring(0, erStatusSelected.length()-1).toString();
        	}
        	return erStatusSelected.toString();
        }

        private class ComboBoxListener implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                JComboBox cb = (JComboBox) ae.getSource();
                // Selected items are cast to String, so this listener must only be attached to
                // String combo boxes. A null selection would throw on equals.
                String selectedItem = (String) cb.getSelectedItem();
                // Only the "Custom" entry reveals the free-text field paired with the size or
                // intensity combo box.
                boolean visible = selectedItem.equals("Custom");

                if(Objects.equals(cb, mCBoxMagToolSize))
                {
                    mCustomMagToolSize.setVisible(visible);
                }
                else if(Objects.equals(cb, mCBoxBinocularSize))
                {
                    mCustomBinocularSize.setVisible(visible);
                }
                else if(Objects.equals(cb, mCBoxHotLightSize))
                {
                    mCustomHotLightSize.setVisible(visible);
                }
                else if(Objects.equals(cb, mCBoxHotLightIntensity))
                {
                    mCustomHotLightIntensity.setVisible(visible);
                }
                else if(Objects.equals(cb, mCboxReportIdleTime))
                {
                    // Choosing "Never" hides both the idle-delay label and its combo box.
                    mMinBeforeIdle.setVisible(!selectedItem.equals("Never"));
                    mCboxIdleDelay.setVisible(!selectedItem.equals("Never"));
                }
            }
        }

        /**
         * Dispatches every button on the panel by comparing the event source.
         */
        private class ButtonClickHandler implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                Object source = ae.getSource();

                if(Objects.equals(source, mBtnImportUserPrefs))
                {
                    ImportUserPreferences aImportUserPreferences = new ImportUserPreferences(mOwner,
                    		mTemplateSettings,
                    		mModifiedSettings);
                    if(aImportUserPreferences.execute())
                    {
                    	if(!isCurrentUserPreferenceBeingEdited())
                    	{
                	    	// The flag is set before savePreferences runs, so it is already true
                	    	// during that call. The save is skipped when the logged-in user's own
                	    	// preferences are being edited.
                	    	isPreferenceImport=true;
                	    	savePreferences();
                    	}
                    	// The editor window is closed after any successful import, whether or not
                    	// a save was done here.
                    	Window editorWindow = SwingUtilities.getWindowAncestor(GeneralUserPrefsPanel.this);
                    	editorWindow.dispose();
                    }
                }
                else if(Objects.equals(source, mBtnExportUserPrefs))
                {
                    ExportUserPreferences aExportUserPreferences = new ExportUserPreferences(mOwner,
                    		mTemplateSettings);
                    aExportUserPreferences.execute();
                }
                else if(Objects.equals(source, mBtnCustomMouseCycle))
                {
                    MouseCycleModeDialog.showDialog( mOwner, mTemplateSettings,mModifiedSettings,itsPreferenceIdentifier,isTemplatePreference);
                       
                }
                else if(Objects.equals(source, mBtnKeyboardShortcuts))
                {
                    CustomizeKeyboardShortcutsDialog.showDialog(mOwner, PreferenceMenu.getUserContext(mOwner.getOwner()), mTemplateSettings,mModifiedSettings,itsPreferenceIdentifier, isTemplatePreference);
                }
                else if(Objects.equals(source, mBtnDisplayShortcuts))
                {
                    DisplayKeyboardShortcutsDialog.showDialog(mOwner, PreferenceMenu.getUserContext(mOwner.getOwner()), mTemplateSettings,mModifiedSettings);
                }
                else if(Objects.equals(source, mBtnSetOverlays))
                {
                	DICOMOverlaysDialog.showDialog(mOwner,mModifiedSettings,mTemplateSettings,itsPreferenceIdentifier,isTemplatePreference);
                }
                else if(Objects.equals(source, mBtnThirdPartyConfig))
                {
                    // Shown without a parent or owner arguments; only the settings maps are
                    // passed.
                    ThirdPartyResponseDialog.showDialog(null, null, mModifiedSettings,mTemplateSettings);
                }
                else if(Objects.equals(source, mBtnRestoreDefaults))
                {
                    int aSelection;
                    LookAndFeelManager.setSynthLookAndFeel();
                    PreferenceManager aPrefManager = PreferenceManager.getInstance();
                    String currentUserLoginName = aPrefManager.getUserLoginName(ViewerApplication.getServerRootURL());
                    // The warning depends on whose preferences are edited. Another user's or a
                    // template's reset keeps the viewer open. The current user's, or the local one
                    // when the identifier is null, closes it.
                    if (null != itsPreferenceIdentifier)
                    {
                        if (!itsPreferenceIdentifier.equals(currentUserLoginName))
                        {
                           aSelection = JOptionPane.showConfirmDialog(mOwner, "You are about to reset all user preferences to default values.\nAll overridden preference values will be lost." ,
                                    "Reset Preferences", JOptionPane.OK_CANCEL_OPTION);
                        }
                        else
                        {
                        	aSelection =  JOptionPane.showConfirmDialog(mOwner, "You are about to reset all user preferences to default values.\n All current preference values will be lost\n and the Merge PACS Diagnostic Workstation will be closed now\n in order for changes to take effect.", "Reset Preferences",
                        			JOptionPane.OK_CANCEL_OPTION);
                        }
                    }
                        
                    else
                    {
                        aSelection = JOptionPane.showConfirmDialog(mOwner, "You are about to reset all user preferences to default values.\n All current preference values will be lost\n and the Merge PACS Diagnostic Workstation will be closed now\n in order for changes to take effect.", "Reset Preferences",
                                JOptionPane.OK_CANCEL_OPTION);
                     
                    }
                    if (aSelection == JOptionPane.OK_OPTION)
                    {
                        if (null != itsPreferenceIdentifier)
                        {
                        	// isTemplatePreference is a Boolean; null is treated the same as
                        	// false, so the identifier is handled as a user login name.
                        	if (null != isTemplatePreference && isTemplatePreference)
                        	{
                        		List<PreferenceDto> aModifiedList = new ArrayList<PreferenceDto>();
                        		// Template identifiers must be numeric, or parseInt throws. Only a
                        		// positive id is sent, and sending an empty list resets the
                        		// template's preferences.
                        		Integer aTemplateId = Integer.parseInt(itsPreferenceIdentifier);
                        		if(aTemplateId>0)
                        		{
                        			try
                        			{
                        				itsUserMgmtServiceClient.setTemplatePreferences(aTemplateId, aModifiedList);
                        			}
                        			catch(Exception anException)
                        			{
                        				JOptionPane.showMessageDialog(null,"Unable to save updated settings","Error Message", JOptionPane.ERROR_MESSAGE);
                        			}
                        		}
                        	}
                        	else
                        	{
                        		// A user's preferences are reset on the server. The viewer is shut
                        		// down only when that user is the one logged in, as the dialog
                        		// text warns.
                        		itsUserMgmtServiceClient.resetAllPreferencesForUser(itsPreferenceIdentifier);
                        		if(itsPreferenceIdentifier.equals(currentUserLoginName))
                        		{
                        			ImageViewerContainer.doShutdown();
                        		}
                        	}
                        }
                        else
                        {
                            // With no identifier, the local user's preferences are reset. The
                            // viewer always shuts down so the defaults take effect.
                            aPrefManager.restoreDefaultUserPreferencesValues();
                            ImageViewerContainer.doShutdown();
                        }
                        
                        Window editorWindow = SwingUtilities.getWindowAncestor(GeneralUserPrefsPanel.this);
                        editorWindow.dispose();

                    }
                }
                else if(Objects.equals(source, mBtnMouseKeysConfig))
                {
                    // The button is also disabled while advanced config is off. This check guards
                    // against a click arriving anyway.
                    if(mCbAdvancedMouseConfig.isSelected())
                    {
                        MouseToolConfigurationDialog.showDialog(mTemplateSettings,mModifiedSettings,isTemplatePreference);
                    }
                }
                else if(Objects.equals(source, mBtnSelectRule))
                {
                    onSelectRulesClick();
                }
                
            }
        }
    }

    
    
    private void onSelectRulesClick ()
    {
        
        // The rule field lives on the panel registered under "Start-up", not necessarily on this
        // instance. A missing or differently typed entry fails here.
        GeneralUserSettingsPanel startUpGeneralUserSettingsPanel = (GeneralUserSettingsPanel)mPreferencesList.get("Start-up");
                
        RuleSelectorDialog aDialog =
        		RuleSelectorDialog.showDialog(null, Rule.Type.STUDY, true, mOwner.getOwner().getStudyLocator().getServerURL());
        aDialog.setLocationRelativeTo(startUpGeneralUserSettingsPanel);
        // A status of 0 is taken as confirmation. A null or empty rule name leaves the existing
        // text unchanged.
        if(aDialog.getStatus() == 0)
        {
        	String selectedRuleName = aDialog.getSelectedRule();
        	if(!StringUtils.isNullOrEmpty(selectedRuleName))
        	{
        		startUpGeneralUserSettingsPanel.mErSelectedRule.setText(selectedRuleName);
        	}
        }
    }
    
  
    private class LinkListener extends MouseAdapter
    {
    	private String aSelectedOption;
    	
    	@Override
        public void mouseEntered(MouseEvent theEvent)
        {
    		aSelectedOption = ((JLabel)theEvent.getSource()).getText();
    		// Labels are told apart by text. Anything not containing "Expand All" is treated as
    		// the collapse label. The HTML markup set on hover still contains that text, so the
    		// check keeps working.
    		if(aSelectedOption.contains("Expand All")){
    			// Underlines the link while the pointer is over it; mouseExited restores the plain
    			// colored text.
    			itsExpandLabel.setText("<html><u><font color=\"#0066FF\">Expand All</u></html>");
    		}
    		else{
    			itsCollapseLabel.setText("<html><u><font color=\"#0066FF\">Collapse All</u></html>");
    		}
    		
        }
    	
    	@Override
        public void mouseClicked(MouseEvent theEvent)
    	{
    		aSelectedOption = ((JLabel)theEvent.getSource()).getText();
    		if(aSelectedOption.contains("Expand All"))
    		{
    			itsQCConfigPanel.expandAll(itsQCConfigPanel.getQCTree()); 
    		}
    		else
    		{
    			itsQCConfigPanel.collapseAll(itsQCConfigPanel.getQCTree());
    		}
    	}
    	
    	@Override
        public void mouseExited(MouseEvent theEvent)
        {
    		aSelectedOption = ((JLabel)theEvent.getSource()).getText();
    		if (aSelectedOption.contains("Expand All")){
    			itsExpandLabel.setText("<html><font color=\"#0066FF\">Expand All</html>");
    		}
    		else
    		{
    			itsCollapseLabel.setText("<html><font color=\"#0066FF\">Collapse All</html>");
    		}
        }
    }  
    
    public void selectAppToolBarViewport(String theViewport)
    {
    	itsAppActionButtonPanel.setSelectedViewport(theViewport);
    }
    
    public void selectSeriesToolBarViewport(String theViewport)
    {
    	itsSeriesActionButtonPanel.setSelectedViewport(theViewport);
    }

    public void refreshAppToolBar()
    {
        itsAppActionButtonPanel.refreshViewport();
    }
    
    public void refreshSeriesToolBar()
    {
        itsSeriesActionButtonPanel.refreshViewport();
    }
    
    public void refreshStudyToolBar()
    {
        itsStudyActionButtonPanel.refreshViewport();
    }

	/**
	 * Frees the QC editor once and clears the reference, so later calls do nothing.
	 */
	public void dispose() {
		if(itsQCEditorWindowPanel != null)
		{
			itsQCEditorWindowPanel.freeInstance();
			itsQCEditorWindowPanel =null;
		}
	}

}
