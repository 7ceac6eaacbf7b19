package com.torvodor.interfaces;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
* This class maintains data integrity states for JavaBeans and
* is meant to be the super class of JavaBeans.
*/
public abstract class PersistentTorvodorObject implements Serializable, Cloneable {
    // Don't persist this field
    private transient boolean fModified_ = false;
    // A placeholder for transient object data, i.e. a thread object
    private Object transientState_ = null;

    /**
     * Set this object's modified state. As a side-effect, call the
     * persistent object to set its clean state if the modified state
     * is false.
     */
    public void setModified(boolean fValue) {
        // The flag is set before setClean runs. setClean is called on every false, even when the
        // object was already unmodified, and passing true never calls it.
        fModified_ = fValue;
        if (!fModified_) {
             setClean();
        }
    }

    /**
     * Get this object's modified state.
     */
    public boolean getModified() {
        // Because the flag is transient, a deserialized object reads false here even though
        // setClean has not run.
        return fModified_;
    }

    /**
     * Get this object's TransientState
     */
    public Object getTransientState() {
        return transientState_;
    }

    /**
     * Set this object's TransientState. Note that if the caller is
     * setting this object to null, then the modified state of this
     * object should not be affected.
     */
    public void setTransientState(Object transientState) {
        // The field is not declared transient, but writeObject always writes it as null, so what is
        // stored here need not be Serializable.
        transientState_ = transientState;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("transientState_", null);
        out.writeFields();
    }

    /**
     * Each class must provide for a unique identifier which is
     * returned by this method; it should be implemented for JavaBeans
     * that require integrity within collections. The default
     * implementation returns null.
     */
    public String getName() {
        return null;
    }

    /**
     * Each class must implement this method, which puts the object's
     * fields into their clean state. It is called by setModified(false).
     */
    protected abstract void setClean();

    /**
     * Perform the clone operation and return an instance of an
     * PersistentTorvodorObject.
     *
     * @return a clone of this object.
     */
    public PersistentTorvodorObject clonePersistentTorvodorObject()
            throws CloneNotSupportedException {
        // Object.clone makes a shallow copy: the clone shares transientState and every referenced
        // object, and it keeps the modified flag.
        return (PersistentTorvodorObject)this.clone();
    }

    // General Purpose Equivalence Code.

    /**
     * Returns whether the two objects are equivalent.
     *
     * @param object1 the first object to be tested
     * @param object2 the second object to be tested
     * @return true if both are null or <code>object1.equals(object2)</code>
     */
    protected static boolean isEqual(Object object1, Object object2) {
        // Two nulls count as equal and exactly one null as unequal; otherwise object1's equals
        // decides.
        if(((object1 == null) && (object2 != null))||
           ((object1 != null) && (object2 == null))) {
            return false;
        } else if((object1 == null) && (object2 == null)) {
            return true;
        }

        return object1.equals(object2);
    }

    protected static boolean isEqual(byte v1, byte v2) {
        return v1 == v2;
    }

    protected static boolean isEqual(short v1, short v2) {
        return v1 == v2;
    }

    protected static boolean isEqual(int v1, int v2) {
        return v1 == v2;
    }

    protected static boolean isEqual(long v1, long v2) {
        return v1 == v2;
    }

    /**
     * With plain ==, NaN never equals itself and 0.0 equals -0.0.
     */
    protected static boolean isEqual(float v1, float v2) {
        return v1 == v2;
    }

    protected static boolean isEqual(double v1, double v2) {
        return v1 == v2;
    }
}
