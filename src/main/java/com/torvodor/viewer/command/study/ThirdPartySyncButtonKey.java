package com.torvodor.viewer.command.study;

/**
 * KEY list of ThirdPartyPanel
 * 
 */
public class ThirdPartySyncButtonKey
{
	private static final long serialVersionUID = 8372189749948641937L;

	/**
	 * StudyInstanceUID
	 */
	private String itsStudyInstanceUID;
	/**
	 * parent Container
	 */
	private Object itsParentContainer;
	
	/**
	 * Standard Constructor
	 * 
	 * @param theStudyInstanceUID - String
	 * @param theContainer - Object
	 */
	public ThirdPartySyncButtonKey(String theStudyInstanceUID, Object theContainer)
	{
		// Both values are stored as given, and null is accepted. equals and hashCode are not
		// overridden, so a key only matches its own instance.
		this.itsStudyInstanceUID = theStudyInstanceUID;
		this.itsParentContainer = theContainer;
	}
	
	/**
	 * Accessor method for the StudyInstanceUID String
	 * 
	 * @return itsStudyInstanceUID - String
	 */
	public String getStudyInstanceUID()
	{
		return itsStudyInstanceUID;
	}

	/**
	 * Accessor method for the itsParentContainer
	 * 
	 * @return itsParentContainer - Object
	 */
	public Object getParentContainer()
	{
		return itsParentContainer;
	}
}
