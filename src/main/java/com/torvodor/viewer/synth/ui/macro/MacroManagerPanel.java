package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.zennerel.pacs.services.MacroDto;
import com.zennerel.pacs.services.MacroStepDto;
import com.zennerel.rulesengine.Rule;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * The Class MacroManagerPanel which create a Panel for Macro Manager
 */
public class MacroManagerPanel extends JPanel
{
	/**
	 * Table showing itsMacroModel; the selected row index is read straight against that model
	 * throughout this class.
	 */
	private MacroTable itsMacroManagerTable;

	private MacroActionAddNew itsMacroActionAddNew;

	private MacroActionDelete itsMacroActionDelete;

	private MacroActionEdit itsMacroActionEdit;

	private MacroManagerTableModel itsMacroModel;

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The ITS mouse click handler. */
	private MouseClickListener itsMouseClickHandler = new MouseClickListener();

	private static final int PANEL_WIDTH = 580;

	private static final int PANEL_HEIGHT = 510;

	private static final int MACRO_NAME_COLUMN_WIDTH = 110;

	private static final int MACRO_STEP_COLUMN_WIDTH = 380;

	private static final int PUBLISH_COLUMN_WIDTH = 85;

	private static final int USER_ID_COLUMN_WIDTH = 550;

	private static final int MACRO_NAME_COLUMN_INDEX = 0;

	private static final int MACRO_STEP_COLUMN_INDEX = 1;

	private static final int MACRO_PUBLISH_COLUMN_INDEX = 2;

	private static final int MACRO_USERID_COLUMN_INDEX = 3;

	/** Log4j object typically static non final. */
	private static Logger itsLogger = Logger.getLogger(MacroManagerPanel.class);

	/**
	 * Mode handed to MacroEditorDialog; this panel itself only passes ACTION_ADD and ACTION_EDIT.
	 */
	enum MacroAction
	{
		ACTION_EDIT, ACTION_ADD, OSACTION_EDIT, OSACTION_ADD
	};

	/**
	 * Instantiates a new macro manager panel.
	 */
	public MacroManagerPanel()
	{
		/** Initialize values. */
		initValues();

		/** Initialize GUI. */
		initGUI();

		/** Prepopulate values into the table. */
		prepopulateValues();
	}

	/**
	 * Preopulate values into the table.
	 */
	private void prepopulateValues()
	{
		// One row per macro held by MacroManager. Each addOneRow re-sorts the model, so rows end
		// up in name order whatever the list order.
		for (MacroDto aMacroDto : MacroManager.getInstance().getMacrosList())
		{

			String aPublish = null;
			/** Macro Step List. */
			List<String> aCollectionList = new ArrayList<String>();
			List<MacroStepDto> aMacroStepList = aMacroDto.getMacroSteps();
			for (MacroStepDto aMacroStep : aMacroStepList)
			{
				// A step counts as a rule step if it has a rule name, or if its rule type is ELSE
				// even without a name. The type is matched to Rule.Type by enum name, and valueOf
				// throws on a name Rule.Type lacks.
				String aCommand = aMacroStep.getCommandName();

				// if the step is a rule, then prefix it by an '*'
				if ((!StringUtils.isNullOrEmpty(aMacroStep.getRuleName())) || (aMacroStep.getRuleType() != null && Rule.Type.valueOf(aMacroStep.getRuleType().name()) == Rule.Type.ELSE ))
				{
					aCommand = "*" + aCommand;
				}

				aCollectionList.add(aCommand);
			}

			aPublish = "Private";
			if (aMacroDto.isPublished())
			{
				aPublish = "Shared";
			}

			// The steps column holds List.toString(), e.g. [Zoom, *Pan] becomes "[Zoom, *Pan]".
			// The model's tooltip splits this text on commas.
			itsMacroModel.addOneRow(new MacroManagerBean(aMacroDto.getMacroName(), aCollectionList.toString(), aPublish, aMacroDto.getUserId()));
		}

	}

	/**
	 * Initialize the GUI.
	 */
	private void initGUI()
	{
		// Layout failures are logged rather than thrown, so the panel is still constructed,
		// possibly empty.
		try
		{
			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
			GridBagLayout jPanel1Layout = new GridBagLayout();
			jPanel1Layout.columnWidths = new int[] { PANEL_WIDTH };
			jPanel1Layout.rowHeights = new int[] { PANEL_HEIGHT };
			jPanel1Layout.columnWeights = new double[] { 0.1 };
			jPanel1Layout.rowWeights = new double[] { 0.1 };
			setLayout(jPanel1Layout);

			// Grid width 0 equals GridBagConstraints.REMAINDER, so the container spans the row and
			// fills the single cell, inset 15 at the top and 10 at each side.
			add(getMacroManagerDataTableContainer(), new GridBagConstraints(0, 0, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(15, 10, 0, 10), 0, 0));
		}
		catch (Exception theException)
		{
			itsLogger.error("Exception while initiazing the UI in Macro Manager Dialog", theException);
		}
	}

	/**
	 * Inittialize values.
	 */
	private void initValues()
	{
		itsMacroModel = new MacroManagerTableModel();
		// The table gets this panel before the actions below exist;
		// changeButtonStatusBasedOnPublish copes by returning while they are null. The columns
		// sized below exist only once setModel has built them from the model's four headers.
		itsMacroManagerTable = new MacroTable(this);
		itsMacroManagerTable.addMouseListener(itsMouseClickHandler);
		itsMacroManagerTable.setModel(itsMacroModel);

		itsMacroActionAddNew = new MacroActionAddNew();
		itsMacroActionDelete = new MacroActionDelete();
		itsMacroActionEdit = new MacroActionEdit();

		// Min, max and preferred are equal, which pins each column to a fixed width. The user id
		// column has an empty header.
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_NAME_COLUMN_INDEX).setPreferredWidth(MACRO_NAME_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_NAME_COLUMN_INDEX).setMaxWidth(MACRO_NAME_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_NAME_COLUMN_INDEX).setMinWidth(MACRO_NAME_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_STEP_COLUMN_INDEX).setMinWidth(MACRO_STEP_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_STEP_COLUMN_INDEX).setPreferredWidth(MACRO_STEP_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_STEP_COLUMN_INDEX).setMaxWidth(MACRO_STEP_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_PUBLISH_COLUMN_INDEX).setPreferredWidth(PUBLISH_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_PUBLISH_COLUMN_INDEX).setMaxWidth(PUBLISH_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_PUBLISH_COLUMN_INDEX).setMinWidth(PUBLISH_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_USERID_COLUMN_INDEX).setPreferredWidth(USER_ID_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_USERID_COLUMN_INDEX).setMaxWidth(USER_ID_COLUMN_WIDTH);
		itsMacroManagerTable.getColumnModel().getColumn(MACRO_USERID_COLUMN_INDEX).setMinWidth(USER_ID_COLUMN_WIDTH);
	}

	/**
	 * Create the DataTableContainer which will contain the Macro Manager table.
	 * 
	 * @return the macro manager data table container
	 * @throws Exception
	 *             the exception
	 */
	private DataTableContainer getMacroManagerDataTableContainer() throws Exception
	{
		DataTableContainer aMacroManagerDataTableContainer = new DataTableContainer();

		// A failing addAction is logged and the container is still returned, possibly without some
		// buttons.
		try
		{
			aMacroManagerDataTableContainer.setDataTable(itsMacroManagerTable);
			aMacroManagerDataTableContainer.addAction(itsMacroActionAddNew);
			aMacroManagerDataTableContainer.addAction(itsMacroActionDelete);
			aMacroManagerDataTableContainer.addAction(itsMacroActionEdit);
		}
		catch (Exception theException)
		{
			itsLogger.error("Exception while initiazing the Macro Manager DataTable Container in Macro Manager Dialog", theException);
		}

		return aMacroManagerDataTableContainer;
	}

	/**
	 * Action item for Add button.
	 */
	private class MacroActionAddNew extends AbstractAction
	{
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Instantiates a new macro action add new.
		 */
		public MacroActionAddNew()
		{
			ImageIcon image = ImageLoader.getImageIcon("plus.png");
			putValue(SMALL_ICON, image);
			putValue(NAME, "Add");
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
		@Override
		public void actionPerformed(ActionEvent theEvent)
		{
			try
			{
				new MacroEditorDialog(MacroManagerPanel.this, MacroAction.ACTION_ADD).setVisible(true);
			}
			catch (Exception theException)
			{
				itsLogger.error("Exception while performing Add New Macro Function in Macro Manager Dialog", theException);
			}
		}
	}

	/**
	 * Action item for Delete button.
	 */
	private class MacroActionDelete extends AbstractAction
	{
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Instantiates a new macro action delete.
		 */
		public MacroActionDelete()
		{
			ImageIcon image = ImageLoader.getImageIcon("minus.png");
			putValue(SMALL_ICON, image);
			putValue(NAME, "Delete");
			// Stays disabled until a row is selected and changeButtonStatusBasedOnPublish finds
			// the user permitted.
			setEnabled(false);
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
		@Override
		public void actionPerformed(ActionEvent theEvent)
		{
			try
			{
				String aMacroName = (String) itsMacroManagerTable.getValueAt(itsMacroManagerTable.getSelectedRow(), MACRO_NAME_COLUMN_INDEX);
				// True only when other macros use this one as a step and the user answered No.
				boolean isExistMacroName = checkExistanceOfMacroAsChild("Delete", "Deleting");
				if (!isExistMacroName)
				{
					// The row is removed by the selection index as it stands before removal.
					MacroManager.getInstance().deleteMacro(aMacroName);
					ActionButtonManager.getInstance().getActionButtonInstanceManager().deleteMacro(MacroManager.getInstance().getCodeByName(aMacroName));
					itsMacroModel.removeOneRow(itsMacroManagerTable.getSelectedRow());
					MacroManager.getInstance().removeMacroKeyboardShortCut(MacroManager.getInstance().getCodeByName(aMacroName));

					// After the row is gone nothing is selected, so both selection-based actions
					// are switched off.
					itsMacroActionEdit.setEnabled(false);
					itsMacroActionDelete.setEnabled(false);
				}

			}
			catch (Exception theException)
			{
				itsLogger.error("Exception while performing the Delete Operation in Macro Manager Dialog", theException);
			}
		}
	}

	/**
	 * Action item for Edit button.
	 */
	private class MacroActionEdit extends AbstractAction
	{
		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Instantiates a new macro action edit.
		 */
		public MacroActionEdit()
		{
			ImageIcon image = ImageLoader.getImageIcon("newedit.png");
			putValue(SMALL_ICON, image);
			putValue(NAME, "Edit");
			setEnabled(false);
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
		@Override
		public void actionPerformed(ActionEvent theEvent)
		{
			boolean isExistMacroName = checkExistanceOfMacroAsChild("Edit", "Editing");
			if (!isExistMacroName)
			{
				new MacroEditorDialog(MacroManagerPanel.this, MacroAction.ACTION_EDIT).setVisible(true);
				// Both actions work on the selected row, so they are turned off if none is
				// selected once setVisible returns.
				if (itsMacroManagerTable.getSelectedRow() == -1)
				{
					itsMacroActionDelete.setEnabled(false);
					itsMacroActionEdit.setEnabled(false);
				}
			}

		}
	}

	/**
	 * Checks the existence of macro as child for deletion / editing of the macros.
	 * 
	 * @param theEditOrDelete
	 *            the edit or delete
	 * @param theEditingOrDeleting
	 *            the editing or deleting
	 * 
	 * @return true, if the user chose not to continue the operation
	 */
	private boolean checkExistanceOfMacroAsChild(String theEditOrDelete, String theEditingOrDeleting)
	{
		/** Get the name of the macro which is clicked from the macro manager panel. */
		String aMacroName = (String) itsMacroManagerTable.getValueAt(itsMacroManagerTable.getSelectedRow(), MACRO_NAME_COLUMN_INDEX);

		// Collects each macro using the selected one as a step, e.g. 'A','B', with a trailing
		// comma. The break keeps each parent to one entry.
		StringBuffer aChildMacroName = new StringBuffer();
		boolean isExist = false;

		/** Iterate entire macro list. */
		for (MacroDto aMacroDto : MacroManager.getInstance().getMacrosList())
		{
			List<MacroStepDto> aMacroStepList = aMacroDto.getMacroSteps();
			/** Iterate macro from invidual Macro StepList. */
			for (MacroStepDto macroStepDto : aMacroStepList)
			{
				/** If the macro is used as a step, remember the macro that uses it. */
				if (aMacroName.equals(macroStepDto.getCommandName()))
				{
					aChildMacroName.append("'" + aMacroDto.getMacroName() + "',");
					isExist = true;
					break;
				}
			}
		}

		if (isExist)
		{
			// Drops the trailing comma, then turns the last ',' join into '&': 'A','B','C',
			// becomes 'A','B'&'C'. A single 'A' has no ',' and stays as is.
			StringBuffer aChildMacrosName = new StringBuffer(aChildMacroName.substring(0, aChildMacroName.length() - 1));
			if (aChildMacrosName.lastIndexOf("','") > 0)
			{
				aChildMacrosName.replace(aChildMacrosName.lastIndexOf("','"), aChildMacrosName.lastIndexOf("','") + 3, "'&'");
			}

			int aResult = JOptionPane.showConfirmDialog(this, theEditingOrDeleting + " the '" + aMacroName + "' Macro will affect the steps in " + aChildMacrosName + " Macros.\nDo You want to continue with the " + theEditOrDelete + " Operation ?", "Macro Manager Warning", JOptionPane.YES_NO_OPTION);

			// Closing the dialog returns CLOSED_OPTION, not NO_OPTION, so the operation then
			// continues as with Yes.
			if (aResult == JOptionPane.NO_OPTION)
			{
				return true;
			}
		}

		// Also false when no macro uses this one, so callers go ahead without asking.
		return false;
	}

	/**
	 * The Class MouseClickListener.
	 */
	private class MouseClickListener extends MouseAdapter
	{

		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent) */
		@Override
		public void mouseClicked(MouseEvent theMouseEvent)
		{
			/** This event is to capture Double Click Event. */
			if (theMouseEvent.getClickCount() > 1)
			{
				/** Get the selected row. */
				int aSelectedRow = itsMacroManagerTable.getSelectedRow();

				/** Check if logged in user is the owner of the macro. */
				String aUserId = (String) itsMacroManagerTable.getValueAt(aSelectedRow, MACRO_USERID_COLUMN_INDEX);

				// Asked before the owner test. The editor opens only if the row's user id equals
				// the current user, ignoring case, and the user did not answer No.
				boolean isExist = checkExistanceOfMacroAsChild("Edit", "Editing");

				/** If the macro is owned by the same user, allow to edit the macro. */
				if (aUserId.equalsIgnoreCase(MacroManager.getInstance().getUserId()) && !isExist)
				{
					new MacroEditorDialog(MacroManagerPanel.this, MacroAction.ACTION_EDIT).setVisible(true);

					if (itsMacroManagerTable.getSelectedRow() == -1)
					{
						itsMacroActionDelete.setEnabled(false);
						itsMacroActionEdit.setEnabled(false);
					}
				}
			}
		}
	}

	/**
	 * Change the status of the buttons based on the logged in user and the macro selected.
	 */
	public void changeButtonStatusBasedOnPublish()
	{
		// Can run while initValues is still creating the actions.
		if (itsMacroActionDelete == null || itsMacroActionEdit == null)
		{
			return;
		}

		/** Get the selected row. */
		int aSelectedRow = itsMacroManagerTable.getSelectedRow();

		// With no selection both actions keep their current state.
		if (aSelectedRow == -1)
		{
			return;
		}

		List<String> users = MacroManager.getInstance().getUsersThatHavePermissionToEdit(MacroManager.getInstance().getUserId());

		String aUserId = (String) itsMacroManagerTable.getValueAt(aSelectedRow, MACRO_USERID_COLUMN_INDEX);

		if (aUserId != null)
		{
			// Upper-cased before lookup, so only upper-case entries in the permitted list can
			// match. A null id is looked up as null.
			aUserId = aUserId.toUpperCase();
		}
		itsMacroActionDelete.setEnabled(users.contains(aUserId));
		itsMacroActionEdit.setEnabled(users.contains(aUserId));

	}

	/**
	 * Interface function which will be called from the MacroEditorDialog while add/edit completed successfully with new row, which will be added into the macro manager table.
	 * 
	 * @param theMacroManagerBean
	 *            the macro manager bean
	 * @param isUpdate
	 */
	public void sendNotification(MacroManagerBean theMacroManagerBean, boolean isUpdate)
	{
		if (isUpdate)
		{

			// Replaces the selected row. The model then re-sorts, so a renamed macro may move to
			// another index.
			itsMacroModel.setValueAt(itsMacroManagerTable.getSelectedRow(), theMacroManagerBean);
		}
		else
		{
			itsMacroModel.addOneRow(theMacroManagerBean);
		}
	}

	/**
	 * Function which will return the selected macro name.
	 * 
	 * @return the selected macro name
	 */
	public String getSelectedMacroName()
	{
		int aSelectedRow = itsMacroManagerTable.getSelectedRow();

		// Null when nothing is selected; otherwise the name with surrounding spaces trimmed.
		if(aSelectedRow == -1)
		{
			return null;
		}
		String aMacroName = (String) itsMacroModel.getValueAt(aSelectedRow, MACRO_NAME_COLUMN_INDEX);

		return aMacroName.trim();
	}
}
