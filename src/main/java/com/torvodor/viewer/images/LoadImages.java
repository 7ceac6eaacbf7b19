/*
 * Loads UI icons and cursors from the images.jar that the static initializer opens once, turning
 * the entry bytes into ImageIcon objects. Sized icons are named <name>-<state>-<size>.png; when a
 * size is missing, nearby sizes are tried, and under a light UI, icons 25 pixels wide are
 * darkened. An icon that cannot be found or read is replaced by apptoolbar/Help.png. The first
 * such failure in a run also shows an error dialog, tracked by a shared static flag. getIconMap
 * builds one icon per IconState, and getListOfToolbarIcons lists the .svgt names under toolbar/.
 */
package com.torvodor.viewer.images;

import com.torvodor.client.utilities.ErrorDialog;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.IconState;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import sun.awt.image.ToolkitImage;

/**
 * Class with utility static methods in order to load images stored in images.jar 
 */
public class LoadImages    
{
    private static final Logger itsLogger = Logger.getLogger(LoadImages.class);
	/**
	 * Set by the first missing icon, so the error dialog appears at most once per run across all
	 * getImage variants.
	 */
	private static boolean itsWarningDisplayed = false;
	/**
	 * Stays null if opening the jar fails; getListOfToolbarIcons then returns an empty set.
	 */
	private static JarFile imageResource = null;
	/**
	 * Suffix used to select template entries and to cut it from their names in
	 * getListOfToolbarIcons.
	 */
	private static final String SVGT = ".svgt";
	
	/** Icons that are never darkened */
	private static final ArrayList<String> IGNORE_DARK_ICON_LIST = 
		new ArrayList<String>(Arrays.asList(new String[] {
				"RedFlag.svgt", "GreenFlag.svgt"
		}));
	
	
	/**
	 * Subtracted from each RGB channel and floored at 0. Since channels never exceed 255, this
	 * turns every pixel black while keeping its alpha.
	 */
	public static final int AMOUNT_TO_DARKEN_ICON =  255;
	
	static
	{
	   try
       {
	       String imageJarPath = TorvodorApplicationDirectoryLocator.getViewerJarPath()+"/jars/images.jar";
	       // The false argument turns off jar signature checks. The file stays open because every
	       // lookup reads its entries from it.
	       imageResource = new JarFile(imageJarPath, false);
       }
       catch (IOException e)
       {
           itsLogger.error("Failed to load images.jar file", e);
       }
	}
	
	/**
	 * retrieve an {@link Icon} for each {@link IconState}
	 * @param theSvgTemplateName the name of the icon file (without extension) based on 
	 * which the icon will be returned
	 * @param theIconButtonSize the desired size for the base icon  
	 * @return {code Map<IconState,Icon>} containing an {@link Icon} for each 
	 * {@link IconState}<br>
	 * @throws IllegalArgumentException when theSvgTemplateName is null, empty or zero or fewer 
	 * characters 
	 * @throws IllegalArgumentException when theIconButtonSize is less-than or equal to zero
	 * @see IconState 
	 * @see Icon 
	 * 
	 */
	public static Map<IconState,Icon> getIconMap(String theSvgTemplateName,
    		int theIconButtonSize)
    {
		if(theSvgTemplateName==null || theSvgTemplateName.length()==0){
			throw new IllegalArgumentException("Parameter theSvgImage cannot be null or empty.");
		}
		if(theIconButtonSize<=0){
			throw new IllegalArgumentException("Parameter theIconButtonSize should be > 0: "
						+theIconButtonSize);
		}
		
		final Map<IconState,Icon> anIconMap = new HashMap<IconState,Icon>();
		
		// Each state is looked up separately, so each state can fall back to a different nearby
		// size or to the Help icon.
		for(IconState aState: IconState.values()){
			anIconMap.put(aState, getImage(theSvgTemplateName, aState,theIconButtonSize));
		}
	    
		return anIconMap;
    }
    
	/**
	 * retrieve a {@code Map<IconState,Icon>} with the provided {@link Icon} set for each state 
	 * @param theIcon the {@link Icon} to use for each {@link IconState}
	 * @throws IllegalArgumentException when theIcon is null 
	 * @see IconState 
	 * @see Icon 
	 */
	public static Map<IconState,Icon> getIconMap(Icon theIcon){
		
		if(theIcon==null){
			throw new IllegalArgumentException("theIcon cannot be null or empty.");
		}
		
		final Map<IconState,Icon> anIconMap = new HashMap<IconState,Icon>();
		
		for(IconState aState: IconState.values()){
			// The same Icon instance is shared by all states.
			anIconMap.put(aState, theIcon);
		}
	    
		return anIconMap;
    }
	
	
	public static ImageIcon getImage(String theFilename)
    {
        InputStream anImageInputStream = null;
        ImageIcon anIcon = null;
        
        // On a grayscale monitor a GIF variant of a cursor is tried first; if it is missing or
        // unreadable, the name is turned back to .png and loaded normally below.
        if( theFilename.startsWith("cursors/")){
            if( ViewerApplication.systemHasGrayscaleMonitor()){
                theFilename = theFilename.replaceFirst(".png", ".gif");
                anImageInputStream = getIconInputStream(theFilename);
                if(anImageInputStream!=null){
                    itsLogger.debug("replaced "+theFilename+" with a GIF equilivant");
                    try
                    {
                        anIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(convertToByteArray(anImageInputStream)));
                    }
                    catch (IOException e)
                    {
                        itsLogger.warn("replaced "+theFilename+" did not find match");
                    }finally{
                        try
                        {
                            anImageInputStream.close();
                        }
                        catch (IOException e1)
                        {
                            // ignore close errors
                        }
                    }
                }
                if(anIcon!=null){
                    return anIcon;
                }
                theFilename = theFilename.replaceFirst(".gif", ".png");
            }
        }
        
        anImageInputStream = getIconInputStream(theFilename);
        if( anImageInputStream!=null)
        {

            try
            {
                // Reads the whole entry into memory so the stream can be closed right away in the
                // finally block.
                anIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(convertToByteArray(anImageInputStream)));
            }
            catch (IOException e)
            {
                try
                {
                    itsLogger.warn("Failed to get image icon for theFilename = " + theFilename);
                    // On a read failure the method falls back to the Help icon; any error from
                    // that fallback is swallowed and leaves null.
                    anIcon = getImage("apptoolbar/Help.png");
                }
                catch (Exception e1)
                {
                    // ignore errors.
                }
            }finally
            {
                try
                {
                    anImageInputStream.close();
                }
                catch (IOException e1)
                {
                    // ignore close errors
                }
            }
        }else
        {
            itsLogger.warn("Failed to get image icon for theFilename = " + theFilename);
            anIcon = getImage("apptoolbar/Help.png");

            // Only the first missing file in the run triggers the dialog.
            if( !itsWarningDisplayed )
            {
                itsWarningDisplayed = true;
                String anErrorMessage = "Application Error -- " +
                		" Some UI icons could not be rendered.\n\nLooking for image file: " +
                		theFilename + "\n\nPlease locate the file in TorvodorViewer.jar.";
                
                ErrorDialog.DisplayErrorAndWait("Application Initialization error",  anErrorMessage);
            }
        }

        return anIcon;
    }


    public static ImageIcon getImage(String theFilename, int theSize)
    {
    	// Uses the NORMAL state, with the same size fallback and darkening rules as the
    	// three-argument form.
    	return getImage(theFilename,IconState.NORMAL, theSize);
    }
    
    private static InputStream getIconInputStream(String baseName, int iconSize){
        
        // Example: base "Zoom-<state>-" and size 24 give "Zoom-<state>-24.png".
        String anIconFileName = baseName+iconSize+".png";

        try
        {
            ZipEntry anEntry = imageResource.getEntry(anIconFileName);
            if(anEntry!=null){
                return imageResource.getInputStream(anEntry);
            }
            itsLogger.warn("Requested icon "+anIconFileName+" not present in the images.jar file.") ;  
        }
        catch (IOException e)
        {
            itsLogger.error("Failed to getInputStream for "+anIconFileName, e); 
        }
        
        // A null result covers both a missing entry and a read error, and each is logged above.
        return null;
    }
    
    /**
     * Unlike the sized form, this one uses the name exactly as given, including its extension.
     */
    public static InputStream getIconInputStream(String theFileName){ 
        try
        {
            ZipEntry anEntry = imageResource.getEntry(theFileName);
            if(anEntry!=null){
                return imageResource.getInputStream(anEntry);
            }
            itsLogger.warn("Requested icon "+theFileName+" not present in the images.jar file.") ;  
        }
        catch (IOException e)
        {
            itsLogger.error("Failed to getInputStream for "+theFileName, e); 
        }
        
        return null;
    }
    
    public static ImageIcon getImage(String theFilename, IconState theIconState, int theSize)
    {
    	StringBuilder resourceName = new StringBuilder();
		resourceName.append(theFilename);
		resourceName.append("-");
		resourceName.append(theIconState.getShortName());
		resourceName.append('-');

		final String resourceNameBase = resourceName.toString();

		InputStream iconInputStream = getIconInputStream(resourceNameBase, theSize);

		// If the requested size is missing, fall back to nearby sizes (up to 6 smaller or larger).
		if(iconInputStream==null){
		    // Every alternate size is even: odd sizes step by 1, 3 and 5, even sizes by 2, 4 and
		    // 6, trying the smaller size before the larger at each step. Example: 24 tries 22, 26,
		    // 20, 28, 18, 30, and 25 tries 24, 26, 22, 28, 20, 30. Smaller sizes must be positive
		    // and larger ones at most 64.
		    for(int delta=(theSize%2==1?1:2);delta<=6;delta+=2){
	            int altSize = theSize-delta;
	            if(altSize>0){
	                iconInputStream = getIconInputStream(resourceNameBase, altSize);
	                if(iconInputStream!=null){
	                    break;
	                }
	            }
	            altSize = theSize+delta;
                if(altSize<=64){
                    iconInputStream = getIconInputStream(resourceNameBase, altSize);
                    if(iconInputStream!=null){
                        break;
                    }
                }
		    }
		}
		
		ImageIcon imageIcon = null;
		if(iconInputStream!=null){
		    try
            {
	           imageIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(convertToByteArray(iconInputStream)));
            }
            catch (IOException ioe)
            {
            	itsLogger.warn("Failed to get image icon for theFilename = " + theFilename+" size "+theSize);
            	// Returns before the darkening step, and the finally block still closes the
            	// stream.
            	return getImage("apptoolbar/Help.png");
            }finally{
                try
                {
                    iconInputStream.close();
                }
                catch (Exception e)
                {
                    // ignore close errors
                }
            }
	        
	        // Darkening changes the loaded pixels; meetsDarkenCriteria decides when it applies.
	        if( meetsDarkenCriteria(imageIcon, theFilename))
	        {
	        	darkenIcon(imageIcon, AMOUNT_TO_DARKEN_ICON);
	        }
		}
        

        // Reached when no entry exists at the requested size or at any size in the fallback range.
        if(imageIcon==null){
            itsLogger.warn("Failed to get image icon for theFilename  = " + theFilename+" size "+theSize);

            if( !itsWarningDisplayed )
            {
                itsWarningDisplayed = true;
                String anErrorMessage = "Application Error -- " +
                        " Some UI icons could not be rendered.\n\nLooking for image file: " +
                        theFilename + " size "+theSize+ "\n\nPlease locate the file in TorvodorViewer.jar.";
                
                ErrorDialog.DisplayErrorAndWait("Application Initialization error",  anErrorMessage);
            }
            
            return getImage("apptoolbar/Help.png");
        }
        
        return imageIcon;
    }
	
	
	private static byte[] convertToByteArray(InputStream is) throws IOException {
	    
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    
	    int nRead;
	    byte[] data = new byte[1024];
	    
	    // Reads 1024-byte chunks until end of stream; the caller owns the stream and closes it.
	    while ((nRead = is.read(data, 0, data.length)) != -1) {
	      buffer.write(data, 0, nRead);
	    }
	    
	    return buffer.toByteArray();
  }
    
	private static boolean meetsDarkenCriteria(ImageIcon imageIcon, String theFileName)
	{
		// Applies three checks in order: the light UI only, then excluding names whose last path
		// segment is on IGNORE_DARK_ICON_LIST, then only icons exactly 25 pixels wide. Every other
		// icon keeps its colours.
		if (!LookAndFeelManager.useLightUI())
		{
			return false;
		}
		else if(!StringUtils.isNullOrEmpty(theFileName) && 
				IGNORE_DARK_ICON_LIST.contains(theFileName.substring(theFileName.lastIndexOf("/")+1))) 
		{
			return false;
		}
		else if(imageIcon.getIconWidth() == 25) 
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private static void darkenIcon(ImageIcon icon, final int amount)
	{
		Image image = icon.getImage();
		
		// Only a ToolkitImage exposes a backing BufferedImage here; any other image type is left
		// unchanged.
		if( image instanceof ToolkitImage ) 
		{
			BufferedImage bufferedImage = ((ToolkitImage)image).getBufferedImage();
			int anIconWidth = bufferedImage.getWidth();
			int anIconHeight = bufferedImage.getHeight();
			
			for (int i = 0; i < anIconWidth; i++) 
			{
				for (int j = 0; j < anIconHeight; j++) 
				{
					// The true argument keeps the alpha byte of the packed ARGB value, so
					// transparency survives darkening.
					Color color = new Color(bufferedImage.getRGB(i, j), true);
					color = new Color(darken(color.getRed(),amount),
						darken(color.getGreen(),amount),
						darken(color.getBlue(), amount),
						color.getAlpha());
					bufferedImage.setRGB(i, j, color.getRGB());
				}
			}
		}
	}
	
	private static int darken(int colorComponent, int amount) 
	{
		// Example: 200 - 255 floors to 0, and 30 - 10 gives 20.
		return Math.max(0, colorComponent-amount);
	}
	
	public static Set <String>getListOfToolbarIcons()
	{
		Set <String> aListOfIcons = new HashSet<String>();
		if (imageResource!=null)
		{
			Enumeration<JarEntry> entries = imageResource.entries();
			while (entries.hasMoreElements())
			{
				JarEntry jarEntry = entries.nextElement();
				String aName = jarEntry.getName();
				if (aName.startsWith("toolbar/"))
				{
					// Cuts at index 7, keeping the slash that ends "toolbar/", so
					// "toolbar/Zoom.svgt" becomes "/Zoom.svgt".
					String entry = jarEntry.getName().substring(("toolbar/".length()-1));
					int checkSubdir =  entry.indexOf("/");
					// entry keeps the leading "/"; a further "/" means a subdirectory
					if (checkSubdir == 0 && 
						!StringUtils.isNullOrEmpty(entry) &&
						entry.indexOf(SVGT)>0)
					{
						// Drops the leading slash and everything from .svgt onward, so
						// "/Zoom.svgt" yields "Zoom". The directory entry itself becomes "/", has
						// no .svgt and is skipped.
						entry = entry.substring(1, entry.indexOf(SVGT));
						if (!aListOfIcons.contains(entry))
						{
							aListOfIcons.add(entry);
						}
					}
				}
			}
		}
		return aListOfIcons;
	}
}
