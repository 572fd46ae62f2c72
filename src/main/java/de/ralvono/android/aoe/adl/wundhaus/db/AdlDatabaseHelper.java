/*
 * Opens the app's ORMLite database through AbstractDatabaseHelper with AdlContract, the Session
 * singleton and the raw ORMLite config resource, then removes two database files by name in the
 * constructor. onCreate only delegates to the base class. onUpgrade brings an older schema forward
 * with raw SQL in steps. Each step is guarded by its own version threshold and its own try, so the
 * steps add up, and one failing step does not stop the later ones.
 */
package de.ralvono.android.aoe.adl.wundhaus.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.CompanyModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientProfileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.db.AbstractDatabaseHelper;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public class AdlDatabaseHelper extends AbstractDatabaseHelper<AdlContract, Session> {
	public AdlDatabaseHelper(Context context) {
		// super must come first in a Java constructor, so the file deletions run after the base
		// helper is built.
		super(context, new AdlContract(), Session_.getInstance_(context), R.raw.ormlite_config);

		// delete old database without crypto layer
		context.deleteDatabase("adl_wundhaus.db");
		// delete encrypted database
		context.deleteDatabase("adl_wundhaus_crypted.db");
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		super.onCreate(database, connectionSource);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// The checks are separate ifs, not else-ifs. A database at 2017081601 skips the first two
		// steps and runs the 2018012201, 2018021201 and 2019091802 steps in that order.
		if (oldVersion < 2015092901) {
			try {
				Dao<PatientModel, Long> patientDao = getDao(PatientModel.class);
				// DEFAULT 1 fills the new column on existing rows, so records already present are
				// marked synced.
				patientDao.executeRaw("ALTER TABLE `patient` ADD COLUMN synced BOOLEAN DEFAULT 1;");

				Dao<WoundDocumentModel, Long> woundDocumentDao = getDao(WoundDocumentModel.class);
				woundDocumentDao.executeRaw("ALTER TABLE `wound_document` ADD COLUMN synced BOOLEAN DEFAULT 1;");

				Dao<OrderDocumentModel, Long> orderDocumentDao = getDao(OrderDocumentModel.class);
				orderDocumentDao.executeRaw("ALTER TABLE `order_document` ADD COLUMN synced BOOLEAN DEFAULT 1;");

				Dao<InstituteModel, Long> instituteDao = getDao(InstituteModel.class);
				instituteDao.executeRaw("ALTER TABLE `institute` ADD COLUMN synced BOOLEAN DEFAULT 1;");

				Dao<DoctorModel, Long> doctorDao = getDao(DoctorModel.class);
				doctorDao.executeRaw("ALTER TABLE `doctor` ADD COLUMN synced BOOLEAN DEFAULT 1;");
			} catch (SQLException ex) {
				Log.e("AbstractDatabaseHelper", ex.getLocalizedMessage(), ex);
			}
		}

		if (oldVersion < 2017081601) {
			try {
				Dao<PatientModel, Long> patientDao = getDao(PatientModel.class);
				// The new column is nullable text with no default, so existing patients hold null
				// there.
				patientDao.executeRaw("ALTER TABLE `patient` ADD COLUMN providerNumber VARCHAR;");
			} catch (SQLException ex) {
				Log.e("AbstractDatabaseHelper", ex.getLocalizedMessage(), ex);
			}
		}

		if (oldVersion < 2018012201) {
			try {
				// The PatientProfileModel table is created first, before patient gets its
				// patientProfile_id column.
				TableUtils.createTableIfNotExists(connectionSource, PatientProfileModel.class);

				Dao<CompanyModel, Long> companyDao = getDao(CompanyModel.class);
				companyDao.executeRaw("ALTER TABLE `company` ADD COLUMN patientProfileRequired BOOLEAN DEFAULT 0;");

				Dao<PatientModel, Long> patientDao = getDao(PatientModel.class);
				patientDao.executeRaw("ALTER TABLE `patient` ADD COLUMN patientProfile_id LONG");

				Dao<WoundDocumentModel, Long> woundDocumentDoa = getDao(WoundDocumentModel.class);
				woundDocumentDoa.executeRaw("ALTER TABLE `wound_document` ADD COLUMN woundHealingFactorDiabetesMellitus BOOLEAN DEFAULT 0");
				woundDocumentDoa.executeRaw("ALTER TABLE `wound_document` ADD COLUMN painQuality VARCHAR");
				woundDocumentDoa.executeRaw("ALTER TABLE `wound_document` ADD COLUMN painQuantity VARCHAR");
				woundDocumentDoa.executeRaw("ALTER TABLE `wound_document` ADD COLUMN woundAdditionalText VARCHAR");

				Dao<WoundModel, Long> woundDao = getDao(WoundModel.class);
				woundDao.executeRaw("ALTER TABLE `wound` ADD COLUMN woundHealed BOOLEAN DEFAULT 0");

				Dao<UserModel, Long> userDao = getDao(UserModel.class);
				// After the new columns are added, initiallySynced is reset to false on every user
				// row.
				userDao.executeRaw("UPDATE `users` SET initiallySynced = FALSE;");
			} catch (SQLException ex) {
				Log.e("AbstractDatabaseHelper", ex.getLocalizedMessage(), ex);
			}
		}

		if (oldVersion < 2018021201) {
			try {
				Dao<OrderDocumentModel, Long> orderDao = getDao(OrderDocumentModel.class);
				orderDao.executeRaw("ALTER TABLE `order_document` ADD COLUMN doctor_id LONG;");
			} catch (SQLException ex) {
				Log.e("AbstractDatabaseHelper", ex.getLocalizedMessage(), ex);
			}
		}

		if (oldVersion < 2019091802) {
			try {
				Dao<PatientModel, Long> patientDao = getDao(PatientModel.class);
				// The column is added without a default, so the UPDATE that follows sets 0 on
				// every existing row instead of leaving them null.
				patientDao.executeRaw("ALTER TABLE `patient` ADD COLUMN patientCloud BOOLEAN");
				patientDao.executeRaw("UPDATE `patient` SET patientCloud = 0");
			} catch (SQLException ex) {
				Log.e("AbstractDatabaseHelper", ex.getLocalizedMessage(), ex);
			}
		}
	}
}
