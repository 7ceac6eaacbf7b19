/*
 * Loads group icons from the server once and serves them by group id. The singleton's constructor
 * starts a background thread to do the loading. The loader holds loadLock for the whole fetch and
 * decode, and getIcon takes the same lock, so a lookup made during loading waits until loading
 * ends.
 */
package com.torvodor.preferences;

import com.torvodor.viewer.remote.client.GroupWS;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Class to store and access the Group details loaded from the server.
 */
public class GroupManager
{
	private Map<Integer, Icon> groupDetailsMap = new HashMap<Integer, Icon>();
	private static Logger logger = Logger.getLogger(GroupManager.class);
	private static GroupManager groupIconManager;
	private Object loadLock = new Object();

	private GroupManager()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{

					synchronized (loadLock)
					{
						ProviderServiceClient providerServiceClient = WebServiceClientCache.getInstance().getProviderServiceClient(ViewerApplication.getServerRootURL());
						List<GroupWS> groupDetailsList = providerServiceClient.getAllGroups();
						// A null list from the server leaves the map empty, so every getIcon call
						// then returns null.
						if (groupDetailsList != null)
					{
							populate(groupDetailsList);
					}
						}
				}
				catch (Exception theException)
				{
					logger.error("Exception occurred while getting Group details from Server", theException);
				}
			}
		}).start();
	}

	private synchronized void populate(List<GroupWS> groupDetailsList)
	{
		Icon groupIcon;

		for (GroupWS groupDetail : groupDetailsList){
			// The icon is reset for each group, so a failed or missing image stores null for that
			// id rather than the previous group's icon.
			groupIcon = null;
			try
			{
				byte[] imageData = groupDetail.getImage();
				if (imageData != null){
					ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
					BufferedImage bufferedImage = ImageIO.read(bais);
					groupIcon = new ImageIcon(bufferedImage);
				}
			}
			catch (Exception theException)
			{
			logger.error("Exception occurred while getting GroupIcon from Object", theException);
			}
			// put runs even when decoding failed, so the id is present with a null value. A later
			// duplicate id in the list replaces the earlier entry.
			groupDetailsMap.put(groupDetail.getId(), groupIcon);
		}
	}

	public static GroupManager getInstance()
	{
		if (groupIconManager == null)
		{
			initInstance();
		}
		return groupIconManager;
	}

	private static void initInstance()
	{
		synchronized (GroupManager.class)
		{
			if (groupIconManager == null)
			{
				groupIconManager = new GroupManager();
			}
		}
	}

	/**
	 * Returns Icon image associated with a group
	 * 
	 * @param groupid the group id, may be null
	 * @return the group's icon, or null if none is known
	 */
	public Icon getIcon(Integer groupid)
	{
		// A null id returns null without taking the lock.
		if (groupid != null){
			synchronized (this.loadLock)
			{
				return groupDetailsMap.get(groupid);
			}
		}
		return null;
	}
}
