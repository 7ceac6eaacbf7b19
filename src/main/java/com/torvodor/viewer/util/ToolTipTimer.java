/*
 * Delays a text printout until the pointer has stayed over a component for POPUP_WAIT
 * milliseconds: overComponent starts a one-shot Swing timer on entry and stops it on exit, so
 * leaving early cancels the print.
 */
package com.torvodor.viewer.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class ToolTipTimer {
    // Constants
    public static final int POPUP_WAIT = 1000;

    // Ivars
    private Timer timer_ = null;
    private boolean m_overComponent = false;

    public ToolTipTimer(final String theText) {
        // one-shot timer that prints the text after the wait
        timer_ = new Timer(POPUP_WAIT, new ActionListener() {
            @Override
            public void actionPerformed (ActionEvent e) {
                System.out.println(theText);
            }
        } );
        timer_.setRepeats(false);
    }

    public synchronized void overComponent(boolean overComponent) {

        // Only a change of state acts, so repeated calls with the same value neither restart nor
        // stop the timer; the calls true, true, false start it once and stop it once.
        if (m_overComponent != overComponent) {
            if (overComponent) {
                System.out.println("overComponent: first time");
                timer_.start();
            } else {
                timer_.stop();
            }
            m_overComponent = overComponent;
        }
    }

   public void dispose() {
      timer_ = null;
   }

}
