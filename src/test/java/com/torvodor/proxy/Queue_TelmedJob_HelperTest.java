package com.torvodor.proxy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Queue_TelmedJob_HelperTest {

    /** An update that changes a read telemedicine job's key is made to the row with its old key. */
    @Test
    public void changedKeyUpdatesTheRowItWasReadFrom() {
        Queue_TelmedJob aProxy = new Queue_TelmedJob();
        aProxy.ID = "JOB1";
        aProxy.setID("JOB2");

        String aStatement = Queue_TelmedJob_Helper.getSetStatement(aProxy, "TelmedJob");

        assertTrue(aStatement, aStatement.contains("ID='JOB2'"));
        assertTrue(aStatement, aStatement.trim().endsWith("WHERE ID='JOB1'"));
    }
}
