package com.zennerel.notifications;

/**
 * A message the notification server pushes to a client: the subscription it belongs to and its payload.
 */
public class NotificationMessage {

    private String subscriptionID;

    private String clientID;

    private Object payload;

    public NotificationMessage() {
    }

    public String getSubscriptionID() {
        return subscriptionID;
    }

    public String getClientID() {
        return clientID;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "NotificationMessage[" + subscriptionID + ", " + clientID + ", " + payload + "]";
    }
}
