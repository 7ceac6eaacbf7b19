package com.zennerel.pacs.qc.editor.ui.exception;

import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * <h1>QCExceptionTableModel</h1> <hr>
 */
public class QCExceptionTableModel extends AbstractTableModel {

    /** The column names. */
	public static List<String> itsColumnNames = Arrays.asList("Delete", "PatientName", "IPID",
																"MRN", ClientDisplayUtils.getLabel("Management.Patient.Sex"),
																"DateOfBirth", "StudyDescription", "StudyDate");

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -5033902141201372690L;

	/** The Row data. */
	private List<Study> rowData;
	
	/**
	 * Instantiates a new QC exception table model.
	 */
	public QCExceptionTableModel() {
       rowData = new ArrayList<Study>();
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int theCol) {
		return itsColumnNames.get(theCol);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return rowData.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return itsColumnNames.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int theRow, int theCol) {
		String value = "";
	 
		 // Case numbers must stay in step with the order of itsColumnNames. Column 0 is the
		 // delete-button label, not study data.
		 switch(theCol){ 
		         case 0: 
		            value = "Delete"; 
		            break; 
		         case 1: 
		            value =  ClientDisplayUtils.getDisplayName(rowData.get(theRow).getPatientName()); 
		            break; 
		         case 2: 
		            value = rowData.get(theRow).getPtIDIssuer(); 
		            break; 
		         case 3: 
			        value = rowData.get(theRow).getPatientID(); 
			        break; 
		        case 4: 
			            value = rowData.get(theRow).getPatientSex(); 
			        break; 
			     case 5: 
				     value = rowData.get(theRow).getPatientBirthDate(); 
			         break; 
			     case 6: 
					  value = rowData.get(theRow).getStudyDescription(); 
				       break; 
			     case 7: 
					  value = rowData.get(theRow).getStudyDate(); 
					  break; 
		        	   
		         default:  
		            value = ""; 
		      }
		
		return value; 
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		if (col == 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Adds the row.
	 *
	 * @param study the new row
	 */
	public synchronized  void addRow( Study study) {
		// Duplicates are found by study instance UID, ignoring case. A study already listed is
		// dropped and no event fires.
		if( !containsStudy(study)) {
			rowData.add(study);
			// Every change fires a full data-changed event, so the table redraws all rows.
			fireTableDataChanged();
		}
	}
	
	/**
	 * Removes the row.
	 *
	 * @param index the index
	 */
	public void removeRow(int index) {
		// An index outside 0..size-1 throws IndexOutOfBoundsException from the list.
		rowData.remove(index);
		fireTableDataChanged();
	}
	
	/**
	 * Removes the row.
	 *
	 * @param study the study
	 */
	public void removeRow(Study study) {
		// Matches by Study.equals, not by UID. The event still fires when nothing was removed.
		rowData.remove(study);
		fireTableDataChanged();
	}
	
	/**
	 * Contains study.
	 *
	 * @param study the study
	 * @return true, if successful
	 */
	public boolean containsStudy (Study study) {
		boolean containsStudy = false;
		for (Study rowStudy : rowData) {
			// The same case-insensitive UID match as getRow(String), so both agree on what counts
			// as the same study.
			if (rowStudy.getStudyInstanceUID().equalsIgnoreCase(study.getStudyInstanceUID())) {
				containsStudy = true;
				break;
			}
		}
		return containsStudy;
	}
	
	/**
	 * Gets the row.
	 *
	 * @param index the index
	 * @return the row
	 */
	public Study getRow (int index) {
		return rowData.get(index);
	}
	
	/**
	 * Gets the row.
	 *
	 * @param studyInstanceUID the study instance UID
	 * @return the row
	 */
	public Study getRow (String studyInstanceUID) {
		for (Study rowStudy : rowData) {
			if (rowStudy.getStudyInstanceUID().equalsIgnoreCase(studyInstanceUID)) {
				return rowStudy;
			}
		}
		// A UID with no matching row gives null.
		return null;
	}
	
	/**
	 * Gets the study instance ui ds.
	 *
	 * @return the study instance ui ds
	 */
	public String getStudyInstanceUIDs() {
		StringBuilder studyInstanceUIDs = new StringBuilder();
		boolean first = true;
		// Joins the UIDs in row order with commas and no spaces. Rows with UIDs A and B give
		// "A,B", and no rows give an empty string.
		for (Study rowStudy : rowData) {
			if (first) {
				studyInstanceUIDs.append(rowStudy.getStudyInstanceUID());
				first = false;
			}else {
				studyInstanceUIDs.append(",").append(rowStudy.getStudyInstanceUID());
			}
		}
		return studyInstanceUIDs.toString();
	}
}
