/*
 * Drains an input stream on its own thread until end of stream, copying each byte to the given
 * output stream or discarding it when that is null. An IOException ends the thread quietly, and
 * neither stream is closed or flushed here.
 */
package com.torvodor.client.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Consume process input and/or error output to prevent blockage */
public class InputStreamHandlerThread extends Thread {

	private InputStream fInputStream;
	private OutputStream fOutputStream;
	
	public InputStreamHandlerThread(InputStream inStream, OutputStream outStream) {
		fInputStream = inStream;
		fOutputStream = outStream;
	}
	
	public void run() {
		try {
			if (fInputStream!=null) {
				int	nextChar;
				if (fOutputStream == null) {
					// just throw away the data
					   while ((nextChar = fInputStream.read()) != -1) {
					   }
				}
				else {
					while ((nextChar = fInputStream.read()) != -1) {
						fOutputStream.write(nextChar);	
					}					
				}
				
			}
		}
		catch (IOException e) {	}
	}

}
