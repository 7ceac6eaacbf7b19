package com.torvodor.renderer.presentation;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.remote.client.ServerConfigurationServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.fovia.hdrcsrv.COLORED_POINT;
import com.zennerel.xstream.PacsXStream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Colour Mapping manager that will contain a list of colour maps and allow the
 * creation of render ranges from a selected colour mapping.
 */
public class ColourMapManager 
{
	private static Logger itsLogger = Logger.getLogger(ColourMapManager.class);

	/**
	 * Colour mapping properties contained within a properties file, maps set against mapname.
	 */
	private Map<String,ColourMap> itsMapsByName  = new HashMap<String,ColourMap>();

	/**
	 * The server URL
	 */
	private String itsServerURL = null;

	/**
	 * Colour map for Hot Iron
	 */
	public static final String HOT_IRON_MAP_NAME = "Hot Iron";

	/**
	 * Colour map for Reverse greyscale
	 */
	public static final String REVERSE_GREYSCALE_MAP_NAME = "Reverse Greyscale";

	/**
	 * No Colour Map to be selected
	 */
	public static final String NO_COLOUR_MAP = "None";

	/**
	 * Singleton instance
	 */
	private static ColourMapManager itsInstance = null;

	/**
	 * Singleton instance
	 */
	public static synchronized ColourMapManager getInstance()
	{
		// Created lazily under the class lock; the first call loads the maps from the server.
		if( itsInstance == null ) {
			itsInstance = new ColourMapManager();
		}
		return itsInstance;
	}	

	/**
	 * Colour Mapping manager constructor
	 * 
	 */
	private ColourMapManager() {
		PreferenceManager aPrefMgr = PreferenceManager.getInstance();
		itsServerURL = aPrefMgr.getServerURL();
		initialize();
	}

	/**
	 * Loads ColourMap.properties from the server as XStream XML holding a Properties object; each
	 * key is a map name and each value a colour token string. Any failure is only logged. A
	 * failure before the new map is created keeps the earlier maps, which are empty on the first
	 * load. A failure while parsing keeps the maps parsed so far.
	 */
	private void initialize() {
		try {
			ServerConfigurationServiceClient aClient = WebServiceClientCache.getInstance().getServerConfigurationServiceClient(itsServerURL);
			String aColourMapXml = aClient.getServerPropertyFile("ColourMap.properties");
			PacsXStream aXStream = new PacsXStream();
			Properties aColourMapProperties = (Properties) aXStream.fromXML(aColourMapXml);
			aXStream = null;
			// Create individual CM from the property.
			itsMapsByName = new HashMap<String,ColourMap>(aColourMapProperties.size());
			Set<String> aMapNameSet = aColourMapProperties.stringPropertyNames();
			// stringPropertyNames skips entries whose key or value is not a String.
			for (String aKey : aMapNameSet) {
				String aMapValues = aColourMapProperties.getProperty(aKey);
				ColourMap aMap = new ColourMap(aKey,convertStringToCOLORED_POINTS(aMapValues));
				itsMapsByName.put(aKey,aMap);
			}

		} catch (Exception e) {
			itsLogger.error("Initialization failed. " + itsServerURL, e);
		}

	}
	
	/**
	 * Get colour maps.
	 * 
	 * @return Colour maps
	 */
	public Map<String,ColourMap> getColorMaps()
	{
		checkForServerURLChange();
		// A later reload replaces itsMapsByName, so a view taken earlier keeps the old maps.
		return Collections.unmodifiableMap(itsMapsByName);
	}
	
	/**
	 * Get colour map names
	 * 
	 * @return colour map names
	 */
	public String[] getColorMapNames()
	{
		checkForServerURLChange();
		return itsMapsByName.keySet().toArray(new String[itsMapsByName.size()]);
	}

	/**
	 * Get colour map by name
	 * 
	 * @param theMapName map name
	 * @return colour map
	 */
	public ColourMap getColorMap(String theMapName)
	{
		checkForServerURLChange();
		// Returns null when no map has this name.
		return itsMapsByName.get(theMapName);
	}

	/**
	 * Convert a string of converted hexvalues to an array of COLORED_POINTS 
	 * 
	 * @param theColorMapValues Colour map values
	 * @return array of COLORED_POINTs
	 */
	private static COLORED_POINT[] convertStringToCOLORED_POINTS(String theColorMapValues) {
		String[] aTokens = null;
		String delims = "#|\n";
		// Tokens are split on '#' or newline, and each must hold at least six hex digits; only the
		// first six are used. For "FF8000", the string "0080FF" is parsed, giving c = 0x0080FF,
		// which getMapColors reads back as red 255, green 128.
		aTokens = theColorMapValues.split(delims);
        COLORED_POINT[] aPnt = new COLORED_POINT[aTokens.length];	
		for (int arrIdx = 0; arrIdx < aTokens.length;arrIdx++)
		{	
			COLORED_POINT aCOLORED_POINT = new COLORED_POINT();
			aCOLORED_POINT.y = 4095;
			// Tokens are RRGGBB; the colour value is stored as BBGGRR.
			String aColor = aTokens[arrIdx].substring(4,6)+aTokens[arrIdx].substring(2,4)+aTokens[arrIdx].substring(0,2);
			aCOLORED_POINT.c = Integer.parseInt(aColor,16);
			aPnt[arrIdx] = aCOLORED_POINT;
		}
		return aPnt;
	}
	
	/**
	 * Every getter calls this, so a changed server URL, compared ignoring case, reloads the maps
	 * on the next read. A null URL is logged and the current maps stay.
	 */
	private void checkForServerURLChange() {
		PreferenceManager aPrefMgr = PreferenceManager.getInstance();
		String aServerURL = aPrefMgr.getServerURL();
		if (aServerURL == null) {
			itsLogger.error("Server URL is null.");
		} else if (!aServerURL.equalsIgnoreCase(itsServerURL)) {
			itsServerURL = aServerURL;
			initialize();
		}
	}

}
