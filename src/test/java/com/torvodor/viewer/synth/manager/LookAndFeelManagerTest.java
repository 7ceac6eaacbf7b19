package com.torvodor.viewer.synth.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.junit.Test;

public class LookAndFeelManagerTest {

    /**
     * Each palette's Synth file is found beside the manager, parses and is installed, with its own
     * colours; the dark one is left loaded and the previous look and feel is put back.
     */
    @Test
    public void bothPalettesLoadAndInstall() throws Exception {
        LookAndFeel aPrevious = UIManager.getLookAndFeel();
        try {
            LookAndFeelManager.initLookAndFeel(true);
            assertTrue(UIManager.getLookAndFeel() instanceof SynthLookAndFeel);
            assertEquals(new Color(238, 238, 238), UIManager.getColor("RootPane.TreeBackgroundColor"));

            LookAndFeelManager.initLookAndFeel(false);
            assertTrue(UIManager.getLookAndFeel() instanceof SynthLookAndFeel);
            assertEquals(new Color(51, 51, 51), UIManager.getColor("RootPane.TreeBackgroundColor"));
        } finally {
            UIManager.setLookAndFeel(aPrevious);
        }
    }
}
