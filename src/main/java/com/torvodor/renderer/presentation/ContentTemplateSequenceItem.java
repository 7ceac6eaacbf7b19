/*
 * Holds two strings, a mapping resource and a template identifier, with plain getters and setters
 * and no checks; both are null until set.
 */
package com.torvodor.renderer.presentation;

public class ContentTemplateSequenceItem {
	
    private String itsMappingResourceElement;

    private String itsTemplateIdentifierElement;

    public String getMappingResourceElement() {
        return itsMappingResourceElement;
    }

    /**
     * Stores the value as passed, so null clears it.
     */
    public void setMappingResourceElement(String mappingResourceElement) {
        this.itsMappingResourceElement = mappingResourceElement;
    }

    public String getTemplateIdentifierElement() {
        return itsTemplateIdentifierElement;
    }

    public void setTemplateIdentifierElement(String templateIdentifierElement) {
        this.itsTemplateIdentifierElement = templateIdentifierElement;
    }
    

}
