/*
 * Holds the display settings for CAD markings: a show/update/hide command, a CAD SR file path, a
 * files location, a selected algorithm name and a flag for optional markings. Each value has a
 * plain getter and setter, with no checks or derived values.
 */
package com.torvodor.presentation.CADmarkings;

/**
 * 
 * Holds the CAD marking command and the related display settings.
 */
public class CADMarkingDisplaySettings
{
	// Commands for CAD/other type markings
	public enum CADMarkingsCommand{ SHOW, UPDATE, HIDE };
	
	/**
	 * Starts as HIDE, so a new settings object asks for markings to be hidden until a caller sets
	 * SHOW or UPDATE.
	 */
	private CADMarkingsCommand m_command = CADMarkingsCommand.HIDE;
	
	private String m_CADSRFilePath;
	private String m_selectedAlgorithm;
	private boolean m_showOptionalCADMarkings;
	private String m_CADSRFilesLocation;
	
	
	
	public CADMarkingsCommand getCommand() 
	{
		return m_command;
	}
	
	
	
	public void setCommand(CADMarkingsCommand command) 
	{
		this.m_command = command;
	}

	
	
	/**
	 * Exposes m_CADSRFilePath, a single file, as distinct from m_CADSRFilesLocation.
	 */
	public String getCADSRFile() 
	{
		return m_CADSRFilePath;
	}
	
	
	
	public void setCADSRFile(String theCADSRFile) 
	{
		m_CADSRFilePath = theCADSRFile;
	}



	public String getCADSRFilesLocation() {
		return m_CADSRFilesLocation;
	}



	public void setCADSRFilesLocation(String theCADSRFilesLocation) 
	{
		m_CADSRFilesLocation = theCADSRFilesLocation;
	}




	public String getSelectedAlgorithm() {
		return m_selectedAlgorithm;
	}



	public void setSelectedAlgorithm(String theSelectedAlgorithm)
	{
		m_selectedAlgorithm = theSelectedAlgorithm;
	}



	public boolean isShowOptionalCADMarkings() {
		return m_showOptionalCADMarkings;
	}



	public void setShowOptionalCADMarkings(boolean theShowOptionalCADMarkings) {
		m_showOptionalCADMarkings = theShowOptionalCADMarkings;
	}
}
