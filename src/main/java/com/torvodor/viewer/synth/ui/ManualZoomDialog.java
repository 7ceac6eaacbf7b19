package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Asks for a zoom percentage. showDialog returns the value entered on OK, or
 * INVALID_ZOOM_PERCENTAGE otherwise.
 */
public class ManualZoomDialog extends SynthDialog implements ActionListener{

	private static final long serialVersionUID = 6005792091401990509L;
	/**
	 * -1 lies outside the 0..MAXIMUM_ZOOM_PERCENTAGE range the field accepts, so it cannot be
	 * mistaken for an entered value.
	 */
	public static int INVALID_ZOOM_PERCENTAGE = -1;
	/**
	 * This is saved to a static to allow this to be used by the
	 * GUI Builder
	 * It grabs the Synth look and feel
	 */
	static{
		// Runs once, when the class loads; showDialog sets Synth again on each call.
		LookAndFeelManager.setSynthLookAndFeel();
	}	
	
	/**
	 * The zoom percentage, when the dialog closes from OK
	 */
	private int m_zoomPercentage = INVALID_ZOOM_PERCENTAGE;
	private OkCancelPanel okCancelPanel;
	private JLabel aZoomPercentageLabel;
	private RoundedTextField itsZoomPercentage;
	
    private static final Logger itsLogger = Logger.getLogger(ManualZoomDialog.class); 
    private static final int MAXIMUM_ZOOM_PERCENTAGE = 1000;
	
	/**
	 * Standalone preview of the dialog, built on the event thread.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame();
				ManualZoomDialog inst = new ManualZoomDialog(frame);
				inst.setVisible(true);
			}
		});
	}
	
	public ManualZoomDialog(JFrame frame) {
		super(frame);
		initGUI();
		this.setLocationRelativeTo(frame);
	}
	
	private void initGUI() {
		try {
				setTitle("Manual Zoom Percentage");
				
				GridBagLayout thisLayout = new GridBagLayout();
				thisLayout.rowWeights = new double[] {0.0, 0.1, 0.1};
				thisLayout.rowHeights = new int[] {46, 7, 7};
				thisLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0};
				thisLayout.columnWidths = new int[] {117, 13, 72, 93, 20};

				
				
				getContentPane().setLayout(thisLayout);
				
				
				{
					aZoomPercentageLabel = new JLabel();
					getContentPane().add(aZoomPercentageLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 70, 0, 5), 0, 0));
					aZoomPercentageLabel.setText("Zoom Percentage: ");
				}
				{
					itsZoomPercentage = new RoundedTextField();
					// The field accepts 0 through MAXIMUM_ZOOM_PERCENTAGE, so OK can return 0.
					itsZoomPercentage.setDocument(new IntegerRangeDocument(0, MAXIMUM_ZOOM_PERCENTAGE));
					getContentPane().add(itsZoomPercentage, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(8, 5, 0, 30), 0, 0));
					itsZoomPercentage.setPreferredSize(new Dimension(57, 21));
				}
				{
					okCancelPanel = new OkCancelPanel("OK", "Cancel", 60, 60, 13);
					getContentPane().add(okCancelPanel, new GridBagConstraints(0, 2, 6, 1, 0.1, 0.1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 50), 0, 0));
					okCancelPanel.addActionListener(this);
				}
				getRootPane().setDefaultButton(okCancelPanel.getBtnOk());
		
			this.setResizable(false);
			this.setSize(403, 207);
		} catch (Exception theException) {
			itsLogger.error(theException.getMessage());
		}
	}
	/**
	 * Show the dialog at the center of the parent frame and returns the entered Zoom Percentage or -1 if 
	 * user canceled action
	 * @param theOwner
	 * @return the entered zoom percentage, or INVALID_ZOOM_PERCENTAGE
	 */
	public static int showDialog(JFrame theOwner) {
		return showDialog(theOwner, theOwner);
	}
	
	/**
	 * The result stays INVALID_ZOOM_PERCENTAGE unless OK parsed a number. This includes a close
	 * without either button.
	 */
	public static int showDialog(JFrame theOwner, Component theComponent) {
		LookAndFeelManager.setSynthLookAndFeel();
		ManualZoomDialog dialog = new ManualZoomDialog(theOwner);
		// Recenters over theComponent after the constructor centered the dialog on the frame.
		dialog.setLocationRelativeTo(theComponent);
		dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
		return dialog.getZoomPercentage();
	}
	
	private int getZoomPercentage() {
		return m_zoomPercentage;
	}
	
	@Override
	public void actionPerformed(ActionEvent theActionEvent) {
		Object source = theActionEvent.getSource();
		if(source.equals(okCancelPanel)){
			if("CANCEL".equals(theActionEvent.getActionCommand())){
				m_zoomPercentage = INVALID_ZOOM_PERCENTAGE;
				dispose();
			}
			// Empty text fails to parse and leaves the dialog open with focus on the field.
			if("OK".equals(theActionEvent.getActionCommand())){
				try{
					m_zoomPercentage = Integer.parseInt(itsZoomPercentage.getText());
				}catch(NumberFormatException theException) {
					itsZoomPercentage.requestFocus();
					return;
				}
				dispose();
			}
		}
	}


	/**
	 * This is a wrapper method to allow the GUI builder to more easily find the proper components
	 * @return a dialog instance without an initialized GUI
	 */
	public static Object getGUIBuilderInstance() {
		// The instance has no components and a null okCancelPanel, so it is only fit for layout
		// tools.
		return new ManualZoomDialog(Boolean.FALSE);
	}

	/**
	 * Do nothing constructor
	 * @param initGUI ignored field
	 */
	public ManualZoomDialog(Boolean initGUI) {	}

}
