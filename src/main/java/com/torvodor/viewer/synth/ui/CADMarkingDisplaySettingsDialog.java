/*
 * Modal-style dialog that collects how CAD markings are shown. It gathers a DICOM SR file from a
 * directory, an algorithm filter, whether optional markings are shown, and a SHOW, UPDATE or HIDE
 * command. Call the static setters first: the algorithm list fills the second combo, and the
 * visibility flag sets the first button's text and enables HIDE and the algorithm combo.
 * showDialog builds the dialog under the Synth look and feel, shows it, restores the system look
 * and feel, then returns the settings actionPerformed built. Stored settings only seed the
 * directory and preselect the file during construction.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.presentation.CADmarkings.CADMarkingDisplaySettings;
import com.torvodor.presentation.CADmarkings.CADMarkingsUtility;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileFilter;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CADMarkingDisplaySettingsDialog extends SynthDialog implements
		ItemListener {

	private static final long serialVersionUID = 568532287555304080L;

	/**
	 * The action commands double as button text; actionPerformed compares commands with ==, so
	 * buttons must be given these same constant instances.
	 */
	public static final String CANCEL_OPTION = "CANCEL";

	public static final String UPDATE_OPTION = "UPDATE";

	public static final String SHOW_OPTION = "SHOW";

	private static final String HIDE_OPTION = "HIDE";

	private static final String CONFIG = "Config";

	/**
	 * Placeholder added when the directory yields no .dcm files, so index 0, which
	 * populateCADFilesField selects by default, is never the Browse entry.
	 */
	private static final String EMPTY = "";

	/**
	 * Always the last entry of the files combo; itemStateChanged compares the selection to this
	 * exact instance to open the directory chooser.
	 */
	private static final String BROWSE = "Browse...";

	private static final String ALL_ALGORTHIMS = "All Algorithms";

	private int m_defaultWdith = 500;

	private JPanel m_panelButtons;

	private int m_defaultHeight = 190;

	private JButton m_btnCancel;

	private JCheckBox m_chkBoxShowOptional;

	private JButton m_btnHide;

	private JButton m_btnShowUpdate;

	private JComboBox m_cmbBoxCADAlgorithms;

	private JComboBox m_cmbBoxCADFiles;

	private JLabel m_labelCADFiles;

	private JLabel m_labelCADAlgorithms;

	/**
	 * Holds the stored settings only while the constructor runs, then null until a button other
	 * than CANCEL creates a fresh instance.
	 */
	private CADMarkingDisplaySettings itsDisplaySettings = null;
	
	/**
	 * Static, so a value set through setIsCADMarkingsVisible applies to every dialog created
	 * afterwards.
	 */
	private static boolean itsIsMarkingsVisible;
	
	private static SortableArrayList<String> itsAlgorithms;

	/**
	 * Directory scanned for .dcm files; replaced by the chooser's result when the user picks
	 * Browse.
	 */
	private String itsSRFilesLocation = null;

	private JPanel m_panelMain;

	static {
		// Applied once when the class loads; showDialog applies it again on each call because it
		// resets to the system look and feel afterwards.
		LookAndFeelManager.setSynthLookAndFeel();
	}

	public CADMarkingDisplaySettingsDialog(java.awt.Frame theOwner,
			String theTitle) {
		super(theOwner, theTitle);
		setPersistBounds(false);

		itsDisplaySettings = CADMarkingsUtility.getCADDisplaySettings();
		if (itsDisplaySettings != null) {
			itsSRFilesLocation = itsDisplaySettings.getCADSRFilesLocation();
		} else {
			// With no stored settings, the default is the viewer jar path followed by a Config
			// folder and a trailing separator, e.g. <jarpath>/Config/.
			itsSRFilesLocation = new String(TorvodorApplicationDirectoryLocator
					.getViewerJarPath()
					+ File.separatorChar
					+ CONFIG
					+ File.separatorChar);
		}

		// initGUI reads itsDisplaySettings through populateCADFilesField to preselect the saved
		// file, so it must run before the field is cleared below.
		initGUI();
		setLocationRelativeTo(theOwner);
		// Cleared so getCADDisplaySettings yields null unless SHOW, UPDATE or HIDE is pressed.
		itsDisplaySettings = null;
	}

	private void initGUI() {
		try {
			setResizable(false);
			GridBagLayout thisLayout = new GridBagLayout();
			// Four rows: main panel over rows 0-1, checkbox in row 2, buttons in row 3; only the
			// last row takes extra height.
			thisLayout.rowWeights = new double[] { 0, 0, 0, 0.1 };
			thisLayout.rowHeights = new int[] { 35, 33, 33, 30 };
			thisLayout.columnWeights = new double[] { 0.1 };
			thisLayout.columnWidths = new int[] { 250 };
			getContentPane().setLayout(thisLayout);
			setTitle("CAD Markings");
			{
				m_chkBoxShowOptional = new JCheckBox();
				getContentPane().add(
						m_chkBoxShowOptional,
						new GridBagConstraints(0, 2, 1, 1, 0, 0,
								GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(5, 10, 5,
										5), 0, 0));
				m_chkBoxShowOptional.setText("Show Optional CAD Markings");
			}
			{
				m_panelButtons = new JPanel();
				getContentPane().add(
						m_panelButtons,
						new GridBagConstraints(0, 3, 2, 1, 0, 0,
								GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(5, 10, 10,
										10), 0, 0));
				{
					m_btnShowUpdate = new JButton();
					m_panelButtons.add(m_btnShowUpdate);
					// When markings are already visible the first button sends UPDATE instead of
					// SHOW.
					if (itsIsMarkingsVisible) {
						m_btnShowUpdate.setText(UPDATE_OPTION);
						m_btnShowUpdate.setActionCommand(UPDATE_OPTION);
					} else {
						m_btnShowUpdate.setText(SHOW_OPTION);
						m_btnShowUpdate.setActionCommand(SHOW_OPTION);
					}

					m_btnShowUpdate.setPreferredSize(new Dimension(70, 25));
					m_btnShowUpdate.addActionListener(this);
				}
				{
					m_btnHide = new JButton();
					m_panelButtons.add(m_btnHide);
					m_btnHide.setText(HIDE_OPTION);
					m_btnHide.setEnabled(itsIsMarkingsVisible);
					m_btnHide.setActionCommand(HIDE_OPTION);
					m_btnHide.setPreferredSize(new Dimension(70, 25));
					m_btnHide.addActionListener(this);
				}
				{
					m_btnCancel = new JButton();
					m_panelButtons.add(m_btnCancel);
					m_btnCancel.setText(CANCEL_OPTION);
					m_btnCancel.setActionCommand(CANCEL_OPTION);
					m_btnCancel.addActionListener(this);
					m_btnCancel.setPreferredSize(new Dimension(70, 25));
				}
			}
			{
				m_panelMain = new JPanel();
				// GridLayout fills row by row, so the two labels form the top row and each sits
				// above the combo added at the same position in the second row.
				GridLayout panelLayout = new GridLayout(2, 2);
				panelLayout.setHgap(5);
				panelLayout.setVgap(5);
				panelLayout.setColumns(2);
				panelLayout.setRows(2);
				m_panelMain.setLayout(panelLayout);
				getContentPane().add(
						m_panelMain,
						new GridBagConstraints(0, 0, 2, 2, 0, 0,
								GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(10, 10, 5,
										10), 0, 0));
				{
					m_labelCADAlgorithms = new JLabel();
					m_panelMain.add(m_labelCADAlgorithms);
					m_labelCADAlgorithms.setText("Mammography CAD Files:");
				}
				{
					m_labelCADFiles = new JLabel();
					m_panelMain.add(m_labelCADFiles);
					m_labelCADFiles.setText("CAD Algorithm:");
				}

				{
					m_cmbBoxCADFiles = new JComboBox();
					// Populated before the item listener is attached, so building and preselecting
					// the list cannot open the chooser.
					populateCADFilesField();
					m_panelMain.add(m_cmbBoxCADFiles);
					m_cmbBoxCADFiles.addItemListener(this);
					m_cmbBoxCADFiles.setMaximumSize(new Dimension(250, 33));
					m_cmbBoxCADFiles.setPreferredSize(new Dimension(214, 23));
				}

				{
					// Guards against setAlgorithmsList never having been called, so toArray below
					// has a list to read.
					if (itsAlgorithms == null) {
						itsAlgorithms = new SortableArrayList<String>();
					}
					m_cmbBoxCADAlgorithms = new JComboBox();
					m_panelMain.add(m_cmbBoxCADAlgorithms);
					m_cmbBoxCADAlgorithms.setMaximumSize(new Dimension(250, 33));
					m_cmbBoxCADAlgorithms.setPreferredSize(new Dimension(250, 33));
					if (itsAlgorithms != null) {
						DefaultComboBoxModel m_comboCADAlgorithmsModel = new DefaultComboBoxModel(
								itsAlgorithms.toArray());
						// The catch-all entry is put first and selected, so by default no
						// algorithm filter is stored.
						m_comboCADAlgorithmsModel.insertElementAt(ALL_ALGORTHIMS, 0);
						m_comboCADAlgorithmsModel.setSelectedItem(ALL_ALGORTHIMS);
						m_cmbBoxCADAlgorithms.setModel(m_comboCADAlgorithmsModel);
						// The algorithm filter is enabled only while markings are visible.
						m_cmbBoxCADAlgorithms.setEnabled(itsIsMarkingsVisible);
					}
				}
			}

			setSize(m_defaultWdith, m_defaultHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CADMarkingDisplaySettings getCADDisplaySettings() {
		return itsDisplaySettings;
	}
	
	/**
	 * Read when initGUI builds the algorithm combo, so it affects only dialogs constructed after
	 * the call.
	 */
	public static void setAlgorithmsList(SortableArrayList<String> theAlgorithms) {
		itsAlgorithms = theAlgorithms;
	}
	
	public static void setIsCADMarkingsVisible(boolean theCADMarkingsVisibleFlag) {
		itsIsMarkingsVisible = theCADMarkingsVisibleFlag;
	}
	
	static public CADMarkingDisplaySettings showDialog(JFrame theOwner,
			Component theComponent) {
		
		LookAndFeelManager.setSynthLookAndFeel();
	
		CADMarkingDisplaySettingsDialog dialog = new CADMarkingDisplaySettingsDialog(
				theOwner, "CAD Markings Display Settings");
		dialog.setLocationRelativeTo(theComponent);
		dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
		
		// Null when CANCEL was pressed or the window was closed without a button.
		return dialog.getCADDisplaySettings();
	}

	public static void  main(String[] args) {
		CADMarkingDisplaySettingsDialog dialog = new CADMarkingDisplaySettingsDialog(
				null, "C:\\");
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	/**
	 * Uses the constructor that builds no components, leaving every widget field null.
	 */
	public static Object getGUIBuilderInstance() {
		return new CADMarkingDisplaySettingsDialog(Boolean.FALSE);
	}
	
	public CADMarkingDisplaySettingsDialog(Boolean initGUI) {
		
	}

	public void actionPerformed(ActionEvent theActionEvent) {
		// SHOW, UPDATE and HIDE all record the current selections; CANCEL skips straight to
		// dispose, leaving the result null.
		if (theActionEvent.getActionCommand() != CANCEL_OPTION) {
			// The constructor cleared the field, so a new settings object is made on the first
			// press.
			if (itsDisplaySettings == null) {
				itsDisplaySettings = new CADMarkingDisplaySettings();
			}
			if (itsDisplaySettings != null) {
				itsDisplaySettings.setCADSRFilesLocation(itsSRFilesLocation);
				itsDisplaySettings.setCADSRFile((String) m_cmbBoxCADFiles
						.getSelectedItem());
				itsDisplaySettings
						.setShowOptionalCADMarkings(m_chkBoxShowOptional
								.isSelected());
				// "All Algorithms" stores no algorithm, so no finding is filtered out.
				itsDisplaySettings.setSelectedAlgorithm(ALL_ALGORTHIMS.equals(m_cmbBoxCADAlgorithms
						.getSelectedItem()) ? null : (String) m_cmbBoxCADAlgorithms.getSelectedItem());
				// The pressed command string picks which enum value is stored; HIDE also records
				// the selections above.
				if (theActionEvent.getActionCommand() == SHOW_OPTION) {
					
					itsDisplaySettings
							.setCommand(CADMarkingDisplaySettings.CADMarkingsCommand.SHOW);
					
				}
				if (theActionEvent.getActionCommand() == UPDATE_OPTION) {
					
					itsDisplaySettings
							.setCommand(CADMarkingDisplaySettings.CADMarkingsCommand.UPDATE);
					
				}
				if (theActionEvent.getActionCommand() == HIDE_OPTION) {
					
					itsDisplaySettings
							.setCommand(CADMarkingDisplaySettings.CADMarkingsCommand.HIDE);
				}
			}
		}

		// Every button closes the dialog, including after a recorded command.
		dispose();
	}

	public void itemStateChanged(ItemEvent e) {
		if (m_cmbBoxCADFiles.getSelectedItem() == BROWSE) {
			// Changing selection fires DESELECTED for the old item and SELECTED for Browse; acting
			// only on SELECTED opens the chooser once.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// The chooser returns the old directory if cancelled; rebuilding the list replaces
				// the model, so Browse is no longer selected afterwards.
				itsSRFilesLocation = showFileChooserDialog(itsSRFilesLocation,
						"Choose the CAD SR Files Directory");
				populateCADFilesField();
			}
		}
	}

	/**
	 * Rebuilds the files combo from .dcm files in itsSRFilesLocation, then appends Browse. E.g. a
	 * folder with a.dcm, b.DCM and notes.txt gives [a.dcm, b.DCM, Browse...]; an empty or missing
	 * folder gives ["", Browse...].
	 */
	private void populateCADFilesField() {
		SortableArrayList<String> aStrItemList = new SortableArrayList<String>();
		if (aStrItemList != null) {
			if (itsSRFilesLocation != null) {
				File MGCADSRFilesDirectory = new File(itsSRFilesLocation);
				if (MGCADSRFilesDirectory.exists()) {
					File[] files = MGCADSRFilesDirectory
							.listFiles(new DICOMFileFilter());

					for (int i = 0; i < files.length; i++) {
						aStrItemList.add(files[i].getName());
					}
				}
			}
			if (aStrItemList.size() == 0) {
				aStrItemList.add(EMPTY);
			}
			aStrItemList.add(BROWSE);

			ComboBoxModel aCADFilesListModel = new DefaultComboBoxModel(
					aStrItemList.toArray());
			if (aCADFilesListModel != null) {

				m_cmbBoxCADFiles.setModel(aCADFilesListModel);
				// Only during construction: the saved file is preselected if still listed, and the
				// early return skips the index-0 selection below.
				if (itsDisplaySettings != null) {
					String aStrFile = itsDisplaySettings.getCADSRFile();
					if (aStrFile != null) {
						if (aStrItemList.contains(aStrFile)) {
							aCADFilesListModel.setSelectedItem(aStrFile);
						}
						return;
					}
				}
			}
			aCADFilesListModel.setSelectedItem(aStrItemList.get(0));
		}
	}

	/**
	 * Swing's chooser is shown under the system look and feel, then Synth is restored; returns the
	 * chosen absolute path, or the input unchanged when not approved.
	 */
	private String showFileChooserDialog(String theCurrentDirectory,
			String theTitle) {
		File currentDirectory = new File(theCurrentDirectory);
		LookAndFeelManager.resetSystemLookAndFeel();
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(currentDirectory);
		chooser.setDialogTitle(theTitle);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			theCurrentDirectory = chooser.getSelectedFile().getAbsolutePath();
		}
		LookAndFeelManager.setSynthLookAndFeel();
		return theCurrentDirectory;
	}

	/**
	 * Accepts only regular files whose path ends in .dcm in any letter case; directories and null
	 * are rejected.
	 */
	static class DICOMFileFilter implements FileFilter {
		public boolean accept(File theFile) {
			if (theFile != null && theFile.isFile()) {
				String absolutePath = theFile.getAbsolutePath();
				if (absolutePath.toLowerCase().endsWith(".dcm")) {
					return true;
				}
			}
			return false;
		}
	}
}
