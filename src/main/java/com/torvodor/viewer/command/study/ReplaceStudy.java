/*
 * Command that has the study window's owning manager replace that window's comparison study with
 * the study model given at construction.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;

public class ReplaceStudy extends StudyWindowCommandAdapter
{
    private Study m_studyModel;
    private StudyWindow m_studyWindow;

    public ReplaceStudy(StudyWindow studyWindow, Study studyModel)
    {
        m_studyModel = studyModel;
        m_studyWindow = studyWindow;
    }

    @Override
    public void execute(Object source) 
    {
        // The manager is fetched from the window on every call rather than stored in the command.
        StudyWindowManager studyContainer = m_studyWindow.getOwner();      

        studyContainer.replaceComparisonStudy(m_studyWindow, m_studyModel);
    }  
}
