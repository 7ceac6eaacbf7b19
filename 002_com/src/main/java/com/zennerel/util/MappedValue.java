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
        if (id instanceof Number && anOtherId instanceof Number) {
            // An id read back from the server is a Long where the client made an Integer.
            return ((Number) id).longValue() == ((Number) anOtherId).longValue();
        }
        return (id == null) ? anOtherId == null : id.equals(anOtherId);
    }

    @Override
    public int hashCode() {
        return (id instanceof Number) ? Long.hashCode(((Number) id).longValue()) : (id == null) ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
