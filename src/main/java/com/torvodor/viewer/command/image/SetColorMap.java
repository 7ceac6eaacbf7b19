/*
 * Applies a color map to the series window behind an image window, and builds a "Color Maps" radio
 * menu listing GrayScale plus every entry in the color map folder. The name to apply comes from
 * m_sSelectedColorMap. When m_cycle is set and the window already has a color map, the window's
 * current map file is reapplied instead. The menu is enabled only for NM, US or PT images whose
 * frames are MONOCHROME1 or MONOCHROME2. Picking an item stores its action command and runs
 * execute on the window the menu was last built for, which getMenuItem keeps current and synced.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.decompression.Renderable;
import com.torvodor.renderer.presentation.ColorMap;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

public class SetColorMap extends ImageWindowCommandAdapter {
	private static Logger m_logger = Logger.getLogger(SetColorMap.class);
	private static String COLORMAP_GRAYSCALE = "GrayScale";
	/**
	 * One-element array so getMenuItem can return it directly as the menu list; slot 0 stays null
	 * until createMenu runs.
	 */
	private JMenu m_topLevelMenu[] = new JMenu[1];
	private JRadioButtonMenuItem[] m_radMenu;
	/**
	 * GrayScale, null or empty all mean "no color map" in execute; any other value is passed to
	 * ColorMap as a file name.
	 */
	private String m_sSelectedColorMap = SetColorMap.COLORMAP_GRAYSCALE;
	/**
	 * Starts true only with the no-arg constructor. It is turned off by the file constructor, by
	 * createMenu and by any menu pick.
	 */
	private boolean m_cycle = true;
	/**
	 * Target of menu picks in actionPerformed, set by createMenu.
	 */
	ImageWindow m_imageWindow;

	public SetColorMap() {
		super();
	}

	public SetColorMap(String sColorMapFile) {
		// A null or empty argument keeps GrayScale selected. Either way, the fixed choice disables
		// reuse of the window's current map.
		if (sColorMapFile != null && sColorMapFile.length() > 0)
			m_sSelectedColorMap = sColorMapFile;
		m_cycle = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		m_cycle = false;
		// The event source must be a JRadioButtonMenuItem, or the cast throws. Its action command
		// equals its label, so it is GrayScale or a bare file name.
		m_sSelectedColorMap = ((JRadioButtonMenuItem) actionEvent.getSource())
				.getActionCommand();
		execute(m_imageWindow);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvodor.viewer.command.ImageWindowCommandAdapter#execute(java.lang
	 * .Object)
	 */
	@Override
	public void execute(Object source) {
		ImageWindow selectedImageWindow = findImageWindow(source);
		if (selectedImageWindow != null) {
			String sColorMap = m_sSelectedColorMap;
			// With cycling on, a window whose map file is already set gets that same file
			// reapplied rather than the stored selection.
			if (m_cycle && selectedImageWindow.getColorMapObject() != null)
				sColorMap = selectedImageWindow.getColorMapObject()
						.getColorMapFile();
			// The cast fails with ClassCastException if the window's series window is not a
			// Series2DWindow.
			Series2DWindow seriesWindow = (Series2DWindow) selectedImageWindow
					.getSeriesWindow();
			// Example: "GrayScale" or "" calls setColorMap(null); any other name builds a new
			// ColorMap from that file.
			if (sColorMap == null || sColorMap.length() < 1
					|| sColorMap.compareTo(COLORMAP_GRAYSCALE) == 0) {
				seriesWindow.setColorMap(null);
			} else
				seriesWindow.setColorMap(new ColorMap(sColorMap));
		}
	}

	private void createMenu(ImageWindow imageWindow) {
		m_imageWindow = imageWindow;
		m_cycle = false;
		ButtonGroup btnGroupColorMap = new ButtonGroup();
		m_topLevelMenu[0] = new JMenu("Color Maps");
		m_topLevelMenu[0].setEnabled(false);

		if (m_imageWindow != null) {
			try {
				// Any exception in this lookup chain is logged and leaves the menu disabled.
				String sModality = m_imageWindow.getImageModel().getOwner()
						.getModality();
				if (sModality != null
						&& (sModality.compareTo("NM") == 0
								|| sModality.compareTo("US") == 0 || sModality
								.compareTo("PT") == 0)) {
					Renderable renderable = m_imageWindow
							.getImageFrameModel().getRenderable();
					Renderable.PhotometricInterpretationType photometricInterpretation = renderable
							.getPhotometricInterpretation();
					if (photometricInterpretation == Renderable.PhotometricInterpretationType.MONOCHROME1
							|| photometricInterpretation == Renderable.PhotometricInterpretationType.MONOCHROME2)
						m_topLevelMenu[0].setEnabled(true);
				}
			} catch (Exception e) {
				m_logger.warn("Could not get modality of the image window, to enable color map menu!");
			}
		}
		// A disabled menu is returned empty, with no items and m_radMenu left as before.
		if (!m_topLevelMenu[0].isEnabled())
			return;

		File fileDir = new File(ColorMap.COLORMAPS_FOLDER);
		if (!fileDir.isDirectory()) {
			m_logger.warn("Error creating color map menu. Color map directory "
					+ fileDir + " could not be found!");
			m_topLevelMenu[0].setEnabled(false);
			return;
		}

		JRadioButtonMenuItem colorMap = new JRadioButtonMenuItem(
				COLORMAP_GRAYSCALE, true);
		colorMap.addActionListener(this);
		colorMap.setActionCommand(COLORMAP_GRAYSCALE);
		m_topLevelMenu[0].add(colorMap);
		btnGroupColorMap.add(colorMap);

		File[] files = fileDir.listFiles();
		// One slot per folder entry plus slot 0 for GrayScale; for example, 3 files give an array
		// of length 4.
		m_radMenu = new JRadioButtonMenuItem[(files == null ? 0 : files.length) + 1];
		m_radMenu[0] = colorMap;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				// Items are created selected, but the ButtonGroup keeps its first selection
				// (GrayScale) and deselects each later one as it is added.
				colorMap = new JRadioButtonMenuItem(fileName, true);

				colorMap.addActionListener(this);
				colorMap.setActionCommand(fileName);
				m_topLevelMenu[0].add(colorMap);
				m_radMenu[i + 1] = colorMap;
				btnGroupColorMap.add(colorMap);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torvodor.viewer.command.CommandInterface#getMenuItem(java.lang.Object)
	 */
	@Override
	public JMenuItem[] getMenuItem(Object source) {
		ImageWindow imageWindow = findImageWindow(source);
		// The menu is rebuilt whenever a different window is seen, and picks act on the window it
		// was last built for.
		if (m_topLevelMenu[0] == null
				|| (imageWindow != null && imageWindow != m_imageWindow))
			createMenu(imageWindow);

		if (m_topLevelMenu[0].isEnabled() && imageWindow != null
				&& imageWindow.getColorMapObject() != null) {
			String sColorMap = imageWindow.getColorMapObject()
					.getColorMapFile();
			boolean bFoundMenuToEnable = false;
			if (sColorMap != null && m_radMenu != null) {
				for (int i = 0; i < m_radMenu.length; i++) {
					// Matches the window's current map file against each item's action command.
					// GrayScale matches only if that is literally the stored file name.
					if (m_radMenu[i].getActionCommand().compareTo(sColorMap) == 0) {
						m_radMenu[i].setSelected(true);
						bFoundMenuToEnable = true;
						break;
					}
				}
				if (!bFoundMenuToEnable)
					m_radMenu[0].setEnabled(true);
			}
		}
		return m_topLevelMenu;
	}

}
