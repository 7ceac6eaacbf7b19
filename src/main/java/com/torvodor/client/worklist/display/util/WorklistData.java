package com.torvodor.client.worklist.display.util;

import com.torvodor.client.worklist.core.data.WorklistEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to store the underlying data used to build the actual Worklist display.  In addition to storing
 * this data it is also responsible for working out which WorklistEntries were added, removed and updated when new ones
 * are added.
 *
 * WorklistEntries are organized as groups corresponding to order #s.
 *
 * This data is organized as follows.
 *
 * it uses a HashMap to group by order # (in the fOrders hash map) - value for each member in the HashMap is a HashSet of WorklistEntry objects
 * with the same order #
 *
 * a second HashMap (fOrdersByWeakID) maps each entry's weak ID to the WorklistEntry.
 *
 * The edit and read functions are synchronized; the iterator is not.
 *
 */
public class WorklistData {

    /** The result set returned by the edit (add/remove/update) functions - this denotes WorklistEntries that were added removed and or updated */
    public static class EditOrderListResultSet {

        /**
         * Shared zero-length array, so the getters never return null even when a list was never
         * set.
         */
        private static WorklistEntry empty[] = {};

        /** list of WorklistEntries that were added */
        private WorklistEntry[] fAddEntries = empty;
        /** list of WorklistEntries that were removed */
        private WorklistEntry[] fRemoveEntries = empty;
        /** list of WorklistEntries that were updated */
        private WorklistEntry[] fUpdateEntries = empty;

        /** Get list of WorklistEntries that were added */
        public final WorklistEntry[] getAddEntries() { return fAddEntries; }
        /**
         * Stores the given array itself; it is not copied.
         */
        public final void setAddEntries(WorklistEntry[] theReplaceEntryList) { fAddEntries = theReplaceEntryList; }

        /** Get list of WorklistEntries that were removed */
        public final WorklistEntry[] getRemoveEntries()                        { return fRemoveEntries; }
        public final void setRemoveEntries(WorklistEntry[] theReplaceEntryList) { fRemoveEntries = theReplaceEntryList; }

        /** Get list of WorklistEntries that were updated */
        public final WorklistEntry[] getUpdateEntries()                          { return fUpdateEntries; }
        public final void setUpdateEntries(WorklistEntry[] theReplaceEntryList) { fUpdateEntries = theReplaceEntryList; }

    } // EditOrderListResultSet


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** mapping of order # to the hash set of WorklistEntries for that order */
    private Map<String,HashSet<WorklistEntry>> fOrders = new HashMap<String, HashSet<WorklistEntry>>(100);
    /** mapping of weakID to WorklistEntries */
    private Map<String, WorklistEntry> fOrdersByWeakID = new HashMap<String, WorklistEntry>(100);

    /**
	 * returns an iterator which traverses all the WorklistEntries in the data presently.  Note
	 * this iterator is unsafe against updates made to the WorklistData during iterations.
	 */
	public Iterator<WorklistEntry> iterator()
	{
		// Walks the order groups lazily and holds no lock. If another thread edits fOrders during
		// the walk, the HashMap iterators may throw ConcurrentModificationException.
		return new Iterator<WorklistEntry>() {

			  /** list of iterators that need to be traversed over */
				Iterator<HashSet<WorklistEntry>> itsGroupListIterator;
				Iterator<WorklistEntry>          itsGroupIterator;

			  /** constructor */
				{
					itsGroupListIterator = fOrders.values().iterator();
					itsGroupIterator     = null;
				}

				/** Is there more data to be retrieved? */
				public boolean hasNext() {

					// The current group still has elements, so there is no need to advance.
					if (itsGroupIterator != null && itsGroupIterator.hasNext()) {
						return true;
					}
					if (!itsGroupListIterator.hasNext()) {
						return false;
					}
					// Advance to the next non-empty group, skipping any empty ones.
					while (itsGroupListIterator.hasNext()) {
						itsGroupIterator = itsGroupListIterator.next().iterator();
						if (itsGroupIterator.hasNext()) {
							break;
						}
						// Reset so that, if every remaining group is empty, the check below
						// reports the end.
						itsGroupIterator = null;
					}
					if (itsGroupIterator == null) {
						return false;
					}
					return true;
				}

				/** retrieve the next element */
				public WorklistEntry next() {
					// hasNext() also moves to the next group. At the end this returns null instead
					// of throwing NoSuchElementException.
					if (hasNext()) {
						return itsGroupIterator.next();
					} else {
						return null;
					}
				}

				/** remove operation not supported */
				public void remove() {
					throw new  UnsupportedOperationException("This Iterator does not support optional remove() operation");
				}
		};
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This function is called to put the WorklistEntry objects contained in theReplaceEntryList into the order
     * given by the order ID of the first entry.  Entries with a different order ID are skipped.  An entry equal
     * to an existing one replaces it and is reported as updated; any other entry is reported as added.
     * Mock entries with the same weak ID as an added entry are removed and reported as removed.
     *
     * @param theReplaceEntryList - the list of WorklistEntry objects which are associated with an order number.
     * @return the EditOrderListResultSet which represents the operations needed to update the data, or null if
     *         theReplaceEntryList is null or empty
     */
    public synchronized EditOrderListResultSet setOrder(WorklistEntry[] theReplaceEntryList) {

        // Null or empty input yields null, not an empty result set, so callers must check for
        // null.
        if (theReplaceEntryList == null || theReplaceEntryList.length == 0) {
            return null;
        }
        // The first entry's order ID is the key for the whole batch.
        String anOrderKey = theReplaceEntryList[0].getOrderID();

        EditOrderListResultSet rs = new EditOrderListResultSet();

        HashSet<WorklistEntry> anOrderWorklistEntrySet = fOrders.get(anOrderKey);

        // entire order is new, return the set
        if (anOrderWorklistEntrySet == null) {
            // Sized for HashSet's default load factor of 0.75, so filling it never rehashes. For
            // example, 6 entries gives 6*4/3+1 = 9.
            anOrderWorklistEntrySet = new HashSet<WorklistEntry>(theReplaceEntryList.length * 4 / 3 + 1);
            fOrders.put(anOrderKey, anOrderWorklistEntrySet);

            // add every replace entry that belongs to this order...
            List<WorklistEntry> aNewList = new ArrayList<WorklistEntry>(theReplaceEntryList.length);
            for(int anIndex = 0; anIndex < theReplaceEntryList.length; anIndex++) {
                if (anOrderKey.equals(theReplaceEntryList[anIndex].getOrderID())) {
                    anOrderWorklistEntrySet.add(theReplaceEntryList[anIndex]);
                    aNewList.add(theReplaceEntryList[anIndex]);
                }
            }

            rs.setAddEntries(aNewList.toArray(new WorklistEntry[aNewList.size()]));

            // Records the new entries' weak IDs and drops mock entries they supersede.
            accountForMockEntries(rs);

            return rs;
        }

        // otherwise
        List<WorklistEntry> anUpdatedList = new LinkedList<WorklistEntry>();
        List<WorklistEntry> anAddedList   = new LinkedList<WorklistEntry>();

        // Entries already in the order but absent from theReplaceEntryList stay in the set and are
        // not reported as removed.
        for(int anIndex = 0; anIndex < theReplaceEntryList.length; anIndex++) {
            WorklistEntry aReplacementEntry = theReplaceEntryList[anIndex];
            if (!anOrderKey.equals(aReplacementEntry.getOrderID())) {
                System.err.println("WorklistData.setOrder: encountered WorklistEntry with OrderKey = \"" + aReplacementEntry.getOrderID() + "\" while processing entries for order with key \"" + anOrderKey + "\" - skipping this entry");
                continue;
            }

            // HashSet.add keeps an existing equal element. Removing first lets the add below store
            // the new object in place of the old one.
            if (anOrderWorklistEntrySet.remove(aReplacementEntry)) {
                anUpdatedList.add(aReplacementEntry);
            } else {
                anAddedList.add(aReplacementEntry);
            }

            // make sure the new item is added (in the case of an update, the old entry is gone, put it back in)
            anOrderWorklistEntrySet.add(aReplacementEntry);
        }

        // drop the order if it has no entries left
        if (anOrderWorklistEntrySet.size() == 0) {
            fOrders.remove(anOrderKey);
        }

        // toArray fills the exact-size array, so no second array is allocated.
        WorklistEntry[] tmp = new WorklistEntry[anAddedList.size()];
        rs.setAddEntries(anAddedList.toArray(tmp));
        tmp = new WorklistEntry[anUpdatedList.size()];
        rs.setUpdateEntries(anUpdatedList.toArray(tmp));

        // Runs after the order set is updated, so superseded mocks are looked up against the
        // current groups.
        accountForMockEntries(rs);

        return rs;
    }


    /**
     * Removes all the data for a particular order.
     * @param orderKey - the key of the order to remove
     * @return the result set listing the removed entries
     */
    public synchronized EditOrderListResultSet removeOrder(String orderKey) {

        EditOrderListResultSet rs = new EditOrderListResultSet();

        // An unknown key returns an empty result set, not null, unlike setOrder.
        HashSet<WorklistEntry> anOrderWorklistEntrySet = fOrders.remove(orderKey);
        if (anOrderWorklistEntrySet == null) {
            return rs;
        }

        for (WorklistEntry we : anOrderWorklistEntrySet) {
        	// Keeps the weak-ID map from holding entries that are no longer in any order.
        	fOrdersByWeakID.remove(we.getWeakID());
        }

        WorklistEntry[] tmp = new WorklistEntry[anOrderWorklistEntrySet.size()];
        rs.setRemoveEntries(anOrderWorklistEntrySet.toArray(tmp));

        return rs;
    }


    /**
     * Removes all the data for all orders.
     */
    public synchronized void removeAllOrders() {
        fOrders.clear();
        fOrdersByWeakID.clear();
    }


    /**
     * returns a list of all the entries within this WorklistData
     */
    public synchronized WorklistEntry[] getAllEntries() {

        // Unlike iterator(), this builds an array snapshot while holding the lock.
        LinkedList<WorklistEntry> aReturnList = new LinkedList<WorklistEntry>();

        Iterator<HashSet<WorklistEntry>> anOrderIterator = fOrders.values().iterator();
        while(anOrderIterator.hasNext()) {
            aReturnList.addAll(anOrderIterator.next());
        }

        WorklistEntry[] tmp = new WorklistEntry[aReturnList.size()];
        return aReturnList.toArray(tmp);
    }


    /**
     * returns the # of WorklistEntries contained in this WorklistData
     * @return the # of WorklistEntries
     */
    public synchronized int getNumEntries() {

        // Sums the group sizes on every call, so the cost grows with the number of orders.
        int count = 0;
        Iterator<HashSet<WorklistEntry>> anOrderIterator =  fOrders.values().iterator();
        while(anOrderIterator.hasNext()) {
            count += anOrderIterator.next().size();
        }
        return count;
    }


    /**
     * Initialize the worklist data by clearing it
     */
     public synchronized void init() {
        fOrders.clear();
        fOrdersByWeakID.clear();
     }

     /**
      * stop the worklist data manager, clearing all data
      */
     public synchronized void stop() {
         fOrders.clear();
         fOrdersByWeakID.clear();
     }

     /**
      * Updates the weak ID mapping for the result set and removes mock entries that are superseded by added
      * entries with the same weak ID, adding them to the result set's removed entries.
      */
     private void accountForMockEntries(EditOrderListResultSet rs) {
    	 // When called from setOrder the remove list is still empty, so this loop does nothing
    	 // there.
    	 for (WorklistEntry toRemove : rs.getRemoveEntries()) {
    		 fOrdersByWeakID.remove(toRemove.getWeakID());
    	 }
    	 // Rebind each weak ID to the new object, since updated entries replaced equal old ones.
    	 for (WorklistEntry toUpdate : rs.getUpdateEntries()) {
    		 fOrdersByWeakID.put(toUpdate.getWeakID(), toUpdate);
    	 }
    	 // Arrays.asList is fixed-size, so it is copied into an ArrayList before mocks are
    	 // appended.
    	 List<WorklistEntry> modRemoveEntriesList = new ArrayList<WorklistEntry>(Arrays.asList(rs.getRemoveEntries()));
    	 for (WorklistEntry toAdd : rs.getAddEntries()) {
    		 // The lookup must come before the put below, so it finds the entry that previously
    		 // held this weak ID. A non-mock entry found here stays in its order; only its weak-ID
    		 // mapping is overwritten.
    		 WorklistEntry existingEntry = fOrdersByWeakID.get(toAdd.getWeakID());
    		 if (existingEntry != null && existingEntry.isMock()) {
    			 HashSet<WorklistEntry> hashSet = fOrders.get(existingEntry.getOrderID());
    			 if (hashSet != null) {
    				 hashSet.remove(existingEntry);
    				 // Drop emptied groups so the iterator and the counts never see an order with
    				 // no entries.
    				 if (hashSet.isEmpty()) fOrders.remove(existingEntry.getOrderID());
    			 }
    			 modRemoveEntriesList.add(existingEntry);
    		 }
    		 fOrdersByWeakID.put(toAdd.getWeakID(), toAdd);
    	 }
    	 rs.setRemoveEntries(modRemoveEntriesList.toArray(new WorklistEntry[modRemoveEntriesList.size()]));
     }

} /* WorklistData */
