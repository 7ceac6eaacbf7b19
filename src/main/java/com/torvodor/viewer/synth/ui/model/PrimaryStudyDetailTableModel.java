/*
 * A one-row, read-only table showing the primary study's date, time, accession number and
 * description, plus a "..." details cell. The study is read from the StudyManager once, at
 * construction. The no-argument constructor sets no manager, so every cell then returns null.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.ui.UIUtilities;

import javax.swing.table.AbstractTableModel;

public class PrimaryStudyDetailTableModel extends AbstractTableModel
{
  private static final long serialVersionUID = 1L;
  
  private final int DETAILS_COLUMNINDEX = 4;
  private final int DESCRIPTION_COLUMNINDEX = 3; 
  private final int ACCESSION_COLUMNINDEX = 2;
  private final int TIME_COLUMNINDEX = 1;
  private final int DATE_COLUMNINDEX = 0;
  /**
   * The table has one row no matter what study data exists.
   */
  private final int NUMBER_OF_ROW = 1;
  String[] Title =
  {
    "Date", "Time", "Accession", "Description", "Details" 
  };

  private StudyManager itsStudyManager;
  private Study itsPrimaryStudy;

  public PrimaryStudyDetailTableModel()
  {
    super();
  }

  /**
   * Constructor
   */
  public PrimaryStudyDetailTableModel(StudyManager theStudymanager)
  {
    itsStudyManager = theStudymanager;
    initData();
  }
  /**
   * Init table data
   */
  private void initData()
  {
    // This is a snapshot. A later change of primary study in the manager is not shown unless a new
    // model is built.
    itsPrimaryStudy = itsStudyManager.getPrimaryStudy();
  }

  public String getColumnName(int column)
  {
    return Title[column];
  }
  /**
   * Determine whether a cell is editable
   */
  public boolean isCellEditable(int rowIndex, int columnIndex){
    return false;
  }
  /**
   * Get column count in the table
   */
  public int getColumnCount()
  {
    return Title.length;
  }

  /**
   * Get current row count in the table
   */
  public int getRowCount()
  {
    return NUMBER_OF_ROW; 
  }

  /**
   * Get cell value
   */
  public Object getValueAt(int theRowIndex, int theColumnIndex)
  {
    // Any non-negative row shows the same primary study, since only one exists. Unknown columns
    // fall through to null.
    if (theRowIndex >= 0 && itsPrimaryStudy != null) 
    {
      switch (theColumnIndex)
      {
        case DATE_COLUMNINDEX:
          return UIUtilities.formatDate(itsPrimaryStudy.getStudyDate());
        case TIME_COLUMNINDEX:
          return UIUtilities.formatTime(itsPrimaryStudy.getStudyTime());
        case ACCESSION_COLUMNINDEX:
          return itsPrimaryStudy.getAccessionNumber();
        case DESCRIPTION_COLUMNINDEX:
          return itsPrimaryStudy.getStudyDescription();
        case DETAILS_COLUMNINDEX:
          // A fixed marker text rather than study data.
          return "...";
        default:
          // do nothing
      }
    }
    return null;
  }
  
}
