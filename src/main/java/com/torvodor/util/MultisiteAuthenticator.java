package com.torvodor.util;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.NetPermission;
import java.net.PasswordAuthentication;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * MultisiteAuthenticator is an Authenticator that has a store of authentication
 * information that uses more than just hostname to determine when to respond.  It also
 * includes port, protocol, and authentication scheme so we can respond to different
 * servers on the same machine that have different sets of credentials.  In addition, the server
 * name may alias multiple IP addresses.
 *
 *   This Authenticator is intended to hold credentials in memory.
 * This Authenticator has the ability to store a fallback response credential.
 * This is a credential that knows nothing about which host is responding, but
 * will respond in the absence of a host-specific credential.
 *
 * This class implements the Singleton pattern.  Applications can manipulate the
 * single instance through the getInstance() method.
 */
public class MultisiteAuthenticator extends Authenticator {

    /**
     * The logger.
     */
    private static final Logger itsLogger = Logger.getLogger(MultisiteAuthenticator.class);

    /*
     * Extend the Authenticator class so we can delegate to the internal implementation.
     * @see java.net.Authenticator#getPasswordAuthentication()
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // Called by the JDK during an authentication challenge. Matching uses the requesting
        // site's address, port, protocol and scheme, but not the host name.
        int aPortNumber = getRequestingPort();
        String aProtocol = getRequestingProtocol();
        String aScheme = getRequestingScheme();
        Credential aCredential = getPasswordAuthenticationInternal
            (new InetAddress[] {getRequestingSite()},aPortNumber,aProtocol,aScheme);
        // The fallback is used only when no stored credential matches and both the fallback user
        // name and password are non-empty. Only the user name is logged.
        if (aCredential == null)
        {
            itsLogger.info("Request for unknown credentials at port="+aPortNumber+",protocol="+((aProtocol == null) ? "null" : aProtocol)+",scheme="+((aScheme == null) ? "null" : aScheme)+".");
            if (!StringUtils.isNullOrEmpty(itsFallbackUsername) && !StringUtils.isNullOrEmpty(itsFallbackPassword))
            {
                itsLogger.info("Sending fallback username="+itsFallbackUsername+" and password.");
                return new PasswordAuthentication(itsFallbackUsername,itsFallbackPassword.toCharArray());
            }
        }
        // Returning null tells the JDK that no credentials are offered.
        return (aCredential == null) ? null : aCredential.getPasswordAuthentication();
    }

    /*
     * Look up a stored credential for the given address, port, protocol and scheme.
     * The caller must hold the requestPasswordAuthentication permission when a
     * security manager is installed.
     */
    public PasswordAuthentication getPasswordAuthentication(String theHost, InetAddress theAddress,
        int thePort, String theProtocol, String theScheme)
    {
        // When a security manager is installed, this requires the same
        // requestPasswordAuthentication permission that
        // Authenticator.requestPasswordAuthentication checks.
        SecurityManager aManager = System.getSecurityManager();
        if (aManager != null)
        {
            NetPermission aRequestPermission = new NetPermission("requestPasswordAuthentication");
            aManager.checkPermission(aRequestPermission);
        }
        Credential aCredential = getPasswordAuthenticationInternal
            (new InetAddress[]{theAddress},thePort,theProtocol,theScheme);
        return (aCredential == null) ? null : aCredential.getPasswordAuthentication();
    }

    /**
     * Get the singleton instance of the Authenticator.
     *
     * @return the singleton instance
     */
    public static MultisiteAuthenticator getInstance()
    {
        return itsInstance;
    }

    /**
     * Set a user name and password to respond with when no stored credential
     * matches a request.  Any such response is logged.
     * @param theUsername
     * @param thePassword
     */
    public void setAuthenticationFallback(String theUsername,String thePassword)
    {
        // A null or empty value for either argument disables the fallback, because of the check in
        // the callback.
        itsFallbackUsername = theUsername;
        itsFallbackPassword = thePassword;
    }

    /**
     * Add a credential to be used as a response to the authentication callback.
     *
     * @param theSiteAddresses An array of InetAddress for the hosts for which this credential is valid.
     * @param thePort Port number valid for this credential, or -1 if any
     * @param theProtocol Protocol valid for this credential, or null if any.
     * @param theScheme  The authentication scheme for which this credential is intended,
     *     or null if any.
     * @param theCredential  The credential to be returned to the callback.
     */
    public synchronized void  addPasswordAuthentication( InetAddress[]  theSiteAddresses,
                                                         int thePort,
                                                         String theProtocol,
                                                         String theScheme,
                                                         PasswordAuthentication theCredential)
    {
        // A TTL of 0 means this credential never expires.
        addPasswordAuthenticationInternal( theSiteAddresses,
                                           thePort, theProtocol, theScheme,
                                           theCredential, 0);
    }

    /**
     * Add a credential to be used as a response to the authentication callback.
     *
     * @param theSiteAddresses An array of InetAddress for the hosts for which this credential is valid.
     * @param thePort Port number valid for this credential, or -1 if any
     * @param theProtocol Protocol valid for this credential, or null if any.
     * @param theScheme  The authentication scheme for which this credential is intended,
     *     or null if any.
     * @param theCredential  The credential to be returned to the callback.
     * @param theExpirationSecond After this number of seconds, the credentials will be removed.
     *        If 0 or less, no expiration will be done.
     */
    public synchronized void  addPasswordAuthentication( InetAddress[] theSiteAddresses,
                                                         int thePort,
                                                         String theProtocol,
                                                         String theScheme,
                                                         PasswordAuthentication theCredential,
                                                         int theExpirationSecond)
    {
        addPasswordAuthenticationInternal( theSiteAddresses,
                                           thePort, theProtocol, theScheme,
                                           theCredential, theExpirationSecond);
    }

    /**
     * Unwrap the passed information and actually make the add to the authentication set.
     *
     * @param theSiteAddresses An array of InetAddress for the hosts for which this credential is valid.
     * @param thePort Port number valid for this credential, or -1 if any
     * @param theProtocol Protocol valid for this credential, or null if any.
     * @param theScheme  The authentication scheme for which this credential is intended,
     *     or null if any.
     * @param thePasswordAuthentication  The credential to be returned to the callback.
     * @param theTTLSeconds After this number of seconds, the credentials will be removed.
     *        If 0 or less, no expiration will be done.
     * @throws NullPointerException The value of thePasswordAuthentication cannot be null.
     */
    private void  addPasswordAuthenticationInternal( InetAddress[]  theSiteAddresses,
                                                     int thePort,
                                                     String theProtocol,
                                                     String theScheme,
                                                     PasswordAuthentication thePasswordAuthentication,
                                                     int theTTLSeconds)
    {
        // Checked before the lookup, so a null credential leaves the list unchanged.
        if (thePasswordAuthentication  == null)
        {
            throw new NullPointerException("Argument theCredential is null");
        }

        // managing a set would be ideal... throwing in duplicates is going to
        // make a mess of the tabular scan we use in the getter.  The cleanest
        // way to handle that is to just remove ones that match.  this is
        // unlikely to be a perf hit as we don't expect to have a large number in the table
        Credential credential = getPasswordAuthenticationInternal(theSiteAddresses,
                                                                  thePort,theProtocol,theScheme);
        // Matching honours wildcards, so a new entry with port -1 replaces the first existing
        // entry for any port. Only that first match is removed.
        if (credential != null)
        {
            removeCredential(credential);
        }

        Credential aCredential = new Credential(theSiteAddresses,thePort,theProtocol,theScheme,thePasswordAuthentication);
        // Appended at the tail. Lookups return the first match, so an older entry that still
        // matches takes precedence over a newer one.
        itsPasswordAuthenticationList.add(aCredential);
        // If necessary, set an expiration.
        if (theTTLSeconds > 0)
        {
            ScheduledFuture future = scheduler.schedule(new CredentialRemoveTask(aCredential),
                                                        theTTLSeconds,TimeUnit.SECONDS);
            // The future is kept so that every removal path can cancel the pending expiry.
            aCredential.setExpiryTask(future);
        }
    }

    /**
     * Remove any credentials with the matching information from the authentication set.
     *
     * @param theSiteAddresses  An array of InetAddress for the hosts for which this credential would be valid.
     * @param thePort Port number valid for this credential, or -1 if any
     * @param theProtocol Protocol valid for this credential, or null if any.
     * @param theScheme  The authentication scheme for which this credential is intended,
     *     or null if any.
     */
    public synchronized void  removePasswordAuthentication(InetAddress[]  theSiteAddresses,
                                                           int thePort,
                                                           String theProtocol,
                                                           String theScheme)
    {
        // Removes every matching entry, wildcards included. Null addresses with -1, null and null
        // therefore remove all entries and cancel their expiries.
        Iterator<Credential> anIterator = itsPasswordAuthenticationList.iterator();
        while (anIterator.hasNext())
        {
            Credential aCredential = anIterator.next();
            if (aCredential.matches(theSiteAddresses,thePort,theProtocol,theScheme))
            {
                aCredential.cancelExpiryTask();
                anIterator.remove();
            }
        }
    }

    /**
     * Remove the credentials from the list that match a certain username.
     *
     * @param theUser user to be removed
     */
    public synchronized void  removeUser(String theUser)
    {
        // A null user is a no-op. The user name comparison is exact and case-sensitive.
        if (theUser == null)
        {
            return;
        }
        Iterator<Credential> anIterator = itsPasswordAuthenticationList.iterator();
        while (anIterator.hasNext())
        {
            Credential aCredential = anIterator.next();
            String aUser = aCredential.getPasswordAuthentication().getUserName();
            if (theUser.equals(aUser))
            {
                aCredential.cancelExpiryTask();
                anIterator.remove();
            }
        }
    }

    /**
     * Update a credential from the list that matches the given username by replacing its username.
     * The stored username must differ from the given one but be equal to it ignoring case
     * in order to be updated.
     * Note: Doing this may cause a glitch if a previous connection is using the old name.
     * <p>
     * @param theUser user to be updated
     */
    public synchronized void  updatePasswordAuthentication(String theUser)
    {
        // theUser must not be null. For example, a stored "Bob" is replaced with "bob" by
        // update("bob"), while a stored "bob" is left alone.
        Iterator<Credential> anIterator = itsPasswordAuthenticationList.iterator();
        while (anIterator.hasNext())
        {
            Credential aCredential = anIterator.next();
            String aUser = aCredential.getPasswordAuthentication().getUserName();
            if (theUser.equalsIgnoreCase(aUser))
            {
                if (!theUser.equals(aUser))
                {
                    aCredential.cancelExpiryTask();
                    anIterator.remove();
                    // The replacement goes to the tail without a TTL, so any earlier expiry is
                    // lost. The add may also remove another entry that matches the same site,
                    // port, protocol and scheme.
                    addPasswordAuthentication(aCredential.getSiteAddresses(),
                                              aCredential.getPort(),
                                              aCredential.getProtocol(),
                                              aCredential.getScheme(),
                                              new PasswordAuthentication(theUser, aCredential.getPasswordAuthentication().getPassword()));
                    // Needed because the add above changes the list, and continuing this iterator
                    // would throw ConcurrentModificationException. Only the first differing-case
                    // entry is updated.
                    break;
                }
            }
        }
    }

    /**
     * Remove the first credential that equals this Credential.
     *
     * @param theCredential
     */
    private void removeCredential(Credential theCredential)
    {
        // Credential does not override equals, so this compares identity and removes that exact
        // object. Used both by add and by the expiry task.
        Iterator<Credential> anIterator = itsPasswordAuthenticationList.iterator();
        while (anIterator.hasNext())
        {
            Credential aCredential = anIterator.next();
            if (Objects.equals(aCredential, theCredential))
            {
                aCredential.cancelExpiryTask();
                anIterator.remove();
                break;
            }
        }
    }

    /**
     * Clear the authentication table and cancel all pending expirations.
     */
    public synchronized void removeAll()
    {
        // shutdownNow drops every pending expiry in one step. A shut-down executor cannot accept
        // new tasks, so a fresh one is created for later adds.
        scheduler.shutdownNow();
        itsPasswordAuthenticationList.clear();
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * This is the inner workings of the request for credentials.  Scan the list
     * for one that matches.
     *
     * @param theSiteAddresses An array of InetAddress for the hosts for which this credential is valid.
     * @param thePort Port number valid for this credential, or -1 if any
     * @param theProtocol Protocol valid for this credential, or null if any.
     * @param theScheme  The authentication scheme for which this credential is intended,
     *     or null if any.
     * @return Credential for these arguments.
     */
    private synchronized Credential getPasswordAuthenticationInternal(InetAddress[] theSiteAddresses,
                                                         int thePort, String theProtocol, String theScheme)
    {
        // Iterate the list until you find the correct entry
        Iterator<Credential> anIterator = itsPasswordAuthenticationList.iterator();
        // Linear scan in insertion order, and the first match wins.
        while (anIterator.hasNext())
        {
            Credential aCredential = anIterator.next();
            if (aCredential.matches(theSiteAddresses, thePort, theProtocol, theScheme))
            {
                return aCredential;
            }
        }
        return null;
    }

    /**
     * The concrete list of entries that define a password authentication entity.
     * <p>
     * Changes to the underlying collection must be coordinated
     * with the Authenticator.
     */
    private class Credential {
        /**
         * Ctor that captures the requestor's site information and the credential.
         *
         * @param theSiteAddresses Array of InetAddress representing the aliases of the server.
         * @param theProtocol Protocol for which these credential are valid.
         * @param thePasswordAuthentication  Credentials to apply.
         */
        public Credential(InetAddress[]   theSiteAddresses,
                          int thePort,
                          String theProtocol,
                          String theScheme,
                          PasswordAuthentication thePasswordAuthentication)
        {
            // The clone will produce a new reference to the array, but the underlying objects will be referencing the same InetAddress object.
            itsSiteAddresses = (theSiteAddresses == null) ?  null : theSiteAddresses.clone();
            itsPort = thePort;
            itsProtocol = theProtocol;
            itsScheme = theScheme;
            itsPasswordAuthentication = thePasswordAuthentication;
        }

        /**
         * Check this Credential to see if it matches.
         *
         * @param theSiteAddresses Array of InetAddress to be compared with that of this object.
         * @param thePort Port number valid for this credential, or -1 if any
         * @param theProtocol Protocol valid for this credential, or null if any.
         * @param theScheme The authentication scheme for which this credential is intended,
         *     or null if any.
         * @return  true if the arguments all match.  False otherwise.  -1 and null at arguments
         *     or in the data must match any value.
         */
        public boolean matches( InetAddress[] theSiteAddresses, int thePort,
                            String theProtocol, String theScheme)
        {
            // null is the best way to say 'matches anything'.
            theProtocol =  (theProtocol == null) ? null : theProtocol;
            theScheme =  (theScheme == null) ? null : theScheme;
            // Addresses are compared only when both sides have them. If either side is null, the
            // address is ignored, so an entry stored with null addresses matches any host. An
            // empty array on either side never matches.
            if (theSiteAddresses != null && itsSiteAddresses != null)
            {
                for (int anIndex = 0; anIndex < itsSiteAddresses.length; anIndex++)
                {
                    for (int anAddrIndex = 0; anAddrIndex < theSiteAddresses.length; anAddrIndex++)
                    {
                        // At least one address pair must be equal. Protocol and scheme comparisons
                        // are case-sensitive.
                        if ((Objects.equals(theSiteAddresses[anAddrIndex], itsSiteAddresses[anIndex]))
                            &&  ((itsPort == -1) || (thePort == -1)  || (itsPort == thePort))
                            &&  ((itsProtocol == null) || (theProtocol == null) || itsProtocol.equals(theProtocol))
                            &&  ((itsScheme == null) || (theScheme == null) || itsScheme.equals(theScheme)))
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
            // Port -1 or a null protocol or scheme, whether stored or requested, matches any value
            // on the other side.
            return  (((itsPort == -1) || (thePort == -1)  || (itsPort == thePort))
                    &&  ((itsProtocol == null) || (theProtocol == null) || itsProtocol.equals(theProtocol))
                    &&  ((itsScheme == null) || (theScheme == null) || itsScheme.equals(theScheme)));
        }

        public InetAddress[]  getSiteAddresses()
        {
            // Returns the stored array itself. updatePasswordAuthentication passes it back to the
            // constructor, which clones it.
            return itsSiteAddresses;
        }

        public int getPort()
        {
            return itsPort;
        }

        public String getProtocol()
        {
            return itsProtocol;
        }

        public String getScheme()
        {
            return itsScheme;
        }

        public PasswordAuthentication getPasswordAuthentication()
        {
            return itsPasswordAuthentication;
        }

        /**
         * Set the task that removes this credential when it expires.
         * @param theTask
         */
        void setExpiryTask(ScheduledFuture theTask)
        {
            this.expiryFuture = theTask;
        }

        void cancelExpiryTask()
        {
            // cancel(true) may interrupt the task if it is running. Clearing the field makes
            // repeated calls harmless.
            if (expiryFuture != null)
            {
                expiryFuture.cancel(true);
            }
            expiryFuture = null;
        }

        /**
         * Addresses of the host as a list of IP.
         * For this object to have a match with this entity, one or more of the given IP must
         * be a match.
         */
        private InetAddress[]         itsSiteAddresses = null;

        /**
         * Port number context in which this credential is valid.
         * -1 indicates this credential is valid for any port number.
         */
        private int                         itsPort = -1;

        /**
         * Protocol under which this credential is valid.
         * null indicates this credential is valid for any protocol.
         */
        private String                      itsProtocol = null;

        /**
         * Scheme name for which this credential is intended.
         * null indicates this credential is intended for any scheme.
         */
        private String                      itsScheme = null;

        /** A credential to respond with.*/
        private PasswordAuthentication      itsPasswordAuthentication = null;

        //-- future for the expiry task
        private ScheduledFuture expiryFuture;

    } // private class Credential

    /**
     * A Runnable that removes the credential that owns it.
     *
     */
    private class CredentialRemoveTask implements Runnable
    {
        /**
         * Holds the exact Credential object. If that object was already removed or replaced, run
         * finds nothing and removes nothing.
         */
        CredentialRemoveTask(Credential theOwner)
        {
            itsOwner = theOwner;
        }

        @Override
        public void run()
        {
            synchronized (MultisiteAuthenticator.this)
            {
                removeCredential(itsOwner);
            }
        }

        private Credential itsOwner;
    } // private class CredentialRemoveTask

    ///////////////////////////////////////////////////////////////////////
    //-- Values for the authenticator
    ///////////////////////////////////////////////////////////////////////

    /** Internal list of credentials modeled as a linked list*/
    private LinkedList<Credential>   itsPasswordAuthenticationList = new LinkedList<Credential>();

    /** User name for the fallback credential.  Initially null.  */
    private String             itsFallbackUsername = null;

    /** Password for the fallback credential.  Initially null.  */
    private String             itsFallbackPassword = null;

    /** The singleton instance.*/
    private final static MultisiteAuthenticator itsInstance = new MultisiteAuthenticator();

    /** Executor for scheduling expiry tasks. */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
}
