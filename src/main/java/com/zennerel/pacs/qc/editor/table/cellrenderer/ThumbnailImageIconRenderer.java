/*
 * Renders a table cell as a right-aligned row of gray-bordered thumbnail labels, 64 pixels wide
 * and one table row high. A list value gives one label per QCSeriesThumbnail entry. A single
 * Thumbnail is scaled to 64x64, an ImageIcon is shown as given, and any other value gives an empty
 * bordered label.
 */
package com.zennerel.pacs.qc.editor.table.cellrenderer;

import com.torvodor.viewer.app.Thumbnail;
import com.zennerel.pacs.qc.editor.table.QCStudySummary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class ThumbnailImageIconRenderer extends DefaultTableCellRenderer {

	/**
	 * The Constant serialVersionUID.
	 */
	private static final long serialVersionUID = 7756150643384588359L;

	@Override
	public Component getTableCellRendererComponent(JTable theTable, Object theValue,
			boolean isSelected, boolean theHasFocus, int theRow, int theColumn) {

		// A new panel is built on every call, so no component state carries over between cells.
		JPanel aThumbnailContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		aThumbnailContainer.setPreferredSize(new Dimension(64, theTable.getRowHeight()));

		if (theValue instanceof List) {

			List<?> aThumbnailList = (List<?>) theValue;

			for (Object anObject : aThumbnailList) {

				if (anObject instanceof QCStudySummary.QCSeriesThumbnail) { // other list entries are skipped

					JLabel aLabel = new JLabel();

					aLabel.setBorder(new LineBorder(Color.gray, 2));

					BufferedImage scaledThumbnail =
						((QCStudySummary.QCSeriesThumbnail) anObject).getThumbnail().getScaledInstance(64, 64,
							true);

					// When the scaled image is null, the label is still added without an icon.
					if (scaledThumbnail != null) {

						aLabel.setIcon(new ImageIcon(scaledThumbnail));

					}

					aThumbnailContainer.add(aLabel);

				}
			}
		} else {

			JLabel aLabel = new JLabel();

			if (theValue instanceof Thumbnail) {

				aLabel.setIcon(new ImageIcon(((Thumbnail) theValue).getScaledInstance(64, 64,
					true, false)));

			} else if (theValue instanceof ImageIcon) {

				aLabel.setIcon((ImageIcon) theValue);

			}

			aLabel.setBorder(new LineBorder(Color.gray, 2));

			aThumbnailContainer.add(aLabel);

		}

		// Selection and focus arguments are unused, so selected cells render the same way.
		return aThumbnailContainer;
	}

}
