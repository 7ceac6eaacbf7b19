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
        return (id == null) ? anOtherId == null : id.equals(anOtherId);
    }

    @Override
    public int hashCode() {
        return (id == null) ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
