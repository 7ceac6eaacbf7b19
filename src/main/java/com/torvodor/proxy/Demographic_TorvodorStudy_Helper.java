/*
 * Converts one row of the TorvodorStudy table between a Demographic_TorvodorStudy object and
 * several outside forms: a JDBC ResultSet, XML attributes read through DOM or SAX, and SQL or XML
 * text. The readers copy named values onto the object's public fields. Numeric and timestamp text
 * goes through StringUtils. The four N_ columns are derived from their raw columns with
 * NameFormatUtilities. The DOM and SAX2 readers share one static map from attribute name to
 * ValueHandler, built once when the class loads, while the older AttributeList reader repeats the
 * same conversions in its own if-chain. The writers emit the same 57 columns for attribute XML,
 * child-element XML, the DTD, the SELECT list, the INSERT column list and the INSERT values, and
 * the VALUES list must keep getInsertFragment's order. UPDATE text is built only for columns whose
 * modified flag is set, and the row is found by its original or current TorvodorStudyUID.
 */
package com.torvodor.proxy;

import com.torvodor.util.NameFormatUtilities;
import com.torvodor.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;

public class Demographic_TorvodorStudy_Helper {
  /**
   * Builds a new object from the current row of rs without moving the cursor, so the caller must
   * already have positioned rs on a row with next(). Every value is read by column label, so the
   * query only has to return these 57 labels, in any order; getQueryFragment lists exactly these
   * columns. Fields are assigned directly, one per column, and no value is converted or normalized
   * on this path.
   */
  public static final Demographic_TorvodorStudy makeProxyClass(ResultSet rs) throws SQLException {

    Demographic_TorvodorStudy proxy = new Demographic_TorvodorStudy();
    // Under JDBC a label missing from the result set makes the getter throw SQLException, which
    // this method passes on to the caller, so a narrower SELECT than getQueryFragment cannot be
    // used here.
    proxy.StudyInstanceUID = rs.getString( "StudyInstanceUID");
    // getInt returns 0 for an SQL NULL, so a null integer column arrives as 0 and can't be told
    // apart from a stored 0. getString and getTimestamp return null instead, which the writers
    // later turn back into SQL NULL or empty text.
    proxy.TorvodorStudyID = rs.getInt( "TorvodorStudyID");
    proxy.StationID = rs.getInt( "StationID");
    proxy.TorvodorState = rs.getString( "TorvodorState");
    proxy.ClinicalState = rs.getString( "ClinicalState");
    proxy.ArchiveState1 = rs.getString( "ArchiveState1");
    proxy.ArchiveState2 = rs.getString( "ArchiveState2");
    proxy.ArchiveLocation1 = rs.getString( "ArchiveLocation1");
    proxy.ArchiveLocation2 = rs.getString( "ArchiveLocation2");
    proxy.CurrentArchiveLib = rs.getString( "CurrentArchiveLib");
    proxy.Modality = rs.getString( "Modality");
    proxy.TorvodorMachineID = rs.getInt( "TorvodorMachineID");
    proxy.RISValidated = rs.getInt( "RISValidated");
    proxy.DICOMValidated = rs.getInt( "DICOMValidated");
    proxy.StudySummary = rs.getString( "StudySummary");
    // ModifiedDate and StudyDateTime are the only timestamp fields; StudyDate and StudyTime are
    // kept as plain strings and are not parsed or checked against StudyDateTime.
    proxy.ModifiedDate = rs.getTimestamp( "ModifiedDate");
    proxy.StudyReportURL = rs.getString( "StudyReportURL");
    proxy.ID = rs.getInt( "ID");
    proxy.StudyDate = rs.getString( "StudyDate");
    proxy.StudyTime = rs.getString( "StudyTime");
    proxy.StudyDateTime = rs.getTimestamp( "StudyDateTime");
    proxy.StudyID = rs.getString( "StudyID");
    proxy.StationName = rs.getString( "StationName");
    proxy.StudyDescription = rs.getString( "StudyDescription");
    proxy.AccessionNumber = rs.getString( "AccessionNumber");
    proxy.ReferPhysician = rs.getString( "ReferPhysician");
    // The N_ columns are taken as stored in the database and not recomputed from the raw names,
    // unlike the XML readers, which always derive them from the raw value.
    proxy.N_ReferPhysician = rs.getString( "N_ReferPhysician");
    proxy.ReadingPhysician = rs.getString( "ReadingPhysician");
    proxy.N_ReadingPhysician = rs.getString( "N_ReadingPhysician");
    proxy.PatientName = rs.getString( "PatientName");
    proxy.N_PatientName = rs.getString( "N_PatientName");
    proxy.PatientBirthDate = rs.getString( "PatientBirthDate");
    proxy.PatientSex = rs.getString( "PatientSex");
    proxy.PatientAge = rs.getString( "PatientAge");
    proxy.PatientWeight = rs.getString( "PatientWeight");
    proxy.StoringAETitle = rs.getString( "StoringAETitle");
    // AccessTime and the count fields below are plain ints, so a NULL in any of them also reads
    // back as 0.
    proxy.AccessTime = rs.getInt( "AccessTime");
    proxy.NumStudySeries = rs.getInt( "NumStudySeries");
    proxy.NStudyViewSeries = rs.getInt( "NStudyViewSeries");
    proxy.NumStudyImages = rs.getInt( "NumStudyImages");
    proxy.NStudyViewImages = rs.getInt( "NStudyViewImages");
    proxy.PatientID = rs.getString( "PatientID");
    proxy.N_PatientID = rs.getString( "N_PatientID");
    proxy.KeyImages = rs.getString( "KeyImages");
    proxy.ImageTypes = rs.getString( "ImageTypes");
    proxy.TorvodorStudyUID = rs.getString( "TorvodorStudyUID");
    proxy.OrigStationID = rs.getInt( "OrigStationID");
    // The five flag columns are SMALLINT in getCreateTableStmt, but they are read with getInt into
    // int fields; JDBC converts the smaller integer type without loss.
    proxy.CompressedImgFlg = rs.getInt( "CompressedImgFlg");
    proxy.ReconstImgFlg = rs.getInt( "ReconstImgFlg");
    proxy.TelemedImageFlag = rs.getInt( "TelemedImageFlag");
    proxy.ArchRestoredFlag = rs.getInt( "ArchRestoredFlag");
    proxy.MigratedImgFlag = rs.getInt( "MigratedImgFlag");
    proxy.StudyLogStatus = rs.getString( "StudyLogStatus");
    proxy.ErrorSeverity = rs.getInt( "ErrorSeverity");
    proxy.TorvodorValidation = rs.getString( "TorvodorValidation");
    proxy.Institution = rs.getString( "Institution");
    proxy.LosslessStatus = rs.getString( "LosslessStatus");
    // The returned object is a fresh instance owned by the caller; nothing in this class keeps a
    // reference to it.
    return proxy;
  }


  /**
   * Reads only the element's attributes, not its child elements or text, so it pairs with
   * getElementXML's attribute form and cannot read getXML's child-element form. All work is
   * delegated to initializeProxyObject with a fresh object, so any field without a matching
   * attribute keeps the default that Demographic_TorvodorStudy's constructor gives it.
   */
  public static Demographic_TorvodorStudy makeProxyClass(Element el) {

    Demographic_TorvodorStudy proxy = new Demographic_TorvodorStudy();
    // Passing a new object here is what makes this a factory; callers who want to overlay
    // attributes on an existing object call initializeProxyObject directly.
    return initializeProxyObject(el, proxy);
  }

  /**
   * Conversion step for one named attribute: a subclass turns the raw attribute text into the
   * field's type and stores it on the given object. Subclasses keep no state of their own, so the
   * single instance of each held in itsValueHandlers serves every parse.
   */
  public static abstract class ValueHandler {
    /**
     * theProxy must not be null, as every subclass dereferences it; stringVal is the attribute
     * text exactly as the parser returned it.
     */
    public abstract void handleValue(Demographic_TorvodorStudy theProxy, String stringVal);
  }
    //StudyInstanceUID

  public static class StudyInstanceUIDValueHandler extends ValueHandler {
    /**
     * Plain text fields store the value as given, with no trimming; the column widths in
     * getCreateTableStmt only come into play when SQL is run, so an over-long value is only caught
     * by the database.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StudyInstanceUID = stringVal; }
  }

      //TorvodorStudyID

  public static class TorvodorStudyIDValueHandler extends ValueHandler {
    /**
     * Integer fields are parsed by StringUtils.stringToInt; what it returns for blank or
     * non-numeric text is decided by that helper, not here.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.TorvodorStudyID = StringUtils.stringToInt(stringVal); }
  }

      //StationID

  public static class StationIDValueHandler extends ValueHandler {
    /**
     * StationID and OrigStationID are separate fields with separate handlers; setting one never
     * changes the other.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StationID = StringUtils.stringToInt(stringVal); }
  }

      //TorvodorState

  public static class TorvodorStateValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.TorvodorState = stringVal; }
  }

      //ClinicalState

  public static class ClinicalStateValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ClinicalState = stringVal; }
  }

      //ArchiveState1

  public static class ArchiveState1ValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ArchiveState1 = stringVal; }
  }

      //ArchiveState2

  public static class ArchiveState2ValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ArchiveState2 = stringVal; }
  }

      //ArchiveLocation1

  public static class ArchiveLocation1ValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ArchiveLocation1 = stringVal; }
  }

      //ArchiveLocation2

  public static class ArchiveLocation2ValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ArchiveLocation2 = stringVal; }
  }

      //CurrentArchiveLib

  public static class CurrentArchiveLibValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.CurrentArchiveLib = stringVal; }
  }

      //Modality

  public static class ModalityValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.Modality = stringVal; }
  }

      //TorvodorMachineID

  public static class TorvodorMachineIDValueHandler extends ValueHandler {
    /**
     * Same integer conversion as TorvodorStudyID; the value overwrites whatever the object held
     * before, including one set by an earlier reader.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.TorvodorMachineID = StringUtils.stringToInt(stringVal); }
  }

      //RISValidated

  public static class RISValidatedValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.RISValidated = StringUtils.stringToInt(stringVal); }
  }

      //DICOMValidated

  public static class DICOMValidatedValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.DICOMValidated = StringUtils.stringToInt(stringVal); }
  }

      //StudySummary

  public static class StudySummaryValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StudySummary = stringVal; }
  }

      //ModifiedDate

  public static class ModifiedDateValueHandler extends ValueHandler {
    /**
     * StringUtils.stringToTimestamp does the parsing. The attribute writer emits this field with
     * Timestamp.toString, so a round trip through attribute XML keeps the value only if that
     * helper accepts Timestamp.toString's yyyy-mm-dd hh:mm:ss.fffffffff layout.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ModifiedDate = StringUtils.stringToTimestamp(stringVal); }
  }

      //StudyReportURL

  public static class StudyReportURLValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StudyReportURL = stringVal; }
  }

      //ID

  public static class IDValueHandler extends ValueHandler {
    /**
     * ID is an ordinary integer column here; the primary key used by getSetStatement is
     * TorvodorStudyUID, not this field.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ID = StringUtils.stringToInt(stringVal); }
  }

      //StudyDate

  public static class StudyDateValueHandler extends ValueHandler {
    /**
     * StudyDate is stored as text; no parsing into StudyDateTime happens here, so the two can
     * disagree if only one attribute is present.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StudyDate = stringVal; }
  }

      //StudyTime

  public static class StudyTimeValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StudyTime = stringVal; }
  }

      //StudyDateTime

  public static class StudyDateTimeValueHandler extends ValueHandler {
    /**
     * Filling StudyDateTime does not touch StudyDate or StudyTime, and those two handlers do not
     * rebuild this timestamp.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StudyDateTime = StringUtils.stringToTimestamp(stringVal); }
  }

      //StudyID

  public static class StudyIDValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StudyID = stringVal; }
  }

      //StationName

  public static class StationNameValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StationName = stringVal; }
  }

      //StudyDescription

  public static class StudyDescriptionValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StudyDescription = stringVal; }
  }

      //AccessionNumber

  public static class AccessionNumberValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.AccessionNumber = stringVal; }
  }

      //ReferPhysician

  public static class ReferPhysicianValueHandler extends ValueHandler {
    /**
     * Sets the raw name and its N_ copy in one step, so the pair always comes from the same input.
     * The map has no N_ReferPhysician key, so an N_ReferPhysician attribute in the input is
     * skipped and the copy is always recomputed from this raw value.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ReferPhysician = stringVal;
      theProxy.N_ReferPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(stringVal);
    }
  }

      //ReadingPhysician

  public static class ReadingPhysicianValueHandler extends ValueHandler {
    /**
     * Same paired write as ReferPhysician: ReadingPhysician and N_ReadingPhysician are set
     * together from one attribute value.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ReadingPhysician = stringVal;
      theProxy.N_ReadingPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(stringVal);
    }
  }

      //PatientName

  public static class PatientNameValueHandler extends ValueHandler {
    /**
     * PatientName and N_PatientName are filled together; only the raw PatientName attribute is
     * ever read, and the normalized copy is what the N_PatientName column receives on insert.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.PatientName = stringVal;
      theProxy.N_PatientName = NameFormatUtilities.normalizeExceptNullAndEmpty(stringVal);
    }
  }

      //PatientBirthDate

  public static class PatientBirthDateValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.PatientBirthDate = stringVal; }
  }

      //PatientSex

  public static class PatientSexValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.PatientSex = stringVal; }
  }

      //PatientAge

  public static class PatientAgeValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.PatientAge = stringVal; }
  }

      //PatientWeight

  public static class PatientWeightValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.PatientWeight = stringVal; }
  }

      //StoringAETitle

  public static class StoringAETitleValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StoringAETitle = stringVal; }
  }

      //AccessTime

  public static class AccessTimeValueHandler extends ValueHandler {
    /**
     * AccessTime is treated as a plain integer; no unit or range is applied by this class.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.AccessTime = StringUtils.stringToInt(stringVal); }
  }

      //NumStudySeries

  public static class NumStudySeriesValueHandler extends ValueHandler {
    /**
     * The series and image counts are converted independently; nothing here checks that the
     * NStudyView counts stay below the Num counts.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.NumStudySeries = StringUtils.stringToInt(stringVal); }
  }

      //NStudyViewSeries

  public static class NStudyViewSeriesValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.NStudyViewSeries = StringUtils.stringToInt(stringVal); }
  }

      //NumStudyImages

  public static class NumStudyImagesValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.NumStudyImages = StringUtils.stringToInt(stringVal); }
  }

      //NStudyViewImages

  public static class NStudyViewImagesValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.NStudyViewImages = StringUtils.stringToInt(stringVal); }
  }

      //PatientID

  public static class PatientIDValueHandler extends ValueHandler {
    /**
     * PatientID goes through the same normalizer as the person-name fields, so N_PatientID is
     * derived by that rule rather than copied unchanged.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.PatientID = stringVal;
      theProxy.N_PatientID = NameFormatUtilities.normalizeExceptNullAndEmpty(stringVal);
    }
  }

      //KeyImages

  public static class KeyImagesValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.KeyImages = stringVal; }
  }

      //ImageTypes

  public static class ImageTypesValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ImageTypes = stringVal; }
  }

      //TorvodorStudyUID

  public static class TorvodorStudyUIDValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.TorvodorStudyUID = stringVal; }
  }

      //OrigStationID

  public static class OrigStationIDValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.OrigStationID = StringUtils.stringToInt(stringVal); }
  }

      //CompressedImgFlg

  public static class CompressedImgFlgValueHandler extends ValueHandler {
    /**
     * The value lands in an int field, while the table column is SMALLINT, so only values from
     * -32768 to 32767 can later be stored by the generated SQL.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.CompressedImgFlg = StringUtils.stringToInt(stringVal); }
  }

      //ReconstImgFlg

  public static class ReconstImgFlgValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ReconstImgFlg = StringUtils.stringToInt(stringVal); }
  }

      //TelemedImageFlag

  public static class TelemedImageFlagValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.TelemedImageFlag = StringUtils.stringToInt(stringVal); }
  }

      //ArchRestoredFlag

  public static class ArchRestoredFlagValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ArchRestoredFlag = StringUtils.stringToInt(stringVal); }
  }

      //MigratedImgFlag

  public static class MigratedImgFlagValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.MigratedImgFlag = StringUtils.stringToInt(stringVal); }
  }

      //StudyLogStatus

  public static class StudyLogStatusValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.StudyLogStatus = stringVal; }
  }

      //ErrorSeverity

  public static class ErrorSeverityValueHandler extends ValueHandler {
    /**
     * ErrorSeverity is parsed like the other integers; its scale is not interpreted anywhere in
     * this class.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.ErrorSeverity = StringUtils.stringToInt(stringVal); }
  }

      //TorvodorValidation

  public static class TorvodorValidationValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.TorvodorValidation = stringVal; }
  }

      //Institution

  public static class InstitutionValueHandler extends ValueHandler {
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.Institution = stringVal; }
  }

      //LosslessStatus

  public static class LosslessStatusValueHandler extends ValueHandler {
    /**
     * LosslessStatus is a VARCHAR(1) column, so only single-character values fit when the object
     * is written back.
     */
    public void handleValue(Demographic_TorvodorStudy theProxy, String stringVal) {  theProxy.LosslessStatus = stringVal; }
  }


  /**
   * Lookup table from attribute name to handler, shared by both initializeProxyObject overloads.
   * It holds 53 entries, one for every column except the four N_ ones, which are derived rather
   * than read. Keys are matched exactly, including case, so an attribute spelled patientname is
   * skipped. The map is filled once in the static block below and only read afterwards; 53 is just
   * the starting capacity.
   */
  private static HashMap itsValueHandlers = new HashMap(53);

  static {
    // Runs once at class load, before any reader can use the map. A new column needs a handler
    // class plus a put here, or the DOM and SAX2 readers will silently skip that attribute; the
    // AttributeList reader has its own if-chain that needs the same addition.
    itsValueHandlers.put("StudyInstanceUID", new StudyInstanceUIDValueHandler());

    itsValueHandlers.put("TorvodorStudyID", new TorvodorStudyIDValueHandler());

    itsValueHandlers.put("StationID", new StationIDValueHandler());

    itsValueHandlers.put("TorvodorState", new TorvodorStateValueHandler());

    itsValueHandlers.put("ClinicalState", new ClinicalStateValueHandler());

    itsValueHandlers.put("ArchiveState1", new ArchiveState1ValueHandler());

    itsValueHandlers.put("ArchiveState2", new ArchiveState2ValueHandler());

    itsValueHandlers.put("ArchiveLocation1", new ArchiveLocation1ValueHandler());

    itsValueHandlers.put("ArchiveLocation2", new ArchiveLocation2ValueHandler());

    itsValueHandlers.put("CurrentArchiveLib", new CurrentArchiveLibValueHandler());

    itsValueHandlers.put("Modality", new ModalityValueHandler());

    itsValueHandlers.put("TorvodorMachineID", new TorvodorMachineIDValueHandler());

    itsValueHandlers.put("RISValidated", new RISValidatedValueHandler());

    itsValueHandlers.put("DICOMValidated", new DICOMValidatedValueHandler());

    itsValueHandlers.put("StudySummary", new StudySummaryValueHandler());

    itsValueHandlers.put("ModifiedDate", new ModifiedDateValueHandler());

    itsValueHandlers.put("StudyReportURL", new StudyReportURLValueHandler());

    itsValueHandlers.put("ID", new IDValueHandler());

    itsValueHandlers.put("StudyDate", new StudyDateValueHandler());

    itsValueHandlers.put("StudyTime", new StudyTimeValueHandler());

    itsValueHandlers.put("StudyDateTime", new StudyDateTimeValueHandler());

    itsValueHandlers.put("StudyID", new StudyIDValueHandler());

    itsValueHandlers.put("StationName", new StationNameValueHandler());

    itsValueHandlers.put("StudyDescription", new StudyDescriptionValueHandler());

    itsValueHandlers.put("AccessionNumber", new AccessionNumberValueHandler());

    // Registering ReferPhysician alone also covers N_ReferPhysician, because its handler writes
    // both fields.
    itsValueHandlers.put("ReferPhysician", new ReferPhysicianValueHandler());

    itsValueHandlers.put("ReadingPhysician", new ReadingPhysicianValueHandler());

    itsValueHandlers.put("PatientName", new PatientNameValueHandler());

    itsValueHandlers.put("PatientBirthDate", new PatientBirthDateValueHandler());

    itsValueHandlers.put("PatientSex", new PatientSexValueHandler());

    itsValueHandlers.put("PatientAge", new PatientAgeValueHandler());

    itsValueHandlers.put("PatientWeight", new PatientWeightValueHandler());

    itsValueHandlers.put("StoringAETitle", new StoringAETitleValueHandler());

    itsValueHandlers.put("AccessTime", new AccessTimeValueHandler());

    itsValueHandlers.put("NumStudySeries", new NumStudySeriesValueHandler());

    itsValueHandlers.put("NStudyViewSeries", new NStudyViewSeriesValueHandler());

    itsValueHandlers.put("NumStudyImages", new NumStudyImagesValueHandler());

    itsValueHandlers.put("NStudyViewImages", new NStudyViewImagesValueHandler());

    // As with the name fields, PatientID's entry also fills N_PatientID, so there is no separate
    // N_PatientID key.
    itsValueHandlers.put("PatientID", new PatientIDValueHandler());

    itsValueHandlers.put("KeyImages", new KeyImagesValueHandler());

    itsValueHandlers.put("ImageTypes", new ImageTypesValueHandler());

    itsValueHandlers.put("TorvodorStudyUID", new TorvodorStudyUIDValueHandler());

    itsValueHandlers.put("OrigStationID", new OrigStationIDValueHandler());

    itsValueHandlers.put("CompressedImgFlg", new CompressedImgFlgValueHandler());

    itsValueHandlers.put("ReconstImgFlg", new ReconstImgFlgValueHandler());

    itsValueHandlers.put("TelemedImageFlag", new TelemedImageFlagValueHandler());

    itsValueHandlers.put("ArchRestoredFlag", new ArchRestoredFlagValueHandler());

    itsValueHandlers.put("MigratedImgFlag", new MigratedImgFlagValueHandler());

    itsValueHandlers.put("StudyLogStatus", new StudyLogStatusValueHandler());

    itsValueHandlers.put("ErrorSeverity", new ErrorSeverityValueHandler());

    itsValueHandlers.put("TorvodorValidation", new TorvodorValidationValueHandler());

    itsValueHandlers.put("Institution", new InstitutionValueHandler());

    // Last of the 53 entries; a put with an existing key would replace the earlier handler, so
    // each key appears once.
    itsValueHandlers.put("LosslessStatus", new LosslessStatusValueHandler());

  }

  /**
   * Overlays attributes onto an object the caller supplies, so any field without a matching
   * attribute keeps the value it already had; makeProxyClass(Element) passes a fresh object. The
   * same instance is returned, which lets callers chain the call.
   */
  public static Demographic_TorvodorStudy initializeProxyObject(Element el, Demographic_TorvodorStudy proxy) {
    ValueHandler aHandler;
    String aName;
    String aValue;
    // Under the DOM standard getAttributes on an Element returns a map, possibly empty, so an
    // element with no attributes just leaves the loop at once and returns proxy unchanged.
    NamedNodeMap map = el.getAttributes();
    Node node = null;

    // Each attribute is visited once, and the handlers write disjoint fields, so the order of
    // items in the NamedNodeMap does not change the result.
    for (int index = 0; index < map.getLength(); ++index) {
      node = map.item(index);
      // For an attribute node getNodeName is the qualified name, so a prefixed attribute such as
      // x:Modality does not match the key Modality and is skipped.
      aName = node.getNodeName();

      aHandler = (ValueHandler) itsValueHandlers.get(aName);

      // Unknown names, including the N_ attributes that getElementXML writes, give a null handler
      // and are skipped without error; the value is only fetched for names that have a handler.
      if (aHandler != null) {
        aValue = node.getNodeValue();
        aHandler.handleValue(proxy, aValue);
      }
    }
    return proxy;
  }




  /**
   * Reads the older SAX AttributeList form with an if-chain instead of the shared handler map, so
   * it keeps its own copy of the 53 conversions, including the paired N_ writes. Any change to a
   * handler class must be repeated in the matching branch here, or the two readers will fill the
   * object differently.
   */
  public static final Demographic_TorvodorStudy makeProxyClass(AttributeList attrs) {

    Demographic_TorvodorStudy proxy = new Demographic_TorvodorStudy();
    String name;
    String stringVal;

    for (int index=0; index<attrs.getLength(); ++index) {
      name = attrs.getName(index);
      // Interning is what makes the == tests below work: string literals are interned by the JVM,
      // so an interned name equal in content to a literal is the very same object. Without this
      // line, names built by the parser would fail every test and no field would be set.
      name = name.intern();
      stringVal = attrs.getValue(index);



      // Each branch ends with continue, so one attribute sets at most one field group and the
      // remaining tests are skipped. A name matching no branch falls through to the end of the
      // loop and is ignored; the N_ names are ignored this way.
      if ("StudyInstanceUID" ==name) {
        proxy.StudyInstanceUID = stringVal;
        continue;
      }

      if ("TorvodorStudyID" ==name) {
        proxy.TorvodorStudyID = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("StationID" ==name) {
        proxy.StationID = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("TorvodorState" ==name) {
        proxy.TorvodorState = stringVal;
        continue;
      }

      if ("ClinicalState" ==name) {
        proxy.ClinicalState = stringVal;
        continue;
      }

      if ("ArchiveState1" ==name) {
        proxy.ArchiveState1 = stringVal;
        continue;
      }

      if ("ArchiveState2" ==name) {
        proxy.ArchiveState2 = stringVal;
        continue;
      }

      if ("ArchiveLocation1" ==name) {
        proxy.ArchiveLocation1 = stringVal;
        continue;
      }

      if ("ArchiveLocation2" ==name) {
        proxy.ArchiveLocation2 = stringVal;
        continue;
      }

      if ("CurrentArchiveLib" ==name) {
        proxy.CurrentArchiveLib = stringVal;
        continue;
      }

      if ("Modality" ==name) {
        proxy.Modality = stringVal;
        continue;
      }

      if ("TorvodorMachineID" ==name) {
        proxy.TorvodorMachineID = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("RISValidated" ==name) {
        proxy.RISValidated = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("DICOMValidated" ==name) {
        proxy.DICOMValidated = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("StudySummary" ==name) {
        proxy.StudySummary = stringVal;
        continue;
      }

      if ("ModifiedDate" ==name) {
        proxy.ModifiedDate = StringUtils.stringToTimestamp(stringVal);
        continue;
      }

      if ("StudyReportURL" ==name) {
        proxy.StudyReportURL = stringVal;
        continue;
      }

      if ("ID" ==name) {
        proxy.ID = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("StudyDate" ==name) {
        proxy.StudyDate = stringVal;
        continue;
      }

      if ("StudyTime" ==name) {
        proxy.StudyTime = stringVal;
        continue;
      }

      if ("StudyDateTime" ==name) {
        proxy.StudyDateTime = StringUtils.stringToTimestamp(stringVal);
        continue;
      }

      if ("StudyID" ==name) {
        proxy.StudyID = stringVal;
        continue;
      }

      if ("StationName" ==name) {
        proxy.StationName = stringVal;
        continue;
      }

      if ("StudyDescription" ==name) {
        proxy.StudyDescription = stringVal;
        continue;
      }

      if ("AccessionNumber" ==name) {
        proxy.AccessionNumber = stringVal;
        continue;
      }

      // As in ReferPhysicianValueHandler, the raw name and its normalized copy are set together
      // from the one attribute.
      if ("ReferPhysician" ==name) {
        proxy.ReferPhysician = stringVal;
        proxy.N_ReferPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(stringVal);
      continue;
      }

      if ("ReadingPhysician" ==name) {
        proxy.ReadingPhysician = stringVal;
        proxy.N_ReadingPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(stringVal);
      continue;
      }

      if ("PatientName" ==name) {
        proxy.PatientName = stringVal;
        proxy.N_PatientName = NameFormatUtilities.normalizeExceptNullAndEmpty(stringVal);
      continue;
      }

      if ("PatientBirthDate" ==name) {
        proxy.PatientBirthDate = stringVal;
        continue;
      }

      if ("PatientSex" ==name) {
        proxy.PatientSex = stringVal;
        continue;
      }

      if ("PatientAge" ==name) {
        proxy.PatientAge = stringVal;
        continue;
      }

      if ("PatientWeight" ==name) {
        proxy.PatientWeight = stringVal;
        continue;
      }

      if ("StoringAETitle" ==name) {
        proxy.StoringAETitle = stringVal;
        continue;
      }

      if ("AccessTime" ==name) {
        proxy.AccessTime = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("NumStudySeries" ==name) {
        proxy.NumStudySeries = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("NStudyViewSeries" ==name) {
        proxy.NStudyViewSeries = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("NumStudyImages" ==name) {
        proxy.NumStudyImages = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("NStudyViewImages" ==name) {
        proxy.NStudyViewImages = StringUtils.stringToInt(stringVal);
        continue;
      }

      // PatientID also fills N_PatientID through the name normalizer, matching
      // PatientIDValueHandler.
      if ("PatientID" ==name) {
        proxy.PatientID = stringVal;
        proxy.N_PatientID = NameFormatUtilities.normalizeExceptNullAndEmpty(stringVal);
      continue;
      }

      if ("KeyImages" ==name) {
        proxy.KeyImages = stringVal;
        continue;
      }

      if ("ImageTypes" ==name) {
        proxy.ImageTypes = stringVal;
        continue;
      }

      if ("TorvodorStudyUID" ==name) {
        proxy.TorvodorStudyUID = stringVal;
        continue;
      }

      if ("OrigStationID" ==name) {
        proxy.OrigStationID = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("CompressedImgFlg" ==name) {
        proxy.CompressedImgFlg = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("ReconstImgFlg" ==name) {
        proxy.ReconstImgFlg = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("TelemedImageFlag" ==name) {
        proxy.TelemedImageFlag = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("ArchRestoredFlag" ==name) {
        proxy.ArchRestoredFlag = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("MigratedImgFlag" ==name) {
        proxy.MigratedImgFlag = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("StudyLogStatus" ==name) {
        proxy.StudyLogStatus = stringVal;
        continue;
      }

      if ("ErrorSeverity" ==name) {
        proxy.ErrorSeverity = StringUtils.stringToInt(stringVal);
        continue;
      }

      if ("TorvodorValidation" ==name) {
        proxy.TorvodorValidation = stringVal;
        continue;
      }

      if ("Institution" ==name) {
        proxy.Institution = stringVal;
        continue;
      }

      // Last test in the chain; an attribute that reaches past it matched nothing and leaves the
      // object as it was.
      if ("LosslessStatus" ==name) {
        proxy.LosslessStatus = stringVal;
        continue;
      }

    }
    // Fields with no matching attribute keep the defaults of the newly built object.
    return proxy;
  }




  /**
   * Builds one self-closing element holding every field as an attribute, preceded by a newline.
   * For example the text starts with a newline and <Demographic_TorvodorStudy StudyInstanceUID="
   * and ends with LosslessStatus="..."/>. makeProxyClass(Element) and makeProxyClass(Attributes)
   * can read this form back, though they skip the N_ attributes and recompute those from the raw
   * names.
   */
  public static final String getElementXML(Demographic_TorvodorStudy pc) {
    StringBuffer buff = new StringBuffer();
    buff.append( "\n<Demographic_TorvodorStudy");
    // The attributes are written into the same buffer right after the tag name, so the start tag
    // and attribute list form one piece of text.
    getProxyXMLAttributes(pc,buff);
    buff.append("/>");
    return buff.toString();
  }


  /**
   * Appends all 57 attributes to the caller's buffer, each as a leading space, the name, an equals
   * sign and a quoted value, so the list can go inside any start tag the caller has opened. pc
   * must not be null, since every getter is called on it.
   */
  public static final void getProxyXMLAttributes( Demographic_TorvodorStudy pc, StringBuffer buff) {
    buff.append( " StudyInstanceUID=\"");
    // Text fields go through NameFormatUtilities.escapeXMLChars before being placed inside the
    // double quotes of the attribute.
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyInstanceUID())) ;
    buff.append("\"");
    buff.append( " TorvodorStudyID=\"");
    // Integer fields are appended as decimal text, which needs no escaping; a field that came from
    // an SQL NULL column is written as 0 because the ResultSet reader stored 0.
    buff.append(pc.getTorvodorStudyID());
    buff.append("\"");
    buff.append( " StationID=\"");
    buff.append(pc.getStationID());
    buff.append("\"");
    buff.append( " TorvodorState=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorState())) ;
    buff.append("\"");
    buff.append( " ClinicalState=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getClinicalState())) ;
    buff.append("\"");
    buff.append( " ArchiveState1=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getArchiveState1())) ;
    buff.append("\"");
    buff.append( " ArchiveState2=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getArchiveState2())) ;
    buff.append("\"");
    buff.append( " ArchiveLocation1=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getArchiveLocation1())) ;
    buff.append("\"");
    buff.append( " ArchiveLocation2=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getArchiveLocation2())) ;
    buff.append("\"");
    buff.append( " CurrentArchiveLib=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getCurrentArchiveLib())) ;
    buff.append("\"");
    buff.append( " Modality=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getModality())) ;
    buff.append("\"");
    buff.append( " TorvodorMachineID=\"");
    buff.append(pc.getTorvodorMachineID());
    buff.append("\"");
    buff.append( " RISValidated=\"");
    buff.append(pc.getRISValidated());
    buff.append("\"");
    buff.append( " DICOMValidated=\"");
    buff.append(pc.getDICOMValidated());
    buff.append("\"");
    buff.append( " StudySummary=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudySummary())) ;
    buff.append("\"");
    buff.append( " ModifiedDate=\"");
    // A null timestamp becomes an empty attribute value; otherwise Timestamp.toString text is
    // written, whose digits, dashes, colons, spaces and dot need no XML escaping.
    buff.append(pc.getModifiedDate() == null ? "" :
                pc.getModifiedDate().toString());
    buff.append("\"");
    buff.append( " StudyReportURL=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyReportURL())) ;
    buff.append("\"");
    buff.append( " ID=\"");
    buff.append(pc.getID());
    buff.append("\"");
    buff.append( " StudyDate=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyDate())) ;
    buff.append("\"");
    buff.append( " StudyTime=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyTime())) ;
    buff.append("\"");
    buff.append( " StudyDateTime=\"");
    buff.append(pc.getStudyDateTime() == null ? "" :
                pc.getStudyDateTime().toString());
    buff.append("\"");
    buff.append( " StudyID=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyID())) ;
    buff.append("\"");
    buff.append( " StationName=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStationName())) ;
    buff.append("\"");
    buff.append( " StudyDescription=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyDescription())) ;
    buff.append("\"");
    buff.append( " AccessionNumber=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getAccessionNumber())) ;
    buff.append("\"");
    buff.append( " ReferPhysician=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getReferPhysician())) ;
    buff.append("\"");
    buff.append( " N_ReferPhysician=\"");
    // The N_ values are appended as their getters return them, without the escapeXMLChars call
    // used for the raw names.
    buff.append(pc.getN_ReferPhysician());
    buff.append("\"");
    buff.append( " ReadingPhysician=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getReadingPhysician())) ;
    buff.append("\"");
    buff.append( " N_ReadingPhysician=\"");
    buff.append(pc.getN_ReadingPhysician());
    buff.append("\"");
    buff.append( " PatientName=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientName())) ;
    buff.append("\"");
    buff.append( " N_PatientName=\"");
    buff.append(pc.getN_PatientName());
    buff.append("\"");
    buff.append( " PatientBirthDate=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientBirthDate())) ;
    buff.append("\"");
    buff.append( " PatientSex=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientSex())) ;
    buff.append("\"");
    buff.append( " PatientAge=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientAge())) ;
    buff.append("\"");
    buff.append( " PatientWeight=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientWeight())) ;
    buff.append("\"");
    buff.append( " StoringAETitle=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStoringAETitle())) ;
    buff.append("\"");
    buff.append( " AccessTime=\"");
    buff.append(pc.getAccessTime());
    buff.append("\"");
    buff.append( " NumStudySeries=\"");
    buff.append(pc.getNumStudySeries());
    buff.append("\"");
    buff.append( " NStudyViewSeries=\"");
    buff.append(pc.getNStudyViewSeries());
    buff.append("\"");
    buff.append( " NumStudyImages=\"");
    buff.append(pc.getNumStudyImages());
    buff.append("\"");
    buff.append( " NStudyViewImages=\"");
    buff.append(pc.getNStudyViewImages());
    buff.append("\"");
    buff.append( " PatientID=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientID())) ;
    buff.append("\"");
    buff.append( " N_PatientID=\"");
    // N_PatientID is written the same way as the other N_ values, straight from its getter.
    buff.append(pc.getN_PatientID());
    buff.append("\"");
    buff.append( " KeyImages=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getKeyImages())) ;
    buff.append("\"");
    buff.append( " ImageTypes=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageTypes())) ;
    buff.append("\"");
    buff.append( " TorvodorStudyUID=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorStudyUID())) ;
    buff.append("\"");
    buff.append( " OrigStationID=\"");
    buff.append(pc.getOrigStationID());
    buff.append("\"");
    buff.append( " CompressedImgFlg=\"");
    buff.append(pc.getCompressedImgFlg());
    buff.append("\"");
    buff.append( " ReconstImgFlg=\"");
    buff.append(pc.getReconstImgFlg());
    buff.append("\"");
    buff.append( " TelemedImageFlag=\"");
    buff.append(pc.getTelemedImageFlag());
    buff.append("\"");
    buff.append( " ArchRestoredFlag=\"");
    buff.append(pc.getArchRestoredFlag());
    buff.append("\"");
    buff.append( " MigratedImgFlag=\"");
    buff.append(pc.getMigratedImgFlag());
    buff.append("\"");
    buff.append( " StudyLogStatus=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyLogStatus())) ;
    buff.append("\"");
    buff.append( " ErrorSeverity=\"");
    buff.append(pc.getErrorSeverity());
    buff.append("\"");
    buff.append( " TorvodorValidation=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorValidation())) ;
    buff.append("\"");
    buff.append( " Institution=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getInstitution())) ;
    buff.append("\"");
    buff.append( " LosslessStatus=\"");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getLosslessStatus())) ;
    // Ends with the closing quote of the last attribute and no trailing space, so the caller can
    // append /> or > directly.
    buff.append("\"");
  }



  /**
   * Writes each field as its own child element, one per line with a newline, a tab and a space
   * before it, and adds no enclosing element, so the caller supplies the wrapper. For example a
   * TorvodorStudyID of 12 becomes a newline, a tab, a space and
   * <TorvodorStudyID>12</TorvodorStudyID>. None of the readers in this class parse this form; they
   * read attributes only.
   */
  public static final String getXML(Demographic_TorvodorStudy pc) {

    StringBuffer buff = new StringBuffer();
    buff.append( "\n\t <StudyInstanceUID>");
    // Text fields are escaped with escapeXMLChars as in the attribute writer.
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyInstanceUID())) ;
    buff.append("</StudyInstanceUID>") ;

    buff.append( "\n\t <TorvodorStudyID>");
    buff.append(pc.getTorvodorStudyID());
    buff.append("</TorvodorStudyID>") ;

    buff.append( "\n\t <StationID>");
    buff.append(pc.getStationID());
    buff.append("</StationID>") ;

    buff.append( "\n\t <TorvodorState>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorState())) ;
    buff.append("</TorvodorState>") ;

    buff.append( "\n\t <ClinicalState>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getClinicalState())) ;
    buff.append("</ClinicalState>") ;

    buff.append( "\n\t <ArchiveState1>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getArchiveState1())) ;
    buff.append("</ArchiveState1>") ;

    buff.append( "\n\t <ArchiveState2>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getArchiveState2())) ;
    buff.append("</ArchiveState2>") ;

    buff.append( "\n\t <ArchiveLocation1>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getArchiveLocation1())) ;
    buff.append("</ArchiveLocation1>") ;

    buff.append( "\n\t <ArchiveLocation2>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getArchiveLocation2())) ;
    buff.append("</ArchiveLocation2>") ;

    buff.append( "\n\t <CurrentArchiveLib>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getCurrentArchiveLib())) ;
    buff.append("</CurrentArchiveLib>") ;

    buff.append( "\n\t <Modality>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getModality())) ;
    buff.append("</Modality>") ;

    buff.append( "\n\t <TorvodorMachineID>");
    buff.append(pc.getTorvodorMachineID());
    buff.append("</TorvodorMachineID>") ;

    buff.append( "\n\t <RISValidated>");
    buff.append(pc.getRISValidated());
    buff.append("</RISValidated>") ;

    buff.append( "\n\t <DICOMValidated>");
    buff.append(pc.getDICOMValidated());
    buff.append("</DICOMValidated>") ;

    buff.append( "\n\t <StudySummary>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudySummary())) ;
    buff.append("</StudySummary>") ;

    buff.append( "\n\t <ModifiedDate>");
    // Here the timestamp is handed straight to StringBuffer.append(Object), which writes the text
    // null for a null reference, whereas getProxyXMLAttributes writes an empty value for the same
    // case.
    buff.append(pc.getModifiedDate());
    buff.append("</ModifiedDate>") ;

    buff.append( "\n\t <StudyReportURL>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyReportURL())) ;
    buff.append("</StudyReportURL>") ;

    buff.append( "\n\t <ID>");
    buff.append(pc.getID());
    buff.append("</ID>") ;

    buff.append( "\n\t <StudyDate>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyDate())) ;
    buff.append("</StudyDate>") ;

    buff.append( "\n\t <StudyTime>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyTime())) ;
    buff.append("</StudyTime>") ;

    buff.append( "\n\t <StudyDateTime>");
    // StudyDateTime is written the same way as ModifiedDate, so a null also appears as the text
    // null.
    buff.append(pc.getStudyDateTime());
    buff.append("</StudyDateTime>") ;

    buff.append( "\n\t <StudyID>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyID())) ;
    buff.append("</StudyID>") ;

    buff.append( "\n\t <StationName>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStationName())) ;
    buff.append("</StationName>") ;

    buff.append( "\n\t <StudyDescription>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyDescription())) ;
    buff.append("</StudyDescription>") ;

    buff.append( "\n\t <AccessionNumber>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getAccessionNumber())) ;
    buff.append("</AccessionNumber>") ;

    buff.append( "\n\t <ReferPhysician>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getReferPhysician())) ;
    buff.append("</ReferPhysician>") ;

    buff.append( "\n\t <N_ReferPhysician>");
    // The N_ child elements carry the getter's value without escapeXMLChars, as in the attribute
    // form.
    buff.append(pc.getN_ReferPhysician());
    buff.append("</N_ReferPhysician>") ;

    buff.append( "\n\t <ReadingPhysician>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getReadingPhysician())) ;
    buff.append("</ReadingPhysician>") ;

    buff.append( "\n\t <N_ReadingPhysician>");
    buff.append(pc.getN_ReadingPhysician());
    buff.append("</N_ReadingPhysician>") ;

    buff.append( "\n\t <PatientName>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientName())) ;
    buff.append("</PatientName>") ;

    buff.append( "\n\t <N_PatientName>");
    buff.append(pc.getN_PatientName());
    buff.append("</N_PatientName>") ;

    buff.append( "\n\t <PatientBirthDate>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientBirthDate())) ;
    buff.append("</PatientBirthDate>") ;

    buff.append( "\n\t <PatientSex>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientSex())) ;
    buff.append("</PatientSex>") ;

    buff.append( "\n\t <PatientAge>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientAge())) ;
    buff.append("</PatientAge>") ;

    buff.append( "\n\t <PatientWeight>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientWeight())) ;
    buff.append("</PatientWeight>") ;

    buff.append( "\n\t <StoringAETitle>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStoringAETitle())) ;
    buff.append("</StoringAETitle>") ;

    buff.append( "\n\t <AccessTime>");
    buff.append(pc.getAccessTime());
    buff.append("</AccessTime>") ;

    buff.append( "\n\t <NumStudySeries>");
    buff.append(pc.getNumStudySeries());
    buff.append("</NumStudySeries>") ;

    buff.append( "\n\t <NStudyViewSeries>");
    buff.append(pc.getNStudyViewSeries());
    buff.append("</NStudyViewSeries>") ;

    buff.append( "\n\t <NumStudyImages>");
    buff.append(pc.getNumStudyImages());
    buff.append("</NumStudyImages>") ;

    buff.append( "\n\t <NStudyViewImages>");
    buff.append(pc.getNStudyViewImages());
    buff.append("</NStudyViewImages>") ;

    buff.append( "\n\t <PatientID>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getPatientID())) ;
    buff.append("</PatientID>") ;

    buff.append( "\n\t <N_PatientID>");
    buff.append(pc.getN_PatientID());
    buff.append("</N_PatientID>") ;

    buff.append( "\n\t <KeyImages>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getKeyImages())) ;
    buff.append("</KeyImages>") ;

    buff.append( "\n\t <ImageTypes>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getImageTypes())) ;
    buff.append("</ImageTypes>") ;

    buff.append( "\n\t <TorvodorStudyUID>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorStudyUID())) ;
    buff.append("</TorvodorStudyUID>") ;

    buff.append( "\n\t <OrigStationID>");
    buff.append(pc.getOrigStationID());
    buff.append("</OrigStationID>") ;

    buff.append( "\n\t <CompressedImgFlg>");
    buff.append(pc.getCompressedImgFlg());
    buff.append("</CompressedImgFlg>") ;

    buff.append( "\n\t <ReconstImgFlg>");
    buff.append(pc.getReconstImgFlg());
    buff.append("</ReconstImgFlg>") ;

    buff.append( "\n\t <TelemedImageFlag>");
    buff.append(pc.getTelemedImageFlag());
    buff.append("</TelemedImageFlag>") ;

    buff.append( "\n\t <ArchRestoredFlag>");
    buff.append(pc.getArchRestoredFlag());
    buff.append("</ArchRestoredFlag>") ;

    buff.append( "\n\t <MigratedImgFlag>");
    buff.append(pc.getMigratedImgFlag());
    buff.append("</MigratedImgFlag>") ;

    buff.append( "\n\t <StudyLogStatus>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getStudyLogStatus())) ;
    buff.append("</StudyLogStatus>") ;

    buff.append( "\n\t <ErrorSeverity>");
    buff.append(pc.getErrorSeverity());
    buff.append("</ErrorSeverity>") ;

    buff.append( "\n\t <TorvodorValidation>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getTorvodorValidation())) ;
    buff.append("</TorvodorValidation>") ;

    buff.append( "\n\t <Institution>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getInstitution())) ;
    buff.append("</Institution>") ;

    buff.append( "\n\t <LosslessStatus>");
    buff.append(NameFormatUtilities.escapeXMLChars(pc.getLosslessStatus())) ;
    buff.append("</LosslessStatus>") ;

    // The result starts with a newline and ends with the closing tag of LosslessStatus, with no
    // trailing newline.
    return buff.toString();
  }




  /**
   * SAX2 entry point: creates a fresh object and fills it from the attribute list of one
   * startElement call through the shared handler map.
   */
  public static final Demographic_TorvodorStudy makeProxyClass(Attributes attrs) {

    Demographic_TorvodorStudy proxy = new Demographic_TorvodorStudy();

    // Delegating keeps the SAX2 and DOM paths on the same itsValueHandlers table, so both convert
    // every attribute identically.
    return initializeProxyObject(attrs, proxy);

  }



  /**
   * Like the DOM overload, this overlays values on the given object; fields without a matching
   * attribute are left as they were, and the same instance is returned.
   */
  public static final Demographic_TorvodorStudy initializeProxyObject(Attributes attrs, Demographic_TorvodorStudy proxy) {
    ValueHandler aHandler;

    String aName;
      String aValue;

    for (int index=0; index<attrs.getLength(); ++index) {
      // In SAX2 the local name is empty when the parser is not namespace-aware, so the qualified
      // name is used then. With namespaces on, the local name drops any prefix, so x:Modality
      // matches Modality here, whereas the DOM reader, which uses the qualified name, skips it.
      aName = attrs.getLocalName(index).length() == 0 ?
        		attrs.getQName(index) : attrs.getLocalName(index);

      // Lookup is case-sensitive and shares the 53 keys of the static map; the N_ attribute names
      // find no handler.
      aHandler = (ValueHandler) itsValueHandlers.get(aName);

      if (aHandler != null) {
        // The value is fetched by the same index as the name, so the pair always belongs to one
        // attribute.
        aValue = attrs.getValue(index);
        aHandler.handleValue(proxy, aValue);

      }


    }
    return proxy;

  }






  /**
   * Declares the element EMPTY, matching the self-closing form getElementXML writes, with all 57
   * attributes as optional CDATA. A document valid against it may therefore omit any field; the
   * readers then leave that field at whatever the target object already held.
   */
  public static final String getElementDTD() {
    StringBuffer buff = new StringBuffer();
    buff.append( "\n\n<!ELEMENT Demographic_TorvodorStudy EMPTY>");
    buff.append( "\n<!ATTLIST Demographic_TorvodorStudy");
    // Attribute order here follows the same column order as the writers; DTD attribute order has
    // no effect on validation.
    buff.append( "\n\t StudyInstanceUID CDATA #IMPLIED");
    buff.append( "\n\t TorvodorStudyID CDATA #IMPLIED");
    buff.append( "\n\t StationID CDATA #IMPLIED");
    buff.append( "\n\t TorvodorState CDATA #IMPLIED");
    buff.append( "\n\t ClinicalState CDATA #IMPLIED");
    buff.append( "\n\t ArchiveState1 CDATA #IMPLIED");
    buff.append( "\n\t ArchiveState2 CDATA #IMPLIED");
    buff.append( "\n\t ArchiveLocation1 CDATA #IMPLIED");
    buff.append( "\n\t ArchiveLocation2 CDATA #IMPLIED");
    buff.append( "\n\t CurrentArchiveLib CDATA #IMPLIED");
    buff.append( "\n\t Modality CDATA #IMPLIED");
    buff.append( "\n\t TorvodorMachineID CDATA #IMPLIED");
    buff.append( "\n\t RISValidated CDATA #IMPLIED");
    buff.append( "\n\t DICOMValidated CDATA #IMPLIED");
    buff.append( "\n\t StudySummary CDATA #IMPLIED");
    buff.append( "\n\t ModifiedDate CDATA #IMPLIED");
    buff.append( "\n\t StudyReportURL CDATA #IMPLIED");
    buff.append( "\n\t ID CDATA #IMPLIED");
    buff.append( "\n\t StudyDate CDATA #IMPLIED");
    buff.append( "\n\t StudyTime CDATA #IMPLIED");
    buff.append( "\n\t StudyDateTime CDATA #IMPLIED");
    buff.append( "\n\t StudyID CDATA #IMPLIED");
    buff.append( "\n\t StationName CDATA #IMPLIED");
    buff.append( "\n\t StudyDescription CDATA #IMPLIED");
    buff.append( "\n\t AccessionNumber CDATA #IMPLIED");
    buff.append( "\n\t ReferPhysician CDATA #IMPLIED");
    buff.append( "\n\t N_ReferPhysician CDATA #IMPLIED");
    buff.append( "\n\t ReadingPhysician CDATA #IMPLIED");
    buff.append( "\n\t N_ReadingPhysician CDATA #IMPLIED");
    buff.append( "\n\t PatientName CDATA #IMPLIED");
    buff.append( "\n\t N_PatientName CDATA #IMPLIED");
    buff.append( "\n\t PatientBirthDate CDATA #IMPLIED");
    buff.append( "\n\t PatientSex CDATA #IMPLIED");
    buff.append( "\n\t PatientAge CDATA #IMPLIED");
    buff.append( "\n\t PatientWeight CDATA #IMPLIED");
    buff.append( "\n\t StoringAETitle CDATA #IMPLIED");
    buff.append( "\n\t AccessTime CDATA #IMPLIED");
    buff.append( "\n\t NumStudySeries CDATA #IMPLIED");
    buff.append( "\n\t NStudyViewSeries CDATA #IMPLIED");
    buff.append( "\n\t NumStudyImages CDATA #IMPLIED");
    buff.append( "\n\t NStudyViewImages CDATA #IMPLIED");
    buff.append( "\n\t PatientID CDATA #IMPLIED");
    buff.append( "\n\t N_PatientID CDATA #IMPLIED");
    buff.append( "\n\t KeyImages CDATA #IMPLIED");
    buff.append( "\n\t ImageTypes CDATA #IMPLIED");
    buff.append( "\n\t TorvodorStudyUID CDATA #IMPLIED");
    buff.append( "\n\t OrigStationID CDATA #IMPLIED");
    buff.append( "\n\t CompressedImgFlg CDATA #IMPLIED");
    buff.append( "\n\t ReconstImgFlg CDATA #IMPLIED");
    buff.append( "\n\t TelemedImageFlag CDATA #IMPLIED");
    buff.append( "\n\t ArchRestoredFlag CDATA #IMPLIED");
    buff.append( "\n\t MigratedImgFlag CDATA #IMPLIED");
    buff.append( "\n\t StudyLogStatus CDATA #IMPLIED");
    buff.append( "\n\t ErrorSeverity CDATA #IMPLIED");
    buff.append( "\n\t TorvodorValidation CDATA #IMPLIED");
    buff.append( "\n\t Institution CDATA #IMPLIED");
    buff.append( "\n\t LosslessStatus CDATA #IMPLIED");
    // The closing > ends the ATTLIST declaration; the result starts with two newlines so several
    // DTD fragments can be concatenated.
    buff.append( ">");
    return buff.toString();
  }




  /**
   * SELECT list of all 57 columns, each qualified with the table name TorvodorStudy and wrapped in
   * a leading and a trailing space so it can sit between SELECT and FROM. The qualifier matches
   * getTableAlias, so the FROM clause must name or alias the table as TorvodorStudy.
   * makeProxyClass(ResultSet) reads these same columns by label.
   */
  public static final String getQueryFragment() {
    return " TorvodorStudy.StudyInstanceUID,TorvodorStudy.TorvodorStudyID,TorvodorStudy.StationID,TorvodorStudy.TorvodorState,TorvodorStudy.ClinicalState,TorvodorStudy.ArchiveState1,TorvodorStudy.ArchiveState2,TorvodorStudy.ArchiveLocation1,TorvodorStudy.ArchiveLocation2,TorvodorStudy.CurrentArchiveLib,TorvodorStudy.Modality,TorvodorStudy.TorvodorMachineID,TorvodorStudy.RISValidated,TorvodorStudy.DICOMValidated,TorvodorStudy.StudySummary,TorvodorStudy.ModifiedDate,TorvodorStudy.StudyReportURL,TorvodorStudy.ID,TorvodorStudy.StudyDate,TorvodorStudy.StudyTime,TorvodorStudy.StudyDateTime,TorvodorStudy.StudyID,TorvodorStudy.StationName,TorvodorStudy.StudyDescription,TorvodorStudy.AccessionNumber,TorvodorStudy.ReferPhysician,TorvodorStudy.N_ReferPhysician,TorvodorStudy.ReadingPhysician,TorvodorStudy.N_ReadingPhysician,TorvodorStudy.PatientName,TorvodorStudy.N_PatientName,TorvodorStudy.PatientBirthDate,TorvodorStudy.PatientSex,TorvodorStudy.PatientAge,TorvodorStudy.PatientWeight,TorvodorStudy.StoringAETitle,TorvodorStudy.AccessTime,TorvodorStudy.NumStudySeries,TorvodorStudy.NStudyViewSeries,TorvodorStudy.NumStudyImages,TorvodorStudy.NStudyViewImages,TorvodorStudy.PatientID,TorvodorStudy.N_PatientID,TorvodorStudy.KeyImages,TorvodorStudy.ImageTypes,TorvodorStudy.TorvodorStudyUID,TorvodorStudy.OrigStationID,TorvodorStudy.CompressedImgFlg,TorvodorStudy.ReconstImgFlg,TorvodorStudy.TelemedImageFlag,TorvodorStudy.ArchRestoredFlag,TorvodorStudy.MigratedImgFlag,TorvodorStudy.StudyLogStatus,TorvodorStudy.ErrorSeverity,TorvodorStudy.TorvodorValidation,TorvodorStudy.Institution,TorvodorStudy.LosslessStatus ";
  }




  public static final String getInsertFragment() {
    // Parenthesized column list with no table qualifier, so it works with any tableName given to
    // getInsertStatement. getInsertStatement's VALUES part follows this order value by value, so
    // the two must change together.
    return "(StudyInstanceUID,TorvodorStudyID,StationID,TorvodorState,ClinicalState,ArchiveState1,ArchiveState2,ArchiveLocation1,ArchiveLocation2,CurrentArchiveLib,Modality,TorvodorMachineID,RISValidated,DICOMValidated,StudySummary,ModifiedDate,StudyReportURL,ID,StudyDate,StudyTime,StudyDateTime,StudyID,StationName,StudyDescription,AccessionNumber,ReferPhysician,N_ReferPhysician,ReadingPhysician,N_ReadingPhysician,PatientName,N_PatientName,PatientBirthDate,PatientSex,PatientAge,PatientWeight,StoringAETitle,AccessTime,NumStudySeries,NStudyViewSeries,NumStudyImages,NStudyViewImages,PatientID,N_PatientID,KeyImages,ImageTypes,TorvodorStudyUID,OrigStationID,CompressedImgFlg,ReconstImgFlg,TelemedImageFlag,ArchRestoredFlag,MigratedImgFlag,StudyLogStatus,ErrorSeverity,TorvodorValidation,Institution,LosslessStatus)";
  }




  public static final String getTableAlias() {
    // The same name used as the column qualifier in getQueryFragment and as the table name in the
    // DDL and DELETE statements.
    return "TorvodorStudy";
  }




  /**
   * Starts as null and is never assigned in this class, so getIndexStmts returns null unless code
   * with protected access sets it; callers should treat null as having no index statements.
   */
  protected static String[] aCreateIndexStmts = null;




  public static final String getCreateTableStmt() {
    // Makes TorvodorStudyUID the only NOT NULL column and the primary key, constraint
    // TorvodorStudy_1, which is why getSetStatement matches rows on it. Text columns have fixed
    // widths, for example PatientAge VARCHAR(4) and StudyLogStatus VARCHAR(2), and the five flag
    // columns are SMALLINT while the object keeps them as int. Nothing in this class checks values
    // against these limits before building SQL.
    return "CREATE TABLE TorvodorStudy (StudyInstanceUID VARCHAR(64) ,TorvodorStudyID  INTEGER ,StationID  INTEGER ,TorvodorState VARCHAR(24) ,ClinicalState VARCHAR(64) ,ArchiveState1 VARCHAR(16) ,ArchiveState2 VARCHAR(16) ,ArchiveLocation1 VARCHAR(84) ,ArchiveLocation2 VARCHAR(84) ,CurrentArchiveLib VARCHAR(8) ,Modality VARCHAR(16) ,TorvodorMachineID  INTEGER ,RISValidated  INTEGER ,DICOMValidated  INTEGER ,StudySummary VARCHAR(1024) ,ModifiedDate  TIMESTAMP ,StudyReportURL VARCHAR(255) ,ID  INTEGER ,StudyDate VARCHAR(10) ,StudyTime VARCHAR(16) ,StudyDateTime  TIMESTAMP ,StudyID VARCHAR(16) ,StationName VARCHAR(16) ,StudyDescription VARCHAR(64) ,AccessionNumber VARCHAR(16) ,ReferPhysician VARCHAR(64) ,N_ReferPhysician VARCHAR(64) ,ReadingPhysician VARCHAR(64) ,N_ReadingPhysician VARCHAR(64) ,PatientName VARCHAR(64) ,N_PatientName VARCHAR(64) ,PatientBirthDate VARCHAR(10) ,PatientSex VARCHAR(16) ,PatientAge VARCHAR(4) ,PatientWeight VARCHAR(16) ,StoringAETitle VARCHAR(16) ,AccessTime  INTEGER ,NumStudySeries  INTEGER ,NStudyViewSeries  INTEGER ,NumStudyImages  INTEGER ,NStudyViewImages  INTEGER ,PatientID VARCHAR(64) ,N_PatientID VARCHAR(64) ,KeyImages VARCHAR(512) ,ImageTypes VARCHAR(16) ,TorvodorStudyUID VARCHAR(64)  NOT NULL ,OrigStationID  INTEGER ,CompressedImgFlg  SMALLINT ,ReconstImgFlg  SMALLINT ,TelemedImageFlag  SMALLINT ,ArchRestoredFlag  SMALLINT ,MigratedImgFlag  SMALLINT ,StudyLogStatus VARCHAR(2) ,ErrorSeverity  INTEGER ,TorvodorValidation VARCHAR(1) ,Institution VARCHAR(64) ,LosslessStatus VARCHAR(1) , CONSTRAINT TorvodorStudy_1 PRIMARY KEY(TorvodorStudyUID)) ";
  }




  public static final String[] getIndexStmts() {
    // Returns the shared array itself, so a caller that changes its elements changes what every
    // later caller sees.
    return aCreateIndexStmts;
  }




  public static final String getDropTableStmt() {
    // Drops the whole table by its fixed name, unlike getInsertStatement and getSetStatement,
    // which take the table name as a parameter.
    return "DROP TABLE TorvodorStudy";
  }




  public static final String getDeleteStmt() {
    // Has no WHERE clause, so running it removes every row of TorvodorStudy while keeping the
    // table.
    return "DELETE FROM  TorvodorStudy";
  }


  /**
   * Builds a complete INSERT with literal values into tableName, using getInsertFragment's column
   * list. Integers are written as bare decimal text. Strings and timestamps are wrapped in single
   * quotes after StringUtils.escape, which is given the quote character as both arguments. A null
   * reference becomes the bare keyword null, giving SQL NULL. For example StationID 7 and a null
   * Modality appear in the list as 7 and null.
   */
  public static final String getInsertStatement(Demographic_TorvodorStudy proxy, String tableName) {
    StringBuffer buff = new StringBuffer( "INSERT INTO ");
    buff.append(tableName);
    buff.append(" ");
    buff.append(getInsertFragment());


    buff.append( " VALUES (");

    Object tmpStudyInstanceUID = proxy.getStudyInstanceUID();
    // The null test comes before quoting, so a missing value becomes SQL NULL rather than the
    // quoted string 'null'.
    if (tmpStudyInstanceUID == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStudyInstanceUID.toString(),'\'','\''));
      buff.append("'");
    }
    // A comma is written before each value after the first, giving exactly one comma between each
    // of the 57 values and none at either end.
    buff.append(",");
    // Integer getters never return null, so a field that was read from an SQL NULL column is
    // written back as 0, not NULL.
    buff.append(proxy.getTorvodorStudyID());

    buff.append(",");
    buff.append(proxy.getStationID());

    buff.append(",");
    Object tmpTorvodorState = proxy.getTorvodorState();
    if (tmpTorvodorState == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpTorvodorState.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpClinicalState = proxy.getClinicalState();
    if (tmpClinicalState == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpClinicalState.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpArchiveState1 = proxy.getArchiveState1();
    if (tmpArchiveState1 == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpArchiveState1.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpArchiveState2 = proxy.getArchiveState2();
    if (tmpArchiveState2 == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpArchiveState2.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpArchiveLocation1 = proxy.getArchiveLocation1();
    if (tmpArchiveLocation1 == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpArchiveLocation1.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpArchiveLocation2 = proxy.getArchiveLocation2();
    if (tmpArchiveLocation2 == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpArchiveLocation2.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpCurrentArchiveLib = proxy.getCurrentArchiveLib();
    if (tmpCurrentArchiveLib == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpCurrentArchiveLib.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpModality = proxy.getModality();
    if (tmpModality == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpModality.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    buff.append(proxy.getTorvodorMachineID());

    buff.append(",");
    buff.append(proxy.getRISValidated());

    buff.append(",");
    buff.append(proxy.getDICOMValidated());

    buff.append(",");
    Object tmpStudySummary = proxy.getStudySummary();
    if (tmpStudySummary == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStudySummary.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpModifiedDate = proxy.getModifiedDate();
    if (tmpModifiedDate == null)
      buff.append("null");
    else  {
      buff.append("'");
      // Timestamps go in as their quoted toString text, in the form 'yyyy-mm-dd hh:mm:ss.f', so
      // the target database must accept that literal for a TIMESTAMP column.
      buff.append(StringUtils.escape(tmpModifiedDate.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpStudyReportURL = proxy.getStudyReportURL();
    if (tmpStudyReportURL == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStudyReportURL.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    buff.append(proxy.getID());

    buff.append(",");
    Object tmpStudyDate = proxy.getStudyDate();
    if (tmpStudyDate == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStudyDate.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpStudyTime = proxy.getStudyTime();
    if (tmpStudyTime == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStudyTime.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpStudyDateTime = proxy.getStudyDateTime();
    if (tmpStudyDateTime == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStudyDateTime.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpStudyID = proxy.getStudyID();
    if (tmpStudyID == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStudyID.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpStationName = proxy.getStationName();
    if (tmpStationName == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStationName.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpStudyDescription = proxy.getStudyDescription();
    if (tmpStudyDescription == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStudyDescription.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpAccessionNumber = proxy.getAccessionNumber();
    if (tmpAccessionNumber == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpAccessionNumber.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpReferPhysician = proxy.getReferPhysician();
    if (tmpReferPhysician == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpReferPhysician.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    // The N_ values are written as the object holds them; this method does not recompute them from
    // the raw names.
    Object tmpN_ReferPhysician = proxy.getN_ReferPhysician();
    if (tmpN_ReferPhysician == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpN_ReferPhysician.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpReadingPhysician = proxy.getReadingPhysician();
    if (tmpReadingPhysician == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpReadingPhysician.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpN_ReadingPhysician = proxy.getN_ReadingPhysician();
    if (tmpN_ReadingPhysician == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpN_ReadingPhysician.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpPatientName = proxy.getPatientName();
    if (tmpPatientName == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpPatientName.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpN_PatientName = proxy.getN_PatientName();
    if (tmpN_PatientName == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpN_PatientName.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpPatientBirthDate = proxy.getPatientBirthDate();
    if (tmpPatientBirthDate == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpPatientBirthDate.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpPatientSex = proxy.getPatientSex();
    if (tmpPatientSex == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpPatientSex.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpPatientAge = proxy.getPatientAge();
    if (tmpPatientAge == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpPatientAge.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpPatientWeight = proxy.getPatientWeight();
    if (tmpPatientWeight == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpPatientWeight.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpStoringAETitle = proxy.getStoringAETitle();
    if (tmpStoringAETitle == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStoringAETitle.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    buff.append(proxy.getAccessTime());

    buff.append(",");
    buff.append(proxy.getNumStudySeries());

    buff.append(",");
    buff.append(proxy.getNStudyViewSeries());

    buff.append(",");
    buff.append(proxy.getNumStudyImages());

    buff.append(",");
    buff.append(proxy.getNStudyViewImages());

    buff.append(",");
    Object tmpPatientID = proxy.getPatientID();
    if (tmpPatientID == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpPatientID.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpN_PatientID = proxy.getN_PatientID();
    if (tmpN_PatientID == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpN_PatientID.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpKeyImages = proxy.getKeyImages();
    if (tmpKeyImages == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpKeyImages.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpImageTypes = proxy.getImageTypes();
    if (tmpImageTypes == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpImageTypes.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    // This column is the NOT NULL primary key in getCreateTableStmt, so a null here puts null in
    // the VALUES list and the database rejects the row; a UID already in the table is rejected by
    // the key.
    Object tmpTorvodorStudyUID = proxy.getTorvodorStudyUID();
    if (tmpTorvodorStudyUID == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpTorvodorStudyUID.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    buff.append(proxy.getOrigStationID());

    buff.append(",");
    // The flag values are written as plain integers, which must fit the SMALLINT columns when the
    // statement runs.
    buff.append(proxy.getCompressedImgFlg());

    buff.append(",");
    buff.append(proxy.getReconstImgFlg());

    buff.append(",");
    buff.append(proxy.getTelemedImageFlag());

    buff.append(",");
    buff.append(proxy.getArchRestoredFlag());

    buff.append(",");
    buff.append(proxy.getMigratedImgFlag());

    buff.append(",");
    Object tmpStudyLogStatus = proxy.getStudyLogStatus();
    if (tmpStudyLogStatus == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpStudyLogStatus.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    buff.append(proxy.getErrorSeverity());

    buff.append(",");
    Object tmpTorvodorValidation = proxy.getTorvodorValidation();
    if (tmpTorvodorValidation == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpTorvodorValidation.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpInstitution = proxy.getInstitution();
    if (tmpInstitution == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpInstitution.toString(),'\'','\''));
      buff.append("'");
    }
    buff.append(",");
    Object tmpLosslessStatus = proxy.getLosslessStatus();
    if (tmpLosslessStatus == null)
      buff.append("null");
    else  {
      buff.append("'");
      buff.append(StringUtils.escape(tmpLosslessStatus.toString(),'\'','\''));
      buff.append("'");
    }
    // Closes the VALUES list; the statement has no trailing semicolon, which suits JDBC execution.
    buff.append(")");

    return buff.toString();
  }



  // Only modified columns are written; rows are matched on the TorvodorStudyUID primary key.
  public static final String getSetStatement(Demographic_TorvodorStudy proxy, String tableName) {

    // An unmodified object yields null rather than an UPDATE, so callers must check for null
    // before running the result. The getModified result and the fModified_ flags belong to the
    // object; this method only reads them and never clears them.
    if (!proxy.getModified()) return null;

    StringBuffer buff = new StringBuffer( "UPDATE ");
    buff.append(tableName);
    buff.append(" SET  ");
    // Tracks whether an assignment has been written yet, so the first one gets no leading comma
    // and each later one gets exactly one. Example: with only StationID and Modality flagged,
    // holding 7 and X, the text becomes SET, two spaces, StationID=7,Modality='X'.
    boolean fFirstValue = true;

    // Each block is written only when its column's flag is set, and the blocks follow the same
    // column order as the INSERT list, so the SET order is stable.
    if ( proxy.fModified_StudyInstanceUID_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StudyInstanceUID=");
      Object tmpStudyInstanceUID = proxy.getStudyInstanceUID();
      if (tmpStudyInstanceUID == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStudyInstanceUID.toString(),
								  '\'', '\''));
        buff.append("'");
      }

      fFirstValue = false;
    }


    if ( proxy.fModified_TorvodorStudyID_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "TorvodorStudyID=");

      // Integer assignments are written unquoted, so a value of 0 sets the column to 0, never to
      // NULL.
      buff.append(proxy.getTorvodorStudyID());
      fFirstValue = false;
    }


    if ( proxy.fModified_StationID_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StationID=");

      buff.append(proxy.getStationID());
      fFirstValue = false;
    }


    if ( proxy.fModified_TorvodorState_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "TorvodorState=");

      Object tmpTorvodorState = proxy.getTorvodorState();
      if (tmpTorvodorState == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpTorvodorState.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ClinicalState_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ClinicalState=");

      Object tmpClinicalState = proxy.getClinicalState();
      if (tmpClinicalState == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpClinicalState.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ArchiveState1_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ArchiveState1=");

      Object tmpArchiveState1 = proxy.getArchiveState1();
      if (tmpArchiveState1 == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpArchiveState1.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ArchiveState2_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ArchiveState2=");

      Object tmpArchiveState2 = proxy.getArchiveState2();
      if (tmpArchiveState2 == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpArchiveState2.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ArchiveLocation1_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ArchiveLocation1=");

      Object tmpArchiveLocation1 = proxy.getArchiveLocation1();
      if (tmpArchiveLocation1 == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpArchiveLocation1.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ArchiveLocation2_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ArchiveLocation2=");

      Object tmpArchiveLocation2 = proxy.getArchiveLocation2();
      if (tmpArchiveLocation2 == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpArchiveLocation2.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_CurrentArchiveLib_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "CurrentArchiveLib=");

      Object tmpCurrentArchiveLib = proxy.getCurrentArchiveLib();
      if (tmpCurrentArchiveLib == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpCurrentArchiveLib.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_Modality_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "Modality=");

      Object tmpModality = proxy.getModality();
      if (tmpModality == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpModality.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_TorvodorMachineID_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "TorvodorMachineID=");

      buff.append(proxy.getTorvodorMachineID());
      fFirstValue = false;
    }


    if ( proxy.fModified_RISValidated_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "RISValidated=");

      buff.append(proxy.getRISValidated());
      fFirstValue = false;
    }


    if ( proxy.fModified_DICOMValidated_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "DICOMValidated=");

      buff.append(proxy.getDICOMValidated());
      fFirstValue = false;
    }


    if ( proxy.fModified_StudySummary_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StudySummary=");

      Object tmpStudySummary = proxy.getStudySummary();
      if (tmpStudySummary == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStudySummary.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ModifiedDate_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ModifiedDate=");

      Object tmpModifiedDate = proxy.getModifiedDate();
      // A null timestamp sets the column to SQL NULL; otherwise its quoted toString text is
      // assigned, as in the INSERT.
      if (tmpModifiedDate == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpModifiedDate.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_StudyReportURL_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StudyReportURL=");

      Object tmpStudyReportURL = proxy.getStudyReportURL();
      if (tmpStudyReportURL == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStudyReportURL.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ID_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ID=");

      buff.append(proxy.getID());
      fFirstValue = false;
    }


    if ( proxy.fModified_StudyDate_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StudyDate=");

      Object tmpStudyDate = proxy.getStudyDate();
      if (tmpStudyDate == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStudyDate.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_StudyTime_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StudyTime=");

      Object tmpStudyTime = proxy.getStudyTime();
      if (tmpStudyTime == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStudyTime.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_StudyDateTime_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StudyDateTime=");

      Object tmpStudyDateTime = proxy.getStudyDateTime();
      if (tmpStudyDateTime == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStudyDateTime.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_StudyID_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StudyID=");

      Object tmpStudyID = proxy.getStudyID();
      if (tmpStudyID == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStudyID.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_StationName_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StationName=");

      Object tmpStationName = proxy.getStationName();
      if (tmpStationName == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStationName.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_StudyDescription_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StudyDescription=");

      Object tmpStudyDescription = proxy.getStudyDescription();
      if (tmpStudyDescription == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStudyDescription.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_AccessionNumber_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "AccessionNumber=");

      Object tmpAccessionNumber = proxy.getAccessionNumber();
      if (tmpAccessionNumber == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpAccessionNumber.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ReferPhysician_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ReferPhysician=");

      Object tmpReferPhysician = proxy.getReferPhysician();
      if (tmpReferPhysician == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpReferPhysician.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      // N_ReferPhysician has no flag test of its own: it is written right after ReferPhysician,
      // with its own comma, every time that flag is set, so the two columns are updated together.
      // A change to the N_ value alone is not written by this method.
      buff.append( ",N_ReferPhysician=");

      Object tmpN_ReferPhysician = proxy.getN_ReferPhysician();
      if (tmpN_ReferPhysician == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpN_ReferPhysician.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ReadingPhysician_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ReadingPhysician=");

      Object tmpReadingPhysician = proxy.getReadingPhysician();
      if (tmpReadingPhysician == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpReadingPhysician.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      // Same pairing as ReferPhysician: N_ReadingPhysician is written only inside the
      // ReadingPhysician block.
      buff.append( ",N_ReadingPhysician=");

      Object tmpN_ReadingPhysician = proxy.getN_ReadingPhysician();
      if (tmpN_ReadingPhysician == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpN_ReadingPhysician.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_PatientName_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "PatientName=");

      Object tmpPatientName = proxy.getPatientName();
      if (tmpPatientName == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpPatientName.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      // N_PatientName is written only when PatientName's flag is set, straight after it.
      buff.append( ",N_PatientName=");

      Object tmpN_PatientName = proxy.getN_PatientName();
      if (tmpN_PatientName == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpN_PatientName.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_PatientBirthDate_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "PatientBirthDate=");

      Object tmpPatientBirthDate = proxy.getPatientBirthDate();
      if (tmpPatientBirthDate == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpPatientBirthDate.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_PatientSex_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "PatientSex=");

      Object tmpPatientSex = proxy.getPatientSex();
      if (tmpPatientSex == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpPatientSex.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_PatientAge_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "PatientAge=");

      Object tmpPatientAge = proxy.getPatientAge();
      if (tmpPatientAge == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpPatientAge.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_PatientWeight_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "PatientWeight=");

      Object tmpPatientWeight = proxy.getPatientWeight();
      if (tmpPatientWeight == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpPatientWeight.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_StoringAETitle_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StoringAETitle=");

      Object tmpStoringAETitle = proxy.getStoringAETitle();
      if (tmpStoringAETitle == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStoringAETitle.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_AccessTime_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "AccessTime=");

      buff.append(proxy.getAccessTime());
      fFirstValue = false;
    }


    if ( proxy.fModified_NumStudySeries_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "NumStudySeries=");

      buff.append(proxy.getNumStudySeries());
      fFirstValue = false;
    }


    if ( proxy.fModified_NStudyViewSeries_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "NStudyViewSeries=");

      buff.append(proxy.getNStudyViewSeries());
      fFirstValue = false;
    }


    if ( proxy.fModified_NumStudyImages_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "NumStudyImages=");

      buff.append(proxy.getNumStudyImages());
      fFirstValue = false;
    }


    if ( proxy.fModified_NStudyViewImages_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "NStudyViewImages=");

      buff.append(proxy.getNStudyViewImages());
      fFirstValue = false;
    }


    if ( proxy.fModified_PatientID_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "PatientID=");

      Object tmpPatientID = proxy.getPatientID();
      if (tmpPatientID == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpPatientID.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      // N_PatientID follows PatientID in the same block, so the pair is always written together.
      buff.append( ",N_PatientID=");

      Object tmpN_PatientID = proxy.getN_PatientID();
      if (tmpN_PatientID == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpN_PatientID.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_KeyImages_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "KeyImages=");

      Object tmpKeyImages = proxy.getKeyImages();
      if (tmpKeyImages == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpKeyImages.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ImageTypes_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ImageTypes=");

      Object tmpImageTypes = proxy.getImageTypes();
      if (tmpImageTypes == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpImageTypes.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    // The key itself can be changed: the new UID goes into SET, while the WHERE clause below still
    // uses the original UID to find the row.
    if ( proxy.fModified_TorvodorStudyUID_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "TorvodorStudyUID=");

      Object tmpTorvodorStudyUID = proxy.getTorvodorStudyUID();
      if (tmpTorvodorStudyUID == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpTorvodorStudyUID.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_OrigStationID_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "OrigStationID=");

      buff.append(proxy.getOrigStationID());
      fFirstValue = false;
    }


    if ( proxy.fModified_CompressedImgFlg_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "CompressedImgFlg=");

      buff.append(proxy.getCompressedImgFlg());
      fFirstValue = false;
    }


    if ( proxy.fModified_ReconstImgFlg_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ReconstImgFlg=");

      buff.append(proxy.getReconstImgFlg());
      fFirstValue = false;
    }


    if ( proxy.fModified_TelemedImageFlag_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "TelemedImageFlag=");

      buff.append(proxy.getTelemedImageFlag());
      fFirstValue = false;
    }


    if ( proxy.fModified_ArchRestoredFlag_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ArchRestoredFlag=");

      buff.append(proxy.getArchRestoredFlag());
      fFirstValue = false;
    }


    if ( proxy.fModified_MigratedImgFlag_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "MigratedImgFlag=");

      buff.append(proxy.getMigratedImgFlag());
      fFirstValue = false;
    }


    if ( proxy.fModified_StudyLogStatus_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "StudyLogStatus=");

      Object tmpStudyLogStatus = proxy.getStudyLogStatus();
      if (tmpStudyLogStatus == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpStudyLogStatus.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_ErrorSeverity_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "ErrorSeverity=");

      buff.append(proxy.getErrorSeverity());
      fFirstValue = false;
    }


    if ( proxy.fModified_TorvodorValidation_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "TorvodorValidation=");

      Object tmpTorvodorValidation = proxy.getTorvodorValidation();
      if (tmpTorvodorValidation == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpTorvodorValidation.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_Institution_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "Institution=");

      Object tmpInstitution = proxy.getInstitution();
      if (tmpInstitution == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpInstitution.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


    if ( proxy.fModified_LosslessStatus_ )  {
       if (!fFirstValue)  buff.append(",");
      buff.append( "LosslessStatus=");

      Object tmpLosslessStatus = proxy.getLosslessStatus();
      if (tmpLosslessStatus == null)
        buff.append("null");
      else {
        buff.append("'");
        buff.append(StringUtils.escape(tmpLosslessStatus.toString(),
								  '\'', '\''));
        buff.append("'");
      }
      fFirstValue = false;
    }


  // fOriginal_TorvodorStudyUID_ wins when it is not null, so a row whose key was changed on the
  // object is still found under its stored key; otherwise the current UID is used. Example:
  // original A and current B give SET ...TorvodorStudyUID='B' WHERE TorvodorStudyUID='A'. The key
  // passes through the same StringUtils.escape call as the SET values and is always quoted.
  buff.append( " WHERE ");
  buff.append( "TorvodorStudyUID='");
  buff.append(StringUtils.escape(proxy.fOriginal_TorvodorStudyUID_ != null ? proxy.fOriginal_TorvodorStudyUID_ : proxy.getTorvodorStudyUID(),
  								  '\'', '\''));
  buff.append("'");
  buff.append(" ");
    // The statement ends with a space after the closing quote and no semicolon, in keeping with
    // the INSERT text.
    return buff.toString();
  }

}
