/*
 * Gathers performance counters from many parts of the viewer into one HTML log and shows it in a
 * non-modal dialog that keeps itself up to date. execute stores the content pane, builds the log
 * without clearing anything and opens PerformanceInfoDialog. The dialog's buttons and its
 * two-second timer call back into refresh, reset and saveInfo, and refresh and reset rebuild the
 * text through getPerformanceLog. That walk visits launchable methods, then each study window's
 * thumbnail manager and its 2D and key-image series windows with their image windows and canvases,
 * and finally the renderer's global figures. One boolean passed down the walk decides whether each
 * source is cleared right after it is read.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.client.worklist.display.util.LaunchableMethods;
import com.torvodor.renderer.AMCanvasRenderer;
import com.torvodor.renderer.DemoImageCanvas;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.ThumbnailManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.command.image.JFileChooser;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.text.DefaultCaret;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * Command for displaying the system performance data
 * 
 */
public class ShowPerformanceInfo extends AppWindowCommandAdapter {
	/**
	 * Shared by every instance; collection and save failures are logged here, and the dialog then
	 * shows or writes whatever was gathered.
	 */
	private static Logger itsLogger = Logger.getLogger(ShowPerformanceInfo.class);
	/**
	 * Set only by execute and read by every log-collection method, so refresh, reset and
	 * getPerformanceLog depend on execute having run first.
	 */
	private ImageViewerContentPane itsImageViewerContentPane;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvodor.viewer.command.AppWindowCommandAdapter#execute(com.torvodor.viewer.container.ImageViewerContentPane)
	 */
	public void execute(ImageViewerContentPane appWindow) {
		itsImageViewerContentPane = appWindow;
		StringBuffer aPerformanceLog = getPerformanceLog(false);
		// The Synth look and feel is active only while the dialog's components are built. The
		// dialog is not modal, so setVisible returns at once and the system look and feel is
		// restored while the dialog stays open.
		LookAndFeelManager.setSynthLookAndFeel();
		PerformanceInfoDialog aPerformanceInfoDialog = new PerformanceInfoDialog(this, "<html><body>" + aPerformanceLog + "</body></html>");
		aPerformanceInfoDialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
	}

	/**
	 * Get the peformance log
	 * 
	 * @return string buffer containing the performance log
	 */
	private StringBuffer getPerformanceLog(boolean resetAfterGrabbing) {
		// Sections are added in a fixed order: launchable methods, then each study window, then
		// the renderer. If the study window manager or its window list is null, the method returns
		// early, so the renderer section is left out as well.
		StringBuffer aLog = new StringBuffer();
		aLog.append(getLogFromLaunchableMethods(resetAfterGrabbing));
		StudyWindowManager aStudyWindowManager = itsImageViewerContentPane.getStudyWindowManager();
		if (aStudyWindowManager == null)
			return aLog;
		StudyWindow[] studyWindowList = aStudyWindowManager.getWindows();
		if (studyWindowList == null)
			return aLog;

		// Each study window adds its thumbnail data and the data of its series windows, in the
		// order the manager returns them.
		for (int i = 0; i < studyWindowList.length; i++) {
			StudyWindow aStudyWindow = studyWindowList[i];
			aLog.append(getPerformanceLog(aStudyWindow, resetAfterGrabbing));
		}

		try {
			// If the renderer throws, the error is logged and only its section is missing; the log
			// gathered so far is still returned.
			aLog.append(AMCanvasRenderer.getPerformanceInfo());
		} catch (RendererException anException) {
			itsLogger.error("getPerformanceInfo : Caught Renderer Exception", anException);
		}

		// The renderer is reset only after its figures have been appended, so a reset run still
		// shows the values it cleared.
		if (resetAfterGrabbing) {
			try {
				AMCanvasRenderer.resetPerformanceInfo();
			} catch (RendererException anException) {
				itsLogger.error("resetPerformanceInfo : Caught Renderer Exception", anException);
			}
		}

		return aLog;
	}

	/**
	 * Get performance information from launchable methods
	 * 
	 * @param theResetAfterGrabing
	 *            Indicate whether to clear the information after reading
	 * @return Performance information
	 */
	private StringBuffer getLogFromLaunchableMethods(boolean theResetAfterGrabing) {

		StringBuffer aLog = new StringBuffer();

		// Launchable-method counters are read only when this static flag is set; otherwise this
		// section is an empty buffer.
		if (LaunchableMethods.isPerformanceCounterExecuted == true) {
			aLog.append(LaunchableMethods.getPerformanceInfo());
			// Clearing happens after the read, so the returned text holds the counts from just
			// before the clear.
			if (theResetAfterGrabing) {
				LaunchableMethods.clearPerformanceLog();
			}
		}

		return aLog;
	}

	/**
	 * Get the performance information within a study window
	 * 
	 * @param theStudyWindow
	 *            Study window
	 * @param theResetAfterGrabing
	 *            Indicate whether to clear the information after reading
	 * @return performance information
	 */
	private StringBuffer getPerformanceLog(StudyWindow theStudyWindow, boolean theResetAfterGrabing) {
		// A null window yields an empty buffer, so the caller's loop can append without checking.
		StringBuffer aLog = new StringBuffer();
		if (theStudyWindow == null)
			return aLog;
		aLog.append(getLogFromThumbnailManager(theStudyWindow, theResetAfterGrabing));
		SeriesWindowManager aSeriesWindowManager = theStudyWindow.getSeriesWindowManager();
		if (aSeriesWindowManager == null)
			return aLog;
		// Only Series2DWindow and SeriesKeyImageWindow instances below add data; any other window
		// type in the list adds nothing.
		DragAndDropWindow[] aWindowList = aSeriesWindowManager.getWindows();
		if (aWindowList == null)
			return aLog;
		for (int i = 0; i < aWindowList.length; i++) {
			// Get the performance information only from 2D and key image windows
			if (aWindowList[i] instanceof Series2DWindow) {
				aLog.append(getLogFromSeries2DWindow((Series2DWindow) aWindowList[i], theResetAfterGrabing));
			}
			if (aWindowList[i] instanceof SeriesKeyImageWindow) {
				aLog.append(getLogFromSeriesKeyImageWindow((SeriesKeyImageWindow) aWindowList[i], theResetAfterGrabing));
			}
		}
		return aLog;
	}

	/**
	 * Get the performance information from a thumbnail window
	 * 
	 * @param theStudyWindow
	 *            study window
	 * @param theResetAfterGrabing
	 *            Indicate whether to clear the information after reading
	 * @return performance information
	 */
	private String getLogFromThumbnailManager(StudyWindow theStudyWindow, boolean theResetAfterGrabing) {
		// A missing study manager or thumbnail manager anywhere along the chain gives an empty
		// string instead of an error.
		if (theStudyWindow == null)
			return "";
		StudyManager aStudyManager = theStudyWindow.getStudyManager();
		if (aStudyManager == null)
			return "";
		ThumbnailManager aThumbnailManager = aStudyManager.getThumbnailManager();
		if (aThumbnailManager == null)
			return "";
		StringBuffer aLog = new StringBuffer();

		// Read first, then optionally clear, in the same order used by every other source.
		aLog.append(aThumbnailManager.getPerformanceInfo());
		if (theResetAfterGrabing) {
			aThumbnailManager.clearPerformanceLog();
		}
		return aLog.toString();
	}

	/**
	 * Get performance information from a series key window type
	 * 
	 * @param theSeriesKeyImageWindow
	 *            series key image window
	 * @param theResetAfterGrabing
	 *            Indicate whether to clear the information after reading
	 * @return performance information
	 */
	private StringBuffer getLogFromSeriesKeyImageWindow(SeriesKeyImageWindow theSeriesKeyImageWindow, boolean theResetAfterGrabing) {
		// Unlike the 2D variant, this collects no series-level figures and reads only the image
		// windows inside the key-image window.
		StringBuffer aBuffer = new StringBuffer();
		if (theSeriesKeyImageWindow == null)
			return aBuffer;
		ImageWindowManager anImageWindowManager = theSeriesKeyImageWindow.getImageWindowManager();
		if (anImageWindowManager == null)
			return aBuffer;
		DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
		// For each ImageWindow its own figures are added first, followed by its renderer canvas
		// figures when that canvas is a DemoImageCanvas.
		for (int imageWindowIndex = 0; imageWindowIndex < aWindows.length; imageWindowIndex++) {
			if (aWindows[imageWindowIndex] instanceof ImageWindow) {
				ImageWindow anImageWindow = (ImageWindow) aWindows[imageWindowIndex];
				aBuffer.append(anImageWindow.getPerformanceInfo());
				if (theResetAfterGrabing) {
					anImageWindow.clearPerformanceLog();
				}
				Component aRendererWindow = anImageWindow.getRendererWindow();
				// Display the performance information for the AM Canvas
				if (aRendererWindow instanceof DemoImageCanvas) {
					aBuffer.append(((DemoImageCanvas) aRendererWindow).getPerformanceInfo());
					if (theResetAfterGrabing) {
						((DemoImageCanvas) aRendererWindow).clearPerformanceLog();
					}
				}
			}
		}
		return aBuffer;
	}

	/**
	 * Get performance information from a Series window type
	 * 
	 * @param theSeries2DWindow
	 *            a series 2D window
	 * @param theResetAfterGrabing
	 *            Indicate whether to clear the information after reading
	 * @return performance information
	 */
	private StringBuffer getLogFromSeries2DWindow(Series2DWindow theSeries2DWindow, boolean theResetAfterGrabing) {
		// Series-level figures come before the figures of the image windows it holds, so each
		// series appears in the log as one block.
		StringBuffer aBuffer = new StringBuffer();
		if (theSeries2DWindow == null)
			return aBuffer;
		aBuffer.append(theSeries2DWindow.getPerformanceInfo());
		if (theResetAfterGrabing) {
			theSeries2DWindow.clearPerformanceLog();
		}
		ImageWindowManager anImageWindowManager = theSeries2DWindow.getImageWindowManager();
		if (anImageWindowManager == null)
			return aBuffer;
		DragAndDropWindow[] aWindows = anImageWindowManager.getWindows();
		// Entries that are not ImageWindow instances are skipped; for each image window, the
		// canvas section follows its own section.
		for (int imageWindowIndex = 0; imageWindowIndex < aWindows.length; imageWindowIndex++) {
			if (aWindows[imageWindowIndex] instanceof ImageWindow) {
				ImageWindow anImageWindow = (ImageWindow) aWindows[imageWindowIndex];
				aBuffer.append(anImageWindow.getPerformanceInfo());
				if (theResetAfterGrabing) {
					anImageWindow.clearPerformanceLog();
				}
				Component aRendererWindow = anImageWindow.getRendererWindow();
				// Display the performance information for the AM Canvas
				if (aRendererWindow instanceof DemoImageCanvas) {
					aBuffer.append(((DemoImageCanvas) aRendererWindow).getPerformanceInfo());
					if (theResetAfterGrabing) {
						((DemoImageCanvas) aRendererWindow).clearPerformanceLog();
					}
				}
			}
		}
		return aBuffer;
	}

	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.torvodor.viewer.command.AbstractCommand#getMenuItem(java.lang.Object)
	 */
	@Override
	public JMenuItem[] getMenuItem(Object source) {
		// Builds a single check-box item whose checked state mirrors the static
		// PresentationState.RENDER_GRAYSCALEANNOTATION flag at the moment the menu is created.
		JMenuItem[] menuItem = new JMenuItem[1];
		menuItem[0] = new JCheckBoxMenuItem("Clear All Invert");
		menuItem[0].addActionListener(createActionListenerWithSource(source));
		menuItem[0].setSelected(PresentationState.RENDER_GRAYSCALEANNOTATION);
		return menuItem;
	}

	/**
	 * Returns the is in grayscale rendering mode.
	 * 
	 * @return the isInGrayscaleRenderingMode
	 */
	public boolean isInGrayscaleRenderingMode() {
		// Reads the same static flag that sets the menu item's checked state.
		return PresentationState.RENDER_GRAYSCALEANNOTATION;
	}

	/**
	 * Displays the HTML log and passes user actions back to the owning command. It starts
	 * auto-refreshing and always-on-top as soon as it is constructed, and it stops its timer when
	 * disposed.
	 */
	private static class PerformanceInfoDialog extends SynthDialog {
		private static final long serialVersionUID = 1L;
		private JEditorPane itsEitorPane;
		/**
		 * Callback target for refresh, reset and saveInfo, so the command keeps the content pane
		 * that the collection walk needs.
		 */
		private ShowPerformanceInfo itsCommand;
		private JButton itsCloseButton;
		private JButton itsSaveButton;
		private JButton itsRefreshButton;
		private JButton itsResetButton;
		private JCheckBox itsCheckBoxAlwaysOnTop;
		private JCheckBox itsAutoRefreshCheckBox;
		/**
		 * Swing timer, so its refresh calls run on the event dispatch thread together with the
		 * button handlers.
		 */
		private Timer itsRefreshTimer;
		private JScrollPane itsScrollPane;

		/**
		 * @param theCommand
		 *            command for displaying the performance
		 * @param theLog
		 *            performance data
		 */
		public PerformanceInfoDialog(ShowPerformanceInfo theCommand, String theLog) {
			super();
			// Non-modal so the user can keep using the viewer and watch the counters change while
			// the dialog is open.
			setModal(false);
			itsCommand = theCommand;
			getContentPane().setLayout(new BorderLayout());
			// The content type makes the pane render the log as HTML; the text passed in by
			// execute is already wrapped in html and body tags.
			itsEitorPane = new JEditorPane("text/html", theLog);
			itsEitorPane.setBackground(Color.BLACK);
			itsEitorPane.setEditable(false);
			itsEitorPane.setBorder(new LineBorder(Color.gray));
			itsEitorPane.setFont(new Font("Thahoma", Font.PLAIN, 12));
			itsEitorPane.setForeground(Color.white);
			itsEitorPane.setSelectedTextColor(Color.white);
			itsEitorPane.setSelectionColor(Color.BLUE);
			JPanel aPanel = new JPanel();
			itsCloseButton = new JButton("Close");
			itsCloseButton.addActionListener(this);
			aPanel.add(itsCloseButton);
			itsSaveButton = new JButton("Save");
			itsSaveButton.addActionListener(this);
			aPanel.add(itsSaveButton);
			itsRefreshButton = new JButton("Refresh");
			itsRefreshButton.addActionListener(this);
			aPanel.add(itsRefreshButton);

			itsResetButton = new JButton("Reset Information");
			itsResetButton.addActionListener(this);
			aPanel.add(itsResetButton);

			// Both check boxes start selected, which matches setAlwaysOnTop(true) and the timer
			// being started below, so the dialog opens in a consistent state.
			itsCheckBoxAlwaysOnTop = new JCheckBox("Always on Top", true);
			itsCheckBoxAlwaysOnTop.addActionListener(this);
			aPanel.add(itsCheckBoxAlwaysOnTop);
			itsAutoRefreshCheckBox = new JCheckBox("Auto Refresh", true);
			itsAutoRefreshCheckBox.addActionListener(this);
			aPanel.add(itsAutoRefreshCheckBox);
			itsScrollPane = new JScrollPane(itsEitorPane);
			getContentPane().add(itsScrollPane);
			getContentPane().add(aPanel, BorderLayout.SOUTH);
			setTitle("Viewer Performance Measurement");
			setMinimumSize(new Dimension(512, 256));
			setAlwaysOnTop(true);
			// Fires every 2000 ms and rebuilds the log without clearing, so the counters keep
			// building up between refreshes until a reset.
			itsRefreshTimer = new Timer(2000, new ActionListener() {
				/*
				 * (non-Javadoc)
				 * 
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				public void actionPerformed(ActionEvent theE) {
					itsCommand.refresh(PerformanceInfoDialog.this);
				}
			});
			itsRefreshTimer.start();
			// NEVER_UPDATE stops document replacements from moving the caret. Without it, every
			// refresh would scroll the view away from where the user is reading.
			DefaultCaret caret = (DefaultCaret) itsEitorPane.getCaret();
			caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

		}

		/**
		 * Set the HTML text for the performance data
		 * 
		 * @param theHTMLData
		 */
		public void setText(String theHTMLData) {
			itsEitorPane.setText(theHTMLData);
		}

		/**
		 * Get the text of the performance data
		 * 
		 * @return Performance text
		 */
		public String getText() {
			return itsEitorPane.getText();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.torvodor.viewer.synth.ui.SynthDialog#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent theEvent) {
			// Each control has its own source, so at most one branch runs per event.
			if (theEvent.getSource() == itsCloseButton) {
				this.dispose();
			}
			if (theEvent.getSource() == itsResetButton) {
				itsCommand.reset(this);
			}
			if (theEvent.getSource() == itsRefreshButton) {
				itsCommand.refresh(this);
			}
			if (theEvent.getSource() == itsSaveButton) {
				itsCommand.saveInfo(this);
			}
			// The isRunning checks make start and stop idempotent, so repeated toggle events never
			// restart a timer that is already running.
			if (theEvent.getSource() == itsAutoRefreshCheckBox) {
				if (itsAutoRefreshCheckBox.isSelected()) {
					if (!itsRefreshTimer.isRunning()) {
						itsRefreshTimer.start();
					}
				} else {
					if (itsRefreshTimer.isRunning()) {
						itsRefreshTimer.stop();
					}
				}
			}
			// Applies the check box state directly, which lets the user turn off the always-on-top
			// setting made in the constructor.
			if (theEvent.getSource() == itsCheckBoxAlwaysOnTop) {
				this.setAlwaysOnTop(itsCheckBoxAlwaysOnTop.isSelected());
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.Window#dispose()
		 */
		public void dispose() {
			// Stopping the timer first keeps it from firing refresh on a dialog that has already
			// been disposed.
			if (itsRefreshTimer != null) {
				itsRefreshTimer.stop();
			}
			super.dispose();
		}
	}

	/**
	 * Reset the performance information
	 * 
	 * @param thePerformanceInfoDialog
	 *            The dialog box
	 */
	public void reset(PerformanceInfoDialog thePerformanceInfoDialog) {
		// Passing true clears every source right after it is read. The dialog shows the values
		// from just before the clear, and the next refresh shows only what has built up since.
		StringBuffer aPerformanceLog = getPerformanceLog(true);
		thePerformanceInfoDialog.setText(aPerformanceLog.toString());
	}

	/**
	 * Refresh the performance information
	 * 
	 * @param thePerformanceInfoDialog
	 *            The dialog box
	 */
	public void refresh(PerformanceInfoDialog thePerformanceInfoDialog) {
		// Non-destructive read; this is the path used by the timer and the Refresh button.
		StringBuffer aPerformanceLog = getPerformanceLog(false);
		thePerformanceInfoDialog.setText(aPerformanceLog.toString());
	}

	/**
	 * Save the log data to a file
	 * 
	 * @param thePerformanceInfoDialog
	 *            Performance Dialog Box
	 */
	public void saveInfo(PerformanceInfoDialog thePerformanceInfoDialog) {
		// The Synth look and feel surrounds only the chooser. The dialog call blocks until the
		// user picks a file or cancels, so the reset always runs afterwards.
		LookAndFeelManager.setSynthLookAndFeel();
		JFileChooser aFileChooser = new JFileChooser();
		int aShowSaveDialog = aFileChooser.showSaveDialog(thePerformanceInfoDialog);
		LookAndFeelManager.resetSystemLookAndFeel();
		// 0 is the approve option of the save dialog
		if (aShowSaveDialog == 0) {
			File aSelectedFile = aFileChooser.getSelectedFile();
			// Saves the editor pane's current content, which is the HTML the pane holds, not a
			// freshly collected log.
			String aText = thePerformanceInfoDialog.getText();
			FileOutputStream aFileOutputStream = null;
			try {
				// FileOutputStream replaces any existing file. getBytes encodes the text using the
				// platform default charset.
				aFileOutputStream = new FileOutputStream(aSelectedFile);
				aFileOutputStream.write(aText.getBytes());
			} catch (FileNotFoundException theException) {
				itsLogger.error(theException.getMessage(), theException);
			} catch (IOException theException) {
				itsLogger.error(theException.getMessage(), theException);
			} finally {
				// The stream is null when opening the file failed, so close is attempted only for
				// a stream that was actually opened.
				if (aFileOutputStream != null) {
					try {
						aFileOutputStream.close();
					} catch (IOException theException) {
						theException.printStackTrace();
					}
				}
			}
		}
	}
}
