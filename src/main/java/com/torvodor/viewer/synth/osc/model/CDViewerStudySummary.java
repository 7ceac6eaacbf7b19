/*
 * Copies the fields of a Study into a standalone summary, then converts that summary into the
 * web-service StudySummary and SeriesSummary types. The Study constructor drives everything. It
 * calls the setters in turn and joins the study date and time into one parsed Date. It also
 * derives a structured patient name from the raw string and keeps series information only for
 * series that hold images. makeStudySummary reads the stored fields back, including those with
 * private getters, and calls makeSeriesSummary on each kept series.
 */
package com.torvodor.viewer.synth.osc.model;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.DICOMPersonName;
import com.torvodor.util.DICOMPersonNameFormat;
import com.torvodor.util.PersonName;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.client.WebServiceClientUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class CDViewerStudySummary
{
   /**
    * Used only to log a study date and time that fails to parse.
    */
   private static final Logger itsLogger = Logger.getLogger(CDViewerStudySummary.class);

   ///Patient information
   private String itsPatientName;
   /**
    * Rebuilt on each setPatientName call, except when parsing a '^' name fails; then it keeps its
    * earlier value, which is null on a new object.
    */
   private DICOMPersonName itsDICOMPatientName;
   private String itsPatientID;
   private String itsPtIDIssuer;
   /**
    * Kept as the raw DICOM date string; getPatientBirthDate parses it again on every call.
    */
   private String itsPatientBirthDate;
   private String itsPatientSex;

   /// for each study
   private Date itsStudyDate;
   private Date itsModifiedDate;
   private String itsStudyDescription;
   /**
    * Shared by setSeriesModalitiesString and setModality, so whichever ran last decides what both
    * getSeriesModalitiesString and getModality return.
    */
   private String itsModality;
   private String itsAccessionNumber;
   private String itsStudyStatus;
   private String itsStationName;
   private String itsInstitution;
   private String itsReadingPhysician ;
   private String itsReferPhysician ;

   private String itsStudyInstanceUID;
   private String itsReportURL = null;
   /**
    * Holds only series with at least one image, in the Study's series order.
    */
   private ArrayList<SeriesSummary.SeriesSummaryInformation> itsSeriesSummaryInfoList = new ArrayList<SeriesSummary.SeriesSummaryInformation>();

   private String itsStoringAETitle;
   private String itsPatientAge;
   private String itsPatientWeight;
   private String itsStudySummary;
   /**
    * These counts are copied from the Study as they are and not derived from
    * itsSeriesSummaryInfoList, so getSeriesCount need not equal itsNumStudySeries.
    */
   private int itsID;
   private int itsNumStudyImages;
   private int itsNStudyViewImages;
   private int itsNumStudySeries;
   private int itsNStudyViewSeries;

   /**
    * Leaves every string and date null, every count zero and the series list empty.
    */
   protected CDViewerStudySummary() {}

   public CDViewerStudySummary(Study theStudy)
   {
     setStudy(theStudy);
   }

   private void setStudy(Study theStudy)
   {
      // Checked first, so no field is set from a null Study and the constructor fails with
      // IllegalArgumentException.
      if(theStudy==null)
         throw new IllegalArgumentException("Study object cannot be null.");

      setPatientName(theStudy.getPatientName());
      setPatientID(theStudy.getPatientID());
      setPtIDIssuer(theStudy.getPtIDIssuer());
      setPatientBirthDate(theStudy.getPatientBirthDate());
      setPatientSex(theStudy.getPatientSex());

      setStudyInstanceUID(theStudy.getStudyInstanceUID());

      // DICOM date and time come as separate strings and are joined before parsing. A time is
      // appended only when a date exists, so a time without a date leaves the study date null.
      String aStudyDate = theStudy.getStudyDate();
      if (aStudyDate != null) {
         if (theStudy.getStudyTime() != null)
            aStudyDate += theStudy.getStudyTime();

	     try
         {
            setStudyDateAndTime(DICOMDateTimeFormat.parse(aStudyDate));
         }
         catch(Exception theException)
         {
            // A parse failure is only logged; the study date stays null and the remaining fields
            // are still copied.
            itsLogger.error(theException.getMessage());
         }
      }
      setStudyDescription(theStudy.getStudyDescription());
      setSeriesModalitiesString(theStudy.getSeriesModalitiesString());
      setAccessionNumber(theStudy.getAccessionNumber());

      // Status is not taken from the Study; it always starts as an empty string.
      setStudyStatus("");
      setStationName(theStudy.getStationName());
      setInstitution(theStudy.getInstitution());
      setReadingPhysician(theStudy.getReadingPhysician());
      setReferPhysician(theStudy.getReferPhysician());
      setModifiedDate(theStudy.getModifiedDate());
      setStoringAETitle(theStudy.getStoringAETitle());
      setPatientAge(theStudy.getPatientAge());

      setPatientWeight(theStudy.getPatientWeight());
      setStudySummary(theStudy.getStudySummary());
      setNumStudyImages(theStudy.getNumStudyImages());
      setNStudyViewImages(theStudy.getNStudyViewImages());
      setNumStudySeries(theStudy.getNumStudySeries());
      setNStudyViewSeries(theStudy.getNStudyViewSeries());
      // Runs after setSeriesModalitiesString, so itsModality ends up holding the Study's
      // getModality value after construction.
      setModality(theStudy.getModality());
      setID(theStudy.getID());

     // set the series list
     for (int aSeriesIndex = 0; aSeriesIndex < theStudy.getSeriesCount(); aSeriesIndex++) {
         Series aSeries = theStudy.getSeries(aSeriesIndex);
         if (aSeries != null) {
            // Null entries and series with zero or negative image counts are left out, so indexes
            // into this summary's series list can differ from the Study's series indexes.
            if (aSeries.getImageCount() <= 0)
               continue;
            itsSeriesSummaryInfoList.add(SeriesSummary.SeriesSummaryInformation.createSeriesSummaryInformation(aSeries));
         }
      }
   }

   public String getPatientName() {return itsPatientName;}
   public DICOMPersonName getDICOMPatientName() {return itsDICOMPatientName;}

   ///'thePatientName' is parsed as a DICOM person name when it contains '^'
   public void setPatientName(String thePatientName)
   {
      // The raw string is stored even when the structured name below cannot be built from it.
      itsPatientName = thePatientName;

      // set DICOMPatientName
      if ((itsPatientName != null) && (itsPatientName.length() != 0) && (itsPatientName.indexOf('^') >= 0)) {
         try {
            // A '^' marks DICOM name components; the parse follows the site preference
            // allowSpaceOrCommaAsSeparator, which defaults to false.
            boolean aSpaceCommaSeparator = PreferenceManager.getInstance().getSitePreferenceAsBoolean("allowSpaceOrCommaAsSeparator", false);
            DICOMPersonNameFormat aFormat = DICOMPersonNameFormat.getInstance();
            List<DICOMPersonName> aListOfNames = aFormat.parseObject(itsPatientName, (ParsePosition) null, aSpaceCommaSeparator);
            // Only the first parsed name is kept. If the parser throws or returns no names,
            // itsDICOMPatientName is left unchanged.
            if (aListOfNames != null && aListOfNames.size() > 0)
               itsDICOMPatientName = aListOfNames.get(0);
         }
         catch (Exception e) { }
      } else {
         // Without a '^', the whole string, even when null or empty, becomes the family name of a
         // single-byte person name.
         itsDICOMPatientName = new DICOMPersonName();
         PersonName aPersonName = new PersonName();
         aPersonName.setFamilyName(itsPatientName);
         itsDICOMPatientName.setSingleByte(aPersonName);
      }
   }//end setPatientName

   public String getPatientID() {return itsPatientID;}
   public void setPatientID(String thePatientID) {itsPatientID = thePatientID;}

   public String getPtIDIssuer() {return itsPtIDIssuer;}
   public void setPtIDIssuer(String thePtIDIssuer) {itsPtIDIssuer = thePtIDIssuer;}

   public String getPatientBirthDateString() {return itsPatientBirthDate;    }
   public Date getPatientBirthDate() {
      // Any exception from parsing the stored string is swallowed and null is returned instead.
      try {
         return DICOMDateFormat.parse(getPatientBirthDateString());
      }
      catch (Exception e) {
      }
      return null;
   }
   public void setPatientBirthDate(String theDate) {itsPatientBirthDate = theDate;}

   public String getPatientSex() {return itsPatientSex;}
   public void setPatientSex(String thePatientSex) {itsPatientSex = thePatientSex;}

   public Date getStudyDateAndTime() {return itsStudyDate;}
   public void setStudyDateAndTime(Date theDate) {itsStudyDate = theDate;}

   public Date getModifiedDate() {return itsModifiedDate;}
   public void setModifiedDate(Date theModifiedDate) {itsModifiedDate = theModifiedDate;}

   public String getStudyDescription() {return itsStudyDescription;    }
   public void setStudyDescription(String theStudyDescription) {itsStudyDescription = theStudyDescription;}

   public String getSeriesModalitiesString() {return itsModality;}
   public void setSeriesModalitiesString(String theModality) {itsModality = theModality;}

   public String getStudyInstanceUID() {return itsStudyInstanceUID;}
   public void setStudyInstanceUID(String theStudyInstanceUID) {itsStudyInstanceUID = theStudyInstanceUID;}

   public String getAccessionNumber() {return itsAccessionNumber;}
   public void setAccessionNumber(String theAccessionNumber) {itsAccessionNumber = theAccessionNumber;}

   public String getStudyStatus() {return itsStudyStatus;}
   public void setStudyStatus(String theStudyStatus) {itsStudyStatus = theStudyStatus;}

   public String getStationName() {return itsStationName;}
   public void setStationName(String theStationName) {itsStationName = theStationName;}

   public String getInstitution() {return itsInstitution;}
   public void setInstitution(String theInstitution) {itsInstitution = theInstitution;}

   public String getReadingPhysician() {return itsReadingPhysician;}
   public void setReadingPhysician(String theReadingPhysician) {itsReadingPhysician = theReadingPhysician;}

   public String getReferPhysician() {return itsReferPhysician;}
   public void setReferPhysician(String theReferPhysician) {itsReferPhysician = theReferPhysician;}

   /**
    * Throws for a null date or format. A pattern that SimpleDateFormat rejects throws
    * IllegalArgumentException. Because a ParsePosition is passed, text that does not match the
    * pattern gives null instead of an exception, and any text after a valid date is ignored.
    */
   protected Date parseDate(String theDate, String theFormat) throws Exception
   {
      if(theDate==null || theFormat==null)
         throw new Exception("The date or the format is not valid. Date: " + theDate + " Format: " + theFormat);
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat (theFormat);
      return (Date)simpleDateFormat.parseObject(theDate, new ParsePosition(0));
   }

   public String getReportURL() { return itsReportURL; }
   public void setReportURL(String theURL) {itsReportURL = theURL;}

   public int getSeriesCount() {return itsSeriesSummaryInfoList.size();}
   /**
    * Indexes refer to the kept series only; an index outside 0 to getSeriesCount() minus one
    * throws IndexOutOfBoundsException.
    */
   public SeriesSummary.SeriesSummaryInformation getSeriesSummaryInformation(int seriesIndex) {return itsSeriesSummaryInfoList.get(seriesIndex);}

   /**
    * Returns the stored list itself, not a copy, so changes made by callers show in this summary
    * and in later makeStudySummary results.
    */
   public ArrayList<SeriesSummary.SeriesSummaryInformation> getSeriesSummaryInfoList() { return itsSeriesSummaryInfoList; }

   /**
    * The private getters below are read by makeStudySummary, which can reach them because it
    * belongs to this class.
    */
   private String getStoringAETitle() { return itsStoringAETitle; }
   private void setStoringAETitle(String theStoringAETitle) { itsStoringAETitle = theStoringAETitle; }

   public String getPatientAge() { return itsPatientAge; }
   private void setPatientAge(String thePatientAge) { itsPatientAge = thePatientAge; }

   private String getPatientWeight() { return itsPatientWeight; }
   private void setPatientWeight(String thePatientWeight) { itsPatientWeight = thePatientWeight; }

   private String getStudySummary() { return itsStudySummary; }
   private void setStudySummary(String theStudySummary) { itsStudySummary = theStudySummary; }

   private int getNumStudyImages() { return itsNumStudyImages; }
   private void setNumStudyImages(int theNumStudyImages) { itsNumStudyImages = theNumStudyImages; }

   protected int getNStudyViewImages() { return itsNStudyViewImages; }
   private void setNStudyViewImages(int theNStudyViewImages) { itsNStudyViewImages = theNStudyViewImages; }

   private int getNumStudySeries() { return itsNumStudySeries; }
   private void setNumStudySeries(int theNumStudySeries) { itsNumStudySeries = theNumStudySeries; }

   private int getNStudyViewSeries() { return itsNStudyViewSeries; }
   private void setNStudyViewSeries(int theNStudyViewSeries) { itsNStudyViewSeries = theNStudyViewSeries; }

   private String getModality() { return itsModality; }
   private void setModality(String theModality) { itsModality = theModality; }

   private int getID() { return itsID; }
   final private void setID(int theID) { itsID = theID; }

   //
   //   Conversion of the class into the classes needed to comply with the DICOM web service
   //

   static public com.torvodor.viewer.remote.client.SeriesSummary makeSeriesSummary(SeriesSummary.SeriesSummaryInformation theSeriesSummaryInformation)
   {
      // Only the modality, series number and description of each series are copied into the
      // web-service type.
      com.torvodor.viewer.remote.client.SeriesSummary aResult = new com.torvodor.viewer.remote.client.SeriesSummary();
      aResult.setModality(theSeriesSummaryInformation.getModality());
      aResult.setSeriesNumber(theSeriesSummaryInformation.getSeriesNumber());
      aResult.setSeriesDescription(theSeriesSummaryInformation.getSeriesDescription());

      return aResult;
   }

   /**
    * Reads every field through the given summary, so a null argument fails on the first getter
    * call.
    */
   static public StudySummary makeStudySummary(CDViewerStudySummary theCDViewerStudySummary)
   {
      StudySummary aResult = new StudySummary();
      aResult.setId(theCDViewerStudySummary.getID());
      aResult.setStudyInstanceUid(theCDViewerStudySummary.getStudyInstanceUID());
      // The study date is null here when parsing failed in setStudy, and that null is what gets
      // converted.
      aResult.setStudyDateTime(WebServiceClientUtils.convertToXMLGregorianCalendar(theCDViewerStudySummary.getStudyDateAndTime()));
      aResult.setModifiedDate(WebServiceClientUtils.convertToXMLGregorianCalendar(theCDViewerStudySummary.getModifiedDate()));
      aResult.setStudyDescription(theCDViewerStudySummary.getStudyDescription());
      // getModality reads the same field as getSeriesModalitiesString.
      aResult.setModality(theCDViewerStudySummary.getModality());
      aResult.setStationName(theCDViewerStudySummary.getStationName());
      aResult.setNumStudyImages(theCDViewerStudySummary.getNumStudyImages());
      aResult.setNumStudySeries(theCDViewerStudySummary.getNumStudySeries());
      aResult.setNumStudyViewImages(theCDViewerStudySummary.getNStudyViewImages());
      aResult.setNumStudyViewSeries(theCDViewerStudySummary.getNStudyViewSeries());
      aResult.setStudySummary(theCDViewerStudySummary.getStudySummary());
      aResult.setPatientName(theCDViewerStudySummary.getPatientName());
      aResult.setPatientId(theCDViewerStudySummary.getPatientID());
      aResult.setPtIdIssuer(theCDViewerStudySummary.getPtIDIssuer());
      aResult.setAccessionNumber(theCDViewerStudySummary.getAccessionNumber());
      aResult.setReferPhysician(theCDViewerStudySummary.getReferPhysician());
      // Sent as the raw DICOM string, not as the Date that getPatientBirthDate parses.
      aResult.setPatientBirthDate(theCDViewerStudySummary.getPatientBirthDateString());
      aResult.setPatientSex(theCDViewerStudySummary.getPatientSex());
      aResult.setPatientWeight(theCDViewerStudySummary.getPatientWeight());
      aResult.setPatientAge(theCDViewerStudySummary.getPatientAge());
      aResult.setStoringAeTitle(theCDViewerStudySummary.getStoringAETitle());
      // Reading physician, study status and report URL are not copied into the result.
      aResult.setInstitutionName(theCDViewerStudySummary.getInstitution());

      ArrayList<SeriesSummary.SeriesSummaryInformation> aSeriesList = theCDViewerStudySummary.getSeriesSummaryInfoList();

      if(aSeriesList!=null)
      {
         ArrayList<com.torvodor.viewer.remote.client.SeriesSummary> aSeriesSummaryList = new ArrayList<com.torvodor.viewer.remote.client.SeriesSummary>(aSeriesList.size());
         for(SeriesSummary.SeriesSummaryInformation aSeries: aSeriesList)
         {
            aSeriesSummaryList.add(makeSeriesSummary(aSeries));
         }

         // Converted series keep the stored order and are appended to whatever the result's own
         // series list already holds.
         aResult.getStudySeries().addAll(aSeriesSummaryList);
      }

      return aResult;
   }
}//end class CDViewerStudySummary
