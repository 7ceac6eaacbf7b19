package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * This class represents task panel on top of the patient dash board
 *
 */
public class NavigationPanel extends GradientPanel {

	
	private static final long serialVersionUID = 7805183554736240529L;

	/** Determine the position where the panels to be added */
	static short POSITION_NORTH = 0;
	static short POSITION_SOUTH = 1;

	////////////// GUI
	private JPanel panelOtherPatientsBtn;
	/** Other patients Menu button */
	private ButtonMenu otherPatientsButton;
	/** TORVODOR logo icon image */
	private Icon logoIcon;
	/** All the tasks are added in this panel */
	private JPanel panelTasksHolder;
	
	private JPanel panelTasks;

	//////////// Model
	/** List of Task buttons */
	private ArrayList<TaskButton> m_lstTaskButtons;
	private PDPatient m_patient;
	/** Dash board manager reference */
	private PatientDashboardManager m_pdManager;

	/**
	 * constructor
	 */
	public NavigationPanel(PDPatient patient,PatientDashboardManager pdManager) {
		super( new Color(94, 94, 94), new Color(84, 84, 84),
				new Color(78, 78, 78), 0.3f, 0.4f);
		m_patient = patient;
		m_pdManager = pdManager;
		initGUI();
	}

	/**
	 * Layout the GUI
	 */
	private void initGUI() {
		try{
			// The preferred and minimum heights are both 30, so the bar keeps that height in
			// layouts that honour the minimum.
			setPreferredSize(new Dimension(100,30));
			setMinimumSize(new Dimension(100,30));
			setLayout(new BorderLayout());
			
			{
				// Other patient button
				panelOtherPatientsBtn = new JPanel();
				panelOtherPatientsBtn.setOpaque(false);
				panelOtherPatientsBtn.setLayout(new FlowLayout());
				
				ImageIcon btnIcon = LoadImages.getImage("patdashboard/other-patients.png");
				otherPatientsButton = new ButtonMenu(btnIcon);
				panelOtherPatientsBtn.add(otherPatientsButton);
				// Add vertical line
				JSeparator jSeparator = new JSeparator(JSeparator.VERTICAL);
				jSeparator.setPreferredSize(new Dimension(2, 24));
				jSeparator.setForeground(new Color(0xa0, 0xa0, 0xa0));
				jSeparator.setBackground(new Color(0x70, 0x70, 0x70));
				panelOtherPatientsBtn.add(jSeparator);					
			}
			
			// TORVODOR Logo
			if (logoIcon != null) {
				JLabel logoLabel = new JLabel(logoIcon);
				logoLabel.setOpaque(false);
				logoLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
				// "After" is BorderLayout.AFTER_LINE_ENDS, so the logo sits on the trailing edge
				// for the current component orientation.
				add(logoLabel,"After");
			}
			
			{
				// Panel holds the all task buttons				
				panelTasksHolder = new JPanel();
				panelTasksHolder.setOpaque(false);
				BorderLayout tasksLayout = new BorderLayout();
				panelTasksHolder.setLayout(tasksLayout);
				add(panelTasksHolder,"Center");
				
				// Create the panel upon that all task buttons will be added
				// The task buttons are kept sorted by their task order
				panelTasks = new JPanel();
				panelTasks.setOpaque(false);
				{
					FlowLayout flowLayout = new FlowLayout();
					panelTasks.setLayout(flowLayout);
				}
				// "Before" is BorderLayout.BEFORE_LINE_BEGINS, so the tasks hug the leading edge
				// at their preferred width instead of stretching.
				panelTasksHolder.add(panelTasks,"Before");
			}
			updateOtherPatientsMenu();
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	
	/**
	 * Update the Other Patients Menu
	 */
	public void updateOtherPatientsMenu() {
	}
	
	/**
	 * Helper method to set the constraint
	 * @param sPosition
	 * @return the grid bag constraints for the given position
	 */
	public static GridBagConstraints getConstraints(short sPosition) {
		GridBagConstraints gbConst = null;
		// Any value other than POSITION_SOUTH, not only POSITION_NORTH, gets the NORTHWEST anchor.
		if(sPosition == POSITION_SOUTH) {
			gbConst = UICommonUtil.getGridBagConstraints(1, 1, 1, 0, GridBagConstraints.HORIZONTAL,
					GridBagConstraints.SOUTH, 0, 0, 0, 0);
		}else {
			gbConst = UICommonUtil.getGridBagConstraints(1, 1, 1, 0, GridBagConstraints.HORIZONTAL,
					GridBagConstraints.NORTHWEST, 0, 0, 0, 0);
		}
		return gbConst;
	}
	
	/**
	 * Placeholder for adding a patient to the other patients menu.
	 * @param patient
	 */
	public void addOtherPatMenuItem(PDPatient patient) {
		if(patient == null)
			return;
	}

	/**
	 * Add the task button to the dashboard
	 * @param theTask
	 */
	public void addTask(Task theTask) {
		if(theTask != null) {
			// The button is created before the duplicate check and dropped if the task is already
			// shown. Tasks are matched by reference, not by equals.
			TaskButton tButton = new TaskButton(theTask,this);	
			if(m_lstTaskButtons == null) {
				m_lstTaskButtons = new ArrayList<TaskButton>();
			}
			if(!hasTaskInList(theTask, m_lstTaskButtons)) {
				m_lstTaskButtons.add(tButton);
				panelTasks.add(tButton);
				
				// Rebuilds panelTasks from the sorted list, so the button just added ends up at
				// its ordered position.
				reorderTheTaskButton();
			}
		}
	}

	/**
	 * Check for the same task is there in the list
	 * @param theTask
	 * @return true , if the same task is there in the list
	 * 		  false , otherwise
	 */
	private boolean hasTaskInList(Task theTask, ArrayList<TaskButton> theList) {
		if((theTask == null) || (theList == null)) {
			return false;
		}
		for(Iterator<TaskButton> it =theList.iterator();it.hasNext();) {
			TaskButton tButton = it.next();
			if(tButton.getTask() == theTask) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reorder the task button
	 */
	private void reorderTheTaskButton() {
		// Every button is removed and re-added in list order. Collections.sort is stable, so tasks
		// with equal order keep their insertion order.
		panelTasks.removeAll();
		
		Collections.sort(m_lstTaskButtons, new TaskComparator());				
		for(Iterator<TaskButton> it = m_lstTaskButtons.iterator();it.hasNext();) {
			TaskButton tButton = it.next();
				panelTasks.add(tButton);
		}
		panelTasks.revalidate();
	}
	
	/**
	 * remove the task button
	 *
	 * @param theTaskButton
	 */
	public void removeTask(TaskButton theTaskButton) {
		// No reorder is needed, because removing one button leaves the rest in sorted order.
		if((theTaskButton == null) || (m_lstTaskButtons == null)) {
			return;
		}
		m_lstTaskButtons.remove(theTaskButton);
		panelTasks.remove(theTaskButton);
		panelTasks.revalidate();
	}

	/**
	 * Get the task button for the task
	 * @param theTask
	 * @return the button of the task, or null if there is none
	 */
	public TaskButton getTaskButton(Task theTask) {
		if((theTask == null) || (m_lstTaskButtons == null))
			return null;
		for(Iterator<TaskButton> it = m_lstTaskButtons.iterator();it.hasNext();) {
			TaskButton tButton = it.next();
			if(tButton.getTask() == theTask) {
				return tButton;
			}
		}
		return null;
	}
	
	/**
	 * Remove the task from the list
	 * @param theTask
	 * @return true if the task was removed
	 */
	private boolean removeTask(Task theTask) {
		boolean isRemoved = false;
		TaskButton tButton = getTaskButton(theTask);
		if((tButton != null) && (m_lstTaskButtons != null) ) {
			 // Removes from the list only. The reorder then rebuilds the panel from the list,
			 // which also drops the button from view.
			 isRemoved = m_lstTaskButtons.remove(tButton);
			if(isRemoved)
				reorderTheTaskButton();				
		}
		return isRemoved;
	}
	



	/**
	 * Inner class compare the TaskButton according to their order id 
	 *
	 */
	class TaskComparator implements Comparator<TaskButton>{

		public int compare(TaskButton o1, TaskButton o2) {
			if((o1 == null) || (o2 == null)) 
				return 0;
			// Ascending by task order: orders 3 and 1 give 2, so the button with order 1 comes
			// first. A null button compares as equal to anything.
			return o1.getTaskOrder() - o2.getTaskOrder();
		}
		
	}

	/**
	 * Release all the resources and remove all the components
	 */
	public void dispose() {
		// The list is cleared, not nulled, so a later addTask reuses it. After this the patient
		// and manager references are gone.
		if(m_lstTaskButtons != null) {
			m_lstTaskButtons.clear();
		}
		m_patient = null;
		m_pdManager = null;
		removeAll();
	}
}
