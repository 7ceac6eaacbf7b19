/*
 * Holds build identification strings in public, non-final static fields.
 */
package com.torvodor.util;

public class Version
{
	public static String LABEL = "8.1.4.26";
	public static String URL = "";
	public static String DATE_TIME = "202011100357";
	public static String STARBASE_LABEL = "PRODUCTION";
}
