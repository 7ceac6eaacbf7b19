package com.torvodor.viewer.ui;

import com.torvodor.viewer.command.app.StudyLayout;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.widget.SimpleWidgetInterface;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * This is a junction between the StudyWindowManager with icons and the StudyLayout command.
 * It provides a listener to StudyWindowManager's layout and updates the icon accordingly.
 * 
 */
public class StudyLayoutWidget implements SimpleWidgetInterface, StudyWindowManager.StudyLayoutChangeListener{
    /** This will contain the graphic representation and selectability of the possible layouts.*/
    private ComboIconBox m_comboIcon;
    
    /** This the gui name of the widget.*/
    private String m_name;
    
    
    /**
     * This class is just a quickie to kick off the command, now that 
     * the icon when clicked on lets the StudyWindowManager knows.
     */
    class StudyLayoutActionListener implements ActionListener{
        
        /** This provides a quick link to the StudyWindowManager to get bounds info.*/
        StudyWindowManager m_studyContainer;
        StudyLayoutActionListener(StudyWindowManager studyContainer)
        {
            m_studyContainer=studyContainer;
        }
        public void actionPerformed(ActionEvent actionEvent) {
            // The event ID from ComboIconBox is handed to StudyLayout unchanged. A new command is
            // built for every event and run against the same manager.
            new StudyLayout(m_studyContainer,actionEvent.getID()).execute(m_studyContainer);
            
        }
    }
    
    public StudyLayoutWidget(StudyWindowManager studyContainer) {
        // The icon is 28 by 28 pixels. The same string serves as the component name, the tooltip
        // and the getName() result.
        m_comboIcon=new ComboIconBox(new Dimension(28,28), new StudyLayoutActionListener(studyContainer));
        m_comboIcon.setName("app layout");
        m_comboIcon.setToolTipText("app layout");
        m_name="app layout";
    }

    @Override
    public JComponent getWidget() {
        return m_comboIcon;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public void layoutChanged(LayoutModel newLayout) {
        // Keeps the icon in step when the manager's layout changes by other means.
        m_comboIcon.newLayout(newLayout);
    }

}
