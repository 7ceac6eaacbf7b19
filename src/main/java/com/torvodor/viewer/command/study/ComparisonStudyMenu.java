package com.torvodor.viewer.command.study;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.ui.StudySelectionDialog;
import com.torvodor.viewer.synth.ui.common.MenuScroller;
import com.torvodor.viewer.synth.ui.common.StudyMenuItem;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.ui.WindowModel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * @description This command is able to create a "Load Comparison Study" menu
 *
 */
public class ComparisonStudyMenu extends StudyWindowCommandAdapter {
    private static Logger m_logger = Logger.getLogger(ComparisonStudyMenu.class);
    private JMenu                           m_loadComparsionStudyMenu;
    private JMenuItem                       m_closeComparisonStudyMenu;
    private Object                          m_studySource;
		
    /**
     * Read once at construction and kept within 1..1000, so later preference changes do not affect
     * this instance.
     */
    private final int maxPriors;

    /**
     *  Number of priors added to the menu so far.
     */
    private int itsNumberOfPriorExamAddedToMenu = 0;
	
    /**
     * more menu item label.
     */
    private static final String MORE_MENU = "More...";

    public ComparisonStudyMenu() {
    	// A missing site preference gives 10. A value of 0 becomes 1 and 5000 becomes 1000.
    	int max = PreferenceManager.getInstance().getSitePreferenceAsInt("maxPriorsInComparisonMenu",10);

    	if (max < 1) {
    		m_logger.warn( "Max number of priors is too low, " + max);
    		max = 1;
    	}
    	else if (max > 1000) {
    		m_logger.warn("Max number of priors too high, " + max);
    		max = 1000;
    	}

    	maxPriors = max;
    }

    /**
     * The method is used to create the "Load Comparison Study" menu.
     */
    private void createMenu (Object source) {

        // The "More..." listener reads this field when clicked, so it uses the source from the
        // latest createMenu call.
        m_studySource = source;
        StudyWindow studyWindow = findStudyWindow(source);
        StudyManager studyMgr = studyWindow.getStudyManager();
        // "Load" is used when the window shows the primary study and "Pick" otherwise. The close
        // item is hidden in every branch.
        if (studyMgr.getPrimaryStudy() != null && studyMgr.getPrimaryStudy().equals(studyWindow.getStudy())) {
            m_loadComparsionStudyMenu.setText("Load Comparison Study");
            if (studyWindow.getOwner().getLayoutModel().getNumCells() == 1) {
                m_closeComparisonStudyMenu.setVisible(false);
            } else {
                m_closeComparisonStudyMenu.setVisible(false);
            }
        } else {
            m_closeComparisonStudyMenu.setVisible(false);
            m_loadComparsionStudyMenu.setText("Pick Comparison Study");
        }
        //Update the "Load Comparison Study" menu item pane ...

        populateMenuItems(source, studyWindow, studyMgr, m_loadComparsionStudyMenu, false);
        

    }
    
    public void populateMenuItems(Object source, StudyWindow studyWindow, StudyManager studyMgr, JMenu theLoadComparsionStudyMenu, boolean isOpenStudyInRIS){
		// The counter restarts on each rebuild and is shared by all categories, so maxPriors caps
		// the whole menu, not each section.
		itsNumberOfPriorExamAddedToMenu = 0;
		PreferenceManager aPrefManager = PreferenceManager.getInstance();
    	//Update the "Load Comparison Study" menu item pane ...
    	ButtonGroup studyButtonGroup = new ButtonGroup();
    	// Cleared first so that rebuilding the same menu does not duplicate its entries.
    	theLoadComparsionStudyMenu.removeAll();
    	
    	// Add the primary study 
    	String primaryStudyUID = studyMgr.getPrimaryStudyUID();
    	// The primary study must have a window model, a synopsis and a locator here, and
    	// getPrimaryStudy must be non-null below.
    	Icon studyIcon = studyMgr.getWindowModel(primaryStudyUID).getSmallStudyIcon(); // Going to use the study window icon
    	String aMenuString = UIUtilities.formatStudyMenuItemDescriptor(studyMgr.getStudySynopsis(primaryStudyUID));
    	if (aMenuString == null){
    		aMenuString = "[Study Description Unavailable]"; //TODO Translate
    	}
    	JMenuItem studyMenuItem;
    	if(isOpenStudyInRIS) {
    		studyMenuItem = new JMenuItem(aMenuString, studyIcon);
    	}
    	else {
    		studyMenuItem= new StudyMenuItem(
    				aMenuString, studyIcon, primaryStudyUID,
    				true, // Always a PCS exam since it's in the study window
    				studyMgr.getStudyLocator(primaryStudyUID).isFileURL());
    	}
    	// Selected only when this window shows the primary study; UIDs are compared ignoring case.
    	studyMenuItem.setSelected(primaryStudyUID.equalsIgnoreCase(studyWindow.getStudy().getStudyInstanceUID()));
    	Font menuFont = studyMenuItem.getFont();
    	// Bold sets the primary study and the search-status line apart from the priors.
    	Font boldFont = menuFont.deriveFont(Font.BOLD);
    	studyMenuItem.setFont( boldFont );
        CommandAdapter openStudyCommand = null;
        String aStudyInstanceUID = studyMgr.getPrimaryStudy().getStudyInstanceUID();
        if(isOpenStudyInRIS) {
        	openStudyCommand  = new OpenStudyInRISCommand(studyMgr.getStudySynopsis(aStudyInstanceUID));
        }
        else {
        	openStudyCommand  = new OpenStudy(aStudyInstanceUID);
        }
        studyMenuItem.addActionListener(new ActionListenerWithSource(openStudyCommand, source));
        theLoadComparsionStudyMenu.add(studyMenuItem);
        // The button group keeps at most one study item selected across all sections.
        studyButtonGroup.add(studyMenuItem);

        //Add the prior search status header, if any
    	String aPriorSearchStatus = studyMgr.getWorkflowManager().getPriorSearchStatus();
    	if (!StringUtils.isNullOrEmpty(aPriorSearchStatus)) {
    		theLoadComparsionStudyMenu.addSeparator();
    		JMenuItem aPriorSearchStatusMenuItem = new JMenuItem(aPriorSearchStatus);
    		// Disabled, so the status line acts as a label and cannot be clicked.
    		aPriorSearchStatusMenuItem.setEnabled(false);
    		aPriorSearchStatusMenuItem.setFont( boldFont );
    		theLoadComparsionStudyMenu.add(aPriorSearchStatusMenuItem);
    	}
    	//Check if the priors have to be ordered chronologically
    	if (aPrefManager.getPreferenceAsBoolean("orderPriorsChronologically", false)) {
    		addPriorExamsToMenuChronologically(source, studyMgr, studyButtonGroup, theLoadComparsionStudyMenu, isOpenStudyInRIS);
    	}
    	else {
    		//Add the various supported categories ... order.
    		String[] comparisonStudies = studyMgr.getAllUnreadPriors();
    		// Null means the unread list is still being retrieved, while an empty array means
    		// there are none. The note goes after the non-relevant section and before the foreign
    		// one.
    		boolean aRetrievalInProgressNoteNeeded = comparisonStudies == null;
    		if (comparisonStudies != null && comparisonStudies.length > 0) {
    			//Add the Unread Prior Studies Category.
    			List<StudySynopsis> studySynopsisList = getStudySynopsisForComparison(studyMgr, comparisonStudies);
    			if (!studySynopsisList.isEmpty()) {
    				addComparisonStudiesToMenu(source, studyMgr, studyButtonGroup, studySynopsisList, theLoadComparsionStudyMenu, isOpenStudyInRIS);
    			}
    		}

    		// Need to reinitialize comparison studies for relevant prior.
    		comparisonStudies = studyMgr.getOtherRelevantPriors();
    		// Sections are added in this order: unread, other relevant, non-relevant, foreign.
    		// Because the limit is shared, earlier sections fill the menu first.
    		if (comparisonStudies.length > 0) {
    			//Add the other readable Prior Studies Category.
    			List<StudySynopsis> studySynopsisList = getStudySynopsisForComparison(studyMgr,comparisonStudies);
    			if (!studySynopsisList.isEmpty()) {
    				addComparisonStudiesToMenu(source, studyMgr,studyButtonGroup, studySynopsisList,theLoadComparsionStudyMenu, isOpenStudyInRIS);
    			}
    		}

    		// Need to reinitialize comparison studies for non relevant prior.
    		comparisonStudies = studyMgr.getOtherNonRelevantPriors();
    		if (comparisonStudies.length > 0) {
    			//Add the Non Relevant Prior Studies Category.
    			List<StudySynopsis> studySynopsisList = getStudySynopsisForComparison(studyMgr,comparisonStudies);
    			if (!studySynopsisList.isEmpty()) {
    				addComparisonStudiesToMenu(source, studyMgr,studyButtonGroup, studySynopsisList,theLoadComparsionStudyMenu, isOpenStudyInRIS);
    			}
    		}

    		if (aRetrievalInProgressNoteNeeded) {
    			theLoadComparsionStudyMenu.addSeparator();
    			theLoadComparsionStudyMenu.add(new JMenuItem("Comparison study list retrieval in progress..."));
    		}

    		// Need to reinitialize comparison studies for foreign studies.
    		comparisonStudies = studyMgr.getForeignStudyInstanceUids();
    		if (comparisonStudies.length > 0) {
    			//Add the Foreign Studies Category.
    			List<StudySynopsis> studySynopsisList = getStudySynopsisForComparison(studyMgr,comparisonStudies);
    			if (!studySynopsisList.isEmpty()) {
    				addComparisonStudiesToMenu(source, studyMgr,studyButtonGroup, studySynopsisList,theLoadComparsionStudyMenu, isOpenStudyInRIS);
    			}
    		}
    	}
    	
    	  //More menu item handling.
        if (itsNumberOfPriorExamAddedToMenu >= maxPriors) {
            //TODO Properly externalize.
            theLoadComparsionStudyMenu.addSeparator();
            // Shown only once the limit is reached, and the count never exceeds maxPriors. With
            // maxPriors 10, both 10 and 12 priors show 10 items plus "More...".
            JMenuItem aMenuItem = new JMenuItem(MORE_MENU);
            theLoadComparsionStudyMenu.add(aMenuItem);
            ActionListener listener = new ActionListener () {
                @Override
				public void actionPerformed (ActionEvent e) {
                    // A new, separate frame owns the selection dialog.
                    JFrame frame = new JFrame();
                    StudySelectionDialog.showDialog(frame, studyWindow, m_studySource);
                }
            };
            aMenuItem.addActionListener(listener);
        }
        // The scroll count is derived from the screen size and the primary item.
        MenuScroller.setScrollerFor(theLoadComparsionStudyMenu,
            MenuScroller.scrollCountForScreen(studyMenuItem));
    }

    /**
     * Method that builds the menu item for each exam and adds that to the load previous studies menu.
     * @param source
     * @param studyMgr
     * @param studyButtonGroup
     * @param theComparisonStudies list of comparison studies to be added to the menu.
     * @param theLoadComparsionStudyMenu menu to be added to.
     */
    private void addComparisonStudiesToMenu (Object source, StudyManager studyMgr, ButtonGroup studyButtonGroup,
    		List<StudySynopsis> theComparisonStudies, JMenu theLoadComparsionStudyMenu, boolean isOpenStudyInRIS){
        JMenuItem studyMenuItem = null;
        CommandAdapter openStudyCommand = null;
    	// Once full, later sections add neither a separator nor items.
    	if (itsNumberOfPriorExamAddedToMenu >= maxPriors) {
    		return;
    	}
    	theLoadComparsionStudyMenu.addSeparator();
    	for (StudySynopsis aStudySynopsis : theComparisonStudies) {
    		String studyInstanceUID = aStudySynopsis.getStudyInstanceUid();

    		// skip this study be as it is not available
    		if (!AvailabilityStatusManager.isOfflineStudy(studyInstanceUID) &&
    				(aStudySynopsis.getNumStudyViewImages() == null || aStudySynopsis.getNumStudyViewImages().intValue() <= 0) &&
    				AvailabilityStatusManager.getAvailableViewableImages(studyInstanceUID) <= 0){

				m_logger.info("Study " + studyInstanceUID + " does not contain any images. Skipped while adding to load comparison study menu.");
				continue;
			}
    		
    		WindowModel aModel = studyMgr.getWindowModel(studyInstanceUID);
    		Icon studyIcon = (aModel==null) ? null : aModel.getSmallStudyIcon();
    		// Studies without a window model or icon are skipped and do not count toward the
    		// limit.
    		if (studyIcon == null) continue;

    		String aMenuString = UIUtilities.formatStudyMenuItemDescriptor(aStudySynopsis);
    		if (aMenuString == null){
    			aMenuString = "[Study Description Unavailable]"; //TODO Translate
    		}
    		if(isOpenStudyInRIS) {
    			studyMenuItem = new JMenuItem(aMenuString, studyIcon);
    			openStudyCommand = new OpenStudyInRISCommand(aStudySynopsis);
    		}
    		else {
    			studyMenuItem = new StudyMenuItem(
    					aMenuString, studyIcon , studyInstanceUID,
    					aStudySynopsis.isPCSMatch(), //Indicates that this exam belongs to the patient and this is the same exam(accession number) as the one being seen in the study window.
    					studyMgr.getStudyLocator(studyInstanceUID).isFileURL(),
						aStudySynopsis.isMPIMatch()); //Indicates that the exam may belong to this patient (family member) but it has a different accession num linked to this patient
    			openStudyCommand = new OpenStudy(studyInstanceUID);
    		}
    		studyMenuItem.addActionListener(new ActionListenerWithSource(openStudyCommand, source));
    		theLoadComparsionStudyMenu.add(studyMenuItem);
    		studyButtonGroup.add(studyMenuItem);
    		StudyWindow studyWindow = findStudyWindow(source);
    		if(!isOpenStudyInRIS) {
    			// In RIS mode no item is marked as selected.
    			studyMenuItem.setSelected(studyWindow.getStudy().getStudyInstanceUID().equalsIgnoreCase(studyInstanceUID));
    		}
    		// Only studies actually added are counted, and the loop stops as soon as the limit is
    		// hit.
    		itsNumberOfPriorExamAddedToMenu++;
    		if (itsNumberOfPriorExamAddedToMenu >= maxPriors) { //Limit the number of items in the menu
    			break;
    		}
    	}
    }

    /**
     * Adds the prior exams to the menu chronologically by date.
     * @param theSource
     * @param theStudyMgr
     * @param theButtonGroup
     * @param theLoadComparsionStudyMenu
     * @param isOpenStudyInRIS
     */
    private void addPriorExamsToMenuChronologically(Object theSource, StudyManager theStudyMgr, ButtonGroup theButtonGroup, JMenu theLoadComparsionStudyMenu, boolean isOpenStudyInRIS) {
    	String[] aPriorsList = theStudyMgr.getPriorsStudyInstanceUids();
    	// A null list counts as empty.
    	int aNumPriors = (aPriorsList == null) ? 0 : aPriorsList.length;
    	String[] aForeignStudyList =  theStudyMgr.getForeignStudyInstanceUids();
    	int aNumForeignStudies = (aForeignStudyList == null) ? 0 : aForeignStudyList.length;
    	List<StudySynopsis> aStudySynopsisList = new ArrayList<StudySynopsis> (aNumPriors + aNumForeignStudies);
    	if (aNumPriors + aNumForeignStudies > 0) {
    		aStudySynopsisList.addAll(getStudySynopsisForComparison(theStudyMgr, aPriorsList));
    		aStudySynopsisList.addAll(getStudySynopsisForComparison(theStudyMgr, aForeignStudyList));
    		if (!aStudySynopsisList.isEmpty()) {
    			// Priors and foreign studies form one section under a single separator, ordered by
    			// StudySorter.
    			Collections.sort(aStudySynopsisList, new StudySorter());
    			addComparisonStudiesToMenu(theSource, theStudyMgr, theButtonGroup, aStudySynopsisList, theLoadComparsionStudyMenu, isOpenStudyInRIS);
    		}
    	}
    }

    /**
     * The getMenuItem() method is used to create the "Load/Pick Comparison Study" menu item
     * @param source Source is a Study Window
     * @return An Array of Two JMenuItems that are to be removed when the window is disposed off
     */
    @Override
	public JMenuItem[] getMenuItem(Object source){
        // Both entries stay null when offline or when a menu already exists.
        JMenuItem[] m_menuItems = new JMenuItem[2];
        try {
        //Populate the "Load Comparison Study" sub menu every time this method is called.

            if (PreferenceManager.getInstance().isOnline() &&
                    m_loadComparsionStudyMenu == null) {
                m_loadComparsionStudyMenu = new JMenu("Load Comparison Study");
                //Close comparison study menu
                m_closeComparisonStudyMenu = new JMenuItem("Close Comparison Study");
                OpenStudy openStudyCommand  = new OpenStudy(null);
                m_closeComparisonStudyMenu.addActionListener(new ActionListenerWithSource(openStudyCommand, source));  
                m_menuItems[0] = m_loadComparsionStudyMenu;
                m_menuItems[1] = m_closeComparisonStudyMenu;
                createMenu(source);
            }
        } catch (Exception ex) {
            m_logger.warn("getMenuItem: exception while building comparison menu: " + ex.toString(), ex);
            // On any failure the caller gets null instead of the array.
            return null;
        }
        // Cleared so the next call builds fresh items; the returned items belong to the caller.
        m_loadComparsionStudyMenu = null;
        m_closeComparisonStudyMenu = null;
        return m_menuItems;
    }

    /**
     * Creates a list of {@link StudySynopsis} for the input list of study instance uids.
     * @param theStudyMgr Study Manager instance.
     * @param theStudyInstanceUIDs Array of StudyInstanceUIDs. May be null.
     * @return Generated list of {@link StudySynopsis}. May return an empty list but never null.
     */
    private List<StudySynopsis> getStudySynopsisForComparison(StudyManager theStudyMgr, String[] theStudyInstanceUIDs) {
    	List<StudySynopsis> studySynopsisList = new ArrayList<StudySynopsis>();
    	if (theStudyInstanceUIDs != null) {
    		for (String studyInstanceUID : theStudyInstanceUIDs) {
    			// Studies the manager filters out are left out of the result entirely.
    			if (theStudyMgr.filterPrior(studyInstanceUID)) {
    				m_logger.info("Study " + studyInstanceUID + " skipped while adding to load comparison study menu.");
    				continue;
    			}
    			StudySynopsis studySynopsis = theStudyMgr.getStudySynopsis(studyInstanceUID);
    			studySynopsisList.add(studySynopsis);
    		}
    	}
    	return studySynopsisList;
    }
}
