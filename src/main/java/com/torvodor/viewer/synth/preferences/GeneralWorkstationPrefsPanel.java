package com.torvodor.viewer.synth.preferences;

import com.torvodor.client.utilities.IntegerRangeDocument;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is GeneralWorkstationPrefsPanel form. It displays WorkStation Preferences Information in panel.
 * It holds one settings panel for each workstation node except "Workstation":<br>
 * Workflow Accelerator: the preference panel for the workflow accelerator settings.<br>
 * Closest Server: the preference panel for the closest server settings.<br>
 * Miscellaneous: icon size, image resampling interpolation and autologout timeout.<br>
 *
 * @see ImageViewerContentPane<br>
 * @see GeneralPrefsPanel<br>
 * @see WorkflowPanel<br>
 * @see ClosestServerPanel<br>
 *
 */
public class GeneralWorkstationPrefsPanel extends GeneralPrefsPanel {

	private static final long serialVersionUID = -6464367207752495916L;

	/**
	 * Reference to the Image Viewer Content Pane class.
	 */
	private final ImageViewerContentPane itsOwner;

	/**
	 * Positions in this list are relied on. Index 0 is the parent node and gets no panel. Indices
	 * 1, 2 and 3 select the Workflow Accelerator, Closest Server and Miscellaneous branches, both
	 * in the constructor and in savePrefs. Reordering or inserting names changes which panel each
	 * index builds.
	 */
	public static final List<String> WORKSTATION_NODES = Arrays.asList("Workstation", "Workflow Accelerator", "Closest Server", "Miscellaneous");

	private static final int MIN_MARKTATION_FONTSIZE = 15;

	/**
	 * This constructor of the GeneralWorkstationPrefsPanel class.
	 * It creates a settings panel for each workstation node, sets the category title
	 * and shows the Workflow Accelerator panel first.
	 *
	 * @param theParentDialog - Parent dialog of preferences information
	 * @param theOwner - the content pane notified of presentation state changes
	 */
	public GeneralWorkstationPrefsPanel(JDialog theParentDialog, ImageViewerContentPane theOwner) {
		super();
		itsOwner = theOwner;
		LookAndFeelManager.setSynthLookAndFeel();

		// add the preferences panels for each of the preference domains
		for (String node : WORKSTATION_NODES)
		{
			// "Workstation" is the category node itself and has no settings panel. It must be
			// skipped here and in savePreferences alike.
			if (node.equals("Workstation"))
				continue;
			GeneralWorkstationSettingsPanel aPanel = new GeneralWorkstationSettingsPanel(node);
			// Panels are stored under the node name. savePreferences looks them up by the same
			// name and casts them back to GeneralWorkstationSettingsPanel.
			mPreferencesList.put(node, aPanel);
		}

		// Sets the category title font and the layout
		mCategoryTitle.setFont(new Font(mCategoryTitle.getFont().getFontName(), Font.BOLD, mCategoryTitle.getFont().getSize()+2));
		mCategoryTitle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		setLayout(new GridBagLayout());

		// Sets the initial panel to be WorkFlow Acceleration
		setPanel(WORKSTATION_NODES.get(1));
		LookAndFeelManager.setSynthLookAndFeel();
	}

	/**
	 * This method is to update the changed actions and validation of settings.
	 *
	 * @return true if User Settings are valid and updated successfully, else false.
	 */
	@Override
	public boolean savePreferences()
	{
		// first check that the preferences are valid
		if (!validateMiscPrefs())
			return false;
		// save the preferences panels for each of the preference domains
		for (String node : WORKSTATION_NODES)
		{
			// Validation runs before this loop, so a false result leaves every node unsaved.
			if (node.equals("Workstation"))
				continue;
			// The cast holds because the constructor stores only GeneralWorkstationSettingsPanel
			// instances under these node names.
			GeneralWorkstationSettingsPanel currPanel = (GeneralWorkstationSettingsPanel) mPreferencesList.get(node);
			currPanel.savePrefs(node);
		}
		return true;
	}

	/**
	 * Check that the Miscellaneous preferences can be changed
	 * @return true if the preferences are valid
	 */
	private boolean validateMiscPrefs()
	{
		return true;
	}

	/**
	 * The settings panel for a single workstation node: workflow accelerator,
	 * closest server or miscellaneous settings.
	 * Also allows the options to be changed.
	 *
	 */
	public class GeneralWorkstationSettingsPanel extends JPanel {

		/** Serial Version UID for the datafield. */
		private static final long serialVersionUID = 9120922085568616304L;

		/** The workflow accelerator settings panel.*/
		private WorkflowPanel mWorkflowPanel;

		/** The closest server settings panel.*/
		private ClosestServerPanel mClosestServerPanel;


		/** Allows the various label setting to be changed.*/
		private JComboBox<String> mCBoxViewerIconSize;
		private JComboBox<String> mCBoxImgResampleInterp;

		private RoundedTextField mFieldAutologout;

		private RoundedTextField mFieldMarktationFontSize;


		/**
		 * Builds the settings panel for the given node.
		 * <ul>
		 * <li>Workflow Accelerator and Closest Server panels are only created with the workstation preferences privilege.</li>
		 * <li>Miscellaneous contains the viewer icon size and image resampling interpolation selections.</li>
		 * <li>The autologout timeout field is only added with the autologout override privilege.</li>
		 * </ul>
		 * @param node the workstation node name
		 */
		public GeneralWorkstationSettingsPanel(String node) {
			super();
			ArrayList<Component> panelList = new ArrayList<Component>();
			LookAndFeelManager.setSynthLookAndFeel();
			JPanel settingsPanel = new JPanel(new GridBagLayout());
			add(settingsPanel);

			PreferenceManager prefMgr = PreferenceManager.getInstance();

			// Without the privilege nothing is added and mWorkflowPanel stays null. savePrefs
			// repeats the same privilege check before touching it.
			if (node.equals(WORKSTATION_NODES.get(1)) && prefMgr.hasPrivilege("vw.manage.workstation.preferences")) {
				// The Workflow Accelerator panel:
				mWorkflowPanel = new WorkflowPanel();
				panelList.add(mWorkflowPanel);
			}
			else if (node.equals(WORKSTATION_NODES.get(2)) && prefMgr.hasPrivilege("vw.manage.workstation.preferences")) {
				// Same rule as above: mClosestServerPanel stays null without the privilege.
				mClosestServerPanel = new ClosestServerPanel();
				panelList.add(mClosestServerPanel);

			} else if (node.equals(WORKSTATION_NODES.get(3))) {
				// The Miscellaneous panel:
				JPanel workStationMiscPanel = new JPanel(new GridLayout(0, 2, 5, 5));
				// The grid has zero rows and two columns, so rows are added as needed. Each label
				// must be added directly before its control to share a row with it.
				workStationMiscPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

				// First row will contain the viewer icon size selection
				workStationMiscPanel.add(new JLabel("Viewer Icon Size"));
				// The stored value, after formatCase, must equal one of the items. If it matches
				// none, the combo box keeps its first item, "Smallest", selected.
				String miscPref = prefMgr.getLocalPreference("iconSize", EnumPreferenceTypes.IconSize.MEDIUM.toString());
				mCBoxViewerIconSize = new JComboBox<>(new String[]{"Smallest", "Small", "Medium", "Large", "Largest"});
				mCBoxViewerIconSize.setSelectedItem(formatCase(miscPref));
				workStationMiscPanel.add(mCBoxViewerIconSize);

				// Add the setting for image resampling interpolation
				JLabel anImageResamplingLabel = new JLabel("Image Resampling Interpolation");
				workStationMiscPanel.add(anImageResamplingLabel);
				mCBoxImgResampleInterp = new JComboBox<>(new String[]{"Linear", "Super Sampling"});
				// Any interpolation other than LINEAR is shown as "Super Sampling".
				if (PresentationState.getImageResamplingInterpolation().equals(PresentationState.ImageResamplingInterpolation.LINEAR)) {
					mCBoxImgResampleInterp.setSelectedItem("Linear");
				} else {
					mCBoxImgResampleInterp.setSelectedItem("Super Sampling");
				}
				workStationMiscPanel.add(mCBoxImgResampleInterp);

				panelList.add(workStationMiscPanel);

				// Try to add the user configurable fields for the autologout settings
				if (prefMgr.hasPrivilege("vw.overwrite.autologout.timeout")) {
					// -1 means no local value is stored. The server property, defaulting to "0",
					// then becomes the local value and is stored, so savePrefs later compares
					// against it.
					int aLocalUserTimeout = prefMgr.getLocalPreferencesAsInt("autologoutTimeout", -1);
					if (aLocalUserTimeout == -1) {
						String anAutologoutTimeout = prefMgr.getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.Autologout.Timeout", "0");
						aLocalUserTimeout = Integer.parseInt(anAutologoutTimeout);
						prefMgr.setLocalPreference("autologoutTimeout", String.valueOf(aLocalUserTimeout), true);
					}
					JPanel autologoutPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
					JLabel autologoutLabel = new JLabel("Autologout Timeout:");
					autologoutPane.add(autologoutLabel);
					// The field's document is built with bounds 0 and 9999.
					mFieldAutologout = new RoundedTextField(new IntegerRangeDocument(0, 9999), "", 2);
					mFieldAutologout.setText(Integer.toString(aLocalUserTimeout));
					autologoutPane.add(mFieldAutologout);
					panelList.add(autologoutPane);
				}

			}
			// When the node's privilege is missing, panelList is empty and the panel shows
			// nothing.
			updatePanel(settingsPanel, panelList);

			LookAndFeelManager.setSynthLookAndFeel();
		}


		/**
		 * Saves the settings of the panel for the given node.<br>
		 * For the Miscellaneous node the icon size, the image resampling interpolation
		 * and the autologout timeout are stored, restarting the autologout timer when the timeout changed.<br>
		 * @param panelType the workstation node name
		 * @see {@link PresentationState#updateImageResamplingInterpolation(com.torvodor.renderer.presentation.PresentationState.ImageResamplingInterpolation theImageResamplingInterpolation)}<br>
		 * @see {@link ImageViewerContentPane#presentationStateChanged( String changedAttribute )}<br>
		 */
		public void savePrefs(String panelType) {
			PreferenceManager prefMgr = PreferenceManager.getInstance();
			// The privilege check matches the constructor's, so this call never reaches a panel
			// that was never built.
			if (panelType.equals(WORKSTATION_NODES.get(1)) && prefMgr.hasPrivilege("vw.manage.workstation.preferences")) {
				mWorkflowPanel.saveSettings();
			}
			else if (panelType.equals(WORKSTATION_NODES.get(2)) && prefMgr.hasPrivilege("vw.manage.workstation.preferences")) {
				mClosestServerPanel.saveSettings();
			}
			else if (panelType.equals(WORKSTATION_NODES.get(3))) {
				// Combo items are mixed case, e.g. "Medium", while the stored value is upper case,
				// e.g. "MEDIUM". A value is only written when it differs from the stored one.
				String newPref = mCBoxViewerIconSize.getSelectedItem().toString().toUpperCase();
				if (!newPref.equals(prefMgr.getLocalPreference("iconSize", EnumPreferenceTypes.IconSize.MEDIUM.toString()))) {
					prefMgr.setLocalPreference("iconSize", newPref);
				}
				PresentationState.ImageResamplingInterpolation imageResamplingInterpolation;
				// The enum's text is matched against the combo item ignoring case. Any item that
				// does not match LINEAR is saved as SUPER, so renaming either side changes the
				// result.
				if (PresentationState.ImageResamplingInterpolation.LINEAR.toString().equalsIgnoreCase(mCBoxImgResampleInterp.getSelectedItem().toString())) {
					imageResamplingInterpolation = PresentationState.ImageResamplingInterpolation.LINEAR;
				} else {
					imageResamplingInterpolation = PresentationState.ImageResamplingInterpolation.SUPER;
				}

				// The owner is only notified when the update returns true.
				if (PresentationState.updateImageResamplingInterpolation(imageResamplingInterpolation)) {
					itsOwner.presentationStateChanged("ImageResamplingInterpolation");
				}
				if (prefMgr.hasPrivilege("vw.overwrite.autologout.timeout")) {
					// The comparison is textual, against the stored value. An empty field keeps
					// the stored timeout and leaves the running timer untouched.
					if (!StringUtils.isNullOrEmpty(mFieldAutologout.getText()) && !mFieldAutologout.getText().equals(Integer.toString(prefMgr.getLocalPreferencesAsInt("autologoutTimeout", -1))))
					{
						// The old timer is stopped first. A timeout of 0 is still stored but
						// starts no new timer, so none is left running.
						ViewerApplication.stopAutologoutTimer();
						int autologout = Integer.parseInt(mFieldAutologout.getText());
						prefMgr.setLocalPreference("autologoutTimeout", mFieldAutologout.getText(), true);
						if (autologout > 0) {
							ViewerApplication.startAutologoutTimer(autologout);
						}
					}
				}
			}
		}
	}
}
