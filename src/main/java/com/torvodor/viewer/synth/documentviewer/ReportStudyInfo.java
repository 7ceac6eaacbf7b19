/*
 * Pairs one study's StudySynopsis with the list of non-image reports loaded for it. The identity
 * getters delegate to the synopsis. The report list starts null and is filled later through
 * synchronized accessors.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.models.StudySynopsis;
import com.zennerel.dicom.model.NonImageModel;

import java.util.Date;
import java.util.List;

public class ReportStudyInfo 
{
    private List<NonImageModel> itReports;
    private final StudySynopsis itsStudySynopsis;

    
    /**
     * Creates the report information for the given study.
     */
    public ReportStudyInfo(StudySynopsis theStudySynopsis)
    {
        itsStudySynopsis = theStudySynopsis;
    }
    
    
    /**
     * Getter and setter share this object's lock, so a list set on one thread is seen by another;
     * the list's contents are not guarded.
     */
    public synchronized List<NonImageModel> getReports()
    {
        return itReports;
    }
    
    public synchronized void setReports(List<NonImageModel> theReports)
    {
        this.itReports = theReports;
    }
    
    public String getPatientId()
    {
        return itsStudySynopsis.getPatientId();
    }
    
    public String getPtIdIssuer()
    {
        return itsStudySynopsis.getPtIdIssuer();
    }
    
    public String getAccessionNumber()
    {
        return itsStudySynopsis.getAccessionNumber();
    }
    
    public String getStudyInstanceUid()
    {
        return itsStudySynopsis.getStudyInstanceUid();
    }

    /**
     * Matches by study instance UID only; the other identifiers are not compared.
     */
    public boolean isOf(StudySynopsis theStudySynopsis)
    {
        return this.getStudyInstanceUid().equals( theStudySynopsis.getStudyInstanceUid());
    }
    
    public Date getStudyDateTime() 
    {
        return itsStudySynopsis.getStudyDateTime();
    }
    
    /**
     * @return the itsStudySynopsis
     */
    public StudySynopsis getStudySynopsis()
    {
        return itsStudySynopsis;
    }
    
    public String key()
    {
        // For example, issuer X, patient 123, accession A9 and UID 1.2.3 give "X-123-A9-1.2.3"; a
        // null part is written as "null".
        return String.format("%s-%s-%s-%s", getPtIdIssuer(), getPatientId(), getAccessionNumber(), getStudyInstanceUid());
    }
}
