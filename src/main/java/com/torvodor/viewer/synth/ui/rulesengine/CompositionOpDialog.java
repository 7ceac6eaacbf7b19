/*
 * Shows a modal dialog that lets the user pick the composition operator of a CompositeCondition
 * from a combo box. A caller uses showDialog, which blocks in setVisible until OK or Cancel
 * disposes the dialog. The caller then reads getStatus to learn which button closed it, and
 * getCondition for the result. The inner panel keeps the condition it was given, preselects its
 * current operator, and builds the result on request from a deepCopy carrying the combo box's
 * selection.
 */
package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.zennerel.rulesengine.conditions.CompositeCondition;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog used to edit a {@link CompositeCondition}'s {@link CompositeCondition.CompositionOp}.
 */
public class CompositionOpDialog extends SynthDialog {

	private static final long serialVersionUID = -344453668290988L;
	/**
	 * Holds the input condition and the combo box; the dialog's getCondition delegates to it, so
	 * it must exist before a caller asks for a result.
	 */
	private CompositionOpPanel itsPanel;
    private JButton itsOkButton;
    private JButton itsCancelButton;
    /**
     * Starts at 2 (Cancel) and only onOkButtonClick sets it to 0, so any close other than OK
     * reports Cancel.
     */
    private int itsStatus = 2;

    /**
     * Helper method to produce a new CompositionOpDialog.
     * @param theOwner
     *          the owner
     * @param theCondition
     *          the {@link CompositeCondition} to edit.
     * @return
     *          the CompositionOpDialog
     */
    public static CompositionOpDialog showDialog(Window theOwner, 
            CompositeCondition theCondition) {
        // Set before the dialog is constructed so that its components are created under the synth
        // look and feel.
        LookAndFeelManager.setSynthLookAndFeel();
        CompositionOpDialog aDialog = new CompositionOpDialog(theOwner, theCondition);
        aDialog.setLocationRelativeTo(theOwner);
        // For a modal dialog this call blocks until dispose runs, so the returned dialog already
        // holds the user's answer.
        aDialog.setVisible(true);
        return aDialog;
    }

    /**
     * Private constructor.
     * @param theOwner
     *          the owner
     * @param theCondition
     *          the CompositeCondition to edit
     */
    private CompositionOpDialog(Window theOwner, CompositeCondition theCondition) {
        super(theOwner, "Composite Condition", true, false);
        initGUI(theCondition);
    }
    
    /**
     * Build the GUI
     * @param theCondition
     *          the {@link CompositeCondition} to edit.
     */
    private void initGUI(CompositeCondition theCondition){
        
        this.setResizable(false);
        this.setModal(true);
        
        // sub-panel
        itsPanel = new CompositionOpPanel(theCondition);
        itsPanel.setBorder(BorderFactory.createEtchedBorder());
        
        // buttons
        Dimension aButtonSize = new Dimension(60, 25);       
        itsOkButton = new JButton("OK");
        itsOkButton.setPreferredSize(aButtonSize);
        itsOkButton.setMinimumSize(aButtonSize);
        itsOkButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onOkButtonClick();
            }
        });
        itsCancelButton = new JButton("Cancel");
        itsCancelButton.setPreferredSize(aButtonSize);
        itsCancelButton.setMinimumSize(aButtonSize);
        itsCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onCancelButtonClick();
            }
        });
        
        // main panel
        Container aContentPane = getContentPane();
        aContentPane.setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        // The sub-panel spans all three columns of the button row below it.
        c.gridwidth = 3;
        c.gridheight = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(10, 10, 10, 10);
        aContentPane.add(itsPanel, c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        // A small vertical weight gives nearly all extra height to the sub-panel row rather than
        // the button row.
        c.weighty = 0.01;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 10);
                       
        c.gridx = 0;
        c.gridy = 1;
        // The wide strut fills column 0 so the two buttons sit at the right edge of the dialog.
        aContentPane.add(Box.createHorizontalStrut(280), c);
                       
        c.gridx = 1;
        c.gridy = 1;
        aContentPane.add(itsOkButton, c);
            
        c.gridx = 2;
        c.gridy = 1;
        aContentPane.add(itsCancelButton, c);
            
        this.setName("CompositionOpDialog");
        this.setSize(430, 180);
   }

    /**
     * Return the status whether user clicked OK or Cancel.
     * @return
     *          0 for OK or 2 for Cancel.
     */
    public int getStatus() {
        return itsStatus;
    }
    
    /**
     * Return the result condition as edited by the panels.
     * @return
     *          the result condition.
     */
    public CompositeCondition getCondition() {
        // Valid after the dialog is disposed, since the panel and its combo box are still held;
        // returns null if the dialog was opened with a null condition.
        return itsPanel.getCondition();
    }

    /**
     * Handler for when the user clicks the Cancel button.
     */
    private void onCancelButtonClick() {
        // Leaves itsStatus at 2, so the caller sees Cancel.
        dispose();
    }

    /**
     * Handler for when the user clicks the OK button.
     */
    private void onOkButtonClick() {

        // Set before dispose so the status is already 0 when the blocked setVisible call returns
        // to showDialog.
        itsStatus = 0;
        dispose();
    }

    /**
     * Inner class to contain the UI code for editing just the CompositionOp
     */
    private static class CompositionOpPanel extends JPanel {

		private static final long serialVersionUID = 5546388205465843067L;
		/**
		 * Kept as given; getCondition never returns it directly and builds its result from
		 * deepCopy.
		 */
		private CompositeCondition itsInputCondition;
        private JComboBox<CompositeCondition.CompositionOp> itsOpComboBox;

        public CompositionOpPanel(CompositeCondition theCondition) {
            itsInputCondition = theCondition;
            initGUI();
            syncUIWithCondition(itsInputCondition);
        }
        
        /**
         * Build the GUI
         */
        private void initGUI() {
            ComboBoxModel<CompositeCondition.CompositionOp> aComboBoxModel = new DefaultComboBoxModel<>();
            itsOpComboBox = new JComboBox<>();
            itsOpComboBox.setModel(aComboBoxModel);
            
            // The combo box lists the operators in the enum's declaration order, and the first one
            // added becomes selected by default.
            for (CompositeCondition.CompositionOp anOp : CompositeCondition.CompositionOp.values()) {
                itsOpComboBox.addItem(anOp);
            }
            
            this.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            
            c.weightx = 1;
            c.weighty = 1;

            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(10, 10, 10, 5);
            c.anchor = GridBagConstraints.EAST;
            
            this.add(new JLabel("Match when"), c);
            
            c.gridx = 1;
            c.gridy = 0;
            c.insets = new Insets(10, 5, 10, 5);
            c.anchor = GridBagConstraints.CENTER;
            
            // Only the width is fixed at 140; the height is taken from the combo box's own
            // preferred size before it is overridden.
            Dimension aSize = new Dimension(140, itsOpComboBox.getPreferredSize().height);   // fixed sizes.
            itsOpComboBox.setMinimumSize(aSize);
            itsOpComboBox.setPreferredSize(aSize);
            itsOpComboBox.setSize(aSize);
            
            this.add(itsOpComboBox, c);

            c.gridx = 2;
            c.gridy = 0;
            c.insets = new Insets(10, 5, 10, 10);
            c.anchor = GridBagConstraints.WEST;
            
            this.add(new JLabel("of the conditions are true."), c);
        }
        
        /**
         * Return the result condition.
         * @return
         *          a new {@link CompositeCondition} instance
         */
        public CompositeCondition getCondition() {
            // Stays null when the panel was built with no condition, so the caller must handle a
            // null result.
            CompositeCondition aResult = null;
            if (itsInputCondition != null) {
                aResult = itsInputCondition.deepCopy();
                // The selection is cast back because getSelectedItem returns Object; it is always
                // one of the enum values added in initGUI.
                aResult.setCompositionOp((CompositeCondition.CompositionOp) itsOpComboBox.getSelectedItem());
            }
            return aResult;
        }
        
        /**
         * Set the initial state of the UI.
         * @param theCondition
         *          the {@link CompositeCondition} being edited.
         */
        private void syncUIWithCondition(CompositeCondition theCondition) {
            // With no condition, the combo box keeps its default selection of the first operator.
            if (theCondition == null) 
                return;
            for (int i = 0; i < itsOpComboBox.getModel().getSize(); i++) {
                // Identity comparison is enough because each enum constant has exactly one
                // instance; if nothing matches, for example a null operator, the first item stays
                // selected.
                if (itsOpComboBox.getModel().getElementAt(i) == theCondition.getCompositionOp()) {
                    itsOpComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

}
