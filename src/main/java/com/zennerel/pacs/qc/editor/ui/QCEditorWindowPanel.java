/*
 * Swing panel for the QC editor. A vertical split pane shows the study tree table and a button
 * panel on top, and a toolbar over the study windows below. The panel holds the primary study, its
 * priors in Pcs, Sp and Mpi groups, and a QCHistoryLog of the operations performed. Most edit
 * methods follow the same path: send a request to the server through QCRequestManager, apply the
 * change to the local model through QCModelOperationsUtil, and move or drop the matching StudyIPS
 * presentation state. They then log the operation, latch the performed flag in QCParams, and call
 * refreshCurrentStudy. That call either re-runs setStudy or closes the editor with a reason
 * dialog. A static closed-study summary passes data from the operations to that dialog.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.LastViewerSessionQCOperationStatusManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DefaultComparators;
import com.torvodor.util.ReferenceCountedJPanel;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyLockManager;
import com.torvodor.viewer.app.StudyLockManagerOwner;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.QCSeriesWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.ViewPortAnnotations;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.SaveMaskImageRequestListener;
import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.remote.client.LockStatus;
import com.torvodor.viewer.remote.client.PatientInfo;
import com.torvodor.viewer.remote.client.QcOperationLevel;
import com.torvodor.viewer.remote.client.QcStudy;
import com.torvodor.viewer.remote.client.QcdicomTagsSummary;
import com.torvodor.viewer.remote.client.StudyInfo;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.AppToolbar;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.QCEventLogUtil;
import com.zennerel.pacs.qc.core.QCHistoryLog;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.core.util.QCModelOperationsUtil;
import com.zennerel.pacs.qc.core.util.QCOperationConstants.QCOperationsType;
import com.zennerel.pacs.qc.core.util.QCOperationDetails;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.table.QCEditorTable;
import com.zennerel.pacs.qc.editor.table.QCEditorTable.QCTableType;
import com.zennerel.pacs.qc.editor.ui.QCOperationProgressBar.QCOperationEventTag;
import com.zennerel.pacs.qc.editor.ui.config.QCConfigPanel;
import com.zennerel.pacs.qc.post.QCPostXmlExporter;
import com.zennerel.viewer.synth.ui.JSplitPanePropertyChangeListener;
import com.zennerel.workflow.LaunchedExamContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * QC Editor Window which contains Tree Table Panel and Image Viewer Container
 *
 *
 * Container for QC specific view and controls
 *
 *
 */
public class QCEditorWindowPanel extends ReferenceCountedJPanel {

	private static final long serialVersionUID = 1L;

	// Not to be distributed outside of QC classes
	private static final Logger itsLogger = Logger.getLogger(QCEditorWindowPanel.class);

	// Components
	private QCTreeTablePanel itsQCTreeTablePanel;

	/**
	 * Null until setConfigPanel(true) first builds it; each such call replaces it with a new panel
	 * in the top half of the split pane.
	 */
	private QCConfigPanel itsQCConfigPanel;

	private ImageViewerContentPane itsImageViewerContentPane;

	/**
	 * The primary study shown in the editor. setStudy replaces it and disposes the previous
	 * instance only after the tree table has been switched to the new one.
	 */
	private QCEditorStudy itsCurrentStudy;

	/**
	 * Cache filled by getPriorStudyList; null means it must be fetched again. setStudy nulls it
	 * when the underlying Study object changes, and clearPriors disposes its entries before
	 * nulling it.
	 */
	private List<QCEditorStudy> itsPriorStudyList;
	/**
	 * Flat group for the primary patient, with the primary placed first when it appears in the
	 * consolidation result. For an external launch it holds only the primary study.
	 */
	private List<QCEditorStudy> itsPcsStudyList;
	/**
	 * One Vector per patient group. The groups are rebuilt by getPriorStudyList, emptied when that
	 * call fails, and left empty for an external launch.
	 */
	private List<Vector<QCEditorStudy>> itsMpiStudyList;
	/**
	 * One Vector per patient group, matched before the Mpi groups whenever studies are added or
	 * patient edits are propagated.
	 */
	private List<Vector<QCEditorStudy>> itsSpStudyList;

	// Study UIDs of the primary study and the priors shown in the QC editor
	private Set<String> itsOpenedStudyUIDs = new HashSet<String>();

	/**
	 * Maps study UID to server-side patient info. getPriorStudyList fills it and
	 * consolidatePatientInfo reads it, so it is null until the first successful prior fetch
	 * starts.
	 */
	private Map<String, PatientInfo> consolidatedPatientInfoBasedOnPCS;

	// Keeps track of all QC operations, performed for the primary study
	private QCHistoryLog itsCurrentQCOperations;

	// QcdicomTagsSummary of closed study
	public static QcdicomTagsSummary itsClosedStudyInfo;

	/**
	 * Created by the first showCopyProgressDialog call after a new primary study is set, and reset
	 * to null when the history log is recreated.
	 */
	private QCOperationProgressBar itsCopyProgresDialog;
	/**
	 * Number of outstanding copy threads. showCopyProgressDialog sets it once, and
	 * notifyImageTransfered closes the editor when it reaches zero.
	 */
	private Integer itsCopyThreadCount;

	/**
	 * Registered with the StudyManager only when the private constructor is told to; dispose
	 * unregisters it.
	 */
	private PrimaryStudyChangeEventHandler itsPrimaryStudyChangeEventHandler;

	/**
	 * Created on the first setStudy call; dispose nulls it after removing the divider listener.
	 */
	private JSplitPane itsSplitPane;

	private JPanel itsLowerPanel; // Lower panel
	private JPanel itsButtonPanel; // QC buttons
	/**
	 * Captured once in the constructor from the owner's study locator; every QCRequestManager call
	 * in this class except two uses this URL.
	 */
	private String itsServerURL;
	/**
	 * Either supplied by the caller or created as a QCAppToolbar on the first setStudy call.
	 */
	private AppToolbar itsAppToolbar;
	// True if QC editor is launched by workflow context patient
	private boolean isExternalLaunch;
	// Lock for External Study. Created when QC editor is launched by Patient Tree in Workflow   
	private StudyLockManager itsExternalStudyLockManager;
	
	/**
	 * Sticky flag: editDICOMTags ORs each edit's result into it, so it stays true until a new
	 * primary study recreates the history log.
	 */
	private boolean isPatientIdentifyTagsModified;
	/**
	 * Static cache shared by all panels, loaded lazily from the server configuration with an
	 * empty-string default and never reloaded.
	 */
	private static String itsExcludedSOPClassUIDs;
	
	// Listener which monitors the qc operations status
	private QCOperationStatusMonitorManager itsQCOperationStatusMonitorManager;
	
    /**
     * Divider position read from the preference; setStudy applies it only when it is positive.
     */
    private int horizontalDividerLocation;

    /**
     * Keyed by the preference name it persists the divider location under; removed again in
     * dispose.
     */
    private JSplitPanePropertyChangeListener splitPanePropertyChangeListener;	
	
	/**
	 * @param theImageViewerContentPane
	 * @param associatePrimaryStudyChangeListener
	 */
	public QCEditorWindowPanel(ImageViewerContentPane theImageViewerContentPane, boolean associatePrimaryStudyChangeListener) {
		// Passes a null toolbar, which goes through the two-argument constructor. The listener is
		// therefore registered, and setStudy later builds a QCAppToolbar.
		this(theImageViewerContentPane, null);
	}

	/**
	 * Delegates with listener registration turned on.
	 */
	public QCEditorWindowPanel(ImageViewerContentPane theImageViewerContentPane, AppToolbar theAppToolbar) {
		this(theImageViewerContentPane, theAppToolbar, true);
	}


	/**
	 * Builds no UI; the split pane and tables are created lazily on the first setStudy call. The
	 * content pane, its owner and the owner's study locator must all be non-null, because the
	 * server URL is read from them here.
	 */
	private QCEditorWindowPanel(ImageViewerContentPane theImageViewerContentPane, AppToolbar theAppToolbar,
			boolean associatePrimaryStudyChangeListener) {	
			
		itsAppToolbar = theAppToolbar;
		setLayout(new BorderLayout());
		itsImageViewerContentPane = theImageViewerContentPane;
		setOpaque(true);
		itsServerURL = itsImageViewerContentPane.getOwner().getStudyLocator().getServerURL();

		if (associatePrimaryStudyChangeListener) {
			itsPrimaryStudyChangeEventHandler = new PrimaryStudyChangeEventHandler();
			itsImageViewerContentPane.getOwner().getStudyManager().addPrimaryStudyChangeListener(itsPrimaryStudyChangeEventHandler);
		}
		// The monitor manager is a shared singleton, so its shutdown and cancel state is seen by
		// every panel.
		itsQCOperationStatusMonitorManager = QCOperationStatusMonitorManager.getInstance();
	}

	/**
	 * Wraps each new primary Study in a fresh QCEditorStudy; a null study is ignored, so the
	 * editor keeps showing the last study when the primary is cleared.
	 */
	private class PrimaryStudyChangeEventHandler implements StudyManager.PrimaryStudyChangedListener {
		@Override
		public void primaryStudyChanged(Study theNewStudy) {
			if (theNewStudy != null) {
				setStudy(new QCEditorStudy(theNewStudy));
			}
		}
	}

	/**
	 * Default refresh: selection is not retained and the viewport is reloaded.
	 */
	public void setStudy(QCEditorStudy theNewPrimaryStudy) {
		setStudy(theNewPrimaryStudy, false, true);
	}

	/**
	 * Need to update the title bar whenever the Patient Info is modified.
	 * @param theNewPrimaryStudy
	 * @param isRetainSelection 
	 * @param refreshViewport 
	 */
	public void setStudy(final QCEditorStudy theNewPrimaryStudy, final boolean isRetainSelection, final boolean refreshViewport) {
		// All state changes happen inside this runnable so they run on the Swing event thread.
		Runnable aRunnable = new Runnable() {
			@Override
			public void run() {
				QCEditorStudy oldStudy = null;
				itsLogger.debug("primaryStudyChanged: enter (outside run)");
				long startTime = System.currentTimeMillis();
			
				// Compares the underlying Study by identity. Only a different Study object drops
				// the prior cache, so a refresh with the same Study reuses the fetched priors.
				if (itsCurrentStudy != null && itsCurrentStudy.getStudy() != theNewPrimaryStudy.getStudy()) {
					itsPriorStudyList = null; // will force re-creation
					// if changing from launch by extern Patient to viewer, unlock QC explicitly
					if (itsCurrentStudy.isExternalStudy() && !theNewPrimaryStudy.isExternalStudy()) {
						if (itsExternalStudyLockManager != null) { itsExternalStudyLockManager.unlock(); }
						getStudyManager().getLaunchedExamContext().removeLocatorFromCache(itsCurrentStudy.getStudyInstanceUID());
					}
				}
						
				// When the wrapper is equal, nothing is replaced and oldStudy stays null, so no
				// disposal happens at the end. A refresh that passes itsCurrentStudy back in
				// therefore keeps it alive.
				if (!Objects.equals(itsCurrentStudy, theNewPrimaryStudy)) {
					oldStudy = itsCurrentStudy;
					itsCurrentStudy = theNewPrimaryStudy;
				}
				
				QCSeriesWindowManager aSeriesWindowManager = null;
				if (theNewPrimaryStudy != null) {
					// The external flag follows each new study. External studies get no diagnostic
					// status and no series window manager, so their viewport is never loaded here.
					isExternalLaunch = theNewPrimaryStudy.isExternalStudy();
					if (!isExternalLaunch) {
						itsCurrentStudy.setDiagnosticStatus(getStudyManager().getStudyStatusString(itsCurrentStudy.getStudyInstanceUID()));
						aSeriesWindowManager = getSeriesWindowManager(theNewPrimaryStudy.getStudyInstanceUID());
					}
					// Whenever a new primary study is set reset the QC operations
					if (itsCurrentQCOperations == null || itsCurrentQCOperations.getStudy() != theNewPrimaryStudy.getStudy()) {
						// Check for the requested DICOM Tags of the QCParams
						List<String> aRequestedDICOMTags = QCParams.getInstance().getRequestedDicomTags();
						if (aRequestedDICOMTags != null && !aRequestedDICOMTags.isEmpty()) {
							itsCurrentQCOperations = new QCHistoryLog(theNewPrimaryStudy, aRequestedDICOMTags);
							itsLogger.info("The Requested DICOM Tags:" + itsCurrentQCOperations);
						} else {
							itsCurrentQCOperations = new QCHistoryLog(theNewPrimaryStudy);
							itsLogger.info("The Requested DICOMTags are null");
						}
						// Runs before the performed flag is reset, so a session ID exists before
						// any operation of the new study is logged.
						createSessionIdIfRequired();
						QCParams.getInstance().setQCOperationsPerformed(false);
						isPatientIdentifyTagsModified = false;
						itsClosedStudyInfo = null;
						itsCopyProgresDialog = null;
						itsCopyThreadCount = null;
					}
				} else {
					// A null study drops the history log. The tree table and prior handling below
					// are skipped because they test for null.
					itsCurrentQCOperations = null;
				}

				// First call: the top half holds the tree table with the button panel at its south
				// edge. The bottom half holds the toolbar over the study window manager. Later
				// calls take the else branch and only refresh.
				if (itsQCTreeTablePanel == null) {
                    itsLowerPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
					itsQCTreeTablePanel = new QCTreeTablePanel(QCEditorWindowPanel.this);
					itsQCTreeTablePanel.setName("jPanel_QCTreeTablePanel");
					itsButtonPanel = new QCButtonPanel(QCEditorWindowPanel.this);
					QCEditorPanelUtil.setEtchedBorder(itsLowerPanel); // Border
					QCEditorPanelUtil.setEtchedBorder(itsQCTreeTablePanel); // Border
					if (itsAppToolbar == null) {
						itsAppToolbar = new QCAppToolbar(itsImageViewerContentPane.getStudyWindowManager());
					}
					itsLowerPanel.add(itsAppToolbar, BorderLayout.NORTH);
					itsLowerPanel.add(itsImageViewerContentPane.getStudyWindowManager(), BorderLayout.CENTER);
					itsQCTreeTablePanel.add(itsButtonPanel, BorderLayout.SOUTH);
					itsSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
					itsSplitPane.setTopComponent(itsQCTreeTablePanel);
					itsSplitPane.setBottomComponent(itsLowerPanel);
	                splitPanePropertyChangeListener = new JSplitPanePropertyChangeListener("qcEditorHorizontalSplitterLocation");
	                itsSplitPane.addPropertyChangeListener(splitPanePropertyChangeListener);
	                // The divider location comes from the stored preference; zero or a negative
	                // value leaves the split pane's default position.
	                horizontalDividerLocation = splitPanePropertyChangeListener.getDividerLocationFromPreference("qcEditorHorizontalSplitterLocation");
	                if (horizontalDividerLocation > 0) {
	                	itsSplitPane.setDividerLocation(horizontalDividerLocation);
	                }
					
					add(itsSplitPane);
				} else {
					itsQCTreeTablePanel.refreshViewPort();
					itsImageViewerContentPane.updateApplicationTitlebar();
	
					// Reloads the first series only for a non-external study that has a series
					// window manager and at least one series, and only when the caller asked for a
					// viewport refresh.
					if (aSeriesWindowManager != null && theNewPrimaryStudy.getStudy().getSeriesCount() > 0 && !isExternalLaunch && refreshViewport) {
						aSeriesWindowManager.loadFirstSeries(theNewPrimaryStudy.getStudy());
					}
				}
	
				if (theNewPrimaryStudy != null) {
					// The set is rebuilt for each study set. Prior UIDs are added from the grouped
					// lists after getPriorStudyList; the primary UID is always added after the
					// tree table is updated.
					itsOpenedStudyUIDs.clear();
					// External launches skip the server prior consolidation. The primary becomes
					// the only Pcs study and the Sp and Mpi groups are empty.
					if (!isExternalLaunch) {
						getPriorStudyList();
						// getPriorStudyList returns early when the cache is set and then rebuilds
						// nothing. The UIDs are therefore re-added from the grouped lists left by
						// the last fetch, after the clear above.
						addPriorStudyUIDsToOpenedSet();
					} else {
						itsPcsStudyList = new ArrayList<QCEditorStudy>();
						itsPcsStudyList.add(theNewPrimaryStudy);
						itsSpStudyList = new ArrayList<Vector<QCEditorStudy>>();
						itsMpiStudyList = new ArrayList<Vector<QCEditorStudy>>();
					}
					itsQCTreeTablePanel.setStudy(theNewPrimaryStudy, itsPcsStudyList, itsSpStudyList, itsMpiStudyList, isRetainSelection, refreshViewport);
					itsOpenedStudyUIDs.add(theNewPrimaryStudy.getStudyInstanceUID());
				}
	
				// A primary with no series clears the study windows, so images of deleted series
				// are not left on screen.
				if(theNewPrimaryStudy != null && theNewPrimaryStudy.getStudy().getSeriesCount() == 0 && aSeriesWindowManager != null) {
					aSeriesWindowManager.clearWindows(null);
				}
	
				if(itsLogger.isDebugEnabled()) {
					itsLogger.debug("Time taken to set the study in QC Editor " +
							(System.currentTimeMillis() - startTime));
				}
            	// Disposed last, after the tree table and the opened-UID set already point at the
            	// new study.
            	if (oldStudy != null) {
            		oldStudy.dispose();
            	}
			}
		};
		// Off the event thread the work is queued, so callers there return before the study has
		// actually changed.
		if (SwingUtilities.isEventDispatchThread()) {
		    aRunnable.run();
		} else {
		    SwingUtilities.invokeLater(aRunnable);
		}
		
		itsLogger.debug("primaryStudyChanged: exit (outside run)");
	}

	public ImageViewerContentPane getOwner() {
		return itsImageViewerContentPane;
	}

	/**
	 * Returns an image viewer container
	 * 
	 * @return
	 */
	private ImageViewerContainer getImageViewerContainer() {
		// The container is the content pane's owner; getStudyManager and the frame lookups go
		// through it.
		return getOwner().getOwner();
	}

	/**
	 * @return studyManager
	 */
	public StudyManager getStudyManager() {
		return getImageViewerContainer().getStudyManager();
	}

	/**
	 * Method getSeriesWindowManager.
	 * @param theStudyInstanceUID String
	 * @return QCSeriesWindowManager
	 */
	private QCSeriesWindowManager getSeriesWindowManager(String theStudyInstanceUID) {
		// Returns null when no study window exists for the UID. The cast requires the window's
		// series manager to be a QCSeriesWindowManager.
		QCSeriesWindowManager aQCSeriesWindowManager = null;
		StudyWindow aStudyWindow = itsImageViewerContentPane.getStudyWindowManager().getStudyWindow(theStudyInstanceUID);
		if (aStudyWindow != null) {
			aQCSeriesWindowManager = (QCSeriesWindowManager) aStudyWindow.getSeriesWindowManager();
		}
		return aQCSeriesWindowManager;
	}

	@Override
	public void dispose() {
		StudyManager aStudyManager = getStudyManager();
		aStudyManager.removePrimaryStudyChangeListener(itsPrimaryStudyChangeEventHandler);
        if (itsSplitPane != null && splitPanePropertyChangeListener != null) {
        	itsSplitPane.removePropertyChangeListener(splitPanePropertyChangeListener);
        	splitPanePropertyChangeListener = null;
        	itsSplitPane = null;
        }
		
		if (itsQCTreeTablePanel != null) { itsQCTreeTablePanel.dispose(); }
	}

	/**
	 * Flattens the Pcs list into one group and adds the Sp and Mpi groups, then adds every UID.
	 * The set ignores duplicates, so a study listed in two groups appears once.
	 */
	private void addPriorStudyUIDsToOpenedSet() {
		List<Vector<QCEditorStudy>> aGroups = new ArrayList<Vector<QCEditorStudy>>();
		if (itsPcsStudyList != null) { aGroups.add(new Vector<QCEditorStudy>(itsPcsStudyList)); }
		if (itsSpStudyList != null) { aGroups.addAll(itsSpStudyList); }
		if (itsMpiStudyList != null) { aGroups.addAll(itsMpiStudyList); }
		for (Vector<QCEditorStudy> aGroup : aGroups) {
			for (QCEditorStudy aStudy : aGroup) {
				itsOpenedStudyUIDs.add(aStudy.getStudyInstanceUID());
			}
		}
	}

	/**
	 * Disposes each cached prior and nulls the cache so the next getPriorStudyList call fetches
	 * from the server again. The grouped lists are left as they are.
	 */
	public void clearPriors() {
		if (itsPriorStudyList != null) {
			for (QCEditorStudy aQCEditorStudy: itsPriorStudyList) {
				aQCEditorStudy.dispose();
			}
			itsPriorStudyList.clear();
			itsPriorStudyList = null;
		}
	}

	public QCEditorTable getQCTable() {
		// Null until the first setStudy has built the tree table panel.
		return itsQCTreeTablePanel != null ? itsQCTreeTablePanel.getQCTable() : null;
	}
	
	/**
	 * Method getQCTreeTablePanel.
	 * @return QCTreeTablePanel
	 */
	public QCTreeTablePanel getQCTreeTablePanel() {
		return itsQCTreeTablePanel;
	}

	/**
	 * Method deleteSeries.
	 * @param theSeriesList List<Series>
	 * @param createServerRequest boolean
	 * 
	 * @return String
	 */
	public String deleteSeries(List<Series> theSeriesList, boolean createServerRequest) {
		String aQueueId = null;
		Study aSourceStudy = theSeriesList.get(0).getOwner();
		if (createServerRequest) {
			aQueueId = QCRequestManager.deleteSeries(itsServerURL, theSeriesList);
		}
		// The local model is changed after the server request has been queued, and before the
		// presentation state is cleaned up.
		QCModelOperationsUtil.deleteSeries(aSourceStudy, theSeriesList);
		
		// For an external launch nothing is recorded in the StudyManager's deleted-instance list.
		if (!isExternalLaunch()) {
			getStudyManager().addDeletedInstance(theSeriesList);
		}
		
		// When the study has no StudyIPS, nothing is removed; otherwise each deleted series'
		// presentation state is dropped.
		StudyIPS aStudyIPS = getStudyManager().getStudyIPS(aSourceStudy.getStudyInstanceUID(), false);
		if (aStudyIPS != null) {
			for (Series aSeries : theSeriesList) {
				aStudyIPS.removeSeriesIps(aSeries.getSeriesInstanceUID());
			}
		}
		itsCurrentQCOperations.logDeleteSeriesOperation(theSeriesList);
		setQCOperationPerformedStatus(true);
		
		// Once a study has no series left, it is removed from the groups. For the primary study
		// this also marks it closed.
		if (!aSourceStudy.hasSeries()) {
			cleanUpDeletedStudy(aSourceStudy, true);
		}
		
		if (createServerRequest) {
			refreshCurrentStudy(new QCOperation(QCOperationsType.DELETED, QcOperationLevel.SERIESLEVEL));
		}
		
		return aQueueId;
	}

	/**
	 * @param theImageList  List<DICOMInstance>
	 * @return String
	 */
	public String deleteImages(List<DICOMInstance> theImageList) {
		DICOMInstance aFirstImage = theImageList.get(0);
		Series aQCSeries = aFirstImage.getOwner();
		String aQueueId = QCRequestManager.deleteImages(itsServerURL, theImageList);
		QCModelOperationsUtil.deleteImages(theImageList);
		
		if (!QCEditorWindowPanel.this.isExternalLaunch()) {
			getStudyManager().addDeletedInstance(theImageList);
		}
		String aStudyInstanceUID = aQCSeries.getStudyInstanceUID();
		// Presentation state is cleaned only when the first instance is an Image, and then only
		// for Image entries. For example, an image with 3 frames removes the state of frames 0, 1
		// and 2.
		if (aFirstImage instanceof Image) {
			ArrayList<Image> imageList = new ArrayList<Image>();
			for (DICOMInstance anImage : theImageList) {
				if (anImage instanceof Image) {
					imageList.add((Image) anImage);
				}
			}

			StudyIPS aStudyIPS = getStudyManager().getStudyIPS(aStudyInstanceUID, false);
			if (aStudyIPS != null) {
				for (Image anImage : imageList) {
					SeriesIPS aSeriesIPS = aStudyIPS.getSeriesIps(anImage.getOwner().getSeriesInstanceUID());
					int aNumberOfFrames = anImage.getNumberOfFrames();
					if (aSeriesIPS != null) {
						for (int frameNumber = 0; frameNumber < aNumberOfFrames; frameNumber++) {
							aSeriesIPS.removeImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), frameNumber);
						}
					}
				}
			}
		}
		setQCOperationPerformedStatus(true);

		// When the series has neither images nor non-image instances left, it is deleted locally
		// without a second server request and without a refresh, because this method refreshes
		// itself next.
		if (aQCSeries.getImageCount() == 0 && aQCSeries.getNonImageInstanceCount() == 0) {
			List<Series> series = new ArrayList<Series>(1);
			series.add(aQCSeries);
			deleteSeries(series, false);
		}
		// Refreshes with the selection retained. The delete is logged afterwards, so the log is
		// written after setStudy has run or been queued.
		refreshCurrentStudy(true, false, new QCOperation(QCOperationsType.DELETED, QcOperationLevel.IMAGELEVEL));
		itsCurrentQCOperations.logQCDeleteImageOperation(theImageList);
		return aQueueId;
	}

	/**
	 * @param theObject Object
	 * @param theModificationSet Map<Integer, String>
	 * @param isEditToBePropagatedToAllSeries boolean
	 * @return String
	 */
	public String editDICOMTags(Object theObject, Map<Integer, String> theModificationSet, boolean isEditToBePropagatedToAllSeries) {
		boolean isQCOperationPerformed = true;
		boolean isRetainTreeTableSelection = false;
		Series aSeries = null;
		Study aQCStudy = null;
		if (theObject instanceof Series) {
			aSeries = (Series) theObject;
			aQCStudy = aSeries.getOwner();
			isRetainTreeTableSelection = true;
		} else if (theObject instanceof Study) {
			aQCStudy = (Study) theObject;
		} else {
			itsLogger.error("Null study");
			return null;
		}
		
		// This local shadows the field. The field collects the OR of all edits, while the per-edit
		// value is stored as a string under key 124 for the log.
		boolean isPatientIdentifyTagsModified = QCModelOperationsUtil.arePatientIdentityTagsModified(aQCStudy, theModificationSet);
		this.isPatientIdentifyTagsModified |= isPatientIdentifyTagsModified;		
		//putting is Patient Identification tag modified info for QC operation log purposes.
		theModificationSet.put(124, isPatientIdentifyTagsModified + "");
		
		// Propagation sends one server edit per other series, image and non-image, in the study.
		// It reuses a single map whose per-series keys are overwritten each round. The series
		// whose UID equals the value under key 2097166 is skipped.
		if (isEditToBePropagatedToAllSeries) {
			Map<Integer, String> seriesModificationSet = new HashMap<Integer, String>();
			seriesModificationSet.put(2, "true");
			seriesModificationSet.put(2097165, aQCStudy.getStudyInstanceUID());
			seriesModificationSet.put(524416, theModificationSet.get(524416));
			seriesModificationSet.put(528400, theModificationSet.get(528400));
			List<Series> allSeries = new ArrayList<Series>();
			allSeries.addAll(aQCStudy.getSeriesList());
			allSeries.addAll(aQCStudy.getNonImageSeriesList());
			for (Series aStudySeries : allSeries) {
				if ((aStudySeries.getSeriesInstanceUID()).equals(theModificationSet.get(2097166))) {
					continue;
				}
				seriesModificationSet.put(2097166, aStudySeries.getSeriesInstanceUID());
				seriesModificationSet.put(524321, aStudySeries.getSeriesDate());
				seriesModificationSet.put(524337, aStudySeries.getSeriesTime());
				seriesModificationSet.put(524384, aStudySeries.getModality());
				seriesModificationSet.put(524400, aStudySeries.getManufacturer());
				seriesModificationSet.put(2097169, aStudySeries.getSeriesNumber());
				seriesModificationSet.put(528446, aStudySeries.getSeriesDescription());
				seriesModificationSet.put(528496, aStudySeries.getOperatorName());
				seriesModificationSet.put(1593600, aStudySeries.getPatientPosition());
				seriesModificationSet.put(2101312, aStudySeries.getPositionReference());
				seriesModificationSet.put(2097234, aStudySeries.getFrameOfRefUID());
				QCRequestManager.editDICOMTags(itsServerURL, seriesModificationSet);
			}
		}

		// A non-empty return value is treated as a destination study UID; the edit then counts as
		// not performed and patient propagation is suppressed.
		String aDestinationStudyInstanceUID = QCRequestManager.editDICOMTags(itsServerURL, theModificationSet);
		if (aSeries != null) {
			itsCurrentQCOperations.logQCEditOperations(aSeries, theModificationSet);
		}

		if (!StringUtils.isNullOrEmpty(aDestinationStudyInstanceUID)) {
			// Removing key 0 turns off the patient-tab check below. For example, with a returned
			// UID the value read under key 0 becomes null and no prior is updated.
			theModificationSet.remove(Integer.valueOf(0));
			isQCOperationPerformed = false;
		}

		// Local model changes follow the server request, so the model is updated even when the
		// request returned no UID.
		QCModelOperationsUtil.applyModifications(theObject, theModificationSet);
		String amodified = theModificationSet.get(0);
		boolean isPatientTabModified = amodified != null && amodified.equalsIgnoreCase("true");
		// Patient edits spread to related studies. If the edited study is the primary or a Pcs
		// study, every Pcs study gets them. Otherwise the first Sp group, then the first Mpi
		// group, that contains the study gets them.
		if (isPatientTabModified) {
			boolean isPcsPriorModified = false;
		    String qcStudyUid = aQCStudy.getStudyInstanceUID();
			for (QCEditorStudy aPriorStudy : itsPcsStudyList) {
				if (aPriorStudy.getStudyInstanceUID().equals(qcStudyUid)) {
					isPcsPriorModified = true;
					break;
				}
			}
			if (itsCurrentStudy.getStudyInstanceUID().equals(qcStudyUid) || isPcsPriorModified) {
				for (QCEditorStudy aPriorStudy : itsPcsStudyList) {
					QCModelOperationsUtil.applyModificationsToPatient(aPriorStudy.getStudy(), theModificationSet);
					itsImageViewerContentPane.updateApplicationTitlebar();
				}
			} else {
				// The index is kept outside the loops so the matching group can be fetched again
				// after both loops stop.
				int i = 0;
				boolean found = false;
				for (i = 0; i < itsSpStudyList.size(); i++) {
					Vector<QCEditorStudy> studyVector = itsSpStudyList.get(i);
					for (QCEditorStudy study : studyVector) {
						if (study.getStudyInstanceUID().equals(qcStudyUid)) {
							found = true;
							break;
						}
					}
					if (found == true) {
						break;
					}
				}
				if (found == true) {
					Vector<QCEditorStudy> priorStudies = itsSpStudyList.get(i);
					for (QCEditorStudy aPriorStudy : priorStudies) {
						QCModelOperationsUtil.applyModificationsToPatient(aPriorStudy.getStudy(), theModificationSet);
					}
				}
				if (found == false) {
					for (i = 0; i < itsMpiStudyList.size(); i++) {
						Vector<QCEditorStudy> studyVector = itsMpiStudyList.get(i);
						for (QCEditorStudy study : studyVector) {
							if (study.getStudyInstanceUID().equals(qcStudyUid)) {
								found = true;
								break;
							}
						}
						if (found == true) {
							break;
						}
					}
					if (found == true) {
						Vector<QCEditorStudy> priorStudies = itsMpiStudyList.get(i);
						for (QCEditorStudy aPriorStudy : priorStudies) {
							QCModelOperationsUtil.applyModificationsToPatient(aPriorStudy.getStudy(), theModificationSet);
						}
					}
				}
			}
		}

		// Refreshes with MODIFIED, which keeps the row selection in refreshCurrentStudy even when
		// isRetainTreeTableSelection is true.
		setQCOperationPerformedStatus(isQCOperationPerformed);
		refreshCurrentStudy(isRetainTreeTableSelection, false, new QCOperation(QCOperationsType.MODIFIED, QcOperationLevel.STUDYLEVEL));
		return aDestinationStudyInstanceUID;
	}

	/**
	 * Moves per-frame presentation state between series of one StudyIPS. A null StudyIPS or a
	 * missing source series state moves nothing, and the destination state is passed through even
	 * when null.
	 */
	private void moveImageIPS(List<Image> theImageList, Series theFromSeries, Series theToSeries, StudyIPS theStudyIPS) {
		if (theStudyIPS == null) {
			return;
		}

		SeriesIPS aFromSeriesIPS = theStudyIPS.getSeriesIps(theFromSeries.getSeriesInstanceUID());
		SeriesIPS aToSeriesIPS = theStudyIPS.getSeriesIps(theToSeries.getSeriesInstanceUID());
		for (Image anImage : theImageList) {
			int aNumberOfFrames = anImage.getNumberOfFrames();
			if (aFromSeriesIPS != null) {
				for (int frameNumber = 0; frameNumber < aNumberOfFrames; frameNumber++) {
					aFromSeriesIPS.moveImageFrameIps(anImage.getServerIndependentSOPInstanceUID(), frameNumber, aToSeriesIPS);
				}
			}
		}
	}

	/**
	 * Moves each series' presentation state from the source to the destination StudyIPS; a null
	 * source does nothing.
	 */
	private void moveSeriesIPS(List<Series> theSeriesList, StudyIPS aSourceStudyIPS, StudyIPS aDestinationStudyIPS) {
		if (aSourceStudyIPS != null) {
			for (Series aSeries : theSeriesList) {
				aSourceStudyIPS.moveSeriesIps(aSeries.getSeriesInstanceUID(), aDestinationStudyIPS);
			}
		}
	}

	/**
	 * @param theDestinationQCStudy
	 * @param theImageList
	 * @param theModificationList
	 * @param theNewlyCreatedSOPUIDMap
	 */
	public void copyImagesToSeries(Study theDestinationQCStudy, List<Image> theImageList, 
			List<DICOMAttributeModification> theModificationList, Map<String, String> theNewlyCreatedSOPUIDMap) {
		copyImagesToNewSeriesInSameStudy(theDestinationQCStudy, theImageList, theModificationList, theNewlyCreatedSOPUIDMap);
		setClosedStudyInfo(QCViewerUtil.getClosedStudyInfo(theDestinationQCStudy));
		setQCOperationPerformedStatus(true);
	}
	
	
	/**
	 * @param theDestinationQCStudy
	 * @param theImageSetMap
	 * @param theNewlyCreatedSeriesWithSopUIDsMap
	 */
	public void copySeriesToStudy(Study theDestinationQCStudy, Map<ImageSet, List<DICOMAttributeModification>> theImageSetMap, 
			Map<ImageSet, Map<String, String>> theNewlyCreatedSeriesWithSopUIDsMap) {
		// Each image set becomes a list of the images of elements 0 to frame count minus one. It
		// is copied with that set's modifications and its entry in the SOP UID map, which may be
		// null.
		for (Map.Entry<ImageSet, List<DICOMAttributeModification>> anEntry: theImageSetMap.entrySet()) {
			ImageSet anImageSet = anEntry.getKey();
			List<Image> anImageList = new ArrayList<Image> (anImageSet.getImageFrameCount());
			List<DICOMAttributeModification> aModificationList = anEntry.getValue();
			for (int anImageNo = 0; anImageNo < anImageSet.getImageFrameCount(); anImageNo++) {
				anImageList.add(anImageSet.getImageSetElement(anImageNo).getImage());
			}
			Map<String, String> aSOPUIDList = theNewlyCreatedSeriesWithSopUIDsMap.get(anImageSet);
			copyImagesToNewSeriesInSameStudy(theDestinationQCStudy, anImageList, aModificationList, aSOPUIDList);
		}
		setClosedStudyInfo(QCViewerUtil.getClosedStudyInfo(theDestinationQCStudy));
		setQCOperationPerformedStatus(true);
	}

	/**
	 * @param theDestinationQCStudy
	 * @param theImageList
	 * @param theModificationList
	 * @param theNewlyCreatedSOPUIDMap
	 * @return
	 */
	private String copyImagesToNewSeriesInSameStudy(Study theDestinationQCStudy, List<Image> theImageList, 
			List<DICOMAttributeModification> theModificationList, Map<String, String> theNewlyCreatedSOPUIDMap) {
		List<Image> aCopyImageList = QCModelOperationsUtil.copyImages(theDestinationQCStudy, theImageList, theModificationList, theNewlyCreatedSOPUIDMap);
		Series aSeries = theImageList.get(0).getOwner();
		Series aCopySeries = aCopyImageList.get(0).getOwner();
		itsCurrentQCOperations.logQCCopyOperations(theImageList, theModificationList, aCopySeries, true);

		String aStudyInstanceUID = theDestinationQCStudy.getStudyInstanceUID();
		StudyIPS aStudyIPS = getStudyManager().getStudyIPS(aStudyInstanceUID, true);
		SeriesIPS aSeriesIPS = aStudyIPS.getSeriesIps(aSeries.getSeriesInstanceUID());
		SeriesIPS aCopySeriesIPS = aStudyIPS.getSeriesIps(aCopySeries.getSeriesInstanceUID());
		for (int i = 0; i < aCopyImageList.size(); i++) {
			Image aCopyImage = aCopyImageList.get(i);
			if (aCopyImage != null && aSeriesIPS != null) {
				Image anImage = theImageList.get(i);
				for (int f = 0; f < anImage.getNumberOfFrames(); f++) {
					aSeriesIPS.copyImageFrameIps(anImage.getSOPInstanceUID(), f, aCopySeriesIPS, aCopyImage.getSOPInstanceUID());
				}
			}
		}
		return "";
	}

	/**
	 * @param theSelectedObjects List<Image> 
	 * @param theTargetStudyInstanceUID String
	 * @param theTargetSeriesInstanceUID String
	 * @return String
	 */
	public String moveImages(List<Image> theSelectedObjects, String theTargetStudyInstanceUID, String theTargetSeriesInstanceUID) {

		// A null or empty selection returns null without any request. A target series that cannot
		// be found also returns null and leaves everything unchanged.
		if (theSelectedObjects == null || theSelectedObjects.isEmpty()) {
			return null;
		}

		String aQueueID = null;
		Series aModifiedSeries = theSelectedObjects.get(0).getOwner();
		Series aTargetSeries = null;

		// Same-study targets are found through the series' own study; other targets go through the
		// StudyManager, which must know that study.
		if (aModifiedSeries.getStudyInstanceUID().equals(theTargetStudyInstanceUID)) {
			aTargetSeries = aModifiedSeries.getOwner().getSeries(theTargetSeriesInstanceUID);
		} 
		else {
			Study aTargetStudy = getStudyManager().getStudy(theTargetStudyInstanceUID);
			aTargetSeries = aTargetStudy.getSeries(theTargetSeriesInstanceUID);
		}

		if (aTargetSeries != null) {
			String aToMovedSOPInstanceUIDs = null;
			// Logged before the model move, while the images still belong to the source series.
			itsCurrentQCOperations.logQCMoveOperations(theSelectedObjects, aModifiedSeries, aTargetSeries);

			StringBuilder aOrigSOPInstanceUIDsStr = new StringBuilder();
			// Builds the comma list sent to the server. Each image adds its server-independent
			// UID, and in a study with a virtual location an image with an original UID also adds
			// its current SOP UID. For example, u1 and u2, with only the second flagged, give
			// "u1,u2,s2".
			for (Image aImage : theSelectedObjects) {
				aOrigSOPInstanceUIDsStr.append(aImage.getServerIndependentSOPInstanceUID()).append(",");
				if (!StringUtils.isNullOrEmpty(aModifiedSeries.getOwner().getVirtualLocation()) && !StringUtils.isNullOrEmpty(aImage.getOrigSOPInstanceUID())) {
					aOrigSOPInstanceUIDsStr.append(aImage.getSOPInstanceUID()).append(",");
				}
			}
			aToMovedSOPInstanceUIDs = aOrigSOPInstanceUIDsStr.substring(0, aOrigSOPInstanceUIDsStr.length() - 1);
			
			// Order matters: the server request and the deleted-instance record come first, then
			// the model move, then the presentation-state move.
			aQueueID = QCRequestManager.moveImages(itsServerURL, aToMovedSOPInstanceUIDs, theTargetSeriesInstanceUID, aTargetSeries.getStudyInstanceUID());
			getStudyManager().addDeletedInstance(theSelectedObjects);
			QCModelOperationsUtil.moveImages(theSelectedObjects, aTargetSeries);
			// The StudyIPS of the source study is used for both series, even when the target
			// series belongs to another study.
			StudyIPS aStudyIPS = getStudyManager().getStudyIPS(aModifiedSeries.getStudyInstanceUID(), true);
			moveImageIPS(theSelectedObjects, aModifiedSeries, aTargetSeries, aStudyIPS);
			setClosedStudyInfo(QCViewerUtil.getClosedStudyInfo(aModifiedSeries.getOwner()));
			setQCOperationPerformedStatus(true);
			refreshCurrentStudy(new QCOperation(QCOperationsType.MOVE, QcOperationLevel.IMAGELEVEL));
		}
		return aQueueID;
	}

	/**
	 * @param theSelectedObjects
	 * @param theDestinationStudyInstanceUID
	 */
	public void moveSeries(List<Series> theSelectedObjects, String theDestinationStudyInstanceUID) {

		// Requires a non-empty list from one study. Moving to the same study is refused with a log
		// entry, and an unknown destination study leaves everything unchanged.
		Study aModifiedStudy = theSelectedObjects.get(0).getOwner();
		String aSourceStudyInstanceUID = aModifiedStudy.getStudyInstanceUID();
		if (aSourceStudyInstanceUID.equals(theDestinationStudyInstanceUID)) {
			itsLogger.info("moveSeries: Can't move the series to same study.");
			return;
		}
		Study aTargetStudy = getStudyManager().getStudy(theDestinationStudyInstanceUID);

		if (aTargetStudy != null) {
			String aToMovedSeriesInstanceUIDs = null;
			if (theSelectedObjects.size() > 0) {
				StringBuilder aSeriesInstanceUIDsStr = new StringBuilder();
				// Renumbers the moved series after the destination's highest number before the
				// request. For example, with a maximum of 5, two series become 6 and 7.
				long aMaxSeriesNumberInDest = QCViewerUtil.getMaxSeriesNumber(aTargetStudy);
				for (Series aSeries : theSelectedObjects) {
					aSeries.setSeriesNumber("" + (++aMaxSeriesNumberInDest));
					aSeriesInstanceUIDsStr.append(aSeries.getSeriesInstanceUID()).append(",");
				}
				aToMovedSeriesInstanceUIDs = aSeriesInstanceUIDsStr.substring(0, aSeriesInstanceUIDsStr.length() - 1);
			}
			QCRequestManager.moveSeries(itsServerURL, aToMovedSeriesInstanceUIDs, aSourceStudyInstanceUID, theDestinationStudyInstanceUID, 
					QCRequestManager.getDICOMTagSummary(null, false));
			getStudyManager().addDeletedInstance(theSelectedObjects);
			QCModelOperationsUtil.moveSeries(theSelectedObjects, aTargetStudy);
			// If the move emptied the source study, it is removed from the groups, or the primary
			// is marked closed.
			if (!aModifiedStudy.hasSeries()) {
				cleanUpDeletedStudy(aModifiedStudy, true);
			}
			StudyIPS aSourceStudyIPS = getStudyManager().getStudyIPS(aSourceStudyInstanceUID, true);
			StudyIPS aDestinationStudyIPS = getStudyManager().getStudyIPS(theDestinationStudyInstanceUID, true);
			moveSeriesIPS(theSelectedObjects, aSourceStudyIPS, aDestinationStudyIPS);
			setClosedStudyInfo(QCViewerUtil.getClosedStudyInfo(aModifiedStudy));
			setQCOperationPerformedStatus(true);
			refreshCurrentStudy(new QCOperation(QCOperationsType.MOVE, QcOperationLevel.SERIESLEVEL));
		}
	}

	/**
	 * moveStudies to a new Patient
	 * @param theSelectedObjects
	 * @return String
	 */
	public String moveStudies(List<QCEditorStudy> theSelectedObjects, boolean isNewPatient, Map<Integer, String> theModifications) {
	    return moveStudies(theSelectedObjects, 0, isNewPatient, theModifications);
	}
	
	/**
	 * moveStudies to either an existing Patient or a new Patient 
	 * @param theSelectedObjects
	 * @param theDestinationID
	 * @return String
	 */
	public String moveStudies(List<QCEditorStudy> theSelectedObjects, int theDestinationID, boolean isNewPatient, Map<Integer, String> theModifications) {
		// "-1" is returned both for an empty selection and when the server rejects the move, so
		// callers cannot tell these apart.
		String aQueueID = "-1";
		if (theSelectedObjects == null || theSelectedObjects.isEmpty()) {
			itsLogger.warn("moveStudies: Can't move the Study."); //$NON-NLS-1$
			return aQueueID;
		}

		StringBuilder aStudyInstanceUIDsStr = new StringBuilder();
		for (QCEditorStudy aStudy : theSelectedObjects) {
			aStudyInstanceUIDsStr.append(aStudy.getStudyInstanceUID()).append(",");
		}
		String aToMovedStudyInstanceUIDs = aStudyInstanceUIDsStr.substring(0, aStudyInstanceUIDsStr.length() - 1);
		// The new-patient flag travels in the tag summary built from the caller's modifications.
		QcdicomTagsSummary qcDicomTagSummary = QCRequestManager.getDICOMTagSummary(theModifications, false);
		qcDicomTagSummary.setNewPatientCreation(isNewPatient);

		aQueueID = QCRequestManager.moveStudies(itsServerURL, aToMovedStudyInstanceUIDs, qcDicomTagSummary);

		if (!"-1".equalsIgnoreCase(aQueueID)) {
			// Studies are first removed locally without a server request. For an existing patient
			// they are then re-added to the Pcs list if the destination is the current patient,
			// otherwise to the first Sp group, then the first Mpi group, whose first study's
			// patient ID matches.
			boolean isPrimaryStudyDeleted = deleteStudies(theSelectedObjects, false);

			// for an existing patient put the studies into the matching tab
			if (!isNewPatient) {
				for (QCEditorStudy aStudy : theSelectedObjects) {
					if (theDestinationID == itsCurrentStudy.getPatient().getID()) {
						// Only studies moved to the current patient are registered again as priors
						// with the StudyManager.
						itsPcsStudyList.add(aStudy);
						getStudyManager().addPrior(aStudy.getStudy());
					} else {
						boolean foundSopPatient = false;
						int i = 0;
						for (i = 0; i < itsSpStudyList.size(); i++) {
							if (!itsSpStudyList.get(i).isEmpty() && itsSpStudyList.get(i).get(0).getPatient().getID() == theDestinationID) {
								itsSpStudyList.get(i).add(aStudy);
								foundSopPatient = true;
								break;
							}
						}
						if (!foundSopPatient) {
							for (i = 0; i < itsMpiStudyList.size(); i++) {
								if (!itsMpiStudyList.get(i).isEmpty() && itsMpiStudyList.get(i).get(0).getPatient().getID() == theDestinationID) {
									itsMpiStudyList.get(i).add(aStudy);
									break;
								}
							}
						}
					}
				}
			}
			setQCOperationPerformedStatus(true);
			// If the primary study was among the moved ones, the refresh closes the editor instead
			// of redisplaying.
			refreshCurrentStudy(isPrimaryStudyDeleted, new QCOperation(QCOperationsType.MOVE, QcOperationLevel.STUDYLEVEL));
		}
		return aQueueID;
	}

	/**
	 * Method mergeSeries.
	 * @param theFromSeries Series
	 * @param theToSeries Series
	 * @return String
	 */
	public String mergeSeries(Series theFromSeries, Series theToSeries) {
		// The image list is snapshotted before the model move, so the presentation-state move and
		// the log still see the merged images.
		List<Image> aMergedImages = new ArrayList<Image>(theFromSeries.getImageList());
		getStudyManager().addDeletedInstance(theFromSeries.getImageList());
		// Unlike most operations here, the local model is changed before the server request is
		// sent.
		QCModelOperationsUtil.moveImages(theFromSeries.getImageList(), theToSeries);
		Study aSourceStudy = theFromSeries.getOwner();
		if (!aSourceStudy.hasSeries()) {
			cleanUpDeletedStudy(aSourceStudy, true);
		}

		String aQueueId = QCRequestManager.mergeSeries(itsServerURL, theFromSeries, theToSeries);

		StudyIPS aStudyIPS = getStudyManager().getStudyIPS(theFromSeries.getStudyInstanceUID(), true);
		moveImageIPS(aMergedImages, theFromSeries, theToSeries, aStudyIPS);
		setQCOperationPerformedStatus(true);
		setClosedStudyInfo(QCViewerUtil.getClosedStudyInfo(theFromSeries.getOwner()));
		refreshCurrentStudy(new QCOperation(QCOperationsType.MERGE, QcOperationLevel.SERIESLEVEL));
		// Logged after the refresh, using the snapshot taken before the move.
		itsCurrentQCOperations.logQCMoveOperations(aMergedImages , theFromSeries, theToSeries);
		return aQueueId;		
	}
	
	/**
	 * @param theSourceStudy
	 * @param theDestinationStudy
	 */
	public void mergeStudies(Study theSourceStudy, Study theDestinationStudy) {
		// The source study is removed locally when it still has series. The editor then closes,
		// and the reason dialog shows the deleted-study message, since MERGE at study level has no
		// message of its own.
		QCRequestManager.mergeStudies(itsServerURL, theSourceStudy, theDestinationStudy);
		setClosedStudyInfo(QCViewerUtil.getClosedStudyInfo(theSourceStudy));
		setQCOperationPerformedStatus(true);

		if (theSourceStudy.getSeriesList() != null && theSourceStudy.getSeriesList().size() > 0) {
			cleanUpDeletedStudy(theSourceStudy, true);
		}

		closeQCEditor(new QCOperation(QCOperationsType.MERGE, QcOperationLevel.STUDYLEVEL));
	}

	/**
	 * Method splitImagesToNewSeries.
	 * @param theSelectedObjects List<Image>
	 * @param theModificationSet Map<Integer,String>
	 * @param theDICOMAttributeModification List<DICOMAttributeModification>
	 */
	public void splitImagesToNewSeries(List<Image> theSelectedObjects, Map<Integer, String> theModificationSet, List<DICOMAttributeModification> theDICOMAttributeModification) {

		// A null or empty selection does nothing. The new series is created in the source series'
		// study and receives the caller's modifications before the images move into it.
		if (!(theSelectedObjects == null || theSelectedObjects.isEmpty())) {
			Series aModifiedSeries = theSelectedObjects.get(0).getOwner();
			Series theNewSeries = new Series(aModifiedSeries.getOwner());
			QCModelOperationsUtil.applyModificationsToSeries(theNewSeries, theModificationSet);
			
			String aToMovedSOPInstanceUIDs = null;

			StringBuilder aOrigSOPInstanceUIDsStr = new StringBuilder();
			for (Image aImage : theSelectedObjects) {
				aOrigSOPInstanceUIDsStr.append(aImage.getServerIndependentSOPInstanceUID()).append(",");
				if (!StringUtils.isNullOrEmpty(aModifiedSeries.getOwner().getVirtualLocation()) && !StringUtils.isNullOrEmpty(aImage.getOrigSOPInstanceUID())) {
					aOrigSOPInstanceUIDsStr.append(aImage.getSOPInstanceUID()).append(",");
				}
			}
			aToMovedSOPInstanceUIDs = aOrigSOPInstanceUIDsStr.substring(0, aOrigSOPInstanceUIDsStr.length()-1);
			// The request map is a copy, so keys 2 and 524312 are added without changing the
			// caller's map.
			Map<Integer,String> aMap = new HashMap<Integer,String>(theModificationSet);
			aMap.put(2, "true");
			aMap.put(524312, aToMovedSOPInstanceUIDs);
			QCRequestManager.splitImagesInToNewSeries(itsServerURL, aMap);
			getStudyManager().addDeletedInstance(theSelectedObjects);
			QCModelOperationsUtil.moveImages(theSelectedObjects, theNewSeries);
			StudyUtils.setSeriesAttributes(theNewSeries, theNewSeries);
			QCModelOperationsUtil.applyDicomAttributeModification(theNewSeries, theDICOMAttributeModification);
			if (theNewSeries.getImageCount() > 0) {
				// The new series takes the DICOM object of its first image.
				DICOMDataObjectProxy aDicomObject =	theNewSeries.getImage(0).getDICOMObject();
				theNewSeries.setDICOMObject(aDicomObject);
			}
			StudyIPS aStudyIPS = getStudyManager().getStudyIPS(theNewSeries.getStudyInstanceUID(), true);
			moveImageIPS(theSelectedObjects, aModifiedSeries, theNewSeries, aStudyIPS);
			itsCurrentQCOperations.logQCSplitOperations(theSelectedObjects , aModifiedSeries, theNewSeries);
			// Selection is kept only while the source series still has images; an emptied source
			// clears it.
			boolean isRetainSelection = (aModifiedSeries.getImageCount() > 0);
			refreshCurrentStudy(isRetainSelection, false, new QCOperation(QCOperationsType.SPLIT, QcOperationLevel.IMAGELEVEL));
			setQCOperationPerformedStatus(true);
		}
	}

	/**
	 * Is User Has Basic Qc operation priv or not
	 */
	public static boolean isUserHasQcOperationPriv() {
		// Each privilege check asks the PreferenceManager for one named privilege;
		// isQCOperationAllowed uses the basic one.
		return PreferenceManager.getInstance().hasPrivilege("vw.qc.basic");
	}

	/**
	 * Is User Has Merge, Move, Split operation privilege or not
	 */
	public static boolean isUserHasMergeMoveSplitPriv() {		
		return PreferenceManager.getInstance().hasPrivilege("vw.qc.mergemovesplitoperation");
	}

	/**
	 * Is User Has Move Between Patients Priv or not
	 */
	public static boolean isUserHasMoveBetweenPatientsPriv() {		
		return PreferenceManager.getInstance().hasPrivilege("vw.qc.moveoperationsbetweenpatients");
	}

	/**
	 * Is User Has Merge Between Patients Priv or not
	 */
	public static boolean isUserHasMergeBetweenPatientsPriv() {		
		return PreferenceManager.getInstance().hasPrivilege("vw.qc.mergeoperationsbetweenpatients");
	}

	/**
	 * Is User Has Patient Edit Priv or not
	 */
	public static boolean isUserHasPatientEditPriv() {
		return PreferenceManager.getInstance().hasPrivilege("vw.qc.editpatientdemographicdata");
	}

	/**
	 * Is User Has Study Edit Priv or not
	 */
	public static boolean isUserHasStudyEditPriv() {
		return PreferenceManager.getInstance().hasPrivilege("vw.edit.demographic.data");
	}

	/**
	 * Is User Has Delete Priv or not
	 */
	public static boolean isUserHasDeletePriv() {
		return PreferenceManager.getInstance().hasPrivilege("vw.candeleteimagefromstudy");
	}
	
	/**
	 * Returns true without any check when study status is ignored. The destination is checked only
	 * when it is non-empty and differs from the source. The warning dialog is queued on the event
	 * thread, so false is returned before the user sees it.
	 */
	public boolean checkStudyStateForQC(String theFromStudyInstanceUID, String theToStudyInstanceUID, final Component theParentComponent) {
		boolean aPerformQCFlag = true;
		if (!StudyUtils.isIgnoreStudyStatus()) {			
			boolean aSourceStudyStateReadOrAfterRead = false;
			boolean aDestinationStudyStateReadOrAfterRead = false;
			if (!StringUtils.isNullOrEmpty(theFromStudyInstanceUID)) {				
				aSourceStudyStateReadOrAfterRead = isStudyStateReadOrAfterRead(theFromStudyInstanceUID); 
			}			
			if (!StringUtils.isNullOrEmpty(theToStudyInstanceUID) && !theToStudyInstanceUID.equals(theFromStudyInstanceUID) ) {
				aDestinationStudyStateReadOrAfterRead = isStudyStateReadOrAfterRead(theToStudyInstanceUID);
			}
			if (aSourceStudyStateReadOrAfterRead || aDestinationStudyStateReadOrAfterRead) {
				itsLogger.warn("checkStudyStateForQC: attempt to perform QC operation on study " + theFromStudyInstanceUID + " in  Read or Transcribed or Preliminary or Final state");
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						SynthDialog.showMessageDialogInEventThread(theParentComponent, "Study not available for QC: Study status is Read or after Read", "Merge PACS Workstation", JOptionPane.WARNING_MESSAGE, false);
					}
				});
				aPerformQCFlag = false;
			}
		}
		return aPerformQCFlag;
	}

	/**
	 * Checks for "vw.manage.dicomoverlay.preferences" security privilege. Only when the
	 * user has this privilege, should button available for editing site preferences be enabled
	 */
	public static boolean isUserHasSitePreferencePrivilege() {
		return PreferenceManager.getInstance().hasPrivilege("vw.manage.dicomoverlay.preferences");
	}

	/**
	 * Is User Has Advanced Qc operation privilege or not
	 */
	public static boolean isUserHasAdvancedQcOperationPriv() {
		return PreferenceManager.getInstance().hasPrivilege("vw.qc.advanced");
	}

	/**
	 * Is QC Operation Allowed or not
	 */
	public static boolean isQCOperationAllowed() {
		return isUserHasQcOperationPriv();
	}

	/* Returns true if the given study is locked by another user */
	public boolean isStudyLockedButNotOpenedInQcAsPrimary(String theStudyInstanceUID) {
		boolean isStudyLockedByOtherUsers = false;
				
		if (isStudyOpenedInQCAsPrimary(theStudyInstanceUID))
			return false;
		
		if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
			itsLogger.warn("StudyInstanceUID  can't be null to check the Locked status in the database server");
			return isStudyLockedByOtherUsers;
		}

		 StudySynopsis aStudySynopsis = getStudyManager().getStudySynopsis(theStudyInstanceUID);

		String aLockedUser = null;
		if (aStudySynopsis == null) {
			aLockedUser = QCRequestManager.getLockedUser(getStudyManager().getBaseUrl(), theStudyInstanceUID);
		} else {
			aLockedUser = aStudySynopsis.getLockedUser();
		}
		return !StringUtils.isNullOrEmpty(aLockedUser);
	}

	/**
	 * Sends out an QC Operation XML
	 */
	public void processPost() {
		// Does nothing when there is no history log. An unchanged log shows an info dialog;
		// otherwise the log is serialized to XML in memory with the platform default charset,
		// logged, and exported. Failures are only logged.
		if (itsCurrentQCOperations != null) {

			if (itsCurrentQCOperations.getQCStudyOperationType() == QCOperationsType.UNCHANGED) {
				JOptionPane.showMessageDialog(null, "No QC Operations were performed to send.", "No QC Operations performed",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			try {
				try (ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
						XMLPrintStream aPrintStream = new XMLPrintStream(aByteArrayOutputStream)) {
					itsCurrentQCOperations.writeXML(aPrintStream);
					String aXMLString = new String(aByteArrayOutputStream.toByteArray());
					itsLogger.info(aXMLString);
					String aResponse = QCPostXmlExporter.exportXmlToCims(aXMLString, itsServerURL);
					JOptionPane.showMessageDialog(null, aResponse, "Send Alert", JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (Exception theException) {
				itsLogger.error("Exception exporting an XML", theException);
			}
		}
	}

	/**
	 * Set site configuration panel if true.
	 * Restores window if false.
	 * 
	 * @param theConfigMode boolean
	 */
	public void setConfigPanel(boolean theConfigMode) {
		// The button panel can have one parent in Swing, so it is re-added to whichever panel goes
		// on top. Leaving config mode reuses the cached priors when present and rebuilds the tree
		// table.
		if (theConfigMode) {
			itsQCConfigPanel = new QCConfigPanel(this);
			QCEditorPanelUtil.setEtchedBorder(itsQCConfigPanel);
			itsQCConfigPanel.add(itsButtonPanel, BorderLayout.SOUTH);
			itsSplitPane.setTopComponent(itsQCConfigPanel);
		} else {
			getPriorStudyList();
			itsQCTreeTablePanel.setStudy(itsCurrentStudy, itsPcsStudyList, itsSpStudyList, itsMpiStudyList);
			QCEditorPanelUtil.setEtchedBorder(itsQCTreeTablePanel);
			itsQCTreeTablePanel.add(itsButtonPanel, BorderLayout.SOUTH);
			itsSplitPane.setTopComponent(itsQCTreeTablePanel);
		}
	}

	/**
	 * Returns panel containing QCModality TreeTable
	 * @return QCModalityTreeTablePanel
	 */
	public QCConfigPanel getQCModalityTreeTablePanel() {
	    return itsQCConfigPanel;
	}

	/**
	 * @return QCButtonPanel
	 */
	public QCButtonPanel getQCButtonPanel() {
	    // Valid after the first setStudy call, which always creates a QCButtonPanel.
	    return (QCButtonPanel)itsButtonPanel;
	}

	/**
	 * @return QCEditorStudy list for PCS
	 */
	public List<QCEditorStudy> getPcsStudyList() {
		// Each getter fetches priors only when its own list is null; the fetch fills all three
		// grouped lists.
		if (itsPcsStudyList == null) {
			getPriorStudyList();
		}
		return itsPcsStudyList;
	}
	
	/**
	 * @return Vector of QCEditorStudy list for MPI
	 */
	public List<Vector<QCEditorStudy>> getMpiStudyList() {
		if (itsMpiStudyList == null) {
			getPriorStudyList();
		}
		return itsMpiStudyList;
	}
	
	/**
	 * @return Vector for QCEditorStudy list for SOP
	 */
	public List<Vector<QCEditorStudy>> getSpStudyList() {
		if (itsSpStudyList == null) {
			getPriorStudyList();
		}
		return itsSpStudyList;
	}
	
	/**
	 * Order follows the Pcs list, so the primary's UID is first when the fetch placed it there.
	 */
	public List<String> getPcsSUIDs() {
		List<String> suid = new ArrayList<String>();
		for (QCEditorStudy aStudy : getPcsStudyList()) {
			suid.add(aStudy.getStudyInstanceUID());
		}
		return suid;
	}
	
	/**
	 * Flattens all Mpi groups into one list in group order.
	 */
	public List<String> getMpiSUIDs() {
		List<String> suid = new ArrayList<String>();
		List<Vector<QCEditorStudy>> mpiStudyList = getMpiStudyList();
		for (List<QCEditorStudy> studyList : mpiStudyList) {
			for (QCEditorStudy aStudy : studyList) {
				suid.add(aStudy.getStudyInstanceUID());
			}
		}
		return suid;
	}
	
	/**
	 * @return List<QCEditorStudy> prior list
	 */
	public List<QCEditorStudy> getPriorStudyList() {
		// Returns the cached list when present. Otherwise the groups come from the exam context's
		// prepared data, which is cleared after one use, or from the server's prior consolidation.
		// The server call takes no Mpi list, so in that branch the Mpi groups stay empty.
		StopWatch stopWatch = new StopWatch("PROFILE: getPriorStudyList(): ");
		stopWatch.start();
		if (itsPriorStudyList != null) { return itsPriorStudyList; }

		StudyManager aStudyManager = getStudyManager();
		// The list is created before the checks. If anything below throws, the priors are dropped
		// and the grouped lists emptied, so the next call fetches them again.
		itsPriorStudyList = new ArrayList<QCEditorStudy>();

		try {
			if (aStudyManager == null) {
				throw new Exception("Invalid Studies for Export theStudyManager == null"); //$NON-NLS-1$
			}
			if (aStudyManager.getPrimaryStudy() == null) {
				throw new Exception("Invalid Studies for Export theStudyManager.getPrimaryStudy() == null"); //$NON-NLS-1$
			}
			List<String> pcsStudyListT = new Vector<String>();
			List<Vector<String>> soPriorStudyListT = new ArrayList<Vector<String>>();
			List<Vector<String>> mpiPriorStudyListT = new ArrayList<Vector<String>>();

			consolidatedPatientInfoBasedOnPCS = new HashMap<String, PatientInfo>();

			List<StudyInfo> tempListOfpriors = new ArrayList<StudyInfo>();
			LaunchedExamContext examContext = aStudyManager.getLaunchedExamContext();
			if (examContext.isPriorsDataReadyForQC()) {
				pcsStudyListT.addAll(examContext.getPCSMatchedStudyList());
				soPriorStudyListT.addAll(examContext.getSOPMatchedStudyList());
				mpiPriorStudyListT.addAll(examContext.getMPIMatchedStudyList());
				consolidatedPatientInfoBasedOnPCS.putAll(examContext.getConsolitatedPatientInfoBasedOnPCS());
				tempListOfpriors.addAll(examContext.getPriorStudyInfos());
				examContext.clearPriorsStudyDetailsLoadedForQC();
			} else {
				String[] aPriorStudyUIDList = aStudyManager.getPriorsStudyInstanceUids();
				stopWatch.resetLapTime();
				ExamServiceClient remoteExamClient = WebServiceClientCache.getInstance().getExamServiceClient(aStudyManager.getStudyLocator(aStudyManager.getPrimaryStudyUID()).getServerURL());
				remoteExamClient.consolidatePriors(aStudyManager.getPrimaryStudyUID(), aPriorStudyUIDList, pcsStudyListT,
						soPriorStudyListT, consolidatedPatientInfoBasedOnPCS, tempListOfpriors);

				itsLogger.info(stopWatch.formatLapTime(" consolidatePriors from server"));
			}
			Map<String, QCEditorStudy> studyMap = new HashMap<String, QCEditorStudy>();
			List<String> aPriorStudyUIDsFromExternalVolume = new ArrayList<String>();
			stopWatch.resetLapTime();
			for (StudyInfo studyInfo : tempListOfpriors) {
				// Priors in state "DELETED_C" are fetched again from the external volume. putAll
				// then replaces their entries by UID with the fetched versions.
				if ("DELETED_C".equals(studyInfo.getTorvodorState())) {
					aPriorStudyUIDsFromExternalVolume.add(studyInfo.getStudyInstanceUid());
				}
				QCEditorStudy qcStudy = new QCEditorStudy(studyInfo);
				studyMap.put(qcStudy.getStudyInstanceUID(), qcStudy);
			}
			// get study info from external volume
			if (!aPriorStudyUIDsFromExternalVolume.isEmpty()) {
				Map<String, QCEditorStudy> mapOfQCEditorStudy = QCRequestManager.getStudiesFromExternalVolume(itsServerURL,
						aPriorStudyUIDsFromExternalVolume);
				studyMap.putAll(mapOfQCEditorStudy);
			}
			itsLogger.info(stopWatch.formatLapTime(" get study info for studies on external volume"));
			// the prior list holds the priors only; the current study is added to studyMap afterwards
			itsPriorStudyList.addAll(studyMap.values());

			// The primary is put into the map only after the prior list is filled, so it can
			// appear in the Pcs group without being cached as a prior.
			studyMap.put(itsCurrentStudy.getStudyInstanceUID(), itsCurrentStudy);

			itsPcsStudyList = new Vector<QCEditorStudy>();
			// UIDs not found in the map are skipped. The primary goes to index 0 and the others
			// keep the server order.
			for (String aStudy: pcsStudyListT) {
				if (studyMap.containsKey(aStudy)) {
					QCEditorStudy consolidatedStudy = studyMap.get(aStudy);
					consolidatePatientInfo(consolidatedStudy);
					
					if (consolidatedStudy.getStudyInstanceUID().equalsIgnoreCase(itsCurrentStudy.getStudyInstanceUID())) {
						itsPcsStudyList.add(0, consolidatedStudy);
					} else {
					itsPcsStudyList.add(consolidatedStudy);
					}					
					itsOpenedStudyUIDs.add(consolidatedStudy.getStudyInstanceUID());
				}
			}
			
            // A group whose UIDs are all unknown still adds an empty Vector; later lookups skip
            // empty groups.
            itsMpiStudyList = new Vector<Vector<QCEditorStudy>>();
            for (List<String> groupedStudies : mpiPriorStudyListT) {
                Vector<QCEditorStudy> groupedStudiesT = new Vector<QCEditorStudy>();
				for (String aStudy: groupedStudies) {
					if (studyMap.containsKey(aStudy)) {
						QCEditorStudy consStudy = studyMap.get(aStudy);
						consolidatePatientInfo(consStudy);
						groupedStudiesT.add(consStudy);
						itsOpenedStudyUIDs.add(consStudy.getStudyInstanceUID());
					}
				}
                itsMpiStudyList.add(groupedStudiesT);
            }
            
            itsSpStudyList = new Vector<Vector<QCEditorStudy>>();
            for (List<String> groupedStudies : soPriorStudyListT) {
                Vector<QCEditorStudy> groupedStudiesT = new Vector<QCEditorStudy>();
				for (String aStudy: groupedStudies) {
					if (studyMap.containsKey(aStudy)) {
						QCEditorStudy consStudy = studyMap.get(aStudy);
						consolidatePatientInfo(consStudy);
						groupedStudiesT.add(consStudy);
						itsOpenedStudyUIDs.add(consStudy.getStudyInstanceUID());
					}
				}
                itsSpStudyList.add(groupedStudiesT);
            }
		} catch (Exception anException) {
			// Failures are logged; the caller receives an empty list.
			itsLogger.error(anException.getMessage(), anException);
			// Returns a new empty list rather than the field, which clearPriors has nulled, so the
			// next call fetches again.
			itsPcsStudyList = new Vector<QCEditorStudy>();
			itsSpStudyList = new Vector<Vector<QCEditorStudy>>();
			itsMpiStudyList = new Vector<Vector<QCEditorStudy>>();
			clearPriors();
			return new ArrayList<QCEditorStudy>();
		}

		itsLogger.info(stopWatch.formatTime(" Total Time for " + itsPriorStudyList.size() + " priors"));
		return itsPriorStudyList;
	}

    /**
     * Requires getPriorStudyList to have created the map. A study without an entry keeps its own
     * patient data; otherwise it receives the consolidated fields and a display name formatted
     * from the consolidated patient name.
     */
    protected void consolidatePatientInfo(QCEditorStudy study) {
        PatientInfo consolidatedPatInfo = consolidatedPatientInfoBasedOnPCS.get(study.getStudyInstanceUID());
        Patient studyPatInfo = study.getPatient();
        
        if (consolidatedPatInfo != null) {
            ConsolidatedPatientInfo pInfo = new ConsolidatedPatientInfo();
            pInfo.setDateOfBirth(consolidatedPatInfo.getPatientDob());
            pInfo.setPatientName(consolidatedPatInfo.getPatientName());
            pInfo.setSex(consolidatedPatInfo.getPatientSex());
            pInfo.setConsolidationRequired(consolidatedPatInfo.isConsolidationRequired());
            pInfo.setPatientID(consolidatedPatInfo.getPatientId());
            pInfo.setPtidIssuer(consolidatedPatInfo.getPtIdIssuer());
            studyPatInfo.setConsolidatedPatientInfo(pInfo);
            studyPatInfo.setDisplayName(ClientDisplayUtils.formatDICOMPersonName(consolidatedPatInfo.getPatientName()));            
        }        
    }
	
	public boolean deleteStudies(List<QCEditorStudy> theStudiesList, boolean createServerRequest) {
		// Iterates over a copy because cleanUpDeletedStudy removes entries from the Pcs and prior
		// lists, and callers may pass those lists. The performed flag is set before any work.
		final List<QCEditorStudy> aCopiedStudiesList = new ArrayList<QCEditorStudy>(theStudiesList);
		boolean isPrimaryStudyDeleted = false;
		setQCOperationPerformedStatus(true);

		try {
			if (createServerRequest) {
				// The server delete runs on a SwingWorker and is not awaited, so the local cleanup
				// and refresh proceed at once.
				SwingWorker itsWorker = new SwingWorker<Void, Void>() {
					@Override
					public Void doInBackground() {
						QCRequestManager.deleteStudies(itsServerURL, theStudiesList);
						return null;
					}
				};
				itsWorker.execute();
			}

			for (QCEditorStudy aStudy : aCopiedStudiesList) {
				isPrimaryStudyDeleted = isPrimaryStudyDeleted || cleanUpDeletedStudy(aStudy.getStudy(), createServerRequest);
			}

			if (createServerRequest) {
				refreshCurrentStudy(isPrimaryStudyDeleted, new QCOperation(QCOperationsType.DELETED, QcOperationLevel.STUDYLEVEL));
			}
		} catch (Exception anException) {
			itsLogger.error(anException.getMessage(), anException);
		}
		return isPrimaryStudyDeleted;
	}

	/**
	 * @param theCarriedOutOperation
	 */
	public void refreshCurrentStudy(QCOperation theCarriedOutOperation) {
		// Delegates with the primary treated as still present.
		refreshCurrentStudy(false, theCarriedOutOperation);
	}

	/**
	 * @param isRetainSelection
	 * @param isPrimaryStudyDeleted
	 * @param theOperationType
	 */
	private void refreshCurrentStudy(boolean isRetainSelection, boolean isPrimaryStudyDeleted, QCOperation theOperationType) {
		// The editor stays open only when the primary was not deleted and the study is offline or
		// still has content. Otherwise it closes with the operation's reason message. The
		// closed-study summary is filled first if no operation set it.
		if (!isPrimaryStudyDeleted && (!itsCurrentStudy.isOnline() || isCurrentStudyAvailable())) {
			if (getClosedStudyInfo() == null) {
				setClosedStudyInfo(QCViewerUtil.getClosedStudyInfo(itsCurrentStudy.getStudy()));
			}
			// unselect all studies in all tables on model change except for attribute modification
			if (isRetainSelection && QCOperationsType.MODIFIED != theOperationType.type) {
				getQCTable().applySelectionForAllRows(false);
			}
			// Passing the current study back makes setStudy keep the same wrapper and history log,
			// and only refresh the view.
			setStudy(itsCurrentStudy, isRetainSelection, true);
		} else {
			closeQCEditor(theOperationType);
		}
	}
	
	/**
	 * @param isPrimaryStudyDeleted
	 * @param theOperationType
	 */
	private void refreshCurrentStudy(boolean isPrimaryStudyDeleted, QCOperation theOperationType) {
		// Delegates with the selection not retained.
		refreshCurrentStudy(false, isPrimaryStudyDeleted, theOperationType);
	}
	
	/**
	 * @param theDistinctImageListsToSplit
	 * @param theNewSeriesDesc
	 */
	public void autoSplitImagesToNewSeries(List<List<Image>> theDistinctImageListsToSplit, String theNewSeriesDesc) {
		// Each non-empty list becomes its own new series named with a suffix, such as "desc-1",
		// "desc-2". An empty or null list throws a RuntimeException after the earlier lists have
		// already been moved in the local model, and before any server request.
		List<DICOMAttributeModification> aModificationList = new ArrayList<DICOMAttributeModification>();
		Series aModifiedSeries = null;
		LinkedHashMap<String, String>  aDistinctImageMapToSplit = new LinkedHashMap<String, String>();
		for (int  i = 0; i < theDistinctImageListsToSplit.size(); i++) {
			String aNewSeriesInstanceUID = MUIDFactoryProxy.getUID();
			aModificationList.add(new DICOMAttributeModification(32, 14, 1, aNewSeriesInstanceUID));
			aModificationList.add(new DICOMAttributeModification(8, 4158, 1, theNewSeriesDesc + "-" + (i + 1)));
			List<Image> aSortedObjects = theDistinctImageListsToSplit.get(i);
			if (aSortedObjects == null || aSortedObjects.size() == 0) {
				itsLogger.error("The sorted image list is null or empty.");
				throw new RuntimeException("The sorted image list shouldn't be null");
			}

			aModifiedSeries = aSortedObjects.get(0).getOwner();
			Series aNewSeries = new Series(aModifiedSeries.getOwner());
			StudyUtils.setSeriesAttributes(aNewSeries, aModifiedSeries);
			aNewSeries.setSeriesDescription(theNewSeriesDesc + "-" + (i + 1));
			aNewSeries.setSeriesInstanceUID(aNewSeriesInstanceUID);
			// The series number is one more than the study's current maximum series number.
			aNewSeries.setSeriesNumber((QCViewerUtil.getMaxSeriesNumber(aNewSeries.getOwner()) + 1) + "");
			String aToMovedSOPInstanceUIDs = null;

			StringBuilder aOrigSOPInstanceUIDsStr = new StringBuilder();
			for (Image anImage : aSortedObjects) {
				aOrigSOPInstanceUIDsStr.append(anImage.getServerIndependentSOPInstanceUID()).append(",");
				if (!StringUtils.isNullOrEmpty(aModifiedSeries.getOwner().getVirtualLocation()) && !StringUtils.isNullOrEmpty(anImage.getOrigSOPInstanceUID())) {
					aOrigSOPInstanceUIDsStr.append(anImage.getSOPInstanceUID()).append(",");
				}
			}
			aToMovedSOPInstanceUIDs = aOrigSOPInstanceUIDsStr.substring(0, aOrigSOPInstanceUIDsStr.length()-1);

			QCModelOperationsUtil.moveImages(aSortedObjects, aNewSeries);
			StudyIPS aStudyIPS = getStudyManager().getStudyIPS(aNewSeries.getStudyInstanceUID(), false);
			moveImageIPS(aSortedObjects, aModifiedSeries, aNewSeries, aStudyIPS);
			QCModelOperationsUtil.applyDicomAttributeModification(aNewSeries, aModificationList);
			if (aNewSeries.getImageCount() > 0) {
				DICOMDataObjectProxy aDicomObject = aNewSeries.getImage(0).getDICOMObject();
				aNewSeries.setDICOMObject(aDicomObject);
			}
			itsCurrentQCOperations.logQCSplitOperations(aSortedObjects , aModifiedSeries , aNewSeries);
			// LinkedHashMap keeps the split order in the single server request sent after the
			// loop.
			aDistinctImageMapToSplit.put(aNewSeriesInstanceUID, aToMovedSOPInstanceUIDs);
		}
		// The source series is taken from the last list processed and keeps the plain description
		// without a suffix.
		aModifiedSeries.setSeriesDescription(theNewSeriesDesc);
		QCRequestManager.autoSplitImages(itsServerURL, aDistinctImageMapToSplit, aModifiedSeries);
		setQCOperationPerformedStatus(true);
		refreshCurrentStudy(new QCOperation(QCOperationsType.SPLIT, QcOperationLevel.IMAGELEVEL));
	}

	public String getServerURL() {
		return itsServerURL;
	}

	/**
	 * @param theSourcePatient
	 * @param theDestinationPatient
	 * @param theTargetTorvodorStudyList
	 */
	public String mergePatient(Patient theSourcePatient, Patient theDestinationPatient, TorvodorStudy[] theTargetTorvodorStudyList) {
		// The server merge is requested first. If the current patient is the source, the primary
		// and its priors are emptied locally and the refresh closes the editor. If it is the
		// destination, the target studies are loaded, re-parented to the primary's patient and
		// added to the Pcs list.
		String aQueueId = QCRequestManager.mergePatient(itsServerURL, theSourcePatient, theDestinationPatient);
		boolean isPrimaryStudyDeleted = false;
		if (itsCurrentStudy.getPatient().getID() == theSourcePatient.getID()) {
			// delete all current priors and primary study so that the data will be pulled from Patient again
			List<QCEditorStudy> aPriorStudyList = getPriorStudyList();
			Study aStudy = itsCurrentStudy.getStudy();
			setClosedStudyInfo(QCViewerUtil.getClosedStudyInfo(aStudy));
			// Both image and non-image series are deleted. When no image series remain, the QC
			// series windows are purged.
			QCModelOperationsUtil.deleteSeries(aStudy, aStudy.getSeriesList());
			QCModelOperationsUtil.deleteSeries(aStudy, aStudy.getNonImageSeriesList());
			if (aStudy.getSeriesCount() == 0) {
				QCSeriesWindowManager aSeriesWindowManager = getSeriesWindowManager(aStudy.getStudyInstanceUID());
				if (aSeriesWindowManager != null) {
					aSeriesWindowManager.purgeQCSeriesWindows();
				}
			}
			isPrimaryStudyDeleted = deleteStudies(aPriorStudyList, false);
		} else if (itsCurrentStudy.getPatient().getID() == theDestinationPatient.getID()) {
			List<QCEditorStudy> aSourcePriorList = new ArrayList<QCEditorStudy>(theTargetTorvodorStudyList.length);
			for (TorvodorStudy aTorvodorStudy : theTargetTorvodorStudyList) {
				// Each target study is loaded through getStudy, which may come from the server or
				// the StudyManager.
				aSourcePriorList.add(new QCEditorStudy(getStudy(aTorvodorStudy.getStudyInstanceUID())));
			}
			// delete all the source priors and merge them into the current prior list
			isPrimaryStudyDeleted = deleteStudies(aSourcePriorList, false);
			for (QCEditorStudy qcStudy : aSourcePriorList) {
				StudyUtils.setPatientAttributes(qcStudy.getStudy(), itsCurrentStudy.getStudy());
				itsPcsStudyList.add(qcStudy);
			}
		}
		setQCOperationPerformedStatus(true);
		refreshCurrentStudy(isPrimaryStudyDeleted, new QCOperation(QCOperationsType.MERGE, QcOperationLevel.PATIENTLEVEL));
		// If the current study is still available select the Patient Level Node
		if (isCurrentStudyAvailable()) {
			getQCTreeTablePanel().selectPatientLevelNode();
		}
		return aQueueId;
	}
	
	/**
	 * The primary counts as available while it has image series. Without image series, it counts
	 * only if it has instances of the SOP classes in the server's exclusion list.
	 */
	private boolean isCurrentStudyAvailable() {
		Study aStudy = itsCurrentStudy.getStudy();
		boolean isImageSeriesAvailable = (aStudy.getSeriesCount() > 0);
		boolean isExcludedNonImageSeriesAvailable = false;
		if (!isImageSeriesAvailable) {
			isExcludedNonImageSeriesAvailable = (QCViewerUtil.hasExcludedInstances(itsCurrentStudy.getStudy(), getExcludedSOPClassUIDsFromServer())) ;  
		}
		return isImageSeriesAvailable || isExcludedNonImageSeriesAvailable;
	}	
	
	/**
	 * Creates a new study with all the selected series objects as a new series in the new study.
	 * @param theSelectedObjects
	 * @param theModifications
	 * @param closeQCEditorAfterMove 
	 */
	public void createNewStudy(List<Series> theSelectedObjects, Map<Integer, String> theModifications, boolean closeQCEditorAfterMove) {

		if (!(theSelectedObjects == null || theSelectedObjects.isEmpty())) {
			Series selectedSeries = theSelectedObjects.get(0);
			Study aSourceStudy = selectedSeries.getOwner();
			getStudyManager().addDeletedInstance(theSelectedObjects);
			String aSourceStudyInstanceUID = aSourceStudy.getStudyInstanceUID();
			String aNewStudyInstanceUID = MUIDFactoryProxy.getUID();	
			Study aDestinationStudy = new Study();
			aDestinationStudy.setTorvodorState(aSourceStudy.getTorvodorState());
			QCModelOperationsUtil.applyModificationsToStudy(aDestinationStudy, theModifications);
			aDestinationStudy.setStudyInstanceUID(aNewStudyInstanceUID);
			aDestinationStudy.setModality(selectedSeries.getModality());
			
			Patient aPatient = new Patient();
			com.torvodor.study.model.StudyInfo aStudyInfo = new com.torvodor.study.model.StudyInfo();
			aStudyInfo.setStudy(aDestinationStudy);
			aStudyInfo.setPatient(aPatient);
			// The StudyInfo links the new study and patient. Each is released once it is no longer
			// needed.
			aDestinationStudy.freeInstance();
			
			String prefix = "";
			// The prefix starts empty and becomes a comma, so two series give "s1,s2" with no
			// trailing comma.
			StringBuilder aOrigSeriesInstanceUIDsStr = new StringBuilder();
			for (Series aSeries : theSelectedObjects) {
				String aSeriesInstanceUID = aSeries.getSeriesInstanceUID();
				aSourceStudy.removeSeries(aSeriesInstanceUID);
				aOrigSeriesInstanceUIDsStr.append(prefix);
				prefix = ",";
				aOrigSeriesInstanceUIDsStr.append(aSeriesInstanceUID);
			}
			// The last argument to getDICOMTagSummary is true here, while the new-patient path
			// passes false.
			String aQueueID = QCRequestManager.moveSeries(itsServerURL, aOrigSeriesInstanceUIDsStr.toString(), aSourceStudyInstanceUID, aNewStudyInstanceUID, QCRequestManager.getDICOMTagSummary(theModifications, true));
			itsLogger.info("Study creation job Id: " + aQueueID);
			// Closing skips building the patient data. Otherwise the study is wrapped only long
			// enough to update its status and refresh, then disposed.
			if (closeQCEditorAfterMove ) {
				setQCOperationPerformedStatus(true);
				aStudyInfo.freeInstance();
				closeQCEditor(new QCOperation(QCOperationsType.MOVE, QcOperationLevel.SERIESLEVEL));
			} else {
				ConsolidatedPatientInfo aConsolidatedPatientInfo = new ConsolidatedPatientInfo();
				aPatient.setConsolidatedPatientInfo(aConsolidatedPatientInfo);
				QCModelOperationsUtil.applyModificationsToPatient(aDestinationStudy, theModifications);
				QCEditorStudy aDestinationQCEditorStudy = new QCEditorStudy(aDestinationStudy);
				aStudyInfo.freeInstance();
				getStudyManager().updateStudyStatus(aDestinationQCEditorStudy);
				refreshCurrentStudy(new QCOperation(QCOperationsType.NEW, QcOperationLevel.NEWSTUDY));
				aDestinationQCEditorStudy.dispose();
				setQCOperationPerformedStatus(true);
			}	
		}	
	}

	/**
	 * @param theSelectedObjects
	 * @param theModifications
	 */
	public QCEditorStudy createNewPatientAndStudy(List<Series> theSelectedObjects, Map<Integer, String> theModifications) {

		// An empty selection reports no operation and returns null. A "-1" queue ID means the
		// patient already exists: a dialog is shown and the local study is not changed.
		if (theSelectedObjects == null || theSelectedObjects.isEmpty()) {
			setQCOperationPerformedStatus(false);
			return null;
		}
		boolean isNewPatientCreated = false;
		Study aSourceStudy = theSelectedObjects.get(0).getOwner();
		String aSourceStudyInstanceUID = aSourceStudy.getStudyInstanceUID();
		getStudyManager().addDeletedInstance(theSelectedObjects);
		Study aDestinationStudy = null;
		List<String> aSeriesInstanceUIDList = new ArrayList<String>();
		
		StringBuilder aOrigSeriesInstanceUIDsStr = new StringBuilder();
		String prefix = "";
		for (Series aSeries : theSelectedObjects) {
			String aSeriesInstanceUID = aSeries.getSeriesInstanceUID();
			aSeriesInstanceUIDList.add(aSeriesInstanceUID);
			aOrigSeriesInstanceUIDsStr.append(prefix); 
			prefix = ","; 
			aOrigSeriesInstanceUIDsStr.append(aSeriesInstanceUID);
		}

		String aNewStudyInstanceUID = MUIDFactoryProxy.getUID();	
		String aQueueID = QCRequestManager.moveSeries(itsServerURL, aOrigSeriesInstanceUIDsStr.toString(), aSourceStudyInstanceUID, aNewStudyInstanceUID, QCRequestManager.getDICOMTagSummary(theModifications, false));
		com.torvodor.study.model.StudyInfo aStudyInfo = null;
		QCEditorStudy aQCEditorStudy = null;
		
		if (!("-1".equalsIgnoreCase(aQueueID))) {
			aDestinationStudy = new Study();
			aDestinationStudy.setTorvodorState(aSourceStudy.getTorvodorState());
			QCModelOperationsUtil.applyModificationsToStudy(aDestinationStudy, theModifications);
			aDestinationStudy.setStudyInstanceUID(aNewStudyInstanceUID);
			
			Patient aPatient = new Patient();
			aStudyInfo = new com.torvodor.study.model.StudyInfo();
			aStudyInfo.setPatient(aPatient);
			aStudyInfo.setStudy(aDestinationStudy);
			aDestinationStudy.freeInstance();
			ConsolidatedPatientInfo aConsolidatedPatientInfo = new ConsolidatedPatientInfo();
			aPatient.setConsolidatedPatientInfo(aConsolidatedPatientInfo);
			QCModelOperationsUtil.applyModificationsToPatient(aDestinationStudy, theModifications);

			for (String aSeriesInstanceUID : aSeriesInstanceUIDList) {
				aSourceStudy.removeSeries(aSeriesInstanceUID);
			}
			// Both StudyIPS lookups pass true before the moved series' state is transferred to the
			// new study.
			StudyIPS aSourceStudyIPS = getStudyManager().getStudyIPS(aSourceStudyInstanceUID, true);
			StudyIPS aDestinationStudyIPS = getStudyManager().getStudyIPS(aNewStudyInstanceUID, true);
			moveSeriesIPS(theSelectedObjects, aSourceStudyIPS, aDestinationStudyIPS);
	
			isNewPatientCreated = true;
			aQCEditorStudy = new QCEditorStudy(aStudyInfo);				
			aStudyInfo.freeInstance();
			itsLogger.info("Patient creation job added successfully QueueID: " + aQueueID );
			// If the moved series emptied the primary, a fresh wrapper of it is set directly
			// instead of refreshing.
			if (aSourceStudyInstanceUID.equals(itsCurrentStudy.getStudyInstanceUID()) && aSourceStudy.getSeriesCount() == 0) {
				setStudy(new QCEditorStudy(aSourceStudy));
			} else {
				refreshCurrentStudy(new QCOperation(QCOperationsType.NEW, QcOperationLevel.NEWPATIENT_AND_STUDY));
			}
			if (!aSourceStudy.hasSeries()) {
				cleanUpDeletedStudy(aSourceStudy, true);
			}
		} else {
			itsLogger.warn("The selected Patient attribute values match an existing patient in the system, so a new patient with these values cannot be created.");
			QCDefineNewObjectsDialog.showPatientExistsMessageDialog();
		}
		// Passing false cannot clear the performed flag, because setQCOperationPerformedStatus
		// only sets it while it is still false.
		setQCOperationPerformedStatus(isNewPatientCreated);
		return aQCEditorStudy;
	}

	/**
	 * Without a plug-in ID, a new uppercase UUID replaces the session ID for each new primary
	 * study.
	 */
	private void createSessionIdIfRequired() {
		if (QCParams.getInstance().getPlugInID() == null) {
			// No plug-in: generate a session ID and assign it to QCParams
			String aSessionId = UUID.randomUUID().toString();
			QCParams.getInstance().setSessionId(aSessionId.toUpperCase());
		}
	}

	public QCEditorStudy getCurrentStudy() {
		return itsCurrentStudy;
	}

	/**
	 * One-way latch: once the flag is true, later calls cannot reset it. Only setStudy resets it,
	 * when it recreates the history log. For example, true then false leaves it true.
	 */
	private void setQCOperationPerformedStatus(boolean isQCPerformed) {
		if (!QCParams.getInstance().isQCOperationsPerformed()) {
			QCParams.getInstance().setQCOperationsPerformed(isQCPerformed);
		}
	}

	/**
	 * @return itsClosedStudyInfo
	 */
	public static QcdicomTagsSummary getClosedStudyInfo() {
		// Static, so every panel shares the last summary recorded by any operation.
		return itsClosedStudyInfo;
	}

	/**
	 * @param theDeletedStudyInfo
	 */
	private static void setClosedStudyInfo(QcdicomTagsSummary theDeletedStudyInfo) {
		itsClosedStudyInfo = theDeletedStudyInfo;
	}

	/**
	 * Checks whether study state is Read or (Read, Transcribed, After Read)
	 * @param theStudyInstanceUID String
	 * @return isStudyStateReadOrAfterRead boolean
	 */
	public boolean isStudyStateReadOrAfterRead(String theStudyInstanceUID) {
		return getStudyManager().isStudyRead(theStudyInstanceUID, true);
	}

	/**
	 * Shows Reason Dialog and updates information about study closing status.
	 * Close the QC Editor Window
	 * @param theOperation QCOperation
	 */
	private void closeQCEditor(QCOperation theOperation) {
		
		// Runs the window-close cleanup first, which unlocks external studies and clears the
		// opened-UID set. It then shows the reason dialog before telling the StudyManager to
		// close.
		handleWindowClose();
		
		// Show the Reason Dialog
		showReasonDialog(theOperation);

		// tell the StudyManager to forget about the primary study
        StudyWindow aPrimaryStudyWindow = itsImageViewerContentPane.getStudyWindowManager().getPrimaryStudyWindow();
        StudyManager.StudyChangeState aCloseQCEditorCurrentStudy = getStudyManager().closeQCEditorForceFully(theOperation.type);
		// purge the primary study only when the study open operation was allowed
		if (aCloseQCEditorCurrentStudy != StudyManager.StudyChangeState.UserCancelledRequest) {
			if (aPrimaryStudyWindow != null) {
				try {
					aPrimaryStudyWindow.purgeData();
				} catch (Exception anException) {
					itsLogger.warn("closeQCEditor(): exception thrown.", anException);
				}
			}

			// Cleans up the QC View
			getImageViewerContainer().closeInstance(getImageViewerContainer().getCurrentFrame());
		}
	}

	/**
	 * updates copy progress bar count.
	 */
	public synchronized  void notifyImageTransfered() {
		// Must follow showCopyProgressDialog, which sets the count. For example, a count of 3
		// closes the editor on the third call, after the dialog is set to 100 on the event thread.
		itsCopyThreadCount--;
		if (itsCopyThreadCount == 0) {
			Runnable aRunnable = new Runnable() {
				@Override
				public void run() {
					itsCopyProgresDialog.updateCopyProgress(QCOperationEventTag.COMPLETED, "", 100);
					closeQCEditor (new QCOperation(QCOperationsType.COPY, QcOperationLevel.SERIESLEVEL));
				}
			};
			SwingUtilities.invokeLater(aRunnable);
		}
	}

	/**
	 * Shows copy progress dialog.
	 * @param theMaxValue int
	 * @param theThreadCount int
	 */
	public synchronized void showCopyProgressDialog (int theMaxValue, int theThreadCount) {
		// The thread count is taken only on the first call. Later calls only raise the progress
		// bar maximum; for example, 10 then 5 raises it by 5.
		if (itsCopyThreadCount == null) {
			itsCopyThreadCount = theThreadCount;
		}
		if (itsCopyProgresDialog == null) {
			itsCopyProgresDialog = QCOperationProgressBar.showQCOperationProgressBarDialog(getOwner().getOwner().getCurrentFrame(), theMaxValue);
			itsCopyProgresDialog.progressStart("Copy operation Started.");
		} else {
			itsCopyProgresDialog.increaseProgressBarMaxValue(theMaxValue);
		}
	}

	/**
	 * updates copy progress dialog.
	 * @param theEventTag QCOperationEventTag
	 * @param theMessage String
	 */
	public void updateCopyProgress(final QCOperationEventTag theEventTag, final String theMessage) {
		// Advances the bar by one on the event thread; requires the dialog from
		// showCopyProgressDialog.
		Runnable aRunnable = new Runnable() {
			@Override
			public void run () {
				itsCopyProgresDialog.updateCopyProgress(theEventTag, theMessage, itsCopyProgresDialog.getProgressValue() + 1);
			}
		};
		SwingUtilities.invokeLater(aRunnable);
	}
	
	/**
	 * Shows the Reason Dialog
	 * @param theQCOperation
	 */
	public static void showReasonDialog(QCOperation theQCOperation) {
		// Show the resaon dialog to get the user input
		String aLableText = "Reason for QC:";
		String aMessageText;

		// Unmatched combinations fall through to the deleted-study message, for example MERGE at
		// study level or DELETED at any level.
		if (theQCOperation.type == QCOperationsType.COPY) {
			aMessageText = "Copy operation has been initiated. QC Editor will close now.";
		} else if (theQCOperation.type == QCOperationsType.MOVE && theQCOperation.level == QcOperationLevel.SERIESLEVEL) {
			aMessageText = "Move operation has been initiated. QC Editor will close now.";
		} else if (theQCOperation.type == QCOperationsType.MOVE && theQCOperation.level == QcOperationLevel.STUDYLEVEL) {
			aMessageText = "The primary study has been moved. QC Editor will close now.";
		} else if (theQCOperation.type == QCOperationsType.MERGE && theQCOperation.level == QcOperationLevel.PATIENTLEVEL) {
			aMessageText = "The primary study's Patient has been merged. QC Editor will close now.";
		}else if (theQCOperation.type == QCOperationsType.MODIFIED && theQCOperation.level == QcOperationLevel.STUDYLEVEL) {
			aMessageText = "The primary study has been modified. QC Editor will close now.";
		}  else {
			aMessageText = "The primary study has been deleted. QC Editor will close now.";
		}

		QCReasonDialog aShowReasonDialog = QCReasonDialog.showReasonDialog(aMessageText, aLableText, "Merge PACS Workstation");

		// The reason is sent only when a session ID exists, an operation was performed and a
		// closed-study summary was recorded.
		if (QCParams.getInstance().getSessionId() != null && QCParams.getInstance().isQCOperationsPerformed() && getClosedStudyInfo() != null) {
			// Send the resaon to the sever side monitorig
			QCRequestManager.getRequestClient(ViewerApplication.getServerRootURL()).createReasonForCloseStudyEvent(getClosedStudyInfo(),
					QCParams.getInstance().getSessionId(), aShowReasonDialog.getReasonText());
		}
	}


	public boolean isExternalLaunch() {
		return isExternalLaunch;
	}
	
	/**
	 * perform a few of the clean up work when user click window close button.
	 */
	public void handleWindowClose() {
		// External launches release the lock and the cached locator. For a viewer study with no
		// series, the workflow status update is skipped. Either way isOpenedInQC returns false
		// afterwards.
		if (isExternalLaunch()) {
			if (itsExternalStudyLockManager != null) { itsExternalStudyLockManager.unlock(); }
			getStudyManager().getLaunchedExamContext().removeLocatorFromCache(itsCurrentStudy.getStudyInstanceUID());
		} else if (itsCurrentStudy != null && itsCurrentStudy.getStudy() != null && itsCurrentStudy.getStudy().getSeriesCount() == 0) {
			// skip updating the Study Status in the workflow for a study without series
			getStudyManager().getWorkflowManager().skipStatusUpdate();
		}
		itsOpenedStudyUIDs.clear();
	}
	
	
	/**
	 * Handle launch from workflow context so that we ignore most viewer menu references the workflow patient.
	 * @param theStudyLocator
	 * @return the Lock Status for the QC'd Study
	 */
	public LockStatus handleExternalLaunch(StudyLocator theStudyLocator, String theStudyInstanceUID, boolean thePermitExistingLocks) {

		// The study is fetched before the current exam is closed. If the user cancels the close,
		// null is returned and the editor is left unchanged.
		LockStatus lockStatus = null;
		// get studyInstance Model
		QCEditorStudy aQCStudy = QCRequestManager.getStudyFromExternalVolume(theStudyLocator.getServerURL(), theStudyInstanceUID);
    	StudyManager aStudyManager = getStudyManager();
    	
		// A previous external study's lock and locator are released before the new one is set.
		if (itsCurrentStudy != null && itsCurrentStudy.isExternalStudy()) {
			if (itsExternalStudyLockManager != null) { itsExternalStudyLockManager.unlock(); }
			aStudyManager.getLaunchedExamContext().removeLocatorFromCache(itsCurrentStudy.getStudyInstanceUID());
		}
    	
    	StudyManager.StudyChangeState aResetResult = aStudyManager.getWorkflowManager().closeExam();

    	if (aResetResult != StudyManager.StudyChangeState.UserCancelledRequest) {
        	aStudyManager.getLaunchedExamContext().addLocatorToCache(theStudyInstanceUID, theStudyLocator);
			boolean userPrivilegeLockAllStudies = PreferenceManager.getInstance().hasPrivilege("vw.set.status.for.multi.unread.in.one.session");

			// The study is locked only with this privilege; without it the returned status is
			// null.
			if (userPrivilegeLockAllStudies) {
				initExternalStudyLockManager(theStudyLocator);
				List<String>	aStudyList = new ArrayList<String>();
				aStudyList.add(theStudyInstanceUID);
				lockStatus = itsExternalStudyLockManager.lock(aStudyList, thePermitExistingLocks);
				// A null status is logged as the LOCK_FAIL value.
				itsLogger.info(String.format("handleExternalLaunch(SUID :%s) : LockStatus is %s",
						theStudyInstanceUID, lockStatus == null ? LockStatus.LOCK_FAIL.value() : lockStatus.value()));
			}

			this.setStudy(aQCStudy);
	
			boolean canAccessImageViewer = PreferenceManager.getInstance().hasPrivilege("vw.access.viewer");

			this.getOwner().getOwner().getCurrentFrame().setVisible(canAccessImageViewer);
    	
    	}
		return lockStatus;
	}

	private void initExternalStudyLockManager(StudyLocator theStudyLocator) {
		// Each locking launch creates a new lock manager bound to the given locator.
		itsExternalStudyLockManager = new StudyLockManager( new ExternalStudyLockOwner(theStudyLocator));
	}

	/**
	 * @param theStudy Study
	 * @param isDeleteFromDisk boolean
	 * @return true if the primary study was deleted
	 */
	private boolean cleanUpDeletedStudy(Study theStudy, boolean isDeleteFromDisk) {
		// A viewer prior is removed from the StudyManager only when isDeleteFromDisk is true. The
		// primary, or any study during an external launch, records the closed summary, has all its
		// series deleted locally and reports true.
		boolean isPrimaryStudyDeleted = false;
		String aStudyInstanceUID = theStudy.getStudyInstanceUID();
		if (!isExternalLaunch() && !getStudyManager().isPrimaryStudyInstanceUID(aStudyInstanceUID)) {
			if (isDeleteFromDisk) {
				getStudyManager().removePrior(aStudyInstanceUID);
			}
		} else {
			setClosedStudyInfo(QCViewerUtil.getClosedStudyInfo(theStudy));
			ArrayList<Series> aTempArrayList = new ArrayList<Series>(theStudy.getSeriesList());
			aTempArrayList.addAll(theStudy.getNonImageSeriesList());
			QCModelOperationsUtil.deleteSeries(theStudy, aTempArrayList);
			isPrimaryStudyDeleted = true;
			// External launches return before touching the groups, since their groups hold only
			// the primary.
			if (isExternalLaunch()) {
				return isPrimaryStudyDeleted;
			}
		}

		boolean studyFound = false;
		// A study found in the Pcs list skips the Sp and Mpi search; a matching cached prior is
		// removed and disposed either way.
		for (int i = 0; i < itsPcsStudyList.size(); i++) {
			QCEditorStudy qcStudy = itsPcsStudyList.get(i);
			if (aStudyInstanceUID.equals(qcStudy.getStudyInstanceUID())) {
				itsPcsStudyList.remove(i);
				studyFound = true;
				break;
			}
		}
		for (int i = 0; itsPriorStudyList != null && i < itsPriorStudyList.size(); i++) {
			QCEditorStudy qcStudy = itsPriorStudyList.get(i);
			if (aStudyInstanceUID.equals(qcStudy.getStudyInstanceUID())) {
				QCEditorStudy aQCEditorStudy = itsPriorStudyList.remove(i);
				if(aQCEditorStudy != null) { 
					aQCEditorStudy.dispose(); 
				}
				break;
			}
		}
		if (studyFound) {
			return isPrimaryStudyDeleted;
		}

		removeSuidFromStudyList(itsSpStudyList, aStudyInstanceUID);
		removeSuidFromStudyList(itsMpiStudyList, aStudyInstanceUID);
		return isPrimaryStudyDeleted;
	}
	
    /**
     * @param priorList
     * @param studyInstanceUid
     */
	private void removeSuidFromStudyList(List<Vector<QCEditorStudy>> priorList, String studyInstanceUid) {
		
		// Removes only the first match. A group left empty is dropped, so removing a from
		// [[a],[b,c]] gives [[b,c]].
		if (priorList == null || priorList.isEmpty() || StringUtils.isNullOrEmpty(studyInstanceUid)) {
			return;
		}
		
		for (int i = 0; i < priorList.size(); i++) {
			Vector<QCEditorStudy> studyVector = priorList.get(i);
			for (int j = 0; j < studyVector.size(); j++) {
				QCEditorStudy  qcStudy = studyVector.get(j);
				if (studyInstanceUid.equals(qcStudy.getStudyInstanceUID())) {
					studyVector.remove(j);
					if (studyVector.isEmpty()) {
						priorList.remove(i);
					}
					return;
				}				
			}
		}
	}
	
	/**
	 * Caller to StudyLockManager from QC Editor when QC Editor was launched externally (from Patient Tree).
	 */
	private class ExternalStudyLockOwner implements StudyLockManagerOwner {
		
		private final StudyLocator itsStudyLocator;
		private UIWorkflowStatusUpdateBean itsWorkflowStatusUpdateBean;
		
		/**
		 * Constructor caches the StudyLocator from calling Patient Tree.
		 * @param theStudyLocator
		 */
		public ExternalStudyLockOwner(StudyLocator theStudyLocator) {
			itsStudyLocator = theStudyLocator;
		}
		@Override
		public StudyLocator getStudyLocator(String theStudyInstanceUID) {
			return getStudyLocator();
		}
		
		/**
		 * Return cached studyLocator for QC'd study (and set when QC Editor launched).
		 * @return
		 */
		private StudyLocator getStudyLocator() {
			return itsStudyLocator;
		}
		@Override
		public UIWorkflowStatusUpdateBean getStatusUpdateBean(String theStudyInstanceUID, boolean theForceReloadFlag) {
			try {
				// Reloads only when nothing is cached or a reload is forced. On failure the
				// previous bean, possibly null, is returned.
				if (itsWorkflowStatusUpdateBean == null || theForceReloadFlag) {
					WorkflowStatusServiceClient aClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(itsStudyLocator.getServerURL());
					itsWorkflowStatusUpdateBean = new UIWorkflowStatusUpdateBean(aClient.getAllStatusDimensionsForStudy(theStudyInstanceUID));
				}
			} catch (Exception e) {
				itsLogger.error("Failure in getStatusUpdateBean while getting study statuses for study UID: " + theStudyInstanceUID , e);
			}
			return itsWorkflowStatusUpdateBean;
		}
		@Override
		public void clearStudyStatus() {
			// Clearing the bean makes the next getStatusUpdateBean call reload it.
			itsWorkflowStatusUpdateBean = null;
		}
		
		
	}


	/**
	 * @param theStudyInstanceUID Study Instance UID
	 */
	public boolean isStudyOpenedInQCAsPrimary(String theStudyInstanceUID) {
		String aPrimaryStudyUID = getStudyManager().getPrimaryStudyUID();
    	// True only when both UIDs are non-null and equal.
    	return aPrimaryStudyUID != null && theStudyInstanceUID != null && theStudyInstanceUID.equals(aPrimaryStudyUID);
	}
	
	public boolean isOpenedInQC(String theStudyInstanceUID) {
		Study aPrimaryStudy = getStudyManager().getPrimaryStudy();
		// Requires a primary study. The set holds the primary and its grouped priors, and is
		// cleared when the window closes.
		return aPrimaryStudy != null && itsOpenedStudyUIDs.contains(theStudyInstanceUID);
	}

	/**
	 * Gets the study model.
	 * @param theStudyInstanceUID - Study Instance UID
	 * @return Study model
	 */
	public Study getStudy(String theStudyInstanceUID) {
		Study aStudy = null;
		// Null or empty UIDs return null with a warning. A server QC study in state "DELETED_C",
		// or one flagged for retrieval, is converted; otherwise the StudyManager provides the
		// study.
		if (StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
			itsLogger.warn("getStudy: null StudyInstanceUID");
			return aStudy;
		}
		
		QcStudy aQcStudy = QCRequestManager.getQCStudy(this.itsServerURL,theStudyInstanceUID);
		if (aQcStudy != null
				&& ("DELETED_C".equalsIgnoreCase(aQcStudy.getStudyInfo().getTorvodorState()) || 
						QCRequestManager.isStudyTobeRetrieved(this.itsServerURL,theStudyInstanceUID))) {
			//Convert QCStudy to Study
			aStudy = StudyUtils.getStudyfromQCStudy(aQcStudy);
		} else {
			aStudy = getStudyManager().getStudy(theStudyInstanceUID);
		}
		if (aStudy == null) {
			// A missing study is logged with an exception for its stack trace but not thrown;
			// callers receive null.
			itsLogger.error("getStudy(): was not able to load Study for [" + theStudyInstanceUID + "].",
					new Exception("Study is not available in Merge PACS server."));
		}
		return aStudy;
	}

	/**
	 * Returns true if User made any changes to the patient identity tags
	 */
	public boolean isPatientIdentifyTagsModified() {
		return this.isPatientIdentifyTagsModified;
	}

	public static class QCOperation {
		/**
		 * Package-private so refreshCurrentStudy and showReasonDialog can compare type and level
		 * directly.
		 */
		QCOperationsType type;
		QcOperationLevel level;
		public QCOperation(QCOperationsType theType, QcOperationLevel theLevel) {
			type = theType;
			level = theLevel;
		}
		/**
		 * @return QCOperationsType
		 */
		public QCOperationsType getType() {
			return type;
		}
		/**
		 * @return QcOperationLevel
		 */
		public QcOperationLevel getLevel() {
			return level;
		}
		
	}

	private  static final String getExcludedSOPClassUIDsFromServer() {
		// Loaded once per process with an empty-string default; later server configuration changes
		// are not seen.
		if (itsExcludedSOPClassUIDs == null) {
			itsExcludedSOPClassUIDs = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Pacs.QC.Operations.ExcludeDICOMSOPClassUIDs", "");
		}
		return itsExcludedSOPClassUIDs;
	}

	/** called by import manager when it completed its operation,
	 * update itQCTreeTablePanel and ImageViewerContainer
	 * 
	 * @param completedStudyInstanceUID
	 */
	void finishedImporting(String completedStudyInstanceUID) {
		// Only studies shown in this editor are handled. It returns early when the status monitors
		// are shut down, or when the study or its locator is unknown.
		if(itsCurrentStudy == null || !itsOpenedStudyUIDs.contains(completedStudyInstanceUID)) {
			return;
		}
		com.torvodor.study.model.StudyInfo studyInfoNew = null;
		try {
			if (itsQCOperationStatusMonitorManager.isMonitorExecutorsShutDowned()) {
				itsLogger.warn("QC operation Status monitors are shutdowned!");
				return;
			}
			StudyManager studyManager = getStudyManager();
			Study updatedStudy = studyManager.getStudy(completedStudyInstanceUID);
			if (updatedStudy == null) {
				return;
			}
			StudyLocator studyLocator = studyManager.getStudyLocator(completedStudyInstanceUID);
			if (studyLocator == null) {
				return;
			}
			// Pull in newly added images
			studyManager.loadImageSets(completedStudyInstanceUID);
			ServerStudyInfoQuery aQuery = new ServerStudyInfoQuery(studyLocator.getServerURL(), 
					studyLocator.getAuthorizationString(), 
					completedStudyInstanceUID, 
					TorvodorApplicationDirectoryLocator.getImageCachePathFile(),
					false, true);
			// New server data is merged into the existing Study and sorted, and one ImageSet per
			// series is appended to the raw image sets before the thumbnails refresh.
			studyInfoNew = aQuery.execute();
			updatedStudy.merge(studyInfoNew.getStudy());
			updatedStudy.sort(DefaultComparators.getSeriesComparator(),
					DefaultComparators.getImageComparator(),
					DefaultComparators.getNonImageInstanceComparator());
			List<ImageSet> imageSetsRaw = studyManager.getImageSetsRaw(completedStudyInstanceUID);
			SortableArrayList<Series> updatedSeriesList = updatedStudy.getSeriesList();
			for (Series series : updatedSeriesList) {
				imageSetsRaw.add(new ImageSet(series));
			}
			studyManager.getThumbnailManager().updateThumbnails(completedStudyInstanceUID);
			ImageViewerContentPane anImageViewerContentPane = getImageViewerContainer().getImageViewerContentPane();
			QCEditorWindowPanel aQCEditorWindowPanel = anImageViewerContentPane.getQCEditorWindowPanel();
			if (aQCEditorWindowPanel != null) {
				// Only the primary gets its Study replaced; priors are merged in place.
				if(itsCurrentStudy.getStudyInstanceUID().equals(updatedStudy.getStudyInstanceUID())) {
					itsCurrentStudy.setStudy(updatedStudy);
				}				
				// Refreshes with the selection kept and no viewport reload. The panel used is the
				// content pane's current QC panel.
				aQCEditorWindowPanel.setStudy(itsCurrentStudy, true, false);
				aQCEditorWindowPanel.revalidate();
			}
		} catch (Exception theException ) {
			theException.printStackTrace();
			itsLogger.error(theException.getMessage());
		} finally {
			// The queried StudyInfo is freed even when a later step fails.
			if(studyInfoNew != null) {
				studyInfoNew.freeInstance();
			}
		}
	}
	
	/**
	 * Request to save viewport annotations for the selected Series/Images.
	 * 
	 * The selected Series or Images are grouped under one QCOperationDetails and
	 * a mask image save is requested for each image.
	 * 
	 * @param selectedList selected series or images
	 * @param tableType type of the table the selection comes from
	 */
	public void requestToSaveViewPortAnnotations(List<?> selectedList, QCTableType tableType) {
		
		Study study = null;
		QCOperationDetails qcOperationDetail  = null;
		QCSeriesWindowManager qcSeriesWindowManager = null;
		Series2DWindow modifiableSeriesWindow = null;
		List<Image> anImageList = new ArrayList<Image>();
		
		if (selectedList == null || selectedList.isEmpty()) {
			itsLogger.warn("Did not proceed with saving viewport annotation, as there are no selected items");
			return;
		}
		
		// Each precondition, from table to manager to modifiable window to annotations, aborts
		// with a warning when missing.
		if (getQCTable() != null) {
			qcSeriesWindowManager = getQCTable().getSeriesWindowManager();
		}
		
		if (qcSeriesWindowManager == null) {
			itsLogger.warn("Did not proceed with saving viewport annotation, as the QCSeriesWindowManager is NULL");
			return;
		}
		
		modifiableSeriesWindow = qcSeriesWindowManager.getModifiableSeriesWindow();
		if (modifiableSeriesWindow == null) {
			itsLogger.warn("Did not proceed with saving viewport annotation, as the modifiableSeriesWindow is NULL");
			return;
		}
		
		
		ViewPortAnnotations viewPortAnnotations = modifiableSeriesWindow.getViewPortAnnotations();
		if (viewPortAnnotations == null || !viewPortAnnotations.hasViewPortAnnotation()) {
			itsLogger.warn("ViewPortAnnotations not found, so ignored save request");
			return;
		} else {
			itsLogger.debug("ViewPortAnnotations found! Requested view port annotations for the current image");
		}
		
		// A null table type is handled like the image table. The study comes from the first
		// selected image's series, and non-Image entries are skipped.
		if ( (tableType == QCTableType.IMAGE_TABLE_MODEL)
				|| (tableType == null) ) {			
			if (selectedList.get(0) != null && selectedList.get(0) instanceof Image) {
				Series seriesObj = ((Image)selectedList.get(0)).getOwner();
				if (seriesObj != null) {
					study = seriesObj.getOwner();
					if (study != null) {
						qcOperationDetail = new QCOperationDetails(study, new QCOperation(QCOperationsType.QCMASK, QcOperationLevel.IMAGELEVEL));
						for (Object anInstance: selectedList) {
							if (anInstance instanceof Image) {
								Image anImage = (Image) anInstance;
								qcOperationDetail.addtrackInstance(anImage.getServerIndependentSOPInstanceUID()); 
								anImageList.add(anImage);
							}
						}
						qcOperationDetail.freez();
					}
				}
			}
		} else if (tableType == QCTableType.SERIES_TABLE_MODEL) {
			// A series selection expands into every image of each selected series.
			if (selectedList.get(0) != null && selectedList.get(0) instanceof Series) {
				study =  ((Series)selectedList.get(0)).getOwner();
				if (study != null) {
					qcOperationDetail = new QCOperationDetails(study, new QCOperation(QCOperationsType.QCMASK, QcOperationLevel.SERIESLEVEL));
					for (Object anInstance: selectedList) {
						if (anInstance instanceof Series) {
							Series series = (Series) anInstance;
							for (int imageIndex = 0; imageIndex < series.getImageCount(); imageIndex++) {
								Image image = series.getImage(imageIndex);
								anImageList.add(image);
								qcOperationDetail.addtrackInstance(image.getServerIndependentSOPInstanceUID());
							}
						}
					}					
					qcOperationDetail.freez();
				}
			}		
		}
		
		if (qcOperationDetail == null) {
			itsLogger.warn("No operation detail!");
			return; 
		}
		
		// The image table counts as one series; otherwise the selection size is used. For example,
		// 3 selected series give 3.
		int seriesCount = (tableType == QCTableType.IMAGE_TABLE_MODEL) ? 1 : selectedList.size();
		QCEventLogUtil.logMaskStartedEvent(QCParams.getInstance().getSessionId(), study, qcOperationDetail.toXML(), 
				seriesCount, qcOperationDetail.getTotalInstanceCount(), qcOperationDetail.getUserComments());
		
		// The start event is logged before this check, so a series selection with no images logs a
		// start and then returns.
		if (!anImageList.isEmpty()) {
			if (itsLogger.isDebugEnabled()) {
				if (tableType == QCTableType.IMAGE_TABLE_MODEL) { 
					itsLogger.debug("Save QC Mask is triggered at image(s) level :" + anImageList.size());
				} else if (tableType == QCTableType.SERIES_TABLE_MODEL) { 
					itsLogger.debug("Save QC Mask is triggered for series level :" + anImageList.size());
				} else { 
					itsLogger.debug("Save QC Mask is triggered for the current viewport image"); 
				}				
			}
		} else {
			itsLogger.warn("No instances are selected for Masking!");
			return;
		}			

		LastViewerSessionQCOperationStatusManager.updateViewerSessionQCOperationStatus(false);
		qcSeriesWindowManager.setStudyIPS(modifiableSeriesWindow.getStudyIPS());
		
		QCSeriesWindowManager.SaveMaskImageRequestImpl maskImageRequest = qcSeriesWindowManager.new SaveMaskImageRequestImpl();
		maskImageRequest.setQCOperationDetails(qcOperationDetail);
		maskImageRequest.setViewPortAnnotations(qcSeriesWindowManager.getModifiableSeriesWindow().getViewPortAnnotations());
		
		QCOperationStatusMonitorManager qcOperationStatusMonitorManager = getQCOperationStatusMonitorManager();
		// The task is submitted and the cancel flag reset before any mask request, so a cancel can
		// stop the loop.
		qcOperationStatusMonitorManager.submitTask(qcOperationDetail);
		qcOperationStatusMonitorManager.setCancelledCurrentQCOperation(false);
		
		SaveMaskImageRequestListener saveMaskImageRequestListener = new SaveMaskImageRequestListener(maskImageRequest);
		QCButtonPanel qcButtonPanel = (QCButtonPanel)itsButtonPanel;
		// The edit button is disabled here and not re-enabled by this method.
		qcButtonPanel.enableEditButton(false);
		// Cancellation is checked before each image. The final log reports the full list size even
		// when the loop stopped early.
		for (int anImageNo = 0; anImageNo < anImageList.size(); anImageNo++) {
			if (qcOperationStatusMonitorManager.isCancelledCurrentQCOperation()) { 				
				itsLogger.warn("User have cancelled the save QC Mask operation"); 
				break;
			}
			Image anImage = anImageList.get(anImageNo);
			qcSeriesWindowManager.requestMaskImageSave(anImage, saveMaskImageRequestListener);
			qcButtonPanel.updateProgressBar(qcOperationDetail);
		}		
		itsLogger.warn("Save QC Mask operation is requested for " + anImageList.size() + " images");
	}

	/**
	 * Starts monitoring the status of the given QC operation.
	 * @param qcOperationDetails
	 */
	public void doOnQCOperationCompleted(QCOperationDetails qcOperationDetails) {
		// Hands this panel to the monitor manager with the operation details.
		this.itsQCOperationStatusMonitorManager.startMonitoring(this, qcOperationDetails);
	}

	/**
	 * @return the QC operation status monitor manager
	 */
	public QCOperationStatusMonitorManager getQCOperationStatusMonitorManager() {
		return this.itsQCOperationStatusMonitorManager;
	}


	/**
     * Indicates whether the given prior study is an external study
     *
     * @param theStudyInstanceUID
     * @return
     */
	public boolean isExternalPriorStudy(String theStudyInstanceUID) {
		// Only cached priors are searched. An unknown UID, the primary, or a null cache gives
		// false.
		if (itsPriorStudyList != null) {
			for (QCEditorStudy aStudy : itsPriorStudyList) {
				if (aStudy.getStudyInstanceUID().equals(theStudyInstanceUID)) {
					return aStudy.isExternalStudy();
				}
			}
		}
		return false;
	}

	/**
	 * @return the QC application toolbar
	 */
	public AppToolbar getQCAppToolBar() {
		return this.itsAppToolbar;
	}
	
	
}
