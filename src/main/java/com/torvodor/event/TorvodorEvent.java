/*
 * Builds one audit event and posts it to the server's event servlet. The constructor fills the
 * fields every event shares. Each log method then adds the fields for its kind of event, and all
 * of them send through logByURL to the server root URL. logByURL serializes the whole event with
 * MPSerializer and posts it to the servlet path with a logger=DatabaseLogger query. The event
 * object is kept between calls, so calling more than one log method on the same instance sends
 * fields left over from the earlier calls.
 */
package com.torvodor.event;

import com.torvodor.client.utilities.HttpMessage;
import com.torvodor.util.MPSerializer;
import com.torvodor.viewer.service.ViewerApplication;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class TorvodorEvent {
	private static final String EVENT_SERVLET_NAME = "servlet/com.torvodor.event.EventServlet";
    
	static final Logger logger = Logger.getLogger(TorvodorEvent.class);

	public static final String STUDY_EVENT_LEVEL = "Study";
	
	/**
	 * The single record every log method writes into and logByURL serializes whole; nothing clears
	 * it between sends.
	 */
	private Event event = new Event();
	
	public TorvodorEvent(Integer eventTypeID, 
						String eventName,
						String queueEventName,
						String eventLevel,
						String source,
						String userID,
						String clientIP,
						String requesterIP)
	{
		event.eventTypeID = eventTypeID;
		event.eventName = eventName;
		event.queueEventName = queueEventName;
		event.eventLevel = eventLevel;
		event.eventSource = source;
		event.userID = userID;
		event.clientIP = clientIP;
		event.requesterIP = requesterIP;
		// The target is read from the server root URL at construction, so a later change of that
		// root is not seen by this instance.
		event.targetAETitle = ViewerApplication.getServerRootURL();
	}
	
	public void logCachingStudyFinishedEvent(
				TorvodorEventData theEventData,
				int processTime,
				double networkSpeed,
				int numImagesFromPrimaryServer,
				Integer numImagesFromAlternateServer,
				boolean autoCachingFlag,
				String serverHostNameOrIP)
	{
		event.eventData = theEventData;
		
		// A negative time is clamped to 0. elapsedSeconds uses integer division, so 2500 gives 2
		// and 999 gives 0.
		if (processTime < 0)
			processTime = 0;
		event.processTime = processTime;
		event.elapsedSeconds = processTime/1000;
		
		event.networkSpeed = networkSpeed;
		event.numStudyImages = numImagesFromPrimaryServer;
		event.accessType = "RTWLCache";
		event.studyStatus = "NO_ERROR";
		event.sourceAEIP = serverHostNameOrIP;
		event.sourceAETitle = serverHostNameOrIP;
		
		logByURL(ViewerApplication.getServerRootURL());
	}
	
	public void logCDBurnEvent(
			TorvodorEventData theEventData,
			String message)
	{
		event.eventData = theEventData;
		event.errorMessage = message;
		
		// The post runs on a new thread, so the caller neither waits for it nor sees whether it
		// succeeded.
		logByBackGroundThread(ViewerApplication.getServerRootURL());
		
	}
	
	public void logNonDicomViewerPrintEvent(
			TorvodorEventData theEventData,
			int theNumStudySeries,
			int theNumStudyImages,
			String message)
	{
		event.eventData = theEventData;
		event.numStudySeries = theNumStudySeries;
		event.numStudyImages = theNumStudyImages;
		event.errorMessage = message;
		
		logByURL(ViewerApplication.getServerRootURL());
	}
	
	public void logQCEvent(
				TorvodorEventData theEventData,
				int theNumStudySeries,
				int theNumStudyImages,
				String requestedChange,
				String extendedLog,
				String sessionID,
				String userComments,
				String errorMessage)
	{
		event.eventData = theEventData;
		event.numStudySeries = theNumStudySeries;
		event.numStudyImages = theNumStudyImages;
		// A value longer than 253 characters becomes its first 250 plus "...", exactly 253 in all.
		// For example, 300 characters become 253, while a 253-character value is kept as is.
		if (requestedChange != null && requestedChange.length() > 253)
			event.requestedChange = requestedChange.substring(0, 250) + "...";
		else
			event.requestedChange = requestedChange;
		event.extLog = extendedLog;
		event.sessionID = sessionID;
		event.userComments = userComments;
		event.errorMessage = errorMessage;
			
		logByURL(ViewerApplication.getServerRootURL());
	}
	
	public void logQCOperationEvent(
			TorvodorEventData theEventData,
			int theNumStudySeries,
			int theNumStudyImages,
			String requestedChange,
			String extendedLog,
			String sessionID,
			String errorMessage)
{
		event.eventData = theEventData;
		event.numStudySeries = theNumStudySeries;
		event.numStudyImages = theNumStudyImages;
		// Same 253-character cap as in logQCEvent.
		if (requestedChange != null && requestedChange.length() > 253)
			event.requestedChange = requestedChange.substring(0, 250) + "...";
		else
			event.requestedChange = requestedChange;
		event.extLog = extendedLog;
		event.sessionID = sessionID;
		event.errorMessage = errorMessage;
		logByURL(ViewerApplication.getServerRootURL());
}	
	public void logTerareconEvent(TorvodorEventData theEventData)
	{
		event.eventData = theEventData;

		logByURL(ViewerApplication.getServerRootURL());
	}
	
	public void logByBackGroundThread(String theURL) {
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The event field is read when the thread runs, so changes made to this instance
				// before then are included in the post.
				logByURL(theURL);
			}
		};
		(new Thread(runnable)).start();
	}
	
	/**
	 * Send the event to the database logger and obtain the process result back.
     * @param theURL the root URL for the remote server
     * @return true if successful and false otherwise
     */
	public boolean logByURL(final String theURL)
	{
		boolean aStatus = false;

		try
		{
			String strEventServletURL = theURL;
			if(strEventServletURL.endsWith("/")) 
			{
				// Trim the last '/' character before appending to the EVENT_SERVLET_NAME string.
				strEventServletURL = strEventServletURL.substring(0, strEventServletURL.length() - 1);  
			}
			
			HttpMessage.HTTPReturn result = null;
            URL aURL = new URL(getEventServletURL(strEventServletURL));           
            String encodedRequest = MPSerializer.serialize(event);
            result = HttpMessage.sendPost(aURL, encodedRequest);
            
            if (result != null) {
            	// If the logging job is successful, servlet returns the string "true".
            	String response = result.getData();
            	// Only the body "true" counts as success, ignoring case and surrounding
            	// whitespace; any other body or no result gives false.
            	if (response != null && "true".equalsIgnoreCase(response.trim()))
            		aStatus = true;
            }
		}
		catch(Exception theException)
		{
			// Any failure, including a null theURL failing at endsWith or a malformed URL, is
			// logged with the event name and reported as false.
			logger.error("Error occurred while logging the event: "+event.eventName, theException);
			aStatus = false;
		}

		return aStatus;
	}
	
	  private String getEventServletURL(final String theBaseUrl) throws Exception
	  {
		  StringBuilder stringBuilder = new StringBuilder();

		  stringBuilder.append(theBaseUrl);

		  if (!theBaseUrl.endsWith("/")) 
		  {
			  stringBuilder.append("/");
		  }

		  stringBuilder.append(EVENT_SERVLET_NAME);
		  stringBuilder.append("?");
		  stringBuilder.append("logger=");
		  // The query value is URL-encoded as UTF-8.
		  stringBuilder.append(encode("DatabaseLogger"));
		  
		  return stringBuilder.toString();
	  }
	  
	  private static String encode(final String value)
	  {
		  try
		  {
			  return URLEncoder.encode(value, "UTF-8");
		  }
		  catch (UnsupportedEncodingException e) { logger.error(e); }
		  // Reached only when UTF-8 encoding throws, in which case the query value becomes the
		  // text "null".
		  return null;
	  }
}
