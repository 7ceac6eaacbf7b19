package com.torvodor.viewer.synth.documentviewer.model;

import com.torvodor.viewer.remote.client.OrderStatus;
import com.torvodor.viewer.remote.client.ReqProc;
import com.torvodor.viewer.remote.client.SchedProcStep;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.ui.UIUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the Orders table
 */

public class OrderTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final int ORDER_FIELD_COLUMN_COUNT = 2;

	/** Orders Attributes */
	private ArrayList<String> itsColumnNames = getColumnNames();
	private ArrayList<String> itsOrders;
	private ArrayList<String> itsOrderValues;


	/**
	 * Constructor for the OrderTableModel object
	 * 
	 * @param theSrvReq
	 *            SrvReq data model object from server
	 * @param theModality
	 *            The modality
	 * @param theDescription
	 *            Procedure description
	 */
	public OrderTableModel(SrvReq theSrvReq, String theModality,String theDescription) {
		// Labels and values are built as two parallel lists, and row i of one is shown beside row
		// i of the other, so both methods must add their entries in the same order.
		itsOrders = getOrderList(theSrvReq);
		itsOrderValues = getOrderValuesFromSrvReq(theSrvReq, theModality, theDescription);
	}

	

	/**
	 * Method to Get columns names of the orders table
	 * 
	 * @return list of columns names
	 */
	private ArrayList<String> getColumnNames() {
		ArrayList<String> aColumnNames = new ArrayList<String>();
		aColumnNames.add("Order Field");
		aColumnNames.add("Order Value");
		return aColumnNames;
	}

	/**
	 * Method to get the list of Orders
	 * 
	 * @param theSrvReq
	 *            SrvReq data model object from server
	 * @return ArrayList containing the order fields
	 */
	private ArrayList<String> getOrderList(SrvReq theSrvReq) {
		ArrayList<String> aOrder = new ArrayList<String>();
		if (theSrvReq == null) {
			return aOrder;
		}

		// Each tech note gets its own row: the first is labelled "Tech EE Notes" and the rest get
		// blank labels. Three notes give the labels "Tech EE Notes", "", "".
		List<String> aListOfTechEENotes = (theSrvReq.getReqProcs() != null && theSrvReq.getReqProcs().size() > 0)
				? theSrvReq.getReqProcs().get(0).getTechEditEnterNotes() : null;
		if (aListOfTechEENotes != null) {
			int aCountOfTechEENotes = aListOfTechEENotes.size();
			if (aCountOfTechEENotes > 0)
				aOrder.add("Tech EE Notes");
			if (aCountOfTechEENotes > 1) {
				for (int i = 1; i < aCountOfTechEENotes; i++) {
					aOrder.add("");
				}
			}
		}

		// The fixed labels below must stay in the same order as the values appended in
		// getOrderValuesFromSrvReq.
		aOrder.add("Reason for exam");

		aOrder.add("Procedure Start Date / Time");

		aOrder.add("Accession Number");

		aOrder.add("Description");

		aOrder.add("Procedure Code");

		aOrder.add("Procedure Code Scheme");

		aOrder.add("Laterality");

		aOrder.add("Order Status");

		aOrder.add("Modality");

		aOrder.add("Priority");

		aOrder.add("Station");

		aOrder.add("Referring Physician");

		aOrder.add("Ordering Physician");

		aOrder.add("Patient Class");

		aOrder.add("Patient Location");

		aOrder.add("Relevant Clinical information");

		return aOrder;
	}

	/**
	 * Method to get the list of order values
	 * 
	 * @param theServerRequest
	 *            SrvReq data model object from server
	 * @param theModality
	 *            The modality
	 * @param theDescription
	 *            Procedure description
	 * @return ArrayList containing the order values
	 */
	private ArrayList<String> getOrderValuesFromSrvReq(SrvReq theServerRequest, String theModality,String theDescription) {
		ArrayList<String> aOrderValues = new ArrayList<String>();

		// With a null request no values are added and the value list stays empty.
		if (theServerRequest != null) {
			String aReasonForExam = "";
			String aRelevantClinicalInfo = "";
			String aProcedureStartDate = "";
			String aProcedureStartTime = "";
			String aExamPriority = "";
			String aStationName = "";
			String aProcedureCode = "";
			String aProcedureCodeScheme = "";
			String aLaterality = "";
			String aOrderStatus = "";
			if (theServerRequest.getReqProcs() != null
					&& theServerRequest.getReqProcs().size() > 0) {
				ReqProc aReqProc = theServerRequest.getReqProcs().get(0);
				aReasonForExam = aReqProc.getReasonForExam();
				aRelevantClinicalInfo = aReqProc.getRelevantClinicalInformation();
				aProcedureCode = aReqProc.getReqproccode();
				aProcedureCodeScheme = aReqProc.getReqcodescheme();
				aLaterality = aReqProc.getLaterality();
				// L, R and B, in any case, become words, and any other code shows as blank. A null
				// laterality stays null.
				if (aLaterality != null) {
					if (aLaterality.equalsIgnoreCase("L")){
						aLaterality = "Left";
					}else if (aLaterality.equalsIgnoreCase("R")){
						aLaterality = "Right";
					}else if (aLaterality.equalsIgnoreCase("B")){						
						aLaterality = "Bilateral";
					}else{
						aLaterality = "";
					}	
				}

				String aReqprocPriority = aReqProc.getReqprocpriority();
				aExamPriority = (aReqprocPriority != null) ? aReqprocPriority : "";

				if (aReqProc.getSchedProcSteps() != null
						&& aReqProc.getSchedProcSteps().size() > 0) {
					SchedProcStep schedProcSteps = aReqProc.getSchedProcSteps().get(0);
					String aProcStartDate = schedProcSteps.getProcstartdate();
					String aProcStartTime = schedProcSteps.getProcstarttime();
					// Date and time are taken only as a pair. If either is null, both stay empty.
					if (aProcStartDate != null && aProcStartTime != null) {
						aProcedureStartDate = aProcStartDate;
						aProcedureStartTime = aProcStartTime;
					}
					String aSchstationName = schedProcSteps.getSchstationname();
					aStationName = (aSchstationName != null) ? aSchstationName : "";
				}
			}

			List<OrderStatus> orderStatuses = theServerRequest.getOrderStatus();
			for (int i = 0; i < orderStatuses.size(); i++) {
				OrderStatus orderStatus = orderStatuses.get(i);
				// Only the first status whose dimid is 8 is used, and the loop stops there.
				if (orderStatus.getDimid().shortValue() == 8) {
					aOrderStatus = orderStatus.getStatus();
					break;
				}
			}

			// With no matching status the order shows "NEW". The four known codes get readable
			// labels, and any other code is shown unchanged.
			if (aOrderStatus.length() == 0) {
				aOrderStatus = "NEW";
			} else if(aOrderStatus.equals("IP")){
				aOrderStatus = "In Process (IP)";
			}else if(aOrderStatus.equals("ZS")){
				aOrderStatus = "Started(ZS)";
			}else if(aOrderStatus.equals("CM")){
				aOrderStatus = "Completed (CM)";
			}else if(aOrderStatus.equals("CA")){
				aOrderStatus = "Canceled (CA)";
			}  

			// Tech Edit Notes are attached to each procedure (assume always
			// have only one ReqProc object)
			List<String> aListOfTechNotes = (theServerRequest.getReqProcs() != null
					&& theServerRequest.getReqProcs().size() > 0)
					? theServerRequest.getReqProcs().get(0).getTechEditEnterNotes() : null;
			if (aListOfTechNotes != null) {
				// One value per note, matching the one label per note added in getOrderList.
				Iterator<String> aTechNotesIterator = aListOfTechNotes.iterator();
				while (aTechNotesIterator.hasNext()) {
					aOrderValues.add(aTechNotesIterator.next());
				}
			}

			aOrderValues.add(aReasonForExam);

			// Date and time share one cell, separated by two spaces.
			aOrderValues.add(UIUtilities.formatDate(aProcedureStartDate) + "  "
					+ UIUtilities.formatTime(aProcedureStartTime));

			aOrderValues.add(theServerRequest.getAccessionnumber());

			aOrderValues.add(theDescription);

			aOrderValues.add(aProcedureCode);

			aOrderValues.add(aProcedureCodeScheme);

			aOrderValues.add(aLaterality);

			aOrderValues.add(aOrderStatus);

			aOrderValues.add(theModality);

			aOrderValues.add(aExamPriority);

			aOrderValues.add(aStationName);

			aOrderValues.add(theServerRequest.getRefphysician());

			aOrderValues.add(theServerRequest.getReqphysician());

			// Get Patient class Name 
			String aPatientclassName = RISIntegrationManager.getInstance().getPatientClassNameFromCode(theServerRequest.getPatientclass());
			aOrderValues.add(aPatientclassName);
			
			
			
			aOrderValues.add(theServerRequest.getCurlocation());

			aOrderValues.add(aRelevantClinicalInfo);

		}

		return aOrderValues;

	}

	/**
	 * Returns the number of columns (will always be 2 in this case)
	 * 
	 * @return The ColumnCount value
	 */
	public int getColumnCount() {
		return OrderTableModel.ORDER_FIELD_COLUMN_COUNT;
	}

	/**
	 * Gets the number of rows in the model
	 * 
	 * @return The RowCount value
	 */
	public int getRowCount() {
		return itsOrders.size();
	}

	/**
	 * Gets the value of the cell at theRowIndex and theColumnIndex
	 * 
	 * @param theRowIndex
	 *            Table row index
	 * @param theColumnIndex
	 *            Table column index
	 * @return The ValueAt value
	 */
	public Object getValueAt(int theRowIndex, int theColumnIndex) {
		// Column 0 is the field label and column 1 its value. Any other column gives null.
		switch (theColumnIndex) {
		case 0:
			return itsOrders.get(theRowIndex);
		case 1:
			return itsOrderValues.get(theRowIndex);
		default:
			return null;
		}

	}

	/**
	 * Returns the name of the column at theColumn
	 * 
	 * @param theColumn
	 *            Table column index
	 * @return column name
	 */
	@Override
	public String getColumnName(int theColumn) {
		// Indexes outside the two known names fall back to the default spreadsheet-style names
		// from AbstractTableModel.
		if ((theColumn < itsColumnNames.size()) && (theColumn > -1)) {
			String string = itsColumnNames.get(theColumn);
			return string;
		} else
			return super.getColumnName(theColumn);
	}
}
