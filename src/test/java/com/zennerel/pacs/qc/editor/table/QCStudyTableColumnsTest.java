package com.zennerel.pacs.qc.editor.table;

import static org.junit.Assert.assertTrue;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.QCTablePreference.ColumnPreference;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.service.ViewerApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The QC editor's study table, as a technologist opens it: the table shows the columns that its
 * column preferences name, so each of its columns, Sex among them, needs its name there.
 */
public class QCStudyTableColumnsTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void everyStudyColumnIsNamedInThePreferences() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "technologist", "technologist1"));
        ViewerApplication.setServerRootURL(aServerURL);
        PreferenceManager.getInstance().loadPreferences(aServerURL, "technologist");
        Set<String> aNames = new HashSet<String>();
        for (ColumnPreference aColumn : PreferenceManager.getInstance().getQCTableColumnPreferences("qcST", "MR").getColumnPreference()) {
            aNames.add(aColumn.getColumnName());
        }
        QCPatientStudyDataModel aModel = new QCPatientStudyDataModel(new ArrayList<QCEditorStudy>());
        for (int i = 0; i < aModel.getColumnCount(); i++) {
            assertTrue("column '" + aModel.getColumnName(i) + "'", aNames.contains(aModel.getColumnName(i)));
        }
    }
}
