/*
 * A plain holder for one physician's login, display name, name parts, degree, provider code,
 * access flag, contact details and numeric id. PhysicianTableModel reads it as one table row. The
 * constructor sets name, login, code, email, phone and address to "". The name parts, degree,
 * provider code and access flag start as null, and the id starts at 0.
 */
package com.torvodor.viewer.synth.ui.model;

public class PhysicianAccessData {
	private String itsLogin;
	private String itsName;
	private String itsFirstName;
	private String itsLastName;
	private String itsMiddleName;
	private String itsDegree;
	private String itsProviderCode;
	/**
	 * The access flag is kept as a String, not a boolean.
	 */
	private String itsPhysicianHasAccess;

	/**
	 * Separate from itsProviderCode: PhysicianTableModel fills and shows the provider code, not
	 * this field.
	 */
	private String itsCode;
	private String itsEmail;
	private String itsPhone;
	private String itsAddress;
  /**
   * PhysicianTableModel.getUserId returns this id for a selected row.
   */
  private int itsId;
	
	
	public PhysicianAccessData() {
		super();
		
		setName("");
		setLogin("");
		setCode("");
		setEmail("");
		setPhone("");
		setAddress("");
	}
	
	public String getAddress() {
		return itsAddress;
	}
	public void setAddress(String itsAddress) {
		this.itsAddress = itsAddress;
	}
	public String getCode() {
		return itsCode;
	}
	public void setCode(String itsCode) {
		this.itsCode = itsCode;
	}
	public String getEmail() {
		return itsEmail;
	}
	public void setEmail(String itsEmail) {
		this.itsEmail = itsEmail;
	}
	public String getLogin() {
		return itsLogin;
	}
	public void setLogin(String itsLogin) {
		this.itsLogin = itsLogin;
	}
	public String getName() {
		return itsName;
	}
	public void setName(String itsName) {
		this.itsName = itsName;
	}
	public String getPhone() {
		return itsPhone;
	}
	public void setPhone(String itsPhone) {
		this.itsPhone = itsPhone;
	}
	/**
	 * The accessor names keep the field prefix, unlike the other getters and setters.
	 */
	public String getItsDegree() {
		return itsDegree;
	}

	public void setItsDegree(String itsDegree) {
		this.itsDegree = itsDegree;
	}

	public String getFirstName() {
		return itsFirstName;
	}

	public void setFirstName(String itsFirstName) {
		this.itsFirstName = itsFirstName;
	}

	public String getLastName() {
		return itsLastName;
	}

	public void setLastName(String itsLastName) {
		this.itsLastName = itsLastName;
	}

	public String getMiddleName() {
		return itsMiddleName;
	}

	public void setMiddleName(String itsMiddleName) {
		this.itsMiddleName = itsMiddleName;
	}

	public String getPhysicianHasAccess() {
		return itsPhysicianHasAccess;
	}

	public void setPhysicianHasAccess(String itsPhysicianHasAccess) {
		this.itsPhysicianHasAccess = itsPhysicianHasAccess;
	}

	public String getProviderCode() {
		return itsProviderCode;
	}

	public void setProviderCode(String itsProviderCode) {
		this.itsProviderCode = itsProviderCode;
	}

  public int getId()
  {
    return itsId;
  }
 
  public void setId(int id)
  {
    this.itsId = id;
  }	
  

}
