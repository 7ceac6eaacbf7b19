/*
 * Stand-in for the PACS server, which can't be had here: the OrderQueryService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import com.torvodor.models.Study;
import com.torvodor.viewer.remote.client.Patient;
import com.torvodor.viewer.remote.client.PatientKey;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.remote.client.SrvReqArray;

import java.io.IOException;

/** OrderQueryService: the orders of orders.properties, the patients of the studies of the study store. */
public class StandInOrderQuery {

    public SrvReqArray getOrders(String thePatientId, String thePtIdIssuer) throws IOException {
        return getOrderDetails(thePatientId, thePtIdIssuer, null);
    }

    /** The patient's orders, of one accession when theAccessionNumber is given. */
    public SrvReqArray getOrderDetails(String thePatientId, String thePtIdIssuer, String theAccessionNumber) throws IOException {
        SrvReqArray anOrders = new SrvReqArray();
        for (SrvReq anOrder : StandInData.beans(StandInData.properties("orders.properties"), "order", SrvReq.class)) {
            if (anOrder.getPatientid().equals(thePatientId) && (thePtIdIssuer == null || thePtIdIssuer.equals(anOrder.getPtidissuer()))
                && (theAccessionNumber == null || theAccessionNumber.equals(anOrder.getAccessionnumber()))) {
                anOrders.getItem().add(anOrder);
            }
        }
        return anOrders;
    }

    /** Whether the study store holds an exam of that patient and accession (those without a StudyInstanceUID among them). */
    public boolean hasAccessToOrder(String thePatientId, String thePtIdIssuer, String theAccessionNumber) throws IOException {
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            if (String.valueOf(aStudy.getPatientid()).equals(thePatientId) && String.valueOf(aStudy.getPtIdIssuer()).equals(thePtIdIssuer)
                && String.valueOf(aStudy.getAccessionnumber()).equals(theAccessionNumber)) {
                return true;
            }
        }
        return false;
    }

    /** The patient of the first study of the study store with that patient ID and issuer, else null. */
    public Patient getPatient(String thePatientId, String thePtIdIssuer) throws IOException {
        for (Study aStudy : StandInStudyFiles.storedStudies()) {
            if (String.valueOf(aStudy.getPatientid()).equals(thePatientId) && (thePtIdIssuer == null || thePtIdIssuer.equals(aStudy.getPtIdIssuer()))) {
                Patient aPatient = new Patient();
                PatientKey aKey = new PatientKey();
                aKey.setPatientid(thePatientId);
                aKey.setPtidissuer(aStudy.getPtIdIssuer());
                aPatient.setId(aKey);
                aPatient.setPatientname(aStudy.getPatientDicomName());
                aPatient.setPatientbirthdate(aStudy.getPatientbirthdate());
                aPatient.setPatientsex(aStudy.getPatientsex());
                return aPatient;
            }
        }
        return null;
    }
}
