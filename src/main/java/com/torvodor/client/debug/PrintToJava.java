package com.torvodor.client.debug;

/**
 * Prints a line to standard output
 */
public class PrintToJava {
  /**
   * Static, so it can be called without an instance; the output goes to System.out.
   */
  public static void println(String s) {
    System.out.println(s);
  }
}
