package com.torvodor.dicomdir;

import com.torvodor.util.NativeLibraryLoader;

/**
 * The Class NativeBurner encapsulates the calls to the native CD/DVD burner module.
 */
class NativeBurner
{	
	// Loads the native library.
	static {
		// Loaded once, when the class is first initialized, before any native method can run.
		NativeLibraryLoader.loadLibrary("AMBurnerLib");
	}
	
	/**
	 * Creates the native Burner object.
	 *
	 * @return the resulting burner pointer
	 * @throws BurnerException an exception occurred during burning
	 */
	public static native long createBurner() throws BurnerException;
	
	/**
	 * Initializes the native Burner object.
	 *
	 * @param theBurner the burner pointer
	 * @throws BurnerException an exception occurred during burning
	 */
	public static native void initializeBurner(long theBurner) throws BurnerException;
	
	/**
	 * Is the burner located at the given location?
	 *
	 * @param theBurner the burner pointer
	 * @param theLocation the burner location
	 * @return true, if the burner is at the correct location
	 * @throws BurnerException an exception occurred during burning
	 */
	public static native boolean isLocationBurner(long theBurner, String theLocation) throws BurnerException;
	
	/**
	 * Gets the disc information.
	 *
	 * @param theBurner the burner pointer
	 * @param theWritableMediaSize the size of the writable media is returned in this array
	 * @return true, if a disk is found
	 * @throws BurnerException an exception occurred during burning
	 */
	public static native boolean getDiscInfo(long theBurner, long[] theWritableMediaSize) throws BurnerException;	
	
	/**
	 * Burns the disc.
	 *
	 * @param theBurner the burner pointer
	 * @param theDICOMDIRLocation the file or folder to burn
	 * @param theLog the log to use for status message
	 * @param isSimulateBurn should we do a burn simulation and not a real burn?
	 * @param theVolumeName the volume name
	 * @return true, if the disc was burned successfully.
	 * @throws BurnerException an exception occurred during burning
	 */
	public static native boolean burnDISC(
		long theBurner, 
		Object theDICOMDIRLocation, 
		String theLog,
		boolean isSimulateBurn,
		String theVolumeName) throws BurnerException;

	/**
	 * Delete burner associated with the given burner pointer.
	 *
	 * @param theBurner the burner pointer
	 */
	public static native void deleteBurner(long theBurner);
}
