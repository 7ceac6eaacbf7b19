/*
 * Opens the worklist association dialog for a study, or adds and removes a study on a teaching
 * worklist directly. The no-argument execute path takes its study from a constructor synopsis or
 * from the window, then opens the dialog with that study's locator. The string-based execute path
 * loads the study by UID through LoadExamUtils, falling back to QCRequestManager. With no UID it
 * asks the order query service by patient and accession instead, and it frees loaded study records
 * in its finally block. executeQuickAddRemove compares the default teaching worklist preference
 * with the source worklist and calls the worklist management service to associate or remove the
 * study.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.synth.ui.StudyWorklistAssociationDialog;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.workflow.LoadExamUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class AssociateWorklist extends StudyWindowCommandAdapter
{
    /**
     * These identifier copies are overwritten by every run of execute(Object), so after a run they
     * describe the last study shown, not only the constructor's study.
     */
    private String itsPatientID;
    private String itsPtIdIssuer;
    private String itsAccessionNo;
    private String itsStudyInstanceUID;
    /**
     * This stays null with the no-argument constructor, which makes execute(Object) fall back to
     * the window's current study.
     */
    private StudySynopsis itsStudy;
    
    private static Logger itsLogger = Logger.getLogger(AssociateWorklist.class);
    

    public AssociateWorklist()
    {
        
    }
    
    /**
     * The synopsis is dereferenced at once, so it must be non-null.
     */
    public AssociateWorklist(StudySynopsis theTheFirstStudy)
    {
        itsStudy = theTheFirstStudy;
        itsPatientID = theTheFirstStudy.getPatientId();
        itsPtIdIssuer = theTheFirstStudy.getPtIdIssuer();
        itsAccessionNo = theTheFirstStudy.getAccessionNumber();
        itsStudyInstanceUID = theTheFirstStudy.getStudyInstanceUid();
    }
    
    @Override
    public void execute(Object theSource) 
    {
        // The window serves both as the fallback source of the study and as the owner of the study
        // manager that resolves the locator.
        StudyWindow studyWindow = findStudyWindow(theSource);
        // Without a synopsis from the constructor, the study shown in the window is used; it is
        // taken afresh on every run of this instance.
        StudySynopsis aStudy = itsStudy;
        if ( aStudy == null ) 
        {
            aStudy = LoadExamUtils.makeStudySynopsis(studyWindow.getStudy());
        }
        
        // The identifiers are always re-read so they match aStudy, whichever way it was
        // supplied.
        itsPatientID = aStudy.getPatientId();
        itsPtIdIssuer = aStudy.getPtIdIssuer();
        itsAccessionNo = aStudy.getAccessionNumber();
        itsStudyInstanceUID = aStudy.getStudyInstanceUid();
        
        // The locator is looked up by the synopsis's study UID, and both its server URL and the
        // locator itself are handed to the dialog.
        StudyManager aStudyManager = studyWindow.getStudyManager();
        StudyLocator aStudyLocator = aStudyManager.getStudyLocator(itsStudyInstanceUID);
        itsLogger.info("execute(0): before show dialog" );
        // Passing false and -1 opens the dialog for association rather than dissociation, with no
        // worklist id preselected.
        StudyWorklistAssociationDialog.showDialog(aStudy,itsPatientID,itsPtIdIssuer,itsAccessionNo,aStudyLocator.getServerURL(), aStudyLocator, false, -1);
        itsLogger.info("execute(0): after show dialog" );
    }


    /**
     * Shows the worklist association dialog for the given study or, when no
     * study instance UID is given, for the order identified by patient and accession number.
     */
    public void execute(String theServerRootURL, String thePatientId, String thePtIdIssuer, String theStudyInstanceUID, String theAccessionNumber, String theAccType, boolean isDissociateStudy, String theWorkListId) 
    {
     
        // These are declared outside the try so the finally block can free whichever record was
        // actually loaded.
        StudyInfo studyInfo = null;
        Study study = null;

        try 
        {
            // A null id or one that fails to parse, such as "abc", leaves -1, while "12" becomes
            // 12; any exception is caught, not only number format errors.
            int aWorkListId = -1;
            try {
                aWorkListId = ((theWorkListId!=null) ? Integer.parseInt(theWorkListId) : -1);
            } catch(Exception theException)  {
                aWorkListId = -1;
            }
            
            // The locator carries the authenticated user name for this server. The
            // UnknownHostException and MalformedURLException handlers below end the command after
            // logging, and the finally block still runs.
            StudyLocator aStudyLocator = new StudyLocator(theServerRootURL, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");
           
            if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) 
            {
                StudySynopsis studySynopsis = null;
                itsLogger.info("execute: before studyInfo" );
                studyInfo = LoadExamUtils.loadStudyInfo(aStudyLocator, theStudyInstanceUID, false, false,null);
                itsLogger.info("execute: after studyInfo" );
                if (studyInfo != null) 
                {
                    // The synopsis is built from the loaded study, and studyInfo itself is
                    // released in the finally block.
                    studySynopsis = LoadExamUtils.makeStudySynopsis(studyInfo.getStudy());
                }    
                else 
                {
                    // try loading study from QCRequestManager
                    study = QCRequestManager.getStudy(theServerRootURL, theStudyInstanceUID);
                    
                    // If both lookups fail, only a log entry is written and no dialog or message
                    // reaches the user.
                    if(study!=null)
                    {
                        studySynopsis = LoadExamUtils.makeStudySynopsis(study);
                    }
                    else
                    {
                        itsLogger.error("Cannto find study record for :" + theStudyInstanceUID);
                    }
                }
                
                // The dialog receives the caller's patient id, issuer and accession number rather
                // than the values held in the loaded synopsis.
                if (studySynopsis != null)
                {
                    itsLogger.info("execute: before showDialog" );
                    StudyWorklistAssociationDialog.showDialog(studySynopsis,thePatientId,thePtIdIssuer,theAccessionNumber,theServerRootURL, aStudyLocator, isDissociateStudy, aWorkListId);
                    itsLogger.info("execute: after showDialog" );
                }
                
            } 
            else 
            {
                itsLogger.info("execute: before getOrderQueryServiceClient" );
                // The order client is obtained from the shared cache, keyed by the server root
                // URL.
                OrderQueryServiceClient anOrderClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(theServerRootURL);
                OrderExamInfo anOrderExamInfo = null;
                try {
                    itsLogger.info("execute: before getExamInfoForOrder" );
                    // Without a study UID, the order is found by patient id, issuer and accession
                    // number alone.
                    anOrderExamInfo = anOrderClient.getExamInfoForOrder(thePatientId, thePtIdIssuer, theAccessionNumber);
                    
                    if (anOrderExamInfo != null)
                    {
                        itsLogger.info("execute: before showDialog" );
                        StudyWorklistAssociationDialog.showDialog(anOrderExamInfo, theServerRootURL, aStudyLocator, isDissociateStudy, aWorkListId);
                        itsLogger.info("execute: after showDialog" );
                    } 
                    else
                    {
                       SynthDialog.showMessageDialogInEventThread("Unable to display the Associate Worklist dialog because study information could not be obtained.\nPlease contact your PACS Administrator." , "Study Information Exception", JOptionPane.ERROR_MESSAGE);
                        itsLogger.error("AssociateWorklist command: study and order both null, patientID "+thePatientId+" patientIDIssuer "+ thePtIdIssuer+" Accession Number "+theAccessionNumber);
                    }
                } catch (Exception anException) {
                    itsLogger.error("Exception while getting an order exam info :" + anException.toString());
                }
            }
        } catch (UnknownHostException theException) {
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
            return;
        } catch (MalformedURLException theException) {
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
            return;
        }
        finally 
        {
            // Both records are freed whether the dialog was shown, nothing was found, or one of
            // the caught exceptions ended the try.
            if (studyInfo != null)
            {
                studyInfo.freeInstance();
            }
            if(study!=null)
            {
                study.freeInstance();
            }
        }
    }

    
    /**
     * This method will be called from quick add remove.
     */
    public void executeQuickAddRemove(String theServerRootURL, String thePatientId, String thePtIdIssuer,
            String theStudyInstanceUID, String theAccessionNumber, String theAccType,String sourceWorklistId, boolean isDissociateStudy)
    {
        // This becomes true only when the server reply confirms success. Every other outcome,
        // including a caught exception or a worklist id of zero or less, ends in the error dialog
        // below.
        boolean done = false;
        try 
        {
            // A missing preference becomes the string "null" through String.valueOf, fails to
            // parse, and leaves -1.
            Object defaultTWLId = PreferenceManager.getInstance().getPreference("defaultTeachingWorklist");
            int aWorkListId = -1;
            try {
                aWorkListId = Integer.parseInt(String.valueOf(defaultTWLId));
            } catch(NumberFormatException theException)  {
                aWorkListId = -1;
            }
            
            int currentWorklistId = -1;
            try {
                // Integer.parseInt throws NumberFormatException for a null id as well as for a
                // non-numeric one, so both give -1.
                currentWorklistId = Integer.parseInt(sourceWorklistId);
            } catch(NumberFormatException theException)  {
            	currentWorklistId = -1;
            }
            
            // When adding, a default id equal to the source id returns without any call or
            // message; for example, default 7 and source 7, or both unset at -1. Dissociation
            // always proceeds.
            if(isDissociateStudy || aWorkListId!=currentWorklistId)
            {
                WorklistManagementService worklistService = WebServiceClientCache.getInstance().getWorklistManagementService(theServerRootURL);
                String userName = AuthenticationUtils.getAuthenticatedUserName(theServerRootURL);
                if (!isDissociateStudy)
                {
                    // A default id of -1 or 0 skips the call, so done stays false and the add
                    // error is shown.
                    if(aWorkListId>0)
                    {
                        String result = worklistService.associateStudy(aWorkListId, thePatientId, thePtIdIssuer, null, theAccessionNumber, theAccType, null, null, null, theStudyInstanceUID, userName);
                        // Success is judged by the reply text containing "Successful"; any other
                        // reply leaves done false.
                        if (result.contains("Successful"))
                        {
                            done = true;
                            itsLogger.info("Study with id "+theStudyInstanceUID+" Associated with Worklist with Id "+defaultTWLId.toString()+".");
                        }
                    }
                }
                else
                {
                    // Removal targets the source worklist the study came from, not the default
                    // teaching worklist.
                    if(currentWorklistId>0)
                    {
                        String result = worklistService.removeStudy(currentWorklistId, thePatientId, thePtIdIssuer, null, theAccessionNumber, theAccType, null, null, null, theStudyInstanceUID, userName);
                        if (result.contains("Successful"))
                        {
                            done = true;
                            itsLogger.info("Study with id "+theStudyInstanceUID+" removed from Worklist with Id "+currentWorklistId+".");
                        }
                    }
                }
            }
            else
            {
                // study is already on the default teaching worklist
                return;
            }
 
        } catch (UnknownHostException theException) {
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        } catch (MalformedURLException theException) {
            itsLogger.error("Exception while getting an Authenticated user name :" + theException.getMessage());
        } catch (IOException e) {
            itsLogger.error("Exception while comunicating with the server ", e);
        }
        
        // This point is reached after a failed call or a caught exception, but not after the early
        // return for a study already on the default list.
        if (!done)
        {
            String message = "";
            if(!isDissociateStudy)
            {
                message="Unable to add study to the default teaching worklist";
            }
            else
            {
                message="Unable to remove study from the worklist";
            }
            StudyWorklistAssociationDialog.showErrorDialog(message);
        }
    }
   
    /**
     * The command is hidden for studies whose locator points to a file URL.
     */
    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex)
    {
        return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }
    
    /**
     * The command is offered only to users holding the privilege to manage all worklists.
     */
    @Override
    public boolean isAvailable() 
    {
        return PreferenceManager.getInstance().hasPrivilege("wl.manage.all.worklists");
    }
}
