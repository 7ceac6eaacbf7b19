package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ScrollMGPriorMap.ScrollMGMode;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * Implements Scroll MG Priors Command.
 * 
 */

public class ScrollMGPriorsCommand extends StudyWindowCommandAdapter {
	/**
	 * To Log execution errors
	 */
	private static final Logger itsLogger = Logger.getLogger(ScrollMGPriorsCommand.class);

	/**
	 * Toggle button icon to indicate Stack Images in Paired Viewport mode.
	 */
	private static final String SCROLL_MG_PRIORS_PAIRED_MODE_COMMAND = "toolbar/ScrollMGPriorsPairedModeCommand.svgt";

	/**
	 * Toggle button icon to indicate Stack Images in Single Viewport mode.
	 */
	private static final String SCROLL_MG_PRIORS_SINGLE_MODE_COMMAND = "toolbar/ScrollMGPriorsSingleModeCommand.svgt";

	/**
	 * Helpful hints to understand action of Toggle button.
	 */
	private static final String SCROLL_MG_PRIORS_TOOLTIP = "Scroll MG Priors";

	/**
	 * The default Scroll MG Priors toolbar option.
	 */
	private ScrollingModeButton itsScrollingModeButton = null;

	/**
	 * Icon size: Scaled as per the user Font Size.
	 */
	private int itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();

	/**
	 * Get the UI component that should be used for this command.
	 *
	 * @param theRealSource
	 * 
	 */
	@Override
	public ToolButton getCommandWidget(Object theRealSource) {
		// Returns no widget when the user lacks the MG workflow privilege.
		if (!isAvailable()) {
			return null;
		}
		// Each call builds a new button and replaces the stored one, so updateButtonStatus and
		// switchStackMode act only on the most recently built button.
		itsScrollingModeButton = new ScrollingModeButton(theRealSource);
		// Must follow the assignment above, because refreshUI reaches updateButtonStatus, which
		// writes through itsScrollingModeButton.
		itsScrollingModeButton.refreshUI();
		return itsScrollingModeButton;
	}

	/**
	 * Update the Scrolling Mode SVG icon
	 * 
	 * @param theScrollMode
	 *            Scroll Mode
	 */
	private synchronized void updateButtonStatus(ScrollMGMode theScrollMode) {
		String aSvgtPath = null;

		// The argument is the mode a click would switch to, so the icon shows the current mode.
		// For example, switching to single means paired is active, so the paired icon is shown.
		// DISABLED reuses the single-mode icon.
		if (theScrollMode == ScrollMGMode.STACK_IMAGES_IN_SINGLE_VIEWPORT) {
			aSvgtPath = SCROLL_MG_PRIORS_PAIRED_MODE_COMMAND;
		} else if (theScrollMode == ScrollMGMode.STACK_IMAGES_IN_PAIRED_VIEWPORTS) {
			aSvgtPath = SCROLL_MG_PRIORS_SINGLE_MODE_COMMAND;
		} else if (theScrollMode == ScrollMGMode.DISABLED) {
			aSvgtPath = SCROLL_MG_PRIORS_SINGLE_MODE_COMMAND;
		}

		// Enabled for either stacking mode and disabled only for DISABLED. theScrollMode must not
		// be null.
		itsScrollingModeButton.setEnabled(theScrollMode.compareTo(ScrollMGMode.DISABLED) != 0);

		Map<IconState, Icon> anIconMap = LoadImages.getIconMap(aSvgtPath, itsPhysicalIconSize);
		WidgetUtils.setIconStates(itsScrollingModeButton, anIconMap);

		itsScrollingModeButton.updateUI();
	}

	/**
	 * Switches the study window to the given stack mode and refreshes the
	 * toolbar button.
	 * 
	 * @param studyWindow
	 * @param currentStackMode
	 */
	public void switchStackMode(StudyWindow studyWindow, ScrollMGMode currentStackMode) {

		if (!isAvailable()) {
			itsLogger.warn("Stacking of Priors Mode not applicable.");
			return;
		}

		if (studyWindow != null) {
			StudyManager aStudyManager = studyWindow.getStudyManager();
			Study aStudy = studyWindow.getStudy();
			if (aStudy != null && aStudyManager != null) {
				// Re-checked here because execute and the button click both reach this method
				// without consulting isEnabled.
				if (aStudyManager.isPrimaryStudyHasValidPriorsToBeStacked(false)) {
					studyWindow.switchCurrentStackMode(currentStackMode);
					if (itsScrollingModeButton != null) {
						// Refreshed after the switch so the icon reflects the new mode.
						itsScrollingModeButton.refreshUI();
					}
				} else {
					// An MG study reaching this branch has no stackable priors; any other modality
					// is reported as unsupported.
					itsLogger.warn(aStudy.getModality().equals("MG") ? "Cannot Change stacking mode for this study"
							: "Stacking of Priors Not Supported for " + aStudy.getModality() + " Modality.");
				}
			} else {
				itsLogger.warn("Stacking Priors: Invalid Study.");
			}
		} else {
			itsLogger.warn("Stacking Priors: Invalid StudyWindow.");
		}
	}

	/**
	 * Command is enabled when the primary study has priors that can be stacked.
	 * 
	 * @param theStudyManager
	 * @param theStudy
	 * @param theImageSet     the image set associated with this command.
	 *
	 */
	@Override
	public boolean isEnabled(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet) {
		// Only the study manager decides; theStudy and theImageSet are ignored.
		return theStudyManager.isPrimaryStudyHasValidPriorsToBeStacked(false);
	}

	/**
	 * Command is available when the user has the MG workflow privilege.
	 */
	@Override
	public boolean isAvailable() {
		return PreferenceManager.getInstance().hasPrivilege("vw.access.mg.workflow");
	}

	/**
	 * Return true if the command is supported (should be availiable). Note:
	 * isAvailable must return true before isSupported is called.
	 *
	 * @param theStudyManager
	 * @param theStudy
	 * @param theImageSet     not used
	 * @param theElementIndex not used
	 */
	@Override
	public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet,
			int theElementIndex) {
		// Not supported when the study's locator is a file URL.
		return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
	}

	/**
	 * Toggle ScrollMGPriors Button toggle between Paired Viewport and Single
	 * Viewport Stack Modes.
	 */
	private class ScrollingModeButton extends ToolButton implements java.awt.event.ActionListener {

		private static final long serialVersionUID = 1L;
		/**
		 * Study window manager for current viewer view.
		 */
		private StudyWindowManager itsStudyWindowManager;
		/**
		 * StudyWindow for currently viewable study.
		 */
		private StudyWindow itsStudyWindow;

		/**
		 * Constructor
		 * 
		 * @param theRealSource
		 */
		private ScrollingModeButton(Object theRealSource) {
			super(null, SCROLL_MG_PRIORS_TOOLTIP);
			// The button starts with the single-mode icon until refreshUI picks the icon for the
			// current mode.
			Map<IconState, Icon> anIconMap = LoadImages.getIconMap(SCROLL_MG_PRIORS_SINGLE_MODE_COMMAND,
					itsPhysicalIconSize);
			// A study window is looked up only for a StudyWindowManager source. For any other
			// source both fields stay null, and refreshUI and clicks do nothing.
			if (theRealSource instanceof StudyWindowManager) {
				itsStudyWindowManager = (StudyWindowManager) theRealSource;
				itsStudyWindow = ScrollMGPriorsCommand.this.findStudyWindow(theRealSource);
			}
			initButton(anIconMap);
		}

		/**
		 * Initialize the Button.
		 * 
		 * @param anIconMap
		 */
		private void initButton(Map<IconState, Icon> anIconMap) {
			setText("");
			setBorderPainted(false);
			setOpaque(false);
			setFocusable(false);

			// Leaves the background to paintComponent, so the rounded fill is not covered by a
			// rectangular one.
			setContentAreaFilled(false);
			setIconTextGap(0);
			setMargin(new java.awt.Insets(0, 0, 0, 0));
			WidgetUtils.setIconStates(this, anIconMap);

			// The NORMAL icon must be present; its size fixes the button's minimum, preferred and
			// maximum size.
			Icon anIcon = (anIconMap.get(IconState.NORMAL));

			setMaximumSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
			setMinimumSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));
			setPreferredSize(new Dimension(anIcon.getIconWidth(), anIcon.getIconHeight()));

			this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setToolTipText(SCROLL_MG_PRIORS_TOOLTIP);

			this.addActionListener(this);
		}

		/**
		 * Set the SVG icon as per the Scrolling mode.
		 */
		@Override
		public void refreshUI() {
			// Retries the lookup when no window was found at construction.
			if (itsStudyWindowManager != null && itsStudyWindow == null) {
				itsStudyWindow = ScrollMGPriorsCommand.this.findStudyWindow(itsStudyWindowManager);
			}
			if (itsStudyWindow != null) {
				StudyManager aStudyManager = itsStudyWindow.getStudyManager();
				// Without stackable priors the button is shown disabled.
				if (aStudyManager.isPrimaryStudyHasValidPriorsToBeStacked(false)) {
					if (aStudyManager.isPairedViewportStackingMode()) {// Currently in Paired Viewport Scroll
																		// Mode
						updateButtonStatus(ScrollMGMode.STACK_IMAGES_IN_SINGLE_VIEWPORT);
					} else {
						updateButtonStatus(ScrollMGMode.STACK_IMAGES_IN_PAIRED_VIEWPORTS);
					}
				} else {
					updateButtonStatus(ScrollMGMode.DISABLED);
				}
				updateUI();
			}
		}

		/**
		 * Ensure rounded corner border is visible
		 */
		@Override
		protected void paintBorder(Graphics theGraphics) {
			Graphics2D a2DGraphics = (Graphics2D) theGraphics;

			a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			a2DGraphics.setColor(Color.LIGHT_GRAY);
			// Width and height minus one keep the one-pixel outline inside the component bounds.
			a2DGraphics.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 8, 8);

		}

		/**
		 * Ensure rounded background
		 */
		@Override
		public void paintComponent(Graphics theGraphics) {
			Graphics2D a2DGraphics = (Graphics2D) theGraphics;

			a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			a2DGraphics.setColor(Color.DARK_GRAY);
			// The rounded background is filled first, so super.paintComponent draws the icon on
			// top of it.
			a2DGraphics.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 10, 10);

			super.paintComponent(theGraphics);
		}

		/**
		 * Respond to button click for a view. The window updates itself to show the
		 * button icon
		 */
		@Override
		public void actionPerformed(ActionEvent theActionEvent) {
			if (itsStudyWindowManager != null && itsStudyWindow == null) {
				itsStudyWindow = ScrollMGPriorsCommand.this.findStudyWindow(itsStudyWindowManager);
			}
			// With no manager or no matching windows the list stays empty, and a click changes
			// nothing.
			List<StudyWindow> studyWindowSet = new ArrayList<StudyWindow>();
			boolean isStackingModeSet = true;
			ScrollMGMode currentStackMode = null;

			if (itsStudyWindowManager != null) {
				StudyWindow[] studyWindows = itsStudyWindowManager.getWindows();
				if (studyWindows != null) {
					for (StudyWindow studyWindow : studyWindows) {
						// Only windows showing the primary study are switched; windows without a
						// study are skipped.
						if (studyWindow.getStudy() != null && itsStudyWindowManager.getStudyManager()
								.isPrimaryStudyInstanceUID(studyWindow.getStudy().getStudyInstanceUID())) {
							studyWindowSet.add(studyWindow);
						}
					}
				}
			}
			// The mode is determined once, from the first window, and applied to all
			for (StudyWindow studyWindow : studyWindowSet) {
				if (isStackingModeSet) {
					currentStackMode = getStackMode(studyWindow);
				}
				switchStackMode(studyWindow, currentStackMode);
				isStackingModeSet = false;
			}
		}
	}

	/**
	 * Invoked when the command is executed from the menu.
	 *
	 */
	@Override
	public void execute(Object source) {
		StudyWindow studyWindow = findStudyWindow(source);
		// getStackMode returns the opposite of the current mode, so each execution toggles.
		// studyWindow must not be null at this point.
		ScrollMGMode currentStackMode = getStackMode(studyWindow);

		switchStackMode(studyWindow, currentStackMode);
	}

	/**
	 * This method is to determine the next stack mode.
	 * 
	 * @param studyWindow
	 * 
	 * @return the stack mode to switch to
	 */
	private ScrollMGMode getStackMode(StudyWindow studyWindow) {
		// Never returns DISABLED; the result is always the mode other than the current one.
		if (studyWindow.getStudyManager().isPairedViewportStackingMode()) {
			return ScrollMGMode.STACK_IMAGES_IN_SINGLE_VIEWPORT;
		} else {
			return ScrollMGMode.STACK_IMAGES_IN_PAIRED_VIEWPORTS;
		}
	}
}
