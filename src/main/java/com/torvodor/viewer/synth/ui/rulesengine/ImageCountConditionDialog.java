/*
 * Lets the user edit an image count rule condition in a modal dialog by picking a comparison
 * operator and typing a count, then confirming or cancelling. showDialog builds the dialog, and
 * the dialog's inner panel fills its widgets from the given condition. showDialog returns only
 * after the dialog has been closed. The caller then reads getStatus to learn whether OK was
 * pressed, and calls getCondition, which builds a fresh condition from the current widget values.
 */
package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.zennerel.rulesengine.conditions.ComparisonOp;
import com.zennerel.rulesengine.conditions.ImageCountCondition;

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

import org.apache.log4j.Logger;

public class ImageCountConditionDialog extends SynthDialog
{
    private static final long serialVersionUID = -6404128510908573557L;
    private static final Logger itsLogger = Logger.getLogger(ImageCountConditionDialog.class);
    private ImageCountConditionPanel itsPanel;
    private JButton itsOkButton, itsCancelButton;
    /**
     * Stays CANCEL_OPTION unless the OK button is pressed, so closing the window any other way
     * also reports a cancel.
     */
    private int itsStatus = JOptionPane.CANCEL_OPTION;

    /**
     * Show modal dialog for editing of a image count condition.
     *
     * @param theOwner parent window
     * @param theCondition condition to edit
     * @return dialog. Examine getStatus() method to see if user clicked OK button.
     */
    public static ImageCountConditionDialog showDialog(Window theOwner, ImageCountCondition theCondition, String theServerURL)
    {
        // The look and feel is set before any component is created, because Swing components take
        // their UI delegates from the current look and feel when they are built.
        LookAndFeelManager.setSynthLookAndFeel();
        ImageCountConditionDialog aDialog = new ImageCountConditionDialog(theOwner, theCondition, theServerURL);
        aDialog.setLocationRelativeTo(theOwner);
        // For a modal dialog this call blocks until dispose is called from one of the button
        // handlers, so the dialog returned below is already closed and holds the user's final
        // input.
        aDialog.setVisible(true);
        return aDialog;
    }

    private ImageCountConditionDialog(Window theOwner, ImageCountCondition theCondition, String theServerURL)
    {
        super(theOwner, "Image Count", true, false);
        initGUI(theCondition, theServerURL);
    }

    private void initGUI(ImageCountCondition theCondition, String theServerURL)
    {
        setResizable(false);
        setModal(true);

        // The panel receives the incoming condition and uses it once to pre-select the operator
        // and fill the value field; a null condition leaves the defaults.
        itsPanel = new ImageCountConditionPanel(theCondition, theServerURL);
        itsPanel.setBorder(BorderFactory.createEtchedBorder());

        // Both buttons share the same fixed 60 by 25 size so they line up in the bottom row.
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
        // Row 0 holds the panel across all three columns, and its weights of 1.0 give it all spare
        // space.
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
        // A 450 pixel strut fills column 0 of the bottom row; together with the EAST anchor it
        // pushes the OK and Cancel buttons toward the right edge.
        aContentPane.add(Box.createHorizontalStrut(450), c);
        c.gridx = 1;
        c.gridy = 1;
        aContentPane.add(itsOkButton, c);
        c.gridx = 2;
        c.gridy = 1;
        aContentPane.add(itsCancelButton, c);

        setName("ImageCountConditionDialog");
        // A fixed size is set instead of packing, and since resizing is turned off this is the
        // size the user sees.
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
     * @return extracted image count condition
     */
    public ImageCountCondition getCondition()
    {
        // Reads the widgets at call time, so it still works after dispose and returns a condition
        // even when the user cancelled; check getStatus before using it.
        return itsPanel.getCondition();
    }

    private void onCancelButtonClick()
    {
        dispose();
    }

    private void onOkButtonClick()
    {
        // The status must be set before dispose, because dispose ends the blocking setVisible call
        // in showDialog and the caller reads the status right after.
        itsStatus = JOptionPane.OK_OPTION;
        dispose();
    }

    // --------------------------------------------------------
    // Panel that has all the UI widgets
    // --------------------------------------------------------
    private class ImageCountConditionPanel extends JPanel
    {
        private static final long serialVersionUID = 5148507987017494245L;
        /**
         * Only the six operators added in initGUI are offered, and syncUIWithCondition matches
         * them by identity.
         */
        private JComboBox<ComparisonOp> itsOpComboBox;  // =, <>, etc.
        private JTextField itsValueTextField;  //  to set the value when user wants to enter it manually

        /**
         * The widgets must exist before syncUIWithCondition writes into them, which is why initGUI
         * comes first.
         */
        public ImageCountConditionPanel(ImageCountCondition theCondition, String theServerURL)
        {
            initGUI();
            syncUIWithCondition(theCondition);
        }

        private void initGUI()
        {
            ComboBoxModel<ComparisonOp> aComboBoxModel = new DefaultComboBoxModel<ComparisonOp>();
            itsOpComboBox = new JComboBox<ComparisonOp>();
            itsOpComboBox.setModel(aComboBoxModel);
            // Adding the first item to an empty DefaultComboBoxModel selects it, so EQUALS is the
            // operator shown when no condition is given.
            itsOpComboBox.addItem(ComparisonOp.EQUALS);
            itsOpComboBox.addItem(ComparisonOp.NOT_EQUALS);
            itsOpComboBox.addItem(ComparisonOp.GREATER_THAN);
            itsOpComboBox.addItem(ComparisonOp.LESS_THAN);
            itsOpComboBox.addItem(ComparisonOp.GREATER_OR_EQUAL);
            itsOpComboBox.addItem(ComparisonOp.LESS_OR_EQUAL);
            // The listener is attached only after the items are added, so filling the list fires
            // no operator-change events.
            itsOpComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent theEvent) {
                    onOperatorChange(theEvent);
                }
            });

            itsValueTextField = new JTextField();

            // --------------------------------------------------------------------
            // Layout the widgets
            // --------------------------------------------------------------------
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            // Small weights keep the first column from taking spare width; the value column later
            // gets weightx 1.0 and absorbs it.
            c.weightx = 0.001;
            c.weighty = 0.001;

            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, 10, 0, 10);
            c.anchor = GridBagConstraints.WEST;
            add(new JLabel("Image Count"), c);

            c.gridx = 0;
            c.gridy = 1;
            c.insets = new Insets(7, 10, 0, 10);
            c.gridx = 0;
            c.gridy = 1;
            add(Box.createVerticalStrut(10), c);

            c.gridx = 0;
            c.gridy = 2;
            c.insets = new Insets(10, 10, 0, 10);
            add(new JLabel("Operator"), c);
            c.gridx = 0;
            c.gridy = 3;
            c.insets = new Insets(7, 10, 10, 10);
            // The operator box gets a fixed 190 pixel width at its natural height, and the same
            // size is reused as the value field's minimum size.
            Dimension aSize = new Dimension(190, itsOpComboBox.getPreferredSize().height);
            itsOpComboBox.setMaximumSize(aSize);
            itsOpComboBox.setPreferredSize(aSize);
            itsOpComboBox.setSize(aSize);
            add(itsOpComboBox, c);

            // From here on weightx is 1.0, so column 1, holding the Value label and the text
            // field, stretches with the panel.
            c.weightx = 1.0;
            c.gridx = 1;
            c.gridy = 2;
            c.insets = new Insets(10, 10, 0, 10);
            add(new JLabel("Value"), c);
            c.gridx = 1;
            c.gridy = 3;
            c.insets = new Insets(7, 10, 10, 10);
            itsValueTextField.setVisible(true);
            itsValueTextField.setMinimumSize(aSize);
            itsValueTextField.setSize(aSize);
            add(itsValueTextField, c);

        }

        protected void onOperatorChange(ItemEvent theEvent)
        {
            if (theEvent.getStateChange() == ItemEvent.SELECTED) {
            }
        }

        /**
         * Create ImageCountCondition from user's input
         *
         * @return user input
         */
        public ImageCountCondition getCondition()
        {
            ImageCountCondition aCondition = null;
            ComparisonOp anOp = (ComparisonOp)itsOpComboBox.getSelectedItem();
            String aValue = itsValueTextField.getText();
            // The text is passed on exactly as typed, with no check that it is a number; an empty
            // field gives an empty string as the count.
            aCondition = new ImageCountCondition(aValue, anOp);
            return aCondition;
        }

       /*
        * Set user's choice based on output of ImageCountConditionDialog
        */
        private void syncUIWithCondition(ImageCountCondition aCondition)
        {
            // A null condition leaves the widgets at their defaults: EQUALS and an empty field.
            if (aCondition == null) return;

            // Scans the model for the condition's operator; if it is not one of the six offered,
            // the selection stays at its current item.
            for (int i = 0; i < itsOpComboBox.getModel().getSize(); i++) {
                if (itsOpComboBox.getModel().getElementAt(i) == aCondition.getComparisonOp()) {
                    itsOpComboBox.setSelectedIndex(i);
                    break;
                }
            }

            // The stored count is shown as is, with no reformatting.
            itsValueTextField.setText(aCondition.getImageCount());
        }
    }
}
