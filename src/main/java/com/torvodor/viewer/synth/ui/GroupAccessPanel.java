/*
 * Shows the groups that can access one exam in a GroupTableModel held by the superclass's table,
 * and lets selected groups be removed. setGroupsWithAccessToExam replaces the rows from a supplied
 * list. removeActionPerformed unassigns each selected group through the access-control service
 * client for the stored server URL. It then reloads the groups from the service and redraws the
 * table. The constructor keeps the patient, issuer, accession and study UID that every service
 * call needs.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.synth.ui.model.GroupAccessData;
import com.torvodor.viewer.synth.ui.model.GroupTableModel;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Dimension;
import java.util.List;
import java.util.Vector;

import javax.swing.event.TableModelEvent;

import org.apache.log4j.Logger;

/**
 * Panel showing Groups with Access to an exam and allowing their removal
 * 
 */
public class GroupAccessPanel extends AccessPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger itsLogger = Logger.getLogger(GroupAccessPanel.class);
	private String itsServerUrl;
	private List<String> itsStudyInstanceUidList;
	private String itsPatientId;
	private String itsPtIdIssuer;
	private String itsAccession;
	
	public GroupAccessPanel(Listener theListener, String theServerUrl, String theStudyInstanceUid, String thePatientId, String thePtIdIssuer, String theAccession, boolean theAllowRemove) {
		super("Groups that have Access to this Exam", theListener, theAllowRemove, new Dimension(600,130), new GroupTableModel());
		itsServerUrl = theServerUrl;
		
		// Right now only one is passed in
		itsStudyInstanceUidList = new Vector<String>(1);		
		itsStudyInstanceUidList.add(theStudyInstanceUid);
		
		itsPatientId = thePatientId;
		itsPtIdIssuer = thePtIdIssuer;
		itsAccession = theAccession;
	}
	
	public void setGroupsWithAccessToExam(List<GroupWS> theGroups) {
		((GroupTableModel)itsAccessModel).setGroupsFromInfo(theGroups);
		// Notifies the table that the whole model changed so it repaints the new rows.
		itsAccessTable.tableChanged(new TableModelEvent(itsAccessModel));
	}
	
	/**
	 * Remove group access button pressed.  Remove the access and re-show the groups with access.
	 */
	protected void removeActionPerformed() {
		try {
			// Do the removal
			
			int minSelectionIndex = itsAccessTable.getSelectionModel().getMinSelectionIndex();
			int maxSelectionIndex = itsAccessTable.getSelectionModel().getMaxSelectionIndex();
			
			// Both indexes are -1 when no row is selected. In that case nothing is sent and no
			// refresh happens.
			if (maxSelectionIndex != -1 && minSelectionIndex != -1) {
				AccessControlServiceClient aClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(itsServerUrl);
				// The range is scanned but each row is checked, since the selection can have gaps.
				// For example, with rows 1 and 4 selected, rows 2 and 3 are skipped.
				for (int index=minSelectionIndex; index<=maxSelectionIndex; ++index) {				
					if (itsAccessTable.isRowSelected(index)) {
						// The table row index is used directly as the index into the model's group
						// list.
						GroupAccessData groupAccessData = ((GroupTableModel)itsAccessModel).getGroups().get(index);
						// A non-numeric group ID throws NumberFormatException, which ends the loop
						// and is logged below.
						aClient.unAssignGroupAccessToExam(Integer.parseInt(groupAccessData.getID()), itsPatientId, itsPtIdIssuer, itsAccession, itsStudyInstanceUidList);
					}
				}
				
				// Now refresh the screen
				List<GroupWS> aGroupsWithAccessToExam = aClient.getGroupsWithAccessToExamLightweight(itsPatientId, itsPtIdIssuer, itsAccession, itsStudyInstanceUidList.get(0));
				// A null reply leaves the table showing its previous rows.
				if (aGroupsWithAccessToExam != null) {
					((GroupTableModel)itsAccessModel).setGroupsFromInfo(aGroupsWithAccessToExam);
					itsAccessTable.tableChanged(new TableModelEvent(itsAccessModel));
				}
			}
		} catch (Exception theException) {
			// Only the message is logged. Removals made before a failure stay done, and the
			// refresh is skipped.
			itsLogger.error(theException.getMessage());
		}
	}
}
