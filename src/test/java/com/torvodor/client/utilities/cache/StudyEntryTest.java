/*
 * Checks two things about StudyEntry: entries sharing a study UID but differing in status, times
 * and counts collapse to one in a HashSet, and two threads that each lock one entry, then compare
 * it with the other, both finish.
 */
package com.torvodor.client.utilities.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

/** Cache entries of the same study, kept in a hash set, count as one; comparing entries locks no other. */
public class StudyEntryTest {

    @Test
    public void entriesWithTheSameKeyAreOneInAHashSet() {
        Set<StudyEntry> anEntries = new HashSet<StudyEntry>();
        anEntries.add(new StudyEntry("1.2.3", StudyStatus.VIEWED, 1000L, 10L, 1, 0));
        anEntries.add(new StudyEntry("1.2.3", StudyStatus.VIEWING, 2000L, 20L, 2, 0));
        assertEquals(1, anEntries.size());
    }

    @Test
    public void twoThreadsComparingTwoEntriesInOppositeOrderBothFinish() throws Exception {
        final StudyEntry anA = new StudyEntry("1.2.3", StudyStatus.VIEWED, 1000L, 10L, 1, 0);
        final StudyEntry aB = new StudyEntry("1.2.4", StudyStatus.VIEWED, 1000L, 10L, 1, 0);
        // With two parties, each thread holds its own entry's monitor before either calls equals,
        // so an equals that also locked the other entry would deadlock.
        final CyclicBarrier aBarrier = new CyclicBarrier(2);
        Thread aFirst = comparer(anA, aB, aBarrier);
        Thread aSecond = comparer(aB, anA, aBarrier);
        aFirst.join(5000);
        aSecond.join(5000);
        // join(5000) returns even when a thread hangs, so a thread still alive here means the
        // comparisons blocked each other.
        assertFalse(aFirst.isAlive() || aSecond.isAlive());
    }

    /** Holds the first entry's monitor, as its own equals does, until both threads hold one. */
    private static Thread comparer(final StudyEntry theEntry, final StudyEntry theOther, final CyclicBarrier theBarrier) {
        Thread aThread = new Thread(() -> {
            synchronized (theEntry) {
                try {
                    theBarrier.await();
                } catch (Exception e) {
                    return;
                }
                theEntry.equals(theOther);
            }
        });
        // Daemon, so a blocked thread cannot keep the JVM from exiting.
        aThread.setDaemon(true);
        aThread.start();
        return aThread;
    }
}
