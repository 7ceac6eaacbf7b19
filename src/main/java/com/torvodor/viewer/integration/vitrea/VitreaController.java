/*
 * Launches, and later unloads, one study in the external Vitrea viewer by running command lines
 * built from the "launchVitrea" preference. launch records the study, series and image UIDs and
 * marks the controller active. unload reuses those stored UIDs to build the unload command and
 * then clears them, so it only acts after a launch.
 */
package com.torvodor.viewer.integration.vitrea;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ExternalApplication;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.integration.ExternalProcessLauncher;

public class VitreaController extends ExternalProcessLauncher
{
    private static VitreaController  INSTANCE;

    private volatile boolean         itsActive;

    private String                   itsStudyInstanceUID = null;
    private String                   itsSeriesUID        = null;
    private String                   itsImageUID         = null;

    private VitreaController()
    {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static VitreaController getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new VitreaController();
        }

        return INSTANCE;
    }

    /**
     * The active flag and UIDs are set before the preference is checked, so they stay set even
     * when the preference is missing and nothing is launched.
     */
    public void launch(String theStudyInstanceUID, String theSeriesUID, String theImageUID)
    {
        itsActive = true;

        itsStudyInstanceUID = theStudyInstanceUID;
        itsSeriesUID = theSeriesUID;
        itsImageUID = theImageUID;

        ExternalApplication aVitrea = null;

        String prefValue = PreferenceManager.getInstance().getPreference("launchVitrea");

        if (prefValue != null && prefValue.trim().length() > 0)
        {
            // The trimmed preference must split into exactly two comma-separated parts, which
            // become the last two ExternalApplication arguments; a third comma, or none, leaves
            // Vitrea unconfigured.
            String[] parameters = prefValue.trim().split(",");

            if (parameters.length == 2)
            {
                aVitrea = new ExternalApplication(null, null, null, parameters[0], parameters[1]);
            }
        }

        if (aVitrea == null)
        {
            itsLogger.error("Vitrea not configured or malformatted. Preference Value: " + prefValue);
            return;
        }

        String aCmd = aVitrea.getLoadCommand();

        // Each placeholder is replaced by the matching UID, so a template such as "open STUDYUID"
        // becomes "open " followed by the study UID.
        aCmd = StringUtils.replace(aCmd, "STUDYUID", theStudyInstanceUID);
        aCmd = StringUtils.replace(aCmd, "SERIESUID", theSeriesUID);
        aCmd = StringUtils.replace(aCmd, "IMAGEUID", theImageUID);

        itsLogger.info("Launching Vitrea:" + aCmd);

        launchProcess(aCmd, false);
    }

    public void unload()
    {
        // Logs and returns without running anything when no launch has marked the controller
        // active.
        if (!isActive())
        {
            itsLogger.info("Vitrea process it not running. Cannot unload");
            return;
        }

        ExternalApplication aVitrea = null;

        String prefValue = PreferenceManager.getInstance().getPreference("launchVitrea");

        if (prefValue != null && prefValue.trim().length() > 0)
        {
            String[] parameters = prefValue.trim().split(",");

            if (parameters.length == 2)
            {
                aVitrea = new ExternalApplication(null, null, null, parameters[0], parameters[1]);
            }
        }

        if (aVitrea == null)
        {
            itsLogger.error("Vitrea not configured or malformatted. Preference Value: " + prefValue);
            return;
        }

        String aCmd = aVitrea.getUnloadCommand();

        // Uses the UIDs stored by the last launch, since unload takes no arguments.
        aCmd = StringUtils.replace(aCmd, "STUDYUID", itsStudyInstanceUID);
        aCmd = StringUtils.replace(aCmd, "SERIESUID", itsSeriesUID);
        aCmd = StringUtils.replace(aCmd, "IMAGEUID", itsImageUID);

        itsLogger.info("Unloading Vitrea:" + aCmd);

        launchProcess(aCmd, false);

        // Cleared only after the unload command has been handed to launchProcess; a malformed
        // preference returns earlier and leaves the controller active.
        itsActive = false;

        itsStudyInstanceUID = null;
        itsSeriesUID = null;
        itsImageUID = null;
    }

    @Override
    public boolean isActive()
    {
        return itsActive;
    }
}
