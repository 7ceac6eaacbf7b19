/*
 * Provides a tree group node, labeled by a string, that equals any other group node holding an
 * identical or equal user object.
 */
package com.torvodor.client.worklist.display;

import javax.swing.tree.DefaultMutableTreeNode;

public class WorklistGroupNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = -2264150427360507305L;

	public WorklistGroupNode(String theUserObect)
    {
        super(theUserObect);
    }
    
    @Override
    public boolean equals(Object theObj)
    {
        if (theObj instanceof WorklistGroupNode)
        {
            WorklistGroupNode aNodeToCompare = (WorklistGroupNode) theObj;
            // The identity test covers two null labels; equals is reached only when this label is
            // non-null.
            return this.getUserObject() == aNodeToCompare.getUserObject()
                || (this.getUserObject() != null && this.getUserObject().equals(aNodeToCompare.getUserObject()));
        }
        return false;
    }
}
