/*
 * Builds a submenu with one item for each study presentation saved for the study in the current
 * window. Choosing an item deletes that presentation straight from the item's listener, which is
 * why execute does nothing. The submenu is disabled when there are no presentations.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class DeleteStudyPresentationMenu extends StudyWindowCommandAdapter {

	@Override
	public void execute(Object source) {
		
	}
	
	@Override
	public JMenuItem[] getMenuItem(Object source) {
		final StudyWindow studyWindow = this.findStudyWindow(source);
        final JMenuItem[] menuItems = new JMenuItem[1];
        // A JMenu is put into the JMenuItem array so it can hold child items.
        menuItems[0] = new JMenu("Delete Study Presentation");
        final String[] listOfSPs = ImageViewerContentPane.getAvailableStudyPresentations(studyWindow.getStudy().getStudyInstanceUID());
        
        if (listOfSPs !=null && listOfSPs.length !=0){
            
	        for (int i=0; i<listOfSPs.length; i++ ){
	        	// The label and the action command both drop the text ".sp.xml", so "Chest.sp.xml"
	        	// becomes "Chest". The action command is the name passed to the delete call.
	        	final JMenuItem menuItem = new JMenuItem(listOfSPs[i].replace(".sp.xml", ""));
	        	menuItem.setActionCommand(listOfSPs[i].replace(".sp.xml", ""));
	        	menuItem.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent ae) {
							try {
								// The study UID is read again when the item is clicked, from the
								// window that was captured when the menu was built.
								ImageViewerContentPane.deleteStudyPresentation(studyWindow.getStudy().getStudyInstanceUID(), ae.getActionCommand());
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					});
	        	menuItems[0].add(menuItem);
	        }
        }else{
        	menuItems[0].setEnabled(false);
        }

        return menuItems;
	}
		
}
