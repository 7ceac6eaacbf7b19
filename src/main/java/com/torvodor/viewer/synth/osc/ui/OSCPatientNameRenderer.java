/*
 * Renders the patient name as a left-aligned button with a hand cursor that keeps the
 * primary-viewer open action it inherits. The button is built once from the superclass button and
 * cached, while its enabled state is recomputed on every getButton call.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;
import javax.swing.SwingConstants;

public class OSCPatientNameRenderer extends OSCOpenPrimaryViewerCommand {

    private static final long serialVersionUID = 1L;

	private JButton itsIconButton;
	
    public OSCPatientNameRenderer(OSCStudySummary theStudySummary) {
	    super(theStudySummary);
    }

	public String getIconTemplateFilename() {
		return null;
	}

	public String getText() {
		String aDICOMPatientName = itsStudySummary.getPatientName();
		// The label is the DICOM person name passed through the display formatter, while toString
		// returns the unformatted name.
		String aFormatedName = ClientDisplayUtils.formatDICOMPersonName(aDICOMPatientName);
		return aFormatedName;
	}

	public JButton getButton() {
		if ( itsIconButton == null )
		{
			itsIconButton = super.getButton();
			itsIconButton.setText(getText());
			itsIconButton.setHorizontalAlignment(SwingConstants.LEFT);
			// The text colour follows the look and feel: black for the light UI, and a near-white
			// grey otherwise.
			if (LookAndFeelManager.useLightUI())
			{
			    itsIconButton.setForeground(Color.BLACK);
			}
			else
			{
			    itsIconButton.setForeground(new Color(236, 236, 236));
			}
			itsIconButton.setOpaque(true);
			itsIconButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			itsIconButton.setToolTipText(getToolTipText());
		}
		// The button is disabled while the study is importing and enabled again on the next
		// getButton call once importing ends.
		if (itsStudySummary.isImporting())
		{
			itsIconButton.setEnabled(false);
		}
		else
		{
			itsIconButton.setEnabled(true);
		}
		return itsIconButton;
	}
	
	public String toString() {
		return itsStudySummary.getPatientName();
	}

	@Override
	public void executeCommand(Object theSource) throws Exception 
	{
		super.executeCommand(theSource);
	}

    
}
