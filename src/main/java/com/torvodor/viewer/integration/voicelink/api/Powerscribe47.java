/*
 * Lazily created singleton of the Powerscribe base, built with version "4.7"; getInstance is
 * synchronized so concurrent first calls get one instance.
 */
package com.torvodor.viewer.integration.voicelink.api;

public class Powerscribe47 extends Powerscribe
{
	private static Powerscribe47 itsInstance = null;

	
	public static synchronized Powerscribe47 getInstance()
	{
		if (itsInstance == null)
		{
			itsInstance = new Powerscribe47();
		}
		
		return itsInstance;
	}

	
	private Powerscribe47()
	{
		super("4.7");
	}
}
