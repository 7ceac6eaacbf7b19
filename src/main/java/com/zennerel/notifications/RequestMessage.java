/*
 * Command a client sends to the notification server: a RequestType plus client ID, client name and
 * user name. The type has no setter and is fixed when the message is built; the no-argument
 * constructor leaves it null.
 */
package com.zennerel.notifications;

/**
 * A command a client sends to the notification server.
 */
public class RequestMessage {

    private RequestType type;

    private String clientID;

    private String clientName;

    private String userName;

    public RequestType getType() {
        return type;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(final String theClientID) {
        clientID = theClientID;
    }

    public void setClientName(final String theClientName) {
        clientName = theClientName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String theUserName) {
        userName = theUserName;
    }

    /**
     * The commands.
     */
    public enum RequestType {
        REGISTER, DISCONNECT, ECHO
    }

    public RequestMessage() {
    }

    /**
     * Only the type is set here; the client and user fields stay null until their setters run.
     */
    public RequestMessage(final RequestType theType) {
        type = theType;
    }
}
