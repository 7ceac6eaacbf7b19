package com.torvodor.viewer.synth.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.synth.management.model.NamedObjectTableModel;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.PrivilegeDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.awt.Component;
import java.awt.Container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The Settings pages of the administrator, through the service clients that ManagementDialog hands
 * them: the Sites page's proposed settings of the templates chosen, the Users page's search.
 */
public class ManagementPagesTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Before
    public void logIn() throws Exception {
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServer.getServerURL(), "administrator", "administrator1"));
    }

    /** @return the models of the tables of the page, in the page's order. */
    private static List<TableModel> tables(Container thePage) {
        List<TableModel> aModels = new ArrayList<TableModel>();
        for (Component aComponent : thePage.getComponents()) {
            if (aComponent instanceof JTable) {
                aModels.add(((JTable) aComponent).getModel());
            } else if (aComponent instanceof Container) {
                aModels.addAll(tables((Container) aComponent));
            }
        }
        return aModels;
    }

    /**
     * The Sites page, as the administrator ticks a template in its preference and privilege tables: its settings table
     * lists what the template gives.
     */
    @Test
    public void siteProposesWhatItsTemplatesGive() throws Exception {
        TemplatedUserManagementService aService = WebServiceClientCache.getInstance().getTemplateUserManagementService(itsServer.getServerURL());
        // the Templates page's editor saves a privilege and a preference into templates 2 and 1
        PrivilegeDto aPrivilege = new PrivilegeDto();
        aPrivilege.setId("mp.home");
        aService.setTemplatePrivileges(2, Arrays.asList(aPrivilege));
        PreferenceDto aPreference = new PreferenceDto();
        aPreference.setId("rtslEnabled");
        aPreference.setValue("true");
        aService.setTemplatePreferences(1, Arrays.asList(aPreference));

        SitePanel aPage = new SitePanel(aService, null);
        Map<String, String> aShown = new HashMap<String, String>();
        for (int aTemplate : new int[] {1, 2}) {
            for (int aTry = 0; aTry < 100 && !aShown.containsKey(aTemplate == 1 ? "rtslEnabled" : "mp.home"); aTry++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> {
                    for (TableModel aModel : tables(aPage)) {
                        if (aModel instanceof NamedObjectTableModel && ((NamedObjectTableModel) aModel).getRowIndex(aTemplate) >= 0
                                && !Boolean.TRUE.equals(aModel.getValueAt(((NamedObjectTableModel) aModel).getRowIndex(aTemplate), 0))) {
                            aModel.setValueAt(Boolean.TRUE, ((NamedObjectTableModel) aModel).getRowIndex(aTemplate), 0);
                        } else if (!(aModel instanceof NamedObjectTableModel)) {
                            // a privilege shows its id first, a preference its key beside its value
                            for (int aRow = 0; aRow < aModel.getRowCount(); aRow++) {
                                aShown.put(String.valueOf(aModel.getValueAt(aRow, 0)), null);
                                aShown.put(String.valueOf(aModel.getValueAt(aRow, 1)), String.valueOf(aModel.getValueAt(aRow, 2)));
                            }
                        }
                    }
                });
            }
        }
        assertEquals("true", aShown.get("rtslEnabled"));
        assertTrue(aShown.containsKey("mp.home"));
    }

    @Test
    public void userSearchFindingNobodyGivesAnEmptyList() {
        assertEquals(Collections.emptyList(), WebServiceClientCache.getInstance().getProviderServiceClient(itsServer.getServerURL()).getUserList("zzz"));
    }
}
