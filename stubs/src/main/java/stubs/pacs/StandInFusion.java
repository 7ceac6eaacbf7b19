/*
 * Stand-in for the PACS server, which can't be had here: the FusionService operations that the
 * viewer's fusion calls. The series registrations that the viewer saves are kept while the server
 * runs; the rescale slope of a series is read from the files of the study store.
 */
package stubs.pacs;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.models.Study;
import com.torvodor.viewer.remote.client.SeriesRegistration;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** FusionService: registrations by base and overlay series, and the series' largest rescale slope. */
public class StandInFusion {

    /** The saved registrations, by base study, base series, overlay study and overlay series. */
    private final Map<List<String>, SeriesRegistration> itsRegistrations = new ConcurrentHashMap<List<String>, SeriesRegistration>();

    public SeriesRegistration getSeriesRegistration(String theBaseStudyInstanceUid, String theBaseSeriesInstanceUid,
            String theOverlayStudyInstanceUid, String theOverlaySeriesInstanceUid) {
        return itsRegistrations.get(List.of(theBaseStudyInstanceUid, theBaseSeriesInstanceUid, theOverlayStudyInstanceUid, theOverlaySeriesInstanceUid));
    }

    public boolean saveSeriesRegistration(SeriesRegistration theSeriesRegistration) {
        itsRegistrations.put(List.of(theSeriesRegistration.getBaseStudyInstanceUid(), theSeriesRegistration.getBaseSeriesInstanceUid(),
            theSeriesRegistration.getOverlayStudyInstanceUid(), theSeriesRegistration.getOverlaySeriesInstanceUid()), theSeriesRegistration);
        return true;
    }

    public boolean deleteSeriesRegistration(String theBaseStudyInstanceUid, String theBaseSeriesInstanceUid,
            String theOverlayStudyInstanceUid, String theOverlaySeriesInstanceUid) {
        return itsRegistrations.remove(List.of(theBaseStudyInstanceUid, theBaseSeriesInstanceUid, theOverlayStudyInstanceUid, theOverlaySeriesInstanceUid)) != null;
    }

    /**
     * @return the largest rescale slope (1 where an image has none) of the series' images in the
     *         study store, NaN if the store holds no image of the series.
     */
    public double getMaxRescaleSlopeForSeries(String theSeriesInstanceUid) throws Exception {
        double aMaximum = Double.NaN;
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            File aFolder = StandInStudyFiles.current().studyFolder(aStudy.getStudyinstanceuid());
            File[] aFiles = aFolder == null ? null : aFolder.listFiles((aDirectory, aName) -> aName.startsWith(theSeriesInstanceUid + "."));
            for (File aFile : aFiles == null ? new File[0] : aFiles) {
                DICOMDataObjectProxy anObject = new ReadOnlyDICOMDataObjectProxy(aFile.getPath(), 0x7FE0, 0, false, null, false);
                try {
                    String aSlope = anObject.getString(0x00281053);
                    double aValue = aSlope == null || aSlope.isBlank() ? 1 : Double.parseDouble(aSlope.trim());
                    aMaximum = Double.isNaN(aMaximum) ? aValue : Math.max(aMaximum, aValue);
                } finally {
                    anObject.freeInstance();
                }
            }
        }
        return aMaximum;
    }
}
