package com.torvodor.viewer.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * A dialog that leads the user through steps, one {@link WizardPanelDescriptor} each, with Back,
 * Next (Finish on the last step) and Cancel buttons. A subclass registers its steps in
 * {@link #registerPanels()}, picks the first with {@link #setCurrentPanel(Object)}, and is then
 * shown with {@link #showDialog(boolean)} or {@link #showModalDialog()}.
 */
public abstract class Wizard {

	protected static final Logger itsLogger = Logger.getLogger(Wizard.class);

	public static final int FINISH_RETURN_CODE = 0;

	public static final int CANCEL_RETURN_CODE = 1;

	/** Width of the dialog; a subclass may change it before {@link #initialize}. */
	protected int WIZARD_WIDTH = 750;

	/** Height of the dialog; a subclass may change it before {@link #initialize}. */
	protected int WIZARD_HEIGHT = 550;

	/** Asked before Cancel closes the wizard. */
	protected String exitConfirmationMessage = "Are you sure you want to exit the wizard?";

	protected final JDialog wizardDialog;

	protected WizardModel wizardModel;

	private WizardController wizardController;

	private final CardLayout cardLayout = new CardLayout();

	private final JPanel cardPanel = new JPanel(cardLayout);

	private final JButton backButton = new JButton("< Back");

	private final JButton nextButton = new JButton("Next >");

	private final JButton cancelButton = new JButton("Cancel");

	/** Shown on Next for the last step, instead of "Finish". */
	private String finishButtonText = "Finish";

	private volatile boolean closed;

	private int returnCode = CANCEL_RETURN_CODE;

	public Wizard(Window theOwner) {
		wizardDialog = new JDialog(theOwner);
	}

	/**
	 * Builds the dialog and registers the steps.
	 * @param theController moves between the steps; null for the plain {@link WizardController}
	 */
	protected void initialize(WizardController theController) throws Exception {
		wizardModel = new WizardModel();
		wizardController = theController != null ? theController : new WizardController(this);

		backButton.setActionCommand(WizardController.BACK_COMMAND);
		nextButton.setActionCommand(WizardController.NEXT_COMMAND);
		cancelButton.setActionCommand(WizardController.CANCEL_COMMAND);
		JPanel aButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton aButton : new JButton[] { backButton, nextButton, cancelButton }) {
			aButton.addActionListener(wizardController);
			aButtonPanel.add(aButton);
		}
		JPanel aSouthPanel = new JPanel(new BorderLayout());
		aSouthPanel.add(new JSeparator(), BorderLayout.NORTH);
		aSouthPanel.add(aButtonPanel, BorderLayout.CENTER);

		wizardDialog.getContentPane().setLayout(new BorderLayout());
		wizardDialog.getContentPane().add(cardPanel, BorderLayout.CENTER);
		wizardDialog.getContentPane().add(aSouthPanel, BorderLayout.SOUTH);
		wizardDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		wizardDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent theEvent) {
				wizardController.cancelButtonPressed();
			}
		});
		wizardDialog.setSize(WIZARD_WIDTH, WIZARD_HEIGHT);

		registerPanels();
	}

	/** Registers the steps and shows the first. */
	protected abstract void registerPanels() throws Exception;

	/** Called when Next leaves the last step, before the wizard closes. */
	protected void wizardAboutToCloseAfterFinish() {
	}

	public WizardController getWizardController() {
		return wizardController;
	}

	public WizardModel getModel() {
		return wizardModel;
	}

	public JDialog getDialog() {
		return wizardDialog;
	}

	public void setTitle(String theTitle) {
		wizardDialog.setTitle(theTitle);
	}

	public void registerWizardPanel(Object theIdentifier, WizardPanelDescriptor theDescriptor) {
		theDescriptor.setWizard(this);
		theDescriptor.setPanelDescriptorIdentifier(theIdentifier);
		cardPanel.add(theDescriptor.getPanelComponent(), theIdentifier.toString());
		wizardModel.registerPanel(theIdentifier, theDescriptor);
	}

	/**
	 * Shows the step registered under the identifier. Back and Next are enabled where the step
	 * has a step before and after it; the step may change that in aboutToDisplayPanel.
	 * @throws WizardPanelNotFoundException when no step has the identifier
	 */
	public void setCurrentPanel(Object theIdentifier) {
		WizardPanelDescriptor aNew = theIdentifier == null ? null : wizardModel.getDescriptor(theIdentifier);
		if (aNew == null) {
			throw new WizardPanelNotFoundException();
		}
		WizardPanelDescriptor anOld = wizardModel.getCurrentPanelDescriptor();
		if (anOld != null) {
			anOld.aboutToHidePanel();
		}
		wizardModel.setCurrentPanelDescriptor(aNew);
		Object aNext = aNew.getNextPanelDescriptor();
		backButton.setEnabled(aNew.getBackPanelDescriptor() != null);
		nextButton.setEnabled(aNext != null);
		nextButton.setText(aNext == WizardPanelDescriptor.FINISH ? finishButtonText : "Next >");
		cancelButton.setEnabled(true);
		aNew.aboutToDisplayPanel();
		cardLayout.show(cardPanel, theIdentifier.toString());
		aNew.displayingPanel(anOld);
	}

	/** Shows the dialog, modal or not, in the middle of its owner. */
	public void showDialog(boolean theModal) {
		wizardDialog.setModal(theModal);
		wizardDialog.setLocationRelativeTo(wizardDialog.getOwner());
		wizardDialog.setVisible(true);
	}

	/**
	 * Shows the dialog and waits until it closes.
	 * @return {@link #FINISH_RETURN_CODE} or {@link #CANCEL_RETURN_CODE}
	 */
	public int showModalDialog() {
		showDialog(true);
		return returnCode;
	}

	/** Closes the wizard; its worker threads stop at their next check. */
	public void close(int theCode) {
		returnCode = theCode;
		closed = true;
		wizardDialog.dispose();
	}

	public boolean isClosed() {
		return closed;
	}

	public void setBackButtonEnabled(boolean theEnabled) {
		backButton.setEnabled(theEnabled);
	}

	public void setNextFinishButtonEnabled(boolean theEnabled) {
		nextButton.setEnabled(theEnabled);
	}

	public boolean getNextFinishButtonEnabled() {
		return nextButton.isEnabled();
	}

	public void setCancelButtonEnabled(boolean theEnabled) {
		cancelButton.setEnabled(theEnabled);
	}

	/** Sets the label of Next on the last step, shown from now on. */
	public void setNextFinishButtonText(String theText) {
		finishButtonText = theText;
		WizardPanelDescriptor aCurrent = wizardModel.getCurrentPanelDescriptor();
		if (aCurrent != null && aCurrent.getNextPanelDescriptor() == WizardPanelDescriptor.FINISH) {
			nextButton.setText(theText);
		}
	}

	/**
	 * Shows a message from any thread; off the event thread it is shown later and this returns at
	 * once.
	 */
	public static void showMessageDialog(final Component theParent, final String theMessage, final boolean isError) {
		Runnable aRunnable = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(theParent, theMessage, isError ? "Error" : "Warning",
						isError ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			aRunnable.run();
		} else {
			SwingUtilities.invokeLater(aRunnable);
		}
	}

	/**
	 * Asks a Yes/No question from any thread and waits for the answer.
	 * @return the JOptionPane option chosen; NO_OPTION when the question could not be asked
	 */
	public static int showConfirmationPromptAndWait(Component theParent, String theMessage) {
		ConfirmationPrompt aPrompt = new ConfirmationPrompt(theParent, theMessage);
		if (SwingUtilities.isEventDispatchThread()) {
			aPrompt.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(aPrompt);
			} catch (InterruptedException theException) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException theException) {
				itsLogger.error("Could not ask for confirmation", theException);
			}
		}
		return aPrompt.getConfirmation();
	}
}
