/*
 * Stand-in for the PACS server, which can't be had here: the data that the stand-in server
 * (StandInPacsServer) answers from. It reads the files under stubs/pacs/ on the class path
 * (stubs/src/main/resources/stubs/pacs): users and passwords, groups, privileges, preferences,
 * server property files and the lists of the workflow, RIS, custom-tag and macro services.
 */
package stubs.pacs;

import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Reads the stand-in's data files. A list of beans is written in a file as numbered entries,
 * one key a field: "location.1.id=MAIN", "location.1.name=Main building"; nested beans and
 * lists go one level deeper ("dimensions.1.statuses.2.statusID=...").
 */
public class StandInData {

    private static final String DATA_FOLDER = "stubs/pacs/";

    /**
     * @return the bytes of a data file, or null if there is none of that name.
     */
    public static byte[] readFile(String theName) throws IOException {
        try (InputStream anInput = StandInData.class.getClassLoader().getResourceAsStream(DATA_FOLDER + theName)) {
            return anInput == null ? null : anInput.readAllBytes();
        }
    }

    /**
     * @return the properties of a data file (UTF-8), empty if there is none of that name.
     */
    public static Properties properties(String theName) throws IOException {
        Properties aProperties = new Properties();
        try (InputStream anInput = StandInData.class.getClassLoader().getResourceAsStream(DATA_FOLDER + theName)) {
            if (anInput != null) {
                aProperties.load(new InputStreamReader(anInput, StandardCharsets.UTF_8));
            }
        }
        return aProperties;
    }

    /**
     * @return a server property file as the viewer reads it (the XStream XML of a Properties),
     *         or null if the server has no such file.
     */
    public static String serverPropertyFile(String theName) throws IOException {
        return serverPropertyFile(theName, new Properties());
    }

    /**
     * @return the server property file with theChanged values over the file's, or null if the server has no such file.
     */
    public static String serverPropertyFile(String theName, Properties theChanged) throws IOException {
        if (readFile("server/" + theName) == null) {
            return null;
        }
        // written as XStream's Properties converter writes it, whose own marshalling reaches
        // into java.util by reflection, which Java 17 refuses
        Properties aProperties = properties("server/" + theName);
        aProperties.putAll(theChanged);
        StringWriter aText = new StringWriter();
        PrettyPrintWriter aWriter = new PrettyPrintWriter(aText);
        aWriter.startNode("properties");
        for (String aKey : new TreeSet<String>(aProperties.stringPropertyNames())) {
            aWriter.startNode("property");
            aWriter.addAttribute("name", aKey);
            aWriter.addAttribute("value", aProperties.getProperty(aKey));
            aWriter.endNode();
        }
        aWriter.endNode();
        return aText.toString();
    }

    /**
     * @return the comma-separated values of a key, trimmed; empty if the key is absent.
     */
    public static List<String> values(Properties theProperties, String theKey) {
        List<String> aValues = new ArrayList<String>();
        String aValue = theProperties.getProperty(theKey);
        if (aValue != null) {
            for (String anEntry : aValue.split(",")) {
                if (anEntry.trim().length() > 0) {
                    aValues.add(anEntry.trim());
                }
            }
        }
        return aValues;
    }

    /**
     * @return the beans of the numbered entries "thePrefix.N.field", in the order of N.
     */
    public static <T> List<T> beans(Properties theProperties, String thePrefix, Class<T> theType) {
        TreeSet<Integer> anIndexes = new TreeSet<Integer>();
        for (String aKey : theProperties.stringPropertyNames()) {
            if (aKey.startsWith(thePrefix + ".")) {
                String aRest = aKey.substring(thePrefix.length() + 1);
                int aDot = aRest.indexOf('.');
                if (aDot > 0 && aRest.substring(0, aDot).matches("\\d+")) {
                    anIndexes.add(Integer.valueOf(aRest.substring(0, aDot)));
                }
            }
        }
        List<T> aBeans = new ArrayList<T>();
        for (Integer anIndex : anIndexes) {
            aBeans.add(bean(theProperties, thePrefix + "." + anIndex, theType));
        }
        return aBeans;
    }

    /**
     * @return a bean whose fields are set from the keys "thePrefix.field".
     */
    public static <T> T bean(Properties theProperties, String thePrefix, Class<T> theType) {
        try {
            T aBean = theType.getDeclaredConstructor().newInstance();
            for (Class<?> aClass = theType; aClass != Object.class; aClass = aClass.getSuperclass()) {
                for (Field aField : aClass.getDeclaredFields()) {
                    if (!Modifier.isStatic(aField.getModifiers())) {
                        Object aValue = fieldValue(theProperties, thePrefix + "." + aField.getName(), aField);
                        if (aValue != null) {
                            aField.setAccessible(true);
                            aField.set(aBean, aValue);
                        }
                    }
                }
            }
            return aBean;
        } catch (ReflectiveOperationException anException) {
            throw new IllegalStateException("Cannot fill a " + theType.getName(), anException);
        }
    }

    private static Object fieldValue(Properties theProperties, String theKey, Field theField) {
        Class<?> aType = theField.getType();
        String aText = theProperties.getProperty(theKey);
        if (List.class.isAssignableFrom(aType)) {
            Class<?> anElementType = (Class<?>) ((ParameterizedType) theField.getGenericType()).getActualTypeArguments()[0];
            List<?> aList = anElementType == String.class ? values(theProperties, theKey) : beans(theProperties, theKey, anElementType);
            return aList.isEmpty() ? null : aList;
        }
        if (aType == String.class) {
            return aText;
        } else if (aType == int.class || aType == Integer.class) {
            return aText == null ? null : Integer.valueOf(aText.trim());
        } else if (aType == short.class || aType == Short.class) {
            return aText == null ? null : Short.valueOf(aText.trim());
        } else if (aType == long.class || aType == Long.class) {
            return aText == null ? null : Long.valueOf(aText.trim());
        } else if (aType == boolean.class || aType == Boolean.class) {
            return aText == null ? null : Boolean.valueOf(aText.trim());
        } else if (!aType.isPrimitive() && !aType.isArray() && !aType.getName().startsWith("java")) {
            for (String aKey : theProperties.stringPropertyNames()) {
                if (aKey.startsWith(theKey + ".")) {
                    return bean(theProperties, theKey, aType);
                }
            }
        }
        return null;
    }
}
