/*
 * Table cell editor for person-name cells that starts on a double click and shows a button instead
 * of the text field. Pressing the button loads the cell's value into a PersonNameDialog and shows
 * it. It then takes back getPersonName and stops editing, so the table reads that value through
 * getCellEditorValue.
 */
package com.zennerel.pacs.qc.dicom.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

public class PersonNameEditor extends DefaultCellEditor
{

	private static final long serialVersionUID = -893398369872909948L;
	private String            itsDICOMTagValue;
	private JButton           itsComponent                        = new JButton();
	/**
	 * Created once in the constructor and reused for every cell this editor edits.
	 */
	private PersonNameDialog itsPersonNameDialog;
	private static final String   EDIT = "edit";

	public PersonNameEditor(JTextField theField, String theTagDescription)
	{
		super(theField);

		itsComponent.setActionCommand(EDIT);

		PersonEditorActionListener anActionListener = new PersonEditorActionListener();
		itsComponent.addActionListener(anActionListener);
		itsComponent.setBorderPainted(false);

		setClickCountToStart(2);
		itsPersonNameDialog = PersonNameDialog.showDialog(theTagDescription);		
	}

	public Object getCellEditorValue()
	{
		return itsDICOMTagValue;
	}

	public Component getTableCellEditorComponent(JTable table, Object theValue, boolean isSelected,
							int theRow, int theColumn)
	{
		// Cell values must be Strings or null; any other type fails this cast.
		itsDICOMTagValue = (String) theValue;
		return itsComponent;
	}

	private class PersonEditorActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent theEvent)
		{
			if (EDIT.equalsIgnoreCase(theEvent.getActionCommand()))
			{
				itsComponent.setText(itsDICOMTagValue); 
				itsPersonNameDialog.setPersonName(itsDICOMTagValue);
				itsPersonNameDialog.setVisible(true);
				// After setVisible returns, this is the name accepted with OK, or on Cancel the
				// value just passed in; for an empty value it is whatever the dialog last held.
				itsDICOMTagValue = itsPersonNameDialog.getPersonName();
				fireEditingStopped();
			}
			else
			{
				itsDICOMTagValue = itsPersonNameDialog.getPersonName();
			}
		}
	}

}
