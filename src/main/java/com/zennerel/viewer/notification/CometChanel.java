/*
 * Keeps a long-lived notification link to a web server: commands such as register, echo and
 * disconnect go out as serialized POST requests, while a daemon thread holds a raw HTTP socket
 * open and reads length-prefixed, sequence-numbered notification frames from it. The constructor
 * starts the thread, which idles until connect() stores the client ID returned by the register
 * command. It then opens the stream socket and publishes the reader, which connect() waits for.
 * The runLock object guards the shared client ID, stream and active flag, and stopping it ends
 * both the waiting and the reading loops.
 */
package com.zennerel.viewer.notification;

import com.torvodor.client.comet.CometProperties;
import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.util.RunLock;
import com.torvodor.util.SimpleTimer;
import com.torvodor.util.StringUtils;
import com.zennerel.notifications.NotificationMessage;
import com.zennerel.notifications.RequestMessage;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * This class represents a connection to a remote web server that receives notification messages.<p/>
 * The underlying socket remains open for the entire session, as long as this class is active.
 * It will be successfully shut down when disconnect() is called, or in a non-orderly fashion
 * if the server dropped the socket. In either case, connected() will start returning false. <p/>
 * The class will restart its underlying socket on-demand if the server shuts it down.
 */
public class CometChanel {

    private static final Logger logger = Logger.getLogger(CometChanel.class);

    /**
     * Path of the notification registration service, appended to the server root.
     */
    private static final String JBOSS_REQUEST_PATH = "/servlet/MPMessaging/Register";

    /**
     * Notification stream URL is built dynamically from this value
     */
    private static final String NOTIFICATION_PATH = "/MPMessaging/Notification/";



    /**
     * This interface is used to receive data from the CometChannel
     */
    public interface MessageReceiver {

        /**
         * It is executed on the notification thread
         * @param message object received from the server
         */
        void messageReceived (NotificationMessage message);

        /**
         * Notifies the receiver that the connection has closed.
         * It is executed on the notification thread
         */
        void disconnected ();

        /**
         * Notifies the receiver that the connection has established.
         * It is executed on the notification thread
         */
        void connected ();
    }

    /**
     * Reads exact byte counts from either a plain response stream or a socket, decoding HTTP
     * chunked framing when asked; chunk state persists between calls so a frame may span chunks.
     */
    private class NotificationStreamReader {
        private final Socket socket;
        private final InputStream sourceStream;
        private final boolean isChunked;
        /**
         * Bytes still unread in the current chunk; zero or less means the next read must first
         * parse a chunk size line.
         */
        private int chunkLength = 0;
        /**
         * Holds one chunk size line, so a size line longer than 32 bytes cannot be parsed and the
         * read fails.
         */
        private final byte [] chunkHeader;


        /**
         * Used for one-shot HTTP response bodies in sendCommand; there is no socket, so close()
         * only closes the stream.
         */
        public NotificationStreamReader (InputStream stream, boolean isChunked) {
            this.socket = null;
            this.sourceStream = stream;
            this.isChunked = isChunked;
            this.chunkHeader = isChunked ? new byte [32] : null;
        }

        /**
         * Used for the notification stream; the socket is kept so processReceivedMessage can
         * change its read timeout later.
         */
        public NotificationStreamReader (Socket socket, boolean isChunked) throws IOException {
            this.socket = socket;
            this.sourceStream = socket.getInputStream();
            this.isChunked = isChunked;
            this.chunkHeader = isChunked ? new byte [32] : null;
        }

        /**
         * Each close is attempted separately and its errors are swallowed, so a failing stream
         * close still lets the socket close.
         */
        public void close () {
            if (sourceStream != null) {
                try {
                    sourceStream.close();
                } catch (Exception ex) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Returns len on success and 0 on end of stream, timeout or any exception, so callers
         * compare the result against len; if the channel stops or a zero-size chunk arrives, the
         * partial count is returned instead.
         */
        public int receive(int len, byte[] destination, int timeoutMillis) {
            int read = 0;
            SimpleTimer readTimeout = new SimpleTimer();

            try {
                // The timeout is checked only after each read returns, so a blocking read is
                // limited by the socket timeout, not by timeoutMillis; a value of zero or less
                // disables the timer.
                while (read < len && runLock.isActive()) {
                    if (isChunked && chunkLength <= 0) {
                        int headerPos = 0;

                        // Stays -1 unless a size line is parsed, which triggers the failure below
                        // if 32 bytes pass without a line end.
                        chunkLength = -1;
                        while (headerPos < chunkHeader.length) {
                            int bytes = sourceStream.read(chunkHeader, headerPos, 1);
                            if (bytes == -1) {
                                logger.debug("Channel closed by server");
                                return 0;
                            }
                            if (chunkHeader[headerPos] != '\n') {
                                if (timeoutMillis > 0 &&
                                        readTimeout.getElapsedMillis() > timeoutMillis) {

                                    logger.debug("Timed out waiting for chunk header");
                                    return 0;
                                }
                                ++headerPos;
                            }
                            else {
                                // A line end after a single byte is the CRLF that follows the
                                // previous chunk's data, so it is skipped and parsing restarts at
                                // the buffer start.
                                if (headerPos == 1) {
                                    headerPos = 0;
                                    continue;
                                }
                                else if (headerPos < 1 || chunkHeader[headerPos - 1] != '\r') {
                                    // This and the other RuntimeExceptions thrown here are caught
                                    // below, so a malformed header also yields 0.
                                    throw new RuntimeException("Unexpected chunk header format");
                                }
                                else {
                                    // The size is hexadecimal without the trailing CR; for example
                                    // "1a\r\n" reaches the newline at headerPos 3 and parses "1a"
                                    // as 26.
                                    chunkLength = Integer.parseInt(
                                            new String(chunkHeader, 0, headerPos - 1, StandardCharsets.UTF_8), 16);
                                    break;
                                }
                            }
                        }

                        if (chunkLength < 0) {
                            throw new RuntimeException("Failed to read chunk header");
                        }
                        else if (chunkLength == 0) {
                            logger.debug("Got terminating chunk");
                            return read;
                        }
                    }

                    // In chunked mode a read never crosses a chunk boundary, so the next size line
                    // is not consumed as data.
                    int amountToRead = len - read;
                    if (isChunked) {
                        if (amountToRead > chunkLength) {
                            amountToRead = chunkLength;
                        }
                    }

                    int bytes = sourceStream.read(destination, read, amountToRead);
                    if (bytes == -1) {
                        return 0;
                    }
                    read += bytes;
                    if (isChunked) {
                        chunkLength -= bytes;
                    }
                    if (timeoutMillis > 0 &&
                            readTimeout.getElapsedMillis() > timeoutMillis &&
                            read != len) {
                        logger.debug("Timed out reading response content");
                        return 0;
                    }
                }
                return read;
            }
            catch (Exception ex) {
                logger.debug("Connection dropped in read.", ex);
                // Resetting the chunk state makes a later call start by parsing a fresh size line.
                chunkLength = 0;
                return 0;
            }
        }
    }

    private final String serverRoot;
    private final MessageReceiver receiver;
    /**
     * The server-assigned ID for this session; it is null before registration and after
     * disconnect, and read and written under runLock.
     */
    private String clientID = null;
    /**
     * Set by the processing thread once the stream socket is open and set back to null when it is
     * closed; connect() polls it.
     */
    private NotificationStreamReader notificationStream = null;
    /**
     * The latest connection properties from a server "COMET" message; waiters on this object are
     * notified when it is replaced.
     */
    private final Properties connectionParams = new Properties ();

    /**
     * Acts as the monitor for the shared fields and as the channel's active flag; once stopped,
     * every loop here exits.
     */
    private final RunLock runLock = new RunLock ();

    /**
     * Touched only by the processing thread, so receiver.connected() fires once per channel even
     * if the stream is reopened.
     */
    private boolean firstConnection = true;

    /**
     * Initial socket read timeout in milliseconds, used until the server sends its own value in a
     * "COMET" message.
     */
    private static final int MAX_CLIENT_TIMEOUT = 25000;



    public CometChanel(String serverRoot, MessageReceiver receiver) {
        this.serverRoot = serverRoot;
        this.receiver = receiver;

        // The daemon thread will not keep the JVM alive; it waits for a client ID before it opens
        // any socket.
        Thread processingThread = new Thread(this::processNotifications, "Notification connection " + serverRoot);
        processingThread.setDaemon(true);
        processingThread.start();
    }

    public String getClientID () {
        synchronized (runLock) {
            return clientID;
        }
    }

    /**
     * Connecting takes two steps: the register request returns the client ID, then this waits up
     * to 30 seconds in one-second steps for the processing thread to open the stream.
     */
    public void connect() throws RuntimeException {
        if (!runLock.isActive()) {
            String message = "Client disconnected.";
            logger.error(message);
            throw new RuntimeException(message);
        }

        String clID = sendCommand(new RequestMessage (RequestMessage.RequestType.REGISTER));
        // sendCommand returns null when the response has no body, which is treated as a failed
        // registration.
        if (clID == null) {
            String message = "Failed to register for notifications.";
            logger.error(message);
            throw new RuntimeException(message);
        }

        synchronized (runLock) {
            this.clientID = clID;
            // The processing thread sleeps on this same lock while waiting for the client ID, and
            // this wakeup lets it stop waiting.
            runLock.wakeup();
        }

        SimpleTimer timer = new SimpleTimer();
        boolean failed = false;

        synchronized (runLock) {
            while (notificationStream == null && runLock.isActive()) {
                if (timer.getElapsedMillis() > 30000) {
                    failed = true;
                    break;
                }
                runLock.sleep (1000);
            }
        }
        if (failed) {
            // Stopping the lock also ends the processing thread, so a failed connect cannot be
            // retried on the same instance.
            runLock.stop();
            String message = "Timed out waiting for notification connection.";
            logger.error(message);
            throw new RuntimeException(message);
        }
    }

    /**
     * The lock is stopped before the stream is closed so the reader treats the dropped socket as
     * shutdown rather than a fault; the disconnect request is still sent because sendCommand
     * checks the client ID, not the active flag.
     */
    public void disconnect() {

        runLock.stop();
        closeNotificationConnection();

        String clid = getClientID();
        if (clid != null) {
            try {
                sendCommand(new RequestMessage (RequestMessage.RequestType.DISCONNECT));
                logger.info("Connection closed.");
            } catch (Exception ex) {
                logger.error("Close request failed.", ex);
            }
        }

        synchronized (runLock) {
            clientID = null;
        }
    }

    /**
     * The reader is swapped out under the lock but closed outside it, so a blocked read on the
     * socket does not hold the monitor while closing.
     */
    private void closeNotificationConnection() {
        logger.debug("Closing comet chanel");

        NotificationStreamReader con;
        synchronized (runLock) {
            con = notificationStream;
            notificationStream = null;
            connectionParams.clear();
        }

        if (con != null) {
            con.close();
        }
    }

    public boolean connected() {
        synchronized (runLock) {
            return runLock.isActive() && clientID != null;
        }
    }


    /**
     * The subscription ID travels in the client-name field and the text in the user-name field of
     * the request.
     */
    public void echo(String subscriptionID, String message) {
        RequestMessage msg = new RequestMessage(RequestMessage.RequestType.ECHO);
        msg.setClientName(subscriptionID);
        msg.setUserName(message);
        sendCommand(msg);
    }

    /**
     * Returns the response body as a UTF-8 string, or null when the content length is zero or
     * unknown; on any failure it stops the channel and rethrows as a RuntimeException.
     */
    private String sendCommand(RequestMessage cmd) {
        Exception failure = null;
        HttpURLConnection con = null;
        String clID = getClientID();

        try {
            // Without a client ID only a register request is allowed; it carries the authenticated
            // user and the local host name, or the user name again if the host lookup fails.
            if (clID == null) {
                if (cmd.getType() == RequestMessage.RequestType.REGISTER) {
                    cmd.setUserName(AuthenticationUtils.getAuthenticatedUserName(serverRoot));

                    String hostName;

                    try {
                        hostName = InetAddress.getLocalHost().getHostName();
                    } catch (Exception ex) {
                        hostName = cmd.getUserName();
                    }
                    cmd.setClientName(hostName);
                }
                else {
                    throw new RuntimeException ("Not connected!");
                }
            }
            else {
                cmd.setClientID(clID);
            }
            // Make the command transferrable to the web server
            String content = MPSerializer.serialize(cmd, 1000, false);

            // Send the command to the server
            URL reqUrl = new URL((serverRoot.endsWith("/") ? serverRoot.substring(0, serverRoot.length() - 1) : serverRoot) + JBOSS_REQUEST_PATH);
            con = (HttpURLConnection) reqUrl.openConnection();
            con.setReadTimeout (90000);
            con.setConnectTimeout (90000);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoInput(true);
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            con.setRequestProperty("Content-Length", String.valueOf(contentBytes.length));
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setDoOutput(true);

            OutputStream os = con.getOutputStream();
            os.write(contentBytes);
            os.close();

            int resp = con.getResponseCode();
            if (resp != HttpURLConnection.HTTP_OK) {
                String msg = "Notification command failed with code " + resp + "(" + con.getResponseMessage() + "): " + reqUrl;
                logger.warn(msg);
                // A non-200 answer to a disconnect only logs a warning, so closing still proceeds
                // when the server has already dropped the client.
                if (cmd.getType() != RequestMessage.RequestType.DISCONNECT) {
                    throw new RuntimeException (msg);
                }
            }
            int len = con.getContentLength();

            if (len > 0) {
                byte[] ba = new byte[len];

                NotificationStreamReader reader = new NotificationStreamReader(con.getInputStream(), false);
                // A 60-second limit covers reading the whole response body; a short read counts as
                // failure.
                if (reader.receive(len, ba, 60000) != len) {
                    String message = "Failed to read response content.";
                    logger.error(message);
                    throw new RuntimeException(message);
                }
                return  new String(ba, StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            failure = ex;
        }
        finally {
            try {
                // Closing the input stream in all cases releases the connection; errors raised
                // while doing so are ignored.
                if (con != null && con.getInputStream() != null) {
                    con.getInputStream().close();
                }
            } catch (IOException ex) {
            }
        }

        if (failure != null) {
            if (con != null) {
                con.disconnect();
            }
            runLock.stop();
            logger.error("sendCommand failed.", failure);
            if (failure instanceof RuntimeException) {
                throw (RuntimeException)failure;
            }
            throw new RuntimeException ("sendCommand failed", failure);
        }

        return null;
    }

    /**
     * Holds the frame header; only the first 8 bytes are filled: a 4-byte length and a 4-byte
     * sequence number.
     */
    private final byte[] lenBuffer = new byte[9];
    /**
     * Grows to the largest frame seen and is reused, so only the first objectLen bytes belong to
     * the current message.
     */
    private byte[] messageBuffer = null;

    /**
     * Opens the notification socket by writing an HTTP GET by hand and parsing the response header
     * itself; it returns false instead of throwing so getReceiveStream can retry.
     */
    private boolean createNotificationConnection() {
        logger.debug("Opening new comet chanel");
        Socket socket = null;

        try {
            URL serverURL = new URL(serverRoot);
            String protocol = serverURL.getProtocol();
            int port = serverURL.getPort();

            // Without an explicit port, "http" uses 80 and every other protocol uses 443 over the
            // SSL socket factory.
            if (port == -1) {
                port = protocol.equalsIgnoreCase("http") ? 80 : 443;
            }
            if (protocol.equalsIgnoreCase("http")) {
                socket = new Socket(InetAddress.getByName(serverURL.getHost()), port);
            }
            else {
                SSLSocketFactory factory = AuthenticationAwareUrlStreamHandlerFactory.getSSLSocketFactory();
                socket = factory.createSocket(serverURL.getHost(), port);
            }

            // The stream path ends with the registered client ID, so this must run only after
            // connect() has stored it.
            String path = NOTIFICATION_PATH + getClientID();
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            wr.write("GET " + path + " HTTP/1.1\r\n");
            wr.write("content-length: 0\r\n");
            wr.write("accept: text/html, application/octet-stream\r\n");
            wr.write("host: " + serverURL.getHost() + "\r\n");
            wr.write("connection: close\r\n\r\n");
            wr.flush();


            InputStream receiveStream = socket.getInputStream();
            StringBuilder respHeader = new StringBuilder();
            int b;

            // Read the response header up to the empty line
            while (runLock.isActive()) {
                b = receiveStream.read();
                if (b == -1) {
                    throw new IOException("Connection closed while reading response header");
                }
                respHeader.append((char) b);
                // Matches CR LF CR LF byte by byte; a mismatch falls back to the outer loop, which
                // keeps appending until the blank line arrives.
                if (b == '\r') {
                    b = receiveStream.read();
                    respHeader.append((char) b);
                    if (b == '\n') {
                        b = receiveStream.read();
                        respHeader.append((char) b);
                        if (b == '\r') {
                            b = receiveStream.read();
                            respHeader.append((char) b);
                            if (b == '\n') {
                                break;
                            }
                        }
                    }
                }
            }
            String response = respHeader.toString();
            // Only an exact HTTP/1.1 200 status line is accepted; any other reply closes the
            // socket and returns false.
            if (!response.startsWith("HTTP/1.1 200")) {
                throw new Exception("Comet server rejected the request: " + response);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Chanel open response: " + response);
            }

            synchronized (runLock) {
                socket.setSoTimeout(MAX_CLIENT_TIMEOUT);

                // Searching from position 1 is enough because the status line always comes first,
                // and the value is compared after trimming and lowercasing.
                int pos = response.toLowerCase().indexOf("transfer-encoding:");
                boolean chunked = (pos > 0) &&
                        response.substring(pos + "transfer-encoding:".length()).trim().toLowerCase().startsWith("chunked");

                // Publishing the reader and waking under the lock ends the wait loop in connect().
                notificationStream = new NotificationStreamReader(socket, chunked);
                runLock.wakeup();
            }

            return true;

        } catch (Exception ex) {
            logger.error("Failed to create notification connection to " + serverRoot, ex);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
            return false;
        }
    }

    /**
     * Decodes a big-endian 32-bit integer; for example bytes 00 00 01 04 give 260.
     */
    private int readInt (byte [] ba, int offset) {
        return
                (ba[offset + 3] & 0xff) +
                        ((ba[offset + 2] & 0xff) << 8) +
                        ((ba[offset + 1] & 0xff) << 16) +
                        ((ba[offset]     & 0xff) << 24);
    }

    /**
     * Returns the open reader, creating one when needed; after six failed attempts two seconds
     * apart it disconnects and returns null, which ends the processing loop.
     */
    private NotificationStreamReader getReceiveStream () {
        NotificationStreamReader reader = null;
        int retries = 0;

        while (true) {
            synchronized (runLock) {
                if (notificationStream != null) {
                    reader = notificationStream;
                }
            }
            if (reader != null) {

                // This callback runs on the processing thread, and its exceptions are logged so
                // they cannot end the reader.
                if (firstConnection) {
                    firstConnection = false;

                    try {
                        receiver.connected();
                    }
                    catch (Exception ex) {
                        logger.error ("Connection notification threw an exception", ex);
                    }
                }
                return reader;
            }

            if (!createNotificationConnection()) {
                // If the retries count is over a certain limit, abort the communication
                if (retries == 5) {
                    logger.error ("Failed to create notification connection.");
                    disconnect ();
                    return null;
                }
                ++retries;
                runLock.sleep(2000);
            }
            else {
                logger.debug("Comet chanel opened");
            }
        }
    }


    /**
     * Formats bytes as uppercase hex for logging; for example {1, -1} becomes "[ 01 FF ]".
     */
    public static String print (byte [] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        sb.append("]");
        return sb.toString();
    }


    private void processNotifications () {

        try {
            // Waits in five-second sleeps until connect() stores a client ID or the channel stops.
            while (runLock.isActive()) {
                synchronized (runLock) {
                    if (clientID == null) {
                        runLock.sleep(5000);
                    }
                    else {
                        break;
                    }
                }
            }

            // Starting at -1 makes sequence number 0 the first one expected.
            int lastSequenceNo = -1;

            while (runLock.isActive()) {

                NotificationStreamReader receiveStream = getReceiveStream();

                if (receiveStream == null) {
                    break;
                }

                logger.debug("Waiting for notification message");
                // A failed header read closes only the current socket; the loop then reopens it
                // through getReceiveStream.
                if (receiveStream.receive(8, lenBuffer, -1) != 8) {
                    if (runLock.isActive()) {
                        logger.warn("Comet chanel dropped while waiting for message");
                    }
                    closeNotificationConnection();
                    continue;
                }
                logger.debug("Received header: " + print(lenBuffer));

                // The length field counts the 4-byte sequence number too, so a value of 4 gives an
                // empty body, which is the server's close signal.
                int objectLen = readInt(lenBuffer, 0) - 4;
                int sqNo = readInt(lenBuffer, 4);
                boolean ignore = false;

                if (logger.isDebugEnabled()) {
                    logger.debug("Processing incoming message len = " + objectLen + " sqNo = " + sqNo);
                }

                if (objectLen != 0) {
                    // A repeat of the last or the one before is a resend: its body is still read
                    // to keep the stream aligned, then dropped.
                    if (sqNo == lastSequenceNo || sqNo == lastSequenceNo - 1) {
                        logger.debug("Received a notification the second time.");
                        ignore = true;
                    }
                    else if (sqNo != lastSequenceNo + 1) {
                        logger.warn("Received notification out of sync! " + sqNo + " - " + lastSequenceNo);
                        disconnect();
                        continue;
                    }
                    else {
                        // After Integer.MAX_VALUE the expected number wraps to 0 through a stored
                        // -1.
                        lastSequenceNo = (sqNo == Integer.MAX_VALUE) ? -1 : sqNo;
                    }
                }

                if (objectLen == 0) {
                    logger.debug("Close notification received");
                    runLock.stop();
                    closeNotificationConnection();
                    continue;
                }
                else {
                    // If allocating the buffer fails on a huge length, the session ends instead of
                    // the thread dying.
                    if (messageBuffer == null || messageBuffer.length < objectLen) {
                        try {
                            messageBuffer = new byte[objectLen];
                        } catch (OutOfMemoryError ex) {
                            logger.error("No memory for message buffer of size " + objectLen);
                            disconnect();
                            continue;
                        }
                    }
                    if (receiveStream.receive(objectLen, messageBuffer, -1) != objectLen) {
                        logger.warn("Dropped comet chanel while reading message body.");
                        closeNotificationConnection();
                        continue;
                    }
                }

                if (ignore) {
                    logger.debug("Ignoring message");
                    continue;
                }

                processReceivedMessage(objectLen);
                logger.debug("Notification processed");
            }
        }
        catch (Throwable th) {
            logger.error("Exception while processing notifications", th);
            runLock.stop();
        }

        try {
            receiver.disconnected();
        }
        catch (Exception ex) {
            logger.error ("Connection close notification threw and exception.", ex);
        }
        logger.debug ("Notification thread finished.");
    }

    /**
     * Decodes the body as a serialized NotificationMessage; "COMET" messages update the connection
     * settings here, while all others go to the receiver only if they carry this client's ID.
     */
    private void processReceivedMessage(int objectLen) {
        String ser = new String(messageBuffer, 0, objectLen, StandardCharsets.UTF_8);
        NotificationMessage msg;

        try {
            msg = (NotificationMessage) MPDeserializer.deserialize(ser, NotificationMessage.class);
        } catch (Exception ex) {
            logger.error("Failed to decode notification message: " + (ser.length() > 2000 ? ser.substring(0, 2000) : ser), ex);
            disconnect();
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Received notification: " + msg);
        }

        Object payload = msg.getPayload();
        String subscriptionID = msg.getSubscriptionID();

        if ("COMET".equals(subscriptionID)) {
            if (payload == null) {
                return;
            }
            if (!(payload instanceof Properties)) {
                logger.warn("Unknown connection message payload: " + payload.getClass().getName());
                return;
            }
            Properties props = (Properties)payload;
            String clientTimeOut;

            synchronized (connectionParams) {
                connectionParams.clear();
                connectionParams.putAll(props);

                // The server may replace the client ID here, and later messages are checked
                // against this new value.
                clientID = connectionParams.getProperty(CometProperties.CLIENT_ID.name());
                clientTimeOut = connectionParams.getProperty(CometProperties.CLIENT_TIMEOUT.name());
                connectionParams.notifyAll();
            }

            synchronized (runLock) {
                if (notificationStream != null  &&
                    notificationStream.socket != null &&
                    !StringUtils.isNullOrEmpty(clientTimeOut)) {

                    try {
                        // The timeout arrives in seconds; for example "30" sets a 30000 ms socket
                        // read timeout, and a bad number leaves the old timeout in place.
                        int clientTimeoutMillis = Integer.parseInt(clientTimeOut) * 1000;

                        notificationStream.socket.setSoTimeout(clientTimeoutMillis);
                    }
                    catch (NumberFormatException | SocketException exp) {
                        logger.warn("Failed to read/update comet client timeout value.", exp);
                    }
                }
            }

            if (StringUtils.isNullOrEmpty(getClientID())) {
                logger.error("Missing client ID in notification connection param.");
                disconnect();
            }

            return;
        }

        // A message for another client, or a decode failure above, ends the session rather than
        // being skipped.
        if (!getClientID().equals(msg.getClientID())) {
            logger.error("Received notification message for a different client ID");
            disconnect();
            return;
        }

        try {
            receiver.messageReceived(msg);
        } catch (Throwable th) {
            disconnect();
            logger.error("Failed to process notification.", th);
        }
    }

}
