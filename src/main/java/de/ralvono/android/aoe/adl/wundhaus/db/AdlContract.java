/*
 * Describes the app's local database for AbstractContract: its file name, its schema version and
 * the model classes that map to tables. AdlDatabaseHelper passes a new instance to its base helper
 * and compares the stored version against its own thresholds in onUpgrade. This contract and those
 * upgrade steps therefore have to change together.
 */
package de.ralvono.android.aoe.adl.wundhaus.db;

import de.ralvono.android.aoe.adl.wundhaus.model.AdlImageFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlLogoFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlOrderDocumentFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlWoundDocumentFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.CompanyModel;
import de.ralvono.android.aoe.adl.wundhaus.model.CustodianModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DistrictModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateAmountModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateColorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateSmellModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateTextureModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentUserMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderItemModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientProfileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductUnitMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentProductMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentUserMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.db.AbstractContract;
import de.ralvono.android.aoe.model.SequenceModel;

public class AdlContract extends AbstractContract {
	/**
	 * Holds the schema version as a single enum constant. LATEST equals the highest threshold
	 * tested in AdlDatabaseHelper.onUpgrade. Adding an upgrade step means raising LATEST to at
	 * least the new threshold; otherwise a database stored at the old version is never upgraded
	 * past it.
	 */
	public enum Version {
		LATEST(2019091802);

		int mVersion;
		Version(int version) {
			mVersion = version;
		}

		public int version() {
			return mVersion;
		}
	}


	private static final String DATABASE_NAME = "adl_wundhaus_crypted.db";

	/**
	 * Set once when the class loads, from LATEST.
	 */
	private static final int DATABASE_VERSION = Version.LATEST.version();

	/**
	 * getModelClasses hands out each class listed here. PatientProfileModel is also created during
	 * upgrade with createTableIfNotExists. SequenceModel comes from the shared library's model
	 * package rather than this app's.
	 */
	public static final Class<?>[] MODEL_CLASSES = {
			AdlImageFileModel.class,
			AdlLogoFileModel.class,
			AdlWoundDocumentFileModel.class,
			AdlOrderDocumentFileModel.class,
			CompanyModel.class,
			CustodianModel.class,
			DistrictModel.class,
			DoctorModel.class,
			ExudateAmountModel.class,
			ExudateColorModel.class,
			ExudateSmellModel.class,
			ExudateTextureModel.class,
			InstituteModel.class,
			OrderDocumentModel.class,
			OrderDocumentUserMapping.class,
			OrderItemModel.class,
			PatientLocationModel.class,
			PatientProfileModel.class,
			PatientModel.class,
			ProductModel.class,
			ProductUnitMapping.class,
			UnitModel.class,
			UserModel.class,
			WoundDocumentModel.class,
			WoundDocumentProductMapping.class,
			WoundDocumentUserMapping.class,
			WoundModel.class,
			SequenceModel.class
	};

	@Override
	public String getDatabaseName() {
		return DATABASE_NAME;
	}

	@Override
	public Class<?>[] getModelClasses() {
		// Returns the same array instance on every call.
		return MODEL_CLASSES;
	}

	@Override
	public int getDatabaseVersion() {
		return DATABASE_VERSION;
	}
}
