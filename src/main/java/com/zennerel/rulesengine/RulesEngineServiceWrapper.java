package com.zennerel.rulesengine;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.RulesEngineWebService;
import com.zennerel.pacs.services.Type;
import com.zennerel.rulesengine.conditions.Condition;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * 
 *         Wrapper implementation that simplifies accesses to the RulesEngineWebService while providing
 *         management of the cached client running behind the scenes.
 */
public class RulesEngineServiceWrapper {

	private static final Logger itsLogger = Logger.getLogger(RulesEngineServiceWrapper.class);
	
    /**
     * Method used to get all the rule names for a given type. 
     * @param theRuleType the type of rules that we want the names.
     * @param theServerURL the URL of the server.
     * @return the list of rule names.
     */	
	public static List<String> getRuleNames(Rule.Type theRuleType, String theServerURL) {
		// This stays null when the lookup fails, and the error is logged rather than thrown.
		List<String> aResult = null;
		
		try {
			// Each call gets the client for this server URL from WebServiceClientCache.
			RulesEngineWebService aService = WebServiceClientCache.getInstance().getRulesEngineWebService(theServerURL);
			aResult = aService.getRuleNames(toServerType(theRuleType));
		} catch (Exception ex) {
			itsLogger.error("Error retrieving Rule names" + theRuleType, ex);
		}
		return aResult;
	}
	
    /**
     * Method used to get the information for a given rule for a given type. 
     * @param theRuleName the name of the rule.
     * @param theRuleType the type of the rule.
     * @param theServerURL the URL of the server.
     * @return the rule object.
     */		
	public static Rule getRule(String theRuleName, Rule.Type theRuleType, String theServerURL) {
		// The result is null when the server returns no condition XML or when any step fails. That
		// includes a null theRuleType, because name() is called inside the try.
		Rule result = null;
		try {
			long start = System.currentTimeMillis();
			itsLogger.info("getRule started " + theRuleName + ", type " + theRuleType.name());
			
			RulesEngineWebService aService = WebServiceClientCache.getInstance().getRulesEngineWebService(theServerURL);
			String aConditionXml = aService.getConditionXml(theRuleName, toServerType(theRuleType));
			if (aConditionXml == null) {
				return null;
			}
			Condition aCondition = Condition.fromXml(aConditionXml);
			result = new Rule(theRuleName, theRuleType, aCondition);
			itsLogger.info("getRule ended " + theRuleName + " " + (System.currentTimeMillis() - start) + "ms");
		} catch (Exception ex) {
			itsLogger.error("Error retrieving Rule " + theRuleName, ex);
		}
		return result;
	}	
	
    /**
     * Method used to determine if a rule exists for a given type. 
     * @param theRuleName the name of the rule.
     * @param theRuleType the type of the rule.
     * @param theServerURL the URL of the server.
     * @return true if the rule already exists.
     */	
	public static boolean ruleExists(String theRuleName, Rule.Type theRuleType, String theServerURL) {
		boolean bRet = false;
		
		try {
			long start = System.currentTimeMillis();
			itsLogger.info("ruleExists started " + theRuleName + ", type " + theRuleType.name());
			RulesEngineWebService aService = WebServiceClientCache.getInstance().getRulesEngineWebService(theServerURL);
			bRet = aService.ruleExists(theRuleName, toServerType(theRuleType));
			itsLogger.info("ruleExists ended " + theRuleName + " " + (System.currentTimeMillis() - start) + "ms");
		} catch (Exception ex) {
			itsLogger.error("Error while invoking ruleExists for Rule " + theRuleName, ex);
		}
		return bRet;
	}		
	
    /**
     * Method used to get the XML for the condition of a given rule for a given type.
     * @param theRuleName the name of the rule.
     * @param theRuleType the type of the rule.
     * @param theServerURL the URL of the server.
     * @return the rule condition XML.
     */	
    public static String getConditionXml(String theRuleName, Rule.Type theRuleType, String theServerURL) {
        // On failure this returns the empty string. Otherwise it returns whatever the service
        // returns, which may be null.
        String aConditionXmlString = "";
        try {
			long start = System.currentTimeMillis();
			itsLogger.info("getConditionXml started " + theRuleName + ", type " + theRuleType.name());

	        RulesEngineWebService aService = WebServiceClientCache.getInstance().getRulesEngineWebService(theServerURL);
	        aConditionXmlString = aService.getConditionXml(theRuleName, toServerType(theRuleType));
	        
			itsLogger.info("getConditionXml ended " + theRuleName + " " + (System.currentTimeMillis() - start) + "ms");
        } catch (Exception ex) {
            itsLogger.error("Error while getting condition xml " + theRuleName, ex);
        }
        return aConditionXmlString;
    }
	
    /**
     * Method used to add a rule to the rules listing. 
     * @param theRuleName the name of the rule.
     * @param theConditionXml the xml condition of the rule.
     * @param theRuleType the type of the rule.
     * @param theServerURL the URL of the server.
     * @return true if adding the rule was successful.
     */	
    public static boolean addRule(String theRuleName, String theConditionXml, Rule.Type theRuleType, String theServerURL) {
        boolean bRet = false;
        try {
            RulesEngineWebService aService = WebServiceClientCache.getInstance().getRulesEngineWebService(theServerURL);
            bRet = aService.addRule(theRuleName, theConditionXml, toServerType(theRuleType));
        } catch (Exception ex) {
        	// a constraint violation means the rule could not be added
        	if (ex.getMessage().contains("ConstraintViolationException")) {
            	bRet = false;
        	} else {
        		throw ex;
        	}
        }
        return bRet;
    }
	
    /**
     * Method used to update a rule.
     * @param theRuleName the name of the rule to update.
     * @param anOriginalRuleName the name of the rule to modify.
     * @param theConditionXml the xml condition of the edited rule condition.
     * @param theRuleType the type of the rule.
     * @param theServerURL the URL of the server.
     * @return true if the rule was updated.
     */	
    public static boolean updateRule(String theRuleName, String anOriginalRuleName, String theConditionXml, Rule.Type theRuleType, String theServerURL) {
        boolean bRet = false;
        try {
            RulesEngineWebService aService = WebServiceClientCache.getInstance().getRulesEngineWebService(theServerURL);
            // ClientSideRuleContext passes null for anOriginalRuleName.
            bRet = aService.updateRule(theRuleName, anOriginalRuleName, theConditionXml, toServerType(theRuleType));
        } catch (Exception ex) {
            itsLogger.error("Error while updating rule " + theRuleName, ex);
        }
        return bRet;
    }
	
    /**
     * Method used to make a copy of an existing rule.
     * @param theRuleName the name of the rule to copy.
     * @param theRuleType the type of the rule.
     * @param theServerURL the URL of the server.
     * @return the name of the new copy. Null if the copy was not added, empty if an error occurred.
     */	
    public static String createCopy(String theRuleName, Rule.Type theRuleType, String theServerURL) {
        try {
        	// The condition XML is read before the new name is chosen. If that read failed, the
        	// empty string is sent as the copy's condition.
        	String aConditionXml = getConditionXml(theRuleName, theRuleType, theServerURL);
        	String aNameOfCopy = generateName(theRuleName, theRuleType, theServerURL);
        	// Null means addRule returned false. The empty string below means an exception was
        	// thrown, including one rethrown by addRule.
        	if (!addRule(aNameOfCopy, aConditionXml, theRuleType, theServerURL)){
        		return null;
        	}
        	else {
        		return aNameOfCopy;
        	}
        } catch (Exception ex) {
            itsLogger.error("Error while copying rule " + theRuleName, ex);
        }
        return "";
    }
		
    /**
     * Method used to delete a rule.
     * @param theRuleName the name of the rule to delete.
     * @param theRuleType the type of the rule.
     * @param theServerURL the URL of the server.
     * @return true if the rule was deleted.
     */	
    public static boolean deleteRule(String theRuleName, Rule.Type theRuleType, String theServerURL) {
        boolean bRet = false;
        try {
            RulesEngineWebService aService = WebServiceClientCache.getInstance().getRulesEngineWebService(theServerURL);
            bRet = aService.deleteRule(theRuleName, toServerType(theRuleType));
        } catch (Exception ex) {
            itsLogger.error("Error while deleting Rule " + theRuleName, ex);
        }
        return bRet;
    }

    /**
     * Displays a modal dialog that informs the user that a database error occurred.
     * @param theParentWindow the parent window: if non-null, the dialog will be centred on this.
     */
    public static void showDatabaseErrorDialog(final Component theParentWindow) {
        // Ensure dialog will inherit current look and feel.
        LookAndFeelManager.setSynthLookAndFeel();
                
        final String aMessage = "An error occurred while communicating with the database.\n Please consult your system administrator.";
        JOptionPane.showMessageDialog(theParentWindow, aMessage, "Database error", JOptionPane.INFORMATION_MESSAGE); 
    }
	
    private static Type toServerType(Rule.Type theType) {
    	// The mapping goes by constant name, so every Rule.Type constant needs a Type constant of
    	// the same name or valueOf throws IllegalArgumentException. Null maps to null.
    	return (null == theType) ? null : Type.valueOf(theType.name());
    }
    
    // Appends a sequence number in brackets until the name is not used by an existing rule.
    private static String generateName(String theName, Rule.Type theRuleType, String theServerURL) {
        // Names of 253 characters or more are returned unchanged, without checking for a clash.
        if (theName.length() < 253) {
            List<String> ruleNameList = RulesEngineServiceWrapper.getRuleNames(theRuleType, theServerURL);
            // For example, with "Rule" and "Rule(1)" taken, "Rule" first becomes "Rule(1)". That
            // is taken too, so its suffix is swapped to give "Rule(2)". A taken name that already
            // ends in a number, such as "Rule(5)", restarts at "Rule(1)".
            int aSeqNum = 1;
            while (ruleNameList.contains(theName)) {
                // Only a trailing number in brackets is replaced, so "Rule(a)" gets "(1)" appended
                // and becomes "Rule(a)(1)".
                if (theName.contains("(") && theName.substring(theName.lastIndexOf("(")).matches("[(]\\d+[)]")) {
                    // remove the previous sequence number in brackets
                	theName = theName.substring(0, theName.lastIndexOf("("));
                }
                theName += "(" + aSeqNum + ")";
                aSeqNum++;
            }
        }
        return theName;
    }		
}
