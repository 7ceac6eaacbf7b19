/*
 * Prints up to nFrames lines of the current call stack under a title. It throws and catches an
 * exception, writes its stack trace to text, and splits that text into lines. It then drops the
 * message line and this method's own frame and prints the rest.
 */
package com.torvodor.client.debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Dump Stack
 */
public class DumpStack {
  public static void dumpStack(int nFrames) {
    dumpStack(nFrames, "");
  }
  public static void dumpStack(int nFrames, String title) {

    try {
            throw new Exception("Marlo chases sea shells by the sea shore");
    } catch (Exception e) {
        ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
        PrintStream printStream=new PrintStream(byteStream);
        e.printStackTrace(printStream);
        String stackTrace = byteStream.toString();
        StringTokenizer st = new StringTokenizer(stackTrace, "\n");
        int nLines = st.countTokens();
        // With fewer than two trace lines nothing is printed, not even the title.
        if (nLines < 2) return;
        // Skip the exception message and this method's own frame
        st.nextToken();
        st.nextToken();
        nLines = st.countTokens();
        System.out.println("dumpStack: " + title);
        // Stops at nFrames or when the lines run out, so zero or a negative count prints only the
        // header.
        for (int nLine = 0;  nLine < nFrames && st.hasMoreTokens(); nLine++ ){
          String line = st.nextToken();
          System.out.println(line);
        }
    }

  }
  public static void main(String args[]) {
    ; // Do nothing
  }

}
