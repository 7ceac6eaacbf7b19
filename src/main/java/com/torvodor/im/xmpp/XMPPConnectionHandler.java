/*
 * Owns one Smack XMPP connection and its lifecycle: connect builds a TLS-required configuration,
 * login authenticates and attaches the roster listener, and initListeners attaches presence and
 * message listeners and starts a periodic ping. Incoming packets and roster changes become
 * IMEvents pushed to observers through setChanged and notifyObservers. ReconnectionManager reacts
 * to an error close by starting one background thread that calls reconnect at fixed intervals
 * until it succeeds or a deadline passes. The connection, current user and configuration are
 * shared mutable state, so connect and login must run before initListeners; sending, presence and
 * reconnect check for an authenticated connection.
 */
package com.torvodor.im.xmpp;

import com.torvodor.im.connection.ConnectionHandler;
import com.torvodor.im.event.IMEvent;
import com.torvodor.im.event.RosterEntriesEvent;
import com.torvodor.im.model.IMGroup;
import com.torvodor.im.model.IMUser;
import com.torvodor.im.model.IMUserStatus;
import com.torvodor.im.ui.IMClient;
import com.torvodor.viewer.remote.client.IMUserDetailServiceClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.StreamError;

/**
 * This class will hold the current connection to the XMPP server.
 * 
 */
public class XMPPConnectionHandler extends ConnectionHandler
{
    /**
     * A timer to schedule execution of IM Ping task
     */
    private ScheduledExecutorService itsServerPingTimer;

    /**
     * The resource name sent to the server when logging in.
     */
    public final static String RESOURCE_NAME = "V6";

    /**
     * Real connection is managed by this class.
     */
    private XMPPConnection itsConnection;

    /**
     * Connection listener to listen to connection events
     */
    private ConnectionListener itsConnectionListener;

    /**
     * Roster listener to listen to other clients.
     */
    private RosterListener itsRosterListener = new IMRosterAdapter();

    /**
     * Packet listener to listen to presence changes.
     */
    private PresencePacketListener itsPresencePacketListener;

    /**
     * Connection configuration to create connection with the server.
     */
    private ConnectionConfiguration itsConnectionConfiguration;

    /**
     * Packet listener to listen to incoming messages.
     */
    private MessagePacketListener itsMessagePacketListener;

    /**
     * The currently logged in user.
     */
    private IMUser itsCurrentUser;

    /**
     * Logger
     */
    private static final Logger itsLogger = Logger.getLogger( XMPPConnectionHandler.class );

    /**
     * Default constructor for the Server AbstractConnection Helper class
     * 
     */
    public XMPPConnectionHandler()
    {
        super();
        // The reconnection listener is created once and reused across connections; initListeners
        // attaches it and disconnect removes it.
        itsConnectionListener = new ReconnectionManager();
        // disable the Smack keep-alive mechanism
        SmackConfiguration.setKeepAliveInterval(-1);
    }

    /**
     * Any existing connection is torn down first, so calling this while logged in drops that
     * session and its listeners. A failed connect is only logged; the result comes from
     * isConnected, so false means login must not be attempted.
     */
    public synchronized boolean connect( String theServer, int thePort )
    {
        // assemble the Server connection

        disconnect(); // Disconnect from the current one if any.

        itsConnectionConfiguration = new ConnectionConfiguration( theServer, thePort );
        // Smack's own automatic reconnection is off because ReconnectionManager does that job, and
        // no presence goes out at login because setPresence sends it explicitly with extra
        // properties.
        itsConnectionConfiguration.setReconnectionAllowed( false );
        itsConnectionConfiguration.setSendPresence( false );
        // Enable the server's certificate to be verified
        itsConnectionConfiguration.setSecurityMode( ConnectionConfiguration.SecurityMode.required );
        itsConnectionConfiguration.setCompressionEnabled( false );
        /**
         * The server has a self signed certificate, so self signed certificates are accepted.
         */
        itsConnectionConfiguration.setSelfSignedCertificateEnabled( true );

        itsConnectionConfiguration.setVerifyChainEnabled( true );
        itsConnectionConfiguration.setVerifyRootCAEnabled( true );

        // A new connection object replaces the old reference, so listeners attached to the
        // previous one are not carried over.
        itsConnection = new XMPPConnection( itsConnectionConfiguration );

        try
        {
            itsConnection.connect();

        }
        catch( XMPPException theException )
        {
            itsLogger.error( "Error while connect", theException );
        }

        return itsConnection.isConnected();
    }

    /**
     * Login using the specified username and password.
     * 
     */
    public synchronized boolean login( String theUserName, Integer theCoreUserId, String thePassword )
    {
        boolean isAuthenticated = false;

        try
        {
            // The numeric core user id, not theUserName, is the XMPP account name; theUserName is
            // kept only as the current user's login. If either is null, nothing is sent to the
            // server and false is returned.
            if( theCoreUserId != null && theUserName != null )
            {
                itsConnection.login( String.valueOf( theCoreUserId ), thePassword );

                if( itsConnection.isAuthenticated() )
                {
                    // smack creates the roster at log-in
                    Roster roster = itsConnection.getRoster();
                    // From here on, contact roster changes and presence changes reach
                    // IMRosterAdapter; accept_all makes the roster approve every incoming
                    // subscription request.
                    roster.addRosterListener( itsRosterListener );
                    roster.setSubscriptionMode( Roster.SubscriptionMode.accept_all );
                    // The current user's id is the full address the connection reports, including
                    // the resource; updateCurrentUserid keeps it in sync after a reconnect.
                    itsCurrentUser = new IMUser( itsConnection.getUser(), "", IMUserStatus.ONLINE );
                    itsCurrentUser.setLogin( theUserName );
                    isAuthenticated = true;
                }
                else
                {
                    itsLogger.error( "Authetication failed for the user " + theUserName + "#" + theCoreUserId );
                }
            }
            else
            {
                itsLogger.error( "Invalid login attempt.Authetication failed for the user " + theUserName + "#" + theCoreUserId );
            }

        }
        catch( XMPPException theException )
        {
            itsLogger.error( "Error while login", theException );
        }

        return isAuthenticated;
    }

    /**
     * Initializes the listeners for the messages and events
     * 
     */
    protected void initListeners()
    {
        // Dereferences itsConnection, so it must follow connect. Presence packets go to
        // PresencePacketListener and messages to MessagePacketListener, each chosen by packet
        // class.
        itsConnection.addConnectionListener( itsConnectionListener );
        itsPresencePacketListener = new PresencePacketListener();
        itsConnection.addPacketListener( itsPresencePacketListener, new PacketTypeFilter( Presence.class ) );

        // Initialize the message listener and filter.
        itsMessagePacketListener = new MessagePacketListener();
        itsConnection.addPacketListener( itsMessagePacketListener, new PacketTypeFilter( Message.class ) );
        
        // The ping timer is created only once; later calls keep the existing schedule until
        // disconnect shuts it down and clears it.
        if (itsServerPingTimer == null) {
        	itsServerPingTimer = Executors.newSingleThreadScheduledExecutor();
        	// Integer division gives four pings per server session timeout: a 30-minute timeout
        	// gives 7 minutes (420000 ms), while any timeout under 8 minutes yields 0 or 1 and is
        	// raised to the 1-minute floor.
        	long periodInMinutes = (IMClient.getServerSessionTimeoutInMinutes()/4);
        	// if the server session timeout is too small, the system
        	// will run IM-Ping task once every minute.
        	periodInMinutes = (periodInMinutes > 1) ? periodInMinutes : 1;
        	int initialDelay = 60 * 1000; 
        	long periodInMilliSeconds = periodInMinutes * 60 * 1000;
         
        	itsLogger.info("IM-Ping task is scheduled: Execution period is " + periodInMilliSeconds + "ms");
        	
        	// The first ping fires one minute after scheduling; pingSever itself sends nothing
        	// while unauthenticated, so the timer keeps running through a dropped session.
        	itsServerPingTimer.scheduleAtFixedRate( () -> pingSever(), initialDelay, periodInMilliSeconds, TimeUnit.MILLISECONDS);
        }        
    }

    public String getConnectionID()
    {
        // Null is returned when there is no live connection.
        String aConnectionID = null;
        if( isConnected() )
        {
            aConnectionID = itsConnection.getConnectionID();
        }

        return aConnectionID;
    }

    /**
     * Connect to the server at the specified address and the DEFAULT port.
     * 
     */
    public boolean connect( String theServer )
    {
        //assemble the Server connection
        return connect( theServer, 5222 );
    }

    /**
     * Disconnect from the server and removes all the listeners. If the system is currently disconnected, then no operation is performed.
     * 
     */
    public synchronized void disconnect()
    {
        // Listeners are detached before the disconnect so no further events from this connection
        // reach the handler. The disconnect itself carries an unavailable presence so contacts see
        // the user go offline.
        if( isConnected() )
        {
            if( itsConnection.getRoster() != null )
            {
                itsConnection.getRoster().removeRosterListener( itsRosterListener );
            }
            itsConnection.removeConnectionListener( itsConnectionListener );
            if( itsPresencePacketListener != null )
            {
                itsConnection.removePacketListener( itsPresencePacketListener );
            }
            itsConnection.disconnect( new Presence( Presence.Type.unavailable ) );
            // Clearing the reference makes isConnected and isAuthenticated report false from now
            // on.
            itsConnection = null;

            if (itsServerPingTimer != null) {
            	 // The ping task stops with the connection; the next initListeners call creates a
            	 // fresh timer.
            	 itsServerPingTimer.shutdownNow();
            	 itsServerPingTimer = null;
            }
        }
    }

    /**
     * Returns true if the client is currently connected to the server.
     * 
     */
    public boolean isConnected()
    {
        return ( itsConnection != null && itsConnection.isConnected() );
    }

    public boolean isAuthenticated()
    {
        return isConnected() && itsConnection.isAuthenticated();
    }

    protected void notifyChatCreated( Chat theChat, boolean theLocal )
    {
        // As with every notification in this class, setChanged is called before notifyObservers.
        setChanged();
        notifyObservers( new XMPPChatEvent( theChat, theLocal ) );
    }

    public IMUser getLoggedInIMUser()
    {
        return itsCurrentUser;
    }

    /**
     * {@inheritDoc}
     */
    public boolean sendMessage( IMUser theToUser, String theMessageContent )
    {
        // The recipient is addressed by its user id, and the message is sent as a chat type.
        Message message = new Message( theToUser.getUserId(), Message.Type.chat );
        message.setBody( theMessageContent );
        return sendMessage( message );
    }

    public boolean sendMessage( Message theMessage )
    {
        boolean aMessageSentInd = false;

        // Nothing is sent and false is returned unless the connection is authenticated; the sender
        // is set to the current user's full id.
        if( isAuthenticated() )
        {
            theMessage.setFrom( itsCurrentUser.getUserId() );
            itsConnection.sendPacket( theMessage );
            aMessageSentInd = true;
        }

        return aMessageSentInd;
    }

    public boolean setPresence( IMUserStatus theStatus, String theStatusMessage )
    {
        boolean aStatusUpdatedInd = false;
        if( isAuthenticated() )
        {
            // Type and mode come from IMUtil. Display name, login and group names travel as packet
            // properties, each added only when not null. On the receiving side,
            // notifyPresenceChanged checks the event's display name and group names before
            // forwarding.
            final Presence presence = IMUtil.userStatusToPresence( theStatus, theStatusMessage );

            String displayName = itsCurrentUser.getDisplayName();
            if( displayName != null )
            {
                presence.setProperty( "DisplayUserName", displayName );
            }
            String login = itsCurrentUser.getLogin();
            if( login != null )
            {
                presence.setProperty( "LoginName", itsCurrentUser.getLogin() );
            }
            if( itsCurrentUser.getGroupNames() != null )
            {
                presence.setProperty( "GroupNames", itsCurrentUser.getGroupNames() );
            }
            itsConnection.sendPacket( presence );
            // The stored status changes only after the packet is sent; reconnect resends this
            // status and message later.
            itsCurrentUser.setStatus( theStatus );

            aStatusUpdatedInd = true;
        }

        return aStatusUpdatedInd;
    }

    public ChatManager getChatManager()
    {
        ChatManager aChatManager = null;

        // Null is returned when no connection exists.
        if( itsConnection != null )
        {
            aChatManager = itsConnection.getChatManager();
        }

        return aChatManager;
    }

    /**
     * Every roster entry is listed regardless of status. Each roster group becomes one IMGroup,
     * and an entry in several groups appears in each. Entries with no group are not listed because
     * only groups are walked. An empty list is returned when not authenticated.
     */
    public List<IMGroup> getOnlineUsers()
    {
        List<IMGroup> userGroupsList = new ArrayList<IMGroup>();
        if( isAuthenticated() )
        {
            Roster roster = itsConnection.getRoster();
            Collection<RosterGroup> groups = roster.getGroups();
            for( RosterGroup rosterGroup : groups )
            {
                IMGroup aUserGroup = new IMGroup( rosterGroup.getName() );
                Collection<RosterEntry> entries = rosterGroup.getEntries();
                for( RosterEntry rosterEntry : entries )
                {
                    final IMUser anIMUser = createIMUser( roster, rosterEntry );
                    if( anIMUser != null )
                    {
                        // The logged-in user is left out by comparing full user ids.
                        if( !( itsCurrentUser.getUserId().equals( anIMUser.getUserId() ) ) )
                        {
                            aUserGroup.addIMUser( anIMUser );
                        }
                    }
                    else
                    {
                        itsLogger.debug( "Unable to create user from roster entry." );
                    }
                }

                userGroupsList.add( aUserGroup );
            }
        }

        return userGroupsList;
    }

    public IMUser createIMUser( Roster theRoster, RosterEntry theRosterEntry )
    {
        IMUser theUser = null;
        if( theRoster != null && theRosterEntry != null )
        {
            // The subscription item status text, or an empty string, becomes the second IMUser
            // field, and the id drops the resource. Status comes from the contact's current roster
            // presence, so a contact without an available presence maps to OFFLINE.
            final RosterPacket.ItemStatus aStatus = theRosterEntry.getStatus();
            Presence presence = theRoster.getPresence( theRosterEntry.getUser() );

            theUser = new IMUser( IMUtil.getUserWithOutResourceID( theRosterEntry.getUser() ), aStatus != null ? aStatus.toString() : "", IMUtil.presenceToIMUserStatus( presence ) );
            theUser.setUserName( theRosterEntry.getName() );
            theUser.setStatusMessage( presence.getStatus() );

        }

        return theUser;
    }

    /**
     * This will process the incoming message and create the appropriate IMEvents.
     * 
     */
    private class MessagePacketListener implements PacketListener
    {
        /**
         * Process the incoming packet
         */
        public void processPacket( Packet thePacket )
        {
            // The Message type filter in initListeners guarantees this cast; each message is
            // forwarded as an XMPPMessageEvent.
            Message aMessage = (Message)thePacket;

            notifyMeassegeReceived( new XMPPMessageEvent( aMessage ) );
        }
    }

    private class IMRosterAdapter implements RosterListener
    {

        /**
         * Roster additions, deletions and updates are passed on with the affected addresses and
         * the matching RosterEntriesEvent type. Contact presence changes take the same path as
         * presences from senders outside the roster.
         */
        public void entriesAdded( Collection<String> theUpdatedEntries )
        {
            rosterEntriesUpdated( new RosterEntriesEvent( RosterEntriesEvent.EventType.ADDED, theUpdatedEntries ) );

        }

        public void entriesDeleted( Collection<String> theUpdatedEntries )
        {
            rosterEntriesUpdated( new RosterEntriesEvent( RosterEntriesEvent.EventType.DELETED, theUpdatedEntries ) );
        }

        public void entriesUpdated( Collection<String> theUpdatedEntries )
        {
            rosterEntriesUpdated( new RosterEntriesEvent( RosterEntriesEvent.EventType.UPDATED, theUpdatedEntries ) );
        }

        public void presenceChanged( Presence thePresence )
        {
            notifyPresenceChanged( thePresence );
        }
    }

    private void notifyPresenceChanged( Packet thePacket )
    {
        // Both callers pass only presence packets: the roster adapter and the Presence-filtered
        // listener.
        Presence aPresence = (Presence)thePacket;

        String aFrom = aPresence.getFrom();

        // Presences about the logged-in user are ignored by comparing ids without the host:
        // "u1@srv/V6" reduces to "u1" and is matched against the current user's host-less id.
        String anUserWithOutHost = IMUtil.getUserWithOutHost( aFrom );

        if( !anUserWithOutHost.equals( getLoggedInIMUser().getUserIdWithOutHost() ) )
        {
            if( itsLogger.isDebugEnabled() )
            {
                itsLogger.debug( "Presence Changed from " + aPresence.getFrom() + " " + aPresence.getStatus() );
            }

            final XMPPPresenceChangeEvent presenceChanged = new XMPPPresenceChangeEvent( aPresence );

            try
            {
                // An event is forwarded when it carries both a display name and group names, or
                // when it reports OFFLINE, which covers the bare unavailable presence that
                // disconnect sends. Anything else is logged and dropped. A failure while reading
                // event data is logged without a stack trace and does not stop the listener.
                if( presenceChanged.getUserNameForDisplay() != null && presenceChanged.getGroupNames() != null )
                {
                    notifyPresenceChanged( presenceChanged );
                }
                else if( presenceChanged.getIMStatus() == IMUserStatus.OFFLINE )
                {
                    notifyPresenceChanged( presenceChanged );
                }
                else
                {
                    itsLogger.warn( "Ignore the presence change from server. " + aPresence.getFrom() );
                }
            }
            catch( Exception theException )
            {
                itsLogger.error( "Exception while loading the user" + aPresence.getFrom() );
            }
        }

    }

    /**
     * This will process incoming presence packets from senders that are not in the roster.
     * 
     */
    private class PresencePacketListener implements PacketListener
    {

        /**
         * Process the incoming packet
         */
        public void processPacket( Packet thePacket )
        {
            Roster aRoster = itsConnection.getRoster();
            // Roster contacts are skipped here because their presence changes arrive through
            // IMRosterAdapter.
            if( !aRoster.contains( thePacket.getFrom() ) )
            {
                notifyPresenceChanged( thePacket );
            }
        }
    }

    /**
     * Detects a dropped connection and schedules reconnection attempts to the server.
     * 
     * A reconnection attempt will not be made if there was a stream error with 'conflict' as the reason.
     * 
     * Only one reconnection thread is started at a time.
     * 
     */
    private class ReconnectionManager implements ConnectionListener
    {
        /**
         * Thread that repeatedly waits for the given delay and tries to reconnect, as long as reconnection is
         * required and the end time has not passed.
         */
        private class TimeBasedReconnectionThread extends Thread
        {

            private ReconnectionManager itsReconnectionManager;

            /**
             * Absolute time in milliseconds after which no new attempt starts.
             */
            private long itsEndTime;

            /**
             * Pause before each attempt, in milliseconds.
             */
            private long itsTimeDelay;

            private TimeBasedReconnectionThread( ReconnectionManager theReconnectionManager, long theTimeDelay, long theEndTime )
            {
                super();
                itsReconnectionManager = theReconnectionManager;
                itsEndTime = theEndTime;
                itsTimeDelay = theTimeDelay;
                setName( "IM-ReconnectionManager" );
            }

            public void run()
            {
                // Each pass sleeps first and then calls reconnect, so the first attempt comes one
                // delay after the error. With a 60-second delay and a 4-minute window, that is
                // roughly four attempts. The loop ends early once the connection is back or
                // connectionClosed clears the flag.
                while( itsReconnectionManager.isReconnectionRequired() && System.currentTimeMillis() <= itsEndTime )
                {
                    try
                    {
                        Thread.sleep( itsTimeDelay );
                    }
                    catch( InterruptedException theException )
                    {
                        // An interrupted sleep is only logged, and the attempt still runs.
                        itsLogger.error( "InterruptedException in reconnection process " + theException );
                    }
                    itsLogger.debug( "Attempting to reconnect " );
                    try
                    {
                        reconnect();
                    }
                    catch( Exception theException )
                    {
                        itsLogger.error( "XMPPException in reconnection process " + theException );
                        itsReconnectionManager.reconnectionFailed( theException );
                    }
                    finally
                    {
                        // RECONNECT_ATTEMPTED is published after every attempt, whether it
                        // succeeded or threw.
                        itsReconnectionManager.reconnectionAttempted();
                    }
                }
                // Reached when the loop ends by success, by the flag clearing or by the deadline.
                itsReconnectionManager.reconnectionAttemptCompleted();
            }
        }

        /**
         * Non-null while a reconnection thread runs. It is cleared on completion or in
         * reconnectionSuccessful so that scheduleReconnect can start another.
         */
        private Thread itsReconnectionThread;

        /**
         * Set by an error close and cleared by a normal close; the reconnection thread reads it on
         * each pass.
         */
        boolean isReconnectionRequired = false;

        /**
         * Four minutes: the window in which attempts may start.
         */
        private static final int MAX_RECONNECION_TIMEOUT = 1000 * 60 * 4;

        /**
         * One minute between attempts.
         */
        private static final int RECONNECTION_TIME_DELAY = 1000 * 60;

        public void connectionClosed()
        {
            isReconnectionRequired = false;
        }

        public void reconnectionAttemptCompleted()
        {
            itsReconnectionThread = null;

            setChanged();

            // Success is judged by the current connection, so RECONNECT goes out only if the last
            // attempt left the user authenticated; otherwise RECONNECT_FAILED is sent.
            if( itsConnection.isAuthenticated() )
            {
                /* notify success */
                notifyObservers( new IMEvent( IMEvent.EventType.RECONNECT ) );
            }
            else
            {
                notifyObservers( new IMEvent( IMEvent.EventType.RECONNECT_FAILED ) );
            }

        }

        private void reconnectionAttempted()
        {
            setChanged();
            notifyObservers( new IMEvent( IMEvent.EventType.RECONNECT_ATTEMPTED ) );
        }

        public void connectionClosedOnError( Exception e )
        {
            isReconnectionRequired = true;
            // A stream error with the XMPP conflict code means another session replaced this one.
            // In that case the method returns without scheduling a reconnect or notifying
            // observers.
            if( e instanceof XMPPException )
            {
                XMPPException xmppEx = (XMPPException)e;
                StreamError error = xmppEx.getStreamError();
                String reason = null;
                if( error != null )
                {
                    reason = error.getCode();
                }
                if( "conflict".equals( reason ) )
                {
                    return;
                }
            }

            // The thread starts only if the connection is actually down; observers then get
            // CONNECTION_CLOSED_ON_ERROR.
            if( isReconnectionRequired() )
            {
                scheduleReconnect();
                setChanged();
                notifyObservers( new IMEvent( IMEvent.EventType.CONNECTION_CLOSED_ON_ERROR ) );
            }

        }

        private void scheduleReconnect()
        {
            if( itsReconnectionThread == null )
            {
                // Only one reconnection thread may exist at a given time.
                itsReconnectionThread = new TimeBasedReconnectionThread( this, RECONNECTION_TIME_DELAY, System.currentTimeMillis() + MAX_RECONNECION_TIMEOUT );
                // The deadline is fixed when the thread is created: the current time plus four
                // minutes.
                itsReconnectionThread.start();
            }
        }

        public void reconnectingIn( int theTime )
        {
        }

        public void reconnectionFailed( Exception theException )
        {
        }

        public void reconnectionSuccessful()
        {
            // Publishes RECONNECT and frees the slot for a future reconnection thread.
            setChanged();
            notifyObservers( new IMEvent( IMEvent.EventType.RECONNECT ) );
            itsReconnectionThread = null;
        }

        private boolean isReconnectionRequired()
        {
            // Reconnection is needed only while an error close is pending and the connection is
            // not up.
            return isReconnectionRequired && !itsConnection.isConnected();
        }
    }

    public Roster getRoster()
    {
        return itsConnection.getRoster();
    }
    
    /**
     * Sends an instance of <code>{@link Ping}</code> to the server.
     */
    public void pingSever() {
            
        // Runs on the timer thread; while unauthenticated it sends nothing, and the schedule
        // continues.
        if( isAuthenticated() ){ 
	          Ping ping = new Ping();
	          ping.setFrom( getLoggedInIMUser().getUserId());
	          itsConnection.sendPacket(ping);	          
        }         
    }
    

    /**
     *  IM Ping Class to test the connection. It fires the IQ(ping XML packet)
     */
    public static class Ping extends IQ {
    	
   	  public Ping() {
	    	
		    super();
		    // A GET-type IQ, the request form of the XMPP ping, which the server answers with a
		    // result.
		    setType(IQ.Type.GET);
	      }
	    
	   public String getChildElementXML() { 
	    	
		  StringBuilder buf = new StringBuilder();
		  // The child element is the fixed, empty ping element in the urn:xmpp:ping namespace.
		  buf.append("<ping xmlns='urn:xmpp:ping'/>");		  
		  return buf.toString();
	  }	    
    }

    public synchronized boolean reconnect() throws Exception
    {
        // Called by the reconnection thread. An already authenticated connection only refreshes
        // the user id and returns true. Otherwise a prior login is required, or
        // IllegalAccessException is thrown, which the thread logs.
        if( isAuthenticated() )
        {
            // keep the current user id in sync with the connection
            updateCurrentUserid();
            return true;
        }
        else
        {
            if( itsCurrentUser == null || itsConnection == null || itsConnectionConfiguration == null )
            {
                throw new IllegalAccessException( "Failed to reconnect due to illegal state. Reconnection can be only done if the system is already logged in." );
            }

            if( !isConnected() )
            {
                itsLogger.warn( "Messenger is not connected to the server. Trying to reconnect with the existing user credentials." );
                // The first step reopens the existing connection object.
                itsConnection.connect();
            }

            // If the connection is up but not authenticated, connect replaces it entirely,
            // dropping the old listeners through disconnect. A fresh authentication key is then
            // requested for the new connection id and used in a login with the stored login name
            // and core user id.
            if( itsConnection.isConnected() && !itsConnection.isAuthenticated() )
            {
                itsLogger.warn( "Failed to authenticate the user. Trying to reconnect." );

                boolean isConnect = connect( itsConnectionConfiguration.getHost(), itsConnectionConfiguration.getPort() );
                if( isConnect )
                {
                    itsLogger.info( "Established connection with the server. Authentication process in progress." );

                    String aConnectionID = itsConnection.getConnectionID();
                    IMUserDetailServiceClient anUserDetailService = IMClient.getUserDetailService();

                    if( aConnectionID != null )
                    {

                        String anAuthKey = anUserDetailService.activateIMUser( aConnectionID );

                        if( anAuthKey != null )
                        {
                            itsLogger.debug( "Authentication process in progress." );
                            login( itsCurrentUser.getLogin(), itsCurrentUser.getCoreUserId(), anAuthKey, true );
                            
                            if( itsConnection.isAuthenticated() )
                            {
                                itsLogger.info( "User is authenticated. Now setting the user presence." );
                                // The last status and message are resent so contacts see the same
                                // presence as before the drop.
                                setPresence( itsCurrentUser.getStatus(), itsCurrentUser.getStatusMessage() );
                            }
                            else
                            {
                                itsLogger.error( "Server failed to authenticate the user." );
                            }
                        }
                        else
                        {
                            itsLogger.error( "Server failed to authenticate the user due to invalid authentication token." );
                        }
                    }
                    else
                    {
                        itsLogger.error( "Failed to connect to the server." );
                    }
                }
            }

            // The result reflects whichever connection is current after these steps.
            boolean isAuthenticated = itsConnection.isAuthenticated();
            if( isAuthenticated )
            {
                updateCurrentUserid();
            }
            return isAuthenticated;

        }

    }

    private void updateCurrentUserid()
    {
        // The connection's full user id is copied into the current user when it differs, so
        // outgoing messages and pings carry the id the server now uses.
        if( itsConnection.getUser() != null && !itsConnection.getUser().equals( itsCurrentUser.getUserId() ) )
        {
            itsCurrentUser.setUserId( itsConnection.getUser() );
        }
    }

}
