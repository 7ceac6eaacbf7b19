package com.torvodor.viewer.wizard.jpegselection;

import com.torvodor.viewer.synth.osc.ui.OSCFileSystemQueryPanel;
import com.torvodor.viewer.wizard.Wizard;

import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
 * A wizard for the selection of JPEG/JPEG 2000 files to import into the viewer
 * as a study.
 */
public class JPEGSelectionWizard extends Wizard {

	/**
	 * Launches the JPEG Selection Wizard and returns the list of image files the
	 * user selected for import. If the wizard was not finished or could not be
	 * launched, null is returned.
	 */
	public static LinkedList<File> launchNonDicomImageSelectionWizard(Window parentWindow, OSCFileSystemQueryPanel.FileSystemQueryThread caller, LinkedList<File> imageFiles) {
		try {
			JPEGSelectionWizard wizard = new JPEGSelectionWizard(parentWindow, caller, imageFiles);
			wizard.showModalDialog();
			// Stays null unless wizardAboutToCloseAfterFinish ran, so callers get null both when
			// the wizard is cancelled and when launching fails.
			return wizard.selectedImageFiles;
		}
		catch(Exception e) {
			itsLogger.error("Could not launch the Non-DICOM Image Selection Wizard", e);
			JOptionPane.showMessageDialog(parentWindow,
					"An error occurred while launching the Non-DICOM Image Selection Wizard." +
					"     ", 
					"Could not launch the Non-DICOM Image Selection Wizard",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	private final LinkedList<File> imageFiles;
	private LinkedList<File> selectedImageFiles;

	private SelectJPEGPanelDescriptor selectImagePanelDescriptor;

	/**
	 * Creates a JPEG Selection Wizard for the given parent window.
	 */
	public JPEGSelectionWizard(Window parentWindow, OSCFileSystemQueryPanel.FileSystemQueryThread caller, LinkedList<File> imageFiles) throws Exception {
		super(parentWindow);
		
		this.imageFiles = imageFiles;
		
		setTitle("Non-DICOM Image Selection");
		exitConfirmationMessage = "Are you sure you want to cancel image selection?";
		WIZARD_HEIGHT = 700;
		
		initialize(null);
		
		setNextFinishButtonText("Import Images as New Study");
		
		// The listener reads selectImagePanelDescriptor, which registerPanels sets. It must be set
		// before the dialog is first shown, or componentShown fails.
		wizardDialog.addComponentListener(new ComponentListener() {
			@Override public void componentResized(ComponentEvent e) {}
			@Override public void componentMoved(ComponentEvent e) {}
			@Override
			public void componentShown(ComponentEvent e) {
				// Preselecting a row on show fills the preview straight away instead of leaving
				// the placeholder message.
				selectImagePanelDescriptor.getSelectJPEGPanel().selectFirstValidImage();
			}
			@Override public void componentHidden(ComponentEvent e) {}
		});

		// Reports the number of files found, not the number the user will later select.
		caller.searchFinished(imageFiles.size(), "Non-DICOM Image Selection Wizard launched.");
	}

	@Override
	protected void registerPanels() {
		this.selectImagePanelDescriptor = new SelectJPEGPanelDescriptor(imageFiles);
		
		registerWizardPanel("SELECT_IMAGE", selectImagePanelDescriptor);

		// This name must stay equal to SelectJPEGPanelDescriptor.IDENTIFIER.
		setCurrentPanel("SELECT_IMAGE");
	}
	
	@Override
	protected void wizardAboutToCloseAfterFinish() {
		// This is the only place selectedImageFiles is assigned, so the checked files are captured
		// before the dialog closes.
		selectedImageFiles = selectImagePanelDescriptor.getSelectJPEGPanel().getSelectedImageFiles();
	}
}
