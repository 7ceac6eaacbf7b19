/*
 * Builds a Swing panel that shows one worklist as a vertical stack of block panels, each keyed by
 * block ID in blockViews, under one shared column-header row and a yellow warning label. The
 * constructor sets up nested scroll panes and an updater thread pool. setDisplayInfo must be
 * called before init, because init returns early without display info and reads the action buttons
 * that setDisplayInfo builds. init runs on the event thread and does the following: it builds the
 * column and status maps, picks the sort columns, and creates either one consolidated panel or one
 * panel per block link. It can also copy study lists from a cached source display. Most other
 * methods broadcast to every block panel while holding the blockViews lock, and the view mode and
 * consolidated state are stored in and read back from the worklist preferences.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.utilities.WeakReferenceLinkedList;
import com.torvodor.client.worklist.core.data.ActionButtons;
import com.torvodor.client.worklist.core.data.ClientContext;
import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.data.FilterWorklistEntry;
import com.torvodor.client.worklist.core.data.StatusInfo;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.core.threadpool.IThreadPool;
import com.torvodor.client.worklist.core.threadpool.IThreadPoolFactory;
import com.torvodor.client.worklist.core.threadpool.QueueThreadPoolFactory;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.util.ColumnMap;
import com.torvodor.client.worklist.display.util.OpeningObservable;
import com.torvodor.client.worklist.display.util.OpeningObserver;
import com.torvodor.client.worklist.display.util.PriorityMap;
import com.torvodor.client.worklist.display.util.StatusMap;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.client.worklist.display.widget.table.WorklistTableModel;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.WorklistPreferences;
import com.torvodor.preferences.model.WorklistPreferences.WorklistPreferenceItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Also acts as the mouse listener of the outer scroll pane, and as the resize listener of the
 * editable column header.
 */
public class WorklistDisplay extends JPanel
implements OpeningObservable, MouseListener, CustomWorklistEditableColumnHeaderPanel.ColumnResizeEventListener
{
    /**
     * Extra pixels added to a caller-supplied width in notifyComponentSize; for example, a width
     * of 800 gives a preferred width of 825.
     */
    private static final int GAP_BETWEEN_SCROLLBAR_AND_EXAMLIST = 25;
    private static final long serialVersionUID = -2703234859246247338L;
    public static final int DEFAULT_SLA_TIMER_INTERVAL = 1000; // 1000ms = 1 second

	/**
	 * Expand and collapse arrow icons, loaded once when the class loads; computeMaximumDimension
	 * uses both to size a tab label.
	 */
	public static final Icon DOWNICON;
    public static final Icon RIGHTICON;
    static {
        IIconFactory iif  = ImageArrowIconFactory.getInstance();
        DOWNICON = iif.getIcon(2); // index for Down Arrow
        RIGHTICON = iif.getIcon(1); // index for Right Arrow
    }
    
    /**
     * Pixels moved per scroll-bar unit step on the outer vertical scroll bar.
     */
    public static final int UNIT_INCREMENT = 24;
    /**
     * The launcher supplies the server URL, the selected worklist ID, the status panel, the
     * dictionary and the voice-clip and ortho-link flags used below.
     */
    private final WorklistLauncher itsWorklistLauncher;

    /** Information related to display; entire tab says when Worklist tab is selected */
    private DisplayInfo fDisplayInfo;

    /** Information related to current set of statuses */
    private StatusInfo statusInfo;
    /** The headers for this display; one for each column. */
    private ColumnHeaders fColumnHeaders;
    /** The column map; map column name to column entry. */
    private ColumnMap fColumnMap;
    /** The action buttons for this display. */
    private ActionButtons fActionButtons;
    /** The priority map. */
    private final PriorityMap fPriorityMap;
    /** The status map. */
    private StatusMap fStatusMap;
    /** The context. */
    private final ClientContext clientContext;
    /** The thread pool for updaters. */
    private IThreadPool fUpdaterThreadPool;
    /** The list of opening observers. */
    private WeakReferenceLinkedList itsOpeningObservers = new WeakReferenceLinkedList();
    /**
     * NONE means no mode chosen yet; init then resolves it from preferences or from the block
     * definitions, and setConsolidated(false) sets it back to NONE so that happens again.
     */
    private ViewListMode itsViewListMode = ViewListMode.NONE;
    /** Map of column names to aliases in the worklist */
    private HashMap<String, String> itsColumnAliases;

    /**
     * Inner pane with both scroll bars off; its viewport is moved into itsTempPanel, and its
     * column-header viewport is reused by the outer pane, so it does no scrolling itself.
     */
    private JScrollPane fJScrollPane;

    /**
     * Holder panel placed in the outer pane's viewport; reset and refreshViewPort replace it, and
     * its preferred size decides how far the outer pane can scroll.
     */
    private JPanel itsTempPanel;
    /**
     * Set from outside before a resize the code triggers; the outer pane's resize listener acts
     * only while it is true and clears it once it has scrolled to the selected worklist.
     */
    boolean isProgrammaticResize = false;
    
    /**
     * The pane actually added to this panel; it scrolls vertically as needed and keeps the column
     * headers fixed above the rows.
     */
    private JScrollPane itsTempJScrollPane;
    private JLabel itsWarningMessageLabel;
    /**
     * Stored in the outer view's coordinates and turned into viewport-relative coordinates by the
     * resize listener.
     */
    private Rectangle itsSelectedWorklistPosition = null;
    /**
     * Guards the read-append-write of the warning label text so that two callers cannot lose each
     * other's message.
     */
    private Object warningMsgSyncLock = new Object();
    private int[] itsSortMethodIndexes;
    private static final Logger itsLogger = Logger.getLogger(WorklistDisplay.class);
    private boolean isColumnHeaderInEditMode;    
    /**
     * Names of these constants are compared case-insensitively with stored preference strings in
     * convertToViewListMode.
     */
    public enum ViewListMode { NONE, WORKLIST, PATIENTLIST };
    /**
     * Column header used as the default sort column for patient lists in the teaching-folders
     * viewer.
     */
    private static final String DATETIME = "Date - Time";
    private WorklistDictionary worklistDictionary;

    /**
     * Block ID to panel; each access is made while synchronized on this map, and the consolidated
     * view stores its single panel under the main block's ID.
     */
    private final HashMap<Integer, WorklistBlockPanel> blockViews = new HashMap<Integer, WorklistBlockPanel>();
    private int mainBlockID = -1; // simply initialize to something that won't match.  Will get set during init.
    /**
     * Three states: null means undecided, so the next init works it out from the block count, the
     * preference and the definition; clear resets it to null.
     */
    private Boolean itsConsolidated = null;
    private final JPanel viewsPanel;
    /**
     * Source display whose per-block study UIDs and manual priors are copied once during init; it
     * is set to null after that copy and on shutdown.
     */
    private WorklistDisplay itsCachedWorklistDisplay = null;
    /**
     * Shared by all instances and created when the class loads for the server root URL; init uses
     * it to turn the primary dimension ID into a column name.
     */
    private static final WorkflowStatusServiceClient aWorkflowStatusServiceClient;

    static
    {
        aWorkflowStatusServiceClient =
            WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(
            		ViewerApplication.getServerRootURL());
    }

    /**
     * Constructs the worklist to display on this Tab.
     *
     */
    public WorklistDisplay(final WorklistLauncher worklistLauncher, final WorklistDictionary wlDict)
    {
        // Horizontal gap of 10 between border-layout regions, with no vertical gap.
        super(new BorderLayout(10, 0));
        
        setName("jpanel_WorklistDisplay");
        // The widgets below are created while the synth look and feel is active, and the system
        // look and feel is restored at the end of the constructor.
        LookAndFeelManager.setSynthLookAndFeel();
        long aTime = System.currentTimeMillis();

        itsWorklistLauncher = worklistLauncher;

        worklistDictionary = wlDict;
        // Status info and the priority map come from the dictionary passed in; setDisplayInfo
        // later rebuilds the status info from the current dictionary field.
        this.statusInfo = StatusInfo.createStatusInfo(wlDict.getStatuses(),worklistLauncher.getServerURL());
        this.fPriorityMap = new PriorityMap(wlDict.getWorkflowPriorities());
        this.clientContext = new ClientContext();
        this.clientContext.setRootUrl(worklistLauncher.getServerURL());

        // Make the actual worklist display.
        String s = "WD.inset.size";
        // The inset comes from the UI defaults key and falls back to 10 when the key is absent; a
        // value that is not a number makes parseInt throw and construction fail.
        s = UIManager.getDefaults().getString(s);
        int inset = 10;
        if (s != null) {
            inset = Integer.parseInt(s);
        }

        // Clears the default border so that only the header insets below add padding.
        setBorder(BorderFactory.createEmptyBorder());

        this.fColumnHeaders = new ColumnHeaders(this);

        this.fColumnHeaders.setName("panel_DisplayColumnHeaders");
        this.fColumnHeaders.setOpaque(false);
        this.fColumnHeaders.setBorder(BorderFactory.createEmptyBorder(0, inset, 2, inset));

        // Both scroll bars are turned off because scrolling is done by the outer pane built below.
        this.fJScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.fJScrollPane.setOpaque(false);
        this.fJScrollPane.setBorder(BorderFactory.createEmptyBorder());

        // Associate the headers with the scroll pane.
        this.fJScrollPane.setColumnHeaderView(this.fColumnHeaders);

        this.viewsPanel = new JPanel(new BorderLayout());
        
        // viewsPanel holds the GridBag of block panels that init rebuilds each time.
        this.fJScrollPane.setViewportView(this.viewsPanel);
        
        this.itsTempPanel= WidgetFactory.getInstance().getJPanel(new BorderLayout());
        
        // Moves the inner viewport, with the block views inside it, into the holder panel, so the
        // outer pane scrolls the rows.
        itsTempPanel.add(fJScrollPane.getViewport(),BorderLayout.CENTER);

        itsTempJScrollPane = new JScrollPane();
        itsTempJScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Reuses the inner pane's header viewport, so the outer pane shows the same ColumnHeaders
        // instance while the rows scroll under it.
        itsTempJScrollPane.setColumnHeaderView(this.fJScrollPane.getColumnHeader());
        itsTempJScrollPane.setViewportView(itsTempPanel);
        JScrollBar aVerticalScrollBar = itsTempJScrollPane.getVerticalScrollBar();
        if(aVerticalScrollBar != null)
        {
            aVerticalScrollBar.setUnitIncrement(UNIT_INCREMENT);
        }
        
        createWarningMessageLabel();

        // Put the scroll pane into the component hierarchy.
        add(this.itsWarningMessageLabel, BorderLayout.NORTH);
        add(this.itsTempJScrollPane,BorderLayout.CENTER);
        // A mouse press on the outer pane goes to mousePressed, which calls notifyEditModeChanged.
        itsTempJScrollPane.addMouseListener(this);
        // Initialize the thread pool.
        initThreadPool();
        LookAndFeelManager.resetSystemLookAndFeel();
        
        itsLogger.info("WorklistDisplay.WorklistDisplay(WorklistApplet theOwner, URL docBase) " +
                "ran in " + (System.currentTimeMillis() - aTime) + " ms.");
        
        // After a programmatic resize, scrolls the outer viewport so the stored selected-worklist
        // rectangle is visible again.
        itsTempJScrollPane.addComponentListener(new ComponentAdapter()
        {

            @Override
            public void componentResized(ComponentEvent theEvent)
            {
                if(isProgrammaticResize())
                {
                	Rectangle aSelectedWorklistPosition = getSelectedWorklistPosition();
                	if(aSelectedWorklistPosition != null)
                	{
	                    Rectangle aSelectedWorklistRect = new Rectangle(aSelectedWorklistPosition.x, aSelectedWorklistPosition.y, aSelectedWorklistPosition.width, aSelectedWorklistPosition.height);
	                    JViewport aCurrentViewport = itsTempJScrollPane.getViewport();
	                    Point aCurrentViewportPosition = aCurrentViewport.getViewPosition();
	                    // Moves the rectangle from view coordinates into the viewport's frame by
	                    // subtracting the current view position; for example, a selection at y=500
	                    // with the view at y=300 ends up at y=200.
	                    aSelectedWorklistRect.setLocation(aSelectedWorklistRect.x - aCurrentViewportPosition.x, aSelectedWorklistRect.y - aCurrentViewportPosition.y);
	                    itsTempJScrollPane.getViewport().scrollRectToVisible(aSelectedWorklistRect);
	                    // The flag is cleared only after a successful scroll, so a resize with no
	                    // stored position leaves it set for the next resize.
	                    setProgrammaticResize(false);
                    }
                }
            }
        });


    }

    /**
     * Creates the warning label with empty text and a yellow foreground; the constructor calls
     * this before adding the label to the north region.
     */
    public void createWarningMessageLabel()
    {
        this.itsWarningMessageLabel = WidgetFactory.getInstance().getJLabel("");
        itsWarningMessageLabel.setForeground(Color.YELLOW);
    }

    /**
     * Adds a message to the warning label, or clears the label when the message is null or empty.
     * A message already contained in the current text leaves the text unchanged. A new message is
     * added after the old text with one space between them; for example, old "A" and new "B" give
     * "    A B". The four leading spaces are padding that trim removes before the next comparison.
     */
    public void showWarningMessage(String theMessage)
    {
        if(itsWarningMessageLabel != null)
        {
            synchronized (warningMsgSyncLock)
            {
                if(!StringUtils.isNullOrEmpty(theMessage))
                {
                    // Trimming removes the four-space padding added below, so the containment test
                    // and the join work on the bare text.
                    String oldMsg = itsWarningMessageLabel.getText().trim();

                    if(!StringUtils.isNullOrEmpty(oldMsg))
                    {
                        if(oldMsg.contains(theMessage))
                        { // If the new message is present in old message, no need to change the text.
                            return;
                        }
                        theMessage = oldMsg + " " +theMessage;
                    }
                    itsWarningMessageLabel.setText("    " +theMessage);
                }
                else
                {
                    itsWarningMessageLabel.setText("");
                }
            }
        }
    }

    /**
     * @return the scrollPane
     */
    public JScrollPane getScrollPane()
    {
        // Returns the outer pane that is actually shown, not the header-only inner pane.
        return this.itsTempJScrollPane;
    }

    /**
     * @return the isProgrammaticResize
     */
    private boolean isProgrammaticResize()
    {
        return this.isProgrammaticResize;
    }

    /**
     * @param theProgrammaticResize
     *            the programmatic resize flag to set
     */
    public void setProgrammaticResize(boolean theProgrammaticResize)
    {
        // Callers set this to true just before a resize they start, so that the resize listener
        // restores the selected worklist position.
        this.isProgrammaticResize = theProgrammaticResize;
    }
    
    public Rectangle getSelectedWorklistPosition()
    {
        return itsSelectedWorklistPosition;
    }

    /**
     * The rectangle is kept by reference, and the resize listener copies it before changing its
     * location.
     */
    public void setSelectedWorkListPosition(Rectangle theSelectedWorklistPosition)
    {
        this.itsSelectedWorklistPosition = theSelectedWorklistPosition;
    }


    public void setNextUnreadStudy(String aStudyInstanceUID)
    {
    }



    /**
     * Return the owner of this display
     *
     * @return the owner instance
     */
    public WorklistLauncher getOwner()
    {
        return this.itsWorklistLauncher;
    }


    /**
     * Builds the block panels of this display from the current display info, if any.
     */
    public void init()
    {
        // Rebuilds every block panel from the current display info. The work runs on the event
        // thread, and a caller off that thread waits until the work is done. Errors inside the
        // build are logged and not rethrown.
        long aTime = System.currentTimeMillis();
        try
        {
            // The work is wrapped in a Runnable so that the same code can run directly on the
            // event thread or be handed to invokeAndWait.
            Runnable aRunnable = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Empties the views panel and resets mainBlockID before the early return
                        // below, so with no display info the display is left blank and getMainView
                        // returns null.
                        viewsPanel.removeAll();

                        JPanel aBlockPanel = WidgetFactory.getInstance().getJPanel();
                        aBlockPanel.setName("jPanel_WorklistBlocks");
                        aBlockPanel.setLayout(new GridBagLayout());

                        mainBlockID = -1;

                        revalidate();

                        if ((fDisplayInfo == null) || (fDisplayInfo.getColumns() == null))
                        { // do nothing... not initialized
                            return;
                        }

                        synchronized (this)
                        {
                            // Builds the column map from the display info and any column aliases,
                            // then a status map that is not tied to one block.
                            fColumnMap = ColumnMap.createColumnMap(fDisplayInfo, itsColumnAliases, itsWorklistLauncher.getServerURL());
                            fStatusMap = StatusMap.createStatusMap(fDisplayInfo, statusInfo, -1);
                        }

                        WorklistDefinition worklistDefinition = fDisplayInfo.getWorklistDefinition();
                        
                        // Each link names one block of the definition; a definition with no links
                        // fails here, and the catch below logs that failure.
                        WorklistBlockLink[] links = worklistDefinition.getBlocks();

                        if((links == null) || (links.length == 0))
                        {
                            throw new RuntimeException("Missing worklist block links for " + worklistDefinition.getName());
                        }

                        int aYAxisValue = 0;

                        int[] aSortColumnIndexes;
                        String aSortColumnName;

                        // Sort columns are chosen in this order: first the column map's own sort
                        // order; then, for a teaching-folders patient list, "Date - Time" when
                        // that column exists; then a per-mode column name from the UI defaults.
                        String[] aSortOrder = fColumnMap.getSortOrder();

                        if((aSortOrder != null) && (aSortOrder.length > 0))
                        {
                            aSortColumnIndexes = new int[aSortOrder.length];
                            for(int i = 0, n = aSortOrder.length; i < n; i++)
                            {
                                // Turns each sort column name into its index; for example, the
                                // order ["Priority", "Date - Time"] gives one index per name, and
                                // the header shows the first one.
                                aSortColumnIndexes[i] = fColumnMap.getColumnIndex(aSortOrder[i]);
                            }
                            aSortColumnName = fColumnMap.getColumnHeaderName(aSortColumnIndexes[0]);
                        }
                        else if((getOwner().itsViewerType == TorvodorBrowser.ViewerType.TEACHINGFOLDERS) &&
                                (itsViewListMode == ViewListMode.PATIENTLIST) &&
                                (fColumnMap.getColumnIndex(DATETIME) >= 0))
                        {
                            aSortColumnIndexes = new int[] { fColumnMap.getColumnIndex(DATETIME) };
                            aSortColumnName = DATETIME;
                        }
                        else
                        {
                            String aDefaultSortMethodPrefName = ((itsViewListMode == ViewListMode.PATIENTLIST) ?
                                "WD.defaultsortMethodName.patientlist" : "WD.defaultsortMethodName.worklist");
                            aSortColumnName = UIManager.getDefaults().getString(aDefaultSortMethodPrefName);
                            aSortColumnIndexes = new int[] { fColumnMap.getColumnIndex(aSortColumnName) };
                        }


                        // Looks up the primary dimension's column name by the definition's
                        // dimension ID; when no name is found, or the name is not a column, the
                        // primary dimension is sorted ascending.
                        String aPrimaryDimensionName = aWorkflowStatusServiceClient.getAllDimensionIDAndNameMap().get(
                                            worklistDefinition.getPrimaryDimensionID());
                        boolean aPrimaryDimensionAscendingFlag = true;

                        if(!StringUtils.isNullOrEmpty(aPrimaryDimensionName))
                        {
                            int aPrimaryColIndex = fColumnMap.getColumn(aPrimaryDimensionName);

                            if(aPrimaryColIndex >= 0)
                            {
                                // Takes the ascending flag from the definition column at the index
                                // returned by the column map, so both use the same column
                                // numbering.
                                aPrimaryDimensionAscendingFlag = worklistDefinition.getColumns()[aPrimaryColIndex].isAscending();
                            }
                        }
                        
                        // The consolidation choice is worked out only when undecided, so a value
                        // set by setConsolidated survives this rebuild.
                        if(itsConsolidated == null)
                        {
                            if(links.length == 1)
                            { // If this worklist has only one block, then consolidation doesn't apply
                                itsConsolidated = false;
                            }
                            else
                            { // This worklist has two or more blocks so there are different ways to initialize
                              // isConsolidated, in descending priority: 1) If user has set consolidate previously,
                              // use that.  2) Use what worklist definition says.
                                itsConsolidated = getConsolidatedFromPreference(worklistDefinition.getId());
                                if(itsConsolidated == null)
                                {
                                    itsConsolidated = worklistDefinition.isConsolidatedView();
                                }
                            }
                        }
                        
                        // The map lock is held while blockViews is filled and while each panel is
                        // initialized, so other threads that broadcast to the blocks wait until
                        // the set is complete.
                        synchronized(blockViews)
                        {
                            if(itsConsolidated)
                            { // WorklistBlockLink consolidated views
                                // A consolidated view puts all blocks into one panel, built from
                                // every block definition and the main block.
                                ArrayList<WorklistBlockDefinition> aBlocks = new ArrayList<WorklistBlockDefinition>();
                                WorklistBlockDefinition aMainBlock = null;
                                boolean aShowPriors = false;
                                // Obtain all blocks and put them in "aBlocks", also finding Main block
                                for (WorklistBlockLink aLink : links)
                                {
                                    WorklistBlockDefinition aBlock = fDisplayInfo.getBlock(aLink.getBlockID());
                                    aBlocks.add(aBlock);
                                    // The consolidated panel is registered under the main block,
                                    // which is the last link flagged as main; at least one link
                                    // must carry that flag, because the main block is read right
                                    // after the loop.
                                    if(aLink.isMainBlock())
                                    { // priors setting is taken from the main block
                                        aMainBlock = aBlock;
                                        aShowPriors = aBlock.isShowPriors();
                                    }
                                }
                                WorklistBlockPanel panel = new WorklistBlockPanel(WorklistDisplay.this,
                                    aBlocks.toArray(new WorklistBlockDefinition[aBlocks.size()]), aMainBlock,
                                    true, aPrimaryDimensionAscendingFlag, aSortColumnIndexes,
                                    worklistDefinition.getBaseColor(), worklistDefinition.getOwnColor(), aShowPriors);
                                blockViews.put(aMainBlock.getBlockID(), panel);
                                // Each panel takes the next GridBag row, fills the width and gets
                                // no extra vertical weight, so the blocks stack at the top.
                                aBlockPanel.add(panel,
                                         new GridBagConstraints(0, aYAxisValue, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                aYAxisValue++;
                                mainBlockID = aMainBlock.getBlockID();
                            }
                            else
                            {
                                // Otherwise one panel is made per link, in link order.
                                for (WorklistBlockLink aLink : links)
                                {
                                    WorklistBlockDefinition aBlock = fDisplayInfo.getBlock(aLink.getBlockID());
                                    boolean isMainBlock = aLink.isMainBlock();
                                    
                                    // Determine how to view this block.
                                    boolean useInitialPatientListMode = false;
                                    // For each block, the view mode comes from the first of these
                                    // that is set: the mode passed in by the caller, the saved
                                    // preference for this worklist and block, or the block's
                                    // default view.
                                    if(itsViewListMode != ViewListMode.NONE)
                                    { // always use view mode passed in from caller
                                        useInitialPatientListMode = (itsViewListMode == ViewListMode.PATIENTLIST);
                                    }
                                    else
                                    { // must choose initial view mode from preference or defaults
                                        // Get preferred mode from preference, if any.  Will return NONE if not found.
                                        ViewListMode aViewListMode = getViewListModeFromPreference(
                                            getOwner().getSelectedWorklistID(), aLink.getBlockID());
                                        if(aViewListMode != ViewListMode.NONE)
                                        { // found preference for this block, use that
                                            useInitialPatientListMode = (aViewListMode == ViewListMode.PATIENTLIST);
                                        }
                                        else
                                        { // no preference so choose based on defaults
                                            useInitialPatientListMode = 
                                                (aBlock.getDefaultView() == WorklistBlockDefinition.ViewType.PatientList);
                                        }
                                    }
                                
                                    // The flag links.length == 1 tells the panel whether it is the
                                    // only block in the worklist; aLink.isHideBlock() is passed as
                                    // well.
                                    WorklistBlockPanel panel = new WorklistBlockPanel(WorklistDisplay.this,
                                        aBlock, useInitialPatientListMode,
                                        aPrimaryDimensionAscendingFlag, aSortColumnIndexes,
                                        links.length == 1,
                                        worklistDefinition.getBaseColor(), worklistDefinition.getOwnColor(), aLink.isHideBlock());
                                    panel.setName("jPanel_" + aBlock.getName());
                                    // A duplicate block ID among the links replaces the earlier
                                    // map entry, but the earlier panel stays in the GridBag.
                                    blockViews.put(aBlock.getBlockID(), panel);
                                    aBlockPanel.add(panel,
                                             new GridBagConstraints(0, aYAxisValue, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                    aYAxisValue++;
                                    // The main block is the last link flagged as main; if no link
                                    // has the flag, mainBlockID stays -1 and getMainView returns
                                    // null.
                                    if(isMainBlock)
                                    {
                                        mainBlockID = aBlock.getBlockID();
                                    }
                                }
                            }
                            
                            // When a cached source display is set, each new panel first copies the
                            // cached study UIDs and manual priors of the panel with the same block
                            // ID, and only then loads its content.
                            for(WorklistBlockPanel blockPanel : blockViews.values())
                            { // tell each block viewer to copy the set of studies and priors from the cached instance of this worklist
                                if(itsCachedWorklistDisplay != null)
                                {
                                    int blockID = blockPanel.getBlockID();
                                    WorklistBlockPanel aCachedPanel = itsCachedWorklistDisplay.blockViews.get(blockID);
                                    if(aCachedPanel == null)
                                    {
                                        itsLogger.error("Can't find Worklist block " + blockID + " for copying cached study and prior list");
                                    }
                                    else
                                    {
                                        ViewManager aCachedVM = aCachedPanel.getViewManager();
                                        ViewManager aVM = blockPanel.getViewManager();
                                        aVM.copyCachedStudyUIDsFrom(aCachedVM);
                                        aVM.copyManualPriorsListFrom(aCachedVM);
                                    }
                                }
                                // initContent runs after the copy, so the panel starts with the
                                // cached lists.
                                blockPanel.initContent();
                            }
                            // The block stack is added to the north region, so it keeps its
                            // preferred height instead of stretching.
                            viewsPanel.add(aBlockPanel,BorderLayout.NORTH);
                        }

                        // If no view has been set, determine which to use
                        if(itsViewListMode == ViewListMode.NONE)
                        {
                            // A consolidated view always starts as a patient list; otherwise the
                            // mode comes from the preference for the definition's main block, and
                            // then from the main block's default view.
                            if(itsConsolidated)
                            {
                                itsViewListMode = ViewListMode.PATIENTLIST;
                            }
                            else
                            { // get view mode from next source after passed parameter, which is the preference
                              // get preferred mode from preference, if any.
                                itsViewListMode = getViewListModeFromPreference(worklistDefinition.getId(), fDisplayInfo.getMainBlockID());
                                if(itsViewListMode == ViewListMode.NONE)
                                { // couldn't get preference so go with worklist block definition
                                    itsViewListMode = ((fDisplayInfo.getMainBlockView() == WorklistBlockDefinition.ViewType.PatientList) ? ViewListMode.PATIENTLIST : ViewListMode.WORKLIST);
                                }
                            }
                        }
                        
                        // The first sort column decides the sort direction; the indexes are pushed
                        // to every block view and to any cached display.
                        setSortColumnIndexes(aSortColumnIndexes, fDisplayInfo.getAscending(aSortColumnIndexes[0]));
                        // The headers need the number of action buttons, so setDisplayInfo must
                        // have run before init.
                        fColumnHeaders.setColumnHeaders(WorklistDisplay.this, fActionButtons.size(), aSortColumnName, WorklistDisplay.this);
                        // clear the cached worklist display since it has been used in creating view managers for all blocks
                        itsCachedWorklistDisplay = null;

                    }
                    catch(Exception anException)
                    {
                        // Any failure during the build is logged here and does not reach the
                        // caller, so the display may be left partly built.
                        itsLogger.error("Failed to initialize worklist display", anException);
                    }
                }
            };

            // On the event thread the build runs inline, because invokeAndWait cannot be called
            // from that thread.
            if(SwingUtilities.isEventDispatchThread())
            {
                aRunnable.run();
            }
            else
            {
                // invokeAndWait blocks the caller until the build has finished, so any code after
                // init can rely on the block panels.
                SwingUtilities.invokeAndWait(aRunnable);
            }
        }
        catch(Exception anException)
        {
            // Only interruption or invocation errors from invokeAndWait reach this catch, because
            // the Runnable catches its own exceptions.
            WorklistLauncher.logMessage("WorklistDisplay intitalization Error", 40000, anException, itsLogger);
        }

        WorklistLauncher.logMessage("WorklistDisplay.init() ran in " + (System.currentTimeMillis() - aTime) + " ms.");
    }

    /**
     * Clean up before we're shutdown.
     */
    public void clear()
    {
        // Tears down the block panels first; then the consolidation choice, the warning, the
        // context IDs and the display info are reset to empty values.
        clearBlockViews();
        // Resetting to null makes the next init work the consolidation out again.
        itsConsolidated = null;
        showWarningMessage("");
        setWorklistID("");
        setUsername("");
        // An empty DisplayInfo also rebuilds the status info and the action buttons through
        // setDisplayInfo.
        setDisplayInfo(new DisplayInfo());
    }

    public void setBackgroundColor()
    {
        // Applies the launcher's background color to this panel and to the inner pane's header and
        // row viewports.
        WorklistLauncher.setComponentBackgroundColor(this);
        WorklistLauncher.setComponentBackgroundColor(fJScrollPane.getColumnHeader());
        WorklistLauncher.setComponentBackgroundColor(fJScrollPane.getViewport());
    }

    /**
     * Returns the client context (updated to reflect current worklist state).
     *
     * @return reference to the client context
     */
    public ClientContext getClientContext()
    {
        return this.clientContext;
    }

    /**
     * Return the priority map.
     *
     * @return reference to the current priority map
     */
    public PriorityMap getPriorityMap()
    {
        return this.fPriorityMap;
    }

    /**
     * Return the status map.
     *
     * @return reference to the current status map
     */
    public synchronized StatusMap getStatusMap()
    {
        return this.fStatusMap;
    }
    
    /**
     * Builds a new status map for the given block on each call, from the current display and
     * status info.
     */
    public synchronized StatusMap getStatusMap(int blockID)
    {
        return StatusMap.createStatusMap(fDisplayInfo, statusInfo, blockID);
    }

    /**
     * Return the column map.
     *
     * @return reference to the current column map
     */
    public synchronized ColumnMap getColumnMap()
    {
        return this.fColumnMap;
    }

    /**
     * Return the updater thread pool.
     *
     * @return the Thread Pool for updaters.
     */
    final IThreadPool getUpdaterThreadPool()
    {
        return this.fUpdaterThreadPool;
    }

    /**
     * Resets the view across all blocks.
     */
    public void resetView()
    {
        // Passes the stored sort-method indexes to setView with ascending set to true.
        setView(itsSortMethodIndexes, true);
    }

    /**
     * Returns the ViewManager for the main block view.
     */
    public synchronized ViewManager getMainViewManager()
    {
        // Returns null when no main view exists, for example before init or when no link is
        // flagged as main.
        AbstractListView aMainView = getMainView();
        if(aMainView == null)
        {
            return null;
        }
        // The view's owner is the block panel that holds the view manager.
        return aMainView.getOwner().getViewManager();
    }

    /**
     * Returns the ViewManager for the block view with the given ID.
     */
    public synchronized ViewManager getViewManager(int theBlockID)
    {
        AbstractListView aView = getView(theBlockID);
        if(aView == null)
        {
            return null;
        }
        return aView.getOwner().getViewManager();
    }

    /**
     * Performs the shutdown operation.
     */
    public void shutdown()
    {
        // Yields once to other threads, then clears the display and stops the updater pool; the
        // cached source display is dropped last.
        Thread.yield();
        clear();

        if(this.fUpdaterThreadPool != null)
        {
            this.fUpdaterThreadPool.shutdown();
        }
        itsCachedWorklistDisplay = null;
    }

    /**
     * Set the worklist ID for this session.
     *
     * @param worklistID this client's current worklist.
     */
    public void setWorklistID(final String worklistID)
    {
        // These setters write into the shared client context, which getClientContext exposes to
        // other code.
        this.clientContext.setWorklistId(worklistID);
    }

    /**
     * Set the currently logged in user for this session.
     *
     * @param username this clients username
     */
    public void setUsername(final String username)
    {
        this.clientContext.setUsername(username);
    }

    /**
     * Sets the display info to reflect the new worklist selected by the user.
     */
    public void setDisplayInfo(final DisplayInfo displayInfo)
    {
        // Only the display-info swap is made under this object's lock, which matches the
        // synchronized getters that read it.
        synchronized (this)
        {
            fDisplayInfo = displayInfo;
        }

        // Rebuilds the status info from the current dictionary, so a dictionary loaded by
        // refreshDictionary is used from here on.
        this.statusInfo = StatusInfo.createStatusInfo(this.worklistDictionary.getStatuses(),itsWorklistLauncher.getServerURL());

        // Action buttons are built from the dictionary's buttons, the new status info and the
        // given display info; init later passes their count to the headers.
        this.fActionButtons = new ActionButtons(this.worklistDictionary.getButtons(), this.statusInfo, displayInfo, itsWorklistLauncher.getServerURL());

        // Called on every display change so that new or re-parented viewports get the launcher's
        // background color.
        setBackgroundColor();

        this.clientContext.setWorklistName(displayInfo.getName());

        // Set this client to NOT count for server concurrency.
        this.clientContext.setForCount(false);

        // Set this client also to NOT throttle the load of items.
        this.clientContext.setForceLoad(true);

        // Set voice clip availability of this client.
        this.clientContext.setVoiceClipAvailable(itsWorklistLauncher.getVoiceClipAvailable());
        
        // Set ortho link availability of this client.
        this.clientContext.setOrthoLinkAvailable(itsWorklistLauncher.getOrthoLinkAvailable());

    }

    /** @return true if the Worklist permits Caching for the user. False if the Prefs are not enabled*/
    public synchronized boolean isCachingAllowed()
    {
        // Caching needs two things: the worklist must allow it, and the local preference
        // "wl.autocaching.enabled" must be on, which defaults to true when unset; with no display
        // info the answer is false.
        return (fDisplayInfo == null) ? false :
                (fDisplayInfo.isWorklistAllowsCaching() ? PreferenceManager.getInstance().getLocalPreferenceAsBoolean("wl.autocaching.enabled", true) : false);
    }

    /**
     * @return True if the user and worklist allows Caching, otherwise false.
     */
    public synchronized boolean isCachingAllowedForWorklistAndUser()
    {
        // Checks only the worklist setting and ignores the local preference.
        return (fDisplayInfo == null) ? false : fDisplayInfo.isWorklistAllowsCaching();
    }

    /**
     * Return the display info of this tab
     *
     * @return DisplayInfo the display info
     */
    public synchronized DisplayInfo getDisplayInfo()
    {
        return this.fDisplayInfo;
    }

    /**
     * @return the statusinfo
     */
    public StatusInfo getStatusInfo()
    {
        return this.statusInfo;
    }

    /**
     * Return the column header for this display panel
     *
     * @return ColumnHeader the header
     */
    public ColumnHeaders getColumnHeader()
    {
        return this.fColumnHeaders;
    }

    /**
     * Return the entire set of action buttons for this display panel.
     *
     * @return ActionButtons the buttons
     */
    public ActionButtons getActionButtons()
    {
        return this.fActionButtons;
    }

    /**
     * @return the view in the main worklist block
     */
    public AbstractListView getMainView()
    {
        // Before init, or when no link is flagged as main, mainBlockID is -1, no panel matches it
        // and this returns null.
        return getView(mainBlockID);
    }

    /**
     * @return the view representing a particular worklist block
     */
    public AbstractListView getView(int theBlockID)
    {
        synchronized(blockViews)
        {
            // Returns null for an unknown block ID, so callers must check the result.
            WorklistBlockPanel block = blockViews.get(theBlockID);
            return (block == null) ? null : block.getView();
        }
    }

    public void setView(final int[] theSortMethodIndexes, final boolean theSortAscendingFlag)
    {
        long aTime = System.currentTimeMillis();

        try {
            revalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
        System.out.println("WorklistDisplay.setView ran in " + (System.currentTimeMillis() - aTime) + " ms.");
    }

    /**
     * Forces the refresh of each due-in cell.
     */
    private void refreshDueInTimeAndColor()
    {
        // Asks every block's view to recompute its due-in time and color.
        synchronized(blockViews)
        {
            for(WorklistBlockPanel block : blockViews.values())
            {                
                block.getView().refreshDueInTimeAndColor();
            }
        }
    }

    /**
     * Filter current entry collection, if any, by worklist entry filter.
     */
    public void filterWorklistEntries(final FilterWorklistEntry theFilter)
    {
        // Each block's view manager reloads its entries through the filter; the true flag is
        // passed on unchanged, and the panel is revalidated after all blocks are done.
        synchronized(blockViews)
        {
            for(WorklistBlockPanel panel : blockViews.values())
            {
                panel.getViewManager().loadWorklistEntriesIntoView(theFilter, true);
            }
        }
        revalidate();
    }

    /**
     * Initialize the thread pool.
     */
    private void initThreadPool()
    {
        // The pool size and name come from the UI defaults keys; both keys must be present,
        // because parsing a missing size throws and the constructor fails.
        IThreadPoolFactory itpf = new QueueThreadPoolFactory();

        String s = "WD.threadpool.general.size";
        int poolSize = Integer.parseInt(UIManager.getDefaults().getString(s));
        s = "WD.threadpool.general.name";
        s = UIManager.getDefaults().getString(s);
        this.fUpdaterThreadPool = itpf.createIThreadPool(s, poolSize);
    }


    // Implementation of OpeningObservable:

    /**
     * Register an <code>OpeningObserver</code> with this observable object.
     *
     * @param theObserver observer to register
     */
    public void registerOpeningObserver(OpeningObserver theObserver)
    {
        // Observers are kept through weak references, so a registered observer that is no longer
        // used elsewhere can drop out without being unregistered.
        this.itsOpeningObservers.add(theObserver);
    }

    /**
     * Removes the <code>OpeningObserver</code> with this observable object.
     *
     * @param theObserver observer to remove
     */
    public final void unregisterOpeningObserver(OpeningObserver theObserver)
    {
        this.itsOpeningObservers.remove(theObserver);
    }

    /**
     * Fire the open event notification to observers.
     *
     * @param theSource the non-null source of the notification.
     */
    public final void fireOpeningNotification(OpeningObservable theSource)
    {
        // Only observers that are still reachable are notified. Afterwards the panel is resized to
        // the header width while a column header is being edited; otherwise the view is reset
        // without scrolling to the top.
        Iterator anIterator = this.itsOpeningObservers.getReferents().iterator();
        while(anIterator.hasNext())
        {
            ((OpeningObserver) anIterator.next()).notifyOpening(theSource);
        }
        // notifyComponentSize(-1) takes the branch that uses the header width and the views panel
        // height.
        if(isColumnHeaderInEditMode())
        { // Edit dialog appeared so redraw as if only due to column header changes
            notifyComponentSize(-1);
        }
        else
        { // Otherwise something changed
            reset(false);
        }
    }

    /**
     * Always returns True.
     *
     */
    public final boolean isOpen()
    {
        return true;
    }

    // Toolbar stuff

    /** @return True if the user and worklist allows MG Prior Caching, otherwise false. */
    public synchronized boolean isMGPriorsCachingAllowedForWorklistAndUser()
    {
         // MG prior caching needs both the worklist setting and the user privilege
         // "vw.canallowMGpre-cachingofpriors"; with no display info the answer is false.
         return (fDisplayInfo == null) ? false : (fDisplayInfo.isWorklistAllowsCachingMGPriors() &&
                 PreferenceManager.getInstance().hasPrivilege("vw.canallowMGpre-cachingofpriors"));
    }

    /**
     * Are Auto-cache priors allowed to be cached?
     * @return true if Auto cache allowed, else false
     */
    public synchronized boolean isAutoCachingAllowedForPriorsOfOwnedStudies()
    {
        return (fDisplayInfo == null) ? false : fDisplayInfo.isAutoCachingAllowedForPriorsOfOwnedStudies();
    }
    
    /**
     * Is drag & drop enabled for the worklist?  By default, it will return false.
     * @return Whether under the circumstances drag and drop is enabled.
     */
    public synchronized boolean isWorklistDragDropEnabled()
    {
        try
        {
            // Reads the server property with "false" as the default; parseBoolean gives true only
            // for "true" in any letter case.
            String aDragDropEnable = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(
                "Torvodor.Worklist.DragAndDrop.Enable", Boolean.toString(false));
            return Boolean.parseBoolean(aDragDropEnable);
        }
        catch(Exception e)
        {
            // Any failure while reading the setting, such as a missing server configuration,
            // disables drag and drop.
            itsLogger.warn("Setting for Torvodor.Worklist.DragAndDrop.Enable is not parseable.");
            return false;
        }
    }


    // Getters for Caching
    /** The limit to cache MG Priors for the selected worklist. */
    public synchronized int getMGPriorsAutoCachingLimit()
    {
        // With no display info this returns 0, the same as the limit getter below.
        return (fDisplayInfo == null) ? 0 : fDisplayInfo.getMGPriorsAutoCachingLimit();
    }

    /** The limit to caching priors of all selected worklist studies. */
    public synchronized int getAutoCachingLimitForPriorsOfOwnedStudies()
    {
        return (fDisplayInfo == null) ? 0 : fDisplayInfo.getAutoCachingLimitForPriorsOfOwnedStudies();
    }

    /** The cache qualifiers for the currently selected folder, as an unmodifiable set. */
    public synchronized Set<String> getCacheQualifiers()
    {
        // Needs display info to be set; the returned set is a read-only view of the display info's
        // own set.
        return Collections.unmodifiableSet(fDisplayInfo.getCacheQualifiers());
    }
    /**
     * 
     * @param theMode the view list mode.
     */
    public void setViewListMode(ViewListMode theMode)
    {
        // The mode set here is used by the next init when it chooses each block's view and the
        // default sort column.
        this.itsViewListMode = theMode;
    }
    
    public ViewListMode getViewListMode()
    {
        return itsViewListMode;
    }
    

    /**
     * The map is read by init when it builds the column map, so it must be set before init to take
     * effect.
     */
    public void setColumnAliases(HashMap<String, String> theMap)
    {
        itsColumnAliases = theMap;
    }

    /**
     * When the editable header is visible, scrolls the holder panel back to x=0 while keeping the
     * current vertical offset, then sizes the holder to the views panel. The header UI is
     * refreshed in every case.
     */
    public void notifyEditModeChanged()
    {
        if(getColumnHeader() == null)
        {
            return;
        }

        if(this.itsTempPanel != null)
        {
            if((this.fJScrollPane != null) && getColumnHeader().isEditableColumnHeaderVisible())
            {
                JViewport aViewport = fJScrollPane.getViewport();
                Rectangle aRectangle = aViewport.getVisibleRect();
                this.itsTempPanel.scrollRectToVisible(new Rectangle(0, (int) aRectangle.getY(),
                        (int) aRectangle.getWidth(), (int) aRectangle.getHeight()));
                // A copy of the views panel's preferred size is used, so later changes to the
                // holder do not affect the views panel.
                this.itsTempPanel.setPreferredSize(new Dimension(this.viewsPanel.getPreferredSize()));
            }
        }
        getColumnHeader().refreshUI();
    }

    public void mouseClicked(MouseEvent theE)
    {
    }

    public void mousePressed(MouseEvent theE)
    {
        // Any mouse press on the outer pane re-checks the header edit state.
        notifyEditModeChanged();
    }

    public void mouseReleased(MouseEvent theE)
    {
    }

    public void mouseEntered(MouseEvent theE)
    {
    }

    public void mouseExited(MouseEvent theE)
    {
    }

    /**
     * Scrolls horizontally while a column is being dragged. The step is scaled by how much content
     * lies beyond the pointer on the side it is moving towards. Nothing happens when the pointer
     * is left of this panel or past the visible width.
     */
    public void notifyScrollPosition(int theMouseMovement)
    {
        JViewport aViewPvport = this.fJScrollPane.getViewport();

        double aPreferredWidth = this.itsTempPanel.getPreferredSize().getWidth();
        double aVisibleWidth = this.itsTempPanel.getVisibleRect().getWidth();

        // Pointer x is measured relative to this panel's left edge on screen.
        double aMouseLocation = MouseInfo.getPointerInfo().getLocation().getX() - getLocationOnScreen().getX();
        double aDragableDistance = aVisibleWidth - aMouseLocation;

        if((aDragableDistance <= 0) || (aMouseLocation <= 0))
        {
            return;
        }
        // For example, with a preferred width of 1200, a visible width of 800 and the mouse at
        // 200, the draggable distance is 600; a move of +10 then gives (1200-200)/600*10, about
        // 16.7 pixels.
        double aNewLocation = ( (aPreferredWidth - aMouseLocation) / aDragableDistance) * theMouseMovement;
        if(theMouseMovement < 0)
        {
            // Leftward moves use the mirrored ratio; in the same example, a move of -10 gives
            // (1200-600)/200*(-10) = -30 pixels.
            aNewLocation = ( (aPreferredWidth - aDragableDistance) / aMouseLocation) * theMouseMovement;
        }
        // The step is added to the current left edge of the inner viewport to get the new x
        // position.
        aNewLocation = aViewPvport.getVisibleRect().getX() + aNewLocation;
        this.itsTempPanel.scrollRectToVisible(new Rectangle((int)aNewLocation, (int)aViewPvport.getVisibleRect().getY(),
                (int) aVisibleWidth, aViewPvport.getHeight()));
    }

    public String getSelectedColumnName()
    {
        if(this.fColumnHeaders == null)
        {
            return "";
        }
        // Returns an empty string when no headers exist instead of asking the headers.
        return this.fColumnHeaders.getSelectedColumnName();
    }


    public boolean isAscending()
    {
        // With no main view this returns false.
        AbstractListView aView = getMainView();
        return ((aView != null) && aView.isAscending());
    }

    public void refreshViewPort()
    {
        // Rebuilds the holder panel around the inner viewport and shows it in the outer pane; it
        // also ends header edit mode.
        this.itsTempPanel = null;

        this.itsTempPanel= WidgetFactory.getInstance().getJPanel(new BorderLayout());

        this.itsTempPanel.add(this.fJScrollPane.getViewport(),BorderLayout.CENTER);
        this.itsTempJScrollPane.setViewportView(itsTempPanel);
        isColumnHeaderInEditMode = false;
    }

    public void setColumnHeaderInEditMode(boolean theColumnHeaderEditMode)
    {
     isColumnHeaderInEditMode = theColumnHeaderEditMode;
    }

    public boolean isColumnHeaderInEditMode()
    {
        return (isColumnHeaderInEditMode);
    }

    public void notifyComponentSize(int theWidth)
    {
        notifyComponentSize(theWidth, false);
    }

    public void notifyComponentSize(int theWidth, boolean isVerticalScrollTop)
    {
        // A null holder panel makes this do nothing.
        if(this.itsTempPanel != null)
        {
        	if(isVerticalScrollTop)
            { // This is used when the columns are re-arranged, need to set scroll to top.
                JScrollBar aVerticalJScrollBar = this.itsTempJScrollPane.getVerticalScrollBar();
                aVerticalJScrollBar.setValue(aVerticalJScrollBar.getMinimum());                
            }
            // A positive width sets the holder width to that width plus the gap and keeps its
            // height; zero or a negative width uses the header width and the views panel height
            // instead.
            if(theWidth > 0)
            {
                this.itsTempPanel.setPreferredSize(new Dimension(theWidth + GAP_BETWEEN_SCROLLBAR_AND_EXAMLIST,
                        (int) this.itsTempPanel.getPreferredSize().getHeight()));
            }
            else
            {
              this.itsTempPanel.setPreferredSize(new Dimension((int) this.fColumnHeaders.getPreferredSize().getWidth(),
                      (int) this.viewsPanel.getPreferredSize().getHeight()));
            }
            
            // revalidate makes the outer pane lay out again with the new preferred size.
            this.itsTempPanel.revalidate();
        }
    }

    /**
     * Sets the holder width to the current header width and keeps its height; the filter flag is
     * not read here.
     */
    public void notifyresize(boolean isNoResultInFilter)
    {
        int aWidth =  (int) this.fColumnHeaders.getPreferredSize().getWidth();
        this.itsTempPanel.setPreferredSize(new Dimension(aWidth,
                (int) this.itsTempPanel.getPreferredSize().getHeight()));
        this.itsTempPanel.revalidate();
    }

    public void reset()
    {
    	// Rebuilds the holder panel and scrolls back to the region that was visible before, using
    	// the header width. The exam counts are updated at the end.
    	itsTempJScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    	int aWidth =  (int) this.fColumnHeaders.getPreferredSize().getWidth();
        // The visible position is captured before the holder is replaced, because the new holder
        // starts unscrolled.
        Rectangle aRectangle = new Rectangle((int) this.itsTempPanel.getVisibleRect().getX(),
                (int) this.itsTempPanel.getVisibleRect().getY(),
               aWidth,
                (int) this.itsTempPanel.getPreferredSize().getHeight()); 
        this.itsTempPanel = null;
        this.itsTempPanel= WidgetFactory.getInstance().getJPanel(new BorderLayout());
        this.itsTempPanel.add(fJScrollPane.getViewport(),BorderLayout.CENTER);
        this.itsTempJScrollPane.setViewportView(itsTempPanel);
        // Restores the earlier visible region on the new holder.
        this.itsTempPanel.scrollRectToVisible(aRectangle);
        this.itsTempPanel.revalidate();
        updateExamCounts(); // When reset is called, counts have to be updated.
    }

    public void reset(boolean theScrollFlag)
    {
        if(theScrollFlag)
        { // This is used when sort column is changed or sort order is toggled, need to set scroll to top.
            // Jumps to the top before the old visible region is captured, so the scroll below
            // keeps the top position.
            JScrollBar aVerticalJScrollBar = this.itsTempJScrollPane.getVerticalScrollBar();
            aVerticalJScrollBar.setValue(aVerticalJScrollBar.getMinimum());
            
            updateExamCounts(); // When reset is called for a change in order, the count has to be updated.
        }
        // The holder is sized to the header width and to the inner viewport's preferred height,
        // after the visible region has been restored.
        int aWidth =  (int) this.fColumnHeaders.getPreferredSize().getWidth();
        Rectangle aRectangle = new Rectangle((int) this.itsTempPanel.getVisibleRect().getX(),
                (int) this.itsTempPanel.getVisibleRect().getY(),
               aWidth,
                (int) this.itsTempPanel.getPreferredSize().getHeight());
        this.itsTempPanel.scrollRectToVisible(aRectangle);
        Dimension aPreferredSize =  this.fJScrollPane.getViewport().getPreferredSize();
        this.itsTempPanel.setPreferredSize(new Dimension(aWidth,aPreferredSize.height));
        this.itsTempPanel.revalidate();
    }

    public void setSortColumnIndexes(int[] theSortColumnIndexes, boolean theSortOrder)
    {
        // The same indexes and direction are applied to every block view, and then passed on
        // through the chain of cached displays.
        synchronized (blockViews)
        { // update all of the list views for sorting
            for(WorklistBlockPanel block : blockViews.values())
            {
                AbstractListView aView = block.getView();
                aView.setSortColumnIndexes(theSortColumnIndexes, theSortOrder);
            }
        }
        // update the cached worklistdisplay too so we don't have to sort again
        if(itsCachedWorklistDisplay != null)
        {
            // Each cached display passes the call on to its own cached display, if it has one.
            itsCachedWorklistDisplay.setSortColumnIndexes(theSortColumnIndexes, theSortOrder);
        }
    }
    
	/**
	 * Only block views that are date-folder views are re-sorted; other views are skipped.
	 */
	public void sortDateFolderViews(boolean isAscending) {

		synchronized (this.blockViews) {
			for (WorklistBlockPanel block : blockViews.values()) {
				AbstractListView aView = block.getView();

				if (aView instanceof DateFolderListView) {
					((DateFolderListView) aView)
							.sortDateFolderListView(isAscending);
				}
			}
		}

	}

    public WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy(final WorklistEntry theEntry)
    {
        synchronized(blockViews)
        {
            // Returns the hierarchy from the first block view that knows the entry, or null when
            // no block view does; map order decides which block is asked first.
            for(WorklistBlockPanel block : blockViews.values())
            {
                AbstractListView aView = block.getView();
                WorklistEntryWidgetHierarchy hier = aView.getWorklistEntryWidgetHierarchy(theEntry);
                if(hier != null)
                {
                    return hier;
                }
            }
        }
        return null;
    }

    public void switchViewType(final int[] theSortColumnIndexes, final boolean theSortAscendingFlag)
    {
        // The mode is read from the main view's current type, so it records which view is shown
        // before the view is redrawn.
        itsViewListMode = (getMainView() instanceof PatientListView) ? ViewListMode.PATIENTLIST : ViewListMode.WORKLIST;
        setView(theSortColumnIndexes, theSortAscendingFlag);
    }

    public void setWorklistNavigationHint(final WorklistTableModel theWorklistTableModel)
    {
    }

    /**
     * Collects the entries of every block into one new list; an entry held by more than one block
     * may appear more than once.
     */
    public List<WorklistEntry> getAllWorklistEntries()
    {
        ArrayList<WorklistEntry> aEntryList = new ArrayList<WorklistEntry>();

        synchronized(blockViews)
        {
            for(WorklistBlockPanel block : blockViews.values())
            {
                AbstractListView aView = block.getView();
                aView.collectWorklistEntries(aEntryList);
            }
        }

        return aEntryList;
    }

    /**
     * Every block view gets the new cached image count, so an entry shown in several blocks is
     * updated in each.
     */
    public void updateCachedImageCountByStudyInstanceUID(String theStudyInstanceUID, int theCount)
    {
        synchronized(blockViews)
        {
            for(WorklistBlockPanel block : blockViews.values())
            {
                AbstractListView aView = block.getView();
                aView.updateCachedImageCountByStudyInstanceUID(theStudyInstanceUID, theCount);
            }
        }
    }


    public boolean showPriors(String theEntryID)
    {
        boolean res = false;
        // Every block is asked, even after one succeeds, and the result is true if any block
        // showed the priors.
        synchronized(blockViews)
        { // entry could exist in multiple blocks
            for(WorklistBlockPanel block : blockViews.values())
            {
                AbstractListView aView = block.getView();
                if(aView.showPriors(theEntryID))
                {
                    res = true;
                }
            }
        }
        return res;
    }
    
    /**
     * Hide the prior studies of a worklist entry.
     */
    public boolean hidePriors(String theEntryID)
    {
        boolean res = false;
        synchronized(blockViews)
        { // entry could exist in multiple blocks
            for(WorklistBlockPanel block : blockViews.values())
            {
                AbstractListView aView = block.getView();
                if(aView.hidePriors(theEntryID))
                {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Adding and removing manual priors is sent to the view manager of every block.
     */
    public void manualPriorsAdded(WorklistEntry prior)
    {
        synchronized(blockViews)
        {
            for(WorklistBlockPanel block : blockViews.values())
            {
                block.getViewManager().manualPriorsAdded(prior);
            }
        }
    }

    public void manualPriorsRemoved(WorklistEntry prior)
    {
        synchronized(blockViews)
        {
            for(WorklistBlockPanel block : blockViews.values())
            {
                block.getViewManager().manualPriorsRemoved(prior);
            }
        }
    }

    /**
     * Every block's view manager removes all of its orders.
     */
    public void removeAllOrders()
    {
        synchronized(blockViews)
        {
            for(WorklistBlockPanel block : blockViews.values())
            {
                block.getViewManager().removeAllOrders();
            }
        }
    }

    /**
     * The display given here is read once by the next init, which copies study lists from it and
     * then drops it.
     */
    public void cacheSoureWorklistDisplay(WorklistDisplay theCachedWorklistDisplay)
    {
        itsCachedWorklistDisplay = theCachedWorklistDisplay;
    }

    // ////////////////////////////////////////////////////////
    // Tab Label computations.
    // ////////////////////////////////

    private static Graphics2D graphic2D = null;

    /**
     * @return the 2D graphics for the panel.
     */
    private static synchronized Graphics2D getGraphics2D()
    {
        // A 16x16 image is created lazily and only for its font render context; the method is
        // static and synchronized, so all instances share one Graphics2D.
        if(graphic2D == null)
        {
            // create image to get font metrics
            final BufferedImage anImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            graphic2D = (Graphics2D) anImage.getGraphics();
        }
        return graphic2D;
    }

    /**
     * The icon dimensions.
     * 
     * @param anIcon the icon to return dimensions for.
     * @return the dimension (icon width X height); null safe, default values of zero returned for null entries.
     */
    private static Dimension getIconDimension(final Icon anIcon)
    {
        // A null icon counts as 0 by 0.
        return (anIcon == null) ? new Dimension(0, 0) : new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight());
    }

    /**
     * @return the maximum of the left and right icon sizes added into the font's size.
     */
    public static Dimension computeMaximumDimension(JLabel textLabel)
    {
        // Width is the wider of the two arrow icons, plus the label's icon-text gap, plus the text
        // width. Height is the largest of both icon heights and the text height. For example,
        // icons of 12x12 and 10x14 with a gap of 4 and text of 60x15 give 76 by 15.
        Dimension aStringDim = getTabStringDimensions(textLabel);
        Dimension anOpenIconDimension = getIconDimension(DOWNICON);
        Dimension aClosedIconDimension = getIconDimension(RIGHTICON);

        // add the widths of the 'expanded' icon.
        int aWidth = anOpenIconDimension.width;
        if(aClosedIconDimension.width > aWidth)
        {
            aWidth = aClosedIconDimension.width;
        }
        aWidth += (textLabel.getIconTextGap() + aStringDim.width);
        // take the MAX of the 'open' icon, "closed" icon and the string height
        int aHeight = anOpenIconDimension.height;
        if(aClosedIconDimension.height > aHeight)
        {
            aHeight = aClosedIconDimension.height;
        }
        if(aStringDim.height > aHeight)
        {
            aHeight = aStringDim.height;
        }

        return new Dimension(aWidth, aHeight);
    }

    /** @return the dimension of string relative to the font used in the component. */
    private static Dimension getTabStringDimensions(JLabel textLabel)
    {
        // font.
        FontRenderContext aContext = getGraphics2D().getFontRenderContext();
        // A label without a font measures its text in the font named by the UI defaults key
        // "WD.font.folder".
        Font aFont = textLabel.getFont();
        if(aFont == null)
        {
            String aFontName = UIManager.getDefaults().getString("WD.font.folder");
            aFont = Font.decode(aFontName);
        }

        Rectangle2D aBox = aFont.getStringBounds(textLabel.getText(), aContext);
        // Rounds to the nearest pixel by adding 0.5 before truncation; for example, 59.6 becomes
        // 60.
        return new Dimension((int) (aBox.getWidth() + 0.5), (int) (aBox.getHeight() + 0.5));
    }
    
    public void updateExamCounts()
    {
        // Without a status panel there is nothing to update.
        WorklistStatusPanel sp = getOwner().getStatusPanel();
        if(sp == null)
        {
            return;
        }
        int aTotalCount = 0;
        int aShownCount = 0;
        boolean aOverLimit = false;
        // Totals and shown counts are summed across blocks, and the over-limit flag is set when
        // any block is over its limit.
        synchronized(blockViews)
        {
            for(WorklistBlockPanel block : blockViews.values())
            {
                aTotalCount += block.getExamCount();
                aShownCount += block.getShownExamCount();
                if(block.isOverLimit())
                {
                    aOverLimit = true;
                }
            }
        }
        sp.setNumberOfExams(aShownCount, aTotalCount, aOverLimit);
    }
    
    /**
     * Switches every block between patient list and worklist, stores the choice for each block
     * when a worklist is selected, and does the same on the cached source display.
     */
    public void switchViews(boolean theViewPatientList)
    {
        int aWorklistID = getOwner().getSelectedWorklistID();
        ViewListMode aViewListMode = (theViewPatientList ? ViewListMode.PATIENTLIST : ViewListMode.WORKLIST);
        setViewListMode(aViewListMode);
        synchronized(blockViews)
        {
            for(WorklistBlockPanel block : blockViews.values())
            { 
                block.switchViewType(theViewPatientList);
                // A negative selected worklist ID skips saving the preference, but the blocks
                // still switch.
                if(aWorklistID >= 0)
                {
                    saveBlockViewModeToWorklistPreferences(aWorklistID, block.getBlockID(), aViewListMode);
                }
            }
        }

        if(itsCachedWorklistDisplay != null)
        { // switch the cached source worklist display to the same view
            itsCachedWorklistDisplay.switchViews(theViewPatientList);
        }
    }

    public void setConsolidated(boolean theConsolidated)
    {
        // Consolidating forces patient-list mode, while leaving consolidation resets the mode to
        // NONE so that init works it out per block.
        itsConsolidated = theConsolidated;
        itsViewListMode = (theConsolidated ? ViewListMode.PATIENTLIST : ViewListMode.NONE);

        // The worklist ID in the client context must be a number; after clear it is empty and
        // parseInt throws.
        saveConsolidatedToWorklistPreferences(Integer.parseInt(clientContext.getWorklistId()), theConsolidated);

        // The old panels are cleared before init builds new ones from the new consolidation state.
        clearBlockViews();
        init();
        
        itsWorklistLauncher.notifyWorklistSetChangeListenersOfCountReset(Integer.parseInt(clientContext.getWorklistId()));
    }

    public Boolean isConsolidatedView()
    {
        return itsConsolidated;
    }
    
    private void clearBlockViews()
    {
        synchronized(blockViews)
        {
            for(WorklistBlockPanel block : blockViews.values())
            {
                // Each panel is cleared before the map is emptied, while the map lock is still
                // held.
                block.clear();
            }
            blockViews.clear();
        }
    }


    public void refreshDictionary(boolean theForceRefreshDictionary)
    {
        // The new dictionary is used from the next setDisplayInfo call, which rebuilds the status
        // info and the buttons from it.
        worklistDictionary = getOwner().getWorklistDictionary(theForceRefreshDictionary);
    }
    /**
     * Returns the block's stored mode from the first preference item whose worklist ID matches, or
     * NONE when there are no preferences, no matching item, or a value that does not name a mode.
     */
    private ViewListMode getViewListModeFromPreference(int theWorklistID, int theBlockID)
    {
        ViewListMode aViewListMode = ViewListMode.NONE;
        
        WorklistPreferences aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
        if (aWorklistPreferences != null)
        {
            Vector<WorklistPreferenceItem> aWorklistPreferenceList = aWorklistPreferences.getWorklistPreference();
            if (aWorklistPreferenceList != null)
            {
                for (WorklistPreferenceItem worklistPreferenceValue:aWorklistPreferenceList)
                {
                    if(worklistPreferenceValue.getWorklistId() == theWorklistID)
                    {
                        String aViewMode = worklistPreferenceValue.getBlockViewMode(theBlockID);
                        // Only the first matching item is read; later items with the same ID are
                        // ignored.
                        aViewListMode = convertToViewListMode(aViewMode);
                        break;
                    }
                }
            }
        }
        
        return aViewListMode;
    }


    /**
     * Returns the stored consolidated flag of the first matching preference item, which may itself
     * be null. Null tells init to fall back to the worklist definition.
     */
    public static Boolean getConsolidatedFromPreference(int theWorklistID)
    {
        WorklistPreferences aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
        if (aWorklistPreferences != null)
        {
            Vector<WorklistPreferenceItem> aWorklistPreferenceList = aWorklistPreferences.getWorklistPreference();
            if (aWorklistPreferenceList != null)
            {
                for (WorklistPreferenceItem worklistPreferenceValue:aWorklistPreferenceList)
                {
                    if(worklistPreferenceValue.getWorklistId() == theWorklistID)
                    {
                        return worklistPreferenceValue.isConsolidatedView();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Matches the enum names case-insensitively; null or any other text maps to NONE, because
     * equalsIgnoreCase returns false for those.
     */
    private static ViewListMode convertToViewListMode(String theViewMode)
    {
        ViewListMode aViewMode = ViewListMode.NONE;
        if(ViewListMode.PATIENTLIST.toString().equalsIgnoreCase(theViewMode))
        {
            aViewMode = ViewListMode.PATIENTLIST;
        }
        else if(ViewListMode.WORKLIST.toString().equalsIgnoreCase(theViewMode))
        {
            aViewMode = ViewListMode.WORKLIST;
        }
        return aViewMode;
    }

    /**
     * Returns the first preference item for the worklist ID, or null when the preferences or their
     * list are missing or no item matches.
     */
    private WorklistPreferenceItem getWorklistPreference(WorklistPreferences theWorklistPreferences, int theWorklistID)
    {
        Vector<WorklistPreferenceItem> aWorklistPreferenceList = null;
        if (theWorklistPreferences != null)
        {
            aWorklistPreferenceList =theWorklistPreferences.getWorklistPreference();
            if (aWorklistPreferenceList != null)
            {
                for (WorklistPreferenceItem worklistPreferenceValue:aWorklistPreferenceList)
                {
                    //if the worklist is already exist
                    if(worklistPreferenceValue.getWorklistId() == theWorklistID)
                    {
                        return worklistPreferenceValue;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Save the Worklist block view mode in the Worklist preference
     * @param theWorklistID the Worklist ID
     * @param theBlockID the Worklist block ID
     * @param theViewListMode the view mode
     */
    public void saveBlockViewModeToWorklistPreferences(int theWorklistID, int theBlockID, ViewListMode theViewListMode)
    {
 
        // The mode is stored by its enum name, which convertToViewListMode later reads back.
        String aViewListModeString = theViewListMode.toString();
        WorklistPreferenceItem aWorklistPreferenceItem;
        
        Vector<WorklistPreferenceItem> aWorklistPreferenceList = null;

        WorklistPreferences aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
        //check if the current worklist preference
        WorklistPreferenceItem aWorklistPreference = getWorklistPreference(aWorklistPreferences, theWorklistID);

        // An existing item is changed in place; otherwise a new item with empty column lists is
        // added to the list, and missing preferences or a missing list are created first.
        if(aWorklistPreference != null)
        {
            aWorklistPreference.setBlockViewMode(theBlockID, aViewListModeString);
        }
        else
        {
            if (aWorklistPreferences == null)
            {
                aWorklistPreferences = new WorklistPreferences();
            }

            aWorklistPreferenceList = aWorklistPreferences.getWorklistPreference();
            if (aWorklistPreferenceList == null)
            {
                aWorklistPreferenceList = new Vector<WorklistPreferenceItem>();
            }
            Vector<String> aColumnNameList = new Vector<String>();
            Vector<String> aColumnWidthList = new Vector<String>();
            new ArrayList<>();
            aWorklistPreferenceItem = new WorklistPreferenceItem(theWorklistID, aColumnNameList, aColumnWidthList, null, null, null, null);
            aWorklistPreferenceItem.setBlockViewMode(theBlockID, aViewListModeString);
            aWorklistPreferenceList.add(aWorklistPreferenceItem);
            aWorklistPreferences.setWorklistPreference(aWorklistPreferenceList);
        }

        // The whole preference set is written back as one string under "worklistPreferences" in
        // both cases.
        PreferenceManager.getInstance().setPreference("worklistPreferences", aWorklistPreferences.toString());
    
    }

    /**
     * Save the consolidate state in the Worklist preference
     * @param theWorklistID the Worklist ID
     * @param theIsConsolidated the consolidated state
     */
    public void saveConsolidatedToWorklistPreferences(int theWorklistID, boolean theIsConsolidated)
    {
        WorklistPreferenceItem aWorklistPreferenceItem;
        
        Vector<WorklistPreferenceItem> aWorklistPreferenceList = null;

        WorklistPreferences aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
        //check if the current worklist preference
        WorklistPreferenceItem aWorklistPreference = getWorklistPreference(aWorklistPreferences, theWorklistID);

        // An existing item gets the new flag in place; otherwise a new item with empty column
        // lists is added, in the same way as for the block view mode.
        if(aWorklistPreference != null)
        {
            aWorklistPreference.setConsolidatedView(theIsConsolidated);
        }
        else
        {
            if (aWorklistPreferences == null)
            {
                aWorklistPreferences = new WorklistPreferences();
            }

            aWorklistPreferenceList = aWorklistPreferences.getWorklistPreference();
            if (aWorklistPreferenceList == null)
            {
                aWorklistPreferenceList = new Vector<WorklistPreferenceItem>();
            }
            Vector<String> aColumnNameList = new Vector<String>();
            Vector<String> aColumnWidthList = new Vector<String>();
            new ArrayList<>();
            aWorklistPreferenceItem = new WorklistPreferenceItem(theWorklistID, aColumnNameList, aColumnWidthList, null, null, null, null);
            aWorklistPreferenceItem.setConsolidatedView(theIsConsolidated);
            aWorklistPreferenceList.add(aWorklistPreferenceItem);
            aWorklistPreferences.setWorklistPreference(aWorklistPreferenceList);
        }

        // All worklist preferences, including any block view modes, are saved again together with
        // the changed flag.
        PreferenceManager.getInstance().setPreference("worklistPreferences", aWorklistPreferences.toString());
    
    }

}
