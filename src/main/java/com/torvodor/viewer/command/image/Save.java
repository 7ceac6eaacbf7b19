package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Adds a "Save Image" submenu with current and 100% resolution options. The chosen file is written
 * through ViewerFileRenderer.
 */
public class Save extends ImageWindowCommandAdapter
{
    private static Logger itsLogger = Logger.getLogger(Save.class);

    private JMenu[]       itsTopLevelMenu = new JMenu[1];
    private ImageWindow   itsImageWindow;
    /**
     * Each row holds an ImageIO format name and its filter text. A format is offered only if a
     * writer for it is registered.
     */
    private static String itsSupportedImageTypes[][] = { { "PNG", "PNG (*.png)" }, { "BMP", "Bitmap (*.bmp)" },
            { "JPEG", "JPEG (*.jpeg)" }, { "JPG", "JPEG (*.jpg)" } };

    @Override
    public JMenuItem[] getMenuItem(Object theSource)
    {
        ImageWindow anImageWindow = findImageWindow(theSource);
        // The menu is built only once a window is found. Until then the returned array holds null.
        if ((itsTopLevelMenu[0] == null) && (anImageWindow != null))
            createMenu(anImageWindow);
        return itsTopLevelMenu;
    }

    private void createMenu(ImageWindow theImageWindow)
    {
        PresentationState anImageFrameIPS = theImageWindow.getPresentationState();
        // The window is captured once here, so later saves always use this window.
        itsImageWindow = theImageWindow;
        if (anImageFrameIPS != null)
        {
            itsTopLevelMenu[0] = new JMenu("Save Image ...");
            // get image resolution ratio
            int aCurrentZoom = (int) (anImageFrameIPS.getZoomFactor() * 100);
            JMenuItem aMenuItem = new JMenuItem("Current Resolution");
            aMenuItem.addActionListener(this);
            // The commands "1" and "2" are parsed as an int in saveImage and passed to the
            // renderer as the resolution option.
            aMenuItem.setActionCommand("1");
            itsTopLevelMenu[0].add(aMenuItem);
            aMenuItem = new JMenuItem("100% Resolution");
            aMenuItem.addActionListener(this);
            aMenuItem.setActionCommand("2");
            itsTopLevelMenu[0].add(aMenuItem);
        }
        else
        {
            // A window without presentation state gets a disabled menu. Because the slot is then
            // filled, the menu is never rebuilt.
            itsTopLevelMenu[0] = new JMenu("Save Image");
            itsTopLevelMenu[0].setEnabled(false);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent theActionEvent)
    {
        if(itsImageWindow == null)
        {
            itsLogger.error("Image Window is null");
            return;
        }
        
        // to set synth look and feel for file chooser dialog, if required
        LookAndFeelManager.setSynthLookAndFeel();
        // file chooser used to pick the target file
        JFileChooser aFileChooser = null;
        // Any failure while setting up the chooser or saving is logged, and nothing is rethrown to
        // the caller.
        try
        {
            // creating a new JFileChooser object
            aFileChooser = new JFileChooser();            
            if(aFileChooser == null)
            {
                itsLogger.error("Failed to create a file chooser.");
                return;
            }
            // scan for supported image writer spi plug-ins
            ImageIO.scanForPlugins();            
            // to perform file format check
            Iterator<ImageWriter> it;
            // array length and row index holder variable
            int aLength = itsSupportedImageTypes.length;            
            // looping through file formats
            for(int i=0; i < aLength; i++)
            {                
                // checking imagewriter availability
                it = ImageIO.getImageWritersByFormatName(itsSupportedImageTypes[i][0]);
                // on imagewriter listed, defined imageio supported type added
                if(it.hasNext())
                {
                    // adding filter for particular encoding format
                    aFileChooser.addChoosableFileFilter(itsSupportedImageTypes[i][0], itsSupportedImageTypes[i][1]);                    
                }
            }
            // removing default file filter
            aFileChooser.setAcceptAllFileFilterUsed(false);
            // naming default file
            File aSelectedFile = new File("Image" + (itsImageWindow.getWindowNumber()+1) + ".jpg");
            if(aSelectedFile == null)
            {
                itsLogger.error("Failed to get the selected file.");
                return;
            }
            
            // The default name is based on the window number plus one, so window 0 suggests
            // Image1.jpg.
            aFileChooser.setSelectedFile(aSelectedFile);
            // to show dialog on specified parent component
            int aSelectedOption = aFileChooser.showSaveDialog(itsImageWindow);
            
            // Any result other than 0 means cancel or error, and nothing is saved.
            if(aSelectedOption != 0)
            {
                // cancel or error
                return;
            }            
            aSelectedFile = aFileChooser.getSelectedFile();          
            // The command of the clicked item chooses the resolution option.
            saveImage(theActionEvent.getActionCommand(), aSelectedFile); // command Resolution Option
        }
        catch(Exception theException)
        {
            theException.printStackTrace();
            itsLogger.error("Failed to save the image. Reason :" + theException.getMessage());
        }
    }
    
    /**
    * This method is used to save the image to a file. 
    * @param theActionCommand         The resolution option command.
    * @param theSelectedFile          File handle for saving file.
    */     
    private void saveImage(String theActionCommand, File theSelectedFile)
    {      
        // Both arguments are required. A null argument throws before any renderer is created.
        if(theActionCommand == null)
            throw new IllegalArgumentException("theActionCommand == null!");
        
        if(theSelectedFile == null)
            throw new IllegalArgumentException("theSelectedFile == null!");
        // to store render handler
        ViewerFileRenderer aRenderer = null;
        
        try
        {
            // Creating a ViewerFileRenderer object
            aRenderer = new ViewerFileRenderer(itsImageWindow);
            // A non-numeric command makes parseInt throw, which the catch below logs.
            if(aRenderer == null)
                throw new Exception("Failed to create the ViewerFileRenderer object");            
            // to save an image to file
            boolean aResult = aRenderer.saveImage(theSelectedFile, Integer.parseInt(theActionCommand));
            
            if(!aResult)
                itsLogger.warn("Error in saving image ...");
        }
        catch(Exception theException)
        {
            itsLogger.error("Error while saving the image. Reason:" + theException.getMessage());
        }
        finally
        {
            // The renderer is released whether the save succeeded, returned false or threw.
            if(aRenderer != null)
                aRenderer.freeInstance();
        }
    }

}
