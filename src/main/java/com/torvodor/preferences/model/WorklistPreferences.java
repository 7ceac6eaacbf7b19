/*
 * Reads and writes a compact text form of per-worklist display settings. Worklists are separated
 * by ';', each as 'id=' followed by comma-separated 'name:width[:sortIndex[:sortType]]' column
 * entries plus optional consolidatedView and blockviewmode entries. fromString parses that text
 * into WorklistPreferenceItem objects, and each item's toString rebuilds its own segment so the
 * outer toString can join them back. Sort settings are kept on an item as two parallel comma
 * lists, 'name@index' entries and sort types, which fromString fills, addSortColumn reorders and
 * toString matches back to columns by name.
 */
package com.torvodor.preferences.model;

import com.torvodor.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class WorklistPreferences {
	
	/**
	 * Items in parse order; set only through setWorklistPreference, which copies the given list,
	 * while the getter hands out this vector itself.
	 */
	private Vector<WorklistPreferenceItem> worklistPrefereceItems;
	/**
	 * Keys that fromString recognises case-insensitively and that the item toString writes back.
	 */
	private static final String CONSOLIDATEDVIEW = "consolidatedView";
	private static final String BLOCKVIEWMODE = "blockviewmode";
	private static Logger itsLogger = Logger.getLogger(WorklistPreferences.class);
	
	public Vector<WorklistPreferenceItem> getWorklistPreference() {
		return worklistPrefereceItems;
	}
	
	/**
	 * The cast makes the call resolve to the List overload; without it the call would pick this
	 * method again and recurse forever.
	 */
	public void setWorklistPreference(Vector<WorklistPreferenceItem> worklistPreference) {
		setWorklistPreference((List<WorklistPreferenceItem>)worklistPreference);
	}
	
	public void setWorklistPreference(List<WorklistPreferenceItem> worklistPreference) {
		this.worklistPrefereceItems = new Vector<WorklistPreferenceItem>(worklistPreference);
	}
	
	/**
	 * Returns null when no worklist segment parses or when any exception is raised, such as a
	 * non-numeric id or a null input; the exception is logged with the raw text.
	 */
	public static WorklistPreferences fromString(String strValue) {
		
		WorklistPreferences worklistPref = null;
		try {
			String[] worklists = strValue.split(";");
			//must have at least one worklist
			Vector<WorklistPreferenceItem> worklistPrefereceItems = new Vector<WorklistPreferenceItem>();
			for (String worklist : worklists) {
				//split the worklist id and its list of columns
				String[] idValues = worklist.split("=");
				// Segments without exactly one '=' are skipped silently.
				if (idValues.length == 2) {
					int id = Integer.parseInt(idValues[0]);
					Vector<String> columnNames = new Vector<String>();
					Vector<String> columnWidth = new Vector<String>();
					// Sort columns and types are built as parallel comma lists with one entry per
					// column, and a blank ' ' entry when the column has no sort index, so
					// positions stay aligned. For 'a:100:1:ascending,b:50' these become 'a@1, ,'
					// and 'ascending, ,'.
					StringBuilder aSortColumnName = new StringBuilder(); 
					StringBuilder aSortType = new StringBuilder();
					Boolean consolidateViewMode = null;
					Map<Integer, String> blockViewModeMap = new HashMap<Integer, String>();
						for (String item : idValues[1].split(",")) {
							String[] elements = item.split(":");
							// Items with no ':' value are ignored.
							if (elements.length > 1){
								//Split items into colName and colWidth or consolidateViewMode
								if(elements[0].equalsIgnoreCase(CONSOLIDATEDVIEW))
									consolidateViewMode = StringUtils.stringToBoolean(elements[1]);
								else if(elements[0].equalsIgnoreCase(BLOCKVIEWMODE))
								{
									// Block modes are read as 'blockId-view' pairs separated by
									// '#', so '3-grid#5-list' maps 3 to grid and 5 to list; pairs
									// without '-' are dropped.
									String []blockViewModeArray = elements[1].split("#");
									for(String blockViewMode: blockViewModeArray){
										String[] blockView = blockViewMode.split("-");
										if(blockView.length > 1)
											blockViewModeMap.put(Integer.parseInt(blockView[0]), blockView[1]);
									}
								}
								else
								{
									columnNames.add(elements[0]);
									columnWidth.add(elements[1]);
									//Split items into sort column name, sort column index and sort type
									if (elements.length > 2 ) {
										aSortColumnName.append(elements[0]);
										aSortColumnName.append("@");
										aSortColumnName.append(elements[2]);
										aSortColumnName.append(",");
										if(elements.length >3){
											// Any type other than exactly 'ascending' is stored as
											// descending.
											aSortType.append ("ascending".equals(elements[3]) ? "ascending,":"descending,");
										} else {
											// Sorted columns with no type keep a blank type entry.
											aSortType.append(" ,");
										}
									} else {
										aSortColumnName.append(" ,");
										aSortType.append(" ,");
									}
								}
							}
						}
					worklistPrefereceItems.add(new WorklistPreferenceItem(id, columnNames, columnWidth, aSortColumnName.toString(), aSortType.toString(), consolidateViewMode, blockViewModeMap));
				}
			}
			// Only a non-empty result creates a preferences object.
			if (!worklistPrefereceItems.isEmpty()) {
				worklistPref = new WorklistPreferences();
				worklistPref.setWorklistPreference(worklistPrefereceItems);
			}
		} catch (Exception e) {
			//default to nothing
			worklistPref = null;
			WorklistPreferences.itsLogger.warn("Exception parsing WorklistPreferences: " + strValue, e);
		}
		
		return worklistPref;
	}
	/**
	 * Joins each item's own text with ';', the reverse of the split in fromString.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for (WorklistPreferenceItem worklistItem : worklistPrefereceItems) {
			if (sb.length() > 0)
				sb.append(";");
			
			sb.append(worklistItem.toString());
		}
		
		return sb.toString();
	}
	
	
	
	
	/**
	 * Round-trip check: this input has no sort indexes, so the blank sort entries make the item
	 * toString write back only name:width and the text should match.
	 */
	public static void main(String[] args) {
		String prefValue = "1=col1:1,col2:2,col3:3;2=col1:3,col2:1,col3:2";
		WorklistPreferences pref = WorklistPreferences.fromString(prefValue);
		
		if (!prefValue.equals(pref.toString())) {
			System.out.println("Error: Unrepeatable serialization and deserialization");
		}
		
		
	}
	
	/**
	 * One worklist's columns, widths, sort settings, consolidated flag and block modes. Column
	 * names and widths are parallel vectors indexed together by toString.
	 */
	public static class WorklistPreferenceItem {
		
		public static final String ASCENDING = "ascending";
		public static final String DESCENDING = "descending";
		public static final String PRIMARY_SORT_VALUE = "1";
		public static final String COMMA_SEPARATOR = ",";
		private int worklistId;
		private Vector<String> ColumnName;
		private Vector<String> ColumnWidth;
		private String sortColumn;
		private String sortType;
		private Boolean consolidatedView;
		/**
		 * Keyed by block id; the constructor keeps the caller's map rather than copying it, and
		 * the field may be null until setBlockViewMode creates one.
		 */
		private Map<Integer,String> blockViewMode = null;
		
		
		public WorklistPreferenceItem(int theWorklistId, List<String> theColumnHeaderNames, List<String> theColumnHeaderWidth, String theSortColumn, String theSortType, Boolean theConsolidatedView, Map<Integer,String> theBlockViewMode) {
			
			this.worklistId = theWorklistId;
			this.ColumnName = new Vector<String>(theColumnHeaderNames);
			this.ColumnWidth = new Vector<String>(theColumnHeaderWidth);
			this.sortColumn = theSortColumn;
			this.sortType = theSortType;
			this.consolidatedView = theConsolidatedView;
			this.blockViewMode = theBlockViewMode;
		}
		
		/**
		 * Returns null for a block with no entry.
		 */
		public String getBlockViewMode(int blockid)
		{
			return blockViewMode.get(blockid);
		}
		
		public void setBlockViewMode(int blockid, String view )
		{
			if(this.blockViewMode == null)
			{
				this.blockViewMode = new HashMap<Integer,String>(); 
			}
			this.blockViewMode.put(blockid, view);
		}
		
		public Boolean isConsolidatedView() {
            return consolidatedView;
        }
		
		public void setConsolidatedView(Boolean view) {
            this.consolidatedView = view;
        }
		
		public int getWorklistId() {
			return worklistId;
		}
		
		public void setWorklistId(int theWorklistId) {
			this.worklistId = theWorklistId;
		}
		
		public Vector<String> getColumnHeaderNames() {
			return ColumnName;
		}
		
		public Vector<String> getColumnHeaderWidth() {
			return ColumnWidth;
		}
		
		public void setColumnHeaderNames(List<String> theColumnHeaderNames) {
			this.ColumnName = new Vector<String>(theColumnHeaderNames);
		}
		
		public void setColumnHeaderWidth(List<String> theColumnHeaderWidth) {
			this.ColumnWidth = new Vector<String>(theColumnHeaderWidth);
		}
		
		
		/**
		 * Writes 'id=' followed by each column's name:width, its sort index and type when found,
		 * then the consolidated flag and block modes.
		 */
		public String toString() {
			int defaultSort = 1; 
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<this.ColumnName.size(); i++) {
				if (sb.length() > 0)
					sb.append(WorklistPreferenceItem.COMMA_SEPARATOR);
				sb.append(this.ColumnName.get(i)).append(":").append(this.ColumnWidth.get(i));
				
				// Comma lists, as produced by fromString or by addSortColumn with more than one
				// column, are matched by position: the entry whose name equals this column
				// supplies the index, and the type at the same position is appended. A blank type
				// does not stop the search.
				if (this.sortColumn.contains(COMMA_SEPARATOR) && this.sortType.contains(COMMA_SEPARATOR)){
					String [] sortColumns = this.sortColumn.split(COMMA_SEPARATOR);
					String [] sortTypes = this.sortType.split(COMMA_SEPARATOR);
					if (sortColumns.length > 0){
						for (int j= 0; j < sortColumns.length; j++){
							String sortCol = sortColumns[j];
							if (!StringUtils.isNullOrEmpty(sortCol.trim())){
								String [] nameAndSort = sortCol.split("@");
								String sortColumnName = nameAndSort[0];
								String sortColumnIndex = nameAndSort[1];
								if (sortColumnName.equals(this.ColumnName.get(i))){
									sb.append(":").append(sortColumnIndex);
									if (!StringUtils.isNullOrEmpty(sortTypes[j].trim())){
										sb.append(":").append(sortTypes[j]);
										break;
									}	
								}
							}
						}
					}
				}else if (this.sortColumn.contains("@")){
					// A single 'name@index' entry without commas, as addSortColumn leaves when it
					// is the only sort column, pairs with the whole sortType string.
					String [] nameAndSort = this.sortColumn.split("@");
					String sortColumnName = nameAndSort[0];
					String sortColumnIndex = nameAndSort[1];
					if (!StringUtils.isNullOrEmpty(sortColumnName) && sortColumnName.equals(this.ColumnName.get(i))){
						sb.append(":").append(sortColumnIndex);
						if (!StringUtils.isNullOrEmpty(this.sortType)){
							sb.append(":").append(this.sortType);
						}
					}
				}else if (!StringUtils.isNullOrEmpty(this.sortColumn) && this.sortColumn.equals(this.ColumnName.get(i))) {
					// A plain column name with no '@' gets a running index starting at 1.
					sb.append(":").append( Integer.toString(defaultSort));
					defaultSort++;
					if (!StringUtils.isNullOrEmpty(this.sortType)){
						sb.append(":").append(this.sortType);
					}
				}
			}
			if (this.consolidatedView != null) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(CONSOLIDATEDVIEW).append(":").append(this.consolidatedView);
            }
			// Block entries come out in the map's iteration order, joined by '#' as fromString
			// expects.
			if (this.blockViewMode != null && !this.blockViewMode.isEmpty()) {
                if (sb.length() > 0)
                    sb.append(",");
                StringBuilder blockList = new StringBuilder();
                for(Iterator<Integer> iterator = this.blockViewMode.keySet().iterator(); iterator.hasNext();){
                	Integer blockID = iterator.next();
                	String blockView = blockID + "-" + this.blockViewMode.get(blockID);
                    blockList.append(blockView);
                    if(iterator.hasNext())
                    	blockList.append("#");
                }
                sb.append(BLOCKVIEWMODE).append(":").append(blockList.toString());
            }
			
			// The id prefix is added only when something was written, so an item with no columns
			// and no flags gives an empty string.
			if (sb.length() > 0)
				sb.insert(0, this.worklistId+"=");

			return sb.toString();
		}

		public String getSortColumn() {
			return sortColumn;
		}
		
		/**
		 * Makes columnName the primary sort with index 1 and the given type. It then appends the
		 * other existing sort entries with renumbered indexes, dropping any entry with an empty
		 * name and any earlier entry for the same column, together with its type.
		 */
		public void addSortColumn(String columnName, String sortTypeName){
			StringBuilder columnsBuilder = new StringBuilder().append(columnName).append("@").append( WorklistPreferenceItem.PRIMARY_SORT_VALUE);
			StringBuilder sortTypesBuilder = new StringBuilder().append( sortTypeName);
			
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("Adding column: " + columnName + "; sort type: " + sortTypeName);
			}
			
			if (!StringUtils.isNullOrEmpty(this.sortColumn) && !StringUtils.isNullOrEmpty(this.sortType)){
				String [] existingCols = this.sortColumn.split(WorklistPreferenceItem.COMMA_SEPARATOR);
				String [] existingTypes = this.sortType.split(WorklistPreferenceItem.COMMA_SEPARATOR);
				
				if (existingCols.length != existingTypes.length) {
					itsLogger.warn("Mismatch detected between number of sort columns defined vs. their associated types.  Columns: " + existingCols.length + "; types: " + existingTypes.length);
				}
				
				// Stays at MAX_VALUE when the column is new, so every existing index is shifted up
				// by one.
				int indexRemoved = Integer.MAX_VALUE;
				
				//Check if the column is already defined and find its index
				for (String col : existingCols) {
					String[] tokens = col.split("@");
					if (columnName.equals(tokens[0])) {
						if (tokens.length != 1) {
							indexRemoved = Integer.parseInt(tokens[1]);
							if (itsLogger.isDebugEnabled()) {
								itsLogger.debug("Column already exist and will be moved forward.  Index: " + indexRemoved);
							}
							break;
						} else {
							itsLogger.debug("Column already exist but the index is unknown: " + tokens[0]);
						}
					}
				}
				
				for (int i = 0; i < existingCols.length; i++) {
					String[] tokens = existingCols[i].split("@");
					
					if (StringUtils.isNullOrEmpty(tokens[0])) {
						itsLogger.debug("Skipped adding an empty column.");
					} else if (columnName.equals(tokens[0])) {
						itsLogger.debug("Skipped an existing column that matches the newly added primary sort column.");
					} else {
						// Entries without an index count as 1. For 'a@1,b@2,c@3' and adding b,
						// indexRemoved is 2: a becomes 2 and c keeps 3, giving 'b@1,a@2,c@3'.
						// Adding a new x instead gives 'x@1,a@2,b@3,c@4'.
						int originalColIndex = 1;
						
						if (tokens.length > 1) {
							originalColIndex = Integer.parseInt(tokens[1]);
						} else {
							itsLogger.debug("Existing column has no index:" + tokens[0]);
						}
						
						//Reorganize the list
						//-- the index is increased by one only when it is smaller than the index of the moved column
						columnsBuilder.append(WorklistPreferenceItem.COMMA_SEPARATOR).append( tokens[0] + "@" + (originalColIndex<indexRemoved?(originalColIndex+1):originalColIndex));
						
						// Types are taken at the same position i, so they stay aligned with the
						// columns that are kept.
						if (i < existingTypes.length) {
							sortTypesBuilder.append(WorklistPreferenceItem.COMMA_SEPARATOR).append( existingTypes[i]);
						} else {
							itsLogger.warn("Unable to identify sort type at index " + i + " because of the mismatch above.");
							//for instance, 2 columns [a1@1, a2@2]  and 1 sort type [ascending], where the 2nd sort type is NULL
							//Pick up ascending as the default 
							sortTypesBuilder.append(WorklistPreferenceItem.COMMA_SEPARATOR).append( WorklistPreferenceItem.ASCENDING);
						}
					}
				}
			}
			
			// With no existing sort settings the result is a single entry such as 'col@1' with
			// 'ascending', which toString handles through its '@' branch.
			this.sortColumn = columnsBuilder.toString();
			this.sortType = sortTypesBuilder.toString();
		}
	
		public String getSortType() {
			return sortType;
		}
		
	}
}
