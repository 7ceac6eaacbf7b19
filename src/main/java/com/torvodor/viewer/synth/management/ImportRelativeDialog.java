/*
 * Asks for a site or group and a new template name before importing a preference template. The
 * constructor first builds the combo box model from the provider service client's groups, then
 * lays out the widgets around that model. After showDialog returns and the dialog is disposed, the
 * caller reads getRelativeToGroupId and getTemplateNewName. These two values are set only when Ok
 * is pressed with a valid name. Otherwise the id stays -1 and the name stays null.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ImportRelativeDialog extends SynthDialog {
	private static final long serialVersionUID = 1553536213426782216L;
	public static final String DIALOG_TITLE = "Import Preferences Relative To";
	private Set<String> itsAllTemplateNames;
	private ImageViewerContentPane itsOwner;
	private ComboBoxModel<GroupListItem> itsSelectionModel;
	private JTextField itsTemplateName;
	private JButton itsBtnOk;
	private ProviderServiceClient itsProviderServiceClient;
	private String itsTemplateNewName;
	/**
	 * -1 is both this starting value and the id of the synthetic site entry, so choosing the site
	 * and never pressing Ok leave the same id.
	 */
	private int itsRelativeToGroupId = -1;

	public ImportRelativeDialog(ImageViewerContentPane theOwner, Set<String> thePrefTemplateNames, 
			ProviderServiceClient theProviderServiceClient, TemplatedUserManagementService theTemplatedUserManagementService) {
		itsOwner = theOwner;
		itsAllTemplateNames = thePrefTemplateNames;
		itsProviderServiceClient = theProviderServiceClient;
		// Must run before initializeGUI, because the combo box is built from itsSelectionModel and
		// would get a null model otherwise.
		initializeModel();
		initializeGUI();
	}

	public void showDialog() {
		LookAndFeelManager.setSynthLookAndFeel();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(itsOwner);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent theActionEvent) {
		Object source = theActionEvent.getSource();

		// Only the Ok button is registered with this listener, so any other event source is
		// ignored.
		if (source.equals(itsBtnOk)) {
			if(validateInput()){
				Object anItem = itsSelectionModel.getSelectedItem();
				// The cast holds because the model contains only GroupListItem objects. The model
				// always has at least the site entry, which the default selection points to, so
				// the selected item is not null.
				int aGroupId = ((GroupListItem) anItem).getId();
				
				setRelativeToGroupId(aGroupId);
				setTemplateNewName(itsTemplateName.getText());
				// The results are stored before dispose so they are already set when the caller
				// reads them.
				dispose();
			}else
			{
				// The look and feel is set again before the error box so it matches the dialog's
				// styling.
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this, "The template name is empty or already in use", "Error", JOptionPane.ERROR_MESSAGE);
			}

		}
	}
	private void initializeModel() {
		// get the list and display on the screen
		
		List<GroupWS> groups = itsProviderServiceClient.getAllGroups();
		List<GroupListItem> allChoices = new ArrayList<GroupListItem>();
		
		String siteName = itsProviderServiceClient.getSiteName();
		// A null or empty site name is left as is, so the first choice then shows that null or
		// empty text instead of a "(Site)" label.
		if(!StringUtils.isNullOrEmpty(siteName)){
			siteName = siteName + " (Site)";
		}
		
		// The site has no group record of its own, so a stand-alone GroupWS with id -1 represents
		// it and is listed first.
		GroupWS site = new GroupWS();
		site.setId(-1);
		site.setName(siteName);
		GroupListItem item = new GroupListItem(site);
		allChoices.add(item);
		// A null or empty group list leaves only the site choice.
		if(groups != null &&  !groups.isEmpty()) {
			for(GroupWS group : groups) {
				allChoices.add(new GroupListItem(group));
			}
		}
		itsSelectionModel = new DefaultComboBoxModel<GroupListItem>(allChoices.toArray(new GroupListItem[allChoices.size()]));
	}

	private void initializeGUI() {
		// basic parameters
		
		setTitle(DIALOG_TITLE);
		setPreferredSize(new Dimension(300, 200));
		setResizable(false);
		setLayout(new BorderLayout());
		// construct main panel and add it to main layout
		JPanel mainPanel = new JPanel(new GridLayout(2, 2, 10, 10));
		// settings combo box
		mainPanel.add(new JLabel("Site or Group: "));
		final JComboBox<GroupListItem> groupComboBox = new JComboBox<GroupListItem>(itsSelectionModel);
		
		mainPanel.add(groupComboBox);
		
		mainPanel.add(new JLabel("Template Name: "));
		// This field is the only input checked by validateInput; the combo box always has a
		// selection.
		itsTemplateName = new RoundedTextField(20);
		itsTemplateName.setDocument(new FixedLengthPlainDocument(256));
		itsTemplateName.setToolTipText("Rename the imported template");
		mainPanel.add(itsTemplateName);
		
		mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		add(mainPanel, BorderLayout.CENTER);
		
		// construct button panel and add it to the main layout
		JPanel aButtonPanel = new JPanel(new BorderLayout());
		itsBtnOk = WidgetFactory.getInstance().getJButton("Ok");
		itsBtnOk.addActionListener(this);
		aButtonPanel.add(itsBtnOk, BorderLayout.EAST);
		aButtonPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		add(aButtonPanel, BorderLayout.SOUTH);

	}

	private boolean validateInput(){
		String inputName = itsTemplateName.getText();
		boolean result = false;
		// The name must be non-empty and match no name in the passed-in set or in
		// TemplatePanel.itsSuperUserTemplateNames. For example, if "Default" is in either set,
		// typing "Default" is rejected.
		if(!StringUtils.isNullOrEmpty(inputName)){
			//check conflict
			if(!itsAllTemplateNames.contains(inputName) && !TemplatePanel.itsSuperUserTemplateNames.contains(inputName)){
				result = true;
			}
		}
		return result;
	}
	
	

	public String getTemplateNewName() {
		return itsTemplateNewName;
	}

	public void setTemplateNewName(String itsTemplateNewName) {
		this.itsTemplateNewName = itsTemplateNewName;
	}

	public int getRelativeToGroupId() {
		return itsRelativeToGroupId;
	}

	public void setRelativeToGroupId(int itsRelativeToGroupId) {
		this.itsRelativeToGroupId = itsRelativeToGroupId;
	}


	/**
	 * The combo box shows each item through toString, which is the group name. getId hands the
	 * group's id back when Ok is pressed.
	 */
	private class GroupListItem {
		private GroupWS itsGroup;
		public GroupListItem(GroupWS theGroup) {
			itsGroup = theGroup;
		}
		@Override
		public String toString() {
			return itsGroup.getName();
		}
		public int getId() {
			return itsGroup.getId();
		}
	}

}
