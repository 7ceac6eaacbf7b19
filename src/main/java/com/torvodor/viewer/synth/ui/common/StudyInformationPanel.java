/*
 * Shows one study or order as a two-row grid: a row of headers over a row of date, time,
 * accession, modality and description values. The constructor stores and formats the values, and
 * initGUI builds the grid and calls populateFields. When any shown value is empty, populateFields
 * may start a background lookup on the server. A lookup by study instance UID is preferred;
 * otherwise an order lookup by patient ID, issuer and accession is used. The worker's done() fills
 * only the still-empty fields and calls populateFields(false), so it never starts a second lookup.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.OrderExamInfo;
import com.torvodor.viewer.remote.client.OrderQueryServiceClient;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.StudyInfo;
import com.torvodor.viewer.synth.ui.StudyInformation;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Panel that displays study/order information.
 * 
 */
public class StudyInformationPanel 
	extends JPanel 
{
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Logger.
	 */
	private static Logger 	itsLogger 				= Logger.getLogger(StudyInformationPanel.class);
	/**
	 * Constant - DATE.
	 */
	private static final String DATE 				= "Date";
	/**
	 * Constant - TIME.
	 */
	private static final String TIME 				= "Time";
	/**
	 * Constant - MODALITY.
	 */
	private static final String MODALITY 			= "Modality";
	/**
	 * Constant - ACCESSION.
	 */
	private static final String ACCESSION 			= "Accession";
	/**
	 * Constant - DESCRIPTION.
	 */
	private static final String DESCRIPTION 		= "Description";
	/**
	 * Constant - DETAILS.
	 */
	private static final String DETAILS 			= "Details";
	/**
	 * Study information panel.
	 */
	private JPanel 				itsStudyInfoPanel;
	/**
	 *  Details label - ". . .".
	 *
	 */
	private JLabel				itsDetails;
	/**
	 * Description field.
	 */
	private JLabel				itsDescriptionValue;
	/**
	 * Modality field.
	 */
	private JLabel				itsModalityValue;
	/**
	 * Accession field.
	 */
	private JLabel				itsAccessionValue;
	/**
	 * Date field.
	 */
	private JLabel				itsDateValue;
	/**
	 * Time field.
	 */
	private JLabel				itsTimeValue;
	/**
	 * StudyDate.
	 */
	private String				itsDate;
	/**
	 * StudyTime.
	 */
	private String  			itsTime;
	/**
	 * PatientID.
	 */
	private String				itsPatientId;
	/**
	 * IssuerOfPatientID.
	 */
	private String				itsPtIdIssuer;
	/**
	 * AccessionNumber.
	 */
	private String				itsAccession;
	/**
	 * Modality.
	 */
	private String				itsModality;
	/**
	 * Description.
	 */
	private String				itsDescription;
	/**
	 * StudyId (StudyInstanceUID).
	 */
	private String  			itsStudyInstanceUid;
	/**
	 * ServerUrl.
	 */
	private String              itsServerUrl;
	/**
	 * 	StudyLocator.
	 */
	private StudyLocator        itsStudyLocator;
	/**
	 * Are we showing details?
	 */
	private boolean             itsWithDetails;
	/**
	 * Are we retrieving missing data?
	 */
	private boolean             itsRetrieveMissing;
	/**
	 * Are we disabling editing in details?
	 */
	private boolean				itsDisableEditing;


	/**
	 * Store our parameters, showing details, editing enabled and retrieving missing data.
	 * @param theDate
	 * @param theTime
	 * @param thePatientId
	 * @param thePtIdIssuer
	 * @param theAccession
	 * @param theModality
	 * @param theDescription
	 * @param theStudyInstanceUid
	 * @param theServerUrl
	 * @param theStudyLocator
	 */
	public StudyInformationPanel(
			String theDate,
			String theTime,
			String thePatientId,
			String thePtIdIssuer,
			String theAccession,
			String theModality,
			String theDescription,
			String theStudyInstanceUid,
			String theServerUrl,
			StudyLocator theStudyLocator
	 )
	{
		// Passes details shown, editing not disabled and a false new-study flag, so missing values
		// are fetched from the server when it is known.
		this(theDate, theTime, thePatientId, thePtIdIssuer, theAccession, theModality,
				theDescription, theStudyInstanceUid, theServerUrl, theStudyLocator, true, false, false);
	}
	
	/**
	 * Store our parameters and build the panel.
	 * @param theDate
	 * @param theTime
	 * @param thePatientId
	 * @param thePtIdIssuer
	 * @param theAccession
	 * @param theModality
	 * @param theDescription
	 * @param theStudyInstanceUid
	 * @param theServerUrl
	 * @param theStudyLocator
	 * @param theWithDetails
	 * @param theDisableEditing
	 * @param theNewStudyFlag when set, missing data is not retrieved
	 */
	public StudyInformationPanel(
								String			theDate,
								String			theTime,
								String			thePatientId,
								String			thePtIdIssuer,
								String			theAccession,
								String			theModality,
								String			theDescription,
								String  		theStudyInstanceUid,
								String          theServerUrl, 
								StudyLocator    theStudyLocator,
								boolean 		theWithDetails,
								boolean 		theDisableEditing,
								boolean theNewStudyFlag)
	{
		// Date and time are formatted once here; null stays null so that populateFields counts the
		// field as missing rather than formatting nothing.
		itsDate				= theDate == null ? null : UIUtilities.formatDate(theDate);
		itsTime				= theTime == null ? null : UIUtilities.formatTime(theTime);
		itsPatientId		= thePatientId;
		itsPtIdIssuer		= thePtIdIssuer;
		itsAccession		= theAccession;
		itsDescription		= theDescription;
		itsModality			= theModality;
		itsStudyInstanceUid = theStudyInstanceUid;
		itsServerUrl        = theServerUrl;
		itsStudyLocator     = theStudyLocator;
		itsWithDetails      = theWithDetails;
		// The flag is inverted: for a new study nothing is fetched, since the server would have
		// nothing to return for it yet.
		itsRetrieveMissing  = !theNewStudyFlag;
		itsDisableEditing	= theDisableEditing;
		
		// Must run after every field above is set, because initGUI reads them to pick the columns
		// and then fills the labels.
		initGUI ();
	}
	
	/**
	 * initGUI. 
	 */
	private void initGUI ()
	{
		// No study instance UID means only an order is known: the Details column is left out and
		// any lookup has to go by order keys.
		boolean aOrderOnly = StringUtils.isNullOrEmpty(itsStudyInstanceUid);
		
		// A 1x1 GridLayout stretches the single inner panel over this whole panel; GridLayout
		// ignores the GridBagConstraints passed to add below.
		setLayout(new GridLayout(1, 1));
		{
			itsStudyInfoPanel = new JPanel();
			GridBagLayout aStudyInfoLayout = new GridBagLayout();
			aStudyInfoLayout.rowWeights = new double[] {0.0, 0.0};
			aStudyInfoLayout.rowHeights = new int[] {-1, 1};
			// Only the last column has weight, so any extra width goes to the Details column;
			// column 0 never gets a component and acts as a 24-pixel left margin.
			aStudyInfoLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1};
			aStudyInfoLayout.columnWidths = new int[] {24, 64, 65, 82, 86, 175, 7};
			itsStudyInfoPanel.setLayout(aStudyInfoLayout);
			add(itsStudyInfoPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 10, 10), 0, 0));
			itsStudyInfoPanel.setPreferredSize(new java.awt.Dimension(576, 40));
			{
				JLabel aDateLabel = new JLabel();
				// Headers sit in row 0 and values in row 1 of the same columns 1 to 5, so each
				// value lines up under its header.
				itsStudyInfoPanel.add(aDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
				aDateLabel.setText(DATE);
			}
			{
				JLabel aTimeLabel = new JLabel();
				itsStudyInfoPanel.add(aTimeLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
				aTimeLabel.setText(TIME);
			}
			{
				JLabel anAccessionLabel = new JLabel();
				itsStudyInfoPanel.add(anAccessionLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
				anAccessionLabel.setText(ACCESSION);
			}
			{
				JLabel aModalityLabel = new JLabel();
				itsStudyInfoPanel.add(aModalityLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
				aModalityLabel.setText(MODALITY);
			}
			{
				JLabel aDescriptionLabel = new JLabel();
				itsStudyInfoPanel.add(aDescriptionLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
				aDescriptionLabel.setText(DESCRIPTION);
			}
			// The same test guards the Details value below, so the header and the clickable "..."
			// are either both present or both absent.
			if (!aOrderOnly &&itsWithDetails)
			{
				JLabel aDetailsLabel = new JLabel();
				itsStudyInfoPanel.add(aDetailsLabel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
				aDetailsLabel.setText(DETAILS);
			}
			
			// Value labels start empty; populateFields sets text only for non-empty values, so a
			// missing value shows as a blank cell.
			itsDateValue = new JLabel();
			itsStudyInfoPanel.add(itsDateValue, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
			itsTimeValue = new JLabel();
			itsStudyInfoPanel.add(itsTimeValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
			itsAccessionValue = new JLabel();
			itsStudyInfoPanel.add(itsAccessionValue, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
			itsModalityValue = new JLabel();
			itsStudyInfoPanel.add(itsModalityValue, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
			itsDescriptionValue = new JLabel();
			itsStudyInfoPanel.add(itsDescriptionValue, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
			
			// When this is false, itsDetails stays null, which removeListeners checks before
			// touching it.
			if (!aOrderOnly && itsWithDetails)
			{
				itsDetails = new JLabel();
				itsStudyInfoPanel.add(itsDetails, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 2, 10), 0, 0));
				itsDetails.setText(". . .");
				itsDetails.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
				itsDetails.addMouseListener(new MouseListener ()
				{
					public void mouseClicked(MouseEvent theEvent)
					{
						// The locator is created on the first click if none was passed in. On
						// failure it stays null, no dialog opens and the next click tries again.
						if (itsStudyLocator == null)
						{
							try
							{
								itsStudyLocator = new StudyLocator(itsServerUrl, AuthenticationUtils.getAuthenticatedUserName(itsServerUrl), "");
							}
							catch (Exception anErr)
							{
								itsLogger.warn("Could not create study locator.", anErr);
							}							
						}
						
						if (itsStudyLocator != null)
						{
							// The dialog receives the disable-editing flag given to the
							// constructor.
							StudyInformation.showDialog(itsStudyInstanceUid, itsServerUrl, itsStudyLocator, itsDisableEditing);
						}
					}

					public void mouseEntered(MouseEvent e){}
					public void mouseExited(MouseEvent e){}
					public void mousePressed(MouseEvent e){}
					public void mouseReleased(MouseEvent e){}
				});
			}
		}
		
		// The first fill may start a lookup; later fills from the workers pass false.
		populateFields(itsRetrieveMissing);
	}
	
	/**
	 * populateFields(boolean aRetrieveMissing).
	 * @param aRetrieveMissing
	 */
	private void populateFields(boolean aRetrieveMissing)
	{
		// Only the five displayed values count as missing; an empty patient ID or issuer alone
		// never starts a lookup.
		boolean aMissing = false;
		
		// An empty value leaves the label as it is. Workers only fill empty fields, so no label
		// ever goes from text back to blank.
		if (StringUtils.isNullOrEmpty(itsDate))
		{
			aMissing = true;
		}
		else
		{
			itsDateValue.setText(itsDate);
		}
		if (StringUtils.isNullOrEmpty(itsTime))
		{
			aMissing = true;
		}
		else
		{
			itsTimeValue.setText(itsTime);
		}
		if (StringUtils.isNullOrEmpty(itsAccession))
		{
			aMissing = true;
		}
		else
		{
			itsAccessionValue.setText(itsAccession);
		}
		if (StringUtils.isNullOrEmpty(itsModality))
		{
			aMissing = true;
		}
		else
		{
			itsModalityValue.setText(itsModality);
		}
		if (StringUtils.isNullOrEmpty(itsDescription))
		{
			aMissing = true;
		}
		else
		{
			itsDescriptionValue.setText(itsDescription);
			// The tooltip shows the full description when the column is too narrow to show it.
			itsDescriptionValue.setToolTipText(itsDescription);
		}

		// A lookup needs a missing value, permission to retrieve and a server URL. For example,
		// with no UID, modality missing, and patient "P", issuer "I" and accession "A1" present,
		// the order lookup runs. If the accession itself is missing and there is no UID, nothing
		// is fetched.
		if (aMissing && aRetrieveMissing && !StringUtils.isNullOrEmpty(itsServerUrl))
		{
			if (!StringUtils.isNullOrEmpty(itsStudyInstanceUid))
			{
				retrieveStudyInformation();
			}
			else if (!StringUtils.isNullOrEmpty(itsPatientId) && !StringUtils.isNullOrEmpty(itsPtIdIssuer)
					&& !StringUtils.isNullOrEmpty(itsAccession))
			{
				retrieveOrderInformation ();
			}
		}
	}
	
	/**
	 * retrieveStudyInformation. 
	 */
	private void retrieveStudyInformation() 
	{
		// doInBackground makes the web call off the event thread; done runs on the Swing event
		// thread, where it may safely update fields and labels.
		SwingWorker<StudyInfo, Void> aStudyInfoWorker = new SwingWorker<StudyInfo, Void>()
		{
			public StudyInfo doInBackground()
			{
				StudyInfo aStudyInfo = null;
				
				try
				{
					// Any failure is logged and null is returned, which makes done skip every
					// update.
					PDEServiceClient aClient = WebServiceClientCache.getInstance().getPDEServiceClient(itsServerUrl);
					aStudyInfo = aClient.getStudy(itsStudyInstanceUid);
				}
				catch (Exception anErr)
				{
					itsLogger.warn("Could not retrieve study information.", anErr);
				}
				
				return aStudyInfo;
			}
			
			public void done()
			{
				try
				{
					// get() does not block here because done runs after the background work ends;
					// an exception from it is logged instead of being passed on.
					StudyInfo aStudyInfo = get();
					if (aStudyInfo != null)
					{
						// Each field is filled only if it is empty and the server value is not, so
						// values given to the constructor always win. Patient ID and issuer are
						// kept but not shown.
						if (StringUtils.isNullOrEmpty(itsPatientId) && !StringUtils.isNullOrEmpty(aStudyInfo.getPatientId()))
						{
							itsPatientId = aStudyInfo.getPatientId();
						}
						if (StringUtils.isNullOrEmpty(itsPtIdIssuer) && !StringUtils.isNullOrEmpty(aStudyInfo.getPtIdIssuer()))
						{
							itsPtIdIssuer = aStudyInfo.getPtIdIssuer();
						}
						if (StringUtils.isNullOrEmpty(itsDate) && !StringUtils.isNullOrEmpty(aStudyInfo.getStudyDate()))
						{
							itsDate = aStudyInfo.getStudyDate();
						}
						if (StringUtils.isNullOrEmpty(itsTime) && !StringUtils.isNullOrEmpty(aStudyInfo.getStudyTime()))
						{
							itsTime = aStudyInfo.getStudyTime();
						}
						if (StringUtils.isNullOrEmpty(itsAccession) && !StringUtils.isNullOrEmpty(aStudyInfo.getAccession()))
						{
							itsAccession = aStudyInfo.getAccession();
						}				
						if (StringUtils.isNullOrEmpty(itsModality) && !StringUtils.isNullOrEmpty(aStudyInfo.getModality()))
						{
							itsModality = aStudyInfo.getModality();
						}
						if (StringUtils.isNullOrEmpty(itsDescription) && !StringUtils.isNullOrEmpty(aStudyInfo.getStudyDescription()))
						{
							itsDescription = aStudyInfo.getStudyDescription();
						}
						
						// Passing false stops a retrieval loop even if the server left some fields
						// empty.
						populateFields(false);
					}					
				}
				catch (Exception anErr)
				{	
					itsLogger.warn("Could not obtain study information from background thread.", anErr);
				}				}
		};
		
		aStudyInfoWorker.execute();			
	}
	
	/**
	 * Returns study information (it's StudyDate, StudyTime etc.) in HTML.
	 * @return an HTML table with one row per row of labels
	 */
	public String getStudyInformationInHTML()
	{
		// Tracks the Y position of the previous label: a new table row starts when Y changes from
		// a nonzero value. Headers are added before values, so with headers at y=2 and values at
		// y=20 the output is two rows. Before the panel has been laid out every Y is 0, and all
		// labels end up in one row.
		int aLebelYAxis = 0;

		StringBuilder studyInfo= new StringBuilder();
		studyInfo.append("<table>");
		studyInfo.append("<tr>");
		// The only child of this panel is the inner grid panel built by initGUI.
		Component[] studyInfoPanel=this.getComponents();
		for(Component studyInfoPanelComponent: studyInfoPanel)
		{
			// Only the inner panel's labels are read, in the order they were added: all headers
			// first, then all values.
			if (studyInfoPanelComponent instanceof javax.swing.JPanel) {
				Component[] componentsInStudyInfoPanel=((JPanel)studyInfoPanelComponent).getComponents();
				for(Component component: componentsInStudyInfoPanel)
				{
					if (component instanceof javax.swing.JLabel) {

						if(aLebelYAxis != ((JLabel)component).getY() && aLebelYAxis !=0){
							aLebelYAxis=((JLabel)component).getY();
							studyInfo.append("</tr><tr>");
							studyInfo.append("<td>");
							studyInfo.append(((JLabel)component).getText());
							studyInfo.append("</td>");
						}
						else
						{
							aLebelYAxis=((JLabel)component).getY();
							studyInfo.append("<td>");
							studyInfo.append(((JLabel)component).getText());
							studyInfo.append("</td>");
						}
					}

				}
				// Closes the last open row after the inner panel's labels.
				studyInfo.append("</tr>");
			}

		}
		studyInfo.append("</table>");
		return studyInfo.toString();
	}
	
	/**
	 * retrieveOrderInformation. 
	 */
	private void retrieveOrderInformation() 
	{
		SwingWorker<OrderExamInfo, Void> anOrderInfoWorker = new SwingWorker<OrderExamInfo, Void>()
		{
			public OrderExamInfo doInBackground()
			{
				OrderExamInfo anOrderInfo = null;
				
				try
				{
					// Uses the three order keys that populateFields checked were non-empty before
					// choosing this lookup.
					OrderQueryServiceClient aClient = WebServiceClientCache.getInstance().getOrderQueryServiceClient(itsServerUrl);
					anOrderInfo = aClient.getExamInfoForOrder(itsPatientId, itsPtIdIssuer, itsAccession);
				}
				catch (Exception anErr)
				{
					itsLogger.warn("Could not retrieve study information.", anErr);
				}
				
				return anOrderInfo;
			}
			
			@Override
			public void done() 
			{
				try
				{
					OrderExamInfo anOrderInfo = get(); 
					if (anOrderInfo != null)
					{
						// Date and time both come from the order's single date-time value,
						// formatted by UIUtilities as the constructor does.
						if (StringUtils.isNullOrEmpty(itsDate) && anOrderInfo.getDateTime() != null)
						{
							itsDate = UIUtilities.formatDate(anOrderInfo.getDateTime().toGregorianCalendar().getTime());
						}
						if (StringUtils.isNullOrEmpty(itsTime) && anOrderInfo.getDateTime() != null)
						{
							itsTime = UIUtilities.formatTime(anOrderInfo.getDateTime().toGregorianCalendar().getTime());
						}
						// The accession is not copied from the order because it was one of the
						// lookup keys and so is already set.
						if (StringUtils.isNullOrEmpty(itsModality) && !StringUtils.isNullOrEmpty(anOrderInfo.getModality()))
						{
							itsModality = anOrderInfo.getModality();
						}
						if (StringUtils.isNullOrEmpty(itsDescription) && !StringUtils.isNullOrEmpty(anOrderInfo.getDescription()))
						{
							itsDescription = anOrderInfo.getDescription();
						}
						
						// Refreshes the labels without allowing another lookup, as in the study
						// worker.
						populateFields(false);
					}					
				}
				catch (Exception anErr)
				{	
					itsLogger.warn("Could not obtain order information from background thread.", anErr);
				}
			}
		};
		
		anOrderInfoWorker.execute();				
	}
	
	/**
	 * removeListeners. 
	 */
	public void removeListeners ()
	{
		// itsDetails is null when the Details column was never built, as for order-only panels or
		// panels without details.
		if (itsDetails != null)
		{
			for (MouseListener itsListener : itsDetails.getMouseListeners())
			{
				itsDetails.removeMouseListener(itsListener);
			}
		}
		
		// Also removes the inner panel, so after this call getStudyInformationInHTML finds no
		// labels and returns an empty table.
		this.removeAll();
	}
}
