/*
 * Wraps a dictionary MappedValue so a JComboBox can list it by name, while getTypes hands back the
 * wrapped value for searching.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.zennerel.util.MappedValue;

public class ProviderTypeModel
{

	private final MappedValue type;

	public ProviderTypeModel(MappedValue type)
	{
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public MappedValue getTypes()
	{
		return type;
	}

	public String toString(){
		return this.type.getName();
	}

}
