package com.torvodor.viewer.container;

/**
 * Listener for changes of the reference point.
 */
public interface ReferencePointChangeListener {

    /**
     * Called when the reference point has changed by the given deltas.
     * 
     * @param theDx
     *            Change in X.
     * @param theDy
     *            Change in Y.
     * @param theDz
     *            Change in Z.
     */
    void referencePointChanged(float theDx, float theDy, float theDz);

}
