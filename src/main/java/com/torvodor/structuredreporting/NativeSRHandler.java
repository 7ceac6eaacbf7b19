/*
 * Java front end for a native structured-reporting library, exposing three static native calls
 * that work on CAD SR files and data handles.
 */
package com.torvodor.structuredreporting;

import com.torvodor.util.NativeLibraryLoader;

import org.apache.log4j.Logger;

public class NativeSRHandler {

	private static Logger itsLogger = Logger.getLogger(NativeSRHandler.class);
	
	static {
		// The native library is loaded once, when the class initializes, so that it is present
		// before any native method here is called.
		NativeLibraryLoader.loadLibrary("AMStructRepHandler");
	}

	public static native void createCADSRXML(String theFileName);
	public static native boolean isMGCADSRFile(String theFileName);
	public static native void createCADSRXMLDDO(long theDDOHandle, String theFileName);
	

}
