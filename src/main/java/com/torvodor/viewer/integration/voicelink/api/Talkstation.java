/*
 * Wraps a native application behind the IVoiceLinkComponent interface, using JNI methods that take
 * the handle kept in itsCApplication. getInstance hands out one shared instance. login creates
 * that handle when none exists, logs on and configures the application; closeApplication and
 * terminateCOMBinding delete it and reset the handle to 0, after which the report and window
 * methods do nothing. Report and accession methods format accession numbers into slash-prefixed
 * strings, call the native side, check its integer result and fire an integer state to listeners
 * through the shared itsVoicelinkEventSupport. The static callback methods only log what the
 * native side reports and return any value they receive unchanged.
 */
package com.torvodor.viewer.integration.voicelink.api;

import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.integration.voicelink.IVoiceLinkComponent;
import com.torvodor.viewer.integration.voicelink.IVoiceLinkEventListener;
import com.torvodor.viewer.integration.voicelink.VoiceLinkEventGeneratorSupport;
import com.torvodor.viewer.integration.voicelink.VoiceLinkException;

import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * Support for the TalkStation API.
 *
 * Requires the native VoiceLink library to be loadable by the JVM.
 */
public class Talkstation implements IVoiceLinkComponent {

    /**
     * Native application handle, where 0 means none exists. login creates it on demand, and
     * terminateCOMBinding and the probe in isInstalled set it back to 0; the report and window
     * methods skip their work while it is 0.
     */
    private long itsCApplication = 0;

    /**
     * Sends state events to the registered listener. closeApplication replaces this object with a
     * new one, so a listener set before a close has to be set again afterwards.
     */
    private VoiceLinkEventGeneratorSupport itsVoicelinkEventSupport
    = new VoiceLinkEventGeneratorSupport( this );

    /**
     * Last state value fired to listeners; each firing method sets it just before the fire call,
     * and nothing else here reads it.
     */
    private int itsState = 0;

    /**
     * Shared instance returned by getInstance, created on the first request.
     */
    private static Talkstation itsInstance = null;

    private static Logger itsLogger = Logger.getLogger(Talkstation.class);

    /**
     * Static synchronized, so concurrent first calls lock on the class and only one of them
     * creates the instance.
     */
    public static synchronized Talkstation getInstance()
    {
        if ( itsInstance == null )
        {
            itsInstance = new Talkstation();
            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("Creating new Talkstation instance" + itsInstance);
            }
        }
        return itsInstance;
    }

    /**
     * Runs when the class is initialized, before any native method of this class can be called.
     */
    static
    {
        NativeLibraryLoader.loadLibrary("VoiceLink");
    }

    /**
     * Returns true only when the application exists, logon returned 0 and each post-logon setting
     * call succeeded. Example: if nativeLogon returns 5, the method logs "returns error 5" and
     * returns false, but keeps the handle so a later login reuses it. theOtherData is not used.
     */
    @Override
    public boolean login(String theUsername, String thePassword, String theServer, String theOtherData)
    {
        // An existing handle is reused, so a second login after a failed logon does not create
        // another application.
        if ( itsCApplication == 0 )
        {
            try
            {
                itsCApplication = nativeCreateApplication();
                // Shows the new application and hides it again at once, so it stays hidden until
                // the logon below succeeds and it is shown again.
                nativeSetVisible(itsCApplication, true);
                nativeSetVisible(itsCApplication, false);
                if (itsLogger.isDebugEnabled())
                {
                    itsLogger.debug("TalkStation version " + nativeGetTalkVersion(itsCApplication));
                }
            }
            catch ( Exception e )
            {
                itsLogger.error( "Talkstation.login ", e );
                // Creation or a first setup call threw; the handle is reset so that the next login
                // tries to create the application again.
                itsCApplication = 0;
                return false;
            }

        }

        // Stays -1 when nativeLogon throws any error other than the one singled out below, so the
        // ret check then logs and returns false while keeping the handle.
        int ret = -1;
        try
        {
            if ( itsLogger.isDebugEnabled() )
            {
                int anAppState = nativeGetAppState( itsCApplication );
                itsLogger.debug( "Talkstation: calling login user:" + theUsername + " server:" + theServer + " state:" +  anAppState);
            }

            ret = nativeLogon( itsCApplication, theUsername, thePassword, theServer );
        }
        catch( TalkstationException e )
        {
            // Only this error code deletes the native application here; any other
            // TalkstationException is dropped silently and ends as a failed logon through ret.
            if ( e.getError() == TalkstationException.ERROR_0x800a005b )
            {
                itsLogger.error("Talkstation.login ", e);
                terminateCOMBinding();
                return false;
            }
        }

        // Any non-zero result, including the -1 left by a swallowed exception, counts as a failed
        // logon.
        if (ret != 0)
        {
            itsLogger.error("Talkstation.login returns error " + ret);
            return false;
        }

        try
        {
            // The window becomes visible only after a successful logon.
            nativeSetVisible(itsCApplication, true);
            itsLogger.debug("Talkstation: set event listener");
            // Registers this class by name, with listener id 1, as the native event receiver; the
            // static methods in the callback section below take a long id as their first argument.
            nativeSetListenerStatic(itsCApplication, Talkstation.class.getName(), 1L);
            nativeSetAllowLogoff(itsCApplication, false);
            nativeSetAutoCreateTempOrders(itsCApplication, true);
            nativeSetContinuousReco(itsCApplication, true);
        }
        catch( TalkstationException e )
        {
            itsLogger.error("Talkstation.login ", e);
            // If any setting call throws, the whole application is deleted and login fails, so no
            // partly configured session is kept.
            terminateCOMBinding();
            return false;
        }

        return true;
    }


    /**
     * Logs off, deletes the native application and fires two states. A failed logoff is logged but
     * deletion still goes ahead; with no application the method does nothing.
     */
    @Override
    public void closeApplication()
    {
        if (itsCApplication != 0)
        {
            try
            {
                 try
                 {
                     if ( itsLogger.isDebugEnabled() )
                     {
                         itsLogger.debug( "Talkstation: calling logOff" );
                     }
                     nativeLogoff(itsCApplication);
                 }
                 catch ( Exception e )
                 {
                     itsLogger.error("Talkstation.closeApplication ", e);
                 }
                // Deletes the application and sets the handle to 0 before any event is fired, so a
                // listener that queries this object sees no application.
                terminateCOMBinding();

                // State 1 goes to the listeners registered before the close; the support object is
                // then replaced, so the state 0 event below is sent through the new object.
                itsState = 1;
                itsVoicelinkEventSupport.fireVoiceLinkEvent( itsState);
                    // Post a closed event, then drop the registered listeners and reset itsState
                itsVoicelinkEventSupport = new VoiceLinkEventGeneratorSupport( this );
                itsState = 0;
                itsVoicelinkEventSupport.fireVoiceLinkEvent( itsState );
            }
            catch( Exception e )
            {
                itsLogger.error("Talkstation.closeApplication ", e);
            }
        }
    }

    /**
     * Logs off without deleting the application, so a later login reuses the same handle. Skipped
     * when the app state is tsStartUp (0); since getAppState also yields 0 when the query throws,
     * a failing state query skips the logoff too.
     */
    @Override
    public void logoff()
    {
        if (itsCApplication != 0)
        {
            if ( getAppState() != tsAppStates.tsStartUp.getState() )
            {
                try
                {
                    // Logoff Application
                    itsLogger.debug( "Talkstation: calling logOff" );
                    int aRet = nativeLogoff(itsCApplication);
                    // A non-zero result becomes an exception so it lands in the catch below and
                    // state 8 is not fired.
                    if ( aRet != 0 )
                    {
                        throw new Exception("Logoff failed");
                    }

                    itsState = 8;
                    itsVoicelinkEventSupport.fireVoiceLinkEvent(itsState);
                }
                catch (Exception e)
                {
                    itsLogger.error("Talkstation.logoff ", e);
                }
            }
        }
    }

    /**
     * Creates an application only to probe when none exists, then deletes it and resets the
     * handle, so the check leaves no new application behind. With a live handle it returns true
     * without any native call.
     */
    @Override
    public boolean isInstalled()
    {
        boolean anIsInstalled = false;
        boolean aNewInstance = false;
        if (itsCApplication == 0)
        {
            try
            {
                itsCApplication = nativeCreateApplication();
                aNewInstance = true;
                if (itsLogger.isDebugEnabled())
                {
                    itsLogger.debug("TalkStation version " + nativeGetTalkVersion(itsCApplication));
                }
            }
            catch (Exception e)
            {
                // A creation failure means the result is false; the exception itself is not
                // logged.
                itsCApplication = 0;
            }
        }
        anIsInstalled = (itsCApplication != 0);
        if (!anIsInstalled)
        {
            itsLogger.warn("TalkStation client is not installed");
        }
        if (aNewInstance)
        {
            try
            {
                // The probe handle is reset to 0 below even when this delete throws.
                nativeDeleteApplication(itsCApplication);
            }
            catch (Exception e)
            {
                itsLogger.warn("Encountered problem deleting talkstation interface when checking if installed.");
            }
            itsCApplication = 0;
        }
        return anIsInstalled;
    }

    @Override
    public void setVoiceLinkEventListener(IVoiceLinkEventListener theListener)
    {
        itsVoicelinkEventSupport.setListener(theListener);
    }

    @Override
    public void removeVoiceLinkEventListener(IVoiceLinkEventListener theListener)
    {
        itsVoicelinkEventSupport.removeListener(theListener);
    }

    /**
     * Passes theAccession as given, without the slash prefix that createReport adds; thePatientMRN
     * is not used. A non-zero result throws into this method's own catch, so no event is fired and
     * the caller gets no error.
     */
    @Override
    public void openReport(String theAccession, String thePatientMRN)
    {
        if (itsCApplication != 0)
        {
            try
            {
                itsLogger.debug("Talkstation: calling openReport");
                int ret = nativeOpenReport(itsCApplication, theAccession);
                if ( ret != 0 )
                {
                    itsLogger.error("TalkStation.openReport failed with error:" + ret);
                    throw new RuntimeException("Existing report not opened");
                }

                // Makes the window visible if it is hidden, before state 5 is fired.
                if ( ! nativeGetVisible(itsCApplication) )
                {
                    nativeSetVisible(itsCApplication, true);
                }

                itsState = 5;
                itsVoicelinkEventSupport.fireVoiceLinkEvent(itsState);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.openReport ", e);
            }
        }
    }

    /**
     * Prefixes the accession with a slash, e.g. "A123" becomes "/A123", and asks the native side
     * for a new report; a null or empty accession is passed on as null. thePatientMRN is not used.
     */
    @Override
    public void createReport(String theAccession, String thePatientMRN)
    {
        if (itsCApplication != 0)
        {
            try
            {
                String mungedAccession = formatAccessionNumber(theAccession);

                if (itsLogger.isDebugEnabled())
                {
                    itsLogger.debug("Talkstation: calling newReport " + mungedAccession);
                }

                int ret = nativeNewReport(itsCApplication, mungedAccession);
                if (ret != 0)
                {
                    itsLogger.error("Talkstation.createReport failed with error:" + ret);
                    // Thrown into the catch below, which only logs, so state 5 is fired only after
                    // a successful creation.
                    throw new RuntimeException("Report not created");
                }

                itsLogger.debug("Talkstation: calling getReportText");

                if (!nativeGetVisible(itsCApplication))
                {
                    nativeSetVisible(itsCApplication, true);
                }

                itsState = 5;
                itsVoicelinkEventSupport.fireVoiceLinkEvent(itsState);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.createReport ", e);
            }
        }
    }

    /**
     * Returns 3 when there is no application, when the native side gives a null or empty report ID
     * for the accession, or when the lookup throws; returns 4 when an ID is found. The accession
     * is passed without a slash prefix, and thePatientMRN is not used.
     */
    @Override
    public int getReportStatus(String theAccession, String thePatientMRN)
    {
        if ( itsCApplication == 0 )    // Check if App is created
        {
            return 3;
        }
        try
        {
            String aReportID = nativeGetReportIDEx( itsCApplication, theAccession );
            if ( StringUtils.isNullOrEmpty(aReportID) )
            {
                return 3;
            }
            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("TalkStation getReportStatus report ID:" + aReportID);
            }
            return 4;
        }
        catch ( Exception e )
        {
        }
        // Reached when the lookup threw; that exception is dropped without logging.
        return 3;
    }

    /**
     * Works like the single-accession createReport but joins all accessions, e.g. {"A1", "A2"}
     * becomes "/A1/A2". A null or empty array is rejected before any native call.
     */
    @Override
    public void createReport(String[] accessions, String patientMRN)
    {
        if (itsCApplication != 0)
        {
            try
            {
                if ( accessions == null || accessions.length == 0 )
                {
                    throw new VoiceLinkException(new Exception("invalid parameter for createReport"));
                }

                String mungedAccession = formatAccessionNumbers( accessions );
                if (itsLogger.isDebugEnabled())
                {
                    itsLogger.debug("Talkstation: calling newReport " + mungedAccession);
                }

                int ret = nativeNewReport(itsCApplication, mungedAccession);
                if (ret != 0)
                {
                    itsLogger.error("TalkStation.newReport failed with error:" + ret);
                    throw new RuntimeException("Report not created");
                }

                itsLogger.debug("Talkstation: calling getReportText");

                if (!nativeGetVisible(itsCApplication))
                {
                    nativeSetVisible(itsCApplication, true);
                }

                itsState = 5;
                itsVoicelinkEventSupport.fireVoiceLinkEvent(itsState);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.createReport ", e);
            }
        }
    }

    /**
     * Unlike report creation, a non-zero result is only warned about and state 4 is fired
     * regardless; only a thrown exception stops the event.
     */
    @Override
    public void saveReport()
    {
        if (itsCApplication != 0)
        {
            try
            {
                itsLogger.debug("Talkstation: calling saveCurrentReport");
                int aRet = nativeSaveCurrentReport(itsCApplication);
                if (aRet != 0)
                {
                    itsLogger.warn("TalStation.saveCurrentReport failed with error:" + aRet);
                }

                itsState = 4;
                itsVoicelinkEventSupport.fireVoiceLinkEvent(itsState);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.saveReport ", e);
            }
        }
    }

    /**
     * Same pattern as saveReport: a non-zero result is only warned about, and state 4 is fired
     * anyway.
     */
    @Override
    public void discardReport()
    {
        if (itsCApplication != 0)
        {
            try
            {
                itsLogger.debug("Talkstation: calling discardCurrentReport");
                int aRet = nativeDiscardCurrentReport(itsCApplication);
                if (aRet != 0)
                {
                    itsLogger.warn("TalStation.discardCurrentReport failed with error:" + aRet);
                }

                itsState = 4;
                itsVoicelinkEventSupport.fireVoiceLinkEvent(itsState);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.discardReport ", e);
            }
        }
    }


    /**
     * Adds orders for the accessions in the "/acc1/acc2" form. A non-zero result is only warned
     * about and state 4 still fires; a null or empty array is formatted to null and passed on as
     * null.
     */
    @Override
    public void addAccessions( String[] theAccessions )
    {
        if (itsCApplication != 0)
        {
            try
            {
                itsLogger.debug("Talkstation: calling addAccessions");
                    // Accession numbers need format like: "/acc1/acc2/acc3"
                String mungedAccession = formatAccessionNumbers( theAccessions );

                itsLogger.info("Talkstation: nativeAddOrders for " + mungedAccession);

                int aRet = nativeAddOrders(itsCApplication, mungedAccession);
                if ( aRet != 0 )
                {
                    itsLogger.warn("TalStation.nativeAddOrders failed with error:" + aRet);
                }

                itsState = 4;
                itsVoicelinkEventSupport.fireVoiceLinkEvent(itsState);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.addAccessions ", e);
            }
        }
    }

    @Override
    public void removeAccessions( String[] theAccessions)
    {
        //TODO: fix me
    }

    @Override
    public void setAutoNextEnable(boolean theEnableFlag)
    {
           //NO OP
    }

    /**
     * Builds the bounds from four separate native reads, e.g. left 100, top 50, width 800 and
     * height 600 give Rectangle(100, 50, 800, 600). Returns null when there is no application or
     * any read throws, so callers must handle null.
     */
    @Override
    public Rectangle getWindowLocationAndSize()
    {
        if (itsCApplication != 0)
        {
            try
            {
                itsLogger.debug("Talkstation: calling getLeft");
                int x = nativeGetLeft(itsCApplication);

                itsLogger.debug("Talkstation: calling getTop");
                int y = nativeGetTop(itsCApplication);

                itsLogger.debug("Talkstation: calling getWidth");
                int width = nativeGetWidth(itsCApplication);

                itsLogger.debug("Talkstation: calling getHeight");
                int height = nativeGetHeight(itsCApplication);

                return new Rectangle(x, y, width, height);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.getWindowLocationAndSize ", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public void minimizeWindow()
    {
        setWindowState(1);
    }

    @Override
    public void maximizeWindow()
    {
        setWindowState(2);
    }

    /**
     * Makes the window visible, then leaves it alone if its state is 0 (normal) or 2 (maximized).
     * Any other state, such as 1 (minimized), is set to 0.
     */
    @Override
    public void showWindow() {
        if (itsCApplication != 0)
        {
            try
            {
                itsLogger.debug("Talkstation: calling getVisible()");
                if (!nativeGetVisible(itsCApplication))
                {
                    itsLogger.debug("Talkstation: calling setVisible(true)");
                    nativeSetVisible(itsCApplication, true);
                }
                itsLogger.debug("Talkstation: calling getWindowState()");
                int ret = nativeGetWindowState(itsCApplication);
                // Already normal or maximized: nothing to do
                if (ret == 0 || ret == 2)
                {
                    // Returning here still leaves the window visible from the step above.
                    return;
                }

                nativeSetWindowState(itsCApplication, 0);
                itsLogger.debug("Talkstation: calling setAlwaysOnTop(true)");
                // Turns always-on-top on and straight back off, so the window does not end up
                // pinned above other windows.
                nativeSetAlwaysOnTop(itsCApplication, true);

                itsLogger.debug("Talkstation: calling setAlwaysOnTop( false )");
                nativeSetAlwaysOnTop(itsCApplication, false);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.showWindow ", e);
            }
        }
    }

    @Override
    public void hideWindow()
    {
        // Uses the same state 1 as minimizeWindow; setWindowState first makes the window visible,
        // so it ends up minimized rather than invisible.
        setWindowState(1);
    }

    @Override
    public void restoreWindow()
    {
        setWindowState(0);
    }

    /**
     * A null rect, or one with zero width or height, falls back to the normal state 0. Otherwise
     * the window is made visible and moved and sized to the rect; the result of nativeMove is
     * ignored.
     */
    @Override
    public void restoreWindow(Rectangle theRect)
    {
        if (theRect == null || theRect.width == 0 || theRect.height == 0)
        {
            setWindowState(0);
        }
        else if (itsCApplication != 0)
        {
            try
            {
                itsLogger.debug("Talkstation: calling getVisible()");
                if (!nativeGetVisible(itsCApplication))
                {
                    itsLogger.debug("Talkstation: calling setVisible(true)");
                    nativeSetVisible(itsCApplication, true);
                }
                itsLogger.debug("Talkstation: calling move()");
                nativeMove(itsCApplication, theRect.x, theRect.y, theRect.width, theRect.height);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.restoreWindow ", e);
            }
        }
    }

    /**
     * Set the window state to either normal, minimized or maximized
     * @param theState - 0 normal, 1 minimized, 2 maximized
     */
    private void setWindowState(int theState)
    {
        if (itsCApplication != 0)
        {
            try
            {
                itsLogger.debug("Talkstation: calling getVisible()");
                if (!nativeGetVisible(itsCApplication))
                {
                    itsLogger.debug("Talkstation: calling setVisible(true)");
                    nativeSetVisible(itsCApplication, true);
                }

                itsLogger.debug("Talkstation: calling getWindowState()");
                int ret = nativeGetWindowState(itsCApplication);

                // Sets the state only when it differs, e.g. asking for 2 while the window reports
                // 2 makes no state call; the visibility step above runs either way.
                if (ret != theState)
                {
                    if (itsLogger.isDebugEnabled())
                    {
                        itsLogger.debug("Talkstation: calling setWindowState(" + String.valueOf(theState) + ")");
                    }
                    nativeSetWindowState(itsCApplication, theState);
                }
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.setWindowState state: " + theState, e);
            }
        }
    }

    /**
     * Accession numbers need format like: "/acc1/acc2/acc3"
     */
    private String formatAccessionNumbers( String[] theAccessions)
    {
        // Null or empty input yields null rather than an empty string. Each element gets its own
        // leading slash, and StringBuffer appends a null element as the text "null", e.g. {"A1",
        // null} gives "/A1/null".
        if ( theAccessions == null || theAccessions.length == 0 )
        {
            return null;
        }
        StringBuffer aFormatedStr = new StringBuffer();

        for ( String anAcc : theAccessions )
        {
            aFormatedStr.append("/");
            aFormatedStr.append( anAcc );
        }
        return aFormatedStr.toString();
    }

    /**
     * Accession number needs format like: "/acc1"
     */
    private String formatAccessionNumber(String theAccession)
    {
        // Null or empty input yields null, so a lone "/" is never produced.
        if ( theAccession == null || theAccession.length() == 0 )
        {
            return null;
        }
        StringBuffer aFormatedStr = new StringBuffer("/");
        aFormatedStr.append( theAccession );

        return aFormatedStr.toString();
    }


    /**
     * Deletes the native application and resets the handle to 0 even when the delete throws, so
     * the next login creates a new application.
     */
    private void terminateCOMBinding()
    {
        if (itsCApplication != 0)
        {
            try
            {
                itsLogger.debug("Talkstation: deleting application.");
                nativeDeleteApplication(itsCApplication);
            }
            catch (Exception e)
            {
                itsLogger.error("Talkstation.terminateCOMBinding ", e);
            }

            itsCApplication = 0;
        }
    }

    /**
     * Returns the live native app state, not the itsState value last fired to listeners.
     */
    @Override
    public int getState()
    {
        return getAppState();
    }

    /**
     * Queries the native side with the current handle; any exception is logged and the tsStartUp
     * code 0 is returned instead, which logoff treats as "not logged on".
     */
    private int getAppState()
    {
        int aState =  tsAppStates.tsStartUp.getState();
        try
        {
            aState = nativeGetAppState( itsCApplication );
        }
        catch ( Exception e )
        {
            itsLogger.error("Talkstation.getAppState ", e);
        }
        return aState;
    }

    @Override
    public int getUserProfile(int theType)
    {
        return 0;    //TODO: implement me
    }

    /*
     * *******************************************************************************************************************
     * *******************************************************************************************************************
     *   Callback functions
     * *******************************************************************************************************************
     * *******************************************************************************************************************
     */
    public static void actionIssued(long anId, short anAction)
    {
        // The callbacks below are static and only log at debug level; they touch no instance state
        // and fire no listener events.
        if ( itsLogger.isDebugEnabled() )
        {
            itsLogger.debug("Talkstation: actionIssued (Action:" + anAction + ")" );
        }
    }

    /**
     * Returns the state it was given, unchanged.
     */
    public static int appStateChanged(long anId, int anAppState)
    {
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: appStateChanged ";
            aMessage += "(AppState: " + anAppState + ") ";
            itsLogger.debug( aMessage );
        }
        return anAppState;  //TODO how should this be translated
    }

    /**
     * Returns the mode it was given, unchanged.
     */
    public static boolean dictationMode(long anId, boolean aMode)
    {
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: dictationMode ";
            aMessage += "(Mode: " + aMode + ") ";
            itsLogger.debug( aMessage );
        }
        return aMode;  //TODO how should this be translated
    }

    public static void keyDown(long anId, short[] aCodeAndShift)
    {
        // Elements 0 and 1 are read only when debug logging is on, so the array must hold at least
        // two elements then.
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: keyDown ";
            aMessage += "(KeyCode: " + aCodeAndShift[0] + ") ";
            aMessage += "(Shift: " + aCodeAndShift[1] + ") ";
            itsLogger.debug( aMessage );
        }
    }

    /**
     * Returns the key value it was given, unchanged.
     */
    public static short keyPress(long anId, short aKeyAscii)
    {
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: keyPress ";
            aMessage += "(KeyAscii: " + aKeyAscii + ") ";
            itsLogger.debug( aMessage );
        }
        return aKeyAscii;  //TODO how should this be translated
    }

    public static void keyUp(long anId, short[] aCodeAndShift)
    {
        // Elements 0 and 1 are read only under debug logging, so the array needs at least two
        // elements then.
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: keyUp ";
            aMessage += "(KeyCode: " + aCodeAndShift[0] + ") ";
            aMessage += "(Shift: " + aCodeAndShift[1] + ") ";
            itsLogger.debug( aMessage );
        }
    }

    /**
     * Returns the report state it was given, unchanged.
     */
    public static int reportStateChanged( long anId, int aReportState )
    {
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: reportStateChanged ";
            aMessage += "(ReportState: " + aReportState + ") ";
            itsLogger.debug( aMessage );
        }
        return aReportState;  //TODO how should this be translated
    }

    public static void reportStateChangedEx( long anId, int[] aReportState, String[] aReportID )
    {
        // Both arrays are read at index 0 only under debug logging.
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: reportStateChangedEx ";
            aMessage += "(ReportState: " + aReportState[0] + ") ";
            aMessage += "(ReportID: " + aReportID[0] + ") ";
            itsLogger.debug( aMessage );
        }
    }

    public static void speechCommand(long anId, String[] aRule, String[] aPhrase, String[] aParsed, int[] aCmdID)
    {
        // Each array is read at index 0 only when debug logging is on.
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: speechCommand ";
            aMessage += "(Rule: " + aRule[0] + ") ";
            aMessage += "(Phrase: " + aPhrase[0] + ") ";
            aMessage += "(Parsed: " + aParsed[0] + ") ";
            aMessage += "(CmdID: " + aCmdID[0] + ") ";
            itsLogger.debug( aMessage );
        }
    }

    public static void speechMicButtonDown(long anId, short[] aCodeAndShift)
    {
        // Needs at least two elements when debug logging is on.
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: speechMicButtonDown ";
            aMessage += "(ButtonCode: " + aCodeAndShift[0] + ") ";
            aMessage += "(Shift: " + aCodeAndShift[1] + ") ";
            itsLogger.debug( aMessage );
        }
    }

    public static void speechMicButtonUp(long anId, short[] aCodeAndShift)
    {
        // Needs at least two elements when debug logging is on.
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: speechMicButtonUp ";
            aMessage += "(ButtonCode: " + aCodeAndShift[0] + ") ";
            aMessage += "(Shift: " + aCodeAndShift[1] + ") ";
            itsLogger.debug( aMessage );
        }
    }

    /**
     * Returns the window state it was given, unchanged.
     */
    public static short windowStateChanged(long anId, short aWindowState)
    {
        if ( itsLogger.isDebugEnabled() )
        {
            String aMessage = "Talkstation: windowStateChanged ";
            aMessage += "(WindowState: " + aWindowState + ") ";
            itsLogger.debug( aMessage );
        }
        return aWindowState;  //TODO how should this be translated
    }

    /**
     * Returns the handle stored in itsCApplication; the other native methods take that handle as
     * their first argument.
     */
    private native long nativeCreateApplication()
    throws TalkstationException;

    private native void nativeDeleteApplication(long theApplication)
    throws TalkstationException;

    private native void nativeSetVisible( long theApplication, boolean isVisible )
    throws TalkstationException;

    private native String nativeGetTalkVersion( long theApplication )
    throws TalkstationException;

    private native int nativeGetAppState( long theApplication )
    throws TalkstationException;

    private native int nativeLogon( long theApplication, String theUsername, String thePassword, String theServer )
    throws TalkstationException;

    private native void nativeSetListenerNotWorking( long theApplication, Object theListener )
    throws TalkstationException;

    private native void nativeSetListenerStatic( long theApplication, String theListenerClass, long theListenerId )
    throws TalkstationException;

    private native void nativeSetAllowLogoff( long theApplication, boolean isAllowed )
    throws TalkstationException;

    private native void nativeSetAutoCreateTempOrders( long theApplication, boolean isEnabled )
    throws TalkstationException;

    private native void nativeSetContinuousReco( long theApplication, boolean isEnabled )
    throws TalkstationException;

    /**
     * Callers treat a return of 0 from this and the other int-returning report calls as success.
     */
    private native int nativeLogoff( long theApplication )
    throws TalkstationException;

    private native int nativeOpenReport(long theApplication, String theAccession)
    throws TalkstationException;

    private native boolean nativeGetVisible( long theApplication )
    throws TalkstationException;

    private native int nativeNewReport( long theApplication, String theAccession  )
    throws TalkstationException;

    /**
     * A null or empty result is read by getReportStatus as "no report".
     */
    private native String nativeGetReportIDEx( long theApplication, String theAccession )
    throws TalkstationException;

    private native int nativeSaveCurrentReport( long theApplication )
    throws TalkstationException;

    private native int nativeDiscardCurrentReport( long theApplication )
    throws TalkstationException;

    private native int nativeSetOrders( long theApplication, String theAccessions  )
    throws TalkstationException;

    private native int nativeAddOrders( long theApplication, String theAccession )
    throws TalkstationException;

    private native int nativeDeleteOrder( long theApplication, String theAccession  )
    throws TalkstationException;

    private native int nativeGetLeft( long theApplication )
    throws TalkstationException;

    private native int nativeGetTop( long theApplication )
    throws TalkstationException;

    private native int nativeGetWidth( long theApplication )
    throws TalkstationException;

    private native int nativeGetHeight( long theApplication )
    throws TalkstationException;

    /**
     * Compared against the 0, 1 and 2 codes used by setWindowState and showWindow.
     */
    private native int nativeGetWindowState( long theApplication )
    throws TalkstationException;

    private native void nativeSetWindowState( long theApplication, int theState )
    throws TalkstationException;

    private native void nativeSetAlwaysOnTop( long theApplication, boolean isOnTop )
    throws TalkstationException;

    private native int nativeMove( long theApplication,
                                   int theX,
                                   int theY,
                                   int theWidth,
                                   int theHeight )
    throws TalkstationException;


    /**
     *  Application states
     *
     */
    public enum tsAppStates
    {
       /**
        * logoff compares nativeGetAppState's result with these codes; tsStartUp (0) is the only
        * one referenced in this class.
        */
       tsStartUp(0),
       tsLogon(1),
       tsDictation(2),
       tsOrders(3),
       tsReports(4),
       tsCoding(5),
       tsMammo(6),
       tsMacro(7),
       tsUserAdmin(8),
       tsUserPrefs(9),
       tsSysPrefs(10),
       tsAssignAttending(11);

        private int itsAppState = 0;

        tsAppStates(int theAppState)
        {
            itsAppState = theAppState;
        }

        /**
         * Returns the integer code given to the constant.
         */
        public int getState()
        {
            return itsAppState;
        }
    };



} // end of Talkstation
