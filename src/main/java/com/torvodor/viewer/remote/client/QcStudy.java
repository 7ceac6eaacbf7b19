/*
 * Holds one study as the JAXB type qcStudy, with thirty-four fields bound directly in propOrder
 * order. The fields are Integer values, String values, a nested StudyInfo and one date-time. Every
 * field has a plain getter and setter with no checks or conversion, so values keep whatever form
 * the caller or the unmarshalled XML gave them. Integer fields are boxed, so an unset one stays
 * null and its element is left out rather than written as 0. Only studydatetime is typed as a
 * date; every other field is text, an integer or the nested StudyInfo.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * propOrder lists all thirty-four fields. A field added without an entry here makes JAXB reject
 * the class when its context is created, and this listed order, not field order, sets the element
 * order on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcStudy", propOrder = {
    "accesstime",
    "amicasmachineid",
    "amicasstudyid",
    "amicasvalidation",
    "archivelocation2",
    "archivestate2",
    "archrestoredflag",
    "clinicalstate",
    "compressedimgflg",
    "dicomvalidated",
    "errorseverity",
    "imagetypes",
    "keyimages",
    "migratedimgflag",
    "normalizedPatientid",
    "normalizedPtidissuer",
    "normalizedReadingphysician",
    "normalizedReferphysician",
    "origstationid",
    "patientsize",
    "patientweight",
    "readingphysician",
    "reconstimgflg",
    "risvalidated",
    "stationid",
    "storingaetitle",
    "studyInfo",
    "studyInstanceUID",
    "studydatetime",
    "studyid",
    "studylogstatus",
    "studyreporturl",
    "studysummary",
    "telemedimageflag"
})
public class QcStudy {

    // Boxed like every Integer here: null means no element. Unboxing one into an int without a
    // null check throws NullPointerException.
    protected Integer accesstime;
    protected Integer amicasmachineid;
    protected Integer amicasstudyid;
    protected String amicasvalidation;
    protected String archivelocation2;
    protected String archivestate2;
    // Integer-typed like the other flag-named fields. The class accepts any int, so 0, 1 or any
    // other value passes through unchecked.
    protected Integer archrestoredflag;
    protected String clinicalstate;
    protected Integer compressedimgflg;
    protected Integer dicomvalidated;
    protected Integer errorseverity;
    protected String imagetypes;
    protected String keyimages;
    protected Integer migratedimgflag;
    // The normalized String fields are separate from readingphysician and from the patient fields
    // in QcPatient. Nothing here derives one from another, so setting one never updates the rest.
    protected String normalizedPatientid;
    protected String normalizedPtidissuer;
    protected String normalizedReadingphysician;
    protected String normalizedReferphysician;
    protected Integer origstationid;
    // patientsize and patientweight are Strings, so numeric values arrive as text, and any
    // arithmetic must parse them first.
    protected String patientsize;
    protected String patientweight;
    protected String readingphysician;
    protected Integer reconstimgflg;
    protected Integer risvalidated;
    protected Integer stationid;
    protected String storingaetitle;
    // StudyInfo is nested by value, so its content is written inside this study's element and
    // repeated by every QcSeries or QcImage that embeds this study.
    protected StudyInfo studyInfo;
    protected String studyInstanceUID;
    // dateTime makes JAXB write the calendar in xs:dateTime form. A time zone offset is included
    // only if the XMLGregorianCalendar has one set.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar studydatetime;
    // studyid is a String, separate from the Integer amicasstudyid and from studyInstanceUID; the
    // three fields are independent.
    protected String studyid;
    protected String studylogstatus;
    // Stored as plain text; nothing here checks that it is a well-formed URL.
    protected String studyreporturl;
    protected String studysummary;
    protected Integer telemedimageflag;

    public Integer getAccesstime() {
        return accesstime;
    }

    public void setAccesstime(Integer value) {
        this.accesstime = value;
    }

    public Integer getAmicasmachineid() {
        return amicasmachineid;
    }

    public void setAmicasmachineid(Integer value) {
        this.amicasmachineid = value;
    }

    public Integer getAmicasstudyid() {
        return amicasstudyid;
    }

    public void setAmicasstudyid(Integer value) {
        this.amicasstudyid = value;
    }

    public String getAmicasvalidation() {
        return amicasvalidation;
    }

    public void setAmicasvalidation(String value) {
        this.amicasvalidation = value;
    }

    public String getArchivelocation2() {
        return archivelocation2;
    }

    public void setArchivelocation2(String value) {
        this.archivelocation2 = value;
    }

    public String getArchivestate2() {
        return archivestate2;
    }

    public void setArchivestate2(String value) {
        this.archivestate2 = value;
    }

    public Integer getArchrestoredflag() {
        return archrestoredflag;
    }

    public void setArchrestoredflag(Integer value) {
        this.archrestoredflag = value;
    }

    public String getClinicalstate() {
        return clinicalstate;
    }

    public void setClinicalstate(String value) {
        this.clinicalstate = value;
    }

    public Integer getCompressedimgflg() {
        return compressedimgflg;
    }

    public void setCompressedimgflg(Integer value) {
        this.compressedimgflg = value;
    }

    public Integer getDicomvalidated() {
        return dicomvalidated;
    }

    public void setDicomvalidated(Integer value) {
        this.dicomvalidated = value;
    }

    public Integer getErrorseverity() {
        return errorseverity;
    }

    public void setErrorseverity(Integer value) {
        this.errorseverity = value;
    }

    public String getImagetypes() {
        return imagetypes;
    }

    public void setImagetypes(String value) {
        this.imagetypes = value;
    }

    public String getKeyimages() {
        return keyimages;
    }

    public void setKeyimages(String value) {
        this.keyimages = value;
    }

    public Integer getMigratedimgflag() {
        return migratedimgflag;
    }

    public void setMigratedimgflag(Integer value) {
        this.migratedimgflag = value;
    }

    public String getNormalizedPatientid() {
        return normalizedPatientid;
    }

    public void setNormalizedPatientid(String value) {
        this.normalizedPatientid = value;
    }

    public String getNormalizedPtidissuer() {
        return normalizedPtidissuer;
    }

    public void setNormalizedPtidissuer(String value) {
        this.normalizedPtidissuer = value;
    }

    public String getNormalizedReadingphysician() {
        return normalizedReadingphysician;
    }

    public void setNormalizedReadingphysician(String value) {
        this.normalizedReadingphysician = value;
    }

    public String getNormalizedReferphysician() {
        return normalizedReferphysician;
    }

    public void setNormalizedReferphysician(String value) {
        this.normalizedReferphysician = value;
    }

    public Integer getOrigstationid() {
        return origstationid;
    }

    public void setOrigstationid(Integer value) {
        this.origstationid = value;
    }

    public String getPatientsize() {
        return patientsize;
    }

    public void setPatientsize(String value) {
        this.patientsize = value;
    }

    public String getPatientweight() {
        return patientweight;
    }

    public void setPatientweight(String value) {
        this.patientweight = value;
    }

    public String getReadingphysician() {
        return readingphysician;
    }

    public void setReadingphysician(String value) {
        this.readingphysician = value;
    }

    public Integer getReconstimgflg() {
        return reconstimgflg;
    }

    public void setReconstimgflg(Integer value) {
        this.reconstimgflg = value;
    }

    public Integer getRisvalidated() {
        return risvalidated;
    }

    public void setRisvalidated(Integer value) {
        this.risvalidated = value;
    }

    public Integer getStationid() {
        return stationid;
    }

    public void setStationid(Integer value) {
        this.stationid = value;
    }

    public String getStoringaetitle() {
        return storingaetitle;
    }

    public void setStoringaetitle(String value) {
        this.storingaetitle = value;
    }

    public StudyInfo getStudyInfo() {
        return studyInfo;
    }

    public void setStudyInfo(StudyInfo value) {
        this.studyInfo = value;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String value) {
        this.studyInstanceUID = value;
    }

    // Returns the stored calendar object itself. XMLGregorianCalendar is mutable, so changing the
    // returned value changes this study.
    public XMLGregorianCalendar getStudydatetime() {
        return studydatetime;
    }

    public void setStudydatetime(XMLGregorianCalendar value) {
        this.studydatetime = value;
    }

    public String getStudyid() {
        return studyid;
    }

    public void setStudyid(String value) {
        this.studyid = value;
    }

    public String getStudylogstatus() {
        return studylogstatus;
    }

    public void setStudylogstatus(String value) {
        this.studylogstatus = value;
    }

    public String getStudyreporturl() {
        return studyreporturl;
    }

    public void setStudyreporturl(String value) {
        this.studyreporturl = value;
    }

    public String getStudysummary() {
        return studysummary;
    }

    public void setStudysummary(String value) {
        this.studysummary = value;
    }

    public Integer getTelemedimageflag() {
        return telemedimageflag;
    }

    public void setTelemedimageflag(Integer value) {
        this.telemedimageflag = value;
    }

}
