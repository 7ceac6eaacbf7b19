/*
 * Handles a launch request that reached the shared service by finding which user session owns the
 * calling connection. It asks the master service for the port of that session's own launch service
 * and answers with a temporary redirect to the same path and query on the loopback address at that
 * port. Each failure along the way becomes a ViewerLaunchServiceException, which the catch block
 * turns into an error message response, and the exchange is closed in all cases.
 */
package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.TORVODOREnv;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Finds the Windows user session of the connecting client and redirects the
 * request to the viewer launch service running in that user's session.
 */
public class ViewerLaunchServiceDispatchHandler implements HttpHandler
{
	private static final Logger itsLogger = Logger
	.getLogger(ViewerLaunchServiceDispatchHandler.class);

	private final ViewerLaunchServiceMaster itsService;

	public ViewerLaunchServiceDispatchHandler(
		final ViewerLaunchServiceMaster service)
	{
		itsService = service;
	}

	@Override
	final public void handle(HttpExchange exchg)
	{
		Map<String,String> parameters = null;
		try
		{
			URI uri = exchg.getRequestURI();
			itsLogger.info("HttpExchange from: " + uri.toString());

			parameters = ViewerLaunchServiceUtils.parseParameters(uri);

			// A negative remote port cannot identify a connection, so the session lookup is not
			// attempted.
			int remotePort = exchg.getRemoteAddress().getPort();
			if (remotePort < 0)
				throw new ViewerLaunchServiceException(String.format(
					"%d is not a valid port.", remotePort));
			
			// The session is found from the two ports of this TCP connection, the client's port
			// and this server's listening port; a negative result means no session matched.
			long remoteUserSessionId = TORVODOREnv.getSessionIDByConnection(remotePort, exchg
					.getLocalAddress().getPort());
			if (remoteUserSessionId < 0)
				throw new ViewerLaunchServiceException(String.format(
					"Could not get windows user session id for port %d.",
					remotePort));

			int remoteServicePort =
				itsService.getServicePort(remoteUserSessionId, 30);
			itsLogger.info("Current session: "
				+ itsService.getSessionId()
				+ "; Remote session: "
				+ remoteUserSessionId
				+ "; RemoteClientPort: "
				+ remotePort
				+ "; RemoteViewerLaunchServicePort: "
				+ remoteServicePort);
			// A result of -1 from getServicePort means no launch service is known for that
			// session.
			if (remoteServicePort == -1)
				throw new ViewerLaunchServiceException(
					"The viewer launch service for the current user is not running. please start it.");

			Headers responseHeaders = exchg.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/plain; charset=UTF-8");
			String redirectUrl = "http://"
				+ ViewerLaunchService.getLoopback()
				+ ":"
				+ remoteServicePort
				+ uri.toString();
			itsLogger.info("Redirect to: " + redirectUrl);
			responseHeaders.set("Location", redirectUrl);

			// A response length of 0 tells the HttpServer to use chunked encoding; no body is
			// written, and closing the exchange in finally ends the response.
			exchg.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, 0);
		}
		catch (Exception e)
		{
			// parameters is still null here when the failure happened before or during parsing.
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
}
