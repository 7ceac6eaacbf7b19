package com.torvodor.viewer.synth.management.model;

import com.zennerel.pacs.services.TemplateDto;

/**
 * Row data for one template: the dto itself, plus whether its type cell may be edited.
 */
public class TemplateRowData extends AbstractSelectionRowData {

	 //--------------------------
	 // Fields
	 //--------------------------

    /** The TemplateDto */
    private TemplateDto itsTemplateDto;
    
    /** Indicates whether or not the type is editable or not */
    private boolean itsTemplateTypeEditable = false;

    //--------------------------
    // Methods
    //--------------------------
    
	/**
     * TemplateRowData Constructor
     * @param theTemplateDto the template dto for the row data.
     */
    public TemplateRowData(TemplateDto theTemplateDto) {
         // The dto is held by reference, not copied, so edits through the table reach the caller's
         // object.
         this.itsTemplateDto = theTemplateDto;
    }
	
	/**
     * TemplateRowData Constructor
     * @param theTemplateDto the template dto for the row data.
     * @param selection the selection state of this row data
     */
    public TemplateRowData(TemplateDto theTemplateDto, boolean selection) {
         this.itsTemplateDto = theTemplateDto;
         
         
         // Selection is stored by the superclass; the single-argument constructor leaves it at the
         // superclass default.
         setDataSelection(selection);
    }

    /**
     * Returns the template dto for this row data.
     * 
     * @return the template dto for this row data.
     */
    public TemplateDto getTemplateDto() {
        return itsTemplateDto;
    }

    /**
     * Sets the template dto for this row data.
     * @param aTemplateDto the template dto for the row data.
     */
    public void setTemplateDto(TemplateDto aTemplateDto){
    	itsTemplateDto = aTemplateDto;
    }

    /**
     * Sets the editablity of the template type for this row data.
     * @param theTemplateTypeEditable indicates whether or not the template type
     * is editable or not.
     */
    public void setTemplateTypeEditable(boolean theTemplateTypeEditable) {
    	// This only stores the flag. The table model fires the row update after calling it.
    	itsTemplateTypeEditable = theTemplateTypeEditable;
    }
    
    /**
     * Indicates whether or not the template type for this row data is editable or not.
     * @return whether or not the template type for this row data is editable or not.
     */
    public boolean isTemplateTypeEditable() {
    	return itsTemplateTypeEditable;
    }
    

}
