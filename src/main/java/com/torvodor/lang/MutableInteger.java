package com.torvodor.lang;

/**
 * An int value that can be changed, for a method to hand a result back through its argument.
 */
public class MutableInteger extends Number
{
    private int itsValue;

    public MutableInteger(int theValue)
    {
        itsValue = theValue;
    }

    public void setValue(int theValue)
    {
        itsValue = theValue;
    }

    public int intValue()
    {
        return itsValue;
    }

    public long longValue()
    {
        return itsValue;
    }

    public float floatValue()
    {
        return itsValue;
    }

    public double doubleValue()
    {
        return itsValue;
    }

    public String toString()
    {
        return String.valueOf(itsValue);
    }

    private static final long serialVersionUID = 1L;
}
