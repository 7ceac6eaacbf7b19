/*
 * Builds a popup menu on every button press for applying foreign presentation states to the
 * studies shown in a study window. generatePopupMenu returns an item-less placeholder in jailed
 * viewer mode. It returns an empty menu for a study loaded from a file URL or for a user lacking
 * the privilege. Otherwise it groups the study window and its visible 2D series windows by study
 * instance UID, keeping other studies only if they have foreign presentations. With several
 * studies the menu gets a getGlobalNoneMenuItem entry plus one submenu per study; with only the
 * window's own study, its items go in directly.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 * Command showing a popup menu of the foreign presentation states that can be applied
 */

public class ApplyPresentationStateCommand extends HangingProtocol 
{

	private static final Logger itsLogger = Logger.getLogger(ApplyPresentationStateCommand.class);
	
	
	@Override
	public ActionListener createActionListenerWithSource(Object theRealSource)
	{
	return new ActionListener()
		{
	        @Override
			public void actionPerformed(ActionEvent theActionEvent)
	        {
	        	// The listener requires the event source to be a JButton; any other source throws
	        	// a ClassCastException.
	        	JButton aButton=(JButton)theActionEvent.getSource();
	
	        	JPopupMenu aPopupMenu = generatePopupMenu(theRealSource);
	
	        	aPopupMenu.setFocusable(false);
	
	        	Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
	        	CommandMenu.aListener.setPopUpMenu(aPopupMenu);
	
	        	// Shown at a fixed y offset of 16 pixels from the button's top, not at the
	        	// button's height.
	        	aPopupMenu.show(aButton, 0, 16);
	
	        }
		};
	}

	/**
	 * Create popup menu
	 * 
	 * @param theRealSource
	 * @return
	 */
	private JPopupMenu generatePopupMenu(Object theRealSource)
	{
		StudyWindow aStudyWindow = findStudyWindow(theRealSource);
		StudyManager aStudyManager = aStudyWindow.getStudyManager();

		boolean aJailedImageViewerInUse = aStudyWindow.getStudyManager().isJailedImageViewerMode();
		if(aJailedImageViewerInUse) 
		{ 
			return new JPopupMenu("currently disabled"); 
		}
		
		assert(aStudyWindow != null);

		// is local study
		String aPrimaryStudyUid = aStudyWindow.getStudyManager().getPrimaryStudyUID();
		StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aPrimaryStudyUid);
		// A study loaded from a file URL gets no presentation-state items, even when the user has
		// the privilege.
		boolean isLocalStudy = aStudyLocator.isFileURL();

		JPopupMenu aMenu = new JPopupMenu();

		if(PreferenceManager.getInstance().hasPrivilege("vw.canviewforeignpresentation")
				&& !isLocalStudy)
		{
			addPresentationStateMenuItems(aStudyWindow, aStudyManager, aMenu);
			aMenu.addSeparator();
		}
		return aMenu;
	}

	private void addPresentationStateMenuItems(StudyWindow theStudyWindow, StudyManager theStudyManager, JPopupMenu theMenu) 
	{
		itsLogger.debug("Adding the PresentationState menu");

		// LinkedHashMap keeps insertion order, so the window's own study is always the first key
		// and other studies follow in the order their series windows are found.
		LinkedHashMap<String, List<DragAndDropWindow>> aStudySeriesWindowsMap = new LinkedHashMap<String,List<DragAndDropWindow>> ();
		if(theStudyWindow.isVisible() && theStudyWindow.getStudy() != null) 
		{
			String aStudyInstanceUID = theStudyWindow.getStudy().getStudyInstanceUID();
			List<DragAndDropWindow> aStudyWindowList = new ArrayList<DragAndDropWindow>();
			// The own study's list holds only the study window itself; series windows of the same
			// study are never added because of the UID check below.
			aStudyWindowList.add(theStudyWindow);
			aStudySeriesWindowsMap.put(aStudyInstanceUID, aStudyWindowList);

			//add the seriesWindows from this studyWindow
			DragAndDropWindow[] aWindows = theStudyWindow.getSeriesWindowManager().getWindows();
			for (DragAndDropWindow aDragAndDropWindow : aWindows)
			{
				// Add menu only when we have a 2D series for this study
				if(!(aDragAndDropWindow instanceof Series2DWindow)) { 
					continue; 
				}
				Series2DWindow aSeries2dWindow = (Series2DWindow)aDragAndDropWindow;
				Study aStudy = aSeries2dWindow.getStudy();
				if(aStudy != null) 
				{
					String anOtherStudyInstanceUID = aStudy.getStudyInstanceUID();
					StudyPresentationSteps anOtherStudySteps = theStudyManager.getStudyPresentationList(anOtherStudyInstanceUID);
					// A study counts only when its presentation steps exist and list at least one
					// foreign presentation.
					boolean isStudyHasFP = (anOtherStudySteps != null) && !(anOtherStudySteps.getForeignPresentations().isEmpty());
					// UIDs are compared ignoring case; visible windows of another study share one
					// list, e.g. two visible windows of study B give B a list of two.
					if(isStudyHasFP && 
							!aStudyInstanceUID.equalsIgnoreCase(anOtherStudyInstanceUID) && 
							aSeries2dWindow.isVisible()) 
					{
						List<DragAndDropWindow> aSeriesWindowList = aStudySeriesWindowsMap.get(anOtherStudyInstanceUID);
						if(aSeriesWindowList == null) 
						{
							aSeriesWindowList = new ArrayList<DragAndDropWindow>();
							aStudySeriesWindowsMap.put(anOtherStudyInstanceUID, aSeriesWindowList);
						}
						aSeriesWindowList.add(aSeries2dWindow);
					}
				}
			}
		} // study check

        // More than one key means at least one other study with foreign presentations is on
        // screen; each submenu is built from the first window in its study's list.
        if(aStudySeriesWindowsMap.size() > 1)
        {
            //Add Global None menu item
            List<DragAndDropWindow> anActiveStudyWindowsList = getActiveStudyWindowsList(aStudySeriesWindowsMap);
            theMenu.add(getGlobalNoneMenuItem(anActiveStudyWindowsList,theStudyManager,false));

            Set<String> aStudys = aStudySeriesWindowsMap.keySet();
            for(String anStudyInstanceUID : aStudys)
            {
                theMenu.addSeparator();
                StudySynopsis aStudySynopsis = theStudyManager.getStudySynopsis(anStudyInstanceUID);
                JMenu aStudySubMenuItem = getStudySubMenuItem(
                        aStudySeriesWindowsMap.get(anStudyInstanceUID).get(0),
                        theStudyManager,
                        aStudySynopsis,
                        anActiveStudyWindowsList, true);
                // A study whose submenu comes back null is left out of the menu.
                if(aStudySubMenuItem != null) {	theMenu.add(aStudySubMenuItem); }
            }
        }
        else if(theStudyWindow.getStudy() != null)
        {
			List<JMenuItem> aForeignPresentationMenu =  getForeignPresentationMenu(
					theStudyWindow,
					theStudyManager,
					aStudySeriesWindowsMap.get(theStudyWindow.getStudy().getStudyInstanceUID()),
					true);
				for (JMenuItem aJMenuItem : aForeignPresentationMenu) {
					theMenu.add(aJMenuItem);
				}
		}
	}
	
	@Override
	public boolean isAvailable()
	{
		// Availability depends only on the foreign-presentation privilege, the same one
		// generatePopupMenu checks before adding items.
		return PreferenceManager.getInstance().hasPrivilege("vw.canviewforeignpresentation");
	}
}
