/*
 * Applies a rendering preset to a 3D window, chosen either by a name matched against the XML files
 * in the 3D server's executable directory or by a given file path. execute acts only on a
 * Series3DWindow whose render type is 128 or 256. It loads the preset, or runs ClearPreset when no
 * path is known, sets view mode 1 if the slab thickness is above the maximum, and clears the
 * window-level changed flag. Any exception is logged, and the steps already done stay applied.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.render3d.ThreeDServer;

import java.io.File;
import java.io.FileFilter;

import org.apache.log4j.Logger;

public class Apply3DPreset extends ThreeDWindowCommandAdapter {

    private static Logger itsLogger = Logger.getLogger(Apply3DPreset.class);

    /**
     * Absolute path of the preset file; null makes execute clear the preset instead.
     */
    private String itsPresetFilePath;

    /**
     * Passed on to setPreset; the name constructor sets it to true and the default constructor to
     * false.
     */
    private boolean isSubset;

    public Apply3DPreset() {
        itsPresetFilePath = null;
        isSubset = false;
    }

    /**
     * Underscores become spaces before the lookup, so "Bone_Soft" is looked up as "Bone Soft"; a
     * name with no match leaves the path null.
     */
    public Apply3DPreset(String thePresetName) {
        String thePreset = "";
        if (thePresetName.contains("_")) {
            thePreset = thePresetName.replace('_', ' ');
        }
        else {
            thePreset = thePresetName;
        }
        itsPresetFilePath = getPresetFileName(thePreset);
        isSubset = true;
    }

    /**
     * Compares each file name without its last extension, ignoring case, so "bone.xml" matches
     * "BONE"; the first match wins and no match returns null.
     */
    static String getPresetFileName(String thePresetName) {
        File aDirectory = ThreeDServer.get3DserverExecutableDirectory();
        File[] aXMLFiles = aDirectory.listFiles(xmlFileFilter);
        // listFiles returns null when the directory cannot be listed, and the null check then ends
        // the loop with no match.
        for (int anIndex = 0; aXMLFiles != null && anIndex < aXMLFiles.length; anIndex++) {
            String aName = aXMLFiles[anIndex].getName().substring(0, aXMLFiles[anIndex].getName().lastIndexOf("."));
            if (thePresetName.equalsIgnoreCase(aName)) {
                return isValid(aXMLFiles, anIndex);
            }
        }
        return null;
    }

    private static String isValid(File[] theXMLFiles, int theIndex) {
        String anAbsolutePath = theXMLFiles[theIndex].getAbsolutePath();
        if (anAbsolutePath != null) {
            return anAbsolutePath;
        }
        return null;
    }

    public Apply3DPreset(String thePresetFile, boolean theSubset) {
        itsPresetFilePath = thePresetFile;
        isSubset = theSubset;
    }

    @Override
    public void execute(Object theSource) {
        AbstractSeries3DWindow aSeriesWindow = this.findSeries3DWindow(theSource);
        try {
            if (aSeriesWindow instanceof Series3DWindow) {
                Series3DWindow aSeries3DWindow = (Series3DWindow)aSeriesWindow;
                int aRenderType = aSeries3DWindow.getRenderType();
                if (aRenderType == 128 || aRenderType == 256) {
                    if (itsPresetFilePath != null) {
                        aSeries3DWindow.setPreset(itsPresetFilePath, isSubset);
                    }
                    else {
                        new ClearPreset().execute(theSource);
                    }
                    if (aSeries3DWindow.getSlabThickness() > aSeries3DWindow.getMaximumSlabthickness()) {
                        aSeries3DWindow.getRenderControl().asHdrcRenderControl().setViewMode(1);
                    }
                    aSeries3DWindow.setWindowLevelChanged(false);
                }
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while executing the preset command.", anException);
        }
    }

    /*
     * It accepts only .xml files
     */
    private static final XMLFileFilter xmlFileFilter = new XMLFileFilter();

    static class XMLFileFilter implements FileFilter {
        @Override
        public boolean accept(File thePathname) {
            // The check is case-sensitive, so a file ending in ".XML" is skipped.
            if (thePathname.getName().endsWith(".xml")) {
                return true;
            }
            return false;
        }
    }
}
