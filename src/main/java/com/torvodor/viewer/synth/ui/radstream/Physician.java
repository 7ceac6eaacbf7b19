/*
 * Plain mutable holder for one physician row. RadStreamPhysicianInfo fills it from an order
 * message and any matching provider, and PhysicianTableModel reads its type, name, phone, fax and
 * address into table columns.
 */
package com.torvodor.viewer.synth.ui.radstream;

public class Physician {

	 private String itsType;
	 private int itsTypeId;
     private String itsName;
     private String itsPhone;
     private String itsFax;
     private String itsAddress;
     /**
      * Set true by RadStreamPhysicianInfo when the physician's ID matched a provider with access
      * to the exam; otherwise phone, fax and address hold "Not Matched".
      */
     private boolean itsMatched;
     
	public String getFax() {
		return itsFax;
	}
	public void setFax(String fax) {
		itsFax = fax;
	}
	public String getName() {
		return itsName;
	}
	public void setName(String name) {
		itsName = name;
	}
	public String getPhone() {
		return itsPhone;
	}
	public void setPhone(String phone) {
		itsPhone = phone;
	}
	public String getType() {
		return itsType;
	}
	public void setType(String type) {
		itsType = type;
	}
	public int getTypeId() {
		return itsTypeId;
	}
	public void setTypeId(int typeId) {
		itsTypeId = typeId;
	}
	public boolean isMatched() {
		return itsMatched;
	}
	public void setMatched(boolean matched) {
		itsMatched = matched;
	}
	public String getAddress() {
		return itsAddress;
	}
	public void setAddress(String theAddress) {
		itsAddress = theAddress;
	}
	
	
}
