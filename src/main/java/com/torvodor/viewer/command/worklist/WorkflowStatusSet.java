/*
 * Writes workflow statuses through a WorkflowStatusServiceClient that WebServiceClientCache
 * returns for the given server root URL. The target is either a study or an order identified by
 * patient ID, issuer and accession number. A non-empty study instance UID selects the study path,
 * and a null or empty one selects the order path. Setting a status is a single update call.
 * Clearing one reads all status dimensions into a UIWorkflowStatusUpdateBean, blanks one
 * dimension's current status and submits the bean through the study manager's workflow manager.
 * Each public method catches exceptions and logs them, so callers never see a failure.
 */
package com.torvodor.viewer.command.worklist;

import com.torvodor.util.StringUtils;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.Date;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Sets workflow statuses of studies and orders through the workflow status web service.
 */
public class WorkflowStatusSet extends StudyWindowCommandAdapter {

    /**
     * Shared by all instances; it receives the warnings about items already held and the errors
     * from every failed service call.
     */
    private static Logger itsLogger = Logger.getLogger(WorkflowStatusSet.class);

    
    /**
     * Sets or clears the "CT" status in the connection dimension.
     */
    public void executeSetTalkToMD( StudyManager theStudyManager, 
                                    String theServerRootURL, 
                                    String theStudyInstanceUID,
                                    String thePatientID,
                                    String thePtIDIssuer,
                                    String theAccessionNumber,
                                    boolean theValue,
                                    String theUser) {

        // With true, "CT" is written into the connection dimension and attributed to theUser. With
        // false, the connection dimension is blanked whatever status it holds, not only "CT".
        executeSetInConnectionDimension(theStudyManager,
                                        theServerRootURL,
                                        theStudyInstanceUID,
                                        thePatientID,
                                        thePtIDIssuer,
                                        theAccessionNumber,
                                        theValue,
                                        "CT",
                                        theUser);
    }

    /**
     * Reserves the current study for the current user.
     */
	public void executeReservationForMe(String theServerRootURL,
			String theStudyInstanceUID, String thePatientID,
			String thePtIDIssuer, String theAccessionNumber, String theUser,
			String theStatus) {

		// The client is looked up on each call, so each invocation works against the server named
		// by theServerRootURL.
		WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache
				.getInstance().getWorkflowStatusServiceClient(
						theServerRootURL);

		// All three flags stay false when the matching dimension is absent from the bean, so a
		// missing dimension never blocks the reservation.
		boolean isReserved = false;
		boolean isLocked = false;
		boolean isAssigned = false;

		UIWorkflowStatusUpdateBean aStatusUpdateBean = null;
		try {
			if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) {

				// Every time the updateBean is retrieved from the Server
				aStatusUpdateBean = new UIWorkflowStatusUpdateBean(
						aWorkflowStatusServiceClient
								.getAllStatusDimensionsForStudy(theStudyInstanceUID));
			} else {
				// Order path: the status dimensions are fetched by patient ID, issuer and
				// accession number, with an empty string as the first argument.
				aStatusUpdateBean = new UIWorkflowStatusUpdateBean(
						aWorkflowStatusServiceClient
								.getWorklistStatusDimensionsForOrder("",
										thePatientID, thePtIDIssuer,
										theAccessionNumber));
			}
			// Now the UIStatusBean is properly initialized with
			// all the status dimensions.
			UIStatusDimensionUpdateForm aReservationDimension = aStatusUpdateBean
					.getDimension(3);
			// Dimension 3 is read as the reservation and dimension 5 as the lock. The assignment
			// dimension ID is resolved from theServerRootURL rather than fixed.
			UIStatusDimensionUpdateForm aLockedDimension = aStatusUpdateBean
					.getDimension(5);
			UIStatusDimensionUpdateForm aAssignmentDimension = aStatusUpdateBean
					.getDimension(WorkflowStatusConstants
							.getAssignmentDimensionID(theServerRootURL));

			// Each check puts the constant on the left of equals, so a null current status ID
			// yields false rather than an exception.
			isReserved = aReservationDimension != null
					&& "RR".equals(aReservationDimension
							.getCurrentStatusID());

			isLocked = aLockedDimension != null
					&& "LO".equals(aLockedDimension
							.getCurrentStatusID());

			isAssigned = aAssignmentDimension != null
					&& "AS".equals(aAssignmentDimension
							.getCurrentStatusID());

			// The reservation is written only when none of the three holds. For example, an item
			// whose lock dimension reads "LO" is left untouched even though it is not reserved.
			if (!isReserved && !isLocked && !isAssigned) {

				if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
                    // The study path writes "RR" into dimension 3 with "ME" as the user, an empty
                    // note and true as the last argument. Neither theUser nor theStatus is sent.
                    aWorkflowStatusServiceClient.updateStatusForStudy(
                                            theStudyInstanceUID,
                                            3,
                                            "RR",
                                            "ME", //this attributes it to the responsible user. 
                                            "",
                                            true);
				} else {
					// The order path uses the order-level update, which takes no final boolean
					// argument.
					aWorkflowStatusServiceClient.updateStatusForOrder(
							thePatientID, thePtIDIssuer, theAccessionNumber,
							3,
							"RR", "ME","");
				}
			} else {
				// When several conditions hold, the precedence is reserved, then locked, then
				// assigned. For example, an item that is both reserved and locked is reported as
				// "reserved".
				String aStatus = isReserved ? "reserved" : isLocked ? "locked"
						: "assigned";

				// For a reservation or a lock, the holder is the dimension's login name. For an
				// assignment, it is taken from the dimension's parameter instead.
				String aUser = isReserved ? aReservationDimension
						.getUserLoginName() : isLocked ? aLockedDimension
						.getUserLoginName() : aAssignmentDimension
						.getParameter();

				if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
					itsLogger
							.warn("The selected Study with StudyInstanceUID: "
									+ theStudyInstanceUID + " is already "
									+ aStatus + " for the User: '" + aUser + "'");
				} else {
					itsLogger.warn("the selected order with PatientID:"
							+ thePatientID + ", AccessionNumber:"
							+ theAccessionNumber + "' is already " + aStatus
							+ " for the user: '" + aUser + "'");
				}

				// Only a lock produces an error dialog; reserved or assigned items are just logged
				// as warnings.
				if (isLocked) {
					SynthDialog
							.showMessageDialogInEventThread(
									"The Selected Study is already locked by the user '"
											+ aUser + "' ",
									"Study Reservation Error",
									JOptionPane.ERROR_MESSAGE);
				}
			}

		} catch (Exception anException) {
			// Any exception from the fetch or the update ends here. The user sees a dialog naming
			// theUser, and the details go to the log.
			SynthDialog.showMessageDialogInEventThread(
					"Error occured while reserving the study for '" + theUser
							+ "' ", "Study Reservation Error",
					JOptionPane.ERROR_MESSAGE);

			if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
				// theStatus is used only in this log message; it plays no part in deciding or
				// writing the reservation.
				itsLogger.error("Exception occured while Reserving the study "
						+ theStudyInstanceUID + " with current Status :"
						+ theStatus + ". Details:", anException);
			} else {
				itsLogger
						.error("Exception occured while Reserving the Order with PatientID:"
								+ thePatientID
								+ ", AccessionNumber:"
								+ theAccessionNumber
								+ " to the current user. exception:",
								anException);
			}
		}
	}

    /**
     * Sets or clears the "CN" status in the connection dimension.
     */
    public void executeSetMDConnected( StudyManager theStudyManager, 
                                       String theServerRootURL,
                                       String theStudyInstanceUID,
                                       String thePatientID,
                                       String thePtIDIssuer,
                                       String theAccessionNumber,
                                       boolean theValue,
                                       String theUser) {
 

        // Same as executeSetTalkToMD but with "CN"; clearing likewise blanks the whole connection
        // dimension.
        executeSetInConnectionDimension(theStudyManager,
                                        theServerRootURL,
                                        theStudyInstanceUID,
                                        thePatientID,
                                        thePtIDIssuer,
                                        theAccessionNumber,
                                        theValue,
                                        "CN",
                                        theUser);
    }
    
    
    /**
     * Sets or clears the given status in the connection dimension.
     * 
     * @param theValue
     *            true to set the status, false to clear it
     */
    private void executeSetInConnectionDimension(   StudyManager theStudyManager, 
                                                    String theServerRootURL,
                                                    String theStudyInstanceUID, 
                                                    String thePatientID, 
                                                    String thePtIDIssuer,
                                                    String theAccessionNumber,
                                                    boolean theValue, 
                                                    String theStatus, 
                                                    String theUser) {
        // A failure at any step, including the lookup of the client, is caught below and only
        // logged. The caller gets no indication that the status did not change.
        try {
            WorkflowStatusServiceClient aWorkflowStatusServiceClient = 
                                    WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerRootURL);
            

            // Setting writes directly into dimension 2 and attributes the change to theUser. It
            // needs no read of the current state.
            if (theValue) {

                // The note ends with Date.toString() of the local clock at the time of the call.
                String aNote = "set by worklist user " + new Date().toString();

                if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
					aWorkflowStatusServiceClient.updateStatusForStudy(
							theStudyInstanceUID,
							2,
							theStatus, theUser, aNote, true);
				} else {
					aWorkflowStatusServiceClient.updateStatusForOrder(
							thePatientID, thePtIDIssuer, theAccessionNumber,
							2,
							theStatus, theUser, aNote);
				}
            } 
            else {
			    //Remove the status in Connection dimension
            	 UIWorkflowStatusUpdateBean aStatusUpdateBean=null;
            	 // Clearing needs the full current state because the change is submitted as an
            	 // edited bean, not as a single-status update.
            	 if( !StringUtils.isNullOrEmpty(theStudyInstanceUID) ){
            		 // Every time the updateBean is retrieved from the Service
            		 aStatusUpdateBean=new UIWorkflowStatusUpdateBean(
            				 aWorkflowStatusServiceClient.getAllStatusDimensionsForStudy(theStudyInstanceUID) );
            	 }
				 else {
					aStatusUpdateBean = new UIWorkflowStatusUpdateBean(
							aWorkflowStatusServiceClient
									.getWorklistStatusDimensionsForOrder("",
											thePatientID, thePtIDIssuer,
											theAccessionNumber));
				 }
            	 
            	 // Now the UIStatusBean is properly initialized with all the status dimensions.
            	 aStatusUpdateBean.getDimension(2)
            	                  .setCurrentStatusID("");
            	 
            	 // Apply the status update through the web service via the workflow manager.
            	 theStudyManager.getWorkflowManager().updateExamStatusByWebService(aStatusUpdateBean );
			     
            }
            
            // Notify worklist status changed listeners (if the Primary StudyUID is equal to the selected StudyUID)
          	 if (theStudyManager.getPrimaryStudyUID() != null
					&& theStudyManager.getPrimaryStudyUID().equals(
							theStudyInstanceUID)) {
				// Listeners are told only when the item is the primary study. An order-path call,
				// whose UID is null or empty, therefore never notifies unless the primary UID is
				// itself empty. The second argument is always -1, and the bean is built by the
				// study manager from the primary UID and theValue.
				StudyManager.notifyWorklistStatusChangedListeners(
						theStudyInstanceUID, 
						-1,
						theStudyManager
								.getStatusUpdateBean(
										theStudyManager.getPrimaryStudyUID(),
										theValue));
			}
            
        }
        catch (Exception theException) {
            // The requested status appears in this message even when clearing, although the clear
            // path never uses it.
            itsLogger.error( "Exception setting status in CONNECTION dimension: " + theStatus + " for study " + theStudyInstanceUID + " exception:", theException);    
        }

    }

    /**
     * Sets or clears the "Convey Complete" status in the results dimension.
     * 
     * @param theValue
     *            true to set the status, false to clear it
     */
    public void executeConveyResults(StudyManager theStudyManager, 
            String theServerRootURL,
            String theStudyInstanceUID,
            boolean theValue) {
    	
    	
    	// Unlike the connection methods, this works only by study UID and has no order path.
    	try {
            // Setting uses theStudyInstanceUID, while clearing edits the status bean of that
            // study as read from the service.
            if (theValue) {
            	//convey results, so set the results to "Convey Complete"
             	WorkflowStatusServiceClient aWorkflowStatusServiceClient =
             		WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerRootURL);
            	
             	// Writes "CC" into dimension 1 attributed to "ME" rather than to a named user,
             	// with a timestamped note.
             	aWorkflowStatusServiceClient.updateStatusForStudy(
            							theStudyInstanceUID,
            							1,
            							"CC",
            							"ME",
            							"set by worklist user " + new Date().toString(),
            							true);            
            } else {
                //Remove the status in Results dimension
            	UIWorkflowStatusUpdateBean aStatusUpdateBean= new UIWorkflowStatusUpdateBean(
            			WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerRootURL)
            				.getAllStatusDimensionsForStudy(theStudyInstanceUID));
            			
            	// Clearing blanks dimension 1 whatever status it currently holds, then submits the
            	// whole bean.
            	aStatusUpdateBean.
            		getDimension(1).
            		setCurrentStatusID("");
            	
            	theStudyManager
					.getWorkflowManager()
					.updateExamStatusByWebService(aStatusUpdateBean);
            }
            // Listeners are notified on both paths, without comparing theStudyInstanceUID with the
            // primary UID. The bean comes from the primary study.
            StudyManager.notifyWorklistStatusChangedListeners(
					theStudyInstanceUID, -1,
					theStudyManager.getStatusUpdateBean(theStudyManager
						.getPrimaryStudyUID(), theValue));
            
        }
        catch (Exception theException) {
            itsLogger.error( "Exception setting status Convey Results" + " for study " + theStudyInstanceUID + " exception:", theException);    
        }
    }
    
    /**
     * Set the Status of the Exam.
     * 
     * @param theServerRootURL
     * @param theStudyInstanceUID
     * @param theDimensionID
     * @param theStatusID
     */
    public void changeWorkFlowStatus( String theServerRootURL,
							    	 String theStudyInstanceUID , 
							    	 int theDimensionID , 
							    	 String theStatusID ) {
    	
    	// Sends whatever dimension and status ID the caller gives, always attributed to "ME" with
    	// a timestamped note. It neither reads the current state nor notifies listeners, and
    	// failures are only logged.
    	try {
            WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerRootURL);
    		

    		aWorkflowStatusServiceClient
							.updateStatusForStudy(
									theStudyInstanceUID,
									theDimensionID,
									theStatusID,
									"ME",
									"set by user " + new Date().toString(),
									true);
    		
    	}
    	catch (Exception theException) {
			itsLogger.error("Exception setting status for study "
					+ theStudyInstanceUID + " exception:", theException);
		}
    	
    }
  

}
