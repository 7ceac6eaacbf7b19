package com.torvodor.viewer.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

/**
 * <p>A small timer-based filter that turns PRESS/RELEASE mouse events
 * into "full click" events based on timing.  Rather than using the PRESS
 * event as an immediate view-change trigger, you can choose to not act on
 * it until one of two possible events occurs:
 * <ul>
 * <li>If the timeout period elapses after PRESS without a RELEASE or drag,
 *     it counts as a SLOW CLICK.</li>
 * <li>If RELEASE occurs before the timeout period has elapsed, it counts
 *     as a FAST CLICK.</li>
 * </ul>
 * A drag cancels the pending click.
 *
 * The default timeperiod used is 500 milliseconds.</p>
 *
 * <pre>
 * Warning: doesn't dispose of itself very well--call dispose manually
 *          when you're done.
 * </pre>
 */

public class MouseClickTimer {
    /** Default time in milliseconds before a press counts as a slow click */
    public static final int POPUP_WAIT = 500;

    /** FLAG: we received a full click that took > POPUP_WAIT */
    public static final int SLOW = 1;

    /** FLAG: we received a full click that took < POPUP_WAIT */
    public static final int FAST = 2;

    /** The timer posting TimerEvents to the listener */
    private Timer timer_ = null;

    /** The thing to which we return our events */
    private Listener listener_ = null;

    /** The most recent event, kept around for ActionEvents */
    private MouseEvent event_ = null;

    private Object m_source;

    /** The interface for people who want to listen to timer events */
    public interface Listener
    {
        void mouseClicked(MouseEvent event, int clickType, Object source);
    }

    /** Create a new timer-based mouse-click filter for slow clicks */
    public MouseClickTimer(Listener lsnr)
    {
        // Uses the 500 ms POPUP_WAIT as the slow-click delay.
        this(lsnr, POPUP_WAIT);
    }

    public MouseClickTimer(Listener theListener, final int theTimeToFireEvent)
    {
        listener_ = theListener;
        timer_ = new Timer(theTimeToFireEvent, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendClick(SLOW);
            }
        });
        // Non-repeating, so one press yields at most one SLOW click.
        timer_.setRepeats(false);
    }

    private synchronized void sendClick(int type)
    {
        // Stopping here keeps a FAST click on release from being followed by a SLOW one.
        timer_.stop();  // just in case

        if (event_ != null)
        {
            listener_.mouseClicked(event_, type, m_source);
            // Clearing the event means each press is reported at most once.
            event_ = null;
            m_source = null;
        }
    }

    public void mousePressed(MouseEvent event, Object source)
    {
        synchronized(this)
        {
            m_source = source;
            event_ = event;
        }
        timer_.start();
    }

    public void mouseReleased(MouseEvent event)
    {
        // A running timer means the release came before the timeout; after the timeout the SLOW
        // click was already sent and nothing more happens.
        if (timer_.isRunning())
        {
            sendClick(FAST); // we must be a quick sort-of-click
        }
    }

    public void mouseDragged(MouseEvent event)
    {
        // A drag discards the pending press, so neither SLOW nor FAST is reported for it.
        timer_.stop();
        event_ = null;
        m_source = null;
    }

    /** Call dispose when you're done with this object. */
    public void dispose()
    {
        listener_ = null;
        timer_ = null;
        event_ = null;
    }
    
    /** Returns a flag to indicate whether the timer is currently running */
    public boolean isTimerRunning() {
    	return timer_.isRunning();
    }
}
