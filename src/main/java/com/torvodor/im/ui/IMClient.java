/*
 * Runs a singleton Swing messenger window on top of an XMPP connection handler, with three cards:
 * login form, user listing and reconnect panel. Startup goes startIMClient, then connect for a
 * connection ID, then the user-detail service swaps that ID for an auth key, then
 * authenticateIMClient runs doLogin on the event thread, and the login form drives login, which
 * connects and authenticates on a worker thread. Connection events come back through update on the
 * notifying thread and are routed to the chat window, user listing and status icons, several of
 * them via invokeLater. Static state holds the singleton, the tray and secure flags and the
 * user-detail service client, which must be set before startIMClient, doLogin or searchUsers run.
 */
package com.torvodor.im.ui;

import com.torvodor.im.connection.ConnectionHandler;
import com.torvodor.im.event.IMEvent;
import com.torvodor.im.event.RosterEntriesEvent;
import com.torvodor.im.model.IMGroup;
import com.torvodor.im.model.IMUser;
import com.torvodor.im.model.IMUserStatus;
import com.torvodor.im.ui.actions.ShowIMClient;
import com.torvodor.im.xmpp.IMUtil;
import com.torvodor.im.xmpp.XMPPChatEvent;
import com.torvodor.im.xmpp.XMPPConnectionHandler;
import com.torvodor.im.xmpp.XMPPMessageEvent;
import com.torvodor.im.xmpp.XMPPPresenceChangeEvent;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.remote.client.IMUserDetailServiceClient;
import com.torvodor.viewer.remote.client.ImUser;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Message;

/**
 * Observes the connection handler for IM events and the preference manager for always-on-top and
 * idle-timeout changes.
 */
public class IMClient extends IMWindow implements Observer, PreferenceManager.PreferenceChangeListener {
	
	private static final Logger itsLogger = Logger.getLogger(IMClient.class);
	/**
	 * Read only in the constructor, so setSupported(true) has to come before the first getIMClient
	 * for the tray icon to be installed.
	 */
	private static boolean isSupported = false;
	private static boolean isSecureMode = false;
	/**
	 * Null until setIMUserDetailServiceClient is called; doLogin, startIMClient and searchUsers
	 * dereference it directly, while handleSuccessFullLogin catches any failure from it.
	 */
	private static IMUserDetailServiceClient itsUserDetailService;

	private static final long serialVersionUID = 1L;

	static {
		// Installs the Synth look and feel once, when the class loads, so it is in place before
		// any instance builds its components.
		LookAndFeelManager.setSynthLookAndFeel();
	}
	/**
	 * The singleton instance of the IMClient class.
	 */
    private static IMClient itsIMClient = null;
    
    /**
     * The "Waiting for network connection..." spinner; a non-null value stops
     * handleConnectionClosedOnErrorEvent from stacking a second spinner during the same outage.
     */
    private SpinningProgressIndicator itsConnectionProgressIndicator = null;
    
    /**
     * Card panel whose cards are named "LoginForm", "UserListing" and "Reconnect" in initUI; every
     * itsLayout.show call must use one of these exact names.
     */
    private JPanel itsUIContainer;

    /**
     * Stays null if construction in initConnectionHandler throws; login, startChat, sendMessage
     * and isAuthenticated test for that, other methods do not.
     */
    private XMPPConnectionHandler itsConnectionHandler=null;
    
    private CardLayout itsLayout;
    
    private ChatWindow itsChatWindow;
    
    private UserListing itsUserListing;
    
    private LoginForm itsLoginForm;
    
    /**
     * Created on the first successful login and then reused, so later logins do not start a second
     * timer.
     */
    private AutoStatusAwayTimer itsAutoStatusAwayTimer;
    
    /**
     * Set through setUserName and required to be non-empty once startIMClient has a connection ID.
     */
    private String itsUserName;

	/**
	 * Private so instances come only from getIMClient. initUI must run before
	 * setChatWindowAlwaysOnTop, because it creates the chat window that call uses.
	 */
	private IMClient()
    {
		JLabel titleLabel = new JLabel("Merge Messenger");
		setTitle(titleLabel.getText());
		setName("JFrame_IMClient");
		
		titleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
		setLeftTitleTextPanel(titleLabel);
		
		// The close button does nothing by itself; handleCloseWindow hides the window, so the
		// singleton and its connection survive a close.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		initUI();
		
		getWindowIconButton().setIcon(LoadImages.getImage("im/icon_IMClient.svg", 20));
		
		initConnectionHandler();
		
		try
        {
         	// Check the SystemTray support
            if (SystemTray.isSupported() && IMClient.isSupported
                    && !Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(IMTrayIcon.getIMTrayIcon()))
            {
                SystemTray.getSystemTray().add(IMTrayIcon.getIMTrayIcon());
                IMTrayIcon.getIMTrayIcon().addActionListener(new ShowIMClient());
            }
        }
        catch (AWTException e)
        {
            //Ignore
        }
        
		// Both preferences default to true when unset; preferenceChanged reapplies them when they
		// change later.
		setAlwaysOnTop(PreferenceManager.getInstance().getPreferenceAsBoolean("iMClientAlwaysOnTop", true));
		setChatWindowAlwaysOnTop(PreferenceManager.getInstance().getPreferenceAsBoolean("iMChatWindowAlwaysOnTop", true));
		
		// Runs after initUI's setBounds, so saved bounds replace the 673x429 default.
		restoreSavedWindowBounds();
    }
	
	/**
	 * Shutdown the IM client. Close the connection if already open and disconnect the user
	 */
	public void shutDown() {
		// Saves bounds before disconnecting and disposing; it leaves the singleton reference in
		// place, and exit is what clears it.
		saveWindowBounds();
		itsConnectionHandler.disconnect();
		dispose();
	}
	
	/**
	 * Any exception is printed and swallowed, leaving itsConnectionHandler null; registering this
	 * as observer is what routes every connection event into update.
	 */
	private void initConnectionHandler()
    {
        try
        {
            itsConnectionHandler = new XMPPConnectionHandler();
            itsConnectionHandler.addObserver(this);
        }
        catch (Exception theException)
        {
            theException.printStackTrace();
        }
    }
	
	private void initUI() {
		// The chat window gets this client as its owner and must exist before
		// setChatWindowAlwaysOnTop runs in the constructor.
		itsChatWindow = new ChatWindow(this);
		 
		JPanel container = new JPanel(new BorderLayout());		
		setViewerContainer(container);
		
		itsLayout = new CardLayout();
		itsUIContainer = new JPanel(itsLayout);
		
        container.add(itsUIContainer, BorderLayout.CENTER);
        
        // The login form is the first card added, so CardLayout shows it until a login or
        // reconnect switches cards.
        itsLoginForm = new LoginForm("<User Name>", "", "<Server Name>");
        itsUIContainer.add(itsLoginForm, "LoginForm");
        itsUserListing = new UserListing(this);
        itsUIContainer.add(itsUserListing, "UserListing");
        itsUIContainer.add(new ReconnectionPanel(), "Reconnect");
        
        setMinimumSize(new Dimension(480, 210));
        // Places the window at the origin with a 673x429 size; restoreSavedWindowBounds may
        // override this later.
        setBounds(new Rectangle(new Dimension(673, 429)));
        
        // Registered once per instance, so preference changes reach preferenceChanged for the
        // whole life of the window.
        PreferenceManager.getInstance().addPreferenceChangeListener(this);
	}
	
	
	/**
	 * Runs doLogin on the event thread, directly if already there, otherwise queued. It is skipped
	 * when already authenticated, so a repeated startIMClient does not log in twice. It looks up
	 * the singleton when it runs, not this instance.
	 */
	private void authenticateIMClient(final String theUserId, final String thePassword, final String theHost, final int thePort) {
		Runnable runnable = () -> {
			IMClient client = getIMClient();
			
			if (!client.isAuthenticated()){
				client.doLogin(theUserId, thePassword, theHost, thePort);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
	
	
	/**
	 * Lazily builds the instance under the class lock; exit clears the reference under the same
	 * lock, so creation and clearing cannot interleave.
	 */
	public synchronized static IMClient getIMClient(){

		if (IMClient.itsIMClient == null){
			IMClient.itsIMClient = new IMClient();
		}
		return IMClient.itsIMClient;
	}

	/**
	 * This is a syncronized method to login to IM server.
	 * 
	 * @param theHost Host
	 * @param thePort Port
	 * @param theUserId User ID
	 * @param thePassword Password.
	 */
	public synchronized void login(final String theHost, final int thePort, final String theUserId, final Integer coreUserId, final String thePassword){
		// The spinner covers the card panel while the worker runs and is disposed in finally,
		// whether login succeeds or throws.
		SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(itsUIContainer);
		aSpinningProgressIndicator.setText("Connecting....");

		// A named worker thread keeps the event thread free; the synchronized modifier covers only
		// starting this thread, not the connect and login themselves.
		Thread thread = new Thread(() -> {
			try {
				if (itsConnectionHandler == null) {
					// Turning a missing handler into an exception routes it to the same failure
					// dialog as a real login error.
					throw new Exception("Login failed due to invalid connection handler.");
				}else {
					// Reuses a connection already opened by startIMClient's connect instead of
					// opening a second one.
					if (!itsConnectionHandler.isConnected()){
						itsConnectionHandler.connect(theHost, thePort);
					}
					
					itsConnectionHandler.login(theUserId, coreUserId, thePassword, true);
				}
			} catch (final Exception theException) {
				handleLoginException(theException);
			} finally{
				aSpinningProgressIndicator.dispose();
			}
		},"IMClient-Login");
		thread.start();				
	}
	
	/**
	 * Shows the dialog through the event-thread helper, so it can be called from the login worker
	 * thread; protected, so a subclass can replace it.
	 */
	protected void handleLoginException(Exception theException){

		SynthDialog.showMessageDialogInEventThread(this, "Failed to login to the IM Server", "Authentication Failed", 64, false);

		itsLogger.error("Failed to loginto the server.", theException);
	}

	/**
	 * Looks up the core user ID remotely by user name, then hands everything to the login form,
	 * which performs the actual login.
	 */
	public void doLogin(String theUserName, String thePassword, String theHost, int thePort) {
		ImUser aUserDetails = itsUserDetailService.getUserDetails(theUserName);
		itsLoginForm.doLogin(theUserName, aUserDetails.getCoreUserID(), thePassword, theHost, thePort);
	}

	/**
	 * Returns the connection ID on success and null on failure; startIMClient treats null as
	 * "cannot reach the IM server".
	 */
	private String connect() {
		if (itsConnectionHandler.connect(getIMServerHostName(), getIMServerHostPort(), true)) {
			return itsConnectionHandler.getConnectionID();
		}
		return null;
	}

	/**
	 * Trims the property before parsing, so " 20 " gives 20. An unset property falls back to "15",
	 * and an unparsable value such as "abc" is logged and also gives 15.
	 */
	public static int getServerSessionTimeoutInMinutes() {
		ServerConfiguration aServerConfig = PreferenceManager.getInstance().getServerConfiguration();
		String sessionTimeoutStr = aServerConfig.getTorvodorServerProperty("Torvodor.IMServer.SessionTimeout", "15").trim();
		try {
			return Integer.parseInt(sessionTimeoutStr);
		} catch (Exception theException) {
			itsLogger.error("Failed to retrive the session timeout");
		}
		return 15;
	}
	
	/**
	 * Lowercases the configured host and returns null when the property is unset, which connect
	 * receives unchanged.
	 */
	protected String getIMServerHostName() {
		ServerConfiguration aServerConfig = PreferenceManager.getInstance().getServerConfiguration();
		String imHostName = aServerConfig.getTorvodorServerProperty("Torvodor.IMServer.hostName", null);

		if (imHostName != null) {
			return imHostName.toLowerCase();
		} else {
			return null;
		}
	}
	
	/**
	 * Defaults to 5222 both when the property is unset and when it does not parse; for example
	 * "52x2" is logged and 5222 is returned.
	 */
	private int getIMServerHostPort() {
		ServerConfiguration aServerConfig = PreferenceManager.getInstance().getServerConfiguration();
		String portStr = aServerConfig.getTorvodorServerProperty("Torvodor.IMServer.port", "5222");
		int port = 5222;

		try {
			port = Integer.parseInt(portStr);
		} catch (Exception theException) {
			itsLogger.error("Failed to get the server port" + theException);
		}
		return port;
	}

	/**
	 * Clears the singleton so the next getIMClient builds a fresh window and handler; unlike
	 * shutDown, it neither saves bounds nor disconnects.
	 */
	public void exit() {
		synchronized (IMClient.class) {
			IMClient.itsIMClient = null;
		}
		dispose();
	}

	@Override
	public void update(Observable observable, Object eventObject){
		if (observable instanceof ConnectionHandler && eventObject instanceof IMEvent) {
			handleIMEvent((IMEvent)eventObject);
		}		
	}
	
	/**
	 * CONNECTED events fall through every branch and are ignored. MESSAGE_RECEIVED and
	 * ROSTER_ENTRIES_CHANGED are tested after the chain, and each cast assumes the event's class
	 * matches its type.
	 */
	private void handleIMEvent(IMEvent eventObject) {
		if (eventObject.getEventType() != IMEvent.EventType.CONNECTED) {
			if (eventObject.getEventType() == IMEvent.EventType.LOGIN_SUCCESSFULL) {			
				handleSuccessFullLogin();
			}else if (eventObject.getEventType() == IMEvent.EventType.CHAT_CREATED) {
				handleChatEvent((XMPPChatEvent)eventObject);
			}else if (eventObject.getEventType() == IMEvent.EventType.PRESENCE_CHANGED) {
				handlePresenceChanged((XMPPPresenceChangeEvent)eventObject);
			}else if (eventObject.getEventType() == IMEvent.EventType.CONNECTION_CLOSED_ON_ERROR) {
				handleConnectionClosedOnErrorEvent();
			}else if (eventObject.getEventType() == IMEvent.EventType.RECONNECT_FAILED) {
				handleReconnectionFailEvent();
			}else if (eventObject.getEventType() == IMEvent.EventType.RECONNECT) {
				// On RECONNECT the network spinner is removed and the user's stored status is sent
				// again, so presence is re-announced on the new connection.
				if (itsConnectionProgressIndicator != null) {
					itsConnectionProgressIndicator.dispose();	
					itsConnectionProgressIndicator=null;
				}
				changeStatus(this.getLoggedInIMUser().getStatus());
			}
		}

		if (eventObject.getEventType()==IMEvent.EventType.MESSAGE_RECEIVED) {
			handleMessageReceived((XMPPMessageEvent)eventObject);
		}	 

		if (eventObject.getEventType() == IMEvent.EventType.ROSTER_ENTRIES_CHANGED) {
			handleRosterUpdateEvent((RosterEntriesEvent) eventObject);
		}
	}
	
	/**
	 * Handles only ADDED events: it builds groups on the calling thread, then merges them on the
	 * event thread.
	 */
	private void handleRosterUpdateEvent(RosterEntriesEvent theRosterEvent) {
		if(theRosterEvent.getRosterEntriesEventType() == RosterEntriesEvent.EventType.ADDED){
			final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(this);
	
			aSpinningProgressIndicator.setText("Please wait....");
	
			final LinkedHashMap<String, IMGroup> aGroupMap = new LinkedHashMap<String, IMGroup> ();
			try {
				IMUser aLoggedInIMUser = getLoggedInIMUser();
				String aLoggedInUserIDWithoutHost = aLoggedInIMUser.getUserIdWithOutHost();
				// Entries of the logged-in user, compared without host, and entries missing from
				// the roster are skipped. An entry in groups "Team" and "Ops" gets a separate
				// IMUser in each, giving {Team:[a], Ops:[a]}.
				Roster aRoster = itsConnectionHandler.getRoster();
				Collection<String> changedEntries = theRosterEvent.getChangedEntries();

				for (String anEntry : changedEntries) {
					// Do not add the entry corresponding to logged in user.

					if (!aLoggedInUserIDWithoutHost.equals(IMUtil.getUserWithOutHost(anEntry))) {
						RosterEntry aRosterEntry = aRoster.getEntry(anEntry);

						if (aRosterEntry != null) {
							Collection<RosterGroup> aGroupList = aRosterEntry.getGroups();

							for (RosterGroup rosterGroup : aGroupList) {
								IMGroup anIMGroup = aGroupMap.get(rosterGroup.getName());

								if (anIMGroup == null) {
									anIMGroup = new IMGroup(rosterGroup.getName());
									aGroupMap.put(rosterGroup.getName(), anIMGroup);
								}
								IMUser imUser = itsConnectionHandler.createIMUser(aRoster, aRosterEntry);
								anIMGroup.addIMUser(imUser);
							}
						}
					}
				}
			} catch (Exception theException) {
				// An exception stops the loop, but the groups built so far are still merged below.
				itsLogger.error("Exception occured while loading roster entries", theException);
			}

			Runnable runnable = () -> {

				try {
					mergeIMGroups(aGroupMap);
				} catch (Exception theException) {
					itsLogger.error("Exception occured while updating user listing UI",theException);
				} finally {
					// Disposing in finally removes the spinner even if the merge throws.
					aSpinningProgressIndicator.dispose();
				}
			};

			SwingUtilities.invokeLater(runnable);
		}else {
			itsLogger.warn("System will not handle UPDATE or REMOVE roster events. Event type is  "
					+ theRosterEvent.getRosterEntriesEventType()	+ ". Number of affected enetries size is " + theRosterEvent.getChangedEntries().size());
		}		
	}

	/**
	 * Must run on the event thread; groups merge in the order their names were first seen, as the
	 * LinkedHashMap keeps insertion order.
	 */
	private void mergeIMGroups(LinkedHashMap<String, IMGroup> theGroupMap) {
		Collection<IMGroup> aGroupList = theGroupMap.values();

		for (IMGroup anIMGroup : aGroupList) {
			itsUserListing.mergeOnlineUsers(anIMGroup);
		}
	}

	private void handleMessageReceived(final XMPPMessageEvent theEventObject) {
		Runnable runnable = () -> {
			if (itsAutoStatusAwayTimer != null && itsAutoStatusAwayTimer.isUserStatusChangedToAway()) {
				itsAutoStatusAwayTimer.pauseMonitoring(250);// Pause for few milliseconds to also handle user input.
			}

			try {
				IMUser imUser = itsUserListing.getIMUser(theEventObject.getUserIdWithHost());
				// A sender missing from the user listing gets a fresh IMUser, so messages from
				// non-contacts still open a chat.
				imUser = (imUser == null) ? new IMUser(theEventObject.getUserIdWithHost()) : imUser;

				itsChatWindow.showChatWindow(imUser, theEventObject);
			} catch (Exception theException) {
				itsLogger.error("Exception occured while receiving the chat", theException);
			}
		};

		SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Switches to the Reconnect card, from which reconnect can be triggered; the spinner is
	 * disposed only if one exists.
	 */
	private void handleReconnectionFailEvent() {
		if (itsConnectionProgressIndicator != null)
		itsConnectionProgressIndicator.dispose();
		itsLayout.show(itsUIContainer, "Reconnect");
	}
	
	/**
	 * Runs on the notifying thread and creates at most one spinner per outage until RECONNECT
	 * clears the field.
	 */
	private void handleConnectionClosedOnErrorEvent() {
		if (itsConnectionProgressIndicator == null) {
			itsConnectionProgressIndicator = new SpinningProgressIndicator(itsUIContainer);
			itsConnectionProgressIndicator.setText("Waiting for network connection...");
		}
	}
	
	/**
	 * After updating the listing, an open chat tab for the sender gets its send button disabled
	 * only when the new status is OFFLINE, and enabled for every other status.
	 */
	private void handlePresenceChanged(final XMPPPresenceChangeEvent xmppPresenceChangeEvent) {
		Runnable runnable = () -> {
			try {
				itsUserListing.updatePresence(xmppPresenceChangeEvent);
				ChatSessionPanel aChatSessionPanel = itsChatWindow.getChatSessionPanel(xmppPresenceChangeEvent.getFrom());
				if (aChatSessionPanel != null) {
					IMUserStatus imStatus = xmppPresenceChangeEvent.getIMStatus();
					aChatSessionPanel.setSendButtonEnable(imStatus != IMUserStatus.OFFLINE);
					itsChatWindow.setUserStatus(aChatSessionPanel, imStatus);
				}
			} catch (Exception theException) {
				theException.printStackTrace();
			}
		};

		SwingUtilities.invokeLater(runnable);
	}

	private void handleChatEvent(XMPPChatEvent eventObject) {
	}

	public List<IMGroup> getOnlineUserList(){
		return getOnlineUserListImpl();
	}
	
	/**
	 * The remote lookup of display name and group names runs on the calling thread before the
	 * event-thread work. A failure is logged only at info level, so login continues with the
	 * handler's user.
	 */
	private void handleSuccessFullLogin() {
		final IMUser loggedInIMUser = itsConnectionHandler.getLoggedInIMUser();
		try {
			ImUser aUserDetails = itsUserDetailService.getUserDetails(loggedInIMUser.getLogin());
			if (aUserDetails != null) {
				loggedInIMUser.setUserName(aUserDetails.getUserNameForDisplay());
				loggedInIMUser.setGroupNames(aUserDetails.getGroupNames());
			}
		} catch (Exception theException) {
			itsLogger.info("Exception while loading the user from remote");
		}

		Runnable runnable = () -> {
			try {
				itsLayout.show(itsUIContainer, "UserListing");
				itsUserListing.userLoggedIn(loggedInIMUser);

				if (itsAutoStatusAwayTimer == null) {
					itsAutoStatusAwayTimer = new AutoStatusAwayTimer();
					itsAutoStatusAwayTimer.startMonitoring();
				}

				String statusMessage = "";

				try {
					String aMergeMessengerUserStatusMessage = PreferenceManager.getInstance().
																getLocalPreference("mergeMessengerUserStatusMessage");

					// On first use the message is "@ " plus the local host name, for example "@
					// ws12", and it is stored so later logins reuse it.
					if (aMergeMessengerUserStatusMessage == null) {
						/*
						 * Default IM Status message includes the host name,
						 * e.g. "@ hostname.site.net".
						 */
						statusMessage = "@ " + InetAddress.getLocalHost().getHostName();
						PreferenceManager.getInstance().setLocalPreference("mergeMessengerUserStatusMessage", statusMessage);
					} else {
						statusMessage = aMergeMessengerUserStatusMessage;
					}
				} catch (UnknownHostException theException) {
					itsLogger.error("Failed to get the host name",theException);
				} finally {
					// In finally, so the user goes ONLINE even when the host-name lookup fails; in
					// that case the message stays "".
					changeStatus(IMUserStatus.ONLINE, statusMessage);
				}
			} catch (Exception theException) {
				itsLogger.error("Exception while starting IM Client");
			}
		};

		SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Shares the instance lock with login.
	 */
	public synchronized IMUser getLoggedInIMUser() {
		return itsConnectionHandler.getLoggedInIMUser();
	}
	
	public void startChat(IMUser theUser) throws Exception {
		if (itsConnectionHandler!=null) {
			// An open tab is brought forward and its input focused; otherwise a new chat opens
			// with no initial message.
			ChatSessionPanel chatSessionPanel = itsChatWindow.getChatSessionPanel(theUser);

			if (chatSessionPanel == null) {
				itsChatWindow.showChatWindow(theUser, null);
			} else {
				itsChatWindow.showTab(chatSessionPanel, false);
				chatSessionPanel.requestFocusInSendMessageText();
			}	
		} else {
			throw new Exception("Unable to start chatting. Connection handler is null");
		}
	}
	
	/**
	 * Keeps the listing's current status message and updates the listing; the two-argument form
	 * only sends presence and refreshes icons.
	 */
	public void changeStatus(IMUserStatus status) {
		changeStatus(status, itsUserListing.getUserStatusMessage());
		itsUserListing.changeUserStatus(status);
	}
	
	public void changeStatus(IMUserStatus status, String statusMessage) {
		itsConnectionHandler.setPresence(status, statusMessage);
		changeCurrentStatusIcons(status);
	}
	
	/**
	 * Refreshes the window icon, the tray icon when a tray exists, and every image viewer
	 * container's browser and toolbar icon.
	 */
	private void changeCurrentStatusIcons(IMUserStatus status) {
		ImageIcon aStatusIcon = IMUserStatus.getUserStatusIcon(status);
		getWindowIconButton().setIcon(aStatusIcon);
		
		if (SystemTray.isSupported()) {
			IMTrayIcon imTrayIcon = IMTrayIcon.getIMTrayIcon();
			imTrayIcon.setImage(IMUserStatus.getUserStatusIcon(status).getImage());
			imTrayIcon.setStatusName(status.getStatusName());
		}
		
		// The toolbar icon name comes from the logged-in user as returned by the handler, not from
		// the status argument, and falls back to the default toolbar icon when no user is logged
		// in.
		String logggedInUserStatusIcon = getIMClient().getLogggedInUserStatusIcon();
		String iconName = logggedInUserStatusIcon == null ? "toolbar/ShowIMClient.svgt" : logggedInUserStatusIcon;

		ImageIcon icon = LoadImages.getImage(iconName, FontIconSizeUtils.getPhysicalIconSize());
		List<ImageViewerContainer> containers = ImageViewerContainer.getImageViewerContainerList();
		
		for (ImageViewerContainer imageViewerContainer : containers) {
			TorvodorBrowser torvodorBrowser = imageViewerContainer.getPrimaryTorvodorBrowser();
			torvodorBrowser.setIMUserStatusIcon(aStatusIcon);
			imageViewerContainer.getImageViewerContentPane().getAppToolbar().refreshIMUserButtonIcon(icon);			
		}
	}
	
	/**
	 * Returns false without a handler; otherwise returns the handler's own result.
	 */
	public boolean sendMessage(Message theMessage) {
		if (itsConnectionHandler != null) {
			return itsConnectionHandler.sendMessage(theMessage);
		} else {
			return false;
		}
	}

	@Override
	public void handleCloseWindow() {
		saveWindowBounds();
		setVisible(false);
	}
	
	public boolean isAuthenticated() {
		return itsConnectionHandler != null && itsConnectionHandler.isAuthenticated();
	}

	public static boolean isSupported() {
		return isSupported;
	}

	public static void setSupported(boolean isSupported) {
		IMClient.isSupported = isSupported;
	}

	public static void setIMUserDetailServiceClient(IMUserDetailServiceClient userDetailService) {
		itsUserDetailService = userDetailService; 
	}
	
	public static IMUserDetailServiceClient getUserDetailService() {
		return itsUserDetailService;
	}

	/**
	 * Returns null when no user is logged in.
	 */
	public String getLogggedInUserStatusIcon() {
		IMUser loggedInIMUser = getLoggedInIMUser();

		if (loggedInIMUser != null) {
			return IMUserStatus.getUserStatusIconName(loggedInIMUser.getStatus());
		}
		return null;
	}

	/**
	 * Rebuilds the list from the whole roster on every call and returns it empty when not
	 * authenticated. Users reached only through groups are included, so an entry in two groups
	 * appears twice. The logged-in user is dropped, and a group left with no members is omitted.
	 */
	private List<IMGroup> getOnlineUserListImpl() {
		List<IMGroup> arrayList = new ArrayList<IMGroup>();
		if (itsConnectionHandler!=null && itsConnectionHandler.isAuthenticated()) {

			Roster roster = itsConnectionHandler.getRoster();
			IMUser report=getLoggedInIMUser();
			String userIdWithOutHost = report.getUserIdWithOutHost();

			Collection<RosterGroup> groups = roster.getGroups();
			for (RosterGroup rosterGroup : groups) {
				IMGroup imGroup=new IMGroup(rosterGroup.getName());
				Collection<RosterEntry> entries = rosterGroup.getEntries();
				for (RosterEntry rosterEntry : entries) {
					IMUser imUser = itsConnectionHandler.createIMUser(roster, rosterEntry);

					if(!userIdWithOutHost.equals(imUser.getUserIdWithOutHost())){
						imGroup.addIMUser(imUser);
						itsLogger.debug("Adding "+imUser.getUserId()+" to online list "+report.getUserId());
					}
				}
				if (imGroup.size()>0) {
					arrayList.add(imGroup);
				}
			}
		}
		return arrayList;

	}

	/**
	 * Needs itsChatWindow, so it works only after initUI.
	 */
	public void setChatWindowAlwaysOnTop(boolean isChatWindowAlwaysOnTop) {
		itsChatWindow.setAlwaysOnTop(isChatWindowAlwaysOnTop);
	}

	public void setUserName(String theUserName) {
		itsUserName=theUserName;
	}

	
	public void startIMClient() {
		startIMClient(false);
	}
	
	/**
	 * An empty user name throws only after the connection is open, and that connection is left
	 * open. Authentication may still be queued when this returns, because authenticateIMClient can
	 * defer doLogin.
	 */
	public void startIMClient(boolean theShowIMClient) {
		String connectionID = connect();
		if (connectionID != null) {
			String authKey = itsUserDetailService.activateIMUser(connectionID);

			if (StringUtils.isNullOrEmpty(itsUserName)) {
				throw new IllegalStateException("User name not set");
			}
			if(authKey!=null)
			{

				itsLogger.debug("Starting IMClient");
				authenticateIMClient(itsUserName, authKey, getIMServerHostName(), getIMServerHostPort());
				setVisible(theShowIMClient);
				itsLogger.debug("IM Client Authenticated");
			}
			else
			{
				itsLogger.error("Server return empty authentication token for the user "+itsUserName);
			}
		}else{
			itsLogger.error("Failed to connect to IM Server.Please check the network connectivity.");
		}

	}

	public List<ImUser> searchUsers(String thePartailUserName) {
		return itsUserDetailService.searchActiveIMUsers(thePartailUserName);
	}

	/**
	 * Keys are compared case-insensitively; an idle-timeout change restarts the timer only once it
	 * exists.
	 */
	@Override
	public void preferenceChanged(String theKey) {		
		if ("iMClientAlwaysOnTop".equalsIgnoreCase(theKey)) {
			setAlwaysOnTop(PreferenceManager.getInstance().getPreferenceAsBoolean("iMClientAlwaysOnTop", true));
		} else if ("iMChatWindowAlwaysOnTop".equalsIgnoreCase(theKey)) {
			setChatWindowAlwaysOnTop(PreferenceManager.getInstance().getPreferenceAsBoolean("iMChatWindowAlwaysOnTop", true));
		} else if ("iMIdleTimeOut".equalsIgnoreCase(theKey) && itsAutoStatusAwayTimer != null) {
			itsAutoStatusAwayTimer.restartMonitoring();
		}
	}

	/**
	 * Reconnects on a worker thread. On success it restores the listing, card and status on the
	 * event thread; on false or an exception nothing changes and the Reconnect card stays. The
	 * spinner is disposed in either case.
	 */
	public void reconnect() {
		final SpinningProgressIndicator aPleaseWaitProgressIndicator = new SpinningProgressIndicator(itsUIContainer);
		aPleaseWaitProgressIndicator.setText("Please wait...");

		Runnable aRunnable = () -> {
			try {
				if (itsConnectionHandler.reconnect()) {
					Runnable aRunnable1 = () -> {
						itsUserListing.userLoggedIn(getLoggedInIMUser());
						itsLayout.show(itsUIContainer, "UserListing");
						changeStatus(getLoggedInIMUser().getStatus());
						itsConnectionProgressIndicator=null;
					};
					SwingUtilities.invokeLater(aRunnable1);
				}
			} catch (Exception theException) {
				itsLogger.error("Exception while reconnecting", theException);
			} finally {
				aPleaseWaitProgressIndicator.dispose();
			}
		};
		Thread thread = new Thread(aRunnable,"IM-ReconnectionThread");
		thread.start();

	}
	
	public synchronized static void setSecure(boolean isSecure) {
		isSecureMode = isSecure;
	}
	
	public static boolean isSecure() {
		return isSecureMode; 
	}
	
	public IMTrayIcon getIMTrayIcon() {
		return IMTrayIcon.getIMTrayIcon();
	}
}
