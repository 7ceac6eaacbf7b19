/*
 * Holds one status dimension's number, name and selection flag, along with its StatusItem entries,
 * each with an ID, a display name and a flag; the flags use YES "Y" and NO "N". The copy
 * constructors and getStatusItems make deep copies of the items, so returned arrays can be changed
 * without touching the stored ones.
 */
package com.torvodor.preferences.model;

public class StatusPreference
{
    public static String YES = "Y";
    public static String NO = "N";

    int dimension; 
    String name; 
    StatusItem [] statusItems;
    /**
     * Defaults to "", which equals neither YES nor NO, so StatusPreferences.toString skips the
     * dimension until this is set to YES.
     */
    String selected = "";

    public static class StatusItem
    {
        String statusID;
        String displayName;
        String selected = "";

        public StatusItem(StatusItem theSource)
        {
            statusID = theSource.getStatusID();
            displayName = theSource.getDisplayName();
            selected = theSource.getSelected();
        }

        public StatusItem()
        {
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public void setDisplayName(String displayName)
        {
            this.displayName = displayName;
        }

        public String getStatusID()
        {
            return statusID;
        }

        public void setStatusID(String statusID)
        {
            this.statusID = statusID;
        }

        public String getSelected()
        {
            return selected;
        }

        public void setSelected(String selected)
        {
            this.selected = selected;
        }
    }

    public StatusPreference(StatusPreference theSource)
    {
        this.dimension = theSource.getDimension();
        this.name = theSource.getName();
        this.selected = theSource.getSelected();
        // A null source array stays null here rather than becoming an empty array.
        if(theSource.getStatusItems() != null)
        {
            StatusItem[] theSourceStatusItems = theSource.getStatusItems();
            this.statusItems = new StatusItem[theSourceStatusItems.length];
            for(int i=0; i<theSourceStatusItems.length; i++)
                statusItems[i] = new StatusItem(theSourceStatusItems[i]);
        }
    }

    public StatusPreference()
    {
    }


    public int getDimension()
    {
        return dimension;
    }

    public void setDimension(int dimension)
    {
        this.dimension = dimension;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Each call builds a new array of new items, so changing a flag on a returned item has no
     * effect on this preference; setStatusItems is the way to change them.
     */
    public StatusItem[] getStatusItems()
    {
        if(this.statusItems==null)
            return null;

        StatusItem[] aCopy = new StatusItem[statusItems.length];
        for (int i=0; i<statusItems.length; i++)
        {
            aCopy[i] = new StatusItem(statusItems[i]);
        }

        return aCopy;
    }

    /**
     * Stores the given array itself, so later changes the caller makes to it show through.
     */
    public void setStatusItems(StatusItem[] statusItems)
    {
        this.statusItems = statusItems;
    }

    public String getSelected()
    {
        return selected;
    }

    public void setSelected(String selected)
    {
        this.selected = selected;
    }

   
}
