package com.torvodor.viewer.customtag;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.torvodor.viewer.util.WebServiceClientCache;

/**
 * Holds the display names that the server configures for the study custom tags, keyed
 * CustomTag1, CustomTag2, ... in numbering order.
 */
public class CustomTagConfigurationManager {

	private static final CustomTagConfigurationManager itsInstance = new CustomTagConfigurationManager();

	private volatile Map<String, String> itsCustomTagDisplayNames = Collections.emptyMap();

	private CustomTagConfigurationManager() {
	}

	public static CustomTagConfigurationManager getInstance() {
		return itsInstance;
	}

	/** Loads the display names from the server; they replace those loaded before. */
	public void initializeCustomTagValues(String theServerURL) {
		Map<String, String> aNames = WebServiceClientCache.getInstance().getCustomTagIntegrationServiceClient(theServerURL)
				.getCustomTagConfigValues();
		itsCustomTagDisplayNames = Collections.unmodifiableMap(new LinkedHashMap<String, String>(aNames));
	}

	/** @return the display names by custom tag key; empty until loaded */
	public Map<String, String> getCustomTagDisplayName() {
		return itsCustomTagDisplayNames;
	}

	/**
	 * @param theColumnGetter the getter a custom tag column reads, such as "getCustomTag3"
	 * @return the custom tag's display name, or the key itself ("CustomTag3") when none is loaded
	 */
	public String retrieveDisplayNameForCustomTagColumn(String theColumnGetter) {
		String aKey = theColumnGetter.startsWith("get") ? theColumnGetter.substring(3) : theColumnGetter;
		String aName = itsCustomTagDisplayNames.get(aKey);
		return aName != null ? aName : aKey;
	}
}
