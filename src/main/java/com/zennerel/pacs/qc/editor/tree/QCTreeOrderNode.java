package com.zennerel.pacs.qc.editor.tree;

import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCDSPStudyDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;

import javax.swing.Icon;

/**
 * Tree node for a single study from a DSP result, shown with one fixed icon.
 */
public class QCTreeOrderNode extends DefaultQCTreeNode{
	private static final long serialVersionUID = 8042101921290657176L;
	private static Icon ORDER_ICON = null;
	private TorvodorStudy itsTorvodorStudy;
	
	/**
	 * Create icon based on "Light UI" or default UI
	 */
	static {
		if (LookAndFeelManager.useLightUI()) {
			ORDER_ICON = ImageLoader.getImageIcon("order_node_dark.png");
		} else {
			ORDER_ICON = ImageLoader.getImageIcon("order_node.png");
		}
	}

	/**
	 *  Creates an order node for the given study
	 */
	public QCTreeOrderNode(final TorvodorStudy theTorvodorStudy, 
										final boolean theDSPFlag) {
		super(theTorvodorStudy);
		// itsDSPFlag is inherited and decides nothing inside this class.
		itsDSPFlag = theDSPFlag;
		itsTorvodorStudy = theTorvodorStudy;		
	}
	
	/**
	 * Returns study for this QCTreeOrderNode
	 * 
	 * @return study for this QCTreeOrderNode
	 */
	public  TorvodorStudy getStudy(){
		return itsTorvodorStudy;
	}
	
	/**
	 * Return label text of the node, combination of 
	 * study description, modalities, accession number and study date
	 * @return label text of the node 
	 */
	public String getLabelText() {
		return getDSPOrderLableText().toString();
	}
	
	/**
	 * Returns Icon for the Tree Node
	 * @return Icon
	 */
	public Icon getIcon(boolean theExpanded) {
		return ORDER_ICON;
	}

	/**
	 * This function creates a TableModel of the associated TorvodorStudy. This
	 * requires a Study object be created first, its table model created, and the
	 * study object freed before the table model is returned.
	 */
	protected AbstractQCTableDataModel getTableModelImpl() {
		// The model is built once and cached, so the study conversion runs only on the first call.
		if(itsTableModel == null){
			Study aStudy = StudyUtils.getStudyforTorvodorStudy(getStudy());
			//this new 'study' is owned by the model
			itsTableModel = new QCDSPStudyDataModel(new QCEditorStudy(aStudy));
			//freeInstance after the new QCEditorStudy has used this obj
			aStudy.freeInstance();
		}
		return itsTableModel;
	}

	@Override
	public boolean sameAs(DefaultQCTreeNode theNodetoCompare) {
		if(theNodetoCompare != null && theNodetoCompare instanceof QCTreeOrderNode){
			// Nodes match by label, ignoring case. Two studies with the same description,
			// modality, accession and date count as the same node.
			return ((QCTreeOrderNode) theNodetoCompare).getLabelText().equalsIgnoreCase(this.getLabelText());
			
		}
		return false;
	}

	public String getStudyInstanceUID(){
		return itsTorvodorStudy.getStudyInstanceUID();
	}
	
	
	// Build text for Original study node
	// <StudyDescription>, <Modalities>, <AccessionNumber>, <StudyDate>
	private String getDSPOrderLableText() {

		// Example: "CT HEAD, CT, A123, <date>". An empty accession or date is dropped with its
		// separator, but an empty modality still leaves "CT HEAD, , A123".
		StringBuilder aBuilder = new StringBuilder(
				QCFormatTextUtil.getStudyLabel(getStudy()));
		aBuilder.append(StringUtils.isNullOrEmpty(itsTorvodorStudy
				.getAccessionNumber()) ? "" : ", "
				+ itsTorvodorStudy.getAccessionNumber());
		aBuilder.append(StringUtils.isNullOrEmpty(itsTorvodorStudy.getStudyDate()) ? ""
				: ", " + UIUtilities.formatDate(itsTorvodorStudy.getStudyDate()));
		return aBuilder.toString();
	}
}
