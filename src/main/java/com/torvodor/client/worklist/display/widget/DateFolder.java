package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.utilities.WeakReferenceLinkedList;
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
import com.torvodor.viewer.synth.preferences.WorklistBaseColor;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/** A folder that holds the status groups for one date. */
/*package*/ class DateFolder extends JPanel implements ClosingObservable, OpeningObservable {

   private static final long serialVersionUID = -1849862677453544954L;

   /** Text in Tab */
   private final JLabel                    fTabJLabel;

   private Dimension fTabDimensions;

   /** If opened or closed */
   private volatile boolean                fIsOpen;

   /** WeakReferenceLinkedList of ClosingObservers */
   private WeakReferenceLinkedList<ClosingObserver> itsClosingObservers = new WeakReferenceLinkedList<ClosingObserver>();

   /** Date in Long */
   private long                            fLongDate;

   /** List of CollapsibleStatusGroup elements */
   private final LinkedList<CollapsibleStatusGroup> fCollapsibleStatusGroups;

   /** List of tabs */
   private CollapsibleStatusGroupList               fCollapsibleStatusGroupList;



   /** Organizes priority of types */
   private PriorityMap                     fPriorityMap;

   /** Organizes attributes of status titles on folder tabs */
   private StatusMap                       fStatusMap;

   /** Organizes column data */
   private ColumnMap                       fColumnMap;

   /** Keeps track of sort column indices */
   private int[]                           fSortColumnIndexes;

   private boolean isGroupAscending;
   private boolean isGroupItemsAscending;

   /** The row background color */
   private WorklistBaseColor.WorklistColorProperty                 itsWorklistColorProperty;

   /** Colored background property for the table */
   private WorklistBaseColor.WorklistOwnColorProperty                  fIsShowingColoredBackgroundInTable;

   private WorklistDisplay itsDisplay;

   private final int primaryDimensionID;
   
   private int itsBlockID;

   /**
    * Primary status dimension used when the display gives none.
    */
   private static int DEFAULT_DIMENSION_ID = 0;


   /** Constructor **/
   public DateFolder(final WorklistDisplay theDisplay, String tabText, long date, ColumnMap cm, PriorityMap priorityMap, StatusMap statusMap, boolean isGroupAsc, int[] sortColumnIndexes, boolean isGroupItemsAsc,WorklistBaseColor.WorklistColorProperty theWorklistColorProperty, WorklistBaseColor.WorklistOwnColorProperty showColoredBackgroundInTable, final int theBlockID) {
      // JPanel's constructor runs updateUI, which may call the overridden setFont and
      // setForeground before fTabJLabel is assigned. That is why those overrides check fTabJLabel
      // for null even though it is final.
      super(new BorderLayout(0,0));
      setOpaque(false);

      fLongDate = date;

      // Initialize list of tabs
      fCollapsibleStatusGroups = new LinkedList<CollapsibleStatusGroup>();
      itsBlockID = theBlockID;

      // With no scheme, or an empty one, the "light" keys are used. The
      // WD.color.folder.<scheme>.background and .foreground entries must hold values Color.decode
      // accepts, or construction fails.
      String colorScheme = UIManager.getDefaults().getString("worklistColorScheme");
      if(colorScheme==null || colorScheme.length() == 0) {
         colorScheme = "light";
      }

      // Set background color
      String aPropertyValue = "WD.color.folder."+colorScheme+".background";
      aPropertyValue = UIManager.getDefaults().getString(aPropertyValue);
      setBackground(Color.decode(aPropertyValue));

      // Set the content of the tab
      fTabJLabel = new JLabel();
      fTabJLabel.setHorizontalAlignment(JLabel.LEFT);
      fTabJLabel.setOpaque(false);
      // Set foreground color
      aPropertyValue = "WD.color.folder."+colorScheme+".foreground";
      aPropertyValue = UIManager.getDefaults().getString(aPropertyValue);
      fTabJLabel.setForeground(Color.decode(aPropertyValue));
      fTabJLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
      fTabJLabel.addMouseListener(new MouseAdapter(){
         public void mouseClicked(MouseEvent e) {
            // If in icon
            Point p = e.getPoint();
            // Only a click inside the 16x16 icon area at the label's top-left corner toggles the
            // folder. Clicks elsewhere on the label are ignored.
            if (p.getX() >= 0 && p.getX() < 16 && p.getY() >= 0 && p.getY() < 16)
               {
               // The list may still be null while the label exists, because it is created last in
               // the constructor.
               if (fIsOpen)
                  {
            	  // Notify the CollapsibleStatusGroupList
            	  if(fCollapsibleStatusGroupList!=null){
            	     // Closing passes true to toggle and opening passes false.
            	     fCollapsibleStatusGroupList.toggle(true);
            	  }

                  // Change tab
                  fTabJLabel.setIcon(WorklistDisplay.RIGHTICON);
                  fIsOpen = false;

                  // Notify any closing observers
                  fireClosingNotification();
                  }
               else
                  {
                       // Notify the CollapsibleStatusGroupList
                       if(fCollapsibleStatusGroupList!=null){
                          fCollapsibleStatusGroupList.toggle(false);
                       }
                          // Change the icon to open
                          fTabJLabel.setIcon(WorklistDisplay.DOWNICON);
                          fIsOpen = true;

                          // Notify any opening observers
                          itsDisplay.fireOpeningNotification(DateFolder.this);
                  }
               }
         }
      });

      fPriorityMap = priorityMap;
      fStatusMap = statusMap;
      fColumnMap = cm;
      isGroupAscending = isGroupAsc;
      isGroupItemsAscending = isGroupItemsAsc;
      itsWorklistColorProperty = theWorklistColorProperty;
      fIsShowingColoredBackgroundInTable = showColoredBackgroundInTable;
      fSortColumnIndexes = sortColumnIndexes;
      itsDisplay = theDisplay;

      // Without a display or display info, entries are grouped by dimension 0.
      if(theDisplay != null
            && theDisplay.getDisplayInfo() != null)
      {
            primaryDimensionID = theDisplay.getDisplayInfo().getPrimaryStatusDimensionId();
      }
      else
      {
            primaryDimensionID = DEFAULT_DIMENSION_ID;
      }



      // Label ------------------------------------------
      fTabJLabel.setText("");
      fTabJLabel.setName("jLabel_ExamFolderToggle");
      fTabJLabel.setIcon(WorklistDisplay.DOWNICON);

      // Font
      aPropertyValue = "WD.font.folder";
      aPropertyValue = UIManager.getDefaults().getString(aPropertyValue);
      fTabJLabel.setFont(Font.decode(aPropertyValue));
      // Size
      try{
         // If the size cannot be computed, a 0x0 size is used so construction still completes.
         fTabDimensions = WorklistDisplay.computeMaximumDimension(fTabJLabel);
      }catch(Exception anException){
         anException.printStackTrace();
         fTabDimensions = new Dimension(0,0);
      }
      fTabJLabel.setPreferredSize(fTabDimensions);

      // Panel for patient hidden field
      final JPanel aPatientHiddenPanel = WidgetFactory.getInstance().getJPanel(new FlowLayout(FlowLayout.LEADING));
      JLabel aDateValueLabel = WidgetFactory.getInstance().getJLabel(tabText);

      // Font
      aDateValueLabel.setFont(Font.decode(aPropertyValue));

      aPatientHiddenPanel.add(fTabJLabel);
      aPatientHiddenPanel.add(aDateValueLabel);

      aPatientHiddenPanel.addMouseListener(new MouseAdapter(){
         // Pressing anywhere on the header panel notifies the display of an edit-mode change.
         public void mousePressed(MouseEvent theMouseEvent) {
            if(itsDisplay != null)
               itsDisplay.notifyEditModeChanged();
         }
      });

      add(aPatientHiddenPanel, BorderLayout.NORTH);
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      
      // Starts open, matching the DOWNICON set on the label above.
      fIsOpen = true;

       // Create the container where the status group pane for the date folder goes
            fCollapsibleStatusGroupList = new CollapsibleStatusGroupList(theDisplay, this.isGroupAscending);
            add(fCollapsibleStatusGroupList, BorderLayout.WEST);

   } // constructor


   public final long getLongDate() {
      return fLongDate;
   }

   /** Add a status group pane for this date */
   private void addCollapsibleStatusGroup(int theIndex, CollapsibleStatusGroup theCollapsibleStatusGroup){
      // Remember the tab and pane
      fCollapsibleStatusGroupList.add(theCollapsibleStatusGroup, theIndex);

      // Structural changes, the insertion scan, getWorklistEntries and removeAllWorklistEntries
      // hold this lock. The other loops over the list do not take it.
      synchronized(fCollapsibleStatusGroups)
         {
         fCollapsibleStatusGroups.add(theIndex, theCollapsibleStatusGroup);
         }
   } // addCollapsibleStatusGroup


   /** Sets the preferred size of the tab. */
   public void setTabPreferredSize(Dimension theSize) {
      if(fTabJLabel != null){
         fTabJLabel.setPreferredSize(theSize);
      }
   }

  /** Gets the preferred size of the tab. */
   public Dimension getTabPreferredSize() {
      if(fTabJLabel != null){
         return(fTabJLabel.getPreferredSize()) ;
      }else
         return null;
   }

   /** Gets the dimensions of the tab. */
   public Dimension getTabDimensions(){
      return fTabDimensions;
   }

   /** Change the foreground color for the entire tab pane */
   public void setForeground(Color c) {
      super.setForeground(c);
      // Do the actual work
      if (fTabJLabel != null)
         fTabJLabel.setForeground(c);
   } // setForeground

   /** Change the font for the entire tab pane. */
   public void setFont(Font f) {

      super.setFont(f);
      // Do the actual work
      // Set font
      if (fTabJLabel != null){
         fTabJLabel.setFont(f);
         try{
            // A font change alters the label's maximum size, so the tab dimensions are recomputed.
            // They fall back to 0x0 on failure.
            fTabDimensions = WorklistDisplay.computeMaximumDimension(fTabJLabel);
         }catch(Exception anException){
            anException.printStackTrace();
            fTabDimensions = new Dimension(0,0);
         }
         fTabJLabel.setPreferredSize(fTabDimensions);
      }

   } // setFont


   public boolean isOpen() {
      return fIsOpen;
   } // isOpen

   /*******************************************************************************************************/
   /*                      ClosingObservable                                                                */
   /*******************************************************************************************************/
      public void registerClosingObserver(ClosingObserver theObserver) {
         itsClosingObservers.add(theObserver);
      } // registerClosingObserver

      public void unregisterClosingObserver(ClosingObserver theObserver) {
         itsClosingObservers.remove(theObserver);
      } // unregisterClosingObserver

      private void fireClosingNotification() {
         // Observers are notified after fIsOpen is already false, so isClosed() reports true
         // during the callback.
         Iterator<ClosingObserver> anIterator = itsClosingObservers.getReferents().iterator();
         while (anIterator.hasNext())
            anIterator.next().notifyClosing(this);
         // While the column header is being edited, the display is told to recompute its component
         // size with -1.
         if (itsDisplay != null && itsDisplay.isColumnHeaderInEditMode())
             itsDisplay.notifyComponentSize(-1);
      } // fireClosingNotification

      public boolean isClosed() {
         return !fIsOpen;
      }

   /*******************************************************************************************************/
   /*                      OpeningObservable                                                                */
   /*******************************************************************************************************/
   @Override
   public void registerOpeningObserver(OpeningObserver theObserver) {
  }

   @Override
   public void unregisterOpeningObserver(OpeningObserver theObserver) {

   }

   /*******************************************************************************************************/
   /*                      Other maintenance methods                                                      */
   /*******************************************************************************************************/

   /** Refreshes all widgets on the tabs */
   /*package*/ void refreshView(){
      for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups)
         aGroup.refresh();
   } // refreshView

   /** Re-sorts all widgets on the tabs */
   /*package*/ void reSortView(){
      for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups)
         aGroup.reSort();
   } // reSortView

   /** Get the list of WorklistEntries for this folder */
   /*package*/ void getWorklistEntries(LinkedHashMap<ExamKey, WorklistEntry> theDestinationList){
      // For each CollapsibleStatusGroup, adds the associated WorklistEntries for it.
      synchronized(fCollapsibleStatusGroups)
         {
         for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups)
            aGroup.getWorklistEntries(theDestinationList);
         }
   } // getWorklistEntries

   /** Get the list of displayed WorklistEntries for this folder */
   /*package*/ void getViewEntries(List<WorklistEntry> theDestinationList){
      // For each CollapsibleStatusGroup, adds the associated Displayed WorklistEntries for it.
      for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups)
         aGroup.getViewEntries(theDestinationList);
   } // getViewEntries



   public int getShownEntryCount(){
      int aResult = 0;
      for (CollapsibleStatusGroup group : fCollapsibleStatusGroups)
      {
         aResult += group.getShownEntryCount() ;
      }
      return aResult ;
   }

   /** Retrieve the widget hierarchy for this entry */
   /*package*/ WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy(WorklistEntry theEntry){
      // Go through each collapsible status group pane
      WorklistEntryWidgetHierarchy aResult = null;

      // A closed folder never yields a hierarchy, even if it holds the entry.
      if(this.isOpen())
      {
         for (CollapsibleStatusGroup collapsibleStatusGroup : fCollapsibleStatusGroups)
         {
            aResult = collapsibleStatusGroup.getWorklistEntryWidgetHierarchy(theEntry);
            if(aResult != null)
            {
               // The folder is registered on the hierarchy so that whoever holds it can observe
               // this folder closing. Only the first group that knows the entry is used.
               aResult.addClosingObservable(this);
               break;
            }
         }
      }

      return aResult;
   } // getWorklistEntryWidgetHierarchy

   /** Retrieve the first cacheable entry from the groups that are not collapsed */
   /*package*/ WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry(Set<String> theQualifyingStatuses){
      // Go through each collapsible status group pane
      WorklistEntryWidgetHierarchy aResult = null;

      if(this.isOpen())
      {
         for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups){
                 // Collapsed groups are skipped, so their entries are never returned as cacheable.
                 if(aGroup.isCollapsed())
                     continue;
            aResult = aGroup.getFirstCacheableWorklistEntry(theQualifyingStatuses);
            if(aResult != null){
                       // Returns the first match in group display order.
                       aResult.addClosingObservable(this);
                       return aResult;
               }
         }
      }

      return aResult;
   } // getFirstCacheableWorklistEntry


   /** Add this entry to the folders */
   public void addWorklistEntry(WorklistEntry theEntry){
     // Determine which status group pane to add the new entry to if one already exists
     int anInsertionIndex = 0;
     // The group is chosen by the entry's status in the primary dimension, which is fixed when the
     // folder is built.
     String anInsertStatus = theEntry.getStatusByDimId(primaryDimensionID);
     int anInsertDisplayOrder = fStatusMap.getDisplayOrder(anInsertStatus);

     CollapsibleStatusGroup anInsertionPointStatusGroup = null;
     int anInsertionPointDisplayOrder = -1;

     synchronized(fCollapsibleStatusGroups)
        {
        for (Iterator<CollapsibleStatusGroup> anIterator = fCollapsibleStatusGroups.iterator(); anIterator.hasNext(); )
           {
           anInsertionPointStatusGroup = anIterator.next();
           anInsertionPointDisplayOrder = fStatusMap.getDisplayOrder(anInsertionPointStatusGroup.getStatus());

           // Stop at the first group whose display order is not less than the new entry's order
           // (ascending) or not greater than it (descending). anInsertionIndex counts the groups
           // passed. For example, ascending with existing orders 1, 3, 5 and a new order of 4: the
           // loop stops at 5 with index 2.
           if (isGroupAscending && anInsertDisplayOrder <= anInsertionPointDisplayOrder)
              break;
           else if (!isGroupAscending && anInsertDisplayOrder >= anInsertionPointDisplayOrder)
              break;

           anInsertionIndex++;
           }
         }

         // An equal display order means the status group already exists and gets the entry.
         // Otherwise a new group goes in at anInsertionIndex (1, 3, 4, 5 in the example). If the
         // loop ran to the end without breaking, the last group's order is not equal, so a new
         // group is appended at index size().
         if(anInsertionPointStatusGroup != null && anInsertDisplayOrder == anInsertionPointDisplayOrder)
            // Add entry to the existing status group panel
            anInsertionPointStatusGroup.addWorklistEntries(new WorklistEntry[] {theEntry});
         else{
            // Create the new CollapsibleStatusGroup
            anInsertionPointStatusGroup = createCollapsibleStatusGroup(anInsertStatus, theEntry.isGroupClosed());
            anInsertionPointStatusGroup.setName("jPanel_InsertionPointStatusGroup");

            // Add the WorklistEntry
            anInsertionPointStatusGroup.addWorklistEntries(new WorklistEntry[] {theEntry});

            // Add the status group pane to the date folder
            addCollapsibleStatusGroup(anInsertionIndex, anInsertionPointStatusGroup);
         }
      } // addWorklistEntry

      /** Create the new CollapsibleStatusGroup **/
      private CollapsibleStatusGroup createCollapsibleStatusGroup(String theStatus, boolean isClosed){

         // A group starts hidden when the entry's group is closed or when its status is hidden by
         // default.
         boolean isHidden = isClosed || fStatusMap.isHiddenByDefault(theStatus);

         return new CollapsibleStatusGroup(isHidden, theStatus, itsDisplay, fColumnMap, fPriorityMap, fStatusMap, fSortColumnIndexes, this.isGroupItemsAscending, itsWorklistColorProperty, fIsShowingColoredBackgroundInTable,itsBlockID);
      } // createCollapsibleStatusGroup


      /** Removes the entries in theWorklistEntries from the date folder. */
      public List<WorklistEntry> removeWorklistEntries(WorklistEntry[] theEntries){
         // For each status group pane, remove entries if they exist there.
         Iterator<CollapsibleStatusGroup> anIterator = fCollapsibleStatusGroups.iterator();
         List<WorklistEntry> aResult = new ArrayList<WorklistEntry>();

         while (anIterator.hasNext()){
            CollapsibleStatusGroup aStatusGroup = anIterator.next();
            // Every group is visited, because an entry may sit in any group. Groups are left in
            // place even when emptied, so isEmpty stays false.
            List<WorklistEntry> aRemovedList = aStatusGroup.removeWorklistEntries(theEntries);
            aResult.addAll(aRemovedList);
         }
         // The removed entries are concatenated in group order.
         return aResult;
      } // removeWorklistEntries



      /** Removes all entries from the date folder */
      /*package*/ void removeAllWorklistEntries() {
         synchronized(fCollapsibleStatusGroups){
            // For each status group pane, remove entries
            for (Iterator<CollapsibleStatusGroup> anIterator = fCollapsibleStatusGroups.iterator(); anIterator.hasNext(); )
               {
               CollapsibleStatusGroup aStatusGroup = anIterator.next();
               // Each group's entries are removed before cleanUp. The group is then dropped from
               // the list while the lock is still held.
               aStatusGroup.removeAllWorklistEntries();
               aStatusGroup.cleanUp();
               anIterator.remove();
               }
         }
         // The visual list is cleared only after the backing list is empty.
         fCollapsibleStatusGroupList.removeAll();
      } // removeAllWorklistEntries


      /** Sets the indexes of columns to sort on and sort ascending indicator */
      /*package*/ void setSortColumnIndexes(int[] theIndices, boolean theOrderIsAscending) {

            // Negative indexes are skipped. The first index that is a status column re-sorts the
            // group order once.
            for(int theIndice : theIndices)
           {
           if (theIndice >= 0 && fColumnMap.isStatusColumn(theIndice)) {
              fCollapsibleStatusGroupList.sortStatusGroupDisplay(theOrderIsAscending);
              break;
              }
            }

         // Every group re-sorts its own rows, whether or not the group order changed.
         for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups)
            aGroup.setSortColumnIndexes(theIndices, theOrderIsAscending);

      } // setSortColumnIndexes

      /*========================================================================*/
      /** Returns true if it contains no status groups.
      /*========================================================================*/
      public boolean isEmpty()
        {
          // Only removeAllWorklistEntries removes groups. A folder whose entries were removed one
          // by one still counts as non-empty.
          return(fCollapsibleStatusGroups.isEmpty()) ;
        } // isEmpty

      /*========================================================================*/
      /** Update the number of images for a Worklist entry for all of its
      /*  StatusGroup(s)
      /*========================================================================*/
      /*package*/ final void updateCachedImageCountByStudyInstanceUID(String theStudyInstanceUID, int theCount){
         for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups){
              aGroup.updateCachedImageCountByStudyInstanceUID(theStudyInstanceUID, theCount);
      }
      } // updateCachedImageCountByStudyInstanceUID

      /*========================================================================*/
      /*                          Prior Study methods                           */
      /*========================================================================*/

      /** Show prior studies for this entry */
      /*package*/ final boolean showPriors(String theID){
         boolean result = false;
         // Stops at the first group that reports handling the ID.
         for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups){
                 boolean aResult = aGroup.showPriors(theID);
            if(aResult){
                 result = true;
                 break;
            }
         }
             return result;
      } // showPriors

      /** Hide prior studies for this ID */
      /*package*/ final boolean hidePriors(String theID){
         boolean result = false;
         // Stops at the first group that reports handling the ID.
         for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups){
             boolean aResult = aGroup.hidePriors(theID);
                if(aResult){
                    result = true;
                    break;
                }
         }
         return result;
      } // hidePriors

      final boolean contains(final WorklistTableModel theWorklistTableModel){
         boolean contains = false;

         for(final CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups)
         {
             // Compares models by identity, not by equals.
             if(aGroup.getWorklistTableModel() == theWorklistTableModel){
                contains = true;
                break;
             }
         }

         return contains;
      } // contains

      final boolean contains(final WorklistEntry theWorklistEntry){
         boolean contains = false;

         for(final CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups)
         {
             WorklistTableModel aWorklistTableModel = aGroup.getWorklistTableModel() ;
             // Matches by entry ID, so a different WorklistEntry object with the same ID counts as
             // contained.
             if(aWorklistTableModel.getWorklistEntryByID(theWorklistEntry.getID())!= null){
                contains = true;
                break;
             }
         }

         return contains;
      } // contains

                /** Refresh due-in time and due-in color for all CollapsibleStatusElement */
                public void refreshDueInTimeAndColor(){
                     // For each CollapsibleStatusGroup, refresh
                     if(fCollapsibleStatusGroups != null){
                             for (CollapsibleStatusGroup aCollapsibleStatusElement : fCollapsibleStatusGroups){
                                     aCollapsibleStatusElement.refreshDueInTimeAndColor() ;
                             } // CollapsibleStatusGroup
                     }
                }

                void cleanup() {
               for (CollapsibleStatusGroup aGroup : fCollapsibleStatusGroups)
                  aGroup.cleanUp();
                } // cleanup

}  //the class
