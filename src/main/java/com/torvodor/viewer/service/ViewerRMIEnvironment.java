package com.torvodor.viewer.service;

/**
 * The registry is addressed on the loopback interface at one fixed port.
 */
public class ViewerRMIEnvironment {

    // Localhost only
    public static final String RMI_HOST = "127.0.0.1";
    /**
     * Port of the RMI registry
     */
    public static final int RMI_PORT = 2109;
}
