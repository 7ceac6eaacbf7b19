package com.torvodor.viewer.integration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Utility class to launch an external process and optionally wait for completion. All IO is done in background threads
 * to prevent process blocking.
 */
public class ExternalProcessLauncher {

	private Process itsProcess;
	private StreamHandler itsErrorStreamHandler;
	private StreamHandler itsOutputStreamHandler;
	/**
	 * Written in done() on the event thread and read by the caller's thread.
	 */
	private volatile boolean launchResult;
    private volatile boolean killResult;
	
	protected static Logger itsLogger=Logger.getLogger(ExternalProcessLauncher.class);
	
	/**
	 * Launches external process in the background and waits there for its completion.
	 *
	 * @return Result of the last completed launch (true on exit value 0).
	 */
	public boolean launchProcess(String theCmd) {
		return launchProcess(theCmd, true); //Wait by default
	}

	/**
	 * Launches external process in the background.
	 *
	 * @return Result of the last completed launch. If theWait is true, true on exit value 0.
	 */
	public boolean launchProcess(String theCmd, boolean theWait) {
		LaunchTask task = new LaunchTask(theCmd, theWait);
		task.execute();
		return launchResult;
	}

	/** Kills launched process in the background.
	 *
	 * @return Result of the last completed kill.
	 */
	public boolean killProcess(){
        KillTask task = new KillTask();
        task.execute();
        return killResult;
	}

	/**Returns true if the process has not terminated yet.
	 */
	public boolean isActive(){
		// exitValue() throws IllegalThreadStateException while the process runs. A finished
		// process also has its references dropped here.
		if (itsProcess!=null){
			try{
				itsProcess.exitValue();
				cleanup();
				return false;
			}
			catch (IllegalThreadStateException e){
				//Process still active
				return true;
			}
		}
		return false;
	}

	private int doLaunchProcess(String theCmd, boolean theWait){
		try {
		// Collapses runs of spaces so the tokenizer never yields empty arguments, e.g. "a   b"
		// becomes "a b".
		theCmd=theCmd.trim().replaceAll(" +", " ");
		//Also replace encoded quotes in commands
		theCmd=theCmd.replaceAll("&quot", "\"");
		
		LinkedList<String> commandList = new LinkedList<String>();
		int numChars = theCmd.length();
		int startOfCurrentToken = 0;
		char c;
		
		boolean quoteOpen = false; //flag to indicate if a quote has been opened but not closed Yet
		// Spaces inside quotes don't split, and quotes are then stripped from each token, e.g.
		// open "my file" -v gives [open, my file, -v].
		for (int i = 0; i < numChars; i++) {
			c = theCmd.charAt(i);
			if (c == '"'){ //Note, encountering a quote toggles the quoteOpen flag.
				quoteOpen = (!quoteOpen);
			} else if (c == ' ') {
				if (!quoteOpen) {
					//Spaces outside quotes end the current token
					commandList
							.add(theCmd.substring(startOfCurrentToken, i)
									.replaceAll("\"", ""));
					startOfCurrentToken = i + 1; //Next token starts after the space
				}
			}
		
			// After trim() the last char is never a space, so the final token is still pending
			// here and is added now.
			if(i == (numChars - 1)) {  //Reached the end of the command string.
				if (c != '"' || startOfCurrentToken != i) { //A lone trailing quote is not a token
					commandList
							.add(theCmd.substring(startOfCurrentToken, numChars)
									.replaceAll("\"", ""));
				}
			}
		}
		
		String[] cmdArray = new String[commandList.size()];
		commandList.toArray(cmdArray);
		// Each array element is passed as one argument with no further splitting. An empty command
		// gives an empty array, and exec throws; that is reported as -1.
		itsProcess = Runtime.getRuntime().exec(cmdArray);

		//Get output streams from process
		
		itsErrorStreamHandler = new StreamHandler(itsProcess.getErrorStream());
		itsOutputStreamHandler = new StreamHandler(itsProcess.getInputStream());
		//Start output handlers
		itsErrorStreamHandler.start();
		itsOutputStreamHandler.start();
		// Without waiting the exit value stays 0, so success only means the process was started.
		int exitVal=0;
		if (theWait) {
	        exitVal = itsProcess.waitFor();
	      }
		return exitVal; 
		} catch (java.lang.InterruptedException iex) {
			// An interrupted wait is reported as 0 and so counts as a successful launch.
			itsLogger.info("Process wait interrupted");
	        return 0;
		} 
		catch (Exception e) {
			itsLogger.error("Failed to launch command:"+theCmd, e);
			// Any launch failure maps to -1, which doInBackground turns into false.
			return -1;
		}
	}
	
	/**Kills launched process and waits for termination.
	 * @return True if the process was killed.
	 */
	private boolean doKillProcess(){
        // isActive() also clears the references of a process that has already exited, so killing
        // it then returns false.
        if(isActive()) {
            itsProcess.destroy();
            try {
                itsProcess.waitFor();
                cleanup();
                return true;
            } catch (java.lang.InterruptedException iex) {    
                return false;
            }
        }
        return false;
	}
	

	private void cleanup() {
		itsProcess=null;
		itsErrorStreamHandler=null;
		itsOutputStreamHandler=null;
	}
	

	/* Background task launching the process and storing whether it succeeded. */
	private class LaunchTask extends SwingWorker<Boolean,Void>{
		private volatile String itsCmd;
		private volatile boolean itsWait;
		
		/**
		 * Constructor
		 *
		 * @param theCmd
		 *            Command line to launch.
		 * @param theWait
		 *            Whether to wait for the process to finish.
		 */
		public LaunchTask(String theCmd, boolean theWait) {
			itsCmd = theCmd;
			itsWait = theWait;
		}

		@Override
		public Boolean doInBackground(){				
			int exitVal=doLaunchProcess(itsCmd, itsWait);
			
			if(exitVal==0)
				return true;
			else
				return false;
		}

		@Override
		public void done(){
			try{
				launchResult = get();
				// After a waited launch, isActive() returns false, since the process reference is dropped.
				if (itsWait)
					cleanup();
			}catch(Exception e){
				itsLogger.error("Process launching problem:"+itsCmd, e);
				e.printStackTrace();
			}
		}
	}

	private class KillTask extends SwingWorker<Boolean,Void>{
		@Override
		public Boolean doInBackground(){				
			boolean exitVal = doKillProcess();
			return exitVal;
		}
		@Override
		public void done(){
			try{
				killResult = get();
                cleanup();
			}catch(Exception e){
				itsLogger.error("Process kiling problem", e);
				e.printStackTrace();
			}
		}
	}
	/**
	 * One reader per process stream; lines are discarded unless debug logging is on.
	 */
	private class StreamHandler extends Thread {
		private InputStream itsInputStream;

		public StreamHandler(InputStream theInStream) {
			itsInputStream = theInStream;
		}

		@Override
		public void run() {
			try {
				try (InputStreamReader isr = new InputStreamReader(itsInputStream)) {
					try (BufferedReader br = new BufferedReader(isr)) {
						String line = null;
						// Loops until the process closes the stream, so the thread lives as long
						// as the process output.
						while ((line = br.readLine()) != null) {
							if (itsLogger.isDebugEnabled()) {
								itsLogger.debug("Launched process output:" + line);
							}
						}
					}
				}
			} catch (IOException ioe) {
				itsLogger.error("Process stream problem", ioe);
			}
		}
	}
}
