package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.study.VoiceClip;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;

/**
 * Action to play the voice clip of a study.
 * 
 */
public class OSCVoiceClipCommand extends OSCActionCommand
{
    private static final long serialVersionUID = 1L;


    /**
     * Constructor
     * 
     * @param theStudySummary
     */
    public OSCVoiceClipCommand(OSCStudySummary theStudySummary)
    {
        super(theStudySummary);
    }


    /**
     * Setup initial state of the command.
     */
    @Override
    protected void init()
    {
        // The checks below only run when a study summary is present; with null, the state left by
        // super.init stands.
        super.init();

        // Disable this action if the study does not have voice clips
        if (itsStudySummary != null)
        {
            // Enabled state tracks whether the study has a voice clip, independent of the
            // privilege check below.
            setEnabled(itsStudySummary.isVoiceClipAvailable());

            // Hide this action if the user does not have the listen privilege
            boolean userHasAccessTo3DListen = PreferenceManager.getInstance().hasPrivilege("vw.canlisten");
            // This only ever hides; a user with the privilege keeps whatever visibility super.init
            // set.
            if(!userHasAccessTo3DListen)
                setVisible(false);
        }
    }


    /**
     * Get the template used to create the image for this icon.
     */
    @Override
    public String getIconTemplateFilename()
    {
        return "patdashboard/OSCVoiceClip.svgt";
    }


    /**
     * Get the label/tooltop text for this action.
     */
    @Override
    public String getToolTipText()
    {
        return "Play Voice Clip";
    }


    /**
     * Play the voice clip of the study.
     */
    @Override
    public void executeCommand(Object theSource) throws Exception
    {
        // Execute a new voice clip command on the same study summary
        VoiceClip vc = new VoiceClip();
        // Each run uses a new VoiceClip; theSource is not used.
        vc.execute(getStudySummary());
    }
}
