package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.server.ServerContext;


import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A study's statuses as the study window's Workflow Status dialog reads and changes them, through
 * the viewer's workflow status client against the stand-in PACS server.
 */
public class WorkflowStatusTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void studyMarkedReadComesBackRead() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        WorkflowStatusServiceClient aClient = new WorkflowStatusServiceClient(new ServerContext(aServerURL));
        String aStudyInstanceUID = "1.2.826.0.1.3680043.2.1143.1001";
        // as the dialog sends it: every dimension, the diagnostic one changed to read
        WorkflowStatusUpdateBean aBean = aClient.getWorklistStatusDimensionsForStudy("", aStudyInstanceUID);
        assertEquals("UR", aBean.getDimensions().get(0).getCurrentStatusID());
        aBean.getDimensions().get(0).setCurrentStatusID("DI");
        aClient.updateStatusDimensionsForStudy(aStudyInstanceUID, aBean);

        WorkflowStatusUpdateBean aStatuses = aClient.getAllStatusDimensionsForStudy(aStudyInstanceUID);
        assertEquals("DI", aStatuses.getDimensions().get(0).getInitialStatusID());
        // the QC editor's launch reads the QC dimension at the place of its id
        int aQCDimension = aClient.getWorkflowStatus("MQE").getDimId();
        assertEquals(aQCDimension, aStatuses.getDimensions().get(aQCDimension).getDimID());
    }
}
