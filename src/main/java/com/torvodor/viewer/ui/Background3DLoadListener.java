/*
 * Shows render-context loading progress on any number of registered Swing progress bars.
 * progressStart resets each bar to value 1 with the step count as maximum and stores the message,
 * progressContinue moves bars forward, and progressFinish or loadError hides them; every change
 * runs on the event dispatch thread, directly when already on it. Start is posted without waiting
 * while updates and hiding wait for completion, and since all go through the same event queue, a
 * later update runs after an earlier queued start. Bars stay registered until dispose clears the
 * list.
 */
package com.torvodor.viewer.ui;

import com.torvodor.viewer.render3d.RenderContext;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This class implements the {@link RenderContext.RenderingContextLoadListener}
 * interface and displays a progress bar showing the loading/render
 *  progress.
 */

public class Background3DLoadListener implements RenderContext.RenderingContextLoadListener 
{
	private static final Logger itsLogger = Logger.getLogger(Background3DLoadListener.class);
	
    /**
     * Bars registered through setProgressBar; null entries are tolerated because every loop skips
     * them.
     */
    private ArrayList<JProgressBar> itsProgressControls = new ArrayList<JProgressBar>();
    /**
     * Message from the latest progressStart, reused as the prefix of the bar text in later
     * progress updates.
     */
    private String itsProgressMsg="Default";

    public boolean isInBackground() 
    {
        return false;
    }
    
   
    /**
     * Call this method to add a view to the list of views that will display loading
     * progress by allowing this instance to set the view visibility.
     * 
     * @param progressBar
     */
    public synchronized void setProgressBar (JProgressBar progressBar)
    {
    	// A bar added twice is kept twice and updated twice.
    	this.itsProgressControls.add(progressBar);
    }

    /**
     * Called when loading of a volume causes an error
     * 
     * @param errorCode int
     * @param errorMsg String
     */
    public void loadError(int errorCode, String errorMsg) 
    {
        if (itsLogger.isDebugEnabled())
            itsLogger.debug("progressContinue: loadError: ");
        // An error hides the bars the same way progressFinish does.
        hideAndRemoveAllProgressShowingControls();
    }

    /**
     * Called to indicate volume loading has been initiated.
     * @param totalSteps int
     * @param progressMsg String
     */
    public void progressStart(final int totalSteps, final String progressMsg) 
    {
        showAllProgressShowingControls( totalSteps, progressMsg);
    }

    
    private void showAllProgressShowingControls(final int totalSteps, final String progressMsg)
    {
       Runnable runme = new Runnable()
        {

            public void run()
            {
                if (itsLogger.isDebugEnabled())
                     itsLogger.debug("progressStart: totalSteps: "+totalSteps);
                
                // Stored on the event thread so the update runnable, which also runs there, reads
                // the current message.
                itsProgressMsg = progressMsg;
                
                Iterator<JProgressBar> anIterator = itsProgressControls.iterator();
                while (anIterator.hasNext())
                {
                    JProgressBar aNext = anIterator.next();
                    if (aNext != null)
                    {
                        // The value is set before the maximum; with totalSteps of 100 a bar starts
                        // at 1 of 100, so a later update to step 1 is ignored and step 2 is the
                        // first to show.
                        aNext.setValue(1);
                        aNext.setMaximum(totalSteps);
                        aNext.setVisible(true);
                        aNext.setToolTipText(progressMsg);
                        aNext.setStringPainted(true) ;                    
                        aNext.setString(progressMsg);
                    }
                }
            }

        };

        // invokeLater returns at once, so progressStart does not block the loading thread.
        if(SwingUtilities.isEventDispatchThread()) 
            runme.run();
        else
            SwingUtilities.invokeLater(runme);
    }

    
    /**
     * Called during volume loading to notify listener of the current
     * progress through total volume load - ranges from '0-totalSteps
     * @param currentStep int
     */
    public void progressContinue(int currentStep) 
    {
        if (itsLogger.isDebugEnabled())
            itsLogger.debug("progressContinue: currentStep: "+currentStep);
        
        updateAllProgressControl(currentStep);
    }
    
    
    private void updateAllProgressControl(final int currentStep)
    {   
        Runnable runme = new Runnable()
        {
            public void run()
            {
                Iterator<JProgressBar> anIterator = itsProgressControls.iterator();
                while (anIterator.hasNext())
                {
                    JProgressBar aNext = anIterator.next();
        
                    // Bars only move forward: after a start at 1, a call with 40 sets the value to
                    // 40 and the text to the message followed by " (40%)", while a later call with
                    // 30 changes nothing. Setting visible here can re-show a bar hidden by an
                    // earlier finish.
                    if ((aNext != null) && (aNext.getValue() < currentStep))
                    {
                        aNext.setVisible(true);
                        aNext.setValue(currentStep);
                        aNext.setStringPainted(true);
                        aNext.setString(itsProgressMsg + " (" + currentStep + "%)");
                    }
                }
            }
        };
        
        if (SwingUtilities.isEventDispatchThread())
            runme.run();
        else
        {
            try
            {
                // Each call returns only after its update has run on the event thread.
                SwingUtilities.invokeAndWait(runme);
            }
            catch (InterruptedException theException)
            {
                // Interruption or an exception in the update is logged and swallowed, so the
                // loading thread carries on.
                itsLogger.info(theException.getMessage(), theException);
            }
            catch (InvocationTargetException theException)
            {
                itsLogger.info(theException.getMessage(), theException);
            }
        }
    }
    

  
    /**
     * progressFinish
     */
    public void progressFinish() 
    {
        itsLogger.debug("progressContinue: progressFinish: ");
        hideAndRemoveAllProgressShowingControls();
    }

    
    private void hideAndRemoveAllProgressShowingControls()
    {
        Runnable runme = new Runnable() 
        {
            public void run()
            {
                itsLogger.debug("hideAndRemoveAllProgressShowingControls()");
                synchronized( this )
                {
                    Iterator<JProgressBar> anIterator = itsProgressControls.iterator();
                    while (anIterator.hasNext())
                    {
                        JProgressBar aNext = anIterator.next();
                    
                        if (aNext != null)
                        {
                            // Bars are hidden but kept in the list, so a later progressStart shows
                            // them again.
                            aNext.setVisible(false);
                        }
                    }
                }
                
            }
        };
        
        if (SwingUtilities.isEventDispatchThread())
            runme.run();
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(runme);
            }
            catch (InterruptedException theException)
            {
                itsLogger.info(theException.getMessage(), theException);
            }
            catch (InvocationTargetException theException)
            {
                itsLogger.info(theException.getMessage(), theException);
            }
        }
    }



	public boolean isFullyLoaded() 
	{
		return true;
	}


    /**
     * {@inheritDoc}
     */
	public void fullyLoaded(RenderContext theRenderContext)
	{
	}


    /**
     * dispose
     */
    public void dispose()
    {
        // Clearing drops all bars, so later progress calls update nothing until new bars are
        // registered.
        if(this.itsProgressControls != null)
            this.itsProgressControls.clear();
    }

 
}
