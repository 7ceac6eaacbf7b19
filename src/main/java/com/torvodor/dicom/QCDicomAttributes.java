package com.torvodor.dicom;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * The DICOM attributes that quality control shows and edits, per level (patient, study,
 * series), read from a definition file: one attribute a line, "LEVEL GGGG,EEEE EDITABLE"
 * ('#' starts a comment). When the file is missing, the definitions shipped with the viewer
 * (QCDICOMAttributes.dct beside this class) are used.
 */
public class QCDicomAttributes {
    private static final Logger itsLogger = Logger.getLogger(QCDicomAttributes.class);

    public enum AttributeLevel { PATIENT, STUDY, SERIES }

    /** One attribute: its packed tag (group &lt;&lt; 16 | element), level and whether it may be edited. */
    public static class AttributeDefinition {
        public final int dicomTagValue;
        public final AttributeLevel level;
        public final boolean editable;

        public AttributeDefinition(int theDicomTagValue, AttributeLevel theLevel, boolean isEditable) {
            dicomTagValue = theDicomTagValue;
            level = theLevel;
            editable = isEditable;
        }
    }

    private final LinkedList<AttributeDefinition> itsDefinitions = new LinkedList<AttributeDefinition>();

    public QCDicomAttributes(File theDefinitionFile) {
        try (InputStream anInput = theDefinitionFile.isFile() ? new FileInputStream(theDefinitionFile)
                : QCDicomAttributes.class.getResourceAsStream("QCDICOMAttributes.dct")) {
            BufferedReader aReader = new BufferedReader(new InputStreamReader(anInput, StandardCharsets.UTF_8));
            String aLine;
            while ((aLine = aReader.readLine()) != null) {
                aLine = aLine.replaceAll("#.*", "").trim();
                if (!aLine.isEmpty()) {
                    String[] aParts = aLine.split("\\s+");
                    String[] aTag = aParts[1].split(",");
                    itsDefinitions.add(new AttributeDefinition(
                            (Integer.parseInt(aTag[0], 16) << 16) | Integer.parseInt(aTag[1], 16),
                            AttributeLevel.valueOf(aParts[0]), aParts.length < 3 || Boolean.parseBoolean(aParts[2])));
                }
            }
        } catch (IOException | RuntimeException anException) {
            itsLogger.error("Unable to read the QC attribute definitions " + theDefinitionFile, anException);
        }
    }

    /** The definitions of a level in file order, only the editable ones when theEditableOnly is set. */
    public LinkedList<AttributeDefinition> getAttributeDefinitionsForLevel(AttributeLevel theLevel, boolean theEditableOnly) {
        LinkedList<AttributeDefinition> aList = new LinkedList<AttributeDefinition>();
        for (AttributeDefinition aDefinition : itsDefinitions) {
            if (aDefinition.level == theLevel && (aDefinition.editable || !theEditableOnly)) {
                aList.add(aDefinition);
            }
        }
        return aList;
    }
}
