/*
 * Wraps a native library, loaded through JNI, behind the IVoiceLinkComponent interface, and turns
 * its login, window and report operations into Java calls and its callbacks into VoiceLink state
 * events. The public login creates a native instance, registers it for callbacks under this
 * object's numeric id, and then blocks until the native side reports a completed login. Every
 * later operation needs the native handle in itsNativePowerscribe to be nonzero; most log a
 * warning and do nothing when it is zero. Native callbacks arrive through static methods that look
 * up the matching instance in a weak-reference registry. They then update itsState and notify the
 * registered listener.
 */
package com.torvodor.viewer.integration.voicelink.api;

import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.integration.voicelink.IVoiceLinkComponent;
import com.torvodor.viewer.integration.voicelink.IVoiceLinkEventListener;
import com.torvodor.viewer.integration.voicelink.VoiceLinkEventGeneratorSupport;
import com.torvodor.viewer.integration.voicelink.VoiceLinkException;
import com.torvodor.viewer.integration.voicelink.VoiceLinkReportInUseException;
import com.torvodor.viewer.integration.voicelink.VoiceLinkReportNoPrivilegeException;
import com.torvodor.viewer.integration.voicelink.VoiceLinkReportNoSoundException;

import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstract base whose constructor takes a version string that only changes the title used in log
 * messages; all native calls and callback handling live here.
 */
public abstract class Powerscribe implements IVoiceLinkComponent {
	/**
	 * Notification codes that getVoiceLinkState compares against the new-state argument of
	 * onReportNotify; the number 7 is skipped.
	 */
	protected class ReportNotification {
		public static final int Save=1;
		public static final int Cancel=2;
		public static final int BeforeDone=3;
		public static final int AfterDone=4;
		public static final int Edit=5;
		public static final int Create=6;
		public static final int Delete=8;
		public static final int Transcribed=9;
	}
	
	protected class ReportNotification2 {
		public static final int Saved=1;
		public static final int Closed=2;
		public static final int Approved=3;
		public static final int Signed=4;
		public static final int Opened=5;
		public static final int Created=6;
		public static final int OpenedReadOnly=7;
		public static final int Deleted=8;
		public static final int Transcribed=9;
		public static final int SentToEditor=10;
	}
	
	/**
	 * Report state codes that getVoiceLinkState checks as the current state, and only when the
	 * notification is AfterDone.
	 */
	protected class ReportStateType {
		public static final int STATE_IN_DICTATION				= 1;
		public static final int STATE_WAITING_RECOGNITION		= 2;
		public static final int STATE_IN_RECOGNITION			= 3;
		public static final int STATE_WAITING_CORRECTION		= 4;
		public static final int STATE_IN_CORRECTION				= 5;
		public static final int STATE_WAITING_REVIEW			= 6;
		public static final int STATE_WAITING_TRANSCRIPTION		= 7;
		public static final int STATE_IN_TRANSCRIPTION		    = 8;
		public static final int STATE_IN_REVIEW                 = 9;
		public static final int STATE_FOR_SIGNATURE				= 10;
		public static final int STATE_IN_SIGNATURE				= 11;
		public static final int STATE_WAITING_ADAPTATION		= 12;
		public static final int STATE_BATCH_SIGNED				= -12;
		public static final int STATE_SAVING_WAVEFILE           = 24;
		public static final int STATE_DB_ERROR                  = 26;		
	}
	
	private static Logger itsLogger = Logger.getLogger(Powerscribe.class);
	/**
	 * 1000 * 60 * 2 = 120000 ms, the longest time login waits for the onLogin callback.
	 */
	private static final int LOGIN_TIMEOUT_MSEC=1000 * 60 * 2;
	/**
	 * State strings returned by nativeGetReportState that getUnsignedReportId treats as signed;
	 * any other string, null included, counts as unsigned.
	 */
	private static List<String> itsSignedStates;
	static
	{
		itsSignedStates = new ArrayList<String>(4);
		itsSignedStates.add("Adap Q");
		itsSignedStates.add("Adap");
		itsSignedStates.add("Adaptd");
		itsSignedStates.add("Purg");
		// Loaded in the static initializer so the library is bound before any native method of any
		// instance can run.
		NativeLibraryLoader.loadLibrary("VoiceLink");
	}
	
	private static long instanceCounter = 0;
	/**
	 * Synchronized so that instances created on different threads get distinct ids; each id is
	 * used to route native callbacks back to its instance.
	 */
	private static synchronized long getNextInstanceID()
	{
		return instanceCounter++;
	}
	/**
	 * Registry that getInstance searches by id; weak references let instances be collected, and
	 * cleared entries are pruned during lookups; every access locks the list itself.
	 */
	private static final List<WeakReference<Powerscribe>> itsInstances = new ArrayList<WeakReference<Powerscribe>>();

	protected long itsId;
	protected String itsTitle = "Powerscribe";
	/**
	 * Handle to the native instance; 0 means none exists, and the public operations check it
	 * before calling native code.
	 */
	protected long itsNativePowerscribe;
	private VoiceLinkEventGeneratorSupport itsVoicelinkEventSupport;
	/**
	 * Last VoiceLink state set by report operations or callbacks, and returned by getState.
	 */
	private int itsState;
	
	/**
	 * Credentials of the last completed login, compared by isLoggedIn to skip a repeated login;
	 * cleared by destroyOnLogoff.
	 */
	private String itsUsername;
	private String itsPassword;
	/**
	 * Monitor on which login waits and onLogin notifies; it is final so both sides always lock the
	 * same object.
	 */
	private final Object itsLoginLockObject;
	/**
	 * Volatile because it is written on the native callback thread and read on the thread that
	 * calls login.
	 */
	private volatile boolean itsLoginCompleted;
	
	protected Powerscribe(String version) {
		// For example, version "5.0" yields the title "Powerscribe 5.0"; a null or empty version
		// leaves "Powerscribe".
		if (!StringUtils.isNullOrEmpty(version)) {
			itsTitle += " ";
			itsTitle += version;
		}
		itsNativePowerscribe = 0;
		itsVoicelinkEventSupport = new VoiceLinkEventGeneratorSupport(this); 
		itsState = 0;
		itsUsername=null;
		itsPassword=null;
		itsLoginLockObject=new Object();
		itsLoginCompleted=false;
		itsId = getNextInstanceID();
		// The constructor registers each instance so callbacks can find it before login has even
		// been called.
		synchronized(itsInstances)
		{
			itsInstances.add(new WeakReference<Powerscribe>(this));
		}
		
	}
	
	/**
	 * Returns true only when a handle exists, the last login completed, and both the username and
	 * the password equal the ones stored, so changing either one forces a full login.
	 */
	protected boolean isLoggedIn(String theUsername,String thePassword)
	{
		boolean anIsLoggedIn=false;	
		if(itsUsername != null && itsPassword != null && itsLoginCompleted && itsNativePowerscribe != 0 && itsUsername.equals(theUsername) && itsPassword.equals(thePassword))
		{
			if(itsLogger.isDebugEnabled())
			{
				itsLogger.debug("User is already logged in");
			}		
			//Same user as previously logged in
			anIsLoggedIn=true;						
		}
		return anIsLoggedIn;
	}
	/**
	 * Logs in on an existing handle. If the first attempt reports the not-initialized error, it
	 * initializes with theServer and retries once. On success it waits for onLogin. On a timeout
	 * or error it deletes the native instance and zeroes the handle.
	 */
	protected boolean login(String theUsername, String thePassword, String theServer) {
		boolean aResult = false;
		long aLoginResult=0;
		// Cleared before the native call so that only an onLogin arriving during this attempt can
		// end the wait below.
		itsLoginCompleted=false;
			
		if(itsLogger.isDebugEnabled())
		{
			itsLogger.debug("Attempt to log in as "+theUsername);
		}
		try
		{
			nativeLogin(itsNativePowerscribe, theUsername, thePassword);
		}
		catch(PowerscribeException e)
		{
			aLoginResult=e.getError();		
		}	
		
		// Powerscribe not initialized
		if (aLoginResult == -2147220504L)
		{
			// Initialization runs only in this case, and the login is retried exactly once after a
			// successful initialization.
			itsLogger.info("Powerscribe not initialized.  Initializing... Server=" + theServer);
			long anInitializeResult=0;
			try
			{
				nativeInitialize(itsNativePowerscribe, theServer);
			}
			catch(PowerscribeException e)
			{
				anInitializeResult=e.getError();		
			}	
			
			if (anInitializeResult == 0) {
				// try to log in again
				if(itsLogger.isDebugEnabled())
				{
					itsLogger.debug("Another attempt to log in as "+theUsername);
				}			
				// Reset so that a successful retry counts as success, even though the first
				// attempt stored an error code.
				aLoginResult=0;
				try
				{
					nativeLogin(itsNativePowerscribe, theUsername, thePassword);
				}
				catch(PowerscribeException e)
				{
					aLoginResult=e.getError();		
				}
			} else {
				itsLogger.error("Could not initialize with Powerscribe, error = " + Long.toHexString(anInitializeResult));
			}
		}	
		if (aLoginResult == 0) {
			// A result of 0 only means the request was accepted; the login counts as done once
			// onLogin sets itsLoginCompleted.
			long aTime=System.currentTimeMillis();
			long aTimeDif=0;						
			//Log in. Wait for onLogin event for 2 minutes
			synchronized(itsLoginLockObject)
			{
				// The loop guards against spurious wakeups and interrupts, which are ignored, and
				// it rechecks the flag after each wake.
				while(itsLoginCompleted==false)
				{
					try
					{
						// Waits only for the time left; for example, after 30000 ms have passed
						// the next wait is 90000 ms, and Math.max keeps the argument at least 1
						// because wait(0) would block with no limit.
						itsLoginLockObject.wait(Math.max(1, LOGIN_TIMEOUT_MSEC - aTimeDif));
					}
					catch(InterruptedException e)
					{
						//Ignore
					}			
					
					long aTimeNow=System.currentTimeMillis();
					aTimeDif = aTimeNow - aTime;
					if(aTimeDif>LOGIN_TIMEOUT_MSEC) break;
				}	
			}
			
			// A timeout deletes the native instance, so the next public login creates a fresh one
			// and does not reuse this one.
			if(aTimeDif>=LOGIN_TIMEOUT_MSEC)
			{
				itsLogger.error("Login Timeout.  Powerscribe login event not received in "+ String.valueOf(LOGIN_TIMEOUT_MSEC/1000)+" seconds.");
				//Cleanup:
				try
				{
					nativeDeletePowerscribe(itsNativePowerscribe);
				}
				catch(PowerscribeException e)
				{
					itsLogger.warn("Problem deleting native Powerscribe object", e);
				}
				itsNativePowerscribe=0;
			}
			else
			{
				if(itsLogger.isDebugEnabled())
				{
					itsLogger.debug("Login Succeeded.  Powerscribe login event received in "+ String.valueOf(aTimeDif/1000)+" seconds.");
				}	
				//Success
				try
				{
					// Auto-next is switched off after every successful login; a failure here is
					// only logged and does not fail the login.
					nativeSetAutoNextEnable(itsNativePowerscribe, 0);
				}
				catch(PowerscribeException e)
				{
					itsLogger.warn("Failed to turn off Powerscribe's Accession Number dialog, error = " + Long.toHexString(e.getError()));
				}
				
				// The credentials are stored only after success, and isLoggedIn relies on them to
				// short-circuit later logins.
				itsLoginCompleted=true;
				itsUsername=theUsername;
				itsPassword=thePassword;
				aResult = true;			
			}
		}
		// User already logged in
		else if (aLoginResult == -2147220488L)
		{
			// This error code is treated as success without waiting for onLogin, because no login
			// event is expected for it.
			itsLogger.info("Failed to login because user is already logged in, continuing...");
			itsLoginCompleted=true;
			itsUsername=theUsername;
			itsPassword=thePassword;
			aResult = true;			
		}
		else {
			// On any other error closeApplication runs. The flag was cleared above, so unless
			// onLogin has set it meanwhile, closeApplication calls destroyOnLogoff. That clears
			// the credentials and fires state 8 before the native instance is deleted.
			itsLogger.error("Failed to log into Powerscribe as "+theUsername+", error = "+ String.valueOf(aLoginResult));
			closeApplication();
			try
			{
				nativeDeletePowerscribe(itsNativePowerscribe);
			}
			catch(PowerscribeException e)
			{
				itsLogger.warn("Problem deleting native Powerscribe object.", e);
			}
			itsNativePowerscribe=0;			
		}
		return aResult;
	}

	@Override
	public void setAutoNextEnable(boolean theEnableFlag)
	{
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("setAutoNextEnable called when Powerscribe communication not initialized.");
		}
		else
		{
			itsLogger.info("PowerScribe: changing AutoNext Functionality: "+theEnableFlag);
			try
			{
				nativeSetAutoNextEnable(itsNativePowerscribe, theEnableFlag?1:0);
			}
			catch(PowerscribeException e)
			{
				itsLogger.warn("PowerScribe SetAutoNextEnable failed, error = " + Long.toHexString(e.getError()));
			}	
		}
	}
	
	@Override
	public int getUserProfile(int theAttribute) {
		int aValue=0;
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("getUserProfile called when Powerscribe communication not initialized.");
		}
		else
		{
			try
			{
				aValue=nativeGetUserProfile(itsNativePowerscribe, theAttribute);
			}
			catch(PowerscribeException e)
			{
				itsLogger.warn("PowerScribe GetUserProfile failed, error = " + Long.toHexString(e.getError()));
			}		
		}
		return aValue;
	}
	
	@Override
	public void logoff() {
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("logoff called when Powerscribe communication not initialized.");
		}
		else
		{
			itsLogger.debug("Powerscribe logout requested.");
			try
			{
				nativeLogout(itsNativePowerscribe);
			}
			catch(PowerscribeException e)
			{
				itsLogger.error("Powerscribe Logout failed, error = " + Long.toHexString(e.getError()));
			}
		}
	}

	/**
	 * Resets the login data so isLoggedIn returns false, then sets state 8 and fires it to the
	 * listener; it leaves the native handle in place.
	 */
	protected void destroyOnLogoff()
	{
		itsLoginCompleted=false;
		itsUsername = null;
		itsPassword = null;
		int aState = 8;
		itsState = aState;
		itsVoicelinkEventSupport.fireVoiceLinkEvent(itsState);		

	}	
	
	@Override
	public void restoreWindow() {
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("restoreWindow called when Powerscribe communication not initialized.");
		}
		else
		{
			itsLogger.debug("Powerscribe restore requested.");
			try
			{
				nativeRestore(itsNativePowerscribe);
			}
			catch(PowerscribeException e)
			{
				itsLogger.error("Powerscribe Restore failed, error = " + Long.toHexString(e.getError()));
			}
		}
	}
	
	@Override
	public void restoreWindow(Rectangle theRect) {
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("restoreWindow called when Powerscribe communication not initialized.");
		}
		else
		{
			if(theRect==null || theRect.width==0 || theRect.height==0)
			{
				//Nothing specified try to restore the previous settings
				restoreWindow();
			}
			else
			{
				if(itsLogger.isDebugEnabled())
				{
					itsLogger.debug("PowerScribe setFramePos requested for: "+theRect);
				}
				try
				{
					nativeSetFramePos(itsNativePowerscribe, theRect.x, theRect.y, theRect.width, theRect.height);
				}
				catch(PowerscribeException e)
				{
					itsLogger.error("Powerscribe SetFramePos failed, error = " + Long.toHexString(e.getError()));
				}
			}
		}
	}
	
	@Override
	public void minimizeWindow() {
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("minimizeWindow called when Powerscribe communication not initialized.");
		}
		else
		{
			itsLogger.debug("Powerscribe minimize requested.");
			try
			{
				nativeMinimize(itsNativePowerscribe);
			}
			catch(PowerscribeException e)
			{
				itsLogger.error("Powerscribe Minimize failed, error = " + Long.toHexString(e.getError()));
			}
		}
	}
	
	@Override
	public void maximizeWindow() {
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("mazimizeWindow called when Powerscribe communication not initialized.");
		}
		else
		{
			itsLogger.debug("Powerscribe maximize requested.");
			try
			{
				nativeMaximize(itsNativePowerscribe);
			}
			catch(PowerscribeException e)
			{
				itsLogger.error("Powerscribe Minimize failed, error = " + Long.toHexString(e.getError()));
			}
		}
	}
	
	@Override
	public void showWindow() {
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("showWindow called when Powerscribe communication not initialized.");
		}
		else
		{
			itsLogger.debug("Powerscribe Show requested.");
			try
			{
				nativeShow(itsNativePowerscribe, 1);
			}
			catch(PowerscribeException e)
			{
				itsLogger.error("Powerscribe Show failed, error = " + Long.toBinaryString(e.getError()));
			}
		}	
	}
	
	@Override
	public void hideWindow() {
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("hideWindow called when Powerscribe communication not initialized.");
		}
		else
		{
			itsLogger.debug("Powerscribe Hide requested.");
			try
			{
				nativeHide(itsNativePowerscribe);
			}
			catch(PowerscribeException e)
			{
				itsLogger.error("Powerscribe Hide failed, error = " + Long.toBinaryString(e.getError()));
			}
		}	
	
	}
	
	@Override
	public Rectangle getWindowLocationAndSize() {
		Rectangle aResult=null;
		if(itsNativePowerscribe==0)
		{
			itsLogger.warn("getWindowLocationAndSize called when Powerscribe communication not initialized.");
		}
		else
		{
			itsLogger.debug("Powerscribe GetFramePos requested.");
			try
			{
				int []aPos = nativeGetFramePos(itsNativePowerscribe);
				aResult=new Rectangle(aPos[0], aPos[1], aPos[2], aPos[3]);
			}
			catch(PowerscribeException e)
			{
				itsLogger.error("Powerscribe GetFramePos failed, error = " + Long.toHexString(e.getError()));
			}
		}
		return aResult;
	}
	
	/**
	 * Wraps the single accession in a one-element array so both overloads share the same checks
	 * and native call.
	 */
	protected void createReport(String theAccession, boolean theAddendum) throws VoiceLinkException {
		createReport(new String[] {theAccession}, theAddendum);
	}

	@Override
	public void createReport(String theAccession, String thePatientMRN) throws VoiceLinkException {
		createReport(theAccession, false);
	}

	/**
	 * Unlike openReport and saveReport, this throws VoiceLinkException when no handle exists; it
	 * also throws for a null or empty accession array.
	 */
	protected void createReport(String[] theAccessions, boolean theAddendum) throws VoiceLinkException {
		if (itsNativePowerscribe == 0) {
			itsLogger.warn("createReport called when Powerscribe communication not initialized.");
			throw new VoiceLinkException("createReport called when Powerscribe communication not initialized.");
		}
		if (theAccessions == null || theAccessions.length == 0) {
			itsLogger.warn("createReport called with no accession number.");
			throw new VoiceLinkException("createReport called with no accession number.");
		}
		if (itsLogger.isDebugEnabled()) {
			StringBuilder anAccList = new StringBuilder();
			for (String anAcc : theAccessions) {
				anAccList.append(" ");
				anAccList.append(anAcc);
			}
			itsLogger.debug("Powerscribe.createNewReport" + anAccList);
		}
		try {
			nativeCreateNewReport(itsNativePowerscribe, theAccessions, theAddendum);
		} catch (PowerscribeException e) {
			itsLogger.warn("Powerscribe CreateNewReport failed, error = " + Long.toHexString(e.getError()));
			throw new VoiceLinkException("Powerscribe CreateNewReport failed.");
		}
	
		
		// State 5 is set only after the native call returned without an exception; a failure
		// leaves itsState unchanged.
		itsState = 5;
	}
	@Override
	public void createReport(String[] theAccessions, String thePatientMRN) throws VoiceLinkException {
		createReport(theAccessions, false);
	}	
	@Override
	public void openReport(String accession, String patientMRN) throws VoiceLinkException {
		if (itsNativePowerscribe == 0)
		{
			itsLogger.warn("openReport called when Powerscribe communication not initialized.");
			return;
		}
		try {			
			int[] mro_ids = getReportIdsByAcc(accession);
			// This exception is thrown inside the try, so the catch below wraps it in a second
			// VoiceLinkException.
			if(mro_ids==null)
			{
				throw new VoiceLinkException("Trying to open non-existent report");
			}
			// Each id in the array costs one native state query until the first unsigned report is
			// found.
			int mro_id = getUnsignedReportId(mro_ids);
			itsLogger.info("Unsigned id="+ mro_id);
			if (mro_id != -1) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Powerscribe.editReport " + mro_id);
				}
				nativeEditReport(itsNativePowerscribe, mro_id);
				// State 2 is the same value getVoiceLinkState yields for an Edit notification.
				itsState = 2;
			}
			else {
				//Only signed reports found: create a new addendum report
				createReport(accession, true);
			}
		} catch (Exception e) {
			// The mapped PowerscribeException codes are rethrown as specific exceptions. All other
			// exceptions are wrapped in VoiceLinkException.
			if (e instanceof PowerscribeException) {
				// Only the error codes named below get their own exception types; every other code
				// becomes a plain VoiceLinkException.
				PowerscribeException p = (PowerscribeException) e;
				// Report is being edited (by this or another user)
				if (p.getError() == -2147220463L || p.getError() == -2147220458L) {
					throw new VoiceLinkReportInUseException(e);
				}
				// No privilege to open the report
				else if(p.getError() == -2147220437L)
				{
					throw new VoiceLinkReportNoPrivilegeException(e);
				}
				else
				{
					throw new VoiceLinkException(e);
				}
			} else {
				throw new VoiceLinkException(e);
			}
		}
	}
	
	/**
	 * Returns the first id, in array order, whose state is not in itsSignedStates, or -1 when all
	 * are signed or the array is empty. For example, with ids {11, 12} whose states are "Adap" and
	 * some other string, it returns 12.
	 */
	private int getUnsignedReportId(int[] theReportIds) throws PowerscribeException
	{
		int aResult=-1;
		for (int reportId : theReportIds) {
			String state = nativeGetReportState(itsNativePowerscribe, reportId);
			if(itsSignedStates.contains(state))
			{
				if(itsLogger.isDebugEnabled())
				{
					itsLogger.debug("Report "+reportId+" is signed, state:"+state);
				}	
			}
			else
			{
				if(itsLogger.isDebugEnabled())
				{
					itsLogger.debug("Report "+reportId+" is not signed, state:"+state);
				}				
				aResult=reportId;
				break;
			}
		}
		return aResult;		
	}

	@Override
	public void saveReport() throws VoiceLinkException {
		if (itsNativePowerscribe == 0)
		{
			itsLogger.warn("saveReport called when Powerscribe communication not initialized.");
			return;
		}
		itsLogger.debug("Powerscribe saveReport requested.");
		try {
			nativeSaveCurrentReport(itsNativePowerscribe);
		} catch (PowerscribeException e) {
			// No silence or voice recorded
			if (e.getError() == -2147220467L) {
				throw new VoiceLinkReportNoSoundException(e);
			// Report instance is already closed
			} else if(e.getError() == -2147220468L) {
				itsLogger.warn("Trying to save report that has been already closed. Probably transcribe and save event was not recognized.");
			} else {
				throw new VoiceLinkException(e);
			}
		}
	}
		
	@Override
	public void addAccessions(String[] theAccessions) throws VoiceLinkException {
		addRemoveAccessions(theAccessions, true);
	}

	@Override
	public void removeAccessions(String[] theAccessions) throws VoiceLinkException {
		addRemoveAccessions(theAccessions, false);
	}
	
	/**
	 * A failure on one accession is logged at info level and the loop goes on with the rest, so a
	 * partial result is not reported to the caller; a null array throws NullPointerException from
	 * the for-each.
	 */
	private void addRemoveAccessions(String[] theAccessions, boolean theAdd) throws VoiceLinkException {
		if (itsNativePowerscribe == 0) {
			throw new VoiceLinkException("Powerscribe not initialized");
		}
		for (String anAccession : theAccessions) {
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug((theAdd ? "Adding": "Removing") + " accession: " + anAccession);
			}
			try {
				nativeAddRemoveAccNumber(itsNativePowerscribe, anAccession, theAdd);
			} catch (PowerscribeException e) {
				itsLogger.info("Failed to " + (theAdd ? "add" : "remove") + " accession: " + anAccession + ", error = " + Long.toHexString(e.getError()));
			}
		}
			
	}

	@Override
	public void discardReport() throws VoiceLinkException {
		if (itsNativePowerscribe == 0)
		{
			itsLogger.warn("discardReport called when Powerscribe communication not initialized.");
			return;
		}		
		itsLogger.debug("Powerscribe discardReport requested.");
		try {
			nativeCancelCurrentReport(itsNativePowerscribe);
		}
		catch (PowerscribeException e)
		{
			// An already closed report instance is ignored
			if(e.getError() != -2147220468L)
			{
				throw new VoiceLinkException(e);
			}
		}
	}

	@Override
	public boolean login(String theUsername, String thePassword, String theServer, String theOtherData) {
		boolean aResult = false;
		if(isLoggedIn(theUsername,thePassword))
		{
			//Already logged in
			aResult=true;				
		}
		else
		{				
			// An existing handle is always deleted first, so at most one native instance belongs
			// to this object.
			if(itsNativePowerscribe!=0)
			{
				itsLogger.info("Cleaning up previous Powerscribe...");
				try
				{
					nativeDeletePowerscribe(itsNativePowerscribe);
				}
				catch(PowerscribeException e)
				{
					itsLogger.warn("login(): Could not delete previous native Powerscribe instance.", e);
				}
				itsNativePowerscribe=0;
			}				
			itsLogger.info("Launching Powerscribe...");
			
			try
			{
				// When creation throws, the handle keeps the 0 set above, which skips both the
				// registration and the login below.
				itsNativePowerscribe = nativeCreatePowerscribe();
			} 
			catch (PowerscribeException e)
			{
				itsLogger.error("Exception while creating Powerscribe instance, error = " + e.getError(), e);
			}
			if (itsNativePowerscribe != 0)
			{
				itsLogger.info("Registering for Powerscribe Events...");
				try
				{
					// Registers the class name and itsId with the native side; callbacks come back
					// through the static on* methods, which use that id to find this instance.
					nativeAdviseStatic(itsNativePowerscribe, Powerscribe.class.getName(), itsId);
				}
				catch(PowerscribeException e)
				{
					itsLogger.error("Exception while registering with Powerscribe instance, error = " + e.getError(), e);
					//Clean up
					try {nativeDeletePowerscribe(itsNativePowerscribe);}catch(Exception e1){}
					itsNativePowerscribe = 0;
				}
			}
			if (itsNativePowerscribe != 0)
			{		
				// The protected login runs only when both creation and registration succeeded;
				// otherwise the result stays false.
				aResult=login(theUsername, thePassword, theServer);				
			}
		}
		return aResult;
	}
	@Override
	public void closeApplication() {
		if (itsLoginCompleted) {
			logoff();
		} else {
			destroyOnLogoff();
		}
	}
	@Override
	public int getReportStatus(String accession, String patientMRN) {
		int aStatus = 3;
		if (itsNativePowerscribe != 0) {
			try {
				int[] mro_ids = getReportIdsByAcc(accession);
				if (mro_ids != null) {
					if (itsLogger.isDebugEnabled()) {
						for (int anId : mro_ids) {
							itsLogger.debug("Report mro_id = " + anId);
						}
					}
					int mro_id = getUnsignedReportId(mro_ids);
					if(mro_id == -1) {
						aStatus = 8;
					}
					else {
						aStatus = 7;
					}
				}
			}
			catch (PowerscribeException e) {
				itsLogger.warn("Checking for report existence resulted in an exception, error = "+e.getError(), e);
			}
		}
		return aStatus;
	}
	private int[] getReportIdsByAcc(String theAccession) throws PowerscribeException {
		// The result may be null, and openReport and getReportStatus both check for that.
		int[] aResult = nativeAccessionToUniqueId(itsNativePowerscribe, theAccession);
		return aResult;
	}
	
	@Override
	public void setVoiceLinkEventListener(IVoiceLinkEventListener theListener) {
		itsLogger.debug("setListener");
		itsVoicelinkEventSupport.setListener(theListener);
	}
	
	@Override
	public void removeVoiceLinkEventListener(IVoiceLinkEventListener theListener) {
		itsLogger.debug("removeListener");
		itsVoicelinkEventSupport.removeListener(theListener);
		
	}
	/**
	 * Only stores the state; callers that also need to notify the listener call fireVoiceLinkEvent
	 * separately, as onReportNotify does.
	 */
	protected void setState(int theState) {
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("setState " + theState);
		}
		itsState = theState;
	}
	@Override
	public int getState() {
		return itsState;
	}
	protected VoiceLinkEventGeneratorSupport getVoicelinkEventSupport() {
		return itsVoicelinkEventSupport;
	}
	/**
	 * Maps a notification code, plus the current report state for AfterDone, to a VoiceLink state,
	 * and -1 means that no event should fire. For example, Save gives 4, Cancel gives 3, and
	 * AfterDone with STATE_WAITING_ADAPTATION (12) gives 10. An unlisted code such as 7 also gives
	 * -1.
	 */
	protected int getVoiceLinkState(int theNewState, int theCurState) {
		// TODO Determine how to translate state information for Powerscribe.
		int aState = -1;
		itsLogger.info(itsTitle +" the new state is " + theNewState);
		itsLogger.info(itsTitle +" the current state is " + theCurState);
		if(theNewState == ReportNotification.Save)
		{
			aState = 4;
		}
		else if(theNewState == ReportNotification.Cancel)
		{
			aState = 3;
		}
		else if(theNewState == ReportNotification.BeforeDone)
		{
			aState = -1; //getting this event before dictate is done. 
		}
		else if(theNewState == ReportNotification.AfterDone)
		{
			// Only AfterDone looks at the current state; among the states checked,
			// STATE_SAVING_WAVEFILE gives 4, the same value as Save.
			if(theCurState == ReportStateType.STATE_WAITING_ADAPTATION)
			{
				aState = 10;
			}
			else if(theCurState == ReportStateType.STATE_SAVING_WAVEFILE)
				aState = 4; //done
			else if(theCurState == ReportStateType.STATE_WAITING_CORRECTION)
				aState = 11; //untranscribe. 
			else
			{
				itsLogger.info("After Done State:"+theCurState);
				aState = -1; 
			}
								
		}
		else if(theNewState == ReportNotification.Edit)
		{
			aState = 2;
		}
		else if(theNewState == ReportNotification.Create)
		{
			aState = 5;
		}

		else if(theNewState == ReportNotification.Delete)
		{
			aState = -1;
		}
		else if(theNewState == ReportNotification.Transcribed)
		{
			aState = 9;
		}

		return aState;
	}
	
	@Override
	public boolean isInstalled() {
		boolean anIsInstalled = false;
		itsLogger.debug("isInstalled");
		long aNativePowerscribe = 0;
		try {
			aNativePowerscribe = nativeCreatePowerscribe();
			// The flag is set before the delete, so a failure in the delete is logged as
			// unavailable but the method still returns true.
			anIsInstalled = true;
			nativeDeletePowerscribe(aNativePowerscribe);
		} catch (PowerscribeException e) {
			itsLogger.info(itsTitle + " is not available.");
			if (e.getError() == -2147467262L || e.getError() == -2147221164L) {
				itsLogger.info("The " + itsTitle + " interface may not be registered.");
			}
		}
		return anIsInstalled;
	}
	
	/**
	 * Helper methods for Powerscribe Callbacks
	 */
	public void onReportNotify(int theMroId, int theNewState, int theCurState) {
		// Runs on the native callback thread after the static dispatcher has found this instance.
		int aState = getVoiceLinkState(theNewState, theCurState);
		itsLogger.info("Powerscribe onReportNotify event.  New stateId = "+theNewState+", current stateId = "+theCurState);
		// State -1 both leaves itsState unchanged and keeps the listener from being notified.
		if(aState!=-1)
		{
			setState(aState);
			getVoicelinkEventSupport().fireVoiceLinkEvent(aState);
		}
	}
	
	/**
	 * Sets state 7 and fires it, then sets itsLoginCompleted and wakes the thread waiting in
	 * login; exceptions are caught so none reach the native caller.
	 */
	public void onLogin(int theUserId)
	{
		try
		{
			if(itsLogger.isDebugEnabled())
			{
				itsLogger.debug("PowerScribe onLogin event.  User Id = "+theUserId);
			}
			int aState = 7;
			setState(aState);
			getVoicelinkEventSupport().fireVoiceLinkEvent(aState);
			
			synchronized(itsLoginLockObject)
			{
				// The flag is written while holding the lock so the waiting thread sees it before
				// it can go back to waiting.
				itsLoginCompleted=true;
				itsLoginLockObject.notifyAll();
			}

		}
		catch(Exception e)
		{
			itsLogger.error("Exception occurred while processing onLogin event.", e);
		}	
		
	}
	/**
	 * Clears the login data and fires state 8 through destroyOnLogoff; the native handle is kept.
	 */
	public void onLogoff(int theUserId) {
		if(itsLogger.isDebugEnabled())
		{
			itsLogger.debug("Powerscribe onLogoff event.  User Id = "+theUserId);
		}
		destroyOnLogoff();
	}
	/**
	 * Queue-change notifications are accepted but ignored.
	 */
	public void onReportQueueChanged(int countRequests) {
	
	}
	
	/**
	 * Always agrees to the logoff.
	 */
	public boolean onLogoffQuery(int theUserId) {
		return true;
	}
	
	/**
	 * Ignores this second notification form; ReportNotification2 holds codes that this form of
	 * notification could use.
	 */
	public void onReportNotify2(int theMroId, int notification, String[] theAccessions) {
	
	}
	
	
	//Callbacks from native code
	private static Powerscribe getInstance(long theId) {
		// Scans the whole list without stopping at a match, so every cleared reference is pruned
		// in one pass; it returns null when the instance has been collected or the id was never
		// issued.
		Powerscribe anInstance = null;
		synchronized(itsInstances)
		{
			Iterator<WeakReference<Powerscribe>> anIterator = itsInstances.iterator();
			while (anIterator.hasNext())
			{
				WeakReference<Powerscribe> aWeakReference = anIterator.next();
				Powerscribe ps = aWeakReference.get();
				if (ps == null)
				{
					anIterator.remove();
				}
				else {
					// Ids come from a single counter, so at most one live instance can match.
					if (ps.itsId == theId) {
						anInstance = ps;
					}
				}
			}
		}
		return anInstance;
	}
	/**
	 * Static entry point for the native side: a notification for an instance that has been
	 * collected is dropped silently.
	 */
	public static void onReportNotify(long theId, int theMroId, int theNewState, int theCurState) {
		Powerscribe aPowerscribe = getInstance(theId);
		if (aPowerscribe != null) {
			aPowerscribe.onReportNotify(theMroId, theNewState, theCurState);
		}
	}
	public static void onLogin(long theId, int theUserId) {
		Powerscribe aPowerscribe = getInstance(theId);
		if (aPowerscribe != null) {
			aPowerscribe.onLogin(theUserId);
		}
	}
	public static void onLogoff(long theId, int theUserId) {
		Powerscribe aPowerscribe = getInstance(theId);
		if (aPowerscribe != null) {
			aPowerscribe.onLogoff(theUserId);
		}
	}
	public static void onReportQueueChanged(long theId, int countRequests) {
		Powerscribe aPowerscribe = getInstance(theId);
		if (aPowerscribe != null) {
			aPowerscribe.onReportQueueChanged(countRequests);
		}	
	}
	
	/**
	 * Defaults to true when no instance matches the id, so a logoff is never blocked by a missing
	 * object.
	 */
	public static boolean onLogoffQuery(long theId, int theUserId) {
		boolean aResult = true;
		Powerscribe aPowerscribe = getInstance(theId);
		if (aPowerscribe != null) {
			aResult = aPowerscribe.onLogoffQuery(theUserId);
		}
		return aResult;
	}
	
	public static void onReportNotify2(long theId, int theMroId, int notification, String[] theAccessionNumbers) {
		Powerscribe aPowerscribe = getInstance(theId);
		if (aPowerscribe != null) {
			aPowerscribe.onReportNotify2(theMroId, notification, theAccessionNumbers);
		}
	}	
	
	/**
	 * Every native method except this one takes the handle returned here, and failures are
	 * reported as PowerscribeException, whose getError code the callers above inspect.
	 */
	protected native long nativeCreatePowerscribe() throws PowerscribeException;
	protected native void nativeDeletePowerscribe(long theNativePowerscribe) throws PowerscribeException;
	protected native void nativeAdviseNotWorking(long theNativePowerscribe, Object theObject) throws PowerscribeException;
	/**
	 * The callbacks it sets up are routed by class name and id, not by an object reference.
	 */
	protected native void nativeAdviseStatic(long theNativePowerscribe, String theClassName, long theJavaObject) throws PowerscribeException;
	protected native void nativeInitialize(long theNativePowerscribe, String theServerList) throws PowerscribeException;
	protected native void nativeLogin(long theNativePowerscribe, String theUsername, String thePassword) throws PowerscribeException;
	protected native void nativeLogout(long theNativePowerscribe) throws PowerscribeException;
	protected native void nativeSetAutoNextEnable(long theNativePowerscribe, int anAutoNextEnableFlag) throws PowerscribeException;
	protected native int nativeGetUserProfile(long theNativePowerscribe, int theUpt) throws PowerscribeException;
	protected native void nativeRestore(long theNativePowerscribe) throws PowerscribeException;
	protected native void nativeSetFramePos(long theNativePowerscribe, int theXPos, int theYPos, int theWidth, int theHeight) throws PowerscribeException;
	protected native void nativeMinimize(long theNativePowerscribe) throws PowerscribeException;
	protected native void nativeMaximize(long theNativePowerscribe) throws PowerscribeException;
	protected native void nativeShow(long theNativePowerscribe, int theShowFlag) throws PowerscribeException;
	protected native void nativeHide(long theNativePowerscribe) throws PowerscribeException;
	protected native int[] nativeGetFramePos(long theNativePowerscribe) throws PowerscribeException;
	protected native void nativeCreateNewReport(long theNativePowerscribe, String[] theAccession, boolean createAddendum) throws PowerscribeException;
	protected native void nativeEditReport(long theNativePowerscribe, int theMroId) throws PowerscribeException;
	protected native String nativeGetReportState(long theNativePowerscribe, int theMroId) throws PowerscribeException;
	protected native void nativeSaveCurrentReport(long theNativePowerscribe) throws PowerscribeException;
	protected native void nativeAddRemoveAccNumber(long theNativePowerscribe, String theAccession, boolean addAccession) throws PowerscribeException;
	protected native void nativeCancelCurrentReport(long theNativePowerscribe) throws PowerscribeException;
	protected native int[] nativeAccessionToUniqueId(long theNativePowerscribe, String theAccession) throws PowerscribeException;

}
