package com.torvodor.client.worklist.core.util;

import static org.junit.Assert.assertEquals;

import com.torvodor.client.worklist.display.QueryWorklistCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.zennerel.worklist.filter.FilterSet;

import java.util.Date;

import org.junit.Test;

/**
 * A search saved as a worklist: its criteria are written into the worklist's filters and read back
 * when the worklist is opened (and when the worklist runs as an extended search).
 */
public class WorklistUtilsTest {

    /** A custom date range with only its start date set keeps the search's other criteria. */
    @Test
    public void customDateRangeWithOnlyAStartDateKeepsTheOtherCriteria() {
        QueryWorklistCriteria aCriteria = new QueryWorklistCriteria();
        aCriteria.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.MRN, "MRN1002");
        aCriteria.setDateRange(new OSCQueryPageSearchPanel.DateRange("Custom", OSCQueryPageSearchPanel.DateRangeType.CUSTOM, ""));
        aCriteria.setStartDate(new Date(0));
        FilterSet aFilters = WorklistUtils.getFilterSet(aCriteria);

        QueryWorklistCriteria aRead = WorklistUtils.getQueryWorklistCriteria(aFilters);
        assertEquals("MRN1002", aRead.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.MRN));
        assertEquals(OSCQueryPageSearchPanel.DateRangeType.CUSTOM, aRead.getDateRange().getType());
        assertEquals("MRN1002", WorklistUtils.getExtendedSearchCriteria(aFilters).getPatientID());
    }
}
