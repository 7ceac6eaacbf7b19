package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getIntegrationActionPlaceholderTranslationsResponse">
// <sequence>
// <element name="return"
// type="integrationActionPlaceholderTranslation"
// maxOccurs="unbounded" minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getIntegrationActionPlaceholderTranslationsResponse", propOrder = {
		"_return"
})
public class GetIntegrationActionPlaceholderTranslationsResponse {

    // Holds the repeated "return" elements, one translation each. The annotation is needed because
    // the Java field cannot be named "return".
    @XmlElement(name = "return")
    protected List<IntegrationActionPlaceholderTranslation> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link IntegrationActionPlaceholderTranslation }
     * 
     * 
     */
    public List<IntegrationActionPlaceholderTranslation> getReturn() {
        // Returns the same live list on every call and builds it empty the first time. Callers
        // never get null, even when the response has no translations.
        if (_return == null) {
            _return = new ArrayList<IntegrationActionPlaceholderTranslation>();
        }
        return this._return;
    }

}
