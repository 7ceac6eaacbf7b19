/*
 * Gathers the archive's shared settings as constants: directory and file names, field sizes,
 * status and transaction codes, image types with their file suffixes and mime types, database
 * delimiters, and DICOM titles. Almost all are static finals read straight from the class.
 * Directory names that begin with File.separator take the running platform's separator when the
 * class loads. A static block fills the list of SQL states that count as connection errors, and
 * main checks one state given on the command line against that list.
 */
package com.torvodor.interfaces;

import java.io.File;
import java.util.ArrayList;

/**
  * Torvodor Archive Constants
  */

public class TorvodorConstants {

   /**
    * Unlike the other constants, this field is not static, so it can only be read through an
    * TorvodorConstants instance.
    */
   public final String  TORVODOR_COMPRESSION_FLAG = "atag_70_41.raw";
  
   /**
    * A -1 sentinel for values not yet set; it is the same number as FAIL and NOICON_FLAG, so the
    * value alone cannot tell these apart.
    */
   public static final int  UNINITIALIZED = (-1);
   
   // For now, a good place to shut down the archive is:
   static final int    EXCEPTION_SHUTDOWN_LIMIT = 1000;

    // TORVODOR Archive Server Directories
   static public final String   trashDirname   = File.separator + "Trash";
   /**
    * Unlike the trash, patient and log names around it, this name has no leading separator, so it
    * is appended after one; the HTML names below are likewise free of any separator.
    */
   static public final String   imageDirname   = "images" ;        
   static public final String   patientDirname = File.separator + "Patients";
   static public final String   logDirname     = File.separator + "Log";
   static public final String   imageHTMLDirname   = "images";        
   static public final String   patientHTMLDirname = "Patients";
   static public final String   oldLogDirname      = File.separator + "oldLogs";
   static public final String   penaltyBox  = File.separator + "PenaltyBox";
    /**
     * These three names also lack a leading separator, unlike the trash, patient and log
     * directories above.
     */
    static public final String   validationDirname = "PatientValidation";
    static public final String   mergeDirname   = "PatientMerge";
    static public final String   updateDirname = "PatientUpdate";

   static public final String   AUTH_FILE = "Authentication.properties";

   /**
    * Starts and ends with the platform separator, giving /Torvodor/ on Unix and \Amicas\ on Windows,
    * so a study name can follow directly.
    */
   static public final String   TORVODOR_STUDY_ROOT_DIRECTORY = File.separator + "Torvodor" + File.separator;
   
   
   // Role Names for Mail

   static public final String   MAILTO_STATUS        = "STATUS";
   static public final String   MAILTO_GENERAL       = "GENERAL";
   static public final String   MAILTO_CRITICAL      = "CRITICAL";
   static public final String   MAILTO_ARCHIVE_ADMIN = "ARCHIVE_ADMIN";
   static public final String   MAILTO_ARCHIVE_PAGER = "ARCHIVE_PAGER";

   /**
    * Holds the name of a setting as a String, not an amount of space.
    */
   static public final String   MINIMUM_FREE_DISK_SPACE = "MinFreeDiskspace";

   /**
    * TORVODOR_FILENAME_PLUS_TYPE_SIZE is the literal 136 rather than being computed from this
    * value, so changing this size means changing that one by hand.
    */
   static public final int      TORVODOR_FILENAME_SIZE         = 128;
   /**
    * Eight more than TORVODOR_FILENAME_SIZE: 128 + 8 = 136.
    */
   static public final int      TORVODOR_FILENAME_PLUS_TYPE_SIZE = 136;
   static public final int      PERSON_NAME_SIZE             = 64;
   /**
    * 64 matches the DICOM limit on the length of a UID.
    */
   static public final int      UID_SIZE                     = 64;
   static public final int      GENERAL_STRING_SIZE          = 64;
   static public final int      HTML_STRING_SIZE            = 255;

   /**
    * 12 matches the DICOM limit for an Integer String value.
    */
   static public final int      IS_SIZE  = 12;   // Integer string length.

   /**
    * These values follow the DICOM Pixel Representation attribute, where 1 means signed samples
    * and 0 means unsigned.
    */
   static public final int      SIGNED_PIXEL_REPRESENTATION   = 1;
   static public final int      UNSIGNED_PIXEL_REPRESENTATION = 0;

   static public final int      MAXIMUM_JPEG_IMAGE_DIMENSION = 1024;

   static public final int      MaxPatientsSavedBeforeRestart  = 10;   
    
   /**
    * Follows return-code style, with 0 for success and -1 for failure.
    */
   static public final int      SUCCESS = 0;
   static public final int      FAIL    = (-1);

   static public final int      STANDALONE_C_PROGRAM = 1;
   static public final int      EMBEDDED_DLL_PROGRAM = 2;

   /**
    * TRUE is 0 and FALSE is 1, the reverse of C's truth values, so these must never be treated as
    * booleans or tested for non-zero; compare only against the named constants.
    */
   static public final int      TRUE               = 0;
   static public final int      FALSE              = 1;

   /**
    * Transaction states are the distinct values 0 to 4.
    */
   static public final int      TRANSACTION_IDLE     = 0;
   static public final int      TRANSACTION_BUSY     = 1;
   static public final int      TRANSACTION_ERROR    = 2;
   static public final int      TRANSACTION_PENDING  = 3; 
   static public final int      TRANSACTION_COMPLETE = 4;

   /**
    * Message levels 0 to 4 each pair with a status icon; the negative flags below mark messages
    * without one.
    */
   static public final int      STATUS_FLAG           = 0;
   static public final int      SUCCESS_FLAG          = 1;
   static public final int      ERROR_FLAG            = 2;
   static public final int      WARNING_FLAG          = 3;
   static public final int      FATAL_FLAG            = 4;
   static public final int      NOICON_FLAG          = (-1);   // no status icon desired
   /**
    * Derived from NOICON_FLAG: -1 - 1 = -2, so both negative flags stay below every level from 0
    * to 4.
    */
   static public final int      NOLOG_FLAG    = TorvodorConstants.NOICON_FLAG-1;   // don't log these debugging messages

   /**
    * The order of these codes differs from FILE_SUFFIXES (RAW_IMAGE is 1, but FILE_SUFFIXES[1] is
    * lwf), so a type code cannot be used as an index into that array.
    */
   static public final int      UNKNOWN_IMAGE         = 0;
   static public final int      RAW_IMAGE             = 1;
   static public final int      ARD_IMAGE             = 2;
   static public final int      ZIP_IMAGE             = 3;
   static public final int      DICOM_IMAGE           = 4;
   static public final int      DEMO_FILE             = 5;
   static public final int      JPEG_FILE             = 6;
   static public final int      GIF_FILE              = 7;
   static public final int      LURATECH_FILE         = 8;
   static public final int      JPEG2000_FILE         = 9;  
   
   /**
    * The legend tags below point to icon files without the -small part, through their own literal
    * paths rather than these constants.
    */
   static public final String STATUS_ICON        = "blue-ball-small.gif";
   static public final String SUCCESS_ICON       = "green-ball-small.gif";
   static public final String ERROR_ICON         = "red-ball-small.gif";

   // HTML icons : these should use the definitions above
   static public final String STATUS_LEGEND_ICON   = "<img src=\"/icons/blue-ball.gif\">";
   static public final String SUCCESS_LEGEND_ICON  = "<img src=\"/icons/green-ball.gif\">";
   static public final String ERROR_LEGEND_ICON    = "<img src=\"/icons/red-ball.gif\">";  
    
   static public final String TorvodorCopyright  = "(c) Copyright 1996, 1997, 1998, 1999, 2000 Example Imaging, Inc.";

   // How often to update the Server View
   static public final int    UPDATE_IDLE_SECONDS           = 5 ;

   static public final int    DEFAULT_DENIAL_OF_SERVICE_MAX_QUERY_ITEMS    = 100;

   /**
    * The suffixes mix case, RAW and LOG in upper case but dcm and jpg in lower, so an equals test
    * against a file name matches only when the case agrees.
    */
   static public final String FILE_SUFFIX_ARD = "ard";
   static public final String FILE_SUFFIX_LURATECH = "lwf";
   static public final String FILE_SUFFIX_DICOM = "dcm";
   static public final String FILE_SUFFIX_DICOM_TRIGGER = "dcm_trigger"; 
   static public final String FILE_SUFFIX_RAW = "RAW";
   static public final String FILE_SUFFIX_DEMO = "demo";
   static public final String FILE_SUFFIX_DEMO_TRIGGER = "demo_trigger"; 
   static public final String FILE_SUFFIX_ZIP = "zip";
   static public final String FILE_SUFFIX_JPEG = "jpg";
   static public final String FILE_SUFFIX_JPEG2000 = "jp2";
   static public final String FILE_SUFFIX_GIF = "gif";
   static public final String FILE_SUFFIX_LOG = "LOG";
   static public final String FILE_SUFFIX_HTML = "html";  
   static public final String FILE_SUFFIX_SERIALIZED = "ser" ;  
   static public final String FILE_SUFFIX_XML = "xml";
   static public final String FILE_SUFFIX_DTD = "dtd" ;
   static public final String FILE_SUFFIX_HIST = "his";  
   static public final String FILE_SUFFIX_ANNOTATION = "annotation";  
   static public final String FILE_SUFFIX_REPORT = "report";  
   static public final String FILE_SUFFIX_KEY_IMAGE = "keyImage";
   static public final String FILE_SUFFIX_CAS = "CAS";
   static public final String FILE_SUFFIX_CONTROLSTRIP = "CONTROLSTRIP";
   /**
    * Lists twelve of the suffixes above; the trigger, zip, log, html, ser, dtd, annotation, report
    * and keyImage suffixes are not in it.
    */
   static public final String[] FILE_SUFFIXES = { FILE_SUFFIX_ARD,
      FILE_SUFFIX_LURATECH,
      FILE_SUFFIX_DICOM,
      FILE_SUFFIX_RAW,
      FILE_SUFFIX_DEMO,
      FILE_SUFFIX_JPEG,
      FILE_SUFFIX_JPEG2000,
      FILE_SUFFIX_GIF,
      FILE_SUFFIX_HIST,      
      FILE_SUFFIX_XML,
      FILE_SUFFIX_CAS,
      FILE_SUFFIX_CONTROLSTRIP };
      
   /**
    * Each meta suffix is also in FILE_SUFFIXES, so a file that matches here matches both lists.
    */
   static public final String[] META_FILE_SUFFIXES = { FILE_SUFFIX_XML,
      FILE_SUFFIX_CAS,
      FILE_SUFFIX_CONTROLSTRIP };

   /**
    * Some mime types reuse the suffix constants, so changing a suffix changes its mime type too;
    * MIMETYPE_COMPRESSED_DICOM is "c" plus dcm, giving cdcm. MIMETYPE_RAW is lower-case raw while
    * FILE_SUFFIX_RAW is RAW, and MIMETYPE_ZIP is ZIP while FILE_SUFFIX_ZIP is zip.
    */
   static public final String MIMETYPE_ARD             = FILE_SUFFIX_ARD;
   static public final String MIMETYPE_DICOM           = FILE_SUFFIX_DICOM;
   static public final String MIMETYPE_COMPRESSED_DICOM = "c"+MIMETYPE_DICOM;
   static public final String MIMETYPE_RAW             = "raw"; 
   static public final String MIMETYPE_DEMOGRAPHIC     = FILE_SUFFIX_DEMO ;
   static public final String MIMETYPE_ZIP             = "ZIP" ;
   static public final String MIMETYPE_JPEG            = "jpg" ;
   static public final String MIMETYPE_GIF             = "gif" ;
   static public final String MIMETYPE_TIFF            = "tiff";
   static public final String MIMETYPE_LURATECH        = "lwf";
   static public final String MIMETYPE_JPEG2000        = "jp2";

   /**
    * Each path starts and ends with a slash, so a file name can be appended directly.
    */
   static public final String SERVER_DIRECTORY_PATIENTS = "/torvodor-patients/" ;
   static public final String SERVER_DIRECTORY_ICONS    = "/torvodor-icons/" ;
   static public final String SERVER_DIRECTORY_APPLET   = "/torvodor-applet/" ;
   // HTML identifier for embedded applets
   static public final String HTML_IMAGE_PANEL = "DataPanel" ;
   static public final String HTML_CONTROL_PANEL = "ControlPanel" ;

   // HTML references for use in error handling
   static public final String SERVER_NOT_AVAILABLE = "SERVER_NOT_AVAILABLE";
   static public final String UNKNOWN_PATIENT_NAME = "UNIDENTIFIED_PATIENT";
   static public final String UNKNOWN_NAME         = "UNIDENTIFIED";

   // states of patient record fields
   static public final int DATABASE_PATIENT_LOCKED                  = 1;
   /**
    * Lock values use 1 for locked and 0 for unlocked, the opposite of the TRUE and FALSE constants
    * above.
    */
   static public final int DATABASE_PATIENT_UNLOCKED                = 0;
   /**
    * UNVALIDATED_NEW is 0 and UNVALIDATED is 100, so a test for one value never matches the other.
    */
   static public final int DATABASE_STUDY_UNVALIDATED_NEW           = 0;
   static public final int DATABASE_STUDY_TORVODOR_VALIDATED          = 1;
   static public final int DATABASE_STUDY_OTHER_VALIDATED           = 2;
   static public final int DATABASE_STUDY_UNVALIDATED           = 100;   
   // DATABASE RESPONSE STATES
   static public final int DATABASE_PATIENT_OK                   = 0;
   /**
    * 0 is also the value of DATABASE_PATIENT_UNLOCKED and DATABASE_STUDY_UNVALIDATED_NEW, so a
    * number means something only together with the field it came from.
    */
   static public final int DATABASE_PATIENT_ERROR                = 2;
   static public final int DATABASE_PATIENT_POSSIBLE_AMBIGUITY   = 4;

   // STRINGS USED TO NOTE ERRONEOUS or NULL SQL CONDITIONS
   static public final String DATABASE_FIELD_DELIMITER = "}";
   /**
    * If these are passed to String.split, both { and | are regular-expression metacharacters and
    * must be quoted, and a stored value that holds a delimiter character will split in the wrong
    * place.
    */
   static public final String DATABASE_SERIES_FIELD_DELIMITER = "{"; 
   static public final String DATABASE_EMPTY_STRING   = "-";
   static public final String DATABASE_RECORD_DELIMITER = "|";




   // For Interpreter Servlet
   static public final String DEFAULT_PLUGINS_URL = "/torvodor-help/getPlugin/getPlugin.html";
   static public final String INTERPRETER_PING = "PING";


   // For Commerce and ECTi
   static public final String DEFAULT_LOCAL_HTTP_SERVER = "http://127.0.0.1";
   static public final String DICOM_UID_ROOT = "1.2.840";
   static public final String AUTOCYT_UID_ROOT = "113837";

   static public final String HTML_STATE_OK    = "OK";
   static public final String HTML_STATE_ERROR = "ERROR";
   static public final String FTP_STUDY_COMPLETE = "STUDY_COMPLETE.TRIGGER";
   /**
    * As a String.split argument this dot is a regular expression that matches any character, so it
    * must be quoted when splitting a UID.
    */
   static public final String UID_DELIMITER = ".";

   static public final String ARCHIVE_AETITLE = "ARCHIVE";   // ref to AetTab in dicom.ini
   static public final String ARCHIVE_AETITLE_COMPRESSED = "ARCHIVEC";   // ref to AetTab in dicom.ini
   static public final String ARCHIVE_AETITLE_UNCOMPRESSED = "ARCHIVEU";   // ref to AetTab in dicom.ini

   /**
    * The static block below adds 21 states, matching the initial capacity; the list is raw-typed
    * and holds Strings, and since it is not final or unmodifiable, its contents can change at run
    * time.
    */
   static public ArrayList SQL_CONNECTION_ERROR_STATES = new ArrayList(21);  
   static {
      // individual SQL states that indicate a connection error
      SQL_CONNECTION_ERROR_STATES.add("40003");
      SQL_CONNECTION_ERROR_STATES.add("01S00");
      SQL_CONNECTION_ERROR_STATES.add("08001");
      SQL_CONNECTION_ERROR_STATES.add("08002");
      SQL_CONNECTION_ERROR_STATES.add("08003");
      SQL_CONNECTION_ERROR_STATES.add("08004");
      SQL_CONNECTION_ERROR_STATES.add("08007");
      SQL_CONNECTION_ERROR_STATES.add("08S01");
      SQL_CONNECTION_ERROR_STATES.add("HY014");
      SQL_CONNECTION_ERROR_STATES.add("HY110");
      SQL_CONNECTION_ERROR_STATES.add("HYT00");
      SQL_CONNECTION_ERROR_STATES.add("HYT01");
      SQL_CONNECTION_ERROR_STATES.add("IM002");
      SQL_CONNECTION_ERROR_STATES.add("IM003");
      SQL_CONNECTION_ERROR_STATES.add("IM004");
      SQL_CONNECTION_ERROR_STATES.add("IM005");
      SQL_CONNECTION_ERROR_STATES.add("IM007");
      SQL_CONNECTION_ERROR_STATES.add("IM010");
      SQL_CONNECTION_ERROR_STATES.add("IM011");
      SQL_CONNECTION_ERROR_STATES.add("IM012");
      SQL_CONNECTION_ERROR_STATES.add("IM014");
   }

   /**
    * With no arguments, args[0] throws ArrayIndexOutOfBoundsException. contains compares with
    * String equals, so case matters: 08s01 is reported as not an error state, while 08S01 is
    * reported as one.
    */
   public static void main(String args[]){
      String state = args[0];
      if (SQL_CONNECTION_ERROR_STATES.contains(state)){
         System.out.println(" Is an error state");
      } else {
         System.out.println(" Is NOT an error state");
      }
   }  


}
