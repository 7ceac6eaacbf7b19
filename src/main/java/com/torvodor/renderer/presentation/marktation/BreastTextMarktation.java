/*
 * Implements a breast marktation that carries only severity, number and free text, with linking
 * switched off: the link methods return null, 0 or false, or do nothing. Laterality is fixed at
 * construction. A marktation restored from saved state registers with the study's
 * BreastMarktationController right away through load, while a new one registers on its first
 * editLabel. isMarktationAdded stops either path from adding it twice. Editing binds the shared
 * BreastTextMarktationEditor to this marktation before the base editLabel shows it.
 */
package com.torvodor.renderer.presentation.marktation;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.image.AbstractMarktationController;
import com.torvodor.viewer.command.image.BreastMarktationController;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BreastTextMarktation extends BreastMarktation {

	private BreastLocalization.Laterality itsLaterality;

	public BreastTextMarktation(Image image, int frameNumber) {
		super(image, frameNumber);
		BreastLocalization.Laterality lat = BreastLocalization.Laterality.LEFT;
		// Only the code "R" gives RIGHT. "L", an empty code or any other value gives LEFT.
		if (itsLateralityCode.equals("R")) {
			lat = BreastLocalization.Laterality.RIGHT;
		}
		itsLaterality = lat;
	}

	public BreastTextMarktation(Image image, int frameNumber, Map<String, String> marktationState) {
		super(image, frameNumber, marktationState);
		BreastLocalization.Laterality lat = BreastLocalization.Laterality.LEFT;
		if (itsLateralityCode.equals("R")) {
			lat = BreastLocalization.Laterality.RIGHT;
		}
		itsLaterality = lat;
		// State is applied after laterality is set, and load then registers the restored
		// marktation with its study's controller.
		setState(marktationState);
		load();

	}

	/**
	 * Gets the laterality of marktation in Laterality format(enum)
	 * 
	 * @return (Laterality) The laterality value
	 */
	@Override
	public synchronized BreastLocalization.Laterality getLaterality() {
		return itsLaterality;
	}

	/**
	 * Gets the linked marktation
	 * 
	 * @return (Marktation) The linked marktation
	 */
	@Override
	public Marktation getLinkedMarktation() {
		return null;
	}

	@Override
	public boolean isLinked() {
		return false;
	}

	/**
	 * Initialize the editor instance
	 * 
	 * @param imageWindow (ImageWindow) Current image window
	 */
	private void initializeEditor(ImageWindow imageWindow) {
		itsMarktationEditor = BreastTextMarktationEditor.getSharedTextEditor(imageWindow.getImageViewerContainer()
				.getCurrentFrame(), this, imageWindow);
	}

	@Override
	public synchronized Map<String, String> getState() {
		// Adds the LATERALITY description to the keys written by the base state.
		Map<String, String> map = super.getState();
		if (map == null) {
			map = new HashMap<String, String>();
		}
		if (this.getLaterality() != null)
			map.put(MarktationFactory.MarktationElements.LATERALITY.name(), this.getLaterality().getDescription());
		return map;
	}

	@Override
	public synchronized String toString() {
		// With severity SUSPICIOUS, number 3 and text "mass", this gives "SUSPICIOUS #3: mass ".
		// With no severity, number 0 and null text, it gives " :  ".
		StringBuilder formattedText = new StringBuilder();
		if (itsSeverity != null)
			formattedText.append(this.itsSeverity.getDescription());
		formattedText.append(" ");
		formattedText.append(this.getLabel());
		formattedText.append(": ");
		if (this.getFreeText() != null)
			formattedText.append(this.getFreeText());
		formattedText.append(" ");
		return formattedText.toString();
	}

	private void load() {
		if (isMarktationAdded)
			return; // already added

		/** Attach to study **/
		Study study = itsImage.getOwner().getOwner();
		// If the study has no controller yet, one is created and then looked up again.
		BreastMarktationController controller = BreastMarktationController.getController(study);
		if (controller == null) {
			AbstractMarktationController.createController(study, BreastMarktationController.class);
			controller = BreastMarktationController.getController(study);
		}
		addController(controller);
		// Restored marktations are added with null as the first argument, whereas editLabel passes
		// the study manager.
		controller.addMarktation(null, this);
		isMarktationAdded = true;
	}

	/**
	 * Removes the marktation from its controller before disposing it
	 */
	public void disposeMarktation() {
		// Removes this marktation from its controller before the base disposal runs.
		if (itsController != null) {
			itsController.removeMarktation(this);
		}
		super.disposeMarktation();
	}

	@Override
	public void unlink() {
	}

	@Override
	public int linkTo(String toBeLinkedMarktationID) {
		return 0;
	}

	@Override
	public void updateLinkedMarktation(ImageWindow currentOwner) {
	}

	@Override
	public List<Marktation> getUnlinkedMarktations(ImageWindow imageWindow) {
		return null;
	}

	@Override
	public boolean warningOutsideLinkTolerance(boolean reset) {
		return false;
	}

	@Override
	public void editLabel(ImageWindow imageWindow, Point editorPoint, ActionListener actionListener) {
		// The shared editor is fetched on every call, before any registration, so it is bound to
		// this marktation.
		initializeEditor(imageWindow);
		if (!isMarktationAdded) {
			Image image = imageWindow.getImageModel();
			Study study = image.getOwner().getOwner();
			BreastMarktationController controller = BreastMarktationController.getController(study);
			if (controller == null) {
				AbstractMarktationController.createController(study, BreastMarktationController.class);
				controller = BreastMarktationController.getController(study);
			}
			addController(controller);
			controller.addMarktation(imageWindow.getImageViewerContainer().getStudyManager(), this);
			isMarktationAdded = true;
		}
		super.editLabel(imageWindow, editorPoint, actionListener);
	}
}
