/*
 * Shows a tree of patients, studies and series beside a table panel built by
 * QCEditorTableController, and selecting a tree node decides what the table shows. When a patient,
 * top-level or study node is selected, the inner listener loads studies that are not loaded yet.
 * It gets them either from the owner's study manager or, for studies with availability status -5,
 * from a remote PDEServiceClient. It then replaces the node user objects and pushes the new
 * QCEditorStudy into the table models of the node, its parent and its grandparent. Patient and
 * top-level loads run on a new thread behind a spinning progress indicator, and setStudy rebuilds
 * the tree and picks the node to select.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.StopWatch;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.ThumbnailChangeEvent;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.StudyInfo;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.table.QCEditorTable;
import com.zennerel.pacs.qc.editor.table.QCEditorTableController;
import com.zennerel.pacs.qc.editor.table.QCPatientStudyDataModel;
import com.zennerel.pacs.qc.editor.table.QCStudySeriesDataModel;
import com.zennerel.pacs.qc.editor.table.QCTopLevelPatientDataModel;
import com.zennerel.pacs.qc.editor.table.QCTreeSelectionEvent;
import com.zennerel.pacs.qc.editor.tree.DefaultQCTreeNode;
import com.zennerel.pacs.qc.editor.tree.QCTreeCellRenderer;
import com.zennerel.pacs.qc.editor.tree.QCTreePatientNode;
import com.zennerel.pacs.qc.editor.tree.QCTreeSeriesNode;
import com.zennerel.pacs.qc.editor.tree.QCTreeStudyNode;
import com.zennerel.pacs.qc.editor.tree.QCTreeTopLevelNode;
import com.zennerel.viewer.synth.ui.JSplitPanePropertyChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * Owns the tree, its model and the table controller, and registers one listener object for both
 * tree selection and thumbnail changes, which dispose() must unregister.
 */
public class QCTreeTablePanel extends JPanel{

    private static final long serialVersionUID = 6087516957441066797L;

    private static final Logger itsLogger = Logger.getLogger(QCTreeTablePanel.class);

    private JPanel itsQCTablePane;

    private JTree itsQCTree;

    private JScrollPane itsQCTreeView;

    /**
     * Root built by the most recent setStudy call with a non-null primary study;
     * applyTreeTableSelection searches it for nodes equivalent to a cached selection, so it is
     * null until that first call.
     */
    private QCTreeTopLevelNode itsRootNode;

    /**
     * DefaultTreeModel around itsRootNode; the node-change callback given to buildTreeRootNode
     * goes through it, and checks it for null because callbacks may arrive before it is assigned.
     */
    private TreeModel itsQCTreeModel;

    private QCEditorTableController itsTableController;

    private QCEditorWindowPanel itsOwner;

    /**
     * Taken from the owner's study manager; kept so dispose can remove the listener and so table
     * models receive it on every thumbnail change.
     */
    private ThumbnailManager itsThumbnailManager;

    /**
     * A single instance serves both listener interfaces, so the exact object that was added can be
     * removed again in dispose.
     */
    private QCTreeTablePanelListener itsTablePanelListener =

    new QCTreeTablePanelListener();



    /**

     * Get the image viewer content pane

     * @return ImageViewerContentPane

     */

    public ImageViewerContentPane getImageViewerContentPane() {

        // Returns null when no owner is set; otherwise it is the owner's content pane.
        return itsOwner !=null? itsOwner.getOwner() : null;

    }

    /**

     * Is LAF Ortho ?

     */
    @SuppressWarnings("static-access")
    private static boolean isOrtho = LookAndFeelManager.useLightUI();

    /**
     * Divider position read from the preference key in the constructor; applied only when greater
     * than zero, otherwise the default of 200 stays.
     */
    private int verticalDividerLocation;

    private JSplitPane aSplitPane;

    /**
     * Created with the same preference key the constructor reads the saved divider location from,
     * and detached again in dispose.
     */
    private JSplitPanePropertyChangeListener splitPanePropertyChangeListener;

    /**

     * Constructor sets up the tree and table layout

     * @param theOwner Qc Editor window panel

     */

    public QCTreeTablePanel(QCEditorWindowPanel theOwner) {

        // BorderLayout with a 1 pixel horizontal gap; the split pane is the only child added.
        super(new BorderLayout(1, 0));

        itsOwner = theOwner;

        itsQCTree = new JTree();

        // Single selection ensures getLastSelectedPathComponent in the listener refers to exactly
        // one node.
        itsQCTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

        itsQCTree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        itsQCTree.setOpaque(true);
        // The background depends on the static isOrtho flag, which is read once from
        // LookAndFeelManager when the class loads.
        itsQCTree.setBackground(isOrtho ? new Color(0x203D5D) : Color.DARK_GRAY);

        itsQCTree.setToolTipText("Patient Study Information");

        // Added before any model is installed, so selection events only start once setStudy puts a
        // model on the tree.
        itsQCTree.addTreeSelectionListener(itsTablePanelListener);

        itsQCTree.setName("QCTree");

        itsQCTreeView = new JScrollPane(itsQCTree);

        // The constructor requires an owner with a study manager; the thumbnail listener
        // registered here stays attached until dispose is called.
        StudyManager aStudyManager = itsOwner.getStudyManager();

        itsThumbnailManager = aStudyManager.getThumbnailManager();

        itsThumbnailManager.addThumbnailChangeListener(itsTablePanelListener);

        // The controller receives this panel, and its table panel becomes the second side of the
        // split.
        itsTableController =
                new QCEditorTableController(this, aStudyManager);

        itsQCTablePane = itsTableController.getTablePanel();

        itsQCTablePane.setOpaque(true);

        // In a HORIZONTAL_SPLIT, setTopComponent places the tree on the left and
        // setBottomComponent places the table on the right.
        aSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        aSplitPane.setTopComponent(itsQCTreeView);

        aSplitPane.setBottomComponent(itsQCTablePane);

        // Both sides get a 200x100 minimum, so dragging the divider cannot shrink either side
        // below 200 pixels wide.
        Dimension minimumSize = new Dimension(200, 100);

        itsQCTablePane.setMinimumSize(minimumSize);

        itsQCTreeView.setMinimumSize(minimumSize);

        itsQCTablePane.setMinimumSize(minimumSize);

        // Default divider position; for example a saved value of 350 moves it to 350 below, while
        // a saved 0 or negative value leaves it at 200.
        aSplitPane.setDividerLocation(200);

        aSplitPane.setPreferredSize(new Dimension(500, 400));

        splitPanePropertyChangeListener = new JSplitPanePropertyChangeListener("qcEditorVerticalSplitterLocation");

        aSplitPane.addPropertyChangeListener(splitPanePropertyChangeListener);

        verticalDividerLocation = splitPanePropertyChangeListener.getDividerLocationFromPreference("qcEditorVerticalSplitterLocation");

        if(verticalDividerLocation > 0)

        {

            aSplitPane.setDividerLocation(verticalDividerLocation);

        }

        add(aSplitPane);

    }

    /**
     * Used by setStudy to capture the table state when the selection is to be retained.
     */
    protected QCEditorTable getQCTable(){

        return itsTableController.getQCTable();

    }

    public QCEditorTableController getTableController(){

        return itsTableController;

    }

    /**

     * Dispose the table and

     * thumbnail listener

     */

    public void dispose(){

        // Disposes the controller first, then detaches and clears the split-pane listener and
        // field, so a second call skips that block; last, the thumbnail listener is removed so no
        // further thumbnailChanged callbacks reach this panel.
        itsTableController.dispose();

        if(aSplitPane != null &&

                               splitPanePropertyChangeListener != null)

        {

            aSplitPane.removePropertyChangeListener(

                    splitPanePropertyChangeListener);

            splitPanePropertyChangeListener = null;

            aSplitPane = null;

        }

        if(itsThumbnailManager != null){

            itsThumbnailManager.removeThumbnailChangeListener(itsTablePanelListener);

        }

    }

    /**

     * Tree Selection Listener, Threading is implemented

     * to take care of the events which takes more time to

     * execute

     */

    private class QCTreeTablePanelListener

    implements TreeSelectionListener, ThumbnailManager.ThumbnailChangeListener{

        /**

         * Selction listener

         */

        public void valueChanged(TreeSelectionEvent theEvent)

        {

            // valueChanged dispatches on the node type: patient and top-level nodes load on a
            // background thread, study nodes load on the calling thread, and other nodes only
            // update the table.
            itsLogger.debug("TreeSelectionEvent: enter");

            // Null when the selection is cleared; that fails the instanceof test below and the
            // method just logs its end.
            final Object lastSelectedPathComponent = itsQCTree.getLastSelectedPathComponent();

            // Cleared on every selection event; only studyNodeSelected sets it back to true, so
            // patient, top-level and other selections leave it false.
            isStudyNodeSelected = false;

            if (lastSelectedPathComponent instanceof DefaultQCTreeNode)

            {

                // Disabled for every node selection; it is initialised again only where the
                // selected node's user object is a Series.
                itsOwner.getQCButtonPanel().disableAutoSplitButton();

                final DefaultQCTreeNode aNode = (DefaultQCTreeNode) lastSelectedPathComponent;

                if(aNode instanceof QCTreePatientNode)

                {

                    // The patient, top-level and study branches return early, so only the fallback
                    // branch reaches the end debug line.
                    patientNodeSelected((QCTreePatientNode)aNode);

                    return;

                }

                else if(aNode instanceof QCTreeTopLevelNode)

                {

                    topLevelNodeSelected((QCTreeTopLevelNode)aNode);

                    return;

                }

                else if(aNode instanceof QCTreeStudyNode)

                {

                    studyNodeSelected(aNode);

                    return;

                }

                else

                {

                    // Any other node type updates the table synchronously, without loading
                    // anything.
                    itsTableController.updateQCTreeSelection(new QCTreeSelectionEvent(aNode));

                    if(((DefaultMutableTreeNode) lastSelectedPathComponent).getUserObject() instanceof Series)

                        itsOwner.getQCButtonPanel().initAutoSplitButtonListener((Series)((DefaultMutableTreeNode) lastSelectedPathComponent).getUserObject());

                }

            }

            itsLogger.debug("TreeSelectionEvent: end");

        }

        /**
         * Loads on the calling thread, unlike patient and top-level selection, so the table update
         * below already sees the node's new user object.
         */
        private void studyNodeSelected(DefaultQCTreeNode aNode){

            QCTreeStudyNode aStudyNode = ((QCTreeStudyNode)aNode);

            // The return value is ignored because the node's user object and the table models are
            // updated in place.
            loadStudyIfRequired(aStudyNode);

            isStudyNodeSelected = true;

            itsTableController.updateQCTreeSelection(new QCTreeSelectionEvent(aNode));

            if(aNode.getUserObject() instanceof Series)

                itsOwner.getQCButtonPanel().initAutoSplitButtonListener((Series)aNode.getUserObject());

        }

        /**
         * Runs the batch load for all study children of the patient on a new thread behind a
         * spinner, then posts the table update to the event thread. The load posts
         * refreshUIForUpdatedStudyNode tasks with invokeLater before this update is posted from
         * the same thread, so those refreshes run first.
         */
        private void patientNodeSelected(final QCTreePatientNode aNode){

            Runnable aRunnable = new Runnable()

            {

                public void run()

                {

                    // The indicator is parented to the controller's owner and is created on the
                    // worker thread.
                    SpinningProgressIndicator

                    aSpinningProgressIndicator =

                        new SpinningProgressIndicator(itsTableController.getOwner());

                    try

                    {

                        aSpinningProgressIndicator.setText(

                        "Please wait while loading study...");

                       aSpinningProgressIndicator.setVisible(true);

                       // Resolves to the patient-node overload, which loads in one batch with the
                       // reload flag set.
                       loadStudyIfRequired(aNode);

                       Runnable aRunnable = new Runnable()

                       {

                           public void run()

                           {

                               itsTableController.updateQCTreeSelection(new QCTreeSelectionEvent(aNode));

                               if(aNode.getUserObject() instanceof Series)

                                   itsOwner.getQCButtonPanel().initAutoSplitButtonListener((Series)aNode.getUserObject());

                           }

                       };

                       // Posted only when loading completed without an exception; on failure the
                       // table keeps its previous content.
                       SwingUtilities.invokeLater(aRunnable);

                    }

                    catch(Exception theException)

                    {

                        // Any exception from loading is logged here and does not reach the
                        // thread's default handler.
                        itsLogger.error(

                                "Exception occured while loading the study. ",

                                theException);

                    }

                    finally

                    {

                        // Runs on success and on failure, so the spinner never stays visible after
                        // the thread ends.
                        aSpinningProgressIndicator.dispose();

                    }

                }

            };

            new Thread(aRunnable).start();

        }

        /**
         * For each patient child of the top-level node, only the patient's first child is checked
         * and, if it is a study node, loaded with the single-study overload. The loads happen one
         * by one rather than in a batch, and the table update is then posted to the event thread.
         */
        private void topLevelNodeSelected(final QCTreeTopLevelNode aTopLevelNode) {

            Runnable aRunnable = new Runnable() {

                public void run() {



                    SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(itsTableController.getOwner());

                    try {

                        aSpinningProgressIndicator.setText("Please wait while loading study...");

                        aSpinningProgressIndicator.setVisible(true);



                        Enumeration aPatientNodes = aTopLevelNode.children();

                        while (aPatientNodes.hasMoreElements()) {

                            Object aPatientNode = aPatientNodes.nextElement();

                            if (aPatientNode instanceof QCTreePatientNode) {

                                // Patients without children are skipped; getChildAt(0) is safe
                                // only because of this count check.
                                if (((DefaultMutableTreeNode) aPatientNode).getChildCount() > 0) {

                                    Object aChildNode = ((DefaultMutableTreeNode) aPatientNode).getChildAt(0);

                                    if (aChildNode instanceof QCTreeStudyNode) {

                                        QCTreeStudyNode aStudyNode = (QCTreeStudyNode) aChildNode;

                                        // Uses the single-node path, which may contact the remote
                                        // service for studies with status -5.
                                        loadStudyIfRequired(aStudyNode);

                                    }

                                }



                            }

                        }

                        Runnable aRunnable =     new Runnable()

                        {

                            public void run()

                            {

                                // The selection event carries the top-level node, so the table
                                // shows the top-level model after the loads have finished.
                                itsTableController.updateQCTreeSelection(new QCTreeSelectionEvent(aTopLevelNode));

                            }

                        };

                        SwingUtilities.invokeLater(aRunnable);

                    }

                    catch(Exception theException)

                    {

                        itsLogger.error(

                                "Exception occured while loading the study. ",

                                theException);

                    }

                    finally

                    {

                        aSpinningProgressIndicator.dispose();

                    }

                }

            };

            new Thread(aRunnable).start();

        }

        /**
         * Collects the direct QCTreeStudyNode children of the patient, ignores other child types,
         * and loads them in one batch with reloadFlag true; no load is attempted when there are
         * none. Timing is measured only when debug logging is enabled.
         */
        @SuppressWarnings("unchecked")

        private  void loadStudyIfRequired(final QCTreePatientNode aPatientNode)

        {

            StopWatch aStopWatch = null;

            if(itsLogger.isDebugEnabled())

            {

                aStopWatch=new StopWatch("loadStudyIfRequired(): PROFILE: ");

                aStopWatch.start();

            }



            // Gathered into a list first because the batch loader partitions the nodes by
            // availability before fetching anything.
            List<QCTreeStudyNode> aStudyNodesToLoad = new ArrayList<QCTreeStudyNode>();

            Enumeration aStudyNodes = aPatientNode.children();

            while (aStudyNodes.hasMoreElements())

            {

                Object aNextStudy = aStudyNodes.nextElement();

                if (aNextStudy instanceof QCTreeStudyNode)

                {

                    aStudyNodesToLoad.add((QCTreeStudyNode) aNextStudy);

                }

            }



            if (!aStudyNodesToLoad.isEmpty())

            {

                loadStudiesIfRequired(aStudyNodesToLoad, true);

            }

            if(itsLogger.isDebugEnabled())

            {

                itsLogger.debug(aStopWatch.formatLapTime("end"));

            }



        }

        /**

         * Loads the study of the given node if it is not loaded yet

         * or needs a reload.

         * @param aStudyNode

         * @return the loaded study, or null if nothing was loaded

         */

        @SuppressWarnings("unchecked")

        private QCEditorStudy loadStudyIfRequired(final QCTreeStudyNode aStudyNode)

        {

            // The previous user object is kept because the image-cache decision further down
            // depends on whether it was already loaded.
            Object anOldUserObject = aStudyNode.getUserObject();

            // The fresh availability status is read here to allow a load when the status is 101
            // and the study is not yet loaded.
            int latestAvailabilityStatus = QCViewerUtil.getAvailabilityStatus(aStudyNode.getStudyInstanceUID());

            // Loads when the node holds an online QCEditorStudy that is not loaded, when it
            // reports that a reload is required, or when the status is 101 and it is not loaded;
            // otherwise null is returned and the node is left unchanged.
            if (anOldUserObject instanceof QCEditorStudy &&

                    ((QCEditorStudy) anOldUserObject).isOnline() && !((

                            QCEditorStudy) anOldUserObject).isLoaded() ||

                            ((QCEditorStudy) anOldUserObject).isReloadRequired()

                            ||(latestAvailabilityStatus == 101 && !((

                                    QCEditorStudy) anOldUserObject).isLoaded())

            )

            {

                QCEditorStudy aUserObject = null;

                Study aStudy = null;



                // -5: watermarked study, fetched through the remote service

                if(QCViewerUtil.getAvailabilityStatus(aStudyNode.getStudyInstanceUID()) == -5)

                {

                    // A new client is built for each load from the owner's server URL.
                    PDEServiceClient remotePDEClient = new PDEServiceClient(new ServerContext(QCTreeTablePanel.this.itsOwner.getServerURL()));

                    try

                    {

                        // The remote path yields only StudyInfo and no Study, so the series
                        // children of the node are not rebuilt below.
                        StudyInfo aStudyInfo = remotePDEClient.getStudy(aStudyNode.getStudyInstanceUID());

                        aUserObject = new QCEditorStudy(aStudyInfo);

                    }

                    catch (Exception e)

                    {

                        itsLogger.error("Error while getting StudyInfo for watermarked study" + e.getMessage(), e.getCause());

                        // Returning null leaves the node's previous user object and its table
                        // models untouched.
                        return null;

                    }

                }

                else

                {

                    // The local path fetches the Study by instance UID from the owner's study
                    // manager.
                    aStudy = QCTreeTablePanel.this.itsOwner.getStudyManager().getStudy(

                            aStudyNode.getStudyInstanceUID());

                    // The wrapper is built even when getStudy returns null; only freeInstance and
                    // the series rebuild are guarded against null.
                    aUserObject = new QCEditorStudy(aStudy);

                    if(aStudy != null)

                        aStudy.freeInstance();

                }

                // The diagnostic status is set before the object is stored, so every table model
                // receives the completed object.
                aUserObject.setDiagnosticStatus(QCTreeTablePanel.this.itsOwner.getStudyManager().

                        getStudyStatusString(

                                aUserObject.getStudyInstanceUID()));

                // The owner merges patient information into the study before the study is shown.
                QCTreeTablePanel.this.itsOwner.consolidatePatientInfo(aUserObject);

                // Both the user object and the selected object of the node point to the new study.
                aStudyNode.setUserObject(aUserObject);

                aStudyNode.setSelectedObject(aUserObject);

                // Only a QCStudySeriesDataModel receives the new study; other model types keep
                // their state.
                AbstractQCTableDataModel aTableModel = aStudyNode.getTableModel();

                if (aTableModel instanceof QCStudySeriesDataModel)

                {

                    ( (QCStudySeriesDataModel) aTableModel).setStudy(aUserObject);

                }

                // Series children are rebuilt only on the local path: all children are removed,
                // then one QCTreeSeriesNode is added per DICOM series, and a null list leaves the
                // node childless.
                if(aStudy != null)

                {

                    List<Series> aSeriesList = aStudy.getDICOMSeriesList();

                    aStudyNode.removeAllChildren();

                    if (aSeriesList != null)

                    {

                        for (Series aSeries : aSeriesList)

                        {

                            QCTreeSeriesNode aSeriesNode = new QCTreeSeriesNode(aSeries, aStudyNode);

                            aStudyNode.addChild(aSeriesNode);

                        }

                    }

                    // Adds the study to the image cache only if the previous object was not loaded
                    // and the study is not the primary study, so a reload does not add it again.
                    if (!((QCEditorStudy) anOldUserObject).isLoaded() &&

                            !aStudy.getStudyInstanceUID().equals(QCTreeTablePanel.this.itsOwner.getStudyManager().

                                    getPrimaryStudyUID()))

                        ImageCacheManager.getInstance().addStudy(aStudy.getStudyInstanceUID(), false);

                }



                // The parent patient model and the grandparent top-level model receive the
                // replaced study, so all three table levels hold the same object.
                TreeNode aParent = aStudyNode.getParent();

                if (aParent instanceof QCTreePatientNode)

                {

                    if (( (QCTreePatientNode) aParent).getTableModel() instanceof

                            QCPatientStudyDataModel)

                    {

                        ( (QCPatientStudyDataModel)

                         ( (QCTreePatientNode) aParent).getTableModel())

                        .replaceQCEditorStudy(aUserObject);

                    }

                }

                // The grandparent is taken from the same parent used above; this is the top-level
                // node when the study sits under a patient.
                TreeNode aTopLevelNode = aParent.getParent();

                if (aTopLevelNode instanceof QCTreeTopLevelNode)

                {

                    if (( (QCTreeTopLevelNode) aTopLevelNode).getTableModel() instanceof

                            QCTopLevelPatientDataModel)

                    {

                        ( (QCTopLevelPatientDataModel)

                         ( (QCTreeTopLevelNode) aTopLevelNode).getTableModel()).replaceQCEditorStudy(aUserObject);



                    }

                }



                // The new study is returned; callers in this listener ignore the result.
                return aUserObject;

            }

            return null;

        }

        /**

         * Loads the studies of the given nodes, split into locally

         * available and watermarked studies.

         * @param aStudyNodes

         * @param reloadFlag

         */

        @SuppressWarnings("unchecked")

        private List<QCEditorStudy> loadStudiesIfRequired(final List<QCTreeStudyNode> aStudyNodes, final boolean reloadFlag)

        {

            // Stays null when the input is empty or partitioning fails; otherwise holds every
            // study created, from both the local and the remote fetch.
            List<QCEditorStudy> loadedStudies = null;

            if(aStudyNodes != null && !aStudyNodes.isEmpty())

            {

                List<Map<String, QCTreeStudyNode>>

                aggregatedStudyNodeMapList = getAggregatedStudyNodesMapBasedOnAvailability(aStudyNodes);



                // The partition helper returns either null or exactly two maps, online first and
                // offline second.
                if(aggregatedStudyNodeMapList != null && aggregatedStudyNodeMapList.size() == 2)

                {

                    Map<String, QCTreeStudyNode> onlineStudyNodeMap =  aggregatedStudyNodeMapList.get(0);

                    Map<String, QCTreeStudyNode> offlineStudyNodeMap =  aggregatedStudyNodeMapList.get(1);

                    loadedStudies = new ArrayList<QCEditorStudy>(onlineStudyNodeMap.size()+offlineStudyNodeMap.size());

                    QCEditorStudy anUserObject = null;

                    // The primary UID is read once and used by both loops to keep the primary
                    // study out of the image cache.
                    String primaryStudyUID = QCTreeTablePanel.this.itsOwner.getStudyManager().

                    getPrimaryStudyUID();



                    if(!onlineStudyNodeMap.isEmpty())

                    {

                        // One batch call for all online UIDs; each returned StudyInfo is matched
                        // back to its tree node by study instance UID.
                        List<com.torvodor.study.model.StudyInfo> aStudyInfoList = QCTreeTablePanel.this.itsOwner.getStudyManager().getStudies(new ArrayList<String>(onlineStudyNodeMap.keySet()));

                        for (com.torvodor.study.model.StudyInfo aStudyInfo : aStudyInfoList)

                        {

                            String aStudyInstanceUID = aStudyInfo.getStudy().getStudyInstanceUID();

                            QCTreeStudyNode aStudyNode = onlineStudyNodeMap.get(aStudyInstanceUID);

                            Study aStudy = aStudyInfo.getStudy();

                            anUserObject = new QCEditorStudy(aStudy);

                            QCTreeTablePanel.this.itsOwner.consolidatePatientInfo(anUserObject);

                            // The reload flag is set only on locally loaded studies; remote ones
                            // are not given the flag.
                            anUserObject.setReloadRequired(reloadFlag);

                            aStudyNode.setUserObject(anUserObject);

                            loadedStudies.add(anUserObject);

                            // Each node's diagnostic status and the table models are refreshed,
                            // on the event thread that paints them, once that node's study is set.
                            SwingUtilities.invokeLater(() -> refreshUIForUpdatedStudyNode(aStudyNode));

                            // Every study except the primary one is added to the image cache,
                            // whatever its previous loaded state.
                            if (!aStudyInstanceUID.equals(primaryStudyUID))

                                ImageCacheManager.getInstance().addStudy(aStudyInstanceUID, false);

                        }

                    }

                    if(!offlineStudyNodeMap.isEmpty())

                    {

                        // Remote studies are fetched in one batch; an exception stops the rest of
                        // this loop, but studies already loaded locally stay loaded.
                        PDEServiceClient remotePDEClient = new PDEServiceClient(new ServerContext(QCTreeTablePanel.this.itsOwner.getServerURL()));

                        try

                        {

                            List<StudyInfo> aStudyInfoList = remotePDEClient.getStudies(new ArrayList<String>(offlineStudyNodeMap.keySet()));

                            for (StudyInfo aStudyInfo : aStudyInfoList)

                            {

                                String aStudyInstanceUid = aStudyInfo.getStudyInstanceUid();

                                QCTreeStudyNode aStudyNode = offlineStudyNodeMap.get(aStudyInstanceUid);

                                anUserObject = new QCEditorStudy(aStudyInfo);

                                QCTreeTablePanel.this.itsOwner.consolidatePatientInfo(anUserObject);

                                aStudyNode.setUserObject(anUserObject);

                                loadedStudies.add(anUserObject);

                                SwingUtilities.invokeLater(() -> refreshUIForUpdatedStudyNode(aStudyNode));

                                // Same primary-study exclusion as for the locally loaded studies.
                                if (!aStudyInstanceUid.equals(primaryStudyUID))

                                    ImageCacheManager.getInstance().addStudy(aStudyInstanceUid, false);

                            }

                        }

                        catch (Exception e)

                        {

                            itsLogger.error("Error while getting StudyInfo for watermarked study" + e.getMessage(), e.getCause());

                        }

                    }

                }

            }

            else

            {

                // With empty input nothing is loaded and null is returned.
                itsLogger.warn("loadStudiesIfRequired(): StudyNodes is null or empty");

            }



            return loadedStudies;

        }

        /**
         * Splits the nodes into online and offline maps keyed by study instance UID, so duplicate
         * UIDs keep the last node. Only nodes holding an online, not yet loaded QCEditorStudy
         * qualify. For example, with A loaded, B unloaded with status -5 and C unloaded with
         * another status, the result is [{C}, {B}]. Reload-required and status 101 are not checked
         * here.
         */
        private List<Map<String, QCTreeStudyNode>> getAggregatedStudyNodesMapBasedOnAvailability(final List<QCTreeStudyNode> aStudyNodes)

        {

            List<Map<String, QCTreeStudyNode>> aggregatedStudyNodeMapList = null;

            if(aStudyNodes != null && !aStudyNodes.isEmpty())

            {

                aggregatedStudyNodeMapList = new ArrayList<Map<String, QCTreeStudyNode>>(2);

                Map<String, QCTreeStudyNode> onlineStudyNodeMap = new HashMap<String, QCTreeStudyNode>();

                Map<String, QCTreeStudyNode> offlineStudyNodeMap = new HashMap<String, QCTreeStudyNode>();



                for (QCTreeStudyNode aStudyNode : aStudyNodes)

                {

                    Object anOldUserObject = aStudyNode.getUserObject();

                    if (anOldUserObject instanceof QCEditorStudy)

                    {

                        QCEditorStudy anOldQCEditorStudy = (QCEditorStudy) anOldUserObject;

                        if (anOldQCEditorStudy.isOnline() && !anOldQCEditorStudy.isLoaded())

                        {

                            String aStudyInstanceUID = aStudyNode.getStudyInstanceUID();

                            // watermarked studies go to the offline map

                            if(QCViewerUtil.getAvailabilityStatus(aStudyInstanceUID) == -5)

                                offlineStudyNodeMap.put(aStudyInstanceUID, aStudyNode);

                            else

                                onlineStudyNodeMap.put(aStudyInstanceUID, aStudyNode);

                        }

                    }

                }

                // Index 0 is the online map and index 1 the offline map; loadStudiesIfRequired
                // reads them in that order.
                aggregatedStudyNodeMapList.add(0, onlineStudyNodeMap);

                aggregatedStudyNodeMapList.add(1, offlineStudyNodeMap);

            }

            else

            {

                itsLogger.warn("getAggregateStudyNodesMapBasedOnAvailability(): StudyNodes is null or empty");

            }

            return aggregatedStudyNodeMapList;

        }



        /**
         * Runs on the event thread through invokeLater and repeats the status and table-model
         * updates of the single-node loader. It does not rebuild series children or touch the
         * image cache, and it requires the node's user object to be a QCEditorStudy before it is
         * posted.
         */
        private void refreshUIForUpdatedStudyNode(QCTreeStudyNode theStudyNode)

        {

            if(theStudyNode != null)

            {

                // The cast relies on the batch loader having stored a QCEditorStudy before posting
                // this task.
                QCEditorStudy anUserObject = (QCEditorStudy) theStudyNode.getUserObject();

                anUserObject.setDiagnosticStatus(QCTreeTablePanel.this.itsOwner.getStudyManager().

                        getStudyStatusString(

                                anUserObject.getStudyInstanceUID()));

                theStudyNode.setSelectedObject(anUserObject);

                AbstractQCTableDataModel aTableModel = theStudyNode.getTableModel();

                if (aTableModel instanceof QCStudySeriesDataModel)

                {

                    ( (QCStudySeriesDataModel) aTableModel).setStudy(anUserObject);

                }



                // The same propagation to the patient and top-level models as in the single-node
                // loader keeps all three table levels on the same object.
                TreeNode aParent = theStudyNode.getParent();

                if (aParent instanceof QCTreePatientNode)

                {

                    if (( (QCTreePatientNode) aParent).getTableModel() instanceof

                            QCPatientStudyDataModel)

                    {

                        ( (QCPatientStudyDataModel)

                         ( (QCTreePatientNode) aParent).getTableModel())

                        .replaceQCEditorStudy(anUserObject);

                    }

                }

                TreeNode aTopLevelNode = aParent.getParent();

                if (aTopLevelNode instanceof QCTreeTopLevelNode)

                {

                    if (( (QCTreeTopLevelNode) aTopLevelNode).getTableModel() instanceof

                            QCTopLevelPatientDataModel)

                    {

                        ( (QCTopLevelPatientDataModel)

                         ( (QCTreeTopLevelNode) aTopLevelNode).getTableModel()).replaceQCEditorStudy(anUserObject);



                    }

                }

            }



        }



        /**

         * The thumbnail listener which passes thumbnail changes

         * to the table models

         */

        public void thumbnailChanged(ThumbnailChangeEvent theChangeEvent) {

            // Forwards the change to the root's table model and to the first child's model, then
            // fires a data change on the first child's model; which node is currently selected
            // plays no part.
            if(itsQCTree != null){



                TreeModel aModel = itsQCTree.getModel();

                if(aModel != null) {

                    DefaultMutableTreeNode aRoot = (DefaultMutableTreeNode)aModel.getRoot();



                    if(aRoot != null) {

                        // Always the root's first child, not the current tree selection.
                        DefaultQCTreeNode aSelectedStudyNode = (DefaultQCTreeNode)aRoot.getFirstChild();

                        AbstractQCTableDataModel aTableModel = aSelectedStudyNode.getTableModel();



                        ((DefaultQCTreeNode)aRoot).getTableModel().thumbnailChanged(itsThumbnailManager, theChangeEvent);

                        aTableModel.thumbnailChanged(itsThumbnailManager, theChangeEvent); // Selected Nodes

                        aTableModel.fireTableDataChanged();



                    }

                }

            }



        }

    }

    /**
     * Delegates to the controller.
     */
    public void refreshViewPort()

    {

        itsTableController.refreshViewPort();

    }

    /**
     * Convenience form that rebuilds without retaining the selection and with viewport refresh on.
     */
    public void setStudy(QCEditorStudy theNewPrimaryStudy,

            List<QCEditorStudy> pcsStudyList,

            List<Vector<QCEditorStudy>> sopStudyList,

            List<Vector<QCEditorStudy>> mpiStudyList)

    {

        this.setStudy(theNewPrimaryStudy, pcsStudyList, sopStudyList,

                mpiStudyList, false, true);

    }

    /*

     * Gets the new primary study to be displayed and populates all

     * related studies in the tree

     */

    private TreePath aTreePathToSelect = null;



    /**
     * When the primary study is non-null, rebuilds the tree from the three lists and chooses the
     * path to select. With isRetainSelection the previous tree and table state is captured first
     * and reapplied afterwards; otherwise the chosen path is expanded and selected. With a null
     * primary study the tree is left as is, and the path stored by an earlier call is reused.
     */
    public void setStudy(QCEditorStudy theNewPrimaryStudy,

                             List<QCEditorStudy> pcsStudyList,

                             List<Vector<QCEditorStudy>> sopStudyList,

                             List<Vector<QCEditorStudy>> mpiStudyList,

                             boolean isRetainSelection,boolean refreshViewport)

    {

        itsLogger.debug("The New PrimaryStudy: Enter");

        // The cache is captured before the model is replaced, so it describes the old tree.
        QCTreeTableSelection aSelectionCache = null;

        if(isRetainSelection){

            aSelectionCache = new QCTreeTableSelection(itsQCTree,getQCTable());

        }

        if(theNewPrimaryStudy != null)

        {

            // The node-change callback forwards each change to DefaultTreeModel.nodeChanged so the
            // tree repaints that node.
            itsRootNode = DefaultQCTreeNode.buildTreeRootNode(pcsStudyList, sopStudyList, mpiStudyList, true,

                                                                new DefaultQCTreeNode.QCNodeChangeListener()

                                                                {

                                                                    public void nodeChanged(DefaultQCTreeNode node)

                                                                    {

                                                                        if(itsQCTreeModel != null && node != null)

                                                                            ((DefaultTreeModel)itsQCTreeModel).nodeChanged(node);

                                                                    }

                                                                });

            itsQCTreeModel = new DefaultTreeModel(itsRootNode);

            itsQCTree.setModel(itsQCTreeModel);

            // The parent of the first leaf found depth-first: for root, patient, study, series,
            // the first leaf is the series and the default node is the study. If the root has no
            // children it is its own first leaf, and the null parent ends the method before any
            // selection is made.
            final DefaultQCTreeNode aDefaultSelectedNode =

                                        (DefaultQCTreeNode)((DefaultMutableTreeNode) itsQCTree.getModel().getRoot()).
                                        getFirstLeaf().getParent();

            // The early return also skips the renderer setup and the selection step below.
            if(aDefaultSelectedNode == null)

                return;

            // A primary study with series selects the default node.
            if(theNewPrimaryStudy.getStudy().getSeriesCount() > 0)

            {

                aTreePathToSelect = new TreePath(aDefaultSelectedNode.getPath());

            }

            else if(pcsStudyList.isEmpty() && sopStudyList.isEmpty() && mpiStudyList.isEmpty())

            {

                // With no related studies and no series, the root is selected.
                aTreePathToSelect =  new TreePath(((DefaultMutableTreeNode) itsQCTree.getModel().getRoot()).getPath());

            }

            else

            {

                // Recomputes the same node as aDefaultSelectedNode.
                DefaultMutableTreeNode aNextSibling =

                    (DefaultQCTreeNode)((DefaultMutableTreeNode) itsQCTree.getModel().getRoot()).

                            getFirstLeaf().getParent();

                if(aNextSibling != null)

                {

                    // An offline primary study whose default node is the top-level node selects
                    // the first leaf itself instead.
                    if( !theNewPrimaryStudy.isOnline()

                        && aNextSibling instanceof QCTreeTopLevelNode)

                    {

                        aTreePathToSelect = new TreePath(((DefaultMutableTreeNode) itsQCTree.getModel().getRoot()).

                                getFirstLeaf().getPath());

                    }

                    else

                    {

                        itsQCTree.expandPath(new TreePath(aNextSibling.getPath()));

                        aTreePathToSelect = new TreePath(aNextSibling.getPath());

                    }

                }

                else

                {



                    itsQCTree.expandPath(new TreePath((DefaultMutableTreeNode) itsQCTree.getModel().getRoot()));

                    itsQCTree.setSelectionPath(new TreePath((DefaultMutableTreeNode) itsQCTree.getModel().getRoot()));

                    aTreePathToSelect = new TreePath((DefaultMutableTreeNode) itsQCTree.getModel().getRoot());

                }

            }

            // 1 is TreeSelectionModel.SINGLE_TREE_SELECTION, the mode the constructor already set.
            itsQCTree.getSelectionModel().setSelectionMode(1);

            // A new renderer is installed on every rebuild.
            itsQCTree.setCellRenderer(new QCTreeCellRenderer());

            // Scrolls the tree view back to its left edge after the rebuild.
            itsQCTreeView.getHorizontalScrollBar().setValue(0);

        }

        if(isRetainSelection){

            // applyTreeTableSelection sets aTreePathToSelect itself and selects it.
            applyTreeTableSelection(aSelectionCache,refreshViewport);

        }else{

            // Selecting fires valueChanged, which starts loading for patient, top-level and study
            // nodes.
            itsQCTree.expandPath(aTreePathToSelect);

            itsQCTree.setSelectionPath(aTreePathToSelect);

        }

        itsLogger.debug("The New PrimaryStudy: Exit");

    }

    /**
     * Selects the root's first child and collapses the parent of the first leaf, so the patient
     * level is shown with its default branch closed.
     */
    public void selectPatientLevelNode()

    {

        DefaultMutableTreeNode aRoot =(DefaultMutableTreeNode)itsQCTree.getModel().getRoot();

        itsQCTree.setSelectionPath(new TreePath(((DefaultQCTreeNode)aRoot.getFirstChild()).getPath()));

        itsQCTree.collapsePath(new TreePath(((DefaultQCTreeNode)aRoot.getFirstLeaf().getParent()).getPath()));

    }

    public QCEditorWindowPanel getOwner(){

        return itsOwner;

    }

    /**
     * Builds the path by recursing up to the root: a series under a study, a patient and the root
     * gives [root, patient, study, series].
     */
    private TreePath getPathFor(DefaultQCTreeNode theNode){

        if(theNode.getParent() == null){

            return new TreePath(theNode);

        }else{

            return getPathFor((DefaultQCTreeNode)theNode.getParent()).pathByAddingChild(theNode);

        }



    }

    /**
     * Depth-first search in which each child's subtree is searched before the child itself is
     * compared, so a deeper match wins; the root passed in is never compared. sameAs decides
     * equivalence, which lets a node from the old tree be found in the rebuilt one, and null is
     * returned when nothing matches.
     */
    @SuppressWarnings("unchecked")

    private DefaultQCTreeNode searchNode(DefaultQCTreeNode theRootNode,DefaultQCTreeNode theNodetoFind){

        DefaultQCTreeNode aNodeToFind = null;

        for(DefaultQCTreeNode aNode:(List<DefaultQCTreeNode>) (List) Collections.list(theRootNode.children())){

            aNodeToFind = searchNode(aNode,theNodetoFind);

            if(aNodeToFind != null){

                return aNodeToFind;

            }else{

                if(aNode.sameAs(theNodetoFind)){

                    return aNode;

                }

            }

        }





        return aNodeToFind;

    }

    /**
     * A snapshot of the current tree node and table state, for a later applyTreeTableSelection.
     */
    public QCTreeTableSelection getCurrentTreeTableSelection(){

        return new QCTreeTableSelection(itsQCTree, itsTableController.getQCTable());

    }

    /**
     * When an equivalent node exists, the table state is restored into its model and table before
     * the tree selection fires, so the selection event sees the retain and refresh flags.
     * Otherwise the first child of the equivalent parent is used, and if neither is found the
     * previously stored path is selected again. Exceptions are logged.
     */
    public void applyTreeTableSelection(QCTreeTableSelection theCachedSelection,boolean refreshViewport){

        try{

            DefaultQCTreeNode anEqualentSelectedNode =

                    searchNode(itsRootNode,theCachedSelection.getSelectedTreeNode());

            if(anEqualentSelectedNode != null){

                anEqualentSelectedNode.retainTableSelection(true);

                anEqualentSelectedNode.setRefreshViewport(refreshViewport);

                // Restores the selected rows through the model of the node that is about to be
                // selected.
                anEqualentSelectedNode.getTableModel().setSelected(theCachedSelection.getTableSelectedData());

                aTreePathToSelect = getPathFor(anEqualentSelectedNode);



                QCEditorTable aTable = itsTableController.getQCTable();

                aTable.scrollRectToVisible(theCachedSelection.getTableVisibleRect());

                aTable.getRowSorter().setSortKeys(theCachedSelection.getSortKeys());

            }else{

                // Fallback when the node itself no longer exists: the parent is searched, and its
                // first child is selected if it has children.
                DefaultQCTreeNode aParent = searchNode(itsRootNode,theCachedSelection.getSelectedTreeParentNode());

                if(aParent != null && aParent.getChildCount() > 0){

                    DefaultQCTreeNode aFirstChild = (DefaultQCTreeNode)aParent.getFirstChild();

                    aTreePathToSelect = getPathFor(aFirstChild);

                }

            }

            itsQCTree.expandPath(aTreePathToSelect);

            itsQCTree.setSelectionPath(aTreePathToSelect);

        }catch(Exception anException){

            itsLogger.error("Exception occured while selecting the tree.",anException);

        }

    }

    /**
     * Static, so the value is shared by all panels and reflects the most recent selection event in
     * any of them.
     */
    public static boolean isStudyNodeSelected() {

        return isStudyNodeSelected;

    }

    /**
     * True until the first selection event clears it.
     */
    private static boolean isStudyNodeSelected = true;

}
