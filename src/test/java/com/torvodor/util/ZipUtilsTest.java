package com.torvodor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A hanging protocol's steps, compressed for the server and read back, keep their text. */
public class ZipUtilsTest {

    @Test
    public void decompressKeepsTheLineBreaks() {
        String aSteps = "<HangingProtocolPresentation>\n  <steps/>\r\n</HangingProtocolPresentation>";
        assertEquals(aSteps, ZipUtils.decompress(ZipUtils.compress(aSteps)));
    }
}
