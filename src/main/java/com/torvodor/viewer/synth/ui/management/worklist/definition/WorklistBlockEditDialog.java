/*
 * Edits one worklist block definition in a tree-based dialog. showDialog supplies a blank block
 * when none is given, builds the dialog and calls saveData when display() returns true. The
 * constructor builds the properties, hide-criteria, filter summary and filter editor panels from
 * that block, and initializeNodes places them in the tree, adding the filter nodes only for
 * worklist blocks. validateData checks the maximum exam count and that the name is unique, asking
 * either the management panel or the service. saveData writes every panel back into the same block
 * object, sends it to the service and records the result for showDialog to return.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.management.worklist.FilterSummaryPanel;
import com.torvodor.viewer.synth.management.worklist.WorklistBlockManagementPanel;
import com.torvodor.viewer.synth.ui.management.worklist.definition.filters.FilterSetEditor;
import com.zennerel.worklist.definition.WorklistBlockDefinition;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/**
 * The dialog that is shown when editing a worklist block.
 *
 */
public class WorklistBlockEditDialog extends ManagementEditDialog {

	private static final String WARNING_MESSAGE = "A worklist block with this name already exists. Please use a different name.";
    private static final String BLOCK_PROPERTIES = "Block Properties";
	private static final String HIDE_CRITERIA = "Hide Criteria";
	private static final String FILTER_PROPERTIES = "Exam Filters";

    private static final Logger logger = Logger.getLogger(WorklistBlockEditDialog.class);
	private final WorklistBlockDefinition block;
	private final WorklistBlockPropsEditPanel propsPanel;


	private final HideCriteriaPanel hideCriteriaPanel;
	private final FilterSummaryPanel filterSummaryPanel;
	private final FilterSetEditor filtersEditor;
	private final WorklistManagementService service;
	/**
	 * Stays null until service.saveBlock returns without throwing, so showDialog returns null
	 * after a cancel or a failed save.
	 */
	private WorklistBlockDefinition savedBlock = null;
	private final WorklistBlockManagementPanel itsBlockPanel;
	/**
	 * The block's name before editing; the duplicate-name checks are skipped when the new name
	 * equals it, ignoring case.
	 */
	private final String itsOldWorklistBlockName;
	private final boolean isWorklistBlock;

	public WorklistBlockEditDialog(JFrame owner, WorklistBlockDefinition block,
								   WorklistManagementService service,
								   WorklistBlockManagementPanel theManagementPanel,
								   String theOldWorklistBlockName,
								   boolean isWorklistBlock) {
		// A block with no name, such as one created in showDialog, gets a generic title.
		super(owner, block.getName() == null ? "New Worklist Block" : block.getName());
		this.itsBlockPanel = theManagementPanel;
		this.block = block;
		this.service = service;
		this.itsOldWorklistBlockName=theOldWorklistBlockName;
		this.isWorklistBlock = isWorklistBlock;

		// The filter editor is always built, but its panels only reach the tree and the saved
		// block when isWorklistBlock is true.
		this.filtersEditor = new FilterSetEditor(block.getFilters(), service);
        propsPanel = new WorklistBlockPropsEditPanel( block);
        propsPanel.setName("panel_WorklistBlockPropsEditPanel");

		hideCriteriaPanel = new HideCriteriaPanel(block, service.getDictionary());
		hideCriteriaPanel.setName("panel_HideCriteriaBlockPanel");

		filterSummaryPanel = new FilterSummaryPanel(service);
		filterSummaryPanel.setFilters(block.getFilters());
	}

    /**
     * Shows a dialog to edit a block definition. The dialog will only be displayed if the
     * block definition can be loaded correctly from the server.
     *
     * @param owner The owning Frame from which the dialog is displayed.
     * @param block The worklist block that is to be edited. A null value indicates that a new block definition
     *              is to be created.
     * @param service the worklist management service to use for communicating with the server.
     * @return The updated worklist block definition.
     */
    public static WorklistBlockDefinition showDialog(JFrame owner, WorklistBlockDefinition block,
                                                     WorklistManagementService service,
                                                     WorklistBlockManagementPanel theManagementPanel,
                                                     String theOldWorklistBlockName,
                                                     boolean isWorklistBlock) {
        WorklistBlockEditDialog dlg = null;
        // A null block means a new definition; it gets block ID -1 and is edited like any other
        // block.
        if (block == null) {
            block = new WorklistBlockDefinition();
            block.setBlockID(-1);
            // set default view
            if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
               block.setDefaultView(WorklistBlockDefinition.ViewType.PatientList);
            }
        }
        try {
            dlg = new WorklistBlockEditDialog(owner, block, service, theManagementPanel,
                    theOldWorklistBlockName, isWorklistBlock);
            // Nothing is saved unless display() returns true.
            if (dlg.display()) {
                dlg.saveData();
            }
        } catch (Exception ex) {
            logger.error("Failed to create worklist block edit dialog", ex);
			JOptionPane.showMessageDialog(owner, "Could not open dialog because of an issue with the server", "Could no open dialog", JOptionPane.ERROR_MESSAGE, null);
		}
		return dlg == null ? null : dlg.savedBlock;
	}

	@Override
	protected void initializeNodes(DefaultMutableTreeNode topNode) {
		topNode.add(new DefaultMutableTreeNode(new TreeElement(BLOCK_PROPERTIES, propsPanel)));
		topNode.add(new DefaultMutableTreeNode(new TreeElement(HIDE_CRITERIA, hideCriteriaPanel)));

        // Each filter name from the editor becomes a child of the filters node, showing that
        // filter's own panel.
        if(isWorklistBlock) {
            DefaultMutableTreeNode filtersNode = new DefaultMutableTreeNode(new TreeElement(FILTER_PROPERTIES, filterSummaryPanel));
            for (String subNodeName : filtersEditor.getFilterNames()) {
                filtersNode.add(new DefaultMutableTreeNode(new TreeElement(subNodeName, filtersEditor.getPanel(subNodeName))));
            }
            topNode.add(filtersNode);
        }
	}

	@Override
	protected boolean validateData() {
		String message = null;

		try {
			final String aWorklistBlockName = StringUtils.trimString(propsPanel.getWorklistBlockName());

			// Only one message is shown, and the name checks below run afterwards and overwrite
			// it; for example, an empty name together with max exams "abc" reports only "Block
			// name not specified".
			if(!StringUtils.isDigitString(propsPanel.getMaxExamsText()) ) {
				message = "Please enter an valid number for maximum number of exams";
			} else if (propsPanel.getMaxExams() < 5 || propsPanel.getMaxExams() >  propsPanel.getMaxExamsLimit()) {
				message = "Maximum Number of Exams must be in the range (5-" +  propsPanel.getMaxExamsLimit() + ")";
			}

			if (StringUtils.isNullOrEmpty(aWorklistBlockName)){
				message = "Block name not specified";

			} else if (StringUtils.isNullOrEmpty(aWorklistBlockName)){
				message = "Block display name not specified";

			}  else if (itsBlockPanel != null) { //means this is add Block operation from worklistBlockPanel

				// The duplicate lookup runs only for a new block or a changed name; renaming
				// "Block A" to "block a" skips it.
				if( ((StringUtils.isNullOrEmpty(itsOldWorklistBlockName) ||
					!itsOldWorklistBlockName.equalsIgnoreCase(aWorklistBlockName))
					&& itsBlockPanel.isWorklistBlockNameExists(aWorklistBlockName))) {
					message = "A worklist block with this name already exists. Please use a different name.";
				}
			} else { //means this is add Block operation from Management Panel

				// Without a management panel the name is compared with every block the service
				// returns, with false passed as the worklist-only flag.
				if( ((StringUtils.isNullOrEmpty(itsOldWorklistBlockName) ||
					!itsOldWorklistBlockName.equalsIgnoreCase(aWorklistBlockName))
					&& isAnExistingBlock(aWorklistBlockName, false))) {
					message = "A worklist block with this name already exists. Please use a different name.";
				}
			}
		} catch (Exception exp){
			// Any exception during these checks reports the exam range message, whatever actually
			// failed.
			message = "Maximum Number of Exams must be in the range (5-" +  propsPanel.getMaxExamsLimit() + ")";
		}

		if (message != null) {
			JOptionPane.showMessageDialog(this, message, "Warning Message", JOptionPane.ERROR_MESSAGE, null);
			return false;
		} else {
			return true;
		}
	}

	private void saveData() {
		// The panels write into the caller's block object itself, so the edited values stay in it
		// even if the service call below fails.
		propsPanel.saveBlockData(block);

		hideCriteriaPanel.saveBlockData(block);
		if (isWorklistBlock) {
			// For other blocks the existing filter set is left unchanged.
			block.setFilters(filtersEditor.getFilterSet());
		}
		try {
			service.saveBlock(block);

			savedBlock = block;

			// The management panel, when one was given, is told about the block only after a
			// successful save.
			if (itsBlockPanel != null){
				itsBlockPanel.addNewWorklistBlock(block);
			}
		} catch (Exception ex) {
			logger.error("Worklist block saving failed", ex);
			JOptionPane.showMessageDialog(this, "Failed to save the worklist block definition. Check the log for more details.", "Could not save", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	private boolean isAnExistingBlock(String blockName, boolean isWorklistBlockOnly) {
		// The names are compared ignoring case, and the loop returns true at the first match.
		WorklistBlockDefinition[] worklistBlockDefnitions = service.getBlocksShortForm(isWorklistBlockOnly);
		for (WorklistBlockDefinition worklistBlockDefinition : worklistBlockDefnitions) {
			if (worklistBlockDefinition.getName().equalsIgnoreCase(blockName)) {
				return true;
			}
		}

		return false;
	}
}
