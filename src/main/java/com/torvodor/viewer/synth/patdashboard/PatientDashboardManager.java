/*
 * Tracks patient dashboards and which one is current. createPatientDashboardIfNotExist makes each
 * new dashboard current. OpenDashboardAction switches the visible dashboard by a patient ID looked
 * up in m_lstPatientDashboards, and discardPatientPriorControl disposes the current one.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.log4j.Logger;

public class PatientDashboardManager 
{
	private static Logger m_logger = Logger.getLogger(PatientDashboardManager.class);
	/**
	 * Searched by patient ID in the lookups below; the methods in this class do not add to it.
	 */
	public ArrayList< PatientDashboard > m_lstPatientDashboards;
	PatientDashboard m_currPD;
	
	public PatientDashboardManager()
	{
		m_lstPatientDashboards = new ArrayList< PatientDashboard >(1);
	}
	
	
	public ArrayList< PatientDashboard > getPatientDashboards()
	{
		return m_lstPatientDashboards;
	}
	
	/**
	 * Returns null for a null ID. It also returns null when any listed dashboard fails the
	 * comparison, for example one whose patient ID is null and throws on compareTo. Otherwise it
	 * returns the dashboards whose ID differs.
	 */
	public ArrayList< PatientDashboard > getOtherPatientDashboards( String sPatientID )
	{
		if( sPatientID == null )
			return null;
		ArrayList< PatientDashboard > otherPatientDashboards =  new ArrayList< PatientDashboard >();
		for( PatientDashboard pd : m_lstPatientDashboards)
		{
			try
			{
				if( pd.getPatientID().compareTo(sPatientID) != 0 )
					otherPatientDashboards.add(pd);
			}
			catch( Exception ex ) 
			{
				return null;
			}
		}
		
		return otherPatientDashboards;
	}
	
	public PatientDashboard getPatientDashboard( String sPatientID )
	{
		if( sPatientID == null )
		{
			return null;
		}
		
		// A dashboard that throws during the comparison is logged and skipped, and the first exact
		// match is returned.
		for( PatientDashboard pd : m_lstPatientDashboards)
		{
			try
			{
				if( pd.getPatientID().compareTo(sPatientID) == 0 )
				{
					
					return pd;
				}
			}
			catch( Exception ex ) 
			{
				m_logger.error("Error getting the existing Patient Dashboard fromthe list", ex);
			}
		}
		
		return null;
	}
	
	public void dispose()
	{
		m_currPD = null;
	}

	
	/**
	 * Always builds a new dashboard with this manager as owner and makes it current, without
	 * checking or updating the list.
	 */
	public PatientDashboard createPatientDashboardIfNotExist(PDPatient patient,StudyWindowManager studyWindowManager)
	{
		PatientDashboard pd = new PatientDashboard(patient, studyWindowManager,this);
		m_currPD = pd;
		return pd;		
	}
	
	public class OpenDashboardAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// The action command carries the patient ID of the dashboard to show.
			String sPatID = e.getActionCommand();
			openPatientDashboard(sPatID);
		}
	}
	
	private void openPatientDashboard( String sPatientID )
	{
		PatientDashboard pd = getPatientDashboard( sPatientID );
		// Switches only to a listed dashboard that is not the current one; m_currPD then refers
		// to it.
		if( pd != null &&  m_currPD != null &&  pd.equals(m_currPD) == false )
		{
			// The old dashboard is hidden before the new one is shown.
			m_currPD.setVisible(false);
			pd.setVisible(true);
			m_currPD = pd;
		}
	}
	
	/**
	 * If this is the current patient dashboard control, then discard it.
	 * @param thePatentDashboard
	 */
	public void discardPatientPriorControl( PatientDashboard thePatentDashboard )
	{
		// A mismatch only logs a warning and leaves the current dashboard in place.
		if( ! Objects.equals(m_currPD, thePatentDashboard) ) 
		{
			m_logger.warn("discardPatientPriorControl: Patient Records don't match!");
		}
		else
		{
			//Don't look at m_lstPatientDashboard
			m_currPD.dispose();
			m_currPD = null;
		}
	}
}
