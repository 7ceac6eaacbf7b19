/*
 * Stand-in for the DICOM side of the native DICOMDIR library AMDicomDirLib, which can't be had:
 * the C stand-in (stubs/src/main/c/AMDicomDirLib.c) hands createDicomDir and getReferencedFiles of
 * com.torvodor.dicomdir.NativeDicomDir to this class, which writes and reads the DICOMDIR with the
 * project's own com.torvodor.dicomproxy. The DICOMDIR holds one directory record for each record of
 * the request's DicomDirIOD (patient, study, series, then the image and other instance records),
 * with the record offsets of the directory hierarchy.
 */
package stubs.dicomdir;

import com.torvodor.dicomdir.DicomDirRequest;
import com.torvodor.dicomdir.DicomDirResult;
import com.torvodor.dicomdir.DirectoryRecordSequenceItem;
import com.torvodor.dicomdir.ImageDirectoryRecordItem;
import com.torvodor.dicomdir.NonImageDirectoryRecordItem;
import com.torvodor.dicomdir.PatientDirectoryRecordItem;
import com.torvodor.dicomdir.PresentationDirectoryRecordItem;
import com.torvodor.dicomdir.SeriesDirectoryRecordItem;
import com.torvodor.dicomdir.StudyDirectoryRecordItem;
import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class StandInDicomDir {

    private static final String MEDIA_STORAGE_DIRECTORY_STORAGE = "1.2.840.10008.1.3.10";
    private static final int DIRECTORY_RECORD_SEQUENCE = 0x00041220;

    private StandInDicomDir() {
    }

    /** Writes <location>/DICOMDIR from the records of the request; the result gets the message. */
    public static boolean createDicomDir(DicomDirRequest theRequest, DicomDirResult theResult) throws DICOMProxyException {
        String aLocation = theResult.isLocationBurner() ? theResult.getBurnTempPath() : theRequest.getDDRLocation();
        List<DirectoryRecordSequenceItem> anItems = theRequest.getDicomDirIOD().getDirectoryRecordSequence()
            .getDirectoryRecordSequenceItems();
        List<List<DICOMAttributeModification>> aRecords = new ArrayList<List<DICOMAttributeModification>>();
        int[] aLevels = new int[anItems.size()];
        long[] aSizes = new long[anItems.size()];
        long anEmptySize = encodedSize(new ReadWritableDICOMDataObjectProxy());
        for (int anIndex = 0; anIndex < anItems.size(); anIndex++) {
            DirectoryRecordSequenceItem anItem = anItems.get(anIndex);
            aLevels[anIndex] = "PATIENT".equals(anItem.getType()) ? 0
                : "STUDY".equals(anItem.getType()) ? 1 : "SERIES".equals(anItem.getType()) ? 2 : 3;
            List<DICOMAttributeModification> aRecord = record(anItem, aLocation);
            aRecords.add(aRecord);
            ReadWritableDICOMDataObjectProxy aMeasure = new ReadWritableDICOMDataObjectProxy();
            aMeasure.applyModifications(aRecord.toArray(new DICOMAttributeModification[0]));
            // an item: its tag and undefined length, its attributes, the item delimiter
            aSizes[anIndex] = 8 + encodedSize(aMeasure) - anEmptySize + 8;
        }
        ReadWritableDICOMDataObjectProxy aDicomDir = new ReadWritableDICOMDataObjectProxy();
        put(aDicomDir, 0x00080016, MEDIA_STORAGE_DIRECTORY_STORAGE);
        put(aDicomDir, 0x00080018, MUIDFactoryProxy.getUID());
        put(aDicomDir, 0x00041130, "");
        put(aDicomDir, 0x00041200, "0");
        put(aDicomDir, 0x00041202, "0");
        put(aDicomDir, 0x00041212, "0");
        List<ReadWritableDICOMDataObjectProxy> aRecordItems = new ArrayList<ReadWritableDICOMDataObjectProxy>();
        for (List<DICOMAttributeModification> aRecord : aRecords) {
            ReadWritableDICOMDataObjectProxy aRecordItem = aDicomDir.addSequenceItem(DIRECTORY_RECORD_SEQUENCE);
            aRecordItem.applyModifications(aRecord.toArray(new DICOMAttributeModification[0]));
            aRecordItems.add(aRecordItem);
        }
        // The record offsets count from the first byte of the file; the records end before the
        // sequence delimiter, which is followed by the SOP class and instance attributes (UIDs of
        // even length plus a padding byte when odd).
        long anOffset = encodedSize(aDicomDir) - 8 - uidSize(aDicomDir, 0x00080016) - uidSize(aDicomDir, 0x00080018);
        long[] anOffsets = new long[aSizes.length + 1];
        for (int anIndex = aSizes.length - 1; anIndex >= 0; anIndex--) {
            anOffset -= aSizes[anIndex];
            anOffsets[anIndex] = anOffset;
        }
        for (int anIndex = 0; anIndex < aRecordItems.size(); anIndex++) {
            put(aRecordItems.get(anIndex), 0x00041400, Long.toString(next(aLevels, anOffsets, anIndex)));
            boolean hasLower = anIndex + 1 < aLevels.length && aLevels[anIndex + 1] > aLevels[anIndex];
            put(aRecordItems.get(anIndex), 0x00041420, Long.toString(hasLower ? anOffsets[anIndex + 1] : 0));
        }
        long aFirstPatient = 0;
        for (int anIndex = 0; anIndex < aLevels.length; anIndex++) {
            if (aLevels[anIndex] == 0) {
                aFirstPatient = aFirstPatient == 0 ? anOffsets[anIndex] : aFirstPatient;
                put(aDicomDir, 0x00041202, Long.toString(anOffsets[anIndex]));
            }
        }
        put(aDicomDir, 0x00041200, Long.toString(aFirstPatient));
        aDicomDir.saveToFile(new File(aLocation, "DICOMDIR").getPath(), null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
        aDicomDir.freeInstance();
        theResult.setMessage("DICOMDIR written with " + aRecords.size() + " records");
        return true;
    }

    /**
     * Reads <location>/DICOMDIR: the files its records reference (of the given study, or of all
     * studies when the UID is empty) go into the result as paths, with the UIDs of their studies.
     */
    public static boolean getReferencedFiles(DicomDirRequest theRequest, DicomDirResult theResult, String theStudyInstanceUID)
            throws DICOMProxyException {
        File aLocation = new File(theRequest.getDDRLocation());
        ReadWritableDICOMDataObjectProxy aDicomDir = new ReadWritableDICOMDataObjectProxy();
        aDicomDir.loadFromFile(new File(aLocation, "DICOMDIR").getPath());
        DICOMDataObjectProxy[] aRecords = aDicomDir.getSequence(DIRECTORY_RECORD_SEQUENCE);
        String aStudyInstanceUID = null;
        boolean isFound = false;
        for (int anIndex = 0; aRecords != null && anIndex < aRecords.length; anIndex++) {
            DICOMDataObjectProxy aRecord = aRecords[anIndex];
            String aType = aRecord.getString(0x00041430);
            if ("STUDY".equals(aType)) {
                aStudyInstanceUID = aRecord.getString(0x0020000D);
            } else if ("PATIENT".equals(aType)) {
                aStudyInstanceUID = null;
            }
            String aFileID = aRecord.getString(0x00041500);
            boolean isWanted = theStudyInstanceUID == null || theStudyInstanceUID.isEmpty()
                || theStudyInstanceUID.equals(aStudyInstanceUID);
            if (aFileID != null && !aFileID.isEmpty() && isWanted) {
                theResult.addReferencedFile(new File(aLocation, aFileID.trim().replace('\\', File.separatorChar)).getPath());
                theResult.addStudyInstanceUID(aStudyInstanceUID);
                isFound = true;
            }
            aRecord.freeInstance();
        }
        aDicomDir.freeInstance();
        return isFound;
    }

    /** The attributes of the directory record of an item of the request. */
    private static List<DICOMAttributeModification> record(DirectoryRecordSequenceItem theItem, String theLocation)
            throws DICOMProxyException {
        List<DICOMAttributeModification> aRecord = new ArrayList<DICOMAttributeModification>();
        add(aRecord, 0x00041400, "0");
        add(aRecord, 0x00041410, "65535");
        add(aRecord, 0x00041420, "0");
        add(aRecord, 0x00041430, theItem.getType());
        if (!theItem.getSpecificCharSets().isEmpty()) {
            add(aRecord, 0x00080005, String.join("\\", theItem.getSpecificCharSets()));
        }
        if (theItem instanceof PatientDirectoryRecordItem) {
            PatientDirectoryRecordItem aPatient = (PatientDirectoryRecordItem) theItem;
            add(aRecord, 0x00100010, aPatient.getPatientName());
            add(aRecord, 0x00100020, aPatient.getPatientID());
            add(aRecord, 0x00100021, aPatient.getPtIdIssuer());
            add(aRecord, 0x00100030, aPatient.getPatientBirthDate());
            add(aRecord, 0x00100040, aPatient.getPatientSex());
        } else if (theItem instanceof StudyDirectoryRecordItem) {
            StudyDirectoryRecordItem aStudy = (StudyDirectoryRecordItem) theItem;
            add(aRecord, 0x00080020, aStudy.getStudyDate());
            add(aRecord, 0x00080030, aStudy.getStudyTime());
            add(aRecord, 0x00080050, aStudy.getAccessionNumber());
            add(aRecord, 0x00080090, aStudy.getReferPhysician());
            add(aRecord, 0x00081030, aStudy.getStudyDescription());
            add(aRecord, 0x00101010, aStudy.getPatientAge());
            add(aRecord, 0x0020000D, aStudy.getStudyInstanceUID());
            add(aRecord, 0x00200010, aStudy.getStudyID());
        } else if (theItem instanceof SeriesDirectoryRecordItem) {
            SeriesDirectoryRecordItem aSeries = (SeriesDirectoryRecordItem) theItem;
            add(aRecord, 0x00080021, aSeries.getSeriesDate());
            add(aRecord, 0x00080031, aSeries.getSeriesTime());
            add(aRecord, 0x00080060, aSeries.getModality());
            add(aRecord, 0x00080070, aSeries.getManufacturer());
            add(aRecord, 0x00080080, aSeries.getInstitutionName());
            add(aRecord, 0x00080081, aSeries.getInstitutionAddress());
            add(aRecord, 0x0008103E, aSeries.getSeriesDescription());
            add(aRecord, 0x00081050, aSeries.getPerformingPhysiciansName());
            add(aRecord, 0x0020000E, aSeries.getSeriesInstanceUID());
            add(aRecord, 0x00200011, aSeries.getSeriesNumber());
        } else if (theItem instanceof ImageDirectoryRecordItem) {
            ImageDirectoryRecordItem anImage = (ImageDirectoryRecordItem) theItem;
            addFile(aRecord, anImage.getDicomImageFilePath(), theLocation, anImage.getReferencedSOPClassUIDInFile(),
                anImage.getReferencedSOPInstanceUIDInFile());
            add(aRecord, 0x00080008, anImage.getImageType());
            add(aRecord, 0x00080023, anImage.getContentDate());
            add(aRecord, 0x00080033, anImage.getContentTime());
            add(aRecord, 0x00200013, anImage.getImageNumber());
        } else if (theItem instanceof NonImageDirectoryRecordItem) {
            NonImageDirectoryRecordItem anInstance = (NonImageDirectoryRecordItem) theItem;
            addFile(aRecord, anInstance.getDicomImageFilePath(), theLocation, anInstance.getReferencedSOPClassUIDInFile(),
                anInstance.getReferencedSOPInstanceUIDInFile());
            add(aRecord, 0x00080023, anInstance.getContentDate());
            add(aRecord, 0x00080033, anInstance.getContentTime());
            add(aRecord, 0x00200013, anInstance.getImageNumber());
        } else if (theItem instanceof PresentationDirectoryRecordItem) {
            PresentationDirectoryRecordItem aPresentation = (PresentationDirectoryRecordItem) theItem;
            add(aRecord, 0x00041500, fileID(aPresentation.getReferencedFileID(), theLocation));
            add(aRecord, 0x00041510, aPresentation.getReferencedSOPClassUIDInFile());
            add(aRecord, 0x00041511, aPresentation.getReferencedSOPInstanceUIDInFile());
            add(aRecord, 0x00041512, aPresentation.getReferencedTransferSyntaxUIDInFile());
            add(aRecord, 0x00200013, Integer.toString(aPresentation.getInstanceNumber()));
            add(aRecord, 0x00700080, aPresentation.getContentLabel());
            add(aRecord, 0x00700081, aPresentation.getContentDescription());
            add(aRecord, 0x00700082, aPresentation.getPresentationCreationDate());
            add(aRecord, 0x00700083, aPresentation.getPresentationCreationTime());
            add(aRecord, 0x00700084, aPresentation.getContentCreatorName());
        }
        return aRecord;
    }

    /** The referenced file attributes of an instance record, the transfer syntax read from the file. */
    private static void addFile(List<DICOMAttributeModification> theRecord, String thePath, String theLocation,
            String theSOPClassUID, String theSOPInstanceUID) throws DICOMProxyException {
        ReadWritableDICOMDataObjectProxy aFile = new ReadWritableDICOMDataObjectProxy();
        aFile.loadFromFile(thePath, 0x0008, 0x0000, true);
        add(theRecord, 0x00041500, fileID(thePath, theLocation));
        add(theRecord, 0x00041510, theSOPClassUID);
        add(theRecord, 0x00041511, theSOPInstanceUID);
        add(theRecord, 0x00041512, aFile.getString(0x00020010));
        aFile.freeInstance();
    }

    /** The path below the location, its components joined by backslashes. */
    private static String fileID(String thePath, String theLocation) {
        String aPath = thePath;
        if (aPath.startsWith(theLocation)) {
            aPath = aPath.substring(theLocation.length());
        }
        return aPath.replaceFirst("^[/\\\\]+", "").replace('/', '\\');
    }

    /** Offset of the next record of the same entity: the next record of the same level before a higher one. */
    private static long next(int[] theLevels, long[] theOffsets, int theIndex) {
        for (int anIndex = theIndex + 1; anIndex < theLevels.length && theLevels[anIndex] >= theLevels[theIndex]; anIndex++) {
            if (theLevels[anIndex] == theLevels[theIndex]) {
                return theOffsets[anIndex];
            }
        }
        return 0;
    }

    private static void add(List<DICOMAttributeModification> theRecord, int theTag, String theValue) {
        if (theValue != null) {
            theRecord.add(new DICOMAttributeModification(theTag >>> 16, theTag & 0xFFFF, DICOMAttributeModification.REPLACE,
                theValue));
        }
    }

    private static void put(ReadWritableDICOMDataObjectProxy theObject, int theTag, String theValue) throws DICOMProxyException {
        List<DICOMAttributeModification> aModification = new ArrayList<DICOMAttributeModification>();
        add(aModification, theTag, theValue);
        theObject.applyModifications(aModification.toArray(new DICOMAttributeModification[0]));
    }

    /** Bytes of a short-VR UID attribute: tag, VR, length and the value padded to even. */
    private static long uidSize(DICOMDataObjectProxy theObject, int theTag) throws DICOMProxyException {
        int aLength = theObject.getString(theTag).length();
        return 8 + aLength + (aLength % 2);
    }

    /** Bytes of the object written as a part 10 file. */
    private static long encodedSize(DICOMDataObjectProxy theObject) throws DICOMProxyException {
        long[] aCount = new long[1];
        theObject.saveToStream(new OutputStream() {
            @Override
            public void write(int theByte) {
                aCount[0]++;
            }

            @Override
            public void write(byte[] theBytes, int theOffset, int theLength) {
                aCount[0] += theLength;
            }
        });
        return aCount[0];
    }
}
