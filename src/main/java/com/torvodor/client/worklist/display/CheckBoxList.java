package com.torvodor.client.worklist.display;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.ui.CheckBoxWithID;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * {@link JList} having {@link JCheckBox} as its list items. User can perform
 * multi-selection.
 */
public class CheckBoxList extends JList {

	public static final String ANY_LIST = "Any";
	public static final String NONE_LIST = "None";
	public static final int DEFAULT_NUMBER_OF_ITEMS = 6;
	
	private static final long serialVersionUID = 5213630444175632100L;
	protected CheckBoxListModel itsListModel;
	/**
	 * One renderer is shared by every instance. It holds no per-list state, so sharing is
	 * possible.
	 */
	private static CheckBoxListCellRenderer itsListCellRenderer = new CheckBoxListCellRenderer();
	private boolean itsEnabledFlag = true;
	private boolean itsSelectionIsLocked = false;
	private boolean isCheckBoxFunctionIsRadioButton;
	private int itsDefaultSelectionIndex;
	
	/**
	 * Constructor
	 */
	public CheckBoxList(final List<String> theListValues, boolean isVerticalWrap) {
		// The defaults make "Any" both the top item and the preselected item, with no special
		// items, checkbox behaviour, sorted values and no separator.
		this(theListValues,isVerticalWrap, DEFAULT_NUMBER_OF_ITEMS,ANY_LIST, null,false,true,null,false);
	}
	
	public CheckBoxList(final List<String> theListValues, final List<String> theSelectedListValues, 
							boolean isVerticalWrap, int theDefaultNumberOfItems) {
		this(theListValues,isVerticalWrap,theDefaultNumberOfItems,ANY_LIST, null,false,true,theSelectedListValues,false);
	}
	
	/**
	 * Constructor
	 */
	public CheckBoxList(final List<String> theListValues, boolean isVerticalWrap,
						int theDefaultSize,
						String theDefaultSearchItem,
						String theSpecialSearchItem,
						boolean isCheckBoxFunctionIsRadioButton,
						boolean isAutoSortItemsInList,
						List<String> theSelectedListValues,
						boolean isAddJSeparator) {
		
		// The default search item serves as both the top item and the initially selected item.
		this(theListValues,isVerticalWrap,theDefaultSize,theDefaultSearchItem,theDefaultSearchItem,theSpecialSearchItem,isCheckBoxFunctionIsRadioButton,isAutoSortItemsInList,theSelectedListValues,isAddJSeparator);
	}

	/**
	 * Constructor.
	 * 
	 * @param theListValues
	 *            list values, either strings or {@link WorkflowStatus} objects
	 * @param theIsWrapInMultipleRows
	 *            whether the list wraps its items vertically
	 * @param theVisibleRowCount
	 *            default no of entries to be shown
	 * @param theDefaultTopItem
	 *            the item placed at the top of the list.
	 * @param theDefaultSelectItem
	 *            the item that is selected by default by the list.
	 * @param theSpecialSearchItem
	 *            the comma separated items that are added below the top item.
	 * @param isInputArrayOfString
	 *            whether the check boxes behave like radio buttons.
	 * @param isAutoSortItemsInList
	 *            whether the list values are sorted.
	 * @param theSelectedListValues
	 *            the values that are initially selected.
	 * @param isAddJSeparator
	 *            whether a separator is added after the special items.
	 */
	public CheckBoxList(
			final List theListValues,
			boolean theIsWrapInMultipleRows,
			int theVisibleRowCount,
			String theDefaultTopItem,
			String theDefaultSelectItem,
			String theSpecialSearchItem,
			boolean isInputArrayOfString,
			boolean isAutoSortItemsInList,
			List<String> theSelectedListValues,
			boolean isAddJSeparator) {
		
		// Preselected values that don't include "Any" build the edit layout. A null list, or one
		// containing "Any", builds the normal search layout.
		if(theSelectedListValues != null && !theSelectedListValues.contains(ANY_LIST)) {
			initializeEditUserInterfaceCheckBox(theListValues,theSelectedListValues,theDefaultTopItem);
		} else {
			initializeListData(theListValues, theDefaultTopItem,theDefaultSelectItem, theSpecialSearchItem,isAutoSortItemsInList,isAddJSeparator);
		}
		// The JList selection only tracks the row just clicked. The checked state of each
		// JCheckBox is the real multi-selection.
		setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		setCellRenderer(itsListCellRenderer);
		addMouseListener(new CheckBoxListMouseListener());
		setVisibleRowCount(theVisibleRowCount);
		if (theIsWrapInMultipleRows) {
			setLayoutOrientation(JList.VERTICAL_WRAP);
		}
		setAutoscrolls(true);
		// Radio mode is stored here and read only by the mouse listener.
		isCheckBoxFunctionIsRadioButton = isInputArrayOfString;
	}

	private void initializeEditUserInterfaceCheckBox(List theListValues, final List<String> theSelectedListValues,String theDefaultSearchItem){
		itsListModel = new CheckBoxListModel();
		List aCloneList = new Vector(theListValues);
		// The first element's type decides how every element is cast, and an empty list
		// builds only the top item. Strings sort case-sensitively here but case-insensitively in
		// initializeListData.
		if(!aCloneList.isEmpty() && aCloneList.get(0) instanceof String) {
			Collections.sort(aCloneList);
			for (Object aCheckBoxValue : aCloneList) {
				final String checkBoxValue = (String) aCheckBoxValue;
				final JCheckBox aJCheckBox = new JCheckBox(checkBoxValue);
				if (theSelectedListValues.contains(checkBoxValue)) {
					aJCheckBox.setSelected(true);
				}
				itsListModel.addElement(aJCheckBox);
			}
			// The top item is inserted at index 0 after sorting, because the mouse listener and
			// getSelectedItems treat index 0 as the "any" entry. It starts unchecked.
			itsListModel.add(0, new JCheckBox(theDefaultSearchItem));
		} else {
			Collections.sort(aCloneList,new WorkflowStatus().statusNameSorter);
			for (Object aCheckBoxValue : aCloneList) {
				final WorkflowStatus checkBoxValue = (WorkflowStatus) aCheckBoxValue;
				final JCheckBox aJCheckBox = new CheckBoxWithID(checkBoxValue.aWorkFlowStatusID,checkBoxValue.getWorkFlowDisplayName());
				// Workflow statuses are matched against the preselected values by display name,
				// not by id.
				if (theSelectedListValues.contains(checkBoxValue.getWorkFlowDisplayName())) {
					aJCheckBox.setSelected(true);
				}
				itsListModel.addElement(aJCheckBox);
			}
			itsListModel.add(0, new CheckBoxWithID(theDefaultSearchItem));
		}
	
		repaint();
		setModel(itsListModel);
	}
	
	public enum PreferenceState {
		REALTIMESTUDYLIST, QUERYSEARCH, EDITUSERINTERFACE
	}
		private void initializeListData(List theListValues, String theDefaultTopItem, String theDefaultSelectItem, String theSpecialSearchItem, boolean isAutoSortItemsInList, boolean isAddJSeparator) {
		itsListModel = new CheckBoxListModel();
		// This stays true for a null or empty list, so the top and special items are then built as
		// CheckBoxWithID.
		boolean isCheckBoxWithId = true; 
		if (theListValues != null && !theListValues.isEmpty()) {
			// Populate the list model.
			final List aCloneList = new Vector(theListValues);
			if(aCloneList.get(0) instanceof String) {
				isCheckBoxWithId = false; 
				if(isAutoSortItemsInList) {
					Collections.sort(aCloneList,String.CASE_INSENSITIVE_ORDER);
				}
				for (Object aCheckBoxValue : aCloneList) {
					itsListModel.addElement(new JCheckBox((String) aCheckBoxValue));
				}
			} else {
				if(isAutoSortItemsInList) {
					Collections.sort(aCloneList,new WorkflowStatus().statusNameSorter);
				}
				for (Object aCheckBoxValue : aCloneList) {
					final WorkflowStatus status = (WorkflowStatus) aCheckBoxValue;
					itsListModel.addElement(new CheckBoxWithID(status.getWorkFlowStatusID(),status.getWorkFlowDisplayName()));
				}
			}
		}
		
		// The top and special items are inserted after sorting so that they stay above the sorted
		// values.
		updateListModel(theDefaultTopItem,theSpecialSearchItem,isAddJSeparator,isCheckBoxWithId);
		
		setModel(itsListModel);
		
		final JCheckBox selectDefaultCheckBox = itsListModel.getElement(theDefaultSelectItem);
		// If the default item isn't found, index 0 is used. reset() returns to this index.
		itsDefaultSelectionIndex = (null != selectDefaultCheckBox) ? itsListModel.indexOf(selectDefaultCheckBox) : 0;
		// Set the selected item.
		itsListModel.selectElement(itsDefaultSelectionIndex, true);
	}


	/**
	 * Gets all selected items.
	 * 
	 * @return the selected items
	 */
	 public List<String> getSelectedItemsAsList() {
	 // Unlike getSelectedItems, this returns every checked item, including index 0 alongside the
	 // others.
	 List<String> anItems = new ArrayList<String>();
	 if (itsListModel != null) {
	 for (int index = 0; index < itsListModel.getSize(); index++) {
	 Object aListItem = itsListModel.getElementAt(index);
	 if (aListItem instanceof JCheckBox) {
		final JCheckBox aCheckBox = (JCheckBox) itsListModel.getElementAt(index);
	 if (aCheckBox != null && aCheckBox.isSelected()) {
	 anItems.add(aCheckBox.getText());
	 }
	 }
	 }
	 }
	 return anItems;
	 }	
	/**
	 * Gets all selected items.
	 * 
	 * @return the selected items
	 */
	public String getSelectedItems(String seperator) {
		if (seperator == null) {
			return null;
		}
		StringBuilder stringBuilder=new StringBuilder(); 
		if (itsListModel != null) {
			for (int aCount = 0; aCount < itsListModel.getSize(); aCount++) {
				Object aListItem = itsListModel.getElementAt(aCount);
				if (aListItem instanceof JCheckBox) {
					final JCheckBox aCheckBox = (JCheckBox)aListItem;
					if (aCheckBox.isSelected()) {
						// If any is selected, none other is allowed.
						if(aCount == 0) {
							stringBuilder.append(aCheckBox.getText());
							break;
						} else {
							if(stringBuilder.length()>0) {
								stringBuilder.append(seperator);
							}
							stringBuilder.append(aCheckBox.getText());
						}
					}
				}
			}
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Gets all selected items with comma seperator.
	 * @return
	 */
	public String getSelectedItems() {
		return getSelectedItems(",");
	}
	
	/**
	 * refreshItemsInList
	 * @param theListOfItems
	 */
	public void refreshItemsInList(List<String> theListOfItems) {
		// Items are matched by text, checking those listed and unchecking the rest. Separators are
		// skipped, and nothing changes while the selection is locked.
		if(theListOfItems != null && !itsSelectionIsLocked) {
			for (int aIndex = 0 ; aIndex < itsListModel.size(); aIndex++) {
				final Object aListItem = itsListModel.getElementAt(aIndex);
				if (aListItem instanceof JCheckBox) {
					final JCheckBox anItem = (JCheckBox) aListItem;
					if(theListOfItems.contains(anItem.getText())) {
						itsListModel.selectElement(aIndex, true);
					} else {
						itsListModel.selectElement(aIndex, false);
					}
				}
			}
		}
	}

	public void reset()
	{
		setSelectedListModelIndex(itsDefaultSelectionIndex);
	}
	
	/**
	 * set Selected ListIndex 
	 * @param theIndex
	 */
	public void setSelectedListModelIndex(int theIndex) {
		if(itsListModel != null && !itsSelectionIsLocked) {
			// Everything is cleared first, so exactly one item ends up checked. The call is
			// ignored while the selection is locked.
			itsListModel.selectAllElements(false);
			itsListModel.selectElement(theIndex, true);
			repaint();
		}
	}
	
	/**
	 * set Selected ListIndices 
	 * @param indexList
	 */
	public void setSelectedListModelIndices(List<Integer> indexList) {
		if(itsListModel != null && !itsSelectionIsLocked) {
			itsListModel.selectAllElements(false);
			for (Integer index : indexList) {
				itsListModel.selectElement(index, true);
			}
			repaint();			
		}
	}
	
	// There are two rules for this event. If any is selected, then no other
	// items can be selected. If regular item is selected, then any is removed
	// and only those are shown.
	private class CheckBoxListMouseListener implements MouseListener {

		/**
		 * Constructor CheckBoxListMouseListener.
		 */
		CheckBoxListMouseListener() {
			super();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(MouseEvent theEvent) {
			if (!itsEnabledFlag || itsSelectionIsLocked)
				return;
			if (theEvent.getButton() == MouseEvent.BUTTON1) {
				if (itsListModel != null) {
					Object aSelectedValue =
						itsListModel
								.getElementAt(getSelectedIndex());
					if (aSelectedValue instanceof JCheckBox) {
						final JCheckBox aSelectedItem = (JCheckBox) aSelectedValue;
						boolean isIncludeOrderSelected = aSelectedItem.getText().equalsIgnoreCase("Include Orders") ? true:false;
						boolean isIncludeStudiesSelected = aSelectedItem.getText().equalsIgnoreCase("Include Studies") ? true:false;
						// Clicking index 0, or any item in radio mode, checks only that item and
						// unchecks every other one.
						if (getSelectedIndex() == 0 || isCheckBoxFunctionIsRadioButton) {
							setDefaultSelection(aSelectedItem);
						} else {
							// A regular item toggles. Index 0 is then checked only if no other
							// item is checked, and the two include items are always cleared.
							if((false == isIncludeOrderSelected) && (false == isIncludeStudiesSelected)) {
								if (getSelectedIndex() > 0) {
									JCheckBox anItem =(JCheckBox) itsListModel.getElementAt(getSelectedIndex());
									if (anItem != null) {
										anItem.setSelected(!anItem.isSelected());
										boolean isSelectAny = true;
										// Counting starts at 1 so that the top item itself doesn't
										// count as a regular selection.
										for (int aCount = 1; aCount < getModel().getSize(); aCount++) {
											Object aCheckBoxItem = itsListModel.getElementAt(aCount);
											if (aCheckBoxItem instanceof JCheckBox) {
												anItem = (JCheckBox) aCheckBoxItem;
												if (anItem.isSelected()) {
													isSelectAny = false;
												}
											}
										}
										anItem = (JCheckBox) itsListModel.getElementAt(0);
										JCheckBox anIncludeOrderCheckbox = itsListModel.getElement("Include Orders");
										JCheckBox anIncludeStudiesCheckbox = itsListModel.getElement("Include Studies");
										if (anItem != null) {
											anItem.setSelected(isSelectAny);
											if(anIncludeOrderCheckbox != null) {
												anIncludeOrderCheckbox.setSelected(false);
											}
											if(anIncludeStudiesCheckbox != null) {
												anIncludeStudiesCheckbox.setSelected(false);
											}
										}
									}
									repaint();
								}
							} else {
								JCheckBox anItem = null;
								int aSize = getModel().getSize();
								// An include item toggles and every other item except the two
								// include items is unchecked, index 0 included.
								aSelectedItem.setSelected(!aSelectedItem.isSelected());

								for (int aCount = 0; aCount < aSize; aCount++) {
									Object aCheckBoxItem = itsListModel.getElementAt(aCount);
									if (aCheckBoxItem instanceof JCheckBox) {
										anItem = (JCheckBox) aCheckBoxItem;
										if(!Objects.equals(anItem,aSelectedItem))
										{
											if (!anItem.getText().equalsIgnoreCase("Include Orders") && !anItem.getText().equalsIgnoreCase("Include Studies")) {
												anItem.setSelected(false);
											}
										}
									}
								}
								//Checking When no other checkbox is selected except "Include Orders or Include Studies"
								if (aSelectedItem.getText().equalsIgnoreCase("Include Orders") || aSelectedItem.getText().equalsIgnoreCase("Include Studies")) {
									if(!aSelectedItem.isSelected()){
										boolean isSelectAny = true;
										if (isIncludeOrderSelected) {
											final JCheckBox anIncludeStudiesCheckbox = itsListModel.getElement("Include Studies");
											if (anIncludeStudiesCheckbox != null && anIncludeStudiesCheckbox.isSelected()) {
												isSelectAny = false;
											}
										} else if (isIncludeStudiesSelected) {
											final JCheckBox anIncludeOrderCheckbox = itsListModel.getElement("Include Orders");
											if (anIncludeOrderCheckbox != null && anIncludeOrderCheckbox.isSelected()) {
												isSelectAny = false;
											}
										}
										// When an include item is unchecked and the other include
										// item is not checked either, the selection falls back to
										// the top item.
										if (isSelectAny) {
											JCheckBox anDefaultItem = (JCheckBox) itsListModel.getElementAt(0);
											setDefaultSelection(anDefaultItem);
										}
									}
								}
								//End of checking Include Orders/Include Studies

								repaint();
							}
						}
					}
				}
			}
		}
		
		private void setDefaultSelection(final JCheckBox theSelectedItem) {
			JCheckBox anItem = null;
			final int aSize = getModel().getSize();
			if ( theSelectedItem != null ) {
				theSelectedItem.setSelected(true);
			}
			
			
			for (int aCount = 0; aCount < aSize; aCount++) {
				Object aCheckBoxItem = itsListModel.getElementAt(aCount);
				if (aCheckBoxItem instanceof JCheckBox) {
					anItem = (JCheckBox) aCheckBoxItem;
					if(!Objects.equals(anItem,theSelectedItem)) {
						anItem.setSelected(false);
					}
				}
			}

			repaint();
			
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(MouseEvent theE) {
			// Method is not implemented. 
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
		 */
		public void mouseEntered(MouseEvent theE) {
			// Method is not implemented. 
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
		 */
		public void mouseExited(MouseEvent theE) {
			// Method is not implemented. 
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent theE) {
			// Method is not implemented. 
		}
	}

	/**
	 * Class to render JCheckbox component.
	 * 
	 */
	private static class CheckBoxListCellRenderer implements ListCellRenderer 
	{
		/**
		 * Get render component.
		 * 
		 * @param theList the render list
		 * @param theValue the value selected 
		 * @param theIndex the index selected
		 * @param theIsSelected flag is set if the index is selected
		 * @param theCellHasFocus flag is set if cell has focus
		 * 
		 * @return the component
		 */
		public Component getListCellRendererComponent(JList theList, 
				Object theValue, int theIndex, boolean theIsSelected,
				boolean theCellHasFocus) {
			if(theValue instanceof JCheckBox) {
			JCheckBox aCheckBoxComponent = (JCheckBox) theValue;
			int aLength = aCheckBoxComponent.getText().length();
			// Text shorter than 5 characters gets a 68 px cell and longer text gets 150 px, both
			// 15 px high. For example, "Any" is 3 characters and gets 68 px.
			if(aLength < 5) {
				aCheckBoxComponent.setPreferredSize(new Dimension(68, 15));
			} else {
				aCheckBoxComponent.setPreferredSize(new Dimension(150, 15));
			}
				return aCheckBoxComponent;
			} else if(theValue instanceof JSeparator) {
				JSeparator aCheckBoxComponent = (JSeparator) theValue;
				return aCheckBoxComponent;
			}
			// Values that are neither check boxes nor separators render as a placeholder check
			// box.
			return new JCheckBox("Default");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	public void setEnabled(boolean theFlag) {
		if (itsListModel != null) {
			final Enumeration<?> anElementList = itsListModel.elements();
			while (anElementList != null && anElementList.hasMoreElements()) {
				// Every element is cast to JComponent, so the model must hold only components. The
				// list itself is not disabled; mousePressed ignores clicks through itsEnabledFlag.
				final JComponent anElement =(JComponent) anElementList.nextElement();
				anElement.setEnabled(theFlag);
			}
		}
		itsEnabledFlag = theFlag;
	}
	
	/**
	 * Locks the selection from the current state to either true or false.
	 * 
	 * @param theFlag
	 *            true or false based on which the search user interface is
	 *            locked.
	 */
	public void lockSelection(boolean theFlag) {
		itsSelectionIsLocked = theFlag;
	}
	
	/**
	 * Update list model
	 * @param theDefaultTopItem
	 * @param theSpecialSearchItem
	 * @param isAddJSeparator
	 * @param isCheckBoxWithId
	 */
	private void updateListModel(String theDefaultTopItem, String theSpecialSearchItem, boolean isAddJSeparator, boolean isCheckBoxWithId) {
		// aCount is the next insertion slot, placing the top item, then the special items, then
		// the separator. For example, "Any" with "Include Orders,Include Studies" gives [Any,
		// Include Orders, Include Studies, separator, values...].
		int aCount = 0;
		if (!StringUtils.isNullOrEmpty(theDefaultTopItem)) {
			if(!isCheckBoxWithId) {
				itsListModel.add(0, new JCheckBox(theDefaultTopItem));
			} else {
				itsListModel.add(0, new CheckBoxWithID(theDefaultTopItem));
			}
			aCount++;
		}
		if (!StringUtils.isNullOrEmpty(theSpecialSearchItem)) {
		final StringTokenizer aSearchItemToken =
				new StringTokenizer(theSpecialSearchItem, ",");
		while (aSearchItemToken.hasMoreTokens()) {
			if(!isCheckBoxWithId) {
				itsListModel.add(aCount, new JCheckBox(aSearchItemToken.nextToken()));
			} else {
				itsListModel.add(aCount, new CheckBoxWithID(aSearchItemToken.nextToken()));
			}
			aCount++;
		}
		// The separator sits inside the special-item block, so no separator is added when there
		// are no special items.
		if(isAddJSeparator) {
			itsListModel.add(aCount, new JSeparator());
		}
	}
	}
}
