/*
 * Axial orientation command that inherits all its behaviour from InferiorOrientation unchanged.
 */
package com.torvodor.viewer.command.threed;

public class AxialOrientation extends InferiorOrientation {
}
