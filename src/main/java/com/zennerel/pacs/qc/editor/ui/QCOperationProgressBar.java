package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * This class is used to display a progress bar as a dialog while a QC
 * operation is in progress.
 * 
 * It receives inputs from these operations and updates the progress bar in GUI
 * accordingly.
 */
public class QCOperationProgressBar {

    private ProgressDialog itsProgressDialog;
    private JProgressBar itsProgressBar;
    private JFrame itsTopLevelFrame;
    private JPanel itsContainer;
    private int itsProgressBarMaxValue;

    /**
     * Constructor for progress bar
     * 
     * @param theParent  - JFrame
     * @param theProgressBarMaxValue - Max value for progress bar showing
     */
    public QCOperationProgressBar(JFrame theParent, int theProgressBarMaxValue) {
        itsTopLevelFrame = theParent;
        itsProgressBarMaxValue = theProgressBarMaxValue;
    }

    /**
     * Increase the maximum value of progress bar
     * 
     * @param theIncrementTo - amount to add to the maximum of the progress bar
     */
    public void increaseProgressBarMaxValue(int theIncrementTo) {
        // Requires progressStart to have created the bar, otherwise itsProgressBar is null.
        // Example: maximum 50 increased by 25 becomes 75.
        itsProgressBarMaxValue += theIncrementTo;
        itsProgressBar.setMaximum(itsProgressBarMaxValue);
    }

    /**
     * Creates dialog with progress bar.
     * 
     * @return ProgressDialog 
     */
    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(itsTopLevelFrame, "Copy in progress");

        // The range is taken from the current maximum when the dialog is built. Later changes go
        // through increaseProgressBarMaxValue.
        itsProgressBar = new JProgressBar(0, itsProgressBarMaxValue);
        itsProgressBar.setValue(1);
        itsProgressBar.setStringPainted(true);
        progressDialog.getContentPane().add(itsProgressBar, BorderLayout.CENTER);
        progressDialog.setMinimumSize(new Dimension(400, 50));
        progressDialog.setLocationRelativeTo(itsContainer);
        progressDialog.pack();
        return progressDialog;

    }

    /**
     * Start progress bar.
     * 
     * @param progressMsg for progress bar
     */
    public void progressStart(final String progressMsg) {

        // The dialog is built on the first call, on the calling thread, and later calls reuse it.
        // Showing it is left to the event dispatch thread.
        if (itsProgressDialog == null) {
            itsProgressDialog = createProgressDialog();
        }

        Runnable aRunnable = new Runnable() {

            public void run() {
                if (itsProgressDialog != null) {
                    itsProgressDialog.setVisible(true);
                    itsProgressBar.setValue(1);
                    itsProgressBar.setStringPainted(true);
                    itsProgressBar.setString(progressMsg);
                }
            }
        };
        SwingUtilities.invokeLater(aRunnable);
    }

    public static enum QCOperationEventTag {
        FAILED, PROGRESS, COMPLETED, FILESENDINGSTARTED
    }

    /**
     * Update progress for appropriate event type.
     * 
     * @param theEventTag -
     *            Event Tag
     * @param theMessage -
     *            message to show after the event is completed
     * @param theValueToSet -
     *            value to set
     */
    public void updateCopyProgress(QCOperationEventTag theEventTag, String theMessage,
            int theValueToSet) {
        // Every branch requires progressStart to have created the bar and the dialog.
        switch (theEventTag) {
            // Stays indeterminate until a PROGRESS event switches it back.
            case FILESENDINGSTARTED:
                itsProgressBar.setIndeterminate(true);
                itsProgressBar.setString(theMessage);
                break;
            case COMPLETED:
                itsProgressBar.setValue(100);
                itsProgressBar.setString("Done");
                // Disposing the dialog also restores the system look and feel.
                itsProgressDialog.dispose();
                break;
            case FAILED:
                // The dialog stays open, showing the failure message.
                itsProgressBar.setValue(0);
                itsProgressBar.setString(theMessage);
                break;
            case PROGRESS:
                itsProgressBar.setIndeterminate(false);
                // The bar model clamps the value to 0..maximum. Example: value 30 of maximum 120
                // gives round(3000.0 / 120) = 25, shown as the message followed by "25%". Double
                // arithmetic keeps the fraction for rounding. With maximum 0 the value is 0, and
                // 0.0 / 0 is NaN, which rounds to 0%.
                itsProgressBar.setValue(theValueToSet);

                // show progress as percentage of the maximum
                int thePercentage = (int) Math
                        .round((double) itsProgressBar.getValue() * 100
                                / itsProgressBar.getMaximum());
                itsProgressBar.setString(theMessage + " " + thePercentage + "%");
                break;
            default:
                break;
        }

    }

    /**
     * This class represents progress dialog to show
     * 
     */
    class ProgressDialog extends SynthDialog {
        private static final long serialVersionUID = 8631682084530524791L;
        private final JPanel itsContainer;
        private TitledBorder itsBorder;

        public ProgressDialog(JFrame theParent, String theDialogTitle) {
            super(theParent, theDialogTitle, false);
            // Paired with resetSystemLookAndFeel in dispose, so each dialog switches once and
            // restores once.
            LookAndFeelManager.setSynthLookAndFeel();
            this.setLayout(new BorderLayout());
            itsContainer = new JPanel(new BorderLayout());
            itsContainer.setBackground(Color.darkGray);
            itsContainer.setOpaque(true);
            setBorderText("");
            setContentPane(itsContainer);
            // Modal, so setVisible(true) blocks its caller until the dialog is hidden or disposed.
            setModal(true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        }

        public void setBorderText(String progressMsg) {
            // The border is created once, and later calls only replace its title.
            if (itsBorder == null) {
                itsBorder = BorderFactory.createTitledBorder(new EtchedBorder(),
                        progressMsg);
                itsBorder.setTitleColor(Color.white);
                itsContainer.setBorder(itsBorder);
            }
            itsBorder.setTitle(progressMsg);
        }

        public void dispose() {
            super.dispose();
            LookAndFeelManager.resetSystemLookAndFeel();
        }

    }

    /**
     * Create an instance for progress bar with specified maximum.
     * 
     * @param parent
     *            JFrame
     * @param totalPercentage
     *            maximum percentage
     */
    public static QCOperationProgressBar showQCOperationProgressBarDialog(JFrame parent,
            int totalPercentage) {
        // Only constructs the controller. Nothing appears until progressStart is called.
        return new QCOperationProgressBar(parent, totalPercentage);
    }

    /**
     * Gets the progress bar value
     * 
     * @return value
     */
    public int getProgressValue() {
        return itsProgressBar.getValue();
    }

    /**
     * Gets max value of progress bar
     * 
     * @return Maximum value
     */
    public int getMaxProgressValue() {
        return itsProgressBar.getMaximum();
    }
}
