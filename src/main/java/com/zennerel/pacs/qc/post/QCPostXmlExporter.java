/*
 * Compresses a QC modifications XML string with GZIP and posts it through a QCOperationClient,
 * tagged with the plugin, session and trial ids from the QCParams singleton. It then turns the
 * outcome into a message for the user. exportXmlToCims must run first on each call, because it
 * stores the client for the given server URL in the static field that sendPost reads.
 */
package com.zennerel.pacs.qc.post;

import com.torvodor.viewer.remote.client.QCOperationClient;
import com.torvodor.viewer.remote.client.QcNotifyChanges;
import com.torvodor.viewer.service.QCParams;
import com.zennerel.pacs.qc.core.QCRequestManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

public class QCPostXmlExporter 
{
	private static final Logger itsLogger =  Logger
    .getLogger(QCPostXmlExporter.class);
	
	/**
	 * Set by exportXmlToCims just before sendPost runs, and shared by all instances, so the last
	 * server URL passed is the one used.
	 */
	private static QCOperationClient itsQCRequestClient;
	
	/**
	 * Returns true only when the client reports success; a compression failure or any exception
	 * from the notify call is logged and yields false.
	 */
	private boolean sendPost(String theXMLString)
	{
		itsLogger.info("Post XML operation Started.");
		boolean aResponse = false;
		
		QcNotifyChanges aNotificatChanges = new QcNotifyChanges();
		aNotificatChanges.setPluginId(QCParams.getInstance().getPlugInID());
		aNotificatChanges.setSessionId(QCParams.getInstance().getStringValue("sessionId"));
		aNotificatChanges.setTrialId(QCParams.getInstance().getStringValue("trialId"));
		
		
		ByteArrayOutputStream aByteArrayOutputStream2  = new ByteArrayOutputStream();
		try 
		{
			
			byte[] anEncodeString= theXMLString.getBytes("UTF-8");
			GZIPOutputStream aGzipOutputStream = new GZIPOutputStream(aByteArrayOutputStream2);
			aGzipOutputStream.write(anEncodeString);
			// Closing the GZIP stream writes the remaining deflated data and the trailer, so the
			// buffer is read only after this call; reading it earlier would give a truncated
			// archive.
			aGzipOutputStream.close();
			byte[] aQCModifications = aByteArrayOutputStream2.toByteArray();
			
			aNotificatChanges.setByteArray(aQCModifications);
		
			try {
				aResponse  = itsQCRequestClient.notifyQCChangesToPlugin(aNotificatChanges);
			} catch (Exception e) {
				e.printStackTrace();
				itsLogger.error("Unable to process POST request.. ",e);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			itsLogger.error("Failed to compress the xml string .. ",e);
		}
		itsLogger.info("Post XML operation End.");
		return aResponse;
	}
	/**
	 * Sends the compressed QC changes to CIMS and returns a message
	 * describing the result of the post operation.
	 */
	public static String exportXmlToCims(String theXMLString,String theServerURL) 
	{
		QCPostXmlExporter export = new QCPostXmlExporter(); 
		
		itsQCRequestClient = QCRequestManager.getRequestClient(theServerURL);
		String aResponse = "Unable to sent chages to CIMS server, Please check the sever log.";
		boolean isXmlExported = export.sendPost(theXMLString);
		// The message depends only on the boolean from sendPost, so every kind of failure produces
		// the same text pointing to the server log.
		if(isXmlExported)
		{
			aResponse = "All QC Operations has been sent to CIMS server successfully .";
		}
		return aResponse ;
	}
}
