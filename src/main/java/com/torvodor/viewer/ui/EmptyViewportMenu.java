package com.torvodor.viewer.ui;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.app.OpenStudyDialog;
import com.torvodor.viewer.command.series.PickSeriesMenu;
import com.torvodor.viewer.command.study.OpenStudy;
import com.torvodor.viewer.command.study.StudySorter;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.MenuScroller;
import com.torvodor.viewer.synth.ui.common.StudyMenuItem;

import java.awt.AWTEvent;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * EmptyViewportMenu is a menu that appears on the right-click when the
 * viewport is empty.
 */

public class EmptyViewportMenu extends MouseAdapter
{
	
	private static StudySynopsis[] EMPTY_STUDY_SYNOPSIS_ARRAY = new StudySynopsis[0];
	
	private StudyWindow m_studyWindow = null;
	private Series2DWindow m_seriesWindow = null;
    private StudyWindowManager m_studyWindowManager = null;
	
	private JPopupMenu m_rightClickPopupMenu;

	private static Logger m_logger = Logger
	.getLogger(EmptyViewportMenu.class);

	public EmptyViewportMenu(StudyWindowManager studyWindowManager)
	{
		m_studyWindowManager = studyWindowManager;
	}
	
	public EmptyViewportMenu(StudyWindow studyWindow)
	{
		m_studyWindow = studyWindow;
	}

	public EmptyViewportMenu(Series2DWindow seriesWindow)
	{
		m_seriesWindow = seriesWindow;
	}

	/**
	 * On a right-click only, the Synth look and feel is switched in while the popup is built and
	 * shown, then reset at the end. The QC editor return inside this method leaves before that
	 * reset.
	 */
	public void mousePressed(MouseEvent e)
	{
		if (SwingUtilities.isRightMouseButton(e))
		{
			LookAndFeelManager.setSynthLookAndFeel();
			
			//if the m_seriesWindow is not null then this invocation is from
			// the series window
			if ( m_seriesWindow != null )
			{
				//if the source window is contained in QC editor do not do
				//any operation
				if ( m_seriesWindow.isContainedInQcEditor() )
					return;
				
				// The popup is reused across clicks. removeAll() clears the previous click's items
				// so they do not pile up.
				if (m_rightClickPopupMenu == null)
				{
					m_rightClickPopupMenu = new JPopupMenu();
				}
				else
				{
					m_rightClickPopupMenu.removeAll();
				}

				// The study list is built for the owner of the series window's owner, which must
				// be a StudyWindow.
				addStudyListMenu(e.getSource(),
						m_rightClickPopupMenu,m_seriesWindow.getOwner().getOwner());
				
				//add the "PickSeries" Menu
				PickSeriesMenu aPickSeriesMenu = new PickSeriesMenu();
				// Only the first item returned for the series window is used. A null item is
				// skipped.
				JMenuItem aPickSeriesMenuItem = aPickSeriesMenu.getMenuItem(m_seriesWindow)[0];
				
				if ( aPickSeriesMenuItem != null) 
				{
				
					m_rightClickPopupMenu.add(aPickSeriesMenuItem);
				}
				
				// The shared CommandMenu listener is registered for toolkit mouse events and given
				// this popup before the popup is shown.
				Toolkit.getDefaultToolkit().addAWTEventListener(
						CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);

				CommandMenu.aListener.setPopUpMenu(m_rightClickPopupMenu);
				
				m_rightClickPopupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
			
			if ( m_studyWindow != null )
			{
				if ((m_rightClickPopupMenu == null)) {
					m_rightClickPopupMenu = new JPopupMenu();
				} else {
					m_rightClickPopupMenu.removeAll();
				}

				//if the invoking window is the primary window then
				// show openStudy menu Item instead of the List of Studies
				if ((m_studyWindow.getOwner().isPrimaryStudyWindow(m_studyWindow))) {
					CommandAdapter aOpenStudyCommand = new OpenStudyDialog();

					JMenuItem m_openStudyDialogMenuItem = new JMenuItem(
							"Open Study...");
					m_openStudyDialogMenuItem.addActionListener(aOpenStudyCommand
							.createActionListenerWithSource(m_studyWindow));

					m_rightClickPopupMenu.add(m_openStudyDialogMenuItem);
					
					m_rightClickPopupMenu.show(e.getComponent(), e.getX(), e.getY());
					LookAndFeelManager.resetSystemLookAndFeel();
					return;
				}

				addStudyListMenu(e.getSource(),
						m_rightClickPopupMenu,m_studyWindow);
				
				m_rightClickPopupMenu.show(e.getComponent(), e.getX(), e.getY());
			}else if (m_studyWindowManager != null) {
            	if (m_rightClickPopupMenu == null) {
                    m_rightClickPopupMenu = new JPopupMenu();
                    CommandAdapter aOpenStudyCommand = new OpenStudyDialog();

                    JMenuItem m_openStudyDialogMenuItem = new JMenuItem(
                            "Open Study...");
                    m_openStudyDialogMenuItem.addActionListener(aOpenStudyCommand
                            .createActionListenerWithSource(m_studyWindowManager));

                    m_rightClickPopupMenu.add(m_openStudyDialogMenuItem);
                    
            	}

                m_rightClickPopupMenu.show(e.getComponent(), e.getX(),
                        e.getY());
            }
			
			LookAndFeelManager.resetSystemLookAndFeel();
		}
	}
	
	/**
	 * Private method to populate study list menu
	 * 
	 * @param theSource
	 * @param thePopupMenu
	 * @param theStudyWindow
	 */
	private void addStudyListMenu(Object theSource, JPopupMenu thePopupMenu, StudyWindow theStudyWindow)
	{
		//create Pick Study Menu as a top-level menu of thePopupMenu
		JMenu m_pickStudyMenu = new JMenu("Pick Study");

		//Get the primary study UID and add to the menu
		StudyWindow studyWindow = theStudyWindow;
		StudyManager studyManager = studyWindow.getStudyManager();
		
        String primaryStudyUID = studyManager.getPrimaryStudyUID();
        String name = UIUtilities.formatStudyMenuItemDescriptor(studyManager.getStudySynopsis(primaryStudyUID));
        
        WindowModel aModel = studyManager.getWindowModel(primaryStudyUID);
        // With no window model the item has no icon.
        Icon studyIcon = aModel == null ? null : aModel.getSmallStudyIcon();
                        
        StudyMenuItem menuItem = new StudyMenuItem(name, studyIcon, primaryStudyUID,true, 
        		studyManager.getStudyLocator(primaryStudyUID).isFileURL());
        
        // Set the menu item to selected state if is the 
        // same as study associated with the window
        if ( studyWindow.getStudy()!=null )
        {
        	// The primary study UID is matched case-insensitively here, while prior items use a
        	// case-sensitive equals.
        	menuItem.setSelected(primaryStudyUID
        			.equalsIgnoreCase(studyWindow.getStudy().getStudyInstanceUID()));
        }
        
        Font menuFont = menuItem.getFont();
        Font boldFont = menuFont.deriveFont(Font.BOLD);
        menuItem.setFont(boldFont);
        
        //add action listener
        OpenStudy aOpenStudyCommand = new OpenStudy(primaryStudyUID);
        menuItem.addActionListener(aOpenStudyCommand
                .createActionListenerWithSource(theSource));
        
        m_pickStudyMenu.add(menuItem);

		// order priors chronologically instead of by unread, relevant and
		// non-relevant groups
		if (!PreferenceManager
			.getInstance()
			.getPreferenceAsBoolean("orderPriorsChronologically",
				false)) {
		// Add all unread studies added to the list of studies.
		// Studies on the unread list may also exist on the
		// related list.
		String[] aComparisonStudyList = null;

			// Unread previously added to priors list.
			aComparisonStudyList = studyManager.getAllUnreadPriors();
			// getAllUnreadPriors, getOtherRelevantPriors, getOtherNonRelevantPriors and
			// getForeignStudyInstanceUids must return arrays, not null, because length is read
			// directly. Each group gets a separator only when it is non-empty.
			if (aComparisonStudyList.length > 0) {
				m_pickStudyMenu.addSeparator();
				addPriorExamsToStudyListMenu(theSource, studyWindow,
					aComparisonStudyList, m_pickStudyMenu);
			}

			// Related previously added to priors list.
			aComparisonStudyList = studyManager.getOtherRelevantPriors();
			if (aComparisonStudyList.length > 0) {
				m_pickStudyMenu.addSeparator();
				addPriorExamsToStudyListMenu(theSource, studyWindow,
					aComparisonStudyList, m_pickStudyMenu);
			}
			// Add old priors not previously added to the priors list.
			aComparisonStudyList = studyManager
				.getOtherNonRelevantPriors();
			if (aComparisonStudyList.length > 0) {
				m_pickStudyMenu.addSeparator();
				addPriorExamsToStudyListMenu(theSource, studyWindow,
					aComparisonStudyList, m_pickStudyMenu);
			}

		// Add the Pick Study menu to the thePopupMenu
		thePopupMenu.add(m_pickStudyMenu);
		
		// Add the foreign menu items.
		aComparisonStudyList = studyManager
			.getForeignStudyInstanceUids();
		if (aComparisonStudyList.length > 0) {
			m_pickStudyMenu.addSeparator();
			addPriorExamsToStudyListMenu(theSource, studyWindow,
				aComparisonStudyList, m_pickStudyMenu);
		}
		} else {
			// In chronological mode the separator is always added, even when there are no priors
			// or foreign studies.
			m_pickStudyMenu.addSeparator();
			addPriorExamsToStudyListMenuChronologically(theSource,
				studyWindow, m_pickStudyMenu);
		}
		    
        // Add menu scroller
        MenuScroller.setScrollerFor(m_pickStudyMenu,
        	MenuScroller.scrollCountForScreen(menuItem));
        
		// The Pick Study menu may already have been added above. Adding it again moves it rather
		// than duplicating it, because Swing removes a component from its current parent before
		// adding it.
		thePopupMenu.add(m_pickStudyMenu);
	}
	
	
	/**
	 * Adds all studies in the prior list to the given menu.
	 * 
	 * @param theSource
	 * @param theStudyWindow
	 * @param theComparisonStudies
	 * @param thePickStudyMenu
	 */
	private void addPriorExamsToStudyListMenu(Object theSource,
		StudyWindow theStudyWindow, String[] theComparisonStudies,
		JMenu thePickStudyMenu) {
		if (theComparisonStudies == null)
			return;

		StudyManager studyManager = theStudyWindow.getStudyManager();

		StudySynopsis[] aStudySynopsisList = new StudySynopsis[theComparisonStudies.length];
		for (int i = 0; i < theComparisonStudies.length; i++) {
			// Every UID must resolve to a synopsis, because the loop in the overload dereferences
			// each entry.
			aStudySynopsisList[i] = studyManager
				.getStudySynopsis(theComparisonStudies[i]);
		}

		addPriorExamsToStudyListMenu(theSource, theStudyWindow,
			aStudySynopsisList, thePickStudyMenu);
	}

	/**
	 * Adds all items in the study synopsis list into the study menu.
	 * 
	 * @param theSource
	 * @param theStudyWindow
	 * @param theComparisonStudies
	 * @param thePickStudyMenu
	 */
	private void addPriorExamsToStudyListMenu(Object theSource,
		StudyWindow theStudyWindow,
		StudySynopsis[] theComparisonStudies, JMenu thePickStudyMenu) {
		StudyManager theStudyMgr = theStudyWindow.getStudyManager();		
 
		for (StudySynopsis aStudySynopsis : theComparisonStudies) {

			String studyUID = aStudySynopsis.getStudyInstanceUid();
			// The image-count check applies only to online studies when the viewer was not
			// launched locally or from CD. A study is skipped when its synopsis count is null or
			// not positive and the availability manager also reports no viewable images.
			if (!ViewerApplication.isViewerLaunchedFromLocalOrCD()) {
				if (!AvailabilityStatusManager.isOfflineStudy(studyUID)) {
					if (aStudySynopsis.getNumStudyViewImages() == null
						|| aStudySynopsis.getNumStudyViewImages() <= 0) {
						if (AvailabilityStatusManager
							.getAvailableViewableImages(studyUID) <= 0) {
							if (m_logger.isInfoEnabled()) m_logger.info(
								"Study "
									+ studyUID
									+ " does not contain any images. Skipped while adding to pick study menu.");
							continue;
						}
					}
				}
			}
			
			// filter "bad" prior studies
			if (!canAllowForProcessingStudy(aStudySynopsis, theStudyMgr)) {
				if (m_logger.isInfoEnabled())
					m_logger.info("Study "
						+ studyUID
						+ " does not contain any images. Skipped while adding to pick study menu.");
				continue;
			}

			WindowModel aModel = theStudyMgr.getWindowModel(studyUID);
			Icon studyIcon = aModel == null ? null : aModel
				.getSmallStudyIcon();
			String name = UIUtilities
				.formatStudyMenuItemDescriptor(aStudySynopsis);

			StudyMenuItem menuItem = new StudyMenuItem(name, studyIcon,
				studyUID, aStudySynopsis.isPCSMatch(), theStudyMgr
					.getStudyLocator(studyUID).isFileURL(),
				aStudySynopsis.isMPIMatch());

			if (theStudyWindow.getStudy() != null) {
				menuItem.setSelected(theStudyWindow.getStudy()
					.getStudyInstanceUID().equals(studyUID));
			}

			// add action listener
			OpenStudy aOpenStudyCommand = new OpenStudy(studyUID);
			menuItem.addActionListener(aOpenStudyCommand
				.createActionListenerWithSource(theSource));
			thePickStudyMenu.add(menuItem);
		}
	}
	
	/*
	 * Loading of for processing MG studies is disabled by default.
	 */
	private boolean canAllowForProcessingStudy(StudySynopsis studySynopsis, StudyManager theStudyMgr) {
		// With the MG preference on, every study passes. Otherwise false is returned only for an
		// online study whose modality string contains "MG", so a value like "MG\US" also counts,
		// and which holds only for-processing MG images.
		if (!PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("loadForProcessingImages", "MG", false)) {
			// Online MG studies are skipped if they contain only
			// for processing images
			if (!AvailabilityStatusManager.isOfflineStudy(studySynopsis.getStudyInstanceUid())) {
				String modality = studySynopsis.getModality();
				if (modality != null && modality.contains("MG")) {
					boolean isForProcessingStudy = theStudyMgr.studyContainsOnlyForProcessingMGImages(studySynopsis.getStudyInstanceUid());
					if (isForProcessingStudy) {
						return false;
					}
				}
			}
		}		
		
		return true;
	}
	
	/**
	 * Adds the prior and foreign exams to the study menu, sorted with
	 * StudySorter.
	 * 
	 * @param theSource
	 * @param theStudyWindow
	 * @param theTopLevelMenu
	 */
	private void addPriorExamsToStudyListMenuChronologically(
		Object theSource, StudyWindow theStudyWindow,
		JMenu theTopLevelMenu) {

		StudyManager studyManager = theStudyWindow.getStudyManager();

		// Get current priors and foreign studies
		String[] aPriorsList = studyManager
			.getPriorsStudyInstanceUids();
		// A null array counts as empty.
		int aNumPriors = aPriorsList == null ? 0 : aPriorsList.length;
		String[] aForeignStudyList = studyManager
			.getForeignStudyInstanceUids();
		int aNumForeignStudies = aForeignStudyList == null ? 0
			: aForeignStudyList.length;

		// Create a list a studies to hold all of these things
		List<StudySynopsis> aStudySynopsisList = new ArrayList<StudySynopsis>(
			aNumPriors + aNumForeignStudies);

		if (aNumPriors + aNumForeignStudies > 0) {
			// Add all of the prior synopses
			if (aPriorsList != null) {
				for (String aPriorStudy : aPriorsList) {
					// UIDs for which filterPrior returns true are left out. Priors and foreign
					// studies are merged into one list before StudySorter orders them.
					if (!studyManager.filterPrior(aPriorStudy))
						aStudySynopsisList
							.add(studyManager.getStudySynopsis(aPriorStudy));
				}
			}

			// Then add all of the foreign exams.
			if (aForeignStudyList != null) {
				for (String aForeignStudy : aForeignStudyList) {
					if (!studyManager.filterPrior(aForeignStudy))
						aStudySynopsisList
							.add(studyManager.getStudySynopsis(aForeignStudy));
				}
			}

			// Then sort them.
			Collections.sort(aStudySynopsisList, new StudySorter());

			addPriorExamsToStudyListMenu(theSource, theStudyWindow,
				aStudySynopsisList.toArray(EMPTY_STUDY_SYNOPSIS_ARRAY),
				theTopLevelMenu);
		}
	}

}
