/*
 * Base panel that shows one preference category: a map from category name to settings panel,
 * filled by subclasses, and setPanel, which stacks the category's title, a separator and that
 * settings panel in three grid rows. Subclasses fill mPreferencesList before calling setPanel and
 * supply savePreferences.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Panel for general preferences
 */
public abstract class GeneralPrefsPanel extends JPanel
{
	private static final long serialVersionUID = 5876274277510669235L;
	protected JLabel mCategoryTitle = new JLabel();
    protected JPanel mSettingsPanel = new JPanel();
    /**
     * Keys are the category names passed to setPanel.
     */
    protected Hashtable<String, JPanel> mPreferencesList = new Hashtable<String, JPanel>();
    protected TemplatedUserManagementService itsUserMgmtServiceClient = null;
    protected static final String ERROR_MESSAGE = "Unable to save updated settings";

    public GeneralPrefsPanel()
    {
       itsUserMgmtServiceClient = WebServiceClientCache.getInstance().getTemplateUserManagementService(ViewerApplication.getServerRootURL());
    }
  
    /**
     * Stacks compList in one column, item i in row i, anchored top-left with 5-pixel insets; the
     * constraints only take effect if panel uses GridBagLayout.
     */
    protected void updatePanel(JPanel panel, ArrayList<Component> compList)
    {
    	GridBagConstraints c = new GridBagConstraints();

    	c.weightx = 0.5;
    	c.anchor = GridBagConstraints.NORTHWEST;
    	c.insets = new Insets(5, 5, 5, 5);
    	c.gridx = 0;
    	c.gridy = 0;
    	for (int i = 0; i < compList.size(); i++)
    	{
    		c.gridy = i;
    		panel.add(compList.get(i), c);
    	}
    }

    public void setPanel(String category)
    {
    	GridBagConstraints c = new GridBagConstraints();
    	c.anchor = GridBagConstraints.NORTHWEST;
    	c.fill = GridBagConstraints.BOTH;
    	c.weightx = 1.0;
    	c.gridx = 0;
    	c.gridy = 0;

    	/* Category Title */
    	mCategoryTitle.setText(category);
    	add(mCategoryTitle, c); //"Category" panel

    	/* Horizontal rule */
    	c.gridy = 1;
    	add(new JSeparator(), c); //horizontal rule

    	/* Settings Panel */
    	c.fill = GridBagConstraints.NONE;
    	c.gridy = 2;
    	// Gives all extra height to the settings row, while fill NONE keeps the settings panel at
    	// its preferred size.
    	c.weighty = 1;
    	mSettingsPanel.removeAll();
    	// category must already be a key, since Hashtable.get returns null for an unknown name.
    	mSettingsPanel.add(mPreferencesList.get(category));
    	add(mSettingsPanel, c); //"Settings" panel

    	repaint();
    }
    
    public abstract boolean savePreferences();
    
    /**
     * Capitalises each underscore-separated token and joins them with spaces, e.g. "WINDOW_LEVEL"
     * gives "Window Level"; every token between underscores must be non-empty for substring(0,1).
     */
    public String formatCase(String input)
    {
    	if (input.length() == 0)
    		return "";
    	String output = "";
    	String[] tokens = input.split("_");
    	for (int i = 0; i < tokens.length; i++)
    	{
    		String formatted = tokens[i].substring(0,1).toUpperCase() + tokens[i].substring(1).toLowerCase();
    		if (i == 0)
    			output = formatted;
    		else
    			output += " " + formatted;
    	}
    	return output;
    }

}
