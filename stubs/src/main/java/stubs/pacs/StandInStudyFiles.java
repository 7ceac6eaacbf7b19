/*
 * Stand-in for the PACS server, which can't be had here: its study store, as the viewer loads a
 * study from it. At start it writes the DICOM instances of each study of studies.properties
 * (StandInData) into a temporary folder, one folder a study, from the study's fields and its
 * series lines (study.N.series.M.<field>, com.torvodor.models.Series fields, with rows and
 * columns, and their orientation, pixel spacing and slice thickness where not those of an axial stack of
 * 0.7 mm pixels and 5 mm slices), with the project's own ReadWritableDICOMDataObjectProxy: each series a
 * plain stack in the study's frame of reference, pixels a pattern of each image's own. It answers
 * the study info servlet (GET /servlet/com.torvodor.servlet.util.xmlCache?studyinstanceuid=..)
 * with the StudyInfo XML that the project's FileStudyInfoQuery builds from a study's folder, its
 * instances on the device IMAGE_PATH/<StudyInstanceUID>, the presentation-state servlet with the
 * study and its non-image series (the presentation states and key-object documents stored with it), and GET IMAGE_PATH/<StudyInstanceUID>/<file> with
 * the instance's file (a "Range: bytes=a-b" asks for a part of it).
 */
package stubs.pacs;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.models.Series;
import com.torvodor.models.Study;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.FileStudyInfoQuery;
import com.torvodor.util.DefaultComparators;
import com.torvodor.viewer.util.MammoUtils;
import com.zennerel.pacs.services.Facility;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class StandInStudyFiles {

    /** The path under which the instance files are served. */
    public static final String IMAGE_PATH = "/pacsimages/";

    /** The SOP classes of the images, by modality. */
    private static final Map<String, String> SOP_CLASSES = Map.of("CT", Image.SOP_CLASS_UID_CT, "CR", Image.SOP_CLASS_UID_CR,
        "MR", "1.2.840.10008.5.1.4.1.1.4", "NM", "1.2.840.10008.5.1.4.1.1.20", "MG", MammoUtils.SOP_CLASS_FOR_PRESENTATION);

    /** The codes (SNOMED, SRT) of the mammography views, by view position: code value and meaning. */
    private static final Map<String, String[]> VIEW_CODES = Map.of("CC", new String[] {"R-10242", "cranio-caudal"},
        "MLO", new String[] {"R-10226", "medio-lateral oblique"});

    /** The study store of the running server. */
    private static StandInStudyFiles itsCurrent;

    private final File itsFolder;

    /** The StudyInfo XML of each study, with its images and with its non-image instances, by StudyInstanceUID. */
    private final Map<String, String[]> itsStudyInfos = new ConcurrentHashMap<String, String[]>();

    /** The server's record of each study (studies.properties, then those taken in), by StudyInstanceUID, in that order. */
    private final Map<String, Study> itsStudies = Collections.synchronizedMap(new LinkedHashMap<String, Study>());

    /** The exams of studies.properties without a StudyInstanceUID (an exam known by its patient and accession, without images). */
    private final List<Study> itsExamsWithoutUID = new ArrayList<Study>();

    /** The time of the last change of each study by each user: StudyInstanceUID to user to time. */
    private final Map<String, Map<String, Long>> itsChanges = new ConcurrentHashMap<String, Map<String, Long>>();

    /**
     * Writes the instances of the studies into a new temporary folder and builds their study info.
     */
    public StandInStudyFiles() throws Exception {
        itsFolder = Files.createTempDirectory("standin-pacs").toFile();
        Properties aData = StandInData.properties("studies.properties");
        for (int aStudyIndex = 1; aData.getProperty("study." + aStudyIndex + ".accessionnumber") != null; aStudyIndex++) {
            Study aStudy = StandInData.bean(aData, "study." + aStudyIndex, Study.class);
            if (aStudy.getStudyinstanceuid() == null) {
                itsExamsWithoutUID.add(aStudy);
                continue;
            }
            File aStudyFolder = new File(itsFolder, aStudy.getStudyinstanceuid());
            aStudyFolder.mkdir();
            String aPrefix = "study." + aStudyIndex + ".series.";
            for (int aSeriesIndex = 1; aData.getProperty(aPrefix + aSeriesIndex + ".seriesInstanceUid") != null; aSeriesIndex++) {
                Series aSeries = StandInData.bean(aData, aPrefix + aSeriesIndex, Series.class);
                int aRows = Integer.parseInt(aData.getProperty(aPrefix + aSeriesIndex + ".rows").trim());
                int aColumns = Integer.parseInt(aData.getProperty(aPrefix + aSeriesIndex + ".columns").trim());
                String[] aGeometry = {aData.getProperty(aPrefix + aSeriesIndex + ".orientation", "1\\0\\0\\0\\1\\0"),
                    aData.getProperty(aPrefix + aSeriesIndex + ".pixelSpacing", "0.7\\0.7"),
                    aData.getProperty(aPrefix + aSeriesIndex + ".sliceThickness", "5")};
                // a mammography view's image laterality and view position
                String[] aView = {aData.getProperty(aPrefix + aSeriesIndex + ".imageLaterality"), aData.getProperty(aPrefix + aSeriesIndex + ".viewPosition")};
                for (int anImage = 1; anImage <= aSeries.getImageCount(); anImage++) {
                    writeInstance(aStudy, aSeries, anImage, aRows, aColumns, aGeometry, aView, aStudyFolder);
                }
            }
            itsStudies.put(aStudy.getStudyinstanceuid(), aStudy);
            update(aStudy.getStudyinstanceuid());
        }
        itsCurrent = this;
    }

    /**
     * @return the study store of the running server.
     */
    static StandInStudyFiles current() {
        return itsCurrent;
    }

    /**
     * @return the folder of the study's DICOM files (one file an instance, named by its original SOP instance UID: &lt;OrigSOPInstUID&gt;.dcm), or
     *         null if the store has no such study. Whoever changes the files calls update.
     */
    File studyFolder(String theStudyInstanceUID) {
        return itsStudies.containsKey(theStudyInstanceUID) ? new File(itsFolder, theStudyInstanceUID) : null;
    }

    /**
     * Takes a study that the store doesn't hold yet into it, with a record made from the patient
     * and study attributes of one of its objects (as imported) in the default facility of profiles.properties,
     * and makes its folder.
     *
     * @return the study's folder.
     */
    File addStudy(String theStudyInstanceUID, DICOMDataObjectProxy theObject) throws DICOMProxyException, IOException {
        Study aStudy = new Study();
        String[][] aFields = {{"studyinstanceuid", null}, {"patientDicomName", "PatientName"}, {"patientid", "PatientID"},
            {"ptIdIssuer", "IssuerOfPatientID"}, {"patientbirthdate", "PatientBirthDate"}, {"patientsex", "PatientSex"},
            {"patientage", "PatientAge"}, {"accessionnumber", "AccessionNumber"}, {"studydate", "StudyDate"},
            {"studytime", "StudyTime"}, {"modalitiesInStudy", "Modality"}, {"studydescription", "StudyDescription"},
            {"referphysician", "ReferringPhysicianName"}, {"stationname", "StationName"}};
        for (String[] aField : aFields) {
            StandInNotifications.set(aStudy, aField[0], aField[1] == null ? theStudyInstanceUID : theObject.getString(aField[1]));
        }
        StandInNotifications.set(aStudy, "amicasstate", "IMPORTED");
        for (Facility aFacility : StandInUserProfileManagement.list("facility", Facility.class)) {
            if (Boolean.TRUE.equals(aFacility.isDefaultFacility())) {
                StandInNotifications.set(aStudy, "facility", aFacility.getName());
                StandInNotifications.set(aStudy, "facilityId", aFacility.getFacilityId());
            }
        }
        File aStudyFolder = new File(itsFolder, theStudyInstanceUID);
        aStudyFolder.mkdir();
        itsStudies.putIfAbsent(theStudyInstanceUID, aStudy);
        return aStudyFolder;
    }

    /**
     * @return the studies of the store, those of studies.properties and those it took in (addStudy),
     *         in that order, then the exams without a StudyInstanceUID; those of studies.properties where no server runs. Every service that
     *         answers from the server's studies asks here.
     */
    static List<Study> storedStudies() throws IOException {
        if (itsCurrent == null) {
            return StandInData.beans(StandInData.properties("studies.properties"), "study", Study.class);
        }
        List<Study> aStudies = new ArrayList<Study>();
        synchronized (itsCurrent.itsStudies) {
            for (Study aStudy : itsCurrent.itsStudies.values()) {
                if (itsCurrent.itsStudyInfos.containsKey(aStudy.getStudyinstanceuid())) {
                    aStudies.add(aStudy);
                }
            }
        }
        aStudies.addAll(itsCurrent.itsExamsWithoutUID);
        return aStudies;
    }

    /**
     * @return the key of an exam that a request names: theStudyInstanceUID, or without one the patient ID, issuer and
     *         accession joined by backslashes (a missing part empty), the key of a stored study (Study.getKeyIdentifier).
     */
    static String examKey(String theStudyInstanceUID, String thePatientId, String thePtIdIssuer, String theAccessionNumber) {
        return theStudyInstanceUID != null && !theStudyInstanceUID.isEmpty() ? theStudyInstanceUID
            : Objects.toString(thePatientId, "") + "\\" + Objects.toString(thePtIdIssuer, "") + "\\" + Objects.toString(theAccessionNumber, "");
    }

    /**
     * @return whether a user other than the calling one changed the study after theTime
     *         ("MM/dd/yyyy HH:mm:ss", the study info's modified date when the study was opened; null: ever).
     */
    static boolean changedByOthers(String theStudyInstanceUID, String theTime) throws ParseException {
        long aTime = theTime == null ? Long.MIN_VALUE : new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(theTime).getTime();
        Map<String, Long> aChanges = itsCurrent == null ? null : itsCurrent.itsChanges.get(String.valueOf(theStudyInstanceUID));
        for (Map.Entry<String, Long> aChange : aChanges == null ? Map.<String, Long>of().entrySet() : aChanges.entrySet()) {
            if (!aChange.getKey().equals(String.valueOf(StandInPacsServer.currentUser())) && aChange.getValue() / 1000 * 1000 > aTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a pattern of a value with the wildcards * and ? (case ignored, a space or ^ matching
     *         either, as in "DOE JANE" for "DOE^JANE"), which matches the start of a text if
     *         theStart, else the whole of it.
     */
    static Pattern wildcard(String theValue, boolean theStart) {
        StringBuilder aRegex = new StringBuilder();
        for (char aChar : theValue.trim().toCharArray()) {
            aRegex.append(aChar == '*' ? ".*" : aChar == '?' ? "." : aChar == ' ' || aChar == '^' ? "[ ^]" : Pattern.quote(String.valueOf(aChar)));
        }
        return Pattern.compile(aRegex + (theStart ? ".*" : ""), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /**
     * @return the server's record of a study of the store, its counts, description, patient and series
     *         those of its files (see update); null if the running server's store has no such study.
     */
    static Study study(String theStudyInstanceUID) {
        return itsCurrent == null ? null : itsCurrent.itsStudies.get(theStudyInstanceUID);
    }

    /**
     * Builds the study info of the study anew from the files of its folder, and the counts,
     * description, patient and series of the server's record of the study from it.
     */
    void update(String theStudyInstanceUID) throws IOException, SAXException {
        long aTime = System.currentTimeMillis();
        if (itsCurrent == this) {
            itsChanges.computeIfAbsent(theStudyInstanceUID, aUID -> new ConcurrentHashMap<String, Long>())
                .put(String.valueOf(StandInPacsServer.currentUser()), aTime);
        }
        itsStudyInfos.put(theStudyInstanceUID, studyInfoXML(studyFolder(theStudyInstanceUID), itsStudies.get(theStudyInstanceUID), aTime));
    }

    /**
     * Takes the study out of the store and deletes its files.
     */
    void remove(String theStudyInstanceUID) throws IOException {
        File aFolder = studyFolder(theStudyInstanceUID);
        itsStudyInfos.remove(theStudyInstanceUID);
        itsStudies.remove(theStudyInstanceUID);
        for (File aFile : aFolder == null ? new File[0] : aFolder.listFiles()) {
            StandInQCOperation.delete(aFile);
        }
        if (aFolder != null) {
            StandInQCOperation.delete(aFolder);
        }
    }

    /**
     * @return whether the study store of the running server holds the study.
     */
    static boolean hasStudy(String theStudyInstanceUID) {
        return itsCurrent != null && itsCurrent.itsStudyInfos.containsKey(theStudyInstanceUID);
    }

    /**
     * Writes an image of a plain stack: the series' orientation (row and column directions), pixel
     * spacing and slice thickness, each image one slice thickness further along the normal, all
     * in the study's frame of reference; its pixels are a pattern of the image's own (see pixels),
     * or a breast of a mammography view (theView: image laterality and view position, see breastPixels).
     */
    private static void writeInstance(Study theStudy, Series theSeries, int theNumber, int theRows, int theColumns,
            String[] theGeometry, String[] theView, File theFolder) throws Exception {
        // the image's original (server-independent) UID, which names its file, and the server's own
        // UID of it, as a PACS keeps them: SOPInstanceUID and TORVODOR0 OrigSOPInstUID
        String anOrigSOPInstanceUID = theSeries.getSeriesInstanceUid() + "." + theNumber;
        String aSOPInstanceUID = theSeries.getSeriesInstanceUid() + ".1." + theNumber;
        double[] anOrientation = new double[6];
        String[] aValues = theGeometry[0].split("\\\\");
        for (int anIndex = 0; anIndex < 6; anIndex++) {
            anOrientation[anIndex] = Double.parseDouble(aValues[anIndex]);
        }
        double aSpacing = Double.parseDouble(theGeometry[1].split("\\\\")[0]);
        double aThickness = Double.parseDouble(theGeometry[2]);
        double[] aNormal = {anOrientation[1] * anOrientation[5] - anOrientation[2] * anOrientation[4],
            anOrientation[2] * anOrientation[3] - anOrientation[0] * anOrientation[5],
            anOrientation[0] * anOrientation[4] - anOrientation[1] * anOrientation[3]};
        StringBuilder aPosition = new StringBuilder();
        for (int anAxis = 0; anAxis < 3; anAxis++) {
            // the stack is centred on the origin of the frame of reference
            double aValue = -(anOrientation[anAxis] * theColumns + anOrientation[anAxis + 3] * theRows) * aSpacing / 2
                + aNormal[anAxis] * aThickness * (theNumber - 1 - (theSeries.getImageCount() - 1) / 2.0);
            aPosition.append(anAxis == 0 ? "" : "\\").append(Math.round(aValue * 1000) / 1000.0);
        }
        Object[][] anAttributes = {{0x00100010, theStudy.getPatientDicomName()}, {0x00100020, theStudy.getPatientid()},
            {0x00100021, theStudy.getPtIdIssuer()}, {0x00100030, theStudy.getPatientbirthdate()}, {0x00100040, theStudy.getPatientsex()},
            {0x00101010, theStudy.getPatientage()}, {0x0020000D, theStudy.getStudyinstanceuid()}, {0x00080020, theStudy.getStudydate()},
            {0x00080030, theStudy.getStudytime()}, {0x00080050, theStudy.getAccessionnumber()},
            {0x00081030, theStudy.getStudydescription()}, {0x00080090, theStudy.getReferphysician()},
            {0x00081010, theStudy.getStationname()}, {0x00080080, theStudy.getDicomInstitutionName()},
            {0x0020000E, theSeries.getSeriesInstanceUid()}, {0x00200011, String.valueOf(theSeries.getSeriesNumber())},
            {0x0008103E, theSeries.getDescription()}, {0x00080060, theSeries.getModality()},
            {0x00080016, SOP_CLASSES.getOrDefault(theSeries.getModality(), Image.SOP_CLASS_UID_SC)}, {0x00080018, aSOPInstanceUID},
            {0x00200013, String.valueOf(theNumber)}, {0x00280002, "1"}, {0x00280004, "MONOCHROME2"},
            {0x00280010, String.valueOf(theRows)}, {0x00280011, String.valueOf(theColumns)}, {0x00280100, "16"},
            {0x00280101, "12"}, {0x00280102, "11"}, {0x00280103, "0"}, {0x00281050, "2048"}, {0x00281051, "4096"},
            {0x00200037, theGeometry[0]}, {0x00200032, aPosition.toString()}, {0x00280030, theGeometry[1]},
            {0x00180050, theGeometry[2]}, {0x00200052, theStudy.getStudyinstanceuid() + ".0"}, {0x00200062, theView[0]}, {0x00185101, theView[1]}};
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        try {
            for (Object[] anAttribute : anAttributes) {
                if (anAttribute[1] != null) {
                    anObject.replaceVR(VRProxy.getVR(anObject, (Integer) anAttribute[0], (String) anAttribute[1]));
                }
            }
            anObject.getVR("TORVODOR0", 0x01).setData(anOrigSOPInstanceUID);
            if (theView[1] != null && VIEW_CODES.containsKey(theView[1])) {
                ReadWritableDICOMDataObjectProxy aViewCode = anObject.addSequenceItem("ViewCodeSequence");
                Object[][] aCode = {{0x00080100, VIEW_CODES.get(theView[1])[0]}, {0x00080102, "SRT"}, {0x00080104, VIEW_CODES.get(theView[1])[1]}};
                for (Object[] anAttribute : aCode) {
                    aViewCode.replaceVR(VRProxy.getVR(aViewCode, (Integer) anAttribute[0], (String) anAttribute[1]));
                }
            }
            anObject.replaceVR(VRProxy.getVR(anObject, 0x7FE00010, theView[0] == null ? pixels(theSeries, theNumber, theRows, theColumns)
                : breastPixels(theView[0], theSeries.getSeriesNumber(), theRows, theColumns)));
            anObject.saveToFile(new File(theFolder, anOrigSOPInstanceUID + ".dcm").getPath(), null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
        } finally {
            anObject.freeInstance();
        }
    }

    /**
     * @return the 12-bit pixels (little endian) of an image: a body whose size changes along the
     *         stack, with a grey ramp, holding a bright disc that moves from image to image, on a
     *         dark textured background; the series number shifts the values.
     */
    static ByteBuffer pixels(Series theSeries, int theNumber, int theRows, int theColumns) {
        ByteBuffer aPixels = ByteBuffer.allocate(Short.BYTES * theRows * theColumns).order(ByteOrder.LITTLE_ENDIAN);
        double aLevel = (theNumber - 0.5) / theSeries.getImageCount() * 2 - 1;
        double aBody = 0.45 * Math.min(theRows, theColumns) * Math.sqrt(1 - 0.75 * aLevel * aLevel);
        double aDiscRow = theRows / 2.0 + aBody / 2 * Math.sin(theNumber / 5.0);
        double aDiscColumn = theColumns / 2.0 + aBody / 2 * Math.cos(theNumber / 5.0);
        for (int aRow = 0; aRow < theRows; aRow++) {
            for (int aColumn = 0; aColumn < theColumns; aColumn++) {
                double aRadius = Math.hypot(aRow - theRows / 2.0, aColumn - theColumns / 2.0);
                int aValue = 20 + (aRow * 7 + aColumn * 13) % 40;
                if (Math.hypot(aRow - aDiscRow, aColumn - aDiscColumn) < aBody / 4) {
                    aValue = 3000 + 10 * theNumber % 500;
                } else if (aRadius < aBody) {
                    aValue = 800 + 100 * theSeries.getSeriesNumber() + 8 * aRow + 4 * aColumn;
                }
                aPixels.putShort((short) Math.min(aValue, 4095));
            }
        }
        aPixels.flip();
        return aPixels;
    }

    /**
     * @return the 12-bit pixels (little endian) of a mammography view: a half-ellipse of breast
     *         tissue against the chest wall (the first column for the left breast, the last for the
     *         right, as the views are shown facing each other), brighter towards the chest wall,
     *         on a dark textured background; the series number shifts the values.
     */
    static ByteBuffer breastPixels(String theLaterality, int theSeriesNumber, int theRows, int theColumns) {
        ByteBuffer aPixels = ByteBuffer.allocate(Short.BYTES * theRows * theColumns).order(ByteOrder.LITTLE_ENDIAN);
        for (int aRow = 0; aRow < theRows; aRow++) {
            for (int aColumn = 0; aColumn < theColumns; aColumn++) {
                double aDepth = ("L".equals(theLaterality) ? aColumn : theColumns - 1 - aColumn) / (0.8 * theColumns);
                double aHeight = (aRow - theRows / 2.0) / (0.42 * theRows);
                int aValue = 20 + (aRow * 7 + aColumn * 13) % 40;
                if (aDepth * aDepth + aHeight * aHeight < 1) {
                    aValue = (int) (1200 + 50 * theSeriesNumber + 800 * (1 - aDepth) + (aRow * 3 + aColumn * 5) % 100);
                }
                aPixels.putShort((short) Math.min(aValue, 4095));
            }
        }
        aPixels.flip();
        return aPixels;
    }

    /**
     * @return the XML of the study info that FileStudyInfoQuery builds from the study's folder,
     *         with its instances on the device of the folder and the patient's issuer and the facility of the
     *         server's records, and that of the study alone.
     */
    private static String[] studyInfoXML(File theStudyFolder, Study theStudy, long theTime) throws IOException, SAXException {
        String aStudyInstanceUID = theStudy.getStudyinstanceuid();
        StudyInfo aStudyInfo = new FileStudyInfoQuery(theStudyFolder, aStudyInstanceUID).execute();
        try {
            aStudyInfo.getStudy().setModifiedDate(new Date(theTime));
            aStudyInfo.getPatient().setPtIDIssuer(theStudy.getPtIdIssuer());
            aStudyInfo.getStudy().setTorvodorState(theStudy.getAmicasstate());
            aStudyInfo.getStudy().setFacility(theStudy.getFacility());
            aStudyInfo.getStudy().setFacilityId(theStudy.getFacilityId());
            com.torvodor.study.model.Study aStudyOfFiles = aStudyInfo.getStudy();
            StandInNotifications.set(theStudy, "modifieddate", new Date(theTime));
            StandInNotifications.set(theStudy, "numstudyimages", aStudyOfFiles.getImageCount());
            StandInNotifications.set(theStudy, "nstudyviewimages", aStudyOfFiles.getImageCount());
            StandInNotifications.set(theStudy, "nstudyviewseries", aStudyOfFiles.getSeriesCount());
            StandInNotifications.set(theStudy, "studydescription", aStudyOfFiles.getStudyDescription());
            StandInNotifications.set(theStudy, "accessionnumber", aStudyOfFiles.getAccessionNumber());
            StandInNotifications.set(theStudy, "patientDicomName", aStudyOfFiles.getPatientName());
            StandInNotifications.set(theStudy, "patientid", aStudyOfFiles.getPatientID());
            List<Series> aSeriesOfFiles = new ArrayList<Series>();
            for (com.torvodor.study.model.Series aSeries : aStudyOfFiles.getSeriesList()) {
                Series aRecord = new Series();
                StandInNotifications.set(aRecord, "seriesInstanceUid", aSeries.getSeriesInstanceUID());
                StandInNotifications.set(aRecord, "description", aSeries.getSeriesDescription());
                StandInNotifications.set(aRecord, "modality", aSeries.getModality());
                // a non-DICOM import's series, or a secondary capture's (a 3D key image), may have no number
                String aNumber = String.valueOf(aSeries.getSeriesNumber()).trim();
                StandInNotifications.set(aRecord, "seriesNumber", aNumber.matches("-?\\d+") ? Integer.parseInt(aNumber) : 0);
                StandInNotifications.set(aRecord, "imageCount", aSeries.getImageCount());
                aSeriesOfFiles.add(aRecord);
            }
            StandInNotifications.set(theStudy, "series", aSeriesOfFiles.toArray(new Series[0]));
            aStudyInfo.getStudy().sort(DefaultComparators.getSeriesComparator(), DefaultComparators.getImageComparator(),
                DefaultComparators.getNonImageInstanceComparator());
            List<com.torvodor.study.model.Series> aSeriesList = new ArrayList<com.torvodor.study.model.Series>(aStudyInfo.getStudy().getSeriesList());
            aSeriesList.addAll(aStudyInfo.getStudy().getNonImageSeriesList());
            for (com.torvodor.study.model.Series aSeries : aSeriesList) {
                for (DICOMInstance anInstance : aSeries.getDicomInstanceList()) {
                    anInstance.setDeviceName(IMAGE_PATH.substring(1) + aStudyInstanceUID);
                    anInstance.setLLDeviceName(anInstance.getDeviceName());
                }
            }
            StringBuffer aNonImage = aStudyInfo.getStudy().toXML(aStudyInfo.getPatient().toXML(new StringBuffer("<StudyInfo>\n")), false);
            for (com.torvodor.study.model.Series aSeries : aStudyInfo.getStudy().getNonImageSeriesList()) {
                aSeries.toXML(aNonImage, true);
            }
            return new String[] {aStudyInfo.toXML(null).toString(), aNonImage + "</StudyInfo>"};
        } finally {
            aStudyInfo.freeInstance();
        }
    }

    /**
     * Answers the study info servlet (theNonImage false) or the presentation-state servlet.
     */
    void studyInfo(HttpServletRequest theRequest, HttpServletResponse theResponse, boolean theNonImage) throws IOException {
        String[] aStudyInfo = itsStudyInfos.get(String.valueOf(theRequest.getParameter("studyinstanceuid")));
        String anAnswer = aStudyInfo == null ? "<TorvodorResponse status=\"NOTFOUND\"/>" : aStudyInfo[theNonImage ? 1 : 0];
        theResponse.setContentType("text/xml; charset=UTF-8");
        theResponse.getOutputStream().write(anAnswer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the StudyInfo XML of a study's images, null for a study the store doesn't hold.
     */
    String studyInfo(String theStudyInstanceUID) {
        String[] aStudyInfo = itsStudyInfos.get(theStudyInstanceUID);
        return aStudyInfo == null ? null : aStudyInfo[0];
    }

    /**
     * Sends the instance file of the path IMAGE_PATH/<StudyInstanceUID>/<file>, or the range of it that the request asks for.
     */
    void instanceFile(String thePath, HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String[] aParts = thePath.substring(IMAGE_PATH.length()).split("/");
        File aFile = aParts.length == 2 && !aParts[0].startsWith(".") && !aParts[1].startsWith(".")
            ? new File(new File(itsFolder, aParts[0]), aParts[1]) : null;
        if (aFile == null || !aFile.isFile()) {
            theResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        byte[] aContent = Files.readAllBytes(aFile.toPath());
        int aStart = 0;
        int anEnd = aContent.length - 1;
        Matcher aRange = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(theRequest.getHeader("Range")));
        if (aRange.matches()) {
            aStart = Integer.parseInt(aRange.group(1));
            anEnd = aRange.group(2).isEmpty() ? anEnd : Math.min(anEnd, Integer.parseInt(aRange.group(2)));
            if (aStart > anEnd) {
                theResponse.setHeader("Content-Range", "bytes */" + aContent.length);
                theResponse.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }
            theResponse.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            theResponse.setHeader("Content-Range", "bytes " + aStart + "-" + anEnd + "/" + aContent.length);
        }
        theResponse.setContentType("application/dicom");
        theResponse.setContentLength(anEnd - aStart + 1);
        theResponse.getOutputStream().write(aContent, aStart, anEnd - aStart + 1);
    }

    /**
     * Deletes the temporary folder.
     */
    void delete() {
        for (File aStudyFolder : itsFolder.listFiles()) {
            for (File aFile : aStudyFolder.listFiles()) {
                aFile.delete();
            }
            aStudyFolder.delete();
        }
        itsFolder.delete();
    }
}
