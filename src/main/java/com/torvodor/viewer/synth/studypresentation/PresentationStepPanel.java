/*
 * Shows one study presentation step as a draggable row with a name label, a description and a "-"
 * close button. The row is backed by a StudyPresentationModel that the setters write through to.
 * Selecting the row swaps the description label for an editable text field in the same grid cell.
 * Unselecting swaps them back and copies the field's text into the model through
 * setStepDescription. A placeholder prompt in the field and the model text "Default Description"
 * stand for a missing description and are converted into each other in both directions.
 */
package com.torvodor.viewer.synth.studypresentation;

import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.viewer.synth.ui.DraggablePanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class PresentationStepPanel extends DraggablePanel
{
	private static final long serialVersionUID = 1452767246675455L;

	private JLabel itsNameLabel;
	private JLabel itsDescriptionLabel;
	private RoundedTextField itsDescriptionTextField;
	private StudyPresentationModel itsStudyPresentationStep;
	/**
	 * This field is initialized before the constructor body runs, so initGui can already place the
	 * button.
	 */
	private JButton itsCloseButton=WidgetFactory.getInstance().getJButton("-");
	private boolean itsSelectedFlag=false;
	private LineBorder itsSelectedBorder= new LineBorder(Color.GRAY);
	private static final String ENTER_STEP_DESCRIPTION="Enter Description Here...";
	
	public PresentationStepPanel(StudyPresentationModel theStep)
	{
		itsStudyPresentationStep=theStep;
		initGui(); 
	}
	
	public PresentationStepPanel(StudyPresentationSteps theSteps, StudyPresentationStep theStudyPresentationStep)
	{
		// Wraps the raw step in a new model, so this panel and the later setters work on that
		// model.
		itsStudyPresentationStep=new StudyPresentationModel(theSteps, theStudyPresentationStep);
		initGui();
	}
	
	/**
	 * The label is kept in line with the model only through setStepName.
	 */
	public String getStepName()
	{
		return this.itsNameLabel.getText();
	}
	
	/**
	 * While the row is selected, the label lags behind the text field until setUnselected copies
	 * the edit across.
	 */
	public String getStepDescription()
	{
		return this.itsDescriptionLabel.getText();
	}

	private void initGui()
	{
		GridBagLayout layout=new GridBagLayout();
		// There are three columns with minimum widths 200, 250 and 50; only the middle one has
		// weight, so the description cell takes any extra width.
		layout.rowWeights=new double[]{0.1};
		layout.rowHeights=new int[]{7};
		layout.columnWeights=new double[]{0.0, 0.1,0.0};
		layout.columnWidths=new int[]{200,250,50};
		this.setLayout(layout);
		itsNameLabel=new JLabel(itsStudyPresentationStep.getName());
		itsNameLabel.setName("jLabel_StepName");
		itsDescriptionLabel=new JLabel(itsStudyPresentationStep.getDescription());
		add(itsNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(itsDescriptionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		itsDescriptionTextField=new RoundedTextField();
		// A null description or "Default Description" puts the prompt text into the field instead
		// of the model's text.
		if(!(itsStudyPresentationStep.getDescription()==null) && !itsStudyPresentationStep.getDescription().equals("Default Description"))
		itsDescriptionTextField.setText(itsStudyPresentationStep.getDescription());
		else
		itsDescriptionTextField.setText(ENTER_STEP_DESCRIPTION);
		itsDescriptionTextField.setVisible(false);
		// The field shares cell (1,0) with the description label; visibility toggling in
		// setSelected and setUnselected shows one at a time.
		add(itsDescriptionTextField,new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(itsCloseButton,new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		itsCloseButton.setCursor(Cursor.getDefaultCursor());
		itsCloseButton.setDefaultCapable(false);
		this.setPreferredSize(new Dimension(540, 24));
	}
	
	public StudyPresentationModel getStudyPresentationStep()
	{
		return itsStudyPresentationStep;
	}
	
	public void setStudyPresentationStep(StudyPresentationModel theStep)
	{
		itsStudyPresentationStep=theStep;
	}
	
	/**
	 * With no model nothing changes, including the label.
	 */
	public void setStepName(String theName)
	{
		if(itsStudyPresentationStep!=null)
		{
			itsStudyPresentationStep.setName(theName);
			itsNameLabel.setText(theName);
		}
	}
	
	public void setSelected()
	{
		itsSelectedFlag=true;
		itsDescriptionLabel.setVisible(false);
		itsDescriptionTextField.setVisible(true);
		this.setBorder(itsSelectedBorder);
	}
	
	public void setUnselected()
	{
		itsSelectedFlag=false;
		itsDescriptionLabel.setVisible(true);
		itsDescriptionTextField.setVisible(false);
		setStepDescription();
		this.setBorder(null);
	}
	/**
	 * Reverses initGui's mapping: field text equal to the prompt becomes "Default Description" in
	 * the model; e.g. typing "Axial first" stores that text and the label then shows it.
	 */
	public void setStepDescription()
	{
		if(!(itsDescriptionTextField.getText()==null)&& !itsDescriptionTextField.getText().equals(ENTER_STEP_DESCRIPTION))
		itsStudyPresentationStep.setDescription(itsDescriptionTextField.getText());
		else
		itsStudyPresentationStep.setDescription("Default Description");

		itsDescriptionLabel.setText(itsStudyPresentationStep.getDescription());
}
	public boolean isSelected()
	{
		return itsSelectedFlag;
	}
	
	/**
	 * Routes listeners to the close button, so they fire when "-" is clicked.
	 */
	@Override
	public void addActionListener(ActionListener theListener)
	{
		itsCloseButton.addActionListener(theListener);
	}
	
	/**
	 * A null model makes this a no-op.
	 */
	public void setOrder(int theOrder)
	{
		if(itsStudyPresentationStep!=null)
		itsStudyPresentationStep.setOder(theOrder);
	}
	
	/**
	 * Passes disposal to the model; unlike setOrder there is no null check, so a null model throws
	 * here.
	 */
	public void dispose()
	{
		this.itsStudyPresentationStep.dispose();
	}
}
