package com.torvodor.study.util;

import com.torvodor.io.SeekableFileInputStream;
import com.torvodor.io.SeekableInputStream;
import com.torvodor.net.SeekableHTTPInputStream;
import com.torvodor.net.SeekableWebServiceInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Describes where image bytes come from: a file URI, an HTTP or HTTPS URI sent with an optional
 * Authorization header, or an already-open web service stream. Streams are opened only when a
 * get...Stream method is called.
 */
public class InputSource
{
    /**
     * FILE and HTTP sources have a URI; WEBSERVICE sources have only a stream and a null URI.
     */
    enum MODE
    {
        FILE, HTTP, WEBSERVICE
    }

    private final InputStream itsInputStream;

    /** The URI for which this InputSource instance was created. */
    private final URI itsURI;

    private final String itsAuthorization;

    /**
     * The content length of the bitstream located at the URI, or -1 if this is not known.
     * <p>
     *   This is set inside one of the get...InputStream() methods.
     * </p>
     */
    long itsContentLength;

    private final MODE mode;

    /**
     * Constructs a new InputSource instance with the specified String representation of a URI.
     *
     * @param theURL a URI string; a "file" scheme selects file mode, any other scheme HTTP mode
     */
    public InputSource(String theURL, String theAuthorization)
            throws URISyntaxException
    {
        if (theURL == null)
        {
            throw new URISyntaxException("", "Parameter theURL must not be null");
        }

        itsURI = new URI(theURL);
        itsContentLength = -1;
        itsAuthorization = theAuthorization;
        itsInputStream = null;
        // Any scheme other than "file", https included, selects HTTP mode.
        if (itsURI.getScheme().equalsIgnoreCase("file"))
        {
            mode = MODE.FILE;
        }
        else
        {
            mode = MODE.HTTP;
        }
    }

    /**
     * Constructs a new InputSource instance with the specified URL.
     *
     * @param theURL the URL of the source
     */
    public InputSource(URL theURL, String theAuthorization)
            throws URISyntaxException
    {
        this(theURL.toExternalForm(), theAuthorization);
    }

    /**
     * Constructs a new InputSource instance with the specified file,
     * which does NOT have to exist; this is used to construct the target
     * of a copy operation, for example.
     *
     * @param theFile a local File instance
     */
    public InputSource(File theFile)
    {
        itsURI = theFile.toURI();
        itsContentLength = -1;
        itsAuthorization = null;
        itsInputStream = null;
        mode = MODE.FILE;
    }

    /**
     * Constructs a new web service InputSource instance wrapping the specified stream.
     *
     * @param theInputStream the stream delivered by the web service
     * @throws Exception declared for callers
     */
    public InputSource(InputStream theInputStream)
            throws Exception
    {
        itsURI = null;
        itsContentLength = -1;
        itsAuthorization = null;
        itsInputStream = theInputStream;
        mode = MODE.WEBSERVICE;
    }

    public InputStream getInputStream()
            throws IOException
    {
        // A web service source has no plain stream and returns null here; only
        // getSeekableInputStream serves it.
        switch (mode)
        {
            case FILE:
                return getFileInputStream();
            case HTTP:
                return getHTTPInputStream();
        }
        return null;
    }

    public SeekableInputStream getSeekableInputStream()
            throws IOException
    {
        switch (mode)
        {
            case FILE:
                return getSeekableFileInputStream();
            case HTTP:
                return getSeekableHTTPInputStream();
            case WEBSERVICE:
                return getSeekableWebServiceInputStream();
        }
        return null;
    }

    protected InputStream getHTTPInputStream()
            throws IOException
    {
        HttpURLConnection aSourceURLConnection = ServerFileSource.getServerFileURLConnection(itsURI.toString(),
                itsAuthorization);
        // The content length is read after the response stream is opened. It is -1 when the server
        // sends no length.
        InputStream aSourceInputStream = aSourceURLConnection.getInputStream();
        itsContentLength = aSourceURLConnection.getContentLength();
        return aSourceInputStream;
    }

    /**
     * @return a new input stream reading the file of this instance
     * @throws IOException if there is a FileNotFoundException or the URI is not a valid file URI
     */
    protected InputStream getFileInputStream()
            throws IOException
    {
        try
        {
            File aFile = new File(itsURI);
            // File.length() returns 0 for a missing file. FileInputStream then throws
            // FileNotFoundException after the length has been set.
            itsContentLength = aFile.length();
            return new FileInputStream(aFile);
        }
        catch (IllegalArgumentException anException)
        {
            // new File(URI) rejects non-file or non-absolute URIs with IllegalArgumentException,
            // which is rethrown as IOException.
            throw (IOException)
                    new IOException("Invalid file URL: " + itsURI).initCause(anException);
        }
    }


    protected SeekableInputStream getSeekableWebServiceInputStream() throws IOException
    {

        // Every call wraps the same underlying stream; nothing is reopened.
        return new SeekableWebServiceInputStream(itsInputStream);
    }


    /**
     * @return a new SeekableInputStream instance constructed with this instance's URL and authorization
     * @throws IOException if the stream cannot be created
     */
    protected SeekableInputStream getSeekableHTTPInputStream()
            throws IOException
    {
        // Unlike the plain HTTP stream, this leaves itsContentLength unchanged.
        return new SeekableHTTPInputStream(itsURI.toURL(), itsAuthorization);
    }


    /**
     * @return a new seekable stream reading the file of this instance
     * @throws IOException if there is a FileNotFoundException or the URI is not a valid file URI
     */
    protected SeekableInputStream getSeekableFileInputStream()
            throws IOException
    {
        try
        {
            File aFile = new File(itsURI);
            itsContentLength = aFile.length();
            return new SeekableFileInputStream(aFile);
        }
        catch (IllegalArgumentException anException)
        {
            throw (IOException)
                    new IOException("Invalid file URL: " + itsURI).initCause(anException);
        }
    }

    /** @return itsContentLength, which is -1 if this is not known */
    public long getContentLength()
    {
        return itsContentLength;
    }

    public String getAuthorization()
    {
        return itsAuthorization;
    }

    public URI getURI()
    {
        return itsURI;
    }

    /**
     * @return true if and only if this source is a local file, false otherwise
     */
    public boolean isFileSource()
    {
        return itsURI == null ? false : "file".equalsIgnoreCase(itsURI.getScheme());
    }

    public String getFilename()
    {
        // Works only for file URIs; new File(URI) throws IllegalArgumentException for any other
        // URI.
        return new File(itsURI).getName();
    }

    public File getParentFile()
    {
        return isFileSource() ? getFile().getParentFile() : null;
    }

    /** @return a file object constructed from getURI(); if isFileSource() is false, returns null */
    public File getFile()
    {
        return isFileSource() ? new File(itsURI) : null;
    }

    /**
     * @return the URI against which this caller's request is targeted,
     * or NULL if there is no URI (web service source)
     */
    public String getURL()
    {
        return itsURI == null ? null : itsURI.toString();
    }

    /**
     * @return true if and only if itsURI is non-null, and
     * the three characters before the last dot of the URI
     * match "_LL" (case insensitive); false at all other times
     */
    public boolean isLosslessURL()
    {
        String aURI = itsURI == null ? null : itsURI.toString();
        if (aURI == null || aURI.length() < 4)
        {
            return false;
        }

        int anIndex = aURI.lastIndexOf('.');
        // An index of at least 3 keeps the substring in range. Example: "file:/c/3.4_ll.jp2" has
        // "_ll" before its last dot and counts as lossless.
        if (anIndex < 3)
        {
            return false;
        }

        String aTail = aURI.substring(anIndex - 3, anIndex);
        return "_LL".equalsIgnoreCase(aTail);
    }

    @Override
    public String toString()
    {
        StringBuffer out = new StringBuffer(200);

        out.append("[MODE: ").append(mode);
        switch (mode)
        {
            case FILE:
            case HTTP:
                out.append(" URI: ")
                        .append(itsURI.toString())
                        .append(" Length = ").append(itsContentLength);
                break;
            case WEBSERVICE:
                out.append(" Length = ").append(itsContentLength);
                break;
        }

        return out.toString();
    }
}
