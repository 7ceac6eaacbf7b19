package com.zennerel.pacs.qc.editor.table;

import com.torvodor.preferences.model.QCTablePreference;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ThumbnailChangeEvent;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.torvodor.viewer.synth.osc.ui.BooleanRenderer;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.qc.editor.table.cellrenderer.ThumbnailImageIconRenderer;
import com.zennerel.pacs.services.PreferenceDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * This Class is basic model for JTable in QCEditor.
 *
 *
 */
@SuppressWarnings("boxing")
public abstract class AbstractQCTableDataModel extends AbstractTableModel {
    private static final long serialVersionUID = 6629578735540383461L;

    /**
     * First column index for columns added by derived classes
     */
    protected static final int DERIVED_START_COLUMNINDEX = 7;
    /**
     * Logger
     */
    private static final Logger itsLogger = Logger
            .getLogger(AbstractQCTableDataModel.class);

    /**
     * Vector containing the meta data information for all the columns to be
     * displayed on JTable.
     *
     */
    protected Vector<TableColumnMetaData> itsColumnMetaData = new Vector<TableColumnMetaData>();

    /**
     * Default columns schema displayed on a table. These are common to any
     * model implementation.
     */
    protected static final ArrayList<TableColumnMetaData> itsDefaultColumnMetaData = new ArrayList<TableColumnMetaData>();

    /**
     * Comparator factory to return different comparator for different column
     * data types
     */
    protected Hashtable<Class<?>, Comparator<?>> itsComparatorFactory;

    static {
        // Add check box column
        TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData(
                "Select", 4, Boolean.class);
        // This list is built once when the class loads and is shared by every model. Column order
        // comes from the rank, because init sorts the copy by rank.
        aTableColumnMetaData.setCellRenderer(new BooleanRenderer());
        aTableColumnMetaData.setMaxWidth(40);
        aTableColumnMetaData.setWidth(40);
        // Ranks run from 10 to 70 with gaps. A column placed between two defaults needs a rank
        // strictly between theirs; for example, 33 falls between MRN (32) and Master IPID (34).
        aTableColumnMetaData.setRank(10);
        itsDefaultColumnMetaData.add(aTableColumnMetaData);

        // Patient Name
        aTableColumnMetaData = new TableColumnMetaData("Patient Name",
                0, String.class);
        aTableColumnMetaData.setMinWidth(80);
        aTableColumnMetaData.setWidth(650);
        aTableColumnMetaData.setRank(20);
        itsDefaultColumnMetaData.add(aTableColumnMetaData);

        // Pt ID Issuer
        aTableColumnMetaData = new TableColumnMetaData("IPID",
                0, String.class);
        aTableColumnMetaData.setMinWidth(80);
        aTableColumnMetaData.setWidth(350);
        aTableColumnMetaData.setRank(30);
        itsDefaultColumnMetaData.add(aTableColumnMetaData);

        // Pt ID
        aTableColumnMetaData = new TableColumnMetaData("MRN",
                0, String.class);
        aTableColumnMetaData.setMinWidth(80);
        aTableColumnMetaData.setWidth(350);
        aTableColumnMetaData.setRank(32);
        itsDefaultColumnMetaData.add(aTableColumnMetaData);

        // Add Master pid and master ipid if the master id is enabled
        if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
            // MasterIDManager is consulted only here, at class load, so a later change to its
            // settings adds or removes no columns in any model. Master IPID appears only when the
            // master ID itself is displayed.
            if (MasterIDManager.getInstance().shouldDisplayMasterIPID()) {
                // Master ipid is enabled
                aTableColumnMetaData = new TableColumnMetaData("Master IPID",
                        0, String.class);
                aTableColumnMetaData.setMinWidth(80);
                aTableColumnMetaData.setWidth(350);
                aTableColumnMetaData.setRank(34);
                itsDefaultColumnMetaData.add(aTableColumnMetaData);
            }

            // Master pid is enabled
            aTableColumnMetaData = new TableColumnMetaData(
                    QCAttributeColumnConst.MASTER_PID_COLUMN,
                    0, String.class);
            aTableColumnMetaData.setMinWidth(80);
            aTableColumnMetaData.setWidth(350);
            aTableColumnMetaData.setRank(36);
            itsDefaultColumnMetaData.add(aTableColumnMetaData);
        }

        // DOB
        aTableColumnMetaData = new TableColumnMetaData(
                "DOB",
                0, Date.class);
        aTableColumnMetaData.setCellRenderer(new DateCellRenderer(UIUtilities
                .getDefaultDateFormat()));
        aTableColumnMetaData.setMinWidth(100);
        aTableColumnMetaData.setRank(40);
        aTableColumnMetaData.setWidth(350);
        itsDefaultColumnMetaData.add(aTableColumnMetaData);

        // Sex
        aTableColumnMetaData = new TableColumnMetaData(
                ClientDisplayUtils.getLabel("Management.Patient.Sex"),
                0, String.class);
        // The header is the localized label, and getCommonValue matches on that same label, so
        // both must use the same key.
        aTableColumnMetaData.setRank(50);
        itsDefaultColumnMetaData.add(aTableColumnMetaData);

        // Modality
        aTableColumnMetaData = new TableColumnMetaData(
                "Modality",
                0, String.class);
        aTableColumnMetaData.setRank(60);
        itsDefaultColumnMetaData.add(aTableColumnMetaData);

        // Thumbnail
        aTableColumnMetaData = new TableColumnMetaData(
                "Thumbnail",
                0, ImageIcon.class);
        // ImageIcon has no comparator entry, and the sorter also excludes this column by name in
        // isSortable.
        aTableColumnMetaData
                .setCellRenderer(new ThumbnailImageIconRenderer());
        aTableColumnMetaData.setWidth(150);
        aTableColumnMetaData.setRank(70);
        itsDefaultColumnMetaData.add(aTableColumnMetaData);

    }

    /**
     * Creates a new <code>AbstractQCTableDataModel</code> object.
     *
     */
    public AbstractQCTableDataModel() {
        // initComparator runs first so the comparator table exists before init. init calls the
        // abstract getTableColumnMetaData from this constructor, and a subclass override runs
        // before that subclass's own field initializers, so it must not depend on its instance
        // fields.
        initComparator();
        init();
    }

    /**
     * This method will initialize any member variable
     *
     */
    protected void init() {
        // sort the column based on their rank
        itsColumnMetaData = getTableColumnMetaData();
        // This sorts, in place, the Vector the subclass returned. getDefaultTableColumnModel hands
        // out a copy, so the shared static list keeps its insertion order.
        Collections.sort(itsColumnMetaData);
    }

    /**
     * Return the column meta data information.
     *
     * @return
     */
    protected abstract Vector<TableColumnMetaData> getTableColumnMetaData();

    @Override
    public int getColumnCount() {
        return itsColumnMetaData.size();
    }

    @Override
    public abstract int getRowCount();

    @Override
    public abstract Object getValueAt(int theRow, int theCol);

    /**
     * Returns default column schema for JTable
     *
     * @return
     */
    protected final Vector<TableColumnMetaData> getDefaultTableColumnModel() {
        // A new Vector is returned on each call, so a subclass may add or sort columns without
        // touching the static list. The metadata objects inside are shared, so calling their
        // setters changes every model.
        return new Vector<TableColumnMetaData>(itsDefaultColumnMetaData);
    }

    /**
     * Initialize the Comparator for This Model
     */
    protected void initComparator() {
        itsComparatorFactory = new Hashtable<Class<?>, Comparator<?>>();
        // Keys are the exact column classes from the metadata. getComparator does no superclass
        // lookup, so a column declared as a subclass of one of these classes gets null.
        itsComparatorFactory.put(AlphaNumericString.class,
                new AlphaNumericComparator());
        itsComparatorFactory.put(String.class, new StringComparator());
        itsComparatorFactory.put(Date.class, new DateComparator());
        itsComparatorFactory.put(Boolean.class, new BooleanComparator());
        itsComparatorFactory.put(Integer.class, new IntegerComparator());
    }

    @Override
    public Class<?> getColumnClass(int theColumnIndex) {
        // An index outside the column range falls back to AbstractTableModel's Object.class
        // instead of throwing.
        Class aColumnClass = super.getColumnClass(theColumnIndex);
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aColumnClass = itsColumnMetaData.get(theColumnIndex)
                    .getColumnClass();
        }
        return aColumnClass;
    }

    @Override
    public String getColumnName(int theIndex) {
        // If the lookup fails, the spreadsheet-style default name (A, B, ...) from
        // AbstractTableModel is kept, and the failure is only logged at info level.
        String aName = super.getColumnName(theIndex);
        try {
            aName = itsColumnMetaData.get(theIndex).getColumnName();
        }
        catch (Exception e) {
            itsLogger.info(theIndex + "" + e.getMessage());
        }
        return aName;
    }

    /**
     * Return the modality type of this model.
     *
     * @return
     */
    public abstract String getModality();

    /**
     * Get Comparator for the give class type
     *
     * @param theClass
     * @return
     */
    public Comparator<?> getComparator(Class<?> theClass) {
        // This returns null for a class with no entry, such as ImageIcon.
        Comparator<?> aComparator = itsComparatorFactory.get(theClass);
        return aComparator;
    }

    /**
     * Add or Update the comparator for the Given Class type
     * 
     * @param theKeyClass Key Class type
     * @param theComparatorObj Comparator for the Given Class type
     */
    public void setComparator(Class<?> theKeyClass,
            Comparator<?> theComparatorObj) {
        // This replaces any existing entry for the class. Only sorters created after this call
        // pick it up, because QCTableRowSorter copies the comparators in its constructor.
        itsComparatorFactory.put(theKeyClass, theComparatorObj);
    }

    /**
     * Returns appropriate <code>TableCellRenderer</code> for the given column
     * index. If the column has no renderer, a new
     * <code>DefaultTableCellRenderer</code> is returned.
     *
     * @param theColumnIndex <code>int</code>
     * @return <code>{@link TableCellRenderer}</code>
     * @throws IndexOutOfBoundsException if the index is less than 0 or not
     *     less than the column count
     */
    public TableCellRenderer getCellRenderer(int theColumnIndex) {
        TableCellRenderer aCellRenderer = null;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            aCellRenderer = itsColumnMetaData.get(theColumnIndex)
                    .getCellRenderer();
            if (aCellRenderer == null) {
                // Each call for a column without a configured renderer builds a fresh instance.
                aCellRenderer = new DefaultTableCellRenderer();
            }
            return aCellRenderer;
        }
        else {
            throw new IndexOutOfBoundsException(
                    "The columns index should be less than " + getColumnCount()
                            + "and greater than -1. Current index is "
                            + theColumnIndex);
        }
    }

    /**
     * Returns a Table Sorter for this Model.
     *
     * @return
     */
    public QCTableRowSorter getTableSorter() {
            return new QCTableRowSorter(this);
    }

    /**
     * Returns the alignment of the colum at given theColumnIndex
     *
     * @param theColumnIndex for which alignment is wanted
     * @return the alignment for the columns
     */
    public int getColumnAlignment(int theColumnIndex) {
        // Unlike getColumnClass, these width and alignment lookups do not check the range, so
        // Vector.get throws ArrayIndexOutOfBoundsException.
        return itsColumnMetaData.get(theColumnIndex).getAlignment();
    }

    /**
     * Returns min width for the column
     *
     * @param theColumnIndex
     * @return min width
     *
     */
    public int getMinWidth(int theColumnIndex) {
        return itsColumnMetaData.get(theColumnIndex).getMinWidth();
    }

    /**
     * Returns the max width for the column
     *
     * @param theColumnIndex
     * @return
     *
     */
    public int getMaxWidth(int theColumnIndex) {
        return itsColumnMetaData.get(theColumnIndex).getMaxWidth();
    }

    /**
     * Returns preferred width for the given column index
     *
     * @param theColumnIndex
     * @return
     *
     */
    public int getWidth(int theColumnIndex) {
        return itsColumnMetaData.get(theColumnIndex).getWidth();
    }

    /**
     * Is the column removable from the column model
     *
     * @param theModelIndex
     * @return
     *
     */
    public boolean isColumnRemovable(int theModelIndex) {
        return itsColumnMetaData.get(theModelIndex).isColumnRemovable();
    }

    /**
     * Checks whether the column is available or not. Returns
     * <code>false</code> for an index outside the column range.
     *
     * @param theColumnIndex
     * @return <code>true</code> If given column is available
     */
    public boolean isAvailable(int theColumnIndex) {
        boolean isAvailable = false;
        if ((theColumnIndex > -1) && (theColumnIndex < getColumnCount())) {
            isAvailable = itsColumnMetaData.get(theColumnIndex).isAvailable();
        }
        return isAvailable;
    }

    /**
     * Default visibility of the column; all columns are visible by default.
     *
     * @param theColumnIndex
     * @return
     */
    public boolean getDefaultVisibility(int theColumnIndex) {
        // The index is ignored, so this returns true even for an index outside the column range.
        return true;
    }

    @Override
    public boolean isCellEditable(int theRow, int theCol) {
        // Only the column named Select, in any letter case, is editable. The check is by name, so
        // renaming that column makes the checkbox read-only.
        return getTableColumnMetaData().get(theCol)
                .getColumnName().equalsIgnoreCase("Select");
    }

    /**
     * Class is Specific to Handle The numeric Values along with Strings. Like
     * Item1, Item2
     *
     *
     */
    protected static class AlphaNumericString {
        private String itsString;

        /**
         * Creates a new <code>AlphaNumericString</code> object.
         *
         * @param theString
         */
        public AlphaNumericString(String theString) {
            // The wrapped string may be null; AlphaNumericComparator orders such a value first.
            itsString = theString;
        }

        @Override
        public String toString() {
            return itsString;
        }
    }

    /**
     * Row sorter using the comparators of the model.
     * 
     */

    class QCTableRowSorter extends TableRowSorter<AbstractQCTableDataModel> {

        /**
         * Creates a new <code>QCTableRowSorter</code> object.
         *
         */
        public QCTableRowSorter(AbstractQCTableDataModel theModel) {
            super(theModel);
            int aColumnCount = theModel.getColumnCount();
            for (int anIndex = 0; anIndex < aColumnCount; anIndex++) {
                // Columns whose class has no entry, such as ImageIcon, get a null comparator,
                // which leaves TableRowSorter's default comparison for that column. The columns
                // are read once here, so a column added to the model later gets no comparator from
                // this sorter.
                setComparator(anIndex, theModel
                        .getComparator(getModel()
                                .getColumnClass(anIndex)));
            }
            // This allows 62 sort keys; multiToggleSortOrder drops the oldest keys beyond that.
            setMaxSortKeys(2 * 31); // increased number of Sort keys
        }

        @Override
        public boolean isSortable(int theColumn) {
            // The thumbnail column is excluded by name, and multiToggleSortOrder returns early for
            // it.
            return !(getTableColumnMetaData().get(
                    theColumn).getColumnName().equalsIgnoreCase("Thumbnail"));
        }

        /**
         * Because this does nothing, the default header click handling of JTable never changes the
         * sort on its own.
         */
        @Override
        public void toggleSortOrder(int theColumn) {
            // Intentionally empty; sort order is changed through
            // toggleSortOrder(int, boolean)
        }

        /**
         * This method will check the user last hit and change the sort order
         * accordingly
         *
         * @param theColumnIndex
         */
        public void multiToggleSortOrder(int theColumnIndex) {
            // check whether the column is sortable
            // if the column is not sortable just return back directly
            if (!isSortable(theColumnIndex)) {
                return;
            }

            // The list is copied so it can be changed, because the sorter's own key list is
            // read-only.
            List<SortKey> keys = new ArrayList<SortKey>(getSortKeys());

            SortKey sortKey;
            // Seek back to get the latest selection of sort
            int sortIndex;
            // The search runs from the end, so if the column occurs more than once, its last
            // occurrence is the one toggled.
            for (sortIndex = keys.size() - 1; sortIndex >= 0; sortIndex--) {
                if (keys.get(sortIndex).getColumn() == theColumnIndex) {
                    break;
                }
            }

            // A new column is appended, so it becomes the least significant key. An existing key
            // is toggled in place and keeps its priority. Example: with [A asc, B asc], clicking B
            // gives [A asc, B desc], and then clicking C gives [A asc, B desc, C asc].
            if (sortIndex == -1) {
                // Key doesn't exist
                sortKey = new SortKey(theColumnIndex, SortOrder.ASCENDING);
                keys.add(sortKey);
            }
            else {
                // Key already exists
                sortKey = keys.get(sortIndex);
                keys.set(sortIndex, toggle(sortKey));
            }
            // Trimming keeps the keys at the tail, so the primary keys at the head are the ones
            // dropped.
            if (keys.size() > getMaxSortKeys()) {
                keys = keys.subList(keys.size() - getMaxSortKeys(),
                        keys.size());
            }
            setSortKeys(keys);
        }

        private SortKey toggle(SortKey sortKey) {
            // Any order other than ASCENDING, including UNSORTED, becomes ASCENDING.
            SortOrder sortOrder = SortOrder.ASCENDING;
            if (sortKey.getSortOrder() == sortOrder) {
                sortOrder = SortOrder.DESCENDING;
            }
            return new SortKey(sortKey.getColumn(), sortOrder);
        }

        /**
         * @param theColumn
         * @param isMultiSort
         */
        public void toggleSortOrder(int theColumn, boolean isMultiSort) {
            // A single sort replaces all keys with one key for this column. It is DESCENDING only
            // if this column is currently ascending somewhere in the keys, otherwise ASCENDING.
            // Example: with [A asc, B desc], clicking B gives [B asc].
            if (!isMultiSort) {
                SortOrder aSortOrderToSet = SortOrder.ASCENDING;

                List<SortKey> aSortList = new ArrayList<SortKey>();
                for (SortKey aSortKey : getSortKeys()) {
                    if ((aSortKey.getColumn() == theColumn)
                            && (aSortKey.getSortOrder() == SortOrder.ASCENDING)) {
                        aSortOrderToSet = SortOrder.DESCENDING;
                    }
                }
                aSortList.add(new SortKey(theColumn, aSortOrderToSet));
                setSortKeys(aSortList);
            }
            else {
                multiToggleSortOrder(theColumn);
            }
        }
    }

    /**
     * Date Comparator.
     *
     *
     */

    static class DateComparator implements Comparator<Date> {
        /**
         * Creates a new <code>DateComparator</code> object.
         */
        public DateComparator() {
        }

        @Override
        public int compare(Date theDate1, Date theDate2) {
            int aResult;
            // Nulls sort before any date, and two nulls are equal. The String, Integer and Boolean
            // comparators follow the same rule.
            if ((theDate1 != null) && (theDate2 != null)) {
                aResult = theDate1.compareTo(theDate2);
            }
            else if ((theDate1 != null) && (theDate2 == null)) {
                aResult = 1;
            }
            else if ((theDate1 == null) && (theDate2 != null)) {
                aResult = -1;
            }
            else {
                aResult = 0;
            }
            return aResult;
        }
    }

    /**
     * String Comparator.
     * Compare two strings.
     *
     */
    static class StringComparator implements Comparator<String> {
        /**
         * Creates a new <code>StringComparator</code> object.
         */
        public StringComparator() {
        }

        @Override
        public int compare(String theString1, String theString2) {
            int aResult;
            if ((theString1 != null) && (theString2 != null)) {
                // Case is ignored, so "abc" and "ABC" compare equal and keep their model order
                // under TableRowSorter.
                aResult = theString1.compareToIgnoreCase(theString2);
            }
            else if ((theString1 == null) && (theString2 != null)) {
                aResult = -1;
            }
            else if ((theString1 != null) && (theString2 == null)) {
                aResult = 1;
            }
            else {
                aResult = 0;
            }
            return aResult;
        }
    }

    /**
     * Implementation of Comparator that compares strings containing numbers in
     * such a way that the obtuse ordering (1, 10, 11, 2, 21, 22, 3 ...) is
     * avoided.
     *
     */
    static class AlphaNumericComparator implements
            Comparator<AlphaNumericString> {
        /**
         * Creates a new <code>AlphaNumericComparator</code> object.
         */
        public AlphaNumericComparator() {
        }

        @Override
        public int compare(AlphaNumericString theAlphaNumStr1,
                AlphaNumericString theAlphaNumStr2) {
            int aResult = 0;

            // Digit runs at the same position compare as whole numbers, and other characters
            // compare ignoring case. Example: for "Item2" against "Item10" the first four
            // characters match, then 2 against 10 gives -8, so Item2 sorts first.
            String aStr1 = theAlphaNumStr1.toString();
            String aStr2 = theAlphaNumStr2.toString();
            if ((aStr1 == null) && (aStr2 == null)) {
                aResult = 0;
            }
            else if ((aStr1 == null) && (aStr2 != null)) {
                aResult = -1;
            }
            else if ((aStr1 != null) && (aStr2 == null)) {
                aResult = 1;
            }
            else {
                int aPosition = 0;

                // Scanning stops at the shorter length; the length difference decides only if no
                // earlier position differed.
                int aLimit = Math.min(aStr1.length(), aStr2.length());

                for (aPosition = 0; aPosition < aLimit; aPosition++) {
                    if (isDigit(aStr1.charAt(aPosition))
                            && isDigit(aStr2.charAt(aPosition))) {
                        // if both strings have a number, then extract and
                        // compare the number and return the result of this
                        // comparison;
                        // if the numbers are equal, then proceed to the next
                        // character after both numbers
                        int aNumber1 = getNumberInStr(aStr1, aPosition);
                        int aNumber2 = getNumberInStr(aStr2, aPosition);
                        // Both numbers are read at the same index, so a digit run only counts as a
                        // number when both strings have a digit there. Example: "a5" against "ab5"
                        // compares '5' with 'b' as characters.
                        aResult = aNumber1 - aNumber2;
                        if (aResult != 0) {
                            break;
                        }
                        // numbers are equal; proceed to the next non-digit
                        // character
                        int aCharPos = getNonDigitPosition(aStr1, aPosition);
                        // -1 means the first string ends in digits, and a value at or past aLimit
                        // means the shorter string has run out. In both cases aResult is 0 here,
                        // and the length check below decides.
                        if ((aCharPos == -1) || (aCharPos >= aLimit)) {
                            // both numbers go until the end of one of the two
                            // strings and are equal
                            break;
                        }
                        // The loop increment moves past this character after it is compared below.
                        aPosition = aCharPos;
                    }
                    // if one of the characters is not a digit, then compare
                    // them without considering case
                    aResult = Character.toUpperCase(aStr1.charAt(aPosition))
                            - Character.toUpperCase(aStr2.charAt(aPosition));
                    if (aResult != 0) {
                        break;
                    }
                }

                // Example: "Item" against "Item2" gives -1, so the shorter string sorts first.
                if ((aResult == 0) && (aStr1.length() != aStr2.length())) {
                    // no difference was found between the two strings up until
                    // the end of one of them; result is the numeric difference
                    // in the length of the two strings
                    aResult = aStr1.length() - aStr2.length();
                }
            }

            return aResult;
        }

        /**
         * Finds the first position in theCharArr starting with thePosition
         * (inclusive) where the character is not a digit
         */
        private int getNonDigitPosition(String theCharArr, int thePosition) {
            for (int i = thePosition; i < theCharArr.length(); i++) {
                if (!isDigit(theCharArr.charAt(i))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Extract the digits starting with thePosition (inclusive) in
         * theCharArray as an integer
         */
        private int getNumberInStr(String theCharArray, int thePosition) {
            int aNumber = 0;
            for (int i = thePosition; i < theCharArray.length(); i++) {
                if (!isDigit(theCharArray.charAt(i))) {
                    return aNumber;
                }
                // This accumulates decimal digits; "042" builds 0, then 4, then 42.
                aNumber = aNumber * 10 + (theCharArray.charAt(i) - '0');
            }
            return aNumber;
        }

        /**
         * Check if the char a digit
         *
         * @param theCharacter
         * @return
         */
        private boolean isDigit(char theCharacter) {
            // Only ASCII '0' to '9', the characters between '/' and ':', count as digits. Other
            // Unicode digits compare as letters.
            return (theCharacter > '/') && (theCharacter < ':');
        }
    }

    /**
     * Integer Comparator.
     *
     *
     */

    static class IntegerComparator implements Comparator<Integer> {
        /**
         * Creates a new <code>IntegerComparator</code> object.
         */
        public IntegerComparator() {
        }

        @Override
        public int compare(Integer theInteger1, Integer theInteger2) {
            int aResult;
            if ((theInteger1 != null) && (theInteger2 != null)) {
                aResult = theInteger1.compareTo(theInteger2);
            }
            else if ((theInteger1 == null) && (theInteger2 != null)) {
                aResult = -1;
            }
            else if ((theInteger1 != null) && (theInteger2 == null)) {
                aResult = 1;
            }
            else {
                aResult = 0;
            }
            return aResult;
        }
    }

    /**
     * Boolean Comparator.
     *
     *
     */

    static class BooleanComparator implements Comparator<Boolean> {
        /**
         * Creates a new <code>BooleanComparator</code> object.
         */
        public BooleanComparator() {
        }

        @Override
        public int compare(Boolean theBoolean1, Boolean theBoolean2) {
            int aResult;
            if ((theBoolean1 != null) && (theBoolean2 != null)) {
                // Boolean.compareTo puts false before true.
                aResult = theBoolean1.compareTo(theBoolean2);
            }
            else if ((theBoolean1 == null) && (theBoolean2 != null)) {
                aResult = -1;
            }
            else if ((theBoolean1 != null) && (theBoolean2 == null)) {
                aResult = 1;
            }
            else {
                aResult = 0;
            }
            return aResult;
        }
    }

    /**
     * Get Common Attribute value for the given Column.
     *
     * @param qcEditorStudy
     *
     * @param theCol
     *
     * @return
     * @throws ParseException
     */
    public final Object getCommonValue(QCEditorStudy qcEditorStudy, int theCol)
            throws ParseException {
        Study aStudy = qcEditorStudy.getStudy();
        // This entry point is final, and subclasses change the result by overriding the Study
        // form.
        return getCommonValue(aStudy, theCol);
    }

    /**
     * Get Common Attribute value for the given Column.
     *
     * @param theStudy
     *
     * @param theCol
     *
     * @return
     * @throws ParseException
     */
    protected Object getCommonValue(Study theStudy, int theCol)
            throws ParseException {
        Object returnValue = null;
        if (theStudy == null) {
            return returnValue;
        }
        // Values are chosen by column name, compared ignoring case. A column whose name matches
        // none of these branches yields null.
        String aColumn = getTableColumnMetaData().get(
                theCol).getColumnName();
        if (aColumn.equalsIgnoreCase("Patient Name")) {
            returnValue = ClientDisplayUtils.formatDICOMPersonName(theStudy
                    .getPatientName(), ClientDisplayUtils.isUkUiEnabled());

        }
        else if (aColumn.equalsIgnoreCase("MRN")) {
            returnValue = theStudy.getPatientID();

        }
        else if (aColumn.equalsIgnoreCase("IPID")) {
            returnValue = theStudy.getPtIDIssuer();

        }
        else if (aColumn.equalsIgnoreCase("DOB")) {
            // Birth dates are read as eight-digit yyyyMMdd text. A value that does not parse
            // raises ParseException to the caller instead of giving null. A new formatter on each
            // call means no SimpleDateFormat instance is shared, since that class is not
            // thread-safe.
            SimpleDateFormat aDateFormatter = new SimpleDateFormat("yyyyMMdd");
            returnValue = aDateFormatter.parse(theStudy.getPatientBirthDate());
        }
        else if (aColumn.equalsIgnoreCase(ClientDisplayUtils
                .getLabel("Management.Patient.Sex"))) {
            returnValue = ClientDisplayUtils.getFormattedSex(theStudy
                    .getPatientSex());

        }
        else if (aColumn.equalsIgnoreCase("Modality")) {
            returnValue = theStudy.getSeriesModalitiesString();
            // This falls back to the study-level modality when the series modality list is null or
            // empty.
            if (StringUtils.isNullOrEmpty(theStudy.getSeriesModalitiesString())) {
                returnValue = theStudy.getModality();
            }
        }
        return returnValue;
    }

    /**
     * Selects only the row at the given index.
     *
     * @param theRow
     * @param isSelected
     */
    public abstract void selectOnlyRowAt(int theRow, boolean isSelected);

    /**
     * Returns the count of selected rows in JTable
     *
     * @return selected count
     */
    public abstract int getSelectedItemsCount();

    /**
     * Returns object which are selected in table
     *
     * @return List of object which are selectedInTable
     */
    public abstract List<?> getSelectedObject();

    /**
     * Releases the resources held by this model.
     */
    public abstract void dispose();

    /**
     * Called with a <code>ThumbnailChangeEvent</code> whenever thumbnails
     * change in the <code>{@link ThumbnailManager}</code>.
     *
     * @param theThumbnailManager <code>ThumbnailManager</code> invoke this model
     * @param theThumbnailChangeEvent <code>{@link ThumbnailChangeEvent}</code>
     */
    public abstract void thumbnailChanged(ThumbnailManager theThumbnailManager,
            ThumbnailChangeEvent theThumbnailChangeEvent);

    /**
     * Call this method to notify the thumbnail manager that, we are interested in
     * thumbnails for all the studies
     *
     * @param theThumbnailManager <code>ThumbnailManager</code>
     */
    public abstract void requestThumbnails(ThumbnailManager theThumbnailManager);

    /**
     * Unselect all the rows selected before For deselecting all the rows at
     * once.
     *
     */
    protected void unselectAllRows() {
        applySelectionForAllRows(false);
    }

    /**
     * returns the object at respective row
     *
     * @param theRow
     * @return row object
     */
    public abstract Object getRowAt(int theRow);

    /**
     * Returns the table preference of this model
     *
     * @return <code>QCTablePreference</code>
     */
    public abstract QCTablePreference getTablePreferences();

    /**
     * Returns the table preference of this model for the given preferences
     *
     * @param thePreferenceMap
     * @return <code>QCTablePreference</code>
     */
    public abstract QCTablePreference getTablePreferences(
            HashMap<String, PreferenceDto> thePreferenceMap);

    /**
     * Set the selection to all rows.
     *
     * @param isSelected
     *
     */
    protected abstract void applySelectionForAllRows(boolean isSelected);

    /**
     * The given row is selected
     *
     * @param theRow
     * @return returns true if the given row is selected
     */
    public abstract boolean isRowSelected(int theRow);

    /**
     * Whether the column is An Thumbnail Column Or Not
     *
     * @param theCol
     * @return
     */
    public boolean isThumbnailColumn(int theCol) {
        // The column is matched by name, the same way as in isSortable.
        return (getTableColumnMetaData().get(theCol)
                .getColumnName().equalsIgnoreCase("Thumbnail"));
    }

    /**
     * Returns the respective study at the row
     *
     * @param theRow
     *
     * @return <code>{@link Study}</code>
     */
    public abstract Study getRespectiveStudy(int theRow);

    /**
     * respective row id selected based on the flag.
     *
     * @param theRow
     * @param isSelected
     */
    public abstract void setSelection(int theRow, boolean isSelected);

    /**
     * This method will select the rows in the given index
     *
     * @param theRowsToSelect Array of index to select
     */
    public void selectRows(int[] theRowsToSelect) {
        // Indexes outside 0 to getRowCount() - 1 are skipped silently. Rows already selected stay
        // selected, because nothing is cleared first.
        for (int aRowIndex : theRowsToSelect) {
            if ((aRowIndex > -1) && (aRowIndex < getRowCount())) {
                setSelection(aRowIndex, true);
            }
        }
    }

    /**
     * This method will select the given Objects in model
     *
     * @param theObjects Array of Object to select
     */
    public abstract void setSelected(Object[] theObjects);

    /**
     * Returns the object level label for display
     *
     * @return starting part of the Display label
     */
    public abstract String getDisplayObjectlevelLabel();

    /**
     * Last Selected Row.
     *
     * @return Last Row index otherwise <b>-1</b>
     */
    public abstract int getLastSelectedRow();

}
