package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.util.StringUtils;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class displays command buttons on study screen.
 * It displays available commands and active commands on studyactionbutton panel.
 */

public class StudyActionButtonPanel extends ActionButtonEditorPanel 
{
	private static final long serialVersionUID 				= 1L;
	private final List<ToolBarButtonItem> itsSelectedCommands   		= new ArrayList<ToolBarButtonItem>();
	private final List<ToolBarButtonItem> itsAvailableCommands  	= new ArrayList<ToolBarButtonItem>();
	private final ButtonGroup itsButtonGroup 		= new ButtonGroup();
	/** 
	 * Source of the Action Button instance (or template) values
	 */ 
	private final ActionButtonInstanceManager itsActionButtonInstanceManager;

	public StudyActionButtonPanel(HashMap<String, PreferenceDto> modifiedSettings, HashMap<String, PreferenceDto> templateSettings) 
	{
		super(modifiedSettings, templateSettings);
		// Editing the current user's own preferences works on the instance values; any other edit
		// works on the template values.
		if(isCurrentUserPreferenceBeingEdited())
		{
			itsActionButtonInstanceManager = ActionButtonManager.getInstance().getActionButtonInstanceManager();
		}
		else
		{
			itsActionButtonInstanceManager = ActionButtonManager.getInstance().getActionButtonTemplateManager();
		}
		// The manager must be assigned before these loads, which read from it, and both lists are
		// filled before initUI runs.
		loadAvailableActionCommands();
		loadActionCommands();
		initUI();
	}

	/**
	 * This method loads the commands already selected for study windows.
	 */
	private void loadActionCommands() {

		Collection<ToolBarButtonItem> aStudyToolBarValues = itsActionButtonInstanceManager.getStudyToolBarItems();
		for (ToolBarButtonItem aToolBarWindowItem : aStudyToolBarValues) {
			itsSelectedCommands.add(aToolBarWindowItem);
		}
	}

	/**
	 * Reloads the selected actions if the study toolbar items have changed.
	 */
	private List<ToolBarButtonItem> reloadActionCommands() 
	{
		// Reloads only when the manager flags a change, then clears the flag so the next refresh
		// keeps the current list; either way the same list object is returned.
		if(itsActionButtonInstanceManager.getStudyToolBarItemsChangedFlag())
		{ 	
			itsSelectedCommands.clear();
			loadActionCommands();
			itsActionButtonInstanceManager.setStudyToolBarItemsChangedFlag(false);
		}
		return itsSelectedCommands;
	}

	/**
	 * This method loads the commands that can be selected for study windows.
	 */
	private void loadAvailableActionCommands() 
	{
		Map<String, String> aSupportedViewerCommands = SupportedCommands.getInstance().getSupportedViewerCommands();
		String aCommandName = null;
		//for the "Fulllist" tool bean we use the 2D window full list
		ToolBarButton defaultToolBar = ToolBarPreferences.getFullListToolBarButton("studyToolBar2DWindow");
		// Without a full-list toolbar the available list stays empty.
		if (defaultToolBar != null) {
			List<ToolBarButtonItem> toolBarActionItems = defaultToolBar.getToolBarButtonItems(); 	
			for(ToolBarButtonItem aToolBarActionItem : toolBarActionItems)
			{
				// Only items whose command code maps to a non-empty name in the supported commands
				// are offered, and that name is written onto the item itself.
				aCommandName = aSupportedViewerCommands.get(aToolBarActionItem.getCommandCode());
				if(!StringUtils.isNullOrEmpty(aCommandName))
				{
					//	set the command name before put it in the available list
					aToolBarActionItem.setCommandName(aCommandName);
					itsAvailableCommands.add(aToolBarActionItem);
				}
			}
		} 
	}

	private JPanel getStudyHeaderPanel()
	{
		JPanel aHeaderPanel = new JPanel();
		aHeaderPanel.setLayout(new GridBagLayout());
		SelectionChange aSelectionChange = new SelectionChange();
		JRadioButton anAlwaysShowButton = new JRadioButton("Always Show Buttons");
		anAlwaysShowButton.addItemListener(aSelectionChange);
		// These action command strings are what getDefaultBehaviour returns and must match the
		// stored values tested below, including their mixed case.
		anAlwaysShowButton.setActionCommand("always");
		anAlwaysShowButton.setPreferredSize(new Dimension(150, 18));
		aHeaderPanel.add(anAlwaysShowButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		itsButtonGroup.add(anAlwaysShowButton);
		JRadioButton aNeverShowButton = new JRadioButton("Never Show Buttons");
		aNeverShowButton.addItemListener(aSelectionChange);
		aNeverShowButton.setActionCommand("Never");
		aNeverShowButton.setPreferredSize(new Dimension(130, 18));
		aHeaderPanel.add(aNeverShowButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		itsButtonGroup.add(aNeverShowButton);
		JRadioButton anOnlySelectedButton = new JRadioButton("Only When Selected");
		anOnlySelectedButton.addItemListener(aSelectionChange);
		anOnlySelectedButton.setActionCommand("OnlyWhenSelected");
		anOnlySelectedButton.setPreferredSize(new Dimension(150, 18));
		aHeaderPanel.add(anOnlySelectedButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		itsButtonGroup.add(anOnlySelectedButton);
		// if Preference is ReadOnly, set Enabled property to false of the buttons 

		anAlwaysShowButton.setEnabled(!isPreferenceReadOnly("studyToolBar2DWindow"));
		aNeverShowButton.setEnabled(!isPreferenceReadOnly("studyToolBar2DWindow"));
		anOnlySelectedButton.setEnabled(!isPreferenceReadOnly("studyToolBar2DWindow"));

		String aDefaultBehavior = itsActionButtonInstanceManager.getDefaultBehavior("studyToolBar2DWindow");
		// The stored value is compared case-sensitively with the three action commands set above.
		// Any other value leaves no button selected, and a null value makes equals throw.
		if (aDefaultBehavior.equals("always"))
		{
			// setSelected fires an item event on the listener attached above, so loading the
			// stored value already calls makeSaveable during construction.
			anAlwaysShowButton.setSelected(true);
		}
		else if(aDefaultBehavior.equals("Never"))
		{
			aNeverShowButton.setSelected(true);
		}
		else if(aDefaultBehavior.equals("OnlyWhenSelected"))
		{
			anOnlySelectedButton.setSelected(true);
		}
		return aHeaderPanel;
	}

	@Override
	protected String getTitle() {
		return "Study Toolbar";
	}

	/**
	 * This method returns the header panel of the study toolbar.
	 */
	@Override
	protected JPanel getHeaderPanel()
	{
		return getStudyHeaderPanel();
	}

	/**
	 * The selection type is ignored and the live list is returned, so changes made by the caller
	 * alter this panel's selection.
	 */
	@Override
	public List<ToolBarButtonItem> getSelectedActionsList(String theSelectionType) 
	{
		return itsSelectedCommands;
	}

	@Override
	public List<ToolBarButtonItem> getAvailableActionsList(String theSelectionType) 
	{
		return getAvailableActionsListWithOtherViewerCommands(itsAvailableCommands, isCurrentUserPreferenceBeingEdited());
	}
	
	@Override
	protected JPanel getViewportJPanel()
	{
		// Here returning empty panel as there is no view port present in case of 
		// Study Action Button Preferences UI
		JPanel aViewportPanel = new JPanel();

		return aViewportPanel;
	}
	
	@Override
	public String[] getViewportCommands()
	{
		// Here returning null as there is no view port present in case of 
		// Study Action Button Preferences UI
		return null;
	}

	/**
	 * This method returns the action command of the selected radio button
	 */
	@Override
	public String getDefaultBehaviour() 
	{
		// ButtonGroup.getSelection() returns null while no button is selected, so this relies on
		// one of the three buttons having been selected from the stored default.
		return itsButtonGroup.getSelection().getActionCommand();
	}
	
	@Override
	public String[] getToolBarNames() 
	{
		// This single toolbar key is also the one used for the read-only check, the stored default
		// behaviour and the editor refresh.
		return new String[]{"studyToolBar2DWindow"};
	}
	private class SelectionChange implements ItemListener 
	{
		@Override
		public void itemStateChanged(ItemEvent e) 
		{
			makeSaveable();
		}
	}

	@Override
	public void setSelectedViewport(String theViewport) 
	{
		// No implementation as ViewPort is not present for StudyActionButton 
	}
	
	@Override
	public void refreshViewport()
	{
		refreshAvailableActionTables(getAvailableActionsListWithOtherViewerCommands(itsAvailableCommands, isCurrentUserPreferenceBeingEdited()));
		// Refreshes the available commands first, then the selected ones, which are reloaded only
		// if the manager flagged a change.
		refreshActionTables(reloadActionCommands());
		refreshEditorPanel("studyToolBar2DWindow");
	}
}
