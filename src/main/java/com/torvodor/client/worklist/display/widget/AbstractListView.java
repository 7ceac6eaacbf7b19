package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.client.worklist.display.widget.table.WorklistTableModel;
import com.torvodor.models.ExamKey;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;

/**
 * 
 * An abstract superclass of the classes responsible for displaying
 * the list of WorklistEntries in the WD.
 *
 */
public abstract class AbstractListView
    extends	JPanel
    implements	ActionListener
{

	private static final long	serialVersionUID	= 9154333420303331792L;
	
	private final WorklistBlockPanel itsOwner;
    private int[] fSortColumnIndexes;
    private boolean fAscending;

	/**
	 * The array is stored as given, not copied, so later changes the caller makes to it show up in
	 * this view.
	 */
	AbstractListView(WorklistBlockPanel theOwner, int[] sortColumnIndexes, boolean ascending) {
		super(new BorderLayout(0,0));
		// Keeps a 10-pixel empty margin on every side of the list.
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		itsOwner = theOwner;
		fSortColumnIndexes = sortColumnIndexes;
		fAscending = ascending;
	}

	/**
	 * @return {@link WorklistBlockPanel} that owns this View
	 */
	public WorklistBlockPanel getOwner(){
		return itsOwner;
	}
	
	
    /**
     * Does nothing at this level; the three popup-menu callbacks below are empty too.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
    }

    public void popupMenuCanceled(PopupMenuEvent e) { }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
    /**
     * Sets the child list classes' sort column indexes and sort direction.
     * @param sortColumnIndexes
     */
    void setSortColumnIndexes(int[] sortColumnIndexes, boolean ascending){
    	fSortColumnIndexes = sortColumnIndexes;
    	fAscending = ascending;
    }
    
    protected final boolean isAscending() {
    	return fAscending;
    }
    
    protected final int[] getSortColumnIndexes(){
    	return fSortColumnIndexes;
    }
    
    public abstract LinkedHashMap<ExamKey, WorklistEntry> getWorklistEntries();

	/**
	 * The preferred viewport size is just the panel's own preferred size.
	 */
	public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
	/**
	 * Unit and block scroll steps are both a fixed 24 pixels, whatever the visible area,
	 * orientation or direction.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {return 24;}
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {return 24;}
	/**
	 * Width follows the viewport while height does not, so the content scrolls vertically only.
	 */
	public boolean getScrollableTracksViewportWidth() {return true;}
	public boolean getScrollableTracksViewportHeight() {return false;}
	
///////////////////////////////////////////abstract methods

	abstract void collectWorklistEntries(
	    ArrayList<WorklistEntry> fWorklistEntries);

    public abstract List<WorklistEntry> getViewEntries();

    public abstract int getViewEntryCount();
	/**
     * Searches the view for the given entry and returns the
     * {@link WorklistEntryWidgetHierarchy} for that entry
     * or null if it is not currently in the View.
     * 
     * @param theEntry of interest
     * @return entries corresponding widget hierarchy; null if entry
     * is not found in view
     */
	abstract WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy(WorklistEntry theEntry) ;
	
    abstract WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry(Set<String> theQualifyingStatuses);
   
    abstract void updateCachedImageCountByStudyInstanceUID(String studyInstanceUID, int count);
	abstract void refreshView();
	abstract void reSortView();
	abstract void addWorklistEntries(WorklistEntry[] wes);
	abstract List<WorklistEntry> removeWorklistEntries(WorklistEntry[] wes) ;
	abstract void removeAllWorklistEntries() ;
    abstract void updateWorklistEntries(WorklistEntry[] wes);
    abstract boolean showPriors(String aOrderId);
    abstract boolean hidePriors(String aOrderId);
    abstract void setWorklistNavigationHint(WorklistTableModel theWorklistTableModel);
    abstract void refreshDueInTimeAndColor();
    abstract void cleanup();
}
