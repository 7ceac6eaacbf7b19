package com.torvodor.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The product version the server's ProductVersion servlet sends as XML:
 * &lt;productVersion&gt;&lt;version&gt;7.1.0&lt;/version&gt;&lt;/productVersion&gt;.
 */
@XmlRootElement(name = "productVersion")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductVersionModel
{
    @XmlElement(name = "version")
    private String version;

    /**
     * @return the version of the product.
     */
    public String getVerion()
    {
        return version;
    }
}
