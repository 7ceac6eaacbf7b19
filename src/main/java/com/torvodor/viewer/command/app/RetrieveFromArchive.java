package com.torvodor.viewer.command.app;

import com.torvodor.client.worklist.core.util.RetrieveManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;

/**
 * A command that restores a study from the Archive. 
 */
public class RetrieveFromArchive extends AppWindowCommandAdapter
{

    /** Study Instance UID */
    private final String studyInstanceUID;
    
    /**
     * Constructor
     * 
     * @param studyInstanceUID string for the StudyInstanceUID to be restored. 
     */    
    public RetrieveFromArchive(String studyInstanceUID)
    {
        this.studyInstanceUID = studyInstanceUID; 
    }

    /**
     * Allows ability to retrieve from the archive a study. 
     * 
     * @param theSource the object requesting the retrieve
     */
    @Override
    public void execute(Object theSource)
    {
        // The source is not used. Each execute issues a new request for the same study UID.
        RetrieveManager theMgr = RetrieveManager.getInstance();
        theMgr.requestDearchive(studyInstanceUID);
    }
}
