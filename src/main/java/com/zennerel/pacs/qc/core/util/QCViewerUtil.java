package com.zennerel.pacs.qc.core.util;

import com.torvodor.client.worklist.core.util.AvailabilityStatusClient;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.renderer.presentation.PresentationStateIdentifier;
import com.torvodor.study.model.BasicTextStructuredReport;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.SRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.QcImage;
import com.torvodor.viewer.remote.client.QcImageList;
import com.torvodor.viewer.remote.client.QcSeries;
import com.torvodor.viewer.remote.client.QcdicomTagsSummary;
import com.torvodor.viewer.remote.client.SeriesSummary;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.tree.DefaultQCTreeNode;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.workflow.LoadExamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * 
 * The helper classs defines all utilties which is being used in either one or 
 * more than one component in the QC module.
 *  
 * 
 */
public class QCViewerUtil {

    /** The <code>Logger</code> instance. */
    private static final Logger itsLogger = Logger.getLogger(QCViewerUtil.class);
    
    private static final String LIST_DELIMETER = ",";

    /**
     * Returns if images from series1 can be merged to images from series2
     * based on series' modalities.
     * @param theSourceSeriesModality 
     * @param theDestinationSeriesModality 
     * @return true if images from series1 can be merged to images from series2.
     */
    public static boolean canModalitiesBeMerged(String theSourceSeriesModality, String theDestinationSeriesModality) {
        if (theSourceSeriesModality.equalsIgnoreCase(theDestinationSeriesModality)) {
            return true;
        } else {
            // Compatible modalities are read from the server property
            // "Merge.QCMerge.ValidModality.<source>" as a comma-separated list. Entries are
            // trimmed and compared ignoring case, so a value of "B, c" for source "A" allows A
            // into B or C. The mapping is one-way; checkModalityCompatibility tries both
            // directions.
            String aCompatibleModalities = PreferenceManager.getInstance().getServerConfiguration()
                .getTorvodorServerProperty("Merge.QCMerge.ValidModality." + theSourceSeriesModality, "");

            if (!StringUtils.isNullOrEmpty(aCompatibleModalities)) {
                for (String aModalityString : aCompatibleModalities.split(",")) {
                    if (aModalityString.trim().equalsIgnoreCase(theDestinationSeriesModality)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }       

    /**
     *         
     * @param theImages The collection of images to be checked.
     * @param theStudyManager The <code>StudyManager</code> instance.
     * @return false if any of the images is the reference image of any CAD or KO.
     */
    public static boolean canProceedIfHasLinkedEntities(List<Image> theImages, StudyManager theStudyManager) {

        boolean canProceedIfLinksPresent = true;

        String aMessageString; 

        // The study presentation check runs first. When it matches, only its prompt is shown and
        // the CAD and key object checks are skipped, so the user answers at most one dialog.
        if (isPRPresent(theImages)) {

            aMessageString = "<html>The selected object(s) have an associated Study Presentation. <br/>" +
                    "Proceeding with this QC operation may render this Study Presentation unusable. <br/>" +
                    "Do you want to proceed?</html>";

            return promptForQC(aMessageString);

        } else if (isCADPresent(theImages) || isKOPresent(theImages, theStudyManager)) {

            aMessageString = "<html>The images selected are referenced by other objects. <br/>" +
            "Proceeding with the QC operation will break these references. <br/>" +
            "Do you want to proceed?</html>";


            return promptForQC(aMessageString);

        }
        return canProceedIfLinksPresent;
    }

    /**
     * Checks if the presentation state is used by the images or not
     * @param theImages
     * @param theStudyManager
     * @return true if none of the images has presentation state or user clicks on Yes
     */
    public static boolean canProceedIfHasPR(List<Image> theImages, StudyManager theStudyManager) {
        boolean canProceedIfPRPresent = true;
        String aMessageString; 
        if (isPRPresent(theImages)) {
            aMessageString = "<html>The selected object(s) have an associated Study Presentation. <br/>" +
                    "Proceeding with this QC operation may render this Study Presentation unusable. <br/>" +
                    "Do you want to proceed?</html>";
            return promptForQC(aMessageString);
        }

        return canProceedIfPRPresent;
    }

    private static boolean isKOPresent(List<Image> theImages, StudyManager theStudyManager) {
        // The key image manager is looked up from the first image's study only, so the list is
        // expected to be non-empty and to hold images of a single study.
        int aCount = theStudyManager.getKeyImageManager(theImages.get(0).getOwner().getStudyInstanceUID())
                .getImagesFrameCountInCollection(theImages);
        if (aCount > 0) { return true; } else { return false; }
    }

    private static boolean isStudyHasSP(String theStudyInstanceUID, StudyManager theStudyManager){
        StudyPresentationSteps aStudyPresentationList = theStudyManager.getStudyPresentationList(theStudyInstanceUID);
        if(aStudyPresentationList != null && (aStudyPresentationList.size() != 0))
        {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a study presentation is presetn for these images or not .
     * @param theStudyManager
     * @param theSourceEntity
     * @param theOperationType
     * @param theSelectedObjects
     * @return aWarningMessage
     */
    public static String getStudyPresentationWarning(StudyManager theStudyManager, Object theSourceEntity, 
            QCOperationConstants.QCOperationsType theOperationType, List<?> theSelectedObjects)
    {
        boolean isSPPresent = false;
        String anAccessionNumber = "";
        StringBuilder aWarningMessage = new StringBuilder();
        String aQCOperationText = "Unknown QC Operation";
        List<Image> anImageList = null;

        if (theSourceEntity instanceof Study) {

            Study aSourceStudy = ((Study)theSourceEntity);
            anAccessionNumber = aSourceStudy.getAccessionNumber();
            // For a study source, any study presentation in the study triggers the warning,
            // whatever it references.
            isSPPresent = isStudyHasSP(aSourceStudy.getStudyInstanceUID(), theStudyManager);
            aQCOperationText = "merging these studies.";

        } else if (theSourceEntity instanceof Series) {
            Series aSourceSeries = ((Series)theSourceEntity);
            anAccessionNumber = aSourceSeries.getOwner().getAccessionNumber();

            //if images are provided, then only use images to check for the presentation state
            if (theSelectedObjects != null) {
                // The selected objects are cast unchecked and are expected to be Series. When they
                // are given, the series' own image list is ignored.
                anImageList  = getSelectedImageList((List<Series>)theSelectedObjects);

            } else {
                anImageList = aSourceSeries.getImageList();
            }

            isSPPresent = isStudyPresentationPresent(theStudyManager, anImageList, aSourceSeries.getStudyInstanceUID());

            if (theOperationType == QCOperationConstants.QCOperationsType.MERGE) {
                aQCOperationText = "merging these series.";    
            } else if (theOperationType == QCOperationConstants.QCOperationsType.MOVE) {
                aQCOperationText = "moving these series.";
            } else if (theOperationType == QCOperationConstants.QCOperationsType.DELETED) {
                aQCOperationText = "deleting these series.";
            } else {
                itsLogger.warn("QC operation type doesn't match to set the message, QC operation type: "+ theOperationType);
            }
        }

        if (isSPPresent) {
            aWarningMessage.append("<html>");
            aWarningMessage.append("Study with accession number ");
            aWarningMessage.append(anAccessionNumber); 
            aWarningMessage.append(" contains a Study Presentation.");
            aWarningMessage.append("<br> This Study Presentation must be deleted before ");
            aWarningMessage.append(aQCOperationText);
            aWarningMessage.append("</br>");
            aWarningMessage.append("</html>");
        }
        // Returns an empty string when no study presentation is found or the source is neither a
        // Study nor a Series. A non-empty result is HTML ready for a dialog.
        return aWarningMessage.toString(); 
    }

    /**
     * checks whether the presentation states contains any of images (series)
     * or not .
     * @param theStudyManager
     * @param theImageList
     * @param theStudyInstanceUID
     * @return true if the presentation state exists 
     *          that is referencing any image in the image list 
     */
    private static boolean isStudyPresentationPresent(StudyManager theStudyManager, List<Image> theImageList, 
            String theStudyInstanceUID) {
        boolean isPRPresent = false;

        Vector<PresentationStateIdentifier> aPresentationStateIdentifierList =  null;
        try {

            StudyPresentationSteps studyPresentationList =
                theStudyManager.getStudyPresentationList(theStudyInstanceUID);

            if (studyPresentationList != null) {
                for (StudyPresentationStep aStudyPresentationStep : studyPresentationList.getStudyPresentationSteps()) {

                    aPresentationStateIdentifierList = 
                        PresentationStateIdentifier.getPresentationStateInfoFromImages(aStudyPresentationStep.getPRSeries().getNonImageInstanceList());
                    for (Image anImage : theImageList) {

                        for(PresentationStateIdentifier aPresentationStateIdentifier: aPresentationStateIdentifierList) {
                            // Only presentation states that reference one of the given images
                            // count, so a study presentation on other series of the same study
                            // gives no warning in the series branch.
                            if (aPresentationStateIdentifier.isApplicable(anImage.getOwner().getSeriesInstanceUID(), 
                                anImage.getOrigSOPInstanceUID())) {    

                                isPRPresent = true;

                                return isPRPresent;
                            }
                        }
                    }
                }
            }
        } catch (Exception anException) {

            itsLogger.error("Exception while reading the presentation" + anException.getMessage(), anException);
        }
        return isPRPresent;
    }

    /**
     * A closed dialog counts as No; only an explicit Yes returns true.
     */
    private static boolean promptForQC(String theWarnignMessage) {

        String aMessageString;
        aMessageString = theWarnignMessage;

        int aConfirmation = JOptionPane.showConfirmDialog(null, aMessageString,
                "Merge PACS Workstation", JOptionPane.YES_NO_OPTION);

        if (aConfirmation == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;    
        }
    }

    /**
     * Shows the confirmation dialog.
     * 
     * @return <code>true</code> if yes otherwise <code>false</code> in case of No/Cancel
     */
    public static boolean showConfirmDialog() {
        return promptForQC("Are you sure?");
    }

    /**
     * @param theImages
     * @return true if any of the images are the reference image of any CAD SR Document.
     */
    private static boolean isCADPresent(List<Image> theImages) {  
        boolean aCADExists = false;

        for (Image aImage : theImages) {
            // Any non-null reference counts, even an empty one.
            if (aImage.getMGCADSRReferences() != null) {
                aCADExists = true;
                break;
            }
        }  

        return aCADExists;
    }

    /**
     * @param theImages
     * @return true if any of the images are used by any presentation state  
     */
    private static boolean isPRPresent(List<Image> theImages) {  
        boolean isPRPresent = false;
        Vector<PresentationStateIdentifier> aPresentationStateIdentifierList = null;
        HashMap<String, Vector<PresentationStateIdentifier>> aStudyPSIMap = new HashMap<String, Vector<PresentationStateIdentifier>>();
        Study aStudy = null;
        try {
            l1:
                for (Image anImage : theImages) {

                    aStudy = anImage.getOwner().getOwner();
                    aPresentationStateIdentifierList = 
                        aStudyPSIMap.get(aStudy.getStudyInstanceUID());

                    if (aPresentationStateIdentifierList == null) {
                        aPresentationStateIdentifierList = PresentationStateIdentifier.getPresentationStateInfoFromStudy(aStudy);
                        aStudyPSIMap.put(aStudy.getStudyInstanceUID(), aPresentationStateIdentifierList);
                    }

                    for(PresentationStateIdentifier aPresentationStateIdentifier: aPresentationStateIdentifierList) {
                        // Matching here uses the server-independent SOP instance UID, while
                        // isStudyPresentationPresent matches on the original SOP instance UID.
                        if (!isPRPresent && aPresentationStateIdentifier.isApplicable(anImage.getOwner().getSeriesInstanceUID(), anImage.getServerIndependentSOPInstanceUID())) {
                            isPRPresent = true;
                            break l1;
                        }
                    }
                }
        } catch (Exception anException) {

            // Any failure while reading presentation states is logged and treated as "no
            // presentation state", which lets the operation go ahead without a prompt.
            itsLogger.error("Exception while reading the presentation" + anException.getMessage());
        }
        return isPRPresent;
    }


    /**
     * Converts a String list (comma separated) to a ArrayList
     * @param theValue textual list of values.
     * @return a ArrayList of Strings that are comma seperated in theValue
     */
    public static List<String> asList(String theValue) {
       // A null value gives an empty list. Otherwise the list is fixed-size and its entries are
       // not trimmed, so "a, b" yields "a" and " b".
       return (theValue==null)?new ArrayList<String>():Arrays.asList(theValue.split(LIST_DELIMETER));       
    }

    
    /**
     * This method is used to reload a study to be QCed again.
     * @param theStudyInstanceUID
     * @param theQCEditorWindowPanel
     * @return the reloaded study, or null if it could not be loaded
     */
    public static Study reloadStudyIfNeeded(String theStudyInstanceUID, QCEditorWindowPanel theQCEditorWindowPanel) {
        Study aStudy = null;
        
        StudyLocator aStudyLocator = theQCEditorWindowPanel.getStudyManager().getStudyLocator(theStudyInstanceUID);
                
        if(aStudyLocator != null) {
            // Returns null when the study has no locator or its study info cannot be loaded.
            StudyInfo aLoadStudyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false);
            
            if(aLoadStudyInfo != null) {
                aStudy = aLoadStudyInfo.getStudy(); 
            } 
        }
        
        return aStudy;
    }


    /**
     * Helper method to check both series modalities are matched or not.
     * @param theSourceSeries
     * @param theDestinationSeries
     * @return true if both modalities are same or found mapped modalities,
     *              otherwise false.
     */
    public static boolean checkModalityCompatibility(Series theSourceSeries, Series theDestinationSeries) {

        // Either direction is enough: if A lists B as compatible, the pair is accepted even when B
        // does not list A.
        if (QCViewerUtil.canModalitiesBeMerged(theSourceSeries.getModality(), theDestinationSeries.getModality())) {
            return true;
        } else if (QCViewerUtil.canModalitiesBeMerged(theDestinationSeries.getModality(), theSourceSeries.getModality())) {
            return true;
        }

        return false;
    }
    
    /**
     * messsage dialog showing Modality different
     */
    public static void showSeriesModalityNotMatchedAlert() {
        SynthDialog.showMessageDialogInEventThread("The selected series are from different modalities and cannot be merged.",
            0);

    }
    
    /**
     * This method is used to get the study info from server
     */
    public static StudyInfo getStudyInfo(StudyManager aStudyManager, String aStudyInstanceUID, String itsServerURL) {
        
        StudyInfo aStudyInfo = null;    
        try {
            // The authorization string is taken from the primary study's locator, whatever study
            // is being queried.
            ServerStudyInfoQuery remoteStudyClient  = new ServerStudyInfoQuery(itsServerURL, aStudyManager.getStudyLocator(
            aStudyManager.getPrimaryStudyUID()).getAuthorizationString(), aStudyInstanceUID,
            TorvodorApplicationDirectoryLocator.getImageCachePathFile(), true, true);
            // Any exception is swallowed and the method returns null.
            aStudyInfo = remoteStudyClient.execute();
            
        } catch (Exception e) {
        }
        return aStudyInfo;
    }
        
   /**
     * This method returns all the seleted series images as List
     * @param theSeriesList
     * @return SortableArrayList<Image>
     */
    public static List<Image> getSelectedImageList(List<Series> theSeriesList) {
        // A null series list gives an empty list; images keep series order.
        List<Image> anImageList =  new SortableArrayList<Image>();

        if (theSeriesList != null) {
            for (Series aSeries : theSeriesList) {                
                anImageList.addAll(aSeries.getImageList());
            }
        }
        return anImageList; 
    } 
    
    /**
     * This method is used to get the right study name
     * @param theStudy
     * @return QcdicomTagsSummary
     */
    public static QcdicomTagsSummary getClosedStudyInfo(Study theStudy) {
        
        QcdicomTagsSummary aDeletedStudyInfo = new QcdicomTagsSummary();
             
        String aPatientName;
        
        aDeletedStudyInfo.setStudyInstanceUID(theStudy.getStudyInstanceUID());
        // A null patient name becomes an empty string; the other fields are copied as they are.
        aDeletedStudyInfo.setPatientName((aPatientName = theStudy.getPatientName()) == null ? "" : aPatientName);        
        
        aDeletedStudyInfo.setPatientID(theStudy.getPatientID());
        aDeletedStudyInfo.setPatientIDIssuer(theStudy.getPtIDIssuer());
        aDeletedStudyInfo.setAccessionNumber(theStudy.getAccessionNumber());
        aDeletedStudyInfo.setStudyDate(theStudy.getStudyDate());
        aDeletedStudyInfo.setStudyTime(theStudy.getStudyTime());
        aDeletedStudyInfo.setStudyDescription(theStudy.getStudyDescription());
        aDeletedStudyInfo.setReadingPhysician(theStudy.getReferPhysician());
        aDeletedStudyInfo.setModality(theStudy.getModality());
        
        return aDeletedStudyInfo;
    }
    /**
     * This method is used to get the studys max series number.
     * @param theStudy
     * @return the series number from the series list of the Study.
     */
    public static long getMaxSeriesNumber(Study theStudy){
       
        // Starts at 1, so the result is never below 1, even for a study with no series. Series
        // numbers "3", " 12 " and "x" give 12; "x" is logged and skipped.
        long aMaxSeriesNumber = 1L; 
        
        for (Series aSeries : theStudy.getSeriesList()) {
           
            try {
                String aSeriesNumber = aSeries.getSeriesNumber(); 
                
                if(!StringUtils.isNullOrEmpty(aSeriesNumber)) {
                    long aTempSeriesNumber = Long.parseLong(aSeriesNumber.trim());
                   
                    if (aTempSeriesNumber > aMaxSeriesNumber) {
                        aMaxSeriesNumber = aTempSeriesNumber;   
                    }
                }
                
            } catch (NumberFormatException anException) {
               itsLogger.error("Error in parsing the series number :" + aSeries.getSeriesNumber(), anException);
            }
        }
       
        return aMaxSeriesNumber;
    }  
    
    /**
     * This method is used to get the study list
     * @param thePatientID
     * @param thePatientCode
     * @param theServerURL
     * @return TorvodorStudy[]
     */
    public static TorvodorStudy[] getTorvodorStudies(String thePatientID, String thePatientCode, String theServerURL){

        MultivariantSearchCriteria aMVSearchCriteria = 
            new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
        TorvodorStudy[] aTorvodorStudies = new TorvodorStudy[0];
        
        if(!StringUtils.isNullOrEmpty(thePatientID)){
             aMVSearchCriteria.setPatientID(thePatientID);
        }
        if(!StringUtils.isNullOrEmpty(thePatientCode)){
            aMVSearchCriteria.setPatientCode(thePatientCode);
        }
        
        @SuppressWarnings("unchecked")
        ArrayList aResultList = null;
        
        try {
            ServerPatientInfoQuery aQuery = new ServerPatientInfoQuery(theServerURL, null, aMVSearchCriteria, false);
         
            aResultList = aQuery.execute();  
            
            // Studies are returned only when exactly one patient matches; no match, several
            // matches or a failed query all give an empty array.
            if(aResultList != null && aResultList.size() == 1) {
               
                @SuppressWarnings("unchecked")
                ArrayList<PatientInfo> aPatientList = aResultList;
                
                for(PatientInfo patientInfo:aPatientList){
                    if(patientInfo != null){
                        aTorvodorStudies = patientInfo.getTorvodorStudies();
                    }
                }
            }
            
        } catch (Exception theException) {
            itsLogger.error("Error: While Searching" + theException.getMessage());
        }  
        
        return aTorvodorStudies;
    }
    
    /**
     * This method is used to update the primary study instance after patient info change.
     * @param theStudyToBeUpdated
     * @param thePCSPatient
     */    
    public static void updatePCSPatientInfo(Study theStudyToBeUpdated, ConsolidatedPatientInfo thePCSPatient) {
        // Nothing is changed unless both the study and the patient info are given; otherwise only
        // a warning is logged.
        if(theStudyToBeUpdated != null && thePCSPatient != null){
        //It will update the primary study with the demographic details of the patient.        
        theStudyToBeUpdated.getOwner().getPatient(true).setDisplayName(thePCSPatient.getDisplayName());
        theStudyToBeUpdated.setPatientSex(thePCSPatient.getSex());
        theStudyToBeUpdated.setPatientBirthDate(thePCSPatient.getDateOfBirth());
    }else
        
        itsLogger.warn("No details to update the Study instance with, one of the objects is null.");
    }
    /**
     * This method returns series modality string
     * @param theStudy
     * @return String
     */ 
    public static String getSeriesModalityString(Study theStudy){
        StringBuilder aBuilder = new StringBuilder();
        
        if(!theStudy.getSeriesModalities().isEmpty())
        {
            aBuilder.append(theStudy.getSeriesModalities().toString());
        }else
        {
           // Used only when the study has no series modalities loaded; the modalities are then
           // fetched from the server's series summaries.
           List<SeriesSummary> aSeriesSummaryList = DefaultQCTreeNode.getTorvodorSeriesSummary(ViewerApplication.getServerRootURL(), theStudy.getStudyInstanceUID());
           if (!aSeriesSummaryList.isEmpty())
           {
               // A LinkedHashSet drops duplicates and keeps first-seen order, so summaries CT, CT,
               // SR give "[CT, SR]".
               Set<String> aModalityList = new LinkedHashSet<String>();
               for (SeriesSummary aSeriesSummary : aSeriesSummaryList)
               {
                   aModalityList.add(aSeriesSummary.getModality());
               }
               aBuilder.append(aModalityList);
           }
        }
        
        // Returns an empty string when neither source yields a modality.
        return aBuilder.toString();      
    }    
    
    
    /**
     * when selected objects are of type QCEditorStudy
     * If Studies state is Read or After Read then it should be added to list
     * 
     * @param aSelectedListObjects
     * @param theEditorWindowPanel
     * @return List<QCEditorStudy>
     */
    public static List<QCEditorStudy> getStudyStateReadOrAfterReadStudies(List<QCEditorStudy> aSelectedListObjects, QCEditorWindowPanel theEditorWindowPanel) 
    {
        List<QCEditorStudy> aStudiesList = new ArrayList<QCEditorStudy>();
        for (QCEditorStudy aEditorStudy : aSelectedListObjects) 
        {
            String aStudyInstanceUID = aEditorStudy.getStudyInstanceUID();
            // Studies without a study instance UID are skipped; the selection order is kept.
            if (!StringUtils.isNullOrEmpty(aStudyInstanceUID)) {
                boolean isStudyReadorAfterRead = theEditorWindowPanel.isStudyStateReadOrAfterRead(aStudyInstanceUID);
                if (isStudyReadorAfterRead)  {
                    aStudiesList.add(aEditorStudy);
                }
            }
        }
        return  aStudiesList;
    }
    
    /**
     * Returns true if <code>theSeries</code> is a report SR Document series.
     * @param theSeriesInQues The <code>Series</code> instance.
     * @return true if <code>theSeries</code> is a report SR Document series.
     */
    public static boolean isReportSeries(Series theSeriesInQues) {

        if (theSeriesInQues == null || !(theSeriesInQues instanceof SRSeries)) {
            return false;
        }

        return isReportInstances(theSeriesInQues.getNonImageInstanceList());
    }
    /**
     * Helper functions to decide that list of instances is report or not
     * @param theImageInstanceList The <code>List</code> of <code>Instances</code> to take decision.
     * @return true for report.
     */
    public static boolean isReportInstances(List<DICOMInstance> theImageInstanceList) {
        if (theImageInstanceList != null) {
            for (DICOMInstance anInstance : theImageInstanceList) {

                if (!(anInstance instanceof BasicTextStructuredReport)) {
                    // Basic Text SR Storage SOP class
                    return anInstance.getSOPClassUID().equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.11");
                }
            }
        } else {
            return false;
        }
        return true;
    }
    
    
    /**
     * This method is used to initialize new verify QCStudy to be inserted into
     * QCEditorStudyTable.
     * @param theQCImageList
     * @return QCEditorStudy
     */
   public static QCEditorStudy initializeQCStudy(QcImageList theQCImageList) {

        if (theQCImageList != null && !theQCImageList.getQCImageList().isEmpty()) {
            // The study details and study instance UID come from the first image only; all images
            // are expected to belong to that one study.
            com.torvodor.viewer.remote.client.StudyInfo aServerStudyInfo = theQCImageList.getQCImageList().get(0).getOwner().getOwner().getStudyInfo();
            
            StudyInfo aStudyInfo = new StudyInfo();

            aStudyInfo.setPatient(getPatient(aServerStudyInfo));
            Study aStudytoBeInit = new Study(aStudyInfo);
            aStudyInfo.setStudy(aStudytoBeInit);
            initStudy(aStudytoBeInit, aServerStudyInfo);
            // Set after initStudy, so this UID replaces the one copied from the server study info.
            aStudytoBeInit.setStudyInstanceUID(theQCImageList.getQCImageList().get(0).getOwner().getOwner().getStudyInstanceUID());

            for (QcImage aQCImage : theQCImageList.getQCImageList()) {

                QcSeries aQCSeries = aQCImage.getOwner();

                // Series are created on first sight of their series instance UID and reused
                // afterwards, so images are grouped by series in the order they arrive.
                Series aSeries = aStudytoBeInit.getSeries(aQCSeries.getSeriesInstanceUID());

                if (aSeries == null) {
                    aSeries = getSeriesInstance(aQCSeries);
                    aStudytoBeInit.addSeries(aSeries);
                }
                // The series must already carry its date and time, because the image takes both
                // from it.
                DICOMInstance anImage = getImage(aQCImage, aSeries);
                aSeries.addDICOMInstance(anImage);
            }

            QCEditorStudy theQCStudytoInit = new QCEditorStudy(aStudytoBeInit);
            // Called only after the QCEditorStudy has been built from the study.
            aStudytoBeInit.freeInstance();
            theQCStudytoInit.setExternalStudy(true);

            return theQCStudytoInit;
        }
        itsLogger.error("Unable to build QCEditorStudy instance. Image lists is empty.");
        // Returns null when the list is null or empty.
        return null;
    }
    /**
     * This method initializes the study instance with the QC Image List received from 
     * Verify QC Remote Client Call. 
     * @param theStudytoBeInit
     * @param theServerStudyInfo
     */
    private static void initStudy(Study theStudytoBeInit, com.torvodor.viewer.remote.client.StudyInfo theServerStudyInfo) {
        theStudytoBeInit.setPatientName(theServerStudyInfo.getPatientName());
        theStudytoBeInit.setStudyDate(theServerStudyInfo.getStudyDate());
        theStudytoBeInit.setStudyTime(theServerStudyInfo.getStudyTime());
        theStudytoBeInit.setStudyInstanceUID(theServerStudyInfo.getStudyInstanceUid());
        theStudytoBeInit.setStudyDescription(theServerStudyInfo.getStudyDescription());
        theStudytoBeInit.setInstitution(theServerStudyInfo.getInstitution());
        theStudytoBeInit.setPatientSex(theServerStudyInfo.getPatientSex());
        theStudytoBeInit.setPatientAge(theServerStudyInfo.getPatientAge());
        theStudytoBeInit.setPatientID(theServerStudyInfo.getPatientId());
        theStudytoBeInit.setPatientBirthDate(theServerStudyInfo.getPatientDob());
        theStudytoBeInit.setModality(theServerStudyInfo.getModality());
        theStudytoBeInit.setAccessionNumber(theServerStudyInfo.getAccession());
        theStudytoBeInit.setTorvodorState(theServerStudyInfo.getTorvodorState());
        theStudytoBeInit.setStudyID(theServerStudyInfo.getId());
        theStudytoBeInit.setStationName(theServerStudyInfo.getStationName());
        theStudytoBeInit.setPatientBirthDate(theServerStudyInfo.getPatientDob());
    }

    /**
     * Helper methods to create Patient instance for external Study
     * @param theServerStudyInfo
     * @return Patient
     */
    private static Patient getPatient(com.torvodor.viewer.remote.client.StudyInfo theServerStudyInfo) {
        Patient aPatient = new Patient();
        aPatient.setDisplayName(theServerStudyInfo.getPatientName());
        aPatient.setNormPatientName(theServerStudyInfo.getNPatientName()); 
        aPatient.setPtIDIssuer(theServerStudyInfo.getPtIdIssuer());

        return aPatient;
    }
    /**
     * Helper methods to create DICOMInstance instance for external Study
     * @param theQCImage
     * @param theSeries
     * @return DICOMInstance
     */
    private static DICOMInstance getImage(QcImage theQCImage, Series theSeries) {
        DICOMInstance anInstance = DICOMInstanceFactory.createDICOMInstance(theQCImage.getSOPClassUID());

        anInstance.setSOPInstanceUID(theQCImage.getSOPInstanceUID());
        // The same UID is stored as both current and original SOP instance UID.
        anInstance.setOrigSOPInstanceUID(theQCImage.getSOPInstanceUID());

        //QcImage doesn't have dates, we take these dates from the series
        anInstance.setImageDate(theSeries.getSeriesDate());
        anInstance.setImageTime(theSeries.getSeriesTime());
        anInstance.setSOPClassUID(theQCImage.getSOPClassUID());

        anInstance.setDeviceName(theQCImage.getDeviceName());
        anInstance.setObjectFile(theQCImage.getObjectFile());

        return anInstance;
    }
    /**
     * Helper methods to create Series instance for external Study
     * @param theQCSeries
     * @return Series
     */
    private static Series getSeriesInstance(QcSeries theQCSeries) {

        Series aSeriestoBeInit = Series.getSeries(theQCSeries.getModality());
        aSeriestoBeInit.setSeriesTime(theQCSeries.getSeriesTime());
        aSeriestoBeInit.setSeriesDate(theQCSeries.getSeriesDate());
        aSeriestoBeInit.setSeriesInstanceUID(theQCSeries.getSeriesInstanceUID());

        return aSeriestoBeInit;
    }


    /**
     * This method is used to get avaialblity status of current study from server
     * 
     * @param theStudyinstanceUID
     * @return  int
     */
    public static int getAvailabilityStatus(String theStudyinstanceUID) {

        // -2 stays the result for any status code not mapped below
        int aAvailabilityStatus = -2;

        AvailabilityStatusClient.AvailabilityStatusContainer aAvailabilityStatusContainer = null;    
        // A null container also leaves the result at -2. Only the status values checked below are
        // passed through unchanged.
        aAvailabilityStatusContainer = AvailabilityStatusManager.getInstance().getAvailabilityStatusContainer(theStudyinstanceUID, true, 0L);

        if (aAvailabilityStatusContainer != null) {
            if (aAvailabilityStatusContainer.getAvailabilityStatus() == 101) 
            {
                aAvailabilityStatus = 101;
            } else if (aAvailabilityStatusContainer.getAvailabilityStatus() == -1) 
            {
                aAvailabilityStatus = -1;
            } else if (aAvailabilityStatusContainer.getAvailabilityStatus() == -4) 
            {
                aAvailabilityStatus = -4;
            } else if (aAvailabilityStatusContainer.getAvailabilityStatus() == -3) 
            {
                aAvailabilityStatus = -3;
            } else if (aAvailabilityStatusContainer.getAvailabilityStatus() == -5) 
            {
                aAvailabilityStatus = -5;
            }
        }
        return aAvailabilityStatus;
    }
 
    /**
     * This method is used to check if dicom achive is configured or not
     * @return true if dicom archive is configured
     *         otherwise false.
     */
    public static boolean isDICOMArchiveConfigured() {
        String anArchiveLib = PreferenceManager.getInstance().getServerConfiguration()
            .getTorvodorServerProperty("Archive.ArchiveLib", "");
        
        // The prefix check ignores case. The empty default means an unset property reports no
        // DICOM archive.
        return anArchiveLib.toUpperCase().startsWith("DICOM:") || anArchiveLib.toUpperCase().startsWith("HONEYCOMB");
    }
    
    /**
     * This method is used to check if uncompressed image is deleted for study
     * @param theStudy
     * @return true if study uncompressed image is deleted
     */
    public static boolean isUncompressedImagesDeleted(Study theStudy){
        
        // A null study counts as not deleted.
        if(theStudy == null)
       {
           return false;
       }
        return "DELETED_U".equalsIgnoreCase(theStudy.getTorvodorState());
    }
    /**
     * This method is used to check if study is online. If study is online then only QC should be allowed.
     * Online archive means uncompressed images are present on archive.
     * 
     * @param theStudy
     * @return boolean
     */
    public static boolean isOnlineStudy(Study theStudy){
       
          
        // A null study is never treated as online.
        if(theStudy == null)
        {
            return false;
        }
        
        // Both conditions are needed: the state must not be DELETED_C and the lossless status must
        // be set.
        return !"DELETED_C".equalsIgnoreCase(theStudy.getTorvodorState()) 
            && theStudy.getLosslessStatus() != null  ;
    }
    
    /**
     * This method is used to check if study is online. If study is online then only QC should be allowed.
     * Online archive means uncompressed images are present on archive.
     * 
     * @param theStudy
     * 
     * @return boolean
     */
    public static boolean isOnlineStudy(TorvodorStudy theStudy){
        
        if(theStudy == null)
        {
            return false;
        }
        
        // Unlike the Study overload, only the state is checked here.
        return !"DELETED_C".equalsIgnoreCase(theStudy.getTorvodorState());
       
    }
   
    /**
     * This method is used to check if study contains instances which are not supported. 
     * @param theStudy
     * @param theExcludeDICOMSOPClassUIDs
     * @return true if instance found 
     */
    public static boolean hasExcludedInstances(Study theStudy, String theExcludeDICOMSOPClassUIDs) {
        List<String> anExcludeDICOMSOPClassUIDsList = QCViewerUtil.asList(theExcludeDICOMSOPClassUIDs);
        if (theStudy != null) {
            for (Series aSeries : theStudy.getNonImageSeriesList()) {
                for (DICOMInstance anImage : aSeries.getNonImageInstanceList()) {
                    // Matching is exact on the untrimmed entries, and only non-image series are
                    // searched.
                    if (anExcludeDICOMSOPClassUIDsList.contains(anImage.getSOPClassUID())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
