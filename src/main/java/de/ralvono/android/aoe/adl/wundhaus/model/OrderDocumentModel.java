package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiDocumentModelWithFile;

import java.io.File;
import java.sql.SQLException;

/**
 * Active data library orm lite model as an example of object order.
 */
@DatabaseTable(tableName = "order_document")
@AoeApiModel(deserializeArrayName = "documents", serializeArrayName = "uploadedDocuments", typeName = "document")
public class OrderDocumentModel extends AbstractApiDocumentModelWithFile<AdlOrderDocumentFileModel, UserModel> {
    /**
     * Address enumeration.
     */
    public enum AddressType {
        /**
         * Physical address.
         */
        PHYSICAL,


        /**
         * Delivery address.
         */
        DELIVERY,


        /**
         * Institute address.
         */
        INSTITUTE,


        /**
         * Caretaker address.
         */
        CARETAKER,


        /**
         * Custodian address.
         */
        CUSTODIAN,
    }

    /**
     * Prescription status enumeration.
     */
    public enum PrescriptionStatus {
        /**
         * Unknown status of prescription.
         */
        UNKNOWN,


        /**
         * Prescription is present.
         */
        PRESENT,


        /**
         * Prescription is requested.
         */
        REQUESTED,
    }


    /**
     * Address receiver name.
     */
    @AoeApiField
    @DatabaseField
    public String receiverName;

    /**
     * Address street.
     */
    @AoeApiField
    @DatabaseField
    public String street;

    /**
     * Address city.
     */
    @AoeApiField
    @DatabaseField
    public String city;

    /**
     * Address zip code.
     */
    @AoeApiField
    @DatabaseField
    public String zipcode;

    /**
     * Address country.
     */
    @AoeApiField
    @DatabaseField
    public String country;


    /**
     * Order document invoice name.
     */
    @AoeApiField
    @DatabaseField
    public String invoiceReceiverName;

    /**
     * Invoice address street.
     */
    @AoeApiField
    @DatabaseField
    public String invoiceStreet;

    /**
     * Invoice address city.
     */
    @AoeApiField
    @DatabaseField
    public String invoiceCity;

    /**
     * Invoice address zip code.
     */
    @AoeApiField
    @DatabaseField
    public String invoiceZipcode;

    /**
     * Invoice address country.
     */
    @AoeApiField
    @DatabaseField
    public String invoiceCountry;


    /**
     * Reference to the patient model.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField(foreign = true)
    public PatientModel patient;

    /**
     * Reference to the doctor model.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField(foreign = true)
    public DoctorModel doctor;


    /**
     * List of all items assigned to this order document model.
     */
    @AoeApiField(deserializeChilds = true)
    @ForeignCollectionField
    public ForeignCollection<OrderItemModel> items;

    /**
     * Order document destination.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField
    public AddressType destination;

    /**
     * Order document prescription status.
     */
    @AoeApiField(deserializeField = true)
    @DatabaseField
    public PrescriptionStatus prescriptionStatus;

    /**
     * List of all mappings of workers that will be responsible for this order document model.
     */
    @AoeApiField(deserializeChilds = true, deserializeName = "workers", serializeName = "workers")
    @ForeignCollectionField
    public ForeignCollection<OrderDocumentUserMapping> workerMappings;


    /**
     * Shows if this model is currently saved in synchronized database.
     */
    @DatabaseField
    public boolean synced = false;


    /**
     * Deletes the items, worker mappings and attached file of this document, but not the document
     * row itself. Returns false if any database call fails. No transaction is opened here, so rows
     * deleted before the failure stay deleted unless the caller wraps the call in one.
     */
    public boolean deleteChildren(AdlDatabaseHelper database) {
        try {
            final Dao<OrderItemModel, Long> itemDao = database.getDao(OrderItemModel.class);
            final Dao<OrderDocumentUserMapping, Long> mappingDao =
                    database.getDao(OrderDocumentUserMapping.class);
            final Dao<AdlOrderDocumentFileModel, Long> fileDao =
                    database.getDao(AdlOrderDocumentFileModel.class);

            // The items and workerMappings collections are only filled when this object was read
            // through ORMLite. On an instance built in code they are null and this loop throws.
            for (final OrderItemModel item : items) {
                itemDao.delete(item);
            }

            for (final OrderDocumentUserMapping mapping : workerMappings) {
                mappingDao.delete(mapping);
            }

            // A document may have no file, so this step is skipped when none is attached.
            if (file != null) {
                // An ORMLite foreign field holds only the id until it is refreshed. The refresh
                // loads the full file row so the file on disk can be located.
                fileDao.refresh(file);

                // The file on disk is removed before its row. Once the row is gone, nothing refers
                // to the file any more.
                final File fileToDelete = file.getFileIfExist();
                if (fileToDelete != null) {
                    fileToDelete.delete();
                }

                fileDao.delete(file);
            }

            return true;
        }
        catch (final SQLException sqle) {
            // Failures are only logged. Callers must check the returned flag before deleting the
            // document itself.
            sqle.printStackTrace();

            return false;
        }
    }
}
