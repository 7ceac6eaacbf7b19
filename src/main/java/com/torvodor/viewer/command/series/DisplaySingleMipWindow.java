package com.torvodor.viewer.command.series;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.render3d.RenderControl;

/**
 * A 3D display command which displays a single MIP viewport.
 * @see Display3dWindow
 */
public class DisplaySingleMipWindow extends DisplaySingle3dWindow {
	/**
	 * Constructs a 3d MIP with default settings.
	 * @see Display3dWindow
	 */
	public DisplaySingleMipWindow() {
		itsRenderType = 2048;
	}

	/**
	 * Constructs a 3d MIP with the specified parameters.
	 * @param theInPlace - nonzero if the operation will replace the selected series/view;
	 * zero if the operation will be performed in a new series/view.
	 * @see Display3dWindow
	 */
	public DisplaySingleMipWindow(int theInPlace) {
		this();
		itsInPlace = (theInPlace != 0);
	}

	/**
	 * Constructs a 3d MIP with the specified string defining the orientation of the operation.
	 * @param theOrientation - the orientation of the MIP display
	 */
	public DisplaySingleMipWindow(String theOrientation) {
		this();
		itsBaseOrientation = stringToOrientation(theOrientation);
	}

	@Override
	public void execute(Object theSource) {
		// An orientation from the constructor wins. The preference is consulted only when none was
		// set, and the result is kept for later executions.
		if (itsBaseOrientation == null) {
			itsBaseOrientation = getOrientationFromPreference();
		}
		super.execute(theSource);
	}

	/**
	 * Reads the "defaultMIPOrthogonalOrientation" preference. A missing value, or one valueOf
	 * rejects, gives axial, as does any constant other than SAGITTAL or CORONAL.
	 */
	private RenderControl.Orientation3D getOrientationFromPreference() {
		RenderControl.Orientation3D anOrientation = RenderControl.AXIAL_ORIENTATION;
		String prefValue = PreferenceManager.getInstance()
				.getPreference("defaultMIPOrthogonalOrientation");
		EnumPreferenceTypes.DefaultMIPOrthogonalOrientation aDefaultOrientation = EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.AXIAL;
		if (prefValue != null) {
			try {
				aDefaultOrientation = EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.valueOf(prefValue);
			} catch (Exception eatIt) {
			}
		}
		if (aDefaultOrientation == EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.SAGITTAL) {
			anOrientation = RenderControl.SAGITTAL_ORIENTATION;
		} else if (aDefaultOrientation == EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.CORONAL) {
			anOrientation = RenderControl.CORONAL_ORIENTATION;
		}
		return anOrientation;
	}

}
