/*
 * Builds a Swing tree model with a root labelled "Study" and, for each modality, a chain of study,
 * series and image nodes whose user objects carry the modality text. A null or empty list leaves
 * only the root.
 */
package com.zennerel.pacs.qc.editor.ui.config;

import com.torvodor.viewer.synth.preferences.ItemNameField;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class QCModalityConfigTreeModel {

	private DefaultTreeModel itsInnerModel;
	private DefaultMutableTreeNode itsrootNode =
		new DefaultMutableTreeNode("Study");

	/**
	 * Constructor.
	 * 
	 * @param modalityList The list of modality
	 */
	public QCModalityConfigTreeModel(List<ItemNameField> modalityList) {
		super();
		itsInnerModel = new DefaultTreeModel(itsrootNode);

		if(modalityList == null || modalityList.isEmpty())
			return;

		for (ItemNameField element : modalityList) {
			DefaultMutableTreeNode studyNode =
					new DefaultMutableTreeNode(new StudyNode(	element.getText()+" Study", element.getText()));
			DefaultMutableTreeNode seriesNode =
					new DefaultMutableTreeNode(new SeriesNode(	element.getText()+" Series", element.getText()));
			DefaultMutableTreeNode imgNode =
					new DefaultMutableTreeNode(new ImageNode(	element.getText()+" Image", element.getText()));

			// Inserting at index 0 puts each new modality first, so the modalities appear in
			// reverse order: [CR, MR] gives "MR Study" above "CR Study", each holding one series
			// that holds one image.
			itsInnerModel.insertNodeInto(studyNode, itsrootNode, 0);
			itsInnerModel.insertNodeInto(seriesNode, studyNode, 0);
			itsInnerModel.insertNodeInto(imgNode, seriesNode, 0);
		}
	}

	public DefaultTreeModel getTreeModel() {
		return itsInnerModel;
	}
}
