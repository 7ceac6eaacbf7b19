/*
 * Shows the user's recently viewed studies as a paged Swing table fed from the shared
 * RecentStudiesHolder. The holder's map becomes a list sorted newest first, and
 * executeSearchActionCommand copies one page of that list into the table model. Each copied row
 * gets action commands whose names, visibility and enable flags come from preferences, with this
 * panel as their listener. The page-size combo box and the previous/next buttons change
 * itsPageSize and itsCurrentPage and re-run the paging, while holder change events rebuild the
 * list first. Row actions return through executeOSCActionCommand, and column order and widths
 * persist through java.util.prefs.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.RecentStudiesHolder;
import com.torvodor.study.model.RecentlyViewedStudiesListChangeEvent;
import com.torvodor.study.model.RecentlyViewedStudiesListChangeListener;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.OpenStudyRequest;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.RecentlyViewedOSCStudySummary;
import com.torvodor.viewer.synth.osc.model.RecentlyViewedTableModel;
import com.torvodor.viewer.synth.ui.progressindicator.BlankProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.HyperLinkButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/**
 * Acts as the listener for its own paging buttons, for the action commands of every row it builds,
 * and for list changes in the RecentStudiesHolder singleton.
 */
public class RecentlyViewedStudiesPanel extends JPanel implements ActionListener, OSCActionCommandListener,RecentlyViewedStudiesListChangeListener{

    private static final long serialVersionUID = 1L;

    private JLabel itsMessageLabel;
    private JComboBox itsPageSizeList;

    /**
     * Kept as strings because the combo box shows them directly; the item listener parses the
     * selected one back into an int.
     */
    private static final String[] itsPageSizeOptions = new String[]{"10","20","50","100","150","200"};
    /**
     * Starts at 10 so the button labels built during init() read "Next 10 >>"; initModel may then
     * replace it with the stored page size.
     */
    private int itsPageSize = 10;

    private HyperLinkButton itsNextButton;
    private HyperLinkButton itsPreviousButton;

    private JScrollPane itsResultScrollPane;
    private RecentlyViewedTableModel itsQueryResultDataModel;
    private StudyQueryResultTable itsQueryResultTable;
    private ImageViewerContainer itsImageViewerContainer;

    private OpenStudyRequest itsOPenStudyRequestListener;

    /**
     * Fallbacks with three entries each, used when the matching preference is absent, empty or
     * cannot be parsed; position i of each array belongs to defaultCommandList[i].
     */
    private final static boolean defaultEnableList[] = {true,true,true};
    private final static String defaultCommandList[] = {"OSCOpenShowComments","OSCOpenPrimaryViewerCommand","OSCOpenSecondaryViewerCommand"};
    private final static boolean defaultVisibilityList[] = {true,true,true};
    /**
     * Positions in the visibility list that are also gated by user privileges; they apply only to
     * a list parsed from preferences, since the three-entry defaults bypass that check.
     */
    private int OSC_OPENREPORTCOMMAND_INDEX = 3;
    private int OSC_GRANTACCESSCOMMAND_INDEX = 4;
    private int OSC_ASSOCIATEWORKLIST_INDEX = 5;
    private int OSC_CHANGEWORKFLOWCOMMAND_INDEX = 6;
    private int OSC_BURNSTUDYCOMMAND_INDEX = 8;

    private static final String COMMA_SEPERATOR = ",";

    private static final String COLUMNORDERANDVISIBILITY = "COLUMNORDERANDVISIBILITY";
    private static final String COLUMNWIDTH = "COLUMNWIDTH";

    /**
     * Gate checked by executeOSCActionCommand; while false, clicks on row actions are ignored.
     */
    private boolean isActionsEnable=true;
    /**
     * Zero-based page number; the first row shown is itsCurrentPage * itsPageSize.
     */
    private int itsCurrentPage;
    /**
     * Full sorted list the pages are cut from; the copy constructor shares this same list object
     * with the panel it copies.
     */
    ArrayList<RecentlyViewedOSCStudySummary>itsRecentStudySummaryList;


    private final static Logger itsLogger = Logger.getLogger(RecentlyViewedStudiesPanel.class);

    /**
     * Order matters: init() builds the label, buttons, combo box and scroll pane that initModel
     * and executeSearchActionCommand use, and loadPreferences needs the table that initModel
     * creates.
     */
    public RecentlyViewedStudiesPanel(ImageViewerContainer theImageViewerContainer)
    {
        itsImageViewerContainer = theImageViewerContainer;
        init();
        initModel();
        // Registers for list changes so the table refreshes when studies are viewed;
        // removeListeners undoes this.
        RecentStudiesHolder.getInstance().addRecentStudiesListChangeListener(this);
        loadPreferences();
    }

    /**
     * Builds a second panel that shows the same page as the given one without searching again:
     * rows are copied from its table model, and its label text, button states, page size and page
     * number are taken over.
     */
    public RecentlyViewedStudiesPanel(RecentlyViewedStudiesPanel theRecentlyViewedStudiesPanel) {
    	itsImageViewerContainer = theRecentlyViewedStudiesPanel.getImageViewerContainer();
        init();
        itsPageSize = theRecentlyViewedStudiesPanel.getPageSize();
        itsQueryResultDataModel = new RecentlyViewedTableModel();
        itsRecentStudySummaryList = new ArrayList<RecentlyViewedOSCStudySummary>();
        // Replaces the list created on the line above, so both panels then hold the same list
        // object.
        itsRecentStudySummaryList = theRecentlyViewedStudiesPanel.getRecentSummaryList();
        itsQueryResultTable = new StudyQueryResultTable(itsQueryResultDataModel);
        hideUnUsedColumns();
        itsResultScrollPane.add(itsQueryResultTable);
        itsResultScrollPane.setViewportView(itsQueryResultTable);

        // The table must exist before rows are copied in, since the rows are added to the model
        // the table was built on.
        loadTableData(theRecentlyViewedStudiesPanel);
        itsMessageLabel.setText(theRecentlyViewedStudiesPanel.getMessageLabel().getText());
        itsNextButton.setEnabled(theRecentlyViewedStudiesPanel.getNextButton().isEnabled());
        itsPreviousButton.setEnabled(theRecentlyViewedStudiesPanel.getPreviousButton().isEnabled());

        // Selecting the page size fires the combo listener when it differs from the current
        // selection, which resets itsCurrentPage to 0; the source's page number is therefore
        // restored only afterwards.
        itsPageSizeList.setSelectedItem(Integer.toString(itsPageSize));
        itsCurrentPage = theRecentlyViewedStudiesPanel.getCurrentPage();
    }

    public void init(){
        setLayout(new BorderLayout());
        JPanel aSearchAndMessagePanel = getSearchAndMessagePanel();
        JPanel aResultPanel = getResultPanel();

        add(aSearchAndMessagePanel,BorderLayout.PAGE_START);
        add(aResultPanel, BorderLayout.CENTER);
    }

	public void initModel() {

	     // The list is filled before the page size is read and the table is built, so the first
	     // executeSearchActionCommand already has data to cut a page from.
	     itsQueryResultDataModel = new RecentlyViewedTableModel();
       itsRecentStudySummaryList = new ArrayList<RecentlyViewedOSCStudySummary>();


       populateRecentStudySummaryList();

       // Falls back to 100 when no value is stored; a stored value of zero or less keeps the
       // field's initial 10.
       int aRecentStudiesPageSize = PreferenceManager.getInstance().getPreferenceAsInt("recentStudiesPageSize", 100);
       if (aRecentStudiesPageSize > 0) {
         itsPageSize = aRecentStudiesPageSize;
       }
       // Runs before the table is created, so the first page fills the model that the new table
       // then displays.
       executeSearchActionCommand();
       itsQueryResultTable = new StudyQueryResultTable(itsQueryResultDataModel);
       hideUnUsedColumns();
       // With a stored size of 100 this fires the combo listener: the page is reset to 0 and the
       // size stored again, no second search runs because itsPageSize already equals 100, and the
       // button labels change to "Next 100 >>".
       itsPageSizeList.setSelectedItem(Integer.toString(itsPageSize));
       itsResultScrollPane.add(itsQueryResultTable);
       itsResultScrollPane.setViewportView(itsQueryResultTable);
	}

	// Hides the selection column (0) and the status column (11) of the table model.
	private void hideUnUsedColumns() {
		// Columns are looked up by the model's column names and removed only from the table's
		// view, so the model keeps their data and later view indices shift down.
		TableColumn aSelectTableColumn = itsQueryResultTable.getColumn(itsQueryResultDataModel.getColumnName(0));
		TableColumn aStatusTableColumn = itsQueryResultTable.getColumn(itsQueryResultDataModel.getColumnName(11));
		itsQueryResultTable.removeColumn(aSelectTableColumn);
		itsQueryResultTable.removeColumn(aStatusTableColumn);
	}

	public ArrayList<RecentlyViewedOSCStudySummary> getRecentSummaryList() {
		return itsRecentStudySummaryList;
	}


    private JPanel getSearchAndMessagePanel(){
        JPanel aBottomPanel = WidgetFactory.getInstance().getJPanel();
        aBottomPanel.setLayout(new BorderLayout());
        aBottomPanel.setBorder(BorderFactory.createEmptyBorder(5,5,0,5));

        aBottomPanel.add(getMessageLabel(), BorderLayout.LINE_START);
        aBottomPanel.add(getPageSizePanel(), BorderLayout.CENTER);
        JPanel aPagingControlPanel = WidgetFactory.getInstance().getJPanel();

        aPagingControlPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        aPagingControlPanel.add(getPreviousButton());
        JSeparator aVerticalSeparator = WidgetFactory.getInstance().getJSeparator(JSeparator.VERTICAL);
        aVerticalSeparator.setPreferredSize(new Dimension(4,13));
        aVerticalSeparator.setForeground(Color.GRAY);
        aVerticalSeparator.setBackground(Color.GRAY);
        aPagingControlPanel.add(aVerticalSeparator);
        aPagingControlPanel.add(getNextButton());

        aBottomPanel.add(aPagingControlPanel,BorderLayout.LINE_END);
        return aBottomPanel;
    }

    private JLabel getMessageLabel() {
        if (itsMessageLabel == null) itsMessageLabel = WidgetFactory.getInstance().getJLabel("");
        return itsMessageLabel;
    }

    private JPanel getPageSizePanel() {
        JPanel aPageSizePanel = WidgetFactory.getInstance().getJPanel();
        aPageSizePanel.setLayout(new FlowLayout(FlowLayout.TRAILING, 5, 0));
        aPageSizePanel.add(new JLabel("Number of Studies per Page:"), BorderLayout.LINE_START);
        itsPageSizeList = new JComboBox(itsPageSizeOptions);
        itsPageSizeList.addItemListener(new ItemListener() {
            // Each change stores the size as a preference and restarts at the first page; the
            // table is rebuilt only when the size actually differs.
            public void itemStateChanged(ItemEvent theE) {
                itsCurrentPage = 0;
                int aSelectedPageSize = Integer.parseInt((String) itsPageSizeList.getSelectedItem());
                PreferenceManager.getInstance().setPreference("recentStudiesPageSize", aSelectedPageSize);

                if (itsPageSize != aSelectedPageSize) {
                    itsPageSize = aSelectedPageSize;
                    executeSearchActionCommand();
                }
                // Labels are refreshed on every change, e.g. choosing "50" gives "Next 50 >>" and
                // "<< Previous 50".
                itsNextButton.setText("Next " + itsPageSize + " >>");
                itsPreviousButton.setText("<< Previous " + itsPageSize);
            }
        });
        // The listener is already attached at this point, so a selection that differs from the
        // current one runs it.
        itsPageSizeList.setSelectedItem(Integer.toString(itsPageSize));
        aPageSizePanel.add(itsPageSizeList, BorderLayout.CENTER);
        return aPageSizePanel;
    }

    private JButton getPreviousButton() {
        if (itsPreviousButton == null) {
            itsPreviousButton = WidgetFactory.getInstance().getHyperLinkButton("<< Previous " + itsPageSize);
            itsPreviousButton.setPreferredSize(new Dimension(90, 20));
            itsPreviousButton.addActionListener(this);
        }
        return itsPreviousButton;
    }

    /**
     * No bounds check is needed here, because updateTableWithNewData enables Previous only after
     * the first page and Next only while rows remain.
     */
    public void actionPerformed(ActionEvent theEvent) {
        Object aSource = theEvent.getSource();
        if (aSource.equals(itsPreviousButton)) {
            itsCurrentPage--;
            executeSearchActionCommand();
        }
        else if (aSource.equals(itsNextButton)) {
            itsCurrentPage++;
            executeSearchActionCommand();
        }

    }

    /**
     * Reads the source panel's private model directly, which the same class permits; rows that are
     * not RecentlyViewedOSCStudySummary instances are skipped.
     */
    private void loadTableData(RecentlyViewedStudiesPanel theSource){
        int aRowCount = theSource.itsQueryResultDataModel.getRowCount();

        for (int aRowIndex = 0; aRowIndex < aRowCount; aRowIndex++) {
            OSCStudySummary studySummaryAt = theSource.itsQueryResultDataModel.getStudySummaryAt(aRowIndex);
            if(studySummaryAt instanceof RecentlyViewedOSCStudySummary)
            {
                String aUserName = ((RecentlyViewedOSCStudySummary)studySummaryAt).getUserName();
                String aServerURL = ((RecentlyViewedOSCStudySummary)studySummaryAt).getServerURL();
                Date aViewedDateTime = ((RecentlyViewedOSCStudySummary)studySummaryAt).getViewedDateTime();
                // Each row is rebuilt as a new summary with its own command set and this panel as
                // listener, rather than reusing the source panel's objects.
                RecentlyViewedOSCStudySummary aRecentStudySummary = new RecentlyViewedOSCStudySummary(studySummaryAt, aUserName, aServerURL, aViewedDateTime);
                itsQueryResultDataModel.addStudySummary(aRecentStudySummary);
                aRecentStudySummary.initOSCActionCommand(getOSCActionCommandList(), getOSCActionCommandVisibilityList(), getOSCActionCommandEnableList());
                aRecentStudySummary.addOSCActionCommandListener(this);
            }
        }
    }

    public int getPageSize() {
		return itsPageSize;
	}

	public int getCurrentPage() {
		return itsCurrentPage;
	}

    private void populateRecentStudySummaryList() {
        // Map iteration order is not the viewing order, which is why the list is sorted by viewed
        // date afterwards.
        HashMap<String, RecentlyViewedOSCStudySummary.RecentlyViewedStudySummary> aRecentStudiesDataList = RecentStudiesHolder.getInstance().getRecentStudiesDataList();
        ArrayList<RecentlyViewedOSCStudySummary>aRecentStudiesList = new ArrayList<RecentlyViewedOSCStudySummary>();
        Set<String> aKeySet = aRecentStudiesDataList.keySet();
        for (String aString : aKeySet) {
            aRecentStudiesList.add(createRecentlyViewedStudySummary(aRecentStudiesDataList.get(aString)));
        }

        // false selects descending order, so the most recently viewed study comes first.
        ViewedDateSorter aViewedDateSorter = new ViewedDateSorter(false);
        Collections.sort(aRecentStudiesList, aViewedDateSorter);
        // Clears and refills the existing list instead of assigning a new one, so any panel
        // sharing this list object sees the new contents.
        itsRecentStudySummaryList.clear();
        itsRecentStudySummaryList.addAll(aRecentStudiesList);
    }

	/**
	 * Keeps itsCurrentPage, so after a change the same page number is cut from the rebuilt list.
	 */
	public void recenlyViewedStudySummaryDataModelChanged(RecentlyViewedStudiesListChangeEvent theEventType) {
        populateRecentStudySummaryList();
		executeSearchActionCommand();
	}

    private RecentlyViewedOSCStudySummary createRecentlyViewedStudySummary(RecentlyViewedOSCStudySummary.RecentlyViewedStudySummary theRecentlyViewedStudySummaryData){
        return new RecentlyViewedOSCStudySummary(theRecentlyViewedStudySummaryData);
    }

    /**
     * Detaches this panel from the command listeners of the rows now shown, then rebuilds the
     * current page; any exception is only logged, leaving the label at "Searching...".
     */
    public synchronized void executeSearchActionCommand() {
        // Disabled during the rebuild; updateTableWithNewData enables it again when the page is
        // past the first.
        itsPreviousButton.setEnabled(false);


        try {
            itsMessageLabel.setText("Searching...");
            int aRowCount = itsQueryResultDataModel.getRowCount();
            OSCStudySummary aStudySummary;
            for (int aRowIndex = 0; aRowIndex < aRowCount; aRowIndex++) {
                aStudySummary = itsQueryResultDataModel.getStudySummaryAt(aRowIndex);
                // The old row summaries are about to be cleared from the model, and removing the
                // listener stops them calling back into this panel.
                aStudySummary.removeOSCActionCommandListener(this);
            }

            updateTableWithNewData();
        } catch (Exception theException) {
            itsLogger.error("Exception occured while executing search action ", theException);
        }
    }

    /**
     * Example: page 2 with size 20 over 45 studies gives start 40 and end 60, clamped to 45, so 5
     * rows are shown, Next is disabled (45 is not greater than 45) and Previous is enabled.
     */
    private void updateTableWithNewData() {
    	ArrayList<RecentlyViewedOSCStudySummary>aRecentStudiesSummaryAsList = new ArrayList<RecentlyViewedOSCStudySummary>();
    	// Works directly on the shared field; the list created on the line above is replaced at
    	// once.
    	aRecentStudiesSummaryAsList = itsRecentStudySummaryList;
        int anArrayStartIndex = itsCurrentPage * itsPageSize;
        int anArrayEndIndex = anArrayStartIndex + itsPageSize;

        int aListSize = aRecentStudiesSummaryAsList.size();

        anArrayEndIndex = anArrayEndIndex < aListSize ? anArrayEndIndex : aListSize;
        itsQueryResultDataModel.clear();
        for (int anArrayIndex = anArrayStartIndex; anArrayIndex < anArrayEndIndex; anArrayIndex++) {
        	RecentlyViewedOSCStudySummary aRecentlyViewedOSCStudySummary = aRecentStudiesSummaryAsList.get(anArrayIndex);

            // Each page row is a fresh copy, so commands and listeners attached here do not pile
            // up on the summaries held in the sorted list.
            RecentlyViewedOSCStudySummary aRecentlyViewedStudySummary = new RecentlyViewedOSCStudySummary(aRecentlyViewedOSCStudySummary, aRecentlyViewedOSCStudySummary.getUserName(), aRecentlyViewedOSCStudySummary.getServerURL(), aRecentlyViewedOSCStudySummary.getViewedDateTime());
            aRecentlyViewedStudySummary.initOSCActionCommand(getOSCActionCommandList(), getOSCActionCommandVisibilityList(), getOSCActionCommandEnableList());
            aRecentlyViewedStudySummary.addOSCActionCommandListener(this);
            itsQueryResultDataModel.addStudySummary(aRecentlyViewedStudySummary);
        }

        // Counts only the rows on this page, not the total number of recent studies.
        int aStudiesFoundToDisplay = (anArrayEndIndex - anArrayStartIndex);

        itsMessageLabel.setText("Found " + aStudiesFoundToDisplay + " recently viewed studies.");
        itsNextButton.setEnabled(aListSize > anArrayEndIndex);
        itsPreviousButton.setEnabled(itsCurrentPage > 0);
    }

    private JButton getNextButton() {
        if (itsNextButton == null) {
            itsNextButton = WidgetFactory.getInstance().getHyperLinkButton("Next " + itsPageSize + " >>");
            itsNextButton.setPreferredSize(new Dimension(70, 20));
            itsNextButton.addActionListener(this);
        }
        return itsNextButton;
    }
    private JPanel getResultPanel(){
        JPanel aPanel = WidgetFactory.getInstance().getJPanel();
        aPanel.setLayout(new BorderLayout());
        itsResultScrollPane = new JScrollPane();
        itsResultScrollPane.setBorder(BorderFactory.createCompoundBorder(

                BorderFactory.createEmptyBorder(5,5,5,5),BorderFactory.createLineBorder(Color.GRAY)));
        aPanel.add(itsResultScrollPane, BorderLayout.CENTER);
        return aPanel;
    }

    /**
     *
     * @return the list of enable flags for the study action commands.
     */
    public boolean[] getOSCActionCommandEnableList(){

        boolean[] aCommandEnableList = null;

        if(itsImageViewerContainer!=null){
            String prefValue = PreferenceManager.getInstance().getPreference("recentStudiesPageCommandEnableList");

            if(prefValue!=null&&prefValue.trim().length()>0){
                try{
                    String[] enableList = (prefValue.trim().split(COMMA_SEPERATOR));
                    aCommandEnableList=new boolean[enableList.length];

                    for (int i = 0; i < enableList.length; i++) {
                        aCommandEnableList[i] = Boolean.parseBoolean(enableList[i]);
                    }
                }catch(Exception e){
                    aCommandEnableList = null;

                }
            }
        }

        if(aCommandEnableList==null)
        {
            itsLogger.error("Unable to load the preference from preference manager. Using default preference list");
            aCommandEnableList=defaultEnableList;
        }

        return aCommandEnableList;
    }

    /**
     *
     * @return the list of class names of the study action commands.
     */
    public String[] getOSCActionCommandList(){

        String[] aCommandList = null;
        if(itsImageViewerContainer!=null){
        	String prefValue = PreferenceManager.getInstance().getPreference("recentStudiesPageCommandList");
        	if (!StringUtils.isNullOrEmpty(prefValue)) {
        		aCommandList = (prefValue.split(COMMA_SEPERATOR));
        	}
        }

        if(aCommandList==null)
        {
            itsLogger.error("Unable to load the preference from preference manager. Using default preference list");
            aCommandList=defaultCommandList;
        }

        return aCommandList;
    }

    /**
     *
     * @return the list of visibility flags for the study action commands.
     */
    public boolean[] getOSCActionCommandVisibilityList(){

        boolean[] aCommandVisibilityList = null;
        if(itsImageViewerContainer!=null){
            String prefValue = PreferenceManager.getInstance().getPreference("recentStudiesPageCommandVisibilityList");

            if(prefValue!=null&&prefValue.trim().length()>0){
                try{
                    String[] visibleList = (prefValue.trim().split(COMMA_SEPERATOR));
                    aCommandVisibilityList=new boolean[visibleList.length];

                    for (int i = 0; i < visibleList.length; i++) {
                        aCommandVisibilityList[i] = Boolean.parseBoolean(visibleList[i]);
                    }
                }catch(Exception e){
                    aCommandVisibilityList = null;

                }
            }
            //Check the user priviliges also to set the visibility flag
            if(aCommandVisibilityList!=null){
                try{
                    aCommandVisibilityList[OSC_OPENREPORTCOMMAND_INDEX] = aCommandVisibilityList[OSC_OPENREPORTCOMMAND_INDEX]&&
                    PreferenceManager.getInstance().hasPrivilege("dashboard.reporttab");
                    aCommandVisibilityList[OSC_GRANTACCESSCOMMAND_INDEX] =  aCommandVisibilityList[OSC_GRANTACCESSCOMMAND_INDEX]&&
                    PreferenceManager.getInstance().hasPrivilege("vw.can.grant.access");
                    aCommandVisibilityList[OSC_ASSOCIATEWORKLIST_INDEX] =  aCommandVisibilityList[OSC_ASSOCIATEWORKLIST_INDEX]&&
                    PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist");
                    aCommandVisibilityList[OSC_CHANGEWORKFLOWCOMMAND_INDEX] =  aCommandVisibilityList[OSC_CHANGEWORKFLOWCOMMAND_INDEX]&&
                    PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation");
                    aCommandVisibilityList[OSC_BURNSTUDYCOMMAND_INDEX] = aCommandVisibilityList[OSC_BURNSTUDYCOMMAND_INDEX]&&
                    PreferenceManager.getInstance().hasPrivilege("vw.access.dicomdir.cds");
                }catch(Exception anException){
                    itsLogger.error("Exception caught while the visibility of the buttons are set false in the Query search panel. ", anException);
                }
            }
        }

        if(aCommandVisibilityList==null)
        {
            itsLogger.error("Unable to load the preference from preference manager. Using default preference list");
            aCommandVisibilityList=defaultVisibilityList;
        }

        return aCommandVisibilityList;
    }

    /**
     * Switches to the system look and feel so dialogs opened by commands use it, then restores the
     * Synth look and feel afterwards; exceptions from a command are logged, so the restore still
     * runs. Commands on a study that is still importing are ignored.
     */
    public void executeOSCActionCommand(OSCActionCommand theCommand) {
        LookAndFeelManager.resetSystemLookAndFeel();
        try {
            if (isActionsEnable() && !theCommand.getStudySummary().isImporting()) {
                if (theCommand instanceof OSCOpenPrimaryViewerCommand || theCommand instanceof OSCOpenSecondaryViewerCommand
                        || theCommand instanceof OSCOpenSeriesCommand) {
                    // Shown while an open command runs and disposed in the finally block, so it
                    // goes away even when opening fails.
                    BlankProgressIndicator aBlankProgressIndicator = new BlankProgressIndicator(this, true);
                    try {
                        // Listeners hear of the open before the command runs; this call passes
                        // true as the primary flag for every open command.
                        fireOpenStudyRequest(theCommand.getStudySummary().getStudyInstanceUID(), true);
                        theCommand.executeCommand(itsImageViewerContainer);
                    } finally {
                        aBlankProgressIndicator.dispose();
                    }
                }
                else if (theCommand instanceof OSCBurnStudyCommand) {
                    // The burn command is the only one handed this panel instead of the viewer
                    // container.
                    theCommand.executeCommand(this);
                }
                else if (theCommand instanceof OSCGrantAccessCommand) {
                    theCommand.executeCommand(itsImageViewerContainer);
                }
                else if (theCommand instanceof OSCOpenShowComments) {
                    theCommand.executeCommand(itsImageViewerContainer);
                }
                else if (theCommand instanceof OSCOpenReportCommand) {
                    theCommand.executeCommand(itsImageViewerContainer);
                }
                else{
                    theCommand.executeCommand(itsImageViewerContainer);
                }

            }
        } catch (Exception anException) {
            itsLogger.error(anException.getMessage(), anException);
        }
        LookAndFeelManager.setSynthLookAndFeel();
    }

    /**
     * Attach the OpenStudyRequestListener.
     * @param theRequestListener - OpenStudyRequest object
     */
    public void setOpenStudyRequestListener(OpenStudyRequest theRequestListener){
        // Only one listener is held; a later call replaces the earlier one.
        itsOPenStudyRequestListener = theRequestListener;
    }

    /**
     * Fire the open study request event to the listener attached using
     * "setOpenStudyRequestListener", if any.
     * @param theStudyInstanceUID - Study Instance UID to open
     */
    public void fireOpenStudyRequest(String theStudyInstanceUID, boolean isPrimaryStudy){
        // Passes null as the first argument and this panel as the source.
        if(itsOPenStudyRequestListener!=null)
            itsOPenStudyRequestListener.studyOpenRequestPlaced(null, theStudyInstanceUID,this, isPrimaryStudy);
    }

    public boolean isActionsEnable() {
        return isActionsEnable;
    }

    public void setActionsEnable(boolean theActionsEnable) {
        isActionsEnable = theActionsEnable;
    }

    public ImageViewerContainer getImageViewerContainer() {
		return itsImageViewerContainer;
	}

    /**
     * Joins the visible column names in view order, each followed by a comma, e.g. "Name,Date,";
     * String.split drops the trailing empty entry when the value is read back.
     */
    private String getColumnOrderAndVisibilityPreference(){
    	int aColumnCount = itsQueryResultTable.getColumnCount();
    	String aVisibilityColumnName = "";
    	for(int aColumnIndex=0;aColumnIndex<aColumnCount;aColumnIndex++){
    		aVisibilityColumnName +=itsQueryResultTable.getColumnName(aColumnIndex)+",";
    	}
    	return aVisibilityColumnName;
    }

    /**
     * Records current widths in view order, e.g. "120,80,", which setColumnWidthPreference applies
     * by the same position.
     */
    private String getColumnWidthPreference() {

    	TableColumnModel aColumnModel = itsQueryResultTable.getColumnModel();
    	String aVisibilityColumnWidthString="";
    	if(aColumnModel!=null){
    		for(int aColumnIndex=0;aColumnIndex<aColumnModel.getColumnCount();aColumnIndex++){
    			TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
    			if(aColumn!=null){
    			   aVisibilityColumnWidthString += aColumn.getWidth()+",";
    			}
    		}
    	}
    	return aVisibilityColumnWidthString;
    }

	/**
	 * Showing columns changes the table, so the work runs on the event dispatch thread: directly
	 * if already there, otherwise queued with invokeLater.
	 */
	private void setColumnOrderAndVisibility(final String theColumnVisibilityString) {

		Runnable aRunnable = new Runnable() {
			public void run() {
				if (theColumnVisibilityString != null) {
					String[] aColumnNames = theColumnVisibilityString.split(",");
					itsQueryResultTable.showColumns(aColumnNames);
				}
				else {
					RecentlyViewedStudiesPanel.itsLogger.error("Unable to set the column order and visibility preference. ");
				}
			}
		};

		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(aRunnable);
		} else {
			aRunnable.run();
		}
	}

	/**
	 * Applies widths by view position: extra values are ignored, empty entries leave their column
	 * alone, and a non-numeric entry throws, which stops the remaining columns and is logged.
	 */
	private void setColumnWidthPreference(final String theColumnWidthPreference) {
		try {
			TableColumnModel aColumnModel = itsQueryResultTable.getColumnModel();
			if (aColumnModel != null && theColumnWidthPreference != null) {
				String[] aColumnWidthString = theColumnWidthPreference.split(",");
				for (int aColumnIndex = 0; aColumnIndex < aColumnModel.getColumnCount(); aColumnIndex++) {
					if (aColumnIndex < aColumnWidthString.length) {
						TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
						if (aColumn != null && aColumnWidthString[aColumnIndex] != null && aColumnWidthString[aColumnIndex].length() > 0) {
							aColumn.setPreferredWidth(Integer.parseInt(aColumnWidthString[aColumnIndex]));
						}
					}
				}
			}
			else {
				RecentlyViewedStudiesPanel.itsLogger.error("Unable to set the column width. Invalid preference data.");
			}
		}
		catch (Exception anException) {
			RecentlyViewedStudiesPanel.itsLogger.error("Exception occurred while setting the column width from the preference. ", anException);
		}
	}

	public void savePreferences() {
        //Save the column order and visibility information
        String aClassName = this.getClass().getName();
        // Stored in the user preference node for this class's package, under keys built from the
        // shortened class name.
        Preferences aPreferences = Preferences.userNodeForPackage(this.getClass());
        String aColumnOrderAndVisibilityPreference = getColumnOrderAndVisibilityPreference();
        // Preferences keys are limited to Preferences.MAX_KEY_LENGTH (80). The unshortened key
        // "com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel.COLUMNORDERANDVISIBILITY" is
        // 82 characters, while the "RVSP" form is 60. loadPreferences must build the same key.
        aClassName = aClassName.replace("RecentlyViewedStudiesPanel", "RVSP");
        if (aColumnOrderAndVisibilityPreference != null){
            aPreferences.put(aClassName+"."+COLUMNORDERANDVISIBILITY,aColumnOrderAndVisibilityPreference);
        }
        //Save the column width information.
        String aColumnWidthPreference = getColumnWidthPreference();
        if (aColumnWidthPreference != null){
            // Written as "com.torvodor.viewer.synth.osc.ui.RVSP.COLUMNWIDTH", the same key
            // loadPreferences reads.
            Preferences.userNodeForPackage(this.getClass()).put(aClassName+"."+COLUMNWIDTH,aColumnWidthPreference);
        }
    }

    /**
     * Must run after the table exists; a missing key leaves the table's defaults in place, and the
     * column order is applied before the widths.
     */
    public void loadPreferences(){
        //load the column order and visibility information
        String aClassName = this.getClass().getName();
        Preferences aPreferences = Preferences.userNodeForPackage(this.getClass());
        aClassName = aClassName.replace("RecentlyViewedStudiesPanel", "RVSP");
        String aString = aPreferences.get(aClassName+"."+COLUMNORDERANDVISIBILITY, null);
        if(aString!=null){
            setColumnOrderAndVisibility(aString);
        }
        //Load the column width information.
        String aColumnWidthPreference = aPreferences.get(aClassName+"."+COLUMNWIDTH, null);
        if(aColumnWidthPreference!=null){
            setColumnWidthPreference(aColumnWidthPreference);
        }
    }

    /**
     * Without this call the holder singleton keeps a reference to this panel and goes on notifying
     * it after it is discarded.
     */
    public void removeListeners() {
        RecentStudiesHolder.getInstance().removeRecentStudiesListChangeListener(this);
    }

	 /**
	  * Orders summaries by viewed date; the panel builds it with false, so newer dates sort first.
	  */
	 static class ViewedDateSorter implements Comparator<RecentlyViewedOSCStudySummary> {

	        boolean isAscending = true;

	     public ViewedDateSorter(boolean theAscendingFlag) {
	            isAscending = theAscendingFlag;
	        }

	        public int compare(RecentlyViewedOSCStudySummary theO1, RecentlyViewedOSCStudySummary theO2) {

	        	Date itsFirstSummaryDate1 = theO1.getViewedDateTime();

	        	Date itsFirstSummaryDate2 = theO2.getViewedDateTime();

	            if ((itsFirstSummaryDate1 != null) && (itsFirstSummaryDate2 != null)) {
	                // Example in descending mode: a study viewed on the 5th compares before one
	                // viewed on the 3rd, because the second date's compareTo is taken against the
	                // first.
	                return isAscending ?
	                        itsFirstSummaryDate1.compareTo(itsFirstSummaryDate2) : itsFirstSummaryDate2.compareTo(itsFirstSummaryDate1);
	            }

	            // When either date is null the first argument is reported as smaller, whatever the
	            // order flag.
	            return -1;
	        }

	  }


}
