/*
 * Feeds CAD marking XML to CADMarkingStreamReader from an in-memory UTF-8 stream and checks the
 * markings it groups per image. One finding lacks an image reference, and the test checks that
 * reading goes on past it.
 */
package com.torvodor.presentation.CADmarkings;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.torvodor.util.SortableArrayList;

public class CADMarkingStreamReaderTest {

    /**
     * Builds one finding card with a code, graphic data and a graphic type. theReference is placed
     * inside its nested sequence, so an empty string gives a finding that names no image.
     */
    private static String finding(String theReference) {
        return "<card><S0040_a043><card><E0008_0100>111059</E0008_0100></card></S0040_a043>"
            + "<S0040_a730><card><E0070_0022>10:20</E0070_0022><E0070_0023>POINT</E0070_0023>"
            + theReference + "</card></S0040_a730></card>";
    }

    /** A finding that names no image is dropped, and the findings after it are still read. */
    @Test
    public void findingWithoutImageReferenceIsSkipped() throws Exception {
        // The first outer card references image 1.2.3. The second holds two findings in order: the
        // first without a reference, the second with one.
        String anXml = "<r><E0008_0023>20200301</E0008_0023><E0008_0033>073005</E0008_0033>"
            + "<E0008_0070>Maker</E0008_0070><S0040_a730>"
            + "<card n=\"1\"><S0040_a043><card><E0008_0100>111028</E0008_0100></card></S0040_a043>"
            + "<S0040_a730><card n=\"1\"><E0008_1155>1.2.3</E0008_1155></card></S0040_a730></card>"
            + "<card n=\"2\"><S0040_a043><card><E0008_0100>111017</E0008_0100></card></S0040_a043>"
            + "<S0040_a730><card n=\"1\"><S0040_a730>"
            + finding("")
            + finding("<card><E0040_db73>1:1:1</E0040_db73></card>")
            + "</S0040_a730></card></S0040_a730></card>"
            + "</S0040_a730></r>";

        SortableArrayList<MarkingsAndFindings> aList = new CADMarkingStreamReader()
            .read(new ByteArrayInputStream(anXml.getBytes(StandardCharsets.UTF_8)));

        // One entry for 1.2.3 with one single-image finding means the unreferenced finding was
        // dropped and the finding after it was still read.
        assertEquals(1, aList.size());
        assertEquals("1.2.3", aList.get(0).getSOPInstanceUID());
        assertEquals(1, aList.get(0).getSingleImageFindingCount());
    }
}
