package com.torvodor.viewer.synth.ui.widget.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * This class is used as model to the JList the model disallows any duplicate
 * objects to be added fires List Changed event for all list changes
 */

public class ArrayListModel<T> extends AbstractListModel<T> {
    /** Needed for serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Changing this list directly skips the duplicate and size checks and fires no events.
     */
    public final List<T> model = new ArrayList<T>();
    /**
     * -1 means no limit. The int constructor only allows positive values.
     */
    private int maxSize = -1;

    public ArrayListModel() {}

    public ArrayListModel(int maxSize) {
        this();
        if (maxSize <= 0) {
            throw new IllegalArgumentException("ArrayList cannot have a non positive Length");
        }
        this.maxSize = maxSize;
    }

    @Override
    public int getSize() {
        return model.size();
    }

    @Override
    public T getElementAt(int index) {
        return model.get(index);
    }

    public void add(T element) {
        // Silently adds nothing if the list is full or already holds an equal element.
        if (((model.size() < maxSize) || (maxSize == -1)) && (!model.contains(element)) && model.add(element)) {
            fireContentsChanged(this, 0, getSize());
        }
    }

    public void addAll(T[] elements) {
        // All or nothing: the whole array must fit, counted before duplicates are dropped. With
        // maxSize 5 and 3 items, an array of 3 holding 2 duplicates is refused.
        if (((model.size() + elements.length) <= maxSize) || (maxSize == -1)) {
            Collection<T> elementList = Arrays.asList(elements);
            boolean itemAdded = false;
            for (T element : elementList) {
                if (!model.contains(element) && model.add(element)) {
                    itemAdded = true;
                }
            }
            if (itemAdded) {
                fireContentsChanged(this, 0, getSize());
            }
        }
    }

    public void clear() {
        int lastIndex = model.size() - 1;
        model.clear();
        // A removal, so a list showing this model drops its selection too; an empty list fires nothing.
        if (lastIndex >= 0) {
            fireIntervalRemoved(this, 0, lastIndex);
        }
    }

    public boolean contains(String element) {
        return model.contains(element);
    }

    public T firstElement() {
        // Return the first component in the list
        if (model.size() > 0) {
            return model.get(0);
        } else {
            return null;
        }
    }

    public Iterator<T> iterator() {
        return model.iterator();
    }

    public T lastElement() {
        // Return the last component in the list
        if (model.size() > 0) {
            return model.get(model.size() - 1);
        } else {
            return null;
        }
    }

    public boolean removeElement(T element) {
        int index = model.indexOf(element);
        boolean removed = model.remove(element);
        if (removed) {
            fireIntervalRemoved(this, index, index);
        }
        return (removed);
    }
}
