/*
 * Lays out a row of column headers, one ResizablePanel per name in the visible-columns list,
 * placed left to right with no gaps, and reacts to the events those headers send back. Each header
 * registers this object as its resize, drag, scroll and action listener. An action arrives through
 * notify, is stored in itsAction and is dispatched by takeAction. ADD rebuilds the row with a
 * hidden-columns combo box inserted right after the clicked header, while apply and add-column
 * pass the header left of that combo box to addNewColumn. Reordering edits the shared visible list
 * in place and rebuilds every header from it; sizes and icons are looked up per column name in the
 * supplied maps.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.util.StringUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class CustomColumnHeaderPanel extends JPanel implements ResizablePanel.PanelResizeListener,ResizablePanel.PanelDragListener, ResizablePanel.PanelScrollEventListener, ResizablePanel.PanelActionListener
{
	private static final long serialVersionUID = -4814272809645067065L;

	/**
	 * Fixed height given to every size that columnResized records; only the width comes from the
	 * resize event.
	 */
	protected final int COLUMN_HEIGHT = 30;
	protected final int NEW_COLUMN_WIDTH = 140;
	
	/**
	 * Ordered names shown as headers; reOrderColumns changes this list in place, so the list the
	 * caller passed to the constructor changes too.
	 */
	protected List itsVisibleColumnsList = new ArrayList();
	private List itsAllColumnsList = new ArrayList();
	
	/**
	 * Starts hidden; it sits in the row only while an ADD action is open, and reLoadColumns takes
	 * it out again.
	 */
	protected ColumnHeaderComboBox itsColumnHeaderComboBox;
	
	protected Map<String,Dimension> itsColumnSizeMap;
	private Map<String,Icon> itsColumnIconsMap = new HashMap<String, Icon>();
	protected Map<String,String> itsColumnAliasesName;
	
	protected static final String ACTION_COLUMN = "Actions";
	protected static final String REFFERING_PHYSICAN_COLUMN ="Referring Physician";
	protected static final String CUSTOM_TAG ="CustomTag";
	/**
	 * Last action received by notify; takeAction reads it to choose a branch.
	 */
	protected ResizablePanel.Action itsAction;

	/**
	 * Constructor for column header panel.
	 * theAllColumns: is the list of strings having all columns those can be added and removed 
	 * theVisibleColumns: is the list of strings having columns those are visible
	 */
	public CustomColumnHeaderPanel(final List theAllColumns, final List theVisibleColumns)
	{
		this(theAllColumns,theVisibleColumns,null);
	}
	
	/**
	 * The column size map holds the width and height for each column.
	 * @param theAllColumns
	 * @param theVisibleColumns
	 * @param theColumnSizeMap
	 */
	public CustomColumnHeaderPanel(final List theAllColumns, final List theVisibleColumns, final Map<String, Dimension> theColumnSizeMap)
	{
		// Passes null icon and alias maps, so initUI, addComboBoxWithColumns and reLoadColumns all
		// skip their work because the icon map is null.
		this(theAllColumns, theVisibleColumns,theColumnSizeMap,null,null);
	}
	
	/**
	 * Map of Icons for columns, headers and action to display icons on it.
	 * @param theAllColumns
	 * @param theVisibleColumns
	 * @param theColumnSizeMap
	 * @param theColumnIcons	: column names and icon associated with it
	 * @param theColumnAliasesName : aliases of column names, mapped to the displayed column name
	 */
	public CustomColumnHeaderPanel(final List theAllColumns, final List theVisibleColumns, final Map<String, Dimension> theColumnSizeMap, final Map<String, Icon> theColumnIcons, final Map<String,String> theColumnAliasesName)
	{
		super(new FlowLayout(FlowLayout.LEFT,0,0));
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		
		// The lists and maps are kept by reference, not copied.
		itsAllColumnsList = theAllColumns;
		itsVisibleColumnsList = theVisibleColumns;
		itsColumnSizeMap = theColumnSizeMap;
		itsColumnIconsMap = theColumnIcons;
		itsColumnAliasesName = theColumnAliasesName;
		// Filled from the full column list and kept hidden until an ADD action.
		itsColumnHeaderComboBox = new ColumnHeaderComboBox(itsAllColumnsList);
		itsColumnHeaderComboBox.setVisible(false);
		initUI();
	}
	
	private void initUI()
	{	
		// Headers are built only when both the visible list and the icon map exist; a null prefix
		// means no combo box is inserted.
		if(itsVisibleColumnsList != null && itsColumnIconsMap != null)
		{
			createResizablePanel(null);
		}
	}

	/**
	 * This method will be implemented by subclass.
	 * @param theNewColumnName 
	 */
	public void addNewColumn(String theNewColumnName)
	{
		
	}

	/**
	 * Empty here, like addNewColumn; takeAction calls it for DELETECOLUMN.
	 */
	public void deleteColumn(String theColumnName) 
	{
	}
	
	/**
	 * Rebuilds the whole row, inserting the combo box right after the header whose name matches
	 * thePrefixColumnName case-insensitively, then calls the size-changed hook.
	 */
	private void addComboBoxWithColumns(String thePrefixColumnName) 
	{
		if(itsVisibleColumnsList != null && itsColumnIconsMap != null)
		{
			removeAll();
			createResizablePanel(thePrefixColumnName);
			reFreshUI();
			notifyColumnHeaderPanelSizeChanged();
		}
	}
	
	
	/**
	 * Empty hook called after the combo box is inserted; subclasses may override it to react to
	 * the change.
	 */
	protected void notifyColumnHeaderPanelSizeChanged()
	{
		
	}
	
	private void addComboBox()
	{
		if(itsColumnHeaderComboBox != null)
		{
			ArrayList<String> aRemovedDisplayColumns = removeDisplayedColumns();
			// Contents are refreshed only when the combo box was hidden, so a second ADD while it
			// is open keeps the current choices.
			if(!itsColumnHeaderComboBox.isVisible())
			{
				itsColumnHeaderComboBox.refreshColumnHeaders(aRemovedDisplayColumns);
			}
			itsColumnHeaderComboBox.setVisible(true);
			// Runs inside createResizablePanel right after the matching header is added, which
			// places the combo box immediately to that header's right.
			add(itsColumnHeaderComboBox);
		}
	}
	
	
	/**
	 * Returns List of Strings of Column Names from Original Master List that are not in the Displayed List.
	 */
	public ArrayList<String> removeDisplayedColumns()
	{
		ArrayList<String> aColumnHeaders = new ArrayList<String>();
		if(itsAllColumnsList != null && itsVisibleColumnsList != null)
		{
			for(Object aString : itsAllColumnsList)
			{
				// Each master name is translated through the alias map, and the untranslated name
				// is what gets returned. For example, with alias "Pt Name" to "Patient Name" and
				// "Patient Name" visible, "Pt Name" is left out of the result.
				String aMapColumnName = isCustomTag(aString.toString());
				if(aMapColumnName != null)
				{
					if(!itsVisibleColumnsList.contains(aMapColumnName))
					{
						aColumnHeaders.add(aString.toString());
					}
				}
			}
		}
		return aColumnHeaders;
	}
	
	 /**
	  * Matches alias keys case-insensitively and passes keys containing CustomTag or Referring
	  * Physician through unchanged. The loop never breaks, so when several keys match, the last in
	  * iteration order wins, and no match returns the input. The alias map must be non-null.
	  */
	 private String isCustomTag(String theColumnName) 
	{
		 for (Map.Entry<String, String> aEntrySet : itsColumnAliasesName.entrySet())
		 {
			 // map an alias (other than custom tags and referring physician) to its column name
			 if(!aEntrySet.getKey().contains(CUSTOM_TAG) && !aEntrySet.getKey().contains(REFFERING_PHYSICAN_COLUMN))
			 {
	            	if(aEntrySet.getKey().equalsIgnoreCase(theColumnName))
		            {
		            	theColumnName = aEntrySet.getValue();
		            }
			 }
	        }
			return theColumnName;
	}
	 /**
	  * Moves the source to the destination's index, taken before removal, so moving right lands
	  * after the target and moving left lands before it. For example, in [A,B,C,D], A onto C gives
	  * [B,C,A,D] and D onto B gives [A,D,B,C]. The destination must be in the list, or indexOf's
	  * -1 makes add throw.
	  */
	 public void reOrderColumns(String theSourceColumnName, String theDestinationColumnName) 
	{
		if(itsVisibleColumnsList != null)
		{
			removeAll();
			
			int aDestinationIndex = itsVisibleColumnsList.indexOf(theDestinationColumnName);
			itsVisibleColumnsList.remove(theSourceColumnName);
			
			if(ACTION_COLUMN.equalsIgnoreCase(theDestinationColumnName))
			{
				 // Dropping onto Actions puts the source at index 1, right after the first column,
				 // wherever Actions itself sits.
				 itsVisibleColumnsList.add(1,theSourceColumnName);
			}
			else
			{
				 itsVisibleColumnsList.add(aDestinationIndex, theSourceColumnName);
			}
		
			reLoadColumns();
			// After the rebuild, shows the buttons on the moved column's header, found by
			// component name.
			setApplyButtonVisible(theSourceColumnName);
			reFreshUI();	
		}
		
	}

	/**
	 * Only records the width in the size map; no header is resized here, and a null map makes this
	 * a no-op.
	 */
	public void columnResized(String theColumnName,int theDimension) 
	{
		if(itsColumnSizeMap != null)
		{
			itsColumnSizeMap.put(theColumnName, new Dimension(theDimension,COLUMN_HEIGHT));
		}
	}
	
	/**
	 * Rebuilds the headers without a combo box; it needs the visible list, the icon map and the
	 * combo box all non-null.
	 */
	protected void reLoadColumns()
	{
		if(itsVisibleColumnsList != null && itsColumnIconsMap !=null && itsColumnHeaderComboBox != null)
		{
			removeAll();	
			createResizablePanel(null);
			itsColumnHeaderComboBox.setVisible(false);
			// removeAll already detached the combo box; the setVisible(false) above is what
			// re-arms addComboBox's refresh check.
			remove(itsColumnHeaderComboBox);
			reFreshUI();
		}
	}

	/**
	 * Builds one header per visible column in list order, with this object as all four listeners.
	 * A column missing from the size map passes null, which in Swing leaves sizing to the header
	 * itself.
	 */
	private void createResizablePanel(String theColumnName) 
	{
		for(int anIndex = 0; anIndex < itsVisibleColumnsList.size(); anIndex++)
		{
			String aColumnName = (String)itsVisibleColumnsList.get(anIndex);
			Icon anIcon = getIcon(aColumnName);
			
			ResizablePanel aResizablePanel = new ResizablePanel(aColumnName,anIcon);
			aResizablePanel.addPanelResizeListener(this);
			aResizablePanel.addPanelDragListener(this);
			aResizablePanel.addPanelScrollEventListener(this);
			aResizablePanel.addPanelActionListener(this);
			aResizablePanel.setPreferredSize(itsColumnSizeMap.get(aColumnName));
			
			add(aResizablePanel);
			if(theColumnName != null && theColumnName.equalsIgnoreCase(aColumnName))
			{
				addComboBox();
			}
		}
	}
	
	public void reFreshUI()
	{
		repaint();
		// Revalidation redoes the layout after components were added or removed.
		revalidate();
	}
	
	public Map<String,Dimension> getColumnSizeMap()
	{
		return itsColumnSizeMap;
	}
	
	public ArrayList<String> getVisibleColumnsList()
	{
		// Returns a copy so callers cannot reorder the live list, unlike the two map getters,
		// which return the stored maps.
		return new ArrayList<String>(itsVisibleColumnsList);
	}
	
	public Map<String,String> getColumnAliasesMap()
	{
		return itsColumnAliasesName;
	}
	
	@Override
	public  void notify(ResizablePanel.Action theAction, String theColumnName)
	{
		itsAction = theAction;
		takeAction(theColumnName);
	}
	
	/**
	 * Names ending in "Only" lose all spaces before lookup, so "Key Images Only" becomes
	 * "KeyImagesOnly"; an unknown key yields a null icon.
	 */
	private Icon getIcon(String aColumnName) 
	{
		if(aColumnName.endsWith("Only"))
		{
			aColumnName = aColumnName.replace(" ", "");
		}
		
		return itsColumnIconsMap.get(aColumnName);
	}


	/**
	 * Any other action is ignored; apply and add-column both use the header name left of the combo
	 * box.
	 */
	private void takeAction(String theColumnName) 
	{
		if(itsAction == ResizablePanel.Action.ADD)
		{
			addComboBoxWithColumns(theColumnName);
		}
		else if(itsAction == ResizablePanel.Action.DELETECOLUMN)
		{
			deleteColumn(theColumnName);
		}
		else if(itsAction == ResizablePanel.Action.APPLYCHANGES || itsAction == ResizablePanel.Action.ADDCOLUMN)
		{
			addNewColumn(getComboBoxValue());
		}
	}
	
	@Override
	public void updateCursor(Cursor theCursor)
	{
		setCursor(theCursor);
		// The cursor goes to each header as well as to this panel.
		for(Component aComponent : getComponents())
		{
			if(aComponent instanceof ResizablePanel)
			{
				ResizablePanel aResizablePanel = (ResizablePanel)aComponent;
				aResizablePanel.setCursor(theCursor);
			}
		}
	}
	
	/**
	 * Returns the name of the component placed just before the combo box.
	 */
	private String getComboBoxValue() 
	{
		// Tracks the last name seen, so it returns "" when the combo box comes first, and the last
		// component's name when there is no combo box. getName is null for unnamed components.
		String aComboBoxColumnName = "";
		for(Component aComponent : getComponents())
		{
			if(aComponent instanceof JComboBox)
			{
				return aComboBoxColumnName;
			}
			aComboBoxColumnName = aComponent.getName();
		}
		return aComboBoxColumnName;
	}
	
	private void setApplyButtonVisible(String theColumnName) 
	{
		// A null or empty name skips the search; only the first case-insensitive match has its
		// buttons shown.
		if (!StringUtils.isNullOrEmpty(theColumnName))
		{
			Component[] components = getComponents();
			for (Component aComponent : components)
			{
				if (aComponent instanceof ResizablePanel)
				{
					ResizablePanel aResizablePanel = (ResizablePanel) aComponent;
					if (aResizablePanel != null)
					{
						if (aResizablePanel.getName().equalsIgnoreCase(
								theColumnName))
						{
							aResizablePanel.setButtonsVisible(true);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * These three listener callbacks have empty bodies; subclasses may override them.
	 */
	@Override
	public void notifyResizeAction(String propertyname, int propertyvalue) {
		// Default Implementation do nothing.
		
	}

	@Override
	public void notifyScrollEvent(int mouseMovement) 
	{
		//Default Implementation do nothing.
		
	}

	@Override
	public void notifyDragTargetAndInitiateDragAction(String source) 
	{
		//Default Implementation do nothing
		
	}
}
