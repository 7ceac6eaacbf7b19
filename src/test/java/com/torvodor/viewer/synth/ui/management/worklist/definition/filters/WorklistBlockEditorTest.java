package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import static org.junit.Assert.assertEquals;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Settings > Worklist Blocks > New or Edit: the block's filter editor is built from the server's dictionary (the
 * modalities' procedures by their ids, the due-in choices) and shows a saved modality again; the physician search
 * (ProviderSearchPanel, PhysicianFilterPanel) finds a provider by name and by code, and a saved one by its id.
 */
public class WorklistBlockEditorTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void editorOpensAndFindsPhysicians() throws Exception {
        AuthenticationUtils.verifyCredentialsWithPassword(itsServer.getServerURL(), "administrator", "administrator1");
        WorklistManagementService aService = new WorklistManagementService(itsServer.getServerURL());
        // as the editor's panels read the dictionary (they need a display): ProcedureFilterPanel casts a modality's id
        // to Integer, DueInFilterPanel selects the first due-in, MultiValueFilterPanel shows a saved id as selected
        WorklistDictionary aDictionary = aService.getDictionary();
        MappedValue aCT = aDictionary.getModalities()[0];
        assertEquals(1, ((Integer) aCT.getId()).intValue());
        assertEquals("ALL", aDictionary.getDueIns()[0]);
        assertEquals(aCT, new MappedValue(null, "1"));

        ProviderServiceClient aProviders = WebServiceClientCache.getInstance().getProviderServiceClient(itsServer.getServerURL());
        List<ProviderWS> aFound = aProviders.getProvidersByName("rea");
        assertEquals("radiologist", aFound.get(0).getLogin());
        assertEquals(1, aFound.size());
        assertEquals("radiologist", aProviders.getProvidersByProviderCode("RR1001").get(0).getLogin());
        assertEquals("radiologist", aProviders.getProviderByIDList(Arrays.asList(aFound.get(0).getId())).get(0).getLogin());
    }
}
