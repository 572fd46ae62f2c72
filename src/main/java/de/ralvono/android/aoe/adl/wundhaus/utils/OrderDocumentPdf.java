/*
 * Produces and displays order-document PDFs. create loads the patient, district, order items,
 * products and units through DAOs from the injected Session. It writes text into a
 * PdfOrderDocumentTemplate data map under fixed keys, adds a logo file, the user's name and the
 * worker signature, and saves a PDF/A with two fonts. previewFile and finishedFile choose where
 * the output goes, and view copies a PDF into the cache and opens it in an external viewer.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderItemModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.util.FileUtil;
import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.order.PdfOrderDocumentTemplate;
import de.ralvono.aoe.pdf.adl.order.content.PdfOrderDocumentTableContent;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class OrderDocumentPdf {

    public static final String TAG = "OrderDocumentPdf";
    /**
     * Used for directories, assets, resources, DAOs and toasts; set once in the constructor.
     */
    Context mContext;

    @Bean
    Session mSession;

    public OrderDocumentPdf(Context context) {
        mContext = context;


    }

    /**
     * Uses a fixed name in the cache directory, so each preview overwrites the previous one.
     */
    public File previewFile() {
        File cacheDir = mContext.getCacheDir();
        File out = new File(cacheDir, "order-document-preview.pdf");
        return out;
    }

    public File finishedFile(OrderDocumentModel orderDocumentModel) {
        return finishedFile(orderDocumentModel.id);
    }

    /**
     * Builds one file per user and id in the app-private orderDocument directory; username u1 and
     * id 42 give u1_42, passed through FileUtil.cleanUpFilename, plus .pdf.
     */
    public File finishedFile(long id) {
        String user = mSession.getUsername();
        File orderDocumentDir = mContext.getDir("orderDocument", Context.MODE_PRIVATE);

        String id_string = user + "_" + id;

        String filename = FileUtil.cleanUpFilename(id_string) + ".pdf";
        File out = new File(orderDocumentDir, filename);
        return out;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay above the request,
     * so the decoded image is never smaller than requested. For a 4000x3000 image with 1000x1000
     * requested, the halves are 2000 and 1500, so 1 becomes 2; 750 is not above 1000, so 2 is
     * returned. Images within the request give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes a file path in two passes: the first, with inJustDecodeBounds, only fills outWidth
     * and outHeight, and the second decodes at the computed sample size. BitmapFactory returns
     * null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(
            String strPath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strPath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(strPath, options);
    }

    /**
     * SQLException is caught, logged to Crashlytics and logcat and reported by a toast;
     * IOException from the asset copy or the save goes to the caller.
     */
    public void create(File out, OrderDocumentModel document, List<PdfDrawPoint> workerSign) throws IOException {
        Dao<PatientModel, Long> patientDao = mSession.getDao(PatientModel.class, mContext);
        Dao<DistrictModel, Long> districtDao = mSession.getDao(DistrictModel.class, mContext);
        Dao<OrderItemModel, Long> orderItemDao = mSession.getDao(OrderItemModel.class, mContext);
        Dao<ProductModel, Long> productDao = mSession.getDao(ProductModel.class, mContext);
        Dao<UnitModel, Long> unitDao = mSession.getDao(UnitModel.class, mContext);

        try {
            PdfOrderDocumentTemplate template = new PdfOrderDocumentTemplate();

            //get and set patient
            if (document.patient != null) {
                PatientModel patient = document.patient;
                // refresh loads the patient's columns from the database, since the document's
                // reference may carry only the id.
                patientDao.refresh(patient);
                template.addPairToDataMap("data_patient_name", PdfCleanUp.cleanupForFont(patient.firstname + " " + patient.lastname));
            }

            //order-date
            if (document.finishedDate != null) {
                // Prints the finished date as two-digit day, two-digit month and four-digit year
                // separated by dots.
                SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy");
                template.addPairToDataMap("data_document_order_date", dt.format(document.finishedDate));
            }

            //send to - name
            if (document.receiverName != null) {
                template.addPairToDataMap("data_order_send_to_name", PdfCleanUp.cleanupForFont(document.receiverName));
            }

            //prescription status
            if (document.prescriptionStatus != null && !OrderDocumentModel.PrescriptionStatus.UNKNOWN.equals(document.prescriptionStatus)) {
                // A null or UNKNOWN status writes nothing; PRESENT uses the present label and any
                // other status the requested label.
                template.addPairToDataMap("data_prescription_status",document.prescriptionStatus.equals(OrderDocumentModel.PrescriptionStatus.PRESENT) ? mContext.getResources().getString(R.string.adl_prescription_status_present_label) : mContext.getResources().getString(R.string.adl_prescription_status_requested_label));
            }

            //send to - adress
            if (document.street != null) {
                template.addPairToDataMap("data_order_send_to_street", PdfCleanUp.cleanupForFont(document.street));
            }

            // Joins only the non-null parts with a space, so a missing zipcode leaves just the
            // city.
            if (document.zipcode != null || document.city != null) {
                List<String> s = new ArrayList();
                if (document.zipcode != null) {
                    s.add(document.zipcode);
                }
                if (document.city != null) {
                    s.add(document.city);
                }
                template.addPairToDataMap("data_order_send_to_city", PdfCleanUp.cleanupForFont(TextUtils.join(" ", s)));
            }

            //send to - name

            if (document.receiverName != null) {
                String sendtoname = document.receiverName;
                // For an institute destination the patient's district name is appended after " -
                // ", after refreshing the district to load its name.
                if (document.destination.equals(OrderDocumentModel.AddressType.INSTITUTE) && document.patient.district != null) {
                    districtDao.refresh(document.patient.district);
                    sendtoname += " - " + document.patient.district.name;
                }

                template.addPairToDataMap("data_order_send_to_name", PdfCleanUp.cleanupForFont(sendtoname));
            }

            //send to - address
            if (document.street != null) {
                template.addPairToDataMap("data_order_send_to_street", PdfCleanUp.cleanupForFont(document.street));
            }
            if (document.zipcode != null || document.city != null) {
                List<String> s = new ArrayList();
                if (document.zipcode != null) {
                    s.add(document.zipcode);
                }
                if (document.city != null) {
                    s.add(document.city);
                }
                template.addPairToDataMap("data_order_send_to_city", PdfCleanUp.cleanupForFont(TextUtils.join(" ", s)));
            }

            // Invoice fields are skipped when null or empty, while the delivery fields above skip
            // only null.
            if (!TextUtils.isEmpty(document.invoiceReceiverName)) {
                template.addPairToDataMap("data_invoice_order_send_to_name", PdfCleanUp.cleanupForFont(document.invoiceReceiverName));
            }

            if (!TextUtils.isEmpty(document.invoiceCity)) {
                // Built as country-city zip, with country and zip optional; DE, Berlin and 10115
                // give DE-Berlin 10115.
                StringBuffer city = new StringBuffer();

                if (!TextUtils.isEmpty(document.invoiceCountry)) {
                    city.append(document.invoiceCountry).append("-");
                }
                city.append(document.invoiceCity);

                if (!TextUtils.isEmpty(document.invoiceZipcode)) {
                    city.append(" ").append(document.invoiceZipcode);
                }

                template.addPairToDataMap("data_invoice_order_send_to_city", PdfCleanUp.cleanupForFont(city.toString()));
            }


            if (!TextUtils.isEmpty(document.invoiceStreet)) {
                template.addPairToDataMap("data_invoice_order_send_to_street", PdfCleanUp.cleanupForFont(document.invoiceStreet));
            }

            //wundhauslogo
            File out_log_file = new File(mContext.getDir("logo", Context.MODE_PRIVATE), "pdf_logo.jpg");
            // The asset logo is copied into the app-private logo directory on every call, because
            // the template takes a file path.
            FileUtil.copyInputStreamToPath(mContext.getAssets().open("pdf_logo.jpg"), out_log_file);
            template.addPairToDataMap("data_document_order_wundhaus_logo", out_log_file.getAbsolutePath());

            //get and set order - signatur
            template.addPairToDataMap("data_order_signatur", mSession.getUser().name);

            // The signature name comes from the session user and the drawn points from workerSign.
            template.setWorkerSign(workerSign);


            //get order items
            List<OrderItemModel> orderItems;

            // Loads only items of this document that are not flagged deleted and that belong to
            // the session user.
            orderItems = orderItemDao.queryBuilder().where().eq("document_id", document.id).and().eq("deleted", false).and().eq("owner_id", mSession.getUser().id).query();


            //Iterate over oderitem
            for (OrderItemModel orderItem : orderItems) {
                // Each item is refreshed before its product and unit references are read.
                orderItemDao.refresh(orderItem);

                // Free-text items put the text in the name column, leave manufacturer, size and
                // PZN empty, and use the unit OP.
                if (orderItem.isFreeText) {
                    template.addOrderItem(new PdfOrderDocumentTableContent.OrderItemData(PdfCleanUp.cleanupForFont(orderItem.freeText), "", "", "", "OP", orderItem.amount.toString()));
                } else {
                    //get product
                    ProductModel product = orderItem.product;
                    productDao.refresh(product);

                    //get unit
                    UnitModel unit = orderItem.unit;
                    unitDao.refresh(unit);

                    // A null unit falls back to OP.
                    template.addOrderItem(new PdfOrderDocumentTableContent.OrderItemData(product.name, product.manufacturer, product.size, product.pzn, unit != null ? unit.name : "OP", orderItem.amount.toString()));
                }
            }

            //create pdf
            PdfDocument pdfDocument = new PdfDocument();
            // The regular and bold fonts come from the PDF library's own resources under the names
            // normal and bold; close runs in finally, so the document is released even if save
            // throws.
            try {
                pdfDocument.markAsPDFA();
                pdfDocument.loadFont("normal", PdfDocument.class.getResourceAsStream("resources/LiberationSans-Regular.ttf"));
                pdfDocument.loadFont("bold", PdfDocument.class.getResourceAsStream("resources/LiberationSans-Bold.ttf"));
                pdfDocument.save(template, out);
            } finally {
                pdfDocument.close();
            }

        } catch (SQLException ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            Toast.makeText(mContext, R.string.error_no_pdf_created, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Copies the PDF to a fixed cache file and shares it through the FileProvider with a read
     * grant, so a viewer app can open it. Nothing happens if the copy fails.
     */
    public void view(File pdf) {
        final String FILE_NAME = "show.pdf";

        File cachedPdf = new File(mContext.getCacheDir(), FILE_NAME);

        if (FileUtil.copyFileToPath(pdf, cachedPdf)) {
            PackageManager packageManager = mContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);

            String FILE_PROVIDER_AUTHORITY = "de.ralvono.android.aoe.adl.wundhaus.fileprovider";
            Uri pdfUri = FileProvider.getUriForFile(mContext, FILE_PROVIDER_AUTHORITY, cachedPdf);
            intent.setDataAndType(pdfUri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Checks for a handler first so an intent with no matching activity is never started;
            // a toast is shown instead.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (list.size() > 0) {
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, R.string.error_no_pdf_viewer, Toast.LENGTH_LONG).show();
            }
        }
    }
}
