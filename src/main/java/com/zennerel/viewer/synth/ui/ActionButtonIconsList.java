/*
 * Shows the 20-pixel default action-button icons as a grid of fixed 35-pixel cells from which one
 * can be selected. initializaData builds a new list model from ActionButtonManager's default icon
 * map and preselects the entry that matches a given name. The inner renderer looks up each cell's
 * icons in the same map when it renders. Selection changes through setSelectionInterval are held
 * back until setSelectionIntervals has stored an index pair.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.viewer.synth.ui.widget.IconState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

public class ActionButtonIconsList extends JList<CustomizeActionLabel> {

	/**
	 * serialVersionUID long
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Rows per column: with vertical wrap, the list fills each column with this many icons before
	 * it starts the next one.
	 */
	private static final int DEFAULT_NUMBER_OF_ITEMS = 7;

	private static Logger itsLogger = Logger.getLogger(ActionButtonIconsList.class);

	/**
	 * Both bounds start at -1, and setSelectionInterval treats that pair as selection not yet
	 * enabled.
	 */
	private int itsStartIndex = -1;

	private int itsEndIndex = -1;

	public ActionButtonIconsList() {
		setCellRenderer(new ActionButtonRenderer());
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setVisibleRowCount(DEFAULT_NUMBER_OF_ITEMS);
		setLayoutOrientation(JList.VERTICAL_WRAP);
		setAutoscrolls(true);
		setName("ActionButtonIconsList");
	}

	/**
	 * While both stored bounds are still -1, the requested interval is replaced by -1 to -1, which
	 * the default selection model ignores. Once setSelectionIntervals has stored any other pair,
	 * requests pass through unchanged.
	 */
	@Override
	public void setSelectionInterval(int theAnchorSelectionInterval, int theLeadSelectionIndex) {
		if (itsStartIndex == -1 && itsEndIndex == -1) {
			super.setSelectionInterval(itsStartIndex, itsEndIndex);
		} else {
			super.setSelectionInterval(theAnchorSelectionInterval, theLeadSelectionIndex);
		}
	}

	/**
	 * This method will initialize the action Button's dafault Icons and current Icon.
	 *
	 * @param theSelectedIconKey
	 * @param theDefaultIconName
	 */
	public void initializaData(String theSelectedIconKey, String theDefaultIconName) {
		// Any exception, such as a key shorter than two characters or a key whose state map is
		// null, is only logged and leaves the previous model in place, because setModel runs only
		// after the loop.
		try {
			CustomizeActionLabel aSelectedData = null;
			DefaultListModel<CustomizeActionLabel> aDefaultListModel = new DefaultListModel<CustomizeActionLabel>();
			Map<String, Map<IconState, Icon>> aMap = ActionButtonManager.getInstance().getDefaultIconList();
			Set<String> aDefaultIconList = aMap.keySet();
			for (String anIconKey : aDefaultIconList) {
				Icon anIcon = aMap.get(anIconKey).get(IconState.NORMAL);
				if (anIcon != null) {
					// The last two characters are taken as the size, so "Help20" splits into the
					// name "Help" and the size "20". Only size-20 keys become entries.
					String anIconName = anIconKey.substring(0, anIconKey.length() - 2);
					String anIconSize = anIconKey.substring(anIconName.length());
					if (anIconSize.equalsIgnoreCase(Integer.toString(20))) {
						CustomizeActionLabel theLabel = new CustomizeActionLabel(anIconName, anIconKey);
						aDefaultListModel.addElement(theLabel);
						// The default name is matched with the size appended, so "Help" selects
						// the key "Help20".
						if ((theDefaultIconName + 20).equals(anIconKey)) {
							aSelectedData = theLabel;
						}
					}
				}
			}
			setModel(aDefaultListModel);
			if (aSelectedData != null) {
				setSelectedValue(aSelectedData, true);
			}
		} catch (Exception theException) {
			itsLogger.error("Exception while Initializing the Data for Action Buttons Icon List Model"
					+ theException.getMessage());
		}

	}

	public DefaultListModel<CustomizeActionLabel> getIconListModel() {
		// Until initializaData has set a model, the list still holds JList's own empty model and
		// this cast throws.
		return (DefaultListModel<CustomizeActionLabel>) getModel();
	}

	public class ActionButtonRenderer extends DefaultListCellRenderer {
		/**
		 * serialVersionUID long
		 */
		private static final long serialVersionUID = 1L;

		private class CustomizedLabel extends JLabel {

			/**
			 * serialVersionUID long
			 */
			private static final long serialVersionUID = 1L;

			private boolean isSelected;

			private CustomizedLabel() {
				setOpaque(false);
				setHorizontalAlignment(JLabel.CENTER);
				setVerticalAlignment(JLabel.CENTER);
			}

			private void setSelected(boolean isSelected) {
				this.isSelected = isSelected;
			}

			/**
			 * Falls back to the "Help20" entry when the cell's key is missing from the map. Both
			 * lookups read the manager's map again on each render.
			 */
			private void setIcon(CustomizeActionLabel theCustomData) {
				@SuppressWarnings("unchecked")
				Map<IconState, Icon> aMap = ActionButtonManager.getInstance()
						.getDefaultIconList().get(theCustomData.getIconNameWithSize());
				if (aMap == null) {
					aMap = ActionButtonManager.getInstance().getDefaultIconList()
							.get("Help20");
				}
				setIcon(aMap.get(IconState.NORMAL));
				setToolTipText(theCustomData.getIconName());
			}

			@Override
			protected void paintComponent(Graphics theGraphics) {
				Graphics2D g2d = (Graphics2D) theGraphics;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				if (this.isSelected) {
					g2d.setPaint(Color.WHITE);
					// The outline is drawn before the label paints, so the icon lands on top of
					// it, and the 34-pixel square fits inside the fixed 35-pixel cell.
					g2d.draw(new RoundRectangle2D.Double(0, 0, 34.0, 34.0, 6.0, 3.0));
				}
				super.paintComponent(theGraphics);

			}

			@Override
			public Dimension getPreferredSize() {
				Dimension aPreferredSize = super.getPreferredSize();
				aPreferredSize.width = 35;
				aPreferredSize.height = 35;
				return aPreferredSize;
			}
		}

		/**
		 * One label instance is set up again and returned for every cell, so each call must reset
		 * both the selection flag and the icon.
		 */
		private CustomizedLabel itsCustomizedLabel = new CustomizedLabel();

		@Override
		public Component getListCellRendererComponent(JList theList, Object theCellValue, int theIndex,
				boolean theIsSelectedFlag, boolean theCellHasFocus) {
			itsCustomizedLabel.setSelected(theIsSelectedFlag);
			itsCustomizedLabel.setIcon((CustomizeActionLabel) theCellValue);
			return itsCustomizedLabel;
		}

	}

	/**
	 * Later, setSelectionInterval reads only whether both values are -1.
	 */
	public void setSelectionIntervals(int theStartIndex, int theEndIndex) {
		itsStartIndex = theStartIndex;
		itsEndIndex = theEndIndex;
	}

}
