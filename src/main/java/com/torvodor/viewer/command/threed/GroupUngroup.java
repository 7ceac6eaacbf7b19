/*
 * Toggles whether a 3D window is grouped within its owning Series3DWindowManager. getMenuItem
 * shows a check box reflecting the owner's isGrouped state, and execute calls unGroup or group to
 * invert it. An owner of any other type leaves the item unchecked and makes execute do nothing.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class GroupUngroup extends ThreeDWindowCommandAdapter {

  JMenuItem[] itsTopLevelMenuItems = null;

/*
 * Return the menu item for the commands 
 * 
 * return - JMenuItem[] - menu items represent the command 
 */
  public JMenuItem[] getMenuItem(Object source)
  {
		AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);

		// The array is created once and reused, so every call returns the same array with slot 0
		// replaced by a new check box.
		if( itsTopLevelMenuItems == null)
			itsTopLevelMenuItems = new JMenuItem[1];
		
		itsTopLevelMenuItems[0] = new JCheckBoxMenuItem("Group Window");
		
		SeriesWindowManager owner = series3DWindow.getOwner();
		if( owner instanceof Series3DWindowManager)		
			itsTopLevelMenuItems[0].setSelected( ((Series3DWindowManager)owner).isGrouped(series3DWindow) ); 
		
		itsTopLevelMenuItems[0].addActionListener( createActionListenerWithSource(series3DWindow) );
		
		return itsTopLevelMenuItems;
  }

/*
 * Execute the command on the particular sources 
 */
	public void execute(Object source) {
	
		AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);
		SeriesWindowManager owner = series3DWindow.getOwner();
		if( owner instanceof Series3DWindowManager)		{
			boolean grouped = ((Series3DWindowManager)owner).isGrouped(series3DWindow);
			if(grouped){
				((Series3DWindowManager)owner).unGroup(series3DWindow);
			}	
			else{
				((Series3DWindowManager)owner).group(series3DWindow);				
			}	
		
		}
     		
	}

}
