package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.presentation.hangingprotocol.HangingProtocolManager;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation.PresentationStep;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This is the main Hanging Protocol UI.  It displays a tabbed pane
 * where each tab represents a Presentation Step, and the tabbed panel contains a 
 * PresentationStepPanel UI for each of the steps.  The PresentationPanel manages
 * multiple PresentationStepPanels, each of which is managing Layout,
 * Presentation, and Series Matching.
 * 
 */
public class PresentationPanel extends ExpandPanel implements UpdateDragAndDropStepPanel {

	private static final long serialVersionUID = 1L;
	// for opening series
	private StudyManager itsStudyManager;

	private StudyWindowManager itsStudyWindowManager;
	
	/// used to indicate if this panel is for Mg/Mono or MR/CT
	private boolean isMgProtocol = false;

	//The HP step to editor panel for editing
	private int itsSelectedIndex = -1;

	// The HP Presentation for which this UI is configuring Steps.
	private HangingProtocolPresentation itsPresentation;

	// At any given point in time, the Steps of the Presentation
	private List<HangingProtocolPresentation.PresentationStep> itsSteps;

	// As there is a Panel for each step in the Steps list.
	private List<PresentationStepPanel> itsPresentationStepPanels;

	// Step Panel for Hanging Protocol Editor
	private PresentationStepDragAndDropTabbedPane itsStepInfoTabbedPane;


	// for capturing the current window state for the presentation step
	private final ImageViewerContainer itsImageViewerContainer;

	//Used to label Tab panels with a naming convention for each step
	private static final String STEP_NAME = "Step ";

	private boolean isChanged = false;

	private boolean isPreviewUsed = false;

	private boolean isPreviewAvailable;

	private static final Font DEFAULT_FONT = new Font("Arial", Font.BOLD, 9);

	//popup menu items
	private static final String INSERT_STEP = "Insert Step";

	private static final String COPY_STEP = "Copy Step";
	
	private static final String SEPERATOR = "Seperator";

	private static final String DELETE_STEP = "Delete Step";

	private static final String[] MENUITEM = { INSERT_STEP, COPY_STEP, SEPERATOR,
			DELETE_STEP };

	private static final Logger itsLogger = Logger
			.getLogger(PresentationPanel.class);

	
	/**
	 * Constructor
	 * @param theStudyManager StudyManager instance 
	 * @param theStudyWindowManager StudyWindowManager instance
	 * @param theContainer ImageViewerContainer Instance
	 * @param thePresentation HangingProtocolPresentation Instance
	 * @param isMgProtocol Checks if the Mono Gray/Digitial Protocol
	 * @param isPreviewAvailable Check for Preview availability
	 * @param theColumnResizeEventListener listener notified by the tabbed pane during drag and drop
	 */
	public PresentationPanel(StudyManager theStudyManager,
			StudyWindowManager theStudyWindowManager, ImageViewerContainer theContainer,
			HangingProtocolPresentation thePresentation, boolean isMgProtocol, boolean isPreviewAvailable,
			NotifyScrollPaneDuringDND theColumnResizeEventListener) {
		super("Presentation Layout", true, true, Color.WHITE, Color.BLACK,
				new Color(56, 56, 56), new Color(56, 56, 56), new Color(56, 56,
						56), 0.1f, 0.3f, Color.white);

		itsStudyManager = theStudyManager;
		itsStudyWindowManager = theStudyWindowManager;
		itsImageViewerContainer = theContainer;

		itsPresentation = thePresentation;

		itsSteps = new ArrayList<PresentationStep>();
		itsPresentationStepPanels = new ArrayList<PresentationStepPanel>();
		// set Mono or Mr/CT flag
		this.isMgProtocol = isMgProtocol;
		this.isPreviewAvailable = isPreviewAvailable;
		// Create the Tabbed Pane for the steps.
		itsStepInfoTabbedPane = new PresentationStepDragAndDropTabbedPane(this, theColumnResizeEventListener);
		
		itsStepInfoTabbedPane.setName("DialogTabbedPane");
		itsStepInfoTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		itsStepInfoTabbedPane.addMouseListener(new CustomAdapter(itsStepInfoTabbedPane));


		initUi();
	}

	/**
	 * @return list of all the steps in the HP presentation.
	 */
	public List<PresentationStep> getPresentationSteps() {
		// A read-only view: later changes to itsSteps are visible through it.
		return Collections.unmodifiableList(itsSteps);
	}

	
	/**
	 * Draws the Presentation Step UI.
	 */
	private void initUi() {

		// Setup the grid bag layout for the HP step panel features.
		GridBagLayout layout = new GridBagLayout();
		// Rows 0 and 2 hold the hint label and the tabbed pane. Row 1 stays empty as a 12-pixel
		// gap, and only row 2 takes extra height.
		layout.rowWeights = new double[] { 0.0, 0.0, 0.1 };
		layout.rowHeights = new int[] { 12, 12, 12 };
		layout.columnWeights = new double[] { 0.1 };
		layout.columnWidths = new int[] { 22 };
		getContentPane().setLayout(layout);
		// Setup the main UI features.
		this.setName("jPanel_PresentationPanel");
		JLabel jLabel = new JLabel(
				"Click on study window to Add/Remove matching criteria.");
		jLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.ITALIC, 12));
		getContentPane()
				.add(jLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 25, 0, 0),
						0, 0));
		getContentPane().add(
				itsStepInfoTabbedPane,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 25, 0, 0), 0, 0));
	}

	/**
	 * Saves the matching criteria for each step.
	 */
	protected void saveMatchingCriteria() {
		// Save the matching criteria for each step in the HP editor.
		for (PresentationStepPanel stepPanel : itsPresentationStepPanels) {
			stepPanel.saveMatchingCriteria();
		}
	}

	/**
	 * Tests the regular expression matching criteria for each series.
	 * @param theBuffer StringBuffer message string
	 * @throws PatternSyntaxException
	 */
	public void testRegularExpressionMatchingCriteria(StringBuffer theBuffer)
			throws PatternSyntaxException {
		// Iterate through each step and test the regular expressions.
		for (PresentationStepPanel stepPanel : itsPresentationStepPanels) {
			// A PatternSyntaxException from one step stops the loop, so later steps are not
			// tested.
			stepPanel.testRegularExpressionMatchingCriteria(theBuffer);
		}
	}

	/**
	 * Replaces the presentation step information for the selected step in the
	 * HP editor.
	 */
	public void replaceSelectedPresentationStep() {
		// Get the Index of the HP step that is selected in the HP editor.
		itsSelectedIndex = itsStepInfoTabbedPane.getSelectedIndex();
		// Fails and only logs when no tab is selected or the add-button tab is selected.
		if (itsSelectedIndex >= 0 && getSelectedStep() != null) {
			// Collect the primary and comparison study UIDs
			List<String> aStudyUidsList = new ArrayList<String>();
			aStudyUidsList.add(itsImageViewerContainer.getStudyManager()
					.getPrimaryStudyUID());
			if (itsPresentation != null
					&& itsPresentation.getComparisonStudyIds() != null) {
				aStudyUidsList
						.addAll(itsPresentation.getComparisonStudyIds());
			}
			//Captures the current viewer state as a presentation step
			PresentationStep aPresentationStep = getPresentationStep(aStudyUidsList);
			//Keeps the matching criteria of the selected step if the layout is unchanged
			if (getSelectedStep().isLayoutEqual(aPresentationStep)) {
				if (!getSelectedStep()
						.isMatchingCriteriaEqual(aPresentationStep)) {
					if (JOptionPane.showConfirmDialog(
							this,
							"Do you want to keep series matching criteria?",
							"Confirm", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE) != JOptionPane.NO_OPTION) {
						aPresentationStep.copyMatchingCriteria(getSelectedStep());
					}
				} else {
					aPresentationStep.copyMatchingCriteria(getSelectedStep());
				}
			}
			//Replace the in-memory steps information in the list with the new step.
			itsPresentationStepPanels.set(itsSelectedIndex,
					new PresentationStepPanel(itsStudyManager, itsStudyWindowManager,itsPresentation, aPresentationStep,
							itsSelectedIndex, this, isMgProtocol, isPreviewAvailable));
			itsSteps.set(itsSelectedIndex, aPresentationStep);
			// Replace the current selected step information in the HP editor.
			setPresentationStepTabbedPane(itsSelectedIndex+1, true);
		} else {
			itsLogger.error("cannot replace HP step!");
		}
	}

	/**
	 * Deletes the selected step in the HP editor.
	 */
	public void deleteSelectedPresentationStep(int theselectedStep) {
		// theselectedStep is 1-based, for example 3 selects index 2. With -1, the index already
		// set by a mouse press or the tab delete button is used.
		if(theselectedStep != -1){
			itsSelectedIndex = theselectedStep - 1;
		}
		// Ensure there is a selected step and that there are multiple steps.
		if (itsSelectedIndex != -1 && itsPresentationStepPanels.size() > 1) {
			// Remove the step from the in-memory data structures.
			itsPresentationStepPanels.remove(itsSelectedIndex);
			itsSteps.remove(itsSelectedIndex);

			//Remove the selected step in the HP editor
			itsStepInfoTabbedPane.remove(itsSelectedIndex);

			//Re-name the steps in the HP editor and the in-memory data structure. 
			renameStepPanelName();
			//Re-names the delete steps in the HP editor
			renameStepRealNumber();
			
			// If the removed step was the last one, the add-button tab has moved into its index.
			// Selecting the previous step keeps that tab, which has no content, from being shown.
			if (itsSteps.size() == itsSelectedIndex) {
				itsStepInfoTabbedPane.setSelectedIndex(itsSelectedIndex - 1);
			}

		}
	}

	/**
	 * Renames the steps in the HP editor.
	 */
	private void renameStepPanelName() {
		try {
			int stepNumber = 1;
			// Update the step names in the in-memory presentation steps list.
			for (PresentationStepPanel presentationPanel : itsPresentationStepPanels) {
				presentationPanel.renamePresentationStep(stepNumber++);
			}
			// Update the Tabbed Panel and tool tip with the latest step names
			for (int i = 0; i < itsSteps.size(); i++) {

				// Titles and tooltips are renumbered by position, "Step 1" to "Step n", so gaps
				// left by deletes and moves disappear.
				itsStepInfoTabbedPane.setTitleAt(i, STEP_NAME + (i + 1));
				itsStepInfoTabbedPane.setToolTipTextAt(i, STEP_NAME + (i + 1));
			}
		} catch (Exception theException) {
			itsLogger
					.error(
							"Exception while Renaming the Step Panel Name inside the Presentation Panel and Renaming the Tabbed Pane Title,Tooltip",
							theException);
		}
	}
	/**
	 * Renames the delete steps in the HP editor.
	 */
	private void renameStepRealNumber() {
		try {
			int StepNumber = 1;

			// Update the Tabbed Panel and tool tip with the latest step names
			for (int i = 0; i < itsSteps.size(); i++) {
				PresentationStepTitleTabPanel TabComponent = (PresentationStepTitleTabPanel) itsStepInfoTabbedPane
						.getTabComponentAt(i);
				// The tab's second label shows the position in parentheses, for example "(2)" for
				// index 1.
				String Name = "(" + String.valueOf(StepNumber++) + ")";
				TabComponent.setTitle(Name);
				repaint();
			}
		} catch (Exception theException) {
			itsLogger
					.error(
							"Exception while Renaming the Step Panel Real Name for Tab Component",
							theException);
		}
	}

	/**
	 * Copies the presentation step information for the selected step in 
	 * the HP editor.
	 */
	public void copyPresentationStep() {

		// Copy the selected step into a new step object.
		PresentationStep aCurrentStep = getSelectedStep();
		if (aCurrentStep != null ) {
			PresentationStep aCopyStep = null;
			try {
				aCopyStep = aCurrentStep.copyPresentationStep();
				addOrCopyPresentationStep(aCopyStep);
			} catch (Exception aException) {
				itsLogger.error("unable to create a copy of an HP step",
						aException);
				JOptionPane.showMessageDialog(this,
						"Unable to create a copy of a presentation step.",
						"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}

	/**
	 * Removes the presentation step information for all the steps in the HP
	 * editor.
	 */
	public void clearPresentationSteps() {
		itsSteps.clear();
		itsPresentationStepPanels.clear();
		itsStepInfoTabbedPane.removeAll();
		// Cleared lists with index -1 make the next addOrCopyPresentationStep insert at index 0.
		itsSelectedIndex = -1;

		// Add a step captured from the viewer to the steps list
		addPresentationStep(getStudyUidList());
	}

	/**
	 * Sets up the tab control for a particular step.  Holds all the UI information
	 * for that step.
	 * @param theStepNumber The number of the step
	 */
	private void setPresentationStepTabbedPane(int theStepNumber, boolean isReplacedUsed) {
		try{
			// Make sure that the look-and-feel is properly set.
			LookAndFeelManager.setSynthLookAndFeel();

			// Obtain the panel for the selected step.
			final JScrollPane aScrollPane = new JScrollPane();
			aScrollPane.setAutoscrolls(true);
			aScrollPane.setViewportView(itsPresentationStepPanels.get(itsSelectedIndex));
			aScrollPane.setBorder(BorderFactory.createLineBorder(Color.WHITE));

			//Updates or Adds step to the Tabbed Pane based on user input data
			if(isReplacedUsed){
				itsStepInfoTabbedPane.setComponentAt(itsSelectedIndex, aScrollPane);
			}else{
				// Add the step to the tabbed pane.
				itsStepInfoTabbedPane.insertTab(STEP_NAME + theStepNumber, null,
						aScrollPane, STEP_NAME + theStepNumber, itsSelectedIndex);
			}
			// Each step tab gets a custom title component; renameStepRealNumber later casts every
			// tab below itsSteps.size() to this type, so all step tabs must carry it.
			itsStepInfoTabbedPane.setTabComponentAt(itsSelectedIndex, new PresentationStepTitleTabPanel(itsStepInfoTabbedPane));
			// Create the add button when the first step is present.
			if (itsSteps.size() == 1) {
				// The add-button tab is created when the first step appears. A replace with a
				// single step also comes here, and the old add tab is removed before it is
				// re-added.
				createAddButtonAsTab();
			}
			//Update the Scroll bar Panel size in the HP Editor if the steps get incremented 
			if(itsSteps.size()>10){
				itsStepInfoTabbedPane.setPreferredSize(new Dimension((int)itsStepInfoTabbedPane.getPreferredSize().getWidth()+80, 500));
				repaint();
			}
			// Select the tab that was added.
			itsStepInfoTabbedPane.setSelectedIndex(itsSelectedIndex);
			// Uses the tab component's bounds to scroll the tab strip so that the newly selected
			// tab is visible.
			Rectangle bounds = itsStepInfoTabbedPane.getTabComponentAt(itsSelectedIndex).getBounds();
			itsStepInfoTabbedPane.scrollRectToVisible(bounds);
			//Rename the step in the HP editor if a new step is added
			renameStepPanelName();
			//Rename the step in the HP editor if a new step is added
			renameStepRealNumber();
		}catch(Exception theException){
			itsLogger.error("Exception while updating the Presentation Step List and Step List during the Drag and Drop Function",theException);

		}
	}

	/**
	 * Creates a button for adding steps
	 */
	private void createAddButtonAsTab() {
		// Remove the existing button tab if it exists.
		if (itsStepInfoTabbedPane.getTabCount() > 1) {
			// The add-button tab always sits at index itsSteps.size(). After a step is inserted,
			// the old add tab has shifted to that index, so removing it here avoids a second "+"
			// tab.
			itsStepInfoTabbedPane.remove(itsSteps.size());
		}
		// With no steps there is no add-button tab.
		if (itsSteps.size() >= 1) {
			// Add a tab for the add button.
			itsStepInfoTabbedPane.insertTab(null, null, null, null,
					itsSteps.size());

			//Icon for the Add button
			ImageIcon aAddNew = ImageLoader.getImageIcon("expandplusicon.png");
			
			final JButton aAddButton = new JButton(aAddNew);
			aAddButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			aAddButton.setToolTipText("Add");

			aAddButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Makes addOrCopyPresentationStep append after the last step rather than after
					// the selected one.
					itsSelectedIndex = itsSteps.size() - 1;
					addPresentationStep(getStudyUidList());
					// Mark the presentation steps as being changed.
					setPresentationStepsChanged();

				}
			});


			// The add tab has no title and no content. The button supplied as its tab component is
			// all that is shown.
			itsStepInfoTabbedPane.setTabComponentAt(itsSteps.size(), aAddButton);
			itsStepInfoTabbedPane.getTabComponentAt(itsSteps.size()).setPreferredSize(new Dimension(15, 20));

		}
	}
	
	
	/**
	 * @return The selected step in the HP editor.
	 */
	private PresentationStep getSelectedStep() {

		// Returns null for -1 or for an index past the last step, such as the add-button tab.
		if (itsSelectedIndex != -1 && itsSteps.size() > itsSelectedIndex) {
			// Obtain the selected step.
			return itsSteps.get(itsSelectedIndex);
		}
		return null;
	}
	
	/**
	 * 
	 * Captures the current settings of the viewer as a presentation step
	 * for the given study UIDs.
	 */
	private PresentationStep getPresentationStep(List<String> theStudyUidList){

		// Stays null if capturing fails. The error dialog has already been shown, and callers
		// receive null.
		PresentationStep stepPresentation = null;
		try {
			//Uses Presentation step based on StudyUID from ImageViewerContainer
			stepPresentation = HangingProtocolManager
			.captureViewerPresentationStep(
					itsImageViewerContainer, theStudyUidList);

		} catch (Exception aException) {
			itsLogger.error("unable to capture presentation step", aException);
			JOptionPane.showMessageDialog(this, "Unable to capture presentation step.", "Error", JOptionPane.ERROR_MESSAGE);
		}
		return stepPresentation;
	}
	
	/**
	 * 
	 * Adds step to presentation step list items based on StudyUid
	 * and captures current settings for viewer
	 */
	public PresentationStep addPresentationStep(List<String> theStudyUidList){
		LookAndFeelManager.setSynthLookAndFeel();
		PresentationStep stepPresentation = getPresentationStep(theStudyUidList);

		// Adds presentations step to the Lists in the in-memory data structures.
		addOrCopyPresentationStep(stepPresentation);
		return stepPresentation;
	}
	
	private List<String> getStudyUidList(){
		List<String> aStudyUidList = new ArrayList<String>();
		aStudyUidList.add(itsImageViewerContainer.getStudyManager()
				.getPrimaryStudyUID());
		if (itsPresentation != null && itsPresentation.getComparisonStudyIds() != null) {
			aStudyUidList.addAll(itsPresentation
					.getComparisonStudyIds());
		}
		return aStudyUidList;
	}
	
	/**
	 * Adds a step to the the HP Configuration Editor based on the input of the
	 * Presentation Step.
	 * 
	 * @param theStepPresentationStep
	 *            presentation step instance
	 */

	public void addOrCopyPresentationStep(PresentationStep theStepPresentationStep) {
		// Add a new step after the selected one.
		try{
			// Make sure that the look-and-feel is properly set.
			LookAndFeelManager.setSynthLookAndFeel();
			// Incrementing first inserts the new step after the selected one, so -1 (nothing
			// selected) inserts at 0. The add button sets the index to size - 1 so the step is
			// appended at the end.
			itsSelectedIndex++;
			// itsPresentationStepPanels and itsSteps are parallel lists: entry i of each, and tab
			// i, describe the same step. Every add, remove, set or move must touch both at the
			// same index.
			itsPresentationStepPanels.add(itsSelectedIndex,
					new PresentationStepPanel(itsStudyManager, itsStudyWindowManager, itsPresentation,
							theStepPresentationStep, itsSelectedIndex + 1, this, isMgProtocol, 
							isPreviewAvailable));
			itsSteps.add(itsSelectedIndex, theStepPresentationStep);
			setPresentationStepTabbedPane(itsSelectedIndex+1, false);
		}catch(Exception theException){
			itsLogger.error("Exception while Performing the Add or Copy Presentation Step function to the Presentation Step Panel List and Step List",theException);

		}
	}

	/**
	 * @return boolean value True if any of the steps is changed. False if no
	 *         step is changed.
	 */
	public boolean isPresentationStepsChanged() {
		// Check the change flag set by this panel.
		if (isChanged) {
			return true;
		}

		// Check if any of the step has changed.
		for (PresentationStepPanel panel : itsPresentationStepPanels) {
			if (panel.isChanged()) {
				return true;
			}
		}
		return false;
	}

	// Set method for step change.
	public void setPresentationStepsChanged() {
		isChanged = true;
	}

	//Marks the preview as used
	public void setPreviewUsed() {
		isPreviewUsed = true;
	}

	public boolean isPreviewUsed() {
		return isPreviewUsed;
	}

	//Updates the Presentation step based on the drag and drop function 
	public void updatePresentationStepList(int theSourceIndex, int theTargetIndex) {
		try {
			PresentationStepPanel aPresentationStepPanel = itsPresentationStepPanels
			.get(theSourceIndex);
			// Removes the step, then inserts it at theTargetIndex in the shortened list. For
			// example, source 0 and target 2 on [A, B, C] give [B, C, A].
			itsPresentationStepPanels.remove(theSourceIndex);
			itsPresentationStepPanels.add(theTargetIndex, aPresentationStepPanel);
			PresentationStep aStep = itsSteps.get(theSourceIndex);
			itsSteps.remove(theSourceIndex);
			itsSteps.add(theTargetIndex, aStep);

			// Update the step labels as the steps are re-sequenced.
			renameStepPanelName();
		} catch (Exception theException) {
			itsLogger
			.error("Exception while updating the Presentation Step List and Step List during the Drag and Drop Function",
					theException);

		}
	}

	//Sets the selected index of the Tabbed Panel
	public void setTabbedPaneIndex(int theIndex){
		itsStepInfoTabbedPane.setSelectedIndex(theIndex);
	}
	
	//Gets the tabbed panel width
	public int getTabbedPaneWidth(){
		return itsStepInfoTabbedPane.getWidth();
	}

	/**
	 * Right-click on a step tab opens the Insert, Copy and Delete popup.
	 */
	private class CustomAdapter extends MouseAdapter {

		private JTabbedPane itsTabbedPane;

		private ButtonActionListener itsButtonActionListener = new ButtonActionListener();

		public CustomAdapter(JTabbedPane theTabbedPane) {
			itsTabbedPane = theTabbedPane;
		}

		public void mousePressed(MouseEvent theEvent) {
			// Every press records the tab under the cursor, or -1 if there is none. The Insert,
			// Copy and Delete menu actions then act on this index.
			itsSelectedIndex = itsTabbedPane.getUI().tabForCoordinate(itsStepInfoTabbedPane, theEvent.getX(), theEvent.getY());

			if (SwingUtilities.isRightMouseButton(theEvent)
					&& itsSelectedIndex != -1
					&& itsSelectedIndex != itsTabbedPane.getTabCount() - 1) {
				JPopupMenu aPopupMenu = new JPopupMenu();

				for (int i = 0; i < PresentationPanel.MENUITEM.length; i++) {
					if (PresentationPanel.MENUITEM[i].equalsIgnoreCase(SEPERATOR)) {
						aPopupMenu.add(new JSeparator());
					}else if(PresentationPanel.MENUITEM[i].equalsIgnoreCase(PresentationPanel.DELETE_STEP)){
						// Creates the menu item
						JMenuItem aMenuItem = new JMenuItem(PresentationPanel.MENUITEM[i]);
						aMenuItem.addActionListener(itsButtonActionListener);
						aMenuItem.setFont(DEFAULT_FONT);
						aMenuItem.setActionCommand(PresentationPanel.MENUITEM[i]);
						//Offers the delete option only when more than one step exists
						if(itsPresentationStepPanels.size() > 1){
							aPopupMenu.add(aMenuItem);
						}
					}else{
						// Creates the menu item
						JMenuItem aMenuItem = new JMenuItem(PresentationPanel.MENUITEM[i]);
						aMenuItem.addActionListener(itsButtonActionListener);
						aMenuItem.setFont(DEFAULT_FONT);
						aMenuItem.setActionCommand(PresentationPanel.MENUITEM[i]);
						aPopupMenu.add(aMenuItem);

					}
				}
				aPopupMenu.show(itsTabbedPane, theEvent.getX(), theEvent.getY());
			}
		}
	}

	/**
	 * An inner class which implements actionPerformed method for managing the
	 * various buttons present on the panel.
	 * 
	 */
	private class ButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent theEvent) {

			// Compare and identify for which button this action event is
			// generated.
			String aActionCommandName = theEvent.getActionCommand();

			if (!StringUtils.isNullOrEmpty(aActionCommandName)) {
				switch (aActionCommandName) {

				case INSERT_STEP:
				{
					addPresentationStep(getStudyUidList());
					// Mark the presentation steps as being changed.
					setPresentationStepsChanged();	
					break;
				}
				case COPY_STEP:
				{
					// Matching criteria edited in the panels are saved into the steps first, so
					// the copy includes them.
					saveMatchingCriteria();
					copyPresentationStep();
					setPresentationStepsChanged();
					break;
				}
				case DELETE_STEP:
					if(JOptionPane.showConfirmDialog(null, "Do you want to delete this step?",
							"Confirm", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION){
						deleteSelectedPresentationStep(-1);
						setPresentationStepsChanged();

					}
					break;
				}
			}

		}
	}
	
	/**
	 * A class for adding a detached tile panel with a delete button and
	 * an image 
	 * 
	 */
	private class PresentationStepTitleTabPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private JTabbedPane itsStepInfoTabbedPane;

		private JLabel itsStepRealNumberLabel;
		
		
		public void setTitle(String theTitle) {
			itsStepRealNumberLabel.setText(theTitle);
		}

		public PresentationStepTitleTabPanel(
				final JTabbedPane theTabbedPane) {
			itsStepInfoTabbedPane = theTabbedPane;
			initUI();

			setOpaque(false);

		}

		private void initUI() {
			GridBagLayout jPanel2Layout = new GridBagLayout();
			this.setPreferredSize(new Dimension(50, 25));
			jPanel2Layout.rowWeights = new double[] { 0.0, 0.1 };
			jPanel2Layout.rowHeights = new int[] { 10, 7 };
			jPanel2Layout.columnWeights = new double[] { 0.0, 0.0 };
			// Column 0 (33 pixels) holds the step name in row 1. Column 1 (15 pixels) holds the
			// delete button above the "(n)" label.
			jPanel2Layout.columnWidths = new int[] { 33, 15 };
			this.setLayout(jPanel2Layout);

			PresentationStepTabButton aDeleteButton = new PresentationStepTabButton();

			aDeleteButton.setPreferredSize(new Dimension(9,9));
			aDeleteButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			aDeleteButton.setToolTipText("Delete");
			aDeleteButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(JOptionPane.showConfirmDialog(null, "Do you want to delete this step?",
							"Confirm", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION){
						// The index is looked up when the button is clicked, not stored, so it
						// stays correct after tabs are reordered or deleted.
						itsSelectedIndex = itsStepInfoTabbedPane
						.indexOfTabComponent(PresentationStepTitleTabPanel.this);
						deleteSelectedPresentationStep(-1);
						// Mark the presentation steps as being changed.
						setPresentationStepsChanged();
					}
				}
			});
			this.add(aDeleteButton,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));

			final JLabel aStepName = new JLabel() {
				private static final long serialVersionUID = 1L;
				public String getText() {
					// The text is read from the tab title on each call, so renaming titles updates
					// this label. It is null until the panel is installed as a tab component.
					int i = itsStepInfoTabbedPane
					.indexOfTabComponent(PresentationStepTitleTabPanel.this);
					if (i != -1) {
						return itsStepInfoTabbedPane.getTitleAt(i);
					}else{
						return null;
					}
				}
			};
			aStepName.setFont(DEFAULT_FONT);
			aStepName.setPreferredSize(new Dimension(33, 10));
			this.add(aStepName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 2, 0), 0, 0));

			itsStepRealNumberLabel = new JLabel();
			itsStepRealNumberLabel.setFont(DEFAULT_FONT);

			this.add(itsStepRealNumberLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 2, 0), 0, 0));
		}
	}
}
