/*
 * Builds a toolbar widget with two parts: a push button that sends the primary study to the
 * integrated third-party applications, and an arrow button that opens a popup of per-application
 * sync choices. Both child buttons share one action listener, which decides what to do by checking
 * which button fired the event. The popup reads two preference strings, one for disabled apps and
 * one for non-auto-sync apps, joined by DELIM, and gives each application a tri-state item; every
 * press on an item writes both strings back. State changes from ThirdPartySyncButtonManager reach
 * thirdPartySyncStateChanged, which looks up the status for this button's own study on the event
 * thread and swaps the push button's icon set.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.client.authentication.ChangeExternalAppsPasswordDialog;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager.ThirdPartySyncState;
import com.torvodor.viewer.command.study.TriStateCheckBoxMenuItem.TristateCheckBoxMenuDecorator;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.integration.voicelink.VoiceLinkController;
import com.torvodor.viewer.integration.xml.ExternalAppsLoginManager;
import com.torvodor.viewer.integration.xml.IntegratedApplicationDefinition;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyResponseConfigurationInstanceManager;
import com.torvodor.viewer.remote.client.ThirdPartyApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.thirdpartyintegration.ThirdPartyResponseDialog;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.CustomPopUpMenu;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This button is used to launch a configured thirdparty application. These are
 * configured in other settings
 */

public class ThirdPartySyncButton extends ToolButton implements
    ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener {

    private static final long serialVersionUID = 3301691780450757985L;

    private static Logger itsLogger = Logger.getLogger(ThirdPartySyncButton.class);

    private ImageViewerContainer itsImageViewerContainer;
    /**
     * Last state accepted by setButtonState; it stays null until the first non-null call.
     */
    private ThirdPartySyncState itsButtonState;
    /**
     * Identifies the study whose sync status this button shows; while it is null, state-change
     * callbacks do nothing.
     */
    private ThirdPartySyncButtonKey itsButtonKey;

    /**
     * Base pixel size for all sizes here: the push icon is this minus 6, the arrow is a quarter
     * minus 2, the widget width is this plus a quarter, and the popup offset uses it too.
     */
    private int itsPhysicalIconSize;

    private JButton itsPushButton;

    private JButton itsArrowButton;

    private static final String THIRD_PARTY_SYNC_TOOLTIP = "Synchronize with Third Party Application";
    private static final String SYNC_SVGT_TEMPLATE ="toolbar/3rdPartySynch.svgt";
    private static final String SYNCHED_SVGT_TEMPLATE ="toolbar/3rdPartySynched.svgt";
    private static final String THIRD_PARTY_SEL_TOOLTIP = "3rd Party Application Selection";

    private static final String CTRL_NAME = "ThirdPartySyncButton";
    private static final String VOICELINK = "voicelink";
    /**
     * Separator for the app names stored in both preference strings; String.split treats it as a
     * regex, but it has no metacharacters, so it matches literally.
     */
    private static final String DELIM = "/;/";
    
    private static String DEFAULT_CHANGE_PASSWORD_ICON = "change_password.png";
    /**
     * Icons are loaded once when the class loads and are shared by every instance; the
     * change-password item switches between the default and roll-over icons on hover.
     */
    public static Icon itsDefaultChangePasswordIcon = ImageLoader
        .getImageIcon(DEFAULT_CHANGE_PASSWORD_ICON);
    private static String CHANGE_PASSWORD_ROLL_OVER_ICON = "change_password_roll_over.png";
    public static Icon itsChangePasswordRollOverIcon = ImageLoader
        .getImageIcon(CHANGE_PASSWORD_ROLL_OVER_ICON);
    
    private static String DEFAULT_CHECKBOX_ICON = "checkBox.png";
    
    private static String CHECKBOX_SELECTED_ICON = "checkBox_selected.png";
    
    private static String CHECKBOX_SELECTED_HOVER_ICON = "checkBox_hoverAndSelected.png";
    
    private static String DEFAULT_CHECKBOX_HOVER_ICON = "checkBox_hover.png";
    
    /**
     * Shared checkbox icons, public so that other classes can use them.
     */
    public static Icon itsDefaultCheckboxIcon = ImageLoader
        .getImageIcon(DEFAULT_CHECKBOX_ICON);
    public static Icon itsCheckboxSelectedIcon = ImageLoader
        .getImageIcon(CHECKBOX_SELECTED_ICON);
    public static Icon itsDefaultCheckboxHoverIcon = ImageLoader
        .getImageIcon(DEFAULT_CHECKBOX_HOVER_ICON);
    public static Icon itsCheckboxSelectedHoverIcon = ImageLoader
        .getImageIcon(CHECKBOX_SELECTED_HOVER_ICON);

    /**
     * Action listener that performs the ThirdParty function
     */
    private ThirdPartySyncActionListener itsThirdPartySyncActionListener = new ThirdPartySyncActionListener();

    public ThirdPartySyncButton(ImageViewerContainer theImageViewerContainer) {
        // Uses the platform's physical icon size as the base size.
        this(theImageViewerContainer, FontIconSizeUtils.getPhysicalIconSize());
    }

    /**
     * With theIconSize 32, the push icon is 26, the arrow is 32/4-2 = 6, and the widget is 32+8 =
     * 40 wide and 32 high.
     */
    public ThirdPartySyncButton(ImageViewerContainer theImageViewerContainer, int theIconSize) {
        super();
        itsImageViewerContainer = theImageViewerContainer;
        itsPhysicalIconSize = theIconSize;

        // Subtracting 6 leaves a margin between the icon and the rounded frame drawn in
        // paintBorder.
        final Map<IconState, Icon> aIconMap = LoadImages.getIconMap(SYNC_SVGT_TEMPLATE, itsPhysicalIconSize - 6);

        itsPushButton = WidgetFactory.getInstance().getJButton(aIconMap);
        itsPushButton.setName(THIRD_PARTY_SYNC_TOOLTIP);
        itsPushButton.setToolTipText(THIRD_PARTY_SYNC_TOOLTIP);
        // The same listener instance goes on both child buttons; actionPerformed compares the
        // event source to tell them apart.
        itsPushButton.addActionListener(itsThirdPartySyncActionListener);

        // The drop down arrow is a second button
        // placed side by side with the push button
        final ArrowIcon theArrowIcon = new ArrowIcon(ArrowIcon.Orientation.DOWN, (itsPhysicalIconSize / 4) - 2);
        // White fill so the arrow stands out against the dark gray background painted in
        // paintComponent.
        theArrowIcon.setFillColor(Color.WHITE);
        itsArrowButton = WidgetFactory.getInstance().getJButton(theArrowIcon);
        itsArrowButton.addActionListener(itsThirdPartySyncActionListener);
        itsArrowButton.setToolTipText(THIRD_PARTY_SEL_TOOLTIP);
        itsArrowButton.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));

        // The extra quarter of width is the EAST strip that the arrow button takes in the
        // BorderLayout.
        final int aWidth = itsPhysicalIconSize + (itsPhysicalIconSize / 4);
        final int aHeight = itsPhysicalIconSize;

        // Setting size, minimum, maximum and preferred to the same value stops layout managers
        // from stretching or shrinking the widget.
        setSize(aWidth, aHeight);
        setMaximumSize(new Dimension(aWidth, aHeight));
        setMinimumSize(new Dimension(aWidth, aHeight));
        setPreferredSize(new Dimension(aWidth, aHeight));

        setLayout(new BorderLayout());
        add(itsPushButton, BorderLayout.CENTER);
        add(itsArrowButton, BorderLayout.EAST);
        setName(CTRL_NAME);

        // The listener is also added to this component, but actionPerformed only acts when the
        // source is the push or arrow button, so events fired by this component match neither
        // branch.
        addActionListener(itsThirdPartySyncActionListener);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(Graphics theGraphics) {
        // Set up Graphics2D context to draw anti-aliased.
        Graphics2D aG2d = (Graphics2D) theGraphics;
        aG2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // draw inner background roundrect , the border roundrect will be drawn
        // from paintBorder
        aG2d.setColor(Color.DARK_GRAY);
        // Fills the whole bounds with arcs of 10; the light border drawn later uses arcs of 8 and
        // sits on top of this fill.
        aG2d.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);

        // Called after the background fill, so anything the superclass paints lands on the dark
        // rounded rectangle.
        super.paintComponent(theGraphics);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.JComponent#paintBorder(java.awt.Graphics)
     */
    @Override
    protected void paintBorder(Graphics theGraphics) {

        Graphics2D aG2d = (Graphics2D) theGraphics;
        aG2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // draw outer border roundrect with light grey
        aG2d.setColor(Color.LIGHT_GRAY);
        // The width and height are reduced by 1 so the one-pixel outline stays inside the
        // component bounds.
        aG2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
    }

    /**
     * Sends mouse listeners to the push button only, so neither the arrow button nor this
     * component receives them; a call made before itsPushButton is assigned adds nothing.
     */
    public void addMouseListener(MouseListener theListener) {
        if (itsPushButton != null) {
            itsPushButton.addMouseListener(theListener);
        }
    }

    public ImageViewerContainer getAssociatedImageViewerContainer() {
        return itsImageViewerContainer;
    }

    public void refreshUI() {
        // Reapplies the UI delegate after setButtonState has changed the icons.
        updateUI();
    }

    /**
     * Action listener for the widget.
     */
    private class ThirdPartySyncActionListener implements ActionListener {
        public void actionPerformed(ActionEvent theEvent) {
            if (theEvent.getSource() == itsPushButton) {
                // A push publishes the current study context; see publishStudyContext for the
                // cases in which nothing is sent.
                publishStudyContext(itsImageViewerContainer.getStudyManager());
            } else if (theEvent.getSource() == itsArrowButton	&& itsImageViewerContainer != null) {
                // Switches to the Synth look and feel before the popup is built, so the popup is
                // created under it.
                LookAndFeelManager.setSynthLookAndFeel();
                JButton aButton = (JButton) theEvent.getSource();
                // Building the popup also shows it, because the constructor calls initGUI, which
                // calls show when at least one application row was added.
                ThirdPartySyncPopUpMenu aPopupMenu = new ThirdPartySyncPopUpMenu(aButton);

                // Adds the shared CommandMenu listener for all AWT mouse events, then gives it
                // this popup; this runs again on every arrow press.
                Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);				
                CommandMenu.aListener.setPopUpMenu(aPopupMenu);					
            }
        }
    }

    /**
     * Maps the two preference lists to a start state. Not in either list gives SELECTED. Only in
     * the non-auto list gives MANUAL. In the disabled list gives NOT_SELECTED, whatever the other
     * list holds. For example, an app in both lists starts NOT_SELECTED.
     */
    private TriStateCheckBoxMenuItem.State getInitialState(
        List<String> theAppPref,
        List<String> theListofNonAutoSyncAppsPref, String theAppName) {
        TriStateCheckBoxMenuItem.State anInitialState = TriStateCheckBoxMenuItem.State.MANUAL;
        if (!theAppPref.contains(theAppName)
            && !theListofNonAutoSyncAppsPref.contains(theAppName)) {
            anInitialState = TriStateCheckBoxMenuItem.State.SELECTED;
        } else if (!theAppPref.contains(theAppName)
            && theListofNonAutoSyncAppsPref.contains(theAppName)) {
            anInitialState = TriStateCheckBoxMenuItem.State.MANUAL;
        } else if (theAppPref.contains(theAppName)) {
            anInitialState = TriStateCheckBoxMenuItem.State.NOT_SELECTED;
        }
        return anInitialState;
    }

    /**
     * Change the current state of the widget
     * 
     * @param theIconState
     */
    public synchronized void setButtonState(ThirdPartySyncState theIconState) {

        // A null state is ignored, so the previous state and icon stay as they were.
        if (theIconState == null) {
            return;
        }

        String aSvgTemplateName = null;
        
        // Only OWNS_SYNC gets the synched template; every other state, DISABLED included, uses the
        // plain sync template.
        if(theIconState == ThirdPartySyncState.OWNS_SYNC){
        	itsLogger.info("setButtonState OWNS_SYNC");
        	aSvgTemplateName = SYNCHED_SVGT_TEMPLATE;
        }
        else{
        	itsLogger.info("setButtonState DOES_NOT_OWNS_SYNC");
        	aSvgTemplateName = SYNC_SVGT_TEMPLATE;
        }
        
        // DISABLED turns off only the push button; the arrow button stays enabled, so the
        // selection menu can still be opened.
        itsPushButton.setEnabled(theIconState != ThirdPartySyncState.DISABLED);
        
        // Save current state
        itsButtonState = theIconState;
        
        // Loads the icons at the same size the constructor used, so swapping the state does not
        // resize the icon.
        final Map<IconState, Icon> aIconMap = LoadImages.getIconMap(aSvgTemplateName, itsPhysicalIconSize - 6);
        
        WidgetUtils.setIconStates(itsPushButton, aIconMap);
    }

    /**
     * Get the button state.
     */
    public ThirdPartySyncState getButtonState() {
        return itsButtonState;
    }

    /**
     * Callback executed when the Third Party Sync state changes for a
     * particular study
     */
    public void thirdPartySyncStateChanged(String theStudyInstanceUID,
                                           ThirdPartySyncState theButtonState) {
        // The incoming UID and state are not used; the status is fetched again for this button's
        // own study, so a notice about another study only repaints the current status.
        Runnable runnable = new Runnable() {
            public void run() {
                if (itsButtonKey != null) {
                    ThirdPartySyncState aThirdPartySyncButtonStatus = ThirdPartySyncButtonManager.getInstance().getThirdPartySyncButtonStatus(itsButtonKey.getStudyInstanceUID());
                    setButtonState(aThirdPartySyncButtonStatus);
                    ThirdPartySyncButton.this.refreshUI();
                }
            }
        };

        try {
            // Posts the update to the Swing event thread, because setButtonState and refreshUI
            // change Swing components.
            SwingUtilities.invokeLater(runnable);
        } catch (Exception anException) {
            itsLogger.warn("Error while setting the third party sync button status.", anException);
        }
    }

    public void setButtonKey(ThirdPartySyncButtonKey theThirdPartySyncButtonKey) {
        this.itsButtonKey = theThirdPartySyncButtonKey;
    }
    
    /**
     * Popup with one row per application; its constructor builds the rows and shows the popup at
     * once.
     */
    public class ThirdPartySyncPopUpMenu extends CustomPopUpMenu{
    	private static final long serialVersionUID = 7238235850072171803L;
    	private JButton itsButton;
    	
    	public ThirdPartySyncPopUpMenu(JButton theButton) {
    		itsButton = theButton;
    		initGUI();
    	}
    	
    	@Override
    	public void setVisible(boolean theState) {
    		super.setVisible(theState);
    	}
    	
    	
    	@Override
    	public void menuSelectionChanged(boolean theIsIncluded) {
    		// For a JMenu invoker, the submenu's visibility follows the selection flag. For a root
    		// popup that is deselected while it does not own focus, setVisible(true) keeps it
    		// open, so closing it depends on an explicit setVisible(false), such as the one in the
    		// manage item's handler.
    		Object invoker = getInvoker();

    		if (invoker instanceof JMenu) {
    			JMenu menu = (JMenu) invoker;
    			if (theIsIncluded) {    				
    				menu.setPopupMenuVisible(true);
    			} else {
    				menu.setPopupMenuVisible(false);
    			}
    		}

    		boolean isPopupMenu = invoker != null && !(invoker instanceof JMenu);

    		// Keep the root popup menu visible when it is deselected
    		// while it does not own the focus.
    		if (isPopupMenu && !theIsIncluded && !isFocusOwner()) {
    			setVisible(true);
    		}
    	}
    	    	
    	@Override
    	public void show(Component theInvoker, int theX, int theY) {
    		super.show(theInvoker, theX, theY);
    	}
    	
    	@Override
    	public boolean isVisible() {    		
    		return super.isVisible();
    	}
    	
    	public void initGUI() {
    		// Set when at least one application row is added; the popup is shown only then, so the
    		// manage-configuration entry alone never opens it.
    		boolean anPopupMenu = false;
    		TriStateCheckBoxMenuItem.State anInitialState;
    		try {
    			//content pane
    			GridBagLayout thisLayout = new GridBagLayout();

    			setLayout(thisLayout);			
    			
    			// Grid rows start at 1 and go up by one for each added component, which stacks the
    			// items vertically.
    			int anIndex = 1;
    			List<String> anAppPref = getUserPref();	
    			List<String> aListofNonAutoSyncAppsPref = getListofNonAutoSyncAppsPref();
    			PreferenceManager aPrefManager = PreferenceManager.getInstance();
    			// The VoiceLink row needs both the privilege and availability; the Boolean is
    			// checked for null before it is unboxed in the condition.
    			final boolean aHasPrivilege = aPrefManager.hasPrivilege("vw.canusevoicelink");
    			final StudyManager aStudyManager = itsImageViewerContainer.getStudyManager();    				

    			final Boolean aVoiceLinkApplicationAvailable = VoiceLinkController.getInstance().isAvailable(aStudyManager.getBaseUrl());
    			if( aVoiceLinkApplicationAvailable != null && aHasPrivilege && aVoiceLinkApplicationAvailable) {
    				String anAppName = VoiceLinkController.getInstance().getAppName(aStudyManager.getBaseUrl());
    				if(anAppName != null) {
    					// The VoiceLink state and preferences use the VOICELINK constant as the
    					// key, while the row label comes from the controller's app name.
    					anInitialState = getInitialState(anAppPref, aListofNonAutoSyncAppsPref,VOICELINK);
    					TriStateCheckBoxMenuItem aCBMenu = 	new TriStateCheckBoxMenuItem(anAppName, anInitialState);			
    					addMouseActionToMenuItem(aCBMenu, VOICELINK, anAppPref,aListofNonAutoSyncAppsPref);
    					add(aCBMenu, new GridBagConstraints(0, anIndex, 6, 1, 0, 0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
    					anIndex++;
    					anPopupMenu = true;
    				}
    			}

    			// Each configured application gets a row labeled and keyed by its map key, in the
    			// map's iteration order.
    			Map<String, IntegratedApplicationDefinition> anApps = StudyContextPublisher.getInstance().getApplications();
    			Map<String, IntegratedApplicationDefinition> anExternalApps = new HashMap<String, IntegratedApplicationDefinition>();
    			
    			if (anApps != null) {
    				Iterator<Map.Entry<String, IntegratedApplicationDefinition>> anIterator = anApps.entrySet().iterator();
    				boolean isEnableCheckPasswordMenu = false;
    				while (anIterator.hasNext()) {
    					Map.Entry<String, IntegratedApplicationDefinition> aConfigApp = anIterator.next();    					
    					String appName = aConfigApp.getKey();
    					IntegratedApplicationDefinition anApplication = aConfigApp.getValue(); 		
    					// Apps that have output enabled, a valid type and stored login data are
    					// gathered for the change-password dialog; any one of them turns on the
    					// Change Password entry.
    					if(isExternalAppsConfigured(anApplication) && isAuthDataAvailable(anApplication)){
    						anExternalApps.put(appName, anApplication);
    						isEnableCheckPasswordMenu = true;
    					}

    					// The row's start state comes from the same two lists that its mouse
    					// handler later changes and saves.
    					anInitialState = getInitialState(anAppPref,aListofNonAutoSyncAppsPref,appName);
    					TriStateCheckBoxMenuItem aCBMenu = new TriStateCheckBoxMenuItem(appName, anInitialState);        					        					
    					addMouseActionToMenuItem(aCBMenu, appName, anAppPref,aListofNonAutoSyncAppsPref);        					
    					add(aCBMenu, new GridBagConstraints(0, anIndex, 6, 1, 0, 0,
    							GridBagConstraints.CENTER, GridBagConstraints.BOTH,
    							new Insets(1, 1, 1, 1), 0, 0));    		        					
    					anIndex++;	
    					anPopupMenu = true;
    				}

    				// The separator and Change Password entry follow the application rows, and
    				// only when at least one app qualified.
    				if(isEnableCheckPasswordMenu){
    					JSeparator aSeparator = new JSeparator();
    					add(aSeparator, new GridBagConstraints(0, anIndex, 6, 1, 0, 0,
    			    			 	GridBagConstraints.CENTER, GridBagConstraints.BOTH,
    			    			 	new Insets(1, 1, 1, 1), 0, 0));
    					anIndex++;
    					JMenuItem aMenuItem = new JMenuItem("Change Password", itsDefaultChangePasswordIcon);
        				add(aMenuItem, new GridBagConstraints(0, anIndex, 6, 1, 0, 0,
        						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        						new Insets(1, 1, 1, 1), 0, 0));				        				
    					addMouseActionToMenuItem(aMenuItem,anExternalApps);
    				}
    			}
    				
    			// Option at the bottom of the menu to launch the Third 
    			// Party Application Configuration Table in a Dialog
    			JPanel aPanel = new JPanel(new GridBagLayout());
    			// The separator and the manage item go in a nested panel, which is added as one
    			// row of the popup.
    			JSeparator aSeparator = new JSeparator(); 
    			// Skips a row index; GridBagLayout does not reserve space for rows that hold no
    			// component, so no gap shows.
    			anIndex++;
    			List<ThirdPartyApplication> aResponseConfigurationFromServer = ThirdPartyResponseConfigurationInstanceManager.getUserConfigurationInstance().getResponseConfigurationFromServer();
    			// The manage entry is shown only when the server returns at least one response
    			// configuration.
    			if(aResponseConfigurationFromServer !=null && !aResponseConfigurationFromServer.isEmpty()){
	    			aPanel.add(aSeparator, new GridBagConstraints(0, 0, 6, 1, 0, 0,
					 	GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					 	new Insets(1, 1, 0, 1), 0, 0));
	    			
	    			JMenuItem aThirdPartyMenuItem = new JMenuItem("Manage Third Party Application Configuration");
					aPanel.add(aThirdPartyMenuItem, new GridBagConstraints(0, 1, 6, 1, 0, 0,
						GridBagConstraints.EAST, GridBagConstraints.BOTH,
						new Insets(1, 1, 1, 1), 0, 0));
					
					
					add(aPanel, new GridBagConstraints(0, anIndex, 6, 1, 0, 0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(1, 1, 1, 1), 0, 0));

					aThirdPartyMenuItem.addMouseListener(new MouseListener() {
						
						public void mousePressed( MouseEvent evt ) {
							// Hides the popup before the configuration dialog opens.
							ThirdPartySyncPopUpMenu.this.setVisible(false);								
							ThirdPartyResponseDialog.showDialog(null, null, null, null);
						}

						public void mouseClicked( MouseEvent evt ) {

						}

						public void mouseReleased( MouseEvent evt ) {

						}

						public void mouseEntered( MouseEvent evt ) {

						}

						public void mouseExited( MouseEvent evt ) {

						}
					});
    			}

    			if (anPopupMenu) {
    				// Places the popup one icon size left of the arrow button's origin and one
    				// icon size below it; at 32 that is (-32, 32).
    				show(itsButton, -itsPhysicalIconSize, itsPhysicalIconSize);
    			}        			

    		} catch (Exception anException) {
    			// An exception while building is logged with its message only; if it happens
    			// before show, the popup is not displayed.
    			itsLogger.warn("Error while creating the Pop up Menu."+ anException.getMessage());
    		}        		
    	}
    	
    }
    
    /**
     * True only for a non-null definition that has a valid type and whose enableOutput equals
     * "true", ignoring case.
     */
    protected boolean isExternalAppsConfigured( IntegratedApplicationDefinition theApplicationDefinition ) { 
		
        if( theApplicationDefinition != null ) { 
        	return theApplicationDefinition.hasValidApplicationType() && "true".equalsIgnoreCase(theApplicationDefinition.getEnableOutput());
        	
        } else { 
            return false;
        }
	}
    
    private boolean isAuthDataAvailable(IntegratedApplicationDefinition theApplicationDefinition){
    	// Stored login data is looked up by the server URL from the study locator together with
    	// the app's external code.
    	final String aServerURL = itsImageViewerContainer.getStudyLocator().getServerURL();
    	final ExternalAppsLoginManager anInstance = ExternalAppsLoginManager.getInstance();
        final String anExternalAppCode = anInstance.getExternalAppCode(theApplicationDefinition);
        // A definition with a null or empty external code counts as having no login data.
        if(!StringUtils.isNullOrEmpty(anExternalAppCode)){
        	return anInstance.isAuthDataAvailable(aServerURL, anExternalAppCode);
        }
        else{
        	return false;
        }
    }
    
    /**
     * Reads the disabled-apps preference and keeps each entry that contains "voicelink" or is a
     * configured app key. For example, "voicelink/;/AppA/;/Old" with only AppA configured gives
     * [voicelink, AppA], so Old is dropped at the next save.
     */
    private List<String> getUserPref(){
    	Map<String, IntegratedApplicationDefinition> anApps = StudyContextPublisher.getInstance().getApplications();
    	//get the user preferences
    	final PreferenceManager aPrefManager = PreferenceManager.getInstance();    	
        final String aPrefVal = aPrefManager.getPreference("thirdPartyAppsDisabled");
        List<String> anAppPrefs = new ArrayList<String>();
        // A null or blank preference gives an empty ArrayList; the list must be mutable, because
        // the item handlers add to it and remove from it.
        if(aPrefVal == null || aPrefVal.trim().isEmpty()){
        	return anAppPrefs;
        }
        String[] aPreferences = aPrefVal.split(DELIM);
        for(String aPref : aPreferences){
        	if(aPref.contains(VOICELINK) || (anApps != null && anApps.containsKey(aPref)))
        		anAppPrefs.add(aPref);
        }
        
        return anAppPrefs;
    }
    
    /**
     * Parses the non-auto-sync preference with the same filter rule as getUserPref.
     */
    private List<String> getListofNonAutoSyncAppsPref(){
    	Map<String, IntegratedApplicationDefinition> anApplicationList = StudyContextPublisher.getInstance().getApplications();
    	final PreferenceManager aPrefManager = PreferenceManager.getInstance();    	
        final String aPrefVal = aPrefManager.getPreference("thirdPartyAppsInNonAutoSync");
        List<String> anAppPrefsList = new ArrayList<String>();
        if(aPrefVal == null || aPrefVal.trim().isEmpty()){
        	return anAppPrefsList;
        }
        
        String[] aPreferences = aPrefVal.split(DELIM);
        for(String aPref : aPreferences){
        	if(aPref.contains(VOICELINK) || (anApplicationList != null && anApplicationList.containsKey(aPref)))
        		anAppPrefsList.add(aPref);
        }
        
        return anAppPrefsList;
    }
    
    /**
     * Joins the list with DELIM and saves it; [A, B] becomes "A/;/B", and an empty list saves an
     * empty string.
     */
    private void setNonAutoSyncUserPref(List<String> theListofNonAutoSyncAppsPref){

    	String aPrefStr = "";
    	if(theListofNonAutoSyncAppsPref.size() > 0){            	
    		for (Iterator<String> anIter = theListofNonAutoSyncAppsPref.iterator();anIter.hasNext();) {
    			String anItem = anIter.next();
    			if (!aPrefStr.isEmpty()){
    				aPrefStr = aPrefStr + DELIM;				
    			}              		              		
    			aPrefStr = aPrefStr + anItem;
    		}            	
    	}
    	final PreferenceManager aPrefManager = PreferenceManager.getInstance();
    	aPrefManager.setPreference("thirdPartyAppsInNonAutoSync", aPrefStr, true);

    }
    
    /**
     * Joins and saves the disabled-apps list in the same format that getUserPref reads back.
     */
    private void setUserPref(List<String> theDisabledItems){
    	
    	String aPrefStr = "";
    	if(theDisabledItems.size() > 0){            	
    		for (Iterator<String> anIter = theDisabledItems.iterator();anIter.hasNext();) {
    			String anItem = anIter.next();
    			if (!aPrefStr.isEmpty()){
    				aPrefStr = aPrefStr + DELIM;				
    			}              		              		
    			aPrefStr = aPrefStr + anItem;
    		}            	
    	}
    	final PreferenceManager aPrefManager = PreferenceManager.getInstance();
    	aPrefManager.setPreference("thirdPartyAppsDisabled", aPrefStr, true);
    	
    }
   
    /**
     * Handler for the Change Password entry; it receives the apps gathered in initGUI.
     */
    private void addMouseActionToMenuItem(JMenuItem theMenu,final Map<String, IntegratedApplicationDefinition> theExternalApps) {
        theMenu.addMouseListener(new MouseListener() {
            
            public void mousePressed( MouseEvent theEvent ) {
            	
            	// Opens the dialog on press, with no parent, for the collected apps and the
            	// current server URL; an empty map only logs a warning.
            	if(!theExternalApps.isEmpty()){
            		final String aServerURL = itsImageViewerContainer.getStudyLocator().getServerURL();
                	ChangeExternalAppsPasswordDialog aChangePassword = new ChangeExternalAppsPasswordDialog(null, theExternalApps, aServerURL);
                    aChangePassword.setVisible(true);
            	}else{
            		itsLogger.warn("No External Applicaitons are configured ");
            	}
            	
            }

            public void mouseClicked( MouseEvent theEvent ) {

            }

            public void mouseReleased( MouseEvent theEvent ) {
            	JMenuItem aMenuItem = (JMenuItem) theEvent.getSource();
                // Rollover is turned off and the icon is swapped by hand: the roll-over icon on
                // enter, the default icon on exit or release.
                aMenuItem.setRolloverEnabled(false);
                aMenuItem.setIcon(itsDefaultChangePasswordIcon);
            }

            public void mouseEntered( MouseEvent evt ) {
            	JMenuItem aMenuItem = (JMenuItem) evt.getSource();
                aMenuItem.setRolloverEnabled(false);
                aMenuItem.setIcon(itsChangePasswordRollOverIcon);
            }

            public void mouseExited( MouseEvent evt ) {
            	JMenuItem aMenuItem = (JMenuItem) evt.getSource();
                aMenuItem.setRolloverEnabled(false);
                aMenuItem.setIcon(itsDefaultChangePasswordIcon);
            }
        });
    }
    
    /**
     * Every row of one popup receives the same two list instances, so each press changes the
     * shared lists and saves both preferences in full.
     */
    private void addMouseActionToMenuItem(TriStateCheckBoxMenuItem theMenu, final String theAppname,
    		final List<String> theAppPref,
    		final List<String> theListofNonAutoSyncAppsPref) {
    	theMenu.addMouseListener(new MouseListener() {
    		public void mousePressed( MouseEvent theEvent ) {
    			TriStateCheckBoxMenuItem aMenuItem = (TriStateCheckBoxMenuItem) theEvent.getSource();
    			if (aMenuItem.getModel() instanceof TristateCheckBoxMenuDecorator) {
    				TristateCheckBoxMenuDecorator aModel = (TristateCheckBoxMenuDecorator) aMenuItem
    						.getModel();
    				// The state read after advancing decides how both lists are updated.
    				aModel.nextState();
    				
					TriStateCheckBoxMenuItem.State aState= aModel.getState();
					// After this step the disabled list contains the app only when the state is
					// NOT_SELECTED, and the non-auto list only when it is MANUAL; SELECTED removes
					// the app from both. For example, moving to MANUAL removes the app from the
					// disabled list and adds it to the non-auto list.
					if((!theAppPref.contains(theAppname) ) && ( TriStateCheckBoxMenuItem.State.NOT_SELECTED == aState)){
						theAppPref.add(theAppname);
					}
					else{
						theAppPref.remove(theAppname);
					}

					if((!theListofNonAutoSyncAppsPref.contains(theAppname) ) && ( TriStateCheckBoxMenuItem.State.MANUAL == aState)){
						theListofNonAutoSyncAppsPref.add(theAppname);
					}
					else{
						theListofNonAutoSyncAppsPref.remove(theAppname);												
					}
					// Both preferences are written on every press, even when only one of the lists
					// changed.
					setNonAutoSyncUserPref(theListofNonAutoSyncAppsPref);
	                setUserPref(theAppPref);
    			}    			
    		}

    		public void mouseClicked( MouseEvent theEvent ) {

    		}		    		

    		public void mouseEntered( MouseEvent evt ) {   			
    			TriStateCheckBoxMenuItem aMenuItem = (TriStateCheckBoxMenuItem) evt.getSource();
				// After the rollover flag changes, the icon is set again from the current state,
				// so the hover look matches the item's state.
				aMenuItem.setRolloverEnabled(true);
    			if (aMenuItem.getModel() instanceof TristateCheckBoxMenuDecorator) {
					TristateCheckBoxMenuDecorator aModel = (TristateCheckBoxMenuDecorator) aMenuItem
							.getModel();
					aMenuItem.setIcon(aMenuItem.getIconBasedOnState(aModel.getState()));
				}    			
    		}

    		public void mouseExited( MouseEvent evt ) {    			
    			TriStateCheckBoxMenuItem aMenuItem = (TriStateCheckBoxMenuItem) evt.getSource();
    			// Clears the rollover flag and sets the state icon again when the pointer leaves.
    			aMenuItem.setRolloverEnabled(false);
				if (aMenuItem.getModel() instanceof TristateCheckBoxMenuDecorator) {
					TristateCheckBoxMenuDecorator aModel = (TristateCheckBoxMenuDecorator) aMenuItem
							.getModel();
					aMenuItem.setIcon(aMenuItem.getIconBasedOnState(aModel.getState()));
				}

    		}

			public void mouseReleased(MouseEvent theEvent) {				
			}
    	});
    }
    
    /**
     * Does nothing when the manager is null or has no primary study. Otherwise it first notifies
     * the integration manager, then runs VoiceLink against the study window manager; a missing
     * content pane skips only the VoiceLink step and logs a warning.
     */
    public void publishStudyContext(StudyManager theStudyManager) {
        if (theStudyManager != null) {
            Study aPrimaryStudy = theStudyManager.getPrimaryStudy();

            if (aPrimaryStudy != null) {
                // For Notifying the Conformance Integration components about the Study Open Event.
                ThirdPartySyncButtonManager.getInstance().publishStudyOpenEventtoThirdParty(theStudyManager, aPrimaryStudy);

                // VoiceLink is built from the primary study and runs only when a content pane is
                // present.
                VoiceLink aVoiceLink = new VoiceLink(aPrimaryStudy);
                ImageViewerContentPane anImageViewerContentPane = itsImageViewerContainer.getImageViewerContentPane();
                if (anImageViewerContentPane != null) {
                    aVoiceLink.execute(anImageViewerContentPane.getStudyWindowManager());
                } else {
                    itsLogger.warn("Invalid Content Pane.");
                }
            }
        }
    }
}
