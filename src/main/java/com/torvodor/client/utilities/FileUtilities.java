package com.torvodor.client.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Some tiny file utilities that aren't anywhere else in the source tree.
 */
public class FileUtilities{
	
	/** 1 second */
	static final int DELETE_RETRY_MSEC = 1000; 
  /**
   * Copy a file
   * 
   * @param inFile - input file
   * @param outFile - output file
   * @return true if successful
   * @throws IOException 
   */
  static public boolean copyFile(File inFile, File outFile) throws IOException{
    // A missing source throws; any other failure is printed and gives false. The whole file is
    // held in memory, its size cast to int.
    boolean fSuccess = false;

    if (!inFile.exists()) {
      throw new FileNotFoundException(inFile.toString());
    }
    FileInputStream fInput = null;
    FileOutputStream fOutput = null;
    BufferedInputStream bInput = null;
    BufferedOutputStream bOutput = null;
    byte []contents = null;
    try {
      // Read in the contents of the file.
      fInput = new FileInputStream(inFile);
      
      // Create output directory if necessary. If it exists we leave it alone.
      String sParent = outFile.getParent();
      // A bare file name has no parent, and new File(null) throws NullPointerException, which the
      // catch turns into false.
      File parentDir = new File(sParent);
      if (!parentDir.exists()) {
        parentDir.mkdirs();
      }
      fOutput = new FileOutputStream(outFile); 
      
      int nSize = (int)inFile.length();
      contents = new byte[nSize];
      bInput = new BufferedInputStream(fInput);
      bOutput = new BufferedOutputStream(fOutput);

      // A single read must fill the buffer; a shorter read counts as a failure.
      int nRead = bInput.read(contents);
      if(nRead != nSize){
        throw new IOException("File read failure: Read "+nRead+" bytes out of "+nSize+" bytes for file "+inFile.getPath());
      }

      bOutput.write(contents);
      fSuccess = true;
    }
    catch(Exception e) {
      e.printStackTrace(System.err);
      fSuccess = false;
    }
    finally {
      // The buffered wrappers are closed before the raw streams, so bOutput flushes its data into
      // fOutput while it is still open.
      if (bInput != null) {
        try {
          bInput.close();
        }
        catch (Exception e) {}
      }
      if (bOutput != null) {
        try {
          bOutput.close();
        }
        catch (Exception e) {}
      }
      if (fInput != null) {
        try {
          fInput.close();
        }
        catch (Exception e) {}
      }
      if (fOutput != null) {
        try {
          fOutput.close();
        }
        catch (Exception e) {}
      }
    }
    bInput = null;
    bOutput = null;
    fInput = null;
    fOutput = null;
    return fSuccess;
  }

  public static boolean recursiveDelete(File directory){
  	return recursiveDelete(directory, true);
  }
  
  /**
   * Children are always deleted (the recursion passes true); the flag only spares the top level.
   * The result reflects only the top-level step, and a missing path gives false.
   */
  public static boolean recursiveDelete(File directory, boolean deleteTopLevelDir){
    boolean success = false;

    if(directory.exists() == true){
      if(directory.isDirectory() == true){
        String[] subdirectoryToTrash = directory.list();
        String sPath = directory.getPath();
        for(int j = 0; j < subdirectoryToTrash.length; j++){
          File subdirFile = new File(directory, subdirectoryToTrash[j]);
          // Recurse
          recursiveDelete(subdirFile);
        }
        if(deleteTopLevelDir) {
        	success = directory.delete();
        } else {
        	success = true;
        }
      }
      else{
      	if(deleteTopLevelDir) {
      		success = directory.delete();
      	} else {
      		success = true;
      	}
      }
    }

    return success;
  }

  /**
   * copy directoryFrom to directoryTo, recursing as necessary
   * 
   * @param directoryFrom
   * @param directoryTo
   * @return true on success
   */
  public static boolean recursiveCopy(File directoryFrom, File directoryTo){
    // Children are copied before directoryTo exists; copyFile creates missing parents, so this
    // order works. A child failure is printed and makes the result false. A missing source gives
    // false.
    boolean success = false;
    boolean allCopied = true;

    if(directoryFrom.exists() == true){
      if(directoryFrom.isDirectory() == true){
        String[] subdirectoryToCopy = directoryFrom.list();
        String DirectoryFromPath = directoryFrom.getPath();
        String desPath = directoryTo.getPath();
        for(int j = 0; j < subdirectoryToCopy.length; j++){
          File subdirFile = new File(directoryFrom, subdirectoryToCopy[j]);
          File destFile=new File(desPath, subdirectoryToCopy[j]);
          // Recurse on each file or subdir within the dir we're copying
          success = recursiveCopy(subdirFile, destFile);
          if(!success) {
        	  allCopied = false;
        	  System.out.println("There was a recursion failure somewhere. subdirFile = " + subdirFile + " , destFile = " + destFile);
          }
        }
        // only do this once at the outter level since mkdirs() creates all necessary directories
        if(!directoryTo.exists()) {
          success = directoryTo.mkdirs();
          if(!success) {
          	System.out.println("mkdirs failed, directoryTo = " + directoryTo);
          }
        } else {
        	success = true;
        }
        success = success && allCopied;
      }
      else{
        // a simple file copy
        try {
          success = copyFile(directoryFrom, directoryTo);
          if(!success) {
          	System.out.println("copyFileFailed, directoryFrom = " + directoryFrom + " , directoryTo = " + directoryTo);
          }
        }
        catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
    }
    else {
    	System.out.println("directoryFrom.exists() is false, directoryFrom = " + directoryFrom);
    }

    return success;
  }

  /**
   * copy directoryFrom to directoryTo, recurse all the way or not?
   * 
   * @param directoryFrom
   * @param directoryTo
   * @return true on success
   */
  public static boolean copySingleFolder(File directoryFrom, File directoryTo) {
    return copySingleFolder(directoryFrom, directoryTo, true);
  }
  
  /**
   * @return true on success
   *
   */
  public static boolean copySingleFolder(File directoryFrom, File directoryTo, boolean recurse){
    // With recurse, only the plain files directly inside directoryFrom are copied; subdirectories
    // reach the isDirectory branch with recurse false and return true without being created. A
    // file source is copied whatever recurse is.
    boolean success = false;
    boolean allCopied = true;

    if(directoryFrom.exists() == true){
      if(directoryFrom.isDirectory() == true && recurse){
        String[] subdirectoryToCopy = directoryFrom.list();
        String DirectoryFromPath = directoryFrom.getPath();
        String desPath = directoryTo.getPath();
        for(int j = 0; j < subdirectoryToCopy.length; j++){
          File subdirFile = new File(directoryFrom, subdirectoryToCopy[j]);
          File destFile=new File(desPath, subdirectoryToCopy[j]);
          // Recurse on each file or subdir within the dir we're copying
          success = copySingleFolder(subdirFile, destFile, false);
          if(!success) {
        	  allCopied = false;
        	  System.out.println("There was a folder copy failure somewhere. subdirFile = " + subdirFile + " , destFile = " + destFile);
          }
        }
        // only do this once at the outter level since mkdirs() creates all necessary directories
        if(!directoryTo.exists()) {
          success = directoryTo.mkdirs();
          if(!success) {
        	  System.out.println("mkdirs failed, directoryTo = " + directoryTo);
          }
        } else {
        	success = true;
        }
        success = success && allCopied;
      }
      else if (directoryFrom.isDirectory()) {
        // don't do anything since folder is already created
    	  return true;
      }
			else {
        // a simple file copy
        try {
          success = copyFile(directoryFrom, directoryTo);
          if(!success) {
        	  System.out.println("copyFileFailed, directoryFrom = " + directoryFrom + " , directoryTo = " + directoryTo);
          }
        }
        catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      }
    }
    else {
    	System.out.println("directoryFrom.exists() is false, directoryFrom = " + directoryFrom);
    }

    return success;
  }

  /** Whether file or directory,  this should delete it */
  public static void deleteFile(File file) {
    // N.B. file.delete() does *not* throw exceptions
    boolean success = false;

    if (file != null) {
      if (!file.exists()) {
        throw new RuntimeException("FileUtilities:deleteFile failed:"+file+" => "+file.getPath()+" does not exist");
      }

      if (file.isDirectory()) {
        success = recursiveDelete(file);

        // Success is judged by whether the directory still exists, not by recursiveDelete's
        // result.
        if (file.exists()) {
          success = false;
        }
        else {
          success = true;
        }
      }
      else {
      	try {
      		success = file.delete();
      	}
      	catch (Exception e) {
      		// The retry happens only when delete throws; a plain false return is not retried and
      		// ends in the exception below.
      		System.err.println(new StringBuilder().append("FileUtilities:deleteFile failed:").append(file.getPath()).append(": will retry in ").append(DELETE_RETRY_MSEC / 1000.0).append(" seconds").toString());
      		try {
      			Thread.sleep(DELETE_RETRY_MSEC);
      		} catch (Exception e1) {} // ignore sleep exceptions
      		try {
      			success = file.delete();
      		} catch (RuntimeException e3) {
      			System.err.println("FileUtilities:deleteFile failed on second attempt:"+file.getPath());
      			throw e3;
      		}
      	}
      }

      if (!success) {
        throw new RuntimeException("FileUtilities:Failed to delete file: "+file.getPath());
      }
    }
    else {
      throw new RuntimeException("FileUtilities:deleteFile: null file");
    }
  }
}
