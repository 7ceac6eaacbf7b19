package com.zennerel.pacs.qc.editor.tree;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCDSPSeriesModel;
import com.zennerel.pacs.qc.editor.table.QCDSPStudyDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.table.QCStudySeriesDataModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * An study node in which the study related information is store such as study instance uid, 
 * study accession number etc. It uses the wrapper of Torvodor Study i.e {@link QCEditorStudy}. 
 * 
 */

public class QCTreeStudyNode extends DefaultQCTreeNode
{

    private static final long serialVersionUID = -5990071550965079155L; 

    /** Icon displayed when non prior study node is closed. */
    private static Icon PCS_COLLAPSED_STUDY_ICON;
    
    /** Icon displayed when non prior study node is open. */
    private static Icon PCS_EXPAND_STUDY_ICON;
    
    /** Icon displayed when prior study node is closed. */
    private static Icon SP_COLLAPSED_STUDY_ICON;
    
    /** Icon displayed when prior study node is open. */
    private static Icon SP_EXPAND_STUDY_ICON;
    
    /** The reference to the patient node in which the study belongs to. */
    private QCTreePatientNode itsPatientNode;
    
    /** The reference to the user object of this node instance. */
    private QCEditorStudy itsSelectedObject;
    
    /** Placeholder series created for the DSP study table, freed on finalize. */
    private List<Series> itsSeriesList = new ArrayList<Series>();
    
    /**
     * PCS and MPI study nodes share the PCS icons. Every other study node gets the SP icons.
     */
    private boolean isPCSNode;
    
    private boolean isMPINode;
    
    static
    {
        if (LookAndFeelManager.useLightUI())
        {
            PCS_COLLAPSED_STUDY_ICON = ImageLoader.getImageIcon("studyclose_dark.png");
            PCS_EXPAND_STUDY_ICON = ImageLoader.getImageIcon("studyopen_dark.png");
            SP_COLLAPSED_STUDY_ICON = ImageLoader.getImageIcon("sp_studyclose_dark.png");
            SP_EXPAND_STUDY_ICON = ImageLoader.getImageIcon("sp_studyopen_dark.png");
        }
        else
        {
            PCS_COLLAPSED_STUDY_ICON = ImageLoader.getImageIcon("studyclose.png");
            PCS_EXPAND_STUDY_ICON = ImageLoader.getImageIcon("studyopen.png");
            SP_COLLAPSED_STUDY_ICON = ImageLoader.getImageIcon("sp_studyclose.png");
            SP_EXPAND_STUDY_ICON = ImageLoader.getImageIcon("sp_studyopen.png");
        }

    }
    
    /**
     * Constructs the study node with QC editor study.
     * 
     * @param aStudy The wrapper of Torvodor study.
     * @param thePatientNode The patient node where this study node belongs.
     * @param theDSPFlag whether the node is used in the DSP workflow.
     * 
     *@see DefaultQCTreeNode
     */
    
    public QCTreeStudyNode(final QCEditorStudy aStudy,
            final QCTreePatientNode thePatientNode, final boolean theDSPFlag)
    { 
       super(aStudy); 
       itsPatientNode = thePatientNode; 
       // Sets the inherited DSP flag, which picks the table model branch in getTableModelImpl.
       itsDSPFlag = theDSPFlag;
       itsSelectedObject = aStudy; 
    }
    
    /**
     * Constructs the study node with the study for comparison and the patient node to which
     * it belongs to.
     * 
     * @param theStudy the next study instance used for comparison
     * @param thePatientNode the parent of the study node.
     */
    public QCTreeStudyNode(final QCEditorStudy theStudy, final QCTreePatientNode thePatientNode)
    {
        // Nodes built this way always take the non-DSP table model path.
        this(theStudy, thePatientNode, false);
    }
    
    /**
     * Constructs the study node without a parent patient node.
     * 
     * @param theStudy the study for comparison
     * @param theDSPFlag whether the node is used in the DSP workflow.
     */
    public QCTreeStudyNode(final QCEditorStudy theStudy, final boolean theDSPFlag)
    {
        // No patient node is set, so itsPatientNode stays null. The non-DSP branch of
        // getTableModelImpl and getSeriesImageModel both read it, so nodes built here need the DSP
        // flag.
        super(theStudy);
        itsDSPFlag = theDSPFlag;
        itsSelectedObject = theStudy; 
    }
    
    /**
     * Returns the study user object associated with this study node.The returned value must be 
     * QCEditorStudy or Torvodor Study.Since it is polymorphic so the actual type of the object 
     * created must be determined at runtime.
     * 
     * @return the study object.
     */
    
    public Object getStudy()
    {
        // The field is declared as QCEditorStudy, so this test fails only when it is null. The
        // user object is then cast to TorvodorStudy.
        if (itsSelectedObject instanceof QCEditorStudy)
           return (QCEditorStudy) getUserObject();
        else 
           return (TorvodorStudy) getUserObject();
    }
    
    /**
     * Adds the series node to the study node as a child.
     * 
     * @param theSeriesNode the children of the study node.
     */
    
    public void addChild(QCTreeSeriesNode theSeriesNode)
    {
        super.add(theSeriesNode);       
    }
        
    public void setPCSNode(boolean isPCSNode)
    {
        this.isPCSNode = isPCSNode;
    }
    
    public void setMPINode(boolean isMPINode)
    {
        this.isMPINode = isMPINode;
    }
    
    @Override
    public String getLabelText()
    {
        String aStudyLabel =  QCFormatTextUtil.getStudyLabel(getStudy());       
        // Appends the accession number and date suffix. For example, accession "A1" with no study
        // date adds only ", A1".
        aStudyLabel = aStudyLabel + getDSPStudyLableText();
        return aStudyLabel;
    }
    
    @Override
    public Icon getIcon(boolean theExpanded)
    {
        //checks study node is of prior study or not
        if (isPCSNode || isMPINode)
           return theExpanded ? PCS_EXPAND_STUDY_ICON : PCS_COLLAPSED_STUDY_ICON;
        else
           return theExpanded ? SP_EXPAND_STUDY_ICON : SP_COLLAPSED_STUDY_ICON;
    }
    
    @Override
    protected AbstractQCTableDataModel getTableModelImpl()
    {
        // gets the table data model for DSP
        if (isDSPFlag() && itsSelectedObject instanceof QCEditorStudy)
        {
            // DSP workflow , gives only series model
            QCEditorStudy aQCStudy = itsSelectedObject;
            // An offline DSP study falls through to the study-level model below.
            if (aQCStudy != null && aQCStudy.isOnline())
            {
                if (aQCStudy.isLoaded())
                {                   
                    // A loaded study shows its real series list.
                    return new QCDSPSeriesModel(aQCStudy.getStudy().getSeriesList());
                }
                else 
                {
                   // An unloaded study gets one empty placeholder Series so the DSP study table
                   // can still be built. Each call adds another placeholder.
                   final List<Series> aSeriesList = new ArrayList<Series>(1) ;
                   //creating a seriesList with empty series object, this is just to make 
                   //a study table in DSP workflow   
                   aSeriesList.add(new Series());  
                   // The placeholder is remembered so finalize can free it. The list keeps growing
                   // with every call until the node is finalized.
                   itsSeriesList.addAll(aSeriesList);              
                   return new QCDSPSeriesModel(aSeriesList);              
                }
            }
            return new QCDSPStudyDataModel(itsSelectedObject);
        }
        // gets the table data model for PreFetch
        return itsPatientNode.getStudySeriesModel(getStudyInstanceUID());
        
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Frees every placeholder created by getTableModelImpl. super.finalize runs last.
        for (Series aSeries : itsSeriesList)
            aSeries.freeInstance();
        itsSeriesList.clear();
        
        super.finalize();
    }
    
    /**
     * Sets the QCEditorStudy referenced by this node.
     * 
     * @param theSelectedObject
     */
    public void setSelectedObject(QCEditorStudy theSelectedObject)
    {
        // Changes only the field used by the type tests and the DSP table model. getStudy, the
        // label and the study UID still read the node's user object.
        itsSelectedObject = theSelectedObject;        
    }
    
    public String getStudyInstanceUID()
    {
        if (itsSelectedObject instanceof QCEditorStudy)
           return ((QCEditorStudy) getStudy()).getStudyInstanceUID();
        else 
           return ((TorvodorStudy) getStudy()).getStudyInstanceUID();
    }

    /**
     * Returns the QC data model which consists of the series image specified in the
     * parameter. 
     * 
     * @param theSeriesInsUid specifies the series instance uid for the series list model.
     * @return the series image model.
     */
    
    public AbstractQCTableDataModel getSeriesImageModel(String theSeriesInsUid)
    {
          // Requires a patient node. Fails if the patient node returns no model for this study
          // UID.
          QCStudySeriesDataModel aStudySeriesModel = itsPatientNode
                    .getStudySeriesModel(getStudyInstanceUID());
        
          // returns the series image model from QCStudySeriesModel
          return aStudySeriesModel.getSeriesImageModel(theSeriesInsUid);    
    }

    @Override
    public boolean sameAs(DefaultQCTreeNode theNodetoCompare)
    {
        final boolean isSametype = theNodetoCompare != null && 
                                   theNodetoCompare instanceof QCTreeStudyNode;        
        if(isSametype)
        {
            final String aStudyInsuid = ((QCTreeStudyNode) theNodetoCompare).getStudyInstanceUID();
            // Compares UIDs ignoring case. A null UID on the other node gives false.
            return aStudyInsuid != null && aStudyInsuid.equalsIgnoreCase(getStudyInstanceUID()) ? 
                                true : false;
        }         
        // study nodes are not same
        return false;
    }
    
    private String getDSPStudyLableText()
    {
        StringBuilder aBuilder = new StringBuilder();
        Object aSelectedStudy = getStudy();
        if (aSelectedStudy instanceof QCEditorStudy)
        {
           QCEditorStudy aQCStudy = (QCEditorStudy) aSelectedStudy;

           Study aStudy  = aQCStudy.getStudy();
           if (aStudy != null)
           {
               // Each part is added only when non-empty, with a ", " prefix. With accession "A1"
               // and a date, the result is ", A1, " followed by the formatted date.
               aBuilder.append(StringUtils.isNullOrEmpty(aStudy.getAccessionNumber()) ? "" :
                   ", " + aStudy.getAccessionNumber());
            
              aBuilder.append(StringUtils.isNullOrEmpty(aStudy.getStudyDate()) ? "" :
                   ", " + UIUtilities.formatDate(aStudy.getStudyDate()));
           }
        }
        else
        {
           // Any study object that is not a QCEditorStudy must be an TorvodorStudy, or this cast
           // throws.
           TorvodorStudy aStudy = ((TorvodorStudy)aSelectedStudy);
           aBuilder.append(StringUtils.isNullOrEmpty(aStudy.getAccessionNumber()) ? "" :
               ", " + aStudy.getAccessionNumber());
           
           aBuilder.append(StringUtils.isNullOrEmpty(aStudy.getStudyDate()) ? "" :
                   ", " + UIUtilities.formatDate(aStudy.getStudyDate()));
        }
        return aBuilder.toString();        
    }
    
}
