/*
 * Request wrapper carrying one list of TeachingTagMetadata as repeated arg0 elements.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addMetadata", propOrder =
{
    "arg0"
})
public class AddMetadata
{

    protected List<TeachingTagMetadata> arg0;

    // There is no setter: the first call creates the list and every call returns that same live
    // list, so callers add to it directly.
    public List<TeachingTagMetadata> getArg0()
    {
        if (arg0 == null)
        {
            arg0 = new ArrayList<TeachingTagMetadata>();
        }
        return this.arg0;
    }

}
