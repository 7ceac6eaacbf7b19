/*
 * Shows a confirmation dialog before a QC move. When the destination is a Study (a series move),
 * it shows that study's attributes; when it is a Patient (a study move), it shows the source and
 * destination patients side by side with ">>" between them. Each attribute panel is filled from a
 * QCMoveEntityAttributes implementation that builds an ordered label-to-value map, with optional
 * master ID rows fetched through MasterIDManager. A message above the panels warns when the
 * IdentityStatus is NOT_IDENTICAL or UNKNOWN. Move (after a second confirmation) or Cancel records
 * an option and disposes the dialog; callers then read it with getUserOption.
 */
package com.zennerel.pacs.qc.editor.ui.move;

import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMDateTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.IdentityStatus;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.QCAttributeColumnConst;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.util.PatientIDPair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class QCMoveDialog extends SynthDialog 
{
	
	private static final long serialVersionUID = 482701309459248889L;
	private JPanel itsContentPanel;
	private JPanel itsMessagePanel;
	private JLabel itsMessageLabel;
	
	private JPanel itsDestinationEntityPanel;
	private JPanel itsSourceEntityPanel;
	private JButton itsMoveButton;
	private JButton itsCancelButton;
	/**
	 * Typed as Object because the constructor branches on the destination's runtime type; in the
	 * Patient branch the source is also cast to Patient, so both must be Patients there.
	 */
	private Object itsDestinationEntity;
	private Object itsSourceEntity;
	
	private static final Logger itsLogger = Logger.getLogger(QCMoveDialog.class);
	/**
	 * Only the Move path changes this to PERFORM_MOVE, so closing the dialog any other way reports
	 * CANCEL.
	 */
	private int itsUserOption = QCMoveDialog.CANCEL;
	public static final int PERFORM_MOVE = 0;
	public static final int CANCEL = 1;
	
	private static final String PATIENT_NAME = "Patient Name";
	private static final String IPID = "IPID";
	private static final String STUDY_DESCRIPTION = "Study Description";
	private static final String ACCESSION_NUMBER = "Accession Number";
	private static final String MRN = "MRN";
	private static final String STUDY_ID = "Study ID";
	private static final String STUDY_DATE = "Study Date";
	private static final String INSTITUTION_NAME = "Institution Name";
	private static final String REFERRING_PHYSICIAN = "Referring Physician"; 
	private static final String STATION_NAME = "Station Name";
	private final static String DATE_OF_BIRTH = "Date of Birth";
	private static final String SOURCE_PATIENT = "Source Patient";
	private static final String DESTINATION_PATIENT = "Destination Patient";
	/**
	 * Both flags are read once in the constructor. They add 20 pixels each to the minimum height
	 * and decide which master ID rows EntityAttributePanel adds.
	 */
	private boolean mIncludeMasterID;
	private boolean mIncludeMasterIPID;
	private JPanel itsMoveIconPanel;
	private JLabel itsForwardMoveLabel = new JLabel(">>");
	/**
	 * Set only in the Patient branch; addComponents uses it to choose between the three-panel row
	 * and the single destination panel.
	 */
	private boolean hasSourceEntity = false;
	
	private IdentityStatus itsIdentityStatus;
	
	public QCMoveDialog(Object theSourceEntity, Object theDestinationEntity, QCEditorWindowPanel qcEditorWindowPanel, IdentityStatus identityStatus)
	{
		// These flags must be set before any EntityAttributePanel is built, because that panel's
		// constructor reads them while adding rows.
		mIncludeMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
		mIncludeMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();
		
		itsDestinationEntity = theDestinationEntity;
		itsSourceEntity = theSourceEntity;
		itsIdentityStatus = identityStatus;
		int width = 0;
		int height = 0;
		String toolTipText = null;
		String titleText = null;
		// Series move: only the destination study panel is built, and itsSourceEntityPanel stays
		// null with hasSourceEntity false.
		if (itsDestinationEntity instanceof Study)
		{
			width = 520;
			itsDestinationEntityPanel = new EntityAttributePanel(new StudyEntityAttributes((Study)itsDestinationEntity));
			toolTipText = "Destination Study";
			titleText = "Merge PACS Workstation - Move Series";
			height = 384;
		}
		else if (itsDestinationEntity instanceof Patient)
		{
			
			// Study move: the source panel gets the "Source Patient" border and the destination
			// panel gets the "Destination Patient" border, so both can be told apart.
			width = 620;
			itsSourceEntityPanel = new EntityAttributePanel(new PatientEntityAttributes((Patient)itsSourceEntity));
			itsSourceEntityPanel.setToolTipText(SOURCE_PATIENT);
			itsSourceEntityPanel.setBorder(getTitledBorder(SOURCE_PATIENT));
			hasSourceEntity = true;
			
			itsDestinationEntityPanel = new EntityAttributePanel(new PatientEntityAttributes((Patient)itsDestinationEntity));
			itsDestinationEntityPanel.setBorder(getTitledBorder(DESTINATION_PATIENT));
			toolTipText = DESTINATION_PATIENT;
			// Produces a title such as Move Study "A" to "B", using each patient's display name.
			titleText = new StringBuilder().append("Move Study \"").append(((Patient)itsSourceEntity).getDisplayName()).append("\" to \"").append(((Patient)itsDestinationEntity).getDisplayName()).append("\"").toString();
			height = 260;
		}
		
		itsDestinationEntityPanel.setToolTipText(toolTipText);
		setTitle(titleText);
		// Adds one 20-pixel row per master ID line; for example a patient move with both flags on
		// needs 260 + 20 + 20 = 300, and a series move needs 384 + 40 = 424.
		if (mIncludeMasterID)
		{
			height += 20;
		}
		if (mIncludeMasterIPID)
		{
			height += 20;
		}
		setMinimumSize(new Dimension(width, height));
		// Runs last because addComponents places the entity panels built above.
		initComponents();
	}
	
	/**
	 * Constructor taking source and destination patient for the move action.
	 * @param theSourcePatient Source Patient
	 * @param theDestinationPatient Destination Patient
	 */
	public QCMoveDialog(Patient theSourcePatient, Patient theDestinationPatient,  QCEditorWindowPanel qcEditorWindowPanel, IdentityStatus identityStatus)
	{
		this((Object)theSourcePatient, (Object)theDestinationPatient, qcEditorWindowPanel, identityStatus);
	}
	
	/** 
	 * Initialize the dialog box components.
	 *
	 */
	private void initComponents()
	{
		// One listener serves both buttons and tells them apart by event source; the cast works
		// because the class also implements ActionListener.
		MouseListener anActionListener = new QCMoveActionListener();
		itsContentPanel = new JPanel(new GridBagLayout());
		itsContentPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		itsMoveIconPanel = new JPanel();
		itsMoveIconPanel.add(itsForwardMoveLabel);
		
		itsMessagePanel = new JPanel(new BorderLayout());
		itsMessagePanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		itsMessagePanel.setAlignmentX(JPanel.RIGHT_ALIGNMENT);
		itsMessageLabel = new JLabel("");
		itsMessagePanel.add(itsMessageLabel, BorderLayout.EAST);
		itsMoveButton = WidgetFactory.getInstance().getJButton("Move");
		itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
		// The message panel and both buttons must exist first, since addComponents and
		// getButtonPanel add them to the layout.
		addComponents();
		itsCancelButton.addActionListener((ActionListener)anActionListener);
		itsMoveButton.addActionListener((ActionListener)anActionListener);
		// Move is disabled when the user lacks the merge/move/split privilege, while Cancel always
		// stays usable.
		itsMoveButton.setEnabled(QCEditorWindowPanel.isUserHasMergeMoveSplitPriv());
		add(itsContentPanel);
		// The text is wrapped in HTML bold; getDialogText may itself return font markup, which
		// JLabel renders inside this HTML.
		itsMessageLabel.setText("<html><align='centre'> <b>" + getDialogText(itsIdentityStatus) + "</b></align></br></html>");
		pack();
	}
	
	/** Return the Button Panel.
	 * @return JPanel Button Panel
	 */
	private JPanel getButtonPanel()
	{
		JPanel aPanel = new JPanel(new GridBagLayout());
		GridBagConstraints aConstraint = new GridBagConstraints();
		// Move starts at column 0 and spans three cells, and Cancel sits at column 3, with 5-pixel
		// side gaps around each.
		aConstraint.gridx = 0;
		aConstraint.gridwidth = 3;
		aConstraint.insets = new Insets(0,5,0,5);
		aPanel.add(itsMoveButton, aConstraint);
		aConstraint.gridx = 3;
		aPanel.add(itsCancelButton, aConstraint);
		return aPanel;
				
	}
	
	/**
	 * Returns the neutral prompt unless the status is NOT_IDENTICAL or UNKNOWN; the warning
	 * wording then depends on whether studies go to a patient or series go to a study.
	 */
	private String getDialogText(IdentityStatus identityStatus)
	{
		String aDialogText = "Please click on the move button to perform move operation.";
		if (itsDestinationEntity instanceof Patient)
		{
			if (IdentityStatus.NOT_IDENTICAL == identityStatus)
				aDialogText = "<font color='yellow'>YOU HAVE CHOSEN TO MOVE A STUDY/STUDIES TO A DIFFERENT PATIENT</font>";
			else if (IdentityStatus.UNKNOWN == identityStatus)
				aDialogText =  "<font color='yellow'>YOU HAVE CHOSEN TO MOVE A STUDY/STUDIES TO A PATIENT THAT MIGHT BE DIFFERENT FROM THE SOURCE PATIENT</font>";
		}
		else if (itsDestinationEntity instanceof Study)
		{
			if (IdentityStatus.NOT_IDENTICAL == identityStatus)
				aDialogText = "<font color='yellow'>YOU HAVE CHOSEN TO MOVE SERIES TO A DIFFERENT PATIENT</font>";
			else if (IdentityStatus.UNKNOWN == identityStatus)
				aDialogText =  "<font color='yellow'>YOU HAVE CHOSEN TO MOVE SERIES TO A PATIENT THAT MIGHT BE DIFFERENT FROM THE SOURCE PATIENT</font>";
		}
		return aDialogText;
	}
	
	/** add components to the panel. */
	private void addComponents()
	{
		// Rows are laid out as: 0 message across 5 columns, 1 separator, 2 entity panels, 3
		// separator, 4 button panel at column 4.
		int aGridX = 0;
		int aGridY = 0;
		GridBagConstraints aSeperatorConstraint = new GridBagConstraints();
		aSeperatorConstraint.gridwidth = 5;
		aSeperatorConstraint.fill = GridBagConstraints.BOTH;
		GridBagConstraints aConstraint = new GridBagConstraints();
		aConstraint.gridy = 0;
		aConstraint.weightx = 1.0;
		aConstraint.gridwidth = 5;
		aConstraint.anchor = GridBagConstraints.CENTER;
		itsContentPanel.add(itsMessagePanel,aConstraint);
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so a lone destination panel fills
		// the rest of its row; with a source panel each cell is one column wide.
		aConstraint.gridwidth = (hasSourceEntity) ? 1 : 0;
		aConstraint.weightx = 0;
		
		aSeperatorConstraint.gridy = ++aGridY;
		itsContentPanel.add(getSeperator(), aSeperatorConstraint);
		
		aConstraint.gridy = ++aGridY;
		
		if (hasSourceEntity)
		{
			aConstraint.insets = new Insets(0,20,0,5);
			itsContentPanel.add(itsSourceEntityPanel, aConstraint);
			// Source, arrow and destination end up in columns 0, 2 and 4, leaving columns 1 and 3
			// empty.
			aGridX += 2;
			aConstraint.gridx = aGridX;
			// Only the arrow cell gets weight, so extra space goes between the two patient panels
			// rather than into them.
			aConstraint.weightx = 1.0;
			aConstraint.weighty = 1.0;
			itsContentPanel.add(itsMoveIconPanel, aConstraint);
			aGridX += 2;
			aConstraint.weightx = 0.0;
			aConstraint.weighty = 0.0;
			aConstraint.gridx = aGridX;
			aConstraint.insets = new Insets(0,5,0,5);
		}
		// In a series move gridx is still unset (RELATIVE), so the destination panel follows the
		// previous cell and spans the remaining width.
		itsContentPanel.add(itsDestinationEntityPanel, aConstraint);
		aGridX = 0;
		// This second separator sets gridx to 0 explicitly, while the first kept the default
		// RELATIVE position.
		aSeperatorConstraint.gridy = ++aGridY;
		aSeperatorConstraint.gridx = aGridX;
		itsContentPanel.add(getSeperator(), aSeperatorConstraint);
		aGridY++;
		aGridX = 4;
		aConstraint.gridy = aGridY;
		aConstraint.gridx = aGridX;
		// The button panel takes a single cell at column 4 and is anchored bottom-right, placing
		// it under the destination panel in the patient layout.
		aConstraint.gridwidth = 1;
		aConstraint.weightx = 1.0;
		aConstraint.insets = new Insets(0,5,0,5);
		aConstraint.anchor = GridBagConstraints.SOUTHEAST;
		itsContentPanel.add(getButtonPanel(), aConstraint);
	}
	
	/** Return a separator for this panel. 
	 * @return JSeparator
	 */
	private JSeparator getSeperator()
	{
		JSeparator aSeparator = new JSeparator(JSeparator.HORIZONTAL);
		// The empty border adds 2 pixels of padding around the line.
		aSeparator.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		return aSeparator;
	}
	
	/** Mouse Action Listener Class for this.
	 * @see java.awt.event.MouseAdapter
	 * @see java.awt.event.ActionListener
	 */
	private class QCMoveActionListener extends MouseAdapter implements ActionListener
	{
		/**
		 * Call when the cancel or move button is pressed.
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent theE) 
		{
			if (theE.getSource() == QCMoveDialog.this.itsMoveButton)
			{
				// Move needs a second confirmation; if it is declined, the dialog stays open and
				// the option stays as it was.
				if (QCViewerUtil.showConfirmDialog())
				{
					QCMoveDialog.this.itsUserOption = PERFORM_MOVE;
					QCMoveDialog.this.dispose();
				}
			}
			else if (theE.getSource() == QCMoveDialog.this.itsCancelButton)
			{
				// Cancel sets CANCEL explicitly and closes without asking for confirmation.
				QCMoveDialog.this.itsUserOption = CANCEL;
				QCMoveDialog.this.dispose();
			}
		}
	}
	
	/** Inner class showing the attribute labels and values of an entity.
	 *
	 */
	private class EntityAttributePanel extends JPanel
	{
		private static final long serialVersionUID = 6779563261725350414L;
		private QCMoveEntityAttributes itsEntityAttributes;
		private JPanel itsAttributeFieldsPanel;
		private JPanel itsAttributeValuesPanel;
		private JLabel masterPidLabel;
		private JLabel masterPidValueLable;
		private JLabel masterIpidLabel;
		private JLabel masterIpidValueLabel;
		
		/**
		 * Constructor Takes
		 * @param theEntityAttributes object of <code>QCMoveEntityAttributes</code> interface.
		 */
		public EntityAttributePanel(QCMoveEntityAttributes theEntityAttributes)
		{
			super(new GridBagLayout());
			itsEntityAttributes = theEntityAttributes;
			initPanel();
		}
		
		/** initialise the panel. */
		private void initPanel()
		{
			itsAttributeFieldsPanel = new JPanel();
			itsAttributeValuesPanel = new JPanel();
			itsAttributeFieldsPanel.setLayout(new BoxLayout(itsAttributeFieldsPanel, BoxLayout.Y_AXIS));
			itsAttributeValuesPanel.setLayout(new BoxLayout(itsAttributeValuesPanel, BoxLayout.Y_AXIS));
			// Labels and values go into two parallel vertical boxes; the map's insertion order
			// keeps each label level with its value.
			for(Map.Entry<String, Object> anAttrEntry : itsEntityAttributes.getAttributeMap().entrySet())
			{
				itsAttributeFieldsPanel.add(getAttributeLabel(anAttrEntry.getKey()+" : "));
				// Both implementations store only Strings, so the cast holds; a null value, such
				// as an unparseable date, becomes two spaces instead of a missing row.
				itsAttributeValuesPanel.add(getAttributeLabel((String)anAttrEntry.getValue()));
			}
			if (isMasterNeeded())
			{
				// The master ID lookup is keyed by the entity's patient ID and its issuer, both
				// taken from its study.
				PatientIDPair pair = new PatientIDPair(itsEntityAttributes.getPatientid(), itsEntityAttributes.getPtIDIssuer());
				// The callback lambda does nothing, so only the pair returned by
				// getMasterIDFromSourcePair is shown.
				MasterIDFetchUICallback itsMasterIDCallback = new MasterIDFetchUICallback(idpair -> {});

				PatientIDPair masterIDFromSourcePair = MasterIDManager.getMasterIDFromSourcePair(
						pair, 
						itsMasterIDCallback);
				
				if (mIncludeMasterID)
				{
					masterPidLabel = getAttributeLabel(QCAttributeColumnConst.MASTER_PID_COLUMN + " : ");
					itsAttributeFieldsPanel.add(masterPidLabel);
					// The "..." placeholder is replaced right away by the master PID, or by two
					// spaces when it is empty.
					masterPidValueLable = getAttributeLabel("...");
					itsAttributeValuesPanel.add(masterPidValueLable);
					masterPidValueLable.setText(StringUtils.isNullOrEmpty(masterIDFromSourcePair.getPid()) ? "  " : masterIDFromSourcePair.getPid());
				}
				
				if (mIncludeMasterIPID)
				{
					masterIpidLabel = getAttributeLabel("Master IPID : ");
					itsAttributeFieldsPanel.add(masterIpidLabel);
					masterIpidValueLabel = getAttributeLabel("...");
					itsAttributeValuesPanel.add(masterIpidValueLabel);
					masterIpidValueLabel.setText(StringUtils.isNullOrEmpty(masterIDFromSourcePair.getIpid()) ? "  " : masterIDFromSourcePair.getIpid());
				}
			}
			// Places the label column at grid cell (0,1) and the value column beside it at (1,1).
			GridBagConstraints aConstraint = new GridBagConstraints();
			aConstraint.gridwidth = 1;
			aConstraint.gridx = 0;
			aConstraint.gridy = 1;
			add(itsAttributeFieldsPanel,aConstraint);
			aConstraint.gridx = 1;
			aConstraint.gridy = 1;
			add(itsAttributeValuesPanel,aConstraint);
		}
		
		private boolean isMasterNeeded()
		{
			return mIncludeMasterID || mIncludeMasterIPID;
		}
		
		/**
		 * Return the lable with the given the theContent.
		 * @param theContent String 
		 * @return JLabel label for the contnent.
		 */
		private JLabel getAttributeLabel(String theContent)
		{
			// Blank content becomes two spaces so the label still has text height and matching
			// rows stay level.
			JLabel aLabel = new JLabel(StringUtils.isNullOrEmpty(theContent) ? "  " : theContent);
			aLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			return aLabel;
		}
	}
	
	/**
	 * Supplies the rows to show and the patient ID and issuer used for the master ID lookup.
	 */
	private interface QCMoveEntityAttributes
	{
		public Map<String, Object> getAttributeMap();
		public String getPatientid();
		public String getPtIDIssuer();
	}
	
	class PatientEntityAttributes implements QCMoveEntityAttributes
	{
		private Patient itsPatient;
		private Study itsStudy;
		private Map<String, Object> itsAttributeMap;
		
		/** Patient Attributes will primarily have Patient specific attributes 
		 * primarily Patient Name, Date of Birth and Sex.
		 * @param thePatient Patient object.
		 */
		public PatientEntityAttributes(Patient thePatient)
		{
			itsPatient = thePatient;
			itsAttributeMap = new LinkedHashMap<String, Object>();
			// The patient's owning study supplies IPID, MRN, the fallback demographics and the
			// master ID lookup key.
			itsStudy = itsPatient.getOwner().getStudy();
			initAttributes();
		}
		
		/**Initialize the Attributes related to the Patient.
		 * 
		 */
		private void initAttributes()
		{	
			String aKey = null;
			String aValue = null;
			// Consolidated patient info is used when present, otherwise the study's patient
			// fields. Either way the order is name, sex, date of birth, then IPID and MRN.
			ConsolidatedPatientInfo consolidatedPatientInfo = itsPatient.getConsolidatedPatientInfo();
			if(consolidatedPatientInfo!=null){
				aKey = PATIENT_NAME;
				aValue = ClientDisplayUtils.formatDICOMPersonName(consolidatedPatientInfo.getPatientName());
				itsAttributeMap.put(aKey, aValue);
				
				// The sex row's label comes from a label lookup rather than a local constant.
				aKey = ClientDisplayUtils.getLabel("Management.Patient.Sex");
				aValue = ClientDisplayUtils.getFormattedSex(consolidatedPatientInfo.getSex());
				itsAttributeMap.put(aKey, aValue);
				
				aKey = DATE_OF_BIRTH;
				// May store null when the date is empty or cannot be parsed; the panel shows that
				// as a blank.
				aValue = QCMoveDialog.this.format(consolidatedPatientInfo.getDateOfBirth(), aKey);
				itsAttributeMap.put(aKey, aValue);
			}else{
				aKey = PATIENT_NAME;
				aValue = ClientDisplayUtils.formatDICOMPersonName(itsStudy.getPatientName());
				itsAttributeMap.put(aKey, aValue);
				
				aKey = ClientDisplayUtils.getLabel("Management.Patient.Sex");
				aValue = ClientDisplayUtils.getFormattedSex(itsStudy.getPatientSex());
				itsAttributeMap.put(aKey, aValue);
				
				aKey = DATE_OF_BIRTH;
				aValue = QCMoveDialog.this.format(itsStudy.getPatientBirthDate(), aKey);
				itsAttributeMap.put(aKey, aValue);
			}
			aKey = IPID;
			aValue = itsStudy.getPtIDIssuer();
			itsAttributeMap.put(aKey, aValue);
			
			aKey = MRN;
			aValue = itsStudy.getPatientID();
			itsAttributeMap.put(aKey, aValue);
		}
		
		
		public Map<String, Object> getAttributeMap()
		{
			return itsAttributeMap;
		}
		
		public String getPatientid()
		{
			return itsStudy.getPatientID();
		}
		
		public String getPtIDIssuer()
		{
			return itsStudy.getPtIDIssuer();
		}
		
	}
	
	class StudyEntityAttributes implements QCMoveEntityAttributes
	{
		private Study itsStudy;
		private Map<String, Object> itsAttributeMap;
		
		/** Study Attributes will primarily have Study Specific attributes 
		 * primarily Study Decription, Accession Number, Study Date, Institution Name and 
		 * Referring Physician.
		 * @param theStudy Study object.
		 */
		public StudyEntityAttributes(Study theStudy)
		{
			itsStudy = theStudy;
			itsAttributeMap = new LinkedHashMap<String, Object>();
			initAttributes();
		}
		
		/**Initialize the Attributes related to the Study.
		 * 
		 */
		private void initAttributes()
		{
			
			// The consolidated info is reached through study, owner, then patient, and only
			// overrides name, sex and date of birth.
			ConsolidatedPatientInfo consolidatedPatientInfo = itsStudy.getOwner().getPatient().getConsolidatedPatientInfo();
			String aKey = PATIENT_NAME;
			// The study's own value is computed first and then replaced whenever consolidated info
			// exists.
			String aValue = ClientDisplayUtils.formatDICOMPersonName(itsStudy.getPatientName());
			if(consolidatedPatientInfo!=null){
				aValue = ClientDisplayUtils.formatDICOMPersonName(consolidatedPatientInfo.getPatientName());
			}
			itsAttributeMap.put(aKey, aValue);
			
			aKey = IPID;
			aValue = itsStudy.getPtIDIssuer();
			itsAttributeMap.put(aKey, aValue);
			
			aKey = MRN;
			aValue = itsStudy.getPatientID();
			itsAttributeMap.put(aKey, aValue);
			
			aKey = ClientDisplayUtils.getLabel("Management.Patient.Sex");
			aValue = ClientDisplayUtils.getFormattedSex(itsStudy.getPatientSex());
			if(consolidatedPatientInfo!=null){
				aValue = ClientDisplayUtils.getFormattedSex(consolidatedPatientInfo.getSex());
			}
			itsAttributeMap.put(aKey, aValue);
			
			aKey = DATE_OF_BIRTH;
			aValue = QCMoveDialog.this.format(itsStudy.getPatientBirthDate(), aKey);
			if(consolidatedPatientInfo!=null){
				aValue = QCMoveDialog.this.format(consolidatedPatientInfo.getDateOfBirth(), aKey);
			}
			itsAttributeMap.put(aKey, aValue);
			
			aKey = STUDY_DESCRIPTION;
			aValue = itsStudy.getStudyDescription();
			itsAttributeMap.put(aKey, aValue);
			
			aKey = ACCESSION_NUMBER;
			aValue = itsStudy.getAccessionNumber();
			itsAttributeMap.put(aKey, aValue);
			
			aKey = STUDY_ID;
			aValue = itsStudy.getStudyID();
			itsAttributeMap.put(aKey, aValue);
			
			aKey = STUDY_DATE;
			// The study date goes through the same parsing and display format as the date of
			// birth.
			aValue = QCMoveDialog.this.format(itsStudy.getStudyDate(), aKey);
			itsAttributeMap.put(aKey, aValue);
			
			aKey = INSTITUTION_NAME;
			aValue = itsStudy.getInstitution();
			itsAttributeMap.put(aKey, aValue);
			
			aKey = REFERRING_PHYSICIAN;
			aValue = itsStudy.getReferPhysician();
			itsAttributeMap.put(aKey, aValue);
			
			aKey = STATION_NAME;
			aValue = itsStudy.getStationName();
			itsAttributeMap.put(aKey, aValue);						
		}

		/**
		 * 
		 * @see QCMoveDialog.QCMoveEntityAttributes#getAttributeMap()
		 */
		public Map<String, Object> getAttributeMap()
		{
			return itsAttributeMap;
		}
		
		public String getPatientid()
		{
			return itsStudy.getPatientID();
		}

		@Override
		public String getPtIDIssuer()
		{
			return itsStudy.getPtIDIssuer();
		}
	}
	
	/**
	 * Returns null for null or empty input, for a string no parser accepts, or after any
	 * exception. Otherwise it parses the string as a DICOM date-time, then as yyyy-MM-dd when the
	 * string is at least 10 characters with dashes at indexes 4 and 7, otherwise as a DICOM date.
	 */
	private String format(String theSource, String theKey)
	{
		String aDateValue = null;
		if (!StringUtils.isNullOrEmpty(theSource))
		{
			try
			{
				Date aDate = DICOMDateTimeFormat.parse(theSource);
				if (aDate == null) 
			    {
			    	// A value like dddd-dd-dd passes this check and is parsed with the ISO
			    	// pattern, while a compact value like dddddddd falls to the DICOM date parser.
			    	if ((theSource.length() >= 10) && (theSource.charAt(4) == '-') && (theSource.charAt(7) == '-')) 
			    	{
			    		aDate = new SimpleDateFormat("yyyy-MM-dd").parse(theSource);
			    	}
			    	else 
			    	{
			    		aDate = DICOMDateFormat.parse(theSource);
			    	}
		        }
				
				if (aDate != null)
				{
					// Parsed dates are shown in the UI's default date format whatever their input
					// form.
					aDateValue = UIUtilities.getDefaultDateFormat().format(aDate);
				}
			}
			catch (Exception anException)
			{
				// The key names which attribute failed; the error is logged and not thrown, and
				// the method returns null.
				itsLogger.error("Error Parsing the "+theKey+" "+anException.getMessage()+" "+anException);
			}
		}
		
		return aDateValue;
	}
	
	/**Return the User Option after the interaction with the dialog box.
	 * @return int QCMoveDialog#PERFORM_MOVE or QCMoveDialog#CANCEL
	 */
	public int getUserOption()
	{
		// Meaningful once the dialog has been disposed by a button; until then it holds CANCEL.
		return itsUserOption;
	}
	
	/** called to set the title border of the Entity Attribute Panel.*/
	private  TitledBorder getTitledBorder(String titleName){
		TitledBorder aTitledBorder = new TitledBorder(titleName);
		// Only the title text is drawn in white; the border line is otherwise left as it is.
		aTitledBorder.setTitleColor(Color.WHITE);
		return aTitledBorder;
	}

}
