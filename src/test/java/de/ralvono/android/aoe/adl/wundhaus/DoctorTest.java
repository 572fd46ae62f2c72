/*
 * Robolectric tests of the doctor list, editor and selection screens against the local test
 * server. Data is either typed into the editor and pushed by a sync, or uploaded beforehand over
 * HTTP so that the first sync after login brings it. The static helpers drive the drawer, toolbar
 * actions, RecyclerView rows, the search field, the save dialog and the sync screen, and
 * InstituteTest reuses them by static import. Lists and syncs fill in asynchronously, so helpers
 * wait through waitFor, and results between screens are passed by hand with receiveResult.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.InstituteListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoctorTest extends AppTestCase {

    @Test
    public void addedDoctorIsSavedAndSynced() throws Exception {
        DoctorListActivity_ list = openFromDrawer(loggedIn(this), "Ärzte", DoctorListActivity_.class);
        DoctorEditActivity_ edit = add(list, R.id.add_doctor, DoctorEditActivity_.class);
        type(edit, R.id.m_doctor_edit_name_edit_text, "Dr. Berg");
        type(edit, R.id.m_doctor_edit_city_edit_text, "Berlin");
        // A new doctor is only saved after the dialog shown on leaving is confirmed.
        leaveNew(edit);
        // The editor starts a sync after saving; a remote id and the synced flag show that the
        // server took the doctor.
        syncFor(edit);
        DoctorModel doctor = doctors(edit).queryForEq("name", "Dr. Berg").get(0);
        assertEquals("Berlin", doctor.city);
        assertNotNull(doctor.remoteId);
        assertTrue(doctor.synced);
    }

    @Test
    public void listFindsDoctorsByName() throws Exception {
        upload(this, "doctor", "{\"clientId\":1,\"name\":\"Dr. Berg\"}", "{\"clientId\":2,\"name\":\"Dr. Adler\"}");
        DoctorListActivity_ list = openFromDrawer(loggedIn(this), "Ärzte", DoctorListActivity_.class);
        // Uploaded in the order Berg, Adler, but Adler is row 0, so the list is expected in name
        // order.
        assertEquals("Dr. Adler", headline(list, 0));
        search(list, "Ber", "Dr. Berg");
    }

    @Test
    public void editedDoctorIsSyncedAgain() throws Exception {
        upload(this, "doctor", "{\"clientId\":1,\"name\":\"Dr. Berg\"}");
        DoctorListActivity_ list = openFromDrawer(loggedIn(this), "Ärzte", DoctorListActivity_.class);
        row(list, 0).performClick();
        DoctorEditActivity_ edit = startNext(DoctorEditActivity_.class);
        type(edit, R.id.m_doctor_edit_name_edit_text, "Dr. Berg-Lange");
        // An existing doctor's editor is left with back alone; no save dialog is confirmed here.
        edit.onBackPressed();
        syncFor(edit);
        DoctorModel doctor = doctors(edit).queryForAll().get(0);
        assertEquals("Dr. Berg-Lange", doctor.name);
        assertTrue(doctor.synced);
    }

    @Test
    public void namelessDoctorStaysAndEmptyOneIsDropped() throws Exception {
        DoctorListActivity_ list = openFromDrawer(loggedIn(this), "Ärzte", DoctorListActivity_.class);
        DoctorEditActivity_ edit = add(list, R.id.add_doctor, DoctorEditActivity_.class);
        type(edit, R.id.m_doctor_edit_city_edit_text, "Berlin");
        // With a city but no name, back shows the name toast and keeps the editor open.
        edit.onBackPressed();
        assertEquals("Bitte geben Sie einen Namen ein.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        type(edit, R.id.m_doctor_edit_city_edit_text, "");
        // Once every field is empty again, back leaves without saving, so no doctor row is left.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertEquals(0, doctors(edit).countOf());
    }

    @Test
    public void selectionReturnsChosenOrAddedDoctor() throws Exception {
        upload(this, "doctor", "{\"clientId\":1,\"name\":\"Dr. Berg\"}");
        PatientListActivity_ patients = loggedIn(this);
        DoctorSelectionActivity_ selection = select(DoctorSelectionActivity_.class, DoctorSelectionActivity_.intent(patients).get());
        row(selection, 0).performClick();
        // The extra is read with get(), so its boxed type must equal the id's boxed type for
        // assertEquals to pass.
        assertEquals(doctors(patients).queryForAll().get(0).id, result(selection).getExtras().get("doctorId"));

        selection = select(DoctorSelectionActivity_.class, DoctorSelectionActivity_.intent(patients).get());
        DoctorEditActivity_ edit = add(selection, R.id.add_doctor, DoctorEditActivity_.class);
        type(edit, R.id.m_doctor_edit_name_edit_text, "Dr. Adler");
        leaveNew(edit);
        syncFor(edit);
        // The selection receives the new doctor from the editor and finishes with that doctor's
        // id.
        shadowOf(selection).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(doctors(patients).queryForEq("name", "Dr. Adler").get(0).id, result(selection).getExtras().get("doctorId"));
    }

    @Test
    public void phoneButtonsOfDoctorAndInstituteRowsDial() throws Exception {
        upload(this, "doctor", "{\"clientId\":1,\"name\":\"Dr. Berg\",\"phone\":\"0301234\"}");
        upload(this, "institute", "{\"clientId\":1,\"name\":\"Haus Sonne\",\"phone\":\"0305678\"}");
        Activity doctorList = openFromDrawer(loggedIn(this), "Ärzte", DoctorListActivity_.class);
        // m_item_button is the row's phone button; it starts a dial intent with a tel: URI built
        // from the stored number.
        row(doctorList, 0).findViewById(R.id.m_item_button).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0301234", dial.getDataString());
        // The doctor list's drawer is used to reach the institute list, whose rows must behave the
        // same way.
        Activity instituteList = openFromDrawer(doctorList, "Einrichtungen", InstituteListActivity_.class);
        row(instituteList, 0).findViewById(R.id.m_item_button).performClick();
        assertEquals("tel:0305678", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    // ---- helpers, also used by InstituteTest ----

    /** Uploads objects as the user's other device would, so that the first sync brings them. */
    static void upload(AppTestCase test, String domain, String... objects) throws Exception {
        // Any domain other than "doctor" is sent as institutes.
        String array = domain.equals("doctor") ? "uploadDoctors" : "uploadInstitutes";
        // Each object is wrapped as a data entry; for two objects a and b the body is
        // {"lastSyncDate":0,"remoteIds":[],"uploadDoctors":[{"data":a},{"data":b}]}.
        String data = "{\"lastSyncDate\":0,\"remoteIds\":[],\"" + array + "\":[{\"data\":"
                + String.join("},{\"data\":", objects) + "}]}";
        // For domain "doctor" the path is /doctorApi/v1/syncDomain on the test server's port.
        URL url = new URL("http://127.0.0.1:" + test.mServer.getPort() + "/" + domain + "Api/v1/syncDomain");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        // The user name is written already percent-encoded, while the JSON is encoded here, as a
        // form body.
        connection.getOutputStream().write(("j_username=pflege%40example.org&j_password=geheim&data="
                + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        // getResponseCode sends the request, and anything but 200 fails the test before the app
        // syncs.
        assertEquals(200, connection.getResponseCode());
    }

    static PatientListActivity_ loggedIn(AppTestCase test) throws Exception {
        // Same sequence as CardReaderAndScannerTest.openPatientList: login, patient list, then
        // waiting for the first sync to end.
        test.login("pflege", "geheim");
        PatientListActivity_ patients = startNext(PatientListActivity_.class);
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the initial sync", sync::isFinishing);
        return patients;
    }

    static <T extends Activity> T openFromDrawer(Activity drawer, String title, Class<T> next) {
        ListView items = drawer.findViewById(R.id.m_drawer_list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their toString text; the first equal title is clicked.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                // performItemClick is called with a null view, so the click handler must rely only
                // on the position.
                items.performItemClick(null, i, i);
                return startNext(next);
            }
        }
        // A missing title fails the test instead of returning null.
        throw new AssertionError("no drawer entry " + title);
    }

    /** Opens a selection screen with the intent its callers build for a result. */
    static <T extends Activity> T select(Class<T> selection, Intent intent) {
        return Robolectric.buildActivity(selection, intent).setup().get();
    }

    /** Taps a toolbar action that is shown, and starts the screen it opens. */
    static <T extends Activity> T add(Activity activity, int item, Class<T> next) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.m_toolbar)).getMenu();
        // Fails if the action is hidden, so a test cannot pass by calling an item the user could
        // not tap.
        assertTrue(menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        return startNext(next);
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Leaves a new object's editor and confirms saving it. */
    static void leaveNew(Activity edit) {
        // Only for new objects: existing ones leave without this dialog, so the cast would fail on
        // a null dialog.
        edit.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Runs the sync the activity started for a result and hands it that result. */
    static void syncFor(Activity caller) {
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync", sync::isFinishing);
        // Without this hand-over the caller never learns that the sync ended.
        shadowOf(caller).receiveResult(sync.getIntent(), shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
    }

    static Intent result(Activity activity) {
        // The activity must already be finishing with RESULT_OK; a cancelled or still open screen
        // fails here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** The list row at this position, scrolled into view. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.m_recycler_view);
        // Waits until the adapter holds more than position items, because rows arrive after
        // loading.
        waitFor("row " + position, () -> list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        // Scrolling lays out on the main looper; idling 100 ms lets the view holder exist, or
        // findViewHolderForAdapterPosition would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String headline(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.m_item_headline)).getText().toString();
    }

    /** Searches and waits until the list shows just the one row. */
    static void search(Activity list, String query, String onlyRow) {
        MenuItem search = ((Toolbar) list.findViewById(R.id.m_toolbar)).getMenu().findItem(R.id.search);
        ((SearchView) search.getActionView()).setQuery(query, false);
        // Waits for exactly one row whose headline matches, so a half-filtered list does not pass.
        waitFor("the search", () -> ((RecyclerView) list.findViewById(R.id.m_recycler_view)).getAdapter().getItemCount() == 1
                && onlyRow.equals(headline(list, 0)));
    }

    static Dao<DoctorModel, Long> doctors(Activity activity) {
        return Session_.getInstance_(activity).getDao(DoctorModel.class, activity);
    }
}
