package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase {

    @Test
    public void onlineLoginOpensPatientList() throws Exception {
        Activity login = login("pflege", "geheim");
        assertTrue(login.isFinishing());
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        assertEquals("pflege@example.org", Session_.getInstance_(list).getUser().email);
    }
}
