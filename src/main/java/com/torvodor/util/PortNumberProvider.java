package com.torvodor.util;

import java.io.IOException;

/**
 * Provides available port numbers.
 */
public interface PortNumberProvider {

    /**
     * Retrieves an available port number that can be used as a server port. 
     * @param theSecureMode whether a port for secure mode is requested
     * @return an available port number
     * @throws IOException
     */
    public int getPortNumber(boolean theSecureMode) throws IOException;
}
