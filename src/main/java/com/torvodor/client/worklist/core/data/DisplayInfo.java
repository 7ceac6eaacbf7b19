package com.torvodor.client.worklist.core.data;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.zennerel.worklist.definition.CachingOptions;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.filter.StatusFilterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is all the state information needed to display a given worklist.
 */
public class DisplayInfo
{
    private final WorklistDefinition worklistDefinition;
    private final HashSet<String> cacheQualifiers = new HashSet<String>();
    // cacheQualifierParams - Map<key, values>
    // key: <cacheQualifier>
    // value: List of <parameters under cacheQualifier>,...
    private final HashMap<String, List<String>> cacheQualifierParams = new HashMap<String, List<String>>();
    private static final String[] EMPTY_LIST = new String[0];
    private final HashMap<Integer,WorklistBlockDefinition> blocks = new HashMap<Integer,WorklistBlockDefinition>();
    private final int mainBlockID;

    /**
     * This is used for a remote worklist where we do not have the a small
     * set of the information related to it.
     */
    public DisplayInfo()
    {
        // Create a empty worklist used to represent a remote worklist.  Then we
        // will fill in the info as it comes back from the server and add it
        // to the cache to remember it.
        worklistDefinition = new WorklistDefinition();
        // The empty definition gets one main block with ID 0, so getMainBlockID, getBlock and
        // getMainBlockView work before the server has sent anything.
        WorklistBlockLink wbl = new WorklistBlockLink();
        wbl.setBlockID(0);
        wbl.setMainBlock(true);
        worklistDefinition.setBlocks(new WorklistBlockLink[] {wbl});
        
        mainBlockID = wbl.getBlockID();
        
        // An empty block definition is stored under the main ID so lookups of the main block
        // return an object rather than null.
        blocks.put(mainBlockID, new WorklistBlockDefinition());
    }

    /**
     * Treats one block as the whole worklist. It replaces the blocks on aWdf itself, so the
     * caller's definition is changed too.
     */
    public DisplayInfo(WorklistDefinition aWdf , WorklistBlockDefinition aWbd)
    {
        worklistDefinition = aWdf;
        WorklistBlockLink wbl = new WorklistBlockLink();
        wbl.setBlockID(aWbd.getBlockID());
        wbl.setMainBlock(true);
        wbl.setHideBlock(false);
        // Only a definition with ID -1 that has caching options gets caching priority 1 on its
        // single block.
        if (aWdf.getId() == -1 && aWdf.getCachingOptions() != null)
        {
            wbl.setCachingPriority(1);
        }
        // Overwrites any block links the definition already had.
        aWdf.setBlocks(new WorklistBlockLink[] {wbl});

        blocks.put(aWbd.getBlockID(), aWbd);
        mainBlockID = aWbd.getBlockID();
        setCacheQualifiers(aWdf);
    }

    /**
     * Loads every linked block from the service. The link flagged main sets the main ID; if
     * several are flagged, the last one wins.
     */
    public DisplayInfo(WorklistDefinition aWdf, WorklistManagementService aWms)
    {
        worklistDefinition = aWdf;

        int mainID = -1;
        for(WorklistBlockLink wbl : aWdf.getBlocks())
        {
            if (wbl.isMainBlock()) {
                mainID = wbl.getBlockID();
            }
            // The map holds whatever the service returns, so a block it cannot supply is stored as
            // null and getBlock gives null for it.
            blocks.put(wbl.getBlockID(), aWms.getBlock(wbl.getBlockID()));
        }
        // With no link flagged main, the first link is used. An empty block array makes this index
        // throw.
        if (mainID == -1)
        {
            mainID = aWdf.getBlocks()[0].getBlockID();
        }
        mainBlockID = mainID;
        setCacheQualifiers(aWdf);
    }

    /**
     * @param aWdf         WorklistDefinition
     *
     */
    private void setCacheQualifiers(final WorklistDefinition aWdf)
    {
        // Every precache status ID becomes a qualifier, even one with no parameters. Parameters
        // for a repeated ID are appended and duplicates are kept, e.g. two "A" items with [x] and
        // [x, y] give A -> [x, x, y].
        CachingOptions co = aWdf.getCachingOptions();
        if (co != null && co.getPrecacheStatuses() != null)
        {
            for (StatusFilterItem cacheStatusItem : co.getPrecacheStatuses())
            {
                cacheQualifiers.add(cacheStatusItem.getId());
                String[] allParams = cacheStatusItem.getParams();
                if (allParams == null || allParams.length == 0) // do nothing if no parameters
                {
                }
                else
                {
                    // A fresh list per item, because the first list stored for an ID is later
                    // extended in place.
                    List<String> parameterSet = new ArrayList<String>();
                    Collections.addAll(parameterSet, allParams);
                    if (cacheQualifierParams.containsKey(cacheStatusItem.getId()))
                    {
                        cacheQualifierParams.get(cacheStatusItem.getId()).addAll(parameterSet);
                    }
                    else
                    {
                        cacheQualifierParams.put(cacheStatusItem.getId(), parameterSet);
                    }
                }
            }
        }
    }

    /**
     * Get the definition associated with this worklist.
     * @return definition
     */
    public WorklistDefinition getWorklistDefinition()
    {
        return worklistDefinition;
    }

    /**
     * Get the name of the worklist.
     * @return name
     */
    public String getName()
    {
        return worklistDefinition.getName();
    }

    /**
     * Get the ID of the primary block in this worklist.
     * @return the ID
     */
    public int getMainBlockID()
    {
        return mainBlockID;
    }

    /**
     * Returns true if caching is allowed in the worklist.
     * @return true if caching is allowed
     */
    public boolean isWorklistAllowsCaching()
    {
        CachingOptions co = worklistDefinition.getCachingOptions();
        // Caching counts as allowed whenever a precache status array exists, even an empty one.
        return co != null && co.getPrecacheStatuses() != null;
    }

    public boolean isWorklistAllowsCachingMGPriors()
    {
        CachingOptions co = worklistDefinition.getCachingOptions();
        // Any non-zero limit turns this on, including a negative one.
        return co != null && co.getMaxMGPriorsCached() != 0;
    }

    public int getMGPriorsAutoCachingLimit()
    {
    	CachingOptions cachingOps = worklistDefinition.getCachingOptions();
    	// With no caching options the limit is 0, which matches isWorklistAllowsCachingMGPriors
    	// returning false.
    	return cachingOps == null ? 0: cachingOps.getMaxMGPriorsCached();
    }

    public boolean isAutoCachingAllowedForPriorsOfOwnedStudies()
    {
        CachingOptions co = worklistDefinition.getCachingOptions();
        return co != null && co.getMaxAssignedPriorsCached() != 0;
    }
    public int getAutoCachingLimitForPriorsOfOwnedStudies()
    {
    	CachingOptions cachingOps = worklistDefinition.getCachingOptions();
    	return cachingOps == null ? 0 : cachingOps.getMaxAssignedPriorsCached();
    }
    public WorklistBlockDefinition getBlock(int aID)
    {
        return blocks.get(aID);
    }

    public boolean isAutoPriors(int aBlockID)
    {
        WorklistBlockDefinition wbd = getBlock(aBlockID);
        return wbd != null && wbd.isShowPriors();
    }

    /**
     * Get all the qualifiers for this worklist.  In a worklist, a status has
     * a list of qualifiers.  Qualifiers and their associated parameters are
     * more used for cache precaching.
     *
     * @return set of qualifiers for this worklist.
     */
    public Set<String> getCacheQualifiers()
    {
        // Returns the live internal set, so changes made by callers change this object.
        return cacheQualifiers;
    }

    /**
     * Get the particular list of cacheQualifyingParameters associated with
     * this worklist.
     *
     * @return the map of params for each cache qualifier.
     */
    public Map<String, List<String>> getCacheQualifyingParameters()
    {
        // Returns the live internal map; the lists in it are the ones setCacheQualifiers appends
        // to.
        return cacheQualifierParams;
    }

    public List<String> getCacheQualifyingParametersForQualifier(String theCacheQualifier)
    {

        // Null for an unknown qualifier and for a qualifier whose statuses had no parameters.
        return cacheQualifierParams.get(theCacheQualifier);
    }

    /**
     * Get the type of view the main block should have by default.  This
     * is used for the default state.
     * @return view type
     */
    public WorklistBlockDefinition.ViewType getMainBlockView()
    {
        // Throws NullPointerException if the main block could not be loaded.
        return getBlock(mainBlockID).getDefaultView();
    }

    /**
     * Get the default sort order for this block.
     * @return the columns that are part of this default sort.
     */
    public final DisplayColumn[] getColumns()
    {
       return worklistDefinition.getColumns();
    }

    /**
     * Get the default set of allowed actions for this block.  This list is
     * also obtained at login from the server and there are further filters
     * applied on this.
     * @return the actions or null if one is not set.
     */
    public final String[] getActions()
    {
        return worklistDefinition.getActions();
    }

    /**
     * Row sort in ascending order.
     * @param aKeyStrokeIndex
     * @return
     */
    public final boolean getAscending(int aKeyStrokeIndex)
    {
        // An index outside the column array falls back to ascending.
        if (aKeyStrokeIndex >= 0 && aKeyStrokeIndex < worklistDefinition.getColumns().length)
        {
            return worklistDefinition.getColumns()[aKeyStrokeIndex].isAscending();
        }
        return true;
    }

    public final String[] getHiddenStatus(int aBlockID)
    {
        // -1 means no block and gives the shared empty array. Any other unknown ID gives a null
        // block and throws below.
        if (aBlockID == -1) {
            return EMPTY_LIST;
        }
        WorklistBlockDefinition worklistBlockDefinition = getBlock(aBlockID);
        // hideStatuses is a hide list unless isHideStatusesExclude is set, in which case it is a
        // show list. For a given block, only one of getHiddenStatus and getShownStatus returns it.
        if (!worklistBlockDefinition.isHideStatusesExclude() && worklistBlockDefinition.getHideStatuses() != null)
        {
            return worklistBlockDefinition.getHideStatuses();
        }
        return EMPTY_LIST;
    }

    public final String[] getShownStatus(int aBlockID)
    {
        if (aBlockID == -1) {
            return EMPTY_LIST;
        }
        WorklistBlockDefinition worklistBlockDefinition = getBlock(aBlockID);
        if (worklistBlockDefinition.isHideStatusesExclude() && worklistBlockDefinition.getHideStatuses() != null)
        {
            return worklistBlockDefinition.getHideStatuses();
        }
        return EMPTY_LIST;
    }

    public final int getPrimaryStatusDimensionId()
    {
        return worklistDefinition.getPrimaryDimensionID();
    }

    public String getDoubleClickAction()
    {
        return worklistDefinition.getDoubleClickAction();
    }

    public int getWorklistId()
    {
        return worklistDefinition.getId();
    }
}
