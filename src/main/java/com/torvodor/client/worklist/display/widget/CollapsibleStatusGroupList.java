package com.torvodor.client.worklist.display.widget;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class CollapsibleStatusGroupList extends JPanel implements TableModelListener {
	
	private static final long serialVersionUID = 5365280546551438172L;

	private final JPanel mainPanel;

	/**
	 * The enclosed CollapsibleStatusGroup components, held in a <code>LinkedList</code>
	 * to make addition and removal easier.
	 */
	private final LinkedList<CollapsibleStatusGroup> statusGroups = new LinkedList<CollapsibleStatusGroup>();
	
	private MultiBarJPanel barsPanel;
	
	private final WorklistDisplay worklistDisplay;

	/**
	 * Instance variable used to track the ordering of the components hosted by
	 * this CollapsibleStatusGroupList. As added components are added to the
	 * internal <code>JPanel</code>, if the current ordering is descending and
	 * the user changes the display order to ascending then the current order
	 * of the components needs to be reversed.
	 */
	private boolean ascending;
	
	public CollapsibleStatusGroupList(final WorklistDisplay theDisplay, final boolean theAscending) {
		super(new BorderLayout(0, 0));
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
		
		worklistDisplay = theDisplay;
		ascending       = theAscending;
		
		mainPanel = new JPanel();
		mainPanel.setName("jPanel_CollapsibleStatusGroupList");
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setOpaque(false);
		mainPanel.setBorder(BorderFactory.createEmptyBorder());
		
		barsPanel = null;
		
		// These struts leave 10 pixels above and below the groups.
		super.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
		super.add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
		super.add(mainPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Only add(Component, int) is allowed, so that statusGroups and mainPanel stay in the same
	 * order.
	 */
	@Override
	public Component add(Component theComponent) {
		throw new IllegalStateException("Invalid method call, use add(Component, int);");
	}
	
	@Override
	public void add(Component theComponent, Object theConstraints) {
		throw new IllegalStateException("Invalid method call, use add(Component, int);");
	}
	
	@Override
	public Component add(String theName, Component theComponent) {
		throw new IllegalStateException("Invalid method call, use add(Component, int);");
	}
	
	@Override
	public void add(Component theComponent, Object theConstraints, int theIndex) {
		throw new IllegalStateException("Invalid method call, use add(Component, int);");
	}

	/**
	 * Groups are always recorded in statusGroups, but while collapsed they are not placed in
	 * mainPanel, which holds only the bars panel.
	 */
	@Override
	public Component add(Component theComponent, int theIndex) {
		if (theComponent instanceof CollapsibleStatusGroup) {
			CollapsibleStatusGroup group = (CollapsibleStatusGroup) theComponent;
			statusGroups.add(theIndex, group);
			if (barsPanel != null) {
				updateStatusBars();
				group.getWorklistTableModel().addTableModelListener(this);
			} else {
				mainPanel.add(theComponent, theIndex);
			}
			revalidate();
			return theComponent;
		} else {
			throw new IllegalArgumentException("Can only add CollapsibleStatusGroups.");
		}
	}
	
	@Override
	public void remove(Component theComponent) {
		if (theComponent instanceof CollapsibleStatusGroup) {
			CollapsibleStatusGroup group = (CollapsibleStatusGroup) theComponent;
			int anIndex = statusGroups.indexOf(group);
			if (anIndex >= 0) {
				remove(anIndex);
				if (group.getWorklistTableModel() != null) {
					group.getWorklistTableModel().removeTableModelListener(this);
				}
				updateStatusBars();
			} else {
				throw new IllegalArgumentException("Specified component is not in the list.");
			}
		} else {
			throw new IllegalArgumentException("Can only remove CollapsibleStatusGroups.");
		}
	}
	
	/**
	 * The index must be valid for statusGroups, or LinkedList throws IndexOutOfBoundsException.
	 */
	@Override
	public void remove(int theIndex) {
		CollapsibleStatusGroup group = statusGroups.remove(theIndex);
		if (barsPanel != null) {
			if (group != null) {
				group.getWorklistTableModel().removeTableModelListener(this);
			}
			updateStatusBars();
		} else {
			mainPanel.remove(theIndex);
		}
		revalidate();
	}
	
	@Override
	public void removeAll() {
		if (barsPanel != null) {
			for (CollapsibleStatusGroup group : statusGroups) {
				group.getWorklistTableModel().removeTableModelListener(this);
			}
			statusGroups.clear();
			updateStatusBars();
		} else {
			statusGroups.clear();
			mainPanel.removeAll();
		}
		revalidate();
	}

	/**
	 * Method to sort the display of all status groups. When collapsed, the
	 * bars panel reverses its display; otherwise the displayed groups are
	 * reordered.
	 * 
	 * @param theAscending - <code>boolean</code> - if <code>true</code>, sort
	 *   in ascending order. If <code>false</code>, sort in descending order.
	 */
	public void sortStatusGroupDisplay(final boolean theAscending) {
		if (barsPanel != null) {
			barsPanel.reverseStatusGroupDisplay();
			if (theAscending != ascending) {
				Collections.reverse(statusGroups);
				ascending = theAscending;
			}
		} else {
			/*
			 * Only change the order of the groups if we need to change the order
			 * between ascending or descending.
			 */
			if (theAscending != ascending) {
				Collections.reverse(statusGroups);
				ascending = theAscending;
			}

			/*
			 * Always reverse the display order ...
			 */
			int numComponents = mainPanel.getComponentCount();
			// Moving each component from position i to the front reverses the panel, e.g. A,B,C
			// becomes B,A,C and then C,B,A; with zero or one component there is nothing to move.
			if (numComponents > 1) {
				for (int i = 1; i < numComponents; i++) {
					Component c = mainPanel.getComponent(i);
					mainPanel.remove(i);
					mainPanel.add(c, 0);
				}
			}
		}
	}
	
	/**
	 * Counts rows per status; groups sharing a status overwrite each other, the later group in the
	 * list winning.
	 */
	private void updateStatusBars() {
		if (barsPanel == null) {
			return;
		}
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (CollapsibleStatusGroup group : statusGroups) {
			counts.put(group.getStatus(), group.getWorklistTableModel().getRowCount());
		}
		barsPanel.updateCounts(counts);
	}
	
	/**
	 * Collapsing swaps the groups for a single bars panel and starts listening to every group's
	 * table model so the counts stay current; expanding does the reverse. Calling either way twice
	 * is a no-op.
	 */
	public void toggle(boolean collapse) {
		if (collapse) {
			if (barsPanel != null) {
				return;
			}
			mainPanel.removeAll();
			barsPanel = new MultiBarJPanel(worklistDisplay);
			mainPanel.add(barsPanel);
			updateStatusBars();
			for (CollapsibleStatusGroup group : statusGroups) {
				group.getWorklistTableModel().addTableModelListener(this);
			}
		} else {
			if (barsPanel == null) {
				return;
			}
			mainPanel.removeAll();
			barsPanel = null;
			int index = 0;
			// Groups are put back in list order, so the panel again matches statusGroups index for
			// index.
			for (CollapsibleStatusGroup group : statusGroups) {
				mainPanel.add(group, index);
				group.getWorklistTableModel().removeTableModelListener(this);
				index++;
			}
		}
		revalidate();
	}

	/**
	 * Table models are listened to only while collapsed, so any row change in any group recomputes
	 * all bar counts.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		updateStatusBars();
	}
	
}
