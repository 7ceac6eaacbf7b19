package com.torvodor.client.utilities;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Thread safe implementation of a collection of WeakReference objects backed by a LinkedList.  Use
 * this class when you want to keep track of listeners without preventing listeners from being 
 * garbage collected.
 * 
 */
public class WeakReferenceLinkedList<T>
{
	//**************************** MEMBER VARIABLES *****************************
		private final LinkedList<WeakReference<T>> itsReferences;

	//************************* CONSTRUCTORS and FACTORIES ***********************
		/**
		 * Constructor
		 */
		public WeakReferenceLinkedList()
		{
			// Every access to this list happens inside a synchronized method on this object.
			itsReferences = new LinkedList<WeakReference<T>>();
		}

	//*************************** PUBLIC METHODS ********************************

	/**
	 * Add the given object as a WeakReference; if null, return without doing anything
	 * 
	 * If the referent already exists in the list do not add again, we don't want to send the 
	 * referent multiple notifications.
	 * 
	 * Cleared references found while scanning the list are removed.
	 */
	public synchronized void add(T theReferent)
	{
		// Do not allow null reference insertions.
		if (theReferent == null)
			return;
		Iterator<WeakReference<T>> anIterator = itsReferences.iterator();
		while (anIterator.hasNext())
		{
			WeakReference<T> anObjectReference = anIterator.next();
			T anObject = anObjectReference.get();
			if (anObject == null)
			{
				// if we have to do an iteration anyway this may be the most optimal place to deal with nulls
				anIterator.remove();
			}
			else
			{
				// Matching uses equals, not identity, so an equal but distinct object is treated
				// as already present.
				if (anObject.equals(theReferent))
				{
					// Already present; do not add it again.
					theReferent = null;
					// Entries after the match are not scanned, so cleared references there stay
					// until a later pass.
					break;
				}
			}
		}
		// if we did not find a match add it to the list;
		if (theReferent != null)
		{
			// New entries go to the end, so getReferents returns them in the order they were
			// added.
			itsReferences.add(new WeakReference<T>(theReferent));
		}
	}

	/**
	 * Remove the given object/reference from the list; if null, return without doing anything.
	 * The order of the remaining entries is kept.
	 */
	public synchronized void remove(T theReferent)
	{
		if (theReferent != null && itsReferences != null)
		{
			Iterator<WeakReference<T>> anIterator = itsReferences.iterator();
			while (anIterator.hasNext())
			{
				WeakReference<T> anObjectReference = anIterator.next();
				T anObject = anObjectReference.get();
				if (anObject == null)
				{
					// if we have to do an iteration anyway this may be the most optimal place to deal with nulls
					anIterator.remove();
				}
				else
				{
					if (anObject.equals(theReferent))
					{
						// If we have a hit remove it from the list;
						anIterator.remove();
						// Only the first match is removed; add keeps at most one equal entry.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Get a list of referents
	 */
	public synchronized LinkedList<T> getReferents()
	{
		// The returned list holds strong references and keeps its referents reachable while it is
		// held. Changing it does not change this collection.
		LinkedList<T> aResult = new LinkedList<T>();
		Iterator<WeakReference<T>> anIterator = itsReferences.iterator();
		while (anIterator.hasNext())
		{
			WeakReference<T> anObjectReference = anIterator.next();
			T aReferent = anObjectReference.get();
			if (aReferent == null)
			{
				// if we have to do an iteration anyway this may be the most optimal place to deal with nulls
				anIterator.remove();
			}
			else
			{
				aResult.add(aReferent);
			}
		}
		return aResult;
	}

}
