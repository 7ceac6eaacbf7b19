package com.torvodor.study.util;

import java.io.IOException;

/**
 * An IOException that also carries the HTTP status code of the failed request.
 */
public class HttpStatusException extends IOException
{
    private int itsStatusCode;

    /**
     * Constructs a new HttpStatusException with the specified detail message and HTTP status code.
     *
     * @param theMessage the detail message
     * @param theStatusCode the HTTP status code
     */
    public HttpStatusException(String theMessage, int theStatusCode)
    {
        super(theMessage);
        itsStatusCode = theStatusCode;
    }

    public final synchronized int getStatusCode()
    {
        return itsStatusCode;
    }
}
