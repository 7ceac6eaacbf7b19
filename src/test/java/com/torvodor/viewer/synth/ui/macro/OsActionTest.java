package com.torvodor.viewer.synth.ui.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroCustomCommandKey;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Macro Editor > Add New OS Action: the action saved (MacroOSActionDialog through MacroManager.saveOsCommand) is the
 * one a macro step fetches to run it (MacroCommandAdapter's OsCommandRunnable), until it is deleted.
 */
public class OsActionTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void osActionIsSavedFetchedAndDeleted() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        MacroManager aManager = MacroManager.getInstance();
        aManager.init(itsServer.getServerURL(), "radiologist");
        MacroCustomCommand aCommand = new MacroCustomCommand();
        aCommand.setKey(new MacroCustomCommandKey());
        aCommand.getKey().setCommandName("List temp");
        aCommand.getKey().setCommandCode(aManager.getCodeByName("List temp"));
        aCommand.setAction("ls /tmp");
        aCommand.setCommandType("OS");
        aManager.saveOsCommand(aCommand);

        assertEquals("ls /tmp", aManager.getMacroMgmtServiceClient().getCustomCommand("Listtemp", "List temp").getAction());
        aManager.deleteOsCommand("Listtemp", "List temp");
        assertNull(aManager.getMacroMgmtServiceClient().getCustomCommand("Listtemp", "List temp"));
        assertEquals(0, aManager.getMacroMgmtServiceClient().getCustomCommands().size());
    }
}
