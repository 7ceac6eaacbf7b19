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
import com.torvodor.util.DefaultComparators;
import com.torvodor.viewer.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * FileStudyInfoQuery is an implementation of the execute() method of the
 * StudyInfoQuery interface for a "local" file system based DICOM library
 * containing demo files.  It receives as input a root directory.  It will
 * recurse this root directory and find all the DICOM files.  Files belonging
 * to a study other than the selected one are skipped.
 *
 * A single XML file or serialized StudyInfo file (.sin) may also be given
 * instead of a directory.
 *
 * @see         StudyInfoQuery
 */
public class FileStudyInfoQuery implements StudyInfoQuery {
    private FileAndDirectoryProcessingFileFilter itsFileAndDirectoryProcessingFileFilter;
    private File itsStudyDirectory;
    private String itsStudyInstanceUID;
    private StudyInfo itsStudyInfo;
    private Study itsStudy;
    private String itsCurrentPathFromRoot;
    StudyInfoQueryResultStreamReader itsReader;
    private boolean itsRecursive = true;
    private final JProgressBar itsProgressBar;
    private final HashMap<String, List<File>> itsRejectedStudyFileLists;

    private static final Logger itsLog = Logger.getLogger(FileStudyInfoQuery.class);

    // Static initializer
    static {
        String aJarPath = TorvodorApplicationDirectoryLocator.getViewerJarPath();
        if (aJarPath != null) {
            try {
                DICOMLibProxy.initializeDICOMLib(aJarPath);
            } catch (DICOMProxyException anException) {
                anException.printStackTrace();
            }
        } else {
            System.out.println(
                    "FileStudyInfoQuery static initializer: unable to perform DICOMLibProxy.initializeDICOMLib(String) due to null viewer jar path");
        }
    }

    /**
     * Constructor
     *
     * @param theStudyDirectory         Study directory
     * @param theStudyInstanceUID       Study Instance UID of study to be
     *                                    selected.  If theStudyInstanceUID
     *                                    is null, select the first valid
     *                                    study encountered.
     * @see StudyInfoQuery
     */
    public FileStudyInfoQuery(File theStudyDirectory, String theStudyInstanceUID) {
        this(theStudyDirectory, theStudyInstanceUID, null, true);
    }

    /**
     * Constructor
     *
     * @param theStudyDirectory             Study directory
     * @param theStudyInstanceUID           Study Instance UID of study to be
     *                                        selected.  If theStudyInstanceUID
     *                                        is null, select the first valid
     *                                        study encountered.
     * @param theRejectedStudyFileLists     HashMap which will contain a list of demo files
     *                                        in each rejected study encountered while processing
     *                                        files in the file system.  Rejection occurs because
     *                                        the demo file is not a member of the selected study.
     *                                        This HashMap is keyed by the StudyInstanceUID of the
     *                                        rejected study.
     * @see StudyInfoQuery
     */
    public FileStudyInfoQuery(
        File theStudyDirectory,
        String theStudyInstanceUID,
        HashMap<String, List<File>> theRejectedStudyFileLists
    ) {
        this(theStudyDirectory, theStudyInstanceUID, theRejectedStudyFileLists, true);
    }

    /**
     * Constructor
     *
     * @param theStudyDirectory             Study directory
     * @param theStudyInstanceUID           Study Instance UID of study to be
     *                                        selected.  If theStudyInstanceUID
     *                                        is null, select the first valid
     *                                        study encountered.
     * @param theRejectedStudyFileLists     HashMap which will contain a list of demo files
     *                                        in each rejected study encountered while processing
     *                                        files in the file system.  Rejection occurs because
     *                                        the demo file is not a member of the selected study.
     *                                        This HashMap is keyed by the StudyInstanceUID of the
     *                                        rejected study.
     * @param theRecursive                  If true search subdirectories recursively, otherwise
     *                                        processing is limited to files
     *                                        in the directory specified by theStudyDirectory.
     * @see StudyInfoQuery
     */
    public FileStudyInfoQuery(
        File theStudyDirectory,
        String theStudyInstanceUID,
        HashMap<String, List<File>> theRejectedStudyFileLists,
        boolean theRecursive
    ) {
        this(theStudyDirectory, theStudyInstanceUID, theRejectedStudyFileLists, theRecursive, null);
    }

    /**
     * Constructor
     *
     * @param theStudyDirectory             Study directory
     * @param theStudyInstanceUID           Study Instance UID of study to be
     *                                        selected.  If theStudyInstanceUID
     *                                        is null, select the first valid
     *                                        study encountered.
     * @param theRejectedStudyFileLists     HashMap which will contain a list of demo files
     *                                        in each rejected study encountered while processing
     *                                        files in the file system.  Rejection occurs because
     *                                        the demo file is not a member of the selected study.
     *                                        This HashMap is keyed by the StudyInstanceUID of the
     *                                        rejected study.
     * @param theRecursive                  If true search subdirectories recursively, otherwise
     *                                        processing is limited to files
     *                                        in the directory specified by theStudyDirectory.
     * @param progressBar                   JProgressBar which is updated during processing to show progress.
     * @see StudyInfoQuery
     */
    public FileStudyInfoQuery(
        File theStudyDirectory,
        String theStudyInstanceUID,
        HashMap<String, List<File>> theRejectedStudyFileLists,
        boolean theRecursive,
        JProgressBar progressBar
    ) {
        super();
        itsStudyDirectory = theStudyDirectory;
        itsStudyInstanceUID = theStudyInstanceUID;
        itsRecursive = theRecursive;
        itsFileAndDirectoryProcessingFileFilter = new FileAndDirectoryProcessingFileFilter();
        itsCurrentPathFromRoot = "";
        itsRejectedStudyFileLists = theRejectedStudyFileLists;
        itsProgressBar = progressBar;
    } //constructor

    /**
     * Perform QUERY operation
     * @see StudyInfoQuery
     */
    @Override
    public synchronized StudyInfo execute() throws SAXException, IOException {
        if (itsRejectedStudyFileLists != null) {
            itsRejectedStudyFileLists.clear();
        }
        if (itsStudyDirectory == null) {
            throw new FileNotFoundException("Study directory is null");
        }
        if (itsStudyDirectory.exists() == false) {
            throw new FileNotFoundException("Study directory \"" + itsStudyDirectory + "\" does not exist.");
        }
        if (itsStudyDirectory.isFile()) {
            if (itsStudyDirectory.getName().endsWith(".xml")) {
                return executeXMLFileQuery();
            }
            if (itsStudyDirectory.getName().endsWith(".sin")) {
                return executeLoadSerializedObject();
            }
        }
        if (itsStudyDirectory.isDirectory() == false) {
            throw new FileNotFoundException("Study directory \"" + itsStudyDirectory + "\" is not a directory.");
        }
        processDirectory(itsStudyDirectory, itsFileAndDirectoryProcessingFileFilter);
        if (itsStudy != null) {
            itsStudy.updateInstanceCounters();
        }
        return itsStudyInfo;
    } //execute

    /**
     * Perform QUERY operation
     * @see StudyInfoQuery
     */
    private StudyInfo executeLoadSerializedObject() throws IOException {
        if (itsStudyDirectory.isFile() == false) {
            throw new FileNotFoundException("Study directory \"" + itsStudyDirectory + "\" is not an ordinary file.");
        }
        StudyInfo aResult = null;
        try (ObjectInputStream anObjectStream = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(itsStudyDirectory)))) {
            aResult = (StudyInfo) anObjectStream.readObject();
        } catch (Exception anException) {
            itsLog.error("Failed to load serialized object " + itsStudyDirectory, anException);
        }
        return aResult;
    } //executeLoadSerializedObject

    /**
     * Perform QUERY operation
     * @see StudyInfoQuery
     */
    private StudyInfo executeXMLFileQuery() throws SAXException, IOException {
        if (itsStudyDirectory.isFile() == false) {
            throw new FileNotFoundException("Study directory \"" + itsStudyDirectory + "\" is not an ordinary file.");
        } else {
            StudyInfo aResult = null;
            try (InputStream aStream = new FileInputStream(itsStudyDirectory)) {
                InputSource anInputSource = new InputSource(new BufferedInputStream(aStream));
                anInputSource.setSystemId(itsStudyDirectory.getAbsolutePath());
                if (itsReader == null) {
                    itsReader = new StudyInfoQueryResultStreamReader();
                }
                aResult = itsReader.read(anInputSource);
                if (aResult.getPatient() == null || aResult.getStudy() == null) {
                    aResult.freeInstance();
                    aResult = null;
                }
            }
            return aResult;
        }
    } //executeXMLFileQuery

    /**
     * Visit directories containing DICOM formatted test objects (demo objects)
     * for the study.  If recursion is enabled, subdirectories are
     * recursively visited.
     *
     * @param theDirectory      File object defining directory to scan
     * @param theFilter         Filter which processes the files in the directory
     */
    private void processDirectory(File theDirectory, FileFilter theFilter) {
        File aFile;
        File[] aDirectoryList = theDirectory.listFiles(theFilter);
        if (aDirectoryList != null) {
            String aPreviousPathFromRoot = itsCurrentPathFromRoot;
            for (int i = 0; i < aDirectoryList.length; i++) {
                aFile = aDirectoryList[i];
                if (aFile.isDirectory()) {
                    itsCurrentPathFromRoot = aPreviousPathFromRoot + File.separator + aFile.getName();
                    if (itsRecursive) {
                        processDirectory(aFile, theFilter);
                    }
                }
            }
            itsCurrentPathFromRoot = aPreviousPathFromRoot;
        }
    }

    /**
     * Process a DICOM formatted test file (demo file) to see if it
     * is a member of the requested study.  If so, add
     * a DICOMInstance object to the study.
     *
     * @param theFile   File to process.
     */
    private void processFile(File theFile) {
        File aFile;
        try {
            aFile = theFile.getCanonicalFile();
        } catch (IOException anException) {
            aFile = theFile.getAbsoluteFile();
        }
        if (aFile.isFile()) {
            String aFilename = aFile.getName();
            String anExtension = null;
            String aBaseFilename = null;
            boolean isP10File = false;
            int aDotIndex = aFilename.lastIndexOf('.');
            if (aDotIndex >= 1) {
                anExtension = aFilename.substring(aDotIndex);
                aBaseFilename = aFilename.substring(0, aDotIndex);
            } else {
                isP10File = FileUtils.isP10File(aFile);
            }
            boolean aFileIsDemoFile = false;
            if (isP10File || (anExtension != null && ((aFileIsDemoFile = anExtension.equalsIgnoreCase(".demo")) || anExtension.equalsIgnoreCase(".dcm")))) {
                String aPixelFileType = null;
                File aPixelFile;
                boolean aLosslessFile = false;
                if (aFileIsDemoFile) {
                    // search for pixel file matching demo file, find first pixel file with appropriate extension
                    aPixelFile = new File(aFile.getParentFile(), aBaseFilename + ".jp2");
                    if (aPixelFile.exists()) {
                        aPixelFileType = "jp2";
                    } else {
                        aPixelFile = new File(aFile.getParentFile(), aBaseFilename + "_ll.jp2");
                        if (aPixelFile.exists()) {
                            aPixelFileType = "jp2";
                            aLosslessFile = true;
                        } else {
                            aPixelFile = new File(aFile.getParentFile(), aBaseFilename + ".jpg");
                            if (aPixelFile.exists()) {
                                aPixelFileType = "jpg";
                            } else {
                                aPixelFile = new File(aFile.getParentFile(), aBaseFilename + ".ard");
                                if (aPixelFile.exists()) {
                                    aPixelFileType = "ard";
                                } else {
                                    aPixelFile = new File(aFile.getParentFile(), aBaseFilename + ".lwf");
                                    if (aPixelFile.exists()) {
                                        aPixelFileType = "lwf";
                                    } else {
                                        aPixelFile = null;
                                    }
                                }
                            }
                        }
                    }
                    // skip demo file if matching pixel file doesn't exist
                    if (aPixelFile == null) {
                        itsLog.warn("Cannot find pixel file matching demo file " + aFile.getPath() + " (file skipped)");
                        return;
                    }
                } else {
                    // search for pixel file with same extension
                    if (aBaseFilename != null && anExtension != null) {
                        aPixelFile = new File(aFile.getParentFile(), aBaseFilename + anExtension);
                    }//build name from base filename and .dcm
                    else {
                        aPixelFile = new File(aFile.getParentFile(), aFile.getName());
                    }//use file as pixel file
                    if (aPixelFile.exists()) {
                        aPixelFileType = "dcm";
                    } else {
                        aPixelFile = null;
                    }
                }
                // skip DICOM file if the pixel file is missing
                if (aPixelFile == null) {
                    itsLog.warn("Cannot find pixel file for file " + theFile.getPath() + " (file skipped)");
                    return;
                }
                DICOMDataObjectProxy aDicomObject = null;
                try {
                    // read all element tags up to but not incl. pixel data element
                    try {
                        aDicomObject = new ReadOnlyDICOMDataObjectProxy(
                                aFile.getPath(), 32736,
                                16, DICOMDataObjectProxy.areUnknownPrivateTagsAlwaysIgnored(), null, false);
                    } catch (DICOMProxyException anException) {
                        itsLog.warn("Error reading DICOM file " + aFile.getPath() + " (file skipped)", anException);
                        return;
                    }
                    // read StudyInstanceUID, skip if null
                    String aStudyInstanceUID;
                    String aSeriesInstanceUID;
                    String anOrigSOPInstanceUID;
                    String aWhat = "StudyInstanceUID";
                    try {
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
                        itsLog.warn(
                                "Error occurred while retrieving " + aWhat + " from demo file " + aFile.getPath() + " (file skipped)",
                                anException);
                        return;
                    }
                    if (aStudyInstanceUID == null) {
                        itsLog.warn("Cannot get StudyInstanceUID from demo file " + aFile.getPath() + " (file skipped)");
                        return;
                    }
                    // skip DICOM file if SeriesInstanceUID or OrigSOPInstanceUID are missing
                    if (aSeriesInstanceUID == null) {
                        itsLog.warn("Cannot get SeriesInstanceUID from demo file " + aFile.getPath() + " (file skipped)");
                        return;
                    }
                    if (anOrigSOPInstanceUID == null) {
                        itsLog.warn("Cannot get OrigSOPInstanceUID or SOPInstanceUID from demo file " + aFile.getPath() + " (file skipped)");
                        return;
                    }
                    // if this is the first study encountered, then it is selected
                    if (itsStudy == null) {
                        // if the requested study is null or empty or matches this study's UID, then select this study
                        if (itsStudyInstanceUID == null || itsStudyInstanceUID.length() == 0
                                || itsStudyInstanceUID.equals(aStudyInstanceUID)) {
                            // create the StudyInfo object
                            itsStudyInfo = new StudyInfo();
                            // create the Patient object
                            Patient aPatient = new Patient();
                            aPatient.setAttributes(aDicomObject);
                            itsStudyInfo.setPatient(aPatient);
                            // create the Study object
                            itsStudy = new Study();
                            itsStudy.setAttributes(aDicomObject);
                            itsStudy.setDICOMObject(aDicomObject);
                            itsStudyInstanceUID = aStudyInstanceUID;
                            itsStudyInfo.setStudy(itsStudy);
                            itsStudy.freeInstance();
                        } else {
                            // requested study doesn't match this study, skip this demo file
                            return;
                        }
                    } // check that study of this file matches the selected study
                    else if (!aStudyInstanceUID.equals(itsStudy.getStudyInstanceUID())) {
                        // if rejected study file list hashmap present, add file to it and return
                        if (itsRejectedStudyFileLists != null) {
                            List<File> aStudyFileList = itsRejectedStudyFileLists.computeIfAbsent(aStudyInstanceUID, k -> new LinkedList<>());
                            aStudyFileList.add(theFile);
                            return;
                        }
                        itsLog.debug("Study in demo file " + aFile.getPath() + " does not match study being loaded (STudyInstanceUID = "
                                + aStudyInstanceUID + ") (file skipped)");
                        return;
                    }
                    // get series associated with this file, or create it if it doesn't yet exist
                    Series aSeries = itsStudy.getSeries(aSeriesInstanceUID);
                    if (aSeries == null) {
                        // create and add series to study
                        aSeries = Series.create(aDicomObject);
                        if (aSeries == null) {
                            itsLog.warn("Unable to create Series from file " + aFile.getPath() + " (file skipped)");
                            return;
                        }
                        itsStudy.addSeries(aSeries);
                    }
                    // check if DICOMInstance represented by this file is already a member of series
                    if (aSeries.contains(anOrigSOPInstanceUID)) {
                        itsLog.warn("Duplicate image in file " + aFile.getPath() + " (file skipped)");
                        return;
                    }
                    // read SOPClassUID
                    String aSOPClassUID;
                    try {
                        aSOPClassUID = aDicomObject.getString("SOPClassUID");
                    } catch (DICOMProxyException anException) {
                        aSOPClassUID = null;
                    }
                    DICOMInstance aDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aSOPClassUID);
                    aDICOMInstance.setAttributes(aDicomObject);
                    aDICOMInstance.setDICOMObject(aDicomObject);
                    aDICOMInstance.setDeviceName(null);
                    aDICOMInstance.setMIMEType(aPixelFileType);
                    if ("dcm".equals(aPixelFileType)) {
                        try {
                            String aValue = aDicomObject.getString("LossyImageCompression");
                            if (!"01".equals(aValue)) {
                                aLosslessFile = true;
                            }
                        } catch (Exception anException) {
                            ;
                        }
                    }
                    if (!aLosslessFile) {
                        if (itsCurrentPathFromRoot.length() > 0) {
                            aDICOMInstance.setObjectFile(itsCurrentPathFromRoot + File.separator + aPixelFile.getName());
                        } else {
                            aDICOMInstance.setObjectFile(aPixelFile.getName());
                        }
                        aDICOMInstance.setDeviceName(null);
                        aDICOMInstance.setLLObjectFile(null);
                        aDICOMInstance.setLLDeviceName(null);
                    } else {
                        aDICOMInstance.setDeviceName(null);
                        aDICOMInstance.setLLDeviceName(null);
                        if (itsCurrentPathFromRoot.length() > 0) {
                            String aName = itsCurrentPathFromRoot + File.separator + aPixelFile.getName();
                            aDICOMInstance.setObjectFile(aName);
                            aDICOMInstance.setLLObjectFile(aName);
                        } else {
                            aDICOMInstance.setObjectFile(aPixelFile.getName());
                            aDICOMInstance.setLLObjectFile(aPixelFile.getName());
                        }
                    }
                    // add the DICOMInstance to the series
                    aSeries.addDICOMInstance(aDICOMInstance);
                } finally {
                    if (aDicomObject != null) {
                        aDicomObject.freeInstance();
                    }
                    if (itsProgressBar != null) {
                        SwingUtilities.invokeLater(() -> itsProgressBar.setValue(itsProgressBar.getValue() + 1));
                    }
                }
            }
        }
    } //processFile

    /**
     * File filter which causes directories and files to be processed in addition
     * to returning a boolean indicating whether the file/directory is to be accepted.
     */
    private class FileAndDirectoryProcessingFileFilter implements FileFilter {
        /**
         * Perform accept operation on file.
         */
        @Override
        public boolean accept(File theFile) {
            if (theFile.isDirectory()) {
                return true;
            } else if (theFile.isFile()) {
                processFile(theFile);
            }
            return false;
        } //accept
    } //FileAndDirectoryProcessingFileFilter

    /**
     * Main program, used for testing.
     *
     */
    public static void main(String args[]) {
        String aProperty = System.getProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", aProperty);
        aProperty = System.getProperty("javax.xml.parsers.SAXParserFactory", "org.apache.xerces.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.parsers.SAXParserFactory", aProperty);
        aProperty = System.getProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
        System.setProperty("org.xml.sax.driver", aProperty);
        aProperty = System.getProperty("org.apache.xerces.xni.parser.XMLParserConfiguration",
                "org.apache.xerces.parsers.IntegratedParserConfiguration");
        System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", aProperty);
        aProperty = System.getProperty("org.apache.xml.dtm.DTMManager", "org.apache.xml.dtm.ref.DTMManagerDefault");
        System.setProperty("org.apache.xml.dtm.DTMManager", aProperty);
        aProperty = System.getProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory", aProperty);

        // perform the query
        StudyInfo aStudyInfo = null;
        try {
            if (args.length == 1) {
                File aDirectory = new File(args[0]);
                StudyInfoQuery aQuery = new FileStudyInfoQuery(aDirectory, null);
                long aTime = System.currentTimeMillis();
                aStudyInfo = aQuery.execute();
                aTime = System.currentTimeMillis() - aTime;
                if (aStudyInfo != null && aStudyInfo.getStudy() != null) {
                    Study aStudy = aStudyInfo.getStudy();
                    aStudy.sort(
                            DefaultComparators.getSeriesComparator(),
                            DefaultComparators.getImageComparator(),
                            DefaultComparators.getNonImageInstanceComparator());
                    StringBuffer aBuffer = aStudyInfo.toXML(null);
                    // output XML only
                    String anXMLString = aBuffer.toString();
                    System.out.println(anXMLString);
                    // also output timing
                    int aDICOMInstanceCount = aStudy.getNumStudyImages();
                    if (aDICOMInstanceCount > 0) {
                        System.out.println(aDICOMInstanceCount + " images in " + aTime + " milliseconds ("
                                + new DecimalFormat("0.00").format((float) aTime / (float) aDICOMInstanceCount) + " msec/image, "
                                + (aDICOMInstanceCount * 1000 / Math.max(aTime, 1)) + " images/second)");
                    }
                    // write to file if file is given rather than directory
                    String aStudyInstanceUID = aStudy.getStudyInstanceUID();
                    if (aStudyInstanceUID != null) {
                        File aFileToWrite;
                        if (aDirectory.isDirectory()) {
                            aFileToWrite = new File(aDirectory, aStudyInstanceUID + "-local.xml");
                        } else if (aDirectory.getName().endsWith(".xml")) {
                            aFileToWrite = null;
                        } else {
                            String aPath = aDirectory.getAbsolutePath();
                            int anIndex = aPath.lastIndexOf('.');
                            if (anIndex > 0) {
                                aPath = aPath.substring(0, anIndex) + ".xml";
                                aFileToWrite = new File(aPath);
                            } else {
                                aFileToWrite = null;
                            }
                        }
                        if (aFileToWrite != null) {
                            PrintWriter aWriter = null;
                            try {
                                aWriter = new PrintWriter(new BufferedWriter(new FileWriter(aFileToWrite)));
                                aWriter.println(anXMLString);
                            } catch (Exception anException) {
                                anException.printStackTrace();
                            } finally {
                                if (aWriter != null) {
                                    try {
                                        aWriter.close();
                                    } catch (Exception anException) {
                                        anException.printStackTrace();
                                    }
                                }
                            }
                        }
                        // write to object file if possible
                        if (aDirectory.isDirectory()) {
                            aFileToWrite = new File(aDirectory, aStudyInstanceUID + "-local.sin");
                        } else if (aDirectory.getName().endsWith(".sin")) {
                            aFileToWrite = null;
                        } else {
                            String aPath = aDirectory.getAbsolutePath();
                            int anIndex = aPath.lastIndexOf('.');
                            if (anIndex > 0) {
                                aPath = aPath.substring(0, anIndex) + ".sin";
                                aFileToWrite = new File(aPath);
                            } else {
                                aFileToWrite = null;
                            }
                        }
                        if (aFileToWrite != null) {
                            ObjectOutputStream anObjectStream = null;
                            try {
                                anObjectStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(aFileToWrite)));
                                anObjectStream.writeObject(aStudyInfo);
                            } catch (Exception anException) {
                                anException.printStackTrace();
                            } finally {
                                if (anObjectStream != null) {
                                    try {
                                        anObjectStream.close();
                                    } catch (Exception anException) {
                                        anException.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception anException) {
            anException.printStackTrace();
        } finally {
            try {
                if (aStudyInfo != null) {
                    aStudyInfo.freeInstance();
                }
            } catch (Exception anException) {
                anException.printStackTrace();
            }
        }
    } //main
} //FileStudyInfoQuery
