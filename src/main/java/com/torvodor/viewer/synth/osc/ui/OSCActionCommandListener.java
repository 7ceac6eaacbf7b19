package com.torvodor.viewer.synth.osc.ui;

/**
 * Interface is used to provide generic callback mechanism for any of the OSC file action event.
 * 
 */
public interface OSCActionCommandListener {

    /**
     * Function will be used to execute the OSC command execution.
     * 
     * @param : theCommand - OSCActionCommand object
     * @return : N/A
     */
    public abstract void executeOSCActionCommand(OSCActionCommand theCommand);
}
