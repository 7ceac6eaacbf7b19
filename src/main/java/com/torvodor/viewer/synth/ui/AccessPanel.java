package com.torvodor.viewer.synth.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Panel with a title that expands to a table of who has access to an exam, and, where removal is
 * allowed, a button that removes the access of the selected rows. The listener hears each expand,
 * collapse and removal.
 */
public abstract class AccessPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Told when the panel was expanded, collapsed, or access was removed. */
	public interface Listener {
		void actionPerformed();
	}

	protected final AbstractTableModel itsAccessModel;

	protected final JTable itsAccessTable;

	private final Listener itsListener;

	private final JScrollPane itsTableScrollPane;

	private final JButton itsExpandButton = new JButton();

	private final JButton itsRemoveButton = new JButton("Remove");

	public AccessPanel(String theTitle, Listener theListener, boolean theAllowRemove, Dimension theTableSize,
			AbstractTableModel theAccessModel) {
		super(new BorderLayout());
		itsListener = theListener;
		itsAccessModel = theAccessModel;
		itsAccessTable = new JTable(theAccessModel);
		itsTableScrollPane = new JScrollPane(itsAccessTable);
		itsTableScrollPane.setPreferredSize(theTableSize);

		JPanel aHeader = new JPanel(new FlowLayout(FlowLayout.LEFT));
		aHeader.add(itsExpandButton);
		aHeader.add(new JLabel(theTitle));
		itsExpandButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				setExpanded(!isExpanded());
				notifyListener();
			}
		});
		if (theAllowRemove) {
			aHeader.add(itsRemoveButton);
			itsRemoveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent theEvent) {
					removeActionPerformed();
					notifyListener();
				}
			});
		}
		add(aHeader, BorderLayout.NORTH);
		add(itsTableScrollPane, BorderLayout.CENTER);
		setExpanded(true);
	}

	/** Removes the access of the rows selected in the table. */
	protected abstract void removeActionPerformed();

	public boolean isExpanded() {
		return itsTableScrollPane.isVisible();
	}

	/** Shows or hides the table; the remove button is usable only while it shows. */
	public void setExpanded(boolean theExpanded) {
		itsTableScrollPane.setVisible(theExpanded);
		itsRemoveButton.setEnabled(theExpanded);
		itsExpandButton.setText(theExpanded ? "-" : "+");
		revalidate();
		repaint();
	}

	private void notifyListener() {
		if (itsListener != null) {
			itsListener.actionPerformed();
		}
	}
}
