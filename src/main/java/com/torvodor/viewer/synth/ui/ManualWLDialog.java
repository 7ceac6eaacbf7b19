/*
 * Shows a fixed-size dialog where the user types either window and level or lower and upper bounds
 * as integers, and returns the entry as a WindowLevelUIData. The static showDialog methods switch
 * to the Synth look and feel, build the dialog from optional current data, place it over a
 * component, show it and then read back itsWindowLevel. The constructor and initGUI choose the
 * mode once through useRange and pre-fill the fields. On OK, actionPerformed parses both fields,
 * converts range input to width and center, and replaces itsWindowLevel; on CANCEL it sets it to
 * null.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.model.WindowLevelUIData;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class ManualWLDialog extends SynthDialog{
	private static final long serialVersionUID = 3382131624445431676L;

	private static final Logger itsLogger = Logger.getLogger(ManualWLDialog.class);

	private JLabel itsLabel;

    private JLabel itsLabelWindowOrLower;

    private JLabel itsLabelLevelOrUpper;
	
	private JTextField itsTextWindowOrLower;

	private JTextField itsTextLevelOrUpper;

	private OkCancelPanel okCancelPanel;
	
	/**
	 * Holds the data passed in until OK or CANCEL replaces it, so it is both the input and the
	 * result that showDialog returns.
	 */
	private WindowLevelUIData itsWindowLevel;

	public ManualWLDialog(JFrame theOwner, WindowLevelUIData theCurrentWL){
		super(theOwner);
		itsWindowLevel = theCurrentWL;
		initGUI();
		setLocationRelativeTo(theOwner);
	}
	
    /**
     * Should the dialog use Range values (true) or center/width (false)
     * @return true if should use range, false otherwise
     */
	private boolean useRange() {
		// A null itsWindowLevel counts as width/level mode, so the labels read Window and Level
		// and both fields start empty.
		return ((itsWindowLevel != null) && (itsWindowLevel.getUseRange()));
	}
	
	private void initGUI() {
		try {
			{
				setResizable(false);
				GridBagLayout thisLayout = new GridBagLayout();
				// Components sit in rows 1 to 4 only, and row 4 holds the buttons, the only row
				// with a weight.
				thisLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.1};
				thisLayout.rowHeights = new int[] {-1, 42, 38, 35, 7};
				thisLayout.columnWeights = new double[] {0.0, 0.0, 0.0};
				thisLayout.columnWidths = new int[] {84, 134, 164};
				getContentPane().setLayout(thisLayout);
				setTitle("Manual W/L Settings");
				{
					itsLabelWindowOrLower = new JLabel();
					getContentPane().add(itsLabelWindowOrLower, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(10, 20, 5, 5), 0, 0));
					itsLabelWindowOrLower.setText(useRange() ? "Lower:" : "Window:");
				}
				{
					itsLabelLevelOrUpper = new JLabel();
					getContentPane().add(itsLabelLevelOrUpper, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 20, 5, 5), 0, 0));
					itsLabelLevelOrUpper.setText(useRange() ? "Upper:" : "Level:");
				}
				{
					itsTextWindowOrLower = new RoundedTextField();
					getContentPane().add(itsTextWindowOrLower, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 30), 0, 0));
					if(itsWindowLevel != null) {
						if(useRange()) {
		                    // In range mode the lower bound may be any int, while in width/level
		                    // mode the first field is limited to 0 and above.
		                    itsTextWindowOrLower.setDocument(new IntegerRangeDocument(Integer.MIN_VALUE, Integer.MAX_VALUE, true));
		                    // The current center and width are turned into a lower bound, and the
		                    // int cast drops any fraction before it is shown.
		                    int aLower = (int) WindowLevelUtils.getLowerFromCenterAndWidth(itsWindowLevel.getWindowCenter(), itsWindowLevel.getWindowWidth());
		                    itsTextWindowOrLower.setText(String.valueOf(aLower));
						} else {
		                    itsTextWindowOrLower.setDocument(new IntegerRangeDocument(0, Integer.MAX_VALUE));
		                    itsTextWindowOrLower.setText(String.valueOf(itsWindowLevel.getWindowWidth()));
						}
					}
				}
				{
					itsTextLevelOrUpper = new RoundedTextField();
					getContentPane().add(itsTextLevelOrUpper, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 30), 0, 0));
		            // The second field gets the same full-int document in both modes, because it
		            // holds either a level or an upper bound.
		            itsTextLevelOrUpper.setDocument(new IntegerRangeDocument(Integer.MIN_VALUE, Integer.MAX_VALUE, true));
					if(itsWindowLevel != null) {
						if(useRange()) {
		                    int aUpper = (int) WindowLevelUtils.getUpperFromCenterAndWidth(itsWindowLevel.getWindowCenter(), itsWindowLevel.getWindowWidth());
		                    itsTextLevelOrUpper.setText(String.valueOf(aUpper));
						} else {
		                    itsTextLevelOrUpper.setText(String.valueOf(itsWindowLevel.getWindowCenter()));
						}
					}
				}
				{
					itsLabel = new JLabel();
					getContentPane().add(itsLabel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 0, 0), 0, 0));
					itsLabel.setText("Specify the " + (useRange() ? "Lower/Upper Window Bounds" : "Window/Level") + " for displaying the image.");
				}
				{
					okCancelPanel = new OkCancelPanel();
					getContentPane().add(okCancelPanel, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					okCancelPanel.setPreferredSize(new Dimension(374, 54));
					okCancelPanel.addActionListener(this);
				}
				// Pressing Enter in either field triggers the OK button and so runs the OK branch
				// of actionPerformed.
				getRootPane().setDefaultButton(okCancelPanel.getBtnOk());
			}
			// The fixed 393 by 202 size matches the size that showDialog passes to setBounds.
			setMinimumSize(new Dimension(393, 202));
			setMaximumSize(new Dimension(393, 202));
			setSize(393, 202);
		} catch (Exception theException) {
			itsLogger.error(theException.getMessage());
		}
	}
	
	/**
	 * @return the itsWindowLevel
	 */
	public WindowLevelUIData getWindowLevel() {
		return itsWindowLevel;
	}
	
	/**
	 * Show the dialog at the center of the parent frame and returns the entered Window and Level values or null 
	 * if user canceled action
	 * @param theOwner
	 * @return the windowLevel object if the dialog committed, or null
	 */
	public static WindowLevelUIData showDialog(JFrame theOwner) {
		// The owner frame also serves as the component the dialog is placed over.
		return showDialog(theOwner, theOwner);
	}
	
	/**
	 * 
	 * @param theOwner the JFrame owning this dialog
	 * @param theComponent The component to use for getting the coordinates and size bounds to use
	 * @return the windowLevel object if the dialog committed, or null
	 */
	public static WindowLevelUIData showDialog(JFrame theOwner, Component theComponent) {
		// With no current data the dialog opens in width/level mode with empty fields.
		return showDialog(theOwner, theComponent, null);
	}
	
    /**
     * 
     * @param theOwner the JFrame owning this dialog
     * @param theComponent The component to use for getting the coordinates and size bounds to use
     * @param theCurrentWL the current W/L object for a non range dialog.
     * @return the windowLevel object if the dialog committed, or null 
     */
    public static WindowLevelUIData showDialog(JFrame theOwner, Component theComponent, WindowLevelUIData theCurrentWL) {
        // The Synth look and feel must be active before the constructor builds the components, and
        // it is reset once setVisible returns.
        LookAndFeelManager.setSynthLookAndFeel();
        ManualWLDialog dialog = new ManualWLDialog(theOwner, theCurrentWL);
        if(theComponent != null) {
            dialog.setLocationRelativeTo(theComponent);
            Point aLocationOnScreen = theComponent.getLocationOnScreen();
            int aWidth = theComponent.getWidth();
            int aHeight = theComponent.getHeight();
            // This replaces the placement from setLocationRelativeTo. For a component at (100, 50)
            // that is 800 by 600, x is 100 + 400 - 150 = 350 and y is 50 + 300 - 120 = 230.
            dialog.setBounds((int) (aLocationOnScreen.getX() + (aWidth/2 - 150)),  (int) aLocationOnScreen.getY() + (aHeight/2- 120), 393, 202);
        }
        dialog.setVisible(true);
        LookAndFeelManager.resetSystemLookAndFeel();
        // Returns the field as the action handler left it: null after CANCEL, or a new object
        // after a successful OK.
        return dialog.getWindowLevel();
    }
	/**
	 * @see SynthDialog#actionPerformed(ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent theActionEvent) {
		if(theActionEvent.getSource() == okCancelPanel) {
			if(theActionEvent.getActionCommand() == "CANCEL") {
				// Clearing the result here makes showDialog return null.
				itsWindowLevel = null;
				dispose();
			}
			if(theActionEvent.getActionCommand() == "OK") {
				int aWindowOrLower;
				int aLevelOrUpper;
				try{
					aWindowOrLower = Integer.parseInt(itsTextWindowOrLower.getText());
				}catch(NumberFormatException theException) {
					itsTextWindowOrLower.requestFocus();
					// Empty or unparsable text puts focus back on the field and keeps the dialog
					// open, leaving itsWindowLevel unchanged.
					return;
				}
				try{
					aLevelOrUpper = Integer.parseInt(itsTextLevelOrUpper.getText());
				}catch(NumberFormatException theException) {
					itsTextLevelOrUpper.requestFocus();
					return;
				}
				
                // Range input is converted to width and center before storing, so the result
                // always holds width and level, with any fraction dropped by the int casts.
                int aWindow = useRange() ? (int)WindowLevelUtils.getWidthFromLowerAndUpper(aWindowOrLower, aLevelOrUpper) : aWindowOrLower;
                int aLevel = useRange() ? (int)WindowLevelUtils.getCenterFromLowerAndUpper(aWindowOrLower, aLevelOrUpper) : aLevelOrUpper;
				itsWindowLevel = new WindowLevelUIData(aWindow, aLevel);
				dispose();
			}
		}
	}
}
