/*
 * Robolectric tests of the wound documentation flow, from the patient's screen through the editor
 * to the stored rows, the sync and the finished PDF. Every test starts with openPatient, which
 * logs in, opens the patient list, runs a sync, stores a patient (and optionally a doctor)
 * directly in the database and opens that patient's screen. It also sets mSession, mPatient and
 * mPatientScreen, which the other helpers use. newWoundDocument opens the editor, and takePhoto,
 * addCleaningProduct and signAndFinish answer the dialogs and result-returning screens the editor
 * starts, feeding results back through receiveResult. Assertions read the database through dao and
 * stored.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.activity.OrderActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.ProductFreeTextActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlImageFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlWoundDocumentFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentProductMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.model.SequenceModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WoundDocumentTest extends AppTestCase {

    /**
     * Set by openPatient: mSession supplies the DAOs, and mPatient is the stored patient whose id
     * the patient screen receives.
     */
    Session_ mSession;
    PatientListActivity_ mList;
    PatientModel mPatient;
    /**
     * Kept so tests can pause and resume the patient's screen, or rebuild it from its intent to
     * get a fresh document list.
     */
    ActivityController<PatientActivity_> mPatientScreen;

    /** The app's singletons outlive a test in the same sandbox (old app, server port, database): made anew. */
    private <T> Dao<T, Long> dao(Class<T> type) {
        // Depends on mSession, so it only works after openPatient has run.
        return mSession.getDao(type, RuntimeEnvironment.getApplication());
    }

    /** Stores the model under the app's next id for its type, owned by the user. */
    private <T extends AbstractApiModelWithOwner<?>> T store(T model) throws Exception {
        // Owner and id are set before create, so the row is inserted with both already filled in.
        model.owner_id = mSession.getUser().id;
        model.id = SequenceModel.requestNextValue(dao(SequenceModel.class), model.getClass());
        // The cast is unchecked: getClass yields the model's runtime class, and that class's DAO
        // performs the insert.
        dao((Class<T>) model.getClass()).create(model);
        return model;
    }

    /** Logs in, syncs, stores a patient (with a doctor if asked) and opens the patient's screen. */
    private void openPatient(boolean dps, boolean photoDps, boolean doctor) throws Exception {
        login("pflege", "geheim");
        mList = startNext(PatientListActivity_.class);
        mSession = Session_.getInstance_(mList);
        // The sync runs before anything is stored, so products and other synced data already exist
        // locally; documentOfExistingWoundTakesOverTheNewestFinishedOne reads a product from them.
        sync();
        mPatient = new PatientModel();
        if (doctor) {
            // The doctor is stored before the patient, so the patient's reference to it has an id
            // to save.
            mPatient.doctor = new DoctorModel();
            mPatient.doctor.name = "Dr. Hausarzt";
            store(mPatient.doctor);
        }
        mPatient.firstname = "Erika";
        mPatient.lastname = "Muster";
        // The tests toggle these two consent flags: without dps the document menu refuses, and
        // without photoDps the image tap refuses.
        mPatient.dps = dps;
        mPatient.photoDps = photoDps;
        store(mPatient);
        // Opened directly with the patient's id instead of through the list; setup drives the
        // screen up to resumed.
        mPatientScreen = Robolectric.buildActivity(PatientActivity_.class, new Intent()
                .putExtra(PatientActivity_.INTENT_EXTRA_PATIENT_MODEL_ID, mPatient.id)).setup();
    }

    /** Creates a wound document from the patient's screen, for the first listed wound if asked. */
    private WoundDocumentEditActivity_ newWoundDocument(boolean existingWound) {
        shadowOf(mPatientScreen.get()).clickMenuItem(R.id.menu_item_create_wound_document);
        // For an existing wound, the menu first shows a dialog of the patient's wounds, and its
        // first row is clicked; otherwise the editor is expected to start at once.
        if (existingWound) {
            dialog().getRecyclerView().getChildAt(0).performClick();
        }
        WoundDocumentEditActivity_ editor = startNext(WoundDocumentEditActivity_.class);
        // Later lookups use view ids from all pages, so the test waits until the finish button has
        // been built.
        waitFor("the six pages", () -> editor.findViewById(R.id.m_wound_finish_button) != null);
        return editor;
    }

    private static void idle() {
        // Runs the main looper's queued tasks, so posted clicks, dialogs and toasts have taken
        // effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog dialog() {
        // Idles first, so a dialog shown by a posted task is already the latest one.
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Idling after the click lets the dialog's callback finish before the caller reads any
        // state.
        idle();
    }

    private static void assertToast(int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void sync() {
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync to end", sync::isFinishing);
    }

    private WoundDocumentModel stored() throws Exception {
        List<WoundDocumentModel> documents = dao(WoundDocumentModel.class).queryForAll();
        // Fails unless exactly one wound document is stored; callers rely on that single row.
        assertEquals(1, documents.size());
        return documents.get(0);
    }

    /** Picks a gallery picture in the image dialog and crops it, answering both screens as they would. */
    private static void takePhoto(WoundDocumentEditActivity_ editor) throws Exception {
        // Both permissions are granted before the tap, so no permission request interrupts the
        // picture flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.m_image_view).performClick();
        // Row 1 of the image dialog is taken as the gallery entry; the intent it starts for a
        // result is read next.
        dialog().getRecyclerView().getChildAt(1).performClick();
        IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        File picture = new File(editor.getCacheDir(), "picture.jpg");
        // A blank 1200 by 900 JPEG is written to the cache and returned as the gallery result's
        // data URI.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        // The test writes the crop output itself, at filesDir/image/ plus the URI's last path
        // segment, using the unchanged 1200-pixel-wide bytes, and then returns that URI as the
        // crop result.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(editor.getFilesDir(), "image/" + output.getLastPathSegment()).toPath(), Files.readAllBytes(picture.toPath()));
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    @Test
    public void newWoundDocumentIsEditedSavedAndSynced() throws Exception {
        // Both consent flags and a doctor are set, so neither creating the document nor leaving
        // the editor is refused.
        openPatient(true, true, true);
        WoundDocumentEditActivity_ editor = newWoundDocument(false);
        ((CompoundButton) editor.findViewById(R.id.m_healing_factor_cvi_check_box)).setChecked(true);
        ((TextView) editor.findViewById(R.id.m_wound_document_wound_length_edit_text)).setText("2.5");
        ((CompoundButton) editor.findViewById(R.id.m_edge_barky_check_box)).setChecked(true);
        ((Spinner) editor.findViewById(R.id.m_wound_pain_quality_spinner)).setSelection(1);
        RecyclerView therapy = editor.findViewById(R.id.m_recycler_view);
        // Scrolling to the last therapy row and idling lays out the bottom rows, so the rate and
        // communication views looked up next exist.
        therapy.scrollToPosition(therapy.getAdapter().getItemCount() - 1);
        idle();
        ((CompoundButton) editor.findViewById(R.id.m_wound_document_rate_daily_radio_button)).setChecked(true);
        ((CompoundButton) editor.findViewById(R.id.m_communication_fax_misc_check_box)).setChecked(true);
        // The wound title is entered in the dialog this menu item opens, and confirm applies it.
        shadowOf(editor).clickMenuItem(R.id.menu_edit_wound_title);
        ((TextView) dialog().findViewById(R.id.m_wound_name)).setText("Steiß links");
        confirm();
        // Back saves the document, which stored() then finds; the following sync gives the
        // document and its wound a remoteId.
        editor.onBackPressed();
        sync();

        WoundDocumentModel document = stored();
        assertTrue(document.woundHealingFactorCVI && document.edgeBarky && document.rateChangeDaily && document.sendFaxMiscIsChecked);
        assertEquals(2.5, document.woundLength, 0);
        assertEquals(WoundDocumentModel.PainQuality.values()[1], document.painQuality);
        // The wound is a foreign field, so refresh loads its other columns from the database
        // before customName is read.
        dao(WoundModel.class).refresh(document.wound);
        assertEquals("Steiß links", document.wound.customName);
        assertTrue(document.remoteId != null && document.wound.remoteId != null);
    }

    @Test
    public void documentNeedsDpsAndCannotBeLeftWithoutDoctor() throws Exception {
        openPatient(false, false, false);
        // Without dps the menu only shows a toast, and the absence of any started activity proves
        // the editor did not open.
        shadowOf(mPatientScreen.get()).clickMenuItem(R.id.menu_item_create_wound_document);
        assertToast(R.string.adl_error_no_dps);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        mPatient.dps = true;
        dao(PatientModel.class).update(mPatient);
        // The screen is cycled after the database update, and the second attempt relies on it to
        // see dps set.
        mPatientScreen.pause().resume();
        WoundDocumentEditActivity_ editor = newWoundDocument(false);
        // This patient has no doctor, so back is refused with a toast and the editor stays open.
        editor.onBackPressed();
        assertToast(R.string.adl_wound_document_doctor_required_toast);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void woundPhotoIsCroppedAndStoredWithConsent() throws Exception {
        openPatient(true, false, true);
        WoundDocumentEditActivity_ editor = newWoundDocument(false);
        // Without photoDps the tap only toasts; after the flag is set in the database, takePhoto
        // runs the full pick-and-crop path.
        editor.findViewById(R.id.m_image_view).performClick();
        assertToast(R.string.adl_error_no_photo_dps);

        mPatient.photoDps = true;
        dao(PatientModel.class).update(mPatient);
        takePhoto(editor);
        editor.onBackPressed();

        AdlImageFileModel image = dao(AdlImageFileModel.class).queryForId(stored().image.id);
        // The image lies in filesDir/image, where takePhoto wrote the crop output, and is 640
        // pixels wide although the written picture was 1200, so it was scaled after cropping.
        assertEquals(new File(editor.getFilesDir(), "image"), new File(image.path).getParentFile());
        assertEquals(640, ImageIO.read(new File(image.path)).getWidth());
    }

    /** Adds to the cleaning group: opens the product screen and returns the result it gives when left. */
    private static void addCleaningProduct(WoundDocumentEditActivity_ editor, String freeText, String... searches) {
        RecyclerView therapy = editor.findViewById(R.id.m_recycler_view);
        // Walks the therapy list's children until the first ImageButton, which is taken as the
        // cleaning group's add button; the walk relies on such a button being laid out.
        int i = 0;
        while (!(therapy.getChildAt(i) instanceof ImageButton)) {
            i++;
        }
        therapy.getChildAt(i).performClick();
        // The editor's request is captured, and the picker is built from its intent by hand, so
        // the picker's result can be handed back at the end.
        IntentForResult add = shadowOf(editor).getNextStartedActivityForResult();
        ProductFreeTextActivity_ picker = Robolectric.buildActivity(ProductFreeTextActivity_.class, add.intent).setup().get();
        // Tapping the product field opens the product list inside the picker.
        picker.findViewById(R.id.m_product_layout).performClick();
        idle();
        RecyclerView list = picker.findViewById(R.id.m_recycler_view);
        // The wait ends either when products have loaded or when the empty view shows, so an empty
        // list does not stall it.
        waitFor("the products", () -> list.getAdapter().getItemCount() > 0 || picker.findViewById(R.id.m_empty_view).getVisibility() == View.VISIBLE);
        for (String search : searches) {
            // Each search must change the item count, or its wait never ends; the count is taken
            // before the query is set.
            int count = list.getAdapter().getItemCount();
            ((SearchView) ((Toolbar) picker.findViewById(R.id.m_toolbar)).getMenu().findItem(R.id.m_product_list_search).getActionView()).setQuery(search, false);
            waitFor("the search", () -> list.getAdapter().getItemCount() != count);
        }
        // Without free text, the searches must leave exactly one product, which is clicked; with
        // free text the list must be empty, back closes it, and the free-text fields on the picker
        // form are filled.
        if (freeText == null) {
            assertEquals(1, list.getAdapter().getItemCount());
            list.getChildAt(0).performClick();
        } else {
            assertEquals(0, list.getAdapter().getItemCount());
            picker.onBackPressed();
            idle();
            ((CompoundButton) picker.findViewById(R.id.m_is_free_text_check_box)).setChecked(true);
            ((TextView) picker.findViewById(R.id.m_free_text_edit_text)).setText(freeText);
        }
        // The final back ends the picker with a result, which is delivered to the editor as the
        // answer to the captured request.
        picker.onBackPressed();
        shadowOf(editor).receiveResult(add.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void productsAndFreeTextsArePickedPerTherapyGroup() throws Exception {
        openPatient(true, true, true);
        WoundDocumentEditActivity_ editor = newWoundDocument(false);
        // The two searches narrow the list to one product, which is picked.
        addCleaningProduct(editor, null, "Schaum", "spül");
        // the picked product is no longer offered in its group
        addCleaningProduct(editor, "Kochsalzlösung");
        editor.onBackPressed();

        WoundDocumentModel document = stored();
        // The free text is stored on the document itself, while the picked product is stored as a
        // mapping row pointing back at the document through its cleaning-group field.
        assertEquals("[Kochsalzlösung]", document.therapyCleaningProductFreeTexts.toString());
        WoundDocumentProductMapping mapping = dao(WoundDocumentProductMapping.class).queryForAll().get(0);
        assertEquals(document.id, mapping.therapyCleaningWoundDocument.id);
        assertEquals("Wundspüllösung", dao(ProductModel.class).queryForId(mapping.product.id).name);
    }

    /** Signs in the signature dialog, finishes the document and runs the sync that finishing starts. */
    private static void signAndFinish(WoundDocumentEditActivity_ editor) {
        // Tapping the signature view first requests the overlay permission; the test allows
        // overlays in settings and answers the request with RESULT_OK so the signature dialog
        // opens.
        editor.findViewById(R.id.m_user_signature_view).performClick();
        IntentForResult overlay = shadowOf(editor).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(editor).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        View pad = dialog().findViewById(R.id.m_signature_view);
        // A down event at (10,10) and an up event at (200,90) 20 ms later put a stroke on the pad
        // before confirm.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 90, 0));
        confirm();
        // Finish is clicked and its confirmation accepted; from there the editor produces the PDF
        // and starts the sync screen for a result.
        editor.findViewById(R.id.m_wound_finish_button).performClick();
        confirm();
        // Polls until the next result request carries the sync request code, which means the PDF
        // step has passed.
        waitFor("the PDF", () -> shadowOf(editor).peekNextStartedActivityForResult().requestCode == WoundDocumentEditActivity_.WOUND_DOCUMENT_SYNC_REQUEST_CODE);
        IntentForResult syncing = shadowOf(editor).getNextStartedActivityForResult();
        // The sync screen is run to its end, then RESULT_OK is returned to the editor for the
        // captured sync request.
        sync();
        shadowOf(editor).receiveResult(syncing.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void signedDocumentIsFinishedAsPdfAndSynced() throws Exception {
        openPatient(true, true, true);
        WoundDocumentEditActivity_ editor = newWoundDocument(false);
        takePhoto(editor);
        // Finishing before signing is refused with a toast, and only after that does signAndFinish
        // complete the document.
        editor.findViewById(R.id.m_wound_finish_button).performClick();
        confirm();
        assertToast(R.string.adl_can_not_finish_an_unsigned_document);

        signAndFinish(editor);
        // After the synced finish, the editor asks whether to create an order, and confirming
        // starts the order screen.
        assertEquals("Bestellung erstellen?", dialog().getTitleView().getText().toString());
        confirm();
        assertEquals(OrderActivity_.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        WoundDocumentModel document = stored();
        assertTrue(document.finished && document.remoteId != null);
        String pdf = dao(AdlWoundDocumentFileModel.class).queryForAll().get(0).path;
        // The test server's received files are read from its store by reflection; the PDF and the
        // photo must each match one of them byte for byte.
        Map<Long, byte[]> received = ReflectionHelpers.getField(ReflectionHelpers.getField(mServer, "store"), "files");
        for (String path : new String[] {pdf, dao(AdlImageFileModel.class).queryForId(document.image.id).path}) {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            assertTrue(path, received.values().stream().anyMatch(file -> Arrays.equals(file, bytes)));
        }
        // The PDF text must contain the patient's full name, the doctor, and Dekubitus, a wound
        // type this test never selects.
        try (PDDocument file = PDDocument.load(new File(pdf))) {
            String text = new PDFTextStripper().getText(file);
            assertTrue(text, text.contains("Erika Muster") && text.contains("Dr. Hausarzt") && text.contains("Dekubitus"));
        }
    }

    /** A finished document of the wound, as a sync would bring it. */
    private WoundDocumentModel finishedDocument(WoundModel wound, long finishedDate, double length) throws Exception {
        WoundDocumentModel document = new WoundDocumentModel();
        document.patient = mPatient;
        document.doctor = mPatient.doctor;
        document.wound = wound;
        document.woundType = WoundDocumentModel.WoundType.Dekubitus;
        document.woundLocation = WoundDocumentModel.WoundLocation.Sacrum;
        document.woundLength = length;
        document.finished = true;
        // finishedDate decides which finished document is newest: the test below passes 1000 and
        // 2000 and expects the one from 2000 to be taken over.
        document.finishedDate = finishedDate;
        return store(document);
    }

    @Test
    public void documentOfExistingWoundTakesOverTheNewestFinishedOne() throws Exception {
        openPatient(true, true, true);
        WoundModel wound = new WoundModel();
        wound.patient = mPatient;
        wound.name = "Dekubitus - Steiß";
        store(wound);
        // There are two finished documents, length 2.0 at 1000 and length 3.5 at 2000, and only
        // the later one gets a product mapping.
        finishedDocument(wound, 1000, 2.0);
        WoundDocumentProductMapping product = new WoundDocumentProductMapping();
        product.product = dao(ProductModel.class).queryForAll().get(0);
        product.therapyCleaningWoundDocument = finishedDocument(wound, 2000, 3.5);
        dao(WoundDocumentProductMapping.class).create(product);

        WoundDocumentEditActivity_ editor = newWoundDocument(true);
        // Seeing 3.5 rather than 2.0 shows that the document finished at 2000 was taken over.
        assertEquals("3.5", ((TextView) editor.findViewById(R.id.m_wound_document_wound_length_edit_text)).getText().toString());
        editor.onBackPressed();

        WoundDocumentModel document = dao(WoundDocumentModel.class).queryForEq("finished", false).get(0);
        assertEquals(wound.id, document.wound.id);
        // The new document is the only unfinished one, and it has no finish time of its own.
        assertNull(document.finishedDate);
        // Three documents means the two finished ones plus the new one; two mappings means the
        // product was copied onto the new document.
        assertEquals(3, dao(WoundDocumentModel.class).countOf());
        assertEquals(2, dao(WoundDocumentProductMapping.class).countOf());
    }

    private void deleteFirstListedDocument(int listed) {
        RecyclerView documents = mPatientScreen.get().findViewById(R.id.m_recycler_view);
        // Waits until both the adapter and the laid-out rows reach the expected count, so child 0
        // exists and belongs to the current list.
        waitFor("the documents", () -> documents.getAdapter().getItemCount() == listed && documents.getChildCount() == listed);
        documents.getChildAt(0).findViewById(R.id.m_document_delete_button).performClick();
        confirm();
    }

    @Test
    public void unfinishedDocumentsAreDeletedFromThePatientsList() throws Exception {
        openPatient(true, true, true);
        // The first document is saved and synced; the second, on the same wound chosen in the
        // dialog, is left unsynced.
        newWoundDocument(false).onBackPressed();
        sync();
        WoundDocumentModel synced = stored();
        newWoundDocument(true).onBackPressed(); // left unsynced
        // Rebuilt from the same intent, so the new screen lists both documents.
        mPatientScreen = Robolectric.buildActivity(PatientActivity_.class, mPatientScreen.getIntent()).setup();

        // With two rows listed, the first deletion removes a row from the table outright, leaving
        // one document while the shared wound stays undeleted.
        deleteFirstListedDocument(2);
        assertEquals(1, dao(WoundDocumentModel.class).countOf());
        dao(WoundModel.class).refresh(synced.wound);
        assertFalse(synced.wound.deleted);

        // The synced document is only flagged deleted, and with its last document gone the wound
        // is flagged as well; a sync then runs with both flags set.
        deleteFirstListedDocument(1);
        dao(WoundDocumentModel.class).refresh(synced);
        dao(WoundModel.class).refresh(synced.wound);
        assertTrue(synced.deleted && synced.wound.deleted);
        sync();
    }

    @Test
    public void finishedDocumentOfAnotherWoundTypeIsSynced() throws Exception {
        openPatient(true, true, true);
        WoundDocumentEditActivity_ editor = newWoundDocument(false);
        ((Spinner) editor.findViewById(R.id.m_wound_type_spinner)).setSelection(WoundDocumentModel.WoundType.UlcusCrurisA.ordinal());
        signAndFinish(editor);
        WoundDocumentModel document = stored();
        assertTrue(document.finished && document.remoteId != null);
        assertEquals(WoundDocumentModel.WoundType.UlcusCrurisA, document.woundType);

        // A later sync from the list's menu must still run to its end with this finished document
        // stored.
        shadowOf(mList).clickMenuItem(R.id.sync);
        sync();
    }

    @Test
    public void newDocumentOfFinishedWoundIsDeletedWithoutItsPdf() throws Exception {
        openPatient(true, true, true);
        // The first document is signed and finished with its PDF; the second is opened on the same
        // wound and left unfinished.
        signAndFinish(newWoundDocument(false));
        newWoundDocument(true).onBackPressed();
        mPatientScreen = Robolectric.buildActivity(PatientActivity_.class, mPatientScreen.getIntent()).setup();

        // With two rows listed, deleting the first takes the unfinished one: the finished document
        // stays, along with its single PDF row and file.
        deleteFirstListedDocument(2);
        assertTrue(stored().finished);
        List<AdlWoundDocumentFileModel> pdfs = dao(AdlWoundDocumentFileModel.class).queryForAll();
        assertEquals(1, pdfs.size());
        assertTrue(new File(pdfs.get(0).path).exists());
    }

    @Test
    public void documentOfAPatientDeletedMeanwhileIsCancelled() throws Exception {
        openPatient(true, true, true);
        mPatient.deleted = true;
        dao(PatientModel.class).update(mPatient);
        // With the patient flagged deleted, the menu still starts the editor, which must then
        // cancel itself.
        shadowOf(mPatientScreen.get()).clickMenuItem(R.id.menu_item_create_wound_document);
        // created only: a device neither starts nor shows an activity that finishes in onCreate
        WoundDocumentEditActivity_ editor = Robolectric.buildActivity(WoundDocumentEditActivity_.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();
        // Lets any task posted during create run before finishing and the result code are checked.
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
