/*
 * Lets the user pick a folder and writes the study's key images there as JPEG files. execute shows
 * a directory chooser and checks whether files named like the generated key images already exist
 * there. If they do, it asks whether to replace, skip or keep all files and passes that choice to
 * the key image manager; otherwise it writes them without asking.
 */
package com.torvodor.viewer.command.keyimage;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.command.KeyImageCommandAdapter;
import com.torvodor.viewer.command.image.JFileChooser;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Saves the key images of the current study as JPEG files in a folder chosen by the user.
 */
public class GenerateKeyImageAsJPEG extends KeyImageCommandAdapter {
    private static Logger itsLogger = Logger.getLogger(GenerateKeyImageAsJPEG.class);
    /**
     * These values equal the button positions in the option dialog, since showOptionDialog returns
     * the index of the pressed button: 0 Replace, 1 Don't replace, 2 Keep all files.
     */
    public static final int REPLACE = 0;
    public static final int DONTREPLACE = 1;
    public static final int KEEPALLFILES = 2;    

     /**
     * Allow the user to choose the desired directory in which to save the Key Image.
     * @param source must be SeriesKeyImageWindow or SeriesWindow
     */
    public void execute(Object source) {
       // Applied before the chooser is built so the chooser picks up that look and feel.
       LookAndFeelManager.setSynthLookAndFeel();     
       JFileChooser chooser= new JFileChooser();
       chooser.setDialogTitle("Select a folder to save the Key Images");
       chooser.setApproveButtonText("Save");
       chooser.setApproveButtonToolTipText("Save Key Images to the selected folder");
       chooser.setApproveButtonMnemonic('s');
       chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
       chooser.setDialogType(javax.swing.JFileChooser.OPEN_DIALOG);
       
       int returnVal = chooser.showDialog(findKeyImageWindow(source).getImageViewerContainer().getCurrentFrame(), "Save");    
       if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION){
           KeyImageManager aKeyImageManager = findKeyImageWindow(source).getKeyImageManager();
           String aAbsolutePath = chooser.getSelectedFile().getAbsolutePath();
           if(hasKeyImages(aKeyImageManager, aAbsolutePath) ){
               LookAndFeelManager.setSynthLookAndFeel(); 
               String[] buttons = { "Replace", "Don't replace", "Keep all files"};
               int aShowConfirmDialog = JOptionPane.showOptionDialog(null, "The file already exists in the local. Click the files you want to keep." , "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, buttons[0]);
               // Closing the dialog returns JOptionPane.CLOSED_OPTION, which matches none of the
               // three values, so nothing is written.
               if(aShowConfirmDialog == REPLACE || aShowConfirmDialog == DONTREPLACE ||aShowConfirmDialog  == KEEPALLFILES){
               aKeyImageManager.generateKeyImageJPEGs(aAbsolutePath,aShowConfirmDialog);
               }
           }else
               aKeyImageManager.generateKeyImageJPEGs(aAbsolutePath);
       }
     
    }

    /**
     * Returns true as soon as any KeyImageNN.jpg for frame numbers 1 up to the frame count exists
     * in the folder. As a side effect it creates the folder if missing and only logs a failure to
     * do so. With zero frames it returns false without touching the disk.
     */
    private boolean hasKeyImages(KeyImageManager aKeyImageManager, String theDirName){
        
        int aImageFrameCount = aKeyImageManager.getImageFrameCount();
        for (int i=1; i<=aImageFrameCount;i++){
            File theDir = new File(theDirName);
            if ( !theDir.exists() ) {
                if ( !theDir.mkdirs() ) {
                    // check once more
                    if ( !theDir.exists()) {
                        itsLogger.warn("Unable to create temp Key Image directory \"" + theDirName);
                    }
                }
            }
            // Frame numbers are zero-padded to two digits, so frame 3 gives KeyImage03.jpg and
            // frame 100 gives KeyImage100.jpg.
            String aFilePath = String.format("%s" + File.separator + "KeyImage%02d.%s", theDirName, i, "jpg");
           File theFile = new File(aFilePath);
           if(theFile.exists()){
               return true;
           }
        }
        
        return false;
    }
    /**
     * Create a JMenuItem array with one menu item. The source object is needed for menu layout.
     *
     * @param source
     * @return JMenuItem[] array, containing one element
     */
    public JMenuItem[] getMenuItem(Object source) {

        PreferenceManager.getInstance().getPreferenceAsBoolean("addAnnotatedImagesAsKeyImages", false);       
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Generate Key Images as JPEG");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
    }

}
