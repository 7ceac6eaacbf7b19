/*
 * Builds a one-row provider search bar with a criterion combo box, a swappable input area and a
 * Search button, all wired to one nested controller. Choosing Provider Name or Provider Code shows
 * the shared text field in the input area, and Provider Type swaps in a combo of types loaded once
 * from the dictionary. Pressing Search starts a SwingWorker that queries the provider web service
 * off the event thread. The worker hands the result, or an empty list on any failure, to the
 * physician filter panel. The controller reads the panel's private fields directly and is created
 * first in the constructor, before any listener is registered.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.WorklistDictionary;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class ProviderSearchPanel extends JPanel
{

	private static final long serialVersionUID = 1L;
	/**
	 * Its first entry, "Search Type", matches none of the three criteria, so while it is selected
	 * neither changing the selection nor pressing Search has any effect.
	 */
	private final JComboBox<String> searchByComboBox;
	private final JComboBox<ProviderTypeModel> providerTypeComboBox;
	private final RoundedTextField searchTextfield;
	private final JButton searchButton;
	/**
	 * Holds one input at a time, either the text field or the provider type combo; it starts out
	 * holding the text field.
	 */
	private final JPanel searchContainer;
	private final ProviderSearchController controller;

	/**
	 * One listener serves the criterion combo, the type combo and the Search button, and tells
	 * them apart by comparing the event source with the panel's fields.
	 */
	private static class ProviderSearchController implements ActionListener
	{
		/**
		 * These labels fill the criterion combo and are also what the selection is matched
		 * against, ignoring case, so changing one text changes both.
		 */
		private static final String PROVIDER_NAME = "Provider Name";
		private static final String PROVIDER_CODE = "Provider Code";
		private static final String PROVIDER_TYPE = "Provider Type";
		private final ProviderSearchPanel panel;
		private final PhysicianFilterPanel physicianPanel;

		public ProviderSearchController(ProviderSearchPanel panel, PhysicianFilterPanel physicianPanel)
		{
			this.panel = panel;
			this.physicianPanel = physicianPanel;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Events from the provider type combo match neither branch, so picking a type only
			// records the choice until Search is pressed.
			if (e.getSource() == panel.searchByComboBox)
			{
				if (getSelectedSearchCriteria().equalsIgnoreCase(PROVIDER_NAME))
				{
					// Name and code searches share the same text field, so text typed under one
					// criterion is still there after switching to the other.
					panel.displaySearchTextField();
				}
				else if ((getSelectedSearchCriteria().equalsIgnoreCase(PROVIDER_CODE)))
				{
					panel.displaySearchTextField();
				}
				else if ((getSelectedSearchCriteria().equalsIgnoreCase(PROVIDER_TYPE)))
					panel.displayProviderTypeSelect();
			}
			else if (e.getSource() == panel.searchButton)
			{
				// The search reads the current criterion and input at the moment of the click, so
				// switching criteria before the worker finishes does not affect a search already
				// started.
				if (getSelectedSearchCriteria().equalsIgnoreCase(PROVIDER_NAME))
				{
					searchByProviderName(panel.searchTextfield.getText());
				}
				else if (getSelectedSearchCriteria().equalsIgnoreCase(PROVIDER_CODE))
				{
					searchByProviderCode(panel.searchTextfield.getText());
				}
				else if (getSelectedSearchCriteria().equalsIgnoreCase(PROVIDER_TYPE))
					searchByProviderType(panel.providerTypeComboBox.getItemAt(panel.providerTypeComboBox.getSelectedIndex()));
			}
		}

		private void searchByProviderCode(final String text)
		{
			// The client is looked up from the cache on every search, keyed by the server root URL
			// with a trailing slash.
			final ProviderServiceClient service = getWebService();
			// doInBackground runs the service call on a worker thread, and done runs on the event
			// dispatch thread, where it is safe to update the physician panel.
			SwingWorker<List<ProviderWS>, Void> aWorker = new SwingWorker<List<ProviderWS>, Void>()
			{
				@Override
				public List<ProviderWS> doInBackground()
				{
					return service.getProvidersByProviderCode(text);
				}

				@Override
				public void done()
				{
					try
					{
						// get() rethrows a failed query as an exception, which empties the
						// physician list.
						physicianPanel.setAvailablePhysicians(get());
					}
					catch (Exception e)
					{						
						physicianPanel.setAvailablePhysicians(new ArrayList<ProviderWS>());
					}
				}
			};
			aWorker.execute();
		}

		private void searchByProviderType(final ProviderTypeModel providerType)
		{
			final ProviderServiceClient service = getWebService();
			SwingWorker<List<ProviderWS>, Void> aWorker = new SwingWorker<List<ProviderWS>, Void>()
			{
				@Override
				public List<ProviderWS> doInBackground()
				{
					// If the type combo is empty, getItemAt(-1) yields null and this line throws;
					// get() in done then fails and the physician list is emptied.
					return service.getProvidersByProviderTypeId((Integer) providerType.getTypes().getId());
				}

				@Override
				public void done()
				{
					try
					{
						physicianPanel.setAvailablePhysicians(get());
					}
					catch (Exception e)
					{
						// Any failure, including a failed cast of the type id to Integer, leaves
						// the physician panel with an empty list rather than stale results.
						physicianPanel.setAvailablePhysicians(new ArrayList<ProviderWS>());
					}
				}
			};
			aWorker.execute();
		}

		private void searchByProviderName(final String nameStr)
		{
			final ProviderServiceClient service = getWebService();
			SwingWorker<List<ProviderWS>, Void> aWorker = new SwingWorker<List<ProviderWS>, Void>()
			{
				@Override
				public List<ProviderWS> doInBackground()
				{
					return service.getProvidersByName(nameStr);
				}

				@Override
				public void done()
				{
					try
					{
						physicianPanel.setAvailablePhysicians(get());
					}
					catch (Exception e) 
					{
						physicianPanel.setAvailablePhysicians(new ArrayList<ProviderWS>());
					}
				}
			};

			aWorker.execute();
		}

		/**
		 * Returns the selected label; with the array-backed model built in the constructor, the
		 * first entry is selected from the start.
		 */
		private String getSelectedSearchCriteria()
		{
			return panel.searchByComboBox.getItemAt(panel.searchByComboBox.getSelectedIndex());
		}

		private ProviderServiceClient getWebService()
		{
			return WebServiceClientCache.getInstance().getProviderServiceClient(ViewerApplication.getServerRootURL() + "/");
		}
	}

	public ProviderSearchPanel(WorklistDictionary theDictionary, PhysicianFilterPanel physicianPanel)
	{
		// The controller must exist before the components below register it as their listener.
		this.controller = new ProviderSearchController(this, physicianPanel);
		searchContainer = new JPanel();
		this.searchByComboBox = new JComboBox<String>();
		searchByComboBox.setName("jComboBox_SearchBy");
		// The placeholder comes first, so the panel opens with no active criterion but with the
		// text field showing.
		DefaultComboBoxModel<String> searchByModel = new DefaultComboBoxModel<String>(new String[] { "Search Type", ProviderSearchController.PROVIDER_NAME, ProviderSearchController.PROVIDER_CODE, ProviderSearchController.PROVIDER_TYPE });
		searchByComboBox.setModel(searchByModel);
		this.searchByComboBox.addActionListener(this.controller);

		this.providerTypeComboBox = new JComboBox<ProviderTypeModel>();
		// Provider types are read once here; later dictionary changes do not reach this combo.
		MappedValue[] types = theDictionary.getProviderTypes();
		DefaultComboBoxModel<ProviderTypeModel> model = new DefaultComboBoxModel<ProviderTypeModel>();
		for (MappedValue aType : types)
		{
			model.addElement(new ProviderTypeModel(aType));
		}
		this.providerTypeComboBox.setModel(model);
		providerTypeComboBox.setName("jComboBox_ProviderType");
		this.providerTypeComboBox.addActionListener(this.controller);

		this.searchTextfield = new RoundedTextField(20);
		this.searchTextfield.setName("roundedtextField_Search");
		// The text field is placed in the container now, so it is visible before any criterion is
		// chosen.
		this.searchContainer.add(this.searchTextfield);

		searchButton = new JButton("Search");
		searchButton.setName("jButton_Search");
		this.searchButton.addActionListener(this.controller);
		initUI();
	}

	private void initUI()
	{
		this.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.add(this.searchByComboBox);
		this.add(this.searchContainer);
		this.add(this.searchButton);
	}

	private void displayProviderTypeSelect()
	{
		// Clearing first keeps exactly one input in the container; revalidate and repaint are
		// needed because Swing does not re-lay out or redraw after removeAll and add by itself.
		this.searchContainer.removeAll();
		this.searchContainer.add(providerTypeComboBox);
		this.searchContainer.revalidate();
		this.searchContainer.repaint();
	}

	private void displaySearchTextField()
	{
		this.searchContainer.removeAll();
		this.searchContainer.add(searchTextfield);
		this.searchContainer.revalidate();
		this.searchContainer.repaint();
	}

}
