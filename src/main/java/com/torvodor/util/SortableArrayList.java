package com.torvodor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A ArrayList extension that is sortable in-place as well as a few other
 * convenience methods that are useful when considering ArrayList as
 * serving as a dynamic array as oppose to serving as a regular List.
 *
 */
public class SortableArrayList<E> extends ArrayList<E>
	{
     public SortableArrayList(int theInitialCapacity)
        {
        super(theInitialCapacity);
        }

     public SortableArrayList()
        {
        // The default initial capacity is 8.
        this(8);
        }

    /**
     * Sorts the list in place by the natural ordering of its elements.
     * Note, this sort assumes that the entries in the list implement the Comparable
     * interface. Note also that this sort is _stable_.
     *
     * @throws ClassCastException if the list contains elements that are not
     *         <i>mutally comparable</i> (for example, strings and integers).
     */
    public void sort()
        {
        // A null comparator means natural ordering, so the elements must be mutually Comparable.
        // List.sort is stable.
        super.sort(null);
        }

    /**
     * Override to make visible to other classes within this package.
     */
    public void removeRange(int theFromIndex, int theToIndex)
        {
        // Removes the half-open range [theFromIndex, theToIndex), so equal indexes remove nothing.
        super.removeRange(theFromIndex, theToIndex);
        }

    /**
     * Since there is currently no binarySearch on ArrayList, we'll provide one here.
     * Uses Arrays.binarySearch with input conversion of the list to be an array.
     * @param theKey the object to search for
     * @param theComparator the comparator to compare the elements of the list to
     *   the key
     * @throws ClassCastException if the key is itself not comparable to elements of
     *   the Collection by the comparator
     * @return resultant index.
     */
    public int binarySearch(E                        theKey,
                            Comparator<? super E> theComparator)
        {
        // toArray() returns a copy whose runtime type is Object[]. The cast is unchecked, and the
        // array is used only within this method.
        E[] elems = (E[]) toArray();

        // The list must already be sorted by the same comparator. The result is the index of a
        // match, which may be any of several equal elements, or -(insertion point) - 1 when there
        // is no match.
        return Arrays.binarySearch(elems, 0, elems.length, theKey, theComparator);
        }
	} // end of class SortableArrayList
