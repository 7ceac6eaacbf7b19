/*
 * JAXB mapping of one DICOM tag entry of a rule, kept as plain nullable fields with getters and
 * setters and no logic. With field access, JAXB reads and writes the fields directly, in propOrder
 * order. The class is abstract, and @XmlSeeAlso binds the concrete BpRuleDicomTag subclass, which
 * is the type instances actually have.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractBpRuleDicomTag", propOrder =
{
    "dicomTagDescription",
    "dicomTagElement",
    "dicomTagGroup",
    "dicomTagValue",
    "id",
    "operation",
    "ruleId"
})
@XmlSeeAlso(
{BpRuleDicomTag.class})
public abstract class AbstractBpRuleDicomTag
{

    protected String dicomTagDescription;
    // Element and group are boxed Integers, so either may be null, and JAXB then omits that
    // element when marshalling.
    protected Integer dicomTagElement;
    protected Integer dicomTagGroup;
    protected String dicomTagValue;
    protected Integer id;
    protected String operation;
    // ruleId is a plain Integer, not a BpRule reference, so no rule object is nested in the XML.
    protected Integer ruleId;

    public String getDicomTagDescription()
    {
        return dicomTagDescription;
    }

    public void setDicomTagDescription(String value)
    {
        this.dicomTagDescription = value;
    }

    public Integer getDicomTagElement()
    {
        return dicomTagElement;
    }

    public void setDicomTagElement(Integer value)
    {
        this.dicomTagElement = value;
    }

    public Integer getDicomTagGroup()
    {
        return dicomTagGroup;
    }

    public void setDicomTagGroup(Integer value)
    {
        this.dicomTagGroup = value;
    }

    public String getDicomTagValue()
    {
        return dicomTagValue;
    }

    public void setDicomTagValue(String value)
    {
        this.dicomTagValue = value;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer value)
    {
        this.id = value;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation(String value)
    {
        this.operation = value;
    }

    public Integer getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(Integer value)
    {
        this.ruleId = value;
    }

}
