package com.zennerel.pacs.qc.editor.tree;

import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.ConsolidatedPatientInfo;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCDSPStudyDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.table.QCPatientStudyDataModel;
import com.zennerel.pacs.qc.editor.table.QCStudySeriesDataModel;
import com.zennerel.util.PatientIDPair;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * The QCTreePatientNode represents a patient on the QC Panel tree.
 */

public class QCTreePatientNode extends DefaultQCTreeNode  {
	/**
	 * Unique identifier for this class
	 */                                                                                        
	private static final long serialVersionUID = 4290822229671494198L;
	/**
	 * Logger for this class
	 */
	private static final Logger itsLogger = 
		Logger.getLogger(QCTreePatientNode.class);
	/**
	 * Patient icons returned by getIcon for the cell renderer
	 */
	private static Icon COLLAPSED_PATIENT_ICON = null;
	private static Icon EXPAND_PATIENT_ICON = null;
	static{
		// To load Icons as per L and F
		if (LookAndFeelManager.useLightUI()) {
			COLLAPSED_PATIENT_ICON = ImageLoader
					.getImageIcon("patientcolaps_dark.png");
			EXPAND_PATIENT_ICON = ImageLoader
					.getImageIcon("patientexp_dark.png");
		} else {
			// Initialize the patient icons
			COLLAPSED_PATIENT_ICON = ImageLoader
					.getImageIcon("patientcolaps.png");
			EXPAND_PATIENT_ICON = ImageLoader
					.getImageIcon("patientexp.png");
		}
	}

	private List<QCEditorStudy> itsStudyList			= null;
	/**
	 * True only when this node made the QCEditorStudy objects itself; only then does finalize
	 * dispose them.
	 */
	private boolean itsStudyListOwned;
	private Object itsPatientObject;
	private QCTreeTopLevelNode itsQCTreeTopLevelNode = null;
	private QCNodeChangeListener masterIDListener;
	private boolean masterIDQueried;
	
	/**
	 * Creates a patient node for a loaded patient
	 * @param thePatient the patient object to use for this node
	 * @param itsPcsStudyList list of studies for this patient
	 * @param theDSPFlag indication that this patient node is from DSP 
	 * @param listener QCNodeChangeListener for masterID fetch
	 */
	public QCTreePatientNode(Patient thePatient, List<QCEditorStudy> itsPcsStudyList, boolean theDSPFlag, QCNodeChangeListener listener) {
		super(thePatient);
		// This copies the caller's list, while the studies in it stay shared and not owned. A null
		// list throws NullPointerException.
		itsStudyList = new ArrayList<QCEditorStudy>(itsPcsStudyList);
		itsStudyListOwned = false;
		itsPatientObject = thePatient;
		itsDSPFlag = theDSPFlag;
		if (listener != null) {
			masterIDListener = listener;
			// Master IDs are fetched only when a listener is supplied.
			queryMasterID();
		}
	}
	
	/**
	 * Creates a patient node from a DSP query result
	 * @param thePatient the patient object to use for this node
	 * @param listener QCNodeChangeListener for masterID fetch
	 */
	public QCTreePatientNode(PatientInfo thePatient, QCNodeChangeListener listener) {
		super(thePatient);
		itsPatientObject = thePatient;
		// Each Study is wrapped first and freed afterwards. With a null list, itsStudyList stays
		// null and nothing is owned.
		List<Study> studyList = StudyUtils.getStudyList(thePatient.getTorvodorStudies());
		if (studyList != null) {
			itsStudyList = new ArrayList<QCEditorStudy>(studyList.size());
			itsStudyListOwned = true;
			for (Study study : studyList) {
				itsStudyList.add(new QCEditorStudy(study));
				study.freeInstance();
			}
		}
		
		// Patients from a query result are always DSP nodes.
		itsDSPFlag = true;
		if (listener != null) {
			masterIDListener = listener;
			queryMasterID();
		}
	}
	
	/**
	 * Writes the pair to the patient object and to its consolidated info, because getPatientLabel
	 * may read either.
	 */
	private void updatePatientMasterInfo(PatientIDPair pair) {
        ConsolidatedPatientInfo cInfo = null;
        if (itsPatientObject instanceof Patient) {
		    Patient p = (Patient)itsPatientObject;
		    p.setMasterIPID(pair.getIpid());
		    p.setMasterPID(pair.getPid());
		    cInfo = p.getConsolidatedPatientInfo();
        } else if (itsPatientObject instanceof PatientInfo) {
        	PatientInfo patientInfo  = (PatientInfo)itsPatientObject;
        	patientInfo.setMasterIPID(pair.getIpid());
        	patientInfo.setMasterPID(pair.getPid());
		    cInfo = patientInfo.getConsolidatedPatientInfo();
        }
		
		if (cInfo != null) {
			cInfo.setMasterIPID(pair.getIpid());
			cInfo.setMasterPID(pair.getPid());
		}
	}
	
	public void queryMasterID() {
		// masterIDQueried is set only on the early path that reuses IDs from the first study.
		// Every other call queries again.
		if (masterIDQueried || !MasterIDManager.getInstance().shouldDisplayMasterID())
			return;
		    	
		String ipid = null;
		String pid = null;
        if (itsPatientObject instanceof Patient) {
		    Patient patient  = (Patient)itsPatientObject;
			if (itsStudyList != null && itsStudyList.size() > 0) {
				QCEditorStudy study = itsStudyList.get(0); 
				if (study.getPatient() != null && study.getPatient().getMasterPID() != null
						&& !study.getPatient().getMasterPID().equalsIgnoreCase("...")) {
					patient.setMasterIPID(study.getPatient().getMasterIPID());
					patient.setMasterPID(study.getPatient().getMasterPID());
					masterIDQueried = true;
					return;
				}
				// The source IDs come from the first study only.
				ipid = study.getStudy().getPtIDIssuer();
				pid = study.getStudy().getPatientID();
			} else {
				itsLogger.warn("No study info available for patient to query master ID, patient="+patient.getDisplayName());
					return;
			}
        } else if (itsPatientObject instanceof PatientInfo) {
        	PatientInfo patientInfo  = (PatientInfo)itsPatientObject;
			if (patientInfo.getTorvodorStudies() != null && patientInfo.getTorvodorStudies().length > 0) {
				TorvodorStudy study = patientInfo.getTorvodorStudies()[0]; 
				ipid = study.getPtIDIssuer();
				pid = study.getPatientID();
			} else {
				itsLogger.warn("No study available for PatientInfo to query for MasterID. patient: "+ patientInfo.getDisplayName());
			}
        }
        
        if (!StringUtils.isNullOrEmpty(ipid) && !StringUtils.isNullOrEmpty(pid)) {
            // The constructor takes (pid, ipid), the reverse of the variable order above.
            PatientIDPair sourcePair = new PatientIDPair(pid, ipid);
            PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair, 
            		new MasterIDFetchUICallback(pair -> {
	        			updatePatientMasterInfo(pair);
	        			if (masterIDListener != null) masterIDListener.nodeChanged(this);
            		}));
            
            // The returned pair is applied at once, before any callback.
            updatePatientMasterInfo(masterID);
            
        } else {
        	itsLogger.warn("Invalid ipid or pid for query masterID: ipid="+ipid+", pid="+pid);
        }
    }
	
	/**
	 * Creates a patient node under a top level node
	 * @param theQCTreeTopLevelNode the top level node this patient is associated with
	 * @param theStudyList the list of studies to use for this patient node
	 * @param listener QCNodeChangeListener for masterID fetch
	 */
	public QCTreePatientNode(final QCTreeTopLevelNode theQCTreeTopLevelNode, 
										final List<QCEditorStudy> theStudyList,
										QCNodeChangeListener listener) {
		//get the patient to use from the first study in the list
		this(theStudyList.get(0).getPatient(), theStudyList, false, listener);		
		// Set after this(...), so the top-level node is still null during the master ID query in
		// the delegated constructor. An empty list throws IndexOutOfBoundsException.
		itsQCTreeTopLevelNode = theQCTreeTopLevelNode;
	}
	
	/** Release and dispose of this node's data.
	 * @see java.lang.Object#finalize() */
	@Override
	protected void finalize() throws Throwable {
		// Studies shared with the caller are left alone; only owned ones are disposed.
		if ( itsStudyListOwned ) {
			for ( QCEditorStudy aQcEditorStudy : itsStudyList ) {
				aQcEditorStudy.dispose();
			}
			itsStudyList.clear();
		}

		super.finalize();
	}
	
	/**
	 * Return the patient associated with this node
	 * @return if the user object (node data) for this node is an object of type 
	 * Patient, then "Patient" object is returned else "PatientInfo" object is returned. 
	 */
	public Object getPatient() {
		// The user object is the one passed to super; its class matches itsPatientObject.
		if( itsPatientObject instanceof Patient)
			return (Patient)getUserObject();
		return (PatientInfo)getUserObject();
	}
	
	/**
	 * Return the label text for this node
	 */
	public String getLabelText() {
		return QCFormatTextUtil.getPatientLabel(getPatient());
	}
	
	/**
	 * Return the icon for this node
	 */
	public Icon getIcon(boolean theExpanded) {
		return theExpanded ? EXPAND_PATIENT_ICON : COLLAPSED_PATIENT_ICON;
	}

	
	/**
	 * Returns <code>TableModel</code> associate with this Patient Node 
	 * @return AbstractQCTableDataModel created for the table
	 */
	protected AbstractQCTableDataModel getTableModelImpl() {
		AbstractQCTableDataModel aPatientStudyDataModel = null;
		if (!isDSPFlag()) {
			// itsQCTreeTopLevelNode is null unless the top-level constructor was used.
			aPatientStudyDataModel = new QCPatientStudyDataModel(itsStudyList, itsQCTreeTopLevelNode);
		}
		else {
			aPatientStudyDataModel = new QCDSPStudyDataModel(itsStudyList);

		}
		return aPatientStudyDataModel;
	}
	
	/**
	 * This function returns StudySeriesModel of ManageStudies Model 
	 * @param theStudyInsUID study instance UID for which study series model is 
	 * required.
	 * @return QCStudySeriesDataModel StudySeriesModel
	 */
	public QCStudySeriesDataModel getStudySeriesModel(String theStudyInsUID){
		// Assumes a QCPatientStudyDataModel, which getTableModelImpl creates only when the DSP
		// flag is false.
		return 	((QCPatientStudyDataModel)getTableModel()).getStudySeriesModel(theStudyInsUID);		
	}
	/**
	 * Returns the patient ID.
	 * 
	 * @return the patient ID
	 */
	public int getID() {
		if(itsPatientObject instanceof Patient){
			return ((Patient)itsPatientObject).getID();
		}
		
		// A non-numeric PatientInfo ID throws NumberFormatException.
		return Integer.parseInt(((PatientInfo)getUserObject()).getID());
	}
	/**
	 * check if the Patients(One on Tree) & the Patient passed as argument are same.
	 * check is made on the basis of the patient's ID.
	 * @param theNodetoFind
	 * @return boolean
	 */
	@Override
	public boolean sameAs(DefaultQCTreeNode theNodetoFind) {
		if(theNodetoFind != null && theNodetoFind instanceof QCTreePatientNode){
			// Nodes are equal by numeric patient ID alone.
			return(getID() == ((QCTreePatientNode) theNodetoFind).getID());
		}
		
		return false;
	}
} // class QCTreePatientNode
