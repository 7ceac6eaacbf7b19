/*
 * Supplies the rows of a Swing table of studies, filling one list of study synopses at
 * construction from the study window's manager and serving five fixed columns from it. A boolean
 * preference decides the load: prior and foreign studies merged and sorted by StudySorter, or
 * several groups appended in a fixed order. A ColumnListener built for a table sorts that same
 * list in place by the clicked column through ColumnSorter, flipping direction on each click, then
 * repaints the table.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.study.StudySorter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class StudySelectionTableDataModel extends AbstractTableModel
{
  private static final long serialVersionUID = 1L;
  /**
   * Sole backing store for rows; sorting reorders it in place, and getValueAt reads it by index,
   * so row numbers follow the current sort.
   */
  private List<StudySynopsis> itsStudyData;
  /**
   * Positions here match the getValueAt cases and the ColumnSorter indices 0 to 4.
   */
  private final String[] itsColumnNames =
		  {"Date & Time","Accession","Modality","Description","Referring Physician"};
  /**
   * Assigned while loading; study() looks up every UID through it, so it must be set before any
   * study() call.
   */
  private StudyManager itsStudyMgr;
  
  public StudySelectionTableDataModel(StudyWindow theStudyWindow)
  {
	itsStudyData = new ArrayList<StudySynopsis>();
    loadPriorsStudyData(theStudyWindow);
  }
  
  private void loadPriorsStudyData(StudyWindow theStudyWindow){
	  PreferenceManager preferenceManager = PreferenceManager.getInstance();
	  // The orderPriorsChronologically preference picks between one merged, sorted list and the
	  // grouped order in loadStudyData.
	  boolean isPriorsChronologically = preferenceManager.getPreferenceAsBoolean("orderPriorsChronologically", false);
	  if (isPriorsChronologically){
		  // priors and foreign studies, ordered by StudySorter
		  itsStudyMgr = theStudyWindow.getStudyManager();
		  study(itsStudyMgr.getPriorsStudyInstanceUids());
		  study(itsStudyMgr.getForeignStudyInstanceUids());
		  
		  // Sorting after both groups are added mixes priors and foreign studies into a single
		  // order.
		  Collections.sort(itsStudyData, new StudySorter());
		  setItsStudyData(itsStudyData);
	  }else{
		  loadStudyData(theStudyWindow);
	  }
  }
  
  private void loadStudyData(StudyWindow theStudyWindow){
	itsStudyMgr = theStudyWindow.getStudyManager();
	// No sort on this path, so rows stay grouped: unread priors, other relevant, other
	// non-relevant, then foreign studies.
	study(itsStudyMgr.getAllUnreadPriors());
    study(itsStudyMgr.getOtherRelevantPriors());
    study(itsStudyMgr.getOtherNonRelevantPriors());
    study(itsStudyMgr.getForeignStudyInstanceUids());
    setItsStudyData(itsStudyData);
  }
  
  /**
   * A null array adds nothing, a UID without a synopsis is skipped, and repeated UIDs are not
   * filtered, so each occurrence adds a row.
   */
  private void study(String[] theStudyInstanceUids)
  {
    if(theStudyInstanceUids != null)
    {
      for(String aStudyInstanceUid : theStudyInstanceUids)
      {
        StudySynopsis aStudySynopsis = itsStudyMgr.getStudySynopsis(aStudyInstanceUid);
        if(aStudySynopsis != null)
          itsStudyData.add(aStudySynopsis);
      }
    }
  }
  
  public int getRowCount()
  {
    return itsStudyData.size();
  }
  
  public String getColumnName(int theIndex)
  {
    // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
    return itsColumnNames[theIndex];
  }
  
  public int getColumnCount()
  {
    return itsColumnNames.length;
  }

  public Object getValueAt(int theRow, int theColumn)
  {
    // The row must be below getRowCount, or List.get throws.
    StudySynopsis aStudySummary = itsStudyData.get(theRow);
    switch(theColumn)
    {
      case 0: return UIUtilities.formatDate(aStudySummary.getStudyDateTime());
      case 1:
       String accessionNumber = aStudySummary.getAccessionNumber();
       StringBuffer accession;
       if(!StringUtils.isNullOrEmpty(accessionNumber)){
         accession = new StringBuffer(accessionNumber.length()+3);
         // For accession "A123": a PCS or MPI match gives "   A123", neither gives "+ A123".
         if (aStudySummary.isPCSMatch() || aStudySummary.isMPIMatch()) {
           accession.append("   ");
         } else {
           accession.append("+ ");
         }
         accession.append(accessionNumber);
       }
       else
       {
         // With a null or empty accession the cell is "+" when neither match holds, otherwise an
         // empty string.
         accession = new StringBuffer("");
         if (!aStudySummary.isPCSMatch() && !aStudySummary.isMPIMatch()) {
           accession.append("+");
         }
       }
       return accession.toString();
      case 2: return aStudySummary.getModality();
      case 3: return aStudySummary.getStudyDescription();
      case 4: return aStudySummary.getReferPhysician();
    }
    // Any column outside 0 to 4 yields null.
    return null;
  }

  public class ColumnListener extends MouseAdapter
  {
    protected JTable itsTable;
    /**
     * Direction for the next click: it starts false, so the first click sorts descending and the
     * next ascending.
     */
    boolean isAscending = false;


    public ColumnListener(JTable thePriorTable)
    {
        itsTable = thePriorTable;
    }

    public void mouseClicked(MouseEvent theEvent)
    {
        TableColumnModel columnModel = itsTable.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(theEvent.getX());
        // getColumnIndexAtX returns -1 when the click is not over a column, and such clicks are
        // ignored.
        if(viewColumn != -1)
        {
            // Converts the view index to the model index so sorting still uses the right field
            // after columns are dragged.
            int column = columnModel.getColumn(viewColumn).getModelIndex();
            sortRowByColumn(column, isAscending);
            isAscending = !isAscending;
        }
    }

    private void sortRowByColumn(int theColumnIndex, boolean isAscending) {
        itsTable.getTableHeader().repaint();
        ColumnSorter aColumnSorter = new ColumnSorter(theColumnIndex, isAscending);
        Collections.sort(itsStudyData, aColumnSorter);
        // Reassigns the same list that was just sorted in place.
        setItsStudyData(itsStudyData);
        itsTable.repaint();
    }
  }

  public class ColumnSorter implements Comparator<StudySynopsis>
  {
    int itsColumnIndex;
    boolean isAscending;

    ColumnSorter(int theColumnIndex, boolean isAscending)
    {
      this.itsColumnIndex = theColumnIndex;
      this.isAscending = isAscending;
    }

    public int compare(StudySynopsis studySynopsis1, StudySynopsis studySynopsis2)
    {
      Object priorData1 = null;
      Object priorData2 = null;
      
      if(itsColumnIndex == 0)
      {
          priorData1 = studySynopsis1.getStudyDateTime();
          priorData2 = studySynopsis2.getStudyDateTime();
      }
      else if(itsColumnIndex == 1)
      {
          priorData1 = studySynopsis1.getAccessionNumber();
          priorData2 = studySynopsis2.getAccessionNumber();
      }
      else if(itsColumnIndex == 2)
      {
          priorData1 = studySynopsis1.getModality();
          priorData2 = studySynopsis2.getModality();
      }
      else if(itsColumnIndex == 3)
      {
          priorData1 = studySynopsis1.getStudyDescription();
          priorData2 = studySynopsis2.getStudyDescription();
      }
      else if(itsColumnIndex == 4)
      {
          priorData1 = studySynopsis1.getReferPhysician();
          priorData2 = studySynopsis2.getReferPhysician();
      }
      // True for every column the sorter handles, so empty strings are treated as null for all
      // five.
      if((itsColumnIndex == 0 ||itsColumnIndex == 1 || itsColumnIndex == 2 || itsColumnIndex == 3 || itsColumnIndex == 4))
      {
          if( (priorData1 instanceof String) && ((String)priorData1).length() == 0){
            priorData1 = null;
          }
          if( (priorData2 instanceof String) && ((String)priorData2).length() == 0){
            priorData2 = null;
          }   
      }
      // Null or empty values rank after all others in both directions; ascending ["B", "", "A"]
      // gives A, B, then the empty one.
      if(priorData1 == null && priorData2 == null)
          return 0;
      if(priorData1 == null)
          return 1;
      if(priorData2 == null)
          return -1;

      // Comparable values use their own ordering, with descending done by swapping the operands;
      // other types fall back to comparing toString results.
      if (priorData1 instanceof Comparable){
          if(isAscending)
              return ((Comparable<Object>)priorData1).compareTo(priorData2);
          else
              return ((Comparable<Object>)priorData2).compareTo(priorData1);
      }
      if(isAscending)
          return priorData1.toString().compareTo(priorData2.toString());
      else
          return priorData2.toString().compareTo(priorData1.toString());

    }
  }

public List<StudySynopsis> getItsStudyData() {
	return itsStudyData;
}

public void setItsStudyData(List<StudySynopsis> itsStudyData) {
	// Replaces the backing list without firing any table model event.
	this.itsStudyData = itsStudyData;
}
}
