/*
 * A Swing panel with two tabs: a report viewer and a communication log form for one study or
 * order. The constructor fetches the current user, the commenters, the standard comments and the
 * workflow statuses from the server, maps the reports by SOP instance UID, and then builds both
 * tabs. Picking a row in the report table goes through ReportListener to setData. setData renders
 * a structured report as HTML text split into before, impression and after panes, or loads a
 * document report into an embedded browser. The SAVE button builds a SharedComment and sends it
 * with the selected status IDs. The two HTML getters render the current table, report and form
 * state for output.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.StatusUpdateOption;
import com.torvodor.viewer.remote.client.User;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.documentviewer.CommentHistoryPanel;
import com.torvodor.viewer.synth.documentviewer.ReportViewerTable;
import com.torvodor.viewer.synth.documentviewer.ReportViewerUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.dicom.manager.ReportInstance;
import com.zennerel.dicom.model.DOCModel;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.dicom.model.SRModel;
import com.zennerel.dicom.util.UIDFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * This panel will display the details of the Reports
 */
public class CommunicationResultPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Used both to request comment templates from the server and as the workflow type stamped on
	 * each saved comment.
	 */
	private static final String COMMENT_WORKFLOW_TYPE_OPERATOR = "OP";
	/**
	 * Error flag written into a saved comment when the Publish checkbox is selected.
	 */
	private static final String PUBLISH_ON_ERROR_FLAG = "E";
	/**
	 * Error flag written into a saved comment when the Publish checkbox is not selected.
	 */
	private static final String PUBLISH_OFF_ERROR_FLAG = "C";
	/**
	 * Upper bound checked by updateOperatorComments. A 2049-character comment is rejected with a
	 * warning dialog and is never sent, while 2048 characters pass.
	 */
	private static final int COMMENT_MAX_LENGTH=2048;
	/**
	 * Server property keys read through ServerConfiguration. The start and end keys hold
	 * comma-separated marker texts that parseReportImpression looks for in the report lines.
	 */
	private static final String CONFIG_REPORT_MATCH_CS = "Torvodor.Report.Impression.CaseSensitiveMatch";
	private static final String CONFIG_REPORT_IMPRESSION_START = "Torvodor.Report.Impression.Start";
    private static final String CONFIG_REPORT_IMPRESSION_END = "Torvodor.Report.Impression.End";
    private static final String CONFIG_REPORT_IMPRESSION_BG_COLOR = "Torvodor.Report.Impression.Color";
    
	/**
	 * Label that opens the header built by getReportString. Its length, 17 characters, is also the
	 * span setData makes bold at the start of the before-impression pane, so the bold covers this
	 * label when the date line is the first line rendered.
	 */
	private static final String OBSERVATION_DATE_TEXT = "Observation Date:";
	
	private static Logger itsLogger = Logger.getLogger(CommunicationResultPanel.class);
	
	/**
	 * Host of the Report tab. Row 0 holds the report table, row 1 a thin bordered strip, and row 2
	 * either the text scroll pane or the browser panel.
	 */
	private JPanel itsReportPanel;	
	private GridBagLayoutPanel itsCommunicationLogPanel;
	private CommentHistoryPanel itsCommentHistoryPanel;
	private JScrollPane itsReportScrollPane;
	/**
	 * Shows the whole rendered report, or only the part before the impression when an impression
	 * start marker is found.
	 */
	private JTextPane itsReportTextBeforeImpressionPane;
	/**
	 * Created lazily by setData the first time an impression is found, added below the before
	 * pane, and reused for later reports.
	 */
	private JEditorPane itsImpressionTextPane;
	private JPanel itsReportTextPanel;
	private JPanel northJpanel;
	/**
	 * Created lazily by setData when text follows the impression, placed in the centre of
	 * itsReportTextPanel, and reused afterwards.
	 */
	private JEditorPane itsReportTextAfterImpressionPane;
	private String itsServerURL;
	private String itsStudyInstanceUID;
	private String itsPatientID;
	private String itsPtIdIssuer;
	private String itsAccessionNumber;
	/**
	 * The declared element type is String, but the model installed in initializeLogPanel holds
	 * WorkflowStatus items, so getSelectedItem returns a WorkflowStatus.
	 */
	private JComboBox<String> itsCommunicationCombo;
	private JComboBox<String> itsConnectionCombo;
	private Vector<WorkflowStatus> itsCommunicationStatusList;
	/**
	 * One-based position of the server's current communication status, because combo index 0 is
	 * the "Please Select" placeholder. -1 means no current status was matched.
	 */
	private int communicationStatusIndex = -1;
	private Vector<WorkflowStatus> itsConnectionStatusList;
	/**
	 * One-based position of the current connection status, on the same scheme as
	 * communicationStatusIndex.
	 */
	private int connectionStatusIndex = -1;
	private JComboBox itsStandardCommentsCombo;
	private JTextArea itsCommentTextArea;
	private JComboBox itsCommentorCombo;
	private JCheckBox itsPublishCheckbox;
	private JFormattedTextField itsCommentDateField;
    private JFormattedTextField itsCommentTimeField;
    private JButton itsCommentsSaveButton;
    private JButton itsCommentsClearButton;
	/**
	 * Logins of the users offered as commenters, with the current user moved to the front by
	 * getCommentorsFromServer.
	 */
	private Vector<String> itsCommentorList;
	private Vector<String> itsStandardComments;
	/**
	 * Login returned by the server for the current user, or null if the lookup failed.
	 * setUIDefaults uses it to preselect the commenter.
	 */
	private String itsLoggedInUserName;
	/**
	 * Text colour for the report panes, chosen once per class load from the look-and-feel setting.
	 */
	private static final Color itsTextColor = (LookAndFeelManager.useLightUI()) ? Color.BLACK : Color.WHITE;
	private static final String itsDelimiter = ",";
	/**
	 * Set by setData for the displayed structured report. It is read by getReportString and
	 * getReportInHtml, so their output depends on the last report passed to setData.
	 */
	private boolean isHTMLReport = false;
	/**
	 * Static HTML text that replaces each tab in a report. It is filled once, when the class
	 * loads.
	 */
	private static String itsSpacesPerTab = "";

	static {
		// Reads the tab width from the server configuration. The default is 6 spaces when the
		// property is absent.
		ServerConfiguration aServerConfig = PreferenceManager.getInstance().getServerConfiguration();
	    int numSpacesPerTab = aServerConfig.getTorvodorServerProperty("Torvodor.Report.TabExpansion.Spaces", 6);
	    // Each tab in a report becomes this many non-breaking spaces. Example: the default of 6
	    // gives "&nbsp;" repeated six times.
	    itsSpacesPerTab = StringUtils.repeat("&nbsp;", numSpacesPerTab);	
	}
		
	/**
	 * Never null after construction, because a null argument is replaced by an empty list.
	 */
	private List<NonImageModel> itsReports;
	private ReportViewerTable itsReportViewerTable;
	private ChromiumBrowser itsWebBrowser;
	private JPanel itsWebBrowserPanel;
	private JLabel warningLabel;  		
	/**
	 * Lookup from SOP instance UID to report, used to turn the UID in the selected table row into
	 * the model to render.
	 */
	private HashMap<String, NonImageModel> itsReportMap = new HashMap<String,NonImageModel>();
	/**
	 * One instance, given to ReportViewerTable when the table is built, so that row changes call
	 * back into setData.
	 */
	private final ReportListener itsReportListener = new ReportListener();
	
	/**
	 * UID of the report last rendered. It lets a repeated selection of the same row skip
	 * rendering, and lets getReportInHtml find the current report.
	 */
	private String itsSOPInstanceUID = "";
	/**
	 * Built only when at least one structured report carries a status code. It maps each workflow
	 * status code to its display name.
	 */
	private Map<Integer, String> itsStatusMap;
		
	public CommunicationResultPanel(String serverURL,
			                    	String studyInstanceUID,
			                    	String pid,
			                    	String ipid,
			                    	String accession,
	                                List<NonImageModel> theReports,
	                                CommentHistoryPanel theCommentHistoryPanel) {
	            
	    // Null identifiers become empty strings, so later string checks and server calls never
	    // receive null from these fields.
	    itsServerURL = serverURL;
	    itsStudyInstanceUID = (studyInstanceUID == null)? "" : studyInstanceUID;
	    itsPatientID = (pid == null) ? "" : pid;
	    itsPtIdIssuer = (ipid==null) ?"" : ipid;
	    itsAccessionNumber = (accession == null) ? "" : accession;
	    itsReports = (theReports == null) ? new ArrayList<NonImageModel>() : theReports;
	    itsCommentHistoryPanel = theCommentHistoryPanel;
	    itsCommentorList = new Vector<String>();
		itsStandardComments = new Vector<String>();
		itsCommunicationStatusList = new Vector<WorkflowStatus>();
		itsConnectionStatusList = new Vector<WorkflowStatus>();
		
		// Builds the status map only when needed, because it loads every workflow status through
		// WorkflowStatusManager.
		if (theReports != null &&  isReportHasStatusCode(theReports)) {
		    itsStatusMap = new HashMap<Integer, String>();
		    List<WorkflowStatusD> allWorkflowStatuses = WorkflowStatusManager.getInstance().getAllWorkflowStatus(0);
		    for (WorkflowStatusD workflowStatusD : allWorkflowStatuses) {
		        if (workflowStatusD.getStatusCode() != null) {
		            itsStatusMap.put(workflowStatusD.getStatusCode(),workflowStatusD.getDisplayName());
		        }
		    }
		}
	
		// Any exception from the server lookups or from building the UI is logged here. If it
		// occurs before the tab pane is added, the panel stays empty.
		try {
			
			// Order matters here. The lists and status indexes must be filled before
			// initializeLogPanel builds its combos from them, and setUIDefaults at the end needs
			// the commenter combo to exist.
			itsLoggedInUserName = this.getCurrentUserNameFromServer(serverURL);
			itsCommentorList.addAll(getCommentorsFromServer(serverURL));
			itsStandardComments.addAll(getStandardCommentsFromServer(serverURL));

			// A report with a UID is mapped by it. A report without one gets a new generated UID
			// only when the plain-text report preference is set, and that UID is also written into
			// the model. Otherwise the report stays out of the map, and selecting it renders "Not
			// available".
			for(NonImageModel aNonImageModel : itsReports) {
			    String aSopInstanceUID = aNonImageModel.getSOPInstanceUID(); 
		        if (!com.torvodor.util.StringUtils.isNullOrEmpty(aSopInstanceUID)) {
		            itsReportMap.put(aSopInstanceUID, aNonImageModel);
		        } else if (ReportInstance.hasPlainTextReportPreference() && aNonImageModel != null){
		            String aDicomuid = UIDFactory.getDICOMUID();
		            aNonImageModel.setSOPInstanceUID(aDicomuid);
		            itsReportMap.put(aDicomuid, aNonImageModel);
		        }
            }
			// Fills the status lists and the current-status indexes that initializeLogPanel reads.
			retrieveStatuses();
			initializeReportPanel();
			initializeLogPanel();
		    
	    	// The Report tab is index 0, which the change listener below depends on.
	    	final JTabbedPane tabbedPane =
	    		new JTabbedPane(JTabbedPane.TOP);
	    	tabbedPane.addTab("Report", null, itsReportPanel, null);
	    	tabbedPane.addTab("Communication Log", null, itsCommunicationLogPanel, null);          // Add Communication Log 
	    	// Attaches the shared browser only while the Report tab is selected, and detaches it
	    	// on other changes.
	    	tabbedPane.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent e) {
					// When the Report tab is selected and the browser panel is empty, the browser
					// is added. In every other case, including the Report tab with a component
					// already present, the browser is removed.
					if (itsWebBrowserPanel !=null) {
						if (tabbedPane.getSelectedIndex() == 0 && itsWebBrowserPanel.getComponents().length == 0) {
							itsWebBrowserPanel.add(getWebBrowser());
						} else {
							itsWebBrowserPanel.remove(itsWebBrowser);
						}
					}
				}
			});

	    	// A 1x1 grid makes the tab pane fill the whole panel.
	    	setLayout(new GridLayout(1,1));
	    	add(tabbedPane);
		    setUIDefaults();
		} catch(Exception theException) {
			itsLogger.error("Exception caught while initializing StudyLocator", theException);
		}
	}	
	
	/**
	 * Returns true as soon as one structured report has a non-null status code. Document reports
	 * and other types are ignored.
	 */
	private boolean isReportHasStatusCode(List<NonImageModel> theReports) {
	    for (NonImageModel nonImageModel : theReports) {
            if (nonImageModel instanceof SRModel && ((SRModel)nonImageModel).getStatusCode() != null) {
                return true;
            }
        }
	    return false;
    }

	/**
	 * Builds the Report tab, then renders the selected report, or "Not available" if the list is
	 * empty. It must run before the browser-related listener code, because it creates
	 * itsWebBrowserPanel and itsReportViewerTable.
	 */
	private void initializeReportPanel() {
		GridBagLayout aReportPanelLayout = new GridBagLayout();
		
		// Only the third row has weight, so extra height goes to the report content, while the
		// table and the strip keep their sizes.
		aReportPanelLayout.rowWeights =  new double[]{0.0,0.0,1.1};
		aReportPanelLayout.rowHeights  = new int[]{50,1,300};
		aReportPanelLayout.columnWeights =  new double[]{0.1};
		aReportPanelLayout.columnWidths = new int[] { 7 };
	
		itsReportPanel = WidgetFactory.getInstance().getJPanel();
		itsReportPanel.setLayout(aReportPanelLayout);
		
		// getReportTableContainer also creates itsReportViewerTable and selects its first row,
		// which the rendering at the end of this method relies on.
		itsReportPanel.add(getReportTableContainer(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
				  							GridBagConstraints.BOTH, new Insets(2,10,2,10), 0, 0));
		GridBagLayout aLayout = new GridBagLayout();
		aLayout.rowWeights = new double[]{0.0};
		aLayout.rowHeights = new int[]{1};
		aLayout.columnWeights = new double[]{0.1,0.0,0.0};
		aLayout.columnWidths = new int[]{1,1,1};
		// Creates the shared browser early. If its construction fails, the field stays null and
		// the failure is only logged.
		getWebBrowser();
		// create buttons panel
		JPanel aNextAndPrevButtonPanel = WidgetFactory.getInstance().getJPanel();
		aNextAndPrevButtonPanel.setLayout(aLayout);
		// add bottom border
		aNextAndPrevButtonPanel.setBorder(BorderFactory.
							createMatteBorder(0, 0, 1, 0, new Color(165, 165, 165)));
		
	
		// The matte border draws a one-pixel line along the bottom of this otherwise empty strip.
		itsReportPanel.add(aNextAndPrevButtonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
															   GridBagConstraints.BOTH,new Insets(2,10,2,10), 0, 0));
		
		//create scroll pane
		itsReportTextBeforeImpressionPane = new JTextPane();	
		// This pane is non-opaque, so the parent's background shows through. The impression pane
		// below is opaque with its own colour.
		itsReportTextBeforeImpressionPane.setBackground(new Color(58,58,58));
		setPaneProperties(itsReportTextBeforeImpressionPane);
		itsReportTextBeforeImpressionPane.setOpaque(false);
		// The before pane sits at the top of northJpanel, and setData adds the impression pane at
		// its bottom, so the two stack vertically.
		northJpanel = WidgetFactory.getInstance().getJPanel();
	    northJpanel.setLayout(new BorderLayout());
	    northJpanel.add(itsReportTextBeforeImpressionPane, BorderLayout.NORTH);
	   
	    itsReportTextPanel = WidgetFactory.getInstance().getJPanel();
		itsReportTextPanel.setLayout(new BorderLayout());
	    itsReportTextPanel.add(northJpanel, BorderLayout.NORTH);	
		// Scrolling wraps the whole text panel, so the before, impression and after panes scroll
		// together.
		itsReportScrollPane = new JScrollPane(itsReportTextPanel,  
															     JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
															     JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// Both the scroll pane and the browser panel share grid cell (0,2). setData makes one of
		// them visible and hides the other.
		itsReportPanel.add(itsReportScrollPane, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				 						GridBagConstraints.BOTH, new Insets(2,10,2,10), 0, 0));
		
		itsWebBrowserPanel = WidgetFactory.getInstance().getJPanel();
		itsWebBrowserPanel.setLayout(new BorderLayout());
		// Returns the same cached browser created above, not a new one.
		getWebBrowser();
		itsReportPanel.add(itsWebBrowserPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(2,10,2,10), 0, 0));
		// With no reports, the text view is shown and setData(null) writes "Not available".
		if (itsReports.size() <= 0) {
			itsReportScrollPane.setVisible(true);
			itsWebBrowserPanel.setVisible(false);
			setData(null);
		} else {
			// Column 5 of the table model holds the value used as the key into itsReportMap. The
			// selected view row is converted to a model row first, so sorting does not change
			// which report is picked.
			int aSelectedRow = itsReportViewerTable.getSelectedRow();
			String aSopInstanceUID = (String) itsReportViewerTable.getModel().getValueAt(itsReportViewerTable.convertRowIndexToModel(aSelectedRow), 5);
			//There is no point in rendering the report if the selected value is same as existing
			if(itsSOPInstanceUID != null && itsSOPInstanceUID.equalsIgnoreCase(aSopInstanceUID)) {
				return;
			}
			// Recording the UID before rendering lets a later listener call for the same row
			// return early.
			itsSOPInstanceUID = aSopInstanceUID;
			NonImageModel aNonImageModel = itsReportMap.get(aSopInstanceUID);
			setData(aNonImageModel);
		}
	}

	/**
	 * Prepares a read-only HTML pane. The "IgnoreCharsetDirective" property stops the HTML kit
	 * from failing when a report contains a charset meta tag that differs from the document's.
	 */
	private void setPaneProperties(JEditorPane theComponent) {
	    theComponent.setForeground(itsTextColor);
		theComponent.setFont(this.getFont()); 
		theComponent.setEditable(false);
		theComponent.setEditorKit(new HTMLEditorKit());
		theComponent.setFocusable(false);
	    theComponent.getDocument().putProperty("IgnoreCharsetDirective", true);
	}
	
	/**
	 * 
	 * WorkflowStatus class which is mainly used to hold the
	 * Communication & Connection status details
	 */
	public class WorkflowStatus {
		private String statusId;
		private String displayName;
		
		/**
		 * Combo item pairing a server status ID with its label. The "Please Select" placeholder
		 * uses an empty ID, which the status getters turn into "".
		 */
		public WorkflowStatus(String statusId, String displayName) {
			this.statusId = statusId;
			this.displayName = displayName;
		}
		
		public String getStatusId() {
			return statusId;
		}
		
		/**
		 * JComboBox renders items through toString, so the combos show the display name.
		 */
		@Override
		public String toString() {
			return this.displayName;
		}
		
	}
	
	/**
	 * Builds the Communication Log tab: status combos, standard comment picker, comment text,
	 * commenter, publish flag, date and time fields, and the SAVE and CLEAR buttons.
	 */
	private void initializeLogPanel() {
		
		// The status combos, standard comments, comment area and commenter are placed in that
		// order down the first column. The separator and the buttons come below them.
		itsCommunicationLogPanel = new GridBagLayoutPanel(18, 5);   
		
	    JLabel lblCommunicationStatus = new JLabel("Communication Status");
	    itsCommunicationLogPanel.putComponentAt(0, 0, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, lblCommunicationStatus);
	    
	    // The placeholder goes first so that the one-based index from retrieveStatuses lines up
	    // with the combo's positions. For example, statuses A, B and C with current B give index
	    // 2, which selects B.
	    Vector<WorkflowStatus> items = new Vector<WorkflowStatus>();
	    items.add(new WorkflowStatus("", "Please Select"));
	    items.addAll(itsCommunicationStatusList);
	    
		itsCommunicationCombo = new JComboBox<String>();
		itsCommunicationCombo.setModel(new DefaultComboBoxModel(items));
		// With no matched current status, the placeholder stays selected, and
		// getCommunicationStatus returns "".
		if (communicationStatusIndex > -1) {
			itsCommunicationCombo.setSelectedIndex(communicationStatusIndex);
		}
		itsCommunicationLogPanel.putComponentAt(0, 1, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, itsCommunicationCombo);
	   
		JLabel lblConnectionStatus = new JLabel("Connection Status");
		itsCommunicationLogPanel.putComponentAt(0, 2, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, lblConnectionStatus);
		
		Vector<WorkflowStatus> items1 = new Vector<WorkflowStatus>();
		items1.add(new WorkflowStatus("", "Please Select"));
		items1.addAll(itsConnectionStatusList);
		
		itsConnectionCombo = new JComboBox<String>();
		itsConnectionCombo.setModel(new DefaultComboBoxModel(items1));
		if (connectionStatusIndex > -1) {
			itsConnectionCombo.setSelectedIndex(connectionStatusIndex);
		}
		itsCommunicationLogPanel.putComponentAt(0, 3, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, itsConnectionCombo);
		   
	    JLabel useStandardComment = new JLabel("Use Standard Comments");
		itsCommunicationLogPanel.putComponentAt(1, 0, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, useStandardComment);
		
		// Fetches the templates from the server again, and not from itsStandardComments. An empty
		// list leaves only the placeholder.
		List<String> standardComments  = getStandardCommentsFromServer(itsServerURL);
		Vector<String> items2 = new Vector<String>();
		items2.add("Please Select");
		items2.addAll(standardComments);
		itsStandardCommentsCombo = new JComboBox<String>();
		itsStandardCommentsCombo.setModel(new DefaultComboBoxModel(items2));
		// Choosing a template replaces the whole comment text. Choosing "Please Select" leaves the
		// text as it is. The listener reads itsCommentTextArea, which is assigned further down, so
		// it only works for selections made after this method finishes.
		itsStandardCommentsCombo.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent theEvent) {
				if (theEvent.getStateChange() == ItemEvent.SELECTED) {
					String aSelectedComment = (String)itsStandardCommentsCombo.getSelectedItem();
					if (!aSelectedComment.equals("Please Select")) {
						itsCommentTextArea.setText(aSelectedComment);
					}
				}
			}
		});
		itsCommunicationLogPanel.putComponentAt(1, 1, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, itsStandardCommentsCombo);
		
	    JLabel commentsLabel = new JLabel("Comments:");
		itsCommunicationLogPanel.putComponentAt(2, 0, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.FIRST_LINE_END, commentsLabel);
		
		// Three visible rows with word wrapping. The length limit is enforced only at save time,
		// not while typing.
		itsCommentTextArea = new JTextArea(3, 2);
		itsCommentTextArea.setLineWrap(true);
		itsCommentTextArea.setWrapStyleWord(true);
		itsCommentTextArea.setText("");
		
		JScrollPane commentsScrollPane = new JScrollPane(itsCommentTextArea);
		itsCommunicationLogPanel.putComponentAt(2, 1, 3, 3, 0, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, commentsScrollPane);
				
		// Commenter Label
		JLabel commentorLabel = new JLabel("Commenter:");
		itsCommunicationLogPanel.putComponentAt(5, 0, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, commentorLabel);
		
		// Commenter Combobox
		itsCommentorCombo =	new JComboBox<String>();	
		// The combo shows formatted display names. getSharedComment maps the chosen name back to a
		// login, and setUIDefaults selects by formatted name, so both conversions must agree.
		List<String> aCommenterList = new ArrayList<String>();
		for (String aCommenter : itsCommentorList) {
			aCommenterList.add(UserDetailsManager.getInstance().getFormattedDisplayName(aCommenter));
		}
		ComboBoxModel itsCommentorComboModel = new DefaultComboBoxModel(
				new Vector(aCommenterList));
		itsCommentorCombo.setModel(itsCommentorComboModel);
		itsCommunicationLogPanel.putComponentAt(5, 1, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, itsCommentorCombo);
		
		//Warning label
		warningLabel = new JLabel("Please add comment");
		// Shown by updateOperatorComments when an empty comment is saved under a status that
		// forces a comment. It is hidden again on the next save that passes that check.
		warningLabel.setForeground(Color.YELLOW); 
		warningLabel.setVisible(false);
		itsCommunicationLogPanel.putComponentAt(5, 3, 1, 1, 0,1, GridBagConstraints.NONE, GridBagConstraints.WEST, warningLabel);
		// Publish Checkbox
		itsPublishCheckbox = new JCheckBox("Publish");
		// Created unselected, disabled and hidden. getSharedComment turns its state into the E or
		// C error flag.
		itsPublishCheckbox.setEnabled(false);
		itsPublishCheckbox.setVisible(false);
		itsCommunicationLogPanel.putComponentAt(5, 2, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, itsPublishCheckbox);
		// Date Label
		JLabel commentDateLabel = new JLabel("Date (" +UIUtilities.DATE_FORMAT +"):");
		itsCommunicationLogPanel.putComponentAt(6, 0, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, commentDateLabel);
		// Date Field
		itsCommentDateField = new JFormattedTextField(UIUtilities.getDefaultDateFormat());
		itsCommentDateField.setValue(new Date());
		itsCommunicationLogPanel.putComponentAt(6, 1, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, itsCommentDateField);
		// Time Label
		JLabel commentTimeLabel = new JLabel("Time ("+UIUtilities.SHORT_TIME_FORMAT+"):");
		itsCommunicationLogPanel.putComponentAt(6, 2, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, commentTimeLabel);
		// Time Field
		itsCommentTimeField = new JFormattedTextField(UIUtilities.getDefaultShortTimeFormat());
		itsCommentTimeField.setValue(new Date());
		itsCommunicationLogPanel.putComponentAt(6, 3, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, itsCommentTimeField);
		
		// Separator
		JSeparator commentHistorySeparator = new JSeparator();
		// The separator spans four columns between the entry fields and the buttons.
		itsCommunicationLogPanel.putComponentAt(7, 0, 4, 1, 0, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, commentHistorySeparator);
		
		// Save Button
		itsCommentsSaveButton = new JButton("SAVE");
		// Saving goes through updateOperatorComments, which validates, sends and then clears the
		// form.
		itsCommentsSaveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateOperatorComments();
			}
		});
		itsCommunicationLogPanel.putComponentAt(10, 2, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, itsCommentsSaveButton);
		
		// Clear button
		itsCommentsClearButton = new JButton("CLEAR");
		// CLEAR empties the comment text and resets the commenter. The statuses, the template
		// choice and the date and time are left unchanged.
		itsCommentsClearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearComments();
			}
		});
		itsCommunicationLogPanel.putComponentAt(10, 3, 1, 1, 0, 1, GridBagConstraints.NONE, GridBagConstraints.WEST,itsCommentsClearButton);
	}
	
	/**
	 * Validates the comment, sends it with the selected status IDs, refreshes the history panel
	 * and clears the form. Problems are reported through a warning dialog.
	 */
	public void updateOperatorComments() {
		String theWarningMessage = null;
		if (itsCommentTextArea != null) {
			String aText =itsCommentTextArea.getText();
			String theERComments = aText;
			
			// Over-length comments only set the message. The null check further down then skips
			// the server call and shows the dialog.
			if(theERComments.length() >COMMENT_MAX_LENGTH) {
				theWarningMessage = "The comment you have entered is too long. The maximum number of characters allowed is 2048.";
			} else if(theERComments.isEmpty()) {
				String status = getCommunicationStatus();
				String statusValue = WorkflowStatusManager.getInstance().getWorkFlowStatusDimensionForceComment(status);
				if(statusValue.equals("Y")) {
					warningLabel.setVisible(true);
					return;
				} else {
					status  = getConnectionStatus();
					statusValue = (!com.torvodor.util.StringUtils.isNullOrEmpty(status)) ? WorkflowStatusManager.getInstance().getWorkFlowStatusDimensionForceComment(status) : "N";
					if(statusValue.equals("Y")) {
						warningLabel.setVisible(true);
						return;
					}
				}
			}
			// Reached when the comment passes the checks, so an earlier "Please add comment"
			// warning is cleared.
			warningLabel.setVisible(false);
			if(theWarningMessage == null) {
				try {					
					SharedComment aSharedComment = getSharedComment();
					// The status IDs are read again from the combos, so "" is sent for a
					// placeholder selection.
					WebServiceClientCache.getInstance().getStudyCommentServiceClient(
							itsServerURL).saveOperatorForm(itsPatientID, itsPtIdIssuer, itsAccessionNumber, itsStudyInstanceUID, aSharedComment
							,getCommunicationStatus(), getConnectionStatus());
					// The history is refreshed and the form cleared only after a successful save.
					// On an exception, the form keeps its content for another try.
					itsCommentHistoryPanel.repopulate();
					clearComments();
				} catch (Exception theException) {
					theWarningMessage = "Error while updating the Comments. See the Log file for details.";
					itsLogger.error("Communication Result Panel : Error occured while updating Comments.", theException);
				}
			}			
		} else {
			// A null text area means initializeLogPanel never ran, for example after a failed
			// construction.
			theWarningMessage = "Error unauthorized invocation..";
		}
		if (theWarningMessage != null) {
			SynthDialog.showMessageDialogInEventThread(theWarningMessage,"Warning",JOptionPane.WARNING_MESSAGE);
		} 
	}

	/**
	 * Builds the operator comment from the values entered in the form.
	 * 
	 * @return SharedComment
	 * @throws Exception
	 */
	private SharedComment getSharedComment() throws Exception {
		// Assumes both fields hold Date values, as set in initializeLogPanel or parsed by their
		// date formats.
		Date commentDate = (Date) itsCommentDateField.getValue();
	    Date commentTime = (Date) itsCommentTimeField.getValue();
	    // comment date field is without time so fetch time here	
	    Date aCommentDateTime = new Date(commentDate.getYear(), commentDate.getMonth(), commentDate.getDate(), 
	    		commentTime.getHours(),commentTime.getMinutes());
	    // The selected checkbox gives "E" and the unselected one gives "C".
	    String anErrorFlag = itsPublishCheckbox.isSelected()?PUBLISH_ON_ERROR_FLAG:PUBLISH_OFF_ERROR_FLAG;
	    
		SharedComment aSharedComment = new SharedComment();
		aSharedComment.setStudyInstanceUid(itsStudyInstanceUID);
		aSharedComment.setCommentDate(WebServiceClientUtils.convertToXMLGregorianCalendar(aCommentDateTime));
		aSharedComment.setPatientId(itsPatientID);
		aSharedComment.setPtIdIssuer(itsPtIdIssuer);
		aSharedComment.setAccessionNumber(itsAccessionNumber);
		// Converts the displayed commenter name back to a login. This depends on
		// UserDetailsManager resolving its own formatted names.
		String aCommenter = UserDetailsManager.getInstance().getLoginNameBasedonDisplayName((String) itsCommentorCombo.getSelectedItem());
		aSharedComment.setCommenter(aCommenter);
		aSharedComment.setErrorFlag(anErrorFlag);
		aSharedComment.setCommentContent(itsCommentTextArea.getText());
		aSharedComment.setCommenterUserId(null);
		aSharedComment.setCreatorUserId(null);
		aSharedComment.setWorkflowType(COMMENT_WORKFLOW_TYPE_OPERATOR);
		// User datetime records when the comment was saved. The comment date is the user-entered
		// moment.
		aSharedComment.setUserDatetime(WebServiceClientUtils.convertToXMLGregorianCalendar(new Date()));
		aSharedComment.setAttentionFlag(false);
	
		return aSharedComment;
	}
	
	/**
	 * Returns the login of the server's current user, or null when there is no user or the call
	 * throws.
	 */
	private String getCurrentUserNameFromServer(String theServerURL) {
		AccessControlServiceClient aClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(theServerURL);
		try {
            User aUser = aClient.getCurrentUser();
            if (aUser == null) return null;
            return aUser.getLogin();
		} catch (Exception theException) {
			itsLogger.error("Exception caught while getting the User List",theException);
			return null;
		}
	}
	/**
	 * Brings up all the users from the current group, with the current user first
	 * @return the user logins
	 */
	private Vector<String> getCommentorsFromServer(String theServerURL) {
		AccessControlServiceClient aClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(theServerURL);
		Vector<String> aCommentorsList = new Vector<String>(); 
		try {
            List<String> allUsers = aClient.getAllUserLoginsFromSameGroup();
            String currentUserNameFromServer = getCurrentUserNameFromServer(theServerURL);
            if (allUsers != null) {
            	for (String user : allUsers) {
					if (user.equals(currentUserNameFromServer)) {
						aCommentorsList.add(0, user);
					} else {
						aCommentorsList.add(user);
					}
				}
            }
		} catch (Exception theException) {
			itsLogger.error("Exception caught while getting the User List",theException);
		}

		return aCommentorsList;	
	}
	
	/**
	 * Returns the operator comment templates, or an empty list when the server returns null or
	 * nothing, or throws.
	 */
	private List<String> getStandardCommentsFromServer(String theServerURL) {
		List<String> aCommentTemplateList = new ArrayList<String>();
		try {
			
			List<String> aList = WebServiceClientCache.getInstance().getStudyCommentServiceClient(theServerURL).getCommentTemplates(COMMENT_WORKFLOW_TYPE_OPERATOR);
			if (aList != null  && aList.size() > 0) {
				aCommentTemplateList.addAll(aList);
			}
		} catch (Exception theException) {
			itsLogger.error("Exception caught while getting Standard Comments",theException);
		}
		return aCommentTemplateList;
	}
	
	/**
	 * Fills the communication and connection status lists and their current indexes from the
	 * server's status dimensions.
	 */
	private void retrieveStatuses() {
		 try {
			 WorkflowStatusUpdateBean allStatusDimensions = null;   
			 WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.
	                                                                       getInstance().getWorkflowStatusServiceClient(itsServerURL);
	        // With a study UID, statuses are read per study. Otherwise they are read per order,
	        // from patient ID, issuer and accession number.
	        if (!com.torvodor.util.StringUtils.isNullOrEmpty(itsStudyInstanceUID)) {
		        allStatusDimensions = aWorkflowStatusServiceClient.getAllStatusDimensionsForStudy(itsStudyInstanceUID);
            } else {
            	allStatusDimensions = aWorkflowStatusServiceClient.
            			getWorklistStatusDimensionsForOrder("", itsPatientID, itsPtIdIssuer, itsAccessionNumber);
            }
	        List<StatusDimensionUpdateForm> aDimensions = allStatusDimensions.getDimensions();
	        for (Iterator<StatusDimensionUpdateForm> anIterator = aDimensions.iterator(); anIterator.hasNext();) {
				StatusDimensionUpdateForm next = anIterator.next();
				// Dimension 1 feeds the communication combo and dimension 2 the connection combo.
				// Other dimensions are ignored.
				if (next.getDimID() == 1) {
					List<StatusUpdateOption> statuses = next.getStatuses();
					// Counting starts at 1 to leave room for the "Please Select" placeholder at
					// combo index 0. If several options match the current status, the last one
					// wins.
					int index = 1;
					for (StatusUpdateOption aStatusUpdateOption : statuses) {
						itsCommunicationStatusList.add(new WorkflowStatus(aStatusUpdateOption.getStatusID(), aStatusUpdateOption.getDisplayName()));
						if (aStatusUpdateOption.getStatusID().equalsIgnoreCase(next.getCurrentStatusID())){
							communicationStatusIndex = index;
						}
						++index;
					}	
	        	} else if (next.getDimID() == 2){
				
	        		List<StatusUpdateOption> statuses = next.getStatuses();
	        		int index = 1;
	        		for (StatusUpdateOption aStatusUpdateOption : statuses) {
	        			itsConnectionStatusList.add(new WorkflowStatus(aStatusUpdateOption.getStatusID(), aStatusUpdateOption.getDisplayName()));
	        			if (aStatusUpdateOption.getStatusID().equalsIgnoreCase(next.getCurrentStatusID())){
							connectionStatusIndex = index;
						}
	        			++index;
	        		}
	            }
	        }
		} catch (Exception e) {
			// Statuses added before a failure stay in the lists, so the combos may show a partial
			// set.
			itsLogger.error("Exception caught while getting Statuses",e);
		}
	}
	
	/**
	 * Returns the selected communication status ID, or "" for the placeholder or for no selection.
	 */
	private String getCommunicationStatus() {
	    String commStatus = "";
	    Object selectedItem = itsCommunicationCombo.getSelectedItem();
	    if (selectedItem != null && selectedItem instanceof WorkflowStatus) {
	        WorkflowStatus workflowStatus = (WorkflowStatus)selectedItem;
	        if (!com.torvodor.util.StringUtils.isNullOrEmpty(workflowStatus.getStatusId())) {
	            commStatus = workflowStatus.getStatusId();
	        }
	    }
	    return commStatus;
	}
	
	/**
	 * Returns the selected connection status ID, or "" for the placeholder or for no selection.
	 */
	private String getConnectionStatus() {
	    String connStatus = "";
	    Object selectedItem = itsConnectionCombo.getSelectedItem();
	    if (selectedItem != null && selectedItem instanceof WorkflowStatus) {
	        WorkflowStatus workflowStatus = (WorkflowStatus)selectedItem;
	        if (!com.torvodor.util.StringUtils.isNullOrEmpty(workflowStatus.getStatusId())) {
	            connStatus = workflowStatus.getStatusId();
	        }
	    }
	    return connStatus;
	}
	
	/**
	 * Preselects the logged-in user's display name when that login is in the commenter list.
	 * Otherwise it selects the first entry, and with an empty list it does nothing.
	 */
	private void setUIDefaults() {
		if (itsCommentorList.contains(itsLoggedInUserName)) {
			String aName = UserDetailsManager.getInstance().getFormattedDisplayName(itsLoggedInUserName);
			itsCommentorCombo.setSelectedItem(aName);
		} else {
			if (itsCommentorList.size() > 0) {
				itsCommentorCombo.setSelectedIndex(0);
			}
		}
	}
	/**
	 * Resets the comment text and the commenter only. The other form fields keep their values.
	 */
	private void clearComments() {
		itsCommentTextArea.setText("");
		setUIDefaults();
	}
			
	/**
	 * Renders one report. Null shows "Not available", a structured report is rendered as HTML text
	 * in the panes, and a document report is loaded into the browser. Other types leave the view
	 * unchanged. Exceptions are logged with their message only, and the panel is repainted in
	 * every case.
	 */
	public void setData(NonImageModel reports) {
		try {
            if (reports != null) 
            {
            	if(reports instanceof SRModel) {
            		final StringBuilder sb = new StringBuilder();
            		List<String[]> anImpressionStartEndText = new ArrayList<String[]>();

            		long aTotalReportRenderingTime = 0;
            		long aReportRenderingTime = 0;

                	SRModel report = (SRModel)reports;
                	// Must be set before getReportString, which picks the HTML or plain header
                	// layout from it.
                	isHTMLReport = ReportViewerUtils.isHtmlReport(report);
                	// Dividing nanoTime by 1000 gives microseconds. Since one report is rendered
                	// per call, the total equals the single time.
                	aReportRenderingTime = System.nanoTime()/1000;
                	String aReportString = getReportString(report);
                	if (aReportString != null) {
                		if (isHTMLReport) { 
                			aReportString = replaceIgnoreCase(aReportString,"<html>","");
                			aReportString = replaceIgnoreCase(aReportString,"<body>","");
                			aReportString = replaceIgnoreCase(aReportString,"</html>","");
                			aReportString = replaceIgnoreCase(aReportString,"</body>","");                       
                			// These two calls wrap style contents in HTML comment markers.
                			// replaceIgnoreCase skips positions that already hold "<style><!--",
                			// so markers are not doubled.
                			aReportString = replaceIgnoreCase(aReportString,"<style>","<style><!--");
                			aReportString = replaceIgnoreCase(aReportString,"</style>","--></style>"); 
                			// Turns a literal backslash followed by "&nbsp" into a plain "&nbsp".
                			aReportString = replaceIgnoreCase(aReportString,"\\&nbsp","&nbsp");
                		} else {
                			// For plain reports, a regex removes opening html and body tags
                			// including any attributes, such as "<BODY class=x>". The lines that
                			// follow run only when such a tag was found.
                			Matcher aMatcher = Pattern.compile("<\\s*?html\\s*?.*?\\s*?>", Pattern.CASE_INSENSITIVE).matcher(aReportString); 
                			if (aMatcher.find()) {
                				aReportString = aMatcher.replaceAll("");
                				aReportString = replaceIgnoreCase(aReportString,"</html>","");                      
                			}
                			aMatcher = Pattern.compile("<\\s*?body\\s*?.*?\\s*?>", Pattern.CASE_INSENSITIVE).matcher(aReportString); 
                			if (aMatcher.find()) {
                				aReportString = aMatcher.replaceAll("");
                				aReportString = replaceIgnoreCase(aReportString,"</body>","");                                                   
                			}
                		}   
                		// replaceAll takes "\\n" as a regex for a real newline, so each line break
                		// becomes <br>. Empty "<>" pairs are then dropped.
                		aReportString = aReportString.replaceAll("\\n","<br>");
                		aReportString = aReportString.replaceAll("<>","");
                		sb.append(aReportString);
                		// Adds the configured start and end markers found in this report, or null
                		// when no markers are configured.
                		anImpressionStartEndText.add(parseReportImpression(report));                  	
                	}
                	aReportRenderingTime = System.nanoTime() /1000 - aReportRenderingTime;
                	if (itsLogger.isDebugEnabled()) {
                		itsLogger.debug("A Report Rendering Time:" + aReportRenderingTime);                  
                	}
                	aTotalReportRenderingTime += aReportRenderingTime;
                	if (itsLogger.isDebugEnabled()) {
                		itsLogger.debug("Total Report Rendering Time:" + aTotalReportRenderingTime);
                	}
                	// The before pane first gets the whole report. The impression loop below trims
                	// it when a start marker is found.
                	itsReportTextBeforeImpressionPane.setText(sb.toString());
                	itsReportTextBeforeImpressionPane.setEditable(false);
                	// End report string
                	
                	for (String[] impressionTexts : anImpressionStartEndText) {
                		// The marker position is searched in the upper-cased full string, so this
                		// split ignores case even when parseReportImpression matched
                		// case-sensitively.
                		if ((impressionTexts != null) && (!com.torvodor.util.StringUtils.isNullOrEmpty(impressionTexts[0]))) {
                			String anImpressionTextFirstValue = impressionTexts[0].toUpperCase();
                			int startImpressionIndex = sb.toString().toUpperCase().indexOf(anImpressionTextFirstValue);
                			if(startImpressionIndex != -1) {       	                        
                			    itsReportTextBeforeImpressionPane.setText(sb.toString().substring(0, startImpressionIndex));
                			    int anEndIndex = -1;
                			    // A null end marker means the impression runs from the start
                			    // marker to the end of the report.
                			    if(impressionTexts[1] == null)
                			        //If end text is not configured, then entire report is an impression
                			        anEndIndex = sb.length();
                			    else{
                			        String anImpressionTextSecondValue = impressionTexts[1].toUpperCase();
                			        // The last occurrence of the end marker is used, and the end
                			        // index moves past the marker so that the marker stays inside
                			        // the impression. For example, the marker "END" found at
                			        // position 40 gives an end index of 43.
                			        int endImpressionIndex = sb.toString().toUpperCase().lastIndexOf(anImpressionTextSecondValue);
                			        anEndIndex =  endImpressionIndex+ anImpressionTextSecondValue.length();
                			    }

                			    if(anEndIndex != -1) {
                			        if(itsImpressionTextPane  == null) {	
                			            // The background colour comes from the server property,
                			            // with #3366FF as the default, and is decoded once when
                			            // the pane is created.
                			            String aColor = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(CONFIG_REPORT_IMPRESSION_BG_COLOR,"#3366FF");
                			            itsImpressionTextPane = new JEditorPane();
                			            itsImpressionTextPane.setBackground(Color.decode(aColor)); 
                			            setPaneProperties(itsImpressionTextPane);
                			            itsImpressionTextPane.setOpaque(true);
                			            northJpanel.add(itsImpressionTextPane,BorderLayout.SOUTH);
                			        }
                			        itsImpressionTextPane.setText(sb.toString().substring(startImpressionIndex,anEndIndex));

                			        // The after pane is filled only when text remains after the
                			        // impression.
                			        if (anEndIndex < sb.length()) {
                			            if(itsReportTextAfterImpressionPane == null){
                			                itsReportTextAfterImpressionPane = new JEditorPane();
                			                itsReportTextAfterImpressionPane.setBackground(new Color(58,58,58));
                			                setPaneProperties(itsReportTextAfterImpressionPane);
                			                itsReportTextPanel.add(itsReportTextAfterImpressionPane,BorderLayout.CENTER);	
                			            }
                			            itsReportTextAfterImpressionPane.setText(sb.toString().substring(anEndIndex, sb.length()));

                			        }
                			    }
                			}
                		}
                	}

                	// Bolds the first 17 characters of the before pane, the length of the
                	// "Observation Date:" label.
                	SimpleAttributeSet sas = new SimpleAttributeSet();
                	StyleConstants.setBold(sas, true);
                	itsReportTextBeforeImpressionPane.getStyledDocument().setCharacterAttributes(0, OBSERVATION_DATE_TEXT.length(),
                			sas, false);
                	// Moving the caret to 0 scrolls the pane back to the top for the new report.
                	itsReportTextBeforeImpressionPane.setCaretPosition(0);
                	if(itsReportScrollPane !=null && !itsReportScrollPane.isVisible()) {
                		itsReportScrollPane.setVisible(true);
                	} 
                	if (itsWebBrowserPanel !=null) {
                		itsWebBrowserPanel.setVisible(false);
                	} 
            	} else if (reports instanceof DOCModel) {
            		// Document reports swap the text view for the browser panel in the shared grid
            		// cell.
            		if(itsReportScrollPane !=null && itsReportScrollPane.isVisible()) {
                		itsReportScrollPane.setVisible(false);
            		}
            		if (itsWebBrowserPanel !=null) {
                		itsWebBrowserPanel.setVisible(true);
            		}
            		DOCModel aDocModel = (DOCModel) reports;
            		ChromiumBrowser aWebBrowser = getWebBrowser();
            		// Adds the browser only if the panel is empty, because the tab listener may
            		// already have attached it.
            		if (itsWebBrowserPanel.getComponents().length == 0) {
            			itsWebBrowserPanel.add(aWebBrowser);	
            		}
            		// Loads the encapsulated file path with ".html" appended, as a file URL. A
            		// null browser throws here, and the exception is caught and logged below.
            		aWebBrowser.loadUrl("file:///"+aDocModel.getEncapuslatedFilePath() + ".html");
            	}
            } else {
                itsReportTextBeforeImpressionPane.setText("Not available");
            }
        } catch (Exception theException) {
            itsLogger.error("Error while loading report " + theException.getMessage());
        }
        itsReportPanel.repaint();
        itsReportPanel.revalidate();
    }
	
	/**
	 * Builds the report HTML: a header of date and people lines, then each report line followed by
	 * a paragraph separator, with tabs and tab-like escapes expanded. It returns null for a null
	 * model.
	 */
	private String getReportString(SRModel anSRModel) {
	    
	    if(anSRModel == null) {
	        return null;
	    }
	    
		StringBuilder aReportString = new StringBuilder();
		String aLineSeparator = "<p style=\"margin-top:0\">";
	    Date aReportDateTime = anSRModel.getDateTime();
	    // Without a report date the header shows "n/a". A formatting error gives an empty string
	    // instead, and that suppresses the date line.
	    String aDisplayReportDateTime = "n/a";
		try {
		    if (aReportDateTime != null) {
		        aDisplayReportDateTime = UIUtilities.getDefaultDateTimeFormat().format(aReportDateTime);
		    }
		} catch(Exception e) {
		    aDisplayReportDateTime = "";
		    itsLogger.error("Error while formating Report Date Time to string. Setting Report Date Time to empty string");
		}
	    
	    String aRadiologistName = anSRModel.getRadiologistName();
	    String aTechnologistName = anSRModel.getTechnologistName();
	    String aTechnologistId = anSRModel.getTechnologistId(); 
	    String aRadiologistId = anSRModel.getRadiologistId();
	    String anAttendingDoctorName = anSRModel.getAttendingDoctorName();
	    String anAttendingDoctorId = anSRModel.getAttendingDoctorId();
	    
	    String anAttendingDoctorDisplayName = "";
	    String aRadiologistDisplayName = "";
	    String aTechnologistDisplayName = "";
	    
	    if(!com.torvodor.util.StringUtils.isNullOrEmpty(anAttendingDoctorName)) {
	        anAttendingDoctorDisplayName = anAttendingDoctorName;
	    }
	    
	    if(!com.torvodor.util.StringUtils.isNullOrEmpty(aRadiologistName)) {
	        aRadiologistDisplayName = aRadiologistName;
	    }
	    
	    if(!com.torvodor.util.StringUtils.isNullOrEmpty(aTechnologistName)) {
	        aTechnologistDisplayName = aTechnologistName;
	    }

	    // An ID is appended in parentheses even when the name is empty. For example, name N and ID
	    // 7 give "N (7)", while no name and ID 7 give " (7)".
	    if(!com.torvodor.util.StringUtils.isNullOrEmpty(aTechnologistId)) {
	        aTechnologistDisplayName = aTechnologistDisplayName + " (" + aTechnologistId + ")";
	    }
	    if(!com.torvodor.util.StringUtils.isNullOrEmpty(aRadiologistId)) {
            aRadiologistDisplayName = aRadiologistDisplayName + " (" + aRadiologistId + ")";
        }
        
        if(!com.torvodor.util.StringUtils.isNullOrEmpty(anAttendingDoctorId)) {
            anAttendingDoctorDisplayName = anAttendingDoctorDisplayName + " (" + anAttendingDoctorId + ")";
        }
	    
		// Each header line is added only when its value is non-empty.
		if(isHTMLReport) {
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(aDisplayReportDateTime)) {
				// The HTML path pads labels with &nbsp; so the values line up. The plain path uses
				// tabs, which are expanded below.
				aReportString.append("<p style=\"margin-top: 0\">" + OBSERVATION_DATE_TEXT+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; "+aDisplayReportDateTime);
			}
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(anAttendingDoctorDisplayName)) {
				aReportString.append("<p style=\"margin-top:0\">" + "Attending Doctor:&nbsp; "+anAttendingDoctorDisplayName);	
			}
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(aRadiologistDisplayName)) {
				aReportString.append("<p style=\"margin-top: 0\">" + "Interpreter:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; "+aRadiologistDisplayName);
			}
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(aTechnologistDisplayName)) {
				aReportString.append("<p style=\"margin-top: 0\">" + "Transcriptionist:&nbsp;&nbsp;&nbsp; "+aTechnologistDisplayName);
			}
		} else {
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(aDisplayReportDateTime)) {
				aReportString.append("<p style=\"margin-top: 0\">" + OBSERVATION_DATE_TEXT+"\t   "+aDisplayReportDateTime);
			}
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(anAttendingDoctorDisplayName)) {
				aReportString.append("<p style=\"margin-top: 0\">" + "Attending Doctor: "+anAttendingDoctorDisplayName);	
			}
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(aRadiologistDisplayName)) {
				aReportString.append("<p style=\"margin-top: 0\">" + "Interpreter:\t    "+aRadiologistDisplayName);
			}
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(aTechnologistDisplayName)) {
				aReportString.append("<p style=\"margin-top: 0\">" + "Transcriptionist: "+aTechnologistDisplayName);
			}
			// Plain reports get two extra empty paragraphs after the header and one more after
			// each report line. This spacing imitates blank lines.
			aReportString.append(aLineSeparator);
			aReportString.append(aLineSeparator);
		}
		
		if(anSRModel.getReports() != null)
		{
			// A null line list adds no body, so only the header is returned.
			for (String aReportData : anSRModel.getReports()) {
			    if(aReportString != null) {
			        aReportString.append(aReportData).append(aLineSeparator);
			    }
				if (!isHTMLReport) {
					aReportString.append(aLineSeparator);
				}
			}
		}
		
		// Tabs and the tab-like escape forms become itsSpacesPerTab, and the no-break forms become
		// "&nbsp;".
		return aReportString.toString().replace("\t",itsSpacesPerTab).replace("\\X9",itsSpacesPerTab).replace("\\Xa0","&nbsp;").replace("&#009;",itsSpacesPerTab).replace("&#160;","&nbsp;");
	}
	
	/**
	 * Replaces every case-insensitive occurrence of the target. If any of the three strings is
	 * null or empty, the input is returned as it is.
	 */
	private String replaceIgnoreCase(String theReportString, String theTarget, String theReplacement) {

		if (!com.torvodor.util.StringUtils.isNullOrEmpty(theReportString) && 
				!com.torvodor.util.StringUtils.isNullOrEmpty(theTarget) &&
				!com.torvodor.util.StringUtils.isNullOrEmpty(theReplacement))
		{ 
			int aPos = theReportString.toUpperCase().indexOf(theTarget.toUpperCase(),0);
			int aStartIndex = aPos;
			while (aPos >= 0) {
			    // A match is skipped when the replacement text already starts at the same
			    // position. This makes the call idempotent for targets that are a prefix of the
			    // replacement. For example, "<style>" to "<style><!--" applied twice gives one
			    // marker.
			    if (aPos == theReportString.toUpperCase().indexOf(theReplacement.toUpperCase(), aStartIndex)) {
			        aStartIndex = aStartIndex + 1;
			        aPos = theReportString.toUpperCase().indexOf(theTarget.toUpperCase(), aStartIndex);
			    } else {
			        StringBuffer aBuf = new StringBuffer();
			        if (aPos > 0) {
			            aBuf.append(theReportString.substring(0, aPos));
			        }
			        aBuf.append(theReplacement);
			        if (aPos + theTarget.length() < theReportString.length()) {
			            aBuf.append(theReportString.substring(aPos + theTarget.length()));
			        }
			        theReportString = aBuf.toString();
			        // The search continues after the inserted text, so text the replacement
			        // introduced is never matched again.
			        aStartIndex = aPos + theReplacement.length(); 
			        aPos = theReportString.toUpperCase().indexOf(theTarget.toUpperCase(),aStartIndex);
			    }
			}
			return theReportString;
		} else {
			return theReportString;
		}
	}
	
	/**
	 * Finds which configured start and end markers occur in the report lines and returns them as
	 * {start, end}. Positions are not returned. It returns null unless both properties are
	 * non-empty.
	 */
	private String[] parseReportImpression(SRModel reportLines) {
		String aStartText = PreferenceManager.getInstance().getServerConfiguration().
		                                   getTorvodorServerProperty(CONFIG_REPORT_IMPRESSION_START, null);
		
		String anEndText =  PreferenceManager.getInstance().getServerConfiguration().
		                                   getTorvodorServerProperty(CONFIG_REPORT_IMPRESSION_END, null);	
		// Unless "Torvodor.Report.Impression.CaseSensitiveMatch" is set to on
		// ("off" is default), the match will be done as case insensitive.
		String matchCSString = PreferenceManager.getInstance().getServerConfiguration().
								getTorvodorServerProperty(CONFIG_REPORT_MATCH_CS, "off");
		// Only "on", "yes" or "true" in any case turn on case-sensitive matching.
		boolean matchCS = "ON".equalsIgnoreCase(matchCSString) ||
						  "YES".equalsIgnoreCase(matchCSString) ||
						  "TRUE".equalsIgnoreCase(matchCSString);
		
		boolean matchStart = true;
		boolean matchEnd = false;
		int indStart = -1;
		int indEnd = -1;
		
        String[] startTagsArr = null;
        String[] endTagsArr = null;
        String[] impressionStartEndText = new String[2];
		// Each property may list alternatives separated by commas. The first alternative found in
		// a line wins.
		if (!com.torvodor.util.StringUtils.isNullOrEmpty(aStartText) && !com.torvodor.util.StringUtils.isNullOrEmpty(anEndText)) {			

			if (aStartText.contains(itsDelimiter)) {
				startTagsArr = aStartText.split(itsDelimiter);
			} else {
				startTagsArr = new String[]{aStartText};
			}	

			if (anEndText.contains(itsDelimiter)) {
				endTagsArr = anEndText.split(itsDelimiter);
			} else {
				endTagsArr = new String[]{anEndText};
			}

			// Empty or null lines are skipped. The start search stops at the first line holding
			// any start marker, and the end search begins on that same line.
			for (String reportText : reportLines.getReports()) {

				if (reportText == null || reportText.length() <= 0)
					continue;

				if (matchStart) {
					for (String tag : startTagsArr) {
						if(!com.torvodor.util.StringUtils.isNullOrEmpty(tag)) {
							if (!matchCS) {
								indStart = reportText.toLowerCase().indexOf(tag.toLowerCase());
							} else {
								indStart = reportText.indexOf(tag);
							}
							if (indStart != -1) {
								matchEnd = true;
								matchStart = false;
								impressionStartEndText[0] = tag;
								break;
							}
						}
					}
				}
				// The end marker is looked for anywhere in the current line, including before the
				// start marker. The first line with a match fixes it.
				if (matchEnd) {
					for (String tag : endTagsArr) {
						if(!com.torvodor.util.StringUtils.isNullOrEmpty(tag)) {
							if (!matchCS) {
								indEnd = reportText.toLowerCase().indexOf(tag.toLowerCase());
							} else {
								indEnd = reportText.indexOf(tag);
							}
							if (indEnd != -1) {
								indEnd += tag.length();
								impressionStartEndText[1] = tag;
								matchEnd = false;
								break;
							}
						}
					}
				}
			}
			// A found start without an end gives {start, null}, which setData treats as an
			// impression to the end of the report. With no start found, it gives {null, null}, and
			// no split happens.
			return impressionStartEndText;
		} else {
			return null;
		}
	}
	 
	 /**
     * Get the Web Browser. 
     * @return ChromiumBrowser
     */
    protected ChromiumBrowser getWebBrowser() {
    	// Creates the browser once and caches it. A construction failure is logged, and null is
    	// returned, so callers must expect null.
    	if(itsWebBrowser == null) {
    		try {
    			itsWebBrowser = new ChromiumBrowser();
    		} catch (Exception anException) {
    			itsLogger.error("Unable to open browser", anException);
    		}
    	}
        return itsWebBrowser;
    }
    
    /**
     * Builds the report table with the shared listener and selects the first row. On an exception,
     * the container may be null or lack its table.
     */
    private DataTableContainer getReportTableContainer() {
    	DataTableContainer aDataTableContainer = null;
		try {
			aDataTableContainer = new DataTableContainer();
			// Minimum size of 600 by 100 pixels keeps the table usable when the tab is small.
			aDataTableContainer.setMinimumSize(new Dimension(600, 100));
			itsReportViewerTable = new ReportViewerTable(itsReports, itsReportListener);
		    aDataTableContainer.setDataTable(itsReportViewerTable);
		    itsReportViewerTable.getSelectionModel().setSelectionInterval(0, 0);
		} catch (Exception theException) {
			itsLogger.error("Exception while constructing the Report Data Table Container Properties", theException);
		}
		return aDataTableContainer;
	}
 
	/**
	 * To listen to row value update on table selection event.
	 */
	private class ReportListener implements ReportViewerTable.ReportTableValueChangeListener {

		@Override
		public void tableRowValueChanged() {
			// Renders the report of the newly selected row, keyed by the model's column 5 value.
			// Reselecting the displayed report returns without rendering.
			int aSelectedRow = itsReportViewerTable.getSelectedRow();
			String aSopInstanceUID = (String) itsReportViewerTable.getModel().getValueAt(itsReportViewerTable.convertRowIndexToModel(aSelectedRow), 5);
			//There is no point in rendering the report if the selected value is same as existing
			if(itsSOPInstanceUID != null && itsSOPInstanceUID.equalsIgnoreCase(aSopInstanceUID)) {
				return;
			}
			itsSOPInstanceUID = aSopInstanceUID;
			NonImageModel aNonImageModel = itsReportMap.get(aSopInstanceUID);
			// The nanosecond difference times 1e-6 gives milliseconds. For example, 2,500,000 ns
			// is logged as 2.5 ms.
			double time = System.nanoTime();
			setData(aNonImageModel);
			itsLogger.info("Time taken to load the report :: SNO : "+ aSelectedRow + " Time : "+
			(System.nanoTime() - time)*1e-6 + " ms");
		}		
	}

	/**
	 * Builds printable HTML: the report table with the selected row highlighted, then the current
	 * structured report's text. A document report only triggers a notice dialog.
	 */
	public String getReportInHtml() {	
		StringBuilder aHtml = new StringBuilder();		

		// The outer table is closed right after the grid for plain reports. For HTML reports it is
		// closed after the report body, so that body sits inside the outer cell.
		String startOuterTable = "<table><tr><td>";
		String endOuterTable = "</td></tr></table>";
		int column = 0;
		int row = 0;
		int aColumnCount = itsReportViewerTable.getColumnCount();
		int aRowCount = itsReportViewerTable.getRowCount();

		aHtml.append(startOuterTable);
		aHtml.append("<table border=0 bordercolor=\"#000000\" style=\"color: #000000;\">");

		aHtml.append("<tr bgcolor=#626366 style=\"color: #FFFFFF;\">");
	
		for (column = 0; column < aColumnCount; column++) {
			aHtml.append("<td>");
			aHtml.append(itsReportViewerTable.getColumnName(column));
			aHtml.append("</td>");
		}
		aHtml.append("</tr>");
	
		for (row = 0; row < aRowCount; row++) {
			aHtml.append((row == itsReportViewerTable.getSelectedRow())? "<tr  bgcolor=#A4A4A4>" : "<tr  bgcolor=#E7E7E7>");		
			for (column = 0; column < aColumnCount; column++) {
				Object columnValue = itsReportViewerTable.getValueAt(row, column);			
				String aValue ="";
				if(columnValue != null) {
					// Date cells are printed as day, short month and year. Other values use
					// toString, and nulls become empty.
					aValue = (columnValue instanceof Date) ? new SimpleDateFormat("d MMM, y").format(columnValue)
						: columnValue.toString();
				}
				// Cell width is about 11 pixels per character. For example, a 7-character value
				// gets width 77px.
				aHtml.append("<td width =").append((aValue.length() * 11)).append("px >").append(aValue).append("</td>");
			}
			aHtml.append("</tr>");
		}
		
		aHtml.append("</table>");
		
		if (!isHTMLReport) {
			aHtml.append(endOuterTable);
		}	
		aHtml.append("<br>");	
		
		// Looks up the report that setData last rendered. An unknown UID adds no report text.
		NonImageModel aNonImageModel = itsReportMap.get(itsSOPInstanceUID);
		
		if(aNonImageModel instanceof SRModel) {
			
			// isHTMLReport still reflects the last setData call, which rendered this same report.
			String reportString = getReportString((SRModel)aNonImageModel);
			if (reportString != null) {
				if (isHTMLReport) { 
					reportString = ReportPrinterUtils.formatHTMLTags(reportString);				
					reportString += endOuterTable; 	                       
				}       		
				// String.replace is literal here, so this replaces the two characters backslash
				// and n, not real newlines.
				reportString = reportString.replace("\\n","<br>");
			}
			if(!com.torvodor.util.StringUtils.isNullOrEmpty(reportString)) {
				aHtml.append(reportString);
			}	
		} else if(aNonImageModel instanceof DOCModel) {
			// Shows a dialog with no parent component while the HTML is being built.
			JOptionPane.showMessageDialog(null, "This printout will not include the PDF report displayed in the Report tab.\nIf needed, please print the report separately using the print button within the Report tab.");
		}
		return aHtml.toString();
	}
	
	/**
	 * Renders the current, unsaved values of the form as HTML, not the saved history. The status
	 * combos print their display names.
	 */
	public String getReportCommunicationLogInHtml() {
		StringBuilder aHtml = new StringBuilder();		
		aHtml.append("<hr>").append("<br>");
		aHtml.append("<b>Communication Log</b>").append("<br>");
		aHtml.append("Commenter: ").append((String)itsCommentorCombo.getSelectedItem()).append("<br>");
		aHtml.append("Use Standard Comments: ").append(itsStandardCommentsCombo.getSelectedItem()).append("<br>");
		aHtml.append("Comments: ").append(itsCommentTextArea.getText()).append("<br>");
		aHtml.append("Communication Status: ").append(itsCommunicationCombo.getSelectedItem()).append("<br>");
		aHtml.append("Connection Status: ").append(itsConnectionCombo.getSelectedItem()).append("<br>");
		aHtml.append("Date (mm/dd/yyyy): ").append(itsCommentDateField.getText()).append("<br>");
		aHtml.append("Time (hh:mm): ").append(itsCommentTimeField.getText()).append("<br>");
		return aHtml.toString();	
	}
	
	/**
	 * Only detaches the shared browser from its panel. The browser object itself stays cached in
	 * itsWebBrowser.
	 */
	public void dispose() {
		if (itsWebBrowserPanel !=null && itsWebBrowser != null) {
			itsWebBrowserPanel.remove(itsWebBrowser);
		} 
	}
}
