package com.torvodor.util.rmi;

/**
 * Interface to explicitly launch the server remotely.
 */
public interface ServerLauncher {
    /**
     * Launch the server if possible.
     */
    void launchServer();
}
