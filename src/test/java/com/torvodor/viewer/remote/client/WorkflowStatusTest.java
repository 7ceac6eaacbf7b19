package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.HL7AttributePanel;
import com.torvodor.viewer.synth.ui.model.StudyStatusTableDataModel;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;

import java.awt.Component;
import java.awt.Container;
import java.net.CookieHandler;
import java.net.CookieManager;

import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A study's statuses as the study window's Workflow Status dialog reads and changes them, and the
 * dialog's HL7 attributes table, through the viewer's workflow status client against the stand-in
 * PACS server.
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
        assertEquals("UR", aBean.getDimensions().get(WorkflowStatusConstants.DIM_DIAGNOSTIC).getCurrentStatusID());
        aBean.getDimensions().get(WorkflowStatusConstants.DIM_DIAGNOSTIC).setCurrentStatusID("DI");
        aClient.updateStatusDimensionsForStudy(aStudyInstanceUID, aBean);

        WorkflowStatusUpdateBean aStatuses = aClient.getAllStatusDimensionsForStudy(aStudyInstanceUID);
        assertEquals("DI", aStatuses.getDimensions().get(WorkflowStatusConstants.DIM_DIAGNOSTIC).getInitialStatusID());
        // the QC editor's launch reads the QC dimension at the place of its id
        int aQCDimension = aClient.getWorkflowStatus("MQE").getDimId();
        assertEquals(aQCDimension, aStatuses.getDimensions().get(aQCDimension).getDimID());
    }

    @Test
    public void studyMadeFinalIsFinalToTheViewer() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        WorkflowStatusServiceClient aClient = new WorkflowStatusServiceClient(new ServerContext(aServerURL));
        String aStudyInstanceUID = "1.2.826.0.1.3680043.2.1143.1003";
        // the dialog offers the diagnostic dimension's statuses; Final is picked
        WorkflowStatusUpdateBean aBean = aClient.getWorklistStatusDimensionsForStudy("", aStudyInstanceUID);
        UIStatusDimensionUpdateForm aDiagnostic = new UIWorkflowStatusUpdateBean(aBean).getDimension(WorkflowStatusConstants.DIM_DIAGNOSTIC);
        assertEquals("Final", aDiagnostic.getStatusUpdateOption("FI").getDisplayName());
        aBean.getDimensions().get(WorkflowStatusConstants.DIM_DIAGNOSTIC).setCurrentStatusID("FI");
        aClient.updateStatusDimensionsForStudy(aStudyInstanceUID, aBean);

        // as StudyManager.isStudyFinal and isStudyRead read the study's statuses
        UIWorkflowStatusUpdateBean aStatuses = new UIWorkflowStatusUpdateBean(aClient.getAllStatusDimensionsForStudy(aStudyInstanceUID));
        assertEquals("FI", aStatuses.getDimension(WorkflowStatusConstants.DIM_DIAGNOSTIC).getInitialStatusID());
        assertTrue(aStatuses.getDiagnosticDimension().isStatusIDAtOrAfterStatusID("FI", "DI"));
        // the radiologists may change its key images and annotations, the technologists not
        PreferenceManager.getInstance().loadPreferences(aServerURL, "radiologist");
        assertTrue(PreferenceManager.getInstance().hasPrivilege("vw.manage.keyimage.after.studyfinal"));
        assertTrue(PreferenceManager.getInstance().hasPrivilege("vw.manage.annotation.after.studyfinal"));
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "technologist", "technologist1"));
        PreferenceManager.getInstance().loadPreferences(aServerURL, "technologist");
        assertFalse(PreferenceManager.getInstance().hasPrivilege("vw.manage.keyimage.after.studyfinal"));
    }

    @Test
    public void radiologistOpensTheHL7Table() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        ViewerApplication.setServerRootURL(aServerURL);
        PreferenceManager.getInstance().loadPreferences(aServerURL, "radiologist");
        RISIntegrationManager.getInstance().init(aServerURL); // as the viewer's start (ImageViewerContainer) does
        // the Workflow Status button and the dialog's HL7 attributes table ask for these two
        assertTrue(PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation"));
        assertTrue(PreferenceManager.getInstance().hasPrivilege("vw.canupdateHL7attributes"));
        JTable aTable = table(new HL7AttributePanel(aServerURL, "radiologist", "1.2.826.0.1.3680043.2.1143.1001", "DOE^JANE", "MRN1001",
                "MAIN", "ACC2001"));
        assertEquals("Order Status", aTable.getValueAt(0, 0));
        assertEquals("Scheduled", aTable.getValueAt(0, 1));
    }

    /** A change of the HL7 table that the server refuses (the session has ended) is reported to the dialog. */
    @Test
    public void refusedHL7ChangeIsReported() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        RISIntegrationManager.getInstance().init(aServerURL);
        HL7AttributePanel aPanel = new HL7AttributePanel(aServerURL, "radiologist", "1.2.826.0.1.3680043.2.1143.1001", "DOE^JANE",
                "MRN1001", "MAIN", "ACC2001");
        JTable aTable = table(aPanel);
        assertEquals("Patient Class", aTable.getValueAt(3, 0));
        aTable.setValueAt("Inpatient", 3, 2);
        CookieHandler.setDefault(new CookieManager());
        assertFalse(aPanel.performHL7AttributeUpdate());
    }

    /**
     * The Workflow Status dialog's single parameter, ticked and then unticked, is not saved, however often the table
     * draws the row (StudyStatusUpdationDialog's renderer asks the model whether the parameter is selected).
     */
    @Test
    public void parameterUntickedIsNotSaved() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        String aStudyInstanceUID = "1.2.826.0.1.3680043.2.1143.1001";
        UIWorkflowStatusUpdateBean aBean = new UIWorkflowStatusUpdateBean(
                new WorkflowStatusServiceClient(new ServerContext(aServerURL)).getWorklistStatusDimensionsForStudy("", aStudyInstanceUID));
        StudyStatusTableDataModel aModel = new StudyStatusTableDataModel(aBean.getDimensions(), aStudyInstanceUID, aBean, null);
        // as the parameter check box's listener writes it on tick and untick
        aModel.setUpdatedParameterAtRow(0, "ME");
        aModel.setValueAt("ME", 0, 3);
        aModel.setUpdatedParameterAtRow(0, "");
        aModel.setValueAt("", 0, 3);
        assertFalse(aModel.isParameterSelectedAtRow(0, "ME"));
        // the dialog's save reads the row's current parameter
        assertEquals("", aModel.getWorkflowTableData().get(0).getCurrentParameter());
    }

    private static JTable table(Component theComponent) {
        if (theComponent instanceof JTable) {
            return (JTable) theComponent;
        }
        for (Component aChild : theComponent instanceof Container ? ((Container) theComponent).getComponents() : new Component[0]) {
            JTable aTable = table(aChild);
            if (aTable != null) {
                return aTable;
            }
        }
        return null;
    }
}
