package com.torvodor.viewer.service;

import com.torvodor.util.ServerUnavailableException;
import com.torvodor.util.ViewerControlService;

import java.rmi.RemoteException;

/**
 * RemoteViewerService describes all the application-specific RMI calls which a
 * ViewerControl impl must be RMI coded for.
 */

public interface RemoteViewerService extends ViewerControlService
{
	/**
	 * The name that the service is registered as with the registry.
	 */
	String SERVICE_NAME = "ViewerService";

	/**
	 * Gets the StudyName to be caugth by the Client code.
	 * @return the Study name as a String.
	 * @throws ServerUnavailableException
	 * @throws RemoteException
	 */
	public String getStudyName() throws ServerUnavailableException, RemoteException;
	
	/**
	 * Load a study by specifying a study ID.
	 * 
	 * @param theStudyUid
	 *            The study instance UIDs.
	 * @param theUser
	 *            name of the user.
	 * @param theReadOnly
	 *            true if want the study to be open in readonly mode.
	 * @throws ServerUnavailableException
	 * @throws RemoteException
	 */
	void loadStudy(String theStudyUid, String theUser, boolean theReadOnly)
			throws ServerUnavailableException, RemoteException;

	
	/**
	 * Caches the study for the given study instance UID.
	 * 
	 * @param theStudyUid
	 *            The study instance UIDs.
	 * @param theUser
	 *            name of the user.
	 * @param theSessionId
	 *            name of the sessionId.
	 * @param theServerUrl
	 *            name of the Url.
	 * @throws ServerUnavailableException
	 * @throws RemoteException
	 */
	void cacheStudy(String theStudyUid, String theUser, String theSessionId, String theServerUrl)
			throws ServerUnavailableException, RemoteException;
	
	
	/**
	 * Load a study by specifying a study ID.
	 * 
	 * 
	 * @param theStudyUid
	 *            The study instance UIDs.
	 * @param theReadOnly
	 *            true if want the study to be open in readonly mode.
	 * @throws RemoteException
	 */
	void loadStudy(String theStudyUid, String theUser, boolean theReadOnly,
			String theRole, String theSessionId, String theServerUrl, boolean theQuiet) throws ServerUnavailableException,
			RemoteException;
	
	/**
	 * Load a study by specifying a study ID.
	 * 
	 * @param theStudyUid
	 *            The study instance UIDs.
	 * @param theReadOnly
	 *            true if we want the study to be open in readonly mode
	 * @param theRole
	 *            the role of the use
	 * @param theSessionId
	 *            the current session id
	 * @param theServerUrl
	 *            the current server URL
	 * @param theQuiet
	 					true if we don't want to show notification popups
	 * @throws RemoteException
	 */
	void loadStudy(String theStudyUid, String theUser, boolean theReadOnly, String theRole,
	String theSessionId, String theServerUrl, boolean theQuiet, boolean theOverride, boolean theSave) 
	throws ServerUnavailableException, RemoteException;
	
	/**
	 * Load a study by specifying a study ID.
	 * 
	 * 
	 * @param theStudyUid
	 *            The study instance UIDs.
	 * @param theReadOnly
	 *            true if want the study to be open in readonly mode.
	 * @param theRole
	 *            the role of the user
	 * @param theSessionId
	 *            the current session id
	 * @param theServerUrl
	 *            the current QC Server URL.
	 * @param theQuiet
	 *            true if we don't want to show notification popups.
	 * @param theOverride
	 *            true if we want to open a study in borrow mode (QC).
	 * @param theSave
	 *            true if we want to allow save (QC).
	 * @param theTrialId
	 *            the trial id of the study to load.
	 * @param theToBorrow
	 *            if theOverRide is true, and theToBorrow is false
	 *            the current loaded study is discarded.
	 * 
	 * @throws RemoteException
	 */
	void loadStudy(String theStudyUid, String theUser, boolean theReadOnly, String theRole,
	String theSessionId, String theServerUrl, boolean theQuiet, boolean theOverride, 
	boolean theSave, String theTrialId, boolean theToBorrow) 
	throws ServerUnavailableException, RemoteException;
	
	/**
	 * Gets the Patient Name
	 * 
	 * @return String containing the patient name
	 */
	String getPatientName() throws ServerUnavailableException, RemoteException;

	/**
	 * 
	 * Gets the Study Description
	 * @return String containing the Study Description 
	 */
	String getPrimaryStudyDescription() throws ServerUnavailableException,
			RemoteException;
	
	/**
	 * Display the browser.
	 * 
	 * @param theUser
	 *            the logged in user name.
	 * @param theRole
	 *            the role of the user
	 * @param theSessionId
	 *            the current session id
	 * @param theQuiet
	 *            true if we don't want to show notification popups.
	 * @throws ServerUnavailableException
	 * @throws RemoteException
	 */
	void displayBrowser(String theUser, String theRole, String theSessionId,
			boolean theQuiet) throws ServerUnavailableException, RemoteException;
	
	/**
	 * Display the browser.
	 * 
	 * @param theUser
	 *            the logged in user name.
	 * @param theRole
	 *            the role of the user
	 * @param theSessionId
	 *            the current session id
	 * @param theQuiet
	 *            true if we don't want to show notification popups.
	 * @param theShowImmediateStudy
	 *            true if the viewer should pop to the front
	 * @param theOverride
	 *            AN override flag is set
	 * @throws ServerUnavailableException
	 * @throws RemoteException
	 */
	void displayBrowser(String theUser, String theRole, String theSessionId,
			boolean theQuiet, boolean theShowImmediateStudy, boolean theOverride) throws ServerUnavailableException, RemoteException;
		
	/**
	 * Is the viewer running against another server?
	 * 
	 * @param theServerUrl
	 * 				the Url that the user is using.
	 * @return boolean
	 * 				true if the viewer is running against another server.
	 * @throws RemoteException
	 */
	boolean isViewerRunningAgainstOtherServer(String theServerUrl) throws ServerUnavailableException, RemoteException;
	
	/**
	 * Is the viewer running against another user?
	 * 
	 * @param theUser
	 * 				the user that is using the viewer.
	 * @param theSessionId
	 * 				the sessionId sent from the server.
	 * @return boolean
	 * 				true if the viewer is running against another user.
	 * @throws RemoteException
	 */
	boolean isViewerRunningAgainstOtherUser(String theUser, String theSessionId) throws ServerUnavailableException, RemoteException;
	
	/**
	 * Sets the viewer borrow flag.
	 * @param theBorrowFlag
	 * 				the borrow flag of the application.
	 * @throws ServerUnavailableException
	 * @throws RemoteException
	 */
	void setViewerBorrowed(boolean theBorrowFlag) throws ServerUnavailableException, RemoteException;
	
	
	
}
