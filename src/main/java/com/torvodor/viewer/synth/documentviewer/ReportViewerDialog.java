/*
 * Shows one non-modal report window for a study and tracks the current one in a static field, so
 * showDialog either refocuses it when the study key matches or disposes it and builds another. The
 * constructor creates a ReportService, then lays out patient, study-information and report panels
 * from it, loads the primary study's reports and, for non-file locators, prior studies from the
 * server. Window bounds are restored from and written back to Java user preferences under a key
 * chosen by itsNewWindowOption. dispose releases report caches, child containers and the service,
 * saves bounds and clears the static instance, and Escape reaches it through close.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.query.ReportService;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.SynthDialogAlwaysOnTopHack;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WindowUtils;
import com.zennerel.dicom.manager.ReportInstance;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.util.PatientIDPair;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * @brief Report-Viewer Dialog
 * 
 */
public class ReportViewerDialog extends SynthDialogAlwaysOnTopHack{

    private static final long serialVersionUID = 1L;
    private static final String REPORT = "Report";
    /**
     * Preference keys for the saved "x,y,width,height" string; getSavedBounds and saveBounds pick
     * the same one from itsNewWindowOption, so a window reads back what it wrote.
     */
    private static final String DOCUMENT_VIEWER_REPORT_BOUNDS = ReportViewerDialog.class.getName() + REPORT +".Bounds";
	private static final String DOCUMENT_VIEWER_BOUNDS = ReportViewerDialog.class.getName() + ".Bounds";
	private JPanel itsPatientInfoPanel;
    /**
     * Placeholder text that makeTitle prints until setTitle or the master-ID callback replaces it.
     */
    private String itsMasterPatientId = "...";
    private String itsMasterPtIDIssuer = "...";
    private StudySynopsis itsStudySynopsis;
    private StudyLocator itsStudyLocator;
    private static final Logger itsLogger = Logger.getLogger(ReportViewerDialog.class);
    private boolean itsNewWindowOption;


	/**
	 * Gates the write in saveBounds; dispose also passes its inverse to setPersistBounds.
	 */
	private boolean isWindowBoundsToSave = true;
    private MasterIDFetchUICallback itsMasterIDCallback;
    private ReportService itsReportService;
    private ReportViewerContainer itsReportViewerContainer;
    private StudyInformationContainer itsStudyInformationContainer;
    /**
     * Holds the dialog that showDialog last opened; dispose resets it to null, so a later
     * showDialog builds a fresh dialog.
     */
    private static ReportViewerDialog itsCurrentReportViewerDialog;
    public static final String Warning_Icon = "Warning_Icon.png";
	private DialogKeyListener dialogKeyListener = new DialogKeyListener();
    
    /**
     * The service must exist before initialize, because every panel is built from it. initialize
     * already calls setBounds and loadPreference, so they run a second time here. A failure is
     * logged and reported in an error message box, and the partly built dialog is still returned
     * to showDialog.
     */
    private ReportViewerDialog(JFrame parent, StudySynopsis theStudySynopsis, StudyLocator theStudyLocator) {
        try {
            itsStudyLocator = theStudyLocator;
            itsStudySynopsis = theStudySynopsis;
            itsReportService = new ReportService(theStudyLocator, itsStudySynopsis);
            initialize();
            setBounds();
            addKeyListener(dialogKeyListener);
            loadPreference();
        } catch (Exception anException) {
            itsLogger.error("ReportViewerDialog: " + anException.getMessage(), anException);
            SynthDialog.showMessageDialogInEventThread(
                    "Error while creating Report Viewer", "Report Viewer Exception", JOptionPane.ERROR_MESSAGE, true);
        }
	}
	
	/**
	 * Only keyPressed acts, and it disposes the dialog on Escape; as a Swing KeyListener it
	 * receives events only while the dialog itself holds keyboard focus.
	 */
	public class DialogKeyListener implements KeyListener {
		@Override
		public void keyTyped(KeyEvent theE) {
			
		}
		
		@Override
		public void keyReleased(KeyEvent theE) {
			
		}
		
		@Override
		public void keyPressed(KeyEvent theE) {
			int key = theE.getKeyCode();
			if (key == KeyEvent.VK_ESCAPE) {
				ReportViewerDialog.this.close();
			}
			
		}
		
	}
    
    /**
     * theStudySynopsis must be non-null, since its key is read as soon as a dialog is open. The
     * first show makes the window visible, on top and focused; it is then hidden and shown again
     * with automatic focus requests turned off.
     */
    public static void showDialog(JFrame parent, StudySynopsis theStudySynopsis, StudyLocator theStudyLocator){
        if(itsCurrentReportViewerDialog != null){
            String newInstanceKey = ReportViewerDialog.getKey(theStudySynopsis.getStudyInstanceUid(), theStudySynopsis.getPatientId(), theStudySynopsis.getPtIdIssuer(), theStudySynopsis.getAccessionNumber());
            StudySynopsis aStudySynopsis = itsCurrentReportViewerDialog.itsStudySynopsis;
            String existingInstanceKey = ReportViewerDialog.getKey(aStudySynopsis.getStudyInstanceUid(), aStudySynopsis.getPatientId(), aStudySynopsis.getPtIdIssuer(), aStudySynopsis.getAccessionNumber());
            if(existingInstanceKey.equals(newInstanceKey)) {
                itsCurrentReportViewerDialog.requestFocus();
                return;
            }else{
                // dispose also sets the static field to null, so the explicit assignment below
                // only repeats it.
                itsCurrentReportViewerDialog.dispose();
                itsCurrentReportViewerDialog = null;
            }
        }
        
        itsCurrentReportViewerDialog = new ReportViewerDialog(parent, theStudySynopsis, theStudyLocator);
        itsCurrentReportViewerDialog.setVisible(true);
        itsCurrentReportViewerDialog.setAlwaysOnTop(true);
        itsCurrentReportViewerDialog.requestFocus();
        itsCurrentReportViewerDialog.setVisible(false);
        itsCurrentReportViewerDialog.setAutoRequestFocus(false);
        itsCurrentReportViewerDialog.setVisible(true);
    }

	/**
	 * Concatenates the four parts without separators; for example "1.2", "P7", "H", "A9" give
	 * "1.2P7HA9". The null branch exists because new StringBuilder(null) throws, while string
	 * concatenation turns a null part into "null".
	 */
	public static String getKey(String theStudyInstanceUID, String thePatientID, String thePtIDIssuer, String theAccession) {
		if (theStudyInstanceUID == null) {
			return thePatientID + thePtIDIssuer + theAccession;
		}
		return (new StringBuilder(theStudyInstanceUID).append(thePatientID).append(thePtIDIssuer).append(theAccession)).toString();
	}
    
    /**
     * Falls back when nothing valid is saved or the saved size is below the minimum (600x700 once
     * initialize has run). For example, saved "100,50,500,800" fails on width 500 < 600, so
     * setValidLocation(false) runs and the bounds from setBounds() stay.
     */
    private void loadPreference() {
        Rectangle aSavedBounds = getSavedBounds();
        Rectangle aValidateBounds = null;
        if(aSavedBounds != null) {
            aValidateBounds = getValidBounds(aSavedBounds);
        }

        if (aValidateBounds == null || aValidateBounds.width < getMinimumSize().width || aValidateBounds.height < getMinimumSize().height) {
            setValidLocation(false);
        }
        else {
            setValidLocation(true);
            setBounds(aValidateBounds);
        }
    }
    
    /**
     * Returns null when the key is absent, the value lacks exactly four comma-separated parts or a
     * part is not an integer; the last case is logged as an error.
     */
    private Rectangle getSavedBounds(){
    	Preferences aPreferences = Preferences.userNodeForPackage(ReportViewerDialog.class);
    	String aPreferenceString = "";
		if (itsNewWindowOption) {
			aPreferenceString = DOCUMENT_VIEWER_REPORT_BOUNDS;
		} else {
			aPreferenceString = DOCUMENT_VIEWER_BOUNDS;
		}
    	String aBoundsString = aPreferences.get(aPreferenceString, null);
        if (aBoundsString != null) {
            final String[] aStringArray = aBoundsString.split(",");
            
	    	if(aStringArray.length == 4){
		        try {
		        	final int anX = Integer.parseInt(aStringArray[0]);
		        	final int aY = Integer.parseInt(aStringArray[1]);
		        	final int aWidth = Integer.parseInt(aStringArray[2]);
		        	final int aHeight = Integer.parseInt(aStringArray[3]);
		        	
	                // Only the top-left corner is tested, against the width and height of the
	                // union of all screens. With a 3840x1080 union, a saved x of 4000 is rejected
	                // with a warning, while negative coordinates pass.
	                final Rectangle aVirtualMultiScreenBounds = WindowUtils.getUnionBoundsForMultiScreen();
	                Dimension screen = new Dimension(aVirtualMultiScreenBounds.width, aVirtualMultiScreenBounds.height);
	                if (anX >= screen.width || aY >= screen.height) {
	                    itsLogger.warn("Saved bounds now outside of visible - resetting to default.  Saved were x: " + anX + " y: " + aY);
	                	return null;
	                }
	                else {
	                    return new Rectangle(anX, aY, aWidth, aHeight);
	                }
		        }
		        catch (NumberFormatException anException) {
		            itsLogger.error("Failed to get the saved window bounds.", anException);
		            return null;
		        }
	    	}
        }
        return null;
    }

    /**
     * The report container fills the centre of the content pane, and a north panel stacks patient
     * info above the study-information container, which receives the report container. Any
     * exception is logged and swallowed, leaving whatever was built so far.
     */
    private void initialize() {    
        try {
        	final BorderLayout dialogLayout = new BorderLayout();
            final JPanel emptyPanel = WidgetFactory.getInstance().getJPanel();
            emptyPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.setContentPane(emptyPanel);
            this.getContentPane().setLayout(dialogLayout);
            final String studyDate = UIUtilities.formatDate(itsStudySynopsis.getStudyDateTime());
            itsPatientInfoPanel = new PatientInformationPanel(
            		itsStudySynopsis.getPatientName(), 
                    itsStudySynopsis.getPatientId(), 
                    itsStudySynopsis.getPtIdIssuer(), 
                    itsStudySynopsis.getPatientBirthDate(), 
                    itsStudySynopsis.getPatientSex(), itsStudySynopsis.getPatientAge(), studyDate);
            
            JPanel mainPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
            mainPanel.add(itsPatientInfoPanel, BorderLayout.NORTH);
            
            itsReportViewerContainer = new ReportViewerContainer(itsReportService);
            this.getContentPane().add(itsReportViewerContainer, BorderLayout.CENTER);
            
            
            itsStudyInformationContainer = new StudyInformationContainer(itsReportViewerContainer, itsReportService.getPrimaryReportStudyInfo());
            itsStudyInformationContainer.setName("JPanel_StudyInformationContainer");
            mainPanel.add(itsStudyInformationContainer, BorderLayout.CENTER);
            
            this.getContentPane().add(mainPanel, BorderLayout.NORTH);
		
            // A null locator counts as remote, so prior studies are then fetched from the server.
            boolean isLocalStudy = (itsStudyLocator != null) ? itsStudyLocator.isFileURL() : false;
            itsReportViewerContainer.loadPrimaryStudyReports(isLocalStudy, itsStudyInformationContainer);
            if (!isLocalStudy) {
                itsReportService.loadPriorStudiesFromServer();
            }
            // Set before loadPreference below, which compares saved bounds against this minimum.
            this.setMinimumSize(new Dimension(600, 700));
            setAlwaysOnTop(true);
            this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setTitle();
            setModal(false);
            this.setBounds();
            loadPreference();
		}
		catch (Exception anException) {
	            itsLogger.error("Exception found while initialising the report viewer dialog.", anException);
		}
    }
    
    /** 
     * Set the title
     */
    private synchronized void setTitle(){        
        // When master IDs are shown, the value returned now is used at once, and the callback can
        // later overwrite both fields and rebuild the whole title.
        if(MasterIDManager.getInstance().shouldDisplayMasterID()){
            PatientIDPair sourcePair = new PatientIDPair(itsStudySynopsis.getPatientId(), itsStudySynopsis.getPtIdIssuer());
            itsMasterIDCallback = new MasterIDFetchUICallback((mpid) -> {
                itsMasterPtIDIssuer = mpid.getIpid();
                itsMasterPatientId = mpid.getPid();
                setTitle(makeTitle());
            });
            PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair, itsMasterIDCallback);
            itsMasterPtIDIssuer = masterID.getIpid();
            itsMasterPatientId = masterID.getPid();
        }
        setTitle(makeTitle());
    }
	
	/**
	 * Builds "Report Viewer: name | birth date", then issuer and patient ID if local IDs are
	 * shown, master issuer and master ID if enabled, then study date, time, accession, description
	 * and modality. Null birth date, issuer and description become empty; other nulls print as
	 * "null".
	 */
	private String makeTitle() {
		StringBuilder titleBuilder = new StringBuilder();
		
		String title = "Report Viewer: " +
			ClientDisplayUtils.formatDICOMPersonName(itsStudySynopsis.getPatientName()) + " | " +
			((itsStudySynopsis.getPatientBirthDate() != null) ? UIUtilities.formatDate(itsStudySynopsis.getPatientBirthDate()): "");
		titleBuilder.append(title);
		
		boolean shouldDisplayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
		boolean shouldDisplayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
		boolean shouldDisplayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();
		if(shouldDisplayLocalID){
		    titleBuilder.append(" | " + ((itsStudySynopsis.getPtIdIssuer() != null) ? itsStudySynopsis.getPtIdIssuer() : ""));
		}
		if(shouldDisplayLocalID){
		    titleBuilder.append(" | "
		        + itsStudySynopsis.getPatientId());
		}
		if(shouldDisplayMasterIPID){
		    titleBuilder.append(" | " + ((itsMasterPtIDIssuer != null) ? itsMasterPtIDIssuer : ""));
		}
		if(shouldDisplayMasterID){
		    titleBuilder.append(" | " + itsMasterPatientId);
		}
		titleBuilder.append(" | " + UIUtilities.formatDate(itsStudySynopsis.getStudyDateTime()) + " | "
			+ UIUtilities.formatTime(itsStudySynopsis.getStudyDateTime()) + " | " 
			+ itsStudySynopsis.getAccessionNumber() + " | "
			+ ((itsStudySynopsis.getStudyDescription() != null) ? itsStudySynopsis.getStudyDescription() : "") + " | "
			+ itsStudySynopsis.getModality());
		
		return titleBuilder.toString();
		
	}

    private void close() {
       this.dispose();
    }

    /**
     * Runs in this order because the report reset and the instance removal need the synopsis
     * before it is nulled, and the bounds must be saved before super.dispose.
     */
    @Override
    public void dispose() {
        
        /** Clears the study reports **/
        ReportInstanceFactory.resetStudyReports(itsStudySynopsis.getStudyInstanceUid(),
                itsStudySynopsis.getPatientId(), itsStudySynopsis.getPtIdIssuer(), itsStudySynopsis.getAccessionNumber());
        // The cached ReportInstance for the study UID is removed and freed only when the client is
        // online and the study is not loaded from a file.
        if (PreferenceManager.getInstance().isOnline() && (itsStudyLocator == null || !itsStudyLocator.isFileURL())) {
            ReportInstance aSRManager = ReportInstanceFactory.remove(itsStudySynopsis.getStudyInstanceUid());
            if (aSRManager != null) {
                aSRManager.freeInstance();
            }
        }
        
        removeKeyListener(dialogKeyListener);
        dialogKeyListener = null;
        itsPatientInfoPanel = null;
        itsMasterPatientId = null;
        itsMasterPtIDIssuer = null;
        itsPatientInfoPanel = null;
        itsStudyLocator = null;
        itsStudySynopsis = null;
        if(itsStudyInformationContainer !=null){
            itsStudyInformationContainer.dispose();
            itsStudyInformationContainer = null;
        }
        if(itsReportViewerContainer != null){
            itsReportViewerContainer.dispose();
            itsReportViewerContainer = null;
        }
        if(itsReportService != null){
            itsReportService.dispose();
            itsReportService = null;
        }
        this.setAlwaysOnTop(false);
        saveBounds();
        setPersistBounds(!isWindowBoundsToSave);
        itsCurrentReportViewerDialog =  null;
        super.dispose();
    }
    	
    /**
     * @brief remove ReportViewer Content
     */
    public static void removeReportViewer(){
        if(itsCurrentReportViewerDialog != null){
            itsCurrentReportViewerDialog.dispose();
        } 
    }

    /**
     * Writes the current bounds as "x,y,width,height", e.g. "200,20,1470,980", in the format
     * getSavedBounds parses.
     */
    private void saveBounds() {
    	Preferences aPreferences = Preferences.userNodeForPackage(ReportViewerDialog.class);
    	final Rectangle aBounds = this.getBounds();
        if (isWindowBoundsToSave && aBounds != null){
        	String aPreferenceString = ""; 
        	String boundsString = aBounds.x + "," +
			            		aBounds.y + "," +
			            		aBounds.width + "," +
			            		aBounds.height;
    		if(itsNewWindowOption){
    			aPreferenceString = DOCUMENT_VIEWER_REPORT_BOUNDS;
    		}
    		else{
    			aPreferenceString = DOCUMENT_VIEWER_BOUNDS;
    		}
            aPreferences.put(aPreferenceString, boundsString);
        }
    }
    
	/**
	 * Offsets the current position by (200, 20) and sizes the dialog to the screen minus 450 by
	 * 100. For a 1920x1080 screen and a dialog at 0,0 this gives bounds 200,20,1470,980.
	 */
	private void setBounds() {
		//getting coordinate and dimension (w x h) of dialog
		final Dimension dim = getToolkit().getScreenSize();
		final Rectangle aBounds = this.getBounds();
		aBounds.getX();
		double aY = aBounds.getMinY();
		double aX = aBounds.getMinX();;
		this.setBounds((int) aX + 200, (int) aY + 20, dim.width - 450, dim.height - 100);
	}

    // disable always on top
    @Override
    public void handleDialogClick(boolean isSynthDlgSelected){
        setAlwaysOnTop(false);
        if(!isSynthDlgSelected){
            KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow().toFront();
        }
    }
    
}
