package com.torvodor.viewer.synth.ui.model;

import com.torvodor.client.utilities.CustomUILabels;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent;
import com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener;
import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.dicomdir.DicomDirStudy;
import com.torvodor.dicomdir.SelectableStudy;
import com.torvodor.dicomdir.SelectableStudyGroupList;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.DICOMDirDialog;
import com.torvodor.viewer.synth.ui.common.StudyCheckBoxTable;
import com.torvodor.viewer.ui.UIUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * Model for the Study CheckBox Table.
 *
 */
public class StudyCheckBoxTableModel extends DefaultTableModel
{
    private static final Logger itsLogger = Logger.getLogger(StudyCheckBoxTableModel.class);

    private static final long serialVersionUID = -2781181884078905501L;

    /**
     * The column names array for the result table
     */
    private String[] itsColumnNames;

    private static final String MRN_CUSTOM_NAME = "MRN";

    /**
     * The Studies
     */
    private Hashtable<String,SelectableStudy> itsStudyList;

    /**
     * The ordinal-key Mappings.
     */
    private Vector<String> ordinalStudyList;    

	/**
	 * Ordinals are the column indices used throughout the model; the names array in the
	 * constructor must list columns in this order.
	 */
	public static enum ColumnIndex {
		CI_CHECKBOX,
		CI_PATIENT_NAME,
		CI_PATIENT_IPID,
		CI_PATIENT_MRN,
		CI_PATIENT_DOB,
		CI_SEX,
		CI_ACCESSION_NUMBER,
		CI_MODALITY,
		CI_STUDY_DATE,
		CI_STUDY_TIME,
		CI_STUDY_DESCRIPTION,
		CI_STUDY_AVAILABILITY;
	}

    private StudyAvailabilityStatusChangeListener studyAvailabilityStatusChangeListener = new StudyAvailabilityStatusChangeListener();

    private Hashtable<Class<?>, Comparator<?>> itsComparatorFactory;

    private StudyCheckBoxTable.StudySelectionChangeListener itsStudySelectionChangeListener;

    /**
     * Holds studies deselected because their availability stopped allowing selection, keyed by
     * Study Instance UID, so they can be reselected when it allows selection again.
     */
    private HashMap<String, SelectableStudy> itsSelectedStudyMap = new HashMap<String, SelectableStudy>();

    
    public StudyCheckBoxTableModel()
    {
        itsStudyList = new Hashtable<String,SelectableStudy>();
        ordinalStudyList = new Vector<String>();
        // The listener is an inner class holding this model, so dispose() must run to unregister
        // it from the manager.
        AvailabilityStatusManager.getInstance().addAvailabilityStatusChangeListener(studyAvailabilityStatusChangeListener);
        
        // Falls back to "MRN" when no custom label is configured or it is empty.
        String aMrnCustomName = CustomUILabels.getLabel("MRN_DISPLAY_STRING");
        if(StringUtils.isNullOrEmpty(aMrnCustomName))
        {
            aMrnCustomName = MRN_CUSTOM_NAME;
        }
        // The order must match ColumnIndex, since every lookup goes through an ordinal.
        itsColumnNames = new String[] {
        	    "",
                "Name",
                "IPID",
                aMrnCustomName,
                "Date of Birth",
                ClientDisplayUtils.getLabel("Management.Patient.Sex"),
                "Accession Number",
                "Modality",
                "Study Date",
                "Study Time",
                "Study Description",
                "Availability"
        };

		setColumnIdentifiers(itsColumnNames);
        initComparator();
    }
    
    /**
     * Add the study to the List
     * @param theStudy
     * @param theStudyManager
     * @param theStudySelectedFlag
     * @param theStudyType
     * @return the row index
     */
    public int add(String suid, DicomDirStudy theStudy, StudyManager theStudyManager, boolean theStudySelectedFlag, SelectableStudy.StudyType theStudyType)
    {
        SelectableStudy aSelectableStudy = getSelectableStudy(theStudy);

        if (aSelectableStudy == null)
        {
            aSelectableStudy = addStudy(suid, theStudy, theStudyManager, theStudySelectedFlag, theStudyType);
        }
        else
        {
            // A study already in the table gets no new row; only its type is promoted and its
            // existing index is returned.
            aSelectableStudy.promoteStudyType();
        }
        fireTableDataChanged();
        return aSelectableStudy.getIndex();
    }
    /**
     * Add the study to the List
     */
    public void addPriors(String theSCPUID, List<DicomDirStudy> theStudyList, StudyManager theStudyManager, boolean theStudySelectedFlag, SelectableStudy.StudyType theStudyType)
    {
    	boolean syncIndex = false;
    	for (DicomDirStudy aStudy : theStudyList)
    	{
    		SelectableStudy aSelectableStudy = getSelectableStudy(aStudy);
    		// A study already in the table that is not a PCS match is skipped here, and the loop
    		// goes on with the later studies in theStudyList.
    		if(aSelectableStudy != null)  // another SCP returns same prior
    		{
    			// if PCSMatch is true 
    				// it's ok to leave it in the table as prior 
    		    if(!aStudy.isPcsMatch())
    		    {
    		        // if does not match with PCS 
                        //it will act as a standalone study  
    		        continue;
    		    }

    		    // Removing the UID here lets addStudy append it again at the end, and the new
    		    // SelectableStudy replaces the old one under the same key. The indices of later
    		    // rows are then off by one. For example, with rows [A,B,C], a second B gives
    		    // [A,C,B], and the new B gets index 2 while C still holds 2 until the resync
    		    // below.
    		    ordinalStudyList.remove(aStudy.getStudyInstanceUID());
    		    
    		    syncIndex = true;
    		}
    		
    		// A prior is selected only when the caller asks for it and its availability status
    		// allows it.
    		boolean canSelect = DICOMDirDialog.canSelect(aStudy.getAvailabilityStatus()) && theStudySelectedFlag;
    		addStudy(theSCPUID, aStudy, theStudyManager, canSelect, theStudyType);
    	}
    	// if there are the same study add to table more than one time
		//rebuild index not to depend on index which is returned from add method of study
		if (syncIndex)
		{
		    syncSelectableStudyIndex();
		}
		fireTableDataChanged();
    }
    /**
     * Makes every study's index equal its position in ordinalStudyList; it is needed after any
     * removal from that list. Every listed UID must have a map entry, or study is null below.
     */
    private void syncSelectableStudyIndex()
    {
        int index = 0;
    	for (String suid : ordinalStudyList)
        {
            SelectableStudy study = itsStudyList.get(suid);
            study.setIndex(index++);
        }
    }
    /**
     * Add the study to the List
     * @param theStudy
     * @param theStudyManager
     * @param theStudySelectedFlag
     * @param theStudyType
     * @return the added SelectableStudy
     */
    private SelectableStudy addStudy(String theSCPUID, DicomDirStudy theStudy, StudyManager theStudyManager, boolean theStudySelectedFlag, SelectableStudy.StudyType theStudyType)
    {
        // The index is the list size taken before the append below, so it equals the row this
        // study will occupy; the append must stay after this line.
        SelectableStudy aSelectableStudy = new SelectableStudy(theSCPUID, theStudy, theStudyManager, theStudySelectedFlag, theStudyType, ordinalStudyList.size());
        if(itsLogger.isDebugEnabled())
        {
	        itsLogger.debug("addStudy " + theStudy + " StudyManager " + theStudyManager);
        }
        // put replaces any earlier entry with the same UID.
        itsStudyList.put(theStudy.getStudyInstanceUID(), aSelectableStudy);
        ordinalStudyList.add(theStudy.getStudyInstanceUID());
        if(!theStudy.isLocalStudy())
        {
            // The status container is requested only for non-local studies; the returned value is
            // not kept.
            AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(theStudy.getStudyInstanceUID(), true, 0L);
        }
        return aSelectableStudy;
    }
    
    public void promoteSelectableStudy(SelectableStudy theSelectableStudy)
    {
        // Promote the study type.
    	theSelectableStudy.promoteStudyType();
        // Promotion forces selection directly on the study, without the availability check done in
        // setSelected.
        theSelectableStudy.setSelected(true);
        int aRowIndex = theSelectableStudy.getIndex();
        fireTableRowsUpdated(aRowIndex, aRowIndex);
    }

    /**
     * Select all prior.
     * @param theSelectedRows
     */
    public void selectAllPriors(int[] theSelectedRows, boolean theSelectionFlag)
    {
        // An empty array only logs a warning and changes nothing.
        if(theSelectedRows.length <= 0)
        {
        	itsLogger.warn("Study is not selected.");
            return;
        }

        for(int aSelectedRowIndex : theSelectedRows)
        {
            SelectableStudy aSelectedStudy = getValue(aSelectedRowIndex);
            if (aSelectedStudy != null)
            {
                for (SelectableStudy aStudy:itsStudyList.values())
                {
                    if (aSelectedStudy.isPrior(aStudy))
                    {
                    	String aStudyInstanceUID = aStudy.getDicomDirStudy().getStudyInstanceUID();
                    	
                    	// Deselecting drops the study from the remembered map, so a later
                    	// availability event will not reselect it.
                    	if(!theSelectionFlag && itsSelectedStudyMap.containsKey(aStudyInstanceUID))
                    	{
                    		itsSelectedStudyMap.remove(aStudyInstanceUID);
                    	}
                    	// A true flag takes effect only when the availability status allows
                    	// selection.
                    	setSelected(theSelectionFlag, aStudy);
                    	//Lets fire table value changed for particular selected cell.
                        fireTableCellUpdated(aStudy.getIndex(), ColumnIndex.CI_CHECKBOX.ordinal());
                    }
                }
            }
        }
    }

    /**
     * Get the SelectableStudy
     * @param theStudy the Study
     * @return the SelectableStudy
     */
    private SelectableStudy getSelectableStudy(DicomDirStudy theStudy)
    {
		// The lookup key is the UID of getStudyOrDerivedStudy().
		return getSelectableStudy(theStudy.getStudyOrDerivedStudy().getStudyInstanceUID());
    }

    /**
     * Get the SelectableStudy
     * @param theStudyInstanceUID the Study Instance UID
     * @return the SelectableStudy
     */
    public SelectableStudy getSelectableStudy(String theStudyInstanceUID)
    {
    	return itsStudyList.get(theStudyInstanceUID);
    }

    /**
     * Get the number of rows
     * @return the number of rows
     */
    @Override
    public int getRowCount()
    {
         // guard against NullPointerException
        if (ordinalStudyList == null) {
            // DefaultTableModel's constructor calls getRowCount before this class's fields are
            // assigned, so the list can still be null here. Rows come from ordinalStudyList, not
            // from the inherited data vector.
            return 0;
        } else {
            return ordinalStudyList.size();
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex)
    {
        // Only the checkbox column accepts values, and only Booleans. Since isCellEditable is
        // always false, this is reached through direct calls, not a table cell editor.
        if (theColumnIndex == ColumnIndex.CI_CHECKBOX.ordinal())
        {
            SelectableStudy aSelectableStudy = getValue(theRowIndex);
            if (aSelectableStudy != null)
            {
                if(theValue instanceof Boolean)
                {
                    setSelected((Boolean) theValue, aSelectableStudy);
                    fireTableCellUpdated(theRowIndex, theColumnIndex);
                }
            }
        }
    }

    /**
     * Returns null for an out-of-range row instead of throwing.
     */
    public SelectableStudy getValue(int theRowIndex)
    {
    	SelectableStudy aSelectableStudy = null;
    	if (ordinalStudyList != null && theRowIndex > -1 && theRowIndex < ordinalStudyList.size())
    	{
    		aSelectableStudy = itsStudyList.get(ordinalStudyList.elementAt(theRowIndex));
    	}
        return aSelectableStudy;
    }

    @Override
    public boolean isCellEditable(int theRowIndex, int theColumnIndex)
    {
        return false;
    }
    
    /**
     * This is not a TableModel method; only the checkbox column reports focusable.
     */
    public boolean isCellFocusable(int theRowIndex, int theColumnIndex)
    {
    	boolean doesIsComponentSelectable = false;

    	// Check whether the component is a check box.
    	if (theColumnIndex == ColumnIndex.CI_CHECKBOX.ordinal())
    	{
    		doesIsComponentSelectable = true;
    	}
    	
    	return doesIsComponentSelectable;
    }

    /**
     * The class returned here also selects the sort comparator in getComparator.
     */
    @Override
    public Class<?> getColumnClass(int theColumnIndex)
    {
        if (theColumnIndex == ColumnIndex.CI_CHECKBOX.ordinal())
        {
            return Boolean.class;
        }
        else if (theColumnIndex == ColumnIndex.CI_STUDY_AVAILABILITY.ordinal())
        {
            return Integer.class;
        }
        else if (theColumnIndex == ColumnIndex.CI_STUDY_DATE.ordinal())
        {
            return Date.class;
        }
        else if (theColumnIndex == ColumnIndex.CI_PATIENT_DOB.ordinal())
        {
            return Date.class;
        }
        else
        {
            return String.class;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(int theRow, int theColumn)
    {
        // Out-of-range rows log a warning and render as an empty string instead of throwing.
        if(theRow < 0)
        {
        	itsLogger.warn("Row index is less than zero. " + theRow);
       		return "";
        }
        if(theRow >= ordinalStudyList.size())
        {
        	itsLogger.warn("Row index is greater than list size. " + theRow);
       		return "";
        }
        SelectableStudy aSelectableStudy = itsStudyList.get(ordinalStudyList.elementAt(theRow));
        Study aStudy = aSelectableStudy.getDicomDirStudy().getStudyOrDerivedStudy();

		if (theColumn == ColumnIndex.CI_CHECKBOX.ordinal())
		{
			return aSelectableStudy.isSelected();
		}
		else if (theColumn == ColumnIndex.CI_PATIENT_NAME.ordinal())
        {
			StringBuffer name = new StringBuffer(aStudy.getPatientName().length()+2);
			
			// Studies that are neither a PCS match nor bold get a "+ " prefix. The others get
			// three spaces; the buffer's initial capacity is only a hint and grows as needed.
			if (!aSelectableStudy.getDicomDirStudy().isPcsMatch() && !aSelectableStudy.isBold())
			{
				name.append("+ ").append(aStudy.getPatientName());
			}
			else
			{
				name.append("   ").append(aStudy.getPatientName());
			}
			
			return name.toString();
        }
		else if (theColumn == ColumnIndex.CI_PATIENT_IPID.ordinal())
        {
			return aStudy.getPtIDIssuer();
        }
		else if (theColumn == ColumnIndex.CI_PATIENT_MRN.ordinal())
        {
			return aStudy.getPatientID();
        }
		else if (theColumn == ColumnIndex.CI_PATIENT_DOB.ordinal())
        {
			// Dates are parsed so the value type matches the Date column class and sorts with the
			// Date comparator.
			return DICOMDateTimeFormat.parse(aStudy.getPatientBirthDate());        	
        }
		else if(theColumn == ColumnIndex.CI_SEX.ordinal())
		{
		    return ClientDisplayUtils.getFormattedSex(aStudy.getPatientSex());
		}
		else if (theColumn == ColumnIndex.CI_ACCESSION_NUMBER.ordinal())
        {
			return aStudy.getAccessionNumber();
        }
		else if (theColumn == ColumnIndex.CI_MODALITY.ordinal())
        {
			return aStudy.getModality();
        }
		else if (theColumn == ColumnIndex.CI_STUDY_DATE.ordinal())
        {
			return DICOMDateTimeFormat.parse(aStudy.getStudyDate());
        }
		else if (theColumn == ColumnIndex.CI_STUDY_TIME.ordinal())
        {
			return UIUtilities.formatTime(aStudy.getStudyTime());
        }
		else if (theColumn == ColumnIndex.CI_STUDY_DESCRIPTION.ordinal())
        {
			return aStudy.getStudyDescription();
        }
		else if(theColumn == ColumnIndex.CI_STUDY_AVAILABILITY.ordinal())
		{
		    return aSelectableStudy.getDicomDirStudy().getAvailabilityStatus();
		}
		else
        {
			return "";
        }
    }

    
    public void selectAll(boolean theSelectionFlag)
    {
    	int aRowIndex = 0; 
    	for (SelectableStudy aSelectableStudy : itsStudyList.values())
		{
    		// Deselecting everything also forgets remembered studies, so availability changes will
    		// not reselect them.
    		if(!theSelectionFlag && itsSelectedStudyMap.size() > 0)
    		{
    			itsSelectedStudyMap.clear();
    		}
    		if (aSelectableStudy.isSelected() != theSelectionFlag)
			{
    			setSelected(theSelectionFlag, aSelectableStudy);
    			fireTableCellUpdated(aRowIndex, ColumnIndex.CI_CHECKBOX.ordinal());
			}
    		aRowIndex++;
		}    	
    }

    /**
     * Sets the selection of all priors of the given study.
     */
    public void selectAllPriors(SelectableStudy theSelectableStudy, boolean theSelectionFlag)
	{
    	int aRowIndex = 0; 
    	for (SelectableStudy aSelectableStudy : itsStudyList.values())
		{
    		if (theSelectableStudy.isPrior(aSelectableStudy) && aSelectableStudy.isSelected() != theSelectionFlag)
    		{
    			aSelectableStudy.setSelected(theSelectionFlag);
    			fireTableCellUpdated(aRowIndex, ColumnIndex.CI_CHECKBOX.ordinal());
    		}
    		aRowIndex++;
		}    	
	}

	/**
	 * This routine iterates through all of the studies and returns a StudyGroupList of  
	 * the SelectableStudies that are selected.
	 * @return the StudyGroupList
	 */
	public SelectableStudyGroupList getSeletedStudyGroupList()
    {
		SelectableStudyGroupList aSelectableStudyGroupList = new SelectableStudyGroupList();
		// Walking the ordinal list returns the selected studies in row order.
		for (String studyInstanceUID : ordinalStudyList)
		{
			SelectableStudy t = itsStudyList.get(studyInstanceUID);
			
			if (t != null && t.isSelected())
			{
				aSelectableStudyGroupList.add(t);
			}
		}
		return aSelectableStudyGroupList;
    }

    public void dispose()
    {
    	for (SelectableStudy aSelectableStudy : itsStudyList.values())
		{
    		aSelectableStudy.dispose();
		}    	
        
        itsStudyList.clear();
    	AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(studyAvailabilityStatusChangeListener); 
    }


    /**
     * When the Availability status changes, the new availability (from the AvailabilityManager)
     * is applied to the study. A selected study that can no longer be selected is deselected and
     * remembered, so that it is selected again once it becomes selectable.
     *
     */
    private class StudyAvailabilityStatusChangeListener implements AvailabilityStatusChangeListener
    {
        /*
         * (non-Javadoc)
         * @see com.torvodor.client.worklist.core.util.AvailabilityStatusChangeListener#handleAvailabilityStatusChangeEvent(com.torvodor.client.worklist.core.util.AvailabilityStatusChangeEvent)
         */
        @Override
        public void handleAvailabilityStatusChangeEvent(AvailabilityStatusChangeEvent theEvent)
        {
             //If there are no studies don't process this event.
            if(ordinalStudyList.size() == 0)
            {
                return;
             }
            // For each study named in the event, the new status is stored first. A selected study
            // that became unselectable is deselected and remembered. An unselected study that is
            // selectable again and was remembered is reselected and forgotten.
            for (SelectableStudy selectableStudy : itsStudyList.values()) {
                String studyIUID = selectableStudy.getDicomDirStudy().getStudyInstanceUID();
                if (theEvent.getUnmodifiableStatusMap().get(studyIUID) != null) {
                    // Each value in the event map is cast to AvailabilityStatusContainer; any
                    // other type throws ClassCastException.
                    selectableStudy.getDicomDirStudy().setAvailabilityStatus(
                            theEvent.getUnmodifiableStatusMap().get(studyIUID).getAvailabilityStatus());
                    boolean canSelect = DICOMDirDialog.canSelect(selectableStudy.getDicomDirStudy().getAvailabilityStatus());

                    boolean isSelected = selectableStudy.isSelected();
                    
                    if (isSelected) {
                        // If study state is not makes it so we can't use it then remove it.
                        if (!canSelect) {
                            selectableStudy.setSelected(canSelect);
                            // Remembered so the branch below can restore the selection.
                            itsSelectedStudyMap.put(studyIUID, selectableStudy);
                        }
                    }
                    //Now canSelect could be false for an invalid study or true again for the valid study
                    //now if the study was selected previous at that time it must have been in a valid state
                    //now, here during runtime its going onto the invalid state, so we will service its selected
                    //status again and finally restore its state as selected.
                    else if (canSelect && itsSelectedStudyMap.remove(studyIUID) != null) {
                        selectableStudy.setSelected(canSelect);
                    }
                    // Fires once per matching study, repainting the whole table each time.
                    StudyCheckBoxTableModel.this.fireTableDataChanged();
                 }
             }
            
           // The warning state is recomputed after every event, even when no study here was named
           // in it.
           showWarningMessage();
         }
    }

    /**
     * Returns a TableSorter
     * @param theTable the table to be sorted
     * @return the TableSorter
     */
    public RowSorter<StudyCheckBoxTableModel> getTableSorter(JTable theTable)
    {
        RowSorter<StudyCheckBoxTableModel> aTableSorter = new StudyRowSorter(this, theTable);
        return aTableSorter;
    }

    private void initComparator()
    {
    	itsComparatorFactory = new Hashtable<Class<?>, Comparator<?>>();
    	itsComparatorFactory.put(String.class, new StudyQueryResultTableModel.StringComparator());
    	itsComparatorFactory.put(Date.class, new StudyQueryResultTableModel.DateComparator());
    	itsComparatorFactory.put(Boolean.class, new StudyQueryResultTableModel.BooleanComparator());
    	itsComparatorFactory.put(Integer.class, new StudyQueryResultTableModel.IntegerComparator());
    }
 
    /**
     * Returns null for a column class without a registered comparator. Every class getColumnClass
     * returns (String, Date, Boolean, Integer) is registered in initComparator.
     */
    private Comparator<?> getComparator(int theColumn)
    {
    	Class<?> aColumnClass = getColumnClass(theColumn);
    	Comparator<?> aComparator = null;
    	if(itsComparatorFactory != null)
    	{
    		aComparator = itsComparatorFactory.get(aColumnClass);
    	}
    	return aComparator;
    }
    
    /**
     * Subclass of TableRowSorter which controls the sorting for the Study
     * List Table
     *
     */
    static class StudyRowSorter extends TableRowSorter<StudyCheckBoxTableModel>
    {
        /**
         * Constructor for the StudyRowSorter
         * @param theModel the StudyCheckBoxTableModel
         */
        private StudyRowSorter(StudyCheckBoxTableModel theModel, JTable theTable)
        {
            super(theModel);
            int aColumnCount = theModel.getColumnCount();
            for (int anIndex = 0; anIndex < aColumnCount; anIndex++)
			{
            		// Installs the comparator chosen by each column's class.
            		setComparator(anIndex, theModel.getComparator(anIndex));
			}
       }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isSortable(int theColumn)
        {
            // The checkbox column never sorts; every other column does.
            int aChecboxColumn = ColumnIndex.CI_CHECKBOX.ordinal();
            if(theColumn == aChecboxColumn)
            {
                return false;
            }
             return true;
        }
    }
    
    /**
     * Reports true when at least one study's status does not allow selection, stopping at the
     * first one. Nothing is reported when no listener is set.
     */
    private void showWarningMessage()
    {
    	boolean aFlag = false;
    	for(String aStudyInstanceUID : itsStudyList.keySet())
    	{
    		SelectableStudy aStudy = itsStudyList.get(aStudyInstanceUID);
    		boolean canSelect = DICOMDirDialog.canSelect(aStudy.getDicomDirStudy().getAvailabilityStatus());
    		if(!canSelect)
    		{
    			aFlag = true;
    			break;
    		}
    	}
    	if(itsStudySelectionChangeListener != null)
    	{
    		itsStudySelectionChangeListener.showWarningMessage(aFlag);
    	}
    }
    
    //not to select invalid study; only availability statuses 101 and -5 are selectable
    private void setSelected(boolean theSelectionFlag, SelectableStudy theStudy)
    {
    	// A false flag always deselects; a true flag selects only for the statuses listed above.
    	boolean canSelect = false;
    	if(theSelectionFlag)
    	{
    	    int theAvailabilityStatus = theStudy.getDicomDirStudy().getAvailabilityStatus();
    		if (theAvailabilityStatus == 101 ||
    				theAvailabilityStatus == -5)
    		{
        	    canSelect = true;
    		}
    	}
    	theStudy.setSelected(canSelect);
    }
    
    public void setStudySelectionListener(StudyCheckBoxTable.StudySelectionChangeListener theStudySelectionChangeListener)
    {
    	itsStudySelectionChangeListener = theStudySelectionChangeListener;
    }

	/**
	 * Order follows the Hashtable, not the rows, and each entry is getStudy(), not
	 * getStudyOrDerivedStudy().
	 */
	public List<Study> getStudyList() {
		Collection<SelectableStudy> values = itsStudyList.values();
		List<Study> listOfStudies = new ArrayList<Study>();		
		for(SelectableStudy aStudy : values) {
			listOfStudies.add(aStudy.getDicomDirStudy().getStudy());
		}
		return listOfStudies;
	}
}
