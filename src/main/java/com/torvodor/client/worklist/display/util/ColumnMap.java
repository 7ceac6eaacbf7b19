package com.torvodor.client.worklist.display.util;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.zennerel.worklist.definition.DisplayColumn;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;

/**
 * Utility to map a column's model index to a list of attributes for that
 * column.
 * 
 */
public class ColumnMap {

	/**
	 * Private Entry class to encapsulate that data available for a column.
	 * 
	 */
	private static class Entry {
		// Data table method name (for example, getPatientName)
		private final String fMethodName;
		
                //Data table sort method name
                private final String fSortMethodName;
                
                // Data table display method name (for example, getPatientName)
		private final String fDisplayMethodName;

		// Data table tooltip text method name (for example, getPatientName)
		private final String fTooltipTextMethodName;
		
		// Column header label (for example, Patient)
		private final String fColumnHeaderName;

		// Column header icon image name
		private final String fColumnHeaderIconName;

		// Column header rollover icon image name
		private final String fColumnHeaderRollOverIconName;

		// Column name (for example, PatientName)
		private final String fName;

		// Column width
		private final int fWidth;
		
		// Whether is status column
		private final boolean fIsStatusColumn;

		// Whether is status parameter column
		private final boolean fIsStatusParameterColumn;

		// Whether is priority column
		private final boolean fIsPriorityColumn;
		
		// Whether is non primary status column
		private final boolean fIsNonPrimaryStatusColumn;
		
		// Whether is icon only column
		private final boolean fIsIconOnlyColumn;	
		
		//dim id
		private final String fDimensionId;

		
		/**
		 * Constructor.
		 * 
		 * @param name column name (for example, PatientName)
		 * @param methodName data table method name (for example, getPatientName)
                 * @param sortMethodName data table sort method name
		 * @param displayMethodName data table method name (for example, getPatientName)
		 * @param tooltipTextMethodName data table tooltip text method name
		 * @param columnHeaderName column header label (for example, Patient)
		 * @param columnHeaderIconName column header icon image name
		 * @param columnHeaderRollOverIconName column header rollover icon image name
		 * @param width column width
		 * @param isStatusColumn is column a status column
		 * @param isStatusParameterColumn is column a status parameter column
		 * @param isPriorityColumn is column a priority column
		 * @param isNonPrimaryStatusColumn is column a non primary status column
		 * @param isIconOnlyColumn is column a icon only column
		 * @param dimensionId is dimension id of column
		 */		
		public Entry(String name, String methodName, String sortMethodName, String displayMethodName,
                        String tooltipTextMethodName, String columnHeaderName, String columnHeaderIconName,
                        String columnHeaderRollOverIconName, int width, boolean isStatusColumn, boolean isStatusParameterColumn,
                        boolean isPriorityColumn, boolean isNonPrimaryStatusColumn, boolean isIconOnlyColumn,String dimensionId) {
			
			// Any of the name fields may be null when no configuration key was found. Entries
			// never change after construction.
			fMethodName = methodName;
                        fSortMethodName = sortMethodName;
			fDisplayMethodName = displayMethodName;
			fTooltipTextMethodName = tooltipTextMethodName;
			fColumnHeaderName = columnHeaderName;
			fColumnHeaderIconName = columnHeaderIconName;
			fColumnHeaderRollOverIconName = columnHeaderRollOverIconName;
			fName = name;
			fWidth = width;
			fIsStatusColumn = isStatusColumn;
			fIsStatusParameterColumn = isStatusParameterColumn;
			fIsPriorityColumn = isPriorityColumn;
			fIsNonPrimaryStatusColumn = isNonPrimaryStatusColumn;
			fIsIconOnlyColumn = isIconOnlyColumn;
			fDimensionId= dimensionId;		
                    }

		/**
		 * Returns the column's data table method name.
		 * 
		 * @return the column's data table method name.
		 */
		public final String getMethodName() {
			return fMethodName;
		}

                /**
                 * Returns the column's data table sort method name.
                 * 
                 * @return the column's data table sort method name
                 */
                public final String getSortMethodName() {
                    return fSortMethodName;
                }
                /**
		 * Returns the column's data table display method name.
		 * 
		 * @return the column's data table display method name.
		 */
		public final String getDisplayMethodName() {
			return fDisplayMethodName;
		}

		/**
		 * Returns the column's data table tooltip text method name.
		 * 
		 * @return the column's data table tooltip text method name.
		 */
		public final String getTooltipTextMethodName() {
			return fTooltipTextMethodName;
		}
		
		/**
		 * Returns the column's column header label (for example, Patient).
		 * 
		 * @return the column's column header label (for example, Patient).
		 */
		public final String getColumnHeaderName() {
			return fColumnHeaderName;
		}
		
		/**
		 * Returns the column header icon name
		 * 
		 * @return the column header icon name
		 */
		public final String getColumnHeaderIconName() {
			return fColumnHeaderIconName;
		}
		
		/**
		 * Returns the column header rollover icon name
		 * 
		 * @return the column header rollover icon name
		 */
		public final String getColumnHeaderRollOverIconName() {
			return fColumnHeaderRollOverIconName;
		}
		
		/**
		 * Returns the column's column name (for example, PatientName).
		 * 
		 * @return the column's column name (for example, PatientName).
		 */
		public final String getName() {
			return fName;
		}

		/**
		 * Returns the column's column width
		 * 
		 * @return the column's column width
		 */
		public final int getWidth() {
			return fWidth;
		}

		/**
		 * Returns whether the column is a status column
		 * 
		 * @return whether the column is a status column
		 */
		public final boolean isStatusColumn() {
			return fIsStatusColumn;
		}
		
		/**
		 * Returns whether the column is a status parameter column
		 * 
		 * @return whether the column is a status parameter column
		 */
		public final boolean isStatusParameterColumn() {
			return fIsStatusParameterColumn;
		}

		/**
		 * Returns whether the column is a priority column
		 * 
		 * @return whether the column is a priority column
		 */
		public final boolean isPriorityColumn() {
			return fIsPriorityColumn;
		}

		/**
		 * Returns whether the column is a non primary status column
		 * 
		 * @return whether the column is a non primary status column
		 */
		public final boolean isNonPrimaryStatusColumn() {
			return fIsNonPrimaryStatusColumn;
		}

		/**
		 * Returns whether the column is a icon only column
		 * 
		 * @return whether the column is a icon only column
		 */
		public final boolean isIconOnlyColumn() {
			return fIsIconOnlyColumn;
		}

		/**
		 * Returns dimension id.
		 * 
		 * @return the column's dimension id
		 */
		public final String getDimensionId(){
			return fDimensionId;
		}
		/**
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(getClass().getName());
			sb.append("@[");
			sb.append(hashCode());
			sb.append(" name:");
			sb.append(getName());
			sb.append(" methodname:");
			sb.append(getMethodName());
			sb.append(" sortmethodname:");
			sb.append(getSortMethodName());
			sb.append(" displaymethodname:");
			sb.append(getDisplayMethodName());
			sb.append(" tooltiptextmethodname:");
			sb.append(getTooltipTextMethodName());
			sb.append(" columnheadername:");
			sb.append(getColumnHeaderName());
			sb.append(" columnheadericonname:");
			sb.append(getColumnHeaderIconName());
			sb.append(" columnheaderrollovericonname:");
			sb.append(getColumnHeaderRollOverIconName());
			sb.append(" width:");
			sb.append(getWidth());
			sb.append(" isstatuscolumn:");
			sb.append(isStatusColumn());
		    sb.append("isstatusparametercolumn:");
		    sb.append(isStatusParameterColumn());
			sb.append(" isprioritycolumn:");
			sb.append(isPriorityColumn());
		    sb.append(" isnonprimarystatuscolumn:");
		    sb.append(isNonPrimaryStatusColumn());
			sb.append(" isicononlycolumn:");
		    sb.append(isIconOnlyColumn());
			sb.append(" dimensionid");
			sb.append(fDimensionId);
			sb.append(']');
			return sb.toString();
		}
	}

	/**
	 * Keys run from "0" to the string of size()-1 with no gaps.
	 */
	private final Map<String,Entry> map; // collection of entries mapped by column index

	/**
	 * Original column names (not the stripped suffixes) of the sort columns, without gaps, highest
	 * priority first. Empty when no column has a numeric sort index.
	 */
	private final String[] sortOrder;
	
	/**
	 * Constructor.
	 * 
	 * @param colMap mapping of column model index to column data.
	 * @param sortOrder names of the sort columns from highest to lowest priority.
	 */
	private ColumnMap(Map<String,Entry> colMap, String[] sortOrder) {
		// The map is kept as given, not copied; createColumnMap does not touch it after
		// construction.
		this.map = colMap;		
		this.sortOrder = sortOrder;
	}

	/**
	 * Returns the column data for the column at a given model index.
	 * 
	 * @param column model index of the column.
	 * @return the column data for the column at a given model index.
	 */
	private Entry getEntry(int column) {
		// Returns null for an index outside 0 to size()-1, so every per-index getter throws
		// NullPointerException for such an index.
		return map.get(String.valueOf(column));
	}
	
	/**
	 * Returns the data table method name for the column at a given model index.
	 * 
	 * @param column model index of the column.
	 * @return the data table method name for the column at a given model index.
	 */
	public String getMethodName(int column) {
		return getEntry(column).getMethodName();
	}

	/**
	 * Returns the column data for the column with the given column name.
	 * 
	 * @param name name of the column.
	 * @return the column data, or null if no column has the given name.
	 */
	private Entry getEntry(String name) {
		// Iterates the hash map, whose order is not index order, so with duplicate column names
		// the entry returned is not defined. The index-ordered lookups return the lowest index
		// instead. Returns null for a null name.
		for (Entry col : map.values()) {
			if(col.getName().equals(name)) {
				return col;
			}
		}
		return null;
	}
	
	/**
	 * Returns the data table method name for the column with the given column name (for example, PatientName).
	 * 
	 * @param name name of the column.
	 * @return the data table method name for the column with the given name.
	 */
	public String getMethodName(String name){
	
		Entry col = getEntry(name);
		return col == null ? null : col.getMethodName();
	}
        
        /**
	 * Returns the data table sort method name for the column at a given model index.
	 * 
	 * @param column model index of the column.
	 * @return the data table sort method name for the column at a given model index.
	 */
	public String getSortMethodName(int column) {
		return getEntry(column).getSortMethodName();
	}

        /**
	 * Returns the data table sort method name for the column with the given column name.
	 * 
	 * @param name name of the column.
	 * @return the data table sort method name for the column with the given name.
	 */
	public String getSortMethodName(String name){
	
		Entry col = getEntry(name);
		return col == null ? null : col.getSortMethodName();
	}

    /**
     * Returns the model index of the first column, in index order, whose name equals the given
     * one, or -1 if none matches. Names are compared against the original column names, not the
     * stripped configuration suffixes.
     */
    public int getColumnIndex(String name) {
        for (int i = 0; i < map.size(); i++) {
            Entry e = getEntry(i);
            if (e.getName().equals(name))
                return i;
        }
        return -1;
    }

    /**
	 * Returns the data table display method name for the column at a given model index.
	 * 
	 * @param column model index of the column.
	 * @return the data table display method name for the column at a given model index.
	 */
	public String getDisplayMethodName(int column) {
		return getEntry(column).getDisplayMethodName();
	}

	/**
	 * Returns the data table display method name for the column with the given column name (for example, PatientName).
	 * 
	 * @param name name of the column.
	 * @return the data table display method name for the column with the given name.
	 */
	public String getDisplayMethodName(String name){
		
		// Scans in index order, so among duplicate names the lowest index wins. Returns null when
		// no column matches.
		int leni = this.size();
		for (int i=0; i<leni; i++) {
			Entry e = getEntry(i);
			if(e.getName().equals(name)){
				return e.getDisplayMethodName();
			}
		}
		return null;
	}
	
	/**
	 * Returns the data table tooltip text method name for the column at a given model index.
	 * 
	 * @param column model index of the column.
	 * @return the data table tooltip text method name for the column at a given model index.
	 */
	public String getTooltipTextMethodName(int column){
		return getEntry(column).getTooltipTextMethodName();
	}
	
	/**
	 * Returns the tooltip text method name for the column with the given column name (for example, PatientName).
	 * 
	 * @param name name of the column.
	 * @return the tooltip text method name for the column with the given name.
	 */
	public String getTooltipTextMethodName(String name){
		
		Entry e = getEntry(name);
		return e==null?null:e.getTooltipTextMethodName();
	}

	/**
	 * Returns the dim id for the column at a given model index.
	 * 
	 * @param column model index of the column.
	 * @return the dim id for the column at a given model index.
	 */
	public String getDimId(int column){
		return getEntry(column).getDimensionId();
	}
	
	/**
	 * Returns the dim id for the column with the given column name (for example, PatientName).
	 * 
	 * @param name name of the column.
	 * @return the dim id for the column with the given name.
	 */
	public String getDimId(String name){
	
		Entry e = getEntry(name);
		return e==null?null:e.getDimensionId();
	}
	
	/**
	 * Returns the column header label for the column at a given model index.
	 * 
	 * @param column model index of the column.
	 * @return the column header label for the column at a given model index.
	 */
	public String getColumnHeaderName(int column) {
		return getEntry(column).getColumnHeaderName();
	}
	
	/**
	 * Returns the column header label for the column with the given column name (for example, PatientName).
	 * 
	 * @param name name of the column.
	 * @return the column header label for the column with the given name.
	 */
	public String getColumnHeaderName(String name){
		
		Entry e = getEntry(name);
		return e==null?null:e.getColumnHeaderName();
	}
	
	/**
	 * Returns the column header icon name for the column at a given model index
	 * 
	 * @param column model index of the column.
	 * @return the column header icon name for the column 
	 */
	public String getColumnHeaderIconName(int column) {
		return getEntry(column).getColumnHeaderIconName();
	}
	
	/**
	 * Returns the column header icon name for the column header of the given name 
	 * 
	 * @param name column name.
	 * @return the column header icon name for the column 
	 */
	public String getColumnHeaderIconName(String name) {
		
		Entry e = getEntry(name);
		return e==null?null:e.getColumnHeaderIconName();
	}
	
	/**
	 * Returns the column header rollover icon name for the column
	 * 
	 * @param column model index of the column.
	 * @return the column header rollover icon name
	 */
	public String getColumnHeaderRollOverIconName(int column) {
		return getEntry(column).getColumnHeaderRollOverIconName();
	}
	
	/**
	 * Returns the column header rollover icon name for the column
	 * 
	 * @param name column name.
	 * @return the column header rollover icon name 
	 */
	public String getColumnHeaderRollOverIconName(String name) {
		
		// Scans in index order like getDisplayMethodName(String), so among duplicate names the
		// lowest index wins.
		int leni = this.size();
		for (int i=0; i<leni; i++) {
			Entry e = getEntry(i);
			if(e.getName().equals(name)){
				return e.getColumnHeaderRollOverIconName();
			}
		}
		return null;
	}
	
	/**
	 * Returns the model column index for the column with the given column name (for example, PatientName).
	 * 
	 * @param name name of the column.
	 * @return the model index of the column, or -1 if not found.
	 */
	public int getColumn(String name){
		
		int leni = this.size();
		for (int i=0; i<leni; i++) {
			Entry e = getEntry(i);
			if(e.getName().equals(name)){
				return i;
			}
		}
		return -1;
	}	

	/**
	 * Returns the column name for the column at a given model index.
	 * 
	 * @param column model index of the column.
	 * @return the column name for the column at a given model index.
	 */
	public String getName(int column) {
		return getEntry(column).getName();
	}

	/**
	 * Returns the column width for the column at a given model index.
	 * 
	 * @param column model index of the column.
	 * @return the column width for the column at a given model index.
	 */
	public int getWidth(int column) {
		return getEntry(column).getWidth();
	}
	
	/**
	 * Returns whether column for the column at a given model index is a status column
	 * 
	 * @param column model index of the column.
	 * @return whether column for the column at a given model index is a status column
	 */
	public boolean isStatusColumn(int column){
		return getEntry(column).isStatusColumn();
	}

	/**
	 * Returns whether column for the column at a given model index is a status parameter column
	 * 
	 * @param column model index of the column.
	 * @return whether column for the column at a given model index is a status parameter column
	 */
	public boolean isStatusParameterColumn(int column){
		return getEntry(column).isStatusParameterColumn();
	}

	/**
	 * Returns whether column for the column at a given model index is a priority column
	 * 
	 * @param column model index of the column.
	 * @return whether column for the column at a given model index is a priority column
	 */
	public boolean isPriorityColumn(int column){
		return getEntry(column).isPriorityColumn();
	}

	/**
	 * Returns whether column for the column at a given model index is a non primary status column
	 * 
	 * @param column model index of the column.
	 * @return whether column for the column at a given model index is a non primary status column
	 */
	public boolean isNonPrimaryColumn(int column){
		return getEntry(column).isNonPrimaryStatusColumn();
	}

	/**
	 * Returns whether column for the column at a given model index is an icon only column
	 * 
	 * @param column model index of the column.
	 * @return whether column for the column at a given model index is an icon only column
	 */
	public boolean isIconOnlyColumn(int column){
		return getEntry(column).isIconOnlyColumn();
	}

	/**
	 * Static factory method.
	 * 
	 * @param di the collection of DisplayColumns from which to create the column map.
	 * 
	 * @param nameMap can be used to override column header labels; a default
	 * mapping is used when null.
	 * 
	 * @param theServerURL (not used)
	 * 
	 * @return a new column map created from the DisplayColumn collection and nameMap.
	 */
	public static ColumnMap createColumnMap(DisplayInfo di, HashMap<String,String> nameMap, String theServerURL) {

		// YES, TRUE or ON in any case turns the flag on. A missing value turns it off, which hides
		// every column named Acuity regardless of case.
		String rsOn = UIManager.getDefaults().getString("Torvodor.RadStream");
		boolean isRadStreamOn = "YES".equalsIgnoreCase(rsOn) || "TRUE".equalsIgnoreCase(rsOn) || "ON".equalsIgnoreCase(rsOn);

		HashMap<String,Entry> colMap = new HashMap<String, Entry>();
		ArrayList<String> sortOrderList = new ArrayList<String>();
		DisplayColumn[] columns = di.getColumns();
		// Defaults are used only when the caller passes null; a caller-supplied map replaces them
		// entirely.
		if(nameMap == null) {
			nameMap = new HashMap<String, String>();
			nameMap.put("Procedure", "Study Description");
			nameMap.put("Referring", "Referring Physician");
			nameMap.put("Age / Sex", "Age / " + ClientDisplayUtils.getLabel("Management.Patient.Sex"));
		}
		int indexOffset = 0;
		int leni = columns.length;
		for (int i = 0; i < leni; i++) {
			String name = columns[i].getName();            
            //if RadStream is not on the Acuity column is not shown
            if(!isRadStreamOn && "Acuity".equalsIgnoreCase(name)){
            	// The skipped column gets no entry, and its sort index is never read, so it also
            	// never appears in getSortOrder().
            	indexOffset++;
            	continue;
            }
			StringBuilder col = new StringBuilder();
		    // Keeps only letters and digits to form the configuration key suffix, so "Age / Sex"
		    // becomes "AgeSex" and "Patient ID" becomes "PatientID". A null column name makes this
		    // constructor throw NullPointerException.
		    CharacterIterator ci = new StringCharacterIterator(name);
			for (char c = ci.first(); c != CharacterIterator.DONE; c = ci.next()) {
			    if (Character.isLetterOrDigit(c))
			      col.append(c);
			}
			
			String methodName = null;
                        String sortMethodName = null;
			String displayMethodName = null;
			String tooltipTextMethodName = null;
			String columnHeaderName = null;
			String columnHeaderIconName = null;
			String columnHeaderRollOverIconName = null;
			// Used only when neither the configuration nor the display column gives a width.
			int width = 75;
			boolean isStatusColumn = false;
			boolean isStatusParameterColumn = false;
			boolean isPriorityColumn = false;
			boolean isNonPrimaryStatusColumn = false;
			boolean isIconOnlyColumn = false;
			String dimensionId = null;
			
			// Map each column name to the method names, column name, and column width, 
			// by looking up the names in the UIManager defaults
			
			//methodName
			String key = "WD.column.methodName." + col.toString();					
			if(UIManager.getDefaults().getString(key) != null){
				// Only configured names get a value and the rest stay null, so any getter
				// returning a method or icon name may return null.
				methodName = UIManager.getDefaults().getString(key.trim());
			}
			
			//dimId
			key = "WD.column.dimensionId." + col.toString();					
			if(UIManager.getDefaults().getString(key) != null){
				dimensionId = UIManager.getDefaults().getString(key.trim());
			}
			
                        //sortMethodName
                        key = "WD.column.sortMethodName." + col.toString();					
			if(UIManager.getDefaults().getString(key) != null){
				sortMethodName = UIManager.getDefaults().getString(key.trim());
			}
                        
			//displayMethodName
			key = "WD.column.displayMethodName." + col.toString();					
			if(UIManager.getDefaults().getString(key) != null){
				displayMethodName = UIManager.getDefaults().getString(key.trim());
			}
			
			//tooltipTextMethodName
			key = "WD.column.tooltipTextMethodName." + col.toString();	
			if(UIManager.getDefaults().getString(key) != null){
				tooltipTextMethodName = UIManager.getDefaults().getString(key.trim());
			}
			
			//column header
			key = "WD.column.columnHeaderName." + col.toString();					
			if(UIManager.getDefaults().getString(key) != null){
				// For PatientID the configured value is passed through CustomUILabels. For AgeSex
				// the configured value is ignored and the label is built from the localized sex
				// label.
				if((col.toString()).equals("PatientID") ){
					//use Patient ID or MRN 
					columnHeaderName = CustomUILabels.getLabel(UIManager.getDefaults().getString(key.trim())); 
				}else if(col.toString().trim().equals("AgeSex")){
					columnHeaderName = "Age / " + ClientDisplayUtils.getLabel("Management.Patient.Sex");
				}else if(UIManager.getDefaults().getString(key).startsWith("get")){
					// handle custom tag columns
					String aColumnHeaderName = UIManager.getDefaults().getString(key.trim());
					columnHeaderName = CustomTagConfigurationManager.getInstance()
							.retrieveDisplayNameForCustomTagColumn(aColumnHeaderName);
				}else{
					columnHeaderName = UIManager.getDefaults().getString(key.trim());
				}
                                //use mapped label if available
				if(nameMap != null && nameMap.containsKey(columnHeaderName)){
					columnHeaderName = nameMap.get(columnHeaderName);
				}
			}
			
			//width
			key = "WD.column.width." + col.toString();					
			if(UIManager.getDefaults().getString(key) != null){
                                    // A configured width that is not an integer throws
                                    // NumberFormatException out of createColumnMap; only the sort
                                    // index parse is caught.
                                    width = Integer.parseInt(UIManager.getDefaults().getString(key.trim()));
			}
			
			//a width set on the display column overrides the configured width
			if(columns[i].getWidth() != 0){
				width = columns[i].getWidth();
			}
			
			//is status column
			key = "WD.column.isStatusColumn." + col.toString();	
			// key is reused here to hold the looked-up value. Boolean.valueOf gives true only for
			// "true" in any case; any other text gives false.
			key = UIManager.getDefaults().getString(key);
			if(key != null){
				isStatusColumn = Boolean.valueOf(key.trim());
			}
			
			//is status parameter column
			key = "WD.column.isStatusParameterColumn." + col.toString();	
			key = UIManager.getDefaults().getString(key);
			if(key != null){
				isStatusParameterColumn = Boolean.valueOf(key.trim());
			}
			
			//is priority column
			key = "WD.column.isPriorityColumn." + col.toString();				    
			key = UIManager.getDefaults().getString(key);	
			if(key != null){
				isPriorityColumn = Boolean.valueOf(key.trim());
			}
			
			//is non primary status column
			key = "WD.column.isNonPrimaryStatusColumn." + col.toString();	
			key = UIManager.getDefaults().getString(key);
			if(key != null){
				isNonPrimaryStatusColumn = Boolean.valueOf(key.trim());
			}
			
			//is icon only column
			key = "WD.column.isIconOnlyColumn." + col.toString();				    
			key = UIManager.getDefaults().getString(key);	
			if(key != null){
				isIconOnlyColumn = Boolean.valueOf(key.trim());
			}
			
			//get column header icon
			if(isIconOnlyColumn){
				key = "WD.column.columnHeaderIcon." + col.toString();	
				if(UIManager.getDefaults().getString(key) != null && UIManager.getDefaults().getString(key).trim().length()>0){
					columnHeaderIconName = UIManager.getDefaults().getString(key.trim());
				}
				key = "WD.column.columnHeaderRollOverIcon." + col.toString();	
				if(UIManager.getDefaults().getString(key) != null && UIManager.getDefaults().getString(key).trim().length()>0){
					columnHeaderRollOverIconName = UIManager.getDefaults().getString(key.trim());
				}
			}
			
			Entry e = new Entry(name, methodName, sortMethodName, displayMethodName, tooltipTextMethodName, columnHeaderName, columnHeaderIconName, columnHeaderRollOverIconName, width, isStatusColumn,isStatusParameterColumn,
					isPriorityColumn,isNonPrimaryStatusColumn, isIconOnlyColumn, dimensionId);

			// place the column name at its numeric sort index; non-numeric indexes are ignored
                        String sortIndex = columns[i].getSortIndex();
			if (!StringUtils.isNullOrEmpty(sortIndex)) {
				try {
					int si = Integer.parseInt(sortIndex);
					// Pads the list with nulls up to the sort index, so indexes may be sparse or
					// arrive out of order. A later column with the same index replaces the earlier
					// name.
					while (sortOrderList.size() <= si) {
						sortOrderList.add(null);
					}
					sortOrderList.set(si, name);
				}
				catch (java.lang.NumberFormatException nfe) { }				
			}
			// Keys are the model index as a string, shifted down by the number of Acuity columns
			// skipped so far. This keeps the keys running from 0 to size()-1 without gaps, which
			// the index loops in getColumn and getColumnIndex depend on.
			colMap.put(String.valueOf(i - indexOffset), e);
		}

		// convert sort order list to string array 
		int cnt = 0;
		for (String sortCol : sortOrderList) {
			if (sortCol != null) {
				cnt++;
			}
		}		
		String[] sortCols = new String[cnt];
		cnt = 0;
		for (String sortCol : sortOrderList) {
			if (sortCol != null) {
				sortCols[cnt] = sortCol;
				cnt++;
			}
		}
		return new ColumnMap(colMap, sortCols);
	}

	/**
	 * Get the sort order
	 * @return array of sort columns from highest to lowest priority
	 */
	public String[] getSortOrder() {
	    // The internal array is returned, so changing its elements changes the order that later
	    // callers see.
	    return sortOrder;
	}
	
	/**
	 * Returns the number of columns in the map.
	 * @return the number of columns in the map.
	 */
	public int size() {
		return map.size();
	}
}
