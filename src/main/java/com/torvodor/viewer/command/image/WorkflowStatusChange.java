/*
 * Changes the primary study's workflow status to the status ID given at construction. It searches
 * each status dimension of the study's update bean for an option whose ID matches
 * case-insensitively, stopping at the first match. It then sends the change through
 * WorkflowStatusSet using the study manager's base URL and primary study UID. After that, it
 * records the new current status on that dimension and notifies worklist listeners; when no match
 * is found it only logs a warning.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.command.worklist.WorkflowStatusSet;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.model.UIStatusDimensionUpdateForm;
import com.torvodor.viewer.synth.ui.model.UIStatusUpdateOption;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class to perform status update in synth mode
 */
public class WorkflowStatusChange extends AppWindowCommandAdapter
{
    /**
     * Compared without case; the matching option's own ID, with its own case, is what gets sent
     * and stored.
     */
    private String itsStatusID;
    private static final Logger itsLogger = Logger.getLogger(WorkflowStatusChange.class);

    public WorkflowStatusChange(String theStatusID)
    {
        itsStatusID = theStatusID;
    }


    @Override
    public void execute(Object theObject)
    {
        String aURL;
        String aStudyInstanceUID;
        // Walks from the application window to the study manager, which supplies the URL, study
        // UID and status bean.
        ImageViewerContentPane aImageViewerContentPane = findAppWindow(theObject);
        StudyWindowManager aStudyWindowManager = aImageViewerContentPane.getStudyWindowManager();
        ImageViewerContainer aImageViewerContainer = aStudyWindowManager.getImageViewerContainer();
        StudyManager aStudyManager = aImageViewerContainer.getStudyManager();
        aURL = aStudyManager.getBaseUrl();
        aStudyInstanceUID = aStudyManager.getPrimaryStudyUID();
        UIWorkflowStatusUpdateBean aUIWorkflowStatusUpdateBean = aStudyManager.getStatusUpdateBean(aStudyManager.getPrimaryStudyUID());
        Iterator<UIStatusDimensionUpdateForm> aUIStatusDimensionUpdateFormIterator = aUIWorkflowStatusUpdateBean.getDimensions().iterator();
        UIStatusUpdateOption aUIStatusUpdateOption;
        UIStatusDimensionUpdateForm aUIStatusDimensionUpdateForm;
        List<UIStatusUpdateOption> aUIStatusUpdateOptionList;
        // -1 and the empty string mean no match was found; both must change before an update is
        // attempted.
        int aDimensionID = -1;
        String aStatusID = "";

        // Stop at the first dimension offering the requested status
        dimensionLoop:
        while (aUIStatusDimensionUpdateFormIterator.hasNext())
        {
            aUIStatusDimensionUpdateForm = aUIStatusDimensionUpdateFormIterator.next();
            aUIStatusUpdateOptionList = aUIStatusDimensionUpdateForm.getStatuses();
            for (Object anAUIStatusUpdateOptionList1 : aUIStatusUpdateOptionList)
            {
                // Each list element is cast to the option type to read its ID.
                aUIStatusUpdateOption = (UIStatusUpdateOption) anAUIStatusUpdateOptionList1;

                if (itsStatusID.equalsIgnoreCase(aUIStatusUpdateOption.getStatusID()))
                {
                    aStatusID = aUIStatusUpdateOption.getStatusID();
                    aDimensionID = aUIStatusDimensionUpdateForm.getDimID();
                    // Leaves both loops, so the first dimension listing the status wins even if
                    // later dimensions list it too.
                    break dimensionLoop;
                }
            }
        }
        boolean isStatusUpdated = true;
        if (!StringUtils.isNullOrEmpty(aStatusID) && aDimensionID != -1)
        {
            WorkflowStatusSet aWorkflowStatusSet = new WorkflowStatusSet();
            aWorkflowStatusSet.changeWorkFlowStatus(aURL, aStudyInstanceUID, aDimensionID, aStatusID);
            if (isStatusUpdated)
            {
                // The local bean is updated after the server call, so listeners receive the bean
                // with the dimension's new current status.
                aUIWorkflowStatusUpdateBean.getDimension(aDimensionID).setCurrentStatusID(aStatusID);
                StudyManager.notifyWorklistStatusChangedListeners(aUIWorkflowStatusUpdateBean.getStudyInstanceUID(), -1, aUIWorkflowStatusUpdateBean);
            }

        }
        else
        {
            itsLogger.warn("Workflow status update failed. Reason - Cannot find valid Status id to change the workflow status to status id - " + itsStatusID);
        }


    }
}
