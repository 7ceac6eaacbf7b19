/*
 * Shows one block of worklist entries as a headerless Swing table and turns mouse gestures on it
 * into actions: opening or closing rows, launching action buttons and the viewer, a right-click
 * menu for priors, caching and archive retrieval, and dragging an entry. The constructor builds a
 * fixed column layout over a WorklistTableModel: two arrow columns, a priors-loading column, the
 * action columns, then the columns from the column map. Every height reset keeps each row at the
 * open or closed height that matches its open state. Prior studies are fetched on the display's
 * updater thread pool through a PriorsResultsMessageHandler built with this view as its observer,
 * and the observer callbacks merge the studies that arrive into the model on the event thread. The
 * popup menu handlers act on fCurrentWorklistEntry, which checkPopup sets from the row under the
 * mouse just before the menu is shown.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.core.cache.StudyCachingManager;
import com.torvodor.client.worklist.core.data.ActionButtons;
import com.torvodor.client.worklist.core.data.ActionButtons.Button;
import com.torvodor.client.worklist.core.data.PriorToWorklistEntryBuilder;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.util.ColumnMap;
import com.torvodor.client.worklist.display.util.PriorityMap;
import com.torvodor.client.worklist.display.util.StatusMap;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.client.worklist.display.widget.table.PriorsLoadingCellRenderer;
import com.torvodor.client.worklist.display.widget.table.WorklistAvailabilityStatusCellRenderer;
import com.torvodor.client.worklist.display.widget.table.WorklistCellRenderer;
import com.torvodor.client.worklist.display.widget.table.WorklistTableModel;
import com.torvodor.client.worklist.display.widget.table.WorklistTableModel.ActionIconState;
import com.torvodor.models.ExamKey;
import com.torvodor.models.Study;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.query.PriorsNotificationsObserver;
import com.torvodor.viewer.query.PriorsResultsMessageHandler;
import com.torvodor.viewer.query.PriorsResultsMessageHandler.PriorsLoadingStatus;
import com.torvodor.viewer.remote.client.PriorResults;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor.WorklistColorProperty;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor.WorklistOwnColorProperty;
import com.torvodor.viewer.synth.ui.progressindicator.BlankProgressIndicator;
import com.torvodor.viewer.util.PriorSearcher;
import com.zennerel.notifications.StudyQueryResult;
import com.zennerel.util.SearchResultCodes;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * Listens to its own popup menu items through actionPerformed and observes itsResultHandler, so
 * menu clicks and prior query results both come back into this instance.
 */
public class TableView extends JPanel implements ActionListener, PriorsNotificationsObserver
{
	private static final long serialVersionUID = -6778851119627695975L;

	/**
	 * Created last in the constructor, with this view as observer and the owner's server URL, or
	 * an empty string when there is no display. doPriorsAddAsync starts queries on it;
	 * handlePriorsRemove and hidePriors end them.
	 */
	private final PriorsResultsMessageHandler itsResultHandler;
	private JTable					fJTable; 
	private ActionButtons 			actionButtons; 
	private final WorklistDisplay	itsDisplay; 
	private WorklistTableModel		fTableModel; 
	/**
	 * Row height for an open entry, read from UIManager; every height reset chooses between this
	 * and fClosedHeight by the row's open state.
	 */
	private int						fOpenHeight; 
	private int						fClosedHeight; 
	/**
	 * Entry under the mouse when the popup last opened. Only checkPopup sets it, and the menu
	 * setup methods and handlers read it afterwards.
	 */
	private WorklistEntry			fCurrentWorklistEntry;
	/**
	 * Entries with a prior lookup still running. Guarded by this object's monitor because pool
	 * threads remove entries while the event thread adds and checks them; an entry listed here
	 * disables the Add Priors item for it.
	 */
	private List<WorklistEntry>		wklstPriorRetrievingList = new ArrayList<WorklistEntry>();
	
	private JPopupMenu 				fTableViewPopupMenu; 
	private JMenuItem				fAddPriorsMenuItem; 
	/**
	 * Popup position shared by the Add and Hide priors items; only one of the two sits in the menu
	 * at a time.
	 */
	private int						fAddRemovePriorsIndex; 
	private JMenuItem				fHidePriorsMenuItem; 
	private JMenuItem				fRequestCachingMenuItem; 
	private JMenuItem				fRetrieveMenuItem; 
	
	/** DefaultLogger */
	private static final Logger	itsLogger = Logger.getLogger(TableView.class);
	
	/**
	 * UIManager key whose string serves as both the retrieve item's label and its action command.
	 */
	private static final String RETRIEVE_FROM_ARCHIVE_PROPERTY = "WD.menuitem.table.retrievefromarchive";
	
	/**
	 * Shared by the arrow columns, the action columns and the ordinary map columns; the
	 * constructor sets its base color, status-color flag, font and foreground.
	 */
	private WorklistCellRenderer worklistCellRenderer = 
		new WorklistCellRenderer(WorklistColorProperty.PRIMARY, WorklistOwnColorProperty.Y);
	
	/**
	 * Installed only on a column-map column whose name is exactly Availability.
	 */
	private final WorklistAvailabilityStatusCellRenderer statusColorAvailabilityRenderer = 
			new WorklistAvailabilityStatusCellRenderer(WorklistColorProperty.PRIMARY, WorklistOwnColorProperty.N);
	
	/**
	 * Installed only on the priors-loading column in slot 2.
	 */
	private final PriorsLoadingCellRenderer statusColorpriorsLoadingCellRenderer = 
			new PriorsLoadingCellRenderer(WorklistColorProperty.PRIMARY, WorklistOwnColorProperty.N);
	
	//the block id of this table's display
	private int itsBlockID;
	
	/**
	 * Create a table view with the specified display, column map, priority map, status map, and
	 * sort column indexes.
	 */
	TableView(WorklistDisplay theDisplay,
			  ColumnMap cm, 
			  PriorityMap pm, 
			  StatusMap sm, 
			  int[] sortColumnIndexes,
			  boolean ascending,
			  WorklistColorProperty theBaseColor,
			  WorklistOwnColorProperty isShowingStatusColor,
			  WorklistTableModel tableModel,
			  int theBlockID) 
	{ 
		// Left-aligned FlowLayout with zero gaps, so the table sits flush at the panel's top-left
		// corner.
		super(new FlowLayout(FlowLayout.LEFT,0,0)); 
		
		// Set the opacity, so that the background will show up behind the table.  
		setOpaque(false); 
		setBorder(BorderFactory.createEmptyBorder());
		
		// Cache the display. 
		if ( theDisplay != null ) 
			actionButtons = theDisplay.getActionButtons(); 
		// The display may be null; several methods check it before use.
		itsDisplay = theDisplay; 
		fCurrentWorklistEntry = null;

		// Setup popup menu list, listen for selection changes. 
		createTableViewPopupMenu(); 
		
		itsBlockID = theBlockID;
		
		// Create the table model with fixed column order.  
		IIconFactory	iconFactory = DrawnArrowIconFactory.getInstance();
		Icon			downIcon = iconFactory.getIcon(2);
		Icon			rightIcon = iconFactory.getIcon(1);
		// A supplied model is reused as it is. Otherwise a new one is built from the action
		// buttons, the three maps, the arrow icons, the sort order, the display and this view.
		fTableModel = (tableModel != null) ? tableModel :
			new WorklistTableModel(actionButtons, cm, pm, sm, downIcon, rightIcon, sortColumnIndexes, ascending, itsDisplay, this);

		// Get the column widths from the column map.
		TableColumn[] columns = new TableColumn[2+cm.size()+actionButtons.size()];
		
		
		
		// Get the cell renderers.  
		String		value; 
		{
		// Font and color come from UIManager strings. The row-height keys must hold integers,
		// because Integer.parseInt throws NumberFormatException on a missing or non-numeric value.
		value = "WD.font.tablecell"; 
		value = UIManager.getDefaults().getString(value); 
		Font font = Font.decode(value); 
  		value = "WD.color.tablecell"; 
  		value = UIManager.getDefaults().getString(value); 
  		Color foreground = Color.decode(value); 
  		
  		// Get the open and closed heights. 
  		value = "WD.size.row.open"; 
  		value = UIManager.getDefaults().getString(value); 
  		fOpenHeight = Integer.parseInt(value); 
  		value = "WD.size.row.closed"; 
  		value = UIManager.getDefaults().getString(value); 
  		fClosedHeight = Integer.parseInt(value); 
			
		worklistCellRenderer.setBaseColorString(theBaseColor);
		worklistCellRenderer.setOwnColor(isShowingStatusColor);
		worklistCellRenderer.setFont(font); 
		worklistCellRenderer.setForeground(foreground); 
		}
		
		// Create the arrow column cells.  
		int index = 0; 
		{
		// Both arrow columns share one width: 16 unless WD.icon.table.arrow.width is set. Setting
		// min and max equal with resizing off pins that width.
		int width = 16; 
		columns[index] = new TableColumn(); 
		value = "WD.icon.table.arrow.width"; 
		value = UIManager.getDefaults().getString(value); 
		if ( value != null ) 
			width = Integer.parseInt(value); 
		columns[index].setMinWidth(width); 
		columns[index].setMaxWidth(width); 
		columns[index].setResizable(false); 
		columns[index].setCellRenderer(worklistCellRenderer); 
		index++; 

		// Column 1. valueChanged uses a selection in column 0 to open a closed row and a selection
		// in column 1 to close an open one.
		columns[index] = new TableColumn(); 
		columns[index].setMinWidth(width); 
		columns[index].setMaxWidth(width); 
		columns[index].setResizable(false); 
		columns[index].setCellRenderer(worklistCellRenderer); 
		index++;
		}
		

		// Create the priors loading column cell.  
		int width = 25;
		// The priors-loading column takes slot 2 with a fixed width of 25 pixels.
		columns[index] = new TableColumn(); 
		columns[index].setMinWidth(width); 
		columns[index].setMaxWidth(width); 
		columns[index].setResizable(false);
		statusColorpriorsLoadingCellRenderer.updateWorklistColorProperty(theBaseColor);
		columns[index].setCellRenderer(statusColorpriorsLoadingCellRenderer); 
		// Create the action columns cells.  
		value = "WD.icon.table.action.width"; 
		value = UIManager.getDefaults().getString(value); 
		// Action columns default to 30 pixels when WD.icon.table.action.width is absent.
		width = 30; 
		if ( value != null ) 
			width = Integer.parseInt(value); 
		int buttonCount = actionButtons.size(); 
		// The loop starts at 1 because the priors column already holds slot index, so action
		// columns fill slots index+1 to index+buttonCount-1. Example: with 3 buttons and 4 map
		// columns the array has 9 slots: 0-1 arrows, 2 priors, 3-4 actions. index then advances by
		// 3 to 5, and slots 5-8 take the map columns.
		for ( int i = 1 ; i < buttonCount ; i++ ) 
		{ 
			columns[index+i] = new TableColumn(); 
			columns[index+i].setMinWidth(width); 
			columns[index+i].setMaxWidth(width); 
			columns[index+i].setResizable(false);
			columns[index+i].setCellRenderer(worklistCellRenderer); 
		} 
		
		// Create the columns cells.  
		index += actionButtons.size();
		statusColorAvailabilityRenderer.updateWorklistColorProperty(theBaseColor);
		int cmCount = cm.size(); 
		for ( int i = 0 ; i < cmCount ; i++ ) 
		{ 
			// Map columns keep the map's order and its fixed widths.
			width = cm.getWidth(i); 
			columns[index+i] = new TableColumn(); 
			columns[index+i].setMinWidth(width); 
			columns[index+i].setMaxWidth(width); 
			columns[index+i].setResizable(false);
			
			// The name comparison is exact and case-sensitive.
			if(cm.getName(i).equals("Availability"))
			{
			 columns[index+i].setCellRenderer(statusColorAvailabilityRenderer); 
			}
			else
			{
			 columns[index+i].setCellRenderer(worklistCellRenderer); 	
			}
		} 
		
		// Create the column model.  
		DefaultTableColumnModel columnModel = new DefaultTableColumnModel();  
		// Columns are added in slot order. With no table header the user cannot reorder them, so
		// this order is the one shown.
		int columnCount = columns.length; 
		for ( int i = 0 ; i < columnCount ; i++ ) 
			columnModel.addColumn(columns[i]);

		// Create the table. 
		fJTable = createJTable( fTableModel, columnModel);

		// Setup the grid color property. 
		value = "WD.color.grid"; 
		value = UIManager.getDefaults().getString(value); 
		fJTable.setGridColor(Color.decode(value)); 
		
		fJTable.setOpaque(false); 
		fJTable.setShowHorizontalLines(false); 
		fJTable.setShowVerticalLines(false); 
		fJTable.setTableHeader(null); 
		fJTable.getColumnModel().setColumnSelectionAllowed(false); 
		// Single cell selection, with column selection off, lets valueChanged tell which column of
		// a row was clicked.
		fJTable.setCellSelectionEnabled(true); 
		fJTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION); 
		// Zero spacing and hidden grid lines let the renderers draw cells edge to edge.
		fJTable.setIntercellSpacing(new Dimension(0,0));
		fJTable.setBorder(BorderFactory.createEmptyBorder());

		// Setup the row heights. 
		fJTable.setRowHeight(fOpenHeight); 
		initWorklistDrag();
		fTableModel.setRowHeights(fJTable, fOpenHeight, fClosedHeight);

		// Setup the mouse listener. 
		MouseInputAdapter mouseAdapter = createMouseInputAdapter(); 
		fJTable.addMouseListener(mouseAdapter); 
		fJTable.addMouseMotionListener(mouseAdapter);
		add(fJTable); 
		
		// The server URL comes from the owner launcher; with no display an empty string is passed.
		String serverURL = (itsDisplay != null) ? itsDisplay.getOwner().getServerURL() : ""; 
		itsResultHandler = new PriorsResultsMessageHandler(this, serverURL);
		
	}

	/**
	 * Return the JTable. 
	 * @return The JTable.  
	 */
	final JTable getJTable() 
	{ 
		return fJTable; 
	} 
	

	/**
	 * Returns the worklist display.
	 * @return The worklist display.  
	 */
	public WorklistDisplay getWorklistDisplay()
	{
		return itsDisplay;
	}
	
	/**
	 * Returns the worklist table model.
	 * @return The worklist table model.  
	 */
	final WorklistTableModel getWorklistTableModel() 
	{ 
		return fTableModel;
	} 

	/**
	 * Refresh the table.  
	 */
	void refresh() 
	{ 
		fTableModel.refresh();
	}

	/**
	 * Resort the table.  
	 */
	void reSort() 
	{ 
		// Resort.  
		fTableModel.reSort(); 
		
		// Reset row heights.  
		int rows = fTableModel.getRowCount(); 
		boolean refreshRequired = false; 
		// Sorting moves entries between row indexes, while JTable keeps heights by index, so each
		// height is checked against the row's new open state. Example: if an open entry lands on
		// row 3, which had a closed entry, row 3 changes from fClosedHeight to fOpenHeight and
		// refreshRequired becomes true.
		for ( int i = 0 ; i < rows ; i++ ) 
		{ 
			int rowHeight = fJTable.getRowHeight(i); 
			boolean rowOpen = fTableModel.isRowOpen(i); 
			int expectingRowHeight = rowOpen ? fOpenHeight : fClosedHeight; 
			if ( rowHeight != expectingRowHeight ) 
			{ 
				fJTable.setRowHeight(i, expectingRowHeight); 
				refreshRequired = true; 
			} 
		} 
		// The model is refreshed only when at least one height changed.
		if ( refreshRequired ) 
			refresh(); 
	} 
	
	/**
	 * Add a list of worklist entries.  
	 * @param entries The list of worklist entries.  
	 */
	public void addWorklistEntries(WorklistEntry[] entries) 
	{ 
		if ( entries == null || entries.length == 0 || fTableModel == null ) 
			return; 
		
		// The model returns one row index per entry, in the same order, with -1 for an entry that
		// got no row. Each new row starts at the open height.
		int[] indexes = fTableModel.addWorklistEntries(entries); 
		int count = entries.length; 
		for ( int i = 0 ; i < count ; i++ ) 
		{ 
			int row = indexes[i]; 
			if ( row != -1 ) 
				fJTable.setRowHeight(row, fOpenHeight); 
		} 
	} 

	/**
	 * Remove the worklist entries for the given worklist entries.  
	 * @param entries The entries to remove.  
	 * @return The list of removed worklist entries.  
	 */
	public List<WorklistEntry> removeWorklistEntries(WorklistEntry[] entries) 
	{ 
		// Returns only the entries the model actually removed, in input order. Null or empty
		// input, or a missing model, gives an empty list.
		List<WorklistEntry> aResult = new LinkedList<WorklistEntry>(); 
		if ( entries != null && entries.length > 0 ) 
		{
			int count = entries.length; 
			for ( int i = 0 ; i < count ; i++ ) 
			{ 
				WorklistEntry entry = null; 
				if ( fTableModel != null ) 
				{
					entry = fTableModel.removeWorklistEntry(entries[i]);
				}
				if ( entry != null ) 
					aResult.add(entry); 
			} 
		} 
		return aResult; 
	} 
	
	/**
	 * Update the worklist entries  
	 * @param entries The list of worklist entries to update.  
	 */
	public void updateWorklistEntries(WorklistEntry[] entries) 
	{ 
		if ( entries == null || entries.length == 0 ) 
			return; 
	
		int count = entries.length; 
		for ( int i = 0 ; i < count ; i++ ) 
		{ 
			WorklistEntry entry = entries[i]; 
			// When the first returned value is -1 no heights change; otherwise both values go to
			// setRowHeights, which resizes those rows by open state.
			int[] rowInfo = fTableModel.updateWorklistEntry(entry); 
			if ( rowInfo[0] != -1 ) 
				fTableModel.setRowHeights( fJTable, rowInfo[0], rowInfo[1], fOpenHeight, fClosedHeight ); 
		} 
	} 

	/**
	 * Remove all of the worklist entries.  
	 */
	public void removeAllWorklistEntries() 
	{ 
		fTableModel.removeAllWorklistEntries(); 
	} 

	/**
	 * Dispose of the resources used by the table view.  
	 */
	public void dispose() 
	{ 
		// Priors are removed before the model is disposed.
		fTableModel.removeAllPriors();
		fTableModel.dispose(); 
	} 

	/**
	 * Return the worklist entries from the table.  
	 * @param theDestinationList The map receiving the worklist entries.
	 */
	public void getWorklistEntries(LinkedHashMap<ExamKey, WorklistEntry> theDestinationList)
	{
		if ( fTableModel != null ) 
			fTableModel.getWorklistEntries(theDestinationList); 
	}
	
	/**
	 * Return the list of visible worklist entries.  
	 * @return The list of worklist entries.   
	 */
	public List<WorklistEntry> getViewEntries() 
	{ 
		LinkedList<WorklistEntry> aResult = new LinkedList<WorklistEntry>(); 
		if ( fTableModel != null ) 
			fTableModel.getViewEntries(aResult); 
		return aResult; 
	} 
	
	/**
	 * Return the count of visible worklist entries.  
	 * @return The count of worklist entries.   
	 */
	public int getViewEntryCount() 
	{ 
		// Zero when there is no model.
		return (fTableModel == null) ? 0 : fTableModel.getShownEntryCount();
	} 

	/**
	 * Returns the worklist entry widget hierarchy for the given worklist entry.
	 * @param theEntry The worklist entry.
	 * @return The worklist entry widget hierarchy, or null if none.
	 */
	WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy(
		WorklistEntry theEntry )
	{
		// Null when there is no model.
		return (fTableModel == null) ? 
			null : fTableModel.getWorklistEntryWidgetHierarchy(theEntry);
	}
	
	/**
	 * Returns the first cachable worklist entry in the view.  
	 * @param theQualifyingStatuses The qualifying statuses.  
	 * @return The first cachable worklist entry in the view.  
	 */
	WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry(
		Set<String> theQualifyingStatuses, 
		Map<String, HashSet<String>> theLocalQualifiers )
	{
		// Delegates with the extra local qualifiers; null when there is no model.
		return (fTableModel == null) ? 
			null : fTableModel.getFirstCacheableWorklistEntry(theQualifyingStatuses, theLocalQualifiers);
	}

	/**
	 * Returns the first cachable worklist entry in the view.  
	 * @param theQualifyingStatuses The qualifying statuses.  
	 * @return The first cachable worklist entry in the view.  
	 */
	WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry(Set<String> theQualifyingStatuses)
	{
		return (fTableModel == null) ? 
			null : fTableModel.getFirstCacheableWorklistEntry(theQualifyingStatuses);
	}
	
	/**
	 * Set the sort column indexes.  
	 * @param sortColumnIndexes The sort column indexes.  
	 */
	public void setSortColumnIndexes(int[] sortColumnIndexes, boolean ascending) 
	{ 
		// Set the sort column indexes.   
		fTableModel.setSortColumnIndexes(sortColumnIndexes, ascending); 

		// Reset the row heights.   
		fTableModel.setRowHeights( fJTable, fOpenHeight, fClosedHeight ); 
	} 

	
	/**
	 * Create the mouse input adapter.  
	 * @return The mouse input adapter.  
	 */
	private MouseInputAdapter createMouseInputAdapter() 
	{ 
		// Popups are checked on click, press and release because platforms raise the popup trigger
		// on different events. Only a release that is not a popup trigger goes on to cell actions.
		MouseInputAdapter aResult = new MouseInputAdapter() 
		{ 
			public void mouseClicked( MouseEvent e )
			{
				checkPopup(e);
			}
			public void mousePressed(MouseEvent e) 
			{ 
				checkPopup(e);
			} 
			public void mouseReleased(MouseEvent e) 
			{ 
				if (checkPopup(e))
					return;

				// Get the primary point.  
	            Point p = e.getPoint();
	            
				// Get the selected column.  
	            int column = fJTable.columnAtPoint(p); 
	            // rowAtPoint and columnAtPoint give -1 when the point lies outside the rows or
	            // columns.
	            int row = fJTable.rowAtPoint(p); 
	            
	            if (itsLogger.isDebugEnabled())
	            	itsLogger.debug("Click Count:" + e.getClickCount());
	            
	            // Before any action the display receives a rectangle at the click height, built by
	            // setSelectedWorkListPosition from the viewport position and the mouse position.
	            if (itsDisplay != null)
	            {
	            	JScrollPane aScrollPane = itsDisplay.getScrollPane();
	            	if (aScrollPane != null)
	            	{
		            	JViewport aViewport = aScrollPane.getViewport();
		            	if (aViewport != null)
		            	{
		            		Point aViewportPosition = aViewport.getViewPosition();
			            	Point aMousePosition = aViewport.getMousePosition();
			            	setSelectedWorkListPosition(aViewportPosition, aMousePosition);
		            	}
	            	}
	            }
	            
	            // Lookup the button.  
				Button button = fTableModel.getActionButton(column); 
				// A non-null button means the release fell on an action column. A disabled icon
				// state swallows the release silently.
				if ( button != null ) 
				{ 
					// Check for disabled.  
					if(!ActionIconState.DISABLED.equals(fTableModel.isActionEnabled(row, column)))
					{
						if (itsLogger.isDebugEnabled())
						{
							itsLogger.debug("Clicked button:" + button.getTitle());
						}
						
						// for now we are actually not disabling anything on 
						// double click, but ignoring the second click will work
						if(e.getClickCount() >= 2)
						{
							if (itsLogger.isDebugEnabled())
							{
								itsLogger.debug("Ignore double clicking the action. clicks: " + e.getClickCount());
							}
							
							return;
						}
						
						// Reached only on a single click, because double clicks on action columns
						// return just above.
						WorklistEntry w = fTableModel.getWorklistEntry(row);
						
						// Shift with the Study button opens the viewer through launchViewer2
						// instead of running the button's action list.
						if(e.isShiftDown() && button.getCode().equals("Study"))
						{
							launchViewer2(w);
						}
						else
						{
							// A progress indicator is used for Study in any case and for Study2
							// and Voice Link in exact case. Other buttons launch directly on the
							// event thread.
							boolean aProgress = button.getCode().equalsIgnoreCase("Study") || button.getCode().equals("Study2") || button.getCode().equals("Voice Link"); 
							launchActions(button, w, aProgress, null);
						}
					}
				} 
	            // check if it's double click 
				else if(e.getClickCount() == 2)
	            {
					// read real double click property on double click 
					// because it can be changed in program from editor 
					// while clicks trigger application can still use old one cached on the first click
					String doubleClickButtonCode = itsDisplay.getDisplayInfo().getDoubleClickAction();
					
	            	// get the action buttons first 
	            	if (actionButtons != null && actionButtons.getButton(doubleClickButtonCode) != null)
	            	{
	            		// The double-click code is read from the display on every double click and
	            		// looked up in actionButtons. An unknown code, or a disabled icon state
	            		// for that code on the row, only logs a warning. Here all three progress
	            		// codes compare case-insensitively.
	            		ActionButtons.Button doubleClickButton = actionButtons.getButton(doubleClickButtonCode);
	            		// check if it's is not disabled
	            		ActionIconState aActionIconState = fTableModel.isActionEnabled(row,
	            				doubleClickButtonCode); 
	            		if (!ActionIconState.DISABLED.equals(aActionIconState))
	            		{
	            			boolean aProgress = "Study".equalsIgnoreCase(doubleClickButtonCode) || 
	            								"Study2".equalsIgnoreCase(doubleClickButtonCode) ||
	            								"Voice Link".equalsIgnoreCase(doubleClickButtonCode);
	            			launchActions(doubleClickButton, fTableModel.getWorklistEntry(row), aProgress, null);
	            		}
	            		else
	            		{
	            			itsLogger.warn("Double click disabled as " +
	                      		"default button with code \"" +
	                      			doubleClickButtonCode + "\" is disabled.");
	            		}
	            	}
	            	else
	            	{
	            		itsLogger.warn("Double click disabled as default action is not available.");
	            	}
	            }
	            else if(e.getClickCount() == 1 && fJTable.getModel().getValueAt(row, column) instanceof Integer)
	            {
	            	// A single click on a cell whose model value is an Integer asks the
	            	// availability manager for that study's status container; nothing here keeps
	            	// the result.
	            	AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(fTableModel.getWorklistEntry(row).getStudyInstanceUID(), false, 0L);
	            }
			} 
		}; 
		return aResult; 
	} 
	
	private void setSelectedWorkListPosition(Point theViewportposition, Point theMousePosition)
	{
		// Viewport.getMousePosition returns null when the pointer is no longer over the viewport,
		// and nothing is sent then.
		if (theMousePosition != null && theViewportposition != null)
		{
			int aWidthOffset = 50;
			// Adding the view position turns the viewport-relative mouse point into view
			// coordinates. Example: view y 200 and mouse y 35 give a 50x24 rectangle at (0, 235).
			Rectangle aRectangle = new Rectangle(0, theViewportposition.y + theMousePosition.y, aWidthOffset, 24);
			itsDisplay.setSelectedWorkListPosition(aRectangle);
		}
	}
	/**
	 * Opens the viewer for the entry with a progress indicator and a false viewer flag, bypassing
	 * any button's action list.
	 */
	private void launchViewer2(WorklistEntry theEntry)
	{
		launchActions(null, theEntry, true, false);
	}
	
	/**
	 * A null theViewer runs the button's action list; a non-null one opens the viewer for the
	 * entry with that flag. Only a Study button hands the model to the display as a navigation
	 * hint.
	 */
	private void launchActions(final Button theButton, final WorklistEntry theEntry, boolean theProgress, final Boolean theViewer)
	{
		if (theButton != null && theButton.getCode().equalsIgnoreCase("Study"))
			itsDisplay.setWorklistNavigationHint(fTableModel);
		
		if (theProgress)
		{
			WorklistLauncher aLauncher = itsDisplay.getOwner();
			boolean isPrimaryTorvodorBrowser = false;
			// Climbs six container levels from the worklist panel. The indicator covers the
			// primary browser only when that ancestor is a primary TorvodorBrowser, and covers the
			// worklist panel otherwise, so changing the nesting changes the target.
			Container aParent = aLauncher.getWorklistPanel().
							getParent().
							getParent().
							getParent().
							getParent().
							getParent().
							getParent();

			if (aParent instanceof TorvodorBrowser)
			{
				TorvodorBrowser anAmicasbrowser = (TorvodorBrowser)aParent;
		
				isPrimaryTorvodorBrowser = anAmicasbrowser.isPrimaryTorvodorBrowser();
			} 
			// The block ID goes to the image viewer container before the worker starts, so the
			// launch runs against this table's block.
			aLauncher.getImageViewerContainer().setBlockID(itsBlockID);
				
			// The indicator covers the primary browser's container when the climbed ancestor is a
			// primary TorvodorBrowser, and the worklist panel otherwise.
			JComponent aTargetComponent = isPrimaryTorvodorBrowser? aLauncher.getImageViewerContainer().getPrimaryTorvodorBrowser().getBrowserContainer() :  
				
											aLauncher.getWorklistPanel();
			
			final BlankProgressIndicator aBlankProgressIndicator = 
				new BlankProgressIndicator(aTargetComponent, false);
			
			// The launch runs in doInBackground, off the event thread, while the indicator covers
			// the target. Exceptions are caught and logged inside, so done always runs on the
			// event thread and disposes the indicator.
			SwingWorker<Void, Void> aWorker = new SwingWorker<Void, Void>()
			{
				@Override
				public Void doInBackground()
				{
					try 
					{
						if (theViewer == null)
							itsDisplay.getOwner().getActionLauncher().launchActionList(theButton, theEntry);
						else
							itsDisplay.getOwner().getActionLauncher().launchViewer(theEntry.getStudyInstanceUID(), 
							 theEntry.getPatientID(),
					         theEntry.getPtIDIssuer(),
					         theEntry.getAccessionNumber(),						
					         theEntry.getPatientName(),
					         theEntry.getFormattedDateTime(),
					         theEntry.getDataSourceName(),
					         theEntry.getRetrieveAETitles(),
					         theViewer);
						
					} 
					catch(Exception anException)
					{
						itsLogger.error(anException.getMessage(), anException);
					}
					return null;
				}
				
				@Override
				public void done()
				{
					aBlankProgressIndicator.dispose();
				}
			};
			aWorker.execute();
		}
		else
			itsDisplay.getOwner().getActionLauncher().launchActionList(theButton, theEntry); 
	}
	/**
	 * Create the table view popup menu.  
	 */
	private void createTableViewPopupMenu() 
	{ 
		// Each item's action command is its UIManager label, and actionPerformed dispatches by
		// comparing commands with the same UIManager strings.
		String value = "WD.font.popupmenu"; 
		value = UIManager.getDefaults().getString(value); 
		Font font = Font.decode(value); 
		
		fTableViewPopupMenu = new JPopupMenu(); 
		
		// Create the add prior menu item.  
		value = "WD.menuitem.table.priorsadd"; 
		value = UIManager.getDefaults().getString(value); 
		fAddPriorsMenuItem = new JMenuItem(value); 
		fAddPriorsMenuItem.setFont(font); 
		fAddPriorsMenuItem.setActionCommand(value); 
		fAddPriorsMenuItem.addActionListener(this); 
		fTableViewPopupMenu.add(fAddPriorsMenuItem); 
		// Add Priors is the first item added, so this index is 0. setupAddRemovePriorsMenuItem
		// swaps the Hide item into the same slot.
		fAddRemovePriorsIndex = fTableViewPopupMenu.getComponentCount()-1; 
		
		// Create the hide prior menu item.  
		value = "WD.menuitem.table.priorsremove"; 
		value = UIManager.getDefaults().getString(value); 
		// The Hide item is created but not added; it enters the menu only through that swap.
		fHidePriorsMenuItem = new JMenuItem(value); 
		fHidePriorsMenuItem.setFont(font); 
		fHidePriorsMenuItem.addActionListener(this); 
		fHidePriorsMenuItem.setActionCommand(value); 
		
		// Setup the menu item. 
		setupAddRemovePriorsMenuItem(true, false); 
		
		//setup the retrieve menu item 
		if(AvailabilityStatusManager.isRetrieveEnabled()){
			// The retrieve item exists only if retrieval is enabled when the menu is built.
			// checkPopup calls setupRetrieveMenuItem under the same check.
			value = RETRIEVE_FROM_ARCHIVE_PROPERTY; 
			value = UIManager.getDefaults().getString(value); 
			fRetrieveMenuItem = new JMenuItem(value); 
			fRetrieveMenuItem.setFont(font); 
			fRetrieveMenuItem.setActionCommand(value); 
			fRetrieveMenuItem.addActionListener(this);
			fTableViewPopupMenu.add(fRetrieveMenuItem); 
		}
		
		// The request caching item exists only when the display allows caching for the worklist
		// and user, and it starts disabled until setupRequestCachingMenuItem evaluates an entry.
		if (itsDisplay != null && itsDisplay.isCachingAllowedForWorklistAndUser())
		{
			// Create the request caching menu item.  
			value = "WD.menuitem.table.requestcaching"; 
			value = UIManager.getDefaults().getString(value); 
			fRequestCachingMenuItem = new JMenuItem(value); 
			fRequestCachingMenuItem.setFont(font); 
			fRequestCachingMenuItem.setActionCommand(value); 
			fRequestCachingMenuItem.setEnabled(false); 
			fRequestCachingMenuItem.addActionListener(this); 
			fTableViewPopupMenu.add(fRequestCachingMenuItem); 
		}

		fTableViewPopupMenu.addPopupMenuListener(new PopupMenuListener() { 
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { 
			}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) { 
			} 
		}); 
	}

	/**
	 * Setup the add and remove prior studies and history menu items.  
	 * @param theRow The popup row.  
	 */
	private void setupAddRemovePriorsAndHistoryMenuItems(int theRow) 
	{ 
		// Prior rows, and primary rows already showing priors, get an enabled Hide item. Other
		// rows get Add, enabled unless a lookup for fCurrentWorklistEntry is still running.
		if ( fTableModel.isPriorStudy(theRow) ) 
		{ 
			setupAddRemovePriorsMenuItem(false, true); 
		} 
		else if(fTableModel.isShowingPriorStudies(theRow))
		{ 
			setupAddRemovePriorsMenuItem(false, true); 
		} 
		else 
		{ 
			if (isShowPriorsEnabled(fCurrentWorklistEntry)) 
				setupAddRemovePriorsMenuItem(true, true);
			else 
				setupAddRemovePriorsMenuItem(true, false);
		} 
	}
	
	private boolean isShowPriorsEnabled(WorklistEntry theEntry) {
		// Locks the same monitor the pool threads use when they remove entries; contains matches
		// by equals.
		synchronized (this) {
			if(wklstPriorRetrievingList.contains(theEntry))
				return false;
			else
				return true;
		}
	}
	private PriorResults getPriorsFromServer(WorklistEntry theEntry){
		PriorResults aPriorResults = null;
		
		try{
			// Returns null on any exception, after writing the message to standard error and to
			// the log. doPriorsAdd treats null as a failed search.
			aPriorResults = PriorSearcher.getPriors(theEntry,
					itsDisplay.getOwner().getServerURL(), true, 
					1);
		}catch(Exception e){
			String msg = e.getMessage() == null ? e.toString() : e.getMessage();
			System.err.print(msg);
			itsLogger.error("Exception while getting the priors", e);
		}
		return aPriorResults;
	}
	/**
	 * Setup the add and remove prior studies menu item.  
	 * @param theShowPriorsFlag True for add, false for remove.  
	 * @param theEnabledFlag True for enabled, false otherwise.  
	 */
	public void setupAddRemovePriorsMenuItem(boolean theShowPriorsFlag, 
			boolean theEnabledFlag) 
	{ 	
		// The slot's item is swapped only when it is a different object, and the enabled flag is
		// written only when it changes.
		JMenuItem anItem = (JMenuItem) fTableViewPopupMenu.getComponent(fAddRemovePriorsIndex); 
		JMenuItem aNewItem = (theShowPriorsFlag) ? fAddPriorsMenuItem : fHidePriorsMenuItem; 

		if(aNewItem.isEnabled() != theEnabledFlag)
			aNewItem.setEnabled(theEnabledFlag); 
		
		if(!anItem.equals(aNewItem))
		{ 
			fTableViewPopupMenu.remove(fAddRemovePriorsIndex); 
			fTableViewPopupMenu.insert(aNewItem, fAddRemovePriorsIndex); 
		} 
	} 

	/**
	 * Setup the caching menu item.  
	 */
	private void setupRequestCachingMenuItem() 
	{
		// Enabled only when a manager exists, the entry is cacheable, caching is not yet requested
		// for the study, and fewer images are cached than exist. Example: 40 of 120 cached gives
		// enabled; 120 of 120 gives disabled.
		if(itsDisplay.isCachingAllowedForWorklistAndUser()) {
			StudyCachingManager 	aManager = null;
			WorklistLauncher    	aLauncher = itsDisplay.getOwner();
			if ( aLauncher != null ) 
				aManager = aLauncher.getStudyCachingManager();
			
			if ( aManager != null && fCurrentWorklistEntry.isCacheable(itsDisplay.getDisplayInfo())) 
			{
				if ( aManager.isCachingRequested( fCurrentWorklistEntry.getStudyInstanceUID() ) )
				{
					if ( fRequestCachingMenuItem.isEnabled() )
						fRequestCachingMenuItem.setEnabled(false);
				}
				else
				{
					if(fCurrentWorklistEntry.getCachedImageCount()<fCurrentWorklistEntry.getImages())
					{
						if ( !fRequestCachingMenuItem.isEnabled() )
							fRequestCachingMenuItem.setEnabled(true); 
					}
					else
					{
						if ( fRequestCachingMenuItem.isEnabled() )
							fRequestCachingMenuItem.setEnabled(false);
					}

					
				}
			}
			else
			{
				fRequestCachingMenuItem.setEnabled(false);
			}
		}
	} 
	
	/**
	 * Update the retrieve menu item.  
	 */
	private void setupRetrieveMenuItem() 
	{
		
		// Enabled when the availability status allows retrieval and no retrieval for the study is
		// in progress. When disabled the label shows the status text instead. The action command
		// keeps the retrieve label, so dispatch in actionPerformed does not depend on the text.
		boolean menuItemEnabled =  AvailabilityStatusManager.enableRetrieveButton(fCurrentWorklistEntry.getAvailabilityStatus()) && !RetrieveManager.getInstance().isRetrievalInProgress(fCurrentWorklistEntry.getStudyInstanceUID());
		if (!menuItemEnabled)//non-archived images
			fRetrieveMenuItem.setText("Availability " + fCurrentWorklistEntry.getAvailabilityStatusText());
		else 
			fRetrieveMenuItem.setText(UIManager.getDefaults().getString(RETRIEVE_FROM_ARCHIVE_PROPERTY));
		
		fRetrieveMenuItem.setEnabled(menuItemEnabled);
	}

	/**
	 * Catch the action.  
	 */
	public void actionPerformed(ActionEvent evt) 
	{ 
		// Get the action command.  
		String command = evt.getActionCommand(); 
		
		// Null or empty commands are ignored. Commands are matched against UIManager labels in a
		// fixed order and the first match wins, so two keys with the same label route to the
		// earlier handler; a command that matches none does nothing.
		if ( command == null || command.length() == 0 ) 
			return; 
		
		// Check for add prior menu item.  
		String value = "WD.menuitem.table.priorsadd"; 
		value = UIManager.getDefaults().getString(value); 
		if ( command.equals(value) ) 
		{ 
			handlePriorsAdd(); 
			return; 
		} 
		
		// Check for remove prior menu item.  
		value = "WD.menuitem.table.priorsremove"; 
		value = UIManager.getDefaults().getString(value); 
		if ( command.equals(value) ) 
		{ 
			handlePriorsRemove(); 
			return; 
		} 
		
		
		// Check for request caching menu item.  
		value = "WD.menuitem.table.requestcaching"; 
		value = UIManager.getDefaults().getString(value); 
		if ( command.equals(value) ) 
		{ 
			handleRequestCaching(); 
			return; 
		} 
		
		value = UIManager.getDefaults().getString(RETRIEVE_FROM_ARCHIVE_PROPERTY); 
		if (command.equals(value))
		{
			handleRetrieve();
			return;
		}
		// Check for auto caching properties menu item.  
		value = "WD.menuitem.table.autocachingproperties"; 
		value = UIManager.getDefaults().getString(value); 
		if ( command.equals(value) ) 
		{ 
			handleAutoCachingPropertiesEditor(); 
			return; 
		} 
	}
	
	private void initWorklistDrag(){

		// Only when the display enables worklist drag and drop are dragging and row selection
		// turned on and the transfer handler installed.
		boolean enable = itsDisplay.isWorklistDragDropEnabled();
		if(enable){
			fJTable.setDragEnabled(true);
			fJTable.setRowSelectionAllowed(true);
			TableWorklistTransferHandler transferHandler = new TableWorklistTransferHandler();
			fJTable.setTransferHandler(transferHandler);
		}
	}
	/**
	 * Exports one worklist entry per drag as a JVM-local object flavor and offers only COPY.
	 */
	private class TableWorklistTransferHandler extends TransferHandler{
		private static final long serialVersionUID = -840076707805301929L;
		DataFlavor dataFlavour = 
			new ActivationDataFlavor(
			WorklistEntry.class,
            DataFlavor.javaJVMLocalObjectMimeType, 
            "Worklist drag");
		
		@Override
		protected Transferable createTransferable(JComponent c) {
			JTable table = (JTable)c;
	        WorklistTableModel model = (WorklistTableModel)table.getModel();
	        // The lead selection index is the last row selected, which is the row being dragged
	        // from.
	        int row = table.getSelectionModel().getLeadSelectionIndex();
	        
	        WorklistEntry transferedObjects = model.getWorklistEntry(row);
            return new DataHandler(transferedObjects, dataFlavour.getMimeType());		
		}
		
		@Override
		public int getSourceActions(JComponent c) {
	        return COPY;
	    }
	}
	/**
	 * Handle the add prior event.  
	 */
	private void handlePriorsAdd() 
	{
		// Shows LOADING for the entry's study before the query starts, records the manual add with
		// the display, and then queues the query. Results come back through the observer methods
		// at the end of this class.
		if(fCurrentWorklistEntry == null)
			return;
		
		TableModel model = fJTable.getModel();
		if(model instanceof WorklistTableModel)
		{
			((WorklistTableModel) model).updatePriorsIndicator(
						PriorsLoadingStatus.LOADING, 
						fCurrentWorklistEntry.getStudyInstanceUID(),
						PriorsLoadingStatus.LOADING.getDefaultMessage()
					);
		}

		itsDisplay.manualPriorsAdded(fCurrentWorklistEntry);
		
		doPriorsAddAsync(fCurrentWorklistEntry);
	} 
	
	/**
	 * The pool thread fetches priors with PriorSearcher and shows the final search message. Then,
	 * on the event thread, it replaces the entry's prior rows and resizes them. The entry stays in
	 * wklstPriorRetrievingList until the finally block, which keeps Add Priors disabled for it
	 * meanwhile.
	 */
	void doPriorsAdd(final WorklistEntry theEntry) {
		try{
			synchronized (this) {
				wklstPriorRetrievingList.add(theEntry);
			}
			final WorklistDictionary dict = itsDisplay.getOwner().getWorklistDictionary();
			itsDisplay.getUpdaterThreadPool().execute(
					new Runnable() {
						private final WorklistEntry anEntry = theEntry;
						public void run() {
							try {	
								PriorResults aPriorResults = getPriorsFromServer(this.anEntry);//for current worklistentry
								List<StudySummary> priors = new ArrayList<StudySummary>();
								// This message is shown when the search returned null, and it is
								// replaced only when response codes came back.
								String finalMessage = "Exception while getting the priors.";
								if(aPriorResults != null) {
											priors = aPriorResults.getPriors();
											List<Integer> aResponseCodes = aPriorResults.getResponseCodes();
											//show the message if search was extended or not successful
											if (aResponseCodes != null)
												finalMessage = SearchResultCodes.getFinalMessage(aResponseCodes);
								}
								
								showExtendedSearchStatus(finalMessage);
								
								// When the search found no priors, no rows change.
								if(priors !=null && !priors.isEmpty()){
									boolean formatPatientName = this.anEntry.isPatientNameFormatted();
									final WorklistEntry[] wks = PriorToWorklistEntryBuilder.transform(
																priors, dict, formatPatientName);
									// invokeAndWait blocks the pool thread until the model change
									// has finished on the event thread, so the finally block
									// releases the entry only after its rows exist.
									SwingUtilities.invokeAndWait(
											new Runnable() {
												public void run() {
													// Existing priors are removed first, so a repeated
													// request does not stack a second set of rows.
													fTableModel.removePriors(anEntry);
													int[] rowInfo = fTableModel.addPriors(anEntry, wks);	
													fTableModel.setRowHeights(fJTable, rowInfo[0], rowInfo[1], fOpenHeight, fClosedHeight);
													if(itsDisplay !=null){
														//if the header is in edit mode then the user will need manually click finish to see the priors
														if(itsDisplay.isColumnHeaderInEditMode())
															itsDisplay.notifyComponentSize(-1);
														else
															itsDisplay.reset(false);
													}
													
												}
											}
									);
								}
							}catch (Exception e) {
								e.printStackTrace();
						    }finally{
						    	// Locks the outer TableView, not this anonymous Runnable, to match
						    	// the lock used when the entry is added.
						    	synchronized (TableView.this) {
									wklstPriorRetrievingList.remove(this.anEntry);	
								}
						    }
						}
					}
			);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Queues itsResultHandler.getPriorsFromServer on the pool, and the handler reports through the
	 * observer methods. The entry is released from wklstPriorRetrievingList when that call returns
	 * or throws.
	 */
	void doPriorsAddAsync(final WorklistEntry theEntry) {
		try{
			synchronized (this) {
				// The list is an ArrayList and remove drops one occurrence, so overlapping
				// requests for the same entry keep it listed until each of them finishes.
				wklstPriorRetrievingList.add(theEntry);
			}
			itsDisplay.getUpdaterThreadPool().execute(
					new Runnable() {
						private final WorklistEntry anEntry = theEntry;
						public void run() {
							try {	
								itsResultHandler.getPriorsFromServer(this.anEntry);//for current worklistentry
							} catch (Exception e) {
								e.printStackTrace();
						    }finally {
						    	synchronized (TableView.this) {
									wklstPriorRetrievingList.remove(this.anEntry);	
								}
						    }
						}
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Show the status message from the final response code
	 * @param theExtendedSearchStatus The status message to show.
	 */
	private void showExtendedSearchStatus(String theExtendedSearchStatus) {
		itsDisplay.showWarningMessage(theExtendedSearchStatus);
	}
	
	/**
	 * Handle the remove prior event.  
	 */
	private void handlePriorsRemove() 
	{ 
		if(fCurrentWorklistEntry == null)
			return;
		
		if (itsLogger.isDebugEnabled())
			itsLogger.debug("handlePriorsRemove(): remove priors was requested for worklist entry: " + fCurrentWorklistEntry.getID());
		
		// A prior row acts on its parent, so choosing Hide on any prior row clears the whole group
		// for its primary.
		final WorklistEntry primaryWorklistEntry = fCurrentWorklistEntry.isPrior() ? 
					fCurrentWorklistEntry.getParentEntry() : fCurrentWorklistEntry;
		
		// In order: the indicator is set to COMPLETED with an empty message, the query is ended,
		// the display is told of the manual removal, the prior rows go, and the display is told
		// its size changed.
		TableModel model = fJTable.getModel();
		if(model instanceof WorklistTableModel)
		{
			((WorklistTableModel) model).updatePriorsIndicator(
					PriorsLoadingStatus.COMPLETED, 
						primaryWorklistEntry.getStudyInstanceUID(),
					""
				);
		}
		
		if (itsLogger.isDebugEnabled())
			itsLogger.debug("handlePriorsRemove(): remove priors for the primary worklist entry: " + primaryWorklistEntry.getID());

		// stop query
		itsResultHandler.endQuery(primaryWorklistEntry);
		
		itsDisplay.manualPriorsRemoved(primaryWorklistEntry);
		// Remove the prior studies from the table model.  
		fTableModel.removePriors(primaryWorklistEntry); 

		// Renotify of size changed.  
		itsDisplay.notifyComponentSize(-1,false); 
		
		showExtendedSearchStatus("");
	} 


	/**
	 * Handle the autocaching properties event.  
	 */
	private void handleAutoCachingPropertiesEditor() 
	{ 
		itsDisplay.getOwner().getActionLauncher().launchAutoCachingPropertiesEditor(); 
	} 

	/**
	 * Handle a request to cache or recache the worklist entry.  
	 */
	private void handleRequestCaching() 
	{ 
		if( fCurrentWorklistEntry==null)
			return;
		// Get the caching manager and request.  
		StudyCachingManager 	aManager = null;
		WorklistLauncher    	aLauncher = itsDisplay.getOwner();
		if ( aLauncher != null ) 
			aManager = aLauncher.getStudyCachingManager();
	
		// Caching is requested only for a cacheable entry when a manager exists. The hierarchy
		// comes from the display, with this view's model as fallback. The item is disabled before
		// the request, so the menu cannot send it again until setupRequestCachingMenuItem
		// re-evaluates the entry.
		if ( aManager != null && fCurrentWorklistEntry.isCacheable(itsDisplay.getDisplayInfo())) { 
			WorklistEntryWidgetHierarchy aHierarchy = 
				itsDisplay.getWorklistEntryWidgetHierarchy(fCurrentWorklistEntry);
			
			if (aHierarchy == null) {
				aHierarchy = getWorklistEntryWidgetHierarchy(fCurrentWorklistEntry);
			}
			
			if(aHierarchy !=null) {
				fRequestCachingMenuItem.setEnabled(false); 
				aManager.requestManualCaching(aHierarchy);	
			}
		}
	} 
	
	
	private void handleRetrieve() 
	{ 
		// Request the dearchive of the current study.  
		if(fCurrentWorklistEntry != null){
			// Requests a dearchive by study instance UID; with no current entry nothing happens.
			RetrieveManager.getInstance().requestDearchive(fCurrentWorklistEntry.getStudyInstanceUID());	
		}		
	} 
	
	/**
	 * Check for the display of the popup menu based upon the mouse position of the 
	 * mouse event.  
	 * @param e The mouse event.   
	 */
	private boolean checkPopup(MouseEvent e)
	{
		// If the popup trigger was requested, then show the popup menu.  
        if (e.isPopupTrigger() 
        	&& fTableViewPopupMenu != null 
        	&& e.getSource() instanceof Component) 
        { 
			// Get the primary point.  
			Point p = e.getPoint(); 

			// Get the selected row.  
			int row = fJTable.rowAtPoint(p); 
			// The row under the pointer becomes the menu's target before the items are set up,
			// because every setup method and handler reads fCurrentWorklistEntry.
			fCurrentWorklistEntry = fTableModel.getWorklistEntry(row); 
			
			// Setup the menus.  
			setupRequestCachingMenuItem();
			setupAddRemovePriorsAndHistoryMenuItems(row); 
			if(AvailabilityStatusManager.isRetrieveEnabled())
			{
				setupRetrieveMenuItem();
			}
			// Show the popup menu.  
			fTableViewPopupMenu.show( 
			(Component) e.getSource(),  
			e.getX(), e.getY());
			
			// Returning true tells mouseReleased to skip the cell action for this event.
			return true;
        }
        else
        	return false;
	}

	private JTable createJTable(WorklistTableModel theTableModel, TableColumnModel theTableColumnModel) {
		
		TableViewJTable aJTable = new TableViewJTable(theTableModel, theTableColumnModel);
		
		return aJTable;
	}	
		
	/**
	 * Tracks the hovered cell and a plain left press so the model can render rollover and pressed
	 * states. It also opens and closes rows from cell selection and supplies per-cell tooltips.
	 */
	private class TableViewJTable extends JTable {
		
		private static final long serialVersionUID = -7286645828340270418L;
		
		/**
		 * A press counts only with no Shift, Ctrl, Meta, Alt or AltGraph held. Example: Shift plus
		 * a left press masks to SHIFT|BUTTON1, which is not BUTTON1 alone, so itsMousePressed
		 * stays false.
		 */
		private static final int MODIFIERS_OFF_MASK = (InputEvent.SHIFT_DOWN_MASK |
				InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK |
				InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK);

		/**
		 * -1 means no hovered cell, and mouseExited resets both indexes to it.
		 */
		int itsMouseOverColumnIndex = -1;
		int itsMouseOverRowIndex = -1;
		boolean itsMousePressed;
		
		TableViewJTable(WorklistTableModel theTableModel, TableColumnModel theTableColumnModel) {
			super(theTableModel, theTableColumnModel);
			
			RollOverListener aListener = new RollOverListener();
			
			addMouseMotionListener(aListener);
			addMouseListener(aListener);
		}
		
		public Object getValueAt(int theRow, int theColumn) {
			TableModel aModel = getModel();
			if (aModel instanceof WorklistTableModel) {
				// Only the hovered cell gets a flag: rollover while the button is up, pressed
				// while it is down. Every other cell gets both flags false.
				boolean aSelectedFlag = 
					(theColumn == itsMouseOverColumnIndex && theRow == itsMouseOverRowIndex);

				return ((WorklistTableModel)aModel).getValueAt(theRow, theColumn, 
					aSelectedFlag && !itsMousePressed, aSelectedFlag && itsMousePressed);
			}
			else
				return getModel().getValueAt(theRow, theColumn);
		}

		final class RollOverListener extends MouseInputAdapter {
	        public void mouseEntered( MouseEvent theEvent ) {
	        	super.mouseEntered(theEvent);
	        	
	        	int aRowIndex = rowAtPoint(theEvent.getPoint());
	        	int aColumnIndex = columnAtPoint(theEvent.getPoint());
	        	
	        	// Repaints only when the pointer is over a different cell, not on every mouse
	        	// event.
	        	if (aRowIndex != itsMouseOverRowIndex || aColumnIndex != itsMouseOverColumnIndex) {
	        		itsMouseOverRowIndex = aRowIndex;
	        		itsMouseOverColumnIndex = aColumnIndex;
	        		repaint();
	        	}
	        }

	        public void mousePressed(MouseEvent theEvent) {
	        	super.mousePressed(theEvent);
	        	
	        	if ((theEvent.getModifiersEx() & (MODIFIERS_OFF_MASK | InputEvent.BUTTON1_DOWN_MASK)) 
	        		== InputEvent.BUTTON1_DOWN_MASK)
	        		itsMousePressed = true;
	        }
	
	        public void mouseReleased(MouseEvent theEvent) {
	        	super.mouseReleased(theEvent);

	        	// getModifiersEx on release no longer includes the released button, so a left
	        	// release clears the flag. notifyEditModeChanged is called on every release.
	        	if ((theEvent.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != InputEvent.BUTTON1_DOWN_MASK) 
	        		itsMousePressed = false;
				if (itsDisplay != null)
					itsDisplay.notifyEditModeChanged();
	        }
	
	        public void mouseExited(MouseEvent theEvent) {
	        	super.mouseExited(theEvent);
	        	
	        	// Clearing the hovered cell on exit removes any rollover drawing once the pointer
	        	// leaves the table.
	        	itsMouseOverRowIndex = -1;
	        	itsMouseOverColumnIndex = -1;
        		repaint();
	        }
	
	        public void mouseMoved(MouseEvent theEvent) {
	        	super.mouseMoved(theEvent);

	        	int aRowIndex = rowAtPoint(theEvent.getPoint());
	        	int aColumnIndex = columnAtPoint(theEvent.getPoint());
	        	
	        	if (aRowIndex != itsMouseOverRowIndex || aColumnIndex != itsMouseOverColumnIndex) {
	        		itsMouseOverRowIndex = aRowIndex;
	        		itsMouseOverColumnIndex = aColumnIndex;
	        		repaint();
	        	}
	        }
	    }
		
		/**
		 * Overrides JTable's selection listener. Once the selection settles, a selected cell in
		 * column 0 of a closed row opens it and one in column 1 of an open row closes it, and the
		 * height follows. The selection is then cleared so the same cell can trigger again on the
		 * next click.
		 */
		public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            int row = lsm.getMinSelectionIndex();
            
            if (e.getValueIsAdjusting() == false && row >= 0) {
                int col = -1;
                
                // Column 0 is checked before column 1; other columns leave col at -1 and only
                // clear the selection.
                if (isCellSelected(row, 0))
                	col = 0;
                else if (isCellSelected(row, 1))
                    	col = 1;

            	if (col >= 0) {
	            	boolean isRowOpen = ((WorklistTableModel)getModel()).isRowOpen(row);
	            	
	            	if ((isRowOpen && col == 1) || (!isRowOpen && col == 0)) {
	            		((WorklistTableModel)getModel()).setRowOpen(row, isRowOpen = !isRowOpen, itsDisplay);
	            		setRowHeight(row, isRowOpen ? fOpenHeight : fClosedHeight);
	            	}
            	}

                clearSelection();
            } 
        }		
		
		public String getToolTipText(MouseEvent event) {
			
			int row = rowAtPoint(event.getPoint());
			int col = columnAtPoint(event.getPoint());
			
			String tip = null;
			
			WorklistTableModel aModel = ((WorklistTableModel)getModel());

			// Tooltips appear only for open rows. The Report button uses Integer.MAX_VALUE as
			// dismiss delay; other cells use the tooltipDismissDelay preference, 3000 ms by
			// default. The delay is set on the shared ToolTipManager, so it applies
			// application-wide until the next change.
			if (col >= 0 && row >= 0 && aModel.isRowOpen(row)) 
			{
				String buttonCode = aModel.getButtonCode(col);
				// we don't need to toggle the tooltip delay on mouseEnter
				if(!StringUtils.isNullOrEmpty(buttonCode) && "Report".equals(buttonCode))
				{
					ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
				}
				else
				{
					int aTooltipDelay = PreferenceManager.getInstance().getPreferenceAsInt("tooltipDismissDelay", 3000);
					ToolTipManager.sharedInstance().setDismissDelay(aTooltipDelay);	
				}
				tip = aModel.getTooltipTextAt(row, col, event.getComponent());
			}
			
			return tip;
		}		
	}

	/**
	 * Update a study instance UID by the given amount.  
	 * @param theStudyInstanceUID The study instance UID to increment.  
	 * @param theCount The number of incremental counts.  
	 */
	final void updateCachedImageCountByStudyInstanceUID(
		String theStudyInstanceUID, int theCount) 
	{
		((WorklistTableModel)fJTable.getModel()).
			updateCachedImageCountByStudyInstanceUID(theStudyInstanceUID, theCount);
	} 
	

	/**
	 * Show priors for the given worklist entry identifier.
	 * @param theID The worklist entry identifier.
	 * @return True if the worklist entry was found (and attempted to show), false otherwise.
	 */
	final boolean showPriors(String theID)
	{
		// Returns true once the query is queued, before any prior arrives. It sets no LOADING
		// indicator and does not notify the display.
		WorklistEntry anEntry = 
			((WorklistTableModel)fJTable.getModel()).getWorklistEntryByID(theID); 
		
		if (anEntry != null)
		{
			doPriorsAddAsync(anEntry);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Hide priors for the given worklist entry identifier.
	 * @param theID The worklist entry identifier.
	 * @return True if the worklist entry was found (and attempted to hide), false otherwise.
	 */
	final boolean hidePriors(String theID)
	{
		WorklistEntry anEntry = 
			((WorklistTableModel)fJTable.getModel()).getWorklistEntryByID(theID); 
		
		// Removes the rows, clears the status message and ends the query. It neither updates the
		// priors indicator nor notifies the display.
		if (anEntry != null) {
			fTableModel.removePriors(anEntry);
			
			showExtendedSearchStatus("");
			itsResultHandler.endQuery(anEntry);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Remove all related priors that are in showing mode and modified AE stations in this table model
	 */
	final void removeAllPriors()
	{
		((WorklistTableModel)fJTable.getModel()).removeAllPriors();
	}
	
	
	public void refreshDueInTimeAndColor() {
		// Null-safe delegation to the model.
		if(fTableModel != null)
			fTableModel.refreshDueInTimeAndColor();
	}

	/**
	 * Forwards the status, study UID and message to the model's priors indicator for that study.
	 */
	@Override
	public void processErrorMessage(
			PriorsLoadingStatus priorsLoadingStatus,
			String theStudyInstanceUID, String message) 
	{
		TableModel model = fJTable.getModel();
		if(model instanceof WorklistTableModel)
		{
			((WorklistTableModel) model).updatePriorsIndicator(
						priorsLoadingStatus, 
						theStudyInstanceUID, 
						message
					);
		}
	}

	/**
	 * Forwards the status, study UID and message to the model's priors indicator for that study.
	 */
	@Override
	public void processCompleted(
			PriorsLoadingStatus priorsLoadingStatus,
			String theStudyInstanceUID, 
			String message) 
	{
		TableModel model = fJTable.getModel();
		if(model instanceof WorklistTableModel)
		{
			((WorklistTableModel) model).updatePriorsIndicator(
						priorsLoadingStatus, 
						theStudyInstanceUID, 
						message
					);
		}
	}

	@Override
	public void processStudyFound( Object primaryStudy, StudyQueryResult result, String messageFromServer)
	{
		// Results are ignored unless the primary is a WorklistEntry and the result holds at least
		// one study.
		if(result!=null && primaryStudy!=null && primaryStudy instanceof WorklistEntry)
		{
				
			Study[] studies = result.getStudies();
			if(studies!=null && studies.length!=0)
			{
				final ArrayList<Study> priors = new ArrayList<Study>( Arrays.asList(studies) );
				final WorklistEntry	aPrimaryEntry  = (WorklistEntry)primaryStudy; 
				final String primaryStudyKeyIdentifier = aPrimaryEntry.getKeyIdentifier();
				
				// this is the last prior
				final boolean islastPrior = result.getResponseCode() == 1;
				
				// invokeAndWait runs the merge on the event thread and blocks the caller until it
				// ends. Any failure, including one inside the merge, is logged.
				try 
				{
					SwingUtilities.invokeAndWait(
							new Runnable() 
							{
								public void run() 
								{
									// Filters the arriving studies in place, and whatever is left
									// is added afterwards. The primary's own study is dropped, and
									// a study with no prior row yet stays in the list to be added.
									for(Iterator<Study> iterator = priors.iterator(); iterator.hasNext(); )
									{ 
										final Study study = iterator.next();
										String priorStudyInstanceUID = study.getKeyIdentifier();
										
										if(priorStudyInstanceUID.equalsIgnoreCase(primaryStudyKeyIdentifier))
										{
											iterator.remove();
											continue;
										}

										final String patientName = study.getPatientDisplayName();
										final String studyDesc = study.getStudydescription();
										final boolean isPCSSource = study.isPCSPrior();
										final boolean isMPISource = study.isMPIPrior();
										boolean isExtendedStudy = study.isExtendedStudy();
										
										if (itsLogger.isDebugEnabled())
											itsLogger.debug("processStudyFound(): received a new prior for primary worklist entry: " + 
													aPrimaryEntry.getID() + ", new prior: " + priorStudyInstanceUID +
													", Patient Name = " + patientName + ", study description = " + studyDesc + 
													", isPCSSource = " + isPCSSource + ", isExtendedStudy = " + isExtendedStudy);
										
										WorklistEntry wklCurrent = fTableModel.getPriorWorklistEntry(aPrimaryEntry, priorStudyInstanceUID);
										if (wklCurrent == null)
										{
											if (itsLogger.isDebugEnabled())
												itsLogger.debug("processStudyFound(): no prior worklist entry exist yet for Study Instance UID = " + priorStudyInstanceUID + 
														", patient Name = " + patientName);
											
											continue;
										}
										
										if (itsLogger.isDebugEnabled())
											itsLogger.debug("processStudyFound(): found existing prior worklist entry for patient Name = " + patientName +
													", entry ID: " + wklCurrent.getID());
										
										// An existing local row wins over an arriving
										// extended-node study, so the new study is dropped.
										if (!wklCurrent.isFromExtendedNode() && isExtendedStudy)
										{
											if (itsLogger.isDebugEnabled())
												itsLogger.debug("processStudyFound(): no need to add a new entry received " +
														"for the remote node for " + patientName + ", study description = " + studyDesc +
														", isPCSSource = " + isPCSSource + 
														"; the prior for the same study has already been received from the Local query.");
											
											iterator.remove();
											continue;
										}
										
										// An existing extended-node row loses to a local study:
										// the old row is removed and the new study stays in the
										// list.
										if (wklCurrent.isFromExtendedNode() && !isExtendedStudy)
										{
											if (itsLogger.isDebugEnabled())
												itsLogger.debug("processStudyFound(): the existing prior for " + wklCurrent.getPatientName() + 
														", study description = " + wklCurrent.getProcedure() + 
														" is from the Extended Node, but the new study " +
														"is Local; removing the existing prior: " + wklCurrent.getID());
											
											fTableModel.removePrior(aPrimaryEntry, wklCurrent);
											continue;
										}

										// An existing PCS or MPI match is kept and the new study
										// dropped; otherwise a new PCS or MPI study replaces the
										// existing row. A study matching none of these cases stays
										// in the list while its existing row stays in place.
										if (wklCurrent.isPCSMatch() || wklCurrent.isMPIMatch()) {
											if (itsLogger.isDebugEnabled())
												itsLogger.debug("processStudyFound(): no need to add a new entry for " + patientName +
														", study description = " + studyDesc + " from " 
														+ (isPCSSource ? "PCS" : "MPI") + " source; the prior for the same study has already been received from the PCS query.");

											iterator.remove();
										}
										else if (isPCSSource || isMPISource)
										{
											if (itsLogger.isDebugEnabled())
												itsLogger.debug("processStudyFound(): the existing prior for " + wklCurrent.getPatientName() + 
														", study description = " + wklCurrent.getProcedure() + 
														" is not from PCS or MPI query, but the new study " +
														"is from " + (isPCSSource ? "PCS" : "MPI") + " query; removing the existing prior: " + wklCurrent.getID());

											fTableModel.removePrior(aPrimaryEntry, wklCurrent);
										}
									}
									
									// With nothing left after filtering, the table does not
									// change.
									if(priors.isEmpty())
										return;
									
									if (itsLogger.isDebugEnabled())
										itsLogger.debug("processStudyFound(): " + priors.size() + " prior(s) need to be overwritten or added to the priors list.");
									
									final WorklistDictionary dict = itsDisplay.getOwner().getWorklistDictionary();
									boolean formatPatientName = aPrimaryEntry.isPatientNameFormatted();
									final WorklistEntry[] wks = PriorToWorklistEntryBuilder.transform(priors, 
											dict,
											true,
											formatPatientName);
									
								
									// The remaining studies are converted and added under the
									// primary, and their rows are resized. The display then
									// resets, or only gets a size notice while the column header
									// is in edit mode.
									int[] rowInfo = fTableModel.addPriors(aPrimaryEntry, wks);
									fTableModel.setRowHeights(fJTable, rowInfo[0], rowInfo[1], fOpenHeight, fClosedHeight);
									if(itsDisplay !=null)
									{
										//if the header is in edit mode then the user will need manually click finish to see the priors
										if(itsDisplay.isColumnHeaderInEditMode())
											itsDisplay.notifyComponentSize(-1);
										else
											itsDisplay.reset(false);
								    }
									// Response code 1 marks the last batch, which here is only
									// logged.
									if(islastPrior)
									{
										itsLogger.info("The last prior has been recieved, dispose the priors query indicator");
									}
								}
							}
							);
				} 
				catch (Exception ex) {
					itsLogger.error("Failed to add study to list.", ex);
				}
			}
		}
		
	}


	


}
