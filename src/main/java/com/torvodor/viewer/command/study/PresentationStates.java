/*
 * Builds a "Presentation States" submenu with one radio item per non-image series of the study
 * whose modality is "PR", all in one button group so only one can be selected. Each item's label
 * doubles as its action command and as the key under which constructMenuItemName stores the series
 * in a map. A click stores the chosen label and runs execute against the study window saved by the
 * last getMenuItem call, which looks the series up by that label.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * <code>PresentationStates</code> builds a menu listing the presentation
 * state (PR) series of the current study.
 */
public class PresentationStates extends StudyWindowCommandAdapter {
	private String itsMenuSelection;
	private StudyWindow itsStudyWindow;
	/**
	 * Maps each generated menu label to its series; it is created on first use and entries from
	 * earlier menu builds are kept.
	 */
	private HashMap<String, Series> itsNonImageSereiesMenuList;

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// The action command was set to the item label, which is the key used in the series map.
		itsMenuSelection = ((JRadioButtonMenuItem) (actionEvent.getSource()))
				.getActionCommand();
		// execute the command
		execute(itsStudyWindow);

	}

	@Override
	public void execute(Object theSource) {
		StudyWindow aStudyWindow = null;
		Series aNonImageSeries = null;

		aStudyWindow = findStudyWindow(theSource);
		if (null != aStudyWindow)
			aNonImageSeries = itsNonImageSereiesMenuList.get(itsMenuSelection);
	}

	@Override
	public JMenuItem[] getMenuItem(Object theSource) {
		StudyWindow aStudyWindow = null;
		Study aStudy = null;
		int aSeriesIndex = 0;
		Series aNonImageSeries = null;
		String aModality = null;

		aStudyWindow = findStudyWindow(theSource);

		if (null != aStudyWindow) {
			aStudy = aStudyWindow.getStudy();

			if (null != aStudy) {
				this.itsStudyWindow = aStudyWindow;
				JRadioButtonMenuItem aCADReferenceMenuItem = null;
				String aCADSRReference = null;
				ButtonGroup aCADSRReferencesButtonGroup = null;

				// A new submenu replaces slot 0 on each call, so items from an earlier build are
				// not carried over.
				itsMenuItem[0] = new JMenu("Presentation States");
				aCADSRReferencesButtonGroup = new ButtonGroup();

				if (null != itsMenuItem[0]
						&& null != aCADSRReferencesButtonGroup) {

					// add a menu item for each non-image series with modality PR.
					for (aSeriesIndex = 0; aSeriesIndex < aStudy
							.getNonImageSeriesCount(); aSeriesIndex++) {
						if (aSeriesIndex >= 0) {
							aNonImageSeries = aStudy
									.getNonImageSeries(aSeriesIndex);
							if (null != aNonImageSeries) {
								aModality = aNonImageSeries.getModality();

								// Series with any other modality, or none, leave aCADSRReference
								// null and get no item.
								if (null != aModality
										&& "PR".equals(aModality)) {
									aCADSRReference = constructMenuItemName(aNonImageSeries);
								}
							}
						}

						if (null != aCADSRReference) {
							aCADReferenceMenuItem = new JRadioButtonMenuItem(
									aCADSRReference);
							if (null != aCADReferenceMenuItem) {
								aCADReferenceMenuItem.addActionListener(this);
								aCADReferenceMenuItem
										.setActionCommand(aCADSRReference);
								itsMenuItem[0].add(aCADReferenceMenuItem);
								aCADSRReferencesButtonGroup
										.add(aCADReferenceMenuItem);
							}
							// Reset so the next series does not reuse this label when its own
							// modality is not "PR".
							aCADSRReference = null;
						}
					}
				}
			}
		}

		return itsMenuItem;
	}

	/**
	 * Label format: description, modality, series date and series time joined by "_", e.g. "Key
	 * views_PR_<date>_<time>"; with a null or empty description the series instance UID takes its
	 * place.
	 */
	private String constructMenuItemName(Series theNonImageSeries) {
		String aMenuString = null;

		if (null != theNonImageSeries) {
			String aSeriesDescription = theNonImageSeries
					.getSeriesDescription();

			if ((null != aSeriesDescription) && (aSeriesDescription.length() > 0)) {
				aMenuString = aSeriesDescription + "_"
						+ theNonImageSeries.getModality() + "_"
						+ theNonImageSeries.getSeriesDate() + "_"
						+ theNonImageSeries.getSeriesTime();
			} else {
				aMenuString = theNonImageSeries.getSeriesInstanceUID() + "_"
						+ theNonImageSeries.getModality() + "_"
						+ theNonImageSeries.getSeriesDate() + "_"
						+ theNonImageSeries.getSeriesTime();
			}

			if (null == itsNonImageSereiesMenuList) {
				itsNonImageSereiesMenuList = new HashMap<String, Series>();
			}
			if (null != itsNonImageSereiesMenuList && aMenuString != null) {
				// Two series with the same label share one key, so the later one replaces the
				// earlier in the map while both still get a menu item.
				itsNonImageSereiesMenuList.put(aMenuString, theNonImageSeries);
			}
		}

		return aMenuString;
	}

	private JMenuItem[] itsMenuItem = new JMenuItem[2];
}
