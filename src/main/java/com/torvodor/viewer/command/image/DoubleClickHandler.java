/*
 * Wraps a command so that a double click either closes a floating study window or runs that
 * command. Single clicks go through the base class handling first.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

public class DoubleClickHandler extends ImageWindowCommandAdapter {

	private static Logger m_logger = Logger.getLogger(DoubleClickHandler.class);
	private CommandAdapter m_doubleClickCommand;

	public DoubleClickHandler(CommandAdapter doubleClickCommand) {
		m_doubleClickCommand = doubleClickCommand;
	}

	@Override
	public void mouseClicked(MouseEvent e, Object source) {
		// default click handling
		super.mouseClicked(e, source);

		// double click event
		if (e.getClickCount() >= 2) {
			// Four getOwner steps climb from the image window to its StudyWindow, and key image
			// windows always fall through to the wrapped command.
			if (findImageWindow(source) != null
					&& findImageWindow(source).getOwner().getOwner().getOwner()
							.getOwner().isFloatableStudyWindow() == true
					&& !(source instanceof KeyImageWindow)) {

				StudyWindow studyWindow = findImageWindow(source)
						.getOwner().getOwner().getOwner().getOwner();

				if (studyWindow != null) {
					studyWindow.getFloatingParentContainer().dispose(true);
					e.consume();
				}

			} else {
				m_doubleClickCommand.execute(source);
			}
		}
	}
}
