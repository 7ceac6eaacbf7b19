package com.zennerel.dicom.validations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The value checks per VR that the DICOM tag editor runs. */
public class VRValueTest {
    private static int reasons(VRValue theValue) {
        return theValue.validate().getReasons().length;
    }

    @Test
    public void acceptsWellFormedValues() {
        assertEquals(0, reasons(new DateString("20240229")));
        assertEquals(0, reasons(new TimeString("235959.123")));
        assertEquals(0, reasons(new AgeString("045Y")));
        assertEquals(0, reasons(new UniqueIdentifier("1.2.840.10008.1.2")));
        assertEquals(0, reasons(new DecimalString("-1.5e3\\2")));
        assertEquals(0, reasons(new PersonName("Doe^Jane^^Dr")));
        assertEquals(0, reasons(new CodeString("")));
    }

    @Test
    public void rejectsMalformedValues() {
        assertEquals(1, reasons(new DateString("20230229")));
        assertEquals(1, reasons(new TimeString("2460")));
        assertEquals(1, reasons(new AgeString("45Y")));
        assertEquals(1, reasons(new UniqueIdentifier("1.02.3")));
        assertEquals(1, reasons(new IntegerString("99999999999")));
        assertEquals(1, reasons(new UnsignedShortString("65536")));
        assertEquals(1, reasons(new CodeString("lower")));
        assertEquals(1, reasons(new ShortString("seventeen chars..")));
        assertEquals(2, reasons(new DecimalString("x\\y")));
    }
}
