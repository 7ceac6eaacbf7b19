/*
 * Checked exception carrying only a message, so callers must handle it.
 */
package com.torvodor.renderer;

public class RendererException  extends Exception {
	public RendererException (String theException) {
		super (theException);
	}
}
