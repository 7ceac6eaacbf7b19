/*
 * Holds three strings, a code value, a coding scheme designator and a code meaning, each read and
 * written through its own getter and setter with no checks.
 */
package com.torvodor.renderer.presentation;

public class ConceptNameCodeSequenceItem {
	
    private String itsCodeValueElement;

    private String itsCodingSchemeDesignatorElement;

    private String itsCodeMeaningElement;

    public String getCodeValueElement() {
        return itsCodeValueElement;
    }

    /**
     * Stores the argument as given, so null or empty values are kept and later returned unchanged
     * by the getter.
     */
    public void setCodeValueElement(String codeValueElement) {
        this.itsCodeValueElement = codeValueElement;
    }

    public String getCodingSchemeDesignatorElement() {
        return itsCodingSchemeDesignatorElement;
    }

    public void setCodingSchemeDesignatorElement(String codingSchemeDesignatorElement) {
        this.itsCodingSchemeDesignatorElement = codingSchemeDesignatorElement;
    }

    public String getCodeMeaningElement() {
        return itsCodeMeaningElement;
    }

    public void setCodeMeaningElement(String codeMeaningElement) {
        this.itsCodeMeaningElement = codeMeaningElement;
    }
	
}
