package com.torvodor.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This is a logic class for DICOM instances. The use of this utility is to find
 * if a particular SOP Class UID is an image or not. Currently, this supports
 * non-image SOP Class UID's:
 *
 *  1.2.840.10008.5.1.4.1.1.9.1.1 12 Lead ECG Waveform Storage
 *  1.2.840.10008.5.1.4.1.1.9.1.2 General ECG Waveform Storage
 *  1.2.840.10008.5.1.4.1.1.9.1.3 Ambulatory ECG Waveform Storage
 *  1.2.840.10008.5.1.4.1.1.9.2.1 Hemodynamic Waveform Storage
 *  1.2.840.10008.5.1.4.1.1.9.3.1 Cardiac Electrophysiology Waveform Storage
 *  1.2.840.10008.5.1.4.1.1.9.4.1 Basic Voice Audio Storage
 *  1.2.840.10008.5.1.4.1.1.11.1 Grayscale Softcopy Presentation State Storage
 *  1.2.840.10008.5.1.4.1.1.11.2 Color Softcopy Presentation State Storage
 *  1.2.840.10008.5.1.4.1.1.11.3 Pseudocolor Softcopy Presentation State Storage
 *  1.2.840.10008.5.1.4.1.1.11.4 Blending Softcopy Presentation State Storage
 *  1.2.840.10008.5.1.4.1.1.11.5 XA/XRF Grayscale Softcopy Presentation State Storage
 *  1.2.840.10008.5.1.4.1.1.88.59 Key Object Selection
 *  1.2.840.10008.5.1.4.1.1.88.11 Basic Text SR
 *  1.2.840.10008.5.1.4.1.1.88.22 Enhanced SR
 *  1.2.840.10008.5.1.4.1.1.88.33 Comprehensive SR
 *  1.2.840.10008.5.1.4.1.1.88.40 Procedure Log
 *  1.2.840.10008.5.1.4.1.1.88.50 Mammography CAD SR
 *  1.2.840.10008.5.1.4.1.1.88.65 Chest CAD SR
 *  1.2.840.10008.5.1.4.1.1.88.67 X-Ray Radiation Dose SR
 *  1.2.840.10008.5.1.4.1.1.104.1 Encapsulated PDF Storage
 *  1.2.840.10008.5.1.4.1.1.66 Raw Data Storage
 *  1.2.840.10008.5.1.4.1.1.66.1 Spatial Registration Storage
 *  1.2.840.10008.5.1.4.1.1.66.2 Spatial Fiducials Storage
 *  1.2.840.10008.5.1.4.1.1.66.3 Deformable Spatial Registration Storage
 *  1.2.840.10008.5.1.4.1.1.77.1.5.3 Stereometric Relationship Storage
 *  1.2.840.10008.5.1.4.1.1.481.3 RT Structure Set Storage
 *  1.2.840.10008.5.1.4.1.1.481.4 RT Beams Treatment Record Storage
 *  1.2.840.10008.5.1.4.1.1.481.5 RT PLan Storage
 *  1.2.840.10008.5.1.4.1.1.481.6 RT Brachy Treatment Record Storage
 *  1.2.840.10008.5.1.4.1.1.481.7 RT Treatment Summary Record Storage
 *  1.2.840.10008.5.1.4.1.1.481.8 RT Ion Plan Storage
 *  1.2.840.10008.5.1.4.1.1.481.9 RT Ion Beams Treatment Record Storage
 *  1.2.840.10008.5.1.4.1.1.67 Real World Value Mapping Storage
 *
 */

public class DICOMInstanceClassifier
{
  /**
   * Lookup is exact, case-sensitive string equality, so a UID with trailing padding or whitespace
   * is not matched; callers must strip it first. Capacity 48 has a 0.75 load threshold of 36,
   * above the 33 entries, so the set never rehashes while filling.
   */
  private static final HashSet<String> itsNonImageSOPClassUIDs = new HashSet<String>(48);

  static
  {
    //Fill out a static list of all NON-image SOP Classes
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.9.1.1");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.9.1.2");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.9.1.3");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.9.2.1");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.9.3.1");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.9.4.1");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.11.1");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.11.2");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.11.3");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.11.4");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.11.5");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.88.59");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.88.11");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.88.22");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.88.33");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.88.50");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.88.65");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.88.67");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.88.40");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.104.1");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.66");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.66.1");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.66.2");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.66.3");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.77.1.5.3");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.481.3");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.481.4");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.481.5");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.481.6");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.481.7");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.481.8");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.481.9");
    itsNonImageSOPClassUIDs.add("1.2.840.10008.5.1.4.1.1.67");
  }

  /**
   * Codes are matched exactly, so only upper-case values such as "SR" are found. Capacity 32 has a
   * threshold of 24, above the 15 entries.
   */
  static final HashSet<String> itsNonImageModalities = new HashSet<String>(32);
  static
  {
    itsNonImageModalities.add("AU");    // Audio
    itsNonImageModalities.add("ECG");   // Electrocardiography
    itsNonImageModalities.add("EPS");   // Cardiac Electrophysiology
    itsNonImageModalities.add("FID");   // Fiducials
    itsNonImageModalities.add("HD");    // Hemodynamic Waveform
    itsNonImageModalities.add("KO");    // Key Object - Tagged objects
    itsNonImageModalities.add("PR");    // Presentation State
    itsNonImageModalities.add("REG");   // Registration - Fusion results
    itsNonImageModalities.add("RTPLAN"); // RT Plan
    itsNonImageModalities.add("RTRECORD"); // RT Record (Brachy, and Dosing)
    itsNonImageModalities.add("RTSTRUCT"); // Structure Set
    itsNonImageModalities.add("RWV");     // Real World Value Mapping
    itsNonImageModalities.add("SMR");     // Stereometric Relationship
    itsNonImageModalities.add("SR");      // Structured Report
    itsNonImageModalities.add("DOC");     // Document
  }

  /**
   * Static initializers run in textual order, so this must stay below the block that fills
   * itsNonImageModalities. Placed above the field, the loop meets null and class loading fails.
   * Placed between the field and its block, the clause comes out empty.
   */
  final static String itsNonImageModalitiesDBListClause =
                                      DICOMInstanceClassifier.staticGetModalityDBListClause();

  /**
   * Covers only some of the UIDs in itsNonImageSOPClassUIDs, so a UID can be a non-image instance
   * yet have no mapped modality.
   */
  static final Map<String, String> itsNonImageModalityMapper = new HashMap<String, String>(32);
  static
  {
    itsNonImageModalityMapper.put("1.2.840.10008.5.1.4.1.1.9.4.1", "AU");    // Basic Voice Audio Storage
    itsNonImageModalityMapper.put("1.2.840.10008.5.1.4.1.1.88.59", "KO");   // Key Object Selection
    itsNonImageModalityMapper.put("1.2.840.10008.5.1.4.1.1.88.11", "SR");    //  Basic Text SR
    itsNonImageModalityMapper.put("1.2.840.10008.5.1.4.1.1.104.1", "DOC");    // Encapsulated PDF Storage
    itsNonImageModalityMapper.put("1.2.840.10008.5.1.4.1.1.11.1", "PR");    // Grayscale Softcopy Presentation State Storage
    itsNonImageModalityMapper.put("1.2.840.10008.5.1.4.1.1.11.2", "PR");    // Color Softcopy Presentation State Storage
    itsNonImageModalityMapper.put("1.2.840.10008.5.1.4.1.1.11.3", "PR");    // Pseudocolor Softcopy Presentation State Storage
    itsNonImageModalityMapper.put("1.2.840.10008.5.1.4.1.1.11.4", "PR");    // Blending Softcopy Presentation State Storage
    itsNonImageModalityMapper.put("1.2.840.10008.5.1.4.1.1.11.5", "PR");    // XA/XRF Grayscale Softcopy Presentation State Storage
  }


  /**
   * Checks the SOP Class UID for a given instance to determine if it is an image
   *
   * @param theSOPClassUID a String UID uniquely identifying the format of the DICOM instance
   * @return a boolean flag for whether the SOP Class UID matches a known non-image class
   */
  public static boolean isNonImageInstance(String theSOPClassUID)
  {
    // A null UID simply returns false.
    return itsNonImageSOPClassUIDs.contains(theSOPClassUID);
  }


  public static boolean isNonImageModality(String theModality)
  {
    return itsNonImageModalities.contains(theModality);
  }

  /**
   * Built once when the class loads, so later changes to itsNonImageModalities are not reflected
   * here.
   */
  public static String getNonImageModalitiesDBListClause()
  {
    return itsNonImageModalitiesDBListClause;
  }


  /**
   * Builds a quoted, comma-separated list such as 'AU','ECG','SR' for a list clause. The order
   * follows HashSet iteration, not the order the codes were added. An empty set gives an empty
   * string.
   */
  private static final String staticGetModalityDBListClause()
  {
    StringBuilder aString = new StringBuilder();
    // Leaves out the separator before the first entry so the list has no leading comma.
    boolean aFirst = true;
    for (String aModality : DICOMInstanceClassifier.itsNonImageModalities)
    {
      if (!aFirst)
      {
        aString.append(",");
      }
      aFirst = false;
      aString.append("'");
      aString.append(aModality);
      aString.append("'");
    }
    return aString.toString();
  }

  /**
   * Get the modality from the SopClass UID.
   * There are many SopClass UID's that map to each modality, but we only need to take
   * into account the ones that don't have a modality already.
   * So currently, we're concerned with the "non-image" modalities
   * 
   * @param theSOPClassUID
   * @return null if no matching classuid, otherwise it's modality
   */
  public static String getModalityFromSopClassUID(String theSOPClassUID)
  {
    if (StringUtils.isNullOrEmpty(theSOPClassUID)) 
    {
      return null;
    }
    // Returns null for any UID not in the mapper, including image classes.
    return itsNonImageModalityMapper.get(theSOPClassUID);
  }

}
