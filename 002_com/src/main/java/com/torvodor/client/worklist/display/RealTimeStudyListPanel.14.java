package com.torvodor.client.worklist.display;
import com.torvodor.client.worklist.display.widget.WorklistMenu;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.WorklistPreferences;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.worklist.definition.DisplayColumn;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener, TorvodorBrowser.TorvodorBrowserResizeListener
		, ModalityCheckBoxList.CheckBoxListListener{

	private JPanel itsListBoxParentPanel;
	private JPanel itsStudyCriteriaParent;
	private JPanel itsAllStudyCriteriaPanel;
	private static final Logger itsLogger = Logger.getLogger(RealTimeStudyListPanel.class);
	/**
	 * Set by changeLayout when criteria and lists are laid out side by side.
	 */
	private boolean itsToChangeLayout = false;

	private Map<OSCQueryPageSearchPanel.SearchCriteriaType, OSCQueryPageSearchPanel.BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
	private Map<Integer, OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria> itsWorkflowStatusDimensionAndSearchCriteriaMap;
	private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, Component> itsTypeAndWidgetMap;
	private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;
	private HashMap<OSCQueryPageSearchPanel.SearchCriteriaType, JLabel> itsTypeAndLabelMap;
	private Map<Integer, JLabel> itsWorkflowStatusDimensionAndLabelMap;
	/**
	 * Last positive width reported by the browser, used for row wrapping.
	 */
	private int itsParentWidth = 0;
	private JPanel itsPerformSearchContainerPanel;
	private JPanel itsStudyCriteriaPanel;
	private JButton itsResetButton;
	private JButton itsSearchButton;
	private JButton itsSaveButton;
	private JMenuItem itsSaveAsSystemColumnDefaultsMenuItem;

	/**
	 * Static, so the column count is shared by all panels.
	 */
	private static int itsTextFieldsColumns;
	private FlyoutDockablePanel itsQuickFiltersDockablePanel;
	private JPanel itsListBoxPanel;
	private JButton itsListSearchCriteriaEditButton;
	private WorklistMenu itsMenuController;

	private MouseMenuAdapter itsMouseMenuAdapter;
	private DisplayColumn[] itsDisplayColumns = null;
	private static List<DisplayColumn> itsDisplayDefaultColumns = new ArrayList<>();
	private static String itsDefaultSortColumnForQueryWorkList;
	private static boolean itsDefaultSortAscending;

    private int itsTextFieldVisibiltyCount;
    private int itsListBoxesVisibilityWidth;
	private JButton itsFreeTextSearchCriteriaEditButton;
	private static int itsEmptyListBoxPanelHeight;

	@Override
	public void notifyResizableListener(int theWidth) {
		 
		int aTempPanelCount = 0;
		boolean isAnyCheckBoxListVisible = false;
		if(isOrthoMode()) {
			setListOfCheckBoxedWidth();
		}
		// A width of 0 keeps the last known width. notifyModlitlyListChanged uses this to relayout
		// at the current size.
		if(theWidth > 0) {
			itsParentWidth = theWidth;
		}
		if(itsTypeAndSearchCriteriaMap != null &&  itsTypeAndWidgetMap != null && itsListBoxPanel != null ){
			FlowLayout aFlowLayout = new FlowLayout(FlowLayout.LEADING, 0, 0);
			ArrayList<JPanel> aTempPanelList = new ArrayList<>();
			aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));
			for (OSCQueryPageSearchPanel.SearchCriteriaType aSearchCriteriaType : itsCheckBoxSearchCriteriaList) {
				OSCQueryPageSearchPanel.BasicSearchCriteria aBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(aSearchCriteriaType);
				if (aBasicSearchCriteria != null && (aBasicSearchCriteria.isVisible() || aBasicSearchCriteria.isTemporarilyVisible()) && itsTypeAndLabelMap.get(aSearchCriteriaType) != null) {
					isAnyCheckBoxListVisible = true;
					Component aCheckBoxList = itsTypeAndWidgetMap.get(aSearchCriteriaType);
					double aWidth = aTempPanelList.get(aTempPanelCount).getPreferredSize().getWidth();
					if (aCheckBoxList != null) {
						aWidth += aCheckBoxList.getPreferredSize().getWidth();
						// A list that would push the current row past the parent width minus 115
						// starts a new row. For example, with a width of 1000 the limit is 885, so
						// a 600 wide row plus a 300 wide list (900) wraps.
						if (aWidth > itsParentWidth - 115) {
							aTempPanelCount++;
							aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));
						}
						// Returns null when the type has no label. The warning below is logged and
						// the row is left without it.
						JPanel panel = addScrollPaneToCheckBoxList(aCheckBoxList,aSearchCriteriaType);
						if (panel != null) {
							aTempPanelList.get(aTempPanelCount).add(panel);
						} else {
							itsLogger.warn("Error initializing UI for Search Criteria: " + aBasicSearchCriteria.getCriteriaName());
						}
					} else {
						itsLogger.warn("Error initializing UI due to null checkbox for Search Criteria: " + aBasicSearchCriteria.getCriteriaName());
					}
				}
			}
			if (itsWorkflowStatusDimensionAndSearchCriteriaMap != null && itsWorkflowStatusDimensionAndWidgetMap != null) {
				for (OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria aExtendedBasicSearchCriteria : itsWorkflowStatusDimensionAndSearchCriteriaMap.values()) {
                    if (aExtendedBasicSearchCriteria != null && (aExtendedBasicSearchCriteria.isVisible() || aExtendedBasicSearchCriteria.isTemporarilyVisible())) {
                        isAnyCheckBoxListVisible = true;
                        Component aCheckBoxList = itsWorkflowStatusDimensionAndWidgetMap.get(aExtendedBasicSearchCriteria.getSearchCriteriaType());
						// Each status list is named from its criteria name.
						aCheckBoxList.setName("checkBoxList_" + aExtendedBasicSearchCriteria.getCriteriaName());
						if ((aTempPanelList.get(aTempPanelCount).getPreferredSize().getWidth() + aCheckBoxList.getPreferredSize().getWidth()) > itsParentWidth - 115) {
                            aTempPanelCount++;
                            aTempPanelList.add(WidgetFactory.getInstance().getJPanel(aFlowLayout));
                        }
                        aTempPanelList.get(aTempPanelCount).add(addScrollPaneToCheckBoxList(aCheckBoxList, aExtendedBasicSearchCriteria.getSearchCriteriaType()));
                    }
                }
            }
			GridBagConstraints aGridBagConstraints = new GridBagConstraints();
			aGridBagConstraints.anchor = GridBagConstraints.LINE_START;
			aGridBagConstraints.insets = new Insets(0, 1, 0, 0);

			// The rows are rebuilt on every call, so old rows must be removed before the new ones
			// are added.
			itsListBoxPanel.removeAll();
			aGridBagConstraints.gridx = 0;
			aGridBagConstraints.gridy = 0;
			for (JPanel aTempPanel : aTempPanelList) {
				itsListBoxPanel.add(aTempPanel, aGridBagConstraints);
				aGridBagConstraints.gridy++;
			}
			itsListBoxPanel.setVisible(isAnyCheckBoxListVisible);
			int aWidth = itsToChangeLayout ? aTempPanelList.get(0).getPreferredSize().width : itsParentWidth;
			// Offset added to the slide panel height: -140 when criteria and lists sit side by
			// side, -10 in ortho mode, otherwise 140.
			int anExtraHeightForLayout = itsToChangeLayout ? -140 : ( isOrthoMode() ? -10: 140);
			// Each row of lists gets 130 pixels, so 3 rows give 390. With nothing visible the
			// stored empty height is used instead.
			itsListBoxPanel.setPreferredSize(new Dimension(itsParentWidth, isAnyCheckBoxListVisible ? aTempPanelList.size() * 130 : itsEmptyListBoxPanelHeight));

			itsListBoxPanel.repaint();
			itsListBoxPanel.revalidate();

			if(isOrthoMode()) {
				// In ortho mode, when lists take height and no text field is visible, the criteria
				// panel collapses to zero size.
				if (itsStudyCriteriaParent != null && !itsToChangeLayout && itsListBoxPanel.getPreferredSize().height != 0) {
					if (itsTextFieldVisibiltyCount == 0) {
						itsStudyCriteriaPanel.setPreferredSize(new Dimension(0, 0));
					}
				}
			}
			if (itsQuickFiltersDockablePanel != null && itsPerformSearchContainerPanel != null && itsStudyCriteriaPanel != null && itsParentWidth > 0) {
				itsQuickFiltersDockablePanel.refreshSlidePanel((int) itsStudyCriteriaPanel.getPreferredSize().getHeight() + (int) itsListBoxPanel.getPreferredSize().getHeight() + anExtraHeightForLayout, itsParentWidth);
			}
		}
	}
	private JPanel addScrollPaneToCheckBoxList(Component thecheckBoxList, OSCQueryPageSearchPanel.SearchCriteriaType theSearchCriteriaType) {
		JLabel label = itsTypeAndLabelMap.get(theSearchCriteriaType);
		if (label != null) {
			JPanel aCheckBoxListPanel = WidgetFactory.getInstance().getJPanel();
			JScrollPane aScrollPane = new JScrollPane(thecheckBoxList);
			aScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			// Lists scroll vertically only, so their width stays fixed for row wrapping.
			aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// In ortho mode the empty border uses negative side insets and the title is black
			// below the top. Otherwise the title is white.
			TitledBorder aTitledBorder = new TitledBorder(isOrthoMode() ? new EmptyBorder(0, -4, 0, -5) : null);
			if (itsTypeAndLabelMap != null) {
				StringBuilder aTitleName = new StringBuilder();
				aTitleName.append(isOrthoMode() ? " " : "");
				aTitleName.append(label.getText());
				if (!StringUtils.isNullOrEmpty(aTitleName.toString())) {
					aTitledBorder.setTitle(aTitleName.toString());
					// Widen the scroll pane to 5 pixels per title character so the border title
					// fits. "Modality" (8 characters) needs 40, or 45 in ortho mode with the
					// leading space.
					if ((aScrollPane.getPreferredSize().width) < (aTitleName.length() * 5)) {
						aScrollPane.setPreferredSize(new Dimension(aTitleName.length() * 5, aScrollPane.getPreferredSize().height));
					}
				}
			}
			if (isOrthoMode()) {
				aTitledBorder.setTitlePosition(TitledBorder.BELOW_TOP);
			}
			Color aTitleColor = isOrthoMode()?Color.BLACK:Color.WHITE;
			aTitledBorder.setTitleColor(aTitleColor);
			aCheckBoxListPanel.setBorder(aTitledBorder);
			// Keeps each list box at least 200 by 120 when space is short.
			aCheckBoxListPanel.setMinimumSize(new Dimension(200,120));
			aCheckBoxListPanel.add(aScrollPane);
			return aCheckBoxListPanel;
		} else {
			itsLogger.warn("No lable found for SearchCriteriaType: " + theSearchCriteriaType.name());
			return null;
		}
	}
	/**
	 * Variant for workflow status lists, keyed by the integer dimension type and titled from the
	 * status label map.
	 */
	private JPanel addScrollPaneToCheckBoxList(Component thecheckBoxList, int theDynamicSearchCriteriaType) {
		JPanel aCheckBoxListPanel = WidgetFactory.getInstance().getJPanel();
		JScrollPane aScrollPane = new JScrollPane(thecheckBoxList);
		aScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		aScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		TitledBorder aTitledBorder = new TitledBorder(isOrthoMode() ? new EmptyBorder(0, -4, 0, -5) : null);
		if (itsWorkflowStatusDimensionAndLabelMap != null) {
			StringBuilder aTitleName = new StringBuilder();
			aTitleName.append(isOrthoMode() ? " " : "");
			aTitleName.append(itsWorkflowStatusDimensionAndLabelMap.get(theDynamicSearchCriteriaType).getText());
			if (!StringUtils.isNullOrEmpty(aTitleName.toString())) {
				aTitledBorder.setTitle(aTitleName.toString());
				if ((aScrollPane.getPreferredSize().width) < (aTitleName.length() * 5)) {
					aScrollPane.setPreferredSize(new Dimension(aTitleName.length() * 5, aScrollPane.getPreferredSize().height));
				}
			}
		}
		if (isOrthoMode()) {
			aTitledBorder.setTitlePosition(TitledBorder.BELOW_TOP);
		}
		Color aTitleColor = isOrthoMode()?Color.BLACK:Color.WHITE;
		aTitledBorder.setTitleColor(aTitleColor);
		aCheckBoxListPanel.setBorder(aTitledBorder);
		aCheckBoxListPanel.setMinimumSize(new Dimension(200,120));
		aCheckBoxListPanel.add(aScrollPane);
		return aCheckBoxListPanel;
	}

	public MouseMenuAdapter getMouseMenuAdapter() {
		return itsMouseMenuAdapter;
	}

	/**
	 * MouseMenuAdapter class responsible to show menu options.
	 */
	public class MouseMenuAdapter extends MouseAdapter {

		/**
		 * Only this class creates the adapter.
		 */
		private MouseMenuAdapter() {
		}

		/**
		 * event handler for GUI flying mouse selection
		 */
		@Override
		public void mousePressed(final MouseEvent theEvent) {
			// right click will be used to obtain a static menu
			if (SwingUtilities.isRightMouseButton(theEvent)) {
				// The menu is rebuilt on every right press before it is shown.
				itsMenuController.createMenu();
				itsMenuController.showMenu(theEvent.getComponent(), theEvent.getX(), theEvent.getY());
			}
		}
	}

	@Override
	public void notifyModlitlyListChanged() {
		notifyResizableListener(0);
		if(isOrthoMode()) {
			changeLayout();
		}
	}

	public void changeLayout() {
		// The panel stays hidden while it is rebuilt and is shown again at the end.
		itsAllStudyCriteriaPanel.setVisible(false);
		itsListBoxParentPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		itsStudyCriteriaParent.setBorder(new EmptyBorder(0, 0, 0, 0));
		itsAllStudyCriteriaPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		itsFreeTextSearchCriteriaEditButton.setVisible(false);
		itsListSearchCriteriaEditButton.setVisible(false);

		setTextFieldVisibiltyCount();
		setListOfCheckBoxedWidth();
		// The assignment inside the condition records the side-by-side decision in
		// itsToChangeLayout, which notifyResizableListener later reads for its height offset. Side
		// by side needs ortho mode, a width of at least 1100, some text field visible, and list
		// boxes between 1 and 460 wide.
		if (itsToChangeLayout = (isOrthoMode() && itsParentWidth >= 1100) && (itsTextFieldVisibiltyCount != 0 && itsListBoxesVisibilityWidth <= 460 && itsListBoxesVisibilityWidth != 0)) {
			itsTextFieldsColumns = 6;
			// Adding the same panels again moves them between WEST and NORTH. Swing removes a
			// component from its old position before adding it.
			itsAllStudyCriteriaPanel.add(itsStudyCriteriaParent, BorderLayout.WEST);
			itsAllStudyCriteriaPanel.add(itsListBoxParentPanel, BorderLayout.CENTER);
		} else {
			// When the lists are narrow, text fields get 6 columns from a width of 900. Otherwise
			// they get 8 columns above 1000. Below those widths they get 4.
			if ((itsListBoxesVisibilityWidth <= 460 && itsListBoxesVisibilityWidth != 0)) {
				itsTextFieldsColumns = (itsParentWidth >= 900 ? 6 : 4);
			} else {
				itsTextFieldsColumns = (itsParentWidth > 1000 ? 8 : 4);
			}
			itsAllStudyCriteriaPanel.add(itsStudyCriteriaParent, BorderLayout.NORTH);
			itsAllStudyCriteriaPanel.add(itsListBoxParentPanel, BorderLayout.CENTER);
		}

		buildSearchCriteriaPanelBasedOnVisibility();
		// With no text field and no list visible, the reset, search and save buttons are hidden.
		if (itsTextFieldVisibiltyCount == 0 && itsListBoxesVisibilityWidth == 0) {
			itsResetButton.setVisible(false);
			itsSearchButton.setVisible(false);
			itsSaveButton.setVisible(false);
		} else {
			itsResetButton.setVisible(true);
			itsSearchButton.setVisible(true);
			itsSaveButton.setVisible(true);
		}

		itsAllStudyCriteriaPanel.setVisible(true);

		itsAllStudyCriteriaPanel.repaint();
		itsAllStudyCriteriaPanel.revalidate();
	}

	public static boolean removeColumnEdits(int theWorklistId, WorklistLauncher theWorklistLauncher){
		try {
			PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
			WorklistPreferences aWorklistPreferences = aPreferenceManager.getWorklistPreferences();
			if(aWorklistPreferences != null) {
				Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = aWorklistPreferences.getWorklistPreference();
				if(aWorklistPreference != null){
					for( WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue: aWorklistPreference) {
						if( aWorklistPreferenceValue.getWorklistId() == theWorklistId){
							// Stop after the first match. Removing from the Vector while the
							// for-each continues would throw ConcurrentModificationException on
							// the next step.
							aWorklistPreference.remove(aWorklistPreferenceValue);
							break;
						}
					}
				}
				// The preferences are written back even if no item matched.
				aPreferenceManager.setPreference("worklistPreferences", aWorklistPreferences.toString());
				if(theWorklistLauncher!=null) {
					// The launcher reloads only for a real worklist id. -1 is the id of the search
					// preference item.
					if(theWorklistId != -1) {
						theWorklistLauncher.reLoadWorklists(theWorklistId);
					}
				}
			}
		}catch(Throwable anException){
			itsLogger.error("Exception while reseting the Worklist/Teaching Worklist Columns" + anException);
			return false;
		}
		return true;
	}

	/**
	 * Save, search and the save-as-defaults item are always enabled or disabled together.
	 */
	public void updateWidgetStateForColumnEdit(boolean theWidgetState) {
		itsSaveButton.setEnabled(theWidgetState);
		itsSearchButton.setEnabled(theWidgetState);
		itsSaveAsSystemColumnDefaultsMenuItem.setEnabled(theWidgetState);
	}

	private void resetColumns() {
		// first try to load user preferences
		List<DisplayColumn> theDisplayColumns = customSearchPreferences(true);

		// if null, try system preferences
		if (theDisplayColumns == null) {
			theDisplayColumns = customSearchPreferences(false);
		}

		if (theDisplayColumns != null) {
			itsDisplayColumns = theDisplayColumns.toArray(new DisplayColumn[theDisplayColumns.size()]);
		}
		else {
			// The array holds the same DisplayColumn objects as the static default list. A sort
			// index set below therefore also shows in those defaults.
			itsDisplayColumns = itsDisplayDefaultColumns.toArray(new DisplayColumn[itsDisplayDefaultColumns.size()]);
		}

		//Default Sort indexes on checking whether atleast one column is having the sort index
		boolean isDefaultSortColumnIndexAvailable = false;
		for (DisplayColumn aDisplayColumn : itsDisplayColumns) {
			if (!StringUtils.isNullOrEmpty(aDisplayColumn.getSortIndex())) {
				isDefaultSortColumnIndexAvailable = true;
				break;
			}
		}
		// When no column carries a sort index, the configured default column gets index "1" and
		// the default direction.
		if (!isDefaultSortColumnIndexAvailable) {
			for (DisplayColumn aDisplayColumn : itsDisplayColumns) {
				if (aDisplayColumn.getName().equals(itsDefaultSortColumnForQueryWorkList)) {
					aDisplayColumn.setSortIndex("1");
					aDisplayColumn.setAscending(itsDefaultSortAscending);
				}
			}
		}
	}

	private List<DisplayColumn> customSearchPreferences(boolean isUserPrefernce) {

		List<DisplayColumn> aDisplayColumns = null;
		WorklistPreferences aWorklistPreferences = null;

		// get worklist preferences for user or system
		if (isUserPrefernce) {
			aWorklistPreferences = PreferenceManager.getInstance().getWorklistPreferences();
		}
		else {
			aWorklistPreferences = PreferenceManager.getInstance().getCustomSearchPreferences();
		}

		// if preferences not null, process columns for search
		if (aWorklistPreferences != null) {
			Vector<WorklistPreferences.WorklistPreferenceItem> aWorklistPreference = aWorklistPreferences.getWorklistPreference();
			if (aWorklistPreference != null) {
				for (WorklistPreferences.WorklistPreferenceItem aWorklistPreferenceValue : aWorklistPreference) {
					// Only the first item with worklist id -1 is used. The result is null if there
					// is none, and an empty list if it has no column headers.
					if (aWorklistPreferenceValue.getWorklistId() == -1) {
						aDisplayColumns = new ArrayList<>();
						Vector<String> aColumnHeaderName = aWorklistPreferenceValue.getColumnHeaderNames();
						Vector<String> aColumnHeaderWidth = aWorklistPreferenceValue.getColumnHeaderWidth();
						// GetSort indexs
						String sortColumn = aWorklistPreferenceValue.getSortColumn(); //email@1,name@2
						String sortType = aWorklistPreferenceValue.getSortType(); //ascending,descending

						String[] sortColumns = null;
						String[] sortTypes = null;
						if (sortColumn.contains(",")) {
							// Check multiple columns
							sortColumns = sortColumn.split(","); //email@1 name@2
							sortTypes = sortType.split(",");
						}

						if (aColumnHeaderName != null) {
							if (aColumnHeaderName.size() > 0) {
								List<String> aWorklistNames = new ArrayList<>();
								for (int i = 0; i < aColumnHeaderName.size(); i++) {
									DisplayColumn col = new DisplayColumn();
									col.setName(aColumnHeaderName.elementAt(i));

									if (sortColumns != null && sortColumns.length>i && sortTypes != null) {
										String sortCol = sortColumns[i]; //email@1
										if (!StringUtils.isNullOrEmpty(sortCol)) {
											String[] nameAndSortIndex = sortCol.split("@");
											// Check whether column is part of Sorting columns
											if (nameAndSortIndex.length > 1) {
												// A sort entry applies only when its name matches
												// the header at the same position.
												if (col.getName().equals(nameAndSortIndex[0])) {
													col.setSortIndex(nameAndSortIndex[1]);
													col.setAscending("ascending".equalsIgnoreCase(sortTypes[i]));
												}
											}
										}
									}
									if (aColumnHeaderWidth != null && (i < aColumnHeaderWidth.size())) {
										// A non-numeric width throws NumberFormatException out of
										// this method.
										col.setWidth(Integer.parseInt(aColumnHeaderWidth.elementAt(i)));
									}
									aDisplayColumns.add(col);
								}
							}
						}
						break;
					}
				}
			}
		}

		return aDisplayColumns;
	}
}
