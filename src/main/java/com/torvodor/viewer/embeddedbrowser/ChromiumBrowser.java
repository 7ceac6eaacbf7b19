package com.torvodor.viewer.embeddedbrowser;

import com.torvodor.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import org.apache.log4j.Logger;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;

/**
 * Provides an embedded web browser
 * 
 */
public class ChromiumBrowser extends JPanel
{
	private static final long serialVersionUID = 4879262321341211262L;

	private static final Logger itsLogger =  Logger.getLogger(ChromiumBrowser.class);

	private final CefClient cefClient;
	private CefBrowser browser = null;
	private final JPanel panelPopup = new JPanel(new BorderLayout());
	private static final boolean RIGHT_CLICK_ENABLED = false;
	
	private int DefaultWith;
	private int DefaultHeight;
		
	/**
	 * Created a panel to hold Brwoser object.
	 * 
	 * @param width Specifies the panel preferred width.
	 * @param height Specifies the panel preferred height.
	 * @throws Exception
	 */
	public ChromiumBrowser(int width, int height) throws Exception
	{
		DefaultWith = width;
		DefaultHeight= height;
		
		// JPanel using OverlayLayout
		LayoutManager overlay = new OverlayLayout(this);
		// OverlayLayout stacks children, so the constraint passed to add later is not used for
		// placement.
		this.setLayout(overlay);	
		
		// Initialize CefClient
	    cefClient = ChromiumApp.getInstance().getCefApps().createClient();
	    
	    //add ContextMenuHandler
	    cefClient.addContextMenuHandler(new EBCtxMenuHandler(RIGHT_CLICK_ENABLED));		
	    
	    //add RequestHandler
	    cefClient.addRequestHandler(new EBReqHandler(panelPopup));
	    
	    // Add LoadHandler
	    cefClient.addLoadHandler(new EBLoadHandler());
	    
	    Dimension browserDim = new Dimension(DefaultWith,DefaultHeight);
		this.setPreferredSize(browserDim);
	}
	
	public ChromiumBrowser() throws Exception
	{
		// Default preferred size is 500 wide by 800 tall.
		this(500, 800);
	}
	
	/**
	 * Creates the browser and loads content from the specified URL. Any
	 * previously created browser is closed and removed first.
	 *
	 * @param browserUrl URL to load in the browser.
	 */
	public void loadUrl(final String browserUrl) 
	{	
		// close the old browser
		dispose();
		
		// Check if the URL passed in is null or empty
		if (StringUtils.isNullOrEmpty(browserUrl))
		{
			itsLogger.error("Failed to create a browser. The URL passed in is null or empty");
		}
		else
		{	
			// The two false flags request windowed, non-transparent rendering, matching
			// windowless_rendering_enabled = false in ChromiumApp.
			browser = cefClient.createBrowser(browserUrl, false, false);
			
			final Component browserUIComp = browser.getUIComponent();
			this.add(browserUIComp, new BorderLayout());			
			browserUIComp.setVisible(true);				
		}		
	}
	
	/**
	 * Gets the Cef browser
	 * @return Returns the reference to CefBrowser.
	 */
	public CefBrowser getCefBrowser()
	{
		return this.browser;
	}

	
	/**
	 * Closes the browser window so it can be reclaimed by garbage collector.
	 */
	public synchronized void dispose() 
	{
			// The forced close skips page unload prompts; removeAll then detaches the UI
			// component.
			if(this.browser != null)
				this.browser.close(true);
			this.removeAll();	
	}

	/**
	 * View the HTML of the Webpage
	 */
	public void getSource()
	{
		// Requires a prior successful loadUrl; otherwise browser is null.
		browser.viewSource();
	}
}
