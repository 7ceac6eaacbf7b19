/*
 * Loads the RIS lookup lists (order statuses, specialties, patient classes, locations, patient id
 * issuers and order priorities) from a web service client and translates between server codes and
 * viewer display names. One shared instance holds the lists, and init must run before the status
 * and specialty methods, which iterate their lists with no null check. Each lookup scans its list
 * in server order and the first match wins. Misses fall back to the UNKNOWN or NONE strings,
 * though some location and priority lookups return null instead. Status and specialty matching is
 * case-sensitive, except in getHL7OrderStatusDisplayNameFromConfiguration, while patient class,
 * location and priority matching ignores case.
 */
package com.torvodor.viewer.risintegration;

import com.torvodor.util.StringUtils;
import com.torvodor.util.URLInfo;
import com.torvodor.viewer.remote.client.Location;
import com.torvodor.viewer.remote.client.PatientClassD;
import com.torvodor.viewer.remote.client.PtIDIssuer;
import com.torvodor.viewer.remote.client.RISIntegrationServiceClient;
import com.torvodor.viewer.remote.client.RadiantStatus;
import com.torvodor.viewer.remote.client.Specialty;
import com.torvodor.viewer.remote.client.WfPriorityD;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Utility class that helps in converting server strings to display names to be used in the viewer.
 *   
 */
public class RISIntegrationManager
{
  private static final Logger itsLogger = Logger.getLogger(RISIntegrationManager.class);
  /**
   * Created when the class loads and returned by getInstance, so every caller shares the lists
   * loaded by the last init call.
   */
  private static final RISIntegrationManager itsConfigurationManager = new RISIntegrationManager();

  /**
   * UNKNOWN generally means input was given but nothing matched; NONE is returned for empty input,
   * for input equal to "None" in any case, or for no loaded data, depending on the method.
   */
  public static final String UNKNOWN = "Unknown";
  public static final String NONE = "None";

  /** List of all HL7 orders status in the system. */
  private List<RadiantStatus> itsAllHL7OrderStatus;

  /** List of all reading pools in the system. */
  private List<Specialty> itsAllSpecialty;

  /** List of all Patient class in the system. */
  private List<PatientClassD> itsPatientClassList;

  /** List of all patient locations in the system. */
  private List<Location> itsLocationList;

  /** List of all patient id issuers in the system. */
  private List<PtIDIssuer> itsPtIDIssuerList;

  /** List of all OrderPriorities in the system. */
  private List<WfPriorityD> itsOrderPriorityList;

  public static RISIntegrationManager getInstance()
  {
    return itsConfigurationManager;
  }

  /**
   * Parses the input and rebuilds the URL from only its protocol, host and port, passing null as
   * the remaining argument, then makes sure it ends in a slash before asking the cache for a
   * client.
   */
  public void init(String theServerURL)
  {
    URLInfo aServerURLInfo = null;

    String aServerURL = theServerURL;
    String aServerName = null;
    try
    {
      aServerURLInfo = new URLInfo(theServerURL);
      aServerName = aServerURLInfo.getHost();
      aServerURL = new URLInfo(aServerURLInfo.getProtocol(), aServerName, aServerURLInfo.getPort(), null).toString();
      if (!aServerURL.endsWith("/"))
      {
        aServerURL = aServerURL + "/";
      }

      // The client is looked up with the normalized aServerURL built above.
      RISIntegrationServiceClient aClient = WebServiceClientCache.getInstance().getRISIntegrationServiceClient(aServerURL);
      // The lists are replaced one at a time, so a failure partway leaves the earlier lists new
      // and the later ones as they were, which is null on the first call, except that the order
      // status and specialty lists are then left empty. Most methods below iterate these lists.
      itsAllHL7OrderStatus = aClient.getAllHL7OrderStatus();
      itsAllSpecialty = aClient.getAllHL7ReadingPool();
      itsPatientClassList = aClient.getPatientClasses();
      itsLocationList = aClient.getLocation();
      itsPtIDIssuerList = aClient.getPtIDIssuers();
      itsOrderPriorityList = aClient.getAllHL7OrderPriority();
    }
    catch (Exception anException)
    {
      // The exception is logged and not rethrown, so callers cannot tell that init failed; the
      // patient class, location, issuer and priority lists may stay null, which is why their
      // methods check for null.
      itsLogger.error("RISIntegrationManager Failed to Initialize.", anException);
      if (itsAllHL7OrderStatus == null)
      {
        itsAllHL7OrderStatus = Collections.emptyList();
      }
      if (itsAllSpecialty == null)
      {
        itsAllSpecialty = Collections.emptyList();
      }
    }
  }

  /**
   * Returns the stored field itself, which is null before init has run.
   */
  public List<RadiantStatus> getAllHL7OrderStatus()
  {
    return itsAllHL7OrderStatus;
  }

  /**
   * Keeps server order without sorting, unlike the patient class, location, issuer and priority
   * value methods.
   */
  public Vector<String> getAllSpecialtyDisplayName()
  {
    Vector<String> aDisplayName = new Vector<String>();
    for (Specialty aSpecialty : itsAllSpecialty)
    {
      aDisplayName.add(aSpecialty.getDisplayName());
    }

    return aDisplayName;
  }

  public Vector<String> getAllHL7OrderStatusDisplayName()
  {
    Vector<String> aDisplayName = new Vector<String>();
    for (RadiantStatus aRadiantStatus : itsAllHL7OrderStatus)
    {
      aDisplayName.add(aRadiantStatus.getDisplayName());
    }

    return aDisplayName;
  }
  /**
   * Builds parallel arrays of status codes and display names and hands them to getDisplayName, so
   * a stored code may be a numeric range; for example, input "5" against a stored code "1-10"
   * returns that entry's display name. Empty or null input gives NONE.
   */
  public String getHL7OrderStatusDisplayNameFromCode(String theCode)
  {
    if (!StringUtils.isNullOrEmpty(theCode))
    {
      String aStatusName = UNKNOWN;

      String[] aNumberValues = new String[itsAllHL7OrderStatus.size()];
      String[] aDisplayNames = new String[itsAllHL7OrderStatus.size()];
      int anIndex = 0;
      for (RadiantStatus aRadiantStatus : itsAllHL7OrderStatus)
      {
        aNumberValues[anIndex] = aRadiantStatus.getRadiantStatusCode();
        aDisplayNames[anIndex] = aRadiantStatus.getDisplayName();
        anIndex++;
      }
      aStatusName = getDisplayName(theCode, aNumberValues, aDisplayNames);

      return aStatusName;
    }
    else
    {
      return NONE;
    }

  }

  /**
   * Compares the code exactly, with case, against each specialty code; "None" in any case is
   * treated like an empty code.
   */
  public String getSpecialtyDisplayNameFromCode(String theCode)
  {
    if (StringUtils.isNullOrEmpty(theCode) || NONE.equalsIgnoreCase(theCode))
    {
      return NONE;
    }

    String aSpecialtyName = UNKNOWN;
    for (Specialty aSpecialty : itsAllSpecialty)
    {
      if (theCode.equals(aSpecialty.getSpecialtyCode()))
      {
        aSpecialtyName = aSpecialty.getDisplayName();
        break;
      }
    }

    return aSpecialtyName;
  }

  /**
   * Null or empty input gives UNKNOWN here, while the code-to-name direction returns NONE for the
   * same input.
   */
  public String getSpecialtyCodeFromDisplayName(String theDisplayName)
  {
    if (NONE.equalsIgnoreCase(theDisplayName))
    {
      return NONE;
    }

    String aSpecialtyCode = UNKNOWN;
    if (StringUtils.isNullOrEmpty(theDisplayName))
    {
      return aSpecialtyCode;
    }

    for (Specialty aSpecialty : itsAllSpecialty)
    {
      if (theDisplayName.equals(aSpecialty.getDisplayName()))
      {
        aSpecialtyCode = aSpecialty.getSpecialtyCode();
        break;
      }
    }
    return aSpecialtyCode;
  }

  /**
   * Returns the stored status code string as is, so it may be a range such as "1-10" rather than a
   * single value.
   */
  public String getHL7OrderStatusCodeFromDisplayName(String theStatusName)
  {
    if (NONE.equalsIgnoreCase(theStatusName))
    {
      return NONE;
    }

    String aCode = UNKNOWN;
    if (StringUtils.isNullOrEmpty(theStatusName))
    {
      return aCode;
    }

    for (RadiantStatus aRadiantStatus : itsAllHL7OrderStatus)
    {
      if (theStatusName.equals(aRadiantStatus.getDisplayName()))
      {
        aCode = aRadiantStatus.getRadiantStatusCode();
        break;
      }
    }
    return aCode;
  }

  /**
   * Returns NONE, not UNKNOWN, when the code is empty or no classes are loaded; UNKNOWN only when
   * classes exist and none matches ignoring case.
   */
  public String getPatientClassNameFromCode(String theCode)
  {
    String aPatientClassDisplayName = NONE;
    
    if (NONE.equalsIgnoreCase(theCode))
    {
      return aPatientClassDisplayName;
    }
    
    if (StringUtils.isNullOrEmpty(theCode) || itsPatientClassList == null || itsPatientClassList.isEmpty())
    {
      return aPatientClassDisplayName;
    }
    
    aPatientClassDisplayName = UNKNOWN;

    for (PatientClassD aPatientClass : itsPatientClassList)
    {
      if (theCode.equalsIgnoreCase(aPatientClass.getPatientClass()))
      {
        aPatientClassDisplayName = aPatientClass.getPatientClassName();;
        break;
      }
    }
    return aPatientClassDisplayName;
  }
  
  /**
   * An empty name is still searched and matches only a class whose name is empty.
   */
  public String getPatientClassCodeFromName(String thePatientClassName)
  {
    if (NONE.equalsIgnoreCase(thePatientClassName))
    {
      return NONE;
    }

    String aCode = UNKNOWN;

    if (itsPatientClassList == null || itsPatientClassList.isEmpty())
    {
      return aCode;
    }
    
    if (thePatientClassName == null)
    {
      return aCode;
    }
    
    for (PatientClassD aPatientClass : itsPatientClassList)
    {
      if (thePatientClassName.equalsIgnoreCase(aPatientClass.getPatientClassName()))
      {
        aCode = aPatientClass.getPatientClass();
        break;
      }
    }
    return aCode;
  }
  
  /**
   * Returns null rather than an empty vector when no classes are loaded; names are sorted in
   * natural String order.
   */
  public Vector<String> getPatientClassValues()
  {
    //If no PatientClass data, then return null
    if (itsPatientClassList == null || itsPatientClassList.isEmpty())
    {
      return null;
    }
    
    Vector<String> aPatientClassList = new Vector<String>();
    for (PatientClassD aPatientClass : itsPatientClassList)
    {
      aPatientClassList.add(aPatientClass.getPatientClassName());
    }
    
    Collections.sort(aPatientClassList);
    
    return aPatientClassList;
  }
  
  /**
   * Same contract as getPatientClassValues: null when there is no data, otherwise names sorted in
   * natural order.
   */
  public Vector<String> getPatientLocationValues()
  {
    //If no Location data, then return null        
    if(itsLocationList == null || itsLocationList.isEmpty()) 
    {
      return null;
    }
    
    Vector<String> aLocationList = new Vector<String>();
    for (Location aLocation : itsLocationList)
    {
      aLocationList.add(aLocation.getName());
    }
    
    Collections.sort(aLocationList);
    
    return aLocationList;
  }
  
  /**
   * Unlike the patient class and location methods, an empty vector is returned when there is no
   * issuer data.
   */
  public Vector<String> getPtIDIssuerValues()
  {
	  Vector<String> aPtIDIssuerValues = null;
    if (itsPtIDIssuerList != null && !itsPtIDIssuerList.isEmpty())
    {
    	aPtIDIssuerValues = new Vector<String>(itsPtIDIssuerList.size());
    	for(PtIDIssuer aPtIDIssuer: itsPtIDIssuerList)
    	{
    		aPtIDIssuerValues.add(aPtIDIssuer.getPtIdIssuer());
    	}
    	
    	Collections.sort(aPtIDIssuerValues);
    	
    	return aPtIDIssuerValues;
    }else
    {
    	return new Vector<String>();
    }
  }
  
  /**
   * Method to return the Default IPID, the patient id issuer whose id is 0.
   * 
   * @return default ipid, or an empty string if there is none.
   */
  public String getDefaultIPID ()
  {
	  String result = "";
	  
	  if(itsPtIDIssuerList != null && !itsPtIDIssuerList.isEmpty())
	  {
		  for(PtIDIssuer aPtIDIssuer: itsPtIDIssuerList)
	    	{
	    		if(aPtIDIssuer.getId() == 0)
	    		{
	    			result = aPtIDIssuer.getPtIdIssuer();
	    			break;
	    		}
	    	}
	  }
	  
	  return result;
  }
  
  /**
   * Returns null both when no locations are loaded and when none matches; a non-null name is
   * required once locations exist, since equalsIgnoreCase is called on it. The location id serves
   * as the code.
   */
  public String getPatientLocationCodeFromName(String thePatientLocationName)
  {
    String aCode = null;

    if (itsLocationList == null || itsLocationList.isEmpty())
    {
      return aCode;
    }

    for (Location aLocation : itsLocationList)
    {
      if (thePatientLocationName.equalsIgnoreCase(aLocation.getName()))
      {
        aCode = aLocation.getId();
        break;
      }
    }
    
    return aCode;
  }
  
  /**
   * UNKNOWN covers a null code, no loaded locations and no match alike; an empty code matches only
   * a location whose id is empty.
   */
  public String getPatientLocationNameFromCode(String theCode)
  {
    String aCode = UNKNOWN;
    
    if(theCode == null)
    {
      return aCode;
    }
    
    if(itsLocationList == null || itsLocationList.isEmpty()) 
    {
      return aCode;
    }
    
    for (Location aLocation : itsLocationList)
    {
      if (theCode.equalsIgnoreCase(aLocation.getId()))
      {
        aCode = aLocation.getName();
        break;
      }
    }
    return aCode;
  }
  
  /**
   * Keeps only priorities whose DICOM name and display name are both non-empty, so the result can
   * be an empty vector even though null is returned when no priorities are loaded.
   */
  public Vector<String> getOrderPriorityDisplayname()
  {
    //If no OrderPriority data, then return null
    if (itsOrderPriorityList == null || itsOrderPriorityList.isEmpty())
    {
      return null;
    }
    
    Vector<String> anOrderPriorityList = new Vector<String>();
    for (WfPriorityD anOrderPriority : itsOrderPriorityList)
    {
      if (!StringUtils.isNullOrEmpty(anOrderPriority.getDicomname()) &&
        !StringUtils.isNullOrEmpty(anOrderPriority.getDisplayname()))
      {
        anOrderPriorityList.add(anOrderPriority.getDisplayname());
      }
    }
    
    Collections.sort(anOrderPriorityList);
    
    return anOrderPriorityList;
  }
  
  /**
   * Returns null for a null name, for no data or for no match; only "None" in any case gives NONE.
   */
  public String getOrderPriorityIDFromName(String theName)
  {
    if (NONE.equalsIgnoreCase(theName))
    {
      return NONE;
    }

    String aCode = null;

    if (theName == null || itsOrderPriorityList == null || itsOrderPriorityList.isEmpty())
    {
      return aCode;
    }

    for (WfPriorityD anOrderPriority : itsOrderPriorityList)
    {
      if (theName.equalsIgnoreCase(anOrderPriority.getDisplayname()))
      {
        aCode = anOrderPriority.getPriorityid();
        break;
      }
    }

    return aCode;
  }

  /**
   * NONE covers an empty id, "None" and no loaded priorities; UNKNOWN only when priorities exist
   * and none has a matching id ignoring case.
   */
  public String getOrderPriorityDisplayNameFromID(String theID)
  {
    String aName = NONE;

    if (StringUtils.isNullOrEmpty(theID) || itsOrderPriorityList == null || itsOrderPriorityList.isEmpty() || NONE.equalsIgnoreCase(theID))
    {
      return aName;
    }

    aName = UNKNOWN;

    for (WfPriorityD anOrderPriority : itsOrderPriorityList)
    {
      if (theID.equalsIgnoreCase(anOrderPriority.getPriorityid()))
      {
        aName = anOrderPriority.getDisplayname();
        break;
      }
    }

    return aName;
  }

  /**
   * Walks the entries in order and returns the display name of the first match, or UNKNOWN when
   * the arrays differ in length, the input is null or nothing matches. Null or empty entries are
   * skipped.
   */
  public String getDisplayName(String theInputValue, String[] theRangeIntegerValues, String[] theDisplayNameValues)
  {
    if (theInputValue == null || theRangeIntegerValues.length != theDisplayNameValues.length)
    {
      return UNKNOWN;
    }

    /**
     * Check if the string is a Integer
     */
    boolean isInputValueInteger = isValidNumericValue(theInputValue);

    for (int aCount = 0; aCount < theRangeIntegerValues.length; aCount++)
    {
      String aNewValue = theRangeIntegerValues[aCount];
      if (StringUtils.isNullOrEmpty(aNewValue))
      {
        continue;
      }

      // An entry with a leading dash such as "-5" splits into an empty and a numeric part and
      // never matches as a range; "5-" splits into one part because split drops trailing empty
      // strings, so it acts like "5". Entries with more than one dash are skipped.
      String[] aSplit = aNewValue.split("-");

      //For ranges like "1-10"
      if (aSplit.length == 2)
      {
        String aFirstValue = aSplit[0];
        String aSecondValue = aSplit[1];
        boolean isOneInteger = isValidNumericValue(aFirstValue);
        boolean isTwoInteger = isValidNumericValue(aSecondValue);

        // Inclusive on both ends: with entry "3-7", inputs "3", "05" and "7" match and "8" does
        // not. A digit string too large for int makes Integer.valueOf throw NumberFormatException,
        // which is not caught here.
        if (isOneInteger && isTwoInteger && isInputValueInteger &&
          Integer.valueOf(aFirstValue).intValue() <= Integer.valueOf(theInputValue) &&
          Integer.valueOf(theInputValue) <= Integer.valueOf(aSecondValue))
        {
          return theDisplayNameValues[aCount];
        }
      }
      else if (aSplit.length == 1)//For ranges like "1"
      {
        String aFirstValue = aSplit[0];

        boolean isOneInteger = isValidNumericValue(aFirstValue);
        // Numeric comparison lets "007" match "7"; when either side is not all digits, the exact
        // string comparison below still lets a non-numeric code such as "A" match "A".
        if (isOneInteger && isInputValueInteger &&
          Integer.parseInt(aFirstValue) == Integer.parseInt(theInputValue))
        {
          return theDisplayNameValues[aCount];
        }
        else if (aFirstValue != null && aFirstValue.equals(theInputValue))
        {
          return theDisplayNameValues[aCount];
        }
      }
    }

    return UNKNOWN;
  }

  public boolean isValidNumericValue(String theInputValue)
  {
    if (StringUtils.isNullOrEmpty(theInputValue))
    {
      return false;
    }
    // The pattern must match the whole string, and empty input was rejected above, so at least one
    // digit is needed; signs and decimal points fail, so "-3" and "+3" return false.
    boolean isValidNumber = Pattern.matches("^\\d*$", theInputValue);

    return isValidNumber;
  }

  /**
   * Matches the status code by exact string, ignoring case, with no range handling, and empty
   * input gives UNKNOWN, whereas getHL7OrderStatusDisplayNameFromCode gives NONE.
   */
  public String getHL7OrderStatusDisplayNameFromConfiguration(String theCode)
  {
    if (NONE.equalsIgnoreCase(theCode))
    {
      return NONE;
    }
    String aStatusName =UNKNOWN;
    if (StringUtils.isNullOrEmpty(theCode))
    {
      return aStatusName;
    }

    for (RadiantStatus aRadiantStatus : itsAllHL7OrderStatus)
    {
      if (theCode.equalsIgnoreCase(aRadiantStatus.getRadiantStatusCode()))
      {
        aStatusName = aRadiantStatus.getDisplayName();
        break;
      }
    }
    return aStatusName;

  }
}
