/*
 * Builds a split button whose popup offers nine study layouts as icon actions arranged in a 3x3
 * grid, and can copy those actions into a separate JMenu. Each action, when fired, runs a new
 * StudyLayout command on the shared StudyWindowManager and passes its icon name as the action
 * command. Layout-change events refresh the button's enabled state and icon. An "iconSize"
 * preference change rebuilds every action at the new icon size. The constructor builds the actions
 * before it registers as a layout listener, and removeListeners undoes that registration.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.common.StudyLayoutSplitButton;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.FontIconSizeUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

public class StudyLayoutMenu extends StudyLayoutSplitButton implements StudyWindowManager.StudyLayoutChangeListener, 
PreferenceManager.PreferenceChangeListener{
	private static final long serialVersionUID = 1L;

	private StudyWindowManager itsStudyContainer;
	private int itsSize;
	
	/**
	 * These starting values are replaced in initActions: row height becomes icon size + 1 and
	 * column width becomes icon size + 11, so an icon size of 32 gives 33 and 43.
	 */
	private int itsRowHeight = 43;
	private int itsColumnWidth = 53;
	
	private static final int NUMBER_OF_ROW = 3;
	private static final int NUMBER_OF_COLUMN = 3;
	
	/**
	 * Constructor
	 * @param theStuyContainer
	 */
	public StudyLayoutMenu(StudyWindowManager theStuyContainer){
		super(theStuyContainer);
	    itsStudyContainer = theStuyContainer;
	    initActions();
	    itsStudyContainer.addStudyLayoutChangeListener(this); 
	}
	
	public void changeLayout(String theActionCommand)
	{
		// A fresh command is built for each change, and execute receives the icon name, such as
		// "Study Layout 3".
		StudyLayout aCommand = new StudyLayout(itsStudyContainer);
		aCommand.execute(theActionCommand);
	}
	
	private void initActions() {
		// Runs from both the constructor and preferenceChanged, so the cell sizes always follow
		// the current physical icon size.
		itsSize = FontIconSizeUtils.getPhysicalIconSize();
		itsRowHeight = itsSize + 1;
		itsColumnWidth = itsSize + 11;
		
		super
				.addAction(new LayoutChangeAction("Study Layout 1",
						itsSize));
		super
				.addAction(new LayoutChangeAction("Study Layout 2",
						itsSize));
		super
				.addAction(new LayoutChangeAction("Study Layout 3",
						itsSize));
		super
				.addAction(new LayoutChangeAction("Study Layout 4",
						itsSize));
		super
				.addAction(new LayoutChangeAction("Study Layout 5",
						itsSize));
		super
				.addAction(new LayoutChangeAction("Study Layout 6",
						itsSize));
		super
				.addAction(new LayoutChangeAction("Study Layout 7",
						itsSize));
		super
				.addAction(new LayoutChangeAction("Study Layout 8",
						itsSize));
		super
				.addAction(new LayoutChangeAction("Study Layout 9",
						itsSize));
		
		// layoutPopupMenu reads components 0 to 8 by index, so the popup must hold exactly the
		// nine actions added above, in this order.
		layoutPopupMenu(getPopupMenu(), getGridBagLayout(NUMBER_OF_ROW, NUMBER_OF_COLUMN, itsRowHeight, itsColumnWidth));
	}
	
	/**
	 * LayoutChangeAction
	 */
	class LayoutChangeAction extends AbstractAction{
		private static final long serialVersionUID = 1L;
		
		private final String STUDY_LAYOUT_TOOLTIP_TEXT = "Study Layout";
		String itsIconName = null;
		
		/**
		 * Loads "toolbar/<name>.svgt" at the given size as the small icon, and only when the name
		 * is non-null; the same name later becomes the layout command.
		 */
		public LayoutChangeAction(String theIconName, int theIconSize) {
			itsIconName = theIconName;
			
			if(itsIconName != null){
				ImageIcon image = LoadImages.getImage("toolbar/" + itsIconName + ".svgt", theIconSize);
				this.putValue(SMALL_ICON, image);
				setToolTipText(STUDY_LAYOUT_TOOLTIP_TEXT);
			}
		}
	    /**
	     * Sets only the display name, so itsIconName stays null.
	     */
	    public LayoutChangeAction(String theLabelName) {
	        this.putValue(NAME, theLabelName);
	    }

	    /**
	     * Passes the stored icon name rather than the event's own action command.
	     */
	    public void actionPerformed(ActionEvent theEvent) {
	        changeLayout(itsIconName);
	    }

	}
	
	/**
	 * Convert the JPopupMeun to JMenu
	 * @return the JMenu
	 */
	public JMenu getMenu(){
		JPopupMenu popupMenu = super.getPopupMenu();
		
		JMenu studyLayoutMenu = new JMenu("Application Layout");
		MenuElement[] menuElements = popupMenu.getSubElements();
		
		GridBagLayout gridBagLayout = getGridBagLayout(NUMBER_OF_ROW, NUMBER_OF_COLUMN, itsRowHeight, itsColumnWidth);
		
		// Each sub-element is cast to JMenuItem, so the popup is expected to contain only menu
		// items.
		for(int i=0; i<menuElements.length; i++){
			// A Swing component has one parent, so a new item is made from the same action and
			// the button's popup keeps its own item.
			studyLayoutMenu.getPopupMenu().add(new JMenuItem(((JMenuItem) menuElements[i]).getAction()));
		}
		layoutPopupMenu(studyLayoutMenu.getPopupMenu(), gridBagLayout);
		popupMenu.doLayout();
		
		return studyLayoutMenu;
	}
	
	/**
	 * layout the popup menu with a GridBagLayout
	 * @param theMenu
	 * @param theLayout
	 */
	private void layoutPopupMenu(JPopupMenu theMenu, GridBagLayout theLayout){
		// Places components in row-major order, so component index 4 lands at 1-based row 2,
		// column 2.
		theMenu.setLayout(theLayout);
		
		int componentCount = 0;
		for(int r = 1; r <= NUMBER_OF_ROW; r++){
			for(int col = 1; col <= NUMBER_OF_COLUMN; col++){
				theLayout.setConstraints(theMenu.getComponent(componentCount), getGridBagConstraints(r, col));
				componentCount ++;
			}
		}
		
		// The height counts one more row than the grid; with icon size 32 this gives 43*3 = 129
		// wide and 33*4 = 132 tall.
		theMenu.setPreferredSize(new Dimension(itsColumnWidth*3, itsRowHeight*(NUMBER_OF_ROW+1)));
	}
		
	/**
	 * prepare for POPUP window GridBagLayout
	 * @param theRow
	 * @param theColumn
	 * @param theDefaultRowHeight
	 * @param theDefaultColumWidth
	 * @return the GridBagLayout
	 */
	private GridBagLayout getGridBagLayout(int theRow, int theColumn, int theDefaultRowHeight, int theDefaultColumWidth){
		
		// An extra trailing row with weight 0 and a fixed 25-pixel height follows the regular
		// rows; the columns get no extra slot. Equal 0.1 weights share any spare space evenly
		// among the regular rows and columns.
		GridBagLayout thisLayout = new GridBagLayout();
		
		thisLayout.rowWeights = new double[theRow + 1];
		Arrays.fill(thisLayout.rowWeights, 0.1);
		thisLayout.rowWeights[theRow] = 0.0;
		
		thisLayout.rowHeights = new int[theRow + 1];
		Arrays.fill(thisLayout.rowHeights, theDefaultRowHeight);
		thisLayout.rowHeights[theRow] = 25;	
		
		thisLayout.columnWeights = new double[theColumn];
		Arrays.fill(thisLayout.columnWeights, 0.1);
		
		thisLayout.columnWidths = new int[theColumn];
		Arrays.fill(thisLayout.columnWidths, theDefaultColumWidth);		
		
		return thisLayout;
	}

	/**
	 * prepare for POPUP window GridBagConstraints
	 * @param theRowIndex
	 * @param theColumnIndex
	 * @return the GridBagConstraints
	 */
	private GridBagConstraints getGridBagConstraints(int theRowIndex, int theColumnIndex){
		// Converts 1-based row and column to the 0-based gridx and gridy, with the column first,
		// as GridBagConstraints expects. Each cell spans one slot, fills both directions and has
		// no insets.
		return new GridBagConstraints(theColumnIndex-1, theRowIndex-1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0);
	}

	@Override
	public void layoutChanged(LayoutModel theNewLayout) {
		super.setToggleButtonEnableStatus();
		super.setSuitableIcon();
	}
	@Override
	public void removeListeners() {
		// The listener is removed from the study container before the superclass releases its own
		// listeners.
		itsStudyContainer.removeStudyLayoutChangeListener(this);
		super.removeListeners();		
	}

	
	@Override
	public void preferenceChanged(String key) {
		// The popup is emptied first so that the nine rebuilt actions again occupy indices 0 to 8.
		// Without removeAll, old items would remain and the grid constraints would fall on them.
		if( key == "iconSize" ){
			getPopupMenu().removeAll();
			initActions();
		}
	}
	
	
	
}
