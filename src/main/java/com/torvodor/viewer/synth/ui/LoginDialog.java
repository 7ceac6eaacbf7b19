/*
 * Shows a modal login dialog that collects a server address, protocol, credentials and an optional
 * domain, checks them against the server and remembers recent servers. Both constructors read
 * saved entries from the user and system Preferences nodes and from the machine registry, then put
 * them in a server combo box; choosing or typing a known host fills in the other fields. Changes
 * to the address, the HTTPS box and address focus trigger loadDomainValues, which asks the server
 * for its domain list and authentication mode and then shows or hides the domain row. Pressing
 * Login runs validateInput and then doLogin, which on success saves up to five entries, records
 * LOGIN_ACTION and disposes the dialog. The static helpers build the dialog, show it on the event
 * thread, and read the result only after the modal call returns.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.util.TORVODOREnv;
import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.RoundedPasswordField;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.xstream.PacsXStream;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Widgets are kept as fields because the event handlers read them after initGUI. itsHost, itsUser,
 * itsUseHttps and itsUseWindowsAuthentication are only starting values. Once initGUI has run,
 * login reads the widgets, not these fields.
 */
public class LoginDialog extends SynthDialog {
    
    private static final long serialVersionUID = 619448259656956320L;
    

    private JLabel itsDomainNameLabel;
    private JCheckBox itsUseHttpsCheckBox;
    private JButton itsCancelButton;
    private JButton itsLoginButton;
    private JTextField itsServerAddressTextField;

    private JComboBox itsSelectServerComboBox;
    private JComboBox itsDomainNameComboBox;

    private RoundedPasswordField itsPasswordTextField;
    private JTextField itsLoginNameTextField;
    private JCheckBox itsUseWindowsAuthenticationCheckBox;

    private String itsHost = null;
    private String itsUser = null;
    /**
     * Starts as DB, so the domain row stays hidden until loadDomainValues receives a mode from the
     * server. getUserName and getDomainVisibilityFactor both read it.
     */
    private AuthenticationMode itsAuthenticationMode = AuthenticationMode.DB;
    private boolean itsUseHttps;
    private boolean itsUseWindowsAuthentication = false;
    
    /**
     * When false, the server combo, the address field and the HTTPS box are disabled, and the
     * combo holds one record built from the constructor arguments.
     */
    private boolean itsEnableServerSelect;

    /**
     * Kept in insertion order: user preferences first, then system preferences, then the registry.
     * storeData writes the newest login first, so the first element is the most recently used
     * server.
     */
    private LinkedHashSet<LoginData> itsStoredData;
    
    private static Logger itsLogger=Logger.getLogger(LoginDialog.class);
    
    public enum AuthenticationMode {
        DB, LDAP, MIXED;
    }
    
    public static Integer CANCEL_ACTION = 0;
    public static Integer LOGIN_ACTION = 1;
    /**
     * Starts at 0, the same value as CANCEL_ACTION, so a dialog closed without pressing Login
     * reads as a cancel.
     */
    private int action;
    /**
     * True only while the address field's key listener runs selectServerFromList, so the combo
     * listener does not overwrite the text being typed.
     */
    private boolean keyIsPressed = false;

    // empty record
    private static LoginData EMPTY_SERVER_RECORD = new LoginData("",true,"","",false,false);

    /**
     * Registry keys that retrieveStoredData reads in addition to the Preferences nodes. The
     * Wow6432Node key is tried only when the first key yields nothing.
     */
    public static final String HKLM_JAVA_PREFS = "Software\\JavaSoft\\Prefs\\com\\torvodor\\viewer\\synth\\ui";
    private static final String HKLM_JAVA_PREFS_WOW6432 = "Software\\Wow6432Node\\JavaSoft\\Prefs\\com\\torvodor\\viewer\\synth\\ui";
    
    public static final String AUTHENTICATION_MODE = "Torvodor.Authentication.Mode";
    
    /**
     * A user name equal to this, ignoring case, never gets a domain suffix from getUserName.
     */
    public static final String DICOMUSERNAME = "dicom";

    /**
     * When the selected domain equals this name, ignoring case, getUserName returns the typed name
     * unchanged.
     */
    public static final String DB_DOMAIN_NAME = "Merge PACS";

    /**
     * Returned by getAuthenticationMode for a null, blank or unrecognised mode string.
     */
    public static final AuthenticationMode DEFAULT_AUTHENTICATION_MODE = AuthenticationMode.DB;

    /**
     * Creates the dialog, preselecting the most recently stored server unless a default host is given.
     */
    public LoginDialog(JFrame frame, String aDefaultHostID,
    		boolean useHttps, boolean enableServerSelect) {
        super(frame);
        // Read before the host fields are set because the first stored entry supplies the fallback
        // host and protocol.
        itsStoredData = retrieveStoredData();
        itsEnableServerSelect = enableServerSelect;
        itsUseHttps = useHttps;
    	// if the dialog was just opened and some stored data exists
    	if( itsStoredData.size() > 0) {
        	// The first element is the most recently stored login, since storeData writes the new
        	// entry at the head of the list.
        	LoginData loginData = itsStoredData.iterator().next();
        	itsHost = loginData.getHostName();
        	itsUseHttps = loginData.isUseHttps();
        }
    	// if host was passed as parameter
        if( !StringUtils.isNullOrEmpty( aDefaultHostID) ) {
            itsHost =  aDefaultHostID;
            itsUseHttps =  useHttps;
        }

        initGUI();
    }
    
    /**
     * Creates the window with a preset server.
     * @param frame parent frame
     * @param host the server address
     * @param enableServerSelect if the server may be changed in the dialog
     * @param user the user name
     * @param useHttps if HTTPS protocol is to be used
     * @param useWindowsAuthentication if windows authentication should be enabled
     */
    public LoginDialog(JFrame frame,
            String host, boolean enableServerSelect, String user, boolean useHttps, boolean useWindowsAuthentication) {
        super(frame);
        itsHost = host;
        itsEnableServerSelect = enableServerSelect;
        itsUser = user;
        itsUseHttps = useHttps;
        // Stored data is still loaded so that, when server selection is disabled, initGUI can fill
        // an empty login name from a stored entry with the same address.
        itsStoredData = retrieveStoredData();
        itsUseWindowsAuthentication = useWindowsAuthentication; 
        initGUI();
    }
    
    /**
     * Builds the widgets in an order that later steps depend on. The address field, HTTPS box,
     * domain combo and domain label must exist before loadDomainValues runs. The server combo
     * listener is added after every widget exists and before selectServerFromList. The restore
     * lines after it then undo what that selection wrote into the address and HTTPS fields.
     */
    private void initGUI() {
        try {

            GridBagLayout thisLayout = new GridBagLayout();
            // Two-by-two outer grid: the data panel spans the top row, and the logo and the button
            // panel share the bottom row.
            thisLayout.rowWeights = new double[] {0.0, 0.1};
            thisLayout.rowHeights = new int[] {213, 7};
            thisLayout.columnWeights = new double[] {0.0, 0.1};
            thisLayout.columnWidths = new int[] {222, 7};
            this.setTitle("Merge PACS Login"); 
            getContentPane().setLayout(thisLayout);
            // Modal, so setVisible(true) blocks until Login or Cancel calls dispose. The static
            // helpers rely on this before they read getAction.
            this.setModal( true);
            {
                JPanel itsMainPanel = new DataPanel();
                GridBagLayout jPanel = new GridBagLayout();
                // Eight rows, top to bottom: server combo, address, HTTPS, separator, login name,
                // password, domain, Windows authentication.
                jPanel.rowWeights = new double[] {0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};
                jPanel.rowHeights = new int[] {7, 7, 7, 7, 7, 7, 7, 7};
                jPanel.columnWeights = new double[] {0.0, 0.0, 0.1};
                jPanel.columnWidths = new int[] {121, 181, 7};
                itsMainPanel.setLayout(jPanel);
                getContentPane().add(itsMainPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 5, 10), 0, 0));
                itsMainPanel.setEnabled(false);
                
                JLabel itsServerSelectLabel = new JLabel();

                itsMainPanel.add(itsServerSelectLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                itsServerSelectLabel.setText("Select Server:");

                
                Vector<LoginData> servers = new Vector<LoginData>();
                // With selection enabled, the list begins with the blank record.
                // selectServerFromList chooses it when the typed host matches no stored entry.
                if (itsEnableServerSelect)
                {
                    servers.add(EMPTY_SERVER_RECORD);
                    servers.addAll(itsStoredData);
                }
                else
                {
                    // Without selection, the combo holds a single record for the fixed host, user,
                    // protocol and Windows flag.
                    servers.add( new LoginData(itsHost, itsUseHttps, itsUser, null, false, itsUseWindowsAuthentication));
                }
                
    			ComboBoxModel selectServerModel = new DefaultComboBoxModel(servers);
                
                itsSelectServerComboBox = new JComboBox(selectServerModel);
                itsSelectServerComboBox.setName("JComboBox_SelectServer");
                itsMainPanel.add(itsSelectServerComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
                itsSelectServerComboBox.setEnabled(itsEnableServerSelect);

                
                JLabel itsServerAddressLabel = new JLabel();
                itsMainPanel.add(itsServerAddressLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                itsServerAddressLabel.setText("Server Address:");
          
                itsServerAddressTextField = new RoundedTextField();
                itsServerAddressTextField.setName("roundedtextField_ServerAddress");
                itsMainPanel.add(itsServerAddressTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
                // Set before loadDomainValues runs below, because that method reads the server
                // address from this field, not from itsHost.
                itsServerAddressTextField.setText( itsHost);
                itsServerAddressTextField.setEnabled( itsEnableServerSelect);  


                itsUseHttpsCheckBox = new JCheckBox();
                itsMainPanel.add(itsUseHttpsCheckBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                itsUseHttpsCheckBox.setEnabled( itsEnableServerSelect);
                itsUseHttpsCheckBox.setSelected( itsUseHttps);
                // Toggling HTTPS changes the server URL, so actionPerformed reloads the domain
                // list.
                itsUseHttpsCheckBox.addActionListener(this);
                
                JLabel itsUseHttpslLabel = new JLabel();
                itsMainPanel.add(itsUseHttpslLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
                itsUseHttpslLabel.setText("Use HTTPS");
                
                JSeparator itsSeparator = new JSeparator();
                itsMainPanel.add(itsSeparator, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 20), 0, 0));
                
                JLabel itsUserNameLabel = new JLabel();
                itsMainPanel.add(itsUserNameLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                itsUserNameLabel.setText("Login Name:");
                
                JLabel itsPasswordLabel = new JLabel();
                itsMainPanel.add(itsPasswordLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                itsPasswordLabel.setText("Password:");

                itsDomainNameLabel = new JLabel();
                itsMainPanel.add(itsDomainNameLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                itsDomainNameLabel.setText("Domain:");
                
                itsLoginNameTextField = new RoundedTextField();
                itsLoginNameTextField.setName("roundedtextField_LoginName");
                itsMainPanel.add(itsLoginNameTextField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
                itsLoginNameTextField.setText( itsUser );

                itsPasswordTextField = new RoundedPasswordField();
                itsPasswordTextField.setName("roundedpasswordField_Password");
                itsMainPanel.add(itsPasswordTextField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
                
                itsDomainNameComboBox = new JComboBox();
                itsDomainNameComboBox.setName("JComboBox_DomainName");
                // Registered with this dialog, but actionPerformed has no branch for the domain
                // combo, so its events change nothing there.
                itsDomainNameComboBox.addActionListener(this);
                itsMainPanel.add(itsDomainNameComboBox, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

                // Runs with the host and protocol set above. It returns at once when the address
                // is empty, which leaves the domain row in its default state.
                loadDomainValues();
                
                itsUseWindowsAuthenticationCheckBox = new JCheckBox();
                itsUseWindowsAuthenticationCheckBox.setName("JCheckBox_UseWindowsAuthentication");
                itsMainPanel.add(itsUseWindowsAuthenticationCheckBox, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                itsUseWindowsAuthenticationCheckBox.addActionListener(this);

                JLabel itsUseWindowsAuthenticationLabel = new JLabel();
                itsMainPanel.add(itsUseWindowsAuthenticationLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
                itsUseWindowsAuthenticationLabel.setText("Use Windows authentication");
                
           }
            {
                JPanel itsPanel1 = new JPanel();
                GridBagLayout jPanel1Layout = new GridBagLayout();
                jPanel1Layout.columnWidths = new int[] {7, 7};
                jPanel1Layout.rowHeights = new int[] {7};
                jPanel1Layout.columnWeights = new double[] {0.1, 0.1};
                jPanel1Layout.rowWeights = new double[] {0.1};
                getContentPane().add(itsPanel1, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                itsPanel1.setLayout(jPanel1Layout);
                {
                	itsLoginButton = WidgetFactory.getInstance().getJButton ("Login");
                    itsLoginButton.setName("JButton_Login");
                    itsPanel1.add(itsLoginButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    itsLoginButton.addActionListener( this);
                    

                    // Enter in any field of the dialog triggers Login.
                    getRootPane().setDefaultButton(itsLoginButton);
                }
                {
                	itsCancelButton = WidgetFactory.getInstance().getJButton ("Cancel");
                    itsCancelButton.setName("JButton_Cancel");
                    itsPanel1.add(itsCancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    itsCancelButton.addActionListener( this);
                    
                
                }
            }   
            
            ImageIcon logoIcon = LoadImages.getImage("patdashboard/torvodor-logo.png");
            JLabel itsTorvodorLogoLabel = new JLabel(logoIcon);
            getContentPane().add(itsTorvodorLogoLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 0), 0, 0));

            
            setSize(400, 300);
            setResizable(false);
            
            if(itsServerAddressTextField.getText() != null) {
            	// Focus goes to the login name, so the user can start typing credentials right
            	// away.
            	itsLoginNameTextField.requestFocusInWindow();
            }
            
            // when a host is selected, fill host field
            itsSelectServerComboBox.addActionListener(e -> {
				// Skipped while the user types in the address field. Otherwise, selecting a match
				// would rewrite the address and the login name in the middle of typing.
				if (!keyIsPressed) {
					JComboBox cb = (JComboBox) e.getSource();
					Object selected = cb.getSelectedItem();
					
					// The blank record also passes this test. Choosing it clears the address and
					// the login name and ticks HTTPS, because that record was built with useHttps
					// true.
					if (selected instanceof LoginData) {
						LoginData loginData = (LoginData) selected;
						String aUserName = extractUserNameFromLoginData(loginData);
						itsServerAddressTextField.setText(loginData.getHostName());
						itsUseHttpsCheckBox.setSelected(loginData.itsUseHttps);
						itsUseWindowsAuthenticationCheckBox.setSelected(loginData.itsUseWindowsAuthentication);
						// With Windows authentication the login name is left as it is and both
						// credential fields are disabled. getUserName then asks the server for the
						// authenticated name instead.
						if (!loginData.itsUseWindowsAuthentication) {
							itsLoginNameTextField.setText(aUserName);
						}
						itsLoginNameTextField.setEnabled(!loginData.itsUseWindowsAuthentication);
						itsPasswordTextField.setEnabled(!loginData.itsUseWindowsAuthentication);
						// The new address and protocol may serve a different domain list and
						// authentication mode.
						loadDomainValues();
					}
				}
			});
            // if a host from the text field matches some of values from the list, then select it
            selectServerFromList();
            // restore server address and protocol because the selection above may have replaced them
            itsServerAddressTextField.setText( itsHost);
            itsUseHttpsCheckBox.setSelected( itsUseHttps);

            // restore user name if special host known and the user name is empty 
            if (!itsEnableServerSelect && itsHost != null) {
            	// Only the address matters for this match, because LoginData.equals compares
            	// server addresses ignoring case. The other arguments do not affect the result.
            	LoginData loginData = new LoginData(itsHost, false, null, null, false, false);
            	for(LoginData ld: itsStoredData) {
            		// find the server and restore user name
            		if( ld.equals( loginData)) {
            			// A user passed to the constructor wins. A stored name fills the field
            			// only while it is still empty, so the first matching entry that has a
            			// name is the one used.
            			if(itsLoginNameTextField.getText() == null || itsLoginNameTextField.getText().length() == 0) {
            			   itsLoginNameTextField.setText( ld.itsUserName);
            			}
            		}
            	}
            }

            itsServerAddressTextField.addKeyListener(new KeyAdapter(){
				@Override
				public void keyTyped(KeyEvent e) {
					// The flag brackets the call so the combo listener ignores the selection
					// change this causes.
					keyIsPressed = true;
					selectServerFromList();
					keyIsPressed = false;
					
				}
            });
            
            if (itsEnableServerSelect) {
	            // for dynamic populating of the domain combobox when server address in a one line field
                itsServerAddressTextField.addFocusListener(new FocusAdapter () {
					@Override
					public void focusLost(FocusEvent anEvent) {
						// Reloads the domain list when the user leaves the address field, rather
						// than on every keystroke.
						loadDomainValues();
					}
				});
	            }
            else {
            	// for populating domain when dialog created in TORVODOR
            	loadDomainValues();
            }
        } catch (Exception anException) {
            // Any failure while building is logged with a fixed text, and construction continues.
            itsLogger.error("Error initializing GUI components");
        }
    }

    /**
     * Recomputes whether the domain row is shown, from the current mode and the number of loaded
     * domains.
     */
    private void updateDomain()
    {
        boolean isDomainVisible = getDomainVisibilityFactor();
        setDomainVisibility(isDomainVisible);
    }

    /**
     * @param aStatus whether the domain label and combobox are shown
     */
    private void setDomainVisibility(boolean aStatus)
    {
        itsDomainNameComboBox.setVisible(aStatus);
        itsDomainNameLabel.setVisible(aStatus);
    }
    
    /**
     * @param aLoginData aLoginData
     * @return the stored user name without the domain part, or null
     */
    private String extractUserNameFromLoginData(LoginData aLoginData)
    {
        if ((null == aLoginData) || (null == aLoginData.itsUserName))
        {
            return null;
        }
        // Keeps the text before the first "@": "ann@corp" gives "ann", and a name without "@" is
        // returned unchanged.
        return aLoginData.itsUserName.contains("@") ? aLoginData.itsUserName.substring(0, aLoginData.itsUserName.indexOf("@"))
                : aLoginData.itsUserName;
    }
    
    private boolean getDomainVisibilityFactor()
    {
        // The domain row shows only when the server reported a mode other than DB and at least one
        // domain is loaded. For example, LDAP with an empty combo still hides the row.
        return (itsAuthenticationMode != AuthenticationMode.DB && itsDomainNameComboBox.getItemCount() > 0);
    }
    
    private void loadDomainValues()
    {
        // Reads the address from the field, so it follows what the user has typed rather than the
        // constructor's host.
        String serverAddress = itsServerAddressTextField.getText();
        if (StringUtils.isNullOrEmpty(serverAddress)) return;
        
        itsLogger.info("Retrieving domain list from " + serverAddress);

        // Repeats the request while handleAuthenticationException asks for another try. Every
        // other outcome returns.
        while(true)
        {
	        try
	        {
	            ClientDisplayUtils.DomainInfo domainInfo = ClientDisplayUtils.loadDomainInfo(serverAddress, getUseHttps());
				// An empty or missing list keeps the previous combo items, but the mode below is
				// still replaced.
				if (domainInfo.domainNames != null && domainInfo.domainNames.length > 0)
				{
				    itsDomainNameComboBox.removeAllItems();
				    for (String domain : domainInfo.domainNames)
				    {
				        itsDomainNameComboBox.addItem(domain);
				    }
				}
				// Set before updateDomain, so visibility is decided with the mode just reported.
				itsAuthenticationMode = domainInfo.authenticationMode;  
	           
	            		            
	            updateDomain();
	            itsLogger.info("LDAP domain list has been retrieved successfully from " + serverAddress);
	            return;
	            
	        } catch (InvalidPropertiesFormatException theInvalidPropertiesFormatException)
	        {
	            // This exception hides the domain row and returns without a retry and without a
	            // message to the user.
	            setDomainVisibility(false);
	            itsLogger.warn("Failed to get LDAP domain list from " + serverAddress, theInvalidPropertiesFormatException);
	            return;
	        } catch (Exception theException)
	        {
	        	String aDetailedErrorMessage = "Cannot retrieve domain information from server \""
	        			+ getServerUrl()  
	                    + "\". \nReason: Unable to connect to server. Please check the HTTP/HTTPS Protocol settings.\nIf the problem still persists, please check with the PACS administrator.";
	        	
	            // The handler receives this dialog as parent, the host name, and a message naming
	            // the full server URL. Its boolean result decides whether the loop repeats.
	            boolean isTryAgain = AuthenticationAwareUrlStreamHandlerFactory.handleAuthenticationException(this, theException,
	                    getHostName(), aDetailedErrorMessage);
	            // The row is hidden even when a retry follows. A later success shows it again
	            // through updateDomain.
	            setDomainVisibility(false);
	            itsLogger.warn("Failed to get LDAP domain list from " + serverAddress, theException);
	            
	            if (!isTryAgain)
	            {
	                return;
	            }
	        }
        }
    }
    
    /**
     * Maps a mode string to the enum, ignoring surrounding spaces and case. For example, " ldap "
     * gives LDAP, while null, blank or an unknown word such as "ntlm" gives
     * DEFAULT_AUTHENTICATION_MODE.
     */
    public static AuthenticationMode getAuthenticationMode (String theMode)
    {
    	AuthenticationMode aMode
    	   = DEFAULT_AUTHENTICATION_MODE; 
    	
        if (theMode != null && theMode.trim().length() > 0)
        {
        	try
            {
            	aMode = AuthenticationMode.valueOf(theMode.trim().toUpperCase());
            } catch (Exception theException)
            {
                // valueOf throws IllegalArgumentException for a name that is not a constant. That
                // exception is logged here and the default is kept.
                itsLogger.warn("The property is not matched : " + theMode, theException);
            }
        }
        return aMode;      
    }

    public String getServerUrl() {
        return LoginData.getServerUrl(itsServerAddressTextField.getText(),  getUseHttps());
    }
    
    
    /**
     * One listener serves the buttons and the check boxes, which are told apart by event source.
     */
    @Override
    public void actionPerformed(ActionEvent theEvent) {
        Object aSource = theEvent.getSource();
        
        if (Objects.equals(aSource, itsLoginButton)) {
        	if (validateInput()) {
	            // Retries only when doLogin throws and the handler asks to try again. A failed
	            // credential check shows its message inside doLogin without throwing, so the loop
	            // ends.
	            while (true)
	            {
	            	try
	            	{
	            		doLogin();
	            		break;
	            	}
		            catch (Exception anException)
		            {
		                itsLogger.warn("Login exception: " + anException.getMessage());
		                boolean isTryAgain = AuthenticationAwareUrlStreamHandlerFactory.handleAuthenticationException( this, anException,
		                        getHostName(), null);
		                
		                if (!isTryAgain)
		                {
		                    break;
		                }
		            }
	            }
        	}
        	
        } else if (Objects.equals(aSource, itsCancelButton)) {
            // The result is set before dispose, so the caller, released when the modal dialog
            // closes, reads CANCEL_ACTION.
            action = CANCEL_ACTION;
            this.dispose();
        } else if(Objects.equals(aSource, itsUseHttpsCheckBox)) {
        	// The protocol changed, and loadDomainValues reads it through getUseHttps.
        	loadDomainValues();
        } else if (Objects.equals(aSource, itsUseWindowsAuthenticationCheckBox)) {
                // With Windows authentication both credential fields are disabled and focus moves
                // to Login, since nothing needs typing.
                itsLoginNameTextField.setEnabled(!itsUseWindowsAuthenticationCheckBox.isSelected());
                itsPasswordTextField.setEnabled(!itsUseWindowsAuthenticationCheckBox.isSelected());
                if (itsUseWindowsAuthenticationCheckBox.isSelected()) {
                    itsLoginButton.requestFocusInWindow();
                }
        }
    }



    /**
     * Verifies the credentials once. new URL may throw MalformedURLException, an IOException,
     * which then reaches the retry loop in actionPerformed.
     */
    private void doLogin() throws IOException {
    	itsLogger.info("Do login.");
    
        boolean isCredentialsVerified = false;
        
        String serverUrl = getServerUrl();
        if (itsUseWindowsAuthenticationCheckBox.isSelected())
        {
            isCredentialsVerified = AuthenticationUtils.verifyCredentialsWithWindowsConfidential(new URL(serverUrl));
        }
        else
        {
            // getUserName adds "@domain" here when the mode is not DB, the chosen domain is not
            // DB_DOMAIN_NAME, and the user is not DICOMUSERNAME.
            isCredentialsVerified = AuthenticationUtils.verifyCredentialsWithPassword(getServerUrl(), getUserName(), getPassword());
        }

        if (!isCredentialsVerified) {
        	
        	// The error box is shown under the Synth look and feel. If another look and feel was
        	// active, it is switched here and not switched back in this method.
        	boolean isSynthLookAndFeel = UIManager.getLookAndFeel() instanceof SynthLookAndFeel;
        	if( !isSynthLookAndFeel) {
        		LookAndFeelManager.setSynthLookAndFeel();
        	}

            JOptionPane.showMessageDialog( this, "Could not connect to the server.\nThe server may be down, or credentials are invalid.", "Error", 
                    JOptionPane.ERROR_MESSAGE);
            
        } else {
            
            itsLogger.info("Sucessfully logged in.");
        	
            // if login worked, then remember "Server address" and "user name"
            storeData();
            action = LOGIN_ACTION;
            this.dispose();
        }
    }
    
    /**
     * Returns the int value of CANCEL_ACTION or LOGIN_ACTION. Before a button ends the dialog it
     * is 0, which equals cancel.
     */
    public int getAction() {
        return action;
    }
    
    /**
     * The public form always asks for the domain suffix where getUserName(boolean) would apply
     * one.
     */
    public String getUserName() {
        return getUserName(true);
    }

    /**
     * @param withDomain whether the domain is appended to an LDAP user name
     * @return the user name to authenticate with
     */
    private String getUserName(boolean withDomain)
    {
        String aUserName = itsLoginNameTextField.getText();
        // An empty field and Windows authentication both use the name the server reports for the
        // current connection. A host or URL error gives an empty string.
        if (StringUtils.isNullOrEmpty(aUserName) || itsUseWindowsAuthenticationCheckBox.isSelected())
        {
            try
            {
                aUserName = AuthenticationUtils.getAuthenticatedUserName(getServerUrl());
            } catch (UnknownHostException | MalformedURLException e)
            {
                itsLogger.warn("Error when try to get authenticated user name: " + e.getMessage());
                aUserName = "";
            }
        }
        else
        {
            // getDomainName returns "" when nothing is selected, so this comparison never receives
            // null.
            if(getDomainName().equalsIgnoreCase(DB_DOMAIN_NAME))
            {
                return aUserName;
            }
            else if (itsAuthenticationMode != AuthenticationMode.DB && !getDomainName().equalsIgnoreCase(DB_DOMAIN_NAME))
            {
                // The special DICOMUSERNAME account is left untouched, so "dicom" never gets a
                // domain.
                if(!DICOMUSERNAME.equalsIgnoreCase(aUserName))
                {
                    // Example: typed "bob" with domain "corp" under LDAP yields "bob@corp" when
                    // withDomain is true, provided the helper leaves "bob" unchanged. storeData
                    // asks for the name without the suffix.
                    String userName = ParseUtilities.removeDomainNameFromUserName(aUserName);
                    itsLogger.info("The username after triming domain " + aUserName + ": " + userName);
                    aUserName = userName;
                    if (withDomain)
                    {
                        aUserName = aUserName + "@" + getDomainName();
                    }   
                }
            }
        }
        return aUserName;
    }
    
    public String getPassword() {
        // Copies the field's char array into a new String.
        return new String(itsPasswordTextField.getPassword());
    }
    
    public boolean getUseHttps() {
        return itsUseHttpsCheckBox.isSelected();
    }
    
    public boolean getUseWindowsAuthentication() {
        return itsUseWindowsAuthenticationCheckBox.isSelected();
    }

    private String getHostName() {
        // The field text normalized: lower case, no scheme and no trailing slashes.
        return LoginData.getHostName(itsServerAddressTextField.getText());
    }
    
    private String getDomainName() {
        if(itsDomainNameComboBox.getSelectedItem() != null) {
            return itsDomainNameComboBox.getSelectedItem().toString();
        }
        else {
            return "";
        }
    }

    /** Selects a server in the list of known servers by name 
     */
    private void selectServerFromList() {
        boolean serverSelectedFlag = false;
        String hostName = getHostName(); 
        // Compares normalized hosts ignoring case and selects the first stored match. Any miss,
        // including an empty field, selects the blank record.
        if( !(hostName == null || hostName.length() == 0)) {
        	if(itsStoredData != null) {
        		for(LoginData ld: itsStoredData) {
        			if( hostName.equalsIgnoreCase( ld.getHostName())) {
        				 // found host
        				itsSelectServerComboBox.setSelectedItem( ld);
        				serverSelectedFlag = true;
        				break;
        			}
        		}
        	}
        
        }
        if( !serverSelectedFlag) {
        	// not found, set to <empty> state
        	itsSelectServerComboBox.setSelectedItem( EMPTY_SERVER_RECORD);
        }
    }

    /**
     * Reads a list of LoginData from XML. Null or empty input gives an empty list.
     */
    private List<LoginData> parseLoginData(String xml)
    {
        List<LoginData> res = new ArrayList<LoginData>();
        if (!StringUtils.isNullOrEmpty(xml))
        {
            PacsXStream xstream = new PacsXStream();
            // Tells the XStream parser to skip this field name wherever it appears in the stored
            // XML.
            xstream.omitField(LoginData.class, "itsRememberPassword");
            Object o = xstream.fromXML(xml);
            // A top-level value that is not an ArrayList yields an empty list.
            if (o instanceof ArrayList)
            {
                ArrayList<?> hs = (ArrayList<?>) o;
                for (Object entry : hs)
                {
                    if (entry instanceof LoginData)
                    {
                        res.add((LoginData) entry);
                        // The check follows the add, so at most five entries are kept. The first
                        // entry that is not a LoginData ends reading, and the entries before it
                        // are kept.
                        if (res.size() > 4)
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Merges saved logins from the user Preferences node, the system Preferences node and then the
     * registry. Any exception stops the merge, is logged, and the entries gathered so far are
     * returned.
     */
    private java.util.LinkedHashSet<LoginData> retrieveStoredData() {
    	LinkedHashSet<LoginData> res = new LinkedHashSet<LoginData>();
        
       
       try {
    	   // retrieve XML as string
    	   Preferences preferences = Preferences.userNodeForPackage(LoginDialog.class);
    	   // The key is the runtime class name, so a subclass would read and write its own entry.
    	   String xml = preferences.get(this.getClass().getName(), null);

           // LinkedHashSet.addAll skips entries equal to ones already present, so earlier sources
           // win for the same address.
           res.addAll(parseLoginData(xml));

           preferences = Preferences.systemNodeForPackage(LoginDialog.class);
           xml = preferences.get(this.getClass().getName(), null);
           res.addAll(parseLoginData(xml));

           // machine-wide preferences from the registry
           xml = TORVODOREnv.getRegistryValue("HKEY_LOCAL_MACHINE", HKLM_JAVA_PREFS, "com.torvodor.viewer.synth.ui./Login/Dialog");

           // fall back to the Wow6432Node registry view
           if (StringUtils.isNullOrEmpty(xml))
           {
               xml = TORVODOREnv.getRegistryValue("HKEY_LOCAL_MACHINE", HKLM_JAVA_PREFS_WOW6432, "com.torvodor.viewer.synth.ui./Login/Dialog");
           }
           if (!StringUtils.isNullOrEmpty(xml)) {
        // unpack exported preferences
           xml = xml.replaceAll("/u000a|/", "");
           xml = xml.replaceAll("\\\\", "/");
           res.addAll(parseLoginData(xml));
           }

           if(res.size()==0) {
           	itsLogger.debug( "Stored login information not initialized yet.");
           }
           
       } catch (Exception e) {
            itsLogger.error( "Unable to retrieve stored login information", e);
        }
        
        return res; 
    }

    /**
     * Puts the current login at the head of the list, followed by up to four earlier entries, and
     * writes the list as XML to the user Preferences node only.
     */
    private void storeData() {
    	// forStore is true, so the user name is taken without the domain suffix.
    	LoginData aLoginData = getLoginData( true);
        
    	// saving after login
        try {
        	List<LoginData> loginData = new ArrayList<LoginData>();
			loginData.add( aLoginData);
			if( itsStoredData != null) {
				for( LoginData aLogData: itsStoredData) {
					// Checked before each add, so the list never grows past five entries.
					if( loginData.size() > 4) {
						// save maximum five itemes
						break;
					}
					// An earlier entry with the same address as the new one is dropped, which
					// moves that server to the front of the list.
					if( !StringUtils.isNullOrEmpty( aLogData.getServerUrl()) &&	!aLoginData.equals( aLogData)) {
						loginData.add( aLogData);
					}
				}
			}
			
			PacsXStream xstream = new PacsXStream();
			// don't store passwords
			String xml = xstream.toXML(loginData);

			// save into user preferences
	        Preferences preferences = Preferences.userNodeForPackage(LoginDialog.class);
	        // Replaces the whole stored value. The system node and the registry are not written
	        // here.
	        preferences.put( this.getClass().getName(), xml);
			
       } catch (Throwable e) {
    	   // Catches Throwable, so a storage failure after a verified login is only logged, and
    	   // doLogin still sets the action and closes the dialog.
    	   itsLogger.error( "Unable to store login data", e);
           
        }
    }

	 /**
     * @return login data with the user name including the domain
     */
    private LoginData getLoginData() {
    	return getLoginData( false);
    }

    /**
     * @return login data
     */
    private LoginData getLoginData( boolean forStore) {  
        // The host is normalized from the field, the password comes from the field, and the user
        // name carries the domain suffix unless forStore is true.
        return new LoginData(getHostName(), getUseHttps(), getUserName( !forStore), getPassword(), false, getUseWindowsAuthentication());
    }
    
    /**
     * Checks three things in order: a non-empty address, a selected non-empty domain when the
     * domain row is visible, and an address that forms a URL. The first failure shows an error and
     * returns false.
     */
    private boolean validateInput() {
        if(itsServerAddressTextField.getText() == null ||
                itsServerAddressTextField.getText().length() == 0) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog( this, "Server address cannot be empty." + itsServerAddressTextField.getText(), "Error", 
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
        boolean isDomainEnabled = getDomainVisibilityFactor();
        if (isDomainEnabled && (itsDomainNameComboBox.getSelectedItem() == null
            || itsDomainNameComboBox.getSelectedItem().toString().length() == 0))
        {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Domain name cannot be empty.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        try {
            // Only the URL constructor's parse is checked here; no connection is made.
            new URL(this.getServerUrl());
            return true;
        } catch (MalformedURLException e) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog( this, "Server address is incorrect.", "Error", 
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    /**
     * Shows a dialog with a preset host. It returns the login name field text and the password,
     * without the domain handling of getUserName, or null when the dialog ended without a login.
     */
    public static PasswordAuthentication getPasswordAuthentication( final String host, 
            final boolean enableServerSelect,
            final String user, final boolean useHttps, final boolean useWindowsAuthentication) throws InterruptedException,
            InvocationTargetException {
        

        // Remembers whether Synth was already active, so that only a switch made here is undone
        // afterwards.
        boolean isSynthLookAndFeel = UIManager.getLookAndFeel() instanceof SynthLookAndFeel; 
        if( !isSynthLookAndFeel) {
            LookAndFeelManager.setSynthLookAndFeel();
        }

        final LoginDialog dlg = new LoginDialog( null, host, enableServerSelect, user, useHttps, useWindowsAuthentication);
        
        // invokeAndWait blocks the caller until the modal setVisible returns, which happens once
        // the dialog is disposed.
        if( !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait( () -> dlg.setVisible(true));
        } else {
            dlg.setVisible( true);
        }

        if( !isSynthLookAndFeel) {
            LookAndFeelManager.resetSystemLookAndFeel();
        }        

        if (dlg.getAction() == LOGIN_ACTION) {
            return new PasswordAuthentication( dlg.itsLoginNameTextField.getText(), dlg.itsPasswordTextField.getPassword());
        }
        return null;
    }

    /**
     * Works like getPasswordAuthentication but starts from stored data or the given host. It
     * returns a LoginData with the domain-qualified user name and the password, or null.
     */
    public static LoginData getLoginInformation( String aDefaultHostID, boolean useHttps, boolean enableServerSelect) 
        throws InterruptedException, InvocationTargetException {
        
        boolean isSynthLookAndFeel = UIManager.getLookAndFeel() instanceof SynthLookAndFeel; 
        if( !isSynthLookAndFeel) {
            LookAndFeelManager.setSynthLookAndFeel();
        }

        final LoginDialog dlg = new LoginDialog( null, aDefaultHostID, useHttps, enableServerSelect);
        // Created without a parent frame and kept above other windows.
        dlg.setAlwaysOnTop(true);
        if( !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait( () -> dlg.setVisible(true));
        } else {
            dlg.setVisible( true);
        }

        if( !isSynthLookAndFeel) {
            LookAndFeelManager.resetSystemLookAndFeel();
        }        

        if( dlg.getAction() == LOGIN_ACTION) {
    		return dlg.getLoginData();
    	}
    	return null;
    }

	/**
	 * An immutable record of one saved server login. The password field is transient, and equality
	 * and hashing use only the server address.
	 */
	public static class LoginData {
        private final String itsServerAddress;
        private final boolean itsUseHttps;
        private final String itsUserName;
        private final transient String itsPassword;
        private final boolean itsUseWindowsAuthentication; 
        
        public LoginData() {
            this( "", false, "", "", false, false);
        }
        
        public LoginData(String serverAddress, boolean useHttps, String userName, String password, boolean rememberPassword, boolean useWindowsAuthentication) {
            itsServerAddress = serverAddress;
            itsUseHttps = useHttps;
            itsUserName = userName;
            itsPassword = password;
            itsUseWindowsAuthentication = useWindowsAuthentication;
        }
        
        @Override
        public boolean equals(Object o) {
            // Equal only to another LoginData whose address matches ignoring case. A null address
            // on either side is never equal, not even to the same object.
            if(o == null) return false;
            if(!(o instanceof LoginData)) return false;
            LoginData other = (LoginData)o;
            if( itsServerAddress == null || other.itsServerAddress == null) return false;
            return itsServerAddress.equalsIgnoreCase(other.itsServerAddress);
        }

        public String getUserName() {
            return itsUserName;
        }
        
        public String getPassword() {
            return itsPassword;
        }

        public static String getHostName( String name) {
        	String hostName = name;
            hostName = hostName.toLowerCase().trim();
            if(hostName.startsWith("http://") || hostName.startsWith("https://")) {
                // Cuts at the first "//", which the startsWith test guarantees is the scheme
                // separator.
                hostName = hostName.substring( hostName.indexOf("//") + 2);
            }
            while(hostName.endsWith("/")) {
                // skip ending slashes 
                hostName = hostName.substring( 0, hostName.length() - 1);
            }
            return hostName;
        }
        
        public String getHostName() {
            return LoginData.getHostName( itsServerAddress);
        }

        
        public static String getServerUrl( String name, boolean useHttps) {
            StringBuilder url = new StringBuilder();
            
            if(useHttps) {
                url.append("https://");
            } else {
                url.append("http://");
            }
        	url.append( LoginData.getHostName( name));
            if(url.charAt( url.length() -1) != '/') {
                url.append('/');
            }
            return url.toString();
        }
        public String getServerUrl() {
            return LoginData.getServerUrl( itsServerAddress,  itsUseHttps);
        }

        public boolean isUseHttps() {
            return itsUseHttps;
        }

        @Override
        public int hashCode() {
            // Uses only the address, the same field that equals compares.
            return new HashCodeBuilder().append(itsServerAddress).toHashCode();
        }
        @Override
        public String toString() {
            // The server combo box shows this text, so the blank record appears as an empty row.
            return itsServerAddress;
        }

        /**
         * @return the itsUseWindowsAuthentication
         */
        public boolean isUseWindowsAuthentication()
        {
            return itsUseWindowsAuthentication;
        }
        
        
    };    
}
