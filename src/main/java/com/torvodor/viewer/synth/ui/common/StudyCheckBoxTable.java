/*
 * Shows studies as rows in a checkbox table, coloring each row by study type, bolding some rows,
 * and opening study information on a double click. All rows live in a StudyCheckBoxTableModel; the
 * table converts view rows to model rows and delegates adding, promoting, lookup and selection to
 * it. Every model change is forwarded to a StudySelectionChangeListener. Sorting uses a sorter
 * built by the model, and arrow icons mark the first sort key's column header. Callers fill the
 * table through add and addPriors, then call update to install the popup menu and select a row.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.client.worklist.display.widget.table.AvailabilityStatusIndicator;
import com.torvodor.dicomdir.DicomDirStudy;
import com.torvodor.dicomdir.SelectableStudy;
import com.torvodor.dicomdir.SelectableStudy.StudyType;
import com.torvodor.dicomdir.SelectableStudyGroupList;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.osc.ui.DateCellRenderer;
import com.torvodor.viewer.synth.ui.model.StudyCheckBoxTableModel;
import com.torvodor.viewer.synth.ui.model.StudyCheckBoxTableModel.ColumnIndex;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

public class StudyCheckBoxTable extends CheckBoxTable {

	private static final Logger itsLogger = Logger.getLogger(StudyCheckBoxTable.class);
	/**
	 * Set once at the end of the constructor and used by prepareRenderer as the background of
	 * selected rows, so a preference change after construction does not change this highlight.
	 */
	private final Color itsSelectionColor;
	/**
	 * Black text used only for selected rows; unselected rows keep the renderer's own foreground.
	 */
	private static final Color FOREGROUNDCOLOR = new Color(0x00, 0x00, 0x00); 


	private static final long serialVersionUID = -4011658684056971974L;
	/**
	 * The single model that owns every row; most public methods here just delegate to it.
	 */
	private StudyCheckBoxTableModel itsDataModel = new StudyCheckBoxTableModel();
	/**
	 * Static, so the arrow icons are loaded once and shared by all tables for their sort headers.
	 */
	private static ImageIcon upArrow = ImageLoader.getImageIcon("ascendingArrowIcon.png");
	private static ImageIcon downArrow = ImageLoader.getImageIcon("descendingArrowIcon.png");

	/**
	 * Order matters: the listener is attached before setModel, and setRowSorter must run before
	 * setDefaultTableSortPreference, which calls getRowSorter() and would get null otherwise.
	 */
	public StudyCheckBoxTable(final StudySelectionChangeListener theStudySelectionChangeListener) {
		super();

		// Reacts to every model event without checking its type, so checkbox toggles, adds and
		// removals all notify the listener.
		TableModelListener aTableModelListener =  new TableModelListener() {
			public void tableChanged(TableModelEvent theTableModelEvent) {
				theStudySelectionChangeListener.notifyTableSelectionChanged();
			}};
		itsDataModel.addTableModelListener(aTableModelListener);
		itsDataModel.setStudySelectionListener(theStudySelectionChangeListener);
		setModel(itsDataModel);
		initialize();
		// Integer columns are drawn as availability indicators, and Date columns use the default
		// date format.
		setDefaultRenderer(Integer.class, new AvailabilityStatusIndicator());
		setDefaultRenderer(Date.class, new DateCellRenderer(UIUtilities.getDefaultDateFormat()));
		
		setRowSorter(itsDataModel.getTableSorter(this));
		setDefaultTableSortPreference();

		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent theMouseEvent) {
				super.mouseClicked(theMouseEvent);

				// When we double click on a study, open the study information page.
				if(theMouseEvent.getClickCount() == 2) {

					// The source is this table because the listener is registered on it.
					StudyCheckBoxTable aTable =(StudyCheckBoxTable)theMouseEvent.getSource();

					// Show the Study Information
					int modelRowIndex =convertRowIndexToModel(aTable.getSelectedRow());
					// The selected row is a view index and is converted because sorting can
					// reorder rows; a null study is ignored.
					SelectableStudy aSelectableStudy = itsDataModel.getValue(modelRowIndex);
					if(aSelectableStudy != null) {

						if(itsLogger.isDebugEnabled()) {
							itsLogger.debug("Show the Study Information");
						}

						aSelectableStudy.showStudyInformation();
					}
				}
			}
		});

		// Add a ListSelectionListener that will update the display table
		ListSelectionModel aListSelectionModel = this.getSelectionModel();
		aListSelectionModel.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent theListSelectionEvent) {
				// Repaints only when the selection has settled and is not empty, so clearing the
				// selection does not trigger this repaint.
				ListSelectionModel aListSelectionModel = (ListSelectionModel)theListSelectionEvent.getSource();
				if (aListSelectionModel.isSelectionEmpty()) {
					//no rows are selected
					return;
				} 
				if (aListSelectionModel.getValueIsAdjusting()) {
					return;
				}
				//force the table to update its display.  This is so we can update colors as rows are selected and deselected
				StudyCheckBoxTable.this.repaint();
			}});
		itsSelectionColor = this.getSelectionColor();

	}


	// method to set the color of the cell
	@Override
	public Component prepareRenderer(TableCellRenderer theRenderer, int theRowIndex, int theColumnIndex) {

		// get the model row index from the UI row index
		int modelRowIndex = (this.getRowSorter()==null) ? theRowIndex : getRowSorter().convertRowIndexToModel(theRowIndex);

		// get the renderer
		Component aComponent = super.prepareRenderer(theRenderer, theRowIndex, theColumnIndex);

		// Looked up by model index, while the selection check below uses the view index
		// theRowIndex, because the selection model holds view rows.
		SelectableStudy aSelectableStudy = itsDataModel.getValue(modelRowIndex);
		if (aSelectableStudy == null)
			return aComponent;

		// Bold is applied before the color checks, so a selected row keeps its bold font.
		if (aSelectableStudy.isBold())
			aComponent.setFont(aComponent.getFont().deriveFont(Font.BOLD));

		//
		//  Color Scheme
		//  Green background - Primary and primary priors
		//  Yellow background - Secondary and secondary priors
		//  Selection color - Grey
		//
		ListSelectionModel aListSelectionModel = this.getSelectionModel();
		// Selection wins over study type: a selected Primary row is grey, not green.
		if (aListSelectionModel.isSelectedIndex(theRowIndex)) {
			aComponent.setForeground(FOREGROUNDCOLOR);
			aComponent.setBackground(itsSelectionColor);
			return aComponent;
		}

		// Checked before the secondary types and returns at once; study types that match neither
		// branch keep the renderer's default background.
		if (aSelectableStudy.getStudyType() == StudyType.Primary || aSelectableStudy.getStudyType() == StudyType.PrimaryPrior) {
			aComponent.setBackground(new Color(0x00, 0xc8, 0x00));
			return aComponent;
		}

		if (aSelectableStudy.getStudyType() == StudyType.Secondary || aSelectableStudy.getStudyType() == StudyType.SecondaryPrior)
			aComponent.setBackground(new Color(0xff, 0xff, 0xb4));

		return aComponent;
	}


	/**
	 * Gives the point, relative to this table, where a keyboard-opened popup should appear.
	 */
	private Point getPopupMenuMousePosition() {

		// Get the current screen position of the mouse.
		PointerInfo aPointerInfo = MouseInfo.getPointerInfo();
		Point aScreenLocation = aPointerInfo.getLocation();

		// Get the current screen position of the component
		Point aComponentLocation = this.getLocationOnScreen();

		// Find the position of the mouse location WRT the component
		Point aMouseLocation =
			new Point(aScreenLocation.x - aComponentLocation.x, aScreenLocation.y - aComponentLocation.y);

		// If the mouse is located over the component, then return the location
		if(this.getBounds().contains(aMouseLocation)) {
			// The pointer is converted from screen coordinates by subtracting the table's screen
			// location; getLocationOnScreen needs the table to be showing.
			return aMouseLocation;
		}

		// Otherwise, the mouse may be over the column header. So, set the position
		// to the selected row in the table.

		int aSelectedRow = this.getSelectedRow();

		// No row is selected
		if(aSelectedRow == -1) {

			// Highlight the first row
			this.selectRow(0);
			// Has a side effect: when nothing is selected, row 0 becomes selected.
			aSelectedRow = 0;
		}

		// Get the cell rectangle and set the mouse position to the center x and y of the current cell.
		Rectangle aCellRect = this.getCellRect(aSelectedRow, this.getColumnCount()/2, true);
		// Centers on the middle column, e.g. 5 columns gives column index 2 (5/2).
		aMouseLocation.setLocation(aCellRect.getCenterX(), aCellRect.getCenterY());

		return aMouseLocation;
	}	

	@Override
	protected void showPopupMenu(KeyEvent theKeyEvent) {

		// Get the current location of the mouse
		Point aMouseLocation = getPopupMenuMousePosition();

		// A synthetic right-button-style release with popupTrigger set to true and a click count
		// of 1, so the component's popup handling shows the menu installed by updatePopupMenu at
		// that point.
		MouseEvent aMouseEvent = new MouseEvent(
				this, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,  
				aMouseLocation.x, aMouseLocation.y,
				1, true);

		this.dispatchEvent(aMouseEvent);
	}


	public SelectableStudyGroupList getSeletedStudyGroupList() {
		return itsDataModel.getSeletedStudyGroupList();
	}

	/**
	 * Passes the model's int result back unchanged.
	 */
	public int add(String suid, DicomDirStudy theStudy, 
			StudyManager theStudyManager,  boolean theStudySelectedFlag, StudyType theStudyType) {
		return itsDataModel.add(suid, theStudy, theStudyManager, theStudySelectedFlag, theStudyType);
	}


	public void addPriors(String suid, List<DicomDirStudy> theStudyList, 
			StudyManager theStudyManager, boolean theStudySelectedFlag, StudyType theStudyType) {
		// An empty list returns without touching the model; a null list throws
		// NullPointerException on size().
		if(theStudyList.size() <= 0) {
			return;
		}
		itsDataModel.addPriors(suid, theStudyList, theStudyManager, theStudySelectedFlag, theStudyType);
	}


	/**
	 * Each call builds a new popup menu that replaces the previous one, then selects the row at
	 * theStudyIndex.
	 */
	public void update(int theStudyIndex) {

		// Update the popup menu
		updatePopupMenu();
		selectRow(theStudyIndex);
	}

	private void updatePopupMenu() {

		JPopupMenu aPopupMenu = new JPopupMenu();

		JMenuItem aSelectAllStudiesMenuItem = new JMenuItem("Select All Studies");
		aSelectAllStudiesMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent theActionEvent) {
				// The model change reaches the listener through the TableModelListener added in
				// the constructor.
				itsDataModel.selectAll(true);
			}});

		JMenuItem aDeselectAllStudiesMenuItem = new JMenuItem("Deselect All Studies");
		aDeselectAllStudiesMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent theActionEvent) {
				itsDataModel.selectAll(false);
			}});

		JMenuItem aSelectAllPriorStudiesMenuItem = new JMenuItem("Select Study with Priors");
		aSelectAllPriorStudiesMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent theActionEvent) {
				// Acts on the rows selected at the moment the item is clicked.
				selectAllPriors(true);
			}});

		JMenuItem aDeselectAllPriorStudiesMenuItem = new JMenuItem("Deselect Study with Priors");
		aDeselectAllPriorStudiesMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent theActionEvent) {
				selectAllPriors(false);
			}});

		aPopupMenu.add(aSelectAllStudiesMenuItem);
		aPopupMenu.add(aDeselectAllStudiesMenuItem);
		aPopupMenu.add(aSelectAllPriorStudiesMenuItem);
		aPopupMenu.add(aDeselectAllPriorStudiesMenuItem);

		// Replaces any menu set by an earlier update call.
		this.setComponentPopupMenu(aPopupMenu);
	}


	public void dispose() {
		itsDataModel.dispose();
	}

	public SelectableStudy getSelectableStudy(String theStudyInstanceUID) {
		return itsDataModel.getSelectableStudy(theStudyInstanceUID);
	}

	/**
	 * The row is selected only when the model holds more than one row, using the study's index
	 * read after the promotion.
	 */
	public void promoteSelectableStudy(SelectableStudy theSelectableStudy) {
		itsDataModel.promoteSelectableStudy(theSelectableStudy);
		if(itsDataModel.getRowCount() > 1) {
			selectRow(theSelectableStudy.getIndex());
		}
	} 

	/**
	 * notifyTableSelectionChanged runs on every model event; the listener is also handed to the
	 * model, and showWarningMessage is not called in this class.
	 */
	public interface StudySelectionChangeListener  {
		void notifyTableSelectionChanged();
		void showWarningMessage(boolean theWarningFlag);
	}

	/**
	 *  Selects or deselects the selected studies together with their priors
	 */
	public void selectAllPriors(boolean theSelectionFlag) {
		// Passes the indices exactly as getSelectedRows returns them, without converting them to
		// model rows.
		int[] aSelectedRows = this.getSelectedRows();
		itsDataModel.selectAllPriors(aSelectedRows, theSelectionFlag);
	}

	private Color getSelectionColor() {
		Color aSelectedColor = new Color(0xc6,0xc3,0xc3);
		// Uses a darker grey when the ortho splash screen is enabled in the server configuration.
		if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled())
			aSelectedColor = new Color(0x89, 0x87, 0x87);
		return aSelectedColor;

	}

	@Override
	public void sorterChanged(RowSorterEvent theEvent) {
		super.sorterChanged(theEvent);
		// Other sorter events only reach the superclass handler.
		if (theEvent.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
			for (int aColumnIndex = 0; aColumnIndex < this.getColumnCount(); aColumnIndex++) {
				TableColumn aColumn = this.columnModel.getColumn(aColumnIndex);
				List<? extends SortKey> aSortKeys = this.getRowSorter().getSortKeys();
				if (aSortKeys != null)
					if (aSortKeys.size() > 0 && aSortKeys.get(0).getColumn() == convertColumnIndexToModel(aColumnIndex)) {
						Icon aSortIcon = null;
						switch (aSortKeys.get(0).getSortOrder()) {
						case ASCENDING : 
							aSortIcon = upArrow; 
							break;
						case DESCENDING : 
							aSortIcon = downArrow; 
							break;
						case UNSORTED : 
							aSortIcon = null; 
							break;
						}
						// Icons are set only on headers whose own renderer is a
						// DefaultTableCellRenderer; columns without their own header renderer show
						// no arrow.
						if (aColumn.getHeaderRenderer() instanceof DefaultTableCellRenderer) 
							((DefaultTableCellRenderer) aColumn.getHeaderRenderer()).setIcon(aSortIcon);
					} else
						if (aColumn.getHeaderRenderer() instanceof DefaultTableCellRenderer) 
							((DefaultTableCellRenderer) aColumn.getHeaderRenderer()).setIcon(null);
			}
		}
	}

	private void setDefaultTableSortPreference() {
		// Sorts newest first, by date and then by time, only when the preference is true; it
		// defaults to false, which leaves the sorter's keys untouched.
		if (PreferenceManager.getInstance().getPreferenceAsBoolean("orderPriorsChronologically", false)) {
			List <SortKey> aSortKeyList = new ArrayList<SortKey>();
			// Column numbers come from enum ordinals, so the ColumnIndex order must match the
			// model's column order.
			aSortKeyList.add(new SortKey(ColumnIndex.CI_STUDY_DATE.ordinal(), SortOrder.DESCENDING));
			aSortKeyList.add(new SortKey(ColumnIndex.CI_STUDY_TIME.ordinal(), SortOrder.DESCENDING));
			getRowSorter().setSortKeys(aSortKeyList);
		}
	}
	
	/**
	 * Returns the live model, so callers can change rows without going through this table.
	 */
	public StudyCheckBoxTableModel getStudyCheckBoxTableModelModel() {
		return itsDataModel;
	}

}
