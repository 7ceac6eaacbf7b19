/**
 * Binds this package's XML types to the array namespace given here.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://jaxb.dev.java.net/array")
package net.java.dev.jaxb.array;
