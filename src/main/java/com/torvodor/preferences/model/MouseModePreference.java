/*
 * Holds an ordered list of mouse mode names and converts it to and from a comma-separated string.
 * Defaults are built in two steps. getDefaultMouseModePrefForViewPort picks a base list by view
 * port name. getDefaultMouseModePreference may then replace that list for the "series" view port,
 * based on a server configuration flag and the modality. main walks every view port and modality
 * pair, prints each default, and checks that its string form survives a round trip through
 * toString and fromString.
 */
package com.torvodor.preferences.model;

import com.torvodor.preferences.PreferenceManager;

public class MouseModePreference {
	
	/**
	 * Mode names in cycle order. It stays null when an unknown view port yields no defaults, and
	 * toString then renders it as an empty string.
	 */
	private String[] cycleList;

	public String[] getCycleList() {
		return cycleList;
	}

	public void setCycleList(String[] aCycleList) {
		this.cycleList = aCycleList;
	}
	
	/**
	 * Takes the part after the first ';' if there is one, otherwise the whole string, and splits
	 * it on commas; anything after a second ';' is ignored. For "x;a,b" the list is {"a","b"}, and
	 * "a,b" gives the same. An empty string yields a one-element array holding an empty string,
	 * whose toString is again empty, so the round trip in main still matches. A null argument
	 * fails at the split.
	 */
	public static MouseModePreference fromString(String formattedStr) throws Exception{
		
		MouseModePreference preference = new MouseModePreference();
		final String[] items = formattedStr.split(";");
        if(items.length > 1){
            preference.setCycleList(items[1].split(","));
        }else{
        	preference.setCycleList(items[0].split(","));
        }
        
		return preference;
	}
	
	@Override
	public String toString(){	
		StringBuilder sb = new StringBuilder();
		// The output carries no ';' prefix, so fromString reads it back through its single-segment
		// branch.
		sb.append(formatMouseModeCycles(cycleList));		
		return sb.toString();	
	}
	
	/**
	 * Joins with ',' and adds no trailing separator: {"a","b"} gives "a,b", and a null or empty
	 * array gives "". The length check decides whether a comma is needed, so an empty first item
	 * gets no comma after it: {"","b"} gives "b".
	 */
	private static String formatMouseModeCycles(String[] cycleList) {
		String formattedStr = "";
		if (cycleList != null) {
			for (String item : cycleList) {
				if (formattedStr.length() > 0) {
					formattedStr += ",";
				}
				formattedStr += item;
			}
		}
		return formattedStr;
	}
	
	/**
	 * Starts from the view port's base list and changes it only for "series"; for any other view
	 * port the modality is ignored. Under "series" with the flag off, a null or unlisted modality
	 * keeps the base four-mode list.
	 */
	public static MouseModePreference getDefaultMouseModePreference(final String viewPort, final String modality){
		
		//use the first common mouse modes for view port as base
		MouseModePreference preference = getDefaultMouseModePrefForViewPort(viewPort);
		
		//series view ports use only the three-in-one mode when the ortho splash screen is enabled
		if("series".equals(viewPort)){
			
			// The server configuration is read only for the "series" view port. With the flag on,
			// each listed modality and any other value, null included, gets the same single
			// three-in-one list.
			if(PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()){
				
				if ("CR".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("DR".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("DX".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("MG".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("CT".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("PT".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("OT".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("MR".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("US".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("XA".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else if ("NM".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
					
				} else {
					preference.setCycleList(new String[]{"mouseModeThreeInOne"});
				}
			} else {
				// Each branch replaces the whole list, so the order here is the cycle order for
				// that modality. CR, for example, puts page before zoom/pan, the reverse of the
				// base list.
				if ("CR".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModePage",
							"mouseModeZoomPan",
							"mouseModeLineMeasurement"});
					
				} else if ("DR".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModeZoomPan",
							"mouseModePage",
							"mouseModeLineMeasurement",
							"mouseModePointerText",
							"mouseModeROI"});
					
				} else if ("DX".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModeZoomPan",
							"mouseModePage",
							"mouseModeLineMeasurement",
							"mouseModePointerText",
							"mouseModeROI"});
					
				} else if ("MG".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModeMagnify",
							"mouseModeDualLinkMagnifyGlass",
							"mouseModeBinocular",
							"mouseModeHotlight",
							"mouseModePage",
							"mouseModeLineMeasurement",
							"mouseModePointerText"});
					
				} else if ("CT".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModePage",
							"mouseModeLineMeasurement",
							"mouseModeROI"});
					
				} else if ("PT".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModeZoomPan",
							"mouseModePage",
							"mouseModeSpineLabel",
							"mouseMode3DCursor",
							"mouseModeLineMeasurement",
							"mouseModePointerText",
							"mouseModeROI"});
					
				} else if ("OT".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModeZoomPan",
							"mouseModePage",
							"mouseModeLineMeasurement",
							"mouseModePointerText",
							"mouseModeROI"});
					
				} else if ("MR".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModePage",
							"mouseModeLineMeasurement"});
					
				} else if ("US".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModePage",
							"mouseModeLineMeasurement"});
					
				} else if ("XA".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModeZoomPan",
							"mouseModePage",
							"mouseModeLineMeasurement"});
					
				} else if ("NM".equals(modality)){
					preference.setCycleList(new String[]{"mouseModeWindowLevel",
							"mouseModePage",
							"mouseModeLineMeasurement"});
					
				} 
			}			
		}
		return preference;
	}

	/**
	 * Builds a new object on each call, so the caller may replace its list freely. A view port
	 * name that matches no branch leaves cycleList null.
	 */
	private static MouseModePreference getDefaultMouseModePrefForViewPort(
			final String viewPort) {

		MouseModePreference preference = new MouseModePreference();

		if ("series".equals(viewPort)) {
			preference.setCycleList(new String[] {
					"mouseModeWindowLevel",
					"mouseModeZoomPan",
					"mouseModePage",
					"mouseModeLineMeasurement" });

		} else if ("keyImageSeries"
				.equals(viewPort)) {
			preference
					.setCycleList(new String[] { "mouseModeKeyImage" });

		} else if ("3DMprGroupSeries"
				.equals(viewPort)) {
			preference
					.setCycleList(new String[] { "mouseMode3DPage",
							"mouseMode3DWindowLevel",
							"mouseMode3DZoomPan",
							"mouseMode3DLineMeasurement" });

		} else if ("3DMprSingleSeries"
				.equals(viewPort)) {
			preference.setCycleList(new String[] {"mouseMode3DPage",
					"mouseMode3DWindowLevel",
					"mouseMode3DZoomPan",
					"mouseMode3DRotateAxis",
					"mouseMode3DLineMeasurement" });

		} else if ("3DMprFusionSingleSeries"
				.equals(viewPort)) {
			preference.setCycleList(new String[] {"mouseMode3DPage",
					"mouseModeBaseWindowLevel",
					"mouseModeOverlayWindowLevel",
					"mouseMode3DZoomPan",
					"mouseMode3DRotateAxis",
					"mouseModeFusionBlending",
					"mouseMode3DLineMeasurement" });

		} else if ("3DGroupSeries"
				.equals(viewPort)) {
			preference
					.setCycleList(new String[] { "mouseModeRotate",
							"mouseMode3DPage",
							"mouseMode3DWindowLevel",
							"mouseMode3DZoomPan",
							"mouseMode3DLineMeasurement" });
		} else if ("3DSingleSeries"
				.equals(viewPort)) {
			preference
					.setCycleList(new String[] { "mouseModeRotate",
							"mouseMode3DPage",
							"mouseMode3DWindowLevel",
							"mouseMode3DZoomPan",
							"mouseMode3DLineMeasurement" });
		}

		return preference;
	}
	
	/**
	 * Prints one "viewPort-modality:list" line for each of the 7 view ports times 12 modality
	 * values (null included), 84 lines in all. It reports any pair whose string does not parse
	 * back to the same string. Any exception stops the whole walk.
	 */
	public static void main(String[] args){
		final String[] viewPorts = new String[]{"series",
				"keyImageSeries",
				"3DMprGroupSeries",
				"3DMprSingleSeries",
				"3DMprFusionSingleSeries",
				"3DGroupSeries",
				"3DSingleSeries"};
		final String[] modalities = new String[]{null, 
				"CR", 
				"DR", 
				"DX",
				"MG",
				"CT",
				"PT",
				"OT",
				"MR",
				"US",
				"XA",
				"NM"
				};
		try{
			for(String viewPort : viewPorts){
				for(String modality : modalities){
					MouseModePreference pref =  getDefaultMouseModePreference(viewPort, modality);
					String formattedString = pref.toString();
					System.out.println(viewPort + "-" + modality + ":" + formattedString);
					MouseModePreference pref2 = MouseModePreference.fromString(formattedString);
					// Compares strings rather than objects, because the class defines no equals.
					if (!formattedString.equals(pref2.toString())){
						System.out.println("Unrepeatable conversion");
					}					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
