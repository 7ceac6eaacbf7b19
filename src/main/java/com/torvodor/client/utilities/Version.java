/*
 * Exposes build identification as constant strings on an interface, read directly without any
 * instance.
 */
package com.torvodor.client.utilities;

/**
 * Build version information.
 */
public interface Version
{
	public static final String LABEL = "8.1.4.26";
	public static final String URL = "";
	public static final String DATE_TIME = "202011100357";
	public static final String STARBASE_LABEL = "PRODUCTION";
}
