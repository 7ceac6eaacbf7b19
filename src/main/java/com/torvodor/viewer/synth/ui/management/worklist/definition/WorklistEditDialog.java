/*
 * Shows a tree-navigated editor for one worklist definition and writes it back when the user
 * confirms. The constructor builds one panel per aspect from the service and the worklist, and
 * initializeNodes hangs those panels on the tree. validateData decides whether confirmation is
 * accepted. saveData first lets each panel write into the shared worklist object. It then persists
 * the worklist through the parent management panel and finally stores group associations under the
 * saved worklist's id.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.management.worklist.WorklistManagementPanel;
import com.zennerel.worklist.definition.WorklistDefinition;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

public class WorklistEditDialog extends ManagementEditDialog
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(WorklistEditDialog.class);
	private final WorklistManagementPanel parent;
	private final WorklistDefinition worklist;
	private final WorklistPropertiesEditPanel propsPanel;
	private final DisplayColumnsEditPanel columnsPanel;
	private final ActionsEditPanel actionsPanel;
	private final CachingOptionsEditPanel cachingPanel;
	private final WorklistBlockLinkEditPanel blockPanel;
	private final WorklistGroupEditPanel groupsPanel;
	/**
	 * This is the name the worklist had before editing, null or empty for a new one; validateData
	 * skips the duplicate-name lookup when the name is unchanged.
	 */
	private final String itsOldWorklistName;

	private static final String WARNING_MESSAGE = "A worklist with this name already exists. Please use a different name.";

	public WorklistEditDialog(JFrame owner, WorklistDefinition worklist, WorklistManagementService service,
			WorklistManagementPanel parent, String theOldWorklistName) throws Exception
	{
		// A worklist with no name yet gets the title "New Worklist".
		super(owner, worklist.getName() == null ? "New Worklist" : worklist.getName());
		this.setName("WorklistEditDialog");
		this.parent = parent;
		this.worklist = worklist;
		itsOldWorklistName = theOldWorklistName;
		this.propsPanel = new WorklistPropertiesEditPanel(service, worklist);
		this.columnsPanel = new DisplayColumnsEditPanel(service, worklist);
		this.actionsPanel = new ActionsEditPanel(service, worklist);
		this.cachingPanel = new CachingOptionsEditPanel(service, worklist);
		this.cachingPanel.setName("jPanel_CachingOptionsEditPanel");
		this.blockPanel = new WorklistBlockLinkEditPanel(service, worklist,owner);
		this.blockPanel.setName("jPanel_WorklistBlockLinkEditPanel");
		// The groups panel loads associations for the id the worklist has at this point. Its
		// constructor throws when groups cannot be fetched, which makes this whole constructor
		// fail.
		this.groupsPanel = new WorklistGroupEditPanel(service, worklist.getId());
	}

	public static void showDialog(JFrame owner, WorklistDefinition worklist, WorklistManagementService service,
			WorklistManagementPanel parent, String theOldWorklistName)
	{
		try
		{
			WorklistEditDialog dlg = new WorklistEditDialog(owner, worklist, service, parent, theOldWorklistName);
			// saveData runs only when display returns true, and any exception it rethrows also
			// lands in the catch below.
			if (dlg.display()) dlg.saveData();
		}
		catch (Exception ex)
		{
			logger.error("Failed to create worklist edit dialog", ex);
			JOptionPane.showMessageDialog(owner, "Could not open dialog because of an issue with the server", 
					"Could no open dialog", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	@Override
	protected void initializeNodes(DefaultMutableTreeNode topNode)
	{
		topNode.add(new DefaultMutableTreeNode(new TreeElement("Properties", propsPanel)));
		topNode.add(new DefaultMutableTreeNode(new TreeElement("Columns", columnsPanel)));
		topNode.add(new DefaultMutableTreeNode(new TreeElement("Actions", actionsPanel)));
		topNode.add(new DefaultMutableTreeNode(new TreeElement("Blocks", blockPanel)));
		topNode.add(new DefaultMutableTreeNode(new TreeElement("Caching Options", cachingPanel)));
		// Only this node depends on the privilege; the groups panel is still built in the
		// constructor and still saved by saveData.
		if (PreferenceManager.getInstance().hasPrivilege("mp.usersgroups.worklistassociation"))
			topNode.add(new DefaultMutableTreeNode(new TreeElement("Associated Groups", groupsPanel)));
	}

	@Override
	protected boolean validateData()
	{

		// The name is trimmed before checking, so surrounding spaces do not affect the empty check
		// or the duplicate lookup.
		String aWorklistName = StringUtils.trimString(propsPanel.getWorklistName());
		
		if (StringUtils.isNullOrEmpty(aWorklistName)) 
		{
			JOptionPane.showMessageDialog(this, "Worklist name not specified", "Warning Message", JOptionPane.ERROR_MESSAGE, null);
			// A missing name is reported through a message box and then an exception, not a false
			// return.
			throw new RuntimeException("Worklist name not specified");
		}
		
		// Check the Name Exists, before saving the Data
		if (StringUtils.isNullOrEmpty(itsOldWorklistName) || (!itsOldWorklistName.equalsIgnoreCase(aWorklistName))){
			
			// This lookup runs for a new worklist or a real rename; changing "ER" to "er" counts
			// as unchanged because of equalsIgnoreCase, so it is skipped.
			if (parent.isWorklistNameExists(aWorklistName)){
				
				JOptionPane.showMessageDialog(this, "A worklist with this name already exists. Please use a different name.",
						"Warning Message", JOptionPane.ERROR_MESSAGE, null);
				throw new WorklistException(WARNING_MESSAGE);
			} 
		}

		// Ensure that the caching has priority etc
		boolean showWarning = false;
		// When caching is enabled, a caching priority must be selected in the block panel;
		// otherwise the warning is shown and validation fails before the blocks are checked.
		if (cachingPanel.isCachingEnabled() == true)
		{
			if (blockPanel.isCachingPrioritySelected() == false)
			{
				showWarning = true;
			}
		}
		if (showWarning == true)
		{
			final String aWarningMessage = "<html><div> Worklist caching is disabled.</div> </br> <div> Please enable caching priority for the associated worklist block.</div> </html>"; 
			setWarningVisible(showWarning, aWarningMessage);
			return false;
		}
		else
		{
			// Clears a warning left over from an earlier failed attempt.
			setWarningVisible(showWarning, "");
		}

		// Validate the associated blocks
		if (blockPanel.validateBlocks() == true)
		{
			return true;
		}
		return false;
	}

	private void saveData()
	{ 
		try 
		{ 
			// Each panel writes into the same worklist object in this order. The groups panel is
			// not included here, because it needs the id that is read after saveWorklist.
			propsPanel.saveData(worklist);
			columnsPanel.saveData(worklist);
			actionsPanel.saveData(worklist);
			cachingPanel.saveData(worklist);
			blockPanel.saveData(worklist);
		}
		catch (Exception  ex) 
		{ 
			 // A failure is shown and rethrown, so the parent save below never runs.
			 JOptionPane.showMessageDialog(this, ex.getMessage(), "Not enough data", JOptionPane.ERROR_MESSAGE, null);
			throw ex;
		}
		
		try
		{
			parent.saveWorklist(worklist);
			try
			{
				// The id is read after saveWorklist. A failure here is only logged, and the
				// worklist save stays in place.
				groupsPanel.saveData(worklist.getId());
			}
			catch (Exception exception)
			{
				logger.error("Exception while associate groups with the worklist");
			}
		}
		catch (Exception ex)
		{
			logger.error("Worklist block saving failed", ex);
			JOptionPane.showMessageDialog(this, "Failed to save the worklist block definition. Check the log for more details.",
					"Could not save", JOptionPane.ERROR_MESSAGE, null);
		}
	}
}
