/*
 * Backs the patient-level DICOM editor table for a Study. It takes its attribute list from the
 * patient level and its current values from the patient record fetched from the PDE web service,
 * not from a Series. The constructor runs in a fixed order: the base constructor builds the
 * columns and tag set, loadData fetches the record, bookkeeping keys are seeded into the
 * modification map, and only then does populateData build rows through the getValue override.
 * Editing is gated by the column block flag, the user's QC privileges and the non-editable tag
 * set.
 */
package com.zennerel.pacs.qc.dicom.editor;

import com.torvodor.dicom.QCDicomAttributes;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.PatientInfo;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.core.util.QCViewerDicomAttributes;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class DICOMEditorPatientModel extends AbstractQCDICOMEditorTableModel
{

    private static final long            serialVersionUID          = 182892430221874625L;

    /**
     * Patient databaseId tag.
     */
    public static final int PATIENT_DATABASE_ID = 123;

    /**
     * Signifies if any patient identifying tags were modified.
     */
    public static final int PATIENTIDENTIFIEDTAGSMODIFIED        = 124;
    
    /**
     * Signifies if patient with only order.
     */
    public static final int PATIENT_WITH_ONLY_ORDER        = 125;
    
    /**
     * If true no transformation of links is necessary.
     */
    public static final int KEEPLINKSTOORDERANDREPORT = 126;
    
    public static final int ORIG_PATIENT_ID = 127;
    
    public static final int ORIG_PT_ID_ISSUER = 128;
    
    public static final int ORIG_PATIENT_NAME  = 129;


    private Study itsStudy;
    
    private boolean itsColumnBlockFlag = false;
    
    private String itsServerURL;
    
    /**
     * Static, so the first fetched value is cached for the class and reused by every later
     * instance, whatever server URL that instance holds.
     */
    private static String itsDefaultIPID;
    
    private static final Logger          itsLogger = Logger
                                            .getLogger(DICOMEditorPatientModel.class);

    private ConsolidatedPatientInfo itsConsildatedPatientInfo;
   
    /**
     * Will create an instance and will initailize the table model as per he
     * study.
     * 
     * @param theStudy Study whose patient data needs to be viewed/edited
     * @param theServerURL, Server URL to get the PDE Client.
     */
    public DICOMEditorPatientModel(Study theStudy, String theServerURL)
    {
        // A Study is not a Series, so the base class leaves itsSeries null and seeds no series
        // entries.
        super(theStudy);

        itsStudy = theStudy;
        itsServerURL = theServerURL;
        // Must come before populateData, because getValue reads the fetched record; a fetch
        // failure throws out of the constructor.
        loadData();
        itsDicomModificationSet.put(PATIENT_DATABASE_ID, itsConsildatedPatientInfo.getID());  
    
        itsDicomModificationSet.put(2097165, theStudy.getStudyInstanceUID());
        itsDicomModificationSet.put(ORIG_PATIENT_ID, theStudy.getPatientID());
        itsDicomModificationSet.put(ORIG_PT_ID_ISSUER, theStudy.getPtIDIssuer());
        itsDicomModificationSet.put(ORIG_PATIENT_NAME, theStudy.getPatientName());

        populateData();
    }


    /**
     * Replaces the base lookup entirely: the issuer comes from the Study, the other listed tags
     * from the fetched record, and any other tag yields null, which populateData stores as both
     * old and new value.
     */
    protected String getValue(int theTag){
        switch (theTag)
        {
            case (1048592):
                return itsConsildatedPatientInfo.getPatientName();
            case (1048609): // 0010,0021 Patient Id Issuer
                return itsStudy.getPtIDIssuer();
            case (1048608): // 0010, 0020 Patient Id
                return itsConsildatedPatientInfo.getPatientID();
            case (1048624):
                return itsConsildatedPatientInfo.getDateOfBirth();
            case (1048640):
                return itsConsildatedPatientInfo.getSex();
            default: 
                return null;
        }
    }
   
    
    private void loadData()
    {
        try
        {
            PDEServiceClient itsClient = WebServiceClientCache.getInstance().getPDEServiceClient(itsServerURL);
            PatientInfo t = itsClient.getPatientByPatientId(itsStudy.getStudyInstanceUID(), itsStudy.getPatientID(), itsStudy.getPtIDIssuer());
            itsConsildatedPatientInfo = new ConsolidatedPatientInfo(t.getPatientName(), t.getPatientDob(),
                                                                    t.getId(), t.getPtIdIssuer(),t.getPatientId(),
                                                                    t.getPatientName(), t.getPatientSex(), 
                                                                    t.getCreationDate(), t.isConsolidationRequired());
            // Stored on the owner's patient so that getPIConsolidationModifications can read its
            // consolidation flag later.
            itsStudy.getOwner().getPatient(true).setConsolidatedPatientInfo(itsConsildatedPatientInfo);
        } catch (Exception theException)
        {
            itsLogger.error(theException.getMessage(), theException);
            // Wraps any failure, including a null record, so construction stops instead of leaving
            // itsConsildatedPatientInfo null.
            throw new IllegalStateException("Unable to load patient information for the study", theException);
        }
    }
    
    /**
     * Returns true if the cell at row and column is editable.
     */
    public boolean isCellEditable(int theRowIndex, int theColumnIndex)
    {
        boolean isEditable = false;
        if (itsColumnBlockFlag == false)
        {
            if (theColumnIndex == NEW_DICOM_VALUE_COLUMNINDEX
                            && (itsUserHasAdvancedQcOperationPriv || itsUserHasQcOperationPriv))
            {
                DicomDataElement aDicomData = itsTableData.get(theRowIndex);
                int aTag = aDicomData.getTag();
                 // Either QC privilege is enough; only tags in the non-editable set are withheld.
                 isEditable = ! itsNonEditableDicomTags.contains(aTag);
            }
        }
        return isEditable;
    }

    /**
     * Set the flag to true to block editing of the table.
     * 
     * @param theColumnBlockFlag
     */
    public void setColumnBlock(boolean theColumnBlockFlag)
    {
        itsColumnBlockFlag = theColumnBlockFlag;
    }

    protected LinkedList<QCDicomAttributes.AttributeDefinition> getAttributeDefinitions()
    {
        return QCViewerDicomAttributes.getInstance().getAttributeDefinitionsForLevel(
                                        QCDicomAttributes.AttributeLevel.PATIENT, true);
    }
    
    /**
     * Overrides the base version, which reads itsSeries, left null for a Study; setValueAt uses
     * this when the issuer cell is cleared.
     */
    protected String getDefaultIPID() {
        if (itsDefaultIPID == null)
            itsDefaultIPID = QCRequestManager.getDefaultIPID(itsServerURL);
        return itsDefaultIPID;
    }
    
    public Map<Integer, String> getPIConsolidationModifications()
    {
        // Checks the record's consolidation flag rather than the modification marker, and returns
        // every entry, including the seeded bookkeeping keys, as a read-only live view.
        if(itsStudy.getOwner().getPatient(true).getConsolidatedPatientInfo().isConsolidationRequired()){   
            itsDicomModificationSet.remove(MODIFICATIONLEVEL);
            return Collections.unmodifiableMap(itsDicomModificationSet);
        }
        else
        {
            return null;
        }
    }
}
