package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.SwingInvoker;
import com.torvodor.viewer.util.WindowUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * Dialog with the application icon, Escape-to-close and optional bounds persistence. Bounds are
 * stored in user preferences under a key built from the runtime class name, so each subclass keeps
 * its own position.
 */
public class SynthDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = -7491678097091255261L;

    private boolean isPersistBounds = true;

	/**
	 * Set only when saved bounds were applied in restoreSavedWindowBounds and never cleared
	 * afterwards.
	 */
	private boolean isBoundsRestored = false;

	/**
	 * Once true, setVisible stops recentering the dialog. It is set by centering, by restoring
	 * saved bounds or through setValidLocation.
	 */
	private boolean hasValidLocation = false;

	public static final String DIALOG_TITLE = "Merge PACS Workstation";
	
	public static final String ORTHO_DIALOG_TITLE = "Merge OrthoPACS Workstation";
	


	/**
	 * Pixels kept free below a centered dialog, so height is capped at screen height minus this; a
	 * 1080 high screen allows at most 980.
	 */
	private static final int TASKBAR_HEIGHT = 100;

	
	// Log file
	private static Logger itslogger = Logger.getLogger(SynthDialog.class);

	
    
    /**
     * The following methods ensure that the modal dialogs that may be shown on Synth LAF 
     * will be run in the Event Dispatch Thread.
     */

	/**
	 * Shows a modal message dialog in the Event Dispatch Thread, using the Synth look and feel
	 * while it is displayed and resetting the system look and feel afterwards.
	 * 
	 * @param parentComponent The parent component over which to display the modal dialog
	 * @param message The Dialog Message to display
	 * @param title The Dialog Title string
	 * @param messageType The kind of dialog (e.g. INFORMATION_MESSAGE)
	 * @param theWaitFlag boolean to indicate whether it should wait or return immediately after executing
	 */
	public static void showMessageDialogInEventThread( final Component parentComponent, final Object message, 
			final String title, final int messageType,
			boolean theWaitFlag ) 
	{
		// Runnable
		final Runnable aRunnable = new Runnable()
		{
			public void run() 
			{
				// The Synth look and feel is active only while the dialog shows, because
				// showMessageDialog blocks until it is dismissed.
				LookAndFeelManager.setSynthLookAndFeel();
				SynthDialog.showMessageDialog(parentComponent, message, title, messageType);											
				LookAndFeelManager.resetSystemLookAndFeel();				
			}
		};

		// Note: only blocks the thread calling this code, but not the EDT 
		SwingInvoker.runInEventDispatcher( aRunnable, theWaitFlag );		
		
	}

	private static void showMessageDialog(Component theParentComponent,
			Object theMessage, String theTitle, int theMessageType)
			throws HeadlessException 
	{
		// createDialog builds a modal dialog, so setVisible below blocks until it is dismissed and
		// dispose then releases it.
		JOptionPane anOptionPane = new JOptionPane (theMessage, theMessageType);
		JDialog aMessageDialog = anOptionPane.createDialog(theParentComponent, theTitle);
		
		ImageIcon anImageIcon = LoadImages.getImage( "TorvodorIcon.png" );
		if (anImageIcon != null)
		{
			aMessageDialog.setIconImage(anImageIcon.getImage());
		}
		aMessageDialog.setAlwaysOnTop(true);
		aMessageDialog.setVisible(true);
		
	
		
		aMessageDialog.dispose();
	}

	
	/**
	 * Shows the message dialog in the Event Dispatch Thread without waiting for it to be dismissed.
	 * 
	 * @param message
	 * @param title
	 * @param messageType
	 */
	public static void showMessageDialogInEventThread( Object message, String title, int messageType ) 
	{
		SynthDialog.showMessageDialogInEventThread(message, title, messageType, false );
	}

	
	/**
	 * Shows the message dialog with the default title in the Event Dispatch Thread without waiting
	 * for it to be dismissed.
	 * 
	 * @param message
	 * @param messageType
	 */
	public static void showMessageDialogInEventThread( Object message, int messageType ) 
	{
		SynthDialog.showMessageDialogInEventThread(message, DIALOG_TITLE, messageType, false );
	}

	/**
	 * Logs the message and shows the message dialog in the Event Dispatch Thread. A warning is
	 * logged if waiting is requested from outside the Event Dispatch Thread.
	 * 
	 * @param message
	 * @param title
	 * @param messageType
	 * @param theWaitFlag
	 */
	public static void showMessageDialogInEventThread( Object message, String title, int messageType, boolean theWaitFlag ) 
	{
		itslogger.info( "SynthDialog: " + message );
	
		if (theWaitFlag && ! SwingUtilities.isEventDispatchThread() )
		{
			itslogger.warn( "showMessageDialogInEventThread: invoked from non-event thread, but requesting to wait.  UI will wait immediately until dialog is dismissed" );
		}
		// With a null parent the option pane dialog is centered on the screen.
		SynthDialog.showMessageDialogInEventThread( null, message, title, messageType, theWaitFlag );
	}
	
	/**
	 * @param theOwner The triggering frame for this dialog
	 * @param theTitle The dialog's title
	 * @param isPersistBounds If the user wants this dialog to remember its position and bounds
	 */
    public SynthDialog( Frame theOwner, String theTitle, boolean isPersistBounds ) 
    {
    	this(theOwner, theTitle, true, isPersistBounds );
    }
   
    public SynthDialog( Frame theOwner, String theTitle) 
    {
    	this(theOwner, theTitle, true );
    }
	
    public SynthDialog( Frame theOwner ) 
    {
    	this(theOwner, "" );
    }

    public SynthDialog()
    {
    	this(null);
    }

    public SynthDialog(Frame owner, boolean modal) 
    {
		this(owner, "", modal, true);
	}

	/**
	 * @param theOwner The triggering window for this dialog
	 * @param theTitle The dialog's title
	 * @param isModal If this dialog should be modal or not
	 * @param isPersistBounds If the user wants this dialog to remember its position and bounds
	 */
	public SynthDialog(Window theOwner, String theTitle, boolean isModal, boolean isPersistBounds) 
    {
        super(theOwner, theTitle);
        // This sets modal to true; the isModal argument is applied afterwards and overrides it.
        initCommonProperties();  
        
        // The override below also restores saved bounds, and here isPersistBounds still holds its
        // default true because the argument is assigned only on the next line.
        setLocationRelativeTo(theOwner);
		this.isPersistBounds = isPersistBounds;
		setModal(isModal);
        restoreSavedWindowBounds();
		
		// Modal dialogs are not kept above other windows.
		if( isModal )
			setAlwaysOnTop(false);
    }

	public SynthDialog(Window theWindow) 
	{
		this(theWindow, "", true, true);
	}

	


	private void initCommonProperties()
    {
        ImageIcon imageIcon = LoadImages.getImage("TorvodorIcon.png");
        if (imageIcon != null) 
            setIconImage(imageIcon.getImage());
        
        setModal(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        closeDialogOnEscape();
    }

    /**
     * For a JDialog, sets the window to be closed on "esc" key press
     */
    protected void closeDialogOnEscape() 
    {
		JRootPane aRootPane = getRootPane();
    	// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape work from whichever child component has
    	// focus.
    	InputMap anInputMap = aRootPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
    	anInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    	ActionMap anActionMap = aRootPane.getActionMap();
    	anActionMap.put("escape", new AbstractAction()
    	{
			public void actionPerformed(java.awt.event.ActionEvent e) 
    		{
    			// Calls the overridden dispose, so Escape also saves the bounds.
    			dispose();
    		}
    	});

	}
    
    
    public void actionPerformed(ActionEvent e) 
    {
    }
    
    /**
     * Positions the dialog relative to the given component and then restores
     * the saved bounds, if any.
     */
    @Override
	public void setLocationRelativeTo(Component c) 
    {
		// Saved bounds, when present, replace the relative position just computed.
		super.setLocationRelativeTo(c);		
		restoreSavedWindowBounds();
	}
    
    
    /**
     * Hides/Shows the Dialog
     * 
     * @param theVisibility The dialog visibility if set to true, or hidden if false
     */
    @Override
	public void setVisible(boolean theVisibility)  
    {
		// The first show centers the dialog unless a location was already set by centering,
		// restored bounds or setValidLocation(true).
		if (!hasValidLocation && theVisibility) 
		{
			alignToScreenCenter();
		}
		super.setVisible(theVisibility);
	}

	public void alignToScreenCenter() 
	{
		// Example: on a 1920x1080 screen an 800x1200 dialog is cut to 800x980 and placed at (560,
		// 50).
		Dimension aScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension aDialogSize = getSize();
		if (aDialogSize.height >= (aScreenSize.height - TASKBAR_HEIGHT)) 
			aDialogSize.height = aScreenSize.height - TASKBAR_HEIGHT;
		if (aDialogSize.width >= aScreenSize.width)
			aDialogSize.width = aScreenSize.width;

		setSize(aDialogSize.width, aDialogSize.height);
		// Size is read back after setSize so that centering uses the size the window actually
		// took. A zero size is only logged.
		Dimension aSize = getSize();
		if (aSize.width == 0 || aSize.height == 0)
			itslogger.warn("Invalid screen size");

		setLocation(aScreenSize.width / 2 - aSize.width / 2, aScreenSize.height / 2 - aSize.height / 2);
		hasValidLocation = true;
	}
	
	protected boolean hasValidLocation() 
	{
		return hasValidLocation;
	}

	protected void setValidLocation( boolean theHasValidLocation ) 
	{
		hasValidLocation = theHasValidLocation;
	}

	private void restoreSavedWindowBounds() 
	{
		// Nothing happens when persistence is off. Otherwise saved bounds are applied, or the
		// dialog is centered when none are stored or they are rejected.
		if (this.isPersistBounds) 
		{
			Rectangle savedWindowBounds = getSavedWindowBounds();
			if (savedWindowBounds != null) 
			{
				Rectangle aValidateBounds = getValidBounds(savedWindowBounds);
				setBounds(aValidateBounds);
				isBoundsRestored = true;
				hasValidLocation = true;
			} 
			else 
			{
				alignToScreenCenter();
			}
		}
	}

	public void dispose() 
	{
		// Runs on every dispose path, including Escape and the close button (DISPOSE_ON_CLOSE).
		if (this.isPersistBounds) {
			saveWindowBounds();
		}
		super.dispose();
	}

	protected void saveWindowBounds() {
		// One node serves all subclasses. Keys differ by class name, so all instances of one class
		// share a single saved position.
		Preferences preferences = Preferences.userNodeForPackage(SynthDialog.class);
		Rectangle bounds = getBounds();
		if (bounds != null) 
		{
			// Stored as "x,y,width,height", for example "100,50,640,480"; getSavedWindowBounds
			// parses the same order.
			String boundsString = bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height;
			String key = this.getClass().getName() + ".Bounds";
			// Preferences rejects keys over 80 and values over 8192 characters with
			// IllegalArgumentException. Longer entries are simply not saved.
			if (key.length() <= 80 && boundsString.length() <= 8192) 
			{
				preferences.put(this.getClass().getName() + ".Bounds", boundsString);
			}
		}
	}

	private Rectangle getSavedWindowBounds() {
		Preferences preferences = Preferences.userNodeForPackage(SynthDialog.class);
		String boundsString = preferences.get(this.getClass().getName() + ".Bounds", null);
		if (boundsString != null) 
		{
			// A missing key, a count other than four fields, or any non-integer field gives null.
			String[] strings = boundsString.split(",");
			if (strings.length == 4) 
			{
				try 
				{
					int x = Integer.parseInt(strings[0]);
					int y = Integer.parseInt(strings[1]);
					int width = Integer.parseInt(strings[2]);
					int heigh = Integer.parseInt(strings[3]);
					// check if X and Y is outside of virtual screen
				
					Rectangle aVirtualMultiScreenBounds = WindowUtils.getUnionBoundsForMultiScreen();
					Dimension screen = new Dimension(aVirtualMultiScreenBounds.width, aVirtualMultiScreenBounds.height);

					// Compares the origin with the width and height of the union of all screens.
					// For a 3840x1080 union, x from 3840 or y from 1080 is rejected.
					if (x >= screen.width || y >= screen.height)
					{
						itslogger.warn("Saved bounds now outside of visible - resetting to default.  Saved were x: "
								+ x + " y: " + y);
						return null;
					}
					return new Rectangle(x, y, width, heigh);
				} catch (NumberFormatException theEx) 
				{
					itslogger.error("Failed to get the saved window bounds. " + theEx.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	public boolean isPersistBounds() 	{
		return this.isPersistBounds;
	}

	public void setPersistBounds(boolean isPersistBounds) {
		this.isPersistBounds = isPersistBounds;
	}

	public boolean isBoundsRestored() {
		return isBoundsRestored;
	}

	/**
	 * Ensures that the top corner of the dialog is visible on one of the current monitors. If not,
	 * the dialog is centered on the primary monitor keeping its size.
	 * 
	 * @param theFrameRect	
	 * 	The dialog's Bounds to render
	 * 
	 * @return The valid bounds inside the currently visible screen(s),
	 * 			or null if no monitor contains the corner and no primary monitor was found.
	 */
	public Rectangle getValidBounds(Rectangle theFrameRect)
	{
		// The saved bounds are kept only if a 50x50 square at the corner fits entirely inside one
		// monitor. On a single 1920 wide monitor, a corner at x 1900 fails because the square
		// reaches 1950.
		GraphicsConfiguration[] aMonitorGCs = MonitorConfigurationInfo.getMonitorGraphicsConfiguration();
		
		// If the last known monitor configuration changed, stored corner of window on previous monitor
		// may now be outside of all the monitors...
		GraphicsConfiguration aPrimaryMonitorConfiguration = null;
        for (int anIndex = 0; anIndex < aMonitorGCs.length; anIndex++) 
        {      	            
        	// But you don't want the entire dialog to be shown off the edge, so check if top corner visible
        	Point aLocation = theFrameRect.getLocation();

        	// check(by 50x50 pixels) if corner is within a single monitor bounds and return the same bounds
        	Rectangle aRectangle = new Rectangle(aLocation.x, aLocation.y, 50,50);
        	if ( aMonitorGCs[anIndex].getBounds().contains( aRectangle ) )
                return theFrameRect;
        		
            // Remembered as the fallback. The loop goes on because a later monitor may still
            // contain the corner.
            if (WindowUtils.isPrimaryMonitor(aMonitorGCs[anIndex]))
            {
            	aPrimaryMonitorConfiguration = aMonitorGCs[anIndex];
            	
            }
        }
        
        // We got the primary configuration so return the (possible) bounds
        // of the dialog in relation to that monitor
        if (aPrimaryMonitorConfiguration != null)  
        {
       		Dimension aScreenSize = aPrimaryMonitorConfiguration.getBounds().getSize(); 

    		// Centered from the primary monitor's size alone, with no offset for its origin; a
    		// 1920x1080 monitor and an 800x600 dialog give (560, 240).
    		return new Rectangle(aScreenSize.width / 2 - theFrameRect.width / 2,  
    				aScreenSize.height / 2 - theFrameRect.height / 2, 
    				theFrameRect.width,
    				theFrameRect.height);
    		
        } 

		// No primary monitor found
        return null;
	}
	
	
	
	/**
	 * Shows a modal option dialog built on a {@link JOptionPane}
	 * 
	 * @return the selected built-in option value, the index of the selected option,
	 *         or JOptionPane.CLOSED_OPTION if nothing was selected.
	 * 
	 * @param theParentComponent The parent component over which to display the modal dialog
	 * @param theMessage The Dialog Message to display
	 * @param theTitle The Dialog Title string
	 * @param theOptionType The kind of dialog (e.g. YES_NO_CANCEL_OPTION)
	 * @param theMessageType The kind of dialog (e.g. INFORMATION_MESSAGE)
	 * @param theOptions The options to display, or null for the built-in ones
	 * @param theInitialValue The initial value to displays
	 */
	private static int showOptionDialog(Component theParentComponent, Object theMessage,
			String theTitle, int theOptionType, int theMessageType,
			Object[] theOptions, Object theInitialValue) 
	{
		JOptionPane aOptionPane = new JOptionPane (theMessage, theMessageType, theOptionType, null, theOptions, theInitialValue);
		aOptionPane.setInitialValue(theInitialValue);

		JDialog aDialog = aOptionPane.createDialog(theParentComponent, theTitle);
		
		ImageIcon anImageIcon = LoadImages.getImage( "TorvodorIcon.png" );
		if (anImageIcon != null)
		{
			aDialog.setIconImage(anImageIcon.getImage());
		}
		
		// Gives focus to the initial value's button, if there is one.
		aOptionPane.selectInitialValue();					// in case there was a default
		aDialog.setAlwaysOnTop(true);
		aDialog.setVisible(true);
		
		// Null when the dialog is closed through the window's close control.
		Object aSelectedValue = aOptionPane.getValue();
		int aReturnValue = JOptionPane.CLOSED_OPTION;
		
		
		if (aSelectedValue != null)						// otherwise, user cancelled
		{
			// Built-in options return their Integer value, such as YES_OPTION, unchanged.
			if (theOptions == null && (aSelectedValue instanceof Integer) )  // return built in OptionDialog type
			{
				aReturnValue = ((Integer)aSelectedValue).intValue();		
			}
			else if (theOptions != null) 		// turns out it returns one of the option strings...
			{ 
				// return aSelectedValue index
				int maxCounter = theOptions.length;
				// Custom options map to the index of the first equal entry. A value that matches
				// none leaves CLOSED_OPTION.
				for (int aCounter = 0; aCounter < maxCounter; aCounter++) 
				{
					if (theOptions[aCounter].equals(aSelectedValue)) 
					{
						aReturnValue = aCounter;
						break;
					}
				}	
			}
		}
		
		return aReturnValue;
		
	}

	
	
	/**
	 * Returns the modal dialog without showing it, so the caller shows and disposes it.
	 */
	public static JDialog createWarningDialog(Component theParentComponent, Object theMessage, String theTitle)
	{
		JOptionPane aOptionPane = new JOptionPane (theMessage, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null, null, null);
		aOptionPane.setInitialValue(null);
		
		JDialog aDialog = aOptionPane.createDialog(theParentComponent, theTitle);
		
		ImageIcon anImageIcon = LoadImages.getImage( "TorvodorIcon.png" );
		if (anImageIcon != null)
		{
			aDialog.setIconImage(anImageIcon.getImage());
		}
		
		aOptionPane.selectInitialValue();					// in case there was a default
		aDialog.setAlwaysOnTop(true);
		
		
		return aDialog;
	}
	
	
	/**
	 * Shows a modal Confirmation Dialog with the given option and message types.
     *
	 * @param theParentComponent The parent component over which to display the confirm dialog
	 * @param theMessage The Dialog Message to display
	 * @param theTitle The Dialog Title string
	 * @param theOptionType The kind of dialog (e.g. YES_NO_CANCEL_OPTION)
	 * @param theMessageType The kind of dialog (e.g. INFORMATION_MESSAGE)
	 * @return the selected option value, or JOptionPane.CLOSED_OPTION if nothing was selected
	 */
	public static int showConfirmDialog(Component theParentComponent,
			Object theMessage, String theTitle, int theOptionType,
			int theMessageType) 
	{
		return showOptionDialog(theParentComponent, theMessage, theTitle, theOptionType, theMessageType, null, null );
	}
	

	public static void showMessageDialogAndDispose(
			Component theParentComponent, Object theMessage, String theTitle,
			int theMessageType, int theTimeToDispose) {
		JOptionPane aPane = new JOptionPane(theMessage, theMessageType);
		final JDialog aDialog = aPane.createDialog(theParentComponent,
				theTitle);
		// Fires on the Event Dispatch Thread after theTimeToDispose milliseconds. Hiding the
		// dialog unblocks the setVisible call below.
		Timer aTimer = new Timer(theTimeToDispose, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				aDialog.setVisible(false);
				aDialog.dispose();
			}
		});
		aTimer.setRepeats(false);
		aTimer.start();

		// Blocks until the user dismisses the dialog or the timer hides it.
		aDialog.setVisible(true);
		aTimer.stop();

		aDialog.dispose();

	}

	

}
