/*
 * Exception declared by the native methods of Talkstation, carrying a message, a numeric error
 * code or both; login compares that code with ERROR_0x800a005b.
 */
package com.torvodor.viewer.integration.voicelink.api;

public class TalkstationException extends ApiException {

    private static final long serialVersionUID = 5140204718679578239L;

    public static final long ERROR_0x800a005b = 0x800a005b;

	public TalkstationException(String theMessage) {
		super(theMessage);
	}

	public TalkstationException( long theError) {
		super(theError);
	}

    public TalkstationException( String theMessage, long theError)
    {
        super(theMessage, theError);
    }
}
