package com.zennerel.worklist.definition;

import static org.junit.Assert.assertEquals;

import com.torvodor.util.MPDeserializer;
import com.zennerel.worklist.filter.FilterSet;

import org.junit.Test;

/**
 * The worklist dictionary as the server sends it, translating the ids that worklist definitions
 * and filters store into display names.
 */
public class WorklistDictionaryTest {

    private static final String DICTIONARY = "{\"statuses\":[{\"id\":\"RD\",\"statusID\":\"RD\",\"name\":\"Read\",\"dimId\":1}],"
            + "\"dimensions\":[{\"name\":\"Reading\",\"id\":1,\"displayInUI\":true}],"
            + "\"modalities\":[{\"name\":\"Computed Tomography\",\"id\":\"CT\"}],"
            + "\"workflowPriorities\":[{\"name\":\"Stat\",\"id\":3,\"dicomName\":\"STAT\"}]}";

    @Test
    public void idsAreTranslatedWithTheDefinitionsTheServerSent() {
        WorklistDictionary aDictionary = (WorklistDictionary) MPDeserializer.deserialize(DICTIONARY, WorklistDictionary.class);

        assertEquals("Computed Tomography, MR",
                aDictionary.getTranslatedList(new String[] {"CT", "MR"}, FilterSet.MultiValueTag.Modality));
        assertEquals("Stat", aDictionary.getTranslatedList(new String[] {"3"}, FilterSet.MultiValueTag.HL7Priority));
        assertEquals("Read, XX",
                aDictionary.getTranslatedList(new String[] {"RD", "XX"}, WorklistDictionary.TranslationDictionary.Status));
        assertEquals("Reading", aDictionary.getTranslatedList(new int[] {1}, WorklistDictionary.TranslationDictionary.Dimension));
        assertEquals(1, aDictionary.getDimensions()[0].getDimId());
        assertEquals("3", aDictionary.getWorkflowPriorities()[0].getPriorityID());
    }
}
