/*
 * Builds a header bar with a title label and a row of column buttons, and drives the sorting of an
 * attached ExamListPanel. The column set is fixed once when the class loads. The constructor
 * restores the saved sort column and order onto the matching button. A click moves the sort arrow
 * to the clicked button, flips its order and asks the panel to re-sort. Sorting only reaches the
 * list after setExamListPanel, which ExamListPanel's constructor calls, and dispose writes a
 * changed sort back to preferences.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * The exam list header bar.
 * 
 */
public class ExamListHeader extends GradientPanel {

	private static final long serialVersionUID = 1L;

	private static final Color FORE_COLOR = new Color(34, 34, 34);
	private static final Color BACK_COLOR = new Color(224, 224, 224);
	private static ArrowIcon arrowDownIcon = new ArrowIcon(
			ArrowIcon.Orientation.DOWN, ArrowIcon.Style.OUTLINED_TRIANGLE, 10);
	private static ArrowIcon arrowUpIcon = new ArrowIcon(
			ArrowIcon.Orientation.UP, ArrowIcon.Style.OUTLINED_TRIANGLE, 10);
	/**
	 * Read once at class load; it is declared above the static block, so it is already set when
	 * that block picks the columns.
	 */
	private static boolean isOrthoEnabled = PreferenceManager.getInstance()
			.getServerConfiguration().isOrthoSplashScreenEnabled();

	private ShadedLabel itsTitleText = null;

	public static enum SortOrder {
		NONE, ASCENDING, DESCENDING
	};

	private static class Column {
		public final String title;
		public final int length;
		public final int index;

		public Column(String title, int len, int index) {
			this.title = title;
			this.length = len;
			this.index = index;
		}
	}

	/**
	 * Each index equals the column's array position and is the value passed to ExamListPanel.sort;
	 * length is the button's preferred pixel width.
	 */
	private static Column[] COLUMNS;

	static {
		// With retrieve enabled and the ortho preference off there are six columns, including
		// Availability, and Description is 210 wide; otherwise there are five and Description
		// takes 290.
		if (AvailabilityStatusManager.isRetrieveEnabled() && !isOrthoEnabled) {
			COLUMNS = new Column[] { new Column("Date/Time", 135, 0),
					new Column("Accession", 92, 1),
					new Column("Modality", 70, 2),
					new Column("Status", 90, 3),
					new Column("Description", 210, 4),
					new Column("Availability", 90, 5), };
		} else {
			COLUMNS = new Column[] { new Column("Date/Time", 135, 0),
					new Column("Accession", 92, 1),
					new Column("Modality", 70, 2),
					new Column("Status", 90, 3),
					new Column("Description", 290, 4), };
		}
	}

	/**
	 * Pending preference values, set only by clicks made while a panel is attached, and saved in
	 * dispose.
	 */
	private String itsChangedSortColumn;
	private String itsChangedSortOrder;

	private class HeaderButton extends JButton {

		private static final long serialVersionUID = 1L;

		public final Column column;
		private SortOrder sortOrder = SortOrder.NONE;

		public HeaderButton(Column col) {
			super(col.title);
			column = col;

			this.setPreferredSize(new Dimension(col.length, 17));
			this.setMargin(new Insets(4, 0, 0, 0));
			this.setContentAreaFilled(false);
			this.setBorderPainted(false);
			this.setRolloverEnabled(false);
			this.setFocusPainted(false);
			this.setForeground(FORE_COLOR);
			this.setOpaque(false);
			this.setFocusable(false);
			this.setHorizontalAlignment(SwingConstants.LEFT);
			this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.setHorizontalTextPosition(SwingConstants.LEFT);

			this.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					columnHeaderClicked(HeaderButton.this);
				}
			});

			// Buttons with an empty title are disabled so they cannot change the sort; every
			// current column has a title.
			if (col.title.length() == 0) {
				this.setEnabled(false);
			}
		}

		public void setSortOrder(SortOrder order) {
			sortOrder = order;
			if (order == SortOrder.NONE) {
				setIcon(null);
			} else if (order == SortOrder.ASCENDING) {
				setIcon(arrowUpIcon);
			} else {
				setIcon(arrowDownIcon);
			}
			// Re-validates so that adding or removing the arrow icon re-lays out the text.
			validate();
		}

		/**
		 * Both NONE and DESCENDING become ASCENDING, so the first click on an unsorted column
		 * sorts ascending and a second click sorts descending.
		 */
		public SortOrder reverseSortOrder() {
			setSortOrder(sortOrder == SortOrder.ASCENDING ? SortOrder.DESCENDING
					: SortOrder.ASCENDING);
			return sortOrder;
		}
	}

	private ExamListPanel examListPanel;
	private HeaderButton currentSortButton;
	/**
	 * True only after a click has re-sorted an attached panel; it gates the preference write in
	 * dispose.
	 */
	private boolean prefsChanged;

	/**
	 * Creates the header.
	 * 
	 * @param title
	 *            the title.
	 */
	public ExamListHeader(String title) {
		super(PDPreferences.OTHER_EXAM_COLOR1, PDPreferences.OTHER_EXAM_COLOR1,
				PDPreferences.OTHER_EXAM_COLOR2, 0.1F, 0.3F,
				PDPreferences.OTHER_EXAM_COLOR1, 8, 8);

		examListPanel = null;
		currentSortButton = null;
		prefsChanged = false;

		this.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));
		this.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

		itsTitleText = WidgetFactory.getInstance().getShadedLabel(title,
				FORE_COLOR, BACK_COLOR);
		itsTitleText.setPreferredWidth(100);
		this.add(itsTitleText);

		// Matched against column titles; a missing or unknown value selects no button, and
		// applySort then falls back to its default.
		String sortColumn = PreferenceManager.getInstance().getPreference(
				"patientRecordSortColumn");

		for (Column col : COLUMNS) {
			HeaderButton btn = new HeaderButton(col);
			this.add(btn);

			if (btn.column.title.equals(sortColumn)) {
				currentSortButton = btn;
				// Only "D", in any case, restores descending; any other value, including a missing
				// one, gives ascending.
				if ("D"
						.equalsIgnoreCase(PreferenceManager.getInstance()
								.getPreference(
										"patientRecordSortOrder"))) {
					btn.setSortOrder(SortOrder.DESCENDING);

				} else {
					btn.setSortOrder(SortOrder.ASCENDING);
				}
			}
		}
	}

	public void updateTitlePriorsCount(String title) {
		itsTitleText.setText(title);
		itsTitleText.setToolTipText(title);
	}

	/**
	 * Sort the exam list based on the given columns and the sort order.
	 */
	public void applySort() {
		if (examListPanel == null)
			return;

		if (currentSortButton != null
				&& currentSortButton.sortOrder != SortOrder.NONE) {
			examListPanel.sort(currentSortButton.column.index,
					currentSortButton.sortOrder == SortOrder.ASCENDING);
		} else {
			// With no active sort column, the default is column 0, Date/Time, in descending order.
			examListPanel.sort(0, false);
		}
	}

	/**
	 * Makes the clicked column the sort column, reverses its sort order and
	 * sorts the exam list panel accordingly.
	 * 
	 * @param source
	 *            the clicked header button.
	 */
	public void columnHeaderClicked(HeaderButton source) {

		SortOrder so = SortOrder.ASCENDING; // use this to tell us what order

		// Unselect previous sort order
		if (currentSortButton != null && !source.equals(currentSortButton)) {
			currentSortButton.setSortOrder(SortOrder.NONE);
		}

		currentSortButton = source;
		// For example, if Status is ascending, clicking it again gives DESCENDING, while clicking
		// Modality, which is at NONE, gives ASCENDING.
		so = currentSortButton.reverseSortOrder();

		// Rebuild the list panel.
		if (examListPanel != null) {
			boolean ascending = (so == SortOrder.ASCENDING);

			examListPanel.sort(source.column.index, ascending);
			itsChangedSortColumn = source.column.title;
			itsChangedSortOrder = (ascending ? "A" : "D");
			prefsChanged = true;
		}

	}

	/**
	 * Set the exam list panel.
	 * 
	 * @param peer
	 *            the exam list panel.
	 */
	public void setExamListPanel(ExamListPanel peer) {
		examListPanel = peer;
	}

	public synchronized void dispose() {
		itsTitleText = null;
		// The panel reference is dropped and the preferences are written only when a click changed
		// the sort; otherwise the saved values stay unchanged.
		if (prefsChanged) {
			examListPanel = null;
			prefsChanged = false;

			PreferenceManager.getInstance().setPreference(
					"patientRecordSortOrder",
					itsChangedSortOrder);
			PreferenceManager.getInstance().setPreference(
					"patientRecordSortColumn",
					itsChangedSortColumn);
		}
	}

}
