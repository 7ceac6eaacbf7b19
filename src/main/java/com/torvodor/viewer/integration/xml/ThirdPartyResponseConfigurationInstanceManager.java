/*
 * Holds two instances, created at class load and handed out by static getters. One is used for the
 * user's own response configuration and one for template editing, so every caller of a getter
 * shares the same list.
 */
package com.torvodor.viewer.integration.xml;

public class ThirdPartyResponseConfigurationInstanceManager{
	private static ThirdPartyResponseConfigurationInstance itsThirdPartyResponseConfigurationForUser = new ThirdPartyResponseConfigurationInstance();
	private static ThirdPartyResponseConfigurationInstance itsThirdPartyResponseConfigurationForTemplate = new ThirdPartyResponseConfigurationInstance();
	
	public static ThirdPartyResponseConfigurationInstance getUserConfigurationInstance()
	{
		return itsThirdPartyResponseConfigurationForUser;
	}
	
	public static ThirdPartyResponseConfigurationInstance getTemplateConfigurationInstance()
	{
		return itsThirdPartyResponseConfigurationForTemplate;
	}
}
