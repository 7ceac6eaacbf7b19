/*
 * Builds a Swing dialog that collects DICOM film print settings for one chosen printer and returns
 * them as a DicomPrintJob. The static showDialog entry point does the whole sequence in order. It
 * builds the widgets, fills the printer and setting combo boxes from server-supplied lists and
 * stores each printer's defaults. It then selects a printer, applies that printer's defaults,
 * shows the dialog, and reads every widget back into a new job once setVisible returns. Each
 * change of printer re-runs initValues, which reapplies defaults and starts a background thread
 * that copies the printer's status into the Status panel fields. A zero in a density spinner means
 * "not set": the listeners paint it invisible, and fillPrintJob sends it as null.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.DICOMPrintServiceClient;
import com.torvodor.viewer.remote.client.DicomPrintJob;
import com.torvodor.viewer.remote.client.DicomPrintJobSettingDef;
import com.torvodor.viewer.remote.client.DicomPrinter;
import com.torvodor.viewer.remote.client.DicomPrinterStatus;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * All widget fields are created during construction, either directly in initGUI or through the
 * lazy getters that initGUI's layout calls, so every other method can assume they are non-null
 * once the constructor returns.
 */
public class DICOMPrintDialog extends SynthDialog {

	private static final long serialVersionUID = 1472800513339420515L;
	/**
	 * Percentage written into the scale factor spinner when True Size is chosen; since
	 * fillPrintJob encodes True Size as user-scaled with the spinner's value, a true-size job
	 * carries scale factor 100.
	 */
	private static final int TRUE_SIZE_SCALE_FACTOR = 100;
	/**
	 * Stays empty until the Print or Calibrate button overwrites it; closing the window through
	 * its frame leaves it empty, so the returned job's status is "" in that case, "Print" or
	 * "Calibrate" otherwise.
	 */
	private String status = "";
	private JComboBox formatComboBox;
	private JLabel formatLabel;
	private JRadioButton trueSizeRadioButton;
	private JButton printButton;
	private JButton calibrationButton;
	private JPanel layoutPanel;
	private JPanel jobPanel;
	private JLabel priorityLabel;
	private JComboBox priorityComboBox;
	private JLabel mediumLabel;
	private JLabel copiesLabel;
	private JSpinner copiesSpinner;
	private JComboBox mediumComboBox;
	private JComboBox printerComboBox;
	private JPanel printerPanel;
	private JLabel printerLabel;
	private JLabel filmSizeLabel;
	private JComboBox smoothingComboBox;
	private JPanel settingsPanel;
	private JLabel configInfoLabel;
	private JLabel trimLabel;
	private JComboBox trimComboBox;
	private JLabel smoothingLabel;
	private JLabel magnificationTypeLabel;
	private JLabel resolutionLabel;
	private JLabel filmDestinationLabel;
	private JLabel filmOrientationLabel;
	private JComboBox magnificationTypeComboBox;
	private JComboBox resolutionComboBox;
	private JComboBox filmDestinationComboBox;
	private JComboBox filmSizeComboBox;
	private JComboBox filmOrientationComboBox;
	private JLabel emptyLabel;
	private JSpinner emptyDensitySpinner;
	private JPanel densitiesPanel;
	private JLabel maxDensityLabel;
	private JSpinner maxDensitySpinner;
	private JLabel borderDensityLabel;
	private JLabel minDensityLabel;
	private JComboBox borderComboBox;
	private JSpinner minDensitySpinner;
	private JPanel scalePanel;
	private JLabel scaleFactorLabel;
	private JSpinner scaleFactorSpinner;
	private ButtonGroup scaleButtonGroup;
	private JRadioButton wysiwygRadioButton;
	private JRadioButton userScaledRadioButton;
	private JRadioButton fitToSizeRadioButton;
	/**
	 * Both colours are captured once from the empty-density spinner's text field in initGUI and
	 * shared by every spinner's listeners; a zero is hidden by setting the text foreground to the
	 * background colour.
	 */
	private Color spinnerForeground;
	private Color spinnerBackground;
	/**
	 * Print job setting types.
	 */
	public static final int FORMAT_TAG = 0;
	public static final int PRIORITY_TAG = 1;
	public static final int MEDIUM_TAG = 2;
	public static final int COPIES_TAG = 3;
	public static final int FILM_ORIENTATION_TAG = 4;
	public static final int FILM_SIZE_TAG = 5;
	public static final int FILM_DESTINATION_TAG = 6;
	public static final int RESOLUTION_TAG = 7;
	public static final int MAGNIFICATION_TYPE_TAG = 8;
	public static final int SMOOTHING_TAG = 9;
	public static final int TRIM_TAG = 10;
	public static final int CONFIG_INFO_TAG = 11;
	public static final int MIN_DENSITY_TAG = 12;
	public static final int MAX_DENSITY_TAG = 13;
	private JTextField configInfoTextField;
	private JPanel statusPanel;
	private JLabel manufactuerLabel;
	private JTextField manufacturerTextField;
	private JTextField statusTextField;
	private JLabel statusLabel;
	private JLabel modelLabel;
	private JTextField modelTextField;
	private JLabel infoLabel;
	private JTextField infoTextField;
	private JLabel versionLabel;
	private JTextField versionTextField;
	private JTextField serialNumberTextField;
	private JLabel serialNumberLabel;
	private JTextField calibrationTextField;
	private JLabel calibrationLabel;
	/**
	 * Of these four codes only BORDER_TAG is matched by a case in setSupportedPrintJobSettings;
	 * EMPTY_TAG, SCALE_TYPE_TAG and SCALE_FACTOR_TAG reach the default branch.
	 */
	public static final int BORDER_TAG = 14; 
	public static final int EMPTY_TAG = 15; 
	public static final int SCALE_TYPE_TAG = 16;
	public static final int SCALE_FACTOR_TAG = 17;
	/**
	 * Chosen by selectValue when a printer default is null, but only if the server's
	 * supported-value list contains this exact text; otherwise the combo keeps whatever it had
	 * selected.
	 */
	private static final String UNSPECIFIED_STRING = "(UNSPECIFIED)"; 
		
	/**
	 * Scale mode values written into the job by fillPrintJob; there is no separate true-size
	 * value, because the True Size radio button is sent as USER_SCALED_SCALE plus its factor.
	 */
	public static final String FIT_TO_SIZE_SCALE = "fittosize";
	public static final String USER_SCALED_SCALE = "userscaled";
	public static final String WYSIWYG_SCALE = "wysiwyg";
	
	/**
	 * Printer name to printer defaults, rebuilt by setPrinterDetails and read by initValues; a
	 * printer that appears in the combo but not in this map gets no defaults applied, only a
	 * status fetch.
	 */
	private Map<String, DicomPrinter> printerDetails = new HashMap<String, DicomPrinter>();
	
	/**
	 * Read by the status thread in getPrinterStatus to obtain a client from WebServiceClientCache;
	 * showDialog sets it before any call that can trigger initValues, so the first status fetch
	 * already has a URL.
	 */
	private String serverUrl; // Resuse Same Url
	
	private static Logger itsLogger = Logger
			.getLogger(DICOMPrintDialog.class);
	
	/** Creates the DICOM print dialog. */
	public DICOMPrintDialog(JFrame frame) {
		super(frame, "DICOM Print");
		
		// initGUI creates every widget and initModel groups the radio buttons; the order matters
		// because the ButtonGroup needs the buttons initGUI has just created.
		initGUI();
		initModel();
		// Applied after initGUI's setSize(884, 605); the window then cannot be made smaller than
		// 560 by 640, and with resizing off the user cannot change the size at all.
		setMinimumSize(new Dimension(560, 640));
		setResizable(false);
	}
	
	// hides a zero value by painting it in the background colour
	private ChangeListener spinnerListener = new ChangeListener(){
		// Shared by the min, max and empty density spinners. It makes a value of 0 invisible by
		// drawing its text in the background colour, and restores the normal colour for any other
		// value.
		public void stateChanged(ChangeEvent e) {
			if (e.getSource() instanceof JSpinner){
				JSpinner mySpinner = (JSpinner)e.getSource();
				JTextField spinnerTextField = ((JSpinner.DefaultEditor)mySpinner.getEditor()).getTextField(); 
				// The value is parsed through its string form, so it works whether the model holds
				// an Integer from the user or a Short from selectSpinnerValue; for example 0 hides
				// the text, 150 shows it in spinnerForeground.
				if ( Integer.valueOf(mySpinner.getValue().toString()).intValue() == 0 ){
					spinnerTextField.setForeground(spinnerBackground);
				} else {
					spinnerTextField.setForeground(spinnerForeground);
				}
			}
		}	
		
	};
	
	
	/**
	 * Selects the user scaled option when the scale factor changes.
	 */
	private ChangeListener scaleFactorSpinnerListener = new ChangeListener(){		
		// Any change to the scale factor, whether typed, stepped or set by code, switches the
		// Scale group to User Scaled, so the factor is sent with the job; the guard skips the call
		// when it is already selected.
		public void stateChanged(ChangeEvent e) {
			if (e.getSource() instanceof JSpinner && !userScaledRadioButton.isSelected()){
				userScaledRadioButton.setSelected(true);
			}
		}	
	};	
	
	/**
	 * The group makes the four scale radio buttons mutually exclusive. None of them is selected
	 * here; initValues later selects Fit To Size. A failure is logged and the dialog is left
	 * without exclusive scale buttons.
	 */
	private void initModel() {
		try {
			scaleButtonGroup = new ButtonGroup();
			scaleButtonGroup.add(wysiwygRadioButton);
			scaleButtonGroup.add(userScaledRadioButton);
			scaleButtonGroup.add(fitToSizeRadioButton);
			scaleButtonGroup.add(trueSizeRadioButton);
		} catch (Exception e) {
			itsLogger.error(" Unable to init model "+e.getMessage());
		}
	}
	
	private void initGUI() {
		try {
			// Closing from the title bar only disposes the dialog without touching status, so
			// showDialog still builds and returns a job, with an empty status.
			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					thisWindowClosing(evt);
				}
			});
			// The content pane and each titled panel use GroupLayout, which needs every component
			// placed in both a horizontal and a vertical group; the same component instances must
			// appear in both.
			GroupLayout thisLayout = new GroupLayout((JComponent) this
					.getContentPane());
			this.getContentPane().setLayout(thisLayout);
			this.setTitle("DICOM Print");

			layoutPanel = new JPanel();
			GroupLayout layoutPanelLayout = new GroupLayout(layoutPanel);
			layoutPanel.setLayout(layoutPanelLayout);
			layoutPanel.setBorder(BorderFactory.createTitledBorder(
					new LineBorder(new java.awt.Color(0, 0, 0), 1, false),
					"Layout", TitledBorder.LEADING, TitledBorder.DEFAULT_JUSTIFICATION));

			// Placeholder entries, replaced by setSupportedPrintJobSettings only if the server
			// sends a FORMAT_TAG definition; otherwise these values remain selectable and can
			// reach the job.
			ComboBoxModel FormatComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "STANDARD\\1,1", "STANDARD\\2,2" });
			formatComboBox = new JComboBox();
			formatComboBox.setModel(FormatComboBoxModel);

			formatLabel = new JLabel();
			formatLabel.setText("Format:");

			// The vertical sequence puts the label above the combo; the horizontal parallel group
			// stacks them at the same left edge, the combo 133 pixels wide.
			layoutPanelLayout.setVerticalGroup(layoutPanelLayout.createSequentialGroup().addGroup(layoutPanelLayout.createSequentialGroup().addComponent(formatLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layoutPanelLayout.createSequentialGroup().addComponent(formatComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
			layoutPanelLayout.setHorizontalGroup(layoutPanelLayout.createSequentialGroup().addGroup(layoutPanelLayout.createParallelGroup().addGroup(layoutPanelLayout.createSequentialGroup().addComponent(formatComboBox, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)).addGroup(layoutPanelLayout.createSequentialGroup().addComponent(formatLabel, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE))));
			
			jobPanel = new JPanel();
			GroupLayout groupPanelLayout = new GroupLayout(jobPanel);
			jobPanel.setLayout(groupPanelLayout);
			jobPanel.setBorder(BorderFactory.createTitledBorder(
					new LineBorder(new java.awt.Color(0, 0, 0), 1, false),
					"Job", TitledBorder.LEADING, TitledBorder.DEFAULT_JUSTIFICATION));

			priorityLabel = new JLabel();
			priorityLabel.setText("Priority:");

			// Placeholder priorities that stay in effect unless a PRIORITY_TAG definition replaces
			// them.
			ComboBoxModel PriorityComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Low", "Medium", "High" });
			priorityComboBox = new JComboBox();
			priorityComboBox.setModel(PriorityComboBoxModel);

			mediumLabel = new JLabel();
			mediumLabel.setText("Medium:");

			ComboBoxModel MediumComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Clear Film", "Paper" });
			mediumComboBox = new JComboBox();
			mediumComboBox.setModel(MediumComboBoxModel);

			copiesLabel = new JLabel();
			copiesLabel.setText("Copies:");

			// Arguments follow the same order as the named locals at the scale spinner: initial 1,
			// minimum 0, maximum 100, step 1. Copies has no zero-hiding listener, so 0 is
			// displayed and sent as 0.
			CustomSpinnerModel CopiesSpinnerModel = new CustomSpinnerModel(1,0,100,1);
			copiesSpinner = new JSpinner();
			copiesSpinner.setModel(CopiesSpinnerModel);
			// Adds the digit-only key filter and the focus listener, and makes the text field show
			// the editor's background.
			setBackgroundColor(copiesSpinner);
			
			// Three columns, Priority, Medium and Copies, each with its label above its control;
			// the copies column pushes its spinner to the right with a stretchable gap.
			groupPanelLayout.setHorizontalGroup(groupPanelLayout.createSequentialGroup()
					.addGroup(groupPanelLayout.createParallelGroup()
							.addGroup(Alignment.LEADING, groupPanelLayout.createSequentialGroup()
									.addComponent(priorityLabel, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
									.addGap(35))
									.addComponent(priorityComboBox, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE))
									.addGap(21)
									.addGroup(groupPanelLayout.createParallelGroup()
											.addGroup(Alignment.LEADING, groupPanelLayout.createSequentialGroup()
													.addComponent(mediumLabel, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
													.addGap(42))
													.addComponent(mediumComboBox, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE))
													.addGap(16)
													.addGroup(groupPanelLayout.createParallelGroup()
															.addGroup(Alignment.LEADING, groupPanelLayout.createSequentialGroup()
																	.addGap(0, 0, Short.MAX_VALUE)
																	.addComponent(copiesSpinner, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
																	.addGroup(groupPanelLayout.createSequentialGroup()
																			.addComponent(copiesLabel, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
																			.addGap(0, 0, Short.MAX_VALUE)))
					.addContainerGap());
			groupPanelLayout.setVerticalGroup(groupPanelLayout.createSequentialGroup()
					.addGroup(groupPanelLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(priorityLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
							.addComponent(mediumLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
							.addComponent(copiesLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, 1, Short.MAX_VALUE)
							.addGroup(groupPanelLayout.createParallelGroup(Alignment.BASELINE)
									.addComponent(priorityComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
									.addComponent(mediumComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
									.addComponent(copiesSpinner, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
									.addContainerGap(17, 17));

			printerPanel = new JPanel();
			GroupLayout printerPanelLayout = new GroupLayout(printerPanel);
			printerPanel.setLayout(printerPanelLayout);
			printerPanel.setBorder(BorderFactory.createTitledBorder(
					new LineBorder(new java.awt.Color(0, 0, 0), 1, false),
					"Printer", TitledBorder.LEADING, TitledBorder.DEFAULT_JUSTIFICATION));

			// Placeholder printer names, replaced by setPrinterNames in showDialog before the
			// dialog is shown.
			ComboBoxModel PrinterComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Printer One", "Printer Two" });
			printerComboBox = new JComboBox();
			printerComboBox.setModel(PrinterComboBoxModel);
			// Fires on every selection change, including the programmatic ones in
			// setSelectedPrinter and getComboBoxValue, and each time re-runs initValues, which
			// reapplies defaults and starts a status fetch.
			printerComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					printerComboBoxActionPerformed(evt);
				}
			});

			printerLabel = new JLabel();
			printerLabel.setText("Printer:");

			printerPanelLayout.setVerticalGroup(printerPanelLayout.createSequentialGroup()
					.addGroup(printerPanelLayout.createSequentialGroup()
							.addComponent(printerLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addGroup(printerPanelLayout.createSequentialGroup()
									.addComponent(printerComboBox, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)));
			printerPanelLayout.setHorizontalGroup(printerPanelLayout.createSequentialGroup()
					.addGroup(printerPanelLayout.createParallelGroup()
							.addGroup(printerPanelLayout.createSequentialGroup()
									.addComponent(printerComboBox, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE))
									.addGroup(printerPanelLayout.createSequentialGroup()
											.addComponent(printerLabel, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE))));

			// Four columns, each holding two label/combo pairs: orientation over magnification
			// type, size over smoothing, destination over trim, and resolution over the free-text
			// config info field.
			settingsPanel = new JPanel();
			GroupLayout settingsPanelLayout = new GroupLayout(settingsPanel);
			settingsPanel.setLayout(settingsPanelLayout);
			settingsPanel.setBorder(BorderFactory.createTitledBorder(
					new LineBorder(new java.awt.Color(0, 0, 0), 1, false),
					"Settings", TitledBorder.LEADING, TitledBorder.DEFAULT_JUSTIFICATION));

			filmOrientationLabel = new JLabel();
			filmOrientationLabel.setText("Film Orientation");

			ComboBoxModel FilmOrientationComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "PORTRAIT", "LANDSCAPE" });
			filmOrientationComboBox = new JComboBox();
			filmOrientationComboBox.setModel(FilmOrientationComboBoxModel);

			magnificationTypeLabel = new JLabel();
			magnificationTypeLabel.setText("Magnification Type");

			// The "Item One"/"Item Two" entries are placeholders; one stays selected and goes into
			// the job if the server sends no definition for that setting.
			ComboBoxModel MagnificationTypeComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Item One", "Item Two" });
			magnificationTypeComboBox = new JComboBox();
			magnificationTypeComboBox.setModel(MagnificationTypeComboBoxModel);

			filmSizeLabel = new JLabel();
			filmSizeLabel.setText("Film Size");

			ComboBoxModel FilmnSizeComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Item One", "Item Two" });
			filmSizeComboBox = new JComboBox();
			filmSizeComboBox.setModel(FilmnSizeComboBoxModel);

			smoothingLabel = new JLabel();
			smoothingLabel.setText("Smoothing");

			ComboBoxModel SmoothingComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Item One", "Item Two" });
			smoothingComboBox = new JComboBox();
			smoothingComboBox.setModel(SmoothingComboBoxModel);

			filmDestinationLabel = new JLabel();
			filmDestinationLabel.setText("Film Destination");

			ComboBoxModel FilmDestinationComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Item One", "Item Two" });
			filmDestinationComboBox = new JComboBox();
			filmDestinationComboBox.setModel(FilmDestinationComboBoxModel);

			trimLabel = new JLabel();
			trimLabel.setText("Trim");

			ComboBoxModel TrimComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Item One", "Item Two" });
			trimComboBox = new JComboBox();
			trimComboBox.setModel(TrimComboBoxModel);

			resolutionLabel = new JLabel();
			resolutionLabel.setText("Resolution");

			ComboBoxModel ResolutionComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Item One", "Item Two" });
			resolutionComboBox = new JComboBox();
			resolutionComboBox.setModel(ResolutionComboBoxModel);

			configInfoLabel = new JLabel();
			configInfoLabel.setText("Config Info");

			settingsPanelLayout.setHorizontalGroup(settingsPanelLayout.createSequentialGroup()
					.addGroup(settingsPanelLayout.createParallelGroup()
							.addGroup(Alignment.LEADING, settingsPanelLayout.createSequentialGroup()
									.addComponent(filmOrientationLabel, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
									.addGap(35))
									.addGroup(Alignment.LEADING, settingsPanelLayout.createSequentialGroup()
											.addComponent(magnificationTypeLabel, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
											.addGap(7))
											.addComponent(magnificationTypeComboBox, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
											.addComponent(filmOrientationComboBox, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE))
											.addGap(16)
											.addGroup(settingsPanelLayout.createParallelGroup()
													.addGroup(Alignment.LEADING, settingsPanelLayout.createSequentialGroup()
															.addComponent(filmSizeLabel, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
															.addGap(56))
															.addGroup(Alignment.LEADING, settingsPanelLayout.createSequentialGroup()
																	.addComponent(smoothingLabel, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
																	.addGap(35))
																	.addComponent(smoothingComboBox, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
																	.addComponent(filmSizeComboBox, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE))
																	.addGap(18)
																	.addGroup(settingsPanelLayout.createParallelGroup()
																			.addGroup(Alignment.LEADING, settingsPanelLayout.createSequentialGroup()
																					.addComponent(filmDestinationLabel, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
																					.addGap(21))
																					.addGroup(Alignment.LEADING, settingsPanelLayout.createSequentialGroup()
																							.addComponent(trimLabel, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
																							.addGap(63))
																							.addComponent(trimComboBox, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)
																							.addComponent(filmDestinationComboBox, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE))
																							.addGap(18)
																							.addGroup(settingsPanelLayout.createParallelGroup()
																									.addGroup(Alignment.LEADING, settingsPanelLayout.createSequentialGroup()
																											.addComponent(resolutionLabel, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
																											.addGap(0, 28, Short.MAX_VALUE))
																											.addGroup(settingsPanelLayout.createSequentialGroup()
																													.addComponent(resolutionComboBox, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
																													.addGap(0, 0, Short.MAX_VALUE))
																													.addGroup(Alignment.LEADING, settingsPanelLayout.createSequentialGroup()
																															.addComponent(configInfoLabel, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
																															.addGap(0, 21, Short.MAX_VALUE))
																															.addGroup(settingsPanelLayout.createSequentialGroup()
																																	.addComponent(getConfigInfoTextField(), GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
																																	.addGap(0, 0, Short.MAX_VALUE)))
					.addContainerGap());
			settingsPanelLayout.setVerticalGroup(settingsPanelLayout.createSequentialGroup()
					.addGroup(settingsPanelLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(resolutionLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
							.addComponent(filmDestinationLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
							.addComponent(filmSizeLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
							.addComponent(filmOrientationLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addGroup(settingsPanelLayout.createParallelGroup(Alignment.BASELINE)
									.addComponent(resolutionComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
									.addComponent(filmDestinationComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
									.addComponent(filmSizeComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
									.addComponent(filmOrientationComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									.addGroup(settingsPanelLayout.createParallelGroup(Alignment.BASELINE)
											.addComponent(configInfoLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
											.addComponent(trimLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
											.addComponent(smoothingLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
											.addComponent(magnificationTypeLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
											.addGroup(settingsPanelLayout.createParallelGroup(Alignment.BASELINE)
													.addComponent(getConfigInfoTextField(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
													.addComponent(trimComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
													.addComponent(smoothingComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
													.addComponent(magnificationTypeComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
													.addContainerGap());

			// Density values are whole hundredths of optical density, so a spinner value of 250
			// stands for 2.50; the spinners allow 0 to 400, with 0 meaning "not set".
			densitiesPanel = new JPanel();
			GroupLayout densitiesPanelLayout = new GroupLayout(densitiesPanel);
			densitiesPanel.setLayout(densitiesPanelLayout);
			densitiesPanel.setBorder(BorderFactory.createTitledBorder(
					new LineBorder(new java.awt.Color(0, 0, 0), 1, false),
					"Densities (1/100th of optical density)", TitledBorder.LEADING, TitledBorder.DEFAULT_JUSTIFICATION));

			// Placeholder border densities, replaced when a BORDER_TAG definition arrives.
			ComboBoxModel BorderComboBoxModel = new DefaultComboBoxModel<String>(
					new String[] { "Low", "Medium", "High" });
			borderComboBox = new JComboBox();
			borderComboBox.setModel(BorderComboBoxModel);

			// Starts at 1 so that the later setValue(0) is a real change and fires the listener
			// added next.
			CustomSpinnerModel EmptyDensitySpinnerModel = new CustomSpinnerModel(1,0,400,1);
			emptyDensitySpinner = new JSpinner();
			emptyDensitySpinner.setModel(EmptyDensitySpinnerModel);
			// The listener is registered before the value is set to 0, so the 1 to 0 change runs
			// it and the zero starts out hidden.
			emptyDensitySpinner.addChangeListener(spinnerListener);
			setBackgroundColor(emptyDensitySpinner);
			// Captured here, after setBackgroundColor has styled the field and before setValue(0)
			// recolours its foreground, so spinnerForeground holds the normal text colour; these
			// two fields serve all spinners.
			spinnerBackground = ((JSpinner.DefaultEditor)emptyDensitySpinner.getEditor()).getTextField().getBackground();
			spinnerForeground = ((JSpinner.DefaultEditor)emptyDensitySpinner.getEditor()).getTextField().getForeground();			
			// Changes 1 to 0 and so hides the text; the max and min spinners below repeat the same
			// pattern.
			emptyDensitySpinner.setValue(Integer.valueOf(0)); 
			
			
			CustomSpinnerModel MaxDensitySpinnerModel = new CustomSpinnerModel(1,0,400,1);
			maxDensitySpinner = new JSpinner();
			maxDensitySpinner.setModel(MaxDensitySpinnerModel);
			maxDensitySpinner.addChangeListener(spinnerListener);
			setBackgroundColor(maxDensitySpinner);
			maxDensitySpinner.setValue(Integer.valueOf(0)); 

			maxDensityLabel = new JLabel();
			maxDensityLabel.setText("Max:");

			CustomSpinnerModel MinDensitySpinnerModel = new CustomSpinnerModel(1,0,400,1);
			minDensitySpinner = new JSpinner();
			minDensitySpinner.setModel(MinDensitySpinnerModel);
			minDensitySpinner.addChangeListener(spinnerListener);
			setBackgroundColor(minDensitySpinner);
			minDensitySpinner.setValue(Integer.valueOf(0));

			minDensityLabel = new JLabel();
			minDensityLabel.setText("Min:");

			borderDensityLabel = new JLabel();
			borderDensityLabel.setText("Border:");

			emptyLabel = new JLabel();
			emptyLabel.setText("Empty:");

			densitiesPanelLayout.setHorizontalGroup(densitiesPanelLayout.createSequentialGroup()
					.addGroup(densitiesPanelLayout.createParallelGroup()
							.addGroup(Alignment.LEADING, densitiesPanelLayout.createSequentialGroup()
									.addComponent(minDensityLabel, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
									.addGap(56))
									.addGroup(Alignment.LEADING, densitiesPanelLayout.createSequentialGroup()
											.addComponent(maxDensityLabel, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
											.addGap(56))
											.addComponent(maxDensitySpinner, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
											.addComponent(minDensitySpinner, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
											.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
											.addGroup(densitiesPanelLayout.createParallelGroup()
													.addGroup(Alignment.LEADING, densitiesPanelLayout.createSequentialGroup()
															.addComponent(emptyLabel, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
															.addGap(0, 7, Short.MAX_VALUE))
															.addGroup(Alignment.LEADING, densitiesPanelLayout.createSequentialGroup()
																	.addComponent(borderDensityLabel, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
																	.addGap(0, 11, Short.MAX_VALUE))
																	.addGroup(densitiesPanelLayout.createSequentialGroup()
																			.addComponent(borderComboBox, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
																			.addGap(0, 0, Short.MAX_VALUE))
																			.addGroup(densitiesPanelLayout.createSequentialGroup()
																					.addComponent(emptyDensitySpinner, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
																					.addGap(0, 0, Short.MAX_VALUE)))
																					.addContainerGap(33, 33));
			densitiesPanelLayout.setVerticalGroup(densitiesPanelLayout.createSequentialGroup()
					.addGroup(densitiesPanelLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(borderDensityLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
							.addComponent(minDensityLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addGroup(densitiesPanelLayout.createParallelGroup(Alignment.BASELINE)
									.addComponent(borderComboBox, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
									.addComponent(minDensitySpinner, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									.addGroup(densitiesPanelLayout.createParallelGroup(Alignment.BASELINE)
											.addComponent(emptyLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
											.addComponent(maxDensityLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
											.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
											.addGroup(densitiesPanelLayout.createParallelGroup(Alignment.BASELINE)
													.addComponent(emptyDensitySpinner, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
													.addComponent(maxDensitySpinner, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
													.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED));

			// Scale mode choice plus the factor used by User Scaled and True Size.
			scalePanel = new JPanel();
			GroupLayout scalePanelLayout = new GroupLayout(scalePanel);
			scalePanel.setLayout(scalePanelLayout);
			scalePanel.setBorder(BorderFactory.createTitledBorder(
					new LineBorder(new java.awt.Color(0, 0, 0), 1, false),
					"Scale", TitledBorder.LEADING, TitledBorder.DEFAULT_JUSTIFICATION));
			
			// Scale factor limits in percent: 10 to 400, starting at 100, stepping by 1.
			int min = 10;
			int max = 400;
			int step = 1;
			int initValue = 100;
			SpinnerModel ScaleFactorSpinnerModel = new CustomSpinnerModel(initValue, min, max, step);
			scaleFactorSpinner = new JSpinner();
			scaleFactorSpinner.setModel(ScaleFactorSpinnerModel);
			// Registering this means any change to the factor selects User Scaled;
			// trueSizeRadioButtonActionPerformed depends on that and reselects True Size after
			// changing the value.
			scaleFactorSpinner.addChangeListener(this.scaleFactorSpinnerListener);
			setBackgroundColor(scaleFactorSpinner);		

			wysiwygRadioButton = new JRadioButton();
			wysiwygRadioButton.setText("WYSIWYG");
			
			userScaledRadioButton = new JRadioButton();
			userScaledRadioButton.setText("User Scaled");
			
			scaleFactorLabel = new JLabel();
			scaleFactorLabel.setText("Scale Factor (%)");

			fitToSizeRadioButton = new JRadioButton();
			fitToSizeRadioButton.setText("Fit To Size");
			
			trueSizeRadioButton = new JRadioButton();
			trueSizeRadioButton.setText("True Size");
			// Clicking True Size forces the factor to TRUE_SIZE_SCALE_FACTOR; the other three
			// buttons have no listener of their own.
			trueSizeRadioButton.addActionListener(new ActionListener() {
		         public void actionPerformed(ActionEvent evt) {
				trueSizeRadioButtonActionPerformed(evt);
			}

			});

			// Fit To Size sits on the left; the other three buttons run in a row, with the factor
			// label and spinner below them.
			scalePanelLayout.setHorizontalGroup(scalePanelLayout.createSequentialGroup()
					.addComponent(fitToSizeRadioButton, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(scalePanelLayout.createParallelGroup()
							.addGroup(Alignment.LEADING, scalePanelLayout.createSequentialGroup()
									.addComponent(wysiwygRadioButton, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									.addComponent(userScaledRadioButton, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
									.addComponent(trueSizeRadioButton, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
									.addGap(0, 0, Short.MAX_VALUE))
									.addGroup(Alignment.LEADING, scalePanelLayout.createSequentialGroup()
											.addGap(0, 27, Short.MAX_VALUE)
											.addComponent(scaleFactorLabel, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
											.addComponent(scaleFactorSpinner, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
											.addGap(49)))
											.addContainerGap());
			scalePanelLayout.setVerticalGroup(scalePanelLayout.createSequentialGroup()
					.addGroup(scalePanelLayout.createParallelGroup(Alignment.BASELINE)
							.addComponent(wysiwygRadioButton, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
							.addComponent(userScaledRadioButton, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(trueSizeRadioButton, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
							.addComponent(fitToSizeRadioButton, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addGroup(scalePanelLayout.createParallelGroup(Alignment.BASELINE)
									.addComponent(scaleFactorLabel, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
									.addComponent(scaleFactorSpinner, Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
									.addContainerGap());

			// Top to bottom: Layout, Job and Printer panels side by side, then Settings and
			// Densities, then Scale, then the status panel, then the Print and Calibrate buttons
			// on one baseline.
			thisLayout.setVerticalGroup(thisLayout.createSequentialGroup().addContainerGap(23, 23).addGroup(thisLayout.createParallelGroup().addComponent(layoutPanel, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE).addComponent(jobPanel, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE).addComponent(printerPanel, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)).addGap(18).addGroup(thisLayout.createParallelGroup().addComponent(settingsPanel, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE).addComponent(densitiesPanel, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE)).addGap(21).addComponent(scalePanel, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE).addGap(22).addComponent(getJPanel1(), GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE).addGap(29).addGroup(thisLayout.createParallelGroup(Alignment.BASELINE).addComponent(getCalibrationButton(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(getPrintButton(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(26, 26));
			// getPrintButton, getCalibrationButton and getJPanel1 are called in both the vertical
			// and the horizontal group; their lazy null checks return the same instance each time,
			// as GroupLayout requires.
			thisLayout.setHorizontalGroup(thisLayout.createSequentialGroup().addContainerGap().addGroup(thisLayout.createParallelGroup().addGroup(Alignment.LEADING, thisLayout.createSequentialGroup().addComponent(settingsPanel, GroupLayout.PREFERRED_SIZE, 574, GroupLayout.PREFERRED_SIZE).addComponent(densitiesPanel, GroupLayout.PREFERRED_SIZE, 231, GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE)).addGroup(Alignment.LEADING, thisLayout.createSequentialGroup().addGroup(thisLayout.createParallelGroup().addGroup(Alignment.LEADING, thisLayout.createSequentialGroup().addGroup(thisLayout.createParallelGroup().addComponent(layoutPanel, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 168, GroupLayout.PREFERRED_SIZE).addGroup(Alignment.LEADING, thisLayout.createSequentialGroup().addComponent(getPrintButton(), GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(getCalibrationButton(), GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE).addGap(27))).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jobPanel, GroupLayout.PREFERRED_SIZE, 336, GroupLayout.PREFERRED_SIZE)).addGroup(Alignment.LEADING, thisLayout.createSequentialGroup().addComponent(scalePanel, GroupLayout.PREFERRED_SIZE, 408, GroupLayout.PREFERRED_SIZE).addGap(108))).addGap(0, 0, Short.MAX_VALUE).addComponent(printerPanel, GroupLayout.PREFERRED_SIZE, 168, GroupLayout.PREFERRED_SIZE).addGap(121)).addGroup(Alignment.LEADING, thisLayout.createSequentialGroup().addComponent(getJPanel1(), GroupLayout.PREFERRED_SIZE, 691, GroupLayout.PREFERRED_SIZE).addGap(0, 114, Short.MAX_VALUE))).addContainerGap(61, 61));
			// pack computes the preferred size, then setSize replaces it with a fixed 884 by 605;
			// the constructor's minimum size is applied afterwards.
			pack();
			setSize(884, 605);
			
			// printButton is non-null here because the layout above created it through
			// getPrintButton, so pressing Enter in the dialog triggers Print.
			this.getRootPane().setDefaultButton(printButton);

		} catch (Exception e) {
			// Any exception while building is only logged; fields created after the failure stay
			// null, and later methods that use them would fail.
			itsLogger.error(" Unable to initGui "+e.getMessage());
		}
	}

	/**
	 * Fills the combo boxes with the supported values
	 * of each print job setting.
	 * 
	 * @param printJobSettingsList
	 */
	public void setSupportedPrintJobSettings(List<DicomPrintJobSettingDef> printJobSettingsList) {

		// Each definition replaces the whole item list of the matching combo box, so sending the
		// same tag twice keeps only the last list.
		for (DicomPrintJobSettingDef setting : printJobSettingsList) {

			int type = setting.getJobSetting();
			List<String> settingsList = setting.getSupportedValues();

			// The cases compare getJobSetting() to the public tag constants; there is no combo box
			// for copies, config info, densities, empty, scale type or scale factor.
			switch (type) {

				case FORMAT_TAG:
					fillComboBox(formatComboBox, settingsList);
					break;
				case PRIORITY_TAG:
					fillComboBox(priorityComboBox, settingsList);
					break;
				case MEDIUM_TAG:
					fillComboBox(mediumComboBox, settingsList);
					break;
				case MAGNIFICATION_TYPE_TAG:
					fillComboBox(magnificationTypeComboBox, settingsList);
					break;
				case RESOLUTION_TAG:
					fillComboBox(resolutionComboBox, settingsList);
					break;
				case FILM_DESTINATION_TAG:
					fillComboBox(filmDestinationComboBox, settingsList);
					break;
				case FILM_SIZE_TAG:
					fillComboBox(filmSizeComboBox, settingsList);
					break;
				case FILM_ORIENTATION_TAG:
					fillComboBox(filmOrientationComboBox, settingsList);
					break;
				case TRIM_TAG:
					fillComboBox(trimComboBox, settingsList);
					break;
				case SMOOTHING_TAG:
					fillComboBox(smoothingComboBox, settingsList);
					break;
				case BORDER_TAG:
					fillComboBox(borderComboBox, settingsList);
					break;
				default:
					// Codes without a combo box are ignored apart from this debug log.
					itsLogger.debug("setSupportedPrintJobSettings - unsupported value "+type);
			}

		}
	}
	

	/**
	 * Stores the details of each printer, keyed by printer name.
	 * 
	 * @param printerDetails
	 */	
	public void setPrinterDetails(List<DicomPrinter> printerDetails) {
		
		// Cleared first so a second call drops printers from the previous list; when two entries
		// share a name, the later one overwrites the earlier.
		this.printerDetails.clear();
		
		for (DicomPrinter dicomPrinter : printerDetails) {
			
			this.printerDetails.put(dicomPrinter.getPrinterName(), dicomPrinter);
		}
	}	
	
	/**
	 * Returns null for a name with no stored details, which initValues treats as "apply no
	 * defaults".
	 */
	private DicomPrinter getPrinterDetails(String printerName) {
		
		return printerDetails.get(printerName);
	}	

	/**
	 * This Sets the identifier list
	 * of Printers
	 * 
	 * @param printerNames
	 */
	private void setPrinterNames(List<String> printerNames) {
		
		// A null list leaves the printer combo empty, after which initValues finds no printer and
		// fetches no status.
		fillComboBox(printerComboBox, printerNames);
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Show Print Dialog should be called from Front end.
	 * 
	 * @param frame
	 * @param serverUrl
	 * @param printJobSettings
	 * @param printerDetails
	 * @param printerNames
	 * @param selectedPrinter
	 * @return the print job filled from the dialog
	 */
	public static DicomPrintJob showDialog(JFrame frame, String serverUrl, 
						List<DicomPrintJobSettingDef> printJobSettings, 
						List<DicomPrinter> printerDetails, 
						List<String> printerNames, String selectedPrinter) {
		// The Synth look and feel is installed before the dialog is constructed so its components
		// take Synth UI delegates; the system look and feel is restored once setVisible returns.
		LookAndFeelManager.setSynthLookAndFeel();
		DICOMPrintDialog dialog = new DICOMPrintDialog(frame);
		dialog.setServerUrl(serverUrl); // cache the url
		// The order matters. The printer and setting combos and the details map are filled before
		// setSelectedPrinter, because selecting a printer fires the combo's listener, which runs
		// initValues and selects defaults into those combos.
		dialog.setPrinterNames(printerNames);
		dialog.setSupportedPrintJobSettings(printJobSettings);
		dialog.setPrinterDetails(printerDetails);
	    dialog.setSelectedPrinter(selectedPrinter);
	    // Runs even if setSelectedPrinter already triggered initValues. This covers a null or
	    // unknown selected printer, where no selection event fired, and also sets Fit To Size.
	    dialog.initValues();
		dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
		// The job is read from the widgets after the dialog has been disposed, and it is returned
		// on every path, including a close from the title bar with an empty status.
		return dialog.fillPrintJob();
	}
	
	public String getStatus() {

		return this.status;
	}

	private void thisWindowClosing(WindowEvent evt) {
		
		// Disposing without changing status is what lets the caller see the empty status in the
		// returned job.
		dispose();
	}

	public void dispose() {
		super.dispose();
	}

	private void printButtonActionPerformed(ActionEvent evt) {
		
		// Status is set before dispose so the job built in showDialog carries "Print".
		this.status = "Print";
		dispose();
	}

	private void calibrateButtonActionPerformed(ActionEvent evt) {
		// Same pattern as Print: the job is still filled from the widgets, but with status
		// "Calibrate".
		this.status = "Calibrate";
		dispose();
	}

	private DicomPrintJob fillPrintJob() {
		
		// Each setter below reads one widget; combo values are null when nothing is selected or
		// the list is empty.
		DicomPrintJob dicomPrintJob = new DicomPrintJob();

		try {

			dicomPrintJob.setStatus(getStatus());
			// A new random UUID is created on every call, so two jobs built from one dialog never
			// share an id.
			dicomPrintJob.setPrintJobId(UUID.randomUUID().toString());
			dicomPrintJob.setPrinterName(getComboBoxValue(printerComboBox));
			dicomPrintJob.setFormat(getComboBoxValue(formatComboBox));
			dicomPrintJob.setPriority(getComboBoxValue(priorityComboBox));
			dicomPrintJob.setMedium(getComboBoxValue(mediumComboBox));			
			// The copies spinner allows 0 to 100, so the value always fits a short; unlike the
			// densities, 0 is sent as 0 rather than null.
			dicomPrintJob.setNumCopies(Short.parseShort(copiesSpinner.getValue().toString()));
			dicomPrintJob.setMagType(getComboBoxValue(magnificationTypeComboBox));
			dicomPrintJob.setResolution(getComboBoxValue(resolutionComboBox));
			dicomPrintJob.setFilmDestination(getComboBoxValue(filmDestinationComboBox));
			dicomPrintJob.setFilmSize(getComboBoxValue(filmSizeComboBox));
			dicomPrintJob.setFilmOrientation(getComboBoxValue(filmOrientationComboBox));			
			dicomPrintJob.setTrim(getComboBoxValue(trimComboBox));
			// configInfoTextField is non-null here because the settings layout created it through
			// getConfigInfoTextField.
			dicomPrintJob.setConfigInfo(configInfoTextField.getText());			
			dicomPrintJob.setSmoothing(getComboBoxValue(smoothingComboBox));
			// Zero densities become null; for example min 0, max 250 and empty 0 give densityMin
			// null, densityMax 250 and densityEmpty null.
			dicomPrintJob.setDensityMin(getSpinnerValue(minDensitySpinner));
			dicomPrintJob.setDensityMax(getSpinnerValue(maxDensitySpinner));
			dicomPrintJob.setDensityEmpty(getSpinnerValue(emptyDensitySpinner));
			dicomPrintJob.setBorder(getComboBoxValue(borderComboBox));
			// The four radio buttons are checked in order; True Size shares the user-scaled
			// branch, so its job carries the spinner's factor, which the True Size click set to
			// 100.
			if (wysiwygRadioButton.isSelected()) {
				dicomPrintJob.setScaleMode(WYSIWYG_SCALE);
			} else if ((userScaledRadioButton.isSelected()) || (trueSizeRadioButton.isSelected())){
				dicomPrintJob.setScaleMode(USER_SCALED_SCALE);
				
				// The spinner range 10 to 400 fits a short; Fit To Size and WYSIWYG set no scale
				// factor at all.
				Short scaleFactor = Short.parseShort(scaleFactorSpinner.getValue().toString());
				dicomPrintJob.setScaleFactor(scaleFactor);
				
			} else if (fitToSizeRadioButton.isSelected()){
				dicomPrintJob.setScaleMode(FIT_TO_SIZE_SCALE);
			}

		} catch (Exception x) {
			// Any exception stops filling at that point and is logged; the partly filled job is
			// still returned.
			itsLogger.error(" Error while filling PrintJob "+x.getMessage());
		}

		return dicomPrintJob;
	}

	private void fillComboBox(JComboBox comboBox, List<String> values) {
		// Clearing first means a null or empty list leaves the combo with no items, so
		// getComboBoxValue later returns null for it.
		comboBox.removeAllItems();
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.size(); i++) {
			// Inserting at index i keeps the server's order.
			comboBox.insertItemAt(values.get(i), i);
		}
	}
	
	private String getComboBoxValue(JComboBox comboBox) {
		// Without a default, an unselected combo yields null rather than its first item.
		return getComboBoxValue(comboBox,false);
	}

	private String getComboBoxValue(JComboBox comboBox, boolean useDefault) {

		// Index -1 means no selection; this happens after fillComboBox, since inserting items does
		// not select one.
		if (comboBox.getSelectedIndex() == -1)
		{
			if ( useDefault && 
					comboBox.getItemCount() > 0){
				// On the printer combo this selection fires its action listener, which runs
				// initValues again; the nested call finds index 0 selected and runs the normal
				// path.
				comboBox.setSelectedIndex(0);
				return comboBox.getSelectedItem().toString();
			}
			return null;
		}
		
		return comboBox.getSelectedItem().toString();
	}
	// returns null when the spinner value is zero
	private Short getSpinnerValue(JSpinner spinner) {
		
		// Parsing through toString accepts both Integer and Short model values; for example 120
		// returns 120 and 0 returns null, which fillPrintJob sends as "not set".
		Short value = Short.parseShort(spinner.getValue().toString());
		if ( value.shortValue() ==  0){
			return null;
		}
		
		return value;
	}

	private void setSelectedPrinter(String printerName) {
		// A null or empty name leaves the current selection, and so the first printer ends up
		// chosen by initValues.
		if (StringUtils.isNullOrEmpty(printerName)){
			return;
		}
		
		// An unknown name is ignored instead of being added, so only names from setPrinterNames
		// can be selected.
		if (comboBoxContainsValue(printerComboBox, printerName)){
			
			printerComboBox.setSelectedItem(printerName);
		}
	}
	
	/**
	 * Inits all fields ( firstly from the combo box
	 *  , then from the printer details and then from
	 * the printer status.
	 *
	 */
	private void initValues() {

		//will return the first value in combobox if cannot find selected printer
		String printerName = getComboBoxValue(printerComboBox,true);
		// A null name means the printer combo is empty; then no defaults or status are applied,
		// and the scale is still reset.
		if ( printerName != null ){
		
			DicomPrinter dicomPrinter = getPrinterDetails(printerName);
			// Printers missing from the details map keep whatever the combos and spinners
			// currently hold.
			if ( dicomPrinter != null ){
			
				applyDefaults(dicomPrinter);				
			}
			
			// The status is fetched for every printer name, with or without details, on a separate
			// thread so the remote call does not hold up this method.
			getPrinterStatus(printerName);
		}

		//default scale type is Fit To Size
		fitToSizeRadioButton.setSelected(true);
	}	
	
	private void printerComboBoxActionPerformed(ActionEvent evt) {
		
		// Because initValues also selects Fit To Size, switching printers discards any scale
		// choice the user made.
		initValues();
	}

	/**
	 * Apply default values to JComboBoxes
	 * 
	 * @param dicomPrinter
	 */
	private void applyDefaults(DicomPrinter dicomPrinter) {
		
		// Each default is applied only if the combo lists it. A value that is missing leaves the
		// previous selection, and a null selects "(UNSPECIFIED)" where offered.
		selectValue(formatComboBox, dicomPrinter.getDefaultFormat());
		selectValue(priorityComboBox, dicomPrinter.getDefaultPriority());
		selectValue(mediumComboBox, dicomPrinter.getDefaultMedium());
		selectValue(smoothingComboBox, dicomPrinter.getDefaultSmoothing());
		selectValue(trimComboBox, dicomPrinter.getDefaultTrim());
		selectValue(magnificationTypeComboBox, dicomPrinter.getDefaultMagType());
		selectValue(resolutionComboBox, dicomPrinter.getDefaultResolution());
		selectValue(filmDestinationComboBox, dicomPrinter.getDefaultFilmDestination());
		selectValue(filmSizeComboBox, dicomPrinter.getDefaultFilmSize());
		selectValue(filmOrientationComboBox, dicomPrinter.getDefaultFilmOrientation());
		selectValue(borderComboBox, dicomPrinter.getDefaultBorder());
		// Null spinner defaults are skipped, so a printer without a min density keeps the previous
		// printer's value.
		selectSpinnerValue(minDensitySpinner, dicomPrinter.getDefaultDensityMin());			
		selectSpinnerValue(maxDensitySpinner, dicomPrinter.getDefaultDensityMax());
		selectSpinnerValue(emptyDensitySpinner, dicomPrinter.getDefaultEmpty());
		selectSpinnerValue(copiesSpinner, dicomPrinter.getDefaultNumCopies());
		// Unlike the other fields, the config text is overwritten whatever the default holds, so
		// switching printers never carries the old text over.
		configInfoTextField.setText(dicomPrinter.getDefaultConfigInfo());
	}
	
	/**
	 * Apply printer status  to JTextFields
	 * 
	 * @param dicomPrinterStatus
	 */
	private void applyPrinterStatus(DicomPrinterStatus dicomPrinterStatus){
		
		// Each field is overwritten from the status object; when the call returns nothing, an
		// empty DicomPrinterStatus is passed so the previous printer's details are replaced.
		manufacturerTextField.setText(dicomPrinterStatus.getManufacturer());
		modelTextField.setText(dicomPrinterStatus.getModel());
		versionTextField.setText(dicomPrinterStatus.getVersion());
		statusTextField.setText(dicomPrinterStatus.getStatus());
		infoTextField.setText(dicomPrinterStatus.getInfo());
		serialNumberTextField.setText(dicomPrinterStatus.getSerialNumber());
		calibrationTextField.setText(dicomPrinterStatus.getCalibration());
	}

	/**
	 * Selects a default value
	 * and also checks to make sure that such a value
	 * exists on the combo box
	 * 
	 * @param comboBox
	 * @param value
	 */
	private void selectValue(JComboBox comboBox, String value) {
		
		// Example: for items "(UNSPECIFIED)" and "HIGH", the value "HIGH" selects HIGH, "LOW"
		// changes nothing, and null selects "(UNSPECIFIED)".
		if (value != null) { 
			
			if ( comboBoxContainsValue(comboBox, value) ){
				
				comboBox.setSelectedItem(value);
			}
			
		} else {
			// With no "(UNSPECIFIED)" item, a null default leaves the combo as it was.
			if (comboBoxContainsValue(comboBox, UNSPECIFIED_STRING)){
				comboBox.setSelectedItem(UNSPECIFIED_STRING);
			}
		}
	}
	
	private void selectSpinnerValue(JSpinner spinner, Short value) {
		
		// Null means the printer has no default for this spinner, so its current value stays.
		if (value == null){	return;	}
		try {
			// Any exception from the spinner model is logged rather than propagated, so one bad
			// default does not stop the remaining defaults.
			spinner.setValue(value);
		} catch (Exception x) {
			itsLogger.error("selectSpinnerValue", x);
		}
	
	}

	private boolean comboBoxContainsValue(JComboBox myComboBox, String item) {
		
		boolean exists=false;
		// Null or empty text is reported as absent, so selectValue never selects an empty string.
		if ( StringUtils.isNullOrEmpty(item) ){
			return false;
		}

		// The scan stops at the first match; items are compared with String.equals, so only an
		// exact, case-sensitive match counts.
		for ( int index = 0;index<myComboBox.getItemCount() && !exists;index ++){
			if ( item.equals(myComboBox.getItemAt(index)) ){
				exists = true;
			}
		}

		return exists;
	}
	
	public void getPrinterStatus(final String thePrinterName) {
		// Each call starts its own named thread; if the printer changes quickly, several fetches
		// can run, and whichever finishes last fills the fields.
		Thread aThread = new Thread("get Printer Status") {
			public void run() {
				
				DicomPrinterStatus dicomPrinterStatus = new DicomPrinterStatus();
				
				try {
					// The client comes from the shared cache keyed by the URL stored by
					// showDialog.
					DICOMPrintServiceClient client = WebServiceClientCache.getInstance().getDicomPrintServiceClient(DICOMPrintDialog.this.serverUrl);
					dicomPrinterStatus = client.getPrinterStatus(thePrinterName);
					// A null status resets every field through an empty status object instead of
					// leaving the old printer's values.
					if ( dicomPrinterStatus != null ){
						applyPrinterStatus(dicomPrinterStatus);
					} else {
						//add new empty status to reset values
						applyPrinterStatus(new DicomPrinterStatus());
					}
				} catch (Exception x) {
					// On failure the fields keep their previous contents; only the message is
					// logged, not the stack trace.
					itsLogger.error(" Error getting supportedPrintJobSettingValues "+x.getMessage());
				}
			}
		};
		aThread.start();
	}		

	private JLabel getCalibrationLabel() {
		// Like the other status getters below, this creates the component only on the first call;
		// both GroupLayout groups in getJPanel1 call it, and both must receive the same instance.
		if(calibrationLabel == null) {
			calibrationLabel = new JLabel();
			calibrationLabel.setText("Calibration");
		}
		return calibrationLabel;
	}

	private JTextField getCalibrationTextField() {
		if(calibrationTextField == null) {
			calibrationTextField = new JTextField();
		}
		return calibrationTextField;
	}

	private JLabel getSerialNumberLabel() {
		if(serialNumberLabel == null) {
			serialNumberLabel = new JLabel();
			serialNumberLabel.setText("Serial #");
		}
		return serialNumberLabel;
	}

	private JTextField getSerialNumberTextField() {
		if(serialNumberTextField == null) {
			serialNumberTextField = new JTextField();
		}
		return serialNumberTextField;
	}

	private JTextField getVersionTextField() {
		if(versionTextField == null) {
			versionTextField = new JTextField();
		}
		return versionTextField;
	}

	private JLabel getVersionLabel() {
		if(versionLabel == null) {
			versionLabel = new JLabel();
			versionLabel.setText("Version");
		}
		return versionLabel;
	}

	private JTextField getInfoTextField() {
		if(infoTextField == null) {
			infoTextField = new JTextField();
		}
		return infoTextField;
	}

	private JLabel getInfoLabel() {
		if(infoLabel == null) {
			infoLabel = new JLabel();
			infoLabel.setText("Info");
		}
		return infoLabel;
	}

	private JTextField getModelTextField() {
		if(modelTextField == null) {
			modelTextField = new JTextField();
		}
		return modelTextField;
	}

	private JLabel getModelLabel() {
		if(modelLabel == null) {
			modelLabel = new JLabel();
			modelLabel.setText("Model");
		}
		return modelLabel;
	}

	private JLabel getStatusLabel() {
		if(statusLabel == null) {
			statusLabel = new JLabel();
			statusLabel.setText("Status");
		}
		return statusLabel;
	}

	private JTextField getStatusTextField() {
		if(statusTextField == null) {
			statusTextField = new JTextField();
		}
		return statusTextField;
	}

	private JTextField getManufacturerTextField() {
		if(manufacturerTextField == null) {
			manufacturerTextField = new JTextField();
		}
		return manufacturerTextField;
	}

	private JLabel getManufactuerLabel() {
		if(manufactuerLabel == null) {
			manufactuerLabel = new JLabel();
			manufactuerLabel.setText("Manufacturer");
		}
		return manufactuerLabel;
	}

	/**
	 * Lazily builds the printer status panel.
	 */
	private JPanel getJPanel1() {
		// Built on first call only; initGUI calls this twice, once for each axis of the content
		// pane layout, so the null check guarantees a single panel.
		if(statusPanel == null) {
			statusPanel = new JPanel();
			GroupLayout jPanel1Layout = new GroupLayout((JComponent)statusPanel);
			statusPanel.setLayout(jPanel1Layout);
			statusPanel.setBorder(BorderFactory.createTitledBorder(new LineBorder(new java.awt.Color(0, 0, 0), 1, false), "Status", TitledBorder.LEADING, TitledBorder.DEFAULT_JUSTIFICATION));
			// Four columns: status over manufacturer, info over model, serial number over version,
			// then calibration; each column holds a label above its text field.
			jPanel1Layout.setHorizontalGroup(jPanel1Layout.createSequentialGroup()
					.addGroup(jPanel1Layout.createParallelGroup()
							.addComponent(getStatusTextField(), Alignment.LEADING, 0, 202, Short.MAX_VALUE)
							.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
									.addComponent(getStatusLabel(), GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
									.addGap(142))
									.addComponent(getManufacturerTextField(), Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 202, GroupLayout.PREFERRED_SIZE)
									.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
											.addComponent(getManufactuerLabel(), GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE)
											.addGap(96)))
											.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
											.addGroup(jPanel1Layout.createParallelGroup()
													.addComponent(getInfoTextField(), Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE)
													.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
															.addComponent(getInfoLabel(), GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
															.addGap(84))
															.addComponent(getModelTextField(), Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE)
															.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
																	.addComponent(getModelLabel(), GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
																	.addGap(55)))
																	.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																	.addGroup(jPanel1Layout.createParallelGroup()
																			.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
																					.addComponent(getSerialNumberTextField(), GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
																					.addGap(8))
																					.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
																							.addComponent(getSerialNumberLabel(), GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
																							.addGap(35))
																							.addComponent(getVersionTextField(), Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
																							.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
																									.addComponent(getVersionLabel(), GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
																									.addGap(24)))
																									.addGroup(jPanel1Layout.createParallelGroup()
																											.addGroup(jPanel1Layout.createSequentialGroup()
																													.addComponent(getCalibrationTextField(), GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
																													.addGap(0, 0, Short.MAX_VALUE))
																													.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
																															.addComponent(getCalibrationLabel(), GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
																															.addGap(0, 15, Short.MAX_VALUE)))
																															.addContainerGap(71, 71));
			// Rows run manufacturer/model/version labels, their fields, then
			// status/info/serial/calibration labels and fields.
			jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
					.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
							.addComponent(getModelLabel(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(getManufactuerLabel(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
							.addComponent(getVersionLabel(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
									.addComponent(getManufacturerTextField(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
									.addComponent(getModelTextField(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
									.addComponent(getVersionTextField(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
											.addComponent(getStatusLabel(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
											.addComponent(getInfoLabel(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
											.addComponent(getSerialNumberLabel(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
											.addComponent(getCalibrationLabel(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
											.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
											.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
													.addComponent(getStatusTextField(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
													.addComponent(getInfoTextField(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
													.addComponent(getSerialNumberTextField(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
													.addComponent(getCalibrationTextField(), Alignment.BASELINE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
													.addContainerGap());
		}
		return statusPanel;
	}

	private JTextField getConfigInfoTextField() {
		if(configInfoTextField == null) {
			configInfoTextField = new JTextField();
		}
		return configInfoTextField;
	}

	private JButton getCalibrationButton() {
		// Created lazily because the content pane layout asks for it in both groups; the click
		// records "Calibrate" and closes the dialog.
		if(calibrationButton == null) {
			calibrationButton = new JButton();
			calibrationButton.setText("Calibrate");
			calibrationButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					calibrateButtonActionPerformed(evt);
				}

			});
		}
		return calibrationButton;
	}

	private JButton getPrintButton() {
		// Also reached from both layout groups; initGUI then registers this instance as the root
		// pane's default button.
		if(printButton == null) {
			printButton = new JButton();
			printButton.setText("Print");
			printButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					printButtonActionPerformed(evt);
				}

			});
		}
		return printButton;
	}

	private void trueSizeRadioButtonActionPerformed(ActionEvent evt) {
		//set the scale factor spinner to TRUE_SIZE_SCALE_FACTOR (100)
		scaleFactorSpinner.setValue(Integer.valueOf(TRUE_SIZE_SCALE_FACTOR)); 
		// Setting the spinner fires scaleFactorSpinnerListener, which selects User Scaled whenever
		// the value changes (for example from 150 to 100), so True Size is selected again
		// afterwards.
		trueSizeRadioButton.setSelected(true);
	}
	
	// lets only digits be typed and matches the text field to the spinner background
	private void setBackgroundColor(JSpinner theSpinnerComponent){
		// The text field belongs to the spinner's default editor; the cast assumes the editor is a
		// JSpinner.DefaultEditor, as the default number editor is.
		JTextField aTextField = ((JSpinner.DefaultEditor)theSpinnerComponent.getEditor()).getTextField();
		aTextField.addFocusListener(new SpinnerFocousListener());
		aTextField.addKeyListener(new KeyAdapter( )
		{
			public void keyTyped( KeyEvent theE )
				{
				char aCaracter = theE.getKeyChar();
				// Any typed character outside '0' to '9' is consumed, so a minus sign or decimal
				// point cannot be typed into the field.
				if ( (aCaracter<'0') || (aCaracter>'9') )
					theE.consume();
				} 
		} );
		// The background is set while the field is opaque, then the field is made transparent, so
		// the editor's colour shows through; selected text is highlighted in gray.
		aTextField.setOpaque(true);
		aTextField.setBackground(theSpinnerComponent.getEditor().getBackground());
		aTextField.setSelectionColor(Color.GRAY);
		aTextField.setOpaque(false);
		// The spinner gets the same editor colour, so field and spinner look like one surface.
		theSpinnerComponent.setBackground(theSpinnerComponent.getEditor().getBackground());
	}
	
	/**
	 * Registered on every spinner's text field by setBackgroundColor. It shows a hidden zero while
	 * the field is being edited, and writes typed text back into the spinner when focus leaves.
	 */
	private class SpinnerFocousListener extends FocusAdapter{
		/**
		 * Restores the normal text colour on entry, so a zero hidden by spinnerListener becomes
		 * visible while the user types.
		 */
		public void focusGained(FocusEvent theE){
			Object aObj = theE.getSource();
			if ( aObj instanceof JTextField  ){
				// The field's parent is the spinner's editor and the editor's parent is the
				// spinner, so this checks that the field really sits in a JSpinner.
				if ( ((JTextField)aObj).getParent().getParent() instanceof JSpinner ){
					((JTextField)aObj).setForeground(spinnerForeground);
				}
			}
		}
		
		/**
		 * On exit, the typed text is pushed into the spinner model, and a zero is hidden again
		 * where that fails.
		 */
		public void focusLost(FocusEvent theEvent){
			Object aObj = theEvent.getSource();
			if ( aObj instanceof JTextField  ){
				if ( ((JTextField)aObj).getParent().getParent() instanceof JSpinner ){
					// An emptied field is treated as 0, which then sets the spinner to zero and,
					// for densities, hides it.
					if (((JTextField)aObj).getText().equals("")){
						((JTextField)aObj).setText(((JTextField)aObj).getText()+"0");						
					}
					// Digits only reach this point, but a number too large for an int, such as
					// 99999999999, throws NumberFormatException.
					try{
						((JSpinner)((JTextField)aObj).getParent().getParent()).setValue(Integer.valueOf(((JTextField)aObj).getText()));
					}catch (NumberFormatException anException){
						// The bad text is logged; if the spinner's stored value is still 0, the
						// text is hidden again, because focusGained had made it visible.
						itsLogger.error("Invalid Integer:"+((JTextField)aObj).getText());
						if ((((JSpinner)((JTextField)aObj).getParent().getParent()).getValue()).toString().equals("0")){
							((JTextField)aObj).setForeground(spinnerBackground);
						}
					}
				}
			}
		}
	}
}
