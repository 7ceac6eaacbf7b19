/*
 * Sends HTTP GET and POST requests and returns the response header map together with the body
 * decoded as UTF-8, wrapped in HTTPReturn. The String-taking entry points refuse null or file:
 * URLs and return null; they log any failure and return null, but rethrow ThreadDeath. sendPost
 * and sendRequest pass IOException to the caller instead. Only the GET path sets and updates
 * headers through URLHeaders.
 */
package com.torvodor.client.utilities;

import com.torvodor.client.utilities.net.URLHeaders;
import com.torvodor.util.SimpleTimer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpMessage {
  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final Logger mLogger = Logger.getLogger(HttpMessage.class);

  /**
   * Pairs the response header map with the body text; both are fixed at construction.
   */
  public static class HTTPReturn {
    private Map fHTTPHeaders;
    private String fData;

    HTTPReturn(Map headers, String data) {
      fHTTPHeaders = headers;
      fData = data;
    }

    public Map getHTTPHeaders() {
      return fHTTPHeaders;
    }
    
    public String getData() {
      return fData;
    }
  }

  public static HTTPReturn sendGETMessage(String sURL) {
    HTTPReturn returnValue = null;
    try {
      // A null or file: URL is refused with a warning and gives null without opening a connection.
      if (sURL==null || (sURL).startsWith("file:")) {
        mLogger.warn("HttpMessage: sendGETMessage.. BOGUS URL");
        return null;    // local files from the CD are only accessed via file: -- no HTTP in io
      }
      URL url = new URL(sURL);
      URLConnection con = url.openConnection();
      
      URLHeaders.getInstance().setHeaders(con);
      con.setUseCaches(false);
      con.setDoOutput(false);
      con.setDoInput(true);

      InputStream input = con.getInputStream();

      int length = con.getContentLength();
      
      // read all bytes
      byte data[] = new byte[(length>0)?length:1024];

      // The chunk buffer is the content length when the server sends one, else 1024 bytes; the
      // loop appends chunks until end of stream, so the whole body is kept whichever size is used.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
      int i;
      while((i = input.read(data, 0, data.length)) != -1) {
        baos.write(data, 0, i);
      }

      input.close();
      URLHeaders.getInstance().updateHeaders(con);

      baos.close();
      Map map = con.getHeaderFields();
      returnValue = new HTTPReturn(map,new String(baos.toByteArray(),UTF8));
    }
    catch (Throwable t) {
      mLogger .error("Failed to access via GET " + sURL, t); 
      
      // unless I'm in a sandbox, don't catch my 'death' 
      if (t instanceof ThreadDeath) {
        throw (ThreadDeath)(t);
      }
    }
    return returnValue;
  }

  public static HTTPReturn sendPOSTMessage(String sURL, String urlencodedData) { // "application/x-www-form-urlencoded"
    return sendPOSTMessage(sURL, urlencodedData, "application/x-www-form-urlencoded");
  }
  
  public static HTTPReturn sendPOSTMessage(String sURL, String urlencodedData, String contentType) {
    try {
      if (sURL==null || (sURL).startsWith("file:")) {
        return null;    // local files from the CD are only accessed via file: -- no HTTP in io
      }
      return sendRequest(new URL(sURL), urlencodedData, contentType, "POST"); 
    }
    catch (Throwable t) {
      mLogger .error("Failed to access via POST " + sURL, t); 
             
      // unless I'm in a sandbox, don't catch my 'death' 
      if (t instanceof ThreadDeath) {
        throw (ThreadDeath)(t);
      }
    }
    return null;
  }

  /** the most common use with application/octet-stream */
  public static HTTPReturn sendPost(URL url, String content) throws IOException {
    return sendRequest(url, content, "application/octet-stream", "POST");
  }
  
  public static HTTPReturn sendRequest(URL url, String content,final String contentType, final String method)
      throws IOException {
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
          
    con.setUseCaches(false);	// would cache GET urls only,  I guess
    
    con.setRequestMethod(method);
    // Output is enabled only when there is a body; without one, connect opens the connection
    // explicitly before the response is read.
    con.setDoOutput(content != null);
    con.setDoInput(true);
    
    if(content != null) {
      byte[] contentBytes = content.getBytes(UTF8);
      con.setRequestProperty("Content-Type", contentType);
      // The length counts UTF-8 bytes, not characters: "é" is one char but two bytes.
      con.setRequestProperty("Content-Length", String.valueOf(contentBytes.length));
      OutputStream os = con.getOutputStream();      
      os.write(contentBytes);      
      os.flush();
      os.close();
    }
    else {
    	con.connect(); 
    }
    
    InputStream is = con.getInputStream();
    
    int length = con.getContentLength();

    String respContent = "";
    // A declared length of 0 skips reading and gives an empty body.
    if (length != 0) {
      // Unknown length (-1) starts with 10000 bytes. Whenever the buffer fills, it grows by
      // 100000, so the next read always has room; for 25000 bytes of unknown length the buffer
      // goes from 10000 to 110000 and pos ends at 25000.
      byte [] buff = new byte[length<0 ? 10000 : length];
      int pos = 0;
      SimpleTimer readTimer= new SimpleTimer();
      int read;
      // must loop as partial reads may occur
      while ((read = is.read(buff,pos,buff.length-pos)) >= 0) {
        if (read > 0) {
          readTimer.reset();
          pos += read;
          if (pos >= buff.length) {
            // grow array
            buff = Arrays.copyOf(buff, buff.length + 100000);
          }
        }
        else {
          // A read of 0 bytes is retried every millisecond; 30 seconds with no data since the last
          // non-empty read closes the stream and throws.
          if (readTimer.getElapsedSeconds() > 30) {
            is.close();
            throw new RuntimeException("Timed out reading server response");
          }
          
          try {
            Thread.sleep(1);
          }
          catch(InterruptedException e) {
          }
        }
      }
      
      respContent = new String(buff,0,pos,UTF8);
    }
    
    is.close();

    return new HTTPReturn(con.getHeaderFields(), respContent);
  }
  
}
