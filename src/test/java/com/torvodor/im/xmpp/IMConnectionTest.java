package com.torvodor.im.xmpp;

import static org.junit.Assert.assertEquals;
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
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.pacs.StandInPacsServer;

/**
 * Two users log in to the messenger's XMPP server through the viewer's connection handler, as the
 * messenger does (connect, activate the user for the connection, log in with the key), see each
 * other come online and exchange a message.
 */
public class IMConnectionTest {

    @Test
    public void twoUsersSeeEachOtherAndChat() throws Exception {
        int aPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aPort = aSocket.getLocalPort();
        }
        StandInPacsServer aServer = new StandInPacsServer(aPort);
        aServer.start();
        String aServerURL = "http://localhost:" + aPort + "/";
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
            aServer.stop();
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
