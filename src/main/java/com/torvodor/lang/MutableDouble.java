package com.torvodor.lang;

/**
 * A double value that can be changed, for a method to hand a result back through its argument.
 */
public class MutableDouble extends Number
{
    private double itsValue;

    public MutableDouble(double theValue)
    {
        itsValue = theValue;
    }

    public void setValue(double theValue)
    {
        itsValue = theValue;
    }

    public int intValue()
    {
        return (int) itsValue;
    }

    public long longValue()
    {
        return (long) itsValue;
    }

    public float floatValue()
    {
        return (float) itsValue;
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
