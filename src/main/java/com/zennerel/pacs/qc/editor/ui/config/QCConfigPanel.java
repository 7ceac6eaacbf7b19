/*
 * Builds the QC column-configuration panel: a modality tree on the left and, on the right, a
 * vertical split with a sample QC table above a panel of column check boxes. The tree holds a
 * study, a series and an image node per modality. Selecting a node swaps the table controller's
 * model to the matching study, series or image data model and rebuilds the check-box panel for it.
 * Before each swap, the column preferences of the table as it stands are saved under the modality
 * of the node being left, so that save must run while the old model is still installed.
 */
package com.zennerel.pacs.qc.editor.ui.config;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.preferences.ItemNameField;
import com.torvodor.viewer.synth.preferences.PreferencesDialog;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.table.QCEditorTableController;
import com.zennerel.pacs.qc.editor.table.QCPatientStudyDataModel;
import com.zennerel.pacs.qc.editor.table.QCSeriesImageDataModel;
import com.zennerel.pacs.qc.editor.table.QCStudySeriesDataModel;
import com.zennerel.pacs.qc.editor.table.QCTopLevelPatientDataModel;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

public class QCConfigPanel extends JPanel {

	private static final long serialVersionUID = 6087516957441066797L;
	private final static Logger itsLogger = Logger.getLogger(QCConfigPanel.class);

	private JSplitPane itsContainerPane;
	private JTree itsQCTree;
	private QCEditorTableController itsTableController;
	private QCEditorWindowPanel itsOwner;
	private JSplitPane itsSplitpane;

	/**
	 * Both maps are only handed on to the table controller; the one-argument constructor leaves
	 * them null.
	 */
	private HashMap<String, PreferenceDto> itsTemplateSettings = null;
	private HashMap<String, PreferenceDto> itsModifiedSettings = null;

	/**
	 * Constructor
	 * @param theOwner - QCEditorWindowPanel
	 */
	public QCConfigPanel(QCEditorWindowPanel theOwner) {
		// A null modality list makes the other constructor read the modalities from a new
		// PreferencesDialog and expand the whole tree.
		this(theOwner, null, null, null);
	}


	/**
	 * Constructor.
	 * 
	 * @param theOwner - QCEditorWindowPanel
	 * @param theModalityList   The list of modality
	 */
	public QCConfigPanel(QCEditorWindowPanel theOwner, List<ItemNameField> theModalityList,
			HashMap<String, PreferenceDto> mModifiedSettings, HashMap<String, PreferenceDto> mTemplateSettings) {

		super(new BorderLayout(1, 0));

		itsOwner = theOwner;

		itsModifiedSettings = mModifiedSettings;
		itsTemplateSettings = mTemplateSettings;

		StudyManager aStudyManager = itsOwner.getStudyManager();

		itsTableController =  new QCEditorTableController( theOwner.getQCTreeTablePanel(), aStudyManager, 
				itsModifiedSettings, itsTemplateSettings);

		List<QCEditorStudy> aStudyList = new ArrayList<QCEditorStudy>();

		// Only this branch calls expandAll; a supplied list leaves the tree in the expansion state
		// a new JTree starts with.
		if(theModalityList == null) {
			PreferencesDialog aPreference = new PreferencesDialog(itsOwner.getOwner(), null, null, null, null, null);
			itsQCTree = new JTree(new QCModalityConfigTreeModel(aPreference.getModalityList()).getTreeModel());
			expandAll(itsQCTree);

			aStudyList.add(itsOwner.getCurrentStudy());
		}
		else 
			itsQCTree = new JTree(new QCModalityConfigTreeModel(theModalityList).getTreeModel());

		itsQCTree.setRootVisible(false);

		// The root must have at least one child, since getFirstChild throws NoSuchElementException
		// when it has none. Because the tree model inserts each modality at index 0, this is the
		// last modality in the list: for [CR, CT, MR] it is the "MR Study" node.
		DefaultMutableTreeNode  aSelectedStudyNode =
				(DefaultMutableTreeNode)((DefaultMutableTreeNode)itsQCTree.getModel().getRoot()).getFirstChild();

		// The selection listener is not attached yet, so this selection fires nothing, and the
		// table model that matches it has to be set by hand below.
		itsQCTree.setSelectionPath(new TreePath (aSelectedStudyNode.getPath()));

		Study aStudy = new Study();
		aStudy.setModality(((StudyNode)aSelectedStudyNode.getUserObject()).getModality());


		aStudyList = new ArrayList<QCEditorStudy>();
		aStudyList.add( new QCEditorStudy( aStudy, true));
		aStudy.freeInstance();

		// The table starts on the study-level model for the preselected modality, matching the
		// study node selected above.
		itsTableController.getQCTable().setModel(new QCPatientStudyDataModel(aStudyList, true), false, true);

		// Make sure that we can select only one item at time
		itsQCTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		itsQCTree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		itsQCTree.setOpaque(true);
		itsQCTree.setBackground(Color.DARK_GRAY);
		itsQCTree.setToolTipText("Study Modalities");

		// Listen for when the selection changes.
		itsQCTree.addTreeSelectionListener(new ModalityTreeSelectionListener());

		ModalityTreeCellRenderer aCellRenderer = new ModalityTreeCellRenderer();
		itsQCTree.setCellRenderer(aCellRenderer);

		itsContainerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		JScrollPane aQCTreeView = new JScrollPane(itsQCTree);

		// On a horizontal split the top component is the left one, so the tree sits to the left of
		// the table area.
		itsContainerPane.setTopComponent(aQCTreeView);
		itsQCTree.setName("QCTree");

		// this is to create a layout of the columnheaders 
		QCEditorTableColumnHeaderList aTableColumnHeaderList = new QCEditorTableColumnHeaderList(itsTableController);

		// The header list reads the table's model when it is built, so it must be created after
		// the model is set above. While building, it also hides the columns the model marks as
		// unavailable or as not visible by default.
		JPanel aPanel = aTableColumnHeaderList.getTablePanel();

		itsSplitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		itsSplitpane.setTopComponent(itsTableController.getTablePanel());
		itsSplitpane.setBottomComponent(aPanel);
		// The 128-pixel divider fixes the table's height, and the zero-width divider leaves the
		// user no handle to drag.
		itsSplitpane.setDividerLocation(128);
		itsSplitpane.setDividerSize(0);

		itsContainerPane.setBottomComponent(itsSplitpane);
		Dimension aMinimumSize = new Dimension(100, 100);
		aQCTreeView.setMinimumSize(aMinimumSize);

		// The tree gets the first 175 pixels of the 555-pixel preferred width, but it never
		// shrinks below its 100 by 100 minimum size.
		itsContainerPane.setDividerLocation(175);
		itsContainerPane.setPreferredSize(new Dimension(555, 480));

		add(itsContainerPane);

	}

	public JTree getQCTree() {
		return itsQCTree;
	}

	/**
	 * Expands every node, root included, starting from the model's root.
	 */
	public void expandAll( JTree theTree ) {
		TreeNode aRoot = (TreeNode) theTree.getModel().getRoot();
		expandAll( theTree, new TreePath( aRoot ) );
	}

	/**
	 * Recurses depth-first, expanding each child's subtree before expanding the path to the node
	 * itself.
	 */
	private void expandAll (JTree theTree, TreePath theParent) {
		TreeNode aNode = (TreeNode) theParent.getLastPathComponent();
		if (aNode.getChildCount() >= 0) {
			for (Enumeration<?> aChildren = aNode.children(); aChildren.hasMoreElements();) {
				TreeNode aChild = (TreeNode) aChildren.nextElement();
				TreePath aPath = theParent.pathByAddingChild(aChild);
				expandAll(theTree, aPath);
			}
		}
		theTree.expandPath(theParent);
	}

	public void collapseAll(JTree theTree) {
		// Runs from the last row upward, because collapsing a row removes the rows beneath it.
		// Going upward keeps the indices still to be visited valid.
		for (int aRow = theTree.getRowCount() -1; aRow >=0; aRow--)
			theTree.collapseRow(aRow);
	}

	/**
	 * The TreeSelectionListener listens for the tree node selection.
	 * It saves the column preferences of the previously selected node
	 * and shows the study, series or image table matching the new selection.
	 *
	 */
	private class ModalityTreeSelectionListener implements TreeSelectionListener {

		/*
		 * (non-Javadoc)
		 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
		 */
		@Override
		public void valueChanged(TreeSelectionEvent theEvent) {
			
			itsLogger.debug("TreeSelectionEvent: enter");

			// With single selection, the old lead path is the node being left, and it is null when
			// nothing was selected before. Its preferences are saved before the model is replaced,
			// because savePreferences reads the table's current model to choose the table type.
			TreePath aOldLeadSelectionPath = theEvent.getOldLeadSelectionPath();
			Object aOldLastSelectedPathComponent = aOldLeadSelectionPath == null ? null : aOldLeadSelectionPath.getLastPathComponent();

			if(aOldLastSelectedPathComponent instanceof DefaultMutableTreeNode){
				if ( ((DefaultMutableTreeNode)aOldLastSelectedPathComponent).getUserObject() instanceof StudyNode)
					savePreferences(((StudyNode)((DefaultMutableTreeNode)aOldLastSelectedPathComponent).getUserObject()).getModality());
				else if ( ((DefaultMutableTreeNode)aOldLastSelectedPathComponent).getUserObject() instanceof SeriesNode)
					savePreferences(((SeriesNode)((DefaultMutableTreeNode)aOldLastSelectedPathComponent).getUserObject()).getModality());
				else if ( ((DefaultMutableTreeNode)aOldLastSelectedPathComponent).getUserObject() instanceof ImageNode)
					savePreferences(((ImageNode)((DefaultMutableTreeNode)aOldLastSelectedPathComponent).getUserObject()).getModality());
			}

			// This is null when the selection is cleared; in that case only the save above has any
			// effect.
			Object aLastSelectedPathComponent = itsQCTree.getLastSelectedPathComponent();

			Study aStudy = new Study();

			if(aLastSelectedPathComponent instanceof DefaultMutableTreeNode){

				if ( ((DefaultMutableTreeNode)aLastSelectedPathComponent).getUserObject() instanceof StudyNode){
					aStudy.setModality(((StudyNode)((DefaultMutableTreeNode)aLastSelectedPathComponent).getUserObject()).getModality());

					List<QCEditorStudy> aStudyList = new ArrayList<QCEditorStudy>();

					aStudyList.add(new QCEditorStudy(aStudy));
					itsTableController.getQCTable().setModel(new QCPatientStudyDataModel(aStudyList, true));
				}
				else if ( ((DefaultMutableTreeNode)aLastSelectedPathComponent).getUserObject() instanceof SeriesNode){
					aStudy.setModality(((SeriesNode)((DefaultMutableTreeNode)aLastSelectedPathComponent).getUserObject()).getModality());
	

					itsTableController.getQCTable().setModel(new QCStudySeriesDataModel( new QCEditorStudy( aStudy, true)));
				}
				else if ( ((DefaultMutableTreeNode)aLastSelectedPathComponent).getUserObject() instanceof ImageNode){
					// An image node builds a Series rather than a Study, because the image-level
					// model takes a series carrying the modality.
					Series aSeries = new Series();
					aSeries.setModality(((ImageNode)((DefaultMutableTreeNode)aLastSelectedPathComponent).getUserObject()).getModality());

					itsTableController.getQCTable().setModel(new QCSeriesImageDataModel(aSeries));
				}

				// this is to create a layout of the columnheaders 
				QCEditorTableColumnHeaderList aTableColumnHeaderList = new QCEditorTableColumnHeaderList(itsTableController);

				// A fresh check-box panel replaces the old one so that the boxes match the new
				// model's columns. The divider is reset to the same 128 pixels used in the
				// constructor.
				JPanel aPanel = aTableColumnHeaderList.getTablePanel();
				itsSplitpane.setBottomComponent(aPanel);
				itsSplitpane.setDividerLocation(128);
			}

			aStudy.freeInstance();
			itsLogger.debug("TreeSelectionEvent: end");
		}
	}


	/**
	 * Get the current table controller.
	 * 
	 * @return QCEditorTableController
	 */
	public QCEditorTableController getTableController() {
		return itsTableController;
	}
	
	/**
	 * Maps the class of the installed model to a table-type key and saves that table's column
	 * preferences for the given modality. For example, a study model and "CR" lead to
	 * saveSingleModalitySpecificPreferences("qcST", "CR").
	 */
	public void savePreferences(String aModality){
	
		String aQCTableType = "";

		// The cast throws ClassCastException if the table holds a model that is not an
		// AbstractQCTableDataModel.
		AbstractQCTableDataModel aDataModel= (AbstractQCTableDataModel)itsTableController.getQCTable().getModel();

		// The checks are independent, so a later match overrides an earlier one. If none match,
		// the type stays the empty string.
		if(aDataModel instanceof QCPatientStudyDataModel)
			aQCTableType = "qcST";

		if(aDataModel instanceof QCStudySeriesDataModel)
			aQCTableType = "qcSE";

		if(aDataModel instanceof QCSeriesImageDataModel)
			aQCTableType = "qcIM";

		if(aDataModel instanceof QCTopLevelPatientDataModel)
			aQCTableType = "qcPA";
		
		itsTableController.getQCTable().saveSingleModalitySpecificPreferences(aQCTableType, aModality);
	}

}
