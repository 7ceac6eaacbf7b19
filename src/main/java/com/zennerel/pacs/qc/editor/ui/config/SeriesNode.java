package com.zennerel.pacs.qc.editor.ui.config;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Tree user object for a series-level node. The modality is the key used to save this level's
 * column preferences when the node is deselected.
 */
public class SeriesNode {
	/**
	 * The Series name displayed in the tree.
	 */
	private String itsName;

	private String itsModality;

	/**
	 * The closed series icon.
	 */
	private static Icon COLLAPSED_SERIES_ICON = null;
	
	/**
	 * The open series icon.
	 */
	private static ImageIcon EXPAND_SERIES_ICON = null;
	
	static{
		// Icons are chosen once, at class load, so a later look-and-feel switch does not change
		// them. The light UI uses the _dark images.
		if( LookAndFeelManager.useLightUI()) {
			COLLAPSED_SERIES_ICON = ImageLoader.getImageIcon("seriesclose_dark.png");
			EXPAND_SERIES_ICON = ImageLoader.getImageIcon("seriesopen_dark.png");
		} else {
			COLLAPSED_SERIES_ICON = ImageLoader.getImageIcon("seriesclose.png");
			EXPAND_SERIES_ICON = ImageLoader.getImageIcon("seriesopen.png");
		}
	}
	
	/**
	 * Constructor.
	 * @param theName
	 */
	public SeriesNode(String theName, String theModality) {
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
		return (theExpanded ? EXPAND_SERIES_ICON
				: COLLAPSED_SERIES_ICON);
	}
	
	public String getModality() {
		return itsModality;
	}
	
	public void setModality(String theModality) {
		this.itsModality = theModality;
	}
}
