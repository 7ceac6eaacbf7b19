/*
 * Builds a Swing panel where the user picks a spine labeling mode (automatic or manual), a
 * labeling direction, and a start entry from a grid of vertebra checkboxes, all kept in one
 * SpineLabelUserPreference. The constructor runs initGUI, then initModel, then refreshUI.
 * refreshUI builds the checkbox grid on its first call, then redraws the grid and radio buttons
 * from the preference after every change. Three inner ActionListeners write user clicks into the
 * preference, call refreshUI and fire a VertebraeBodiesChanged property change. An optional
 * SpineLabelStateListener hears direction changes and can veto mode changes. In editing mode,
 * entered through setCurrentPreference with a first/last index range, the grid shows that range
 * and enables only the next index.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.model.SpineLabelPreferences;
import com.torvodor.preferences.model.SpineLabelPreferences.Direction;
import com.torvodor.preferences.model.SpineLabelPreferences.SpineLabelingMode;
import com.torvodor.preferences.model.SpineLabelPreferences.VertebraeLabel;
import com.torvodor.viewer.synth.ui.common.SpineLabelUtils;
import com.torvodor.viewer.synth.ui.model.SpineLabelUserPreference;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/** This panel displays & explains the vertebral labeling mode, 
 * direction, and let's the user choose the starting & ending vertebrae
 */
public class SpineLabelBasicPreferencePanel extends JPanel {
	private static final long serialVersionUID = 8419891158865273009L;
	private JPanel m_panelMode;
	private JLabel m_labelMode;
	private JRadioButton m_radioAutomatic;
	private JRadioButton m_radioManual;
	private JPanel m_panelDirection;
	private JLabel m_labelDirection;
	private JRadioButton m_radioDescending;
	private JRadioButton m_radioAscending;

	private JLabel m_labelStartAt;

	private JPanel m_panelVertebraeBodies;
	/**
	 * One checkbox per entry of SpineLabelUtils.getVertebraLabels(), created once by
	 * setupCheckBoxPanel and null until then. Indices 0 to 25 are used, in four columns of 7, 6, 6
	 * and 7 boxes. In manual mode a box stands for a pair of adjacent labels rather than one
	 * vertebra.
	 */
	private JCheckBox m_chkBoxVertebrae[];

	// used to group radio buttons & checkboxes into a single mutually-exclusive group
	private ButtonGroup m_btnGroupSpineLabelMode;
	private ButtonGroup m_btnGroupDirection;
	/**
	 * Keeps at most one vertebra box checked outside editing mode. An editing refresh removes
	 * every box from it so a whole range can be shown, and redrawCheckboxes puts them back.
	 */
	private ButtonGroup m_btnGroupVertebrae;

    
    /**
     * Inclusive range of already labeled indices while editing, plus the one index that may be
     * checked next. All three are -1 when not editing, which refreshUI restores on leaving editing
     * mode.
     */
    private int m_firstVertebraeIndex = -1;
    private int m_lastVertebraeIndex = -1;
    private int m_nextVertebraeIndex = -1;
    /**
     * When true, the editing refresh shows only the next index as checked instead of the
     * first..last range. Set by a click on a box and by setCurrentPreference.
     */
    private boolean m_checkNext;
    /**
     * True only after setCurrentPreference received a range where first or last is not -1. Cleared
     * by that method or by an approved mode change.
     */
    private boolean isEditingMode = false;
   
	private SpineLabelUserPreference m_userPreference;
	/**
	 * One instance shared by all checkboxes. redrawCheckboxes removes and re-adds exactly this
	 * instance, which keeps one registration per box.
	 */
	private VertebraeBodiesSelectionChangeListener m_checkBoxListener;
	/**
	 * Optional. Told about direction changes and asked to approve mode changes; it is set to null
	 * after it approves one.
	 */
	private SpineLabelStateListener m_listener;
	/**
	 * Fired with old and new start index, or with last and next index while editing.
	 * Component.firePropertyChange with equal int values fires nothing, so reselecting the same
	 * start sends no event.
	 */
	private static final String VERTEBRAE_BODIES_CHANGED_PROPERTYNAME = "VertebraeBodiesChanged";

	
	/**
	 * A null preference makes initModel fall back to the default preference.
	 */
	public SpineLabelBasicPreferencePanel() {
		this(null);
	}
	
	/**
	 * initGUI must run first because initModel groups and wires the radio buttons it creates.
	 * initModel must precede refreshUI because refreshUI dereferences m_userPreference, which
	 * initModel fills in when thePref is null.
	 */
	public SpineLabelBasicPreferencePanel (final SpineLabelUserPreference thePref)  {
		m_userPreference=thePref;
		initGUI();
		initModel();
		refreshUI();
	}

	/**
	 * Grouping makes each radio pair mutually exclusive, so each pair's shared listener can read
	 * which button is now selected. An exception here is printed and construction continues.
	 */
	private void initModel () {
		try {

			if (m_userPreference==null)
				m_userPreference = SpineLabelUserPreference.getDefaultSpineLabelPreference();

			m_btnGroupDirection = new ButtonGroup();
			m_btnGroupDirection.add(m_radioAscending);
			m_btnGroupDirection.add(m_radioDescending);
						
			m_btnGroupSpineLabelMode = new ButtonGroup();
			m_btnGroupSpineLabelMode.add(m_radioManual);
			m_btnGroupSpineLabelMode.add(m_radioAutomatic);

			
			SpineLabelDirectionChangeListener spineLabelDirectionChangeListener = new SpineLabelDirectionChangeListener();

			m_radioAscending.addActionListener(spineLabelDirectionChangeListener);
			m_radioDescending.addActionListener(spineLabelDirectionChangeListener);
			
			SpineLabelModeChangeListener spineLabelModeChangeListener = new SpineLabelModeChangeListener();
			
			m_radioAutomatic.addActionListener(spineLabelModeChangeListener);
			m_radioManual.addActionListener(spineLabelModeChangeListener);


	 	} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lays out two columns: right-aligned captions in column 0, and the mode radios, the vertebra
	 * box panel and the direction radios in column 1. The vertebra panel stays empty here until
	 * setupCheckBoxPanel fills it.
	 */
	private void initGUI () {
		GridBagLayout thisLayout = new GridBagLayout();
		thisLayout.columnWidths = new int[] {78, 273};
		thisLayout.rowHeights = new int[] {50, 39, 130, 30};
		thisLayout.columnWeights = new double[] {0.0, 0.1};
		thisLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0};

		this.setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED));
		this.setLayout(thisLayout);
		{
			m_panelMode = new JPanel();
			GridBagLayout m_panelDescriptionLayout = new GridBagLayout();
			m_panelDescriptionLayout.columnWidths = new int[] {164, 105};
			m_panelDescriptionLayout.rowHeights = new int[] {21, 5};
			m_panelDescriptionLayout.columnWeights = new double[] {0.0, 0.0};
			m_panelDescriptionLayout.rowWeights = new double[] {0.0, 0.0};
			this.add(m_panelMode, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			m_panelMode.setLayout(m_panelDescriptionLayout);
			{
				m_radioManual = new JRadioButton();
				m_panelMode.add(m_radioManual, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
				m_radioManual.setText("Label intervertebral disks on Axial manually");
				m_radioManual.setSelected(true);
			}
			{
				m_radioAutomatic = new JRadioButton();
				m_panelMode.add(m_radioAutomatic, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
				m_radioAutomatic.setText("Mark vertebrae on Sagittal, Auto label Axial");
				// Both mode radios end up selected here because they are not grouped yet.
				// refreshUI later selects the one matching the preference.
				m_radioAutomatic.setSelected(true);
			}
		}
		{
			m_labelMode = new JLabel();
			this.add(m_labelMode, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 5), 0, 0));
			m_labelMode.setText("Mode:");
			m_labelMode.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		{
			m_labelStartAt = new JLabel();
			this.add(m_labelStartAt, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 5), 0, 0));
			m_labelStartAt.setText("Start At:");
			m_labelStartAt.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		{
			m_panelVertebraeBodies = new JPanel();
			GridBagLayout m_panelVertebraeBodiesLayout = new GridBagLayout();
			m_panelVertebraeBodiesLayout.columnWidths = new int[] {55, 55, 55, 55};
			m_panelVertebraeBodiesLayout.rowHeights = new int[] {30, 30, 30, 30, 30, 30, 30};
			m_panelVertebraeBodiesLayout.columnWeights = new double[] {0.1, 0.1, 0.1, 0.1};
			m_panelVertebraeBodiesLayout.rowWeights = new double[] {0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};
			this.add(m_panelVertebraeBodies, new GridBagConstraints(1, 1, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));
			m_panelVertebraeBodies.setLayout(m_panelVertebraeBodiesLayout);
			m_panelVertebraeBodies.setOpaque(false);
		}
		{
			m_labelDirection = new JLabel();
			this.add(m_labelDirection, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(8, 5, 5, 5), 0, 0));
			m_labelDirection.setText("Direction:");
			m_labelDirection.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		{
			m_panelDirection = new JPanel();
			GridBagLayout m_panelDirectionLayout = new GridBagLayout();
			m_panelDirectionLayout.columnWidths = new int[] {96, 7};
			m_panelDirectionLayout.rowHeights = new int[] {30};
			m_panelDirectionLayout.columnWeights = new double[] {0.0, 0.1};
			m_panelDirectionLayout.rowWeights = new double[] {0.0};
			this.add(m_panelDirection, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
			m_panelDirection.setLayout(m_panelDirectionLayout);
			{
				m_radioAscending = new JRadioButton();
				// A gridy of -1 equals GridBagConstraints.RELATIVE. With gridx 0 and 1 and nothing
				// above them, both direction buttons land in row 0 of the one-row grid.
				m_panelDirection.add(m_radioAscending, new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
				m_radioAscending.setText("Ascending");
			}
			{
				m_radioDescending = new JRadioButton();
				m_panelDirection.add(m_radioDescending, new GridBagConstraints(1, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
				m_radioDescending.setText("Descending");
			}
		}
		this.setOpaque(false);
	}
	
	public boolean isEditingMode () {
		return isEditingMode;
	}

	/**
	 * Creates the vertebra boxes once: indices 0-6 in column 0, 7-12 in column 1, 13-18 in column
	 * 2 and 19-25 in column 3, each box one row below the previous one in its column. Afterwards
	 * every box gets the shared listener, its own index as action command, and a place in the
	 * single-choice group. That final loop reads slots 0 to 25, so the label array needs at least
	 * 26 entries.
	 */
	private void setupCheckBoxPanel (VertebraeLabel theStart,  SpineLabelingMode theMode, boolean isUseL6, JPanel thePanel) {
		
		// if panel was setup before, no need to go through the heavy-weight creation of the check-boxes.
		if (m_chkBoxVertebrae != null)
			return;
		
		m_chkBoxVertebrae = new JCheckBox[SpineLabelUtils.getVertebraLabels().length];

		GridBagLayout PanelCheckBoxesLayout = new GridBagLayout();
		// setup the layout
		PanelCheckBoxesLayout.rowWeights = new double[] {0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};
		PanelCheckBoxesLayout.rowHeights = new int[] {30, 30, 30, 30, 30, 30, 30};
		PanelCheckBoxesLayout.columnWeights = new double[] {0.1, 0.1, 0.1, 0.1};
		PanelCheckBoxesLayout.columnWidths = new int[] {55, 55, 55, 55};

		// Replaces the layout set in initGUI with the same 4 by 7 grid.
		thePanel.setLayout(PanelCheckBoxesLayout);
		
		m_checkBoxListener = new VertebraeBodiesSelectionChangeListener();
				
		// group for the vertebrae checkboxes
	 	m_btnGroupVertebrae = new ButtonGroup();

		int gridX = 0;
		int gridY = 0;
		// The null check skips slots already filled, so only empty slots get a new box and a new
		// row.
		for (int v=0; v<=6; v++)
		{
			if (m_chkBoxVertebrae[v] !=null)
				continue;
			m_chkBoxVertebrae[v] = addCheckBoxToPanel (theMode, thePanel, gridX, gridY, v);
			gridY++;
		}
		
		gridX = 1;
		gridY = 0;
		for (int v=7; v<=12; v++)
		{
			if (m_chkBoxVertebrae[v] !=null)
				continue;
			m_chkBoxVertebrae[v] = addCheckBoxToPanel (theMode, thePanel, gridX, gridY, v);
			gridY++;
		}

		gridX = 2;
		gridY = 0;
		for (int v=13; v<=18; v++)
		{
			if (m_chkBoxVertebrae[v] !=null)
				continue;
			m_chkBoxVertebrae[v] = addCheckBoxToPanel (theMode, thePanel, gridX, gridY, v);
			gridY++;
		}
		
		
		
		gridX = 3;
		gridY = 0;
		
		// Automatic mode: indices 19-25 fill rows 0-6 of column 3, one vertebra label each. Index
		// 24 is hidden unless L6 is in use.
		if (theMode==SpineLabelingMode.AUTOMATIC) {
			for (int v=19; v<=25; v++)
			{
				if (m_chkBoxVertebrae[v] !=null)
					continue;
				m_chkBoxVertebrae[v] = addCheckBoxToPanel (theMode, thePanel, gridX, gridY, v);
				gridY++;
			}	
			// because L6 is only shown if used (i.e. 26 vertebrae selection, otherwise, it's not shown
			m_chkBoxVertebrae[24].setVisible(isUseL6);
			
		} 
		else {
			// Manual mode: boxes 19-22 fill rows 0-3, leaving v at 23. Box 23 pairs labels 23 and
			// 25, skipping 24, at row 4 and is shown only without L6. Boxes 24 and 25 split that
			// gap into 23/24 and 24/25 at rows 5 and 6 and are shown only with L6. So exactly one
			// variant is visible for a given L6 setting.
			int v;
			for (v=19; v<=22; v++)
			{
				if (m_chkBoxVertebrae[v] !=null)
					continue;
				m_chkBoxVertebrae[v] = addCheckBoxToPanel (theMode, thePanel, gridX, gridY, v);
				gridY++;
			}	
	
			// for 23/25
			if (m_chkBoxVertebrae[v] == null) {
				m_chkBoxVertebrae[v] = new JCheckBox(SpineLabelUtils.getVertebraLabel (23)  + "/" + SpineLabelUtils.getVertebraLabel (25));
				thePanel.add(m_chkBoxVertebrae[v], new GridBagConstraints(gridX, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 1, 5), 0, 0));
				gridY++;
			}
				
			
			m_chkBoxVertebrae[v].setVisible(!isUseL6);
			
			// for 23/24
			
			v++;
			if (m_chkBoxVertebrae[v] == null) {
				m_chkBoxVertebrae[v] = new JCheckBox(SpineLabelUtils.getVertebraLabel (23)  + "/" + SpineLabelUtils.getVertebraLabel (24));
				thePanel.add(m_chkBoxVertebrae[v], new GridBagConstraints(gridX, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 1, 5), 0, 0));
				gridY++;
			}

			m_chkBoxVertebrae[v].setVisible(isUseL6);
			
			// for 24/25
			
			v++;
			
			if (m_chkBoxVertebrae[v] == null) {
				m_chkBoxVertebrae[v] = new JCheckBox(SpineLabelUtils.getVertebraLabel (24)  + "/" + SpineLabelUtils.getVertebraLabel (25));
				thePanel.add(m_chkBoxVertebrae[v], new GridBagConstraints(gridX, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 1, 5), 0, 0));
				gridY++;
			}
				
			
			m_chkBoxVertebrae[v].setVisible(isUseL6);

		}
		// now select the start vertebrae checkbox
		m_chkBoxVertebrae[SpineLabelPreferences.getVertebraeLabelIndex (theStart)].setSelected(true);
		
		// now group all the checkboxes
		for (int v=0; v<=25; v++) {
			// The action command holds the box index, e.g. "7" for index 7. The checkbox listener
			// parses it back into the new start.
			m_chkBoxVertebrae[v].addActionListener(m_checkBoxListener);
			m_chkBoxVertebrae[v].setActionCommand(Integer.toString(v));
			m_btnGroupVertebrae.add(m_chkBoxVertebrae[v]);
		}
		
	}
	
	
	/**
	 * Answers from box visibility, which the redraw sets from the L6 setting. Automatic: box 24 is
	 * visible. Manual: box 23 is hidden while 24 and 25 are visible. isVisible reads the component
	 * flag, so this works before the panel is on screen.
	 */
	public boolean isL6Used () {
		if (m_radioAutomatic.isSelected())
			return m_chkBoxVertebrae[24].isVisible();
		else 
			return (!m_chkBoxVertebrae[23].isVisible()  && m_chkBoxVertebrae[24].isVisible() && m_chkBoxVertebrae[25].isVisible());
	}
	
	/**
	 * In manual mode the result is true when box 23/25 is unchecked and box 24 or box 25 is
	 * checked. Example: box 25 checked and box 23 unchecked gives true.
	 */
	public boolean isL6Selected () {
		if (m_radioAutomatic.isSelected())
			return m_chkBoxVertebrae[24].isSelected();
		else {
			boolean b = (!m_chkBoxVertebrae[23].isSelected()  && ( m_chkBoxVertebrae[24].isSelected() || m_chkBoxVertebrae[25].isSelected()));
			return b;
			
		}
	}
	/**
	 * Returns false when a checked box among 23-25 blocks L6. Editing, automatic: box 24 checked,
	 * or 23 and 25 both checked. Editing, manual: any of 23-25 checked. Not editing: box 24 in
	 * automatic, any of 23-25 in manual. Example: automatic, not editing, start box 24 checked
	 * gives false; start box 23 gives true.
	 */
	public boolean canEnableL6 () {
		if (isEditingMode) {
			if ((m_userPreference.isAutomatic() && (m_chkBoxVertebrae[24].isSelected() || (m_chkBoxVertebrae[23].isSelected() && m_chkBoxVertebrae[25].isSelected()))) || !m_userPreference.isAutomatic() && (m_chkBoxVertebrae[23].isSelected() || m_chkBoxVertebrae[24].isSelected() || m_chkBoxVertebrae[25].isSelected())) {
				return false; 
			}
				
			return true;
		}
		else {
			if (m_userPreference.isAutomatic()) { 
				if (m_chkBoxVertebrae[24].isSelected() )
					return false;
				else
					return true;
			}
			else {
				if (!m_chkBoxVertebrae[23].isSelected() && !m_chkBoxVertebrae[24].isSelected() && !m_chkBoxVertebrae[25].isSelected())
					return true;
				else
					return false;

			}
		}	
	}
	
	// redraws the checkboxes when the L6 is included/excluded.
	private void redrawCheckboxes (VertebraeLabel theStart,  SpineLabelingMode theMode, boolean isUseL6) {
		
		// Nothing to redraw until setupCheckBoxPanel has built the boxes.
		if (m_chkBoxVertebrae ==null)
			return;
		
		int theStartInt = SpineLabelPreferences.getVertebraeLabelIndex (theStart);
		
		int selectedIndex = 0;
		
		for (int v=0; v<=25; v++) {
			if (m_chkBoxVertebrae[v].isSelected()) {
				selectedIndex = v;
				break;
			}
			
		}

		// Removing before adding keeps each box in the group, and the listener registered once,
		// however many refreshes have run. This also undoes the group removal and disabling done
		// by an editing refresh.
		for (int v=0; v<=25; v++) {
			m_btnGroupVertebrae.remove(m_chkBoxVertebrae[v]);
			m_btnGroupVertebrae.add(m_chkBoxVertebrae[v]);
			m_chkBoxVertebrae[v].setEnabled(true);

			m_chkBoxVertebrae[v].removeActionListener(m_checkBoxListener);
			m_chkBoxVertebrae[v].addActionListener(m_checkBoxListener);
			m_chkBoxVertebrae[v].setActionCommand(Integer.toString(v));
		}
		
	
		// Texts are set on every redraw, so a mode switch relabels the boxes from single labels to
		// label pairs and back.
		for (int v=0; v<=6; v++) {
			m_chkBoxVertebrae[v].setText(getCheckBoxLabel (theMode, v));
			m_chkBoxVertebrae[v].setVisible(true);
			m_chkBoxVertebrae[v].setSelected(false);
		}
		
		for (int v=7; v<=12; v++) {
			m_chkBoxVertebrae[v].setText(getCheckBoxLabel (theMode, v));
			m_chkBoxVertebrae[v].setVisible(true);
			m_chkBoxVertebrae[v].setSelected(false);
		}
		
		for (int v=13; v<=18; v++) {
			m_chkBoxVertebrae[v].setText(getCheckBoxLabel (theMode, v));
			m_chkBoxVertebrae[v].setVisible(true);
			m_chkBoxVertebrae[v].setSelected(false);
		}
	
		if (theMode==SpineLabelingMode.AUTOMATIC) {
			for (int v=19; v<=25; v++) {
				m_chkBoxVertebrae[v].setText(getCheckBoxLabel (theMode, v));
				m_chkBoxVertebrae[v].setVisible(true);
				m_chkBoxVertebrae[v].setSelected(false);
			}
			
			//only show L6 if included in interval, otherwise, hide it.
			m_chkBoxVertebrae[24].setVisible(isUseL6);
		}
		else {
			// Applies the same L6 rule as setupCheckBoxPanel: 23/25 without L6, 23/24 and 24/25
			// with it. Boxes 19-22 keep the visibility they already had.
			int v;
			for (v=19; v<=22; v++) {
				m_chkBoxVertebrae[v].setText(getCheckBoxLabel (theMode, v));
				m_chkBoxVertebrae[v].setSelected(false);
			}
			
			// for 23/25
			m_chkBoxVertebrae[v].setText(SpineLabelUtils.getVertebraLabel (23)  + "/" + SpineLabelUtils.getVertebraLabel (25));
			m_chkBoxVertebrae[v].setVisible(!isUseL6);
			m_chkBoxVertebrae[v].setSelected(false);
			
			// for 23/24
			v++;
			m_chkBoxVertebrae[v].setText(SpineLabelUtils.getVertebraLabel (23)  + "/" + SpineLabelUtils.getVertebraLabel (24));
			m_chkBoxVertebrae[v].setVisible(isUseL6);
			
			m_chkBoxVertebrae[v].setSelected(false);

			// for 24/25
			v++;
			m_chkBoxVertebrae[v].setText(SpineLabelUtils.getVertebraLabel (24)  + "/" + SpineLabelUtils.getVertebraLabel (25));
			m_chkBoxVertebrae[v].setVisible(isUseL6);
			m_chkBoxVertebrae[v].setSelected(false);
		}
	
		//now reselect the start vertebrae checkbox (L5 or L6 too) based on selection
		if (theStartInt >=0 && m_chkBoxVertebrae[theStartInt].isVisible()) 
			m_chkBoxVertebrae[theStartInt].setSelected(true);

	
	}

	/**
	 * Creates one box labeled for the mode in the 1x1 cell at (gridX, gridY). The caller stores
	 * the box and advances gridY.
	 */
	private JCheckBox addCheckBoxToPanel(final SpineLabelingMode theMode,final JPanel panel, int gridX,
			int gridY, int v) {
		JCheckBox chkBox = new JCheckBox(getCheckBoxLabel (theMode, v));
		panel.add(chkBox, new GridBagConstraints(gridX, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 5, 1, 5), 0, 0));
		return chkBox;
	}

	
	/**
	 * Automatic returns the single label for index v. Manual returns a pair, e.g. v=3 yields label
	 * 3 + "/" + label 4. v+1 must be a valid label index; the manual calls here use v up to 22.
	 */
	private String getCheckBoxLabel (final SpineLabelingMode theMode, int v) {
		return (theMode==SpineLabelingMode.AUTOMATIC)? SpineLabelUtils.getVertebraLabel (v): SpineLabelUtils.getVertebraLabel (v)  + "/" + SpineLabelUtils.getVertebraLabel (v+1);		
	}

	
	/**
	 * Rebuilds the whole view from m_userPreference and the editing fields, and runs after every
	 * change. Programmatic setSelected fires no ActionEvent, so the refresh does not re-enter the
	 * three listeners.
	 */
	public void refreshUI (){
		
		if (this.m_userPreference.isAutomatic())
			m_radioAutomatic.setSelected(true);
		else
			m_radioManual.setSelected(true);
		
		// The grid is built only on the first refresh; later refreshes just redraw it.
		if (m_chkBoxVertebrae ==null)
			setupCheckBoxPanel (this.m_userPreference.getStart(), this.m_userPreference.getMode(), SpineLabelUserPreference.isUseL6(),  m_panelVertebraeBodies);
		
		redrawCheckboxes (this.m_userPreference.getStart(), this.m_userPreference.getMode(), SpineLabelUserPreference.isUseL6());
				
		// Re-arms the checkbox listener so that user clicks are processed.
		m_checkBoxListener.ignoreEvent = false;

		// disable Ascending or Descending depending on the start & end
		
		VertebraeLabel start = m_userPreference.getStart();
		// The direction is forced only at the ends: the last vertebra forces DESCENDING and C1
		// forces ASCENDING. In between, direction stays null and the stored direction is kept.
		// Example: start C1 selects and stores ASCENDING and disables Descending.
		final boolean isLast = SpineLabelUtils.lastVertebra (start, m_userPreference.getMode(), SpineLabelUserPreference.isUseL6());
		
		Direction direction = null;
		
		if (isLast) {
			direction = Direction.DESCENDING;
		}
		else if (VertebraeLabel.C1 ==m_userPreference.getStart()) {
			direction = Direction.ASCENDING;
		}
		
		m_radioAscending.setSelected (Direction.ASCENDING==direction);
		m_radioDescending.setSelected (Direction.DESCENDING==direction);
		m_radioDescending.setEnabled (VertebraeLabel.C1!=m_userPreference.getStart());
		m_radioAscending.setEnabled (!isLast);
		
		// A forced direction is written to the preference and sent to the listener, so both match
		// the only enabled radio button.
		if (direction != null) {
			this.m_userPreference.setDirection(direction);
			if (m_listener !=null)
				m_listener.handleDirectionChange(direction);
		}	
		else {
			if (this.m_userPreference.getDirection()==Direction.ASCENDING)
				m_radioAscending.setSelected(true);
			else	
				m_radioDescending.setSelected (true);
		}
		
		
		if (this.m_userPreference.getMode()==SpineLabelingMode.AUTOMATIC)
			m_radioAutomatic.setSelected(true);
		else	
			m_radioManual.setSelected (true);
		
		// Editing: the next index extends the range past last when ascending, or before first when
		// descending, via SpineLabelUtils. Only that box is enabled. Boxes first..last are
		// checked, or only the next box when m_checkNext. Each box leaves the group right after
		// being set, so earlier boxes stay checked. Example: first 5, last 8, ascending checks
		// boxes 5-8 and enables only incrementVertebraeIndex(8, ...).
		if (isEditingMode) {

			if (this.m_userPreference.getDirection()==Direction.ASCENDING) {
				m_nextVertebraeIndex = SpineLabelUtils.incrementVertebraeIndex(m_lastVertebraeIndex, getMode(), isL6Used());
			} 
			else if (this.m_userPreference.getDirection()==Direction.DESCENDING) {
				m_nextVertebraeIndex = SpineLabelUtils.decrementVertebraeIndex (m_firstVertebraeIndex, getMode(), isL6Used());
			}
			
			// show all vertebrae in the range to be checked
			// show the next vertebrae to be possible next value to be checked.

			for (int v=0; v<26; v++) {
				m_chkBoxVertebrae[v].setEnabled(m_nextVertebraeIndex==v);
				m_chkBoxVertebrae[v].setSelected (v>=m_firstVertebraeIndex && v<=m_lastVertebraeIndex);
				
				if (m_checkNext)
					m_chkBoxVertebrae[v].setSelected (m_nextVertebraeIndex==v);
			
				m_btnGroupVertebrae.remove(m_chkBoxVertebrae[v]);
			}
		}
		else {
			// Leaving editing mode clears the range, so a later refresh does not show a stale one.
			m_lastVertebraeIndex = -1;
			m_firstVertebraeIndex = -1;
			m_nextVertebraeIndex = -1;
			m_checkNext =false;
			
		}
	}

	public SpineLabelingMode getMode() {
		return m_userPreference.getMode();
	}

	/**
	 * Applies the mode without the listener approval and start adjustments done by
	 * SpineLabelModeChangeListener.
	 */
	public void setMode(SpineLabelingMode mode) {
		m_userPreference.setMode(mode);
		refreshUI();

	}

	public Direction getDirection() {
		return m_userPreference.getDirection();
	}

	/**
	 * If the start is C1 or the last vertebra, refreshUI replaces theDirection with the forced
	 * one.
	 */
	public void setDirection(Direction theDirection) {
		m_userPreference.setDirection(theDirection);
		refreshUI();
	}
	/**
	 * Returns the start as a box index, the same numbering the checkboxes and their action
	 * commands use.
	 */
	public int getStart () {
		return SpineLabelPreferences.getVertebraeLabelIndex (m_userPreference.getStart());	
	}
	
	/*
	 * This class handles the user selecting the starting vertebrae for labeling, or ending vertebrae when editing labels. 
	 */
	class VertebraeBodiesSelectionChangeListener implements ActionListener
	{
		
		/**
		 * When true, clicks are dropped; every refreshUI sets it back to false.
		 */
		boolean ignoreEvent =false;
		
		/**
		 * Checking a box outside editing makes its index the new start. Inside editing the start
		 * stays and only m_checkNext is set, so the refresh shows the next box checked. Unchecking
		 * clears m_checkNext and reports -1 as the new value. Example: moving the start from index
		 * 1 to 4 fires 1 -> 4; an editing click fires old -> -1.
		 */
		public void actionPerformed(ActionEvent theActionEvent)
		{
			if (ignoreEvent) 
				return;
	
			Object source = theActionEvent.getSource();

			if (source instanceof JCheckBox) {
				int oldValue = SpineLabelPreferences.getVertebraeLabelIndex (m_userPreference.getStart());
				int newValue = -1;
				
				if (((JCheckBox)source).isSelected()) {
					if (!isEditingMode) {
						newValue = Integer.parseInt(theActionEvent.getActionCommand());
						m_userPreference.setStart (SpineLabelPreferences.getVertebraeLabel(Integer.parseInt(theActionEvent.getActionCommand())));
					}
					m_checkNext = true;
				}
				else {
					m_checkNext = false;
				}
				
				// Refreshing before the event means property listeners see the redrawn panel and
				// the updated preference.
				refreshUI();
				firePropertyChange(VERTEBRAE_BODIES_CHANGED_PROPERTYNAME,oldValue, newValue);
			}
		}
	}


	class SpineLabelDirectionChangeListener implements ActionListener
	{
		/**
		 * The selected radio decides the direction, with ASCENDING when neither is selected.
		 * refreshUI runs first so that, while editing, m_nextVertebraeIndex is already recomputed
		 * for the new direction when it is fired as the new value.
		 */
		public void actionPerformed(ActionEvent theEvent)
		{	
			
			Object source = theEvent.getSource();
			System.out.println ("SpineLabelDirectionChangeListener");
			if (m_radioAscending.equals(source) || m_radioDescending.equals(source)) {
				Direction dir = Direction.ASCENDING;

			    if  (m_radioAscending.isSelected()) {
			    	dir = Direction.ASCENDING;
			    }
			    else 	if  (m_radioDescending.isSelected()) {
			    	dir = Direction.DESCENDING;

			    }
			   
				m_userPreference.setDirection (dir);

				refreshUI();

				if (m_listener !=null) {
					m_listener.handleDirectionChange (dir);
				}
				
				if (isEditingMode) {
					firePropertyChange(VERTEBRAE_BODIES_CHANGED_PROPERTYNAME,m_lastVertebraeIndex, m_nextVertebraeIndex);
				}
			}
		}
	}




	/*
	 * User changes the label interval mode: Automatic/Manual 
	 */
	class SpineLabelModeChangeListener implements ActionListener
	{
		/**
		 * With a state listener, the mode changes only if handleModeChange approves it; otherwise
		 * refreshUI puts the radios back to the stored mode. Without a listener the mode always
		 * changes.
		 */
		public void actionPerformed(ActionEvent theEvent)
		{
			SpineLabelingMode mode = (m_radioManual.isSelected())? SpineLabelingMode.MANUAL: SpineLabelingMode.AUTOMATIC;
			
			
			if (m_listener != null) {


				if (m_listener.handleModeChange(mode)) 
				{
					// An approved change ends editing, drops the listener so later mode changes
					// take the no-listener path, and restarts at C2. Editing is cleared before
					// refreshUI so that refresh resets the range fields. The values -1 and 1
					// differ, so the event always fires.
					m_userPreference.setMode (mode);
					isEditingMode = false;
					setSpineLabelStateListener (null);
					m_userPreference.setStart (VertebraeLabel.C2);
					firePropertyChange(VERTEBRAE_BODIES_CHANGED_PROPERTYNAME,-1, 1);
					refreshUI();

				}
				else 
					refreshUI();
			}
			else {
				m_userPreference.setMode (mode);
			
				// In manual mode the start moves from L5 to L6 when L6 is in use, and from S1 to
				// L5 when it is not, before the redraw.
				if (SpineLabelUserPreference.isUseL6() && !m_userPreference.isAutomatic() && m_userPreference.getStart()==VertebraeLabel.L5) {
					m_userPreference.setStart(VertebraeLabel.L6);
				}
					
				if (!SpineLabelUserPreference.isUseL6() && !m_userPreference.isAutomatic() && m_userPreference.getStart()==VertebraeLabel.S1) {
					m_userPreference.setStart(VertebraeLabel.L5);
				}
				firePropertyChange(VERTEBRAE_BODIES_CHANGED_PROPERTYNAME,-1, 1);
				refreshUI();
			}
		}
	}



	/**
	 * Only redraws. refreshUI reads the L6 state from the static
	 * SpineLabelUserPreference.isUseL6(), so that must already hold the new value.
	 */
	public void setUseL6(boolean isUseL6) {
		refreshUI();
		
	}

	/**
	 * Passing -1 for both first and last leaves editing mode; any other pair enters it. thePref
	 * must be non-null because refreshUI reads it at once. Example: (pref, 3, 6, n, false) checks
	 * boxes 3-6, and refreshUI recomputes the next index from the stored direction.
	 */
	public void setCurrentPreference(SpineLabelUserPreference thePref, int theFirstVertebraeIndex, int theLastVertebraeIndex, int nextVertebareIndex, boolean checkNext) {
		m_userPreference = thePref;
		
		m_firstVertebraeIndex = theFirstVertebraeIndex;
		m_lastVertebraeIndex = theLastVertebraeIndex;
		m_nextVertebraeIndex = nextVertebareIndex;
		m_checkNext = checkNext;
		
		if (m_firstVertebraeIndex == -1 && m_lastVertebraeIndex == -1) {
			isEditingMode = false;			
		}
		else {
			isEditingMode = true;
		}
		
		refreshUI();
		
	}

	/**
	 * Swaps the preference but keeps the current editing range and editing state.
	 */
	public void setCurrentPreference(SpineLabelUserPreference thePref) {
		m_userPreference = thePref;
		refreshUI();
	}

	/**
	 * Returns the object this panel edits itself, not a copy.
	 */
	public SpineLabelUserPreference getCurrentPreference() {
		return m_userPreference;
	}
	
	/**
	 * May be null; the mode listener also sets it to null after an approved mode change.
	 */
	public void setSpineLabelStateListener (SpineLabelStateListener theListener) {
		m_listener = theListener;
	}
}
