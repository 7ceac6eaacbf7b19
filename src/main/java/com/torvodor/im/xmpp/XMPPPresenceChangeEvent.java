package com.torvodor.im.xmpp;

import com.torvodor.im.event.IMEvent;
import com.torvodor.im.model.IMUserStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

/**
 * Presence change notification event with reason for IMStatus change.
 */
@SuppressWarnings("serial")
public class XMPPPresenceChangeEvent extends IMEvent
{
    //
    // Fields
    //

    private Presence itsPresence;                                                   // Presence object used to derive users deatails

    private List<String> itsGroupNames = new ArrayList<String>();                   // Users group names

    private String itsUserNameForDisplay;                                           // Users name for display

    private String itsLogin;                                                        // Users login

    //
    // Constructors
    //

    /**
     * Constructor to create detailed presence change event.
     *
     * @param thePresence object to retrieve connected user details.
     */
    public XMPPPresenceChangeEvent ( Presence thePresence )
    {
        super ( EventType.PRESENCE_CHANGED );

        itsPresence = thePresence;

        // Get group names for user from this event
        List<String> arrayList = new ArrayList<String> ();

        // Each property is optional. A missing one, or one of another type, is ignored, so the
        // group list stays empty and the display name or login stays null.
        Object property = itsPresence.getProperty( "GroupNames" );
        if ( property instanceof List<?> ) {
            // The packet's list is copied into a new list, so later changes to the packet's list
            // don't reach this event.
            arrayList.addAll((List<String>) property );

            itsGroupNames = arrayList;
        }

        // Store name for display from this event
        property = itsPresence.getProperty("DisplayUserName");
        if ( property instanceof String ) {
            itsUserNameForDisplay = (String)property;
        }

        // Store user login from this event
        property = itsPresence.getProperty("LoginName");
        if ( property instanceof String ) {
            setLogin ((String)property);
        }
    }

    //
    // Public Methods
    //

    /**
     * {@inheritDoc}
     *
     * @return Presence object on which this change has been done.
     */
    public Presence getPresence() {
        return itsPresence;
    }

    /**
     * {@inheritDoc}
     */
    public IMUserStatus getIMStatus()
    {
        return IMUtil.presenceToIMUserStatus ( itsPresence );
    }

    /**
     * {@inheritDoc}
     */
    public String getStatusMessage() {
        return itsPresence.getStatus ();
    }

    /**
     *
     * @return true if userNameForDisplay is present for the connected user.
     */
    public boolean isUserDisplayNameSet () {

        if (itsUserNameForDisplay != null)
            return true;
        else
            return false;
    }

    /**
     *
     * @return true if user group name is present for the connected user.
     */
    public boolean isUserGroupNamesSet () {

        if (itsGroupNames != null && !itsGroupNames.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getFrom()
    {
        String aFrom = itsPresence.getFrom();

        if ( aFrom != null )
        {
            // The part after the first slash is dropped, so "user@host/desk" becomes "user@host".
            // A slash at index 0, or no slash, leaves the address unchanged, and a null sender
            // stays null.
            int aSlashIndex = aFrom.indexOf( "/" );
            if ( aSlashIndex > 0 ) aFrom = aFrom.substring( 0, aSlashIndex );
        }
        return aFrom;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOfflinePresence()
    {
        // Uses the same mapping as getIMStatus, so the two always agree on offline.
        return IMUtil.presenceToIMUserStatus ( itsPresence ) == IMUserStatus.OFFLINE;
    }

    //
    // Accessors
    //

    /**
     *
     * @return the user name for display
     */
    public String getUserNameForDisplay () {

        return itsUserNameForDisplay;
    }

    /**
     *
     * @return the user group names
     */
    public List<String> getGroupNames () {
        // Callers get a read-only view of the stored list, so they cannot add or remove entries
        // through it.
        return Collections.unmodifiableList (itsGroupNames);
    }

    /**
     *
     * @param  theGroupNames   List of group to which user belongs to
     */
    public void setGroupNames ( List<String> theGroupNames ) {

        // The given list is stored as is, without a copy. Null makes isUserGroupNamesSet return
        // false and makes getGroupNames throw NullPointerException.
        itsGroupNames = theGroupNames;
    }

    /**
     *
     * @param theUserNameForDisplay user name to be displayed
     */
    public void setUserNameForDisplay (String theUserNameForDisplay) {

        itsUserNameForDisplay = theUserNameForDisplay;
    }

    /**
     *
     * @param itsLogin set log in name for the user
     */
    public void setLogin (String itsLogin) {

        this.itsLogin = itsLogin;
    }

    /**
     *
     * @return the login name of the user
     */
    public String getLogin() {

        return itsLogin;
    }
}
