/*
 * Adds three series numbered "9", "1A" and "10" to one study, sorts it with the default
 * comparators, and expects the numeric series in number order, followed by the one that is not a
 * number.
 */
package com.torvodor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;

/** The order in which an opened study lists its series, as the study manager sorts them. */
public class StudySeriesOrderTest {

    @Test
    public void numberedSeriesComeInNumberOrderBeforeOthers() {
        Study aStudy = new Study();
        aStudy.setStudyInstanceUID("1.2");
        // Neither this insertion order nor plain string order ("10", "1A", "9") gives the expected
        // order 9, 10, 1A.
        for (String aNumber : new String[] { "9", "1A", "10" }) {
            Series aSeries = new Series(aStudy);
            aSeries.setSeriesInstanceUID("1.2." + aNumber);
            aSeries.setSeriesNumber(aNumber);
            aStudy.addSeries(aSeries);
        }

        aStudy.sort(DefaultComparators.getSeriesComparator(), DefaultComparators.getImageComparator(),
            DefaultComparators.getNonImageInstanceComparator());

        // 9 comes before 10 by value, and "1A" is not a number, so it goes last.
        assertEquals("9", aStudy.getSeries(0).getSeriesNumber());
        assertEquals("10", aStudy.getSeries(1).getSeriesNumber());
        assertEquals("1A", aStudy.getSeries(2).getSeriesNumber());
    }
}
