package com.torvodor.proxy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Demographic_TorvodorStudy_HelperTest {

    /** An update that changes a read study's key is made to the row with its old key. */
    @Test
    public void changedKeyUpdatesTheRowItWasReadFrom() {
        Demographic_TorvodorStudy aProxy = new Demographic_TorvodorStudy();
        aProxy.TorvodorStudyUID = "1.3.1";
        aProxy.setTorvodorStudyUID("1.3.2");

        String aStatement = Demographic_TorvodorStudy_Helper.getSetStatement(aProxy, "TorvodorStudy");

        assertTrue(aStatement, aStatement.contains("TorvodorStudyUID='1.3.2'"));
        assertTrue(aStatement, aStatement.trim().endsWith("WHERE TorvodorStudyUID='1.3.1'"));
    }
}
