/*
 * An exam panel set to the thumbnail-viewer container type, drawn with no border, that keeps its
 * own copy of the exam date so panels can be ordered by date.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.patdashboard.model.PDExam;

import java.awt.Dimension;
import java.util.Date;

import javax.swing.BorderFactory;

public class ThumbnailViewerExamPanel extends ExamPanelNew
{
	private static final long serialVersionUID = 1L;
	/**
	 * Null when the exam has no date; compareTo sorts such panels first.
	 */
	private Date examDate = null;
	
	public ThumbnailViewerExamPanel(PDExam theExamInfo, AbstractExamPanel.ExamClass theExamClass, Date thePrimaryExamDate, StudyWindowManager theStudyWindowManager, boolean isPrimaryStudy, boolean theHasVoiceLink, boolean isPrimaryExamPanel)
	{
		super(theExamInfo, theExamClass, thePrimaryExamDate, theStudyWindowManager, isPrimaryStudy, StudyPanel.ContainerType.THUMBNAIL_VIEWER, theHasVoiceLink, isPrimaryExamPanel);
		
		setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		
		// A new Date is made from the timestamp, so later changes to the exam's Date object do not
		// change this panel's order.
		if(theExamInfo.getExamDate() != null)
			examDate = new Date(theExamInfo.getExamDate().getTime());
	}
	
	
	// Orders exam panels by exam date; a missing date sorts first
	public int compareTo(ThumbnailViewerExamPanel theOtherExam)
	{
		// For example, an undated panel against a dated one gives -1, the reverse gives 1, and two
		// undated panels compare equal.
		if ((examDate == null) && (theOtherExam.examDate == null)) return 0;
		if (examDate == null) return -1;
		if (theOtherExam.examDate == null) return 1;
		return examDate.compareTo(theOtherExam.examDate);
	}
	
	
	@Override
	public Dimension getMinimumSize()
	{
		return super.getMinimumSize();
	}

	@Override
	public void dispose()
	{
		super.dispose();
	}
}
