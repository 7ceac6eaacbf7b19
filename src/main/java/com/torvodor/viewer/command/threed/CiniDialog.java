/*
 * Shows a small always-on-top Swing dialog that drives a cine controller. A one-thumb slider
 * (0–20) and an integer text field set the controller's frame rate, and five buttons set its
 * thread mode and direction. The slider, text field, info label and controller rate are kept in
 * step by stateChanged, focusLost and Enter in keyReleased, which all apply the rate through
 * setFrameRateInDirection, so REVERSE stores a negative rate. After each button press,
 * changeButtonStatus works out from the controller's mode and direction which buttons are enabled.
 * Closing the window sets the controller to STOP, and dispose then drops the listeners and the
 * controller reference.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.JRangeSlider;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * The GUI for MPR CINI functionality
 * 
 */
public class CiniDialog extends SynthDialog implements ActionListener,
        ChangeListener, FocusListener, KeyListener{

	private static final long serialVersionUID = -3980200092900252392L;

	/**
	 * Failures while building the UI in initGUI are logged here at info level and not rethrown.
	 */
	private static Logger itsLogger = Logger.getLogger(CiniDialog.class);

	private JPanel itsFrameRatePanel;
	private JRangeSlider itsFrameRateController;
	private JButton itsCiniLoopButton;
	private JButton itsCiniBounceButton;
	private JButton itsCiniForwardButton;
	private JButton itsCiniPausebutton;
	private JButton itsCiniReverseButton;
	private JPanel itsCiniContollerPanel;
	private JLabel itsFrameRateInfoLabel;
	private JPanel itsFrameRateInformation;
	private JLabel itsFramesPerSecondLabel;
	private RoundedTextField itsFrameRateTextField;
	/**
	 * Shared by every handler. dispose sets it to null, and the window-closing handler checks for
	 * null before stopping it.
	 */
	private CiniController itsCiniController;

	/**
	 * theCini must not be null, because initGUI reads its frame rate and sets its mode while it
	 * builds the widgets.
	 */
	public CiniDialog(CiniController theCini) {
		super();
		itsCiniController = theCini;
		// initGUI must run before changeButtonStatus, which calls setEnabled on the buttons that
		// initGUI creates.
		initGUI();
		changeButtonStatus(itsCiniController);

	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			// Four rows and five columns. Each of the three panels below spans all five columns in
			// rows 0, 1 and 2, and the weighted fourth row takes any extra height.
			thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
			thisLayout.rowHeights = new int[] { 28, 36, 47, 7 };
			thisLayout.columnWeights = new double[] { 0.0, 0.1, 0.1, 0.0, 0.1 };
			thisLayout.columnWidths = new int[] { 66, 7, 7, 90, 7 };
			getContentPane().setLayout(thisLayout);
			setTitle("MPR Cine");
			// Stops the controller's playback before disposing, so the cine thread does not keep
			// running after the dialog is gone.
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					if (itsCiniController != null){
						itsCiniController
						.setThreadMode(CiniController.ThreadMode.STOP);
					}
					dispose();
				}
			});
			// With DISPOSE_ON_CLOSE, Swing also calls dispose after the closing listener has run.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			{
				itsFrameRatePanel = new JPanel();
				GridBagLayout itsFrameRatePanelLayout = new GridBagLayout();
				itsFrameRatePanelLayout.rowWeights = new double[] { 0.0 };
				itsFrameRatePanelLayout.rowHeights = new int[] { 24 };
				itsFrameRatePanelLayout.columnWeights = new double[] { 0.0,
				        0.0, 0.0, 0.1 };
				itsFrameRatePanelLayout.columnWidths = new int[] { 258, 63, 46,
				        20 };
				itsFrameRatePanel.setLayout(itsFrameRatePanelLayout);
				getContentPane().add(
				        itsFrameRatePanel,
				        new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0,
				                GridBagConstraints.CENTER,
				                GridBagConstraints.BOTH, new Insets(10,
				                        10, 0, 10), 0, 0));
				{
					itsFrameRateController = new JRangeSlider();
					itsFrameRatePanel.add(itsFrameRateController, new GridBagConstraints(0,
					        0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					        GridBagConstraints.BOTH, new Insets(3, 0, 0,
					                0), 0, 0));
					// A single thumb makes the slider's low value the rate. Its maximum of 20
					// matches the text field's document range.
					itsFrameRateController.setNumberofThumbs(1);
					itsFrameRateController.setMaximum(20);
					// The slider starts at the controller's current rate.
					itsFrameRateController.setLowValue(itsCiniController.getFrameRate());
					// The listener is added only after the initial setLowValue. At this point the
					// text field and label do not exist yet, and stateChanged dereferences both.
					itsFrameRateController.addChangeListener(this);
				}
				{
					itsFramesPerSecondLabel = new JLabel();
					itsFrameRatePanel.add(itsFramesPerSecondLabel,
					        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					                GridBagConstraints.CENTER,
					                GridBagConstraints.BOTH, new Insets(0,
					                        5, 0, 0), 0, 0));
					itsFramesPerSecondLabel.setText("Increment:");
				}
				{
					itsFrameRateTextField = new RoundedTextField();
					itsFrameRatePanel.add(itsFrameRateTextField,
							new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
							        GridBagConstraints.CENTER,
							        GridBagConstraints.BOTH,
							        new Insets(0, 5, 0, 0), 0, 0));
					// Limits what can be typed to the slider's range of 0 to 20. The document is
					// set before setText, so the initial text also goes through it.
					itsFrameRateTextField.setDocument(new IntegerRangeDocument(0, 20));
					itsFrameRateTextField.setText(Integer
					        .toString(itsCiniController.getFrameRate()));
					itsFrameRateTextField.addFocusListener(this);
					itsFrameRateTextField.addKeyListener(this);
				}
			}
			{
				itsFrameRateInformation = new JPanel();
				GridBagLayout itsFrameRateInformationLayout = new GridBagLayout();
				itsFrameRateInformationLayout.rowWeights = new double[] { 0.1 };
				itsFrameRateInformationLayout.rowHeights = new int[] { 7 };
				itsFrameRateInformationLayout.columnWeights = new double[] {
				        0.0, 0.1, 0.1 };
				itsFrameRateInformationLayout.columnWidths = new int[] { 412,
				        20, 7 };
				itsFrameRateInformation.setLayout(itsFrameRateInformationLayout);
				getContentPane().add(
				        itsFrameRateInformation,
				        new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0,
				                GridBagConstraints.CENTER,
				                GridBagConstraints.BOTH, new Insets(5, 10,
				                        0, 10), 0, 0));
				{
					itsFrameRateInfoLabel = new JLabel();
					itsFrameRateInformation.add(itsFrameRateInfoLabel,
							new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							        GridBagConstraints.CENTER,
							        GridBagConstraints.BOTH, new Insets(5,
							                0, 0, 0), 0, 0));
					// Built from the text field's text, so the text field must already exist. The
					// text field block above runs first.
					itsFrameRateInfoLabel.setText("Current offset is "
					        + itsFrameRateTextField.getText() + "mm.");
				}
			}
			{
				itsCiniContollerPanel = new JPanel();
				GridBagLayout itsCiniContollerPanelLayout = new GridBagLayout();
				itsCiniContollerPanelLayout.rowWeights = new double[] { 0.1 };
				itsCiniContollerPanelLayout.rowHeights = new int[] { 7 };
				itsCiniContollerPanelLayout.columnWeights = new double[] { 0.0,
				        0.0, 0.0, 0.0, 0.0, 0.0, 0.1 };
				itsCiniContollerPanelLayout.columnWidths = new int[] { 25, 54,
				        62, 62, 56, 53, 20 };
				itsCiniContollerPanel.setLayout(itsCiniContollerPanelLayout);
				getContentPane().add(
				        itsCiniContollerPanel,
				        new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0,
				                GridBagConstraints.CENTER,
				                GridBagConstraints.BOTH, new Insets(0,
				                        10, 0, 10), 0, 0));
				{
					itsCiniReverseButton = new JButton();
					itsCiniContollerPanel.add(itsCiniReverseButton,
							new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
							        GridBagConstraints.CENTER,
							        GridBagConstraints.BOTH, new Insets(
							                10, 0, 10, 5), 0, 0));
					itsCiniReverseButton.setIcon(ImageLoader
					        .getImageIcon("cine_back_on.png"));
					itsCiniReverseButton.addActionListener(this);
				}
				{
					itsCiniPausebutton = new JButton();
					itsCiniContollerPanel.add(itsCiniPausebutton,
							new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
							        GridBagConstraints.CENTER,
							        GridBagConstraints.BOTH, new Insets(
							                10, 0, 10, 5), 0, 0));
					itsCiniPausebutton.setIcon(ImageLoader
					        .getImageIcon("cine_pause_on.png"));
					itsCiniPausebutton.addActionListener(this);
				}
				{
					itsCiniForwardButton = new JButton();
					itsCiniContollerPanel.add(itsCiniForwardButton,
							new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
							        GridBagConstraints.CENTER,
							        GridBagConstraints.BOTH, new Insets(
							                10, 0, 10, 5), 0, 0));
					itsCiniForwardButton.setIcon(ImageLoader
					        .getImageIcon("cine_forward_on.png"));
					// Starts disabled, but the constructor's later call to changeButtonStatus
					// decides the final enabled state.
					itsCiniForwardButton.setEnabled(false);
					itsCiniForwardButton.addActionListener(this);
				}
				{
					itsCiniLoopButton = new JButton();
					itsCiniContollerPanel.add(itsCiniLoopButton,
							new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
							        GridBagConstraints.CENTER,
							        GridBagConstraints.BOTH, new Insets(
							                10, 0, 10, 5), 0, 0));
					itsCiniLoopButton.setIcon(ImageLoader
					        .getImageIcon("cine_loop_on.png"));
					// Building the dialog puts the controller into LOOP mode, so playback loops as
					// soon as the dialog opens. changeButtonStatus then disables the loop button.
					itsCiniController.setThreadMode(CiniController.ThreadMode.LOOP);
					itsCiniLoopButton.addActionListener(this);
				}
				{
					itsCiniBounceButton = new JButton();
					itsCiniContollerPanel.add(itsCiniBounceButton,
							new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
							        GridBagConstraints.CENTER,
							        GridBagConstraints.BOTH, new Insets(
							                10, 0, 10, 5), 0, 0));
					itsCiniBounceButton.setIcon(ImageLoader
					        .getImageIcon("cine_bounce_on.png"));
					itsCiniBounceButton.addActionListener(this);
				}
			}
			// pack lays out the components, and setSize then replaces the packed size with a fixed
			// 401 by 169.
			pack();
			setAlwaysOnTop(true);
			setSize(401, 169);

		} catch (Exception theException) {
			// The exception is only logged, so a dialog that failed partway through still returns
			// from the constructor.
			itsLogger.info("Error while initializing the UI components."
			        + theException.getMessage());
		}
	}

	/**
	 * Event will fired, when the position get changed.
	 */
	public void stateChanged(ChangeEvent theEvent) {
		// Slider, text field, controller and label are kept in step here. While the direction is
		// REVERSE the rate is negated, as the reverse button does.
		int aLowValue = itsFrameRateController.getLowValue();
		// Setting the text here does not call stateChanged again, because the field has only focus
		// and key listeners. Example: slider at 5 with direction REVERSE gives text "5",
		// controller rate -5 and label "Current offset is 5mm.".
		itsFrameRateTextField.setText(Integer.toString(aLowValue));
		setFrameRateInDirection(aLowValue);
		itsFrameRateInfoLabel.setText("Current offset is "
		        + itsFrameRateTextField.getText() + "mm.");
	}

	/**
	 * Sets the rate on the controller, negated while the direction is REVERSE: reverse is encoded
	 * as a negative rate, as the reverse button sets it.
	 * 
	 * @param theRate the rate shown in the slider and text field, for example 5
	 */
	private void setFrameRateInDirection(int theRate) {
		// The direction is read on every call, so after a reverse or forward press the next slider
		// or text edit gets the new sign.
		itsCiniController.setFrameRate(itsCiniController.getDirection() == CiniController.Direction.REVERSE
				? -theRate : theRate);
	}

	/**
	 * Puts the slider's rate back into the text field when the field holds no number: it is
	 * empty, or holds a lone minus sign, which its document lets through.
	 */
	private void takeSliderRateIfNoNumber() {
		// String.matches must match the whole text, so "" and "-" both fail. Afterwards the
		// callers' Integer.parseInt gets digits only. Example: the field holds "-" and the slider
		// is at 7, so the field becomes "7".
		if (!itsFrameRateTextField.getText().matches("\\d+")) {
			itsFrameRateTextField.setText(Integer.toString(itsFrameRateController.getLowValue()));
		}
	}

	/**
	 * Change the button status depending on current ThreadMode
	 * 
	 * @param theThread the cine controller whose ThreadMode is checked
	 */
	public void changeButtonStatus(CiniController theThread) {
		// In STOP, only forward is enabled, so playback can only be restarted.
		if (theThread.getThreadMode() == CiniController.ThreadMode.STOP){
			itsCiniPausebutton.setEnabled(false);
			itsCiniBounceButton.setEnabled(false);
			itsCiniLoopButton.setEnabled(false);
			itsCiniForwardButton.setEnabled(true);
			itsCiniReverseButton.setEnabled(false);
		} else {
			// Each mode button is disabled while its own mode is active, so it cannot be pressed
			// again.
			itsCiniPausebutton.setEnabled(theThread.getThreadMode() != CiniController.ThreadMode.PAUSE);
			itsCiniBounceButton.setEnabled(theThread.getThreadMode() != CiniController.ThreadMode.BOUNCE);
			itsCiniLoopButton.setEnabled(theThread.getThreadMode() != CiniController.ThreadMode.LOOP);

			// Forward and reverse are both enabled while paused. Otherwise only the button for the
			// opposite direction is enabled. Example: LOOP and FORWARD enable pause, bounce and
			// reverse, and disable loop and forward.
			itsCiniForwardButton.setEnabled(
					(theThread.getThreadMode() == CiniController.ThreadMode.PAUSE) ||
					(theThread.getDirection() == CiniController.Direction.REVERSE));

			itsCiniReverseButton.setEnabled(
					(theThread.getThreadMode() == CiniController.ThreadMode.PAUSE) ||
					(theThread.getDirection() == CiniController.Direction.FORWARD));
		}
	}

	/**
	 * Execute the action depending on the button invoke the Action
	 */
	public void actionPerformed(ActionEvent theEvent) {
		// Pause, loop and bounce change only the mode and keep the current direction and rate.
		if (theEvent.getSource() == itsCiniPausebutton) {
			itsCiniController
					.setThreadMode(CiniController.ThreadMode.PAUSE);
			changeButtonStatus(itsCiniController);
		} else if (theEvent.getSource() == itsCiniLoopButton) {
			itsCiniController.setThreadMode(CiniController.ThreadMode.LOOP);
			changeButtonStatus(itsCiniController);
		} else if (theEvent.getSource() == itsCiniBounceButton) {
			itsCiniController.setThreadMode(CiniController.ThreadMode.BOUNCE);
			changeButtonStatus(itsCiniController);

		} else if (theEvent.getSource() == itsCiniForwardButton) {
			// Forward and reverse always switch to LOOP, even from BOUNCE or PAUSE. They take the
			// rate from the slider, not from the text field.
			itsCiniController.setThreadMode(CiniController.ThreadMode.LOOP);
			itsCiniController.setDirection(CiniController.Direction.FORWARD);
			itsCiniController.setFrameRate(itsFrameRateController.getLowValue());
			changeButtonStatus(itsCiniController);
		} else if (theEvent.getSource() == itsCiniReverseButton) {
			itsCiniController.setThreadMode(CiniController.ThreadMode.LOOP);
			itsCiniController.setDirection(CiniController.Direction.REVERSE);
			// Reverse is stored as a negative rate. Example: slider at 4 gives a rate of -4.
			itsCiniController.setFrameRate(-itsFrameRateController.getLowValue());
			changeButtonStatus(itsCiniController);
		}
	}

	/**
	 * Updates the FPS (frames per second)
	 */
	public void updateFPS() {
		// Copies the controller's stored rate into the field as it is. It does not update the
		// slider or label and does not go through setFrameRateInDirection.
		itsFrameRateTextField.setText(Integer.toString(itsCiniController
		        .getFrameRate()));
	}

	public void focusGained(FocusEvent theEvent) {
		// Do nothing
	}

	public void focusLost(FocusEvent theEvent) {
		// Leaving the field applies its value in the same order as Enter: first the controller,
		// then the label, then the slider.
		if (theEvent.getSource() == itsFrameRateTextField) {
			takeSliderRateIfNoNumber();
			// The rate is negated while the direction is REVERSE, as on Enter.
			setFrameRateInDirection(Integer.parseInt(itsFrameRateTextField.getText()));
			itsFrameRateInfoLabel.setText("Current offset is "
					+ itsFrameRateTextField.getText() + "mm.");
			// Parsed again from the field. takeSliderRateIfNoNumber has already made sure the
			// field holds digits.
			itsFrameRateController.setLowValue(Integer.parseInt(itsFrameRateTextField
					.getText()));
		}
	}

	public void keyPressed(KeyEvent theEvent) {
	}

	public void keyReleased(KeyEvent theEvent) {
		if (theEvent.getSource() == itsFrameRateTextField) {
			// Only Enter applies the typed value. Other keys leave the controller unchanged until
			// focus is lost.
			if (theEvent.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter applies the value to the controller, then label, then slider; the rate is
				// negated while the direction is REVERSE.
				takeSliderRateIfNoNumber();
				setFrameRateInDirection(Integer.parseInt(itsFrameRateTextField.getText()));
				itsFrameRateInfoLabel.setText("Current offset is "
						+ itsFrameRateTextField.getText() + "mm.");
				itsFrameRateController.setLowValue(Integer.parseInt(itsFrameRateTextField
						.getText()));
			}
		}
	}

	public void keyTyped(KeyEvent theEvent) {
		// Do nothing
	}

	@Override
	public void dispose() {
		// Stops the field from applying values during or after teardown.
		itsFrameRateTextField.removeFocusListener(this);
		itsFrameRateTextField.removeKeyListener(this);
		// Setting this to null makes the closing handler's null check skip the STOP call.
		itsCiniController = null;
		removeAll();
		
		super.dispose();

	}

}
