/*
 * Holds a dictionary status as read-only data: two identifiers, the name, the number of its
 * dimension, how it is shown, and the default actions and parameter values it allows.
 */
package com.zennerel.worklist.definition;

/**
 * A workflow status defined in the worklist dictionary: its dimension, display, default actions and the parameter values it may take.
 */
public class StatusDef {

    /**
     * Both id and statusID are text and are kept separately; nothing here ties one to the other.
     */
    private String id;

    private String statusID;

    private String name;

    private int dimId;

    private int displayOrder;

    private String displayColor;

    private String displayIcon;

    private String[] defaultActions;

    private boolean displayInUI;

    private String[] parameterValueList;

    public StatusDef() {
    }

    public String getId() {
        return id;
    }

    public String getStatusID() {
        return statusID;
    }

    public String getName() {
        return name;
    }

    public int getDimId() {
        return dimId;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public String getDisplayIcon() {
        return displayIcon;
    }

    /**
     * The array getters return the stored arrays themselves, not copies.
     */
    public String[] getDefaultActions() {
        return defaultActions;
    }

    public boolean isDisplayInUI() {
        return displayInUI;
    }

    public String[] getParameterValueList() {
        return parameterValueList;
    }
}
