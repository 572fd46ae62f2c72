/*
 * Checks creating, editing, syncing and showing patients. save stores test models directly, giving
 * each a sequence id and the current user as owner. The screens are then driven through menu
 * clicks, through pick for the doctor and institute pickers, and through confirm for dialogs. A
 * sync runs through SyncActivity_, started by the patient screen or by Session_'s should-sync
 * flag. secondDevice logs out and deletes every database and shared preference, so a later
 * openList logs in to an empty app and pulls the user's data back from the server.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.InstituteSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientProfileSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader.SyncType;
import de.ralvono.android.aoe.adl.wundhaus.model.CustodianModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.model.SequenceModel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PatientTest extends AppTestCase {

    /** The app's singletons outlive a test in the sandbox (AdlApi keeps the last stand-in's port). */
    private static Session_ session() {
        // Looked up on each call rather than kept in a field, so the static helpers can use it.
        return Session_.getInstance_(RuntimeEnvironment.getApplication());
    }

    static <T> Dao<T, Long> dao(Class<T> model) {
        // Static and package-visible so it can be called without an instance; every DAO comes from
        // the session with the application context.
        return session().getDao(model, RuntimeEnvironment.getApplication());
    }

    private PatientListActivity_ openList() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        SyncActivity_ sync = startNext(SyncActivity_.class);
        // Waiting for the sync screen that follows the list to finish means the first sync is over
        // before the test works on the data.
        waitFor("the initial sync", sync::isFinishing);
        return list;
    }

    /** Stores a new model of the user as the app's editors do. */
    @SuppressWarnings("unchecked")
    static <T extends AbstractApiModelWithOwner<?>> T save(T model) throws Exception {
        // The sequence is asked for the model's runtime class, and the owner is the logged-in
        // user, so a login must come first.
        model.id = SequenceModel.requestNextValue(dao(SequenceModel.class), model.getClass());
        model.owner_id = session().getUser().id;
        dao((Class<T>) model.getClass()).create(model);
        return model;
    }

    private static DoctorModel doctor(String name) throws Exception {
        DoctorModel doctor = new DoctorModel();
        doctor.name = name;
        // Only the name is set here; save adds the id and the owner.
        return save(doctor);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Answers the picker the editor started for a result. */
    private static void pick(Activity editor, int layout, Class<?> picker, String extra, long id) {
        editor.findViewById(layout).performClick();
        // getNextStartedActivity removes the intent from the queue, so each pick consumes the
        // picker it started.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(picker.getName(), started.getComponent().getClassName());
        // The result is built by hand with RESULT_OK and the id under the given extra key, so the
        // picker screen itself never runs.
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(extra, id));
    }

    /** Logs out from the patient list and leaves an app without data: a second device of the same user. */
    static void secondDevice(Activity list) {
        shadowOf(list).clickMenuItem(R.id.logout);
        Application app = RuntimeEnvironment.getApplication();
        // Every database file of the app is removed, whatever its name.
        for (String db : app.databaseList()) {
            app.deleteDatabase(db);
        }
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
            // deleteSharedPreferences takes the name without the '.xml' suffix of the file on
            // disk, so 'automaticLogout.xml' becomes 'automaticLogout'.
            app.deleteSharedPreferences(prefs.replace(".xml", ""));
        }
        // Drops the activities started before the wipe, so the next login's screens are the next
        // ones read.
        shadowOf(app).clearNextStartedActivities();
    }

    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void newPatientIsCreatedAndEditedInTheEditor() throws Exception {
        PatientListActivity_ list = openList();
        DoctorModel doctor = doctor("Dr. Hausarzt");
        shadowOf(list).clickMenuItem(R.id.new_patient);
        PatientEditActivity_ edit = startNext(PatientEditActivity_.class);
        type(edit, R.id.m_patient_edit_firstname_edit_text, "Anna");
        type(edit, R.id.m_patient_edit_lastname_edit_text, "Berg");
        type(edit, R.id.m_patient_edit_street_edit_text, "Ringstraße 5");
        // Ticking the payment box opens a dialog, which confirm accepts.
        edit.findViewById(R.id.m_patient_edit_freed_from_additional_payment_check_box).performClick();
        confirm();
        // The delivery address and custodian boxes are ticked before their fields are filled.
        edit.findViewById(R.id.m_patient_edit_delivery_address_check_box).performClick();
        type(edit, R.id.m_patient_edit_delivery_address_name_edit_text, "Praxis Nord");
        type(edit, R.id.m_patient_edit_delivery_address_street_edit_text, "Nordweg 1");
        edit.findViewById(R.id.m_patient_edit_has_custodian_check_box).performClick();
        type(edit, R.id.m_patient_edit_custodian_name_edit_text, "Carl Berg");
        // a doctor and an institute choice are required
        edit.onBackPressed();
        // The first back press was refused for lack of a doctor and an institute; after the doctor
        // is picked, back is tried again.
        pick(edit, R.id.m_doctor_layout, DoctorSelectionActivity_.class, "doctorId", doctor.id);
        edit.onBackPressed();
        // With only the doctor chosen, the editor still stays open.
        assertFalse(edit.isFinishing());
        // An id of -1 is given as the institute picker's answer.
        pick(edit, R.id.m_institute_layout, InstituteSelectionActivity_.class, "instituteId", -1L);
        edit.onBackPressed();
        // Once both are chosen, back asks for confirmation, and accepting it finishes the editor.
        confirm();
        assertTrue(edit.isFinishing());
        PatientActivity_ view = startNext(PatientActivity_.class);
        // the patient screen starts the sync the editor asked for
        SyncActivity_ sync = startNext(SyncActivity_.class);
        // The sync is asked for as a patient sync in the 'syncLoaderType' extra.
        assertEquals(SyncType.PATIENT_SYNC, sync.getIntent().getSerializableExtra("syncLoaderType"));
        waitFor("the patient sync", sync::isFinishing);

        shadowOf(view).clickMenuItem(R.id.menu_item_edit_patient);
        edit = startNext(PatientEditActivity_.class);
        assertEquals("Anna", text(edit.findViewById(R.id.m_patient_edit_firstname_edit_text)));
        type(edit, R.id.m_patient_edit_phone_edit_text, "0201 55");
        // Editing an existing patient saves on back without a dialog, unlike the new patient
        // above.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        PatientModel patient = dao(PatientModel.class).queryForAll().get(0);
        assertEquals("Berg", patient.lastname);
        assertEquals("0201 55", patient.phone);
        assertEquals(doctor.id, patient.doctor.id);
        assertTrue(patient.freedFromAdditionalPayment);
        // ORMLite fills foreign fields with only the id by default, so the custodian is queried by
        // id for its name.
        assertEquals("Carl Berg", dao(CustodianModel.class).queryForId(patient.custodian.id).name);
        // Each location is matched by type: PHYSICAL must hold the home street and the other the
        // delivery street; the size check then rules out a third.
        for (PatientLocationModel location : patient.locations) {
            assertEquals(location.type == PatientLocationModel.LocationType.PHYSICAL ? "Ringstraße 5" : "Nordweg 1", location.street);
        }
        assertEquals(2, patient.locations.size());
    }

    @Test
    public void changedPatientGoesToServerAndToASecondDevice() throws Exception {
        PatientListActivity_ list = openList();
        PatientModel patient = new PatientModel();
        patient.firstname = "Anna";
        patient.lastname = "Berg";
        patient.doctor = doctor("Dr. Neu");
        patient.institute = new InstituteModel();
        patient.institute.name = "Haus Sonne";
        // The institute is saved before the patient, so the patient's reference carries a stored
        // id.
        save(patient.institute);
        save(patient);
        session().setShouldSync(SyncType.PATIENT_SYNC);
        // Raising the should-sync flag and then handling it starts the patient sync, as the
        // screens do.
        session().handleShouldSync();
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the patient sync", sync::isFinishing);
        // refresh reloads each model from the database, where the sync wrote the server ids;
        // without it the objects in memory would not show them.
        dao(PatientModel.class).refresh(patient);
        dao(DoctorModel.class).refresh(patient.doctor);
        assertNotNull(patient.remoteId);
        assertNotNull(patient.doctor.remoteId);
        dao(InstituteModel.class).refresh(patient.institute);
        assertNotNull(patient.institute.remoteId);

        secondDevice(list);
        // openList logs in again, and its initial sync fills the empty database from the server.
        openList();
        PatientModel copy = dao(PatientModel.class).queryForAll().get(0);
        assertEquals("Berg", copy.lastname);
        assertEquals(patient.remoteId, copy.remoteId);
        // The copy's doctor and institute are refreshed because their foreign fields hold only
        // ids.
        dao(DoctorModel.class).refresh(copy.doctor);
        assertEquals("Dr. Neu", copy.doctor.name);
        dao(InstituteModel.class).refresh(copy.institute);
        assertEquals("Haus Sonne", copy.institute.name);
    }

    @Test
    public void patientScreenShowsInfoAndDocumentsNewestFirst() throws Exception {
        openList();
        PatientModel patient = new PatientModel();
        // A fixed remote id makes the patient link predictable: 77 ends the expected path.
        patient.remoteId = 77L;
        patient.firstname = "Anna";
        patient.lastname = "Berg";
        patient.birthday = -625665600000L; // 1950-03-05 noon UTC
        patient.phone = "0201 55";
        patient.dps = true;
        save(patient);
        PatientLocationModel home = new PatientLocationModel();
        home.type = PatientLocationModel.LocationType.PHYSICAL;
        home.street = "Ringstraße 5";
        home.zipcode = "45127";
        home.city = "Essen";
        home.patient = patient;
        save(home);
        OrderDocumentModel order = new OrderDocumentModel();
        order.patient = patient;
        order.created = 1000L;
        save(order);
        WoundDocumentModel woundDocument = new WoundDocumentModel();
        woundDocument.patient = patient;
        woundDocument.wound = new WoundModel();
        woundDocument.wound.name = "Ferse";
        woundDocument.wound.patient = patient;
        save(woundDocument.wound);
        // A created value of 2000 against the order's 1000 makes the wound document the newest, so
        // it must be the first row.
        woundDocument.created = 2000L;
        save(woundDocument);

        // the list, opened again, shows the patient; a tap opens it
        PatientListActivity_ list = Robolectric.buildActivity(PatientListActivity_.class).setup().get();
        RecyclerView patients = list.findViewById(R.id.m_recycler_view);
        waitFor("the patient list", () -> patients.getChildCount() > 0);
        patients.getChildAt(0).performClick();
        PatientActivity_ view = startNext(PatientActivity_.class);
        assertEquals("Anna Berg", text(view.findViewById(R.id.m_patient_info_name_text_view)));
        assertEquals("05.03.1950", text(view.findViewById(R.id.m_patient_info_birthday_text_view)));
        assertEquals("Ringstraße 5, 45127 Essen", text(view.findViewById(R.id.m_patient_info_address_text_view)));
        assertEquals("0201 55", text(view.findViewById(R.id.m_patient_info_phone_text_view)));
        view.findViewById(R.id.m_patient_link_button).performClick();
        // The link joins the server address on mServer's port with the remote id 77.
        assertEquals("http://127.0.0.1:" + mServer.getPort() + "/app/patient/77",
                shadowOf(view).getNextStartedActivity().getDataString());

        RecyclerView documents = view.findViewById(R.id.m_patient_document_list).findViewById(R.id.m_recycler_view);
        waitFor("the documents", () -> documents.getChildCount() == 2);
        assertEquals("Wunddokumentation - Ferse", text(documents.getChildAt(0).findViewById(R.id.m_document_item_headline)));
        assertEquals("Bestellung", text(documents.getChildAt(1).findViewById(R.id.m_document_item_headline)));

        shadowOf(view).clickMenuItem(R.id.menu_item_edit_patient);
        // The editor receives the patient's local id, not its remote one.
        assertEquals(patient.id, (Long) startNext(PatientEditActivity_.class).getIntent().getLongExtra("patientModelId", -1));
        shadowOf(view).clickMenuItem(R.id.menu_item_create_order_document);
        assertEquals(OrderActivity_.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        // with consent, a wound document for a new wound of the patient
        shadowOf(view).clickMenuItem(R.id.menu_item_create_wound_document);
        // Only after confirm is the wound document editor started.
        confirm();
        assertEquals(WoundDocumentEditActivity_.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileSelectionReturnsTheChosenProfile() throws Exception {
        PatientListActivity_ list = openList();
        shadowOf(list).clickMenuItem(R.id.new_patient);
        PatientEditActivity_ edit = startNext(PatientEditActivity_.class);
        edit.findViewById(R.id.m_patient_profile_layout).performClick();
        PatientProfileSelectionActivity_ selection = startNext(PatientProfileSelectionActivity_.class);
        RecyclerView profiles = selection.findViewById(R.id.m_recycler_view);
        // Two profiles are expected, and the first one is named 'Intensiv'.
        waitFor("the profiles", () -> profiles.getChildCount() == 2);
        profiles.getChildAt(0).performClick();
        assertTrue(selection.isFinishing());
        // The selection's result is handed to the editor by hand; the selection's own intent is
        // passed as the request.
        shadowOf(edit).receiveResult(selection.getIntent(), shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals("Intensiv", text(edit.findViewById(R.id.m_patient_profile_name)));
    }

    @Test
    public void deliveryAddressUncheckedAcrossAPauseAndCheckedAgainIsKept() throws Exception {
        openList();
        PatientModel patient = new PatientModel();
        patient.firstname = "Anna";
        patient.lastname = "Berg";
        patient.doctor = doctor("Dr. Hausarzt");
        save(patient);
        PatientLocationModel delivery = new PatientLocationModel();
        delivery.type = PatientLocationModel.LocationType.DELIVERY;
        delivery.name = "Praxis Nord";
        delivery.street = "Nordweg 1";
        delivery.patient = patient;
        save(delivery);
        ActivityController<PatientEditActivity_> controller = Robolectric.buildActivity(PatientEditActivity_.class,
                new Intent().putExtra("patientModelId", patient.id)).setup();
        View box = controller.get().findViewById(R.id.m_patient_edit_delivery_address_check_box);
        // The same box is clicked twice, before and after the pause and resume, so it ends in the
        // state it started in.
        box.performClick();
        controller.pause().resume();
        box.performClick();
        controller.get().onBackPressed();
        // The delivery location was unchecked and checked again, so it must not be marked deleted
        // when the editor saves on back.
        assertFalse(dao(PatientLocationModel.class).queryForId(delivery.id).deleted);
    }
}
