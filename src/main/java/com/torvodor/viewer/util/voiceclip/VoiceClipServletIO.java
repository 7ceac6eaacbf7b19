/*
 * Fetches, uploads and checks a study's voice clip through server servlets, passing the study UID
 * as a query parameter. Reading takes two requests: getVoiceClip asks the GetVoiceClip servlet for
 * an XML descriptor, VoiceClipeHandler pulls the device name, file name and login ID from it, and
 * a second request loads the audio from the joined path. Saving posts the clip as WAVE and needs
 * the reply's first ErrorMessage to read SUCCESS; deleting posts an empty body. itsRecordedBy is
 * shared state that only a successful getVoiceClip fills, so getWhoRecordedVoiceClip returns null
 * before that.
 */
package com.torvodor.viewer.util.voiceclip;

import com.torvodor.client.utilities.net.URLHeaders;
import com.torvodor.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class handles the posting of audio files to the server via a servlet
 * configured for the application.
 */

public class VoiceClipServletIO implements VoiceClipIOInterface { 
	/**
	 * Sent without URL encoding as the studyinstanceUID parameter of every servlet URL.
	 */
	String itsStudyID; //this will be instanceuid
	String itsBaseURL;
	/**
	 * Login ID from the last descriptor read by getVoiceClip; null until one succeeds.
	 */
	String itsRecordedBy;
	
	private static final Logger itsLogger = Logger.getLogger(VoiceClipServletIO.class);
	/**
	 * Constructor sets the study for IO operations and the base URL of the server,
	 * without a trailing slash
	 *
	 * @param theStudyID - study instance UID
	 * @param theBaseURL - base URL of the server
	 */
	public VoiceClipServletIO(String theStudyID, String theBaseURL)
	{
		this.itsStudyID = theStudyID;
		// Only one trailing slash is removed, so "base/" becomes "base" and every servlet path
		// below can start with "/".
		this.itsBaseURL = theBaseURL.endsWith("/") ? theBaseURL.substring(0, theBaseURL.length()-1) :
														theBaseURL;
	}


	/**
	 * Downloads the whole clip just to test for it; any failure, including an error header or
	 * unreadable audio, counts as unavailable.
	 */
	public boolean voiceClipAvailable(){
		try{
			return ( getVoiceClip()!=null ? true : false );
		}catch (Exception e){
			return false;
		}
	}
	
	/**
	 * Errors from isWaveFile are logged and reported as false, so false does not tell "not WAVE"
	 * apart from "could not ask".
	 */
	public boolean isWave(){
		boolean isWave = false;
		try{
			isWave = isWaveFile();			
		}catch (Exception e){
			itsLogger.error("Error occurred while checking the voiceclip format.", e);
		}
		return isWave;		
	}
	
	public AudioInputStream getVoiceClip() throws IOException, UnsupportedAudioFileException
	{
		AudioInputStream theAudioStream = null;
		URLConnection theURLConnection = null;
		URL theURL = null;

		String scratchURL = itsBaseURL + "/servlet/com.torvodor.servlet.util.GetVoiceClip?studyinstanceUID=" + itsStudyID;
		System.out.println("Base URL:"+ itsBaseURL);
		System.out.println("Base URL:"+ scratchURL);
		System.out.println("getVoiceClip: doing GET servlet: " + scratchURL);

		try
		{
			theURL = new URL( scratchURL );
			theURLConnection = theURL.openConnection();
			URLHeaders.getInstance().setHeaders(theURLConnection);
			theURLConnection.setDoInput( true );
			theURLConnection.setDoOutput( false );
			theURLConnection.setUseCaches( false );

			//get an XML parser
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Validation problems go to DefaultHandler.error, which ignores them, so only
			// well-formedness errors stop the parse.
			factory.setValidating(true);
			factory.setNamespaceAware(true);
			// do not resolve external entities in the server response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			VoiceClipeHandler handler = new VoiceClipeHandler();
			try {
				SAXParser saxParser = factory.newSAXParser();
				// The descriptor is parsed straight from the response; the handler keeps the text
				// of DeviceName, ObjectFile and LoginID.
				saxParser.parse(theURLConnection.getInputStream(), handler);
				URLHeaders.getInstance().updateHeaders(theURLConnection);
			}
			catch (Exception theException) {
				// A failed parse returns null unless the server set an error header; that
				// IOException is caught by the outer catch and rethrown with the same message.
				String errorMessage = theURLConnection.getHeaderField("error");
		        if(errorMessage != null)
		            throw new IOException(errorMessage);
				return null;
			}
			// An empty base gives a path starting at "/"; otherwise one more trailing slash is
			// stripped before joining.
			String aBaseURL = (StringUtils.isNullOrEmpty(itsBaseURL)) ?  "" :
				(itsBaseURL.endsWith("/") ? (itsBaseURL.substring(0,itsBaseURL.length()-1)) : (itsBaseURL));
			// The timestamp query makes each URL unique, so no cache can serve an older clip.
			theURL = new URL(aBaseURL  + "/" + handler.getVoiceClipPath() + "?timestamp="
			        + Long.toString(System.currentTimeMillis()));
			System.out.println(theURL);
			theURLConnection = theURL.openConnection();
			URLHeaders.getInstance().setHeaders(theURLConnection);
			theURLConnection.setDoInput( true );
			theURLConnection.setDoOutput( false );
			theURLConnection.setUseCaches( false );
			// Buffering gives the mark/reset support that AudioSystem.getAudioInputStream needs to
			// detect the file type.
			BufferedInputStream bis = new BufferedInputStream(theURLConnection.getInputStream());
			theAudioStream = AudioSystem.getAudioInputStream(bis);

			URLHeaders.getInstance().updateHeaders(theURLConnection);
            // The error header is checked only after the audio stream is opened; on error that
            // stream is not returned.
            String errorMessage = theURLConnection.getHeaderField("error");
            if(errorMessage != null)
                throw new IOException(errorMessage);

            // Who recorded the clip is stored only after both requests succeed.
            itsRecordedBy = handler.getWhoRecordedVoiceClip();
        }
		catch (Exception theException)
		{
			// Every failure, including UnsupportedAudioFileException, leaves as an IOException
			// carrying only the original message.
			throw new IOException( theException.getMessage() );
		}
		return (theAudioStream);
	}
	public String getWhoRecordedVoiceClip(){
        if(itsRecordedBy == null) {
            System.out.println("VoiceClipServletIO_getWhoRecordedVoiceClip: null username");
        }
        return itsRecordedBy;
	}


	public void setVoiceClip(AudioInputStream theAudioInputStream) throws IOException
	{
		String scratchURL = itsBaseURL + "/servlet/com.torvodor.servlet.util.SaveVoiceClip?studyinstanceUID=" + itsStudyID;
		System.out.println(scratchURL);
		URLConnection theURLConnection = null;
		URL theURL = null;
		OutputStream out = null;
		try
		{
			theURL = new URL( scratchURL );
			theURLConnection = theURL.openConnection();
			URLHeaders.getInstance().setHeaders(theURLConnection);
			((HttpURLConnection)theURLConnection).setRequestMethod("POST");
			theURLConnection.setDoOutput(true);
			theURLConnection.setDoInput(true);
			theURLConnection.setUseCaches(false);
			// The body is the raw WAVE file; a null stream leaves it empty, which is how
			// deleteVoiceClip asks for removal.
			theURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
			out = theURLConnection.getOutputStream();
			if(theAudioInputStream != null) {
				AudioSystem.write(theAudioInputStream, AudioFileFormat.Type.WAVE, out);
			}


			out.flush();

			// ensure server has consumed it
			((HttpURLConnection)theURLConnection).getResponseCode();
			InputStream queryInputStream = theURLConnection.getInputStream();

	        DocumentBuilderFactory factory =
	            DocumentBuilderFactory.newInstance();
	        factory.setNamespaceAware(true);
	        // do not resolve external entities in the server response
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document document = builder.parse(queryInputStream);
	        Element root = document.getDocumentElement();
	        NodeList messagesList =
	            root.getElementsByTagName("ErrorMessage");

	        // Only the first ErrorMessage element's first child is read; if either is missing, a
	        // NullPointerException lands in the catch below and becomes an IOException.
	        Node firstMessage = messagesList.item(0);
	        Node firstMessageValue = firstMessage.getChildNodes().item(0);
	        String errorMsg = firstMessageValue.getNodeValue();
	        //anything other than SUCCESS in the server response is an error
	        if (!errorMsg.equals("SUCCESS")){
	             throw new IOException(errorMsg);
	        }
	        URLHeaders.getInstance().updateHeaders(theURLConnection);
         }
		catch (Exception theException)
		{
			System.out.println("VoiceClipServletIO_setVoiceClip: could not write VoiceClip" );
			throw new IOException( theException.getMessage() );
		}
		finally
		{
			if( out!=null )
			{
				out.close();
			}
		}
	}

	/**
	 * Targets the PlayVoiceClip servlet so the server can log a playback; failures are printed and
	 * never reach the caller.
	 */
	public void playVoiceClipLogEntry()
	{
		String scratchURL = itsBaseURL + "/servlet/com.torvodor.servlet.util.PlayVoiceClip?studyinstanceUID=" + itsStudyID;
		URLConnection theURLConnection = null;
		URL theURL = null;

		try
		{
			theURL = new URL( scratchURL );
			theURLConnection = theURL.openConnection();
			URLHeaders.getInstance().setHeaders(theURLConnection);
			theURLConnection.setDoInput( true );
			theURLConnection.setDoOutput( false );
			theURLConnection.setUseCaches( false );
			URLHeaders.getInstance().updateHeaders(theURLConnection);
		}
		catch (Exception e)
		{
			System.out.println("VoiceClipServletIO_playVoiceClip: could not write PlayVoiceClip to generate LOG entry" );
			e.printStackTrace();
		}
	}

	public void deleteVoiceClip() throws IOException
	{
		// Deletion reuses the save path, so it gets the same SUCCESS check and the same
		// IOException on failure.
		setVoiceClip(null);
	}


	/**
	 * SAX handler that collects element text: startElement raises a flag, characters appends text
	 * while the flag is set, and endElement trims and stores the result.
	 */
	public static class VoiceClipeHandler extends DefaultHandler {
		private boolean parsingDeviceName = false;
		private String deviceName = null;
		private String scratchDeviceName = "";
		private boolean parsingFileName = false;
		private String fileName = null;
		private String scratchFileName = "";
		private boolean parsingLoginIDName = false;
		private String loginID = null;
		private String scratchLoginID = "";


	/**
	 * Matches localName case-insensitively; this depends on the namespace-aware factory in
	 * getVoiceClip, since without namespace processing localName may be empty.
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		if (localName.equalsIgnoreCase("DeviceName")) {
			parsingDeviceName = true;

		} else if (localName.equalsIgnoreCase("ObjectFile")) {
			parsingFileName = true;
		}
		else if (localName.equalsIgnoreCase("LoginID")) {
			parsingLoginIDName = true;
		}
 	}

	public void endElement(String namespaceURI, String localName,  String qName) {
		if (localName.equalsIgnoreCase("DeviceName")) {
			parsingDeviceName = false;
			deviceName = scratchDeviceName.trim();
			System.out.println(deviceName);

		} else if (localName.equalsIgnoreCase("ObjectFile")) {
			parsingFileName = false;
			fileName = scratchFileName.trim();
			System.out.println(fileName);

		}else if(localName.equalsIgnoreCase("LoginID")){
			parsingLoginIDName = false;
			loginID = scratchLoginID.trim();
		}

 	}

	/**
	 * A parser may deliver one element's text in several chunks, so text is appended rather than
	 * assigned; scratch strings are never reset, so a repeated element yields the joined text of
	 * all its occurrences.
	 */
	public void characters(char[] ch, int start, int length) {
		String scratchString = new String(ch, start, length);
		if (parsingDeviceName) {
			scratchDeviceName += scratchString;
 		}
		if (parsingFileName) {
			scratchFileName += scratchString;
		}
		if (parsingLoginIDName) {
			scratchLoginID +=scratchString;
		}
 	}

		public String getVoiceClipPath(){
			// Joined with a backslash, e.g. device "vol1" and file "a.wav" give "vol1\a.wav"; a
			// missing element shows up as the text "null".
			String fullPath = deviceName+"\\"+fileName;
			return fullPath;

		}
		/**
		 * Null if the descriptor had no LoginID element.
		 */
		public String getWhoRecordedVoiceClip(){
			return loginID;
		}


	}

	/**
	 * Sends isWave=true and reads only the isWaveConverted response header; any value other than
	 * "true", in any letter case, means false, and connection errors propagate to the caller.
	 */
	public boolean isWaveFile() throws Exception {
		boolean isAudioInWaveFormat = false;
		String anURL = itsBaseURL + "/servlet/com.torvodor.servlet.util.GetVoiceClip?studyinstanceUID=" + itsStudyID + "&isWave=true";
		URLConnection theURLConnection = null;
		URL theURL = null;
		theURL = new URL( anURL );
		theURLConnection = theURL.openConnection();
		URLHeaders.getInstance().setHeaders(theURLConnection);
		theURLConnection.setDoInput( true );
		theURLConnection.setDoOutput( false );
		theURLConnection.setUseCaches( false );

		// Getting the input stream sends the request so the response headers become available; the
		// body itself is never read.
		theURLConnection.getInputStream();
		String aResultValue = theURLConnection.getHeaderField("isWaveConverted");
		if("true".equalsIgnoreCase(aResultValue)) {
			isAudioInWaveFormat = true;
		}
		return isAudioInWaveFormat;
	}

}
