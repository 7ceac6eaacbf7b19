package com.torvodor.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLInfo
{
	private String itsProtocol;

	private String itsHost;

	private String itsPort;

	private String itsFile;

	public URLInfo( String theSpec ) throws MalformedURLException
	{
		super();

		if( theSpec == null )
		{
			throw new MalformedURLException( "theSpec is null" );
		}

		String aWhere = "protocol";
		try
		{
			int anIndex = theSpec.indexOf( "://" );
			int aStartLength = 3;

			// A missing "://", or one at index 0, is accepted only for a spec starting with file:/
			// in any case. The protocol is then the first four characters and only the colon is
			// skipped, so "file:/c/x" leaves "/c/x", which gives an empty host and file "c/x".
			if( anIndex <= 0 )
			{
				// Try file protocol
				theSpec = theSpec.trim();
				if( theSpec.toLowerCase().startsWith( "file:/" ) )
				{
					anIndex = 4;
					aStartLength = 1;
				}
				else
				{
					throw new MalformedURLException( "Unable to parse " + aWhere + " from URL spec. \"" + theSpec );
				}
			}

			itsProtocol = theSpec.substring( 0, anIndex ).toLowerCase();

			aWhere = "host";
			String aRemainder = theSpec.substring( anIndex + aStartLength );

			anIndex = aRemainder.indexOf( ':' );
			int aSlashIndex = aRemainder.indexOf( '/' );
			if( anIndex == -1 )
			{
				anIndex = aSlashIndex;
			}

			if( anIndex == -1 )
			{
				itsHost = aRemainder;
			}
			else
			{
				if( aSlashIndex == -1 || aSlashIndex >= anIndex )
				{
					itsHost = aRemainder.substring( 0, anIndex );

					aRemainder = aRemainder.substring( anIndex );

					aWhere = "port";
					if( aRemainder.length() > 1 )
					{
						if( aRemainder.startsWith( ":" ) )
						{
							aRemainder = aRemainder.substring( 1 );
						}
					}
					else
					{
						aRemainder = null;
					}

					if( aRemainder != null )
					{
						anIndex = aRemainder.indexOf( '/' );
						if( anIndex != -1 )
						{
							if( anIndex > 0 )
							{
								itsPort = aRemainder.substring( 0, anIndex );
							}

							aRemainder = aRemainder.substring( anIndex + 1 );
						}
						else
						{
							itsPort = aRemainder;
							aRemainder = null;
						}
					}

					itsFile = aRemainder;
				}
				else
				{
					itsHost = aRemainder.substring( 0, aSlashIndex );
					itsPort = null;
					itsFile = aRemainder.substring( aSlashIndex + 1 );
				}
			}

			itsHost = itsHost.toLowerCase();
		}
		catch ( Exception anException )
		{
			throw new MalformedURLException( "Unable to parse " + aWhere + " from URL spec. \"" + theSpec );
		}
	}

	public URLInfo( String theProtocol, String theHost, String thePort, String theFile ) throws MalformedURLException
	{
		super();

		if( theProtocol == null )
		{
			throw new MalformedURLException( "theProtocol is null" );
		}

		if( theHost == null )
		{
			throw new MalformedURLException( "theHost is null" );
		}

		itsProtocol = theProtocol.toLowerCase();
		itsHost = theHost.toLowerCase();
		itsPort = thePort;
		itsFile = theFile;
	}

	public String toString()
	{
		StringBuilder aReturn = new StringBuilder();

		if( itsProtocol == null || itsProtocol.length() == 0 )
		{
			return null;
		}

		aReturn.append( itsProtocol );

		aReturn.append( "://" );

		if( itsHost != null && itsHost.length() > 0 )
		{
			aReturn.append( itsHost );
		}

		if( itsPort != null && itsPort.length() > 0 )
		{
			aReturn.append( ":" );
			aReturn.append( itsPort );
		}

		aReturn.append( "/" );

		if( itsFile != null && itsFile.length() > 0 )
		{
			aReturn.append( itsFile );
		}

		return aReturn.toString();
	}

	public URL getURL() throws MalformedURLException
	{
		return new URL( toString() );
	}

	public String getProtocol()
	{
		return itsProtocol;
	}

	public String getHost()
	{
		return itsHost;
	}

	public String getPort()
	{
		return itsPort;
	}

	public int getPortNumber()
	{
		try
		{
			// With no port, http maps to 80, https to 443 and any other protocol to -1; port text
			// that does not parse as a base-10 integer also yields -1.
			return itsPort == null ? ( "http".equals( itsProtocol ) ? 80 : "https".equals( itsProtocol ) ? 443 : -1 )
				: Integer.parseInt( itsPort, 10 );
		}
		catch ( Exception anException )
		{
			return -1;
		}
	}

	public String getFile()
	{
		return itsFile;
	}
}
