/*
 * Renders a comment-history table cell as a borderless, unfilled button whose icon and tooltip are
 * chosen from an integer code in the cell value, but only when the table's model is a
 * CommentHistoryTableModel. The constructor loads five icons once, and each render call reuses
 * this one component, setting icon, tooltip and a row-striped background that turns dark for
 * selected rows.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.CommentHistoryTableModel;
import com.torvodor.viewer.synth.images.ImageLoader;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Flag cell renderer for comment history.
 */
public class CommentHistoryFlagCellRenderer extends JButton implements
	 TableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Codes matched against the cell value: 1 gives the red flag, 2 the green flag and 3 clears
	 * the icon.
	 */
	public static final int SYSTEM_GENERATED = 1;

	public static final int FLAGGED_COMMENT = 2;

	public static final int NON_FLAG_COMMENT = 3;

	private final static Color SELECTION_BACKGROUND_COLOR = new Color(79, 79, 79);

	private ImageIcon itsRedFlag;

	private ImageIcon itsGreenFlag;

	private ImageIcon itsMigrationFlag;

	private ImageIcon itsMigratedVoiceComment;

	private ImageIcon itsVoiceComment;

	public CommentHistoryFlagCellRenderer() {
		setOpaque(false);
		setBorder(null);
		setOpaque(false);
		setForeground(Color.BLACK);
		setRequestFocusEnabled(false);
		setBorderPainted(false);
		setFocusable(false);
		setContentAreaFilled(false);
		// Icons are loaded once per renderer instance and shared by every cell it draws.
		itsRedFlag = ImageLoader.getImageIcon("redflag.png");
		itsGreenFlag = ImageLoader.getImageIcon("greenflag.png");
		itsMigrationFlag = ImageLoader.getImageIcon("migrate.png");
		itsMigratedVoiceComment = ImageLoader
				.getImageIcon("migratedvoicecomment.png");
		itsVoiceComment = ImageLoader.getImageIcon("voicecomment.png");
	}

	@Override
	public Component getTableCellRendererComponent(JTable theTable,
			Object theValue, boolean theSelected, boolean hasFocus, int theRow,
			int theColumn) {
		TableModel aModel = theTable.getModel();

		if (aModel instanceof CommentHistoryTableModel) {
			// The cell value must be an Integer: another type fails the cast, and null fails
			// unboxing. A code outside 1 to 6 keeps the icon and tooltip left by the previous
			// cell, because the same component is reused.
			int aValue = (Integer) theValue;
			// Draw the flag depending on whether the comment is system
			// generated or user generated.
			if (aValue == 1) {
				setIcon(itsRedFlag);
				setToolTipText("System Generated Comment");
			} else if (aValue == 4) {
				setIcon(itsMigrationFlag);
				setToolTipText("Migrated Comment");
			} else if (aValue == 5) {
				setIcon(itsMigratedVoiceComment);
				setToolTipText("Migrated voice clip Comment");
			} else if (aValue == 6) {
				setIcon(itsVoiceComment);
				setToolTipText("Voice clip Comment");
			} else if (aValue == FLAGGED_COMMENT) {
				setIcon(itsGreenFlag);
				setToolTipText("Flagged Comment");
			} else if (aValue == NON_FLAG_COMMENT) {
				setIcon(null);
				setToolTipText("");
			}

		}

		// Specify background color for each cell
		if (theRow % 2 == 0) {
			// Even rows get the darker grey and odd rows the lighter, so row 0 is darker than row
			// 1.
			setBackground(new Color(211, 211, 211));
		} else {
			setBackground(new Color(231, 231, 231));
		}
		// Selection is checked last, so it overrides the stripe colour.
		if (theSelected) {
			setBackground(CommentHistoryFlagCellRenderer.SELECTION_BACKGROUND_COLOR);
		}
		return this;
	}
}
