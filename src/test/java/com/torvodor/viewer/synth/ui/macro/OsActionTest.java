package com.torvodor.viewer.synth.ui.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.viewer.command.OSActionProcess;
import com.torvodor.viewer.command.OsCommandExecutionInfoBean;

import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroCustomCommandKey;

import java.io.File;
import java.nio.file.Files;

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

    /**
     * The step runs the action's script from its working directory, also where that directory's path
     * holds a space, as under the program files folder.
     */
    @Test
    public void osActionRunsFromAWorkingDirectoryWithASpace() throws Exception {
        File aDirectory = Files.createTempDirectory("os action").toFile();
        File aRan = new File(aDirectory, "ran");
        OSActionProcess aProcess = new OSActionProcess();
        aProcess.addAction("touch '" + aRan + "'", false, null);
        aProcess.execute(aDirectory + File.separator, "Touch", true, false, null);
        for (int i = 0; i < 100 && !aRan.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(aRan.exists());
    }

    /**
     * A placeholder of the action's command is replaced by the study's value as it is, also where the value holds a
     * backslash, as a DICOM value of several items does.
     */
    @Test
    public void osActionArgumentTakesAValueWithABackslash() throws Exception {
        OsCommandExecutionInfoBean aStudyInfo = new OsCommandExecutionInfoBean();
        aStudyInfo.setmodality("PT\\CT");
        assertEquals("fuse PT\\CT", MacroManager.getInstance().parseArgumentString("fuse {$modality}", aStudyInfo, null));
    }
}
