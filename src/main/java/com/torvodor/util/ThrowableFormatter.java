/*
 * Turns a throwable and the chain it wraps into text. It prints the stack trace first, then the
 * SQL state and error code for an SQLException, then each nested throwable found by reflection
 * after a "Caused by:" line. The String overload runs the PrintWriter overload against a
 * StringWriter.
 */
package com.torvodor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * Generate a final message describing the complete Exception chain.
 */
public class ThrowableFormatter {
    
    static public String formatThrowableChain(Throwable theThrowable) {
        StringWriter aStringWriter = new StringWriter(256);
        PrintWriter aWriter = new PrintWriter(aStringWriter, true);
        formatThrowableChain(aWriter, theThrowable);
        // The writer is closed before the text is read, so nothing is left buffered.
        aWriter.close();
        return aStringWriter.toString();
    }
    
    static public void formatThrowableChain(PrintWriter theWriter, Throwable theThrowable) {
        theThrowable.printStackTrace(theWriter);
        
        if (theThrowable instanceof SQLException) {
        	theWriter.println("SQL State: " + ((SQLException)theThrowable).getSQLState() + " Error Code: " + ((SQLException)theThrowable).getErrorCode() );
        }
        
        while (theThrowable != null) {
            Throwable aCurrentException = theThrowable;
            // This is cleared first, so the loop ends unless a nested throwable is found, and a
            // missing getter, a null result or a reflection failure each stop it.
            theThrowable = null;
            Class aClass = aCurrentException.getClass();
            try {
                Method aMethod = null;
                // Each name is tried in order, and the first public no-argument method the class
                // has is kept.
                for (int anIndex = 0; aMethod==null && anIndex<itsRetrieveWrappedMethodNames.length; anIndex++) {
                    try {
                        aMethod = aClass.getMethod(itsRetrieveWrappedMethodNames[anIndex]);
                    } catch (Exception anException) {
                    }
                }
                if (aMethod != null) {
                    Throwable aNestedThrowable = (Throwable)aMethod.invoke(aCurrentException);
                    if (aNestedThrowable != null) {
                        theWriter.println("Caused by:");
                        aNestedThrowable.printStackTrace(theWriter);
                        theThrowable = aNestedThrowable;
                    }
                }
            } catch (Exception anException) {
            }
        }
        theWriter.flush();
    }
    
    /**
     * Earlier names take precedence, so getCause is used only when none of the others exists.
     */
    static private final String[] itsRetrieveWrappedMethodNames = { "getException", "getWrappedThrowable", "getTargetException", "getNextException", "getCause" };
}
