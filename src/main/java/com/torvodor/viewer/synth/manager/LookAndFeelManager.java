/*
 * Loads a Synth look and feel from an XML resource beside this class and installs it through
 * UIManager, picking the light or the standard file from a flag kept for later queries.
 * initLookAndFeel has to run before the other setters, since they only reinstall the cached
 * instance it stores and do nothing while it is null. The no-argument setter also wraps Synth's
 * current style factory in TorvodorSynthStyleFactory, which puts the menu font on menu regions and
 * a right inset on one named tabbed pane, leaving every other lookup to the wrapped factory.
 */
package com.torvodor.viewer.synth.manager;

import com.torvodor.viewer.command.MenuCommandAdapter;
import com.torvodor.viewer.synth.ui.common.FixedFontMenuItem;

import java.awt.Color;
import java.awt.Insets;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.plaf.synth.SynthStyle;
import javax.swing.plaf.synth.SynthStyleFactory;

import org.apache.log4j.Logger;

import sun.swing.plaf.synth.DefaultSynthStyle;

public class LookAndFeelManager {
    private static final boolean RESET_SYNTH_LOOK_AND_FEEL_IS_DISABLED = true;

    private static final Logger m_logger = Logger.getLogger(LookAndFeelManager.class);
    public static boolean USE_SYNTH_LF = true;

    private static String m_sSynthFileName = "Phoenix_Synth_LF.xml";
    private static String m_sSynthFileNameLight = "Phoenix_Synth_LF_Light.xml";
    /**
     * Set by initLookAndFeel; stays null if loading failed, which makes every setter a no-op.
     */
    private static SynthLookAndFeel m_appLF;
    /**
     * Created on first use and reused, so it always wraps the factory that was current on that
     * first call.
     */
    private static TorvodorSynthStyleFactory itsStyleFactory;

   	private static boolean m_useLightUI = false;

   	public static boolean useLightUI() {
   		return m_useLightUI;
   	}

    public static void initLookAndFeel(boolean useLightUI) {
    	m_useLightUI = useLightUI;

        // The flag is stored before choosing the file so useLightUI and getFieldBackgroundColour
        // match what gets loaded.
        String aLookAndFeelFileName = m_useLightUI ? m_sSynthFileNameLight : m_sSynthFileName;

        m_appLF = getSynthLookAndFeel(aLookAndFeelFileName);
        setSynthLookAndFeel(m_appLF);
    }

    /**
     * Relative name is resolved against this class's package; any failure, including the
     * missing-resource case thrown just below, is logged and yields null.
     */
    private static SynthLookAndFeel getSynthLookAndFeel(String theFileName) {
        try {
            URL resource = LookAndFeelManager.class.getResource(theFileName);

            if (resource == null) {
                throw new NullPointerException("Synth File Not Found");
            }

            SynthLookAndFeel lookAndFeel = new SynthLookAndFeel();
            lookAndFeel.load(resource);

            return lookAndFeel;
        } catch (ParseException pex) {
            m_logger.error("Error loading synth L&F file : " + theFileName + ", Parsing Error", pex);
        } catch (IOException ioex) {
            m_logger.error("Error loading synth L&F file : " + theFileName, ioex);
        } catch (Exception ex) {
            m_logger.error("Error loading synth L&F file : " + theFileName, ex);
        }

        return null;
    }

    public static void setSynthLookAndFeel() {
        if (USE_SYNTH_LF) {
            // Reinstalls the cached look and feel before the factory is replaced, so the custom
            // factory applies to styles looked up afterwards.
            setSynthLookAndFeel(m_appLF);

            if (itsStyleFactory == null) {
                itsStyleFactory = new TorvodorSynthStyleFactory(SynthLookAndFeel.getStyleFactory());
            }
            SynthLookAndFeel.setStyleFactory(itsStyleFactory);
        }
    }

    public static void setSynthLookAndFeel(String sSkinName) {
        setSynthLookAndFeel(m_appLF);
    }

    /**
     * Null is ignored, leaving the current look and feel in place.
     */
    private static void setSynthLookAndFeel(SynthLookAndFeel lookAndFeel) {
        if (lookAndFeel == null) {
            return;
        }

        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception e) {
            //just to be safe we don't get an unexpected exception no matter what, grab Exception and not just UnsupportedLookAndFeelException
            m_logger.error("Error getting specified look and feel " + lookAndFeel, e);
            m_logger.warn("Couldn't get specified look and feel (" + lookAndFeel + "), for some reason. Using the default look and feel");
            resetSystemLookAndFeel();
        }
    }

    public static void resetSystemLookAndFeel() {
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("Reset synth look and feel called");
		}
    }

    /**
     * Only adjusts styles that the wrapped factory returns as DefaultSynthStyle; other style types
     * and all other regions are returned unchanged by the final fallback.
     */
    public static class TorvodorSynthStyleFactory extends SynthStyleFactory {
        private SynthStyleFactory itsWrappedFactory;

        TorvodorSynthStyleFactory(SynthStyleFactory theFactory) {
            itsWrappedFactory = theFactory;
        }

        @Override
        public SynthStyle getStyle(JComponent theComp, Region theID) {
            if (theID != null) {
                // FixedFontMenuItem menus drop through to the plain lookup at the end, so they
                // keep their own font.
                if (theID.equals(Region.MENU_ITEM) ||
                    theID.equals(Region.MENU) ||
                    theID.equals(Region.RADIO_BUTTON_MENU_ITEM) ||
                    theID.equals(Region.CHECK_BOX_MENU_ITEM)) {

                    // If it has a fixed font then we don't want to reset the font
                    if ( theComp != null && theComp instanceof FixedFontMenuItem ){
                        // do nothing
                    } else {
                        SynthStyle aStyle = itsWrappedFactory.getStyle(theComp, theID);
                        if (aStyle instanceof DefaultSynthStyle) {
                            DefaultSynthStyle aDefStyle = (DefaultSynthStyle) aStyle;
                            aDefStyle.setFont(MenuCommandAdapter.getMenuFont());
                            return aDefStyle;
                        }
                    }
                } else if((theComp instanceof JTabbedPane)&&("DialogTabbedPane".equals(theComp.getName()))&&theID == Region.TABBED_PANE_TAB_AREA)
                {
                    SynthStyle aStyle = itsWrappedFactory.getStyle(theComp, theID);
                    if (aStyle instanceof DefaultSynthStyle){
                        DefaultSynthStyle aDefStyle = (DefaultSynthStyle) aStyle;
                        aDefStyle.setInsets( new java.awt.Insets(0,0,0,15) );
                        return aDefStyle;
                    }
                }
            }

            return itsWrappedFactory.getStyle(theComp, theID);
        }
    }

	public static Color getFieldBackgroundColour() {
		// White for the light UI and light gray otherwise, following the flag set by
		// initLookAndFeel.
		return useLightUI() ? Color.WHITE : Color.lightGray;
	}



}
