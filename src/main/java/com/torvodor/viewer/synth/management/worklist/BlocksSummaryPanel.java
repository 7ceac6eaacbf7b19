/*
 * Lists the blocks linked into a worklist definition as a table: a header row, a separator, then
 * one row per block link showing the block name, three flags shown as "x" or blank, and the
 * caching priority. setWorklist rebuilds the panel from scratch on each call and looks up each
 * block's definition through the WorklistManagementService passed to the constructor.
 */
package com.torvodor.viewer.synth.management.worklist;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

public class BlocksSummaryPanel extends JPanel {

	private final WorklistManagementService service;
	
	public BlocksSummaryPanel(WorklistManagementService service) {
		this.service = service;
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createLineBorder(new Color(168, 191, 175)), "Worklist Blocks", 
                TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, 
                new Font("Dialog", Font.BOLD, 12)));
	}

	public void setWorklist(WorklistDefinition wl) {
		// Earlier rows are dropped first, so a null worklist or one without blocks leaves only the
		// titled border.
		removeAll();
		if (wl != null && wl.getBlocks() != null) {
			// Add headers
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 10);
			c.ipady = 4;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridy = 0;
			c.gridx = 0;
			add(new JLabel("Block"), c);
			c.gridx++;
			add(new JLabel("Main"), c);
			c.gridx++;
			add(new JLabel("Hide"), c);
			c.gridx++;
			add(new JLabel("Guarded"), c);
			c.gridx++;
			add(new JLabel("Caching Priority"), c);
			c.gridx = 0;
			c.gridy++;
			// The separator sits on row 1 and spans all five columns; gridwidth goes back to 1 so
			// each later cell takes one column.
			c.gridwidth = 5;
			add(new JSeparator(), c);
			c.gridwidth = 1;
			// For each link add a row and show the main, hidden, guarded
			// and caching priority information.
			for (WorklistBlockLink link : wl.getBlocks()) {
				// Block rows start at gridy 2 because gridy is incremented before each row is
				// filled.
				c.gridx = 0;
				c.gridy++;
				// The block's name comes from the service's cached definition, looked up by the
				// link's block ID.
				WorklistBlockDefinition block = service.getCachedBlock(link.getBlockID());
				add(new JLabel(block.getName()), c);
				c.gridx++;
				add(new JLabel(displayVal(link.isMainBlock())), c);
				c.gridx++;
				add(new JLabel(displayVal(link.isHideBlock())), c);
				c.gridx++;
				add(new JLabel(displayVal(link.isGuardedBlock())), c);
				c.gridx++;
				int priority = link.getCachingPriority();
				// A priority of 0 is shown as "-"; e.g. 3 shows "3".
				add(new JLabel(priority == 0 ? "-" : String.valueOf(priority)), c);
			}
		}
		revalidate();
		repaint();
	}

	private String displayVal(boolean val) {
		return val ? "x" : "";
	}
}
