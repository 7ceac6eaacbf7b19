/*
 * Owns a QCEditorTable shown in a panel, with a yellow header label above a scroll pane, and swaps
 * the table's model when the QC tree selection changes. On each selection whose node carries a
 * table model, it asks the model to request thumbnails from the study manager's thumbnail manager.
 * It then installs the model, shows the level label with the row count, and resets the node's
 * one-shot flags. Selection and sort listener registrations are passed straight through to the
 * table.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.qc.editor.tree.DefaultQCTreeNode;
import com.zennerel.pacs.qc.editor.ui.QCTableSelectionListener;
import com.zennerel.pacs.qc.editor.ui.QCTableSortListener;
import com.zennerel.pacs.qc.editor.ui.QCTreeTablePanel;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class QCEditorTableController implements QCTreeSelectionChangeListener {

	private QCEditorTable itsQCTable = null;
	private JPanel itsTablePanel;
	private QCTreeTablePanel itsOwner;
	private ThumbnailManager itsThumbnailManager;
	private JLabel itsDisplayObjectlevelLabel;

	public QCEditorTableController(QCTreeTablePanel theOwner,
			StudyManager theStudyManager) {
		// No modified or template settings are passed on this path; both maps reach QCEditorTable
		// as null.
		this(theOwner, theStudyManager, null, null);
	}

	public QCEditorTableController(QCTreeTablePanel theOwner,
			StudyManager theStudyManager,
			HashMap<String, PreferenceDto> mModifiedSettings,
			HashMap<String, PreferenceDto> mTemplateSettings) {
		setThumbnailManager(theStudyManager.getThumbnailManager());
		itsOwner = theOwner;
		itsQCTable = new QCEditorTable(this, theStudyManager,
				mModifiedSettings, mTemplateSettings);
		// Must run after itsQCTable is created, because the panel places the table into its scroll
		// pane.
		initTablePanel();
	}

	private void initTablePanel() {
		itsTablePanel = WidgetFactory.getInstance().getJPanel();
		itsTablePanel.setLayout(new BorderLayout());
		JScrollPane aResultScrollPane = new JScrollPane(
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		itsDisplayObjectlevelLabel = WidgetFactory.getInstance().getJLabel();
		itsDisplayObjectlevelLabel.setName("jLabel_DisplayObjectLevelLabel");
		itsDisplayObjectlevelLabel.setForeground(Color.YELLOW);
		itsDisplayObjectlevelLabel.setBorder(BorderFactory.createEmptyBorder(5,
				5, 5, 5));

		itsTablePanel.add(itsDisplayObjectlevelLabel, BorderLayout.NORTH);
		itsTablePanel.add(aResultScrollPane, BorderLayout.CENTER);
		aResultScrollPane.add(itsQCTable);
		aResultScrollPane.setViewportView(itsQCTable);

	}

	public QCTreeTablePanel getOwner() {
		return itsOwner;
	}

	public JPanel getTablePanel() {
		return itsTablePanel;
	}

	@Override
	public void updateQCTreeSelection(QCTreeSelectionEvent theEvent) {
		DefaultQCTreeNode aSelectedNode = theEvent.getSelectedNode();
		// Both node flags are read before the model is installed, since the node's flags are reset
		// at the end of this method.
		boolean isRetainTableSelection = aSelectedNode
				.isRetainTableSelection();
		boolean refreshViewport = aSelectedNode.refreshViewport();
		AbstractQCTableDataModel aTableModel = aSelectedNode.getTableModel();

		// A node without a table model changes nothing: the table keeps its previous model and the
		// label keeps its text.
		if (aTableModel != null) {
			
			// request for the thumbnails
			aTableModel.requestThumbnails(itsThumbnailManager);
			// The third argument is the inverse of refreshViewport.
			itsQCTable.setModel(aTableModel, isRetainTableSelection,
					!refreshViewport);

			// Row count is read after setModel, so it reflects the new model; a model label "X"
			// with 7 rows shows "X (7)".
			itsDisplayObjectlevelLabel.setText(
					aTableModel.getDisplayObjectlevelLabel() + " ("
							+ itsQCTable.getRowCount() + ")");
			itsDisplayObjectlevelLabel.setFont(new Font("", Font.BOLD, 12));

			// It is to reset the table selection, once it is retained
			// based on the desired requirement.
			if (isRetainTableSelection) {
				aSelectedNode.retainTableSelection(false);
			}
			// reset this flag to update the table contents
			aSelectedNode.setRefreshViewport(true);
		}
	}

	public void addQCTreeSelectionChangeListener(
			QCTableSelectionListener aListener) {
		itsQCTable.addSelectionChangeListener(aListener);
	}

	public void removeQCTreeSelectionChangeListener(
			QCTableSelectionListener aListener) {
		itsQCTable.removeSelectionChangeListener(aListener);
	}

	public ThumbnailManager getThumbnailManager() {
		return itsThumbnailManager;
	}

	public void setThumbnailManager(ThumbnailManager thumbnailManager) {
		this.itsThumbnailManager = thumbnailManager;
	}

	/**
	 * After dispose, getTablePanel returns null.
	 */
	public void dispose() {
		itsQCTable.dispose();
		itsTablePanel = null;
	}

	public QCEditorTable getQCTable() {
		return itsQCTable;
	}

	public ImageViewerContentPane getImageViewerContentPane() {
		// Returns null when no owner panel was given.
		if (itsOwner != null) {
			return itsOwner.getImageViewerContentPane();
		}

		return null;
	}

	public void refreshViewPort() {
		// An empty rectangle at the origin scrolls the table back to its top-left corner.
		itsQCTable.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
	}
	
	public void addQCTableSortChangeListener(QCTableSortListener theListener) {
		itsQCTable.addSortChangeListener(theListener);
	}
	
	public void removeQCTableSortChangeListener(QCTableSortListener theListener) {
		itsQCTable.removeSortChangeListener(theListener);
	}
}
