package com.torvodor.study.model;

import com.torvodor.client.worklist.core.cache.StudyCacher;
import com.torvodor.client.worklist.core.cache.StudyCacherFatalTransferException;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.SortableArrayList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reference-counted holder pairing a Patient and a Study with the ServerInfo they came from. It
 * also caches copies of the same study fetched from other servers. That cache, the in-progress set
 * and the listeners are transient, so saving to a file keeps only the patient, study and server
 * info.
 */
public class StudyInfo  extends ReferenceCounted implements Serializable{

    /**
     * Static method to deserialize (from a disked copy previously serialized using the other class method saveToFile()) a
     * StudyInfo.
     * 
     * @param theFile File from which to load StudyInfo
     * 
     * @return Loaded up study info
     * 
     * @throws IOException on fail to load/on bad data
     */
    public static StudyInfo loadFromFile (File theFile) throws IOException {
        
        if (theFile == null) {
            throw new NullPointerException("Parameter theFile is null");
        }

        ObjectInputStream anObjectStream = null;
        FileInputStream anInputStream = null;
        CacheFileLockManager.SharedCacheFileLock aLock = null;
        StudyInfo aResult;
        
        try {
            anInputStream = new FileInputStream(theFile);
            // The shared lock covers the stream header and the readObject call, and it is released
            // in finally before the streams are closed.
            aLock = CacheFileLockManager.lockShared(theFile);
            anObjectStream = new ObjectInputStream(new BufferedInputStream(anInputStream));
            aResult = (StudyInfo)anObjectStream.readObject();
        }
        catch (Exception anException)
        {
            itsLogger.error("Error while reading/deserializing StudyInfo from file " + theFile, anException);
            // IOExceptions pass through unchanged. Anything else, such as an unknown class or a
            // cast to StudyInfo failing on another object type, is wrapped so callers catch a
            // single exception type.
            if (anException instanceof IOException) {
                throw (IOException)anException;
            }
            throw new IOException("StudyInfo deserialization from file " + theFile + " failed", anException);
        } 
        finally {
            if (aLock != null) {
                aLock.release();
            }
            if (anObjectStream != null) {
                try { 
                    anObjectStream.close(); 
                }
                catch (Exception anException) {
                    itsLogger.warn("Error while closing file " + theFile, anException);
                }
            }

            if (anInputStream != null) {
                try { 
                    anInputStream.close(); 
                }
                catch (Exception anException) {
                    itsLogger.warn("Error while closing file " + theFile, anException);
                }
            }
        }

        return aResult;
    }

    /**
     * Method that serializes this StudyInfo to the specified file - so that said file could later be loaded into a StudyInfo object using
     * the loadFromFile method.
     *
     * @param theFile File into which to save the StudyInfo
     * @param theLastModifiedTime if non-zero, will be set as the saved file's last modified time
     * @throws IOException on error during write or on serialize fail.
     */
    public void saveToFile (File theFile, long theLastModifiedTime) throws IOException {
        FileOutputStream aDestinationFileOutputStream = null;
        ObjectOutputStream anObjectStream = null;
        CacheFileLockManager.ExclusiveCacheFileLock aLock = null;

        try {
            //Create any needed parent folders to save the file in
            theFile.getParentFile().mkdirs();

            // Writes go through the stream the lock hands out rather than a separately opened file
            // stream.
            aLock = CacheFileLockManager.lockExclusiveInterThreadOnly(theFile);
            aDestinationFileOutputStream = aLock.getLockedOutputStream();
            
            anObjectStream = new ObjectOutputStream(new BufferedOutputStream(aDestinationFileOutputStream));
            
            anObjectStream.writeObject(this);
            // Both layers are flushed so buffered bytes reach the file while the lock is still
            // held.
            anObjectStream.flush();
            aDestinationFileOutputStream.flush();
        }
        catch (Exception anException) {
            itsLogger.error("Error while serializing/writing StudyInfo to file " + theFile, anException);
            if (anException instanceof IOException) {
                throw (IOException)anException;
            }
            throw new IOException("StudyInfo serialization to file " + theFile + " failed", anException);
        } 
        finally {
            if (anObjectStream != null) {
                try { 
                    anObjectStream.close(); 
                }
                catch (Exception anException) {
                    itsLogger.warn("Error while closing file " + theFile, anException);
                }
            }

            if (aDestinationFileOutputStream != null) {
                try { 
                    aDestinationFileOutputStream.close(); 
                }
                catch (Exception anException) {
                    itsLogger.warn("Error while closing file " + theFile, anException);
                }
            }

            // The time is set after both streams are closed so no later write changes it. Zero
            // leaves the time the write produced, and a failure here is only logged.
            if (theLastModifiedTime != 0) {
                try {
                    theFile.setLastModified(theLastModifiedTime);
                }
                catch (Exception anException) {
                    itsLogger.warn("Error setting last modified time for file " + theFile, anException);
                }                    
            }

            // The lock is released last, after the timestamp is set.
            if (aLock != null) {
                aLock.release();
            }
        }
    }
    
    /**
     * Gets the patient associated with the study
     */
    public synchronized Patient getPatient() {
        return itsPatient;
    }
    
    /**
     * Gets the patient associated with the study
     */
    public synchronized Patient getPatient(boolean createEmpty) {
        
        // An empty Patient is created and owned here only when asked for; with false this may
        // return null.
        if (itsPatient == null && createEmpty) {
            itsPatient = new Patient();
            itsPatient.setOwner(this);
        }
        
        return itsPatient;
    }

    /**
     * Returns the study info's source server URL (could be null if local file)
     *
     * @return if study info in file, the server info url - or null
     */
    final public synchronized URL getSourceServerURL() {
        return itsServerInfo == null ? null : itsServerInfo.getURL();
    }

    final public synchronized ServerInfo getServerInfo() {
        return itsServerInfo;
    }

    final public synchronized void setServerInfo(ServerInfo theServerInfo) {
        itsServerInfo = theServerInfo;
    }

    /**
     * Sets the patient associated with the study
     */
    public synchronized void setPatient(Patient thePatient) {
        itsPatient = thePatient;
        if (thePatient != null) {
            thePatient.setOwner(this);
        }
    }
    
    /**
     * Gets the study associated with the patient
     */
    public synchronized Study getStudy() {
        return itsStudy;
    }
    
    /**
     * Sets the study associated with the patient
     */
    public synchronized void setStudy(Study theStudy) {
        //Reference counting - keep study alive as long as info is alive
        if (theStudy != null) {
            // The new study is grabbed before the old one is freed, so setting the same study
            // again never drops its count to zero and disposes it.
            theStudy.grabInstance();
        }
        if (itsStudy != null) {
            itsStudy.freeInstance();
        }
        itsStudy = theStudy;
        if (theStudy != null) {
            theStudy.setOwner(this);
        }
    }
    
    /**
     * Sets the patient and study to null.
     */
    public synchronized void reset() {
        // Going through setStudy frees this info's reference to the current study.
        setPatient(null);
        setStudy(null);
    }

    /**
     * Merges the images of the given StudyInfo in to this one
     *
     * @param theStudyInfo Study Info with Study containing Series of Images to be merged into the Study within this StudyInfo
     */
    public void merge(StudyInfo theStudyInfo) {
        
        // Nothing is merged unless the other info has both a study and a patient; this info must
        // already hold a study.
        if (theStudyInfo.getStudy() == null || theStudyInfo.getPatient() == null) {
            return;
        }            

        // Only this lock is held; the other info is read through its own synchronized getters, so
        // the two locks are never held together here.
        synchronized(this) {
            itsStudy.merge(theStudyInfo.getStudy());
        }

        // The source gives up its reference to its study once the contents are merged here.
        theStudyInfo.setStudy(null);
    }
    

    /**
     * Returns XML representation of entire study database.
     */
    public synchronized StringBuffer toXML(StringBuffer theBuffer) {
        if (theBuffer == null) {
            
            //Estimate the initial buffer size from the number of series and images;
            //StringBuffer grows as needed beyond this.
            int anElementCount = 0;
            if (itsStudy != null) {
                SortableArrayList<Series> aSeriesArray = itsStudy.getSeriesList();
                for (Series aSeries : aSeriesArray) {
                    anElementCount += aSeries.getImageCount() + 1; //+1 for this series
                }
            }
            
            // Example: 2 series of 10 images each gives 22 elements, so the initial capacity is
            // 2560 + 22 * 800 = 20160 characters.
            theBuffer = new StringBuffer(2560 + (anElementCount * 800));
        }

        theBuffer.append("<StudyInfo>\n");
        if (itsPatient != null) {
            itsPatient.toXML(theBuffer);
        }
        
        if(itsStudy != null){
            itsStudy.toXML(theBuffer, true);
        }
        
        theBuffer.append("</StudyInfo>");
        return theBuffer;
    }
    
    public synchronized void addStudyEventListener(StudyEventListener theListener) {
        // Created on first add; being transient, it is also absent on an instance loaded from file
        // until a listener is added.
        if (itsStudyEventListeners == null) {
            itsStudyEventListeners = new LinkedList<StudyEventListener>();
        }
        itsStudyEventListeners.add(theListener);
    }
    
    public synchronized void removeStudyEventListener(StudyEventListener theListener) {
        if (itsStudyEventListeners != null) {
            itsStudyEventListeners.remove(theListener);
        }
    }
    
    /**
     * Listeners are copied under the lock and called outside it, so a callback may add or remove
     * listeners. One failing listener is logged and the rest still run.
     */
    protected void fireStudyEventNotification(StudyEvent theEvent) {
        ArrayList<StudyEventListener> aListenerList;
        
        synchronized (this) {
            if (itsStudyEventListeners == null) {
                return;
            }
            
            aListenerList = new ArrayList<StudyEventListener>(itsStudyEventListeners.size());
            aListenerList.addAll(itsStudyEventListeners);
        }
        
        for (StudyEventListener aListener : aListenerList) {
            // Null entries are skipped since addStudyEventListener accepts null.
            if (aListener != null) {
                try {
                    aListener.updated(theEvent);
                }
                catch (Exception anException) {
                    itsLogger.error("Callback threw exception", anException);
                }
            }
        }
    }
    
    /**
     * Returns this study as held by the given server. Returns this for our own server URL, and
     * null when either server URL or our study is missing. Results are cached per URL, and only
     * one thread transfers a given URL while the others wait.
     */
    public StudyInfo getStudyInfoForServer(ServerInfo theServerInfo) throws StudyCacherFatalTransferException {

        if (theServerInfo == null) {
            return null;
        }
        
        URL aQueryInProgressURL = null;
        URL aQueryURL = theServerInfo.getURL();
        File [] aDirectoryList = new File[1];
        StudyInfo aResult;

        try {
            
            String aStudyInstanceUID;

            synchronized (this) {
                if (aQueryURL == null || itsServerInfo == null || itsServerInfo.getURL() == null || itsStudy == null) {
                    return null;
                }

                aStudyInstanceUID = itsStudy.getStudyInstanceUID();
                
                try {
                    //Same server as our own source - no transfer needed
                    if (aQueryURL.toURI().equals(itsServerInfo.getURL().toURI())) {
                        return this;
                    }                
                }
                catch (Exception aURIConvertException) {
                    itsLogger.warn("Cannot convert URL to URI: " + aURIConvertException.getMessage());
                }

                if (itsQueryInProgressList == null) {
                    itsQueryInProgressList = new HashSet<URL>();
                }
                
                if (itsOtherServerStudyInfo == null) {
                    itsOtherServerStudyInfo = new HashMap<URL, StudyInfo>();
                }
                else if (itsOtherServerStudyInfo.containsKey(aQueryURL) && !itsQueryInProgressList.contains(aQueryURL)) {
                    return itsOtherServerStudyInfo.get(aQueryURL);
                }
                
                //Place a placeholder immediately for queried URL in to the Map
                itsOtherServerStudyInfo.put(aQueryURL, null);
            }

            //Perform the actual transfer work
            synchronized (itsQueryInProgressList) {
                //Block if needed until xfer in progress has finished before checking...
                while (itsQueryInProgressList.contains(aQueryURL)) 
                {
                    try { 
                        // wait releases the set's monitor; the notifyAll in finally wakes waiters
                        // to recheck. An interrupt is logged and the wait continues.
                        itsQueryInProgressList.wait(); 
                    }
                    catch (InterruptedException anException) {
                        itsLogger.error(anException.getMessage(), anException);
                    }
                }

                // Both monitors are held here, in-progress set first and this second; no code path
                // takes them in the reverse order.
                synchronized (this) {
                    //Now see if the result was stored by another thread's xfer
                    aResult = itsOtherServerStudyInfo.get(aQueryURL);
                    if (aResult == null) {
                        //Not in place/found - have our thread do the xfer
                        aQueryInProgressURL = aQueryURL;
                        itsQueryInProgressList.add(aQueryInProgressURL);
                    }
                }
            }

            if (aResult == null) {
                //Ask the StudyCacher for the study info from the given server
                aResult = StudyCacher.getStudyInfo(theServerInfo, aStudyInstanceUID, aDirectoryList);
               
                //Store the result for later lookups of this server
                if (aResult != null) {
                    synchronized (this) {
                        itsOtherServerStudyInfo.put(aQueryURL, aResult);
                    }
                }
            }
                        
            return aResult;
        }
        finally {
            // Runs on every exit, including a fatal transfer exception, so waiting threads are
            // always woken.
            if (aQueryInProgressURL != null) {
                synchronized (itsQueryInProgressList) {
                    itsQueryInProgressList.remove(aQueryInProgressURL);
                    //Notify any other threads that might now want to run with info from the URL
                    //that is now in itsOtherServerStudyInfo
                    itsQueryInProgressList.notifyAll();
                }
            }
        }
    }

    /**
     * Overridden method used to free the owned study and the other server StudyInfo copies of this StudyInfo
     */
    protected synchronized void dispose() {
        
        // The call-chain check runs only when tracing is on, and a misuse is only logged.
        if (ReferenceCounted.itsReferenceCountTracing) {
            try {
                //Validate that we were called from within the reference counting framework, not directly. We should NOT
                //directly call dispose() as its called internally as needed. Thus add detection of this (for during debugging)
                checkDisposeCallChainOK();

            }
            catch (RuntimeException anException) {
                itsLogger.warn("Detected that dispose() called from outside of ReferenceCounted mechanism. Likely an error to call dispose() directly", anException);
            }
        }

        // Releases this info's reference to its study and to each cached other-server copy; null
        // placeholders are skipped and map entries stay in place.
        if (itsStudy != null) {
            itsStudy.freeInstance();
            itsStudy = null;
        }
        
        if (itsOtherServerStudyInfo != null) {
            for (StudyInfo aStudyInfo : itsOtherServerStudyInfo.values()) {
                if (aStudyInfo != null) {
                    aStudyInfo.freeInstance();
                }
            }
        }
    }
    
    private Patient itsPatient;
    private Study itsStudy;
    
    private ServerInfo itsServerInfo;
    /**
     * Keyed by server URL. A null value marks a fetch that has started or one that found nothing.
     */
    private transient HashMap<URL, StudyInfo> itsOtherServerStudyInfo;
    //Server URLs with a transfer currently in progress
    private transient HashSet<URL> itsQueryInProgressList = new HashSet<URL>();
    private transient List<StudyEventListener> itsStudyEventListeners;
    
    private static final Logger itsLogger = Logger.getLogger(StudyInfo.class);
    private static final long serialVersionUID = 6599079458680914682L;

    /**
     * Runs once when the class loads. A DICOM library init failure is printed, not thrown, so the
     * class still loads.
     */
    static
    {
        String aJarPath = TorvodorApplicationDirectoryLocator.getViewerJarPath();
        if (aJarPath != null) {
            try {
                DICOMLibProxy.initializeDICOMLib(aJarPath);
            } catch (DICOMProxyException anException) {
                anException.printStackTrace();
            }
        }
        else {
            itsLogger.error("StudyInfo static initializer: unable to perform DICOMLibProxy.initializeDICOMLib(String) due to null viewer jar path");
        }
    }
}
