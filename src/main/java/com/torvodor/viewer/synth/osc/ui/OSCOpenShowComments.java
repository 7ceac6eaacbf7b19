/*
 * Shows a red or green flag button for study comments and, when run, opens the comments viewer for
 * the study. getIconTemplateFilename also sets state: it sets the enabled flag and loads the
 * latest comment as tooltip text. getToolTipText and isEnabled only read that state, so they
 * reflect the study only after the icon name has been computed.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.study.CommentsViewer;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.util.StudyLocator;

import org.apache.log4j.Logger;

public class OSCOpenShowComments extends OSCActionCommand {
	private static final Logger itsLogger = Logger.getLogger(OSCOpenShowComments.class);
    private static final long serialVersionUID = 1L;
    private String itsCommentString;
    private String itsIconTemplateFilename = null;
    
    private boolean isEnabled;
    
    public OSCOpenShowComments(OSCStudySummary theStudySummary) {
		super(theStudySummary);
		// A field without an initializer keeps any value assigned during the superclass
		// constructor, so this default applies only if nothing set the text there.
		if ( itsCommentString == null ) itsCommentString = "Open Comments";
	}
	
	public String getIconTemplateFilename() {
		String iconName = null;
		
		if ( itsStudySummary != null ) 
		{
			try 
			{
				boolean aUserCanViewNotes = PreferenceManager.getInstance().hasPrivilege("vw.access.notes.viewer");
				int anErrorSeverity = itsStudySummary.getErrorSeverity();

				boolean hasJailedImages = itsStudySummary.hasJailedImages();
				// The flag logic runs only for users with the notes privilege and only for studies
				// with jailed images, comments, or error severity above 1 (2 qualifies, 1 does
				// not). Otherwise the command is disabled.
				if((hasJailedImages || itsStudySummary.getHasComments() || anErrorSeverity>1) && aUserCanViewNotes == true)
				{
					SharedComment aFirstSharedComment = itsStudySummary.getLatestComment();
					// Use the comment text as the button tooltip
					String errorFlag = null;
					if (aFirstSharedComment != null)
					{
						itsCommentString = aFirstSharedComment.getCommentContent();
						errorFlag = aFirstSharedComment.getErrorFlag();
					}
					// When the outer condition holds but there are no jailed images and no error
					// flag, the enabled state stays unchanged and no icon name is set.
					if (hasJailedImages || errorFlag != null)
					{
						isEnabled = true;
						// Jailed images, or an error flag of R in either case, give a red flag;
						// any other non-null flag gives a green one.
						if(hasJailedImages | (errorFlag !=null && 
								errorFlag.equalsIgnoreCase("R")))
						{
							iconName = "patdashboard/RedFlag.svgt";
						}
						else
						{
							iconName = "patdashboard/GreenFlag.svgt";
						}
					}
				} 
			    else 
			    {
			    	isEnabled = false;
			    }
			}
			catch(Exception theException)
			{
				itsLogger.error("Error while creating icon name.", theException);
			}
			// The name is cached even after an exception, in which case null replaces the earlier
			// name; a null summary returns the last cached name.
			itsIconTemplateFilename = iconName;
		}
		return itsIconTemplateFilename;
	}

	public String getToolTipText() {
		if(isEnabled == false){
			// A disabled command clears the comment text, so this keeps returning an empty string
			// until the icon method loads a comment again.
			itsCommentString = "";
		}
		return itsCommentString;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}


	@Override
	public void executeCommand(Object theSource) throws Exception 
	{
		super.executeCommand(theSource);
		OSCStudySummary studySummary = getStudySummary();
		// A null summary and a null locator both throw the same message.
		if ( studySummary != null )
		{
	    	StudyLocator studyLocator = studySummary.getStudyLocator();
	    	if ( studyLocator != null )
	    	{
		    	CommentsViewer commentsViewer = new CommentsViewer(studySummary.getStudyInstanceUID(), true);
		    	commentsViewer.execute(null, 
		    						   studyLocator.getServerURL(), 
		    						   studySummary.getStudyInstanceUID(), 
		    						   null);
	    	}
	    	else
	    	{
	    		throw new Exception("Invalid study locator.");
	    	}
		}
		else
		{
			throw new Exception("Invalid study locator.");
		}
	}
}
