/*
 * Stand-in for the PACS server, which can't be had here: the MacroMgmtService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MacroMgmtService: the macros "<user>.macro.N..." and custom commands "customCommand.N..." of
 * macros.properties, and the macros saved by the viewer (kept while the server runs).
 */
public class StandInMacroMgmt {

    /** The saved macros by code; a saved macro replaces one of the data file with its code. */
    private static final Map<String, MacroDto> itsSavedMacros = new ConcurrentHashMap<String, MacroDto>();

    /** The user's macros of the data file and the saved macros of the user, or published by another. */
    public List<MacroDto> getAllMacroList(String theUserId) throws IOException {
        List<MacroDto> aMacros = new ArrayList<MacroDto>();
        for (MacroDto aMacro : StandInData.beans(StandInData.properties("macros.properties"), theUserId + ".macro", MacroDto.class)) {
            if (!itsSavedMacros.containsKey(aMacro.getMacroCode())) {
                aMacros.add(aMacro);
            }
        }
        for (MacroDto aMacro : itsSavedMacros.values()) {
            if (theUserId.equals(aMacro.getUserId()) || aMacro.isPublished()) {
                aMacros.add(aMacro);
            }
        }
        return aMacros;
    }

    public MacroDto getMacro(String theMacroCode) throws IOException {
        for (MacroDto aMacro : getAllMacroList(StandInPacsServer.currentUser())) {
            if (aMacro.getMacroCode().equals(theMacroCode)) {
                return aMacro;
            }
        }
        return itsSavedMacros.get(theMacroCode);
    }

    public void saveMacro(MacroDto theMacro) {
        if (theMacro.getUserId() == null) {
            theMacro.setUserId(StandInPacsServer.currentUser());
        }
        itsSavedMacros.put(theMacro.getMacroCode(), theMacro);
    }

    public void deleteByMacroCode(String theMacroCode) {
        itsSavedMacros.remove(theMacroCode);
    }

    /** The users whose macros theUserId may edit: the user's own. */
    public List<String> getUsersThatHavePermissionToEdit(String theUserId) {
        return Collections.singletonList(theUserId);
    }

    /** The custom commands (OS actions) by code: those of the data file, then as the Macro Editor saves and deletes them. */
    private static Map<String, MacroCustomCommand> itsCustomCommands;

    private static synchronized Map<String, MacroCustomCommand> customCommands() throws IOException {
        if (itsCustomCommands == null) {
            itsCustomCommands = new LinkedHashMap<String, MacroCustomCommand>();
            for (MacroCustomCommand aCommand : StandInData.beans(StandInData.properties("macros.properties"), "customCommand", MacroCustomCommand.class)) {
                itsCustomCommands.put(aCommand.getKey().getCommandCode(), aCommand);
            }
        }
        return itsCustomCommands;
    }

    public List<MacroCustomCommand> getCustomCommands() throws IOException {
        synchronized (StandInMacroMgmt.class) {
            return new ArrayList<MacroCustomCommand>(customCommands().values());
        }
    }

    /** The custom command of theCode (its name as the key's, the code being unique). */
    public MacroCustomCommand getCustomCommand(String theCode, String theName) throws IOException {
        synchronized (StandInMacroMgmt.class) {
            return customCommands().get(theCode);
        }
    }

    public void saveOrUpdate(MacroCustomCommand theCommand) throws IOException {
        if (theCommand.getUserId() == null) {
            theCommand.setUserId(StandInPacsServer.currentUser());
        }
        synchronized (StandInMacroMgmt.class) {
            customCommands().put(theCommand.getKey().getCommandCode(), theCommand);
        }
    }

    public void deleteCustomCommand(String theCode, String theName) throws IOException {
        synchronized (StandInMacroMgmt.class) {
            customCommands().remove(theCode);
        }
    }
}
