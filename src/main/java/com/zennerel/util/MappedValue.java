package com.zennerel.util;

/**
 * A display name and the value it stands for, as listed in combo boxes and lists.
 */
public class MappedValue {

    private String name;

    private Object id;

    public String getName() {
        return name;
    }

    public Object getId() {
        return id;
    }

    /** For MPDeserializer, which sets the fields. */
    private MappedValue() {
    }

    public MappedValue(final String theName, final Object theId) {
        name = theName;
        id = theId;
    }

    @Override
    public boolean equals(final Object theOther) {
        if (!(theOther instanceof MappedValue)) {
            return false;
        }
        Object anOtherId = ((MappedValue) theOther).id;
        // ids are compared by their text: a filter set keeps the ids of the dictionary's values as strings
        // (MultiValueFilterPanel.setSelectedItems), and an id read back from the server may be a Long
        return (id == null || anOtherId == null) ? id == anOtherId : id.toString().equals(anOtherId.toString());
    }

    @Override
    public int hashCode() {
        return (id == null) ? 0 : id.toString().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
