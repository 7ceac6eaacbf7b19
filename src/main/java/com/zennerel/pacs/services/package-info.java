/**
 * Sets the default XML namespace for JAXB-mapped types in this package.
 */
@XmlSchema(namespace = "http://zennerel.com/pacs/services")
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlSchema;
