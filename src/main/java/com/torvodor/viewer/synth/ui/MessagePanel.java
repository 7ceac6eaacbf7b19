package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 *  
 * This is a panel embedded in the MessageContainer, for each message. 
 * It shows the group icon and a card panel for the message.
 *
 */

public class MessagePanel extends JPanel 
{
	
	/** A generated serial version UID, which could be changed if the format changes */
	private static final long serialVersionUID = 1L;
	
	/** The SharedComment shown by this panel */
	private SharedComment sharedComment;
	
	/**
	 * Null when no icon was mapped for the comment's group. The label then shows no icon.
	 */
	private Icon icon;

	/**
	 * Constructor to create the MessagePanel
	 * 
	 * @param aSharedComment
	 * @param groupIcon
	 */
	MessagePanel(SharedComment aSharedComment, Icon groupIcon)
	{
		sharedComment = aSharedComment;
		icon = groupIcon;
		initGUI(aSharedComment);
	}
	
	/**
	 * Initialize the GUI.
	 */
	private void initGUI(SharedComment aSharedComment) 
	{	
		// Set the Layout
		GridBagLayout messagePanelLayout = new GridBagLayout();
		messagePanelLayout.rowWeights = new double[] {0.0, 0.0};
		messagePanelLayout.rowHeights = new int[] {0, 0};
		// All extra width goes to the second column, the card, which prefers 500 pixels. The icon
		// column stays at its natural width.
		messagePanelLayout.columnWeights = new double[] {0.0, 10.1};
		messagePanelLayout.columnWidths = new int[] {0, 500};
		this.setLayout(messagePanelLayout);		
			
		//add the buddy icon to this panel
        JLabel bubbleLabel = WidgetFactory.getInstance().getJLabel();
        bubbleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        bubbleLabel.setVerticalAlignment(SwingConstants.CENTER);
        bubbleLabel.setIcon(icon);		    
        this.add(bubbleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.CENTER, new Insets(10, 5, 0, 0), 0, 0));		        
				
        //add the card panel
        CardPanel theCardPanel = new CardPanel(aSharedComment);
        // The card fills its whole cell, while the icon label keeps its preferred size.
        this.add(theCardPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 5), 0, 0));		        
	        
	}
	
	public SharedComment getSharedComment(){
		return sharedComment;
	}
}
