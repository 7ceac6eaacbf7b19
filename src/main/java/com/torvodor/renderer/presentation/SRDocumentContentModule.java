/*
 * Holds the document content and document relationship macro attribute objects for a structured
 * report content module. Both start as fresh empty objects; the boolean constructor can fill the
 * content macro with a container value type, a concept name code, SEPARATE continuity and a
 * template sequence item. Getters return the held objects and setters replace them.
 */
package com.torvodor.renderer.presentation;

public class SRDocumentContentModule 
{
	private DocumentContentMacroAttributes itsDocumentContentMacroAttributes = new DocumentContentMacroAttributes();
	private DocumentRelationshipMacroAttributes itsDocumentRelationshipMacroAttributes = new DocumentRelationshipMacroAttributes();

	public SRDocumentContentModule()
	{
	}
	
	public SRDocumentContentModule(boolean isRequiredToSetDefaultValue)
	{
		// Field initialisers have already created both macro objects by this point, so
		// setDefaultValues can write into the content macro directly.
		this();
		
		if(isRequiredToSetDefaultValue)
		{
			setDefaultValues();
		}
	}
	
	private void setDefaultValues()
	{
		itsDocumentContentMacroAttributes.setValueType("CONTAINER");
		itsDocumentContentMacroAttributes.setConceptNameCodeSequenceItem("113000", "Of Interest", "DCM");
		itsDocumentContentMacroAttributes.setContinuityOfContentElement("SEPARATE");
		
		itsDocumentContentMacroAttributes.addContentTemplateSequenceItem("DCMR", "2010");
	}
	
	public DocumentContentMacroAttributes getDocumentContentMacroAttributes() 
	{
		return itsDocumentContentMacroAttributes;
	}
	public void setDocumentContentMacroAttributes(DocumentContentMacroAttributes theDocumentContentMacro) 
	{
		itsDocumentContentMacroAttributes = theDocumentContentMacro;
	}

	public DocumentRelationshipMacroAttributes getDocumentRelationshipMacroAttributes() 
	{
		return itsDocumentRelationshipMacroAttributes;
	}

	public void setDocumentRelationshipMacroAttributes(DocumentRelationshipMacroAttributes theDocumentRelationshipMacroAttributes) 
	{
		itsDocumentRelationshipMacroAttributes = theDocumentRelationshipMacroAttributes;
	}
}
