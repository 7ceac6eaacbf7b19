package com.zennerel.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The Merge PACS trusted types: for each of the properties PacsXStream.AllowTrustedTypes.FullNames,
 * MPDeserializer.AllowTrustedTypes.FullNames and MPDeserializer.AllowTrustedTypes.ShortNames, the
 * types that PacsXStream and MPDeserializer may create while un-marshaling. The viewer loads them
 * from the server, or from the MergePacsTrustedTypes.properties of a CD/DVD viewer.
 * <p>
 * Each property value lists the types separated by commas; blank entries, and entries that begin
 * with one of the comment characters ! # or ;, are left out.
 */
public class MergePacsTrustedTypes
{
    private static final MergePacsTrustedTypes itsInstance = new MergePacsTrustedTypes();

    /** The types of each property, guarded by this instance's monitor. */
    private final Map<String, String[]> itsTrustedTypes = new HashMap<String, String[]>();

    private MergePacsTrustedTypes()
    {
    }

    public static MergePacsTrustedTypes getInstance()
    {
        return itsInstance;
    }

    /**
     * Replaces the trusted types by those of the properties.
     */
    public synchronized void initializeMergePacsTrustedTypes(Properties theProperties)
    {
        itsTrustedTypes.clear();
        for (String aKey : theProperties.stringPropertyNames())
        {
            List<String> aTypes = new ArrayList<String>();
            for (String anEntry : theProperties.getProperty(aKey).split(","))
            {
                String aType = anEntry.trim();
                if (aType.length() > 0 && "!#;".indexOf(aType.charAt(0)) < 0)
                {
                    aTypes.add(aType);
                }
            }
            itsTrustedTypes.put(aKey, aTypes.toArray(new String[aTypes.size()]));
        }
    }

    /**
     * @return the trusted types of the property, an empty array if there are none.
     */
    public synchronized String[] getTrustedApplicationTypes(String theProperty)
    {
        String[] aTypes = itsTrustedTypes.get(theProperty);
        return aTypes == null ? new String[0] : aTypes.clone();
    }
}
