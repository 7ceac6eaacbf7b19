/*
 * Offers a list of recently viewed studies as a popup menu, shown either from a toolbar button or
 * from an action listener bound to a source. Each popup is rebuilt from the recent studies holder
 * at the time of the click, one item per study summary. Choosing an item validates the summary,
 * launches a secondary viewer for that study instance UID and locator, then asks the primary
 * browser's recently viewed studies page to fire an open request for the same UID. Launch work
 * runs on the Swing event thread, directly if already there or queued otherwise, and any failure
 * is logged.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.RecentStudiesHolder;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.command.app.LaunchSecondaryViewer;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.RecentlyViewedOSCStudySummary;
import com.torvodor.viewer.synth.osc.ui.RecentlyViewedStudiesPanel;
import com.torvodor.viewer.synth.ui.common.FixedFontMenuItem;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * <code>RecentlyViewedStudies</code> shows a popup menu of recently viewed
 * studies and opens the selected one in a secondary viewer.
 */
public class RecentlyViewedStudies extends StudyWindowCommandAdapter {
	private static final Logger itsLogger = Logger
			.getLogger(RecentlyViewedStudies.class);

	/**
	 * Pixel size of the icon shown beside each menu item.
	 */
	public static final int ICON_SIZE = 25;

	@Override
	public ActionListener createActionListenerWithSource(
			final Object theRealSource) {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent theEvent) {
				LookAndFeelManager.setSynthLookAndFeel();
				JButton aButton = (JButton) theEvent.getSource();
				JMenu aMenu = getGeneratedMenu(theRealSource);
				JPopupMenu aPopupMenu = aMenu.getPopupMenu();
				aPopupMenu.setFocusable(false);
				// CommandMenu's shared listener is registered for mouse events and handed this
				// popup, so it can act on mouse events outside the popup while it is open.
				Toolkit.getDefaultToolkit().addAWTEventListener(
						CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
				CommandMenu.aListener.setPopUpMenu(aPopupMenu);
				// Opens the popup 16 pixels below the top-left corner of the clicked button.
				aPopupMenu.show(aButton, 0, 16);
			}
		};
	}

	/**
	 * Builds a fresh menu from the current limited recent studies list; with an empty list the
	 * menu has no items.
	 */
	public JMenu getGeneratedMenu(Object theRealSource) {
		final JMenu aMenu = new JMenu();
		Map<IconState, Icon> aIconMap = LoadImages.getIconMap(
				"patdashboard/OSCViewer2.svgt", ICON_SIZE);
		final StudyWindow aStudyWindow = findStudyWindow(theRealSource);
		final ImageViewerContainer anImageViewerContainer = aStudyWindow
				.getImageViewerContainer();
		// The study window's container is captured once above and shared by every item's listener
		// built in this call.
		ArrayList<RecentlyViewedOSCStudySummary> aLimitedRecentStudiesSummaryAsList = RecentStudiesHolder
				.getInstance().getLimitedRecentStudiesSummaryAsList();
		Iterator<RecentlyViewedOSCStudySummary> aIterator = aLimitedRecentStudiesSummaryAsList
				.iterator();
		while (aIterator.hasNext()) {
			final RecentlyViewedOSCStudySummary aRecentlyViewedStudySummary = aIterator
					.next();
			// Fields are joined with ", " in this order; a null issuer becomes an empty string, so
			// the text then begins with ", ".
			String aDisplayText = (aRecentlyViewedStudySummary.getPtIDIssuer() != null ? aRecentlyViewedStudySummary
					.getPtIDIssuer() : "")
					+ ", "
					+ aRecentlyViewedStudySummary.getPatientID()
					+ ", "
					+ ClientDisplayUtils
							.formatDICOMPersonName(aRecentlyViewedStudySummary
									.getPatientName())
					+ ", "
					+ aRecentlyViewedStudySummary.getAccessionNumber()
					+ ", "
					+ aRecentlyViewedStudySummary.getSeriesModalitiesString()
					+ ", "
					+ aRecentlyViewedStudySummary.getStudyDescription();
			JMenuItem aMenuItem = new FixedFontMenuItem(aDisplayText);
			aMenuItem.setFont(new Font("MS Sans Serif", Font.PLAIN, 12));
			aMenuItem.setIcon(aIconMap.get(IconState.NORMAL));
			aMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent theEvent) {
					// Each listener closes over its own summary, so every item opens the study it
					// was built for.
					performOpenSecondaryViewerAction(aRecentlyViewedStudySummary,
							anImageViewerContainer);
				}
			});
			aMenu.add(aMenuItem);
		}
		return aMenu;
    }

	private void performOpenSecondaryViewerAction(
			RecentlyViewedOSCStudySummary aRecentlyViewedStudySummary,
			final ImageViewerContainer theImageViewerContainer) {
		try {
			OSCStudySummary studySummary = aRecentlyViewedStudySummary;
			// A null summary, UID or locator is turned into an exception and ends up in the outer
			// catch, where it is logged instead of thrown.
			if (studySummary == null) {
				throw new Exception(
						"Unable to launch secondary viewer: study summary is null.");
			}
			final String studyInstanceUID = studySummary.getStudyInstanceUID();
			final StudyLocator studyLocator = studySummary.getStudyLocator();
			if (studyInstanceUID == null || studyLocator == null) {
				throw new Exception(
						"Unable to launch secondary viewer: Study instance UID "
								+ studyInstanceUID + " Study Locator :"
								+ studyLocator);
			}
			itsLogger
					.info("executeCommand() should already be on AWT Swing Event Thread!");
			// The secondary viewer is launched first; the recently viewed page is then fetched
			// from the primary browser using the primary container's base browser URL.
			Runnable aRunnable = new Runnable() {

				@Override
				public void run() {
					LaunchSecondaryViewer secondaryViewerCommand = new LaunchSecondaryViewer(
							studyInstanceUID, studyLocator, false, false);
					secondaryViewerCommand.execute(theImageViewerContainer);
					TorvodorBrowser aPrimaryTorvodorBrowser = theImageViewerContainer
							.getPrimaryTorvodorBrowser();
					JPanel aRecentlyViewedStudiesPage;
					try {
						aRecentlyViewedStudiesPage = aPrimaryTorvodorBrowser
								.getRecentlyViewedStudiesPage(aPrimaryTorvodorBrowser
										.getPrimaryImageViewerContainer()
										.getBaseBrowserURL());

						// Only a RecentlyViewedStudiesPanel page can fire the open request; it is
						// given the primary browser as its listener first so the request has a
						// receiver.
						if (aRecentlyViewedStudiesPage instanceof RecentlyViewedStudiesPanel) {
							((RecentlyViewedStudiesPanel) aRecentlyViewedStudiesPage)
									.setOpenStudyRequestListener(aPrimaryTorvodorBrowser);
							((RecentlyViewedStudiesPanel) aRecentlyViewedStudiesPage)
									.fireOpenStudyRequest(studyInstanceUID,
											false);
						}
					} catch (Exception theException) {
						// Errors from fetching the page or firing the request are logged here,
						// after the secondary viewer launch has already run.
						itsLogger.error(theException);
					}
				}
			};
			// Runs at once on the event thread, otherwise queued there with invokeLater so Swing
			// components are only touched from that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				aRunnable.run();
			} else {
				SwingUtilities.invokeLater(aRunnable);
			}
		} catch (Exception theException) {
			itsLogger.error(theException.getMessage(), theException);
		}
	}

	@Override
    public boolean isAvailable() {
    	// When the viewer was launched from a CD this command is unavailable; otherwise the
    	// inherited availability decides.
    	if(ViewerApplication.isViewerLaunchedFromCD()){
    		return false;
    	}
    	return super.isAvailable();
    }

	@Override
	public ToolButton getCommandWidget(Object realSource) {
		return new RecentlyViewedStudiesButton(realSource);
	}

	private class RecentlyViewedStudiesButton extends ToolButton implements
			ActionListener {

		private static final long serialVersionUID = 1L;

		/**
		 * Down arrow scaled to 22 by 22 and created once per button, for the overlay drawn in
		 * paint.
		 */
		private final Image ARROW_IMAGE = ImageLoader.getImageIcon(
				"1downarrow.png").getImage().getScaledInstance(22, 22,
				Image.SCALE_SMOOTH);

		private Map<IconState, Icon> itsWhiteIconMap;
		private int itsPhysicalIconSize;

		private Object itsRealSource;
		private static final String itsToolTipText = "Recently Viewed Studies";

		private RecentlyViewedStudiesButton(Object realSource) {
			super(null, itsToolTipText);
			this.itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();
			this.itsRealSource = realSource;

			itsWhiteIconMap = LoadImages.getIconMap(
					"toolbar/RecentlyViewedStudies.svgt",
					this.itsPhysicalIconSize);

			this.setName("RecentlyViewedStudies");
			this.setToolTipText(itsToolTipText);
			setBorderPainted(false);
			this.setCursor(Cursor.getPredefinedCursor(
					Cursor.HAND_CURSOR));
			// With a 28-pixel button the 22-pixel arrow is drawn at offset 6, 6, and the 2-pixel
			// empty border keeps the main icon off the edges.
			setSize(28, 28);
			this.setRolloverEnabled(false);
			this.setBorder(new EmptyBorder(2, 2, 2, 2));
			this.setFocusPainted(true);
			setOpaque(false);
			// The icon map for each state is installed on the button using the shared physical
			// icon size.
			WidgetUtils.setIconStates(this, itsWhiteIconMap);

			addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			LookAndFeelManager.setSynthLookAndFeel();
			JButton aButton = (JButton) theEvent.getSource();
			// A new command instance builds the menu for each click, using the source stored when
			// this button was created.
			JMenu aMenu = new RecentlyViewedStudies()
					.getGeneratedMenu(itsRealSource);
			JPopupMenu aPopupMenu = aMenu.getPopupMenu();
			aPopupMenu.setFocusable(false);
			Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
			CommandMenu.aListener.setPopUpMenu(aPopupMenu);
			aPopupMenu.show(aButton, 0, 16);
		}

		@Override
		public void paint(Graphics theGraphics) {
			// The arrow is drawn after super.paint so it lies on top of the icon, offset by its
			// own width and height so it ends at the button's bottom-right corner.
			super.paint(theGraphics);

			// draw the dropdown arrow in the bottom right corner
			theGraphics.drawImage(ARROW_IMAGE, this.getWidth()
					- ARROW_IMAGE.getWidth(null), this.getHeight()
					- ARROW_IMAGE.getHeight(null), ARROW_IMAGE.getWidth(null),
					ARROW_IMAGE.getHeight(null), null);

		}
	}
}
