/*
 * Toggles selection of the current image, or of its whole series, in the series window's
 * SelectedImageManager. There are two paths: execute, where the constructor mode chooses image or
 * series, and a "Select..." submenu whose two items carry SELECT_IMAGE_COMMAND and
 * SELECT_SERIES_COMMAND. Both paths take the manager from the image window's series window and the
 * thumbnail state from the parent of the window's presentation state. They then call
 * toggleSelectedImage with frame number 0, or toggleSelectedSeries. The menu is built once, and
 * getMenuItem records the window that actionPerformed later acts on.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.app.SelectedImageManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class Select extends ImageWindowCommandAdapter
{
    private static Logger itsLogger = Logger.getLogger(Select.class);
    /**
     * Declared as JMenuItem[] although the slot holds a JMenu, which is a JMenuItem; it is filled
     * on the first getMenuItem call.
     */
    private JMenuItem[]      itsTopLevelMenu = new JMenuItem[1];
    private ImageWindow      itsImageWindow;
    /**
     * Stays null with the no-argument constructor; execute then throws a NullPointerException at
     * the mode test, which its catch block logs.
     */
    private String itsMode;
    private final static String SELECT_IMAGE_COMMAND ="SELECTIMAGE";
    private final static String SELECT_SERIES_COMMAND ="SELECTSERIES";
    
    // Mode "Image" selects the image on execute, any other mode selects the series.
    public Select(String theMode)
    {
        itsMode = theMode;
    }
	
	public Select()
	{}
    
	@Override
	public JMenuItem[] getMenuItem(Object source)
    {
        // Refreshed on every call, even though the menu is reused, so menu actions target the
        // window of the most recent request.
        itsImageWindow = findImageWindow(source);
		if (itsTopLevelMenu[0] == null)
		   createMenu(source);
		return itsTopLevelMenu;
    }
    
    private void createMenu(Object source)
    {
    	   itsTopLevelMenu[0] = new JMenu("Select...");
    	   JMenuItem aMenuItem = new JMenuItem("Select/Deselect Image");                
    	   aMenuItem.addActionListener(this);
    	   aMenuItem.setActionCommand(SELECT_IMAGE_COMMAND);
    	   itsTopLevelMenu[0].add(aMenuItem);
    	   aMenuItem = new JMenuItem("Select/Deselect Series");                
    	   aMenuItem.addActionListener(this);
    	   aMenuItem.setActionCommand(SELECT_SERIES_COMMAND);
    	   itsTopLevelMenu[0].add(aMenuItem);
   }
    
    @Override
    public void execute(Object source)
    {
    	itsLogger.info("Select.execute");
    	ImageWindow selectedImageWindow = findImageWindow(source);
    	// to store the selected series window
		AbstractSeriesWindow seriesWindow = selectedImageWindow.getSeriesWindow();
		SelectedImageManager selectedImageManager;
    	//Image Select
		try
    	{		
            // get the selected image manager
            selectedImageManager = seriesWindow.getSelectedImageManager();
            // get presentation state
            PresentationState ipsState = selectedImageWindow.getPresentationState();
            // to get thumbnail
            ImageFrameIPS imageFrameIPS = selectedImageWindow.getPresentationState().getParent();
           
  
            // Matching ignores case, so "image" or "IMAGE" also toggles the image; any other
            // non-null mode toggles the series.
            if(itsMode.equalsIgnoreCase("Image"))
            {
                // The frame number is fixed at 0 here and in actionPerformed.
                int imageFrameNumber = 0;
                Image image = selectedImageWindow.getImageModel();
                selectedImageManager.toggleSelectedImage(image,ipsState,imageFrameIPS,imageFrameNumber,selectedImageWindow);
            }
            else
            {
                //Series Select
                Series series = selectedImageWindow.getSeries();
                selectedImageManager.toggleSelectedSeries(series,imageFrameIPS,selectedImageWindow);
            }
    	}
    	catch (Exception x)
    	{
        	itsLogger.error(" Error while selecting the image." + x.getMessage());
    	}
    }
    
    @Override
    public void actionPerformed(ActionEvent theActionEvent)
	{
		// Records the event's modifier keys through the adapter before toggling.
		setModifiers(theActionEvent.getModifiers());

		// Uses the window saved by getMenuItem, not the event source.
		ImageWindow aSelectedImageWindow = itsImageWindow;
		
		
		Image image = aSelectedImageWindow.getImageModel();
		Series series = aSelectedImageWindow.getSeries();
		AbstractSeriesWindow abstractSeriesWindow;
    	
		abstractSeriesWindow = aSelectedImageWindow.getSeriesWindow();
		SelectedImageManager selectedImageManager;
	    
    	// Failures in the manager lookup or in the toggle are logged, not rethrown; the lookups
    	// above this try are not guarded.
    	try
    	{		
            // get the selected image manager
            selectedImageManager = abstractSeriesWindow.getSelectedImageManager();
            // get presentation state
            PresentationState ipsState = aSelectedImageWindow.getPresentationState();
            // to get thumbnail
            ImageFrameIPS imageFrameIPS = ipsState.getParent();
           
            //Select image 			
            if(theActionEvent.getActionCommand().equalsIgnoreCase(SELECT_IMAGE_COMMAND))
            {
                //Image Select
                int imageFrameNumber = 0;
                selectedImageManager.toggleSelectedImage(image,ipsState,imageFrameIPS,imageFrameNumber,aSelectedImageWindow);
            }
            else
            {
                //Series Select
                selectedImageManager.toggleSelectedSeries(series,imageFrameIPS,aSelectedImageWindow);
            }
    	}
    	catch (Exception theException)
    	{
        	itsLogger.error(" Error while selecting the image." + theException.getMessage());
    	}
	}
}
