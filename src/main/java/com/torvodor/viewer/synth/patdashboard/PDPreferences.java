/*
 * Holds the shared colors for the dashboard's exam panels and image-state panel as public static
 * fields, so an assignment changes them for every reader.
 */
package com.torvodor.viewer.synth.patdashboard;

import java.awt.Color;

public class PDPreferences {
	// Exam panel colors
	public static Color PRIMARY_EXAM_COLOR1 = new Color(77, 114, 140);
	/**
	 * All three primary-exam shades use the same RGB value.
	 */
	public static Color PRIMARY_EXAM_COLOR2 = new Color(77, 114, 140);
	public static Color PRIMARY_EXAM_COLOR3 = new Color(77, 114, 140);	
		
	public static Color OTHER_EXAM_COLOR1 = new Color(228, 228, 228);
	public static Color OTHER_EXAM_COLOR2 = new Color(210, 210, 210);
	public static Color OTHER_EXAM_COLOR3 = new Color(203, 203, 203);
	
	// Image State Panel
	public static Color IMG_STATE_COLOR_NO_VIEWED = Color.LIGHT_GRAY;
	public static Color IMG_STATE_COLOR_VIEWED = Color.GRAY;
	public static Color IMG_STATE_COLOR_ALL_VIEWED = Color.BLACK;
	public static Color IMG_STATE_COLOR_SEPARATOR = Color.WHITE;

}
