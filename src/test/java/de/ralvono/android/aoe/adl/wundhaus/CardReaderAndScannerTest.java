/*
 * Robolectric tests that drive the health-card reader and the barcode scanner through the app's
 * real screens. A USB smart-card device is registered before each test. The user then logs in, and
 * the first sync ends on the patient list. After that, a card insertion or a synthetic camera
 * frame makes the app open dialogs, toasts or new screens, which the tests check. Card files are
 * built as zero header bytes followed by gzip-compressed XML, and scanner input is an EAN-13 drawn
 * into an NV21 preview frame. Results travel between activities by hand with receiveResult, and
 * asynchronous work is awaited with waitFor from AppTestCase.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brametro.android.id100.library.ccid.UsbReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import de.ralvono.android.aoe.adl.wundhaus.activity.OrderItemActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.ProductFreeTextActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.ScanProductActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.adl.wundhaus.utils.UsbReceiver;
import de.ralvono.android.aoe.adl.wundhaus.view.AoeZBarScannerView;
import de.ralvono.android.aoe.model.SequenceModel;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * AppTestCase supplies login, startNext, waitFor and the test server, and every test here begins
 * with the reader that attachReader registers.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderAndScannerTest extends AppTestCase {

    /**
     * Barcodes of two products the first sync brings; the tests use RINSE as a cleaning product
     * and FOAM as one outside the cleaning group.
     */
    private static final String RINSE = "4001234000015";
    private static final String FOAM = "4001234000039";

    /**
     * Person block placed in the card's personal data file; its names, birthday and address are
     * the values storePatient writes, so a stored patient can match the card on them.
     */
    private static final String PERSON = "<Person><Geburtsdatum>19450312</Geburtsdatum><Vorname>Erika</Vorname>"
            + "<Nachname>Muster</Nachname><StrassenAdresse><Postleitzahl>10115</Postleitzahl><Ort>Berlin</Ort>"
            + "<Strasse>Hauptstr.</Strasse><Hausnummer>5</Hausnummer></StrassenAdresse></Person>";

    @Before
    public void attachReader() {
        UsbReader.reset();
        // UsbDevice has no public constructor, so the hidden one is called by reflection; the
        // parameter list must match that constructor exactly or the call fails, and the CSCID
        // class code marks the device as a smart-card reader.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.fromComponentLists(
                new Class<?>[]{String.class, int.class, int.class, int.class, int.class, int.class, String.class,
                        String.class, String.class, UsbConfiguration[].class, IUsbSerialReader.class, boolean.class,
                        boolean.class, boolean.class, boolean.class, boolean.class},
                new Object[]{"/dev/bus/usb/001/002", 1, 2, UsbConstants.USB_CLASS_CSCID, 0, 0, "m", "p", "1.0",
                        new UsbConfiguration[0], IUsbSerialReader.Stub.asInterface(new Binder()), false, false, false,
                        false, false}));
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true flag grants permission together with the device, so the app can open the reader
        // without asking; readerPermittedOnOpenListReportsUnsupportedCard takes this permission
        // away first.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
    }

    /** Logs in and lets the first sync end on the patient list. */
    private PatientListActivity_ openPatientList() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        // The sync screen is started on top of the list, so the list is taken first, and tests
        // must wait for the sync to end or the synced data, such as products, may not be there
        // yet.
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync to end", sync::isFinishing);
        return list;
    }

    /** Inserts the health card of the person with this insurance number. */
    private static void insertCard(String insurantId) throws Exception {
        // Hands the reader two files, the personal data with a 2-byte header and the general
        // insurance data with an 8-byte header and an empty insured element.
        UsbReader.insertCard(file(2, "<UC_PersoenlicheVersichertendatenXML><Versicherter><Versicherten_ID>" + insurantId
                        + "</Versicherten_ID>" + PERSON + "</Versicherter></UC_PersoenlicheVersichertendatenXML>"),
                file(8, "<UC_AllgemeineVersicherungsdatenXML><Versicherter/></UC_AllgemeineVersicherungsdatenXML>"));
    }

    /** Waits for the dialog and answers yes. */
    private static void confirm(String dialog) {
        // Any dialog ends the wait; the argument only names what is awaited in the failure
        // message.
        waitFor(dialog, () -> ShadowDialog.getLatestDialog() != null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** A card file: header bytes, then the gzip'd XML. */
    private static byte[] file(int header, String xml) throws Exception {
        // For header 2 the result is two zero bytes followed by the gzip stream, so a reader must
        // skip exactly that many bytes before inflating.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[header]);
        // try-with-resources closes the gzip stream before toByteArray, which writes the gzip
        // trailer; without it the data would be cut short.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(xml.getBytes("ISO-8859-15"));
        }
        return out.toByteArray();
    }

    /** Stores the card's person with this insurance number and her home address. */
    private static PatientModel storePatient(Context context, String insurantId) throws Exception {
        Session session = Session_.getInstance_(context);
        PatientModel patient = new PatientModel();
        // Ids come from the app's sequence table, not from the DAO, so rows made here and rows
        // made by the app do not share an id.
        patient.id = SequenceModel.requestNextValue(session.getDao(SequenceModel.class, context), PatientModel.class);
        patient.owner_id = session.getUser().id;
        patient.firstname = "Erika";
        patient.lastname = "Muster";
        patient.providerNumber = insurantId;
        // Parsed in the default time zone into epoch milliseconds, the form the birthday field
        // holds.
        patient.birthday = new SimpleDateFormat("yyyyMMdd").parse("19450312").getTime();
        session.getDao(PatientModel.class, context).create(patient);
        PatientLocationModel home = new PatientLocationModel();
        home.id = SequenceModel.requestNextValue(session.getDao(SequenceModel.class, context), PatientLocationModel.class);
        home.owner_id = patient.owner_id;
        home.patient = patient;
        home.type = PatientLocationModel.LocationType.PHYSICAL;
        // Street and house number, separate on the card, are joined here into one field, the same
        // form the new-patient editor shows in unknownPatientsCardOpensFilledEditor.
        home.street = "Hauptstr. 5";
        home.zipcode = "10115";
        home.city = "Berlin";
        session.getDao(PatientLocationModel.class, context).create(home);
        return patient;
    }

    /** Shows the scanner a 640x480 NV21 frame with this EAN-13 and returns the dialog it opens. */
    private static MaterialDialog scan(Activity scanner, String ean) throws Exception {
        // A 600 by 200 bit matrix of the code; true bits are bars.
        BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 600, 200);
        // 640*480 luma bytes followed by half as many chroma bytes: 307200 plus 153600 is 460800.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // The code sits at column offset 20 and row offset 140, so it covers columns 20 to 619
            // and rows 140 to 339; for example, i = 640*140+20 gives x = 0, y = 0.
            int x = i % 640 - 20, y = i / 640 - 140;
            // Luma is 0 on bars and 255 elsewhere, and all chroma bytes are 128, which is neutral,
            // so the frame is a plain grayscale image.
            nv21[i] = (byte) (i >= 640 * 480 ? 128 : y >= 0 && y < 200 && x >= 0 && x < 600 && code.get(x, y) ? 0 : 255);
        }
        // Clearing the dialogs first means a scan that opens none returns null, which the tests
        // assert for refused products.
        ShadowDialog.reset();
        camera(scanner).invokePreviewCallback(nv21);
        // The scanner's reaction is posted to the main looper, so it only shows once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static ShadowCamera camera(Activity scanner) {
        return shadowOf(((AoeZBarScannerView) scanner.findViewById(R.id.m_scanner_view)).getCamera());
    }

    /** Hands the scanner's result to the screen that started it. */
    private static void returnTo(Activity caller, Activity scanner) {
        // Robolectric does not deliver activity results by itself; the scanner's result code and
        // intent are passed to the caller, and the looper is idled so the caller's handling runs.
        shadowOf(caller).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unknownPatientsCardOpensFilledEditor() throws Exception {
        openPatientList();
        insertCard("A123456789");
        // A card whose insurance number is not stored leads to the new-patient dialog; saying yes
        // opens the editor, filled from the card.
        confirm("the new patient dialog");
        PatientEditActivity_ edit = startNext(PatientEditActivity_.class);
        assertEquals("Erika", ((EditText) edit.findViewById(R.id.m_patient_edit_firstname_edit_text)).getText().toString());
        assertEquals("Hauptstr. 5", ((EditText) edit.findViewById(R.id.m_patient_edit_street_edit_text)).getText().toString());
    }

    @Test
    public void knownPatientsCardOnPatientScreenOpensPatient() throws Exception {
        // The list activity serves as the Context for storing, after the first sync has ended.
        PatientModel patient = storePatient(openPatientList(), "A123456789");
        Intent intent = PatientActivity_.intent(RuntimeEnvironment.getApplication()).extra("patientModelId", patient.id).get();
        PatientActivity_ screen = Robolectric.buildActivity(PatientActivity_.class, intent).setup().get();
        insertCard("A123456789");
        // Inserting a known card while a patient screen is open finishes that screen, and a new
        // patient screen is started.
        waitFor("the patient to open", screen::isFinishing);
        // getLongExtra returns a long, and the cast boxes it so assertEquals compares two Longs.
        assertEquals(patient.id, (Long) startNext(PatientActivity_.class).getIntent().getLongExtra("patientModelId", -1));
    }

    @Test
    public void cardWithNewInsuranceNumberUpdatesPatientFoundByNameBirthdayAndAddress() throws Exception {
        PatientListActivity_ list = openPatientList();
        // Stored under a different insurance number, so the card can only match this patient by
        // name, birthday and address.
        PatientModel patient = storePatient(list, "X000000001");
        insertCard("A123456789");
        confirm("the update dialog");
        assertEquals(patient.id, (Long) startNext(PatientActivity_.class).getIntent().getLongExtra("patientModelId", -1));
        // Read back from the database to show that confirming the update replaced the stored
        // insurance number with the card's number.
        assertEquals("A123456789", Session_.getInstance_(list).getDao(PatientModel.class, list).queryForId(patient.id).providerNumber);
    }

    @Test
    public void readerPermittedOnOpenListReportsUnsupportedCard() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice device = usb.getDeviceList().values().iterator().next();
        // Without permission when the list opens, the reader is unusable until the permission
        // broadcast below arrives.
        shadowOf(usb).revokePermission(device, RuntimeEnvironment.getApplication().getPackageName());
        PatientListActivity_ list = openPatientList();
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // Stands in for the system's broadcast after the user allows access to the device.
        list.sendBroadcast(new Intent(UsbReceiver.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // A card with no files at all must end in the unsupported-card toast.
        UsbReader.insertCard(null, null);
        waitFor("the message", () -> ShadowToast.getLatestToast() != null);
        assertEquals(list.getString(R.string.adl_patient_health_card_error_unsupported_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardWithEmptyFilesIsLeftUnread() throws Exception {
        openPatientList();
        // the card is read on this thread, so a read that would crash the app fails the test
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Zero-length files carry neither header nor gzip data; the test expects neither a dialog
        // nor a toast.
        UsbReader.insertCard(new byte[0], new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void therapyPageScansSeveralProductsIntoTheDocument() throws Exception {
        PatientListActivity_ list = openPatientList();
        PatientModel patient = storePatient(list, "A123456789");
        WoundDocumentEditActivity_ document = Robolectric.buildActivity(WoundDocumentEditActivity_.class,
                WoundDocumentEditActivity_.intent(list).extra("patientModelId", patient.id).get()).setup().get();
        // The document's data is loaded through posted work, so the looper is idled before the
        // pager moves to page 4.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) document.findViewById(R.id.m_view_pager)).setCurrentItem(4);
        document.findViewById(R.id.m_wound_document_product_cleaning_scan_image_button).performClick();
        ScanProductActivity_ scanner = startNext(ScanProductActivity_.class);

        // The first RINSE scan opens a confirmation dialog, and yes adds the product.
        scan(scanner, RINSE).getActionButton(DialogAction.POSITIVE).performClick();
        // Scanning the same product again opens no dialog and only shows the already-on-list
        // toast.
        assertNull(scan(scanner, RINSE));
        assertEquals(list.getString(R.string.adl_scan_product_found_allrady_on_list), ShadowToast.getTextOfLatestToast());
        scan(scanner, FOAM).getActionButton(DialogAction.POSITIVE).performClick();
        // On this screen the scanner stays open after each product; the save menu item ends it
        // with the collected list.
        shadowOf(scanner).clickMenuItem(R.id.m_save_scan_products);
        returnTo(document, scanner);
        WoundDocumentEditActivity.RetainedFragment data = (WoundDocumentEditActivity.RetainedFragment)
                document.getSupportFragmentManager().findFragmentByTag("data");
        // Two products: RINSE once despite two scans, plus FOAM.
        assertEquals(2, data.woundDocumentCleaningProducts.size());
    }

    @Test
    public void orderItemScanRefusesProductOfTheOrderAndTakesAnother() throws Exception {
        PatientListActivity_ list = openPatientList();
        // FOAM's id is looked up by barcode among the synced products and passed as already used,
        // so the scanner must refuse it.
        Long foam = Session_.getInstance_(list).getDao(ProductModel.class, list).queryForEq("barcode", FOAM).get(0).id;
        OrderItemActivity_ item = Robolectric.buildActivity(OrderItemActivity_.class, OrderItemActivity_.intent(list)
                .extra("usedProductIds", new ArrayList<>(Arrays.asList(foam))).get()).setup().get();
        item.findViewById(R.id.adl_order_item_product_edit_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(item).clickMenuItem(R.id.m_product_list_scan);
        ScanProductActivity_ scanner = startNext(ScanProductActivity_.class);

        assertNull(scan(scanner, FOAM));
        assertEquals(list.getString(R.string.adl_scan_product_found_allrady_on_list), ShadowToast.getTextOfLatestToast());
        scan(scanner, RINSE).getActionButton(DialogAction.POSITIVE).performClick();
        // Here confirming one product ends the scanner at once, unlike the document's cleaning
        // scan.
        assertTrue(scanner.isFinishing());
        returnTo(item, scanner);
        assertTrue(((TextView) item.findViewById(R.id.m_product_text)).getText().toString().startsWith("Wundspüllösung"));
    }

    @Test
    public void therapyGroupScanFindsOnlyProductsOfTheGroup() throws Exception {
        PatientListActivity_ list = openPatientList();
        // Restricts the picker, and the scanner it starts, to the cleaning group.
        ProductFreeTextActivity_ picker = Robolectric.buildActivity(ProductFreeTextActivity_.class, ProductFreeTextActivity_
                .intent(list).extra("productGroup", ProductModel.ProductGroup.Cleaning).get()).setup().get();
        picker.findViewById(R.id.m_product_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(picker).clickMenuItem(R.id.m_product_list_scan);
        ScanProductActivity_ scanner = startNext(ScanProductActivity_.class);

        // FOAM is outside the group: no dialog opens, and the preview keeps running.
        assertNull(scan(scanner, FOAM));
        assertTrue(camera(scanner).isPreviewing());
        // the found product's dialog left with back: scanning goes on
        scan(scanner, RINSE).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera(scanner).isPreviewing());
        // A new frame is needed because the back press dropped the previous dialog without
        // choosing.
        scan(scanner, RINSE).getActionButton(DialogAction.POSITIVE).performClick();
        returnTo(picker, scanner);
        assertTrue(((TextView) picker.findViewById(R.id.m_product_text)).getText().toString().startsWith("Wundspüllösung"));
    }
}
