package com.torvodor.util;

import com.torvodor.preferences.PreferenceManager;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
* This class keeps HTTP headers to communicate to Torvodor
* server using HTTP. It holds the controlled list of headers
* and provides methods to add/remove and get its values.
* <p>
* Keys and values are Strings.
*
**/
public class URLHeaders {
    
    /**
     * Single shared header store. Every method locks on URLHeaders.class, and the nested calls to
     * get and set re-enter that same monitor.
     */
    private static final URLHeaders INSTANCE = new URLHeaders();
    private final HashMap hashMap;
    
    private URLHeaders() {
        hashMap = new HashMap();
    }
    
    /**
     * Returns a singleton for this class
     */
    public static URLHeaders getInstance() {
        return INSTANCE;    
    }
    
    
    /**
    * Sets this headers to a <code>URLConnection</code>
    */
    public void setHeaders(URLConnection urlConnection) {
        
        // A null connection is ignored.
        if (urlConnection == null) return;
        
        synchronized(URLHeaders.class) {
            
            Set set = hashMap.keySet();
            Iterator iter = set.iterator();
            
            while (iter.hasNext()) {
                
                String key = (String)iter.next();
                
                // Null keys, which HashMap permits, are skipped.
                if (key == null) continue;
                
                String value = (String)hashMap.get(key);
                urlConnection.setRequestProperty(key, value);
                
            } //end while
        }
    }
    
    /**
    * Gets a property value of a key <code>key</code>
    */
    public String get(String key) {
        synchronized(URLHeaders.class) {
            return (String)hashMap.get(key);
        }
    }
    
    
    /**
    * Removes a header from the list
    *
    * @return The value if the key is found or <code>null</code>if not
    */
    public String remove(String key) {
        synchronized(URLHeaders.class) {
            return (String)hashMap.remove(key);
        }
    }
    
    
    /**
    * Sets a key/value pair in the list.
    *
    * @return previous value associated with specified key, or null if there was no mapping
    * for the key.
    */
    public String set(String key, String value) {
        synchronized(URLHeaders.class) {
            return (String)hashMap.put(key, value);
        }
    }
    
    /**
    * Gets the user ID cookie value. This value
    * is used to communicate the User ID to the server.
    *
    * @return The value if the key is found or <code>null</code> if not
    */
    public String getTorvodorUserID() {
        // Splits the Cookie header on ';' and picks the first token that contains "<cookieId>=".
        // The value is taken from that token after the prefix length, so the token is expected to
        // start with the name. For example "a=1; ID=42" gives "42".
        synchronized(URLHeaders.class) {
            
            String userCookie = get("Cookie");
            
            if (userCookie == null) return null;
            
            StringTokenizer st = new StringTokenizer(userCookie, ";", false);
            
            boolean hasCookie = false;
            String cookie = null;
            
            while (st.hasMoreTokens()) {
                cookie = st.nextToken().trim();
                
                if (cookie.indexOf(com.torvodor.preferences.PreferenceManager.getCookieId() + "=") != -1) {
                    hasCookie = true;
                    break;
                }
            }
            
            //return the Cookie's value
            return ((hasCookie && cookie != null)
            ? cookie.substring( (com.torvodor.preferences.PreferenceManager.getCookieId() + "=").length())
            : null);
        }
        
    }
    
    
    /**
    * Sets the user ID cookie value. This value
    * is used to communicate the User ID to the server.
    *
    * @param value the user id
    */
    public void setTorvodorUserID(String value) {
        // A null value is ignored. Without a Cookie header, one holding only "<cookieId>=value" is
        // created.
        synchronized(URLHeaders.class) {
            
            if (value != null) {
                //inject the submitted user id value
                
                String userCookie = get("Cookie");
                
                if (userCookie == null) {
                    set("Cookie", com.torvodor.preferences.PreferenceManager.getCookieId() + "=" + value);
                }
                else {
                    //split cookie string to find out if
                    //the user id cookie exists
                    
                    List list = new ArrayList();
                    StringTokenizer st =
                    new StringTokenizer(userCookie, ";", false);
                    
                    String newCookie = com.torvodor.preferences.PreferenceManager.getCookieId() + "=" + value;
                    boolean hasCookie = false;
                    
                    while (st.hasMoreTokens()) {
                        
                        String cookie = st.nextToken().trim();
                        
                        // Matches on the cookie id without '=', so every token containing that
                        // text is replaced by the new pair. Other tokens keep their order, for
                        // example "a=1; ID=old" becomes "a=1; ID=new".
                        if (cookie.indexOf(com.torvodor.preferences.PreferenceManager.getCookieId()) != -1) {
                            hasCookie = true;
                            
                            if (!cookie.equals(newCookie)) {
                                //reset the value
                                cookie = newCookie;
                            }
                        }
                        
                        list.add(cookie);
                    }
                    
                    // If the id was not present, the pair is appended at the end.
                    if (!hasCookie) {
                        list.add(newCookie);
                    }
                    
                    //clean out the hash
                    remove("Cookie");
                    
                    StringBuffer buff = new StringBuffer(128);
                    
                    ListIterator iter = list.listIterator();
                    while (iter.hasNext()) {
                        String cookie = (String)iter.next();
                        buff.append(cookie);
                        buff.append("; ");
                    }
                    
                    String cookie = buff.toString();
                    
                    // Strips the trailing "; " left by the join loop.
                    if (cookie.length() > 2)
                        cookie = cookie.substring(0, cookie.length() - 2);
                    
                    set("Cookie", cookie);
                }
            }
            
            
        }
    }
    
    /**
    * Updates headers from supplied URLConnection
    */
    public void updateHeaders(URLConnection con) {
        // Reads the Set-Cookie header and stores the first user id cookie found through
        // setTorvodorUserID. Exceptions are printed and not rethrown.
        synchronized(URLHeaders.class) {
            try {
                if (con != null) {
                    
                    //get 'Set-Cookie' default field and see if there is
                    //a user id cookie.
                    
                    String setCookie = con.getHeaderField("Set-Cookie");
                    
                    if (setCookie != null) {
                        
                        //parse it
                        StringTokenizer st =
                        new StringTokenizer(setCookie, ";", false);
                        
                        String cookie = null;
                        int index = -1;
                        
                        while (st.hasMoreTokens() && (index == -1)) {
                            cookie = st.nextToken().trim();
                            
                            if ((index = cookie.indexOf(com.torvodor.preferences.PreferenceManager.getCookieId() +"=")) != -1) {
                                
                                // Skips the name and '='. For example "ID=42" at index 0 stores
                                // "42".
                                setTorvodorUserID(cookie.substring(index + com.torvodor.preferences.PreferenceManager.getCookieId().length() + 1));
                            } //end if
                        } //end while
                        
                    } //end if
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
    }
    
    
    /**
    * Prints out the hash table map
    */
    public void print() {
        synchronized(URLHeaders.class) {
            System.out.println("hashMap values: " + hashMap);
        }
    }
}
