package com.torvodor.renderer.presentation;

/**
 * A listener to changes in the IPSAttribute.
 */
public interface IPSAttributeChangeListener
{
	/**
	 * Called when the IPSAttribute is changed.
	 */
	public void ipsAttributeChanged(IPSAttribute theAttribute);
}
