package com.torvodor.client.utilities.cache;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Cache entries of the same study, kept in a hash set, count as one. */
public class StudyEntryTest {

    @Test
    public void entriesWithTheSameKeyAreOneInAHashSet() {
        Set<StudyEntry> anEntries = new HashSet<StudyEntry>();
        anEntries.add(new StudyEntry("1.2.3", StudyStatus.VIEWED, 1000L, 10L, 1, 0));
        anEntries.add(new StudyEntry("1.2.3", StudyStatus.VIEWING, 2000L, 20L, 2, 0));
        assertEquals(1, anEntries.size());
    }
}
