package com.torvodor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Server properties are read as booleans in the forms their callers give as defaults.
 */
public class StringUtilsTest {

    @Test
    public void stringToBooleanReadsOnOffAndYesNo() {
        assertFalse(StringUtils.stringToBoolean("OFF"));
        assertTrue(StringUtils.stringToBoolean("yes"));
        assertTrue(StringUtils.stringToBoolean("True"));
        assertFalse(StringUtils.stringToBoolean(null));
    }
}
