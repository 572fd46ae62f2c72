/*
 * Robolectric tests of the institute list, editor and selection screens and of their districts,
 * built on the helpers of DoctorTest. The institute editor is a RecyclerView: row 0 holds the
 * institute's fields, the next rows hold its districts, and the button on the last row opens a new
 * district. Districts are edited in their own screen, and their result is handed back to the
 * institute editor or the district selection before that screen is left. SONNE is the shared
 * server fixture, uploaded before login so that the first sync brings it.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static de.ralvono.android.aoe.adl.wundhaus.DoctorTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.activity.DistrictEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.DistrictSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.InstituteEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.InstituteListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.InstituteSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstituteTest extends AppTestCase {

    /**
     * One institute with a type and two districts; the client ids 1 to 3 are distinct within the
     * upload.
     */
    private static final String SONNE = "{\"clientId\":1,\"name\":\"Haus Sonne\",\"city\":\"Berlin\",\"type\":\"NursingHome\","
            + "\"districts\":[{\"clientId\":2,\"name\":\"WB 1\"},{\"clientId\":3,\"name\":\"WB 2\"}]}";

    @Test
    public void addedInstituteWithTypeAndDistrictIsSynced() throws Exception {
        InstituteListActivity_ list = openFromDrawer(loggedIn(this), "Einrichtungen", InstituteListActivity_.class);
        InstituteEditActivity_ edit = add(list, R.id.add_institute, InstituteEditActivity_.class);
        field(edit, 0, R.id.m_name_edit_text).setText("Haus Mond");
        ((Spinner) row(edit, 0).findViewById(R.id.m_institute_type_spinner)).setSelection(1);
        // A new institute has no districts, so row 1 is the last row, and its button adds a
        // district.
        DistrictEditActivity_ district = editDistrict(edit, 1, true);
        type(district, R.id.m_district_edit_name_edit_text, "WB Nord");
        leaveNew(district);
        // The district goes back to the institute editor before that editor is saved, so both are
        // saved and synced together.
        returnDistrict(edit, district);
        leaveNew(edit);
        syncFor(edit);
        InstituteModel institute = institutes(edit).queryForEq("name", "Haus Mond").get(0);
        assertEquals(InstituteModel.InstituteType.NursingService, institute.type);
        assertNotNull(institute.remoteId);
        DistrictModel wbNord = districts(edit).queryForEq("name", "WB Nord").get(0);
        // The district row points to the saved institute.
        assertEquals(institute.id, wbNord.institute.id);
        assertNotNull(wbNord.remoteId);
    }

    @Test
    public void listFindsInstitutesByNameOrCity() throws Exception {
        upload(this, "institute", SONNE, "{\"clientId\":4,\"name\":\"Pflege Mobil\",\"city\":\"Potsdam\"}");
        InstituteListActivity_ list = openFromDrawer(loggedIn(this), "Einrichtungen", InstituteListActivity_.class);
        assertEquals("Haus Sonne", headline(list, 0));
        assertEquals("Pflege Mobil", headline(list, 1));
        // "Pots" matches only by city, while "Sonne" below matches by name.
        search(list, "Pots", "Pflege Mobil");
        search(list, "Sonne", "Haus Sonne");
    }

    @Test
    public void editedDistrictsAreSyncedAndRemovedOneDeleted() throws Exception {
        upload(this, "institute", SONNE);
        InstituteListActivity_ list = openFromDrawer(loggedIn(this), "Einrichtungen", InstituteListActivity_.class);
        row(list, 0).performClick();
        InstituteEditActivity_ edit = startNext(InstituteEditActivity_.class);
        // The text is read before removal because which district lands in row 2 is not asserted,
        // only that it is one of the two.
        String removed = ((TextView) row(edit, 2).findViewById(R.id.m_text)).getText().toString();
        assertTrue(removed.startsWith("WB "));
        DistrictEditActivity_ district = editDistrict(edit, 1, false);
        type(district, R.id.m_district_edit_name_edit_text, "WB Eins");
        district.onBackPressed();
        returnDistrict(edit, district);
        // On a district row that is not the last, the button removes the district.
        row(edit, 2).findViewById(R.id.m_button).performClick();
        edit.onBackPressed();
        syncFor(edit);
        DistrictModel wb1 = districts(edit).queryForEq("name", "WB Eins").get(0);
        assertFalse(wb1.deleted);
        // The removed district stays in the table with its deleted flag set rather than being
        // dropped.
        assertTrue(districts(edit).queryForEq("name", removed).get(0).deleted);
        assertTrue(institutes(edit).queryForEq("name", "Haus Sonne").get(0).synced);
    }

    @Test
    public void namelessInstituteAndDistrictStay() throws Exception {
        InstituteListActivity_ list = openFromDrawer(loggedIn(this), "Einrichtungen", InstituteListActivity_.class);
        InstituteEditActivity_ edit = add(list, R.id.add_institute, InstituteEditActivity_.class);
        // Row 0 holds the institute's own fields.
        field(edit, 0, R.id.m_city_edit_text).setText("Berlin");
        edit.onBackPressed();
        assertEquals("Bitte geben Sie einen Namen ein.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // A district can be opened from an institute that has no name and is not yet saved.
        DistrictEditActivity_ district = editDistrict(edit, 1, true);
        type(district, R.id.m_district_edit_phone_edit_text, "0301234");
        // Cleared so the assertion below sees the district's toast and not the institute's earlier
        // one.
        ShadowToast.reset();
        district.onBackPressed();
        assertEquals("Bitte geben Sie einen Namen ein.", ShadowToast.getTextOfLatestToast());
        assertFalse(district.isFinishing());
    }

    @Test
    public void selectionsReturnChosenInstituteAndDistrict() throws Exception {
        upload(this, "institute", SONNE);
        PatientListActivity_ patients = loggedIn(this);
        InstituteSelectionActivity_ institutes = select(InstituteSelectionActivity_.class, InstituteSelectionActivity_.intent(patients).get());
        // Row 0 is a "no institute" entry, so the first real institute is row 1.
        assertEquals("Keine Einrichtung", headline(institutes, 0));
        row(institutes, 1).performClick();
        long instituteId = result(institutes).getLongExtra("instituteId", -1);
        assertEquals(institutes(patients).queryForEq("name", "Haus Sonne").get(0).id.longValue(), instituteId);

        DistrictSelectionActivity_ districts = select(DistrictSelectionActivity_.class,
                DistrictSelectionActivity_.intent(patients).mInstituteId(instituteId).get());
        // Row 1 is expected to be the district named WB 2.
        row(districts, 1).performClick();
        assertEquals(districts(patients).queryForEq("name", "WB 2").get(0).id, result(districts).getExtras().get("districtId"));
    }

    @Test
    public void districtAddedFromSelectionIsSyncedAndKeptByItsPatient() throws Exception {
        upload(this, "institute", SONNE);
        PatientListActivity_ patients = loggedIn(this);
        InstituteModel sonne = institutes(patients).queryForEq("name", "Haus Sonne").get(0);
        DistrictSelectionActivity_ selection = select(DistrictSelectionActivity_.class,
                DistrictSelectionActivity_.intent(patients).mInstituteId(sonne.id).get());
        // The district selection's add action has the id Menu.FIRST.
        DistrictEditActivity_ district = add(selection, Menu.FIRST, DistrictEditActivity_.class);
        type(district, R.id.m_district_edit_name_edit_text, "Station 5");
        leaveNew(district);
        // The district editor starts its own sync, so the new district has a remote id before it
        // is returned to the selection.
        syncFor(district);
        returnDistrict(selection, district);
        DistrictModel station = districts(patients).queryForId(result(selection).getLongExtra("districtId", -1));
        assertEquals("Station 5", station.name);
        assertNotNull(station.remoteId);

        PatientModel patient = new PatientModel();
        patient.firstname = "Anna";
        patient.lastname = "Berg";
        patient.institute = sonne;
        patient.district = station;
        PatientTest.save(patient);
        // The sync is run from the list's menu twice, each awaited to its end; afterwards the
        // patient must have a remote id and still point to the new district.
        for (int fullSync = 0; fullSync < 2; fullSync++) {
            shadowOf(patients).clickMenuItem(R.id.sync);
            SyncActivity_ sync = startNext(SyncActivity_.class);
            waitFor("the sync", sync::isFinishing);
        }
        // refresh reloads the patient from the database so that the sync's changes are seen.
        PatientTest.dao(PatientModel.class).refresh(patient);
        assertNotNull(patient.remoteId);
        assertEquals(station.id, patient.district.id);
    }

    private static EditText field(Activity edit, int position, int id) {
        return row(edit, position).findViewById(id);
    }

    /** Taps a district row of the institute editor, or its button on the last (new district) row. */
    private static DistrictEditActivity_ editDistrict(Activity edit, int position, boolean plusButton) {
        if (plusButton) {
            // The plus button on the last row opens a new district; the other branch taps a
            // district row to edit it.
            row(edit, position).findViewById(R.id.m_button).performClick();
        } else {
            row(edit, position).performClick();
        }
        return startNext(DistrictEditActivity_.class);
    }

    private static void returnDistrict(Activity edit, Activity district) {
        // The district screen must already be finishing, or no result has been set yet.
        assertTrue(district.isFinishing());
        shadowOf(edit).receiveResult(district.getIntent(), shadowOf(district).getResultCode(), shadowOf(district).getResultIntent());
    }

    private static Dao<InstituteModel, Long> institutes(Activity activity) {
        return Session_.getInstance_(activity).getDao(InstituteModel.class, activity);
    }

    private static Dao<DistrictModel, Long> districts(Activity activity) {
        return Session_.getInstance_(activity).getDao(DistrictModel.class, activity);
    }
}
