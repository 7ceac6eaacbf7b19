/*
 * Presents a web-service object's entry list as a java.util.Map, reaching each entry's key and
 * value through reflection. The constructor calls the object's public getEntry() to obtain the
 * list. Every map operation then scans that list in order, calling the entries' public getKey,
 * getValue, setKey and setValue methods. put and remove change the list itself, while keySet,
 * values and entrySet return new HashSet copies that do not write back. When construction fails
 * the list is null, so the map reads as empty and put and remove do nothing.
 */
package com.torvodor.util;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class WebServiceMap<K,V,E> implements Map<K,V> {
	
    
    
    private static final Logger logger = Logger.getLogger(WebServiceMap.class);
    
    /**
     * The live list from getEntry(); it is null after a failed construction, and every method
     * checks for that.
     */
    private List<E> underlyingList;
    
    /**
     * These are the parameter types used to find setKey and setValue, and the class that put
     * instantiates for a new key; the one-argument constructor leaves all three null.
     */
    private Class<K> keyClass;
    private Class<V> valueClass;
    private Class<E> entryClass;
    
    //Constructor for WebServiceObject where we don't need to search for method types 
    public WebServiceMap(Object webServiceObject) {
    	this(webServiceObject, null, null, null);
    }
    
    public WebServiceMap(Object webServiceObject, Class<K> keyClass, Class<V> valueClass, Class<E> entryClass) {
    	 //obtain the underlying entry list via reflection
        try{
        	Method getEntryMethod = webServiceObject.getClass().getMethod("getEntry");
            underlyingList = (List)getEntryMethod.invoke(webServiceObject);
            this.keyClass = keyClass;
            this.valueClass = valueClass;
            this.entryClass = entryClass;
            
            // Builds a sample entry and calls all four accessors on it. A bean that lacks any of
            // them, or whose setters don't take exactly keyClass and valueClass, fails here and
            // leaves the map empty, though the class fields are already assigned by then.
            if (entryClass != null) {
            	//use the passed in class to determine necessary types
            	E entry = entryClass.newInstance();
            	getKey(entry);
            	getValue(entry);
            	setKey(entry, null);
            	setValue(entry, null);
            }
        } catch (Exception e){
            logger.error("Could not obtain compliant web service map.",e);
            underlyingList = null;
        }
    }
    
    public void clear() {
        if (underlyingList != null)
            underlyingList.clear();
    }

    public boolean containsKey(Object key) {
        return keySet().contains(key);
    }

    public boolean containsValue(Object value) {
        return values().contains(value);
    }

    public Set<java.util.Map.Entry<K, V>> entrySet() {
        // Stops at the first entry whose key or value can't be read and returns only the pairs
        // gathered so far.
        Set<Map.Entry<K, V>> set = new HashSet<Map.Entry<K, V>>(size());
        if (underlyingList != null)
            for (E e:underlyingList) {
                try {
                    set.add(new AbstractMap.SimpleEntry<K, V>(getKey(e),getValue(e)));
                } catch (Exception x) {
                    logger.error("entrySet() could not build set.",x);
                    break;
                }
            }
        return set;
    }

    public V get(Object key) {
        V value = null;
        if (underlyingList != null && key != null)
            for (E e: underlyingList) {
                try {
                    // Returns the value of the first entry with an equal key. A null key or null
                    // list gives null, and an entry whose key can't be read is logged and skipped.
                    if (key.equals(getKey(e))) {
                        value = getValue(e);
                        break;
                    }
                } catch (Exception x) {
                    logger.error("get() could not obtain value for key.",x);
                }
            }
        return value;
    }

    public boolean isEmpty() {
        return (underlyingList == null) ? true : underlyingList.isEmpty();
    }

    public Set<K> keySet() {
        Set<K> set = new HashSet<K>(size());
        if (underlyingList != null)
            for (E e: underlyingList) {
                try {
                    set.add(getKey(e));
                } catch (Exception x) {
                    logger.error("keySet() could not obtain keys.",x);
                    break;
                }
            }
        return set;
    }

    public V put(K key, V value) {
        V previous = null;
        if (underlyingList != null && key != null) {
            E entry = null;
            // A failure reading a key ends the scan as if no match were found, so a new entry is
            // created.
            for (E e: underlyingList) {
                try {
                    if (key.equals(getKey(e))) {
                        entry = e;
                        break;
                    }
                } catch (Exception x) {
                    logger.error("put() could not check keys.",x);
                    break;
                }
            }
            if (entry == null) {
                try {
                    // Needs entryClass. When it is null, as after the one-argument constructor,
                    // creation fails and nothing is added, and the later setKey call fails on the
                    // null entry; both failures are only logged.
                    entry = entryClass.newInstance();
                    underlyingList.add(entry);
                } catch (Exception x) {
                    logger.error("put() could not create entry.",x);
                }
            } else try {
                previous = getValue(entry);
            } catch (Exception x) {
                logger.error("put() could not get previous value.",x);
            }
            try {
                setKey(entry,key);
                setValue(entry,value);
            } catch (Exception x) {
                logger.error("put() could not set key or value.",x);
            }
        }
        // Returns the replaced value, or null for a new entry, a null key or a null list.
        return previous;
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K,? extends V> entry: map.entrySet())
            put(entry.getKey(),entry.getValue());
    }

    public V remove(Object key) {
        V removed = null;
        if (underlyingList != null && key != null) {
            // Uses the iterator so the matching entry can be removed from the list during the
            // scan; only the first match is removed.
            Iterator<E> i = underlyingList.iterator();
            while (i.hasNext()) {
                E e = i.next();
                try {
                    if (key.equals(getKey(e))) {
                        removed = getValue(e);
                        i.remove();
                        break;
                    }
                } catch (Exception x) {
                    logger.error("remove() could not get key.",x);
                }
            }
        }
        return removed;
    }

    public int size() {
        return (underlyingList == null) ? 0 : underlyingList.size();
    }

    public Collection<V> values() {
        // Equal values collapse in the set, so it can hold fewer items than size(). Unlike
        // entrySet, an unreadable value is skipped and the scan goes on.
        Set<V> set = new HashSet<V>(size());
        if (underlyingList != null)
            for (E e: underlyingList)
                try {
                    set.add(getValue(e));
                } catch (Exception x) {
                    logger.error("values() could not obtain value.",x);
                }
        return set;
    }
    
    /**
     * Looks up the public no-argument getKey on the entry's runtime class on each call. The cast
     * to K is unchecked, so a wrong type only fails where the caller uses the result.
     */
    private K getKey(E entry) throws Exception {
        K key = null;
        Method getKeyMethod = entry.getClass().getMethod("getKey");
        key =  (K)getKeyMethod.invoke(entry); 
        return key;
    }

    private V getValue(E entry) throws Exception{
        V value = null;
        Method getValueMethod = entry.getClass().getMethod("getValue");
        value = (V)getValueMethod.invoke(entry);
        return value;
    }
    
    private void setKey(E entry, K key) throws Exception {
        // getMethod matches parameter types exactly, so the entry must declare setKey with
        // keyClass itself, not a supertype.
        Method setKeyMethod = entry.getClass().getMethod("setKey", keyClass);
        setKeyMethod.invoke(entry, key);
    }
    
    private void setValue(E entry, V value) throws Exception{
        Method setValueMethod = entry.getClass().getMethod("setValue", valueClass);
        setValueMethod.invoke(entry, value);
    }
    
}
