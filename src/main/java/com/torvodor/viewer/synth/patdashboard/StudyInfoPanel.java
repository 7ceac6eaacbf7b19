package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.VerticalJLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.WindowModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * This class is a panel used for display various studies headers with their icons.
 *
 */
public class StudyInfoPanel extends GradientPanel {

	private static final long serialVersionUID = -797507260098833776L;
	private final int FONT_SIZE = 12;	
	private static final Logger itsLogger = Logger.getLogger(StudyInfoPanel.class);		
	private boolean itsShowWarningFlag;
	private String itsWarningToolTip;
	private String itsHeaderText;
	private String itsHeaderTextToolTip;
	private JLabel itsWarningLabel;
	private JLabel itsIconWithTextLabel;
	private WindowModel itsWindowModel;
	private boolean itsHorizontalAlign;
/**
 * 
 * @param theWindowModel : WindowModel object used to render the small study icon.
 * @param theHeaderText : The text which would be displayed as the label on the panel 
 * @param theHeaderTextToolTip
 * @param isShowWarning
 * @param theWarningToolTip
 * @param isHorizontalAlign : boolean flag representing the orientation of the panel.
 */	
	
	public StudyInfoPanel (WindowModel theWindowModel , String theHeaderText , String theHeaderTextToolTip , boolean isShowWarning , String theWarningToolTip , boolean isHorizontalAlign) {		
		super( new Color(55, 55, 55),new Color(53, 53, 53),new Color(23, 23, 23), 0.05f, 0.1f, Color.BLACK, 7, 7);
		itsWindowModel = theWindowModel;		
		itsShowWarningFlag = isShowWarning;
		itsWarningToolTip = theWarningToolTip;
		itsHeaderText = theHeaderText;
		itsHeaderTextToolTip = theHeaderTextToolTip;
		itsHorizontalAlign = isHorizontalAlign;
		initGUI();
	}
			
	
	/**
	 * Initializes the UI for the panel.
	 */
	private void initGUI() {		
		// Horizontal layout is one row and two columns, and column 1 takes the extra width.
		// Vertical layout is two rows and one column, and row 0 takes the extra height. Any
		// failure is logged and leaves the panel partly built.
		try {			
			GridBagLayout aLayout = new GridBagLayout();
			aLayout.rowWeights = new double[] {0.0};
			aLayout.rowHeights = new int[] {7};
			aLayout.columnWeights = new double[] {0.0 , 0.1};
			aLayout.columnWidths = new int[] {7 , 7};			
			if(!itsHorizontalAlign) {
				aLayout.rowWeights = new double[] {0.1 , 0.0};
				aLayout.rowHeights = new int[] {7, 7};
				aLayout.columnWeights = new double[] {0.0};
				aLayout.columnWidths = new int[] {7};	
			}
			this.setLayout(aLayout);
			if(itsShowWarningFlag) {
				itsWarningLabel = itsHorizontalAlign ? WidgetFactory.getInstance().getJLabel() : new VerticalJLabel(false);
				itsWarningLabel.setIcon(ImageLoader.getImageIcon("Warning_Icon.png"));
				itsWarningLabel.setToolTipText(itsWarningToolTip);	
				// In vertical layout the warning sits in row 1, below the text label.
				int aGridY = itsHorizontalAlign ? 0 : 1;
				this.add(itsWarningLabel , new GridBagConstraints(0, aGridY, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
			}
			itsIconWithTextLabel = itsHorizontalAlign ? WidgetFactory.getInstance().getJLabel() : new VerticalJLabel(false);
			itsIconWithTextLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, FONT_SIZE));
			itsIconWithTextLabel.setIcon(itsWindowModel.getSmallStudyIcon());             
			itsIconWithTextLabel.setBackground(itsWindowModel.getWindowColor());
			itsIconWithTextLabel.setForeground(Color.WHITE);
            itsIconWithTextLabel.setPreferredSize(new Dimension(35, 35));
			// Horizontal with a warning puts the text at (1,0) spanning 1x1. Without a warning it
			// goes at (0,0) spanning 2x2. Vertical layout always uses column 0.
			int aGridX = itsShowWarningFlag ? 1 : 0;
			aGridX = itsHorizontalAlign ? aGridX : 0;
			int aGridWidth =  itsShowWarningFlag ? 1 : 2;
			int aGridHeight =  itsShowWarningFlag ? 1 : 2;
			this.add(itsIconWithTextLabel , new GridBagConstraints(aGridX, 0, aGridWidth, aGridHeight, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
   			itsIconWithTextLabel.setText(itsHeaderText);
			this.setToolTipText(itsHeaderTextToolTip);
		} catch (Exception e) {
			itsLogger.error("Failed to initialze UI for StudyInfoPanel" , e);
		}
		
	}
	
	/**
	 * Method to update the panel with showing or hiding the warning information.
	 * @param showWarningFlag
	 * @param theWarningText
	 */
	public void updateIcon(boolean showWarningFlag , String theWarningText) {
		// The old labels must be removed before initGUI adds new ones, or both would be shown. The
		// warning label is removed only if it was shown.
		if(itsShowWarningFlag && itsWarningLabel != null) {
			this.remove(itsWarningLabel);
		}
		if(itsIconWithTextLabel != null) {
			this.remove(itsIconWithTextLabel);
		}
		itsShowWarningFlag = showWarningFlag;
		itsWarningToolTip = theWarningText;
		initGUI();
	}	
	
	/**
	 * Method to update the headerText and the tooltip of the panel.
	 * @param theHeaderText
	 * @param theHeaderTextToolTip
	 */
	public void updateHeaderTextAndTooltip(String theHeaderText , String theHeaderTextToolTip) {
		// A null or empty argument keeps the previous value, so either argument can be updated
		// alone.
		if(!StringUtils.isNullOrEmpty(theHeaderText))
			itsHeaderText = theHeaderText;
		if(!StringUtils.isNullOrEmpty(theHeaderTextToolTip))
			itsHeaderTextToolTip = theHeaderTextToolTip;
		itsIconWithTextLabel.setText(itsHeaderText);
		this.setToolTipText(itsHeaderTextToolTip);
	}
/**
 * Method to change the orientation of the panel.	
 * @param isHorizontalAlign: boolean flag representing whether the orientation is horizotal or not.
 */
	
	public void updateOrientation(boolean isHorizontalAlign) {
		// Re-layout happens only when the orientation actually changes.
		if(isHorizontalAlign != itsHorizontalAlign) {
			itsHorizontalAlign = isHorizontalAlign;
			if(itsWarningLabel != null) 
				this.remove(itsWarningLabel);
			if(itsIconWithTextLabel != null)
				this.remove(itsIconWithTextLabel);
			initGUI();
		}
	}
	
	/**
	 * Method which returns theHeaderTextTooltip of the panel.
	 * @return itsHeaderTextToolTip
	 */
	public String getHeaderTextToolTip() {		
		return itsHeaderTextToolTip;
	}
	
	/**
	 * Method to check whether the warning labes is shown or no. 
	 * @return boolean : true if shown or false otherwise.
	 */
	
	public boolean isWaringFlagEnabled() {
		return itsShowWarningFlag;
	}

	public void dispose() {
		this.removeAll();
		itsHeaderText = null;
		itsWindowModel = null;		
		itsHeaderTextToolTip = null;
	}
		
	
}
