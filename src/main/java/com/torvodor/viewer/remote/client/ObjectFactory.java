package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory methods for the JAXB-bound classes of this package.
 */
@XmlRegistry
public class ObjectFactory {
    
    /**
     * Each call returns a new, separate instance. This registry offers a factory method for this
     * one type only.
     */
    public XmlIntegrationApplication createXmlIntegrationApplication() {
        return new XmlIntegrationApplication();
    }

}
