package com.torvodor.viewer.synth.management.model;

import com.torvodor.viewer.remote.client.GroupWS;
import com.zennerel.pacs.services.TemplateDto;

/**
 * Class that represents a row of data in a selection table.
 */
public class NamedObjectRowData extends AbstractSelectionRowData {
	//===================================================================================================
	// Class Instance Data
	//---------------------------------------------------------------------------------------------------
	/**
	 * The display name of the row.
	 */
	private final String itsDisplayName;

	/**
	 * The identifier of the row.
	 */
	private final Integer itsId;

	/**
	 * The data object that the row represents.
	 */
	private final Object itsDataObject;

	//===================================================================================================
	// Constructor
	//---------------------------------------------------------------------------------------------------

	/**
	 * Initializes a row selection object from a template.
	 *
	 * @param theTemplateDto The template to represent in the row.
	 */
	public NamedObjectRowData( TemplateDto theTemplateDto ) {
		// A null template gives an empty name with a null id and data object, so the row can never
		// be matched by id.
		if( theTemplateDto != null ) {
			itsDisplayName = theTemplateDto.getName();
			itsId = theTemplateDto.getId();
			itsDataObject = theTemplateDto;
		} else {
			itsDisplayName = "";
			itsId = null;
			itsDataObject = null;
		}
	}

	/**
	 * Initializes a row selection object from a group.
	 *
	 * @param theGroupWS The group to represent in the row.
	 */
	public NamedObjectRowData( GroupWS theGroupWS){
		// A null group is handled the same way as a null template.
		if( theGroupWS != null ) {
			itsDisplayName = theGroupWS.getName();
			itsId = theGroupWS.getId();
			itsDataObject = theGroupWS;
		} else {
			itsDisplayName = "";
			itsId = null;
			itsDataObject = null;
		}
	}
	/**
	 * Initializes a row selection object.
	 *
	 * @param theName The object display name.
	 * @param theDataObject The data object to represent in the row.
	 */
	public NamedObjectRowData( String theName, Object theDataObject ) {
		// A null name becomes "". The id is always null here, so these rows, including the
		// "<None>" row, cannot be selected by id through setSelection.
		itsDisplayName = (theName == null) ? "" : theName;

		itsId = null;
		itsDataObject = theDataObject;
	}

	/**
	 * Initializes a row selection object.
	 *
	 * @param theSource The source row selection data from which to initialize this row.
	 */
	public NamedObjectRowData( NamedObjectRowData theSource ) {
		// Copies the selection state, name and id. The data object becomes the source row itself,
		// not the data object of the source.
		setDataSelection( theSource.getDataSelection() );
		itsDisplayName = theSource.getDisplayName();
		itsId = theSource.getId();
		itsDataObject = theSource;
	}


	//===================================================================================================
	// Data Accessor Methods
	//---------------------------------------------------------------------------------------------------

	/**
	 * Returns the display name of the row.
	 *
	 * @return The display name of the row.
	 */
	public String getDisplayName() { return itsDisplayName; }

	/**
	 * Returns the unique identifier of the row.
	 *
	 * @return The unique identifier of the row.
	 */
	public Integer getId() { return itsId; }

	/**
	 * Returns the object that is represented by the row.
	 *
	 * @return The object that is represented by the row.
	 */
	public Object getDataObject() { return itsDataObject; }

	//===================================================================================================

}
