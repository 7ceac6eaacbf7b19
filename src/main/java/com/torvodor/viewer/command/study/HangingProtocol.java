/*
 * Builds the hanging-protocol context menu for a study window and attaches a command object to
 * each item. A toolbar button's listener calls generateMenu. When the requesting window does not
 * show the primary study, generateMenu switches to the first study window. It then adds sections
 * gated by user privileges and by whether the primary study's locator is a file URL: study
 * presentations, hanging protocols fetched from the exam service, foreign presentation states,
 * modality layout, rule management, step navigation and ABP map rules. The presentation-state
 * submenu groups visible windows by study instance UID and turns each study's foreign
 * presentations into checkbox items whose actions toggle selection.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.models.HangingProtocolSummary;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.hangingprotocol.HangingProtocolManager;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.command.app.HPSPSteps;
import com.torvodor.viewer.command.app.LaunchRuleManager;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.SeriesMenu;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.AWTEvent;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 * Nothing is cached between requests: each call to generateMenu or getMenuItem rebuilds the whole
 * menu from the study manager's current state, so item labels and enabled flags reflect the moment
 * the menu was opened.
 */
public class HangingProtocol extends StudyWindowCommandAdapter {
    
    private static final Logger itsLogger = Logger.getLogger(HangingProtocol.class);
    
    /**
     * Shared by every menu build to sort foreign presentations before they become checkbox items,
     * so item order does not depend on the map's iteration order.
     */
    protected static final StudyPresentationSteps.ForeignPresentationComparator itsForeignPresentationComparator = new StudyPresentationSteps.ForeignPresentationComparator();
    /**
     * Label of the checkbox items whose action clears the foreign presentation selection, both per
     * study and globally.
     */
    protected static final String NONE = "None";
    
    /**
     * theRealSource is captured so the menu is built for the window that owns the button rather
     * than for the button. The event source is cast to JButton, so this listener must only be
     * attached to buttons.
     */
    public ActionListener createActionListenerWithSource (final Object theRealSource)
    {
        return new ActionListener () 
        {
            public void actionPerformed (ActionEvent theEvent) 
            {
            	// Set before generateMenu runs because Swing components take their UI delegate
            	// from the look and feel that is current when they are created.
            	LookAndFeelManager.setSynthLookAndFeel();
                JButton aButton = (JButton)theEvent.getSource();
                JMenu aMenu = generateMenu(theRealSource);
                JPopupMenu aPopupMenu = aMenu.getPopupMenu();   
                // The popup does not take keyboard focus away from the window it is shown over.
                aPopupMenu.setFocusable(false); 
                
                // Sender in this case, is the Push Button. 
                // Adding event listener on AWTEvent level
                Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
                // The shared listener is pointed at this popup before it is shown, so the mouse
                // events it receives from the toolkit refer to the current menu.
                CommandMenu.aListener.setPopUpMenu(aPopupMenu);
                // Places the popup at the button's left edge, 16 pixels below its top.
                aPopupMenu.show(aButton, 0, 16);
            }
        };
    }
    
    /**
     * Returns a new menu on each call. findStudyWindow must return a window, or the next line
     * throws. Jailed viewer mode returns a placeholder menu that holds only a title and no items.
     */
    public JMenu generateMenu (Object theRealSource)
    {
        // if hanging protocol command is initiated from second, tool, or other StudyWindow,
        //  account for this by getting the 'real' source
        StudyWindow aStudyWindow = findStudyWindow(theRealSource);
        // This manager stays bound to the originally requested window even if aStudyWindow is
        // switched below. The protocol list, presentation list and V5 checks all read from it.
        StudyManager aStudyManager = aStudyWindow.getStudyManager();
        
        // disable when in jailed image viewer mode
        boolean aJailedImageViewerInUse = aStudyWindow.getStudyManager().isJailedImageViewerMode();
        if (aJailedImageViewerInUse) {
            return new JMenu("currently disabled");
        }
        
        // disable when not in primary study window
        if ((aStudyManager.getPrimaryStudy() == null)
                || (!aStudyManager.getPrimaryStudy().equals(aStudyWindow.getStudy())))
        {
            // A non-primary window, or a manager with no primary study, is redirected to the first
            // study window. Without a window manager there is nowhere to redirect, so only a
            // placeholder is returned.
            StudyWindowManager aStudyWindowManager = aStudyWindow.getStudyWindowManager();
            if (aStudyWindowManager == null) {
                return new JMenu("only enabled for primary study window");
            }
            aStudyWindow = aStudyWindowManager.getFirstStudyWindow();
        }
        // Checked only when assertions are enabled; otherwise a null window fails at the next
        // study-manager call.
        assert(aStudyWindow != null);
        // Reassigned so that every listener built below targets the primary window, not the window
        // the user clicked.
        theRealSource = aStudyWindow;
        
        // get the study locate of the primary window only after we've made sure
        // it is the primary window whose context menu was requested
        String aPrimaryStudyUid = aStudyWindow.getStudyManager().getPrimaryStudyUID();
        StudyLocator aStudyLocator = aStudyWindow.getStudyManager().getStudyLocator(aPrimaryStudyUid);
        // A file URL marks a local study. Most server-backed sections below are skipped for it,
        // because they need aServerUrl and the exam service.
        boolean isLocalStudy = aStudyLocator.isFileURL();
        
        // get all hanging protocols whose criteria match the primary study
        List<HangingProtocolSummary> aProtocols = aStudyManager.getHangingProtocols();
        
        // server of the primary study
        String aServerUrl = aStudyWindow.getStudyManager().getStudyLocator(aPrimaryStudyUid).getServerURL();
        
        // track whether to add separator before adding new menu items
        boolean anAddTheSeparator = false;

        // if containsV5Annotations or KeyImages turn Study Presentation off
        boolean containsV55Annotations = aStudyManager.containsV5Annotations(aStudyManager.getPrimaryStudyUID()) 
               || aStudyManager.containsV5KeyImages(aStudyManager.getPrimaryStudyUID());

        // assemble menu
        JMenu aMenu = new JMenu();

        // Use Saved Study Presentation
        if (PreferenceManager.getInstance().hasPrivilege("vw.access.study.presentation")
            && !containsV55Annotations)
        {
            // Filled by initUseStudyPresentationMenu; the submenu is added even if no step
            // qualifies and it stays empty.
            JMenu aHMenu = new JMenu("Use Study Presentation");
            initUseStudyPresentationMenu(aStudyWindow, aHMenu);
            aMenu.add(aHMenu);
            anAddTheSeparator = true;
        }
        // Create/Update Study Presentation
        if ((PreferenceManager.getInstance().hasPrivilege("vw.canviewstudypresentation")) && !isLocalStudy)
        {
            JMenuItem aMenuItem ;
            
            // The item stays visible so the user learns why creation is refused, instead of the
            // entry silently disappearing.
            if (containsV55Annotations) {
                aMenuItem = new JMenuItem("Create Study Presentation...");
                aMenuItem.addActionListener(new ActionListenerWithSource(theRealSource)
                {
                    public void actionPerformed (ActionEvent e)
                    {   
                       JOptionPane.showMessageDialog(null, "Existing Study Contains V55 Annotations or Key Images, cannot create Study Presentation.", "Error", JOptionPane.ERROR_MESSAGE);    
                    }   
                });
            } else {
            
                // A non-empty step list means a presentation already exists. The item then reads
                // Update and passes true; otherwise it reads Create and passes false.
                StudyPresentationSteps aStudyPresentationList = aStudyManager.getStudyPresentationList(aStudyManager.getPrimaryStudy().getStudyInstanceUID());
                        
                // Updating Study Presentation
                if ((aStudyPresentationList != null) && (aStudyPresentationList.size() != 0)) {
                    aMenuItem = new JMenuItem("Update Study Presentation...");
                    aMenuItem.addActionListener(new ActionListenerWithSource(new SaveStudyPresentation(true), theRealSource));
                } 
                // Creating Study Presentation for the 1st time
                else {
                    aMenuItem = new JMenuItem("Create Study Presentation...");
                    aMenuItem.addActionListener(new ActionListenerWithSource(new SaveStudyPresentation(false), theRealSource));
                }         
            }                   
            aMenu.add(aMenuItem);
            anAddTheSeparator = true;
        }
        // Closes the study presentation section and resets the flag so the next section decides
        // again.
        if (anAddTheSeparator) { aMenu.addSeparator(); anAddTheSeparator = false; }
        
        // Use Hanging Protocol / Load into 'Image' (AKA SeriesWindow) for this step of hanging protocol using NCS/matching
        if (PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol") && !isLocalStudy) {
            
            JMenu aHMenu = new JMenu("Use Hanging Protocol");
            if (aProtocols != null && aProtocols.size() > 0) {
                // One exam client is looked up per menu build, for the primary study's server, and
                // reused for every protocol in the loop.
                ExamServiceClient examClient = WebServiceClientCache.getInstance().getExamServiceClient(aStudyManager.getStudyLocator(aStudyManager.getPrimaryStudyUID()).getServerURL());
                for (int aProtocolIndex=0; aProtocolIndex < aProtocols.size(); aProtocolIndex++) {
                    HangingProtocolSummary aProtocolSum = aProtocols.get(aProtocolIndex);
                    
                    try {
                        // Each summary is resolved into a full protocol through the client, which
                        // is given the local hanging-protocols cache directory.
                        com.torvodor.viewer.remote.client.HangingProtocol aProtocol = examClient.getHangingProtocol(
                                aProtocolSum, TorvodorApplicationDirectoryLocator.getHangingProtocolsCachePathFile().getAbsolutePath());
                        
                        // The steps blob is parsed only to count steps for the label; the protocol
                        // itself, not this presentation, is handed to the action.
                        HangingProtocolPresentation aPresentation = HangingProtocolManager.createPresentation(aProtocol.getStepsBlob(), null);
                        int aTotalSteps = aPresentation.getSteps().size();
                        // if a multi-stepped Hanging Protocol, reflect that fact in protocol's menu item name
                        String anItemName = aProtocolSum.getName();
                        // Example: a protocol named Chest whose blob yields 3 steps is listed as
                        // "Chest (3 steps)"; with 1 step the name is shown unchanged.
                        if (aTotalSteps > 1) {
                            anItemName += " (" + aTotalSteps + " steps)";
                        }
                        JMenuItem anItem = new JMenuItem(anItemName);
                        aHMenu.add(anItem);
                        anItem.addActionListener(new ActionListenerWithSource(new UseHangingProtocol(aProtocol), aStudyWindow));
                        
                    } catch (Exception e) {
                        itsLogger.error("Error occured while retrieving hanging protocol.", e);
                    }
                }
            }
            // Added even when no protocols matched or all failed, leaving an empty submenu.
            aMenu.add(aHMenu);
            anAddTheSeparator = true;
        }

        
        // Save As Hanging Protocol...
        if (PreferenceManager.getInstance().hasPrivilege("vw.create.hanging.protocols") && !isLocalStudy) {
            
            // Save As is offered whenever the privilege is held and the study is remote,
            // regardless of whether a protocol is currently selected.
            JMenuItem aMenuItem = new JMenuItem("Save As Hanging Protocol...");
            aMenuItem.setEnabled(true);
            aMenuItem.addActionListener(new ActionListenerWithSource(new SaveHangingProtocol(aServerUrl), theRealSource));
            aMenu.add(aMenuItem);
            
            // Modify appears only when the selected protocol has an id. The id is read now, so the
            // action modifies the protocol selected at the time the menu was built.
            if ((aStudyWindow.getStudyManager().getSelectedHangingProtocol()!= null) && 
                    (aStudyWindow.getStudyManager().getSelectedHangingProtocol().getProtocolId() != null)) {
            
                Integer aProtocolId = aStudyWindow.getStudyManager().getSelectedHangingProtocol().getProtocolId();
                
                aMenuItem = new JMenuItem("Modify Selected Hanging Protocol...");
                aMenuItem.setEnabled(true);
                aMenuItem.addActionListener(new ActionListenerWithSource(new ModifyHangingProtocol(aServerUrl, aProtocolId), theRealSource));
                aMenu.add(aMenuItem);
            }
            anAddTheSeparator = true;
        }

        
        // Manage Hanging Protocols...
        if ((PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol")
                || PreferenceManager.getInstance().hasPrivilege("vw.create.hanging.protocols"))
                && !isLocalStudy) {

            JMenuItem aMenuItem = new JMenuItem("Manage Hanging Protocols...");
            aMenuItem.setEnabled(true);
            aMenuItem.addActionListener(new ActionListenerWithSource(new ManageHangingProtocols(aServerUrl), theRealSource));
            aMenu.add(aMenuItem);
            anAddTheSeparator = true;
        }

        if (anAddTheSeparator) {
            aMenu.addSeparator();
            anAddTheSeparator = false;
        }
        
        // Use Presentation State
        if (PreferenceManager.getInstance().hasPrivilege("vw.canviewforeignpresentation") && !isLocalStudy) {
            // Built from every visible study window, not just this one, so foreign presentations
            // of other studies can appear here.
            JMenu aHMenu = addPresentationStateMenuItems(aStudyWindow, aStudyManager);
            aMenu.add(aHMenu);
            aMenu.addSeparator();
        }

        // Use Modality Layout
        {
            // Not gated by any privilege or by isLocalStudy, so this item is present in every
            // non-placeholder menu.
            JMenuItem aMenuItem = new JMenuItem("Use Modality Layout...");
            aMenuItem.setEnabled(true);
            aMenuItem.addActionListener(new ActionListenerWithSource(new UseModalityLayout(), theRealSource));
            aMenu.add(aMenuItem);
        }
        
        aMenu.addSeparator();

        // Launch Rule Manager...
        if (PreferenceManager.getInstance().hasPrivilege("re.managerules")) {
        
            JMenuItem aMenuItem = new JMenuItem("Manage Rules...");
            aMenuItem.setEnabled(true);
            aMenuItem.addActionListener(new ActionListenerWithSource(new LaunchRuleManager(), theRealSource));
            aMenu.add(aMenuItem);
        }

        // if appropriate permission, Add Load by Matching/Series order/ Sequential order, Add Load next step and Load Previous Step
        if (PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol") && !isLocalStudy) {
        
            // The currently selected protocol drives both the three load-order items and the step
            // navigation items below; with none selected they are all disabled.
            HangingProtocolPresentation aCurrentHP = aStudyManager.getSelectedHangingProtocol();

            // Each of the three items reloads with a different matching order. They are built
            // identically apart from the label and the MatchingOrder value.
            JMenuItem aMenuItem = new JMenuItem("Load by Matching Criteria");
            if (aCurrentHP != null ) {
                aMenuItem.setEnabled(true);  
            } else {
                aMenuItem.setEnabled(false); 
            }
            aMenuItem.addActionListener(new ActionListenerWithSource
                    (new UseHangingProtocol(UseHangingProtocol.MatchingOrder.MATCHING_CRITERIA), theRealSource));
            aMenu.add(aMenuItem);
            
            
            aMenuItem = new JMenuItem("Load by Series Order");
            if (aCurrentHP != null ) {
                aMenuItem.setEnabled(true);  
            } else {
                aMenuItem.setEnabled(false);  
            }
            aMenuItem.addActionListener(new ActionListenerWithSource
                    (new UseHangingProtocol(UseHangingProtocol.MatchingOrder.SERIES_ORDER), theRealSource));
            aMenu.add(aMenuItem);
            
            
            aMenuItem = new JMenuItem("Load by Sequential Order");
            if (aCurrentHP != null ) {
                aMenuItem.setEnabled(true);  
            } else {
                aMenuItem.setEnabled(false);  
            }
            aMenuItem.addActionListener(new ActionListenerWithSource
                    (new UseHangingProtocol(UseHangingProtocol.MatchingOrder.SEQUENTIAL_ORDER), theRealSource));
            aMenu.add(aMenuItem);
            
            aMenu.addSeparator();
            
            boolean aNextStepEnabled = false;
            boolean aPrevStepEnabled = false;
            boolean aNextQuadrantEnabled = false;
            boolean aPrevQuadrantEnabled = false;
            // These flags stay false when no protocol is selected, so both navigation items below
            // are disabled.
            if (aCurrentHP != null) {
                aNextStepEnabled = aCurrentHP.hasNextStep();
                aNextQuadrantEnabled = aCurrentHP.hasNextQuadrantStep();
                aPrevStepEnabled = aCurrentHP.hasPrevStep();
                aPrevQuadrantEnabled = aCurrentHP.hasPrevQuadrantStep();
            }
            anAddTheSeparator = true;

            // Quadrant wording wins when a quadrant move exists. Example: next quadrant true and
            // next step false gives an enabled "Load Next Quadrant"; both false gives a disabled
            // "Load Next Step".
            if (aNextQuadrantEnabled) {
                aMenuItem = new JMenuItem("Load Next Quadrant");
            } else {
                aMenuItem = new JMenuItem("Load Next Step");
            }
            aMenuItem.setEnabled( aNextStepEnabled || aNextQuadrantEnabled );
            // 1 moves forward and -1 moves back; the action receives only the direction, not
            // whether a step or a quadrant was offered.
            aMenuItem.addActionListener(new ActionListenerWithSource(new UseHangingProtocol(1), theRealSource));
            aMenu.add(aMenuItem);

            if (aPrevQuadrantEnabled) {
                aMenuItem = new JMenuItem("Load Previous Quadrant");
            } else {
                aMenuItem = new JMenuItem("Load Previous Step");
            }
            aMenuItem.setEnabled( aPrevStepEnabled || aPrevQuadrantEnabled );
            aMenuItem.addActionListener(new ActionListenerWithSource(new UseHangingProtocol(-1), theRealSource));
            aMenu.add(aMenuItem);
        }

        
        // if appropriate permission, Add 'View' or 'Manage' ABP map rules
        if (PreferenceManager.getInstance().hasPrivilege("vw.view.anatomical.bodypart.rules")
            && PreferenceManager.getInstance().hasPrivilege("vw.manage.anatomical.bodypart.rules")
            && !isLocalStudy) {

            aMenu.addSeparator();
            anAddTheSeparator = false;


            JMenuItem aMenuItem = new JMenuItem("Manage ABP Map Rules...");
            aMenuItem.setEnabled(true);
            aMenuItem.addActionListener(new ActionListenerWithSource(new ManageAbpMapRules(aServerUrl), theRealSource));
            aMenu.add(aMenuItem);

        }
        // VIEW only (not allowed to manage) anatomical body part rules
        else if (PreferenceManager.getInstance().hasPrivilege("vw.view.anatomical.bodypart.rules") 
            && !PreferenceManager.getInstance().hasPrivilege("vw.manage.anatomical.bodypart.rules")
            && !isLocalStudy) {

            aMenu.addSeparator();
            anAddTheSeparator = false;

            JMenuItem aMenuItem = new JMenuItem("View ABP Map Rules...");
            aMenuItem.setEnabled(true);
            aMenuItem.addActionListener(new ActionListenerWithSource(new ManageAbpMapRules(aServerUrl), theRealSource));
            aMenu.add(aMenuItem);
        }
        
        return aMenu;	
    }
    
    /**
     * Add the items to show in the primary study's Presentation State submenu.  Each
     * other study that has foreign presentations will get an item in this menu.
     */
    private JMenu addPresentationStateMenuItems (StudyWindow theStudyWindow, StudyManager theStudyManager)
    {
        JMenu aHMenu = new JMenu("Use Presentation State");
        // Add menu items for each foreign presentation
        
        // need to know how many SeriesWindows exist for each Study before generating the study presentation submenus
        // this information is needed so that when a presentation state item is selected,
        // only those SeriesWindows in open study windows are colored
        LinkedHashMap<String, List<DragAndDropWindow>> aStudySeriesWindowsMap = new LinkedHashMap<String, List<DragAndDropWindow>>();
        
        StudyWindow [] aStudyWindows = theStudyWindow.getStudyWindowManager().getWindows();

        // if no windows exist, don't bother trying to present foreign presentation menu items
        if ( aStudyWindows == null ) {
            // No windows means no studies to group, so the submenu is returned with no items.
            return aHMenu;
        }
        // for each StudyWindow, map the Study to the SeriesWindows created for that Study
        for(StudyWindow aStudyWindow : aStudyWindows)
        {
            // if the StudyWindow isn't visible, don't include it in map
            if (!aStudyWindow.isVisible() || (aStudyWindow.getStudy() == null))
            {
                continue;
            }
            
            String aStudyInstanceUID = aStudyWindow.getStudy().getStudyInstanceUID();
            List<DragAndDropWindow> aStudyWindowList = aStudySeriesWindowsMap.get(aStudyInstanceUID);
            if (aStudyWindowList == null)
            {
                aStudyWindowList = new ArrayList<DragAndDropWindow>();
                aStudySeriesWindowsMap.put(aStudyInstanceUID, aStudyWindowList);
            }
            // The study window goes first in its own study's list; the submenu code later uses the
            // first element as that study's source window.
            aStudyWindowList.add(aStudyWindow);
            
            // A visible series window showing a different study that has foreign presentations is
            // filed under that other study's UID. Series windows showing the window's own study
            // are not added here.
            DragAndDropWindow[] aWindows = aStudyWindow.getSeriesWindowManager().getWindows();
            for(DragAndDropWindow aDragAndDropWindow : aWindows)
            {
                if(aDragAndDropWindow instanceof Series2DWindow)
                {
                    Series2DWindow aSeries2dWindow = (Series2DWindow) aDragAndDropWindow;
                    Study aStudy = aSeries2dWindow.getStudy();
                    if (aStudy != null)
                    {
                        String anOtherStudyInstanceUID = aStudy.getStudyInstanceUID();
                        StudyPresentationSteps anOtherStudySteps = theStudyManager.getStudyPresentationList(anOtherStudyInstanceUID);
                        boolean isStudyHasFP = (anOtherStudySteps != null)
                                && !anOtherStudySteps.getForeignPresentations().isEmpty();
                        // UIDs are compared ignoring case, so a series window whose study UID
                        // differs only in case counts as the same study and is not regrouped.
                        if (isStudyHasFP
                                && !aStudyInstanceUID.equalsIgnoreCase(anOtherStudyInstanceUID)
                                && aSeries2dWindow.isVisible())
                        {
                            // group it with other Study's SeriesWindows
                            List<DragAndDropWindow> aSeriesWindowList = aStudySeriesWindowsMap.get(anOtherStudyInstanceUID);
                            if (aSeriesWindowList == null)
                            {
                                aSeriesWindowList = new ArrayList<DragAndDropWindow>();
                                aStudySeriesWindowsMap.put(anOtherStudyInstanceUID, aSeriesWindowList);
                            }
                            aSeriesWindowList.add(aSeries2dWindow);
                        }

                    }
                }
            }
        }
                
        // if more than one study, add the presentation states as if they were submenus of their study (not unlike Sort menu)
        if (aStudySeriesWindowsMap.size() > 1)
        {
        	// The flattened list of every grouped window is passed to each action, so a choice
        	// applies across all visible study and series windows rather than one window.
        	List<DragAndDropWindow> anActiveStudyWindowsList = getActiveStudyWindowsList(aStudySeriesWindowsMap);
        	// add global 'None' checkbox item
        	aHMenu.add( getGlobalNoneMenuItem(anActiveStudyWindowsList, theStudyManager, false) );
	        // for each study in the map
	        for(String aStudyUID : aStudySeriesWindowsMap.keySet())
	        {
	        	aHMenu.addSeparator();
	           	// generate and add its submenu item
	            StudySynopsis aStudySynopsis = theStudyManager.getStudySynopsis(aStudyUID);
	            JMenu aStudySubMenuItem = 
	            	getStudySubMenuItem(
	            		aStudySeriesWindowsMap.get(aStudyUID).get(0), 
	            		theStudyManager, 
	            		aStudySynopsis, 
	            		anActiveStudyWindowsList,
	            		true);
	            // getStudySubMenuItem returns null when a study has neither a label nor an icon;
	            // such studies get no submenu, but their separator was already added.
	            if ( aStudySubMenuItem != null )
	            {
		           	aHMenu.add(aStudySubMenuItem);           	
	            }
	        }
        }
        // if just one study being viewed, worry only about SeriesWindows in that study only
        else
        {
        	// Single-study case: the items go directly into this submenu without a per-study
        	// level, sourced from the requesting window.
        	List<JMenuItem> aForeignPresentationMenu = getForeignPresentationMenu(
        		theStudyWindow, 
        		theStudyManager, 
        		aStudySeriesWindowsMap.get(theStudyWindow.getStudy().getStudyInstanceUID()), 
        		true);
        	for(JMenuItem aJMenuItem : aForeignPresentationMenu)
        	{
        		aHMenu.add(aJMenuItem);
        	}
        }
        return aHMenu;
    }

    
    /**
     * Concatenates the map's lists in map order; the input map is not modified.
     */
    protected List<DragAndDropWindow> getActiveStudyWindowsList(Map<String, List<DragAndDropWindow>>  theStudyWindowMap)
    {
    	List<DragAndDropWindow> aStudyWindowList = new ArrayList<DragAndDropWindow>();
    	for(List<DragAndDropWindow> aStudyWindow : theStudyWindowMap.values()){
    		aStudyWindowList.addAll(aStudyWindow);
    	}
    	return aStudyWindowList;
    }
    
    /**
     * Returns a submenu labelled and iconed from the synopsis, or null when both the label and the
     * icon are null. getWindowModel must return a model for the study's UID.
     */
    protected JMenu getStudySubMenuItem(
    		DragAndDropWindow theWindow, 
    		StudyManager theStudyManager, 
    		StudySynopsis theStudySynopsis, 
    		List<DragAndDropWindow> theStudyWindowList,
    		boolean isAppliedPresentationAtStudy)
    {
    	JMenu aStudySubMenu = null;
    	
		String aMenuString = UIUtilities.formatStudyMenuItemDescriptor(theStudySynopsis);
		
		// get the studyIcon 
		Icon aStudyIcon = theStudyManager.getWindowModel(theStudySynopsis.getStudyInstanceUid()).getSmallStudyIcon();
		
		if ((aMenuString != null) || (aStudyIcon != null))
    	{
			// The primary study is always shown with both match flags true and in bold; other
			// studies show their synopsis's own isPCSMatch and isMPIMatch values.
			boolean isPrimary = theStudySynopsis.getStudyInstanceUid().equals(theStudyManager.getPrimaryStudyUID());
			aStudySubMenu = new SeriesMenu(aMenuString, 
					aStudyIcon, 
					isPrimary ? true : theStudySynopsis.isPCSMatch(), 
					isPrimary ? true :theStudySynopsis.isMPIMatch());
			
        	if ( isPrimary )
        		boldMenuItem(aStudySubMenu);
        	List<JMenuItem> aForeignPresentationMenu = getForeignPresentationMenu(theWindow, theStudyManager, theStudyWindowList ,isAppliedPresentationAtStudy);
        	for(JMenuItem aJMenuItem : aForeignPresentationMenu)
        	{
        		aStudySubMenu.add(aJMenuItem);
        	}
    	}
    	return aStudySubMenu;
    }
    
    /**
     * The item is checked only if no window's study has any selected foreign presentation; the
     * loop stops at the first study that has one. Checked gives a null source, unchecked gives the
     * first window. Example: for windows on studies A and B where only B has a selection, the item
     * is unchecked and sourced from A's window. An empty list leaves it checked and never indexes
     * the list.
     */
    protected JCheckBoxMenuItem getGlobalNoneMenuItem(List<DragAndDropWindow> theWindowsList, final StudyManager theStudyManager, boolean isAppliedPresentationAtStudyLevel)
    {
	    JCheckBoxMenuItem aNoneCheckBoxItem = new JCheckBoxMenuItem(NONE);
	    boolean isSelected = true;
	    for(DragAndDropWindow aStudyWindow : theWindowsList)
	    {
            // getSelectedForeignPresentations must return a list, possibly empty, for each
            // window's study.
            boolean studyHasFP = !theStudyManager.getSelectedForeignPresentations(aStudyWindow.getStudy().getStudyInstanceUID()).isEmpty();
            if (studyHasFP) { isSelected = false; break;}	    	
	    }
	    DragAndDropWindow aStudyWindow = isSelected ? null : theWindowsList.get(0);
            aNoneCheckBoxItem.setState(isSelected);
            aNoneCheckBoxItem.addActionListener(
                new ActionListenerWithSource(
           	        new UseForeignPresentation(true, theWindowsList, isAppliedPresentationAtStudyLevel), 
           	        aStudyWindow));
            return aNoneCheckBoxItem;
    }
    
    /**
     * Returns a None item followed by one checkbox per foreign presentation of theWindow's study.
     * A window with no study gives an empty list, and a study without presentation steps gives
     * only None.
     */
    protected List<JMenuItem> getForeignPresentationMenu(final DragAndDropWindow theWindow, final StudyManager theStudyManager, final List<DragAndDropWindow> theStudyWindowList, boolean isAppliedPresentationAtStudyLevel)
    {
        final List<JMenuItem> aMenuItemsList = new ArrayList<JMenuItem>(3);
    	Study aStudy = theWindow.getStudy();
    	if(aStudy != null)
    	{
            final String aStudyInstanceUID = aStudy.getStudyInstanceUID();
            
            // add the none button 
            JCheckBoxMenuItem aNoneCheckBoxItem = new JCheckBoxMenuItem(NONE);
            // None is checked exactly when nothing is selected for this study.
            aNoneCheckBoxItem.setState(theStudyManager.getSelectedForeignPresentations(aStudyInstanceUID).isEmpty());
            aNoneCheckBoxItem.addActionListener(
                       new ActionListenerWithSource(
                       	new UseForeignPresentation(null, false, aStudyInstanceUID, theStudyWindowList, isAppliedPresentationAtStudyLevel), 
                       	theWindow));
            	aMenuItemsList.add(aNoneCheckBoxItem);
            
            StudyPresentationSteps aStudyPresentationSteps = theStudyManager.getStudyPresentationList(aStudyInstanceUID);
            if(aStudyPresentationSteps != null)
            {
            	// The map's values are copied into a list so they can be sorted without touching
            	// the study manager's map.
            	List<PRSeries> aForeignPresentations = new ArrayList<PRSeries>(aStudyPresentationSteps.getForeignPresentations().values());
            	
                Collections.sort(aForeignPresentations, itsForeignPresentationComparator);
            	List<PRSeries> aSelectedForeignPresentations = theStudyManager.getSelectedForeignPresentations(aStudyInstanceUID);
            	
            	final Map<String, Integer> aTextCounts = new HashMap<String, Integer>(aForeignPresentations.size()); 
            	for(final PRSeries aForeignPresentation : aForeignPresentations)
                {
            		String aMenuItemText = null; 
            		String aToolTipText = null;
                    
                    String aContentCreatorName = "";
                    // Read from the server configuration for every presentation; it chooses
                    // between the single-line label and the description-based label.
                    boolean isOrthoEnabled = PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled();

                    String aSeriesDate = "";
                    String aSeriesTime = "";
                    // (0070,0084) content creator's name, (0008,0021) series date, (0008,0031) series time
            		try {
                        aContentCreatorName = aForeignPresentation.getDICOMObject().getString(0x0070, 0x0084);
                        aSeriesDate = aForeignPresentation.getDICOMObject().getString(0x0008, 0x0021);
                        aSeriesTime = aForeignPresentation.getDICOMObject().getString(0x0008, 0x0031);
                    } catch (Exception e) {}
                    // The formatted values may be null; the single-line branch guards for that and
                    // the other branch tests them with isNullOrEmpty.
                    aSeriesDate = UIUtilities.formatDate(aSeriesDate);
                    aSeriesTime = UIUtilities.formatTime(aSeriesTime);
                    
                    // with the ortho splash screen, use single-line items
                    if (isOrthoEnabled) {

                        // Example: a formatted date D and creator C give "D C"; a null date and an
                        // empty creator trim to nothing and become "Date Unknown". The tooltip is
                        // the time alone.
                        aMenuItemText = 
                            ((aSeriesDate != null) ? aSeriesDate + " " : "") + 
                            ((aContentCreatorName != null) ? aContentCreatorName : "");
                        aMenuItemText = aMenuItemText.trim().equals("") ? "Date Unknown" : aMenuItemText.trim();
                        aToolTipText = aSeriesTime;
                    }
                    // otherwise use the description and creator, with date/time as tooltip
                    else {
                        
                        // (0070,0081) content description, falling back to (0008,103E) series description
                        try {
                            // Fallback chain: content description, then series description, then
                            // the literal GSPS when both are null or empty.
                            aMenuItemText = aForeignPresentation.getDICOMObject().getString(0x0070, 0x0081);
                            if (StringUtils.isNullOrEmpty(aMenuItemText))
                            {
                                aMenuItemText = aForeignPresentation.getDICOMObject().getString(0x0008, 0x103E);
                                if (StringUtils.isNullOrEmpty(aMenuItemText))
                                    aMenuItemText = "GSPS";
                            }
                        } catch(Exception e) { }
                        // The creator is appended only when present, so the label reads like
                        // "description created by C".
                        if (!StringUtils.isNullOrEmpty(aContentCreatorName))
                            aMenuItemText += " created by " +aContentCreatorName;
                        // Example: date only gives a tooltip of just the date; date D and time T
                        // give "D at T"; neither gives the unknown date/time text.
                        if (StringUtils.isNullOrEmpty(aSeriesDate) && StringUtils.isNullOrEmpty(aSeriesTime))
                                aToolTipText = "GSPS with unknown creation date/time";
                        else if (!StringUtils.isNullOrEmpty(aSeriesDate) && StringUtils.isNullOrEmpty(aSeriesTime))
                            aToolTipText = aSeriesDate;
                        else if (StringUtils.isNullOrEmpty(aSeriesDate) && !StringUtils.isNullOrEmpty(aSeriesTime))
                            aToolTipText = aSeriesTime;
                        else
                            aToolTipText = aSeriesDate +" at " + aSeriesTime;
                    }
                    
                    // Tallies how many presentations produce each label text within this study.
                    if(aTextCounts.containsKey(aMenuItemText))
                    {
                    	int count = aTextCounts.get(aMenuItemText);
                    	aTextCounts.put(aMenuItemText, count+1);
                    }
                    else
                    {
                    	aTextCounts.put(aMenuItemText, 1);
                    }
                    
                    JCheckBoxMenuItem aCheckBoxItem = new JCheckBoxMenuItem(aMenuItemText);
                    if (!StringUtils.isNullOrEmpty(aToolTipText))
                            aCheckBoxItem.setToolTipText(aToolTipText);
                    // Selection is decided by the selected list's contains, so it relies on how
                    // PRSeries defines equality.
                    boolean aSelected = aSelectedForeignPresentations.contains(aForeignPresentation);
                    
                    aCheckBoxItem.setState(aSelected);
                    aCheckBoxItem.addActionListener(
                           new ActionListenerWithSource(
                               new UseForeignPresentation(
                                      	aForeignPresentation, 
                                      	!aSelected, 
                                        aStudyInstanceUID, 
                                        theStudyWindowList, 
                                        isAppliedPresentationAtStudyLevel), theWindow));
                    
                    
                    aMenuItemsList.add(aCheckBoxItem);
                }
            }
    	}
	    return aMenuItemsList;
    }
    
    
    /**
     * Derives the bold face from the item's current font, so size and family are kept; the item
     * must already have a font.
     */
    protected void boldMenuItem(JMenuItem theMenuItem)
    {
        Font aMenuFont = theMenuItem.getFont() ;
        Font aBoldFont = aMenuFont.deriveFont( Font.BOLD ) ;
        theMenuItem.setFont( aBoldFont );
    }


    /**
     * Adds one item per step that has a name, a PR series description and a PR series UID. The
     * label is the step name when the description equals "Default Description", otherwise the
     * description. The step's getDescription is called unguarded, so it must not return null for
     * those steps.
     */
    protected void initUseStudyPresentationMenu(StudyWindow theStudyWindow, JMenu theMenu)  {
        
        StudyWindow aStudyWindow = theStudyWindow;
        
        if (aStudyWindow != null) {
            StudyManager aStudyManager = aStudyWindow.getStudyManager();
        
            if (aStudyManager != null) {
                Study aStudy = aStudyWindow.getStudy();
                if (aStudy != null) {
                    StudyPresentationSteps aStudyPresentationList = aStudyManager.getStudyPresentationList(aStudy.getStudyInstanceUID());
                    // A study without a presentation list leaves the menu untouched and empty.
                    if (aStudyPresentationList != null)
                    for (StudyPresentationStep aStudyPS : aStudyPresentationList.getStudyPresentationSteps()) {
                        if (aStudyPS != null && aStudyPS.getName() != null) {
                            if (aStudyPS.getPRSeriesDescription() != null && aStudyPS.getPRSeriesInstanceUID() != null) {

                                JMenuItem aMenuItem;
                                if (aStudyPS.getDescription().equals("Default Description")) {
                                    aMenuItem = new JMenuItem(aStudyPS.getName());
                                } else {    
                                    aMenuItem = new JMenuItem(aStudyPS.getDescription());
                                }
                                // The action identifies the presentation by its PR series instance
                                // UID and runs against the window passed in.
                                aMenuItem.addActionListener(new ActionListenerWithSource(new UseStudyPresentation(aStudyPS.getPRSeriesInstanceUID()), theStudyWindow));
                                theMenu.add(aMenuItem);
                            }
                        }
                    }                   
                }
            }
        }
    }
    
    /**
     * The menu from generateMenu is built fresh for each call and returned as the array's single
     * element.
     */
    public JMenuItem[] getMenuItem(Object theSource)
    {
        JMenuItem[] aMenuItems = new JMenuItem[1];
        aMenuItems[0] = generateMenu(theSource);
        return aMenuItems;
    }
    
    public void execute(Object theSource)
    {
        // intentionally left blank
    }
    
    public void actionPerformed(ActionEvent theActionEvent)
    {
        // intentionally left blank
    }
    
    /**
     * Supported only for studies whose locator is not a file URL; the image set and element index
     * are ignored. The study must have a locator.
     */
    public boolean isSupported (StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex)
    {
        boolean isLocalStudy = theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
        return (!isLocalStudy);
    }

    public boolean isAvailable()
    {
        // Any one of the three privileges makes the command available, even though some menu
        // sections require other privileges.
        boolean aUserCanViewSPorHPorABP = PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol")
                                      || PreferenceManager.getInstance().hasPrivilege("vw.access.study.presentation")
                                      || PreferenceManager.getInstance().hasPrivilege("vw.view.anatomical.bodypart.rules");
        return (aUserCanViewSPorHPorABP);
    }

    /**
     * A step widget is created only when the source is a study window manager; any other source
     * gets null and no button.
     */
    public ToolButton getCommandWidget(Object realSource) {
        StudyWindowManager aStudyWindowManager = null;
        
        if  (realSource instanceof StudyWindowManager) {
            aStudyWindowManager = (StudyWindowManager) realSource;
            return new HPSPSteps(realSource,aStudyWindowManager);
        }
        return null;
    }
}
