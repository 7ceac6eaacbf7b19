/*
 * Assembles the worklist area on the Swing event thread, with a selection panel at the top and one
 * worklist display in the center. addComponents is the entry point: it runs both adds and the
 * background coloring as one task on the event thread. When called from another thread, it waits
 * for that task to finish. The selection panel is set only once and later ones are ignored, while
 * each new display replaces any earlier WorklistDisplay.
 */
package com.torvodor.client.worklist.display;

import com.torvodor.client.worklist.display.widget.WorklistDisplay;
import com.torvodor.client.worklist.display.widget.WorklistSelectionPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Main worklist panel that contains the worklist selection panel and the
 * worklist display panel.
 */
public class WorklistPanel extends JPanel
{
    private static final long serialVersionUID = -1680280733704034438L;
    /**
     * Stays null until the first selection panel is added, and then guards against adding another.
     */
    public WorklistSelectionPanel itsSelectionPanel;

    public WorklistPanel()
    {
        super(new BorderLayout());
        setName("jpanel_Worklist_ExamPanel");
    }

    public void addSelectionPanel(WorklistSelectionPanel theSelectionPanel)
    {
        if(itsSelectionPanel==null)
        {
            add(theSelectionPanel, BorderLayout.PAGE_START);
            itsSelectionPanel = theSelectionPanel;
        }
    }

    private void removePreviousWorklists()
    {
        // getComponents returns a copy of the children, so removing inside the loop does not
        // disturb the iteration.
        Component [] components = getComponents();
        for (Component c : components)
        {
            if(c instanceof WorklistDisplay)
            {
                remove(c);
            }
        }
    }

    public void addWorklistDisplayPanel(WorklistDisplay theWorklistDisplay)
    {
        removePreviousWorklists();
        add(theWorklistDisplay, BorderLayout.CENTER);
    }

    public void addComponents(
            final WorklistSelectionPanel theSelectionPanel,
            final WorklistDisplay theWorklistDisplay)
    {
        Runnable aRunnable = new Runnable()
        {
            public void run()
            {
                addSelectionPanel(theSelectionPanel);
                addWorklistDisplayPanel(theWorklistDisplay);
                WorklistLauncher.setComponentBackgroundColor(WorklistPanel.this);
            }
        };
        try
        {
            // invokeAndWait cannot be called from the event thread, so there the task runs
            // directly; from other threads the caller blocks until the layout is done.
            if (SwingUtilities.isEventDispatchThread())
            {
                aRunnable.run();
            }
            else
            {
                SwingUtilities.invokeAndWait(aRunnable);
            }
        }
        catch (Exception anException)
        {
            WorklistLauncher.logMessage("WorklistPanel inititalization Error", 40000, anException);
        }
    }
}
