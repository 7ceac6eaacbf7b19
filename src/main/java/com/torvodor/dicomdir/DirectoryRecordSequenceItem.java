/*
 * Base for directory record items, storing a record type string and a list of specific character
 * sets. Readers get an unmodifiable view of the list, and additions go through the two add
 * methods, which skip null, empty and repeated values.
 */
package com.torvodor.dicomdir;

import com.torvodor.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DirectoryRecordSequenceItem {
	private String itsType;
	private List<String> itsCharSets;
	
	public DirectoryRecordSequenceItem(String theType) {
		itsType = theType;
		itsCharSets = new ArrayList<String>();
	}

	public String getType() {
		return itsType;
	}

	public List<String> getSpecificCharSets() {
		return Collections.unmodifiableList(itsCharSets);
	}
	
	public void addSpecificCharSets(List<String> theCharSets) {
		if (theCharSets != null) {
			for (String aCharSet : theCharSets) {
				addSpecificCharSet(aCharSet);
			}
		}
	}
	
	public void addSpecificCharSet(String theCharSet) {
		// Keeps first-insertion order; for example, adding A, B, A leaves [A, B].
		if (!StringUtils.isNullOrEmpty(theCharSet) && !itsCharSets.contains(theCharSet)) {
			itsCharSets.add(theCharSet);
		}
	}
}
