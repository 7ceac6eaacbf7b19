package com.torvodor.viewer.app;

import static org.junit.Assert.assertEquals;

import com.torvodor.viewer.remote.client.UserDetails;

import java.util.Collections;

import org.junit.Test;

/** The users' display names with the server's display name format left at its empty default. */
public class UserDetailsManagerTest {

    @Test
    public void emptyFormatShowsTheLoginName() {
        UserDetails aUser = new UserDetails();
        aUser.setLoginName("Radiologist");
        assertEquals(Collections.singletonMap("radiologist", "Radiologist"),
                UserDetailsManager.getInstance().getUserDetails("", Collections.singletonList(aUser)));
    }
}
