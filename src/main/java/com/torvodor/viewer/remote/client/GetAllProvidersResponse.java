/*
 * Carries the ProviderWS list answering getAllProviders, with one "return" element per provider.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * A list of all {@link ProviderWS} objects.
 * <P>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllProvidersResponse", propOrder = { "_return" })
public class GetAllProvidersResponse {

	@XmlElement(name = "return")
	protected List<ProviderWS> _return;

	public List<ProviderWS> getReturn() {
		// Lazy creation keeps the result non-null, and the returned reference is the stored field,
		// so edits are kept.
		if (_return == null) {
			_return = new ArrayList<ProviderWS>();
		}
		return this._return;
	}

}
