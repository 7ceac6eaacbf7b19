/*
 * Shows a two-column Swing table of worklists for one study, pairing each worklist definition with
 * whether it is currently assigned to the study and the recorded reason. The constructor stores
 * the patient, accession and study keys, then calls getData. getData queries the server for
 * assign/remove events, builds one StudyWorklistAssociationData row per definition in itsData, and
 * snapshots each association flag in itsWorkListStatusBackup. getValueAt, setValueAt and
 * updateAssociateReason then read and edit those rows, and dispose drops the snapshot.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.WorklistLinkHistory;
import com.torvodor.viewer.remote.client.WorklistServiceClient;
import com.torvodor.viewer.synth.ui.StudyWorklistAssociationDialog;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public class WorklistTableModel extends AbstractTableModel {
	
	public static final String REASON = "Reason";
	public static final String WORKLIST_NAME = "Worklist Name";

	private static final long serialVersionUID = -9027709618545868812L;
	/**
	 * getColumnCount and getColumnName read this list, so replacing it through setItsColumnNames
	 * changes the table's shape.
	 */
	private ArrayList<String> itsColumnNames = new ArrayList<String>();
	private static final int WORKLIST_COLUMN_INDEX = 0;
	public static final int REASON_COLUMN_INDEX = 1;
	
	private String itsServerURL;
	private final WorklistDefinition[] itsWorkList;
	private List<WorklistLinkHistory> itsLatestAssignRemoveEvents;
	private String itsPatientId;
	private String itsPtIdIssuer;
	private String itsAccessionId;
	private String itsStudyInstanceUID;
	private WorklistManagementService itsWorklistClient; 	
	/**
	 * Rows are appended in the same order as itsWorkList, and each getData call replaces the whole
	 * vector.
	 */
	public Vector<StudyWorklistAssociationData> itsData;
	
	/**
	 * Maps worklist name to the association flag as loaded; setValueAt edits only itsData, so this
	 * map keeps the server state for comparison.
	 */
	private HashMap<String, Boolean> itsWorkListStatusBackup;
	
	private static final Logger itsLogger = Logger.getLogger(StudyWorklistAssociationDialog.class);
	
	public WorklistTableModel(String thePatientId, String thePtIdIssuer, String theAccession, String theStudyInstanceUID,
			String theServerName, WorklistDefinition[] theWorkList) {
		itsColumnNames.add(WORKLIST_NAME);
		itsColumnNames.add(REASON);
		itsServerURL = theServerName;
		itsPatientId = thePatientId;
		itsPtIdIssuer = thePtIdIssuer;
		itsAccessionId = theAccession;
		itsStudyInstanceUID = theStudyInstanceUID;
		itsWorkList = theWorkList;
		itsLatestAssignRemoveEvents = new Vector<WorklistLinkHistory>();
		getData();
	}
	
	
	/**
	 * Events are looked up by accession when the server reports orders for the patient, otherwise
	 * by study UID. A worklist counts as associated if any of those events names it with type
	 * AssignOrder.
	 */
	public void getData(){
		itsData = new Vector<StudyWorklistAssociationData>();
		itsWorkListStatusBackup = new HashMap<String, Boolean>();
		
		this.itsWorklistClient = WebServiceClientCache.getInstance().getWorklistManagementService(itsServerURL);
		setItsWorklistClient(this.itsWorklistClient);
		
		try{
			List<SrvReq> orderDetails = StudyManager.getPatientOrders(itsPatientId, itsPtIdIssuer, itsAccessionId, itsServerURL);
			// For example, one order found gives type "A" with the accession as key; a null or
			// empty list gives type "S" with the study UID.
			String orderKeyType = (orderDetails != null && orderDetails.size() > 0) ? "A" : "S";
			String orderKey = (orderDetails != null && orderDetails.size() > 0) ? itsAccessionId : itsStudyInstanceUID;
			
			// Get Worklist Status 
			final WorklistServiceClient aWorklistService = WebServiceClientCache.getInstance().getWorklistServiceClient(itsServerURL);
			itsLatestAssignRemoveEvents = aWorklistService.getLatestAssignRemoveEvents(itsPatientId, itsPtIdIssuer, orderKey, orderKeyType);
			// With orders present, the study-UID events are appended too, so links made under
			// either key are found.
			if(orderDetails != null && orderDetails.size() > 0){
				orderKeyType = "S";
				orderKey = itsStudyInstanceUID;
				List<WorklistLinkHistory> aLatestAssignRemoveEvents = aWorklistService.getLatestAssignRemoveEvents(itsPatientId, itsPtIdIssuer, orderKey, orderKeyType);
				if(aLatestAssignRemoveEvents != null && aLatestAssignRemoveEvents.size() > 0){
					itsLatestAssignRemoveEvents.addAll(aLatestAssignRemoveEvents);
				}
			}
			// Now itsLatestAssignRemoveEvents will have both Accession No and Study Instance UID based data
			if (itsWorkList != null) {
				for (WorklistDefinition worklist : itsWorkList) {
					boolean aAssociated = false;
					String aReason = "";
					String anAssociationType = null;
					// Every event is scanned without breaking, so the last matching AssignOrder
					// event in list order supplies the reason and association type.
					for(WorklistLinkHistory aWorklistLinkHistory : itsLatestAssignRemoveEvents){
						if(worklist.getName().equals(aWorklistLinkHistory.getWorklistName()) 
								&& aWorklistLinkHistory.getEventType().equalsIgnoreCase("AssignOrder")){
							aAssociated = true;
							aReason = aWorklistLinkHistory.getReason();
							// The event's accession field is compared with both keys. A match on
							// neither leaves the type from any earlier matching event, or null.
							if(aWorklistLinkHistory.getAccessionNumber().equals(itsAccessionId)){
								anAssociationType = "A";
							}else if(aWorklistLinkHistory.getAccessionNumber().equals(itsStudyInstanceUID)){
								anAssociationType = "S";
							}
						}
					}
					itsData.add(new StudyWorklistAssociationData(worklist.getName(), aAssociated, aReason, worklist.getId(), anAssociationType));
					// Worklists sharing a name overwrite each other here, so the later
					// definition's flag is kept.
					itsWorkListStatusBackup.put(worklist.getName(), aAssociated);
				}
			}
			fireTableChanged(new TableModelEvent(this));
		} catch(Exception theException) {
		    // Only the message is logged and no table event fires, so itsData may hold just the
		    // rows built before the failure.
		    itsLogger.error(theException.getMessage());
		}
	}
	
	public HashMap<String, Boolean> getBackupWorklistStatus(){
		return itsWorkListStatusBackup;
	}
	
	public ArrayList getItsColumnNames() {
		return itsColumnNames;
	}

	public WorklistDefinition[] getItsWorkList() {
		return itsWorkList;
	}

	
	public void setItsColumnNames(ArrayList theColumnNames) {
		itsColumnNames = theColumnNames;
	}


	public int getColumnCount() {
		return itsColumnNames.size();
	}

	public int getRowCount() {
		// Counts definitions rather than itsData rows, so a partly built itsData leaves rows with
		// no data behind them.
		return itsWorkList.length;
	}
	
	@Override
	public String getColumnName(int theColumn)
    {
        if (theColumn < itsColumnNames.size() && theColumn > -1) {
        	return itsColumnNames.get(theColumn);
        }
        // Indexes outside the list fall back to AbstractTableModel's spreadsheet-style names such
        // as "A" or "B".
        return super.getColumnName(theColumn);
    }
	
	
	/**
	 * A negative row, meaning no selection, does nothing. Text equal to the input prompt, ignoring
	 * case, is not stored as a reason, but listeners are still told the data changed.
	 */
	public void updateAssociateReason(int theSelectedRow, String theReason) {
		if (theSelectedRow >= 0) {
			// The prompt text is not a real reason
			if (!"Enter the reason for dissociation".equalsIgnoreCase(theReason)) {
				fireTableCellUpdated(theSelectedRow, WORKLIST_COLUMN_INDEX);
				StudyWorklistAssociationData anAssociateData = itsData.get(theSelectedRow);
				anAssociateData.setItsReason(theReason);
			}
			this.fireTableDataChanged();
		}
	}

	public boolean isCellEditable(int theRowIndex, int theColumnIndex)
    {
        return true;
    }

	public Object getValueAt(int theRowIndex, int theColumnIndex) {
		try {
			// The range check uses itsWorkList's length. A shorter itsData throws inside the try,
			// which logs the error and yields null.
			if(theRowIndex < 0 || theRowIndex >= itsWorkList.length) {
				return null;
			}
			StudyWorklistAssociationData aData = itsData.get(theRowIndex);
			switch(theColumnIndex) {
			case WORKLIST_COLUMN_INDEX : return aData.getItsWorklistName();
			case REASON_COLUMN_INDEX : return aData.getItsReason();
			default : return null;
			}
		} catch(Exception anException) {
			itsLogger.error(anException.getMessage(),anException);
		}
		return null;
	}

	public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {
		if(theRowIndex < 0 || theRowIndex >= itsWorkList.length) {
			return;
		}
		StudyWorklistAssociationData aData = itsData.get(theRowIndex);
		switch(theColumnIndex) {
		// Column 0 displays the worklist name, but an edit there must be a Boolean and sets the
		// association flag instead; other types throw ClassCastException.
		case WORKLIST_COLUMN_INDEX : 
			aData.setItsAssociated((Boolean) theValue);
			return;
		case REASON_COLUMN_INDEX : 
			aData.setItsReason((String) theValue);
			return;
		default : return;
		}
	}

	/**
	 * @return Returns the WorklistClient.
	 */
	public WorklistManagementService getItsWorklistClient() {
		return itsWorklistClient;
	}
	/**
	 * @param itsWorklistClient The WorklistClient to set.
	 */
	public void setItsWorklistClient(WorklistManagementService itsWorklistClient) {
		this.itsWorklistClient = itsWorklistClient;
	}

	/**
	 * @param itsData The itsData to set.
	 */
	public void setItsData(Vector<StudyWorklistAssociationData> itsData) {
		this.itsData = itsData;
	}

	public void fireTableDataChanged() {
		super.fireTableDataChanged();
	}
	
	/**
	 * After this, getBackupWorklistStatus returns null until getData runs again.
	 */
	public void dispose() {
		if(itsWorkListStatusBackup != null) {
			itsWorkListStatusBackup.clear();
		}
		itsWorkListStatusBackup = null;
	}
	
}
