/*
 * Horizontal slider with one or two thumbs. Value and pixel are mapped by toX and toValue across a
 * track inset by half a thumb width at each end. A mouse press picks a thumb and moves it, and
 * dragging keeps moving it until release. Every value change goes through setValues, which clamps
 * nothing itself: the setters clamp, then setValues repaints and notifies listeners only when a
 * value actually changed.
 */
package com.torvodor.viewer.synth.ui.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Horizontal slider with a low and a high thumb that select a range between a minimum and a
 * maximum, low never above high. With one thumb it is a plain slider whose value is the low value.
 * Change listeners hear every change of either value.
 */
public class JRangeSlider extends JComponent {

	private static final long serialVersionUID = 5466468337567286393L;

	private static final int THUMB_WIDTH = 9;

	private static final int THUMB_HEIGHT = 15;

	private int itsMinimum;

	private int itsMaximum;

	private int itsLowValue;

	private int itsHighValue;

	private int itsNumberOfThumbs = 2;

	private int itsMajorTickSpacing;

	private int itsMinorTickSpacing;

	private boolean itsPaintTicks;

	/** The thumb being dragged: 0 none, 1 low, 2 high. */
	private int itsDraggedThumb;

	public JRangeSlider() {
		this(0, 100, 0, 100);
	}

	public JRangeSlider(int theMinimum, int theMaximum, int theLowValue, int theHighValue) {
		itsMinimum = theMinimum;
		// The maximum is never below the minimum. High is clamped first, then low into [minimum,
		// high]: (0, 100, 80, 20) gives high 20 and low 20.
		itsMaximum = Math.max(theMinimum, theMaximum);
		itsHighValue = clamp(theHighValue, itsMinimum, itsMaximum);
		itsLowValue = clamp(theLowValue, itsMinimum, itsHighValue);
		MouseAdapter aMouseHandler = new MouseAdapter() {
			public void mousePressed(MouseEvent theEvent) {
				if (!isEnabled()) {
					return;
				}
				int aX = theEvent.getX();
				// The nearer thumb is taken, and a tie goes to low. With one thumb, low is always
				// taken.
				itsDraggedThumb = itsNumberOfThumbs < 2
						|| Math.abs(aX - toX(itsLowValue)) <= Math.abs(aX - toX(itsHighValue)) ? 1 : 2;
				// Equal thumbs at the maximum can only move down, so the low one is taken.
				if (itsNumberOfThumbs == 2 && itsLowValue == itsHighValue) {
					// When both thumbs coincide, a press left of them takes low; otherwise high is
					// taken, unless the thumbs sit at the maximum.
					itsDraggedThumb = aX < toX(itsLowValue) || itsHighValue == itsMaximum ? 1 : 2;
				}
				// The chosen thumb jumps to the pressed point at once.
				moveThumb(aX);
			}

			public void mouseDragged(MouseEvent theEvent) {
				if (itsDraggedThumb != 0) {
					moveThumb(theEvent.getX());
				}
			}

			public void mouseReleased(MouseEvent theEvent) {
				itsDraggedThumb = 0;
			}
		};
		addMouseListener(aMouseHandler);
		addMouseMotionListener(aMouseHandler);
	}

	private static int clamp(int theValue, int theLow, int theHigh) {
		return Math.max(theLow, Math.min(theHigh, theValue));
	}

	private void moveThumb(int theX) {
		if (itsDraggedThumb == 1) {
			setLowValue(toValue(theX));
		} else {
			setHighValue(toValue(theX));
		}
	}

	private int trackWidth() {
		// At least 1, so the divisions in toX and toValue work before the component is sized.
		return Math.max(1, getWidth() - THUMB_WIDTH);
	}

	private int toX(int theValue) {
		int aRange = Math.max(1, itsMaximum - itsMinimum);
		// The product is widened to long against int overflow. For minimum 0, maximum 100 and
		// width 209, the track is 200, so value 50 maps to 4 + 100 = 104.
		return THUMB_WIDTH / 2 + (int) ((long) (theValue - itsMinimum) * trackWidth() / aRange);
	}

	private int toValue(int theX) {
		int aRange = itsMaximum - itsMinimum;
		// Inverse of toX: x 104 gives 0 + round(100 * 100 / 200) = 50. The result is not clamped;
		// setLowValue and setHighValue do that.
		return itsMinimum + Math.round((float) (theX - THUMB_WIDTH / 2) * aRange / trackWidth());
	}

	public int getLowValue() {
		return itsLowValue;
	}

	/** The value is kept within the minimum and, with two thumbs, the high value. */
	public void setLowValue(int theValue) {
		// With one thumb, low ranges up to the maximum instead of being held below high.
		setValues(clamp(theValue, itsMinimum, itsNumberOfThumbs < 2 ? itsMaximum : itsHighValue), itsHighValue);
	}

	public int getHighValue() {
		return itsHighValue;
	}

	/** The value is kept within the low value and the maximum. */
	public void setHighValue(int theValue) {
		setValues(itsLowValue, clamp(theValue, itsLowValue, itsMaximum));
	}

	public int getMinimum() {
		return itsMinimum;
	}

	public void setMinimum(int theMinimum) {
		itsMinimum = theMinimum;
		itsMaximum = Math.max(itsMinimum, itsMaximum);
		// Raising the minimum pushes both values up to it. Listeners hear of this only when a
		// value moved.
		setValues(Math.max(itsLowValue, itsMinimum), Math.max(itsHighValue, itsMinimum));
		repaint();
	}

	public int getMaximum() {
		return itsMaximum;
	}

	public void setMaximum(int theMaximum) {
		itsMaximum = Math.max(itsMinimum, theMaximum);
		setValues(Math.min(itsLowValue, itsMaximum), Math.min(itsHighValue, itsMaximum));
		repaint();
	}

	private void setValues(int theLowValue, int theHighValue) {
		if (theLowValue != itsLowValue || theHighValue != itsHighValue) {
			itsLowValue = theLowValue;
			itsHighValue = theHighValue;
			repaint();
			ChangeEvent anEvent = new ChangeEvent(this);
			for (ChangeListener aListener : listenerList.getListeners(ChangeListener.class)) {
				aListener.stateChanged(anEvent);
			}
		}
	}

	/** One thumb makes a plain slider of the low value; two select a range. */
	public void setNumberofThumbs(int theNumberOfThumbs) {
		// Anything below 2 means one thumb, anything else two. The high value is kept unchanged
		// while one thumb shows.
		itsNumberOfThumbs = theNumberOfThumbs < 2 ? 1 : 2;
		repaint();
	}

	public void setMajorTickSpacing(int theSpacing) {
		itsMajorTickSpacing = theSpacing;
		repaint();
	}

	public void setMinorTickSpacing(int theSpacing) {
		itsMinorTickSpacing = theSpacing;
		repaint();
	}

	public void setPaintTicks(boolean thePaintTicks) {
		itsPaintTicks = thePaintTicks;
		repaint();
	}

	public void addChangeListener(ChangeListener theListener) {
		listenerList.add(ChangeListener.class, theListener);
	}

	public void removeChangeListener(ChangeListener theListener) {
		listenerList.remove(ChangeListener.class, theListener);
	}

	@Override
	public Dimension getPreferredSize() {
		// The default height leaves room under the thumbs for the ticks.
		return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(200, THUMB_HEIGHT + 10);
	}

	@Override
	protected void paintComponent(Graphics theGraphics) {
		int aTrackY = THUMB_HEIGHT / 2;
		int aLeft = toX(itsMinimum);
		int aRight = toX(itsMaximum);
		theGraphics.setColor(Color.GRAY);
		theGraphics.fillRect(aLeft, aTrackY - 2, aRight - aLeft, 4);
		if (itsNumberOfThumbs == 2) {
			theGraphics.setColor(new Color(90, 140, 200));
			// The span between the thumbs is highlighted only in range mode.
			theGraphics.fillRect(toX(itsLowValue), aTrackY - 2, toX(itsHighValue) - toX(itsLowValue), 4);
		}
		if (itsPaintTicks) {
			theGraphics.setColor(getForeground() != null ? getForeground() : Color.DARK_GRAY);
			// Minor ticks are 3 pixels long and major ticks 6, drawn under the thumbs; a spacing
			// of 0 or less draws none.
			paintTicks(theGraphics, itsMinorTickSpacing, 3);
			paintTicks(theGraphics, itsMajorTickSpacing, 6);
		}
		paintThumb(theGraphics, itsLowValue);
		if (itsNumberOfThumbs == 2) {
			paintThumb(theGraphics, itsHighValue);
		}
	}

	private void paintTicks(Graphics theGraphics, int theSpacing, int theLength) {
		if (theSpacing > 0) {
			for (int aValue = itsMinimum; aValue <= itsMaximum; aValue += theSpacing) {
				int aX = toX(aValue);
				theGraphics.drawLine(aX, THUMB_HEIGHT + 1, aX, THUMB_HEIGHT + theLength);
			}
		}
	}

	private void paintThumb(Graphics theGraphics, int theValue) {
		int aX = toX(theValue) - THUMB_WIDTH / 2;
		// A disabled slider draws darker thumbs.
		theGraphics.setColor(isEnabled() ? Color.LIGHT_GRAY : Color.GRAY);
		theGraphics.fill3DRect(aX, 0, THUMB_WIDTH, THUMB_HEIGHT, true);
	}
}
