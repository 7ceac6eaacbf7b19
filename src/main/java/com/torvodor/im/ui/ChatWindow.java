package com.torvodor.im.ui;

import com.torvodor.im.model.IMUser;
import com.torvodor.im.model.IMUserStatus;
import com.torvodor.im.ui.actions.CloseChatPanel;
import com.torvodor.im.xmpp.XMPPMessageEvent;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The window for chatting with multiple users over IM as tabs.
 */
public class ChatWindow extends IMWindow
{
	private static final long serialVersionUID = 1L;
	private JLabel itsTitleLabel = null;
    private JTabbedPane itsTabbedChatWindow;
    private Map<String, ChatSessionPanel> itsIMChatSessionPanel;
    private ImageIcon itsTabCloseIcon, itsTabCloseRolloverIcon;
    private IMClient itsIMClient;
    private CloseChatPanel itsCloseChatPanelAction;

    
    /* --------------------
     * Constructors
     * --------------------
     */
    /**
     * Constructor
     */
    public ChatWindow(IMClient theIMClient)
    {
    	itsIMClient = theIMClient;
        // initGUI must run first because it creates itsTabbedChatWindow. If it throws, the
        // exception is only printed and the pane can stay null, which is why setUserStatus checks
        // for null.
        initGUI();
        // Closing the frame only hides it, so the open sessions survive.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        itsCloseChatPanelAction = new CloseChatPanel(this);
        // Keyed by user id. Insertion order is kept.
        itsIMChatSessionPanel = new LinkedHashMap<String, ChatSessionPanel>();

        itsTitleLabel = new JLabel();
        itsTitleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
        setLeftTitleTextPanel(itsTitleLabel);

        // Set the tab button images        
        itsTabCloseIcon = ImageLoader.getImageIcon("dashboard_tab_close_button.gif");
        // The 16x16 close button holds the icon scaled to 12x12.
        itsTabCloseIcon.setImage(itsTabCloseIcon.getImage().getScaledInstance(12, 12, Image.SCALE_SMOOTH));
        itsTabCloseRolloverIcon = ImageLoader.getImageIcon("dashboard_tab_close_over_button.gif");
        itsTabCloseRolloverIcon.setImage(itsTabCloseRolloverIcon.getImage().getScaledInstance(12, 12, Image.SCALE_SMOOTH));
        getWindowIconButton().setIcon(LoadImages.getImage("im/icon_IMClient.svg", 20));
        
        // Runs after initGUI's setSize, so saved bounds replace the default 673x429.
        restoreSavedWindowBounds();
    }

    /**
     * Get the chat panel for the specified user
     */
    public ChatSessionPanel getChatSessionPanel(IMUser theUser)
    {
        return itsIMChatSessionPanel.get(theUser.getUserId());
    }

    /**
     * Get the chat panel for the specified user id
     */
    public ChatSessionPanel getChatSessionPanel(String theUser)
    {
        return itsIMChatSessionPanel.get(theUser);
    }
    
    /**
     * Set user status
     */
    public void setUserStatus(ChatSessionPanel thePanel, IMUserStatus theIMUserStatus)
    {
    	if (thePanel != null && itsTabbedChatWindow != null) {
	    	int aIndexOfComponent = itsTabbedChatWindow.indexOfComponent(thePanel);
	    	if (aIndexOfComponent > -1) {
	    		Component aTabComponentAt = itsTabbedChatWindow.getTabComponentAt(aIndexOfComponent);
	    		if (aTabComponentAt instanceof TabRenderer) {
	    			TabRenderer aTabRenderer = (TabRenderer)aTabComponentAt;
	    			aTabRenderer.setIcon(IMUserStatus.getUserStatusIcon(theIMUserStatus));
	    		}
	    	}
    	}
    }

    /**
     * Save window size before disposing
     */
    @Override
    public void dispose() 
    {
    	// Bounds are saved before super.dispose while the frame still has them.
    	saveWindowBounds();
    	setVisible(false);
    	super.dispose();
    }

    /**
     * Show chat panel for specified user. Create a chat panel
     * for the user if one does not exist.
     */
    public void showChatWindow(IMUser theUser, XMPPMessageEvent theEventObject)
    {
        assert theUser != null;
        String aUserId = theUser.getUserId();
        assert aUserId != null;
        
        ChatSessionPanel aChatSession = itsIMChatSessionPanel.get(aUserId);
        TabRenderer aTabRenderer = null;
        if (aChatSession == null)
        {
            aChatSession = new ChatSessionPanel(theUser, itsIMClient, this);
            itsTabbedChatWindow.addTab(aUserId, aChatSession);
            aTabRenderer = createTabRenderer(theUser);
            // addTab appends, so getTabCount()-1 is the new tab's index. Adding to an empty pane
            // selects the tab and fires the change listener before this renderer is set, which is
            // why the listener checks instanceof.
            itsTabbedChatWindow.setTabComponentAt(itsTabbedChatWindow.getTabCount()-1, aTabRenderer);
            itsIMChatSessionPanel.put(aUserId, aChatSession);
        }
        else if (aChatSession.isDetached())
        {
            itsTabbedChatWindow.addTab(aUserId, aChatSession);
            aTabRenderer = createTabRenderer(theUser);
            itsTabbedChatWindow.setTabComponentAt(itsTabbedChatWindow.getTabCount()-1, aTabRenderer);
        }
        
        // A null event means the user opened the chat, so the tab is selected. A message only
        // updates the panel and leaves the current selection alone.
        if (theEventObject == null) {
        	itsTabbedChatWindow.setSelectedComponent(aChatSession);
        }
        else {
	        aChatSession.processMessage(theEventObject.getMessage());
	        // A tab created in this call shows its close button only when it is the selected tab.
	        if (aTabRenderer != null) {
	        	aTabRenderer.showButton(itsTabbedChatWindow.getSelectedComponent() == aChatSession);
	        }
        }

        setVisible(true);
        // Focus is requested only after the window has been made visible.
        if (theEventObject == null) {
        	aChatSession.requestFocusInSendMessageText();
        }
    }

    /**
     * Create tab renderer
     */
    private TabRenderer createTabRenderer(IMUser theUser)
    {
        TabRenderer aTabRenderer = new TabRenderer(theUser.getDisplayName(), itsCloseChatPanelAction);
        aTabRenderer.setIcon(IMUserStatus.getUserStatusIcon(theUser.getStatus()));
        aTabRenderer.setButtonIcon(itsTabCloseIcon);
        aTabRenderer.setRolloverButtonIcon(itsTabCloseRolloverIcon);
        return aTabRenderer;
    }


    /**
     * Set the title label text and the window title
     */
    protected void setWindowTitle(String title)
    {
    	itsTitleLabel.setText(title);
    	setTitle(title);
    }

    /**
     * Remove the selected tab and dispose of it only if it
     * can be discarded. If no tabs remain hide the chat window.
     */
    public void removeSelectedChatPanel()
    {
        Component aRemovable = itsTabbedChatWindow.getSelectedComponent();
        if (aRemovable instanceof ChatSessionPanel)
        {
            ChatSessionPanel aChatSessionPanel = (ChatSessionPanel)aRemovable;
            // Only the tab is removed here. A panel that is not disposed on close stays in
            // itsIMChatSessionPanel, so showChatWindow and showTab later re-add the same panel
            // instance.
            itsTabbedChatWindow.remove(aRemovable);
            
            if (aChatSessionPanel.isDisposeOnClose()) {
                IMUser aUser = aChatSessionPanel.getIMUser();
                itsIMChatSessionPanel.remove(aUser.getUserId());
                aChatSessionPanel.dispose();
            }
            // When the last tab closes, the window is hidden, not disposed, and is reused for the
            // next chat.
            if (itsTabbedChatWindow.getTabCount() == 0) {
                setVisible(false);
            }
        }
    }

    /**
     * This method initializes this: plot the tabbed panel in the middle
     */
    private void initGUI()
    {
        try
        {
            itsTabbedChatWindow = new JTabbedPane();
            itsTabbedChatWindow.setName("DashboardTabbedPane");
            itsTabbedChatWindow.setBorder(new EmptyBorder(5, 5, 5, 5));
            // On every selection change, only the selected tab shows its close button and the
            // light-green label. refreshTab then clears any bold highlight left by showTab.
            itsTabbedChatWindow.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    Component aTabPanel = itsTabbedChatWindow.getSelectedComponent();
                    if (aTabPanel instanceof ChatSessionPanel)
                    {
                        ChatSessionPanel aSelectedComponent = (ChatSessionPanel) aTabPanel;
                        aSelectedComponent.requestFocusInSendMessageText();
                    	setWindowTitle(aSelectedComponent.getIMUser().getDisplayName());
                    	int aIndexOfComponent = itsTabbedChatWindow.indexOfComponent(aTabPanel);
                        for (int anIndex = 0; anIndex < itsTabbedChatWindow.getTabCount(); anIndex++) {
                        	Component aTabComponentAt = itsTabbedChatWindow.getTabComponentAt(anIndex);
                        	if (aTabComponentAt instanceof TabRenderer) {
                        		((TabRenderer)aTabComponentAt).showButton(anIndex == aIndexOfComponent);
                        	}
                        }
                        aTabPanel = itsTabbedChatWindow.getTabComponentAt(aIndexOfComponent);
                        if (aTabPanel instanceof TabRenderer) {
                            TabRenderer aTabRenderer = (TabRenderer)aTabPanel;
                            aTabRenderer.refreshTab();
                        }
                    }
                }
            });

            // Set JPanel holding the tabbed pane as the viewer container
            JPanel aContentPane = new JPanel(new BorderLayout());
            setViewerContainer(aContentPane);
            aContentPane.add(itsTabbedChatWindow, BorderLayout.CENTER);
            setMinimumSize(new Dimension(480, 210));
            setSize(673, 429);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Save window size and hide the window
     */
    @Override
    public void handleCloseWindow()
    {
    	saveWindowBounds();
    	setVisible(false);
    }

    /**
     * Use a custom component for the tab with a label and button
     */
    private static class TabRenderer extends JPanel
    {
		private static final long serialVersionUID = 1L;
		private JLabel itsLabel;
        private TabButton itsButton;
        private final Font FONT_NORMAL = WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 14);
        private final Font FONT_BOLD = WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14);
        
        public TabRenderer(String theTabTitle, Action action)
        {
            setOpaque(false);
            setLayout(new BorderLayout());
            itsLabel = new JLabel(theTabTitle);
            itsLabel.setFont(FONT_NORMAL);
            itsLabel.setForeground(new Color(226, 255, 172));
            itsLabel.setHorizontalAlignment(SwingConstants.LEFT);
            itsLabel.setIconTextGap(5);
            itsButton = new TabButton(action);
            itsButton.setToolTipText("Close conversation");
            setPreferredSize(new Dimension(100, 20));
            add(itsLabel, BorderLayout.CENTER);
            add(itsButton, BorderLayout.EAST);
        }

		/**
		 * Also apply the foreground colour to the label
		 */
		@Override
		public void setForeground(Color fg) 
		{
			super.setForeground(fg);
			// Swing's JPanel constructor installs look-and-feel colours through this override
			// before itsLabel is assigned, so the null check is required.
			if (itsLabel != null) {
				itsLabel.setForeground(fg);
			}
		}

		/**
		 * Highlight tab on message received
		 */
		public void setHighlight(boolean isHighlight) 
		{
			if (isHighlight) {
				itsLabel.setForeground(Color.YELLOW);
				itsLabel.setFont(FONT_BOLD);
			}
			else {
	            itsLabel.setForeground(Color.WHITE);
	            itsLabel.setFont(FONT_NORMAL);
			}
		}

		/**
		 * Set button icon
		 */
        public void setButtonIcon(ImageIcon icon) 
        {
        	itsButton.setIcon(icon);
        }

		/**
		 * Set button rollover icon
		 */
        public void setRolloverButtonIcon(ImageIcon icon) 
        {
        	itsButton.setRolloverIcon(icon);
        }

		/**
		 * Set visibility of the close tab button
		 */
        public void showButton(boolean isVisible) 
        {
        	// Label colour tracks the button: light green while visible (selected), white
        	// otherwise.
        	itsButton.setVisible(isVisible);
            if (isVisible) {
            	itsLabel.setForeground(new Color(226, 255, 172));
            }
            else {
            	itsLabel.setForeground(Color.white);
            }
        }

        /**
         * Refresh the tab when changed in focus
         */
        public void refreshTab()
        {
        	// Resets a bold highlight. The colour follows close-button visibility, as in
        	// showButton.
        	itsLabel.setFont(FONT_NORMAL);
            if (itsButton.isVisible()) {
            	itsLabel.setForeground(new Color(226, 255, 172));
            }
            else {
            	itsLabel.setForeground(Color.white);
            }
        }

        /**
         * Set the tab icon
         * @param theIcon
         */
        public void setIcon(Icon theIcon)
        {
            itsLabel.setIcon(theIcon);
        }

        private static class TabButton extends JButton
        {
			private static final long serialVersionUID = 1L;

			public TabButton(Action theAction)
            {
                setPreferredSize(new Dimension(16, 16)); // To embed button tightly
                // BasicButtonUI with no fill or border keeps the look and feel from styling the
                // close button.
                setUI(new BasicButtonUI());
                setContentAreaFilled(false);
                // Not focusable, so clicking close does not take focus from the message field.
                setFocusable(false);
                setBorderPainted(false);
                setRolloverEnabled(true);
                // TabRenderer and createTabRenderer set the tooltip and icons after this call, so
                // their values replace any the action supplies.
                setAction(theAction);
            }
        }
    }

    /**
     * Show tab for message received
     * 
     * @param theChatSessionPanel
     * @param isMessageReceived
     *                if message is received highlight tab
     */
    public void showTab(ChatSessionPanel theChatSessionPanel, boolean isMessageReceived)
    {
        if (theChatSessionPanel != null)
        {
            IMUser anIMUser = theChatSessionPanel.getIMUser();
            // containsValue scans every entry. A panel not yet in the map is registered under its
            // user id so that later lookups by id find it.
            if (!itsIMChatSessionPanel.containsValue(theChatSessionPanel)) {
                itsIMChatSessionPanel.put(anIMUser.getUserId(), theChatSessionPanel);
            }
            if (theChatSessionPanel.isDetached()) {
    	        itsTabbedChatWindow.addTab(anIMUser.getUserId(), theChatSessionPanel);
    	        TabRenderer aTabRenderer = createTabRenderer(anIMUser);
    	        itsTabbedChatWindow.setTabComponentAt(itsTabbedChatWindow.getTabCount()-1, aTabRenderer);
            }
            // Highlighting applies only to tabs that are not selected. The selected tab is reset
            // by refreshTab when selection changes.
            if (itsTabbedChatWindow.getSelectedComponent() != theChatSessionPanel) {
                if (isMessageReceived) {
                	int aPanelIndex = itsTabbedChatWindow.indexOfComponent(theChatSessionPanel);
                	if (aPanelIndex > -1) {
                		Component aTabComponentAt = itsTabbedChatWindow.getTabComponentAt(aPanelIndex);
                        if (aTabComponentAt instanceof TabRenderer) {
                            TabRenderer aTabRenderer = (TabRenderer)aTabComponentAt;
                            aTabRenderer.setHighlight(true);
                        }
                	}
                }
            }
            if (!isVisible()) {
                setVisible(true);
            }
            // A received message never steals selection or focus. Only an explicit show selects
            // the tab, restores a minimized window and raises it.
            if (!isMessageReceived)
            {
                itsTabbedChatWindow.setSelectedComponent(theChatSessionPanel);
                setExtendedState(JFrame.NORMAL);
                toFront();
            }
        }
    }
}
