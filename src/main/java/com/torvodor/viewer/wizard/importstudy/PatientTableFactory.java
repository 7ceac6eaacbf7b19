/*
 * Builds the patient-selection table, with the cell at row 0, column 0 treated as a JRadioButton
 * placed in a ButtonGroup. It renders and edits the "Select Patient" column with radio-button
 * classes; JTable.getColumn throws if that header is missing.
 */
package com.torvodor.viewer.wizard.importstudy;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;

public class PatientTableFactory {
 
    public static JTable createTable() {  
        PatientTableModel patientTableModel = new PatientTableModel();  
        ButtonGroup radioButtonGroup = new ButtonGroup();   
        radioButtonGroup.add((JRadioButton)patientTableModel.getValueAt(0,0));  
        SelectPatientTable table = new SelectPatientTable(patientTableModel);  
        table.getColumn("Select Patient").setCellRenderer(new RadioButtonRenderer());  
        table.getColumn("Select Patient").setCellEditor(new RadioButtonEditor(new JCheckBox()));  
         
        return table;
    }
}
