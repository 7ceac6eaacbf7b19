package com.torvodor.client.worklist.core.util;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Compares objects by the value a named no-argument method returns for each; values that are
 * Comparable are compared as such, others by their text. Null values come first. An object that is
 * not of the method's class is taken as such a value itself (a binary search's key, as the worklist
 * table searches its rows by a sort key).
 */
public class GenericMethodComparator<T> implements Comparator<T> {

    private final Method itsMethod;

    private final boolean itsAscending;

    private GenericMethodComparator(final Method theMethod, final boolean isAscending) {
        itsMethod = theMethod;
        itsAscending = isAscending;
    }

    public static <T> Comparator<T> createComparator(final Class<T> theClass, final String theMethodName) {
        return createComparator(theClass, theMethodName, true);
    }

    /**
     * @throws IllegalArgumentException when the class has no public no-argument method of that name
     */
    public static <T> Comparator<T> createComparator(final Class<T> theClass, final String theMethodName,
            final boolean isAscending) {
        try {
            return new GenericMethodComparator<T>(theClass.getMethod(theMethodName), isAscending);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("No method " + theMethodName + " in " + theClass.getName(), ex);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(final T theFirst, final T theSecond) {
        Object aFirst = invoke(theFirst);
        Object aSecond = invoke(theSecond);
        int aResult;
        if (aFirst == null || aSecond == null) {
            aResult = (aFirst == null) ? ((aSecond == null) ? 0 : -1) : 1;
        } else if (aFirst instanceof Comparable) {
            aResult = ((Comparable) aFirst).compareTo(aSecond);
        } else {
            aResult = aFirst.toString().compareTo(aSecond.toString());
        }
        return itsAscending ? aResult : -aResult;
    }

    private Object invoke(final T theObject) {
        try {
            return (theObject == null || !itsMethod.getDeclaringClass().isInstance(theObject)) ? theObject : itsMethod.invoke(theObject);
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to call " + itsMethod.getName(), ex);
        }
    }
}
