/*
 * Opens an HTTP connection to a URL, with basic authorization set through AuthenticationUtils, and
 * returns it once the server answers 200. For any other status it tries to read and discard the
 * response body, then throws HttpStatusException. The exception is 403, which is retried for up to
 * ten attempts in all, after a random sleep whose upper bound starts at 484 ms and grows by a
 * fifth each time. An interrupt during the sleep or while reading the body surfaces as
 * InterruptedIOException.
 */
package com.torvodor.study.util;

import com.torvodor.util.AuthenticationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ServerFileSource
{
    public static final HttpURLConnection getServerFileURLConnection(String theURL, String theAuthorization) throws IOException
    {
        HttpURLConnection aSourceURLConnection = null;
        URL aURL = new URL(theURL);
        
        int aStatusCode = -1;
        int aConnection403RetryCount = 10;
        int aConnection403RetryMaxWait = 484;       // Initial upper bound of the random retry delay in ms, grows by 20% per retry
        
        // The post-decrement allows at most ten passes; on the tenth the count is already 0, so a
        // 403 there throws inside the loop instead of falling out of it.
        while (aConnection403RetryCount-- > 0)
        {
            aSourceURLConnection = null;
            aSourceURLConnection = (HttpURLConnection)aURL.openConnection();
            aSourceURLConnection.setUseCaches(false);
            aSourceURLConnection.setDoOutput(false);
            
            AuthenticationUtils.setBasicAuthIfNoCookie(theAuthorization, aSourceURLConnection);
            
            aStatusCode = aSourceURLConnection.getResponseCode();
            if (aStatusCode == 200)
                break;
            
            // Consume the body of the message so the HTTP connection can be reused.
            String aResponseMessage = null;
            InputStream aStream = null;
            try
            {
                aResponseMessage = aSourceURLConnection.getResponseMessage();
                long aLength = aSourceURLConnection.getContentLength();
                // An unknown length (-1) becomes Long.MAX_VALUE, so skipping goes on until skip
                // returns 0 at end of stream.
                if (aLength == -1L)
                    aLength = Long.MAX_VALUE;
                
                aStream = aSourceURLConnection.getInputStream();
                aSourceURLConnection = null;        // No disconnect here because of keep alive reuse
                if (aStream != null)
                {
                    long aBytesSkipped;
                    // skip may return fewer bytes than requested, so it repeats until the length
                    // is used up or nothing more is skipped.
                    while (aLength > 0L && (aBytesSkipped = aStream.skip(aLength)) > 0L)
                    {
                        aLength -= aBytesSkipped;
                    }
                }
            }
            catch (InterruptedIOException anException)
            {
                // An interrupt is passed on; other failures reading the body, such as the
                // IOException getInputStream gives for an error status, are dropped so the status
                // checks below still run.
                throw anException;
            }
            catch (Exception anException)
            {
                // Do not propagate.
            }
            finally
            {
                if (aStream != null)
                {
                    try
                    {
                        aStream.close();
                    }
                    catch (InterruptedIOException anException)
                    {
                    }
                    catch (Exception anException)
                    {
                    }
                }
            }
            
            // Only a 403 is retried
            if (aStatusCode != 403)
            {
                throw new HttpStatusException(aResponseMessage, aStatusCode);
            }
            
            // Retry on a 403 if we still can
            if (aConnection403RetryCount <= 0)
                throw new HttpStatusException(aResponseMessage, aStatusCode);
            
            // Example: waits are drawn from [0,484), then [0,580), then [0,696), because
            // multiplying the int by 1.2f truncates (484 × 1.2 = 580.8 → 580).
            int aRetryWait = itsRandom.nextInt(aConnection403RetryMaxWait);
            aConnection403RetryMaxWait *= 1.2f;
            
            try
            {
                Thread.sleep(aRetryWait);
            }
            catch (InterruptedException anException)
            {
                // The interrupt is rethrown as an InterruptedIOException with the original as its
                // cause, so it fits the method's IOException signature.
                InterruptedIOException aNewException = new InterruptedIOException("Interrupted during retry delay");
                aNewException.initCause(anException);
                throw aNewException;
            }
        }
        
        // Reached only through the break on 200, since every other path through the loop throws.
        return aSourceURLConnection;
    }
    
    /**
     * Shared by all calls; java.util.Random is thread-safe, so concurrent retries can draw from
     * it.
     */
    private static final Random itsRandom = new Random();
}
