/*
 * A read-only Swing table model that lists physicians, optionally with a leading column marking
 * those who have access. Rows come either from setPhysicians, which copies the given list, or from
 * setPhysiciansFromInfo, which converts ProviderWS records into PhysicianAccessData. The access
 * column shows "*" for a physician whose login matches, case-insensitively, one in the list given
 * to setPhysiciansWithAccess. Until a physician list is set, the table reports a fixed number of
 * blank rows. None of the setters fire table-change events.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.Address;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.synth.ui.WSUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class PhysicianTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;
	
	private static final int ACCESS_INDEX = 0;
	private static final int LOGIN_INDEX = 1;
	private static final int NAME_INDEX = 2;
	private static final int CODE_INDEX = 3;
	private static final int EMAIL_INDEX = 4;
	private static final int PHONE_INDEX = 5;
	private static final int ADDRESS_INDEX = 6;
	
	/**
	 * The "with" layout shows every field, and each field's visible column equals its field
	 * constant.
	 */
	private static final String itsColumnTitlesWith[] = { " ", "Login", "Name", "Code", "Email", "Phone", "Address"};
	private static final int itsColumnIndicesWith[] = { ACCESS_INDEX, LOGIN_INDEX, NAME_INDEX, CODE_INDEX, EMAIL_INDEX, PHONE_INDEX, ADDRESS_INDEX};
	
	private static final String itsColumnTitlesWithout[] = { "Login", "Name", "Code", "Email", "Phone", "Address"};
	/**
	 * Indexed by field constant, giving the visible column. Access maps to -1, which matches no
	 * column, so it is hidden. Login maps to 0, name to 1, and so on through address at 5, one to
	 * the left of the "with" layout.
	 */
	private static final int itsColumnIndicesWithout[] = { -1, ACCESS_INDEX, LOGIN_INDEX, NAME_INDEX, CODE_INDEX, EMAIL_INDEX, PHONE_INDEX};

	private String itsColumnTitles[];
	private int itsColumnIndices[];
	private List<PhysicianAccessData> itsPhysicians = null;
	private List<PhysicianAccessData> itsPhysiciansWithAccess = null;
	/**
	 * The number of blank placeholder rows shown while no physician list is set: 6 with the access
	 * column, 2 without.
	 */
	private int itsEmptyRows;

	public PhysicianTableModel() {
		this(false);
	}
	
	public PhysicianTableModel(boolean theIncludeAccessColumn) {
        if (theIncludeAccessColumn) {
        	itsColumnTitles = itsColumnTitlesWith;
        	itsColumnIndices = itsColumnIndicesWith;
        	itsEmptyRows = 6;
        }
        else {
        	itsColumnTitles = itsColumnTitlesWithout;
        	itsColumnIndices = itsColumnIndicesWithout;
        	itsEmptyRows = 2;
        }
	}

	@Override
	public int getColumnCount() {
		return itsColumnTitles.length;
	}

	@Override
	public int getRowCount() {
		// A null list gives the placeholder rows, and getValueAt returns null for each of their
		// cells.
		return itsPhysicians != null ? itsPhysicians.size() : itsEmptyRows;
	}
	
	@Override
	public String getColumnName(int column) {
		return itsColumnTitles[column];
	}
	
	@Override
    public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int theRowIndex, int theColumnIndex) {
		Object aValue = null;
		PhysicianAccessData aPhysician;
		// Rows outside the list, or cells of a null entry, are shown as null.
		if (theRowIndex >= 0 && itsPhysicians != null && theRowIndex < itsPhysicians.size()) {
			aPhysician = itsPhysicians.get(theRowIndex);
			if (aPhysician != null) {
				// Each field's mapped column is compared with the requested one. Without the
				// access column, column 2 equals itsColumnIndices[CODE_INDEX], which is 2, so the
				// provider code is shown. A column with no match stays null.
				if (theColumnIndex == itsColumnIndices[ACCESS_INDEX])
					aValue = getAccessIndicator(aPhysician);
				else if (theColumnIndex == itsColumnIndices[LOGIN_INDEX])
					aValue = aPhysician.getLogin();
				else if (theColumnIndex == itsColumnIndices[NAME_INDEX])
					aValue = aPhysician.getName();
				else if (theColumnIndex == itsColumnIndices[CODE_INDEX])
					aValue = aPhysician.getProviderCode();
				else if (theColumnIndex == itsColumnIndices[EMAIL_INDEX])
					aValue = aPhysician.getEmail();
				else if (theColumnIndex == itsColumnIndices[PHONE_INDEX])
					aValue = aPhysician.getPhone();
				else if (theColumnIndex == itsColumnIndices[ADDRESS_INDEX])
					aValue = aPhysician.getAddress();
			}
		}
		return aValue;
	}
	
	public int getUserId(int theSelectedRow){
	  int aUserId =-1;
    // Returns -1 when no list is set or the row lies past the end of the list.
    if (itsPhysicians != null && theSelectedRow < itsPhysicians.size()) {
      aUserId =itsPhysicians.get(theSelectedRow).getId();
    }
    
    return aUserId;
	}

	public List<PhysicianAccessData> getPhysicians() {
		// Callers get a read-only view of the model's own copy, so they cannot change the rows
		// through it.
		return itsPhysicians == null ? null : Collections.unmodifiableList(itsPhysicians);
	}

	public void setPhysicians(List<PhysicianAccessData> thePhysicians) {
		// Copying means later changes to the caller's list do not reach the table.
		itsPhysicians = thePhysicians == null ? null : new ArrayList<PhysicianAccessData>(thePhysicians);
	}
	
	public void setPhysiciansFromInfo(List<ProviderWS> thePhysicians) {
		PhysicianAccessData aPhysicianAccessData;
		if (thePhysicians == null) {
			itsPhysicians = null;
		}
		else {
			// Each provider becomes one row, in the order given. Name, email, phone and address
			// are flattened into single display strings by the helpers below.
			itsPhysicians = new ArrayList<PhysicianAccessData>(thePhysicians.size());
			for (ProviderWS aPhysician : thePhysicians) {
				aPhysicianAccessData = new PhysicianAccessData();
				aPhysicianAccessData.setLogin(aPhysician.getLogin());
				aPhysicianAccessData.setName(getPhysicianName(aPhysician));
				aPhysicianAccessData.setProviderCode(aPhysician.getProviderCode());
				aPhysicianAccessData.setEmail(getEmailAddress(aPhysician));
				aPhysicianAccessData.setPhone(getPhoneAndFaxNumbers(aPhysician));
				aPhysicianAccessData.setAddress(getAddress(aPhysician));
				aPhysicianAccessData.setId(aPhysician.getId());
				
				itsPhysicians.add(aPhysicianAccessData);
			}
		}
	}

	public void setPhysiciansWithAccess(List<PhysicianAccessData> thePhysiciansWithAccess) {
		itsPhysiciansWithAccess = thePhysiciansWithAccess == null ? null : new ArrayList<PhysicianAccessData>(thePhysiciansWithAccess);
	}

	/**
	 * Scans the access list line by line and stops at the first login match. It returns "" when
	 * that list is unset or the row has no login.
	 */
	private String getAccessIndicator(PhysicianAccessData thePhysician) {
		String anIndicator = "";
		if (itsPhysiciansWithAccess != null && thePhysician.getLogin() != null) {
			for (PhysicianAccessData aPhysicianWithAccess : itsPhysiciansWithAccess) {
				if (aPhysicianWithAccess != null && thePhysician.getLogin().equalsIgnoreCase(aPhysicianWithAccess.getLogin())) {
	                anIndicator = "*";
	                break;
				}
			}
		}
		return anIndicator;
	}
	
	/**
	 * Gives "Last, First Middle". For example, Doe, John and A give "Doe, John A". The comma is
	 * added only when a first or middle name follows. Without a last name the result starts with a
	 * space, as in " John".
	 */
	public String getPhysicianName(ProviderWS thePhysicianInfo) {
        StringBuilder aPhysicianName = new StringBuilder();
        boolean hasFirstName = !StringUtils.isNullOrEmpty(thePhysicianInfo.getFirstName());
        boolean hasMiddleName = !StringUtils.isNullOrEmpty(thePhysicianInfo.getMiddleName());
        boolean hasLastName = !StringUtils.isNullOrEmpty(thePhysicianInfo.getLastName());
        if (hasLastName) {
            aPhysicianName.append(thePhysicianInfo.getLastName());
            if (hasFirstName || hasMiddleName)
                aPhysicianName.append(",");
        }
        if (hasFirstName)
        	aPhysicianName.append(" " + thePhysicianInfo.getFirstName());
        if (hasMiddleName)
        	aPhysicianName.append(" " + thePhysicianInfo.getMiddleName());
        return aPhysicianName.toString();
	}
	
    private String getPhoneAndFaxNumbers(ProviderWS  thePhysicianInfo) {
        String aPhoneAndFax = "";
		Map<String, String> aPhoneMap = WSUtilities.getPhones(thePhysicianInfo);
		String aPhone = "";
		// A country code is shown only when present and not excluded by ClientDisplayUtils. It is
		// followed by a space.
		String countryCode = aPhoneMap.get(WSUtilities.PhoneType.CountryCode.toString());
		if(!StringUtils.isNullOrEmpty(countryCode) && !ClientDisplayUtils.isExcludeCountryCode(countryCode)) {
			aPhone = countryCode + " ";
		}
		
        if (!StringUtils.isNullOrEmpty(aPhoneMap.get(WSUtilities.PhoneType.Phone.toString()))) {
        		aPhone = aPhone + aPhoneMap.get(WSUtilities.PhoneType.Phone.toString());
        }
        String aFax = aPhoneMap.get(WSUtilities.PhoneType.Fax.toString());
        // "?" stands in only when both the country prefix and the phone are empty, so a country
        // code alone prevents it. A fax, when present, is appended: "1 555-0100" plus fax 555-0101
        // gives "1 555-0100, Fax:555-0101".
        aPhoneAndFax += (StringUtils.isNullOrEmpty(aPhone)) ? "?" : aPhone;
        aPhoneAndFax += (StringUtils.isNullOrEmpty(aFax)) ? "" : ", Fax:" + aFax;
        return aPhoneAndFax;
    }
    
    private String getAddress(ProviderWS thePhysicianInfo) {
    	StringBuilder anAddress = new StringBuilder();
    	for (Address anAddressValue : thePhysicianInfo.getAddressValues()) {
            anAddress.append(ClientDisplayUtils.formatAddress(anAddressValue)).append(", ");
    	}
    	// Every address is followed by ", ". The last comma is removed here and the space left
    	// after it is trimmed, so "A, B, " becomes "A, B". No addresses gives "".
    	if (anAddress.toString().endsWith(", "))
            anAddress = anAddress.deleteCharAt(anAddress.lastIndexOf(","));
    	
    	return anAddress.toString().trim();
    }
    
    private String getEmailAddress(ProviderWS thePhysicianInfo) {
    	StringBuilder anEmailAddress = new StringBuilder();
    	// The separator is added before every address except the first, so no trailing ", "
    	// remains.
    	for (String anEmail : thePhysicianInfo.getEmailStrings()) {
    		if (anEmailAddress.length() > 0)
    			anEmailAddress.append(", ");
    		anEmailAddress.append(anEmail);
    	}
    	return anEmailAddress.toString();
    }
}
