package com.zennerel.pacs.qc.editor.tree;

import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.remote.client.QCOperationClient;
import com.torvodor.viewer.remote.client.QcOperationLevel;
import com.torvodor.viewer.remote.client.SeriesSummary;
import com.torvodor.viewer.remote.server.ServerContext;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/**
 * The Class DefaultQCTreeNode.
 */
public abstract class DefaultQCTreeNode extends DefaultMutableTreeNode {

	/**
	 * The Constant serialVersionUID.
	 */
	private static final long serialVersionUID = 6060538866408807093L;

	/**
     * The Constant itsLogger.
     */
    private static final Logger itsLogger = Logger.getLogger(DefaultQCTreeNode.class);

    protected AbstractQCTableDataModel itsTableModel;

	protected boolean itsDSPFlag = false;

    /**
     * retainTableSelection - flag to denote wet /dry retention of Series table selection.
     */
    private boolean itsRetainTableSelectionFlag = false;

    /**
     * Instantiates a new default qc tree node for patient node.
     *
     * @param thePatient
     *            the the Patient
     */
    protected DefaultQCTreeNode(Patient thePatient) {
        super(thePatient);
    }

    /**
     * Instantiates a new default qc tree node for Study Node.
     *
     * @param theStudy
     *            the the Study
     */
    protected DefaultQCTreeNode(QCEditorStudy theStudy) {
        super(theStudy);
    }

    /**
     * Instantiates a new default qc tree node for series node.
     *
     * @param theSeries
     *            the the Series
     */
    protected DefaultQCTreeNode(Series theSeries) {
        super(theSeries);
    }

    /**
     * Instantiates a new default qc tree node for root node.
     *
     */
    protected DefaultQCTreeNode() {
    }

    protected DefaultQCTreeNode(TorvodorStudy theTorvodorStudy) {
        super(theTorvodorStudy);
    }

    protected DefaultQCTreeNode(PatientInfo thePatientInfo){
    	super(thePatientInfo);
    }

    /**
     * Instantiates a new default qc tree node for Torvodor Series node.
     *
     * @param theTorvodorSeries
     *            the the Series
     */
    public DefaultQCTreeNode(SeriesSummary theTorvodorSeries) {
        super(theTorvodorSeries);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.tree.DefaultMutableTreeNode#toString()
     */
    @Override
	public String toString() {
        // Checks run in this order. An object matching none of them falls back to the default,
        // which is null when there is no user object.
        Object aUserObject = getUserObject();
        if (aUserObject instanceof Patient) {
            return ((Patient) aUserObject).getNormPatientName();
        }
        if (aUserObject instanceof Study) {
            return ((Study) aUserObject).getStudyDescription();
        }
        if (aUserObject instanceof Series) {
            return ((Series) aUserObject).getSeriesDescription();
        }
        if (aUserObject instanceof PatientInfo){
        	return ((PatientInfo)aUserObject).getNormPatientName();
        }
        if (aUserObject instanceof TorvodorStudy) {
            return ((TorvodorStudy) aUserObject).getStudyDescription();
        }
        if (aUserObject instanceof SeriesSummary) {
            return ((SeriesSummary) aUserObject).getSeriesDescription();
        }

        return super.toString();
    }

    /**
     * Builds the tree root node for the case of studies from PDE server.
     *
     * @param theSeries
     *            the the active series
     * @param thePriorStudyList
     *            the the prior study list
     * @param maximumTreeDepth
     *            the operation level of the option
     * @param listener
     * 			  the node change listener
     * @return the root node for the tree
     */
    public static QCTreePatientNode buildTreeRootNode(Series theSeries,
            List<QCEditorStudy> thePriorStudyList, QcOperationLevel maximumTreeDepth,
            boolean isPcsNode, boolean isMpiNode,
            QCNodeChangeListener listener) {
        // The list must be non-empty, or get(0) throws. The patient comes from the first study
        // only.
        Patient aPatient = thePriorStudyList.get(0).getPatient();

        QCTreePatientNode aPatientNode = new QCTreePatientNode(aPatient,
                thePriorStudyList, true, listener);

        // if PDE option is PATIENED_LEVEL, skip the study and series node creation.
        if (maximumTreeDepth == QcOperationLevel.PATIENTLEVEL) {

        	// At patient level the node is returned with no children.
        	return aPatientNode;
        }

        for (QCEditorStudy aQCStudy : thePriorStudyList) {
        	// skip the offline studies and proceed.
        	if(!aQCStudy.isOnline())
        	{
        		continue;
        	}

            Study aStudy = aQCStudy.getStudy();

            QCTreeStudyNode aStudyNode = new QCTreeStudyNode(aQCStudy,
                    aPatientNode, true);
            aStudyNode.setPCSNode(isPcsNode);
            aStudyNode.setMPINode(isMpiNode);
            aPatientNode.add(aStudyNode);

            // If the option is STUDY_LEVEL, skip series node creation.
            if (maximumTreeDepth == QcOperationLevel.STUDYLEVEL) {
                continue;
            }

            SortableArrayList<Series> aSeriesList = aStudy.getSeriesList();

            // With no active series, no series nodes are added for any study.
            if (aSeriesList != null && theSeries != null) {
                for (Series aSeries : aSeriesList) {

                    // The active series is skipped.
                    if (!aSeries.getSeriesInstanceUID().equals(
                            theSeries.getSeriesInstanceUID())) {
                        QCTreeSeriesNode aSeriesNode = new QCTreeSeriesNode(
                                aSeries, aStudyNode);
                        aStudyNode.addChild(aSeriesNode);
                    }
                }
            }

        }

        return aPatientNode;

    }

    /**
     * Builds the tree root node with a top level node as root.
     * @param pcsPriorStudyList
     *            the the pcs prior study list.
     * @param sopPriorStudyList
     *            the the sop prior study list.
     * @param mpiPriorStudyList
     *            the the mpi prior study list.
     * @param theNonImageSeriesRequired
     * 			  Flag used for whether non-image series only required(QC_Edit_Fix) or
     * 			  all series required(QC_Edit_Create).
     * @param listener
     * 			  the node change listener
     * @return the root node for the tree
     */

    public static QCTreeTopLevelNode buildTreeRootNode(List<QCEditorStudy> pcsPriorStudyList, List<Vector<QCEditorStudy>> sopPriorStudyList,
    		List<Vector<QCEditorStudy>> mpiPriorStudyList, boolean theNonImageSeriesRequired, QCNodeChangeListener listener)
    {

    	// Patients are gathered in PCS, MPI, SOP order and empty vectors are skipped. The patient
    	// nodes below follow the same order and the same skipping, so list positions and child
    	// indexes line up.
    	List<Patient> patList = new ArrayList<Patient>(1);

    	if(!pcsPriorStudyList.isEmpty())
    		patList.add(pcsPriorStudyList.get(0).getPatient());

    	for(Vector<QCEditorStudy> studyVector:mpiPriorStudyList)
    	{
    		if(!studyVector.isEmpty())
    			patList.add(studyVector.get(0).getPatient());
    	}

    	for(Vector<QCEditorStudy> studyVector:sopPriorStudyList)
    	{
    		if(!studyVector.isEmpty())
    			patList.add(studyVector.get(0).getPatient());
    	}

    	QCTreeTopLevelNode aRootNode = new QCTreeTopLevelNode(patList, pcsPriorStudyList,sopPriorStudyList, mpiPriorStudyList);

    	// This must keep the same PCS, MPI, SOP order and empty-list skipping as patList above.
    	if(!pcsPriorStudyList.isEmpty())
    	{
    		QCTreePatientNode pcsPatientNode = BuildQCTreePatientNode(aRootNode, pcsPriorStudyList, true, false, theNonImageSeriesRequired, listener );
    		aRootNode.add(pcsPatientNode);
    	}

    	for(Vector<QCEditorStudy> studyVector:mpiPriorStudyList)
    	{
    		if(!studyVector.isEmpty())
    		{
    			QCTreePatientNode mpiPatientNode = BuildQCTreePatientNode(aRootNode, studyVector, false, true, theNonImageSeriesRequired, listener );
    			aRootNode.add(mpiPatientNode);
    		}
    	}

    	for(Vector<QCEditorStudy> studyVector:sopPriorStudyList)
    	{
    		if(!studyVector.isEmpty())
    		{
    			QCTreePatientNode soPatientNode = BuildQCTreePatientNode(aRootNode, studyVector, false, false, theNonImageSeriesRequired, listener );
    			aRootNode.add(soPatientNode);
    		}
    	}

    	return aRootNode;
   }


    private static QCTreePatientNode BuildQCTreePatientNode(QCTreeTopLevelNode aRootNode,
    		List<QCEditorStudy> aStudyList, boolean isPCSNode, boolean isMPINode,
    		boolean theNonImageSeriesRequired,
    		QCNodeChangeListener listener)
    {
    	QCTreePatientNode aPatientNode = new QCTreePatientNode(aRootNode, aStudyList, listener);

        // Unlike the other builders, every study gets a node here, offline ones included.
        for (QCEditorStudy aQCStudy : aStudyList) {

        	QCTreeStudyNode aStudyNode= new QCTreeStudyNode(aQCStudy, aPatientNode);
        	aStudyNode.setPCSNode(isPCSNode);
        	aStudyNode.setMPINode(isMPINode);

        	aPatientNode.add(aStudyNode);

        	Study aStudy = aQCStudy.getStudy();

        	List<Series> aSeriesList = null;

        	// Only the DICOM series list is used when non-image series are required. Otherwise the
        	// full series list is used.
        	if(theNonImageSeriesRequired)
        		aSeriesList = aStudy.getDICOMSeriesList();
        	else
        		aSeriesList = aStudy.getSeriesList();

        	// A null series list gives an offline, non-external study no series nodes. Any other
        	// study gets one blank Series so its study node still has a child.
        	if(aSeriesList==null){
        		if(!aQCStudy.isOnline() && !aQCStudy.isExternalStudy()){
        			aSeriesList = new ArrayList<Series>(0);
        		}
        		else{
        			// If the study is an online one but has no series in the configured service or external bit is set as ON,
        			// create a dummy series node
        			aSeriesList = new ArrayList<Series>(1);
        			aSeriesList.add(new Series());
        		}
        	}

        	for (Series aSeries : aSeriesList) {
                QCTreeSeriesNode aSeriesNode = new QCTreeSeriesNode(
                        aSeries, aStudyNode);
                aStudyNode.addChild(aSeriesNode);
            }
        }

        return aPatientNode;
    }

    /**
     * getLabelText - returns text to be used as label for header row when tree selection
     * is cancelled..
     * @return the label text
     */
    public abstract String getLabelText();

    /**
     * getIcon - return Icon associated with the node.
     * @param extendedState the extended state flag
     *
     * @return icon to be aligned with header Label.
     */
    public abstract Icon getIcon(boolean extendedState);

    /**
     * The model is built lazily, once per node. Synchronizing stops two threads from each building
     * one.
     */
    public synchronized AbstractQCTableDataModel getTableModel() {
    	if(itsTableModel== null)
    		itsTableModel = getTableModelImpl();

    	return itsTableModel;
    }

    /**
     * getTableModelImpl - return the data model associated with
     * the selected node.
     *
     * @return abstract table model.
     */
    protected abstract AbstractQCTableDataModel getTableModelImpl();


    /**
     * Builds the tree root node and populate all series details for comparison/difference QC edit level option's.
     *
     * @param thePatientInfo
     *            the the TorvodorPatient for the selected patient
     * @param theServerURL
     * 	     		the UrlLink of the selected server
     * @param maximumTreeDepth
     *            the operation level of the option
     * @return the patient node for the tree
     */
    public static QCTreePatientNode buildTreeRootNode(PatientInfo thePatientInfo,
    		String theServerURL,
            QcOperationLevel maximumTreeDepth, String theCurrentSeriesInstanceUID,
            StudyManager studyManager,
            QCNodeChangeListener listener,
            QCEditorWindowPanel qcEditorWindowPanel) {

        QCTreePatientNode qcTreePatientNode = new QCTreePatientNode(thePatientInfo, listener);

        // if PDE option is PATIENED_LEVEL, skip the study and series node creation.
        if (maximumTreeDepth == QcOperationLevel.PATIENTLEVEL) {
        	return qcTreePatientNode;
        }

        TorvodorStudy[] torvodorStudyList = thePatientInfo.getTorvodorStudies();

        if(torvodorStudyList!=null) {

        	List<QCEditorStudy> qcEditorStudyList = new ArrayList<QCEditorStudy>(torvodorStudyList.length);

        	PDEServiceClient remotePDEClient = new PDEServiceClient(new ServerContext(theServerURL));

        	for(TorvodorStudy anTorvodorStudy:torvodorStudyList){
        		// Invalid TorvodorStudy will be discarded
				String aStudyInstanceUID = anTorvodorStudy.getStudyInstanceUID();
				// Studies with no UID are dropped, as are studies that are locked but not opened
				// as primary, jailed studies and studies still to be retrieved. Order nodes cover
				// UID-less entries separately.
				if (StringUtils.isNullOrEmpty(aStudyInstanceUID)
						|| qcEditorWindowPanel.isStudyLockedButNotOpenedInQcAsPrimary(aStudyInstanceUID)
						|| studyManager.isJailedStudy(aStudyInstanceUID)
						|| QCRequestManager.isStudyTobeRetrieved(theServerURL, aStudyInstanceUID)) {
					continue;
				}

        		StudyInfo aStudyInfo = QCViewerUtil.getStudyInfo(studyManager,
        				anTorvodorStudy.getStudyInstanceUID(), theServerURL);


        		// If the local lookup yields no study, the study is fetched from the PDE server. A
        		// failure is logged and the study is left out of the tree.
        		if(aStudyInfo == null || aStudyInfo.getStudy()==null){
        			try {
        				com.torvodor.viewer.remote.client.StudyInfo tSI = remotePDEClient.getStudy(anTorvodorStudy.getStudyInstanceUID());
        				qcEditorStudyList.add(new QCEditorStudy(tSI));
        			}
        			catch(Exception e) {
        				itsLogger.error("Error while getting StudyInfo for watermarked study", e);
        			}
        		}
        		else
        			qcEditorStudyList.add(new QCEditorStudy(aStudyInfo));

        		// The instance is freed only after QCEditorStudy has been built from it. This also
        		// happens when it held no study.
        		if(aStudyInfo !=null)
        			aStudyInfo.freeInstance();
        	}


        	for(QCEditorStudy qcStudy:qcEditorStudyList){

            	// skip the offline studies and proceed.
            	if(!qcStudy.isOnline()){
            		continue;
            	}

            	// This uses add rather than addChild, unlike the other builders.
            	QCTreeStudyNode qcTreeStudyNode = new QCTreeStudyNode(qcStudy, true);
            	qcTreeStudyNode.setPCSNode(true);
            	qcTreePatientNode.add(qcTreeStudyNode);

            	if(maximumTreeDepth == QcOperationLevel.STUDYLEVEL)
            		continue;

            	List<Series> aSeriesList = qcStudy.getStudy().getSeriesList();

            	// The server's series summaries only decide whether series nodes appear at all.
            	// The nodes come from the local Series list. The call also fills the class-wide
            	// cache for this study.
            	if(aSeriesList != null && aSeriesList.size()>0
            			&& qcStudy.getStudyInstanceUID() != null){
            		List<SeriesSummary> aSeriesSummaryList = DefaultQCTreeNode.getTorvodorSeriesSummary(
            																theServerURL, qcStudy.getStudyInstanceUID());
            		if(aSeriesSummaryList != null && !aSeriesSummaryList.isEmpty()){

            			for (Series aSeries : aSeriesList) {

            				// The current series is left out. Each series UID must be non-null, or
            				// equals throws.
            				if(!aSeries.getSeriesInstanceUID().equals(theCurrentSeriesInstanceUID)) {
            					QCTreeSeriesNode aTorvodorSeriesNode = new QCTreeSeriesNode(aSeries,
                                           qcTreeStudyNode);
            					qcTreeStudyNode.add(aTorvodorSeriesNode);
            				}
            			}
            		}

            	}
        	}
        }
        return qcTreePatientNode;
    }

    /**
     *  Create TORVODOR order node and attach to the tree.
     * @param thePatientInfo TORVODOR patient info object.
     * @param theTreePatientNode tree node for the patient
     */
    public static void addQCTreeOrderNode(PatientInfo thePatientInfo, QCTreePatientNode theTreePatientNode) {
    	TorvodorStudy[] torvodorStudyList = thePatientInfo.getTorvodorStudies();
        // A null node, a null array or an empty array leaves the tree unchanged.
        if (torvodorStudyList == null || theTreePatientNode == null || torvodorStudyList.length == 0) {
        	return;
        }

        // only TorvodorStudies without a study instance UID become order nodes
        for (TorvodorStudy anTorvodorStudy : torvodorStudyList) {
        	if (StringUtils.isNullOrEmpty(anTorvodorStudy.getStudyInstanceUID())) {
        		QCTreeOrderNode anOrderNode = new QCTreeOrderNode(anTorvodorStudy, true);
        		theTreePatientNode.add(anOrderNode);
        	}
        }
    }

	/**
	 * The cache is keyed by study instance UID alone, not by server URL. This class only ever adds
	 * entries and never removes them.
	 */
	private static final Map<String,List<SeriesSummary>> itsStudySeriesMap = new HashMap<String,List<SeriesSummary>>(); // Class scope cache

	/**
	 * Return the list of Torvodor Series's in the study.
	 * @param theServerURL the Torvodor URL.
	 * @param theStudyInstanceUID the Study Instance UID to retrieve Torvodor Series
	 * @return List of DML Series names for the study.
	 */
	public static List<SeriesSummary> getTorvodorSeriesSummary(String theServerURL, String theStudyInstanceUID) {

		// A null or empty UID returns this empty list. Otherwise the result is null when nothing
		// is cached and the server gives nothing, because the server URL is empty, the call fails
		// or it returns null.
		List<SeriesSummary> aResultList = new ArrayList<SeriesSummary>();

		if (!StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
				aResultList = itsStudySeriesMap.get(theStudyInstanceUID);

				//TODO - Can the getSeries() be protected by a "sempahore" - if two tree nodes request the same study series name list
				// it will be retrieved twice.

				if (aResultList == null && !StringUtils.isNullOrEmpty(theServerURL)) {

					// Query Torvodor - see if we can get series list for the study by UID
					QCOperationClient aQCRequestClient = QCRequestManager.getRequestClient(theServerURL);
					try {

						// Get series list by study instance UID.
						List<SeriesSummary> aSeriesNameList = aQCRequestClient.getSeriesSummary(theStudyInstanceUID);

						// A null answer is not cached, so the next call asks the server again.
						if (aSeriesNameList != null) {
							aResultList = aSeriesNameList;
							itsStudySeriesMap.put(theStudyInstanceUID, aSeriesNameList);
						}
					}
					catch (Exception theException) {
						itsLogger.error("Error while getting Torvodor Series Summary", theException);
					}
				}
		}

		return aResultList;
	}

	public boolean isDSPFlag() {

		return itsDSPFlag;
	}

	/**
	 * fetches series available for the study from cache.
	 *
	 * @param theStudyInstanceUID
	 * @return List of series for that study.
	 */

	public List<SeriesSummary> getSeriesForStudy(String theStudyInstanceUID) {

		// This only reads the cache and never queries the server. It returns null for a study that
		// was never fetched.
		List<SeriesSummary> aSeriesList =  itsStudySeriesMap.get(theStudyInstanceUID);
		return aSeriesList;
	}

    /**
     * retainTableSelection - check that the table selection is required to be retained for the
     * selected node when the node is returned to.
     * @return flag
     */
    public boolean isRetainTableSelection() {
        return itsRetainTableSelectionFlag;
    }
    
    /**
     * retainTableSelection - sets flag to prevent change in study selection.
     *
     * @param theRetention - flag
     */
    public void retainTableSelection(boolean theRetention) {
        itsRetainTableSelectionFlag = theRetention;
    }

	/**
	 * This is true by default, so node changes refresh the viewport unless it is turned off.
	 */
	private boolean itsRefreshViewport = true;
    
    /**
     * @return True if the viewport is to be refreshed on a node change event.
     */
    public boolean refreshViewport() {
    	return itsRefreshViewport;
    }

    /**
     * @param refresh Sets the flag which decides whether to refresh the viewport or not on a node change event
     */
    public void setRefreshViewport(boolean refresh) {
    	this.itsRefreshViewport = refresh;
    }

	/**
	 *
	 * @param theOtherNode Node to be compared
	 * @return true if this is the same node as the other node
	 */
	public abstract boolean sameAs(DefaultQCTreeNode theOtherNode);

	public interface QCNodeChangeListener
	{
		public void nodeChanged(DefaultQCTreeNode theNode);
	}
}
