/*
 * Singleton Powerscribe for version "5.0" that manages its own native instance. login creates the
 * native object on first use, registers it for events, then delegates to the base three-argument
 * login. closeApplication deletes the native object and zeroes the handle, so the next login
 * creates a fresh one. Report events arrive through onReportNotify2, which translates the state
 * with getVoiceLinkState before storing and firing it.
 */
package com.torvodor.viewer.integration.voicelink.api;

import org.apache.log4j.Logger;

public class Powerscribe50 extends Powerscribe
{
	private static Logger itsLogger = Logger.getLogger(Powerscribe50.class);

	private static Powerscribe50 itsInstance = null;

	
	public static synchronized Powerscribe50 getInstance()
	{
		if (itsInstance == null)
		{
			itsInstance = new Powerscribe50();
		}
		
		return itsInstance;
	}

	
	private Powerscribe50()
	{
		super("5.0");
	}

	
	@Override
	public boolean login(String theUsername, String thePassword, String theServer, String theOtherData)
	{
		boolean aResult = false;
		
		// Native setup is skipped when the base reports these credentials as already logged in.
		if (isLoggedIn(theUsername, thePassword) == true)
		{
			aResult = true;
		}
		else
		{
			if (itsNativePowerscribe == 0)
			{
				itsLogger.info("Launching Powerscribe...");

				try
				{
					itsNativePowerscribe = nativeCreatePowerscribe();
				}
				catch (PowerscribeException e)
				{
					itsLogger.error("Exception while creating Powerscribe instance, error = " + e.getError(), e);
				}
				
				if (itsNativePowerscribe != 0)
				{
					itsLogger.info("Registering for Powerscribe Events...");
					
					try
					{
						nativeAdviseStatic(itsNativePowerscribe, Powerscribe.class.getName(), itsId);			
					}
					catch (PowerscribeException e)
					{
						itsLogger.error("Exception while registering with Powerscribe instance, error = " + e.getError(), e);
						
						// A handle that cannot be registered for events is deleted and zeroed, so
						// this login returns false and the next call retries creation.
						try
						{
							nativeDeletePowerscribe(itsNativePowerscribe);
						}
						catch (Exception e1)
						{
						}

						itsNativePowerscribe = 0;
					}
				}
			}
			else
			{
				itsLogger.info("Powerscribe already launched, reusing...");
			}

			// Zero here means creation or registration failed, so aResult stays false.
			if (itsNativePowerscribe != 0)
			{
				aResult = login(theUsername, thePassword, theServer);
			}
		}
		
		return aResult;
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
		
		// Zeroing lets a later login create a new native instance.
		itsNativePowerscribe = 0;
	}

	
	@Override
	public void onReportNotify(int theMroId, int theNewState, int theCurState)
	{
		// PS50 - not used
	}


	@Override
	public void onReportNotify2(int theMroId, int theRn, String[] theAccessions)
	{
		int aState = getVoiceLinkState(theRn);

		itsLogger.info("Powerscribe onReportNotify2 event.  Report State: " + theRn);

		// Unmapped report states (-1) are logged but neither stored nor fired.
		if (aState != -1)
		{
			setState(aState);
			getVoicelinkEventSupport().fireVoiceLinkEvent(aState);
		}
	}

	
	// Maps a Powerscribe report state to a voice link state, or -1 if there is none.
	protected int getVoiceLinkState(int theNewState)
	{
		int aState = -1;

		// Example: report state 3 maps to 13, and any state outside 1 to 10 yields -1.
		if (theNewState == 1)
		{
			aState = 4;
		}
		else if (theNewState == 2)
		{
			aState = 3;
		}
		else if (theNewState == 3)
		{
			aState = 13;
		}
		else if (theNewState == 4)
		{
			aState = 10;
		}
		else if (theNewState == 5)
		{
			aState = 2;
		}
		else if (theNewState == 6)
		{
			aState = 5;
		}
		else if (theNewState == 7)
		{
			aState = 15;
		}
		else if (theNewState == 8)
		{
			aState = 14;
		}
		else if (theNewState == 9)
		{
			aState = 9;
		}
		else if (theNewState == 10)
		{
			aState = 12;
		}
		
		return aState;
	}
}
