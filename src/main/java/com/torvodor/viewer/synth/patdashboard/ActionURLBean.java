package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.client.worklist.core.data.ActionButtons;
import com.torvodor.viewer.remote.client.IntegrationActionPlaceholderTranslation;
import com.torvodor.viewer.remote.client.IntegrationServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.ActionItem;
import com.zennerel.worklist.definition.WorklistButton;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The values a worklist action's URL and arguments are filled with when the patient dashboard
 * launches the study in the web viewer, outside of any worklist entry. The action is the web
 * viewer button's one, as the server's worklist dictionary defines it.
 */
public class ActionURLBean
{
	private static final Logger itsLogger = Logger.getLogger(ActionURLBean.class);

	/** A placeholder {$name} or {$name:translation}, as in the worklist action definitions. */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\$([^}:]+)(?::([^}]+))?\\}");

	private static ActionURLBean itsInstance;

	private String itsStudyInstanceUID;
	private String itsSecurityID;

	private ActionURLBean()
	{
	}

	public static synchronized ActionURLBean getInstance()
	{
		if (itsInstance == null) {
			itsInstance = new ActionURLBean();
		}
		return itsInstance;
	}

	public String getStudyInstanceUID()
	{
		return itsStudyInstanceUID;
	}

	public void setStudyInstanceUID(String theStudyInstanceUID)
	{
		itsStudyInstanceUID = theStudyInstanceUID;
	}

	public String getSecurityID()
	{
		return itsSecurityID;
	}

	public void setSecurityID(String theSecurityID)
	{
		itsSecurityID = theSecurityID;
	}

	/**
	 * @return the root URL of the server the viewer is connected to
	 */
	public String getRootURL()
	{
		return ViewerApplication.getServerRootURL();
	}

	/**
	 * @return the first action of the web viewer button of the server's worklist dictionary, or
	 *         null when the server defines no such button
	 */
	public ActionItem getAction()
	{
		WorklistButton[] aButtons = WebServiceClientCache.getInstance().getWorklistManagementService(getRootURL())
				.getCachedDictionary().getButtons();
		if (aButtons != null) {
			for (WorklistButton aButton : aButtons) {
				if (ActionButtons.CODE_BUTTON_ICA.equalsIgnoreCase(aButton.getCode())
						&& aButton.getActions() != null && aButton.getActions().length > 0) {
					return aButton.getActions()[0];
				}
			}
		}
		itsLogger.warn("The server defines no " + ActionButtons.CODE_BUTTON_ICA + " action");
		return null;
	}

	/**
	 * Replaces each placeholder {$name} with the value of this bean's getter of that name (empty
	 * when the getter is missing or returns null). With {$name:translation} the value is then
	 * looked up in the server's translation table of that name: an exact match gives its value, else
	 * the wildcard entry's, and a wildcard value keeps the value itself.
	 *
	 * @param theArgument the URL or argument list of an action
	 * @return the string with its placeholders filled in
	 */
	public String parseArgumentString(String theArgument)
	{
		if (theArgument == null) {
			return null;
		}
		Matcher aMatcher = PLACEHOLDER_PATTERN.matcher(theArgument);
		StringBuffer aResult = new StringBuffer();
		while (aMatcher.find()) {
			String aName = aMatcher.group(1);
			String aValue = getValue(aName);
			if (aMatcher.group(2) != null) {
				aValue = translate(aName, aMatcher.group(2), aValue);
			}
			aMatcher.appendReplacement(aResult, Matcher.quoteReplacement(aValue));
		}
		aMatcher.appendTail(aResult);
		return aResult.toString();
	}

	private String getValue(String theName)
	{
		String aMethodName = "get" + Character.toUpperCase(theName.charAt(0)) + theName.substring(1);
		try {
			Method aMethod = getClass().getMethod(aMethodName);
			Object aValue = aMethod.invoke(this);
			return aValue == null ? "" : aValue.toString();
		} catch (NoSuchMethodException anException) {
			itsLogger.warn("Method not found:" + aMethodName);
		} catch (Exception anException) {
			itsLogger.error("Unable to invoke method: " + aMethodName, anException);
		}
		return "";
	}

	private String translate(String thePlaceholder, String theTranslation, String theValue)
	{
		IntegrationServiceClient anIntegrationService = WebServiceClientCache.getInstance()
				.getIntegrationServiceClient(getRootURL());
		List<IntegrationActionPlaceholderTranslation> aTranslations = anIntegrationService
				.getIntegrationActionPlaceholderTranslations(thePlaceholder, theTranslation);
		String anElseValue = "";
		String aTranslatedValue = null;
		for (IntegrationActionPlaceholderTranslation aTranslationItem : aTranslations) {
			if (aTranslationItem.getFromValue().equals("*")) {
				anElseValue = aTranslationItem.getToValue();
			} else if (aTranslationItem.getFromValue().equals(theValue)) {
				aTranslatedValue = aTranslationItem.getToValue();
				break;
			}
		}
		if (aTranslatedValue == null) {
			aTranslatedValue = anElseValue;
		}
		return aTranslatedValue.equals("*") ? theValue : aTranslatedValue;
	}
}
