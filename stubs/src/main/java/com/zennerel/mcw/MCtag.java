/*
 * Stand-in for the com.zennerel.mcw DICOM toolkit, which no package registry serves. It keeps
 * only the members that the viewer calls, and does the work with the project's own DICOM
 * classes (com.torvodor.dicomproxy): part 10 read and write, attribute values by tag.
 */
package com.zennerel.mcw;

/** A private attribute: its creator, group and slot (the low byte of the element). */
public class MCtag {
    final String itsCreator;
    final int itsGroup;
    final int itsSlot;

    public MCtag(String theCreator, int theGroup, int theElement) {
        itsCreator = theCreator;
        itsGroup = theGroup;
        itsSlot = theElement & 0xFF;
    }
}
