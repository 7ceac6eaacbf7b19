/*
 * Builds a Sort submenu of eight radio items, each wired to its own SortSeries command that
 * carries one fixed sort type and targets the series window found from the menu source. The items
 * share one button group, and an item starts selected only if its type equals the window's current
 * sort type. The submenu is built fresh on each getMenuItem call, and isSupported applies the same
 * rule as SortSeries.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.MenuCommandAdapter;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SeriesSort;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

/**
 * 
 * Menu for choosing the sort order of the current series.
 * 
 */
public class SortSeriesMenu extends SeriesWindowCommandAdapter {
    
    private static Logger m_logger = Logger.getLogger (SortSeriesMenu.class);

    /**
     * Returns the menu through slot 0 of the caller's one-element array. Each item's listener
     * pairs a new SortSeries with theSeriesWindow as its source, so choosing an item sets that
     * sort type on this window.
     */
    private void createMenu(Series2DWindow theSeriesWindow, JMenu[] theTopLevelMenu) {
        
        theTopLevelMenu[0] = new JMenu("Sort");
        // Because the items share one group, choosing an item deselects the others. None starts
        // selected when the window's type matches no item, for example SortAscending, the default
        // of SortSeries.
        ButtonGroup aGroup = new ButtonGroup();
    
        JRadioButtonMenuItem aMenuItem = new JRadioButtonMenuItem("Image Number Descending");
        aMenuItem.setFont(MenuCommandAdapter.getMenuFont ());
        theTopLevelMenu[0].add(aMenuItem);
        aGroup.add(aMenuItem);
        
        SortSeries aSortSeries = new SortSeries (SeriesSort.SortType.SortImageNumberDescending);
        aMenuItem.addActionListener (new CommandAdapter.ActionListenerWithSource (aSortSeries, theSeriesWindow));
        // setSelected on a radio menu item fires no ActionEvent, so marking the current type here
        // does not run the sort again.
        aMenuItem.setSelected(theSeriesWindow.getSeriesSortType() == SeriesSort.SortType.SortImageNumberDescending);

        aMenuItem = new JRadioButtonMenuItem("Image Number Ascending");
        aMenuItem.setFont(MenuCommandAdapter.getMenuFont ());
        theTopLevelMenu[0].add(aMenuItem);
        aGroup.add(aMenuItem);
        
        aSortSeries = new SortSeries (SeriesSort.SortType.SortImageNumberAscending);
        aMenuItem.addActionListener (new CommandAdapter.ActionListenerWithSource (aSortSeries, theSeriesWindow));
        aMenuItem.setSelected(theSeriesWindow.getSeriesSortType() == SeriesSort.SortType.SortImageNumberAscending);

        aMenuItem = new JRadioButtonMenuItem("Image Position Descending");
        aMenuItem.setFont(MenuCommandAdapter.getMenuFont ());
        theTopLevelMenu[0].add(aMenuItem);
        aGroup.add(aMenuItem);
        
        aSortSeries = new SortSeries (SeriesSort.SortType.SortImagePositionDescending);
        aMenuItem.addActionListener (new CommandAdapter.ActionListenerWithSource (aSortSeries, theSeriesWindow));
        aMenuItem.setSelected(theSeriesWindow.getSeriesSortType() == SeriesSort.SortType.SortImagePositionDescending);

        aMenuItem = new JRadioButtonMenuItem("Image Position Ascending");
        aMenuItem.setFont(MenuCommandAdapter.getMenuFont ());
        theTopLevelMenu[0].add(aMenuItem);
        aGroup.add(aMenuItem);
        
        aSortSeries = new SortSeries (SeriesSort.SortType.SortImagePositionAscending);
        aMenuItem.addActionListener (new CommandAdapter.ActionListenerWithSource (aSortSeries, theSeriesWindow));
        aMenuItem.setSelected(theSeriesWindow.getSeriesSortType() == SeriesSort.SortType.SortImagePositionAscending);

        // From here the time and echo items list Ascending before Descending, while the number and
        // position items above list Descending first. The SortType passed in, not the label,
        // decides the sort.
        aMenuItem = new JRadioButtonMenuItem("Image Acquisition Time Ascending");
        aMenuItem.setFont(MenuCommandAdapter.getMenuFont ());
        theTopLevelMenu[0].add(aMenuItem);
        aGroup.add(aMenuItem);
        
        aSortSeries = new SortSeries (SeriesSort.SortType.SortImageTimeAscending);
        aMenuItem.addActionListener (new CommandAdapter.ActionListenerWithSource (aSortSeries, theSeriesWindow));
        aMenuItem.setSelected(theSeriesWindow.getSeriesSortType() == SeriesSort.SortType.SortImageTimeAscending);

        aMenuItem = new JRadioButtonMenuItem("Image Acquisition Time Descending");
        aMenuItem.setFont(MenuCommandAdapter.getMenuFont ());
        theTopLevelMenu[0].add(aMenuItem);
        aGroup.add(aMenuItem);
        
        aSortSeries = new SortSeries (SeriesSort.SortType.SortImageTimeDescending);
        aMenuItem.addActionListener (new CommandAdapter.ActionListenerWithSource (aSortSeries, theSeriesWindow));
        aMenuItem.setSelected(theSeriesWindow.getSeriesSortType() == SeriesSort.SortType.SortImageTimeDescending);

        aMenuItem = new JRadioButtonMenuItem("Image Echo Number Ascending");
        aMenuItem.setFont(MenuCommandAdapter.getMenuFont ());
        theTopLevelMenu[0].add(aMenuItem);
        aGroup.add(aMenuItem);

        aSortSeries = new SortSeries (SeriesSort.SortType.SortImageEchoPositionAscending);
        aMenuItem.addActionListener (new CommandAdapter.ActionListenerWithSource (aSortSeries, theSeriesWindow));
        aMenuItem.setSelected(theSeriesWindow.getSeriesSortType() == SeriesSort.SortType.SortImageEchoPositionAscending);

        aMenuItem = new JRadioButtonMenuItem("Image Echo Number Descending");
        aMenuItem.setFont(MenuCommandAdapter.getMenuFont ());
        theTopLevelMenu[0].add(aMenuItem);
        aGroup.add(aMenuItem);

        aSortSeries = new SortSeries (SeriesSort.SortType.SortImageEchoPositionDescending);
        aMenuItem.addActionListener (new CommandAdapter.ActionListenerWithSource (aSortSeries, theSeriesWindow));
        aMenuItem.setSelected(theSeriesWindow.getSeriesSortType() == SeriesSort.SortType.SortImageEchoPositionDescending);
    
    }
    
    @Override
    public JMenuItem[] getMenuItem(Object theSource) {

        // The one-element JMenu array is returned as a JMenuItem array, which array covariance
        // allows because JMenu extends JMenuItem.
        JMenu[] aTopLevelMenu = new JMenu[1];
        createMenu(findSeriesWindow(theSource), aTopLevelMenu);

        return aTopLevelMenu;
    }
    
    /**
     * Uses the same test as SortSeries: more than one frame, and a first element with at most one
     * frame. A set whose first image holds 30 frames is excluded even though its frame count
     * exceeds one.
     */
    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
    	return theImageSet.getImageFrameCount() > 1 && theImageSet.getImageSetElement(0).getImage().getNumberOfFrames() <= 1;
    }

}
