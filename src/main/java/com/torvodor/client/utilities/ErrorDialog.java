/*
 * Shows modal Swing error dialogs from any thread, always on the event dispatch thread.
 * DisplayError queues the dialog and returns at once, while DisplayErrorAndWait blocks the caller
 * until the user closes it. Each path calls setSynthLookAndFeel on the event thread just before
 * showing the dialog, and the two-argument forms pass a null parent.
 */
package com.torvodor.client.utilities;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * There are times when showing modal error messages without
 * thread and awt locking concerns are helpful. This class
 * does that for you.
 */

public class ErrorDialog {
	public static void DisplayError(final Component parentComponent, final String title, final String msg) {
		final String sMsg = msg;
		final String sTitle = title;
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(parentComponent, sMsg, sTitle,JOptionPane.ERROR_MESSAGE);
			}});
	}

	public static void DisplayError(String title, String msg) {
		DisplayError(null, title, msg);
	}
	
	public static void DisplayErrorAndWait(final Component parentComponent, final String title, final String msg) {
		final String sMsg = msg;
		final String sTitle = title;
		
		// On the event thread the dialog is shown directly, because invokeAndWait must not be
		// called from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
    	LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(parentComponent, sMsg, sTitle,JOptionPane.ERROR_MESSAGE);
		} else {		
    	try {
    		SwingUtilities.invokeAndWait(new Runnable() {
    			public void run() {
    		    	LookAndFeelManager.setSynthLookAndFeel();
    				JOptionPane.showMessageDialog(parentComponent, sMsg, sTitle,JOptionPane.ERROR_MESSAGE);
    			}});			
    	} 
    	catch (Exception e) { // Ignore catch
    	} 
		}
	}
	
	public static void DisplayErrorAndWait(String title, String msg) {
		DisplayErrorAndWait(null, title, msg);
	}
}
