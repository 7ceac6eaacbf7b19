package com.zennerel.pacs.qc.editor.ui.config;

import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorTable;
import com.zennerel.pacs.qc.editor.table.QCEditorTableController;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;

/**
 * One checkbox per column the current table model offers. Ticking a box shows its column, and
 * unticking hides it.
 */
public class QCEditorTableColumnHeaderList extends JPanel {

	private static final long serialVersionUID = 8325204769921972266L;
	private JList itsColumnHeaderList;
	private AbstractQCTableDataModel itsDataModel;
	private QCEditorTable itsTable;
	private JPanel itsCheckboxContainerPanel;
	private JPanel itsTableColumnListPanel;

	/**
	 * Constuctor
	 * 
	 * @param theTableController QCEditorTableController
	 */
	public QCEditorTableColumnHeaderList(QCEditorTableController theTableController) {

		super();

		// The table model is read only once, in init, so a new instance is needed after each model
		// change.
		itsTable = theTableController.getQCTable();
		init();
	}

	private void init(){

		itsCheckboxContainerPanel = WidgetFactory.getInstance().getJPanel(new GridBagLayout());
		itsCheckboxContainerPanel.setSize(300,500);

		DefaultListModel aDefModel = new DefaultListModel();
		itsColumnHeaderList = new JList();
		itsColumnHeaderList.setModel(aDefModel);

		itsDataModel = (AbstractQCTableDataModel)itsTable.getModel();

		for(TableColumn aColumn: itsTable.itsHeaderColumnList){
			// A failure on one column is printed and the loop moves on to the next column.
			try{
				TableColumnHeaderCheck aMenuItem = new TableColumnHeaderCheck(aColumn);
				// Hidden columns are never disabled, because the read-only check applies only to
				// columns still in the column model.
				aMenuItem.setEnabled(!isReadOnlyStatus(aColumn));

				if(itsDataModel.isAvailable(aColumn.getModelIndex())) {
					GridBagConstraints aGBCon = new GridBagConstraints();
					aGBCon.insets = new Insets(5, 5, 5, 5);
					aGBCon.anchor = GridBagConstraints.WEST;
					aGBCon.gridx = 0;
					// Using the model index as the row keeps checkboxes in model order whatever
					// the view order. Unused indices leave empty rows of zero height.
					aGBCon.gridy = aColumn.getModelIndex();

					itsCheckboxContainerPanel.add(aMenuItem, aGBCon);
				}

				// Runs after the checkbox is built, so the box's initial tick reflects visibility
				// before this hide.
				if (!itsDataModel.getDefaultVisibility(aColumn.getModelIndex()) || !itsDataModel.isAvailable(aColumn.getModelIndex())) {
					itsTable.hideColumn(aColumn);
				}
			} catch(Exception an ){
				an.printStackTrace();
			}
		}
	}

	/**
	 * Each call wraps the same checkbox container in a new scroll pane. Swing allows one parent,
	 * so a panel from an earlier call loses the checkboxes.
	 */
	public JPanel getTablePanel(){

		itsTableColumnListPanel = WidgetFactory.getInstance().getJPanel();
		itsTableColumnListPanel.setLayout(new BorderLayout() );

		JScrollPane aScroller = new JScrollPane(itsCheckboxContainerPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// A height of 0 leaves the vertical size to the BorderLayout.
		aScroller.setPreferredSize(new Dimension(250, 0));

		itsTableColumnListPanel.add( aScroller, BorderLayout.WEST );

		return itsTableColumnListPanel;
	}

	/**
	 * Check box that shows or hides one table column.
	 */
	private class TableColumnHeaderCheck extends JCheckBox implements ActionListener {

		private static final long serialVersionUID = 1L;
		private TableColumn itsTableColumn;

		/**
		 * Constructor
		 * @param theTableColumn TableColumn
		 */
		public TableColumnHeaderCheck(TableColumn theTableColumn){
			itsTableColumn = theTableColumn;
			addActionListener(this);

			// Remove number at beginning of column header 
			setText(itsTableColumn.getHeaderValue().toString().replaceFirst("^[0-9]*\\s+", ""));
			setSelected(QCEditorTableColumnHeaderList.this.isVisible(itsTableColumn));
		}

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			if(isSelected()){
				itsTable.showColumn(itsTableColumn, itsTableColumn.getModelIndex());
			}
			else{
				itsTable.hideColumn(itsTableColumn);	
			}
			// Fired on the checkbox itself with null old and new values, for listeners registered
			// under "columnMoved".
			firePropertyChange("columnMoved", null, null ); 
		}
	}

	/**
	 * Returns true if the column is visible 
	 * @param theColumn TableColumn
	 * @return boolean
	 */
	private boolean isVisible(TableColumn theColumn){
		// Compares by identity. A column counts as visible only while it is in the column model.
		Enumeration<TableColumn> aColumns = itsTable.getColumnModel().getColumns();
		while (aColumns.hasMoreElements()){
			if (aColumns.nextElement() == theColumn){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the column is visible and the study table
	 * preferences of the current modality are read only.
	 * @param theColumn TableColumn
	 * @return boolean
	 */

	private boolean isReadOnlyStatus(TableColumn theColumn){
		Enumeration<TableColumn> aColumns = itsTable.getColumnModel().getColumns();
		while (aColumns.hasMoreElements()){
			if (aColumns.nextElement() == theColumn){
				// The key always uses the study table prefix qcST, whatever level the current
				// model is.
				return itsTable.isReadOnlyStatus( getModalityKey( "qcST", itsDataModel.getModality()));
			}
		}
		return false;
	}

	/**
	 * For a given modality and a prefs key, creates the key
	 * used to store that given pref among its modality peers.
	 * For example, if prefKey is qcST and modality is
	 * CR, this will result in qcST.CR.
	 * DEFAULT is reserved for GENERIC/all modality types.
	 *
	 * @param prefKey - String
	 * @param modality - String
	 * @return String - key
	 */
	private String getModalityKey (String prefKey, String modality){
		// modality must not be null. For example, qcST with CR gives qcST.CR, and qcST with
		// DEFAULT stays qcST.
		String key = prefKey;
		if (!modality.equals("DEFAULT")) {
			key += "." + modality;
		}
		return key;
	}
}
