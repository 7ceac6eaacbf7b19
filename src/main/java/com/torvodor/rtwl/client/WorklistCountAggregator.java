package com.torvodor.rtwl.client;

import com.torvodor.client.worklist.display.widget.WorklistDisplay;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;


/**
 * Aggregated count for worklist. The worklist is composed of multiple blocks.
 * A single worklist instance is created for each block. The aggregated count
 * for the worklist is the sum of the counts for all worklist instances. This class
 * is responsible for generating and listening to individual worklist instance counts 
 * and then generating the aggregated count.
 * 
 *
 */
public class WorklistCountAggregator implements WorklistInstance.CountObserver
{
	private static final Logger logger = Logger.getLogger(WorklistCountAggregator.class);
	
	private final WorklistManagementService wlService;
	private final String userName;
	protected final WorklistDefinition worklistDef;
	private final Map<String, InstanceCount> instanceCounts; //Map between worklist instance ID and its count. Synchronized using itself.
	private final Map<Integer, String> instanceBlockMap;    //Map between block ID and worklist instance ID. Synchronized using instanceCounts
	private WorklistInstanceConsolidator worklistInstanceConsolidator = null; 
	
	public interface CountListener
	{
		public void countChanged(int count, boolean hasMoreRecords, int worklistDefId);
	}
	
	public CountListener countListener = null; 
	
	/**
	 * A negative count marks an instance count as unknown; any negative entry makes the aggregate
	 * -1.
	 */
	public static class InstanceCount
	{
		public int count;
		public boolean overLimit;
		
		Set<String> exams; 

		public InstanceCount() {
		}
		
		public InstanceCount(int count, boolean overLimit, Set<String> exams) {
			this.count = count;
			this.overLimit = overLimit;
			this.exams = exams; 
		}

	}
	
	public WorklistCountAggregator(WorklistDefinition worklistDef, WorklistManagementService wlService, String userName) {
		this.instanceCounts = new HashMap<String, InstanceCount>();
		this.instanceBlockMap = new HashMap<Integer, String>();
		this.wlService = wlService;
		this.userName = userName;
		this.worklistDef = worklistDef;
	}
	
	/**
	 * Copies both maps under the source's lock, then registers this object as count observer on
	 * every instance in the copied block map, or, in consolidated view, on a consolidator of them.
	 */
	public WorklistCountAggregator(WorklistCountAggregator theWorklistCountAggregator, WorklistManagementService wlService, String userName, CountListener listener) {
		this.wlService = wlService;
		this.userName = userName;
		this.worklistDef = theWorklistCountAggregator.worklistDef;
		instanceCounts = theWorklistCountAggregator.getInstanceCountsCopy(); // make a copy of the instance count map
		instanceBlockMap = theWorklistCountAggregator.getInstanceBlockMapCopy();
		this.countListener = listener;
		ArrayList<WorklistInstance> instances = new ArrayList<WorklistInstance>();
		for (String value: instanceBlockMap.values()) {
			WorklistInstance wi = WorklistInstance.getInstance(value);
			if (this.isConsolidatedView())
				instances.add(wi);
			else
				wi.attachCountObserver(this);
		}
		if (this.isConsolidatedView()) {
			worklistInstanceConsolidator = new WorklistInstanceConsolidator(instances);
			worklistInstanceConsolidator.attachCountObserver(this);
			worklistInstanceConsolidator.initializeCount();
		}
	
	}
	
	public Map<String, InstanceCount> getInstanceCountsCopy() {
		Map<String, InstanceCount> instanceCountsCopy = new HashMap<String, InstanceCount>();
		synchronized (this.instanceCounts)
		{
			for (Map.Entry<String, InstanceCount> entry: instanceCounts.entrySet()) {
				String key = entry.getKey();
				InstanceCount value = entry.getValue();
				// The exam set is copied, so changes to the copy never reach the source entry.
				instanceCountsCopy.put(key, new InstanceCount(value.count, value.overLimit, value.exams == null ? null : new HashSet<String>(value.exams)) );
			}	
		}
		return instanceCountsCopy;
	}
	
	public Map<Integer, String> getInstanceBlockMapCopy() {
		Map<Integer, String> instanceBlockMapCopy = new HashMap<Integer, String>();
		// The block map has no lock of its own; it is guarded by the instanceCounts monitor.
		synchronized (this.instanceCounts)
		{
			for (Map.Entry<Integer, String> entry: instanceBlockMap.entrySet()) {
				Integer key = entry.getKey();
				String value = entry.getValue();
				instanceBlockMapCopy.put(key, value);
			}	
		}
		return instanceBlockMapCopy;
	}
	
	/**
	 * Get worklist definition ID.
	 * @return ID of worklist definition.
	 */
	public int getWorklistID() 
	{
		return worklistDef.getId();
	}
	
	/**
	 * Subscribe listener to get worklist count.
	 * 
	 * @param listener
	 * @param worklistBlocks
	 */
	public void subscribe(CountListener listener, Map<Integer, WorklistBlockDefinition> worklistBlocks) 
	{
		// Blocks are taken in link order. mainBlockID stays -1 when no link is marked main, and
		// then no instance is created as main.
		WorklistBlockLink[] links = worklistDef.getBlocks();
		WorklistBlockDefinition[] blocks = new WorklistBlockDefinition[links.length];
		int mainBlockID = -1;
		for (int i=0; i<links.length; i++)
		{
			blocks[i] = worklistBlocks.get(links[i].getBlockID());
			if (links[i].isMainBlock())
				mainBlockID = links[i].getBlockID();
		}
		ArrayList<WorklistInstance> instances = new ArrayList<WorklistInstance>();
		synchronized (instanceCounts)
		{
			// Subscribing again first detaches the old instances and clears both maps. The monitor
			// is reentrant, so unsubscribe can take it again here.
			if (!instanceCounts.isEmpty())
				unsubscribe();
			
			for (WorklistBlockDefinition block: blocks)
			{
				WorklistInstance wi = WorklistInstance.getInstance(wlService.getServerURL(), userName, worklistDef, block, wlService.getDictionary(), true, mainBlockID == block.getBlockID());
				instances.add(wi);
				instanceCounts.put(wi.getInstanceID(), new InstanceCount());
				instanceBlockMap.put(block.getBlockID(), wi.getInstanceID());
			}
			countListener = listener;
		}
		// In consolidated view a consolidator is created when none is held (first subscribe or
		// after unsubscribe), and counts come from it instead of from each instance.
		if (this.isConsolidatedView()) {
			if (worklistInstanceConsolidator==null) {
				worklistInstanceConsolidator = new WorklistInstanceConsolidator(instances);
				worklistInstanceConsolidator.attachCountObserver(this);
				worklistInstanceConsolidator.initializeCount();
			}
		}
		else {
			//Need to attach observer outside a synchronization in order to
			//avoid race condition with notification from earlier thread. 
			for (WorklistInstance wi: instances) 
				wi.attachCountObserver(this);
		}
	}
	
	/**
	 * Unsubscribe counts listening for count.
	 */
	public void unsubscribe() 
	{
		synchronized (instanceCounts) {
			if (isConsolidatedView()) {
				if (worklistInstanceConsolidator!=null) {
					worklistInstanceConsolidator.detachObserver(this);
					worklistInstanceConsolidator = null;
				}
			}
			else {
				for (String instanceID: instanceCounts.keySet()) {
					WorklistInstance wi = WorklistInstance.getInstance(instanceID);
					if (wi!=null) 
						wi.detachObserver(this);
				}
			}
			instanceCounts.clear();
			instanceBlockMap.clear();
			countListener = null;
		}
	}
	
	@Override
	public void worklistCountChanged(int newCount, boolean overLimit, WorklistInstance instance) 
	{
		// Notifications that arrive after unsubscribe (null listener) are dropped. Example: counts
		// 3 and 5 total 8, while 3, 5 and -1 total -1.
		int total = 0;
		synchronized (instanceCounts) {
			if (countListener==null) 
				return;
			
			if (!isConsolidatedView()) {
				// The reporting instance's entry is updated before summing, so the total includes
				// its new count.
				InstanceCount ic = instanceCounts.get(instance.getInstanceID()); 
				if (ic==null) { 
					logger.warn("Received count notification from unknown worklist instance");
					return;
				}
				ic.count = newCount; 
				ic.overLimit = overLimit;
				overLimit = false;
				// should we only count studies once? Currently not!!!
				for (String wlInstanceID: instanceCounts.keySet()) {
					WorklistCountAggregator.InstanceCount instCnt = instanceCounts.get(wlInstanceID);
					overLimit |= instCnt.overLimit;
					if (instCnt.count<0 || total<0) {
						total = -1;
						continue;
					}
					total += instCnt.count;
				}
			}
			else {
				// The consolidator count is passed through as is, with every negative value
				// reduced to -1.
				if (newCount<0)	
					total = -1;
				else
					total = newCount;
			}
			// The listener runs while the monitor is held. Its exceptions are logged, so they
			// never reach the notifying instance.
			CountListener listener = countListener; 
			try {
			    listener.countChanged(total, overLimit, worklistDef.getId());
			} catch (Exception ex) {
				logger.error("Aggregated count notification failed.", ex);
			}
		}		
	}

	/**
	 * Determines whether the current worklist aggregated count should be
	 * consolidated.  If so, then only the consolidated size
	 * will be returned. If not, we assume a worklist with just one block.
	 * In theory though, the aggregator should only be used for aggregated
	 * views.
	 * This is done by looking up user preference or by whether the
	 * worklist is defined as consolidated.  If the user preference for the
	 * worklist isn't defined, then use the definition.  That is, if the user preference
	 * equals show consolidated view or the user preference isn't defined but the worklist
	 * defines a consolidated view. Otherwise show a non-consolidated view
	 * @return whether the current worklist aggregated count should be
	 * consolidated.
	 */
	private boolean isConsolidatedView() {
		// A preference of TRUE forces consolidated view and FALSE forbids it. Only an unset (null)
		// preference falls back to the worklist definition.
		Boolean isConsolidatedFromPreference = WorklistDisplay.getConsolidatedFromPreference(this.worklistDef.getId());
		return Boolean.TRUE.equals(isConsolidatedFromPreference) || 
			   (this.worklistDef.isConsolidatedView() && isConsolidatedFromPreference==null);
	}

}
