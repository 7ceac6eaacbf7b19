/*
 * Checks that AllergyTableModel, built from a Patient's HL7 XML, still lists an allergy whose
 * identification date has an empty Year element.
 */
package com.torvodor.viewer.synth.documentviewer.model;

import static org.junit.Assert.assertEquals;

import com.torvodor.viewer.remote.client.Patient;

import org.junit.Test;

/**
 * The Order viewer's allergy table, read from the patient's HL7 XML.
 */
public class AllergyTableModelTest {

    @Test
    public void allergyWithAnEmptyIdentificationYearIsListed() {
        Patient aPatient = new Patient();
        // The one AL1_L item has Month and Day set but Year empty, which is the case under test.
        aPatient.setHl7Xml("<HL7xml><HL7xml.AL1_L><AL1_L.item><AllergyType>D</AllergyType>"
            + "<AL1.AllergyCodeMnemonicDescription>PCN Penicillin</AL1.AllergyCodeMnemonicDescription>"
            + "<AL1.IdentificationDate><Year></Year><Month>03</Month><Day>12</Day></AL1.IdentificationDate>"
            + "</AL1_L.item></HL7xml.AL1_L></HL7xml>");
        AllergyTableModel aModel = new AllergyTableModel(aPatient);
        assertEquals(1, aModel.getRowCount());
        // Column 1 holds the allergy's mnemonic description.
        assertEquals("PCN Penicillin", aModel.getValueAt(0, 1));
    }
}
