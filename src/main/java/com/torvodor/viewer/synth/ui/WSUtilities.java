package com.torvodor.viewer.synth.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.torvodor.viewer.remote.client.ProviderWS;

/**
 * Helpers for the web-service beans shown in the user interface.
 */
public final class WSUtilities {

	/** The names under which a provider's phone numbers are kept. */
	public enum PhoneType {
		Phone, Fax, CountryCode
	}

	private WSUtilities() {
	}

	/**
	 * @return the provider's phone numbers by name, e.g. "Phone" and "Fax" (see {@link PhoneType});
	 *         empty for a null provider
	 */
	public static Map<String, String> getPhones(ProviderWS theProvider) {
		Map<String, String> aPhones = new HashMap<String, String>();
		if (theProvider != null) {
			List<String> aNames = theProvider.getPhoneNames();
			List<String> aNumbers = theProvider.getPhoneNumbers();
			for (int anIndex = 0; anIndex < Math.min(aNames.size(), aNumbers.size()); anIndex++) {
				aPhones.put(aNames.get(anIndex), aNumbers.get(anIndex));
			}
		}
		return aPhones;
	}
}
