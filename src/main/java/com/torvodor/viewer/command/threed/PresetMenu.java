/*
 * Builds a "Color Presets" radio-button menu for a 3D series window from XML files on disk, and
 * tells which preset directory a path belongs to. getMenuItem builds the menu into a one-element
 * array only when the window is a Series3DWindow with render type 128 or 256; otherwise the slot
 * stays null. The menu lists XML files from the 3D server executable directory, then files from a
 * fixed directory if it exists, or else from a per-series folder under the viewer jar's bin
 * directory, then a "No Preset" item. Choosing an item runs Apply3DPreset or ClearPreset with the
 * window as source.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.render3d.ThreeDServer;

import java.io.File;
import java.io.FileFilter;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.log4j.Logger;

public class PresetMenu extends ThreeDWindowCommandAdapter implements FileFilter, ColourMapListMenu.ColorMaps {
	
    /**
     * Set on the first getMenuItem call; setColorMap delegates to it, so getMenuItem must have run
     * before setColorMap is called.
     */
    AbstractSeries3DWindow itsSeries3DWindow  = null;
    /**
     * Absolute path of the 3D server executable directory, resolved once at class load; presets
     * are listed from here and isValidPreset matches paths against it.
     */
    private static final String RENDER_PARAM_XML_PATH;
    private static final String  PHOENIX_3D_PRESETS_DIR = "c:/phoenix3Dpresets";

	static {
		String aPath= "";
		try {
			// Any exception from the lookup is caught, so class loading goes on with no server
			// path set.
			aPath = ThreeDServer.get3DserverExecutableDirectory().getAbsolutePath();
		} catch (Exception anException) {
			// no 3D server directory available, so no path is set.
			aPath = "";
		}
		RENDER_PARAM_XML_PATH = aPath;
	}
	
	private static Logger itsLogger = Logger.getLogger(PresetMenu.class);
	
	/**
	 * top level menu for color map.
	 */
	private JMenu[] itsTopLevelMenu = new JMenu[1];

	/**
	 * The item starts selected when the window's stored preset equals theFilename ignoring case,
	 * so a stored "C:/P/Bone.xml" still selects an item for "c:/p/bone.xml". Its listener hands
	 * the window as source to an Apply3DPreset built from the file path and subset flag.
	 */
	private JMenuItem createMenuItem(String theName,String theFilename, AbstractSeries3DWindow theSeriesWindow, boolean isSubset) {
		JMenuItem aMenuItem  = new JRadioButtonMenuItem(theName);
		if (theSeriesWindow instanceof Series3DWindow){
			String aSelectedPreset = ((Series3DWindow)theSeriesWindow).getSelectedPreset() ;
			if ((aSelectedPreset != null) && aSelectedPreset.equalsIgnoreCase(theFilename)) {
				aMenuItem.setSelected(true);
			}
		}
		aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(new Apply3DPreset(theFilename, isSubset) ,theSeriesWindow ));	
		return aMenuItem;
	}
	
	
	/**
	 * Filter for listFiles that accepts any entry whose name ends in lower-case ".xml", so "A.XML"
	 * is left out.
	 */
	public boolean accept(File thePathname) {
		if (thePathname.getName().endsWith(".xml"))
			return true;
		return false;
	}

	/**
	 * Each file item here is created with the subset flag false. Names starting with "crash" in
	 * any case are skipped, and each label is the file name up to its last dot, so "bone.soft.xml"
	 * shows as "bone.soft".
	 */
	private void createMenuForColorMap(AbstractSeries3DWindow theSeriesWindow ) {
		// add colors to the list if volume type.
		int aRenderType =-1;
		if (theSeriesWindow  instanceof Series3DWindow) {
			aRenderType = ((Series3DWindow)theSeriesWindow ).getRenderType();
		}
		if (aRenderType == 128  || aRenderType == 256) {
			itsTopLevelMenu[0] = new JMenu("Color Presets");
			String aPresetPath = RENDER_PARAM_XML_PATH;
		    File aDirectory =   new File(aPresetPath); // need to use the folder specified from start-up;
		    // listFiles returns null when the path is not a readable directory, and the loop
		    // condition treats that as no files.
		    File[] aXMLFiles = aDirectory.listFiles(this);
		    for (int anIndex=0; aXMLFiles != null && anIndex < aXMLFiles.length;anIndex++) {
		    	if (aXMLFiles[anIndex].getName().toLowerCase().startsWith("crash")) 
					   continue;
		    	String aName = aXMLFiles[anIndex].getName().substring(0, aXMLFiles[anIndex].getName().lastIndexOf("."));
				itsTopLevelMenu[0].add(createMenuItem(aName, aXMLFiles[anIndex].getAbsolutePath(),theSeriesWindow ,false));
			}
		    //sub set initialization
		    if (new File(PHOENIX_3D_PRESETS_DIR).isDirectory())
		    	aPresetPath = PHOENIX_3D_PRESETS_DIR;
		    else
		    	aPresetPath = TorvodorApplicationDirectoryLocator.getViewerJarPath() + "/bin/" + ((theSeriesWindow.getImageSet().getFirstImage() != null &&
		    		theSeriesWindow.getImageSet().getFirstImage().getOwner() != null) ? theSeriesWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null)  + "/"  ;  
		    // Unless the fixed directory exists, this is <jar path>/bin/<series instance UID of
		    // the first image>/; when the first image or its owner is missing, the folder name is
		    // the text "null".
		    aDirectory =   new File(aPresetPath); 
		    aXMLFiles = aDirectory.listFiles(this);
		    // The separator appears only when the second directory gave at least one XML file,
		    // counting ones later skipped as crash files.
		    if (aXMLFiles != null && aXMLFiles.length>0)
		    	itsTopLevelMenu[0].addSeparator(); 
		    for (int anIndex=0; aXMLFiles != null && anIndex < aXMLFiles.length;anIndex++) {
		    	if (aXMLFiles[anIndex].getName().toLowerCase().startsWith("crash")) 
					   continue;
		    	String aName = aXMLFiles[anIndex].getName().substring(0, aXMLFiles[anIndex].getName().lastIndexOf("."));
				itsTopLevelMenu[0].add(createMenuItem(aName, aXMLFiles[anIndex].getAbsolutePath(),theSeriesWindow ,false));
			}
		    
		    itsTopLevelMenu[0].addSeparator();
		    // "No Preset" is shown selected when the stored preset text equals "No Preset"
		    // ignoring case; its action clears the preset through ClearPreset.
		    JMenuItem aMenuItem = new JRadioButtonMenuItem("No Preset");
		    if (theSeriesWindow instanceof Series3DWindow){
				String aSelectedPreset = ((Series3DWindow)theSeriesWindow).getSelectedPreset() ;
				if ((aSelectedPreset != null) && aSelectedPreset.equalsIgnoreCase("No Preset")) {
					aMenuItem.setSelected(true);
				}
			}
			aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(new ClearPreset(), theSeriesWindow));
		    itsTopLevelMenu[0].add(aMenuItem);
		}
	}
	
	/**
	 * Builds the same three-section layout as createMenuForColorMap, except that items from the 3D
	 * server directory get the subset flag true, while items from the second directory get false.
	 */
	private void createMenu(AbstractSeries3DWindow theSeriesWindow) {
		// add colors to the list if volume type.
		int aRenderType = -1;
		if (theSeriesWindow instanceof Series3DWindow) {
			aRenderType = ((Series3DWindow)theSeriesWindow).getRenderType();
		}
		if (aRenderType == 128  || aRenderType == 256) {
			itsTopLevelMenu[0] = new JMenu("Color Presets");
			String aPresetPath = RENDER_PARAM_XML_PATH;
		    File aDirectory =   new File(aPresetPath); 
		    File[] aXMLFiles = aDirectory.listFiles(this);
		    for (int anIndex=0; aXMLFiles != null && anIndex < aXMLFiles.length;anIndex++) {
		    	if (aXMLFiles[anIndex].getName().toLowerCase().startsWith("crash")) 
					   continue;
		    	String aName = aXMLFiles[anIndex].getName().substring(0, aXMLFiles[anIndex].getName().lastIndexOf("."));
				itsTopLevelMenu[0].add(createMenuItem(aName, aXMLFiles[anIndex].getAbsolutePath(),theSeriesWindow ,true));
			}
		    
		    if (new File(PHOENIX_3D_PRESETS_DIR).isDirectory())
		    	aPresetPath = PHOENIX_3D_PRESETS_DIR;
		    else		    	aPresetPath = TorvodorApplicationDirectoryLocator.getViewerJarPath() + "/bin/" + ((theSeriesWindow.getImageSet().getFirstImage() != null &&
		    		theSeriesWindow.getImageSet().getFirstImage().getOwner() != null) ? theSeriesWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null) + "/";  
		    aDirectory =   new File(aPresetPath); 
		    aXMLFiles = aDirectory.listFiles(this);
		    if (aXMLFiles != null && aXMLFiles.length>0)
		    	itsTopLevelMenu[0].addSeparator(); 
		    for (int anIndex=0; aXMLFiles != null && anIndex < aXMLFiles.length;anIndex++) {
		    	if (aXMLFiles[anIndex].getName().toLowerCase().startsWith("crash")) 
					   continue;
		    	String aName = aXMLFiles[anIndex].getName().substring(0, aXMLFiles[anIndex].getName().lastIndexOf("."));
				itsTopLevelMenu[0].add(createMenuItem(aName, aXMLFiles[anIndex].getAbsolutePath(),theSeriesWindow ,false ));
			}
		    
		    itsTopLevelMenu[0].addSeparator();
		    JMenuItem aMenuItem = new JRadioButtonMenuItem("No Preset");
		    if (theSeriesWindow instanceof Series3DWindow){
				String aSelectedPreset = ((Series3DWindow)theSeriesWindow).getSelectedPreset() ;
				if ((aSelectedPreset != null) && aSelectedPreset.equalsIgnoreCase("No Preset")) {
					aMenuItem.setSelected(true);
				}
			}
			aMenuItem.addActionListener(new CommandAdapter.ActionListenerWithSource(new ClearPreset(), theSeriesWindow));
		    itsTopLevelMenu[0].add(aMenuItem);
		}
	
	}

	//return true if the preset lies in the 3D server directory; false if it lies in the sub-set directory; otherwise null.
	public static Boolean isValidPreset(String thePresetPath, String theSeriesID  ) {
		if (thePresetPath == null)
			return null;
		// Backslashes become forward slashes on both sides, so "c:\p\a.xml" and "c:/p/a.xml"
		// compare alike.
		thePresetPath = thePresetPath.replaceAll("\\\\", "/");
		String aPresetDirPath = RENDER_PARAM_XML_PATH;
		aPresetDirPath = aPresetDirPath.replaceAll("\\\\", "/");
		// indexOf matches the directory anywhere inside the path, not only as a prefix.
		int aStartIndex = thePresetPath.indexOf(aPresetDirPath) ;
		if (aStartIndex >=0)
			return true;
		//with sub-file support.
		if (new File(PHOENIX_3D_PRESETS_DIR).isDirectory())
	    	aPresetDirPath = PHOENIX_3D_PRESETS_DIR;
	    else
	    	aPresetDirPath = TorvodorApplicationDirectoryLocator.getViewerJarPath() + "/bin/" + theSeriesID + "/";
	    // theSeriesID is used as given when the fixed directory is absent.
	    aPresetDirPath = aPresetDirPath.replaceAll("\\\\", "/");
	    aStartIndex = thePresetPath.indexOf( aPresetDirPath );
		if (aStartIndex >=0)
			return false;
		return null;
	}
	
	/**
	 * The menu is built only while the slot is null, so later calls return the cached array even
	 * for another source; if the render type does not qualify, every call tries again.
	 */
	public JMenuItem[] getMenuItem(Object theSource) {
		if  (itsTopLevelMenu[0]  == null) {
			itsSeries3DWindow = findSeries3DWindow(theSource);
			createMenuForColorMap( findSeries3DWindow(theSource));
		}
		return itsTopLevelMenu;
	}
	
	public void setColorMap(String theText, int theType) {
		// Forwards the text and type unchanged to the window stored by getMenuItem.
		itsSeries3DWindow.setColourMap(theText, theType);
	}

}
