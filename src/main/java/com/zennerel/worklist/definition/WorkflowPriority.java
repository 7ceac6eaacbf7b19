/*
 * Holds a dictionary workflow priority as a mapped value with its DICOM name, display order and
 * colour, a service-level time and four thresholds, each with its own colour, plus a colour for
 * beyond them all. Every field is read-only here, and the id comes from the mapped value.
 */
package com.zennerel.worklist.definition;

import com.zennerel.util.MappedValue;

/**
 * A workflow priority of the worklist dictionary: its DICOM (HL7) name, display order and colour, service-level time and the thresholds with their colours.
 */
public class WorkflowPriority extends MappedValue {

    private String dicomName;

    private int displayOrder;

    private String displayColor;

    private long sla;

    private long threshold1;

    private long threshold2;

    private long threshold3;

    private long threshold4;

    private String th1DispColor;

    private String th2DispColor;

    private String th3DispColor;

    private String th4DispColor;

    private String aboveThDispColor;

    public String getDicomName() {
        return dicomName;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public long getSla() {
        return sla;
    }

    public long getThreshold1() {
        return threshold1;
    }

    public long getThreshold2() {
        return threshold2;
    }

    public long getThreshold3() {
        return threshold3;
    }

    public long getThreshold4() {
        return threshold4;
    }

    public String getTh1DispColor() {
        return th1DispColor;
    }

    public String getTh2DispColor() {
        return th2DispColor;
    }

    public String getTh3DispColor() {
        return th3DispColor;
    }

    public String getTh4DispColor() {
        return th4DispColor;
    }

    public String getAboveThDispColor() {
        return aboveThDispColor;
    }

    /** @return the id of the priority, as text. */
    public String getPriorityID() {
        // The raw id is turned to text, so a Long 3 and a String "3" both give "3"; a null id
        // gives null.
        return (getId() == null) ? null : getId().toString();
    }

    /**
     * Name and id start as null and are filled in from outside the constructor.
     */
    public WorkflowPriority() {
        super(null, null);
    }
}
