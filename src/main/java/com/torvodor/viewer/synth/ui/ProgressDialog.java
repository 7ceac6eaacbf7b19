/*
 * Shows a non-modal progress window in the Synth look and feel, optionally paired with a system
 * tray icon. Call initialize first, then update the bar through updateProgressBar and
 * setBorderText, and finish with closeProgressDialog, which disposes the window, removes the tray
 * icon and restores the system look and feel. Closing the window only hides it, and clicking the
 * tray icon shows it again.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

class ProgressDialog extends SynthDialog  {
	
	 private static final long serialVersionUID = 8631682084530524791L;
	 private static final Logger itsLogger = Logger.getLogger(ProgressDialog.class);

	 private JPanel itsTopPanel;
	 private TitledBorder itsBorder;
	 private WindowAdapter itsWindowCloseListener;
	 private TrayIcon itsTrayIcon;
	 private JProgressBar itsProgressBar;
	 private MouseAdapter itsTrayIconMouseListener;
	    
	 public ProgressDialog(JFrame theOwner, String theTitle) {
    	super(theOwner, theTitle, false);
    }    

    /**
     * Must run before any update or border method, because the panel, bar and border they use are
     * created here; the look and feel is switched first so the new components pick it up.
     */
    public void initialize(String theMessage){
        LookAndFeelManager.setSynthLookAndFeel();
        initGUI(theMessage);
    }
    
    private void initGUI(String theMessage){
        setLayout(new BorderLayout());
    	
        itsTopPanel = new JPanel(new BorderLayout());
        itsTopPanel.setBackground(Color.darkGray);
        itsTopPanel.setOpaque(true);
        getContentPane().add(itsTopPanel);
        
        // The range is 1 to 100. The bar starts indeterminate, showing the plain message, and
        // becomes determinate on the first percentage update.
        itsProgressBar = new JProgressBar(1, 100);
        itsProgressBar.setValue(1);
        itsProgressBar.setStringPainted(true);
        itsProgressBar.setString(theMessage);
    	
        itsProgressBar.setIndeterminate(true);
        
        itsTopPanel.add(itsProgressBar);
        // Creates the titled border now that itsTopPanel exists, so later setBorderText calls only
        // change its title.
        setBorderText("");
        setModal(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initializeListeners();
        setMinimumSize(new Dimension(400,50));
        pack();
    }
     
    /**
     * The bar's model clamps the value to 1..100, but the text shows the raw number, so
     * ("Loading", 0) draws the bar at 1 and reads "Loading 0%".
     */
    public void updateProgressBar(String theMessage, int thePercentage) {
        itsProgressBar.setIndeterminate(false);
        itsProgressBar.setValue(thePercentage);
        itsProgressBar.setString(theMessage + " " + thePercentage + "%");
    }
    
    public void updateProgressBar(String theMessage) {
        itsProgressBar.setString(theMessage);
    }
    
    
    public void showTrayIcon(String theImageFileName, String theToolTip) {
        showTrayIcon(LoadImages.getImage(theImageFileName).getImage(), theToolTip);
    }
    
    /**
     * A failure while adding the icon, such as a platform without a tray, is only logged as a
     * warning, and the dialog works without the icon.
     */
    public void showTrayIcon(Image theImage, String theToolTip) {
       
        try {
            // Add tray icon.
            itsTrayIcon =  new TrayIcon(theImage, theToolTip);
            SystemTray.getSystemTray().add(itsTrayIcon);
            
            itsTrayIconMouseListener = new MouseAdapter () {
                @Override
                public void mouseClicked(MouseEvent theE) {
                    super.mouseClicked(theE);
                    setVisible(true);
                }  
            };
            itsTrayIcon.addMouseListener(itsTrayIconMouseListener);
        } catch (Exception anException) {
            // Cannot add tray icon.
            // Perhaps no tray, or tray not functional.  
            itsLogger.warn("Failed to add the tray icon.", anException);
        }  
    }

    
    public void closeProgressDialog(){
        // Calls the superclass dispose directly because this class's own dispose does nothing.
        super.dispose();
        removeWindowListener(itsWindowCloseListener);
        if (itsTrayIcon != null ) {
            // remove listener
            itsTrayIcon.removeMouseListener(itsTrayIconMouseListener);
            //remove trayicon.
            SystemTray.getSystemTray().remove(itsTrayIcon);
        }
        // Cleared so that a second close skips the tray removal.
        itsTrayIcon = null;
        LookAndFeelManager.resetSystemLookAndFeel();
    }
    
    /**
     * Only the first call builds the border, and that call needs itsTopPanel, so it cannot run
     * before initGUI.
     */
    public void setBorderText(String progressMsg) {
        if (itsBorder == null) {
            itsBorder = BorderFactory.createTitledBorder (new EtchedBorder(), progressMsg);
            itsBorder.setTitleColor(Color.white);
    	    itsTopPanel.setBorder(itsBorder);
        }
        itsBorder.setTitle(progressMsg);
    }
    
    private void initializeListeners() {
        // Hide the dialog on a close event.
        itsWindowCloseListener = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent theE) {
               // Hides rather than disposes, so the tray icon can bring the dialog back until
               // closeProgressDialog.
               setVisible(false);
            }
        };
        addWindowListener(itsWindowCloseListener);
        
    }

	// Ignored; the dialog is only disposed through closeProgressDialog().
	@Override
	public void dispose() {
	
     }
}
