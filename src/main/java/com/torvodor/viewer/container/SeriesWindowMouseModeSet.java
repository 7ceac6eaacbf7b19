/*
 * Holds the mouse modes available to one series window and tracks which one is active. The
 * constructor filters the modality and builds the mode list and cycle list, or the 2D action list
 * in advanced mode. It then activates a starting mode without broadcasting it. Two modes are
 * tracked: the window's active mode, and the series-wide mode last set with broadcasting, which
 * resetInternalMouseMode returns to. Activating a mode ends the previous left handler, updates the
 * window cursor and may notify the shared mouse mode manager.
 */
package com.torvodor.viewer.container;

import com.torvodor.viewer.app.MouseMode;

import java.awt.Cursor;

import org.apache.log4j.Logger;

public class SeriesWindowMouseModeSet extends MouseModeSet {
	private static Logger m_logger = Logger.getLogger(SeriesWindowMouseModeSet.class);

	private MouseMode m_currentSeriesWindowMouseMode;
	private MouseMode[] m_mouseModeInterfaces;
	private String[] m_mouseCycleList;
	private MouseMode m_currentWindowMouseMode;
	private AbstractSeriesWindow m_seriesWindow;
	private MouseMode[] mouseActionList;

	//Advanced Mouse Mode
	private MouseMode m_originalWindowMouseMode = null;

	/**
	 * Constructor
	 * @param theSeriesWindow Window for which we set mouse modes
	 * @param theMouseModeGroupName View port name
	 */
	public SeriesWindowMouseModeSet(AbstractSeriesWindow theSeriesWindow, String theMouseModeGroupName) {
		this(theSeriesWindow, theMouseModeGroupName, null);

	}

	public SeriesWindowMouseModeSet(AbstractSeriesWindow theSeriesWindow,
			String theMouseModeGroupName, String theImageSeriesModality) {
		super(theSeriesWindow.getMouseModeManager(), theMouseModeGroupName);
		m_seriesWindow = theSeriesWindow;

		//if theImageSeriesModality has no match, it defaults to null
		if (theImageSeriesModality != null) {

			// Any modality outside this fixed list is treated as null, so the list generators
			// receive either a listed code or null.
			if (!theImageSeriesModality.equals("DR")
					&& !theImageSeriesModality.equals("DX")
					&& !theImageSeriesModality.equals("CR")
					&& !theImageSeriesModality.equals("US")
					&& !theImageSeriesModality.equals("MR")
					&& !theImageSeriesModality.equals("MG")
					&& !theImageSeriesModality.equals("CT")
					&& !theImageSeriesModality.equals("PT")
					&& !theImageSeriesModality.equals("XA")
					&& !theImageSeriesModality.equals("NM")
					&& !theImageSeriesModality.equals("OT")) {
				//take it that it is not a valid modality string
				theImageSeriesModality = null;
			}
		}

		if (m_mouseModeInterfaces == null) {
			m_mouseModeInterfaces = generateMouseModeList(theImageSeriesModality, theSeriesWindow);
		}

		if (m_mouseCycleList == null) {
			m_mouseCycleList = generateMouseModeCycleList(theImageSeriesModality, theSeriesWindow);
		}

		// advancedMouseMode comes from the superclass; the keyImageSeries group always takes the
		// cycle-list path.
		if (advancedMouseMode && !"keyImageSeries".equals(theMouseModeGroupName)) {
			if (mouseActionList == null) {
				mouseActionList = generateMouseActions("2D");
			}

			if (mouseActionList != null && mouseActionList.length != 0) {
				// The first generated action becomes the starting mode.
				m_currentWindowMouseMode = mouseActionList[0];
			}
		} else {
			if (m_mouseCycleList != null && m_mouseCycleList.length != 0) {
				m_currentWindowMouseMode = getCurrentMouseMode(m_mouseModeInterfaces, m_mouseCycleList[0]);
			} else {
				// With no cycle entries, the first mode interface is used instead.
				m_currentWindowMouseMode = m_mouseModeInterfaces[0];
			}
		}
		m_currentSeriesWindowMouseMode = m_currentWindowMouseMode;
		// false: the starting mode is applied to this window only, with no broadcast through the
		// manager.
		setInternalMouseMode(m_currentWindowMouseMode.getName(), false);

		if (advancedMouseMode) {
			// Remembered so resetToCurrentInternalMouseMode can return to the starting mode.
			m_originalWindowMouseMode = m_currentWindowMouseMode;
		}

	}

	public MouseMode[] getMouseActionList() {
		return mouseActionList;
	}

	/**
	 * Get mouse mode interface array
	 * @return Array of Mouse Mode Interfaces
	 */
	protected MouseMode[] getMouseModeInterfaces() {
		return m_mouseModeInterfaces;
	}

	/**
	 * Return current mouse mode
	 * @param theModifiers
	 * @return current mouse mode
	 */
	protected MouseMode getInternalMouseMode(int theModifiers) {
		// theModifiers is ignored; the window's active mode is always returned.
		return m_currentWindowMouseMode;
	}

	public boolean setInternalMouseMode(String theNewMouseModeId) {
		return setInternalMouseMode(theNewMouseModeId, true);
	}

	public boolean setInternalMouseMode(String theNewMouseModeId, boolean updateAllSeriesWindows) {

		if (m_mouseModeInterfaces == null) {
			m_logger.warn("setCurrentMouseMode: null mouseModeInterface");
			return false;
		}

		// The current left handler is terminated before the search, so it stays terminated even
		// when no name matches and false is returned.
		m_currentWindowMouseMode.getLeftMouseHandler().terminateMouseMode();
		for (int i = 0; i < m_mouseModeInterfaces.length; i++) {
			// Names match case-insensitively, and the first match wins.
			if (m_mouseModeInterfaces[i].getName().equalsIgnoreCase(theNewMouseModeId)) {
				m_currentWindowMouseMode = m_mouseModeInterfaces[i];
				Cursor l_cursor = m_currentWindowMouseMode.getLeftMouseHandler().getCursor(m_seriesWindow);
				if (l_cursor != null) {
					m_seriesWindow.setCursor(l_cursor);
				}
				// Broadcasting also records the mode as the series-wide mode that
				// resetInternalMouseMode restores.
				if (updateAllSeriesWindows) {
					m_currentSeriesWindowMouseMode = m_currentWindowMouseMode;
					itsMouseModeManager.mouseModeUpdate(m_currentWindowMouseMode.getName());
				}
				return true;
			}

		}
		return false;
	}

	@Override
	public void resetToCurrentInternalMouseMode(boolean updateAllSeriesWindows) {
		// Does nothing unless advanced mode is on and a starting mode was recorded.
		if (!advancedMouseMode || m_originalWindowMouseMode == null) {
			return;
		}
		m_currentWindowMouseMode.getLeftMouseHandler().terminateMouseMode();
		m_currentWindowMouseMode = m_originalWindowMouseMode;
		m_currentSeriesWindowMouseMode = m_currentWindowMouseMode;
		Cursor l_cursor = m_currentWindowMouseMode.getLeftMouseHandler().getCursor(m_seriesWindow);
		if (l_cursor != null) {
			m_seriesWindow.setCursor(l_cursor);
		}
		if (updateAllSeriesWindows) {
			// Asks the manager to reset the other windows, passing this set.
			itsMouseModeManager.resetAllToCurrentInternalMouseMode(this);
		}
		// The manager is notified with the left handler's name and RESTORED whether or not the
		// other windows were reset.
		itsMouseModeManager.notifyListener(m_currentWindowMouseMode.getLeftMouseHandler().getName(), "RESTORED");
	}

	public boolean setInternalMouseModeByGroupName(String theNewMouseModeGroup) {
		if (theNewMouseModeGroup == null) {
			return false;
		}
		if (m_mouseModeInterfaces == null) {
			m_logger.warn("setCurrentMouseMode: null mouseModeInterface");
			return false;
		}

		for (int i = 0; i < m_mouseModeInterfaces.length; i++) {
			// Group names are compared case-sensitively. Unlike setInternalMouseMode, the previous
			// handler is not terminated and the manager is not told, so resetInternalMouseMode can
			// undo this change.
			if (theNewMouseModeGroup.equals(m_mouseModeInterfaces[i].getGroupName())) {
				m_currentWindowMouseMode = m_mouseModeInterfaces[i];
				Cursor l_cursor = m_currentWindowMouseMode.getLeftMouseHandler().getCursor(m_seriesWindow);
				if (l_cursor != null) {
					m_seriesWindow.setCursor(l_cursor);
				}
				return true;
			}
		}
		return false;
	}

	public void resetInternalMouseMode() {
		// Discards any window-only change made with updateAllSeriesWindows false or by group name.
		m_currentWindowMouseMode = m_currentSeriesWindowMouseMode;
	}

	public String[] getMouseModeCycleList() {
		return m_mouseCycleList;
	}

	public AbstractSeriesWindow getSeriesWindow() {
		return m_seriesWindow;
	}
}
