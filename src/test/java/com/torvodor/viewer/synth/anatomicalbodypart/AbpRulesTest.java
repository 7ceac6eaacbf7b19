package com.torvodor.viewer.synth.anatomicalbodypart;

import static org.junit.Assert.assertEquals;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.client.AbpMapServiceClient;
import com.torvodor.viewer.remote.client.BodyPart;
import com.torvodor.viewer.remote.client.BpRuleDicomTag;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Hanging Protocol > Manage ABP Map Rules: a rule saved (SaveRulesDialog) is listed (ManageRulesDialog.loadRules), true
 * for the studies that meet its DICOM tag with its body parts, and gone when deleted; the table shows it
 * (RulesTableModel).
 */
public class AbpRulesTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void ruleIsSavedAppliedAndDeleted() throws Exception {
        AuthenticationUtils.verifyCredentialsWithPassword(itsServer.getServerURL(), "radiologist", "radiologist1");
        AbpMapServiceClient aClient = WebServiceClientCache.getInstance().getAbpMapServiceClient(itsServer.getServerURL());
        // as DicomTagPanel.getDicomTags and the selected body parts give them
        BpRuleDicomTag aTag = new BpRuleDicomTag();
        aTag.setDicomTagGroup(0x0008);
        aTag.setDicomTagElement(0x0060);
        aTag.setDicomTagDescription("Modality");
        aTag.setOperation("equals");
        aTag.setDicomTagValue("CT");
        BodyPart aHead = aClient.getAllBodyParts().stream().filter(aPart -> aPart.getName().equals("HEAD")).findFirst().get();
        aClient.saveRule(-1, "CT is head", "Head CTs", Arrays.asList(aTag), Arrays.asList(aHead));

        RulesTableModel aTable = new RulesTableModel();
        aTable.setData(aClient.getAllRules());
        assertEquals("CT is head", aTable.getValueAt(0, 0));
        assertEquals("Modality equals CT", aTable.getValueAt(0, 3).toString().trim());
        assertEquals(1, aClient.getAppliedRules("1.2.826.0.1.3680043.2.1143.1001").size());
        assertEquals(0, aClient.getAppliedRules("1.2.826.0.1.3680043.2.1143.1002").size());
        assertEquals("HEAD", aClient.getBodyParts("1.2.826.0.1.3680043.2.1143.1001").iterator().next().getName());
        aClient.deleteRule(aClient.getAllRules().get(0).getId());
        assertEquals(0, aClient.getAllRules().size());
    }
}
