/*
 * Command that shows the reports for the summary's study. init enables it only when a summary
 * exists and reports a report available. executeCommand copies the patient and study fields from
 * the summary into a new StudySynopsis, filling the remaining constructor arguments with null,
 * false and -1. It then marks the synopsis as not an MPI match, sets the patient age, and opens
 * the report viewer dialog with the summary's study locator and no parent.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.synth.documentviewer.ReportViewerDialog;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

import javax.swing.JDialog;

public class OSCOpenReportCommand extends OSCActionCommand
{
  private JDialog m_showCommentsDialog;
  private static final long serialVersionUID = 1L;

  public OSCOpenReportCommand(OSCStudySummary theStudySummary)
  {
    super(theStudySummary);
  }

  protected void init()
  {
    super.init();
    if (this.itsStudySummary != null)
      setEnabled(this.itsStudySummary.isReportAvailable());
  }

  public String getIconTemplateFilename()
  {
    return "patdashboard/OSCReport.svgt";
  }

  public String getToolTipText()
  {
    return "View Reports";
  }

  public void executeCommand(Object theSource) throws Exception
  {
    super.executeCommand(theSource);

    OSCStudySummary aStudySummary = getStudySummary();

    StudySynopsis aSynopsis = new StudySynopsis(aStudySummary.getStudyInstanceUID(), aStudySummary.getPatientName(), aStudySummary.getPatientID(), aStudySummary.getPtIDIssuer(), aStudySummary.getPatientBirthDateFormatted(), aStudySummary.getPatientSex(), aStudySummary.getAccessionNumber(), aStudySummary.getStudyDateAndTime(), aStudySummary.getSeriesModalitiesString(), aStudySummary.getStudyDescription(), aStudySummary.getReferPhysician(), null, null, null, false, false, null, null, Integer.valueOf(-1), false);
    aSynopsis.setMPIMatch(false);
    aSynopsis.setPatientAge(aStudySummary.getPatientAge());
    ReportViewerDialog.showDialog(null, aSynopsis, aStudySummary.getStudyLocator());
  }
}
