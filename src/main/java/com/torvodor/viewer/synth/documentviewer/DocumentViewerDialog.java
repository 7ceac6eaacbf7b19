/*
 * Builds a dialog that shows the order, report or shared-comment view for one patient and study,
 * filling its header fields from whichever source the caller's arguments allow. The constructor
 * resolves patient and study fields from one of three places: an order lookup when no study UID is
 * given, the PDE service client when online with a non-file server URL, or a locally loaded study.
 * It may then fetch the full Patient record and hands everything to initialize, which lays out a
 * GridBag of header panels plus either a tabbed pane or a single OrderPanel. Window bounds are
 * kept in java.util.prefs per viewer kind; loadPreference reads them when the dialog is built and
 * saveBounds writes them in dispose. dispose also unregisters the viewer from
 * DocumentViewerManager, and an alwaysOnTop property listener attaches an application-wide mouse
 * listener that raises or lowers the dialog as the user clicks elsewhere.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.Patient;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.remote.client.StudyInfo;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.ui.StudyQueryResultTable;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.SynthDialogAlwaysOnTopHack;
import com.torvodor.viewer.synth.ui.ToggleTabbedPane;
import com.torvodor.viewer.synth.ui.common.GradientStudyInfoPanel;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.viewer.util.WindowUtils;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.model.NonImageModel;
import com.zennerel.performance.PerformanceMetrics;
import com.zennerel.util.PatientIDPair;
import com.zennerel.workflow.LoadExamUtils;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Escape handling comes both from this class's own KeyListener methods and from anonymous
 * listeners added during construction; every path ends in doDispose and so runs the full dispose
 * cleanup.
 */
public class DocumentViewerDialog extends SynthDialogAlwaysOnTopHack implements KeyListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Preference keys live under this package's user node. The order and report keys are the class
	 * name followed directly by "Order.Bounds" or "Report.Bounds" and are used when
	 * itsNewWindowOption is set; the ".Bounds" key is used otherwise. getSavedBounds and
	 * saveBounds use the same selection, so a read finds what the last write stored.
	 */
	private static final String DOCUMENT_VIEWER_ORDER_BOUNDS = DocumentViewerDialog.class.getName() + "Order.Bounds";
	private static final String DOCUMENT_VIEWER_REPORT_BOUNDS = DocumentViewerDialog.class.getName() + "Report.Bounds";
	private static final String DOCUMENT_VIEWER_BOUNDS = DocumentViewerDialog.class.getName() + ".Bounds";
	/**
	 * Values of itsViewerOption. DOCUMENT_NOTES is rendered with an OrderPanel but gets its own
	 * row layout and a print/close action panel.
	 */
	public static final int DOCUMENT_ORDER = 0;
	public static final int DOCUMENT_REPORT = 1;
	public static final int DOCUMENT_NOTES = 2;
	private JButton itsCloseButton;
	public static final int SHARED_COMMENT_MAX_LENGTH = 2048;
	/**
	 * The limit is concatenated into the text, so the message ends "allowed is 2048."
	 */
	public static final String SHARED_COMMENT_EXCEED_MAX_LENGTH_ERROR_MESSAGE = "The comment you have entered is too long. The maximum number of characters allowed is " + SHARED_COMMENT_MAX_LENGTH + ".";

	private OrderPanel itsOrderPanel;
	private JTabbedPane itsDocumentViewerTabbedPane;
	private AdditionalPatientInfoPanel itsAdditionalPatientInfoPanel;
	private String itsPatientDob;
	private String itsPatientId;
	private String itsPtIDIssuer;
	/**
	 * Master IDs are replaced in setTitle, first from MasterIDManager's immediate answer and again
	 * when its callback fires; they appear in the title only when master-ID display is enabled.
	 */
	private String itsMasterPatientId = "...";
	private String itsMasterPtIDIssuer = "...";
	private String itsPatientName;
	private String itsPatientSex;
	private String itsPatientAge;
	private String itsModality;
	private String itsStudyDate;
	private String itsStudyDescription;
	private String itsInstitutionName;
	private String itsStationName;
	private String itsReferringPhysician;
	private String itsAccession;
	private String itsStudyTime;
	private String itsStudyInstanceUid;
	/**
	 * Used as the DocumentViewerManager key in dispose when the study UID is null or empty.
	 */
	private String itsScheduledOrderStudyInstanceUID;
	private String itsServerUrl;
	private StudyLocator itsStudyLocator;
	private static final Logger itsLogger = Logger.getLogger(DocumentViewerDialog.class);
	private PreferenceManager itsPreferenceManager;
	private int itsOrderSize;
	/**
	 * Set to true in the constructor. initialize, getSavedBounds, saveBounds and setTitle all
	 * branch on it.
	 */
	private boolean itsNewWindowOption;
	private StudyManager itsStudyManger;
	/**
	 * Gates saveBounds; dispose also passes its negation to setPersistBounds.
	 */
	private boolean isWindowBoundsToSave = true;
	private int itsViewerOption;	
	/**
	 * Orders supplied by the caller. When non-null, getOrderSize counts this list instead of
	 * querying the order service.
	 */
	private List<SrvReq> itsListOfOrderDetails = null; 
		
		/**
		 * A failure in any lookup is logged and reported in a message dialog, and the constructor
		 * returns early without building the layout. Patient ID and accession passed in may be
		 * replaced by values from the server or the local study.
		 */
		public DocumentViewerDialog(JFrame parent, String theStudyInstanceUID, 
				String thePatientId, String thePtIdIssuer, String theAccession,
				StudyLocator theStudyLocator, int theViewerOption, 
				StudyManager theStudyManager, boolean theSpecialViewer, 
				List <SrvReq> aListOfOrderDetails, boolean isLocalStudy) {
			try {
				Patient thePatient = null;
				itsStudyLocator=theStudyLocator;
				itsViewerOption = theViewerOption;
				itsListOfOrderDetails = aListOfOrderDetails;
				
				// These labels stay when no lookup below replaces them, for example when an empty
				// UID, a patient ID and an accession are supplied without a locator.
				itsPatientDob="DOB: unknown";
				itsPatientName="Patient Name: unknown";
				itsPatientSex=ClientDisplayUtils.getLabel("Management.Patient.Sex")+" unknown";
				itsStudyInstanceUid="SUID: unknown";
				itsModality="Modality: unknown";
				itsStudyDate="Date: unknown";
				itsStudyDescription="Desc: unknown";
				itsStudyTime="Time: unknown";
				
				// Explicit IDs are taken only as a pair. If either is null, both come from the
				// locator, and with no locator both stay null.
				if (thePatientId!=null && theAccession!=null){
					itsPatientId=thePatientId;
					itsAccession=theAccession;
				}
				else if(theStudyLocator!=null){
					itsAccession=theStudyLocator.getAccessionNumber();
					itsPatientId=theStudyLocator.getPatientID();
				}
				// An explicit issuer wins unless it is null and a locator exists to supply one.
				if (thePtIdIssuer == null && theStudyLocator != null) {
					itsPtIDIssuer = theStudyLocator.getPtIdIssuer();
				} else {
					itsPtIDIssuer = thePtIdIssuer;
				}
				itsPreferenceManager=PreferenceManager.getInstance();
				itsNewWindowOption = true;
				// A null server URL turns off every web-service lookup that is gated on it below.
				itsServerUrl = (theStudyLocator == null) ? null : theStudyLocator.getServerURL();
				try {
					if (StringUtils.isNullOrEmpty(theStudyInstanceUID) 
							&& theStudyLocator != null) {
						// Scheduled order without a study: key it by patient, issuer and accession
						itsStudyInstanceUid = theStudyInstanceUID;
						// Concatenated without separators: patient "P1", issuer "IS" and accession
						// "A9" give "P1ISA9". dispose falls back to this key because the UID stays
						// null or empty on this path.
						itsScheduledOrderStudyInstanceUID = theStudyLocator.getPatientID()
											+ theStudyLocator.getPtIdIssuer() + theStudyLocator.getAccessionNumber();
						itsNewWindowOption = true;
						itsLogger.info("DocumentViewerDialog: loading of Order without StudyInstanceUID");
						OrderQueryServiceClient anOrderClient = WebServiceClientCache
								.getInstance().getOrderQueryServiceClient(
										itsServerUrl);
						// Without an order client there is no source for header data, so
						// construction stops before any layout.
						if (anOrderClient == null) {
							itsLogger
									.error("DocumentViewerDialog: invalid path, expecting only an order or report");
							return;
						}
						// The lookup uses the resolved ID, issuer and accession, and the issuer
						// returned by the order service then replaces the local one.
						OrderExamInfo anOrderExamInfo = anOrderClient.getExamInfoForOrder(
								itsPatientId, itsPtIDIssuer, itsAccession);
						itsPatientName = anOrderExamInfo.getPatientName();
						itsPtIDIssuer = anOrderExamInfo.getPtIDIssuer();
						itsPatientSex = anOrderExamInfo.getPatientSex();
						// The birth date is passed through UIUtilities.formatDate with DATE_FORMAT
						// and the pattern yyyyMMdd.
						itsPatientDob = UIUtilities.formatDate(anOrderExamInfo.getPatientDob(),
								UIUtilities.DATE_FORMAT, "yyyyMMdd");
						itsModality = anOrderExamInfo.getModality();
						// Nulls become empty strings so that makeTitle's string concatenation does
						// not print "null".
						itsModality = itsModality == null ? "" : itsModality;
						itsStudyDescription = anOrderExamInfo.getDescription();
						itsStudyDescription = itsStudyDescription == null ? "" : itsStudyDescription;
						// Date and time both come from the one order timestamp. A missing
						// timestamp leaves both as empty strings.
						itsStudyDate = anOrderExamInfo.getDateTime() != null ? UIUtilities
								.formatDate(anOrderExamInfo.getDateTime()
										.toGregorianCalendar().getTime()) : "";
						itsStudyTime = anOrderExamInfo.getDateTime() != null ? UIUtilities
								.formatTime(anOrderExamInfo.getDateTime()
										.toGregorianCalendar().getTime()) : "";
					} else if (!theStudyInstanceUID.equals("")) {
						// Debug timing: the nanosecond difference times 1e-6 gives milliseconds,
						// so 2,500,000 ns is logged as 2.5ms.
						long startTime = System.nanoTime();
						// itsServerUrl is non-null only when a locator was supplied, so once that
						// test passes the isFileURL call has a locator to work on.
						if (PreferenceManager.getInstance().isOnline() && 
								itsServerUrl != null && !itsStudyLocator.isFileURL()) {
							PDEServiceClient aClient = WebServiceClientCache
									.getInstance().getPDEServiceClient(itsServerUrl);
							// Every header field is overwritten from the server record, including
							// patient ID, issuer and accession.
							StudyInfo study = aClient.getStudy(theStudyInstanceUID);
							itsPatientDob = study.getPatientDob();
							itsPatientId = study.getPatientId();
							itsPtIDIssuer = study.getPtIdIssuer();
							itsPatientName = study.getPatientName();
							itsPatientSex = study.getPatientSex();
							itsPatientAge = study.getPatientAge();
							itsStudyInstanceUid = theStudyInstanceUID;
							itsModality = study.getModality();
							itsStudyDate = study.getStudyDate();
							itsStudyDescription = study.getStudyDescription();
							itsAccession = study.getAccession();
							itsStudyTime = study.getStudyTime();
							itsStationName = study.getStationName();
							itsReferringPhysician = study.getReferPhysician();
							itsInstitutionName = study.getInstitution();
						} else if (theStudyLocator != null){
							// The fully qualified name separates the local study model from the
							// remote StudyInfo imported above. A null result, or one with a null
							// study, leaves the default labels in place.
							com.torvodor.study.model.StudyInfo studyInfo = 
									LoadExamUtils.loadLocalStudyInfo(theStudyLocator, theStudyInstanceUID);
							if (studyInfo != null) {
								Study study = studyInfo.getStudy();
								if (study != null) {
									itsPatientDob = study.getPatientBirthDate();
									itsPatientId = study.getPatientID();
									itsPtIDIssuer = study.getPtIDIssuer();
									itsPatientName = study.getPatientName();
									itsPatientSex = study.getPatientSex();
									itsPatientAge = study.getPatientAge();
									itsStudyInstanceUid = theStudyInstanceUID;
									itsModality = study.getModality();
									itsStudyDate = study.getStudyDate();
									itsStudyDescription = study.getStudyDescription();
									itsAccession = study.getAccessionNumber();
									itsStudyTime = study.getStudyTime();
									itsStationName = study.getStationName();
									itsReferringPhysician = study.getReferPhysician();
									itsInstitutionName = study.getInstitution();
								}
							}
						} else {
							itsLogger.info("Study locator is null when getting study info");
						}
						itsLogger.debug("Time taken to get the study info using PDE Service client "
								+ (System.nanoTime() - startTime) * (1.0E-6) + "ms");
					} else if (itsPatientId!=null && itsAccession!=null){
						
					} else {
						// Reached when the UID is empty, there is no locator, and the patient ID
						// or accession is missing.
						itsLogger.error("DocumentViewerDialog: invalid path, expecting a study instance UID");
						return;
					}
				} catch (Exception e) {
					// Any exception during the lookups aborts construction after the error dialog
					// is shown.
					itsLogger.error("DocumentViewerDialog: unknown exception", e);
					SynthDialog.showMessageDialogInEventThread("Error while creating Document Viewer","Document Viewer Exception",JOptionPane.OK_OPTION, true);
					return;
				}
				// The Patient record feeds only the additional-info panel, which initialize shows
				// only for DOCUMENT_ORDER.
				if (PreferenceManager.getInstance().isOnline() && itsServerUrl != null 
						&& !itsStudyLocator.isFileURL()) {
					OrderQueryServiceClient anOrderClient = 
							WebServiceClientCache.getInstance().getOrderQueryServiceClient(itsServerUrl);
					thePatient = anOrderClient.getPatient(itsPatientId, itsPtIDIssuer);
					// These getters run only when debug logging is enabled.
					if (itsLogger.isDebugEnabled()) {
						String theAddress = thePatient.getAddress();
						String thePatientConfidentiality = thePatient.getConfidentiality();
						Integer thePregStatus = thePatient.getPregstatus();
						String thePatientAdmitState = thePatient.getPatientadmitstate();
						itsLogger.debug(" theAddress = " + theAddress);
						itsLogger.debug(" thePatientConfidentiality = " + thePatientConfidentiality);
						itsLogger.debug(" thePregStatus = " + thePregStatus);
						itsLogger.debug(" thePatientAdmitState = " + thePatientAdmitState);
					}
				}
				// Must be assigned before initialize, which passes it into OrderPanel.
				itsStudyManger = theStudyManager;
				// initialize already calls setBounds and loadPreference. The calls below run them
				// again once layout is done, and the saved bounds are applied last.
				initialize(theViewerOption, itsNewWindowOption, theSpecialViewer, itsListOfOrderDetails,
						thePatient, isLocalStudy);
				setBounds();
				this.addKeyListener(new KeyListener(){
					public void keyTyped(KeyEvent theE) {
					}
						
					public void keyReleased(KeyEvent theE) {
					}
					public void keyPressed(KeyEvent theE) {
						int key = theE.getKeyCode(); 
						if (key == KeyEvent.VK_ESCAPE) { 
							doDispose();

						}
					}
					
				});
				// Runs after setBounds so that valid saved bounds override the screen-derived
				// default size.
				this.loadPreference();
			} catch (Exception theException) {
				itsLogger.error("DocumentViewerDialog: " + theException.getMessage(), theException);
				SynthDialog.showMessageDialogInEventThread("Error while creating Document Viewer","Document Viewer Exception",JOptionPane.OK_OPTION, true);
				return;
			}
		}
		
		/**
		 * Load the preference
		 */
		private void loadPreference() {
			// Apply the saved bounds only if they are still valid
			Rectangle aSavedBounds = getSavedBounds();
			// getValidBounds adjusts the saved rectangle before the minimum-size check.
			Rectangle aValidateBounds = null;
			if (aSavedBounds != null) {
				aValidateBounds = getValidBounds(aSavedBounds);
			}
			// A saved rectangle smaller than the minimum size is rejected. For example, 300x200
			// against the notes and order minimum of 352x600 falls back to the default placement.
			if ((aValidateBounds == null)
					|| (aValidateBounds.width < getMinimumSize().width)
					|| (aValidateBounds.height < getMinimumSize().height)) {
				setValidLocation(false);
			} else {
				setValidLocation(true);
				setBounds(aValidateBounds);
			}
		}
		
		/**
		 * Retrieve the saved bounds for this dialog.
		 *
		 * @return Returns the saved bounds
		 */
		private Rectangle getSavedBounds() {
			// Bounds are stored as "x,y,width,height". With itsNewWindowOption set, only the order
			// and report options select a specific key; other options fall through the switch
			// without one.
			Preferences aPreferences = Preferences.userNodeForPackage(DocumentViewerDialog.class);
			String aPreferenceString = "";
			if(this.itsNewWindowOption) {
				switch (itsViewerOption) {
					case DOCUMENT_ORDER:
						aPreferenceString = DOCUMENT_VIEWER_ORDER_BOUNDS;
						break;
					case DOCUMENT_REPORT:
						aPreferenceString = DOCUMENT_VIEWER_REPORT_BOUNDS;
						break;
					default:
				}
			} else {
					aPreferenceString = DOCUMENT_VIEWER_BOUNDS;
			}
			String aBoundsString = aPreferences.get(aPreferenceString, null);
			if (aBoundsString != null) {
				// "200,20,1470,980" parses to Rectangle(200, 20, 1470, 980). A string that does
				// not split into exactly four parts gives null.
				String[] aStringArray = aBoundsString.split(",");
				if (aStringArray.length == 4) {
					try {
						int anX = Integer.parseInt(aStringArray[0]);
						int aY = Integer.parseInt(aStringArray[1]);
						int aWidth = Integer.parseInt(aStringArray[2]);
						int aHeight = Integer.parseInt(aStringArray[3]);
						// Only the origin is tested against the width and height of the union of
						// all screens. With a 3840x1080 union, a saved x of 4000 is discarded,
						// while negative coordinates pass this test.
						Rectangle aVirtualMultiScreenBounds =
								WindowUtils.getUnionBoundsForMultiScreen();
						Dimension screen = new Dimension(aVirtualMultiScreenBounds.width,
								aVirtualMultiScreenBounds.height);
						if (anX >= screen.width || aY >= screen.height) {
							itsLogger.warn("Saved bounds now outside of visible - resetting to "
									+ "default.  Saved were x: " + anX + " y: " + aY);
							return null;
						} else {
							return new Rectangle(anX, aY, aWidth, aHeight);
						}
					} catch (NumberFormatException anException) {
						// Malformed numbers are treated the same as having no saved bounds.
						itsLogger.error("Failed to get the saved window bounds.", anException);
						return null;
					}
				}
			}
			return null;
		}
		
		/**
		 * Lays out the content pane on a GridBag. Row 0 holds the patient header. The optional
		 * additional-info panel goes in row 1, and the documents go in the weighted row. The notes
		 * viewer also gets an action panel. The method ends by registering the alwaysOnTop
		 * listener and applying saved bounds.
		 */
		private void initialize(int theViewerOption, boolean theNewWindowOption, boolean theSpecialViewer, List<SrvReq> theListOfOrderDetails,Patient thePatient, boolean isLocalStudy) {
			
			GridBagLayout thisLayout = new GridBagLayout();
			if(theViewerOption == DocumentViewerDialog.DOCUMENT_NOTES) {
				// Only one row has non-zero weight, so extra height goes to the document row. The
				// notes layout has one header row fewer than the others.
				thisLayout.rowWeights = new double[] {0.0, 0.1, 0.0};
				thisLayout.rowHeights = new int[] {39, 756, 1};
			} else {
				thisLayout.rowWeights = new double[] {0.0, 0.0, 0.1, 0.0};
				thisLayout.rowHeights = new int[] {39, 39, 756, 7};
			}
			// Only the middle column has weight, so it absorbs horizontal resizing while the 200
			// and 134 pixel side columns stay fixed.
			thisLayout.columnWeights = new double[] {0.0, 0.1, 0.0};
			thisLayout.columnWidths = new int[] {200, 20, 134};
			getContentPane().setLayout(thisLayout);
			// These flags choose the document row, its height and the header insets below.
			// displayAdditionalPatientInfo becomes true only in the single-panel order branch when
			// a Patient was fetched.
			boolean addStudyInfo = false;
			boolean displayAdditionalPatientInfo = false;
			PatientInformationPanel itsPatientInfoPanel = new PatientInformationPanel(itsPatientName,itsPatientId,itsPtIDIssuer,itsPatientDob,itsPatientSex,itsPatientAge,itsStudyDate);
			// The additional-info panel exists only for the order viewer with a fetched Patient;
			// row 1 is reserved for it further down.
			if(theViewerOption == DOCUMENT_ORDER && null != thePatient){
				itsAdditionalPatientInfoPanel = new AdditionalPatientInfoPanel(thePatient);
			}
			GradientStudyInfoPanel itsStudyInfoPanel = new GradientStudyInfoPanel(itsStudyDate, itsStudyTime,itsAccession,itsStudyDescription);
			// The tabbed layout is used only when the dialog is neither a new window nor a special
			// viewer.
			if (!theNewWindowOption && !theSpecialViewer) {
				LookAndFeelManager.setSynthLookAndFeel();
				// The reports are fetched here only to count them for the tab and window titles.
				List<NonImageModel> aReports = ReportInstanceFactory.getStudyReports( itsPatientId,  itsPtIDIssuer, itsAccession, itsStudyInstanceUid, isLocalStudy);
				itsDocumentViewerTabbedPane = new ToggleTabbedPane(SwingConstants.TOP);
				int itsReportSize = aReports.size(); 
				// The tabbed pane spans all three columns in row 1.
				getContentPane().add(itsDocumentViewerTabbedPane, new GridBagConstraints(0, 1, 3, 1,
						0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
						new Insets(2, 10, 2, 10), 0, 0));
				
				if (!itsNewWindowOption) {
					getContentPane().add(getCloseButton(), new GridBagConstraints(2, 2, 1, 1,
							0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
							new Insets(3, 10, 3, 15), 0, 0));
				}
				
				// File-URL studies get no order tab; setTitle(int, int) matches this by placing
				// the report tab title at position 0.
				if (!itsStudyLocator.isFileURL()) {
					// getOrderSize prefers the preloaded list and queries the server only when
					// that list is null.
					itsOrderSize = getOrderSize(theListOfOrderDetails);
					itsDocumentViewerTabbedPane.addTab("Order", null, itsOrderPanel, null);
					itsOrderPanel = new OrderPanel(itsStudyManger, itsPatientInfoPanel,itsAdditionalPatientInfoPanel,itsStudyInfoPanel,itsModality,
							itsStudyInstanceUid, itsInstitutionName, 
							itsStationName, itsReferringPhysician, itsServerUrl, itsStudyLocator, theNewWindowOption, 
							theSpecialViewer, theViewerOption);
					itsDocumentViewerTabbedPane.addTab("Order", null, itsOrderPanel, null);
				}
				setTitle(itsOrderSize,itsReportSize);
				this.setMinimumSize(new Dimension(352,278));
			} else {
				// Single-panel layout. Only the order case, reached directly or through
				// DOCUMENT_NOTES, replaces the empty JPanel; DOCUMENT_REPORT keeps it.
				JPanel aPanel = new JPanel();
				// The comments viewer is built on the order panel
				int aViewerOption = theViewerOption;
				if (theViewerOption == DocumentViewerDialog.DOCUMENT_NOTES) {
					aViewerOption = DOCUMENT_ORDER;
				}
				switch (aViewerOption) {
				case DOCUMENT_ORDER:
					// OrderPanel receives the original theViewerOption, so it can still tell the
					// notes viewer from the order viewer.
					itsOrderPanel = new OrderPanel(itsStudyManger, itsPatientInfoPanel,itsAdditionalPatientInfoPanel,itsStudyInfoPanel,itsModality,
							itsStudyInstanceUid, itsInstitutionName, 
							itsStationName, itsReferringPhysician, itsServerUrl, itsStudyLocator, theNewWindowOption, 
							theSpecialViewer, theViewerOption);	
					aPanel = itsOrderPanel;
					// In setTitle's non-new-window branch, only a count above 1 adds a plural, so
					// passing at most 1 keeps the singular "Order".
					itsOrderSize = StudyManager.getPatientOrders(itsPatientId, itsPtIDIssuer, itsAccession, itsServerUrl).size();
					if (theViewerOption == DocumentViewerDialog.DOCUMENT_NOTES) {
						setTitle("Comments",0);
					} else {
						setTitle("Order",itsOrderSize>0?1:0);									
						// This runs before the property listener is registered further down, which
						// is why that code delivers the alwaysOnTop event by hand.
						this.setAlwaysOnTop(true);										
					}
					this.setMinimumSize(new Dimension(352,600));
					if (thePatient != null){
						displayAdditionalPatientInfo = true;
					}
				break;
				default:
				break;
				}
				GridBagConstraints aGridBagConstraints = null;
				if (theViewerOption == DocumentViewerDialog.DOCUMENT_NOTES) {
					// The notes viewer puts the panel at row 1. Otherwise, with a fetched Patient
					// the panel sits at row 2 with height 1 below the additional-info panel;
					// without one it sits at row 1 with height 2.
					aGridBagConstraints = new GridBagConstraints(0, 1, 3, 
							(addStudyInfo || displayAdditionalPatientInfo)?1:2,
							0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
							new Insets(2, 10, 2, 10), 0, 0);
				} else {
					aGridBagConstraints = new GridBagConstraints(0, (addStudyInfo || displayAdditionalPatientInfo)?2:1, 3,
							(addStudyInfo || displayAdditionalPatientInfo)?1:2,
							0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,							
							new Insets(2, 10, 2, 10), 0, 0);
				}
				getContentPane().add(aPanel, aGridBagConstraints);
				// Records when the viewer was built, only when the application was started with
				// the automationMode argument.
				if (ViewerApplication.isArgumentPresent("automationMode")) {
					PerformanceMetrics.getInstance().addDocumentViewerTiming(itsStudyInstanceUid,
							System.currentTimeMillis());
				}
			}		
			// Preferred, minimum and maximum are all 600x50, so GridBag keeps the header at that
			// size.
			Dimension infoPanelDim = new Dimension(600, 50);
			itsPatientInfoPanel.setPreferredSize(infoPanelDim);
			itsPatientInfoPanel.setMaximumSize(infoPanelDim);
			itsPatientInfoPanel.setMinimumSize(infoPanelDim);
			// The bottom inset shrinks to 1 when another panel sits directly beneath the header,
			// and is 5 otherwise.
			getContentPane().add(itsPatientInfoPanel, new GridBagConstraints(0, 0, 3, 1, 
					0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,  
					new Insets(10, 10, (addStudyInfo||displayAdditionalPatientInfo)?1:5, 10), 0, 0));
			if(theViewerOption == DOCUMENT_ORDER && null != thePatient){
				getContentPane().add(itsAdditionalPatientInfoPanel, new GridBagConstraints(0, 1, 3, 1,
						0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,  
						new Insets(1, 10, 10, 10), 0, 0));
			}
			if (addStudyInfo) {
				// A new instance replaces the one created earlier, which was passed to OrderPanel.
				itsStudyInfoPanel = new GradientStudyInfoPanel(itsStudyDate, itsStudyTime,itsAccession,itsStudyDescription);
				itsStudyInfoPanel.setPreferredSize(infoPanelDim);
				itsStudyInfoPanel.setMaximumSize(infoPanelDim);
				itsStudyInfoPanel.setMinimumSize(infoPanelDim);
				getContentPane().add(itsStudyInfoPanel, new GridBagConstraints(0, 1, 3, 1,
					0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,  
					new Insets(1, 30, 10, 10), 0, 0));
			}
			
			// Print and close buttons for the comments viewer
			if (theViewerOption == DocumentViewerDialog.DOCUMENT_NOTES) {
				// Row 4 and width 5 lie beyond the declared arrays; GridBagLayout adds those rows
				// and columns with default sizes.
				getContentPane().add( createActionPanel(), new GridBagConstraints(0, 4, 5, 1, 
						0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
						new Insets(1, 10, 10, 10), 0, 0));
						}					
			setBounds();
						
			// Links alwaysOnTop changes to adding and removing the application-wide mouse
			// listener.
			DocumentViewerPropertyChangeListener theDocumentViewerPropertyChangeListener = 
		    		new DocumentViewerPropertyChangeListener(this);
		    this.addPropertyChangeListener(theDocumentViewerPropertyChangeListener);
		    // setAlwaysOnTop may already have run before the listener existed, so the change event
		    // is delivered by hand to start mouse tracking.
		    if (this.isAlwaysOnTop()) {
		    	theDocumentViewerPropertyChangeListener.propertyChange(
		    			new PropertyChangeEvent(this, "alwaysOnTop", Boolean.FALSE, Boolean.TRUE));
		    }
		    this.addKeyListener(new KeyListener(){
				public void keyTyped(KeyEvent theE) {
				}
					
				public void keyReleased(KeyEvent theE) {
				}
				public void keyPressed(KeyEvent theE) {
					int key = theE.getKeyCode(); 
					if (key == KeyEvent.VK_ESCAPE) { 
						doDispose();

					}
				}
				
		    		
		    });
		    this.loadPreference();
		}
		
		/**
		 * Counts all orders for the patient and issuer; the accession does not narrow the server
		 * query.
		 */
		private int getOrderSize(List<SrvReq> thePreLoadedListOfOrders) {
			
			if (thePreLoadedListOfOrders != null) {
				return thePreLoadedListOfOrders.size();
			}
			OrderQueryServiceClient aOrderClient = 
					WebServiceClientCache.getInstance().getOrderQueryServiceClient(itsServerUrl);

			List<SrvReq> aOrders = 
					aOrderClient.getOrders(itsPatientId, itsPtIDIssuer);
			return aOrders.size();
		}
		
		/**
		 * In new-window mode the title is built at once from the immediate master-ID answer, and
		 * the callback rebuilds it when the asynchronous result arrives. Otherwise the count
		 * pluralises the label.
		 */
		public synchronized void setTitle(String theViewer, int theCount) {
			if (itsNewWindowOption) {
				if (MasterIDManager.getInstance().shouldDisplayMasterID()){
					// theViewer is reassigned in the else branch, so the lambda needs this
					// separate effectively final copy.
					String viewerStringFinal = theViewer;
					PatientIDPair sourcePair = new PatientIDPair(itsPatientId, itsPtIDIssuer);
					MasterIDFetchUICallback itsMasterIDCallback = new MasterIDFetchUICallback(pair -> {
						itsMasterPtIDIssuer  = pair.getIpid();
						itsMasterPatientId = pair.getPid();
						setTitle(makeTitle(viewerStringFinal));
					});
					PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair,itsMasterIDCallback);
					itsMasterPtIDIssuer = masterID.getIpid();
					itsMasterPatientId = masterID.getPid();
				}
				this.setTitle(makeTitle(theViewer));
			} else {
				// A count of 3 with "Order" gives "3Orders", producing "Document Viewer:
				// <formatted name>   (3Orders)".
				theViewer = theCount>1 ? 
						theCount+theViewer+"s" : theViewer;
				this.setTitle("Document Viewer: "+ClientDisplayUtils.formatDICOMPersonName(itsPatientName)
						+"   ("+theViewer+")");
			}
		}
		
		private String makeTitle(String theViewer){
			// Fields are joined with " | " as name, birth date, then optional local issuer and ID,
			// then optional master issuer and ID, then study date, time, accession, description
			// and modality.
			String title = theViewer + " Viewer: "
					+ ClientDisplayUtils.formatDICOMPersonName(itsPatientName) + " | "
					+ UIUtilities.formatDate(itsPatientDob);

			boolean shouldDisplayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
			boolean shouldDisplayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
			boolean shouldDisplayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();
					
			// The local-ID flag controls both the issuer and the ID, and a null issuer prints as
			// an empty segment.
			if (shouldDisplayLocalID) {
				title += " | "+(itsPtIDIssuer != null ? itsPtIDIssuer : "");
			}
			if (shouldDisplayLocalID) {
				title += " | "+itsPatientId;
			}					
			if (shouldDisplayMasterIPID) {
				title += " | "+(itsMasterPtIDIssuer != null ? itsMasterPtIDIssuer : "");
			}
			if (shouldDisplayMasterID) {
				title += " | "+itsMasterPatientId;
			}
			title += " | "+UIUtilities.formatDate(itsStudyDate) + " | "
					+UIUtilities.formatTime(itsStudyTime) + " | "
					+itsAccession + " | " + itsStudyDescription + " | " 
					+ itsModality;
			return title;
		}
		
		/**
		 * Tab positions follow the order of tab creation: the order tab is at 0 unless the study
		 * is a file URL, and the report title goes in the next position. With 2 orders and 3
		 * reports, the tabs read "Orders" and "Reports (3)", and the window title reads "Document
		 * Viewer: <name> (Orders, 3 Reports)".
		 */
		private void setTitle(int theOrderCount, int theReportCount) {
			String aOrderTitle = "Order";
			String aReportTitle = "Report";
			int thePosition = 0;
			if (!itsStudyLocator.isFileURL()) {
				if(theOrderCount > 1) {
					itsDocumentViewerTabbedPane.setTitleAt(thePosition, aOrderTitle+"s");
					aOrderTitle = aOrderTitle+"s";
					thePosition = thePosition + 1;
				} else {
					itsDocumentViewerTabbedPane.setTitleAt(thePosition, aOrderTitle);
					thePosition = thePosition + 1;
				}
			}
			if (theReportCount > 1) {
				itsDocumentViewerTabbedPane.setTitleAt(thePosition, aReportTitle+"s ("+theReportCount+")");
				aReportTitle = theReportCount + " "+aReportTitle+"s";
			} else {
				itsDocumentViewerTabbedPane.setTitleAt(thePosition, aReportTitle);
			}
			this.setTitle("Document Viewer: "+itsPatientName+" ("+aOrderTitle+", "+aReportTitle+")");
		}
		
		/**
		 * Returns 0 for a null or empty UID and when the fetch fails. A successful fetch returns
		 * at least 4: 2 comments give 4, 7 give 7.
		 */
		public int getCommentSize(String theStudyInstanceUid) {
			int aNoteCount;
			if (theStudyInstanceUid == null || theStudyInstanceUid.equals("")) {
				return 0;
			}
			try {
				double startTime = System.nanoTime();
				StudyCommentServiceClient aCommentClient = 
						WebServiceClientCache.getInstance().getStudyCommentServiceClient(itsServerUrl);
				List <SharedComment> allComments = aCommentClient.getAllComments(theStudyInstanceUid);
				aNoteCount = allComments.size();
				itsLogger.debug("Time taken to get the comment size" + (System.nanoTime() - startTime) *
						(1.0e-6) +"ms");
				if (aNoteCount < 4){
					aNoteCount = 4;
				}
			} catch (Exception theException) {
				aNoteCount = 0;
				// The Synth look and feel is set before the warning dialog is shown.
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(null,
						"Viewer not able to get the comments from server. ", "Warning",
						JOptionPane.WARNING_MESSAGE);
				itsLogger.error("Exception occurred while retrieving the Comments from Server.", theException);
				 
			}
			return aNoteCount;
		}
		
		private void doDispose() {
		    this.dispose();
		}
			
		/**
		 * Cleanup order: save notes preferences, detach comment-history listeners, and drop
		 * always-on-top. That last step fires the property listener, which removes the
		 * application-wide mouse listener. Bounds are saved before super.dispose, and the manager
		 * entry is removed under the UID or, for scheduled orders, the composite key.
		 */
		public void dispose(){
			
			if (itsViewerOption == DocumentViewerDialog.DOCUMENT_NOTES) {
				itsOrderPanel.savePreference();
			}
			if(itsOrderPanel != null){
				itsOrderPanel.getCommentHistoryPanel().removeListeners();
			}
			this.setAlwaysOnTop(false);
			saveBounds();
			String aKey = StringUtils.isNullOrEmpty(itsStudyInstanceUid)?
							itsScheduledOrderStudyInstanceUID : itsStudyInstanceUid;
			DocumentViewerManager.removeDocumentViewer(aKey, itsViewerOption, false);
			this.setPersistBounds(!isWindowBoundsToSave);
			super.dispose();
		}
		
		/**
		 * Save the current bounds of this dialog.
		 */
		private void saveBounds() {
			// Writes "x,y,width,height", so bounds (120, 80, 900, 700) become "120,80,900,700",
			// which getSavedBounds can parse. The key selection matches getSavedBounds.
			Preferences aPreferences = Preferences.userNodeForPackage(DocumentViewerDialog.class);
			Rectangle aBounds = this.getBounds();
			if (isWindowBoundsToSave && aBounds != null) {
				String aPreferenceString = "";
				String boundsString = aBounds.x + "," + aBounds.y+ "," +aBounds.width + "," + aBounds.height;
				if(this.itsNewWindowOption) {
					
					switch (itsViewerOption) {
					case DOCUMENT_ORDER:
						aPreferenceString = DOCUMENT_VIEWER_ORDER_BOUNDS;
						break;
					case DOCUMENT_REPORT:
						aPreferenceString = DOCUMENT_VIEWER_REPORT_BOUNDS;
						break;
					default:
					}
					
				} else {
					aPreferenceString = DOCUMENT_VIEWER_BOUNDS;
				}
				aPreferences.put(aPreferenceString, boundsString);
			}
		}
		
		public boolean isWindowBoundsToSave(){
			return this.isWindowBoundsToSave;
		}
		public PreferenceManager getPreferenceManager() {
			return itsPreferenceManager;
		}
		public void setPreferenceManager(PreferenceManager thePreferenceManager) {
			itsPreferenceManager = thePreferenceManager;
		}
		/**
		 * Offsets the current origin by (200, 20) and sizes the dialog to the screen minus 450 by
		 * 100. On a 1920x1080 screen with the dialog at 0,0 this gives (200, 20, 1470, 980).
		 */
		private void setBounds() {
				Dimension dim = this.getToolkit().getScreenSize();
				Rectangle aBounds = this.getBounds();
				double aY = aBounds.getMinY();
				double aX = aBounds.getMinX();
				this.setBounds((int) aX + 200 ,(int) aY + 20 ,dim.width -450, dim.height - 100);
		}
		
		public StudyLocator getStudyLocator() {
			return this.itsStudyLocator;
		}
		
		public void setStudyLocator(StudyLocator theStudyLocator) {
			this.itsStudyLocator = theStudyLocator;
		}
		
		public String getStudyInstanceUID() {
			return itsStudyInstanceUid;
		}
		
		/**
		 * Only the tabbed layout creates the pane; in the single-panel layout this does nothing.
		 */
		public void setSelectedIndex(int theOption) {
			if(itsDocumentViewerTabbedPane != null) {
				itsDocumentViewerTabbedPane.setSelectedIndex(theOption);
			}
		}
		
		public void keyPressed(KeyEvent theE) {
			int key = theE.getKeyCode(); 
			if (key == KeyEvent.VK_ESCAPE) { 
				doDispose();

			}
		}
		
		public void keyReleased(KeyEvent theE) {
		}
		
		public void keyTyped(KeyEvent theE) {
		}
		
		/**
		 * Created once and added only in the tabbed layout when itsNewWindowOption is false.
		 * createActionPanel assigns its own button to the same field.
		 */
		private JButton getCloseButton() {
			if (itsCloseButton == null) {
				itsCloseButton = new JButton();
				itsCloseButton.setText("CLOSE");
				itsCloseButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent theE) {
						DocumentViewerDialog.this.dispose();
					}
				});
			}
			return itsCloseButton;
		}
		
		/**
		 * Installed application-wide for mouse events only while the dialog is always on top.
		 */
		public class DocumentViewerAWTEventListener implements AWTEventListener {
			private DocumentViewerDialog itsDocumentViewerDialog;
			
			DocumentViewerAWTEventListener(DocumentViewerDialog theDocumentViewerDialog) {
			      itsDocumentViewerDialog = theDocumentViewerDialog;
			}
			
			public void eventDispatched(AWTEvent theEvent) {
				// A click counts as inside when it comes from any DocumentViewerDialog, or from a
				// component whose top-level window is one, not only this instance.
				Object theSource = theEvent.getSource();
		        boolean isDocumentViewerSelected = false;
		        if (isDocumentViewerSelected == false) {
		          if (theSource instanceof DocumentViewerDialog) {
		            isDocumentViewerSelected = true;
		          } else if (theSource instanceof JComponent) {
		            Container theTopLevelSource = ((JComponent) theSource).getTopLevelAncestor();
		            isDocumentViewerSelected = theTopLevelSource instanceof DocumentViewerDialog;
		          }
		        }
		        // Activity in a study result table raises this dialog. A mouse release outside any
		        // document viewer drops always-on-top, which fires the property listener and
		        // removes this listener, so tracking stops until always-on-top is set again.
		        if(theSource instanceof StudyQueryResultTable ) {
		        	itsDocumentViewerDialog.setAlwaysOnTop(true);
					itsDocumentViewerDialog.toFront();
					
		        } else if(isDocumentViewerSelected == false  && theEvent.getID() == MouseEvent.MOUSE_RELEASED) {
		        	itsDocumentViewerDialog.setAlwaysOnTop(false);
					itsDocumentViewerDialog.toBack();
		        } 
			}
			
		}
		
		public class DocumentViewerPropertyChangeListener implements PropertyChangeListener{
			private DocumentViewerDialog itsDocumentViewerDialog;
			/**
			 * Keeps the instance it registered so that removeAWTEventListener can be given that
			 * same object.
			 */
			private DocumentViewerAWTEventListener itsDocumentViewerAWTEventListener;
			
		    DocumentViewerPropertyChangeListener(DocumentViewerDialog theDocumentViewerDialog) {
		    	itsDocumentViewerDialog = theDocumentViewerDialog;
		    }
		      
		    
		    public void propertyChange(PropertyChangeEvent theEvent){
				String theProperty = theEvent.getPropertyName();
				// The property name is compared case-insensitively, and only Boolean values are
				// acted on. True registers a new mouse listener; false removes the last one
				// registered.
				if ("alwaysOnTop".equalsIgnoreCase(theProperty) && theEvent.getNewValue() instanceof Boolean) {
					boolean isAlwaysOnTop = ((Boolean) theEvent.getNewValue()).booleanValue();
					if (isAlwaysOnTop == true) {
						itsDocumentViewerAWTEventListener = 
								new DocumentViewerAWTEventListener(itsDocumentViewerDialog);
						Toolkit.getDefaultToolkit().addAWTEventListener(itsDocumentViewerAWTEventListener, 
								(AWTEvent.MOUSE_EVENT_MASK));
					} else {
						Toolkit.getDefaultToolkit().removeAWTEventListener(
								itsDocumentViewerAWTEventListener);
					}

				}
		    }
		}
		/**
		 * Print and close buttons for the notes viewer, right-aligned. Printing needs
		 * itsOrderPanel, which the notes viewer always builds because DOCUMENT_NOTES is mapped to
		 * the order case.
		 */
		private JPanel createActionPanel(){
			JPanel anActionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
			anActionPanel.setPreferredSize(new Dimension(40, 40));

			//Print button
			ImageIcon aPrintIcon = ImageLoader.getImageIcon("print_button.png");		
			JButton itsPrintButton = new JButton(aPrintIcon);
			itsPrintButton.setPreferredSize(new Dimension(100, 27));
			itsPrintButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// CommentsViewerPrintPane is an inner class of OrderPanel, so it is created
					// through the existing panel; printCommentsViewer fills it before printing.
					OrderPanel.CommentsViewerPrintPane aPrintPane = itsOrderPanel.new CommentsViewerPrintPane();
					itsOrderPanel.printCommentsViewer(aPrintPane);
					aPrintPane.printViewerPane();
				}
			});

			//Close button
			ImageIcon close = ImageLoader.getImageIcon("close_button.png");	
			itsCloseButton = new JButton(close);
			itsCloseButton.setPreferredSize(new Dimension(100, 27));
			itsCloseButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					DocumentViewerDialog.this.doDispose();
				}
			});

			anActionPanel.add(itsPrintButton);
			anActionPanel.add(itsCloseButton);
			return anActionPanel;
		}
		
		/**
		 * Refills every header field from an OSC study summary and rebuilds the layout without a
		 * Patient, so no additional-info panel appears. Study date and time both receive the same
		 * combined date-time string, or empty strings when the summary has none.
		 */
		public void initializePatientDetails(OSCStudySummary theOscStudySummary,int theViewerOption,boolean theSpecialViewer){
			String aSummaryValue;
			aSummaryValue= theOscStudySummary.getStudyDateAndTime()!=null?theOscStudySummary.getStudyDateAndTime().toString():"";
			itsPatientDob = theOscStudySummary.getPatientBirthDateFormatted();
			itsPatientId = theOscStudySummary.getPatientID();
			itsPtIDIssuer = theOscStudySummary.getPtIDIssuer();
			itsPatientName = theOscStudySummary.getPatientName();
			itsPatientSex = theOscStudySummary.getPatientSex();
			itsPatientAge=theOscStudySummary.getPatientAge();
			itsStudyInstanceUid = theOscStudySummary.getStudyInstanceUID();
			itsModality = theOscStudySummary.getSeriesModalitiesString();
			itsStudyDate = aSummaryValue;
			itsStudyDescription = theOscStudySummary.getStudyDescription();
			itsAccession = theOscStudySummary.getAccessionNumber();
			itsStudyTime = aSummaryValue; 
			// isLocalStudy is passed as false here, which matters only if the tabbed branch
			// fetches reports.
			initialize(theViewerOption, itsNewWindowOption, theSpecialViewer, itsListOfOrderDetails,
					null, false);
			setBounds();
			this.addKeyListener(new KeyListener(){
				public void keyTyped(KeyEvent theE) {
				}
					
				public void keyReleased(KeyEvent theE) {
				}
				public void keyPressed(KeyEvent theE) {
					int key = theE.getKeyCode(); 
					if (key == KeyEvent.VK_ESCAPE) { 
						doDispose();

					}
				}
				
			});
			this.loadPreference();
			// The property listener registered in initialize sees this change and starts
			// application-wide mouse tracking.
			this.setAlwaysOnTop(true);
		}

}
