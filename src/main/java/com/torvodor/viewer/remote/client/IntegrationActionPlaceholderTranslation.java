package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for integrationActionPlaceholderTranslation complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "integrationActionPlaceholderTranslation")
public class IntegrationActionPlaceholderTranslation
    extends AbstractIntegrationActionPlaceholderTranslation
{


}
