package com.torvodor.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Writes an object as JSON text, the form in which the client and the Merge PACS servlets
 * exchange objects, read back by MPDeserializer.
 * <p>
 * An object is written as a JSON object of its fields (those of its superclasses included,
 * static and transient ones left out). Strings, characters and enums are JSON strings,
 * numbers and booleans JSON numbers and booleans, dates their milliseconds since 1970,
 * XML calendars their lexical form, arrays and collections JSON arrays and maps JSON
 * objects whose member names are the keys. The type of a value is induced from the
 * declared type of the field or element that holds it; only where the value's class is
 * not the declared one (a DomainInfo in a HashMap, for example) is it named in a first
 * member "@type".
 */
public class MPSerializer
{
    /** The name of the member that names the class of an object. */
    public static final String TYPE_MEMBER = "@type";

    /**
     * The null fields of a class with this annotation are left out of the JSON text; they
     * read back as null all the same.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface FieldsDefaultNull
    {
    }

    /**
     * An object of a subclass of a class with this annotation is written as an object of the
     * annotated class: with its fields only, and without a "@type" member.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface BaseSerialized
    {
    }

    private final StringBuilder itsBuffer;

    private final boolean itsIndent;

    private int itsDepth;

    private MPSerializer(int theInitialSize, boolean theIndent)
    {
        itsBuffer = new StringBuilder(Math.max(16, theInitialSize));
        itsIndent = theIndent;
    }

    /**
     * @return the compact JSON text of the object.
     * @throws IllegalArgumentException if the object holds a value that can't be written.
     */
    public static String serialize(Object theObject)
    {
        return serialize(theObject, 256, false);
    }

    /**
     * @param theInitialSize the expected length of the text.
     * @param theIndent whether to put each member on its own, indented line.
     * @return the JSON text of the object.
     * @throws IllegalArgumentException if the object holds a value that can't be written.
     */
    public static String serialize(Object theObject, int theInitialSize, boolean theIndent)
    {
        MPSerializer aSerializer = new MPSerializer(theInitialSize, theIndent);
        aSerializer.write(theObject, theObject == null ? Object.class : theObject.getClass());
        return aSerializer.itsBuffer.toString();
    }

    private void write(Object theValue, Type theDeclaredType)
    {
        Class<?> aDeclaredClass = MPDeserializer.rawClass(theDeclaredType);
        if (theValue == null)
        {
            itsBuffer.append("null");
        }
        else if (theValue instanceof String || theValue instanceof Character || theValue instanceof Enum)
        {
            writeString(theValue instanceof Enum ? ((Enum<?>) theValue).name() : theValue.toString());
        }
        else if (theValue instanceof Boolean)
        {
            itsBuffer.append(theValue);
        }
        else if (theValue instanceof Number)
        {
            writeNumber((Number) theValue);
        }
        else if (theValue instanceof Date)
        {
            itsBuffer.append(((Date) theValue).getTime());
        }
        else if (theValue instanceof Calendar)
        {
            itsBuffer.append(((Calendar) theValue).getTimeInMillis());
        }
        else if (theValue instanceof XMLGregorianCalendar)
        {
            writeString(((XMLGregorianCalendar) theValue).toXMLFormat());
        }
        else if (theValue.getClass().isArray())
        {
            List<Object> aList = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(theValue); i++)
            {
                aList.add(Array.get(theValue, i));
            }
            writeArray(aList, MPDeserializer.elementType(theDeclaredType, theValue.getClass()));
        }
        else if (theValue instanceof Collection)
        {
            writeArray((Collection<?>) theValue, MPDeserializer.elementType(theDeclaredType, theValue.getClass()));
        }
        else if (theValue instanceof Map)
        {
            writeMap((Map<?, ?>) theValue, MPDeserializer.mapValueType(theDeclaredType, theValue.getClass()));
        }
        else
        {
            writeObject(theValue, aDeclaredClass);
        }
    }

    private void writeObject(Object theValue, Class<?> theDeclaredClass)
    {
        Class<?> aClass = theValue.getClass();
        Class<?> aBase = baseSerializedClass(aClass);
        boolean aTagged = false;
        if (aBase != null && theDeclaredClass.isAssignableFrom(aBase))
        {
            aClass = aBase;
        }
        else
        {
            aTagged = aClass != theDeclaredClass;
        }
        if (aClass.getName().startsWith("java.") || aClass.getName().startsWith("javax."))
        {
            throw new IllegalArgumentException("Can't serialize an object of class " + aClass.getName());
        }
        boolean anOmitNulls = aClass.isAnnotationPresent(FieldsDefaultNull.class);
        itsBuffer.append('{');
        itsDepth++;
        boolean aFirst = true;
        if (aTagged)
        {
            newLine();
            writeString(TYPE_MEMBER);
            itsBuffer.append(':');
            writeString(aClass.getName());
            aFirst = false;
        }
        for (Field aField : MPDeserializer.serializedFields(aClass))
        {
            Object aFieldValue;
            try
            {
                aFieldValue = aField.get(theValue);
            }
            catch (IllegalAccessException anException)
            {
                throw new IllegalArgumentException("Can't read " + aField, anException);
            }
            if (aFieldValue == null && anOmitNulls)
            {
                continue;
            }
            if (!aFirst)
            {
                itsBuffer.append(',');
            }
            aFirst = false;
            newLine();
            writeString(aField.getName());
            itsBuffer.append(':');
            write(aFieldValue, aField.getGenericType());
        }
        itsDepth--;
        if (!aFirst)
        {
            newLine();
        }
        itsBuffer.append('}');
    }

    private void writeArray(Collection<?> theValues, Type theElementType)
    {
        itsBuffer.append('[');
        itsDepth++;
        boolean aFirst = true;
        for (Object anElement : theValues)
        {
            if (!aFirst)
            {
                itsBuffer.append(',');
            }
            aFirst = false;
            newLine();
            write(anElement, theElementType);
        }
        itsDepth--;
        if (!aFirst)
        {
            newLine();
        }
        itsBuffer.append(']');
    }

    private void writeMap(Map<?, ?> theMap, Type theValueType)
    {
        itsBuffer.append('{');
        itsDepth++;
        boolean aFirst = true;
        for (Map.Entry<?, ?> anEntry : theMap.entrySet())
        {
            if (!aFirst)
            {
                itsBuffer.append(',');
            }
            aFirst = false;
            newLine();
            Object aKey = anEntry.getKey();
            writeString(aKey instanceof Enum ? ((Enum<?>) aKey).name() : String.valueOf(aKey));
            itsBuffer.append(':');
            write(anEntry.getValue(), theValueType);
        }
        itsDepth--;
        if (!aFirst)
        {
            newLine();
        }
        itsBuffer.append('}');
    }

    private void writeNumber(Number theNumber)
    {
        if ((theNumber instanceof Double && (((Double) theNumber).isNaN() || ((Double) theNumber).isInfinite()))
            || (theNumber instanceof Float && (((Float) theNumber).isNaN() || ((Float) theNumber).isInfinite())))
        {
            // JSON has no literal for these; they are written as strings and read back by name.
            writeString(theNumber.toString());
        }
        else if (theNumber instanceof BigDecimal)
        {
            itsBuffer.append(((BigDecimal) theNumber).toPlainString());
        }
        else if (theNumber instanceof BigInteger || theNumber instanceof Double || theNumber instanceof Float
            || theNumber instanceof Long || theNumber instanceof Integer || theNumber instanceof Short
            || theNumber instanceof Byte)
        {
            itsBuffer.append(theNumber);
        }
        else
        {
            itsBuffer.append(new BigDecimal(theNumber.toString()).toPlainString());
        }
    }

    private void writeString(String theString)
    {
        itsBuffer.append('"');
        for (int i = 0; i < theString.length(); i++)
        {
            char aChar = theString.charAt(i);
            switch (aChar)
            {
                case '"': itsBuffer.append("\\\""); break;
                case '\\': itsBuffer.append("\\\\"); break;
                case '\n': itsBuffer.append("\\n"); break;
                case '\r': itsBuffer.append("\\r"); break;
                case '\t': itsBuffer.append("\\t"); break;
                case '\b': itsBuffer.append("\\b"); break;
                case '\f': itsBuffer.append("\\f"); break;
                default:
                    if (aChar < 0x20 || aChar == '\u2028' || aChar == '\u2029')
                    {
                        itsBuffer.append(String.format("\\u%04x", (int) aChar));
                    }
                    else
                    {
                        itsBuffer.append(aChar);
                    }
            }
        }
        itsBuffer.append('"');
    }

    private void newLine()
    {
        if (itsIndent)
        {
            itsBuffer.append('\n');
            for (int i = 0; i < itsDepth; i++)
            {
                itsBuffer.append("  ");
            }
        }
    }

    /**
     * @return the nearest class of the hierarchy annotated BaseSerialized, or null.
     */
    private static Class<?> baseSerializedClass(Class<?> theClass)
    {
        for (Class<?> aClass = theClass; aClass != null; aClass = aClass.getSuperclass())
        {
            if (aClass.isAnnotationPresent(BaseSerialized.class))
            {
                return aClass;
            }
        }
        return null;
    }

    static boolean isSerialized(Field theField)
    {
        int aModifiers = theField.getModifiers();
        return !Modifier.isStatic(aModifiers) && !Modifier.isTransient(aModifiers) && !theField.isSynthetic();
    }
}
