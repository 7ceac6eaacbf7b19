package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.NotesDataModel;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

/**
 * CommandCellEditor
 * The class is for command cell editing in Document Viewer
 */
public class CommandCellEditor extends DefaultCellEditor {
	/** * For Serializable */
	private static final long serialVersionUID = 1L;
	/** Text field used as the table cell editor component */ 
	private JTextField itsTextField;
	
	/**
	 * Constructor of CommandCellEditor
	 * @param theTextField JTextField
	 */
	public CommandCellEditor(final JTextField theTextField) {
		super(theTextField);
		itsTextField = theTextField;
	}
	
	/** {@inheritDoc} */
	@Override
	public Component getTableCellEditorComponent(final JTable theTable, final Object theValue,
			final boolean isSelected, final int theRowIndex, final int theColumnIndex) {
		final TableModel tableModel = theTable.getModel();
		super.getTableCellEditorComponent(theTable, theValue, isSelected, theRowIndex, theColumnIndex);
		
		// The placeholder text "Add Comment" is cleared so that editing starts empty. Other text
		// is selected so typing replaces it. A null value throws here for NotesDataModel tables.
		if (tableModel instanceof NotesDataModel) {
			if (theValue.equals("Add Comment")) {
				itsTextField.setText("");
			}
			itsTextField.selectAll();
		}
		// The superclass sets the field's text from theValue. The same
		// field is returned for every cell.
		return itsTextField;
	}

}
