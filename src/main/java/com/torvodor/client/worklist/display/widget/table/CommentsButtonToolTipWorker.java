/*
 * Supplies the tooltip for a study's comments button by fetching the study's latest shared comment
 * from the server's comment web service. The lookup uses the study UID, patient ID, ipid and
 * accession number held by the ToolTipWorker superclass.
 */
package com.torvodor.client.worklist.display.widget.table;

import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;

import org.apache.log4j.Logger;

public class CommentsButtonToolTipWorker extends ToolTipWorker
{
    private static final Logger itsLogger = Logger.getLogger(CommentsButtonToolTipWorker.class);
    
	public CommentsButtonToolTipWorker(String theStudyInstanceUid, String thePatientId, String theIpid, String theAccessionNumber)
	{
        super("Retrieving latest comment...", theStudyInstanceUid, thePatientId, theIpid, theAccessionNumber);
	}

	@Override
    protected String populateToolTipText()
	{
	    // This text is returned when the lookup throws; any exception is logged with the study UID
	    // rather than propagated.
	    String toolTipText = "Error retrieving latest comment";
	    try
	    {
	        // The service client is fetched from WebServiceClientCache for the current server root
	        // URL.
	        StudyCommentServiceClient aCommentService = WebServiceClientCache.getInstance().getStudyCommentServiceClient(ViewerApplication.getServerRootURL());
	        SharedComment aLatestComment = aCommentService.getLatestComment(studyInstanceUid, patientId, ipid, accessionNumber);
	        // A null result means the study has no comment, which is reported as its own message.
	        toolTipText = (aLatestComment == null) ? "No comment found." : aLatestComment.getCommentContent();	          
	    }
	    catch (Exception e)
	    {
            itsLogger.error("Error occured while getting tool tip " + studyInstanceUid, e);
	    }

		return toolTipText;
	}

	/** {@inheritDoc}
     * @see com.torvodor.client.worklist.display.widget.table.ToolTipWorker#getFormattedToolTip()
     */
    @Override
    public String getFormattedToolTip()
    {
        //the comments button doesn't need to do any special work to format tool tip
	    //as it is a simple text display.  Return null here.
        return null;
    }

}
