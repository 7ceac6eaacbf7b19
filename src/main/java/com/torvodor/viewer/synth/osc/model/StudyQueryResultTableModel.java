/*
 * Serves study query results to a Swing JTable, one OSCStudySummary per row, with each column
 * described by a TableColumnMetaData entry whose position in itsColumnMetaData is its model index.
 * The public constructor appends the fixed columns and then, only when teaching tags and the
 * teaching privilege are present, the teaching-tag, custom-tag and workflow-status columns, and
 * last builds the class-keyed comparator table. getValueAt maps each index to a summary getter
 * through the index constants, and the view reads widths, alignment, cursor and renderer from the
 * same metadata. StudyRowSorter takes its per-column comparators from getComparator.
 */
package com.torvodor.viewer.synth.osc.model;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.client.worklist.display.widget.table.AvailabilityStatusIndicator;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AgeCalculator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.ui.ActionCellRenderer;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandCellRenderer;
import com.torvodor.viewer.synth.osc.ui.OSCActionCommandList;
import com.torvodor.viewer.synth.osc.ui.OSCPatientNameRenderer;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.ui.table.TableWithCheckBoxColumn;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides a TableModelDecorator. This TableModel adds a boolean value as the first column's
 * value. For columns which display JComponents the class provides a live, usable JComponent.
 */
public class StudyQueryResultTableModel extends TableWithCheckBoxColumn.TableWithCheckBoxColumnTableModel {
    private static final long serialVersionUID = -2091179120332057718L;

    /**
     * Each constant is the model index at which the constructor appends that column, so these
     * numbers and the order of the add calls in the constructor must change together, since
     * getValueAt switches on them. Index 0 is the selection checkbox and has no constant. Indices
     * from 20 upward exist only when the constructor's teaching-tag block runs; without it the
     * table has 20 columns, 0 to 19.
     */
    public static final int ACTION_COLUMNINDEX = 1;
    private static final int NAME_COLUMNINDEX = 2;
    private static final int MRN_COLUMNINDEX = 3;
    /**
     * Index 4 is the column the constructor titles with IPID_COLUMN_NAME, and getValueAt fills it
     * from getPtIDIssuer.
     */
    public static final int PTIDISSUER_COLUMNINDEX = 4;
    private static final int DOB_COLUMNINDEX = 5;
    private static final int PATIENT_AGE_COLUMNINDEX = 6;
    private static final int SEX_COLUMNINDEX = 7;
    public static final int ACCESSION_NUMBER_COLUMNINDEX = 8;
    public static final int DATETIME_COLUMNINDEX = 9;
    private static final int MODALITY_COLUMNINDEX = 10;
    private static final int DESCRIPTION_COLUMNINDEX = 11;
    public static final int SERIESINFO_IMAGEINFO_COLUMNINDEX = 12;
    private static final int DICOM_OBJECTS_COLUMNINDEX = 13;
    private static final int STATUS_COLUMNINDEX = 14;
    public static final int AVAILABILITY_STATUS_COLUMNINDEX = 15;
    private static final int STATION_COLUMNINDEX = 16;
    private static final int INSTITUTION_COLUMNINDEX = 17;
    private static final int READING_PHYSICIAN_COLUMNINDEX = 18;
    private static final int REFERRING_PHYSICIAN_COLUMNINDEX = 19;
    private static final int ACCREDITATION_COLUMNINDEX = 20;
    private static final int BODY_PART_COLUMNINDEX = 21;
    private static final int QUALITY_RANK_COLUMNINDEX = 22;
    private static final int SECONDARY_DESCRIPTION_COLUMNINDEX = 23;
    private static final int SYNDROME_COLUMNINDEX = 24;
    private static final int USE_COLUMNINDEX = 25;
    private static final int USEDATE_COLUMNINDEX = 26;
    private static final int VALUE_COLUMNINDEX = 27;
    private static final int NOTABLESTRUCTURE_COLUMNINDEX = 28;
    private static final int OTHER_COLUMNINDEX = 29;
    /**
     * The ten custom-tag slots follow the ten teaching columns. A column exists at one of these
     * indices only if the custom tag vector given to the constructor has enough entries; with
     * fewer than ten entries, workflow-status columns take the next free indices, which may fall
     * inside this range.
     */
    private static final int CUSTOMTAG_1 = 30;
    private static final int CUSTOMTAG_2 = 31;
    private static final int CUSTOMTAG_3 = 32;
    private static final int CUSTOMTAG_4 = 33;
    private static final int CUSTOMTAG_5 = 34;
    private static final int CUSTOMTAG_6 = 35;
    private static final int CUSTOMTAG_7 = 36;
    private static final int CUSTOMTAG_8 = 37;
    private static final int CUSTOMTAG_9 = 38;
    private static final int CUSTOMTAG_10 = 39;

    /**
     * Maps a model column index, stored as its decimal string, to the workflow dimension id shown
     * in that column. Both this map and the cache below are static, so all instances share them
     * and each call of the public constructor clears and refills them.
     */
    private static final Map<String, Integer> itsWorkflowStatusColsAndOrders = new HashMap<String, Integer>();
    /**
     * Holds the extended search criteria passed to the constructor, keyed by dimension id; each
     * key yields one workflow-status column. The status lists themselves are not read in this
     * class.
     */
    private static final Map<Integer, List<WorkflowStatus>> itsWorkflowStatusesCache = new HashMap<Integer, List<WorkflowStatus>>();

    /**
     * Width allowed per series icon in the Images column; addStudySummary multiplies it by the
     * number of series actions to size that column.
     */
    public static final int SERIESICONSIZE = 38;

    public static final String ACCESSION_COLUMN_NAME = "Accession";
    public static final String IPID_COLUMN_NAME = "IPID";

    /**
     * One entry per column, in model order, so a position in this vector is the column index used
     * by every per-column accessor.
     */
    protected Vector<TableColumnMetaData> itsColumnMetaData = new Vector<TableColumnMetaData>();
    /**
     * The row data, one summary per row in model order; setTableData can replace this vector with
     * one owned by the caller.
     */
    protected Vector<OSCStudySummary> itsData = new Vector<OSCStudySummary>();
    /**
     * Maps a column class to the comparator used when sorting that column; it stays null until
     * initComparator runs, which the protected constructor never does.
     */
    private Hashtable<Class<?>, Comparator<?>> itsComparatorFactory;
    /**
     * Widest size the Images column needs so far, starting at 200; addStudySummary only raises it
     * and clear does not reset it.
     */
    private int itsImageColumnWidth = 200;

    /**
     * Leaves the model with no columns and no comparator table, so getColumnCount returns 0 and
     * getComparator returns null until a subclass fills them in.
     */
    protected StudyQueryResultTableModel() {
        // Empty.
    }

    /**
     * The column metadata must be built before initComparator and before any sorter is created,
     * because StudyRowSorter asks for a comparator for every column that exists at that moment. A
     * null teaching tag list or a missing teaching privilege skips every column from index 20
     * onward, including custom-tag and workflow columns, even when those arguments are given.
     */
    public StudyQueryResultTableModel(boolean[] theCommandVisibilityList, List<TeachingTag> theTeachingTags,
            Vector<String> theCustomTagVector, Map<Integer, List<WorkflowStatus>> theExtendedSearchCriterias) {

        // Clearing first makes the static maps describe only this instance's columns, because
        // entries left by an earlier model would point at column indices that no longer exist.
        itsWorkflowStatusesCache.clear();
        itsWorkflowStatusColsAndOrders.clear();
        if (theExtendedSearchCriterias != null) {
            itsWorkflowStatusesCache.putAll(theExtendedSearchCriterias);
        }

        // The selection column holds Boolean values and cannot be hidden; its width stays between
        // 40 and 50.
        TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData("Select", SwingConstants.CENTER,
                Boolean.class);
        aTableColumnMetaData.setMinWidth(40);
        aTableColumnMetaData.setMaxWidth(50);
        aTableColumnMetaData.setHidable(false);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData("Actions", SwingConstants.CENTER, OSCActionCommandList.class);
        // Example: a visibility array of {true, false, true, true} gives 3 visible commands, so
        // the width is 3 * 26 + 5 = 83, and because min and max are both 83 the Actions column
        // cannot be resized.
        int aCommandCount = getActionCommandCount(theCommandVisibilityList);
        int columnWidth = (aCommandCount * 26) + 5;
        aTableColumnMetaData.setMinWidth(columnWidth);
        aTableColumnMetaData.setMaxWidth(columnWidth);
        aTableColumnMetaData.setHidable(false);

        aTableColumnMetaData.setCellRenderer(new ActionCellRenderer());
        aTableColumnMetaData.setCursorType(Cursor.HAND_CURSOR);

        itsColumnMetaData.add(aTableColumnMetaData);

        // The Name column reports OSCPatientNameRenderer as its class, so getComparator finds no
        // entry for it, and it is drawn by OSCActionCommandCellRenderer with a hand cursor, which
        // marks it as clickable like the Actions and Images columns.
        aTableColumnMetaData = new TableColumnMetaData("Name", SwingConstants.LEFT, OSCPatientNameRenderer.class);
        aTableColumnMetaData.setMinWidth(150);
        aTableColumnMetaData.setCellRenderer(new OSCActionCommandCellRenderer());
        aTableColumnMetaData.setCursorType(Cursor.HAND_CURSOR);
        itsColumnMetaData.add(aTableColumnMetaData);

        // The MRN column title comes from the customizable label set rather than a fixed string,
        // so the header text can differ from one installation to another.
        aTableColumnMetaData = new TableColumnMetaData(CustomUILabels.getLabel("MRN_DISPLAY_STRING"),
                SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setMinWidth(100);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData(IPID_COLUMN_NAME, SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setMinWidth(100);
        itsColumnMetaData.add(aTableColumnMetaData);

        // DOB holds Date values, so it is drawn with the default date format and sorted by
        // DateComparator.
        aTableColumnMetaData = new TableColumnMetaData("DOB", SwingConstants.LEFT, Date.class);
        aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultDateFormat()));
        aTableColumnMetaData.setMinWidth(90);
        aTableColumnMetaData.setMaxWidth(120);
        itsColumnMetaData.add(aTableColumnMetaData);

        // Age is a String column; getValueAt either passes through the summary's stored age or
        // computes one from the study and birth dates.
        aTableColumnMetaData = new TableColumnMetaData("Age", SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setWidth(50);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData(ClientDisplayUtils.getLabel("Management.Patient.Sex"),
                SwingConstants.CENTER, String.class);
        aTableColumnMetaData.setMinWidth(30);
        aTableColumnMetaData.setMaxWidth(150);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData(ACCESSION_COLUMN_NAME, SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setWidth(80);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData("Date & Time", SwingConstants.LEFT, Date.class);
        aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultShortDateTimeFormat()));
        aTableColumnMetaData.setMinWidth(140);
        aTableColumnMetaData.setMaxWidth(180);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData("Modality", SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setMinWidth(50);
        aTableColumnMetaData.setMaxWidth(130);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData("Study Description", SwingConstants.CENTER, String.class);
        aTableColumnMetaData.setMinWidth(180);
        itsColumnMetaData.add(aTableColumnMetaData);

        // The Images column holds each study's list of open-series actions; its minimum here is
        // 250, while the width the data needs is tracked separately in itsImageColumnWidth.
        aTableColumnMetaData = new TableColumnMetaData("Images", SwingConstants.LEFT, OSCActionCommandList.class);
        aTableColumnMetaData.setCellRenderer(new ActionCellRenderer());
        aTableColumnMetaData.setMinWidth(250);
        aTableColumnMetaData.setCursorType(Cursor.HAND_CURSOR);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData("Objects", SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setWidth(150);
        aTableColumnMetaData.setHidable(true);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData("Status", SwingConstants.CENTER, String.class);
        aTableColumnMetaData.setMinWidth(60);
        aTableColumnMetaData.setMaxWidth(120);
        itsColumnMetaData.add(aTableColumnMetaData);

        // Availability holds Integer values, which setValueAt also accepts, and it is sorted by
        // IntegerComparator.
        aTableColumnMetaData = new TableColumnMetaData("Availability", SwingConstants.CENTER, Integer.class);
        aTableColumnMetaData.setMinWidth(90);
        aTableColumnMetaData.setMaxWidth(90);
        // When the viewer runs from local media or a CD no renderer is set, so getCellRenderer
        // falls back to a plain DefaultTableCellRenderer for this column.
        if (!ViewerApplication.isViewerLaunchedFromLocalOrCD()) {
            aTableColumnMetaData.setCellRenderer(new AvailabilityStatusIndicator());
        }
        itsColumnMetaData.add(aTableColumnMetaData);

        // Station, Institution and both physician columns start hidden;
        // setDefaultVisibility(false) only sets the initial state that getDefaultVisibility
        // reports.
        aTableColumnMetaData = new TableColumnMetaData("Station", SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setWidth(150);
        aTableColumnMetaData.setDefaultVisibility(false);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData("Institution", SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setWidth(150);
        aTableColumnMetaData.setDefaultVisibility(false);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData("Reading Physician", SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setWidth(150);
        aTableColumnMetaData.setDefaultVisibility(false);
        itsColumnMetaData.add(aTableColumnMetaData);

        aTableColumnMetaData = new TableColumnMetaData("Referring Physician", SwingConstants.LEFT, String.class);
        aTableColumnMetaData.setWidth(150);
        aTableColumnMetaData.setDefaultVisibility(false);
        itsColumnMetaData.add(aTableColumnMetaData);

        /*
         * Hashtable that maps the tag name with the ui name
         */
        Hashtable<String, String> teachingTagToUINameMap = new Hashtable<String, String>();

        // Teaching columns need both the teaching.global privilege and a non-null tag list;
        // without either, the block below is skipped and the table ends at the Referring Physician
        // column.
        boolean isTeachingTagAvailable = PreferenceManager.getInstance().hasPrivilege("teaching.global");
        if (theTeachingTags != null && (isTeachingTagAvailable)) {

            for (final TeachingTag aTag : theTeachingTags)

            {
                // Hashtable rejects null keys and values, so every tag here needs a non-null name
                // and UI name; if two tags share a name, the later one's UI name is used.
                teachingTagToUINameMap.put(aTag.getTagName(), aTag.getUiName());
            }

            // Each teaching column follows the same pattern. Example: if the tags contain BODYPART
            // with UI name Region but no ACCREDITATION, column 20 is titled Accreditation and
            // marked unavailable, while column 21 is titled Region and marked available.
            String tagName = teachingTagToUINameMap.get("ACCREDITATION");
            boolean isTagAvailable = StringUtils.isNotEmpty(tagName);
            String aTagColumnName = isTagAvailable ? tagName : "Accreditation";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, String.class);
            aTableColumnMetaData.setWidth(160);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            tagName = teachingTagToUINameMap.get("BODYPART");
            isTagAvailable = StringUtils.isNotEmpty(tagName);
            aTagColumnName = isTagAvailable ? tagName : "Body Part";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, String.class);
            aTableColumnMetaData.setWidth(100);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            // Quality Rank and Value declare Float as their class, which has no entry in the
            // comparator table, so their sorting is left to TableRowSorter's defaults.
            tagName = teachingTagToUINameMap.get("QUALITYRANK");
            isTagAvailable = StringUtils.isNotEmpty(tagName);
            aTagColumnName = isTagAvailable ? tagName : "Quality Rank";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, Float.class);
            aTableColumnMetaData.setWidth(100);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            tagName = teachingTagToUINameMap.get("SECONDARYDESCRIPTION");
            isTagAvailable = StringUtils.isNotEmpty(tagName);
            aTagColumnName = isTagAvailable ? tagName : "Secondary Description";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, String.class);
            aTableColumnMetaData.setWidth(160);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            tagName = teachingTagToUINameMap.get("SYNDROME");
            isTagAvailable = StringUtils.isNotEmpty(tagName);
            aTagColumnName = isTagAvailable ? tagName : "Syndrome";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, String.class);
            aTableColumnMetaData.setWidth(160);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            tagName = teachingTagToUINameMap.get("USE");
            isTagAvailable = StringUtils.isNotEmpty(tagName);
            aTagColumnName = isTagAvailable ? tagName : "Use";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, String.class);
            aTableColumnMetaData.setWidth(160);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            // Use Date shares the DOB date renderer and format and sorts with DateComparator.
            tagName = teachingTagToUINameMap.get("USEDATE");
            isTagAvailable = StringUtils.isNotEmpty(tagName);
            aTagColumnName = isTagAvailable ? tagName : "Use Date";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, Date.class);
            aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities.getDefaultDateFormat()));
            aTableColumnMetaData.setWidth(100);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            tagName = teachingTagToUINameMap.get("VALUE");
            isTagAvailable = StringUtils.isNotEmpty(tagName);
            aTagColumnName = isTagAvailable ? tagName : "Value";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, Float.class);
            aTableColumnMetaData.setWidth(100);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            tagName = teachingTagToUINameMap.get("NOTABLESTRUCTURE");
            isTagAvailable = StringUtils.isNotEmpty(tagName);
            aTagColumnName = isTagAvailable ? tagName : "NoTable Structure";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, String.class);
            aTableColumnMetaData.setWidth(160);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            tagName = teachingTagToUINameMap.get("OTHER");
            isTagAvailable = StringUtils.isNotEmpty(tagName);
            aTagColumnName = isTagAvailable ? tagName : "Other";
            aTableColumnMetaData = new TableColumnMetaData(aTagColumnName, SwingConstants.LEFT, String.class);
            aTableColumnMetaData.setWidth(100);
            aTableColumnMetaData.setAvailablility(isTagAvailable);
            itsColumnMetaData.add(aTableColumnMetaData);

            // Each entry adds one hidden String column titled with that entry, in vector order,
            // starting at index 30; getValueAt maps the first ten of them to getCustomTag1 through
            // getCustomTag10.
            if (theCustomTagVector != null) {
                for (String aCustomTag : theCustomTagVector) {
                    aTableColumnMetaData = new TableColumnMetaData(aCustomTag, SwingConstants.LEFT, String.class);
                    aTableColumnMetaData.setWidth(150);
                    aTableColumnMetaData.setDefaultVisibility(false);
                    itsColumnMetaData.add(aTableColumnMetaData);
                }
            }

            // These columns are appended in HashMap key iteration order, which is not sorted by
            // dimension id, and each one is titled with the dimension name for its id.
            for (int dimID : itsWorkflowStatusesCache.keySet()) {
                aTableColumnMetaData = new TableColumnMetaData(WorklistUtils.getDimensionNameForDimensionId(dimID),
                        SwingConstants.LEFT, String.class);
                aTableColumnMetaData.setWidth(150);
                aTableColumnMetaData.setDefaultVisibility(false);
                itsColumnMetaData.add(aTableColumnMetaData);
                // Workflow-status columns are keyed by their real model column index, in the order
                // the loop visits them, and getValueAt looks values up by that index.
                itsWorkflowStatusColsAndOrders.put(String.valueOf(itsColumnMetaData.size() - 1),dimID);
            }
        }
        // The comparator table must exist before getTableSorter is called, since StudyRowSorter
        // reads a comparator for every column in its constructor.
        initComparator();
    }

    /**
     * This method returns the number of enabled action command. This is used to compute the width of the column.
     * 
     * @param theCommandVisibilityList
     *            - List of flag indicating the visibility of action commands.
     * @return the number of visible action commands.
     */
    protected int getActionCommandCount(boolean[] theCommandVisibilityList) {
        // The array must not be null, because the for-each loop would throw a
        // NullPointerException; an empty array or one with no true flags gives 0, so the Actions
        // column is 5 wide.
        int aCommandCount = 0;
        // Run a for loop on the visibility list to find
        // out how many are visible.
        for (boolean aVisibilityFlag : theCommandVisibilityList) {
            if (aVisibilityFlag) {
                aCommandCount++;
            }
        }
        return aCommandCount;
    }

    /**
     * This method initializes the comparator factory.
     */
    protected void initComparator() {
        // Only String, Date, Boolean and Integer columns get comparators here; for any other
        // column class getComparator returns null and TableRowSorter applies its own default
        // ordering.
        itsComparatorFactory = new Hashtable<Class<?>, Comparator<?>>();
        itsComparatorFactory.put(String.class, new StringComparator());
        itsComparatorFactory.put(Date.class, new DateComparator());
        itsComparatorFactory.put(Boolean.class, new BooleanComparator());
        itsComparatorFactory.put(Integer.class, new IntegerComparator());
    }

    @Override
    public int getColumnCount() {
        return itsColumnMetaData.size();
    }

    @Override
    public int getRowCount() {
        return itsData.size();
    }

    @Override
    public Class<?> getColumnClass(int theColumnIndex) {
        // Out-of-range indices keep the superclass answer; indices within range always come from
        // the column metadata.
        Class<?> aColumnClass = super.getColumnClass(theColumnIndex);
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aColumnClass = itsColumnMetaData.get(theColumnIndex).getColumnClass();
        }
        return aColumnClass;
    }

    /**
     * this function returns column alignment defined into swing constants
     */
    public int getColumnAlignment(int theColumnIndex) {
        // Out-of-range indices get LEFT alignment rather than an exception.
        int anAlignment = SwingConstants.LEFT;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            anAlignment = itsColumnMetaData.get(theColumnIndex).getAlignment();
        }
        return anAlignment;
    }

    /**
     * This and the two width getters below return 0 for an index outside the columns instead of
     * throwing.
     */
    public int getMinWidth(int theColumnIndex) {
        int aMinWidth = 0;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aMinWidth = itsColumnMetaData.get(theColumnIndex).getMinWidth();
        }
        return aMinWidth;
    }

    public int getMaxWidth(int theColumnIndex) {
        int aMaxWidth = 0;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aMaxWidth = itsColumnMetaData.get(theColumnIndex).getMaxWidth();
        }
        return aMaxWidth;
    }

    public int getWidth(int theColumnIndex) {
        int aWidth = 0;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aWidth = itsColumnMetaData.get(theColumnIndex).getWidth();
        }
        return aWidth;
    }

    /**
     * An index outside the columns counts as removable, the opposite of isAvailable, which reports
     * false for out-of-range indices.
     */
    public boolean isColumnRemovable(int theColumnIndex) {
        boolean aColumnRemovable = true;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aColumnRemovable = itsColumnMetaData.get(theColumnIndex).isColumnRemovable();
        }
        return aColumnRemovable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(int theRowIndex, int theColumnIndex) {
        // Rows out of range, null row entries and column indices with no matching case all yield
        // an empty string rather than null or an exception.
        Object aValueAt = "";

        if ((itsData != null) && (theRowIndex > -1) && (theRowIndex < itsData.size())) {
            OSCStudySummary aSummary = itsData.get(theRowIndex);

            // Row entries can be null, for example after addStudySummaryList adds a collection
            // that holds nulls, and such rows show empty strings in every column.
            if (aSummary != null) {
                switch (theColumnIndex) {
                case 0:
                    aValueAt = aSummary.isSelected();
                    break;
                case ACTION_COLUMNINDEX:
                    aValueAt = aSummary.getActionCommands();
                    break;
                case NAME_COLUMNINDEX:
                    aValueAt = aSummary.getPatientNameRenderer();
                    break;
                case MRN_COLUMNINDEX:
                    aValueAt = aSummary.getPatientID();
                    break;
                case PTIDISSUER_COLUMNINDEX:
                	aValueAt = aSummary.getPtIDIssuer();
                	break;
                case DOB_COLUMNINDEX:
                    aValueAt = aSummary.getPatientBirthDate();
                    break;
                case PATIENT_AGE_COLUMNINDEX:
					// A non-empty stored age wins; otherwise the age is computed only when both
					// the study date and the birth date are present, and if either is missing the
					// cell stays an empty string.
					if (StringUtils.isNotEmpty(aSummary.getPatientAge())) {
						aValueAt = aSummary.getPatientAge();
					} else if (aSummary.getStudyDateAndTime() != null
							&& aSummary.getPatientBirthDate() != null) {
						aValueAt = AgeCalculator.getAge(
								aSummary.getStudyDateAndTime(),
								aSummary.getPatientBirthDate());
					}
                    break;
                case SEX_COLUMNINDEX:
                    // The raw sex value is passed through ClientDisplayUtils for display rather
                    // than shown as stored.
                    aValueAt = ClientDisplayUtils.getFormattedSex(aSummary.getPatientSex());
                    break;
                case ACCESSION_NUMBER_COLUMNINDEX:
                    aValueAt = aSummary.getAccessionNumber();
                    break;
                case DATETIME_COLUMNINDEX:
                    aValueAt = aSummary.getStudyDateAndTime();
                    break;
                case MODALITY_COLUMNINDEX:
                    aValueAt = aSummary.getSeriesModalities();
                    break;
                case DESCRIPTION_COLUMNINDEX:
                    aValueAt = aSummary.getStudyDescription();
                    break;
                case SERIESINFO_IMAGEINFO_COLUMNINDEX:
                    aValueAt = aSummary.getOpenSeriesActionCommands();
                    break;
                case DICOM_OBJECTS_COLUMNINDEX:
                    aValueAt = aSummary.getDicomObjects();
                    break;
                case STATUS_COLUMNINDEX:
                    aValueAt = aSummary.getStudyStatus();
                    break;
                case AVAILABILITY_STATUS_COLUMNINDEX:
                    aValueAt = aSummary.getAvailabilityStatus();
                    break;
                case STATION_COLUMNINDEX:
                    aValueAt = aSummary.getStationName();
                    break;
                case INSTITUTION_COLUMNINDEX:
                    aValueAt = aSummary.getInstitutionName();
                    break;
                case REFERRING_PHYSICIAN_COLUMNINDEX:
                    aValueAt = aSummary.getReferPhysician();
                    break;
                case READING_PHYSICIAN_COLUMNINDEX:
                    aValueAt = aSummary.getReadingPhysician();
                    break;
                case ACCREDITATION_COLUMNINDEX:
                    aValueAt = aSummary.getTeachingTag_Accreditation();
                    break;
                case BODY_PART_COLUMNINDEX:
                    aValueAt = aSummary.getTeachingTag_BodyPart();
                    break;
                case QUALITY_RANK_COLUMNINDEX:
                    aValueAt = aSummary.getTeachingTag_QualityRank();
                    break;
                case SECONDARY_DESCRIPTION_COLUMNINDEX:
                    aValueAt = aSummary.getTeachingTag_SecondaryDescription();
                    break;
                case SYNDROME_COLUMNINDEX:
                    aValueAt = aSummary.getTeachingTag_Syndrome();
                    break;
                case USE_COLUMNINDEX:
                    aValueAt = aSummary.getTeachingTag_Use();
                    break;
                case USEDATE_COLUMNINDEX:
                    aValueAt = aSummary.getTeachingTag_UseDate();
                    break;
                case VALUE_COLUMNINDEX:
                    // Example: a value of 12.5 with units mm gives the string "12.5 mm"; a null
                    // value gives a null cell instead of the empty-string default used elsewhere.
                    if (aSummary.getTeachingTag_Value() != null)
                        aValueAt = aSummary.getTeachingTag_Value() + " " + aSummary.getTeachingTag_ValueUnits();
                    else
                        aValueAt = null;
                    break;
                case NOTABLESTRUCTURE_COLUMNINDEX:
                    aValueAt = aSummary.getTeachingTag_NotableStructure();
                    break;
                case OTHER_COLUMNINDEX:
                    aValueAt = aSummary.getTeachingTag_Other();
                    break;
                case CUSTOMTAG_1:
                    aValueAt = aSummary.getCustomTag1();
                    break;
                case CUSTOMTAG_2:
                    aValueAt = aSummary.getCustomTag2();
                    break;
                case CUSTOMTAG_3:
                    aValueAt = aSummary.getCustomTag3();
                    break;
                case CUSTOMTAG_4:
                    aValueAt = aSummary.getCustomTag4();
                    break;
                case CUSTOMTAG_5:
                    aValueAt = aSummary.getCustomTag5();
                    break;
                case CUSTOMTAG_6:
                    aValueAt = aSummary.getCustomTag6();
                    break;
                case CUSTOMTAG_7:
                    aValueAt = aSummary.getCustomTag7();
                    break;
                case CUSTOMTAG_8:
                    aValueAt = aSummary.getCustomTag8();
                    break;
                case CUSTOMTAG_9:
                    aValueAt = aSummary.getCustomTag9();
                    break;
                case CUSTOMTAG_10:
                    aValueAt = aSummary.getCustomTag10();
                    break;
                }
                
                // Workflow-status columns and indices past the last custom tag resolve through the
                // workflow-status key map built in the constructor.
                if (theColumnIndex > CUSTOMTAG_10
                        || itsWorkflowStatusColsAndOrders.containsKey(String.valueOf(theColumnIndex))) {
                    // Example: with two custom tags, the first workflow-status column sits at
                    // index 32, so the switch first returns getCustomTag3 and this lookup then
                    // replaces it with the dimension value for that column.
                    aValueAt = aSummary.getAdditionalDimension(itsWorkflowStatusColsAndOrders.get(String.valueOf(theColumnIndex)));
                }
            }
        }
        // The value returned here is what the sorter compares, so its runtime type should match
        // getColumnClass for the column's comparator to work.
        return aValueAt;
    }

    /**
     * Appends the whole collection in its iteration order and fires one full data-changed event; a
     * null collection makes Vector.addAll throw NullPointerException.
     */
    public void addStudySummaryList(Collection<OSCStudySummary> theSummaryList) {
        itsData.addAll(theSummaryList);
        fireTableDataChanged();
    }

    /**
     * The summary must not be null, since its series actions are read right after it is appended.
     */
    public void addStudySummary(OSCStudySummary theSummary) {
        itsData.addElement(theSummary);

        // calculate the cell size for image column, so that its width is set equal to its maximum renderable size.
        OSCActionCommandList anOpenSeriesActionCommands = theSummary.getOpenSeriesActionCommands();
        if (anOpenSeriesActionCommands != null) {
            // Example: a study with 8 series actions needs 8 * 38 = 304, which exceeds 200, so the
            // width becomes 304; a later study with 3 actions needs 114 and leaves it at 304.
            int aTempSize = anOpenSeriesActionCommands.size() * SERIESICONSIZE;
            if (aTempSize > itsImageColumnWidth) {
                itsImageColumnWidth = aTempSize;
            }
        }
        // The new row is always the last one, so the insert event covers just that single index
        // after the append.
        fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
    }

    /**
     * Removes only the first element equal to the argument and returns false if none matches;
     * unlike the add methods it fires no table-model event.
     */
    public boolean removeStudySummary(OSCStudySummary theSummary) {
        return itsData.removeElement(theSummary);
    }

    @Override
    public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {
        // Rows outside the data are ignored, and a null row entry returns before the superclass is
        // called.
        if ((theRowIndex > -1) && (theRowIndex < itsData.size())) {
            OSCStudySummary aSummary = itsData.get(theRowIndex);
            if (aSummary == null) {
                return;
            }
            if (theColumnIndex == 0) {
                if (theValue instanceof Boolean) {
                    aSummary.setSelected(((Boolean) theValue).booleanValue());
                } else {
                    // A non-Boolean value such as null flips the current selection, so a click
                    // that passes no value toggles the checkbox.
                    aSummary.setSelected(!(aSummary.isSelected()));
                }
            } else if (theColumnIndex == AVAILABILITY_STATUS_COLUMNINDEX) {
                if (theValue instanceof Integer) {
                    aSummary.setAvailabilityStatus(((Integer) theValue).intValue());
                }
            }
            // Every in-range row that is not null also reaches the superclass setValueAt, whatever
            // the column and whether or not the summary changed.
            super.setValueAt(theValue, theRowIndex, theColumnIndex);
        }
    }

    @Override
    public String getColumnName(int theColumnIndex) {
        // Out-of-range indices keep the superclass name; in range the title is the one chosen in
        // the constructor, including teaching-tag UI names.
        String aColumnName = super.getColumnName(theColumnIndex);
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aColumnName = itsColumnMetaData.get(theColumnIndex).getColumnName();
        }
        return aColumnName;
    }

    public boolean getDefaultVisibility(int theColumnIndex) {
        // Out-of-range indices report visible, while Station, Institution, both physician columns,
        // custom tags and workflow columns start hidden.
        boolean aDefaultVisibility = true;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aDefaultVisibility = itsColumnMetaData.get(theColumnIndex).getDefaultVisibility();
        }
        return aDefaultVisibility;
    }

    public int getCursorType(int theColumnIndex) {
        // Actions, Name and Images set the hand cursor; other columns return whatever their
        // metadata holds, and out-of-range indices get the default cursor.
        int aCursorType = Cursor.DEFAULT_CURSOR;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aCursorType = itsColumnMetaData.get(theColumnIndex).getCursorType();
        }
        return aCursorType;
    }

    @Override
    public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
        // Actions, Name, Images and Availability are always editable; any other column is editable
        // only if the superclass says so.
        return ((theColumnIndex == ACTION_COLUMNINDEX) || (theColumnIndex == SERIESINFO_IMAGEINFO_COLUMNINDEX)
                || (theColumnIndex == NAME_COLUMNINDEX) || (theColumnIndex == AVAILABILITY_STATUS_COLUMNINDEX) || super.isCellEditable(theRowIndex,
                theColumnIndex));
    }

    /**
     * Empties the rows and fires a full refresh, but itsImageColumnWidth keeps its largest value.
     */
    public void clear() {
        itsData.clear();
        fireTableDataChanged();
    }

    public int getImageColumnWidth() {
        return itsImageColumnWidth;
    }

    public void setImageColumnWidth(int theImageColumnWidth) {
        this.itsImageColumnWidth = theImageColumnWidth;
    }

    /**
     * This method returns a list of selected studies.
     * 
     * @return a list of selected studies.
     */
    public ArrayList<OSCStudySummary> getSelectedStudies() {
        // Builds a new list in model row order, which may differ from the order shown when the
        // table is sorted.
        ArrayList<OSCStudySummary> aSelectedList = new ArrayList<OSCStudySummary>();
        for (OSCStudySummary aSummary : itsData) {
            if (aSummary.isSelected()) {
                aSelectedList.add(aSummary);
            }
        }
        return aSelectedList;
    }

    public OSCStudySummary getStudySummaryAt(int theSelectedRow) throws IndexOutOfBoundsException {
        // Unlike getValueAt this method throws for an index outside the rows rather than returning
        // a default.
        if ((theSelectedRow > -1) && (theSelectedRow < itsData.size())) {
            return itsData.get(theSelectedRow);
        }
        throw new IndexOutOfBoundsException("The columns index should be less than " + itsData.size()
                + " and greater than -1. Current index is " + theSelectedRow);
    }

    /**
     * This method returns a decorated instance of RowSorter.
     * 
     * @param theTable
     *            - JTable for which the row sorter needs to be updated.
     * @return the RowSorter.
     */
    public RowSorter<StudyQueryResultTableModel> getTableSorter(JTable theTable) {
        // Each call builds a new sorter, and its comparators reflect the columns present at that
        // moment.
        return new StudyRowSorter(this, theTable);
    }

    /**
     * This method returns the comparator instance depending upon the column for which the comparator is being created.
     * 
     * @param theColumn
     *            - column index.
     * @return the comparator object.
     */
    public Comparator<?> getComparator(int theColumn) {
        // The comparator depends only on the column's declared class, so all String columns share
        // one StringComparator instance.
        Class<?> aColumnClass = getColumnClass(theColumn);

        Comparator<?> aComparator = null;
        if (itsComparatorFactory != null) {
            aComparator = itsComparatorFactory.get(aColumnClass);
        }

        return aComparator;
    }

    /**
     * This method gets the cell renderer for the column specified using columns index from the model.
     * 
     * @param theColumnIndex
     *            - index of the column whose TableCellRenderer is requested.
     * @return the cell renderer.
     */
    public TableCellRenderer getCellRenderer(int theColumnIndex) {
        // Columns without their own renderer get a new DefaultTableCellRenderer on every call.
        TableCellRenderer aCellRenderer = null;

        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aCellRenderer = itsColumnMetaData.get(theColumnIndex).getCellRenderer();
            if (aCellRenderer == null) {
                aCellRenderer = new DefaultTableCellRenderer();
            }
        } else {
            // Unlike the other per-column accessors, an index outside the columns throws here
            // rather than returning a default.
            throw new IndexOutOfBoundsException("The columns index should be less than " + getColumnCount()
                    + "and greater than -1. Current index is " + theColumnIndex);
        }

        return aCellRenderer;
    }

    // /////////////////////////////////////////////////////
    // helper classes
    // /////////////////////////////////////////////////////

    /**
     * This class provides the RowSorter instance, specifically for StudyQueryResultTableModel.
     */
    static class StudyRowSorter extends TableRowSorter<StudyQueryResultTableModel> {

        /**
         * Constructor for StudyRowSorter
         * 
         * @param theModel
         *            - StudyQueryResultTableModel instance.
         * @param theTable
         *            - JTable for which the row sorter needs to be updated.
         */
        public StudyRowSorter(StudyQueryResultTableModel theModel, JTable theTable) {
            // Sets a comparator for every model column, passing null where the class has none,
            // which leaves that column to TableRowSorter's default ordering.
            super(theModel);

            int aColumnCount = theModel.getColumnCount();

            for (int anIndex = 0; anIndex < aColumnCount; anIndex++) {
                setComparator(anIndex, theModel.getComparator(anIndex));
            }
        }

        /**
         * This method returns whether the column specified can be sorted. Image, Action and selection columns are
         * not sortable.
         * 
         * @param theColumn
         *            - index of the column for which the sortability is being checked.
         * @return true if the column is sortable.
         */
        @Override
        public boolean isSortable(int theColumn) {
            // Selection, Actions and Images columns never sort; every other index is sortable
            // regardless of its class.
            return (theColumn != SERIESINFO_IMAGEINFO_COLUMNINDEX) && (theColumn != ACTION_COLUMNINDEX) && (theColumn != 0);
        }
    }

    /**
     * This class provides the comparator for date
     */
    public static class DateComparator implements Comparator<Date> {
        @Override
        public int compare(Date theDate1, Date theDate2) {
            int aResult;

            // A null date counts as smaller than any non-null date, so in ascending order rows
            // without a date come first; two nulls are equal.
            if ((theDate1 != null) && (theDate2 != null)) {
                aResult = theDate1.compareTo(theDate2);
            } else if ((theDate1 != null) && (theDate2 == null)) {
                aResult = 1;
            } else if ((theDate1 == null) && (theDate2 != null)) {
                aResult = -1;
            } else {
                aResult = 0;
            }

            return aResult;
        }
    }

    /**
     * This class provides the comparator for string
     */
    public static class StringComparator implements Comparator<String> {
        @Override
        public int compare(String theString1, String theString2) {
            int aResult;

            // handles null values. If one is null, sorts that as
            // lesser than the other valid value.
            if ((theString1 == null) || (theString2 == null)) {
                if ((theString1 == null) && (theString2 != null)) {
                    aResult = -1;
                } else if ((theString1 != null) && (theString2 == null)) {
                    aResult = 1;
                } else {
                    aResult = 0;
                }
            } else {
                // compareTo orders by UTF-16 code units and is case-sensitive, so "Zeta" sorts
                // before "alpha".
                aResult = theString1.compareTo(theString2);
            }

            return aResult;
        }
    }

    /**
     * This class provides the comparator for boolean
     */
    public static class BooleanComparator implements Comparator<Boolean> {
        @Override
        public int compare(Boolean theBoolean1, Boolean theBoolean2) {
            int aResult;

            // Boolean.compareTo puts false before true, and a null sorts before both, so in
            // ascending order unselected rows come before selected ones.
            if ((theBoolean1 != null) && (theBoolean2 != null)) {
                aResult = theBoolean1.compareTo(theBoolean2);
            } else if ((theBoolean1 == null) && (theBoolean2 != null)) {
                aResult = -1;
            } else if ((theBoolean1 != null) && (theBoolean2 == null)) {
                aResult = 1;
            } else {
                aResult = 0;
            }

            return aResult;
        }
    }
    
    /**
     * This class provides the comparator for integer
     */
    public static class IntegerComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer theInteger1, Integer theInteger2) {
            // Nulls sort before any number, as in the other comparators, so a missing availability
            // status comes first in ascending order.
            if ((theInteger1 != null) && (theInteger2 != null)) {
                return theInteger1.compareTo(theInteger2);
            } else if ((theInteger1 == null) && (theInteger2 != null)) {
                return -1;
            } else if ((theInteger1 != null) && (theInteger2 == null)) {
                return 1;
            }
            return 0;
        }
    }
    
    /**
     * Returns the live vector, so changes made through it fire no table events.
     */
    public Vector<OSCStudySummary> getTableData() {
        return itsData;
    }

    /**
     * Replaces the row vector by reference and fires no event; the view is not told about the new
     * rows until some later change notification.
     */
    public void setTableData(Vector<OSCStudySummary> theTableData) {
        this.itsData = theTableData;
    }

    /**
     * Teaching columns report whether their tag was found; an index outside the columns reports
     * unavailable.
     */
    public boolean isAvailable(int theColumnIndex) {
        boolean isAvailable = false;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            isAvailable = itsColumnMetaData.get(theColumnIndex).isAvailable();
        }
        return isAvailable;
    }

    /**
     * Indices outside the columns are ignored silently.
     */
    public void setAvailable(int columnIndex, boolean available) {
        if ((columnIndex > -1) && (columnIndex < getColumnCount())) {
            itsColumnMetaData.get(columnIndex).setAvailablility(available);
        }
    }

    /**
     * No range check here: an invalid index makes Vector.get throw ArrayIndexOutOfBoundsException,
     * unlike getStudySummaryAt, which throws its own exception with a message.
     */
    public OSCStudySummary getOSCStudySummary(int index) {
        return itsData.get(index);
    }
}
