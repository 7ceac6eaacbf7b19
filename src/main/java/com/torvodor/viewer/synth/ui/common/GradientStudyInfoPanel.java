/*
 * Study information strip. The constructor formats the date and time through UIUtilities, stores
 * the accession number and description, and only then calls initGUI, which reads those fields. The
 * row is laid out as date, time, accession number and optional description in grid columns 0, 2, 4
 * and 6, with separators in the odd columns between them.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.ui.UIUtilities;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GradientStudyInfoPanel extends GradientInfoPanel {

	private static final long serialVersionUID = 1L;
	private String studyDate;
	private String studyTime;
	private String accessionNo;
	private String studyDescription;
	
	public GradientStudyInfoPanel(String studyDate, String studyTime, String accessionNo, String description){
		// The stored values are already formatted, so the getters return formatted text, not the
		// raw input.
		this.studyDate = UIUtilities.formatDate(studyDate);
		this.studyTime = UIUtilities.formatTime(studyTime);
		this.accessionNo = accessionNo;
		this.studyDescription = description;
		initGUI();		
	}
	
	@Override
	protected void initGUI() {
		super.initGUI();
						
		// Every cell has 10-pixel insets on each side and fills its cell in both directions.
		itsInformationPanel.add(getTextFieldForString(studyDate), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
		itsInformationPanel.add(getSeparator(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
		itsInformationPanel.add(getTextFieldForString(studyTime), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
		itsInformationPanel.add(getSeparator(), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
		itsInformationPanel.add(getTextFieldForString(accessionNo), new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
		// Only the description is checked for null; it and its separator are left out when it is
		// null, and columns 7 and 8 stay empty.
		if(studyDescription != null)
		{
		    itsInformationPanel.add(getSeparator(), new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
		    itsInformationPanel.add(getTextFieldForString(studyDescription), new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0));
		}
	}
	
	public String getStudyDate(){
		return studyDate;
	}
	
	public String getStudyTime(){
		return studyTime;
	}
	
	public String getAccessionNo(){
		return accessionNo;
	}

    public String getStudyDescription() {
        return studyDescription;
    }

}
