package com.zennerel.pacs.qc.editor.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.zennerel.workflow.LoadExamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * The QC editor's study table, as a technologist opens it: the patient's studies that it lists are
 * loaded from the server as StudyManager.getStudies loads them.
 */
public class QCStudyTableColumnsTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void otherStudyOfThePatientComesWithItsImages() throws Exception {
        String aServerURL = itsServer.getServerURL();
        // The rule's cookie handler keeps this log-in, so the loads below run as the technologist.
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "technologist", "technologist1"));
        // the patient's MR, opened in the editor, and her CT
        List<QCEditorStudy> aStudies = new ArrayList<QCEditorStudy>();
        // The UID order sets the row order: the MR is row 0 and the CT (ACC2001) is row 1.
        for (StudyInfo aStudyInfo : LoadExamUtils.loadStudyInfoFromServer(aServerURL,
                Arrays.asList("1.2.826.0.1.3680043.2.1143.1002", "1.2.826.0.1.3680043.2.1143.1001"))) {
            aStudies.add(new QCEditorStudy(aStudyInfo.getStudy()));
        }
        QCPatientStudyDataModel aModel = new QCPatientStudyDataModel(aStudies, false);
        assertEquals(2, aModel.getRowCount());
        // The column is found by its header text rather than by a fixed index.
        int anImagesColumn = 0;
        while (!"No. of Image(s)".equals(aModel.getColumnName(anImagesColumn))) {
            anImagesColumn++;
        }
        assertEquals("ACC2001", aStudies.get(1).getStudy().getAccessionNumber());
        // The 240 is autoboxed to an Integer for comparison with the cell's value.
        assertEquals(240, aModel.getValueAt(1, anImagesColumn));
        assertTrue(aStudies.get(1).isOnline());
    }

    @Test
    public void sortedColumnKeepsItsWholeNameAfterItsOrdinal() {
        QCTable aTable = new QCTable();
        // An empty model is enough here, since only the header text is checked.
        aTable.setModel(new QCPatientStudyDataModel(new ArrayList<QCEditorStudy>(), false));
        aTable.getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey(1, SortOrder.ASCENDING)));
        assertEquals("1      Patient Name", aTable.getColumnModel().getColumn(1).getHeaderValue());
    }
}
