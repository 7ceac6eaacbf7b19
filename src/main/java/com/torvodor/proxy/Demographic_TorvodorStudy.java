/*
 * Holds one study row as public fields, each with a getter and a setter. Every setter stores the
 * value, calls the inherited setModified(true) and raises that column's own fModified_ flag, so a
 * whole-object record and a per-column record of changes build up together. Four name/ID setters
 * also recompute an N_ copy through NameFormatUtilities.normalizeExceptNullAndEmpty.
 * setTorvodorStudyUID also saves the value held before its first change in
 * fOriginal_TorvodorStudyUID_. Each int column has a primitive setter and an Integer overload that
 * does the same work, and no method in this class reads the flags or the saved original back.
 */
package com.torvodor.proxy;

import com.torvodor.interfaces.PersistentTorvodorObject;
import com.torvodor.util.NameFormatUtilities;

import java.sql.Timestamp;

/**
 * Change tracking runs at two levels: the inherited modified state, which every setter sets true,
 * and one fModified_ flag per column, which only that column's setter sets. Nothing in this class
 * sets either back to false, so within this class both only accumulate.
 */
public class Demographic_TorvodorStudy extends PersistentTorvodorObject
{

      /**
       * Leaves every column at its Java default (null or 0) and every fModified_ flag false, so a
       * fresh object lists no changed columns until a setter runs.
       */
      public Demographic_TorvodorStudy()
      {
      }

      public String getStudyInstanceUID()
      {
            return StudyInstanceUID;
      }

      /**
       * Any call marks the column changed, even one passing the value already held, since no
       * comparison is made. Unlike setTorvodorStudyUID, the previous value is dropped rather than
       * saved.
       */
      public void setStudyInstanceUID(String value)
      {
            StudyInstanceUID = value;
            setModified(true);
            fModified_StudyInstanceUID_ = true;
      }

      /**
       * Holds the int default 0 until set, and a stored 0 reads the same. Only
       * fModified_TorvodorStudyID_ shows whether the value came through a setter. The other int
       * columns behave the same way.
       */
      public int getTorvodorStudyID()
      {
            return TorvodorStudyID;
      }

      /**
       * Accepts any int, negative values included; neither this nor any other numeric setter
       * checks a range.
       */
      public void setTorvodorStudyID(int value)
      {
            TorvodorStudyID = value;
            setModified(true);
            fModified_TorvodorStudyID_ = true;
      }

      /**
       * value.intValue() runs before the assignment, so a null argument throws
       * NullPointerException and leaves the field, the modified state and the flag as they were.
       * Example: setTorvodorStudyID((Integer) null) throws, and getTorvodorStudyID() still returns
       * the old value.
       */
      public void setTorvodorStudyID(Integer value)
      {
            TorvodorStudyID = value.intValue();
            setModified(true);
            fModified_TorvodorStudyID_ = true;
      }

      public int getStationID()
      {
            return StationID;
      }

      /**
       * StationID and OrigStationID are separate columns; setting one never touches the other or
       * its flag.
       */
      public void setStationID(int value)
      {
            StationID = value;
            setModified(true);
            fModified_StationID_ = true;
      }

      public void setStationID(Integer value)
      {
            StationID = value.intValue();
            setModified(true);
            fModified_StationID_ = true;
      }

      public String getTorvodorState()
      {
            return TorvodorState;
      }

      /**
       * String setters store the reference as given, with no trimming or validation; null and ""
       * are both stored and both mark the column changed.
       */
      public void setTorvodorState(String value)
      {
            TorvodorState = value;
            setModified(true);
            fModified_TorvodorState_ = true;
      }

      public String getClinicalState()
      {
            return ClinicalState;
      }

      public void setClinicalState(String value)
      {
            ClinicalState = value;
            setModified(true);
            fModified_ClinicalState_ = true;
      }

      public String getArchiveState1()
      {
            return ArchiveState1;
      }

      /**
       * ArchiveState1/2 and ArchiveLocation1/2 are independent columns; no setter keeps a state
       * and its location in step, so changing one leaves the other as it was.
       */
      public void setArchiveState1(String value)
      {
            ArchiveState1 = value;
            setModified(true);
            fModified_ArchiveState1_ = true;
      }

      public String getArchiveState2()
      {
            return ArchiveState2;
      }

      public void setArchiveState2(String value)
      {
            ArchiveState2 = value;
            setModified(true);
            fModified_ArchiveState2_ = true;
      }

      public String getArchiveLocation1()
      {
            return ArchiveLocation1;
      }

      public void setArchiveLocation1(String value)
      {
            ArchiveLocation1 = value;
            setModified(true);
            fModified_ArchiveLocation1_ = true;
      }

      public String getArchiveLocation2()
      {
            return ArchiveLocation2;
      }

      public void setArchiveLocation2(String value)
      {
            ArchiveLocation2 = value;
            setModified(true);
            fModified_ArchiveLocation2_ = true;
      }

      public String getCurrentArchiveLib()
      {
            return CurrentArchiveLib;
      }

      public void setCurrentArchiveLib(String value)
      {
            CurrentArchiveLib = value;
            setModified(true);
            fModified_CurrentArchiveLib_ = true;
      }

      public String getModality()
      {
            return Modality;
      }

      public void setModality(String value)
      {
            Modality = value;
            setModified(true);
            fModified_Modality_ = true;
      }

      public int getTorvodorMachineID()
      {
            return TorvodorMachineID;
      }

      public void setTorvodorMachineID(int value)
      {
            TorvodorMachineID = value;
            setModified(true);
            fModified_TorvodorMachineID_ = true;
      }

      public void setTorvodorMachineID(Integer value)
      {
            TorvodorMachineID = value.intValue();
            setModified(true);
            fModified_TorvodorMachineID_ = true;
      }

      public int getRISValidated()
      {
            return RISValidated;
      }

      /**
       * RISValidated and DICOMValidated are ints rather than booleans, and the setters store any
       * int without limiting it to 0 or 1.
       */
      public void setRISValidated(int value)
      {
            RISValidated = value;
            setModified(true);
            fModified_RISValidated_ = true;
      }

      public void setRISValidated(Integer value)
      {
            RISValidated = value.intValue();
            setModified(true);
            fModified_RISValidated_ = true;
      }

      public int getDICOMValidated()
      {
            return DICOMValidated;
      }

      public void setDICOMValidated(int value)
      {
            DICOMValidated = value;
            setModified(true);
            fModified_DICOMValidated_ = true;
      }

      public void setDICOMValidated(Integer value)
      {
            DICOMValidated = value.intValue();
            setModified(true);
            fModified_DICOMValidated_ = true;
      }

      public String getStudySummary()
      {
            return StudySummary;
      }

      public void setStudySummary(String value)
      {
            StudySummary = value;
            setModified(true);
            fModified_StudySummary_ = true;
      }

      /**
       * Returns the stored Timestamp object itself, and Timestamp is mutable: changing it through
       * the returned reference alters this column without a setter call, so neither the modified
       * state nor fModified_ModifiedDate_ changes.
       */
      public Timestamp getModifiedDate()
      {
            return ModifiedDate;
      }

      /**
       * Only this setter writes ModifiedDate; the other setters do not stamp it, so it changes
       * only when a caller sets it explicitly.
       */
      public void setModifiedDate(Timestamp value)
      {
            ModifiedDate = value;
            setModified(true);
            fModified_ModifiedDate_ = true;
      }

      public String getStudyReportURL()
      {
            return StudyReportURL;
      }

      public void setStudyReportURL(String value)
      {
            StudyReportURL = value;
            setModified(true);
            fModified_StudyReportURL_ = true;
      }

      public int getID()
      {
            return ID;
      }

      /**
       * ID and TorvodorStudyID are distinct int columns with their own setters and flags; neither
       * is derived from the other.
       */
      public void setID(int value)
      {
            ID = value;
            setModified(true);
            fModified_ID_ = true;
      }

      public void setID(Integer value)
      {
            ID = value.intValue();
            setModified(true);
            fModified_ID_ = true;
      }

      public String getStudyDate()
      {
            return StudyDate;
      }

      /**
       * StudyDate, StudyTime and StudyDateTime are set independently: no setter derives the
       * Timestamp from the two strings or the reverse, so they can disagree unless each is set.
       */
      public void setStudyDate(String value)
      {
            StudyDate = value;
            setModified(true);
            fModified_StudyDate_ = true;
      }

      public String getStudyTime()
      {
            return StudyTime;
      }

      public void setStudyTime(String value)
      {
            StudyTime = value;
            setModified(true);
            fModified_StudyTime_ = true;
      }

      public Timestamp getStudyDateTime()
      {
            return StudyDateTime;
      }

      /**
       * Keeps the caller's Timestamp reference, so if the caller mutates that object afterwards
       * this column changes without fModified_StudyDateTime_ being raised.
       */
      public void setStudyDateTime(Timestamp value)
      {
            StudyDateTime = value;
            setModified(true);
            fModified_StudyDateTime_ = true;
      }

      public String getStudyID()
      {
            return StudyID;
      }

      public void setStudyID(String value)
      {
            StudyID = value;
            setModified(true);
            fModified_StudyID_ = true;
      }

      public String getStationName()
      {
            return StationName;
      }

      public void setStationName(String value)
      {
            StationName = value;
            setModified(true);
            fModified_StationName_ = true;
      }

      public String getStudyDescription()
      {
            return StudyDescription;
      }

      public void setStudyDescription(String value)
      {
            StudyDescription = value;
            setModified(true);
            fModified_StudyDescription_ = true;
      }

      public String getAccessionNumber()
      {
            return AccessionNumber;
      }

      public void setAccessionNumber(String value)
      {
            AccessionNumber = value;
            setModified(true);
            fModified_AccessionNumber_ = true;
      }

      public String getReferPhysician()
      {
            return ReferPhysician;
      }
      /**
       * Returns the copy last computed by setReferPhysician; a direct write to the public
       * ReferPhysician field does not refresh it.
       */
      public String getN_ReferPhysician()
      {
            return N_ReferPhysician;
      }
      /**
       * The raw and derived values are written in the same call, so through this setter they
       * cannot drift apart. The single fModified_ReferPhysician_ flag stands for both, since
       * N_ReferPhysician has no flag of its own.
       */
      public void setReferPhysician(String value)
      {
            ReferPhysician = value;
            N_ReferPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(value);
            setModified(true);
            fModified_ReferPhysician_ = true;
      }

      public String getReadingPhysician()
      {
            return ReadingPhysician;
      }
      public String getN_ReadingPhysician()
      {
            return N_ReadingPhysician;
      }
      /**
       * Same pairing as setReferPhysician: ReadingPhysician and N_ReadingPhysician change together
       * under one flag.
       */
      public void setReadingPhysician(String value)
      {
            ReadingPhysician = value;
            N_ReadingPhysician = NameFormatUtilities.normalizeExceptNullAndEmpty(value);
            setModified(true);
            fModified_ReadingPhysician_ = true;
      }

      public String getPatientName()
      {
            return PatientName;
      }
      public String getN_PatientName()
      {
            return N_PatientName;
      }
      /**
       * Same pairing for PatientName and N_PatientName, both written before the modified state and
       * the flag are raised.
       */
      public void setPatientName(String value)
      {
            PatientName = value;
            N_PatientName = NameFormatUtilities.normalizeExceptNullAndEmpty(value);
            setModified(true);
            fModified_PatientName_ = true;
      }

      public String getPatientBirthDate()
      {
            return PatientBirthDate;
      }

      /**
       * PatientBirthDate and PatientAge are both strings set independently; neither is computed
       * from the other or from StudyDate.
       */
      public void setPatientBirthDate(String value)
      {
            PatientBirthDate = value;
            setModified(true);
            fModified_PatientBirthDate_ = true;
      }

      public String getPatientSex()
      {
            return PatientSex;
      }

      public void setPatientSex(String value)
      {
            PatientSex = value;
            setModified(true);
            fModified_PatientSex_ = true;
      }

      public String getPatientAge()
      {
            return PatientAge;
      }

      public void setPatientAge(String value)
      {
            PatientAge = value;
            setModified(true);
            fModified_PatientAge_ = true;
      }

      public String getPatientWeight()
      {
            return PatientWeight;
      }

      /**
       * Weight is kept as a string; nothing here parses or checks it as a number.
       */
      public void setPatientWeight(String value)
      {
            PatientWeight = value;
            setModified(true);
            fModified_PatientWeight_ = true;
      }

      public String getStoringAETitle()
      {
            return StoringAETitle;
      }

      public void setStoringAETitle(String value)
      {
            StoringAETitle = value;
            setModified(true);
            fModified_StoringAETitle_ = true;
      }

      public int getAccessTime()
      {
            return AccessTime;
      }

      /**
       * AccessTime is an int like the counters and has the same Integer overload, where a null
       * argument throws before anything changes.
       */
      public void setAccessTime(int value)
      {
            AccessTime = value;
            setModified(true);
            fModified_AccessTime_ = true;
      }

      public void setAccessTime(Integer value)
      {
            AccessTime = value.intValue();
            setModified(true);
            fModified_AccessTime_ = true;
      }

      public int getNumStudySeries()
      {
            return NumStudySeries;
      }

      /**
       * NumStudySeries and NStudyViewSeries are separate counts. The setters check neither that
       * one stays at or below the other nor that either is non-negative.
       */
      public void setNumStudySeries(int value)
      {
            NumStudySeries = value;
            setModified(true);
            fModified_NumStudySeries_ = true;
      }

      public void setNumStudySeries(Integer value)
      {
            NumStudySeries = value.intValue();
            setModified(true);
            fModified_NumStudySeries_ = true;
      }

      public int getNStudyViewSeries()
      {
            return NStudyViewSeries;
      }

      public void setNStudyViewSeries(int value)
      {
            NStudyViewSeries = value;
            setModified(true);
            fModified_NStudyViewSeries_ = true;
      }

      public void setNStudyViewSeries(Integer value)
      {
            NStudyViewSeries = value.intValue();
            setModified(true);
            fModified_NStudyViewSeries_ = true;
      }

      public int getNumStudyImages()
      {
            return NumStudyImages;
      }

      /**
       * The image counts behave the same way: NumStudyImages and NStudyViewImages are stored as
       * given, with no cross-check.
       */
      public void setNumStudyImages(int value)
      {
            NumStudyImages = value;
            setModified(true);
            fModified_NumStudyImages_ = true;
      }

      public void setNumStudyImages(Integer value)
      {
            NumStudyImages = value.intValue();
            setModified(true);
            fModified_NumStudyImages_ = true;
      }

      public int getNStudyViewImages()
      {
            return NStudyViewImages;
      }

      public void setNStudyViewImages(int value)
      {
            NStudyViewImages = value;
            setModified(true);
            fModified_NStudyViewImages_ = true;
      }

      public void setNStudyViewImages(Integer value)
      {
            NStudyViewImages = value.intValue();
            setModified(true);
            fModified_NStudyViewImages_ = true;
      }

      public String getPatientID()
      {
            return PatientID;
      }
      public String getN_PatientID()
      {
            return N_PatientID;
      }
      /**
       * PatientID gets the same treatment as the name fields: N_PatientID is recomputed on every
       * call, under the one fModified_PatientID_ flag.
       */
      public void setPatientID(String value)
      {
            PatientID = value;
            N_PatientID = NameFormatUtilities.normalizeExceptNullAndEmpty(value);
            setModified(true);
            fModified_PatientID_ = true;
      }

      public String getKeyImages()
      {
            return KeyImages;
      }

      public void setKeyImages(String value)
      {
            KeyImages = value;
            setModified(true);
            fModified_KeyImages_ = true;
      }

      public String getImageTypes()
      {
            return ImageTypes;
      }

      public void setImageTypes(String value)
      {
            ImageTypes = value;
            setModified(true);
            fModified_ImageTypes_ = true;
      }

      /**
       * Returns the current value only; the value from before the first change stays in
       * fOriginal_TorvodorStudyUID_.
       */
      public String getTorvodorStudyUID()
      {
            return TorvodorStudyUID;
      }

      /**
       * The old value is saved only while fOriginal_TorvodorStudyUID_ is null. Example: loaded
       * with "A", setTorvodorStudyUID("B") saves "A", and a later setTorvodorStudyUID("C") keeps
       * "A". If the column was null at the first call, nothing is saved, so the next call saves
       * what the first one set: starting from null, "B" leaves the saved value null, then "C"
       * saves "B".
       */
      public void setTorvodorStudyUID(String value)
      {
            if (fOriginal_TorvodorStudyUID_ == null) fOriginal_TorvodorStudyUID_ = TorvodorStudyUID;
            TorvodorStudyUID = value;
            setModified(true);
            fModified_TorvodorStudyUID_ = true;
      }

      public int getOrigStationID()
      {
            return OrigStationID;
      }

      public void setOrigStationID(int value)
      {
            OrigStationID = value;
            setModified(true);
            fModified_OrigStationID_ = true;
      }

      public void setOrigStationID(Integer value)
      {
            OrigStationID = value.intValue();
            setModified(true);
            fModified_OrigStationID_ = true;
      }

      public int getCompressedImgFlg()
      {
            return CompressedImgFlg;
      }

      /**
       * CompressedImgFlg through MigratedImgFlag are ints stored as given. The setters neither
       * restrict them to 0 or 1 nor keep them mutually exclusive.
       */
      public void setCompressedImgFlg(int value)
      {
            CompressedImgFlg = value;
            setModified(true);
            fModified_CompressedImgFlg_ = true;
      }

      public void setCompressedImgFlg(Integer value)
      {
            CompressedImgFlg = value.intValue();
            setModified(true);
            fModified_CompressedImgFlg_ = true;
      }

      public int getReconstImgFlg()
      {
            return ReconstImgFlg;
      }

      public void setReconstImgFlg(int value)
      {
            ReconstImgFlg = value;
            setModified(true);
            fModified_ReconstImgFlg_ = true;
      }

      public void setReconstImgFlg(Integer value)
      {
            ReconstImgFlg = value.intValue();
            setModified(true);
            fModified_ReconstImgFlg_ = true;
      }

      public int getTelemedImageFlag()
      {
            return TelemedImageFlag;
      }

      public void setTelemedImageFlag(int value)
      {
            TelemedImageFlag = value;
            setModified(true);
            fModified_TelemedImageFlag_ = true;
      }

      public void setTelemedImageFlag(Integer value)
      {
            TelemedImageFlag = value.intValue();
            setModified(true);
            fModified_TelemedImageFlag_ = true;
      }

      public int getArchRestoredFlag()
      {
            return ArchRestoredFlag;
      }

      public void setArchRestoredFlag(int value)
      {
            ArchRestoredFlag = value;
            setModified(true);
            fModified_ArchRestoredFlag_ = true;
      }

      public void setArchRestoredFlag(Integer value)
      {
            ArchRestoredFlag = value.intValue();
            setModified(true);
            fModified_ArchRestoredFlag_ = true;
      }

      public int getMigratedImgFlag()
      {
            return MigratedImgFlag;
      }

      public void setMigratedImgFlag(int value)
      {
            MigratedImgFlag = value;
            setModified(true);
            fModified_MigratedImgFlag_ = true;
      }

      public void setMigratedImgFlag(Integer value)
      {
            MigratedImgFlag = value.intValue();
            setModified(true);
            fModified_MigratedImgFlag_ = true;
      }

      public String getStudyLogStatus()
      {
            return StudyLogStatus;
      }

      public void setStudyLogStatus(String value)
      {
            StudyLogStatus = value;
            setModified(true);
            fModified_StudyLogStatus_ = true;
      }

      public int getErrorSeverity()
      {
            return ErrorSeverity;
      }

      /**
       * ErrorSeverity accepts any int; no ordering or range is enforced here.
       */
      public void setErrorSeverity(int value)
      {
            ErrorSeverity = value;
            setModified(true);
            fModified_ErrorSeverity_ = true;
      }

      public void setErrorSeverity(Integer value)
      {
            ErrorSeverity = value.intValue();
            setModified(true);
            fModified_ErrorSeverity_ = true;
      }

      public String getTorvodorValidation()
      {
            return TorvodorValidation;
      }

      public void setTorvodorValidation(String value)
      {
            TorvodorValidation = value;
            setModified(true);
            fModified_TorvodorValidation_ = true;
      }

      public String getInstitution()
      {
            return Institution;
      }

      public void setInstitution(String value)
      {
            Institution = value;
            setModified(true);
            fModified_Institution_ = true;
      }

      public String getLosslessStatus()
      {
            return LosslessStatus;
      }

      public void setLosslessStatus(String value)
      {
            LosslessStatus = value;
            setModified(true);
            fModified_LosslessStatus_ = true;
      }

      /**
       * Always throws AbstractMethodError when called on this class. No method here clears the
       * fModified_ flags, fOriginal_TorvodorStudyUID_ or the inherited modified state.
       */
      protected void setClean()
      {
            throw new AbstractMethodError();
      }

      /**
       * All columns are public, so code that assigns them directly bypasses the setters. The
       * modified state and the fModified_ flag stay unchanged, and for the four name/ID columns so
       * does the N_ copy.
       */
      public String StudyInstanceUID;
      public int TorvodorStudyID;
      public int StationID;
      public String TorvodorState;
      public String ClinicalState;
      public String ArchiveState1;
      public String ArchiveState2;
      public String ArchiveLocation1;
      public String ArchiveLocation2;
      public String CurrentArchiveLib;
      public String Modality;
      public int TorvodorMachineID;
      public int RISValidated;
      public int DICOMValidated;
      public String StudySummary;
      public Timestamp ModifiedDate;
      public String StudyReportURL;
      public int ID;
      public String StudyDate;
      public String StudyTime;
      public Timestamp StudyDateTime;
      public String StudyID;
      public String StationName;
      public String StudyDescription;
      public String AccessionNumber;
      public String ReferPhysician;
      /**
       * N_ fields hold the setter-computed copies and have no fModified_ flags; through the
       * setters they change only together with their raw field.
       */
      public String N_ReferPhysician;
      public String ReadingPhysician;
      public String N_ReadingPhysician;
      public String PatientName;
      public String N_PatientName;
      public String PatientBirthDate;
      public String PatientSex;
      public String PatientAge;
      public String PatientWeight;
      public String StoringAETitle;
      public int AccessTime;
      public int NumStudySeries;
      public int NStudyViewSeries;
      public int NumStudyImages;
      public int NStudyViewImages;
      public String PatientID;
      public String N_PatientID;
      public String KeyImages;
      public String ImageTypes;
      public String TorvodorStudyUID;
      public int OrigStationID;
      public int CompressedImgFlg;
      public int ReconstImgFlg;
      public int TelemedImageFlag;
      public int ArchRestoredFlag;
      public int MigratedImgFlag;
      public String StudyLogStatus;
      public int ErrorSeverity;
      public String TorvodorValidation;
      public String Institution;
      public String LosslessStatus;
      /**
       * One flag per column, all transient, as is fOriginal_TorvodorStudyUID_. If the object goes
       * through Java serialization, these are skipped and read back as false or null, so the
       * record of which columns changed is lost.
       */
      transient boolean fModified_StudyInstanceUID_;
      transient boolean fModified_TorvodorStudyID_;
      transient boolean fModified_StationID_;
      transient boolean fModified_TorvodorState_;
      transient boolean fModified_ClinicalState_;
      transient boolean fModified_ArchiveState1_;
      transient boolean fModified_ArchiveState2_;
      transient boolean fModified_ArchiveLocation1_;
      transient boolean fModified_ArchiveLocation2_;
      transient boolean fModified_CurrentArchiveLib_;
      transient boolean fModified_Modality_;
      transient boolean fModified_TorvodorMachineID_;
      transient boolean fModified_RISValidated_;
      transient boolean fModified_DICOMValidated_;
      transient boolean fModified_StudySummary_;
      transient boolean fModified_ModifiedDate_;
      transient boolean fModified_StudyReportURL_;
      transient boolean fModified_ID_;
      transient boolean fModified_StudyDate_;
      transient boolean fModified_StudyTime_;
      transient boolean fModified_StudyDateTime_;
      transient boolean fModified_StudyID_;
      transient boolean fModified_StationName_;
      transient boolean fModified_StudyDescription_;
      transient boolean fModified_AccessionNumber_;
      transient boolean fModified_ReferPhysician_;
      transient boolean fModified_ReadingPhysician_;
      transient boolean fModified_PatientName_;
      transient boolean fModified_PatientBirthDate_;
      transient boolean fModified_PatientSex_;
      transient boolean fModified_PatientAge_;
      transient boolean fModified_PatientWeight_;
      transient boolean fModified_StoringAETitle_;
      transient boolean fModified_AccessTime_;
      transient boolean fModified_NumStudySeries_;
      transient boolean fModified_NStudyViewSeries_;
      transient boolean fModified_NumStudyImages_;
      transient boolean fModified_NStudyViewImages_;
      transient boolean fModified_PatientID_;
      transient boolean fModified_KeyImages_;
      transient boolean fModified_ImageTypes_;
      transient boolean fModified_TorvodorStudyUID_;
      // The key the row had before the setter first changed it; getSetStatement finds the row by it.
      transient String fOriginal_TorvodorStudyUID_;
      transient boolean fModified_OrigStationID_;
      transient boolean fModified_CompressedImgFlg_;
      transient boolean fModified_ReconstImgFlg_;
      transient boolean fModified_TelemedImageFlag_;
      transient boolean fModified_ArchRestoredFlag_;
      transient boolean fModified_MigratedImgFlag_;
      transient boolean fModified_StudyLogStatus_;
      transient boolean fModified_ErrorSeverity_;
      transient boolean fModified_TorvodorValidation_;
      transient boolean fModified_Institution_;
      transient boolean fModified_LosslessStatus_;
}
