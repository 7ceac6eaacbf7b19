/*
 * Checks the voice clip helper two ways: a clip written by getElementXML and parsed back with
 * makeProxyClass keeps its fields, and getSetStatement for a clip whose study UID changed after
 * reading targets the row by its old composite key.
 */
package com.torvodor.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class Demographic_VoiceClips_HelperTest {

    /** A voice clip record written as an XML element is read back with its text, numbers and times. */
    @Test
    public void voiceClipRoundTripsThroughItsXmlElement() throws Exception {
        Demographic_VoiceClips aClip = new Demographic_VoiceClips();
        aClip.setStudyInstanceUID("1.2.3");
        aClip.setClipNumber(7L);
        // The device name holds <, & and quotes, so the round trip only passes if the writer
        // escapes them and the reader restores them.
        aClip.setDeviceName("Mic <A> & \"B\"");
        aClip.setInsertTime(Timestamp.valueOf("2020-03-01 07:30:05.125"));
        aClip.setLength(12.5f);

        String anXml = Demographic_VoiceClips_Helper.getElementXML(aClip);
        Element anElement = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(anXml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Demographic_VoiceClips aCopy = Demographic_VoiceClips_Helper.makeProxyClass(anElement);

        assertEquals("1.2.3", aCopy.getStudyInstanceUID());
        assertEquals(7L, aCopy.getClipNumber());
        assertEquals("Mic <A> & \"B\"", aCopy.getDeviceName());
        // The .125 seconds must survive, so the XML form keeps milliseconds.
        assertEquals(Timestamp.valueOf("2020-03-01 07:30:05.125"), aCopy.getInsertTime());
        // Never set, so the last update time must come back null rather than some default time.
        assertNull(aCopy.getLastUpdateTime());
        assertEquals(12.5f, aCopy.getLength(), 0f);
    }

    /** An update that moves a read clip to another study is made to the row with its old study UID. */
    @Test
    public void changedStudyUidUpdatesTheRowItWasReadFrom() {
        Demographic_VoiceClips aClip = new Demographic_VoiceClips();
        // Direct field writes stand for the values as read from the row; only the setter call
        // below counts as a change.
        aClip.StudyInstanceUID = "1.2.3";
        aClip.ClipNumber = 7L;
        aClip.setStudyInstanceUID("1.2.4");

        String aStatement = Demographic_VoiceClips_Helper.getSetStatement(aClip, "VoiceClips");

        assertTrue(aStatement, aStatement.contains("StudyInstanceUID='1.2.4'"));
        assertTrue(aStatement, aStatement.trim().endsWith("WHERE StudyInstanceUID='1.2.3' AND ClipNumber=7"));
    }
}
