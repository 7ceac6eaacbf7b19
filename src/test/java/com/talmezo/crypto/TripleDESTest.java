package com.talmezo.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TripleDESTest {

    /** The token that the dictation integration sends: encrypted, base64 encoded, possibly sent without padding. */
    @Test
    public void tokenRoundTripsEvenWithoutBase64Padding() throws Exception {
        TripleDES aTripleDES = new TripleDES();
        String anEncoded = aTripleDES.encryptData("jsmith", "passphrase", null);
        assertNotEquals("jsmith", anEncoded);
        String anUnpadded = anEncoded.replace("=", "");
        assertEquals("jsmith", aTripleDES.decryptData(anUnpadded, "passphrase", ""));
    }
}
