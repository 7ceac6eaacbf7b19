package com.torvodor.study.query.patient;

/**
 * Interface for a consumer of objects.
 * 
 * 
 */

public interface Consumer
{
	/**
	 * Consume the object.
	 * 
	 * @param ob
	 *            The object.
	 */
	public void consume(Object ob);
}
