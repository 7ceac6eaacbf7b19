/*
 * A toolbar button that advances the viewer one step, through the selected hanging protocol or,
 * when none is selected, through the current study presentation. refreshUI re-reads both from the
 * StudyManager into itsCurrentHP and itsCurrentSpStep. updateButtonStatus derives the enabled
 * state and the tooltip from those cached fields, so the button reflects the state as of the last
 * refreshUI call. A click reads the selection live and runs UseHangingProtocol(1) or
 * UseStudyPresentation(1), and the hanging protocol takes precedence.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.study.UseHangingProtocol;
import com.torvodor.viewer.command.study.UseStudyPresentation;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class StepNextHpSp extends ToolButton {

	private static final long serialVersionUID = 1L;

	private int itsPhysicalIconSize;

	private StudyWindowManager itsStudyWindowManager;

	private ActionListener itsActionListener;

	private HangingProtocolPresentation itsCurrentHP;
	private StudyPresentationStep itsCurrentSpStep;

	private String itsToolTipString;

	private static final Logger itsLogger = Logger.getLogger(StepNextHpSp.class);

	public StepNextHpSp(StudyWindowManager theStudyWindowManager) {

		// Starts with no icon and empty text; the icons are set in init.
		super(null, "");
		this.itsStudyWindowManager = theStudyWindowManager;

		init();
	}

	private void init() {
		itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();		
		itsToolTipString = "Step Next";
		setName("StepNextHpSp");
		setToolTipText(itsToolTipString);
		this.setBorder(new EmptyBorder(2, 2, 2, 2));

		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.setSize(28, 28);
		setRolloverEnabled(true);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);

		// Icon states come from the ActionButtonManager entry STEP_SHIFT_NEXT_HP_SP at the
		// font-scaled icon size.
		WidgetUtils.setIconStates(this, 
				ActionButtonManager.getInstance().getDefaultIconList("STEP_SHIFT_NEXT_HP_SP", itsPhysicalIconSize));
		itsActionListener = new ForwardButtonActionListener();
		addActionListener(itsActionListener);

		// Both cached fields are still null at this point, so this call disables the button and
		// sets the plain "Step Next" tooltip. refreshUI then loads the real state.
		updateButtonStatus();

		refreshUI();
	}

	private class ForwardButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent theEvent) {

			// Reads the selection live rather than from itsCurrentHP, so a click acts on the
			// current protocol even if refreshUI has not run since it changed.
			HangingProtocolPresentation aSelectedHangingProtocol = itsStudyWindowManager.getStudyManager().getSelectedHangingProtocol();

			try {

				if (aSelectedHangingProtocol != null) {
					new UseHangingProtocol(1).execute(itsStudyWindowManager);
					updateButtonStatus();
				} else {

					if(itsStudyWindowManager.getStudyManager().getCurrentStudyPresentationStep() != null) {
						new UseStudyPresentation(1).execute(itsStudyWindowManager);
					}
				}

			} catch (Exception theException) {
				// Failures are logged at info level, and the button keeps its current state.
				itsLogger.info("Exception while loading HangingProtocol steps.", theException);
			} 
		}

	}

	@Override
	public void refreshUI() {
		StudyManager aStudyManager = this.itsStudyWindowManager.getStudyManager();
		if (aStudyManager != null) {
			itsCurrentHP = aStudyManager.getSelectedHangingProtocol();
			itsCurrentSpStep = aStudyManager.getCurrentStudyPresentationStep();
			updateButtonStatus();
			// updateUI re-applies the look and feel so that the new enabled state is shown.
			updateUI();
		}
	}

	private void updateButtonStatus() {

		try {
			// A hanging protocol wins over a study presentation when both are present.
			if(itsCurrentHP != null) {
				int aTotalsize = itsCurrentHP.getSteps().size();

				boolean isEnable = true;
				// The button stays enabled unless neither a next step nor a next quadrant step
				// remains. Only then are unviewed images considered.
				if(!itsCurrentHP.hasNextStep() && ! itsCurrentHP.hasNextQuadrantStep()) {
					// no further step; check whether unviewed images remain
					if (itsCurrentHP.hasBeenUnviewedImagesShown()) {
						// the unviewed images step was shown
						List<Image> anUnviewedMgImages = itsStudyWindowManager.getStudyManager().getUnviewedMgImages();
						// After the unviewed-images step has been shown, the button is disabled
						// only by a non-null, empty list; a null list leaves it enabled.
						if (anUnviewedMgImages != null) {
							// if there are unviewed images left, one can step forward
							int anImagesLeft = anUnviewedMgImages.size();

							if(anImagesLeft <= 0){
								isEnable = false;
							}
						}
					} else {
						// Before that step, forward stays possible only if UseHangingProtocol
						// reports that unviewed MG image steps remain.
						isEnable = UseHangingProtocol.hasUnviewedMGImageHPSteps(itsStudyWindowManager.getStudyManager());
					}

				}

				setEnabled(isEnable);

				// The step number is shown one-based: a current step of 0 in a 3-step protocol
				// reads "Step 1 of 3".
				itsToolTipString = "HP: <" + itsCurrentHP.getProtocolName() + "> Step " 
						+ (itsCurrentHP.getCurrentStep()+1) + " of " + itsCurrentHP.getSteps().size();
				if(itsCurrentHP.hasNextQuadrantStep()) {
					int aTotalQuadrantSteps = itsCurrentHP.getTotalQuadrantSteps();
					// The quadrant text is added only when both the current quadrant step and the
					// total are above 0. The " | " separator appears only when the protocol has
					// more than one step.
					if(itsCurrentHP.getCurrentQuadrantStep() > 0 && aTotalQuadrantSteps > 0) {
						int aDisplayStep = itsCurrentHP.getCurrentQuadrantStep();
						if(aTotalsize > 1) {
							itsToolTipString += " | ";
						}
						itsToolTipString += " Quadrant " + 
						aDisplayStep + 
						" of " + 
						aTotalQuadrantSteps;
					}
				} 

			} else if(itsCurrentSpStep != null) {
				StudyPresentationSteps aStudyPresentationList = 
					this.itsStudyWindowManager.getStudyManager().getStudyPresentationList(this.itsStudyWindowManager.getStudyManager().getPrimaryStudyUID());
				// Order 2 with 3 presentation steps gives 2 < 3, so the button is enabled; order 3
				// disables it.
				int aCurrentSPStep = itsCurrentSpStep.getOrder();
				int aTotalStepSize = aStudyPresentationList.size();
				setEnabled(aCurrentSPStep < aTotalStepSize);

				// include the description in the tooltip unless it is missing or the default

				if(itsCurrentSpStep.getDescription() != null && 
						!itsCurrentSpStep.getDescription().equals("Default Description")) {

					itsToolTipString = "SP: <" + itsCurrentSpStep.getDescription() + "> " + 
					itsCurrentSpStep.getName() + " of " + aStudyPresentationList.size();
				}else {
					itsToolTipString = "SP: " + itsCurrentSpStep.getName() + " of " + aStudyPresentationList.size();
				}

			} else {
				setEnabled(false);
				itsToolTipString = "Step Next";
			}

			setToolButtonToolTipText(itsToolTipString);
		} catch(Exception theEvent) {
			itsLogger.info("Exception while updating \"Apply Next HP/SP\" button status", theEvent);
			itsToolTipString = "Step Next";
			setToolButtonToolTipText(itsToolTipString);
		}
	}


}
