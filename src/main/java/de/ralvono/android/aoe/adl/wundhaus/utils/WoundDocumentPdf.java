/*
 * Builds a wound report PDF for one wound document. create refreshes the document's related rows
 * through the session's DAOs and turns each field into a display string under a
 * PdfWoundDocumentTemplate data key. It then writes the filled template, with the bundled fonts,
 * to a file the caller chooses, and finishedFile gives that file a name per user and document. The
 * private helpers each turn one group of model fields into one string. The session supplies the
 * current user, the username and every DAO, so both public methods need it injected before they
 * run.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlImageFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlLogoFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.CompanyModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateAmountModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateColorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateSmellModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateTextureModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentProductMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.util.FileUtil;
import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Writes the PDF of a wound document, filling PdfWoundDocumentTemplate's data keys from the
 * document and the rows it points to, the way OrderDocumentPdf fills the order template.
 */
@EBean
public class WoundDocumentPdf {

    /**
     * Used only as the log tag when create catches an SQLException.
     */
    public static final String TAG = "WoundDocumentPdf";

    /**
     * Value of a ticked checkbox cell; an unticked one gets an empty string.
     */
    private static final String CHECKED = "X";

    /**
     * Used for string lookups, resources, the private dirs and the assets, and set once in the
     * constructor.
     */
    Context mContext;

    /**
     * AndroidAnnotations injects this into the generated subclass after construction, so it is
     * still null in the constructor, and finishedFile and create work only on an instance built by
     * the generated bean.
     */
    @Bean
    Session mSession;

    /**
     * AndroidAnnotations calls this constructor with the context when it builds the bean.
     */
    public WoundDocumentPdf(Context context) {
        mContext = context;
    }

    /**
     * The name is "user_id" passed through FileUtil.cleanUpFilename, in the app's private
     * "woundDocument" dir, so the same id under different users maps to different files.
     */
    public File finishedFile(WoundDocumentModel woundDocumentModel) {
        // The username is read at call time, so the same document gives a different path when
        // another user is logged in.
        String user = mSession.getUsername();
        // getDir creates the folder if it is missing; it lies in the app's data dir with an "app_"
        // prefix.
        File woundDocumentDir = mContext.getDir("woundDocument", Context.MODE_PRIVATE);

        // Example: username "nurse1" and id 42 give cleanUpFilename("nurse1_42") followed by
        // ".pdf", so the extension is added after cleaning and is not altered.
        String filename = FileUtil.cleanUpFilename(user + "_" + woundDocumentModel.id) + ".pdf";
        // Only a path is built here; the file is neither created nor checked.
        return new File(woundDocumentDir, filename);
    }

    /**
     * Only SQLException is caught: it is logged and reported, and out may then be missing or
     * stale, which the loader reports as a failure. IOException from the logo copy or from saving
     * goes to the caller. The document's foreign rows are refreshed before they are read.
     */
    public void create(File out, WoundDocumentModel document, List<PdfDrawPoint> workerSign) throws IOException {
        // Each model gets its own DAO from the session. These lookups sit outside the try, so only
        // the queries and refreshes below fall under the SQLException handler.
        Dao<PatientModel, Long> patientDao = mSession.getDao(PatientModel.class, mContext);
        Dao<DoctorModel, Long> doctorDao = mSession.getDao(DoctorModel.class, mContext);
        Dao<WoundModel, Long> woundDao = mSession.getDao(WoundModel.class, mContext);
        Dao<AdlImageFileModel, Long> imageDao = mSession.getDao(AdlImageFileModel.class, mContext);
        Dao<ExudateAmountModel, Long> exudateAmountDao = mSession.getDao(ExudateAmountModel.class, mContext);
        Dao<ExudateColorModel, Long> exudateColorDao = mSession.getDao(ExudateColorModel.class, mContext);
        Dao<ExudateSmellModel, Long> exudateSmellDao = mSession.getDao(ExudateSmellModel.class, mContext);
        Dao<ExudateTextureModel, Long> exudateTextureDao = mSession.getDao(ExudateTextureModel.class, mContext);
        Dao<ProductModel, Long> productDao = mSession.getDao(ProductModel.class, mContext);
        Dao<WoundDocumentProductMapping, Long> productMappingDao = mSession.getDao(WoundDocumentProductMapping.class, mContext);
        Dao<CompanyModel, Long> companyDao = mSession.getDao(CompanyModel.class, mContext);
        // The logo DAO is used only to refresh company.logo before its file is looked up.
        Dao<AdlLogoFileModel, Long> logoDao = mSession.getDao(AdlLogoFileModel.class, mContext);

        // Everything up to the save is in one try, so an SQLException in any refresh or query ends
        // the build before save is reached.
        try {
            // The template collects key and value pairs. A key that is never added is simply
            // absent from its data map, as with the doctor key when the document has none.
            PdfWoundDocumentTemplate template = new PdfWoundDocumentTemplate();
            // user.id and user.name are read below without a check, so a user must be logged in.
            UserModel user = mSession.getUser();
            // Day, month and four-digit year separated by dots; it is used only for the finishing
            // date in the footer.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

            //headline
            WoundModel wound = document.wound;
            // An ORMLite foreign field may carry only its id, so refresh loads the wound's
            // columns. The wound must be set, because it is used here unchecked.
            woundDao.refresh(wound);
            // A custom name wins. A customName of "" still falls back to name, because isEmpty
            // treats null and empty alike.
            String woundName = TextUtils.isEmpty(wound.customName) ? wound.name : wound.customName;
            template.addPairToDataMap(PdfWoundDocumentTemplate.DOCUMENT_WOUNDREPORT_DATA,
                    mContext.getString(R.string.adl_pdf_wound_report_title, PdfCleanUp.cleanupForFont(woundName)));

            //company logo, the first company of the user that is not deleted
            CompanyModel company = companyDao.queryBuilder()
                    .where().eq("deleted", false)
                    .and().eq("owner_id", user.id)
                    .queryForFirst();
            // Only the first matching company is used. No such row, no logo reference or no file
            // on disk leaves the logo key unset.
            if (company != null && company.logo != null) {
                // Refreshed so that the logo row's own columns are loaded before its file is
                // looked up.
                logoDao.refresh(company.logo);
                File logoFile = company.logo.getFileIfExist();
                if (logoFile != null) {
                    // The template receives the file's path, not the image data.
                    template.addPairToDataMap(PdfWoundDocumentTemplate.DOCUMENT_WOUNDREPORT_LOGO_DATA, logoFile.getAbsolutePath());
                }
            }

            //wundhauslogo
            File outLogoFile = new File(mContext.getDir("logo", Context.MODE_PRIVATE), "pdf_logo.jpg");
            // The bundled asset is copied to a file on every call, because the template takes a
            // path and an asset in the APK has no file path of its own. An IOException here leaves
            // create through its throws clause.
            FileUtil.copyInputStreamToPath(mContext.getAssets().open("pdf_logo.jpg"), outLogoFile);
            template.addPairToDataMap(PdfWoundDocumentTemplate.DOCUMENT_WOUNDREPORT_WUNDHAUS_LOGO_DATA, outLogoFile.getAbsolutePath());

            //patient
            PatientModel patient = document.patient;
            // The patient must be set; refresh loads the name, phone and address data read below.
            patientDao.refresh(patient);
            template.addPairToDataMap(PdfWoundDocumentTemplate.PATIENT_DATA_NAME_DATA,
                    PdfCleanUp.cleanupForFont(patient.firstname + " " + patient.lastname));
            // This may return null, and then the address key stays unset instead of being added
            // empty.
            PatientLocationModel address = patient.getCurrentPhysicalAddress();
            if (address != null) {
                template.addPairToDataMap(PdfWoundDocumentTemplate.PATIENT_DATA_ADDRESS_DATA,
                        PdfCleanUp.cleanupForFont(formatAddress(address)));
            }
            template.addPairToDataMap(PdfWoundDocumentTemplate.PATIENT_DATA_PHONE_DATA, PdfCleanUp.cleanupForFont(patient.phone));
            // Boolean.TRUE.equals makes a null flag count as false, so a patient without the flag
            // prints the "no" string.
            template.addPairToDataMap(PdfWoundDocumentTemplate.PATIENT_DATA_FREED_FROM_ADDITIONAL_PAYMENT_DATA,
                    mContext.getString(Boolean.TRUE.equals(patient.freedFromAdditionalPayment)
                            ? R.string.adl_patient_freed_from_additional_payment_yes
                            : R.string.adl_patient_freed_from_additional_payment_no));

            //doctor
            if (document.doctor != null) {
                // The doctor is optional. Without one the doctor key is never added, unlike the
                // wound data keys, which are always added.
                doctorDao.refresh(document.doctor);
                template.addPairToDataMap(PdfWoundDocumentTemplate.PATIENT_DATA_DOCTOR_DATA, PdfCleanUp.cleanupForFont(document.doctor.name));
            }

            //wound data
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_TYPE_DATA, PdfCleanUp.cleanupForFont(woundTypeText(document)));
            // woundTypeText, healingFactorText and woundLocationText return "" for unset values,
            // so these three keys are added in every case.
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_HEALING_FACTOR_DATA, PdfCleanUp.cleanupForFont(healingFactorText(document)));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_LOCATION_DATA, PdfCleanUp.cleanupForFont(woundLocationText(document)));

            //pain; the content prints label and value joined, so a missing value is left empty
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_PAIN_SENSITIVITY_QUALITY_DATA,
                    document.painQuality != null ? mContext.getString(document.painQuality.getResourceId()) : "");
            // These values come from string resources through the enum's resource id, and unlike
            // the free-text fields they do not go through cleanupForFont.
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_PAIN_SENSITIVITY_QUANTITY_DATA,
                    document.painQuantity != null ? mContext.getString(document.painQuantity.getResourceId()) : "");

            //photo
            if (document.image != null) {
                // Refreshed to load the image row's file data. A photo whose file is gone leaves
                // the photo key unset.
                imageDao.refresh(document.image);
                File imageFile = document.image.getFileIfExist();
                if (imageFile != null) {
                    template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_PHOTO_DATA, imageFile.getAbsolutePath());
                }
            }

            //size
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_LENGTH_DATA, formatSize(document.woundLength));
            // Length, width and depth all go through formatSize, so each prints "" when unset and
            // uses a decimal comma, e.g. 3.0 prints "3".
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_WIDTH_DATA, formatSize(document.woundWidth));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_DEPTH_DATA, formatSize(document.woundDepth));
            // The pocket is free text: it is cleaned for the font but not formatted as a number.
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_POCKET_DATA, PdfCleanUp.cleanupForFont(document.woundPocket));

            //surrounding
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_SURROUNDING_PEAKY_DRY_DATA, checkbox(document.surroundingPeakyDry));
            // Each checkbox key always gets a value, "X" for true and "" for false or null, so
            // every cell of the group is filled.
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_SURROUNDING_DRY_LEPROSE_DATA, checkbox(document.surroundingDryLeprose));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_SURROUNDING_MACERATED_DATA, checkbox(document.surroundingMacerated));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_SURROUNDING_EDEMATOUS_DATA, checkbox(document.surroundingEdematous));
            // inflammationSign is printed as part of the surrounding group, although its field
            // name has no surrounding prefix.
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_SURROUNDING_INFLAMMATION_SIGN_DATA, checkbox(document.inflammationSign));

            //edge
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_EDGE_PLAIN_DATA, checkbox(document.edgePlain));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_EDGE_ROSY_DATA, checkbox(document.edgeRosy));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_EDGE_CURVED_DATA, checkbox(document.edgeCurved));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_EDGE_BARKY_DATA, checkbox(document.edgeBarky));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_EDGE_MACERATED_DATA, checkbox(document.edgeMacerated));

            //ground; the single necrosis row ("weich/hart") is ticked for soft or hard necrosis
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_GROUND_EPITHELIZING_DATA, checkbox(document.groundEpithelizing));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_GROUND_GRANULATING_DATA, checkbox(document.groundGranulating));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_GROUND_FIBRINOUS_DATA, checkbox(document.groundFibrinous));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_GROUND_NECROTIC_DATA, checkbox(document.groundNecrotic));
            // Each flag is checked with Boolean.TRUE.equals on its own, so a null on one side does
            // not stop a true on the other from ticking the cell.
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_GROUND_NECROSIS_DATA,
                    checkbox(Boolean.TRUE.equals(document.groundNecrosisSoft) || Boolean.TRUE.equals(document.groundNecrosisHard)));

            //exudate
            if (document.exudateAmount != null) {
                // Exudate values are rows of lookup tables. Refresh fills in the name, and a
                // category that is not set leaves its key out.
                exudateAmountDao.refresh(document.exudateAmount);
                template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_EXUDATE_AMOUNT_DATA, PdfCleanUp.cleanupForFont(document.exudateAmount.name));
            }
            if (document.exudateColor != null) {
                exudateColorDao.refresh(document.exudateColor);
                template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_EXUDATE_COLOR_DATA, PdfCleanUp.cleanupForFont(document.exudateColor.name));
            }
            if (document.exudateSmell != null) {
                exudateSmellDao.refresh(document.exudateSmell);
                template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_EXUDATE_SMELL_DATA, PdfCleanUp.cleanupForFont(document.exudateSmell.name));
            }
            if (document.exudateTexture != null) {
                exudateTextureDao.refresh(document.exudateTexture);
                template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_EXUDATE_TEXTURE_DATA, PdfCleanUp.cleanupForFont(document.exudateTexture.name));
            }

            //complement, the free text of the description page
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_COMPLEMENT_DATA, PdfCleanUp.cleanupForFont(document.therapyMisc));

            //therapy
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_THERAPY_CLEANING_PRODUCTS_DATA, PdfCleanUp.cleanupForFont(
                    therapyProductText(productDao, productMappingDao, "therapy_cleaning_wound_document", document, document.therapyCleaningProductFreeTexts)));
            // Each therapy category is its own foreign column on WoundDocumentProductMapping, so
            // the string passed must match that column's name in the database exactly.
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_THERAPY_FILLING_PRODUCTS_DATA, PdfCleanUp.cleanupForFont(
                    therapyProductText(productDao, productMappingDao, "therapy_filling_wound_document", document, document.therapyFillingProductFreeTexts)));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_THERAPY_COVERING_PRODUCTS_DATA, PdfCleanUp.cleanupForFont(
                    therapyProductText(productDao, productMappingDao, "therapy_covering_wound_document", document, document.therapyCoveringProductFreeTexts)));
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_THERAPY_FIXING_PRODUCTS_DATA, PdfCleanUp.cleanupForFont(
                    therapyProductText(productDao, productMappingDao, "therapy_fixing_wound_document", document, document.therapyFixingProductFreeTexts)));
            // The rate text is built from resources and numbers only, so it skips cleanupForFont.
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_THERAPY_RATE_DATA, rateText(document));

            //additional
            template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_ADDITIONAL_DATA, PdfCleanUp.cleanupForFont(document.woundAdditionalText));

            //footer: finishing date and the worker who signs
            if (document.finishedDate != null) {
                // The footer is added only for a finished document. The name in it is that of the
                // user logged in now, read from the session.
                template.addPairToDataMap(PdfWoundDocumentTemplate.WOUND_DATA_FOOTER_DATA, PdfCleanUp.cleanupForFont(
                        mContext.getString(R.string.adl_pdf_wound_report_footer, dateFormat.format(document.finishedDate), user.name)));
            }

            // The signature points are passed on unchanged; nothing here checks them.
            template.setWorkerSign(workerSign);

            //create pdf
            PdfDocument pdfDocument = new PdfDocument();
            // The finally closes the document even when loading a font or saving throws, and the
            // IOException still reaches the caller.
            try {
                // Both fonts are registered as "normal" and "bold" before save.
                pdfDocument.markAsPDFA();
                // getResourceAsStream with a relative name resolves it against PdfDocument's
                // package, so the fonts must ship inside the pdf library's resources folder.
                pdfDocument.loadFont(PdfWoundDocumentTemplate.FONT_NAME_NORMAL, PdfDocument.class.getResourceAsStream("resources/LiberationSans-Regular.ttf"));
                pdfDocument.loadFont(PdfWoundDocumentTemplate.FONT_NAME_BOLD, PdfDocument.class.getResourceAsStream("resources/LiberationSans-Bold.ttf"));
                // The only step that writes to out; any failure before it leaves out as it was.
                pdfDocument.save(template, out);
            } finally {
                pdfDocument.close();
            }

        } catch (SQLException ex) {
            // The exception is reported to Crashlytics, then logged with its stack trace, and
            // create returns normally.
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Street, then zip code and city, e.g. "Hauptstr. 1, 12345 Town"; missing parts are left out.
     */
    private String formatAddress(PatientLocationModel address) {
        // The zip code and the city are gathered first so they can share one part joined by a
        // space.
        List<String> city = new ArrayList<>();
        if (!TextUtils.isEmpty(address.zipcode)) {
            city.add(address.zipcode);
        }
        if (!TextUtils.isEmpty(address.city)) {
            city.add(address.city);
        }

        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(address.street)) {
            parts.add(address.street);
        }
        if (!city.isEmpty()) {
            parts.add(TextUtils.join(" ", city));
        }
        // Example: an empty street, zip "12345" and city "Town" give "12345 Town" with no leading
        // comma; when all three are empty the result is "".
        return TextUtils.join(", ", parts);
    }

    /**
     * The wound type as the edit screen names it: the free text of a Misc type when set, and for
     * a Dekubitus its classification unless it is None, e.g. "Dekubitus Kategorie II".
     */
    private String woundTypeText(WoundDocumentModel document) {
        // A missing type returns "", so the type key is still added.
        if (document.woundType == null) {
            return "";
        }

        String text;
        // Only a null text falls back to the Misc resource. An empty string is kept and prints
        // nothing, unlike the Misc healing factor, which also falls back on empty.
        if (WoundDocumentModel.WoundType.Misc.equals(document.woundType) && document.woundTypeMiscText != null) {
            text = document.woundTypeMiscText;
        } else {
            text = mContext.getString(document.woundType.getResourceId());
        }

        // The classification is appended only to Dekubitus; a classification stored on any other
        // type is ignored.
        if (WoundDocumentModel.WoundType.Dekubitus.equals(document.woundType) && document.dekubitusClassification != null
                && !WoundDocumentModel.DekubitusClassification.None.equals(document.dekubitusClassification)) {
            text += " " + mContext.getString(document.dekubitusClassification.getResourceId());
        }
        return text;
    }

    /**
     * The free text of a Misc location when set, otherwise the location's name.
     */
    private String woundLocationText(WoundDocumentModel document) {
        if (document.woundLocation == null) {
            return "";
        }

        // Same rule as the type: a null free text falls back to the resource name, while an empty
        // one is returned as it is.
        if (WoundDocumentModel.WoundLocation.Misc.equals(document.woundLocation) && document.woundLocationMiscText != null) {
            return document.woundLocationMiscText;
        }
        return mContext.getString(document.woundLocation.getResourceId());
    }

    /**
     * The ticked factors joined by ", ". A ticked Misc factor adds its free text, or "Sonstige"
     * without one.
     */
    private String healingFactorText(WoundDocumentModel document) {
        // Factors appear in the fixed order of the checks below, whatever order they were ticked
        // in; with none ticked the result is "".
        List<String> factors = new ArrayList<>();
        if (Boolean.TRUE.equals(document.woundHealingFactorCVI)) {
            factors.add(mContext.getString(R.string.adl_pdf_healing_factor_cvi));
        }
        if (Boolean.TRUE.equals(document.woundHealingFactorPAVK)) {
            factors.add(mContext.getString(R.string.adl_pdf_healing_factor_pavk));
        }
        if (Boolean.TRUE.equals(document.woundHealingFactorCompleteImmobility)) {
            factors.add(mContext.getString(R.string.adl_pdf_healing_factor_complete_immobility));
        }
        if (Boolean.TRUE.equals(document.woundHealingFactorReducedMobility)) {
            factors.add(mContext.getString(R.string.adl_pdf_healing_factor_reduced_mobility));
        }
        if (Boolean.TRUE.equals(document.woundHealingFactorSmoking)) {
            factors.add(mContext.getString(R.string.adl_pdf_healing_factor_smoking));
        }
        if (Boolean.TRUE.equals(document.woundHealingFactorAdipositas)) {
            factors.add(mContext.getString(R.string.adl_pdf_healing_factor_adipositas));
        }
        if (Boolean.TRUE.equals(document.woundHealingFactorDiabetesMellitus)) {
            factors.add(mContext.getString(R.string.adl_pdf_healing_factor_diabetes_mellitus));
        }
        // isEmpty makes both a null and an empty free text fall back to the generic label.
        if (Boolean.TRUE.equals(document.woundHealingFactorMisc)) {
            factors.add(TextUtils.isEmpty(document.woundHealingFactorMiscText)
                    ? mContext.getString(R.string.adl_pdf_healing_factor_misc)
                    : document.woundHealingFactorMiscText);
        }
        return TextUtils.join(", ", factors);
    }

    /**
     * Centimetres in German notation without trailing zeros, e.g. 2.5 gives "2,5"; null gives "".
     */
    private String formatSize(Double value) {
        // A new German instance is made on each call. By default it keeps up to three fraction
        // digits and groups thousands, e.g. 1234.5678 gives "1.234,568".
        return value != null ? NumberFormat.getInstance(Locale.GERMANY).format(value) : "";
    }

    private String checkbox(Boolean value) {
        // Both false and null give "", so an unset flag looks the same as an unticked one.
        return Boolean.TRUE.equals(value) ? CHECKED : "";
    }

    /**
     * Names of the non-deleted products mapped to the document through the given mapping column,
     * followed by the category's free texts, joined by ", ".
     */
    private String therapyProductText(Dao<ProductModel, Long> productDao,
                                      Dao<WoundDocumentProductMapping, Long> productMappingDao,
                                      String mappingColumnName,
                                      WoundDocumentModel document,
                                      List<String> freeTexts) throws SQLException {
        List<String> names = new ArrayList<>();

        // Selects the mapping rows whose given column points at this document; ORMLite compares a
        // foreign object by its id.
        QueryBuilder<WoundDocumentProductMapping, Long> mappingQueryBuilder = productMappingDao.queryBuilder();
        mappingQueryBuilder.where().eq(mappingColumnName, document);
        // The join keeps only products that have a mapping row for the document and are not
        // deleted. A product mapped twice appears twice, because the join does not remove
        // duplicates.
        List<ProductModel> products = productDao.queryBuilder().join(mappingQueryBuilder).where().eq("deleted", false).query();
        for (ProductModel product : products) {
            // Names are added raw; the caller cleans the joined string for the font.
            names.add(product.name);
        }

        // A null free text list counts as no free texts; the free texts follow the product names
        // in list order.
        if (freeTexts != null) {
            names.addAll(freeTexts);
        }
        return TextUtils.join(", ", names);
    }

    /**
     * "täglich", "alle n Tage", or the chosen weekdays, e.g. "Mo, Mi, Fr", as set on the therapy
     * page.
     */
    private String rateText(WoundDocumentModel document) {
        // The checks run in order: daily wins over an interval and an interval wins over weekdays,
        // so only one rule is printed even if several are set.
        if (document.rateChangeDaily) {
            return mContext.getString(R.string.adl_pdf_rate_daily);
        }
        // For example, rateEveryXDay 3 is passed as the format argument of the interval string;
        // zero or a negative value means no interval.
        if (document.rateEveryXDay > 0) {
            return mContext.getString(R.string.adl_pdf_rate_every_x_days, document.rateEveryXDay);
        }

        // The resource array must hold seven names starting with Monday, matching the order of the
        // weekday flags below, since index i picks the name for day i.
        String[] weekdayNames = mContext.getResources().getStringArray(R.array.adl_pdf_rate_weekdays);
        boolean[] weekdays = new boolean[]{document.rateMonday, document.rateTuesday, document.rateWednesday,
                document.rateThursday, document.rateFriday, document.rateSaturday, document.rateSunday};

        List<String> days = new ArrayList<>();
        // Example: Monday, Wednesday and Friday set gives indexes 0, 2 and 4, which pick the
        // first, third and fifth names.
        for (int i = 0; i < weekdays.length; i++) {
            if (weekdays[i]) {
                days.add(weekdayNames[i]);
            }
        }
        // With no weekday set, and no daily or interval rule, the rate text is "".
        return TextUtils.join(", ", days);
    }
}
