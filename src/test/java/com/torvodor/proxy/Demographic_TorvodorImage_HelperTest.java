package com.torvodor.proxy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Demographic_TorvodorImage_HelperTest {

    /** An update that changes a read image's key is made to the row with its old key. */
    @Test
    public void changedKeyUpdatesTheRowItWasReadFrom() {
        Demographic_TorvodorImage aProxy = new Demographic_TorvodorImage();
        aProxy.TorvodorImageUID = "1.2.1";
        aProxy.setTorvodorImageUID("1.2.2");

        String aStatement = Demographic_TorvodorImage_Helper.getSetStatement(aProxy, "TorvodorImage");

        assertTrue(aStatement, aStatement.contains("TorvodorImageUID='1.2.2'"));
        assertTrue(aStatement, aStatement.trim().endsWith("WHERE TorvodorImageUID='1.2.1'"));
    }
}
