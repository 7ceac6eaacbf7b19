package com.torvodor.client.worklist.display;

import com.torvodor.client.worklist.display.WorklistTree.WorklistType;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The Class WorklistTreeModel.
 */
public final class WorklistTreeModel extends DefaultTreeModel
{
	private static final long serialVersionUID = -9186336107764615509L;

	/**
	 * Counts of zero and above are shown as numbers; the negative constants below select the other
	 * display forms.
	 */
	public static final int COUNT_DISPLAY_VALUE = 0;
	/** The Constant COUNT_DISPLAY_UNKNOWN. */
	public static final int COUNT_DISPLAY_UNKNOWN = -1;
	/** The Constant COUNT_DISPLAY_NONE. */
	public static final int COUNT_DISPLAY_NONE = -2;
	
	private Map<WorklistType, Boolean> worklistTypeVisibility = new HashMap<WorklistType, Boolean>();

	/** The Constant UNKNOWN_COUNT_STRING. */
	private static final String UNKNOWN_COUNT_STRING = "(...)";
	/** The i tgroup node. */
	private WorklistGroupNode itsWorklistNode = new WorklistGroupNode("Worklists");
	/** The i tfilters node. */
	private WorklistGroupNode itsFiltersNode;
	/** The i ttraining node. */
	private WorklistGroupNode itsTeachingNode;
	/** The i tdefault selected worklist node. */
	private WorklistNode itsDefaultWorklistNode = null;
	/** The i tdefault worklist name associated to the selected worklist node. */
	private String itsDefaultWorklistName;
	/**The i tdefault worklist id associated to the selected worklist node.  */
	private Integer itsDefaultWorklistID;

	/** The i tworklist nodes. */
	private HashMap<Integer, WorklistNode> itsWorklistNodes = new HashMap<Integer, WorklistNode>();

	/**
	 * The Class WorklistComparator.
	 */
	public static final class WorklistComparator implements Comparator<Object>
	{

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object theFirstObject, Object theSecondObject)
		{
			if (theFirstObject instanceof WorklistDefinition)
			{
				if (theSecondObject instanceof WorklistDefinition)
				{
					String aFirstObjName = ((WorklistDefinition) theFirstObject).getName().toUpperCase();
					String aSecondObjName = ((WorklistDefinition) theSecondObject).getName().toUpperCase();
					if ((aFirstObjName != null) && (aSecondObjName != null))
					{
						return aFirstObjName.compareTo(aSecondObjName);
					}
					else
					{
						return -1;
					}
				}
				else
				{
					return -1;
				}
			}
			else
			{
				return -1;
			}
		}

	};

	/** The Constant itsWorklistComparator. */
	private static final WorklistComparator itsWorklistComparator = new WorklistComparator();

	protected WorklistTreeModel(WorklistGroupNode theRoot)
	{
		super(theRoot);
		//init the visibility of each type
		worklistTypeVisibility.put(WorklistType.WORKLISTS, false);
		worklistTypeVisibility.put(WorklistType.QUERYWORKLISTS, false);
		worklistTypeVisibility.put(WorklistType.BRIEFCASEWORKLISTS, false);
		worklistTypeVisibility.put(WorklistType.TEACHINGWORKLISTS, false);
		//create the different type
		if (LookAndFeelManager.useLightUI()) {
			itsFiltersNode = new WorklistGroupNode("Saved Searches");
			itsTeachingNode = new WorklistGroupNode("Briefcase");
		} else  {
			itsFiltersNode = new WorklistGroupNode("Filters");
			itsTeachingNode = new WorklistGroupNode("Teaching Folders");
		}
		//append to the main root
		insertNodeInto(itsWorklistNode, theRoot);
		insertNodeInto(itsFiltersNode, theRoot);
		insertNodeInto(itsTeachingNode, theRoot);
	}

	/**
	 * Sets the default worklist name.
	 * 
	 * @param theDefaultWorklistName the new default worklist name
	 */
	protected void setDefaultWorklistName(String theDefaultWorklistName)
	{
		this.itsDefaultWorklistName = theDefaultWorklistName;
	}

	/**
	 * sets the default worklist ID associated to the selected worklist node.
	 * 
	 * @param theDefaultWorklistID the new default worklist ID.
	 */
	public void setDefaultWorklistID(Integer theDefaultWorklistID)
	{
		this.itsDefaultWorklistID = theDefaultWorklistID;
	}

	/*
	 * (non-Javadoc) * @see javax.swing.tree.DefaultTreeModel#getRoot()
	 */
	@Override
	public WorklistGroupNode getRoot()
	{
		return (WorklistGroupNode) super.getRoot();
	}
	
	/**
	 * Inserts a group node at the position of its type, unless that type is already shown.
	 */
	public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent)
	{
		// Only group nodes are inserted here; any other node is silently ignored. Only this
		// model's own three groups have a type, so no other group may be passed.
		if (newChild instanceof WorklistGroupNode)
		{
			WorklistType affectedType = getWorklistType((WorklistGroupNode) newChild);
			// A group whose type is already visible is left where it is.
			if (isWorklistTypeVisible(affectedType)) {
				
			} else {
				int index = getInsertionIndex(affectedType);
				insertNodeInto(newChild, parent, index);
				setVisibilityWorklistType(affectedType, true);			
			}
		}
	}

	@Override
	public void removeNodeFromParent(MutableTreeNode theNode) {
		if (theNode instanceof WorklistGroupNode)
		{
			// Clearing the flag lets a later insertNodeInto put the group back at its ordered
			// position.
			WorklistType affectedType = getWorklistType((WorklistGroupNode) theNode);
			setVisibilityWorklistType(affectedType, false);				
		}		 
		super.removeNodeFromParent(theNode);
	}

	
	/**
	 * Adds a collection of worklists to the model.
	 * 
	 * @param theWorklists the collection of worklists
	 */
	public void addWorklists(WorklistTree.WorklistType theWorklistType, List<WorklistDefinition> theWorklists)
	{
		WorklistNode aNewChild;
		WorklistGroupNode aGroupNodeToAdd = getWorklistGroupNode(theWorklistType);
		
			
		//with the light UI the worklists group is hidden when it is empty
		if (theWorklistType == WorklistType.WORKLISTS && LookAndFeelManager.useLightUI()) {
			if (isWorklistTypeVisible(theWorklistType) && theWorklists.isEmpty()) { 
				// remove it
				removeNodeFromParent(aGroupNodeToAdd); 
			} else {
				if (!isWorklistTypeVisible(theWorklistType) && !theWorklists.isEmpty()) {
					// add it 
					insertNodeInto(aGroupNodeToAdd, (MutableTreeNode) getRoot());
				}									
			} 	
		} 	
		//items
		if (theWorklists != null && !theWorklists.isEmpty())
		{
			// The sorted copy leaves the caller's list untouched; names compare upper-cased, so
			// the order ignores case.
			SortableArrayList<WorklistDefinition> aWorklists = new SortableArrayList<WorklistDefinition>();
			aWorklists.addAll(theWorklists);
			aWorklists.sort(itsWorklistComparator);
			for (WorklistDefinition aWorklist : aWorklists)
			{
				aNewChild = new WorklistNode(aWorklist, theWorklistType);
				// Children are added directly without per-node events; the single reload below
				// notifies listeners for the whole group.
				aGroupNodeToAdd.add(aNewChild);
				// The index is keyed by id, so a repeated id keeps only the last node here while
				// both stay in the tree.
				itsWorklistNodes.put(aWorklist.getId(), aNewChild);
				// When several worklists share the default name, the last one in sorted order
				// becomes the default node.
				if (aWorklist.getName().equals(itsDefaultWorklistName))
				{
					itsDefaultWorklistNode = aNewChild;
					itsDefaultWorklistNode.setDefault(true);
				}
			}	
		} 		
		reload(aGroupNodeToAdd);
	}

	/**
	 * Gets the worklist group node.
	 * 
	 * @param type
	 *            the type
	 * @return the worklist group node
	 */
	private WorklistGroupNode getWorklistGroupNode(WorklistTree.WorklistType type)
	{
		// Any type other than the three named below, including null, falls back to the worklists
		// group.
		WorklistGroupNode groupNodeToUpdate = itsWorklistNode;
		if (type == WorklistTree.WorklistType.QUERYWORKLISTS)
		{
			groupNodeToUpdate = itsFiltersNode;
		}
		// Briefcase and teaching worklists share the same group node.
		if (type == WorklistTree.WorklistType.BRIEFCASEWORKLISTS  || type == WorklistTree.WorklistType.TEACHINGWORKLISTS)
		{
			groupNodeToUpdate = itsTeachingNode;
		}
		return groupNodeToUpdate;
	}

	/**
	 * Gets the worklist type of a group node.
	 * 
	 * @param aWorklistGroupNode
	 *            the group node
	 * @return the worklist type, or null if the node is not a known group
	 */
	private WorklistType getWorklistType(WorklistGroupNode aWorklistGroupNode)
	{
		if (aWorklistGroupNode == null) {
			return null;
		}
		if (aWorklistGroupNode.equals(itsWorklistNode))
		{
			return WorklistType.WORKLISTS;
		}
		if (aWorklistGroupNode.equals(itsFiltersNode))
		{
			return WorklistType.QUERYWORKLISTS;
		}
		// The shared group reports the type that matches the current UI mode, so its visibility
		// flag follows that mode.
		if (aWorklistGroupNode.equals(itsTeachingNode) && LookAndFeelManager.useLightUI())
		{
			return WorklistType.BRIEFCASEWORKLISTS;
		}
		if (aWorklistGroupNode.equals(itsTeachingNode) && !LookAndFeelManager.useLightUI())
		{
			return WorklistType.TEACHINGWORKLISTS;
		}
		return null; 

	}
	
	public void setDefaultWorklistNode(WorklistNode theDefaultWorklistNode)
	{
		// The node must not be null; its id and name are copied so getDefaultWorklistNode keeps
		// the cached node without searching again.
		this.itsDefaultWorklistNode = theDefaultWorklistNode;
		itsDefaultWorklistID = this.itsDefaultWorklistNode.getWorklist().getId();
		itsDefaultWorklistName = this.itsDefaultWorklistNode.getWorklist().getName();
	}

	/**
	 * Search worklist node by name.
	 * 
	 * @param theSearchString
	 *            the the search string
	 * @return the worklist node
	 */
	public WorklistNode searchWorklistNodeByName(String theSearchString)
	{
		// Breadth-first order returns the first match by group order, then by sorted order within
		// a group. The search string must not be null.
		Enumeration aEnumeration = getRoot().breadthFirstEnumeration();
		while ((aEnumeration != null) && aEnumeration.hasMoreElements())
		{
			Object aNextElement = aEnumeration.nextElement();
			if (aNextElement instanceof WorklistNode)
			{
				WorklistNode aNode = (WorklistNode) aNextElement;
				if (theSearchString.equals(aNode.getWorklist().getName()))
				{
					return aNode;
				}
			}
		}
		return null;
	}

	/**
	 * Search worklist node by id.
	 * 
	 * @param theWorklistId
	 *            the the worklist id
	 * @return the worklist node
	 */
	public WorklistNode searchWorklistNodeById(int theWorklistId)
	{
		return itsWorklistNodes.get(theWorklistId);
	}

	/**
	 * <P>
	 * Searche for node equals to the object. The result is null if object is
	 * not found in model.
	 * </P>
	 * 
	 * @param theObject
	 *            the the object
	 * @return the object corresponding to the node with a node.equals(object)
	 */
	public Object searchNode(Object theObject)
	{
		// The root is matched first; every other node is found by equals during the breadth-first
		// walk.
		if (getRoot().equals(theObject))
		{
			return getRoot();
		}
		Enumeration aEnumeration = getRoot().breadthFirstEnumeration();
		while ((aEnumeration != null) && aEnumeration.hasMoreElements())
		{
			Object aNextElement = aEnumeration.nextElement();
			if (aNextElement.equals(theObject))
			{
				return aNextElement;
			}
		}
		return null;
	}

	/**
	 * Gets the default worklist node.
	 * 
	 * @return the default worklist node
	 */
	public WorklistNode getDefaultWorklistNode() 
	{
		boolean requiredSearch = false;
		
		if(itsDefaultWorklistNode==null)
			requiredSearch = true;
		else
		{	
			WorklistDefinition aWorklist = itsDefaultWorklistNode.getWorklist();		
			// The cached node is dropped when the stored default name or id no longer matches it,
			// and it is found again by name, which may give null.
			if (!aWorklist.getName().equals(itsDefaultWorklistName) || aWorklist.getId() != itsDefaultWorklistID)
				requiredSearch = true;
		}
		
		if(requiredSearch)
			itsDefaultWorklistNode = searchWorklistNodeByName(itsDefaultWorklistName);
		
		return itsDefaultWorklistNode;
	}

	/**
	 * Gets the worklist nodes.
	 * 
	 * @return the worklist nodes
	 */
	public Collection<WorklistNode> getWorklistNodes()
	{
		return Collections.unmodifiableCollection(itsWorklistNodes.values());
	}

	/**
	 * Removes all paths hereafter root's children.
	 */
	public void clearNodes()
	{
		// Group nodes stay attached to the root; only their worklist children and the id index are
		// emptied.
		itsWorklistNodes.clear();
		itsWorklistNode.removeAllChildren();
		itsTeachingNode.removeAllChildren();
		itsFiltersNode.removeAllChildren();
		reload(itsWorklistNode);
		reload(itsTeachingNode);
		reload(itsFiltersNode);
	}

	/**
	 * Sets the worklist count.
	 * 
	 * @param theWorklistId the the worklist definition id
	 * @param theWorklistCount the worklist count
	 */
	public void setWorklistCount(int theWorklistId, int theWorklistCount, boolean overLimit)
	{
		WorklistNode aNode = itsWorklistNodes.get(theWorklistId);
		if (aNode != null)
		{
			WorklistDefinition aWorklist = aNode.getWorklist();
			String aDisplayString = aWorklist.getName();
			// For a worklist named "CT", -1 gives "CT (...)", 12 with overLimit gives "CT (12+)",
			// and COUNT_DISPLAY_NONE or any other negative value gives just "CT".
			if (theWorklistCount == COUNT_DISPLAY_UNKNOWN)
			{
				aDisplayString += " " + UNKNOWN_COUNT_STRING;
			}
			else
			{
				if (theWorklistCount >= COUNT_DISPLAY_VALUE)
				{
					aDisplayString += " (" + String.valueOf(theWorklistCount) + (overLimit ? "+" : "") + ")";
				}
			}
			// The user object becomes the display string; the definition itself is still read
			// through getWorklist.
			aNode.setUserObject(aDisplayString);
		}
		nodeChanged(aNode);
	}

	/**
	 * <P>
	 * Fetchs the equivalent tree path from original tree path in this model.
	 * Nodes not found in this model are skipped; returns null if none is found.
	 * </P>
	 * 
	 * @param theTreePath the original tree path
	 * @return the equivalent tree path in this model
	 */
	public TreePath getTreePath(TreePath theTreePath)
	{
		if (theTreePath != null)
		{
			Object[] aPath = theTreePath.getPath();
			ArrayList<Object> aList = new ArrayList<Object>();
			for (Object anObject : aPath)
			{
				// Path elements with no equal node in this model are dropped, so the result can be
				// shorter than the given path.
				Object aSearchNode = searchNode(anObject);
				if (aSearchNode != null)
				{
					aList.add(aSearchNode);
				}
			}
			if (!aList.isEmpty())
			{
				return new TreePath(aList.toArray());
			}
		}
		return null;
	}
	
	private boolean isWorklistTypeVisible(WorklistType theWorklistType) {
		return worklistTypeVisibility.get(theWorklistType);
	}
	private void setVisibilityWorklistType(WorklistType theWorklistType, boolean newValue) {
		worklistTypeVisibility.put(theWorklistType, newValue);
	}
	/**
	 * Counts the visible types ordered before the given type; -1 if the type is already visible.
	 */
	private int getInsertionIndex(WorklistTree.WorklistType theWorklistType)
	{
		
		
		// Each visible type with a lower ordinal comes before this one, so enum order decides
		// group order. With two such types visible the index is 2, and the loop stops at the type
		// itself.
		if (isWorklistTypeVisible(theWorklistType)) {
			return -1;
		} else {
			int index = 0;
			for (WorklistType wt : WorklistType.values()) {
				if (isWorklistTypeVisible(wt) && wt.ordinal() < theWorklistType.ordinal()) {
					index++;
				} else if (wt.ordinal() == theWorklistType.ordinal()) {
					break;
				}				
			}
			return index;
		}
	}
}
