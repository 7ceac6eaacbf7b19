package com.torvodor.client.worklist.display.widget.table;

import com.torvodor.client.utilities.WeakReferenceLinkedList;
import com.torvodor.client.utilities.cache.StudyCacheManagerServiceInvoker;
import com.torvodor.client.worklist.core.data.ActionButtons;
import com.torvodor.client.worklist.core.data.ClientContext;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.core.data.WorklistEntryFormatUtil;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.GenericMethodComparator;
import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.client.worklist.display.util.ClosingObservable;
import com.torvodor.client.worklist.display.util.ClosingObserver;
import com.torvodor.client.worklist.display.util.ColumnMap;
import com.torvodor.client.worklist.display.util.OpeningObservable;
import com.torvodor.client.worklist.display.util.OpeningObserver;
import com.torvodor.client.worklist.display.util.PriorityMap;
import com.torvodor.client.worklist.display.util.StatusMap;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.client.worklist.display.widget.AbstractListView;
import com.torvodor.client.worklist.display.widget.PatientListView;
import com.torvodor.client.worklist.display.widget.TableView;
import com.torvodor.client.worklist.display.widget.WorklistDisplay;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.OrderKey;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.util.ThrowableFormatter;
import com.torvodor.util.UrlLaunchServiceConfig;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.query.PriorsResultsMessageHandler;
import com.torvodor.viewer.synth.documentviewer.ReportViewerUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor;
import com.torvodor.worklist.data.ExamStatus;
import com.zennerel.worklist.definition.ActionItem;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * The class is derived from <code>TableModel</code> class.
 * This class is the internal data model for both worklist table and priors table.
 * The relationship of WorklistTableModel with its viewer also differs between worklist table and priors table.
 * In worklist table, each <code>WorklistTableModel</code> represents a status model, 
 * even though the GUI of one <code>WorklistTableModel</code> is not the only one viewer that displays this data model.
 * All the expandable rows is done by GUI, communicated with <code>WorklistTableModel</code>,
 * and worklistTableModel is responsible to return properly expaned/shrinked (set to hidden) rows.
 * However in priors table, prior entry data list is kept in the <code>TableWorklistEntryCollection</code> object,
 * which can be expanded or shrinked.
 *
 */
public final class WorklistTableModel extends AbstractTableModel
{
        private static final long serialVersionUID = -554653471576850363L;
        private static final Logger itsLogger = Logger.getLogger(WorklistTableModel.class);
        /**
         * Handed to every PriorsLoadingIndicator this model creates, so that when an indicator
         * reports a change, each row carrying that study UID is repainted through
         * fireRowsUpdateEvent.
         */
        private final ActionIconIndicatorListener actionIconIndicatorListener = new ActionIconIndicatorListener();
    	/**
    	 * One indicator per study instance UID; every read and write synchronizes on the map
    	 * itself, because indicators are created, queried and stopped from different methods.
    	 */
    	private final HashMap<String, PriorsLoadingIndicator> priorsLoadingStatusMap = new HashMap<String, PriorsLoadingIndicator>();
        /**
         * Number of leading arrow columns; action button columns start at this absolute index and
         * the ColumnMap columns start after the last action column.
         */
        public static final int ARROWOFFSET = 2;
        /**
         * Tooltip returned for the arrow columns of a row whose entry reports an exam load error,
         * matching the red flag icon that getArrowIcon shows there.
         */
        private static final String EXAM_LOAD_ERROR_TEXT = "Error loading the entry on server";

    	/**
    	 * Value object for the state of an action icon; getActionMapIcon turns each state into its
    	 * own icon set, and any state value it does not know falls back to the state-1 icons.
    	 */
    	public static class ActionIconState
        {
                public static ActionIconState DISABLED = new ActionIconState(100);
                public static ActionIconState ENABLED_STATE1 = new ActionIconState(201);
                public static ActionIconState ENABLED_STATE2 = new ActionIconState(202);
                public static ActionIconState ENABLED_STATE3 = new ActionIconState(203);

                private int fValue;

                protected ActionIconState(int value)
                {
                        fValue = value;
                }

                public int getValue() { return fValue; }

                /**
                 * Equality compares only the integer value, so any ActionIconState built with 201
                 * equals ENABLED_STATE1; null and objects of other types give false.
                 */
                public boolean equals(Object o)
                {
                        if (o == null || !(o instanceof ActionIconState) || ((ActionIconState)o).getValue() != getValue())
                        {
                                return false;
                        }
                        return true;
                }
        }

        /**
         * One table row: wraps a WorklistEntry with its open or closed flag, whether it is a
         * prior, the collection that owns it, and tooltip workers keyed by button code.
         */
        public static class TableWorklistEntry implements ClosingObservable, OpeningObservable, Comparable
        {
                private WorklistEntry fWorklistEntry;
                private boolean fIsRowOpen;
                private boolean fIsPrior;
                /**
                 * Filled once in the constructor with the two button codes that getIconTooltipText
                 * asks for; any other code finds nothing here.
                 */
                private Map<String, ToolTipWorker> itsToolTipWorkerMap=new HashMap<String, ToolTipWorker>();
                /**
                 * Stays null until the first closing observer registers, so rows that nobody
                 * watches carry no observer list and fireClosingNotification returns at once.
                 */
                private WeakReferenceLinkedList<ClosingObserver> itsClosingObservers;
                private TableWorklistEntryCollection itsOwner;

                /**
                 * Rows start open. The two tooltip workers are built from the entry's study UID,
                 * patient ID, issuer and accession number and stored under "CommentsViewer" and
                 * "Report", the exact button codes the tooltip code looks up.
                 */
                public TableWorklistEntry(TableWorklistEntryCollection theOwner, WorklistEntry we, boolean theIsPriorFlag)
                {
                        fWorklistEntry = we;
                        fIsRowOpen = true;
                        itsClosingObservers = null;
                        fIsPrior = theIsPriorFlag;
                        itsOwner = theOwner;
                        itsToolTipWorkerMap.put("CommentsViewer",new CommentsButtonToolTipWorker(fWorklistEntry.getStudyInstanceUID(), fWorklistEntry.getPatientID(), fWorklistEntry.getPtIDIssuer(), fWorklistEntry.getAccessionNumber()));
                        itsToolTipWorkerMap.put("Report",new ReportViewerToolTipWorker(fWorklistEntry.getStudyInstanceUID(), fWorklistEntry.getPatientID(), fWorklistEntry.getPtIDIssuer(), fWorklistEntry.getAccessionNumber()));
                }

                public final WorklistEntry getWorklistEntry() { return fWorklistEntry; }

                public final boolean isRowOpen() { return fIsRowOpen; }

                /**
                 * Returns null for any button code other than the two registered in the
                 * constructor; callers check for null before running the worker.
                 */
                public ToolTipWorker getTooltipWorker(String buttoncode)
                {
                	return itsToolTipWorkerMap.get(buttoncode);
                }


                /**
                 * Acts only when the flag really changes. Closing notifies every registered
                 * closing observer; opening is reported through the display instead, and with a
                 * null display the flag changes silently.
                 */
                public final void setRowOpen(boolean b, WorklistDisplay theDisplay)
                {
                        if (fIsRowOpen != b)
                        {
                                fIsRowOpen = b;
                                if (!b)
                                {
                                        fireClosingNotification();
                                }
                                else if (theDisplay != null)
                                {
                                        theDisplay.fireOpeningNotification(this);
                                }
                        }
                }

                /**
                 * A null observer is ignored; the observer list is created on the first
                 * registration.
                 */
                public final void registerClosingObserver(ClosingObserver theObserver)
                {
                        if (theObserver == null) return;

                        if (itsClosingObservers == null)
                        {
                                itsClosingObservers = new WeakReferenceLinkedList<ClosingObserver>();
                        }
                        itsClosingObservers.add(theObserver);
                }

                public final void unregisterClosingObserver(ClosingObserver theObserver)
                {
                        if (theObserver != null && itsClosingObservers != null)
                        {
                                itsClosingObservers.remove(theObserver);
                        }
                }

                /**
                 * Called only from setRowOpen when a row goes from open to closed; each observer
                 * receives this row.
                 */
                private void fireClosingNotification()
                {
                        if (itsClosingObservers == null) return;

                        Iterator<ClosingObserver> anIterator = itsClosingObservers.getReferents().iterator();
                        while (anIterator.hasNext())
                        {
                                anIterator.next().notifyClosing(this);
                        }
                }


                public final boolean isClosed()
                {
                        return !fIsRowOpen;
                }

                public final boolean isOpen()
                {
                        return fIsRowOpen;
                }

                /**
                 * Opening observers are not stored here; opening notifications go out through
                 * WorklistDisplay.fireOpeningNotification in setRowOpen.
                 */
                public final void registerOpeningObserver(OpeningObserver theObserver) {}
                public final void unregisterOpeningObserver(OpeningObserver theObserver) {}


                /**
                 * Orders rows by entry ID and accepts either a WorklistEntry or another
                 * TableWorklistEntry, which lets removeFromEntryCollections and getCollectionIndex
                 * test a collection's primary against a plain WorklistEntry; any other argument
                 * type throws ClassCastException.
                 */
                public int compareTo(Object theObject)
                {
                        if (theObject instanceof WorklistEntry)
                        {
                                return fWorklistEntry.getID().compareTo(((WorklistEntry)theObject).getID());
                        }
                        else return fWorklistEntry.getID().compareTo(((TableWorklistEntry)theObject).fWorklistEntry.getID());
                }

                /**
                 * Matches by entry ID against a WorklistEntry or a TableWorklistEntry;
                 * removePriors and getWorklistEntryWidgetHierarchy use this to find a row from a
                 * plain WorklistEntry.
                 */
                public boolean equals(Object theObject)
                {
                        if (theObject instanceof WorklistEntry)
                        {
                                return fWorklistEntry.getID().equals(((WorklistEntry)theObject).getID());
                        }
                        else return fWorklistEntry.getID().equals(((TableWorklistEntry)theObject).fWorklistEntry.getID());
                }

				/**
				 * The owning collection lets a row reach its primary and prior count, as
				 * isShowingPriorStudies and removePriors do.
				 */
				private TableWorklistEntryCollection getOwner() {
					return itsOwner;
				}

				private boolean isPrior() {
					return fIsPrior;
				}
        }

        /**
         * Groups a primary entry, always kept at NONPRIORSINDEX, with the priors listed after it.
         * It also keeps a set of the study UIDs it holds, the sort key that orders it among
         * collections, and the table row where its primary sits, -1 until the model places it.
         */
        public static class TableWorklistEntryCollection
        {
                public static final int NONPRIORSINDEX= 0;
                private LinkedList<TableWorklistEntry> fTableWorklistEntriesInCollection;
                /**
                 * Mirrors the study UIDs of the listed entries so getIndexOfStudyInstanceUID can
                 * reject absent UIDs without scanning; addPriors, removePriors and removePrior
                 * keep it in step.
                 */
                private final HashSet<String> studyInstanceUIDsInCollection = new HashSet<String>();
                private String fSortKey;
                private int itsRowIndex;

                public TableWorklistEntryCollection(WorklistEntry w, String sortKey)
                {
                        fTableWorklistEntriesInCollection = new LinkedList<TableWorklistEntry>();
                        fTableWorklistEntriesInCollection.add(NONPRIORSINDEX, new TableWorklistEntry(this,w,false));
                        studyInstanceUIDsInCollection.add(w.getStudyInstanceUID());
                        fSortKey = sortKey;
                        itsRowIndex = -1;
                }

                /**
                 * An index at or past the end returns null instead of throwing; a negative index
                 * still throws from LinkedList.get.
                 */
                public final synchronized TableWorklistEntry getEntry(int index) { if (index < fTableWorklistEntriesInCollection.size()) return fTableWorklistEntriesInCollection.get(index); else return null; }
                /**
                 * Returns the live list, not a copy; addPriors replaces the list object, so a
                 * reference fetched earlier keeps showing the old contents.
                 */
                public final synchronized List<TableWorklistEntry> getTableWorklistEntries() { return fTableWorklistEntriesInCollection; }
                /**
                 * Works on a shallow clone, so removing the primary from the result leaves the
                 * collection intact; an empty collection gives an empty list.
                 */
                public synchronized List<TableWorklistEntry> getPriors()
                {
                    	@SuppressWarnings("unchecked")
                        LinkedList<TableWorklistEntry> aReturn = (LinkedList<TableWorklistEntry>)fTableWorklistEntriesInCollection.clone();
                    	if (aReturn.size() > 0) {
                    		aReturn.removeFirst();
                    	}
                    	return aReturn;
                }

                /**
                 * Merges new priors with those already held, drops any whose study UID equals the
                 * primary's, collapses duplicates as far as WorklistEntry equality allows, sorts
                 * newest first and rebuilds the list with the primary in front. Returns the total
                 * prior count, not only the new ones: 2 held priors plus 3 new, one of them the
                 * primary's study, gives 4.
                 */
                public final synchronized int addPriors(WorklistEntry[] theEntries)
                {
                	for (WorklistEntry we : theEntries) {
                		// Every incoming UID goes into the lookup set before filtering; the
                		// primary's own UID is already there, so skipping the primary later leaves
                		// the set correct.
                		studyInstanceUIDsInCollection.add(we.getStudyInstanceUID());
                	}
                	TableWorklistEntry aPrimaryEntry = fTableWorklistEntriesInCollection.remove(NONPRIORSINDEX); //takes the primary out
                	String aPrimarySUID = aPrimaryEntry.getWorklistEntry().getStudyInstanceUID(); //StudyInstanceUID of the primary entry
                	// Capacity sized for every candidate at the default load factor of 0.75: 2
                	// held priors and 3 new entries give 5 * 4 / 3 + 2 = 8 buckets.
                	HashSet<WorklistEntry> aPriorsSet = new HashSet<WorklistEntry>(((fTableWorklistEntriesInCollection.size() + theEntries.length) * 4/3) + 2);
                	Iterator<TableWorklistEntry> aPriorsList = fTableWorklistEntriesInCollection.iterator(); //the priors already in this collection
                	while (aPriorsList.hasNext()) {
                		aPriorsSet.add(aPriorsList.next().getWorklistEntry());
                	}
                	for (int i = 0; i < theEntries.length; i++) {
                		if (!(aPrimarySUID == null) && aPrimarySUID.equals(theEntries[i].getStudyInstanceUID())) {
                			continue; //skip the primary study
                		}
                		aPriorsSet.add(theEntries[i]);
                	}
                	WorklistEntry[] aPriorsArray = aPriorsSet.toArray(new WorklistEntry[aPriorsSet.size()]);
                	// The reflective comparator reads getDateLong from each entry; false selects
                	// descending order, so the newest prior comes right after the primary.
                	Arrays.sort(aPriorsArray, GenericMethodComparator.createComparator(WorklistEntry.class, "getDateLong", false)); //sort by date, newest first
                	LinkedList<TableWorklistEntry> aNewCollectionList = new LinkedList<TableWorklistEntry>();
                	LinkedList<TableWorklistEntry> aPriorWithoutTimestampCollectionList = new LinkedList<TableWorklistEntry>();
                    // The preference is read on every call. When true, priors whose formatted date
                    // is null or empty are moved to the end, keeping their relative order from the
                    // date sort; when false they stay where the sort put them.
                    boolean aPriorWithoutTimestampToShowBottomOfRTWLListFlag = PreferenceManager.getInstance().getPreferenceAsBoolean("showPriorsWithoutTimestampToBottom",false);

                	aNewCollectionList.add(aPrimaryEntry); //make sure primary is at top
                	for (int i=0; i<aPriorsArray.length; i++) { //enter in wrapper and add priors
                		if (StringUtils.isNullOrEmpty(aPriorsArray[i].getFormattedDate())) {
                			if (aPriorWithoutTimestampToShowBottomOfRTWLListFlag) {
                				aPriorWithoutTimestampCollectionList.add(new TableWorklistEntry(this, aPriorsArray[i], true));
							}else{
								aNewCollectionList.add(new TableWorklistEntry(this, aPriorsArray[i], true));
							}
                		} else {
                			aNewCollectionList.add(new TableWorklistEntry(this, aPriorsArray[i], true));
                		}
                	}
                	if(aPriorWithoutTimestampCollectionList.size() > 0){
                		aNewCollectionList.addAll(aPriorWithoutTimestampCollectionList);
                	}
                	fTableWorklistEntriesInCollection = aNewCollectionList;
                	// The model's addPriors treats this count as the number of prior rows to
                	// insert below the primary.
                	return aPriorsArray.length;
                }

                /**
                 * Keeps only the primary and resets the UID set to the primary's UID; returns how
                 * many priors were dropped, and with none held it returns 0 and changes nothing.
                 */
                public final synchronized int removePriors()
                {
                        int ret = fTableWorklistEntriesInCollection.size() - 1 ;
                        if (ret > 0) {
                                TableWorklistEntry primaryEntry = fTableWorklistEntriesInCollection.get(NONPRIORSINDEX);
                                fTableWorklistEntriesInCollection.clear();
                                fTableWorklistEntriesInCollection.add(primaryEntry);
                                studyInstanceUIDsInCollection.clear();
                                studyInstanceUIDsInCollection.add(primaryEntry.getWorklistEntry().getStudyInstanceUID());
                        }
                        return ret;
                }

                /**
                 * Finds the first entry whose ID matches, ignoring case, and removes it along with
                 * its UID unless it is the primary. Returns its offset in the collection (0 for
                 * the primary, which stays), or -1 when no entry matches.
                 */
                public final synchronized int removePrior(WorklistEntry prior)
                {
                	int anOffset = 0;
                	Iterator<TableWorklistEntry> aPriorsList = fTableWorklistEntriesInCollection.iterator();
                	while (aPriorsList.hasNext()) {
                		WorklistEntry we = aPriorsList.next().getWorklistEntry();
                		if (we.getID().equalsIgnoreCase(prior.getID())) {
                			if (anOffset > 0) {
                				if (itsLogger.isDebugEnabled()) {
                					itsLogger.debug("Removing prior worklist entry with ID = " + we.getID());
                				}
                				aPriorsList.remove();
                				studyInstanceUIDsInCollection.remove(prior.getStudyInstanceUID());
                			}
                			return anOffset;
                		}
                		++anOffset;
                	}
                	return -1;
                }

                /**
                 * Everything after the primary is a prior, so a collection holding only its
                 * primary reports 0.
                 */
                public final synchronized int getNumberOfPriors() { return fTableWorklistEntriesInCollection.size() - 1; }

                public final synchronized int size() { return fTableWorklistEntriesInCollection.size(); }

                public final String getSortKey() { return fSortKey; }
                public final void setSortKey(String key) { fSortKey = key; }

                /**
                 * The table row of the primary; its priors fill the following rows.
                 * addToEntryCollections, adjustRowIndices and rebuildTable keep it current.
                 */
                public final int getRowIndex() { return itsRowIndex; }
                public final void setRowIndex(int theIndex) { itsRowIndex = theIndex; }

                /**
                 * Returns the offset inside this collection, 0 for the primary, of the first entry
                 * with the UID, or -1 for null or absent UIDs; the model adds getRowIndex to turn
                 * the offset into a table row. An error is logged when the set claims a UID the
                 * list lacks.
                 */
                public synchronized int getIndexOfStudyInstanceUID(String studyInstanceUID)
                {
                	if (studyInstanceUID == null) return -1;
                	int index;
                	if (studyInstanceUIDsInCollection.contains(studyInstanceUID)) {
                		index = 0;
                		for (TableWorklistEntry tWE : fTableWorklistEntriesInCollection)
                		{
                			if (studyInstanceUID.equals(tWE.getWorklistEntry().getStudyInstanceUID())) {
                				return index;
                			}
                			++index;
                		}
                		itsLogger.error("studyInstanceUIDsInCollection is not consistent with fTableWorklistEntriesInCollection");
                	}
                	return -1;
                }
        }

        /**
         * Action button definitions; their count sets how many action columns follow the two arrow
         * columns and so shifts where the ColumnMap columns begin.
         */
        private ActionButtons actionButtons;
        private ColumnMap fColumnMap;
        private StatusMap fStatusMap;
        private PriorityMap fPriorityMap;

        // all expected st be synchronized when doing batch operations, reading, and writing
        private final SortableArrayList<TableWorklistEntry> fAllTableWorklistEntries = new SortableArrayList<TableWorklistEntry>(100);

        private Icon fOpenRowIcon;
        private Icon fClosedRowIcon;
        /**
         * Shown in the arrow columns instead of the open or closed icon when a row's entry reports
         * an exam load error.
         */
        private Icon fExamLoadErrorIcon = ImageLoader.getImageIcon("redflag.png");

        /**
         * ColumnMap indexes whose values make up each collection's sort key; setSortColumnIndexes
         * reads element 0, so the array must not be empty.
         */
        private int[] fSortColumnIndexes;

        /**
         * Compares collections by getSortKey in the chosen direction; getInsertionIndex also
         * passes it to binarySearch together with a plain key string.
         */
        private Comparator fSortComparator;
        /**
         * Compares WorklistEntry objects by getID; removeFromStatusMap uses it to find the
         * collections of an entry being removed.
         */
        private Comparator fIDComparator;
        /**
         * Worklist ID from the client context, used for the Dissociate button's association
         * tooltip and its explicit-inclusion check.
         */
        private String fWorklistID;

        // all expected st be synchronized when doing batch operations, reading, and writing
        private final SortableArrayList<TableWorklistEntryCollection> fAllTableWorklistEntryCollections = new SortableArrayList<TableWorklistEntryCollection>(50);

        /**
         * Maps a status code to the collections whose primary has that status, filled on add and
         * update and cleaned by removeFromStatusMap; getFirstCacheableWorklistEntry reads it to
         * pick caching candidates.
         */
        private Map<String,Set<TableWorklistEntryCollection>> fStatusEntryCollections;
        /**
         * IDs of primaries currently in the table; addWorklistEntries skips any entry whose ID is
         * already here.
         */
        private HashSet<String> fWorklistEntryIDs;

        /**
         * These four flags are read once at construction and used only to disable the matching
         * action buttons in isActionEnabled.
         */
        private boolean fIsVoiceLinkAppAvailable;
        private boolean fIsVoiceClipAvailable;
        private boolean fIsOrthoLinkAvailable;
        private boolean fIsTeachingFolder;

        /**
         * Statuses that index a collection directly under their own code in
         * fStatusEntryCollections.
         */
        private Set<String> fCachingQualifiers;
        /**
         * Dimension keys whose cache-qualifying parameters include the NONE parameter; an entry
         * status outside fCachingQualifiers indexes its collection under every one of these keys.
         */
        private final ArrayList<String> cachingQualifiersWithNone = new ArrayList<String>();

        private TableView itsParent;

		/**
		 * Registered with AvailabilityStatusManager by adjustRowIndices while any collection
		 * exists and removed when none remain, when priors are removed, on clearing and in
		 * dispose.
		 */
		private WorklistTableModelAvailabilityListener availabilityListener
			= new WorklistTableModelAvailabilityListener();

		/**
		 * Status dimension used for row colouring, for "getStatus" display columns, for the
		 * comments button and for the local qualifier map in getFirstCacheableWorklistEntry.
		 */
		private final int primaryDimensionID;

        /**
         * Names of the subdirectories of one fixed inbox directory, read once when the class
         * loads; isActionEnabled compares study UIDs against them. File.list returns null when the
         * directory is absent, and then, as after any exception, the array stays empty.
         */
        private static String[] VoxarWorkstationSUIDs;
        static
        {
        	VoxarWorkstationSUIDs = new String[0];

        	try
        	{
        		File file = new File("C:\\Program Files\\Voxar\\Voxar 3D\\Inbox");
        		String[] tmp = file.list( new FilenameFilter() {
        			public boolean accept(File dir, String name) {
        				File dirfile = new File(dir,name);
        				return dirfile.isDirectory();
        		}});

        		if (tmp != null) VoxarWorkstationSUIDs = tmp;
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }

        /**
         * Fields must be set before setSortColumnIndexes runs, which rebuilds the still-empty row
         * list and fires a data change. The sort index array must be non-empty and the display's
         * cache-qualifying parameter map non-null, since both are read here without null checks.
         */
        public WorklistTableModel(ActionButtons ab, ColumnMap cm, PriorityMap priorityMap, StatusMap statusMap, Icon openRowIcon, Icon closedRowIcon, int[] sortColumnIndexes, boolean ascending, WorklistDisplay wlDisplay, TableView theParent)
        {
                super();

            actionButtons = ab;
                fColumnMap = cm;
                fPriorityMap = priorityMap;
                fStatusMap = statusMap;
                fOpenRowIcon = openRowIcon;
                fClosedRowIcon = closedRowIcon;
                ClientContext context = wlDisplay.getClientContext();
                fWorklistID = context.getWorklistId();

                primaryDimensionID = wlDisplay.getDisplayInfo().getPrimaryStatusDimensionId();

                fStatusEntryCollections = new HashMap<String,Set<TableWorklistEntryCollection>>();
                fWorklistEntryIDs = new HashSet<String>();
                fIDComparator = GenericMethodComparator.createComparator(WorklistEntry.class, "getID");

                setSortColumnIndexes(sortColumnIndexes, ascending);

                fIsVoiceLinkAppAvailable = context.getVoiceLinkAvailable();
                fIsVoiceClipAvailable = context.getVoiceClipAvailable();
                fIsOrthoLinkAvailable = context.getOrthoLinkAvailable();
                fIsTeachingFolder = wlDisplay.getDisplayInfo().getWorklistDefinition().getWorklistType() == WorklistDefinition.Type.Folder;

                fCachingQualifiers = new HashSet<String>();
                Set<String> cacheQualifiers = wlDisplay.getCacheQualifiers();
                if (cacheQualifiers != null)
                {
                        fCachingQualifiers.addAll(cacheQualifiers);
                }

                Map<String, List<String>> worklistParameters = wlDisplay.getDisplayInfo().getCacheQualifyingParameters();
                Set<Map.Entry<String,List<String>>> parameterSet = worklistParameters.entrySet();
                for (Map.Entry<String, List<String>> entry : parameterSet){
                    // A dimension key is recorded when any value in its parameter list equals
                    // NONE's string ignoring case; keys with a null list are skipped.
                    if((entry.getValue() != null) && (entry.getValue().stream().anyMatch(param -> WorkflowStatusConstants.SpecialWorkflowStatusParameters.NONE.toString().equalsIgnoreCase(param)))) {
                        //Listing worklist dimensions those have 'None' as at least either one or only one 'qualifying parameter' set for caching 
                        cachingQualifiersWithNone.add(entry.getKey());
                    }
                }

                this.itsParent = theParent;
        }

        public ColumnMap getColumnMap() { return fColumnMap; }
        public StatusMap getStatusMap() { return fStatusMap; }
        public PriorityMap getPriorityMap() { return fPriorityMap; }


        // TABLE MODEL INTERFACE
        public final int getRowCount()
        {
            // Counts every row, primaries and shown priors alike; the size is read under the
            // list's lock because other threads change the list.
            int size;
            synchronized (fAllTableWorklistEntries)
            {
                    size = fAllTableWorklistEntries.size();
            }
            return size;
        }
        /**
         * Example: with 3 action buttons and 5 ColumnMap columns there are 2 + 5 + 3 = 10 columns;
         * 0 and 1 are arrows, 2 to 4 are actions and 5 to 9 are data.
         */
        public final int getColumnCount() { return ARROWOFFSET + fColumnMap.size() + actionButtons.size(); }

        public TableView getTableView() { return itsParent; }

        /**
         * Tries the arrow, action and data ranges in turn; a column outside all three yields null.
         * Action icons are rendered here as neither selected nor pressed.
         */
        public final Object getValueAt(int row, int column)
        {
                int col;

                col = mapArrowIconColumn(column);
                if (col != -1)
                {
                        return getArrowIcon(row,column);
                }

                col = mapActionIconColumn(column);
                if (col != -1)
                {
                        return getActionMapIcon(row,column,false,false);
                }

                col = mapWorklistEntryColumn(column);
                if (col != -1)
                {
                        return getColumnMapValue(row,column);
                }

                return null;
        }

        /**
         * @param theRow the row
         * @param theColumn the column in which data is being painted.
         * @param theSelectedFlag true if renderer is painting data for a
         * selected table cell, false otherwise.
         * @param theDepressedFlag true if renderer is painting data for a
         * table cell which has been mouse pressed.
         * @return the data for the specified table cell.
         */
        public final Object getValueAt(int theRow, int theColumn, boolean theSelectedFlag, boolean theDepressedFlag)
        {
                // The ranges do not overlap, so testing the action range first changes no result;
                // only action icons use the selected and pressed flags.
                int aMappedColumn = mapActionIconColumn(theColumn);
                if (aMappedColumn != -1)
                {
                        return getActionMapIcon(theRow, theColumn, theSelectedFlag, theDepressedFlag);
                }

                aMappedColumn = mapArrowIconColumn(theColumn);
                if (aMappedColumn != -1)
                {
                        return getArrowIcon(theRow,theColumn);
                }

                aMappedColumn = mapWorklistEntryColumn(theColumn);
                if (aMappedColumn != -1)
                {
                        return getColumnMapValue(theRow,theColumn);
                }
                return null;
        }

        /**
         * Returns null for columns outside the action range; otherwise the configured code of that
         * button.
         */
        public final String getButtonCode(int theColumn)
        {
                int aColumn = mapActionIconColumn(theColumn);

                if (aColumn == -1) return(null);

                String buttonCode = actionButtons.getCode(aColumn);

                return buttonCode;
        }

        /**
         * Data columns get the column tooltip, action columns the button tooltip, and arrow
         * columns a text only when the row's entry has an exam load error; anything else returns
         * null.
         */
        public final String getTooltipTextAt(int row, int column, final Component component)
        {
                WorklistEntry w = getWorklistEntry(row);

                int col = -1;
                col = mapWorklistEntryColumn(column);
                if (col == -1)
                {
                        col = mapActionIconColumn(column);
                        if (col == -1)
                        {
                                col = mapArrowIconColumn(column);
                                if (col != -1 && w != null && w.hasExamLoadError())
                                {
                                        return EXAM_LOAD_ERROR_TEXT;
                                }
                                return null;
                        }
                        else
                        {
                                return getIconTooltipText(row,column,component);
                        }
                }
                return getColumnMapTooltipText(row,column);
        }

        /**
         * Starts from the button's configured tooltip and overrides it by button code.
         * "Dissociate", "Change Status" and "Prior" are matched ignoring case, while
         * "CommentsViewer", "ActivityLog" and "Report" must match exactly, so "report" keeps the
         * default text.
         */
        private final String getIconTooltipText(final int theRow, int theColumn, final Component component)
        {
                int aColumn = mapActionIconColumn(theColumn);

                if (aColumn == -1) return(null);

                String toolTipText = actionButtons.getTooltipText(aColumn);
                String buttonCode = actionButtons.getCode(aColumn);

        		WorklistEntry worklistEntry = getWorklistEntry(theRow);

                if ("Dissociate".equalsIgnoreCase(buttonCode))
                {
                        if (worklistEntry != null)
                        {
                                // With association information present, the result becomes an HTML
                                // tooltip: the default text, a paragraph break, then the entry's
                                // formatted association information for this worklist.
                                String aLinkInfo = worklistEntry.getAssociationInformationFormatted(fWorklistID);

                                if (aLinkInfo != null)
                                {
                                        StringBuilder aBuffer = new StringBuilder("<html>");

                                        aBuffer.append(toolTipText);
                                        aBuffer.append("<p>");
                                        StringUtils.replace(aLinkInfo, "\n", "<p>");
                                        aBuffer.append(aLinkInfo);
                                        aBuffer.append("</html>");

                                        toolTipText = aBuffer.toString();
                                }
                        }
                }
                else if ("CommentsViewer".equals(buttonCode))
                {
                    if (worklistEntry != null)
                    {
                    	// Without the notes-viewer privilege a fixed message replaces the tooltip;
                    	// otherwise the row's comments worker runs against the component and its
                    	// text is shown.
                    	if (!PreferenceManager.getInstance().hasPrivilege("vw.access.notes.viewer"))
                		{
                			toolTipText = "User does not have privilege to view comments";
                		}
                    	else
                		{
                    	    ToolTipWorker toolTipWorker = getToolTipWorker(theRow, buttonCode);
                            if (toolTipWorker != null)
                            {
                                toolTipWorker.execute(component);
                                toolTipText = toolTipWorker.getToolTipText();
                            }
                		}
                    }
                }
                else if ("Change Status".equalsIgnoreCase(buttonCode))
            	{
            		// Only the privilege-denied case changes the text; users holding the privilege
            		// see the configured tooltip.
            		if (!PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation"))
            		{
            			toolTipText = "User does not have privilege to change status";
            		}
            	}
                else if ("Prior".equalsIgnoreCase(buttonCode))
				{
                    // The configured tooltip is dropped; primary rows with a priors-loading
                    // indicator show its status message, and every other row gets no tooltip.
                    toolTipText = null;
					PriorsLoadingIndicator worklistEntryPriorsLoadingStatus = getPriorsLoadingIndicator(worklistEntry.getStudyInstanceUID());
					if(worklistEntryPriorsLoadingStatus != null && !worklistEntry.isPrior()){
						toolTipText = worklistEntryPriorsLoadingStatus.getStatusMessage();
					}
				}
                else if ("ActivityLog".equals(buttonCode))
                {
                    if (!PreferenceManager.getInstance().hasPrivilege("mp.logs.accessactivitylog"))
                    {
                        toolTipText = "User does not have privilege to view Activity Log";
                    }
            	}
                else if ("Report".equals(buttonCode))
                {
                    try
                    {
                        // Without an entry, a study UID or a worker the default tooltip is
                        // returned; findings are fetched only when hover findings are configured,
                        // and any exception is logged and leaves the text reached so far.
                        if (worklistEntry == null || worklistEntry.getStudyInstanceUID() == null)
                        {
                            return toolTipText;
                        }
                        ToolTipWorker toolTipWorker = getToolTipWorker(theRow, buttonCode);
                        if (toolTipWorker == null)
                        {
                            return toolTipText;
                        }

                        if (ReportViewerUtils.isHoverFindingsConfigured())
                        {
                            toolTipWorker.execute(component);
                            toolTipText = toolTipWorker.getFormattedToolTip();
                        }

                    }
                    catch (Exception theException)
                    {
                        itsLogger.error("Exception while getting latest report findings .",theException);
                    }
                }
                return toolTipText;
        }

        /**
         * Columns outside the data range are never status columns; inside it the ColumnMap decides
         * by its relative index.
         */
        public final boolean isStatusColumn(int column)
        {
                int col = -1;

                col = mapWorklistEntryColumn(column);
                if (col == -1) return false;

                return fColumnMap.isStatusColumn(col);
        }

        /**
         * An "Availability" column is recognised by its ColumnMap name, the same name the
         * availability listener looks up before repainting.
         */
        public boolean isAvailabilityColumn(int absoluteColumnIndex)
        {
        	int relativeColumnIndex = mapWorklistEntryColumn(absoluteColumnIndex);
        	if (relativeColumnIndex == -1) {
        		return false;
        	}

        	return "Availability".equals(fColumnMap.getName(relativeColumnIndex));
        }

        /**
         * Returns null for a missing row, for a mode with no applicable colour, or when any lookup
         * throws, which is logged.
         */
        public final Color getStatusColor(int row, WorklistBaseColor.WorklistColorProperty theBaseColorString)
        {
                Color c = null;

                WorklistEntry w = getWorklistEntry(row);
                if (w != null)
                {
                        try {
							// if user grabs exam by editing or exam has been locked for editing, set color to status color
							if("LO".equals(w.getStatusByDimId(5)))
							{
								c = fStatusMap.getColor(w.getStatusByDimId(5));
							} else if("IT".equals(w.getStatusByDimId(4))) {
								c = fStatusMap.getColor(w.getStatusByDimId(4));
							} else {
								// When neither lock nor dimension-4 "IT" applies, the base colour
								// property picks the source: DUEIN uses the threshold colour only
								// when a due time is set, ORDERPRIORITY uses the alert's priority
								// colour, and any other property uses the primary dimension's
								// status colour.
								if(WorklistBaseColor.WorklistColorProperty.DUEIN == theBaseColorString){
									if(w.getStudyDueTime() > 0){
										c = fPriorityMap.getThresholdDisplayColor(w.getStudyDeadlineHL7Priority(), w.calculateStudyDueInTime());
									}
								}else if(WorklistBaseColor.WorklistColorProperty.ORDERPRIORITY == theBaseColorString){
									c = fPriorityMap.getDisplayColor(w.getAlert());
								}else{
									c = fStatusMap.getColor(w.getStatusByDimId(this.primaryDimensionID));
								}
							}
						} catch (Exception e) {
							itsLogger.error("Error getting status color", e);
						}
                }

                return c;
        }

        public final boolean isPriorityColumn(int column)
        {
                int col = -1;
                col = mapWorklistEntryColumn(column);
                if (col == -1) return false;

                return fColumnMap.isPriorityColumn(col);
        }

        /**
         * Colour of the entry's alert priority, or null for a row index outside the table.
         */
        public final Color getPriorityColor(int row)
        {
                Color c = null;

                WorklistEntry w = getWorklistEntry(row);
                if (w != null)
                {
                        c = fPriorityMap.getDisplayColor(w.getAlert());
                }

                return c;
        }

        /**
         * Collects open rows whose study is not completed and has a due time, then fires one
         * update per row after the lock is released, so listeners run without holding it. Example:
         * rows 0 and 3 qualifying fire updates for 0 and 3 only.
         */
        public final void refreshDueInTimeAndColor(){
        	int anIndex = 0;
        	ArrayList<Integer> updatedIndexes = new ArrayList<Integer>();
        	synchronized (fAllTableWorklistEntries)
    		{
        		for (TableWorklistEntry anEntry : fAllTableWorklistEntries)
            	{
            		if(anEntry.isRowOpen() && anEntry.getWorklistEntry().getStudyCompletedTime() <= 0 &&
            				anEntry.getWorklistEntry().getStudyDueTime() > 0){
            			updatedIndexes.add(anIndex);
            		}
            		anIndex++;
            	}
            }
        	for(Integer index : updatedIndexes){
        		fireTableRowsUpdated(index, index);
        	}
        }

        /**
         * Gives a colour only for a data column whose tooltip method is getStudyDueInTimeToolTip,
         * and only when the entry has a deadline priority and a positive due time; failures are
         * logged and give null.
         */
        public final Color getThresholdPriorityColor(int theRow, int theColumn)
        {
            	WorklistEntry aEntry = getWorklistEntry(theRow);
            	Color aColor = null;
        	if(aEntry != null && !StringUtils.isNullOrEmpty(aEntry.getStudyDeadlineHL7Priority()))
            	{
            		int aColumn = mapWorklistEntryColumn(theColumn);
        	   	if (aColumn != -1)
        	    	{
        	    		String aTooltipTextMethodName = fColumnMap.getTooltipTextMethodName(aColumn);
        	    		if("getStudyDueInTimeToolTip".equalsIgnoreCase(aTooltipTextMethodName) && aEntry.getStudyDueTime() > 0)
        	    		{
        	    			try {
	                               aColor = fPriorityMap.getThresholdDisplayColor(aEntry.getStudyDeadlineHL7Priority(), aEntry.calculateStudyDueInTime());
                               } catch (Exception e) {
        	    				itsLogger.error("Error getting threshold color", e);
        	    			}
        	    		}
        	    	}
            	}
            	return aColor;
        }

         /**
          * Colour for the status this column's dimension holds on the row's entry. Null when the
          * column is not a data column, the dimension has no status, colour display is off, or
          * anything throws; a missing row ends in the catch and also gives null.
          */
         public final Color getStatusColor(int theRow, int theColumn)
        {
            WorklistEntry aEntry = getWorklistEntry(theRow);
            int aColumn = mapWorklistEntryColumn(theColumn);

            try{
		    if (aColumn == -1 || fColumnMap == null) {
			return null;
		    }

            ExamStatus stat = aEntry.getWorklistEntryStatusByDimId(fColumnMap.getDimId(aColumn));
            if(stat == null){
            	return null;
            }
            return getColorForEachDimension(stat.getStatus(),aColumn);
		}
		catch (Exception theException) {
			itsLogger.error(theException);
		}
		return null;

        }
   	/**
   	 * The header name is stripped of non-word characters, so "Read Status" is looked up as
   	 * "ReadStatus". Only a setting of "Y", in any case, enables colouring; the colour string goes
   	 * through Color.decode, so an unparsable value throws NumberFormatException, which the caller
   	 * catches.
   	 */
   	private final Color getColorForEachDimension(String theStatus, int theColumn){
  	  Color aColor = null;
  	  String aDimensionName = fColumnMap.getColumnHeaderName(theColumn);
  	  aDimensionName = aDimensionName.replaceAll("\\W","");
  	  String aStatusColorEnabled = WorkflowStatusManager.getInstance().getWorkFlowDimenColorDisplayStatus(aDimensionName);
  	  if("Y".equalsIgnoreCase(aStatusColorEnabled)){
  		String aColorString = WorkflowStatusManager.getInstance().getWorkFlowStatusDimensionStatusColor(theStatus);
  		if(aColorString != null){
  			aColor =  Color.decode(aColorString);
  		}
  	  }
  	  return aColor;
     }


        /**
         * Display name of the entry's alert priority, or null for a row index outside the table.
         */
        public final String getPriorityDisplayName(int row)
        {
                String s = null;

                WorklistEntry w = getWorklistEntry(row);
                if (w != null)
                {
                        s = fPriorityMap.getDisplayName(w.getAlert());
                }

                return s;
        }

        /**
         * Open rows show every column except arrow column 0; closed rows show only arrow column 0.
         * Example: an open row at column 5 maps to -1, not 0, so it shows; a closed row at column
         * 5 does not.
         */
        public final boolean displayValue(int row, int column)
        {
                int col = mapArrowIconColumn(column);
                if (isRowOpen(row) && col != 0) return true;
                else if (!isRowOpen(row) && col == 0) return true;
                else return false;
        }

        /**
         * Arrow and action columns are centred and data columns left-aligned; with 3 buttons
         * columns 0 to 4 are centred.
         */
        public final int getLabelHorizontalAlignment(int column)
        {
                if (column < ARROWOFFSET + actionButtons.size()) return SwingConstants.CENTER;
                else return SwingConstants.LEFT;
        }

        /**
         * Applies the rules in order and the first that decides wins; a missing row, a closed row
         * or a column outside the action range is disabled before any button-specific rule runs.
         */
        public ActionIconState isActionEnabled(int row, int column)
        {
                WorklistEntry w = getWorklistEntry(row);
                if (w == null) return ActionIconState.DISABLED;

                if (!isRowOpen(row)) return ActionIconState.DISABLED;

                int col = mapActionIconColumn(column);
                if (col == -1) return ActionIconState.DISABLED;

                String actionCode = actionButtons.getCode(col);
                
                // null when the button launches a program or method, otherwise whether at least one URL action is permitted
                Boolean hasAtLeastOneUrlPrivilege = false;

                UrlLaunchServiceConfig urlLaunchConfig = UrlLaunchServiceConfig.getInstance();
                
                // A button whose actions are all URLs is disabled unless at least one URL needs no
                // privilege or the user holds it; a button with no actions at all keeps false and
                // is disabled too.
                for (ActionItem action : actionButtons.getButton(col).getActions())
                {
                	if (!StringUtils.isNullOrEmpty(action.getProgramName()) || !StringUtils.isNullOrEmpty(action.getMethodName()))
                	{
                		hasAtLeastOneUrlPrivilege = null;
                		break;
                	}
                	
                	String privilege = urlLaunchConfig.getPrivilegeIdByUrl(action.getUrl());
                	if (StringUtils.isNullOrEmpty(privilege)) hasAtLeastOneUrlPrivilege = true;
                	else if (PreferenceManager.getInstance().hasPrivilege(privilege)) hasAtLeastOneUrlPrivilege = true;
                }
                
                if (hasAtLeastOneUrlPrivilege != null && !hasAtLeastOneUrlPrivilege)
                {
                	return ActionIconState.DISABLED;	
                }

                // Entries from an extended node skip every later rule: only the six listed codes
                // are enabled, in state 1, and every other button is disabled.
                if (w.isFromExtendedNode())
                {
                        if ("Retrieve".equalsIgnoreCase(actionCode) ||  "Study".equalsIgnoreCase(actionCode) ||
                                "Study2".equalsIgnoreCase(actionCode) || "CD Burn".equalsIgnoreCase(actionCode) || 
                                "QCEditor".equalsIgnoreCase(actionCode) || "Route".equalsIgnoreCase(actionCode))
                        {
                                return ActionIconState.ENABLED_STATE1;
                        }
                        return ActionIconState.DISABLED;
                }

                String studyInstanceUid = w.getStudyInstanceUID();
                // A missing study UID disables the button unless the button allows it; modality,
                // anonymisation and explicit inclusion for Dissociate are checked next.
                if (studyInstanceUid == null && !actionButtons.isAllowNullStudyInstanceUID(col)) return ActionIconState.DISABLED;

                if (! actionButtons.isAllowedModality(col,w.getModality())) return ActionIconState.DISABLED;
                if (! actionButtons.isAllowedStudy(col,w.getAnonFlag())) return ActionIconState.DISABLED;
                if ("Dissociate".equalsIgnoreCase(actionCode) && !(w.isExplicitlyIncluded(fWorklistID))) return ActionIconState.DISABLED;

                // For "Order", the error severity is parsed from the trimmed string, and missing
                // or unparsable text gives -1. Severity 5 with an enabled status gives state 3 for
                // real orders and state 2 for synthetic ones; otherwise a synthetic order with an
                // enabled status is disabled, and remaining cases fall through to the later rules.
                if ("Order".equalsIgnoreCase(actionCode))
                {
                        // An order counts as synthetic when its accession type is the
                        // study-instance-UID type.
                        boolean isSyntheticOrder = OrderKey.ACCESSION_TYPE_STUDY_INSTANCE_UID == OrderKey.AccessionType.get(w.getAccType());
                        int anErrorSeverityNumber = -1;
                        String anErrorSeverity = w.getErrorSeverity();
                        if (anErrorSeverity != null)
                        {
                                anErrorSeverity = anErrorSeverity.trim();
                                if (anErrorSeverity.length() > 0)
                                {
                                        try
                                        {
                                                anErrorSeverityNumber = Integer.parseInt(anErrorSeverity);

                                        } catch (NumberFormatException anException_NoAction) { }
                                }
                        }

                        boolean isIconEnabled = actionButtons.isEnabledStatus(col, w.getWorklistEntryStatus()) ;

                        if (anErrorSeverityNumber == 5)
                        {
                                if (!isSyntheticOrder && isIconEnabled)
                                {
                                        return ActionIconState.ENABLED_STATE3;
                                }
                                else if (isSyntheticOrder && isIconEnabled)
                                {
                                        return ActionIconState.ENABLED_STATE2;
                                }
                        }
                        else if (isSyntheticOrder && isIconEnabled)
                        {
                                return ActionIconState.DISABLED;
                        }
                }
                if ("Voice Link".equalsIgnoreCase(actionCode) && !fIsVoiceLinkAppAvailable) return ActionIconState.DISABLED;
                // Voice Clip needs the application available and at least one clip on the entry.
                if ("Voice Clip".equalsIgnoreCase(actionCode) && (!fIsVoiceClipAvailable || w.getVoiceClips() < 1)) return ActionIconState.DISABLED;

                if ("OrthoLink".equalsIgnoreCase(actionCode) && !fIsOrthoLinkAvailable) return ActionIconState.DISABLED;

                if ("Anonymization".equalsIgnoreCase(actionCode) && !fIsTeachingFolder) return ActionIconState.DISABLED;

                // Enabled only when the study UID equals one of the directory names read at class
                // load; a null UID or an empty array disables it.
                if ("Voxar Workstation".equalsIgnoreCase(actionCode) )
                {
                        boolean enabled = false;
                        if (studyInstanceUid != null )
                        {
                                int leni = VoxarWorkstationSUIDs.length;
                                for (int i=0; i<leni; i ++)
                                {
                                        if (studyInstanceUid.equals(VoxarWorkstationSUIDs[i]))
                                        {
                                                enabled = true;
                                                break;
                                        }
                                }
                        }
                        if (!enabled)
                        {
                                return ActionIconState.DISABLED;
                        }
                }
                // PDE needs the demographic edit privilege and is disabled when the availability
                // status is -5.
                if("PDE".equalsIgnoreCase(actionCode) && (!PreferenceManager.getInstance().hasPrivilege("vw.edit.demographic.data") ||
                		-5 == w.getAvailabilityStatus().intValue()))
                {
                    return ActionIconState.DISABLED;
                }

                // Retrieve needs retrieval enabled globally, an availability status that allows
                // it, and no retrieval already in progress for this study.
                if ("Retrieve".equalsIgnoreCase(actionCode) &&
                	(!AvailabilityStatusManager.isRetrieveEnabled() ||
                	!AvailabilityStatusManager.enableRetrieveButton(w.getAvailabilityStatus()) ||
                	RetrieveManager.getInstance().isRetrievalInProgress(w.getStudyInstanceUID())))
                {
                	return ActionIconState.DISABLED;
                }
                // "CommentsViewer" is settled entirely here. The enabled status is taken from the
                // status array, or from the primary-dimension status when the array is null, and
                // is also stored on the entry as the string "true" or "false". Severity code 2
                // gives state 2 and 5 gives state 3 regardless of privilege; otherwise the
                // privilege and the enabled status are both needed for state 1.
                if ("CommentsViewer".equalsIgnoreCase(actionCode))
                {
                	boolean isCommentsViewerEnabled = false;
                	if (w.getWorklistEntryStatus() == null)
                	{
                		isCommentsViewerEnabled = actionButtons.isEnabledStatus(col, w.getStatusByDimId(this.primaryDimensionID));
                	}
                	else
                	{
                		isCommentsViewerEnabled = actionButtons.isEnabledStatus(col, w.getWorklistEntryStatus());
                	}

                	int anErrorSeverityCode = WorklistEntryFormatUtil.getErrorSeverityCode(w.getErrorSeverity());
                	w.setCommentsViewerEnabled(isCommentsViewerEnabled + "");

            		if (anErrorSeverityCode == 2) return ActionIconState.ENABLED_STATE2;
                	else if (anErrorSeverityCode == 5) return ActionIconState.ENABLED_STATE3;
                	else if (PreferenceManager.getInstance().hasPrivilege("vw.access.notes.viewer") && isCommentsViewerEnabled) return ActionIconState.ENABLED_STATE1;
                	else return ActionIconState.DISABLED;
                }
                // CD Burn stays enabled only for availability status 101 or -5.
                if ("CD Burn".equalsIgnoreCase(actionCode) &&
                	(101 != w.getAvailabilityStatus().intValue() &&
                	-5 != w.getAvailabilityStatus().intValue()))
                {
                	return ActionIconState.DISABLED;
                }
                if ("Change Status".equalsIgnoreCase(actionCode))
            	{
            		if (!PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation"))
            		{
            			return ActionIconState.DISABLED;
            		}
            	}
                if ("ActivityLog".equalsIgnoreCase(actionButtons.getCode(col)))
                {
            		if (!PreferenceManager.getInstance().hasPrivilege("mp.logs.accessactivitylog"))
            		{
            			return ActionIconState.DISABLED;
            		}
            	}
                // Buttons that survive every rule above are enabled only when the entry's statuses
                // are an enabled status for this button.
                if (actionButtons.isEnabledStatus(col, w.getWorklistEntryStatus())) return ActionIconState.ENABLED_STATE1;

                return ActionIconState.DISABLED;
        }

        /**
         * Converts the button index to an absolute column. An unknown code gives index -1 and
         * column 1, an arrow column, so a valid open row ends disabled.
         */
        public ActionIconState isActionEnabled(int row, String buttonCode)
        {
                int column = actionButtons.getButtonIndex(buttonCode);
                return isActionEnabled(row, column + ARROWOFFSET);
        }

        public boolean isRowOpen(int row)
        {
                // A row outside the table is logged with a stack trace and treated as closed.
                TableWorklistEntry entry = getEntry(row);
                if (entry == null)
                {
                        Exception anException = new Exception();
                        anException.fillInStackTrace();
                        itsLogger.error("WorklistTableModel.isRowOpen(" + row + "): no row (" + (getRowCount()) + ")", anException);
                        return false;
                }

                return entry.isRowOpen();
        }

        public void setRowOpen(int row, boolean isRowOpen, WorklistDisplay theDisplay)
        {
                // A row outside the table is logged and the call does nothing.
                TableWorklistEntry entry = getEntry(row);

                if (entry == null)
                {
                        itsLogger.error("WorklistTableModel.setRowOpen(" + row + ", " + isRowOpen + "): index >= row count) (" +  getRowCount() + ")");
                        return;
                }

                entry.setRowOpen(isRowOpen, theDisplay);
        }

        /**
         * Bounds are checked under the list's lock, so a row index that went stale after a removal
         * yields null instead of throwing.
         */
        private TableWorklistEntry getEntry(int row)
        {
            synchronized (fAllTableWorklistEntries)
            {
        	    if(row < 0 || row >= fAllTableWorklistEntries.size())
        	    {
        		    return null;
        	    }
        	    return fAllTableWorklistEntries.get(row);
            }
        }

        public boolean isPriorStudy(int row)
        {
                TableWorklistEntry entry = getEntry(row);
                return entry != null && entry.isPrior();
        }

        /**
         * True for prior rows and for primaries that currently show at least one prior beneath
         * them.
         */
        public boolean isShowingPriorStudies(int row)
        {
                TableWorklistEntry entry = getEntry(row);
                return entry != null && (entry.isPrior() || entry.getOwner().getNumberOfPriors() > 0);
        }

        /**
         * Returns one slot per input entry; entries whose ID is already in the table are skipped
         * and keep the array's default 0, and a null array returns null. Added entries are also
         * handed to the image counter updater.
         */
        public int[] addWorklistEntries(WorklistEntry[] theEntries)
        {
                if (theEntries == null) return null;
                String entryID;
                WorklistEntry wlEntry;
                int[] indexes = new int[theEntries.length];
                for (int i = 0; i < theEntries.length; i++)
                {
                        wlEntry = theEntries[i];
                        entryID = wlEntry.getID();
                        if (!fWorklistEntryIDs.contains(entryID))
                        {
                                indexes[i] = addWorklistEntry(wlEntry);
                                WorklistImageCounterUpdater.getInstance().addUpdateEntry(this, wlEntry);
                        }
                }
                return indexes;
        }

        /**
         * A new collection holds only its primary, so the insertion event covers exactly the
         * primary's row, fired after both the row lists and the status index are updated.
         */
        private int addWorklistEntry(WorklistEntry theEntry)
        {
                if (theEntry == null) return -1;

                TableWorklistEntryCollection aCollection = addToEntryCollections(theEntry);
                ExamStatus[] examStatuses = theEntry.getWorklistEntryStatus();
                if(examStatuses != null)
                {
                        for (ExamStatus anEntryStatus : examStatuses)
                        {
                                String aStatus = anEntryStatus.getStatus();

                                // A status listed among the caching qualifiers indexes the
                                // collection under that status; any other status indexes it under
                                // every NONE dimension key instead, and the sets absorb repeats.
                                if (fCachingQualifiers.contains(aStatus))
                                {
                                        Set<TableWorklistEntryCollection> statusSet = fStatusEntryCollections.get(aStatus);
                                        if (statusSet != null)
                                        {
                                                statusSet.add(aCollection);
                                        }
                                        else
                                        {
                                                statusSet = new HashSet<TableWorklistEntryCollection>();
                                                statusSet.add(aCollection);
                                                fStatusEntryCollections.put(aStatus , statusSet);
                                        }
                                } else {

                                    addSpecialEntryStatusForParameterNone(aCollection);
                                }
                        }
                }

                fireTableRowsInserted(aCollection.getRowIndex(), aCollection.getRowIndex());

                return aCollection.getRowIndex();
        }        

        /** Adds the collection to the status sets of every caching qualifier that has the worklist parameter 'None'. */
        private void addSpecialEntryStatusForParameterNone(TableWorklistEntryCollection theCollection) {

            for(String status : cachingQualifiersWithNone){
                fStatusEntryCollections.computeIfAbsent(status, k -> new HashSet<TableWorklistEntryCollection>()).add(theCollection);
            }
        }

        /**
         * @return the removed primary worklist entry, or null if it is not in the table
         */
        public WorklistEntry removeWorklistEntry(WorklistEntry w)
        {
                // Order matters: the image counter drops the entry first, then the collection
                // leaves the lists and shifts later rows, then the status index is cleaned and the
                // deletion event is fired. The removed collection keeps its old row index, so a
                // primary at row 4 with 2 priors deletes rows 4 to 6.
                if (w == null) return null;

                WorklistImageCounterUpdater.getInstance().removeEntry(this, w);

                TableWorklistEntryCollection anEntryCollection = removeFromEntryCollections(w);
                if (anEntryCollection == null) return null;

                // the above method also removes the worklist entry ID string from fWorklistEntryIDs
                removeFromStatusMap(w);
                fireTableRowsDeleted(anEntryCollection.getRowIndex(), anEntryCollection.getRowIndex() + anEntryCollection.size() - 1 );
                WorklistEntry aWorklistEntry = anEntryCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX).getWorklistEntry();
                return aWorklistEntry;
        }

        /**
         * updates an existing entry and fires appropriate events
         * @param updatedEntry the updated WorklistEntry object that will replace the matching current WorklistEntry in this table model
         * @return an array of 2 ints where indices are:<br>
         *   0: table row index of the worklist entry
         *   1: end row index after any insertion of rows
         */
        public final int[] updateWorklistEntry(WorklistEntry updatedEntry)
        {
                // Removes the old collection and inserts a fresh one so the entry moves to its new
                // sorted place. The fresh collection holds only the updated entry, so its old
                // priors are dropped and the second result equals the first; {-1, -2} is returned
                // for null or unknown entries.
                int[] aReturn = new int[2];

                aReturn[0] = -1;
                aReturn[1] = -2;

                if (updatedEntry == null) return aReturn;

                TableWorklistEntryCollection anEntryCollection = removeFromEntryCollections(updatedEntry);
                
                if (anEntryCollection == null) return aReturn;

                WorklistEntry anOldEntry = anEntryCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX).getWorklistEntry();

                // the above method also removes the worklist entry ID string from fWorklistEntryIDs
                removeFromStatusMap(updatedEntry);
                final int aFirstRowDeleted = anEntryCollection.getRowIndex();
                fireTableRowsDeleted(anEntryCollection.getRowIndex(), aFirstRowDeleted + anEntryCollection.size() - 1 );

                // If the image counter was tracking the old entry it now tracks the updated one;
                // otherwise the old entry's caching information is copied onto the updated one.
                boolean wasRemoved = WorklistImageCounterUpdater.getInstance().removeEntry(this, anOldEntry);
                if (wasRemoved)
                {
                        WorklistImageCounterUpdater.getInstance().addUpdateEntry(this, updatedEntry);
                }
                else
                {
                        updatedEntry.copyCachingInfo(anOldEntry);
                }

                anEntryCollection = addToEntryCollections(updatedEntry);

                // Indexes the new collection exactly as addWorklistEntry does, since
                // removeFromStatusMap just cleared every set that held the old one.
                ExamStatus[] updatedEntryStatuses = updatedEntry.getWorklistEntryStatus();
                if(updatedEntryStatuses != null)
                {                        
                        for (ExamStatus aWorklistEntryStatu : updatedEntryStatuses)
                        {
                                String aStatus = aWorklistEntryStatu.getStatus();

                                if (fCachingQualifiers.contains(aStatus))
                                {
                                        Set<TableWorklistEntryCollection> statusSet = fStatusEntryCollections.get(aStatus);

                                        if (statusSet != null)
                                        {
                                                statusSet.add(anEntryCollection);
                                        }
                                        else
                                        {
                                                statusSet = new HashSet<TableWorklistEntryCollection>();
                                                statusSet.add(anEntryCollection);
                                                fStatusEntryCollections.put(aStatus , statusSet);
                                        }
                                } else {

                                    addSpecialEntryStatusForParameterNone(anEntryCollection);
                                }
                        }
                }


                aReturn[0] = anEntryCollection.getRowIndex();
                aReturn[1] = aReturn[0] + anEntryCollection.getNumberOfPriors();
                fireTableRowsInserted(aReturn[0],aReturn[1]);

                return aReturn;
        }

        /**
         * First looks for an entry with this UID: among this table's rows in a patient list view,
         * otherwise among all entries of the display, and returns its stored count. Returns -1
         * when the UID, parent, display or main view is missing. Synchronized on the model, with
         * the row list locked inside.
         */
        public final synchronized int getCachedImageCount(String theStudyInstanceUID)
        {
            int aCachedImageCount = -1;
        	if (theStudyInstanceUID != null && this.itsParent != null && this.itsParent.getWorklistDisplay() != null )
        	{
        		AbstractListView listView = this.itsParent.getWorklistDisplay().getMainView();
        		if (listView == null)
        		{
        			return aCachedImageCount;
        		}
        		if (listView instanceof PatientListView)
        		{
        			synchronized (fAllTableWorklistEntries)
            		{
                		for (TableWorklistEntry aTableEntry : fAllTableWorklistEntries)
                    	{
                			WorklistEntry anEntry = aTableEntry.getWorklistEntry();
                    		String aStudyInstanceUID = anEntry.getStudyInstanceUID();
                    		if (aStudyInstanceUID != null)
                    		{
                    			if (aStudyInstanceUID.equals(theStudyInstanceUID))
                        		{
                        			return anEntry.getCachedImageCount();
                        		}
                    		}
                    	}
                	}
        		}
        		else
        		{
        			List<WorklistEntry> entries = this.itsParent.getWorklistDisplay().getAllWorklistEntries();
        			for (WorklistEntry entry : entries)
        			{
        				if (theStudyInstanceUID.equals(entry.getStudyInstanceUID()))
        				{
        					return entry.getCachedImageCount();
        				}
        			}
        		}
        		// Lossless counts are used when the user may view lossless and either views it by
        		// default or lacks lossy access; for example a user with lossless but no lossy
        		// access gets the lossless count, and the lossy count when that is 0.
        		boolean aRetrieveLosslessFlag = false;
            	if (PreferenceManager.getInstance().hasPrivilege("vw.canviewlossless")) {
            	    
    		    if(PreferenceManager.getInstance().hasPrivilege("vw.canviewlosslessbydefault") 
    			    || !PreferenceManager.getInstance().hasPrivilege("vw.canaccesslossy"))
    		    {
            		aRetrieveLosslessFlag = true;
    		    }
            	}
            	if (aRetrieveLosslessFlag)
            	{
                	aCachedImageCount = StudyCacheManagerServiceInvoker.getInstance().getLosslessFileCount(theStudyInstanceUID);
                		// if cached image count for lossless images is 0,
                		// use the cached image count for lossy images instead
                		if (aCachedImageCount == 0)
                		{
                			aCachedImageCount = StudyCacheManagerServiceInvoker.getInstance().getLossyFileCount(theStudyInstanceUID);		
                		}
            	}
            	else {
            		aCachedImageCount = StudyCacheManagerServiceInvoker.getInstance().getLossyFileCount(theStudyInstanceUID);
            	}
        		return aCachedImageCount;
        	}
        	return aCachedImageCount;
        }

        /**
         * @param collectionIndex
         * @return the TableWorkListEntryCollection for that array index or null
         */
        private TableWorklistEntryCollection getEntryCollection(int collectionIndex)
        {
            synchronized (fAllTableWorklistEntryCollections)
            {
        	    if ((collectionIndex < 0) || (collectionIndex > fAllTableWorklistEntryCollections.size()))
        	    {
        		    return null;
        	    }
        	    else
        	    {
        		    return fAllTableWorklistEntryCollections.get(collectionIndex);
        	    }
            }
        }

        /**
         * @param thePrimary a reference into the table
         * @param thePriors (expecting duplicates will be resolved correctly)
         * @return an array of the start row and end row after inserting this data
         */
        public int[] addPriors(WorklistEntry thePrimary, WorklistEntry[] thePriors)
        {
                int[] aReturn = new int[2];

                aReturn[0] = -1;
                aReturn[1] = -2;

                if (thePrimary == null) return aReturn;
                int aCollectionIndex = getCollectionIndex(thePrimary);

                if (aCollectionIndex == -1) return aReturn;
                // Each incoming entry flagged as a prior gets the primary as its parent, and any
                // cached image count that can be found, 0 or more, is copied onto it before the
                // merge.
                for (int anIndex = 0; anIndex < thePriors.length; anIndex++)
                {
                        WorklistEntry anEntry = thePriors[anIndex];
                        if (anEntry.isPrior())
                        {
                        	anEntry.setParentEntry(thePrimary);
                        }
                        int aCount = getCachedImageCount(anEntry.getStudyInstanceUID());
                        if (aCount >= 0)
                        {
                                anEntry.setCachedImageCount(aCount);
                        }
                }

                TableWorklistEntryCollection aCollection = getEntryCollection(aCollectionIndex);
                int aPreviousPriorsCount = aCollection.getNumberOfPriors();
                int aStartingTableRowIndex = aCollection.getRowIndex();

                // The collection's addPriors rebuilds the whole prior list, old and new, so the
                // current prior rows are first removed and later collections shifted back.
                // Example: a primary at row 10 with 2 priors gets rows 11 to 12 deleted; adding 3
                // distinct new priors then gives 5, inserted at rows 11 to 15, returning {11, 15}.
                synchronized (fAllTableWorklistEntries)
                {
                fAllTableWorklistEntries.removeRange(aStartingTableRowIndex + 1, aStartingTableRowIndex + 1 + aPreviousPriorsCount);
                priorShownCount -= aPreviousPriorsCount;
                }

                adjustRowIndices(aCollectionIndex + 1, -aPreviousPriorsCount);
                fireTableRowsDeleted(aStartingTableRowIndex + 1, aStartingTableRowIndex + aPreviousPriorsCount);

                int aRowsAddedCount = aCollection.addPriors(thePriors);
                // A merge that leaves no priors returns {-1, -2}; the old prior rows are already
                // gone, which matches the empty collection.
                if (aRowsAddedCount <= 0) return aReturn;

                aStartingTableRowIndex = aCollection.getRowIndex();

                synchronized (fAllTableWorklistEntries)
                {
                fAllTableWorklistEntries.addAll(aStartingTableRowIndex + 1, aCollection.getPriors());
                	priorShownCount += aRowsAddedCount;
                }


                aReturn[0] = aStartingTableRowIndex + 1;
                aReturn[1] = aStartingTableRowIndex + aRowsAddedCount;
                adjustRowIndices(aCollectionIndex + 1, aRowsAddedCount);
                fireTableRowsInserted(aReturn[0],aReturn[1]);
                return aReturn;
        }

        /**
         * @param thePrimary the primary entry of the collection
         */
        public void removePriors(WorklistEntry thePrimary)
        {
        	// The listener is dropped only when priors are removed. adjustRowIndices registers it
        	// again as long as any collection remains.
        	if (thePrimary == null) return;
        	// When thePrimary heads no collection, its row is found by ID, the collection's first
        	// entry is taken, and the call repeats with that primary; nothing happens when no row
        	// matches.
        	int aCollectionIndex = getCollectionIndex(thePrimary);
        	if (aCollectionIndex == -1)
        	{
        		TableWorklistEntry aPrimaryEntry = null;
        		synchronized (fAllTableWorklistEntries)
        		{
        			for (TableWorklistEntry anEntry : fAllTableWorklistEntries) {
        				if (anEntry.equals(thePrimary)) {
        					aPrimaryEntry = anEntry;
        					break;
        				}
        			}
        		}
				if (aPrimaryEntry != null) aPrimaryEntry = aPrimaryEntry.getOwner().getTableWorklistEntries().get(0);
				if (aPrimaryEntry != null && !aPrimaryEntry.isPrior()) removePriors(aPrimaryEntry.getWorklistEntry());
				return;
        	}

        	TableWorklistEntryCollection aCollection = getEntryCollection(aCollectionIndex);
        	// Example: a primary at row 3 with 4 priors loses rows 4 to 7, and every later
        	// collection's row index drops by 4.
        	int aRowsRemovedCount = aCollection.removePriors();
        	if (aRowsRemovedCount <= 0) return;
        	AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(availabilityListener);
        	int aStartingTableRowIndex = aCollection.getRowIndex();
        	synchronized (fAllTableWorklistEntries)
            {
        		priorShownCount -= aRowsRemovedCount;
        		fAllTableWorklistEntries.removeRange(aStartingTableRowIndex + 1, aStartingTableRowIndex + 1 + aRowsRemovedCount);
        	}

        	adjustRowIndices(aCollectionIndex + 1, -aRowsRemovedCount);
        	fireTableRowsDeleted(aStartingTableRowIndex + 1, aStartingTableRowIndex + aRowsRemovedCount);
        }
        
        
        /**
         * @param thePrimary the primary entry of the collection
         * @param prior the prior entry to remove
         */
        public void removePrior(WorklistEntry thePrimary, WorklistEntry prior)
        {
        	// Offset 0 means the primary matched, and -1 means nothing matched; neither changes
        	// the table. Example: a primary at row 8 and a prior at offset 2 remove row 10 and
        	// shift later collections by -1.
        	int aCollectionIndex = getCollectionIndex(thePrimary);
        	if (aCollectionIndex == -1) return;

        	TableWorklistEntryCollection aCollection = getEntryCollection(aCollectionIndex);
        	
        	if (aCollection == null) return;

        	int aPriorOffset = aCollection.removePrior(prior);
        	if (aPriorOffset <= 0) return;

        	int aRowsRemovedCount = 1;
        	
        	int aStartingTableRowIndex = aCollection.getRowIndex();
        	synchronized (fAllTableWorklistEntries)
            {
        		priorShownCount -= aRowsRemovedCount;
        		fAllTableWorklistEntries.removeRange(aStartingTableRowIndex + aPriorOffset, aStartingTableRowIndex + aPriorOffset + aRowsRemovedCount);
        	}

        	adjustRowIndices(aCollectionIndex + 1, -aRowsRemovedCount);
        	fireTableRowsDeleted(aStartingTableRowIndex + aPriorOffset, aStartingTableRowIndex + aPriorOffset + aRowsRemovedCount - 1);
        }

        /**
         * Returns a snapshot array so callers can walk the collections without holding the lock
         * while they call methods that lock or change the list again.
         */
        private TableWorklistEntryCollection[] getEntryCollections()
        {
                synchronized (fAllTableWorklistEntryCollections)
                {
                        return fAllTableWorklistEntryCollections.toArray(new TableWorklistEntryCollection[fAllTableWorklistEntryCollections.size()]);
                }
        }

        /**
         * Walks a snapshot because removePriors changes the collection list's row indices while
         * the loop runs.
         */
        public final void removeAllPriors()
        {
            for (TableWorklistEntryCollection aCollection : getEntryCollections())
            {
                    if (aCollection.getNumberOfPriors() > 0)
                    {
                            AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(availabilityListener);
                            WorklistEntry aPrimary = aCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX).getWorklistEntry();
                            this.removePriors(aPrimary);
                    }
            }
        }

        /**
         * Shifts the row index of every collection from theIndex to the end, then registers the
         * availability listener if any collection remains or removes it if none do; every
         * structural change passes through here, so the registration follows whether the table
         * holds collections.
         */
        private void adjustRowIndices(int theIndex, int theOffset)
        {
                int aLength;

                synchronized (fAllTableWorklistEntryCollections)
                {
                        aLength = fAllTableWorklistEntryCollections.size();
                        while (theIndex < aLength)
                        {
                                TableWorklistEntryCollection aCollection = fAllTableWorklistEntryCollections.get(theIndex++);
                                aCollection.setRowIndex(aCollection.getRowIndex() + theOffset);
                        }
                }
                if (aLength == 0)
                {
                	AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(availabilityListener);
                }
                else
                {
                	AvailabilityStatusManager.getInstance().addAvailabilityStatusChangeListener(availabilityListener);
                }
        }

        /**
         * Returns null for row indexes outside the table.
         */
        public WorklistEntry getWorklistEntry(int row)
        {
                TableWorklistEntry entry = getEntry(row);
                return entry == null ? null : entry.getWorklistEntry();
        }

        private ToolTipWorker getToolTipWorker(int row,String buttoncode)
        {
                TableWorklistEntry entry = getEntry(row);
                return entry == null ? null : entry.getTooltipWorker(buttoncode);
        }

        /**
         * Collects every non-prior row in table order, keyed by UID, accession number, patient ID
         * and issuer; entries without a UID are kept only when the "Study" button is enabled for
         * their statuses. A repeated key replaces the value but keeps the first position, as
         * LinkedHashMap does.
         */
        public void getWorklistEntries(LinkedHashMap<ExamKey, WorklistEntry> theDestinationList)
        {
                synchronized (fAllTableWorklistEntries)
                {
                        for (TableWorklistEntry aTableEntry : fAllTableWorklistEntries)
                        {
                                WorklistEntry worklistEntry = aTableEntry.getWorklistEntry();
                                if (!worklistEntry.isPrior())
                                {
                                		if (worklistEntry.getStudyInstanceUID() != null || actionButtons.isEnabledStatus("Study", worklistEntry.getExam().getStatuses()))
                                		{
	                                		theDestinationList.put(new ExamKey(worklistEntry.getStudyInstanceUID(), worklistEntry.getAccessionNumber(), worklistEntry.getPatientID(), worklistEntry.getPtIDIssuer()), worklistEntry);
                                		}
                                }
                        }
                }
        }

		/**
		 * Searches the whole collection, primary included, for the first entry whose key
		 * identifier matches ignoring case; returns null when the primary heads no collection.
		 */
		public WorklistEntry getPriorWorklistEntry(WorklistEntry thePrimary,
				String identifier) {
            int aCollectionIndex = getCollectionIndex(thePrimary);

            if (aCollectionIndex == -1) return null;
            TableWorklistEntryCollection aCollection = getEntryCollection(aCollectionIndex);
            List<TableWorklistEntry> priors = aCollection.getTableWorklistEntries();
            for (TableWorklistEntry tableWorklistEntry : priors)
            {
                    WorklistEntry worklistEntry = tableWorklistEntry.getWorklistEntry();
                    if (getKeyIdentifier(worklistEntry).equalsIgnoreCase(identifier))
                    {
                            return worklistEntry;
                    }
            }
            return null;
		}
	

        /**
         * Same key and filter as getWorklistEntries, but taken from each collection's primary in
         * collection order.
         */
        public void getPrimaryWorklistEntries(LinkedHashMap<ExamKey, WorklistEntry> theDestinationList)
        {
                synchronized (fAllTableWorklistEntryCollections)
                {
                        for (TableWorklistEntryCollection aCollection : fAllTableWorklistEntryCollections)
                        {
                                WorklistEntry worklistEntry = aCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX).getWorklistEntry();
	                            if (worklistEntry.getStudyInstanceUID() != null || actionButtons.isEnabledStatus("Study", worklistEntry.getExam().getStatuses()))
	                            {
		                            theDestinationList.put(new ExamKey(worklistEntry.getStudyInstanceUID(), worklistEntry.getAccessionNumber(), worklistEntry.getPatientID(), worklistEntry.getPtIDIssuer()), worklistEntry);
	                            }
                        }
                }
        }

        /**
         * Adds every primary in collection order with no filtering.
         */
        public void getPrimaryWorklistEntries(LinkedList<WorklistEntry> theDestinationList)
        {
                synchronized (fAllTableWorklistEntries)
                {
                        for (TableWorklistEntryCollection aCollection : fAllTableWorklistEntryCollections)
                        {
                                theDestinationList.add(aCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX).getWorklistEntry());
                        }
                }
        }

        /**
         * Adds every row, priors included, in table order.
         */
        public void getViewEntries(List<WorklistEntry> theDestinationList)
        {
                synchronized (fAllTableWorklistEntries)
                {
                        for (TableWorklistEntry aTableEntry : fAllTableWorklistEntries)
                        {
                                theDestinationList.add(aTableEntry.getWorklistEntry());
                        }
                }
        }

        /**
         * Number of prior rows in fAllTableWorklistEntries, adjusted by every insertion and
         * removal; getShownEntryCount subtracts it, so 5 primaries with 7 priors make 12 rows and
         * a shown count of 5.
         */
        private int priorShownCount = 0;
        public int getShownEntryCount()
        {
            synchronized (fAllTableWorklistEntries)
            {
        	    return fAllTableWorklistEntries.size() - this.priorShownCount;
            }
        }

        /**
         * Uses the first row whose entry ID matches, which may be a prior row. A hierarchy is
         * built only for open rows, with the row registered as a closing observable; closed or
         * absent rows give null.
         */
        public WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy(WorklistEntry theEntry)
        {
                WorklistEntryWidgetHierarchy aResult = null;

                if ((theEntry != null))
                {
                        synchronized (fAllTableWorklistEntries)
                        {
                                for (TableWorklistEntry aTableEntry : fAllTableWorklistEntries)
                                {
                                        if (aTableEntry.equals(theEntry))
                                        {
                                                if (aTableEntry.isRowOpen())
                                                {
                                                        aResult = new WorklistEntryWidgetHierarchy(theEntry);
                                                        aResult.addClosingObservable(aTableEntry);
                                                }
                                                break;
                                        }
                                }
                        }
                }
                return(aResult);
        }

        public WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry(Set<String> theQualifyingStatuses)
        {
            return getFirstCacheableWorklistEntry(theQualifyingStatuses, null);
        }
        
        /**
         * Candidates are collections indexed under a qualifying status whose primary row is open,
         * needs auto caching and has availability status 101. The local qualifier map collects,
         * per primary-dimension status, the qualifying statuses that matched. Candidates are
         * sorted with the table comparator so the first in table order wins; null when none
         * qualify.
         */
        public WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry(Set<String> theQualifyingStatuses, Map<String, HashSet<String>> theLocalQualifier)
        {
            WorklistEntryWidgetHierarchy aResult = null;

            LinkedList<TableWorklistEntryCollection> aQualifyingEntryCollectionList = new LinkedList<TableWorklistEntryCollection>();

            for (String aStatus : theQualifyingStatuses)
            {
                    Set<TableWorklistEntryCollection> anEntryCollectionSet = fStatusEntryCollections.get(aStatus);
                    if (anEntryCollectionSet != null)
                    {
                        for (TableWorklistEntryCollection aCollection : anEntryCollectionSet)
                        {
                            TableWorklistEntry aTableEntry = aCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX);
                            if (aTableEntry.isRowOpen())
                            {
                                DisplayInfo aDisplayInfo = null;
                                if ( this.itsParent != null && this.itsParent.getWorklistDisplay() != null )
                                {
                                    aDisplayInfo = this.itsParent.getWorklistDisplay().getDisplayInfo();
                                }
                                WorklistEntry anEntry = aTableEntry.getWorklistEntry();
                                if (anEntry.isAutoCachingRequired(aDisplayInfo,theQualifyingStatuses))
                                {
                                    if(anEntry.getAvailabilityStatus().intValue() == 101){
                                  
                                        if(theLocalQualifier != null){
                                            String entryStatus = anEntry.getStatusByDimId(primaryDimensionID);
                                            HashSet<String> aHashSet = theLocalQualifier.get(entryStatus);
                                            if(aHashSet != null) {
                                                aHashSet.add(aStatus);
                                            }
                                            else
                                            {
                                                aHashSet = new HashSet<String>();
                                                aHashSet.add(aStatus);

                                            }
                                            theLocalQualifier.put(entryStatus, aHashSet);
                                        }

                                        aQualifyingEntryCollectionList.add(aCollection);
                                  }
                                }
                            }
                        }

                    }

            }

            if (aQualifyingEntryCollectionList.size() > 0)
            {
                TableWorklistEntryCollection[] anEntryCollectionArray = aQualifyingEntryCollectionList.toArray(new TableWorklistEntryCollection[aQualifyingEntryCollectionList.size()]);
                Arrays.sort(anEntryCollectionArray,fSortComparator);

                aResult = new WorklistEntryWidgetHierarchy(anEntryCollectionArray[0].getEntry(TableWorklistEntryCollection.NONPRIORSINDEX).getWorklistEntry());
                aResult.addClosingObservable(anEntryCollectionArray[0].getEntry(TableWorklistEntryCollection.NONPRIORSINDEX));
            }
            return aResult;
        }

        /**
         * Image counter registrations are dropped first, using a snapshot; then both lists, the
         * prior count, the ID set and the status index are cleared, and a deletion event covers
         * the old rows only when there were any.
         */
        public void removeAllWorklistEntries()
        {
            for (TableWorklistEntryCollection anEntryCollection : getEntryCollections())
            {
                    if (anEntryCollection.size() > 0)
                    {
                            WorklistEntry anEntry = anEntryCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX).getWorklistEntry();
                            WorklistImageCounterUpdater.getInstance().removeEntry(this, anEntry);
                    }
            }

            int rows = getRowCount();
            synchronized (fAllTableWorklistEntries)
            {
        	    fAllTableWorklistEntries.clear();
        	    priorShownCount = 0;
            }
            synchronized (fAllTableWorklistEntryCollections)
            {
        	    fAllTableWorklistEntryCollections.clear();
            }
            fWorklistEntryIDs.clear();
            fStatusEntryCollections.clear();
            if (rows > 0)
            {
        	    fireTableRowsDeleted(0 ,rows - 1);
            }

        	AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(availabilityListener);
        }

        public void dispose()
        {
            // Unregisters the availability listener and clears the field.
            AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(availabilityListener);
            availabilityListener = null;
        }

        /**
         * @param column the absolute table column
         * @return the action button shown in that column, or null
         */
        public final ActionButtons.Button getActionButton(int column)
        {
                int col = mapActionIconColumn(column);
                if (col == -1)
                {
                        return null;
                }
                return actionButtons.getButton(col);
        }

        /**
         * The exam load error icon overrides both arrow columns; otherwise column 0 holds the
         * closed icon and column 1 the open icon, and displayValue decides which of the two a row
         * shows.
         */
        private Icon getArrowIcon(int row, int column)
        {
                int col = mapArrowIconColumn(column);
                if (col < 0 || col > 1)
                {
                        return null;
                }

                WorklistEntry w = getWorklistEntry(row);
                if (w != null && w.hasExamLoadError()) {
                    return fExamLoadErrorIcon;
                }

                return (col == 0) ?  fClosedRowIcon : fOpenRowIcon;
        }

        /**
         * @param theRow the row
         * @param theColumn the column in which data is being painted.
         * @param theSelectedFlag true if renderer is painting data for a
         * selected table cell, false otherwise.
         * @param theDepressedFlag true if renderer is painting data for a
         * table cell which has been mouse pressed.
         * @return the icon for the specified table cell.
         */
        private Icon getActionMapIcon(int theRow, int theColumn, boolean theSelectedFlag, boolean theDepressedFlag)
        {
            Icon anIcon = null;

            int aColumn = mapActionIconColumn(theColumn);
            int rowCount = getRowCount();
            // Closed rows and rows outside the table get no action icon.
            if (aColumn != -1 && rowCount > 0 && theRow >= 0 && theRow < rowCount)
            {
                    if (isRowOpen(theRow))
                    {
                            WorklistEntry aWorklistEntry = getWorklistEntry(theRow);

                            if (aWorklistEntry != null)
                            {

                            	// the first column (priors) only shows a warning icon when loading the priors failed
                            	if (aColumn == 0) {
                            		// Only primaries with an indicator in the ERROR status get the
                            		// warning icon; any other status, the spinner included, yields
                            		// no icon from this method.
                            		PriorsLoadingIndicator priorsLoadingIndicator  = getPriorsLoadingIndicator(aWorklistEntry.getStudyInstanceUID());
										if(!aWorklistEntry.isPrior() && priorsLoadingIndicator != null){
											if(PriorsLoadingIndicator.PriorsIndicatorStatus.ERROR == priorsLoadingIndicator.getPriorsIndicatorStatus()){
												return actionButtons.getWarningIndicatorIcon(aColumn);
											}else{												
												return null;
											}
										}else{
											return null;
										}
								}else{
									// The pressed flag takes precedence over the selected flag
									// within each icon set, and an unknown state uses the state-1
									// set.
									ActionIconState anActionIconState = isActionEnabled(theRow, theColumn);
	                            	if (ActionIconState.DISABLED.equals(anActionIconState))
	                                {
	                                        anIcon = actionButtons.getDisabledIcon(aColumn);
	                                }
	                                else if (ActionIconState.ENABLED_STATE1.equals(anActionIconState))
	                                {
	                                        if (theDepressedFlag) anIcon = actionButtons.getState1EnabledDownIcon(aColumn);
	                                        else if (theSelectedFlag) anIcon = actionButtons.getState1EnabledSelectedIcon(aColumn);
	                                        else anIcon = actionButtons.getState1EnabledIcon(aColumn);
	                                }
	                                else if (ActionIconState.ENABLED_STATE2.equals(anActionIconState))
	                                {
	                                        if (theDepressedFlag) anIcon = actionButtons.getState2EnabledDownIcon(aColumn);
	                                        else if (theSelectedFlag) anIcon = actionButtons.getState2EnabledSelectedIcon(aColumn);
	                                        else anIcon = actionButtons.getState2EnabledIcon(aColumn);
	                                }
	                                else if (ActionIconState.ENABLED_STATE3.equals(anActionIconState))
	                                {
	                                        if (theDepressedFlag) anIcon = actionButtons.getState3EnabledDownIcon(aColumn);
	                                        else if (theSelectedFlag) anIcon = actionButtons.getState3EnabledSelectedIcon(aColumn);
	                                        else anIcon = actionButtons.getState3EnabledIcon(aColumn);
	                                }
	                                else
	                                {
	                                        if (theDepressedFlag) anIcon = actionButtons.getState1EnabledDownIcon(aColumn);
	                                        else if (theSelectedFlag) anIcon = actionButtons.getState1EnabledSelectedIcon(aColumn);
	                                        else anIcon = actionButtons.getState1EnabledIcon(aColumn);
	                                }
								}
                           	 		
                            }
                    }
            }
            return anIcon;
        }

        private Object getColumnMapValue(int row, int column)
        {
                int col = mapWorklistEntryColumn(column);
                // Returns null outside the data range or for a missing row.
                if (col == -1) return null;
                WorklistEntry w = getWorklistEntry(row);
                if (w != null)
                {
                        return getDisplayValue(col,w);
                }
                return null;
        }

        private String getColumnMapTooltipText(int row, int column)
        {
                int col = mapWorklistEntryColumn(column);
                if (col == -1) return null;
                WorklistEntry w = getWorklistEntry(row);
                if (w != null)
                {
                        return getTooltipText(col,w);
                }
                return null;
        }

        /**
         * Columns 0 and 1 map to themselves; everything else gives -1.
         */
        private int mapArrowIconColumn(int column)
        {
                if (column >= 0 && column < ARROWOFFSET)
                {
                        return column;
                }
                return -1;
        }

        /**
         * Example with 3 buttons: column 4 maps to button 2, and column 5 gives -1.
         */
        private int mapActionIconColumn(int column)
        {
                if (column >= ARROWOFFSET && column < ARROWOFFSET + actionButtons.size())
                {
                        return column - ARROWOFFSET;
                }
                return -1;
        }

        /**
         * Example with 3 buttons and 5 data columns: the range is 5 to 9, so column 7 maps to data
         * column 2.
         */
        private int mapWorklistEntryColumn(int column)
        {
                int offset1 = ARROWOFFSET + actionButtons.size();
                int offset2 = offset1 + fColumnMap.size();
                if (column >= offset1 && column < offset2)
                {
                        return column - offset1;
                }
                return -1;
        }

        /**
         * Status-parameter columns give the parameter value; status columns give the status icon
         * or name for their dimension; other columns pick by display method name, calling any
         * unlisted name reflectively as a public no-argument method. Any exception is logged at
         * debug level and yields null.
         */
        private Object getDisplayValue(int column, WorklistEntry w)
        {
                try
                {
                        Object o = null;
                        String displayMethodName = "";

                	    if (fColumnMap.isStatusParameterColumn(column))
                	    {
		                	o = getParameterValue(column, w);
                	    }
                        else if (fColumnMap.isStatusColumn(column))
                        {
                                String status = w.getStatusByDimId(fColumnMap.getDimId(column));
                                if (fColumnMap.isIconOnlyColumn(column))
                                {
                                        o = fStatusMap.getIcon(status);
                                }
                                else
                                {
                                        o = String.valueOf(fStatusMap.getName(status));
                                }
                        }
                        else
                        {
                                displayMethodName = fColumnMap.getDisplayMethodName(column);
                                if ("getStatus".equals(displayMethodName) || "getFormattedStatus".equals(displayMethodName))
                                {
                                        String status = w.getStatusByDimId(this.primaryDimensionID);
                                        o = String.valueOf(fStatusMap.getName(status));
                                }
                                else if ("getFormattedImages".equals(displayMethodName))
                                {
                                	DisplayInfo displayInfo = null;
	                                if (this.getTableView() != null && this.getTableView().getWorklistDisplay() != null)
	                        		{
	                                	displayInfo = this.getTableView().getWorklistDisplay().getDisplayInfo();	
	                        		}
                                	o = w.getFormattedImages(displayInfo);
                                }
                                else
                                {
                                        Class< ? extends WorklistEntry> c = w.getClass();
                                        o = c.getMethod(displayMethodName, (Class[]) null).invoke(w, (Object[]) null);
                                }
                        }

                        // For "getFormattedStatus" the status name produced above is mapped
                        // through the status map a second time; o is non-null here because
                        // String.valueOf never returns null.
                        if(StringUtils.isNullOrEmpty(displayMethodName)==false && displayMethodName.equalsIgnoreCase("getFormattedStatus")){
                        	return String.valueOf(fStatusMap.getName(o.toString()));
                        }
                        return o;

                }
                catch (Exception e)
                {
                	itsLogger.debug("Error fetching Display value for column=" + column, e);
                        return null;
                }
        }

        /**
         * Returns "--" when the column's dimension has no status or an empty parameter; otherwise
         * the raw parameter for the listed statuses of the "MAA" dimension, and the formatted user
         * display name for all others.
         */
        private String getParameterValue(int theColumn, WorklistEntry theWorklistEntry)
        {
	    ExamStatus aStatusEntry = theWorklistEntry.getWorklistEntryStatusByDimId(fColumnMap.getDimId(theColumn));
	    if(aStatusEntry != null && !StringUtils.isNullOrEmpty(aStatusEntry.getParameter()))
	    {
		// need to return the parameter back as is. No need to return the formatted name
		if((WorkflowStatusManager.getInstance().getWorkflowStatusDimensionId("MAA") == aStatusEntry.getDimensionId())
			&& ("MAR".equalsIgnoreCase(aStatusEntry.getStatus()) || "MARF".equalsIgnoreCase(aStatusEntry.getStatus())) )
		{
		    return aStatusEntry.getParameter();
		}
		else
		{
		    return UserDetailsManager.getInstance().getFormattedDisplayName(aStatusEntry.getParameter());
		}
		
	    }
	    else
	    {
		return "--";
	    }
        }

        /**
         * Status and status-parameter columns get the HTML status tooltip; other columns use their
         * tooltip method, with "getFormattedStatus" also giving the status tooltip, and fall back
         * to the display value when none is set. Non-strings go through toString, and the result
         * is passed through the display-name formatter; any exception is logged and gives null.
         */
        private String getTooltipText(int column, WorklistEntry w)
        {
                try
                {
                        String tooltipTextMethodName = fColumnMap.getTooltipTextMethodName(column);
                        String returnValue = null;
                        Object o = null;
                        if (fColumnMap.isStatusColumn(column) || fColumnMap.isStatusParameterColumn(column) )
                        {
				String aStatusText = getStatusToolTipText(w, column);
				o = aStatusText;
                        }
                        else
                        {
                                if (tooltipTextMethodName != null )
                                {
                                	if (tooltipTextMethodName.equalsIgnoreCase("getFormattedStatus"))
                                	{
                                		String aStatusText = getStatusToolTipText(w, column);
                                        o = aStatusText;
                                	}
                                	else
                                	{
                                		Class< ? extends WorklistEntry> c = w.getClass();
                                		o = c.getMethod(tooltipTextMethodName, (Class[]) null).invoke(w, (Object[]) null);	
                                	}
                                }
                                else
                                {
                                        o = getDisplayValue(column, w);
                                }
                        }

						if (o != null && !(o instanceof String)) {
							returnValue = o.toString();
						} else {
							returnValue = (String) o;
						}

                      returnValue = UserDetailsManager.getInstance().getFormattedDisplayName(returnValue);

                      return returnValue;
                }
                catch (Exception e)
                {
                	itsLogger.error("Error fetching tooltip value for column=" + column, e);
                        return null;
                }
        }

        /**
         * Builds an HTML tooltip: the status name for icon-only columns, "Set By:" unless the
         * status is "LO", the note, and the lock note when dimension 5 is "LO" but this status is
         * not. The user is formatted before the note check, so a note "X:" is dropped when the
         * formatted name is "X". No status for the dimension gives "".
         */
        private String getStatusToolTipText(WorklistEntry theEntry, int theColumn)
        {
        	ExamStatus aStatusEntry = theEntry.getWorklistEntryStatusByDimId(fColumnMap.getDimId(theColumn));
		if(aStatusEntry == null)
		{
			return "";
		}
        	String aStatus = aStatusEntry.getStatus();
        	String aNote   = aStatusEntry.getNotes();
        	String aUser   = aStatusEntry.getUserName();
        	StringBuilder aToolTip = new StringBuilder("<html>");
            if (fColumnMap.isIconOnlyColumn(theColumn))
            {
                aToolTip.append("Status:").append(fStatusMap.getName(aStatus)).append(" ");
            }
        	if (!aStatus.equals("LO"))
     		{
     			aToolTip.append("Set By:");
     			if (aUser != null && !aUser.equals(""))
     			{
     				aUser = UserDetailsManager.getInstance().getFormattedDisplayName(aUser);
     				aToolTip.append(aUser).append(" ");
     			}
     			else aToolTip.append("not available ");
     		}
     		if (aNote != null && !aNote.equals("") && !aNote.replaceAll(":", "").equals(aUser))
     		{
     			aToolTip.append("Note:").append(aNote);
     		}
     		if ("LO".equals(theEntry.getStatusByDimId(5)) && !aStatus.equals("LO"))
     		{
     			// locked note
     			// locked notes are stored in the statuses of dimension 5
     			String aLockedNote = theEntry.getStatusNoteByDimId(5);
     			aToolTip.append("<BR>Locked By:").append(aLockedNote);
     		}
     		aToolTip.append("</html>");
     		return aToolTip.toString();
        }

        public boolean isEmpty()
        {
                return getRowCount() == 0;
        }

        /**
         * The comparator is rebuilt on every call, but keys are recomputed and collections
         * re-sorted only when the first index is 0 or more; the flat row list is rebuilt and a
         * full data change fired either way.
         */
        public void setSortColumnIndexes(int[] sortColumnIndexes, boolean ascending)
        {
                fSortComparator = GenericMethodComparator.createComparator(TableWorklistEntryCollection.class, "getSortKey", ascending);
                String sortKey;
                fSortColumnIndexes = sortColumnIndexes;
                if (sortColumnIndexes[0] >= 0)
                {
                        synchronized (fAllTableWorklistEntryCollections)
                        {
                                for (TableWorklistEntryCollection anEntryCollection : fAllTableWorklistEntryCollections)
                                {
                                        sortKey = createSortKey(sortColumnIndexes, anEntryCollection, fColumnMap, fStatusMap);
                                        anEntryCollection.setSortKey(sortKey);
                                }
                                fAllTableWorklistEntryCollections.sort(fSortComparator);
                        }
                }
                rebuildTable();
                fireTableDataChanged();
        }

        /**
         * Joins the value of each sort column, upper-cased, with backslashes, then appends a
         * backslash and the entry ID so keys stay unique. Status and icon-only columns use the
         * status's display order through StringUtils.leadingZeros with width 5; null values and
         * failing columns are skipped. Example: values "ab" and "cd" with ID "7" give "AB\CD\7".
         */
        private String createSortKey(int[] columnIndexes, WorklistEntry w, ColumnMap cm, StatusMap statusMap)
        {
                StringBuilder sb = new StringBuilder();
                Object o;

                int leni = columnIndexes.length;
                for (int i = 0; i < leni; i++)
                {
                	try {
	                	String sortMethodName = null;
	                        sortMethodName = cm.getSortMethodName(columnIndexes[i]);
	
	                        o = null;
	
	                        if (cm.isStatusColumn(columnIndexes[i]) || (cm.isIconOnlyColumn(columnIndexes[i])))
	                        {
	                                String status = w.getStatusByDimId(fColumnMap.getDimId(columnIndexes[i]));
	                                o = StringUtils.leadingZeros(statusMap.getDisplayOrder(status), 5);
	                        }
	                        else if (cm.isStatusParameterColumn(columnIndexes[i]))
	                        {
	                        	o = getParameterValue(columnIndexes[i], w);
	                        }
	                        else
	                        {
	                                Class< ? extends WorklistEntry> c = w.getClass();
	                                o = c.getMethod(sortMethodName, (Class[]) null).invoke(w, (Object[]) null);
	                        }
	                        if (o != null)
	                        {
	                                sb.append(o.toString().toUpperCase());
	                                if (i < leni - 1) sb.append('\\');
	                        }
                	} catch (Exception e) {
                		System.out.println(ThrowableFormatter.formatThrowableChain(e));
                	}
                }

                sb.append('\\').append(w.getID());   //prevents duplicates, keys must always be unique

                return sb.toString();
        }

        /**
         * Returns "" when the collection has no primary or when key creation throws.
         */
        private String createSortKey(int[] columnIndexes, TableWorklistEntryCollection anEntryCollection, ColumnMap cm, StatusMap statusMap)
        {
        	try {
	                TableWorklistEntry entry = anEntryCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX);
	                WorklistEntry w = null;
	                if ((entry == null) || ((w = entry.getWorklistEntry()) == null))
	                {
	                        return "";
	                }
	
	                return createSortKey(columnIndexes, w, cm, statusMap);
	        } catch (Exception e) {
        		e.printStackTrace();
        	}
        	return "";
        }

        /**
         * Rebuilds the flat row list from a collection snapshot, giving each collection its
         * starting row and recounting priors. Example: collections of sizes 1, 3 and 1 get rows 0,
         * 1 and 4, making 5 rows and a prior count of 2.
         */
        private void rebuildTable()
        {
                TableWorklistEntry anEntry;
                TableWorklistEntryCollection aCollection;
                int aRowIndex = 0;

                TableWorklistEntryCollection[] entryCollections = getEntryCollections();
                try
                {
                synchronized (fAllTableWorklistEntries)
                {
                        fAllTableWorklistEntries.clear();
                        priorShownCount = 0;
                        for (TableWorklistEntryCollection aTempCollection : entryCollections)
                        {
                                aCollection = aTempCollection;
                                aCollection.setRowIndex(aRowIndex);
                                for (TableWorklistEntry aTempEntry : aCollection.getTableWorklistEntries())
                                {
                                        anEntry = aTempEntry;
                                        fAllTableWorklistEntries.add(anEntry);
                                        ++aRowIndex;
                                }
                	priorShownCount += aCollection.getNumberOfPriors();
                        }
                }
                }
                catch (ArrayIndexOutOfBoundsException anException)
                {
                        int aRowCount = 0;
                        for (TableWorklistEntryCollection aTempCollection : entryCollections)
                        {
                                aRowCount += aTempCollection.size();
                        }
                        itsLogger.error("Array length = " + getRowCount() + " aRowIndex = " + aRowIndex + " total row count = " + aRowCount, anException);
                }
        }

        /**
         * Removes the collection whose primary has w's ID and shifts the collections after it, now
         * starting at the same index, back by its size. Its rows leave the flat list, its priors
         * leave the count, and its ID leaves the ID set. Its own row index is unchanged, so a
         * collection at row 5 of size 3 frees rows 5 to 7.
         */
        private TableWorklistEntryCollection removeFromEntryCollections(WorklistEntry w)
        {
                if (w == null) return null;
                String id = w.getID();
                if (id == null)
                {
                	System.err.println("in WorklistTableModel.removeFromEntryCollections: arg WorklistEntry w has null id: " + w.toString());
                        return null;
                }

                TableWorklistEntryCollection anEntryCollection;
                TableWorklistEntryCollection aReturnEntryCollection = null;

                int aRemovedCollectionIndex = 0;
                int aRemovedRowCount;

                synchronized (fAllTableWorklistEntryCollections)
                {
                    Iterator<TableWorklistEntryCollection> anIterator = fAllTableWorklistEntryCollections.iterator();
                    while (anIterator.hasNext())
                    {
                        anEntryCollection = anIterator.next();
                        TableWorklistEntry entry = anEntryCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX);
                        if (entry.compareTo(w) == 0)
                        {
                                aReturnEntryCollection = anEntryCollection;
                                anIterator.remove();
                                break;
                        }
                        ++aRemovedCollectionIndex;
                    }

                    if (aReturnEntryCollection == null) return null;
                }

                aRemovedRowCount = aReturnEntryCollection.size();
                adjustRowIndices(aRemovedCollectionIndex, -aRemovedRowCount);

                synchronized (fAllTableWorklistEntries)
                {
                fAllTableWorklistEntries.removeRange(aReturnEntryCollection.getRowIndex() , aReturnEntryCollection.getRowIndex() + aRemovedRowCount);
                priorShownCount -= aRemovedRowCount - 1;
                }

                if (fWorklistEntryIDs.contains(id)) fWorklistEntryIDs.remove(id);

                return aReturnEntryCollection;
        }

        /**
         * A negative binary search result r is turned into the insertion point -r - 1, so -3 gives
         * index 2; a non-negative result inserts at the matching index. The new collection starts
         * right after the one before it, and later collections shift by its size before its rows
         * go into the flat list.
         */
        private TableWorklistEntryCollection addToEntryCollections(TableWorklistEntryCollection theCollection)
        {
                if (theCollection.size() == 0) return null;

                WorklistEntry aPrimary = theCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX).getWorklistEntry();
                String[] aCreatedSortKeyReturn = new String[1];

                int anInsertIndex = getInsertionIndex(aPrimary,aCreatedSortKeyReturn);
                if (anInsertIndex < 0)
                {
                    anInsertIndex = -anInsertIndex - 1;
                }
                theCollection.setSortKey(aCreatedSortKeyReturn[0]);

                if (anInsertIndex > 0)
                {
                    TableWorklistEntryCollection aPreviousCollection = getEntryCollection(anInsertIndex-1);
                    theCollection.setRowIndex(aPreviousCollection.getRowIndex() + aPreviousCollection.size());
                }
                else
                {
                    theCollection.setRowIndex(0);
                }

                synchronized (fAllTableWorklistEntryCollections)
                {
                fAllTableWorklistEntryCollections.add(anInsertIndex, theCollection);
                }

                if (aPrimary != null)
                {
                        fWorklistEntryIDs.add(aPrimary.getID());
                }

                adjustRowIndices(anInsertIndex+1, theCollection.size());

                synchronized (fAllTableWorklistEntries)
                {
                fAllTableWorklistEntries.addAll(theCollection.getRowIndex(), theCollection.getTableWorklistEntries());
                	priorShownCount += theCollection.getNumberOfPriors();
                }


                return theCollection;
        }

        private TableWorklistEntryCollection addToEntryCollections(WorklistEntry theEntry)
        {
                // The collection starts with a null sort key; addToEntryCollections assigns the
                // key it computes for the search.
                return addToEntryCollections(new TableWorklistEntryCollection(theEntry, null)); //don't care about sort key, will be set
        }

        /**
         * Linear scan matching only primaries by ID, so a prior's entry gives -1; a null entry or
         * ID is logged and also gives -1.
         */
        private int getCollectionIndex(WorklistEntry w)
        {
                TableWorklistEntryCollection anEntryCollection = null;
                TableWorklistEntry anEntryCollectionEntry;

                if ((w == null) || (w.getID() == null))
                {
                        itsLogger.error("WorklistTableModel.getCollectionIndex: arg WorklistEntry is null or has null id: " + (w == null ? "" : w.toString()));
                        return -1;
                }

                int anIndex = 0;
                synchronized (fAllTableWorklistEntryCollections)
                {
                        for (TableWorklistEntryCollection aTempCollectionReturn : fAllTableWorklistEntryCollections)
                        {
                                anEntryCollectionEntry = aTempCollectionReturn.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX);

                                if (anEntryCollectionEntry.compareTo(w) == 0)
                                {
                                        anEntryCollection = aTempCollectionReturn;
                                        break;
                                }
                                ++anIndex;
                        }
                }
                if (anEntryCollection == null) anIndex = -1;
                return anIndex;
        }

        /**
         * For each status, matching collections are collected first and removed afterwards so the
         * set is not changed while it is being iterated; matching uses the primary's ID through
         * fIDComparator.
         */
        private void removeFromStatusMap(WorklistEntry w)
        {
            List<String> aList = new LinkedList<String>();
            for (String aStatus : fStatusEntryCollections.keySet())
            {
            	aList.add(aStatus);
            }

            for (String aStatus : aList)
            {

                Set<TableWorklistEntryCollection> aStatusSet = fStatusEntryCollections.get(aStatus);
                if (aStatusSet == null)
                {
                    throw new RuntimeException("Element status: " + aStatus + "  missing");
                }
                else
                {
                	List<TableWorklistEntryCollection> aListOut = new LinkedList<TableWorklistEntryCollection>();

                    for (TableWorklistEntryCollection anEntryCollection : aStatusSet)
                    {
                        TableWorklistEntry anEntry = anEntryCollection.getEntry(0);
                        WorklistEntry aWorklistEntry = null;
                        if (anEntry != null && (aWorklistEntry = anEntry.getWorklistEntry()) != null)
                        {
                                if (fIDComparator.compare(w, aWorklistEntry) == 0 )
                                {
                                	aListOut.add(anEntryCollection);
                                }
                        }
                    }

                    for (TableWorklistEntryCollection anEntryCollection : aListOut)
                    {
                    	aStatusSet.remove(anEntryCollection);
                    }
                }
            }
            // check if priors loading icon needs to be removed or not.
            removePriorsLoadingIndicator(w.getStudyInstanceUID());
        }

        public final void refresh()
        {
            // An empty table still gets a full data change event.
            synchronized (fAllTableWorklistEntries)
            {
        	    if(fAllTableWorklistEntries.size() > 0)
        	    {
                    fireTableRowsUpdated(0, fAllTableWorklistEntries.size()); //requires that headers all be non-null
        	    }
        	    else
        	    {
                    fireTableDataChanged(); //just for getting the headers
        	    }
            }
        }

        /**
         * Recomputes every key with the current sort columns, re-sorts and rebuilds the flat list,
         * but fires no table event, unlike setSortColumnIndexes.
         */
        public void reSort()
        {
                String sortKey;

                synchronized (fAllTableWorklistEntryCollections)
                {
                        for (TableWorklistEntryCollection anEntryCollection : fAllTableWorklistEntryCollections)
                        {
                               sortKey = this.createSortKey(fSortColumnIndexes, anEntryCollection, fColumnMap, fStatusMap);
                               anEntryCollection.setSortKey(sortKey);
                        }
                        fAllTableWorklistEntryCollections.sort(fSortComparator);
                }
                rebuildTable();
        }

        /**
         * Heights are set outside the lock from a snapshot, and only rows whose height differs are
         * changed.
         */
        public final void setRowHeights(JTable theTable, int theOpenHeight, int theClosedHeight)
        {
                int anIndex = -1;
                TableWorklistEntry[] entries;

                synchronized (fAllTableWorklistEntries)
                {
                entries = fAllTableWorklistEntries.toArray(new TableWorklistEntry[fAllTableWorklistEntries.size()]);
                }

                for (TableWorklistEntry anEntry : entries)
                {
                        int aNewHeight = anEntry.isRowOpen() ? theOpenHeight : theClosedHeight;

                        if (theTable.getRowHeight(++anIndex) != aNewHeight)
                        {
                                theTable.setRowHeight(anIndex, aNewHeight);
                        }
                }
        }

        /**
         * Rows past the end of the model give null entries and are skipped.
         */
        public final void setRowHeights(JTable theTable, int theFirstRow, int theLastRow, int theOpenHeight, int theClosedHeight)
        {
                TableWorklistEntry anEntry;

                for (int anIndex = theFirstRow; anIndex <= theLastRow; anIndex++)
                {
                        anEntry = getEntry(anIndex);

                        if (anEntry != null)
                        {
                                int aNewHeight = anEntry.isRowOpen() ? theOpenHeight : theClosedHeight;

                                if (theTable.getRowHeight(anIndex) != aNewHeight)
                                {
                                        theTable.setRowHeight(anIndex, aNewHeight);
                                }
                        }
                }
        }

        /**
         * @param thePrimary
         * @param theReturn the first cell must NOT be null!!, other cells ignored. Used to return the created sort key
         * @return the binary search result for where this primary should go, negative if there is no equal key yet
         */
        private int getInsertionIndex(WorklistEntry thePrimary, String[] theReturn)
        {
                theReturn[0] = this.createSortKey(fSortColumnIndexes, thePrimary, fColumnMap, fStatusMap);

                synchronized (fAllTableWorklistEntryCollections)
                {
                    SortableArrayList aTempList = fAllTableWorklistEntryCollections;
                    return aTempList.binarySearch(theReturn[0], fSortComparator);
                }
        }

        /**
         * Every row with the UID is updated and repainted, since the same study can sit under more
         * than one collection, for example as a prior of several primaries.
         */
        public final void updateCachedImageCountByStudyInstanceUID(String theStudyInstanceUID, int theCount)
        {
            if (theStudyInstanceUID != null)
            {
                    //get around multiple locking issues
                    TableWorklistEntry[] entries;
                    synchronized (fAllTableWorklistEntries)
                    {
                        entries = fAllTableWorklistEntries.toArray(new TableWorklistEntry[fAllTableWorklistEntries.size()]);
                    }
                    int aRowIndex = 0;
                    for (TableWorklistEntry anEntry : entries)
                    {
                            if (theStudyInstanceUID.equals(anEntry.getWorklistEntry().getStudyInstanceUID()))
                            {
                                    anEntry.getWorklistEntry().setCachedImageCount(theCount);
                                    fireTableRowsUpdated(aRowIndex, aRowIndex);
                            }

                            aRowIndex++;
                    }
            }
        }

        /**
         * Searches primaries only; a prior's ID gives null.
         */
        public final WorklistEntry getWorklistEntryByID(String theID)
        {
            if (theID != null)
            {
                    synchronized (fAllTableWorklistEntryCollections)
                    {
                        for (TableWorklistEntryCollection aCollection : fAllTableWorklistEntryCollections)
                        {
                        	WorklistEntry aPrimary = aCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX).getWorklistEntry();

                        	if (theID.equals(aPrimary.getID()))
                        	{
                        		return(aPrimary);
                        	}
                        }
                    }
            }
            return(null);
        }

        /**
         * Defaults to open when the ID is null or no primary matches.
         */
        public final boolean isRowOpen(String theID)
        {
            boolean isOpen = true;

            if (theID != null)
            {
                synchronized (fAllTableWorklistEntryCollections)
                {
                    for (TableWorklistEntryCollection aCollection : fAllTableWorklistEntryCollections)
                    {
                    	TableWorklistEntry aTableWorklistEntry = aCollection.getEntry(TableWorklistEntryCollection.NONPRIORSINDEX);
                    	WorklistEntry aPrimary = aTableWorklistEntry.getWorklistEntry();

                    	if (theID.equals(aPrimary.getID()))
                    	{
                    		isOpen = aTableWorklistEntry.isRowOpen();
                    		break;
                    	}
                    }
                }
            }
            return(isOpen);
        }


		/**
		 * For every UID in the event, each collection holding that study gets its entry's
		 * availability updated and the cell repainted. When the column map has no "Availability"
		 * column, the event is ignored and entries keep their old status.
		 */
		private class WorklistTableModelAvailabilityListener
			implements AvailabilityStatusChangeListener
		{
			public void handleAvailabilityStatusChangeEvent(AvailabilityStatusChangeEvent event)
			{
				int availabilityColumnIndex = fColumnMap.getColumnIndex("Availability");
				if (availabilityColumnIndex == -1) return;

				for (Map.Entry<String, AvailabilityStatusClient.AvailabilityStatusContainer> sUIDStatusPair : event.getUnmodifiableStatusMap().entrySet())
				{
					for(TableWorklistEntryCollection collection : getEntryCollections()) {
						int index = collection.getIndexOfStudyInstanceUID(sUIDStatusPair.getKey());

						if (index >= 0) {
							collection.getEntry(index).getWorklistEntry().setAvailabilityStatus(
								sUIDStatusPair.getValue().getAvailabilityStatus());
							int matchingEntryTableRowIndex = collection.getRowIndex() + index;

							fireTableCellUpdated(matchingEntryTableRowIndex, availabilityColumnIndex);
						}
					}
				}
			}
		}
		/**
		 * LOADING replaces any existing indicator with a newly started spinner; the removal first
		 * matters because setPriorsLoadingIndicator never overwrites an entry. COMPLETED stops and
		 * removes it, and ERROR or WARN switch an existing indicator to ERROR with the message.
		 * Rows with the UID are repainted in every case.
		 */
		public void updatePriorsIndicator(PriorsResultsMessageHandler.PriorsLoadingStatus priorsLoadingStatus, String studyInstanceUID, String message) {
			PriorsLoadingIndicator actionIconIndicator = null;
			switch (priorsLoadingStatus) {
			case LOADING:
				removePriorsLoadingIndicator(studyInstanceUID);
				actionIconIndicator = new PriorsLoadingIndicator(actionIconIndicatorListener, PriorsLoadingIndicator.PriorsIndicatorStatus.SHOW_SPINNER, studyInstanceUID, message);
				actionIconIndicator.start();
				setPriorsLoadingIndicator(studyInstanceUID,actionIconIndicator);
				break;
			case COMPLETED:
				removePriorsLoadingIndicator(studyInstanceUID);
				break;
			case ERROR:
			case WARN:
				actionIconIndicator = getPriorsLoadingIndicator(studyInstanceUID);
				if(actionIconIndicator != null){
					actionIconIndicator.setErrorStatus(PriorsLoadingIndicator.PriorsIndicatorStatus.ERROR, message);
				}
				break;
			default:
				itsLogger.info("unknown");
				break;
			}
			fireRowsUpdateEvent(studyInstanceUID);
		}

		/**
		 * Repaints only the first row with the UID in each collection, found through the
		 * collection's UID lookup plus its row index.
		 */
		private void fireRowsUpdateEvent(String studyInstanceUID) {
			for(TableWorklistEntryCollection collection : getEntryCollections()) {
    			int index = collection.getIndexOfStudyInstanceUID(studyInstanceUID);
    			if (index >= 0) {
					int matchingEntryTableRowIndex = collection.getRowIndex() + index;
					fireTableRowsUpdated(matchingEntryTableRowIndex, matchingEntryTableRowIndex);

				}
    		}
		}

		private class ActionIconIndicatorListener implements PriorsLoadingIndicator.NotifyPriorsLoadingStatusChanged{

			@Override
			public void notifyLoadingStatusChanged(String studyInstanceUID) {
				fireRowsUpdateEvent(studyInstanceUID);
			}

		}

		/**
		 * Keeps the first indicator stored for a UID; a later one for the same UID is not stored.
		 */
		public void setPriorsLoadingIndicator(String theStudyInstanceUID, PriorsLoadingIndicator priorsLoadingIndicator) {
			synchronized (priorsLoadingStatusMap) {
				if(!priorsLoadingStatusMap.containsKey(theStudyInstanceUID)){
					priorsLoadingStatusMap.put(theStudyInstanceUID,priorsLoadingIndicator);
				}
			}
		}

		public PriorsLoadingIndicator getPriorsLoadingIndicator(String theStudyInstanceUID) {
			synchronized (priorsLoadingStatusMap) {
				return priorsLoadingStatusMap.get(theStudyInstanceUID);
			}
		}

		/**
		 * The removed indicator is stopped so it no longer reports changes for this UID.
		 */
		public void removePriorsLoadingIndicator(String theStudyInstanceUID) {
			synchronized (priorsLoadingStatusMap) {
				PriorsLoadingIndicator priorsLoadingIndicator = priorsLoadingStatusMap.remove(theStudyInstanceUID);
				if (priorsLoadingIndicator != null) {
					priorsLoadingIndicator.stop();
					priorsLoadingIndicator = null;
				}
			}
		}
		/**
		 * Uses the study UID when present; otherwise joins patient ID, issuer and accession number
		 * with backslashes, writing nulls as empty. Example: patient "P1", no issuer and accession
		 * "A9" give "P1\\A9".
		 */
		private String getKeyIdentifier(WorklistEntry worklistEntry)
		{
			if(StringUtils.isNullOrEmpty(worklistEntry.getStudyInstanceUID())==false){
				return worklistEntry.getStudyInstanceUID();
			}else{
				StringBuilder sb = (worklistEntry.getPatientID() == null) ? new StringBuilder() : new StringBuilder(worklistEntry.getPatientID());
        		sb.append('\\');

        		if (worklistEntry.getPtIDIssuer() != null)
        		{
        			sb.append(worklistEntry.getPtIDIssuer());
        		}
        		sb.append('\\');
        		if (worklistEntry.getAccessionNumber() != null)
        		{
        			sb.append(worklistEntry.getAccessionNumber());
        		}
				return sb.toString();
			}
		}
}
