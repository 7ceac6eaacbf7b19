/*
 * Bundles a binary payload, plugin, session and trial identifiers, a plugin URL and an XML text
 * into one JAXB type, qcNotifyChanges. Callers set all six values, and none is checked.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcNotifyChanges", propOrder = {
    "byteArray",
    "pluginId",
    "pluginURL",
    "sessionId",
    "trialId",
    "xmlString"
})
public class QcNotifyChanges {

    // JAXB maps a byte array to base64Binary by default, so the bytes travel base64-encoded. The
    // getter and setter pass the array reference through without copying, so later changes to that
    // array show up here.
    protected byte[] byteArray;
    protected String pluginId;
    protected String pluginURL;
    protected String sessionId;
    protected String trialId;
    // Named XMLString on the wire. The value is carried as element text, so JAXB escapes markup
    // characters in it instead of writing it as child elements.
    @XmlElement(name = "XMLString")
    protected String xmlString;

    public byte[] getByteArray() {
        return byteArray;
    }

    public void setByteArray(byte[] value) {
        this.byteArray = value;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String value) {
        this.pluginId = value;
    }

    public String getPluginURL() {
        return pluginURL;
    }

    public void setPluginURL(String value) {
        this.pluginURL = value;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getTrialId() {
        return trialId;
    }

    public void setTrialId(String value) {
        this.trialId = value;
    }

    public String getXMLString() {
        return xmlString;
    }

    public void setXMLString(String value) {
        this.xmlString = value;
    }

}
