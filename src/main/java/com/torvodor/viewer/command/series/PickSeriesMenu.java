/*
 * Builds a "Pick Series" menu with one submenu per study and, in each submenu, one item per image
 * set that opens that set in the series window. The primary study comes first and is shown in
 * bold. Prior and foreign studies are added only when the user holds the series-level comparison
 * privilege. In that case they appear either as one chronologically sorted group or as four
 * groups, each preceded by a separator. Subclasses can change the title, filter image sets and
 * choose the command an item runs through the three protected hooks at the end.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.study.StudySorter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.MenuScroller;
import com.torvodor.viewer.synth.ui.common.SeriesMenu;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.PriorSearcher;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Builds the Series menu listing the image sets of the primary study and its priors.
 * 
 */
public class PickSeriesMenu extends AbstractSeriesWindowCommandAdapter {

   /**
    * Passed to List.toArray only to give the result its StudySynopsis[] type; an empty array makes
    * toArray allocate one of the right size.
    */
   private static StudySynopsis[] EMPTY_STUDY_SYNOPSIS_ARRAY = new StudySynopsis[0];

   // array used to output the menu item. There should be only one element.
   @Override
   public JMenuItem[] getMenuItem(Object theSource) {
      // createMenu fills slot 0 of this one-element array, and the same array is returned as the
      // menu item result.
      final JMenu[] aTopLevelMenu = new JMenu[1];
      createMenu(findAbstractSeriesWindow(theSource), aTopLevelMenu);
      return aTopLevelMenu;
   }

   private void createMenu(AbstractSeriesWindow theSeriesWindow, JMenu[] theTopLevelMenu) {
      theTopLevelMenu[0] = new JMenu(getTopLevelMenuText());
      
      StudyManager aStudyManager = theSeriesWindow.getStudyManager();
      // The primary study is added before any separator, so its submenu, if it has image sets,
      // becomes item 0 of the top-level menu.
      StudySynopsis aPrimaryStudySynopsis = aStudyManager.getStudySynopsis(aStudyManager.getPrimaryStudyUID());
      addStudyToMenu(theSeriesWindow, aStudyManager, aPrimaryStudySynopsis, theTopLevelMenu[0]);

      if (PreferenceManager.getInstance().hasPrivilege("vw.serieslevel.comparison")) {
      	final boolean orderPriorsChronologically = PreferenceManager.getInstance().getPreferenceAsBoolean("orderPriorsChronologically", false);
      	
          // In chronological mode the priors and foreign studies are merged into one sorted group
          // behind a single separator; otherwise four groups are added in a fixed order.
          if (orderPriorsChronologically) {
             theTopLevelMenu[0].addSeparator();
             addPriorExamsToMenuChronologically(theSeriesWindow, aStudyManager, theTopLevelMenu[0]);
          }
          else {
             String[] aComparisonStudyList = aStudyManager.getAllUnreadPriors();
             // Each group gets its separator only when it has at least one study UID, so empty
             // groups add nothing.
             if (aComparisonStudyList.length > 0) {
                 theTopLevelMenu[0].addSeparator();
                 addPriorExamsToMenu(theSeriesWindow, aStudyManager, aComparisonStudyList, theTopLevelMenu[0]);
             }
   
             aComparisonStudyList = aStudyManager.getOtherRelevantPriors();
             if (aComparisonStudyList.length > 0) {
                 theTopLevelMenu[0].addSeparator();
                 addPriorExamsToMenu(theSeriesWindow, aStudyManager, aComparisonStudyList, theTopLevelMenu[0]);
             }
   
             aComparisonStudyList = aStudyManager.getOtherNonRelevantPriors();
             if (aComparisonStudyList.length > 0) {
                 theTopLevelMenu[0].addSeparator();
                 addPriorExamsToMenu(theSeriesWindow, aStudyManager, aComparisonStudyList, theTopLevelMenu[0]);
             }
             
             aComparisonStudyList = aStudyManager.getForeignStudyInstanceUids();
             if (aComparisonStudyList.length > 0) {
            	 theTopLevelMenu[0].addSeparator();
            	 addPriorExamsToMenu(theSeriesWindow, aStudyManager, aComparisonStudyList, theTopLevelMenu[0]);
             }
         }
         
         // The scroller is sized from the first item; JMenu.getItem returns null when that
         // position holds a separator instead of a menu item, which happens when the primary study
         // added no submenu.
         if (theTopLevelMenu[0].getItemCount() > 0) {
             // install a MenuScroller for the menu, if needed
             if (theTopLevelMenu[0].getItem(0) != null) {  // make sure at least 1 menu item exists
                 MenuScroller.setScrollerFor(theTopLevelMenu[0], MenuScroller.scrollCountForScreen(theTopLevelMenu[0].getItem(0)));
             }
         }
      }
   } 
   
   

   private void addPriorExamsToMenuChronologically(AbstractSeriesWindow theSeriesWindow, StudyManager theStudyManager, JMenu theTopLevelMenu) {
	   
	   final String[] aPriorsList = theStudyManager.getPriorsStudyInstanceUids();
	   final int aNumPriors = aPriorsList.length;
	   
       String[] aForeignStudyList = theStudyManager.getForeignStudyInstanceUids();
       int aNumForeignStudies = aForeignStudyList.length;
	   // The list is presized for priors plus foreign studies; the sort order comes from
	   // StudySorter.
	   List<StudySynopsis> aStudySynopsisList = new ArrayList<StudySynopsis>(aNumPriors + aNumForeignStudies);

	   if (aNumPriors + aNumForeignStudies > 0) {
		   for (String aPriorStudy : aPriorsList) {
			   aStudySynopsisList.add(theStudyManager.getStudySynopsis(aPriorStudy));
		   }
		   for (String aForeignStudy : aForeignStudyList) {
			   aStudySynopsisList.add(theStudyManager.getStudySynopsis(aForeignStudy));			   
		   }
           Collections.sort(aStudySynopsisList, new StudySorter());
		   addPriorExamsToMenu(theSeriesWindow, theStudyManager, aStudySynopsisList.toArray(EMPTY_STUDY_SYNOPSIS_ARRAY), theTopLevelMenu);
   	   }
   }
   

   private void addPriorExamsToMenu(AbstractSeriesWindow theSeriesWindow, StudyManager theStudyManager, String[] theComparisonStudies, JMenu theTopLevelMenu) {
	   // Converts the UIDs to synopses in the same order, then calls the synopsis-array overload.
	   StudySynopsis[] aStudySynopsisList = new StudySynopsis[theComparisonStudies.length];
	   for (int i=0; i<theComparisonStudies.length; i++) {
		   aStudySynopsisList[i] = theStudyManager.getStudySynopsis(theComparisonStudies[i]);
	   }
	   addPriorExamsToMenu(theSeriesWindow, theStudyManager, aStudySynopsisList, theTopLevelMenu);
   }

   private void addPriorExamsToMenu(AbstractSeriesWindow theSeriesWindow, StudyManager theStudyManager, StudySynopsis[] theComparisonStudies, JMenu theTopLevelMenu) {   	
       for (StudySynopsis aStudySynopsis : theComparisonStudies)
       {
           addStudyToMenu(theSeriesWindow, theStudyManager, aStudySynopsis, theTopLevelMenu);
       }   	
   }
   
   /**
    * Adds one study submenu; a study is skipped when both its menu text and its icon are null, or
    * when it has no raw image sets.
    */
   private void addStudyToMenu(AbstractSeriesWindow theSeriesWindow, StudyManager theStudyManager, StudySynopsis theStudySynopsis, JMenu theTopLevelMenu) {
       final String aMenuString = UIUtilities.formatStudyMenuItemDescriptor(theStudySynopsis);
       final Icon aStudyIcon = theStudyManager.getWindowModel(theStudySynopsis.getStudyInstanceUid()).getSmallStudyIcon();
       
       if (aMenuString != null || aStudyIcon != null) {
           final boolean isPrimary = theStudySynopsis.getStudyInstanceUid().equals(theStudyManager.getPrimaryStudyUID());
           boolean aStudyAvailable = true;
           // When the viewer is launched from CD, every study is treated as available; otherwise
           // PriorSearcher is asked for each study.
           if (!ViewerApplication.isViewerLaunchedFromCD()) {
           		aStudyAvailable = PriorSearcher.isStudyAvailable(theStudySynopsis.getStudyInstanceUid());
           }
           List<ImageSet> anImageSetList = theStudyManager.getImageSetsRaw(theStudySynopsis.getStudyInstanceUid());
           if (!anImageSetList.isEmpty()) {
               // For the primary study both match flags passed to SeriesMenu are forced true, so
               // the study's own PCS and MPI match values are used only for priors.
               final JMenu aStudySubMenu = new SeriesMenu(aMenuString, aStudyIcon, isPrimary ? true : theStudySynopsis.isPCSMatch(),
                       isPrimary ? true : theStudySynopsis.isMPIMatch());
               if (isPrimary) {
                   boldMenuItem(aStudySubMenu);
               }
               
               int aNumImageSets = 0;
               for (ImageSet anImageSet : anImageSetList) {
                   if (shouldImageSetBeIncluded(theSeriesWindow, anImageSet)) {
                       // The label joins "S", the image set number, a space and the description;
                       // for example, set 3 described "Axial T1" gives "S3 Axial T1".
                       JMenuItem aMenuItem = new JMenuItem("S"
                               +anImageSet.getImageSetNumber()
                               + " "
                               + anImageSet.getImageSetDescription());
                       if (isPrimary) {
                           boldMenuItem(aMenuItem);
                       }
                       CommandAdapter openSeriesCommand = getNewSeriesCommand(theSeriesWindow, anImageSet);
                       // Items of unavailable studies stay visible but are disabled and get no
                       // listener, so they cannot run the open command.
                       if (!aStudyAvailable) {
                       		aMenuItem.setEnabled(false);
                       } else {
                       		aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(openSeriesCommand,  theSeriesWindow));
                       }
                       aStudySubMenu.add(aMenuItem);
                       aNumImageSets++;
                   }
               }
               
               // If there are image sets associated with this study, add the study submenu
               if (aNumImageSets > 0) {
                   theTopLevelMenu.add(aStudySubMenu);
               }
           }
       }    	
   }
   
   private void boldMenuItem(JMenuItem theMenuItem) {
       final Font aMenuFont = theMenuItem.getFont();
       final Font aBoldFont = aMenuFont.deriveFont(Font.BOLD);
       theMenuItem.setFont(aBoldFont);
   }
   
   protected String getTopLevelMenuText() {
       return "Pick Series";
   }
   
   /**
    * Hook for subclasses; this base version includes every image set.
    */
   protected boolean shouldImageSetBeIncluded(AbstractSeriesWindow theSeriesWindow, ImageSet theImageSet) {
       return true;
   }
   /**
    * Hook for subclasses; this base version opens the chosen set with OpenSeries in the same
    * series window.
    */
   protected CommandAdapter getNewSeriesCommand(AbstractSeriesWindow theSeriesWindow, ImageSet theImageSet) {
         return new OpenSeries(theImageSet);
   }
}
