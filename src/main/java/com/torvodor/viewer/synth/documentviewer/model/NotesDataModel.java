package com.torvodor.viewer.synth.documentviewer.model;

import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.synth.documentviewer.NotesResultTable;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * This is the model class for Notes Table in Document Viewer
 * 
 */
public class NotesDataModel extends AbstractTableModel {
	/**
	 * Rows are SharedComments fetched for one study. When adding is enabled, row 0 is a blank
	 * comment the user fills in. getRowCount reads itsDataSize, which must stay at most
	 * itsData.size().
	 */
	private static final long serialVersionUID = 1L;
	private static final int COLUMN_COUNT = 3;
	private ArrayList<String> itsColumnNames;
	private ArrayList<String> itsUserNameList;
	private ArrayList<SharedComment> itsData;
	private int itsDataSize;
	private boolean itsAddEnabled;

	private static Logger itsLogger = Logger.getLogger(NotesResultTable.class);
	private StudyCommentServiceClient itsStudyCommentServiceClient;

	/**
	 * Creates a new Notes Data model
	 * 
	 * @param theAccesion
	 * @param thePtIdIssuer
	 * @param thePatientId
	 * @param theStudyInstanceUID
	 * @param theServerUrl
	 *            - The server URL for web service connection
	 */
	public NotesDataModel(String theStudyInstanceUID, String thePatientId, String thePtIdIssuer, String theAccesion,
			String theServerUrl) {
		// Any failure is only logged, and fields assigned after the failing call stay null. The
		// user list is asked for last, so a failure of it leaves only that list empty.
		// itsAddEnabled is still false here, so the first load never has the blank row; call
		// setAddEnabled and then setData to get it.
		try {
			itsData = new ArrayList<>();
			AccessControlServiceClient itsClient =
					WebServiceClientCache.getInstance().getAccessControlServiceClient(theServerUrl);
			itsStudyCommentServiceClient =
					WebServiceClientCache.getInstance().getStudyCommentServiceClient(theServerUrl);
			itsUserNameList = new ArrayList<>();
			itsColumnNames = new ArrayList<>();

			itsColumnNames.add("");
			itsColumnNames.add("Note");
			itsColumnNames.add("User");

			setData(theStudyInstanceUID, thePatientId, thePtIdIssuer, theAccesion);
			itsUserNameList.addAll(itsClient.getAllUserLoginNamess());
		} catch (Exception theException) {
			itsLogger.error(theException.getMessage(), theException);
		}

	}

	/**
	 * Set the Data for the table by Querying the server and based on the
	 * passed argument values.
	 * 
	 * @param theAccesion
	 * @param thePtIdIssuer
	 * @param thePatientId
	 * @param theStudyInstanceUID
	 * @throws Exception
	 */
	public void setData(String theStudyInstanceUID, String thePatientId, String thePtIdIssuer, String theAccesion)
			throws Exception {
		// getCommentText returns an empty list rather than null when the server call fails.
		itsData = getCommentText(theStudyInstanceUID, thePatientId, thePtIdIssuer, theAccesion);
		if (itsData != null) {
			itsDataSize = itsData.size();
		}
		fireTableChanged(new TableModelEvent(this));
	}

	/**
	 * Get the comment text by querying server
	 * 
	 * @param theAccesion
	 * @param thePtIdIssuer
	 * @param thePatientId
	 * @param theStudyInstanceUID
	 * 
	 * @return the comments of the study, preceded by an empty row when adding is enabled
	 */
	private ArrayList<SharedComment> getCommentText(String theStudyInstanceUID, String thePatientId, String thePtIdIssuer,
			String theAccesion) {
		ArrayList<SharedComment> aData = null;
		try {
			aData = new ArrayList<>();
			// The blank row has flag "C", content " ", user id 1, and dates of now. With a creator
			// set and flag "C", column 0 shows 3 for it.
			if (isAddEnabled()) {
				SharedComment aSharedComment = new SharedComment();
				aSharedComment.setStudyInstanceUid(theStudyInstanceUID);
				aSharedComment.setCommentDate(WebServiceClientUtils.convertToXMLGregorianCalendar(new Date()));
				aSharedComment.setPatientId(thePatientId);
				aSharedComment.setPtIdIssuer(thePtIdIssuer);
				aSharedComment.setAccessionNumber(theAccesion);
				aSharedComment.setCommenter("");
				aSharedComment.setErrorFlag("C");
				aSharedComment.setCommentContent(" ");
				aSharedComment.setCommenterUserId(1); // Set the user_id of the
														// user who posted the
														// comment
				aSharedComment.setCreatorUserId(1); // set the same user_id to
													// creator
				aSharedComment.setWorkflowType("");
				aSharedComment.setUserDatetime(WebServiceClientUtils.convertToXMLGregorianCalendar(new Date()));
				aSharedComment.setAttentionFlag(false);
				aData.add(aSharedComment);
			}
			// Server comments follow the blank row in the order returned. If this call fails, only
			// the blank row, if any, is kept.
			List<SharedComment> allComments = itsStudyCommentServiceClient.getAllComments(theStudyInstanceUID);
			if (null != allComments && (allComments.size() > 0)) {
				Iterator<SharedComment> aCommentIterator = allComments.iterator();
				while (aCommentIterator.hasNext()) {
					SharedComment aSharedComment = aCommentIterator.next();
					aData.add(aSharedComment);
				}
			}
		} catch (Exception theException) {
			itsLogger.error("Exception occurred while retrieving the Comments from Server.", theException);
		}
		return aData;

	}

	/** {@inheritDoc} */

	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	/** {@inheritDoc} */
	@Override
	public int getRowCount() {
		return (itsDataSize);
	}

	/**
	 * Sets the Row count of the table
	 * 
	 * @param theDataCount
	 */
	public void setRowCount(int theDataCount) {
		// Callers must keep this within itsData.size(), or getValueAt throws for the extra rows.
		itsDataSize = theDataCount;
	}

	/**
	 * Returns if a cell is editable in the table or not
	 * 
	 * @param theRowIndex
	 * @param theColumnIndex
	 * 
	 * @return boolean value for cell to be editable or not
	 */
	@Override
	public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
		// Only row 0 is editable, and only while adding is enabled. Column 0, the flag, never is.
		if (theRowIndex == 0 && isAddEnabled()) {
			if (theColumnIndex != 0) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Object getValueAt(int theRowIndex, int theColumnIndex) {
		SharedComment aData = itsData.get(theRowIndex);
		if (aData != null) {
			boolean jailedImagesFixed = false;
			if (aData.getCommentContent() != null && aData.getCommentContent().startsWith("Jailed images have been fixed")) {
				jailedImagesFixed = true;
			}
			switch (theColumnIndex) {
			case 0:
				// No creator gives 1, "E" or the fixed-images text gives 2, otherwise 3. Needs a
				// non-null error flag unless the creator is null and the content is not the
				// fixed-images text.
				if ((aData.getCreatorUserId() == null) && !jailedImagesFixed)
					return 1;
				else if (aData.getErrorFlag().equals("E") || jailedImagesFixed)
					return 2;
				else
					return 3;
			case 1:
				return aData.getCommentContent();
			case 2:
				return aData.getCommenter();

			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void addTableModelListener(TableModelListener theModelListener) {
		listenerList.add(TableModelListener.class, theModelListener);

	}

	/** {@inheritDoc} */
	@Override
	public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {
		// Values must be Strings. Column 0 is ignored, and no change event is fired.
		SharedComment aData = itsData.get(theRowIndex);
		switch (theColumnIndex) {

		case 1:
			aData.setCommentContent((String) theValue);
			break;
		case 2:
			aData.setCommenter((String) theValue);
			break;

		}
	}

	@Override
	public String getColumnName(int theColumnIndex) {
		String aString = null;

		if ((theColumnIndex < itsColumnNames.size()) && (theColumnIndex > -1)) {
			aString = itsColumnNames.get(theColumnIndex);
		} else {
			aString = super.getColumnName(theColumnIndex);
		}

		return aString;
	}

	/**
	 * Returns list of Users Name
	 * 
	 * @return aUserList - Array List
	 */
	public ArrayList<String> getUserNameList() {
		return itsUserNameList;
	}

	/**
	 * Returns list of Users Name with "Select" as first option
	 * 
	 * @return aUserList - Vector
	 */
	public Vector<String> getUserListWithSelect() {
		// Builds a new Vector on each call. "Select..." at index 0 shifts every user name down by
		// one.
		Vector<String> aUserList = new Vector<String>(getUserNameList());
		String aSelectOption = "Select...";
		aUserList.insertElementAt(aSelectOption, 0);
		return aUserList;
	}

	/**
	 * Returns the data object in the model
	 * 
	 * @return itsData
	 */
	public ArrayList<SharedComment> getData() {
		return itsData;
	}

	/**
	 * Sets the table data
	 * 
	 * @param theData
	 */
	public void setData(ArrayList<SharedComment> theData) {
		// Replaces the rows without changing the row count or firing an event. Follow with
		// setRowCount and a change event.
		itsData = theData;
	}

	/**
	 * Returns if Add is allowed in the table or not
	 * 
	 * @return boolean value if add is enabled or not
	 */
	public boolean isAddEnabled() {
		return itsAddEnabled;
	}

	/**
	 * Sets the addEnabled flag
	 * 
	 * @param theAddEnabled
	 */
	public void setAddEnabled(boolean theAddEnabled) {
		itsAddEnabled = theAddEnabled;
	}

}
