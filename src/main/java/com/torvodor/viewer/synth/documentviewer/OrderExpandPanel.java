/*
 * Builds a collapsible panel titled "Order N" that holds one order's table inside a scroll pane.
 * The constructor passes the title and fixed colours to ExpandPanel and then calls initGUI.
 * initGUI fills a 600x350 content pane with a scroll pane, which getOrderScrollPane builds from an
 * OrderTableModel (server request, modality, study description) wrapped in an OrderTable. Only the
 * panel for index 0 stays expanded; every later order starts collapsed.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.documentviewer.model.OrderTableModel;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;

public class OrderExpandPanel extends ExpandPanel {
	private static final long serialVersionUID = 2519240204971958930L;

	/**
	 * The model and table are created once in getOrderScrollPane and kept for the panel's
	 * lifetime.
	 */
	private OrderTableModel itsTableModel;
	private OrderTable itsOrderTable;
	
	public OrderExpandPanel(int theOrderIndex,SrvReq theServerRequest,String theModality,String theStudyDescription) {
    	// The title shows the zero-based index plus one, so index 2 is titled "Order 3".
    	super("Order " + (theOrderIndex + 1), true, true, Color.WHITE, Color.BLACK, new Color(56, 56, 56),
    			new Color(56, 56, 56), new Color(56, 56, 56), 0.10f, 0.3f,Color.white);
    	initGUI(theServerRequest,theModality,theStudyDescription);
    	// Runs after initGUI, so the table already exists when the panel is collapsed; for index 0
    	// the superclass's expanded state is left unchanged.
    	if(theOrderIndex!=0) {setExpanded(false);}
    }
	
	private void initGUI(SrvReq theServerRequest,String theModality,String theStudyDescription) {
		// A 1x1 grid makes the single scroll pane fill the whole content pane.
		getContentPane().setLayout(new GridLayout(1, 1));
		getContentPane().setPreferredSize(new Dimension(600,350));
		getContentPane().add(getOrderScrollPane(theServerRequest,theModality,theStudyDescription));
	}
	
	private JScrollPane getOrderScrollPane(SrvReq theServerRequest,String theModality,String theStudyDescription) {
		JScrollPane aScrollPane = new JScrollPane();
		itsTableModel = new OrderTableModel(theServerRequest,theModality,theStudyDescription);
		itsOrderTable = new OrderTable(itsTableModel);
		aScrollPane.setViewportView(itsOrderTable); 
		aScrollPane.setLayout(new ScrollPaneLayout());
		return aScrollPane;
	}

	@Override
	public ShadedLabel getTitleLabel() {
		ShadedLabel titleLabel = super.getTitleLabel();
		titleLabel.setPreferredSize(new Dimension(100, 20));
		titleLabel.setForeground(new Color(240,240,240));
		titleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13));
		titleLabel.setAlignmentY(JLabel.CENTER_ALIGNMENT);
		return titleLabel;
	}		
}
