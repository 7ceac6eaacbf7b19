package com.zennerel.xstream;

import com.thoughtworks.xstream.XStream;
import com.zennerel.service.MergePacsTrustedTypes;

/**
 * An XStream that un-marshals, besides XStream's own default types (primitives, strings,
 * the java.util collections, Properties and the like), only the program's own classes and
 * the Merge PACS trusted types of the property PacsXStream.AllowTrustedTypes.FullNames.
 * Callers alias and omit fields as with any XStream.
 */
public class PacsXStream extends XStream
{
    /** The trusted types property listing the classes that PacsXStream may create. */
    public static final String TRUSTED_FULL_NAMES = "PacsXStream.AllowTrustedTypes.FullNames";

    /** The packages of the program's own classes. */
    private static final String[] OWN_PACKAGES = {"com.torvodor.**", "com.zennerel.**"};

    public PacsXStream()
    {
        super();
        allowTypesByWildcard(OWN_PACKAGES);
        allowTypes(MergePacsTrustedTypes.getInstance().getTrustedApplicationTypes(TRUSTED_FULL_NAMES));
    }
}
