/*
 * Holds build identification constants and the parts for building a device identifier string: a
 * product code plus bracketed prefixes for the identifier, batch number and manufacturing date.
 */
package com.torvodor.client.utilities;

public class UDIVersion
{
	/**
	 * Unlike DATE, these fields are not final, so any code can reassign them at runtime.
	 */
	public static String LABEL  = "8.1.3";
	public static String URL    = "";
	public static final String DATE     = "20200731";
	public static final String STARBASE_LABEL = "PRODUCTION";
	
	public static String UDI_VERSION_NON_ORTHO     = "00842000100805";
	public static String UDI_VERSION_ORTHO     = "00842000100805";
	public static String DI_DELIMITER    = "(01)";
	public static String BATCH_NUMBER_DELIMITER    = "(10)";
	public static String MANUFACTURING_DATE_DELIMITER    = "(11)";
	public static String UDI_PART_NUMBER     = "30-001778-00";
}
