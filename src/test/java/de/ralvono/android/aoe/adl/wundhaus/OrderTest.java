/*
 * Exercises the order screen from start to end. Products are added through the item editor and its
 * searchable product list. Orders are saved by going back and confirming, and finished by signing,
 * written as a PDF and sent by the sync activity. The helpers run in sequence: openPatient logs
 * in, stores a doctor, a patient and a home address and syncs them; newOrder opens an order from
 * the patient's menu; addProduct or pickProduct add items; confirm answers the top dialog.
 * openPatient sets mSession, mPatient and mDoctor, so dao and the checks on them need it to run
 * first.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderItemActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlOrderDocumentFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentUserMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderItemModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.view.SignatureView;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppTestCase {

    /**
     * Set by openPatient; dao reads through it, so it is null until a test has opened a patient.
     */
    private Session_ mSession;
    /**
     * The patient stored by openPatient; its id goes into the intents that open the patient and
     * order screens.
     */
    private PatientModel mPatient;
    /**
     * The doctor stored by openPatient, compared with the doctor saved on a finished order.
     */
    private DoctorModel mDoctor;

    // Spinners report a selection when laid out, as on a device, not at once from setSelection.
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinnerSelection() {
        // Clears the property after each test, so other test classes keep Robolectric's default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void newOrderFromPatientMenuSavesItsItems() throws Exception {
        OrderActivity_ order = newOrder(openPatient().get());
        // pickProduct expects the search text to leave exactly one product in the list.
        addProduct(order, "Schaum", "3");
        // Going back asks whether to save; confirm accepts, which stores the order and closes the
        // screen.
        order.onBackPressed();
        confirm();

        assertTrue(order.isFinishing());
        OrderDocumentModel saved = dao(OrderDocumentModel.class).queryForAll().get(0);
        // Saving alone does not sync, so the stored document is still marked unsynced.
        assertFalse(saved.synced);
        List<OrderItemModel> items = dao(OrderItemModel.class).queryForAll();
        assertEquals(1, items.size());
        // The single item points at the saved document, and the search text 'Schaum' resolved to
        // the full product name.
        assertEquals(saved.id, items.get(0).document.id);
        assertEquals("Schaumverband", dao(ProductModel.class).queryForId(items.get(0).product.id).name);
        assertEquals(3.0, items.get(0).amount, 0);
    }

    @Test
    public void amountWithDecimalCommaIsSaved() throws Exception {
        OrderActivity_ order = newOrder(openPatient().get());
        // The amount is typed with a comma as the decimal separator, and '1,5' is read back as
        // 1.5.
        addProduct(order, "Fixier", "1,5");
        order.onBackPressed();
        confirm();

        assertEquals(1.5, dao(OrderItemModel.class).queryForAll().get(0).amount, 0);
    }

    @Test
    public void productPickerHidesProductsUsedInTheOrder() throws Exception {
        OrderActivity_ order = newOrder(openPatient().get());
        addProduct(order, "Schaum", "3");
        RecyclerView items = order.findViewById(R.id.m_recycler_view);
        items.getChildAt(1).performClick(); // the item takes another product, which is then the used one
        pickProduct(order, "Fixier", "3");

        // Opens the picker again from the last row, whose list must now leave out the product in
        // use.
        items.getChildAt(items.getChildCount() - 1).findViewById(R.id.m_order_unit_delete_button).performClick();
        OrderItemActivity_ editor = productList();
        RecyclerView products = search(editor, "cm"); // the sizes of both
        // After the row's product changed from the first pick to the second, only the second
        // counts as used, so the 'cm' search lists the first pick alone.
        waitFor("the search result", () -> products.getChildCount() == 1);
        assertEquals("Schaumverband", ((TextView) products.getChildAt(0).findViewById(R.id.m_item_headline)).getText().toString());
        search(editor, "");
        // The empty query lists every product the order does not use; three rows are expected.
        waitFor("all unused products", () -> products.getChildCount() == 3);
    }

    @Test
    public void orderAfterWoundDocumentTakesItsProducts() throws Exception {
        openPatient();
        List<ProductModel> products = dao(ProductModel.class).queryForAll();
        // The productIds extra hands the first two products to the order, which builds its items
        // from them without the item editor.
        Intent intent = OrderActivity_.intent(RuntimeEnvironment.getApplication()).get()
                .putExtra("patientModelId", mPatient.id)
                .putExtra("productIds", new long[] {products.get(0).id, products.get(1).id});
        OrderActivity_ order = Robolectric.buildActivity(OrderActivity_.class, intent).setup().get();
        order.onBackPressed();
        confirm();

        List<OrderItemModel> items = dao(OrderItemModel.class).queryForAll();
        assertEquals(2, items.size());
        assertEquals(products.get(1).id, items.get(1).product.id);
        // The second item is expected to take the unit named 'OP' without anyone choosing it.
        assertEquals("OP", dao(UnitModel.class).queryForId(items.get(1).unit.id).name);
    }

    @Test
    public void finishedOrderIsSignedWrittenAsPdfAndSynced() throws Exception {
        PatientActivity_ patient = openPatient().get();
        OrderActivity_ order = newOrder(patient);
        addProduct(order, "Schaum", "2");
        // The retained fragment tagged 'data' holds the order's items and signature, so the test
        // can change an item's unit and read the drawn points directly.
        OrderActivity.RetainedFragment data = (OrderActivity.RetainedFragment) order.getSupportFragmentManager().findFragmentByTag("data");
        // the added item, after the order's empty one, came with another unit than the default one
        data.orderItems.get(1).unit = dao(UnitModel.class).queryForEq("name", "Packung").get(0);

        ((ViewPager) order.findViewById(R.id.m_view_pager)).setCurrentItem(1);
        order.findViewById(R.id.m_doctor_layout).performClick();
        // peekNextStartedActivity leaves the intent queued; the kept reference is passed to
        // receiveResult so the order sees the result as the answer to that request.
        Intent started = shadowOf(order).peekNextStartedActivity();
        DoctorSelectionActivity_ selection = startNext(DoctorSelectionActivity_.class);
        RecyclerView doctors = selection.findViewById(R.id.m_recycler_view);
        waitFor("the doctor list", () -> doctors.getChildCount() > 0);
        // Choosing the first doctor sets the selection's result, which is handed to the order by
        // hand on the next line.
        doctors.getChildAt(0).performClick();
        shadowOf(order).receiveResult(started, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        ((Spinner) order.findViewById(R.id.m_order_delivery_address_spinner)).setSelection(1); // caretaker
        ((Spinner) order.findViewById(R.id.m_order_prescription_status_spinner)).setSelection(1); // requested
        waitFor("the selections", () -> true);

        order.findViewById(R.id.m_order_finish_button).performClick();
        confirm();
        // Finishing without a signature is refused with this toast, and the order stays
        // unfinished.
        assertEquals(order.getString(R.string.adl_can_not_finish_an_unsigned_document), ShadowToast.getTextOfLatestToast());

        // The signature pad is opened only after overlay drawing is allowed.
        ShadowSettings.setCanDrawOverlays(true);
        order.findViewById(R.id.m_user_signature_view).performClick();
        waitFor("the signature dialog", () -> true);
        View pad = ShadowDialog.getLatestDialog().findViewById(R.id.m_signature_view);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN, ACTION_UP and ACTION_MOVE are 0, 1 and 2, so the stroke passes x = 20,
            // 80 and 50 at y = 40, sent in the order down, move, up.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20 + 30 * action, 40, 0));
        }
        // Accepting the dialog stores the drawn points in the fragment's signature list.
        confirm();
        // a straight stroke is stored scaled into the signature's 400 by 200 box
        for (SignatureView.Point point : data.signature) {
            assertTrue(point.x + "," + point.y, point.x >= 0 && point.x <= 400 && point.y >= 0 && point.y <= 200);
        }
        order.findViewById(R.id.m_order_finish_button).performClick();
        confirm();
        // The test proceeds once an activity has been started after finishing, and takes it as the
        // sync screen.
        waitFor("the PDF", () -> shadowOf(order).peekNextStartedActivity() != null);
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync to end", sync::isFinishing);

        OrderDocumentModel saved = dao(OrderDocumentModel.class).queryForAll().get(0);
        assertTrue(saved.finished);
        // After the sync the document has a server id and keeps the doctor chosen above.
        assertNotNull(saved.remoteId);
        assertEquals(mDoctor.id, saved.doctor.id);
        AdlOrderDocumentFileModel file = dao(AdlOrderDocumentFileModel.class).queryForAll().get(0);
        byte[] written = Files.readAllBytes(new File(file.path).toPath());
        // the stand-in answers with the hash of the bytes it keeps under the file's server id
        assertNotNull(file.remoteId);
        // BigInteger(1, digest) drops leading zero bytes, and %032x pads back to the 32 hex digits
        // of a 16-byte MD5. For example, a digest whose first byte is 0x0a yields '0a…', not 'a…'.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(written))), file.fileHash);
        try (PDDocument pdf = PDDocument.load(written)) {
            String text = new PDFTextStripper().getText(pdf);
            // Each string must appear in the extracted text, including the unit changed by hand
            // above and the label of the prescription status chosen in the spinner.
            for (String shown : new String[] {"Erika Mustermann", "Schaumverband", "Petra Pflege", "Musterstraße 1", "Packung",
                    order.getString(R.string.adl_prescription_status_requested_label)}) {
                assertTrue(shown + " in " + text, text.contains(shown));
            }
        }

        // the next order starts from this one's items
        RecyclerView items = newOrder(patient).findViewById(R.id.m_recycler_view);
        waitFor("the item list", () -> items.getChildCount() > 0);
        // startsWith allows the row to show more than the product name.
        assertTrue(((TextView) items.getChildAt(0).findViewById(R.id.m_product_name)).getText().toString().startsWith("Schaumverband"));
    }

    @Test
    public void syncedUnfinishedOrderIsDeletedFromPatientList() throws Exception {
        ActivityController<PatientActivity_> patient = syncedUnfinishedOrder();
        // The unfinished order has a server id, so deleting it must also reach the server, as the
        // serverOrders checks below show.
        assertNotNull(dao(OrderDocumentModel.class).queryForAll().get(0).remoteId);

        // A new patient screen is built from the first one's intent, so its document list is
        // loaded again.
        PatientActivity_ again = Robolectric.buildActivity(PatientActivity_.class, patient.get().getIntent()).setup().get();
        RecyclerView documents = again.findViewById(R.id.m_patient_document_list).findViewById(R.id.m_recycler_view);
        waitFor("the document list", () -> documents.getChildCount() == 1);
        // Before the deletion, the server still lists a document for the user.
        assertTrue(serverOrders().contains("\"documents\":[{"));
        documents.getChildAt(0).findViewById(R.id.m_document_delete_button).performClick();
        confirm();
        waitFor("the order to leave the list", () -> documents.getAdapter().getItemCount() == 0);
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync to end", sync::isFinishing);
        // Removing the row locally is not enough; the following sync carries the deletion, after
        // which the server lists no documents.
        assertTrue(serverOrders().contains("\"documents\":[]"));
    }

    @Test
    public void syncedOrderReachesASecondDeviceWithItsWorker() throws Exception {
        syncedUnfinishedOrder();
        // Storing the order mapped it to exactly one worker.
        assertEquals(1, dao(OrderDocumentUserMapping.class).queryForAll().size());

        // A new patient list is built only so the logout can be clicked on it; secondDevice then
        // wipes databases and preferences.
        PatientTest.secondDevice(Robolectric.buildActivity(PatientListActivity_.class).setup().get());
        login("pflege", "geheim");
        startNext(PatientListActivity_.class);
        SyncActivity_ sync = startNext(SyncActivity_.class);
        // The initial sync on the empty app pulls the order and its worker mapping from the
        // server.
        waitFor("the initial sync", sync::isFinishing);
        OrderDocumentModel copy = dao(OrderDocumentModel.class).queryForAll().get(0);
        List<OrderDocumentUserMapping> workers = dao(OrderDocumentUserMapping.class).queryForEq("document_id", copy.id);
        assertEquals(1, workers.size());
        // The worker on the second device is the same user as on the first, read from the session.
        assertEquals(mSession.getUser().id, workers.get(0).user.id);
    }

    /** The order the patient's screen stores with one item and leaves unfinished, then synced. */
    private ActivityController<PatientActivity_> syncedUnfinishedOrder() throws Exception {
        ActivityController<PatientActivity_> patient = openPatient();
        OrderActivity_ order = newOrder(patient.get());
        addProduct(order, "Fixier", "1");
        order.onBackPressed();
        confirm();
        patient.pause().resume(); // back on the patient's screen, which starts the sync the order asked for
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync to end", sync::isFinishing);
        return patient;
    }

    /** The orders the server's stand-in keeps for the user, as it answers a first sync. */
    private String serverOrders() throws Exception {
        // Posts the login fields and a data field to the sync endpoint on mServer's port, as a
        // first sync does, and returns the raw body for substring checks.
        URL url = new URL("http://127.0.0.1:" + mServer.getPort() + "/orderDocumentApi/v1/syncDocuments");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With doOutput set, HttpURLConnection sends the request as a POST with a body.
        connection.setDoOutput(true);
        connection.getOutputStream().write("j_username=pflege&j_password=geheim&data=%7B%7D".getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private <T> Dao<T, Long> dao(Class<T> type) {
        // Every DAO is requested from mSession with the application context, so openPatient must
        // have set mSession first.
        return mSession.getDao(type, RuntimeEnvironment.getApplication());
    }

    /** Logs in, stores a doctor and a patient with a home address, syncs them and opens the patient's screen. */
    private ActivityController<PatientActivity_> openPatient() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        mSession = Session_.getInstance_(list);
        Dao<SequenceModel, Long> sequence = dao(SequenceModel.class);
        mDoctor = new DoctorModel();
        // Ids come from SequenceModel for each model class, as the app's editors assign them, not
        // from the database.
        mDoctor.id = SequenceModel.requestNextValue(sequence, DoctorModel.class);
        mDoctor.name = "Dr. Hausarzt";
        mDoctor.owner_id = mSession.getUser().id;
        dao(DoctorModel.class).create(mDoctor);
        mPatient = new PatientModel();
        mPatient.id = SequenceModel.requestNextValue(sequence, PatientModel.class);
        mPatient.firstname = "Erika";
        mPatient.lastname = "Mustermann";
        // The patient and the address take the doctor's owner id, which is the logged-in user.
        mPatient.owner_id = mDoctor.owner_id;
        dao(PatientModel.class).create(mPatient);
        PatientLocationModel home = new PatientLocationModel();
        home.id = SequenceModel.requestNextValue(sequence, PatientLocationModel.class);
        home.owner_id = mDoctor.owner_id;
        home.patient = mPatient;
        // PHYSICAL marks the home address, as opposed to a DELIVERY address.
        home.type = PatientLocationModel.LocationType.PHYSICAL;
        home.street = "Rosenweg 5";
        dao(PatientLocationModel.class).create(home);
        // Syncing here sends the doctor, patient and address before any order is made.
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync to end", sync::isFinishing);
        Intent intent = PatientActivity_.intent(list).get().putExtra("patientModelId", mPatient.id);
        // setup drives the screen through its lifecycle up to resumed; the controller is returned
        // so tests can pause and resume it later.
        return Robolectric.buildActivity(PatientActivity_.class, intent).setup();
    }

    private OrderActivity_ newOrder(PatientActivity_ patient) {
        shadowOf(patient).clickMenuItem(R.id.menu_item_create_order_document);
        return startNext(OrderActivity_.class);
    }

    /** The plus on the last row, a product found by search, an amount, back to the order. */
    private void addProduct(OrderActivity_ order, String search, String amount) {
        RecyclerView items = order.findViewById(R.id.m_recycler_view);
        waitFor("the item list", () -> items.getChildCount() > 0);
        // The last row's button carries the delete-button id but adds an item there, opening the
        // item editor.
        items.getChildAt(items.getChildCount() - 1).findViewById(R.id.m_order_unit_delete_button).performClick();
        pickProduct(order, search, amount);
    }

    /** In the item editor the order opened: a product found by search, an amount, back to the order. */
    private void pickProduct(OrderActivity_ order, String search, String amount) {
        Intent started = shadowOf(order).peekNextStartedActivity();
        OrderItemActivity_ editor = productList();
        RecyclerView products = search(editor, search);
        waitFor("the search result", () -> products.getChildCount() == 1);
        products.getChildAt(0).performClick();
        // Picking a product switches the editor from its list to the item form that has the amount
        // field.
        waitFor("the item editor", () -> editor.findViewById(R.id.m_amount_edit_text) != null);
        ((EditText) editor.findViewById(R.id.m_amount_edit_text)).setText(amount);
        editor.onBackPressed();
        // Robolectric does not deliver an activity's result by itself, so receiveResult hands the
        // editor's result to the order.
        shadowOf(order).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor("the new item", () -> true);
    }

    /** Starts the item editor the order opened and shows its product list. */
    private static OrderItemActivity_ productList() {
        OrderItemActivity_ editor = startNext(OrderItemActivity_.class);
        // The product field opens the product list inside the same editor.
        editor.findViewById(R.id.adl_order_item_product_edit_text).performClick();
        waitFor("the product list", () -> editor.findViewById(R.id.m_recycler_view) != null);
        return editor;
    }

    /** Types the search into the product list of the item editor and returns the list. */
    private static RecyclerView search(OrderItemActivity_ editor, String search) {
        Toolbar toolbar = editor.findViewById(R.id.m_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.m_product_list_search).getActionView()).setQuery(search, false);
        return editor.findViewById(R.id.m_recycler_view);
    }

    /** Presses the positive button of the dialog on top. */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Unlike PatientTest's confirm, this one also calls waitFor after the click.
        waitFor("the dialog to close", () -> true);
    }
}
