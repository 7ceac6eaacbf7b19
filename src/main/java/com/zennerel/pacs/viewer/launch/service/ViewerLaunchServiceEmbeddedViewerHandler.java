/*
 * Serves embedded-viewer requests in one of two ways, chosen by the redirectedByServer query
 * parameter. A request marked as redirected starts the viewer through the ViewerLaunchService. Any
 * other request is forwarded to the server URL named in its parameters, and only the server's
 * response code is passed back. The two steps are protected methods, so a subclass can add work
 * such as decrypting parameters before the viewer starts; any exception is reported to the client
 * as an error message, and the exchange is always closed.
 */
package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.StringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

public class ViewerLaunchServiceEmbeddedViewerHandler implements HttpHandler
{
	private static final Logger itsLogger =
		Logger.getLogger(ViewerLaunchServiceEmbeddedViewerHandler.class);

	private static final String QUERY_REDIRECT_PARAMETER_NAME =
		"redirectedByServer";

	private ViewerLaunchService itsService;

	public ViewerLaunchServiceEmbeddedViewerHandler(
		final ViewerLaunchService service)
	{
		itsService = service;
	}

	@Override
	public void handle(HttpExchange exchg) throws IOException
	{
		Map<String, String> parameters = null;
		try
		{
			URI uri = exchg.getRequestURI();
			itsLogger.info("HttpExchange from: " + uri.toString());

			parameters = ViewerLaunchServiceUtils.parseParameters(uri);
			String redirectValue = parameters.get(QUERY_REDIRECT_PARAMETER_NAME);

			// The value is compared case-insensitively, so TRUE or True also count; a missing or
			// different value takes the local path.
			if (redirectValue != null
				&& "true".equals(redirectValue.toLowerCase()))
				handleRedirectedRequest(exchg, parameters);
			else
				handleLocalRequest(exchg, parameters);
		}
		catch (Exception e)
		{
			itsLogger.error("Failed to handle request:", e);
			ViewerLaunchServiceUtils.sendResponseMessage(
				ViewerLaunchServiceUtils.getServerURL(parameters),
				true,
				e.getMessage(),
				exchg);
		}
		finally
		{
			exchg.close();
		}
	}

	protected void handleRedirectedRequest(
		final HttpExchange exchg,
		final Map<String, String> parameters) throws ViewerLaunchServiceException
	{
		itsService.startViewer(parameters, exchg);
	}

	/**
	 * Forwards the request to the server and relays only the response status; the server URL
	 * parameter is required.
	 */
	protected void handleLocalRequest(
		final HttpExchange exchg,
		final Map<String, String> parameters) throws ViewerLaunchServiceException
	{
		String serverURL = ViewerLaunchServiceUtils.getServerURL(parameters);

		if (StringUtils.isNullOrEmpty(serverURL))
		{
			String msg = "Server url parameter is not set";
			itsLogger.error(msg);
			throw new ViewerLaunchServiceException(msg);
		}

		// The request path and query are appended as they are, so the server receives the same
		// path and query this handler received.
		serverURL += exchg.getRequestURI().toString();
		ViewerLaunchServiceUtils.HttpResponseContent content = null;
		try
		{
			content = ViewerLaunchServiceUtils.sendRequest(new URL(serverURL));
		}
		catch (MalformedURLException e)
		{
			String msg = "Invalid server url: " + serverURL;
			itsLogger.error(msg);
			throw new ViewerLaunchServiceException(msg);
		}

		try
		{
			// When sendRequest yields no content, no headers are sent here, and handle still
			// closes the exchange.
			if (content != null)
				exchg.sendResponseHeaders(content.getResponseCode(), 0);
		}
		catch (IOException e)
		{
			// A failure to answer the client is only logged, because the forwarded request has
			// already been made.
			itsLogger.error("Failed to send response to the client: ", e);
		}
	}
}
