/*
 * JAXB registry whose factory methods each return a new, empty instance of one type mapped in this
 * package.
 */
package ___default;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
    public PasswordManagementException createPasswordManagementException()
    {
        return new PasswordManagementException();
    }

    public _0023_0023Default create_0023_0023Default()
    {
        return new _0023_0023Default();
    }
}
