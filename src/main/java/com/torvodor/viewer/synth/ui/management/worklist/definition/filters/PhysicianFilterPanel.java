/*
 * Adds a provider search panel above the selection lists of a multi-value physician filter. If the
 * filter set already holds physician IDs, the constructor parses them as integers. It then starts
 * a SwingWorker that fetches those providers from the provider web service off the event thread.
 * When the fetch finishes, done() builds the available items, each labelled with its display name,
 * and reapplies the stored selection. The search panel is given this panel, and
 * setAvailablePhysicians offers a public way to replace the available list.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.MultiValueFilter;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * This class is to help display physician in both search panel and filter list
 */
public class PhysicianFilterPanel extends MultiValueFilterPanel {

    private static final long serialVersionUID = -3530406335112864138L;
    private static final Logger itsLogger = Logger.getLogger(PhysicianFilterPanel.class);

	public PhysicianFilterPanel(final FilterSet filterSet, final FilterSet.MultiValueTag filterTag,
			final WorklistDictionary dict, final String itemName) {

		// Calls the base constructor with the include/exclude checkbox enabled. A non-null
		// itemName is what makes the base build its selection box.
		super(filterSet, filterTag, itemName);

        ProviderSearchPanel searchPanel = new ProviderSearchPanel(dict, this);
        searchPanel.setName("jPanel_ProviderSearchPanel");

        MultiValueFilter filter = filterSet == null ? null : filterSet.getMultiValueFilter(filterTag);
		if (filter != null && filter.getValues() != null) {
            List<Integer> physicians = new ArrayList<Integer>();
            for ( String physicianID : filter.getValues()) {
                // A stored value that is not an integer throws NumberFormatException here, and the
                // exception leaves the constructor.
                physicians.add(Integer.valueOf(physicianID));
            }

			final ProviderServiceClient webService = WebServiceClientCache.getInstance().getProviderServiceClient(
					ViewerApplication.getServerRootURL() + "/");

            // Load the selected providers in the background, then fill the lists
            final List<Integer> finalPhysiciansList = new ArrayList<Integer>(physicians);
			SwingWorker<List<ProviderWS>, Void> aWorker = new SwingWorker<List<ProviderWS>, Void>() {
				@Override
				public List<ProviderWS> doInBackground() {
                    // Runs on the worker thread and touches no Swing components.
                    return  webService.getProviderByIDList(finalPhysiciansList);
				}

				@Override
				public void done() {
					try {
                        // get() rethrows any doInBackground failure wrapped in an exception, which
                        // is caught and logged below, so the lists stay as they were. The stored
                        // IDs are reapplied only after the available list has been replaced.
                        setAvailableValues(get());
                        setSelectedItems(filterSet);
                    } catch (Exception e) {
                        itsLogger.error("Unable to initialize PhysicianFilterPanel " + e.getMessage());
                    }
                }
			};

			aWorker.execute();
		}

        Box aPanel = Box.createVerticalBox();
        aPanel.add(searchPanel);
        // NORTH places the search panel at the top; the base class keeps the include checkbox at
        // PAGE_END and the lists at LINE_START.
        add(aPanel, BorderLayout.NORTH);
	}

	private void setAvailableValues(List<ProviderWS> providers)
	{
		final MappedValue[] available = new MappedValue[providers.size()];
		for (int i = 0; i < available.length; i++) {
			ProviderWS prov = providers.get(i);
			// The item id is the provider id as a string, the same form the base updateFilterSet
			// writes back with getId().toString().
			available[i] = new MappedValue(getDisplayName(prov), String.valueOf(prov.getId()));
		}

		setAvailableItems(available);
	}

    public void setAvailablePhysicians(List<ProviderWS> providers) {
         setAvailableValues(providers);
    }

    /**
	 * Utility method for getting a formatted string for a provider's name.
	 * 
	 * @param theProvider The provider
	 * @return A "formatted" string for the provider's name
	 */
	public static String getDisplayName(ProviderWS theProvider) {
		// Appends last, first, middle, prefix and suffix in that order, skipping null parts, with
		// a space before each part after the last name. Last "Doe", first "Jan" and prefix "Dr"
		// give "Doe Jan Dr". A null last name with first "Jan" gives " Jan", with a leading space.
		final StringBuilder buffer = new StringBuilder(128);
		if (theProvider.getLastName() != null) {
			buffer.append(theProvider.getLastName());
		}
		if (theProvider.getFirstName() != null) {
			buffer.append(" ");
			buffer.append(theProvider.getFirstName());
		}
		if (theProvider.getMiddleName() != null) {
			buffer.append(" ");
			buffer.append(theProvider.getMiddleName());
		}
		if (theProvider.getPrefix() != null) {
			buffer.append(" ");
			buffer.append(theProvider.getPrefix());
		}
		if (theProvider.getSuffix() != null) {
			buffer.append(" ");
			buffer.append(theProvider.getSuffix());
		}

		return buffer.toString();
	}
}
