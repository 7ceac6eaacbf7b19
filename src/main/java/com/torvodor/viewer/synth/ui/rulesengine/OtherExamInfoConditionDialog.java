/*
 * Lets the user edit a rule condition on other exam information in a modal dialog by choosing a
 * field, an operator and a value, then confirming or cancelling. showDialog blocks until OK or
 * Cancel disposes the dialog. The caller then checks getStatus and calls getCondition, which
 * builds a new condition from the widgets. The inner panel creates its widgets at once but defers
 * three steps to a later turn of the event queue: the server calls, narrowing the operator list,
 * and pre-filling from the given condition. Changing the field resets the operators and, for
 * Facility and Specialty, reloads the value list from web services. The field and operator
 * together decide whether a drop-down, a text field or neither supplies the value.
 */
package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.viewer.remote.client.CredentialServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.Specialty;
import com.zennerel.pacs.services.UserProfileManagementService;
import com.zennerel.rulesengine.conditions.ComparisonOp;
import com.zennerel.rulesengine.conditions.ConditionTarget.OtherExamInfoTag;
import com.zennerel.rulesengine.conditions.OtherExamInfoCondition;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class OtherExamInfoConditionDialog extends SynthDialog
{
    private static final long serialVersionUID = 3886903536270883472L;
    private static final Logger itsLogger = Logger.getLogger(OtherExamInfoConditionDialog.class);
    private OtherExamInfoConditionPanel itsPanel;
    private JButton itsOkButton, itsCancelButton;
    /**
     * Only the OK handler changes this, so closing the window by any other means reports
     * CANCEL_OPTION.
     */
    private int itsStatus = JOptionPane.CANCEL_OPTION;

    /**
     * Show modal dialog for editing of other exam information condition.
     *
     * @param theOwner parent window
     * @param theCondition condition to edit
     * @return dialog. Examine getStatus() method to see if user clicked OK button.
     */
    public static OtherExamInfoConditionDialog showDialog(Window theOwner, OtherExamInfoCondition theCondition, String theServerURL)
    {
        // Applied before construction so that every widget built below picks up this look and
        // feel.
        LookAndFeelManager.setSynthLookAndFeel();
        OtherExamInfoConditionDialog aDialog = new OtherExamInfoConditionDialog(theOwner, theCondition, theServerURL);
        aDialog.setLocationRelativeTo(theOwner);
        // Blocks while the modal dialog is open, so the deferred loading task in the panel runs
        // during this call, and the method returns only after dispose.
        aDialog.setVisible(true);
        return aDialog;
    }

    private OtherExamInfoConditionDialog(Window theOwner, OtherExamInfoCondition theCondition, String theServerURL)
    {
        super(theOwner, "Other Exam Information Condition", true, false);
        initGUI(theCondition, theServerURL);
    }

    private void initGUI(OtherExamInfoCondition theCondition, String theServerURL)
    {
        setResizable(false);
        setModal(true);

        // The panel keeps the condition and the URL; it pre-fills from the condition only after
        // the event queue reaches its deferred task.
        itsPanel = new OtherExamInfoConditionPanel(theCondition, theServerURL);
        itsPanel.setBorder(BorderFactory.createEtchedBorder());

        final Dimension aButtonSize = new Dimension(60, 25);
        itsOkButton = new JButton("OK");
        itsOkButton.setPreferredSize(aButtonSize);
        itsOkButton.setMinimumSize(aButtonSize);
        itsOkButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onOkButtonClick();
            }
        });

        itsCancelButton = new JButton("Cancel");
        itsCancelButton.setPreferredSize(aButtonSize);
        itsCancelButton.setMinimumSize(aButtonSize);
        itsCancelButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onCancelButtonClick();
            }
        });

        Container aContentPane = getContentPane();
        aContentPane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(10, 10, 10, 10);
        aContentPane.add(itsPanel, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 0.01;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 10);
        c.gridx = 0;
        c.gridy = 1;
        // The 450 pixel strut in column 0, with the EAST anchor, keeps the two buttons at the
        // right of the bottom row.
        aContentPane.add(Box.createHorizontalStrut(450), c);
        c.gridx = 1;
        c.gridy = 1;
        aContentPane.add(itsOkButton, c);
        c.gridx = 2;
        c.gridy = 1;
        aContentPane.add(itsCancelButton, c);

        setName("OtherExamInfoConditionDialog");
        // A fixed size rather than pack; resizing is disabled, so the layout must fit within 610
        // by 240.
        setSize(610, 240);
    }

    /**
     * Get status of the dialog.
     *
     * @return JOptionPane.OK_OPTION or JOptionPane.CANCEL_OPTION.
     */
    public int getStatus()
    {
        return itsStatus;
    }

    /**
     * Get the condition that the user just created
     *
     * @return extracted other exam information condition
     */
    public OtherExamInfoCondition getCondition()
    {
        // Builds a new condition from whatever the widgets hold now, whether or not the user
        // pressed OK.
        return itsPanel.getCondition();
    }

    private void onCancelButtonClick()
    {
        dispose();
    }

    private void onOkButtonClick()
    {
        // Must precede dispose, which releases the caller waiting in showDialog to read the
        // status.
        itsStatus = JOptionPane.OK_OPTION;
        dispose();
    }

    // --------------------------------------------------------
    // Panel that has all the UI widgets
    // --------------------------------------------------------
    private class OtherExamInfoConditionPanel extends JPanel
    {
        private static final long serialVersionUID = 5148507987017494245L;
        /**
         * A slash is appended to this URL before each client lookup if it lacks one.
         */
        private final String itsServerURL;
        /**
         * Held until the deferred initData task applies it to the widgets; null means a new
         * condition, so no pre-filling happens.
         */
        private OtherExamInfoCondition itsInputCondition;  // not null if we're modifying an existing condition
        private JComboBox<OtherExamInfoTag> itsOtherExamInfoFieldsComboBox;  // field on which cond is based
        private JComboBox<ComparisonOp> itsOpComboBox;  // =, <>, etc.
        /**
         * Shares a grid cell with the text field below. At most one of the two is visible, and
         * neither is visible for EMPTY or NOT_EMPTY.
         */
        private JComboBox<String> itsValueComboBox;  // to choose value from predefined list
        private JTextField itsValueTextField;  //  to set the value when user wants to enter it manually

        public OtherExamInfoConditionPanel(OtherExamInfoCondition theCondition, String theServerURL)
        {
            itsServerURL = theServerURL;
            itsInputCondition = theCondition;
            // initData must follow initGUI, because its deferred task works on the widgets created
            // there.
            initGUI();
            initData();
        }

        private void initGUI()
        {
            ComboBoxModel<OtherExamInfoTag> aFieldModel = new DefaultComboBoxModel<OtherExamInfoTag>();
            itsOtherExamInfoFieldsComboBox = new JComboBox<OtherExamInfoTag>();
            itsOtherExamInfoFieldsComboBox.setModel(aFieldModel);
            // Every tag is offered. Adding the first tag to the empty model selects it, and the
            // listener is attached only after the loop, so filling the list fires no field-change
            // events.
            for (OtherExamInfoTag aTag: OtherExamInfoTag.values()) {
                itsOtherExamInfoFieldsComboBox.addItem(aTag);
            }
            itsOtherExamInfoFieldsComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent theEvent) {
                    onOtherExamInfoFieldChange(theEvent);
                }
            });

            ComboBoxModel<ComparisonOp> aComboBoxModel = new DefaultComboBoxModel<ComparisonOp>();
            itsOpComboBox = new JComboBox<ComparisonOp>();
            itsOpComboBox.setModel(aComboBoxModel);
            // At first every operator is listed; the deferred initData task replaces the list with
            // four operators.
            for (ComparisonOp anOp: ComparisonOp.values()) {
                itsOpComboBox.addItem(anOp);
            }
            itsOpComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent theEvent) {
                    onOperatorChange(theEvent);
                }
            });

            // Starts empty; updateAllowedValues fills it from the server for fields that have
            // predefined values.
            ComboBoxModel<String> aValueModel = new DefaultComboBoxModel<String>();
            itsValueComboBox = new JComboBox<String>();
            itsValueComboBox.setModel(aValueModel);

            itsValueTextField = new JTextField();

            // --------------------------------------------------------------------
            // Layout the widgets
            // --------------------------------------------------------------------
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, 10, 0, 10);
            c.anchor = GridBagConstraints.WEST;
            add(new JLabel("Field"), c);
            c.gridx = 0;
            c.gridy = 1;
            c.insets = new Insets(7, 10, 10, 10);
            // Column widths are fixed at 130, 190 and 140 pixels for field, operator and value,
            // each at the widget's natural height.
            Dimension aSize = new Dimension(130, itsOtherExamInfoFieldsComboBox.getPreferredSize().height);
            itsOtherExamInfoFieldsComboBox.setMaximumSize(aSize);
            itsOtherExamInfoFieldsComboBox.setPreferredSize(aSize);
            itsOtherExamInfoFieldsComboBox.setSize(aSize);
            add(itsOtherExamInfoFieldsComboBox, c);

            c.gridx = 1;
            c.gridy = 0;
            c.insets = new Insets(10, 10, 0, 10);
            add(new JLabel("Operator"), c);
            c.gridx = 1;
            c.gridy = 1;
            c.insets = new Insets(7, 10, 10, 10);
            aSize = new Dimension(190, itsOpComboBox.getPreferredSize().height);
            itsOpComboBox.setMaximumSize(aSize);
            itsOpComboBox.setPreferredSize(aSize);
            itsOpComboBox.setSize(aSize);
            add(itsOpComboBox, c);

            c.weightx = 1.0;
            c.gridx = 2;
            c.gridy = 0;
            c.insets = new Insets(10, 10, 0, 10);
            add(new JLabel("Value"), c);
            c.gridx = 2;
            c.gridy = 1;
            c.insets = new Insets(7, 10, 10, 10);
            aSize = new Dimension(140, itsValueComboBox.getPreferredSize().height);
            itsValueComboBox.setMinimumSize(aSize);
            itsValueComboBox.setSize(aSize);
            add(itsValueComboBox, c);

            // The text field goes into the same cell, (2,1), as the drop-down and starts hidden,
            // so the drop-down shows by default.
            itsValueTextField.setVisible(false);
            itsValueTextField.setMinimumSize(aSize);
            itsValueTextField.setSize(aSize);
            add(itsValueTextField, c);
        }

        protected void onOtherExamInfoFieldChange(ItemEvent theEvent)
        {
            // updateValueWidget first shows the widget that fits the new field.
            // updateAllowedComparisonOps then resets the operator to EQUALS, which fires its own
            // selection event and reruns updateValueWidget. Finally the values for the new field
            // are fetched.
            if (theEvent.getStateChange() == ItemEvent.SELECTED) {
                updateValueWidget();
                updateAllowedComparisonOps();
                loadAllowedValues();
            }
        }

        /**
         * Any exception from the server calls, including one caused by a null URL, is logged and
         * not rethrown, so the dialog stays usable with whatever value list it had.
         */
        private void loadAllowedValues()
        {
            try {
                updateAllowedValues();
            } catch (Exception ex) {
                itsLogger.error("Error while retrieving allowed values from the server.", ex);
            }
        }

        protected void onOperatorChange(ItemEvent theEvent)
        {
            if (theEvent.getStateChange() == ItemEvent.SELECTED) {
                // Choosing EMPTY or NOT_EMPTY clears and hides both value widgets; choosing any
                // other operator shows the widget that suits the field.
                updateValueWidget();
            }
        }

        private void initData()
        {
            // Defer fetching data from the server until the event queue gets to it
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        try {
                            // Order matters: values for the starting field are loaded, the
                            // operator list is narrowed to EQUALS, NOT_EQUALS, EMPTY and
                            // NOT_EMPTY, and only then is the incoming condition applied, so that
                            // its operator and value can be found in the reloaded lists.
                            loadAllowedValues();
                            updateAllowedComparisonOps();
                            syncUIWithCondition(itsInputCondition);
                        } catch (Exception ex) {
                            itsLogger.error("Error while retrieving status info from the server.", ex);
                        }
                    }
                });
        }

        /**
         * Create OtherExamInfoCondition from user's input
         *
         * @return user input
         */
        public OtherExamInfoCondition getCondition()
        {
            final OtherExamInfoTag aField = (OtherExamInfoTag)itsOtherExamInfoFieldsComboBox.getSelectedItem();
            final ComparisonOp anOp = (ComparisonOp)itsOpComboBox.getSelectedItem();
            String aValue = null;
            // isVisible tests the text field's own visibility flag, which updateValueWidget keeps
            // in step with the selected field and operator.
            if (itsValueTextField.isVisible()) {
                aValue = itsValueTextField.getText();
            } else {
                aValue = (String)itsValueComboBox.getSelectedItem();
            }
            // Example: with EMPTY selected, both widgets are hidden and the drop-down was cleared
            // to index -1, so getSelectedItem returns null and the condition gets "" as its value.
            aValue = aValue == null ? "" : aValue;
            final OtherExamInfoCondition aCondition = new OtherExamInfoCondition(aField, aValue, anOp);
            return aCondition;
        }

        private void updateAllowedValues()
        {
            OtherExamInfoTag aField = (OtherExamInfoTag)itsOtherExamInfoFieldsComboBox.getSelectedItem();
            // Only Facility and Specialty get server-supplied values; for any other field the list
            // is left untouched.
            if (aField == OtherExamInfoTag.Facility) {
                String aServerURL = itsServerURL;
                // Whether or not the configured URL ends in a slash, the client cache always
                // receives one that does.
                if (!aServerURL.endsWith("/")) aServerURL += "/";
                CredentialServiceClient aClient = WebServiceClientCache.getInstance().getCredentialServiceClient(aServerURL);
                List<String> anFacilityList = aClient.getAllDisplayableFacilityNames();
                // The list is cleared only after the fetch has returned, so a failed fetch leaves
                // the previous entries in place.
                itsValueComboBox.removeAllItems();
                for (String facilityName: anFacilityList) {
                    itsValueComboBox.addItem(facilityName);
                }
            } else if (aField == OtherExamInfoTag.Specialty) {
                String aServerURL = itsServerURL;
                if (!aServerURL.endsWith("/")) aServerURL += "/";
                UserProfileManagementService aClient = WebServiceClientCache.getInstance().getUserProfileManagementService(aServerURL);
                List<Specialty> aSpecialtyList = aClient.getAllSpecialties();
                itsValueComboBox.removeAllItems();
                for (Specialty aSpecialty: aSpecialtyList) {
                    // Display names are stored rather than Specialty objects, so the value saved
                    // in the condition is the display name string.
                    itsValueComboBox.addItem(aSpecialty.getDisplayName());
                }
            }
        }

        /*
         * Update widget that provides value - display combo box or text field
         */
        private void updateValueWidget()
        {
            final ComparisonOp anOp = (ComparisonOp)itsOpComboBox.getSelectedItem();
            // The empty-tests take no value, so any earlier value is cleared, and getCondition
            // then falls back to "".
            if (ComparisonOp.EMPTY == anOp || ComparisonOp.NOT_EMPTY == anOp) {
                itsValueTextField.setText("");
                itsValueTextField.setVisible(false);
                itsValueComboBox.setSelectedIndex(-1);
                itsValueComboBox.setVisible(false);
            } else {
                // StoringAeTitle has no predefined list and takes free text, while every other
                // field uses the drop-down. For example, StoringAeTitle with NOT_EQUALS shows the
                // text field and hides the drop-down.
                final boolean isStoringAeTitle = (OtherExamInfoTag)itsOtherExamInfoFieldsComboBox.getSelectedItem() == OtherExamInfoTag.StoringAeTitle;
                itsValueComboBox.setVisible(!isStoringAeTitle);
                itsValueTextField.setVisible(isStoringAeTitle);
            }
        }

        private void updateAllowedComparisonOps()
        {
            // Adding EQUALS to the emptied model selects it and fires a selection event, so each
            // call resets the operator to EQUALS and reruns updateValueWidget.
            itsOpComboBox.removeAllItems();
            itsOpComboBox.addItem(ComparisonOp.EQUALS);
            itsOpComboBox.addItem(ComparisonOp.NOT_EQUALS);
            itsOpComboBox.addItem(ComparisonOp.EMPTY);
            itsOpComboBox.addItem(ComparisonOp.NOT_EMPTY);
        }

       /*
        * Set user's choice based on output of OtherExamInfoConditionDialog
        */
        private void syncUIWithCondition(OtherExamInfoCondition aCondition)
        {
            if (aCondition == null) return;

            // The field is matched first. If selecting it changes the field,
            // onOtherExamInfoFieldChange resets the operators and reloads the values for it, so
            // the operator and value must be matched afterwards. Re-selecting the current field
            // fires no event.
            for (int i = 0; i < itsOtherExamInfoFieldsComboBox.getModel().getSize(); i++) {
                if (itsOtherExamInfoFieldsComboBox.getModel().getElementAt(i) == aCondition.getOtherExamInfoTag()) {
                    itsOtherExamInfoFieldsComboBox.setSelectedIndex(i);
                    break;
                }
            }

            for (int i = 0; i < itsOpComboBox.getModel().getSize(); i++) {
                if (itsOpComboBox.getModel().getElementAt(i) == aCondition.getComparisonOp()) {
                    itsOpComboBox.setSelectedIndex(i);
                    break;
                }
            }

            // Cleared first, so a value missing from the list leaves nothing selected rather than
            // an old entry.
            itsValueComboBox.setSelectedIndex(-1);
            for (int i = 0; i < itsValueComboBox.getModel().getSize(); i++) {
                // The match compares strings with equals against the server-supplied list, so it
                // can succeed only if the fetch for this field succeeded.
                if (itsValueComboBox.getModel().getElementAt(i).equals(aCondition.getValueToCompare())) {
                    itsValueComboBox.setSelectedIndex(i);
                    break;
                }
            }

            // The text field always receives the stored value, ready for when StoringAeTitle makes
            // it the visible widget; updateValueWidget then decides which widget shows, and clears
            // the values for EMPTY and NOT_EMPTY.
            itsValueTextField.setText(aCondition.getValueToCompare());
            updateValueWidget();
        }
    }
}
