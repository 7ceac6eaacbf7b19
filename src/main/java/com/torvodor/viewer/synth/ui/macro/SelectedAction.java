package com.torvodor.viewer.synth.ui.macro;

import com.zennerel.rulesengine.Rule;

/**
 * The SelectedAction model class to map the action with rule value
 */
public class SelectedAction
{
	private String itsKey;
	private String itsValue;
	private Rule.Type itsRuleType;
	private String itsRuleName;

	/**
	 * The Class Constructor 
	 * @param theKey the selected key
	 * @param theValue set the key value
	 */
	public SelectedAction(String theKey, String theValue)
	{
		// This constructor leaves rule type and rule name null, so callers must handle null from
		// getRuleType and getRuleName.
		itsKey = theKey;
		itsValue = theValue;
	}

	/**
	 * The class constructor
	 * @param theKey the key
	 * @param theValue the key value
	 * @param theRuleType set the rule Type
	 * @param theRuleName set the rule Name
	 */
	public SelectedAction(String theKey, String theValue, Rule.Type theRuleType, String theRuleName)
	{
		itsKey = theKey;
		itsValue = theValue;
		itsRuleType = theRuleType;
		itsRuleName = theRuleName;
	}

	/**
	 * The method getKey() to return the key value
	 * @return key the bound key
	 */
	public String getKey()
	{
		return itsKey;
	}

	/**
	 * The method getValue() to return the value
	 * @return the key value
	 */
	public String getValue()
	{
		return itsValue;
	}

	/**
	 * The method setKey() set the key value
	 * @param theKey the key value
	 */
	public void setKey(String theKey)
	{
		// Key and value stay mutable after construction. Anyone holding this object sees changes
		// made through setKey or setValue.
		itsKey = theKey;
	}

	/**
	 * The method setValue set the value
	 * @param theValue the value
	 */
	public void setValue(String theValue)
	{
		itsValue = theValue;
	}

	/**
	 * The method getRuleType() return the rule Type
	 * @return itsRuleType the RuleType
	 */
	public Rule.Type getRuleType()
	{
		return itsRuleType;
	}

	/**
	 * The method setRuleType() set the rule Type
	 * @param ruleType rule Type value
	 */
	public void setRuleType(Rule.Type ruleType)
	{
		this.itsRuleType = ruleType;
	}

	/**
	 * The method getRuleName() return the RuleName
	 * @return itsRuleName the Rule Name
	 */
	public String getRuleName()
	{
		return itsRuleName;
	}

	/**
	 * The method setRuleName() set the rule name
	 * @param ruleName rule name value
	 */
	public void setRuleName(String ruleName)
	{
		this.itsRuleName = ruleName;
	}
}
