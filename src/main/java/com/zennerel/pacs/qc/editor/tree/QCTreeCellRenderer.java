package com.zennerel.pacs.qc.editor.tree;

import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.log4j.Logger;

/**
 * the class represents the tree cell renderer that belonging to the JTree control for QC panel. 
 *
 */
public class QCTreeCellRenderer extends DefaultTreeCellRenderer {

	/**
	 * Unique identifier for this class serialization
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Logger for this class.
	 */
	private static final Logger itsLogger = 
		Logger.getLogger(QCTreeCellRenderer.class);
	
	/**
	 * Default constructor
	 */
	public QCTreeCellRenderer() {
		super();
		// Colours are fixed once at construction from the look and feel; a later switch is not
		// picked up.
		if (LookAndFeelManager.useLightUI()) {
			setTextSelectionColor(Color.BLACK);
			setBackgroundSelectionColor(Color.LIGHT_GRAY);
			setTextNonSelectionColor(Color.BLACK);
		} else {
			// set tree node font color for non-selection/ selection 
			setTextSelectionColor(Color.WHITE);
			// set background color for the selection
			setBackgroundSelectionColor(Color.BLUE);
			//set font color for non-selection
			setTextNonSelectionColor(Color.WHITE);			
		}
		
	}
	
	/**
	 * the function intentionally returns
	 * null so that no background is defined besides the icon image
	 */
	public Color getBackground(){
		return null;
	}
		
	/**
	 * Overridden version of the inherited function, provides additional features like labeling
	 * and icon drawing which is required for application functionality
	 */
	public Component getTreeCellRendererComponent(final JTree theTree, final Object theValue,
			boolean theSelected, boolean theExpanded, boolean theLeaf, int theRow,
			boolean theHasFocus) {
		itsLogger.debug("Enter into getTreeCellRendererComponent: Enter - for folder icon");
		JLabel aLabel = 
			(JLabel)super.getTreeCellRendererComponent(
					theTree,
					theValue,
					theSelected,
					theExpanded,
					theLeaf,
					theRow,
					theHasFocus);
		// Every value in the tree must be a DefaultQCTreeNode, or this cast throws
		// ClassCastException.
		DefaultQCTreeNode aNode = (DefaultQCTreeNode)theValue;
		String label = aNode.getLabelText();
		setToolTipText(label);
		// The timing is recorded on every render of a series node, so repaints add further
		// entries.
		if(ViewerApplication.isArgumentPresent("automationMode")){
			if(theValue instanceof QCTreeSeriesNode){
				QCTreeSeriesNode aQCTreeSeriesNode = (QCTreeSeriesNode)theValue;
				PerformanceMetrics.getInstance().addDocumentViewerTiming(aQCTreeSeriesNode.getStudyInstanceUID(), System.currentTimeMillis());
			}
		}
		// Replaces the toString() text that the super call set.
		aLabel.setText(label);
		/* To support folder icon and background selection color 
		 * in tree */
		Icon img = aNode.getIcon(theExpanded);
        aLabel.setIcon(img);
        // The same dark background is set whatever the selection state and look and feel.
        aLabel.setBackground(new Color(55, 55, 55));
        itsLogger.debug("Exit from getTreeCellRendererComponent: Exit - for folder icon");
		return aLabel;
	}

}
