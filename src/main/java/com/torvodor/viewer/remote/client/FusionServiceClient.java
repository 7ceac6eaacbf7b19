/*
 * Thin client over the fusion service proxy that saves, fetches and deletes a registration between
 * a base series and an overlay series, each named by a study and a series UID, and asks for a
 * series' largest rescale slope. Every method skips the remote call when a required UID is null
 * and returns a fixed default instead: false, null or NaN.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

public class FusionServiceClient extends WebServiceProxyClient {

	private final FusionService itsFusionService;

	public FusionServiceClient(final ServerContext theServerContext) {
		super(theServerContext);
		this.itsFusionService = instantiateProxy(FusionService.class, true);
	}
	
	/**
	 * Saves the given series registration through the fusion service if all of its
	 * study and series instance UIDs are set.
	 * @param theSeriesRegistration series registration
	 * @return true if operation was successful
	 */
	public boolean saveSeriesRegistration(SeriesRegistration theSeriesRegistration) {
		boolean aResult = false;
		// A null theSeriesRegistration itself throws NullPointerException here; only null UIDs are
		// turned into false.
		if (theSeriesRegistration.getBaseStudyInstanceUid() != null && 
			theSeriesRegistration.getBaseSeriesInstanceUid() != null &&
			theSeriesRegistration.getOverlayStudyInstanceUid() != null &&
			theSeriesRegistration.getOverlaySeriesInstanceUid() != null) {
			aResult = itsFusionService.saveSeriesRegistration(theSeriesRegistration);
		}
		return aResult;
	}
	
	public SeriesRegistration getSeriesRegistration(String theBaseStudyInstanceUid, String theBaseSeriesInstanceUid, 
			String theOverlayStudyInstanceUid, String theOverlaySeriesInstanceUid) {
		// Null means either a missing UID or that the service returned null.
		SeriesRegistration aResult = null;
		if (theBaseStudyInstanceUid != null && 
				theBaseSeriesInstanceUid != null &&
				theOverlayStudyInstanceUid != null &&
				theOverlaySeriesInstanceUid != null) {
				aResult = itsFusionService.getSeriesRegistration(theBaseStudyInstanceUid, theBaseSeriesInstanceUid, 
						theOverlayStudyInstanceUid, theOverlaySeriesInstanceUid);
		}
		return aResult;
	}
	
	public boolean deleteSeriesRegistration(String theBaseStudyInstanceUid, String theBaseSeriesInstanceUid, 
			String theOverlayStudyInstanceUid, String theOverlaySeriesInstanceUid) {
		// False covers both a missing UID and a failed delete on the service side.
		boolean aResult = false;
		if (theBaseStudyInstanceUid != null && 
				theBaseSeriesInstanceUid != null &&
				theOverlayStudyInstanceUid != null &&
				theOverlaySeriesInstanceUid != null) {
				aResult = itsFusionService.deleteSeriesRegistration(theBaseStudyInstanceUid, theBaseSeriesInstanceUid, 
						theOverlayStudyInstanceUid, theOverlaySeriesInstanceUid);
		}		
		return aResult;
	}

	public double getMaxRescaleSlopeForSeries(String theSeriesInstanceUid) {
		// NaN marks a null UID; callers must test it with Double.isNaN, since NaN equals nothing,
		// not even itself.
		double aResult = Double.NaN;
		if (theSeriesInstanceUid != null) {
			aResult = itsFusionService.getMaxRescaleSlopeForSeries(theSeriesInstanceUid);
		}
		return aResult;
	}
	
}
