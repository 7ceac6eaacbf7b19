/*
 * Wraps a caller-supplied pair of radio buttons and an autocomplete text field in one panel with a
 * fixed preferred size and a lowered etched border. JPanel's default flow layout places them in
 * the order text-field radio, text field, other radio. The panel also stores a search criteria
 * type and a selected-criteria string, which callers read back through getters. Every other setter
 * only forwards to a wrapped component, and no ButtonGroup is created here.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

public class CustomSearchOptionPanel extends JPanel
{
	private static final long serialVersionUID = 3765644727632916791L;
	
	/**
	 * These are the objects passed in, so the caller and this panel act on the same components.
	 */
	private JRadioButton itsTextFieldRadioButton;
	private JRadioButton itsNonTextFieldRadioButton;
	private AutoCompleteTextField itsAutoCompleteTextField; 

	private String itsSelectedCriteriaType;
	private OSCQueryPageSearchPanel.SearchCriteriaType itsSearchCriteraType;
	
	public OSCQueryPageSearchPanel.SearchCriteriaType getSearchCriteraType() {
		return itsSearchCriteraType;
	}
	
	public String getSelectedCriteriaType() {
		return itsSelectedCriteriaType;
	}
	
	public void setSelectedCriteriaType(String theSelectedCriteriaType) {
		this.itsSelectedCriteriaType = theSelectedCriteriaType;
	}
	
	public void setNonTextFieldRadioButtonSelected(boolean isSelected){
		this.itsNonTextFieldRadioButton.setSelected(isSelected);
	}
	
	public void setTextFieldRadioButtonSelected(boolean isSelected){
		this.itsTextFieldRadioButton.setSelected(isSelected);
	}
	
	public String getTextFieldValue(){
		return this.itsAutoCompleteTextField.getText();
	}
	
	public void setTextFieldValue(String value){
		// A null value is shown as an empty field.
		this.itsAutoCompleteTextField.setText(value==null?"":value);
	}

	public void setTextFieldEnabled(boolean isEnabled){
		this.itsAutoCompleteTextField.setEnabled(isEnabled);
	}

	public CustomSearchOptionPanel(OSCQueryPageSearchPanel.SearchCriteriaType theSCType, String theDefaultSelectedCriteriaType, JRadioButton theTextFieldRB,JRadioButton theNonTextFieldRB, AutoCompleteTextField theAutoTextField, int theWidth, int theHeight) 
	{
		super();
		this.itsSearchCriteraType = theSCType;
		setPreferredSize(new Dimension(theWidth, theHeight));
		this.itsTextFieldRadioButton = theTextFieldRB;
		this.itsNonTextFieldRadioButton = theNonTextFieldRB;
		this.itsAutoCompleteTextField = theAutoTextField;
		add(this.itsTextFieldRadioButton);
		add(this.itsAutoCompleteTextField);
		add(this.itsNonTextFieldRadioButton);
		// The default criteria type is only stored; nothing here selects a radio button from it.
		setSelectedCriteriaType(theDefaultSelectedCriteriaType);
		setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		
	}

}
