/*
 * Lists, one row each, the studies of a context's exams other than the primary exam. Each row has
 * a checkbox that puts its exam key into or takes it out of the status update list passed in.
 * initialize builds the rows once and skips some exams, so checkbox positions differ from exam
 * positions; itsCheckBoxExamIndexList links the two. Changing a checkbox runs itemStateChanged,
 * which updates the list. Once setAccessionList has supplied accessions parallel to the exam keys,
 * it also checks or unchecks other rows that share an accession. In details mode the last column
 * holds a label that opens a study information dialog when clicked.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.models.ExamKey;
import com.torvodor.models.StudySynopsis;
import com.torvodor.viewer.synth.ui.StudyInformation;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.workflow.LaunchedExamContext;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

/**
 * The panel is its own listener: item events come from the row checkboxes and mouse events come
 * from the details labels.
 */
public class StudyCheckBoxPanel extends JPanel implements MouseListener,ItemListener
{
	private static final long serialVersionUID = -4011658684056971974L;
	
	private static Logger itsLogger = Logger.getLogger(StudyCheckBoxPanel.class);

	/**
	 * the current user/exam context
	 */
	private LaunchedExamContext itsExamContext;
	
	/**
	 * List of exams of interest
	 */
	private List<ExamKey> itsExamKeyList;
	
	/**
	 * List of accession number of the corresponding exams
	 */
	private List<String> itsAccessionsList = null;
	
	/**
	 * List of the exams choosen for status updates.
	 */
	private List<ExamKey> itsStatusUpdateExamKeyList;
	
	/**
	 * Panel on which study information is drawn
	 */
	private JPanel itsStudyInfoPanel = null;
	
	/**
	 * List of checkboxes added to the panel
	 */
	private ArrayList<JCheckBox> itsCheckBoxList;

	/**
	 * Index in the exam key list of the exam shown by each checkbox, in checkbox order
	 */
	private List<Integer> itsCheckBoxExamIndexList = new ArrayList<Integer>();

	/**
	 * List of exams added to the panel that are initially checked
	 * when the panel is first drawn
	 */
	private List<ExamKey> itsInitialCheckedExamKeyList;
	
	/**
	 * If true the remaining details are drawn in a separate column on the panel
	 */
	private boolean itsWithDetails;
	
	/**
	 * Public constructor
	 * 
	 * @param theExamContext the current exam context created by the user
	 * @param theLockedExamList the list of exams to draw in the panel
	 * @param theStatusUpdateExamList the list of exams the user has chosen for status updating (or may choose)
	 * @param theCheckedExamList the list of exams initially checked for status updating
	 * @param theWithDetails if true the panel will contain a column of the other details
	 */
	public StudyCheckBoxPanel(LaunchedExamContext theExamContext,
                              List<ExamKey> theLockedExamList,
                              List<ExamKey> theStatusUpdateExamList,
                              List<ExamKey> theCheckedExamList,
                              boolean theWithDetails)
	{
		// Order matters here. itsStatusUpdateExamKeyList must be set before initialize, because
		// pre-checking a box there runs itemStateChanged, which adds to it.
		this.itsExamContext = theExamContext;
		this.itsExamKeyList = theLockedExamList;
		itsStatusUpdateExamKeyList = theStatusUpdateExamList;
		itsCheckBoxList = new ArrayList<JCheckBox>(1);
		itsInitialCheckedExamKeyList = theCheckedExamList;
		itsWithDetails = theWithDetails;
		initialize();
		// Covers initially checked exams that got no row, such as the primary exam or one without
		// a synopsis; their keys reach the update list only here. Keys already added through a
		// checkbox are not added again.
		if (itsInitialCheckedExamKeyList != null &&
		        itsInitialCheckedExamKeyList.size() > 0) {
		    for (ExamKey anExamKey : itsInitialCheckedExamKeyList) {
		        if (!itsStatusUpdateExamKeyList.contains(anExamKey)) {
		            itsStatusUpdateExamKeyList.add(anExamKey);
		        }
		    }
		}
	}
	
	/**
	 * @return the list of exams the user checked for status updating
	 */
	public List<ExamKey> getUpdatedList(){
		// Returns the same list object that was passed in, changed in place by the checkboxes, so
		// the caller's own reference already reflects every change.
		return itsStatusUpdateExamKeyList;
	}

	/**
	 * The list is read by exam index, so entry i must be the accession of exam key i. It affects
	 * only checkbox changes made after this call.
	 */
	public void setAccessionList(List<String> theAccList){
		itsAccessionsList = theAccList;
	}
	   
	/**
	 * Create panel and draw required contents.
	 */
	private void initialize() {
		// The single-cell GridLayout makes the scroll pane fill the whole panel.
		setLayout(new GridLayout(1, 1));
		
		itsStudyInfoPanel = new JPanel();
		GridBagLayout aStudyInfoLayout = new GridBagLayout();
        // There are seven columns: checkbox, date, time, accession, modality, description, and
        // status or details. Only the last column has weight, so it takes any extra width.
        aStudyInfoLayout.rowWeights = new double[] { 0.0, 0.0 };
        aStudyInfoLayout.rowHeights = new int[] { -1, 1 };
        aStudyInfoLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.1 };
        aStudyInfoLayout.columnWidths = new int[] { 24, 64, 65, 82, 86, 175, 7 };
        itsStudyInfoPanel.setLayout(aStudyInfoLayout);
		
		JScrollPane aScrollPane = new JScrollPane();
		aScrollPane.setViewportView(itsStudyInfoPanel);
		
		add(
            aScrollPane,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.LINE_START,
                                   GridBagConstraints.BOTH, new Insets(10, 0,
                                                                       10, 10),
                                   0, 0));
        // Counter for number of studies to display
        int aIndex = 0;

        // Create a row for each study (or series?) to be displayed, note do not display ExamContext's primary exam
        for (int anIndex = 0; anIndex < itsExamKeyList.size(); anIndex++) {
            ExamKey anExamKey = itsExamKeyList.get(anIndex);
            // The primary exam never gets a row or a checkbox.
            if (itsExamContext.isPrimaryExam(anExamKey)) {
                continue;
            }
            
            // Get the study associated with the current series/study
            String aStudyUID = anExamKey.getStudyInstanceUID();
            StudySynopsis aStudySynopsis = itsExamContext.getStudySynopsis(aStudyUID);
            // An exam whose study has no synopsis in the context is skipped as well, so it has no
            // row either.
            if (aStudySynopsis != null) {
                // Checkbox for selecting the study
                JCheckBox aCheckBox = new JCheckBox();
                itsStudyInfoPanel
                        .add(aCheckBox,
                             new GridBagConstraints(
                                                    0,
                                                    aIndex,
                                                    1,
                                                    1,
                                                    0.0,
                                                    0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(2, 0, 2, 10),
                                                    0, 0));
                // The listener is attached before the initial selection below, so pre-checking a
                // box runs itemStateChanged and adds the key to the update list. No accession list
                // can be set yet at that point, so the selection does not spread to other exams.
                aCheckBox.addItemListener(this);
                itsCheckBoxList.add(aCheckBox);
                // Keeps itsCheckBoxExamIndexList parallel to itsCheckBoxList: entry k is the exam
                // index of checkbox k.
                itsCheckBoxExamIndexList.add(anIndex);
                
                if (itsInitialCheckedExamKeyList.contains(anExamKey)) {
                    aCheckBox.setSelected(true);
                }

                // Date
                Date aStudyDateTime = aStudySynopsis.getStudyDateTime();
                JLabel aDate = new JLabel();
                itsStudyInfoPanel
                        .add(aDate,
                             new GridBagConstraints(
                                                    1,
                                                    aIndex,
                                                    1,
                                                    1,
                                                    0.0,
                                                    0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(2, 10, 2, 10),
                                                    0, 0));
                // A missing study date leaves both the date cell and the time cell empty.
                aDate.setText(aStudyDateTime != null ? UIUtilities
                                                                  .formatDate(aStudyDateTime)
                                                          : "");

                // Time
                JLabel aTime = new JLabel();
                itsStudyInfoPanel
                        .add(aTime,
                             new GridBagConstraints(
                                                    2,
                                                    aIndex,
                                                    1,
                                                    1,
                                                    0.0,
                                                    0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(2, 10, 2, 10),
                                                    0, 0));
                aTime.setText(aStudyDateTime != null ? UIUtilities
                                                                  .formatTime(aStudyDateTime)
                                                          : "");

                // Accession
                JLabel anAccession = new JLabel();
                itsStudyInfoPanel
                        .add(anAccession,
                             new GridBagConstraints(
                                                    3,
                                                    aIndex,
                                                    1,
                                                    1,
                                                    0.0,
                                                    0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(2, 10, 2, 10),
                                                    0, 0));
                anAccession.setText(aStudySynopsis.getAccessionNumber());

                // Modality
                JLabel aModality = new JLabel();
                itsStudyInfoPanel
                        .add(aModality,
                             new GridBagConstraints(
                                                    4,
                                                    aIndex,
                                                    1,
                                                    1,
                                                    0.0,
                                                    0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(2, 10, 2, 10),
                                                    0, 0));
                aModality.setText(aStudySynopsis.getModality());
                
                // Description
                JLabel aDescription = new JLabel();
                itsStudyInfoPanel
                        .add(aDescription,
                             new GridBagConstraints(
                                                    5,
                                                    aIndex,
                                                    1,
                                                    1,
                                                    0.0,
                                                    0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(2, 10, 2, 10),
                                                    0, 0));
                aDescription.setText(aStudySynopsis.getStudyDescription());
                
                // Column 6 shows the workflow status text when itsWithDetails is false, or empty
                // text when there is none; otherwise it shows the details label.
                if(!itsWithDetails) {
                    // Status 
                    UIWorkflowStatusUpdateBean aStatusUpdateBean = itsExamContext.getStatusUpdateBean(anExamKey, true);
                    String aStatusUpdate = StudyUtils.getStatusDisplayName(aStatusUpdateBean);
                    JLabel aStatus = new JLabel();
                    itsStudyInfoPanel
                            .add(aStatus,
                                 new GridBagConstraints(
                                                        6,
                                                        aIndex,
                                                        1,
                                                        1,
                                                        0.0,
                                                        0.0,
                                                        GridBagConstraints.WEST,
                                                        GridBagConstraints.BOTH,
                                                        new Insets(2, 10, 2, 10),
                                                        0, 0));
                    aStatus.setText(aStatusUpdate != null ? aStatusUpdate : "");
                    
                } else {
                    // The label keeps the study UID so mouseClicked can tell which study to show.
                    StudyDetailLabel aDetails = new StudyDetailLabel(". . .", aStudySynopsis.getStudyInstanceUid());
                    itsStudyInfoPanel.add(aDetails, 
                                          new GridBagConstraints( 6, aIndex, 1, 1, 0.0, 0.0,
                                                                 GridBagConstraints.WEST,
                                                                 GridBagConstraints.BOTH,
                                                                 new Insets(2, 10, 2, 10), 0, 0)
                    );
                    aDetails.addMouseListener(this);
                }
                

                // Advances the grid row only when a row was added, so rows stay contiguous while
                // anIndex keeps the position in the exam list.
                aIndex++;
            } 
        } // for

	}

    /**
     * Finds the source checkbox with a linear search by identity. If the source is none of them,
     * the index ends at the list size and the event is ignored.
     */
    public void itemStateChanged(ItemEvent e)
    {
        Object aSource = e.getItemSelectable();
        //get the selected check box 
        int anIndex = 0;
        while ((anIndex < itsCheckBoxList.size())
                && (aSource != itsCheckBoxList.get(anIndex)))
        {
                anIndex++;
        }

        /*
         * Get the corresponding series/study for the checkbox. Exams without a row are not listed in
         * the item panel, so the checkbox index does not directly correspond to the index in the list
         * of exams.
         */
        if (anIndex < itsCheckBoxList.size()) {
            // Checkbox i maps to the exam index recorded for it when its row was added.
            anIndex = itsCheckBoxExamIndexList.get(anIndex);
            
            // anIndex now holds an exam index. With exams [A primary, B, C without synopsis, D],
            // the checkboxes belong to B and D, the index list is [1, 3], and the second checkbox
            // maps to D.
            ExamKey anExamKey = itsExamKeyList.get(anIndex);

            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                itsStatusUpdateExamKeyList.add(anExamKey);
                if (itsLogger.isInfoEnabled()) {
                    itsLogger.info("The study added to status update list is "
                            + anExamKey.getStudyInstanceUID());
                }
                
              //for same accession, add their key to the status update list as well
                if (itsAccessionsList != null)
                {
                    // Selecting a sibling's checkbox runs itemStateChanged for that sibling, which
                    // adds its key. The first exam is already in the list by then, so the chain
                    // stops there. Siblings without a row have no checkbox and are not added.
                    // List.get throws IndexOutOfBoundsException if the accession list is shorter
                    // than this exam index.
                    String anAcc = itsAccessionsList.get(anIndex);
                    for (int i = 0; i < itsAccessionsList.size(); i++)
                    {
                        if (i != anIndex && itsAccessionsList.get(i).equals(anAcc))
                        {
                            if (!itsStatusUpdateExamKeyList.contains(itsExamKeyList.get(i)))
                            {
                                // Turns an exam index back into a checkbox position, the reverse
                                // of the mapping above; exams without a row have none.
                                int j = itsCheckBoxExamIndexList.indexOf(i);
                                if (j >= 0) {
                                    itsCheckBoxList.get(j).setSelected(true);
                                }
                            }
                        }
                    }
                }
            }
            else if (e.getStateChange() == ItemEvent.DESELECTED)
            {
                // List.remove drops only the first element equal to the key.
                itsStatusUpdateExamKeyList.remove(anExamKey);
                if (itsLogger.isInfoEnabled()) {
                    itsLogger.info("The study removed from status update list is "
                            + anExamKey);
                }
                
                //check if there are studies with the same accession
                if (itsAccessionsList != null)
                {
                    // Unchecking works the same way in reverse: each sibling checkbox that is
                    // unchecked runs itemStateChanged, which removes that sibling's key.
                    String anAcc = itsAccessionsList.get(anIndex);
                    for (int i = 0; i < itsAccessionsList.size(); i++)
                    {
                        if (i != anIndex && itsAccessionsList.get(i).equals(anAcc))
                        {
                            // Only siblings still in the update list are unchecked, so a sibling
                            // already removed triggers nothing further.
                            if (itsStatusUpdateExamKeyList.contains(itsExamKeyList.get(i)))
                            {
                                int j = itsCheckBoxExamIndexList.indexOf(i);
                                if (j >= 0) {
                                    itsCheckBoxList.get(j).setSelected(false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Only details labels have an effect. The study's locator from the context supplies the server
	 * URL and is also passed to the dialog itself.
	 */
	public void mouseClicked(MouseEvent e) {
	    Object aSource = e.getSource();
	    if(aSource instanceof StudyDetailLabel) {
	        StudyDetailLabel aStudyDetailLabel = (StudyDetailLabel)aSource;
	        String aStudyInstanceUID = aStudyDetailLabel.getStudyInstanceUID();
	        if (itsLogger.isInfoEnabled()) {
                itsLogger.info("The study to get the details for is " + aStudyInstanceUID);
            }
            
            StudyLocator aStudyLocator = itsExamContext.getStudyLocator(aStudyInstanceUID);
            StudyInformation.showDialog(aStudyInstanceUID, aStudyLocator.getServerURL(), aStudyLocator);    
	    }
	}

    /**
     * The remaining MouseListener methods are required by the interface and do nothing.
     */
    public void mouseEntered(MouseEvent e) {
    }
    public void mouseExited(MouseEvent e) {
    }
    public void mousePressed(MouseEvent e) {
    }    
    public void mouseReleased(MouseEvent e) {
    }
          
    
    /**
     * Shows a hand cursor over its text and keeps the study UID for mouseClicked.
     */
    private static class StudyDetailLabel extends JLabel {
        
        private static final long serialVersionUID = 1L;

        private final String itsStudyInstanceUID; 
        
        public StudyDetailLabel(String theLabelString, String theStudyInstanceUID) {
            setText(theLabelString);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            itsStudyInstanceUID = theStudyInstanceUID;
        }
        
        public String getStudyInstanceUID() {
            return itsStudyInstanceUID;
        }
    }

}
