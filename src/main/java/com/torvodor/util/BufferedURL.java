/*
 * Downloads the whole body of a URL into a byte array, returning null instead of throwing on
 * failure, interruption or a short read. Each getURL overload delegates to the four-argument form,
 * which opens a connection, applies the shared URLHeaders headers and the authorization, then
 * reads in chunks of at most 64 KB. initializeJSSE sets JVM-wide SSL system properties, so it
 * affects connections made after it runs. verbosity_ is a shared static switch for console
 * diagnostics.
 */
package com.torvodor.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

public class BufferedURL {
    /**
     * Above 0 prints each URL fetched; above 2 also prints exceptions even when failSilently is
     * set.
     */
    public static int verbosity_ = 0;

    /**
     * These are process-wide system properties, so they change SSL behaviour for every later
     * connection in the JVM, not only those opened here.
     */
    public static void initializeJSSE(String trustStore, String trustStorePwd, String keyStore, String keyStorePwd) {
        // Customize JSSE for client certificate
        // The JSSE provider is built into the JDK; this makes sure it is installed.
        Security.addProvider(Security.getProvider("SunJSSE"));
        System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");

        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePwd);
        System.setProperty("javax.net.ssl.keyStore", keyStore);
        System.setProperty("javax.net.ssl.keyStorePassword", keyStorePwd);
    }

    /**
     * Construct a buffer from the given url.
     * 
     * @param url The url from which to obtain the data
     */
    public static byte[] getURL(URL url) throws IOException {
        // Defaults to no interruptor, printed errors and no authorization.
        return getURL(url, null, false, null);
    }
    public static byte[] getURL(URL url, Interruptor interruptor) throws IOException {
        return getURL(url, interruptor, false, null);
    }
    public static byte[] getURL(URL url, Interruptor interruptor, boolean quiet) throws IOException {
        return getURL(url, interruptor, quiet, null);
    }

    /**
     * Any exception or error during the fetch yields null, so callers must null-check the result
     * rather than rely on the IOException in the signature.
     */
    public static byte[] getURL(URL url, Interruptor interruptor, boolean failSilently, String authorization) throws IOException {
        if (verbosity_ > 0)
            System.out.println("\n[" + Thread.currentThread().getName() + "] Retrieving URL " + url);

        try {
            URLConnection connection = url.openConnection();
            URLHeaders.getInstance().setHeaders(connection);
            AuthenticationUtils.setBasicAuthIfNoCookie(authorization, connection);
            InputStream input = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(input);
            // getContentLength gives -1 when the server sends no length, so reads are then capped
            // only by the buffer size.
            int length = connection.getContentLength();
            int bytesRead = 0;
            try {
                int maxSize = 1024 * 64;
                ByteArrayOutputStream baos = null;
                byte[] buffer = null;
                baos = new ByteArrayOutputStream(maxSize);
                buffer = new byte[maxSize];
                while (true) {
                    // Checked before each chunk, so an interrupt discards any partial data and
                    // returns null.
                    if (interruptor != null && interruptor.isInterrupted()) {
                        baos.close();
                        return null;
                    }

                    // if contentLength is known, ensure we don't ask for more than there is
                    int len = maxSize;
                    // With a Content-Length of 100000, the first read asks for 65536 and the
                    // second for the remaining 34464. Once everything is read, len becomes 0, read
                    // returns 0 and the loop exits.
                    if (length >= 0 && length - bytesRead < maxSize)
                        len = length - bytesRead;
                    int count = -1;
                    // A read of 0 or -1 ends the loop, which covers both end of stream and a
                    // satisfied Content-Length.
                    if ((count = bis.read(buffer, 0, len)) <= 0)
                        break;
                    baos.write(buffer, 0, count);
                    bytesRead += count;
                }
                baos.close();

                // if content-length is known but never obtained, return
                // null so the caller knows about it 
                if (length > 0 && bytesRead != length) {
                    System.out.println("\n[" + Thread.currentThread().getName() + 
                        "] Data was not the expected size. bytesRead=" + bytesRead
                        + " content-length=" + length + "\n    url=" + url);
                    return null;
                }
                
                return baos.toByteArray();
            }
            finally {
                bis.close();
                input.close();
            }
        }
        catch (Exception e) {
            // With failSilently set, the report is suppressed unless verbosity_ is above 2.
            if ( !failSilently || verbosity_ > 2 ) {
                System.out.println("\n[" + Thread.currentThread().getName() + "] Exception retrieving url=" + url);
                e.printStackTrace();
            }

            return null;
        }
        catch (Throwable t) {
            if ( !failSilently || verbosity_ > 2 ) {
                System.out.println("\n[" + Thread.currentThread().getName() + "] Runtime error retrieving url=" + url);
                t.printStackTrace();
            }

            return null;
        }
    }

    public static void main(String[] args) {

        try {
            byte[] bytes = getURL(new URL(args[0]));
            System.out.println("bytes.length = " + bytes.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
