/*
 * Handles each launch request: it parses the query parameters from the request URI, requires a
 * server URL, and checks credentials against that server. On success it adds the login name and
 * cookie to the parameters, then passes them and the exchange to the service to start the viewer.
 * Exceptions are logged and reported through sendResponseMessage, and the exchange is closed in
 * the finally block.
 */
package com.zennerel.pacs.viewer.launch.service;

import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The HTTP request handler for Viewer Launch Service.
 * 
 */
public class ViewerLaunchServiceServerHandler implements HttpHandler
{
    /** The logger for this class. */
    private static final Logger itsLogger = Logger.getLogger(ViewerLaunchServiceServerHandler.class);

    /** The service instance. */
    private final ViewerLaunchService itsService;

    /**
     * The Constructor.
     * @param service The Viewer Launch service to handle the launch.
     */
    public ViewerLaunchServiceServerHandler(ViewerLaunchService service)
    {
        itsService = service;
    }

    /** {@inheritDoc} */
    @Override
    public void handle(HttpExchange exchg) throws IOException
    {
        // Declared outside the try so the catch block can still read the server URL; it stays null
        // if parsing fails, and the error is then answered locally.
        Map<String, String> parameters = null;

        try
        {            
            URI uri = exchg.getRequestURI();

            itsLogger.info("HttpExchange from: " + uri.toString());

            parameters = ViewerLaunchServiceUtils.parseParameters(uri);
            String serverUrl = ViewerLaunchServiceUtils.getServerURL(parameters);
            if (StringUtils.isNullOrEmpty(serverUrl)) {
            	String msg = "The server URL is empty.";
            	itsLogger.error(msg);
            	throw new ViewerLaunchServiceException(msg);
            }
            
    		// A malformed server URL throws here and is reported through the catch block.
    		URL url = new URL(serverUrl);
            boolean result = false;
            // Loops only while handleAuthenticationException returns true for the failure; any
            // other IOException ends the loop with result still false.
            while (true) {
            	try {
                    result = AuthenticationUtils.verifyCredentialsWithWindowsConfidential(url);
                    break;
                }
                catch(IOException ex)
                {
                	itsLogger.error("Failed to get response code: ", ex);
                    if (!AuthenticationAwareUrlStreamHandlerFactory.handleAuthenticationException(ex, url.getHost()))
                        break;
                }
            }
            
    		// When verification fails, the viewer is still started, but without login and cookie
    		// parameters.
    		if (result) {
    			parameters.put("LoginID", AuthenticationUtils.getAuthenticatedUserName(serverUrl));
    			parameters.put("TorvodorUserId", AuthenticationUtils.getCookie(url));            			
    		}

            itsService.startViewer(parameters, exchg);
        }
        catch (Exception ex)
        {
            itsLogger.error("Failed to handle request:", ex);
            ViewerLaunchServiceUtils.sendResponseMessage(ViewerLaunchServiceUtils.getServerURL(parameters), true, ex.getMessage(), exchg);
        }
        finally
        {
            // Runs even after sendResponseMessage has already closed the exchange in the error
            // path.
            exchg.close();
        }
    }
}
