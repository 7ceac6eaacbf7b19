/*
 * Parser callback for Swing's HTML parser that turns an access-management page into
 * PhysicianAccessData and GroupAccessData lists. Input tags whose attributes mention the user or
 * group unassignment fields supply the record id and switch on user or group mode. Each following
 * td start tag advances a shared cell counter, and handleText writes the text into the field for
 * the current cell. A record is committed when the td after its last cell opens, and fixed heading
 * texts switch each mode off. All state lives in these fields, so events must arrive in document
 * order.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.synth.ui.model.GroupAccessData;
import com.torvodor.viewer.synth.ui.model.PhysicianAccessData;

import java.util.ArrayList;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class ParseGroupAndPhysicianTableData extends HTMLEditorKit.ParserCallback {

	private boolean isUserAccessParse;
	/**
	 * Cell counter shared by both modes: 1 to 6 for login, name, provider code, phone, email and
	 * address of a physician row, and 1 to 2 for name and description of a group row.
	 */
	private int index = 0;
	ArrayList<PhysicianAccessData> itsPhysicianAccessList = new ArrayList<PhysicianAccessData>();;
	ArrayList<GroupAccessData> itsGroupAccessList = new ArrayList<GroupAccessData>();;
	private boolean isGroupAccessParse;
	private GroupAccessData itsGroupAccessData;
	private PhysicianAccessData itsPhysicianAccessData;
	/**
	 * Id from the most recent matching input tag; it is applied on every text chunk of the record
	 * that follows.
	 */
	private String itsValue;
	/**
	 * Accumulates address text split across several chunks in one cell; cleared when a physician
	 * record is committed.
	 */
	StringBuilder address = new StringBuilder();

	@Override
	public void handleSimpleTag(HTML.Tag theTag, MutableAttributeSet theMutableAttributeSet,
			int pos) {
		// The match is a substring test on the whole attribute set's text, so any attribute
		// containing the field name counts.
		if (theTag.toString().equalsIgnoreCase("input") && theMutableAttributeSet
				.toString().contains("checkedUserIdsForUnassignment")) {
			getId(theMutableAttributeSet);
			isUserAccessParse = true;
		}
		if (theTag.toString().equalsIgnoreCase("input") && theMutableAttributeSet
				.toString().contains("checkedGroupIdsForUnassignment")) {
			getId(theMutableAttributeSet);
			// Switching to group mode also ends user mode, so the physician branch in handleText
			// stops.
			isUserAccessParse = false;
			isGroupAccessParse = true;
		}
		super.handleSimpleTag(theTag, theMutableAttributeSet, pos);
	}

	/**
	 * Keeps the text after "value" plus one separator character from the last matching token. For
	 * example, "value=12" gives "12". Tokens shorter than five characters never match.
	 */
	private void getId(MutableAttributeSet theMutableAttributeSet) {
		String []strings = theMutableAttributeSet.toString().split(" ");
		for(int i=0; i < strings.length;i++ ){
			// The comparison ignores case, so VALUE=7 matches as well.
			if(strings[i].regionMatches(true, 0, "value", 0, 5))
			{
				itsValue = strings[i].substring(6);
			}
		}
	}
	
	@Override
	public void handleStartTag(HTML.Tag theTag, MutableAttributeSet theMutableAttributeSet,
			int pos) {
		
		if( isUserAccessParse && theTag.toString().equalsIgnoreCase("td"))
		{
			if (itsPhysicianAccessData == null) {
				itsPhysicianAccessData = new PhysicianAccessData();
			}
			// The td that opens after the address cell commits the record; index goes to -1 and
			// then 0, so that cell is uncounted and the next one is login at 1.
			if (index == 6) {
				index = -1;
				itsPhysicianAccessList.add(itsPhysicianAccessData);
				itsPhysicianAccessData = new PhysicianAccessData();
				address.setLength(0);
			}
			index++;
		}
		if (isGroupAccessParse && theTag.toString().equalsIgnoreCase("td")) {
			if (itsGroupAccessData == null) {
				itsGroupAccessData = new GroupAccessData();
				// A fresh group record restarts the count, so the first cell after the group input
				// is the name at 1.
				index = 0;
			}
			if (index == 2) {
				index = 0;
				// A row with neither name nor description is not added, and its object is reused
				// for the next row.
				if((!itsGroupAccessData.getName().equalsIgnoreCase("") ||
						!itsGroupAccessData.getDescription().equalsIgnoreCase(""))
						&& isGroupAccessParse) {
					itsGroupAccessList.add(itsGroupAccessData);
					itsGroupAccessData = new GroupAccessData();
				}
			}
			index++;
		}
		super.handleStartTag(theTag, theMutableAttributeSet, pos);
	}
	
	@Override
	public void handleText(char[] data, int pos) {
		String aData = new String(data);
		// A text chunk must equal the heading exactly, ignoring case; a partial chunk does not end
		// the section.
		if (aData.equalsIgnoreCase("Existing Groups:")) {
			isUserAccessParse = false;
		}
		if (isUserAccessParse && !aData.equalsIgnoreCase("Existing Groups:")
				&& !isGroupAccessParse) {
			if (index == 1) {
				itsPhysicianAccessData.setLogin(aData);
			}
			if (index == 2) {
				// Strips one leading and one trailing comma: ",X," becomes "X", and a lone comma
				// becomes empty.
				if (aData.startsWith(","))
					aData = aData.substring(1);
				if (aData.endsWith(","))
					aData = aData.substring(0, aData.length()-1);
				
				itsPhysicianAccessData.setName(aData.equals(",") ? "" : aData);
			} else if (index == 3) {
				itsPhysicianAccessData.setProviderCode(aData);
			} else if (index == 4) {
				itsPhysicianAccessData.setPhone(aData);
			} else if (index == 5) {
				itsPhysicianAccessData.setEmail(aData);
			} else if (index == 6) {
				// Skips a chunk identical to everything collected so far, so it is not appended
				// twice.
				if (!address.toString().equals(aData)) {
					address.append(aData);
				}
				itsPhysicianAccessData.setAddress(address.toString().trim());
			}

			// itsValue must parse as an int here, otherwise a NumberFormatException leaves the
			// callback.
			itsPhysicianAccessData.setId(Integer.parseInt(itsValue));
		}
		if (aData.equalsIgnoreCase("Search for Physician(s) to Grant Access: ")
				|| aData.equalsIgnoreCase("Search for Physician(s) to Grant Access:")) {
			isGroupAccessParse = false;
		}
		// The spacer text listed here is ignored so it cannot overwrite the name or description.
		if (isGroupAccessParse && !aData.equalsIgnoreCase("Search for Physician(s) to Grant Access: ") && !aData.equalsIgnoreCase(" \u00A0\u00A0 = \u00A0\u00A0 ")) {
			if (index == 1) {
				itsGroupAccessData.setName(aData);
			}
			if (index == 2) {
				itsGroupAccessData.setDescription(aData);
			}
			itsGroupAccessData.setID(itsValue);
		}
		super.handleText(data, pos);
	}
	
	public ArrayList<GroupAccessData> getGroupAccessList() {
		return itsGroupAccessList;
	}

	/**
	 * Replaces the list the parser appends to; later group records go into the new list.
	 */
	public void setGroupAccessList(ArrayList<GroupAccessData> itsGroupAccessList) {
		this.itsGroupAccessList = itsGroupAccessList;
	}

	public ArrayList<PhysicianAccessData> getPhysicianAccessList() {
		return itsPhysicianAccessList;
	}

	public void setPhysicianAccessList(
			ArrayList<PhysicianAccessData> itsPhysicianAccessList) {
		this.itsPhysicianAccessList = itsPhysicianAccessList;
	}

}
