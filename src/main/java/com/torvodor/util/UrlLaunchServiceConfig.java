package com.torvodor.util;

import com.torvodor.preferences.PreferenceManager;
import com.zennerel.util.AbstractUrlLaunchServiceConfig;

import java.util.Properties;

/**
  *This is a singleton class, do not call its constructor.
  *To get an instance: UrlLaunchServiceConfig.getInstance();
*/
public class UrlLaunchServiceConfig extends AbstractUrlLaunchServiceConfig
{

    /**
     * Created lazily by the synchronized getInstance, so concurrent first callers share one
     * instance.
     */
    private static UrlLaunchServiceConfig serviceConfig = null;
   
    //Singleton accessor
    public static synchronized UrlLaunchServiceConfig getInstance()
    {
        if(serviceConfig==null)
        {
            serviceConfig = new UrlLaunchServiceConfig();
        }        
        return serviceConfig;
    }

	/**
	 * Properties come from the preference manager's server configuration.
	 */
	public Properties loadServerProperties()
	{
		return PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperties();
	}
    
    
}
