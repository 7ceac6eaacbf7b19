package com.torvodor.renderer;

/**
 * Renderer Fatal Exception.
 *<p>
 * "Fatal" means that it is no longer able to safely continue.
 */
public class RendererFatalException extends Exception {

	private static final long serialVersionUID = -8493256085244831427L;

	/**
	 * Checked exception that carries only a message, with no cause.
	 */
	public RendererFatalException (String theMessage) {
		super (theMessage);
	}
}
