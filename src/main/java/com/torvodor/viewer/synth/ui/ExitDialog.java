package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * 
 * Exit message dialog box to show the application shut down message
 * 
 */
public class ExitDialog {
	private static final Logger itsLogger = Logger.getLogger(ExitDialog.class);
	/**
	 * The single instance is created eagerly when the class loads. The constructor is private.
	 */
	private static ExitDialog itsExitDialog = new ExitDialog();
	private static JDialog itsMessageDialog ;
	
	public static synchronized ExitDialog getInstance() {
		return itsExitDialog;
	}
	
	private ExitDialog() {
		
	}

	/**
	 * Private static method to display a message dialog box with a given message and then exit the application
	 * @param theParentComponent
	 * @param theMessage
	 * @param theTitle
	 * @param theMessageType
	 * @throws HeadlessException
	 */
	private static synchronized void showMessageDialog(final Component theParentComponent, final Object theMessage, final String theTitle, final int theMessageType) throws HeadlessException {
		itsLogger.info("showMessageDialog: Enter");
		JOptionPane anOptionPane = new JOptionPane(theMessage, theMessageType);
		itsMessageDialog = anOptionPane.createDialog(theParentComponent, theTitle);
		ImageIcon anImageIcon = LoadImages.getImage("TorvodorIcon.png");
		if (anImageIcon != null) {
			itsMessageDialog.setIconImage(anImageIcon.getImage());
		}
		itsMessageDialog.setAlwaysOnTop(true);
		itsMessageDialog.setVisible(true);
		// This line is reached only after the user closes the option pane's modal dialog. Exit
		// status is -1; System.exit does not return, so the log line below and the caller's
		// resetSystemLookAndFeel never run.
		System.exit(-1);
		itsLogger.info("showMessageDialog: End");
	}
	
	/**
	 * Display the message dialog box in case of any mis configuration and shut the complete application 
	 * @param theMessage
	 * @param theTitle
	 * @param theMessageType
	 */
	public void showErrorMessageAndExit(final Object theMessage, final String theTitle, final int theMessageType) {
		itsLogger.info("showErrorMessageAndExit() " + Thread.currentThread());
		// The lock covers only scheduling. The runnable itself may run later on the EDT.
		synchronized(itsExitDialog) {
			Runnable aRunnable = new Runnable() {
				@Override
				public void run() {
					// A non-null dialog means a shutdown message is already showing. A repeat call
					// only refocuses that dialog.
					if ( itsMessageDialog == null)
					{
						itsLogger.info("showErrorMessageAndExit()" + Thread.currentThread());
						LookAndFeelManager.setSynthLookAndFeel();
						showMessageDialog(null, theMessage,theTitle, theMessageType);
						LookAndFeelManager.resetSystemLookAndFeel();
					}
					else
						itsMessageDialog.requestFocus();
				};
			}; // end of Runnable

			// Had to do this to insure that this runs on EDT  
			if (SwingUtilities.isEventDispatchThread()) {
				aRunnable.run();
			} else {
				SwingUtilities.invokeLater(aRunnable);
			}
		}
	}
}
