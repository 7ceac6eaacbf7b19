package com.torvodor.client.config;

import com.torvodor.util.NativeLibraryLoader;

/**
 * SystemInformation. <p>This Java/JNI class reports various information
 * about the client system, including the OS version, size of memory, available
 * memory, and allows the caller to get the short file path name given
 * a long file path name and vice versa</p>
 */
public class SystemInformation {

  // Load the native library
  static {
    try {
      // Loaded in the static initializer so the library is linked before any native method below
      // can be called.
      NativeLibraryLoader.loadLibrary("SystemInformation");
    }
    catch (UnsatisfiedLinkError anException) {
      // The error is printed and rethrown, so class initialization fails and later uses of this
      // class fail too.
      anException.printStackTrace();
      throw anException;
    }
  }
  /**
   * A client *CAN NOT* instantiate this class
   */
  private SystemInformation() {
  }

  /**
   * Gets the amount of available physical memory, in bytes
   * @return Available physical memory, in bytes
   */
  public final static native long getAvailablePhysicalMemory();
  /**
   * Gets the amount of total physical memory, in bytes
   * @return Total physical memory, in bytes
   */
  public final static native long getTotalPhysicalMemory();
  /**
   * Gets the amount of available virtual memory, in bytes
   * @return Available virtual memory, in bytes
   */
  public final static native long getAvailableVirtualMemory();
  /**
   * Gets the amount of total virtual memory, in bytes
   * @return Total virtual memory, in bytes
   */
  public final static native long getTotalVirtualMemory();
  /**
   * Gets the amount of allocated pagefile, in bytes
   * @return Total pagefile allocated for system, in bytes
   */
  public final static native long getPagefileUsage();
  /**
   * Gets the version information from the OS.
   * @return The OS version information packed into a long
   */
  public final static native long getVersion();
  /**
   * Gets the monitor information and screen size.
   * @return long[] holding the monitor information
   */
  public final static native long[] getMonitorInfo();
  /**
   * Converts a long path and filename to a short one
   * @param aPathnName The long path name passed by the caller so that it can be converted to a short path name
   * @return String of short path name, or NULL if the path could not be resolved.
   */
  public final static native String getShortPathName(String aPathnName);
  /**
   * Converts a short path and filename to a long one
   * @param aPathnName The short path name passed by the caller so that it can be converted to a long path name
   * @return String of long path name, or NULL if the path could not be resolved.
   */
  public final static native String getLongPathName(String aPathnName);



  /**
   * Prints each native value once, as a direct check that the library loaded and answers.
   */
  public static void main(String args[]) {
    System.out.println("Available physical memory: " + getAvailablePhysicalMemory());
    System.out.println("Total physical memory: " + getTotalPhysicalMemory());
    System.out.println("Available virtual memory: " + getAvailableVirtualMemory());
    System.out.println("Total virtual memory: " + getTotalVirtualMemory());
    System.out.println("Pagefile usage: " + getPagefileUsage());
    // The version is printed as the raw packed long, not split into its parts.
    System.out.println("System Version: " + getVersion());
    // Concatenating a long[] prints the array's type and identity hash, not its elements.
    System.out.println("MonitorInfo: " + getMonitorInfo());
  }

}
