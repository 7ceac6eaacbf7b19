/*
 * verify accepts a value only when min_ <= val <= max_, inclusive; with bounds 1 and 12, 12 passes
 * and 0 fails. The setters do not check the order of the bounds.
 */
package com.torvodor.client.utilities;

public class IntegerRangeDocument extends IntegerOnlyDocument {
	protected int min_, max_;
	
	public IntegerRangeDocument(int min, int max) {
		min_ = min; max_ = max;
	}
	
	protected boolean verify(int val) {
		if ((val >= min_) && (val <= max_))
			return true;
		else
			return false;
	}

	public int getMax() {
		return max_;
	}

	public void setMax(int max_) {
		this.max_ = max_;
	}

	public int getMin() {
		return min_;
	}

	public void setMin(int min_) {
		this.min_ = min_;
	}

}
