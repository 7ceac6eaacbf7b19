/*
 * Joins two arrays end to end, into a caller-supplied array for object types or into a new array
 * for booleans.
 */
package com.torvodor.viewer.util;

public class SystemGenericUtils {
    public static<T> T[] concat(T[] A, T[] B, T[] dest) {

        // dest must hold at least A.length + B.length elements or arraycopy throws; with lengths 2
        // and 3, B fills dest[2] to dest[4].
        System.arraycopy(A, 0, dest, 0, A.length);
        System.arraycopy(B, 0, dest, A.length, B.length);
        return dest;
    }

    // Convenience method
    public static boolean[] concat(boolean[] A, boolean[] B) {
        boolean[] dest = new boolean[A.length + B.length];
        System.arraycopy(A, 0, dest, 0, A.length);
        System.arraycopy(B, 0, dest, A.length, B.length);
        return dest;
    }

}
