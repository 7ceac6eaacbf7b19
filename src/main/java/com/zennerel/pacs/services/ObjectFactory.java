package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The registry the services of this package name in @XmlSeeAlso. Their types are reached from the
 * operation signatures, so it declares no factory methods of its own.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

}
