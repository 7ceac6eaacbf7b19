/*
 * Builds a zip archive on disk from folders, single files and the entries of other zip archives,
 * and reports progress to registered listeners. A caller opens the archive with openZip, adds
 * content with the add methods, then calls closeZip. Every add method writes through the one
 * ZipOutputStream and the shared buffer that openZip creates. addFolderToZip first sums the sizes
 * of all included files with getFolderSize, then walks the tree recursively. After each file it
 * raises the copied-byte count, so a percentage goes out as a PROGRESS event between STARTED and
 * COMPLETED, and stopZipping sets a flag the walk checks before each entry.
 */
package com.torvodor.dicomdir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/*
 * A class to provide the zip functionality to the folders and files
 * Note: The entry must be added into the zip if the files need to be added to 
 * the particular path. check the function to know more about the path
 */
public class FolderZipper
{
    private static final Logger itsLogger = Logger.getLogger(FolderZipper.class);
    /**
     * Copy buffer shared by addFile and addZipFile; it is allocated in openZip, so it is null
     * until openZip has run.
     */
    private byte itsBuffer[]; 
    private final int BUFFER_SIZE = 11024; 
    
    private ZipOutputStream itsZipOutputStream ;
    private FileOutputStream itsFileOutputStream;
    /**
     * Set by stopZipping and read by addFolder before each directory entry; openZip does not reset
     * it, so once set, every later folder walk on this instance stops at its first entry.
     */
    private boolean itsStopZipProcess = false;
    
    
    // Folder zipper listeners
    private ArrayList<FolderZipperListener> itsFolderZipperListeners = new ArrayList<FolderZipperListener>();
    /**
     * Guards adding and removing on the listener list.
     */
    private Object itsFolderZipperListenerLock  = new Object();
    
    /**
     * Sum of the lengths of all included files under the folder being zipped, set by
     * addFolderToZip through getFolderSize; it is the denominator of the progress percentage.
     */
    long itsTotalFileSize;
    /**
     * Bytes of source files written so far, added one whole file at a time in addFile; it is the
     * numerator of the progress percentage.
     */
    long itsTotalBytesCopied;
    
    /*
     * Adds FolderZipperListener
     * @param theFolderZipperListener {@link FolderZipperListener}
     */
    public void addFolderZipperListener (FolderZipperListener theFolderZipperListener)
    {
        synchronized (itsFolderZipperListenerLock) 
        {
            itsFolderZipperListeners.add(theFolderZipperListener);
        }
    }

    /*
     * Removes FolderZipperListener  
     * @param theFolderZipperListener {@link FolderZipperListener}
     */
    public boolean removeFolderZipperListener (FolderZipperListener theFolderZipperListener)
    {
        boolean isRemoved;
        synchronized (itsFolderZipperListenerLock) 
        {
            // List.remove drops only the first equal listener, so a listener registered twice
            // needs two calls; when nothing matched, the miss is logged and false is returned.
            isRemoved = itsFolderZipperListeners.remove(theFolderZipperListener);
            if(!isRemoved)
                itsLogger.warn("Remove Listener: Listener not found: " + theFolderZipperListener);
        }
        
        return isRemoved;
    }

    /*
     * Notifies all registered listeners with the given event, message and percentage
     * @param theEvent
     * @param theMsg
     * @param thePercentage
     */
    protected void notifyListeners(FolderZipperListener.FolderZipperEvent theEvent,
            String theMsg,
            int thePercentage)
    {
        if (itsFolderZipperListenerLock == null)
        {
            itsLogger.warn("notifyListener: Listener not found ");
            return;
        }
        
        // Listeners are called on a copy of the list, so a listener that adds or removes listeners
        // inside updateProgress does not disturb this loop.
        @SuppressWarnings("unchecked")
        ArrayList<FolderZipperListener> aClonedListeners = 
            (ArrayList<FolderZipperListener>)itsFolderZipperListeners.clone();
        for(FolderZipperListener aFolderZipperListener: aClonedListeners)
        {
            aFolderZipperListener.updateProgress(theEvent, theMsg, thePercentage);
        }
    }
    
    /*
     * Removes the listeners and closes the zip
     */
    protected void dispose()
    {
        // A failure while closing, such as an IOException from closeZip, is logged instead of
        // thrown, so a caller can use dispose for cleanup without its own catch.
        try
        {
            itsFolderZipperListeners.clear();
            closeZip();
        }
        catch (Exception anException)
        {
            itsLogger.error(anException.getMessage(), anException);
        }
    }
    
    /**
     * Only sets the flag; the running addFolder throws InterruptedException at its next directory
     * entry, and the entries already written stay in the still-open archive for the caller to
     * close.
     */
    public void stopZipping()
    {
        itsStopZipProcess = true;
    }
    
    public void openZip(String theDestZipFile) throws FileNotFoundException
    {
        openZip (new File(theDestZipFile));
    }
    
    /**
     * Resets both byte counters, allocates the copy buffer and creates any missing parent folders
     * before opening the stream, because FileOutputStream cannot create folders; an existing file
     * at the path is overwritten. The add methods write through the stream opened here, so this
     * must be called first.
     */
    public void openZip(File theDestZipFile) throws FileNotFoundException
    {
        itsTotalFileSize = 0;
        itsTotalBytesCopied = 0;
        itsBuffer = new byte[BUFFER_SIZE]; 
 
        File aParentFolder = theDestZipFile.getParentFile();
        if(aParentFolder != null && !aParentFolder.exists())
        {
            // A false result from mkdirs means the folder tree could not be created; this is
            // reported as a FileNotFoundException, the same type the constructor below throws.
            if(!aParentFolder.mkdirs())
            {
                throw new FileNotFoundException("Failed to create the folder " + 
                                                aParentFolder.getAbsolutePath());
            }
        }
        itsFileOutputStream = new FileOutputStream(theDestZipFile);
        itsZipOutputStream = new ZipOutputStream(itsFileOutputStream);
    }
   
    public void closeZip() throws IOException
    {
        // Closing the ZipOutputStream writes the archive's central directory, without which the
        // file is not a readable zip; the fields are set to null so a second call, for example
        // from dispose, does nothing.
        if (itsZipOutputStream != null)
        {
            itsZipOutputStream.flush();
            itsZipOutputStream.close();
            itsZipOutputStream = null;
        }
        
        if (itsFileOutputStream != null)
        {
            itsFileOutputStream.close();
            itsFileOutputStream = null;
        }
    }
    
    public void addFolderToZip(File theSourceFolder) 
            throws FileNotFoundException, InterruptedException, IOException
    {
        addFolderToZip(theSourceFolder,"");
    }
    
    public void addFolderToZip(File theSourceFolder, String theZipPath) 
            throws FileNotFoundException, InterruptedException, IOException
    {
        addFolderToZip(theSourceFolder,theZipPath, null);
    }
    
    public void addFolderToZip(File theSourceFolder, ArrayList<File> theFilesToExclude)
            throws FileNotFoundException, InterruptedException, IOException
    {
        addFolderToZip(theSourceFolder,"", theFilesToExclude);
    }
    
    /**
     * Sends STARTED with 0 before the walk and COMPLETED with 100 after it; if the walk throws,
     * for example InterruptedException after stopZipping, COMPLETED is not sent.
     */
    public void addFolderToZip(File theSourceFolder, String theZipPath, ArrayList<File> theFilesToExclude)
        throws FileNotFoundException, InterruptedException, IOException
    {
        // A null exclusion list is replaced with an empty one so contains can be called without
        // checks.
        if(theFilesToExclude == null)
            theFilesToExclude = new ArrayList<File>();
        
        notifyListeners(FolderZipperListener.FolderZipperEvent.STARTED , "Folder Zip Process Started", 0 );
        
        // The totals are reset on every call, so when one archive gets several folders, as in
        // main, each folder's progress runs from 0 to 100 on its own.
        itsTotalFileSize = getFolderSize(theSourceFolder, theFilesToExclude);
        itsTotalBytesCopied = 0;

        addFolder(theSourceFolder, theZipPath, theFilesToExclude);
        
        notifyListeners(FolderZipperListener.FolderZipperEvent.COMPLETED , "Folder Zip Process Completed", 100 );
    }
    
    public void addFileToZip(File theSourceFile)
        throws FileNotFoundException, IOException
    {
        addFileToZip(theSourceFile,"");
    }
    
    public void addFileToZip(File theSourceFile, String theZipPath)
        throws FileNotFoundException, IOException
    {
        // Directories are rejected with the unchecked InvalidParameterException; addFolderToZip
        // handles them instead.
        if(theSourceFile.isDirectory())
        {
            throw new InvalidParameterException(theSourceFile + " is directory."); 
        }
        addFile(theSourceFile, theZipPath);
    }
    
    public void addZipFileToZip(File theSourceFile)
            throws FileNotFoundException, IOException
    {
        addZipFileToZip(theSourceFile,"");
    }
    
    public void addZipFileToZip(File theSourceZipFile, String theZipPath)
            throws FileNotFoundException, IOException
    {
        if(theSourceZipFile.isDirectory())
        {
            throw new InvalidParameterException(theSourceZipFile + " is directory."); 
        }
        addZipFile(theSourceZipFile, theZipPath);
    }
    
    private void addFolder(File theSourceFolder, String theZipPath, ArrayList<File> theFilesToExclude) 
            throws InterruptedException, FileNotFoundException, IOException
    {
        // Entries are visited in the order File.list returns them, which is not defined, and the
        // stop flag is checked before each one.
        for(String aFileName : theSourceFolder.list())
        {
            if(itsStopZipProcess)
            {
                throw new InterruptedException("Stop zipping the file");
            }

            // Exclusion is matched by File.equals on this built path, so an excluded item must be
            // given as the source folder path plus its name; an excluded folder skips its whole
            // subtree.
            File aSourceFile = new File(theSourceFolder + "/" + aFileName);
            if(theFilesToExclude.contains(aSourceFile))
            {
                itsLogger.debug("Excluding: " + aSourceFile);
                continue;
            }

            String aZipPath = theZipPath;
            
            // A subfolder extends the entry prefix instead of getting an entry of its own: folder
            // Report under zip path Images gives prefix Images/Report, and under an empty path
            // just Report. No directory entries are written, so an empty folder adds nothing to
            // the archive.
            if(aSourceFile.isDirectory())
            {
                /*
                 * Entry path must be added if the files need to be added
                 * to the specified path else files are added to the parent folder.
                 */ 
                if(aZipPath.equals(""))
                {
                    aZipPath = aSourceFile.getName();   // /Report
                }
                else
                {
                    aZipPath = aZipPath + "/" + aSourceFile.getName(); // /Images/PT10032334/ST12344570/Report
                }
                
                itsLogger.debug("Zipping Folder: " + aSourceFile);
                addFolder(aSourceFile, aZipPath, theFilesToExclude);
            }
            else
            {
                /*
                 * Entry Path must be blank if the File need to be added to parent
                 * Otherwise File will be added to specified path
                 */
                addFile(aSourceFile, aZipPath );
            }
        }
        
    }
    
    private void addFile(File theSourceFile, String theZipPath) 
        throws FileNotFoundException, IOException
    {
        int aReadCount = 0; 
        
        // The entry name is the file name, prefixed by theZipPath and a slash unless that path is
        // empty: file a.dcm under Images/Report becomes Images/Report/a.dcm.
        String aZipEntryName = theSourceFile.getName(); 
        FileInputStream aFileInputStream = new FileInputStream(theSourceFile);
        
        if(!theZipPath.equals(""))
        {   
            aZipEntryName = theZipPath + "/" + aZipEntryName; // /Statements/123460/000000000.dcm
        }
        
        // putNextEntry closes any previous entry, so entries are written one after another through
        // the single output stream.
        itsZipOutputStream.putNextEntry(new ZipEntry(aZipEntryName));
        
        // The loop ends when read returns -1 at end of file; only the first aReadCount bytes of
        // the buffer are valid on each pass.
        while( (aReadCount = aFileInputStream.read(itsBuffer)) > 0 )
        { 
            itsZipOutputStream.write(itsBuffer, 0, aReadCount);
        } 
        
        aFileInputStream.close();
        // The file's full length is counted once it has been written, so the percentage moves in
        // whole-file steps.
        itsTotalBytesCopied += theSourceFile.length();
        updateProgress("Zipping File " + theZipPath + theSourceFile.getName());
    }
    
    /**
     * Each entry of the source archive is added again under its own name, prefixed as in addFile;
     * only the name goes into the new ZipEntry, and unlike addFile no progress is reported.
     */
    private void addZipFile(File theSourceFile, String theZipPath) 
            throws FileNotFoundException, IOException
    {
        int aReadCount = 0; 
        
        FileInputStream aFileInputStream = new FileInputStream(theSourceFile);
        ZipInputStream aZipInputStream = new ZipInputStream(aFileInputStream);
        ZipEntry aZipEntry = aZipInputStream.getNextEntry();
        
        while (aZipEntry != null)
        {

            String aZipEntryName = aZipEntry.getName(); 
            
            if(!theZipPath.equals(""))
            {   
                aZipEntryName = theZipPath + "/" + aZipEntryName; // /Statements/123460/000000000.dcm
            }
            
            itsZipOutputStream.putNextEntry(new ZipEntry(aZipEntryName));
            
            // ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
            // one entry's data before getNextEntry moves on.
            while( (aReadCount = aZipInputStream.read(itsBuffer)) > 0 )
            { 
                itsZipOutputStream.write(itsBuffer, 0, aReadCount);
            } 
            
            aZipEntry = aZipInputStream.getNextEntry();

        };
       
        // Closing the ZipInputStream also closes the FileInputStream beneath it.
        aZipInputStream.close();
       
    }
    
    private void updateProgress(String theMsg)
    {
        // The cast to double keeps the division from truncating to 0 before multiplying: with 4000
        // bytes in total and 1000 copied, 1000.0 / 4000 * 100 gives 25.
        int aFileCopiedPercentage = (int) ((double) itsTotalBytesCopied / itsTotalFileSize * 100);
        notifyListeners(FolderZipperListener.FolderZipperEvent.PROGRESS , theMsg, aFileCopiedPercentage );
    }
    
    /**
     * Recursively sums file lengths under the folder and skips excluded paths by the same
     * File.equals rule as addFolder, so the total matches what addFolder writes; folders
     * themselves add nothing.
     */
    public static long getFolderSize(File theSourceFolder, ArrayList<File> theFilesToExclude) 
            throws InterruptedException
    {
        long aFolderSize = 0;
        
        for(String aFileName : theSourceFolder.list())
        {

            File aSourceFile = new File(theSourceFolder + "/" + aFileName);
            
            if(theFilesToExclude.contains(aSourceFile))
            {
                itsLogger.debug("Excluding getFolderSize Path: " + aSourceFile);
                continue;
            }
            
            if(aSourceFile.isDirectory())
            {   
                itsLogger.debug("getFolderSize Folder: " + aSourceFile);
                aFolderSize += getFolderSize(aSourceFile, theFilesToExclude);
            }
            else
            {
                itsLogger.debug("getFolderSize File: " + aSourceFile);
                aFolderSize += aSourceFile.length();
            }
        }
        
        return aFolderSize;
    }

    
    
    /**
     * Manual run: logs to the console, prints each event from a listener, and zips two folders
     * into one archive while leaving out a set of subfolders.
     */
    public static void main(String[] aArgments)
    {
        try
        {
            Logger.getRoot().addAppender(new ConsoleAppender(new PatternLayout("[%t] %-5p %c %x %m%n")));
            
            FolderZipper aFolderZipper = new FolderZipper();
            
            aFolderZipper.addFolderZipperListener(new FolderZipperListener() {
                
                @Override
                public void updateProgress(FolderZipperEvent theEventTag, String theMessage, int thePercentage)
                {
                    itsLogger.info(theMessage + " " + thePercentage + "%");
                }
            });
            
            String aDestZipFile = "C:\\Users\\sample_user\\AppData\\LocalLow\\AMICAS\\cdviewercache\\Out.zip";
            String aSourceFolder = "C:\\Users\\sample_user\\AppData\\LocalLow\\AMICAS\\cdviewercache\\Viewer";
            String aJREBinFolder = "C:\\Users\\sample_user\\AppData\\LocalLow\\AMICAS\\cdviewercache\\JREBin";
            
            
            String[] itsExcludeFolderStrList = { "bin\\R3D32","bin\\R3D64" };
            String[] itsExcludeFolderStrListFor64 = { "bin", "privatejre"};
            ArrayList<File> aFilesToExclude = new ArrayList<File>();

            // An exclusion is added only when its path exists, so absent subfolders are ignored.
            for (int i = 0; i < itsExcludeFolderStrList.length; i++)
            {
                String anExecludeFileName = aSourceFolder
                        + File.separatorChar + itsExcludeFolderStrList[i];
                File aFileToExclude = new File(anExecludeFileName);
                if (aFileToExclude.exists())
                {
                    aFilesToExclude.add(aFileToExclude);
                }
            }
            
            // Exclusion for 64 bit Viewer will happen here 
            for (int i = 0; i < itsExcludeFolderStrListFor64.length; i++)
            {
                String anExecludeFileName = aSourceFolder + File.separatorChar
                        + itsExcludeFolderStrListFor64[i];

                File aFileToExclude = new File(anExecludeFileName);
                if (aFileToExclude.exists())
                {
                    aFilesToExclude.add(aFileToExclude);
                }
            }
            
            // This size is only logged; addFolderToZip computes its own total.
            long aFolderSize = getFolderSize(new File(aSourceFolder), aFilesToExclude);
            itsLogger.info("Folder Size is " + aFolderSize);
            
            // The archive is opened before the adds and must be closed after them to be complete.
            aFolderZipper.openZip(aDestZipFile);
            aFolderZipper.addFolderToZip(new File(aSourceFolder), aFilesToExclude);
            aFolderZipper.addFolderToZip(new File(aJREBinFolder), aFilesToExclude);
            aFolderZipper.closeZip();
            
            itsLogger.info("Folder Zipped");
            
            
            
            
        }
        catch (Exception anException)
        {
            itsLogger.error(anException.getMessage(), anException);
        }
    }
}
