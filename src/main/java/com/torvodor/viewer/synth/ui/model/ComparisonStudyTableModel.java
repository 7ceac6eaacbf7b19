/*
 * Read-only Swing table model listing study synopses in five columns: date, time, accession,
 * description and a details marker. With a StudyManager, it asks that manager for three groups of
 * prior study identifiers, resolves each one to a StudySynopsis and keeps them all in one list in
 * that order. The no-argument constructor leaves the list empty. getValueAt formats one synopsis
 * field per column, and getStudyInstanceUID maps a selected row back to the study it shows.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.ui.UIUtilities;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class ComparisonStudyTableModel extends AbstractTableModel
{

  private static final long serialVersionUID = 1L;

  /**
   * These indices double as case labels in getValueAt and must match the positions of the headers
   * in Title.
   */
  private final int DETAILS_COLUMNINDEX = 4;

  private final int DESCRIPTION_COLUMNINDEX = 3;

  private final int ACCESSION_COLUMNINDEX = 2;

  private final int TIME_COLUMNINDEX = 1;

  private final int DATE_COLUMNINDEX = 0;

  private final String DETAILS = "Details";

  // given the column title
  String[] Title = { "Date", "Time", "Accession", "Description", "Details" };

  private StudyManager itsStudyManager;

  private ArrayList<StudySynopsis> itsStudyData;

  /**
   * Leaves the manager unset and the row list empty, so the table shows no rows.
   */
  public ComparisonStudyTableModel() {
    itsStudyData = new ArrayList<StudySynopsis>();
  }

  public ComparisonStudyTableModel(StudyManager theStudymanager) {
    itsStudyManager = theStudymanager;
    itsStudyData = new ArrayList<StudySynopsis>();
    // Loading runs inside the constructor, so the manager must already be assigned at this point.
    loadStudyData();
  }

  /**
   * Call the StudyManager to fill up the study data table.
   */
  private void loadStudyData() {
    // Add the unread priors
    addStudyToTableData(itsStudyManager.getAllUnreadPriors());

    // Add the relevant priors
    addStudyToTableData(itsStudyManager.getOtherRelevantPriors());

    // Add the nonrelevant priors
    addStudyToTableData(itsStudyManager.getOtherNonRelevantPriors());
  }

  /**
   * Fetch each Study, and append to the itsStudyData collection.
   * 
   * @param theStudies
   */
  private void addStudyToTableData(String[] theStudies) {
    StudySynopsis aStudySynopsis;
    for (int i = 0; i < theStudies.length; i++) {
      // Each identifier is resolved through the manager, and whatever comes back becomes a row,
      // null included; getValueAt then shows an all-null row for a null synopsis.
      aStudySynopsis = itsStudyManager.getStudySynopsis(theStudies[i]);
      itsStudyData.add(aStudySynopsis);
    }
  }

  public String getColumnName(int column) {
    return Title[column];
  }

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }

  @Override
  public int getColumnCount() {
    return Title.length;
  }

  @Override
  public int getRowCount() {
    return itsStudyData.size();
  }

  @Override
  public Object getValueAt(int theRowIndex, int theColumnIndex) {
    Object aObj;
    StudySynopsis aStudySynopsis;

    aObj = null;
    // A negative row index, such as -1 when nothing is selected, yields null for every column.
    if (theRowIndex >= 0) {
      aStudySynopsis = itsStudyData.get(theRowIndex);

      if (aStudySynopsis != null) {
        switch (theColumnIndex) {
        case TIME_COLUMNINDEX:
          aObj = UIUtilities.formatTime(aStudySynopsis.getStudyDateTime());
          break;

        case DATE_COLUMNINDEX:
          aObj = UIUtilities.formatDate(aStudySynopsis.getStudyDateTime());
          break;

        case ACCESSION_COLUMNINDEX:
          String accessionPrefix = null;
          // Rows matched by PCS or MPI get two spaces and all other rows get a plus. For example,
          // an unmatched accession A123 shows as "+ A123", and a null accession leaves only the
          // prefix.
          if (aStudySynopsis.isPCSMatch() || aStudySynopsis.isMPIMatch())
            accessionPrefix = "  ";
          else
            accessionPrefix = "+ ";
          if (aStudySynopsis.getAccessionNumber() != null)
            aObj = accessionPrefix
                + aStudySynopsis.getAccessionNumber();
          else
            aObj = accessionPrefix;
          break;

        case DESCRIPTION_COLUMNINDEX:
          aObj = aStudySynopsis.getStudyDescription();
          break;

        case DETAILS_COLUMNINDEX:
          // The details column shows a fixed ellipsis rather than any data from the synopsis.
          aObj = "...";
          break;

        default:

        }
      }
    }
    return aObj;
  }

  /**
   * Return the study instance uid for the provided line number.
   * 
   * @param theSelectedRow int
   * @return String
   */
  public String getStudyInstanceUID(int theSelectedRow) {
    String aStudyInstanceUID;

    aStudyInstanceUID = null;

    // Out-of-range rows, including -1 for no selection, and null synopses give null instead of an
    // exception.
    if (itsStudyData != null && (theSelectedRow > -1)
        && (theSelectedRow < itsStudyData.size())) {
      StudySynopsis aStudySynopsis = itsStudyData.get(theSelectedRow);

      if (aStudySynopsis != null)
        aStudyInstanceUID = aStudySynopsis.getStudyInstanceUid();
    }

    return aStudyInstanceUID;
  }

  /**
   * Return the header for the Study details column 
   */
  public String detailsColumnName() {
    // This is the same text as the last entry of Title, the header of the details column.
    return DETAILS;
  }
}
