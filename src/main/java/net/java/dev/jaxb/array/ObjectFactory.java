package net.java.dev.jaxb.array;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory for the array types of the net.java.dev.jaxb.array package.
 */
@XmlRegistry
public class ObjectFactory {

    public StringArray createStringArray() {
        return new StringArray();
    }

}
