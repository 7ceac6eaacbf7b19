package com.torvodor.dicomdir;

import com.torvodor.study.model.Study;
import com.torvodor.util.SortableArrayList;

/**
 * A grouping of study<br>
 * Each <code>SelectableStudyGroup</code> refers to a unique PCS<br>
 * Within each PCS is a list of <code>SelectableStudy</code> that refers to SOPs related to the PCS<br>
 * <p>
 * A <code>SelectableStudyGroup</code> may have multiple PCS
 * If a study that is not assigned a PCS, then the PCS is considered null
 * <br>
 * The key for <code>SelectableStudyGroupList</code> is the Study Instance UID (if the PCS is not defined) for the PCS, <br>
 * but if the PCS is null then it is the SOPInstanceUID.<br>
 * So, a key with SOPInstanceUID means that the study is not assigned a PCS.<br>
 * To know if a selectable study is assigned a PCS, call <code>isPcsMatch()</code> on its <code>DicomDirStudy</code>.<br>
 * <p>
 * If SOPInstanceUID is used for determining the size of the SelectableStudyList then it is all SOPs, <br>
 * but if using Study Instance UID then all assigned PCSs are included and the SOPs you have to search through each SelectableStudyList for <code>StudyGroup</code>
 */
public class SelectableStudyGroup
{
	private SelectableStudy itsSelectableStudy;							// Study in SelectableStudy form
	private SortableArrayList<SelectableStudy> itsSelectableStudyList;	// SelectableStudyList of this particular study
	
	/**
	 * Constructor
	 * @param theSelectableStudy
	 */
	public SelectableStudyGroup( SelectableStudy theSelectableStudy )
	{
		// The constructor's study becomes the representative but is not put in the list. Callers
		// add it separately, as SelectableStudyGroupList.add does.
		itsSelectableStudyList = new SortableArrayList<SelectableStudy>();
		itsSelectableStudy = theSelectableStudy;
	}
	
	/**
	 * Method to add a selectable study
	 * @param theSelectableStudy - the study to add
	 */
	public void addSelectableStudy( SelectableStudy theSelectableStudy )
	{
		itsSelectableStudyList.add( theSelectableStudy );
	}
	
	/**
	 * Retrieves the selectable study
	 * @return the selectable study for this study group
	 */
	public SelectableStudy getSelectableStudy()
	{
		return itsSelectableStudy;
	}

	/**
	 * Retrieves the actual study
	 * @return the study or derived study of the group's selectable study
	 */
	public Study getStudy()
	{
		// Taken from the representative study, not from the list.
		return itsSelectableStudy.getDicomDirStudy().getStudyOrDerivedStudy();
	}
	
	/**
	 * Retrieve the study list for this study group
	 * @return the selectable study list
	 */
	public SortableArrayList<SelectableStudy> getSelectableStudyList()
	{
		// Returns the live list, so changes made through it change this group and its size.
		return itsSelectableStudyList;
	}
	
	/**
	 * Retrieves the group list size
	 * @return int - the number of selectable studies within this group
	 */
	public int size()
	{
		return itsSelectableStudyList.size();
	}
	
	/**
	 * Scans though each study of this group looking for the server's URL 
	 * @return the server's URl else null
	 */
	public String getServerURL()
	{
		// Returns the first non-null URL in list order. The result is null when the list is empty
		// or every locator has a null URL.
		String aServerURL = null;
		for (SelectableStudy aSelectableStudy : itsSelectableStudyList)
		{
			aServerURL = aSelectableStudy.getDicomDirStudy().getStudyLocator().getServerURL();
			if (aServerURL != null)
				break;
		}
		
		return aServerURL;
	}
}
