package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Interface to the web services for series registration.
 * <P>
 * 
 */
@WebService(name = "FusionService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({ ObjectFactory.class })
public interface FusionService {

	/**
	 * 
	 * Get the maximum rescale slope for the series identified by this series instance UID.
	 * 
	 * @param seriesInstanceUid
	 *            The seriesInstanceUID of the series.
	 * @return The maximum rescale slope.
	 */
	@RequestWrapper(localName = "getMaxRescaleSlopeForSeries", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetMaxRescaleSlopeForSeries")
	@WebMethod
	@WebResult(targetNamespace = "")
	@ResponseWrapper(localName = "getMaxRescaleSlopeForSeriesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetMaxRescaleSlopeForSeriesResponse")
	public double getMaxRescaleSlopeForSeries(
			@WebParam(name = "arg0", targetNamespace = "") String seriesInstanceUid);

	/**
	 * 
	 * Retrieve the series registration for the given base and overlay series.
	 * 
	 * @param theBaseStudyInstanceUid
	 *            The study instance UID of the base series.
	 * @param theBaseSeriesInstanceUid
	 *            The series instance UID of the base series.
	 * @param theOverlayStudyInstanceUid
	 *            The study instance UID of the overlay series.
	 * @param theOverlaySeriesInstanceUid
	 *            The series instance UID of the overlay series.
	 * @return The encapsulated object having the registration data.
	 */
	@RequestWrapper(localName = "getSeriesRegistration", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSeriesRegistration")
	@WebMethod
	@WebResult(targetNamespace = "")
	@ResponseWrapper(localName = "getSeriesRegistrationResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSeriesRegistrationResponse")
	public SeriesRegistration getSeriesRegistration(
			@WebParam(name = "theBaseStudyInstanceUid", targetNamespace = "") String theBaseStudyInstanceUid,
			@WebParam(name = "theBaseSeriesInstanceUid", targetNamespace = "") String theBaseSeriesInstanceUid,
			@WebParam(name = "theOverlayStudyInstanceUid", targetNamespace = "") String theOverlayStudyInstanceUid,
			@WebParam(name = "theOverlaySeriesInstanceUid", targetNamespace = "") String theOverlaySeriesInstanceUid);

	/**
	 * 
	 * Delete the series registration for the given base and overlay series.
	 * 
	 * @param theBaseStudyInstanceUid
	 *            The study instance UID of the base series.
	 * @param theBaseSeriesInstanceUid
	 *            The series instance UID of the base series.
	 * @param theOverlayStudyInstanceUid
	 *            The study instance UID of the overlay series.
	 * @param theOverlaySeriesInstanceUid
	 *            The series instance UID of the overlay series.
	 * @return The result reported by the service.
	 */
	@RequestWrapper(localName = "deleteSeriesRegistration", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteSeriesRegistration")
	@WebMethod
	@WebResult(targetNamespace = "")
	@ResponseWrapper(localName = "deleteSeriesRegistrationResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteSeriesRegistrationResponse")
	public boolean deleteSeriesRegistration(
			@WebParam(name = "theBaseStudyInstanceUid", targetNamespace = "") String theBaseStudyInstanceUid,
			@WebParam(name = "theBaseSeriesInstanceUid", targetNamespace = "") String theBaseSeriesInstanceUid,
			@WebParam(name = "theOverlayStudyInstanceUid", targetNamespace = "") String theOverlayStudyInstanceUid,
			@WebParam(name = "theOverlaySeriesInstanceUid", targetNamespace = "") String theOverlaySeriesInstanceUid);

	/**
	 * Saves the {@link SeriesRegistration}.
	 * 
	 * @param seriesRegistration
	 *            The transform data for mapping the overlay series into the base series frame.
	 * @return The result reported by the service.
	 */
	@RequestWrapper(localName = "saveSeriesRegistration", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveSeriesRegistration")
	@WebMethod
	@WebResult(targetNamespace = "")
	@ResponseWrapper(localName = "saveSeriesRegistrationResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveSeriesRegistrationResponse")
	public boolean saveSeriesRegistration(
			@WebParam(name = "arg0", targetNamespace = "") SeriesRegistration seriesRegistration);
}
