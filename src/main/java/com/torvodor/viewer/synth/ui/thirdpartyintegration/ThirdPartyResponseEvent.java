package com.torvodor.viewer.synth.ui.thirdpartyintegration;

/**
 * Plain holder for one viewer response and its third party main and sub responses. All fields
 * start null and setters accept any value.
 */
public class ThirdPartyResponseEvent {

	private String itsViewerResponse;
	private String itsThirdPartyMainResponse;
	private String itsThirdPartySubResponse;

	/**
	 * @return the viewerResponse
	 */
	public String getViewerResponse() {
		return itsViewerResponse;
	}

	/**
	 * @param theViewerResponse
	 *            the viewerResponse to set
	 */
	public void setViewerResponse(String theViewerResponse) {
		this.itsViewerResponse = theViewerResponse;
	}

	/**
	 * @return the thirdPartyMainResponse
	 */
	public String getThirdPartyMainResponse() {
		return itsThirdPartyMainResponse;
	}

	/**
	 * @param theThirdPartyMainResponse
	 *            the thirdPartyMainResponse to set
	 */
	public void setThirdPartyMainResponse(String theThirdPartyMainResponse) {
		this.itsThirdPartyMainResponse = theThirdPartyMainResponse;
	}

	/**
	 * @return the thirdPartySubResponse
	 */
	public String getThirdPartySubResponse() {
		return itsThirdPartySubResponse;
	}

	/**
	 * @param theThirdPartySubResponse
	 *            the thirdPartySubResponse to set
	 */
	public void setThirdPartySubResponse(String theThirdPartySubResponse) {
		this.itsThirdPartySubResponse = theThirdPartySubResponse;
	}

}
