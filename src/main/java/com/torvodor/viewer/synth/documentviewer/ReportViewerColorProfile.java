/*
 * Supplies the colors for the report viewer's panels, tiles, scroll bars, buttons and text. Each
 * mode-aware getter asks LookAndFeelManager.useLightUI() on every call and picks a light or a dark
 * value. One shared instance is created when the class loads and is returned by getInstance(); it
 * holds no state of its own, so each answer follows whatever mode is active when the getter runs.
 * All values come from a fixed set of private constants that many getters share.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Color;

//Singleton Class
public class ReportViewerColorProfile {

	/**
	 * Palette constants are reused across getters, so changing one value recolors every element
	 * whose getter returns it; for example the (199, 199, 199) constant backs the light-mode
	 * background, scroll, tile, scroll bar background and indicator colors.
	 */
	private static final Color Color_70_70_70 = new Color(70, 70, 70);
	private static final Color Color_52_50_52 = new Color(52, 50, 52);
	private static final Color Color_255_255_255 = new Color(255, 255, 255);

	private static final Color Color_192_191_192 = new Color(192, 191, 192);
	private static final Color Color_0_155_239 = new Color(0, 155, 239);
	private static final Color Color_59_59_59 = new Color(59, 59, 59);

	private static final Color Color_17_17_17 = new Color(17, 17, 17);
	private static final Color Color_35_35_35 = new Color(35, 35, 35);
	private static final Color Color_37_37_37 = new Color(37, 37, 37);
	private static final Color Color_199_199_199 = new Color(199, 199, 199);
	private static final Color Color_159_159_159 = new Color(159, 159, 159);
	private static final Color Color_169_169_169 = new Color(169, 169, 169);

	private static final Color Color_149_196_243 = new Color(149, 196, 243);
	private static final Color Color_0_0_0 = new Color(0, 0, 0);

	private static final Color Color_121_121_121 = new Color(121, 121, 121);
	private static final Color Color_4_124_192 = new Color(4, 124, 192);
	private static final Color Color_89_88_89 = new Color(89, 88, 89);
	private static final Color Color_166_165_166 = new Color(166, 165, 166);
	private static final Color Color_216_216_216 = new Color(216, 216, 216);
	private static final Color Color_234_234_234 = new Color(234, 234, 234);

	private static final Color Color_90_170_250 = new Color(90, 170, 250);
	private static final Color Color_181_209_255 = new Color(181, 209, 255);
	/**
	 * Holds RGB (51, 153, 255); its only use is as the light-mode value of
	 * getReportDateTimeTextOutColor.
	 */
	private static final Color Color_4_109_152 = new Color(51,153,255);
	
	private static final Color Color_39_39_39 = new Color(39, 39, 39);

	/**
	 * Built eagerly during class initialization, so getInstance never returns null and needs no
	 * locking.
	 */
	private static final ReportViewerColorProfile reportViewerColorProfile = new ReportViewerColorProfile();

	public static ReportViewerColorProfile getInstance() {
		return reportViewerColorProfile;
	}

	/**
	 * Each mode-aware getter returns the first constant in light mode and the second otherwise;
	 * because the mode is read per call, a component that stores the returned Color keeps the old
	 * shade after a mode change until it calls the getter again.
	 */
	public Color getBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_199_199_199 : Color_52_50_52;
	}

	// ReportViewerContainer
	public Color getReportViewerContainerBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_234_234_234 : Color_70_70_70;
	}

	public Color getPriorsStudyInfoTilesBgColor() {
		return LookAndFeelManager.useLightUI() ? Color_216_216_216 : Color_70_70_70;
	}

	public Color getPrimaryStudyInfoTileBgColor() {
		return LookAndFeelManager.useLightUI() ? Color_216_216_216 : Color_52_50_52;
	}

	public Color getStudyInformationContainerBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_166_165_166 : Color_52_50_52;
	}

	/**
	 * Unlike most backgrounds here, the dark-mode value is pure white, lighter than the light-mode
	 * gray.
	 */
	public Color getIndicatorLabelBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_199_199_199 : Color_255_255_255;
	}

	public Color getScrollUIColor() {
		return LookAndFeelManager.useLightUI() ? Color_199_199_199 : Color_52_50_52;
	}

	public Color getJSeparatorBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_159_159_159 : Color_70_70_70;
	}

	public Color getReportInfoContainerBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_159_159_159 : Color_70_70_70;
	}

	public Color getReportHeaderPanelBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_192_191_192 : Color_70_70_70;
	}

	public Color getStudyTilesBorderColor() {
		return LookAndFeelManager.useLightUI() ? Color_159_159_159 : Color_70_70_70;
	}

	public Color getTilesScrollBarBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_199_199_199 : Color_52_50_52;
	}

	public Color getTilesScrollBarColor() {
		return LookAndFeelManager.useLightUI() ? Color_159_159_159 : Color_70_70_70;
	}

	public Color getTilesBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_199_199_199 : Color_52_50_52;
	}

	public Color getTilesSelectionBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_169_169_169 : Color_89_88_89;
	}

	/**
	 * The top, middle and bottom colors differ only in dark mode (gray levels 35, 37 and 17); in
	 * light mode all three are (159, 159, 159).
	 */
	public Color getStudyInformationContainerTopColor() {
		return LookAndFeelManager.useLightUI() ? Color_159_159_159 : Color_35_35_35;
	}

	public Color getStudyInformationContainerBottomColor() {
		return LookAndFeelManager.useLightUI() ? Color_159_159_159 : Color_17_17_17;
	}

	public Color getStudyInformationContainerMiddleColor() {
		return LookAndFeelManager.useLightUI() ? Color_159_159_159 : Color_37_37_37;
	}

	/**
	 * Background and paint colors of the action button return the same constants in both modes.
	 */
	public Color getActionButtonBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_159_159_159 : Color_70_70_70;
	}

	public Color getActionButtonPaintColor() {
		return LookAndFeelManager.useLightUI() ? Color_159_159_159 : Color_70_70_70;
	}

	public Color getActionButtonTextColor() {
		return LookAndFeelManager.useLightUI() ? Color_4_124_192 : Color_149_196_243;
	}

	public Color getReportDateTimeTextColor() {
		return LookAndFeelManager.useLightUI() ? Color_4_124_192 : Color_90_170_250;
	}
	
	
	public Color getReportDateTimeTextOutColor() {
		return LookAndFeelManager.useLightUI() ? Color_4_109_152 : Color_181_209_255;
	}



	public Color getReportStatusDocumentTitleColor() {
		return LookAndFeelManager.useLightUI() ? Color_89_88_89 : Color_255_255_255;
	}

	public Color primaryTilesSelectionColor() {
		return LookAndFeelManager.useLightUI() ? Color_169_169_169 : Color_0_0_0;
	}

	public Color getStudyTilesDateTimeTextFontColor() {
		return LookAndFeelManager.useLightUI() ? Color_70_70_70 : Color_255_255_255;
	}

	public Color getStudyTilesTextFontColor() {
		return LookAndFeelManager.useLightUI() ? Color_89_88_89 : Color_192_191_192;
	}

	/**
	 * This getter and the next two ignore the light/dark setting and return the same color in both
	 * modes.
	 */
	public Color getThumbColor() {
		return Color_121_121_121;
	}

	public Color getStudyTilesSelectionColor() {
		return Color_0_155_239;
	}

	public Color StudyInfoContainerBorderColor() {
		return Color_59_59_59;
	}

	public Color getReportPanelBackgroundColor() {
		return LookAndFeelManager.useLightUI() ? Color_192_191_192 : Color_39_39_39;
	}

	public Color getReportPanelTextColor() {
		// Dark mode uses Color.white, which equals the (255, 255, 255) constant in value.
		return LookAndFeelManager.useLightUI() ? Color_89_88_89 : Color.white;
	}
}
