/*
 * Turns a mouse drag into successive window width and center values for image display. The
 * constructor fixes the limits and how many window units one pixel of movement is worth. Each
 * getAdjustedWindowLevel call applies only the movement since the previous call, so calls must
 * follow the drag in order, and the clamped result carries into the next step.
 */
package com.torvodor.viewer.command.util;

public class WindowLevelAdjuster {
	private int lastCursorX = 0;
	private int lastCursorY = 0;
	private double lastWindowWidth = 0;
	private double lastWindowCenter = 0;

	private double minWindowWidth = 0;
	private double maxWindowWidth = 0;
	private double minWindowCenter = 0;
	private double maxWindowCenter = 0;
	private double widthUnitsPerHorizontalPixel = 0;
	private double centerUnitsPerVerticalPixel = 0;
	private boolean adjustRange = false;

	public WindowLevelAdjuster(int startCursorX, int startCursorY, double viewportWidth, double viewportHeight, double startWindowWidth, double startWindowCenter, //
			double minWindowWidth, double maxWindowWidth, double minWindowCenter, double maxWindowCenter, boolean invertCenter, boolean adjustRange, boolean isPET) {
		this.lastCursorX = startCursorX;
		this.lastCursorY = startCursorY;
		this.lastWindowWidth = startWindowWidth;
		this.lastWindowCenter = startWindowCenter;

		this.minWindowWidth = minWindowWidth;
		this.maxWindowWidth = maxWindowWidth;
		this.minWindowCenter = minWindowCenter;
		this.maxWindowCenter = maxWindowCenter;
		this.adjustRange = adjustRange;

		double scale = 1.0;
		if (isPET) {
			scale = 0.5;
		}
		// Example: a maximum width of 4000 over an 800-pixel viewport gives 5 width units per
		// pixel, or 2.5 for PET. The center rate spreads the center range over the viewport height
		// and flips sign when invertCenter is set.
		this.widthUnitsPerHorizontalPixel = scale * maxWindowWidth / viewportWidth;
		this.centerUnitsPerVerticalPixel = scale * ((maxWindowCenter - minWindowCenter) / viewportHeight) * (invertCenter ? -1 : 1);
	}

	public double[] getAdjustedWindowLevel(int cursorX, int cursorY) {
		int deltaX = cursorX - lastCursorX;
		int deltaY = cursorY - lastCursorY;
		lastCursorX = cursorX;
		lastCursorY = cursorY;
		double deltaHorizontal = deltaX * widthUnitsPerHorizontalPixel;
		double deltaVertical = deltaY * centerUnitsPerVerticalPixel;

		// In range mode, vertical movement shifts the lower bound and horizontal movement shifts
		// the upper one. Example: width 100, center 50, deltaVertical 120 and deltaHorizontal 0
		// give lower 120 and upper 100. Since they crossed, upper becomes 121, so the width is 1
		// and the center 120.5.
		if (adjustRange) {
			double lower = lastWindowCenter - (lastWindowWidth / 2) + deltaVertical;
			double upper = lastWindowCenter + (lastWindowWidth / 2) + deltaHorizontal;
			if (upper - lower <= 0) {
				if (deltaVertical > deltaHorizontal) {
					upper = lower + 1;
				} else {
					lower = upper - 1;
				}
			}
			lastWindowWidth = upper - lower;
			lastWindowCenter = (lower + upper) / 2;
		} else {
			lastWindowWidth += deltaHorizontal;
			lastWindowCenter += deltaVertical;
		}

		// Clamping happens after either mode, so the stored width and center never leave the
		// configured limits. The returned array holds the width first, then the center.
		lastWindowWidth = Math.max(lastWindowWidth, minWindowWidth);
		lastWindowWidth = Math.min(lastWindowWidth, maxWindowWidth);
		lastWindowCenter = Math.max(lastWindowCenter, minWindowCenter);
		lastWindowCenter = Math.min(lastWindowCenter, maxWindowCenter);

		return new double[] { lastWindowWidth, lastWindowCenter };
	}
}
