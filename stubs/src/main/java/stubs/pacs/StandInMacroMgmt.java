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
import java.util.List;

/** MacroMgmtService: the macros "<user>.macro.N..." and custom commands "customCommand.N..." of macros.properties. */
public class StandInMacroMgmt {
    public List<MacroDto> getAllMacroList(String theUserId) throws IOException {
        return StandInData.beans(StandInData.properties("macros.properties"), theUserId + ".macro", MacroDto.class);
    }

    public List<MacroCustomCommand> getCustomCommands() throws IOException {
        return StandInData.beans(StandInData.properties("macros.properties"), "customCommand", MacroCustomCommand.class);
    }
}
