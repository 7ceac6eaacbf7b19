/*
 * Holds a status value with its display item text, plus a list of string parameters.
 */
package com.torvodor.client.worklist.display.util;

import java.util.Vector;

public class PropertyUIData
{
	public String item;
	public String value;
	private Vector<String> parameters;
	
	public PropertyUIData()
	{
		this(null,null);
	}
	/**
	 * Takes the value first and the item second; the parameter list always starts empty.
	 */
	public PropertyUIData(String value,String item)
	{
		this.value = value ;
		this.item  = item;
		this.parameters = new Vector<String>();
	}
	
	public void setItem(String item)
	{
		this.item = item;
	}
	
	public void setValue (String value)
	{
		this.value = value;
	}

	public Vector<String> getParameters()
	{
		return parameters;
	}

	/**
	 * Only the whole string is trimmed, so pieces keep any spaces around commas ("a, b" gives "a"
	 * and " b"); pieces are added after any existing parameters.
	 */
	public void setParameters(String argParameterString)
	{
		if (argParameterString != null)
		{
			argParameterString  = argParameterString.trim();
			String [] parameterStrings = argParameterString.split(",");
			for(int i=0; i<parameterStrings.length; i++)
			{
				parameters.add(parameterStrings[i]);
			}
		}
	}
	
	public void addParameter(String parameter)
	{
		parameters.add(parameter);
	}
}
