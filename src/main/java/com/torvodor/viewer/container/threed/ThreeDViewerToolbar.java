package com.torvodor.viewer.container.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandFactory;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ToolWidget;
import com.torvodor.viewer.ui.AppToolbar;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * ThreeDViewerToolbar<br>
 * Class to Display a Toolbar with commonly used buttons for 3D Views.
 * 
 */
public class ThreeDViewerToolbar  extends JToolBar implements ImageViewerContainer.FullScreenListener, StudyManager.PrimaryStudyChangedListener, PreferenceManager.PreferenceChangeListener
{
	/**
	 * Matched case-insensitively anywhere in the action name.
	 */
	private final String MOUSE_MODE_PREFIX = "MouseMode";
	protected static final String GAP = "Gap";
	private static final long serialVersionUID = 1L;

	/**
	 * Logger
	 */
	protected static Logger itsLogger = Logger.getLogger(ThreeDViewerToolbar.class);

	protected PreferenceManager itsPreferenceManager;
	
	/**
	 * itsFlowlayout- FlowLayout
	 */
	private FlowLayout itsFlowLayout;

	/**To set the isWrapping is required or not.
	 * isWrappingRequired- boolean
	 */
	private boolean isWrappingRequired = false;

	/**isDisposed - To set whether the 3D Viewer Toolbar is disposed or not.
	 * 
	 */
	private boolean isDisposed = false;
	
	/**itsSeries3DWindowManager- Series3DWindowManager
	 * 
	 */
	private Series3DWindowManager itsSeries3DWindowManager;
	
	/**
	 * Constructor
	 * 
	 * @param theSeries3DWindowManager
	 */
	public ThreeDViewerToolbar(Series3DWindowManager theSeries3DWindowManager)
	{
		itsSeries3DWindowManager = theSeries3DWindowManager;
		
		itsPreferenceManager = PreferenceManager.getInstance();

		// initToolBarItems begins with removeAll, so the second call below rebuilds the buttons
		// instead of adding a second set.
		initToolBarItems();

		setOpaque(true);
		setFloatable(false);
		setBackground(PreferenceManager.getInstance().getPreferenceAsColor("appToolbarColor", new Color(36, 36, 36)));

		itsFlowLayout = new FlowLayout(FlowLayout.LEFT, 3, 3);
		setLayout(itsFlowLayout);

		// Every listener registered here is removed again in dispose.
		itsPreferenceManager.addPreferenceChangeListener(this);
		itsSeries3DWindowManager.getImageViewerContainer().addScreenViewChangeListener(this);
		itsSeries3DWindowManager.getStudyManager().addPrimaryStudyChangeListener(this);
		addMouseListener(new MenuPopupListener());
		
		initToolBarItems();
	}
	
	/**
	 * initToolBarItems to initalize the toolbar component.
	 */
	protected void initToolBarItems()
	{
		// Clearing first keeps a rebuild after a preference change from duplicating buttons;
		// validate and repaint then lay out and show the new set.
		removeAll();
		initToolBarActions();
		validate();
		repaint();
	}

	public String getMouseMouseModePreferenceKey() {
		return null;
	}

	/**
	 * Gets the Toolbar preference key.
	 * 
	 * @return String
	 */
	public String getToolbarPreferenceKey() {
		return null;
	}

	private void initToolBarActions() {
		
		PreferenceManager aPrefManager = PreferenceManager.getInstance();
		
		ToolBarButton aAppToolbarPrefs = aPrefManager.getPreferenceAsToolBarButton("appToolBar3DWindow");
		
		ButtonGroup aButtonGroup = new ButtonGroup();
		
		int anIconSize = FontIconSizeUtils.getPhysicalIconSize();
				
		List<ToolBarButtonItem> aCommandList = aAppToolbarPrefs.getToolBarButtonItems();
		
		ActionListener aListener = new MouseModeChangeListener( itsSeries3DWindowManager);
		
		// If the preference lists no items, the toolbar stays empty.
		if(aCommandList != null)
		{
			for (ToolBarButtonItem toolBarButtonItem : aCommandList)
			{
				String aCommandCode = toolBarButtonItem.getCommandCode();
				
				// The icon key is the icon name plus the physical icon size, so "X" at size 32
				// becomes "X32".
				String anIconName = ActionButtonManager.getInstance().getToolBarAction(aCommandCode).getIconName();
				
				String aCommandClass = ViewerCommand.getViewerCommand(aCommandCode).getCommandClass();
				String aCommandName = ViewerCommand.getViewerCommand(aCommandCode).getCommandName();
				ToolWidget aComponentForCommand = null;
				try 
				{	
					// Mouse mode commands become grouped toggle buttons, all others plain command buttons.
					String anActionName = aCommandClass.substring(aCommandClass.indexOf(" ")+1);//+1 For starting after space otherwise trim is needed
					int aMouseModeIndex = anActionName.toLowerCase().indexOf(MOUSE_MODE_PREFIX.toLowerCase());
					if(aMouseModeIndex >= 0)
					{
						aComponentForCommand = getComponentForMouseMode(aCommandClass, aCommandName, anIconName+anIconSize);
						
						if(aComponentForCommand != null)
						{
							add(aComponentForCommand.getWidget());
							// This shared listener has no group name; each button also carries its
							// own listener built in getComponentForMouseMode.
							aComponentForCommand.getWidget().addActionListener(aListener);
							aComponentForCommand.getWidget().setVisible(true);
							
							// The ButtonGroup makes the mouse-mode toggles mutually exclusive.
							aButtonGroup.add(aComponentForCommand.getWidget());
						}
					}
					else
					{
						aComponentForCommand = getComponentForCommand(aCommandClass, aCommandName, anIconName+anIconSize);
						if(aComponentForCommand != null)
						{
							add(aComponentForCommand.getWidget());
							// Only plain command buttons get the toolbar colour and a 2 px empty
							// border.
							aComponentForCommand.getWidget().setBackground(aPrefManager.getPreferenceAsColor("appToolbarColor", new Color(36, 36, 36)));
							aComponentForCommand.getWidget().setBorder(new EmptyBorder(2, 2, 2, 2));
							aComponentForCommand.getWidget().setVisible(true);
						}
					}
				} 
				catch (Exception anException) 
				{
					// A failure on one item, such as an unknown command code or a bad action name,
					// skips only that button; the rest are still built.
					itsLogger.warn("Error while getting the component."+anException);
				}
			}
		}
	}
	
	/**
	 * Returns null for a command that is not available; the caller then adds nothing.
	 */
	private ToolWidget getComponentForCommand(String theCommand, String theCommandName, String theIconName) throws Exception {
		CommandAdapter aCommandAdapter = CommandFactory.createCommandAdapter(theCommand);

		if (itsLogger.isDebugEnabled())
		{
			itsLogger.debug("Initializing command on toolbar: aCommandClass=" + theCommand + ", hasToggleState="
					+ aCommandAdapter.hasToggleState());
		}

		// Skip command that is not available
		if (!aCommandAdapter.isAvailable())
		{
			itsLogger.warn("command not available:");
			return null;
		}

		// Build command properties map
		Map<String, AppToolbar.CommandProperties> aCommandProp = new HashMap<String, AppToolbar.CommandProperties>(5);

		aCommandProp.put(theCommand, new AppToolbar.CommandProperties(aCommandAdapter));
		AppToolbar.CommandProperties aCommandProperties = aCommandProp.get(theCommand);
		if (aCommandProperties == null)
		{
			throw new Exception("Command Properties for command " + theCommand + " is not initialized.");
		}
		
		ToolWidget aWidget = new ToolWidget(theCommand, theCommandName, aCommandProperties.getToggle(),
				theIconName, aCommandAdapter.createActionListenerWithSource(itsSeries3DWindowManager));
		
		
		return aWidget;
	}
	
	private ToolWidget getComponentForMouseMode(String theCommand, String theCommandName, String theIconNameWithSize) {
		String aMouseMode = "MouseMode";
		/**
		 * The part after the first space is the action name; without its MouseMode prefix
		 * it is the mouse mode group passed to the listener.
		 */
		int aFirstindexOfSpace = theCommand.indexOf(" ");
		String anIconName = theCommand.substring(aFirstindexOfSpace+1);
		String aCommand = anIconName;
		int anIndex = theCommand.toLowerCase().indexOf(MOUSE_MODE_PREFIX.toLowerCase());
		// This assumes the action name starts with the prefix, so "MouseModeZoom" gives the group
		// "Zoom". A name shorter than the prefix throws here, and initToolBarActions catches and
		// logs it.
		String aSubstring = anIconName.substring(MOUSE_MODE_PREFIX.length());
		if(anIndex >= 0)
		{
			aCommand = aCommand.substring(MOUSE_MODE_PREFIX.length()) + aMouseMode;
		}
		ToolWidget aWidget = new ToolWidget(anIconName, theCommandName, true, theIconNameWithSize,
				new MouseModeChangeListener( itsSeries3DWindowManager, aSubstring));
		return aWidget;
	}
	

	public int getDefaultToolbarHeight()
	{
		// Half the icon size plus the vertical insets plus 10; for example, 32 with zero insets
		// gives 26.
		int aToolbarHeight = FontIconSizeUtils.getPhysicalIconSize()/2;
		return aToolbarHeight + getInsets().top + getInsets().bottom + 10;
	}
	
	/**
	 * ActionListener that updates the mouse mode of the 3D window manager.
	 * 
	 */
	static class MouseModeChangeListener implements ActionListener
	{
		/**
		 * Series3DWindowManager - itsSeries3DWindowManager.
		 */
		private Series3DWindowManager itsSeries3DWindowManager;
		

		/**
		 * String - itsIconName.
		 */
		private String itsIconName;		
		
		/**
		 * Constructor
		 * 
		 * @param the3DWindowManager
		 * @param theIconName
		 */
		public MouseModeChangeListener(Series3DWindowManager the3DWindowManager, String theIconName)
		{
			itsSeries3DWindowManager = the3DWindowManager;
			itsIconName = theIconName;
		}
		
		/**
		 * Constructor
		 * 
		 * @param theSeries3DWindowManager
		 */
		public MouseModeChangeListener( Series3DWindowManager theSeries3DWindowManager)
		{
			itsSeries3DWindowManager = theSeries3DWindowManager;
		}
		
		/**
		 * actionPerformed method.
		 * 
		 * @param theActionEvent
		 */
		public void actionPerformed(ActionEvent theActionEvent)
		{
			// itsIconName is null when the one-argument constructor was used.
			itsSeries3DWindowManager.getMouseModeManager().mouseModeUpdateByGroup(itsIconName);
		}
		
	}
	
	/**
	 * Make the toolbar visible or invisible.
	 * @param theFullScreenMode - if true, full screen mode is being requested
	 */
	public void screenViewingModeChanged(boolean theFullScreenMode) {
		// The toolbar is hidden in full screen, or whenever appToolbarVisible is false.
		final boolean isVisible = ( ! theFullScreenMode ) &&		// not in full screen view
			PreferenceManager.getInstance().getPreferenceAsBoolean("appToolbarVisible", true);
			setVisible(isVisible);
	}

	/**
	 * Rebuilds the toolbar items when a relevant preference changes
	 * @param theKey - the preference key that changed
	 */
	public void preferenceChanged(String theKey) {
		// A rebuild is triggered by a change to iconSize, appToolBar3DWindow or any key ending in
		// ToolBarItems.
		if (theKey.equals("iconSize") || theKey.equals("appToolBar3DWindow") || theKey.endsWith("ToolBarItems") ) {
			initToolBarItems();
		}
	}
	
	/**
	 * Shows the toolbar only while there is a primary study.
	 */
	public void primaryStudyChanged(Study thePrimaryStudy) {
		// This does not consult appToolbarVisible or the full-screen state; whichever callback
		// runs last decides visibility.
		if (thePrimaryStudy == null) {
			setVisible(false);
		} else {
			setVisible(true);
		}
	}
	
	/**
	 * Disposes all resources & un-register the PreferenceChangeListener.
	 *
	 */
	public void dispose()
	{
		if (isDisposed)
		{
			itsLogger.warn("dispose() called multiple times");
		}
		// The listeners are removed before the fields are nulled, because removal needs the
		// managers.
		itsPreferenceManager.removePreferenceChangeListener(this);
		
		if(itsSeries3DWindowManager != null)
		{
			StudyManager aStudyManager = itsSeries3DWindowManager.getStudyManager();
			assert aStudyManager != null;
			aStudyManager.removePrimaryStudyChangeListener(this);
			
			ImageViewerContainer anImageViewerContainer = itsSeries3DWindowManager.getImageViewerContainer();
			assert anImageViewerContainer != null;
			anImageViewerContainer.removeScreenViewChangeListener(this);
			
			// After this, a later dispose skips the study and container listener removal.
			itsSeries3DWindowManager = null;
		}
		removeAll();
		itsPreferenceManager = null;
		isDisposed = true;
	}
	
	public void finalize() throws Throwable
	{
		if (isDisposed == false)
		{
			itsLogger.warn("finalize() called before dipose() called, possible memory leak");
			// This is a fallback for an owner that never called dispose; a warning is logged
			// first.
			dispose();
		}
		super.finalize();
	}

	/**
	 * Overriding setBounds to call wrapButtons which wraps the tool bar buttons when it reaches
	 * the width of the component to which it is added.
	 * @param theXIndex
	 * @param theYIndex
	 * @param theWidth
	 * @param theHeight
	 */
	public void setBounds(int theXIndex, int theYIndex, int theWidth, int theHeight)
	{
		super.setBounds(theXIndex, theYIndex, theWidth, theHeight);
		// Wrapping happens only after setWrapStyle(true).
		if (isWrappingRequired)
		{
			wrapButtons();
		}
	}

	/**
	 * Sets the isWrapping Required.
	 * 
	 * @param isWrap
	 */
	public void setWrapStyle(boolean isWrap)
	{
		isWrappingRequired = isWrap;
	}
	
	/**
	 * Wraps the Buttons if the components crosses the current width.
	 */
	private void wrapButtons()
	{
		// The tree lock keeps the child list stable while it is measured.
		synchronized (getTreeLock())
		{
			int aCurrentWidth = getWidth();
			int aComponentCount = getComponentCount();
			int aSize = getInsets().left;
			int aDefaultHeight = getDefaultToolbarHeight();
			int aHeight = aDefaultHeight + itsFlowLayout.getHgap();
			for (int i = 0; i < aComponentCount; i++)
			{
				Component aComponent = getComponent(i);
				if (aComponent.isVisible())
				{
					// Visible widths accumulate; once the running width reaches the toolbar width,
					// another row is counted and the width restarts at 0.
					aSize += aComponent.getWidth() + itsFlowLayout.getVgap();
				}
				aDefaultHeight = Math.max(aComponent.getHeight(), aDefaultHeight);
				if (aSize >= aCurrentWidth)
				{
					aHeight += (aComponent.getHeight() + itsFlowLayout.getHgap());
					aSize = 0;
				}
			}
			aHeight += itsFlowLayout.getHgap();
			Dimension aDimension = new Dimension(aCurrentWidth, aHeight);
			// Only the preferred size changes; for example, default 26, gap 3 and one wrap on a 30
			// px button gives 26+3+33+3 = 65. The parent layout must honour it.
			setPreferredSize(aDimension);
		}
	}

	/**
	 * A listener class that displays a popup menu for the Toolbar.
	 *
	 */
	private class MenuPopupListener extends MouseAdapter implements ActionListener
	{
		private JPopupMenu itsRightClickPopupMenu;
		
		/**
		 * actionPerformed(ActionEvent) displays the preference menu item based on the menu item selection.
		 * 
		 * @param theActionEvent
		 */
		public void actionPerformed(ActionEvent theActionEvent)
		{
			PreferenceManager prefManager = PreferenceManager.getInstance();

			String aMenuItem = theActionEvent.getActionCommand();

			// This is compared case-insensitively with the item's action command; other items do
			// nothing here.
			if (aMenuItem.equalsIgnoreCase("Hide Application Toolbar"))
			{
				//If user selects Hide from popup menu then store the preference accordingly.
				prefManager.setPreference("appToolbarVisible", false);
			}
		}

		/**
		 * mousePressed(MouseEvent) displays the cmmand menu when the right mouse button is clicked.
		 * 
		 * @param theEvent
		 */
		public void mousePressed(MouseEvent theEvent)
		{

			// The popup appears only when user preferences can be managed and the right button was
			// pressed.
			if (PreferenceMenu.isManageUserPrefAvailable())
			{
				if (SwingUtilities.isRightMouseButton(theEvent))
				{
					// Using Synth for the PopupMenu.
					LookAndFeelManager.setSynthLookAndFeel();

					itsRightClickPopupMenu = new JPopupMenu();
					
					PreferenceMenu aPreferenceMenu = new PreferenceMenu("appToolBar3DWindow");
					// itsSeries3DWindowManager is null after dispose.
					JMenuItem[] aMenuItems = aPreferenceMenu.getMenuItem(itsSeries3DWindowManager.getImageViewerContainer().getImageViewerContentPane());

					if (aMenuItems != null)
					{
						for (int anIndex = 0; anIndex < aMenuItems.length; anIndex++)
						{
							itsRightClickPopupMenu.add(aMenuItems[anIndex]);
						}
					}

					// CommandMenu.aListener receives mouse events from the whole application and
					// is handed this popup.
					Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,
							AWTEvent.MOUSE_EVENT_MASK);
					CommandMenu.aListener.setPopUpMenu(itsRightClickPopupMenu);
					itsRightClickPopupMenu.show(theEvent.getComponent(), theEvent.getX(), theEvent.getY());

					LookAndFeelManager.resetSystemLookAndFeel();

				}
			}
		}
	}
}
