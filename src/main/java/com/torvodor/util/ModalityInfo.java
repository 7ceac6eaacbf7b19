/*
 * Holds four descriptive strings for one modality, storing an empty string for any null argument.
 */
package com.torvodor.util;

public class ModalityInfo {

    public String modalityID;
    public String modalityName;
    public String modalityDisplayInList;
    public String modalityDescription;

    /**
     * The third argument is the description and the fourth the list text, which differs from the
     * field order.
     */
    public ModalityInfo(String id, String displayname, String description, String displayinlist) {
        if (id == null) {
            id = "";
        }
        if (displayname == null) {
            displayname = "";
        }
        if (description == null) {
            description = "";
        }
        if (displayinlist == null) {
            displayinlist = "";
        }


        modalityID = id;
        modalityName = displayname;
        modalityDescription = description;
        modalityDisplayInList = displayinlist;
    }

}
