/*
 * Edits one status filter expression. For each filterable status dimension in the dictionary it
 * shows a tri-state checkbox, a hidden Not checkbox and a hidden panel of status checkboxes, with
 * an indented second level for statuses that take parameters. The maps filled in initUI let the
 * inner listener reveal a dimension's Not box and statuses when its tri-state box is selected or
 * manual, and keep status and parameter ticks consistent. The same maps let the constructor
 * restore a saved StatusFilter array and let getExpression read the ticks back. Built without a
 * dictionary it is only a header whose button asks the owning StatusFilterPanel to add an
 * expression; otherwise the button asks it to remove this one.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.CheckBoxWithID;
import com.torvodor.viewer.ui.TriStateCheckbox;
import com.zennerel.worklist.definition.StatusDef;
import com.zennerel.worklist.definition.StatusDimension;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.filter.StatusFilter;
import com.zennerel.worklist.filter.StatusFilterItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class StatusExpressionPanel extends JPanel {

	private static final long serialVersionUID = 1796798961752893735L;

	private final static Logger logger = Logger.getLogger(StatusExpressionPanel.class);

	/**
	 * Measured in space characters passed to getIndentedPanel, not pixels, so the actual width
	 * depends on the label font.
	 */
	private final static int INDENT_WIDTH = 10;

	private final static int NOT_WIDTH = 5;

	private final StatusFilterListener listener;

	/*
	 *  These keep track of all of the checkboxes
	 *  that are components of this filter panel.
	 */

	/**
	 * Panels which hold the status checkboxes of each dimension.
	 */
	private final Map<Integer, JComponent> dimensionBoxes;

	/**
	 * Status checkboxes which include name and id.
	 */
	private final Map<String, CheckBoxWithID> statusCheckboxes;
	/**
	 * Keyed by dimension id; the constructor uses it to find the box for each saved filter, and
	 * getExpression iterates it to find active dimensions.
	 */
	private final Map<Integer, TriStateCheckbox> dimensionTriStateBoxes;
	/**
	 * For each dimension, its status checkboxes in dictionary order; an entry is stored even when
	 * the dimension has no statuses.
	 */
	private final Map<Integer, ArrayList<CheckBoxWithID>> statusCheckBoxesMap;
	/**
	 * Keyed by status id, and only for statuses that have at least one parameter, so a null lookup
	 * means the status takes no parameters.
	 */
	private final Map<String, ArrayList<CheckBoxWithID>> parameterCheckBoxMap;

	/**
	 * One Not checkbox per dimension; when ticked, getExpression marks that dimension's filter as
	 * exclude.
	 */
	private final Map<Integer, JCheckBox> itsExcludeCheckBoxMap;

	private final StatusFilterPanel owner;

	private final ExpressionHeader header;

	private class StatusFilterListener implements ChangeListener, ActionListener {

		@Override
		public void stateChanged(ChangeEvent e) {

			// The Not checkboxes also register this change listener, but only tri-state boxes are
			// handled, so ticking Not changes no visibility.
			if (e.getSource() instanceof TriStateCheckbox) {

				TriStateCheckbox dimensionTriBox = (TriStateCheckbox) e
						.getSource();
				// The dimension's status panel is found by parsing the tri-state box's id string
				// back to an integer; if nothing is stored under that number, the event changes
				// nothing.
				Component statusContainer = dimensionBoxes.get(Integer
						.parseInt(dimensionTriBox.getId()));
				if (statusContainer != null) {
					// The status panel and the Not box are shown while the box is selected or
					// manual and hidden otherwise; hiding keeps their ticks, but getExpression
					// then skips the dimension.
					statusContainer.setVisible(dimensionTriBox.isSelected()
							|| dimensionTriBox.isManual());

					JCheckBox anExcludeCheckBox = itsExcludeCheckBoxMap
							.get(Integer.parseInt(dimensionTriBox.getId()));
					if (anExcludeCheckBox != null)
						anExcludeCheckBox.setVisible(dimensionTriBox
								.isSelected() || dimensionTriBox.isManual());
					// Revalidation is needed because showing or hiding these rows changes the
					// height of the whole panel.
					revalidate();
					repaint();
				}

			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof CheckBoxWithID) {
				// Status and parameter checkboxes share one type, so membership in
				// statusCheckboxes is what tells a status apart from a parameter.
				if (statusCheckboxes.values().contains(e.getSource())) {

					CheckBoxWithID statusCheckbox = (CheckBoxWithID) e
							.getSource();

					// Unticking a status also unticks all its parameters, so no parameter stays
					// selected under an unselected status.
					if (!statusCheckbox.isSelected()) {
						ArrayList<CheckBoxWithID> paramCheckboxes = parameterCheckBoxMap
								.get(statusCheckbox.getId());
						if (paramCheckboxes != null) {
							for (CheckBoxWithID checkbox : paramCheckboxes)
								checkbox.setSelected(false);
						}
					}

				} else {
					CheckBoxWithID parameterCheckBox = (CheckBoxWithID) e
							.getSource();
					// Ticking a parameter ticks its parent status; unticking one leaves the status
					// alone.
					if (parameterCheckBox.isSelected()) {
						CheckBoxWithID statusCheckbox = statusCheckboxes
								.get(parameterCheckBox.getParentId());
						// The parent is found by the parameter's parent id, which
						// getDimensionJPanel sets to the owning status id.
						if (!statusCheckbox.isSelected()) {
							statusCheckbox.setSelected(true);
						}
					}
				}
			}
		}

	}

	private class ExpressionHeader extends JPanel implements ActionListener {

		private static final long serialVersionUID = -1757348406773119912L;

		private final JButton button;

		private final JLabel nameLabel;

		private final boolean last;

		/**
		 * The last flag decides the icon, the tooltip and whether a click adds a new expression or
		 * removes this one.
		 */
		public ExpressionHeader(String title, boolean last) {
			this.last = last;
			this.nameLabel = new JLabel(title);
			this.nameLabel.setName("jLabel_FilterName");
			ImageIcon icon = LoadImages.getImage(last ? "management/Left.png"
					: "management/Down.png");
			button = WidgetFactory.getInstance().getJButton(icon);
			button.setName("jButton_AddOrRemoveStatusExpression");
			button.addActionListener(this);
			button.setToolTipText(last ? "Add Status Expression"
					: "Remove Status Expression");
			this.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 5));
			this.add(button);
			this.add(nameLabel);

		}

		@Override
		public void actionPerformed(ActionEvent e) {

			if (last) {
				owner.addExpression();
			} else {
				owner.removeExpression(StatusExpressionPanel.this);
			}
		}

	}

	public StatusExpressionPanel(String title,
			StatusFilterPanel owner, StatusFilter[] expression,
			WorklistDictionary dict) {

		this.owner = owner;
		this.setName("jPanel_"+title);
		listener = new StatusFilterListener();
		// Only the "New Filter" panel is built without a dictionary, so a null dictionary is what
		// makes its header the add button.
		this.header = new ExpressionHeader(title, dict == null);
		dimensionTriStateBoxes = new HashMap<Integer, TriStateCheckbox>();
		statusCheckBoxesMap = new HashMap<Integer, ArrayList<CheckBoxWithID>>();
		parameterCheckBoxMap = new HashMap<String, ArrayList<CheckBoxWithID>>();
		dimensionBoxes = new HashMap<Integer, JComponent>();
		statusCheckboxes = new HashMap<String, CheckBoxWithID>();
		itsExcludeCheckBoxMap = new HashMap<Integer, JCheckBox>();
		// initUI must run before the restore below, because the restore finds every checkbox
		// through the maps initUI fills.
		initUI(dict);

		if (expression != null) {
			for (StatusFilter filter : expression) {
				int dimId = filter.getDimensionID();
				TriStateCheckbox dimBox = dimensionTriStateBoxes
						.get(dimId);
				if (dimBox == null) {
					logger.warn("Unknown status dimension in worklist block filter: "
							+ dimId);
				} else {

					// An included dimension is restored by selecting its tri-state box; an
					// excluded one by ticking its Not box and setting the tri-state box
					// indeterminate.
					if (filter.isInclude())
						dimBox.setSelected(true);
					else {
						JCheckBox aNotCheckBox = itsExcludeCheckBoxMap
								.get(dimId);
						if (aNotCheckBox != null)
							aNotCheckBox.setSelected(true);

						dimBox.setIndeterminate();
					}
					// setSelected does not fire action events, so the listener's status and
					// parameter rules do not run during restore; parameters are ticked explicitly
					// below instead.
					for (StatusFilterItem stat : filter.getStatuses()) {
						CheckBoxWithID checkBox = statusCheckboxes.get(stat
								.getId());
						if (checkBox == null) {
							logger.error("Unknown status in worklist block filter expression - "
									+ stat.getId());
						} else {
							checkBox.setSelected(true);

							/*
							 *  Check for parameters if status has any
							 */

							if (stat.getParams() != null
									&& parameterCheckBoxMap.get(stat.getId()) != null) {
								// Each saved parameter is matched against the status's parameter
								// checkboxes by id; a saved value with no matching checkbox is
								// silently ignored.
								for (String param : stat.getParams()) {
									for (CheckBoxWithID paramCheckBox : parameterCheckBoxMap
											.get(stat.getId())) {
										if (paramCheckBox.getId()
												.equals(param))
											paramCheckBox.setSelected(true);
									}
								}
							}
						}
					}
				}
			}

		}
	}

	private void initUI(WorklistDictionary dict) {

		Box mainPanelBox = Box.createVerticalBox();

		mainPanelBox.add(header);

		/*
		 * 
		 * Add status dimensions to top level; dimension panels are tagged with
		 * the dim id so they can be manipulated as required.
		 * 
		 */
		if (dict != null) {
			for (StatusDimension dim : dict.getDimensions()) {
				// Dimensions that cannot be filtered get no checkbox and are therefore absent from
				// every map, which is why a saved filter on one is reported as unknown.
				if (dim.isCanBeFiltered()) {

					TriStateCheckbox dimensionCheckBox = new TriStateCheckbox(
							String.valueOf(dim.getId()), dim.getName(),
							TriStateCheckbox.TristateState.DESELECTED);

					dimensionCheckBox.setName("jCheckBox_" + dim.getName());

					dimensionCheckBox.addChangeListener(listener);
					dimensionCheckBox.setAlignmentX(JPanel.LEFT_ALIGNMENT);

					// The box is stored under getDimId(), while its own id string, which the
					// listener parses, comes from getId().
					dimensionTriStateBoxes.put(dim.getDimId(),
							dimensionCheckBox);

					mainPanelBox.add(dimensionCheckBox);

					JPanel aNotPanel = new JPanel(new FlowLayout(
							FlowLayout.LEADING));
					aNotPanel.add(getIndentedPanel(NOT_WIDTH));
					aNotPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
					// The Not checkbox registers only a change listener, never an action listener,
					// so actionPerformed never sees it.
					CheckBoxWithID aNotCheckbox = new CheckBoxWithID("-1", "Not");
					aNotCheckbox.setName("jCheckBox_" + dim.getName() + "_Not");
					aNotCheckbox.addChangeListener(listener);
					aNotCheckbox.setAlignmentX(JPanel.LEFT_ALIGNMENT);

					aNotPanel.add(aNotCheckbox);
					mainPanelBox.add(aNotPanel);

					// Both the Not box and the status panel start hidden and appear only when the
					// listener sees the dimension selected or manual.
					aNotCheckbox.setVisible(false);
					itsExcludeCheckBoxMap.put(dim.getDimId(), aNotCheckbox);

					JPanel indentedPanel = new JPanel(new FlowLayout(
							FlowLayout.LEADING));
					indentedPanel.add(getIndentedPanel(INDENT_WIDTH));

					JComponent dimensionUIComponent = getDimensionJPanel(dim,
							dict.getStatuses());
					indentedPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
					indentedPanel.add(dimensionUIComponent);
					mainPanelBox.add(indentedPanel);

					dimensionUIComponent.setVisible(false);

					dimensionBoxes.put(dim.getDimId(), dimensionUIComponent);

				}
			}
		}
		add(mainPanelBox, BorderLayout.CENTER);
	}

	public void setTitle(String title) {
		header.nameLabel.setText(title);
	}

	/**
	 * Generates a padding panel for indentation; simply prints a string to
	 * line up components.
	 * 
	 * @return Component
	 */
	private Component getIndentedPanel(int indentWidth) {
		// For example, INDENT_WIDTH of 10 yields a label holding ten spaces.
		StringBuilder paddingStr = new StringBuilder();
		for (int i = 0; i < indentWidth; i++)
			paddingStr.append(" ");
		return new JLabel(paddingStr.toString());
	}

	/**
	 * 
	 * Generates a JComponent from a status dimension and list of statuses.
	 * Handles all parameterized statuses by generating a second level of hidden
	 * checkboxes indented relative to the status that require specific
	 * parameters.
	 * 
	 * @param dim
	 *            StatusDimension
	 * @param allStatuses
	 *            StatusDef[]
	 * @return JComponent
	 */

	private JComponent getDimensionJPanel(StatusDimension dim,
			StatusDef[] allStatuses) {
		Box verticalBox = Box.createVerticalBox();
		ArrayList<CheckBoxWithID> statusCheckBoxes = new ArrayList<CheckBoxWithID>();
		int dimID = dim.getDimId();
		/*
		 * 
		 * Create status list
		 */
		for (StatusDef status : allStatuses) {
			// Each call scans every status in the dictionary and keeps only those of this
			// dimension.
			if (status.getDimId() == dimID) {
				CheckBoxWithID statusCheckbox = new CheckBoxWithID(status
						.getStatusID(), status.getName());
				statusCheckbox.setName("jCheckBox_" + dim.getName() + "_"
						+ status.getName());
				statusCheckBoxes.add(statusCheckbox);
				statusCheckbox.addActionListener(listener);
				// Status ids share one map across all dimensions, so a later status with the same
				// id replaces the earlier entry for lookups.
				statusCheckboxes.put(status.getStatusID(), statusCheckbox);

				verticalBox.add(statusCheckbox);

				/*
				 * Check for parameterized statuses and create parameter holding
				 * the this separately in a keyed map for easy retrieval
				 * immediately following (indented) the status holding them.
				 */

				String[] parameters = status.getParameterValueList();

				// A null or empty parameter list adds no second level and no parameterCheckBoxMap
				// entry.
				if (parameters != null && parameters.length > 0) {
					Box parameterPanel = Box.createVerticalBox();

					ArrayList<CheckBoxWithID> parameterCheckboxList = new ArrayList<CheckBoxWithID>();

					for (String parameter : parameters) {
						JPanel ap = new JPanel();
						// Zero rows with two columns lets the grid grow, with one row of padding
						// and checkbox per parameter.
						ap.setLayout(new GridLayout(0, 2));
						ap.setAlignmentX(JPanel.LEFT_ALIGNMENT);

						// The checkbox's id is compared with parameter values when restoring and
						// reading, and its parent id with status ids by the listener.
						CheckBoxWithID aCheck = new CheckBoxWithID(parameter,
								status.getStatusID(), parameter);
						aCheck.setName("jCheckBox_" + status.getName() + "_" + parameter);
						aCheck.addActionListener(listener);

						parameterCheckboxList.add(aCheck);
						aCheck.setAlignmentX(JPanel.RIGHT_ALIGNMENT);
						ap.add(getIndentedPanel(20));
						ap.add(aCheck);
						parameterPanel.add(ap);
					}
					parameterPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
					verticalBox.add(parameterPanel);

					parameterCheckBoxMap.put(status.getStatusID(),
							parameterCheckboxList);
				}

			}
		}
		verticalBox.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		// Stored under getDimId(), the same key getExpression uses to reach this list from a
		// tri-state box.
		statusCheckBoxesMap.put(dim.getDimId(), statusCheckBoxes);
		return verticalBox;
	}

	/**
	 * Provides access to the underlying expression panel to generate the filter
	 * expression represented by the selected statuses in the pane.
	 * 
	 * @return StatusFilter[]
	 */
	public StatusFilter[] getExpression() {

		// Example: if dimension 3 is active with status A ticked (parameter p1 ticked, p2 not) and
		// status B ticked, the result holds one filter for dimension 3 with A carrying [p1] and B
		// carrying no parameters. HashMap iteration gives no set order across dimensions. If no
		// dimension yields a filter, null is returned, not an empty array.
		ArrayList<StatusFilter> expression = new ArrayList<StatusFilter>();

		/*
		 * Look at all dimension checkboxes
		 */
		for (Map.Entry<Integer, TriStateCheckbox> aDimUi : dimensionTriStateBoxes
				.entrySet()) {
			// Dimensions that are neither selected nor manual are skipped even if statuses under
			// them are still ticked.
			if (aDimUi.getValue().isSelected() || aDimUi.getValue().isManual()) {
				/*
				 * Dimension is active; check for status checkboxes
				 */
				ArrayList<StatusFilterItem> stats = new ArrayList<StatusFilterItem>();
				for (CheckBoxWithID aStatusCheckbox : statusCheckBoxesMap
						.get(aDimUi.getKey())) {
					if (aStatusCheckbox.isSelected()) {

						/*
						 * Add status to list
						 */
						StatusFilterItem stat = new StatusFilterItem();
						stat.setId(aStatusCheckbox.getId());

						/*
						 * Check for parameters and if the status has any add
						 * them to the list
						 */
						if (parameterCheckBoxMap
								.get(aStatusCheckbox.getId()) != null) {
							// Only ticked parameters are kept; if none are ticked, the parameters
							// are left unset rather than set to an empty array.
							ArrayList<String> params = new ArrayList<String>();
							for (CheckBoxWithID aParamCheckbox : parameterCheckBoxMap
									.get(aStatusCheckbox.getId())) {
								if (aParamCheckbox.isSelected()) {
									params.add(aParamCheckbox.getId());
								}
							}
							if (params.size() > 0)
								stat.setParams(params.toArray(new String[] {}));
						}
						stats.add(stat);
					}
				}

				/*
				 * If any statuses were picked then generate an expression for
				 * that dimension and add it to the list.
				 */
				if (stats.size() > 0) {
					// Reached only when at least one status is ticked, so an active dimension with
					// nothing ticked adds no filter.
					StatusFilter sf = new StatusFilter();
					sf.setDimensionID(aDimUi.getKey());
					sf.setInclude(aDimUi.getValue().isSelected());
					sf.setStatuses(stats.toArray(new StatusFilterItem[] {}));

					// This second call sets the include flag that is kept: include unless the
					// dimension's Not box exists and is ticked.
					sf
							.setInclude(itsExcludeCheckBoxMap.get(aDimUi
									.getKey()) == null
									|| !itsExcludeCheckBoxMap.get(
											aDimUi.getKey()).isSelected());

					expression.add(sf);
				}
			}
		}

		/*
		 * If any dimensions were selected then return the StatusExpression
		 * array; otherwise return null.
		 */

		if (expression.size() > 0)
			return expression.toArray(new StatusFilter[] {});
		else
			return null;

	}

}
