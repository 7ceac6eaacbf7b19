/*
 * Keeps one shared push-notification connection per server, routes each incoming message to the
 * handler registered under its subscription ID, and runs diagnostic client commands sent on the
 * reserved "CLIENT_CMD" ID. getInstance creates the shared manager, or replaces it when the server
 * address changes, and releaseInstance drops it. Subscriptions live in a map guarded by its own
 * monitor, and the channel is guarded by connectionSync. register() opens a channel, and the
 * receiver's disconnected() callback clears it and wakes a register() that is waiting. Handlers
 * hear connect and disconnect events and end their own subscription by returning false.
 */
package com.zennerel.viewer.notification;

import com.torvodor.viewer.util.DiagnosticUtils;
import com.zennerel.notifications.ClientCommandMessage;
import com.zennerel.notifications.NotificationMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class NotificationManager {
    private static final Logger logger = Logger.getLogger(NotificationManager.class);
    
    /**
     * Guards the static instance field only; each manager's state uses the handlers monitor and
     * connectionSync.
     */
    private static final Object instanceSync = new Object();
    private static NotificationManager instance = null;
    
    private final String serverAddress;
    private final URL serverURL;
    private final Object connectionSync = new Object();
    /**
     * Current channel, or null when none; read and written only while holding connectionSync.
     */
    private CometChanel chanel = null;
    private final HashMap<String, NotificationHandler> handlers = new HashMap<String, NotificationHandler>();
    /**
     * Guarded by the handlers monitor and incremented before use, so the first generated ID ends
     * in "-1".
     */
    private long subscriptionIDCounter = 0;
    
    /**
     * The old manager is terminated after instanceSync is released, so its handlers'
     * disconnected() callbacks run without the static lock held; callers may still hold a
     * reference to that terminated manager.
     */
    public static NotificationManager getInstance(String serverAddress) {
        NotificationManager oldInstance = null;
        NotificationManager currentInstance;
        synchronized(instanceSync) {
            if (instance == null) {
                instance = new NotificationManager(serverAddress);
            } else if (!instance.sameServer(serverAddress)) {
                oldInstance = instance;
                instance = new NotificationManager(serverAddress);
            }
            currentInstance = instance;
        }
        
        if (oldInstance != null) {
            oldInstance.terminate();
        }
        
        return currentInstance;
    }
    
    /**
     * Calling this twice, or before any getInstance, is a no-op.
     */
    public static void releaseInstance() {
        NotificationManager oldInstance;
        synchronized(instanceSync) {
            if (instance == null) {
                // Already released or never created
                return;
            }
            oldInstance = instance;
            instance = null;
        }
        
        oldInstance.terminate();
    }
    
    /**
     * One receiver is built per channel; owner lets callbacks from a replaced channel be
     * recognised and ignored.
     */
    private class CometNotifReceiver implements CometChanel.MessageReceiver {
        private CometChanel owner = null;
        public void messageReceived(NotificationMessage message) {
            if (logger.isDebugEnabled()) {
                logger.debug("Notification message received: " + message);
            }
            handleNotification(message);
        }
        public void disconnected() {
            logger.debug("Notification chanel disconnected");
            synchronized(connectionSync) {
                // A stale channel, already replaced by register() or cleared by terminate(), must
                // not null out the current one.
                if (chanel != owner) {
                    return;
                }
                if ( chanel != null && chanel.connected() ) {
                    logger.info("The channel is not disconnected in calling disconnected().The channel will be closed. clientID: " + chanel.getClientID() );
                    chanel.disconnect();
                }
                chanel = null;
                // Wakes a register() call that is waiting for the old channel to be cleared.
                connectionSync.notifyAll();
            }
            // Handlers are notified after connectionSync is released.
            connectionNotification(false);
        }
        public void connected() {
            connectionNotification(true);
        }
    }
    
    /**
     * Returning false from handleNotification removes the subscription; throwing leaves it in
     * place.
     */
    public interface NotificationHandler {
        boolean handleNotification(String clientID, String subscriptionID, Object payload);
        void connected();
        void disconnected();
    }
    
    @SuppressWarnings("LeakingThisInConstructor")
    private NotificationManager(String serverAddress) {
        this.serverAddress = serverAddress;
        try {
            serverURL = new URL(serverAddress);
        } catch (MalformedURLException ex) {
            throw new RuntimeException("Bad server URL: " + serverAddress, ex);
        }
        logger.info("Creating notification manager for: " + serverAddress);
        // A channel is opened as soon as the manager exists, even before any handler subscribes.
        register();
    }
    
    /**
     * For example, prefix "doc" on the third generated subscription yields "doc-3"; register()
     * runs outside the handlers lock to reconnect if needed.
     */
    public String subscribeForNotifications(NotificationHandler handler, String subscriptionPrefix) {
        String subID;
        synchronized(handlers) {
            subscriptionIDCounter++;
            subID = subscriptionPrefix + "-" + subscriptionIDCounter;
            handlers.put(subID, handler);
        }
        register();
        return subID;
    }
    
    /**
     * A null handler removes the subscription instead of storing null.
     */
    public void subscribeForNotifications(String subscriptionID, NotificationHandler handler) {
        synchronized(handlers) {
            if (handler == null) {
                handlers.remove(subscriptionID);
            } else {
                handlers.put(subscriptionID, handler);
            }
        }
        register();
    }
    
    /**
     * The channel stays open even when no subscriptions remain.
     */
    public void unsubscribe(String subscriptionID) {
        synchronized(handlers) {
            handlers.remove(subscriptionID);
        }
    }
    
    private void handleNotification(NotificationMessage message) {
        String subscriptionID = message.getSubscriptionID();
        // Messages on this reserved ID never reach the handler map.
        if ("CLIENT_CMD".equals(subscriptionID)) {
            Object payload = message.getPayload();
            if (payload == null) {
                return;
            }
            if (!(payload instanceof ClientCommandMessage)) {
                logger.warn("Ignoring unknown client command message type: " + payload.getClass().getName());
                return;
            }
            ClientCommandMessage cmdMessage = (ClientCommandMessage)payload;
            try {
                handleClientCommand(cmdMessage);
            } catch (Exception ex) {
                logger.error("Failed to handle client command: " + cmdMessage.getCommand(), ex);
            }
            return;
        }
        // The handler is looked up under the lock but invoked outside it, so other threads can
        // subscribe while it runs; unknown IDs are silently dropped.
        NotificationHandler handler;
        synchronized(handlers) {
            handler = handlers.get(subscriptionID);
        }
        if (handler == null) {
            return;
        }
        try {
            if (!handler.handleNotification(message.getClientID(), subscriptionID, message.getPayload())) {
                unsubscribe(subscriptionID);
            }
        } catch (Exception ex) {
            logger.error("Failed to handle notification: " + message, ex);
        }
    }
    
    /**
     * The handlers are copied and cleared before the channel is closed, and their disconnected()
     * callbacks run after both locks are released.
     */
    private void terminate() {
        logger.info("Terminating notification manager for " + serverAddress);
        ArrayList<NotificationHandler> oldHandlers = new ArrayList<NotificationHandler>();
        synchronized(handlers) {
            oldHandlers.addAll(handlers.values());
            handlers.clear();
        }
        synchronized(connectionSync) {
            if (chanel != null) {
                chanel.disconnect();
                chanel = null;
            }
        }
        for (NotificationHandler handler : oldHandlers) {
            handler.disconnected();
        }
    }
    
    /**
     * Returns at once while the current channel reports connected. Otherwise it waits up to five
     * seconds, releasing connectionSync, for the receiver's disconnected() to clear the old
     * channel, then creates a new one either way.
     */
    public void register() {
        synchronized(connectionSync) {
            if (chanel != null) {
                if ( chanel.connected() ) {
                    return; // already connected or in connection process.
                }
                try {
                    connectionSync.wait(1000*5);
                } catch ( Exception ingnore ) {
                    logger.info("timeout in register for waiting old connection cleanup, a new commet chanel is to be created.");
                }
            }
            logger.info("Creating notification chanel for " + serverAddress);
            CometNotifReceiver receiver = new CometNotifReceiver();
            chanel = new CometChanel( serverAddress, receiver );
            // Set before connect() so that callbacks from this channel match chanel in
            // disconnected().
            receiver.owner = chanel;
            chanel.connect();
        }
    }
    
    /**
     * The snapshot lets callbacks run without the handlers lock and tolerates handlers changing
     * the map meanwhile.
     */
    private void connectionNotification(boolean connected) {
        ArrayList<NotificationHandler> hs = new ArrayList<NotificationHandler>();
        synchronized(handlers) {
            hs.addAll(handlers.values());
        }
        for (NotificationHandler handler : hs) {
            if (connected) {
                handler.connected();
            } else {
                handler.disconnected();
            }
        }
    }
    
    /**
     * The channel reference is taken under the lock and echo runs outside it; throws when no
     * channel exists.
     */
    public void reflect(String subscriptionID, String message) {
        CometChanel ch;
        synchronized(connectionSync) {
            if (chanel == null) {
                throw new RuntimeException("Not connected");
            }
            ch = chanel;
        }
        ch.echo(subscriptionID, message);
    }
    
    public String getClientID() {
        String clientID;
        synchronized(connectionSync) {
            if (chanel == null) {
                throw new RuntimeException("Not connected!");
            }
            clientID = chanel.getClientID();
        }
        return clientID;
    }
    
    private boolean sameServer(String otherServerAddress) {
        if (serverAddress.equals(otherServerAddress)) {
            return true;
        } else {
            try {
                URL otherURL = new URL(otherServerAddress);
                if (otherURL.getProtocol().equals(serverURL.getProtocol())
                && otherURL.getHost().equals(serverURL.getHost())
                && otherURL.getPort() == serverURL.getPort()) {
                    return true;
                }
            } catch (Exception ex) {
            }
            return false;
        }
    }
    
    /**
     * A command of any other name is logged and ignored.
     */
    private void handleClientCommand(ClientCommandMessage commandMessage) {
        logger.info("Processing client comamnd: " + commandMessage.getCommand());
        String[] params = commandMessage.getParameters();
        switch(commandMessage.getCommand()) {
            case "SetLog":
                // SetLog needs exactly two parameters, which are passed in order to setLogLevel.
                if (params == null || params.length != 2) {
                    logger.warn("Bad set log client command.");
                } else {
                    DiagnosticUtils.setLogLevel(params[0], params[1]);
                }
                break;
            case "GetLog":
                // The first parameter, if any, is passed on; otherwise null is passed.
                DiagnosticUtils.startLogUpload(null, params != null && params.length >= 1 ? params[0] : null);
                break;
            case "GetThreads":
                DiagnosticUtils.startThreadDumpUpload(params != null && params.length >= 1 ? params[0] : null);
                break;
            case "HeapDump":
            {
                // Parameters are an optional "upload" flag, a threshold in MB and a poll period in
                // seconds that defaults to 10. For example, ["upload","512","30"] calls
                // dumpOnMemoryUsage(true, 512, 30), and ["x"] calls startHeapDump(false).
                boolean upload = params != null && params.length > 0 && "upload".equalsIgnoreCase(params[0]);
                if (params == null || params.length < 2) {
                    DiagnosticUtils.startHeapDump(upload);
                    break;
                }
                int thresholdMB;
                try {
                    thresholdMB = Integer.parseInt(params[1]);
                } catch (Exception ex) {
                    logger.error("Failed to process heap dump command parameter: " + params[1], ex);
                    break;
                }
                // A threshold of 0 means dump now rather than monitor memory.
                if (thresholdMB == 0) {
                    DiagnosticUtils.startHeapDump(upload);
                    break;
                } 
                int pollFrequencySecs = 10;
                if (params.length > 2) {
                    try {
                        pollFrequencySecs = Integer.parseInt(params[2]);
                    } catch (Exception ex) {
                        logger.error("Failed to process heap dump command parameter: " + params[2], ex);
                        // A bad poll period cancels the whole command rather than falling back to
                        // 10 seconds.
                        break;
                    }
                }
                DiagnosticUtils.dumpOnMemoryUsage(upload, thresholdMB, pollFrequencySecs);
                break;
            }
            default:
                logger.warn("Unknown client command: " + commandMessage.getCommand());
                break;
        }
    }
}
