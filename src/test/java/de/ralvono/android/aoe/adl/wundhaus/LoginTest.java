/*
 * Checks login and logout through the app's screens. Each test calls login with a user name and
 * password, then reads the outcome from whether the login activity is finishing, from the latest
 * toast and from the user that Session_ holds. A successful login finishes the login screen and
 * leads on to the patient list. A refused one keeps the screen open and shows the wrong-password
 * toast. The offline case stops mServer after a first login, so the later attempts run without the
 * server.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import de.ralvono.android.aoe.adl.wundhaus.activity.AuthenticationActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase {

    @Test
    public void onlineLoginOpensPatientList() throws Exception {
        Activity login = login("pflege", "geheim");
        assertTrue(login.isFinishing());
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        // The e-mail is read from the user that Session_ holds after the login, not from anything
        // typed.
        assertEquals("pflege@example.org", Session_.getInstance_(list).getUser().email);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Activity login = login("pflege", "falsch");
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.aoe_login_wrong_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineLoginChecksTheStoredPassword() throws Exception {
        login("pflege", "geheim");
        // The session is cleared before the server stops, so the logins that follow start without
        // a user.
        Session_.getInstance_(startNext(PatientListActivity_.class)).clear();
        mServer.stop();

        assertFalse(login("pflege", "falsch").isFinishing());
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.aoe_login_wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(login("pflege", "geheim").isFinishing());
    }

    @Test
    public void logoutFromPatientListReturnsToLogin() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        // Takes the intent the list started when it opened, so that the next started activity read
        // after logout is the one the logout starts.
        shadowOf(list).getNextStartedActivity();

        shadowOf(list).clickMenuItem(R.id.logout);

        assertTrue(list.isFinishing());
        assertNull(Session_.getInstance_(list).getUser());
        startNext(AuthenticationActivity_.class);
    }
}
