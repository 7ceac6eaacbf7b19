package com.torvodor.viewer.app;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Opening an MG study with prior scrolling: a caller that waits for the prior search goes on once
 * the workflow reports the search complete.
 */
public class ScrollMGPriorMapTest {

    @Test(timeout = 10000)
    public void waitForPriorsEndsWhenSearchCompletes() throws Exception {
        final ScrollMGPriorMap aMap = new ScrollMGPriorMap(null);
        Thread aSearch = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) { }
                aMap.setPriorSearchComplete(true);
            }
        });
        aSearch.start();
        try {
            // Only the primary is listed, so there is nothing to stack.
            assertFalse(aMap.hasPrimaryStudyValidPriorsToBeStacked(true));
        } finally {
            aMap.dispose();
        }
    }
}
