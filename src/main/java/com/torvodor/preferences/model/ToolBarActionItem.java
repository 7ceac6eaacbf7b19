/*
 * Holds one toolbar command's settings: its code, icon, name, tooltip, description, gap flags,
 * comment settings and owning toolbar name. Modalities arrive as one '-'-joined string, which is
 * split into itsModalitiesList. isSupportModality answers from that list, where "Any" matches
 * every modality.
 */
package com.torvodor.preferences.model;

import com.torvodor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ToolBarActionItem
{
    /**
     * Gaps default to false, and description, tooltip and comment fields default to empty. Icon,
     * name and modality text stay null unless they are set.
     */
    private Boolean itsGapBeforeCommand = false;
    private Boolean itsGapAfterCommand = false;
    private String itsCommandCode;
    private String itsIconName;
    private String itsModalities;
    private String itsCommandName;
    private String itsDescription = "";
    private String itsToolTip = "";
    private String itsToolBarName;
    private List<String> itsModalitiesList = new ArrayList<String>();
    private String itsCommentsType = "";
    private String itsStandardComment = "";

    public ToolBarActionItem(String theCommandCode, String theToolBarName)
    {
        itsCommandCode = theCommandCode;
        itsToolBarName = theToolBarName;
    }

    /**
     * Splits the modality string into the list at once and leaves the comments type and standard
     * comment at their empty defaults.
     */
    public ToolBarActionItem(String theCommandCode, String theIconName,
            String theModality, String theCommandName, String theToolTip,
            String theDescription, Boolean isBeforeGAP, Boolean isAfterGAP,
            String theToolBarName)
    {
        itsGapBeforeCommand = isBeforeGAP;
        itsGapAfterCommand = isAfterGAP;
        itsCommandCode = theCommandCode;
        itsIconName = theIconName;
        itsModalities = theModality;
        setModalities();
        itsCommandName = theCommandName;
        itsDescription = theDescription;
        itsToolTip = theToolTip;
        itsToolBarName = theToolBarName;
    }

    public void setToolBarName(String theToolBarName)
    {
        itsToolBarName = theToolBarName;
    }

    public String getToolBarName()
    {
        return itsToolBarName;
    }

    public void setModalities(String theModalities)
    {
        itsModalities = theModalities;
        setModalities();
    }

    /**
     * Splits the stored text on '-' and appends each piece after any entries already in the list,
     * so "CT-MR" adds "CT" and "MR". Text that StringUtils.isNullOrEmpty accepts adds nothing.
     */
    private void setModalities()
    {
        if (!StringUtils.isNullOrEmpty(itsModalities))
        {
            String[] aModalities = itsModalities.split("-");
            for (String aModality : aModalities)
            {
                itsModalitiesList.add(aModality);
            }
        }
    }

    public void setModalitiesList(List<String> theModalitiesList)
    {
        // Replaces the list reference, so the item then shares the caller's list, and later
        // setModalities calls add to that list. itsModalities keeps its previous text.
        itsModalitiesList = theModalitiesList;
    }

    /**
     * "Any" in the list makes every modality supported, so ["Any"] accepts "CT". Otherwise the
     * match is exact and case-sensitive.
     */
    public boolean isSupportModality(String theModality)
    {
        if (itsModalitiesList.contains("Any"))
        {
            return true;
        }
        return itsModalitiesList.contains(theModality);
    }

    public List<String> getModalitiesList()
    {
        return itsModalitiesList;
    }

    public void setCommandCode(String theCommandCode)
    {
        itsCommandCode = theCommandCode;
    }

    public String getCommandCode()
    {
        return itsCommandCode;
    }

    public void setIconName(String theIconName)
    {
        itsIconName = theIconName;
    }

    public String getIconName()
    {
        return itsIconName;
    }

    public Boolean getGapBeforeCommand()
    {
        return itsGapBeforeCommand;
    }

    public void setGapBeforeCommand(Boolean theGapBeforeCommand)
    {
        itsGapBeforeCommand = theGapBeforeCommand;
    }

    public Boolean getGapAfterCommand()
    {
        return itsGapAfterCommand;
    }

    public void setCommentsTypeForCommand(String theCommentsType)
    {
        itsCommentsType = theCommentsType;
    }

    public String getCommentsTypeForCommand()
    {
        return itsCommentsType;
    }

    public void setStandardComment(String theComment)
    {
        itsStandardComment = theComment;
    }

    public String getStandardComment()
    {
        return itsStandardComment;
    }

    public void setGapAfterCommand(Boolean theGapAfterCommand)
    {
        itsGapAfterCommand = theGapAfterCommand;
    }

    public String getCommandName()
    {
        return itsCommandName;
    }

    public void setCommandName(String theCommandName)
    {
        itsCommandName = theCommandName;
    }

    public String getToolTip()
    {
        return itsToolTip;
    }

    public void setToolTip(String theToolTip)
    {
        itsToolTip = theToolTip;
    }

    public String getDescription()
    {
        return itsDescription;
    }

    public void setDescription(String theDescription)
    {
        itsDescription = theDescription;
    }

}
