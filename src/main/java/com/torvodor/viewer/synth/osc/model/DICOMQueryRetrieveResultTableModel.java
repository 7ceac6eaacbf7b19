/*
 * Table model for study query/retrieve results. It replaces the base column list with eleven
 * columns: a selection checkbox followed by ten study fields. It maps each column index to a
 * getter on the row's study summary. Rows come from the base class's itsData list, and getValueAt
 * shows missing text as an empty string. Only the checkbox column can be edited, and the
 * overriding addStudySummary rejects summaries that are not DICOMQueryRetrieveStudySummary
 * instances.
 */
package com.torvodor.viewer.synth.osc.model;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.ui.UIUtilities;

import java.util.Date;
import java.util.Vector;

/**
 *
 * Class defines the DICOMQueryRetrieveResult table model to display in the result pane.<br>
 *
 */
public class DICOMQueryRetrieveResultTableModel extends StudyQueryResultTableModel {
   
   private static final long serialVersionUID = 1L;
   
   /*
    * Column indexes for the columns in this table.
    * We reuse the base class StudyQueryResultTableModel for this
    */
   private static final int MRN_COLUMN_INDEX = 1;
   /**
    * Each index equals the position at which the constructor adds that column's metadata, so
    * reordering the adds means renumbering these. Column 0, the checkbox, has no constant.
    */
   private static final int PTIDISSUER_COLUMN_INDEX = 2;
   private static final int ACCESSION_NUMBER_COLUMN_INDEX = 3;
   private static final int DATETIME_COLUMN_INDEX = 4;
   private static final int MODALITY_COLUMN_INDEX = 5;
   private static final int NAME_COLUMN_INDEX = 6;
   private static final int DOB_COLUMN_INDEX = 7;
   private static final int DESCRIPTION_COLUMN_INDEX = 8;
   private static final int READING_PHYSICIAN_COLUMN_INDEX = 9;
   private static final int REFERRING_PHYSICIAN_COLUMN_INDEX = 10;
   
   /**
    * Constructor
    */
   public DICOMQueryRetrieveResultTableModel() {
      super();
      
      // Replaces any column list the base constructor built, so only the columns added here
      // appear.
      itsColumnMetaData = new Vector<TableColumnMetaData>();
      // Checkbox column of Boolean values; it cannot be hidden and is the only editable column.
      TableColumnMetaData tableColumnMetaData  = new TableColumnMetaData("Select", 0, Boolean.class);
      tableColumnMetaData.setMinWidth(40);
      tableColumnMetaData.setMaxWidth(50);
      tableColumnMetaData.setHidable(false);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData = new TableColumnMetaData(CustomUILabels.getLabel("MRN_DISPLAY_STRING"), 2, String.class);
      tableColumnMetaData.setMinWidth(100);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData = new TableColumnMetaData("IPID", 2, String.class);
      tableColumnMetaData.setMinWidth(100);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData = new TableColumnMetaData( "Accession Number", 2, String.class);
      tableColumnMetaData.setWidth(80);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData =  new TableColumnMetaData( "Date/Time", 0, Date.class);
      // Cells hold Date objects formatted with the default short date-time format, while the DOB
      // column below uses the date-only format.
      tableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
      tableColumnMetaData.setMinWidth(140);
      tableColumnMetaData.setMaxWidth(180);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData =  new TableColumnMetaData( "Modality", 0, String.class);
      tableColumnMetaData.setMinWidth(50);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData = new TableColumnMetaData( "Name", 2, String.class);
      tableColumnMetaData.setMinWidth(150);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData =  new TableColumnMetaData( "DOB", 0, Date.class);
      tableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultDateFormat()));
      tableColumnMetaData.setMinWidth(90);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData = new TableColumnMetaData( "Description", 2, String.class);
      tableColumnMetaData.setWidth(140);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData = new TableColumnMetaData( "Reading Physician", 2, String.class);
      tableColumnMetaData.setWidth(150);
      // The two physician columns exist but start hidden.
      tableColumnMetaData.setDefaultVisibility(false);
      itsColumnMetaData.add(tableColumnMetaData);
      tableColumnMetaData = new TableColumnMetaData( "Referring Physician", 2, String.class);
      tableColumnMetaData.setWidth(150);
      tableColumnMetaData.setDefaultVisibility(false);
      itsColumnMetaData.add(tableColumnMetaData);
      
      initComparator();
   }
   
    /**
    * {@inheritDoc}
    */
   @Override
   public Object getValueAt(int theRowIndex, int theColumnIndex) {
      
      // Returned for rows outside itsData, null rows and column indexes that no case below
      // handles.
      Object valueAt = "";
      

      if ( (itsData != null) && (theRowIndex > -1) && (theRowIndex < itsData.size()) ) {
         
         OSCStudySummary aRow = itsData.get(theRowIndex);
         
         if(aRow != null)  {
            switch(theColumnIndex) {
               // The boolean is autoboxed to Boolean, matching the class declared for column 0.
               case 0: valueAt = aRow.isSelected(); break;
               case MRN_COLUMN_INDEX: valueAt = getValidValueForDisplay(aRow.getPatientID()); break;
               case PTIDISSUER_COLUMN_INDEX: valueAt = getValidValueForDisplay(aRow.getPtIDIssuer()); break;
               case ACCESSION_NUMBER_COLUMN_INDEX: valueAt = getValidValueForDisplay(aRow.getAccessionNumber()); break;
               // Date columns pass null straight through rather than turning it into an empty
               // string.
               case DATETIME_COLUMN_INDEX: valueAt = aRow.getStudyDateAndTime(); break;
               case MODALITY_COLUMN_INDEX: valueAt = getValidValueForDisplay(aRow.getSeriesModalitiesString()); break;
               case NAME_COLUMN_INDEX:
            	   valueAt = getValidValueForDisplay(aRow.getPatientName());
                  break;
               case DOB_COLUMN_INDEX: valueAt = aRow.getPatientBirthDate(); break;
               case DESCRIPTION_COLUMN_INDEX: valueAt = getValidValueForDisplay(aRow.getStudyDescription()); break;
               case READING_PHYSICIAN_COLUMN_INDEX: valueAt = getValidValueForDisplay(aRow.getReadingPhysician()); break;
               case REFERRING_PHYSICIAN_COLUMN_INDEX: valueAt = getValidValueForDisplay(aRow.getReferPhysician()); break;
            }
            
         }
      }
      
      return valueAt;
   }
   
   private String getValidValueForDisplay(String val){
	   // Null and empty text both become an empty string, so text cells never show null.
	   return StringUtils.isNullOrEmpty(val)? "":val;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
	   
	  boolean isCellEditable = false;
      // Only the selection checkbox can be toggled; every study field is read-only.
      if(theColumnIndex == 0) {
    	  isCellEditable = true;
      }
      
      return isCellEditable;
   }
   
   /**
    * Add study to study summary list.
    * 
    * @param theStudySummary study to be added to study summary list
    */
   public void addStudySummary(DICOMQueryRetrieveStudySummary theStudySummary) {
      
      // The super call runs the base class's implementation, not the checking override below. The
      // parameter type already limits input to DICOMQueryRetrieveStudySummary.
      super.addStudySummary(theStudySummary);
      
      return;
   }
   
   /**
    * Add study to study summary list; only DICOMQueryRetrieveStudySummary instances are accepted.
    * 
    * @param theStudySummary study to be added to study summary list
    */
   @Override
   public void addStudySummary(OSCStudySummary theStudySummary) {
      // Anything else, including null because instanceof is false for null, throws
      // IllegalArgumentException and is not added.
      if ( theStudySummary instanceof DICOMQueryRetrieveStudySummary ) {
         super.addStudySummary(theStudySummary);
      } else {
         throw new IllegalArgumentException("Unexpected type of  StudySummary found. ");
      }
      return;
   }
   
   
}
