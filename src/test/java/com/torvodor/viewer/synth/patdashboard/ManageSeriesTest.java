package com.torvodor.viewer.synth.patdashboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.util.imagetransfer.ImageTransferQueueStatus;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The monitor of a new series' upload (Create MPR Series, the MPR movie). */
public class ManageSeriesTest {

    /** An upload that the server answers as failed ends the polling, so the import is finished. */
    @Test
    public void failedQueueEntryEndsThePolling() throws Exception {
        // the QueryInsertFileQueue answer of an object the server could not store
        ImageTransferManager aManager = new ImageTransferManager("http://localhost/") {
            @Override
            public ImageTransferQueueStatus getQueueEntryStatus(String theQueueID, String theStudyInstanceUID) {
                return new ImageTransferQueueStatus(theQueueID, "ER", "No valid SOP instance UID");
            }
        };
        // no study UID: finishedImporting then returns at once
        ManageSeries aSeries = new ManageSeries(new ArrayList<String>(Arrays.asList("7")), aManager, "1.2.3.4", null, null, 1, null, "MPR");
        Thread aMonitor = new ManageSeries.StatusMonitorThread(aSeries);
        aMonitor.start();
        aMonitor.join(5000);
        aMonitor.interrupt();
        assertFalse(aMonitor.isAlive());
        assertTrue(aSeries.getQIDList().isEmpty());
    }
}
