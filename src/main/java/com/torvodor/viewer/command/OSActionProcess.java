/*
 * Runs a list of queued action commands, either as URLs or as one generated batch script.
 * addAction wraps each raw command in an ActionCommand, which for URL actions parses its query,
 * checks a privilege and builds an encrypted URL right away. execute then either opens each URL in
 * the system browser or in an embedded Chromium frame, or writes every command into a numbered
 * .bat file and runs it. For the script it starts three threads: two log the output and error
 * streams, and one waits for exit, unregisters the command from MacroManager when single-instance
 * and deletes the file. addAction must come before execute.
 */
package com.torvodor.viewer.command;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.util.UrlLaunchServiceConfig;
import com.torvodor.viewer.embeddedbrowser.ChromiumBrowser;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.launcher.ViewerLauncher;
import com.torvodor.viewer.synth.ui.macro.MacroManager;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class OSActionProcess
{

    /**
     * Shared by all instances and post-incremented in createBatchFile, so successive scripts are
     * named action0.bat, action1.bat and so on; the count rises even when writing the script later
     * fails.
     */
    private static int itsIncrementID = 0;
    private static final Logger itsLogger = Logger.getLogger(OSActionProcess.class);
    /**
     * The three thread fields are set by execute and cleared by the process monitor once the
     * process ends; a second execute on the same object replaces them.
     */
    private Thread itsProcessInputMonitor = null;
    private Thread itsProcessErrorMonitor = null;
    /**
     * Commands in the order added; both execute paths walk it in that order, and each entry
     * becomes one line of the script.
     */
    private List<ActionCommand> itsActionList = new ArrayList<ActionCommand>();
    private Thread itsProcessMonitor = null;
    
	/**
	 * The ActionCommand constructor does all parsing, the privilege check and the URL encryption
	 * here, so a failure is only recorded as hasError and shows up later when launchURL skips that
	 * action.
	 */
	public void addAction(String theActionCommand, boolean isURIExcution, OsCommandExecutionInfoBean infoBean)
    {
        itsActionList.add(new ActionCommand(theActionCommand, isURIExcution, infoBean));
    }

    /**
     * Returns as soon as the URLs are opened or the script's threads are started; it does not wait
     * for the script to finish. theOSCommandName serves as the window title, the thread names and
     * the MacroManager key. With an empty list the URL path does nothing, while the script path
     * throws because no file is made.
     */
    public void execute(String theWorkingDirectory,
    		String theOSCommandName,
    		boolean isMultipleInstance,
    		boolean isURIExecution,
    		OsCommandExecutionInfoBean theStudyInfoBean)
            throws Exception
    {
		if(isURIExecution){
			if (!itsActionList.isEmpty())
	        {
				//get web browser size for the study
				int aWidth = (int)Math.round(MacroManager.getInstance().getWebBrowserSize(theStudyInfoBean).getWidth());
				int aHeight = (int)Math.round(MacroManager.getInstance().getWebBrowserSize(theStudyInfoBean).getHeight());
		        for (final ActionCommand anActionCommand: itsActionList)
		        {
		        	// An exception from one launch leaves the loop, so later URLs are not opened.
		        	launchURL(anActionCommand, aWidth, aHeight, theOSCommandName);
		        }
	        }
		}else{
		    // Null comes back when the list is empty or an exception occurs before the File object
		    // exists; a failure while writing still returns the file, possibly partly written.
		    final File aBatchFile = createBatchFile(theWorkingDirectory);
	        if ( aBatchFile == null )
	        {
	            itsLogger.error("Batch file is null");
	            throw new Exception("Batch file is null");
	        }
	        // a script is run only when it may be executed (a system other than Windows asks)
	        aBatchFile.setExecutable(true);
	        // The script path is passed as a single array element, so it runs with no arguments;
	        // the cd line inside the script sets its directory.
	        Process aProcess = Runtime.getRuntime().exec(new String[] { aBatchFile.toString() });
	
	        if (!isMultipleInstance)
	        {
	            // Registered right after the process starts and removed by the monitor thread when
	            // it exits, keyed by the command name.
	            MacroManager.getInstance().addProcess(theOSCommandName);
	        }
	        if (aProcess == null)
	        {
	            throw new Exception("Process is null. Unable to proceed further");
	        }
	
	        // Both streams are drained on their own threads because a child process can block once
	        // its output buffer fills, and waitFor would then never return.
	        final InputStream anInputStream = aProcess.getInputStream();
	        final InputStream anErrorStream = aProcess.getErrorStream();
	        itsProcessInputMonitor = new Thread(new Runnable()
	        {
	            public void run()
	            {
	            	  BufferedReader aBufferedReader = null;
	                try
	                {
	                    aBufferedReader = new BufferedReader(new InputStreamReader(anInputStream));
	                    String anInfoLine = null;
	                    // readLine returns null at end of stream, which arrives when the process
	                    // closes its output, so the loop ends with the process.
	                    while ((anInfoLine = aBufferedReader.readLine()) != null)
	                    {
	                        itsLogger.info(anInfoLine);
	                    }
	                }
	                catch (IOException theException)
	                {
	                    itsLogger.error("Error while Reading" + theException);
	                }
	                finally
	                {
	                    if (aBufferedReader != null)
	                    {
	                        try
	                        {
	                            aBufferedReader.close();
	                        }
	                        catch (IOException theException)
	                        {
	                            itsLogger.error("Error while closing BufferedReader " + theException);
	                        }
	                    }
	                }
	            }
	        }, "Macro: OSAction " + theOSCommandName + " (Process Input Monitor)");
	        itsProcessInputMonitor.start();
	
	        itsProcessErrorMonitor = new Thread(new Runnable()
	        {
	            public void run()
	            {
	                BufferedReader aBufferedReader = null;
	                try
	                {
	                    aBufferedReader = new BufferedReader(new InputStreamReader(anErrorStream));
	                    String anErrorLine = null;
	                    while ((anErrorLine = aBufferedReader.readLine()) != null)
	                    {
	                        itsLogger.error(anErrorLine);
	                        // This text is what the Windows command shell prints for an unknown
	                        // program, so an extra hint about quoting the executable path is
	                        // logged.
	                        if (anErrorLine.contains("is not recognized as an internal or external command"))
	                        {
	                        	itsLogger.error("Please check if the File Path is specified in valid format in the macro OS command action settings. The exe file path location should be enclosed in \"\"(double quotes).\n Followed by the path location the command line arguments can be specified as mentioned in the sample command.\n Sample Usage= \"C:\\Test.exe\" AN={$0008,0050}.");
	                        }
	                    }
	                }
	                catch (IOException theException)
	                {
	                    itsLogger.error("Error while Reading" + theException);
	                }
	                finally
	                {
	                    if (aBufferedReader != null)
	                    {
	                        try
	                        {
	                            aBufferedReader.close();
	                        }
	                        catch (IOException theException)
	                        {
	                            itsLogger.error("Error while closing BufferedReader " + theException);
	                        }
	                    }
	                }
	            }
	        }, "Macro: OSAction " + theOSCommandName + " (Process Error Monitor)");
	        itsProcessErrorMonitor.start();
	
	        // A final reference captured by the anonymous monitor below.
	        final Process aFinalProcess = aProcess;
	        itsProcessMonitor = new Thread(new Runnable()
	        {
	            public void run()
	            {
	                try
	                {
	                    // Blocks only this monitor thread; if it is interrupted, the cleanup below
	                    // runs at once, possibly while the process is still running.
	                    aFinalProcess.waitFor();
	                }
	                catch (InterruptedException e)
	                {
	                }
	                itsProcessInputMonitor = null;
	                itsProcessErrorMonitor = null;
	                itsProcessMonitor = null;
	                // Undoes the registration made above for single-instance commands.
	                if (!isMultipleInstance)
	                {
	                    MacroManager.getInstance().removeProcess(theOSCommandName);
	                }
	                // The script is deleted only after the process has ended, so it is not removed
	                // while still being run.
	                aBatchFile.delete();
	            }
	        }, "Macro: OSAction " + theOSCommandName + " (Process Monitor)");
	        itsProcessMonitor.start();
		}
    }

	/**
	 * Builds the script from itsActionList: the first line changes to the starting directory and
	 * each command follows on its own line. Without a working directory the launcher's directory
	 * plus a backslash is used. A given directory is used as is, so it must end in a separator:
	 * "C:\work\" with counter 3 gives "C:\work\action3.bat".
	 */
	private File createBatchFile(String theWorkingDirectory)
    {
        File aBatchFile = null;
        FileWriter tFileWriter = null;
        String sStartingPath = null;
        try
        {
            if (!itsActionList.isEmpty())
            {
            	if(StringUtils.isNullOrEmpty(theWorkingDirectory)){
            		sStartingPath = ViewerLauncher.getWorkingDirectory().concat("\\");
            	}else{
            		sStartingPath = theWorkingDirectory;
            	}
                String sActionScriptName = sStartingPath + "action" + Integer.toString(itsIncrementID++) + ".bat";
                aBatchFile = new File(sActionScriptName);
                tFileWriter = new FileWriter(aBatchFile);
                tFileWriter.write("cd " + sStartingPath + "\n");
                for (final ActionCommand anActionCommand: itsActionList)
                {
                	tFileWriter.write(anActionCommand.getCommand() + "\n");
                }
            }
        }
        catch (Exception theException)
        {
            itsLogger.error("Error while creating batch file.", theException);
        }
        finally
        {
            // Closing flushes the written lines before the method returns, so the script is
            // complete when execute runs it.
            if (tFileWriter != null)
            {
                try
                {
                    tFileWriter.close();
                }
                catch (IOException theException)
                {
                    itsLogger.error("Error while closing FileWriter.", theException);
                }
            }
        }
        return aBatchFile;
    }

	/**
	 * Actions marked hasError, from a missing privilege or a failed encryption, are skipped
	 * without notice. The system-browser path does nothing when the desktop cannot browse, and
	 * throws if the command is not a valid URI. The embedded path opens a new frame for each call.
	 */
	private void launchURL(ActionCommand theURLComand, int theWidth, int theHeight, String theWindowTitle) throws Exception{
		//do not execute if there is an error
		if(!theURLComand.hasError()){
			//use default OS browser
			if(theURLComand.useOSdefaultBrowser()){
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
				    URI anURI = new URI(theURLComand.getCommand());
				    desktop.browse(anURI);
				}
			}else{
				//Launch in embedded window
				itsLogger.info("Execution URL is: " + theURLComand.getCommand());
				ChromiumBrowser aWebBrowser = new ChromiumBrowser();
				aWebBrowser.loadUrl(theURLComand.getCommand());
				
				// Create the embedded browser panel.
				JPanel aPanel = new JPanel();
				aPanel.setLayout(new BorderLayout());
				//set the width and height for browser set as overrides
				if(theURLComand.getWidth() != 0){
					// Overrides apply per dimension: a study size of 800x600 with pax-w=1024 and
					// no pax-h gives a 1024x600 panel.
					theWidth = theURLComand.getWidth();
				}
				if(theURLComand.getHeight() != 0){
					theHeight = theURLComand.getHeight();
				}
				aPanel.setPreferredSize(new Dimension(theWidth, theHeight));
				aPanel.add(aWebBrowser, BorderLayout.CENTER);

				// Create the main application window.
				JFrame aBrowserFrame = new JFrame(theWindowTitle);
				 final ImageIcon anImageIcon = LoadImages.getImage("TorvodorIcon.png");
				 if (anImageIcon != null)
				 {
					 aBrowserFrame.setIconImage(anImageIcon.getImage());
				 }
				// Disposing only this frame on close leaves the rest of the application running.
				aBrowserFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				aBrowserFrame.getContentPane().add(aPanel, BorderLayout.CENTER);
				aBrowserFrame.pack();
				aBrowserFrame.setVisible(true);
				//Show the browser frame as normal frame if it is minimized
				if(aBrowserFrame.getExtendedState() == JFrame.ICONIFIED){
					aBrowserFrame.setExtendedState(JFrame.NORMAL);
				}
			}
		}
	}

	/**
	 * Turns one raw command into the text that execute runs. URL commands drop the reserved query
	 * parameters, which set this object's options, and keep the rest for encryption; other
	 * commands are kept verbatim.
	 */
	private class ActionCommand{
		//url pre-defined parameters
		private boolean useOSdefaultBrowser = false;
		private boolean encodeUrlParams = true;
		private String theCommand;
		private final String LAUNCH_BROWSER = "launchbrowser";
		private final String BROWSER_WIDTH = "pax-w";
		private final String BROWSER_HEIGHT = "pax-h";
		private final String ENCODE_URL_PARAMS = "pax-e";
		private int width = 0;
		private int height = 0;
		private boolean hasError = false;
		//Constructor
		public ActionCommand(String osActionCommand, boolean isURIExecution, OsCommandExecutionInfoBean infoBean){
			if(isURIExecution){
				//split the launcher from its arguments
				String[] launcherAndArgs = osActionCommand.split("\\?");
				String theLauncher = launcherAndArgs[0];
				String theArgList = null;

				String anArgString = (osActionCommand.indexOf("?")==-1) ? "" : osActionCommand.substring(osActionCommand.indexOf("?")+1);
				if(anArgString.length() > 0){
					String[] nameAndValues = anArgString.split("&");
					if(nameAndValues.length > 0){
						for(String param: nameAndValues){
							String[] namevalue = param.split("=");
							//check for name and value pair
							if(namevalue.length == 2){
								// Names are lowercased before matching, so PAX-W works too; values
								// are trimmed before use.
								switch(namevalue[0].toLowerCase()){
									case LAUNCH_BROWSER:
										if("true".equalsIgnoreCase(namevalue[1].trim())){
											useOSdefaultBrowser = true;
										}
										break;
									case ENCODE_URL_PARAMS:
										if("false".equalsIgnoreCase(namevalue[1].trim())){
											encodeUrlParams = false;
										}
										break;
									case BROWSER_WIDTH:
										try{
											// A value that does not parse leaves the field at 0,
											// which launchURL reads as no override.
											width = Integer.parseInt(namevalue[1].trim());
										}catch(Exception e){
											itsLogger.info("the parameter bowser width is not correct. value: " + namevalue[1]);
										}
										break;
									case BROWSER_HEIGHT:
										try{
											height = Integer.parseInt(namevalue[1].trim());
										}catch(Exception e){
											itsLogger.info("the parameter bowser height is not correct. value: " + namevalue[1]);
										}
										break;
									default:
										theArgList = (StringUtils.isNullOrEmpty(theArgList) ? "" : (theArgList + "&")) + param;
										break;
								}
							}else{
								//add the parameter as it is
								itsLogger.debug("the parameter without value. param: " + param);
								theArgList = (StringUtils.isNullOrEmpty(theArgList) ? "" : (theArgList + "&")) + param;
							}
						}
					}
				}
				
				//Verify whether the user has Privileges
				String privilegeId = UrlLaunchServiceConfig.getInstance().getPrivilegeIdByUrl(theLauncher);
				if(!StringUtils.isNullOrEmpty(privilegeId) && !PreferenceManager.getInstance().hasPrivilege(privilegeId)){
					itsLogger.info("User does not have the privilege: " + privilegeId 
							+ ", to launch the URL: " + theLauncher);
					hasError = true;
				}else{
					//Generate encrypted url
					try {
						// The encrypted arguments are appended after a '?', and an empty result
						// leaves only the launcher. Any exception marks the command as an error so
						// that launchURL skips it.
						theCommand = AuthenticationUtils.getEncryptedUrlArguments(infoBean.getrooturl(), theLauncher, theArgList, encodeUrlParams);
						if(StringUtils.isNullOrEmpty(theCommand)){
							theCommand = theLauncher;
						}else{
							theCommand = theLauncher.concat("?").concat(theCommand);
						}
					}catch (Exception anException) {
						itsLogger.error("Unable to encrypt the URL, check the configuration in amicasserver.properties:"+theLauncher, anException);
						hasError = true;
					}
				}
			}else{
				theCommand = osActionCommand;
			}
		}
		
		//getters
		public boolean useOSdefaultBrowser() {
			return useOSdefaultBrowser;
		}

		public boolean hasError() {
			return hasError;
		}
		
		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public String getCommand(){
			return theCommand;
		}
	}
	
}
