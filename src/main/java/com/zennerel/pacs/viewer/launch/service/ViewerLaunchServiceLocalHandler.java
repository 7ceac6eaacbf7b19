/*
 * Serves local launch requests on the JDK HTTP server: the URI query becomes a parameter map,
 * marked launchedFromLocalApp and passed with the exchange to the service's startViewer. Any
 * failure is logged and answered through sendResponseMessage with the exception message.
 */
package com.zennerel.pacs.viewer.launch.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * URL Handler class base on Java HttpServer. Parameters are in the query string of URL.
 *
 */
public class ViewerLaunchServiceLocalHandler implements HttpHandler {
	
	private static final Logger itsLogger = Logger.getLogger(ViewerLaunchServiceLocalHandler.class);
	
	private final ViewerLaunchService itsService;
	
	public ViewerLaunchServiceLocalHandler(ViewerLaunchService service) {
		itsService = service;
	}

	@Override
	public void handle(HttpExchange exchg) throws IOException {
		// Get request info and parameters.
		Map<String, String> parameters = null;
		try {
			URI uri = exchg.getRequestURI();			
			itsLogger.info("HttpExchange from: " + uri.toString());
			parameters = ViewerLaunchServiceUtils.parseParameters(uri);
			// ViewerLaunchServiceHelper.start checks this key to send the map to launchServer
			// instead of the close, cache or launch actions.
			parameters.put("launchedFromLocalApp", String.valueOf(true));	
			itsService.startViewer(parameters,exchg);								
		} catch (Exception e) {
			itsLogger.error("Failed to handle request:", e);
			ViewerLaunchServiceUtils.sendResponseMessage(null, true, e.getMessage(), exchg);
		}finally{
			// Closing in finally ends the exchange on both the success and the error path.
			exchg.close();
		}
	}

}
