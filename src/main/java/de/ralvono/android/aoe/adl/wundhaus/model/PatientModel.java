package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

import java.sql.SQLException;

/**
 * Active data library model for patient.
 */
@DatabaseTable(tableName = "patient")
@AoeApiModel(deserializeArrayName = "patients", serializeArrayName = "uploadPatients", typeName = "patient")
public class PatientModel extends AbstractApiModelWithOwner<UserModel> {
    /**
     * Patient first name.
     */
    @AoeApiField
    @DatabaseField(canBeNull = false)
    public String firstname;

    /**
     * Patient last name.
     */
    @AoeApiField
    @DatabaseField(canBeNull = false)
    public String lastname;

    /**
     * Patient provider number.
     */
    @AoeApiField(deserializeName = "patientNumber", serializeName = "patientNumber")
    @DatabaseField
    public String providerNumber;

    /**
     * Patient timestamp birthday.
     */
    @AoeApiField(isTimestamp = true, dateSerializeFormat = AoeApiField.DateSerializeFormat.UTC_DATE)
    @DatabaseField
    public Long birthday;

    /**
     * Patient additional specification.
     */
    @AoeApiField
    @DatabaseField
    public String additionalSpecification;

    /**
     * Patient phone number.
     */
    @AoeApiField
    @DatabaseField
    public String phone;

    /**
     * Patient fax number.
     */
    @AoeApiField
    @DatabaseField
    public String fax;

    /**
     * Patient email address.
     */
    @AoeApiField
    @DatabaseField
    public String email;

    /**
     * Patient freed from additional payment.
     */
    @AoeApiField
    @DatabaseField
    public Boolean freedFromAdditionalPayment = false;

    /**
     * Patient dps.
     */
    @AoeApiField
    @DatabaseField
    public Boolean dps = false;

    /**
     * Patient photo dps.
     */
    @AoeApiField
    @DatabaseField
    public Boolean photoDps = false;

    /**
     * Patient patient cloud.
     */
    @AoeApiField
    @DatabaseField
    public Boolean patientCloud = false;

    /**
     * Doctor model reference.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField(foreign = true)
    public DoctorModel doctor;

    /**
     * Custodian model reference.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField(foreign = true)
    public CustodianModel custodian;

    /**
     * Patient institute model reference.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField(foreign = true)
    public InstituteModel institute;

    /**
     * District related with current patient model.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField(foreign = true)
    public DistrictModel district;

    /**
     * Model for patient profile related with current patient model.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField(foreign = true)
    public PatientProfileModel patientProfile;

    /**
     * List of locations.
     */
    @ForeignCollectionField
    @AoeApiField(deserializeChilds = true)
    public ForeignCollection<PatientLocationModel> locations;

    /**
     * Shows if this model is currently saved in synchronized database.
     */
    @DatabaseField
    public boolean synced = false;


    /**
     * Get current location model for patient.
     *
     * @return Patient location model of type physical.
     */
    public PatientLocationModel getCurrentPhysicalAddress() {
        // Returns the first non-deleted PHYSICAL location in collection order. If several exist,
        // which one wins depends on that order. Returns null when there is none. Fails if
        // locations was never loaded from the database.
        final CloseableIterator<PatientLocationModel> iterator = locations.closeableIterator();
        try {
            while (iterator.hasNext()) {
                final PatientLocationModel item = iterator.next();
                if (!item.deleted && item.type == PatientLocationModel.LocationType.PHYSICAL) {
                    return item;
                }
            }
        }
        finally {
            try {
                iterator.close();
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Deletes the locations and custodian owned by this patient, but not the patient row. Doctor,
     * institute, district and profile are left untouched because other rows can point to them.
     * Returns false on the first failing database call. Deletions made before that failure remain.
     */
    public boolean deleteChildren(final AdlDatabaseHelper database) {
        try {
            final Dao<PatientLocationModel, Long> locDao = database.getDao(PatientLocationModel.class);
            final Dao<CustodianModel, Long> custodianDao = database.getDao(CustodianModel.class);

            // Soft-deleted locations are removed here as well, unlike in
            // getCurrentPhysicalAddress.
            for (final PatientLocationModel location : locations) {
                locDao.delete(location);
            }

            // The custodian is deleted with the patient because each custodian row points back to
            // a single patient.
            if (custodian != null) {
                custodianDao.delete(custodian);
            }

            return true;
        }
        catch (final SQLException sqle) {
            sqle.printStackTrace();

            return false;
        }
    }
}
