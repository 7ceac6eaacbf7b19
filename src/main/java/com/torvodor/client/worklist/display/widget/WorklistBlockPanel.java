/*
 * Shows one worklist block, or several blocks merged into one, as a Swing panel. It has an
 * optional header with a collapse toggle, a caption and an exam count, and a content box that
 * holds either a patient-list view or a date-folder view. A right-click popup lets the user switch
 * the view type and unassign or reassign the block's exams. initContent attaches the ViewManager
 * as content observer and the panel as count observer. Count changes can arrive on any thread and
 * are merged into one queued update on the event dispatch thread. contentSync guards view and
 * collapse swaps, and countSync guards the count fields.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistContentObservable;
import com.torvodor.rtwl.client.WorklistInstance;
import com.torvodor.rtwl.client.WorklistInstanceConsolidator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.AssignmentExamIDDto;
import com.zennerel.pacs.services.AssignmentService;
import com.zennerel.pacs.services.AssignmentServiceException_Exception;
import com.zennerel.worklist.definition.WorklistBlockDefinition;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

/**
 * Implements CountObserver so the worklist observable can push exam-count changes into
 * worklistCountChanged.
 */
public class WorklistBlockPanel extends JPanel implements WorklistInstance.CountObserver{

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(WorklistBlockPanel.class);
	/**
	 * Set to null by clear(), which is why worklistCountChanged checks it before use.
	 */
	private WorklistDisplay worklistDisplay;
	private final JPanel headerPanel;
	private final Box contentPanel;
	/**
	 * Lock for examsView, viewManager, the children of contentPanel and multiBarPanel, so that a
	 * view switch, a collapse and a count refresh never interleave.
	 */
	private final Object contentSync = new Object();
	private AbstractListView examsView;
	private ViewManager viewManager;
	/**
	 * Either the instance for a single block or a WorklistInstanceConsolidator that merges several
	 * blocks; the rest of the class uses it the same way in both cases.
	 */
	private WorklistContentObservable worklistObserver;
	private final JToggleButton hideButton;
	private final JLabel countLabel;
	/**
	 * Non-null exactly while the block is collapsed; collapse, expand, view switching and menu
	 * enabling all test it as the collapsed flag.
	 */
	private MultiBarJPanel multiBarPanel = null;
	/**
	 * Lock for examCount, overLimit and countUpdatePending, kept separate from contentSync so
	 * count callbacks never wait on view work.
	 */
	private final Object countSync = new Object();
	private int examCount = 0;
	private boolean overLimit = false;
	/**
	 * True while an updateCounts run is queued on the event dispatch thread, so repeated count
	 * changes queue only one run.
	 */
	private boolean countUpdatePending = false;
	private final String colorScheme;
	private final int primaryDimensionID;
	private final JPopupMenu blockMenu;
	private String itsBaseColor;
	private String itsOwnColor;
	private int itsBlockID;
	/**
	 * Created only when the menu is built with view items, which happens in the non-single-block
	 * case; otherwise these stay null.
	 */
	private JRadioButtonMenuItem patientViewItem;
	private JRadioButtonMenuItem dateViewItem;
	private String serverUrl =null;
	/**
	 * Created only when the user holds the advanced workflow privilege; the mouse handler checks
	 * the same privilege before touching them.
	 */
	private JMenuItem unAssignExam;
	private JMenuItem reAssignExam;
	private String unAssignExamsText;
	private String reAssignExamsText;
	/**
	 * Assigned only by the block-definition constructor; the view-mode branches of the listener
	 * and switchViewType read it.
	 */
	private WorklistBlockDefinition blockDef;

	//UI Event Handlers
	private final ActionListener blockActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// A selected toggle means collapsed.
			if (e.getSource() == hideButton) {
				changeCollapsedState(hideButton.isSelected());
			} else if (e.getSource() == patientViewItem) {
				WorklistBlockPanel.this.switchViewType(true);
				WorklistBlockPanel.this.worklistDisplay.saveBlockViewModeToWorklistPreferences(worklistDisplay.getOwner().getSelectedWorklistID(),blockDef.getBlockID() ,WorklistDisplay.ViewListMode.PATIENTLIST);
			} else if (e.getSource() == dateViewItem) {
				WorklistBlockPanel.this.switchViewType(false);
				WorklistBlockPanel.this.worklistDisplay.saveBlockViewModeToWorklistPreferences(worklistDisplay.getOwner().getSelectedWorklistID(),blockDef.getBlockID(),WorklistDisplay.ViewListMode.WORKLIST);
			}else if (e.getSource() == unAssignExam) {
				WorklistBlockPanel.this.updateAssignment(false);
			}else if (e.getSource() == reAssignExam) {
				WorklistBlockPanel.this.updateAssignment(true);
			}
		}
	};


	/**
	 * Block panel for a single block definition; it has a header unless singleBlock is set.
	 */
	public WorklistBlockPanel(
			WorklistDisplay owner, 
			WorklistBlockDefinition blockDef,
			boolean patientView, 
			boolean isDiagColumnAsc, 
			int[] sortColumnIndexes, 
			boolean singleBlock, 
			String theBaseColor,
			String theOwnColor, 
			boolean hideBlock) {
		// The grid holds the header in row 0, the content box in row 1 and the separator in row 2;
		// all three span two columns.
		super(new GridBagLayout());

		// Falls back to the "light" scheme when no scheme is configured, so the color keys built
		// by getColor always include a scheme name.
		String cs = UIManager.getDefaults().getString("worklistColorScheme");
		if (StringUtils.isNullOrEmpty(cs)) {
			cs = "light";
		}
		this.colorScheme = cs;
		itsBaseColor = theBaseColor;
		itsOwnColor = theOwnColor;
		itsBlockID = blockDef.getBlockID();
		worklistDisplay = owner;
		worklistObserver = owner.getOwner().getWorklistInstance(blockDef.getBlockID());
		primaryDimensionID = owner.getDisplayInfo().getPrimaryStatusDimensionId();
		this.blockDef=blockDef;
		this.serverUrl =owner.getOwner().getServerURL();

		setOpaque(false);
		//Set background for entire block panel.
		setBackground(getColor("background"));
		//This border provides space around the edges, so that the block looks the same on all sides.
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		//Horizontal box; the patient view puts a 24x24 rigid space before the list.
		contentPanel = new Box(BoxLayout.X_AXIS);
		contentPanel.setOpaque(false);

		// A single block has no header, count label or hide button, and its menu has no view-type
		// items.
		if (singleBlock) {
			headerPanel = null;
			countLabel = null;
			hideButton = null;
			blockMenu = createBlockMenu(false,blockDef.getDisplayName());
		} else {
			blockMenu = createBlockMenu(true,blockDef.getDisplayName());
			// countLabel and hideButton must be assigned before createHeader, because createHeader
			// configures both of them.
			countLabel = new JLabel();
			countLabel.setName("jLabel_Exam_Count");
			hideButton = new JToggleButton(WorklistDisplay.DOWNICON, true);
			hideButton.setName("jToggleButton_HideButton");
			headerPanel = createHeader(blockDef.getDisplayName());
			add(headerPanel, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHEAST
					, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0 ,0));
		}

		add(contentPanel, new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.NORTHEAST
				, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0 ,0));

		// The default direction comes from the first sort column, so sortColumnIndexes needs at
		// least one entry; with {3, 1}, the direction of column 3 is used.
		createView(patientView, isDiagColumnAsc, sortColumnIndexes, 
				owner.getDisplayInfo().getAscending(sortColumnIndexes[0]), blockDef.isShowPriors(), theBaseColor, theOwnColor);

		if (!singleBlock) {
			JSeparator separator = new JSeparator();
			// The separator width follows the total width of the display's column header.
			separator.setBounds(0, 0, worklistDisplay.getColumnHeader().getTotalWidth(), 10);
			separator.setBackground(getColor("foreground"));

			add(separator, new GridBagConstraints(0, 2, 2, 1, 1, 0 ,GridBagConstraints.CENTER
					 , GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0 ,0));

		}

		// Collapsing has to wait until createView has run, because changeCollapsedState uses
		// viewManager and headerPanel; setSelected keeps the toggle in step with the collapsed
		// state.
		if (!singleBlock) {
			if (hideBlock) {
				// start collapsed
				changeCollapsedState(true);
				hideButton.setSelected(true);
			} 
		}

		addMouseListener(new MouseEventHandler(singleBlock));

		if (logger.isDebugEnabled()) {
			logger.debug("Block panel created for " + getDiagnosticName());
		}
	}
	
	/**
	 * A right-click shows the block menu after refreshing its state. Every press, whatever the
	 * button, tells the display that edit mode may have changed.
	 */
	private class MouseEventHandler extends MouseAdapter {
		
		private boolean isSingleBlock;
		
		 MouseEventHandler(boolean isSingleBlock){
			 this.isSingleBlock =isSingleBlock;
		 }
		
		@Override
		public void mousePressed(MouseEvent theMouseEvent) {
			if (SwingUtilities.isRightMouseButton(theMouseEvent)) {
				// The view radio items exist only for non-single blocks, so their state is
				// refreshed only in that case.
				if(!isSingleBlock){
					updateBlockMenu();
				}
				// Refreshes the assignment labels and counts just before the menu appears, under
				// the same privilege check that created them.
				if(PreferenceManager.getInstance().hasPrivilege("mp.configuration.advancedworkflowmanagement")){
					assignButtonState();
				}
				blockMenu.show(theMouseEvent.getComponent(), theMouseEvent.getX(), theMouseEvent.getY());
			}
			worklistDisplay.notifyEditModeChanged();
		}
	}
	
	/**
	 * Runs off the event dispatch thread. It maps every entry the view manager currently shows to
	 * an exam ID and sends the list in one call: assign true reassigns and false unassigns. The
	 * background method catches and logs its own failures.
	 */
	private void updateAssignment(final boolean assign) {
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override
			public Void doInBackground() throws Exception {
				try {
					AssignmentService service = WebServiceClientCache.getInstance().getAssignmentService(serverUrl);
					
					// Only the entries the view manager shows are sent, which matches the count
					// that assignButtonState puts on the menu labels when a filter is active.
					List<WorklistEntry> shownEntryList = viewManager.getViewEntries();
					
					List<AssignmentExamIDDto> arrayList = new ArrayList<AssignmentExamIDDto>();
					for(WorklistEntry worklistEntry : shownEntryList){
						arrayList.add(toAssignmentExamIDDto(worklistEntry));
					}
					if(assign){
						service.reassignExams(arrayList);
					}else{
						service.unassignExams(arrayList);	
					}
					
				} catch (Exception anException) {
					logger.error("Exception occurred while sending the notification to assignment engine", anException);
				}
				return null;
			}

			@Override
			public void done() {
				// get() rethrows any failure from the background method wrapped in
				// ExecutionException; every branch only logs it.
				try {
					get();
				} catch (InterruptedException | ExecutionException | WebServiceException anException) {
					logger.error("Exception occured while sending the notification to assignment engine", anException);
				} catch (Exception anException) {
					if (anException instanceof AssignmentServiceException_Exception) {
						logger.error("Exception occured while sending the notification to assignment engine", anException);
					}else{
						logger.error("Exception occured while sending the notification to assignment engine", anException);
					}
				}
			}
		};
		worker.execute();
	}
	
	/**
	 * Copies the accession number, study instance UID, patient ID and patient ID issuer into a new
	 * DTO; a null entry gives a null result.
	 */
	private AssignmentExamIDDto toAssignmentExamIDDto(WorklistEntry worklistEntry) {
		AssignmentExamIDDto assignmentExamIDDto = null;
		
		if (worklistEntry != null){
			assignmentExamIDDto = new AssignmentExamIDDto();
			assignmentExamIDDto.setAccessionNumber(worklistEntry.getAccessionNumber());
			assignmentExamIDDto.setStudyInstanceUID(worklistEntry.getStudyInstanceUID());
			assignmentExamIDDto.setPatientID(worklistEntry.getPatientID());
			assignmentExamIDDto.setIpid(worklistEntry.getPtIDIssuer());
		}
		
		return assignmentExamIDDto;
	}
	
	/**
	 * Constructor for a single block displaying combined data (from multiple blocks), with no header.
	 * @param mainBlockDef is the definition of the block that supplies the block ID and the display name used in the menu.
	 * @param patientView True for patient view, false for date-folder view
	 * @param isDiagColumnAsc Sort direction of date-folder level
	 * @param sortColumnIndexes Columns sort was performed on
 	 */
	public WorklistBlockPanel(
			WorklistDisplay owner, 
			WorklistBlockDefinition[] blockDefList, 
			WorklistBlockDefinition mainBlockDef,
			boolean patientView, 
			boolean isDiagColumnAsc, 
			int[] sortColumnIndexes,
			String theBaseColor, 
			String theOwnColor, 
			boolean showPriors) {
		
		// Builds one header-less panel over several blocks. The main definition supplies the block
		// ID and the menu name, and the merged observer combines the instances of all given
		// definitions.
		super(new GridBagLayout());

		String cs = UIManager.getDefaults().getString("worklistColorScheme");
		if (StringUtils.isNullOrEmpty(cs)) {
			cs = "light";
		}
		this.colorScheme = cs;
		itsBaseColor = theBaseColor;
		itsBlockID = mainBlockDef.getBlockID();
		worklistDisplay = owner;
		this.serverUrl=owner.getOwner().getServerURL();
		// One instance is added per definition, in the order of blockDefList.
		ArrayList <WorklistInstance> worklistInstances = new ArrayList <>(blockDefList.length);
		for (WorklistBlockDefinition blockDef : blockDefList) {
			worklistInstances.add(owner.getOwner().getWorklistInstance(blockDef.getBlockID()));			
		}
		worklistObserver = new WorklistInstanceConsolidator(worklistInstances);
		primaryDimensionID = owner.getDisplayInfo().getPrimaryStatusDimensionId();

		setOpaque(false);
		//Set background for entire block panel.
		setBackground(getColor("background"));
		//This border provides space around the edges, so that the block looks the same on all sides.
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		//Horizontal box; the patient view puts a 24x24 rigid space before the list.
		contentPanel = new Box(BoxLayout.X_AXIS);
		contentPanel.setOpaque(false);

		headerPanel = null;
		countLabel = null;
		hideButton = null;
		// false leaves out the view-type items, so only assignment items can appear in this menu.
		this.blockMenu = createBlockMenu(false,mainBlockDef.getDisplayName());

		add(contentPanel, new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.NORTHEAST
				, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0 ,0));

		createView(patientView, isDiagColumnAsc, sortColumnIndexes, 
				owner.getDisplayInfo().getAscending(sortColumnIndexes[0]),  showPriors, theBaseColor, theOwnColor);

		// true keeps the mouse handler from refreshing view items that do not exist here.
		addMouseListener(new MouseEventHandler(true));

		if (logger.isDebugEnabled()) {
			logger.debug("Block panel created for " + getDiagnosticName());
		}
	}

	/**
	 * Call after the block is initialized and added to a view, so that it will be notified when the worklist changes.
	 */
	public void initContent() {
		// Attaches and fills the content observer before the count observer, all under contentSync
		// so a concurrent view switch cannot swap viewManager in the middle.
		synchronized (contentSync) {
			if (viewManager != null) {
				worklistObserver.attachContentObserver(viewManager, true);
				worklistObserver.initalizeContent();
			}
			worklistObserver.attachCountObserver(this);
			worklistObserver.initializeCount();
		}
	}

	public String getDiagnosticName() {
		return worklistObserver.getInstanceName();
	}
	
	/**
	 * Builds the key "WD.color.folder.<scheme>.<type>"; for example, scheme "light" and type
	 * "background" give "WD.color.folder.light.background". A missing or malformed value makes
	 * Color.decode throw.
	 */
	private Color getColor(String type) {
		return Color.decode(UIManager.getDefaults().getString("WD.color.folder." +
				colorScheme + "." + type));
	}
	
	/**
	 * Lays out the toggle, the caption, a spacer label and the count label from left to right. It
	 * dereferences hideButton and countLabel, so both must already exist.
	 */
	private JPanel createHeader(String caption) {
		JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		header.setName(caption);
		header.setOpaque(false);

		header.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		hideButton.setBorder(BorderFactory.createEmptyBorder());
		
		hideButton.setContentAreaFilled(false);
		hideButton.setBorderPainted(false);
		hideButton.setFocusPainted(false);
		
		hideButton.setIcon(WorklistDisplay.DOWNICON);
		// Starts unselected with the down icon, meaning expanded, even though the constructor
		// created the toggle as selected.
		hideButton.setSelected(false);
		hideButton.addActionListener(blockActionListener);

		// The caption and the count share the font from "WD.font.folder".
		Font labelFont = Font.decode(UIManager.getDefaults().getString("WD.font.folder"));
		JLabel captionLabel = WidgetFactory.getInstance().getJLabel(caption);
		captionLabel.setFont(labelFont);
		countLabel.setFont(labelFont);

		header.add(hideButton);
		header.add(captionLabel);
		header.add(new JLabel("   "));
		header.add(countLabel);

		return header;
	}

	/**
	 * Replaces the children of the content box with a new list view and creates a new ViewManager
	 * for it. The new manager is not attached to the observer here: initContent or switchViewType
	 * does that, and a caller replacing a view must detach the old manager first.
	 */
	private void createView(
			boolean patientList, 
			boolean isDiagColumnAsc, 
			int[] sortIndexes, 
			boolean isDefaultItemAscending, 
			boolean showPriors, 
			 String baseColor, String theOwnColor
			) {
		AbstractListView view;
		synchronized (contentSync) {
			contentPanel.removeAll();

			WorklistBaseColor.WorklistColorProperty aWorklistColorProperty = WorklistBaseColor.getColorProperty(baseColor);
			WorklistBaseColor.WorklistOwnColorProperty aWorklistOwnColorProperty = WorklistBaseColor.getOwnColorProperty(theOwnColor);
			if (patientList) {
				view = examsView = new PatientListView(this, sortIndexes, isDefaultItemAscending, 
						aWorklistColorProperty,aWorklistOwnColorProperty);
				// The patient view is preceded by a 24x24 rigid area; changeCollapsedState repeats
				// this when it re-adds the view on expand.
				contentPanel.add(Box.createRigidArea(new Dimension(24, 24)));
			} else {
				view = examsView = new DateFolderListView(
						this,
						isDiagColumnAsc, sortIndexes, isDefaultItemAscending, 
						aWorklistColorProperty,aWorklistOwnColorProperty);

			}
			view.setName("Panel_Worklist_Block_AbstractView");
			//Empty border around the view.
			view.setBorder(BorderFactory.createEmptyBorder());

			WorklistLauncher.setComponentBackgroundColor(view);

			contentPanel.add(view);

			viewManager = new ViewManager(this, view, showPriors);
		}

	}

	public int getBlockID(){
		return itsBlockID;
	}

	/**
	 * @param patientView True if the list should be patient-view, otherwise date-folder.
	 *  
	 * @return True if the view type was switched, or false if the view already has the requested type.
	 */
	public boolean switchViewType(boolean patientView) {  //true indicates patientList, else false for date folder list

		// Returns false when the current view already has the requested type. Otherwise it
		// detaches and shuts down the old manager, empties the old view, builds the new view and
		// attaches the new manager.
		synchronized (contentSync) {
			// Nothing to do if the view already has the requested type.
			if (examsView instanceof PatientListView && patientView) {
				return false;
			} else if (examsView instanceof DateFolderListView && !patientView) {
				return false;
			}
			worklistObserver.detachObserver(viewManager);
			viewManager.shutdown();
			examsView.removeAllWorklistEntries();
			// The arguments are evaluated before createView replaces examsView, so the old view's
			// sort columns and direction carry over to the new view.
			createView(
					patientView, 
					false, //isDiagColumnAsc is false (it is always the default)
					examsView.getSortColumnIndexes(),
					examsView.isAscending(),
					blockDef.isShowPriors(),
					itsBaseColor,
					itsOwnColor );

			worklistObserver.attachContentObserver(viewManager, false);
			worklistObserver.initalizeContent();
			worklistDisplay.notifyEditModeChanged();

			// While collapsed the content box must stay empty, so the new view is removed again;
			// expanding re-adds it because examsView already points to it.
			if (multiBarPanel != null) {
				contentPanel.removeAll();
			}
		}
		revalidate();
		worklistDisplay.revalidate();
		return true;
	}

	// Do not call until the view has been created AND ADDED TO THE BLOCK.
	private void changeCollapsedState(boolean collapse) {
		// Off the event dispatch thread, the method reruns itself there through invokeAndWait and
		// returns; a failure of that hand-off is only logged.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						changeCollapsedState(collapse);
					}
				});
			} catch (Exception ex){
				logger.error("Filed to collapse worklist block.", ex);
			}
			return;
		}
		try {
			synchronized (contentSync){
				// Collapsing an already collapsed block does nothing. Otherwise it registers the
				// hidden block with the view manager, empties the content and swaps the count
				// label for a MultiBarJPanel.
				if (collapse) {             
					if (multiBarPanel != null) {
						return;
					}                
					//add collapsed folder info
					viewManager.addHiddenBlock(itsBlockID);
					contentPanel.removeAll();
					hideButton.setIcon(WorklistDisplay.RIGHTICON);
					headerPanel.remove(countLabel);
					multiBarPanel = new MultiBarJPanel(worklistDisplay);
					headerPanel.add(multiBarPanel);
					// Already on the event dispatch thread, so the status bars are filled at once;
					// this also clears countUpdatePending.
					updateCounts();

				} else { // expand the block
					// Expanding a block that is not collapsed does nothing.
					if (multiBarPanel == null) {
						return;
					}
					//remove collapsed folder info
					viewManager.removeHiddenBlock(itsBlockID);
					hideButton.setIcon(WorklistDisplay.DOWNICON);
					headerPanel.remove(multiBarPanel);
					headerPanel.add(countLabel);
					multiBarPanel = null;
					contentPanel.removeAll();
					if (examsView instanceof PatientListView) {
						contentPanel.add(Box.createRigidArea(new Dimension(24,24)));
					}               
					contentPanel.add(examsView);               
				}
			}

			revalidate(); //force the display to refresh.
			worklistDisplay.revalidate();
			// After the layout change, edit mode only reports a size change with -1; otherwise the
			// display is reset.
			if (worklistDisplay.isColumnHeaderInEditMode()) {
				worklistDisplay.notifyComponentSize(-1);
			} else {
				worklistDisplay.reset(false);
			}
		} catch (Exception ex) {
			logger.error("Failed to collapse worklist block", ex);
		}
	}

	public WorklistDisplay getWorklistDisplay() {
		return worklistDisplay;
	}

	/**
	 * Gets the AbstractListView. 
	 */
	public AbstractListView getView(){
		// Locked because switchViewType replaces the view.
		synchronized (contentSync) {
			return examsView;
		}
	}

	public ViewManager getViewManager() {
		synchronized (contentSync) {
			return viewManager;
		}
	}

	/**
	 * Remove all content and delete pointer to other objects.
	 */
	public void clear() {
		// Detaches both observers and drops the references. Afterwards getShownExamCount returns
		// -1 and worklistCountChanged skips the display, while switchViewType and
		// changeCollapsedState dereference viewManager without a null check.
		synchronized (contentSync) {
			worklistObserver.detachObserver(viewManager);
			worklistObserver.detachObserver(this);
			contentPanel.removeAll();
			multiBarPanel = null;
			viewManager.shutdown();
			viewManager = null;
			worklistDisplay = null;
		}
	}


	public int getExamCount() {
		synchronized (countSync) {
			return examCount;
		}
	}

	public boolean isOverLimit() {
		synchronized (countSync) {
			return overLimit;
		}
	}

	/**
	 * Returns -1 when no view manager exists, and updateCounts treats any negative value as "no
	 * shown count".
	 */
	public int getShownExamCount() {
		if (viewManager != null) {
			return viewManager.getShownEntryCount();
		} else {
			return -1;
		}
	}

	/**
	 * MUST be called on EDT.
	 */

	private void updateCounts() {

		// Mark the pending update as done.
		synchronized (countSync) {
			// Cleared first, so a count change that arrives during this run queues a new update
			// instead of being dropped.
			countUpdatePending = false;
		}


		try{
			synchronized (contentSync) {

				// Takes countSync inside contentSync through getExamCount, so the lock order here
				// is contentSync, then countSync.
				if (countLabel != null) {
					int count = getExamCount();
					int shown = getShownExamCount();

					String s = (count == 1) ? "exam" : "exams";
					// For example, a count of 120 with 45 shown and over the limit gives "(45 /
					// 120+ exams) - Limit exceeded; older exams not shown."; a count of 1 with
					// nothing hidden gives "(1 exam)".
					if ((shown < count) && shown >= 0) {
						countLabel.setText("(" + String.valueOf(shown) + " / " + String.valueOf(count) + (overLimit ? "+ ": " " ) + s + ")"
								+ (overLimit ? " - Limit exceeded; older exams not shown." : ""));
					} else {
						countLabel.setText("(" + String.valueOf(count) + (overLimit ? "+ ": " " ) + s + ")"
								+ (overLimit ? " - Limit exceeded; older exams not shown." : ""));
					}
				}
				// When collapsed, the header bars show the status counts for the primary status
				// dimension.
				if (multiBarPanel != null) {
					multiBarPanel.updateCounts(worklistObserver.getStatusCounts(primaryDimensionID));
				}
			}      
			revalidate();
		} catch (Exception ex){
			logger.error("Failed to collapse worklist block", ex);
		}
	}

	/**
	 * May be called from any thread. A negative count is stored as 0, so -1 shows as 0 exams. The
	 * display is told to update outside countSync.
	 */
	public void worklistCountChanged(int newCount, boolean overLimit, WorklistInstance instance) {

		//negative counts are shown as 0
		synchronized (countSync) {
			examCount = (newCount < 0) ? 0 : newCount;
			this.overLimit = overLimit;
			scheduleCountUpdate();
		}

		if (worklistDisplay != null) {
			worklistDisplay.updateExamCounts();
		}
	}

	/**
	 * Update exam counts from any thread.
	 */
	public void scheduleCountUpdate() {
		// Merges updates: three count changes before the event dispatch thread runs give a single
		// updateCounts call, which reads the latest values.
		synchronized (countSync) {
			if (!countUpdatePending) {
				countUpdatePending = true;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateCounts();
					}
				});
			}
		}
	}

	/**
	 * Make the list view menu show the correct view.
	 */
	private void updateBlockMenu() {
		// Selects the radio item that matches the current view type, and disables both items while
		// the block is collapsed.
		synchronized (contentSync) {
			if (examsView instanceof PatientListView) {
				dateViewItem.setSelected(false);
				patientViewItem.setSelected(true);
			} else {
				dateViewItem.setSelected(true);
				patientViewItem.setSelected(false);
			}
			//If the block is hidden, disable changing the view.
			dateViewItem.setEnabled(multiBarPanel == null);
			patientViewItem.setEnabled(multiBarPanel == null);
		}
	}
	
	/**
	 * Sets up block menu for this block to offer added configuration on block
	 * In other words
	 * 	Allow user to change block view TO / FROM patient or date-folder
	 * 	Allow user to unassign / reassign the exams of the block
	 */
	private JPopupMenu createBlockMenu(boolean isNonAssingmentBlockView, String displayName) {
		// The view-type radio items are added only when isNonAssingmentBlockView is true; the
		// assignment items are added only with the advanced workflow privilege.
		JPopupMenu menu = new JPopupMenu();
		menu.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		ButtonGroup aViewGroup = new ButtonGroup();
		if(isNonAssingmentBlockView){
			// Add radio buttons for view modes
			String dateFolderViewText = UIManager.getDefaults().getString("WD.popupmenu.view.text.datefolderlistview");
			dateViewItem = new JRadioButtonMenuItem(dateFolderViewText);
			dateViewItem.setActionCommand(dateFolderViewText);
			dateViewItem.addActionListener(blockActionListener);
			aViewGroup.add(dateViewItem);
			menu.add(dateViewItem);
	
			String patientViewText = UIManager.getDefaults().getString("WD.popupmenu.view.text.patientlistview");
			patientViewItem = new JRadioButtonMenuItem(patientViewText);
			patientViewItem.setActionCommand(patientViewText);
			patientViewItem.addActionListener(blockActionListener);
			aViewGroup.add(patientViewItem);
			menu.add(patientViewItem);
		}
		//Add Menus for the assignment engine ( Unassign / ReAssign)
		if(PreferenceManager.getInstance().hasPrivilege("mp.configuration.advancedworkflowmanagement")){
		  
  		String unAssign = UIManager.getDefaults().getString("WD.popupmenu.view.text.unAssign");
  		// With no configured label and the name "CT", the result is "Unassign exams belonging to
  		// 'CT' block"; an empty name gives "this".
  		displayName = StringUtils.isNullOrEmpty(displayName) ? "this" : "'" + displayName + "'";
  		if(StringUtils.isNullOrEmpty(unAssign)){
  			unAssign = "Unassign exams belonging to";	
  		}		
  		// Stores the base text so that assignButtonState can append a fresh count each time
  		// without repeating earlier counts.
  		this.unAssignExamsText= String.format("%s %s block",unAssign,displayName);
  		unAssignExam = new JMenuItem(unAssignExamsText);		
  		unAssignExam.setActionCommand(unAssignExamsText);
  		unAssignExam.addActionListener(blockActionListener);
  		aViewGroup.add(unAssignExam);
  		menu.add(unAssignExam);
  
      
  	  String reAssign = UIManager.getDefaults().getString("WD.popupmenu.view.text.reAssign");
          if(StringUtils.isNullOrEmpty(reAssign)){
                  reAssign = "Reassign exams belonging to";       
          }
          this.reAssignExamsText= String.format("%s %s block",reAssign,displayName);
  	  reAssignExam = new JMenuItem(reAssignExamsText);              
  	  reAssignExam.setActionCommand(reAssignExamsText);
  	  reAssignExam.addActionListener(blockActionListener);
  	  aViewGroup.add(reAssignExam);
  	  menu.add(reAssignExam);
		}
		return menu;
	}
	
	/**
	 * With a filter active, the label uses the shown count, otherwise the total; for example, 12
	 * of 40 shown gives "... block (12)". A count of 0 disables both items.
	 */
	private void assignButtonState(){
		int examsCount = viewManager.hasFilter() ? getShownExamCount() :	getExamCount();
		unAssignExam.setText(String.format("%s (%d)",unAssignExamsText,examsCount));
		reAssignExam.setText(String.format("%s (%d)",reAssignExamsText,examsCount));
		unAssignExam.setEnabled(examsCount>0 ? true : false);
		reAssignExam.setEnabled(examsCount>0 ? true : false);

	}
}
