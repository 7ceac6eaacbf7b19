package com.torvodor.viewer.synth.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReportPrinterUtilsTest {

    /** A printed report keeps the cells of a table that has no style of its own; a styled table loses only its attributes. */
    @Test
    public void printingKeepsTheCellsOfAPlainTable() {
        String aReport = "<html><body><table border=\"1\"><tr><td>Findings: normal</td>"
                + "<td style=\"color:red\">Impression</td></tr></table>"
                + "<table style=\"width:90%\"><tr><td>Signed</td></tr></table></body></html>";
        assertEquals("<br><table border=\"1\"><tr><td>Findings: normal</td>"
                + "<td style=\"color:red\">Impression</td></tr></table>"
                + "<table><tr><td>Signed</td></tr></table>",
                ReportPrinterUtils.formatHTMLTags(aReport));
    }
}
