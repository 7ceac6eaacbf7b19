package com.torvodor.study.query;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMLibProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class FileListStudyInfoQuery implements StudyInfoQuery
{

    private static final Logger itsLog = Logger.getLogger(FileListStudyInfoQuery.class);

    private final List<File> itsFileList;

    private StudyInfo itsStudyInfo;
    private Study itsStudy;
    private String itsStudyInstanceUID;
    private final String itsQueryRootPath;
    private final HashMap<String, List<File>> itsRejectedStudyFileLists;
    private final JProgressBar itsProgressBar;

    ///////////////////////////////
    // STATIC INITIALIZER

    static {
        String aJarPath = TorvodorApplicationDirectoryLocator.getViewerJarPath();
        if (aJarPath != null) {
            try{
                DICOMLibProxy.initializeDICOMLib(aJarPath);
            }catch (DICOMProxyException anException) {
                //"initializeDICOMLib(String)" gave error.
                itsLog.error(anException.getMessage(),anException);
            }
        } else {
            itsLog.info("FileListStudyInfoQuery static initializer: unable to perform "+
                    "DICOMLibProxy.initializeDICOMLib(String) due to null viewer jar path");
        }
    }


    ///////////////////////////////
    // CONSTRUCTORS

    /**
     * Instantiate from list of files.
     * 
     * @param theFileList the list of files, not allowed to be null
     * @param theStudyInstanceUID the study to load; if null or empty, the study
     *                            of the first file processed is used
     * @param theQueryRootPath the path that is the root of the list of files,
     *                         used to relativize file paths, not allowed to be null
     * @param theRejectedStudyFileLists optional.  Files whose StudyInstanceUID
     *                                  does not match the study being loaded are rejected.
     *                                  If this param is given, each rejected file
     *                                  will be placed in the appropriate map entry, where
     *                                  key = StudyInstanceUID, value = rejected file list. 
     *                                  If the map param is not provided then the
     *                                  rejected files are simply skipped.
     * @param progressBar optional progress bar, incremented once per processed file
     */
    public FileListStudyInfoQuery(final List<File> theFileList,
                                  String theStudyInstanceUID,
                                  String theQueryRootPath,
                                  HashMap<String, List<File>> theRejectedStudyFileLists,
                                  JProgressBar progressBar)
    {
        if (theFileList == null) {
            throw new NullPointerException("Parameter theFileList is null");
        }
        
        if (theQueryRootPath == null) {
            throw new NullPointerException("Parameter theQueryRootPath is null");
        }
        
        itsFileList = theFileList;
        itsStudyInstanceUID = theStudyInstanceUID;
        itsQueryRootPath = theQueryRootPath;
        itsRejectedStudyFileLists = theRejectedStudyFileLists;
        itsProgressBar = progressBar;
    }

    /**
     * Instantiate from list of files, without a progress bar.
     *
     * @param theFileList the list of files, not allowed to be null
     * @param theStudyInstanceUID the study to load; if null or empty, the study
     *                            of the first file processed is used
     * @param theQueryRootPath the path that is the root of the list of files,
     *                         used to relativize file paths, not allowed to be null
     * @param theRejectedStudyFileLists optional.  Files whose StudyInstanceUID
     *                                  does not match the study being loaded are rejected.
     *                                  If this param is given, each rejected file
     *                                  will be placed in the appropriate map entry, where
     *                                  key = StudyInstanceUID, value = rejected file list.
     *                                  If the map param is not provided then the
     *                                  rejected files are simply skipped.
     */
    public FileListStudyInfoQuery(final List<File> theFileList,
                                  String theStudyInstanceUID,
                                  String theQueryRootPath,
                                  HashMap<String, List<File>> theRejectedStudyFileLists)
    {
        this(theFileList, theStudyInstanceUID, theQueryRootPath, theRejectedStudyFileLists, null);
    } //constructor

    
    //******************************
    // implementation of "StudyInfoQuery" interface

    @Override
    public synchronized StudyInfo execute() throws IOException
    {
        if (itsRejectedStudyFileLists != null) {
            itsRejectedStudyFileLists.clear();
        }

        for (File aFile : itsFileList) {
            processFile(aFile);

            if (itsProgressBar != null) {
                //increment in a task to be processed by the swing thread --
                //can't directly increment since we are run in a background thread
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        itsProgressBar.setValue(itsProgressBar.getValue() + 1);
                    }
                });
            }
            
        } //for each file

        //derive values, bottom-up, for values in study
        if (itsStudy != null) {
            itsStudy.updateInstanceCounters();
        }
        
        return itsStudyInfo;
    }


    
    private void processFile(File theFile)
    {
            //use canonical path, falling back to absolute path
            File aFile = null;
            try {
                aFile = theFile.getCanonicalFile();
            } catch (IOException anException) {
                aFile = theFile.getAbsoluteFile();
            }
            
            if (aFile.isFile())
            {
                DICOMDataObjectProxy aDicomObject = null;
                try {

                    //load DICOM object
                    String aWhat = null;   //tells what we were trying to read if exception occurs
                    try {
                        aDicomObject = new ReadOnlyDICOMDataObjectProxy(aFile.getPath(),
                                32736,
                                16,
                                DICOMDataObjectProxy.areUnknownPrivateTagsAlwaysIgnored(),
                                null,
                                false);
                    } catch (DICOMProxyException anException) {
                        itsLog.warn("Error reading DICOM file " + aFile.getPath() + " (file skipped)", anException);
                        return;
                    }

                    //get DICOM element values from DICOM object
                    String aStudyInstanceUID = null;
                    String aSeriesInstanceUID = null;
                    String anOrigSOPInstanceUID = null;
                    try {
                        aWhat = "StudyInstanceUID";
                        aStudyInstanceUID = aDicomObject.getString("StudyInstanceUID");
                        aWhat = "SeriesInstanceUID";
                        aSeriesInstanceUID = aDicomObject.getString("SeriesInstanceUID");
                        aWhat = "OrigSOPInstUID";
                        anOrigSOPInstanceUID = aDicomObject.getPrivateString("TORVODOR0", "OrigSOPInstUID");
                        if (anOrigSOPInstanceUID == null) {
                            aWhat = "SOPInstanceUID";
                            anOrigSOPInstanceUID = aDicomObject.getString("SOPInstanceUID");
                        }
                    } catch (DICOMProxyException anException) {
                        itsLog.warn("Error occurred while retrieving " + aWhat + " from demo file " + aFile.getPath() + " (file skipped)", anException);
                        return;
                    }

                    //validate DICOM element values

                    if (aStudyInstanceUID == null) {
                        itsLog.warn("Cannot get StudyInstanceUID from demo file " + aFile.getPath() + " (file skipped)");
                        return;
                    }

                    if (aSeriesInstanceUID == null) {
                        itsLog.warn("Cannot get SeriesInstanceUID from demo file " + aFile.getPath() + " (file skipped)");
                        return;
                    }

                    if (anOrigSOPInstanceUID == null) {
                        itsLog.warn("Cannot get OrigSOPInstanceUID or SOPInstanceUID from demo file " + aFile.getPath() + " (file skipped)");
                        return;
                    }

                    if ((itsStudyInstanceUID != null) && (itsStudyInstanceUID.length() != 0)
                            && ! itsStudyInstanceUID.equals(aStudyInstanceUID)) {
                        //Patient, Study, singular objects already defined for another study --
                        //simply skip this object.
                        if (itsRejectedStudyFileLists != null) {
                            List<File> aStudyFileList = itsRejectedStudyFileLists.get(aStudyInstanceUID);
                            if (aStudyFileList == null) {
                                aStudyFileList = new LinkedList<File>();
                                itsRejectedStudyFileLists.put(aStudyInstanceUID, aStudyFileList);
                            }
                            aStudyFileList.add(theFile); //add it to the rejected files list
                            return;
                        }
                        itsLog.debug("Study in demo file " + aFile.getPath() + " does not match study being loaded (STudyInstanceUID = " +
                                             aStudyInstanceUID + ") (file skipped)");
                        return;
                    }

                    //if Patient, Study, singular objects not defined, then do so now
                    if (itsStudy == null) {
                        itsStudyInfo = new StudyInfo();

                        Patient aPatient = new Patient();
                        aPatient.setAttributes(aDicomObject);
                        itsStudyInfo.setPatient(aPatient);

                        itsStudy = new Study();
                        itsStudy.setAttributes(aDicomObject);
                        itsStudy.setDICOMObject(aDicomObject);
                        itsStudyInstanceUID = aStudyInstanceUID;

                        itsStudyInfo.setStudy(itsStudy);
                        
                        itsStudy.freeInstance();
                    }

                    //locate/add Series object
                    Series aSeries = itsStudy.getSeries(aSeriesInstanceUID);
                    if (aSeries == null) {
                        aSeries = Series.create(aDicomObject);
                        if (aSeries == null) {
                            itsLog.warn("Unable to create Series from file " + aFile.getPath() + " (file skipped)");
                            return;
                        }
                        itsStudy.addSeries(aSeries);
                    }

                    //check if a DICOMInstance object already created for this object
                    if (aSeries.contains(anOrigSOPInstanceUID) == true) {
                        itsLog.warn("Duplicate image in file " + aFile.getPath() + " (file skipped)");
                        return;
                    }

                    //get the SOPClassUID of the object
                    String aSOPClassUID = null;
                    try {
                        aSOPClassUID = aDicomObject.getString("SOPClassUID");
                    } catch (DICOMProxyException anException) {
                        aSOPClassUID = null;
                        itsLog.warn("Unable to retrieve SOPClassUID from file " + aFile.getPath() + " (file skipped)");
                        return;
                    }

                    //create the appropriate DICOMInstance object based on SOP class
                    DICOMInstance aDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aSOPClassUID);
                    aDICOMInstance.setAttributes(aDicomObject);
                    aDICOMInstance.setDICOMObject(aDicomObject);
                    aDICOMInstance.setDeviceName(null);

                    aDICOMInstance.setMIMEType("ddr");

                    //check if pixel file indicated by this DICOM is lossless or not
                    String aLossyFlag;
                    boolean aLosslessFile = true;
                    try {
                        aLossyFlag = aDicomObject.getString("LossyImageCompression");
                        if ("01".equals(aLossyFlag)) {
                            aLosslessFile = false; //lossy
                        }
                    } catch (DICOMProxyException anException) {
                        aLosslessFile = true; //assume lossless if can't find tag
                    }

                    //set the image File object (relative path)
                    String aPixelFilePath = aFile.getAbsolutePath();
                    if (aPixelFilePath != null) {
                        aPixelFilePath = aPixelFilePath.replaceAll("(?i)" + Pattern.quote(itsQueryRootPath), "");
                    }

                    if (aPixelFilePath != null) {
                        if (!aLosslessFile) { //lossy
                            aDICOMInstance.setObjectFile(aPixelFilePath);
                            aDICOMInstance.setDeviceName(null);
                            aDICOMInstance.setLLObjectFile(null);
                            aDICOMInstance.setLLDeviceName(null);
                        } else {
                            aDICOMInstance.setDeviceName(null);
                            aDICOMInstance.setLLDeviceName(null);
                            aDICOMInstance.setObjectFile(aPixelFilePath);
                            aDICOMInstance.setLLObjectFile(aPixelFilePath);
                        }
                    }

                    //add DICOM object to series
                    aSeries.addDICOMInstance(aDICOMInstance);

                } finally {
                    if (aDicomObject != null) {
                        aDicomObject.freeInstance();
                    }
                } //finally
            } //if it is a file
    } //processFile(File)
    
    
} //class FileListStudyInfoQuery
