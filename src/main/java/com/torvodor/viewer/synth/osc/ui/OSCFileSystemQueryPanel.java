/*
 * Lets the user pick a directory, search it on a background thread for DICOM studies or for
 * JPEG-family images, show the studies found in a table with per-row action commands, and hand
 * selected studies on for import. A search starts in executeSearchActionCommand, which clears the
 * shared table model and image list and starts a FileSystemQueryThread. That thread reads a
 * DICOMDIR or scans directories, fills the model with LocalStudySummary rows, and posts label,
 * button and progress-bar changes to the event thread. Searched locations, the subfolder flag and
 * the table's column layout are stored in user preferences by savePreferences and read back by
 * loadPreferences while the panel is built.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.dicomdir.DicomDir;
import com.torvodor.dicomdir.DicomDirRequest;
import com.torvodor.dicomdir.DicomDirResult;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.BasicTextStructuredReport;
import com.torvodor.study.model.BasicVoiceAudioWaveform;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.EncapsulatedPDF;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileListStudyInfoQuery;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.util.AttributeMatchUtils;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.OpenStudyRequest;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.image.JFileChooser;
import com.torvodor.viewer.desktop.FileSystemUtils;
import com.torvodor.viewer.remote.client.ServerConfigurationServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.FileSystemQueryResultTableModel;
import com.torvodor.viewer.synth.osc.model.LocalStudySummary;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.osc.model.UnSupportedInstanceDetails;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.WideComboBox;
import com.torvodor.viewer.synth.ui.progressindicator.BlankProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.NonDcmFileConverter;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.viewer.wizard.ImportLocalStudyWizard;
import com.torvodor.viewer.wizard.Wizard;
import com.torvodor.viewer.wizard.jpegselection.JPEGSelectionWizard;
import com.zennerel.dicom.manager.ReportInstance;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.mcw.MCfile;
import com.zennerel.mcw.MCsopClass;
import com.zennerel.mcw.MCtransferSyntax;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class OSCFileSystemQueryPanel
	extends JPanel
	implements ActionListener, OSCActionCommandListener
{
	/**
	 * The combo box shows each constant through toString, so its display name is what the user
	 * sees; the selected constant is passed to the query thread and picks its DICOM or image-file
	 * branch.
	 */
	private enum SEARCH_TYPE {
		DICOM("DICOM Studies"),
		NONDICOMIMAGES("Non-DICOM Images");
		private final String displayName;
		
		private SEARCH_TYPE(final String displayName) {
			this.displayName = displayName;
		}

		@Override
		public String toString() {
			return displayName;
		}
	}
	
	private static final Logger itsLogger = Logger.getLogger( OSCFileSystemQueryPanel.class);
	
	private static final long serialVersionUID = 1L;
	/**
	 * Preference key suffixes; each is joined to the runtime class name and a dot, for example the
	 * third saved location is stored under "<class name>.Location2".
	 */
	private static final String RECURSIVESEARCH = "RECURSIVESEARCH";

	private static final String LOCATION = "Location";

	private static final String NO_OF_LOCATIONS = "No of locations";

	/**
	 * savePreferences writes the full list size as the count but only this many location keys;
	 * with 14 locations it stores 14 and keys 0 to 9, and on load the reads for 10 to 13 return
	 * null and are skipped.
	 */
	private static final int MAXIMUM_NUMBER_OF_LOCATIONS_TO_SAVE = 10;

	/**
	 * Once this flag is stored as true, loadPreferences applies the saved column order and widths
	 * instead of the first-time IPID/Accession column defaults.
	 */
	private static final String COLUMN_DEFAULTS_APPLIED_ONCE = "defaultsAppliedOnce";
	
	/**
	 * Row count used by getStudySelctionViewMinimumSize to compute the minimum height of the
	 * result view.
	 */
	private final int MINUM_NUMBER_OF_ROWS_TO_DISPLAY = 3; 

	private static final String COMMA_SEPERATOR = ",";

	private static final String COLUMNORDERANDVISIBILITY = "COLUMNORDERANDVISIBILITY";

	private static final String COLUMNWIDTH = "COLUMNWIDTH";
	
	private static final String SEARCH = "Search";
	
	private static final String STOP = "Stop";

	/**
	 * Shared by every call of showFileSystemQueryDialog; the dialog and the panel inside it are
	 * built on the first call and reused afterwards.
	 */
	private static JDialog itsDialog;

	private static final String PLEASE_BROWSE_TEXT = 
		"Please browse to a directory, select the search type, and click " +
		"the Search button.";
	
	/**
	 * One filter instance is shared by all searches; it holds no state, so reuse across threads is
	 * possible.
	 */
	private static final NonDicomImageFileFilter nonDicomImageFileFilter = new NonDicomImageFileFilter();

	private JButton itsCloseButton;
	private JButton itsBrowseButton;
	private JButton itsSearchButton;
	private JButton itsImportButton;
	private JButton itsImportSelectedButton;
	private WideComboBox itsDirectoryComboBox;
	private WideComboBox itsSearchTypeComboBox;
	private JCheckBox itsRecursiveCheckBox;
	private JProgressBar itsProgressBar;
	private JLabel itsMessageLabel;
	private StudyQueryResultTable itsResultTable;
	/**
	 * Search history shown in the "Look in" combo; DefaultComboBoxModel built from a Vector uses
	 * that Vector as its storage, so direct edits here change the combo's items.
	 */
	private Vector<String> m_listOfLocations;
	/**
	 * Filled by the query thread and read by the event thread and by the import actions; each
	 * search clears it before starting.
	 */
	private StudyQueryResultTableModel studyQueryTableModel;
	private ImageViewerContainer m_diagnosticWorkstationFrame;

	/**
	 * The runnable of the most recent search; cancelSearch and disposeRequest only signal this
	 * one, and each new search replaces it.
	 */
	private FileSystemQueryThread m_QueryThread;

	/**
	 * Checked by the public constructors before loadPreferences; nothing in this class sets it to
	 * false.
	 */
	private boolean m_loadPreference = true;
	
	/**
	 * Index i of the two flag arrays applies to command i of defaultCommandList, so all three
	 * arrays keep the same length and order.
	 */
	private boolean[] defaultCommandVisibilityList = new boolean[] { true, true, true, true, true };
	private boolean[] defaultCommandEnableList = new boolean[] { true, true, true, true, true};
	protected String[] defaultCommandList = new String[] {
			OSCOpenPrimaryViewerCommand.class.getSimpleName(),
			OSCOpenSecondaryViewerCommand.class.getSimpleName(),
			OSCBurnStudyCommand.class.getSimpleName(),
			OSCVoiceClipCommand.class.getSimpleName(),
			OSCOpenReportCommand.class.getSimpleName()
	};
	
	/**
	 * Set from the defaults in initGUI, before the table model is created, because
	 * createTableModel reads the enable list.
	 */
	private String[] commandList;

	private boolean[] commandVisibilityList;

	private boolean[] commandEnableList;

	/**
	 * References to the command arrays taken in the constructors and handed to every
	 * LocalStudySummary this panel creates; a cloned panel shares them with its source.
	 */
	private boolean[] m_oscActionCommandEnableList;

	private boolean[] m_oscActionCommandVisibilityList;

	private String[] m_oscActionCommandList;

	/**
	 * Gates executeOSCActionCommand and the Enter key action; when false, row actions do nothing.
	 */
	private boolean isActionsEnable = true;

	private OpenStudyRequest itsOpenStudyRequestListener;
	
	/**
	 * True only for panels built by the copy constructor; browsing then starts from the directory
	 * copied from the source panel.
	 */
	private boolean isClonedFileSystemQueryPanel;

	private String itsSelectedFileDirectory;

	private DefaultComboBoxModel itsLookInComboModel;
	
	/**
	 * In CD mode the history is cleared, the saved subfolder flag is not applied, and a clone does
	 * not copy the selected directory.
	 */
	private boolean isCDViewer = false;
	
	/**
	 * Filled in loadPreferences and read by searchOpticalDrives, so preferences must be loaded
	 * before an optical-drive search.
	 */
	private String[] opticalDrives;
	
	/**
	 * Image files collected by the query thread for a non-DICOM search; cleared at the start of
	 * each search and passed to the selection wizard.
	 */
	private final LinkedList<File> nonDicomImageFiles = new LinkedList<File>();

	/**
	 * The location vector must exist before initGUI, because the combo box model is built directly
	 * on top of it.
	 */
	private OSCFileSystemQueryPanel()
	{
		m_listOfLocations = new Vector<String>();
		initGUI();
		isClonedFileSystemQueryPanel = false;
	}
	
	/**
	 * The GUI is built first because loadPreferences sets the subfolder check box and the table's
	 * columns; a failure while loading is logged and the panel stays usable with its defaults.
	 */
	public OSCFileSystemQueryPanel( ImageViewerContainer theViewerApp)
	{
		this();
		this.m_diagnosticWorkstationFrame = theViewerApp;
		try 
		{
			if( m_loadPreference)
				loadPreferences();
		}
		catch( Exception theException)
		{
			itsLogger.error( "Error while loading the preference.", theException);
		}
		
		m_oscActionCommandEnableList = getOSCActionCommandEnableList();
		m_oscActionCommandVisibilityList = getOSCActionCommandVisibilityList();
		m_oscActionCommandList = getOSCActionCommandList();
	}
	
	/**
	 * Used for the CD-launched viewer; when the server property enables drive search and the user
	 * has the local-studies privilege, a search of the optical drives starts at once, after
	 * loadPreferences has filled opticalDrives.
	 */
	public OSCFileSystemQueryPanel( ImageViewerContainer theViewerApp, boolean isViewerLauncedFromCD)
	{
		this();
		this.isCDViewer = isViewerLauncedFromCD;
		if(this.isCDViewer)
			m_listOfLocations.clear();
		try 
		{
			if( m_loadPreference)
				loadPreferences();
		}
		catch( Exception theException)
		{
			itsLogger.error( "Error while loading the preference.", theException);
		}
		
		m_oscActionCommandEnableList = getOSCActionCommandEnableList();
		m_oscActionCommandVisibilityList = getOSCActionCommandVisibilityList();
		m_oscActionCommandList = getOSCActionCommandList();
		m_diagnosticWorkstationFrame = theViewerApp;
		final boolean searchCDDrives 
			= Boolean.parseBoolean(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.LocalStudy.SearchCDDrives", "false"))
			&& PreferenceManager.getInstance().hasPrivilege("vw.access.local.studies");
		if (searchCDDrives)
			this.searchOpticalDrives();
	}

	/**
	 * Builds a second panel from an existing one without reading preferences: it shares the viewer
	 * frame and command arrays, copies the selected directory unless in CD mode, and copies the
	 * result rows.
	 */
	public OSCFileSystemQueryPanel( OSCFileSystemQueryPanel thePanel)
	{
		m_diagnosticWorkstationFrame = thePanel.m_diagnosticWorkstationFrame;
		m_listOfLocations = new Vector<String>();
		isCDViewer = thePanel.isCDViewer;
		initGUI();
		if(!thePanel.isCDViewer)
		{
			itsSelectedFileDirectory = (String)thePanel.itsDirectoryComboBox.getSelectedItem();
			itsDirectoryComboBox.setSelectedItem(thePanel.itsDirectoryComboBox.getSelectedItem());
		}		
		isClonedFileSystemQueryPanel = true;
		m_oscActionCommandEnableList = thePanel.m_oscActionCommandEnableList;
		m_oscActionCommandVisibilityList = thePanel.m_oscActionCommandVisibilityList;
		m_oscActionCommandList = thePanel.m_oscActionCommandList;
		loadTableData( thePanel);
	}

	/**
	 * Only LocalStudySummary rows are copied; other summary types are skipped. Each copy gets this
	 * panel's command arrays and this panel as listener, so row actions run against the clone
	 * rather than the source.
	 */
	private void loadTableData(OSCFileSystemQueryPanel theSource) 
	{
		int aRowCount = theSource.studyQueryTableModel.getRowCount();

		for( int aRowIndex = 0; aRowIndex < aRowCount; aRowIndex++)
		{
			OSCStudySummary studySummaryAt = theSource.studyQueryTableModel.getStudySummaryAt( aRowIndex);
			
			if( studySummaryAt instanceof LocalStudySummary)
			{
				LocalStudySummary aLocalStudySummary = new LocalStudySummary( studySummaryAt);
				aLocalStudySummary.initOSCActionCommand(m_oscActionCommandList, m_oscActionCommandVisibilityList, m_oscActionCommandEnableList);
				aLocalStudySummary.addOSCActionCommandListener( this);
				studyQueryTableModel.addStudySummary( aLocalStudySummary);
			}
		}
	}

	/**
	 * Defaults are assigned before any sub-panel is built because getResultPanel calls
	 * createTableModel, which reads the enable list; the three panels fill the top, centre and
	 * bottom of the BorderLayout.
	 */
	private void initGUI()
	{
		commandList = defaultCommandList;
		commandEnableList = defaultCommandEnableList;
		commandVisibilityList = defaultCommandVisibilityList;
		this.setLayout( new BorderLayout());

		// Add the top panel.
		JPanel aSearchAndMessagePanel = getSearchAndMessagePanel();
		this.add( aSearchAndMessagePanel, BorderLayout.PAGE_START);

		// Add the result and action panels.
		JPanel aResultPanel = getResultPanel();
		JPanel anActionPanel = getActionPanel();
		this.add( aResultPanel, BorderLayout.CENTER);
		this.add( anActionPanel, BorderLayout.PAGE_END);
	}

	/**
	 * All controls share one GridBag row and one constraints object, so each change to weightx or
	 * insets carries over to every component added after it.
	 */
	public JPanel getSearchAndMessagePanel() {
		// Create the JPanel.
		JPanel aTopPanel = WidgetFactory.getInstance().getJPanel();
		aTopPanel.setLayout( new GridBagLayout());

		// Initialize the constraints.
		final GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets( 10, 5, 10, 5);

		// Add the label.
		aTopPanel.add( WidgetFactory.getInstance().getJLabel("Look in:"), c);

		// Add the combo box.
		c.weightx = 0.1;
		itsDirectoryComboBox = new WideComboBox();
		// Wrapping m_listOfLocations makes the history loaded from preferences appear as the
		// combo's items; the combo is editable so a path can also be typed.
		itsLookInComboModel = new DefaultComboBoxModel(m_listOfLocations);
		itsDirectoryComboBox.setModel( itsLookInComboModel);
		itsDirectoryComboBox.setEditable( true);
		itsDirectoryComboBox.setName("jComboBox_SearchPath");
		aTopPanel.add( itsDirectoryComboBox, c);
		c.weightx = 0.0;
		
		// Add the browser button.
		itsBrowseButton = WidgetFactory.getInstance().getJButton("Browse...");
		itsBrowseButton.addActionListener( this);
		aTopPanel.add( itsBrowseButton, c);

		// Add the label.
		c.insets = new Insets( 10, 10, 10, 5);
		aTopPanel.add( WidgetFactory.getInstance().getJLabel("Search for:"), c);

		// Add the combo box.
		c.insets = new Insets( 10, 5, 10, 5);
		itsSearchTypeComboBox = new WideComboBox();
		Vector<SEARCH_TYPE> searchTypes = new Vector<SEARCH_TYPE>(2);
		searchTypes.add(SEARCH_TYPE.DICOM);
		// The non-DICOM option is offered only when the ShowImportAll server property is true and
		// the user holds the import privilege, the same pair that controls the Import Selected
		// button below.
		if (StringUtils.stringToBoolean(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.UI.ShowImportAll","false")) 
				&& PreferenceManager.getInstance().hasPrivilege("local.study.importStudies"))
		{
			searchTypes.add(SEARCH_TYPE.NONDICOMIMAGES);
		}
		itsSearchTypeComboBox.setModel(new DefaultComboBoxModel<SEARCH_TYPE>(searchTypes));
		aTopPanel.add(itsSearchTypeComboBox, c);

		// Add the check box.
		c.insets = new Insets( 10, 10, 10, 5);
		itsRecursiveCheckBox = WidgetFactory.getInstance().getJCheckBox("Search Subfolders");
		itsRecursiveCheckBox.setName("jCheckBox_SearchSubfolders");
		aTopPanel.add( itsRecursiveCheckBox, c);

		// Add the search and import buttons.
		c.insets = new Insets( 10, 5, 10, 5);
		itsSearchButton = WidgetFactory.getInstance().getJButton("Search");
		itsSearchButton.setName("jButton_LocalStudySearchButton");
		itsSearchButton.addActionListener( this);
		aTopPanel.add( itsSearchButton, c);
		// When the property or privilege is missing, itsImportSelectedButton stays null, which is
		// why other code checks it for null. It starts disabled; the query thread enables it after
		// a search that leaves rows in the table.
		boolean canShowImportSelected = Boolean.parseBoolean(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.UI.ShowImportAll","false"));
		if ( PreferenceManager.getInstance().hasPrivilege("local.study.importStudies") && canShowImportSelected)
		{
			itsImportSelectedButton = WidgetFactory.getInstance().getJButton("Import Selected");
			itsImportSelectedButton.setName("jButton_ImportSelected");
			itsImportSelectedButton.addActionListener( this);
			itsImportSelectedButton.setEnabled(false);
			c.insets = new Insets( 10, 10, 10, 5);
			aTopPanel.add( itsImportSelectedButton, c);
		}
		
		JPanel aTopPanelWithBorder = WidgetFactory.getInstance().getJPanel(new BorderLayout());
		aTopPanelWithBorder.add(aTopPanel, BorderLayout.CENTER);
		
		JPanel aBottomPanel = WidgetFactory.getInstance().getJPanel();
		aBottomPanel.setLayout( new BorderLayout());
		aBottomPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 0, 5));
		itsMessageLabel = WidgetFactory.getInstance().getJLabel( PLEASE_BROWSE_TEXT);
		itsMessageLabel.setName("jLabel_LocalStudyMessage");

		aBottomPanel.add( itsMessageLabel, BorderLayout.CENTER);
		// Hidden until the query thread shows it; the thread sets its maximum to the number of
		// files to read, and the study queries advance it.
		itsProgressBar = WidgetFactory.getInstance().getJProgressBar();
		itsProgressBar.setPreferredSize(new Dimension(250, 17));
		itsProgressBar.setStringPainted( true);
		itsProgressBar.setVisible( false);
		itsProgressBar.setName("jProgressBar_LocalStudy");
		aBottomPanel.add( itsProgressBar, BorderLayout.LINE_END);

		// Combine the panels.
		JPanel aMainPanel = WidgetFactory.getInstance().getJPanel();
		aMainPanel.setLayout( new BorderLayout());
		aMainPanel.add( aTopPanelWithBorder, BorderLayout.PAGE_START);
		aMainPanel.add( new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		aMainPanel.add( aBottomPanel, BorderLayout.PAGE_END);

		return aMainPanel;
	}

	/**
	 * The result table sits in a scroll pane in the centre of the panel; the table model is
	 * created here, so studyQueryTableModel exists only after this method runs.
	 */
	private JPanel getResultPanel()
	{
		JPanel aPanel = WidgetFactory.getInstance().getJPanel();
		aPanel.setLayout( new BorderLayout());
		this.studyQueryTableModel = createTableModel();
		this.itsResultTable = new StudyQueryResultTable(this.studyQueryTableModel, true);
		InputMap anInputMap = itsResultTable.getInputMap( JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		KeyStroke anEnterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
		// Replaces whatever action the table binds to Enter under
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Enter opens the selected study instead of the
		// table's default Enter behaviour.
		itsResultTable.getActionMap().put( anInputMap.get( anEnterKey), new EnterKeyAction());
		
		
		JScrollPane aScrollPane = new JScrollPane( itsResultTable);
		aScrollPane.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder( 5, 5, 5, 5),
																				                                                                 BorderFactory.createLineBorder( Color.GRAY)));
		aPanel.add( aScrollPane, BorderLayout.CENTER);
		
		return aPanel;
	}
	
	/**
	 * Overridable hook; it runs during construction from initGUI, so an override must not rely on
	 * subclass fields that are set later.
	 */
	protected StudyQueryResultTableModel createTableModel()
	{
		return new FileSystemQueryResultTableModel(getOSCActionCommandEnableList());
	}

	/**
	 * The Cancel button starts hidden; addCloseButtonHandler makes it visible once a listener is
	 * registered, and disposeRequest fires those listeners.
	 */
	private JPanel getActionPanel()
	{
		JPanel aPanel = WidgetFactory.getInstance().getJPanel();
		aPanel.setLayout( new BorderLayout());

		JPanel aButtonPanel = WidgetFactory.getInstance().getJPanel();
		aButtonPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 0));
		itsImportButton = WidgetFactory.getInstance().getJButton("Load as Foreign Studies");
		itsImportButton.addActionListener( this);
		aButtonPanel.add( itsImportButton);

		// Add the close button.
		itsCloseButton = WidgetFactory.getInstance().getJButton("Cancel");
		itsCloseButton.setVisible( false);
		aButtonPanel.add( itsCloseButton);

		aPanel.add( aButtonPanel, BorderLayout.LINE_END);

		return aPanel;
	}

	/**
	 * Tries each optical drive in order and stops at the first one where
	 * executeSearchActionCommand starts a search; a drive without media fails the exists check and
	 * is only logged. For drives D: and E: with D: empty, D: is logged and the search runs on E:.
	 * A true result only means a search started, not that studies were found.
	 */
	private void searchOpticalDrives()
	{
		if (opticalDrives.length > 0)
		{
			boolean searchExecuted = false;
			for (String currentDrive : opticalDrives)
			{
				this.itsDirectoryComboBox.setSelectedItem(currentDrive);
				this.studyQueryTableModel.clear();
				searchExecuted = executeSearchActionCommand(false);
				if (searchExecuted)
				{
					break;
				}
				else
				{
					itsLogger.info("No media detected in optical drive " + currentDrive);
				}
			}
			if (!searchExecuted)
			{
				itsMessageLabel.setText("No DICOM studies were found on this workstation's optical drives.");
			}
			return;
		}
	}
	
	/**
	 * The chooser starts in the first history entry; a cloned panel overrides that with the
	 * directory copied from its source. Only an approved choice with a selected directory fills
	 * the combo and starts a search, with the missing-folder dialog enabled.
	 */
	private void executeBrowseActionCommand()
	{
		LookAndFeelManager.setSynthLookAndFeel();
		final JFileChooser fileChooser = new JFileChooser();
		if (this.m_listOfLocations.size() > 0)
			fileChooser.setCurrentDirectory( new File(m_listOfLocations.firstElement()));
		if (isClonedFileSystemQueryPanel && this.itsSelectedFileDirectory != null)
		{
			fileChooser.setCurrentDirectory( new File(this.itsSelectedFileDirectory));
		}
		fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY);
		int aShowOpenDialog = fileChooser.showOpenDialog( this);
		final File selectedFile = fileChooser.getSelectedFile();
		
		if (selectedFile != null && aShowOpenDialog == JFileChooser.APPROVE_OPTION)
		{
			this.itsDirectoryComboBox.setSelectedItem(selectedFile.getAbsolutePath());
			executeSearchActionCommand(true);
		}
	}

	/**
	 * Routes button clicks by source. The Search button doubles as Stop:
	 * executeSearchActionCommand changes its text to STOP and searchFinished changes it back to
	 * SEARCH.
	 */
	public void actionPerformed( ActionEvent e)
	{
		if( e.getSource() == itsSearchButton)
		{
			if (itsSearchButton.getText() == SEARCH)
			{
				executeSearchActionCommand(true);
			}
			else
			{
				// stop search
				cancelSearch();
			}			
		}
		else if( e.getSource() == itsBrowseButton)
		{
			this.executeBrowseActionCommand();			
		}
		else if( e.getSource() == itsImportButton)
		{
			// Needs a viewer frame for its study manager; the panel is disposed after the loop
			// even when single imports fail, since each failure is only logged.
			if( m_diagnosticWorkstationFrame != null)
			{
				importAsForeignStudiesToDashboard(getSelectedStudies(),  m_diagnosticWorkstationFrame.getStudyManager());
				disposeRequest();
			}
		}
		else if( itsImportSelectedButton != null && e.getSource() == itsImportSelectedButton)
		{
			// Import Selected flow: nothing happens with no selection; with several studies the
			// patient attributes are compared and the user confirms any mismatch; then unsupported
			// instances are checked, and only then is the import wizard launched.
			ArrayList<OSCStudySummary> selectedStudies = getSelectedStudies();
			if (selectedStudies == null
					|| selectedStudies.size() == 0)
			{
				return;
			}

			if (selectedStudies.size() > 1)
			{
				try 
				{
					// Every other study is compared with the first only; for studies A, B and C
					// the pairs A-B and A-C are checked, and the set keeps each mismatch label
					// once even when several pairs report it.
					HashSet<String> mismatches = new HashSet<String>();
					OSCStudySummary firstStudy = selectedStudies.get(0);
					Iterator<OSCStudySummary> remainingIterator = selectedStudies.listIterator(1);
					while (remainingIterator.hasNext())
					{
						OSCStudySummary comparisonStudy = remainingIterator.next();
						mismatches.addAll(AttributeMatchUtils.isStudyFromSamePatient(
								firstStudy.getPatientID(), comparisonStudy.getPatientID(), 
								firstStudy.getPtIDIssuer(), comparisonStudy.getPtIDIssuer(), 
								firstStudy.getPatientName(), comparisonStudy.getPatientName(), 
								firstStudy.getPatientBirthDate(), comparisonStudy.getPatientBirthDate(), 
								firstStudy.getPatientSex(), comparisonStudy.getPatientSex()));
					}
					
					int numMismatches = mismatches.size();
					if (numMismatches > 0)
					{
						ArrayList<String> mismatchesList = new ArrayList<String>(numMismatches);
						mismatchesList.addAll(mismatches);
						
						// The verb follows the count, so one mismatch reads "is not consistent"
						// and two or more read "are not consistent".
						String mismatchConjunction = StringUtils.conjunctionSentenceBuilder(mismatchesList, true);
						
						String message = 
							"The selected studies will be imported under the same patient, but     \n" +
							mismatchConjunction + " " + (numMismatches > 1 ? "are" : "is") +
							" not consistent between the studies.   \n" +
							"Proceed with importing? ";
						
						int result = Wizard.showConfirmationPromptAndWait(getTorvodorBrowser(), message);
						if (result != JOptionPane.OK_OPTION)
						{
							return;
						}
					}
				}
				catch (Exception ex)
				{
					int result = Wizard.showConfirmationPromptAndWait(getTorvodorBrowser(), 
							"Merge PACS was unable to determine whether the selected studies belong     \n" +
							"to the same patient.  Proceed with importing?");
					if (result != JOptionPane.OK_OPTION)
					{
						return;
					}
				}
			}
			if(!canImportIfContainsUnsupportedInstances(selectedStudies))
			{
				return;
			}
			ImportLocalStudyWizard.launchImportLocalStudyWizard(getTorvodorBrowser(), selectedStudies);
		}
	}
	
	/**
	 * Returns null when the panel is not inside an TorvodorBrowser.
	 */
	private Window getTorvodorBrowser()
	{
		Container aContainer = this.getParent();
		while (aContainer != null)
		{
			if (aContainer instanceof TorvodorBrowser)
				return (TorvodorBrowser)aContainer;
			aContainer = aContainer.getParent();
		}
		return null;
	}

	/**
	 * Only sets the thread's flag; the thread checks it between directories and studies, so a
	 * study query already running finishes first.
	 */
	private void cancelSearch() 
	{
		if( m_QueryThread != null)
		{
			m_QueryThread.cancelSearch();
		}
	}

	private ArrayList<OSCStudySummary> getSelectedStudies()
	{
		if( this.studyQueryTableModel != null)
			return studyQueryTableModel.getSelectedStudies();
		return null;
	}

	/**
	 * Studies whose instance UID is already registered as foreign are skipped, as are null
	 * entries; the list of registered UIDs is read once before the loop.
	 */
	private void importAsForeignStudiesToDashboard( ArrayList<OSCStudySummary> theStudyList, StudyManager theStudyManager)
	{
		if( theStudyManager == null || theStudyList == null)
		{
			return;
		}
		Iterator<OSCStudySummary> it = theStudyList.iterator();
		List<String> currentForignStudyUIDs = Arrays.asList( theStudyManager.getForeignStudyInstanceUids());

		while( it.hasNext())
		{
			OSCStudySummary summary = it.next();
			if( summary == null)
			{
				continue;
			}
			String studyInstanceUID = summary.getStudyInstanceUID();
			if( currentForignStudyUIDs.contains( studyInstanceUID))
			{
				continue;
			}

			try 
			{
				theStudyManager.importAsForeignStudy( summary.getStudyLocator(), summary.getStudyInstanceUID());
			}
			catch( Exception theException)
			{
				itsLogger.error( "Unable to import the study to patient dashboard.", theException);
			}
		}
	}

	/**
	 * Returns true only when a query thread was started. A missing directory shows a warning only
	 * when showNoFolderDialog is true, so searchOpticalDrives can probe drives silently; an empty
	 * path always shows the warning. The model and image list are cleared and the buttons switched
	 * before the thread starts, so the thread begins with empty state.
	 */
	private boolean executeSearchActionCommand(boolean showNoFolderDialog) 
	{
  	boolean searchExecuted = false;
  	
  	SEARCH_TYPE searchType = (SEARCH_TYPE) itsSearchTypeComboBox.getSelectedItem();
		String directoryPath = null;
    if (itsDirectoryComboBox.getSelectedItem() != null)
    {
    	directoryPath = itsDirectoryComboBox.getSelectedItem().toString();
    }
    if (!StringUtils.isNullOrEmpty(directoryPath))
    {
    	File dir = new File(directoryPath);
    	if (dir.exists())
    	{
    		this.studyQueryTableModel.clear();
    		nonDicomImageFiles.clear();
    		itsMessageLabel.setText("Searching...");
    		itsSearchButton.setText(STOP);
    		itsBrowseButton.setEnabled(false);
    		insertSearchHistoryItem(directoryPath);
    		// Each search gets a new runnable on a new plain thread; the previous runnable is no
    		// longer referenced, so a later Stop reaches only this one.
    		m_QueryThread = new FileSystemQueryThread(dir, itsRecursiveCheckBox.isSelected(), searchType);
    		Thread thread = new Thread(m_QueryThread);
    		thread.start();
    		searchExecuted = true;
    	}
    	else if (showNoFolderDialog)
    	{
    		JOptionPane.showMessageDialog(this,
    				"Cannot find the directory " + directoryPath + ".     \n" + 
    				"Please make sure the path is correct.     ", directoryPath,JOptionPane.WARNING_MESSAGE);
    	}
    }
    else
    {
    	JOptionPane.showMessageDialog(this,
    			"Please select a directory.     ", "Warning",JOptionPane.WARNING_MESSAGE);
    }
    return searchExecuted;
	}

	/**
	 * insertSearchHistoryItem - puts the search directory into the list of locations
	 * so that it is available immediately in the drop-down presented to the user.
	 * 
	 * @param theDirPath - must not be null
	 */
	private void insertSearchHistoryItem( final String theDirPath)
	{
		@SuppressWarnings("unused")
		DefaultComboBoxModel aModel = (DefaultComboBoxModel)itsDirectoryComboBox.getModel();
		int indexOfSelectedItem = itsLookInComboModel.getIndexOf(theDirPath);
		if( indexOfSelectedItem  == -1)
			itsLookInComboModel.insertElementAt(theDirPath, 0);
		else
		{
			m_listOfLocations.remove(indexOfSelectedItem);
			m_listOfLocations.insertElementAt(theDirPath, 0);
		}
	}

	/**
	 * With a DICOMDIR file list, FileListStudyInfoQuery reads the study given by
	 * theStudyInstanceUID from those files; otherwise FileStudyInfoQuery reads the directory. The
	 * first query can put other studies' files into anExtraStudyList keyed by UID; when no UID was
	 * requested, each of those is queried on its own with a null map. SAX and IO errors are logged
	 * and give null, which the callers treat as nothing found.
	 */
	public List<StudyInfo> getStudyInfo( File theDir, ArrayList<File> theDicomDirFileList, String theStudyInstanceUID, JProgressBar progressBar)
	{
		List<StudyInfo> aResult = new LinkedList<StudyInfo>();
		
		HashMap<String, List<File>> anExtraStudyList = new HashMap<String, List<File>>();
		
		try 
		{
			if( theDicomDirFileList  != null)
			{
				FileListStudyInfoQuery aQuery = new FileListStudyInfoQuery( theDicomDirFileList, 
																										theStudyInstanceUID, 
																										theDir.getPath(), 
																										anExtraStudyList, 
																										progressBar);
				StudyInfo aFirstStudy = aQuery.execute();
				if( aFirstStudy != null)
				{
					aResult.add( aFirstStudy);
				}
			}
			else
			{
				FileStudyInfoQuery aQuery = new FileStudyInfoQuery( theDir, null, anExtraStudyList, false, progressBar);
				StudyInfo aFirstStudy = aQuery.execute();
				if( aFirstStudy != null)
				{
					aResult.add( aFirstStudy);
				}
			}
			
			if( theStudyInstanceUID == null)
			{	
				for (final String aStudyInstanceUID : anExtraStudyList.keySet()) 
				{
					List<File> aStudyFileList = anExtraStudyList.get( aStudyInstanceUID);
					FileListStudyInfoQuery aQuery = new FileListStudyInfoQuery( aStudyFileList,
																															aStudyInstanceUID,
																															theDir.getAbsolutePath(),
																															null,
																															progressBar);
					StudyInfo aFirstStudy = aQuery.execute();
					if( aFirstStudy != null)
					{
						aResult.add( aFirstStudy);
					}
				}
			}
			return aResult;
		}
		catch( SAXException theException)
		{
			itsLogger.error(  "Failed get the study from the directory " + theDir + ". Reason: "  + theException.getMessage());
			itsLogger.error(  theException);
		}
		catch( IOException theException)
		{
			itsLogger.error( "Failed get the study from the directory  " + theDir + ". Reason: "  + theException.getMessage());
		}

		return null;
	}

	/**
	 * Runs the search off the event thread and sends most Swing updates through invokeLater;
	 * cancelSearch is volatile so a Stop set on the event thread is seen by this thread.
	 */
	public class FileSystemQueryThread implements Runnable
	{
		private final File m_baseDir;

		private final boolean isRecursive;
		
		private final SEARCH_TYPE searchType;
		
		private volatile boolean cancelSearch = false;
		
		public FileSystemQueryThread( File theBaseDir, boolean isRercursive, SEARCH_TYPE searchType)
		{
			m_baseDir = theBaseDir;
			isRecursive = isRercursive;
			this.searchType = searchType;
		}

		public void run() 
		{
			// A path that is not a directory ends the thread with nothing found, so the Search and
			// Browse buttons come back.
			if( m_baseDir == null || !m_baseDir.isDirectory())
			{
				searchFinished(0, null);
				return;
			}

			// The progress bar is reset and shown on the event thread before any file is read.
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					itsProgressBar.setValue( 0);
					itsProgressBar.setVisible( true);
				}
			});
			
			final ArrayList<File> dicomDIRFiles;
			final ArrayList<String> dicomDIRStudyInstanceUIDs;
			// The DICOMDIR path is taken only for a DICOM search with a file named DICOMDIR
			// directly in the base directory; the subfolder flag is then not used.
			if(searchType == SEARCH_TYPE.DICOM 
					&& new File(m_baseDir + File.separator + "DICOMDIR").exists())
			{
				DicomDir aDicomDir = new DicomDir();
				DicomDirRequest aRequest = new DicomDirRequest();
				DicomDirResult aResult = new DicomDirResult();

				String aDDRLocation = m_baseDir.getPath();
				if (aDDRLocation != null)
				{
					aRequest.setDDRLocation(aDDRLocation);
					aDicomDir.getReferencedFiles(aRequest, aResult, "");
				}

				ArrayList<String> aReferencedFiles = null;
				// A nonzero system error or an empty referenced-file list leaves both lists null,
				// which sends the search down the directory-scanning branch instead.
				if (aResult != null)
				{
					if (aResult.getSystemError() == 0)
					{
						aReferencedFiles = aResult.getReferencedFiles();
					}
				}

				if (aReferencedFiles != null && !aReferencedFiles.isEmpty()) 
				{
					dicomDIRFiles = new ArrayList<File>();
					
					// The study UIDs come from the same DICOMDIR result; each UID is later read
					// from the full referenced-file list by one setupStudySummaries call.
					dicomDIRStudyInstanceUIDs = aResult.getStudyInstanceUIDs();

					for( int anIndex = 0; anIndex < aReferencedFiles.size(); anIndex++)
					{
						dicomDIRFiles.add( new File( aReferencedFiles.get( anIndex)));
					}
				}
				else
				{
					dicomDIRFiles = null;
					dicomDIRStudyInstanceUIDs = null;
				}
			}
			else
			{
				dicomDIRFiles = null;
				dicomDIRStudyInstanceUIDs = null;
			}
			
			if(dicomDIRFiles != null)
			{
				final int numFiles = dicomDIRFiles.size();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// The maximum is the count of referenced files; the study queries advance
						// the bar as they read them.
						itsProgressBar.setMaximum(numFiles);
					}
				});
				int numStudies = 0;
				// The flag is checked between studies, so the count given to searchFinished covers
				// only the studies completed before the Stop.
				for (String studyInstanceUID : dicomDIRStudyInstanceUIDs)
				{
					if (cancelSearch)
						break;
					numStudies += setupStudySummaries(m_baseDir, dicomDIRFiles, studyInstanceUID);
				}
				if (cancelSearch)
					searchFinished(numStudies, "Search was cancelled.");
				else
					searchFinished(numStudies, null);
			}
			else
			{
				// Maps each directory holding files to its file count. Non-recursive mode counts
				// only regular files in the base directory. A base with 3 files and a subfolder
				// with 2 gives {base=3, sub=2} when recursive and {base=3} when not, and the
				// progress maximum becomes 5 or 3.
				HashMap<File, Integer> directories = new HashMap<File, Integer>();
				if( isRecursive)
				{
					recursivelySearchStudy( m_baseDir, directories);
				}
				else
				{
					int numFiles = 0;
					File[] files = m_baseDir.listFiles();
					for (File file : files)
					{
						if (file != null && file.isFile())
							numFiles++;
					}
					if (numFiles > 0)
						directories.put(m_baseDir, numFiles);
				}
				int numFiles = 0;
				for (Integer numFilesInDirectory : directories.values())
					numFiles += numFilesInDirectory;
				final int totalNumFiles = numFiles;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						itsProgressBar.setMaximum(totalNumFiles);
					}
				});
				// For DICOM all directories go to one call so a study spread over several folders
				// becomes one merged row.
				if (this.searchType == SEARCH_TYPE.DICOM)
				{
					int numStudies = setupStudySummaries(directories.keySet());
					if (cancelSearch)
						searchFinished(numStudies, "Search was cancelled.");
					else
						searchFinished(numStudies, null);
				}
				else if (this.searchType == SEARCH_TYPE.NONDICOMIMAGES)
				{
					// For images each directory adds its matching files to nonDicomImageFiles; the
					// selection wizard, the conversion and the import wizard then all run on this
					// worker thread in sequence.
					for (File directory : directories.keySet())
					{
						if (cancelSearch)
							break;
						setupStudySummaries(directory, null, null);
					}
					if (cancelSearch)
						searchFinished(nonDicomImageFiles.size(), "Search was cancelled.");
					else if (!nonDicomImageFiles.isEmpty())
					{
						// searchFinished is called several times here only to update the status
						// text; each call also resets the buttons and hides the progress bar.
						searchFinished(nonDicomImageFiles.size(), "Launching Non-DICOM Image Selection Wizard...");
						// A null result means no selection was returned, so conversion is skipped
						// and the label returns to the browse prompt.
						LinkedList<File> selectedImageFiles = JPEGSelectionWizard.launchNonDicomImageSelectionWizard(
								getTorvodorBrowser(), this, nonDicomImageFiles);
						boolean dicomConversionFailed = false;
						if (selectedImageFiles != null)
						{
							final int numSelected = selectedImageFiles.size();
							searchFinished(nonDicomImageFiles.size(), numSelected + " non-DICOM images selected for import.  Converting to DICOM...");
							NonDcmFileConverter converter = new NonDcmFileConverter();
							StudyInfo fabricatedStudyInfo = converter.convertJpegsToDcmStudy(selectedImageFiles);
							if (fabricatedStudyInfo == null)
							{
								dicomConversionFailed = true;
							}
							else
							{
								ArrayList<OSCStudySummary> fabricatedStudy = new ArrayList<OSCStudySummary>(1);
								// The summary's root is the converter's temporary folder holding
								// the generated DICOM files; the StudyInfo is freed after the
								// summary is built from it.
								fabricatedStudy.add(new LocalStudySummary(fabricatedStudyInfo, converter.getNonDcmFileTempFolder()));
								fabricatedStudyInfo.freeInstance();
								searchFinished(nonDicomImageFiles.size(), numSelected + " non-DICOM images selected for import.  DICOM conversion complete.");
								ImportLocalStudyWizard.launchImportLocalStudyWizard(getTorvodorBrowser(), fabricatedStudy);
							}
						}
						// Copied into a final local so the event-thread runnable below can read
						// it.
						final boolean conversionFailed = dicomConversionFailed;
						SwingUtilities.invokeLater( new Runnable()
						{
							public void run()
							{
								if( conversionFailed)
								{
									itsMessageLabel.setText("DICOM conversion failed.  Please check the logs.");
								}
								else
								{
									itsMessageLabel.setText(PLEASE_BROWSE_TEXT);
								}
							}
						});
					}
					else
					{
						searchFinished(nonDicomImageFiles.size(), null);
					}
				}
			}

			// Runs after every branch, including a cancelled search, so all rows found are
			// checked; the Import Selected state is worked out here and applied on the event
			// thread.
			itsResultTable.selectAllCheckBoxes(true);
			if( itsImportSelectedButton != null)
			{
				final boolean importSelectedButtonEnabled;
				if (studyQueryTableModel != null && studyQueryTableModel.getRowCount() > 0)
				{
					importSelectedButtonEnabled = true;
				}
				else
					importSelectedButtonEnabled = false;

				SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						itsImportSelectedButton.setEnabled( importSelectedButtonEnabled);
					}
				});
			}
		}

		/**
		 * Depth-first walk that checks the cancel flag on entering each directory. Entries that
		 * are not directories count as files, and a directory with no such entries is left out of
		 * the map, so subfolders never count toward their parent.
		 */
		private void recursivelySearchStudy( File currentDirectory, HashMap<File, Integer> allDirectories)
		{
			if (cancelSearch)
				return;
			int numFiles = 0;
			File[] files = currentDirectory.listFiles();
			if( files != null)
			{
				for( File currentFile : files)
				{
					if( currentFile != null && currentFile.isDirectory())
					{
						recursivelySearchStudy( currentFile, allDirectories);
					}
					else
						numFiles++;
				}
			}
			if (numFiles > 0)
			{
				allDirectories.put(currentDirectory, numFiles);
			}
		}

		/**
		 * Used for the DICOMDIR path and for image searches. For DICOM, each StudyInfo becomes one
		 * row: non-image instances set the voice-clip and report flags, a report sets up a fresh
		 * ReportInstance, and unsupported instances are recorded. Returns the number of rows
		 * added, 0 when the query gave null, and always 0 for an image search.
		 */
		private int setupStudySummaries( File theBaseDir, ArrayList<File> theDicomDirFileList, final String theStudyInstanceUID)
		{
			int numStudySummaries = 0;
			if (this.searchType == SEARCH_TYPE.DICOM)
			{
				List<StudyInfo> studyInfoList = getStudyInfo( theBaseDir, theDicomDirFileList, theStudyInstanceUID, itsProgressBar);
				if (studyInfoList == null)
				{
					return numStudySummaries;
				}
				for (final StudyInfo aStudyInfo : studyInfoList)
				{			
					final LocalStudySummary aLocalStudySummary = new LocalStudySummary(aStudyInfo, theBaseDir);
					final Study aStudy = aStudyInfo.getStudy();
					final SortableArrayList<Series> aNonImageSeriesList = aStudy.getNonImageSeriesList();
					for (final Series aSeries : aNonImageSeriesList)
					{
						final SortableArrayList<DICOMInstance> aNonImageInstanceList = aSeries.getNonImageInstanceList();
						for( final DICOMInstance aDICOMInstanceInstance : aNonImageInstanceList)
						{
							if( aDICOMInstanceInstance instanceof BasicVoiceAudioWaveform)
							{
								aLocalStudySummary.setVoiceClipAvailable( true);
							}
							else if( aDICOMInstanceInstance instanceof BasicTextStructuredReport || 
									aDICOMInstanceInstance instanceof EncapsulatedPDF)
							{
								aLocalStudySummary.setReportAvailable( true);
							}

							// Stops scanning this series once both flags are set; the loop over
							// the other series still continues.
							if( aLocalStudySummary.isVoiceClipAvailable() && aLocalStudySummary.isReportAvailable())
							{
								break;
							}
						}
					}

					if (aLocalStudySummary.isReportAvailable()) 
					{
						// Any ReportInstance cached under the study UID plus "_LocalStudy" (for
						// UID 1.2.3, the key "1.2.3_LocalStudy") is removed and freed before a new
						// one is created pointing at this directory and study.
						final ReportInstance anSRManager = ReportInstanceFactory.remove(aStudy.getStudyInstanceUID() + "_LocalStudy");
						if (anSRManager != null) 
						{
							anSRManager.freeInstance();
						}

						final ReportInstance instance = ReportInstanceFactory.getInstance(
								aStudy.getStudyInstanceUID() + "_LocalStudy", false);
						instance.setFileRootPath(theBaseDir.getAbsolutePath());
						instance.setStudyInfo(aStudyInfo);
					}
					
					Map<String, UnSupportedInstanceDetails> unSupportedInstances = getUnSupportedInstances( aStudyInfo);
					
					aLocalStudySummary.setUnSupportedInstanceDetails(unSupportedInstances);
					// When every image and non-image instance is unsupported the row is marked so;
					// for a study with 4 images and 1 report, 5 unsupported entries set the flag
					// and 4 do not.
					if( aLocalStudySummary.getUnSupportedInstancesDetails().size() == 
						(aStudyInfo.getStudy().getImageCount() + aStudyInfo.getStudy().getNonImageCount()))
					{
						aLocalStudySummary.setAreAllUnsupportedInstances( true);
						itsLogger.warn( "The selected path doesn't have any server supported instances: " + aStudyInfo.getStudy().toString());
					}

					aLocalStudySummary.initOSCActionCommand( m_oscActionCommandList, m_oscActionCommandVisibilityList, m_oscActionCommandEnableList);
					aLocalStudySummary.addOSCActionCommandListener( OSCFileSystemQueryPanel.this);
					studyQueryTableModel.addStudySummary( aLocalStudySummary);
					++numStudySummaries;
					// The StudyInfo is freed only after the summary, report instance and
					// unsupported details have read from it.
					aStudyInfo.freeInstance();
				}
			}
			else if (this.searchType == SEARCH_TYPE.NONDICOMIMAGES)
			{
				// The progress bar advances by every entry listed in the directory, not only by
				// the matching image files, so it follows the counts used to set its maximum.
				File[] nonDicomImageFileList = theBaseDir.listFiles(nonDicomImageFileFilter);
				for (int i = 0; i < nonDicomImageFileList.length; i++)
				{
					nonDicomImageFiles.add(nonDicomImageFileList[i]);
				}
				final int totalNumFiles = theBaseDir.listFiles().length;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						itsProgressBar.setValue(itsProgressBar.getValue() + totalNumFiles);
					}
				});
	
			}
			return numStudySummaries;
		}

		/**
		 * Merges studies found in several directories by instance UID. The first StudyInfo and
		 * summary seen for a UID, in the set's iteration order, are kept and the later ones are
		 * merged into them; only that first summary gets this panel as listener. Rows are added to
		 * the model after all directories are read, so the table fills at once. Returns the number
		 * of distinct UIDs, so study X split over /a and /b counts as 1.
		 */
		private int setupStudySummaries( Set<File> theDirectories)
		{
			HashMap<String, LocalStudySummary> aLocalFullStudySummaryList = new HashMap<String, LocalStudySummary>();
			HashMap<String, StudyInfo> aFullStudyInfoList = new HashMap<String, StudyInfo>();

			for( File aDirectory : theDirectories)
			{
				if (cancelSearch)
					break;
				List<StudyInfo> aStudyInfoList = getStudyInfo( aDirectory, null, null, itsProgressBar);
				if (aStudyInfoList == null)
					continue;
				
				for (StudyInfo aStudyInfo : aStudyInfoList)
				{
					if (cancelSearch)
						break;

					// Merge study data
					LocalStudySummary aLocalStudySummary = new LocalStudySummary(aStudyInfo, aDirectory);
					final Study aStudy = aStudyInfo.getStudy();
					SortableArrayList<Series> aNonImageSeriesList = aStudy.getNonImageSeriesList();			
					for( Series aSeries : aNonImageSeriesList)
					{
						SortableArrayList<DICOMInstance> aNonImageInstanceList = aSeries.getNonImageInstanceList();
						for( DICOMInstance aDICOMInstanceInstance : aNonImageInstanceList)
						{					
							if( aDICOMInstanceInstance instanceof BasicVoiceAudioWaveform)
							{
								aLocalStudySummary.setVoiceClipAvailable( true);
							}
							else if( aDICOMInstanceInstance instanceof BasicTextStructuredReport || 
									aDICOMInstanceInstance instanceof EncapsulatedPDF)
							{
								aLocalStudySummary.setReportAvailable( true);
							}
						}
					}

					if (aLocalStudySummary.isReportAvailable()) 
					{
						final ReportInstance anSRManager = ReportInstanceFactory.remove(aStudy.getStudyInstanceUID() + "_LocalStudy");
						if (anSRManager != null)
							anSRManager.freeInstance();
						final ReportInstance instance = ReportInstanceFactory.getInstance(
								aStudy.getStudyInstanceUID() + "_LocalStudy", false);
						instance.setFileRootPath(aDirectory.getAbsolutePath());
						instance.setStudyInfo(aStudyInfo);
					}
					
					StudyInfo anExistingStudyInfo = aFullStudyInfoList.get(aLocalStudySummary.getStudyInstanceUID());
					if (anExistingStudyInfo != null)
						anExistingStudyInfo.merge(aStudyInfo);
					else
					{
						aFullStudyInfoList.put(aLocalStudySummary.getStudyInstanceUID(), aStudyInfo);
						anExistingStudyInfo = aStudyInfo;
					}
					aLocalStudySummary.initOSCActionCommand( m_oscActionCommandList, m_oscActionCommandVisibilityList, m_oscActionCommandEnableList);
					final LocalStudySummary anExistingLocalStudySummary = aLocalFullStudySummaryList.get(aLocalStudySummary.getStudyInstanceUID());
					if (anExistingLocalStudySummary != null)
					{
						anExistingLocalStudySummary.merge(anExistingStudyInfo.getStudy(), aLocalStudySummary);
					}
					else
					{
						aLocalStudySummary.addOSCActionCommandListener( OSCFileSystemQueryPanel.this);
						aLocalFullStudySummaryList.put(aLocalStudySummary.getStudyInstanceUID(), aLocalStudySummary);
					}
				}
			}
			// Unsupported instances are worked out on the merged StudyInfo, so they cover the
			// files of every directory that held the study.
			for (LocalStudySummary aFullLocalStudySummary : aLocalFullStudySummaryList.values())
			{
				StudyInfo aStudyInfo = aFullStudyInfoList.get(aFullLocalStudySummary.getStudyInstanceUID());
				
				Map<String, UnSupportedInstanceDetails> unSupportedInstances = getUnSupportedInstances( aStudyInfo);
				
				aFullLocalStudySummary.setUnSupportedInstanceDetails(unSupportedInstances);
				// The row is marked all-unsupported when the number of unsupported entries equals
				// the summary's object count, which getDicomObjects returns as text and is parsed
				// here.
				if( aFullLocalStudySummary.getUnSupportedInstancesDetails().size() == 
					Integer.parseInt( aFullLocalStudySummary.getDicomObjects()))
				{
					aFullLocalStudySummary.setAreAllUnsupportedInstances( true);
				}

				studyQueryTableModel.addStudySummary(aFullLocalStudySummary);
				if (aStudyInfo != null)
					aStudyInfo.freeInstance();
			}
			
			return aLocalFullStudySummaryList.size();
		}

		public void cancelSearch() 
		{
			cancelSearch = true;			
		}

		/**
		 * Builds the status text on the calling thread and resets the buttons and progress bar on
		 * the event thread. For DICOM, 1 gives "Found 1 study." and 3 with a cancel suffix gives
		 * "Found 3 studies.  Search was cancelled."; zero gives the "No ... found." text.
		 */
		public void searchFinished(int numFound, String messageSuffix)
		{
			StringBuilder newMessage = new StringBuilder();
			
			if (this.searchType == SEARCH_TYPE.DICOM)
			{
				if (numFound > 0)
				{
					newMessage.append("Found " + numFound + " stud" + (numFound == 1 ? "y." : "ies."));
				}
				else
				{
					newMessage.append("No studies were found.");
				}
			}
			else if (this.searchType == SEARCH_TYPE.NONDICOMIMAGES)
			{
				if (numFound > 0)
				{
					newMessage.append("Found " + numFound + " supported non-DICOM image" + (numFound == 1 ? "." : "s."));
				}
				else
				{
					newMessage.append("No supported non-DICOM images were found.");
				}
			}
			if (messageSuffix != null)
			{
				newMessage.append("  ");
				newMessage.append(messageSuffix);
			}
			final String message = newMessage.toString();
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					itsSearchButton.setText(SEARCH);
					itsBrowseButton.setEnabled(true);
					itsProgressBar.setVisible( false);
					itsMessageLabel.setText(message);
				}
			});
		}
	}	
	
	/**
	 * Only runs while actions are enabled. Opening a study in the primary or secondary viewer or
	 * opening a series runs on a SwingWorker behind a spinning indicator: the open request fires,
	 * the command runs against the viewer frame, then the panel is disposed, and the indicator
	 * closes in done. Burn, voice clip and report commands run at once on the calling thread with
	 * this panel as argument.
	 */
	public void executeOSCActionCommand(final OSCActionCommand theCommand)
	{
		try
		{
			if( isActionsEnable())
			{
				if( theCommand instanceof OSCOpenPrimaryViewerCommand)
				{
					BlankProgressIndicator aSpinningProgressIndicator = new BlankProgressIndicator( this, false);
					SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
					{
						@Override
						public Void doInBackground() 
						{
							try
							{
								fireOpenStudyRequest( theCommand.getStudySummary().getStudyInstanceUID(), true);
								theCommand.executeCommand( m_diagnosticWorkstationFrame);
								disposeRequest();
							}
							catch( Exception theException)
							{
								itsLogger.error( theException.getMessage(), theException);
							}
							return null;
						}

						@Override
						public void done() 
						{
							aSpinningProgressIndicator.dispose();
						}
					};
					worker.execute();
				}
				else if( theCommand instanceof OSCOpenSecondaryViewerCommand)
				{
					BlankProgressIndicator aSpinningProgressIndicator = new BlankProgressIndicator( this, false);
					SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
					{
						@Override
						public Void doInBackground() 
						{
							try
							{
								fireOpenStudyRequest( theCommand.getStudySummary().getStudyInstanceUID(), true);
								
								theCommand.executeCommand( m_diagnosticWorkstationFrame);
								disposeRequest();
							}
							catch( Exception theException)
							{
								itsLogger.error( theException.getMessage(), theException);
							}
							return null;
						}

						@Override
						public void done() 
						{
							aSpinningProgressIndicator.dispose();
						}
					};
					worker.execute();
				}
				else if( theCommand instanceof OSCOpenSeriesCommand)
				{
					BlankProgressIndicator aSpinningProgressIndicator = new BlankProgressIndicator( this, false);
					SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
					{
						@Override
						public Void doInBackground() 
						{
							try
							{
								fireOpenStudyRequest( theCommand.getStudySummary().getStudyInstanceUID(), true);
								theCommand.executeCommand( m_diagnosticWorkstationFrame);
								disposeRequest();
							}
							catch( Exception theException)
							{
								itsLogger.error( theException.getMessage(), theException);
							}
							return null;
						}

						@Override
						public void done() 
						{
							aSpinningProgressIndicator.dispose();
						}
					};
					worker.execute();
				}
				else if( theCommand instanceof OSCBurnStudyCommand)
				{
					theCommand.executeCommand( this);
				}
				else if( theCommand instanceof OSCVoiceClipCommand)
				{
					theCommand.executeCommand( this);
				}
				else if( theCommand instanceof OSCOpenReportCommand)
				{
					theCommand.executeCommand( this);
				}
				else
				{
					itsLogger.error( "Unknown command found. The command object is " + theCommand);
				}
			}
		}
		catch( Exception theException)
		{
			itsLogger.error(  "Unable to execute the action.", theException);
		}
	}

	public void setOpenStudyRequestListener( OpenStudyRequest theRequestListener)
	{
		this.itsOpenStudyRequestListener = theRequestListener;
	}

	/**
	 * Passes null as the first argument and this panel as the source; nothing happens when no
	 * listener was set.
	 */
	public void fireOpenStudyRequest( String theStudyInstanceUID, boolean isPrimaryStudy)
	{
		if( itsOpenStudyRequestListener != null)
		{
			itsOpenStudyRequestListener.studyOpenRequestPlaced( null, theStudyInstanceUID, this, isPrimaryStudy);
		}
	}

	/**
	 * The dialog is built once with the first viewer passed in; later calls only show and focus
	 * the existing dialog and its panel. pack makes the dialog displayable, and the fixed 1024 by
	 * 768 size then replaces the packed size.
	 */
	public static void showFileSystemQueryDialog( ImageViewerContainer theViewerApp)
	{
		if (theViewerApp == null)
		{
			throw new NullPointerException( "Diagnostic workstation frame can not be null");
		}
		Container topLevelAncestor = theViewerApp.getPatientDashboard().getTopLevelAncestor();
		Window topLevelWindow = null;
		
		if(topLevelAncestor instanceof Window)
			topLevelWindow = (Window)topLevelAncestor;
		
		if( itsDialog == null)
		{
			itsDialog = new SynthDialog( topLevelWindow, "Query File System...", false, true);
			itsDialog.getContentPane().setLayout( new BorderLayout());
			itsDialog.getContentPane().add( new OSCFileSystemQueryPanel( theViewerApp));
			itsDialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE);
			itsDialog.pack();
			itsDialog.setSize( 1024, 768);
			itsDialog.setLocationRelativeTo( topLevelAncestor);
		}

		itsDialog.setVisible( true);
		itsDialog.requestFocus();
	}
	
	/**
	 * Opens the study in the selected row in the primary viewer on the event thread; the view row
	 * is converted to a model index because the table's row order can differ from the model's.
	 */
	class EnterKeyAction extends AbstractAction 
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) 
		{
			if( isActionsEnable() && e.getSource() == itsResultTable && itsResultTable != null && studyQueryTableModel != null)
			{
				int selectedRow = itsResultTable.convertRowIndexToModel( itsResultTable.getSelectedRow());
				OSCStudySummary studySummary = studyQueryTableModel.getStudySummaryAt( selectedRow);
				OSCOpenPrimaryViewerCommand command = new OSCOpenPrimaryViewerCommand( studySummary);
				try 
				{
					command.executeCommand( m_diagnosticWorkstationFrame);
				}
				catch (Exception theException) 
				{
					itsLogger.error(  "Unable to execute the action.", theException);
				}
			}
		}
	}

	/**
	 * Stops any running search, then calls each close-button listener directly with a synthetic
	 * action event, so the owner's close handling runs without a click; when called from the
	 * SwingWorkers above, those listeners run on the worker thread.
	 */
	public void disposeRequest()
	{
		cancelSearch();
		ActionListener[] actionListeners = itsCloseButton.getActionListeners();

		if( actionListeners != null)
		{
			ActionEvent actionEvent = new ActionEvent( itsCloseButton, ActionEvent.ACTION_PERFORMED, itsCloseButton.getActionCommand());

			for( int i = 0; i < actionListeners.length; i++)
			{
				actionListeners[i].actionPerformed( actionEvent);
			}
		}
	}

	/**
	 * A null listener is allowed and only refreshes visibility; the Cancel button is visible
	 * exactly when it has at least one listener.
	 */
	public void addCloseButtonHandler( ActionListener theListener)
	{
		if( itsCloseButton != null)
		{
			if( theListener != null)
			{
				itsCloseButton.addActionListener( theListener);
			}

			ActionListener[] actionListeners = itsCloseButton.getActionListeners();
			itsCloseButton.setVisible( actionListeners != null && actionListeners.length > 0);
		}
	}

	/**
	 * Shows or hides the "Load as Foreign Studies" button; it does not change its enabled state.
	 */
	public void setForeignStudyImportEnable( boolean isForeignStudyEnabled)
	{
		itsImportButton.setVisible( isForeignStudyEnabled);
	}

	public void showSelectColumn( boolean isHide) 
	{		
		itsResultTable.showSelectColumn( isHide);
	}

	public void showActionColumn( boolean isHide) 
	{
		itsResultTable.showActionColumn( isHide);
	}

	public JButton getCloseButton() 
	{
		return itsCloseButton;
	}

	/**
	 * Preferences live in the user node of the runtime class's package with keys prefixed by the
	 * class name. The select and action columns are shown first, so the saved order and widths
	 * include them.
	 */
	public void savePreferences()
	{
		Preferences preferences = Preferences.userNodeForPackage( this.getClass());
	    String className = this.getClass().getName();

	    showSelectColumn(true);
	    showActionColumn(true);

		if( this.m_listOfLocations != null)
		{
			Iterator<String> it = m_listOfLocations.iterator();
			preferences.putInt( className + "." + NO_OF_LOCATIONS, m_listOfLocations.size());

			for( int index = 0; it.hasNext() && MAXIMUM_NUMBER_OF_LOCATIONS_TO_SAVE > index; index++)
			{
				preferences.put( className + "." + LOCATION + index, it.next());
			}
		}
		preferences.putBoolean( className + "." + RECURSIVESEARCH, itsRecursiveCheckBox.isSelected());

		String columnOrderAndVisibilityPreference = getColumnOrderAndVisibilityPreference();
		if( columnOrderAndVisibilityPreference != null)
		{
			preferences.put( className + "." + COLUMNORDERANDVISIBILITY, columnOrderAndVisibilityPreference);
		}
		String columnWidthPreference = getColumnWidthPreference();
		if( columnWidthPreference != null)
		{
			preferences.put( className + "." + COLUMNWIDTH, columnWidthPreference);
		}

		// Set on every save, so the next load uses the saved layout instead of the first-time
		// column defaults.
		preferences.putBoolean( className + "." + COLUMN_DEFAULTS_APPLIED_ONCE, true);
	}

	/**
	 * Optical drives go first in the history in their original order: inserting [D:, E:] at index
	 * 0 from the end gives [D:, E:, ...]. Stored locations follow without duplicates. Saved column
	 * layout is applied only after a save has set the defaults flag; before that, the server
	 * properties can hide the IPID and Accession columns.
	 */
	private void loadPreferences()
	{
		Preferences preferences = Preferences.userNodeForPackage( this.getClass());
		String className = this.getClass().getName();
		
		opticalDrives = FileSystemUtils.getCDDriveLetters();
		// List the optical drives first in the search history.
		for (int i = this.opticalDrives.length - 1; i >= 0; i--)
		{
			this.m_listOfLocations.add(0, this.opticalDrives[i]);
		}
		
		int noOfLocations = preferences.getInt( className + "." + NO_OF_LOCATIONS, 0);
		for( int index = 0; index < noOfLocations; index++)
		{
			String location = preferences.get( className + "." + LOCATION + index, null);
			if( location != null && !m_listOfLocations.contains( location))
			{
				m_listOfLocations.add(location);
			}
		}
		if( !this.isCDViewer)
			itsRecursiveCheckBox.setSelected( preferences.getBoolean( className + "." + RECURSIVESEARCH, false));
		boolean columnDefaultsAppliedOnce = preferences.getBoolean( className + "." + COLUMN_DEFAULTS_APPLIED_ONCE, false);
		if (columnDefaultsAppliedOnce)
		{
			String preferenceValue = preferences.get( className + "." + COLUMNORDERANDVISIBILITY, null);
			if( preferenceValue != null)
			{
				setColumnOrderAndVisibility( preferenceValue);
			}
			preferenceValue = preferences.get( className + "." + COLUMNWIDTH, null);
			if( preferenceValue != null)
			{
				setColumnWidthPreference( preferenceValue);
			}
		}
		else
		{
			boolean displayIPIDInformation = StringUtils.stringToBoolean(
					PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("LocalStudyImport.DisplayIPIDInformation", "true"));
			boolean displayAccessionInformation = StringUtils.stringToBoolean(
					PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("LocalStudyImport.DisplayAccessionInformation", "true"));
			if (displayIPIDInformation == false || displayAccessionInformation == false)
			{
				// Hide those columns
				String defaultOrderAndVisibility = getColumnOrderAndVisibilityPreference();
				// The preference string ends in a comma; String.split drops the trailing empty
				// entry, so "Name,IPID,Accession," gives three names, and with IPID hidden the
				// columns shown are Name and Accession.
				String[] columnNames = defaultOrderAndVisibility.split(COMMA_SEPERATOR);
				LinkedList<String> visibleColumnNames = new LinkedList<String>();
				for (int i = 0; i < columnNames.length; i++)
				{
					String columnName = columnNames[i];
					if ((displayIPIDInformation || !"IPID".equals(columnName)) &&
							(displayAccessionInformation || !"Accession".equals(columnName)))
					{
						visibleColumnNames.add(columnName);
					}
				}
				columnNames = new String[visibleColumnNames.size()];
				int columnNamesIndex = 0;
				for (String columnName : visibleColumnNames)
				{
					columnNames[columnNamesIndex] = columnName;
					columnNamesIndex++;
				}
				itsResultTable.showColumns(columnNames);
			}
		}
	}

	/**
	 * Lists the table's current columns in view order, each followed by a comma, for example
	 * "Name,ID,Date,"; setColumnOrderAndVisibility reads this format back.
	 */
	private String getColumnOrderAndVisibilityPreference() 
	{
		int columnCount = itsResultTable.getColumnCount();
		String visibilityColumnName="";

		for( int i = 0; i < columnCount; i++)
		{
			visibilityColumnName = visibilityColumnName + itsResultTable.getColumnName( i) + COMMA_SEPERATOR;
		}

		return visibilityColumnName;
	}

	/**
	 * Widths in view order, each followed by a comma, for example "120,80,"; returns null only
	 * when the table has no column model.
	 */
	private String getColumnWidthPreference()
	{
		TableColumnModel columnModel = itsResultTable.getColumnModel();
		if( columnModel != null){
			String visibilityColumnWidthString="";

			for( int i=0; i < columnModel.getColumnCount(); i++)
			{
				visibilityColumnWidthString = visibilityColumnWidthString + columnModel.getColumn(i).getWidth()
																																	+ COMMA_SEPERATOR;
			}

			return visibilityColumnWidthString;
		}
		return null;
	}

	/**
	 * Widths are applied by position as preferred widths. An entry that is not a number, or a list
	 * shorter than the column count, throws; the exception is logged and the columns already set
	 * keep their new widths.
	 */
	private void setColumnWidthPreference(String theColumnWidthPreference)
	{
		try
		{
			TableColumnModel columnModel = itsResultTable.getColumnModel();
			if( columnModel != null && theColumnWidthPreference != null)
			{
				String[] columnWidthStr = theColumnWidthPreference.split(COMMA_SEPERATOR);

				for( int columnIndex=0; columnIndex < columnModel.getColumnCount(); columnIndex++)
				{
					TableColumn column = columnModel.getColumn(columnIndex);
					if( column != null && columnWidthStr[columnIndex] != null && columnWidthStr[columnIndex].length()>0)
					{
						column.setPreferredWidth(Integer.parseInt(columnWidthStr[columnIndex]));
					}
				}
			}
		}
		catch( Exception theException)
		{
			itsLogger.error( "Exception occurred while setting the column width from the preference. Reason:" + theException.getMessage());
		}
	}

	private void setColumnOrderAndVisibility( String theColumnVisibilityString) 
	{
		if( theColumnVisibilityString != null){
			String[] columnNames = theColumnVisibilityString.split(COMMA_SEPERATOR);
			itsResultTable.showColumns(columnNames);
		}
	}

	/**
	 * These getters return the shared arrays themselves, which the constructors pass on to every
	 * row.
	 */
	public boolean[] getOSCActionCommandVisibilityList()
	{
		return commandVisibilityList;
	}

	public boolean[] getOSCActionCommandEnableList() 
	{
		return commandEnableList;
	}

	public String[] getOSCActionCommandList() {
		return commandList;
	}

	public boolean isActionsEnable() {
		return isActionsEnable;
	}

	public void setActionsEnable(boolean isActionsEnable) {
		this.isActionsEnable = isActionsEnable;
	}
	 
	/**
	 * With a row height of 20 pixels the minimum height is 20 * 3 + 112 = 172; the width is left
	 * at 0.
	 */
	public Dimension getStudySelctionViewMinimumSize()
	{
		// Minimum size from the row height (font size) plus a fixed margin.
		int aRowHeight = itsResultTable.getRowHeight();
		int aHeight = aRowHeight * MINUM_NUMBER_OF_ROWS_TO_DISPLAY + 112;
		return new Dimension(0, aHeight);
	}

	public StudyQueryResultTableModel getTableDataModel() 
	{
		return studyQueryTableModel;
	}
	
	/**
	 * Returns an empty map when the viewer was launched from local files or CD. Otherwise it
	 * fetches the server's supported UID list and checks each instance's SOP Class UID and
	 * Transfer Syntax UID against it; one entry per instance, keyed by its server-independent SOP
	 * instance UID, holds whichever values failed, using the toolkit's readable name when one
	 * exists. Any exception is logged and the entries collected so far are returned.
	 */
	public Map<String, UnSupportedInstanceDetails> getUnSupportedInstances( StudyInfo theStudyInfo) 
	{
		Map<String, UnSupportedInstanceDetails> unSupportedInstancesDetails = new HashMap<String, UnSupportedInstanceDetails>();
		
		try 
		{
			if( !ViewerApplication.isViewerLaunchedFromLocalOrCD())
			{			
				ServerConfigurationServiceClient serverConfigurationServiceClient = WebServiceClientCache.getInstance().getServerConfigurationServiceClient(ViewerApplication.getServerRootURL());
				
				List<String> serverSupportedDicomInstanceClassificationUids = serverConfigurationServiceClient.getServerSupportedDicomInstanceClassificationUids();
		    Study aStudy = theStudyInfo.getStudy();
		    for( Series aSeries : aStudy.getSeriesList())
		    {
		    	SortableArrayList<Image> imageList = aSeries.getImageList();
		    	if( imageList != null)
		    	{
	    	    for (Image image : imageList)
	    	    {
	    	        ReadOnlyDICOMDataObjectProxy dicomObj = (ReadOnlyDICOMDataObjectProxy)image.getDICOMObject();
	    	        UnSupportedInstanceDetails unsupportedInstance = null;
	    	        //Check sopclass classification is supported. 
	    	    	if( !serverSupportedDicomInstanceClassificationUids.contains(image.getSOPClassUID()))
	    		    {
	    	    		unsupportedInstance = new UnSupportedInstanceDetails(image.getServerIndependentSOPInstanceUID(), dicomObj.getFilename());
	    	    		MCsopClass mcSopClass = MCsopClass.getSopClass(image.getSOPClassUID());
	    	    		// 524310 = (0008,0016) SOP Class UID
	    	    		unsupportedInstance.addDicomData(524310, mcSopClass == null ? image.getSOPClassUID() : mcSopClass.ServiceName);
	    		    }
	    	    	//Check instance transfer syntax is supported.
    			    // 131088 = (0002,0010) Transfer Syntax UID
    			    String instanceTransferSyntaxUid = image.getDICOMObject().getString(131088);
    			    // When the loaded object has no transfer syntax, the file itself is read to
    			    // get it; non-image instances below have no such fallback.
    			    if( instanceTransferSyntaxUid == null)
    			    {
    			        MCfile mcFile = new MCfile();
    			        mcFile.readP10File(dicomObj.getFilename(), 2145386512);
    			        instanceTransferSyntaxUid = mcFile.getTransferSyntax().UID();
    			    }
        			if( instanceTransferSyntaxUid != null && !serverSupportedDicomInstanceClassificationUids.contains(instanceTransferSyntaxUid))
        			{
						if (unsupportedInstance == null)
							unsupportedInstance = new UnSupportedInstanceDetails(image.getServerIndependentSOPInstanceUID(), dicomObj.getFilename());
        				MCtransferSyntax mcTransferSyntax = MCtransferSyntax.getSyntax(instanceTransferSyntaxUid);
        				unsupportedInstance.addDicomData(131088, mcTransferSyntax == null ? instanceTransferSyntaxUid : mcTransferSyntax.getName());
        			}
	    	    	if (unsupportedInstance != null)
	    	    		unSupportedInstancesDetails.put(image.getServerIndependentSOPInstanceUID(), unsupportedInstance);
	            }
	    	    
		    	}

			    SortableArrayList<DICOMInstance> nonImageInstanceList = aSeries.getNonImageInstanceList();
			    if( nonImageInstanceList != null)
			    {
			        for( DICOMInstance nonImageInstance : nonImageInstanceList)
			        {
			            ReadOnlyDICOMDataObjectProxy dicomObj = (ReadOnlyDICOMDataObjectProxy)nonImageInstance.getDICOMObject();
			            UnSupportedInstanceDetails unsupportedInstance = null;
			            if(!serverSupportedDicomInstanceClassificationUids.contains(nonImageInstance.getSOPClassUID()))
			            {            	
			                unsupportedInstance = new UnSupportedInstanceDetails(nonImageInstance.getServerIndependentSOPInstanceUID(), dicomObj.getFilename());
			                MCsopClass mcSopClass = MCsopClass.getSopClass(nonImageInstance.getSOPClassUID());
			                unsupportedInstance.addDicomData(524310, mcSopClass == null ? nonImageInstance.getSOPClassUID() : mcSopClass.ServiceName);
			            }
			            String instanceTransferSyntaxUid = nonImageInstance.getDICOMObject().getString(131088);                
	                    if( instanceTransferSyntaxUid != null && !serverSupportedDicomInstanceClassificationUids.contains(instanceTransferSyntaxUid))
	                    {
							if (unsupportedInstance == null)
								unsupportedInstance = new UnSupportedInstanceDetails(nonImageInstance.getServerIndependentSOPInstanceUID(), dicomObj.getFilename());
	                        MCtransferSyntax mcTransferSyntax = MCtransferSyntax.getSyntax(instanceTransferSyntaxUid);
	                        unsupportedInstance.addDicomData(131088, mcTransferSyntax == null ? instanceTransferSyntaxUid : mcTransferSyntax.getName());
	                    }
	                    if(unsupportedInstance != null)
	                        unSupportedInstancesDetails.put(nonImageInstance.getServerIndependentSOPInstanceUID(), unsupportedInstance);
	                }
			    }
		    }
			}
		} 
		catch (Exception exp) 
		{
			itsLogger.error( "Exception occured on validating the dicom instances to import to server.", exp);
		}
		
		return unSupportedInstancesDetails;
	}

	/**
	 * Collects the distinct unsupported SOP class and transfer syntax names from every selected
	 * summary. Each is cast to LocalStudySummary. With none, it returns true without asking;
	 * otherwise it logs the details, shows one prompt listing both groups, and returns true only
	 * for OK. Any exception is logged and gives false, which stops the import.
	 */
	private boolean canImportIfContainsUnsupportedInstances(ArrayList<OSCStudySummary> studySummaries) 
	{
		boolean proceedImport = false;
		try
		{
			
			StringBuilder warningMsg = new StringBuilder();
			Set<String> unSupportedSOPsNameOrId = new HashSet<String>();
    	Set<String> unSupportedTransferSyntaxesNameOrId = new HashSet<String>();
			StringBuilder detailLogMsg = new StringBuilder();
    	for( OSCStudySummary studySummary : studySummaries)
			{
				Map<String, UnSupportedInstanceDetails> unSupportedInstanceDetails = ((LocalStudySummary)studySummary).getUnSupportedInstancesDetails();
				if(unSupportedInstanceDetails != null 
						&& !unSupportedInstanceDetails.isEmpty())				
				{
					String sopClassNameOrUid;
					String transferSyntaxNameOrUid;
					for(UnSupportedInstanceDetails detail : unSupportedInstanceDetails.values())
					{
						sopClassNameOrUid = detail.getUnSupportedDicomData().get(524310);
						if(!StringUtils.isNullOrEmpty(sopClassNameOrUid))
							unSupportedSOPsNameOrId.add(sopClassNameOrUid);
						transferSyntaxNameOrUid = detail.getUnSupportedDicomData().get(131088);
						if(!StringUtils.isNullOrEmpty(transferSyntaxNameOrUid))
							unSupportedTransferSyntaxesNameOrId.add(transferSyntaxNameOrUid);
						detailLogMsg.append(detail.toString()).append(System.lineSeparator());
					}
				}
			}
    	if(unSupportedSOPsNameOrId.size() <= 0 && unSupportedTransferSyntaxesNameOrId.size() <= 0)
			{
				proceedImport = true;
			}
			else
			{
				warningMsg.append("The selected path contains instances that will not be imported because they are not supported by Merge PACS. Proceed with importing?").append(System.lineSeparator());
				if(unSupportedSOPsNameOrId.size() > 0)
				{
					warningMsg.append("SOP Classes UIDs:").append(System.lineSeparator());				
					warningMsg.append(String.join(System.lineSeparator(), unSupportedSOPsNameOrId));
				}
				if(unSupportedTransferSyntaxesNameOrId.size() > 0)
				{
					// A blank line separates the transfer-syntax group from the SOP class group
					// only when both groups are listed.
					if(unSupportedSOPsNameOrId.size() > 0)
					{
						warningMsg.append(System.lineSeparator());
						warningMsg.append(System.lineSeparator());
					}
					warningMsg.append("Transfer Syntax UIDs:").append(System.lineSeparator());
					warningMsg.append(String.join(System.lineSeparator(), unSupportedTransferSyntaxesNameOrId));
				}
				itsLogger.warn("UnsupportedInstance Details: " + detailLogMsg);
				proceedImport = Wizard.showConfirmationPromptAndWait(getTorvodorBrowser(), warningMsg.toString()) == JOptionPane.OK_OPTION;
				itsLogger.warn(warningMsg + " User Option:" + proceedImport);
			}
		}
		catch (Exception exp) 
		{
			itsLogger.error( "Exception occured on validating the instances to be imported.", exp);
		}
		
		return proceedImport;
	}

	protected ImageViewerContainer getM_diagnosticWorkstationFrame() {
		return m_diagnosticWorkstationFrame;
	}

	protected JLabel getMessageLabel() {
		return itsMessageLabel;
	}

	protected void setMessageLabel(JLabel theMessageLabel) {
		this.itsMessageLabel = theMessageLabel;
	}
	
	/**
	 * Accepts regular files whose names end in one of the listed suffixes; matching is
	 * case-sensitive, so only the all-lower and all-upper spellings listed pass.
	 */
	private static class NonDicomImageFileFilter implements FileFilter
	{
		private static final String[] supportedExtensions = new String[] {".jpg", ".JPG", ".jpeg", ".JPEG", ".jp2", ".JP2", ".jpe", ".JPE", ".jfif", ".JFIF", ".jif", ".JIF"};
		
		public boolean accept(File theFile)
		{
			if (theFile.isFile())
			{
				String fileName = theFile.getName();
				for (int i = 0; i < supportedExtensions.length; i++)
				{
					if (fileName.endsWith(supportedExtensions[i]))
					{
						return true;
					}
				}
			}
			return false;
		}
		
	}


}
