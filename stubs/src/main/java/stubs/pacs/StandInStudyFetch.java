/*
 * Stand-in for the PACS server, which can't be had here: the StudyFetchService operations that the
 * viewer calls, answering from the study store (StandInStudyFiles).
 * The server (StandInPacsServer) publishes the class on the project's own service interface; an
 * operation that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.models.Study;
import com.zennerel.pacs.services.ImageDto;
import com.zennerel.pacs.services.SeriesDto;
import com.zennerel.pacs.services.StudyDto;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** StudyFetchService: a study of the study store with its instances of the asked SOP classes. */
public class StandInStudyFetch {

    public StudyDto fetchStudy(String theStudyInstanceUid, List<String> theSOPClassUids, boolean isRetryForHFS) throws Exception {
        List<Study> aStudies = StandInStudyFiles.storedStudies();
        for (int anIndex = 1; anIndex <= aStudies.size(); anIndex++) {
            Study aStudy = aStudies.get(anIndex - 1);
            if (theStudyInstanceUid.equals(aStudy.getStudyinstanceuid())) {
                StudyDto aStudyDto = new StudyDto();
                aStudyDto.setStudyInstanceUID(theStudyInstanceUid);
                aStudyDto.setId(anIndex);
                aStudyDto.setStationID(anIndex);
                aStudyDto.setTorvodorStudyID(anIndex);
                aStudyDto.setOrigstationID(anIndex);
                aStudyDto.setTorvodorMachineID(1);
                aStudyDto.setAccessTime(0);
                aStudyDto.setRisValidated(1);
                aStudyDto.setDicomValidated(1);
                aStudyDto.setNumStudyImages(aStudy.getNumstudyimages());
                aStudyDto.setNStudyViewImages(aStudy.getNstudyviewimages());
                aStudyDto.setNStudyViewSeries(aStudy.getNstudyviewseries());
                aStudyDto.setNumStudySeries(aStudy.getNstudyviewseries());
                aStudyDto.setPatientName(aStudy.getPatientDicomName());
                aStudyDto.setPatientID(aStudy.getPatientid());
                aStudyDto.setPtIDIssuer(aStudy.getPtIdIssuer());
                aStudyDto.setPatientBirthDate(aStudy.getPatientbirthdate());
                aStudyDto.setPatientSex(aStudy.getPatientsex());
                aStudyDto.setPatientAge(aStudy.getPatientage());
                aStudyDto.setAccessionNumber(aStudy.getAccessionnumber());
                aStudyDto.setStudyDate(aStudy.getStudydate());
                aStudyDto.setStudyTime(aStudy.getStudytime());
                aStudyDto.setStudyDescription(aStudy.getStudydescription());
                aStudyDto.setReferPhysician(aStudy.getReferphysician());
                aStudyDto.setStationName(aStudy.getStationname());
                aStudyDto.setInstitution(aStudy.getDicomInstitutionName());
                aStudyDto.setModality(aStudy.getModalitiesInStudy());
                aStudyDto.setTorvodorState(aStudy.getAmicasstate());
                aStudyDto.getSeries().addAll(series(theStudyInstanceUid, theSOPClassUids));
                return aStudyDto;
            }
        }
        return null;
    }

    /** The studies of theStudyInstanceUids that the store holds, each with all its instances, in the order asked. */
    public List<StudyDto> fetchStudies(List<String> theStudyInstanceUids) throws Exception {
        List<StudyDto> aStudies = new ArrayList<StudyDto>();
        for (String aStudyInstanceUid : theStudyInstanceUids) {
            StudyDto aStudy = fetchStudy(aStudyInstanceUid, null, false);
            if (aStudy != null) {
                aStudies.add(aStudy);
            }
        }
        return aStudies;
    }

    /** The series of the study's files whose SOP class is one of theSOPClassUids (all, for none given). */
    private static List<SeriesDto> series(String theStudyInstanceUid, List<String> theSOPClassUids) throws Exception {
        Map<String, SeriesDto> aSeries = new LinkedHashMap<String, SeriesDto>();
        File[] aFiles = StandInStudyFiles.current().studyFolder(theStudyInstanceUid).listFiles((theFolder, theName) -> theName.endsWith(".dcm"));
        for (File aFile : aFiles) {
            ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
            try {
                anObject.loadFromFile(aFile.getPath());
                String aSOPClassUid = anObject.getString(0x00080016);
                if (theSOPClassUids == null || theSOPClassUids.isEmpty() || theSOPClassUids.contains(aSOPClassUid)) {
                    SeriesDto aSeriesDto = aSeries.computeIfAbsent(anObject.getString(0x0020000E), theUid -> new SeriesDto());
                    aSeriesDto.setSeriesInstanceUID(anObject.getString(0x0020000E));
                    aSeriesDto.setModality(anObject.getString(0x00080060));
                    aSeriesDto.setSeriesNumber(anObject.getString(0x00200011));
                    aSeriesDto.setSeriesDescription(anObject.getString(0x0008103E));
                    aSeriesDto.setFrameOfRefUID(anObject.getString(0x00200052));
                    aSeriesDto.setInstitutionName(anObject.getString(0x00080080));
                    aSeriesDto.setStationName(anObject.getString(0x00081010));
                    ImageDto anImage = new ImageDto();
                    anImage.setSOPClassUID(aSOPClassUid);
                    anImage.setSOPInstanceUID(anObject.getString(0x00080018));
                    anImage.setImageNumber(anObject.getString(0x00200013));
                    anImage.setOrigSOPInstanceUID(anObject.getPrivateString("TORVODOR0", "OrigSOPInstUID"));
                    String aFrames = anObject.getString(0x00280008);
                    anImage.setNumberOfFrames(aFrames == null || aFrames.isBlank() ? 1 : Integer.parseInt(aFrames.trim()));
                    // where the study store serves the file
                    anImage.setObjectFile(aFile.getName());
                    anImage.setDeviceName(StandInStudyFiles.IMAGE_PATH.substring(1) + theStudyInstanceUid);
                    anImage.setMIMEType("dcm");
                    aSeriesDto.getImages().add(anImage);
                }
            } finally {
                anObject.freeInstance();
            }
        }
        return List.copyOf(aSeries.values());
    }
}
