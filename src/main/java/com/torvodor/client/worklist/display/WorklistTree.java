/*
 * Shows worklist nodes under a hidden root in a single-selection tree backed by WorklistTreeModel.
 * Questions about the selection are answered from the last selected path component. Only a
 * WorklistNode selection yields a definition, name, id or teaching type; a group node or no
 * selection gives null, -1 or false. The model records which worklist is the default, and
 * setDefaultWorklist keeps the node flags in step with it. Restoring expansion and selection maps
 * saved paths through the model and runs on the event thread, deferred when the caller is on
 * another thread.
 */
package com.torvodor.client.worklist.display;

import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.Cursor;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree that displays the available worklists.
 */
public final class WorklistTree extends JTree
{
    private static final long serialVersionUID = 6513328145675694057L;

    public enum WorklistType
    {
        /**
         * TEACHINGWORKLISTS is the only type for which isTeachingWorklist reports true.
         */
        WORKLISTS, QUERYWORKLISTS, BRIEFCASEWORKLISTS, TEACHINGWORKLISTS
    }

    public WorklistTree()
    {
        super();

        // The root is a group node; because the root is hidden, its children appear as the
        // top-level rows.
        setModel(new WorklistTreeModel(new WorklistGroupNode("Root")));

        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new RealTimeStudyListPanel.WorklistTreeCellRenderer());
        setRootVisible(false);
        // A single click expands or collapses a group.
        setToggleClickCount(1);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBackground(UIManager.getColor("RootPane.TreeBackgroundColor"));
    }

    public void setModel(WorklistTreeModel theNewModel)
    {
        super.setModel(theNewModel);
    }

    /**
     * This method casts the model, so any model set on this tree must be a WorklistTreeModel.
     */
    public WorklistTreeModel getModel()
    {
        return (WorklistTreeModel) super.getModel();
    }

    public void selectDefaultWorklist()
    {
        WorklistTreeModel aModel = getModel();
        if (aModel == null)
        {
            return;
        }
        // A null default node leaves the selection unchanged.
        WorklistNode aDefaultWorklistNode = aModel.getDefaultWorklistNode();
        selectWorklistNode(aDefaultWorklistNode);
    }

    private void selectWorklistNode(WorklistNode aDefaultWorklistNode)
    {
        WorklistTreeModel aModel = getModel();
        if (aModel == null)
        {
            return;
        }

        if (aDefaultWorklistNode != null)
        {
            // The path runs from the root down to the node, so scrolling expands its ancestors
            // before the node is selected.
            TreeNode[] aNodes = aModel.getPathToRoot(aDefaultWorklistNode);
            if (aNodes != null)
            {
                TreePath aPath = new TreePath(aNodes);
                scrollPathToVisible(aPath);
                setSelectionPath(aPath);
            }
        }
    }

    public WorklistDefinition getSelectedWorklist()
    {
        Object itsPathComponent = getLastSelectedPathComponent();

        WorklistDefinition aSelectedWL = null;

        if (itsPathComponent instanceof WorklistNode)
        {
            aSelectedWL = ((WorklistNode) itsPathComponent).getWorklist();
        }
        return aSelectedWL;
    }

    /**
     * Verifies whether we've selected a worklist node
     * 
     * @return <code>T - true</code> if node is a worklist node,
     *         <code>F - false</code> otherwise
     */
    public boolean isWorklist()
    {
        Object itsPathComponent = getLastSelectedPathComponent();
        return itsPathComponent instanceof WorklistNode;
    }

    public String getSelectedWorklistName()
    {
        WorklistDefinition aSelectedWorklist = getSelectedWorklist();
        if (aSelectedWorklist != null)
        {
            return aSelectedWorklist.getName();
        }

        return null;
    }

    public int getSelectedWorklistID()
    {
        WorklistDefinition aSelectedWorklist = getSelectedWorklist();
        if (aSelectedWorklist != null)
        {
            return aSelectedWorklist.getId();
        }

        // -1 signals that no worklist node is selected or that the node carries no definition.
        return -1;
    }

    // Is Worklist node selected.
    public boolean isWorklistNodeSelected()
    {
        return getLastSelectedPathComponent() instanceof WorklistNode;
    }

    public boolean isTeachingWorklist()
    {
        if (getLastSelectedPathComponent() instanceof WorklistNode)
        {
            WorklistNode aSelectedWorklist = (WorklistNode) this.getLastSelectedPathComponent();
            if (WorklistType.TEACHINGWORKLISTS == aSelectedWorklist.getType())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the flag on the old default node first, then stores the new id and name in the model
     * and asks the model again for its default node so the flag moves to it. nodeChanged repaints
     * each affected row. If the model finds no node for the new values, no node ends up flagged.
     */
    public void setDefaultWorklist(int theNewDefaultID, String theSelectedName)
    {
        WorklistTreeModel aModel = getModel();
        if (aModel != null)
        {
            WorklistNode aDefaultWorklistNode = aModel.getDefaultWorklistNode();
            if (aDefaultWorklistNode != null)
            {
                aDefaultWorklistNode.setDefault(false);
                aModel.nodeChanged(aDefaultWorklistNode);
            }
            aModel.setDefaultWorklistID(theNewDefaultID);
            aModel.setDefaultWorklistName(theSelectedName);
            aDefaultWorklistNode = aModel.getDefaultWorklistNode();
            if (aDefaultWorklistNode != null)
            {
                aDefaultWorklistNode.setDefault(true);
                aModel.nodeChanged(aDefaultWorklistNode);
            }
        }
    }

    /**
     * The enumeration is consumed in a single pass. Each saved path is translated by the model's
     * getTreePath and the resulting path is expanded.
     */
    public void expandPaths(final Enumeration<TreePath> theExpandedPaths)
    {
        Runnable aRunnable = new Runnable()
        {
            public void run()
            {
                if (theExpandedPaths != null)
                {
                    while (theExpandedPaths.hasMoreElements())
                    {
                        TreePath aTreePath = theExpandedPaths.nextElement();
                        final TreePath aNewPath = getModel().getTreePath(aTreePath);
                        expandPath(aNewPath);
                    }
                }
            }
        };
        runInEDT(aRunnable);
    }

    /**
     * Runs the task immediately on the event thread; otherwise it queues the task and returns at
     * once, so the tree may not have changed yet when the caller continues.
     */
    private void runInEDT(Runnable aRunnable)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            aRunnable.run();
        }
        else
        {
            SwingUtilities.invokeLater(aRunnable);
        }
    }

    public void updateSelectionPaths(final TreePath theSelectionPath)
    {
        Runnable aRunnable = new Runnable()
        {
            public void run()
            {
                // A null path leaves the current selection untouched.
                if (theSelectionPath != null)
                {
                    TreePath aNewPath = getModel().getTreePath(theSelectionPath);
                    scrollPathToVisible(aNewPath);
                    setSelectionPath(aNewPath);
                }
            }
        };
        runInEDT(aRunnable);
    }
}
