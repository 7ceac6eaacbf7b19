package com.torvodor.renderer.presentation.marktation;

import com.torvodor.study.model.Image;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.image.BreastMarktationController;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public abstract class BreastMarktation extends Marktation {

	private static final Logger itsLogger = Logger.getLogger(BreastMarktation.class);

	public enum Severity {
		SUSPICIOUS(0, "SUSPICIOUS", "Suspicious"), PROBABLY_BENIGN(1, "PROBABLY BENIGN", "Probably Benign"), BENIGN(2,
				"BENIGN", "Benign");

		private final int index;
		private final String description;
		private final String uiText;

		Severity(int newIndex, String newDesc, String newUIText) {
			index = newIndex;
			description = newDesc;
			uiText = newUIText;
		}

		public final int getIndex() {
			return index;
		}

		public final String getDescription() {
			return description;
		}

		public String getUIText() {
			return uiText;
		}

	}

	/**
	 * Number of the marktation, used in its label
	 */
	protected int itsNumber;

	/**
	 * Severity value
	 */
	protected Severity itsSeverity = null;

	/**
	 * user entered text
	 */
	protected String itsFreeText = null;
	/**
	 * Breast view
	 */
	protected String itsViewCode = null;
	/**
	 * Laterality code
	 */
	protected String itsLateralityCode = null;
	/**
	 * Hash string is added to tagged marktations
	 */
	private static final String HASH_STRING = "#";
	/**
	 * Marktation editor - editor box to edit text entered by user
	 */
	protected BreastMarktationEditor itsMarktationEditor;
	/**
	 * Marktation controller instance
	 */
	protected BreastMarktationController itsController = null;
	/**
	 * a flag to attach to study only once in <code>load</code> method
	 */
	protected boolean isMarktationAdded = false;

	/**
	 * force flag - when it is "true", listeners will be notified about changes
	 */
	protected boolean contentChanged = false;

	public BreastMarktation(Image image, int frameNumber) {
		super(image, frameNumber);
		itsNumber = 0;
		itsLateralityCode = image.getLaterality(0);
		itsViewCode = image.getViewCode();
	}

	public BreastMarktation(Image image, int frameNumber, Map<String, String> marktationState) {
		super(image, frameNumber, marktationState);
		itsLateralityCode = image.getLaterality(0);
		itsViewCode = image.getViewCode();
	}

	/**
	 * Adds controller
	 * 
	 * @param controller (BreastMarktationController) The controller added
	 */
	protected void addController(BreastMarktationController controller) {
		itsController = controller;
	}

	/**
	 * gets view code
	 * 
	 * @return Returns the ViewCode.
	 */
	public synchronized String getViewCode() {
		return ((itsViewCode != null) ? itsViewCode : "");
	}

	/**
	 * Gets the laterality
	 * 
	 * @return (Laterality) The laterality value
	 */
	public abstract BreastLocalization.Laterality getLaterality();

	public synchronized String getMammoCode() {
		return getLateralityCode() + getViewCode();
	}

	public synchronized String getLateralityCode() {
		return ((itsLateralityCode != null) ? itsLateralityCode : "");
	}

	/**
	 * Returns free text which is entered/edited by user or Automated (System
	 * generated text).
	 * 
	 * @return (String) The user or automated text in free text format.
	 */
	public synchronized String getFreeText() {
		if (itsFreeText != null) {
			return itsFreeText;
		} else {
			return null;
		}
	}

	/**
	 * Sets the user entered text.
	 * 
	 * @param locationInfoFromUser (String) The user entered/edited information
	 */
	public synchronized void setFreeText(String locationInfoFromUser) {
		if (locationInfoFromUser != null && !locationInfoFromUser.equals(itsFreeText)) {
			itsFreeText = locationInfoFromUser;
			contentChanged = true;
		}
	}

	/**
	 * Gets the severity value
	 * 
	 * @return (Severity) The severity value
	 */
	public synchronized Severity getSeverity() {
		return itsSeverity;
	}

	/**
	 * Sets the severity
	 * 
	 * @param theSeverity (Severity) The severity value
	 */
	public synchronized void setSeverity(Severity theSeverity) {
		if (!Objects.equals(theSeverity, itsSeverity)) {
			itsSeverity = theSeverity;
			contentChanged = true;
		}
	}

	/*
	 * Gets the marktation description
	 * 
	 * @see
	 * com.torvodor.renderer.presentation.marktation.Marktation#getShortDescription()
	 */
	public synchronized String getShortDescription() {
		StringBuilder shortDesc = new StringBuilder();
		if (this.getSeverity() != null) {
			shortDesc.append(this.getSeverity().getDescription());
			shortDesc.append(" ");
		}
		shortDesc.append(this.getLabel());
		shortDesc.append(" - ");
		shortDesc.append(this.getViewCode());
		return shortDesc.toString();
	}

	/**
	 * get the number of the marktation
	 * 
	 * @return Returns the Number.
	 */
	public synchronized int getNumber() {
		return itsNumber;
	}

	/**
	 * set number
	 * 
	 * @param number The number to set.
	 */
	public synchronized void setNumber(int number) {
		if (itsNumber != number) {
			itsNumber = number;
			contentChanged = true;
		}
	}

	public synchronized String getLabel() {
		if (itsNumber > 0) {
			return BreastMarktation.HASH_STRING + itsNumber;
		} else {
			return "";
		}
	}

	/**
	 * Returns the text shown for the marktation
	 */
	public abstract String toString();

	public void notifyContentChanged(ImageWindow theImageWindow) {
		if (!contentChanged) {
			// no need to update
			return;
		}
		ArrayList<MarktationChangeListener> listeners;
		listeners = new ArrayList<MarktationChangeListener>();
		synchronized (listenerList) {
			Iterator<MarktationChangeListener> it = listenerList.iterator();
			while (it.hasNext()) {
				MarktationChangeListener listener = it.next();
				if (listener != null) {
					listeners.add(listener);
				} else {
					// drop null listeners
					it.remove();
				}
			}
		}
		for (MarktationChangeListener listener : listeners) {
			try {
				listener.ContentChanged(theImageWindow);
			} catch (Exception ex) {
				// ignore exceptions from the listeners
			}
		}
		if (listenerList.isEmpty()) {
			// keep the flag until a listener receives the change
			return;
		}
		contentChanged = false;
	}

	public void notifyContentChangedForStudy(ImageWindow theImageWindow) {
		if (itsController != null) {
			itsController.notifyContentChangedForStudy(theImageWindow);
		}
	}

	public synchronized Map<String, String> getState() {
		Map<String, String> map = super.getState();
		if (map == null) {
			map = new HashMap<String, String>();
		}
		if (this.itsSeverity != null)
			map.put(MarktationFactory.MarktationElements.SEVERITY.name(), this.itsSeverity.getDescription());
		map.put(MarktationFactory.MarktationElements.NUMBER.name(), String.valueOf(this.itsNumber));
		map.put(MarktationFactory.MarktationElements.BODYPART.name(), "BREAST");
		map.put(MarktationFactory.MarktationElements.USERTEXT.name(),
				this.getFreeText() == null ? "" : this.getFreeText());
		map.put(MarktationFactory.MarktationElements.LATERALITYCODE.name(), this.getLateralityCode());
		return map;
	}

	public void setState(Map<String, String> marktationState) {
		super.setState(marktationState);
		this.itsFreeText = marktationState.get(MarktationFactory.MarktationElements.USERTEXT.name());
		try {
			this.itsNumber = Integer.parseInt(marktationState.get(MarktationFactory.MarktationElements.NUMBER.name()));
		} catch (Exception ex) {
			throw new RuntimeException("The state cannot be set to the marktation because of invalid number");
		}
		String severity = marktationState.get(MarktationFactory.MarktationElements.SEVERITY.name());
		if (StringUtils.isNullOrEmpty(severity))
			this.itsSeverity = null;
		else if (severity.equals(Severity.SUSPICIOUS.description))
			this.itsSeverity = Severity.SUSPICIOUS;
		else if (severity.equals(Severity.BENIGN.description))
			this.itsSeverity = Severity.BENIGN;
		else
			this.itsSeverity = Severity.PROBABLY_BENIGN;
		String laterality = marktationState.get(MarktationFactory.MarktationElements.LATERALITYCODE.name());
		if (laterality != null && !laterality.equals(this.getLateralityCode())) {
			itsLogger.warn("Laterality code loaded from the persisted state doesn't match the current laterality");
		}
	}

	/**
	 * Warning tolerance is only applicable for specific marktations
	 */
	public abstract boolean warningOutsideLinkTolerance(boolean reset);

	/**
	 * Assigns a new number to the marktation through the controller
	 */
	public void labelMarktation() {
		if (itsController != null) {
			itsController.assignNewNumber(this);
		}
	}

	/**
	 * Gets the linked image window
	 * 
	 * @param currentImageWindow (ImageWindow) The current image window
	 * @param viewCode           (String) The view code
	 * @return (ImageWindow) The linked image window
	 */
	public ImageWindow getLinkedImageWindow(ImageWindow currentImageWindow, String viewCode) {
		if (currentImageWindow != null) {
			String laterality = currentImageWindow.getImageModel().getLaterality(0);
			if (currentImageWindow.getOwner() == null || StringUtils.isNullOrEmpty(laterality)
					|| StringUtils.isNullOrEmpty(viewCode)) {
				return null;
			}
			Series2DWindow aSeries2DWindow;
			DragAndDropWindow[] aWindows = currentImageWindow.getSeriesWindow().getOwner().getWindows();
			for (int anIndex = 1; anIndex <= aWindows.length; anIndex++) {
				if (aWindows[anIndex - 1] instanceof Series2DWindow) {
					aSeries2DWindow = (Series2DWindow) aWindows[anIndex - 1];
					if (aSeries2DWindow.getFirstImageWindow() != null
							&& aSeries2DWindow.getFirstImageWindow().getImageModel() != null) {
						if (currentImageWindow.getSeriesWindow() != aSeries2DWindow
								&& (laterality.equalsIgnoreCase(aSeries2DWindow.getFirstImageWindow().getImageModel()
										.getLaterality(0)))) {
							if (viewCode.equalsIgnoreCase(aSeries2DWindow.getFirstImageWindow().getImageModel()
									.getViewCode())) {
								return aSeries2DWindow.getFirstImageWindow();
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * unlink the marktations
	 */
	public abstract void unlink();

	/**
	 * <code>linkTo</code> -> links with the given marktation
	 * 
	 * @param toBeLinkedMarktationID -> Marktation ID to be linked
	 * @return returns the state of link
	 */
	public abstract int linkTo(String toBeLinkedMarktationID);

	/*
	 * Updates the linked marktation to current marktation
	 */
	public abstract void updateLinkedMarktation(ImageWindow currentOwner);

	public abstract List<Marktation> getUnlinkedMarktations(ImageWindow imageWindow);

	public abstract Marktation getLinkedMarktation();

	public synchronized boolean isLinked() {
		if (this.getLinkedMarktation() != null) {
			return true;
		} else {
			return false;
		}
	}

	public void editLabel(final ImageWindow imageWindow, Point editorPoint, final ActionListener actionListener) {
		ActionListener editorActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				actionListener.actionPerformed(theEvent);
			}
		};
		itsMarktationEditor.addActionListener(editorActionListener);
		itsMarktationEditor.requestFocus();
		itsMarktationEditor.showEditor(imageWindow, editorPoint, getUnlinkedMarktations(imageWindow));
		itsMarktationEditor.removeActionListener(editorActionListener);
		itsMarktationEditor.detach();
	}

}
