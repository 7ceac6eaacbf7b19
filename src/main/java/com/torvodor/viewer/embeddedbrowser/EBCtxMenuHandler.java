/*
 * Context menu handler that, when built with right-click disabled, empties each menu before it is
 * shown, and reports every menu command as handled so that none goes on to default handling.
 */
package com.torvodor.viewer.embeddedbrowser;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefContextMenuHandler;

public class EBCtxMenuHandler implements CefContextMenuHandler
{	
	private boolean isRightClickEnabled;
	
	public EBCtxMenuHandler(boolean isRightClickEnabled)
	{	
		this.isRightClickEnabled = isRightClickEnabled;
	}
	
	@Override
	public void onBeforeContextMenu(CefBrowser browser, CefFrame frame, CefContextMenuParams ctxMenuParams, CefMenuModel menuModel) 
	{
		// An empty model means no context menu is displayed.
		if(!isRightClickEnabled)
			menuModel.clear();
	}

	@Override
	public boolean onContextMenuCommand(CefBrowser browser, CefFrame frame, CefContextMenuParams ctxMenuParams, int commandId, int eventFlags) 
	{
		return true;
	}

	@Override
	public void onContextMenuDismissed(CefBrowser browser, CefFrame frame) 
	{
	}
}
