/*
 * Base dialog for editing with a section tree on the left, the chosen section's panel on the
 * right, a warning line and Save/Cancel buttons. Subclasses fill the tree with TreeElement nodes
 * in initializeNodes and check input in validateData. display builds the layout, shows the dialog
 * and returns the save flag once setVisible returns; that flag is true only after Save passed
 * validation. The tree is fully expanded once during setup, and every later expand or collapse is
 * vetoed, so its shape stays fixed.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

public abstract class ManagementEditDialog extends SynthDialog implements
		TreeSelectionListener, TreeWillExpandListener {

	private static final long serialVersionUID = 1L;

	/**
	 * User object for each non-root tree node. toString supplies the tree label, and a null panel
	 * shows only the title.
	 */
	public static class TreeElement {
		public final String title;
		public final JPanel panel;

		public TreeElement(String title, JPanel panel) {
			this.title = title;
			this.panel = panel;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Reset to false in display and set to true only when Save passes validateData.
	 */
	private boolean save;

	private final JButton saveButton;
	private final JButton closeButton;
	private final JPanel mainPanel = new JPanel(new BorderLayout());
	private final JTree selectionTree;
	private final JPanel rightPanel = new JPanel();
	private final JLabel rightPanelTitleLabel = new JLabel();
	/**
	 * Remembers the panel currently in row 2 of the right panel so it can be removed when the
	 * selection changes.
	 */
	private Component currentEditPanel;
	private final DefaultMutableTreeNode topNode;
	/**
	 * Created in initializeGUI, so setWarningVisible needs display to have run first.
	 */
	JLabel aWarningLabel;

	public ManagementEditDialog(JFrame owner, String title) {
		super(owner, title);

		saveButton = WidgetFactory.getInstance().getJButton("Save");
		saveButton.setName("jButton_Save");
		closeButton = WidgetFactory.getInstance().getJButton("Cancel");
		closeButton.setName("jButton_Close");

		topNode = new DefaultMutableTreeNode("Root");
		selectionTree = new JTree(topNode);
		selectionTree.setName("jTree_SelectionNodes");

		super.closeDialogOnEscape();
	}

	public boolean display() {
		LookAndFeelManager.setSynthLookAndFeel();

		initializeGUI();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		pack();

		setLocationRelativeTo(this.getOwner());
		// Reset before showing so a cancel or window close reports false.
		save = false;
		setVisible(true);

		return save;
	}

	protected void initializeGUI() {

		// Subclass nodes must be in place before the rows below are expanded.
		initializeNodes(topNode);

		// getRowCount grows as each row expands, so this loop also opens nested nodes.
		for (int i = 0; i < selectionTree.getRowCount(); i++) {
			selectionTree.expandRow(i);
		}

		selectionTree.setRootVisible(false);
		selectionTree.setBackground(UIManager.getColor("RootPane.TreeBackgroundColor"));
		selectionTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		selectionTree.putClientProperty("JTree.lineStyle", "Angled");
		selectionTree.addTreeSelectionListener(this);
		// The veto listener is added after the expansion loop; otherwise it would block the
		// initial expansion too.
		selectionTree.addTreeWillExpandListener(this);

		JPanel aSouthPanel = new JPanel(new BorderLayout());
		JPanel aSouthRightPanel = new JPanel(new BorderLayout());
		JPanel aSouthButtonsPanel = new JPanel(new FlowLayout());

		saveButton.setMnemonic(KeyEvent.VK_ENTER);
		saveButton.addActionListener(this);
		closeButton.setMnemonic(KeyEvent.VK_ESCAPE);
		closeButton.addActionListener(this);

		aSouthButtonsPanel.add(saveButton);
		aSouthButtonsPanel.add(closeButton);
		aSouthButtonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		aSouthButtonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		aSouthRightPanel.add(aSouthButtonsPanel, BorderLayout.SOUTH);
		aSouthRightPanel.add(aSouthButtonsPanel, BorderLayout.CENTER);

		String aWarningMessage = "Caching priority is not enabled for any of the blocks.";
		aWarningLabel = WidgetFactory.getInstance().getJLabel();
		aWarningLabel.setText(aWarningMessage);
		aWarningLabel.setFont(new Font("MS Sans Serif", Font.BOLD, 13));
		aWarningLabel.setForeground(Color.YELLOW);
		aWarningLabel.setToolTipText(aWarningMessage);
		this.setWarningVisible(false, aWarningMessage);

		aSouthPanel.add(aWarningLabel, BorderLayout.WEST);
		aSouthPanel.add(aSouthRightPanel, BorderLayout.EAST);

		// Create the scroll pane and add the tree to it.
		selectionTree.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JScrollPane lScrollPane = new JScrollPane(selectionTree);
		lScrollPane.setBorder(BorderFactory.createEtchedBorder());

		rightPanel.setLayout(new GridBagLayout());
		rightPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// The right panel uses one column: the title in row 0, a separator in row 1 and the
		// section panel in row 2, which setRightPanel adds.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		rightPanel.add(rightPanelTitleLabel, c);

		c.gridy = 1;
		rightPanel.add(new JSeparator(), c);

		JScrollPane rightScrollPane = new JScrollPane(rightPanel);
		rightScrollPane.setAlignmentX(LEFT_ALIGNMENT);
		rightScrollPane.setBorder(BorderFactory.createEtchedBorder());
		rightScrollPane.setName("jScrollPane_rightScrollPane");

		mainPanel.add(lScrollPane, BorderLayout.WEST);
		mainPanel.add(aSouthPanel, BorderLayout.SOUTH);
		mainPanel.add(rightScrollPane, BorderLayout.CENTER);

		mainPanel.setPreferredSize(new Dimension(1000, 625));

		add(mainPanel);

		setResizable(true);
		pack();

		// The root is hidden, so row 0 is its first child, and selecting it fires valueChanged to
		// show the first section.
		selectionTree.setSelectionInterval(0, 0);
	}

	protected abstract void initializeNodes(DefaultMutableTreeNode topNode);

	@Override
	public void treeWillExpand(TreeExpansionEvent event)
			throws ExpandVetoException {
		// Every expand and collapse is rejected so the tree stays as initializeGUI expanded it.
		throw new ExpandVetoException(event);

	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event)
			throws ExpandVetoException {
		throw new ExpandVetoException(event);
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionTree.getLastSelectedPathComponent();

		// The root has no parent and is skipped; every other node's user object must be a
		// TreeElement or the cast throws.
		if (node != null && node.getParent() != null) {
			setRightPanel((TreeElement) node.getUserObject());
			mainPanel.revalidate();
			mainPanel.repaint();
		}
	}

	/**
	 * Swaps the section panel in row 2. fill NONE keeps the panel at its preferred size, and
	 * weighty 1.0 lets row 2 take the spare height so the content stays at the top.
	 */
	private void setRightPanel(TreeElement selectedElement) {

		rightPanelTitleLabel.setText(selectedElement.title);

		if (currentEditPanel != null) {
			rightPanel.remove(currentEditPanel);
		}

		if (selectedElement.panel != null) {
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1.0;
			c.gridx = 0;
			c.gridy = 2;
			c.weighty = 1.0;
			rightPanel.add(selectedElement.panel, c);
		}

		currentEditPanel = selectedElement.panel;

	}

	protected abstract boolean validateData();

	@Override
	public void actionPerformed(ActionEvent e) {

		// if save button, validate data first
		if (e.getSource() == saveButton) {
			// A failed validation leaves the dialog open with save still false.
			if (validateData()){
				save = true;
				dispose();
			}
		} else {
			// else was close button, just close.
			dispose();
		}
	}

	public void setWarningVisible(boolean visibilty, String msg) {
		aWarningLabel.setText(msg);
		aWarningLabel.setVisible(visibilty);
	}

	public JButton getSaveButton() {
		return saveButton;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

}
