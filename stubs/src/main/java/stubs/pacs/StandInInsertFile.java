/*
 * Stand-in for the PACS server's InsertFile and QueryInsertFileQueue servlets, which can't be had
 * here. POST servlet/com.torvodor.servlet.telmed.InsertFile?studyInstanceUid=..&sopInstanceUid=..
 * with a DICOM part 10 file as its body stores the object with its study in the study store
 * (StandInStudyFiles: the study's folder, <SOPInstanceUID>.dcm, then the study's StudyInfo is built
 * anew) and answers <InsertFile><Status>OK</Status><QueueID>..</QueueID></InsertFile>; the UIDs
 * missing from the request are read from the object; an object of a study that the store doesn't
 * hold yet (an imported study) brings the study into the store. The server stores at once, so the queue
 * entry is finished when it is answered: GET servlet/com.torvodor.servlet.telmed.QueryInsertFileQueue?queueID=..
 * answers <InsertFileQueue> with the entry's QueueID, its Status (OK, or ER with an ErrorMessage
 * when the object could not be stored).
 */
package stubs.pacs;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StandInInsertFile {

    private static final Logger itsLogger = Logger.getLogger(StandInInsertFile.class);

    /** The path of the servlet that stores an object. */
    public static final String INSERT_PATH = "/servlet/com.torvodor.servlet.telmed.InsertFile";

    /** The path of the servlet that answers the status of a queue entry. */
    public static final String QUEUE_PATH = "/servlet/com.torvodor.servlet.telmed.QueryInsertFileQueue";

    private static final AtomicLong itsNextQueueID = new AtomicLong(1);

    /** The queue entries: queue ID to the error message of the entry, "" when it was stored. */
    private static final Map<String, String> itsQueue = new ConcurrentHashMap<String, String>();

    private StandInInsertFile() {
    }

    /**
     * Answers the InsertFile servlet: stores the posted object with its study.
     */
    static void insert(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String aQueueID = String.valueOf(itsNextQueueID.getAndIncrement());
        String anError = "";
        try {
            store(theRequest.getInputStream().readAllBytes(), theRequest.getParameter("studyInstanceUid"),
                theRequest.getParameter("sopInstanceUid"));
        } catch (Exception anException) {
            itsLogger.warn("InsertFile " + theRequest.getQueryString() + " failed", anException);
            anError = String.valueOf(anException.getMessage());
        }
        itsQueue.put(aQueueID, anError);
        answer(theResponse, "InsertFile", aQueueID, anError);
    }

    /**
     * Answers the QueryInsertFileQueue servlet with the status of the entry of the request's queueID.
     */
    static void queueStatus(HttpServletRequest theRequest, HttpServletResponse theResponse) throws IOException {
        String aQueueID = theRequest.getParameter("queueID");
        String anError = aQueueID == null ? null : itsQueue.get(aQueueID);
        answer(theResponse, "InsertFileQueue", aQueueID, anError == null ? "no queue entry " + aQueueID : anError);
    }

    /**
     * Stores theContent, a DICOM part 10 file, as &lt;SOPInstanceUID&gt;.dcm in the folder of its
     * study and builds the study's StudyInfo anew; a null UID is read from the object.
     */
    static void store(byte[] theContent, String theStudyInstanceUID, String theSOPInstanceUID) throws Exception {
        StandInStudyFiles aStore = StandInStudyFiles.current();
        File aTemporaryFile = File.createTempFile("insertfile", ".dcm");
        try {
            Files.write(aTemporaryFile.toPath(), theContent);
            DICOMDataObjectProxy anObject = new ReadOnlyDICOMDataObjectProxy(aTemporaryFile.getPath(), 0, 0,
                DICOMDataObjectProxy.areUnknownPrivateTagsAlwaysIgnored(), null, false);
            File aStudyFolder;
            try {
                theStudyInstanceUID = theStudyInstanceUID != null ? theStudyInstanceUID : anObject.getString("StudyInstanceUID");
                theSOPInstanceUID = theSOPInstanceUID != null ? theSOPInstanceUID : anObject.getString("SOPInstanceUID");
                if (theStudyInstanceUID == null || theStudyInstanceUID.isEmpty() || theStudyInstanceUID.startsWith(".")
                    || theStudyInstanceUID.contains("/")) {
                    throw new IOException("No valid study instance UID: " + theStudyInstanceUID);
                }
                aStudyFolder = aStore.studyFolder(theStudyInstanceUID);
                if (aStudyFolder == null) {
                    // an imported study: the store takes it in
                    aStudyFolder = aStore.addStudy(theStudyInstanceUID, anObject);
                    StandInStudyComment.jail(theStudyInstanceUID);
                }
            } finally {
                anObject.freeInstance();
            }
            if (theSOPInstanceUID == null || theSOPInstanceUID.isEmpty() || theSOPInstanceUID.startsWith(".")
                || theSOPInstanceUID.contains("/")) {
                throw new IOException("No valid SOP instance UID: " + theSOPInstanceUID);
            }
            Files.move(aTemporaryFile.toPath(), new File(aStudyFolder, theSOPInstanceUID + ".dcm").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        } finally {
            aTemporaryFile.delete();
        }
        aStore.update(theStudyInstanceUID);
        itsLogger.info("Stored " + theSOPInstanceUID + " with study " + theStudyInstanceUID);
    }

    private static void answer(HttpServletResponse theResponse, String theRoot, String theQueueID, String theError) throws IOException {
        StringBuilder anAnswer = new StringBuilder("<").append(theRoot).append(">");
        anAnswer.append("<Status>").append(theError.isEmpty() ? "OK" : "ER").append("</Status>");
        if (!theError.isEmpty()) {
            anAnswer.append("<ErrorMessage>").append(XMLUtils.escapeXMLChars(theError)).append("</ErrorMessage>");
        }
        if (theQueueID != null) {
            anAnswer.append("<QueueID>").append(XMLUtils.escapeXMLChars(theQueueID)).append("</QueueID>");
        }
        anAnswer.append("</").append(theRoot).append(">");
        theResponse.setContentType("text/xml; charset=UTF-8");
        theResponse.getOutputStream().write(anAnswer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
