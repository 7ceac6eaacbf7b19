/*
 * Fetches a URL's whole body into a byte array over URLConnection, with optional interruption,
 * basic authorization and header bookkeeping through URLHeaders, and can also set JVM-wide JSSE
 * system properties. The three shorter getURL overloads all delegate to the four-argument one,
 * which returns null instead of throwing for every case it handles: an interrupt, a body whose
 * size differs from the content length, or any exception or error. initializeJSSE only changes
 * system properties and the provider list, so it must run before the HTTPS connections it is meant
 * to affect.
 */
package com.torvodor.client.utilities;

import com.torvodor.client.utilities.net.URLHeaders;
import com.torvodor.util.AuthenticationUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

/**
 * This contains methods to buffer URLs with Java's GET.  Also contains
 * initializeJSSE which would be a better home somewhere else, but only
 * BufferedURL is needed across the board.
 *
 * verbosity_ controls debug output: 0 = no output, higher values print more
 */
public class BufferedURL {
  /**
   * Above 0, each retrieval is announced on standard output; above 2, failures are printed even
   * when the caller asked to fail silently.
   */
  public static int verbosity_ = 0;


  /**
   * Registers the JSSE provider and HTTPS protocol handler and sets the
   * trust store and key store system properties.
   */
  static public void initializeJSSE(String trustStore, String trustStorePwd, String keyStore, String keyStorePwd){

    Security.addProvider(Security.getProvider("SunJSSE"));

    String s = System.getProperty("java.protocol.handler.pkgs");
    if(s != null) {
      s = s.trim();
    }

    String sunPC = "com.sun.net.ssl.internal.www.protocol";

    // The Sun handler package is put first with a "|" separator unless it already appears anywhere
    // in the value; for example an existing "a.b" becomes the Sun package followed by "|a.b",
    // while an empty or missing value becomes the Sun package alone.
    if(s == null) {
      s = sunPC;
    }
    else if(s.indexOf(sunPC) == -1) {
      if(s.length() > 0) {
        StringBuffer newValue = new StringBuffer(s.length() + 40);
        newValue.append(sunPC);
        newValue.append("|");
        newValue.append(s);

        s = newValue.toString();
      }
      else{
        s = sunPC;
      }
    }

    // It's a URL protocol.
    System.setProperty("java.protocol.handler.pkgs", s);

    System.setProperty("javax.net.ssl.trustStore", trustStore);
    System.setProperty("javax.net.ssl.trustStorePassword", trustStorePwd);
    System.setProperty("javax.net.ssl.keyStore", keyStore);
    System.setProperty("javax.net.ssl.keyStorePassword", keyStorePwd);
  }

  /** Just the url bytes. */
  static public byte[] getURL(URL url) throws IOException {
    return getURL(url, null, false, null);
  }

  static public byte[] getURL(URL url, Interruptor itor) throws IOException {
    return getURL(url, itor, false, null);
  }

  static public byte[] getURL(URL url, Interruptor itor, boolean quiet) throws IOException {
    return getURL(url, itor, quiet, null);
  }

  static public byte[] getURL(URL url, Interruptor interruptor, boolean failSilently, String authorization) throws IOException {
    if(verbosity_ > 0) {
      System.out.println("\n["+Thread.currentThread().getName()+"] Retrieving URL " + url);
    }

    try {
      URLConnection connection = url.openConnection();

      // Request headers must be set before getInputStream opens the connection; updateHeaders in
      // the finally block then runs after the body is read, even on the early null returns.
      URLHeaders.getInstance().setHeaders(connection);
      AuthenticationUtils.setBasicAuthIfNoCookie(authorization, connection) ;
      InputStream input = connection.getInputStream();

      BufferedInputStream bis = new BufferedInputStream(input);

      int length = connection.getContentLength();
      int bytesRead = 0;
      try {
        int maxSize = 1024 *64;
        ByteArrayOutputStream baos = null;
        byte []tempx = null;
        baos = new ByteArrayOutputStream(maxSize);
        tempx = new byte[maxSize];

        while(true) {
          // The interruptor is polled before every read, so an interrupt takes effect within one
          // 64 KB chunk and yields null, never partial data.
          if(interruptor != null && interruptor.isInterrupted()) {
            baos.close();
            return null;
          }

          int len = maxSize;
          // With a known length a read never asks past it: for 150000 bytes, full reads request
          // 65536, 65536, then 18928, and once nothing remains len becomes 0, read returns 0 and
          // the loop ends. With length -1 every read asks for 65536 until end of stream.
          if(length >= 0 && length-bytesRead < maxSize){
            len = length - bytesRead;
          }
          int i=-1;

          if( (i=bis.read(tempx,0,len)) <= 0){
            break;
          }
          baos.write(tempx,0,i);
          bytesRead+=i;
        }
        baos.close();

        // A body shorter or longer than the declared length is discarded; a content length of 0 or
        // -1 skips this check.
        if(length > 0 && bytesRead != length) {
          System.out.println("\n["+Thread.currentThread().getName()+"] Data was not the expected size. bytesRead="+bytesRead+" content-length="+length+"\n" + "    url="+url);

          return null;
        }
        return baos.toByteArray();
      }
      finally {
        bis.close();
        input.close();

        URLHeaders.getInstance().updateHeaders(connection);
      }
    }
    catch(Exception e) {
      if(!failSilently || verbosity_ > 2) {
        System.out.println("\n["+Thread.currentThread().getName()+"] Exception retrieving url="+url);
        e.printStackTrace();
      }

      return null;
    }
    catch(Throwable t) {
      // Errors as well as exceptions end in a null return, with the same verbosity rule for
      // printing.
      if(!failSilently || verbosity_ > 2) {
        System.out.println("\n["+Thread.currentThread().getName()+"] Runtime error retrieving url="+url);
        t.printStackTrace();
      }

      return null;
    }
  }

  //! for testing bits n pieces
  public static void main(String args[]){
    try{
      byte []xx = getURL(new URL(args[0]));

      System.out.println("bytes.length = "+xx.length);
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }
}
