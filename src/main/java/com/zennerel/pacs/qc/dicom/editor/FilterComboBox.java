/*
 * Makes an editable combo box whose typed text is capped at 64 characters and filtered as the user
 * types. Each key release checks the text as a DICOM LO value through DICOMVRValidator.validate.
 * Invalid text gets a red border and an error dialog, and filtering is skipped. Valid text is
 * passed, on a later event, to filterText, which rebuilds the model from itsSeriesDescription.
 */
package com.zennerel.pacs.qc.dicom.editor;

import com.torvodor.viewer.synth.ui.common.WideComboBox;
import com.zennerel.dicom.validations.ValidationReason;
import com.zennerel.dicom.validations.ValidationResult;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class FilterComboBox extends WideComboBox {

    private static final long serialVersionUID = -1669660963723762619L;

    private static final int MAXLENGTH = 64; // Maximum length for this field

    /**
     * The list of series descriptions
     */
    private List<String> itsSeriesDescription;

    public FilterComboBox(List<String> theSeriesDescriptionList) {
        super(theSeriesDescriptionList.toArray());
        // Private copy of the full list, because filterText empties and refills the model and must
        // always filter from every description.
        itsSeriesDescription = new ArrayList<String>(theSeriesDescriptionList);
        setEditable(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        //get the combo boxes editor component
        final JTextField aTextField = ((JTextField) getEditor().getEditorComponent());
        aTextField.setDocument(new PlainDocument() {

            private static final long serialVersionUID = 451037447556761958L;

            @Override
            public void insertString(int theOffset, String theEnteredString, AttributeSet theAttributeSet)
                    throws BadLocationException {

                // Inserts that would exceed MAXLENGTH are dropped whole, not truncated: with 60
                // characters present, pasting 5 more inserts nothing.
                if ((getLength() + theEnteredString.length()) <= MAXLENGTH) {
                    super.insertString(theOffset, theEnteredString, theAttributeSet);
                }
            }
        });

        aTextField.addKeyListener(new KeyAdapter() {
            // listen for the users key entry
            @Override
            public void keyReleased(KeyEvent theKeyEvent) {
                int aKey = theKeyEvent.getKeyCode();
                // Arrow keys move through the popup and Escape closes it, so these keys neither
                // validate nor refilter.
                if ((aKey == KeyEvent.VK_UP) || (aKey == KeyEvent.VK_DOWN) || (aKey == KeyEvent.VK_ESCAPE)) {
                    return;
                }

                // Any reason returned for the LO check marks the text invalid; the reasons are
                // joined one per line into the dialog message.
                ValidationResult aTagValidation = DICOMVRValidator.validate("LO", aTextField.getText());
                ValidationReason[] validateReasons = aTagValidation.getReasons();
                int aValidationResonsLength = validateReasons.length;
                String aErrorString = "";
                if (aValidationResonsLength > 0) {
                    // Selecting all the text lets the next keystroke replace the rejected value,
                    // and the early return keeps the list unfiltered.
                    aTextField.setBorder(new LineBorder(Color.red));
                    aTextField.selectAll();
                    aTextField.requestFocusInWindow();
                    for (ValidationReason validationReason : validateReasons) {
                        // Get the error message.
                        if (null != aErrorString) {
                            aErrorString = aErrorString + validationReason.getReason() + "\n";
                        }
                    }
                    JOptionPane.showMessageDialog(null, aErrorString, "Error!", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                //filter the list with the text just entered
                SwingUtilities.invokeLater(new Runnable() {
                    // Runs after the current key event is finished, so the text read is the edited
                    // text.
                    @Override
                    public void run() {
                        filterText(aTextField.getText());
                    }
                });
            }
        });

        aTextField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent theMouseEvent) {
                if (theMouseEvent.getClickCount() == 2) { // if a double click, select all
                    aTextField.selectAll();
                }
            }
        });
    }

    /**
     * Left empty so that the model changes made in filterText do not trigger JComboBox's own
     * handling of model content changes.
     */
    @Override
    public void contentsChanged(ListDataEvent theE) {
        //  Ignore all events caused by changing the ComboBoxModel
    }

    /**
     * Method to filter text on the Combo box Model.
     * @param theEnteredText the text to filter the series descriptions by
     */
    public void filterText(String theEnteredText) {
        // The popup is opened before the model changes so the user sees the filtered list.
        if (!isPopupVisible()) {
            showPopup();
        }
        //  Change the model to match the string entered
        DefaultComboBoxModel aComboBoxModel = (DefaultComboBoxModel) getModel();
        int aSize = aComboBoxModel.getSize();

        // The TreeSet sorts matches alphabetically and drops duplicate descriptions.
        Set<String> aFilterText = new TreeSet<String>();
        for (String aSeriesDescription : itsSeriesDescription) {
            String newValue = theEnteredText.trim();
            // The match is a case-insensitive substring test on trimmed text: "ct" keeps "Head CT"
            // and "CT Chest". Blank or whitespace-only text keeps every description.
            if ((newValue.length() > 0) && aSeriesDescription.toLowerCase().contains(theEnteredText.toLowerCase().trim())) {
                aFilterText.add(aSeriesDescription);
            } else if (newValue.length() == 0) {
                aFilterText.add(aSeriesDescription);
            }
        }
        // When nothing matches, the model and the list shown are left as they were.
        if (aFilterText.size() > 0) {
            aComboBoxModel.removeAllElements();
            for (String s : aFilterText) {
                aComboBoxModel.addElement(s);
            }
            //Refresh the combo box model for the new list
            if (aFilterText.size() > aSize) {
                // Only when the list grows is the popup hidden and shown again, which lets it
                // resize to fit more rows.
                setModel(aComboBoxModel);
                setPopupVisible(false);
                showPopup();
            }
            JTextField aTextField = ((JTextField) getEditor().getEditorComponent());
            // Rebuilding the model can change the editor text, so the typed text is written back.
            aTextField.setText(theEnteredText);
        }

    }

}
