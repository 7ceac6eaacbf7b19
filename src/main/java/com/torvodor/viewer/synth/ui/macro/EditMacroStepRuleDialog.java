/*
 * Lets the user choose the rule a macro step's SelectedAction carries: none, a named BASIC, SERIES
 * or STUDY rule, or the ELSE condition. The constructor builds the window and starts three
 * background loads, each filling one dropdown with sorted rule names from the server. It then
 * preselects the radio button that matches the step's saved rule. Radio clicks enable only the
 * matching dropdown. OK writes the name and type back into the SelectedAction and disposes the
 * dialog; Cancel disposes it unchanged. One mouse listener drags the undecorated window by its
 * title bar, and the close label hides it.
 */
package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RulesEngineServiceWrapper;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class EditMacroStepRuleDialog extends SynthDialog {

	private static final long serialVersionUID = 4452022934241998581L;

	private static final Logger itsLogger = Logger.getLogger(EditMacroStepRuleDialog.class);

	/**
	 * The step being edited; it is read to preselect the controls and written only when OK is
	 * pressed.
	 */
	private SelectedAction itsSelectedAction;
	private JLabel itsCloseLabel;
	private JButton itsSaveButton;
	private JButton itsCancelButton;

	private JComboBox<String> itsBasicRulesDropdown;
	private JComboBox<String> itsSeriesRulesDropdown;
	private JComboBox<String> itsStudyRulesDropdown;

	private JRadioButton itsNoRuleRB;
	private JRadioButton itsBasicRulesRB;
	private JRadioButton itsSeriesRulesRB;
	private JRadioButton itsStudyRulesRB;
	private JRadioButton itsElseRuleRB;

	private ButtonGroup itsRadioButtonGroup;

	/**
	 * @param aSelectedAction the macro step whose rule is edited
	 */
	public EditMacroStepRuleDialog(SelectedAction aSelectedAction) {
		itsSelectedAction = aSelectedAction;
		initGUI();
	}

	/**
	 * Runs from the constructor, so itsSelectedAction must already be set; building everything
	 * inside one try means a failure leaves the dialog partly built, with the stack trace printed.
	 */
	public void initGUI() {
		try {
			setPreferredSize(new Dimension(400, 225));
			setSize(new Dimension(400, 225));
			setUndecorated(true);

			setLayout(new BorderLayout());

			// A single listener with isMove true serves both the close label and the title panel,
			// so pressing and dragging either one moves the window.
			Mouselistener aMouseListener = new Mouselistener(true);

			itsCloseLabel = new JLabel();
			itsCloseLabel.setPreferredSize(new Dimension(37, 15));
			itsCloseLabel.setIcon(ImageLoader.getImageIcon("close_button.gif"));
			itsCloseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			itsCloseLabel.setToolTipText("Close");
			itsCloseLabel.addMouseListener(aMouseListener);
			itsCloseLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

			JLabel itsTitleLabel = new JLabel("Rule");

			JPanel aNorthPanel = new JPanel();
			aNorthPanel.setLayout(new BorderLayout());
			aNorthPanel.setPreferredSize(new Dimension(200, 25));
			aNorthPanel.setBorder(BorderFactory.createEtchedBorder());
			aNorthPanel.add(itsCloseLabel, BorderLayout.EAST);
			aNorthPanel.add(itsTitleLabel, BorderLayout.CENTER);
			aNorthPanel.addMouseMotionListener(aMouseListener);
			aNorthPanel.addMouseListener(aMouseListener);

			itsBasicRulesDropdown = new JComboBox<String>();
			itsSeriesRulesDropdown = new JComboBox<String>();
			itsStudyRulesDropdown = new JComboBox<String>();

			// Each populator ties one rule type to one dropdown; reloadRules returns at once, and
			// the dropdowns stay empty until each background load finishes on the event thread.
			RuleDropdownPopulator aBasicRulePopulator = new RuleDropdownPopulator(Rule.Type.BASIC, itsBasicRulesDropdown);
			RuleDropdownPopulator aSeriesRulePopulator = new RuleDropdownPopulator(Rule.Type.SERIES, itsSeriesRulesDropdown);
			RuleDropdownPopulator aStudyRulePopulator = new RuleDropdownPopulator(Rule.Type.STUDY, itsStudyRulesDropdown);

			aBasicRulePopulator.reloadRules();
			aSeriesRulePopulator.reloadRules();
			aStudyRulePopulator.reloadRules();

			GridBagLayout thisLayout = new GridBagLayout();
			// Eight rows and two columns, each with a 10 or 50 pixel minimum; only rows 0 to 4 are
			// used.
			thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
			thisLayout.rowHeights = new int[] { 10, 10, 10, 10, 10, 10, 10, 10 };
			thisLayout.columnWeights = new double[] { 0.0, 0.0 };
			thisLayout.columnWidths = new int[] { 50, 50 };

			JPanel aCenterPanel = new JPanel();
			aCenterPanel.setLayout(thisLayout);

			itsRadioButtonGroup = new ButtonGroup();

			itsNoRuleRB = new JRadioButton("No Rule");
			// No Rule and 'Else' span both columns because they have no dropdown, while each typed
			// rule button sits in column 0 with its dropdown in column 1.
			aCenterPanel.add(itsNoRuleRB, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(4, 2, 4, 10), 0, 0));
			itsRadioButtonGroup.add(itsNoRuleRB);

			itsBasicRulesRB = new JRadioButton("Basic Rule: ");
			aCenterPanel.add(itsBasicRulesRB, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(4, 2, 4, 10), 0, 0));
			itsRadioButtonGroup.add(itsBasicRulesRB);
			aCenterPanel.add(itsBasicRulesDropdown, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 10), 0, 0));
			itsBasicRulesDropdown.setPreferredSize(new java.awt.Dimension(300, 21));

			itsSeriesRulesRB = new JRadioButton("Series Rule: ");
			aCenterPanel.add(itsSeriesRulesRB, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(4, 2, 4, 10), 0, 0));
			itsRadioButtonGroup.add(itsSeriesRulesRB);
			aCenterPanel.add(itsSeriesRulesDropdown, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 10), 0, 0));
			itsSeriesRulesDropdown.setPreferredSize(new java.awt.Dimension(300, 21));

			itsStudyRulesRB = new JRadioButton("Study Rule: ");
			aCenterPanel.add(itsStudyRulesRB, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(4, 2, 4, 10), 0, 0));
			itsRadioButtonGroup.add(itsStudyRulesRB);
			aCenterPanel.add(itsStudyRulesDropdown, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 10), 0, 0));
			itsStudyRulesDropdown.setPreferredSize(new java.awt.Dimension(300, 21));

			itsElseRuleRB = new JRadioButton("'Else' condition");
			aCenterPanel.add(itsElseRuleRB, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL, new Insets(4, 2, 4, 10), 0, 0));
			itsRadioButtonGroup.add(itsElseRuleRB);

			JRadioButton aSelectedRB = itsNoRuleRB;
			// A non-empty saved name picks the button for its type, and any other type with a name
			// keeps No Rule; an empty name picks 'Else' only for type ELSE. Example: name "" with
			// type ELSE selects 'Else', while name "X" with type null selects No Rule.
			if (!StringUtils.isNullOrEmpty(itsSelectedAction.getRuleName())) {
				if (itsSelectedAction.getRuleType() == Rule.Type.BASIC) {
					aSelectedRB = itsBasicRulesRB;
				} else if (itsSelectedAction.getRuleType() == Rule.Type.SERIES) {
					aSelectedRB = itsSeriesRulesRB;
				} else if (itsSelectedAction.getRuleType() == Rule.Type.STUDY) {
					aSelectedRB = itsStudyRulesRB;
				}
			} else if (itsSelectedAction.getRuleType() == Rule.Type.ELSE) {
				aSelectedRB = itsElseRuleRB;
			}
			// setSelected fires no action event, so the dropdown states are applied here directly
			// rather than through actionPerformed.
			aSelectedRB.setSelected(true);
			enableDisableRuleDropdowns(aSelectedRB);

			// The dialog itself handles the radio buttons and both buttons in actionPerformed,
			// which tells them apart by event source.
			itsNoRuleRB.addActionListener(this);
			itsBasicRulesRB.addActionListener(this);
			itsSeriesRulesRB.addActionListener(this);
			itsStudyRulesRB.addActionListener(this);
			itsElseRuleRB.addActionListener(this);

			JPanel aButtonPanel = new JPanel();
			itsSaveButton = WidgetFactory.getInstance().getJButton("OK");
			itsSaveButton.addActionListener(this);
			aButtonPanel.add(itsSaveButton);

			itsCancelButton = WidgetFactory.getInstance().getJButton("CANCEL");
			itsCancelButton.addActionListener(this);
			aButtonPanel.add(itsCancelButton);

			JPanel aSouthPanel = new JPanel(new BorderLayout());
			aSouthPanel.add(aButtonPanel, BorderLayout.EAST);

			add(aNorthPanel, BorderLayout.NORTH);
			add(aCenterPanel, BorderLayout.CENTER);
			add(aSouthPanel, BorderLayout.SOUTH);

			setMinimumSize(new Dimension(400, 200));

			super.setAlwaysOnTop(true);
		} catch (Exception theException) {
			theException.printStackTrace();
		}
	}

	/**
	 * Leaves at most one dropdown enabled, the one paired with the chosen button, and clears the
	 * selection of each disabled dropdown. A dropdown that is enabled again therefore shows no
	 * choice until the user picks one or a reload sets one.
	 */
	private void enableDisableRuleDropdowns(JRadioButton aSelectedRB) {
		if (aSelectedRB.equals(itsNoRuleRB) || aSelectedRB.equals(itsElseRuleRB)) {
			itsBasicRulesDropdown.setEnabled(false);
			itsBasicRulesDropdown.setSelectedItem(null);
			itsSeriesRulesDropdown.setEnabled(false);
			itsSeriesRulesDropdown.setSelectedItem(null);
			itsStudyRulesDropdown.setEnabled(false);
			itsStudyRulesDropdown.setSelectedItem(null);
		} else {
			if (aSelectedRB.equals(itsBasicRulesRB)) {
				itsBasicRulesDropdown.setEnabled(true);
				itsSeriesRulesDropdown.setEnabled(false);
				itsSeriesRulesDropdown.setSelectedItem(null);
				itsStudyRulesDropdown.setEnabled(false);
				itsStudyRulesDropdown.setSelectedItem(null);
			} else if (aSelectedRB.equals(itsSeriesRulesRB)) {
				itsBasicRulesDropdown.setEnabled(false);
				itsBasicRulesDropdown.setSelectedItem(null);
				itsSeriesRulesDropdown.setEnabled(true);
				itsStudyRulesDropdown.setEnabled(false);
				itsStudyRulesDropdown.setSelectedItem(null);
			} else if (aSelectedRB.equals(itsStudyRulesRB)) {
				itsBasicRulesDropdown.setEnabled(false);
				itsBasicRulesDropdown.setSelectedItem(null);
				itsSeriesRulesDropdown.setEnabled(false);
				itsSeriesRulesDropdown.setSelectedItem(null);
				itsStudyRulesDropdown.setEnabled(true);
			}
		}
	}

	/**
	 * Every control registers this dialog as its listener, so the source decides the branch: OK,
	 * Cancel, or one of the five radio buttons.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// No Rule and 'Else' both store an empty name. They differ only in type: null for No Rule,
		// ELSE for 'Else'. The name for other types is taken from the selected item, or kept while
		// its dropdown is still empty.
		if (e.getSource() == itsSaveButton) {
			// The ButtonGroup keeps exactly one button selected, so exactly one branch writes the
			// step.
			if (itsNoRuleRB.isSelected()) {
				itsSelectedAction.setRuleName("");
				itsSelectedAction.setRuleType(null);
			} else if (itsBasicRulesRB.isSelected()) {
				itsSelectedAction.setRuleName(getChosenRuleName(itsBasicRulesDropdown, Rule.Type.BASIC));
				itsSelectedAction.setRuleType(Rule.Type.BASIC);
			} else if (itsSeriesRulesRB.isSelected()) {
				itsSelectedAction.setRuleName(getChosenRuleName(itsSeriesRulesDropdown, Rule.Type.SERIES));
				itsSelectedAction.setRuleType(Rule.Type.SERIES);
			} else if (itsStudyRulesRB.isSelected()) {
				itsSelectedAction.setRuleName(getChosenRuleName(itsStudyRulesDropdown, Rule.Type.STUDY));
				itsSelectedAction.setRuleType(Rule.Type.STUDY);
			} else if (itsElseRuleRB.isSelected()) {
				itsSelectedAction.setRuleName("");
				itsSelectedAction.setRuleType(Rule.Type.ELSE);
			}
			dispose();
		} else if (e.getSource() == itsCancelButton) {
			dispose();
		} else if (e.getSource() instanceof JRadioButton) {
			enableDisableRuleDropdowns((JRadioButton) e.getSource());
		}
	}

	/**
	 * Returns the selected name, or the step's saved name when the dropdown holds no entries and
	 * the step's saved type matches.
	 */
	private String getChosenRuleName(JComboBox<String> aDropdown, Rule.Type aRuleType) {
		// Example: a step saved as SERIES "Foo" whose series load failed leaves an empty dropdown,
		// so OK with Series selected keeps "Foo". With a different saved type, an empty dropdown
		// yields getSelectedItem, which is null.
		if (aDropdown.getItemCount() == 0 && aRuleType.equals(itsSelectedAction.getRuleType())) {
			return itsSelectedAction.getRuleName();
		}
		return (String) aDropdown.getSelectedItem();
	}

	private class RuleDropdownPopulator {
		private final Rule.Type itsRuleType;
		/**
		 * Replaced in done() on the event thread after each load; it becomes an empty list when
		 * loading fails.
		 */
		private List<String> itsRuleNameList;
		private JComboBox<String> itsRuleDropdown;

		public RuleDropdownPopulator(Rule.Type theRuleType, JComboBox<String> theRuleDropdown) {
			itsRuleType = theRuleType;
			itsRuleNameList = new ArrayList<String>();
			itsRuleDropdown = theRuleDropdown;
		}

		/** Reloads rules from server, away from the Swing dispatch thread */
		private void reloadRules() {

			// The spinner covers the dialog's layered pane during the load and is disposed first
			// in done(), whatever the outcome.
			final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator(
					EditMacroStepRuleDialog.this.getLayeredPane());

			SwingWorker<List<String>, Void> aRuleLoadTask = new SwingWorker<List<String>, Void>() {

				@Override
				public List<String> doInBackground() {
					// Runs on the worker thread; the server URL is read from preferences at each
					// load, and the returned list is sorted in place in natural String order.
					List<String> aRuleNameList = RulesEngineServiceWrapper.getRuleNames(itsRuleType,
							PreferenceManager.getInstance().getServerURL());
					Collections.sort(aRuleNameList);
					return aRuleNameList;
				}

				@Override
				public void done() {
					aProgressIndicator.dispose();

					Exception anException = null;

					try {
						// get() does not block here because the task has finished; any exception
						// from doInBackground arrives wrapped, for example as an
						// ExecutionException.
						itsRuleNameList = get();
					} catch (Exception ex) {
						anException = ex;
						itsRuleNameList = null;
					}

					// On failure the error is logged and an error dialog is shown over this one.
					// The empty list then lets updateDropdownEntries still run and clear the
					// dropdown.
					if (itsRuleNameList == null) {
						itsLogger.error("Error in EditMacroStepRuleDialog, while fetching rule names.", anException);
						RulesEngineServiceWrapper.showDatabaseErrorDialog(EditMacroStepRuleDialog.this);
						itsRuleNameList = new ArrayList<String>();
					}

					updateDropdownEntries();
				}
			};

			aRuleLoadTask.execute();
		}

		private void updateDropdownEntries() {
			// addItem on an empty model selects the first name, so the final call replaces that
			// default with the saved name when the type matches, and with no selection otherwise.
			itsRuleDropdown.removeAllItems();
			for (String aRuleName : itsRuleNameList) {
				itsRuleDropdown.addItem(aRuleName);
			}
			itsRuleDropdown
					.setSelectedItem(itsRuleType.equals(itsSelectedAction.getRuleType()) ? itsSelectedAction.getRuleName() : null);
		}
	}

	/**
	 * isMove chooses between moving the window on drag and resizing it from its right edge.
	 */
	class Mouselistener extends MouseAdapter implements MouseMotionListener {
		boolean isMove;
		/**
		 * Offset of the press within the event source, used to keep the pressed point under the
		 * pointer while dragging.
		 */
		private double yAxis;
		private double xAxis;

		public Mouselistener(boolean isMove) {
			this.isMove = isMove;
		}

		public void mouseDragged(MouseEvent theEvent) {
			if (isMove) {
				PointerInfo aPointer = MouseInfo.getPointerInfo();
				Point aMouseLocationOnScreen = aPointer.getLocation();

				// Example: a press at (30,10) followed by the pointer at screen point (500,300)
				// places the dialog at (470,290).
				EditMacroStepRuleDialog.this.setLocation((int) (aMouseLocationOnScreen.getX() - xAxis),
						(int) (aMouseLocationOnScreen.getY() - yAxis));
				EditMacroStepRuleDialog.this.setCursor(CommentDialog.MOVE_CURSOR);
			} else {
				// Resizes only when mouseMoved has set a cursor of type E_RESIZE_CURSOR; the new
				// preferred size is taken from the event point, and pack applies it.
				if (EditMacroStepRuleDialog.this.getCursor().getType() == Cursor.E_RESIZE_CURSOR) {
					EditMacroStepRuleDialog.this.setPreferredSize(new Dimension(theEvent.getX(), theEvent.getY()));
					EditMacroStepRuleDialog.this.pack();
				} else {
					EditMacroStepRuleDialog.this.setCursor(CommentDialog.DEFAULT_CURSOR);
				}
			}
		}

		public void mousePressed(MouseEvent theEvent) {
			if (isMove) {
				xAxis = theEvent.getX();
				yAxis = theEvent.getY();
			}
		}

		public void mouseReleased(MouseEvent theEvent) {
			// Hides the dialog without writing to the step, so the step is left as unchanged as
			// with Cancel, but the dialog is not disposed.
			if (theEvent.getSource() == EditMacroStepRuleDialog.this.itsCloseLabel) {
				EditMacroStepRuleDialog.this.setVisible(false);
			}
		}

		public void mouseMoved(MouseEvent theEvent) {

			Point aLocationOnScreen = EditMacroStepRuleDialog.this.getLocationOnScreen();
			// A 7-pixel strip along the right edge; for a 400x225 dialog at (100,50) it covers x
			// from 493 to 499 and y from 50 to 274.
			Rectangle aResizableRectangle = new Rectangle(aLocationOnScreen.x + (EditMacroStepRuleDialog.this.getWidth() - 7),
					aLocationOnScreen.y, 7, EditMacroStepRuleDialog.this.getHeight());

			PointerInfo aMousePointer = MouseInfo.getPointerInfo();
			Point aMouseLocationOnScreen = aMousePointer.getLocation();

			if (!isMove && aResizableRectangle.contains(aMouseLocationOnScreen)) {
				EditMacroStepRuleDialog.this.setCursor(CommentDialog.RESIZE_CURSOR);
			} else {
				EditMacroStepRuleDialog.this.setCursor(CommentDialog.DEFAULT_CURSOR);
			}
		}
	}

}
