/*
 * Unchecked exception for presentation rendering failures, with or without a message.
 */
package com.torvodor.renderer;

public class PresentationRenderException extends RuntimeException {

	private static final long serialVersionUID = -7934374116132292084L;

	public PresentationRenderException () {
	}

	public PresentationRenderException (String message)
	{
		super(message);
	}
}
