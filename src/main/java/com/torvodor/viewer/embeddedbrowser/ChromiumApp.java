/*
 * Holds the CefApp that embedded browsers create their clients from, built lazily by a holder
 * class the first time getInstance is called. The constructor reuses a CefApp that is already
 * initialized, or else initializes one with a locale, certificate-error handling and a locales
 * directory, all read from the server configuration and the native library folder. ChromiumBrowser
 * reaches it through getCefApps, which returns null if setup threw.
 */
package com.torvodor.viewer.embeddedbrowser;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;

import java.io.File;

import org.apache.log4j.Logger;
import org.cef.CefApp;
import org.cef.CefSettings;

public final class ChromiumApp
{
	private static final Logger itsLogger =  Logger.getLogger(ChromiumApp.class);
	
	private CefApp cefApp = null;
	private static final boolean IS_OSR_ENABLED = false;

	
	/**
	 * The JVM initializes this holder only on first access, so the constructor runs once without
	 * explicit locking.
	 */
	private static class ChromiumAppsSingletonHolder {
		public static ChromiumApp instance = new ChromiumApp();
	}
  
  /**
   * Returns the Singleton instance of this class.
   */
  public static ChromiumApp getInstance()
  	{
  		return ChromiumAppsSingletonHolder.instance;
  	}
	
  
  private ChromiumApp()
	{

		try
		{
			// Check if CefApp is already initialized
			if (CefApp.getState() != CefApp.CefAppState.INITIALIZED)
			{
				
				CefSettings settings = new CefSettings();
				settings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_DEFAULT;
				settings.windowless_rendering_enabled = IS_OSR_ENABLED;
				
				// Set language
				settings.locale = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.ChromiumBrowser.Language", "en-US");
				// Ignore certificate errors if the server configuration enables it
				settings.ignore_certificate_errors = PreferenceManager.getInstance().getServerConfiguration().isFeatureOn("Torvodor.Viewer.ChromiumBrowser.IgnoreCertificateErrors"); 
				
				// The locales path is set only when the directory exists; otherwise the field is
				// left unset and a warning is logged.
				final File cefLocaleDir = new File(TorvodorApplicationDirectoryLocator.getNativeLibraryDirectory(), "locales");
				if (cefLocaleDir.exists())
					settings.locales_dir_path = cefLocaleDir.getAbsolutePath();
				else
					itsLogger.warn("Unable to determine locale directory for the embedded browser: " + cefLocaleDir);
				
				cefApp = CefApp.getInstance(settings);
			}
			else
			{
				// The existing instance is reused, so the settings above are not applied.
				cefApp = CefApp.getInstance();
			}
		}
		catch (Exception exception)
		{
			// Only the message is logged, and cefApp stays null.
			itsLogger.error(exception.getMessage());
		}
	}

	/**
	 * Returns a reference to CefApp instance
	 * 
	 */
	public CefApp getCefApps()
	{
		return cefApp;
	}
}
