/*
 * Swing panel that runs DICOM query/retrieve against a remote DICOM device and shows the resulting
 * studies in a table. The user picks a device AE title (loaded from the configuration web service
 * of the host in the workstation's base browser URL), enters patient, accession and date criteria,
 * and Search starts a mode 0 DICOMQueryRetrieve whose results arrive through studyRetrieved into
 * the table model. Import starts one mode 1 DICOMQueryRetrieve per selected study. Both flows
 * report back through updateQueryStatus. Button labels double as state: Search and Import flip to
 * Cancel while work runs, and actionPerformed branches on that text. showDICOMQRPanel creates one
 * panel and one dialog, keeps them in static fields and reuses them on later calls.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.DICOMQueryRetrieveResultTableModel;
import com.torvodor.viewer.synth.osc.model.DICOMQueryRetrieveStudySummary;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.osc.query.DICOMQueryRetrieve;
import com.torvodor.viewer.synth.osc.query.DICOMQueryRetrieveListener;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.DateChooserFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.calendar.CustomDateChooser;
import com.zennerel.pacs.services.ConfigurationWebService;
import com.zennerel.pacs.services.DicomDevice;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/**
 * Panel displaying the UI for DICOM Query/Retrieve.
 */
public class OSCDICOMQueryRetrievePanel extends DataPanel implements DICOMQueryRetrieveListener, ActionListener {
    private static Logger m_logger = Logger.getLogger(OSCDICOMQueryRetrievePanel.class);
    private static final long serialVersionUID = 1L;

    /**
     * These labels are also matched, ignoring case, against the event's action command, which for
     * a button with no explicit command is its current text, so setText switches which branch a
     * click takes.
     */
    private static final String STARTSEARCH = "Search";
    private static final String CANCEL = "Cancel";

    /**
     * Text label for the import button.
     */
    private static final String IMPORT = "Import";

    /**
     * Placeholder entry in the import-target combo; getTargetAETitle turns it into a null target
     * AE.
     */
    private static final String DEFAULT_SERVER = "Default Server";

    /**
     * Separator for the saved preference strings; each preference key is the class name, a dot,
     * then COLUMNWIDTH or COLUMNORDERANDVISIBILITY.
     */
    private static final String COMMA_SEPERATOR = ",";
    private static final String COLUMNORDERANDVISIBILITY = "COLUMNORDERANDVISIBILITY";
    private static final String COLUMNWIDTH = "COLUMNWIDTH";

    /**
     * Shared by every showDICOMQRPanel call and by the Close button handler; it is created at most
     * once and still refers to the dialog after that dialog is disposed.
     */
    private static DICOMQRDialog dialog;

    /**
     * The one panel instance reused by showDICOMQRPanel; it keeps the workstation frame passed on
     * the first call.
     */
    private static OSCDICOMQueryRetrievePanel queryRetrievePanel;

    private JPanel m_panelSearch;
    private JPanel m_panelRetrive;
    private JScrollPane m_scrollPane;
    private RoundedTextField m_txtAccessionNumber;
    private RoundedTextField m_txtPatName;
    private RoundedTextField m_txtMRN;
    private RoundedTextField m_txtPtIDIssuer;
    private CustomDateChooser studyDateChooser;
    private JComboBox<String> m_comboAvilableServers;
    private JComboBox<String> m_comboDICOMDevices;
    private StudyQueryResultTableModel m_queryResultDataModel;
    private StudyQueryResultTable m_table;
    private JButton m_btnRetrieve;
    private JButton m_btnFindStudies;
    private JButton m_btnClose;
    private JLabel m_lblImport;
    private JLabel m_lblAccessionNumber;
    private JLabel m_lblPatName;
    private JLabel m_lblMRN;
    private JLabel m_lblPtIDIssuer;
    private JLabel m_lblDICOMDevice;
    private JLabel m_lblStatus;
    private JLabel m_lblStudyDate;
    private ImageViewerContainer m_diagnosticWorkstationFrame;
    private DICOMQueryRetrieve query;
    /**
     * Backing data for the combo box models; the device vector is cleared and refilled, not
     * replaced, by initDICOMDevices.
     */
    private Vector<String> m_serverList;
    private Vector<String> m_DICOMDeviceList;
    /**
     * Starts false and loadPreferences is only called from the constructor when it is true.
     */
    private boolean m_loadPreference = false;
    /**
     * Set by Cancel on the Import button, checked before each study's retrieve is executed and
     * reset at the end of executeRetrieve.
     */
    private boolean m_stopRetrieve = false;
    /**
     * Created when a query or retrieve starts and disposed on FINISHED status, on cancel or on
     * close.
     */
    private SpinningProgressIndicator itsSpinningProgressIndicator;

    /**
     * Creates the panel.
     */
    public OSCDICOMQueryRetrievePanel(ImageViewerContainer workstationFrame) {
        // Order matters: initModel needs the scroll pane and combos made by initGUI, initListeners
        // needs the buttons, and loadDICOMDevices needs the frame assigned on the next line.
        initGUI();
        initModel();
        initListeners();
        m_diagnosticWorkstationFrame = workstationFrame;
        loadDICOMDevices();
        try {
            if (m_loadPreference) {
                loadPreferences();
            }
        } catch (Exception theException) {
            m_logger.error("Error while loading user preference.", theException);
        }
    }

    /**
     * The host name is only used to check that the base URL parses; the full URL goes to
     * ServerContext. Each call installs a new combo model, which drops the current device
     * selection.
     */
    private void loadDICOMDevices() {
        String serverName = getServerNameFromBaseBrowserURL(m_diagnosticWorkstationFrame.getBaseBrowserURL());

        // Initialize m_DICOMDeviceList with the values from the server in a vector.
        if (serverName != null) {
            ServerContext serverContext = new ServerContext(m_diagnosticWorkstationFrame.getBaseBrowserURL());
            initDICOMDevices(serverContext);
            m_comboDICOMDevices.setModel(new DefaultComboBoxModel<String>(m_DICOMDeviceList));
        } else {
            m_logger.warn("Server name is null. Unable to load the DICOM Devices from the server. ");
        }
    }

    /**
     * Returns the host part of the URL, or null when the URL is malformed, which makes
     * loadDICOMDevices skip loading.
     */
    public String getServerNameFromBaseBrowserURL(String theURL) {
        String serverName = null;
        try {
            URL url = new URL(theURL);
            serverName = url.getHost();
        } catch (MalformedURLException e) {
            m_logger.error("Error while getting the host name from the browser url.");
        }
        return serverName;
    }

    /**
     * The list is cleared first, so on a web service failure it keeps only the devices added
     * before the exception. Null devices are skipped and duplicate AE titles are kept. Sorting
     * uses String natural order, so it is case-sensitive and upper-case titles come before
     * lower-case ones.
     */
    private void initDICOMDevices(ServerContext theContext) {
        if (m_DICOMDeviceList == null) {
            m_DICOMDeviceList = new Vector<String>();
        }

        m_DICOMDeviceList.clear();
        ConfigurationWebService serviceClient = WebServiceClientCache.getInstance()
                .getConfigurationService(theContext.getServerUrl());

        try {
            List<DicomDevice> dicomDevices = serviceClient.getDicomDevicesWithExclusion();
            DicomDevice device;

            // Adds the dicomDevices to a list
            for (Iterator<DicomDevice> it = dicomDevices.iterator(); it.hasNext();) {
                device = it.next();
                if (device != null) {
                    m_DICOMDeviceList.add(device.getRemoteAETitle());
                }
            }
            // Sorts the list alphabetically
            Collections.sort(m_DICOMDeviceList);
        } catch (Exception theException) {
            m_logger.error("Unable to retrieve the DIOCM Devices from the server.", theException);
        }
    }

    private void initListeners() {
        m_btnClose.addActionListener(this);
        m_btnFindStudies.addActionListener(this);
        m_btnRetrieve.addActionListener(this);
    }

    /**
     * Initialize the model.
     */
    private void initModel() {
        // The model is created before the table that displays it. setViewportView makes the table
        // the scroll pane's view.
        m_queryResultDataModel = new DICOMQueryRetrieveResultTableModel();
        m_table = new StudyQueryResultTable(m_queryResultDataModel);
        m_scrollPane.add(m_table);
        m_scrollPane.setViewportView(m_table);

        // Initializing the available servers. Default server will be
        // populated.
        m_serverList = new Vector<String>();
        // Initially the only import target, so imports get a null target AE unless other entries
        // are added.
        m_serverList.add(DEFAULT_SERVER);
        m_comboAvilableServers.setModel(new DefaultComboBoxModel<String>(m_serverList));

        m_DICOMDeviceList = new Vector<String>();
    }

    /**
     * Initializes the GUI for the panel.
     */
    private void initGUI() {
        // Outer layout rows are: search panel, result table (the only row with weight, so it takes
        // extra height), then the status and import row. Exceptions here are only logged, so any
        // component not yet created stays null.
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
            thisLayout.rowHeights = new int[] { 95, 7, 20 };
            thisLayout.columnWeights = new double[] { 0.1, 0.0, 0.0 };
            thisLayout.columnWidths = new int[] { 7, 144, 40 };
            setLayout(thisLayout);
            setPreferredSize(new Dimension(802, 484));

            m_panelSearch = new JPanel();
            GridBagLayout m_panelSearchLayout = new GridBagLayout();
            m_panelSearchLayout.rowWeights = new double[] { 0.0, 0.0 };
            m_panelSearchLayout.rowHeights = new int[] { 35, 35 };
            m_panelSearchLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1 };
            m_panelSearchLayout.columnWidths = new int[] { 7, 150, 7, 150, 7, 150, 20 };
            m_panelSearch.setLayout(m_panelSearchLayout);
            add(m_panelSearch, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            m_panelSearch.setPreferredSize(new Dimension(10, 70));

            // DICOM Device Label
            m_lblDICOMDevice = new JLabel();
            m_panelSearch.add(m_lblDICOMDevice, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            m_lblDICOMDevice.setText("DICOM Device:");

            // DICOM Devices Combo Box
            m_comboDICOMDevices = new JComboBox<String>();
            m_panelSearch.add(m_comboDICOMDevices, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            m_comboDICOMDevices.setEditable(false);

            // Patient MRN Label
            m_lblMRN = new JLabel();
            m_panelSearch.add(m_lblMRN, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 20, 5, 5), 0, 0));
            m_lblMRN.setText(CustomUILabels.getLabel("MRN_DISPLAY_STRING") + ":");
            m_lblMRN.setHorizontalAlignment(SwingConstants.RIGHT);

            // Patient MRN Text Field
            m_txtMRN = new RoundedTextField();
            m_panelSearch.add(m_txtMRN, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            // IPID Label
            m_lblPtIDIssuer = new JLabel();
            m_panelSearch.add(m_lblPtIDIssuer, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 10, 5, 0), 0, 0));
            m_lblPtIDIssuer.setText("IPID:");
            m_lblPtIDIssuer.setHorizontalAlignment(SwingConstants.RIGHT);

            // Patient IPID Text Field
            m_txtPtIDIssuer = new RoundedTextField();
            m_panelSearch.add(m_txtPtIDIssuer, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            // Patient Name Label
            m_lblPatName = new JLabel();
            m_panelSearch.add(m_lblPatName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            m_lblPatName.setText("Patient Name:");

            // Patient Name Text Field
            m_txtPatName = new RoundedTextField();
            m_panelSearch.add(m_txtPatName, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            // Accession Number Label
            m_lblAccessionNumber = new JLabel();
            m_panelSearch.add(m_lblAccessionNumber, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 5, 5), 0, 0));
            m_lblAccessionNumber.setText("Accession Number:");

            // Accession Number Text Field
            m_txtAccessionNumber = new RoundedTextField();
            m_panelSearch.add(m_txtAccessionNumber, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            // Find Studies Button
            m_btnFindStudies = WidgetFactory.getInstance().getJButton("Search");
            m_panelSearch.add(m_btnFindStudies, new GridBagConstraints(5, -5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));

            // Study Date Label
            m_lblStudyDate = new JLabel();
            m_panelSearch.add(m_lblStudyDate, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 10, 5, 0), 0, 0));
            m_lblStudyDate.setText("Study Date:");
            m_lblStudyDate.setHorizontalAlignment(SwingConstants.RIGHT);

            // Study Date Chooser
            studyDateChooser = DateChooserFactory.createJDateChooser();
            studyDateChooser.updateUI();
            m_panelSearch.add(studyDateChooser, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            // Scroll Pane
            m_scrollPane = new JScrollPane();
            // The table's scroll pane spans three columns of the weighted middle row.
            add(m_scrollPane, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            // Import Panel
            m_panelRetrive = new JPanel();
            GridBagLayout m_panelRetriveLayout = new GridBagLayout();
            m_panelRetriveLayout.rowWeights = new double[] { 0.1, 0.0 };
            m_panelRetriveLayout.rowHeights = new int[] { 7, -1 };
            m_panelRetriveLayout.columnWeights = new double[] { 0.0, 0.1, 0.0, 0.0 };
            m_panelRetriveLayout.columnWidths = new int[] { 7, 7, 7, 20 };
            m_panelRetrive.setLayout(m_panelRetriveLayout);
            // Status label (columns 0-1) and import controls (column 2) share the bottom row.
            add(m_panelRetrive, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            m_panelRetrive.setPreferredSize(new Dimension(500, 35));

            // Import Label
            m_lblImport = new JLabel();
            m_panelRetrive.add(m_lblImport, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            m_lblImport.setText("Import Selected Studies to:");

            // Avilable Servers Drop Down
            m_comboAvilableServers = new JComboBox<String>();
            m_panelRetrive.add(m_comboAvilableServers, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            // Import Button
            m_btnRetrieve = WidgetFactory.getInstance().getJButton("Import");
            m_panelRetrive.add(m_btnRetrieve, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));

            // Close Button
            m_btnClose = WidgetFactory.getInstance().getJButton("Close");
            m_panelRetrive.add(m_btnClose, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            // Status Label
            m_lblStatus = new JLabel();
            add(m_lblStatus, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 10, 5, 5), 0, 0));

        } catch (Exception theException) {
            m_logger.error(theException.getMessage(), theException);
        }
    }

    /**
     * Removes the search and retrieve criteria.
     */
    public void cleanup() {
        // MRN and IPID are not cleared here; showDICOMQRPanel overwrites them on every show. Index
        // -1 leaves no device selected, so the next search asks for one.
        m_txtPatName.setText("");
        m_txtAccessionNumber.setText("");
        if (studyDateChooser != null) {
            studyDateChooser.cleanup();
            studyDateChooser.getDateEditor().setDate(null);
        }
        m_queryResultDataModel.clear();
        m_comboDICOMDevices.setSelectedIndex(-1);
    }

    /**
     * Only the date chooser is released; the table and combos are left as they are.
     */
    public void dispose() {
        if (studyDateChooser != null) {
            studyDateChooser.cleanup();
        }
    }

    /**
     * Executes the query based on the search criteria.
     */
    public void executeQuery() {
        // A search needs a selected, non-empty device AE title; otherwise only a warning is shown.
        String hostAE = null;
        if (m_comboDICOMDevices.getSelectedItem() != null) {
            hostAE = m_comboDICOMDevices.getSelectedItem().toString();
        }

        if (hostAE != null && hostAE.length() > 0) {
            String patientName = m_txtPatName.getText();
            String patientID = m_txtMRN.getText();
            String ptIDIssuer = m_txtPtIDIssuer.getText();
            String accessionNumber = m_txtAccessionNumber.getText();
            String baseBrowserURL = m_diagnosticWorkstationFrame.getBaseBrowserURL();
            String dateTextVal = studyDateChooser.getDateEditor().getText();
            Date studyDate = studyDateChooser.getDate();
            String studyDateString = null;

            // Editor text equal to UIUtilities.DATE_FORMAT counts as no date and leaves
            // studyDateString null (no date filter). Any other text that did not parse to a Date
            // aborts the search with a warning. Parsed dates are formatted with DICOMDateFormat.
            if (!UIUtilities.DATE_FORMAT.equals(dateTextVal) && studyDate == null) {
                // The Synth look and feel is set before each option dialog so the message box
                // matches the panel.
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane
                        .showMessageDialog(this, "The Study Date should be in the format " + UIUtilities.DATE_FORMAT,
                                "Warning", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (!UIUtilities.DATE_FORMAT.equals(dateTextVal) && studyDate != null) {
                studyDateString = DICOMDateFormat.format(studyDate);
            }

            try {
                // Mode 0 runs a query
                query = new DICOMQueryRetrieve(0, baseBrowserURL, hostAE, null, patientName,
                        patientID, ptIDIssuer, accessionNumber, studyDateString, null);
                // Clear the query result model
                m_queryResultDataModel.clear();

                // Criteria are checked before execution; anything other than ValidSearchCriteria
                // is shown to the user and nothing is sent.
                DICOMQueryRetrieve.SearchCriteriaWarning searchCriteriaWarning = query.checkQueryParametersSet();
                if (DICOMQueryRetrieve.SearchCriteriaWarning.ValidSearchCriteria == searchCriteriaWarning) {
                    try {
                        // The panel is passed as listener, so results and status come back through
                        // studyRetrieved and updateQueryStatus. The spinner and the Cancel label
                        // are set only after execute returns without throwing.
                        query.execute(this);

                        itsSpinningProgressIndicator = new SpinningProgressIndicator(m_scrollPane);
                        m_btnFindStudies.setText(CANCEL);
                    } catch (IllegalArgumentException theException) {
                        m_logger.error("Query failed.", theException);
                        LookAndFeelManager.setSynthLookAndFeel();
                        JOptionPane.showMessageDialog(this, theException.getMessage(), "Warning",
                                JOptionPane.WARNING_MESSAGE);
                        m_btnFindStudies.setText(STARTSEARCH);
                    } catch (IOException theException) {
                        m_logger.error("Query failed.", theException);
                        m_btnFindStudies.setText(STARTSEARCH);
                    }
                } else {
                    m_logger.warn(searchCriteriaWarning.getDescription());
                    LookAndFeelManager.setSynthLookAndFeel();
                    JOptionPane.showMessageDialog(this, searchCriteriaWarning.getDescription(), "Warning",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
            } catch (Exception theException) {
                m_logger.error("Query failed.", theException);
                return;
            }
        } else {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Select a DICOM device from the list", "Warning",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Method is called when a study is retrieved successfully.
     */
    @Override
    public void studyRetrieved(DICOMQueryRetrieveStudySummary theSummary) {
        // Appends each result row; rows are removed only by a new search or by cleanup.
        m_queryResultDataModel.addStudySummary(theSummary);
    }

    /**
     * Handles ActionEvent's for the various components.
     */
    @Override
    public void actionPerformed(ActionEvent theEvent) {
        // Dispatch is by source button first, then by its current label (Search/Cancel or
        // Import/Cancel).
        if (theEvent.getSource() == m_btnFindStudies) {
            if (theEvent.getActionCommand().equalsIgnoreCase(STARTSEARCH)) {
                executeQuery();
            } else if (theEvent.getActionCommand().equalsIgnoreCase(CANCEL)) {
                // Stops the running query and restores the Search label. The spinner is disposed
                // separately, even when no query exists.
                if (query != null) {
                    query.stopQuery();
                    m_btnFindStudies.setText(STARTSEARCH);
                }
                if (itsSpinningProgressIndicator != null) {
                    itsSpinningProgressIndicator.dispose();
                }
            } else {
                m_logger.warn("Unknown action occurred ");
            }
        } else if (theEvent.getSource() == m_btnRetrieve) {
            if (theEvent.getActionCommand().equalsIgnoreCase(IMPORT)) {
                executeRetrieve();
            } else if (theEvent.getActionCommand().equalsIgnoreCase(CANCEL)) {
                // Only raises the flag; studies whose retrieve has not been executed yet are
                // skipped, and ones already started are not stopped here.
                m_stopRetrieve = true;
                if (itsSpinningProgressIndicator != null) {
                    itsSpinningProgressIndicator.dispose();
                }
            }
        } else if (theEvent.getSource() == m_btnClose) {
            if (itsSpinningProgressIndicator != null) {
                itsSpinningProgressIndicator.dispose();
            }
            // onClose clears criteria and results before the dialog is disposed; the static dialog
            // field is kept for the next show.
            dialog.onClose();
            dialog.dispose();
        }
    }

    /**
     * Executes the retrieve for the selected studies.
     */
    private void executeRetrieve() {
        // With no selected studies this only restores the Import label and clears the stop flag.
        // For each selected DICOMQueryRetrieveStudySummary, a mode 1 retrieve is built from that
        // study's own fields and the currently selected device. Other summary types are skipped.
        ArrayList<OSCStudySummary> selectedStudies = m_queryResultDataModel.getSelectedStudies();
        String targetAE = getTargetAETitle();
        if (selectedStudies != null && selectedStudies.size() > 0) {
            m_btnRetrieve.setText(CANCEL);
            OSCStudySummary summary;
            DICOMQueryRetrieveStudySummary dicomQRsummary;
            DICOMQueryRetrieve queryRetrieve;
            itsSpinningProgressIndicator = new SpinningProgressIndicator(m_scrollPane);
            // Stays true only if no execute call returned normally. In that case the spinner is
            // disposed below; otherwise it is left for updateQueryStatus FINISHED. Example: three
            // studies, the first throws IOException and the second executes, so it becomes false
            // and the spinner stays.
            boolean cancelSpining = true;
            for (Iterator<OSCStudySummary> it = selectedStudies.iterator(); it.hasNext();) {
                summary = it.next();
                if (summary instanceof DICOMQueryRetrieveStudySummary) {
                    dicomQRsummary = (DICOMQueryRetrieveStudySummary) summary;
                    String baseBrowserURL = m_diagnosticWorkstationFrame.getBaseBrowserURL();
                    String hostAE = m_comboDICOMDevices.getSelectedItem().toString();
                    try {
                        // Mode 1 runs an import
                        queryRetrieve = new DICOMQueryRetrieve(1, baseBrowserURL, hostAE,
                                targetAE, dicomQRsummary.getPatientName(), dicomQRsummary.getPatientID(),
                                dicomQRsummary.getPtIDIssuer(), dicomQRsummary.getAccessionNumber(),
                                dicomQRsummary.getDateInDICOMFormat(), dicomQRsummary.getStudyInstanceUID());
                        try {
                            if (!m_stopRetrieve) {
                                queryRetrieve.execute(this);
                                cancelSpining = false;
                            }
                        } catch (IllegalArgumentException theException) {
                            m_logger.error("Retrieved failed.", theException);
                            LookAndFeelManager.setSynthLookAndFeel();
                            JOptionPane.showMessageDialog(this, theException.getMessage(), "Warning",
                                    JOptionPane.WARNING_MESSAGE);

                        } catch (IOException theException) {
                            m_logger.error("Retrieved failed.", theException);
                        }
                    } catch (Exception theException) {
                        m_logger.error("Retrieved failed.", theException);
                    }
                }
            }

            if (cancelSpining && itsSpinningProgressIndicator != null) {
                itsSpinningProgressIndicator.dispose();
            }
        }
        // Runs right after the loop, so the label returns to Import and the stop flag is cleared
        // whether or not the retrieves have finished.
        m_btnRetrieve.setText(IMPORT);
        m_stopRetrieve = false;
    }

    /**
     * Returns null when nothing is selected or the default server placeholder is chosen; otherwise
     * returns the selected entry's text as the AE title.
     */
    private String getTargetAETitle() {
        Object selectedItem = m_comboAvilableServers.getSelectedItem();
        String targetAE = null;
        if (selectedItem != null && !selectedItem.equals(DEFAULT_SERVER)) {
            targetAE = selectedItem.toString();
        }
        return targetAE;
    }

    /**
     * Loads the user's preferences
     */
    public void loadPreferences() {
        // Reads from the user preference node for this package. Widths are applied by current
        // column position before showColumns applies the saved order and visibility.
        Preferences preferences = Preferences.userNodeForPackage(this.getClass());
        String className = this.getClass().getName();
        String columnWidthPreference = preferences.get(className + "." + COLUMNWIDTH, null);
        if (columnWidthPreference != null) {
            setColumnWidthPreference(columnWidthPreference);
        }
        String columnOrderAndVisibility = preferences.get(className + "." + COLUMNORDERANDVISIBILITY, null);
        if (columnOrderAndVisibility != null) {
            setColumnOrderAndVisibility(columnOrderAndVisibility);
        }
    }

    /**
     * Saves the user's preferences
     */
    public void savePreferences() {
        // Nothing is written while there is no table. Each value overwrites the previous one under
        // the same key.
        Preferences preferences = Preferences.userNodeForPackage(this.getClass());
        String className = this.getClass().getName();
        String columnWidthPreference = getColumnWidthPreference();
        if (columnWidthPreference != null) {
            preferences.put(className + "." + COLUMNWIDTH, columnWidthPreference);
        }

        String columnOrderAndVisibilityPreference = getColumnOrderAndVisibilityPreference();
        if (columnOrderAndVisibilityPreference != null) {
            preferences.put(className + "." + COLUMNORDERANDVISIBILITY, columnOrderAndVisibilityPreference);
        }
    }

    @Override
    public void updateQueryStatus(String theMessage, QueryStatus theStatus) {
        // PROGRESS shows the message. FINISHED clears the status, restores the Search label and
        // disposes the spinner. Other statuses are ignored.
        if (theStatus == QueryStatus.PROGRESS) {
            m_lblStatus.setText(theMessage);
        } else if (theStatus == QueryStatus.FINISHED) {
            m_lblStatus.setText("");
            m_btnFindStudies.setText(STARTSEARCH);
            if (itsSpinningProgressIndicator != null) {
                itsSpinningProgressIndicator.dispose();
            }
        }
    }

    /**
     * Returns the order of columns and their visibility as as string separated by comma.
     *
     * @return columnNamesString
     */
    private String getColumnOrderAndVisibilityPreference() {
        // Builds names with a trailing separator, e.g. three columns A, B, C give "A,B,C,".
        // String.split drops the trailing empty piece, so loading yields [A, B, C].
        String visibilityColumnName;
        if (m_table != null) {
            int columnCount = m_table.getColumnCount();
            visibilityColumnName = "";
            for (int i = 0; i < columnCount; i++) {
                visibilityColumnName += m_table.getColumnName(i) + COMMA_SEPERATOR;
            }
            return visibilityColumnName;
        }
        return null;
    }

    /**
     * Returns the width of columns as string separated by comma.
     *
     * @return the comma separated column widths, or null if there is no table
     */
    private String getColumnWidthPreference() {
        // Example: widths 75, 120 and 40 give "75,120,40,". A table with no columns gives an empty
        // string; a missing table or column model gives null.
        String visibilityColumnWidthString = "";
        if (m_table != null) {
            TableColumnModel columnModel = m_table.getColumnModel();
            if (columnModel != null) {
                for (int i = 0; i < columnModel.getColumnCount(); i++) {
                    TableColumn column = columnModel.getColumn(i);
                    if (column != null) {
                        visibilityColumnWidthString += column.getWidth() + COMMA_SEPERATOR;
                    }
                }
                return visibilityColumnWidthString;
            }
        }
        return null;
    }

    /**
     * Sets the preferred column widths from a string separated by COMMA_SEPERATOR.
     *
     * @param theColumnWidthPreference
     */
    private void setColumnWidthPreference(String theColumnWidthPreference) {
        // Entries are matched to columns by position. If the string has fewer entries than
        // columns, or an entry is not an integer, the exception is caught and logged. Example:
        // "75,120," with three columns sets columns 0 and 1, then index 2 throws and the third
        // column keeps its width.
        try {
            if (m_table != null) {
                TableColumnModel columnModel = m_table.getColumnModel();
                if (columnModel != null && theColumnWidthPreference != null) {
                    String[] columnWidthStr = theColumnWidthPreference.split(COMMA_SEPERATOR);
                    for (int columnIndex = 0; columnIndex < columnModel.getColumnCount(); columnIndex++) {
                        TableColumn column = columnModel.getColumn(columnIndex);
                        if (column != null && columnWidthStr[columnIndex] != null
                                && columnWidthStr[columnIndex].length() > 0) {
                            column.setPreferredWidth(Integer.parseInt(columnWidthStr[columnIndex]));
                        }
                    }
                }
            }
        } catch (Exception theException) {
            m_logger.error("Exception occurred while setting the column width from the preference.", theException);
        }
    }

    /**
     * Sets visibility and order of columns based on visibility setting string separated by COMMA_SEPERATOR.
     *
     * @param theColumnVisibilityString
     */
    private void setColumnOrderAndVisibility(String theColumnVisibilityString) {
        // The split names, in saved order, go to the table's showColumns; a null string or a
        // missing table does nothing.
        if (theColumnVisibilityString != null) {
            String[] columnNames = theColumnVisibilityString.split(COMMA_SEPERATOR);
            if (m_table != null) {
                m_table.showColumns(columnNames);
            }
        }
    }

    /**
     * Dialog to display the query retrieve panel.
     */
    static class DICOMQRDialog extends SynthDialog {
        /**
         * Hosts the panel. The window's close control hides the dialog and runs onClose through
         * the window listener, while the panel's Close button calls onClose and then disposes it.
         */
        private static final long serialVersionUID = -1094787589537216928L;
        private OSCDICOMQueryRetrievePanel queryRetrievePanel;

        /**
         * Creates a dialog with an owner.
         *
         * @param theOwner
         *            - Window that will own the dialog.
         * @param theTitle
         *            - Title to display on the dialog.
         * @param isModal
         *            - Specifies whether dialog is modal or not.
         * @param isPersistBounds
         *            - Specifies whether dialog's location and size are persisted.
         */
        public DICOMQRDialog(Window theOwner, String theTitle, boolean isModal, boolean isPersistBounds) {
            super(theOwner, theTitle, isModal, isPersistBounds);
            // The 900x600 default is used only when SynthDialog did not restore persisted bounds.
            if (!isBoundsRestored()) {
                setSize(900, 600);
            }
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    onClose();
                }
            });
            setAlwaysOnTop(false);
        }

        /**
         * Adds the query retrieve panel to the dialog.
         *
         * @param theQueryRetrievePanel
         */
        public void addQueryRetrievePanel(OSCDICOMQueryRetrievePanel theQueryRetrievePanel) {
            // Adds to the static dialog, which showDICOMQRPanel assigns before calling this, so it
            // is this same dialog.
            this.queryRetrievePanel = theQueryRetrievePanel;
            dialog.add(queryRetrievePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        }

        /**
         * Requires addQueryRetrievePanel to have run first, since it clears that panel's criteria
         * and results.
         */
        public void onClose() {
            queryRetrievePanel.cleanup();
        }

    }

    /**
     * Shows the DICOM Query Retrieve panel.
     */
    public static void showDICOMQRPanel(Window theWindow, JPanel panel, ImageViewerContainer workstationFrame) {
        // The Synth look and feel is active while the panel and dialog are built and shown, and
        // the system look and feel is restored at the end. The panel, dialog, owner window and
        // workstation frame come from the first call only; later calls reuse them, reload the
        // device list and reposition relative to the given panel.
        LookAndFeelManager.setSynthLookAndFeel();
        // Instantiate if not already done.
        if (queryRetrievePanel == null) {
            queryRetrievePanel = new OSCDICOMQueryRetrievePanel(workstationFrame);
        }
        if (dialog == null) {
            dialog = new DICOMQRDialog(theWindow, "DICOM Q/R - Import from DICOM Device...", false, true);
            GridBagLayout layout = new GridBagLayout();
            layout.rowWeights = new double[] { 0.1 };
            layout.rowHeights = new int[] { 7 };
            layout.columnWeights = new double[] { 0.1 };
            layout.columnWidths = new int[] { 7 };
            dialog.setLayout(layout);
            dialog.addQueryRetrievePanel(queryRetrievePanel);
        }
        queryRetrievePanel.loadDICOMDevices();
        dialog.setLocationRelativeTo(panel);
        dialog.setVisible(true);
        dialog.requestFocusInWindow();
        // The MRN and IPID fields are prefilled from a PatientDashboard caller and cleared to
        // empty text for any other caller.
        String aMRNNumber = "";
        String aPtIDIssuer = "";
        if (panel instanceof PatientDashboard) {
            PatientDashboard aPatientDashboard = (PatientDashboard) panel;
            aMRNNumber = aPatientDashboard.getMRNNumber();
            aPtIDIssuer = aPatientDashboard.getPtIDIssuer();
        }
        queryRetrievePanel.m_txtMRN.setText(aMRNNumber);
        queryRetrievePanel.m_txtPtIDIssuer.setText(aPtIDIssuer);
        LookAndFeelManager.resetSystemLookAndFeel();

    }

}
