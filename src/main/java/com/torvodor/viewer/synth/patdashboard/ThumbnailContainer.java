/*
 * Builds the thumbnail viewer's content from a patient. The primary exam's panel goes first, and
 * only when that exam has studies. The relevant, other and foreign exams that have studies are
 * then gathered and sorted. The panels are stacked top to bottom, and getMinimumSize reports the
 * size of that stack. dispose releases the panels and the patient.
 */
package com.torvodor.viewer.synth.patdashboard;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.patdashboard.AbstractExamPanel.ExamClass;
import com.torvodor.viewer.synth.patdashboard.model.PDExam;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;

/**
 * The content of the thumbnail viewer: one {@link ThumbnailViewerExamPanel} per exam of the
 * patient that has studies, the primary exam first, then the relevant, other and foreign exams from
 * the newest to the oldest.
 */
public class ThumbnailContainer extends JPanel {

	private static final long serialVersionUID = 1L;

	private PDPatient itsPatient;

	private final List<ThumbnailViewerExamPanel> itsExamPanels = new ArrayList<ThumbnailViewerExamPanel>();

	public ThumbnailContainer(PDPatient thePatient, StudyWindowManager theStudyWindowManager) {
		super(new VerticalLayoutManager(0, 0));
		itsPatient = thePatient;
		setBackground(new Color(55, 55, 55));

		PDExam aPrimaryExam = thePatient.getPrimaryExam();
		// With no primary exam the reference date is null; it is still passed to every prior
		// panel.
		Date aPrimaryExamDate = aPrimaryExam != null ? aPrimaryExam.getExamDate() : null;
		if (hasStudies(aPrimaryExam)) {
			itsExamPanels.add(new ThumbnailViewerExamPanel(aPrimaryExam, ExamClass.PRIMARY, aPrimaryExamDate,
					theStudyWindowManager, true, false, true));
		}
		List<ThumbnailViewerExamPanel> aPriorPanels = new ArrayList<ThumbnailViewerExamPanel>();
		addPriorPanels(aPriorPanels, thePatient.getRelevantExams(), ExamClass.RELEVANT, aPrimaryExamDate, theStudyWindowManager);
		addPriorPanels(aPriorPanels, thePatient.getOtherExams(), ExamClass.OTHER, aPrimaryExamDate, theStudyWindowManager);
		addPriorPanels(aPriorPanels, thePatient.getForeignExams(), ExamClass.FOREIGN, aPrimaryExamDate, theStudyWindowManager);
		// The swapped arguments reverse ThumbnailViewerExamPanel's own order. Collections.sort is
		// stable, so panels that compare equal keep the relevant, other, foreign order they were
		// added in.
		Collections.sort(aPriorPanels, new Comparator<ThumbnailViewerExamPanel>() {
			public int compare(ThumbnailViewerExamPanel theFirst, ThumbnailViewerExamPanel theSecond) {
				return theSecond.compareTo(theFirst);
			}
		});
		// Only the priors are sorted, so the primary panel stays on top.
		itsExamPanels.addAll(aPriorPanels);
		for (ThumbnailViewerExamPanel aPanel : itsExamPanels) {
			add(aPanel);
		}
	}

	/**
	 * An exam with a null or empty study list gets no panel.
	 */
	private static boolean hasStudies(PDExam theExam) {
		return theExam != null && theExam.getStudies() != null && !theExam.getStudies().isEmpty();
	}

	private static void addPriorPanels(List<ThumbnailViewerExamPanel> thePanels, List<PDExam> theExams,
			ExamClass theExamClass, Date thePrimaryExamDate, StudyWindowManager theStudyWindowManager) {
		if (theExams != null) {
			for (PDExam anExam : theExams) {
				if (hasStudies(anExam)) {
					thePanels.add(new ThumbnailViewerExamPanel(anExam, theExamClass, thePrimaryExamDate,
							theStudyWindowManager, false, false, false));
				}
			}
		}
	}

	public PDPatient getPatient() {
		return itsPatient;
	}

	/** The widest exam panel's width, and the exam panels' heights stacked. */
	@Override
	public Dimension getMinimumSize() {
		Dimension aSize = new Dimension();
		// Stacked as the layout places them: panels of 200x50 and 180x70 give 200x120.
		for (Component aComponent : getComponents()) {
			Dimension aPanelSize = aComponent.getMinimumSize();
			aSize.width = Math.max(aSize.width, aPanelSize.width);
			aSize.height += aPanelSize.height;
		}
		return aSize;
	}

	public void dispose() {
		// Each panel disposes its study panels before all of them are removed from the container.
		for (ThumbnailViewerExamPanel aPanel : itsExamPanels) {
			aPanel.dispose();
		}
		itsExamPanels.clear();
		removeAll();
		itsPatient = null;
	}
}
