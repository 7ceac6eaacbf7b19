/*
 * Shows a dialog for the messaging client's preferences: four on/off flags and an idle timeout in
 * minutes, all read from and written to the shared PreferenceManager instance. The constructor
 * builds the widgets in initGUI, registers the dialog as listener for both buttons and the idle
 * combo box, then loads the stored values. setVisible reloads those values every time the dialog
 * is shown. Save writes the widget values back before closing, and Cancel only closes. Choosing
 * "Never" in the idle combo box disables the minutes box and sets it to 0, which is what gets
 * saved as the timeout.
 */
package com.torvodor.im.ui;

import com.torvodor.client.utilities.IntegerRangeDocument;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * Listens to both buttons and the idle combo box; since only ItemListener is declared here, the
 * ActionListener type that addActionListener(this) needs must come from SynthDialog.
 */
public class IMPreferenceDialog extends SynthDialog implements ItemListener {

	private static final long serialVersionUID = 1L;

	private JPanel itsGeneralPreferencePanel;

	private JCheckBox itsIMClientAlwaysOnTopCheckBox;

	private JCheckBox itsChatWindowAlwaysOnTopCheckBox;

	private JButton itsSaveButton;

	private JButton itsCancelButton;

	private JPanel itsButtonPanel;

	private JLabel jLabel1;

	/**
	 * Index 0 means no idle reporting and index 1 means reporting based on input; the index, not
	 * the text, drives the minutes box.
	 */
	private JComboBox itsIdleValueComboBox;

	private JLabel itsReportIdleTime;

	private JCheckBox itsAutomaticallyLaunchCheckBox;

	private JCheckBox itsChatMessagesInTrayCheckBox;

	private JPanel itsIdleStatusPrefPanel;

	/**
	 * Editable minutes box whose selected item, preset or typed, is the value saved as
	 * "iMIdleTimeOut".
	 */
	private JComboBox itsReportIdleTimeComboBox;

	public IMPreferenceDialog() {
		super();
		initGUI();
		setTitle("Merge Messenger Preferences");
		// Listeners are attached only after initGUI, because the buttons and combo boxes are
		// created there.
		itsSaveButton.addActionListener(this);
		itsCancelButton.addActionListener(this);
		itsIdleValueComboBox.addItemListener(this);

		// Restrict the editable idle time to integers from 0 to 999
		((JTextComponent) itsReportIdleTimeComboBox.getEditor()
				.getEditorComponent()).setDocument(new IntegerRangeDocument(0,
				999));

		// Loading runs after the item listener is registered, so the index changes it makes can
		// fire itemStateChanged; the stored timeout set at the end of loading then replaces the
		// value that handler wrote.
		setValuesBasedOnPreference();
		setAlwaysOnTop(true);
	}

	/**
	 * Updates the check boxes based on the value set in the preferences.
	 */
	private void setValuesBasedOnPreference() {
		itsIMClientAlwaysOnTopCheckBox.setSelected(PreferenceManager
				.getInstance()
				.getPreferenceAsBoolean("iMClientAlwaysOnTop", true));
		itsChatWindowAlwaysOnTopCheckBox.setSelected(PreferenceManager
				.getInstance()
				.getPreferenceAsBoolean("iMChatWindowAlwaysOnTop", true));
		itsChatMessagesInTrayCheckBox.setSelected(PreferenceManager
				.getInstance()
				.getPreferenceAsBoolean("iMMessagesInTray", true));

		itsAutomaticallyLaunchCheckBox.setSelected(PreferenceManager
				.getInstance()
				.getPreferenceAsBoolean("iMClientAutomaticallyLaunch", true));
		// A missing timeout reads as 0, which shows as "Never".
		int idleTimeOut = PreferenceManager.getInstance().getPreferenceAsInt(
				"iMIdleTimeOut", 0);
		// Only a positive timeout counts as enabled: a stored 30 selects index 1 and enables the
		// box, while 0 or a negative value selects index 0 and disables it.
		boolean isReportIdleEnable = (idleTimeOut > 0);
		itsReportIdleTimeComboBox
				.setEnabled(isReportIdleEnable);
		if (isReportIdleEnable) {
			itsIdleValueComboBox.setSelectedIndex(1);
		}else {
			itsIdleValueComboBox.setSelectedIndex(0);
			itsReportIdleTimeComboBox.setSelectedItem("0");
		}
		// Runs in both branches and last, so it overrides any "0" or "5" set earlier; because the
		// box is editable, a value outside the list, such as 90, is still shown in the editor.
		itsReportIdleTimeComboBox.setSelectedItem(idleTimeOut);
	}

	/**
	 * Override method so that preference are synced everytime dialog is
	 * displayed.
	 */
	public void setVisible(boolean isVisible) {
		// Reloading before showing discards edits from an earlier cancelled session, so the dialog
		// always opens with the stored values.
		setValuesBasedOnPreference();
		super.setVisible(isVisible);

	}

	/**
	 * Saves the values chosen in the dialog to the preferences.
	 */
	private void savePreferenceValue() {
		PreferenceManager preferenceManager = PreferenceManager.getInstance();
		// Each flag is written under the same key it is read from in setValuesBasedOnPreference.
		preferenceManager.setPreference("iMClientAlwaysOnTop",
				itsIMClientAlwaysOnTopCheckBox.isSelected());
		preferenceManager.setPreference("iMChatWindowAlwaysOnTop",
				itsChatWindowAlwaysOnTopCheckBox.isSelected());
		preferenceManager.setPreference("iMMessagesInTray",
				itsChatMessagesInTrayCheckBox.isSelected());
		preferenceManager.setPreference("iMClientAutomaticallyLaunch",
				itsAutomaticallyLaunchCheckBox.isSelected());
		// The timeout is stored as text: a preset Integer 30 becomes "30" and typed text stays as
		// typed. When "Never" is chosen the box holds "0", so 0 is saved and the next load shows
		// "Never".
		preferenceManager.setPreference("iMIdleTimeOut", itsReportIdleTimeComboBox
				.getSelectedItem().toString());
	}

	public void actionPerformed(ActionEvent e) {
		Object eventObject = e.getSource();
		// Only the Save button persists values; Cancel falls through to dispose without saving.
		if (eventObject.equals(itsSaveButton)) {
			savePreferenceValue();
		}
		this.dispose();
	}

	/**
	 * Initializes all input elements of the dialog.
	 */
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			// The content pane is a 2x4 grid: row 0 holds the general panel and row 1 the idle
			// panel, both across two columns, and the buttons sit in row 2, column 1. The weighted
			// empty row 3 absorbs spare height, and the weighted column 0 absorbs spare width,
			// which keeps the buttons to the right.
			thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
			thisLayout.rowHeights = new int[] { 158, 110, 7, 7 };
			thisLayout.columnWeights = new double[] { 0.1, 0.0 };
			thisLayout.columnWidths = new int[] { 7, 20 };
			getContentPane().setLayout(thisLayout);
			setPreferredSize(new Dimension(489, 343));
			{
				itsGeneralPreferencePanel = new JPanel();
				getContentPane().add(
						itsGeneralPreferencePanel,
						new GridBagConstraints(0, 0, 2, 1, 0, 0,
								GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(10,
										5, 5, 5), 0, 0));
				{
					GridBagLayout jPanel1Layout = new GridBagLayout();
					// Four equally weighted rows, one per check box, share the panel's height.
					jPanel1Layout.rowWeights = new double[] { 0.1, 0.1, 0.1,
							0.1 };
					jPanel1Layout.rowHeights = new int[] { 7, 7, 7, 7 };
					jPanel1Layout.columnWeights = new double[] { 0.1 };
					jPanel1Layout.columnWidths = new int[] { 7 };
					itsGeneralPreferencePanel.setLayout(jPanel1Layout);
					itsGeneralPreferencePanel
							.setPreferredSize(new java.awt.Dimension(390, 119));
					itsGeneralPreferencePanel.setForeground(new java.awt.Color(
							240, 240, 240));
					{
						TitledBorder titledBorder = BorderFactory
								.createTitledBorder(new LineBorder(
										java.awt.Color.DARK_GRAY, 2, true),
										"General Settings",
										TitledBorder.LEADING, 0);
						titledBorder.setTitleColor(java.awt.Color.gray);
						itsGeneralPreferencePanel.setBorder(titledBorder);
					}

					{
						// Rows follow gridy, not creation order: always on top in row 0, automatic
						// launch in row 1, chat window in row 2 and tray messages in row 3.
						itsIMClientAlwaysOnTopCheckBox = new JCheckBox();
						itsGeneralPreferencePanel.add(
								itsIMClientAlwaysOnTopCheckBox,
								new GridBagConstraints(0, 0, 1, 1, 0, 0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL, new Insets(8,
												15, 3, 3), 0, 0));
						itsIMClientAlwaysOnTopCheckBox
								.setText("IMClient always on top");
						itsIMClientAlwaysOnTopCheckBox
								.setPreferredSize(new java.awt.Dimension(127,
										30));
						itsIMClientAlwaysOnTopCheckBox.setSize(442, 30);
					}
					{
						itsChatWindowAlwaysOnTopCheckBox = new JCheckBox();
						itsGeneralPreferencePanel.add(
								itsChatWindowAlwaysOnTopCheckBox,
								new GridBagConstraints(0, 2, 1, 1, 0, 0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL, new Insets(3,
												15, 3, 3), 0, 0));
						itsChatWindowAlwaysOnTopCheckBox
								.setText("Chat window always on top");
						itsChatWindowAlwaysOnTopCheckBox
								.setPreferredSize(new java.awt.Dimension(127,
										30));
						itsChatWindowAlwaysOnTopCheckBox.setSize(442, 30);
					}
					{
						itsChatMessagesInTrayCheckBox = new JCheckBox();
						itsGeneralPreferencePanel.add(
								itsChatMessagesInTrayCheckBox,
								new GridBagConstraints(0, 3, 1, 1, 0, 0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL, new Insets(3,
												15, 3, 3), 0, 0));
						itsChatMessagesInTrayCheckBox
								.setText("Show chat message in system tray");

						itsChatMessagesInTrayCheckBox
								.setPreferredSize(new java.awt.Dimension(127,
										30));
						itsChatMessagesInTrayCheckBox.setSize(442, 30);
					}
					{
						itsAutomaticallyLaunchCheckBox = new JCheckBox();
						itsGeneralPreferencePanel.add(
								itsAutomaticallyLaunchCheckBox,
								new GridBagConstraints(0, 1, 1, 1, 0, 0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL, new Insets(3,
												15, 3, 3), 0, 0));
						itsAutomaticallyLaunchCheckBox
								.setText("Automatically Launch IMClient");
						itsAutomaticallyLaunchCheckBox
								.setPreferredSize(new java.awt.Dimension(127,
										30));
						itsAutomaticallyLaunchCheckBox.setSize(442, 30);
					}
				}
			}
			{
				itsIdleStatusPrefPanel = new JPanel();
				getContentPane().add(
						itsIdleStatusPrefPanel,
						new GridBagConstraints(0, 1, 2, 1, 0, 0,
								GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(5, 5,
										5, 5), 0, 0));
				{
					GridBagLayout jPanel3Layout = new GridBagLayout();
					jPanel3Layout.rowWeights = new double[] { 0.0, 0.0, 0.1,
							0.1 };
					// The first two rows are fixed at 36 pixels for the two label and combo box
					// pairs, and the weighted last column takes the spare width.
					jPanel3Layout.rowHeights = new int[] { 36, 36, 7, 7 };
					jPanel3Layout.columnWeights = new double[] { 0.0, 0.0, 0.0,
							0.1 };
					jPanel3Layout.columnWidths = new int[] { 158, 100, 134, 7 };
					itsIdleStatusPrefPanel.setLayout(jPanel3Layout);
					itsIdleStatusPrefPanel
							.setPreferredSize(new java.awt.Dimension(390, 84));
					{
						TitledBorder titledBorder = BorderFactory
								.createTitledBorder(
										new LineBorder(
												java.awt.Color.DARK_GRAY, 2,
												true), "Status \\ Idle",
										TitledBorder.LEADING, 0);
						titledBorder.setTitleColor(java.awt.Color.gray);
						itsIdleStatusPrefPanel.setBorder(titledBorder);
					}

					{
						ComboBoxModel itsIdleTimeComboBoxModel = new DefaultComboBoxModel(
								new String[] { "Never",
										"Based on keyboard or mouse use" });
						// An empty string matches neither option, so no real choice is shown until
						// setValuesBasedOnPreference selects index 0 or 1; that first selection is
						// therefore a change and fires the item listener.
						itsIdleTimeComboBoxModel.setSelectedItem("");
						itsIdleValueComboBox = new JComboBox();
						// Placed right of the "Report Idle Time" label and spanning two columns.
						itsIdleStatusPrefPanel.add(itsIdleValueComboBox,
								new GridBagConstraints(1, 0, 2, 1, 0, 0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH, new Insets(5,
												5, 5, 5), 0, 0));
						itsIdleValueComboBox.setModel(itsIdleTimeComboBoxModel);
						itsIdleValueComboBox
								.setPreferredSize(new java.awt.Dimension(139,
										20));
					}
					{
						itsReportIdleTime = new JLabel();
						itsIdleStatusPrefPanel.add(itsReportIdleTime,
								new GridBagConstraints(0, 0, 1, 1, 0, 0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH, new Insets(0,
												15, 0, 0), 0, 0));
						itsReportIdleTime.setText("Report Idle Time");
						itsReportIdleTime.setPreferredSize(new java.awt.Dimension(
								181, 30));
					}
					{
						jLabel1 = new JLabel();
						itsIdleStatusPrefPanel.add(jLabel1,
								new GridBagConstraints(0, 1, 1, 1, 0, 0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH, new Insets(0,
												15, 0, 0), 0, 0));
						jLabel1.setText("Minutes before becoming Idle");
						jLabel1.setPreferredSize(new java.awt.Dimension(181, 30));
						jLabel1.setSize(190, 30);
					}
					{
						ComboBoxModel jComboBox1Model = new DefaultComboBoxModel(
								new Integer[] { 15, 30, 45, 60, 120, 180 });
						itsReportIdleTimeComboBox = new JComboBox();
						itsIdleStatusPrefPanel.add(itsReportIdleTimeComboBox,
								new GridBagConstraints(1, 1, 1, 1, 0, 0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH, new Insets(5,
												5, 5, 5), 0, 0));
						itsReportIdleTimeComboBox.setModel(jComboBox1Model);
						itsReportIdleTimeComboBox.setEditable(true);
						itsReportIdleTimeComboBox
								.setPreferredSize(new java.awt.Dimension(182,
										28));
						itsReportIdleTimeComboBox.setSize(90, 25);
						itsReportIdleTimeComboBox.setMinimumSize(new java.awt.Dimension(
								32, 25));
					}
				}
				// Column 1 of row 2, so with column 0 taking the spare width, the buttons stay at
				// the right edge.
				itsButtonPanel = new JPanel();
				getContentPane().add(itsButtonPanel,
						new GridBagConstraints(1, 2, 1, 1, 0, 0,
								GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets(5, 5, 5, 5), 0, 0));
				{
					itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
					itsButtonPanel.add(itsSaveButton);
				}
				{
					itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
					itsButtonPanel.add(itsCancelButton);
				}
			}
			// The final size is also set as the minimum, so the dialog cannot be shrunk below
			// 459x354.
			this.setSize(459, 354);
			this.setMinimumSize(new java.awt.Dimension(459, 354));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Event to handle when Item selected event occurred on the combo box.
	 */
	public void itemStateChanged(ItemEvent e) {
		// Any index other than 0 enables the minutes box.
		itsReportIdleTimeComboBox.setEnabled(itsIdleValueComboBox
				.getSelectedIndex() == 0 ? false : true);
		// The event's state change is not checked, so this runs for both the deselect and the
		// select events of one change, with the same result. Disabling shows "0" to match how
		// "Never" is saved, and enabling starts from "5".
		if (!itsReportIdleTimeComboBox.isEnabled()) {
			itsReportIdleTimeComboBox.setSelectedItem("0");
		} else {
			itsReportIdleTimeComboBox.setSelectedItem("5");
		}
	}
}
