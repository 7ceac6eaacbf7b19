package com.zennerel.pacs.qc.editor.tree;

import com.torvodor.study.model.Patient;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.table.QCTopLevelPatientDataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

/**
 * An ultimate root for the entire QC tree. This node holds the
 * patient the outline is for.
 * 
 */
public class QCTreeTopLevelNode extends DefaultQCTreeNode
{
    /** A serial version UID of this class */
    private static final long serialVersionUID = 7516510374286335625L;
    
    /** The icon image used for closed tree nodes for this type of node. */
    private static Icon COLLAPSED_PATIENT_OUTLINE_ICON;
    
    /** The icon image used for opened tree nodes for this type of node. */
    private static Icon EXPAND_PATIENT_OUTLINE_ICON;  
    
    
    /** Patients list.*/
    private List<Patient> itsPatientList;
    
    /** The reference to an implementation of table data model. **/
    private QCTopLevelPatientDataModel itsTableDataModel;
    
    /**
     * Icons are chosen once per class load from the light UI setting.
     */
    static
    {
        if (LookAndFeelManager.useLightUI())
        {
            COLLAPSED_PATIENT_OUTLINE_ICON = ImageLoader.getImageIcon("person_outline_closed_dark.png");
            EXPAND_PATIENT_OUTLINE_ICON = ImageLoader.getImageIcon("person_outline_open_dark.png");
        }
        else
        {
            COLLAPSED_PATIENT_OUTLINE_ICON = ImageLoader.getImageIcon("person_outline_closed.png");
            EXPAND_PATIENT_OUTLINE_ICON = ImageLoader.getImageIcon("person_outline_open.png");
        }
    }
    
    /**
     * Constructs a top level node for the given patients and their prior studies.
     * 
     * @param thePatients the patients the outline belongs to.
     * @param pcsPriorStudyList the PCS prior studies.
     * @param spPriorStudyList the SP prior studies.
     * @param mpiPriorStudyList the MPI prior studies.
     */
    public QCTreeTopLevelNode(List<Patient> thePatients,
            List<QCEditorStudy> pcsPriorStudyList, List<Vector<QCEditorStudy>> spPriorStudyList,
            List<Vector<QCEditorStudy>> mpiPriorStudyList)
    {
        // The list is stored as given. getLabelText and getPatient read element 0, so it must hold
        // at least one patient.
        itsPatientList = thePatients;
        // Creates a table data model with the patient list and priors 
        // study list 
        itsTableDataModel = new QCTopLevelPatientDataModel(itsPatientList, 
                pcsPriorStudyList, spPriorStudyList, mpiPriorStudyList);            
    }
    
    /**
     * Constructs a top level node for the patient the outline belongs to.
     * 
     * @param thePatient
     */
    public QCTreeTopLevelNode(Patient thePatient)
    {
        // This constructor creates no table data model, so getTableModelImpl returns null for such
        // nodes.
        itsPatientList = new ArrayList<Patient>(1);
        
        itsPatientList.add(thePatient);
    }
    
    @Override
    public String getLabelText()
    {
    	// Gets the full patient name and other info from Patient object to show it in UI.
        String patientDemographics = QCFormatTextUtil.getPatientLabel(itsPatientList.get(0), false);
                
        // A null label becomes a single space. Otherwise " Outline" is appended, so "Patient A"
        // becomes "Patient A Outline".
        return (patientDemographics == null) ? " " : patientDemographics + " Outline";
    }

    @Override
    public Icon getIcon(boolean theExpanded)
    {
        return theExpanded ? EXPAND_PATIENT_OUTLINE_ICON : COLLAPSED_PATIENT_OUTLINE_ICON;
    }
    
    @Override
    protected AbstractQCTableDataModel getTableModelImpl()
    {
        return itsTableDataModel;
    }  
  
    /**
     * Returns a patient which this node is responsible for.
     * 
     * @return a patient object.
     */
    public Patient getPatient()
    {
        return itsPatientList.get(0);
    }

    @Override
    public boolean sameAs(DefaultQCTreeNode theNodetoFind)
    {
        if(theNodetoFind != null)
        {
           // Any two top-level nodes count as the same, whatever patients they hold.
           return theNodetoFind instanceof QCTreeTopLevelNode;
        	
        }
        return false;
    }
    
}
