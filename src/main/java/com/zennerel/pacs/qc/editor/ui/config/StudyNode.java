package com.zennerel.pacs.qc.editor.ui.config;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import javax.swing.Icon;

/**
 * Tree user object for a study-level node. The modality is the key used to save this level's
 * column preferences when the node is deselected.
 */
public class StudyNode {
	/**
	 * The Study name displayed in the tree.
	 */
	private String itsName;

	private String itsModality;


	/**
	 * The closed study icon.
	 */
	private static Icon COLLAPSED_STUDY_ICON = null;
	
	/**
	 * The open study icon.
	 */
	private static Icon EXPAND_STUDY_ICON = null;
	
	static{
		// Icons are chosen once, at class load, so a later look-and-feel switch does not change
		// them. The light UI uses the _dark images.
		if( LookAndFeelManager.useLightUI()) {
			COLLAPSED_STUDY_ICON = ImageLoader.getImageIcon("studyclose_dark.png");
			EXPAND_STUDY_ICON = ImageLoader.getImageIcon("studyopen_dark.png");
		} else {
			COLLAPSED_STUDY_ICON = ImageLoader.getImageIcon("studyclose.png");
			EXPAND_STUDY_ICON = ImageLoader.getImageIcon("studyopen.png");
		}
	}

	/**
	 * Constructor.
	 * @param theName
	 */
	public StudyNode(String theName, String theModality) {
		super();
		itsName = theName;
		itsModality = theModality;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return itsName;
	}

	/**
	 * @param theName the name to set
	 */
	public void setName(String theName) {
		this.itsName = theName;
	}

	/**
	 * @param theExpanded the flag of expanded or not.
	 * @return the icon
	 */
	public Icon getIcon(boolean theExpanded) {
		// Open icon when expanded, closed icon otherwise.
		return (theExpanded ? EXPAND_STUDY_ICON
				: COLLAPSED_STUDY_ICON);
	}
	
	public String getModality() {
		return itsModality;
	}
	
	public void setModality(String theModality) {
		this.itsModality = theModality;
	}
}
