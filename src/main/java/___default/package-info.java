/**
 * Sets the XML namespace that JAXB applies to every mapped type in this package.
 */
@XmlSchema(namespace = "##default")
package ___default;

import javax.xml.bind.annotation.XmlSchema;
