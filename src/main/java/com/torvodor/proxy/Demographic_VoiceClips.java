/*
 * Holds one voice-clip row in public fields, each with a getter and a setter that stores the
 * value, calls the inherited setModified(true) and raises the column's fModified_ flag.
 * setStudyInstanceUID also saves the value held before its first change in
 * fOriginal_StudyInstanceUID_.
 */
package com.torvodor.proxy;

import com.torvodor.interfaces.PersistentTorvodorObject;

import java.sql.Timestamp;

public class Demographic_VoiceClips extends PersistentTorvodorObject
{

      public Demographic_VoiceClips()
      {
      }

      public String getStudyInstanceUID()
      {
            return StudyInstanceUID;
      }

      /**
       * The old value is saved only while fOriginal_StudyInstanceUID_ is null: loaded with "S1",
       * setting "S2" then "S3" leaves "S1" saved. If the column was null at the first call, the
       * second call saves whatever the first call set.
       */
      public void setStudyInstanceUID(String value)
      {
            if (fOriginal_StudyInstanceUID_ == null) fOriginal_StudyInstanceUID_ = StudyInstanceUID;
            StudyInstanceUID = value;
            setModified(true);
            fModified_StudyInstanceUID_ = true;
      }

      public long getClipNumber()
      {
            return ClipNumber;
      }

      public void setClipNumber(long value)
      {
            ClipNumber = value;
            setModified(true);
            fModified_ClipNumber_ = true;
      }

      /**
       * longValue() runs before the assignment, so null throws NullPointerException and nothing
       * changes; the Float overload of setLength behaves the same way.
       */
      public void setClipNumber(Long value)
      {
            ClipNumber = value.longValue();
            setModified(true);
            fModified_ClipNumber_ = true;
      }

      public String getDeviceName()
      {
            return DeviceName;
      }

      public void setDeviceName(String value)
      {
            DeviceName = value;
            setModified(true);
            fModified_DeviceName_ = true;
      }

      public String getObjectFile()
      {
            return ObjectFile;
      }

      public void setObjectFile(String value)
      {
            ObjectFile = value;
            setModified(true);
            fModified_ObjectFile_ = true;
      }

      public Timestamp getInsertTime()
      {
            return InsertTime;
      }

      public void setInsertTime(Timestamp value)
      {
            InsertTime = value;
            setModified(true);
            fModified_InsertTime_ = true;
      }

      public Timestamp getLastUpdateTime()
      {
            return LastUpdateTime;
      }

      public void setLastUpdateTime(Timestamp value)
      {
            LastUpdateTime = value;
            setModified(true);
            fModified_LastUpdateTime_ = true;
      }

      public float getLength()
      {
            return Length;
      }

      /**
       * Any float is stored, NaN and negative values included; nothing ties Length to InsertTime
       * or LastUpdateTime.
       */
      public void setLength(float value)
      {
            Length = value;
            setModified(true);
            fModified_Length_ = true;
      }

      public void setLength(Float value)
      {
            Length = value.floatValue();
            setModified(true);
            fModified_Length_ = true;
      }

      public String getLoginID()
      {
            return LoginID;
      }

      public void setLoginID(String value)
      {
            LoginID = value;
            setModified(true);
            fModified_LoginID_ = true;
      }

      public String getClientDevice()
      {
            return ClientDevice;
      }

      public void setClientDevice(String value)
      {
            ClientDevice = value;
            setModified(true);
            fModified_ClientDevice_ = true;
      }

      /**
       * Always throws AbstractMethodError when called on this class; nothing here clears the flags
       * or fOriginal_StudyInstanceUID_.
       */
      protected void setClean()
      {
            throw new AbstractMethodError();
      }

      /**
       * Public columns: a direct assignment skips setModified and the fModified_ flag and leaves
       * fOriginal_StudyInstanceUID_ unset. The flags and the saved original are transient, so Java
       * serialization drops them.
       */
      public String StudyInstanceUID;
      public long ClipNumber;
      public String DeviceName;
      public String ObjectFile;
      public Timestamp InsertTime;
      public Timestamp LastUpdateTime;
      public float Length;
      public String LoginID;
      public String ClientDevice;
      transient boolean fModified_StudyInstanceUID_;
      // The key the row had before the setter first changed it; getSetStatement finds the row by it.
      transient String fOriginal_StudyInstanceUID_;
      transient boolean fModified_ClipNumber_;
      transient boolean fModified_DeviceName_;
      transient boolean fModified_ObjectFile_;
      transient boolean fModified_InsertTime_;
      transient boolean fModified_LastUpdateTime_;
      transient boolean fModified_Length_;
      transient boolean fModified_LoginID_;
      transient boolean fModified_ClientDevice_;
}
