package com.torvodor.viewer.synth.ui.macro;

import com.zennerel.pacs.services.MacroCustomCommand;

/**
 * 
 * The interface that needs to be implemented by the class which invokes the MacroOSActionDialog class to do the UI parent operation
 * Once the MacroOSActionDialog panel was closed, it calls the method from this interface implementation to do the further UI operation
 * related to the parent panel.
 * 
 */
public interface MacroOsCommandInterface
{
	/**
	 * The method getSelectedCommandName provide the selected Custom OS command name 
	 * @return the Custom OS command name
	 */
	public String getSelectedCommandName();

	/**
	 * The method removeOsCommand remove the selected OS command from the current selection table
	 * @param theOsCommandName that needs to be removed
	 */
	public void removeOsCommand(String theOsCommandName);

	/**
	 * The method saveNewOsCommand save the new OS command custom object to store the into the backend service.
	 * 
	 * @param theCustomCommand new OS command custom object
	 */
	public void saveNewOsCommand(MacroCustomCommand theCustomCommand);

	/**
	 * The method addOrUpdateSelectionTable add/update the macro custom commands into the macro command selection table
	 * 
	 * @param theNewCommandName Command name to save
	 * @param theOldCommandName Old Command name to remove from selection table
	 * @param theCommandType type of command(ex:OSAction, GoToPrep etc)
	 */
	public void addOrUpdateSelectionTable(String theNewCommandName, String theOldCommandName, String theCommandType);

	/**
	 * The method getSelectedMacroName provide the currently selected Macro name.
	 * 
	 * @return Selected Macro name
	 */
	public String getSelectedMacroName();
}
