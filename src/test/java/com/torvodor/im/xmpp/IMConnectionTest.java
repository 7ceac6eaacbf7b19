package com.torvodor.im.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.im.event.IMEvent;
import com.torvodor.im.model.IMUser;
import com.torvodor.im.model.IMUserStatus;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.client.IMUserDetailServiceClient;
import com.torvodor.viewer.remote.server.ServerContext;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Two users log in to the messenger's XMPP server through the viewer's connection handler, as the
 * messenger does (connect, activate the user for the connection, log in with the key), see each
 * other come online and exchange a message.
 */
public class IMConnectionTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void twoUsersSeeEachOtherAndChat() throws Exception {
        String aServerURL = itsServer.getServerURL();
        XMPPConnectionHandler aRadiologist = new XMPPConnectionHandler();
        XMPPConnectionHandler aTechnologist = new XMPPConnectionHandler();
        try {
            BlockingQueue<IMEvent> aTechnologistEvents = new LinkedBlockingQueue<IMEvent>();
            aTechnologist.addObserver((theObservable, theEvent) -> aTechnologistEvents.add((IMEvent) theEvent));
            logIn(aTechnologist, aServerURL, "technologist", 2);
            logIn(aRadiologist, aServerURL, "radiologist", 1);

            assertTrue(aRadiologist.setPresence(IMUserStatus.ONLINE, "Reading"));
            IMEvent aPresence = next(aTechnologistEvents, IMEvent.EventType.PRESENCE_CHANGED);
            assertTrue(((XMPPPresenceChangeEvent) aPresence).getFrom().startsWith("1@localhost"));
            assertEquals(IMUserStatus.ONLINE, ((XMPPPresenceChangeEvent) aPresence).getIMStatus());

            assertTrue(aRadiologist.sendMessage(new IMUser("2@localhost"), "Please repeat series 3."));
            XMPPMessageEvent aMessage = (XMPPMessageEvent) next(aTechnologistEvents, IMEvent.EventType.MESSAGE_RECEIVED);
            assertEquals("Please repeat series 3.", aMessage.getMessage().getBody());
            assertTrue(aMessage.getUserIdWithHost().startsWith("1@localhost"));
        } finally {
            aRadiologist.disconnect();
            aTechnologist.disconnect();
        }
    }

    /**
     * A presence event that comes from Smack's thread while the listeners are installed at log-in,
     * as the roster's events do, doesn't take the place of the log-in event that the messenger's
     * window waits for to show its user list.
     */
    @Test
    public void logInEventIsNotLostToAPresenceEvent() throws Exception {
        String aServerURL = itsServer.getServerURL();
        BlockingQueue<IMEvent> aRadiologistEvents = new LinkedBlockingQueue<IMEvent>();
        XMPPConnectionHandler aTechnologist = new XMPPConnectionHandler();
        XMPPConnectionHandler aRadiologist = new XMPPConnectionHandler() {
            @Override
            protected void initListeners() {
                super.initListeners();
                // the technologist's presence comes in, the answer to the radiologist's own
                assertTrue(setPresence(IMUserStatus.ONLINE, "Reading"));
                try {
                    next(aRadiologistEvents, IMEvent.EventType.PRESENCE_CHANGED);
                } catch (InterruptedException theException) {
                    throw new IllegalStateException(theException);
                }
            }
        };
        try {
            aRadiologist.addObserver((theObservable, theEvent) -> aRadiologistEvents.add((IMEvent) theEvent));
            logIn(aTechnologist, aServerURL, "technologist", 2);
            assertTrue(aTechnologist.setPresence(IMUserStatus.ONLINE, "Scanning"));
            logIn(aRadiologist, aServerURL, "radiologist", 1);
            assertTrue(aRadiologistEvents.stream().anyMatch(theEvent -> theEvent.getEventType() == IMEvent.EventType.LOGIN_SUCCESSFULL));
        } finally {
            aRadiologist.disconnect();
            aTechnologist.disconnect();
        }
    }

    /**
     * A log-in that fails on a connection leaves no listeners of a log-in behind; the messenger's next start connects
     * again (connect first disconnects the connection it has) and logs in.
     */
    @Test
    public void logInAgainAfterAFailedLogIn() throws Exception {
        String aServerURL = itsServer.getServerURL();
        XMPPConnectionHandler aRadiologist = new XMPPConnectionHandler();
        try {
            assertTrue(aRadiologist.connect("localhost", 5222, true));
            assertFalse(aRadiologist.login("radiologist", 1, "not the key", true));
            assertTrue(aRadiologist.isConnected());
            logIn(aRadiologist, aServerURL, "radiologist", 1);
            assertTrue(aRadiologist.isAuthenticated());
        } finally {
            aRadiologist.disconnect();
        }
    }

    /** Logs the user in to the PACS server, then to the XMPP server with the key it gives for the connection. */
    private static void logIn(XMPPConnectionHandler theHandler, String theServerURL, String theLogin, int theCoreUserId) throws Exception {
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(theServerURL, theLogin, theLogin + "1"));
        assertTrue(theHandler.connect("localhost", 5222, true));
        String aKey = new IMUserDetailServiceClient(new ServerContext(theServerURL)).activateIMUser(theHandler.getConnectionID());
        assertTrue(theHandler.login(theLogin, theCoreUserId, aKey, true));
    }

    private static IMEvent next(BlockingQueue<IMEvent> theEvents, IMEvent.EventType theType) throws InterruptedException {
        for (IMEvent anEvent = theEvents.poll(20, TimeUnit.SECONDS); anEvent != null; anEvent = theEvents.poll(20, TimeUnit.SECONDS)) {
            if (anEvent.getEventType() == theType) {
                return anEvent;
            }
        }
        assertNotNull("no " + theType + " event", null);
        return null;
    }
}
