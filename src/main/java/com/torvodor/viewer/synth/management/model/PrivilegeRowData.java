/*
 * Pairs one PrivilegeDto with the selection flag inherited from AbstractSelectionRowData. The
 * one-argument constructor delegates with false, so new rows start unselected.
 */
package com.torvodor.viewer.synth.management.model;

import com.zennerel.pacs.services.PrivilegeDto;

public class PrivilegeRowData extends AbstractSelectionRowData {

	private PrivilegeDto itsPrivilegeDto;
	
	public PrivilegeRowData(PrivilegeDto thePrivilegeDto) {
		this(thePrivilegeDto, false);
	}
	
	public PrivilegeRowData(PrivilegeDto thePrivilegeDto, boolean isSelected) {
		itsPrivilegeDto = thePrivilegeDto;
		setDataSelection(isSelected);
	}
	
	public PrivilegeDto getPrivilegeDto() {
		return itsPrivilegeDto;
	}
	
	public void setPrivilegeDto(PrivilegeDto aPrivilegeDto) {
		itsPrivilegeDto = aPrivilegeDto;
	}
}
