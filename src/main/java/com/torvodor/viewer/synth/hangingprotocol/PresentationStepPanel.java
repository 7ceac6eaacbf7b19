/*
 * Builds an editor for one step of a hanging protocol presentation and writes the user's edits
 * straight back into the step's model objects. The outer panel holds the step-wide controls: a
 * skip condition, an MG thumbnail toggle, and the Insert, Replace, Copy, Delete and Preview
 * buttons. Below them it stacks one StepPanel per study panel or floating window. Each StepPanel
 * shows a StudyWindowWidget grid and, beside it, the SeriesPresentationPanel for the selected
 * cell, found in a map keyed by row, column and overlay flag. Most combo boxes write their
 * settings as soon as the selection changes. Matching criteria, study type and the skip-displayed
 * flag are written only by saveMatchingCriteria, which Replace, Copy and Preview call before they
 * act.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.presentation.hangingprotocol.HangingProtocolManager;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.presentation.hangingprotocol.model.MatchingCriterion;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.hangingprotocol.model.StudySettings;
import com.torvodor.presentation.hangingprotocol.model.TerareconStudySettings;
import com.torvodor.presentation.hangingprotocol.model.ViewPort;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.image.OrientationMenu;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.command.threed.WindowLevel;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.integration.terarecon.TerareconConfigurations;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.ThreeDRenderParamSettings;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.ManualWLDialog;
import com.torvodor.viewer.synth.ui.ManualZoomDialog;
import com.torvodor.viewer.synth.ui.OrderListener;
import com.torvodor.viewer.synth.ui.SelectOrderPanel;
import com.torvodor.viewer.synth.ui.SelectOrderScrollPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;
import com.torvodor.viewer.synth.ui.layout.VerticalLayoutManager;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.torvodor.viewer.synth.ui.model.WindowLevelUIData;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.AbstractBorder;

import org.apache.log4j.Logger;

/**
 * This panel provides facilities to allow user to edit a hanging protocol's presentation step
 */
@SuppressWarnings("serial")
public class PresentationStepPanel extends JPanel {

	// A hanging protocol has one or more presentation step
	// each presentation step may have one or more study panels
	// each study panel may have one study settings which may have one or more
	// view ports
	// each view port is 1:1 ration with a series setting
	// (matching criteria or series description is attached to this series
	// setting)
	// so we should have one series view panel for each series setting
	private static final long serialVersionUID = 188619070401747108L;

	/**
	 * Supplies the primary study UID for Insert and the study data for Preview; when it is null
	 * the constructor turns preview off.
	 */
	private StudyManager itsStudyManager;
	/**
	 * Supplies the image viewer container and receives the restored window state during Preview;
	 * the Preview button is placed only when this is non-null.
	 */
	private StudyWindowManager itsStudyWindowManager;
	/**
	 * The whole presentation. Preview replaces its step list with this single step, so after a
	 * preview it holds only the previewed step.
	 */
	private HangingProtocolPresentation itsPresentation;
	/**
	 * The model step edited here; the constructor rejects null. Its study panels and floating
	 * windows become the StepPanels.
	 */
	private HangingProtocolPresentation.PresentationStep itsPresentationStep;
	/**
	 * Adds the MG thumbnail row to the common area, and a Wall-To-Wall row to each 2D series
	 * panel, which reads this outer field.
	 */
	private boolean isMgProtocol;
	/**
	 * True only when the caller asked for preview and both the study manager and the presentation
	 * are present.
	 */
	private boolean isPreviewAvailable;

	/**
	 * Step number shown in every series panel's "Step n - " label. Series panels read this outer
	 * field directly, so renamePresentationStep only has to change it here.
	 */
	private int itsStepNumber;

	/**
	 * Holds SkipCondition values; its selection reaches the step only through
	 * saveMatchingCriteria.
	 */
	private JComboBox itsSkipStepComboBox;
	/**
	 * Always read by saveMatchingCriteria and isChanged, but only placed in the layout for MG
	 * protocols.
	 */
	private JCheckBox itsDisplayMgThumbnailViewerCheckBox;

	/**
	 * All five buttons share one ButtonActionListener, which tells them apart by action command.
	 */
	private JButton itsInsertStepButton;
	private JButton itsReplaceStepButton;
	private JButton itsCopyStepButton;
	private JButton itsDeleteStepButton;
	private JButton itsPreviewStepButton;
	/**
	 * StepPanels for study panels come first, then those for floating windows, each in model
	 * order; initUi adds them to the layout in the same order.
	 */
	private List<StepPanel> itsStepPanels;	
	/**
	 * Receives the Insert, Replace, Copy and Delete requests, the steps-changed notice and the
	 * preview-used notice.
	 */
	private PresentationPanel itsPresentationPanel;

	/** The Constant itsLogger. */
	private static final Logger itsLogger = Logger.getLogger(PresentationStepPanel.class);

	/**
	 * ButtonActionListener compares each button's action command with these strings, so the
	 * buttons' action commands must equal them exactly.
	 */
	public static final String INSERT_COMMAND_BUTTON = "Insert";
	public static final String REPLACE_COMMAND_BUTTON = "Replace";
	public static final String COPY_COMMAND_BUTTON = "Copy";
	public static final String DELETE_COMMAND_BUTTON = "Delete";
	public static final String PREVIEW_COMMAND_BUTTON = "Preview";

	/**
	 * Last blending text copied by a series panel's focusLost. All series panels of this step
	 * share it, and getBlendingvalue returns it; it is null until first set.
	 */
	private String blendingPercentageValue = null;

	/**
	 * Orientation labels. toString gives the combo text, and the orientation listener maps that
	 * text back to SeriesSettings.Orientation by a case-insensitive comparison.
	 */
	private static enum OrientationType {
		RESET("Reset"),
		FLIP_HORIZONTAL("Flip Horizontal"),
		FLIP_VERTICAL("Flip Vertical"),
		ROTATE_90("Rotate 90"),
		ROTATE_180("Rotate 180"),
		ROTATE_270("Rotate 270");
		private final String itsOrientation;
		private OrientationType(final String theOrientation) {
			itsOrientation = theOrientation;
		}
		@Override
		public String toString() {
			return itsOrientation;
		}
	};

	/**
	 * Sharpness labels. The combo shows toString, and the sharpness listener matches that text
	 * case-insensitively to pick the SeriesSettings.Sharpness value.
	 */
	private static enum SharpnessType {
		NO_SHARPING("No Sharpening"),
		SHARPEN_VERY_LOW("Very Low Sharpening"),
		SHARPEN_LOW("Low Sharpening"),
		SHARPEN_MEDIUM("Medium Sharpening"),
		SHARPEN_HIGH("High Sharpening");
		private final String itsSharpness;
		private SharpnessType(final String theSharpness) {
			itsSharpness = theSharpness;
		}
		@Override
		public String toString() {
			return itsSharpness;
		}
	};

	/**
	 * Zoom choices, in combo order. The five percentage entries pair with ZoomFactor, and
	 * filterZoomItems removes some of the later entries depending on the viewport type.
	 */
	private static enum ZoomType {
		PERCENT_50("50%"),
		PERCENT_100("100%"),
		PERCENT_200("200%"),
		PERCENT_300("300%"),
		PERCENT_400("400%"),
		CENTER_AND_FILL("Center and Fill"),
		MANUAL("Manual"),
		INTELLIGENT_ZOOM("Intelligent Zoom"),
		SYNCHRONIZED_INTELLIGENT_ZOOM("Synchronized Intelligent Zoom"),
		SYNCHRONIZED_QUADRANT_VIEW("Synchronized Quadrant View");
		private final String itsZoom;
		private ZoomType(final String theZoom) {
			itsZoom = theZoom;
		}
		@Override
		public String toString() {
			return itsZoom;
		}
	};

	/**
	 * Window/level labels. The window-level listener compares the selected text with LAST_MANUAL,
	 * AUTO, SYSTEM_GENERATED and MANUAL_WL, and treats any other text as a preset name to look up.
	 */
	private static enum WindowLevelType {

    LAST_MANUAL("Last Manual"),
    AUTO("Auto"),
    SYSTEM_GENERATED("System Generated"),
    MANAGE_WL_PRESETS("Manage Window/Level Presets..."),
    ROI_WL("ROI W/L..."),
    MANUAL_WL("Manual W/L...");

    private final String itswindowLevel;
    private WindowLevelType(final String theWindowLevel) {
      itswindowLevel = theWindowLevel;
    }
    @Override
    public String toString() {
      return itswindowLevel;
    }
  };

  /**
   * The two items of every boolean combo. The getters return these labels, and
   * createComboItemsWithTrueAndFlase selects TRUE only on a case-insensitive match with True, so
   * an empty string selects False.
   */
  private static enum TrueandFalse {

    COMBOBOX_TRUE("True"),
    COMBOBOX_FALSE("False");

    private final String itstrue_false;
    private TrueandFalse(final String thetrueandnFlase) {
      itstrue_false = thetrueandnFlase;
    }
    @Override
    public String toString() {
      return itstrue_false;
    }
  };

	/**
	 * Zoom factors.
	 */
	private static enum ZoomFactor {
		/**
		 * Factors behind the PERCENT_ entries of ZoomType, for example 50% is 0.5 and 400% is 4.0.
		 * getZoomType compares a stored factor with these by exact equality, so 2.0 maps back to
		 * PERCENT_200 while 2.5 matches none.
		 */
		ZOOM_FACTOR_50(0.5),
		ZOOM_FACTOR_100(1.0),
		ZOOM_FACTOR_200(2.0),
		ZOOM_FACTOR_300(3.0),
		ZOOM_FACTOR_400(4.0);

		private final double itsZoomFactor;
		private ZoomFactor(final double theZooomfactor) {
			itsZoomFactor = theZooomfactor;
		}
		public double toDouble() {
			return itsZoomFactor;
		}
	};

	/**
	 * Wraps each study panel that has study settings, then each floating window, in a StepPanel,
	 * and then builds the UI. Study panels without settings are skipped and use up no number:
	 * panels [settings, null, settings] become Study Panel 1 and Study Panel 2. Preview is forced
	 * off when the study manager or the presentation is null, whatever the caller asked.
	 */
	public PresentationStepPanel(
			StudyManager theStudyManager,
			StudyWindowManager theStudyWindowManager,
			HangingProtocolPresentation thePresentation,
			HangingProtocolPresentation.PresentationStep thePresentationStep,
			int theStepNumber,
			PresentationPanel thePresentationPanel,
			boolean isMgProtocol, boolean isPreviewAvailable) {
		// Everything below reads the step, so a null step is rejected before any field is set.
		if (thePresentationStep == null) {
			throw new IllegalArgumentException("Presentation Step cannot be null!");
		}
		itsStudyManager = theStudyManager;
		itsPresentation = thePresentation;
		if (itsStudyManager == null || itsPresentation == null) {
			this.isPreviewAvailable = false;
		} else {
			this.isPreviewAvailable = isPreviewAvailable;
		}
		itsStudyWindowManager = theStudyWindowManager;
		itsPresentationStep = thePresentationStep;

		itsStepPanels = new ArrayList<PresentationStepPanel.StepPanel>();
		itsStepNumber = theStepNumber;
		itsPresentationPanel = thePresentationPanel;
		this.isMgProtocol = isMgProtocol;
		if (itsPresentationStep.getStudyPanels() != null && itsPresentationStep.getStudyPanels().size() > 0) {
			int studyPanelCounter = 1;
			for (HangingProtocolPresentation.StudyPanel studyPanel : itsPresentationStep.getStudyPanels() ) {
				if (studyPanel.getStudySettings() != null) {
					// The counter advances only for panels that get a StepPanel, so the labels
					// stay consecutive.
					String studyPanelLabel = "Study Panel " + studyPanelCounter++;
					StepPanel panel = new StepPanel(this, itsStepNumber, studyPanelLabel, studyPanel);
					panel.setName(studyPanelLabel);
					itsStepPanels.add(panel);
				}
			}
		}
		
		// Floating windows get no number. Their label depends only on whether their study settings
		// are an MPR view, so their settings must be non-null here. A FloatingWindow is passed
		// where a StudyPanel is expected.
		if (itsPresentationStep.getStudyWindows() != null	&& itsPresentationStep.getStudyWindows().size() > 0 ) {
			for (HangingProtocolPresentation.FloatingWindow floatingWindow : itsPresentationStep.getStudyWindows() ) {
				StepPanel panel = new StepPanel(this, itsStepNumber, floatingWindow.getStudySettings().isMprView() ? "MPR Window" : "Floating Window", floatingWindow);
				itsStepPanels.add(panel);
			}
		}

		// Must run after the list is filled, because initUi adds whatever StepPanels are in
		// itsStepPanels at that moment.
		initUi();
	}
	
	/**
	 * Sets the shared step number first, then relabels every series panel; the series labels read
	 * that outer field, so this order is required.
	 */
	public void renamePresentationStep(final int theStepNumber) {
		itsStepNumber = theStepNumber;
		for (StepPanel stepPanel : itsStepPanels) {
			stepPanel.renamePresentationStep();
		}		
	}
	
	/**
	 * Writes the step-wide skip condition and MG thumbnail flag, then has every StepPanel write
	 * its series panels' criteria, study type and skip-displayed flag into the viewports. Replace,
	 * Copy and Preview call it first so they act on the edited step.
	 */
	protected void saveMatchingCriteria() {
		itsPresentationStep.setSkipCondition(
				(HangingProtocolPresentation.SkipCondition) itsSkipStepComboBox.getSelectedItem());
		itsPresentationStep.setDisplayMgThumbnailviewer(itsDisplayMgThumbnailViewerCheckBox.isSelected());
		for (StepPanel stepPanel : itsStepPanels) {
			stepPanel.saveMatchingCriteria();
		}
	}

	/**
	 * Null when no study window manager was given.
	 */
	protected ImageViewerContainer getImageViewerContainer() {
		return (itsStudyWindowManager == null ? null : itsStudyWindowManager.getImageViewerContainer());
	}

	/**
	 * Builds the common area on top and the StepPanels below it. The preview button is created
	 * only when preview is available, and placed only if the study window manager is also
	 * non-null. For MG protocols the layout reserves a second row for the thumbnail checkbox.
	 */
	private void initUi() {
		LookAndFeelManager.setSynthLookAndFeel();
		setLayout(new VerticalLayoutManager(0, 0));
		final ButtonActionListener aButtonActionListener = new ButtonActionListener();
		itsSkipStepComboBox = new JComboBox(new HangingProtocolPresentation.SkipCondition[] {
				HangingProtocolPresentation.SkipCondition.NEVER_MATCH_50,
				HangingProtocolPresentation.SkipCondition.NEVER_MATCH_1,
				HangingProtocolPresentation.SkipCondition.IF_ONE_DOES_NOT_MATCH,
				HangingProtocolPresentation.SkipCondition.IF_ALL_DO_NOT_MATCH,
				HangingProtocolPresentation.SkipCondition.IF_PRIOR_NOT_FOUND,
				HangingProtocolPresentation.SkipCondition.IF_ALL_PRIORS_NOT_FOUND });
		itsDisplayMgThumbnailViewerCheckBox = new JCheckBox();
		itsInsertStepButton = WidgetFactory.getInstance().getJButton("Insert");
		itsInsertStepButton.setName("JButton_Insert");
		itsReplaceStepButton = WidgetFactory.getInstance().getJButton("Replace");
		itsReplaceStepButton.setName("JButton_Replace");
		itsCopyStepButton = WidgetFactory.getInstance().getJButton("Copy");
		itsCopyStepButton.setName("JButton_Copy");
		itsDeleteStepButton = WidgetFactory.getInstance().getJButton("Delete");
		itsDeleteStepButton.setName("JButton_Delete");
		// The button exists only under this condition; every later use of it checks the same flag.
		if (isPreviewAvailable) {
			itsPreviewStepButton = WidgetFactory.getInstance().getJButton("Preview");
		}
		itsInsertStepButton.addActionListener(aButtonActionListener);
		itsReplaceStepButton.addActionListener(aButtonActionListener);
		itsCopyStepButton.addActionListener(aButtonActionListener);
		itsDeleteStepButton.addActionListener(aButtonActionListener);
		if (isPreviewAvailable) {
			itsPreviewStepButton.addActionListener(aButtonActionListener);
		}
		final JPanel commonArea = new JPanel();
		final GridBagLayout leftLayout = new GridBagLayout();
		// MG protocols get two rows of 26 pixels, the second holding the thumbnail checkbox; other
		// protocols get one row of 32.
		if (isMgProtocol) {
			leftLayout.rowWeights = new double[] { 0.0,  0.0 };
			leftLayout.rowHeights = new int[] { 26, 26 };
		} else {
			leftLayout.rowWeights = new double[] { 0.0 };
			leftLayout.rowHeights = new int[] { 32 };
		}
		leftLayout.columnWeights = new double[] { 0.0, 0.0, 0.1, 0.0 };
		leftLayout.columnWidths  = new int[] {30, 70, 50, 320 };
		commonArea.setLayout(leftLayout);
		commonArea.add(new JLabel("Skip step"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 0), 0, 0));
		commonArea.add(itsSkipStepComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(8, 10, 8, 0), 0, 0));
		JPanel buttonPanel = new JPanel();
		// A grid width and height of 0 is GridBagConstraints.REMAINDER, so the button panel runs
		// to the end of its row and column.
		commonArea.add(buttonPanel, new GridBagConstraints(2, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel.add(itsInsertStepButton);
		buttonPanel.add(itsReplaceStepButton);
		buttonPanel.add(itsCopyStepButton);
		buttonPanel.add(itsDeleteStepButton);
		// The button is created whenever preview is available, but it is shown only when a study
		// window manager exists as well.
		if (isPreviewAvailable && itsStudyWindowManager != null) {
			buttonPanel.add(itsPreviewStepButton);
		}
		if (isMgProtocol) {
			commonArea.add(itsDisplayMgThumbnailViewerCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 0), 0, 0));
			commonArea.add(new JLabel("Display MG Thumbnail Viewer"), new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
		}
		add(commonArea);

		setName("jPanel_PresentationStepPanel");

		for (StepPanel panel : itsStepPanels) {
			add(panel);
		}
		// The stored values are selected after the controls are built. Neither control has a
		// listener, so these lines only display the model.
		itsSkipStepComboBox.setSelectedItem(HangingProtocolManager.getSkipCondition(itsPresentationStep));
		itsDisplayMgThumbnailViewerCheckBox.setSelected(itsPresentationStep.isDisplayMgThumbnailviewer());
	}

	/**
	 * Lists the primary study UID first, then any comparison study IDs from the presentation;
	 * Insert passes this list when it adds a step.
	 */
	private List<String> getStudyUidList() {
		List<String> aStudyUidList = new ArrayList<String>();
		aStudyUidList.add(itsStudyManager.getPrimaryStudyUID());
		if (itsPresentation != null && itsPresentation.getComparisonStudyIds() != null) {
			aStudyUidList.addAll(itsPresentation.getComparisonStudyIds());
		}
		return aStudyUidList;
	}

	/**
	 * Returns true at the first difference it finds in the skip condition, the MG thumbnail flag
	 * or any StepPanel. Combo-box settings write the model as they change, so they are not
	 * compared here.
	 */
	public boolean isChanged() {
		if (!itsSkipStepComboBox.getSelectedItem().equals(itsPresentationStep.getSkipCondition())) {
			return true;
		}
		if (itsDisplayMgThumbnailViewerCheckBox.isSelected() != itsPresentationStep.isDisplayMgThumbnailviewer()) {
			return true;
		}
		for (StepPanel panel : itsStepPanels) {
			if (panel.isChanged()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks every regular-expression criterion in every StepPanel. At the first invalid pattern,
	 * its text is appended to theBuffer and the PatternSyntaxException is rethrown, so panels
	 * after it are not checked.
	 */
	public void testRegularExpressionMatchingCriteria(StringBuffer theBuffer) throws PatternSyntaxException {
		for (StepPanel panel : itsStepPanels) {
			panel.testRegularExpressionMatchingCriteria(theBuffer);
		}

	}
		
	/**
	 * One study panel or floating window, showing a title, a StudyWindowWidget for the series
	 * grid, and a placeholder holding the series panel of the selected cell. When the widget
	 * reports a selection, selectionChanged swaps the placeholder's content and resizes this
	 * panel.
	 */
	class StepPanel extends JPanel implements StudyWindowWidget.SelectionListener {
		
		private static final long serialVersionUID = 7958021927469118763L;

		private final PresentationStepPanel itsOwner;
		/**
		 * Copied from the owner at construction and not updated on rename; the series labels read
		 * the outer field instead.
		 */
		private int itsStepNumber;
		private String itsPanelLabel;
		private HangingProtocolPresentation.StudyPanel itsStudyPanel;
		
		private int itsNumberOfRows;
		private int itsNumberOfCols;
		/**
		 * One flag per grid cell in row-major order, true where the cell's viewport is fused; it
		 * is handed to the StudyWindowWidget.
		 */
		private boolean[] itsIsCellFusion;
		private StudyWindowWidget itsStudyWindowWidget;
		/**
		 * Series panels keyed by one-based row, column and overlay flag. A fused cell has two
		 * entries, one for the base and one for the overlay.
		 */
		private Map<SeriesPresentationPanelKey, SeriesPresentationPanel> itsSeriesPresentationPanels;
		private JPanel itsSeriesPanelPlaceholder;
		
		/**
		 * Reads the grid size from the study settings and fills the fusion flags before initUi,
		 * which needs them to build the widget. The settings must hold at least rows times columns
		 * viewports, or get(i) throws. Index example: with 2 rows and 3 columns, r=1 and c=2 give
		 * i = 1*3+2 = 5.
		 */
		public StepPanel(PresentationStepPanel theOwner, int theStepNumber, String thePanelLabel, HangingProtocolPresentation.StudyPanel theStudyPanel) {
			itsOwner = theOwner;
			itsStepNumber = theStepNumber;
			itsPanelLabel = thePanelLabel;
			itsStudyPanel = theStudyPanel;
			itsNumberOfRows = itsStudyPanel.getStudySettings().getSeriesLayoutRows();
			itsNumberOfCols = itsStudyPanel.getStudySettings().getSeriesLayoutCols();
			itsIsCellFusion = new boolean[itsNumberOfRows * itsNumberOfCols];
			for (int r = 0; r < itsNumberOfRows; r++) {
				for (int c = 0; c < itsNumberOfCols; c++) {
					int i = r * itsNumberOfCols + c;
					itsIsCellFusion[i] = itsStudyPanel.getStudySettings().getViewPorts().get(i).getSeriesSettings().isFusion();				
				}							
			}
			initUi();
		}
		
		public PresentationStepPanel getOwner() {
			return itsOwner;
		}
		
		/**
		 * Series panels read the outer step number, which the owner sets before it calls this.
		 */
		public void renamePresentationStep() {
			for (SeriesPresentationPanel seriesPresentationPanel : itsSeriesPresentationPanels.values()) {
				seriesPresentationPanel.renamePresentationStep();
			}
		}
		
		protected void saveMatchingCriteria() {
			for (SeriesPresentationPanel seriesPresentationPanel : itsSeriesPresentationPanels.values()) {
				seriesPresentationPanel.saveMatchingCriteria();
			}			
		}
		
		public void testRegularExpressionMatchingCriteria(StringBuffer theBuffer) throws PatternSyntaxException {
			for (SeriesPresentationPanel seriesPresentationPanel : itsSeriesPresentationPanels.values()) {
				seriesPresentationPanel.testRegularExpressionMatchingCriteria(theBuffer);
			}			
		}
		
		/**
		 * Places the title above the widget in column 0, and the selected series panel in column 1
		 * across both rows. initSeriesPresentationPanels must run before the placeholder is
		 * filled, because getSelectedSeriesPanel looks its panel up in the map it creates.
		 */
		private void initUi() {
			LookAndFeelManager.setSynthLookAndFeel();
			GridBagLayout layout = new GridBagLayout();
			layout.rowWeights = new double[] { 0.0, 0.1 };
			layout.rowHeights = new int[] { 70, 12 };
			layout.columnWeights = new double[] { 0.0, 0.1 };
			layout.columnWidths  = new int[] { 116, 22 };
			setLayout(layout);			
			final JLabel l = new JLabel(itsPanelLabel);
			l.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 13));
			JPanel p1 = new JPanel();
			p1.add(l);
			add(p1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
			add(getStudyWindowWidget(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			getStudyWindowWidget().addSelectionListener(this);
			initSeriesPresentationPanels(itsStepNumber);
			itsSeriesPanelPlaceholder = new JPanel(new BorderLayout());
			itsSeriesPanelPlaceholder.add(getSelectedSeriesPanel(), BorderLayout.CENTER);
			add(itsSeriesPanelPlaceholder, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			
			adjustSize();		
			setBorder(new OneLineBorder());
		}
		
		/**
		 * Width is always 240; the height follows the selected series panel's criterion count. No
		 * criteria, or more than three, gives 470. One to three gives 380 plus 34 per criterion,
		 * so 1 gives 414 and 3 gives 482. With no series panels at all the height is 480.
		 */
		private void adjustSize() {
			if (itsSeriesPresentationPanels == null || itsSeriesPresentationPanels.size() == 0) {
				setPreferredSize(new Dimension(240, 480));
			} else {
				// getSelectedSeriesPanel returns null when the widget's current selection has no
				// key in the map.
				int cs = getSelectedSeriesPanel().getCriteriaSize();
				if (cs <= 0) {
					setPreferredSize(new Dimension(240, 470));
				} else if (cs <= 3) {
					setPreferredSize(new Dimension(240, 380 + cs * 34));
				} else {
					setPreferredSize(new Dimension(240, 470));
				}
			}
			repaint();
		}
		
		/**
		 * The arguments are not used; the selection is read back from the widget through
		 * getSelectedSeriesPanel.
		 */
		public void selectionChanged(int theRowSelected, int theColSelected, boolean theOverlaySelected) {
			itsSeriesPanelPlaceholder.removeAll();
			itsSeriesPanelPlaceholder.add(getSelectedSeriesPanel(), BorderLayout.CENTER);
			// Hiding and then showing the placeholder makes Swing revalidate and repaint it with
			// its new child.
			itsSeriesPanelPlaceholder.setVisible(false);
			itsSeriesPanelPlaceholder.setVisible(true);
			adjustSize();
		}
		
		/**
		 * Builds a key from the widget's current selection. The map finds a panel only when the
		 * widget reports the same one-based row and column used to build the keys, and an overlay
		 * selection matches only for fused cells.
		 */
		private SeriesPresentationPanel getSelectedSeriesPanel() {
			SeriesPresentationPanelKey aKey = new SeriesPresentationPanelKey(itsStudyWindowWidget.getSelectedRow(), itsStudyWindowWidget.getSelectedCol(), itsStudyWindowWidget.getSelectedOverlay());			
			return itsSeriesPresentationPanels.get(aKey);
		}
		
		/**
		 * Creates the series panels. For an MPR study, the keys (1,1), (1,2), (2,1) and (2,2) take
		 * viewports 0 to 3 in that order, whatever the row and column counts. Otherwise the cells
		 * are walked row by row from (1,1), each taking the next viewport, and a fused viewport
		 * also gets an overlay panel on the same viewport.
		 */
		private void initSeriesPresentationPanels(int theStepNumber) {
			// A mismatch is only logged; the loops below still index by rows and columns and throw
			// if there are too few viewports.
			if (itsStudyPanel.getStudySettings().getViewPorts().size() != itsNumberOfRows * itsNumberOfCols) {
				itsLogger.warn("Total viewports:" + itsStudyPanel.getStudySettings().getViewPorts().size());				
				itsLogger.warn("Rows/Cols:" + itsNumberOfRows + "-" + itsNumberOfCols);
			}
			itsSeriesPresentationPanels = new HashMap<SeriesPresentationPanelKey, PresentationStepPanel.SeriesPresentationPanel>();
			if (itsStudyPanel.getStudySettings().isMprView()) {
				StudySettings aStudySettings = itsStudyPanel.getStudySettings();
				
				SeriesPresentationPanelKey aKey = new SeriesPresentationPanelKey(1, 1, false);
				SeriesPresentationPanel aPanel = new SeriesPresentationPanel(this, aKey, aStudySettings, aStudySettings.getViewPorts().get(0), false);
				itsSeriesPresentationPanels.put(aKey, aPanel);								
				aKey = new SeriesPresentationPanelKey(1, 2, false);
				aPanel = new SeriesPresentationPanel(this, aKey, aStudySettings, aStudySettings.getViewPorts().get(1), false);
				itsSeriesPresentationPanels.put(aKey, aPanel);				
				aKey = new SeriesPresentationPanelKey(2, 1, false);
				aPanel = new SeriesPresentationPanel(this, aKey, aStudySettings, aStudySettings.getViewPorts().get(2), false);
				itsSeriesPresentationPanels.put(aKey, aPanel);								
				aKey = new SeriesPresentationPanelKey(2, 2, false);
				aPanel = new SeriesPresentationPanel(this, aKey, aStudySettings, aStudySettings.getViewPorts().get(3), true);
				itsSeriesPresentationPanels.put(aKey, aPanel);
			} else {
				// The viewport index advances row-major, so in a 2x2 grid the cell (2,1) takes
				// viewport 2.
				int seriesNumber = 0;
				for (int row = 1; row <= itsNumberOfRows; row++) {
					for (int col = 1; col <= itsNumberOfCols; col++) {
						StudySettings aStudySettings = itsStudyPanel.getStudySettings();
						ViewPort aViewPort = aStudySettings.getViewPorts().get(seriesNumber);
						seriesNumber++;					
						SeriesPresentationPanelKey aKey = new SeriesPresentationPanelKey(row, col, false);
						SeriesPresentationPanel aPanel = new SeriesPresentationPanel(this, aKey, aStudySettings, aViewPort, true);
						itsSeriesPresentationPanels.put(aKey, aPanel);
						// The overlay panel shares the same viewport and works on its overlay
						// study type, overlay criteria and overlay skip flag.
						if (aViewPort.getSeriesSettings().isFusion()) {
							aKey = new SeriesPresentationPanelKey(row, col, true);
							aPanel = new SeriesPresentationPanel(this, aKey, aStudySettings, aViewPort, true);
							itsSeriesPresentationPanels.put(aKey, aPanel);
						}
					}
				}
			}				
		}
		
		/**
		 * Created on the first call and reused afterwards, so the widget in the layout is the same
		 * one the listener was registered on.
		 */
		private StudyWindowWidget getStudyWindowWidget() {
			if (itsStudyWindowWidget == null) {
				itsStudyWindowWidget = new StudyWindowWidget(itsNumberOfRows, itsNumberOfCols, itsIsCellFusion);
			}
			return itsStudyWindowWidget;
		}
		
		/**
		 * True when any series panel of this study panel, base or overlay, reports a change.
		 */
		public boolean isChanged() {
			for (SeriesPresentationPanel seriesPresentationPanel : itsSeriesPresentationPanels.values()) {
				if (seriesPresentationPanel.isChanged()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Map key for the series panels; equals compares all three fields.
	 */
	private static class SeriesPresentationPanelKey {
		private int itsRow;
		private int itsColumn;
		private boolean itsForOverlay;
		
		public SeriesPresentationPanelKey(int theRow, int theColumn, boolean theForOverlay) {
			itsRow = theRow;
			itsColumn = theColumn;
			itsForOverlay = theForOverlay;
		}
		
		@Override
		public boolean equals(Object theOther) {
			return theOther == null ? false : (theOther instanceof SeriesPresentationPanelKey) &&
					((SeriesPresentationPanelKey)theOther).itsRow == itsRow &&
					((SeriesPresentationPanelKey)theOther).itsColumn == itsColumn &&
					((SeriesPresentationPanelKey)theOther).itsForOverlay == itsForOverlay;
		}
		
		@Override
		public int hashCode() {
			// Row 2, column 3 with overlay gives 20000 + 300 + 1 = 20301. Keys that share a hash
			// are still told apart by equals.
			return itsRow * 10000 + itsColumn * 100 + (itsForOverlay ? 1 : 0);
		}
	}
	
	/**
	 * Editor for one viewport, or for its overlay side when the key's overlay flag is set. The top
	 * rows hold the study type, the matching criteria and the skip-displayed checkbox. The lower
	 * rows hold study-level settings on the left and a block chosen by viewport type on the right.
	 * saveMatchingCriteria writes the criteria, study type and checkbox; the combos write their
	 * settings as the selection changes.
	 */
	class SeriesPresentationPanel extends JPanel implements ActionListener, OrderListener<SeriesMatchingCriterionPanel>, FocusListener {

		private static final long serialVersionUID = -511932035444225718L;

		private static final String PRIMARY_STUDY = "Primary Study"; 
		private static final String COMPARISON_STUDY = "Comparison Study"; 
		private static final String NO_STUDY = "NONE"; 

		/**
		 * The StepPanel that shows this panel; its adjustSize is called whenever the number of
		 * criterion rows changes.
		 */
		private StepPanel itsOwner;
		private ViewPort itsSeriesViewPort;
		private StudySettings itsStudySettings;
		/**
		 * Default image set handed to each new criterion panel. It comes from the first existing
		 * criterion that has one, and stays null if none does.
		 */
		private ReadOnlyImageSet itsImageSet;
		private JLabel itsStepLabel;
		private JComboBox itsStudyTypeComboBox;
		private JCheckBox itsHangNotDisplayedCheckBox;
		private SeriesPresentationPanelKey itsKey;

		/**
		 * Heights of the 16 preset layout rows. Row 3 holds the criteria list and is resized by
		 * setSizeToSeriesMatchingCriterionPanel. Rows placed beyond these 16, such as the cine and
		 * Wall-To-Wall rows, get no preset height.
		 */
		private int[] itsRowHeights = {24, 19, 19, 34, 20, 20, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18};
		private SelectOrderPanel<SeriesMatchingCriterionPanel> itsSeriesCriteriaPanel;
		private SelectOrderScrollPanel<SeriesMatchingCriterionPanel> itsSeriesCriteriaScrollPanel;
		private JComboBox itsShowAnnotationComboBox;
		private JComboBox itsShowCrossRefLinesComboBox;
		private JComboBox itsAutoSeriesSyncComboBox;
		private JComboBox itsInvertComboBox;
		private JComboBox itsShowDicomOverlayComboBox;
		private JComboBox itsGlobalStackComboBox;
		private JComboBox itsGroupComboBox;
		private JComboBox itsManualLinkComboBox;
		private JComboBox itsOrientationComboBox;
		private JComboBox itsSharpnessComboBox;
		private JComboBox itsZoomComboBox;
		private JComboBox itsWindowLevelComboBox;

		private JComboBox itsShowAnnotationMprComboBox;
		private JComboBox itsSlabToggleMprComboBox;
		private JComboBox itsLink3DComboBox;

		private JComboBox itsTerareconModuleComboBox;

		private JComboBox itsTerareconShowAnnotationsComboBox;


		private JComboBox itsTerareconShowOrientationsComboBox;
		private JComboBox itsTerareconShowScalesComboBox;
		private JComboBox itsTerareconShowCrosshairsComboBox;
		private JComboBox itsTerareconShowPatientInfoComboBox;
		private JComboBox itsTerareconShowMaskOverlaysComboBox;

		/**
		 * Created only on the base side of a fused MPR viewport, while the overlay field is
		 * created only on the overlay side.
		 */
		private JTextField itsBaseBlendingValueField;

		private JTextField itsOverlayBlendingValueField;
		/**
		 * Blending value as formatted when the MPR block was built; showBlendingValueError puts it
		 * back when typed input is rejected.
		 */
		private String itsCurrentBlendingValue;
		
		/**
		 * Created only in the MPR, MIP and CVR blocks. keyReleasedFunction compares against it to
		 * tell slab input from blending input.
		 */
		private JTextField itsSlabThicknessField;
		
		/**
		 * All four fields must be set before initUi, which reads every one of them.
		 */
		public SeriesPresentationPanel(
				StepPanel theOwner,
				SeriesPresentationPanelKey theKey,
				StudySettings theStudySettings,
				ViewPort theSeriesViewPort,
				boolean theInitializeMatchingCriteria) {
			itsOwner = theOwner;		
			itsKey = theKey;
			itsStudySettings = theStudySettings;
			itsSeriesViewPort = theSeriesViewPort;
			initUi();
		}
		
		StepPanel getOwner() {
			return itsOwner;
		}

		/**
		 * Compares the widgets with the model for the parts that saveMatchingCriteria writes.
		 * These are the study type label against the stored type (PRIMARY, NONE or COMPARISON_1 to
		 * COMPARISON_8, ignoring case), the skip-displayed checkbox, the criterion count, and each
		 * criterion panel's current criterion against the one it started with.
		 */
		public boolean isChanged() {
			SeriesSettings aSeriesSettings = itsSeriesViewPort.getSeriesSettings();
			// The overlay side reads the overlay study type. For example, the label Comparison
			// Study 3 with a stored comparison_3 counts as unchanged.
			String aStudyType = itsKey.itsForOverlay ? aSeriesSettings.getOverlayStudyType() : aSeriesSettings.getStudyType();			
			if (itsStudyTypeComboBox.getSelectedItem().equals(PRIMARY_STUDY) 
					&& !aStudyType.equalsIgnoreCase("PRIMARY")) {
				return true;
			}
			if (itsStudyTypeComboBox.getSelectedItem().equals(NO_STUDY) 
					&& !aStudyType.equalsIgnoreCase("NONE")) {
				return true;
			}
			for (int i = 1; i <= 8; i++) {
				if (itsStudyTypeComboBox.getSelectedItem().equals(COMPARISON_STUDY + " " + i)
						&& !aStudyType.equalsIgnoreCase("COMPARISON_" + i)) {
					return true;
				}
			}
			boolean aSkip = itsKey.itsForOverlay ? 
					itsSeriesViewPort.isSkipHangingAlreadyDisplayedSeriesOverlay() :
					itsSeriesViewPort.isSkipHangingAlreadyDisplayedSeries();
			if (itsHangNotDisplayedCheckBox.isSelected() != aSkip) {
				return true;
			}
			ArrayList<MatchingCriterion> aMatchingCriteriaList  =			
				itsKey.itsForOverlay ? 
						itsSeriesViewPort.getMatchingCriteriaOverlay() :
						itsSeriesViewPort.getMatchingCriteria();
			// A different count means a criterion was added or removed since the model was last
			// saved.
			if (itsSeriesCriteriaPanel.getPanels().size() != aMatchingCriteriaList.size()) {
				return true;
			}
			for (int i = 0; i < itsSeriesCriteriaPanel.getPanels().size(); i++) {
				MatchingCriterion panelMc = itsSeriesCriteriaPanel.getPanels().get(i).getMatchingCriterion();
				MatchingCriterion panelOrigMc = itsSeriesCriteriaPanel.getPanels().get(i).getOriginalMatchingCriterion();
				if (!panelMc.equals(panelOrigMc)) {
					return true;
				}			
			}
			return false;
		}
		
		public void testRegularExpressionMatchingCriteria(
				StringBuffer theBuffer) throws PatternSyntaxException {			
			testRegularExpressionMatchingCriteria(itsSeriesCriteriaPanel.getPanels(), theBuffer);			
		}

		/**
		 * Only REGULAR_EXPRESSION criteria are compiled; a criterion with no operation is skipped.
		 */
		private void testRegularExpressionMatchingCriteria(
				List<SeriesMatchingCriterionPanel> thePanels,
				StringBuffer theBuffer) {
			if (thePanels != null) {
				for (SeriesMatchingCriterionPanel seriesMatchingCriterionPanel : thePanels) {
					MatchingCriterion mc = seriesMatchingCriterionPanel.getMatchingCriterion();
					if (mc.getOperation() != null) {
						if (mc.getOperation().equals(MatchingCriterion.Operation.REGULAR_EXPRESSION)) {
							String anExpr = mc.getValue();
							try {
								//the only reason to compile is to find out if it is a valid regular expression
								Pattern.compile(anExpr);
							} catch( PatternSyntaxException anException) {
								// The invalid expression goes into the caller's buffer before the
								// rethrow, so the caller receives the offending text along with
								// the exception.
								theBuffer.append(anExpr);
								throw anException;
							}
						}
					}
				}
			}
		}

		/**
		 * Reads the outer PresentationStepPanel's step number, not StepPanel's own copy.
		 */
		public void renamePresentationStep() {
			itsStepLabel.setText("Step " + itsStepNumber + " - ");
		}

		/**
		 * Writes the criteria in their displayed order, then the study type, then the
		 * skip-displayed flag, each to the base or overlay fields as the key says. Label mapping:
		 * Primary Study becomes PRIMARY, Comparison Study n becomes COMPARISON_n, and NONE stays
		 * NONE.
		 */
		protected void saveMatchingCriteria() {
			ArrayList<MatchingCriterion> aMatchingCriteria = new ArrayList<MatchingCriterion>();
			for (SeriesMatchingCriterionPanel seriesMatchingCriterionPanel : itsSeriesCriteriaPanel.getPanels()) {
				aMatchingCriteria.add(seriesMatchingCriterionPanel.getMatchingCriterion());
			}
			if (itsKey.itsForOverlay) {
				itsSeriesViewPort.setMatchingCriteriaOverlay(aMatchingCriteria);
			} else {
				itsSeriesViewPort.setMatchingCriteria(aMatchingCriteria);
			}
			// Concatenating with "" gives the text "null" when nothing is selected. That text
			// matches no label, so the stored type is left unchanged.
			if (PRIMARY_STUDY.equalsIgnoreCase("" + itsStudyTypeComboBox.getSelectedItem())) {
				if (itsKey.itsForOverlay) {
					itsSeriesViewPort.getSeriesSettings().setOverlayStudyType("PRIMARY");
				} else {
					itsSeriesViewPort.getSeriesSettings().setStudyType("PRIMARY");
				}				
			} else if (!NO_STUDY.equalsIgnoreCase("" + itsStudyTypeComboBox.getSelectedItem())) {
				for (int i = 1; i <= 8; i++) {
					if ((COMPARISON_STUDY + " " + i).equalsIgnoreCase("" + itsStudyTypeComboBox.getSelectedItem())) {
						if (itsKey.itsForOverlay) {
							itsSeriesViewPort.getSeriesSettings().setOverlayStudyType("COMPARISON_" + i);
						} else {
							itsSeriesViewPort.getSeriesSettings().setStudyType("COMPARISON_" + i);
						}
						break;
					}
				}
			} else { //NO_STUDY
				if (itsKey.itsForOverlay) {
					itsSeriesViewPort.getSeriesSettings().setOverlayStudyType("NONE");
				} else {
					itsSeriesViewPort.getSeriesSettings().setStudyType("NONE");
				}
			}
			// For the specialised study-settings subtype the checkbox is never shown or
			// initialised, so it stays unchecked and false is written here.
			if (itsKey.itsForOverlay) {
				itsSeriesViewPort.setSkipHangingAlreadyDisplayedSeriesOverlay(itsHangNotDisplayedCheckBox.isSelected());
			} else {
				itsSeriesViewPort.setSkipHangingAlreadyDisplayedSeries(itsHangNotDisplayedCheckBox.isSelected());
			}
		}

		/**
		 * StepPanel.adjustSize uses this count to choose the panel height.
		 */
		public int getCriteriaSize() {
			return itsSeriesCriteriaPanel.getPanels().size();
		}

		/**
		 * Builds rows 0 to 5 the same way for every viewport. Next come either the specialised
		 * subtype's rows 6 to 14 or the standard study rows 6 to 9 in columns 0 to 2, then a
		 * viewport-type block in columns 3 and 4. Criterion panels come last, followed by the
		 * resize listener and the first row-height fit. Each combo's selection is set before its
		 * listener is attached, so building the panel fires none of them.
		 */
		private void initUi() {
			LookAndFeelManager.setSynthLookAndFeel();
			// Null unless the study settings are the specialised subtype tested here. That subtype
			// gets its own label rows and combos, a blank heading and no skip-displayed checkbox.
			TerareconStudySettings terareconStudySettings = itsStudySettings instanceof TerareconStudySettings ? (TerareconStudySettings) itsStudySettings : null;

			final GridBagLayout layout = new GridBagLayout();
			layout.rowWeights = new double[] { 0.0, 0.0,  0.0, 0.0, 0.0, 0.0,
					0.0, 0.0,  0.0, 0.0, 0.0, 0.0,  0.0, 0.0, 0.0, 0.0 };
			layout.rowHeights = itsRowHeights;
			layout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0,  0.1 };
			layout.columnWidths  = new int[] { 20, 50, 30, 100, 50 };
			setLayout(layout);
			itsStepLabel = new JLabel("Step " + itsStepNumber + " - ");
			itsStepLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
			add(itsStepLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			// Kept as a buffer because the viewport-type suffix is appended to it later for the
			// heading in row 5.
			StringBuffer seriesWindowLabel = new StringBuffer();
			if (terareconStudySettings != null) {
				seriesWindowLabel.append("TeraRecon");
			} else {
				seriesWindowLabel.append("Series Window ").append(itsKey.itsRow).append(".").append(itsKey.itsColumn);
				if (itsKey.itsForOverlay) {
					seriesWindowLabel.append(" (Overlay Image Set)");
				} else {
					seriesWindowLabel.append(" (Base Image Set)");
				}
			}
			final JLabel windowLabel = new JLabel(seriesWindowLabel.toString());
			windowLabel.setName(seriesWindowLabel.toString());
			add(windowLabel, new GridBagConstraints(1, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			
			final JLabel studyDisplayedLabel = new JLabel("Study Displayed:");
			add(studyDisplayedLabel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
			itsSeriesCriteriaPanel = new SelectOrderPanel<SeriesMatchingCriterionPanel>();
			// The scroll panel wraps the criteria panel. This panel is registered for reorder
			// events, so orderChanged can reset the add and remove buttons.
			itsSeriesCriteriaScrollPanel = new SelectOrderScrollPanel<SeriesMatchingCriterionPanel>(itsSeriesCriteriaPanel, true);
			itsSeriesCriteriaPanel.addOrderListener(this);
			final JLabel mcLabel = new JLabel("Matching Criteria:");
			add(mcLabel, new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
			add(itsSeriesCriteriaScrollPanel, new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0, GridBagConstraints.EAST, 
					GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));


			final JLabel ssLabel = new JLabel("Study Settings");
			ssLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
			add(ssLabel, new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 25, 0, 0), 0, 0));

			// Produces a heading such as "Series Window 1.2 (Base Image Set) - Fused - MPR Axial";
			// for the specialised subtype the heading label is left empty.
			seriesWindowLabel.append( getViewportTypeStr() );
			JLabel aSeriesWindowLabel = new JLabel(terareconStudySettings == null ? seriesWindowLabel.toString() : "");
			aSeriesWindowLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
			add(aSeriesWindowLabel, new GridBagConstraints(3, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));

			if (terareconStudySettings != null) {
				JLabel l4 = new JLabel("Workflow:");
				add(l4, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

				JLabel l5 = new JLabel("Window / Level:");
				add(l5, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

				JLabel l6 = new JLabel("Invert:");
				add(l6, new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

				JLabel l7 = new JLabel("Show Annotations:");
				add(l7, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

				JLabel l8 = new JLabel("Show Orientations:");
				add(l8, new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

				JLabel l9 = new JLabel("Show Scales:");
				add(l9, new GridBagConstraints(0, 11, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

				JLabel l10 = new JLabel("Show Crosshairs:");
				add(l10, new GridBagConstraints(0, 12, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

				JLabel l11 = new JLabel("Show Patient Info:");
				add(l11, new GridBagConstraints(0, 13, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

				JLabel l18 = new JLabel("Show Mask Overlays:");
				add(l18, new GridBagConstraints(0, 14, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			} else {

				JLabel l2 = new JLabel("Show Annotations:");
				add(l2, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

				final JLabel l3 = new JLabel("Show Cross-Reference Lines:");
				add(l3, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

				JLabel l4 = new JLabel("Auto Series Synchronization:");
				add(l4, new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

				JLabel l5 = new JLabel("Series Window Layout:");
				add(l5, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
			}

			// A new combo selects its first item. A stored study type that is null or matches none
			// of these labels therefore shows Primary Study, and saveMatchingCriteria would then
			// write PRIMARY.
			itsStudyTypeComboBox = new JComboBox(new String[] {
					PRIMARY_STUDY,
					COMPARISON_STUDY + " " + 1,
					COMPARISON_STUDY + " " + 2,
					COMPARISON_STUDY + " " + 3,
					COMPARISON_STUDY + " " + 4,
					COMPARISON_STUDY + " " + 5,
					COMPARISON_STUDY + " " + 6,
					COMPARISON_STUDY + " " + 7,
					COMPARISON_STUDY + " " + 8,
					NO_STUDY });
			add(itsStudyTypeComboBox, new GridBagConstraints(2, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// A null viewport or null series settings leaves the combo on its first item and skips
			// the viewport-type block below.
			final SeriesSettings aSeriesSettings = itsSeriesViewPort == null ? null : itsSeriesViewPort.getSeriesSettings();
			if (aSeriesSettings != null) {
				String aStudyType = itsKey.itsForOverlay ?	aSeriesSettings.getOverlayStudyType()	: aSeriesSettings.getStudyType();			
				if ("PRIMARY".equalsIgnoreCase(aStudyType)) {
					itsStudyTypeComboBox.setSelectedItem(PRIMARY_STUDY);
				} else if (NO_STUDY.equalsIgnoreCase(aStudyType)) {
					itsStudyTypeComboBox.setSelectedItem(NO_STUDY);
				} else {
					for (int i = 1; i <= 8; i++) {
						if (("COMPARISON_" + i).equalsIgnoreCase(aStudyType)) {
							itsStudyTypeComboBox.setSelectedItem(COMPARISON_STUDY + " " + i);
						}
					}								
				}				
			}

			// Created for every panel because isChanged and saveMatchingCriteria read it, but
			// shown and initialised only outside the specialised subtype.
			itsHangNotDisplayedCheckBox = new JCheckBox();
			if (terareconStudySettings == null) {
				JLabel aHangNotDisplayedLabel = new JLabel("Show only series which are not displayed in other viewports");
				JPanel aHangNotDiasplayedPanel = new JPanel( new FlowLayout(FlowLayout.LEFT, 10, 0));
				aHangNotDiasplayedPanel.add(itsHangNotDisplayedCheckBox);
				aHangNotDiasplayedPanel.add(aHangNotDisplayedLabel);
				add(aHangNotDiasplayedPanel, new GridBagConstraints(0, 4, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, 
						GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
				final boolean aSkip = 
					itsKey.itsForOverlay ?
							itsSeriesViewPort.isSkipHangingAlreadyDisplayedSeriesOverlay() :
								itsSeriesViewPort.isSkipHangingAlreadyDisplayedSeries();
				itsHangNotDisplayedCheckBox.setSelected(aSkip);										
			}
			if (terareconStudySettings != null) {

				// The module list comes from configuration for these settings. Selecting a module
				// writes it to the settings and shows the change alert.
				itsTerareconModuleComboBox = createComboItems(itsTerareconModuleComboBox, 2, 6, 1, 1, 0, 5, 0, 0, terareconStudySettings.getModule(), TerareconConfigurations.getInstance().getTerareconModules(terareconStudySettings));
				itsTerareconModuleComboBox.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent ie) {
						if (ie.getStateChange() == ItemEvent.SELECTED) {
							SaveHangingProtocolDialog.itsChangeSettingsAlert.setVisible(true);
							String selectedValue = itsTerareconModuleComboBox.getSelectedItem().toString();
							((TerareconStudySettings) itsStudySettings).setModule(selectedValue);
						}
					}
				});

				// The stored window text chooses the label: empty gives Auto, text starting with M
				// gives Manual W/L, and anything else gives Last Manual. The listener stores
				// manual values with an M prefix, so the two agree.
				String windowType = WindowLevelType.AUTO.toString();

				if(!StringUtils.isNullOrEmpty(terareconStudySettings.getWindow()))
				{
					windowType = terareconStudySettings.getWindow().startsWith("M") ? WindowLevelType.MANUAL_WL.toString() : WindowLevelType.LAST_MANUAL.toString();
				}

				// Only three choices are offered for the subtype; System Generated is not among
				// them.
				List<String> windowLevelMenuItems =  new ArrayList<String>(Arrays.asList(new String[] { WindowLevelType.LAST_MANUAL.toString(), WindowLevelType.AUTO.toString(), WindowLevelType.MANUAL_WL.toString() }));
				itsWindowLevelComboBox = createWindowLevelComboItems(itsWindowLevelComboBox, 2, 7, 1, 1, 0, 5, 0, 0, windowType, windowLevelMenuItems);
				itsWindowLevelComboBox.setName("jComboBox_WindowLevel");
				addListenerForWindowLevelComboBox(itsWindowLevelComboBox,false);

				// Each combo goes in column 2 beside its label, from row 6 down, with a 5-pixel
				// left inset.
				itsInvertComboBox = createComboItemsWithTrueAndFlase(itsInvertComboBox, 2, 8, 1, 1, 0, 5, 0, 0, booleanToComboBox(terareconStudySettings.getInvert()));
				itsInvertComboBox.setName("jComboBox_Invert");
				addListenerForTrueAndFalseComboBox(itsInvertComboBox);

				itsTerareconShowAnnotationsComboBox = createComboItemsWithTrueAndFlase(itsTerareconShowAnnotationsComboBox, 2, 9, 1, 1, 0, 5, 0, 0, booleanToComboBox(terareconStudySettings.getShowAnnotations()));
				itsTerareconShowAnnotationsComboBox.setName("jComboBox_ShowAnnotations");
				addListenerForTrueAndFalseComboBox(itsTerareconShowAnnotationsComboBox);

				itsTerareconShowOrientationsComboBox = createComboItemsWithTrueAndFlase(itsTerareconShowOrientationsComboBox, 2, 10, 1, 1, 0, 5, 0, 0, booleanToComboBox(terareconStudySettings.getShowOrientations()));
				itsTerareconShowOrientationsComboBox.setName("jComboBox_ShowOrientation");
				addListenerForTrueAndFalseComboBox(itsTerareconShowOrientationsComboBox);

				itsTerareconShowScalesComboBox = createComboItemsWithTrueAndFlase(itsTerareconShowScalesComboBox, 2, 11, 1, 1, 0, 5, 0, 0, booleanToComboBox(terareconStudySettings.getShowScales()));
				itsTerareconShowScalesComboBox.setName("jComboBox_ShowScale");
				addListenerForTrueAndFalseComboBox(itsTerareconShowScalesComboBox);

				itsTerareconShowCrosshairsComboBox = createComboItemsWithTrueAndFlase(itsTerareconShowCrosshairsComboBox, 2, 12, 1, 1, 0, 5, 0, 0, booleanToComboBox(terareconStudySettings.getShowCrosshairs()));
				itsTerareconShowCrosshairsComboBox.setName("jComboBox_ShowCrosshairs");
				addListenerForTrueAndFalseComboBox(itsTerareconShowCrosshairsComboBox);

				itsTerareconShowPatientInfoComboBox = createComboItemsWithTrueAndFlase(itsTerareconShowPatientInfoComboBox, 2, 13, 1, 1, 0, 5, 0, 0, booleanToComboBox(terareconStudySettings.getShowPatientInfo()));
				itsTerareconShowPatientInfoComboBox.setName("jComboBox_ShowPatient");
				addListenerForTrueAndFalseComboBox(itsTerareconShowPatientInfoComboBox);

				itsTerareconShowMaskOverlaysComboBox = createComboItemsWithTrueAndFlase(itsTerareconShowMaskOverlaysComboBox, 2, 14, 1, 1, 0, 5, 0, 0, booleanToComboBox(terareconStudySettings.getShowMaskOverlays()));
				itsTerareconShowMaskOverlaysComboBox.setName("jComboBox_ShowMaskOverlay");
				addListenerForTrueAndFalseComboBox(itsTerareconShowMaskOverlaysComboBox);

			} else {
				// Shown disabled and given no listener, so annotation visibility is displayed here
				// but not edited.
				itsShowAnnotationComboBox = createComboItemsWithTrueAndFlase(itsShowAnnotationComboBox, 2, 6, 1, 1, 0, 5, 0, 0, getShowAnnotationsVisibility());
				itsShowAnnotationComboBox.setEnabled(false);

				itsShowCrossRefLinesComboBox = createComboItemsWithTrueAndFlase(itsShowCrossRefLinesComboBox, 2, 7, 1, 1, 0, 5, 0, 0, getShowCrossRefLines());
				addListenerForTrueAndFalseComboBox(itsShowCrossRefLinesComboBox);

				itsAutoSeriesSyncComboBox = createComboItemsWithTrueAndFlase(itsAutoSeriesSyncComboBox, 2, 8, 1, 1, 0, 5, 0, 0, getAutoSeriesSynch());
				addListenerForTrueAndFalseComboBox(itsAutoSeriesSyncComboBox);

				// Read-only text giving the study's series grid, columns before rows.
				final JLabel ll5 = new JLabel(getSeriesWindowLayout());
				add(ll5, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
						GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			}
			// Series Settings Part2
			if (aSeriesSettings != null) { 
				// Order matters. The specialised subtype is tested first, then 2D, then an MPR
				// study (the four-panel set) before a single MPR, MIP or CVR viewport. A viewport
				// that matches none of these gets no right-hand block.
				if (itsStudySettings instanceof TerareconStudySettings) {
					getTerareconPanel();
				} else if (aSeriesSettings.is2dViewPort()) {
					get2dPanel();
				} else if (itsStudySettings != null && itsStudySettings.isMprView()) {
					getMultiMprPanel();
				} else if (aSeriesSettings.isMprViewPort()) {
					getMprPanel();
				} else if (aSeriesSettings.isMipViewPort()) {
					getMipPanel();
				} else if (aSeriesSettings.isCvrViewPort()) {
					getCvrPanel();
				} 
			}

			// Each stored criterion becomes a draggable panel, in order. The default image set is
			// the first non-null one met, so panels created before it receive null.
			if (itsSeriesViewPort != null) {
				List<MatchingCriterion> aMatchingCriteria =
					itsKey.itsForOverlay ? itsSeriesViewPort.getMatchingCriteriaOverlay() : itsSeriesViewPort.getMatchingCriteria();
				if (aMatchingCriteria != null) {
					for (MatchingCriterion aCriterion : aMatchingCriteria) {
						if (itsImageSet == null) {
							itsImageSet = aCriterion.getDefaultImageSet();
						}
						final SeriesMatchingCriterionPanel panel = new SeriesMatchingCriterionPanel(
								aCriterion, itsImageSet, this);
						// The criterion panel's add and remove clicks arrive in actionPerformed.
						panel.addActionListener(this);
						itsSeriesCriteriaPanel.addDragablePanel(panel);
					}
				}
			}
			
			// Keeps the criteria panels 10 pixels narrower than this panel whenever it is resized.
			addComponentListener(new ComponentListener() {
				@Override
				public void componentHidden(ComponentEvent arg0) {
				}
				@Override
				public void componentMoved(ComponentEvent arg0) {
				}
				@Override
				public void componentResized(ComponentEvent arg0) {
					itsSeriesCriteriaPanel.resize(SeriesPresentationPanel.this.getSize().width - 10);
					
				}
				@Override
				public void componentShown(ComponentEvent arg0) {
				}
			});

			// Fits row 3 to the number of criteria just added and resizes the owner StepPanel.
			setSizeToSeriesMatchingCriterionPanel();
		}

		/**
		 * Adds nothing; the subtype's controls were already placed by initUi.
		 */
		private void getTerareconPanel() {

		}

		/**
		 * Converts a flag to the True or False label that createComboItemsWithTrueAndFlase
		 * selects.
		 */
		private String booleanToComboBox(boolean b) {
			return (b) ? TrueandFalse.COMBOBOX_TRUE.toString() : TrueandFalse.COMBOBOX_FALSE.toString();
		}

		/**
		 * 2D block, with labels in column 3 and controls in column 4 over rows 6 to 15. A cine row
		 * 16 is added when a frame rate is set, and a Wall-To-Wall row 17 for MG protocols.
		 */
		private void get2dPanel() {
			final JLabel sl1 = new JLabel("Window / Level:");
			add(sl1, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl2 = new JLabel("Zoom:");
			add(sl2, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl3 = new JLabel("Invert:");
			add(sl3, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl4 = new JLabel("Orientation:");
			add(sl4, new GridBagConstraints(3, 9, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl5 = new JLabel("Sharpness:");
			add(sl5, new GridBagConstraints(3, 10, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl6 = new JLabel("Show DICOM Overlay:");
			add(sl6, new GridBagConstraints(3, 11, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl7 = new JLabel("Image Layout:");
			add(sl7, new GridBagConstraints(3, 12, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl8 = new JLabel("Global Stack:");
			add(sl8, new GridBagConstraints(3, 13, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl9 = new JLabel("Group:");
			add(sl9, new GridBagConstraints(3, 14, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl10 = new JLabel("Manual Link:");
			add(sl10, new GridBagConstraints(3, 15, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final String aCine = getCineFrameRate();
			if (aCine != null) {
				final JLabel sl11 = new JLabel("Cine Frame Rate:");
				add(sl11, new GridBagConstraints(3, 16, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			// isMgProtocol here is the outer PresentationStepPanel's flag.
			if (isMgProtocol) {
				final JLabel sl11 = new JLabel("Wall-To-Wall:");
				add(sl11, new GridBagConstraints(3, 17, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}

			// Items come from the hanging protocol manager's 2D list. getWindowLevel supplies the
			// selection: the stored preset name, System Generated, a VOI LUT text or Last Manual.
			itsWindowLevelComboBox = createWindowLevelComboItems(itsWindowLevelComboBox, 4, 6, 1, 1, 0, 5, 0, 0, getWindowLevel(), HangingProtocolManager.get2DWindowLevelMenuItems());
			addListenerForWindowLevelComboBox(itsWindowLevelComboBox, true);

			itsZoomComboBox = createComboItems(itsZoomComboBox, 4, 7, 1, 1, 0, 5, 0, 0, getZoomType(), ZoomType.values());
			// Filtering runs before the listener is attached, so a selection shift caused by
			// removing items writes nothing to the settings.
			filterZoomItems(itsZoomComboBox,true);
			addListenerForZoomTypeComboBox(itsZoomComboBox, false);


			itsInvertComboBox = createComboItemsWithTrueAndFlase(itsInvertComboBox, 4, 8, 1, 1, 0, 5, 0, 0, getInvert());
			addListenerForTrueAndFalseComboBox(itsInvertComboBox);

			itsOrientationComboBox = createComboItems(itsOrientationComboBox, 4, 9, 1, 1, 0, 5, 0, 0, getOrientation(), OrientationType.values());
			addListenerForOrientationTypeComboBox(itsOrientationComboBox);

			itsSharpnessComboBox = createComboItems(itsSharpnessComboBox, 4, 10, 1, 1, 0, 5, 0, 0, getSharpness(), SharpnessType.values());
			addListenerForSharpnessTypeComboBox(itsSharpnessComboBox);

			itsShowDicomOverlayComboBox = createComboItemsWithTrueAndFlase(itsShowDicomOverlayComboBox, 4, 11, 1, 1, 0, 5, 0, 0, getDICOMOverlayVisibility());
			addListenerForTrueAndFalseComboBox(itsShowDicomOverlayComboBox);

			final JLabel sw7 = new JLabel(getImageLayout());
			add(sw7, new GridBagConstraints(4, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			itsGlobalStackComboBox = createComboItemsWithTrueAndFlase(itsGlobalStackComboBox, 4, 13, 1, 1, 0, 5, 0, 0, getGlobalStack());
			addListenerForTrueAndFalseComboBox(itsGlobalStackComboBox);

			itsGroupComboBox = createComboItemsWithTrueAndFlase(itsGroupComboBox, 4, 14, 1, 1, 0, 5, 0, 0, getGroup());
			addListenerForTrueAndFalseComboBox(itsGroupComboBox);

			itsManualLinkComboBox = createComboItemsWithTrueAndFlase(itsManualLinkComboBox, 4, 15, 1, 1, 0, 5, 0, 0, getManualLink());
			addListenerForTrueAndFalseComboBox(itsManualLinkComboBox);

			if (aCine != null) {
				final JLabel sw11 = new JLabel(aCine);
				add(sw11, new GridBagConstraints(4, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
						GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			}

			// Shown only for MG protocols that have a stored direction.
			if (isMgProtocol && getWallToWallFlipDirection() != null) {
				final JLabel sw11 = new JLabel(getWallToWallFlipDirection().toString());
				add(sw11, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
						GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			}
		}

		/**
		 * CVR block: the colour preset as plain text, a zoom combo without Manual or the
		 * intelligent and quadrant choices, and an editable slab thickness.
		 */
		private void getCvrPanel() {
			final JLabel sl1 = new JLabel("Color Preset:");
			add(sl1, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl2 = new JLabel("Zoom:");
			add(sl2, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl3 = new JLabel("Slab Thickness :");
			add(sl3, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sw1 = new JLabel(get3dColorPreset());
			add(sw1, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			itsZoomComboBox = createComboItems(itsZoomComboBox, 4, 7, 1, 1, 0, 5, 0, 0, getZoomType(), ZoomType.values());
			filterZoomItems(itsZoomComboBox,false);
			addListenerForZoomTypeComboBox(itsZoomComboBox, true);
			// keyReleasedFunction writes the slab thickness into the render parameters on each key
			// release.
			itsSlabThicknessField=  new JTextField(getSlabThickness());
			itsSlabThicknessField.addKeyListener(new TextFieldKeyAdapter(itsSlabThicknessField));
			add(itsSlabThicknessField, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		}

		/**
		 * MIP block: a 3D window/level preset combo, a filtered zoom combo and an editable slab
		 * thickness, in rows 6 to 8.
		 */
		private void getMipPanel() {
			final JLabel sl1 = new JLabel("Window / Level Preset:");
			add(sl1, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl2 = new JLabel("Zoom:");
			add(sl2, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl3 = new JLabel("Slab Thickness:");
			add(sl3, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			itsWindowLevelComboBox = createWindowLevelComboItems(itsWindowLevelComboBox, 4, 6, 1, 1, 0, 5, 0, 0, get3dWlPreset(), WindowLevel.get3DWindowLevelMenuItems());
			addListenerForWindowLevelComboBox(itsWindowLevelComboBox, false);

			itsZoomComboBox = createComboItems(itsZoomComboBox, 4, 7, 1, 1, 0, 5, 0, 0, getZoomType(), ZoomType.values());
			filterZoomItems(itsZoomComboBox,false);
			addListenerForZoomTypeComboBox(itsZoomComboBox, true);
			itsSlabThicknessField=  new JTextField(getSlabThickness());
			itsSlabThicknessField.addKeyListener(new TextFieldKeyAdapter(itsSlabThicknessField));
			add(itsSlabThicknessField, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		}

		/**
		 * MPR block. A fused viewport also gets a blending row 9, with a base field on the base
		 * side and an overlay field on the overlay side, both starting at the formatted stored
		 * percentage.
		 */
		private void getMprPanel() {
			final JLabel sl1 = new JLabel("Window / Level Preset:");
			add(sl1, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl2 = new JLabel("Zoom:");
			add(sl2, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl3 = new JLabel("Slab Thickness:");
			add(sl3, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			
			if(itsSeriesViewPort.getSeriesSettings().isFusion())
			{
				final JLabel sl4 = new JLabel("Blending(%):");
				add(sl4, new GridBagConstraints(3, 9, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			
			itsWindowLevelComboBox = createWindowLevelComboItems(itsWindowLevelComboBox, 4, 6, 1, 1, 0, 5, 0, 0, get3dWlPreset(), WindowLevel.get3DWindowLevelMenuItems());
			addListenerForWindowLevelComboBox(itsWindowLevelComboBox, false);

			itsZoomComboBox = createComboItems(itsZoomComboBox, 4, 7, 1, 1, 0, 5, 0, 0, getZoomType(), ZoomType.values());
			filterZoomItems(itsZoomComboBox,false);
			addListenerForZoomTypeComboBox(itsZoomComboBox, true);
			itsSlabThicknessField=  new JTextField(getSlabThickness());
			itsSlabThicknessField.addKeyListener(new TextFieldKeyAdapter(itsSlabThicknessField));
			add(itsSlabThicknessField, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			
			if(itsSeriesViewPort.getSeriesSettings().isFusion())
			{
				// Formatted to one decimal, so 37.56 becomes 37.6 and 50 becomes 50.0. This is
				// also the value restored when input is rejected.
				itsCurrentBlendingValue=getBlendingPercentage(true);
				if(!itsKey.itsForOverlay)
				{
					itsBaseBlendingValueField = new JTextField(itsCurrentBlendingValue);
					itsBaseBlendingValueField.setPreferredSize(new Dimension(50,20));
					add(itsBaseBlendingValueField, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
					itsBaseBlendingValueField.addFocusListener(new TextFieldFocusAdapter(itsBaseBlendingValueField));
					itsBaseBlendingValueField.addKeyListener(new TextFieldKeyAdapter(itsBaseBlendingValueField));
				}
				else
				{
					itsOverlayBlendingValueField = new JTextField(itsCurrentBlendingValue);
					itsOverlayBlendingValueField.setPreferredSize(new Dimension(50,20));
					add(itsOverlayBlendingValueField, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
					itsOverlayBlendingValueField.addFocusListener(new TextFieldFocusAdapter(itsOverlayBlendingValueField));
					itsOverlayBlendingValueField.addKeyListener(new TextFieldKeyAdapter(itsOverlayBlendingValueField));
				}
			}
		}
		
		//Function to take values of text field on Focus Lost Event
		private void focusLostFunction(JTextField theField) {
			// The typed blending value reaches the model only on focus loss, and only for fused
			// MPR viewports; an empty field leaves it as it was.
			if(itsSeriesViewPort.getSeriesSettings().isMprViewPort() && itsSeriesViewPort.getSeriesSettings().isFusion()
					&& !StringUtils.isNullOrEmpty(theField.getText()))
			{
				String aText = theField.getText();
				itsSeriesViewPort.getSeriesSettings().setBlendingPercentage(Double.valueOf(aText));
			}
		}
		
		/**
		 * The slab field and the blending fields share this handler and are told apart by identity
		 * with itsSlabThicknessField.
		 */
		private void keyReleasedFunction(JTextField theField) {
			String aText = theField.getText();
			if (theField.equals(itsSlabThicknessField)) {
				// The slab thickness goes into the render parameters on every key release. An empty
				// field is allowed while typing; text that is no number puts back the value taken.
				if (StringUtils.isNullOrEmpty(aText))
					return;
				try {
					Float slabThickness = Float.valueOf(aText);
					itsSeriesViewPort.getSeriesSettings().getRenderParams().setSlabTickness(slabThickness);
				} catch (NumberFormatException theException) {
					theField.setText(getSlabThickness());
				}
			} else {
				// Blending input is only checked here; the model is updated on focus loss. For
				// example, 150 parses but fails the 0 to 100 check and warns. abc fails to parse
				// and warns once; aValueOf is still 0, so the range check passes. Empty text does
				// nothing.
				Double aValueOf = 0d;
				if(!StringUtils.isNullOrEmpty(aText))
				{
					try
					{
						aValueOf =  Double.valueOf(aText);
					}
					catch(Exception theException)
					{
						showBlendingValueError(theField);
					}
					if(aValueOf < 0 || aValueOf > 100)
						showBlendingValueError(theField);
				}	
			}
		}
		
		/**
		 * Shows a warning on the event thread, puts back the value the block was built with, and
		 * returns focus to the field with the caret at the start.
		 */
		private void showBlendingValueError(JTextField theField)
		{
			SynthDialog.showMessageDialogInEventThread(this, "Enter the Blending Value between 0 to 100", "Merge PACS Workstation", JOptionPane.WARNING_MESSAGE, false);
			theField.setText(itsCurrentBlendingValue);
			theField.grabFocus();
			theField.setCaretPosition(0);
		}
		
		/**
		 * Block for the four-panel MPR study: a preset combo, a zoom combo, a group combo and four
		 * true/false toggles, in rows 6 to 12.
		 */
		private void getMultiMprPanel() {
			final JLabel sl1 = new JLabel("Window / Level Preset:");
			add(sl1, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl2 = new JLabel("Zoom:");
			add(sl2, new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl3 = new JLabel("Group:");
			add(sl3, new GridBagConstraints(3, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl4 = new JLabel("Show Annotations:");
			add(sl4, new GridBagConstraints(3, 9, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl5 = new JLabel("DICOM Overlay Toggle:");
			add(sl5, new GridBagConstraints(3, 10, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl6 = new JLabel("Slab Toggle:");
			add(sl6, new GridBagConstraints(3, 11, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			final JLabel sl7 = new JLabel("Link to 3D:");
			add(sl7, new GridBagConstraints(3, 12, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


			itsWindowLevelComboBox = createWindowLevelComboItems(itsWindowLevelComboBox, 4, 6, 1, 1, 0, 5, 0, 0, get3dWlPreset(), WindowLevel.get3DWindowLevelMenuItems());
			addListenerForWindowLevelComboBox(itsWindowLevelComboBox, false);

			itsZoomComboBox = createComboItems(itsZoomComboBox, 4, 7, 1, 1, 0, 5, 0, 0, getZoomType(), ZoomType.values());
			filterZoomItems(itsZoomComboBox,false);
			addListenerForZoomTypeComboBox(itsZoomComboBox, true);

			itsGroupComboBox = createComboItemsWithTrueAndFlase(itsGroupComboBox, 4, 8, 1, 1, 0, 5, 0, 0, getGroup());
			addListenerForTrueAndFalseComboBox(itsGroupComboBox);

			itsShowAnnotationMprComboBox = createComboItemsWithTrueAndFlase(itsShowAnnotationMprComboBox, 4, 9, 1, 1, 0, 5, 0, 0, getShowAnnotationsVisibilityMpr());
			addListenerForTrueAndFalseComboBox(itsShowAnnotationMprComboBox);

			itsShowDicomOverlayComboBox = createComboItemsWithTrueAndFlase(itsShowDicomOverlayComboBox, 4, 10, 1, 1, 0, 5, 0, 0, getDICOMOverlayVisibility());
			addListenerForTrueAndFalseComboBox(itsShowDicomOverlayComboBox);

			itsSlabToggleMprComboBox = createComboItemsWithTrueAndFlase(itsSlabToggleMprComboBox, 4, 11, 1, 1, 0, 5, 0, 0, getSlabToggleMpr());
			addListenerForTrueAndFalseComboBox(itsSlabToggleMprComboBox);

			itsLink3DComboBox = createComboItemsWithTrueAndFlase(itsLink3DComboBox, 4, 12, 1, 1, 0, 5, 0, 0, getLinkTo3D());
			addListenerForTrueAndFalseComboBox(itsLink3DComboBox);
		}

		/**
		 * Rows by columns, for example 1x2; empty when there are no series settings.
		 */
		private String getImageLayout() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				return itsSeriesViewPort.getSeriesSettings().getRowsImageLayout() + "x" + 
				itsSeriesViewPort.getSeriesSettings().getColsImageLayout();
			}
			return "";
		}

		/**
		 * Returns null when nothing is stored or the value is none of the six. createComboItems
		 * then leaves the first item, Reset, selected.
		 */
		private OrientationType getOrientation() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null && itsSeriesViewPort.getSeriesSettings().getOrientation() != null) {
				if (SeriesSettings.Orientation.RESET.equals(itsSeriesViewPort.getSeriesSettings().getOrientation())) {
					return OrientationType.RESET;
				} else if (SeriesSettings.Orientation.FLIP_HORIZONTAL.equals(itsSeriesViewPort.getSeriesSettings().getOrientation())) {
					return OrientationType.FLIP_HORIZONTAL;
				} else if (SeriesSettings.Orientation.FLIP_VERTICAL.equals(itsSeriesViewPort.getSeriesSettings().getOrientation())) {
					return OrientationType.FLIP_VERTICAL;
				} else if (SeriesSettings.Orientation.ROTATE_90.equals(itsSeriesViewPort.getSeriesSettings().getOrientation())) {
					return OrientationType.ROTATE_90;
				} else if (SeriesSettings.Orientation.ROTATE_180.equals(itsSeriesViewPort.getSeriesSettings().getOrientation())) {
					return OrientationType.ROTATE_180;
				} else if (SeriesSettings.Orientation.ROTATE_270.equals(itsSeriesViewPort.getSeriesSettings().getOrientation())) {
					return OrientationType.ROTATE_270;
				}
			}
			return null;
		}

		private OrientationMenu.WallToWallFlip getWallToWallFlipDirection() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				return itsSeriesViewPort.getSeriesSettings().getWallToWallFlipDirection();
			}
			return OrientationMenu.WallToWallFlip.ORIGINAL;
		}

		/**
		 * True when either invert or auto-invert is set. Choosing False in the combo clears both,
		 * while choosing True sets only invert.
		 */
		private String getInvert() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				if (itsSeriesViewPort.getSeriesSettings().isInvert() || itsSeriesViewPort.getSeriesSettings().isAutoInvert()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}

		/**
		 * Returns null when no sharpness is stored, which leaves No Sharpening, the first item,
		 * selected.
		 */
		private SharpnessType getSharpness() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null && itsSeriesViewPort.getSeriesSettings().getSharpness() != null) {
				if (SeriesSettings.Sharpness.NO_SHARPING.equals(itsSeriesViewPort.getSeriesSettings().getSharpness())) {
					return SharpnessType.NO_SHARPING;
				} else if (SeriesSettings.Sharpness.SHARPEN_VERY_LOW.equals(itsSeriesViewPort.getSeriesSettings().getSharpness())) {
					return SharpnessType.SHARPEN_VERY_LOW;
				} else if (SeriesSettings.Sharpness.SHARPEN_LOW.equals(itsSeriesViewPort.getSeriesSettings().getSharpness())) {
					return SharpnessType.SHARPEN_LOW;
				} else if (SeriesSettings.Sharpness.SHARPEN_MEDIUM.equals(itsSeriesViewPort.getSeriesSettings().getSharpness())) {
					return SharpnessType.SHARPEN_MEDIUM;
				} else if (SeriesSettings.Sharpness.SHARPEN_HIGH.equals(itsSeriesViewPort.getSeriesSettings().getSharpness())) {
					return SharpnessType.SHARPEN_HIGH;
				}
			}
			return null;
		}

		private String getGlobalStack() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				if (itsSeriesViewPort.getSeriesSettings().isGlobalStack()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}

		private String getGroup() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				if (itsSeriesViewPort.getSeriesSettings().isGrouped()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}

		private String getManualLink() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				if (itsSeriesViewPort.getSeriesSettings().isManualLinking()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}

		/**
		 * Returns null when there are no settings, no rate, or a rate of 0, which hides the cine
		 * row.
		 */
		private String getCineFrameRate() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null && 
					itsSeriesViewPort.getSeriesSettings().getCineFrameRate() != null && 
					itsSeriesViewPort.getSeriesSettings().getCineFrameRate().intValue() != 0) {
				return "" + itsSeriesViewPort.getSeriesSettings().getCineFrameRate();
			}
			return null;
		}

		/**
		 * Picks the combo text for a 2D viewport. A stored preset wins, and SystemGenerated_ in
		 * any case is shown as System Generated. Otherwise a VOI LUT preset gets its selection
		 * index: Soft with index 2 becomes Soft(VOI LUT - 2), while text already containing VOI
		 * LUT becomes just (VOI LUT - 2). With neither, the result is Last Manual.
		 */
		private String getWindowLevel() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				if (itsSeriesViewPort.getSeriesSettings().getWindowLevelPreset() != null) {
					if (itsSeriesViewPort.getSeriesSettings().getWindowLevelPreset().equalsIgnoreCase("SystemGenerated_"))
						return "System Generated";
					return itsSeriesViewPort.getSeriesSettings().getWindowLevelPreset();
				} else if (itsSeriesViewPort.getSeriesSettings().getVOILUTPreset() != null) {
					String voiLUTPreset = itsSeriesViewPort.getSeriesSettings().getVOILUTPreset();
					Integer index = itsSeriesViewPort.getSeriesSettings().getVoiLUTSelection();
					boolean hasVOILUTtitle = (voiLUTPreset.indexOf("VOI LUT") != -1);
					if(!hasVOILUTtitle){
						voiLUTPreset = voiLUTPreset + "(VOI LUT - "+ String.valueOf(index) +")";
					} else {
						voiLUTPreset = "(VOI LUT - "+ String.valueOf(index) +")";
					}
					return voiLUTPreset;
				}
				return WindowLevelMenu.LAST_MANUAL;
			}
			return "";
		}

		/**
		 * Maps the stored zoom mode back to a combo entry. FIXED needs an exact factor match, so
		 * 2.0 gives 200%; FIXED with any other factor, and any unlisted mode, give Center and
		 * Fill. MANUAL and ZoomIncremental both give Manual, and both quadrant modes give
		 * Synchronized Quadrant View. A null factor returns null, which leaves the first item
		 * selected.
		 */
		private ZoomType getZoomType() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null && itsSeriesViewPort.getSeriesSettings().getZoomFactor() != null) {
				if ("FIXED".equals(itsSeriesViewPort.getSeriesSettings().getZoomMode())) {
					if (itsSeriesViewPort.getSeriesSettings().getZoomFactor() == ZoomFactor.ZOOM_FACTOR_50.toDouble()) {
						return ZoomType.PERCENT_50;
					} else if (itsSeriesViewPort.getSeriesSettings().getZoomFactor() == ZoomFactor.ZOOM_FACTOR_100.toDouble()) {
						return ZoomType.PERCENT_100;
					} else if (itsSeriesViewPort.getSeriesSettings().getZoomFactor() == ZoomFactor.ZOOM_FACTOR_200.toDouble()) {
						return ZoomType.PERCENT_200;
					} else if (itsSeriesViewPort.getSeriesSettings().getZoomFactor() == ZoomFactor.ZOOM_FACTOR_300.toDouble()) {
						return ZoomType.PERCENT_300;
					} else if (itsSeriesViewPort.getSeriesSettings().getZoomFactor() == ZoomFactor.ZOOM_FACTOR_400.toDouble()) {
						return ZoomType.PERCENT_400;
					}
				} else if ("MANUAL".equals(itsSeriesViewPort.getSeriesSettings().getZoomMode())) {
					return ZoomType.MANUAL;
				} else if("ZoomIncremental".equals(itsSeriesViewPort.getSeriesSettings().getZoomMode())) {
					return ZoomType.MANUAL;
				} else if("SYNCHORINZED_INTELLIGENT_ZOOM".equals(itsSeriesViewPort.getSeriesSettings().getZoomMode())){
					return ZoomType.SYNCHRONIZED_INTELLIGENT_ZOOM;
				} else if("INTELLIGENT_ZOOM".equals(itsSeriesViewPort.getSeriesSettings().getZoomMode())){
					return ZoomType.INTELLIGENT_ZOOM;
				} else if("QUADRANT_ZOOM".equals(itsSeriesViewPort.getSeriesSettings().getZoomMode())
						|| "SYNCHORINZED_QUADRANT_ZOOM".equals(itsSeriesViewPort.getSeriesSettings().getZoomMode())){	
					return ZoomType.SYNCHRONIZED_QUADRANT_VIEW;
				}
				return ZoomType.CENTER_AND_FILL;
			}
			return null;
		}
		/**
		 * Columns come first: a study grid of 2 rows and 3 columns shows 3x2.
		 */
		private String getSeriesWindowLayout() {
			if (itsStudySettings != null) {
				return itsStudySettings.getSeriesLayoutCols() + "x" + itsStudySettings.getSeriesLayoutRows();				
			}
			return "";
		}
		private String getAutoSeriesSynch() {
			if (itsStudySettings != null) {
				if (itsStudySettings.isSeriesSynchronization()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}
		private String getDICOMOverlayVisibility() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				if (itsSeriesViewPort.getSeriesSettings().isDICOMOverlayVisibility()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}
		private String getShowAnnotationsVisibility() {
			if (itsStudySettings != null) {
				if (itsStudySettings.isAnnotationsVisibility()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}
		private String getLinkTo3D() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				if (itsSeriesViewPort.getSeriesSettings().isLinkTo3D()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}
		private String getSlabToggleMpr() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				if (itsSeriesViewPort.getSeriesSettings().isSlabToggleMpr()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}
		private String getShowAnnotationsVisibilityMpr() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null) {
				if (itsSeriesViewPort.getSeriesSettings().isShowAnnotationsVisibilityMpr()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}
		private String getShowCrossRefLines() {
			if (itsStudySettings != null) {
				if (itsStudySettings.isShowCrossReferenceLines()) {
					return TrueandFalse.COMBOBOX_TRUE.toString();
				}
				return TrueandFalse.COMBOBOX_FALSE.toString();
			}
			return "";
		}

		/**
		 * Text of the render parameters' slab thickness; a non-numeric slab entry is reset to
		 * this.
		 */
		private String getSlabThickness() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null && itsSeriesViewPort.getSeriesSettings().getRenderParams() != null) {
				final ThreeDRenderParamSettings threeDParams = itsSeriesViewPort.getSeriesSettings().getRenderParams();
				return threeDParams.getRenderParam().getSlabThickness() + "";
			}
			return "";
		}
		
		/**
		 * With isFormat, the stored percentage is formatted to one decimal; otherwise it is the
		 * plain Double text. Returns empty when there are no render parameters.
		 */
		private String getBlendingPercentage(boolean isFormat) {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null && itsSeriesViewPort.getSeriesSettings().getRenderParams() != null) {
				final Double threeDParams = itsSeriesViewPort.getSeriesSettings().getBlendingPercentage();
				if(isFormat) {
					DecimalFormat df = new DecimalFormat("0.0");
					Math.round(threeDParams.doubleValue());
					return df.format(threeDParams);
				}
				return threeDParams + "";
			}
			return "";
		}

		private String get3dWlPreset() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null && itsSeriesViewPort.getSeriesSettings().getWindowLevelPreset() != null) {
				return itsSeriesViewPort.getSeriesSettings().getWindowLevelPreset();
			}
			return "";
		}
		/**
		 * Strips the directory and extension from the colour map path. With a separator of /,
		 * presets/bone.xml gives bone, and a name without a dot is kept whole.
		 */
		private String get3dColorPreset() {
			if (itsSeriesViewPort != null && itsSeriesViewPort.getSeriesSettings() != null && itsSeriesViewPort.getSeriesSettings().getColorMapFile() != null) {
				String aColorMapFile = itsSeriesViewPort.getSeriesSettings().getColorMapFile();
				String aName = aColorMapFile;
				int aBeg = aName.lastIndexOf(File.separator);
				if (aBeg >= 0) {
					aName = aName.substring(aBeg + 1);
				}
				int aEnd = aName.lastIndexOf(".");
				if (aEnd >= 0) {
					aName = aName.substring(0, aEnd);					
				}
				return aName;
			}
			return "";
		}

		/**
		 * Appends an empty criterion panel with a null criterion and the shared default image set,
		 * then refits the rows.
		 */
		private void addDefaultMatchingCriterion() {
			LookAndFeelManager.setSynthLookAndFeel();
			final SeriesMatchingCriterionPanel panel = new SeriesMatchingCriterionPanel(
					null, itsImageSet, this);
			panel.addActionListener(this);
			itsSeriesCriteriaPanel.addDragablePanel(panel);
			setSizeToSeriesMatchingCriterionPanel();
		}


		/**
		 * Row 3 gets 34 pixels per criterion, capped at three: 0 or 1 criteria give 34, 2 give 68,
		 * and 5 give 102. The new heights are applied with validate and revalidate, then the owner
		 * StepPanel resizes.
		 */
		private void setSizeToSeriesMatchingCriterionPanel() {
			GridBagLayout layout = (GridBagLayout) getLayout();

			final int panelsCount = itsSeriesCriteriaPanel.getPanels().size();
			int matchingRowsCount = 1;
			switch (panelsCount) {
			case 0:
			case 1: matchingRowsCount = 1; break;
			case 2:
			case 3: matchingRowsCount = panelsCount; break;
			default: matchingRowsCount = 3; break;
			}
			itsRowHeights = new int[] {24, 19, 19, 34 * matchingRowsCount, 20, 20, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18};
			layout.rowHeights = itsRowHeights;
			validate();
			revalidate();
			itsOwner.adjustSize();
		}

		/**
		 * Removes the panel, then refits the row heights and the owner's height.
		 */
		private void removeSeriesMatchingCriterion(SeriesMatchingCriterionPanel panel) {
			itsSeriesCriteriaPanel.removeDragablePanel(panel);
			validate();
			setSizeToSeriesMatchingCriterionPanel();
		}

		/**
		 * Only buttons whose direct parent is a criterion panel count. Add and remove are ignored
		 * while that panel is in rule mode.
		 */
		public void actionPerformed(ActionEvent theActionEvent) {
			Object source = theActionEvent.getSource();
			SeriesMatchingCriterionPanel aSourcePanel = null;
			if (source instanceof JButton) {
				if (((JButton) source).getParent() instanceof SeriesMatchingCriterionPanel) {
					aSourcePanel = (SeriesMatchingCriterionPanel) ((JButton) source).getParent();
				}
			}
			if (aSourcePanel != null) {
				if (!aSourcePanel.isInRuleMode()) {
					if ("AddSeriesMatchingCriterion".equals(theActionEvent.getActionCommand())) {
						addDefaultMatchingCriterion();
					} else if ("RemoveSeriesMatchingCriterion".equals(theActionEvent.getActionCommand())) {
						removeSeriesMatchingCriterion(aSourcePanel);
					}
				}
			}
		}

		/**
		 * Entering rule mode keeps only the source panel and refits the rows; leaving it refreshes
		 * the buttons through orderChanged.
		 */
		void ruleModeChanged(SeriesMatchingCriterionPanel theSource) {
			if (theSource.isInRuleMode()) {
				itsSeriesCriteriaPanel.removeOtherPanels(theSource);
				validate();
				setSizeToSeriesMatchingCriterionPanel();
			} else {
				orderChanged();
			}
		}

		/**
		 * Sets the add and remove buttons after any reorder or mode change. A single panel outside
		 * rule mode keeps remove visible but disabled, so the last criterion cannot be removed.
		 * Otherwise only the last panel shows add, and every panel has remove enabled; a single
		 * panel in rule mode falls into this branch and gets both.
		 */
		public void orderChanged() {
			final List<SeriesMatchingCriterionPanel> panels = itsSeriesCriteriaPanel.getPanels();
			if (panels == null) {
				return;
			}
			final boolean isInRuleMode = !panels.isEmpty() && panels.get(0).isInRuleMode();
			if (panels.size() == 1 && !isInRuleMode) {
				final SeriesMatchingCriterionPanel panel = panels.get(0);
				panel.getAddButton().setEnabled(true);
				panel.getAddButton().setVisible(true);
				panel.getCloseButton().setEnabled(false);
				panel.getCloseButton().setVisible(true);
			} else {
				for (SeriesMatchingCriterionPanel panel : panels) {
					if (panel == panels.get(panels.size() - 1)) {
						panel.getAddButton().setEnabled(true);
						panel.getAddButton().setVisible(true);
						panel.getCloseButton().setEnabled(true);
						panel.getCloseButton().setVisible(true);
					} else {
						panel.getAddButton().setEnabled(false);
						panel.getAddButton().setVisible(false);
						panel.getCloseButton().setEnabled(true);
						panel.getCloseButton().setVisible(true);
					}
				}
			}
		}


		/**
		 * Builds the heading suffix: Fused if fused, then MPR with Axial, Sagittal or Coronal from
		 * the 3D orientation, or else MIP Viewport or CVR Viewport. For example, a fused MPR
		 * facing INFERIOR gives " - Fused - MPR Axial".
		 */
		private String getViewportTypeStr() {
			String aViewportType = "";
			if(itsSeriesViewPort != null){
				if (itsSeriesViewPort.getSeriesSettings() != null) {

					final SeriesSettings aSeriesSettings = itsSeriesViewPort.getSeriesSettings();
					if(aSeriesSettings.isFusion()) {
						aViewportType += " - " + "Fused";
					}

					if(aSeriesSettings.isMprViewPort()) {
						aViewportType += " - " + "MPR";
						final RenderControl.Orientation3D anOrientation3d = aSeriesSettings.getOrientation3D();
						if( anOrientation3d != null ) {
							if( anOrientation3d == RenderControl.Orientation3D.INFERIOR || anOrientation3d == RenderControl.Orientation3D.SUPERIOR) {
								aViewportType += " Axial";
							}
							else if( anOrientation3d == RenderControl.Orientation3D.RIGHT || anOrientation3d == RenderControl.Orientation3D.LEFT) {
								aViewportType += " Sagittal";
							}
							else if( anOrientation3d == RenderControl.Orientation3D.ANTERIOR || anOrientation3d == RenderControl.Orientation3D.SUPERIOR) {
								aViewportType += " Coronal";
							}
						}
					}
					else if(aSeriesSettings.isMipViewPort()){
						aViewportType += " - " + "MIP Viewport";
					}
					else if(aSeriesSettings.isCvrViewPort()){
						aViewportType += " - " + "CVR Viewport";
					}
				}
			}
			return aViewportType;
		}


		/**
		 * One listener serves every true/false combo and identifies it by identity. It handles
		 * deselect and select events alike and reads the current selection each time, so both
		 * events write the same value. Some combos write the study settings (cross-reference
		 * lines, series sync and the subtype's flags), and the rest write the viewport's series
		 * settings.
		 */
		public void addListenerForTrueAndFalseComboBox(final JComboBox theComboxname) {
			theComboxname.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ie) {
					SaveHangingProtocolDialog.itsChangeSettingsAlert.setVisible(true);
					String selectedValue = theComboxname.getSelectedItem().toString();
					if (selectedValue.equalsIgnoreCase(TrueandFalse.COMBOBOX_TRUE.toString())) {
						if (theComboxname.equals(itsShowCrossRefLinesComboBox)) {
							// Study-level values are shared by every series panel of the same
							// study settings. A change here does not refresh the matching combos
							// on the other panels.
							itsStudySettings.setShowCrossReferenceLines(true);
						} else if (theComboxname.equals(itsAutoSeriesSyncComboBox)) {
							itsStudySettings.setSeriesSynchronization(true);
						} else if (theComboxname.equals(itsInvertComboBox)) {
							if (itsStudySettings instanceof TerareconStudySettings) {
								((TerareconStudySettings) itsStudySettings).setInvert(true);
							}else{
								itsSeriesViewPort.getSeriesSettings().setInvert(true);
							}
						} else if (theComboxname.equals(itsShowDicomOverlayComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setDICOMOverlayVisibility(true);
						} else if (theComboxname.equals(itsGlobalStackComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setGlobalStack(true);							
						} else if (theComboxname.equals(itsGroupComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setGrouped(true);
						} else if (theComboxname.equals(itsManualLinkComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setManualLinking(true);
						} else if (theComboxname.equals(itsShowAnnotationMprComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setShowAnnotationsVisibilityMpr(true);
						} else if (theComboxname.equals(itsSlabToggleMprComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setSlabToggleMpr(true);
						} else if (theComboxname.equals(itsLink3DComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setLinkTo3D(true);
						} else if(theComboxname.equals(itsTerareconShowAnnotationsComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowAnnotations(true);
						} else if(theComboxname.equals(itsTerareconShowOrientationsComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowOrientations(true);
						} else if(theComboxname.equals(itsTerareconShowScalesComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowScales(true);
						} else if(theComboxname.equals(itsTerareconShowCrosshairsComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowCrosshairs(true);
						} else if(theComboxname.equals(itsTerareconShowPatientInfoComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowPatientInfo(true);
						} else if(theComboxname.equals(itsTerareconShowMaskOverlaysComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowMaskOverlays(true);
						}

					} else {
						if (theComboxname.equals(itsShowCrossRefLinesComboBox)) {
							itsStudySettings.setShowCrossReferenceLines(false);
						} else if (theComboxname.equals(itsAutoSeriesSyncComboBox)) {
							itsStudySettings.setSeriesSynchronization(false);
						}else if (theComboxname.equals(itsInvertComboBox)) {
							if (itsStudySettings instanceof TerareconStudySettings) {
								((TerareconStudySettings) itsStudySettings).setInvert(false);
							}else{
								itsSeriesViewPort.getSeriesSettings().setInvert(false);
								itsSeriesViewPort.getSeriesSettings().setAutoInvert(false);
							}
						} else if (theComboxname.equals(itsShowDicomOverlayComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setDICOMOverlayVisibility(false);
						} else if (theComboxname.equals(itsGlobalStackComboBox)) {
							// Turning global stack off also clears the sort order and sets this
							// viewport's entry in the overlay order list to -1. The entry's index
							// is found with lastIndexOf on the viewport list.
							itsSeriesViewPort.getSeriesSettings().setGlobalStack(false);
							itsSeriesViewPort.getSeriesSettings().setSortOrder(null);
							itsStudySettings.getOverlaySeriesViewPortOrder().set(itsStudySettings.getViewPorts().lastIndexOf(itsSeriesViewPort), -1);								
						} else if (theComboxname.equals(itsGroupComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setGrouped(false);
						} else if (theComboxname.equals(itsManualLinkComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setManualLinking(false);
						} else if (theComboxname.equals(itsShowAnnotationMprComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setShowAnnotationsVisibilityMpr(false);
						} else if (theComboxname.equals(itsSlabToggleMprComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setSlabToggleMpr(false);
						} else if (theComboxname.equals(itsLink3DComboBox)) {
							itsSeriesViewPort.getSeriesSettings().setLinkTo3D(false);
						} else if(theComboxname.equals(itsTerareconShowAnnotationsComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowAnnotations(false);
						} else if(theComboxname.equals(itsTerareconShowOrientationsComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowOrientations(false);
						} else if(theComboxname.equals(itsTerareconShowScalesComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowScales(false);
						} else if(theComboxname.equals(itsTerareconShowCrosshairsComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowCrosshairs(false);
						} else if(theComboxname.equals(itsTerareconShowPatientInfoComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowPatientInfo(false);
						} else if(theComboxname.equals(itsTerareconShowMaskOverlaysComboBox)) {
							((TerareconStudySettings) itsStudySettings).setShowMaskOverlays(false);
						}
					}
				}
			});

		}

		/**
		 * Ignores the combo passed in and always creates a new one, which the caller must assign.
		 * The selection is True on a case-insensitive match, otherwise False.
		 */
		public JComboBox createComboItemsWithTrueAndFlase(JComboBox theComboboxName, int gridX, int gridY, int gridWidth, int gridHeight, int top, int left, int bottom, int right, String theSelectedValue) {

			theComboboxName = new JComboBox();
			theComboboxName.setModel(new DefaultComboBoxModel(TrueandFalse.values()));
			add(theComboboxName, new GridBagConstraints(gridX, gridY, gridWidth, gridHeight, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(top, left, bottom, right), 0, 0));
			if (TrueandFalse.COMBOBOX_TRUE.toString().equalsIgnoreCase(theSelectedValue)) {
				theComboboxName.setSelectedItem(TrueandFalse.COMBOBOX_TRUE);
			} else {
				theComboboxName.setSelectedItem(TrueandFalse.COMBOBOX_FALSE);
			}
			return theComboboxName;
		}

		/**
		 * Unlike the other builders, this reuses the combo passed in and creates one only for
		 * null. An empty item list falls back to Last Manual, System Generated, Auto and Manual
		 * W/L. A stored value missing from the list is added as an extra item so it can be shown.
		 */
		public JComboBox createWindowLevelComboItems(JComboBox theComboboxName, int gridX, int gridY, int gridWidth, int gridHeight, int top, int left, int bottom, int right, String theSelectedValue, List<String> theComboItems) {
			if(theComboboxName == null)
			{
				theComboboxName = new JComboBox();
				theComboboxName.setName("SeriesPresentationPanel_WindowLevelCombobox");
			}
			if(theComboItems == null || theComboItems.size() == 0)
			{
				theComboItems = new ArrayList<String>();
				theComboItems.add(WindowLevelType.LAST_MANUAL.toString());
				theComboItems.add(WindowLevelType.SYSTEM_GENERATED.toString());
				theComboItems.add(WindowLevelType.AUTO.toString());
				theComboItems.add(WindowLevelType.MANUAL_WL.toString());				
			}
			boolean isAdded = !StringUtils.isNullOrEmpty(theSelectedValue) && !theComboItems.contains(theSelectedValue);
			if(isAdded)
				theComboItems.add(theSelectedValue);				
			theComboboxName.setModel(new DefaultComboBoxModel(theComboItems.toArray()));
			// The model holds an array copy, so removing the added value from the list here
			// leaves the combo's items unchanged.
			if(isAdded)
				theComboItems.remove(theSelectedValue);
			add(theComboboxName, new GridBagConstraints(gridX, gridY, gridWidth, gridHeight, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(top, left, bottom, right), 0, 0));
			// An empty selection picks System Generated and also writes the system-generated
			// preset and window level into the series settings. Building the panel can therefore
			// change the model, for example when get3dWlPreset finds no stored preset, and this
			// branch needs a viewport with series settings.
			if(!StringUtils.isNullOrEmpty(theSelectedValue))
			{
				theComboboxName.setSelectedItem(theSelectedValue);
			}
			
			else
			{ 
				theComboboxName.setSelectedItem(WindowLevelType.SYSTEM_GENERATED.toString());
				itsSeriesViewPort.getSeriesSettings().setWindowLevelPreset(WindowLevelMenu.SYSTEMGENERATEDWL + "_");
			    itsSeriesViewPort.getSeriesSettings().setWindowlevel(itsSeriesViewPort.getSeriesSettings().getSystemGeneratedWindowLevel());
			}				
			return theComboboxName;
		}

		/**
		 * Always creates a new combo. theItems must be an Object[], such as an enum's values(), or
		 * null for an empty combo; a null selection leaves the first item selected.
		 */
		public JComboBox createComboItems(JComboBox theComboboxName, int gridX, int gridY, int gridWidth, int gridHeight, int top, int left, int bottom, int right, Object theSelectedValue, Object theItems) {

			theComboboxName = new JComboBox();
			if (theItems != null) {
				theComboboxName.setModel(new DefaultComboBoxModel((Object[]) theItems));
			}
			add(theComboboxName, new GridBagConstraints(gridX, gridY, gridWidth, gridHeight, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(top, left, bottom, right), 0, 0));
			if (theSelectedValue != null && !theSelectedValue.equals("")) {
				theComboboxName.setSelectedItem(theSelectedValue);
			}

			return theComboboxName;
		}

		/**
		 * Acts only on the zoom combo. 2D non-MG viewports lose the intelligent, synchronized
		 * intelligent and quadrant choices, and MG with mixed and rotated images loses the two
		 * synchronized ones. 3D blocks lose those three and Manual.
		 */
		private void filterZoomItems(final JComboBox theComboboxName, final boolean is2DWindow) {
			if(theComboboxName.equals(itsZoomComboBox))
			{
				if(is2DWindow)
				{
					if(!itsSeriesViewPort.getSeriesSettings().isMGModality())
					{
						itsZoomComboBox.removeItem(ZoomType.INTELLIGENT_ZOOM);
						itsZoomComboBox.removeItem(ZoomType.SYNCHRONIZED_INTELLIGENT_ZOOM);
						itsZoomComboBox.removeItem(ZoomType.SYNCHRONIZED_QUADRANT_VIEW);
					}
					else if(itsSeriesViewPort.getSeriesSettings().isImageMixedandRotated())
					{
						itsZoomComboBox.removeItem(ZoomType.SYNCHRONIZED_INTELLIGENT_ZOOM);
						itsZoomComboBox.removeItem(ZoomType.SYNCHRONIZED_QUADRANT_VIEW);
					}
				}
				else
				{
					itsZoomComboBox.removeItem(ZoomType.MANUAL);
					itsZoomComboBox.removeItem(ZoomType.INTELLIGENT_ZOOM);
					itsZoomComboBox.removeItem(ZoomType.SYNCHRONIZED_INTELLIGENT_ZOOM);
					itsZoomComboBox.removeItem(ZoomType.SYNCHRONIZED_QUADRANT_VIEW);
				}
			}
		}

		/**
		 * Writes the preset name and the window level text. In 2D, Last Manual clears the preset
		 * and restores the last manual level, while System Generated and Auto set their preset and
		 * matching level. Manual W/L opens a dialog and, unless it is cancelled, stores
		 * width/center as doubles, so 400 and 40 become 400.0/40.0, also kept as the last manual
		 * level. Any other text is looked up as a preset by name.
		 */
		public void addListenerForWindowLevelComboBox(final JComboBox theComboxname, final boolean is2DWindow) {
			theComboxname.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ie) {
					if (ie.getStateChange() != ItemEvent.SELECTED)
						return;

					SaveHangingProtocolDialog.itsChangeSettingsAlert.setVisible(true);
					String selectedValue = theComboxname.getSelectedItem().toString();

					if (is2DWindow) {
						if (WindowLevelType.LAST_MANUAL.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setWindowLevelPreset(null);
							itsSeriesViewPort.getSeriesSettings().setWindowlevel(itsSeriesViewPort.getSeriesSettings().getLastManaulWindowLevel());
						}else if (WindowLevelType.SYSTEM_GENERATED.toString().equalsIgnoreCase(selectedValue)) {
                            itsSeriesViewPort.getSeriesSettings().setWindowLevelPreset(WindowLevelMenu.SYSTEMGENERATEDWL + "_");
                            itsSeriesViewPort.getSeriesSettings().setWindowlevel(itsSeriesViewPort.getSeriesSettings().getSystemGeneratedWindowLevel());
                        }else if (WindowLevelType.AUTO.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setWindowLevelPreset(WindowLevelMenu.AUTOWL);
							itsSeriesViewPort.getSeriesSettings().setWindowlevel(itsSeriesViewPort.getSeriesSettings().getAutoWindowLevel());
						} else if (WindowLevelType.MANUAL_WL.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setWindowLevelPreset(null);
							// A null result leaves the level as it was, although the preset has
							// already been cleared.
							WindowLevelUIData aWindowLevelUIData =   ManualWLDialog.showDialog(UICommonUtil.getJFrame(null), null);

							if(aWindowLevelUIData != null) {
								String aWindowLevel = (double) aWindowLevelUIData.getWindowWidth()+"/"+(double) aWindowLevelUIData.getWindowCenter();
								itsSeriesViewPort.getSeriesSettings().setWindowlevel(aWindowLevel);
								itsSeriesViewPort.getSeriesSettings().setLastManualWindowLevel(aWindowLevel);
							}

						}  else  {
							WindowLevelMenu aWindowLevelMenu=  new WindowLevelMenu();
							// The lookup uses the modality held statically by
							// HangingProtocolManager.
							WindowLevelPresetData aWindowLevelPreset  = aWindowLevelMenu.getWindowLevelPreset(selectedValue, HangingProtocolManager.itsModality);
							itsSeriesViewPort.getSeriesSettings().setWindowLevelPreset(aWindowLevelPreset.getPresetName());
							String aWindowLevel = (double) aWindowLevelPreset.getWindowWidth() + "/" + (double) aWindowLevelPreset.getWindowCenter();
							itsSeriesViewPort.getSeriesSettings().setWindowlevel(aWindowLevel); 
						}

					} else {

						// The specialised subtype stores only its own window text: null for Auto,
						// its last window for Last Manual, or M-prefixed text from the dialog.
						if (itsStudySettings instanceof TerareconStudySettings) {

							TerareconStudySettings terareconStudySettings = (TerareconStudySettings) itsStudySettings;

							if (WindowLevelType.AUTO.toString().equalsIgnoreCase(selectedValue)) {
								terareconStudySettings.setWindow(null);
							} else if (WindowLevelType.LAST_MANUAL.toString().equalsIgnoreCase(selectedValue)) {
								terareconStudySettings.setWindow(terareconStudySettings.getLastWindow());
							} else if (WindowLevelType.MANUAL_WL.toString().equalsIgnoreCase(selectedValue)) {
								WindowLevelUIData windowLevelData = ManualWLDialog.showDialog(UICommonUtil.getJFrame(null), null);
								if (windowLevelData != null) {
									// The M prefix marks manual text, which initUi reads back as
									// Manual W/L.
									terareconStudySettings.setWindow("M" + windowLevelData.getWindowWidth() + "/" + windowLevelData.getWindowCenter());
								}
							}

						}else if(WindowLevelType.SYSTEM_GENERATED.toString().equalsIgnoreCase(selectedValue)){
							itsSeriesViewPort.getSeriesSettings().setWindowLevelPreset(WindowLevelMenu.SYSTEMGENERATEDWL + "_");
                            itsSeriesViewPort.getSeriesSettings().setWindowlevel(itsSeriesViewPort.getSeriesSettings().getSystemGeneratedWindowLevel());
							
						}else {
							// For other 3D blocks, a label that is not System Generated is looked
							// up in the preset manager by modality and name.
							WindowLevelPresetData aWindowLevelPreset  = WindowLevelPresetManager.getwindowLevelPresetManager().getPresetByName(HangingProtocolManager.itsModality,selectedValue);
							itsSeriesViewPort.getSeriesSettings().setWindowLevelPreset(aWindowLevelPreset.getPresetName());
							String aWindowLevel = (double) aWindowLevelPreset.getWindowWidth() + "/" + (double) aWindowLevelPreset.getWindowCenter();
							itsSeriesViewPort.getSeriesSettings().setWindowlevel(aWindowLevel); 
						}
					}
				}
			});
		}

		/**
		 * Maps the label to a mode string and a factor, writes both, and for 3D blocks also writes
		 * the render zoom as a float. Manual opens a dialog: a negative amount cancels with no
		 * change, and 150 gives a factor of 1.5. The mode strings are spelled to match what
		 * getZoomType reads back.
		 */
		public void addListenerForZoomTypeComboBox(final JComboBox theComboxname,final boolean is3D) {
			theComboxname.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ie) {
					if (ie.getStateChange() != ItemEvent.SELECTED)
						return;

					SaveHangingProtocolDialog.itsChangeSettingsAlert.setVisible(true);
					String selectedValue = theComboxname.getSelectedItem().toString();
					
					String zoomMode;
					double zoomFactor;
					
					if (ZoomType.PERCENT_50.toString().equalsIgnoreCase(selectedValue)) {
						zoomMode = "FIXED";
						zoomFactor = ZoomFactor.ZOOM_FACTOR_50.toDouble();
					} else if (ZoomType.PERCENT_100.toString().equalsIgnoreCase(selectedValue)) {
						zoomMode = "FIXED";
						zoomFactor = ZoomFactor.ZOOM_FACTOR_100.toDouble();
					} else if (ZoomType.PERCENT_200.toString().equalsIgnoreCase(selectedValue)) {
						zoomMode = "FIXED";
						zoomFactor = ZoomFactor.ZOOM_FACTOR_200.toDouble();
					} else if (ZoomType.PERCENT_300.toString().equalsIgnoreCase(selectedValue)) {
						zoomMode = "FIXED";
						zoomFactor = ZoomFactor.ZOOM_FACTOR_300.toDouble();
					} else if (ZoomType.PERCENT_400.toString().equalsIgnoreCase(selectedValue)) {
						zoomMode = "FIXED";
						zoomFactor = ZoomFactor.ZOOM_FACTOR_400.toDouble();
					} else if (ZoomType.CENTER_AND_FILL.toString().equalsIgnoreCase(selectedValue)) {
						zoomMode = "FIT_TO_SCREEN";
						// Center and Fill and the two intelligent modes take their factor from the
						// series settings rather than from a fixed value.
						zoomFactor = itsSeriesViewPort.getSeriesSettings().getCenterAndFillZoomFactor();
					} else if (ZoomType.MANUAL.toString().equalsIgnoreCase(selectedValue)) {
						zoomMode = "MANUAL";
						int zoomAmount = ManualZoomDialog.showDialog(UICommonUtil.getJFrame(null), null);
						if (zoomAmount < 0) {
							return;
						}
						zoomFactor = zoomAmount / 100.0;
					} else if(ZoomType.INTELLIGENT_ZOOM.toString().equalsIgnoreCase(selectedValue)){
						zoomMode = "INTELLIGENT_ZOOM";
						zoomFactor = itsSeriesViewPort.getSeriesSettings().getIntelligentlZoomFactor(); 
					} else if(ZoomType.SYNCHRONIZED_INTELLIGENT_ZOOM.toString().equalsIgnoreCase(selectedValue)) {						
						zoomMode = "SYNCHORINZED_INTELLIGENT_ZOOM";
						zoomFactor = itsSeriesViewPort.getSeriesSettings().getSyncIntelligentlZoomFactor();
					} else if(ZoomType.SYNCHRONIZED_QUADRANT_VIEW.toString().equalsIgnoreCase(selectedValue)) {
						zoomMode = "SYNCHORINZED_QUADRANT_ZOOM";
						zoomFactor = ZoomFactor.ZOOM_FACTOR_100.toDouble();
					} else {
						return;
					}

					// Every unknown label has already returned, so the mode and the factor are
					// always written together.
					itsSeriesViewPort.getSeriesSettings().setZoomMode(zoomMode);					
					itsSeriesViewPort.getSeriesSettings().setZoomFactor(zoomFactor);					
					if(is3D){
						itsSeriesViewPort.getSeriesSettings().getRenderParams().setZoom((float) zoomFactor);
					}
				}
			});
		}



		public void addListenerForOrientationTypeComboBox(final JComboBox theComboxname) {
			theComboxname.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ie) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						SaveHangingProtocolDialog.itsChangeSettingsAlert.setVisible(true);
						String selectedValue = theComboxname.getSelectedItem().toString();
						if (OrientationType.RESET.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setOrientation(SeriesSettings.Orientation.RESET);
						} else if (OrientationType.FLIP_HORIZONTAL.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setOrientation(SeriesSettings.Orientation.FLIP_HORIZONTAL);
						} else if (OrientationType.FLIP_VERTICAL.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setOrientation(SeriesSettings.Orientation.FLIP_VERTICAL);
						} else if (OrientationType.ROTATE_90.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setOrientation(SeriesSettings.Orientation.ROTATE_90);
						} else if (OrientationType.ROTATE_180.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setOrientation(SeriesSettings.Orientation.ROTATE_180);
						} else if (OrientationType.ROTATE_270.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setOrientation(SeriesSettings.Orientation.ROTATE_270);
						}
					}
				}
			});
		}
		
		/**
		 * Calls focusLostFunction when the field loses focus, so the typed blending value reaches
		 * the model.
		 */
		class TextFieldFocusAdapter extends FocusAdapter
		{
			private JTextField itsTextField;
			TextFieldFocusAdapter(JTextField theTextField)
			{
				this.itsTextField = theTextField;
			}
			@Override
			public void focusLost(FocusEvent theFocusEvent) {
				focusLostFunction(itsTextField);
			}
		}
		/**
		 * Calls keyReleasedFunction after each key release, for both slab and blending fields.
		 */
		class TextFieldKeyAdapter extends KeyAdapter
		{
			private JTextField itsTextField;
			TextFieldKeyAdapter(JTextField theTextField)
			{
				this.itsTextField = theTextField;
			}
			@Override
			public void keyReleased(KeyEvent theKeyEvent) {
				keyReleasedFunction(itsTextField);
			}
		}
		
		/**
		 * Maps the selected sharpness label to SeriesSettings.Sharpness on select events only, and
		 * shows the change alert first.
		 */
		public void addListenerForSharpnessTypeComboBox(final JComboBox theComboxname) {
			theComboxname.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ie) {
					if (ie.getStateChange() == ItemEvent.SELECTED) {
						SaveHangingProtocolDialog.itsChangeSettingsAlert.setVisible(true);
						String selectedValue = theComboxname.getSelectedItem().toString();
						if (SharpnessType.NO_SHARPING.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setSharpness(SeriesSettings.Sharpness.NO_SHARPING);
						} else if (SharpnessType.SHARPEN_LOW.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setSharpness(SeriesSettings.Sharpness.SHARPEN_LOW);
						} else if (SharpnessType.SHARPEN_VERY_LOW.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setSharpness(SeriesSettings.Sharpness.SHARPEN_VERY_LOW);
						} else if (SharpnessType.SHARPEN_MEDIUM.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setSharpness(SeriesSettings.Sharpness.SHARPEN_MEDIUM);
						} else if (SharpnessType.SHARPEN_HIGH.toString().equalsIgnoreCase(selectedValue)) {
							itsSeriesViewPort.getSeriesSettings().setSharpness(SeriesSettings.Sharpness.SHARPEN_HIGH);
						}
					}
				}
			});
		}

		@Override
		public void focusGained(FocusEvent e) {
		}

		/**
		 * Mirrors the blending text between the base and overlay fields through the outer shared
		 * string.
		 */
		@Override
		public void focusLost(FocusEvent e) {
			if(!itsKey.itsForOverlay)
			{
				blendingPercentageValue = itsBaseBlendingValueField.getText();
				itsOverlayBlendingValueField.setText(blendingPercentageValue);
			}
			else
			{
				blendingPercentageValue = itsOverlayBlendingValueField.getText();
				itsBaseBlendingValueField.setText(blendingPercentageValue);
			}

		}

	}

	/**
	 * Paints one white line along the top edge, from x to x + w. AbstractBorder's default insets
	 * are zero, so the line overlaps the content.
	 */
	class OneLineBorder extends AbstractBorder {
		private static final long serialVersionUID = -1403400486534639178L;
		@Override
		public void paintBorder(final Component c, final Graphics g, int x, int y,
				int w, int h) {
			g.setColor(Color.WHITE);
			g.drawLine(x, 0, x + w, 0);
		}
	}

	/**
	 * Dispatches on the action command. Insert adds a step for the primary and comparison studies
	 * without asking. Replace, Copy and Preview ask for confirmation, then save the edited
	 * criteria before acting; Delete asks but does not save. Each completed action marks the steps
	 * changed, except Preview, which marks the preview as used.
	 */
	private class ButtonActionListener implements ActionListener {
		public void actionPerformed(final ActionEvent theEvent) {
			final String anActionCommandName = theEvent.getActionCommand();
			if (anActionCommandName.equals(INSERT_COMMAND_BUTTON)) {
				itsPresentationPanel.addPresentationStep(getStudyUidList());
				itsPresentationPanel.setPresentationStepsChanged();
			} else if (anActionCommandName.equals(REPLACE_COMMAND_BUTTON)) {
				LookAndFeelManager.setSynthLookAndFeel();
				if (JOptionPane.showConfirmDialog(PresentationStepPanel.this,
						"Do you want to replace this step?", "Confirm", JOptionPane.YES_NO_OPTION,
		                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					saveMatchingCriteria();
					itsPresentationPanel.replaceSelectedPresentationStep();
					itsPresentationPanel.setPresentationStepsChanged();
				}
			} else if (anActionCommandName.equals(COPY_COMMAND_BUTTON)) {
				LookAndFeelManager.setSynthLookAndFeel();
				if (JOptionPane.showConfirmDialog(PresentationStepPanel.this,
						"Do you want to copy this step?", "Confirm", JOptionPane.YES_NO_OPTION,
		                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					saveMatchingCriteria();
					itsPresentationPanel.copyPresentationStep();
					itsPresentationPanel.setPresentationStepsChanged();
				}
			} else if (anActionCommandName.equals(DELETE_COMMAND_BUTTON)) {
				LookAndFeelManager.setSynthLookAndFeel();
				if (JOptionPane.showConfirmDialog(PresentationStepPanel.this,
						"Do you want to delete this step?", "Confirm", JOptionPane.YES_NO_OPTION,
		                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					itsPresentationPanel.deleteSelectedPresentationStep(itsStepNumber);
					itsPresentationPanel.setPresentationStepsChanged();
				}
			} else if (anActionCommandName.equals(PREVIEW_COMMAND_BUTTON)) {
				LookAndFeelManager.setSynthLookAndFeel();
				if (JOptionPane.showConfirmDialog(PresentationStepPanel.this,
						"Do you want to preview this step?", "Confirm", JOptionPane.YES_NO_OPTION,
		                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					// Preview narrows the presentation to this one step, fills its series data for
					// step index 0, and restores the window layout from it.
					saveMatchingCriteria();
					ArrayList<HangingProtocolPresentation.PresentationStep> steps = new ArrayList<HangingProtocolPresentation.PresentationStep>();
					steps.add(itsPresentationStep);
					itsPresentation.setSteps(steps);
					HangingProtocolManager.setSeriesData(itsPresentation, itsStudyManager, 0);
					final StudyWindowManager.StudyWindowManagerBlob aBlob = new StudyWindowManager.StudyWindowManagerBlob(itsPresentationStep);
					itsStudyWindowManager.restoreWindowState(aBlob);
					{
						// Only the first study window's dashboard is updated, and only when
						// MammoUtils reports the primary study's modalities as MG.
						StudyWindow aStudyWindow = itsStudyWindowManager.getWindows()[0];
						if (itsStudyWindowManager.getStudyManager().getPrimaryStudy() != null 
								&& MammoUtils.isModalityMG(itsStudyWindowManager.getStudyManager().getPrimaryStudy().getSeriesModalities())) {
							if ( aStudyWindow != null && aStudyWindow.getImageViewerContainer() != null) {
								if (aStudyWindow.getImageViewerContainer().getPatientDashboard() != null) {
									aStudyWindow.getImageViewerContainer().getPatientDashboard().showThumbnailViewer(itsPresentationStep.isDisplayMgThumbnailviewer());
								}
							}
						}						
					}
					itsPresentationPanel.setPreviewUsed();
				}
			}			
		}
	}
	
	/**
	 * Returns the last blending text mirrored by a series panel, or null if there is none yet.
	 */
	public String getBlendingvalue()
	{
		return blendingPercentageValue;
	}

}
