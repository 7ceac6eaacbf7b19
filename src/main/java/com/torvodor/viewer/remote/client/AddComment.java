/*
 * Request wrapper for an operation taking a string and a SharedComment, marshalled as elements
 * arg0 and arg1 in that order.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addComment", propOrder =
{
    "arg0",
    "arg1"
})
public class AddComment
{

    // Neither argument is marked required, so a null one is simply left out of the request.
    protected String arg0;
    protected SharedComment arg1;

    public String getArg0()
    {
        return arg0;
    }

    public void setArg0(String value)
    {
        this.arg0 = value;
    }

    public SharedComment getArg1()
    {
        return arg1;
    }

    public void setArg1(SharedComment value)
    {
        this.arg1 = value;
    }

}
