/*
 * Displays a study's reports in a Swing panel. Structured report models (SRModel) are turned into
 * HTML text and shown in a read-only editor pane, and document models (DOCModel) are loaded into
 * an embedded web browser. setReportPane picks which of the two views is visible. The text
 * builders read shared fields (isHtmlReport, itsReportLineSpacing, equalSymbol) and pass their
 * output through static replacement rules set up when the class loads. Toolbar buttons and key or
 * mouse events change the font size and line spacing, copy the text, or print. Printing builds one
 * HTML document from the patient header, every report of the study and, optionally, a table of
 * prior studies; dispose detaches the listeners once the panel is finished with.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.desktop.WebBrowser;
import com.torvodor.viewer.query.ReportService;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.ReportPrinterUtils;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.dicom.manager.ReportInstance;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.model.DOCModel;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.SRModel;
import com.zennerel.dicom.util.UIDFactory;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.util.PatientIDPair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReportPanel extends GradientPanel {
  
	
	/**
	 * Single unit that refreshReportContent repeats to build the separator placed around the
	 * report content.
	 */
	private static final String EQUAL_SYMBOL = "=";
	private static final long serialVersionUID = 1L;
  /**
   * Serves as both the copy button's tooltip and the popup item's text; actionPerformed finds the
   * popup item by comparing its text with this value, so both uses must stay equal.
   */
  private static final String COPY = "Copy";
  /**
   * This value and the double-spacing one are what itsReportLineSpacing holds and what is stored
   * under the "reportLineSpacing" preference.
   */
  public static final String REPORT_SINGLE_LINE_SPACING = "Single Line Spacing";
  public static final String REPORT_DOUBLE_LINE_SPACING = "Double Line Spacing";
  private static final String REPORT_LINE_SPACING_DISABLE_WARNING = "Line Spacing cannot be changed for HTML Reports";
  /**
   * Sets the popup menu's preferred width, and setBounds also subtracts it from the report pane's
   * width.
   */
  private static final int REPORT_CONTENT_RIGHT_CLICK_MENU_WIDTH = 100;
  private static final int REPORT_CONTENT_RIGHT_CLICK_MENU_HEIGHT = 35;
  /**
   * Fallback label used when no custom MRN label is configured.
   */
  private static final String MRN_COLUMN_NAME = "MRN";

  /**
   * Created at most once, by createReportContentRightClickMenu, and only after a report model is
   * present.
   */
  private JPopupMenu itsReportRightClickMenu;
  /**
   * One listener instance serves the copy and spacing buttons, the popup Copy item, and mouse and
   * key events on the report pane.
   */
  private ReportOperationListener itsReportOperationListener;
  private JButton itsSingleLineSpacingButton;
  private JButton itsDoubleLineSpacingButton;
  private JButton itsCopyButton;
  /**
   * Holds one of the two spacing constants; it starts from the user preference and changes through
   * modifyReportContentLineSpacing.
   */
  private String itsReportLineSpacing;
  
  /**
   * Holds the toolbar; setReportPane shows it for SR models and hides it for DOC models.
   */
  private JPanel itsSRLayerPanel;
  /**
   * Holds the web browser and shares a grid cell with the report scroll pane; only one of the two
   * is made visible at a time.
   */
  private JPanel itsWebBrowserPanel;
  private WebBrowser itsWebBrowser;

  private final static String REPORT_CONTENT_WARNING_MESSAGE = "Unable to display the content of this report.";
  private JButton itsPrintButton;
  private JButton itsTextSizeUpBtn;
  private JButton itsTextSizeDownBtn;
  /**
   * Scrolls the report pane; hidden for DOC models and when the panel is cleared.
   */
  private JScrollPane itsReportScrollPane;
  private AddendumsPanel itsAddendumsPanel;
  
  /**
   * These study and patient fields are filled by setPatientStudyInfo or by getReportHeader(Study),
   * and the print header and priors heading read them.
   */
  private String itsStudyDate;
  private String itsStudyTime;
  private String itsAccession;
  private String itsStudyDescription;
  private String itsStudyInstanceUID;  
  /**
   * Server URL, always ending in '/' when present; it is also the key into itsStudyStatuses.
   */
  private String itsServerUrl;
  /**
   * Set by getReportPane and reused by loadReportPanel, showLoadReportWarning and
   * clearReportPanel, so every view writes into this one ReportPane.
   */
  private JEditorPane itsReportPane;
  /**
   * Handles the print and font-size buttons and table-row changes; dispose sets it to null.
   */
  private ReportListener itsReportListener = new ReportListener();
  /**
   * Model currently shown; while it is null, the right-click menu stays off and key presses on the
   * report pane are consumed.
   */
  private NonImageModel itsNonImageModel;
  private static final Logger itsLogger = Logger.getLogger(ReportPanel.class);
  private ReportInformationContainer itsReportInformationContainer;
  private String itsPatientName; 
  private String itsPatientDOB;
  private String itsPatientSex;
  private String itsPatientId; 
  private String itsPtIdIssuer;
  /**
   * Status update beans keyed by server URL; a null result is stored too, so that URL is not
   * fetched again.
   */
  private HashMap<String, UIWorkflowStatusUpdateBean> itsStudyStatuses = new HashMap<String, UIWorkflowStatusUpdateBean>();
  private boolean isHtmlReport = false; // To find whether the report displayed is html or text.
  /**
   * When not null, each listed delimiter in the print buffer becomes "<br>".
   */
  private static ArrayList<String> itsDelimiters = null; 
  /**
   * Font size the user picked since the last save; 0 means no change, and saveReportFontSize skips
   * writing in that case.
   */
  private int itsModifiedReportFontSize = 0;
  /**
   * Must be set in the static block before any ReplaceWithSpace is created, because each one
   * copies this value when it is built.
   */
  private static String itsSpacesPerTab = "";
  /**
   * Rules applied to every built report string. As a HashSet it runs them in its own iteration
   * order, not the order they were added.
   */
  private static Set<ReplaceWith> itsCharSequenceToReplace = new HashSet<ReplaceWith>();
  /**
   * Rules used only when printing text reports: they strip html and body tags, turn newlines into
   * "<br>" and drop "<>".
   */
  private static Set<ReplaceWith> itsTextReportCharSequenceToReplace = new HashSet<ReplaceWith>();
  
  /**
   * Prior studies for the print table; setReportPane replaces this list with the one it is given.
   */
  private List<ReportStudyInfo> itsPriorReportStudyInfoList = new ArrayList<ReportStudyInfo>();
  /**
   * Static column definitions for the priors table; a column's index in this list is the index
   * getValueAt switches on.
   */
  private static List<PriorReportHeaderProperties> itsPriorReportHeaderList = new ArrayList<PriorReportHeaderProperties>();
  /**
   * Master patient ID and issuer, written by setPatientIDPair and possibly again later by its
   * callback.
   */
  private String itsMasterPatientId;
  private String itsMasterPtIdIssuer;
  
  // Separator line around the report content, recalculated in refreshReportContent()
  private String equalSymbol = "=================";
 
  static {
    // Runs once when the class loads, so changes to the server properties read here take effect
    // only in a new session.
    final ServerConfiguration aServerConfig = PreferenceManager.getInstance().getServerConfiguration(); 
    // Number of spaces a tab expands to; with the default of 6, itsSpacesPerTab becomes six
    // "&nbsp;" entities, 36 characters in all.
    final int numSpacesPerTab = aServerConfig.getTorvodorServerProperty("Torvodor.Report.TabExpansion.Spaces", 6);
    itsSpacesPerTab = StringUtils.repeat("&nbsp;", numSpacesPerTab); 
    // Tab-like sequences all expand to itsSpacesPerTab, so each one is replaced by the same run of
    // "&nbsp;".
    itsCharSequenceToReplace.add(new ReplaceWithSpace("\t"));  
    itsCharSequenceToReplace.add(new ReplaceWithSpace("\\X9"));    
    itsCharSequenceToReplace.add(new ReplaceWithSpace("\\Xa0"));    
    itsCharSequenceToReplace.add(new ReplaceWithSpace("&#009;"));
    // Non-breaking space forms are unified to "&nbsp;", and both a real newline and a literal
    // backslash-n become "<br>".
    itsCharSequenceToReplace.add(new ReplaceWithAString("&#160;", "&nbsp;"));
    itsCharSequenceToReplace.add(new ReplaceWithAString("\\&nbsp;", "&nbsp;"));
    itsCharSequenceToReplace.add(new ReplaceWithAString("\n", "<br>"));
    itsCharSequenceToReplace.add(new ReplaceWithAString("\\n", "<br>"));
    
    // Removes opening html and body tags without regard to case, plus the matching closing tag
    // through the extra string argument.
    itsTextReportCharSequenceToReplace.add(new ReplacePatternWithEmptySpace("<\\s*?html\\s*?.*?\\s*?>", true, "</html>"));
    itsTextReportCharSequenceToReplace.add(new ReplacePatternWithEmptySpace("<\\s*?body\\s*?.*?\\s*?>", true, "</body>"));    
    itsTextReportCharSequenceToReplace.add(new ReplaceWithAString("\n", "<br>"));
    itsTextReportCharSequenceToReplace.add(new ReplaceWithAString("\\n", "<br>"));
    itsTextReportCharSequenceToReplace.add(new ReplaceWithAString("<>", ""));
    // The line-break property is a list of tokens separated by spaces, and each token adds a rule
    // that replaces it with "<br>"; an empty property adds nothing.
    final String aServerProperty = aServerConfig.getTorvodorServerProperty("Torvodor.Report.Line-Break", "");
    if (aServerProperty.length() > 0) {
      try { 
        final StringTokenizer aTokenizer = new StringTokenizer(aServerProperty, " ");
        while (aTokenizer.hasMoreTokens()) {
          String aLineBreakChar = aTokenizer.nextToken();
          if (aLineBreakChar.equals("\\")) {
            // A lone backslash token is stored as two backslashes; String.replace matches
            // literally, so this rule matches a doubled backslash in the report text.
            aLineBreakChar = "\\\\";
          }
          ReportPanel.itsCharSequenceToReplace.add(new ReplaceWithAString(aLineBreakChar, "<br>"));
        }
      } catch (Exception e) {
        // Rules added before the failure stay in the set; only the remaining tokens are lost.
        itsLogger.error("Line-Break parsing exception, ignore it: " + aServerProperty, e);        
      }
    }
    // Column header text and pixel width for the priors table, in the order getValueAt uses (0
    // description, 1 accession, 2 report time, 3 study time, 4 report count).
    itsPriorReportHeaderList.add(new PriorReportHeaderProperties("Study Description", 250));
    itsPriorReportHeaderList.add(new PriorReportHeaderProperties("Accession Number", 200));
    itsPriorReportHeaderList.add(new PriorReportHeaderProperties("Report Date & Time", 150));
    itsPriorReportHeaderList.add(new PriorReportHeaderProperties("Study Date & Time", 100));
    itsPriorReportHeaderList.add(new PriorReportHeaderProperties("# of Reports", 50)); 
  }  
  
  /**
   * Main constructor: reads the server URL, takes the first report as the current model and builds
   * the full GUI. The patient and study fields are still unset when initGUI runs here.
   */
  public ReportPanel(List<NonImageModel> theReports,
                    ReportInformationContainer theReportInformationContainer) {
	super(ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor(),
        ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor(),
        ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor(), 0.05f, 0.1f,
        ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor(), 7, 10);
    
    // Cache up the url property
    itsServerUrl= PreferenceManager.getInstance().getServerURL();
    // We should append '/' at the end of URL.
    if(itsServerUrl != null && !itsServerUrl.endsWith("/")) {
      // For example, a URL ending in "app" becomes "app/", so later lookups and concatenations
      // always see one trailing slash.
      itsServerUrl =itsServerUrl+"/";
    }
    
    // An empty list leaves the model null; loadReportPanel then builds no right-click menu and
    // keyPressed consumes every key.
    itsNonImageModel = theReports.size() > 0 ? theReports.get(0) : null;
    // Get the Web Browser instance here. This will initialize the web browser.
    getWebBrowser();
   
    itsReportOperationListener = new ReportOperationListener();
    // Defaults to single spacing when no preference has been stored.
    itsReportLineSpacing = getReportLineSpacingFromUserPreference();
    itsReportInformationContainer = theReportInformationContainer;
    initGUI();
  }

  /**
   * A null synopsis leaves every field unchanged. A null study date-time gives empty date and time
   * strings instead of formatting null.
   */
  public void setPatientStudyInfo(StudySynopsis theSudySynopsis) {
    if (theSudySynopsis != null) {
      itsPatientName = theSudySynopsis.getPatientName();
      itsPatientDOB = UIUtilities.formatDate(theSudySynopsis.getPatientBirthDate());
      itsPatientSex = theSudySynopsis.getPatientSex();
      itsPatientId = theSudySynopsis.getPatientId();
      itsPtIdIssuer = theSudySynopsis.getPtIdIssuer();
      itsStudyDate = theSudySynopsis.getStudyDateTime() != null? UIUtilities.formatDate(theSudySynopsis.getStudyDateTime()): "";
      itsStudyTime = theSudySynopsis.getStudyDateTime() != null? UIUtilities.formatTime(theSudySynopsis.getStudyDateTime()): "";
      itsAccession = theSudySynopsis.getAccessionNumber();
      itsStudyDescription = theSudySynopsis.getStudyDescription();
      itsStudyInstanceUID = theSudySynopsis.getStudyInstanceUid();
    }
  }

  /**
   * Lightweight constructor: it builds no components, reads neither the server URL nor the spacing
   * preference, and only records whether the given report is HTML.
   */
  public ReportPanel(NonImageModel theReport) {
	    super(ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor(),
	          ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor(),
	          ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor(), 0.05f, 0.1f,
	          ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor(), 7, 10);
	  
	  isHtmlReport = ReportViewerUtils.isHtmlReport(theReport);
  }

  private void initGUI() {

    // The look and feel is set before any component below is created, so each component takes its
    // UI from it.
    LookAndFeelManager.setSynthLookAndFeel();

    try {
      final GridBagLayout aReportPanelLayout = new GridBagLayout();
      // Seven rows in three columns; row 3, with weight 1.1 and a 500-pixel minimum, takes most of
      // the height, and the view panel below spans rows 0 to 5 across all three columns.
      aReportPanelLayout.rowWeights = new double[] {
          0, 0, 0.1, 1.1, 0, 0.1, 0};
      aReportPanelLayout.rowHeights = new int[] {
          1, 1, 10, 500, 5, 20, 5};
      aReportPanelLayout.columnWeights = new double[] {
          0.1, 0, 0};
      aReportPanelLayout.columnWidths = new int[] {
          7, 7, 7};
      this.setLayout(aReportPanelLayout);
            

      //Adding buttons to the layer panel
      //Print Button
      final ImageIcon aPrintIcon = ImageLoader.getImageIcon("print.png");
      itsPrintButton = new JButton(aPrintIcon);
      itsPrintButton.setToolTipText("Print Reports");
      itsPrintButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      itsPrintButton.addActionListener(itsReportListener);
      
      //Increase report text size
      final ImageIcon aTextUpIcon = ImageLoader.getImageIcon("incTextSize.png");
      itsTextSizeUpBtn = new JButton(aTextUpIcon);
      itsTextSizeUpBtn.setToolTipText("Increase text size");
      itsTextSizeUpBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      itsTextSizeUpBtn.addActionListener(itsReportListener);
      
      final ImageIcon aTextDownIcon = ImageLoader.getImageIcon("decTextSize.png");
      itsTextSizeDownBtn = new JButton(aTextDownIcon);
      itsTextSizeDownBtn.setToolTipText("Decrease text size");
      itsTextSizeDownBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      itsTextSizeDownBtn.addActionListener(itsReportListener);
      
      //Report view panel containing the buttons, the report and the addendums.
      final JPanel aSRReportViewPanel = WidgetFactory.getInstance().getJPanel();
      final GridBagLayout thisLayout = new GridBagLayout();
      // Built from the patient ID, accession and study UID as they stand when initGUI runs.
      itsAddendumsPanel= new AddendumsPanel(itsPatientId, itsAccession,itsStudyInstanceUID);
      
      int aRow = 0;
      
      // Inner grid: row 0 holds the toolbar, row 1 (the only one with weight) holds the report
      // scroll pane and browser panel, and row 2 holds the addendums.
      thisLayout.rowWeights = new double[] {
          0, 0.1, 0, 0, 0};
      thisLayout.rowHeights = new int[] {
          1, 1, 1, 1, 1};
      thisLayout.columnWeights = new double[] {
          0.1};
      thisLayout.columnWidths = new int[] {
          7};
      aSRReportViewPanel.setLayout(thisLayout);
 
 
      itsSRLayerPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout()); 
      
      // Buttons appear left to right as smaller text, larger text, the spacing and copy group,
      // then print.
      JPanel aButtonPanel = WidgetFactory.getInstance().getJPanel();
      aButtonPanel.add(itsTextSizeDownBtn);
      aButtonPanel.add(itsTextSizeUpBtn);
      aButtonPanel.add(getReportButtonPanel());
      aButtonPanel.add(itsPrintButton);
      
      itsSRLayerPanel.add(aButtonPanel, BorderLayout.EAST);
      // The toolbar sits at the east edge of the layer panel, so it stays on the right however
      // wide the panel is.
      aSRReportViewPanel.add(itsSRLayerPanel, new GridBagConstraints(0, aRow, 1, 1, 0.0, 0.0, 
          GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0,0));

      itsReportScrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      itsReportScrollPane.setAutoscrolls(true);
      itsReportScrollPane.revalidate();
      aSRReportViewPanel.add(itsReportScrollPane, new GridBagConstraints(0, aRow + 1, 1,
          1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 2, 2), 0, 0));
      
      // Init the WebBrowser Panel
      itsWebBrowserPanel = WidgetFactory.getInstance().getJPanel();
      itsWebBrowserPanel.setLayout(new BorderLayout());
      itsWebBrowserPanel.add(getWebBrowser(), BorderLayout.CENTER);
      
      // Placed in the same cell as the scroll pane; setReportPane and clearReportPanel keep at
      // most one of them visible.
      aSRReportViewPanel.add(itsWebBrowserPanel, new GridBagConstraints(0, aRow + 1, 1,1, 0.0, 0.0, 
          GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 0, 2, 0), 0, 0));
      
      // Whether an addendum exists is decided once here; the panel is not added later if that
      // changes.
      if (itsAddendumsPanel.isAddendum()) {
        aSRReportViewPanel.add(itsAddendumsPanel, new GridBagConstraints(0, aRow + 2, 1,
            1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
      }

      //Adding Panels to main panel.
      this.add(aSRReportViewPanel, new GridBagConstraints(0, 0, 3, 6, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      // Initializing the report pane with a placeholder entry.
      itsReportPane = loadReportPanel(" ");
      itsReportPane.setBackground(ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor());
      itsReportPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
      itsReportPane.setCaretPosition(0);
      
      // Adding Empty Message Panel on to the report pane
      itsReportPane.add(getEmptyMessagePanel());
      
      itsReportScrollPane.getViewport().setBackground(itsReportPane.getBackground());
      itsReportScrollPane.setViewportView(itsReportPane);
      itsReportScrollPane.setVisible(true);
      
      // initially WebBrowserPanel is invisible
      itsWebBrowserPanel.setVisible(false);
      
      // Initially itsSRLayerPanel is invisible
      itsSRLayerPanel.setVisible(false);
      
         
    }
    catch (final Exception theException) {
      // Any failure leaves the panel partly built; the resize listener below is still registered.
      itsLogger.error(theException.getMessage(), theException);
    }
    
    // Each resize rebuilds the separators and the report text through refreshReportContent.
    addComponentListener(new ReportDialogCommandAdapter());
  }
  
  public class ReportDialogCommandAdapter extends ComponentAdapter {
    public void componentResized(ComponentEvent e) {
      refreshReportContent();
    }
  }  
  
  /***
   * Refresh report panel
   * invoked when the report viewer is resized
   */
  private void refreshReportContent(){
    try{
      int size = (getSize().width - 330) / (getFont().getSize() * 2);
      StringBuilder builder = new StringBuilder();
      for (int incValue = 0; incValue < size; incValue++) {
        builder.append(EQUAL_SYMBOL);
      }
      equalSymbol = builder.toString();

      if(itsReportPane != null ) {
        itsReportPane.setText(getReportString());
        itsReportPane.setSelectionStart(0);
        itsReportPane.setSelectionEnd(0);
      }
    }catch(Exception exception){
      // Failures, including a divide by zero from a font size of 0, are only logged, and
      // equalSymbol keeps its earlier value if the error came before it was set.
      itsLogger.error("Error occurred while calculating equal symbols" , exception);
    }
  }

  /**
   * Each button is created only when its icon loads; a missing icon leaves that button field null
   * and its grid cell empty. Column 2 has the only column weight, so the copy button's cell takes
   * the spare width, with the separator in column 3 to its right.
   */
  private JPanel getReportButtonPanel() {

    final GridBagLayout aLayout = new GridBagLayout();
    aLayout.rowWeights = new double[] {0.1};
    aLayout.rowHeights = new int[] {1};
    aLayout.columnWeights = new double[] {0, 0, 0.1, 0};
    aLayout.columnWidths = new int[] {7, 7, 7, 1};
    JPanel aReportButtonPanel = new JPanel(aLayout);

    try {
      // Adding Single Line Spacing icon
      final ImageIcon aSingleLineSpacingIcon = ImageLoader.getImageIcon("single_line_spacing.png");
      if (aSingleLineSpacingIcon != null) {
        itsSingleLineSpacingButton = new JButton(aSingleLineSpacingIcon);
        itsSingleLineSpacingButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        itsSingleLineSpacingButton.addActionListener(itsReportOperationListener);
        itsSingleLineSpacingButton.setToolTipText(REPORT_SINGLE_LINE_SPACING);
        aReportButtonPanel.add(itsSingleLineSpacingButton, new GridBagConstraints(0, 0, 1,
            1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
      } else {
        itsLogger.warn("Single Line Spacing Icon for Report Viewer not available.");
      }

      // Adding Double Line Spacing icon
      final ImageIcon aDoubleLineSpacingIcon = ImageLoader.getImageIcon("double_line_spacing.png");
      if (aDoubleLineSpacingIcon != null) {
        itsDoubleLineSpacingButton = new JButton(aDoubleLineSpacingIcon);
        itsDoubleLineSpacingButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        itsDoubleLineSpacingButton.addActionListener(itsReportOperationListener);
        itsDoubleLineSpacingButton.setToolTipText(REPORT_DOUBLE_LINE_SPACING);
        aReportButtonPanel.add(itsDoubleLineSpacingButton, new GridBagConstraints(1, 0,
            1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
      } else {
        itsLogger.warn("Double Line Spacing Icon for Report Viewer not available.");
      }

      // Adding Copy icon
      final ImageIcon aCopyIcon = ImageLoader.getImageIcon("report_copy.png");
      if (aCopyIcon != null) {
        itsCopyButton = new JButton(aCopyIcon);
        itsCopyButton.setToolTipText(COPY);
        itsCopyButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        itsCopyButton.addActionListener(itsReportOperationListener);
        // Separator line beyond Copy Icon.
        JSeparator aCopyButtonSeparator = new JSeparator(SwingConstants.VERTICAL);
        // Separator colour is set explicitly instead of taken from the look and feel.
        aCopyButtonSeparator.setBackground(new Color(89, 89, 89));
        aReportButtonPanel.add(itsCopyButton, new GridBagConstraints(2, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        aReportButtonPanel.add(aCopyButtonSeparator, new GridBagConstraints(3, 0, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 0), 0, 0));
      } else {
        itsLogger.warn("Copy Icon for Report Viewer not available.");
      }
    } catch (Exception anException) {
      itsLogger.warn("Failed Loading of Copy Icon in Report viewer.", anException);      
    }

    return aReportButtonPanel;
  }

  /**
   * The report pane is sized to the panel's width minus the popup width; a width of 800 gives the
   * pane 700. This needs itsReportPane to exist, which only the main constructor guarantees.
   */
  @Override
  public void setBounds(int theX, int theY, int theWidth, int theHeight) {
    super.setBounds(theX, theY, theWidth, theHeight);
    itsReportPane.setBounds(theX, theY, theWidth - REPORT_CONTENT_RIGHT_CLICK_MENU_WIDTH, theHeight);
  }

  /***************************************************************************
   * Loads the panel with given reportData string
   * @param theReportString
   * @return composite report pane
   **************************************************************************/
  private JEditorPane loadReportPanel(String theReportString) {
    final ReportPane aReportTextPane = (ReportPane) getReportPane();
    aReportTextPane.setFont(this.getFont());
    aReportTextPane.setSelectedTextColor(Color.BLACK);
    aReportTextPane.setSelectionColor(new Color(106, 173, 219));
    aReportTextPane.setBackground(ReportViewerColorProfile.getInstance().getReportPanelBackgroundColor());
    aReportTextPane.setForeground(ReportViewerColorProfile.getInstance().getReportPanelTextColor());
    aReportTextPane.setEditable(false);
    aReportTextPane.setEditorKit(new HTMLEditorKit());
    // Tells the HTML kit to ignore a charset meta tag inside the report markup instead of
    // switching encodings when the text is set.
    aReportTextPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
    aReportTextPane.setText(theReportString);
    
    if (itsNonImageModel != null) {
      /* Right Click menu is not to be displayed for null Report Model */
      createReportContentRightClickMenu();
      // Removing before adding keeps exactly one registration however many times a report is
      // loaded, since Swing would otherwise call a listener added twice twice.
      aReportTextPane.removeMouseListener(itsReportOperationListener);
      aReportTextPane.addMouseListener(itsReportOperationListener);
    }

    // The key listener is attached even without a model, so keyPressed can consume keys in that
    // state.
    aReportTextPane.removeKeyListener(itsReportOperationListener);
    aReportTextPane.addKeyListener(itsReportOperationListener);
    return aReportTextPane;
  }

  /**
   * Dispatches on the event source: buttons are matched by identity, and the popup item by its
   * text. A button left null because its icon was missing never matches.
   */
  class ReportOperationListener implements ActionListener, MouseListener,
      KeyListener {
    @Override
    public void actionPerformed(final ActionEvent theEvent) {
      final Object aSource = theEvent.getSource();

      if (aSource.equals(itsCopyButton)) {
        copyReportContentToClipboard();
      } else if (aSource.equals(itsSingleLineSpacingButton)) {
        modifyReportContentLineSpacing(REPORT_SINGLE_LINE_SPACING);
      } else if (aSource.equals(itsDoubleLineSpacingButton)) {
        modifyReportContentLineSpacing(REPORT_DOUBLE_LINE_SPACING);
      } else if (aSource instanceof JMenuItem) {
        // right click menu will have only Copy option and same will be
        // invoked here
        if (((JMenuItem) aSource).getText().equals(COPY)) {
          copyReportContentToClipboard();
        }
      }
    }

    public void mouseClicked(final MouseEvent theEvent) {
      // Button 3 is the right mouse button; the menu opens at the click point inside the report
      // pane.
      if ((theEvent.getButton() == MouseEvent.BUTTON3) && itsNonImageModel != null) {
        /* Right Click menu is not to be displayed for null Report Model */
        itsReportRightClickMenu.show(itsReportPane, theEvent.getX(), theEvent.getY());
        itsReportRightClickMenu.setVisible(true);
      }
    }

    public void mousePressed(final MouseEvent theEvent) {

    }

    public void mouseReleased(final MouseEvent theEvent) {}

    public void mouseEntered(final MouseEvent theEvent) {}

    public void mouseExited(final MouseEvent theEvent) {

    }

    @Override
    public void keyTyped(final KeyEvent theEvent) {}

    @Override
    public void keyPressed(final KeyEvent theEvent) {
      // With no model, every key press is consumed, so the pane ignores keyboard input, including
      // Ctrl+C.
      if (itsNonImageModel == null) {//Key copy option is not enabled.
        theEvent.consume();
      } else if (theEvent.isControlDown()) {
        if (theEvent.getKeyCode() == KeyEvent.VK_C) {
          copyReportContentToClipboard();
          theEvent.consume();
        }
      }
    }

    @Override
    public void keyReleased(KeyEvent e) {}
  }
  
  /**
   * Created with the panel and configured once in createReportContentRightClickMenu; dispose
   * removes its listener.
   */
  private JMenuItem itsCopyMenu = new JMenuItem(COPY);

  private void createReportContentRightClickMenu() {

    // Returning early keeps the copy item from collecting a second action listener on later report
    // loads.
    if (itsReportRightClickMenu != null) {
      return;
    }

    itsReportRightClickMenu = new JPopupMenu();
    itsReportRightClickMenu.setPreferredSize(new Dimension(
        REPORT_CONTENT_RIGHT_CLICK_MENU_WIDTH,
        REPORT_CONTENT_RIGHT_CLICK_MENU_HEIGHT));
    
    // The accelerator only shows Ctrl+C in the menu; the actual key handling is in keyPressed.
    itsCopyMenu.setMnemonic(KeyEvent.VK_C);
    itsCopyMenu.setAccelerator(KeyStroke.getKeyStroke(
        KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
    itsCopyMenu.addActionListener(itsReportOperationListener);
    itsCopyMenu.setIconTextGap(5);

    itsReportRightClickMenu.add(itsCopyMenu);
  }

  /**
   * With no selection, the whole text is selected and copied. Afterwards the selection collapses
   * to its end, so the highlight disappears and the caret sits where the copied text ended.
   */
  private void copyReportContentToClipboard() {
    if (itsReportPane.getSelectedText() == null ||
        itsReportPane.getSelectedText().length() == 0) {
      itsReportPane.selectAll();
    }

    itsReportPane.copy();
    itsReportPane.setSelectionStart(itsReportPane.getSelectionEnd());
  }
  
  /**
   * Clicking the spacing already in effect does nothing; the match ignores case. Otherwise the
   * text is rebuilt with the paragraph-based builder and the selection is cleared.
   */
  private void modifyReportContentLineSpacing(String theLineSpacing) {
    // avoid rebuilding the report when clicked multiple times on the same report line spacing 
    if (theLineSpacing.equalsIgnoreCase(itsReportLineSpacing))  {
      return;
    }   
  
    itsReportLineSpacing = theLineSpacing;
    itsReportPane.setText(getReportString());
    itsReportPane.setSelectionStart(0);
    itsReportPane.setSelectionEnd(0);
  }
  
  /**
   * Writes the preference only when the chosen spacing differs from the stored one and the current
   * report is not HTML, so spacing picked on an HTML report is never saved.
   */
  public void saveReportLineSpacing() {
    if (isSaveReportLineSpacing()) {
      final PreferenceManager thePreferenceManager = PreferenceManager.getInstance();
      thePreferenceManager.setPreference("reportLineSpacing", itsReportLineSpacing);
    }
  }
  
  private String getReportLineSpacingFromUserPreference() {
    return PreferenceManager.getInstance().getPreference("reportLineSpacing", 
        ReportPanel.REPORT_SINGLE_LINE_SPACING);
  }

  private boolean isSaveReportLineSpacing() {
    if (!itsReportLineSpacing.equalsIgnoreCase(getReportLineSpacingFromUserPreference())
        && !isHtmlReport) {
      return true;
    }

    return false;
  }
  
  /**
   * The parameter hides the field of the same name; the caller passes the value it has just
   * computed. Disabled buttons get the HTML warning as their tooltip instead of their usual label.
   */
  private void setLineSpacingButtonState(boolean isHtmlReport) {
    itsSingleLineSpacingButton.setEnabled(!isHtmlReport);
    itsDoubleLineSpacingButton.setEnabled(!isHtmlReport);
    itsSingleLineSpacingButton.setToolTipText((isHtmlReport ? REPORT_LINE_SPACING_DISABLE_WARNING : REPORT_SINGLE_LINE_SPACING));
    itsDoubleLineSpacingButton.setToolTipText((isHtmlReport ? REPORT_LINE_SPACING_DISABLE_WARNING : REPORT_DOUBLE_LINE_SPACING));
  }

  /**
   * Case-insensitive literal replacement. It searches upper-cased copies of the text and splices
   * the replacement into the original. Null or empty text or target, or a null replacement,
   * returns the input unchanged. Example: ("a</HTML>b", "</html>", "") finds position 1 and builds
   * "a" + "" + "b" = "ab"; the next search from 1 finds nothing.
   */
  private static String replaceIgnoreCase(String theReportString, String theTarget, String theReplacement) {

    if (theReportString == null || theReportString.isEmpty()
        || theTarget == null || theTarget.isEmpty() || theReplacement == null) {
      return theReportString;
    }


    int aPos = theReportString.toUpperCase().indexOf(theTarget.toUpperCase(), 0);
    int aStartIndex = aPos;
    while (aPos >= 0) {
      // Skip the occurrence if the replacement text already stands at this position.
      if (!theReplacement.isEmpty() &&
          (aPos == theReportString.toUpperCase().indexOf(theReplacement.toUpperCase(), aStartIndex))) {
        aStartIndex++;
        aPos = theReportString.toUpperCase().indexOf(theTarget.toUpperCase(), aStartIndex);
        continue;
      }
      StringBuffer aBuf = new StringBuffer();
      if (aPos > 0) {
        aBuf.append(theReportString.substring(0, aPos));
      }

      aBuf.append(theReplacement);
      if (aPos + theTarget.length() < theReportString.length()) {
        aBuf.append(theReportString.substring(aPos + theTarget.length()));
      }
      theReportString = aBuf.toString();
      // Searching resumes after the inserted text, so a replacement that contains the target
      // (target "a", replacement "aa") is not matched again and the loop ends.
      aStartIndex = aPos + theReplacement.length();
      aPos = theReportString.toUpperCase().indexOf(theTarget.toUpperCase(), aStartIndex);
    }

    return theReportString;
  }

  /**
   * Returns null for anything but an SR model. As a side effect it sets isHtmlReport from the
   * given model, which changes later spacing, saving and printing decisions.
   */
  public String getReportString(NonImageModel theNonImageModel, boolean isHtmlLineSeparator) {

    if (!(theNonImageModel instanceof SRModel)) {
      return null;
    }

    SRModel aSRModel = (SRModel) theNonImageModel;
    isHtmlReport = ReportViewerUtils.isHtmlReport(aSRModel);
    return getReportStringFromModel(isHtmlLineSeparator, aSRModel);
  }


  /**
   * Builds the header, the report entries and the closing separator. isHtmlLineSeaparator picks
   * "<br/>" or "\n" between lines; either way the final replaceWith pass turns newlines into
   * "<br>" and tabs into runs of "&nbsp;".
   */
  private String  getReportStringFromModel(boolean isHtmlLineSeaparator, SRModel anSRModel) {
    
    final StringBuilder aReportString = new StringBuilder();
    
    // The separator only affects the header and entries; replaceWith later turns any "\n" into
    // "<br>" as well.
    final String aLineSeparator = isHtmlLineSeaparator ? "<br/>" : "\n"; 
    final String aDisplayReportStatus = getReportStatus(anSRModel);
    final Date aReportDateTime = anSRModel.getDateTime();
    String aDisplayReportDateTime = "";
    // A formatting failure leaves the date empty and is logged; the model's own date stays
    // untouched.
    try {
      if(aReportDateTime != null) {
        aDisplayReportDateTime = UIUtilities.getDefaultDateTimeFormat().format(aReportDateTime);
      }
    } catch (Exception e) {
      aDisplayReportDateTime = "";
      itsLogger.error("Error while formating Report Date Time to string. Setting Report Date Time to empty string");
    }
    // Names and IDs are HTML-escaped because the result is shown as HTML; a null field stays null
    // and is treated as missing below.
    final String aRadiologistName = StringEscapeUtils.escapeHtml(anSRModel.getRadiologistName());
    final String aTechnologistName = StringEscapeUtils.escapeHtml(anSRModel.getTechnologistName());
    final String aTechnologistId = StringEscapeUtils.escapeHtml(anSRModel.getTechnologistId());
    final String aRadiologistId = StringEscapeUtils.escapeHtml(anSRModel.getRadiologistId());
    final String anAttendingDoctorName = StringEscapeUtils.escapeHtml(anSRModel.getAttendingDoctorName());
    final String anAttendingDoctorId = StringEscapeUtils.escapeHtml(anSRModel.getAttendingDoctorId());

    String anAttendingDoctorDisplayName = "";
    String aRadiologistDisplayName = "";
    String aTechnologistDisplayName = "";
    
    if (anAttendingDoctorName != null && anAttendingDoctorName.trim().length() != 0) {
      anAttendingDoctorDisplayName = anAttendingDoctorName;
    }
    if (aRadiologistName != null && aRadiologistName.trim().length() != 0) {
      aRadiologistDisplayName = aRadiologistName;
    }
    if (aTechnologistName != null && aTechnologistName.trim().length() != 0) {
      aTechnologistDisplayName = aTechnologistName;
    }
    // The ID is added in parentheses even when the name is blank, so a blank name with ID "T12"
    // displays as " (T12)".
    if (aTechnologistId != null && aTechnologistId.trim().length() != 0) {
      aTechnologistDisplayName = aTechnologistDisplayName + " (" + aTechnologistId + ")";
    }
    if (aRadiologistId != null && aRadiologistId.trim().length() != 0) {
      aRadiologistDisplayName = aRadiologistDisplayName + " (" + aRadiologistId + ")";
    }
    if (anAttendingDoctorId != null && anAttendingDoctorId.trim().length() != 0) {
      anAttendingDoctorDisplayName = anAttendingDoctorDisplayName + " (" + anAttendingDoctorId + ")";
    }

    // HTML reports pad labels with &nbsp; because runs of spaces collapse in HTML; text reports
    // use tabs, which replaceWith later expands.
    if (isHtmlReport) {
      // HTML headers end each line with "<br/>" directly; the report date and status lines are
      // always written, even when empty.
      if (anAttendingDoctorDisplayName != null && anAttendingDoctorDisplayName.trim().length() != 0) {
        aReportString.append("Attending Doctor:&nbsp; ").append(anAttendingDoctorDisplayName)
            .append("<br/>");
      }
      if (aRadiologistDisplayName != null && aRadiologistDisplayName.trim().length() != 0) {
        aReportString
            .append("Interpreter:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
        aReportString.append(aRadiologistDisplayName).append("<br/>");
      }
      if (aTechnologistDisplayName != null && aTechnologistDisplayName.trim().length() != 0) {
        aReportString.append("Transcriptionist:&nbsp;&nbsp;&nbsp; ");
        aReportString.append(aTechnologistDisplayName).append("<br/>");
      }
      aReportString.append("Report Date:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
      aReportString.append(aDisplayReportDateTime);
      aReportString.append("&nbsp;<br/>");
      aReportString.append("Report Status:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
      aReportString.append(aDisplayReportStatus);
      aReportString.append("&nbsp;<br/>");
      // The opening banner is equalSymbol, the words joined by "&nbsp;", then equalSymbol again,
      // so it scales with the width computed on resize.
      aReportString.append(equalSymbol).append("&nbsp;Start&nbsp;of&nbsp;Report&nbsp;Content&nbsp;");
      aReportString.append(equalSymbol).append("<br/>");
    } else {
      // Text headers use the chosen line separator; the tabs after some labels become runs of
      // "&nbsp;" in the final pass.
      if (anAttendingDoctorDisplayName != null && anAttendingDoctorDisplayName.trim().length() != 0) {
        aReportString.append("Attending Doctor: ").append(anAttendingDoctorDisplayName).append(aLineSeparator);
      }
      if (aRadiologistDisplayName != null && aRadiologistDisplayName.trim().length() != 0) {
        aReportString.append("Interpreter:\t    ").append(aRadiologistDisplayName).append(aLineSeparator);
      }
      if (aTechnologistDisplayName != null && aTechnologistDisplayName.trim().length() != 0) {
        aReportString.append("Transcriptionist: ").append(aTechnologistDisplayName).append(aLineSeparator);
      }
      aReportString.append("Report Date:\t   ").append(aDisplayReportDateTime).append(aLineSeparator);
      aReportString.append("Report Status:\t   ").append(aDisplayReportStatus).append(aLineSeparator);
      aReportString.append(equalSymbol).append(" Start of Report Content ");
      aReportString.append(equalSymbol).append(aLineSeparator);

      // Text reports get one extra blank line between the header and the content.
      aReportString.append(aLineSeparator);
    }

    // A null report list counts as zero entries, leaving just the header and footer.
    int aReportCount = anSRModel.getReports() != null ? anSRModel.getReports().size() : 0;
    String aReportDataString = null;
    for (int aIndex = 0; aIndex < aReportCount; aIndex++) {
      aReportDataString = anSRModel.getReports().get(aIndex);
      // Escape '<' for text reports only; HTML reports keep their markup.
      if (!isHtmlReport && aReportDataString != null) {
        aReportDataString = aReportDataString.replaceAll("<", "&lt;");
      }
      if (aReportString != null) {
        aReportString.append(aReportDataString).append(aLineSeparator);
      }
      // add one empty line if Double Line Spacing is set for report viewer
      // do not do it if the report is HTML
      if (REPORT_DOUBLE_LINE_SPACING.equals(itsReportLineSpacing) && !isHtmlReport) {
        aReportString.append(aLineSeparator);
      }
    }

    // The HTML footer is closed with "<br/>"; the text footer is preceded by one separator and has
    // no trailing one.
    if (isHtmlReport) {
      aReportString.append(equalSymbol).append("&nbsp;&nbsp;End&nbsp;of&nbsp;Report&nbsp;Content&nbsp;&nbsp;");
          aReportString.append(equalSymbol).append("<br/>");   
    }
    else {
      aReportString.append(aLineSeparator);
	    aReportString.append(equalSymbol).append(" End of Report Content ");
	    aReportString.append(equalSymbol);
    }

    // The resulting string is run through every general rule, for example turning a tab into the
    // configured run of "&nbsp;".
    return replaceWith(aReportString.toString(), itsCharSequenceToReplace);     
  }
  
  /**
   * Status comes from the status code through ReportService first; otherwise from the status
   * value; otherwise, when that value is empty, from the display-name lookup. "-" is returned when
   * neither a code nor a status is present.
   */
  private String getReportStatus(SRModel anSRModel) {
    String aDisplayReportStatus = "-";
    if (!com.torvodor.util.StringUtils.isNullOrEmpty(anSRModel.getStatusCode())) {
      aDisplayReportStatus = ReportService.getStatusFromCode(anSRModel.getStatusCode());
    } else if (anSRModel.getStatus() != null) {
      aDisplayReportStatus = anSRModel.getStatus().getValue();
      if (com.torvodor.util.StringUtils.isNullOrEmpty(aDisplayReportStatus)) {
        aDisplayReportStatus = getStatusDisplayNameString(anSRModel.getStatus());
      }
    }
    return aDisplayReportStatus;
  }
  
  /**
   * Each rule receives the previous rule's output; null input is returned as is.
   */
  private String replaceWith (String theInput, Set<ReplaceWith> theListOfSequence) {
    if (theInput != null) {
      for (ReplaceWith replaceWith : theListOfSequence) {
        theInput = replaceWith.replaceWith(theInput);
      }  
    } 
    return theInput;
  }
  
  /***************************************************************************
   * Sets the report pane with given report model
   * @param theNonImageModel
   * @param thePriorReportStudyInfoList
   **************************************************************************/
  public void setReportPane(NonImageModel theNonImageModel, List<ReportStudyInfo> thePriorReportStudyInfoList) {
    try {
      itsNonImageModel = theNonImageModel;
      // Start time in nanoseconds; the log below divides the difference by 1,000,000 to get
      // milliseconds.
      double time = System.nanoTime();
      if (theNonImageModel != null) {
          isHtmlReport = ReportViewerUtils.isHtmlReport(theNonImageModel);
          // The prior list is replaced only for a non-null model; a null model leaves the old list
          // in place.
          itsPriorReportStudyInfoList = thePriorReportStudyInfoList;
          if (ReportInstance.hasPlainTextReportPreference()) {
            // When the plain-text report preference is set, the model receives a new DICOM UID as
            // its SOP instance UID before display.
            String aDicomuid = UIDFactory.getDICOMUID();
            theNonImageModel.setSOPInstanceUID(aDicomuid);
          }
          // Button state is set before the text is built, from the HTML flag computed just above.
          setLineSpacingButtonState(isHtmlReport);
          if ((theNonImageModel instanceof SRModel)) {
            super.updateUI();
            // This path always uses the "<br/>" separator; a resize or spacing change later
            // rebuilds the text with the paragraph-based getReportString().
            String aReportStringFromModel = getReportStringFromModel(true, (SRModel) theNonImageModel);
            
            itsReportPane = this.loadReportPanel(aReportStringFromModel);
            itsReportPane.setCaretPosition(0);
            
            itsReportScrollPane.setVisible(true);
            itsReportScrollPane.getViewport().setBackground(itsReportPane.getBackground());
            itsReportScrollPane.setViewportView(itsReportPane);

              // Timing is recorded only when the application runs with the automationMode
              // argument.
              if (ViewerApplication.isArgumentPresent("automationMode")) {
                PerformanceMetrics.getInstance().addDocumentViewerTiming(theNonImageModel.getStudyInstanceUID(), System.currentTimeMillis());
              }
              if ((itsSRLayerPanel != null) && !itsSRLayerPanel.isVisible()) {
                itsSRLayerPanel.setVisible(true);
              }
              if ((itsWebBrowserPanel != null) && itsWebBrowserPanel.isVisible()) {
                itsWebBrowserPanel.setVisible(false);
              }
            } else if (theNonImageModel instanceof DOCModel) {
              if ((itsSRLayerPanel != null) && itsSRLayerPanel.isVisible()) {
                itsSRLayerPanel.setVisible(false);
              }
              if ((itsReportScrollPane != null) && itsReportScrollPane.isVisible()) {
                itsReportScrollPane.setVisible(false);
              }
              if ((itsWebBrowserPanel != null) && !itsWebBrowserPanel.isVisible()) {
                itsWebBrowserPanel.setVisible(true);
              }
              DOCModel aDocModel = (DOCModel) theNonImageModel;
              WebBrowser aWebBrowser = getWebBrowser();
              aWebBrowser.setURL(new URL("file:///" + aDocModel.getEncapuslatedFilePath() + ".html"));
            }
            itsLogger.info("Time taken to load the report " + (System.nanoTime() - time)*1/1000000 + " ms");
        } else {
          itsLogger.info("No reports available for study " + itsStudyInstanceUID);
          // No model clears the pane and hides all three views.
          clearReportPanel();
        }
      } catch (final Exception theException) {
        itsLogger.error("Exception while setting the Report to the Report Pane", theException);
        // The warning replaces the pane's text; the visibility of the views is left as it was.
        showLoadReportWarning();
      }
  }
  
  /**
   * Creates the browser on first use; later calls return the same instance until dispose sets it
   * to null.
   */
  private WebBrowser getWebBrowser() {
    if (itsWebBrowser == null) {
      itsWebBrowser = new WebBrowser();
    }
    
    return itsWebBrowser;
  }
  
  /**
   * Creates the pane on first use; dispose sets the field to null, after which a call would build
   * a new pane.
   */
  private JEditorPane getReportPane() {
    if (itsReportPane == null) {
      itsReportPane = new ReportPane();
    }
    
    return itsReportPane;
  }
  
  /**
   * Paragraph-based builder used on resize and line-spacing changes; each line starts a <p
   * style="margin-top:0"> block instead of ending with a break. Unlike getReportStringFromModel,
   * it leaves out an empty report date, and it leaves out a status of length 1 or less, such as
   * the "-" placeholder.
   */
  private String getReportString() {
    
    // Non-SR models, such as DOC models or null, give null, which is then set as the pane text.
    if (!(itsNonImageModel instanceof SRModel)) {
      return null;
    }
    
	  SRModel anSRModel = (SRModel) itsNonImageModel;
      
	  final StringBuilder aReportString = new StringBuilder();  
    final String aLineSeparator = "<p style=\"margin-top:0\">";
    final String aDisplayReportStatus = getReportStatus(anSRModel);
    final Date aReportDateTime = anSRModel.getDateTime();
    String aDisplayReportDateTime = "";
    try {
      if(aReportDateTime != null) {
      aDisplayReportDateTime = UIUtilities.getDefaultDateTimeFormat().format(aReportDateTime);
       }
    } catch (Exception e) {
      aDisplayReportDateTime = "";
      itsLogger.error("Error while formating Report Date Time to string. Setting Report Date Time to empty string");
    }
    final String aRadiologistName = StringEscapeUtils.escapeHtml(anSRModel.getRadiologistName());
    final String aTechnologistName = StringEscapeUtils.escapeHtml(anSRModel.getTechnologistName());
    final String aTechnologistId = StringEscapeUtils.escapeHtml(anSRModel.getTechnologistId());
    final String aRadiologistId = StringEscapeUtils.escapeHtml(anSRModel.getRadiologistId());
    final String anAttendingDoctorName = StringEscapeUtils.escapeHtml(anSRModel.getAttendingDoctorName());
    final String anAttendingDoctorId = StringEscapeUtils.escapeHtml(anSRModel.getAttendingDoctorId());

    String anAttendingDoctorDisplayName = "";
    String aRadiologistDisplayName = "";
    String aTechnologistDisplayName = "";

    if (anAttendingDoctorName != null && anAttendingDoctorName.trim().length() != 0) {
      anAttendingDoctorDisplayName = anAttendingDoctorName;
    }
    if (aRadiologistName != null && aRadiologistName.trim().length() != 0) {
      aRadiologistDisplayName = aRadiologistName;
    }
    if (aTechnologistName != null && aTechnologistName.trim().length() != 0) {
      aTechnologistDisplayName = aTechnologistName;
    }
    if (aTechnologistId != null && aTechnologistId.trim().length() != 0) {
      aTechnologistDisplayName = aTechnologistDisplayName + " (" + aTechnologistId + ")";
    }
    if (aRadiologistId != null && aRadiologistId.trim().length() != 0) {
      aRadiologistDisplayName = aRadiologistDisplayName + " (" + aRadiologistId + ")";
    }
    if (anAttendingDoctorId != null && anAttendingDoctorId.trim().length() != 0) {
      anAttendingDoctorDisplayName = anAttendingDoctorDisplayName + " (" + anAttendingDoctorId + ")";
    }

    if (isHtmlReport) {
      if (anAttendingDoctorDisplayName != null && anAttendingDoctorDisplayName.trim().length() != 0) {
        aReportString.append("<p style=\"margin-top:0\">Attending Doctor:&nbsp; ")
        .append(anAttendingDoctorDisplayName);
      }
      if (aRadiologistDisplayName != null && aRadiologistDisplayName.trim().length() != 0) {
        aReportString.append("<p style=\"margin-top: 0\">Interpreter:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ")
           .append(aRadiologistDisplayName);
      }
      if (aTechnologistDisplayName != null && aTechnologistDisplayName.trim().length() != 0) {
        aReportString.append("<p style=\"margin-top: 0\">Transcriptionist:&nbsp;&nbsp;&nbsp; ")
        .append(aTechnologistDisplayName);
      }
      if(aDisplayReportDateTime != null && aDisplayReportDateTime.length() > 0) {
        aReportString.append("<p style=\"margin-top: 0\">Report Date:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ").append(aDisplayReportDateTime);
      }
      // The length > 1 check drops the one-character "-" that getReportStatus returns when no
      // status exists.
      if(aDisplayReportStatus != null && aDisplayReportStatus.length() > 1) {
        aReportString.append("<p style=\"margin-top: 0\">Report Status:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ").append(aDisplayReportStatus);
      }

      aReportString.append("<p style=\"margin-top: 0\">").append(equalSymbol).append("&nbsp;Start&nbsp;of&nbsp;Report&nbsp;Content&nbsp;");
      aReportString.append(equalSymbol);

    } else {
      if (anAttendingDoctorDisplayName != null && anAttendingDoctorDisplayName.trim().length() != 0) {
        aReportString.append("<p style=\"margin-top: 0\">Attending Doctor: ").append(anAttendingDoctorDisplayName);
       }

      if (aRadiologistDisplayName != null && aRadiologistDisplayName.trim().length() != 0) {
        aReportString.append("<p style=\"margin-top: 0\">Interpreter:\t    ").append(aRadiologistDisplayName);
      }
      if (aTechnologistDisplayName != null && aTechnologistDisplayName.trim().length() != 0) {
        aReportString.append("<p style=\"margin-top: 0\">Transcriptionist: ").append(aTechnologistDisplayName);
      }
      if(aDisplayReportDateTime != null && aDisplayReportDateTime.length() > 0) {
      aReportString.append("<p style=\"margin-top: 0\">Report Date:\t   ").append(aDisplayReportDateTime);
      }
      if(aDisplayReportStatus != null && aDisplayReportStatus.length() > 1) {
      aReportString.append("<p style=\"margin-top: 0\">Report Status:\t   ").append(aDisplayReportStatus);
      }
      aReportString.append("<p style=\"margin-top: 0\">").append(equalSymbol).append(" Start of Report Content ");
      aReportString.append(equalSymbol).append(aLineSeparator);
      aReportString.append(aLineSeparator);
    }    
    
    // A null report list is skipped, leaving the header and footer only.
    if (anSRModel.getReports() != null) {
      for (String aReportData : anSRModel.getReports()) {
        // Escape '<' for text reports only; HTML reports keep their markup.
        if (!isHtmlReport && aReportData != null) {
          aReportData = aReportData.replaceAll("<", "&lt;");
        }
        if (aReportString != null) {
          aReportString.append(aReportData).append(aLineSeparator);
        }
        // add one empty line if Double Line Spacing is set for report viewer
        // do not do it if the report is HTML
        if (REPORT_DOUBLE_LINE_SPACING.equals(itsReportLineSpacing) && !isHtmlReport) {
          aReportString.append(aLineSeparator);
        }
      }
    }    
    // The footer always begins a new paragraph, with the end banner between two copies of
    // equalSymbol.
    aReportString.append(aLineSeparator);
    aReportString.append(equalSymbol);
    if (isHtmlReport) {
      aReportString.append("&nbsp;&nbsp;End&nbsp;of&nbsp;Report&nbsp;Content&nbsp;&nbsp;");
    } else {
      aReportString.append(" End of Report Content ");
    }
    aReportString.append(equalSymbol);    
    return replaceWith(aReportString.toString(), itsCharSequenceToReplace);   
  }

  /***************************************************************************
   * retrieves display name of the report status if found in status update options
   * @param theStatusID
   * @return String display name associated with status, if status found in status update options
   *         status name(or Id), otherwise
   ***************************************************************************/
  private String getStatusDisplayNameString(SRModel.ReportStatus theStatusID) {
    // Looks up the status's string form in the diagnostic dimension of the cached bean. If the
    // bean, the dimension or the option is missing, the status's own string form is returned.
    final UIWorkflowStatusUpdateBean aStatusUpdateBean = getStatusUpdateBean();
    if (aStatusUpdateBean != null) {
      final UIStatusDimensionUpdateForm aDiagnosticStatusForm = aStatusUpdateBean.getDiagnosticDimension();
      if (aDiagnosticStatusForm != null) {
        final UIStatusUpdateOption statusUpdateOption = aDiagnosticStatusForm.getStatusUpdateOption(theStatusID
            .toString());
        if (statusUpdateOption != null) {
          return statusUpdateOption.getDisplayName();
        }
      }
    }
    return theStatusID.toString();
  }
  
  /**
   * Returns the status update bean for the server URL. The bean is cached per URL and fetched
   * through PreferenceMenu.getStatusUpdateBeanForNoStudy when no cached copy exists.
   * 
   * @return the status update bean, or null if none is available
   */
    private UIWorkflowStatusUpdateBean getStatusUpdateBean() {
      itsLogger.debug("getStatusUpdateBean: entered");
      UIWorkflowStatusUpdateBean aStatusUpdateBean = null;
      // Without a server URL nothing is fetched or cached, and null is returned.
      if (itsServerUrl != null) {
        
        aStatusUpdateBean = itsStudyStatuses.get(itsServerUrl);
        if (itsLogger.isDebugEnabled()) {
          itsLogger.debug("aStatusUpdateBean from cache = "+ aStatusUpdateBean);
        }
        if (aStatusUpdateBean == null) {
          long wsStartTime = 0;
          try {
            wsStartTime = System.nanoTime();
            aStatusUpdateBean = PreferenceMenu.getStatusUpdateBeanForNoStudy(false, itsServerUrl);
            itsLogger.debug("WS Profile: Time taken to get the AllStatusDimensionsForStudy  "
                + (System.nanoTime() - wsStartTime) * 1e-06 + "ms");
            if (itsLogger.isDebugEnabled()) {
              itsLogger.debug("aStatusUpdateBean fetched from the cache = "
                  + aStatusUpdateBean);
            }
          } catch (final Exception e) {
            itsLogger.error("Failure in getStatusUpdateBean", e);
          }
          // The result is stored even when it is null from a failed fetch, so later calls for the
          // same URL return null without fetching again.
          itsStudyStatuses.put(itsServerUrl, aStatusUpdateBean);
        }
        
        itsLogger.debug("getStatusUpdateBean: returning, aStatusUpdateBean = "
            + aStatusUpdateBean);
      }
      return aStatusUpdateBean;
    }

  /**
   * Editor pane whose width is kept at least as wide as its parent.
   */
  class ReportPane extends javax.swing.JEditorPane {
	private static final long serialVersionUID = 1L;

	public ReportPane() {
		super();
		// Component name used to identify the pane.
		this.setName("DicomAttributePane"); //$NON-NLS-1$
	}
	
	// Setting the size here will avoid rewrapping the text we are displaying to make sure its readable.
	public void setSize(Dimension theDimension) {
		// Requires a parent, which exists once the pane sits in the scroll viewport. A requested
		// width of 400 inside a 600-wide parent becomes 600; wider requests stay as they are.
		if (theDimension.width < this.getParent().getSize().width) {
			theDimension.width = this.getParent().getSize().width;
		}
		super.setSize(theDimension);
	}
  }
  
  /**
   * Changes the size in steps given by the caller (±2 from the buttons) and allows 8 to 36
   * inclusive. From 12, one step up gives 14; from 36 a step up would give 38 and is ignored. The
   * new size is recorded for saveReportFontSize and the text is rebuilt, so the separators are
   * recomputed for the new size.
   */
  private void modifyFontSize(final int theAmount) {
    final int crtSize = this.getFont().getSize();
    final int newSize = crtSize + theAmount;
    if ((newSize < 8) || (newSize > 36)) {
      return;
    }
    // The family is always SansSerif, whatever font was set before.
    this.setFont(new Font("SansSerif", Font.PLAIN, newSize));
    itsModifiedReportFontSize = newSize;
    
    enableFontSizeButtons();
    refreshReportContent();
  }  

  private void enableFontSizeButtons() {
    // Returns early when the buttons do not exist yet, as happens while setFont is called before
    // initGUI has created them.
    if (itsTextSizeDownBtn == null) {
      return;
    }
    int aSize = this.getFont().getSize();
    // Each button is disabled at its limit: smaller text at 8, larger text at 36.
    itsTextSizeDownBtn.setEnabled(aSize > 8);
    itsTextSizeUpBtn.setEnabled(aSize < 36);
  }  
  
  public void saveReportFontSize() {
    // Nothing is written when the size has not changed since the last save; after saving, the
    // marker goes back to 0 so the same size is not written twice.
    if (itsModifiedReportFontSize == 0) {
      return;
    }
    PreferenceManager.getInstance().setPreference("reportFontSize", itsModifiedReportFontSize);
    itsModifiedReportFontSize = 0;
  }  

  /***************************************************************************
   * Print's the reports listed in the report viewer
   **************************************************************************/
  private void printReport() {

    try {

      final ReportPrintPane aPrintPane = new ReportPrintPane();
      populatePrintPaneWithReports(aPrintPane);

      // Creating Message Format, which is used as a text for header and footer
      // of the report.
      MessageFormat headerFormat = new MessageFormat(ReportPrinterUtils.MESSAGEHEADER);
      MessageFormat footerFormat = new MessageFormat(ReportPrinterUtils.MESSAGEFOOTER);
      aPrintPane.print(headerFormat, footerFormat);

    }
    catch (final Exception theException) {
      itsLogger.error("Exception while printing the Report.", theException);
    }

  }


  /**
   * Builds the print HTML: the patient header, each report of the study separated by rules, then
   * an optional heading and table for the priors. Everything is wrapped in one table cell.
   */
  private void populatePrintPaneWithReports(ReportPrintPane theReportPrintPane) {   

    String aMrnCustomName = CustomUILabels.getLabel("MRN_DISPLAY_STRING");
    if(com.torvodor.util.StringUtils.isNullOrEmpty(aMrnCustomName)) {
      aMrnCustomName = MRN_COLUMN_NAME;
    }
    theReportPrintPane.setEditable(false);
    theReportPrintPane.setEditorKit(new HTMLEditorKit());
    theReportPrintPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
    theReportPrintPane.setFont(new Font("Times New Roman", Font.PLAIN, 12));
    theReportPrintPane.setBackground(Color.white);
    theReportPrintPane.setForeground(Color.black);

    
    StringBuffer aReportStringBuffer = new StringBuffer();
    // A null study makes the header use the fields as they stand now.
    aReportStringBuffer.append(getReportHeader(null));

    // Generate the ReportInstance key from the study instance UID, marking local studies.
    String studyInstanceUID = itsStudyInstanceUID;
    // Local studies are stored under the study UID with "_LocalStudy" appended, so the same key
    // must be used here to find them.
    if (itsReportInformationContainer.isLocalStudy()) {
      studyInstanceUID += "_LocalStudy";
    }
    final ReportInstance reportInstance = ReportInstanceFactory.getInstance(studyInstanceUID, false);
    
    List<NonImageModel> reports = (reportInstance != null) ? reportInstance.getReports() : null;

    if (reports != null && !reports.isEmpty()) {
      // Called on the list before it is walked in order.
      ReportViewerUtils.getSortedReports(reports);
      final int aReportLength = reports.size();
      for (int aIndex = 0; aIndex < aReportLength; aIndex++) {
        final NonImageModel uniqueReportsModel = reports.get(aIndex);
        // getReportString also resets isHtmlReport from this report, and the branch just below
        // reads that updated value.
        final String aReportString = getReportString(uniqueReportsModel, isHtmlReport);
        if (aReportString != null) {
          if(isHtmlReport){
            aReportStringBuffer.append(aReportString);
          }
          else{
            // Text reports also lose html and body tags and have newlines turned into "<br>"
            // before they are appended.
            aReportStringBuffer.append(replaceWith(aReportString, itsTextReportCharSequenceToReplace));  
          }
        }
        // If Delimiters are defined, replace the delimiters with
        // Html Break statement for the input text to break text to new line
        // manually.
        if (itsDelimiters != null) {
          // Replacing the delimiters with Break Statements.
          for (String aDelim : itsDelimiters) {
            int aPos = -1;
            // The search covers the whole buffer, including the header and earlier reports, and
            // runs until no delimiter is left.
            while ((aPos = aReportStringBuffer.indexOf(aDelim)) > -1) {
              aReportStringBuffer.replace(aPos, aPos + aDelim.length(), "<br>");
            }
          }
        }

        // Inserting a break and horizontal line to start printing next
        // available
        // report
        if (!com.torvodor.util.StringUtils.isNullOrEmpty(aReportString)) {
          aReportStringBuffer.append("<br><hr><br>");
        }
      }
    } else {
      aReportStringBuffer.append("\t\t\tNo reports found for this study.");
    }
    
    // Printing the prior reports only if 'printPriorsList' preference is enabled.
    if(!itsPriorReportStudyInfoList.isEmpty() && PreferenceManager.getInstance().getSitePreferenceAsBoolean("printPriorsList", true)) {
      aReportStringBuffer.append("<br><hr><br>");
      aReportStringBuffer.append("Other reports for "+
          StringEscapeUtils.escapeHtml(ClientDisplayUtils.formatDICOMPersonName(itsPatientName)));
      aReportStringBuffer.append(" (");
      if(MasterIDManager.getInstance().shouldDisplayLocalID()){
        aReportStringBuffer.append(aMrnCustomName + ": " + StringEscapeUtils.escapeHtml(itsPatientId));
        aReportStringBuffer.append(" IPID: " + (itsPtIdIssuer == null ? "" : StringEscapeUtils.escapeHtml(itsPtIdIssuer)));
      }
      if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
        // Refreshes the master IDs from the current patient ID and issuer before printing them.
        setPatientIDPair(itsPatientId, itsPtIdIssuer);
        String masterId = itsMasterPatientId;
        String masterIPID = itsMasterPtIdIssuer;
        if(masterId != null) {
          aReportStringBuffer.append(" ").append(ClientDisplayUtils.getLabel("Patient.MasterID")).append(":");
          aReportStringBuffer.append(StringEscapeUtils.escapeHtml(masterId)).append("<br>");
        }
        if(masterIPID != null) {
          aReportStringBuffer.append(" Master IPID: ").append(StringEscapeUtils.escapeHtml(masterIPID));
        }
      }
      aReportStringBuffer.append(")<br>");
      if( itsReportInformationContainer != null) {
        for (ReportStudyInfo reportInfo : itsPriorReportStudyInfoList) {
          // Priors without loaded reports are filled through the container so the report-date
          // column has data.
          if (reportInfo.getReports() == null) {
            itsReportInformationContainer.getReportsBasedOnPreference(reportInfo);
          }
        }
      }
      aReportStringBuffer.append(toHTMLTable());
    }
    if(isHtmlReport){
      // HTML reports are passed through ReportPrinterUtils formatting before the final wrapping.
      aReportStringBuffer = new StringBuffer(ReportPrinterUtils.formatHTMLTags(aReportStringBuffer.toString()));
    }
    String startOfHtmlTag = "<html><body><table><tr><td>";
    String endOfHtmlTag = "</td></tr></table></body></html>";
    StringBuffer allHtmlTag = new StringBuffer();
    allHtmlTag.append(startOfHtmlTag);
    allHtmlTag.append(aReportStringBuffer.toString());
    allHtmlTag.append(endOfHtmlTag);
    theReportPrintPane.setText(allHtmlTag.toString());
  }
  
  /**
   * Returns the patient and study header as HTML lines ending in a rule. A non-null study first
   * overwrites the stored patient and study fields, which later printing then uses. The local ID,
   * master ID and master issuer lines appear only when MasterIDManager allows each of them.
   */
  public String getReportHeader(Study theStudy) {
    final String aNewLine = "<br>";
    if(theStudy != null){
     itsPatientName = theStudy.getPatientName();
     itsPatientId = theStudy.getPatientID();
     itsPtIdIssuer = theStudy.getPtIDIssuer(); 
     itsPatientDOB = theStudy.getPatientBirthDate();
     itsPatientSex = theStudy.getPatientSex();
     itsAccession = theStudy.getAccessionNumber();
     itsStudyDate = theStudy.getStudyDate();
     itsStudyTime = theStudy.getStudyTime();
     itsStudyDescription = theStudy.getStudyDescription();
    }
    String aMrnCustomName = CustomUILabels.getLabel("MRN_DISPLAY_STRING");
    if(com.torvodor.util.StringUtils.isNullOrEmpty(aMrnCustomName)) {
      aMrnCustomName = MRN_COLUMN_NAME;
    }
    StringBuffer aReportHeader = new StringBuffer();
    aReportHeader.append("Patient Name: "+StringEscapeUtils.escapeHtml(ClientDisplayUtils.formatDICOMPersonName(itsPatientName))+ aNewLine);
    
    if( MasterIDManager.getInstance().shouldDisplayLocalID()) {
      aReportHeader.append(aMrnCustomName +":   " + StringEscapeUtils.escapeHtml(itsPatientId) + aNewLine);
      aReportHeader.append("IPID:  " + (itsPtIdIssuer == null ? "" : StringEscapeUtils.escapeHtml(itsPtIdIssuer)) + aNewLine);
    }
    if( MasterIDManager.getInstance().shouldDisplayMasterID()) {
      // Master IDs are resolved again on every call; the callback may update them after this
      // method returns.
      setPatientIDPair(itsPatientId, itsPtIdIssuer);
      String masterID = itsMasterPatientId;
      if(masterID != null) {
        aReportHeader.append(ClientDisplayUtils.getLabel("Patient.MasterID")).append(":");
        aReportHeader.append(StringEscapeUtils.escapeHtml(masterID)).append(aNewLine);
      }
      if(MasterIDManager.getInstance().shouldDisplayMasterIPID()) {
        String masterIPID = itsMasterPtIdIssuer;
        if(masterIPID != null) {
          aReportHeader.append("Master IPID: ").append(StringEscapeUtils.escapeHtml(masterIPID)).append(aNewLine);
        }
      }
    }
    // Values are HTML-escaped; sex goes through the display formatter and the study date and time
    // through UIUtilities.
    aReportHeader.append("DOB:          " + StringEscapeUtils.escapeHtml(itsPatientDOB) + aNewLine);
    aReportHeader.append("Sex:          " + ClientDisplayUtils.getFormattedSex(itsPatientSex)+ aNewLine);
    aReportHeader.append("Patient Accession:   " + StringEscapeUtils.escapeHtml(itsAccession) + aNewLine);
    aReportHeader.append("Study Date:   " + UIUtilities.formatDate(itsStudyDate) + " " + 
        UIUtilities.formatTime(itsStudyTime) + aNewLine);
    aReportHeader.append("Study Description:   " + StringEscapeUtils.escapeHtml(itsStudyDescription) + aNewLine + "<hr>");
    return aReportHeader.toString(); 
  }
  
  /**
   * Returns a component to be displayed
   * when there is no reports present for the study
   * @return JPanel
   */
  private JPanel getEmptyMessagePanel() {
    // Defining Empty Panel
    JPanel aEmptyPanel = new JPanel();
    GridBagLayout thisLayout = new GridBagLayout();
    thisLayout.rowWeights = new double[] { 0.1 };
    thisLayout.rowHeights = new int[] { 7 };
    thisLayout.columnWeights = new double[] { 0.1 };
    thisLayout.columnWidths = new int[] { 7 };
    aEmptyPanel.setLayout(thisLayout);   
    
    // Defining Empty Panel Header Label
    JLabel aEmptyLabel = new JLabel("No reports found for this study");
    
    aEmptyPanel.add(aEmptyLabel, new GridBagConstraints(0, 0, 
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
        GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0));
    
    return aEmptyPanel;
  }
  

  /**
   * Sets the font for the report panel
   * @param theFont
   */
  public void setFont(Font theFont){
    super.setFont(theFont);
    if(itsReportPane != null){
      itsReportPane.setFont(theFont);
      
      enableFontSizeButtons();
    }
  }

  /**
   * This inner class maintains a listener for the actions taking place
   * on the ReportPanel.
   */
  private class ReportListener implements ActionListener, ReportViewerTable.ReportTableValueChangeListener {
    /**
     * Reloads the current model and passes null as the prior list, which replaces the stored one.
     */
    public void tableRowValueChanged() {
     setReportPane(itsNonImageModel, null);
    }          
    
    public void actionPerformed(ActionEvent theEvent) {
      Object aSource = theEvent.getSource();
      if (aSource.equals(itsPrintButton)) {
        ((JDialog)getRootPane().getParent()).setAlwaysOnTop(false);
        printReport();
      }
      else if (aSource.equals(itsTextSizeUpBtn)) {
        // Each button press changes the size by 2 points, within modifyFontSize's 8 to 36 range.
        modifyFontSize(2);
      }
      else if (aSource.equals(itsTextSizeDownBtn)) {
        modifyFontSize(-2);
      }
    }    
  }

  /**
   * A replacement rule: it replaces every literal occurrence of one sequence with what the
   * subclass supplies. Null or empty input is returned unchanged.
   */
  private abstract static class ReplaceWith {
    private final String itsSequence;

    public ReplaceWith(String theSequence) {
      itsSequence = theSequence;
    }

    public abstract String getReplaceWith();
    
    public String replaceWith(String theSource) {
      if (!com.torvodor.util.StringUtils.isNullOrEmpty(theSource)) {
        return theSource.replace(itsSequence, getReplaceWith());
      }
      return theSource;
    }

    protected String getSequence() {
      return itsSequence;
    }
  }

  /**
   * The replacement is the tab expansion string as it was when this rule was built.
   */
  private static class ReplaceWithSpace extends ReplaceWithAString {
    public ReplaceWithSpace(String theSequence) {
      super(theSequence, itsSpacesPerTab);
    }
 }
  
  private static class ReplaceWithAString extends ReplaceWith {  
    private final String itstReplaceWith;
    
    public ReplaceWithAString(String theSequence, String theReplaceWith) {
      super(theSequence);
      itstReplaceWith = theReplaceWith;
    }

    public String getReplaceWith() {
      return itstReplaceWith;
    }
  }
  
  /**
   * Removes regex matches and then, only when the regex matched, the extra strings. The regex is
   * always compiled case-insensitive; the flag only chooses how the extra strings are removed.
   * Example: "<BODY class=x>hi</body>" becomes "hi</body>" after the regex and then "hi" after
   * "</body>" is removed ignoring case.
   */
  private static class ReplacePatternWithEmptySpace extends ReplaceWith {
    private final String itsSequenceToReplace[];
    private final boolean itsIgnoreCase;

    public ReplacePatternWithEmptySpace(String theRegExp, boolean theIgnoreCase, String ... theAdditionalStringToReplace) {
      super(theRegExp);
      itsSequenceToReplace = theAdditionalStringToReplace;
      itsIgnoreCase = theIgnoreCase;
    }
    
    public String replaceWith(String theSource) {    
      if (!com.torvodor.util.StringUtils.isNullOrEmpty(theSource)) {        
        final Pattern aBodyPattern = Pattern.compile(getSequence(), Pattern.CASE_INSENSITIVE);
        final Matcher aBodyMatcher = aBodyPattern.matcher(theSource);
        // When the pattern finds nothing, the extra strings are left in place, so a closing tag
        // without an opening tag survives.
        if (aBodyMatcher.find()) {
          String stringToReturn = aBodyMatcher.replaceAll(getReplaceWith()); 
          if (itsSequenceToReplace != null) {
            for (String toReplace : itsSequenceToReplace) {
              if (!com.torvodor.util.StringUtils.isNullOrEmpty(toReplace)) {              
                stringToReturn = itsIgnoreCase ? replaceIgnoreCase(stringToReturn, toReplace, getReplaceWith()) : stringToReturn.replace(stringToReturn, "");
              } 
            }
          } 
          return stringToReturn;                           
        }
      }
      return theSource;
    }
    
    public String getReplaceWith() {
      return "";
    }    
  }  
  
  /**
   * Reuses the shared report pane and overwrites its font and text with a centered warning icon
   * and message. The icon path comes from ImageLoader's class resources.
   */
  private JEditorPane showLoadReportWarning() {
    final ReportPane aReportTextPane = (ReportPane)getReportPane();
    final String path = ImageLoader.class.getResource("Warning_Icon.png").toString();
    aReportTextPane.setFont(new Font("Arial", Font.PLAIN, 16));
    aReportTextPane.setForeground(ReportViewerColorProfile.getInstance().getReportPanelTextColor());
    aReportTextPane.setEditable(false);
    aReportTextPane.setText(new StringBuilder().append("<html> <br><br><br><div style=\"text-align: center\"><img src = ") 
            .append(path).append(" ></img>&nbsp;").append(REPORT_CONTENT_WARNING_MESSAGE).append("</div></html>").toString());    
    return aReportTextPane;
  }  
  
  /**
   * removeAll also removes the empty-message panel added in initGUI; all three views end up
   * hidden.
   */
  private void clearReportPanel() {
    final ReportPane aReportTextPane = (ReportPane)getReportPane();
    aReportTextPane.removeAll();
    aReportTextPane.setText("");
    if ((itsSRLayerPanel != null) && itsSRLayerPanel.isVisible()) {
      itsSRLayerPanel.setVisible(false);
    } 
    if ((itsReportScrollPane != null) && itsReportScrollPane.isVisible()) {
      itsReportScrollPane.setVisible(false);
    }
    if ((itsWebBrowserPanel != null) && itsWebBrowserPanel.isVisible()) {
      itsWebBrowserPanel.setVisible(false);
    }
  }
  
  /**
   * Builds the priors table: one header row from the column definitions, then one row per prior.
   * Rows alternate shading, so with 3 priors rows 0 and 2 share one colour and row 1 has the
   * other.
   */
  private synchronized String toHTMLTable() {
    
    StringBuffer stringBuffer = new StringBuffer();
    int columnCount = itsPriorReportHeaderList.size();
    int rowCount = itsPriorReportStudyInfoList.size();
    stringBuffer.append("<table border=0 bordercolor=\"#000000\" style=\"color: #000000;\">");
    stringBuffer.append("<tr bgcolor=#626366 style=\"color: #000000;\">");
    
    int columnIndex = 0;
    for (columnIndex = 0; columnIndex < columnCount; columnIndex++) {
      PriorReportHeaderProperties columnHeaderProperties = itsPriorReportHeaderList.get(columnIndex);
      stringBuffer.append("<td width =" + columnHeaderProperties.getColumnWidth() +"px >");
      stringBuffer.append(columnHeaderProperties.getColumnName());
      stringBuffer.append("</td>");
    }
    stringBuffer.append("</tr>");
    int rowIndex = 0;
    for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {
      if (rowIndex % 2 == 0) {
        stringBuffer.append("<tr  bgcolor=#D3D3D3>");
      }
      else {
        stringBuffer.append("<tr  bgcolor=#E7E7E7>");
      }
      for (columnIndex = 0; columnIndex < columnCount; columnIndex++) {
        PriorReportHeaderProperties columnHeaderProperties = itsPriorReportHeaderList.get(columnIndex);
        stringBuffer.append("<td =" + columnHeaderProperties.getColumnWidth() +"px >");        
        stringBuffer.append(getValueAt(rowIndex, columnIndex));
        stringBuffer.append("</td>");
      }
      stringBuffer.append("</tr>");
    }
    stringBuffer.append("</table>");
    return stringBuffer.toString();
  } 
  
  private static class PriorReportHeaderProperties {
    private String columnName;
    private int columnWidth;
    private PriorReportHeaderProperties(String columnName, int columnWidth) {
      this.columnName = columnName;
      this.columnWidth = columnWidth;
    }
    
    private String getColumnName() {
      return columnName;
    }
    private int getColumnWidth() {
      return columnWidth;
    }
  }
  
  /**
   * Maps a cell to text: 0 description, 1 accession, 2 the first report's date-time, 3 the study
   * date-time, 4 the report count. An out-of-range row or column gives null; missing description
   * or accession gives "".
   */
  private Object getValueAt(int theRowIndex, int theColumnIndex) {
    int priorReportCount = itsPriorReportStudyInfoList.size();
    if (theRowIndex < 0 || theRowIndex >= priorReportCount) {
      return null;
    }

    final ReportStudyInfo aReportStudyInfo = itsPriorReportStudyInfoList.get(theRowIndex);

    StudySynopsis studySynopsis = aReportStudyInfo.getStudySynopsis();
    NonImageModel nonImageModel = null;
    
    final List<NonImageModel> reports = aReportStudyInfo.getReports();
    // Only the first report supplies the report date; with none loaded, the cell is empty.
    if (reports != null && !reports.isEmpty()) {
      nonImageModel = reports.get(0);
    }
    switch ((theColumnIndex)) {
      case 0:
        return (studySynopsis.getStudyDescription() == null) ? "" : StringEscapeUtils.escapeHtml(studySynopsis.getStudyDescription());
      case 1:
        return (studySynopsis.getAccessionNumber() == null) ? "" : StringEscapeUtils.escapeHtml(studySynopsis.getAccessionNumber());
      case 2:
        return (nonImageModel != null) ? getFormattedDateTime(nonImageModel.getDateTime()) : "";
      case 3:
        return getFormattedDateTime(studySynopsis.getStudyDateTime());
      case 4:
        return studySynopsis.getReportCount();
      default:
        return null;
    }
  }
  
  /**
   * Joins the date and time formats with a space.
   */
  private String getFormattedDateTime(Date theDate) {
    return UIUtilities.formatDate(theDate) + " " + UIUtilities.formatTime(theDate);
  }

  /**
   * The parameters hide the fields with the same names. The master ID and issuer are written from
   * the immediate lookup, and the callback may write them again later when updated values arrive.
   */
  private void setPatientIDPair(String itsPatientId, String itsPtIdIssuer) {
    PatientIDPair sourcePair = new PatientIDPair(itsPatientId, itsPtIdIssuer);
    
    MasterIDFetchUICallback itsMasterIDCallback = new MasterIDFetchUICallback(updatedSourcePair -> {
      // Update the master IDs when the callback delivers them
      itsMasterPtIdIssuer = updatedSourcePair.getIpid();
      itsMasterPatientId = updatedSourcePair.getPid();
    });

    PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair, itsMasterIDCallback);
    itsMasterPtIdIssuer = masterID.getIpid();
    itsMasterPatientId = masterID.getPid();
  }

  /**
   * Detaches every listener and drops the pane and browser references. Calls that reach
   * itsReportPane or itsWebBrowser, such as setBounds or a copy, must not follow this.
   */
  public void dispose() {
    itsPrintButton.removeActionListener(itsReportListener);
    itsTextSizeUpBtn.removeActionListener(itsReportListener);
    itsTextSizeDownBtn.removeActionListener(itsReportListener);
    itsReportListener = null;
    
    itsSingleLineSpacingButton.removeActionListener(itsReportOperationListener);
    itsDoubleLineSpacingButton.removeActionListener(itsReportOperationListener);
    itsCopyButton.removeActionListener(itsReportOperationListener);
    itsReportPane.removeKeyListener(itsReportOperationListener);
    itsReportPane.removeMouseListener(itsReportOperationListener);
    itsWebBrowser.removeKeyListener(itsReportOperationListener);
    itsWebBrowser.removeMouseListener(itsReportOperationListener);
    itsWebBrowserPanel.remove(itsWebBrowser);
    itsWebBrowser = null;
    itsReportPane = null;
    itsCopyMenu.removeActionListener(itsReportOperationListener);
    itsReportOperationListener = null;
  }
}
