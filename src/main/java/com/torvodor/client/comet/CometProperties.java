package com.torvodor.client.comet;

/**
 * The connection settings the server sends to a notification client, by name.
 */
public enum CometProperties {
    /** The id the server gives the client. */
    CLIENT_ID,
    /** Seconds without a message after which the client counts the connection as lost. */
    CLIENT_TIMEOUT
}
