/*
 * Shows a read-only summary of one UserProfile as caption/value rows inside a titled border. The
 * constructor builds a two-column GridBagLayout grid through createLabel, which advances a shared
 * row counter, so rows appear in call order. setCurrentUserProfile stores the profile, blanks
 * every value label and, for a non-null profile, fills each row from the profile's fields. The
 * provider row is filled twice: first with the numeric provider type, then again with that type's
 * name once a background SwingWorker has fetched the provider types from the server, provided the
 * current profile still has the same provider type id.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StringUtils;
import com.torvodor.util.WebServiceMap;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.remote.client.ProviderType;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.widget.TextAreaLabel;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.pacs.services.UserProfileAddress;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Displays summary user profile information.
 */
public class UserProfileSummaryPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger
			.getLogger(UserProfileSummaryPanel.class);

	/**************************************
	 * Instance fields
	 **************************************/
	private final TitledBorder titleBorder;

	private final TextAreaLabel loginIDLabel;

	private final TextAreaLabel nameLabel;

	private final TextAreaLabel addressLabel;

	private final TextAreaLabel phoneNumbersLabel;

	private final TextAreaLabel emailsLabel;

	private final TextAreaLabel providerLabel;

	private final TextAreaLabel ldapDomainLabel;

	private UserProfile currentUserProfile;

	/**************************************
	 * Constructors
	 **************************************/

	public UserProfileSummaryPanel() {

		if (logger.isDebugEnabled()) {
			logger.debug("UserProfileSummaryPanel constructor called.");
		}

		setMinimumSize(new Dimension(250, 250));

		// Setup the UI.

		this.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new GridBagLayout());

		// Create a border for this panel and use it.
		titleBorder = BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(new Color(168, 191, 175)), "User Profile",
				TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION,
				new Font("Dialog", Font.BOLD, 12));
		// The border is kept in a field because setCurrentUserProfile and clearUi change its title
		// later, once per profile.
		setBorder(titleBorder);

		// One constraints object is shared by every createLabel call below: gridy starts at 0 and
		// each call increments it, so the order of those calls fixes the row order on screen.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 10);
		c.ipady = 4;
		// A weightx of 1 on both columns lets caption and value columns share any extra width.
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy = 0;

		// Create the labels.

		loginIDLabel = createLabel(infoPanel, c, "Login ID");

		nameLabel = createLabel(infoPanel, c, "Name");

		addressLabel = createLabel(infoPanel, c, "Address");

		phoneNumbersLabel = createLabel(infoPanel, c, "Phone Numbers");

		emailsLabel = createLabel(infoPanel, c, "Emails");

		providerLabel = createLabel(infoPanel, c, "Provider");

		ldapDomainLabel = createLabel(infoPanel, c, "LDAP Domain");

		this.add(infoPanel, BorderLayout.CENTER);

		currentUserProfile = null;

		if (logger.isDebugEnabled()) {
			logger.debug("UserProfileSummaryPanel constructor completed.");
		}
	}

	/**************************************
	 * Instance methods
	 **************************************/

	/**
	 * Create a label whose text wraps.
	 * 
	 * @param panel
	 * @param c
	 * @param label
	 * @return
	 */
	private TextAreaLabel createLabel(JPanel panel, GridBagConstraints c,
			String label) {

		// Puts the caption in column 0 and an empty wrapping value label in column 1 of row
		// c.gridy, then moves c to column 0 of the next row. For example, the first call fills row
		// 0 and leaves gridy at 1 for the "Name" row.
		c.gridx = 0;
		JLabel jlabel = new JLabel(label);
		panel.add(jlabel, c);

		c.gridx = 1;
		TextAreaLabel valueLabel = new TextAreaLabel("");
		valueLabel.setColumns(20);
		panel.add(valueLabel, c);

		c.gridx = 0;
		c.gridy++;

		return valueLabel;
	}

	/**
	 * Initialize the panel with a <code>UserProfile</code>.
	 * 
	 * @param userProfile
	 */
	public void setCurrentUserProfile(UserProfile userProfile) {

		if (logger.isDebugEnabled()) {
			logger.debug("setCurrentUserProfile() called for user "
					+ (userProfile == null ? "null" : userProfile.getLogin())
					+ ".");
		}

		// The field is set before clearing and populating because every populate method reads it,
		// and a pending provider worker compares against it to drop results meant for an earlier
		// profile.
		currentUserProfile = userProfile;
		// Clearing first means a null profile leaves every value blank and the border title empty.
		clearUi();
		if (userProfile != null) {
			titleBorder.setTitle(userProfile.getLogin());
			populateUserProfile();
		}

		// The label texts and border title have changed, so the panel is laid out and drawn again.
		revalidate();
		repaint();

		if (logger.isDebugEnabled()) {
			logger.debug("setCurrentUserProfile() completed.");
		}
	}

	/**
	 * Clear all the fields and text and make ready for a new
	 * <code>UserProfile</code>.
	 */
	private void clearUi() {

		logger.debug("clearUi() called.");

		// Only texts are reset here; the LDAP domain value label's visibility is left as it was
		// and is set again by populateLdapDomainAndLoginId for each profile.
		titleBorder.setTitle("");
		TextAreaLabel[] labels = { loginIDLabel, nameLabel, addressLabel,
				phoneNumbersLabel, emailsLabel, providerLabel, ldapDomainLabel };
		for (TextAreaLabel label : labels) {
			label.setText("");
		}

		logger.debug("clearUi() completed.");
	}

	/**
	 * Populate the <code>UserProfile</code> in the UI.
	 */
	private void populateUserProfile() {

		if (logger.isDebugEnabled()) {
			logger.debug("populateUserProfile() called with user login "
					+ currentUserProfile.getLogin() + ".");
		}

		titleBorder.setTitle(currentUserProfile.getLogin());

		populateName();

		populateAddress();

		populatePhoneNumbers();

		populateEmails();

		// A null name makes populateProvider show the numeric provider type and start the
		// background lookup of its name.
		populateProvider(null);

		populateLdapDomainAndLoginId();

		logger.debug("populateUserProfile() completed.");
	}

	/**
	 * Populates the ldap domain from the user profile.
	 */
	private void populateLdapDomainAndLoginId() {
		logger.debug("populateLdapDomain() called");
		// getLogin() must not return null here, or trim() throws.
		String login = currentUserProfile.getLogin().trim();
		String ldapDomain = "";

		// For "user@domain" the login id is the part before the "@"
		// and the LDAP domain the part after it.
		if (login.contains("@")) {
			// indexOf finds the first "@", so "abc@dom" gives login ID "abc" and domain "dom", and
			// "a@b@c" gives "a" and "b@c".
			ldapDomain = login.substring(login.indexOf("@") + 1);
			this.ldapDomainLabel.setText(ldapDomain);
			this.ldapDomainLabel.setVisible(true);
			this.loginIDLabel
					.setText(login.substring(0, login.indexOf("@")));
		} else {
			// Only the value label is hidden; its "LDAP Domain" caption stays in the grid.
			this.ldapDomainLabel.setVisible(false);
			this.loginIDLabel.setText(login);			
		}
		logger.debug("populateLdapDomain() called");
	}

	private void populateName() {

		logger.debug("populateName() called.");

		String name = "";
		// Non-null parts are joined with single spaces in this order; e.g. null, "Ann", null,
		// "Lee", null, "MD" gives "Ann Lee MD". An empty string still adds a space.
		String[] components = { currentUserProfile.getPrefix(),
				currentUserProfile.getFirstName(),
				currentUserProfile.getMiddleName(),
				currentUserProfile.getLastName(),
				currentUserProfile.getSuffix(), currentUserProfile.getDegree() };
		for (String component : components) {
			if (component != null) {
				name += (name.length() > 0 ? " " : "");
				name += component;
			}
		}
		nameLabel.setText(name);

		logger.debug("populateName() completed");
	}

	private void populateAddress() {

		logger.debug("populateAddress() called.");

		String address = "";
		// The profile's addresses are read as a map keyed by address type, and only the "BUSINESS"
		// entry is shown; without it the row stays blank.
		Map<String, UserProfileAddress> addressMap = new WebServiceMap<>(
				currentUserProfile.getAddresses());
		UserProfileAddress userProfileAddress = addressMap.get("BUSINESS");
		if (userProfileAddress != null) {

			// Non-null parts are joined with ", " in this order; e.g. "L1", null, "C", "S", null,
			// "Z" gives "L1, C, S, Z".
			String[] components = { userProfileAddress.getLine1(),
					userProfileAddress.getLine2(),
					userProfileAddress.getCity(),
					userProfileAddress.getState(),
					userProfileAddress.getCountry(),
					userProfileAddress.getZip() };
			for (String component : components) {
				if (component != null) {
					address += (address.length() > 0 ? ", " : "");
					address += component;
				}
			}
		}
		addressLabel.setText(address);

		logger.debug("populateAddress() completed.");
	}

	private void populatePhoneNumbers() {

		logger.debug("populatePhoneNumbers() called.");

		String phoneNumbers = "";
		Map<String, String> phoneNumberMap = new WebServiceMap<>(
				currentUserProfile.getPhoneNumbers());
		// Each number with a non-empty value is shown as "value (key)" and entries are joined with
		// ", ", following the map's entry order; e.g. key WORK with value 123 gives "123 (WORK)".
		for (Map.Entry<String, String> phoneNumberEntry : phoneNumberMap
				.entrySet()) {
			if (!StringUtils.isNullOrEmpty(phoneNumberEntry.getValue())) {
				phoneNumbers += (phoneNumbers.length() > 0 ? ", " : "");
				phoneNumbers += phoneNumberEntry.getValue();
				phoneNumbers += " (";
				phoneNumbers += phoneNumberEntry.getKey();
				phoneNumbers += ")";
			}
		}
		phoneNumbersLabel.setText(phoneNumbers);

		logger.debug("populatePhoneNumbers() completed.");
	}

	private void populateEmails() {

		logger.debug("populateEmails() called.");

		String emails = "";
		Map<String, String> emailMap = new WebServiceMap<>(
				currentUserProfile.getEmails());
		// Unlike phone numbers, only the email values are shown; keys are dropped.
		for (Map.Entry<String, String> emailEntry : emailMap.entrySet()) {
			if (!StringUtils.isNullOrEmpty(emailEntry.getValue())) {
				emails += (emails.length() > 0 ? ", " : "");
				emails += emailEntry.getValue();
			}
		}
		emailsLabel.setText(emails);

		logger.debug("populateEmails() completed.");
	}

	/**
	 * Called with null from populateUserProfile, and with a type name from the worker's done().
	 * Each call rebuilds the whole text: codes joined by "," with no space, then " (type)"; e.g.
	 * codes [A, B] with type 7 first give "A,B (7)", later "A,B (name)".
	 */
	private void populateProvider(String providerTypeName) {

		logger.debug("populateProvider() called.");

		StringBuilder provider = new StringBuilder();
		List<String> providerCodes = currentUserProfile.getProviderCodes();
		if (providerCodes != null && !providerCodes.isEmpty()) {
			for (int i = 0; i < providerCodes.size(); i++) {
				provider.append(providerCodes.get(i));
				if (i < providerCodes.size() - 1) {
					provider.append(",");
				}
			}
		}

		// The name branch comes first, so the second call from done() never starts another worker.
		if (providerTypeName != null) {
			provider.append(provider.length() > 0 ? " " : "");
			provider.append("(");
			provider.append(providerTypeName);
			provider.append(")");
		} else if (currentUserProfile.getProviderType() != null) {
			provider.append(provider.length() > 0 ? " " : "");
			provider.append("(");
			provider.append(currentUserProfile.getProviderType().toString());
			provider.append(")");
			// The id is captured as a final local so done() can later check whether the current
			// profile still has the same provider type.
			final int providerTypeId = currentUserProfile.getProviderType()
					.intValue();
			SwingWorker<List<ProviderType>, Void> worker = new SwingWorker<List<ProviderType>, Void>() {

				@Override
				public List<ProviderType> doInBackground() {

					if (logger.isDebugEnabled()) {
						logger.debug("populateProvider().doInBackground() called for provider type "
								+ String.valueOf(providerTypeId) + ".");
					}

					List<ProviderType> providerTypes = null;
					try {
						ProviderServiceClient service = WebServiceClientCache
								.getInstance().getProviderServiceClient(
										ViewerApplication.getServerRootURL());
						providerTypes = service.getProviderTypes();
					} catch (Exception e) {
						logger
								.error(
										"populateProvider().doInBackground() encountered an error.",
										e);
						providerTypes = null;
					}

					if (logger.isDebugEnabled()) {
						logger.debug("populateProvider().doInBackground() obtained list of "
								+ (providerTypes == null ? "0"
										: String.valueOf(providerTypes.size()))
								+ " provider types.");
					}

					return providerTypes;
				}

				// Runs on the event dispatch thread after doInBackground, so it may touch the
				// labels; a null profile or a changed provider type id means the user moved on and
				// the list is discarded.
				@Override
				public void done() {

					logger.debug("populateProvider().done() called.");

					// Ignore the result if another profile has been selected
					// in the meantime.
					if (currentUserProfile != null
							&& currentUserProfile.getProviderType() != null
							&& currentUserProfile.getProviderType().intValue() == providerTypeId) {

						List<ProviderType> providerTypes = null;
						try {
							// get() throws if the background task failed or the wait was
							// interrupted; either is logged and treated as no list.
							providerTypes = get();
						} catch (Exception e) {
							logger
									.error(
											"populateProvider().done() encountered an error.",
											e);
							providerTypes = null;
						}

						if (providerTypes != null) {

							logger
									.debug("populateProvider().done() searching provider types.");

							// The loop does not stop at a match, so every provider type with this
							// id rewrites the label; a null name is passed as "" and shows as "()"
							// after the codes.
							for (ProviderType providerType : providerTypes) {
								if (providerType.getId() != null
										&& (providerType.getId().intValue() == providerTypeId)) {

									String providerTypeName = providerType
											.getName();

									if (logger.isDebugEnabled()) {
										logger.debug("populateProvider().done() found provider with id "
												+ String
														.valueOf(providerTypeId)
												+ " has name of "
												+ providerTypeName);
									}

									populateProvider(providerTypeName == null ? ""
											: providerTypeName);
								}
							}
						}
					} else {
						logger
								.debug("populateProvider().done() invoked after current user profile changed so ignoring.");
					}

					logger.debug("populateSpecialties().done() completed.");
				}
			};
			worker.execute();
		}

		// The label gets the numeric type at once; a successful lookup replaces this text later.
		providerLabel.setText(provider.toString());
	}
}
