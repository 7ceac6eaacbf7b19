package com.torvodor.study.query.patient;

import java.util.LinkedList;
import java.util.List;

 /**
     * A SAXContext is a representation of the name of a XML tag, 
     * its attributes and its contained value. 
     *
     */

public class SAXContext
{

    /**
     * The value stays null until setValue runs, which the handler does only for non-blank text.
     */
    public SAXContext(String name)
        {
            fName = name;
            // A linked list keeps attributes in the order they were added.
            fList = new LinkedList();
            fValue = null;
        }

    public NameValuePair[] getAttributes()
        {
            List list = fList;
            // Returns a new array on each call, in insertion order.
            return (NameValuePair[]) list.toArray(new NameValuePair[list.size()]);
        }

    public void addAttribute(NameValuePair nvp)
        {
            fList.add(nvp);
        }

    public String getValue()
        {
            return fValue;
        }

    public void setValue(String value)
        {
            fValue = value;
        }

    public String getName()
        {
            return fName;
        }

    public String toString()
        {
            return super.toString() + "[Name = " + fName + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

    private final String fName;

    private List fList;

    private String fValue;

}
