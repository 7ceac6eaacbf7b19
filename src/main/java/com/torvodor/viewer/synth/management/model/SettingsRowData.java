/*
 * Holds a setting DTO as a plain Object. SettingsEditorModel reaches its getName, getValue,
 * isFinal and getId methods by reflection.
 */
package com.torvodor.viewer.synth.management.model;

public class SettingsRowData extends AbstractSelectionRowData {
	
	private Object itsSettingDto;
	
	/**
	 * Does not call setDataSelection, so the selection is left at the superclass's initial value.
	 */
	public SettingsRowData(Object theSettingDto) {
		itsSettingDto = theSettingDto;
	}
	
	public SettingsRowData(Object theSettingDto, boolean isSelected) {
		itsSettingDto = theSettingDto;
		setDataSelection(isSelected);
	}

	public Object getSettingDto() {
		return itsSettingDto;
	}

	public void setSettingDto(Object aSettingDto) {
		itsSettingDto = aSettingDto;
	}	
}
