package com.torvodor.viewer.command.threed;

/**
 * All behaviour is inherited from AnteriorOrientation.
 */
public class CoronalOrientation extends AnteriorOrientation
{
	// No functional difference between coronal and anterior.
	//
}
