package com.torvodor.viewer.synth.patdashboard;

import java.awt.Dimension;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.patdashboard.model.PDExam;
import com.torvodor.viewer.synth.ui.widget.ExpandButton;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;

/**
 * What the patient dashboard's exam panels share: the exam shown, its class, one study panel per
 * study inside an expandable pane, and the expand button that opens it.
 */
public abstract class AbstractExamPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The place of an exam relative to the primary exam, which decides its colours and state. */
	public enum ExamClass {
		PRIMARY, UNREAD, PENDING, RELEVANT, OTHER, FOREIGN, PATIENTSYNOPSIS, BLANK_ACCESSION_NUMBER, STUDY
	}

	protected final PDExam itsExamInfo;

	protected final ExamClass itsExamClass;

	protected StudyWindowManager itsStudyWindowManager;

	/** Whether the exam holds the study opened in the viewer. */
	protected final boolean isPrimaryStudy;

	private final boolean itsPrimaryExamPanel;

	protected int itsNumberOfStudies;

	protected ExpandButton itsExpandButton;

	protected ExpandPanel itsExamPane;

	protected final ArrayList<StudyPanel> itsStudyPanelList = new ArrayList<StudyPanel>();

	protected AbstractExamPanel(PDExam theExamInfo, ExamClass theExamClass, StudyWindowManager theStudyWindowManager,
			boolean theIsPrimaryStudy, boolean theIsPrimaryExamPanel) {
		itsExamInfo = theExamInfo;
		itsExamClass = theExamClass;
		itsStudyWindowManager = theStudyWindowManager;
		isPrimaryStudy = theIsPrimaryStudy;
		itsPrimaryExamPanel = theIsPrimaryExamPanel;
	}

	public StudyWindowManager getStudyWindowManager() {
		return itsStudyWindowManager;
	}

	/** @return the instance UIDs of the exam's studies */
	public List<String> getStudyInstanceUids() {
		List<String> aStudyInstanceUids = new ArrayList<String>();
		if (itsExamInfo.getStudies() != null) {
			for (StudySynopsis aStudy : itsExamInfo.getStudies()) {
				aStudyInstanceUids.add(aStudy.getStudyInstanceUid());
			}
		}
		return aStudyInstanceUids;
	}

	/** @return whether the study is one of the exam's studies */
	public boolean containsStudy(String theStudyInstanceUid) {
		return getStudyInstanceUids().contains(theStudyInstanceUid);
	}

	/** @return whether this is the panel of the primary exam in its container */
	public boolean isPrimaryExamPanel() {
		return itsPrimaryExamPanel;
	}

	/**
	 * Shows the thumbnails of the study, whose image sets are loaded, in its study panels.
	 */
	protected void loadImageSet(String theStudyInstanceUID) {
		for (StudyPanel aStudyPanel : itsStudyPanelList) {
			if (theStudyInstanceUID.equals(aStudyPanel.getStudyInstanceUid())) {
				aStudyPanel.createThumbnail(false, theStudyInstanceUID);
				aStudyPanel.setVisible(true);
			}
		}
	}

	/**
	 * In the primary exam's study panel, adds the thumbnails of the comparison studies once, when
	 * the study manager shows them there.
	 */
	protected void loadPriorsThumbnailForPrimaryExamPanel(StudyManager theStudyManager, String theStudyInstanceUID,
			StudyPanel theStudyPanel) {
		if (theStudyManager.isShowThumbnailsForComparisonStudies() && !theStudyPanel.isPriorThumbnailsLoadingStarted()) {
			theStudyPanel.setPriorThumbnailsLoadingStarted(true);
			List<String> aStudyInstanceUIDs = new ArrayList<String>();
			aStudyInstanceUIDs.add(theStudyInstanceUID);
			aStudyInstanceUIDs.addAll(Arrays.asList(theStudyManager.getAllUnreadPriors()));
			aStudyInstanceUIDs.addAll(Arrays.asList(theStudyManager.getOtherRelevantPriors()));
			theStudyPanel.createThumbnail(false, aStudyInstanceUIDs.toArray(new String[aStudyInstanceUIDs.size()]));
		}
	}

	/**
	 * @return how far the exam lies from the primary exam in calendar years, months and days, e.g.
	 *         "1 year, 2 months, 3 days before the primary exam"
	 */
	protected static String getDateDifferenceString(Date theExamDate, Date thePrimaryExamDate) {
		LocalDate anExamDay = theExamDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate aPrimaryDay = thePrimaryExamDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		boolean isBefore = anExamDay.isBefore(aPrimaryDay);
		Period aPeriod = isBefore ? Period.between(anExamDay, aPrimaryDay) : Period.between(aPrimaryDay, anExamDay);
		if (aPeriod.isZero()) {
			return "Same day as the primary exam";
		}
		StringBuilder aText = new StringBuilder();
		appendUnit(aText, aPeriod.getYears(), "year");
		appendUnit(aText, aPeriod.getMonths(), "month");
		appendUnit(aText, aPeriod.getDays(), "day");
		return aText.append(isBefore ? " before" : " after").append(" the primary exam").toString();
	}

	private static void appendUnit(StringBuilder theText, int theCount, String theUnit) {
		if (theCount > 0) {
			theText.append(theText.length() > 0 ? ", " : "").append(theCount).append(' ').append(theUnit)
					.append(theCount > 1 ? "s" : "");
		}
	}

	/** @return the given width with the height the panel's layout needs at least */
	protected Dimension getMySize(int theWidth) {
		return new Dimension(theWidth, super.getMinimumSize().height);
	}

	/** Disposes the study panels; the expand button and pane stay for the subclass to release. */
	public void dispose() {
		for (StudyPanel aStudyPanel : itsStudyPanelList) {
			aStudyPanel.dispose();
		}
		itsStudyPanelList.clear();
	}
}
