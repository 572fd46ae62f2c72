/*
 * Checks the patient list's side drawer and the return to login after the screen has stayed off.
 * The drawer test reads each entry's text, clicks the last one and opens the started intent's data
 * through the content resolver. The screen-off test sends the system broadcasts and rewinds the
 * time kept under "lastActivity" in the "automaticLogout" preferences. It then waits for the login
 * activity to be started.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import de.ralvono.android.aoe.adl.wundhaus.activity.AuthenticationActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.util.Time;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestCase {

    @Test
    public void drawerListsPermittedScreensAndOpensTerms() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        // Clears the activities started so far, so the next one read is the one the drawer click
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        ListView drawer = list.findViewById(R.id.m_drawer_list);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            entries.add(drawer.getItemAtPosition(i).toString());
        }
        assertEquals(List.of(list.getString(R.string.adl_patient_list), list.getString(R.string.adl_doctor_list),
                list.getString(R.string.adl_institute_list), list.getString(R.string.adl_agb)), entries);

        // Position 3 is the fourth entry, which is the terms entry in the expected list above.
        drawer.performItemClick(null, 3, 3);
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", terms.getType());
        try (InputStream pdf = list.getContentResolver().openInputStream(terms.getData())) {
            // A PDF file begins with the byte '%', so reading it shows that the uri leads to PDF
            // content.
            assertEquals('%', pdf.read());
        }
    }

    @Test
    public void screenOffForMoreThanTwoHoursAsksForLoginAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The key is polled for rather than read at once, because the receiver may store it after
        // the broadcast returns.
        waitFor("the screen-off time", () -> app.getSharedPreferences("automaticLogout", 0).contains("lastActivity"));
        long off = app.getSharedPreferences("automaticLogout", 0).getLong("lastActivity", 0);
        // Moves the stored time back by 2 * Time.HOUR + 1, one unit past two hours, so the
        // screen-on handling finds the limit exceeded.
        app.getSharedPreferences("automaticLogout", 0).edit().putLong("lastActivity", off - 2 * Time.HOUR - 1).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor("the login screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AuthenticationActivity_.class.getName(), next.getComponent().getClassName());
    }
}
