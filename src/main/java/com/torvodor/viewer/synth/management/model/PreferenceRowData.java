/*
 * Pairs one PreferenceDto with the selection flag inherited from AbstractSelectionRowData. The
 * one-argument constructor delegates with false, so rows start unchecked.
 */
package com.torvodor.viewer.synth.management.model;

import com.zennerel.pacs.services.PreferenceDto;

public class PreferenceRowData extends AbstractSelectionRowData {

	private PreferenceDto itsPreferenceDto;
	
	public PreferenceRowData(PreferenceDto thePrefDto) {
		this(thePrefDto, false);
		
	}
	
	public PreferenceRowData(PreferenceDto thePrefDto, boolean isSelected) {
		itsPreferenceDto = thePrefDto;
		setDataSelection(isSelected);
	}
	
	public PreferenceDto getPreferenceDto() {
		return itsPreferenceDto;
	}
	
	public void setPreferenceDto(PreferenceDto aPrefDto) {
		itsPreferenceDto = aPrefDto;
	}
}
