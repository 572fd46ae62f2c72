/*
 * Stores one wound assessment in the "wound_document" table, linked to a patient, doctor, wound,
 * image and an attached file. Therapy products are split into four groups, each with a serialized
 * list of free texts and a collection of WoundDocumentProductMapping rows; workers come through
 * WoundDocumentUserMapping rows. deleteChildren removes those mapping rows. It also removes the
 * linked wound once no other document of the same owner refers to it, and the image and file rows
 * along with their files on disk. The nested enums pair each choice with a string resource for
 * display.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiDocumentModelWithFile;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

@AoeApiModel(deserializeArrayName = "documents",serializeArrayName = "uploadedDocuments",typeName = "document")
@DatabaseTable(tableName = "wound_document")
public class WoundDocumentModel extends AbstractApiDocumentModelWithFile<AdlWoundDocumentFileModel, UserModel> {

    @DatabaseField
    @AoeApiField
    public Double woundLength;

    @DatabaseField
    @AoeApiField
    public Double woundWidth;

    @DatabaseField
    @AoeApiField
    public Double woundDepth;

    @DatabaseField
    @AoeApiField(deserializeField = true)
    public WoundType woundType;

    /**
     * Nullable free text that goes with the choice in woundType; woundLocationMiscText and
     * woundHealingFactorMiscText follow the same pattern.
     */
    @DatabaseField
    @AoeApiField(nullable = true)
    public String woundTypeMiscText;

    @DatabaseField
    @AoeApiField(deserializeField = true)
    public WoundLocation woundLocation;

    @DatabaseField
    @AoeApiField(nullable = true)
    public String woundLocationMiscText;

    @DatabaseField
    @AoeApiField
    public Boolean woundHealingFactorCVI = false;

    @DatabaseField
    @AoeApiField
    public Boolean woundHealingFactorPAVK = false;

    @DatabaseField
    @AoeApiField
    public Boolean woundHealingFactorCompleteImmobility = false;

    @DatabaseField
    @AoeApiField
    public Boolean woundHealingFactorReducedMobility = false;

    @DatabaseField
    @AoeApiField
    public Boolean woundHealingFactorSmoking = false;

    @DatabaseField
    @AoeApiField
    public Boolean woundHealingFactorAdipositas = false;

    @DatabaseField
    @AoeApiField
    public Boolean woundHealingFactorDiabetesMellitus = false;

    @DatabaseField
    @AoeApiField
    public Boolean woundHealingFactorMisc = false;

    @DatabaseField
    @AoeApiField(nullable = true)
    public String woundHealingFactorMiscText;

    @DatabaseField
    @AoeApiField(nullable = true)
    public String woundAdditionalText;

    /**
     * Starts at None, which is also the value parseValue falls back to.
     */
    @DatabaseField
    @AoeApiField(deserializeField = true)
    public DekubitusClassification dekubitusClassification = DekubitusClassification.None;

    @DatabaseField
    @AoeApiField
    public Boolean surroundingPeakyDry = false;

    @DatabaseField
    @AoeApiField
    public Boolean surroundingDryLeprose = false;

    @DatabaseField
    @AoeApiField
    public Boolean surroundingMacerated = false;

    @DatabaseField
    @AoeApiField
    public Boolean surroundingEdematous = false;

    @DatabaseField
    @AoeApiField
    public Boolean inflammationSign = false;

    @DatabaseField
    @AoeApiField
    public Boolean edgePlain = false;

    @DatabaseField
    @AoeApiField
    public Boolean edgeRosy = false;

    @DatabaseField
    @AoeApiField
    public Boolean edgeCurved = false;

    @DatabaseField
    @AoeApiField
    public Boolean edgeBarky = false;

    @DatabaseField
    @AoeApiField
    public Boolean edgeMacerated = false;

    @DatabaseField
    @AoeApiField
    public Boolean groundEpithelizing = false;

    @DatabaseField
    @AoeApiField
    public Boolean groundGranulating = false;

    @DatabaseField
    @AoeApiField
    public Boolean groundFibrinous = false;

    @DatabaseField
    @AoeApiField
    public Boolean groundNecrotic = false;

    @DatabaseField
    @AoeApiField
    public Boolean groundNecrosisSoft = false;

    @DatabaseField
    @AoeApiField
    public Boolean groundNecrosisHard = false;

    @DatabaseField
    @AoeApiField
    public String woundPocket;

    /**
     * A foreign field stores only the referenced row's id, so its other fields stay unloaded until
     * refreshed, which is why deleteChildren refreshes wound, image and file first.
     */
    @DatabaseField(foreign = true)
    @AoeApiField(deserializeField = true)
    public ExudateAmountModel exudateAmount;

    @DatabaseField(foreign = true)
    @AoeApiField(deserializeField = true)
    public ExudateColorModel exudateColor;

    @DatabaseField(foreign = true)
    @AoeApiField(deserializeField = true)
    public ExudateSmellModel exudateSmell;

    @DatabaseField(foreign = true)
    @AoeApiField(deserializeField = true)
    public ExudateTextureModel exudateTexture;

    /**
     * DataType.SERIALIZABLE stores the whole list as serialized bytes in a single column, so
     * single entries cannot be queried in SQL. Each list starts empty rather than null.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @AoeApiField(deserializeField = true, deserializeName = "therapyCleaningFreeTextProducts", serializeName = "therapyCleaningFreeTextProducts")
    public ArrayList<String> therapyCleaningProductFreeTexts = new ArrayList<>();

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @AoeApiField(deserializeField = true, deserializeName = "therapyFillingFreeTextProducts", serializeName = "therapyFillingFreeTextProducts")
    public ArrayList<String> therapyFillingProductFreeTexts = new ArrayList<>();

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @AoeApiField(deserializeField = true, deserializeName = "therapyCoveringFreeTextProducts", serializeName = "therapyCoveringFreeTextProducts")
    public ArrayList<String> therapyCoveringProductFreeTexts = new ArrayList<>();

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @AoeApiField(deserializeField = true, deserializeName = "therapyFixingFreeTextProducts", serializeName = "therapyFixingFreeTextProducts")
    public ArrayList<String> therapyFixingProductFreeTexts = new ArrayList<>();

    /**
     * foreignFieldName ties each of the four collections to a different document field of
     * WoundDocumentProductMapping. A mapping row therefore lands in the group whose field points
     * at this document.
     */
    @ForeignCollectionField(foreignFieldName = "therapyCleaningWoundDocument")
    @AoeApiField(deserializeChilds = true, serializeName = "therapyCleaningProducts", deserializeName = "therapyCleaningProducts")
    public ForeignCollection<WoundDocumentProductMapping> therapyCleaningProductMappings;

    @ForeignCollectionField(foreignFieldName = "therapyFillingWoundDocument")
    @AoeApiField(deserializeChilds = true, serializeName = "therapyFillingProducts", deserializeName = "therapyFillingProducts")
    public ForeignCollection<WoundDocumentProductMapping> therapyFillingProductMappings;

    @ForeignCollectionField(foreignFieldName = "therapyCoveringWoundDocument")
    @AoeApiField(deserializeChilds = true, serializeName = "therapyCoveringProducts", deserializeName = "therapyCoveringProducts")
    public ForeignCollection<WoundDocumentProductMapping> therapyCoveringProductMappings;

    @ForeignCollectionField(foreignFieldName = "therapyFixingWoundDocument")
    @AoeApiField(deserializeChilds = true, serializeName = "therapyFixingProducts", deserializeName = "therapyFixingProducts")
    public ForeignCollection<WoundDocumentProductMapping> therapyFixingProductMappings;

    @DatabaseField
    @AoeApiField
    public String therapyMisc;

    @DatabaseField
    @AoeApiField
    public boolean rateChangeDaily = false;

    /**
     * One primitive flag per weekday, each starting at false, so none of them can be null.
     */
    @DatabaseField
    @AoeApiField
    public boolean rateMonday = false;
    @DatabaseField
    @AoeApiField
    public boolean rateTuesday = false;
    @DatabaseField
    @AoeApiField
    public boolean rateWednesday = false;
    @DatabaseField
    @AoeApiField
    public boolean rateThursday = false;
    @DatabaseField
    @AoeApiField
    public boolean rateFriday = false;
    @DatabaseField
    @AoeApiField
    public boolean rateSaturday = false;
    @DatabaseField
    @AoeApiField
    public boolean rateSunday = false;

    /**
     * Starts at -1 rather than 0; as a primitive int it is never null.
     */
    @DatabaseField
    @AoeApiField
    public int rateEveryXDay = -1;

    @DatabaseField
    @AoeApiField(deserializeField = true)
    public PainQuantity painQuantity;

    @DatabaseField
    @AoeApiField(deserializeField = true)
    public PainQuality painQuality;

    @DatabaseField
    @AoeApiField
    public String emailDoctor;

    @DatabaseField
    @AoeApiField
    public String emailCareHome;

    @DatabaseField
    @AoeApiField
    public String emailMisc;

    @DatabaseField
    @AoeApiField
    public String faxDoctor;

    @DatabaseField
    @AoeApiField
    public String faxCareHome;

    @DatabaseField
    @AoeApiField
    public String faxMisc;

    @DatabaseField
    @AoeApiField
    public Boolean sendFaxDoctorIsChecked = false;

    @DatabaseField
    @AoeApiField
    public Boolean sendFaxCareHomeIsChecked = false;

    @DatabaseField
    @AoeApiField
    public Boolean sendFaxMiscIsChecked = false;

    @DatabaseField
    @AoeApiField
    public Boolean sendEmailDoctorIsChecked = false;

    @DatabaseField
    @AoeApiField
    public Boolean sendEmailCareHomeIsChecked = false;

    @DatabaseField
    @AoeApiField
    public Boolean sendEmailMiscIsChecked = false;

    @DatabaseField
    @AoeApiField
    public Boolean sendPostCareHomeIsChecked = false;

    @DatabaseField
    @AoeApiField
    public Boolean sendPostDoctorIsChecked = false;

    /**
     * Holds the WoundDocumentUserMapping rows whose document column points at this document.
     */
    @ForeignCollectionField
    @AoeApiField(deserializeChilds = true, deserializeName = "workers", serializeName = "workers")
    public ForeignCollection<WoundDocumentUserMapping> workerMappings;

    @DatabaseField(foreign = true)
    @AoeApiField(deserializeField = true)
    public PatientModel patient;

    @DatabaseField(foreign = true)
    @AoeApiField(deserializeField = true)
    public DoctorModel doctor;

    @DatabaseField(foreign = true)
    @AoeApiField(deserializeChilds = true)
    public WoundModel wound;

    @DatabaseField(foreign = true)
    @AoeApiField(deserializeChilds = true)
    public AdlImageFileModel image;

    /**
     * Stored locally but carries no API field annotation, unlike the fields above.
     */
    @DatabaseField
    public boolean synced = false;

    /**
     * Deletes the rows that hang off this document, but not the document row itself. Returns true
     * when every step succeeds. On SQLException it prints the stack trace and returns false, and
     * any deletes already done are not undone here. The mapping collections must not be null: a
     * null collection makes its loop throw NullPointerException, which the handler does not catch.
     */
    public boolean deleteChildren(AdlDatabaseHelper database) {
        try {
            Dao<WoundDocumentModel, Long> woundDocumentDao = database.getDao(WoundDocumentModel.class);
            Dao<WoundDocumentProductMapping, Long> woundDocumentProductMappingDao = database.getDao(WoundDocumentProductMapping.class);
            Dao<WoundDocumentUserMapping, Long> woundDocumentUserMappingDao = database.getDao(WoundDocumentUserMapping.class);
            Dao<WoundModel, Long> woundDao = database.getDao(WoundModel.class);
            Dao<AdlImageFileModel, Long> imageFileDao = database.getDao(AdlImageFileModel.class);
            Dao<AdlWoundDocumentFileModel, Long> fileModelDao = database.getDao(AdlWoundDocumentFileModel.class);

            // Clears the product mapping rows of all four therapy groups.
            this.deleteProductMapping(woundDocumentProductMappingDao, this.therapyCleaningProductMappings);
            this.deleteProductMapping(woundDocumentProductMappingDao, this.therapyCoveringProductMappings);
            this.deleteProductMapping(woundDocumentProductMappingDao, this.therapyFillingProductMappings);
            this.deleteProductMapping(woundDocumentProductMappingDao, this.therapyFixingProductMappings);

            for (WoundDocumentUserMapping mapping : this.workerMappings) {
                woundDocumentUserMappingDao.delete(mapping);
            }

            // The count covers every stored document with the same owner and wound, including this
            // one if its row still exists. So the wound is removed only while this document is the
            // last reference. A count of 1 with deleted set removes it; a count of 2 keeps it.
            if (this.wound != null) {
                long woundDocument = woundDocumentDao.queryBuilder()
                        .where()
                        .eq("owner_id", this.owner_id)
                        .and()
                        .eq("wound_id", this.wound.id)
                        .countOf();

                // Refreshing loads the current deleted flag, since the foreign field holds only
                // the id.
                woundDao.refresh(this.wound);
                if (this.wound.deleted && woundDocument <= 1) {
                    woundDao.delete(this.wound);
                }
            }

            if (this.image != null) {
                imageFileDao.refresh(this.image);
                // The file on disk is deleted before its row, and only when getFileIfExist returns
                // one.
                File imageFile = this.image.getFileIfExist();
                if (imageFile != null) {
                    imageFile.delete();
                }
                imageFileDao.delete(this.image);
            }

            // file is inherited from the base class and is cleaned up the same way as the image:
            // refresh, delete the file on disk, then delete the row.
            if (this.file != null) {
                fileModelDao.refresh(this.file);
                File imageFile = this.file.getFileIfExist();
                if (imageFile != null) {
                    imageFile.delete();
                }
                fileModelDao.delete(this.file);
            }

            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes each mapping row in the given collection one at a time through the DAO.
     */
    private void deleteProductMapping(Dao<WoundDocumentProductMapping, Long> dao, ForeignCollection<WoundDocumentProductMapping> productMappings) throws SQLException {
        for (WoundDocumentProductMapping mapping : productMappings) {
            dao.delete(mapping);
        }
    }

    /**
     * Stored by name, so renaming a constant leaves existing rows and payloads with a name that no
     * longer matches; the same holds for the other enums here.
     */
    public enum WoundType {
        Dekubitus(R.string.dekubitus),
        UlcusCrurisV(R.string.ulcus_cruris_v),
        UlcusCrurisA(R.string.ulcus_cruris_a),
        UlcusCrurisM(R.string.ulcus_cruris_m),
        DFS(R.string.dfs),
        Misc(R.string.wound_type_misc);

        private int resourceId;

        WoundType(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    public enum WoundLocation {
        Sacrum(R.string.sacrum),
        Tailbone(R.string.tailbone),
        HeelRight(R.string.heel_right),
        HeelLeft(R.string.heel_left),
        TrochanterRight(R.string.trochanter_right),
        TrochanterLeft(R.string.trochanter_left),
        ShankRight(R.string.shank_right),
        ShankLeft(R.string.shank_left),
        Misc(R.string.wound_location_misc);

        private int resourceId;

        WoundLocation(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    /**
     * None stands for no classification and is the default used by parseValue and the document
     * field.
     */
    public enum DekubitusClassification {
        None(R.string.wound_type_class_none),
        I(R.string.wound_type_class_one),
        II(R.string.wound_type_class_two),
        III(R.string.wound_type_class_three),
        IV(R.string.wound_type_class_four),
        NoCategoryAttributable(R.string.wound_type_class_noCategoryAttributable),
        SuspectedDeepTissueDamage(R.string.wound_type_class_suspectedDeepTissueDamage);

        private int resourceId;

        DekubitusClassification(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }

        /**
         * valueOf needs the exact constant name, so "II" gives II. "ii", an unknown name or null
         * throws, and the catch turns that into None.
         */
        public static DekubitusClassification parseValue(String name) {
            DekubitusClassification dekubitusClassification;
            try {
                dekubitusClassification = DekubitusClassification.valueOf(name);
            } catch (Exception ex) {
                dekubitusClassification = None;
            }
            return dekubitusClassification;
        }
    }

    /**
     * Constant names are lowercase, unlike the other enums in this class, and any name lookup has
     * to match them exactly.
     */
    public enum PainQuality {
        none(R.string.pain_quality_none),
        stinging(R.string.pain_quality_stinging),
        burning(R.string.pain_quality_burning),
        knocking(R.string.pain_quality_knocking),
        dull(R.string.pain_quality_dull),
        agonizing(R.string.pain_quality_agonizing),
        menacing(R.string.pain_quality_menacing),
        exhausting(R.string.pain_quality_exhausting),
        unbearable(R.string.pain_quality_unbearable);

        private int resourceId;

        PainQuality(int id) {
            this.resourceId = id;
        }

        public int getResourceId() {
            return resourceId;
        }
    }

    /**
     * Constants run from zero to ten in order, so each ordinal equals the level it names: five has
     * ordinal 5.
     */
    public enum PainQuantity {
        zero(R.string.pain_quantity_zero),
        one(R.string.pain_quantity_one),
        two(R.string.pain_quantity_two),
        three(R.string.pain_quantity_three),
        four(R.string.pain_quantity_four),
        five(R.string.pain_quantity_five),
        six(R.string.pain_quantity_six),
        seven(R.string.pain_quantity_seven),
        eight(R.string.pain_quantity_eight),
        nine(R.string.pain_quantity_nine),
        ten(R.string.pain_quantity_ten);

        private int resourceId;

        PainQuantity(int id) {
            this.resourceId = id;
        }

        public int getResourceId() {
            return resourceId;
        }
    }
}
