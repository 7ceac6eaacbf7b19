/*
 * Carries the OSCQueryPageSearchPanel.DateRange handed to
 * DateRangeItemChangeListener.dateRangeChanged; the range is set once at construction.
 */
package com.torvodor.viewer.synth.osc.ui;

public class DateRangeChangedEvent {
   private OSCQueryPageSearchPanel.DateRange itsDateRange;
   public DateRangeChangedEvent(OSCQueryPageSearchPanel.DateRange theDateRange) {
      itsDateRange = theDateRange;
   }

   public OSCQueryPageSearchPanel.DateRange getSelectedObject() {
      return itsDateRange;
   }
}
