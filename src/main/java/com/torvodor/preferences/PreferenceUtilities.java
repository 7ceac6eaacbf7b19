/*
 * Resolves a configuration value as a string, int or boolean by checking a JVM system property
 * first, then a property from the server configuration held by the PreferenceManager singleton,
 * and finally a caller-supplied default. The int and boolean overloads trim and parse each source.
 * A value that does not parse is logged as a warning and treated as absent, so the next source is
 * tried. Each overload logs at info level when neither source produced a usable value.
 * parseBoolean is the shared text-to-boolean mapping that the boolean overload relies on.
 */
package com.torvodor.preferences;

import org.apache.log4j.Logger;

public class PreferenceUtilities {
	private static final Logger itsLogger = Logger.getLogger(PreferenceUtilities.class);

	/**
	 * A system property that is set wins even when it is empty, because only null triggers the
	 * server lookup; the string overload returns the value untrimmed.
	 */
	public static String getFromSystemOrServer(String theSystemProperty, String theServerProperty, String theDefault) {
		String aValue = theDefault;

		// check System first
		String aSystemPropertyValue = System.getProperty(theSystemProperty, null);
		if (aSystemPropertyValue != null) {
			aValue = aSystemPropertyValue;
		}

		// now check server if System is null
		String aServerPropertyValue = null;
		// The server configuration is reached only when the system property is absent, so
		// PreferenceManager is not touched at all when the system property is set.
		if (aSystemPropertyValue == null) {
			aServerPropertyValue = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(theServerProperty, null);
			if (aServerPropertyValue != null) {
				aValue = aServerPropertyValue;
			}
		}

		if (aSystemPropertyValue == null && aServerPropertyValue == null) {
			itsLogger.info("No system property (" + theSystemProperty + ") or server property (" + theServerProperty
					+ ") found, using default (" + theDefault + ").");
		}

		return aValue;
	}

	public static int getFromSystemOrServer(String theSystemProperty, String theServerProperty, int theDefault) {
		int aValue = theDefault;

		// check System first
		String aSystemPropertyValue = System.getProperty(theSystemProperty, null);
		if (aSystemPropertyValue != null) {
			// Example: a system value of " 42 " is trimmed to "42" and yields 42. For "abc" the
			// parse fails, aValue keeps the default, and the null set in the catch sends the
			// lookup on to the server.
			aSystemPropertyValue = aSystemPropertyValue.trim();
			try {
				aValue = Integer.parseInt(aSystemPropertyValue);
			} catch (Exception e) {
				itsLogger.warn("The system property " + theSystemProperty + " has an invalid value of (" + aSystemPropertyValue + ").");
				aSystemPropertyValue = null;
			}
		}

		// now check server if System is null or invalid
		String aServerPropertyValue = null;
		if (aSystemPropertyValue == null) {
			aServerPropertyValue = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(theServerProperty, null);
			if (aServerPropertyValue != null) {
				aServerPropertyValue = aServerPropertyValue.trim();
				try {
					aValue = Integer.parseInt(aServerPropertyValue);
				} catch (Exception e) {
					itsLogger.warn("The server property " + theServerProperty + " has an invalid value of (" + aServerPropertyValue + ").");
					aServerPropertyValue = null;
				}
			}
		}

		// This info message also appears when both values were present but could not be parsed,
		// since each parse failure resets its variable to null.
		if (aSystemPropertyValue == null && aServerPropertyValue == null) {
			itsLogger.info("No system property (" + theSystemProperty + ") or server property (" + theServerProperty
					+ ") found, using default (" + theDefault + ").");
		}

		return aValue;
	}

	public static boolean getFromSystemOrServer(String theSystemProperty, String theServerProperty, boolean theDefault) {
		Boolean aBooleanValue;
		boolean aValue = theDefault;

		// check System first
		String aSystemPropertyValue = System.getProperty(theSystemProperty, null);
		if (aSystemPropertyValue != null) {
			aSystemPropertyValue = aSystemPropertyValue.trim();
			// Trimming here matters because parseBoolean does no trimming of its own; " YES "
			// becomes "YES" and maps to true.
			aBooleanValue = parseBoolean(aSystemPropertyValue);
			if (aBooleanValue == null) {
				itsLogger.warn("The system property " + theSystemProperty + " has an invalid value of (" + aSystemPropertyValue + ").");
				aSystemPropertyValue = null; // trigger check of server property
			} else {
				aValue = aBooleanValue;
			}
		}

		// now check server if System is null or invalid
		String aServerPropertyValue = null;
		if (aSystemPropertyValue == null) {
			aServerPropertyValue = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(theServerProperty, null);
			if (aServerPropertyValue != null) {
				aServerPropertyValue = aServerPropertyValue.trim();
				aBooleanValue = parseBoolean(aServerPropertyValue);
				if (aBooleanValue == null) {
					itsLogger.warn("The server property " + theServerProperty + " has an invalid value of (" + aServerPropertyValue + ").");
					aServerPropertyValue = null;
				} else {
					aValue = aBooleanValue;
				}
			}
		}

		if (aSystemPropertyValue == null && aServerPropertyValue == null) {
			itsLogger.info("No system property (" + theSystemProperty + ") or server property (" + theServerProperty
					+ ") found, using default (" + theDefault + ").");
		}

		return aValue;
	}

	/**
	 * Checking if passed in string has a valid boolean value.
	 * 
	 * @param aBooleanString
	 *            from system or server properties
	 * @return null if cannot map passed in value to a boolean (true or false), else boolean (true or false)
	 */
	public static Boolean parseBoolean(String aBooleanString) {
		Boolean result = null;
		if (aBooleanString != null) {
			// Words match ignoring case but the digits match exactly. So "Yes" gives TRUE and "0"
			// gives FALSE, while "on", "2" or " true" with a leading space give null.
			if (aBooleanString.equalsIgnoreCase("true") || aBooleanString.equalsIgnoreCase("yes") || aBooleanString.equals("1")) {
				result = Boolean.TRUE;
			} else if (aBooleanString.equalsIgnoreCase("false") || aBooleanString.equalsIgnoreCase("no") || aBooleanString.equals("0")) {
				result = Boolean.FALSE;
			}
		}
		return result;
	}
}
