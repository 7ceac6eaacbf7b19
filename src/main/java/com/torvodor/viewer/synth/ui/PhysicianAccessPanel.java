/*
 * Shows the physicians who have access to one exam in the table owned by the AccessPanel base, and
 * lets the user revoke access for the selected rows. Callers fill the table from either
 * PhysicianAccessData or ProviderWS lists. Each setter replaces the model's rows and then fires a
 * TableModelEvent so the table repaints. On remove, each selected user is unassigned through the
 * access control web service, and the HTML reply is parsed back into the physician list. The
 * linked group panel and the physician detail table are then refreshed. The exam is identified by
 * the patient id, issuer, accession and study UID given at construction.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.synth.ui.common.HtmlParser;
import com.torvodor.viewer.synth.ui.common.ParseGroupAndPhysicianTableData;
import com.torvodor.viewer.synth.ui.model.PhysicianAccessData;
import com.torvodor.viewer.synth.ui.model.PhysicianTableModel;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Dimension;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.log4j.Logger;

public class PhysicianAccessPanel extends AccessPanel {
    // ********************************************************************************
    // Static Fields and Initializers
    // ********************************************************************************

    private static final long serialVersionUID = 1L;

    /**
     * Only the exception message is logged here, not the stack trace.
     */
    private static final Logger itsLogger = Logger
            .getLogger(PhysicianAccessPanel.class);
    // ********************************************************************************
    // Instance Fields
    // ********************************************************************************

    private String itsServerUrl;
    /**
     * These exam identifiers are passed unchanged to every unassign call and to the group lookup.
     */
    private String itsStudyInstanceUid;
    private String itsPatientId;
    private String itsPtIdIssuer;
    private String itsAccession;
    /**
     * This peer panel's group list is reloaded from the server after each removal.
     */
    private GroupAccessPanel itsGroupAccessPanel;
    /**
     * This table lives outside this panel; after a removal its existing model is re-notified so it
     * redraws, but its data is not reset here.
     */
    private JTable itsPhysicianDetailTable;    

    // ********************************************************************************
    // Constructors
    // ********************************************************************************
    public PhysicianAccessPanel(Listener theListener, String theServerUrl, String theStudyInstanceUid, String thePatientId, String thePtIdIssuer, String theAccession, boolean theAllowRemove, GroupAccessPanel theGroupAccessPanel, JTable thePhysicianDetailTable) {
        // The access model is always a PhysicianTableModel, which the casts in every method below
        // rely on.
        super("Physicians that have Access to this Exam", theListener,
                theAllowRemove, new Dimension(600, 90),
                new PhysicianTableModel(false));
        itsServerUrl = theServerUrl;
        itsStudyInstanceUid = theStudyInstanceUid;
        itsPatientId = thePatientId;
        itsPtIdIssuer = thePtIdIssuer;
        itsAccession = theAccession;
        itsGroupAccessPanel = theGroupAccessPanel;
        itsPhysicianDetailTable = thePhysicianDetailTable;
    }
    


	

    // ********************************************************************************
    // Methods
    // ********************************************************************************

    // Return physicians that have access to this exam
    public List<PhysicianAccessData> getPhysiciansWithAccessToExam() {
        // After a removal, these are the rows parsed from the server reply, not the rows the user
        // last saw.
        return ((PhysicianTableModel) itsAccessModel).getPhysicians();
    }

    // Set physicians that have access to this exam
    public void setPhysiciansWithAccessToExam(
            List<PhysicianAccessData> thePhysicians) {
        ((PhysicianTableModel) itsAccessModel).setPhysicians(thePhysicians);
        // Notify table that data has changed
        itsAccessTable.tableChanged(new TableModelEvent(itsAccessModel));
    }
    
    // Set physicians that have access to this exam from ProviderWS
    public void setPhysiciansWithAccessToExamFromInfo(
    		List<ProviderWS> thePhysicians) {
        ((PhysicianTableModel) itsAccessModel).setPhysiciansFromInfo(thePhysicians);
        // Notify table that data has changed
        itsAccessTable.tableChanged(new TableModelEvent(itsAccessModel));
    }
    

    /**
     * Revokes access for every selected row, then rebuilds the table from the server's reply and
     * refreshes the related group and detail views.
     */
    @Override
    protected void removeActionPerformed() {
        try {
            // Min and max only bound the selection. Rows between them may be unselected, so the
            // loop checks each one: with rows 1 and 3 selected, min is 1, max is 3 and row 2 is
            // skipped.
            int minSelectionIndex =
                    itsAccessTable.getSelectionModel().getMinSelectionIndex();
            int maxSelectionIndex =
                    itsAccessTable.getSelectionModel().getMaxSelectionIndex();

            // This keeps only the reply of the last unassign call; earlier replies are
            // overwritten, so the table is rebuilt from the final server state.
            String resultString = "";
            // Return if there are no rows selected
            if (minSelectionIndex != -1 && maxSelectionIndex != -1) {
                // The client comes from a cache keyed by server URL.
                AccessControlServiceClient aClient =
                        WebServiceClientCache.getInstance()
                                .getAccessControlServiceClient(itsServerUrl);
                for (int index = minSelectionIndex; index <= maxSelectionIndex; index++) {
                    if (itsAccessTable.isRowSelected(index)) {
                        // The table's row index is passed straight to the model, so this relies on
                        // view rows and model rows lining up.
                        int aUserId =
                                ((PhysicianTableModel) itsAccessModel)
                                        .getUserId(index);
                        // Remove Physician Access for exam
                        resultString =
                                aClient.unAssignUserAccess(aUserId,
                                        itsPatientId, itsPtIdIssuer, itsAccession, itsStudyInstanceUid,
										"");
                    }
                }

                // Parse the string results and update the model
                StringReader aData = new StringReader(resultString);
                // Swing's HTMLEditorKit parser drives the callback, which collects physician rows;
                // the final true tells the parser to ignore any charset directive in the HTML.
                HTMLEditorKit.Parser parse = new HtmlParser().getParser();
                ParseGroupAndPhysicianTableData aParsePhysicianAndGroupAccessData =
                        new ParseGroupAndPhysicianTableData();
                parse.parse(aData, aParsePhysicianAndGroupAccessData, true);
                ArrayList<PhysicianAccessData> physicianAccessList =
                        aParsePhysicianAndGroupAccessData
                                .getPhysicianAccessList();

                // Set the table model
                ((PhysicianTableModel) itsAccessModel)
                        .setPhysicians(physicianAccessList);
                // Refresh the Access table
                itsAccessTable.tableChanged(new TableModelEvent(itsAccessModel));
                
				// Groups are fetched again separately because only the physician part of the
				// unassign reply is used here.
				List<GroupWS> aGroupsWithAccessToExam = aClient.getGroupsWithAccessToExam(
							itsPatientId, itsPtIdIssuer, itsAccession, itsStudyInstanceUid, true);
				itsGroupAccessPanel.setGroupsWithAccessToExam(aGroupsWithAccessToExam);
				itsPhysicianDetailTable.tableChanged(new TableModelEvent(itsPhysicianDetailTable.getModel()));
            }
        } catch (Exception theException) {
            // A failure part way through the loop lands here: users already unassigned stay
            // unassigned on the server, but the table is not rebuilt.
            itsLogger.error(theException.getMessage());
        }
    }

}
