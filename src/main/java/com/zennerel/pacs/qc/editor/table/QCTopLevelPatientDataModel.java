/*
 * Serves a table model for the top-level QC editor with one row per patient, each row wrapping a
 * QCPatientSummary built from a Patient. Selection state lives on the summaries, and the selection
 * methods flip it and then fire a table-changed event so the view repaints. getValueAt finds the
 * column by name through getTableColumnMetaData, prefers consolidated patient info over study
 * fields, and hands other columns to the superclass. Per-study child models are built on demand
 * and cached by study instance UID. The three prior-study lists given to the constructor are held
 * by reference and updated in place by replaceQCEditorStudy.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.QCTablePreference;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ThumbnailChangeEvent;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.zennerel.pacs.services.PreferenceDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class QCTopLevelPatientDataModel extends AbstractQCTableDataModel
{

    private static final Logger itsLogger         = Logger.getLogger(QCTopLevelPatientDataModel.class);

    private static final long serialVersionUID    = 1L;

    /**
     * Row indexes map directly to positions in this list, which is filled only in the constructor,
     * in the order of the given patient list.
     */
    private List<QCPatientSummary>              itsData;
    /**
     * Cache of child models, keyed by the UID string exactly as the caller passed it, while the
     * search against summaries ignores case.
     */
    private HashMap<String, QCPatientStudyDataModel> itsStudyModelMap = new HashMap<String, QCPatientStudyDataModel>();
    /**
     * Configuration flag. While true the model shows no rows.
     */
    private boolean                           itsConfigFlag       = false;

    /**
     * Stores QC Editor Study list from PCS query.
     */
    private List<QCEditorStudy>               pcsStudyList;

    /**
     * Stores QC Editor Study list from MPI query.
     */
    private List<Vector<QCEditorStudy>>               mpiStudyList;
    /**
     * Stores QC Editor Study list from Study Pairing.
     */
    private List<Vector<QCEditorStudy>>               spStudyList;

    /**
     * Label shown for the patient hierarchy level
     * */
    private static final String PATIENT_INFORMATION_LABEL = "Patient Information";
    /**
     * Constructs a new QCTopLevelPatientDataModel for tabular display
     */
    public QCTopLevelPatientDataModel(List<Patient> thePatientList, List<QCEditorStudy> pcsPriorStudyList, List<Vector<QCEditorStudy>> spPriorStudyList, List<Vector<QCEditorStudy>> mpiPriorStudyList)
    {
        //Please be aware that , this class considers the patients list and not the corresponding list of current study
        itsData = new ArrayList<QCPatientSummary>(thePatientList.size());

        for (final Patient aPatient : thePatientList)
        {
            // itsConfigFlag is still false here, so every summary receives true as its second
            // argument.
            itsData.add(new QCPatientSummary(aPatient, !itsConfigFlag));
        }
        // The lists are stored without copying, so replaceQCEditorStudy changes the caller's lists
        // and the caller's changes show up here.
        pcsStudyList = pcsPriorStudyList;
        mpiStudyList = mpiPriorStudyList;
        spStudyList = spPriorStudyList;
    }

    /**
     * Synchronized so two callers cannot build and cache separate models for the same UID at once.
     * Returns null when no row's study has that UID.
     */
    public synchronized QCPatientStudyDataModel getPatientStudyDataModel(final String theStudyInsUID)
    {
        //Cached QCPatientDataModel already exists get it from cache
        QCPatientStudyDataModel aQCPatientDataModel = itsStudyModelMap.get(theStudyInsUID);

        if (aQCPatientDataModel == null)
        {
            // The loop does not stop at a match, so if several rows share the UID, the last one's
            // model ends up cached and returned.
            for (QCPatientSummary aQcPatientSummary : itsData)
            {
                if (theStudyInsUID.equalsIgnoreCase(aQcPatientSummary.getStudyInstanceUID()))
                {
                    // Each child model is built over a one-element list holding just this row's
                    // study.
                    List<QCEditorStudy> aStudyList = new ArrayList<QCEditorStudy>();
                    aStudyList.add(aQcPatientSummary.getQCEditorStudy());
                    aQCPatientDataModel = new QCPatientStudyDataModel(aStudyList);
                    itsStudyModelMap.put(theStudyInsUID, aQCPatientDataModel);
                }
            }

        }
        return aQCPatientDataModel;
    }

    /**
     * @see AbstractQCTableDataModel#getTableColumnMetaData()
     */
    @SuppressWarnings ("unchecked")
    protected Vector<TableColumnMetaData> getTableColumnMetaData()
    {
        //For 2 level qc editor thumbnail column and modality column will be removed
        if (itsColumnMetaData == null || itsColumnMetaData.size() == 0)
        {
            // Metadata is rebuilt only when it is absent or empty, so the removals below happen
            // once per rebuild.
            itsColumnMetaData = getDefaultTableColumnModel();

            // The loop walks a clone because removing from the vector it indexes would shift later
            // elements down and skip the one after each removal.
            Vector<TableColumnMetaData> clone = (Vector<TableColumnMetaData>) itsColumnMetaData.clone();

            for (int anIndex = 0; anIndex < clone.size(); anIndex++)
            {
                final TableColumnMetaData tableColumnMetaData = clone.get(anIndex);

                if ("Modality".equals(tableColumnMetaData.getColumnName()) || "Thumbnail".equals(tableColumnMetaData.getColumnName()))
                {
                    itsColumnMetaData.remove(tableColumnMetaData);
                }
            }
        }

        return itsColumnMetaData;
    }

    public int getRowCount()
    {
        // While the configuration flag is set, the table reports no rows even though itsData still
        // holds every patient.
        return (!itsConfigFlag)? itsData.size() : 0;
    }

    /**
     * @pre theRow >= 0 && theRow < getRowCount()
     *
     * @see javax.swing.table.TableModel#getValueAt(int,int)
     */
    public Object getValueAt(final int theRow, final int theCol)
    {
        Object aReturnValue = null;
        QCPatientSummary aSummary = null;
        try {
            // An out-of-range row is logged and yields null instead of an exception, for example
            // when a sorted view's row index was converted to a stale model index.
            aSummary = itsData.get(theRow);
        } catch (IndexOutOfBoundsException anException) {
            itsLogger.error("Invalid row index:" + theRow + ". Possible error when converting the Row index to model.");
            return null;
        }
        final Study aStudy = aSummary.getStudy();
        // Consolidated info may be null; each column branch below then falls back to the matching
        // field on the study.
        ConsolidatedPatientInfo consolidatedInfo = aStudy.getOwner().getPatient(true).getConsolidatedPatientInfo();
        // Columns are resolved by name, so the index refers to the metadata after Modality and
        // Thumbnail have been removed.
        final String aColumn = getTableColumnMetaData().get(theCol).getColumnName();

        try
        {
            //Get the requested data element and convert the format if necessary
            if ("Select".equalsIgnoreCase(aColumn))
            {
                aReturnValue = (aSummary.getDataSelection());
            }
            else if ("Patient Name".equalsIgnoreCase(aColumn))
            {
                if(consolidatedInfo != null){
                    aReturnValue = consolidatedInfo.getPatientName();
                } else {
                    aReturnValue = aStudy.getPatientName();
                }
            }
            else if ("DOB".equalsIgnoreCase(aColumn))
            {
                // A new formatter is built on every call because SimpleDateFormat is not
                // thread-safe. A stored value such as 19800315 parses to a Date for 15 March 1980.
                // A null or empty value leaves the result null.
                final SimpleDateFormat aDateFormatter = new SimpleDateFormat("yyyyMMdd");
                String aPatientBirthDate = null;
                if(consolidatedInfo != null){
                    aPatientBirthDate = consolidatedInfo.getDateOfBirth();
                } else {
                    aPatientBirthDate = aStudy.getPatientBirthDate();
                }
                if(!StringUtils.isNullOrEmpty(aPatientBirthDate))
                    aReturnValue = aDateFormatter.parse(aPatientBirthDate);
            }
            else if (ClientDisplayUtils.getLabel("Management.Patient.Sex").equalsIgnoreCase(aColumn))
            {
                if(consolidatedInfo != null){
                    aReturnValue = ClientDisplayUtils.getFormattedSex(consolidatedInfo.getSex());
                } else {
                    aReturnValue = ClientDisplayUtils.getFormattedSex(aStudy.getPatientSex());
                }
            } else if ("Master IPID".equalsIgnoreCase(aColumn))
            {
                if(consolidatedInfo != null){
                    aReturnValue = consolidatedInfo.getMasterIPID();
                }
                // Falls back to the owner's patient when consolidated info is missing or has no
                // master IPID, as in the preload case.
                if(aReturnValue == null && aStudy.getOwner() != null && aStudy.getOwner().getPatient() != null) { // for preload
                    aReturnValue = aStudy.getOwner().getPatient().getMasterIPID();
                }
            } else if (QCAttributeColumnConst.MASTER_PID_COLUMN.equalsIgnoreCase(aColumn))
            {
                if(consolidatedInfo != null){
                    aReturnValue = consolidatedInfo.getMasterPID();
                }
                if(aReturnValue == null && aStudy.getOwner() != null && aStudy.getOwner().getPatient() != null) { // for preload
                    aReturnValue = aStudy.getOwner().getPatient().getMasterPID();
                }
            } else {
                // Unmatched columns are handed to the superclass by index, not by name.
                aReturnValue = super.getCommonValue(aStudy, theCol);
            }
        }
        catch (ParseException anException)
        {
            // A birth date that does not parse is logged, and the cell shows null.
            itsLogger.error(anException.getMessage(), anException);
        }
        return aReturnValue;
    }

    /**
     * @pre theRow >= 0 && theRow < getRowCount()
     */
    public void selectOnlyRowAt(final int theRow, boolean theMultiRowSelectionFlag)
    {
    	// For a single selection every other row is cleared first; with the multi-select flag,
    	// earlier selections are kept.
    	if ( !theMultiRowSelectionFlag ){
    		unselectAllRows();
    	}
        // A single event is fired after the flag is set so the view repaints once with the final
        // state.
        itsData.get(theRow).setDataSelection(true);
        fireTableDataChanged();
    }

    public int getSelectedItemsCount()
    {
        int aCount = 0;
        for (QCPatientSummary aSummary : itsData)
        {
            if (aSummary.getDataSelection())
            {
                ++aCount;
            }
        }
        return aCount;
    }

    /**
     * Returns the patients of the selected rows
     */
    public List<?> getSelectedObject()
    {
        // Patients are returned in row order, one per selected row.
        List<Patient> aSelectedList = new ArrayList<Patient>();
        for (QCPatientSummary aSummary : itsData)
        {
            if (aSummary.getDataSelection())
            {
                aSelectedList.add(aSummary.getPatient());
            }
        }
        return aSelectedList;
    }

    /**
     * Nothing to release for this model
     *
     */
    public void dispose()
    {

    }

    /**
     * The Thumbnail column is removed from this model's metadata, so thumbnail events are ignored.
     */
    @Override
    public void thumbnailChanged(ThumbnailManager theManager, ThumbnailChangeEvent theChangeEvent) {

    }

    @Override
    public void requestThumbnails(ThumbnailManager theThumbnailManager) {

    }

    @Override
    public Object getRowAt(int theRowAtPoint) {
        QCPatientSummary aQCStudySummary = null;
        if (itsData != null)
        {
            // Bounds-checked, so an out-of-range point returns null; isRowSelected has no such
            // check and throws instead.
            if (theRowAtPoint > -1 && theRowAtPoint < itsData.size())
            {
                aQCStudySummary = itsData.get(theRowAtPoint);
            }
        }
        return aQCStudySummary;
    }

    public QCTablePreference getTablePreferences()
    {
        String aModality;
        QCTablePreference aQCTablePreference = null;
        if(itsData.size()>0)
        {
            // The first row's study modality picks the preference, together with the fixed table
            // type "qcPA". With no rows the result is null.
            aModality = (itsData.get(0)).getStudy().getModality();
             aQCTablePreference = PreferenceManager.getInstance().getQCTableColumnPreferences("qcPA", aModality);
        }
       
        return aQCTablePreference;
    }

    /** gets the table preference from the given template settings based on key.
     */
    public QCTablePreference getTablePreferences(HashMap<String, PreferenceDto> mTemplateSettings)
    {
        String aModality;
        QCTablePreference aQCTablePreference = null;
        if(itsData.size()>0)
        {
            String aQCTableType = "qcPA";
            // The modality here comes through the row's QC editor study rather than through
            // getStudy() as in the no-argument version.
            aModality = (itsData.get(0)).getQCEditorStudy().getStudy().getModality();
            // The key combines table type and modality. If the templates are null, lack the key,
            // hold an empty value, or parsing throws, the result stays null.
            final String key = QCTablePreference.getKeyString(aQCTableType,aModality);

            if((mTemplateSettings!= null)&&(mTemplateSettings.containsKey(key)))
            {
                final String value = mTemplateSettings.get(key).getValue();
                if(!StringUtils.isNullOrEmpty(value))
                {
                    try
                    {
                        aQCTablePreference = QCTablePreference.getDefaultQCColumnData(aQCTableType, aModality, value);
                    }
                    catch (Exception e)
                    {
                         itsLogger.error("Error in getting the QC Preference",e);
                    }
                }
            }
        }
        else
        {
            // This branch runs only when there are no rows, and in that case the no-argument
            // version also returns null.
            aQCTablePreference = getTablePreferences();
        }
       
        return aQCTablePreference;
    }

    /**
     * All rows are set first and one event is fired at the end, not one event per row.
     */
    @Override
    protected void applySelectionForAllRows(boolean theSelection)
    {
        for (QCPatientSummary aSummary : itsData)
        {
            aSummary.setDataSelection(theSelection);
        }
        fireTableDataChanged();
    }

    public boolean isRowSelected(int theRow)
    {
        // No bounds check: an invalid row throws IndexOutOfBoundsException.
        return (((itsData.get(theRow)).getDataSelection()));
    }


    public void setValueAt(Object aValue, int row, int column) {
        if(getTableColumnMetaData().get(column).getColumnName().equalsIgnoreCase("Select"))
        {
            // The passed value is ignored and the flag is toggled, so a click on a selected row's
            // checkbox turns true into false. Columns other than Select are not editable here.
            itsData.get(row).setDataSelection(((itsData.get(row)).getDataSelection())?false:true);
            fireTableDataChanged();
        }
    }

    /**
     * Replace the matching Study in PCS Study list, SP Study List and MPI Study List
     *
     * @param aQCStudy Replacing study
     */
    public void replaceQCEditorStudy(QCEditorStudy aQCStudy)
    {
        // Nothing is replaced while the configuration flag is set, or when the study or its UID is
        // missing.
        if(itsConfigFlag || aQCStudy == null)
            return;

        String qcStudyUid = aQCStudy.getStudyInstanceUID();

        if (StringUtils.isNullOrEmpty(qcStudyUid))
            return;

        Iterator<QCEditorStudy> anIterator = null;
        //update pcs list
        if (pcsStudyList != null && !pcsStudyList.isEmpty())
        {
            // i tracks the current element's position so the replacement goes back into the same
            // slot; null entries are skipped but still counted.
            int i=0;
            for(anIterator = pcsStudyList.iterator(); anIterator.hasNext(); )
            {
                final QCEditorStudy aNext = anIterator.next();
                if(aNext != null)
                {
                    if(aNext.getStudyInstanceUID().equalsIgnoreCase(qcStudyUid))
                    {
                        // The iterator removes the old entry, and the loop breaks right after the
                        // list-level add because further iteration would throw
                        // ConcurrentModificationException.
                        anIterator.remove();
                        pcsStudyList.add(i, aQCStudy);
                        break;
                    }
                }
                i++;
            }
        }

        if(spStudyList != null)
        {
            // Only the first matching entry across all pairing vectors is replaced; found stops
            // both the inner and the outer loops.
            boolean found=false;
            for (int i=0;i < spStudyList.size(); i++)
            {
                Vector<QCEditorStudy> studies = spStudyList.get(i);
                
                int j=0;
                for(anIterator = studies.iterator(); anIterator.hasNext(); )
                {
                    final QCEditorStudy aNext = anIterator.next();
                    
                    if(aNext != null)
                    {
                        if(aNext.getStudyInstanceUID().equalsIgnoreCase(qcStudyUid))
                        {
                            anIterator.remove();
                            studies.add(j, aQCStudy);
                            found=true;
                            break;
                        }
                    }
                    j++;
                }
                if(found)
                    break;
            }
        }

        // Same first-match, same-position replacement as the pairing lists, applied to the MPI
        // vectors.
        if(mpiStudyList != null)
        {
            boolean found=false;
            for (int i=0;i < mpiStudyList.size(); i++)
            {
                Vector<QCEditorStudy> studies = mpiStudyList.get(i);
                
                int j=0;
                for(anIterator = studies.iterator(); anIterator.hasNext(); )
                {
                    final QCEditorStudy aNext = anIterator.next();
                    
                    if(aNext != null)
                    {
                        if(aNext.getStudyInstanceUID().equalsIgnoreCase(qcStudyUid))
                        {
                            anIterator.remove();
                            studies.add(j, aQCStudy);
                            found=true;
                            break;
                        }
                    }
                    j++;
                }
                if(found)
                    break;
            }

        }
    }

    public Study getRespectiveStudy(int row){
        // Returns null for every row in this model.
        return null;
    }

    public void setSelection(int row, boolean selection){
        // Unlike selectOnlyRowAt, no table event is fired, so the caller must refresh the view.
        itsData.get(row).setDataSelection(selection);
    }

    @Override
    public void setSelected(Object[] rowData) {
        // Patient entries select each row with the same ID, and anything else is logged and
        // skipped. Existing selections are not cleared, and no event is fired.
        for(Object o : rowData){
            if(o instanceof Patient){
                for(QCPatientSummary patient : itsData){
                    if(patient.getPatient().getID()==((Patient)o).getID()){
                        patient.setDataSelection(true);
                    }
                }
            } else {
                itsLogger.error("passed in data is not Patient Type. The selection may not be set correctly.");
            }
        }
    }


    /**
     * Gets modality for this data model
     *
     */
    public String getModality()
    {
        String modality = null;

        // Returns null when there are no rows or when the first row lacks a QC editor study or its
        // study.
        if(itsData.size()>0 && itsData.get(0) != null)
        {
            final QCEditorStudy qcEditorStudy = itsData.get(0).getQCEditorStudy();
            if(qcEditorStudy != null && qcEditorStudy.getStudy() != null)
                modality = qcEditorStudy.getStudy().getModality();
        }

        return modality;
    }

    /**
     * Returns label for hierarchy
     *
     */
    public String getDisplayObjectlevelLabel()
    {
        return PATIENT_INFORMATION_LABEL;
    }

    /**
     * Gets last selected item row
     *
     */
    public int getLastSelectedRow()
    {
        int aCount = itsData.size();

        // Scans from the end, so the highest selected index wins. For example, with rows 1 and 3
        // selected it returns 3, and with none selected it returns -1.
        for (int anIndex = aCount-1; anIndex >= 0; anIndex-- )
        {
            QCPatientSummary aSummary = itsData.get(anIndex);
            if(aSummary.getDataSelection())
                return anIndex;
        }

        return -1;
    }

}
