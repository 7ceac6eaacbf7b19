/*
 * Holds an ordered, growable list of directory record items that callers append to and read by
 * index or as a whole. The getter returns the live Vector field, so changes made through it show
 * up in getItemCount and in indexed reads.
 */
package com.torvodor.dicomdir;

import java.util.Vector;

public class DirectoryRecordSequence {

	private Vector<DirectoryRecordSequenceItem> itsDirectoryRecordSequenceItems;

	public DirectoryRecordSequence() {
		if (itsDirectoryRecordSequenceItems == null)
			itsDirectoryRecordSequenceItems = new Vector<DirectoryRecordSequenceItem>();
	}

	public Vector<DirectoryRecordSequenceItem> getDirectoryRecordSequenceItems() {
		return itsDirectoryRecordSequenceItems;
	}

	public void addItem(DirectoryRecordSequenceItem theDirectoryRecordSequenceItem) {
		itsDirectoryRecordSequenceItems.add(theDirectoryRecordSequenceItem);
	}

	public int getItemCount() {
		return itsDirectoryRecordSequenceItems.size();
	}

	public DirectoryRecordSequenceItem getDirectoryRecordSequenceItem(int theIndex) {
		return itsDirectoryRecordSequenceItems.get(theIndex);
	}
}
