package com.zennerel.worklist.definition;

/**
 * A procedure defined in the worklist dictionary, with the modality it belongs to.
 */
public class ProcedureDef {

    private int id;

    private String name;

    private String code;

    private int modalityID;

    public ProcedureDef() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getModalityID() {
        return modalityID;
    }
}
