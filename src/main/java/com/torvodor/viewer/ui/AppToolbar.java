/*
 * Builds and maintains an application toolbar from the appToolBar2DWindow preference, or its
 * default when the preference is absent. For each configured command it creates one command
 * adapter and widget and records them by command class in itsCommandProperties. Buttons and
 * separators are not added to the toolbar directly: they are collected in itsComponentList, and
 * wrapComponents packs them into row or column boxes that fit the current size, again on every
 * resize. Primary-study, preference, worklist status and keyboard shortcut callbacks either
 * rebuild the toolbar or adjust the enabled, selected and tooltip state of the stored widgets. The
 * constructor registers these listeners, and dispose must be called to remove them.
 */
package com.torvodor.viewer.ui;

import com.torvodor.client.worklist.display.widget.table.ReportViewerToolTipWorker;
import com.torvodor.client.worklist.display.widget.table.ToolTipWorker;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.KeyboardShortcutPreferences;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.study.model.Study;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MouseModeManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandFactory;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.command.app.AutoRegistration;
import com.torvodor.viewer.command.app.DisplayFOVToggle;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.command.app.StudyLayoutMenu;
import com.torvodor.viewer.command.image.MagnificationMode;
import com.torvodor.viewer.command.study.ThirdPartySyncButton;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonKey;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.command.threed.ColourBarToggle;
import com.torvodor.viewer.container.CustomLayeredPane;
import com.torvodor.viewer.container.DockableSlidingPanel;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.synth.ui.widget.ToolButton;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;
import com.torvodor.viewer.synth.ui.widget.ToolWidget;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.pacs.qc.editor.ui.QCAppToolbar;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ToolBarUI;

import org.apache.log4j.Logger;

public class AppToolbar extends JToolBar implements StudyWindowManager.StudyLayoutChangeListener,
		PreferenceManager.PreferenceChangeListener, StudyManager.PriorsAddedListener,
		StudyManager.PrimaryStudyChangedListener, StudyManager.WorklistStatusChangedListener,
		KeyboardShortcutPreferences.KeyboardShortcutPreferenceChangeListener {

	private static final long serialVersionUID = 1899115853768621278L;

	private static final Logger itsLogger = Logger.getLogger(AppToolbar.class);

	/**
	 * Icon names set on the next-study and mark-read buttons. The Acuity pair replaces the plain
	 * pair when loadAppToolBar decides Acuity ordering is in use.
	 */
	private static final String ACUITY_GET_NEXT_STUDY = "WorklistNextStudyAcuity";

	private static final String ACUITY_MARK_AS_READ_GET_NEXT_STUDY = "WorklistUnlockMarkReadAllStudiesAcuity";

	private static final String GET_NEXT_STUDY = "WorklistNextStudy";

	private static final String MARK_AS_READ_GET_NEXT_STUDY = "WorklistUnlockMarkReadAllStudies";

	/**
	 * Supplies the study manager, the mouse mode manager and the browser that holds worklist
	 * state. Nearly every method dereferences it, so it must be non-null.
	 */
	private StudyWindowManager itsStudyContainer;

	/**
	 * Keyed by command class after any Acuity substitution, for example
	 * study.ThirdPartySynchronizationCommand. Each load puts a new entry per class and replaces
	 * any earlier one. The map is not cleared here, so a lookup by class finds the widget from the
	 * most recent load that created that class.
	 */
	protected Map<String, CommandProperties> itsCommandProperties = new HashMap<String, CommandProperties>();

	/**
	 * Shared by the toolbar background. dispose sets it to null, and finalize reads that null as
	 * the sign that dispose already ran.
	 */
	private MenuPopupListener itsMenuPopupListener = new MenuPopupListener();

	/**
	 * Kept so its listeners can be removed before a rebuild replaces it.
	 */
	private StudyLayoutMenu itsStudyLayoutMenu;

	/**
	 * Worklist buttons collected during a load. They start disabled, and worklistStatusChanged
	 * sets their enabled and selected state. The list is cleared on each load and in dispose.
	 */
	private ArrayList<ToolWidget> itsWorklistWidgets = new ArrayList<ToolWidget>(5);

	/**
	 * Compared ignoring case against the action name, and may match anywhere in the string.
	 */
	private final String MOUSE_MODE_PREFIX = "MouseMode";

	/**
	 * UID the third-party sync button was last keyed to. It is not cleared when the primary study
	 * becomes null, so a later change can still unregister the old button.
	 */
	private String itsStudyInstanceUID;

	/**
	 * Modality of the primary study. loadAppToolBar skips commands whose action item does not
	 * support it, so it must be set before a rebuild.
	 */
	private String itsModality;

	private ThirdPartySyncButton itsThirdPartySynchronizationButton;

	/**
	 * When non-null it is removed from the study container and set to null on refresh and on
	 * dispose.
	 */
	private MouseModeManager.MouseModeChangeListener itsMouseModeChangeListener;

	/**
	 * Ordered list of every button and separator from the last load. wrapComponents rebuilds the
	 * visible boxes only from this list, so anything added straight to the toolbar is dropped on
	 * the next wrap.
	 */
	private ArrayList<Component> itsComponentList = new ArrayList<Component>();

	@Override
	public void setUI(ToolBarUI theUi){
		// Ignores the UI passed in and always installs a new ToolBarBasicUI, so look-and-feel
		// updates cannot swap in another delegate.
		super.setUI(new ToolBarBasicUI());
	}

	/**
	 * A container object to encapsulate information about each toolbar command
	 */
	public static class CommandProperties {
		/**
		 * Decides availability, enabling and toggle behaviour. The widget stays null until
		 * loadAppToolBar sets it, and callers check for null before using it.
		 */
		private CommandAdapter itsCommandAdapter;
		private ToolWidget itsWidget;

		public CommandProperties(CommandAdapter theCommandAdapter) {
			itsCommandAdapter = theCommandAdapter;
		}

		public CommandAdapter getCommandAdapter() {
			return itsCommandAdapter;
		}

		/**
		 * loadAppToolBar passes this value when it builds a generic widget, so commands with a
		 * toggle state get a toggle button.
		 */
		public boolean getToggle() {
			return itsCommandAdapter.hasToggleState();
		}

		public void setWidget(ToolWidget theWidget) {
			itsWidget = theWidget;
		}

		public ToolWidget getWidget() {
			return itsWidget;
		}
	}

	/**
	 * Sets the worklist buttons from the primary study's workflow state. A null UID skips the
	 * primary-study check and updates anyway; a different UID returns early. Each widget is first
	 * enabled only if the browser reports the primary study was loaded from RTWL, then particular
	 * widgets are refined. A secondary viewer disables the navigation and mark-read buttons last,
	 * whatever came before.
	 */
	@Override
	public void worklistStatusChanged(String theStudyInstanceUID, int theLockState,
			UIWorkflowStatusUpdateBean theWorkflowStatusUpdateBean) {
		// Only the primary study's status sets this toolbar's widgets.
		if (theStudyInstanceUID != null
				&& !theStudyInstanceUID.equals(itsStudyContainer.getStudyManager().getPrimaryStudyUID()))
			return;
		boolean aStudyLoadedFromRTWL = false;

		if (itsStudyContainer.getOwner().getOwner().getPrimaryTorvodorBrowser()
				.isStudyLoadedFromRTWL(this.itsStudyContainer.getStudyManager().getPrimaryStudyUID()))
			aStudyLoadedFromRTWL = true;

		for (ToolWidget theWidget : itsWorklistWidgets) {
			String theWidgetName = theWidget.getName();
			// Baseline for every widget. The branches below only refine it when the study came
			// from RTWL.
			theWidget.getWidget().setEnabled(aStudyLoadedFromRTWL);
			if (aStudyLoadedFromRTWL) {
				// Selected only when dimension 1's initial status is CC. A missing dimension
				// leaves the selection unchanged.
				if ("worklist.ConveyResults".equals(theWidgetName)
						&& theWorkflowStatusUpdateBean.getDimension(1) != null) {
					boolean conveyResultsSet = "CC"
							.equals(theWorkflowStatusUpdateBean.getDimension(1).getInitialStatusID());
					theWidget.getWidget().setSelected(conveyResultsSet);
				} else if ("worklist.TalkToMD".equals(theWidgetName)
						&& theWorkflowStatusUpdateBean.getDimension(2) != null) {
					// Same rule for dimension 2 with status CT.
					boolean talkToMDSet = "CT"
							.equals(theWorkflowStatusUpdateBean.getDimension(2).getInitialStatusID());
					theWidget.getWidget().setSelected(talkToMDSet);
				} else if (theWidgetName.startsWith("worklist.WorklistUnlockMarkReadAllStudies")) {
					theWidget.getWidget()
							.setEnabled(this.itsStudyContainer.getStudyManager().isStudyStatusSequenceBeforeRead(
									this.itsStudyContainer.getStudyManager().getPrimaryStudyUID()));
				}
			}

			// Runs after the RTWL logic, so the secondary viewer override always wins. Only the
			// four exact names listed are disabled; Acuity-named variants do not match these
			// equals tests.
			if (itsStudyContainer.getOwner().getOwner().isSecondaryViewerFlag()
					&& (theWidgetName.equals("worklist.WorklistPrevStudy")
							|| theWidgetName.equals("worklist.WorklistNextStudy")
							|| theWidgetName.equals("worklist.WorklistUnlockMarkReadAllStudies")
							|| theWidgetName.equals("worklist.WorklistSkipAndUnlockAllStudiesGetNextStudy")))
				theWidget.getWidget().setEnabled(false);
		}
	}

	/**
	 * Disables floating, hooks the background popup listener, and registers for preference,
	 * primary-study and worklist status events. The worklist listener is registered statically on
	 * StudyManager. dispose must be called to undo these registrations.
	 */
	public AppToolbar(StudyWindowManager theStudyContainer) {
		super("Application Toolbar");

		itsStudyContainer = theStudyContainer;
		setFloatable(false);

		this.addMouseListener(itsMenuPopupListener);

		PreferenceManager.getInstance().addPreferenceChangeListener(this);
		itsStudyContainer.getStudyManager().addPrimaryStudyChangeListener(this);
		StudyManager.addWorklistStatusChangedListener(this);

		// Any resize rewraps the components so rows or columns fit the new width or height.
		this.addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				wrapComponents();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});

	}

	/**
	 * A null study unregisters the sync button, drops the old UID from the browser's worklist
	 * study list when one is recorded, disables the toolbar and clears the modality. Otherwise the
	 * modality is recorded first, because refreshToolBar filters commands by it. The toolbar is
	 * then rebuilt, worklist state applied, the sync button re-keyed and registered, and the
	 * priors listener added when partial prior results are in use.
	 */
	@Override
	public void primaryStudyChanged(Study theNewPrimaryStudy) {
		StopWatch aStopWatch = new StopWatch("PROFILE primaryStudyChanged() :" + this.getClass().getSimpleName());
		aStopWatch.start();
		if (theNewPrimaryStudy == null) {
			// Unregister with third party sync manager
			if (itsStudyInstanceUID != null) {
				ThirdPartySyncButtonManager anInstance = ThirdPartySyncButtonManager.getInstance();
				anInstance.removeThirdPartySyncStateChangeListener(itsThirdPartySynchronizationButton);

				itsStudyContainer.getOwner().getOwner().getPrimaryTorvodorBrowser()
						.removeStudyInstanceUIDFromWorklistStudyList(itsStudyInstanceUID);
			}
			setEnabled(false);
			itsModality = null;
			return;
		}

		itsModality = theNewPrimaryStudy.getModality();

		// A switch to a different study, compared ignoring case, unregisters the old sync button,
		// resets the magnification zoom factor to 1.5 and removes the old UID from the worklist
		// study list. Reloading the same study keeps them.
		if (itsStudyInstanceUID != null &&
				(!itsStudyInstanceUID.equalsIgnoreCase(theNewPrimaryStudy.getStudyInstanceUID()))) {
			ThirdPartySyncButtonManager anInstance = ThirdPartySyncButtonManager.getInstance();
			anInstance.removeThirdPartySyncStateChangeListener(itsThirdPartySynchronizationButton);
			MagnificationMode.getInstance().setZoomFactor(1.5);

			itsStudyContainer.getOwner().getOwner().getPrimaryTorvodorBrowser()
					.removeStudyInstanceUIDFromWorklistStudyList(itsStudyInstanceUID);
		}

		// The rebuild replaces every widget, so the sync button lookups below read the new ones.
		setEnabled(true);
		refreshToolBar();
		setVisible(true);

		UIWorkflowStatusUpdateBean aStatusUpdateBean = null;

		// Studies located by a file URL get no status bean, so null is passed on to
		// worklistStatusChanged.
		if (!itsStudyContainer.getStudyManager().getStudyLocator(theNewPrimaryStudy.getStudyInstanceUID()).isFileURL()) {
			itsLogger.debug(aStopWatch.formatLapTime("Before getting StatusUpdateBean(....)"));

			aStatusUpdateBean = itsStudyContainer.getStudyManager()
					.getStatusUpdateBean(itsStudyContainer.getStudyManager().getPrimaryStudyUID(), false);

			itsLogger.debug(aStopWatch.formatLapTime("After getting StatusUpdateBean(....)"));
		}

		itsLogger.debug(aStopWatch.formatLapTime("Before worklistStatusChanged(....)"));
		// Applies worklist enabling to the freshly built widgets, which loadAppToolBar left
		// disabled.
		worklistStatusChanged(theNewPrimaryStudy.getStudyInstanceUID(), -1, aStatusUpdateBean);
		itsLogger.debug(aStopWatch.formatLapTime("After worklistStatusChanged(....)"));

		CommandProperties aThirdPartySynchronizationCommandProperties = itsCommandProperties
				.get("study.ThirdPartySynchronizationCommand");

		// itsStudyInstanceUID is updated only when the toolbar has a sync command. Without one,
		// the next change compares against an older UID or null.
		if (aThirdPartySynchronizationCommandProperties != null) {
			// itsStudyInstanceUID is used for registration with
			// ThirdPartySyncmanager
			itsStudyInstanceUID = theNewPrimaryStudy.getStudyInstanceUID();
			ToolWidget aWidget = aThirdPartySynchronizationCommandProperties.getWidget();
			if (aWidget != null) {
				itsThirdPartySynchronizationButton = (ThirdPartySyncButton) aWidget.getWidget();
				ThirdPartySyncButtonManager anInstance = ThirdPartySyncButtonManager.getInstance();
				// The key ties the button to this study and this toolbar in the sync manager.
				itsThirdPartySynchronizationButton.setButtonKey(new ThirdPartySyncButtonKey(itsStudyInstanceUID, this));
				anInstance.addThirdPartySyncStateChangeListener(itsThirdPartySynchronizationButton);
				// Set the initial button state: DOES_NOT_OWN_SYNC if the
				// command is enabled for the primary study, DISABLED otherwise

				boolean viewerXMLConfigured = (aThirdPartySynchronizationCommandProperties.getCommandAdapter()
						.isEnabled(itsStudyContainer.getStudyManager(), theNewPrimaryStudy, null));
				if (viewerXMLConfigured) {
					anInstance.changeThirdPartySyncButtonState(itsStudyInstanceUID,
							ThirdPartySyncButtonManager.ThirdPartySyncState.DOES_NOT_OWN_SYNC);
				} else {
					anInstance.changeThirdPartySyncButtonState(itsStudyInstanceUID,
							ThirdPartySyncButtonManager.ThirdPartySyncState.DISABLED);
				}
			}
		}

		// priorsAdded removes this listener once a complete result arrives, so each registration
		// handles at most one completion.
		if (itsStudyContainer.getStudyManager().isPriorPartialResultUsed()) {
			itsStudyContainer.getStudyManager().addPriorsAddedListener(this);
		}

		// Refreshes the step and hanging protocol widgets and re-evaluates the ScrollMG priors
		// button.
		refreshUI();
		aStopWatch.stop();
		itsLogger.debug(aStopWatch.formatTime("Finished"));
	}

	/**
	 * @see com.torvodor.viewer.app.StudyManager.PriorsAddedListener#priorsAdded
	 *      (java.lang.String, boolean)
	 */
	@Override
	public void priorsAdded(String priorSearchResult, boolean complete) {
		// Only a complete result is acted on. Partial results are ignored and the listener stays
		// registered.
		if (complete) {
			// need to enable ScrollMG Priors button.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the calling thread as a daemon, so it does not keep the JVM alive.
					// Any exception is logged rather than propagated.
					try {
						StudyManager sm = itsStudyContainer.getStudyManager();
						if (sm != null && sm.isPrimaryStudyHasValidPriorsToBeStacked(true)) {
							updateScrollMGPriorsButtonStatus();
						}
					} catch (Exception e) {
						itsLogger.error("Error while enabling ScrollMGPriors button.", e);
					}
				}
			});
			t.setDaemon(true);
			t.setName("Apptoolbar ScrollMPPrior");
			t.start();
			// Deregisters right after starting the thread, without waiting for it to finish.
			itsStudyContainer.getStudyManager().removePriorsAddedListener(this);
		}
	}

	@Override
	public void preferenceChanged(String theKey) {

		// Only icon size, the two toolbar layout keys and any key ending in ToolBarItems trigger a
		// rebuild. Other keys are ignored.
		if (theKey.equals("iconSize") || theKey.equals("appToolBar2DWindow") || theKey.equals("appToolBarQCWindow")
				|| theKey.endsWith("ToolBarItems")) {

			// NONE and false are the values kept when no sync button exists before the rebuild.
			ThirdPartySyncButtonManager.ThirdPartySyncState aThirdPartySyncIconState =
					ThirdPartySyncButtonManager.ThirdPartySyncState.NONE;
			boolean aThirdPartySyncButtonStatus = false;

			// Preserve the state of third party sync button if it is
			// available
			CommandProperties aThirdPartySynchronizationCommandProperties = itsCommandProperties
					.get("study.ThirdPartySynchronizationCommand");

			if (aThirdPartySynchronizationCommandProperties != null) {
				ToolWidget aWidget = aThirdPartySynchronizationCommandProperties.getWidget();
				if (aWidget != null) {
					ThirdPartySyncButton aThirdPartySynchronizationButton = (ThirdPartySyncButton) aWidget
							.getWidget();
					aThirdPartySyncIconState = aThirdPartySynchronizationButton.getButtonState();
					aThirdPartySyncButtonStatus = aThirdPartySynchronizationButton.isEnabled();
				}
			}

			// Rebuilding creates new widgets, so the old sync button's state is captured above and
			// copied onto the new button below.
			refreshToolBar(); // recreate the toolbar

			aThirdPartySynchronizationCommandProperties = itsCommandProperties
					.get("study.ThirdPartySynchronizationCommand");

			if (aThirdPartySynchronizationCommandProperties != null) {
				ToolWidget aWidget = aThirdPartySynchronizationCommandProperties.getWidget();
				if (aWidget != null) {
					ThirdPartySyncButtonManager anInstance = ThirdPartySyncButtonManager.getInstance();
					// The field still points at the button from before the rebuild. This
					// unregisters that old button before the field switches to the new widget.
					anInstance.removeThirdPartySyncStateChangeListener(itsThirdPartySynchronizationButton);
					itsThirdPartySynchronizationButton = (ThirdPartySyncButton) aWidget.getWidget();
					itsThirdPartySynchronizationButton.setButtonState(aThirdPartySyncIconState);
					itsThirdPartySynchronizationButton.setEnabled(aThirdPartySyncButtonStatus);

					// Uses the current itsStudyInstanceUID, which is null if no study with a sync
					// command has been shown yet.
					itsThirdPartySynchronizationButton.setButtonKey(
							new ThirdPartySyncButtonKey(itsStudyInstanceUID, this));
					anInstance.addThirdPartySyncStateChangeListener(itsThirdPartySynchronizationButton);
				}
			}

			// Worklist state is re-applied only when a primary study is set, since the rebuilt
			// worklist widgets start disabled.
			if (itsStudyContainer.getStudyManager().getPrimaryStudyUID() != null) {
				UIWorkflowStatusUpdateBean aStatusUpdateBean = itsStudyContainer.getStudyManager()
						.getStatusUpdateBean(itsStudyContainer.getStudyManager().getPrimaryStudyUID(), true);

				worklistStatusChanged(itsStudyContainer.getStudyManager().getPrimaryStudyUID(), -1,
						aStatusUpdateBean);
			}

			updateScrollMGPriorsButtonStatus();
		}
	}

	/**
	 * Enables the save annotations button only when the user has the vw.saveviewerannotations
	 * privilege. Does nothing if the command or its widget is absent.
	 */
	private void updateSaveViewerAnnotationsButton() {

		CommandProperties useSaveStudyPresentationCommandProperties =
				itsCommandProperties.get("app.SaveViewerAnnotations");

		if (useSaveStudyPresentationCommandProperties != null) {
			ToolWidget aWidget = useSaveStudyPresentationCommandProperties.getWidget();
			if (aWidget != null) {
				boolean enableSaveViewerAnnotationsButton = false;
				if (PreferenceManager.getInstance().hasPrivilege("vw.saveviewerannotations")) {
					enableSaveViewerAnnotationsButton = true;
				}
				aWidget.getWidget().setEnabled(enableSaveViewerAnnotationsButton);
				aWidget.refreshUI();
			}
		}
	}

	/**
	 * Called from listeners and also from the priors thread started in priorsAdded.
	 */
	private void updateScrollMGPriorsButtonStatus() {
		CommandProperties aScrollMGProperties = itsCommandProperties.get("study.ScrollMGPriorsCommand");
		if ((aScrollMGProperties != null) && (itsStudyContainer != null)) {
			ToolWidget aScrollMGPriorButtonWidget = aScrollMGProperties.getWidget();
			if (aScrollMGPriorButtonWidget != null) {
				boolean isEnabled = aScrollMGProperties.getCommandAdapter()
						.isEnabled(itsStudyContainer.getStudyManager(), null, null);
				// Skips only when the button is disabled and the adapter also says disabled. Three
				// cases: enabled with adapter false gives setEnabled(false); disabled with adapter
				// true gives setEnabled(true); enabled with adapter true reapplies true and
				// refreshes.
				if ((aScrollMGPriorButtonWidget.getWidget().isEnabled() || aScrollMGPriorButtonWidget.getWidget().isEnabled() != isEnabled)) {
					aScrollMGPriorButtonWidget.getWidget()
							.setEnabled(aScrollMGProperties.getCommandAdapter()
									.isEnabled(itsStudyContainer.getStudyManager(), null, null));
					aScrollMGPriorButtonWidget.refreshUI();
				}
			}
		} else {
			itsLogger.debug("ScrollMGPrior Button is unavailable");
		}
	}

	/**
	 * Recreate the toolbar based on the preferences
	 */
	public void refreshToolBar() {

		PreferenceManager aPrefManager = PreferenceManager.getInstance();

		// 36,36,36 is the fallback when appToolbarColor is unset. The same colour is read again
		// below and passed to every button background.
		setBackground(aPrefManager.getPreferenceAsColor("appToolbarColor", new Color(36, 36, 36)));
		// Clears the visible children. loadAppToolBar then rebuilds itsComponentList and ends in
		// wrapComponents, which re-adds them.
		this.removeAll();

		if (itsMouseModeChangeListener != null) {
			this.itsStudyContainer.removeMouseModeChangeListener(itsMouseModeChangeListener);
			itsMouseModeChangeListener = null;
		}

		// Icon size is appended to icon names, so a size of 32 turns a name into name32. It also
		// sets the empty panel's height.
		int anIconButtonSize = FontIconSizeUtils.getPhysicalIconSize();

		Color anAppToolbarColor = aPrefManager.getPreferenceAsColor("appToolbarColor", new Color(36, 36, 36));
		loadAppToolBar(anIconButtonSize, anAppToolbarColor);

		// This registration lets shortcut changes reach handleKeyboardShortcutChange so tooltips
		// are rebuilt.
		aPrefManager.addKeyboardShortcutPreferenceChangeListener(this);
		// Runs after loading so the selection is applied to the new widgets, not the discarded
		// ones.
		updateToggleButtonState();

		this.validate();
		this.repaint();
	}

	/**
	 * Returns the Application toolbar from the preferences , if it is not present, return the default
	 */
	protected ToolBarButton getAppToolBarButton() {
		// Protected, so a subclass can supply a different toolbar definition.
		ToolBarButton anAppToolbarPrefs =
				PreferenceManager.getInstance().getPreferenceAsToolBarButton("appToolBar2DWindow");
		if (anAppToolbarPrefs == null) {
			anAppToolbarPrefs = ToolBarPreferences.getDefaultToolBarButton("appToolBar2DWindow");
		}
		return anAppToolbarPrefs;
	}

	/**
	 * @param anIconButtonSize
	 * @param anAppToolbarColor
	 */
	private void loadAppToolBar(int anIconButtonSize, Color anAppToolbarColor) {

		// Null only if both the preference and the default are missing. In that case nothing is
		// loaded and no wrap happens.
		ToolBarButton anAppToolbarPrefs = getAppToolBarButton();
		if (anAppToolbarPrefs == null)
			return;

		itsWorklistWidgets.clear();
		itsComponentList.clear();
		// Acuity mode needs all three conditions: nextStudyByPrecedence equal to NONE's value (it
		// defaults to NEXT's value), the server configuration flag set, and nextStudyByAcuity
		// true. If any one is false, the plain worklist commands are kept.
		boolean usingAcuity = PreferenceManager.getInstance()
				.getPreference("nextStudyByPrecedence",
						EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence())
				.equals(EnumPreferenceTypes.GotoNextStudyPrecedence.NONE.getNextStudyPrecedence())
				&& PreferenceManager.getInstance().getServerConfiguration().isRadStreamEnabled()
				&& PreferenceManager.getInstance().getPreferenceAsBoolean("nextStudyByAcuity", false);

		List<ToolBarButtonItem> aCommandPrefs = anAppToolbarPrefs.getToolBarButtonItems();
		// Mouse mode buttons share this group, so selecting one deselects the others. Each load
		// creates a fresh group.
		ButtonGroup aMouseModeButtonGroup = new ButtonGroup();

		if (aCommandPrefs == null) {
			// the tool bar could be empty , but at least create a empty panel
			JPanel aPanel = new JPanel();
			aPanel.setPreferredSize(new Dimension(38, anIconButtonSize + 3));
			this.add(aPanel);

		} else {
			for (ToolBarButtonItem toolBarButtonItem : aCommandPrefs) {
				ToolBarButtonItem aToolBarWindowItem = toolBarButtonItem;

				// The action manager's item wins; the preference default is the fallback.
				ToolBarActionItem aToolBarActionItem =
						ActionButtonManager.getInstance().getToolBarAction(
								aToolBarWindowItem.getCommandCode());
				if (aToolBarActionItem == null) {
					aToolBarActionItem = ToolBarPreferences.getToolBarActionItem(aToolBarWindowItem.getCommandCode());
				}
				String aCommandCode = aToolBarActionItem.getCommandCode();
				ViewerCommand aCommand = ViewerCommand.getViewerCommand(aCommandCode);
				// Unknown command codes are skipped silently.
				if (aCommand == null)
					continue;
				String aCommandClass = aCommand.getCommandClass();
				String aCommandName = aCommand.getCommandName();

				// Skip auto-registration and region analysis if they aren't enabled
				if ((aCommandClass.equals("app.AutoRegistration") && !ViewerCommand.IS_AUTO_REGISTRATION_ENABLED) ||
						(aCommandClass.indexOf("RegionAnalysis") > -1 && !ViewerCommand.IS_REGION_ANALYSIS_ENABLED))
				{
					// Region analysis matches any class containing RegionAnalysis;
					// auto-registration matches only the exact class.
					continue;
				}

				boolean aVisible = true;
				// itsModality is null while no primary study is set. The action item decides
				// whether null is supported.
				if (!aToolBarActionItem.isSupportModality(itsModality))
					continue;

				try {
					// The study layout menu is built directly rather than through an adapter. It
					// therefore gets no CommandProperties entry and cannot be found by class
					// lookups.
					if (aCommandClass.equalsIgnoreCase("app.StudyLayout")) {
						// Removing listeners of the existing StudyLayoutMenu
						// before removing it from the screen.
						if (itsStudyLayoutMenu != null) {
							itsStudyLayoutMenu.removeListeners();
						}
						itsStudyLayoutMenu = new StudyLayoutMenu(itsStudyContainer);
						if (aToolBarActionItem.getGapBeforeCommand())
							addSeparator(new Dimension(12, 12));
						itsComponentList.add(itsStudyLayoutMenu);

						if (aToolBarActionItem.getGapAfterCommand())
							addSeparator(new Dimension(12, 12));
						continue;
					}

					// When Acuity is in use, the NextStudy and
					// UnlockMarkReadAllStudies commands are replaced in place
					// by their Acuity variants
					if (usingAcuity) {
						// In Acuity mode the previous-study button is dropped entirely.
						if (aCommandClass.equals("worklist.WorklistPrevStudy")) {
							continue;
						}

						// A secondary viewer in Acuity mode shows neither the next nor the
						// mark-read button. The primary viewer swaps both to their Acuity classes
						// and icons, which also changes the key used in itsCommandProperties.
						if (itsStudyContainer.getImageViewerContainer().isSecondaryViewerFlag()) {
							if (aCommandClass.equals("worklist.WorklistNextStudy") || aCommandClass
									.equals("worklist.WorklistUnlockMarkReadAllStudies")) {
								continue;
							}
						} else if (aCommandClass.equals("worklist.WorklistNextStudy")) {
							aCommandClass = "worklist.WorklistNextStudyAcuity";
							aToolBarActionItem.setIconName(ACUITY_GET_NEXT_STUDY);
						} else if (aCommandClass.equals("worklist.WorklistUnlockMarkReadAllStudies")) {
							aCommandClass = "worklist.WorklistUnlockMarkReadAllStudiesAcuity";
							aToolBarActionItem.setIconName(ACUITY_MARK_AS_READ_GET_NEXT_STUDY);
						}
					} else if (aCommandClass.equals("worklist.WorklistNextStudy")) { // default
						aToolBarActionItem.setIconName(GET_NEXT_STUDY);
					} else if (aCommandClass.equals("worklist.WorklistUnlockMarkReadAllStudies")) { // default
						aToolBarActionItem.setIconName(MARK_AS_READ_GET_NEXT_STUDY);
					}

					// The adapter comes from the possibly substituted class. Any exception from
					// here on lands in the catch below, and only this button is skipped.
					CommandAdapter aCommandAdapter = CommandFactory.createCommandAdapter(aCommandClass);

					// Don't worry about this command if its not available
					if (!aCommandAdapter.isAvailable()) {
						continue;
					}

					// The entry is stored before the widget exists; the widget is attached once it
					// is built.
					itsCommandProperties.put(aCommandClass, new CommandProperties(aCommandAdapter));

					CommandProperties aCommandProperties = itsCommandProperties.get(aCommandClass);

					if (aCommandProperties == null)
						throw new Exception("Command Properties for command " + aCommandClass + " is not initialized.");

					// final variable to populate into an anonymous class
					final String anActionName = aCommandClass.substring(aCommandClass.indexOf(" ") + 1);

					// if it is a mouse mode, then call it with mouse mode context
					int aMouseModeIndex = anActionName.toLowerCase().indexOf(MOUSE_MODE_PREFIX.toLowerCase());
					// indexOf returns -1 when the class has no space, so substring(0) keeps the
					// whole class; for "a b" it keeps "b". The mouse mode test then looks for
					// mousemode in that name, ignoring case.
					if (aMouseModeIndex >= 0) {
						final AbstractButton anActionButton;
						ToolWidget aWidget;

						// Used only by the fallback widget. A widget supplied by the adapter
						// brings its own action.
						ActionListener aMouseModeUpdationAction = new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent theActionEvent) {
								itsStudyContainer.getMouseModeManager().mouseModeUpdate(anActionName);
							}
						};

						ToolToggleButton aCommandWidget = null;
						AbstractButton aToolActionButton = null;

						// Use the tooltip from the action button item
						String aTooltipText =
								KeyboardShortcutManager.getInstance().buildTooltipText(
										aToolBarActionItem.getToolTip(), aToolBarWindowItem.getCommandCode());

						// The adapter may supply a toggle widget. When it does, its inner toggle
						// button is found by reflection and put in the button group.
						aCommandWidget =
								aCommandAdapter.getCommandWidget(itsStudyContainer, anActionName,
										aTooltipText, aVisible);

						if (aCommandWidget != null) {
							aWidget = createToolWidget(aCommandWidget,
									anAppToolbarColor, anActionName);
							aToolActionButton = getToolActionButton(aCommandWidget);
						} else {
							aWidget =
									createAppToolWidget(anActionName, aTooltipText, true,
											anAppToolbarColor, aMouseModeUpdationAction,
											aToolBarActionItem.getIconName() + anIconButtonSize);
						}

						aCommandProperties.setWidget(aWidget);

						anActionButton = aWidget.getWidget();
						// The inner toggle button joins the group when found, otherwise the
						// widget's own button, so exactly one button per mouse mode is grouped.
						if (aToolActionButton != null) {
							aMouseModeButtonGroup.add(aToolActionButton);
						} else {
							aMouseModeButtonGroup.add(anActionButton);
						}

						if (aToolBarActionItem.getGapBeforeCommand())
							addSeparator(new Dimension(12, 12));
						itsComponentList.add(anActionButton);
						if (aToolBarActionItem.getGapAfterCommand())
							addSeparator(new Dimension(12, 12));

						if (!aVisible) {
							anActionButton.setVisible(false);
							anActionButton.setPreferredSize(new Dimension(0, 0));
						}

						// A click also pushes the mode and forces the button selected, on top of
						// whatever the button's own action does.
						MouseAdapter aMouseAdapter = new MouseAdapter() {
							@Override
							public void mouseClicked(MouseEvent theMouseEvent) {
								itsStudyContainer.getMouseModeManager().mouseModeUpdate(anActionName);
								anActionButton.setSelected(true);
							}
						};

						anActionButton.addMouseListener(aMouseAdapter);
					}
					// if it is not a mouse mode, then just call it directly
					else {
						// Non-mouse-mode commands are left out entirely in jailed viewer mode.
						// QC_SEND_CIMS appears only in the QC editor; every other code passes the
						// second test.
						if (!itsStudyContainer.getStudyManager().isJailedImageViewerMode()
								&& (aCommandCode.equals("QC_SEND_CIMS") ? QCParams.getInstance().isQCEditor() : true)) {
							// Widget choice in order: an adapter ToolButton, then an adapter
							// toggle widget, then a generic widget built from the class, tooltip,
							// toggle flag and the adapter's action listener.
							ToolButton aCommandWidget = aCommandAdapter.getCommandWidget(itsStudyContainer);
							ToolWidget aWidget;
							AbstractButton aToolActionButton = null;
							if (aCommandWidget != null)
								aWidget = createToolWidget(aCommandWidget, anAppToolbarColor);
							else {

								String aTooltipText =
										KeyboardShortcutManager.getInstance().buildTooltipText(
												aToolBarActionItem.getToolTip(),
												aToolBarWindowItem.getCommandCode());

								ToolToggleButton aCommandToggleWidget =
										aCommandAdapter.getCommandWidget(itsStudyContainer,
												aCommandName,
												aTooltipText, aVisible);

								if (aCommandToggleWidget != null) {
									aWidget = createToolWidget(aCommandToggleWidget,
											anAppToolbarColor, aTooltipText);
									aToolActionButton = getToolActionButton(aCommandToggleWidget);
								} else {
									aWidget =
											createAppToolWidget(aCommandClass, aTooltipText,
													aCommandProperties.getToggle(),
													anAppToolbarColor,
													aCommandAdapter
															.createActionListenerWithSource(itsStudyContainer),
													aToolBarActionItem.getIconName() + anIconButtonSize);
								}
							}
							// For generic and ToolButton widgets the widget's own button is laid
							// out. For an adapter toggle widget the inner button found by
							// reflection is used instead, unless reflection found none.
							if (aToolActionButton == null) {
								aToolActionButton = aWidget.getWidget();
							}

							if (aToolBarActionItem.getGapBeforeCommand())
								addSeparator(new Dimension(12, 12));

							itsComponentList.add(aToolActionButton);
							if (aToolBarActionItem.getGapAfterCommand())
								addSeparator(new Dimension(12, 12));

							aCommandProperties.setWidget(aWidget);

							// If this button is invisible, set its size to
							// be 0 so that it doesn't use up space in the panel
							if (!aVisible) {
								aWidget.getWidget().setVisible(false);
								aWidget.getWidget().setPreferredSize(new Dimension(0, 0));
							}

							// Get all the worklist buttons associated with
							// their widget in a list for easy disabling when
							// necessary
							if (aCommandClass.startsWith("worklist.") &&
									!aCommandClass.contains("worklist.CloseStudy")) {
								// Classes starting with worklist., other than CloseStudy, are
								// tracked here and start disabled until worklistStatusChanged
								// enables them.
								itsWorklistWidgets.add(aWidget);
								aWidget.getWidget().setEnabled(false);
							}
						}
					}
				} catch (Exception anException) {
					// Shouldn't happen but if it does, it won't generate a button
					itsLogger.warn("CommandInterface not found: " + aToolBarActionItem, anException);
				}
			}
			// Runs only when the preference had items, after the save annotations widget exists.
			updateSaveViewerAnnotationsButton();
		}
		wrapComponents();// if the tool bar is empty now , before wrap the
		// components it must be called .
	}

	/**
	 * Looks up a public no-argument getToggleButton on the widget's runtime class and calls it. A
	 * missing method, a failed call or a non-button result all give null, and exceptions are
	 * logged as warnings.
	 */
	private AbstractButton getToolActionButton(ToolToggleButton aCommandWidget) {

		@SuppressWarnings("rawtypes")
		Class aClass = aCommandWidget.getClass();

		try {

			if (aClass == null)
				return null;

			Method aGetterMethod = aClass.getMethod("getToggleButton");
			Object aResult = aGetterMethod.invoke(aCommandWidget);

			if (!(aResult instanceof AbstractButton))
				return null;

			return ((AbstractButton) aResult);

		} catch (Exception anException) {
			itsLogger.warn("Set Mouse Mode: Mouse Mode not found for Class: " + aClass);
			return null;
		}

	}

	/**
	 * Syncs selection only for ColourBarToggle, DisplayFOVToggle and AutoRegistration adapters
	 * that have a toggle state and whose widget button is a ToolToggleButton. Other toggles keep
	 * their current selection.
	 */
	public void updateToggleButtonState() {

		Collection<CommandProperties> aCollection = itsCommandProperties.values();

		// For commands that have a toggle state.....
		for (CommandProperties aCommandProperties : aCollection) {
			CommandAdapter aCommandAdapter = aCommandProperties.getCommandAdapter();
			ToolWidget aToolWidget = aCommandProperties.getWidget();

			if (aCommandAdapter.hasToggleState() && aToolWidget != null
					&& (aToolWidget.getWidget() instanceof ToolToggleButton)) {

				if ((aCommandAdapter instanceof ColourBarToggle) ||
						(aCommandAdapter instanceof DisplayFOVToggle)
						|| (aCommandAdapter instanceof AutoRegistration)) {
					boolean anIsToggled = aCommandAdapter.isToggled(itsStudyContainer.getOwner());
					((ToolToggleButton) aToolWidget.getWidget()).setSelected(anIsToggled);

				}
			}
		}

	}

	/**
	 * Rebuilds one tooltip after a shortcut change. The class is looked up from the command code,
	 * so only a toolbar that created that class reacts. The base text comes from the action
	 * manager item, else from the command itself; an empty result leaves the tooltip unchanged.
	 */
	protected void handleKeyboardShortcutChange(String theCommandCode) {

		ViewerCommand aCommand = ViewerCommand.getViewerCommand(theCommandCode);
		String aCommandClass = aCommand.getCommandClass();
		CommandProperties aCommandProperties = itsCommandProperties.get(aCommandClass);

		if (aCommandProperties != null) {
			String aToolTipText = null;
			ToolBarActionItem aToolBarActionItem =
					ActionButtonManager.getInstance().getToolBarAction(theCommandCode);
			if (aToolBarActionItem != null) {
				aToolTipText = aToolBarActionItem.getToolTip();
			}

			if (StringUtils.isNullOrEmpty(aToolTipText)) {
				aToolTipText = aCommand.getToolTip();
			}

			if (!StringUtils.isNullOrEmpty(aToolTipText)) {

				String aNewToolTipText =
						KeyboardShortcutManager.getInstance().buildTooltipText(aToolTipText,
								theCommandCode);

				if (aCommandProperties.getWidget() != null) {
					aCommandProperties.getWidget().setToolTipText(aNewToolTipText);
				}
			}
		}
	}

	/**
	 * Wraps an adapter-supplied toggle widget. It gets the toolbar background, a 2-pixel empty
	 * border and its own popup listener, so right-clicking a button opens the preference menu too.
	 */
	private ToolWidget createToolWidget(ToolToggleButton theButton, Color theBackgroundColor,
			String theMouseModeName) {
		final ToolWidget aWidget = new ToolWidget(theButton);
		AbstractButton anActionButton = aWidget.getWidget();

		anActionButton.setBackground(theBackgroundColor);
		anActionButton.setBorder(new EmptyBorder(2, 2, 2, 2));

		anActionButton.addMouseListener(new MenuPopupListener());
		return aWidget;
	}

	/**
	 * Same styling as above, for an adapter-supplied ToolButton.
	 */
	private ToolWidget createToolWidget(ToolButton theButton, Color theBackgroundColor) {
		final ToolWidget aWidget = new ToolWidget(theButton);
		AbstractButton anActionButton = aWidget.getWidget();

		anActionButton.setBackground(theBackgroundColor);
		anActionButton.setBorder(new EmptyBorder(2, 2, 2, 2));

		anActionButton.addMouseListener(new MenuPopupListener());
		return aWidget;
	}

	/**
	 * Both callers pass tooltip text as the second argument. For study.ReportViewer, a tooltip
	 * worker is built from the primary study's UID, patient ID, issuer and accession number, so a
	 * primary study must be set when that command is loaded.
	 */
	private ToolWidget createAppToolWidget(String anActionName, String aCommandName,
			boolean theToggleButton,
			Color theBackgroundColor, ActionListener theActionListener, String theIconNameWithSize)
	{
		ToolTipWorker toolTipWorker = null;

		if ("study.ReportViewer".equals(anActionName)) {
			Study primaryStudy = itsStudyContainer.getStudyManager().getPrimaryStudy();
			toolTipWorker = new ReportViewerToolTipWorker(primaryStudy.getStudyInstanceUID(), primaryStudy
					.getPatientID(), primaryStudy.getPtIDIssuer(), primaryStudy.getAccessionNumber());

		}

		final ToolWidget aWidget = new ToolWidget(anActionName, aCommandName, theToggleButton, theIconNameWithSize,
				theActionListener, toolTipWorker);
		AbstractButton anActionButton = aWidget.getWidget();

		anActionButton.setBackground(theBackgroundColor);
		anActionButton.setBorder(new EmptyBorder(2, 2, 2, 2));

		anActionButton.addMouseListener(new MenuPopupListener());
		return aWidget;
	}

	/**
	 * Sets the icon of the app.ShowIMClient button. Ignored when the command or its widget is
	 * absent.
	 */
	public void refreshIMUserButtonIcon(ImageIcon theIMUserStatusIcon) {
		CommandProperties aShowIMClientProperties = itsCommandProperties.get("app.ShowIMClient");

		if (aShowIMClientProperties != null) {
			ToolWidget aWidget = aShowIMClientProperties.getWidget();
			if (aWidget != null) {
				aWidget.getWidget().setIcon(theIMUserStatusIcon);
				aWidget.refreshUI();
			}
		}
	}

	/**
	 * Refreshes the step next, step previous and hanging protocol widgets when present, then
	 * re-evaluates the ScrollMG priors button.
	 */
	public void refreshUI() {

		CommandProperties aStepNextCommandProperties = itsCommandProperties.get("study.StepShiftNextHpSp");

		if (aStepNextCommandProperties != null) {
			ToolWidget aWidget = aStepNextCommandProperties.getWidget();

			if (aWidget != null) {
				aWidget.refreshUI();
			}
		}

		CommandProperties aStepPreviousCommandProperties = itsCommandProperties.get("study.StepShiftPreviousHpSp");

		if (aStepPreviousCommandProperties != null) {
			ToolWidget aWidget = aStepPreviousCommandProperties.getWidget();

			if (aWidget != null) {
				aWidget.refreshUI();
			}
		}

		CommandProperties aHPSPCommandProperties = itsCommandProperties.get("study.HangingProtocol");

		if (aHPSPCommandProperties != null) {
			ToolWidget aWidget = aHPSPCommandProperties.getWidget();

			if (aWidget != null) {
				aWidget.refreshUI();
			}
		}

		updateScrollMGPriorsButtonStatus();
	}

	/**
	 * Undoes the registrations made by the constructor and by refreshToolBar. Setting
	 * itsMenuPopupListener to null marks the toolbar as disposed for finalize.
	 */
	public void dispose() {
		itsWorklistWidgets.clear();
		itsComponentList.clear();
		PreferenceManager.getInstance().removePreferenceChangeListener(this);
		PreferenceManager.getInstance().removeKeyboardPreferenceChangeListener(this);
		itsStudyContainer.getStudyManager().removePrimaryStudyChangeListener(this);
		StudyManager.removeWorklistStatusChangedListener(this);
		this.removeMouseListener(itsMenuPopupListener);
		this.itsMenuPopupListener = null;
		if (itsMouseModeChangeListener != null) {
			this.itsStudyContainer.removeMouseModeChangeListener(itsMouseModeChangeListener);
			itsMouseModeChangeListener = null;
		}
	}

	@Override
	public void finalize() throws Throwable {
		// A non-null popup listener means dispose never ran, so a warning is logged and dispose is
		// called before the superclass finalizer.
		if (this.itsMenuPopupListener != null) {
			itsLogger.warn("finalize called before dispose called: possible memory leak");
			dispose();
		}
		super.finalize();
	}

	/**
	 * Handles right-clicks on the toolbar background and on each button.
	 */
	class MenuPopupListener extends MouseAdapter implements ActionListener {

		private JPopupMenu itsRightClickPopupMenu;

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent theActionEvent) {
			// The action command Hide Application Toolbar, matched ignoring case, writes false to
			// appToolbarVisible. Other commands do nothing.
			PreferenceManager prefManager = PreferenceManager.getInstance();
			String aMenuItem = theActionEvent.getActionCommand();
			// Hide toolbar
			if (aMenuItem.equalsIgnoreCase("Hide Application Toolbar")) {
				prefManager.setPreference("appToolbarVisible", false);
				return;
			}
		}

		@Override
		public void mousePressed(MouseEvent theEvent) {
			// The menu opens only for right-clicks, and only when user preference management is
			// available.
			if (PreferenceMenu.isManageUserPrefAvailable()) {
				if (SwingUtilities.isRightMouseButton(theEvent)) {
					// The synth look and feel is active only while the menu is built and shown;
					// the system look and feel is restored afterwards.
					LookAndFeelManager.setSynthLookAndFeel();
					itsRightClickPopupMenu = new JPopupMenu();

					Object theEventSource = theEvent.getSource();
					// A ToolButton source is swapped for its parent, so a click on a button inside
					// a QCAppToolbar still picks the QC preference key.
					if (theEventSource instanceof ToolButton) {
						theEventSource = ((ToolButton) theEventSource).getParent();
					}

					// Create the preferences menu
					PreferenceMenu aPreferenceMenu =
							new PreferenceMenu((theEventSource instanceof QCAppToolbar) ? "appToolBarQCWindow"
									: "appToolBar2DWindow");
					JMenuItem[] aMenuItems = aPreferenceMenu.getMenuItem(itsStudyContainer.getOwner());

					int anIndex = 0;
					if (aMenuItems != null) {
						for (anIndex = 0; anIndex < aMenuItems.length; anIndex++) {
							itsRightClickPopupMenu.add(
									aPreferenceMenu.getMenuItem(
											itsStudyContainer.getOwner())[anIndex]);
						}
					}

					// The shared CommandMenu listener is registered for global mouse events and
					// given this popup.
					Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,
							AWTEvent.MOUSE_EVENT_MASK);

					CommandMenu.aListener.setPopUpMenu(itsRightClickPopupMenu);
					itsRightClickPopupMenu.show(theEvent.getComponent(), theEvent.getX(), theEvent.getY());

					LookAndFeelManager.resetSystemLookAndFeel();
				}
			}

		}
	}

	/**
	 * Layout changes need no toolbar update here.
	 */
	@Override
	public void layoutChanged(LayoutModel theNewLayout) {

	}

	/**
	 * Renders a list value as an icon. The value must be an Integer used as an index into the
	 * image array, so other types or out-of-range indexes throw.
	 */
	class ComboBoxRenderer extends JLabel implements ListCellRenderer {

		private static final long serialVersionUID = -1685700206247711754L;
		private Font itsUhOhFont;
		ImageIcon[] itsImages;

		public ComboBoxRenderer(ImageIcon[] theImageIcons) {
			setOpaque(true);
			setHorizontalAlignment(CENTER);
			setVerticalAlignment(CENTER);
			itsImages = theImageIcons;
		}

		/*
		 * This method finds the image corresponding to the selected value and returns the label, set up to
		 * display the image.
		 */
		@Override
		public Component getListCellRendererComponent(JList theList, Object theValue, int theIndex,
				boolean theIsSelectedFlag, boolean theCellHasFocusFlag) {
			// Get the selected index from the value.
			int aSelectedIndex = ((Integer) theValue).intValue();

			if (theIsSelectedFlag) {
				setBackground(theList.getSelectionBackground());
				setForeground(theList.getSelectionForeground());
			} else {
				setBackground(theList.getBackground());
				setForeground(theList.getForeground());
			}

			// Set the icon.
			ImageIcon anIcon = itsImages[aSelectedIndex];
			setIcon(anIcon);
			return this;
		}

		/**
		 * The italic font is derived once from the first font passed and reused afterwards, even
		 * if a later call passes a different font.
		 */
		protected void setUhOhText(String theUhOhText, Font theNormalFont) {
			if (itsUhOhFont == null) {
				itsUhOhFont = theNormalFont.deriveFont(Font.ITALIC);
			}
			setFont(itsUhOhFont);
			setText(theUhOhText);
		}
	}

	@Override
	public void keyboardShortcutPreferenceChanged(String theCommandCode) {
		// Delegates to a protected method, so subclasses can change the handling.
		handleKeyboardShortcutChange(theCommandCode);
	}

	/**
	 * Changing orientation clears the children. The next wrap re-adds them from itsComponentList
	 * into boxes of the new direction.
	 */
	@Override
	public void setOrientation(int theOrientation) {
		// orientation = the orientation, must be HORIZONTAL or VERTICAL
		if (theOrientation != getOrientation()) {
			removeAll();
		}
		// Vertical toolbars lay their column boxes side by side, horizontal ones stack their row boxes
		if (theOrientation == JToolBar.VERTICAL)
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		else
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		super.setOrientation(theOrientation);
	}

	/**
	 * Tells the container how much room the toolbar takes. Docked on the LEFT or RIGHT, the study
	 * container reserves the preferred width, or 0 when CustomLayeredPane says space cannot be
	 * set. Undocked inside a DockableSlidingPanel grandparent, that panel recomputes its bounds.
	 * Any other case does nothing. valueOf throws if the stored location is not a DisplayLocation
	 * name.
	 */
	private void setComponentBounds() {

		String anAppToolbarDisplayLocation = PreferenceManager.getInstance()
				.getPreference("appToolbarLocation", PreferenceManager.DEFAULT_APP_TOOLBAR_LOCATION);

		EnumPreferenceTypes.DisplayLocation aDisplayLocation =
				EnumPreferenceTypes.DisplayLocation.valueOf(anAppToolbarDisplayLocation);
		boolean isDocked = CustomLayeredPane.isComponentDocked("appToolbarVisible");

		if ((EnumPreferenceTypes.DisplayLocation.LEFT == aDisplayLocation
				|| EnumPreferenceTypes.DisplayLocation.RIGHT == aDisplayLocation) && isDocked) {

			itsStudyContainer.setSpaceForAppToolbar(
					(CustomLayeredPane.canSetSpaceForComponent(itsStudyContainer)
							? getPreferredSize().width : 0),
					aDisplayLocation);

		} else if (!isDocked && this.getParent() != null &&
				this.getParent().getParent() instanceof DockableSlidingPanel) {
			((DockableSlidingPanel) this.getParent().getParent()).setComponentBounds();
		}
	}

	@Override
	public void addSeparator(Dimension theSize) {

		// Queues the separator instead of adding it to the toolbar. wrapComponents places it and
		// replaces the requested size with 12x0 or 0x12, depending on orientation.
		itsComponentList.add(new JToolBar.Separator(theSize));
	}

	/**
	 * Repacks itsComponentList into boxes that fit the current size, then updates the container
	 * bounds and revalidates.
	 */
	private void wrapComponents() {

		if (getWidth() < 0 || getHeight() < 0)
			return;

		// Holds the AWT tree lock while children are removed and re-added.
		synchronized (getTreeLock()) {
			removeAll();
			Box aBox = null;
			if (getOrientation() == JToolBar.HORIZONTAL) {
				int aCurrentWidth = getWidth();
				// Example: width 100, left inset 2, three visible 40-wide buttons. The first gives
				// 42 and, with no box yet, opens row one and resets the running width to 40. The
				// second makes 80 and joins it. The third makes 120, which reaches 100, so a new
				// row opens with running width 40. The inset counts only toward the first row;
				// hidden components add no width but are still placed.
				int aWidth = getInsets().left;

				for (Component aComponent : itsComponentList) {
					Dimension aPrefSize = aComponent.getPreferredSize();

					if (aComponent.isVisible()) {
						aWidth += aPrefSize.width;
					}
					// A component wider than the toolbar still goes in, alone on its row, because
					// the next component then reaches the limit.
					if ((aBox == null) || (aWidth >= aCurrentWidth)) {
						aWidth = aPrefSize.width;
						aBox = Box.createHorizontalBox();
						aBox.setAlignmentX(0.0f);
						add(aBox);
					}
					if (aComponent instanceof JToolBar.Separator) {
						((JToolBar.Separator) aComponent).setSeparatorSize(new Dimension(12, 0));
					}
					aBox.add(aComponent);
				}

			} else {
				// Same packing by height, into vertical boxes placed side by side.
				int aCurrentHeight = getHeight();
				int aHeight = getInsets().top;

				for (Component aComponent : itsComponentList) {
					Dimension aPrefSize = aComponent.getPreferredSize();

					if (aComponent.isVisible()) {
						aHeight += aPrefSize.height;
					}

					if ((aBox == null) || (aHeight >= aCurrentHeight)) {
						aHeight = aPrefSize.height;
						aBox = Box.createVerticalBox();
						aBox.setAlignmentY(0.0f);
						add(aBox);
					}
					if (aComponent instanceof JToolBar.Separator) {
						((JToolBar.Separator) aComponent).setSeparatorSize(new Dimension(0, 12));
					}
					aBox.add(aComponent);
				}

			}
		}

		// Runs after packing, so the preferred size reflects the new rows or columns.
		setComponentBounds();

		revalidate();
		repaint();
	}
}
