/*
 * Stand-in for the com.zennerel.mcw DICOM toolkit, which no package registry serves. It keeps
 * only the members that the viewer calls, and does the work with the project's own DICOM
 * classes (com.torvodor.dicomproxy): part 10 read and write, attribute values by tag.
 */
package com.zennerel.mcw;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;

/** An item of a sequence. */
public class MCitem extends MCattributeSet {
    MCitem(ReadWritableDICOMDataObjectProxy theItem) {
        super(theItem);
    }
}
