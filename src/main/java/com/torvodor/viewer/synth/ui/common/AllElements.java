package com.torvodor.viewer.synth.ui.common;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Class implementing the {@link NodeFilter} interface to accept any {@link Node}
 * that is of type {@link Node#ELEMENT_NODE}.
 * 
 */
public class AllElements
	implements NodeFilter
{
	/**
	 * FILTER_SKIP, unlike FILTER_REJECT, still lets a TreeWalker descend into the children of a
	 * non-element node.
	 */
	@Override
	public short acceptNode(Node n)
	{
		if(n.getNodeType() == Node.ELEMENT_NODE)
			return NodeFilter.FILTER_ACCEPT;
		else
			return NodeFilter.FILTER_SKIP;
	}
}
