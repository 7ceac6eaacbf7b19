package com.torvodor.viewer.remote.server;

/**
 * The server specific data the web-service clients are built from: the server root URL and
 * whether replies may come gzip compressed.
 */
public class ServerContext {

    private final String itsServerUrl;
    private final boolean itsCompressionEnabled;

    /**
     * A context for the given server root URL, with compression off.
     */
    public ServerContext(String theServerUrl) {
        this(theServerUrl, false);
    }

    public ServerContext(String theServerUrl, boolean isCompressionEnabled) {
        itsServerUrl = theServerUrl;
        itsCompressionEnabled = isCompressionEnabled;
    }

    public String getServerUrl() {
        return itsServerUrl;
    }

    public boolean isCompressionEnabled() {
        return itsCompressionEnabled;
    }
}
