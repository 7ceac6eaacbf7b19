package com.torvodor.client.worklist.display;
import com.torvodor.lang.MutableInteger;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.synth.osc.ui.DateRangeChangedEvent;
import com.torvodor.viewer.synth.osc.ui.DateRangeFocusListener;
import com.torvodor.viewer.synth.osc.ui.DateRangeItemChangeListener;
import com.torvodor.viewer.synth.osc.ui.DateRangeQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.BasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRangeType;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.SearchCriteriaType;
import com.torvodor.viewer.synth.ui.CustomArrowButton;
import com.torvodor.viewer.synth.ui.TabbedButton;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.common.DynamicSplitPane;
import com.torvodor.viewer.ui.UIUtilities;
import com.zennerel.worklist.definition.WorklistDefinition;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

@SuppressWarnings("serial")
public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener, TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener
{
	private DynamicSplitPane itsSplitPane;

	private Map<SearchCriteriaType, BasicSearchCriteria> 								itsTypeAndSearchCriteriaMap;
	private Map<Integer, ExtendedBasicSearchCriteria> 									itsWorkflowStatusDimensionAndSearchCriteriaMap;
	private HashMap<SearchCriteriaType, Component> 										itsTypeAndWidgetMap;
	private Map<Integer, Component> 													itsWorkflowStatusDimensionAndWidgetMap;
	private HashMap<SearchCriteriaType, JLabel> 										itsTypeAndLabelMap;
	private Vector<BasicSearchCriteria> 												itsFreeTextSearchCriteria;

	private RtslActionListener 															itsRtslActionListener;
	private WorklistLauncher 															itsWorklistLauncher;

	private JPanel 																		itsStudyCriteriaPanel;

	private DateRangeQueryPanel 														itsPatientStudyDatePanel;

	private JButton itsResetButton;
	private JButton itsSearchButton;
	private JButton itsSaveButton;

	private WorklistTree			itsWorkListJtree;
	private CustomArrowButton		itsRealTimeStudyListButton;

	private FlyoutDockablePanel itsQuickFiltersDockablePanel;
	private FlyoutDockablePanel itsSavedWorklistDockablePanel;

	private int		itsTextFieldVisibiltyCount;
	private int		itsListBoxesVisibilityWidth;
	private int 	itsWorklistID;

	/**
	 * Place a single item on the criteria panel.
	 */
	private void placeSearchCriteriaWidget(GridBagConstraints c, MutableInteger aGridX, MutableInteger aGridY, int aNumColumns,
			SearchCriteriaType scType)
	{
		BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get(scType);
		// Types with no criterion, or ones that are neither visible nor temporarily visible, are
		// skipped without using any cells.
		if (aTmpSC != null && (aTmpSC.isVisible() || aTmpSC.isTemporarilyVisible()))
		{
			c.gridx = aGridX.intValue();
			c.gridy = aGridY.intValue();
			c.insets.set(0, 0, 5, 5);
			JLabel label = itsTypeAndLabelMap.get(scType);
			itsStudyCriteriaPanel.add(label, c);
			// The first increment moves past the label cell and sets the input's column. The
			// second reserves that column, so the next criterion starts two cells over.
			aGridX.setValue(c.gridx+1);
			c.gridx = aGridX.intValue();
			aGridX.setValue(c.gridx+1);
			c.gridy = aGridY.intValue();
			// The date-of-birth input gets a negative left inset, so it sits 4 px into the space
			// before it; every other input is padded 5 px from its label.
			if (scType.equals(OSCQueryPageSearchPanel.SearchCriteriaType.DATEOFBIRTH))
			{
				c.insets.set(0, -4, 5, 0);
			}
			else
			{
				c.insets.set(0, 5, 7, 0);
			}
			Component inputComp = itsTypeAndWidgetMap.get(scType);
			// A criterion with no input widget still gets its label and still uses both cells.
			if (inputComp != null)
			{
				itsStudyCriteriaPanel.add(inputComp, c);
			}
		}

		// aGridX counts grid cells, not criteria, and each shown criterion takes two (label plus
		// input). With aNumColumns 6, the row wraps after the third criterion when aGridX reaches
		// 6. With an odd count, such as 5, the wrap only happens at 10. The check also runs when
		// nothing was placed, so an unchanged aGridX of 0 never wraps.
		if ((aGridX.intValue() > 0) && (aGridX.intValue() % aNumColumns == 0))
		{
			aGridY.setValue(aGridY.intValue() + 1); //advance to the next line when we've reached the end of current line
			aGridX.setValue(0);
		}
	}

	private void initListeners()
	{
		itsResetButton.addActionListener(itsRtslActionListener);
		itsSearchButton.addActionListener(itsRtslActionListener);
		itsSaveButton.addActionListener(itsRtslActionListener);

		addAncestorListener(new AncestorListener()
		{
			@Override
			public void ancestorRemoved(AncestorEvent event) {}
			@Override
			public void ancestorMoved(AncestorEvent event) {}
			@Override
			public void ancestorAdded(AncestorEvent event)
			{
				// The root pane is null until the panel is in a window. Each time the panel is
				// added, Enter is re-bound to search.
				if (getRootPane()!=null)
				{
					getRootPane().setDefaultButton(itsSearchButton);
				}
			}
		});

		if (isOrthoMode())
		{
			itsPatientStudyDatePanel.addDateRangeItemListener(new DateRangeItemChangeListener()
			{
				@Override
				public void dateRangeChanged(DateRangeChangedEvent theDateChangeEvent)
				{
					OSCQueryPageSearchPanel.DateRange aSelectedObject = theDateChangeEvent.getSelectedObject();
					if (aSelectedObject != null)
					{
						// Ortho mode compares the range type here. The listener added below
						// compares names, ignoring case, and both run in ortho mode.
						if (aSelectedObject.getType() == DateRangeType.CUSTOM)
						{
							buildSearchCriteriaPanelBasedOnVisibility();
						}
					}
				}
			});
			// Adds focus listener on the Date field of the Study search criteria area
			itsPatientStudyDatePanel.addDateRangeFocusListener(new DateRangeFocusListener()
			{
				@Override
				public void dateRangeFocusGained(boolean isFocused)
				{
					// the date field gained focus, so notify the torvodor browser focus listeners
					if (isFocused == true)
					{
						// Only reached when isFocused is true, so this always passes false.
						notifyTorvodorBrowserFocusListener(!isFocused);
					}
				}
			});
		}

		itsPatientStudyDatePanel.addDateRangeItemListener(new DateRangeItemChangeListener()
		{

			@Override
			public void dateRangeChanged(DateRangeChangedEvent theDateChangeEvent)
			{
				OSCQueryPageSearchPanel.DateRange aSelectedObject = theDateChangeEvent.getSelectedObject();
				if (aSelectedObject != null)
				{
					// Choosing the CUSTOM range passes false and a date format hint; any other
					// range passes true with an empty message.
					if (StringUtils.equalsIgnoreCase(aSelectedObject.getName(), OSCQueryPageSearchPanel.DateRangeType.CUSTOM.toString()))
					{
						notifyPerformSearchPanel(false, "Please enter dates in the format " + UIUtilities.DATE_FORMAT);
					}
					else
					{
						notifyPerformSearchPanel(true, "");
					}
				}
			}
		});
	}

	/**
	 * Handle component events.
	 */
	private class RtslComponentListener extends ComponentAdapter
	{
		@Override
		public void componentResized(ComponentEvent theEvent)
		{
			Object aSource = theEvent.getSource();
			if (aSource instanceof RealTimeStudyListPanel)
			{
				if (itsSplitPane != null)
				{
					itsSplitPane.setTopComponentHeight(itsQuickFiltersDockablePanel.getHeight());

					// Keeps the divider within the quick filters panel height after a resize.
					if (itsSplitPane.getDividerLocation() > itsQuickFiltersDockablePanel.getHeight())
					{
						itsSplitPane.setDividerLocation(itsQuickFiltersDockablePanel.getHeight());
					}
				}
				if (isOrthoMode())
				{
					changeLayout();
				}
			}
			else if (aSource instanceof FlyoutDockablePanel && itsSplitPane != null && itsQuickFiltersDockablePanel.isPanelDocked())
			{
				if (itsSplitPane.getDividerLocation() > itsQuickFiltersDockablePanel.getHeight())
				{
					itsSplitPane.setDividerLocation(itsQuickFiltersDockablePanel.getHeight());
				}
				else
				{
					if (isOrthoMode())
					{
						// This branch is reached only when the divider is at or above the panel
						// height. In ortho mode it caps the divider at 256, so a height of 400
						// gives 256 and a height of 180 gives 180.
						int aDividerLocationHeight = (itsQuickFiltersDockablePanel.getHeight() > 256) ?
								256 : itsQuickFiltersDockablePanel.getHeight();
						itsSplitPane.setDividerLocation(aDividerLocationHeight);
					}
				}
				// The top height is updated after the divider is adjusted, for both branches.
				itsSplitPane.setTopComponentHeight(itsQuickFiltersDockablePanel.getHeight());
			}
		}
	}

	/**
	 * Handle action events for buttons.
	 */
	private class RtslActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent theEvent)
		{
			Object aSource = theEvent.getSource();
			if (aSource.equals(itsSearchButton) )
			{
				itsWorkListJtree.clearSelection();
				resetColumns();
				performSearch();
			}
			else if (aSource.equals(itsResetButton))
			{
				clearSearchFields();
				resetColumns();
				// Temporary visibility is cleared on both maps before the rebuild, so only
				// permanently visible criteria come back.
				for (BasicSearchCriteria bsc : itsTypeAndSearchCriteriaMap.values())
				{
					bsc.setIsTemporarilyVisible(false);
				}
				for (ExtendedBasicSearchCriteria ebsc : itsWorkflowStatusDimensionAndSearchCriteriaMap.values())
				{
					ebsc.setIsTemporarilyVisible(false);
				}
				buildSearchCriteriaPanelBasedOnVisibility();
				itsWorkListJtree.clearSelection();
				itsWorklistLauncher.clear();
			}
			else if (aSource.equals(itsSaveButton))
			{
				WorklistDefinition wl = itsWorkListJtree.getSelectedWorklist();
				// Only a query worklist passes its name to saveQuery; any other selection, or
				// none, passes null.
				String wlName = isQueryWorklist(wl) ? wl.getName() : null;
				int newWorklistID = saveQuery(wlName);
				// A negative ID means nothing was saved, so the tree and selection stay as they
				// were.
				if (newWorklistID > -1)
				{
					// reload the worklist only if new saved worklist is successfully created
					itsWorklistLauncher.reLoadWorklists(newWorklistID);
					selectWorklist(newWorklistID);
					// The stored ID is read back from the tree after selection rather than taken
					// from newWorklistID.
					itsWorklistID = itsWorkListJtree.getSelectedWorklistID();
				}
			}
			// performs search on entering a value in a text field
			else if (aSource instanceof AutoCompleteTextField)
			{
				itsWorkListJtree.clearSelection();
				resetColumns();
				performSearch();
			}
			else if (aSource instanceof CustomArrowButton)
			{
				// The saved worklist flyout opens against the arrow button's screen bounds, so the
				// button must be showing on screen.
				Point aPolygonButtonLocationOnScreen = itsRealTimeStudyListButton.getLocationOnScreen();
				Rectangle aRealTimeStudyListButtonRectangle = new Rectangle(aPolygonButtonLocationOnScreen.x,
						aPolygonButtonLocationOnScreen.y, itsRealTimeStudyListButton.getWidth(),
						itsRealTimeStudyListButton.getHeight());
				itsSavedWorklistDockablePanel.flyoutPanel(aRealTimeStudyListButtonRectangle);
			}
			else if (aSource instanceof TabbedButton)
			{
				TabbedButton aButton = (TabbedButton) aSource;
				// Without this privilege the pin state is left alone; only the button's focus
				// painting is refreshed.
				if (PreferenceManager.getInstance().hasPrivilege("vw.canviewquickfilters"))
				{
					// Toggle the stored pin status unless the quick filters are shown inside the patient dashboard
					if (aButton.isSaveStateinPreference())
					{
						if (itsWorklistLauncher.getImageViewerContainer().getPatientDashboard() == null || !(getParent() instanceof RealTimeStudyListMainPanel))
						{
							// An unset preference counts as pinned.
							boolean updatedStatus = !PreferenceManager.getInstance().getPreferenceAsBoolean("quickFiltersPinnedStatus", true);
							PreferenceManager.getInstance().setPreference("quickFiltersPinnedStatus", updatedStatus);
						}
					}
					reloadQuickFilterPinStatus();
				}
				((TabbedButton) aSource).setFocusPainted(!PreferenceManager.getInstance().getPreferenceAsBoolean("quickFiltersPinnedStatus", true));
			}
		}
	}

	/**
	 * Compute the total width of the visible check box lists.
	 */
	private void setListOfCheckBoxedWidth()
	{
		// Each visible list adds its preferred width plus a 5 px gap. Lists of 120 and 80 give
		// 120+5+80+5 = 210.
		itsListBoxesVisibilityWidth = 0;
		for (OSCQueryPageSearchPanel.SearchCriteriaType aSearchCriteriaType : itsCheckBoxSearchCriteriaList)
		{
			BasicSearchCriteria aBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(aSearchCriteriaType);
			if (aBasicSearchCriteria != null && (aBasicSearchCriteria.isVisible() || aBasicSearchCriteria.isTemporarilyVisible()))
			{
				Component aCheckBoxList = itsTypeAndWidgetMap.get(aSearchCriteriaType);
				// Every visible checkbox type must have a widget in the map; a missing one raises
				// NullPointerException.
				itsListBoxesVisibilityWidth = aCheckBoxList.getPreferredSize().width + itsListBoxesVisibilityWidth + 5;
			}
		}
		for (ExtendedBasicSearchCriteria anExtendedBasicSearchCriteria : itsWorkflowStatusDimensionAndSearchCriteriaMap.values())
		{
			if (anExtendedBasicSearchCriteria != null && (anExtendedBasicSearchCriteria.isVisible() || anExtendedBasicSearchCriteria.isTemporarilyVisible()))
			{
				Component aCheckBoxList = itsWorkflowStatusDimensionAndWidgetMap.get(anExtendedBasicSearchCriteria.getSearchCriteriaType());
				itsListBoxesVisibilityWidth = aCheckBoxList.getPreferredSize().width + itsListBoxesVisibilityWidth + 5;
			}
		}
	}

	/**
	 * Set the count of visible text fields.
	 */
	private void setTextFieldVisibiltyCount()
	{
		// Only permanently visible text criteria are counted; temporarily visible ones are not,
		// unlike the list width.
		itsTextFieldVisibiltyCount = 0;
		for (BasicSearchCriteria aCriteria : itsFreeTextSearchCriteria)
		{
			if (aCriteria.isVisible())
			{
				itsTextFieldVisibiltyCount++;
			}
		}
	}
}
