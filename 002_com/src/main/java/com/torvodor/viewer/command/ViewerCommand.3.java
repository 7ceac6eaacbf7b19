package com.torvodor.viewer.command;

import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.zennerel.pacs.services.MacroDto;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ViewerCommand {

	// Private Constants =======================================================
	private static final Logger itsLogger = Logger.getLogger(ViewerCommand.class);
	
	// Private Static Members ==================================================

	// Dynamic Viewer Command Map
	private static HashMap<String, ViewerCommand> itsViewerCommands = new HashMap<String, ViewerCommand>();
	
	private String commandClass = null;

	// Properties that can be set via constructor
	private String commandName = null;
	private MouseActionItem.MouseType commandType = null;

	// Properties
	private String itsToolTip = null;
	private String itsDescription = null;
	private boolean useSourceCommandAdapter = false;

	// get macro viewer commands
	public static HashMap<String, ViewerCommand> getMacroViewerCommands(boolean isShowAllMacros) {

		// Builds a new map on each call and does not touch the registry. If two macros share a
		// code, the later one in the list wins.
		HashMap<String,ViewerCommand> aMacroViewerCommands = new HashMap<String, ViewerCommand>();
		List<MacroDto> aMacros = MacroManager.getInstance().getMacrosList();

		for (MacroDto aMacro : aMacros) {
			// When not showing all macros, only published macros are kept.
			if (isShowAllMacros || aMacro.isPublished()) {
				// The adapter class string carries the macro code, e.g. code "M1" gives
				// "MacroCommandAdapter M1".
				aMacroViewerCommands.put(aMacro.getMacroCode(),
					new ViewerCommand(("MacroCommandAdapter " + aMacro.getMacroCode()), "Macro: " + aMacro.getMacroName(),
										aMacro.getMacroName() + " execution"));
			}
		}
		return (aMacroViewerCommands);
	}

	// get dynamic viewer commands
	public static HashMap<String, ViewerCommand> getDynamicViewerCommands() {
		HashMap<String, ViewerCommand> aDynamicViewerCommands = new HashMap<String, ViewerCommand>();
		HashMap<String, HashMap<String,String>> aDynamicCommandList = PopulateViewerCommands.getDynamicViewerCommands();
		// A null or empty source gives an empty map and a warning; this method never returns null.
		if(aDynamicCommandList != null && !aDynamicCommandList.isEmpty()){
			populateViewerCommands(aDynamicViewerCommands,aDynamicCommandList);
		} else {
			itsLogger.warn("There is no dynamic viewer command.");
		}
		return (aDynamicViewerCommands);
	}

	// populating dynamic viewer commands into viewer command map.
	private static void populateViewerCommands(HashMap<String, ViewerCommand> theDynamicViewerCommands,HashMap<String, HashMap<String,String>> theViewerCommandList) {
		for( String aCommandCode : theViewerCommandList.keySet()){
			HashMap<String,String> currentViewerCommand = theViewerCommandList.get(aCommandCode);
			// A missing "commandClass", "commandName" or "commandDescription" key leaves that
			// field null.
			theDynamicViewerCommands.put(aCommandCode,
					new ViewerCommand(currentViewerCommand.get("commandClass"), 
							currentViewerCommand.get("commandName"),
							currentViewerCommand.get("commandDescription")));
		}
	}
	
	public static ViewerCommand getViewerCommand(String theIdentifier) {
		// Returns null for an unregistered identifier.
		return(itsViewerCommands.get(theIdentifier));
	}

	// Constructors ============================================================

	/**
	 * Constructor (not public because all commands come from within this class).
	 */
	private ViewerCommand(String theAdapterClass, String theCommandName) {
		// Defaults: empty description, no source command adapter, and the Action mouse type.
		this(theAdapterClass, theCommandName, "");
	}

	private ViewerCommand(String theAdapterClass, String theCommandName, String theDescription) {
		this(theAdapterClass, theCommandName, theDescription, false);
	}

	private ViewerCommand(String theAdapterClass, String theCommandName, String theDescription, boolean theSourceCommandAdapter) {
		this(theAdapterClass, theCommandName, theDescription, theSourceCommandAdapter, MouseActionItem.MouseType.Action);
	}

	private ViewerCommand(String theAdapterClass, String theCommandName, String theDescription, boolean theSourceCommandAdapter, MouseActionItem.MouseType theCommandType) {
		commandClass = theAdapterClass;
		commandName = theCommandName;
		// The tooltip starts as the command name until setToolTip replaces it.
		itsToolTip = theCommandName;
		itsDescription = theDescription;
		useSourceCommandAdapter = theSourceCommandAdapter;		
		commandType = theCommandType;
	}

	// Properties ==============================================================

	public void setToolTip(String theToolTip) {
		itsToolTip = theToolTip;
	}

	public String getToolTip() {
		return(itsToolTip);
	}

	public void setDescription(String theDescription) {
		itsDescription = theDescription;
	}

	public String getCommandClass() {
		return(commandClass);
	}

	public String getCommandName() {
		return(commandName);
	}

	public String getDescription() {
		return(itsDescription);
	}

	public MouseActionItem.MouseType getCommandType() {
		return(commandType);
	}

	public void setCommandType(MouseActionItem.MouseType theCommandType) {
		commandType = theCommandType;
	}

	public boolean useSourceCommadAdapter() {
		return(useSourceCommandAdapter);
	}

	// Public Methods ==========================================================

	/**
	 * Returns the map of registered viewer commands.
	 */	
	public static HashMap<String, ViewerCommand> getViewerCommands() {
		// Returns the live registry, not a copy, so changes made by callers change the registry
		// itself.
		return(itsViewerCommands);
	}
	
	public static void addViewerCommands(String theMacroCode, String theMacroName) {
		// Overwrites any command already registered under the same code.
		itsViewerCommands.put(theMacroCode, new ViewerCommand(("MacroCommandAdapter " + theMacroCode), "Macro: " + theMacroName,
				theMacroName + " execution"));
	}

	/**
	 * Replaces the entry only when the new code has no command yet or the old code is still
	 * registered. If the new code is taken and the old code is gone, nothing changes.
	 */
	public static void updateViewerCommands(String theMacroCode, String theMacroName, String theOldMacroCode) {
		if (itsViewerCommands.get(theMacroCode) == null || itsViewerCommands.containsKey(theOldMacroCode)) {
			// remove the old entry first so an unchanged macro code keeps its updated command
			itsViewerCommands.remove(theOldMacroCode);
			itsViewerCommands.put(theMacroCode, new ViewerCommand(("MacroCommandAdapter " + theMacroCode), "Macro: " + theMacroName,
					theMacroName + " execution"));
		}
	}
	
	/**
	 * Changes the registered instance in place, so anyone already holding it sees the new tooltip
	 * and description. An unknown code does nothing.
	 */
	public static void updateViewerCommand(String theCommandCode, String theToolTip, String theDescription) {
		if (itsViewerCommands.get(theCommandCode) != null || itsViewerCommands.containsKey(theCommandCode)) {
			ViewerCommand aViewerCommand = itsViewerCommands.get(theCommandCode);
			aViewerCommand.setToolTip(theToolTip);
			aViewerCommand.setDescription(theDescription);
			itsViewerCommands.put(theCommandCode, aViewerCommand);
		}
	}

	public static void removeViewerCommands(String theMacroCode) {
		// Removing an unregistered code does nothing.
		itsViewerCommands.remove(theMacroCode);
	}

}
