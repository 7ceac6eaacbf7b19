/*
 * Builds a popup menu with Normal and Invert radio items for the shared MagnificationMode. Both
 * items sit in one ButtonGroup, so only one of them shows as selected. The initial selection
 * mirrors the current mode, and choosing an item writes its mode to the shared instance. A menu is
 * built only when the source is a StudyWindow.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class MagnificationModePreferenceMenu 
{
	/**
	 * Set to the study window's first image window each time a menu is built.
	 */
	private ImageWindow itsImageWindow;
	
	private void createMagnificationModeMenu(      
			ImageWindow theImagewindow,			
			JComponent theTopLevelMenu)
	{
                // first radio button : Normal
		JRadioButtonMenuItem aNormalMode = new JRadioButtonMenuItem("Normal"); //$NON-NLS-1$
                // second radio button: Invert
		JRadioButtonMenuItem anInvertMode = new JRadioButtonMenuItem("Invert"); //$NON-NLS-1$
		ButtonGroup aMagnifyGlassGroup = new ButtonGroup();

		aMagnifyGlassGroup.add(aNormalMode);
		aMagnifyGlassGroup.add(anInvertMode);		
		
		theTopLevelMenu.add(aNormalMode);
		theTopLevelMenu.add(anInvertMode);

		final MagnificationMode aMagnificationMode = MagnificationMode.getInstance();
		int initialState = aMagnificationMode.getMagnificationMode() ;
		// Any mode other than NORMAL_MODE selects Invert.
		if(initialState==MagnificationMode.NORMAL_MODE)
		{
			aNormalMode.setSelected(true);
		}
		else
		{
			anInvertMode.setSelected(true);
		}

		aNormalMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				boolean isSelected = (aMagnificationMode.getMagnificationMode() == MagnificationMode.NORMAL_MODE);
				isSelected = !isSelected;
				// The chosen mode goes into the shared singleton, so later menus and other readers
				// see it.
				aMagnificationMode.setMagnificationMode(MagnificationMode.NORMAL_MODE);
				JRadioButtonMenuItem aMenuItem = (JRadioButtonMenuItem)theEvent.getSource();
				aMenuItem.setSelected(isSelected);
			
			}
		});		
		
		anInvertMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				boolean isSelected = (aMagnificationMode.getMagnificationMode() == MagnificationMode.INVERT_MODE);
				isSelected = !isSelected;
				// Stored the same way as in the Normal listener.
				aMagnificationMode.setMagnificationMode(MagnificationMode.INVERT_MODE);
				JRadioButtonMenuItem aMenuItem = (JRadioButtonMenuItem)theEvent.getSource();
				aMenuItem.setSelected(isSelected);
			}
		});
	}

	public JPopupMenu getPopUpMenuItem(Object source)
	{
           // Any other source yields null, so callers must be ready for no menu.
           if (source instanceof StudyWindow)
           {
               	StudyWindow aStudyWindow = (StudyWindow)source;
		itsImageWindow = aStudyWindow.getFirstImageWindow();
		JPopupMenu aPopupMenu = new JPopupMenu();
		createMagnificationModeMenu(itsImageWindow, aPopupMenu);
		return aPopupMenu;
           }
           else
           {
                return null;
           }
	}

}
