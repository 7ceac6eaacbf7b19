package com.torvodor.viewer.synth.management.model;

import com.zennerel.pacs.services.ConfigurationDto;

/**
 * Class that represents a row of data in a configuration table.
 */
public class ConfigurationRowData extends AbstractSelectionRowData {
	//===================================================================================================
	// Class Instance Data
	//---------------------------------------------------------------------------------------------------
	/**
	 * The DTO object that represents the configuration key/value.
	 */
	private ConfigurationDto itsConfigDto;

	//===================================================================================================
	// Constructor
	//---------------------------------------------------------------------------------------------------
	/**
	 * Initializes a configuration row data object with information from the provided DTO.
	 *
	 * @param theConfigDto The DTO object that represents the configuration key/value.
	 */
	public ConfigurationRowData( ConfigurationDto theConfigDto ) {
		// Rows built this way start unselected.
		this( theConfigDto, false );
	}

	/**
	 * Initializes a configuration row data object with information from the provided DTO.
	 *
	 * @param theConfigDto The DTO object that represents the configuration key/value.
	 * @param isSelected <code>true</code> if the row should be selected, <code>false</code> otherwise.
	 */
	public ConfigurationRowData( ConfigurationDto theConfigDto, boolean isSelected ) {
		// The DTO is stored as given. A null DTO is accepted here, but ConfigurationDisplayModel
		// dereferences it for the name, value, id and tooltip.
		itsConfigDto = theConfigDto;
		setDataSelection( isSelected );
	}

	//===================================================================================================
	// Data Accessor Methods
	//---------------------------------------------------------------------------------------------------
	/**
	 * Returns the DTO that contains configuration information.
	 *
	 * @return The DTO that contains configuration information.
	 */
	public ConfigurationDto getConfigurationDto() { return itsConfigDto; }

	/**
	 * Sets the configuration DTO.
	 *
	 * @param aConfigDto The configuration DTO that contains configuration information.
	 */
	public void setConfigurationDto( ConfigurationDto aConfigDto ) {
		// Replacing the DTO fires no table event, so the owning model must notify its listeners
		// for the change to show.
		itsConfigDto = aConfigDto;
	}
	//===================================================================================================
}
