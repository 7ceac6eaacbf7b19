package com.torvodor.dicomdir;

import com.torvodor.viewer.service.ViewerApplication;

import java.util.Collection;
import java.util.HashMap;

/**
 * A grouping of studies represented as a HashMap<String, SelectableStudiesGroup>
 * A grouping of studies indexed by the same PCS
 * Each selectable study is contains its PCS
 * The Key of the HashMap is the PCS
 * Within each PCS is a list of SelectableStudy that refers to SOPs related to the PCS
 * A SelectableStudyList may have multiple PCS
 * <br>
 * The key for SelectableStudyGroupList is the Study Instance UID (if the PCS is not defined) for the PCS, <br>
 * but if the PCS is null then it is the SOPInstanceUID.<br>
 * So, a key with SOPInstanceUID means that the study is not assigned a PCS.<br>
 * To know if a selectable study is assigned a PCS, call isPcsMatch() on its DicomDirStudy.<br>
 * <p>
 * If SOPInstanceUID is used for determining the size of the SelectableStudyList then it is all SOPs, <br>
 * but if using Study Instance UID then all assigned PCSs are included and the SOPs you have to search through each SelectableStudyList for StudyGroup
 */
public class SelectableStudyGroupList
{
	private HashMap<String, SelectableStudyGroup> itsStudyGroupMap;
	private String itsServerRootURL;
	/**
	 * numPCS counts distinct keys without the "-SOP" suffix. numSOP counts every added study whose
	 * key has the suffix, repeats included.
	 */
	private int numSOP = 0;
	private int numPCS = 0;
	private static final String warningMsg = "<html> <b> <FONT COLOR=#FFFF00> <u> Warning: Data from multiple patients will be written to disk </u> </FONT> </b> </html>";
	private static final String warningMayMsg = "<html> <b> <FONT COLOR=#FFFF00> <u> Warning: Data written to disk may be from multiple patients </u> </FONT> </b> </html>";
	
	/**
	 * Constructor
	 */
	public SelectableStudyGroupList()
	{
		itsStudyGroupMap = new HashMap<String, SelectableStudyGroup>();
		numSOP = 0;
		numPCS = 0;
	}
	
	/**
	 * Add a selectable study
	 * @param theSelectableStudy - the study to add
	 */
	public void add( SelectableStudy theSelectableStudy )
	{
		String aKey = theSelectableStudy.getKey();
		SelectableStudyGroup anExportPatient = itsStudyGroupMap.get( aKey );
		if ( anExportPatient == null )
		{
			anExportPatient = new SelectableStudyGroup( theSelectableStudy );
			itsStudyGroupMap.put( aKey, anExportPatient );
			// Example: adding keys "A", "A", "B-SOP", "B-SOP" gives numPCS 1, numSOP 2 and two
			// groups.
			if (aKey.endsWith(SelectableStudy.SOP) )
				numSOP++;
			else
				numPCS++;
		}
		else if (aKey.endsWith(SelectableStudy.SOP) )
			numSOP++;
		
		// Every study, including a new group's representative, goes into the group's list.
		anExportPatient.addSelectableStudy( theSelectableStudy );
	}
	
	/**
	 * Retrieves the appropriate message depending on the number of SOPs and PCSs
	 * @return - the warning message
	 */
	public String getMultiPatientWarningMsg()
	{
		// More than one PCS is a definite mix. One PCS with any SOP study, or several SOP studies,
		// may be a mix. A single PCS or a single SOP study yields "".
		if ( numPCS > 1 )
			return ( warningMsg );
		else if (numSOP > 1 || (numPCS == 1 && numSOP > 0) )
			return ( warningMayMsg );
		return ("");
	}
	
	/**
	 * Returns the HashMap of study group
	 * @return HashMap<String, SelectableStudyGroup> - the study group that makes up this list of one or more studies
	 */
	public HashMap<String, SelectableStudyGroup> getStudyGroupMap()
	{
		return itsStudyGroupMap;
	}
	
	/**
	 * Returns the collection of study group
	 * @return Collection<SelectableStudyGroup> - the study group that makes up this list of one or more studies
	 */
	public Collection<SelectableStudyGroup> values()
	{
		return itsStudyGroupMap.values();
	}
	
	/**
	 * Clears the list resetting values to default
	 */
	public void clear()
	{
		// itsServerRootURL is not reset, so getServerRootURL keeps returning the value cached
		// before clear.
		itsStudyGroupMap.clear();
		numSOP = 0;
		numPCS = 0;
	}
	
	/**
	 * Retrieves the group list size
	 * @return int - the number of groups within the study group
	 */
	public int size()
	{
		return itsStudyGroupMap.size();
	}
	
	/**
	 * Returns the server's root URL
	 * @return the server's root URL
	 */
	public String getServerRootURL() 
	{
		// Computed once. The result is never null afterwards, so an empty result is cached too.
		if ( itsServerRootURL == null )
		{
			itsServerRootURL = getServerURL();
			// A file: URL is replaced by the application's server root.
			if (isFileURL( itsServerRootURL ))  // a local file hence use the web address of server
				itsServerRootURL = ViewerApplication.getServerRootURL();

			// Ensures a trailing slash, e.g. "server" becomes "server/", or "" when nothing is
			// known.
			if ( itsServerRootURL == null )
				itsServerRootURL = "";
			else if ( !itsServerRootURL.endsWith( "/" ) )
				itsServerRootURL = itsServerRootURL + "/";
		}
		
		return itsServerRootURL;
	}

	/**
	 * Scans for the server's URL within the collection of study groups
	 * @return the server's URL if found, else the application's server root URL
	 */
	private String getServerURL()
	{
		String aServerURL = null;
		Collection<SelectableStudyGroup> aSelectableStudyGroupList = values();

		// HashMap order is unspecified, so when groups carry different URLs which one wins is not
		// defined.
		for (SelectableStudyGroup aSelectableStudyGroup : aSelectableStudyGroupList)
		{
			aServerURL = aSelectableStudyGroup.getServerURL();
			if (aServerURL != null)
				break;
		}

		if ( aServerURL == null )
			aServerURL = ViewerApplication.getServerRootURL();
		
		return aServerURL;
	}

	/**
	 * Determines if the string is a file URL
	 * @param theServerURL - the URL of the server
	 * @return true if the URL is a file URL, false otherwise
	 */
	private boolean isFileURL( String theServerURL )
	{
		boolean aFileURL = false;
		// The length must exceed 5, so "file:" alone is false. The prefix test ignores case, so
		// "FILE:/x" is true.
		if ( theServerURL != null && theServerURL.length() > 5 )
		{
			String aStart = theServerURL.substring( 0, 5 ).toLowerCase();
			if ( "file:".equals( aStart ) )
				aFileURL = true;
		}
		
		return aFileURL;
	}
}
