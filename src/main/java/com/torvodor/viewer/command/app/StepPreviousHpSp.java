/*
 * A toolbar button that steps the viewer back one step, through the selected hanging protocol or,
 * when none is selected, through the current study presentation. It caches the protocol and
 * presentation step from the StudyManager in refreshUI and derives its enabled state and tooltip
 * from them in updateButtonStatus. A click runs UseHangingProtocol(-1) or UseStudyPresentation(-1)
 * from the live selection and then always calls refreshUI, so the button follows the step it has
 * just moved to.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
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

import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class StepPreviousHpSp extends ToolButton {

	private static final long serialVersionUID = 1L;

	private int itsPhysicalIconSize;

	private ActionListener itsActionListener;

	private StudyWindowManager itsStudyWindowManager;

	private HangingProtocolPresentation itsCurrentHP;

	private StudyPresentationStep itsCurrentSpStep;

	private String itsToolTipString;

	private static final Logger itsLogger = Logger.getLogger(StepPreviousHpSp.class);

	public StepPreviousHpSp(StudyWindowManager theStudyWindowManager) {
		super( null, "");
		this.itsStudyWindowManager = theStudyWindowManager;
		// Caching the protocol before init lets the first updateButtonStatus show the protocol
		// state. The presentation step is still null then; refreshUI loads it.
		this.itsCurrentHP = itsStudyWindowManager.getStudyManager().getSelectedHangingProtocol();
		init();
	}

	private void init() {
		itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();		
		itsToolTipString = "Step Previous";
		setName("StepPreviousHpSp");
		setToolTipText(itsToolTipString);
		setBorderPainted(false);

		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.setSize(28, 28);
		setRolloverEnabled(true);
		this.setBorder(new EmptyBorder(2, 2, 2, 2));

		setFocusPainted(false);
		setOpaque(false);

		// Icon states come from the STEP_SHIFT_PREVIOUS_HP_SP entry at the font-scaled size.
		WidgetUtils.setIconStates(this, 
				ActionButtonManager.getInstance().getDefaultIconList("STEP_SHIFT_PREVIOUS_HP_SP", itsPhysicalIconSize));
		itsActionListener = new BackwardButtonActionListener();
		addActionListener(itsActionListener);

		updateButtonStatus();
		refreshUI();
	}

	private class BackwardButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent theEvent) {

			// The selection is read live, so the branch chosen does not depend on the cached
			// fields.
			HangingProtocolPresentation aSelectedHangingProtocol = itsStudyWindowManager.getStudyManager().getSelectedHangingProtocol();

			try {
				if (aSelectedHangingProtocol != null) {
					new UseHangingProtocol(-1).execute(itsStudyWindowManager);
				} else {
					if(itsStudyWindowManager.getStudyManager().getCurrentStudyPresentationStep() != null) {
						new UseStudyPresentation(-1).execute(itsStudyWindowManager);
					}
				}
			} catch (Exception theException) {
				itsLogger.info("Exception while loading HangingProtocol steps.", theException);
			} finally {
				// In finally, so the state is re-read whether the step succeeded or threw.
				refreshUI();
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
		}
	}

	private void updateButtonStatus() {

		try {
			if(itsCurrentHP != null) {

				// Enabled when a previous step or previous quadrant step exists, or while unviewed
				// images are being shown, so the user can step back out of that view.
				setEnabled(itsCurrentHP.hasPrevStep() || itsCurrentHP.hasPrevQuadrantStep() || itsCurrentHP.isShowUnviewedImages());

				itsToolTipString = "HP: <" + itsCurrentHP.getProtocolName() + "> Step " 
						+ (itsCurrentHP.getCurrentStep()+1) + " of " + itsCurrentHP.getSteps().size();
				// The quadrant suffix is added only while a next quadrant step exists and the
				// current quadrant step and total are both above 0. For example, a current step of
				// 1 in 3 steps at quadrant 1 of 4 reads "Step 2 of 3 |" followed by " Quadrant 1
				// of 4".
				if(itsCurrentHP.hasNextQuadrantStep()) {
					int aTotalsize = itsCurrentHP.getSteps().size();
					int aTotalQuadrantSteps = itsCurrentHP.getTotalQuadrantSteps();				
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

				// Order 2 gives 1 > 0, so the button is enabled; order 1 gives 0, so it is
				// disabled.
				setEnabled((itsCurrentSpStep.getOrder()-1) > 0);

				StudyPresentationSteps aStudyPresentationList = 
					this.itsStudyWindowManager.getStudyManager().getStudyPresentationList(this.itsStudyWindowManager.getStudyManager().getPrimaryStudyUID());

				// include the description in the tooltip unless it is missing or the default

				if(itsCurrentSpStep.getDescription() != null && 
						!itsCurrentSpStep.getDescription().equals("Default Description")) {
					itsToolTipString = "SP: <" + itsCurrentSpStep.getDescription() + "> " + 
					itsCurrentSpStep.getName() + " of " + aStudyPresentationList.size();
				}else {
					itsToolTipString = "SP: " + itsCurrentSpStep.getName() + " of " + aStudyPresentationList.size();
				}

			} else {
				// With neither a protocol nor a presentation step, there is nothing to step back
				// through.
				setEnabled(false);
				itsToolTipString = "Step Previous";
			}
			setToolButtonToolTipText(itsToolTipString);

		} catch(Exception theEvent) {
			// On any failure the tooltip resets, and the enabled state stays as last set.
			itsLogger.info("Exception while updating \"Apply Previous HP/SP\" button status", theEvent);

			itsToolTipString = "Step Previous";
			setToolButtonToolTipText(itsToolTipString);
		}
	}
}
