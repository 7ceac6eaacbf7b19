/*
 * JAXB mapping of four string fields with plain getters and setters. With field access, JAXB
 * marshals the fields themselves in propOrder order, and an unset field is left out of the XML.
 * The class is abstract, and @XmlSeeAlso registers IntegrationActionPlaceholderTranslation as the
 * concrete type bound in its place.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractIntegrationActionPlaceholderTranslation", propOrder =
{
    "fromValue",
    "placeholder",
    "toValue",
    "translationName"
})
@XmlSeeAlso(
{IntegrationActionPlaceholderTranslation.class})
public abstract class AbstractIntegrationActionPlaceholderTranslation
{

    // All four values are independent strings; nothing here checks that they are set together or
    // are non-empty.
    protected String fromValue;
    protected String placeholder;
    protected String toValue;
    protected String translationName;

    public String getFromValue()
    {
        return fromValue;
    }

    public void setFromValue(String value)
    {
        this.fromValue = value;
    }

    public String getPlaceholder()
    {
        return placeholder;
    }

    public void setPlaceholder(String value)
    {
        this.placeholder = value;
    }

    public String getToValue()
    {
        return toValue;
    }

    public void setToValue(String value)
    {
        this.toValue = value;
    }

    public String getTranslationName()
    {
        return translationName;
    }

    public void setTranslationName(String value)
    {
        this.translationName = value;
    }

}
