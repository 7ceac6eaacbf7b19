package com.zennerel.workflow;

import static org.junit.Assert.assertEquals;

import com.torvodor.models.ExamKey;
import com.torvodor.viewer.remote.client.LockStatus;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * An exam without a StudyInstanceUID, opened by its patient ID, issuer and accession in the
 * integrated applications: its exam information is loaded and the exam is locked for the user.
 */
public class ExamWithoutUIDOpeningTest
{
    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void examWithoutUIDIsLoadedAndLockedByItsAccession() throws Exception
    {
        itsServer.startViewerAs("radiologist", "radiologist1");
        StudyLocator aLocator = new StudyLocator(itsServer.getServerURL(), "radiologist", "radiologist1");
        assertEquals("OUTSIDE CHEST X-RAY", LoadExamUtils.loadOrderExamInfo(aLocator, "MRN1002", "MAIN", "ACC2007").getDescription());
        assertEquals(LockStatus.LOCK_SUCCESS, WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(itsServer.getServerURL())
            .lockExamStatus(new ExamKey("ACC2007", "MRN1002", "MAIN"), "radiologist", "host").getLockStatus());
    }
}
