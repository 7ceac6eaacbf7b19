package com.torvodor.viewer.command;

import com.torvodor.preferences.model.MouseActionItem;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public class CommandFactory {
    private static final Logger itsLogger = Logger.getLogger(CommandFactory.class);


    /**
     * Create a command when given the fully specified command path and parameters
     * @param theCommand The full specification of a command, along with parameters
    * @return A command class
    */
    @SuppressWarnings("unchecked")
    public static CommandAdapter createCommandAdapter(String theCommand) {
        // Format: a simple class name in package com.torvodor.viewer.command, then space-separated
        // arguments, e.g. "Zoom +2 in". A null command throws NullPointerException before the try.
        // Doubled spaces yield empty tokens, which count as strings.
        String[] aCommandString = theCommand.split(" ");

        
        // Try to find reflective constructor
        try {
            Class aCommandClass = null;
            try {
                // Any lookup failure logs and returns null without trying further.
                aCommandClass = Class.forName("com.torvodor.viewer.command."+aCommandString[0]);
            } catch (Exception anException) {
                itsLogger.warn("KeyboardEventManager: error during key mapping: ",anException);
                itsLogger.warn("while processing command code "+theCommand);
              return null;
            }
            
            // Needs a public no-argument constructor. Instantiation errors reach the outer catch
            // and return null.
            if (aCommandString.length==1) {
                // Easy case with no parameters
                CommandAdapter aCommandAdapter = (CommandAdapter) aCommandClass.newInstance();
                return aCommandAdapter;
            } else {
                // Get all constructors
                Constructor[] aConstructors = aCommandClass.getConstructors();
                // Try to find one that matches our string
                boolean aFoundConstructor = false;
                // A match returns from inside the loop. Otherwise every public constructor is
                // tried in the order reflection gives them.
                for (int aConstructorIndex=0; aConstructorIndex<aConstructors.length && !aFoundConstructor; aConstructorIndex++) {
                    
                    if (itsLogger.isDebugEnabled()) {
                        itsLogger.debug(aConstructorIndex + "; " + aConstructors[aConstructorIndex].toString());
                    }
                    Class[] aParameterTypes = aConstructors[aConstructorIndex].getParameterTypes();
                    // Construct an array which indicates if the parameter is a string (true) or not
                    boolean[] aParameterTypeIsString = new boolean[aCommandString.length-1];
                    // A token counts as an int when Integer.parseInt accepts it after one leading
                    // '+' is removed. For example, "+5" and "-3" are ints, while "abc" and
                    // "3000000000" (out of int range) are strings.
                    for (int aParameterTypeIsStringIndex=0; aParameterTypeIsStringIndex<aParameterTypeIsString.length; aParameterTypeIsStringIndex++) {
                        // Assume that it's a string
                        aParameterTypeIsString[aParameterTypeIsStringIndex] = true;
                           try {
                               /// See if we can convert this string to integer
                               String aNumberToTest = aCommandString[aParameterTypeIsStringIndex+1];
                               // Integers may start with a '+'.  Chop that off.
                               if (aNumberToTest.startsWith("+")) {
                                   aNumberToTest = aNumberToTest.substring(1);
                               }
                               int aDidItWork = Integer.parseInt(aNumberToTest);
                            aDidItWork++; // just to eliminate the warning about this value never being accessed, though the exception should hit first
                            // OK, we can convert this, set the parameter flag so that our test can work properly
                            aParameterTypeIsString[aParameterTypeIsStringIndex] = false;
                        } catch (Exception anException) {
                            // Must be a string
                        }
                    }
                    // Only constructors with exactly one parameter per argument token are
                    // considered.
                    if (aParameterTypes.length==aCommandString.length-1) {
                        // Same number of parameters.  Is the type correct?
                        boolean anInvalidParameter = false;
                        // An int token matches only a primitive int parameter. A string token
                        // matches any parameter type that a String instance satisfies (String,
                        // Object, CharSequence). So "42" can never reach a String or Integer
                        // parameter.
                        for (int aParameterTypeIsStringIndex=0; aParameterTypeIsStringIndex<aParameterTypeIsString.length; aParameterTypeIsStringIndex++) {
                            // Valid only for an int parameter receiving an integer,
                            // or a string-accepting parameter receiving a string
                            if ((!aParameterTypes[aParameterTypeIsStringIndex].getName().equals("int")
                                    || aParameterTypeIsString[aParameterTypeIsStringIndex])
                                    && (!aParameterTypes[aParameterTypeIsStringIndex].isInstance("java.lang.String")
                                    || !aParameterTypeIsString[aParameterTypeIsStringIndex])) {
                                anInvalidParameter = true;
                                break;
                            }
                        }
                        if (!anInvalidParameter) {
                            // All valid, create a constructor
                            Object[] aParameterObjects = new Object[aParameterTypes.length];
                            for (int aParameterTypeIndex=0; aParameterTypeIndex<aParameterTypes.length; aParameterTypeIndex++) {
                                if (aParameterTypeIsString[aParameterTypeIndex]) {
                                    aParameterObjects[aParameterTypeIndex] = aCommandString[aParameterTypeIndex+1];
                                } else {
                                    // This is an integer.  Chop off leading '+',
                                    // if necessary.
                                    String anIntString = aCommandString[aParameterTypeIndex+1];
                                    if (anIntString.startsWith("+")) {
                                        anIntString = anIntString.substring(1);
                                    }
                                    // Boxed here; Constructor.newInstance unboxes it for the int
                                    // parameter.
                                    aParameterObjects[aParameterTypeIndex] = Integer.valueOf(anIntString);
                                }
                            }
                            // Exceptions thrown by the constructor reach the outer catch, and the
                            // method returns null.
                            CommandAdapter aCommandAdapter = (CommandAdapter) aConstructors[aConstructorIndex].newInstance(aParameterObjects);
                            return aCommandAdapter;
                        }
                    }
                    
                }
                // Reached only when no constructor matched; the method then returns null.
                if (!aFoundConstructor) {
                    // No constructor with that signature
                    itsLogger.warn("no matching class found for key");
                }
            }
        } catch (Exception anException) {
            // Handle the error
            itsLogger.warn("Fatal Error: KeyboardEventManager: error during key mapping",anException);
            itsLogger.warn("while processing command code: " + theCommand);
        }
        return null;
    }

    /**
     * Create a command when given the fully specified command path,
     * the name of command, the mousetype, and parameters
     * @param theCommand The full specification of a command, along with parameters
     * @param theName 
     * @param commandType
    * @return A command class
    */
    public static CommandAdapter createCommandAdapter(String theCommand, String theName, MouseActionItem.MouseType commandType) {
        // A null from the one-argument factory is returned as null.
        CommandAdapter anAdapter = createCommandAdapter(theCommand);        
        if (anAdapter == null) {
            return null;
        }
        anAdapter.setTitle(theName);
        anAdapter.setCommandType(commandType);
        return anAdapter;
    }
}
