package com.zennerel.pacs.qc.editor.tree;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.pacs.qc.editor.table.AbstractQCTableDataModel;
import com.zennerel.pacs.qc.editor.table.QCDSPStudyDataModel;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;

import java.util.List;

import javax.swing.Icon;

/**
 * Tree node labelled "New Patient" with no studies, matching no other node.
 */
public class QCTreeNewPatientNode extends DefaultQCTreeNode {
	/**
	 * Default Serial UID.
	 */
	private static final long serialVersionUID = -332579710197208644L;
	/**
	 * Patient icons returned by getIcon for the cell renderer
	 */
	private static Icon COLLAPSED_PATIENT_ICON = null;
	private static Icon EXPAND_PATIENT_ICON = null;
	
	
	static {
		// To load Icons as per L and F
		if (LookAndFeelManager.useLightUI()) {
			// Icons are chosen once, when the class loads, from the look and feel in use then.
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

	/**
	 * Default constructor
	 */
	public QCTreeNewPatientNode() {
		super();
	}

	@Override
	protected AbstractQCTableDataModel getTableModelImpl() {
		// The cast picks the List constructor for the null argument; the list is empty.
		AbstractQCTableDataModel model = new QCDSPStudyDataModel((List<QCEditorStudy>)null);
		return model;
	}

	@Override
	public String getLabelText() {
			return "New Patient";
	}

	@Override
	public Icon getIcon(boolean theExpanded) {
		return theExpanded ? EXPAND_PATIENT_ICON : COLLAPSED_PATIENT_ICON;
	}

	/* 
	 * A new patient node never matches another node.
	 */
	@Override
	public boolean sameAs(DefaultQCTreeNode theNodetoCompare) {
		// This is false even when compared with itself.
		return false;
	}
	
}
