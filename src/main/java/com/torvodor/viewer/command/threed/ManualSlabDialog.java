/*
 * Shows a small form that reads a slab thickness in millimetres for a 3D window and hands it back
 * through the static showDialog. The field is prefilled with the current thickness, taken from the
 * owner's 3D viewport for grouped windows and from the window itself otherwise. OK parses the text
 * into itsSlabAmount and closes the form. Cancel, or closing without OK, leaves
 * INVALID_SLAB_VALUE, which ManualSlabAdjust treats as no change. showDialog sets the Synth look
 * and feel around the dialog and restores the system look afterwards.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FloatRangeDocument;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * The Dialog box that prompts for and saves a slab thickness
 */
public class ManualSlabDialog extends SynthDialog implements ActionListener{
    private static final long serialVersionUID = 6005792091401990509L;
    /**
     * Definition of an invalid Slab value
     */
    public static int INVALID_SLAB_VALUE = -1;
    private JLabel itsUnitLable;
    /**
     * Starts at -1, so any close other than a successful OK reports the invalid value.
     */
    private float itsSlabAmount = INVALID_SLAB_VALUE;
    private OkCancelPanel itsOkCancelPanel;
    private JLabel itsCurrentSlabLabel;
    private JLabel itsSlabLabel;
    private RoundedTextField itsSlabValue;
    private static final Logger itsLogger = Logger.getLogger(ManualSlabDialog.class);

    private AbstractSeries3DWindow itsSource;

    static {
        // Applied once when the class loads. showDialog applies it again before each construction
        // because it resets to the system look afterwards.
        LookAndFeelManager.setSynthLookAndFeel();
    }


    public ManualSlabDialog(AbstractSeries3DWindow theSourceWindow){
        // The frame is reached through five owner levels, and each level must be non-null or the
        // constructor throws before any field is set.
        super(theSourceWindow.getOwner().getOwner().getOwner().getOwner().getOwner().getCurrentFrame());

        // Must be assigned before initGUI, which reads the source's maximum and current thickness.
        itsSource = theSourceWindow;

        initGUI();
        setLocationRelativeTo(theSourceWindow);
    }


    /*Avoid problems with GUI Builder*/
    public ManualSlabDialog(Boolean initGUI) {
    }

    private void initGUI() {
        try {

            setTitle("Change Slab Thickness");
            GridBagLayout thisLayout = new GridBagLayout();
            // Three rows hold the current-value label, the entry row and the buttons; the five
            // columns are 117, 13, 72, 93 and 20 pixels wide.
            thisLayout.rowWeights = new double[] {0.0, 0.1, 0.1};
            thisLayout.rowHeights = new int[] {46, 7, 7};
            thisLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };
            thisLayout.columnWidths = new int[] { 117, 13, 72, 93, 20 };
            getContentPane().setLayout(thisLayout);

            itsCurrentSlabLabel = new JLabel();
            getContentPane().add(
                    itsCurrentSlabLabel,
                    new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(0, 35, 0, 0), 0, 0));
            itsSlabLabel = new JLabel();
            getContentPane().add(
                    itsSlabLabel,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.NORTH, GridBagConstraints.NONE,
                            new Insets(10, 70, 0, 5), 0, 0));

            itsSlabLabel.setText("Enter new slab thickness: ");
            // The upper bound given to the field's document is the source window's maximum
            // thickness, cast to float.
            double aMaximumSlabthickness = itsSource.getMaximumSlabthickness();
            itsSlabValue = new RoundedTextField();
            itsSlabValue.setDocument(new FloatRangeDocument(0, (float)aMaximumSlabthickness, true));

            getContentPane().add(
                    itsSlabValue,
                    new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0,
                            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                            new Insets(8, 5, 0, 30), 0, 0));



            assert itsSource != null;
            SeriesWindowManager anOwner = itsSource.getOwner();
            // This stays 0 when a grouped source's Series3DWindowManager owner has no 3D viewport.
            // Otherwise the 3D viewport's current thickness is shown for a grouped source, and the
            // source's own for others, as ManualSlabAdjust applies the value to either.
            float aSlabThickness = 0;
            if (itsSource.getIsGroupedViewPort() && anOwner instanceof Series3DWindowManager) {
                Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) anOwner;
                Series3DWindow a3DViewport = aSeries3DWindowManager.get3DViewport();
                if(a3DViewport != null) {
                    aSlabThickness = a3DViewport.getCurrentSlabThickness();
                }
            }
            else {
                aSlabThickness = itsSource.getCurrentSlabThickness();
            }
            itsCurrentSlabLabel.setText("The current slab thickness is " + Float.toString(aSlabThickness));
            itsSlabValue.setText(Float.toString(aSlabThickness));
            // The prefilled value is selected so that typing replaces it.
            itsSlabValue.selectAll();
            itsSlabValue.setPreferredSize(new Dimension(57, 21));

            // The panel's "OK" and "CANCEL" commands are the strings actionPerformed compares
            // against.
            itsOkCancelPanel = new OkCancelPanel("OK", "CANCEL", 60, 60, 13);
            getContentPane().add(
                    itsOkCancelPanel,
                    new GridBagConstraints(0, 2, 6, 1, 0.1, 0.1,
                            GridBagConstraints.EAST, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
            itsOkCancelPanel.addActionListener(this);
            // Enter activates the OK button.
            getRootPane().setDefaultButton(itsOkCancelPanel.getBtnOk());

            itsUnitLable = new JLabel();
            getContentPane().add(
                    itsUnitLable,
                    new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0,
                            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                            new Insets(10, 50, 0, 0), 0, 0));
            itsUnitLable.setText("mm");
            this.setResizable(false);
            setSize(403, 207);

        } catch (Exception anException) {
            // A failure while building is only logged; the dialog is still shown and may lack the
            // components that follow the failing step.
            itsLogger.warn("Error while intiating the UI components.", anException);
        } 
    }

    public static float showDialog(AbstractSeries3DWindow theSourceWindow)  {
        LookAndFeelManager.setSynthLookAndFeel();
        ManualSlabDialog dialog = new ManualSlabDialog(theSourceWindow);
        dialog.setLocationRelativeTo(theSourceWindow);
        // The result is read only after setVisible returns and the look and feel has been reset.
        dialog.setVisible(true);
        LookAndFeelManager.resetSystemLookAndFeel();
        return dialog.getSlabValue();
    }
    
    private float getSlabValue() {
        return itsSlabAmount;
    }

    @Override
    public void actionPerformed(ActionEvent theActionEvent) {
        Object source = theActionEvent.getSource();
        // Events from any source other than the OK/Cancel panel are ignored.
        if(source.equals(itsOkCancelPanel)) {
            if("CANCEL".equals(theActionEvent.getActionCommand())) {
                itsSlabAmount = INVALID_SLAB_VALUE;
                this.dispose();
            }
            if("OK".equals(theActionEvent.getActionCommand())) {
                try {                    
                    // For example, the text "12.5" stores 12.5f and the dialog closes.
                    itsSlabAmount = Float.parseFloat(itsSlabValue.getText());
                }
                catch (NumberFormatException theException) {
                    // Non-numeric text keeps the dialog open with focus back in the field, and
                    // itsSlabAmount is left unchanged.
                    itsSlabValue.requestFocus();
                    return;
                }
                this.dispose();
            }
        }
    }

    public static Object getGUIBuilderInstance() {
        // This constructor skips initGUI and leaves itsSource null.
        return new ManualSlabDialog(Boolean.FALSE);
    }
}
