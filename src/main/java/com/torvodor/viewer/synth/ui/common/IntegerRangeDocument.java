package com.torvodor.viewer.synth.ui.common;

/**
 * IntegerDocument whose verify accepts only values inside an inclusive min/max range that can be
 * changed through setters.
 */
public class IntegerRangeDocument extends IntegerDocument {

	private static final long serialVersionUID = 6578799735361327311L;

	protected int m_minVal;
	protected int m_maxVal;

	public IntegerRangeDocument(int min, int max) {
		this.m_minVal = min;
		this.m_maxVal = max;
	}

	public IntegerRangeDocument(int min, int max,
			boolean isNegativeValueAccepted) {
		super(isNegativeValueAccepted);
		this.m_minVal = min;
		this.m_maxVal = max;
	}

	@Override
	protected boolean verify(int theValue) {
		// Both ends are inclusive: for range 1 to 12, 1 and 12 pass while 0 and 13 fail. Setting
		// min above max makes every value fail.
		if (theValue >= m_minVal && theValue <= m_maxVal) {
			return true;
		} else {
			return false;
		}
	}

	public int getMax() {
		return m_maxVal;
	}

	public void setMax(int theMax) {
		this.m_maxVal = theMax;
	}

	public int getMin() {
		return m_minVal;
	}

	public void setMin(int theMin) {
		this.m_minVal = theMin;
	}
}
