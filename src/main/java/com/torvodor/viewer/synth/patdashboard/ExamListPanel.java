package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.widget.ExpandPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeSet;

import javax.swing.JPanel;

/**
 * Contains the list of exams.
 * 
 */
public class ExamListPanel extends ExpandPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The TreeSet orders by its comparator, so two panels that compare as 0 on the current column
	 * count as duplicates, and the later one is not added.
	 */
	private TreeSet<ExamPanel> examPanels;
	private final ExamListHeader header;
	private ExamPanel lastExamPanelAdded;
	private boolean multiplePanelsAdded;

	/**
	 * Creates the exam list panel.
	 * 
	 * @param header
	 *            the header.
	 */
	public ExamListPanel(JPanel header) {
		super(header, true, true, new Color(34, 34, 34),
				new Color(224, 224, 224), PDPreferences.OTHER_EXAM_COLOR1,
				PDPreferences.OTHER_EXAM_COLOR2, PDPreferences.OTHER_EXAM_COLOR3,
				0.1F, 0.3F, PDPreferences.OTHER_EXAM_COLOR1, 8, 8);

		// Column -1 makes the first sort on any real column rebuild the set with that comparator.
		this.examPanels = new TreeSet<ExamPanel>(new ExamComparator(-1, true));
		this.lastExamPanelAdded = null;
		this.getTitlePane().setPreferredSize(new Dimension(100, 29));
		this.getContentPane().setLayout(
				new VerticalLayoutManager(0, 0));
		this.getContentPane().setBackground(new Color(3, 3, 3));
		this.setBackground(Color.black);
		// The back link is set only for an ExamListHeader; any other header leaves getHeader
		// returning null.
		if (header instanceof ExamListHeader) {
			this.header = (ExamListHeader) header;
			this.header.setExamListPanel(this);
		} else {
			this.header = null;
		}
	}

	/**
	 * Add a list of ExamPanels.
	 * 
	 * @param panels
	 *            the array list of panels.
	 */
	public void addExamPanels(ArrayList<ExamPanel> panels) {
		examPanels.addAll(panels);
	}

	/**
	 * Add an one ExamPanel.
	 * 
	 * @param panel
	 *            the examPanel.
	 */
	public void addExamPanel(ExamPanel panel) {
		examPanels.add(panel);
		// This allows use to do an insert if there is only one ExamPanel added
		// to this list since the last sort. Saves time.
		if (lastExamPanelAdded == null && !multiplePanelsAdded) {
			lastExamPanelAdded = panel;
		} else {
			lastExamPanelAdded = null;
			multiplePanelsAdded = true;
		}
	}

	public void removeExamPanel(ExamPanel panel) {
		if (panel != null) {
			examPanels.remove(panel);
			if (Objects.equals(lastExamPanelAdded, panel))
				lastExamPanelAdded = null;
			JPanel contentPane = getContentPane();
			if (contentPane != null) {
				contentPane.remove(panel);
			}
		}
	}

	public void hideExams() {
		this.setVisible(false);
		examPanels.clear();
	}

	/**
	 * Sort the exam panels.
	 * 
	 * @param columnIndex
	 *            the index of column to sort the panels on.
	 * @param ascending
	 *            sorting in an ascending manner or not.
	 */
	public void sort(int columnIndex, boolean ascending) {
		ExamComparator examComparator = (ExamComparator) examPanels
				.comparator();
		// A TreeSet's order is fixed by its comparator, so a new set is built only when the column
		// or direction changes.
		boolean reordered = columnIndex != examComparator.columnIndex
				|| ascending != examComparator.ascending;
		if (reordered) {
			TreeSet<ExamPanel> examPanelsSorted = new TreeSet<ExamPanel>(
					new ExamComparator(columnIndex, ascending));
			examPanelsSorted.addAll(examPanels);
			examPanels = examPanelsSorted;
		}
		JPanel contentPane = this.getContentPane();
		if (lastExamPanelAdded != null && !reordered) {
			int insertIndex = 0;
			// The new panel goes right after its predecessor in sort order. For example, a
			// predecessor at component 2 gives insertIndex 3. With no predecessor it goes to index
			// 0; if the predecessor is not on the pane, it is appended at the end.
			ExamPanel prevExamPanel = examPanels.lower(lastExamPanelAdded);
			if (prevExamPanel != null) {
				int numExamPanels = contentPane.getComponentCount();
				for (int i = 0; i < numExamPanels; i++) {
					insertIndex++;
					if (contentPane.getComponent(i) == prevExamPanel) {
						break;
					}
				}
			}
			contentPane.add(lastExamPanelAdded, insertIndex);
			lastExamPanelAdded = null;
		} else {
			contentPane.removeAll();
			// Properly add all the ExamPanels above and below to the contentPane.
			Iterator<ExamPanel> panelIterator = examPanels.iterator();
			while (panelIterator.hasNext()) {
				ExamPanel exam = panelIterator.next();
				contentPane.add(exam);
			}
		}
		lastExamPanelAdded = null;
		multiplePanelsAdded = false;

		validate();
	}

	/**
	 * Expand or collapse this panel and call the same function for all of its
	 * ExamPanels.
	 * 
	 * @param expand
	 *            expand.
	 */
	public void doExpandCollapse(boolean expand) {
		Iterator<ExamPanel> panelIterator = examPanels.iterator();
		while (panelIterator.hasNext()) {
			ExamPanel exam = panelIterator.next();
			exam.getExpandButton().setExpanded(expand);
			exam.expandStudyPanels(expand);

		}
	}

	/**
	 * Filters the exam panels. For NUM_STUDIES only the first given number of
	 * panels stays visible.
	 * 
	 * @param theFilterProperty
	 *            the property to filter on.
	 * @param value
	 *            the filter value.
	 */
	public void filter(ExamPanel.FilterProperty theFilterProperty, String value) {

		int count = examPanels.size();
		if (theFilterProperty == ExamPanel.FilterProperty.NUM_STUDIES) {
			try {
				// An unparsable value leaves count at the set size, so every panel stays visible.
				count = Integer.parseInt(value);
			} catch (Exception ex) {
			}
		}

		for (ExamPanel examPanel : examPanels) {
			if (theFilterProperty == ExamPanel.FilterProperty.NUM_STUDIES) {
				// The first count panels in sort order stay visible. A value of 2 shows two
				// panels; 0 or less hides all.
				examPanel.setVisible(count > 0);
				count--;
			} else {
				examPanel.filter(theFilterProperty, value);
			}
		}

		revalidate();
		repaint();
	}

	class ExamComparator implements Comparator<ExamPanel> {

		public final int columnIndex;
		public final boolean ascending;

		ExamComparator(int columnIndex, boolean ascending) {
			this.columnIndex = columnIndex;
			this.ascending = ascending;
		}

		@Override
		public int compare(ExamPanel examPanel1, ExamPanel examPanel2) {
			if (examPanel1 == null)
				return examPanel2 == null ? 0 : (ascending ? -1 : 1);
			int res = examPanel1.compareExamValues(columnIndex, examPanel2);
			return ascending ? res : -res;
		}

	}

	/**
	 * Get the header.
	 * 
	 * @return the header.
	 */
	public ExamListHeader getHeader() {
		return header;
	}

	@Override
	public synchronized void dispose() {
		// The header is disposed first so a changed sort column and order are saved.
		if (header != null) {
			header.dispose();
		}
		for (ExamPanel panel : examPanels) {
			panel.dispose();
		}
		examPanels.clear();
	}

}
