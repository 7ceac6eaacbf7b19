/*
 * Table of templates in which column 0 holds a per-row check mark that serves as the selection
 * state and drives a TemplatePanel. init installs editors for the type, name and description
 * columns and applies width limits from the model. Selection events in valueChanged and clicks in
 * the inner mouse listener both rewrite the check marks, then either tell the panel which view row
 * to show (changeTemplateIndex) or clear it (setEmptyModel), and set its edit and delete buttons.
 * A click in another column leaves only that row checked; in column 0 the existing marks are kept
 * and the panel follows them.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.viewer.synth.management.model.AbstractSelectionTableModel;
import com.torvodor.viewer.synth.management.model.TemplateEditorModel;
import com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.TemplateDtoType;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class TemplateTable extends CustomSortableDataTable {

	/**
	 * Limit applied through FixedLengthPlainDocument to the editor of model column 3.
	 */
	public static final int	MAX_LEN_TEMPLATE_NAME			= 256;	// max length of a template name
	public static final int	MAX_LEN_TEMPLATE_DESCRIPTION	= 512;	// max length of a description

	private static final long			serialVersionUID		= -3957399552413823818L;
	private TemplateEditorModel	itsDataModel;
	/**
	 * View row of the previous mouse click, -1 before the first one; a click is acted on only when
	 * it repeats this row or this is still -1.
	 */
	private int								itsPreviousClickedRow	= -1;
	private TemplatePanel					itsTemplatePanel;

	/**
	 * Constructor for TemplateTable.
	 * 
	 * @param theDataModel
	 *            TableModel
	 * @param theTemplatePanel
	 *            TemplatePanel
	 */
	public TemplateTable(TableModel theDataModel, TemplatePanel theTemplatePanel) {
		super(theDataModel, true);
		setModel(theDataModel);
		setShowGrid(false);

		setFillsViewportHeight(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
		itsTemplatePanel = theTemplatePanel;
		addMouseListener(new InnerTableMouseLisener());
	}

	
	public void setModel(TableModel dataModel) {
		super.setModel(dataModel);
		if (dataModel instanceof TemplateEditorModel) {
			itsDataModel = (TemplateEditorModel) dataModel;
			init();
		}
	}

	/**
	 * Columns are addressed by model position: 1 edits the template type, 3 and 4 get
	 * length-limited text editors. Widths of -1 keep the default, and the width here is set as a
	 * preferred width.
	 */
	private void init() {
		TableColumn column = null;
		for (int i = 0; i < itsDataModel.getColumnCount(); i++) {
			column = getColumnModel().getColumn(i);
			if (i == 1) {
				// Only these three TemplateDtoType values can be chosen when editing column 1.
				JComboBox<TemplateDtoType> comboBox = new JComboBox<TemplateDtoType>();
				comboBox.setOpaque(true);
				comboBox.addItem(TemplateDtoType.PREFERENCE);
				comboBox.addItem(TemplateDtoType.PRIVILEGE);
				comboBox.addItem(TemplateDtoType.CONFIGURATION);
				column.setCellEditor(new DefaultCellEditor(comboBox));
			} else if (i == 3) {
				JTextField textField = new JTextField();
				textField.setDocument(new FixedLengthPlainDocument(MAX_LEN_TEMPLATE_NAME));
				column.setCellEditor(new DefaultCellEditor(textField));
			} else if (i == 4) {
				JTextField textField = new JTextField();
				textField.setDocument(new FixedLengthPlainDocument(MAX_LEN_TEMPLATE_DESCRIPTION));
				column.setCellEditor(new DefaultCellEditor(textField));
			}

			int aMinWidth = itsDataModel.getMinWidth(i);
			if (aMinWidth != -1) {
				column.setMinWidth(aMinWidth);
			}
			int aMaxWidth = itsDataModel.getMaxWidth(i);
			if (aMaxWidth != -1) {
				column.setMaxWidth(aMaxWidth);
			}
			int aWidth = itsDataModel.getWidth(i);
			if (aWidth != -1) {
				column.setPreferredWidth(aWidth);
			}
			getRowSorter().toggleSortOrder(3);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent theEvent) {
		// Work is done once the selection settles. The check-mark update is skipped while
		// isColumnSorted is set, and the flag is cleared after every settled event, so it covers
		// at most one of them.
		if (!theEvent.getValueIsAdjusting()) {
			int aViewRow = getSelectedRow();
			int aViewColumn = getSelectedColumn();
			if (aViewRow >= 0 && !isColumnSorted) {
				int aModelRow = convertRowIndexToModel(aViewRow);
				int rowCount = getModel().getRowCount();
				// Selecting a cell outside column 0 leaves that row as the only checked one:
				// selecting view row 2 that maps to model row 5 clears every mark and checks model
				// row 5. The panel then shows the template if its column 1 cell is not editable,
				// and is cleared if it is.
				if (convertColumnIndexToModel(aViewColumn) != 0) {
					for (int i = 0; i < rowCount; i++) {
						if ((boolean) getModel().getValueAt(i, 0)) {
							getModel().setValueAt(false, i, 0);
						}
					}
					getModel().setValueAt(true, aModelRow, 0);
					boolean isEditable = getModel().isCellEditable(aModelRow, 1);
					if (!isEditable) {
						itsTemplatePanel.changeTemplateIndex(aViewRow);
					} else {
						itsTemplatePanel.setEmptyModel();
					}
				} else {
					// Selecting in column 0 keeps the marks and counts them. More than one or no
					// checked row clears the panel; with exactly one, the panel shows the selected
					// row if it is checked, otherwise the checked index found.
					int selectCount = 0;
					int selectedRowIndex = -1;
					for (int i = 0; i < rowCount; i++) {
						if ((boolean) getValueAt(i, getSelectedColumn())) {
							selectCount++;
							selectedRowIndex = i;
						}
					}
					if (selectCount > 1 || selectedRowIndex == -1) {
						itsTemplatePanel.setEmptyModel();
					} else {
						itsTemplatePanel.changeTemplateIndex(((Boolean) getModel().getValueAt(aModelRow, 0)) ? aViewRow : selectedRowIndex);
					}
				}

				getTableHeader().repaint();
				repaint();
			}
			isColumnSorted = false;
			// Buttons are set only when the panel has both and the model is a TemplateEditorModel.
			// A selected superuser template disables both; otherwise delete needs one or more
			// checked rows and edit exactly one.
			if ((itsTemplatePanel.getTemplateEditButton() != null) && (itsTemplatePanel.getTemplateDeleteButton() != null) && (getModel() instanceof TemplateEditorModel)) {
				itsTemplatePanel.updateButtonStatus((((TemplateEditorModel) getModel()).getSelectedRowCount() != 0));
				if(itsTemplatePanel.isSuperUserTemplateSelected((TemplateEditorModel) getModel()))
				{
					itsTemplatePanel.getTemplateDeleteButton().setEnabled(false);
					itsTemplatePanel.getTemplateEditButton().setEnabled(false);
				}
				else
				{
					itsTemplatePanel.getTemplateDeleteButton().setEnabled((((TemplateEditorModel) getModel()).getSelectedRowCount() != 0));
					itsTemplatePanel.getTemplateEditButton().setEnabled((((TemplateEditorModel) getModel()).getSelectedRowCount() == 1));
				}
			}
		}
	}

	private class InnerTableMouseLisener extends MouseAdapter {
		/**
		 * Clicking the row that is already selected fires no selection event, so this handler
		 * applies the same check-mark and panel logic on the click itself.
		 */
		public void mouseClicked(MouseEvent e) {
			int aRow = getSelectedRow();
			// Count taken before any change; the first branch refreshes it after rewriting the
			// marks, and the select-all box and the buttons below use it.
			int aSelectedTemplatesCount = ((TemplateEditorModel) getModel()).getSelectedRowCount();
			if (aRow >= 0 && convertColumnIndexToModel(getSelectedColumn()) != 0  && (aRow == itsPreviousClickedRow || itsPreviousClickedRow == -1)) {
				int aModelRow = convertRowIndexToModel(aRow);
				if (getModel() instanceof TemplateEditorModel) {
					if (((TemplateEditorModel) getModel()).getSelectedRowCount() >= 1) {
						for (int i = 0; i < getModel().getRowCount(); i++) {
							if ((boolean) getModel().getValueAt(i, 0)) {
								getModel().setValueAt(false, i, 0);
							}
						}
					}
					getModel().setValueAt(true, aModelRow, 0);
					if (!getModel().isCellEditable(aModelRow, 1)) {
						itsTemplatePanel.changeTemplateIndex(getSelectedRow());
					} else {
						itsTemplatePanel.setEmptyModel();
					}
					aSelectedTemplatesCount = ((TemplateEditorModel) getModel()).getSelectedRowCount();
					getTableHeader().repaint();
					repaint();
				}
			}else if(convertColumnIndexToModel(getSelectedColumn())==0  && (aRow == itsPreviousClickedRow || itsPreviousClickedRow == -1)){
					int selectedRowIndex = 0;
					// In column 0, with exactly one checked row, the panel shows the clicked row
					// if it is the checked one, else the first checked row found by scanning view
					// rows; any other count clears the panel.
					if ((boolean)getModel().getValueAt(convertRowIndexToModel(getSelectedRow()), 0) && aSelectedTemplatesCount == 1){
						itsTemplatePanel.changeTemplateIndex(getSelectedRow());
					}else if(aSelectedTemplatesCount == 1){
						for (int viewRowIndex = 0; viewRowIndex < getModel().getRowCount(); viewRowIndex++) {

							if ((boolean)getModel().getValueAt(convertRowIndexToModel(viewRowIndex), 0)){
								selectedRowIndex = viewRowIndex;
								break;
							}
						}
						itsTemplatePanel.changeTemplateIndex(selectedRowIndex);
					}else{
						itsTemplatePanel.setEmptyModel();
					}
			} 
			// The select-all box is ticked only when every model row is checked, for example 4 of
			// 4; with 3 of 4 it is cleared.
			itsSelectAllHeader.getSelectAllCheckBox().setSelected(aSelectedTemplatesCount == ((AbstractSelectionTableModel)getModel()).getRowCount());
			getTableHeader().repaint();
			repaint();

			if ((itsTemplatePanel.getTemplateEditButton() != null) && (itsTemplatePanel.getTemplateDeleteButton() != null) && (getModel() instanceof TemplateEditorModel)) {
				itsTemplatePanel.updateButtonStatus((aSelectedTemplatesCount != 0));
				if(itsTemplatePanel.isSuperUserTemplateSelected((TemplateEditorModel) getModel()))
				{
					itsTemplatePanel.getTemplateDeleteButton().setEnabled(false);
					itsTemplatePanel.getTemplateEditButton().setEnabled(false);
				}
				else
				{
					itsTemplatePanel.getTemplateDeleteButton().setEnabled((aSelectedTemplatesCount != 0));
					itsTemplatePanel.getTemplateEditButton().setEnabled((aSelectedTemplatesCount == 1));
				}
			}
			// Stored even when no row is selected (-1), so the next click on any row is acted on.
			itsPreviousClickedRow = aRow;
		}
	}

}
