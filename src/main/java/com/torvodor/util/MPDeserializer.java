/*
 * Turns JSON text into Java objects in two passes. First, a recursive-descent parser walks the
 * text with one cursor and builds a tree of String, BigDecimal, Boolean, null, List and
 * LinkedHashMap nodes. Then bind walks that tree against a reflected target Type: it picks a
 * conversion by the raw class and recurses with the declared generic type of each field, array
 * component, collection element or map value. A "@type" member in an object node can replace the
 * target with a subclass, once the name passes a package-prefix check or a lookup in two
 * allowed-name lists. The reflection helpers below are also called by MPSerializer, so both sides
 * agree on which fields are written and how element and value types are found, and field lists are
 * cached in one static map guarded by its own lock.
 */
package com.torvodor.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import com.zennerel.service.MergePacsTrustedTypes;

/**
 * Reads the JSON text written by MPSerializer back into objects of the class the caller
 * names, inducing the type of each value from the declared type of the field or element it
 * goes into. A "@type" member may name a subclass; it is followed only for the program's
 * own classes and the types that the Merge PACS trusted types allow (the properties
 * MPDeserializer.AllowTrustedTypes.FullNames and ShortNames, by full or simple class name).
 */
public class MPDeserializer
{
    /** The trusted types property listing classes by full name. */
    public static final String TRUSTED_FULL_NAMES = "MPDeserializer.AllowTrustedTypes.FullNames";

    /** The trusted types property listing classes by simple name. */
    public static final String TRUSTED_SHORT_NAMES = "MPDeserializer.AllowTrustedTypes.ShortNames";

    /** The packages of the program's own classes, which a "@type" member may always name. */
    private static final String[] OWN_PACKAGES = {"com.torvodor.", "com.zennerel."};

    /**
     * Field lists per class, filled by serializedFields and shared by reading and writing; read
     * and written only inside synchronized (itsFields), because HashMap can't take concurrent
     * writes. Entries are never removed.
     */
    private static final Map<Class<?>, List<Field>> itsFields = new HashMap<Class<?>, List<Field>>();

    private final String itsText;

    /**
     * Offset of the next character to read in itsText; each parse method starts at its opening
     * character and leaves the cursor just past what it consumed, and error reports the offset it
     * holds.
     */
    private int itsPosition;

    /**
     * Only deserialize creates an instance, one per call, so the cursor is never shared between
     * calls or threads.
     */
    private MPDeserializer(String theText)
    {
        itsText = theText;
    }

    /**
     * @return the object of the JSON text, as an instance of theClass (or of a trusted
     *         subclass that the text names); null for the text "null".
     * @throws IllegalArgumentException if the text isn't valid JSON, or doesn't fit the class.
     */
    public static Object deserialize(String theText, Class<?> theClass)
    {
        if (theText == null)
        {
            throw new IllegalArgumentException("No text to deserialize");
        }
        // The whole text is parsed before any binding, so a syntax error anywhere is raised before
        // any target object is constructed.
        MPDeserializer aDeserializer = new MPDeserializer(theText);
        Object aTree = aDeserializer.parseValue();
        // Trailing whitespace is allowed and anything else is not: "{} x" fails here, and so does
        // "nullx", because parseLiteral checks only the prefix.
        aDeserializer.skipSpace();
        if (aDeserializer.itsPosition < theText.length())
        {
            throw aDeserializer.error("Text after the end of the value");
        }
        return bind(aTree, theClass);
    }

    //------------------------------------------------------------------------------------
    // Binding of the parsed tree to the declared types
    //------------------------------------------------------------------------------------

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object bind(Object theNode, Type theType)
    {
        // Converts one tree node to theType, trying in a fixed order the tag, Object, text,
        // character, boolean, numbers, enums, times, arrays, collections and maps, and otherwise
        // filling a plain object by its fields. A null node becomes the primitive default or null,
        // so null bound to an int field gives 0.
        Class<?> aClass = rawClass(theType);
        if (theNode == null)
        {
            return aClass.isPrimitive() ? defaultValue(aClass) : null;
        }
        // The tag is honoured only on an object node bound to a non-Map target; for a Map target
        // "@type" stays an ordinary entry. trustedClass runs before the assignability check, so an
        // unlisted name fails with SecurityException even when it wouldn't fit the declared class.
        if (theNode instanceof Map && ((Map<?, ?>) theNode).get(MPSerializer.TYPE_MEMBER) instanceof String
            && !Map.class.isAssignableFrom(aClass))
        {
            Class<?> aTagged = trustedClass((String) ((Map<?, ?>) theNode).get(MPSerializer.TYPE_MEMBER));
            if (!aClass.isAssignableFrom(aTagged))
            {
                throw new IllegalArgumentException(aTagged.getName() + " is not a " + aClass.getName());
            }
            aClass = aTagged;
            theType = aTagged;
        }
        // Reached only without a usable tag; with one, a declared Object has already become the
        // named class and goes on to bindObject.
        if (aClass == Object.class)
        {
            return bindNatural(theNode);
        }
        if (aClass == String.class)
        {
            // Any node kind becomes text: a Boolean gives "true", and a number node gives
            // BigDecimal's text, which keeps the scale, so 12.50 stays "12.50".
            return theNode.toString();
        }
        if (aClass == char.class || aClass == Character.class)
        {
            String aString = theNode.toString();
            // Only the first character is kept, so "abc" gives 'a'; an empty string gives '\0' for
            // a primitive char and null for Character.
            return aString.isEmpty() ? (aClass.isPrimitive() ? Character.valueOf('\0') : null) : Character.valueOf(aString.charAt(0));
        }
        if (aClass == boolean.class || aClass == Boolean.class)
        {
            // A non-Boolean node goes through Boolean.valueOf, which gives true only for "true" in
            // any letter case; every other text gives false rather than an error.
            return theNode instanceof Boolean ? theNode : Boolean.valueOf(theNode.toString());
        }
        if (aClass.isPrimitive() || Number.class.isAssignableFrom(aClass))
        {
            // Covers every primitive not handled above and every Number subclass; bindNumber
            // throws for a Number subclass it doesn't list.
            return bindNumber(theNode, aClass);
        }
        if (aClass.isEnum())
        {
            // Enum.valueOf needs the exact constant name, the form MPSerializer writes with
            // name(), and throws IllegalArgumentException for any other text.
            return Enum.valueOf((Class<? extends Enum>) aClass, theNode.toString());
        }
        if (Date.class.isAssignableFrom(aClass))
        {
            // The node is the millisecond count MPSerializer writes; longValue drops any fraction,
            // so 1500.9 gives 1500. A Date subclass needs a constructor taking one long.
            long aTime = ((BigDecimal) bindNumber(theNode, BigDecimal.class)).longValue();
            return aClass == Date.class ? new Date(aTime) : newInstance(aClass, aTime);
        }
        if (Calendar.class.isAssignableFrom(aClass))
        {
            // Set from the millisecond count, in the default time zone and locale.
            Calendar aCalendar = new GregorianCalendar();
            aCalendar.setTimeInMillis(((BigDecimal) bindNumber(theNode, BigDecimal.class)).longValue());
            return aCalendar;
        }
        if (XMLGregorianCalendar.class.isAssignableFrom(aClass))
        {
            try
            {
                // Reads the lexical form written by toXMLFormat. DatatypeConfigurationException
                // means no factory implementation is available, so it is rethrown as a
                // configuration failure rather than as bad input.
                return DatatypeFactory.newInstance().newXMLGregorianCalendar(theNode.toString());
            }
            catch (DatatypeConfigurationException anException)
            {
                throw new IllegalStateException(anException);
            }
        }
        if (aClass.isArray())
        {
            List<?> aList = asList(theNode, aClass);
            // The generic component, such as List<String> for a List<String>[] field, keeps
            // element typing for nested binds. Array.set unboxes into primitive arrays, and a null
            // element is first bound to the default value, so [1,null] as int[] gives {1,0}.
            Type aComponentType = theType instanceof GenericArrayType
                ? ((GenericArrayType) theType).getGenericComponentType() : aClass.getComponentType();
            Object anArray = Array.newInstance(aClass.getComponentType(), aList.size());
            for (int i = 0; i < aList.size(); i++)
            {
                Array.set(anArray, i, bind(aList.get(i), aComponentType));
            }
            return anArray;
        }
        if (Collection.class.isAssignableFrom(aClass))
        {
            // For ArrayList<String> this gives String; for a raw List it gives Object, so elements
            // bind to their natural types.
            Type anElementType = typeArguments(theType, Collection.class)[0];
            // A declared interface gets a default implementation from newCollection, and a
            // concrete class is built by its no-argument constructor.
            Collection aCollection = (Collection) newCollection(aClass);
            for (Object anElement : asList(theNode, aClass))
            {
                aCollection.add(bind(anElement, anElementType));
            }
            return aCollection;
        }
        if (Map.class.isAssignableFrom(aClass))
        {
            Type[] anArguments = typeArguments(theType, Map.class);
            Map aMap = (Map) newMap(aClass);
            for (Map.Entry<String, Object> anEntry : asObject(theNode, aClass).entrySet())
            {
                // Member names are converted by bindKey to the raw key class, and values bind to
                // the declared value type. Names that convert to the same key, such as "01" and
                // "1" for Integer, keep the later value.
                aMap.put(bindKey(anEntry.getKey(), rawClass(anArguments[0])), bind(anEntry.getValue(), anArguments[1]));
            }
            return aMap;
        }
        // Any other class must come from a JSON object whose members fill its fields.
        return bindObject(asObject(theNode, aClass), aClass);
    }

    private static Object bindObject(Map<String, Object> theNode, Class<?> theClass)
    {
        Object anObject = newInstance(theClass);
        for (Field aField : serializedFields(theClass))
        {
            if (theNode.containsKey(aField.getName()))
            {
                try
                {
                    aField.set(anObject, bind(theNode.get(aField.getName()), aField.getGenericType()));
                }
                catch (IllegalAccessException anException)
                {
                    throw new IllegalArgumentException("Can't set " + aField, anException);
                }
            }
        }
        return anObject;
    }

    /**
     * Chooses plain Java types for a node bound to Object: Integer, Long, BigInteger or Double for
     * numbers, ArrayList for arrays and LinkedHashMap for objects.
     */
    private static Object bindNatural(Object theNode)
    {
        if (theNode instanceof BigDecimal)
        {
            BigDecimal aNumber = (BigDecimal) theNode;
            if (aNumber.scale() <= 0)
            {
                try
                {
                    // an int where the number fits, as the callers cast the ids of the dictionaries
                    long aLong = aNumber.longValueExact();
                    // 7 gives Integer 7, and 3000000000 gives Long 3000000000.
                    return aLong == (int) aLong ? (Object) Integer.valueOf((int) aLong) : (Object) Long.valueOf(aLong);
                }
                catch (ArithmeticException anException)
                {
                    // Only integral values beyond long range reach here. 1e30, scale -30, becomes
                    // a BigInteger, while checkMagnitude first rejects values above
                    // Double.MAX_VALUE, so toBigInteger never expands a huge exponent into digits.
                    checkMagnitude(aNumber);
                    return aNumber.toBigInteger();
                }
            }
            // Any digit after the point gives a Double, even 3.0, whose scale is 1.
            return Double.valueOf(aNumber.doubleValue());
        }
        if (theNode instanceof List)
        {
            List<Object> aList = new ArrayList<Object>();
            for (Object anElement : (List<?>) theNode)
            {
                // Elements bind through bind, not bindNatural directly, so a "@type" member inside
                // an element still selects its class.
                aList.add(bind(anElement, Object.class));
            }
            return aList;
        }
        if (theNode instanceof Map)
        {
            Map<String, Object> aMap = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> anEntry : ((Map<?, ?>) theNode).entrySet())
            {
                aMap.put((String) anEntry.getKey(), bind(anEntry.getValue(), Object.class));
            }
            return aMap;
        }
        // String and Boolean nodes pass through unchanged.
        return theNode;
    }

    /**
     * Converts a BigDecimal node, or text from a string node or a map key, to the wanted numeric
     * class without silent loss for the integral types.
     */
    private static Object bindNumber(Object theNode, Class<?> theClass)
    {
        BigDecimal aNumber;
        if (theNode instanceof BigDecimal)
        {
            aNumber = (BigDecimal) theNode;
        }
        else
        {
            String aText = theNode.toString().trim();
            // Text for a double or float goes through Double.valueOf or Float.valueOf, which also
            // read "NaN" and "Infinity", the strings MPSerializer writes for those values.
            if (theClass == double.class || theClass == Double.class)
            {
                return Double.valueOf(aText);
            }
            if (theClass == float.class || theClass == Float.class)
            {
                return Float.valueOf(aText);
            }
            // Other text must be a decimal that BigDecimal accepts; anything else throws
            // NumberFormatException, which is an IllegalArgumentException.
            aNumber = new BigDecimal(aText);
        }
        if (theClass == int.class || theClass == Integer.class)
        {
            // The exact conversions throw ArithmeticException when a fraction would be lost or the
            // value overflows: 3.5 or 2147483648 as an int fail, while 3.0 gives 3.
            return Integer.valueOf(aNumber.intValueExact());
        }
        if (theClass == long.class || theClass == Long.class)
        {
            return Long.valueOf(aNumber.longValueExact());
        }
        if (theClass == short.class || theClass == Short.class)
        {
            return Short.valueOf(aNumber.shortValueExact());
        }
        if (theClass == byte.class || theClass == Byte.class)
        {
            return Byte.valueOf(aNumber.byteValueExact());
        }
        if (theClass == double.class || theClass == Double.class)
        {
            // Unlike the integral cases this may round, and values past the double range become
            // infinity.
            return Double.valueOf(aNumber.doubleValue());
        }
        if (theClass == float.class || theClass == Float.class)
        {
            return Float.valueOf(aNumber.floatValue());
        }
        if (theClass == BigInteger.class)
        {
            checkMagnitude(aNumber);
            // toBigIntegerExact throws ArithmeticException for a value with a fraction, such as
            // 2.5.
            return aNumber.toBigIntegerExact();
        }
        // A declared Number keeps the parsed BigDecimal as it is.
        if (theClass == BigDecimal.class || theClass == Number.class)
        {
            return aNumber;
        }
        throw new IllegalArgumentException("Can't deserialize a number as " + theClass.getName());
    }

    /**
     * Only a negative scale, a number written with a positive exponent, is compared, so 1e400 is
     * rejected while 1e300 passes. A number without an exponent has all its digits in the text
     * already.
     */
    private static void checkMagnitude(BigDecimal theNumber)
    {
        if (theNumber.scale() < 0 && theNumber.abs().compareTo(new BigDecimal(Double.MAX_VALUE)) > 0)
        {
            throw new IllegalArgumentException("Number out of range for an integer: " + theNumber);
        }
    }

    /**
     * Converts a member name to the map's raw key class; Object and String keep the text, so a map
     * with unbound key type gets String keys.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object bindKey(String theKey, Class<?> theClass)
    {
        if (theClass == Object.class || theClass == String.class)
        {
            return theKey;
        }
        if (theClass.isEnum())
        {
            return Enum.valueOf((Class<? extends Enum>) theClass, theKey);
        }
        // Only the boxed class is checked, because a key class is never primitive; "TRUE" gives
        // true and any other text false.
        if (theClass == Boolean.class)
        {
            return Boolean.valueOf(theKey);
        }
        // Any other key class is read as a number: "42" for an Integer key gives 42, and a class
        // bindNumber doesn't list fails with IllegalArgumentException.
        return bindNumber(theKey, theClass);
    }

    private static Class<?> trustedClass(String theName)
    {
        boolean aTrusted = false;
        for (String aPackage : OWN_PACKAGES)
        {
            // A plain prefix match on the full name, so any class under either prefix passes
            // without a list lookup.
            aTrusted |= theName.startsWith(aPackage);
        }
        if (!aTrusted)
        {
            // The text after the last '.' or '$', so "a.b.Outer$Inner" gives "Inner", and a name
            // without either character is used whole.
            String aShortName = theName.substring(Math.max(theName.lastIndexOf('.'), theName.lastIndexOf('$')) + 1);
            MergePacsTrustedTypes aTypes = MergePacsTrustedTypes.getInstance();
            // Both lists are read from the singleton on each call, and a match in either one
            // allows the name.
            aTrusted = Arrays.asList(aTypes.getTrustedApplicationTypes(TRUSTED_FULL_NAMES)).contains(theName)
                || Arrays.asList(aTypes.getTrustedApplicationTypes(TRUSTED_SHORT_NAMES)).contains(aShortName);
        }
        if (!aTrusted)
        {
            throw new SecurityException("Untrusted type " + theName);
        }
        try
        {
            // With initialize false, the class's static initializers don't run during this lookup;
            // the class comes from this class's loader.
            return Class.forName(theName, false, MPDeserializer.class.getClassLoader());
        }
        catch (ClassNotFoundException anException)
        {
            throw new IllegalArgumentException("Unknown type " + theName, anException);
        }
    }

    /**
     * A wrong node kind fails with an IllegalArgumentException that names the target class.
     */
    private static List<?> asList(Object theNode, Class<?> theClass)
    {
        if (!(theNode instanceof List))
        {
            throw new IllegalArgumentException("A JSON array is needed for " + theClass.getName());
        }
        return (List<?>) theNode;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object theNode, Class<?> theClass)
    {
        if (!(theNode instanceof Map))
        {
            throw new IllegalArgumentException("A JSON object is needed for " + theClass.getName());
        }
        return (Map<String, Object>) theNode;
    }

    /**
     * SortedSet is tested before Set because every SortedSet is a Set. NavigableSet gives a
     * TreeSet, other sets a LinkedHashSet that keeps the JSON order, Queue and Deque a LinkedList,
     * and List or Collection an ArrayList.
     */
    private static Object newCollection(Class<?> theClass)
    {
        if (!theClass.isInterface())
        {
            return newInstance(theClass);
        }
        if (SortedSet.class.isAssignableFrom(theClass))
        {
            return new TreeSet<Object>();
        }
        if (Set.class.isAssignableFrom(theClass))
        {
            return new LinkedHashSet<Object>();
        }
        if (Queue.class.isAssignableFrom(theClass))
        {
            return new LinkedList<Object>();
        }
        return new ArrayList<Object>();
    }

    /**
     * SortedMap and NavigableMap give a TreeMap, and any other map interface gives a LinkedHashMap
     * that keeps the member order.
     */
    private static Object newMap(Class<?> theClass)
    {
        if (!theClass.isInterface())
        {
            return newInstance(theClass);
        }
        return SortedMap.class.isAssignableFrom(theClass) ? new TreeMap<Object, Object>() : new LinkedHashMap<Object, Object>();
    }

    /**
     * Looks up the constructor whose parameter types equal the arguments' runtime classes; a Long
     * maps to long, so a Date subclass is built through its (long) constructor, and no arguments
     * select the no-argument constructor. Any failure, whether a missing constructor or an
     * exception thrown inside it, becomes an IllegalArgumentException.
     */
    private static Object newInstance(Class<?> theClass, Object... theArguments)
    {
        try
        {
            Class<?>[] aTypes = new Class<?>[theArguments.length];
            for (int i = 0; i < theArguments.length; i++)
            {
                aTypes[i] = theArguments[i] instanceof Long ? long.class : theArguments[i].getClass();
            }
            Constructor<?> aConstructor = theClass.getDeclaredConstructor(aTypes);
            aConstructor.setAccessible(true);
            return aConstructor.newInstance(theArguments);
        }
        catch (Exception anException)
        {
            throw new IllegalArgumentException("Can't create an instance of " + theClass.getName(), anException);
        }
    }

    /**
     * Numeric primitives take zero through bindNumber, which gives 0 for int and 0.0 for double.
     */
    private static Object defaultValue(Class<?> thePrimitive)
    {
        if (thePrimitive == boolean.class)
        {
            return Boolean.FALSE;
        }
        if (thePrimitive == char.class)
        {
            return Character.valueOf('\0');
        }
        return bindNumber(BigDecimal.ZERO, thePrimitive);
    }

    //------------------------------------------------------------------------------------
    // Reflection helpers, shared with MPSerializer
    //------------------------------------------------------------------------------------

    /**
     * @return the serialized fields of the class, those of its superclasses first.
     */
    static List<Field> serializedFields(Class<?> theClass)
    {
        // Java locks are reentrant, so the recursive call for a superclass runs inside the lock
        // already held.
        synchronized (itsFields)
        {
            List<Field> aFields = itsFields.get(theClass);
            if (aFields == null)
            {
                aFields = new ArrayList<Field>();
                // Object and a null superclass add nothing; superclass fields come first, which
                // sets the member order MPSerializer writes.
                if (theClass.getSuperclass() != null && theClass.getSuperclass() != Object.class)
                {
                    aFields.addAll(serializedFields(theClass.getSuperclass()));
                }
                for (Field aField : theClass.getDeclaredFields())
                {
                    if (MPSerializer.isSerialized(aField))
                    {
                        // Making the field accessible once here lets both get and set reach
                        // private fields later.
                        aField.setAccessible(true);
                        aFields.add(aField);
                    }
                }
                // The cached list is handed out to every caller as is, so callers must not change
                // it.
                itsFields.put(theClass, aFields);
            }
            return aFields;
        }
    }

    /**
     * @return the class of a type: the raw class of a parameterized type, the bound of a
     *         type variable or wildcard.
     */
    static Class<?> rawClass(Type theType)
    {
        // A type variable gives its first bound, so <T extends Number> gives Number; a wildcard
        // gives its upper bound, Object for "? super X"; any other Type kind gives Object.
        if (theType instanceof Class)
        {
            return (Class<?>) theType;
        }
        if (theType instanceof ParameterizedType)
        {
            return rawClass(((ParameterizedType) theType).getRawType());
        }
        if (theType instanceof GenericArrayType)
        {
            // A zero-length array of the raw component class is made only to obtain its class, so
            // List<String>[] gives List[].
            return Array.newInstance(rawClass(((GenericArrayType) theType).getGenericComponentType()), 0).getClass();
        }
        if (theType instanceof TypeVariable)
        {
            return rawClass(((TypeVariable<?>) theType).getBounds()[0]);
        }
        if (theType instanceof WildcardType)
        {
            return rawClass(((WildcardType) theType).getUpperBounds()[0]);
        }
        return Object.class;
    }

    /**
     * @return the element type of an array or collection declared as theDeclaredType whose
     *         value is of theRuntimeClass.
     */
    static Type elementType(Type theDeclaredType, Class<?> theRuntimeClass)
    {
        // When the declared type is not a collection, such as an Object field holding an
        // ArrayList, the runtime class is used, whose type variables resolve to Object.
        if (theRuntimeClass.isArray())
        {
            return theDeclaredType instanceof GenericArrayType
                ? ((GenericArrayType) theDeclaredType).getGenericComponentType() : theRuntimeClass.getComponentType();
        }
        Type aType = Collection.class.isAssignableFrom(rawClass(theDeclaredType)) ? theDeclaredType : theRuntimeClass;
        return typeArguments(aType, Collection.class)[0];
    }

    /**
     * @return the value type of a map declared as theDeclaredType whose value is of theRuntimeClass.
     */
    static Type mapValueType(Type theDeclaredType, Class<?> theRuntimeClass)
    {
        Type aType = Map.class.isAssignableFrom(rawClass(theDeclaredType)) ? theDeclaredType : theRuntimeClass;
        return typeArguments(aType, Map.class)[1];
    }

    /**
     * @return the type arguments of theGeneric as theType binds them, Object where unbound.
     */
    private static Type[] typeArguments(Type theType, Class<?> theGeneric)
    {
        // Null means theType is not a subtype of theGeneric, and every argument then defaults to
        // Object.
        Type[] anArguments = findTypeArguments(theType, theGeneric, new HashMap<TypeVariable<?>, Type>());
        if (anArguments == null)
        {
            anArguments = new Type[theGeneric.getTypeParameters().length];
            Arrays.fill(anArguments, Object.class);
        }
        for (int i = 0; i < anArguments.length; i++)
        {
            // Variables left unbound resolve to their bounds: for a raw HashMap the result is
            // Map's own K and V, which become Object here.
            if (anArguments[i] instanceof TypeVariable || anArguments[i] instanceof WildcardType)
            {
                anArguments[i] = rawClass(anArguments[i]);
            }
        }
        return anArguments;
    }

    /**
     * Walks from theType up through its supertypes, carrying a map from each class's type
     * variables to actual arguments. For ArrayList<String> and Collection: E is bound to String,
     * then AbstractList<E> maps its E through that binding to String, and so on until
     * Collection<E> returns [String].
     */
    private static Type[] findTypeArguments(Type theType, Class<?> theGeneric, Map<TypeVariable<?>, Type> theBindings)
    {
        Class<?> aClass = rawClass(theType);
        if (!theGeneric.isAssignableFrom(aClass))
        {
            return null;
        }
        TypeVariable<?>[] aVariables = aClass.getTypeParameters();
        Map<TypeVariable<?>, Type> aBindings = new HashMap<TypeVariable<?>, Type>();
        if (theType instanceof ParameterizedType)
        {
            Type[] anActual = ((ParameterizedType) theType).getActualTypeArguments();
            for (int i = 0; i < aVariables.length && i < anActual.length; i++)
            {
                // An argument that is a variable of the subclass is replaced by its binding; a
                // concrete type or a nested generic is taken as it stands.
                Type aBound = theBindings.get(anActual[i]);
                aBindings.put(aVariables[i], aBound != null ? aBound : anActual[i]);
            }
        }
        if (aClass == theGeneric)
        {
            Type[] aResult = new Type[aVariables.length];
            for (int i = 0; i < aVariables.length; i++)
            {
                aResult[i] = aBindings.containsKey(aVariables[i]) ? aBindings.get(aVariables[i]) : Object.class;
            }
            return aResult;
        }
        List<Type> aSupertypes = new ArrayList<Type>(Arrays.asList(aClass.getGenericInterfaces()));
        if (aClass.getGenericSuperclass() != null)
        {
            // The superclass is tried before the interfaces, and the first path that reaches
            // theGeneric wins.
            aSupertypes.add(0, aClass.getGenericSuperclass());
        }
        for (Type aSupertype : aSupertypes)
        {
            Type[] aResult = findTypeArguments(aSupertype, theGeneric, aBindings);
            if (aResult != null)
            {
                return aResult;
            }
        }
        return null;
    }

    //------------------------------------------------------------------------------------
    // JSON parsing into String, BigDecimal, Boolean, null, List and Map nodes
    //------------------------------------------------------------------------------------

    private Object parseValue()
    {
        // Dispatches on the first character after whitespace; any character not matched falls to
        // parseNumber, which reports "A value is expected".
        skipSpace();
        if (itsPosition >= itsText.length())
        {
            throw error("Unexpected end of text");
        }
        char aChar = itsText.charAt(itsPosition);
        switch (aChar)
        {
            case '{':
                return parseObject();
            case '[':
                return parseArray();
            case '"':
                return parseString();
            case 't':
                return parseLiteral("true", Boolean.TRUE);
            case 'f':
                return parseLiteral("false", Boolean.FALSE);
            case 'n':
                return parseLiteral("null", null);
            default:
                return parseNumber();
        }
    }

    private Map<String, Object> parseObject()
    {
        Map<String, Object> aMap = new LinkedHashMap<String, Object>();
        // Steps past '{'; parseValue calls this only at that character.
        itsPosition++;
        skipSpace();
        if (peek() == '}')
        {
            itsPosition++;
            return aMap;
        }
        while (true)
        {
            skipSpace();
            // A trailing comma before '}' fails here, as does an unquoted name.
            if (peek() != '"')
            {
                throw error("A member name is expected");
            }
            String aName = parseString();
            skipSpace();
            expect(':');
            // A repeated name replaces the earlier value, which keeps its first position in the
            // LinkedHashMap.
            aMap.put(aName, parseValue());
            skipSpace();
            // At the end of the text peek gives '\0', so this test and expect report an error
            // instead of reading past the end.
            if (peek() == ',')
            {
                itsPosition++;
                continue;
            }
            expect('}');
            return aMap;
        }
    }

    private List<Object> parseArray()
    {
        List<Object> aList = new ArrayList<Object>();
        itsPosition++;
        skipSpace();
        if (peek() == ']')
        {
            itsPosition++;
            return aList;
        }
        while (true)
        {
            // A trailing comma fails inside parseValue, because ']' starts no value.
            aList.add(parseValue());
            skipSpace();
            if (peek() == ',')
            {
                itsPosition++;
                continue;
            }
            expect(']');
            return aList;
        }
    }

    private String parseString()
    {
        StringBuilder aBuffer = new StringBuilder();
        // Steps past the opening quote; callers call this only at '"'. Unescaped control
        // characters are kept as they appear.
        itsPosition++;
        while (true)
        {
            if (itsPosition >= itsText.length())
            {
                throw error("Unterminated string");
            }
            char aChar = itsText.charAt(itsPosition++);
            if (aChar == '"')
            {
                return aBuffer.toString();
            }
            if (aChar != '\\')
            {
                aBuffer.append(aChar);
                continue;
            }
            if (itsPosition >= itsText.length())
            {
                throw error("Unterminated string");
            }
            char anEscape = itsText.charAt(itsPosition++);
            switch (anEscape)
            {
                case '"': case '\\': case '/': aBuffer.append(anEscape); break;
                case 'n': aBuffer.append('\n'); break;
                case 'r': aBuffer.append('\r'); break;
                case 't': aBuffer.append('\t'); break;
                case 'b': aBuffer.append('\b'); break;
                case 'f': aBuffer.append('\f'); break;
                case 'u':
                    if (itsPosition + 4 > itsText.length())
                    {
                        throw error("Bad unicode escape");
                    }
                    try
                    {
                        aBuffer.append((char) Integer.parseInt(itsText.substring(itsPosition, itsPosition + 4), 16));
                    }
                    catch (NumberFormatException anException)
                    {
                        throw error("Bad unicode escape");
                    }
                    itsPosition += 4;
                    break;
                default:
                    throw error("Bad escape \\" + anEscape);
            }
        }
    }

    private BigDecimal parseNumber()
    {
        int aStart = itsPosition;
        // Takes the longest run of number characters and lets BigDecimal judge it. An empty run,
        // from a letter or stray bracket, fails, and the cursor is reset so the error offset
        // points at the run's start.
        while (itsPosition < itsText.length() && "+-0123456789.eE".indexOf(itsText.charAt(itsPosition)) >= 0)
        {
            itsPosition++;
        }
        try
        {
            return new BigDecimal(itsText.substring(aStart, itsPosition));
        }
        catch (NumberFormatException anException)
        {
            itsPosition = aStart;
            throw error("A value is expected");
        }
    }

    private Object parseLiteral(String theLiteral, Object theValue)
    {
        // The whole word must match, so "nul" fails.
        if (!itsText.startsWith(theLiteral, itsPosition))
        {
            throw error("A value is expected");
        }
        itsPosition += theLiteral.length();
        return theValue;
    }

    private char peek()
    {
        // '\0' past the end lets callers compare without a length check.
        return itsPosition < itsText.length() ? itsText.charAt(itsPosition) : '\0';
    }

    private void expect(char theChar)
    {
        if (peek() != theChar)
        {
            throw error("'" + theChar + "' is expected");
        }
        itsPosition++;
    }

    private void skipSpace()
    {
        // Character.isWhitespace also counts other space and control characters besides JSON's
        // four, such as form feed.
        while (itsPosition < itsText.length() && Character.isWhitespace(itsText.charAt(itsPosition)))
        {
            itsPosition++;
        }
    }

    private IllegalArgumentException error(String theMessage)
    {
        // Returned rather than thrown, so callers write "throw error(...)" and the compiler sees
        // the branch end; the offset is the cursor position at the call.
        return new IllegalArgumentException(theMessage + " at offset " + itsPosition + " of the JSON text");
    }
}
