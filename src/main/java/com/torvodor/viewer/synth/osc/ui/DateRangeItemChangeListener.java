package com.torvodor.viewer.synth.osc.ui;

/**
 * Single callback that is handed each DateRangeChangedEvent for a selected range.
 */
public interface DateRangeItemChangeListener {
   void dateRangeChanged(DateRangeChangedEvent theEvent);
}
