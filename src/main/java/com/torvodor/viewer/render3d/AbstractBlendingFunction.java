/*
 * Declares a settable and readable blend percentage for image blending objects.
 */
package com.torvodor.viewer.render3d;

public interface AbstractBlendingFunction {
	public void setBlendingPercentage(double overlayPercent);
	public double getBlendingPercentage();	
}
