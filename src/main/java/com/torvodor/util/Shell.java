package com.torvodor.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

//=======================================================================================
/**
* Shell class provides the ability to execute a commandline program and
* receive the stdout/stderr as well as the process exit status.
*/

//=======================================================================================
public class Shell
    {
    /**
     * Capture the output of an external process and return the exit status
    * @param  theProcess	 the process whose output is captured
    * @param  theStdoutStream print stream to which stdout should be directed, can be null
    * @param  theStderrStream print stream to which stderr should be directed, can be null
    * @return the process exit status
    */
    public static int execute(final Process    theProcess,
    				       final PrintStream theStdoutStream,
    					  final PrintStream theStderrStream)
    								     throws IOException
       {
        // Stdout and stderr are drained on separate threads, so the child cannot block on one full
        // pipe while the other is being read.
        final InputStream aStdoutInputStream = theProcess.getInputStream();
       final InputStream aStderrInputStream = theProcess.getErrorStream();

 	final BufferedReader aStdoutReader = new BufferedReader(
        				new InputStreamReader(aStdoutInputStream));
        final BufferedReader aStderrReader = new BufferedReader(
        				new InputStreamReader(aStderrInputStream));

	Thread aStdoutReaderThread = new Thread()
			{
			public void run()
	   		       {
	   			try
	   			    {
	   			    String aLine;
	   			    // Reading continues to end of stream even when the target is null, so output
	   			    // is discarded but the pipe keeps draining. Lines are rewritten with println's
	   			    // line ending.
	   			    while ((aLine = aStdoutReader.readLine()) != null)
	   			        {
	   				    if (theStdoutStream != null)
	   					{
	   				        theStdoutStream.println(aLine);
	   					}
				        }
   			        }
   			    catch (IOException anException)
                   {
                   // Read errors go to the console and are not rethrown. The stream is still
                   // closed in the finally block.
                   anException.printStackTrace();
                   }
                   finally
                       {
                       if (aStdoutInputStream != null)
                           {
                           try
                               {
                               aStdoutInputStream.close();
                               }
                           catch (IOException anException)
                               {
                               anException.printStackTrace();
                               }
                           }
                       }
			    }
			};
   	    Thread aStderrReaderThread = new Thread()
			{
			public void run()
			   {
			   try
			       {
			       String aLine;

			       while ((aLine = aStderrReader.readLine()) != null)
			           {
			           if (theStderrStream != null)
			               {
			               theStderrStream.println(aLine);
			               }
			           }
			       }
			   catch (IOException anException)
                   {
                   anException.printStackTrace();
                   }
                   finally
                       {
                       if (aStderrInputStream != null)
                           {
                           try
                               {
                               aStderrInputStream.close();
                               }
                           catch (IOException anException)
                               {
                               anException.printStackTrace();
                               }
                           }
                       }
			    }
			};

        aStdoutReaderThread.start();
        aStderrReaderThread.start();

        // Both readers are joined before the exit value is read. An interrupt ends that wait
        // early, and the interrupt status is not restored.
        try
            {
            aStdoutReaderThread.join();
            }
        catch (InterruptedException e)
            {
            }

        try
            {
            aStderrReaderThread.join();
            }
        catch (InterruptedException e)
            {
            }

        // The output ends before the process may have exited: its exit value is waited for.
        try
            {
            return theProcess.waitFor();
            }
        catch (InterruptedException e)
            {
            return theProcess.exitValue();
            }
     }

    /**
     * Execute a commandline program and return the exit status
    * @param  command  the Command String to execute
    * @param  theStdoutStream print stream to which stdout should be directed, can be null
    * @param  theStderrStream print stream to which stderr should be directed, can be null
    * @return the process exit status
    */
    public static int execute(final String      command,
			  final PrintStream theStdoutStream,
			  final PrintStream theStderrStream)
								throws IOException
	{
	// Runtime.exec(String) splits the command on whitespace and does not treat quotes specially.
	final Process process = Runtime.getRuntime().exec(command);

	return execute(process, theStdoutStream, theStderrStream);
	}

	/**
	 * Execute a commandline program and return the exit status
    * @param  commands  the array of commandline args
    * @param  theStdoutStream print stream to which stdout should be directed, can be null
    * @param  theStderrStream print stream to which stderr should be directed, can be null
    * @return the process exit status
    */
    public static int execute(final String[]    commands,
			  final PrintStream theStdoutStream,
			  final PrintStream theStderrStream)
								throws IOException
	{
	// Each array element is passed as one argument, so an element may contain spaces.
	final Process process = Runtime.getRuntime().exec(commands);

	return execute(process, theStdoutStream, theStderrStream);
	}

    /**
     * Execute a commandline program and return the exit status
    * @param  theCommand  the Command String to execute
    * @param  stdoutRedirectFileName the file to which stdout should be directed, can
    *				be null indicating that stdout should not be redirected.
    * @param  stderrRedirectFileName the file to which stderr should be directed, can
    *				be null indicating that stderr should not be redirected.
    * @return the process exit status
    */
    public static int execute(final String theCommand,
				   final String stdoutRedirectFileName,
				   final String stderrRedirectFileName)
    						throws IOException
	{
	// Existing files are truncated. The streams are closed only after execute() has joined both
	// reader threads, so all output is written first.
	PrintStream stdoutStream = null;
	PrintStream stderrStream = null;

	try
	     {
	     if (stdoutRedirectFileName != null)
	         {
	     	stdoutStream = new PrintStream(new FileOutputStream(stdoutRedirectFileName));
	     	}

	     if (stderrRedirectFileName != null)
	         {
	     	stderrStream = new PrintStream(new FileOutputStream(stderrRedirectFileName));
	        }

       	return execute(theCommand, stdoutStream, stderrStream);
	     }
	finally
	     {
	     if (stdoutStream != null)
		     {
		     stdoutStream.close();
		     }
		 if (stderrStream != null)
	      	{
			stderrStream.close();
	     	}
	     }
	}

	/**
	 * Execute a commandline program and return the exit status
    * @param  theCommands  the array of commands
    * @param  stdoutRedirectFileName the file to which stdout should be directed, can
    *				be null indicating that stdout should not be redirected.
    * @param  stderrRedirectFileName the file to which stderr should be directed, can
    *				be null indicating that stderr should not be redirected.
    * @return the process exit status
    */
    public static int execute(final String[] theCommands,
				   final String stdoutRedirectFileName,
				   final String stderrRedirectFileName)
    						throws IOException
	{
	PrintStream stdoutStream = null;
	PrintStream stderrStream = null;

	try
	     {
	     if (stdoutRedirectFileName != null)
	         {
	     	stdoutStream = new PrintStream(new FileOutputStream(stdoutRedirectFileName));
	     	}

	     if (stderrRedirectFileName != null)
	         {
	     	stderrStream = new PrintStream(new FileOutputStream(stderrRedirectFileName));
	        }

       	return execute(theCommands, stdoutStream, stderrStream);
	     }
	finally
	     {
	     if (stdoutStream != null)
		     {
		     stdoutStream.close();
		     }

		 if (stderrStream != null)
	      	{
			stderrStream.close();
	     	}
	     }
	}

	/**
	 * Execute a commandline program and return the exit status
    * @param  theCommand  the Command String to execute
    * @return the process exit status
    */
    public static int execute(String theCommand)
    				     throws IOException
	{
	// The casts pick the PrintStream overload; a bare null would be ambiguous with the String
	// overload.
	return execute(theCommand, (PrintStream)null, (PrintStream)null);
	}

	public static void main(String[] theArgs)
					  throws Exception
	{
	// Runs "javac" and sends both stdout and stderr to System.out.
	int rc = execute("javac", System.out, System.out);
	System.out.println("rc = " + rc);
	}
    } // End of class Shell
