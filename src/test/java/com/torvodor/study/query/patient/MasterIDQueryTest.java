package com.torvodor.study.query.patient;

import static org.junit.Assert.assertEquals;

import com.zennerel.util.PatientIDPair;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The master ID lookup posts its pooled source pairs to the server's base URL ending in "/" and a
 * path beginning with one, which the server takes as one slash; each patient gets its own master
 * pair, a patient without one the empty pair.
 */
public class MasterIDQueryTest
{
    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void eachPatientGetsItsMasterID() throws Exception
    {
        itsServer.startViewerAs("radiologist", "radiologist1");
        MasterIDQuery aQuery = new MasterIDQuery(itsServer.getServerURL());
        assertEquals("MPI-70001^MPI", ask(aQuery, "MRN1001"));
        assertEquals("MPI-70002^MPI", ask(aQuery, "MRN1002"));
        assertEquals("^", ask(aQuery, "MRN9999"));
    }

    private static String ask(MasterIDQuery theQuery, String thePid) throws InterruptedException
    {
        BlockingQueue<String> anAnswer = new LinkedBlockingQueue<String>();
        theQuery.requestMasterIDQuery(new PatientIDPair(thePid, "MAIN"), new MasterIDQuery.MasterIDQueryCallback() {
            public void querySuccessful(PatientIDPair theMasterID) {
                anAnswer.add(theMasterID.toString());
            }

            public void queryFailure() {
                anAnswer.add("ERR");
            }
        });
        return anAnswer.poll(30, TimeUnit.SECONDS);
    }
}
