/*
 * Singleton Powerscribe for version "4.8" whose closeApplication also deletes the native instance
 * after the base shutdown.
 */
package com.torvodor.viewer.integration.voicelink.api;

public class Powerscribe48 extends Powerscribe
{
	private static Powerscribe48 itsInstance = null;

	
	public static synchronized Powerscribe48 getInstance()
	{
		if (itsInstance == null)
		{
			itsInstance = new Powerscribe48();
		}
		
		return itsInstance;
	}

	
	private Powerscribe48()
	{
		super("4.8");
	}

	
	@Override
	public void closeApplication()
	{
		super.closeApplication();

		try
		{
			nativeDeletePowerscribe(itsNativePowerscribe);
		}
		catch (PowerscribeException e)
		{
		}
		
		// Delete failures are ignored, and the handle is zeroed regardless, since zero marks that
		// no native instance is held.
		itsNativePowerscribe = 0;
	}
}
