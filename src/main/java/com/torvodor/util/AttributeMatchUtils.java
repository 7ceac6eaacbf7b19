/*
 * Decides whether two studies belong to the same patient under the configured prior-selection
 * criterion, returning the names of required attributes that differ. isStudyFromSamePatient
 * fetches the criterion on each call and compares identifier, issuer, name, birth date and sex in
 * that order through the per-attribute match methods. It records a mismatch only when
 * getCriteriaListByAttribute lists the criterion for that attribute. Name and sex comparisons read
 * preferences on every call, so their outcome can change between calls without any state held
 * here.
 */
package com.torvodor.util;

import com.torvodor.preferences.PreferenceManager;
import com.zennerel.util.PriorsSelection;
import com.zennerel.workflow.LoadExamUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AttributeMatchUtils {
    /**
     * These five strings are both the keys passed to getCriteriaListByAttribute and the entries
     * put in the returned mismatch list, so renaming one changes what callers receive.
     */
    public static final String PATIENTID_ATTR_NAME = "MRN";
    public static final String PTIDISSUER_ATTR_NAME = "IPID";
    public static final String PATIENTNAME_ATTR_NAME = "Patient Name";
    public static final String PATIENTDOB_ATTR_NAME = "Date of Birth";
    public static final String PATIENTSEX_ATTR_NAME = "Sex";
    
    
    /**
     * Both names are parsed with DICOMPersonNameFormat, and only the single-byte form of the first
     * parsed entry is compared; an exception is thrown if either side yields no such entry. When
     * ignoreFirstName is set it wins over ignoreMiddleNameInitial, and only family names are
     * compared, case-insensitively. When only ignoreMiddleNameInitial is set, given and family
     * names must both match and other name components are not compared. With neither set, the
     * whole parsed names are compared case-insensitively.
     */
    public static boolean doPatientNamesMatch(String rawPatientName1, String rawPatientName2) throws Exception {
	Boolean ignoreFirst = PreferenceManager.getInstance().getPreferenceAsBoolean("ignoreFirstName", false);
	Boolean ignoreMiddlePrefixSuffix = PreferenceManager.getInstance().getPreferenceAsBoolean("ignoreMiddleNameInitial", false);
	boolean spaceCommaSeparator = PreferenceManager.getInstance().getSitePreferenceAsBoolean("allowSpaceOrCommaAsSeparator", false);
	DICOMPersonNameFormat dPNFormat = DICOMPersonNameFormat.getInstance();
	
	List<DICOMPersonName> dicomPersonNames1 = dPNFormat.parseObject(rawPatientName1, null, spaceCommaSeparator);
	List<DICOMPersonName> dicomPersonNames2 = dPNFormat.parseObject(rawPatientName2, null, spaceCommaSeparator);
	
	PersonName parsedPatientName1 = null;
	PersonName parsedPatientName2 = null;
	
	if (dicomPersonNames1 != null && !dicomPersonNames1.isEmpty() && dicomPersonNames1.get(0) != null) {
	    parsedPatientName1 = dicomPersonNames1.get(0).getSingleByte();
	}
	if (dicomPersonNames2 != null && !dicomPersonNames2.isEmpty() && dicomPersonNames2.get(0) != null) {
	    parsedPatientName2 = dicomPersonNames2.get(0).getSingleByte();
	}
	
	if (parsedPatientName1 == null || parsedPatientName2 == null) {
	    throw new Exception("Parsing of patient names failed.");
	}
	
	if (ignoreFirst || ignoreMiddlePrefixSuffix) {
	    String givenName1 = parsedPatientName1.getGivenName();
	    // Missing components become empty strings so equalsIgnoreCase never sees null, and two
	    // names that both lack a family name count as equal on that part.
	    if (givenName1 == null) givenName1 = "";
	    String familyName1 = parsedPatientName1.getFamilyName();
	    if (familyName1 == null) familyName1 = "";
	    
	    String givenName2 = parsedPatientName2.getGivenName();
	    if (givenName2 == null) givenName2 = "";
	    String familyName2 = parsedPatientName2.getFamilyName();
	    if (familyName2 == null) familyName2 = "";
	    
	    if (ignoreFirst) {
		if (familyName1.equalsIgnoreCase(familyName2)) {
		    return true;
		} else {
		    return false;
		}
	    } else if (ignoreMiddlePrefixSuffix) {
		if (givenName1.equalsIgnoreCase(givenName2)
			&& familyName1.equalsIgnoreCase(familyName2)) {	
		    return true;
		} else {
		    return false;
		}
	    }
	} else {
	    if (!parsedPatientName1.equalsIgnoreCase(parsedPatientName2)) {
		return false;
	    } else {
		return true;
	    }
	}
	
	return false;
    }
    
    /**
     * A missing birth date on either side counts as a match, so only two known, unequal dates make
     * this false.
     */
    public static boolean doPatientDOBValuesMatch(Date birthDate1, Date birthDate2) {	
	if (birthDate1 == null || birthDate2 == null || birthDate1.equals(birthDate2))  {
	    return true;
	} else {
	    return false;
	}
    }
    
    /**
     * Null on either side matches, as does case-insensitive equality. With the sexOMatchesEither
     * preference, "O" also matches "F" or "M" in either order, so "o" against "M" is true, while
     * "F" against "M" is false either way.
     */
    public static boolean doPatientSexValuesMatch(String sex1, String sex2) {
	if (sex1 == null || sex2 == null || sex1.equalsIgnoreCase(sex2))  {
	    return true;
	} else {
	    Boolean sexOMatchesEither = PreferenceManager.getInstance().getPreferenceAsBoolean("sexOMatchesEither", false);
	    
	    if (sexOMatchesEither) {
		if (sex1.equalsIgnoreCase("O") && (sex2.equalsIgnoreCase("F") || sex2.equalsIgnoreCase("M"))) {
		    return true;
		} else if (sex2.equalsIgnoreCase("O") && (sex1.equalsIgnoreCase("F") || sex1.equalsIgnoreCase("M"))) {
		    return true;
		}
	    }
	    
	    return false;
	}
    }
    
    /**
     * Unlike birth date and sex, a null identifier never matches, and the comparison is
     * case-sensitive; the issuer check below follows the same rule.
     */
    public static boolean doMRNValuesMatch(String patientID1, String patientID2) {
	if (patientID1 != null && patientID2 != null && patientID1.equals(patientID2))  {
	    return true;
	} else {
	    return false;
	}
    }
    
    public static boolean doIPIDValuesMatch(String ptIDIssuer1, String ptIDIssuer2) {
	if (ptIDIssuer1 != null && ptIDIssuer2 != null && ptIDIssuer1.equals(ptIDIssuer2))  {
	    return true;
	} else {
	    return false;
	}
    }
    
    /**
     * The criterion decides how far the comparison goes, and each step returns once every
     * attribute that criterion uses has been checked. An empty list means the studies are taken as
     * the same patient. Name parsing can throw, but only for criteria that get past the issuer
     * step.
     */
    public static LinkedList<String> isStudyFromSamePatient(String patientID1, String patientID2, String ptIDIssuer1, String ptIDIssuer2, String patientName1, String patientName2, Date dob1, Date dob2, String sex1, String sex2) throws Exception {
	
            PriorsSelection priorSelection = LoadExamUtils.getPriorSelectionCriteria();
            
            // used to track if there's a mismatch between what is supposed to match
            // and what actually matches
            LinkedList<String> mismatches = new LinkedList<String>();
	
	// Under MRN_ONLY a differing identifier is recorded; under NAME_AND_DOB_AND_SEX it is not,
	// because that criterion is absent from the identifier's list.
	boolean patientIDMatch = doMRNValuesMatch(patientID1, patientID2);
	
	if (!patientIDMatch) {
	    for (PriorsSelection currentCriterium : getCriteriaListByAttribute(PATIENTID_ATTR_NAME)) {
		if (priorSelection.equals(currentCriterium))
		{
		    mismatches.add(PATIENTID_ATTR_NAME);
		    break;
		}
	    }
	}
	
	if (priorSelection == PriorsSelection.MRN_ONLY) {
	    return mismatches;
	}
	
	boolean ptIDIssuerMatch = doIPIDValuesMatch(ptIDIssuer1, ptIDIssuer2);
	
	if (!ptIDIssuerMatch) {
	    for (PriorsSelection currentCriterium : getCriteriaListByAttribute(PTIDISSUER_ATTR_NAME)) {
		if (priorSelection.equals(currentCriterium))
		{
		    mismatches.add(PTIDISSUER_ATTR_NAME);
		    break;
		}
	    }
	}
	
	// bail if the MRN and IPID must match
	if (priorSelection == PriorsSelection.IPID_AND_MRN) {
	    return mismatches;
	}
	
	boolean patientNameMatch = doPatientNamesMatch(patientName1, patientName2);
	
	if (!patientNameMatch) {
	    for (PriorsSelection currentCriterium : getCriteriaListByAttribute(PATIENTNAME_ATTR_NAME)) {
		if (priorSelection.equals(currentCriterium))
		{
		    mismatches.add(PATIENTNAME_ATTR_NAME);
		    break;
		}
	    }
	}
	
	// bail if the MRN and name must match
	if (priorSelection == PriorsSelection.MRN_AND_NAME || priorSelection == PriorsSelection.IPID_AND_MRN_AND_NAME) {
	    return mismatches;
	}
	
	// Birth date and sex are both compared before any return, so under NAME_AND_DOB_AND_SEX the
	// list can hold name, date and sex together.
	boolean patientDOBMatch = doPatientDOBValuesMatch(dob1, dob2);
	
	if (!patientDOBMatch) {
	    for (PriorsSelection currentCriterium : getCriteriaListByAttribute(PATIENTDOB_ATTR_NAME)) {
		if (priorSelection.equals(currentCriterium))
		{
		    mismatches.add(PATIENTDOB_ATTR_NAME);
		    break;
		}
	    }
	}
	
	boolean patientSexMatch = doPatientSexValuesMatch(sex1, sex2);
	
	if (!patientSexMatch) {
	    for (PriorsSelection currentCriterium : getCriteriaListByAttribute(PATIENTSEX_ATTR_NAME)) {
		if (priorSelection.equals(currentCriterium))
		{
		    mismatches.add(PATIENTSEX_ATTR_NAME);
		    break;
		}
	    }
	}
	
	// bail if the patient name and dob and sex must match
	if (priorSelection == PriorsSelection.NAME_AND_DOB_AND_SEX) {
	    return mismatches;
	}
	
	// The two either-or criteria return the recorded mismatches only when neither alternative
	// holds in full. Example: under MRN_OR_NAME_AND_DOB_AND_SEX a differing MRN is recorded, but
	// if name, birth date and sex all match, patientNameDOBSexMatch is true, the condition fails
	// and the empty list below is returned.
	boolean patientNameDOBSexMatch = patientNameMatch && patientDOBMatch && patientSexMatch;
	boolean patientIDAndNameMatch = patientIDMatch && patientNameMatch;
	
	if (priorSelection == PriorsSelection.MRN_OR_NAME_AND_DOB_AND_SEX && (!patientIDMatch && !patientNameDOBSexMatch)) {
	    return mismatches;
	} else if (priorSelection == PriorsSelection.MRN_AND_NAME_OR_NAME_AND_DOB_AND_SEX && (!patientIDAndNameMatch && !patientNameDOBSexMatch)) {
	    return mismatches;
	}
	
	// Reached when an either-or criterion is satisfied or when no early return applies; a
	// criterion listed for no attribute always ends here with an empty list.
	return new LinkedList<String>();
    }
    
    /**
     * Maps an attribute name to the criteria that require it. A fresh list is built on each call,
     * and an unknown name yields an empty list, so nothing is ever recorded for it. Birth date and
     * sex map to the same three criteria.
     */
    private static List<PriorsSelection> getCriteriaListByAttribute(String attribute)
    {
	List<PriorsSelection> result = new ArrayList<PriorsSelection>();
	
	if (attribute.equals(PATIENTID_ATTR_NAME))
	{
	    result.add(PriorsSelection.MRN_ONLY);
	    result.add(PriorsSelection.IPID_AND_MRN);
	    result.add(PriorsSelection.MRN_AND_NAME);
	    result.add(PriorsSelection.IPID_AND_MRN_AND_NAME);
	    result.add(PriorsSelection.MRN_OR_NAME_AND_DOB_AND_SEX);
	    result.add(PriorsSelection.MRN_AND_NAME_OR_NAME_AND_DOB_AND_SEX);
	    
	    return result;
	}
	
	if (attribute.equals(PTIDISSUER_ATTR_NAME)) 
	{
	    result.add(PriorsSelection.IPID_AND_MRN);
	    result.add(PriorsSelection.IPID_AND_MRN_AND_NAME);
	    
	    return result;
	}
	
	if (attribute.equals(PATIENTNAME_ATTR_NAME))
	{
	    result.add(PriorsSelection.MRN_AND_NAME);
	    result.add(PriorsSelection.IPID_AND_MRN_AND_NAME);
	    result.add(PriorsSelection.MRN_OR_NAME_AND_DOB_AND_SEX);
	    result.add(PriorsSelection.MRN_AND_NAME_OR_NAME_AND_DOB_AND_SEX);
	    result.add(PriorsSelection.NAME_AND_DOB_AND_SEX);
	    
	    return result;
	}
	
	if (attribute.equals(PATIENTDOB_ATTR_NAME))
	{
	    result.add(PriorsSelection.MRN_OR_NAME_AND_DOB_AND_SEX);
	    result.add(PriorsSelection.MRN_AND_NAME_OR_NAME_AND_DOB_AND_SEX);
	    result.add(PriorsSelection.NAME_AND_DOB_AND_SEX);
	    
	    return result;
	}
	
	if (attribute.equals(PATIENTSEX_ATTR_NAME))
	{
	    result.add(PriorsSelection.MRN_OR_NAME_AND_DOB_AND_SEX);
	    result.add(PriorsSelection.MRN_AND_NAME_OR_NAME_AND_DOB_AND_SEX);
	    result.add(PriorsSelection.NAME_AND_DOB_AND_SEX);
	    
	    return result;
	}
	
	return result;
    }
}
