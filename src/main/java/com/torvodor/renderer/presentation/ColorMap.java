package com.torvodor.renderer.presentation;

import com.torvodor.util.TorvodorApplicationDirectoryLocator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * A class used to encode a ColorMap.
 */
public class ColorMap {
    /** Folder where colormap files can be found. */
    public static final String COLORMAPS_FOLDER = TorvodorApplicationDirectoryLocator.getViewerJarPath().replace('\\', '/') + "/color-table";
    /** Colormap file name. */
    private final String m_sNameColorMap;
    /** MapLut values. */
    private short[] values_ = null;

    /**
     * Constructs a ColorMap with given name.
     * @param sNameColorMap colormap's file name.
     */
    public ColorMap (String sNameColorMap) {
        this.m_sNameColorMap = sNameColorMap;
    }

    public String getColorMapFile() {
        return this.m_sNameColorMap;
    }

    @Override
    public String toString() {
        return  "  ColorMap " + this.m_sNameColorMap + " [ values= " + Arrays.toString(this.values_) + " ]";
    }

    /**
     * Retrieves the ColorMap values.
     * @return the ColorMap values as an array of 256 x RGB (r:0-255,g:0-255,b:0-255).
     */
    public short[] getColorMapValues() {
        // A null name or "GrayScale" means there is no color table, and the caller gets null.
        // Loaded values are cached. After a failed load the cache stays null, so the next call
        // tries the file again.
        if ((this.m_sNameColorMap == null) || (this.m_sNameColorMap.compareTo("GrayScale") == 0)) {
            return null;
        } else if (this.values_ != null) {
            return this.values_;
        } else {
            // 768 = 256 entries × 3 (R, G, B). Shorts hold the unsigned 0–255 range, so byte -1
            // becomes 255.
            this.values_ = new short[768];
            File file = new File (COLORMAPS_FOLDER, this.m_sNameColorMap);
            byte[] bValues = new byte[768];
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(bValues);
                for (int i = 0; i < bValues.length; i++) {
                    short v = bValues[i];
                    // convert the signed byte to its unsigned value
                    this.values_[i] = (short) ((v >= 0) ? v : v + 256);
                }
            } catch (Exception e) {
                System.out.println("\n[" + Thread.currentThread().getName() +
                        "] Exception retrieving url=" + file);
                e.printStackTrace();
                this.values_ = null;
            }
            return this.values_;
        }
    }
}
