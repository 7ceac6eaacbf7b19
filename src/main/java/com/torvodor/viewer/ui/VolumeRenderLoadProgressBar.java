/*
 * Shows a non-modal dialog with a progress bar while a 3D render context loads, acting as that
 * context's load listener. progressStart builds the dialog lazily, then shows it and resets the
 * bar on the Swing event thread. progressContinue moves the bar forward. fullyLoaded or loadError
 * closes the dialog and passes the outcome to the LoadCompletionListener. A user closing the
 * dialog reports a cancel to that listener and makes isFullyLoaded return false; when disabled, no
 * dialog is shown, but completion and errors are still forwarded.
 */
package com.torvodor.viewer.ui;

import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class VolumeRenderLoadProgressBar
    implements RenderContext.RenderingContextLoadListener
{
    private static Logger itsLogger = Logger.getLogger(VolumeRenderLoadProgressBar.class);
    private ProgressDialog itsProgressDialog;
    private JProgressBar itsProgressBar;
    private JFrame itsTopLevelFrame;
    private JPanel  itsContainer;
    /**
     * When false, progressStart and progressContinue return at once, so no dialog is ever created.
     */
    private boolean itsEnabled = true;
    /**
     * Starts true and is cleared only when the user closes the dialog; isFullyLoaded reports it.
     */
    private boolean itsSuccessFlag = true;
    private LoadCompletionListener  itsLoadCompletionListener;

    public VolumeRenderLoadProgressBar(AbstractSeriesWindow theParentSeriesWindow,
                                   LoadCompletionListener  theLoadCompletionListener)
    {
        // The series window itself is the panel the dialog is centered on, and the frame is the
        // container's current one.
        this(theParentSeriesWindow,
             theParentSeriesWindow.getImageViewerContainer().getCurrentFrame(),
             theLoadCompletionListener);
    }

    public VolumeRenderLoadProgressBar(JPanel theContainer,
                                   JFrame  theTopLevelFrame,
                                   LoadCompletionListener  theLoadCompletionListener)
    {
        itsContainer = theContainer;
        itsTopLevelFrame = theTopLevelFrame;
        itsLoadCompletionListener = theLoadCompletionListener;
    }

    public VolumeRenderLoadProgressBar(JPanel theContainer,
                                       JFrame  theTopLevelFrame,
                                       LoadCompletionListener  theLoadCompletionListener,
                                       boolean theEnabled)
    {
        this(theContainer, theTopLevelFrame, theLoadCompletionListener);
        itsEnabled = theEnabled;
    }

    @Override
    public boolean isInBackground()
    {
        return false;
    }

    private ProgressDialog createProgressDialog()
    {
        ProgressDialog progressDialog =
            new ProgressDialog(itsTopLevelFrame, "Creating 3D Volume");

        // The initial range and value are replaced by progressStart, which resets the value to 1
        // and the maximum to its step count before the dialog is seen.
        itsProgressBar = new JProgressBar(1, 33);
        itsProgressBar.setValue(1);
        itsProgressBar.setStringPainted(true);
        progressDialog.getContentPane().add(itsProgressBar, BorderLayout.CENTER);
        progressDialog.setMinimumSize(new Dimension(400, 50));
        // Centering is relative to the container panel; with a null panel, Swing centers the
        // dialog on the screen.
        progressDialog.setLocationRelativeTo(itsContainer);
        progressDialog.pack();
        return progressDialog;
    }

    @Override
    public void loadError(int errorCode, String errorMsg)
    {
        // The listener is told first, with a null render context, and the dialog is closed
        // afterwards.
        if (itsLoadCompletionListener != null)
        {
            itsLoadCompletionListener.fullyLoaded(null);
        }

        //--- Stop the progress bar, and close the dialog
        if (itsProgressDialog != null)
        {
            itsProgressDialog.setVisible(false);
            itsProgressDialog.dispose();
            // Clearing the field makes a still-queued progressStart task skip showing the closed
            // dialog and lets a later progressStart build a new one.
            itsProgressDialog = null;
        }
    }

    /**
     * Notifies listener that a task is about to start that has
     * a known number of units of work.
     */
    @Override
    public void progressStart(final int totalSteps, final String progressMsg)
    {
        if (!itsEnabled) {return;}

        //--- Create and show the progress bar, if needed
        if (itsProgressDialog == null)
        {
            // Created on the calling thread, which may not be the event thread; only showing the
            // dialog and updating the bar are deferred to that thread.
            itsProgressDialog = createProgressDialog();
        }

        // Show the progress dialog and reset the bar on the event thread.
        Runnable aRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                itsLogger.debug("progressStart: totalSteps: " + totalSteps);
                // By the time this runs, fullyLoaded or loadError may have closed and cleared the
                // dialog, in which case nothing is shown.
                if (itsProgressDialog != null)
                {
                    itsProgressDialog.setVisible(true);

                    itsProgressBar.setValue(1);
                    // The maximum becomes the real step count, so for 10 steps the bar starts at 1
                    // in a range of 1 to 10.
                    itsProgressBar.setMaximum(totalSteps);
                    itsProgressBar.setStringPainted(true);
                    itsProgressBar.setString(progressMsg);
                }
            }
        };
        SwingUtilities.invokeLater(aRunnable);
    }

    /**
     * Notifies listener that the number of units of work completed
     * has increased.
     */
    @Override
    public void progressContinue(final int theCurrentStep)
    {
        if (!itsEnabled) {return;}

        if (itsProgressDialog != null)
        {
            itsLogger.debug("progressContinue: currentStep: " + theCurrentStep);
            Runnable runme = new Runnable()
            {
                @Override
                public void run()
                {
                    // Only forward moves are applied: with the bar at 5, a late update for step 3
                    // leaves it at 5.
                    if (itsProgressBar.getValue() < theCurrentStep)
                    {
                        itsProgressBar.setValue(theCurrentStep);
                    }
                }
            };
            SwingUtilities.invokeLater(runme);
        }
    }

    /**
     * Notifies listener that the task is finished.
     */
    @Override
    public void progressFinish()
    {}

    @Override
    public void fullyLoaded(RenderContext theRenderContext)
    {
        //--- Stop the progress bar, and close the dialog
        if (itsProgressDialog != null)
        {
            // Closed before the listener is told, the reverse of loadError's order.
            itsProgressDialog.setVisible(false);
            itsProgressDialog.dispose();
            itsProgressDialog = null;
        }

        if (itsLoadCompletionListener != null)
        {
            itsLoadCompletionListener.fullyLoaded(theRenderContext);
        }
    }

    @Override
    public boolean isFullyLoaded()
    {
        // Returns true even before loading ends; it becomes false only when the user closes the
        // dialog.
        return itsSuccessFlag;
    }

    class ProgressDialog
    extends SynthDialog
    {
        private final JPanel itsContainer;
        private TitledBorder itsBorder;
        private static final long serialVersionUID = 8631682084530524791L;

        public ProgressDialog(JFrame levelFrame, String caption)
        {
            super(levelFrame, caption, false);

            // Switches the global look and feel before any component is built; dispose switches it
            // back, so every dialog built must be disposed to restore it.
            LookAndFeelManager.setSynthLookAndFeel();

            setLayout(new BorderLayout());
            itsContainer = new JPanel(new BorderLayout());
            itsContainer.setBackground(Color.darkGray);
            itsContainer.setOpaque(true);
            setBorderText("");
            setContentPane(itsContainer);
            setModal(false);
            // A user close disposes the dialog, which also restores the system look and feel,
            // alongside the window listener's cancel notice.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            addWindowListener(new WindowCloseListener());
        }

        public void setBorderText(String progressMsg)
        {
            // The border is created on the first call, made from the constructor, and reused
            // afterwards, so later calls only change its title.
            if (itsBorder == null)
            {
                itsBorder =
                    BorderFactory.createTitledBorder(new EtchedBorder(), progressMsg);
                itsBorder.setTitleColor(Color.white);
                itsContainer.setBorder(itsBorder);
            }

            itsBorder.setTitle(progressMsg);
        }

        @Override
        public void dispose()
        {
            super.dispose();
            LookAndFeelManager.resetSystemLookAndFeel();
        }
    }

    private class WindowCloseListener extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent windowEvent)
        {
            // Fires when the user closes the dialog, not on the setVisible(false) and dispose
            // calls in fullyLoaded or loadError.
            if (itsLoadCompletionListener != null)
            {
                itsLogger.info("Load Requesst canceled ");
                itsLoadCompletionListener.loadRequestCanceled();
            }
            itsSuccessFlag = false;
        }
    }

    /**
     * Receives the final outcome: fullyLoaded with the context, or with null after a load error,
     * and loadRequestCanceled when the user closes the dialog.
     */
    public interface LoadCompletionListener
    {
        void fullyLoaded(RenderContext theRenderContext);
        void loadRequestCanceled();
    }
}
