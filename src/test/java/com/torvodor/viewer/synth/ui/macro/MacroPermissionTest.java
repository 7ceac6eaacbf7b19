package com.torvodor.viewer.synth.ui.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennerel.pacs.services.MacroDto;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The Macro Manager's Edit and Delete of the user's own macro (MacroManagerPanel.changeButtonStatusBasedOnPublish
 * enables them when the user may edit the macro owner's macros), and the delete (MacroActionDelete: from the server,
 * then from each toolbar preference of the user) that stays on the server.
 */
public class MacroPermissionTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void ownMacroMayBeEditedAndDeleted() throws Exception {
        String aServerURL = itsServer.getServerURL();
        itsServer.startViewerAs("radiologist", "radiologist1");
        MacroManager aManager = MacroManager.getInstance();
        aManager.init(aServerURL, "radiologist");
        // as MacroEditorDialog saves a new macro
        MacroDto aMacro = new MacroDto();
        aMacro.setMacroCode(aManager.getCodeByName("Lung window"));
        aMacro.setMacroName("Lung window");
        aMacro.setUserId(aManager.getUserId());
        aManager.saveMacro(aMacro);

        // the panel reads the owner of the selected row and upper-cases it
        assertTrue(aManager.getUsersThatHavePermissionToEdit(aManager.getUserId()).contains(aMacro.getUserId().toUpperCase()));
        aManager.deleteMacro("Lung window");
        ActionButtonManager.getInstance().getActionButtonInstanceManager().deleteMacro(aMacro.getMacroCode());
        // only the radiologist's macro of the data file stays
        assertEquals(1, aManager.getMacroMgmtServiceClient().getAllMacroList("radiologist").size());
    }
}
