package com.torvodor.decompression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The renderable cache file as the frame loader reads it back, at the resolution it asks for. */
public class RenderableTest {
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void cacheFileServesItsOwnAndCoarserResolutions() throws Exception {
        Renderable aRenderable = new Renderable();
        aRenderable.setRows(2);
        aRenderable.setColumns(3);
        aRenderable.setScaleFactor((short) 1);
        aRenderable.allocatePixelData();
        aRenderable.getPixelData().put(5, (byte) 42);
        String aFile = new File(itsFolder.getRoot(), "frame.ren").getPath();
        aRenderable.saveToFile(aFile);
        aRenderable.delete();
        Renderable aLoaded = new Renderable();
        assertTrue(aLoaded.loadFromFile(aFile, (short) 2));
        assertEquals(42, aLoaded.getPixelData().get(5));
        assertFalse("a coarser file does not serve a finer request", new Renderable().loadFromFile(aFile, (short) 0));
        aLoaded.delete();
    }
}
