/*
 * Asks the user for a grid size as a column count and a row count, and returns it as a
 * LayoutModel, or null if no valid size was confirmed. The static showDialog methods do four
 * things in order: switch to the Synth look and feel, build the dialog pre-filled from an optional
 * current layout, show it, then restore the system look and feel and read m_layoutData. Only
 * actionPerformed assigns that field. Cancel clears it and disposes the dialog, while OK sets it
 * and disposes only when both fields parse and their product lies between 1 and 64.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.model.LayoutModel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/** Custom row & column layout dialog control.
 *
 */
public class CustomLayoutDialog extends SynthDialog
{
    
    private static final long serialVersionUID = 3382131624445431676L;
    private JLabel m_labelColumn;
    private JLabel m_labelRow; 
    private JTextField m_textRow;
    private JTextField m_textColumn;
    private OkCancelPanel m_okCancelPanel;
    /**
     * Result of the dialog; stays null until OK succeeds, so closing the window any other way
     * yields null.
     */
    private LayoutModel m_layoutData = null;
    private JLabel m_lableCaption;

    /**
     * Private, so callers go through the constructor that also fills the fields; the layout and
     * size are set before the dialog is positioned against the owner.
     */
    private CustomLayoutDialog(JFrame theOwner)  {
        super(theOwner);
        initGUI();
        setLocationRelativeTo(theOwner);
    }

    public CustomLayoutDialog(JFrame theOwner, LayoutModel theCurrentLayout) {
        this(theOwner);
        setLayoutData(theCurrentLayout);
    }

    /**
     * A null layout leaves the text fields as they are.
     */
    public void setLayoutData(LayoutModel theCurrentLayout) {
        if (theCurrentLayout != null) {
            m_textRow.setText(String.valueOf(theCurrentLayout.getRow()));
            m_textColumn.setText(String.valueOf(theCurrentLayout.getColumn()));
        }
    }

    private void initGUI(){
        try {
            setResizable(false);
            GridBagLayout thisLayout = new GridBagLayout();
            // Five rows and four columns; only the last row and the second and fourth columns take
            // extra space. No component below is placed in row 0.
            thisLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.1};
            thisLayout.rowHeights = new int[] {-1, 25, 35, 35, 7};
            thisLayout.columnWeights = new double[] {0.0, 0.1, 0.0, 0.1};
            thisLayout.columnWidths = new int[] {50, 69, 70, 7};
            getContentPane().setLayout(thisLayout);
            setTitle("Manual Grid Size");
            {
                m_labelColumn = new JLabel();
                // Anchor 10 and fill 1 are GridBagConstraints.CENTER and BOTH; labels sit in
                // column 0 while the text fields span columns 1 and 2.
                getContentPane().add(m_labelColumn, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 10, 1, new Insets(5, 20, 5, 5), 0, 0));
                m_labelColumn.setText("Columns:");
            }
            {
                m_labelRow = new JLabel();
                getContentPane().add(m_labelRow, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, 10, 1, new Insets(5, 20, 5, 5), 0, 0));
                m_labelRow.setText("Rows:");
            }
            {
                m_textColumn = new RoundedTextField();
                getContentPane().add(m_textColumn, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, 10, 1, new Insets(5, 5, 5, 20), 0, 0));
                // Both fields use the bounds 1 and 64, the same limit the cell count is checked
                // against in actionPerformed.
                m_textColumn.setDocument(new IntegerRangeDocument(1, 64));
            }
            {
                m_textRow = new RoundedTextField();
                getContentPane().add(m_textRow, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, 10, 1, new Insets(5, 5, 5, 20), 0, 0));
                m_textRow.setDocument(new IntegerRangeDocument(1, 64));
            }
            {
                m_okCancelPanel = new OkCancelPanel();
                getContentPane().add(m_okCancelPanel, new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0, 10, 1, new Insets(5, 0, 0, 0), 0, 0));
                // The dialog itself listens, and actionPerformed only reacts to events whose
                // source is this panel.
                m_okCancelPanel.addActionListener(this);
            }
            {
                m_lableCaption = new JLabel();
                getContentPane().add(m_lableCaption, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, 10, 1, new Insets(10, 20, 0, 20), 0, 0));
                m_lableCaption.setText("Specify  the size of the grid ");
            }
            // Pressing Enter in either field triggers the OK button.
            getRootPane().setDefaultButton(m_okCancelPanel.getBtnOk());
            setSize(244, 181);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LayoutModel getLayoutData() {
        return m_layoutData;
    }

    public static LayoutModel showDialog(JFrame theOwner) {
        return showDialog(theOwner, theOwner);
    }

    public static LayoutModel showDialog(JFrame theOwner, Component theComponent) {
        return showDialog(theOwner, theComponent, null);
    }

    /**
     * The look and feel is switched before the dialog's components are created, and reset only
     * after setVisible returns; the result is read after that call, so it is null unless OK
     * succeeded.
     */
    public static LayoutModel showDialog(JFrame theOwner, Component theComponent, LayoutModel theCurrentLayout) {
        LookAndFeelManager.setSynthLookAndFeel();
        CustomLayoutDialog dialog = new CustomLayoutDialog(theOwner, theCurrentLayout);
        dialog.setLocationRelativeTo(theComponent);
        dialog.setVisible(true);
        LookAndFeelManager.resetSystemLookAndFeel();
        return dialog.getLayoutData();
    }

    public void actionPerformed(ActionEvent theActionEvent) {
        if (theActionEvent.getSource() == m_okCancelPanel) { 
            if (theActionEvent.getActionCommand() == "CANCEL") {
                m_layoutData = null;
                dispose();
            }
            if (theActionEvent.getActionCommand() == "OK") {
                int column;
                int row;
                // A field that doesn't parse as an integer, such as an empty one, gets focus and
                // the dialog stays open without a message.
                try {
                    column = Integer.parseInt(m_textColumn.getText());
                } catch (NumberFormatException theException) {
                    m_textColumn.requestFocus();
                    return;
                }
        
                try {
                    row = Integer.parseInt(m_textRow.getText());
                } catch (NumberFormatException theException) {
                    m_textRow.requestFocus();
                    return;
                }
    
                // Each count alone may reach 64, so the product is checked as well: 8 columns by 8
                // rows gives 64 and is accepted, while 9 by 8 gives 72, shows the error and puts
                // focus on the column field.
                int numCells = row * column;
                
                if (numCells < 1 || numCells > 64) {
                    JOptionPane.showMessageDialog(this, "The number of cells must be between " 
                        + String.valueOf(1) + " and " + String.valueOf(64) + ".",
                        "Invalid number of cells", JOptionPane.ERROR_MESSAGE);
                    m_textColumn.requestFocus();
                } else {
                    m_layoutData = new LayoutModel(row, column);
                    dispose();
                }
            }    
        }
    }
    
    /**
     * Shows the dialog with no owner frame and no current layout.
     */
    public static void main(String[] args)  {
        showDialog(null);
    }


}
