/*
 * Lets a user edit a DICOM person name (a PN value) as five separate fields: last, first, middle,
 * prefix and suffix. A read-only full-name field is kept in step by joining them with '^' on each
 * key release in an edit field or each prefix change. setPersonName parses an incoming value into
 * the fields. OK runs isValidPersonName over the fields and the joined string, and only on success
 * stores that string and disposes; Cancel just disposes. getPersonName returns the last stored
 * string, so a caller creates the dialog with showDialog, calls setPersonName, shows it, and reads
 * the result afterwards.
 */
package com.zennerel.pacs.qc.dicom.editor;

import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMPersonName;
import com.torvodor.util.DICOMPersonNameFormat;
import com.torvodor.util.PersonName;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.WideComboBox;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.dicom.validations.ValidationReason;
import com.zennerel.dicom.validations.ValidationResult;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public class PersonNameDialog extends SynthDialog
{
	private static final long serialVersionUID = 7230056639669559609L;
	private JLabel                      	itsFullNameLabel;
	private JTextField              itsFullNameTextField;
	private JLabel                      	itsPrefixNameLabel;
	/**
	 * Editable combo for the name prefix, seeded with the default items; a parsed prefix outside
	 * them is appended so it can be selected.
	 */
	private WideComboBox                	itsPrefixTxt;
	/**
	 * Kept in ascending order because the prefix checks look values up with Arrays.binarySearch,
	 * which needs a sorted array.
	 */
	private final static String[]        	itsDefaultPrefixItems = { "MR", 
																	"MS"};
	private JLabel                      	itsFirstName;
	private JTextField              itsFirstNameTextField;
	private JLabel                      	itsMiddleName;
	private JTextField              itsMiddleNameTextField;
	private JLabel                      	itsLastName;
	private JTextField              itsLastNameTextField;
	private JLabel                      	itsNameSuffixLabel;
	private JTextField              itsNameSuffixTextField;
	/**
	 * Source of the values loaded into the edit fields; setPersonName replaces it with the parsed
	 * name.
	 */
	private PersonName                  	itsPersonName         = new PersonName();
	/**
	 * Result handed out by getPersonName: set to the composed string after the form is built, to
	 * the raw input by setPersonName, and to the recomposed string on a successful OK; Cancel
	 * leaves it unchanged.
	 */
	private String                      	itsUpdatedPersonName;
	private OkCancelPanel               	itsOkCancelPanel;
	private static final int						NO_MODIFIER			= 0;
	private static final boolean			ON_KEY_PRESS						= false;
	/**
	 * Enter with no modifiers, matched on press rather than release (the false argument), bound
	 * into the OK button's input map.
	 */
	private static final KeyStroke	ENTER_PRESSED =
		KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, NO_MODIFIER,
								ON_KEY_PRESS);
	
	private static final Logger itsLogger = Logger.getLogger(PersonNameDialog.class);

	/**
	 * The '^' separator is set before initGUI, which reads itsPersonName into the fields.
	 */
	public PersonNameDialog(String theTagDescription)
	{
		super();
		itsPersonName.setComponentSeparator("^");
		initGUI(theTagDescription);
		// set this dialog location at the center of screen.
		setLocationRelativeTo(this);
	}

	/**
	 * Builds a six-row, two-column grid (labels right-aligned in column 0, inputs in column 1),
	 * wires every editable input to one PersonNameHandler, then adds the OK/Cancel panel below.
	 * Any exception is logged and swallowed, so a failure leaves the dialog partly built rather
	 * than failing construction.
	 */
	private void initGUI(String theTagDescription)
	{
		try
		{
			GridBagLayout aGridBagLayout = new GridBagLayout();
			JPanel aPersonNamePanel = WidgetFactory.getInstance().getJPanel();
			aPersonNamePanel.setLayout(aGridBagLayout);
			PersonNameHandler aButtonListener = new PersonNameHandler();
			itsFullNameLabel = WidgetFactory.getInstance().getJLabel("Person Name:");
			aPersonNamePanel.add(itsFullNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
											GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
											0, 0));
			itsFullNameTextField = new RoundedTextField();
			aPersonNamePanel.add(itsFullNameTextField, new GridBagConstraints(1, 0, 1, 1, 0.1, 0.0,
											GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0),
											0, 0));
			itsFullNameTextField.setPreferredSize(new Dimension(250, 21));
			// Read-only because it only displays the joined value, which the handler rebuilds from
			// the other fields.
			itsFullNameTextField.setEditable(false);
			itsFullNameLabel.setLabelFor(itsFullNameTextField);
			itsFullNameLabel.setDisplayedMnemonic('N');
			itsFullNameTextField.setToolTipText("Person Full Name:");
			
			// Selecting all on focus lets typing replace the whole value; the same pattern repeats
			// for each text field.
			itsFullNameTextField.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					super.focusGained(e);
					itsFullNameTextField.selectAll();
				}
			});

			itsLastName = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Viewer.Name.Last"));
			aPersonNamePanel.add(itsLastName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
											GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
											0));
			itsLastNameTextField = new RoundedTextField();
			aPersonNamePanel.add(itsLastNameTextField, new GridBagConstraints(1, 1, 1, 1, 0.1, 0.0,
											GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0),
											0, 0));
			itsLastNameTextField.setPreferredSize(new Dimension(250, 21));
			itsLastNameTextField.setText(itsPersonName.getFamilyName());
			itsLastNameTextField.addKeyListener(aButtonListener);
			itsLastName.setLabelFor(itsLastNameTextField);
			itsLastName.setDisplayedMnemonic('L');
			itsLastNameTextField.setToolTipText("Person Last Name:");
			itsLastNameTextField.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					super.focusGained(e);
					itsLastNameTextField.selectAll();
				}
			});

			itsFirstName = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Viewer.Name.First"));
			aPersonNamePanel.add(itsFirstName, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
											GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
											0));
			itsFirstNameTextField = new RoundedTextField();
			aPersonNamePanel.add(itsFirstNameTextField, new GridBagConstraints(1, 2, 1, 1, 0.1, 0.0,
											GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0),
											0, 0));
			itsFirstNameTextField.setPreferredSize(new Dimension(250, 21));
			itsFirstNameTextField.setText(itsPersonName.getGivenName());
			itsFirstNameTextField.addKeyListener(aButtonListener);
			itsFirstName.setLabelFor(itsFirstNameTextField);
			itsFirstName.setDisplayedMnemonic('F');
			itsFirstNameTextField.setToolTipText("Person First Name:");
			itsFirstNameTextField.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					super.focusGained(e);
					itsFirstNameTextField.selectAll();
				}
			});

			itsMiddleName = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Viewer.Name.Middle"));
			aPersonNamePanel.add(itsMiddleName, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
											GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
											0));
			itsMiddleNameTextField = new RoundedTextField();
			aPersonNamePanel.add(itsMiddleNameTextField, new GridBagConstraints(1, 3, 1, 1, 0.1, 0.0,
											GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0),
											0, 0));
			itsMiddleNameTextField.setPreferredSize(new Dimension(250, 21));
			itsMiddleNameTextField.setText(itsPersonName.getMiddleName());
			itsMiddleNameTextField.addKeyListener(aButtonListener);
			itsMiddleName.setLabelFor(itsMiddleNameTextField);
			itsMiddleName.setDisplayedMnemonic('M');
			itsMiddleNameTextField.setToolTipText("Person Middle Name:");

			itsMiddleNameTextField.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					super.focusGained(e);
					itsMiddleNameTextField.selectAll();
				}
			});

			itsPrefixNameLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Viewer.Name.Prefix"));
			aPersonNamePanel.add(itsPrefixNameLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
											GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
											0));
			ComboBoxModel itsPersonPrefixComboModel =
				new DefaultComboBoxModel<String>(itsDefaultPrefixItems);
			itsPrefixTxt = new WideComboBox();
			itsPrefixTxt.setModel(itsPersonPrefixComboModel);
			aPersonNamePanel.add(itsPrefixTxt, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
											GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0,
											0));
			itsPrefixTxt.setPreferredSize(new Dimension(55, 21));
			String aPersonNamePrefix = itsPersonName.getNamePrefix();
			// Append a prefix that is not one of the defaults so setSelectedItem can show it;
			// binarySearch returns a negative index when the value is absent.
			if (aPersonNamePrefix != null
				&& Arrays.binarySearch(itsDefaultPrefixItems, aPersonNamePrefix) < 0)
			{
				itsPrefixTxt.addItem(aPersonNamePrefix);
			}
			itsPrefixTxt.setSelectedItem(aPersonNamePrefix);
			itsPrefixTxt.addItemListener(aButtonListener);
			// Editable so a prefix outside the list can be typed; updatePersonNameTxt uses
			// getSelectedItem as it is, without trimming.
			itsPrefixTxt.setEditable(true);
			itsPrefixTxt.addKeyListener(aButtonListener);
			itsPrefixTxt.setOpaque(false);
			itsPrefixNameLabel.setLabelFor(itsPrefixTxt);
			itsPrefixNameLabel.setDisplayedMnemonic('P');
			itsPrefixTxt.setToolTipText("Person Prefix:");
			itsPrefixTxt.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					super.focusGained(e);
				} 
			});

			itsNameSuffixLabel = WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Viewer.Name.Suffix"));
			aPersonNamePanel.add(itsNameSuffixLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
											GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0,
											0));
			itsNameSuffixTextField = new RoundedTextField();
			aPersonNamePanel.add(itsNameSuffixTextField, new GridBagConstraints(1, 5, 1, 1, 0.1, 0.0,
											GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 10, 0),
											0, 0));
			itsNameSuffixTextField.setPreferredSize(new Dimension(250, 21));
			itsNameSuffixTextField.addKeyListener(aButtonListener);
			itsNameSuffixTextField.setText(itsPersonName.getNameSuffix());
			itsNameSuffixLabel.setLabelFor(itsNameSuffixTextField);
			itsNameSuffixLabel.setDisplayedMnemonic('S');
			itsNameSuffixTextField.setToolTipText("Person Suffix:");
			itsNameSuffixTextField.addFocusListener(new FocusAdapter()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					super.focusGained(e);
					itsNameSuffixTextField.selectAll();
				}
			});

			// Compose the full name from the pre-filled fields and take it as the initial result,
			// so getPersonName has a value even if the dialog is closed before any OK.
			updatePersonNameTxt();
			itsUpdatedPersonName = itsFullNameTextField.getText();

			GridBagLayout aGbgLayout = new GridBagLayout();
			aGbgLayout.rowWeights = new double[]
			{ 0.1 };
			aGbgLayout.columnWeights = new double[]
			{ 0.1 };

			getContentPane().setLayout(aGbgLayout);

			// put the person name labels and fields.
			getContentPane().add(aPersonNamePanel,
									new GridBagConstraints(0, 0, 5, 1, 0.1, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

			// put the ok and cancel buttons.
			itsOkCancelPanel = new OkCancelPanel();
			itsOkCancelPanel.addActionListener(aButtonListener);
			itsOkCancelPanel.getBtnOk().setToolTipText("Click or press enter to save Person name");
			itsOkCancelPanel.getBtnOk().setMnemonic(KeyEvent.VK_O);
			itsOkCancelPanel.getBtnCancel().setToolTipText("Click Cancel or press escpace key to dipose");
			// Enter reaches OK two ways: through this binding when the OK button has focus, and
			// otherwise as the root pane's default button.
			InputMap aInputMap = itsOkCancelPanel.getBtnOk().getInputMap();
			aInputMap.put(ENTER_PRESSED, "Enter");
			getRootPane().setDefaultButton(itsOkCancelPanel.getBtnOk());
			getContentPane().add(itsOkCancelPanel,
									new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
			itsOkCancelPanel.addActionListener(this);
			setTitle("Edit " + theTagDescription);

			// The minimum size keeps the form usable if the dialog is shrunk; pack then sizes it
			// from the preferred sizes set above.
			setMinimumSize(new Dimension(420, 260));
			pack();
			// Starts the cursor in Last Name, the first editable row.
			itsLastNameTextField.requestFocus();
		}
		catch (Exception theException)
		{
			itsLogger.error("Exception while creating the PersonNameDialog",theException);
		}

	}

	/**
	 * Joins the trimmed last, first, middle and suffix texts and the prefix selection with '^' in
	 * DICOM PN component order family^given^middle^prefix^suffix, so it always writes four
	 * separators; a null prefix becomes empty. Example: last 'Doe ', first 'John', middle empty,
	 * prefix 'MR' and suffix empty give 'Doe^John^^MR^'.
	 */
	private void updatePersonNameTxt()
	{
			itsFullNameTextField.setText(itsLastNameTextField.getText().trim()
											+ '^' + itsFirstNameTextField.getText().trim() + '^'
											+ itsMiddleNameTextField.getText().trim() + '^'
											+ (itsPrefixTxt.getSelectedItem() != null ? (String) itsPrefixTxt.getSelectedItem() : "")
											+ '^'
											+ itsNameSuffixTextField.getText().trim());
		
	}

	/**
	 * Pushes itsPersonName into the edit fields, the reverse of updatePersonNameTxt. The full-name
	 * field is not touched, so callers follow this with updatePersonNameTxt, as setPersonName
	 * does.
	 */
	private void updatePersonNameFields()
	{

		String aPersonNamePrefix = itsPersonName.getNamePrefix();
		if (aPersonNamePrefix != null
			&& Arrays.binarySearch(itsDefaultPrefixItems, aPersonNamePrefix) < 0)
		{
			itsPrefixTxt.addItem(aPersonNamePrefix);
		}
		itsPrefixTxt.setSelectedItem(aPersonNamePrefix);
		itsLastNameTextField.setText(itsPersonName.getFamilyName());
		itsFirstNameTextField.setText(itsPersonName.getGivenName());
		itsMiddleNameTextField.setText(itsPersonName.getMiddleName());
		itsNameSuffixTextField.setText(itsPersonName.getNameSuffix());

	}

	/**
	 * Returns the stored result, not the live full-name text, so edits abandoned with Cancel are
	 * not seen.
	 */
	public String getPersonName()
	{
		return itsUpdatedPersonName;
	}
	
	/**
	 * Counts components in the full-name text as one plus the number of '^', '\\' and '='
	 * characters. Since updatePersonNameTxt always writes four '^', the result is at least 5. For
	 * 'Doe^Jo^hn^^MR^', where the first name contains a '^', there are five carets, giving 6.
	 */
	private int getPersonNameComponentCount()
	{
		String aName = itsFullNameTextField.getText();
		int aNameCount = aName.length();
		int aComponentCount = 1;
		for(int aIndex = 0;aIndex < aNameCount;aIndex++)
		{
			Character aChar = aName.charAt(aIndex);
			if(aChar.equals('^') || aChar.equals('\\') || aChar.equals('='))
				aComponentCount++;
		}
		return aComponentCount;
	}

	/**
	 * One listener for the whole form: key releases and prefix item changes recompose the full
	 * name, and action events from the OK/Cancel panel validate or close.
	 */
	private class PersonNameHandler extends KeyAdapter implements ActionListener, ItemListener
	{
		public void actionPerformed(ActionEvent theEvent)
		{
			Object aSource = theEvent.getSource();
			// Only events whose source is the OK/Cancel panel with command OK or CANCEL act;
			// anything else falls through unhandled.
			if (aSource.equals(itsOkCancelPanel)
				&& theEvent.getActionCommand().equals("OK"))
			{
				// On failure the message has already been shown, and the dialog stays open with
				// its result unchanged.
				if (isValidPersonName())
				{
					// Recompose first so the stored result reflects the fields at the moment of
					// OK, even if no key release followed the last edit.
					updatePersonNameTxt(); 
					itsUpdatedPersonName =
						itsFullNameTextField.getText();
					dispose();
				}
			}
			else if (aSource.equals(itsOkCancelPanel)
				&& theEvent.getActionCommand().equals("CANCEL"))
			{
				// Cancel leaves itsUpdatedPersonName as it was.
				dispose();
			}
		}

		/**
		 * Collects at most one of the two local error messages plus every reason from the PN
		 * validator. It then shows them in one dialog and returns false if any text was gathered.
		 * The separator message replaces, rather than joins, the empty-name message; validator
		 * reasons are appended one per line.
		 */
		private boolean isValidPersonName()
		{
			String aFirstName = itsFirstNameTextField.getText().trim();
			String aLastName =itsLastNameTextField.getText().trim();
			String aMiddleName = itsMiddleNameTextField.getText().trim();
			String aSuffix = itsNameSuffixTextField.getText().trim();
			String aPersonFullName = itsFullNameTextField.getText().trim();
			String anErrorMessage = null;
			// The prefix is not part of this check, so a prefix alone still counts as an empty
			// name.
			if ((StringUtils.isNullOrEmpty(aFirstName) && StringUtils.isNullOrEmpty(aMiddleName)
							&& StringUtils.isNullOrEmpty(aLastName) && StringUtils.isNullOrEmpty(aSuffix))
					|| StringUtils.isNullOrEmpty(aPersonFullName))
			{
				anErrorMessage = "Person name must be filled in.";
			}
			
			// A separator typed inside one field would shift the later components, so each field
			// is scanned for '^', '\\' and '='.
			if(!isValidName(aFirstName) || !isValidName(aMiddleName) || 
					!isValidName(aLastName) || !isValidName(aSuffix))
			{
				anErrorMessage = "The Person Name you have entered contains " +
				getPersonNameComponentCount() +" components.\n"+
				"Person Name cannot contain more than 5 components and cannot contain = or \\.\n";
			}

			// Validates the joined string as VR PN; a null result or a null reasons array counts
			// as no reasons.
			ValidationResult aValidationResult = DICOMVRValidator.validate("PN", aPersonFullName);
			ValidationReason[] aValidateReasons = (aValidationResult == null ? null : aValidationResult.getReasons());
			int aValidationResonsLength = (aValidateReasons != null ? aValidateReasons.length : 0);
			if (aValidationResonsLength > 0)
			{
				for (ValidationReason validationReason : aValidateReasons)
				{
					if (anErrorMessage == null)
					{
						anErrorMessage = validationReason.getReason() + "\n";
					}
					else
						anErrorMessage = anErrorMessage + validationReason.getReason() + "\n";
				}
			}

			if (!StringUtils.isNullOrEmpty(anErrorMessage))
			{
				// Shown as an information message with the fixed title; the false return keeps the
				// dialog open for correction.
				SynthDialog.showMessageDialogInEventThread(PersonNameDialog.this, anErrorMessage,
										"Merge PACS Workstation", JOptionPane.INFORMATION_MESSAGE, false);
				return false;
			}
			else
				return true;
		}
		
		/**
		 * True when the value contains none of the characters '^', '\\' or '='; an empty string
		 * passes.
		 */
		private boolean isValidName(String theValue)
		{
			int aNameCount = theValue.length();
			
			for(int aIndex = 0;aIndex < aNameCount;aIndex++)
			{
				Character aChar = theValue.charAt(aIndex);
				if(aChar.equals('^') || aChar.equals('\\') || aChar.equals('='))
					return false;
			}
			
			return true;
		}
		// update the person name as soon as user enter the text in any one of the field.
		public void keyReleased(KeyEvent theEvent)
		{
			updatePersonNameTxt();
			
		}

		public void itemStateChanged(ItemEvent theEvent)
		{
			// update the person name as soon as user enter the prefix
			updatePersonNameTxt();
		}

	}
	
	/**
	 * Only constructs the dialog; the caller must call setPersonName and setVisible itself.
	 */
	public static PersonNameDialog showDialog(String theTagDescription)
	{
		PersonNameDialog aPersonNameDialog = new PersonNameDialog(theTagDescription);
		return aPersonNameDialog;
	}
	
	/**
	 * Parses a PN string and loads it into the fields. Null or empty input, or a null parse
	 * result, returns early and leaves the dialog as it was.
	 */
	public void setPersonName(String theName)
	{
		if(StringUtils.isNullOrEmpty(theName))
			return;
		List<DICOMPersonName> aNameList = DICOMPersonNameFormat.getInstance().parseObject(theName, null, false);
		if(aNameList == null)
			return;
		Vector<DICOMPersonName> aVector = (Vector<DICOMPersonName>) aNameList;
		// Each entry overwrites itsPersonName, so only the single-byte part of the last parsed
		// entry is kept.
		for(DICOMPersonName aDicomPersonName : aVector)
		{
			itsPersonName  = aDicomPersonName.getSingleByte();
		}
		updatePersonNameFields();
		updatePersonNameTxt();
		// Store the input exactly as given rather than the recomposed text, so cancelling returns
		// the original value unchanged.
		itsUpdatedPersonName = theName;
	}
	
}
