/**
 * Gives every JAXB type in this package the namespace WorklistService uses.
 */
@XmlSchema(namespace = "http://torvodor.com/viewer/remote/client")
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlSchema;
