/*
 * Handles register and unregister calls that per-session services send to the master. A sessionId
 * with a port registers or replaces that session's port, a sessionId without one unregisters it,
 * and a missing sessionId gets HTTP 400.
 */
package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.StringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import org.apache.log4j.Logger;

public class ViewerLaunchServiceRegistrationHandler implements HttpHandler {
	private final static Logger itsLogger = Logger.getLogger(ViewerLaunchServiceRegistrationHandler.class);
	
	private final ViewerLaunchServiceMaster itsService;
	
    public ViewerLaunchServiceRegistrationHandler(ViewerLaunchServiceMaster service) {
        itsService = service;
    }
    
	@Override
	public void handle(HttpExchange exchg) throws IOException {
		// Get request info and parameters.
		Map<String, String> parameters = null;
		try {
			URI uri = exchg.getRequestURI();
			if (itsLogger.isDebugEnabled()){
				itsLogger.debug("HttpExchange from: " + uri.toString());	
			}
			parameters = ViewerLaunchServiceUtils.parseParameters(uri);
			String sessionId = parameters.get("sessionId");
			String port = parameters.get("port");
			if (!StringUtils.isNullOrEmpty(sessionId)){
				// Without a port the service is unregistered.
				if (StringUtils.isNullOrEmpty(port)){
					// A non-numeric sessionId or port throws here; the catch below answers with
					// the exception message through sendResponseMessage.
					itsService.unRegisterService(Long.valueOf(sessionId));
				}
				else{
					itsService.registerService(Long.valueOf(sessionId), Integer.valueOf(port));
				}
				// A length of 0 tells HttpServer the body is chunked; closing the exchange in
				// finally ends it with no body.
				exchg.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			}
			else{
				itsLogger.warn("No session id in the uri: " + uri.toString());
				exchg.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, 0);
			}
		} catch (Exception e) {
			itsLogger.error("Failed to handle request:", e);
			ViewerLaunchServiceUtils.sendResponseMessage(null, true, e.getMessage(), exchg);
		} finally{
			exchg.close();
		}
	}

}
