/*
 * Supplies two fixed tables of ten window appearance entries, one in colour and one in grey tones,
 * each entry pairing an index with window, selected-window and display-control colours and an icon
 * name. Both tables are built once when the class loads. Callers fetch a whole table through its
 * getter and pick one entry with getByIndex. The getters hand out the stored arrays themselves, so
 * any change a caller makes to an entry is seen by every later caller.
 */
package com.torvodor.viewer.ui;

import java.awt.Color;

public class WindowModelSettings {

	/**
	 * Key strings, one per table. Nothing in this class reads them; they are only exposed to
	 * callers.
	 */
	public static final  String COLOR_WINDOW_MODEL     = "colorWindowModel";
	public static final  String GREYSCALE_WINDOW_MODEL = "greyscaleWindowModel";
	/**
	 * One entry of a table: its index, three colours and an icon name. Every field has a setter,
	 * so an entry taken from a shared table can be changed in place.
	 */
	public static class WindowModel {
		private int    index;
		private Color  windowColor;
		private Color  windowSelectedColor;
		private Color  studyDisplayControlColor;
		private String iconName;

		public WindowModel(int anIndex,
				Color aColor,
				Color aSelectedColor,
				Color aDisplayControlColor,
				String theIconName){
			super();
			index = anIndex;
			windowColor = aColor;
			windowSelectedColor = aSelectedColor;
			studyDisplayControlColor = aDisplayControlColor;
            iconName = theIconName;
		}

		public String getIconName() {
			return iconName;
		}

		public void setIconName(String iconName) {
			this.iconName = iconName;
		}

		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public Color getStudyDisplayControlColor() {
			return studyDisplayControlColor;
		}
		public void setStudyDisplayControlColor(Color studyDisplayControlColor) {
			this.studyDisplayControlColor = studyDisplayControlColor;
		}
		public Color getWindowColor() {
			return windowColor;
		}
		public void setWindowColor(Color windowColor) {
			this.windowColor = windowColor;
		}
		public Color getWindowSelectedColor() {
			return windowSelectedColor;
		}
		public void setWindowSelectedColor(Color windowSelectedColor) {
			this.windowSelectedColor = windowSelectedColor;
		}
	}

	/**
	 * Indexes run 1 to 9 and then 0, so array position and index differ by one except for the last
	 * slot. Entry 1 has its own blue-toned window colours (32,61,93 and 77,114,140). The other
	 * nine share grey 60 with selected grey 96. All ten share control colour 32.
	 */
	private static WindowModel[] colorWindowModel = {
			new WindowModel(1, new Color( 32,  61,  93), new Color( 77, 114, 140), new Color( 32,  32,  32), "study_id_p.png"),
			new WindowModel(2, new Color( 60,  60,  60), new Color( 96,  96,  96), new Color( 32,  32,  32), "study_id_2.png"),
			new WindowModel(3, new Color( 60,  60,  60), new Color( 96,  96,  96), new Color( 32,  32,  32), "study_id_3.png"),
			new WindowModel(4, new Color( 60,  60,  60), new Color( 96,  96,  96), new Color( 32,  32,  32), "study_id_4.png"),
			new WindowModel(5, new Color( 60,  60,  60), new Color( 96,  96,  96), new Color( 32,  32,  32), "study_id_5.png"),
			new WindowModel(6, new Color( 60,  60,  60), new Color( 96,  96,  96), new Color( 32,  32,  32), "study_id_6.png"),
			new WindowModel(7, new Color( 60,  60,  60), new Color( 96,  96,  96), new Color( 32,  32,  32), "study_id_7.png"),
			new WindowModel(8, new Color( 60,  60,  60), new Color( 96,  96,  96), new Color( 32,  32,  32), "study_id_8.png"),
			new WindowModel(9, new Color( 60,  60,  60), new Color( 96,  96,  96), new Color( 32,  32,  32), "study_id_9.png"),
			new WindowModel(0, new Color( 60,  60,  60), new Color( 96,  96,  96), new Color( 32,  32,  32), "study_id_c.png")
	};

	/**
	 * Same index order as the colour table. Entry 1 is darkest, with window 10, selected 32 and
	 * control 24. The rest use window 48, selected 96 and control 72.
	 */
	private static WindowModel[] greyscaleWindowModel = {
			new WindowModel(1, new Color( 10,  10,  10), new Color( 32,  32,  32), new Color( 24,  24,  24), "study_id_p.png"),
			new WindowModel(2, new Color( 48,  48,  48), new Color( 96,  96,  96), new Color( 72,  72,  72), "study_id_2.png"),
			new WindowModel(3, new Color( 48,  48,  48), new Color( 96,  96,  96), new Color( 72,  72,  72), "study_id_3.png"),
			new WindowModel(4, new Color( 48,  48,  48), new Color( 96,  96,  96), new Color( 72,  72,  72), "study_id_4.png"),
			new WindowModel(5, new Color( 48,  48,  48), new Color( 96,  96,  96), new Color( 72,  72,  72), "study_id_5.png"),
			new WindowModel(6, new Color( 48,  48,  48), new Color( 96,  96,  96), new Color( 72,  72,  72), "study_id_6.png"),
			new WindowModel(7, new Color( 48,  48,  48), new Color( 96,  96,  96), new Color( 72,  72,  72), "study_id_7.png"),
			new WindowModel(8, new Color( 48,  48,  48), new Color( 96,  96,  96), new Color( 72,  72,  72), "study_id_8.png"),
			new WindowModel(9, new Color( 48,  48,  48), new Color( 96,  96,  96), new Color( 72,  72,  72), "study_id_9.png"),
			new WindowModel(0, new Color( 48,  48,  48), new Color( 96,  96,  96), new Color( 72,  72,  72), "study_id_c.png")
	};

	/**
	 * Returns the live array rather than a copy, so writes to its slots or entries affect every
	 * user of this table.
	 */
	public static WindowModel[] getColorWindowModel() {
		return colorWindowModel;
	}
	private static void setColorWindowModel(WindowModel[] theColorWindowModel) {
		colorWindowModel = theColorWindowModel;
	}
	public static WindowModel[] getGreyscaleWindowModel() {
		return greyscaleWindowModel;
	}
	private static void setGreyscaleWindowModel(WindowModel[] theGreyscaleWindowModel) {
		greyscaleWindowModel = theGreyscaleWindowModel;
	}
	/**
	 * Linear scan that returns the first entry whose index matches, or null when none does. For
	 * example, getByIndex(getColorWindowModel(), 0) walks all ten entries and returns the last
	 * one, whose icon is study_id_c.png. A call with index 10 returns null. A null array or a null
	 * slot throws NullPointerException.
	 */
	public static  WindowModel getByIndex(WindowModel[] thePrefs, int theIndex) {
		WindowModel aWindowPrefs = null;
		for (int i=0; i < thePrefs.length; i++) {
			aWindowPrefs = thePrefs[i];
			if (aWindowPrefs.getIndex() == theIndex) {
				return aWindowPrefs;
			} // if
		} // for
		return null;
	} // getByIndex
} // WindowModelSettings
