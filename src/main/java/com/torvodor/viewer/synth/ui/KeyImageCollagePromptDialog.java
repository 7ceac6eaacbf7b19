/*
 * Prompt that asks whether key images spanning several collages should produce a collage for the
 * current page only or one collage per page. Callers go through showDialog, which switches to the
 * Synth look and feel, then builds and shows the dialog. After setVisible returns it restores the
 * system look and feel and hands back the Result stored by doActionPerformed. Result starts as
 * CANCEL, and only the OK and CANCEL commands from the OkCancelPanel change it.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * The KeyImageCollagePromptDialog is a small prompt dialog that asks the user
 * whether to create a collage for all pages or only the current page.
 *
 */
public class KeyImageCollagePromptDialog extends SynthDialog {

    private static final long serialVersionUID = 3382131624445431676L;

    private JLabel promptLabel;
    private ButtonGroup buttonGroup;
    private JRadioButton currentRadioButton;
    private JRadioButton allRadioButton;
    private OkCancelPanel okCancelPanel;

    /**
     * CURRENT and ALL mirror the two radio buttons; CANCEL covers the cancel command and any close
     * without a choice.
     */
    public static enum Result {
        CURRENT, ALL, CANCEL
    }

    private Result result;



    /**
     * Private so the dialog is only created through showDialog, which wraps it in the
     * look-and-feel switch. Result is set after initGui, so it reads CANCEL until a button is
     * handled.
     */
    private KeyImageCollagePromptDialog(JFrame owner) {
        super(owner);
        initGui();
        result = Result.CANCEL;
    }

    private void initGui() {
        try {
            setResizable(false);
            {
                GridBagLayout thisLayout = new GridBagLayout();
                // One 400-pixel column. Row 0 has height -1 and no component, and rows 1 to 4 hold
                // the prompt, the two radio buttons and the OK/Cancel panel. Only row 4 has
                // weight, so any extra height goes to the OK/Cancel panel's row.
                thisLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.1};
                thisLayout.rowHeights = new int[] {-1, 50, 35, 35, 7};
                thisLayout.columnWeights = new double[] {1.0};
                thisLayout.columnWidths = new int[] {400};
                getContentPane().setLayout(thisLayout);
                setTitle("Key Image Collage Selection");
            }
            {
                promptLabel = new JLabel(
                        "<html>The Key Images span more than one Collage.<br>" +
                        "Please select the Collages you would like to create.</html>");
                getContentPane().add(promptLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 0, 20), 0, 0));
            }
            {
                currentRadioButton = new JRadioButton();
                currentRadioButton.setText("Create a Collage for the current page only.");
                // The current-page option is preselected, so pressing OK straight away yields
                // Result.CURRENT.
                currentRadioButton.setSelected(true);
                getContentPane().add(currentRadioButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 20, 5, 5), 0, 0));
            }
            {
                allRadioButton = new JRadioButton();
                allRadioButton.setText("Create Collages for each page.");
                allRadioButton.setSelected(false);
                getContentPane().add(allRadioButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 20, 5, 5), 0, 0));
            }
            {
                okCancelPanel = new OkCancelPanel();
                getContentPane().add(okCancelPanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
                okCancelPanel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        doActionPerformed(actionEvent);
                    }
                });
            }
            // Grouping makes the radio buttons mutually exclusive, which doActionPerformed relies
            // on when it treats anything but the current-page choice as ALL.
            buttonGroup = new ButtonGroup();
            buttonGroup.add(currentRadioButton);
            buttonGroup.add(allRadioButton);
            // Pressing Enter triggers the OK button, taking the OK path in doActionPerformed.
            getRootPane().setDefaultButton(okCancelPanel.getBtnOk());
            setMinimumSize(new Dimension(330, 200));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Result showDialog(JFrame owner) {
        // The owner frame doubles as the component the dialog is positioned relative to.
        return showDialog(owner, owner);
    }

    public static Result showDialog(JFrame owner, Component component) {
        LookAndFeelManager.setSynthLookAndFeel();
        KeyImageCollagePromptDialog dialog = new KeyImageCollagePromptDialog(owner);

        dialog.setLocationRelativeTo(component);
        dialog.setVisible(true);
        // Runs after setVisible returns. The result read next is whatever doActionPerformed
        // stored, or CANCEL if the window was closed some other way.
        LookAndFeelManager.resetSystemLookAndFeel();
        return dialog.result;
    }

    /**
     * Only events whose source is the OkCancelPanel count, and the action command picks the cancel
     * or OK path. Any other command leaves the dialog open and the result unchanged; on OK, the
     * selected radio button decides between CURRENT and ALL.
     */
    private void doActionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == okCancelPanel) {
            if (actionEvent.getActionCommand() == "CANCEL") {
                result = Result.CANCEL;
                dispose();
            } else if (actionEvent.getActionCommand() == "OK") {
                if (currentRadioButton.isSelected()) {
                    result = Result.CURRENT;
                } else {
                    result = Result.ALL;
                }
                dispose();
            }
        }
    }
}
