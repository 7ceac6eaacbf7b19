package com.torvodor.proxy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Demographic_TorvodorSeries_HelperTest {

    /** An update that changes a read series's key is made to the row with its old key. */
    @Test
    public void changedKeyUpdatesTheRowItWasReadFrom() {
        Demographic_TorvodorSeries aProxy = new Demographic_TorvodorSeries();
        aProxy.TorvodorSeriesUID = "1.4.1";
        aProxy.setTorvodorSeriesUID("1.4.2");

        String aStatement = Demographic_TorvodorSeries_Helper.getSetStatement(aProxy, "TorvodorSeries");

        assertTrue(aStatement, aStatement.contains("TorvodorSeriesUID='1.4.2'"));
        assertTrue(aStatement, aStatement.trim().endsWith("WHERE TorvodorSeriesUID='1.4.1'"));
    }
}
