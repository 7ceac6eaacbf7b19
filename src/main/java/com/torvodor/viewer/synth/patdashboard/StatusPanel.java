/*
 * A thin status bar holding one white label on a dark gray background; setStatus replaces the
 * label text, and dispose removes the label from the panel.
 */
package com.torvodor.viewer.synth.patdashboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel implements a GUI component, which is status panel for 
 * displaying status information.
 */
public class StatusPanel extends JPanel {
	
	
	JLabel m_labelStatusText;
    public StatusPanel() {
        super();
        initGUI();
    }

    private void initGUI() {
		this.setPreferredSize(new Dimension(100, 20));
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		this.setBackground(new Color(94, 94, 94));                
		m_labelStatusText = new JLabel("Patient Dashboard Status");
		m_labelStatusText.setFont(new Font("Arial", Font.PLAIN, 10));
		m_labelStatusText.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		m_labelStatusText.setForeground(Color.WHITE);
		this.add(m_labelStatusText, BorderLayout.CENTER);
    }
    
    /**
     * After dispose the label is no longer in the panel, but this call still changes its text.
     */
    public void setStatus(String sStatus) {
    	m_labelStatusText.setText(sStatus);
    }
    
    public void dispose() {
    	// Removing all the components from the status panel
    	removeAll();
    }
}
