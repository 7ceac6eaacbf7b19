package com.torvodor.util;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.spi.LoggingEvent;

/**
 * A RollingFileAppender that, once the server has handed the client its log encryption key,
 * writes each formatted log event encrypted: one line "ENC clientID iv:cipher", the Base64
 * initialization vector and the Base64 AES cipher text of the event's text. The AES key is the
 * SHA-256 digest of the key text. Without a key the events are written as they are.
 */
public class EncryptedRollingFileAppender extends RollingFileAppender
{
    /** The marker that begins an encrypted line. */
    public static final String ENCRYPTED_LINE_MARKER = "ENC ";

    private static String itsClientID;

    private static byte[] itsKey;

    /**
     * Sets the key of the appenders; null or empty to write plain text.
     *
     * @param theClientID the client named on each encrypted line.
     */
    public static synchronized void setEncryptionKey(String theClientID, String theKey)
    {
        itsClientID = theClientID;
        try
        {
            itsKey = StringUtils.isNullOrEmpty(theKey) ? null : StringUtils.digest(theKey, "SHA-256");
        }
        catch (NoSuchAlgorithmException anException)
        {
            throw new IllegalStateException(anException);
        }
    }

    protected void subAppend(LoggingEvent theEvent)
    {
        String aClientID;
        byte[] aKey;
        synchronized (EncryptedRollingFileAppender.class)
        {
            aClientID = itsClientID;
            aKey = itsKey;
        }
        if (aKey == null || this.qw == null)
        {
            super.subAppend(theEvent);
            return;
        }
        try
        {
            byte[] anIV = new byte[16];
            StringBuilder aText = new StringBuilder(this.layout.format(theEvent));
            String[] aThrowableLines = this.layout.ignoresThrowable() ? theEvent.getThrowableStrRep() : null;
            if (aThrowableLines != null)
            {
                for (String aLine : aThrowableLines)
                {
                    aText.append(aLine).append(System.lineSeparator());
                }
            }
            String aCipherText = AESKeyProcess.encryptEncodedBase64(aText.toString(), aKey, anIV, true);
            this.qw.write(ENCRYPTED_LINE_MARKER + aClientID + " " + Base64.encode(anIV) + ":" + aCipherText
                + System.lineSeparator());
            if (shouldFlush(theEvent))
            {
                this.qw.flush();
            }
        }
        catch (GeneralSecurityException anException)
        {
            errorHandler.error("Unable to encrypt the log event", anException, 0);
        }
    }
}
