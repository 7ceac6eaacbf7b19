package com.torvodor.client.worklist.display;

import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.worklist.definition.WorklistDefinition;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class represents a node in the Worklists tree. It represents worklist
 * and contains a reference to the actual WorklistDefinition object.
 */
public class WorklistNode extends DefaultMutableTreeNode
{
	/**
	 * Read once at class load, so the icons below are fixed for the life of the class.
	 */
	private static boolean isOrtho = LookAndFeelManager.useLightUI();

    private static String iconExt = isOrtho ? "_dark" : "";

	private static final long serialVersionUID = 8243676197895313609L;
    /**
     * All icons load at 16 pixels. Under the light UI the "_dark" files are used, and worklists
     * and filters share one image.
     */
    private static final Icon WORKLISTS_ICON = LoadImages.getImage("rtsl/worklists"+iconExt+".svg", 16);
    private static final Icon FILTERS_ICON = LoadImages.getImage(isOrtho ? "rtsl/worklists"+iconExt+".svg" : "rtsl/filters.svg", 16);
    private static final Icon TEACHING_FOLDERS_ICON = LoadImages.getImage(isOrtho ? "rtsl/filters"+iconExt+".svg" : "rtsl/teachingfolders.svg", 16);
    private static final Icon DEFAULT_ICON = LoadImages.getImage("rtsl/defaultworklist"+iconExt+".svg", 16);

    private WorklistDefinition itsWorklist;
    private WorklistTree.WorklistType itsType;

    private boolean isDefault;
    private String itsWorklistCount;

    /**
     * @param theWorklist
     *            definition of the worklist associated with this node
     * @param theType
     *            Type of Worklist - wehter normal,teaching or Filter
     */
    public WorklistNode(WorklistDefinition theWorklist, WorklistTree.WorklistType theType)
    {
        // theWorklist must not be null. Its name becomes the node's user object.
        itsType = theType;
        setWorklist(theWorklist);
        setWorklistName(theWorklist.getName());
    }

    /**
     * @param theWorklistName
     *            the name for this worklist node. Used instead of the
     *            WorklistDefinition name, for example to render a modified UI
     *            string.
     */
    public void setWorklistName(String theWorklistName)
    {
        setUserObject(theWorklistName);
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public WorklistTree.WorklistType getType()
    {
        return itsType;
    }

    /**
     * @param isDefault
     *            set this node as the default node
     */
    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    /**
     * The default flag takes precedence over type. Briefcase and teaching nodes share an icon, and
     * WORKLISTS or a null type get the general icon.
     */
    public Icon getIcon()
    {
        if (isDefault)
        {
            return DEFAULT_ICON;
        }
        else if (itsType == WorklistTree.WorklistType.BRIEFCASEWORKLISTS)
        {
            return TEACHING_FOLDERS_ICON;
        }
        
        else if (itsType == WorklistTree.WorklistType.TEACHINGWORKLISTS)
        {
            return TEACHING_FOLDERS_ICON;
        }
        else if (itsType == WorklistTree.WorklistType.QUERYWORKLISTS)
        {
            return FILTERS_ICON;
        }
        else
        {
            return WORKLISTS_ICON;
        }
    }

    /**
     * Update the underlying worklist.
     * 
     * @param worklist
     *            new WorklistDefinition
     */
    public synchronized void setWorklist(WorklistDefinition worklist)
    {
        // Setter and getter are synchronized, so a worklist replaced on another thread is seen by
        // later readers.
        this.itsWorklist = worklist;
    }

    public synchronized WorklistDefinition getWorklist()
    {
        return itsWorklist;
    }

    /**
     * The count is stored as the given string and is never parsed.
     */
    public void setWorklistCount(String theWorklistCount)
    {
        itsWorklistCount = theWorklistCount;
    }

    public String getWorklistCount()
    {
        return itsWorklistCount;
    }

    /**
     * Nodes match when they are the same object, hold the same worklist reference, or hold
     * non-null worklists with the same id. Name, type, default flag and count are ignored.
     */
    @Override
    public boolean equals(Object theObj)
    {
        boolean isEqual = false;
        if (this == theObj)
        {
            isEqual = true;
        }
        if (theObj instanceof WorklistNode)
        {
            WorklistNode aNodeToCompare = (WorklistNode) theObj;
            if (this.itsWorklist == aNodeToCompare.itsWorklist)
            {
                isEqual = true;
            }
            else if (this.itsWorklist != null && aNodeToCompare.itsWorklist != null
                && this.itsWorklist.getId() == aNodeToCompare.itsWorklist.getId())
            {
                isEqual = true;
            }
        }
        return isEqual;
    }
}
