package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

/**
 * One patient's dashboard pane: a top strip holding worklist controls, patient info and controls,
 * above a scrolling panel of grouped exams.
 */
public class PatientExamsContainer extends JPanel {
  private static Logger itsLogger = Logger.getLogger(PatientExamsContainer.class);

  private static final long serialVersionUID = -3538040446212609997L;

  private JPanel itsPanelPatInfoAndControls;

  private PatientInfoPanel itsPanelPatInfo;

  private ControlPanel itsPanelControls;
  
  private StudyWindowManager itsStudyWindowManager;

  private PDPatient itsPatient;
  
  private PatientDashboard itsParentDashBoard;
  
  private GroupedExamsPanel itsExamPane;
  
  int itsThumbnailSize = 64; 
  private WorklistControlPanel itsWorklistControlPanel;

  public PatientExamsContainer(PDPatient patient, PatientDashboard theDashBoard, StudyWindowManager studyWindowManager) {
    itsPatient = patient;
    itsStudyWindowManager = studyWindowManager;
    itsParentDashBoard = theDashBoard;

    initGUI();
  }

  private void initGUI() {
    setBackground(new Color(56, 56, 56));  
    setLayout(new BorderLayout());
    
    boolean useLightColourScheme = LookAndFeelManager.useLightUI();
    
    //Top panel, composite of PatientInfoPanel and ControlPanel.
    itsPanelPatInfoAndControls = WidgetFactory.getInstance().getJPanel();
    itsPanelPatInfoAndControls.setLayout(new BorderLayout());
    itsPanelPatInfoAndControls.setBackground(new Color(56, 56, 56));

    itsWorklistControlPanel = new WorklistControlPanel(itsStudyWindowManager);
    itsPanelControls = new ControlPanel(itsStudyWindowManager);
    
    // Both control panels must be built before this line, because getPatientInfoWidth subtracts
    // their preferred widths.
    itsPanelPatInfo = new PatientInfoPanel(itsPatient, getPatientInfoWidth()); //panel to show basic patient info.    
    itsPanelPatInfoAndControls.add(itsWorklistControlPanel, BorderLayout.BEFORE_LINE_BEGINS);
    itsPanelPatInfoAndControls.add(itsPanelPatInfo, BorderLayout.CENTER);
    itsPanelPatInfoAndControls.add(itsPanelControls, BorderLayout.AFTER_LINE_ENDS);
    itsPanelPatInfoAndControls.setOpaque(true);

    if(useLightColourScheme)
    {
	    itsWorklistControlPanel.setBackground(new Color(56, 56, 56));
	    itsPanelControls.setBackground(new Color(56, 56, 56));
    }
    
    //controls and exam panel in the middle, contained in a scrollpane
    itsExamPane = new GroupedExamsPanel(itsPatient, this, itsStudyWindowManager);   
    
    //Load the Synth LAF while creating the scrollpane, then restore the system look and feel.  
    LookAndFeelManager.setSynthLookAndFeel();
    // The scroll pane is built while the Synth look and feel is active, so it takes its UI from
    // Synth. The system look and feel is restored below, so components created after that do not.
    JScrollPane scrollPane = new JScrollPane(itsExamPane);
    
    setScrollPaneUnitIncrement(scrollPane);
    LookAndFeelManager.resetSystemLookAndFeel(); //reset look and feel  
     
    scrollPane.setBackground(new Color(56, 56, 56));
    scrollPane.setBorder(BorderFactory.createEmptyBorder());

    
    add(itsPanelPatInfoAndControls, BorderLayout.PAGE_START); 
    add(scrollPane, BorderLayout.CENTER);
  }

  //Set the vertical scroll unit increment based on the thumbnail size.
  private void setScrollPaneUnitIncrement(JScrollPane theScrollPane) {
    // One scroll step moves 100 + thumbnail size + 18 pixels. With the default size of 64, that is
    // 182 pixels.
    theScrollPane.getVerticalScrollBar().setUnitIncrement(100 + itsThumbnailSize + 18);
  }
  
  public PatientDashboard getPatientDashBoard()
  {
	  return itsParentDashBoard;
  }

	public void addForeignExam(StudySummary study) {
		// After dispose the exam pane is null, so exams that arrive later are ignored.
		if (itsExamPane != null) {
			itsExamPane.addForeignExam(study);
			repaint();		
		}
	}

  /**
   * Children are disposed before their references are cleared. Afterwards getExamPane returns null
   * and refereshVoiceLinkButtonState does nothing.
   */
  protected synchronized void dispose() {    
    if(itsPanelPatInfo != null)itsPanelPatInfo.dispose();
    itsPanelPatInfo = null;
    
    if(itsPanelControls != null)itsPanelControls.dispose();
    itsPanelControls = null;
    
    if(itsExamPane != null)itsExamPane.dispose();
    itsExamPane = null;
    
    if(itsPanelPatInfoAndControls != null)itsPanelPatInfoAndControls.removeAll();
    
    if(itsWorklistControlPanel != null) {
    	itsWorklistControlPanel.dispose();
    	itsWorklistControlPanel = null;
    }
    
    itsPanelPatInfoAndControls = null;

    itsPatient = null;
    
    itsStudyWindowManager = null;
    
    itsParentDashBoard = null;
    
    removeAll();
  }

  public GroupedExamsPanel getExamPane() {
	return itsExamPane;
  }
  
  public void refereshVoiceLinkButtonState() {
  	if(itsExamPane != null){
  		itsExamPane.refereshVoiceLinkButtonState(); 	
  	}
  }

  /** 
   * Return how wide PatientInfoPanel should be based on width of the study window manager.
   * The parent may be zero width at start of day, so return 0 in this case.
   * @return the width available for the patient info panel
   */
  private int getPatientInfoWidth() {
    int patientInfoWidth = 0;
    // Before layout the manager's width is 0 and 0 is returned. For example, a 1200-pixel manager
    // with controls preferring 150 and 250 gives 800. The result is negative if the controls
    // prefer more than the manager's width.
    if (itsStudyWindowManager.getWidth() > 0) {
      patientInfoWidth = itsStudyWindowManager.getWidth() -
        // Determine worklist control panel width.
        (int)(itsWorklistControlPanel.getPreferredSize().getWidth() +
          // Determine controlPanel width.
          itsPanelControls.getPreferredSize().getWidth());
    }
    return patientInfoWidth;
  }
}
