/*
 * Stand-in for the PACS server, which can't be had here: its notification channel, on which the
 * viewer receives the results of asynchronous study queries. A client registers
 * (POST /servlet/MPMessaging/Register with a RequestMessage as MPSerializer writes it) and is
 * given a client id; it then holds open GET /MPMessaging/Notification/<client id>, on which the
 * server writes each NotificationMessage for that client as a frame: the length of the rest
 * (4 bytes, big-endian), the client's sequence number (4 bytes) and the message's JSON text.
 * A stream with nothing to send for a while is ended, and the client opens it again.
 */
package stubs.pacs;

import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.zennerel.notifications.NotificationMessage;
import com.zennerel.notifications.RequestMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StandInNotifications {

    private static final Logger itsLogger = Logger.getLogger(StandInNotifications.class);

    /** How long a stream waits for a message before it ends: below the client's 25 s read timeout. */
    private static final long IDLE_MILLIS = 20000;

    /** The registered clients by client id. */
    private static final Map<String, Client> itsClients = new ConcurrentHashMap<String, Client>();

    /** A registered client: its user and the frames not yet written to its stream. */
    private static class Client {
        private final String itsLogin;
        private final BlockingDeque<byte[]> itsFrames = new LinkedBlockingDeque<byte[]>();
        private int itsSequence;

        Client(String theLogin) {
            itsLogin = theLogin;
        }
    }

    /**
     * Answers a command of a logged-in user: REGISTER with a new client id, DISCONNECT by
     * forgetting the client, ECHO by sending its message back to the client.
     */
    static void command(HttpServletRequest theRequest, HttpServletResponse theResponse, String theLogin) throws IOException {
        String aText = new String(theRequest.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        RequestMessage aCommand = (RequestMessage) MPDeserializer.deserialize(aText, RequestMessage.class);
        if (aCommand.getType() == RequestMessage.RequestType.REGISTER) {
            String aClientId = UUID.randomUUID().toString();
            itsClients.put(aClientId, new Client(theLogin));
            itsLogger.info("Registered notification client " + aClientId + " of " + theLogin);
            byte[] anId = aClientId.getBytes(StandardCharsets.UTF_8);
            theResponse.setContentType("text/plain");
            theResponse.setContentLength(anId.length);
            theResponse.getOutputStream().write(anId);
        } else if (aCommand.getType() == RequestMessage.RequestType.DISCONNECT) {
            Client aClient = itsClients.get(aCommand.getClientID());
            if (aClient != null && aClient.itsLogin.equals(theLogin)) {
                itsClients.remove(aCommand.getClientID());
            }
        } else if (aCommand.getType() == RequestMessage.RequestType.ECHO) {
            // the message (in the user name) comes back on the subscription (in the client name)
            Client aClient = itsClients.get(aCommand.getClientID());
            if (aClient != null && aClient.itsLogin.equals(theLogin)) {
                send(aCommand.getClientID(), (String) get(aCommand, "clientName"), aCommand.getUserName());
            }
        } else {
            theResponse.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, aCommand.getType() + " is not held by the stand-in PACS server");
        }
    }

    /**
     * Queues a message for a client's subscription.
     *
     * @return false if there is no such client.
     */
    static boolean send(String theClientId, String theSubscriptionId, Object thePayload) {
        Client aClient = theClientId == null ? null : itsClients.get(theClientId);
        if (aClient == null) {
            return false;
        }
        NotificationMessage aMessage = new NotificationMessage();
        set(aMessage, "clientID", theClientId);
        set(aMessage, "subscriptionID", theSubscriptionId);
        set(aMessage, "payload", thePayload);
        byte[] aBody = MPSerializer.serialize(aMessage).getBytes(StandardCharsets.UTF_8);
        synchronized (aClient) {
            ByteBuffer aFrame = ByteBuffer.allocate(2 * Integer.BYTES + aBody.length);
            aFrame.putInt(aBody.length + Integer.BYTES).putInt(aClient.itsSequence++).put(aBody);
            aClient.itsFrames.add(aFrame.array());
        }
        return true;
    }

    /**
     * Writes the frames of a client to its stream as they come, until the client goes or the
     * stream has been idle for IDLE_MILLIS. A frame that can't be written is kept for the next stream.
     */
    static void stream(String theClientId, HttpServletResponse theResponse) throws IOException {
        Client aClient = itsClients.get(theClientId);
        if (aClient == null) {
            theResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        theResponse.setContentType("application/octet-stream");
        theResponse.flushBuffer();
        OutputStream anOutput = theResponse.getOutputStream();
        while (itsClients.containsKey(theClientId)) {
            byte[] aFrame;
            try {
                aFrame = aClient.itsFrames.poll(IDLE_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException anException) {
                Thread.currentThread().interrupt();
                return;
            }
            if (aFrame == null) {
                return;
            }
            try {
                anOutput.write(aFrame);
                anOutput.flush();
            } catch (IOException anException) {
                aClient.itsFrames.addFirst(aFrame);
                throw anException;
            }
        }
    }

    /** Sets a field of a bean that has no setter for it. */
    static void set(Object theObject, String theField, Object theValue) {
        try {
            Field aField = theObject.getClass().getDeclaredField(theField);
            aField.setAccessible(true);
            aField.set(theObject, theValue);
        } catch (ReflectiveOperationException anException) {
            throw new IllegalStateException("Cannot set " + theField, anException);
        }
    }

    /** A field of a message that has no getter for it. */
    static Object get(Object theObject, String theField) {
        try {
            Field aField = theObject.getClass().getDeclaredField(theField);
            aField.setAccessible(true);
            return aField.get(theObject);
        } catch (ReflectiveOperationException anException) {
            throw new IllegalStateException("Cannot read " + theField, anException);
        }
    }
}
