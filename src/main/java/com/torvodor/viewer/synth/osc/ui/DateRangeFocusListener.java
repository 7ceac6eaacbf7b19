package com.torvodor.viewer.synth.osc.ui;

/**
 * Single callback for date-range focus, passed a boolean focused flag.
 */
public interface DateRangeFocusListener {
   void dateRangeFocusGained(boolean theFocused);
}
