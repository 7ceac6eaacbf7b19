package com.torvodor.dicomproxy;

/**
 * A data object that can be built, loaded, modified and saved: attributes are put with
 * replaceVR (a VRProxy stays bound to its attribute, so setData on it changes the object),
 * removed with removeVR, and changed in bulk with applyModifications.
 */
public class ReadWritableDICOMDataObjectProxy extends DICOMDataObjectProxy {

    /** An empty data object. */
    public ReadWritableDICOMDataObjectProxy() throws DICOMProxyException {
    }

    /** A sequence item (see DICOMDataObjectProxy.newItem). */
    ReadWritableDICOMDataObjectProxy(boolean isItem) {
    }

    /** A modifiable copy of theSource. */
    public ReadWritableDICOMDataObjectProxy(DICOMDataObjectProxy theSource) throws DICOMProxyException {
        theSource.checkValid();
        DICOMDataObjectProxy aCopy = theSource.copyItem();
        itsAttributes.putAll(aCopy.itsAttributes);
        itsTransferSyntax = aCopy.itsTransferSyntax;
        aCopy.itsAttributes.clear();
        aCopy.freeInstance();
    }

    /** Loads theFileName up to, not including, (theStopGroup, theStopElement); 0, 0 loads all. */
    public void loadFromFile(String theFileName, int theStopGroup, int theStopElement, boolean theIgnoreUnknownPrivateTags)
            throws DICOMProxyException {
        load(theFileName, (theStopGroup << 16) | theStopElement, theIgnoreUnknownPrivateTags);
    }

    /** Loads the whole file, pixel data included, so that the object can be saved elsewhere. */
    public void loadFromFileWithPendingPixelDataStream(String theFileName) throws DICOMProxyException {
        load(theFileName, 0, false);
    }

    /** Puts the attribute of theVR into this object, replacing one with the same tag. */
    public synchronized void replaceVR(VRProxy theVR) throws DICOMProxyException {
        checkValid();
        if (theVR instanceof PrivateVR) {
            ((PrivateVR) theVR).bind(this);
        }
        theVR.itsOwner = this;
        putAttribute(theVR.itsAttribute);
    }

    public synchronized void removeVR(VRProxy theVR) throws DICOMProxyException {
        checkValid();
        if (itsAttributes.get(theVR.itsAttribute.itsTag) == theVR.itsAttribute) {
            removeAttribute(theVR.itsAttribute.itsTag);
        }
    }

    /** The attribute (theGroup, theElement) bound to this object, or null when absent. */
    public synchronized VRProxy getVR(int theGroup, int theElement) throws DICOMProxyException {
        checkValid();
        DICOMAttribute anAttribute = itsAttributes.get((theGroup << 16) | theElement);
        return anAttribute == null ? null : new VRProxy(this, anAttribute);
    }

    /** The private attribute of theCreator's slot, created empty (with its creator) when absent. */
    public synchronized PrivateVR getVR(String theCreator, int theSlot) throws DICOMProxyException {
        checkValid();
        PrivateVR aVR = new PrivateVR(theCreator, getEndian());
        aVR.setGroup(DICOMDictionary.TORVODOR_GROUP);
        aVR.setElement(theSlot);
        int aTag = findPrivateTag(theCreator, DICOMDictionary.TORVODOR_GROUP, theSlot);
        DICOMAttribute anAttribute = aTag == -1 ? null : itsAttributes.get(aTag);
        if (anAttribute != null) {
            aVR.itsAttribute = anAttribute;
            aVR.itsOwner = this;
        } else {
            replaceVR(aVR);
        }
        return aVR;
    }

    /** Adds a new empty item to the sequence of a packed tag (created when absent) and returns it. */
    public synchronized ReadWritableDICOMDataObjectProxy addSequenceItem(int theTag) throws DICOMProxyException {
        checkValid();
        DICOMAttribute aSequence = itsAttributes.get(theTag);
        if (aSequence == null || aSequence.itsItems == null) {
            aSequence = new DICOMAttribute(theTag, "SQ");
            aSequence.itsItems = new java.util.ArrayList<DICOMDataObjectProxy>();
            putAttribute(aSequence);
        }
        ReadWritableDICOMDataObjectProxy anItem = (ReadWritableDICOMDataObjectProxy) newItem();
        aSequence.itsItems.add(anItem);
        return anItem;
    }

    /** Adds a new empty item to the sequence of a keyword (created when absent) and returns it. */
    public ReadWritableDICOMDataObjectProxy addSequenceItem(String theKeyword) throws DICOMProxyException {
        return addSequenceItem(tagOf(theKeyword));
    }

    /** Applies each modification (null entries of the array are skipped): 1 sets the value (creating the attribute), 0 removes it. */
    public synchronized void applyModifications(DICOMAttributeModification[] theModifications) throws DICOMProxyException {
        checkValid();
        for (DICOMAttributeModification aModification : theModifications) {
            if (aModification == null) {
                continue;
            }
            int aTag = (aModification.getGroup() << 16) | aModification.getElement();
            if (aModification.getAction() == DICOMAttributeModification.REMOVE) {
                removeAttribute(aTag);
            } else {
                DICOMAttribute anOld = itsAttributes.get(aTag);
                String aVR = anOld != null && anOld.itsItems == null ? anOld.itsVR : DICOMDictionary.getVR(aTag);
                try {
                    putString(aTag, aVR, aModification.getNewValue());
                } catch (NumberFormatException anException) {
                    throw new DICOMProxyException("Bad value for " + String.format("(%08X)", aTag) + ": "
                            + aModification.getNewValue(), anException);
                }
            }
            if (aTag == 0x00020010 && aModification.getNewValue() != null) {
                itsTransferSyntax = aModification.getNewValue().trim();
            }
        }
    }
}
