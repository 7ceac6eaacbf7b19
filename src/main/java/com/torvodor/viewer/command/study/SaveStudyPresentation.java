package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.studypresentation.SaveStudyPresentationDialog;

import javax.swing.JMenuItem;

/**
 * Saves a presentation for the selected study
 */
public class SaveStudyPresentation extends StudyWindowCommandAdapter
{
	private boolean isEditMode;
	
	/**
	 * The edit-mode flag is fixed at construction and passed to the dialog on every execute.
	 */
	public SaveStudyPresentation(boolean isEditMode){
		this.isEditMode = isEditMode;	
	}

	/**
	 * Creates a presentation (not in edit mode), as the command registry makes it.
	 */
	public SaveStudyPresentation(){
		this(false);
	}
	
    /**
     * Execute the command
     */
    @Override
    public void execute(Object source) 
    {
        StudyWindow studyWindow = findStudyWindow(source);
        
        // The locator is looked up by the UID of the window's own study, so the presentation is
        // saved for that study.
        SaveStudyPresentationDialog.showDialog(studyWindow.getImageViewerContainer(), studyWindow.getStudy(), studyWindow.getStudyManager().getStudyLocator(studyWindow.getStudy().getStudyInstanceUID()), isEditMode);
    }
    
    /**
     * Return an array of menu items (one) that are ready to insert into a menu
     */
    @Override
    public JMenuItem[] getMenuItem(Object source)
    {
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Save Study Presentation");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
    }

    @Override
    public boolean isAvailable()
    {
        // Offered only to users with the study-presentation privilege.
        return PreferenceManager.getInstance().hasPrivilege("vw.canviewstudypresentation");
    }
}
