/*
 * Storage model for the recently viewed studies table. The constructor appends one column
 * definition per column in a fixed order, and each definition's position must match the index
 * constants that getValueAt and the sorter use. getValueAt casts each row to
 * RecentlyViewedOSCStudySummary and maps the column index to one of its getters. The single-item
 * add rejects any other summary type, and the bulk add is typed to that class, so the cast holds
 * for rows added through this model. The Actions column's width comes from a preference that
 * counts the visible commands. getTableSorter supplies a sorter that takes each column's
 * comparator from the model and turns off sorting for the two command-list columns.
 */
package com.torvodor.viewer.synth.osc.model;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.synth.osc.ui.ActionCellRenderer;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandCellRenderer;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandList;
import com.torvodor.viewer.synth.osc.ui.OSCPatientNameRenderer;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.TableRowSorter;

/**
 * This class is the storage model for the
 * recently viewed studies table
 * 
 * 
 */
public class RecentlyViewedTableModel extends StudyQueryResultTableModel {

    private static final long serialVersionUID = 1L;
    /**
     * Matches the position of the "Actions" entry, the second one added in the constructor. Each
     * index constant below is likewise the position of its column in itsColumnMetaData.
     */
    public static final int ACTION_COLUMNINDEX = 1;
    
    private static final int NAME_COLUMNINDEX = 2;
    private static final int MRN_COLUMNINDEX = 3;
    private static final int DOB_COLUMNINDEX = 4;
    private static final int SEX_COLUMNINDEX = 5;
    
    private static final int DATETIME_COLUMNINDEX = 6;
    private static final int DESCRIPTION_COLUMNINDEX = 7;
    private static final int VIEWED_COLUMNINDEX = 8;
    private static final int MODALITY_COLUMNINDEX = 9;
    private static final int ACCESSION_NUMBER_COLUMNINDEX = 10;
    public static final int STATUS_COLUMNINDEX = 11;
    private static final int STATION_COLUMNINDEX = 12;
    private static final int INSTITUTION_COLUMNINDEX = 13;
    private static final int READING_PHYSICIAN_COLUMNINDEX = 14;
    private static final int REFERRING_PHYSICIAN_COLUMNINDEX = 15;
    public static final int SERIESINFO_IMAGEINFO = 17;
    /**
     * IPID is declared after SERIESINFO_IMAGEINFO but is added to the column list before Images,
     * which is why it is 16 and Images is 17.
     */
    public static final int IPID_COLUMNINDEX = 16;
    
    // The default visibility for each of the Command buttons/links
    public static final String[] itsRecentStudiesCmdVisibilityList = { "true",
            															"true",
                                                                        "true",
                                                                        "true",
                                                                        "true",
                                                                        "true",
                                                                        "true",
                                                                        "true",
                                                                        "true",
                                                                        "true",
                                                                        "false" };


    public RecentlyViewedTableModel() {
        // Columns are appended in order, so each entry's index in this vector is its column index.
        // Reordering the adds would break getValueAt and isSortable.
        itsColumnMetaData = new Vector<>();
        
        // Select column at index 0. getValueAt always returns false for it, so no selection state
        // is kept in this model.
        TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData("Select", 0, Boolean.class);
        aTableColumnMetaData.setMinWidth(40);
        aTableColumnMetaData.setMaxWidth(50);
        aTableColumnMetaData.setHidable(false);  // Indicate the column should not be hidable
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("Actions", 0, OSCActionCommandList.class);
        // Compute min width for open/download commands
        int aCommandCount = getActionCommandCount();
        // Width per command is 26 pixels, add in a fudge factor for pading of
        // 5 pixels
        int columnWidth = (aCommandCount * 26) + 5;
        // Minimum and maximum are equal, so the Actions column has a fixed width. For example,
        // with the default preference of 10 visible commands the width is 10 * 26 + 5 = 265
        // pixels. With no visible commands it is just 5 pixels.
        aTableColumnMetaData.setMinWidth(columnWidth);
        aTableColumnMetaData.setMaxWidth(columnWidth);
        aTableColumnMetaData.setHidable(false);
        ActionCellRenderer aCellRenderer = new ActionCellRenderer();
        aTableColumnMetaData.setCellRenderer(aCellRenderer);
        aTableColumnMetaData.setCursorType(Cursor.HAND_CURSOR);
        itsColumnMetaData.add(aTableColumnMetaData);
        // Add the Patient Name Data Definition
        aTableColumnMetaData = new TableColumnMetaData("Name", 2, OSCPatientNameRenderer.class);
        aTableColumnMetaData.setMinWidth(150);
        OSCActionCommandCellRenderer aNameComandRenderer = new OSCActionCommandCellRenderer();
        aTableColumnMetaData.setCellRenderer(aNameComandRenderer);
        aTableColumnMetaData.setCursorType(Cursor.HAND_CURSOR);
        itsColumnMetaData.add(aTableColumnMetaData);
        // This header comes from a label lookup, while most other headers here are literal text.
        aTableColumnMetaData = new TableColumnMetaData(CustomUILabels.getLabel("MRN_DISPLAY_STRING"), 2, String.class);
        aTableColumnMetaData.setMinWidth(100);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("DOB", 2, Date.class);
        // The birth date column renders with the date-only format. The study and viewed columns
        // below use the short date-time format.
        aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultDateFormat()));
        aTableColumnMetaData.setMinWidth(90);
        aTableColumnMetaData.setMaxWidth(120);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData(ClientDisplayUtils.getLabel("Management.Patient.Sex"),0,String.class);
        aTableColumnMetaData.setMinWidth(30);
        aTableColumnMetaData.setMaxWidth(60);
        itsColumnMetaData.add(aTableColumnMetaData);        
        aTableColumnMetaData = new TableColumnMetaData("Date & Time", 2, Date.class);
        aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
        aTableColumnMetaData.setMinWidth(140);
        aTableColumnMetaData.setMaxWidth(180);
        itsColumnMetaData.add(aTableColumnMetaData);
        
        aTableColumnMetaData = new TableColumnMetaData("Description", 2, String.class);
        aTableColumnMetaData.setWidth(140);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("Viewed", 2, Date.class);
        aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
        aTableColumnMetaData.setWidth(140);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("Modality", 0, String.class);
        aTableColumnMetaData.setMinWidth(50);
        aTableColumnMetaData.setMaxWidth(75);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("Accession Number", 2, String.class);
        aTableColumnMetaData.setWidth(80);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("Status", 0, String.class);
        aTableColumnMetaData.setHidable(false);  // Indicate the column should not be hidable
        aTableColumnMetaData.setMinWidth(60);
        aTableColumnMetaData.setMaxWidth(120);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("Station", 2, String.class);
        aTableColumnMetaData.setWidth(150);
        // Station, Institution, Reading Physician and Referring Physician start hidden, but unlike
        // Select, Actions and Status they can be made visible.
        aTableColumnMetaData.setDefaultVisibility(false);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("Institution", 2, String.class);
        aTableColumnMetaData.setWidth(150);
        aTableColumnMetaData.setDefaultVisibility(false);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("Reading Physician", 2, String.class);
        aTableColumnMetaData.setWidth(150);
        aTableColumnMetaData.setDefaultVisibility(false);
        itsColumnMetaData.add(aTableColumnMetaData);
        aTableColumnMetaData = new TableColumnMetaData("Referring Physician", 2, String.class);
        aTableColumnMetaData.setWidth(150);
        aTableColumnMetaData.setDefaultVisibility(false);
        itsColumnMetaData.add(aTableColumnMetaData);
        
        aTableColumnMetaData = new TableColumnMetaData("IPID", 2, String.class);
        aTableColumnMetaData.setWidth(100);
        itsColumnMetaData.add(aTableColumnMetaData);
        
        aTableColumnMetaData = new TableColumnMetaData("Images", 2, OSCActionCommandList.class);
        ActionCellRenderer aSeriesCellRenderer = new ActionCellRenderer();
        aTableColumnMetaData.setCellRenderer(aSeriesCellRenderer);
        aTableColumnMetaData.setMinWidth(250);
        aTableColumnMetaData.setCursorType(Cursor.HAND_CURSOR);
        itsColumnMetaData.add(aTableColumnMetaData);
        // Runs last, once every column definition has been added.
        initComparator();
    }

    @Override
    public Object getValueAt(int theRowIndex, int theColumnIndex) {
        // This empty string is returned for a null data list, an out-of-range row, a null row or
        // an unmatched column.
        Object aValueAt = "";
        if (itsData != null && theRowIndex > -1 && theRowIndex < itsData.size()) {
        	// Assumes every row is a RecentlyViewedOSCStudySummary. Any other row type would throw
        	// a ClassCastException here.
        	RecentlyViewedOSCStudySummary aSummary = (RecentlyViewedOSCStudySummary) itsData.get(theRowIndex);
            if (aSummary != null) {
                switch (theColumnIndex) {
                    case 0:
                        aValueAt = false;
                        break; // Select Column contains no data 
                    case ACTION_COLUMNINDEX:	// Action Column
                        aValueAt = aSummary.getActionCommands();
                        break;
                    case NAME_COLUMNINDEX: // Name
                        aValueAt = aSummary.getPatientNameRenderer();
                        break;
                    case MRN_COLUMNINDEX:
                        aValueAt = aSummary.getPatientID();
                        break;
                    case DOB_COLUMNINDEX:
                        aValueAt = aSummary.getPatientBirthDate();
                        break;
                    case SEX_COLUMNINDEX:
                        // The raw sex value is passed through ClientDisplayUtils for display, not
                        // shown as stored.
                        aValueAt = ClientDisplayUtils.getFormattedSex(aSummary.getPatientSex());
                        break;
                    case DATETIME_COLUMNINDEX:
                        aValueAt = aSummary.getStudyDateAndTime();
                        break;
                    case DESCRIPTION_COLUMNINDEX:
                        aValueAt = aSummary.getStudyDescription();
                        break;
                    case VIEWED_COLUMNINDEX:
                        // Returns a Date, which the Viewed column's DateCellRenderer formats.
                        aValueAt = aSummary.getViewedDateTime();
                        break;
                    case MODALITY_COLUMNINDEX:
                        aValueAt = aSummary.getSeriesModalitiesString();
                        break;
                    case ACCESSION_NUMBER_COLUMNINDEX:
                        aValueAt = aSummary.getAccessionNumber();
                        break;
                    case STATUS_COLUMNINDEX:
                        aValueAt = aSummary.getStudyStatus();
                        break;
                    case STATION_COLUMNINDEX:
                        aValueAt = aSummary.getStationName();
                        break;
                    case INSTITUTION_COLUMNINDEX:
                        aValueAt = aSummary.getInstitutionName();
                        break;
                    case READING_PHYSICIAN_COLUMNINDEX:
                        aValueAt = aSummary.getReadingPhysician();
                        break;
                    case REFERRING_PHYSICIAN_COLUMNINDEX:
                        aValueAt = aSummary.getReferPhysician();
                        break;
                    case  IPID_COLUMNINDEX:
                    	aValueAt = aSummary.getPtIDIssuer();
                    	break;
                    case SERIESINFO_IMAGEINFO:
                        // The open-series command list, filled from the series entries when the
                        // summary was built.
                        aValueAt = aSummary.getOpenSeriesActionCommands();
                        break;
                    default:
                        break;
                }
            }
        }
        return aValueAt;
    }

    /**
     * Compute the number of visible command links/buttons/icons based on the current 
     * preference setting. 
     * 
     * @return - number of visible command links/buttons/icons
     */
    private int getActionCommandCount()
	{
		// Load the list of entries that the user wants visible
    	String[] visibleArray = PreferenceManager.getInstance().getPreferenceAsArray("recentStudiesPageCommandVisibilityList",
									                                                        ",");	        
        // If the preference is not set, the default array is used. It has 11 entries, 10 of them
        // "true", so the count is 10.
        if(visibleArray == null)
        {
        	// Preference not set so initialize to default
        	visibleArray = itsRecentStudiesCmdVisibilityList;
        }

        // Sum the number of visible commands.
        int aCommandCount = 0;
        for(int aIndex = 0; aIndex < visibleArray.length; aIndex++)
        {
        	// Only the text "true", in any letter case, counts as visible. For example,
        	// "true,false,TRUE" gives 2.
        	if(Boolean.parseBoolean(visibleArray[aIndex]))
        	{
        		aCommandCount++;
        	}
        }
		return aCommandCount;
	}

	@Override
    public RowSorter<StudyQueryResultTableModel> getTableSorter(JTable theTable) {
        // A new sorter, with fresh comparators, is built on each call.
        return new RecentStudyRowSorter(this, theTable);
    }

    /**
     * Parameter type already guarantees the subclass, so this calls the superclass add directly. A
     * super call is not dispatched to the override below, so the type check there is skipped.
     */
    public void addStudySummary(RecentlyViewedOSCStudySummary theSummary) {
        super.addStudySummary(theSummary);
    }


	
	 public void addStudySummary(ArrayList<RecentlyViewedOSCStudySummary> theSummary)
	 {
		 // Appends the whole list directly to itsData and fires a single data-changed event,
		 // instead of adding each item through the superclass. A null list makes addAll throw a
		 // NullPointerException.
		 itsData.addAll(theSummary);
		 fireTableDataChanged();
	 }
	
    @Override
    public void addStudySummary(OSCStudySummary theSummary) {
        // instanceof is false for null, so a null summary also gets the IllegalArgumentException.
        if (theSummary instanceof RecentlyViewedOSCStudySummary) { // This table model can only hold
            // recently viewed study summaries.
            super.addStudySummary(theSummary);
        } else {
            throw new IllegalArgumentException("Unexpected type of  StudySummary found. ");
        }
    }

	static class RecentStudyRowSorter extends TableRowSorter<StudyQueryResultTableModel>
    {

        public RecentStudyRowSorter(RecentlyViewedTableModel theModel, JTable theTable)
        {
            super(theModel);
            // Each column index gets the comparator that the model returns for that index.
            int aColumnCount = theModel.getColumnCount();
            for (int anIndex = 0; anIndex < aColumnCount; anIndex++)
            {
                Comparator aComparator = theModel.getComparator(anIndex);
                setComparator(anIndex, aComparator);
            }
        }

        @Override
        public boolean isSortable(int theColumn)
        {
	    	// The two command-list columns, Actions and Images, cannot be sorted. Every other
	    	// index, including the Select column, reports as sortable.
	    	if (theColumn == SERIESINFO_IMAGEINFO  // If this is the Images Column which contains the action links
	    		|| theColumn == ACTION_COLUMNINDEX) // or the the Action Links Panel
	        {
	            return false;
	        }
	        return true;
        }
    }
}
