/*
 * Builds and drives the header row of a worklist. setColumnHeaders clears the row and rebuilds it
 * from the owner's column map: a leading "Actions" header, then one header per column that has a
 * display name. It marks the sorted column with an arrow, sums the widths, and builds the hidden
 * editable-column panel from column names gathered from server properties, custom tags and
 * workflow status dimensions. A header button action posts a sort task to the owner's updater pool
 * and stores the sort in the worklist preferences. Edits to filter text build a
 * FilterWorklistEntry and post a filter task. A right mouse press swaps the header row for the
 * edit panel, and refreshUI swaps it back. The query methods read fButtonGroup and
 * columnHeaderList, so they expect setColumnHeaders to have run with a non-empty column map.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.data.FilterWorklistEntry;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.util.ColumnMap;
import com.torvodor.client.worklist.display.util.StatusMap;
import com.torvodor.client.worklist.display.widget.ColumnHeader.ColumnHeaderButton;
import com.torvodor.client.worklist.display.widget.ColumnHeader.ColumnHeaderButtonModel;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.WorklistPreferences;
import com.torvodor.preferences.model.WorklistPreferences.WorklistPreferenceItem;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.worklist.definition.DisplayColumn;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Serves as its own action, mouse and document listener: it passes itself twice into every
 * ColumnHeader it builds, and it registers for mouse presses on the panel and on each header
 * button.
 */
public class ColumnHeaders extends JPanel implements ActionListener, MouseListener, DocumentListener{
	/**
	 * Sort-direction marks set as the label icon of the sorted header button; the other buttons
	 * get a null icon.
	 */
	private final static ImageIcon UP_ARROW = ImageLoader.getImageIcon("ascendingArrowIcon.png");
	private final static ImageIcon DOWN_ARROW = ImageLoader.getImageIcon("descendingArrowIcon.png");
	private final static Logger itsLogger = Logger.getLogger(ColumnHeaders.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Holds every header button, including Actions, in the order they were added. It is null until
	 * a non-empty column map is loaded and is set back to null by removeAllColumnHeaders.
	 */
	private ButtonGroup fButtonGroup;
	private WorklistDisplay itsOwner;
	/**
	 * Total pixel width of the header row, recomputed by setColumnHeaders and returned by
	 * getTotalWidth.
	 */
	private int itsWidth;
	private StatusMap itsStatusMap;
	private static final int BETWEEN_BUTTONS_GAP = 1;
	private static final String ACTION_COLUMN_HEADER = "Actions";
	/**
	 * Headers keyed by column name, except that icon-only columns are keyed by their 1-based
	 * position as a string and the first header is keyed "Actions". Filter entries use the same
	 * keys.
	 */
	private HashMap<String,ColumnHeader> columnHeaderList;

	/**
	 * Replaced on every rebuild with a non-empty column map; it stays hidden until a right mouse
	 * press shows it in place of itsColumnHeader.
	 */
	private CustomWorklistEditableColumnHeaderPanel itsCustomWorklistEditableColumnHeaderPanel = null;
	/**
	 * Inner panel that holds the header widgets, so the whole row can be hidden while the edit
	 * panel is shown.
	 */
	private JPanel itsColumnHeader = null;
	/**
	 * Read once in the constructor from the "enableColumnFiltering" preference, with a default of
	 * true. It is passed to every header and gates fillFilterWorklist.
	 */
	private Boolean itsEnabledColumnFilter;
	/**
	 * Saved filter that is written back into the text fields by createEditableColumnHeader and
	 * refreshUI. setColumnHeaders clears it after applying it once.
	 */
	private FilterWorklistEntry itsFilterWorklistEntry;

	private List<String> itsAllColumnsList;
	private List<String> itsVisibleColumnsList;
	private Map<String,Dimension> itsColumnSizeMap;
	private Map<String,String> itsCustomTagMap;
	/**
	 * Column name of the header last shown as sorted or last clicked; getSelectedColumnName may
	 * replace it with the alias-map spelling.
	 */
	private String itsColumnNameColumnName;
	/**
	 * Last entry built by fillFilterWorklist; clearAllFilters uses its keys to know which text
	 * fields to empty.
	 */
	private FilterWorklistEntry itsRemovedFilterWorklistEntry;
	public ColumnHeaders(WorklistDisplay theOwner) {
		// Left-aligned flow with a 1-pixel horizontal gap and no vertical gap; the inner header
		// panel below uses the same layout.
		super(new FlowLayout(FlowLayout.LEFT, BETWEEN_BUTTONS_GAP, 0));
		itsEnabledColumnFilter = PreferenceManager.getInstance().getPreferenceAsBoolean("enableColumnFiltering", true);
		itsColumnHeader = WidgetFactory.getInstance().getJPanel(new FlowLayout(FlowLayout.LEFT, BETWEEN_BUTTONS_GAP, 0));
		setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
		fButtonGroup = null;
		itsOwner = theOwner;
		// Listening on the panel itself lets a right press on empty header space open the edit
		// panel, not only a press on a button.
		this.addMouseListener(this);
	}
	
	/**
	 * Loads a header icon from the server by appending "/images/rtwl/columnHeaderIcons/" and the
	 * icon name to the root URL. A null or blank root returns null without any request. Any
	 * exception while building the URL or icon is logged and also returns null.
	 */
	private ImageIcon getIcon(String iconName, String theRootServerURL){
		URL url = null;
		ImageIcon icon = null;
		if (theRootServerURL != null && theRootServerURL.trim().length()!=0){
			try {
				url = new URL(theRootServerURL+"/images/rtwl/columnHeaderIcons/"+iconName);
				icon = new ImageIcon(url);
			}
			catch (Exception e) {
				itsLogger.error("Could not load Column Header icon from remote site url="+theRootServerURL+"/images/rtwl/columnHeaderIcons/"+iconName, e);
				icon = null;
			}
		}
		return icon;
	}
	
	/**
	 * Rebuilds the whole header row. It must run before the query methods, since they depend on
	 * fButtonGroup and columnHeaderList.
	 */
	public void setColumnHeaders(WorklistDisplay worklistDisplay, int theTotalButtons, String theSortColumnName, CustomWorklistEditableColumnHeaderPanel.ColumnResizeEventListener theColumnResizeEventListener) {
		this.itsStatusMap = worklistDisplay.getStatusMap();
		columnHeaderList = new HashMap<String,ColumnHeader>();
		this.itsWidth = 0;
		itsColumnHeader.setVisible(true);
		// Clears the old children and the old button group before the new headers are added;
		// otherwise stale buttons would stay in the row and in the group.
		removeAllColumnHeaders();
		String aSizeText = "WD.inset.size";
		aSizeText = UIManager.getDefaults().getString(aSizeText);

		// The width of the Actions area depends on the number of row buttons. For example, 3
		// buttons give 46 + 3*30 = 136 pixels, and this is the starting value of itsWidth.
		int anOffsetWidth = 46 + theTotalButtons * 30;
		itsWidth += anOffsetWidth;
		int aHeaderHeight = 20;
		// Get header height from UI settings.
		aSizeText = "WD.size.columnheader.height";
		aSizeText = UIManager.getDefaults().getString(aSizeText);
		// The UI default overrides the 20-pixel height and must parse as an int.
		if (aSizeText != null)
			aHeaderHeight = Integer.parseInt(aSizeText);
		
		ColumnMap columnMap = worklistDisplay.getColumnMap();
		DisplayInfo displayInfo = worklistDisplay.getDisplayInfo();
		String serverURL = worklistDisplay.getOwner().getServerURL();
				
		ColumnHeader header;
		// With an empty column map the row stays empty, fButtonGroup stays null, and the edit
		// panel and saved filter are left unchanged.
		if (columnMap.size() > 0) {
			fButtonGroup = new ButtonGroup();
			//this is column header to show hide the edit column panel,its column name is actions - so columnindex is 0
			header = new ColumnHeader("Actions","   Actions",0,anOffsetWidth,aHeaderHeight,null,null,this,this,itsEnabledColumnFilter);
			header.setName("ColumnHeader");
			fButtonGroup.add(header.getButton());
			columnHeaderList.put(header.getColumnName(), header);
			itsColumnHeader.add(header);
			header.getButton().addMouseListener(this);
			StringBuilder aWarningMessageBuilder = null;
			boolean ascending = true;
			int aLength = columnMap.size();
			for (int i = 0; i<aLength; i++) {
				
				// After the loop, ascending holds the direction of the last column in the map, and
				// that value is what the edit panel receives.
				ascending=displayInfo.getAscending(i);
				String aColumnHeaderName = columnMap.getColumnHeaderName(i);
				String aColumnName = columnMap.getName(i);
				// Columns without a display name get no header. Their names are collected into one
				// warning instead.
				if (!StringUtils.isNullOrEmpty(aColumnHeaderName)) {
					String anIconName = columnMap.getColumnHeaderIconName(i);
					ImageIcon anIcon = getIcon(anIconName, serverURL);
					String anRollOverIconName = columnMap.getColumnHeaderRollOverIconName(i);
					ImageIcon anRollOverIcon = getIcon(anRollOverIconName, serverURL);
					
					int aHeaderWidth = columnMap.getWidth(i)-1;

					boolean isIconOnlyColumn = columnMap.isIconOnlyColumn(i);
					if(isIconOnlyColumn){
						header = new ColumnHeader(aColumnName, i+1,aHeaderWidth,aHeaderHeight,anIcon,anRollOverIcon,this,this,itsEnabledColumnFilter);
					}else{
						header = new ColumnHeader(aColumnName,aColumnHeaderName,i+1,aHeaderWidth,aHeaderHeight,anIcon,anRollOverIcon,this,this,itsEnabledColumnFilter);
					}
					String sortName = columnMap.getColumnHeaderName(i);
					// The sort column is matched against the header name, trimmed and ignoring
					// case. Only a match is selected with its direction and shown with an arrow.
					if(sortName!=null && theSortColumnName!=null)
						if(theSortColumnName.trim().equalsIgnoreCase(sortName.trim())){
							header.getButton().setSelected(true,ascending);
							itsColumnNameColumnName = aColumnName;
							if(ascending)
								header.getButton().setLabelIcon(UP_ARROW);
							else
								header.getButton().setLabelIcon(DOWN_ARROW);
						}
					fButtonGroup.add(header.getButton());
					// Icon-only columns have no usable display name, so their index is used as the
					// key. The third map column (i = 2) is stored under "3".
					columnHeaderList.put((isIconOnlyColumn ? String.valueOf(i+1) : header.getColumnName()), header);
					itsColumnHeader.add(header);
					itsWidth += aHeaderWidth+BETWEEN_BUTTONS_GAP;
					header.getButton().addMouseListener(this);

				}else{
					if(aWarningMessageBuilder == null){
						aWarningMessageBuilder = new StringBuilder();
						aWarningMessageBuilder.append("Some Columns (");
					}
					aWarningMessageBuilder.append("'");
					aWarningMessageBuilder.append(aColumnName);
					aWarningMessageBuilder.append("',");
					itsLogger.error("The Column Display Name for"+aColumnName+"has been modified in WorkFlow status dimension Tab in the Management Page. Hence the Column display name is corrupted."+
					"Please add the modified column name again to the worklist selected Columns to display in the worklist column headers.");
				}
			}
			if(aWarningMessageBuilder != null){
				// The warning is shown only when the owner's owner is a RealTimeStudyListPanel;
				// otherwise only the log entries remain. For columns X and Y the text reads "Some
				// Columns ('X','Y') might be missing or corrupted...".
				JPanel aPanel = worklistDisplay.getOwner().getOwner();
				if(aPanel instanceof RealTimeStudyListPanel){
					String aWarningMessage = aWarningMessageBuilder.toString().substring(0, aWarningMessageBuilder.length()-1);
					((RealTimeStudyListPanel)aPanel).showWarningMessage(aWarningMessage + ") might be missing or corrupted. Please check the log files for more details.");
				}
			}
			// The inner panel is added only after all headers are in it, so the row appears
			// complete.
			add(itsColumnHeader);
			
			int aWorklistID = displayInfo.getWorklistId();
			createEditableColumnHeader(columnMap,anOffsetWidth,serverURL,theColumnResizeEventListener,aWorklistID,ascending, worklistDisplay);
			// The saved filter was already written into the new fields inside
			// createEditableColumnHeader, so it is applied once and then dropped.
			itsFilterWorklistEntry = null;
		}	
	}
	/*
	 * this method will create custom column edit header.
	 * this header will contain all field to be display in worklist with description,actions,etc
	 */
	private void createEditableColumnHeader(ColumnMap theColumnMap,int theAnOffsetWidth,String theRootURL,CustomWorklistEditableColumnHeaderPanel.ColumnResizeEventListener theColumnResizeEventListener,int theWorklistID,boolean ascending, WorklistDisplay worklistDisplay) {

		//create data for the column it will contain list of visible column and column which are not visiable

		itsAllColumnsList = new Vector<String>();
		// These collections are recreated on every rebuild and handed to the new edit panel.
		itsVisibleColumnsList = new Vector<String>();
		itsColumnSizeMap = new HashMap<String,Dimension>();
		itsCustomTagMap = new HashMap<String,String>();
		if(itsCustomWorklistEditableColumnHeaderPanel!=null)
			if (theWorklistID!=itsCustomWorklistEditableColumnHeaderPanel.getWorklistId())
				itsFilterWorklistEntry = null;
		// The visible columns must be collected before the available columns, and the available
		// columns before the icon and alias maps, because those maps iterate itsAllColumnsList.
		initData(theColumnMap,theAnOffsetWidth);

		//load the default columns from the server configuration
		loadDefaultAvailableColumns();

		//load the icon for the column
		Map<String,Icon> aColumnIconsMap = loadColumnIconMap(theRootURL);

		//load window name vs column name mapping
		Map<String,String> aColumnAliasesName = loadColumnsAliasesMap();

		//create the editable column header panel
		itsCustomWorklistEditableColumnHeaderPanel = new CustomWorklistEditableColumnHeaderPanel(itsAllColumnsList,itsVisibleColumnsList,itsColumnSizeMap,aColumnIconsMap,aColumnAliasesName,theRootURL,theColumnResizeEventListener,theColumnMap.getSortOrder(),theWorklistID,ascending,worklistDisplay,this);
		itsCustomWorklistEditableColumnHeaderPanel.setName("Panel_CustomWorklistEditableColumnsHeaderPanel");
		itsCustomWorklistEditableColumnHeaderPanel.setVisible(false);

		// Restores the saved filter, which may be null, into the new text fields and always posts
		// a filter task.
		populateFilterTextFields(itsFilterWorklistEntry);
	}

	/*
	 * this method will add the visible columns from the Column Map to the visible column list
	 * column size Map contains column name and its width
	 */
	private void initData(ColumnMap theColumnMap,int theOffsetWidth){
		// Lists Actions first with the offset width, then every mapped column with its full map
		// width and a fixed height of 30.
		if((itsVisibleColumnsList == null) || (itsColumnSizeMap == null))
			return;
		itsVisibleColumnsList.add(ColumnHeaders.ACTION_COLUMN_HEADER);
		itsColumnSizeMap.put(ColumnHeaders.ACTION_COLUMN_HEADER, new Dimension(theOffsetWidth,30));
		//load the default column and header height 
		for(int anIndex = 0; anIndex < theColumnMap.size() ; anIndex++){
			String aColumnName = theColumnMap.getName(anIndex);
			// Names ending in "Only" (icon-only columns) are kept as they are; every other column
			// is listed under its trimmed header name, and columns with a null header name are
			// skipped.
			if(!aColumnName.endsWith("Only")){
				aColumnName = theColumnMap.getColumnHeaderName(anIndex);
			}
			if(aColumnName != null){
				itsColumnSizeMap.put(aColumnName.trim(), new Dimension(theColumnMap.getWidth(anIndex),30));
				itsVisibleColumnsList.add(aColumnName.trim());
			}

		}			
	}
	/*
	 * this method will load all available columns into the all columns list i.e. itsAllColumnsList
	 * we are using server configuration to get the list of all available columns
	 * all column property name is 'Torvodor.RealTimeStudyList.AllColumns'
	 */
	private void loadDefaultAvailableColumns(){
		//we will load the default all columns
		if(itsAllColumnsList == null)
			return;
		// Reads a comma-separated list. An unset property gives no tokens, so only custom tags and
		// status dimensions are added.
		String aServerProperty = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.RealTimeStudyList.AllColumns", "");
		StringTokenizer aToken = new StringTokenizer(aServerProperty, ",");
		while (aToken.hasMoreTokens()) {
			String aNextToken = aToken.nextToken().trim();
			// "Acuity" is added only when the server configuration's isRadStreamEnabled flag is
			// on; every other token is added trimmed.
			if("Acuity".equalsIgnoreCase(aNextToken.trim())){
				if(PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled()){
					itsAllColumnsList.add(aNextToken);
				}
			}else
				itsAllColumnsList.add(aNextToken);


		}

		//load the custom tag values also
		loadCustomTagValues();


		//load the status dimension
		loadStatusDimension();
	}
	/**
	 * Maps every available column to its icon. Columns that are not icon-only map to null.
	 */
	private Map<String,Icon> loadColumnIconMap(String theRootURL) {
		Map<String,Icon> theColumnIcons = new HashMap<String,Icon>();
		if(itsAllColumnsList == null)
			return theColumnIcons;
		for (String columnName : itsAllColumnsList) {
			Icon aCoumnIcon = getcolumnHeaderIcon(columnName,theRootURL);
			theColumnIcons.put(columnName, aCoumnIcon);
		}
		return theColumnIcons;
	}
	/*
	 * this method will return the icon object which will be set to button
	 */
	private Icon getcolumnHeaderIcon(String theString,String theRootURL){
		boolean isIconOnlyColumn = false;
		String aColumnHeaderIconName = "";
		ImageIcon aIcon = null;
		// A column counts as icon-only only when the UI default
		// "WD.column.isIconOnlyColumn.<name>" reads "true", ignoring case; otherwise the method
		// returns null.
		String aString = "WD.column.isIconOnlyColumn."+theString;
		aString = UIManager.getDefaults().getString(aString);
		if(aString != null)
			isIconOnlyColumn =  Boolean.valueOf(aString.trim());
		if(isIconOnlyColumn){
			aString = "WD.column.columnHeaderIcon."+theString;
			// The icon file name comes from the UI default "WD.column.columnHeaderIcon.<name>"
			// when that default is not blank.
			if(UIManager.getDefaults().getString(aString)!=null && UIManager.getDefaults().getString(aString).trim().length()>0)
				aColumnHeaderIconName = UIManager.getDefaults().getString(aString.trim());
			aIcon = getIcon(aColumnHeaderIconName, theRootURL);
		}
		return aIcon;
	}
	private void loadCustomTagValues(){
		if((itsCustomTagMap == null) || (itsAllColumnsList == null))
			return;
		// Replaces the field with the manager's map of tag keys to display names. The display
		// names become available columns. A null map leaves no tags to match later.
		itsCustomTagMap = CustomTagConfigurationManager.getInstance().getCustomTagDisplayName();
		if(itsCustomTagMap!=null)
			itsAllColumnsList.addAll(itsCustomTagMap.values());
	}
	private void loadStatusDimension(){
		if(itsAllColumnsList == null)
			return;
		// Each dimension adds three columns. For example, "Read" adds "Read", "ReadIconOnly" and
		// "ReadParameter".
		List<String> aWorkflowStatusDimension = WorkflowStatusManager.getInstance().getWorkflowStatusDimensionNames();
		if(aWorkflowStatusDimension != null){
			for(String aStatusDimensionName:aWorkflowStatusDimension){
				itsAllColumnsList.add(aStatusDimensionName.trim());
				itsAllColumnsList.add(aStatusDimensionName.trim()+"IconOnly");
				itsAllColumnsList.add(aStatusDimensionName.trim()+"Parameter");
			}
		}	
	}
	/**
	 * Maps each available column to its display alias. Custom tag display names are first turned
	 * back into their tag keys. A later column with the same key overwrites an earlier one.
	 */
	private Map<String,String> loadColumnsAliasesMap(){
		Map<String,String> itsWorklistColumnsAliasesMap = new HashMap<String,String>();
		if(itsAllColumnsList == null)
			return itsWorklistColumnsAliasesMap;
		//this is used to get exact window name and which is map to column name e.g MRID =>Patient ID
		String aColumnAliasesName = "";
		String aCustomTagValue = null;
		for(int anIndex=0;anIndex<itsAllColumnsList.size();anIndex++){
			String theColumnName = itsAllColumnsList.get(anIndex);
			aCustomTagValue = isCustomTagAvaliable(theColumnName);
			if(aCustomTagValue != null)
				theColumnName = aCustomTagValue;

			aColumnAliasesName = columnHeaderMapName(theColumnName);
			// Icon-only names get "IconOnly" added to the alias and their spaces removed from the
			// key, matching the space-free names used elsewhere.
			if(theColumnName.endsWith("Only")){
				aColumnAliasesName = aColumnAliasesName.trim()+"IconOnly";
				theColumnName = theColumnName.trim().replace(" ", "");
			}

			itsWorklistColumnsAliasesMap.put(theColumnName.trim(), aColumnAliasesName.trim());

		}
		//this is added for the column Procedure vs Study Description
		itsWorklistColumnsAliasesMap.put("Procedure", "Study Description");
		itsWorklistColumnsAliasesMap.put("Age / Sex", "Age / "+ClientDisplayUtils.getLabel("Management.Patient.Sex"));
		return itsWorklistColumnsAliasesMap;
	}
	
	/**
	 * Reverse lookup in the custom tag map: returns the key of the first entry whose display name
	 * matches, ignoring case. It returns null when nothing matches or the map is null. HashMap
	 * order decides which key wins if two names match.
	 */
	private String isCustomTagAvaliable(String theString){ 
		if(itsCustomTagMap != null){
			for (Entry<String, String> aEntrySet : itsCustomTagMap.entrySet()) {
				if(aEntrySet.getValue().equalsIgnoreCase(theString))
					return aEntrySet.getKey();
			}		
		}
		return null;

	}

	
	  /**
	   * Keeps only letters and digits to build the UI-default key; for example, "Age / Sex" looks
	   * up "WD.column.columnHeaderName.AgeSex".
	   */
	  private String columnHeaderMapName(String theString) {
		String aHeaderName = "";
		try 
		  {   
		        StringBuilder aColumn = new StringBuilder();
		        char[] aCharArray = theString.toCharArray();
		        for(char aChar : aCharArray){
		                if(Character.isLetterOrDigit(aChar)){
		                        aColumn.append(aChar);
		                }
		        }
		   String aName = "WD.column.columnHeaderName."+aColumn.toString();
		   String aColumnHeaderName = UIManager.getDefaults().getString(aName.trim());
		   // The patient ID header goes through CustomUILabels. Any other non-empty value that
		   // starts with "get" is resolved through the custom tag manager; all other values are
		   // used as they are.
		   if(aColumn.toString().trim().equals("PatientID")){ 
			   aHeaderName = CustomUILabels.getLabel(aColumnHeaderName);
		   }
		   else if(!StringUtils.isNullOrEmpty(aColumnHeaderName)){
			   aHeaderName = aColumnHeaderName.startsWith("get")? CustomTagConfigurationManager.getInstance().retrieveDisplayNameForCustomTagColumn(aColumnHeaderName):aColumnHeaderName;
		   }
		  }
		   catch(Exception x)
		   {
			   itsLogger.error("exception ",x);
		   }
		  // Any exception or null result gives an empty alias.
		  return aHeaderName != null ? aHeaderName : "";

	   
	}
	  
	public int getTotalWidth() {
		return itsWidth;
	}

	/**
	 * Copies the group's buttons into a list first, so each can be removed from the group without
	 * changing the group while it is being enumerated.
	 */
	private void removeAllColumnHeaders() {
		this.removeAll();
		itsColumnHeader.removeAll();

		List aButtonList = new LinkedList();
		if (fButtonGroup != null) {

			Enumeration e = fButtonGroup.getElements();  
			while (e.hasMoreElements()) {
				aButtonList.add((AbstractButton)e.nextElement());
			}
			ListIterator iter = aButtonList.listIterator();
			while(iter.hasNext()) {
				AbstractButton ab = (AbstractButton)iter.next();
				fButtonGroup.remove(ab);
				ab.removeActionListener(this);
			}
			fButtonGroup = null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Reorder the list based on which column header is selected.
		if(e.getSource() instanceof ColumnHeaderButton && fButtonGroup != null){

				Enumeration<AbstractButton> aButtons = fButtonGroup.getElements();  
				while (aButtons.hasMoreElements()) {
					final ColumnHeaderButton anAbstractButton = (ColumnHeaderButton)aButtons.nextElement(); 

					ButtonModel aButtonModel = anAbstractButton.getModel(); 
					if ( aButtonModel instanceof ColumnHeaderButtonModel ) {
						final ColumnHeaderButtonModel chbm = (ColumnHeaderButtonModel)anAbstractButton.getModel();
						// The selected button sorts and every other button loses its arrow. The
						// click is expected to have selected the clicked button through the
						// group's model.
						if ( anAbstractButton.isSelected() ) {
							try {
								//remember the name of the sorted column
								itsColumnNameColumnName = anAbstractButton.getName();
								// The sort and the preference update run on the owner's updater
								// pool. That pool's execute declares InterruptedException, which
								// is caught below and logged.
								itsOwner.getUpdaterThreadPool().execute(new Runnable() {
									@Override
									public void run() {
										if (itsOwner != null) {
											// Subtracts one to undo the Actions offset, turning
											// the header index back into the 0-based column map
											// index.
											int[] sortColumnIndexes = { anAbstractButton.getColumnIndex()-1 };
											itsOwner.setSortColumnIndexes(sortColumnIndexes, chbm.isSortAscending() );
											anAbstractButton.setLabelIcon(chbm.isSortAscending() ? UP_ARROW : DOWN_ARROW);
											itsOwner.getOwner().getOwner();
											// Preferences are written only when the edit panel has
											// a worklist id other than -1.
											if(itsCustomWorklistEditableColumnHeaderPanel.getWorklistId()!=-1){
												//getting instance of preferencemanager
												PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
												//getting WorklistPreference from the preferencemanager
												WorklistPreferences aWorklistPreferences = aPreferenceManager.getWorklistPreferences();
												Vector<WorklistPreferenceItem> aWorklistPreference = null;
												//getting the sorting type
												String aSortType = chbm.isSortAscending()?"ascending":"descending";
												//getting column name of type string
												String aSortColumn = anAbstractButton.getName().trim();
												//decide for the vector
												boolean isWorklistFound = false;
												if(aWorklistPreferences!=null){
													aWorklistPreference = aWorklistPreferences.getWorklistPreference();
													if(aWorklistPreference!=null){
														// When an item for this worklist already exists,
														// only its sort column and direction are updated.
														for(WorklistPreferenceItem aWorklistPreferenceValue:aWorklistPreference){
															if(aWorklistPreferenceValue.getWorklistId()==itsCustomWorklistEditableColumnHeaderPanel.getWorklistId()){
																aWorklistPreferenceValue.addSortColumn(aSortColumn, aSortType);
																isWorklistFound = true;
																break;
															}
														}
													}
												}
												//adding into the preferencemap
												if(!isWorklistFound){
													// With no matching item, a new item records every
													// header button except Actions by name and current
													// pixel width, together with this sort.
													Vector<String> aColumnNames = new Vector<String>();
													Vector<String> aColumnWidths = new Vector<String>();
													if(itsCustomWorklistEditableColumnHeaderPanel.getWorklistId()!=-1){
														Enumeration<AbstractButton> aButtons = fButtonGroup.getElements();
														while (aButtons.hasMoreElements()) {
															ColumnHeaderButton anAbstractButton = (ColumnHeaderButton)aButtons.nextElement();
															if(!"Actions".equalsIgnoreCase(anAbstractButton.getName())){
																aColumnNames.add(anAbstractButton.getName());
																aColumnWidths.add(String.valueOf(anAbstractButton.getWidth()));
															}
														}
													}
													else{
														List<DisplayColumn> aDisplayQWLColumns = RealTimeStudyListPanel.getDefaultQWLDisplayColumns();
														if (!(aDisplayQWLColumns==null || aDisplayQWLColumns.isEmpty())){
															for(DisplayColumn aDisplayColumn:aDisplayQWLColumns){
																aColumnNames.add(aDisplayColumn.getName());
																aColumnWidths.add(String.valueOf(aDisplayColumn.getWidth()));
															}
														}
													}
													if(aWorklistPreferences == null)
														aWorklistPreferences = new WorklistPreferences();
													if(aWorklistPreference == null)
														aWorklistPreference = new Vector<WorklistPreferenceItem>();
													aWorklistPreference.add(new WorklistPreferenceItem(itsCustomWorklistEditableColumnHeaderPanel.getWorklistId(),aColumnNames,aColumnWidths,aSortColumn,aSortType,null,null));
													aWorklistPreferences.setWorklistPreference(aWorklistPreference);
												}
												// The whole preference set is saved again as a
												// string under "worklistPreferences" after either
												// path.
												aPreferenceManager.setPreference("worklistPreferences",aWorklistPreferences.toString());
											}
											// A click on the Actions header also sorts the date
											// folder views in the same direction.
											if("Actions".equalsIgnoreCase(anAbstractButton.getColumnName().trim()))
												itsOwner.sortDateFolderViews(chbm.isSortAscending());													
										}
									}
								});
							}
							catch (InterruptedException ie) {
								itsLogger.error("ColumnHeaders.actionPerformed",ie);
							}
						} 
						else {
							anAbstractButton.setLabelIcon(null);
						}
					}
				}
		}else if(ColumnHeader.CLEAR_FILTER.equalsIgnoreCase(e.getActionCommand())){
			clearAllFilters();
		}
	}

	/**
	 * Return the index of the header that is sorted on.
	 * 
	 * @return the index of the header that is sorted on.
	 */
	public int getSelectedColumnIndex() {
		// Returns the selected button's position in group order, with Actions at 0, or -1 if none
		// is selected. Headers skipped for a missing display name are not counted, so the position
		// can differ from the column map index plus one.
		int i = -1;
		Enumeration e = fButtonGroup.getElements();  
		while (e.hasMoreElements()) {
			i++;

			if (((AbstractButton)e.nextElement()).isSelected()) {
				return i;
			}
		}
		return -1;
	}
	@Override
	public void changedUpdate(DocumentEvent arg0) {
		// Any text change in a filter field rebuilds the filter and posts a filter task, so the
		// list narrows while the user types.
		handleDocumentEvent();
	}
	@Override
	public void insertUpdate(DocumentEvent arg0) {
		handleDocumentEvent();
	}
	@Override
	public void removeUpdate(DocumentEvent arg0) {
		handleDocumentEvent();
	}
	/*
	 * this method will collect the values of all filter text fields into a filter entry
	 */
	public FilterWorklistEntry fillFilterWorklist(){
		FilterWorklistEntry filterWorklistEntry = null;
		if(itsEnabledColumnFilter){
			// Columns that the edit panel reports as removed are skipped, so hidden columns do not
			// filter the list.
			ArrayList<String> removedHeadersList = itsCustomWorklistEditableColumnHeaderPanel.removeDisplayedColumns();
			filterWorklistEntry = new FilterWorklistEntry(itsStatusMap);
			filterWorklistEntry.setStatusMap(itsStatusMap);
			for(@SuppressWarnings("rawtypes")
			Iterator i = columnHeaderList.keySet().iterator(); i.hasNext();) {
				String key = (String)i.next();
				if(removedHeadersList!=null && removedHeadersList.contains(key))
					continue;
				else if("Actions".equalsIgnoreCase(columnHeaderList.get(key).getColumnName()))
					continue;
				// Values are stored under the columnHeaderList key, so icon-only columns filter by
				// their index string.
				String filterValue = columnHeaderList.get(key).getTextField().getText();
				// Empty filter values are skipped.
				if(!StringUtils.isNullOrEmpty(filterValue))
					filterWorklistEntry.setValue(key, filterValue);
			}
		}
		// Stored for clearAllFilters, which later empties exactly these fields.
		itsRemovedFilterWorklistEntry = filterWorklistEntry;		
		// Shows or hides the Actions header's action panel to match whether any filter value is
		// present.
		enableActionHeaderPanel(filterWorklistEntry);	
		
		return filterWorklistEntry;
		
	}
	
	
	private String getColumnFilterValue(String columnName){
		String value="";
		try{
			if(columnHeaderList.get(columnName)!=null)
				value = columnHeaderList.get(columnName).getTextField().getText();
		}catch(Exception x){
			return value;
		}
		return value;
	}
	/**
	 * Writes each non-empty value back into the text field with the same key, then always posts a
	 * filter task, even when the entry is null.
	 */
	public void populateFilterTextFields(FilterWorklistEntry filterWorklistEntry) {
		if (filterWorklistEntry != null) {
			Set<String> keySet = filterWorklistEntry.getAllKeys();
			Iterator<String> it = keySet.iterator();
			while(it.hasNext()){
				String columnName = it.next();
				String filterValue = filterWorklistEntry.getValue(columnName);
				// Empty filter values are skipped.
				if(!StringUtils.isNullOrEmpty(filterValue))
					setColumnFilterValue(filterValue,columnName);
			}
		}	
		updateWorklist(filterWorklistEntry);

	}
	
	private void setColumnFilterValue(String value, String columnName){
		try{
			// A key with no header causes an exception here, which is logged and skipped.
			columnHeaderList.get(columnName).getTextField().setText(value);
		}catch(Exception x){
			itsLogger.error("ColumnHeaders.setColumnFilterValue",x);
		}
	}
	
	private void handleDocumentEvent() {
	
		FilterWorklistEntry filterWorklistEntry = fillFilterWorklist();		
		updateWorklist(filterWorklistEntry);
	
	}
	
	
	/**
	 * Filtering runs on the owner's updater pool; any exception raised while submitting the task
	 * is logged.
	 */
	private void updateWorklist(final FilterWorklistEntry filterWorklistEntry){
		try{
			itsOwner.getUpdaterThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					if (itsOwner != null) {
							itsOwner.filterWorklistEntries(filterWorklistEntry);				
					}
				}
			});
		}catch(Exception x){
			itsLogger.error("ColumnHeaders.updateWorklist",x);
		}
	}
	
	/**
	 * Returns the selected button's direction, or false when none is selected. The selected
	 * button's model must be a ColumnHeaderButtonModel.
	 */
	public boolean isSelectedColumnAscending() {
		Enumeration e = fButtonGroup.getElements();  
		while (e.hasMoreElements()) {
			AbstractButton ab = (AbstractButton)e.nextElement();  
			if ( ab.isSelected() ) {
				ColumnHeaderButtonModel chbm = (ColumnHeaderButtonModel)ab.getModel();  
				return chbm.isSortAscending();
			}
		}
		return false;
	}
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	
	@Override
	public void mousePressed(MouseEvent theEvent) {
		// Only a right (BUTTON3) press opens the edit panel, whether on the panel or on any header
		// button.
		if(theEvent.getButton() == MouseEvent.BUTTON3){
			if(itsCustomWorklistEditableColumnHeaderPanel!=null)
			{
				if(itsColumnHeader!=null)
				{
					//this is done to display column header on top
					add(itsCustomWorklistEditableColumnHeaderPanel);
					// A press while editing is already visible does nothing beyond the re-add.
					// Otherwise the owning list panel's widgets are updated for editing, the
					// panels are swapped, and the owner receives the edit panel's preferred width.
					if(!itsCustomWorklistEditableColumnHeaderPanel.isVisible()){
						if(itsOwner!=null && itsOwner.getOwner()!=null)
						{
							JPanel aPanel = itsOwner.getOwner().getOwner();
							if(aPanel instanceof RealTimeStudyListPanel){
								((RealTimeStudyListPanel)aPanel).updateWidgetStateForColumnEdit(false);						
							}
						}
						itsCustomWorklistEditableColumnHeaderPanel.setVisible(true);
						itsColumnHeader.setVisible(false);
						//notify the owner of the edit panel width and switch it to edit mode
						if(itsOwner!=null){
							itsOwner.notifyComponentSize((int)itsCustomWorklistEditableColumnHeaderPanel.getPreferredSize().getWidth());
							itsOwner.setColumnHeaderInEditMode(true);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
	}
	/**
	 * Reverses the edit-mode switch only when the header row is hidden and an edit panel exists.
	 * It then restores the saved filter into the fields.
	 */
	protected void refreshUI() {
		if(itsColumnHeader!=null){
			if(!(itsColumnHeader.isVisible())){
				if(itsCustomWorklistEditableColumnHeaderPanel!=null)
				{
					// The owner is told about the mode change only when the owner and its owner
					// exist; the panels are swapped either way.
					if(itsOwner!=null && itsOwner.getOwner()!=null){
						itsOwner.setColumnHeaderInEditMode(false);
						JPanel aPanel = itsOwner.getOwner().getOwner();
						if(aPanel instanceof RealTimeStudyListPanel){
							((RealTimeStudyListPanel)aPanel).updateWidgetStateForColumnEdit(true);						
						}
					}
					itsCustomWorklistEditableColumnHeaderPanel.setVisible(false);
					itsColumnHeader.setVisible(true);
					populateFilterTextFields(itsFilterWorklistEntry);
				}
				
			}
		}
		
	}
	
	/*
	 * this will get the column name
	 * both column name and column is same sometimes for few columns it will be column name is available over here
	 * instead of column name
	 */
	public String getSelectedColumnName(){
		// Keys containing "CustomTag" or "Referring Physician" are never matched. A
		// case-insensitive match adopts the key's spelling; with no match, the stored name is
		// returned as is: the column of the header shown sorted or last clicked, null before any.
		if(itsCustomWorklistEditableColumnHeaderPanel!=null && itsCustomWorklistEditableColumnHeaderPanel.getColumnAliasesMap()!=null){
			for(Entry<String,String> aEntrySet:itsCustomWorklistEditableColumnHeaderPanel.getColumnAliasesMap().entrySet()){
				if(aEntrySet.getKey().contains("CustomTag"))
					continue;
				else if(aEntrySet.getKey().contains("Referring Physician"))
					continue;
				else if(aEntrySet.getKey().equalsIgnoreCase(itsColumnNameColumnName)) {
					itsColumnNameColumnName = aEntrySet.getKey();
					break;
				}
			}
		}

		return itsColumnNameColumnName;
	}

	public boolean isEditableColumnHeaderVisible(){
		if(itsCustomWorklistEditableColumnHeaderPanel!=null)
			return itsCustomWorklistEditableColumnHeaderPanel.isVisible();
		return false;
	}
	/**
	 * Return the name of the header that is sorted on.
	 * 
	 * @return the name of the header that is sorted on.
	 */
	public String getSelectedColumnHeaderName() {
		// Returns the column name of the first selected header in HashMap order, or null when none
		// is selected.
		String columnName = null;
		for(Entry<String, ColumnHeader> aEntry : columnHeaderList.entrySet()) {
			if(aEntry.getValue().getButton().getModel().isSelected())
				return aEntry.getValue().getButton().getColumnName();
		}
		return columnName;
	}	
	
	/**
	 * Returns a Map which contains the column index and column header as key value pair.
	 * 
	 * @return a Map which contains the column index and column header as
	 * key value pair.
	 */
	public Map<Integer, ColumnHeader> getColumnIndexAndColumnHeaderMap(){
		// Keys headers by the button's column index, with Actions at 0. The result is empty before
		// the first rebuild.
		Map<Integer,ColumnHeader> aColumnHeaderMap = new HashMap<Integer,ColumnHeader>();
		if (columnHeaderList != null){
			
			for(Entry<String, ColumnHeader> anEntry : columnHeaderList.entrySet()) {
				aColumnHeaderMap.put(anEntry.getValue().getButton().getColumnIndex(), anEntry.getValue());
			}		
		}
		return aColumnHeaderMap;
	}
	
	/**
	 * Returns custom worklist Editable Column Header Panel.
	 * @return custom worklist Editable Column Header Panel.
	 */
	public CustomWorklistEditableColumnHeaderPanel getCustomWorklistEditableColumnHeaderPanel() {
		return itsCustomWorklistEditableColumnHeaderPanel;
	}

	/**
	 * Return list of column header
	 * @return column header list.
	 */
	public HashMap<String, ColumnHeader> getColumnHeaderList() {
		// Returns the live map, so changes made by callers affect filtering and lookups here.
		return columnHeaderList;
	}
	public void setFilterWorklistEntry(){
		// Saves the current field values so refreshUI and the next rebuild can restore them.
		itsFilterWorklistEntry = fillFilterWorklist();
	}
	/*
	 * this method will enable the panel, if minimally one textbox contains values
	 */
	private void enableActionHeaderPanel(FilterWorklistEntry filterWorklistEntry){
		try{
			// The action panel is shown only when the entry holds at least one filter value. A
			// null entry raises an exception here, which is logged.
			Set<String> aAllKeys = filterWorklistEntry.getAllKeys();
			boolean canEnableActionPanel = aAllKeys.size() > 0;
			ColumnHeader aColumnHeader = columnHeaderList.get("Actions");
			if(aColumnHeader!=null){
				aColumnHeader.setActionPanelVisible(canEnableActionPanel);
			}
		}catch(Exception anException){
			itsLogger.error("ColumnHeaders.enableActionHeaderPanel",anException);
		}
	}

	private void clearAllFilters(){
		// Empties only the fields that held a value in the last built entry, then posts a filter
		// task with the entry held in the field at that point.
		if(itsRemovedFilterWorklistEntry!=null){
			Set<String> keySet = itsRemovedFilterWorklistEntry.getAllKeys();
			Iterator<String> it = keySet.iterator();
			while(it.hasNext()){
				String columnName = it.next();
				String filterValue = itsRemovedFilterWorklistEntry.getValue(columnName);
				// Only fields that hold a filter value are cleared.
				if(!StringUtils.isNullOrEmpty(filterValue))
					setColumnFilterValue("",columnName);
			}
		}
		updateWorklist(itsRemovedFilterWorklistEntry);
	}
}
