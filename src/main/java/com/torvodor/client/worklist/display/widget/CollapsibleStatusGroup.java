package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.utilities.WeakReferenceLinkedList;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.util.ClosingObservable;
import com.torvodor.client.worklist.display.util.ClosingObserver;
import com.torvodor.client.worklist.display.util.ColumnMap;
import com.torvodor.client.worklist.display.util.OpeningObservable;
import com.torvodor.client.worklist.display.util.OpeningObserver;
import com.torvodor.client.worklist.display.util.PriorityMap;
import com.torvodor.client.worklist.display.util.StatusMap;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.client.worklist.display.widget.table.WorklistTableModel;
import com.torvodor.models.ExamKey;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * A CollapsibleStatusGroup represents a drop-down display group
 * in the worklist that can be populated with WorklistEntry instance
 * and can display a particular status group of WorklistEntry instances.
 * <p>
 * A CollapsibleStatusGroup can be marked either collapsed or open.  In
 * its collapsed state the display will only show the status group and
 * a count of the number of entries in the group.  In its open state it
 * will show a table of WorklistEntry instances in the status group.
 */
class CollapsibleStatusGroup extends JPanel implements ClosingObservable, OpeningObservable {

    private static final long serialVersionUID = 4589403551771123264L;

    private JToggleButton fJToggleButton;
    private PatientCounterJLabel fPatientCounterJLabel;
    private TableView fTableView; 
    private final String fStatus;
    private WorklistTableModel fWorklistTableModel;
    // Status Group local cache of qualified parameters in display info
    // Used by cache process flow.
    private Map <String, HashSet<String>> fLocalQualifiersCache;

 	// Worklist display (parent class)
 	private WorklistDisplay itsDisplay;
	private int[] fSortColumnIndexes;
    private boolean fAscending;

	private PriorityMap fPriorityMap;
	
	private StatusMap fStatusMap;
    
    private ColumnMap fColumnMap;

    private WorklistBaseColor.WorklistColorProperty itsWorklistColorProperty;

    private WorklistBaseColor.WorklistOwnColorProperty fIsShowColoredBackgroundInTable;

	private class HideUnhideActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// A selected button means collapsed. The work is posted to the event thread, so
			// isCollapsed() changes at once, but isClosed() changes only when the handler runs.
			if (e.getSource() == fJToggleButton) {
				 if (fJToggleButton.isSelected()) {
					// when toggle button is selected collapse the view to
					// the patient counter label.
					 SwingUtilities.invokeLater(new CollapseActionHandler());
				    } else {
					// when toggle button is not selected update the hide/show view 
					// with table
					 SwingUtilities.invokeLater(new UncollapseActionHandler());
				    }
			}
			
		}
	}
	private class CollapseActionHandler implements Runnable{
	    CollapseActionHandler() { }
	        /**
	         * Invoked by the Event Dispatch thread to asynchronously collapse a StatusGroup.
	         */
	        @Override
	        public void run() {
                if(fTableView!=null) {
                    // The hidden table stops listening to the shared model; the counter label is
                    // bound to the same model instead.
                    fWorklistTableModel.removeTableModelListener(fTableView.getJTable());
                    // The label takes the table's preferred width so the group keeps about the
                    // same width when collapsed.
                    fPatientCounterJLabel = createPatientCounterJLabel(fTableView.getJTable().getPreferredSize().width);;
                    remove(fTableView);
                    fTableView = null;
                    isEntryCollapsed=true;
                    add(fPatientCounterJLabel, BorderLayout.CENTER);
                    revalidate();
                    // Observers and the display are told only after the new layout is in place.
                    fireClosingNotification();
                }
	        }
	 }

	 private class UncollapseActionHandler implements Runnable{
	        UncollapseActionHandler() { }
	        /**
	         * Invoked by the Event Dispatch thread to asynchronously uncollapse a StatusGroup.
	         */
	        @Override
	        public void run() {
                // Runs only when a counter label exists, which keeps a repeated uncollapse from
                // stacking views.
                if(fPatientCounterJLabel != null) {
                    // The label is detached from the model before it is dropped so it no longer
                    // follows model changes.
                    fPatientCounterJLabel.removeTableModel();
                    remove(fPatientCounterJLabel);
                    fPatientCounterJLabel = null;
                    isEntryCollapsed=false;
                    // The new view is built on the existing table model and the current sort
                    // settings, so entries added while collapsed appear.
                    fTableView = createTableView();
                    add(fTableView,BorderLayout.CENTER);
                    revalidate();
                    // Opening is reported through the display, not through local observers;
                    // registerOpeningObserver keeps none.
                    itsDisplay.fireOpeningNotification(CollapsibleStatusGroup.this);
                }
            }
	 }
	   
    /**
     * Held weakly, so an observer that is no longer referenced elsewhere drops out without being
     * unregistered.
     */
    private WeakReferenceLinkedList<ClosingObserver> itsClosingObservers = 
        new WeakReferenceLinkedList<ClosingObserver>();
    
    private boolean isEntryCollapsed;
	private int itsBlockID;
    
	/**
	 * Creates a new CollapsibleStatusGroup for the given status and display.
	 * 
	 * @param status the status group of this StatusGroup
	 * @param theDisplay the display that will contain this StatusGroup.
	 */
	 public CollapsibleStatusGroup(boolean isCollapsedState, String status, WorklistDisplay theDisplay, ColumnMap cm
	         , PriorityMap priorityMap, StatusMap statusMap, int[] sortColumnIndexes, boolean ascending
	         , WorklistBaseColor.WorklistColorProperty theWorklistColorProperty, WorklistBaseColor.WorklistOwnColorProperty showColoredBackgroundInTable
	         , int theBlockID) {
		super(new BorderLayout(0, 0));
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        itsWorklistColorProperty = theWorklistColorProperty;
        fIsShowColoredBackgroundInTable = showColoredBackgroundInTable;
		fTableView = null;
		fPatientCounterJLabel = null;
		fStatus = status;
		fPriorityMap = priorityMap;
		fStatusMap = statusMap;
		fColumnMap = cm;
		itsDisplay = theDisplay;
		fSortColumnIndexes = sortColumnIndexes;
	    fAscending = ascending;
	    fWorklistTableModel = null;
		itsBlockID = theBlockID;
		IIconFactory ifact = ImageArrowIconFactory.getInstance();
		// The unselected (open) state shows downIcon and the selected (collapsed) state shows
		// rightIcon.
		Icon downIcon = ifact.getIcon(2);
		Icon rightIcon = ifact.getIcon(1);
		
		Box buttonBox = Box.createVerticalBox();

		fJToggleButton = new JToggleButton(downIcon, false);
		fJToggleButton.setBorder(BorderFactory.createEmptyBorder());
		fJToggleButton.setContentAreaFilled(false);
		fJToggleButton.setBorderPainted(false);
		fJToggleButton.setFocusPainted(false);
		fJToggleButton.setSelectedIcon(rightIcon);
        // setSelected fires no ActionEvent, so the collapsed start state is built inline below
        // rather than by the listener.
        fJToggleButton.setSelected(isCollapsedState);
        fJToggleButton.setName("fJToggleButton_HideButton");//$NON-NLS-1$
		fJToggleButton.addActionListener(new HideUnhideActionListener());
		buttonBox.add(fJToggleButton);
		add(buttonBox, BorderLayout.WEST);
		
        // fWorklistTableModel is still null here; from now on the group uses whatever model the
        // new view reports.
        fTableView = createTableView();
        fWorklistTableModel = fTableView.getWorklistTableModel();
        // Kept invisible until the start state is known; only the open path shows it.
        fTableView.setVisible(false);
        add(fTableView,BorderLayout.CENTER);
    		
		// Same steps as CollapseActionHandler, but with no revalidate and no closing notification
		// during construction.
		if(isCollapsedState) {
		    fWorklistTableModel.removeTableModelListener(fTableView.getJTable());
		    fPatientCounterJLabel = createPatientCounterJLabel(fTableView.getJTable().getPreferredSize().width);
            remove(fTableView);
            fTableView = null;
            isEntryCollapsed=true;
            add(fPatientCounterJLabel, BorderLayout.CENTER);
		}
		else {
		    fTableView.setVisible(true);
		}
	}

	/**
	 * Detaches the label and the table from the model before dropping them. Afterwards the model
	 * is null, so isEmpty() is true and most methods do nothing.
	 */
	public void cleanUp() {
		if(fPatientCounterJLabel != null) {
		    fPatientCounterJLabel.removeTableModel();
		}
		fPatientCounterJLabel = null;
		if(fTableView != null) {
			JTable jt = fTableView.getJTable();
			fWorklistTableModel.removeTableModelListener(jt);
		    fTableView.dispose();	
		} else if (fWorklistTableModel != null) {
		    fWorklistTableModel.dispose();
		}
        fTableView = null;
        fWorklistTableModel = null;
	}
	
	public final WorklistTableModel getWorklistTableModel() { return fWorklistTableModel; }

    /**
     * Returns true if this CollapsibleStatusGroup is collapsed.
     * 
     * @return true if element is collapsed.
     */
    public boolean isCollapsed() {
        return fJToggleButton.isSelected();
    }

	/**
	 * Returns the status which this StatusGroup is
	 * 
	 * @return the status
	 */
	public final String getStatus() {
		return fStatus;
	}

	/**
	 * Completely refreshes the contents of this CollapsibleStatusGroup.
     */
    public void refresh(){
        // A null model, as after cleanUp, is skipped, but the display is still notified.
        if(fWorklistTableModel !=null)
            fWorklistTableModel.refresh();
        // if WD in column header edit mode then notify only the column width change
        // WorklistDisplay will handle the notifySizeChange method
        if(itsDisplay!=null && itsDisplay.isColumnHeaderInEditMode())
            itsDisplay.notifyComponentSize(-1);
        else if(itsDisplay!=null)
            itsDisplay.reset(false);

	}
	
    /**
     * ReSorts the contents of this CollapsibleStatusGroup.
     */
    public void reSort(){
        if(fWorklistTableModel !=null)
            fWorklistTableModel.reSort();
    }

    /**
	 * Adds the given WorklistEntries to this StatusGroup.  If the group
	 * is collapsed the entries are added to the table model only.
	 * 
	 * @param wes the WorklistEntry array to add the the StatusGroup.
	 */
	public void addWorklistEntries(WorklistEntry[] wes) {
	    // A null or empty array is a no-op.
	    if (wes==null || wes.length == 0)
	        return;
        // With a table view present, entries go through the view; otherwise they go straight to
        // the model.
        if(fTableView == null) {
            if(fWorklistTableModel != null) {
                fWorklistTableModel.addWorklistEntries(wes);
            }
        }
        else
            fTableView.addWorklistEntries(wes);
	}

	/**
	 * Removes the given WorklistEntries from this StatusGroup if possible.
	 * If the group is collapsed the entries are removed from the table
	 * model only.
	 * 
	 * @param wes the WorklistEntry array to be removed.
	 * @return a List of removed worklist entries.
	 */
	  
	public List<WorklistEntry> removeWorklistEntries(WorklistEntry[] wes) {
	    // Never returns null; the result is empty when nothing was given or nothing matched.
	    List<WorklistEntry> aResult =  new LinkedList<WorklistEntry>();
	    if (wes!=null && wes.length > 0) {
			if(fTableView != null) 	return fTableView.removeWorklistEntries(wes);
	        if(fWorklistTableModel != null) {
	        		for (WorklistEntry  w: wes) {
	        			// Only entries the model actually removed are reported.
	        			WorklistEntry anEntry = fWorklistTableModel.removeWorklistEntry(w);
	        			if(anEntry!=null) aResult.add(anEntry);
	        		}
	        }
	    }
	    return aResult;
	}

	public void removeAllWorklistEntries() {
		if(fTableView != null) {
		    fTableView.removeAllWorklistEntries();
		}
		else if(fWorklistTableModel != null) {
		    fWorklistTableModel.removeAllWorklistEntries();
		}
	}
	
    /**
     * Sets the child list classes' sort column indexes.
     * @param sortColumnIndexes
     */
    public void setSortColumnIndexes(int[] sortColumnIndexes, boolean ascending) {
        // Stored first so that a table view created later by uncollapse uses the new sort.
        fSortColumnIndexes = sortColumnIndexes;
        fAscending = ascending;
        if(fTableView != null) 	fTableView.setSortColumnIndexes(sortColumnIndexes,ascending);
        else if(fWorklistTableModel != null) fWorklistTableModel.setSortColumnIndexes(sortColumnIndexes, ascending);
    }

    /**
     * Registers the given observer on the StatusGroupDisplay for notification of
     * CollapsibleStatusGroup close events.  Observers are held using
     * weak references so observers will be automatically removed when the 
     * garbage collector collects them.
     * 
     * @param theObserver observer to register.
     */
    public void registerClosingObserver(ClosingObserver theObserver) {
        itsClosingObservers.add(theObserver);
    }
    
    /**
     * Unregisters the given observer on the StatusGroupDisplay.  No
     * notifications will be sent to the observer when the <code>closingGroup</code>
     * event occurs.  If this observer is not registered it will no effect.
     * 
     * @param theObserver observer to unregister.
     */
    public void unregisterClosingObserver(ClosingObserver theObserver) {
        itsClosingObservers.remove(theObserver);
    }
   
    /**
     * Notifies all registered observers of a CollapsedGroupDisplay close event.
     */
    private void fireClosingNotification() {
        // Only observers that are still reachable are notified.
        for(ClosingObserver closingObserver : itsClosingObservers.getReferents()) {
            closingObserver.notifyClosing(CollapsibleStatusGroup.this);
        }
        // if WD in column header edit mode then notify only the column width change
        // WorklistDisplay will handle the notifySizeChange method
        if(itsDisplay!=null){
        	if(itsDisplay.isColumnHeaderInEditMode())
        		itsDisplay.notifyComponentSize(-1);
        	else	itsDisplay.reset(false);
        }
    }
    
    

	public boolean isClosed() {
		return isEntryCollapsed;
	}
    
    /**
     * Creates and returns a new PatientCounterJLabel for this CollapsibleStatusGroup.  Each new label
     * will reflect the current status of this CollapsibleStatusGroup.
     * 
     * @return new PatientCounterJLabel for this CollapsibleStatusGroup.
     */
    private PatientCounterJLabel createPatientCounterJLabel(int theWidth) {
        // The label shows the status name and color from the StatusMap and counts from the shared
        // model.
        PatientCounterJLabel aLabel = new PatientCounterJLabel(fStatusMap.getName(fStatus),fStatusMap.getColor(fStatus), theWidth);
        aLabel.setTableModel(fWorklistTableModel);
        aLabel.setName("jLabel_ExamCountandStatus");//$NON-NLS-1$
        return aLabel;
    }
	
	private TableView createTableView() {
		return new TableView(itsDisplay, fColumnMap, fPriorityMap, fStatusMap, fSortColumnIndexes, fAscending, itsWorklistColorProperty, fIsShowColoredBackgroundInTable, fWorklistTableModel, itsBlockID);
	}
	
	/**
	 * 
	 * @return true if this Group is Empty
	 */
	public boolean isEmpty(){
		// A group without a model, for example after cleanUp, counts as empty.
		return( (fWorklistTableModel==null) || fWorklistTableModel.isEmpty());
	}

	/**
	 * Updates the cached image count of the WorklistEntry with the given
	 * StudyInstanceUID to the given integer.
	 * 
	 * @param theStudyInstanceUID key for our lookup
	 * @param theCount number of dicomImages in a study
	 */
	final void updateCachedImageCountByStudyInstanceUID(String theStudyInstanceUID, int theCount){
		if(fTableView != null) fTableView.updateCachedImageCountByStudyInstanceUID(theStudyInstanceUID, theCount);
		else if(fWorklistTableModel != null) fWorklistTableModel.updateCachedImageCountByStudyInstanceUID(theStudyInstanceUID, theCount);
	}
	
	/**
	 * Searches the table for the given entry and returns the
	 * {@link WorklistEntryWidgetHierarchy} for that entry
     * or null if it is not found.
     * 
	 * @param theEntry of interest
	 * @return entries corresponding widget hierarchy; null if entry
	 * is not found in view
	 */
	WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy(
		WorklistEntry theEntry) 
	{
		WorklistEntryWidgetHierarchy aResult = null;
		if(fTableView != null){
			aResult = fTableView.getWorklistEntryWidgetHierarchy(theEntry);
        	// register for status group close events
        	if(aResult != null) aResult.addClosingObservable(this);
		}
		return aResult;
	}
		
    void getWorklistEntries(LinkedHashMap<ExamKey, WorklistEntry> theDestinationList) {
        if(fWorklistTableModel != null) fWorklistTableModel.getPrimaryWorklistEntries(theDestinationList);
    }

    void getWorklistEntries(LinkedList<WorklistEntry> theDestinationList) {
        if(fWorklistTableModel != null) fWorklistTableModel.getPrimaryWorklistEntries(theDestinationList);
    }

    void getViewEntries(List<WorklistEntry> theDestinationList) {
        // Entries and counts are reported only while a table view exists; otherwise nothing is
        // added and the count is 0.
        if(fWorklistTableModel != null && fTableView != null) {
            fWorklistTableModel.getViewEntries(theDestinationList);
        }
    }

    /**
     * @return Count of all of shown {@link WorklistEntry} entries;
     * 0 if the group is collapsed.
     */
    public int getShownEntryCount(){
    	return((fWorklistTableModel != null && fTableView != null)
    			? fWorklistTableModel.getShownEntryCount()
    			: 0);
    }
	/**
	 * The call this method on a {@link CollapsibleStatusGroup} will search
	 * through the ListView and return a {@link WorklistEntryWidgetHierarchy}
	 * for the first patient entry that is cacheable.
	 * 
	 * @param theQualifyingStatuses set of status of theDisplayInfo.
	 * @return WorkListEntryWidgetHierarchy object or null
	 */
	WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry(Set<String> theQualifyingStatuses) {
		WorklistEntryWidgetHierarchy aResult = null;
		boolean isContinue = false;
		// theQualifyingStatuses must not be null. A group whose status qualifies directly is
		// always searched.
		if (theQualifyingStatuses.contains(fStatus)) {
			isContinue = true;
		} else {
			// Check Status Group local cache of qualified parameters in the display info.
			if (fLocalQualifiersCache != null) {
				// Check cached qualified statuses of status group in local cache.
				HashSet<String> aQualifyingStatuses = fLocalQualifiersCache.get(fStatus);
				// Is new qualified parameters found?
				if (aQualifyingStatuses == null || aQualifyingStatuses.size() < theQualifyingStatuses.size()) {
					isContinue = true;
				} else {
					// Looking if any qualified parameters of status group contain any
					// current qualified parameters.
					Iterator<String> aParameters = aQualifyingStatuses.iterator();
					while (aParameters.hasNext()) {
						String aParameter = aParameters.next();
						if (theQualifyingStatuses.contains(aParameter)) {
							isContinue = true;
							break;
						}
                        // Continue the search when any cache qualifying parameter
                        // of the display info is NONE.
                        DisplayInfo aDisplayInfo = null;
                        if (fTableView != null && fTableView.getWorklistDisplay() != null)
                            aDisplayInfo = fTableView.getWorklistDisplay().getDisplayInfo();
                        // Without display info, the NONE check is skipped for this parameter.
                        if (aDisplayInfo == null)
                            continue;
                        
                        for (Map.Entry <String, List<String>> entry : aDisplayInfo.getCacheQualifyingParameters().entrySet()) {
                            if (entry.getValue() != null
                                    && entry.getValue().stream().anyMatch(param -> 
                                    WorkflowStatusConstants.SpecialWorkflowStatusParameters.NONE.toString().equalsIgnoreCase(param))) {
                                isContinue = true;
                                break;
                            }
                        }
					}
				}
			} else {
				fLocalQualifiersCache = new HashMap<>();
				// The first call on a group always searches.
				isContinue = true; // if this is the first time loading cache on status group.
			}
		}

		// Do we continue the search?
		if (isContinue && fTableView != null) {
			aResult = fTableView.getFirstCacheableWorklistEntry(theQualifyingStatuses, fLocalQualifiersCache);
			if (aResult != null) {
				aResult.addClosingObservable(this);
			}
		}

		return aResult;
	}

	/**
	 * True whenever a table view object exists, not only while it is showing.
	 */
	public boolean isOpen() {
		return fTableView != null;
	}

	/**
	 * No-op; opening observers are reached through the display.
	 */
	public void registerOpeningObserver(OpeningObserver theObserver) {

	}

	public void unregisterOpeningObserver(OpeningObserver theObserver) {

	}

	/**
	 * @param theID
	 * @return true if successful
	 */
	final boolean showPriors(String theID) {
		if(fTableView != null) return fTableView.showPriors(theID);
		else if(fWorklistTableModel != null) {
			// Without a view, this only confirms that the entry exists; nothing is shown.
			WorklistEntry anEntry = fWorklistTableModel.getWorklistEntryByID(theID);
			if(anEntry != null) return true;
		}
		return false;
	}

	final boolean hidePriors(String theID) {
		if(fTableView != null) return fTableView.hidePriors(theID);
		else if(fWorklistTableModel != null) {
			WorklistEntry anEntry = fWorklistTableModel.getWorklistEntryByID(theID);
			if(anEntry != null){
				// Without a view, priors are removed from the model directly.
				fWorklistTableModel.removePriors(anEntry);
				return true;
			}
		}
		return false;
	}
	
    final void removeAllPriors() {
        if(fTableView != null) fTableView.removeAllPriors();
        else if(fWorklistTableModel != null) {
        		fWorklistTableModel.removeAllPriors();
        }
    }

	/**
	 * Refreshes due in time and color of this status group's list view 
	 * entries.
	 * @see com.torvodor.client.worklist.display.widget.TableView#refreshDueInTimeAndColor().
	 */
	public void refreshDueInTimeAndColor() {
		// Does nothing when there is no table view.
		if (fTableView != null) {
			fTableView.refreshDueInTimeAndColor();
		}
		}
}
