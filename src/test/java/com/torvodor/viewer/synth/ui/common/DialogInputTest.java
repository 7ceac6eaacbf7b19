package com.torvodor.viewer.synth.ui.common;

import static org.junit.Assert.assertEquals;

import javax.swing.JTextField;
import javax.swing.text.Document;

import org.junit.Test;

public class DialogInputTest {

    /** Name fields (FixedLengthTextField) refuse an insert that would pass their length, whole. */
    @Test
    public void fixedLengthFieldDropsInsertsPastItsLength() throws Exception {
        FixedLengthTextField aField = new FixedLengthTextField(5);
        Document aDocument = aField.getDocument();
        aDocument.insertString(0, "abc", null);
        aDocument.insertString(3, "def", null);
        assertEquals("abc", aField.getText());
        aDocument.insertString(3, "de", null);
        assertEquals("abcde", aField.getText());
    }

    /** The cine frame rate field: whole numbers from 0 to 20 only; an edit that breaks that is refused. */
    @Test
    public void numberDocumentsKeepOnlyNumbersInTheirRange() throws Exception {
        JTextField aRateField = new JTextField();
        aRateField.setDocument(new IntegerRangeDocument(0, 20));
        Document aRate = aRateField.getDocument();
        aRate.insertString(0, "1", null);
        aRate.insertString(1, "x", null);
        aRate.insertString(1, "5", null);
        aRate.insertString(2, "0", null);
        assertEquals("15", aRateField.getText());
        aRateField.setText("-3");
        assertEquals("", aRateField.getText());

        // The slab thickness field of the 3D viewer takes decimals up to its maximum.
        JTextField aSlabField = new JTextField(new FloatRangeDocument(0, 10, true), "", 5);
        aSlabField.setText("2.5");
        aSlabField.getDocument().insertString(3, ".1", null);
        assertEquals("2.5", aSlabField.getText());
        aSlabField.setText("12");
        assertEquals("", aSlabField.getText());
    }
}
