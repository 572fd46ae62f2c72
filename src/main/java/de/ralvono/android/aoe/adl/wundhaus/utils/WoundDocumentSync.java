/*
 * Synchronizes the signed-in user's wound documents with the server through one document-with-file
 * call. sync() gathers the remote ids already known locally, then hands the API two handlers: a
 * serializer that writes each outgoing document as JSON, and a response handler that stores what
 * comes back. Related records (products, workers, patient, doctor, exudate lookups, wound, image)
 * leave the device as remote ids or nested objects. They return as child read contexts, which
 * createOrUpdateChilds turns into local rows linked to the document. Nearly every query and lookup
 * is scoped to the current session user.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.table.DatabaseTableConfig;

import cz.msebera.android.httpclient.Header;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlImageFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlWoundDocumentFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateAmountModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateColorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateSmellModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateTextureModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentProductMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentUserMapping;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.api.AbstractApi;
import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.BaseDocumentWithFileApiJsonSerializerHandler;
import de.ralvono.android.aoe.api.ChangedData;
import de.ralvono.android.aoe.api.SyncDocumentWithFileResponseHandler;
import de.ralvono.android.aoe.api.SyncError;
import de.ralvono.android.aoe.model.SequenceModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;
import de.ralvono.android.aoe.util.ApiJsonSerializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.jdeferred.Promise;

/**
 * AndroidAnnotations fills the annotated fields below only when the bean is obtained through its
 * generated subclass; an instance built with new leaves the context, API and session fields null.
 */
@EBean
public class WoundDocumentSync extends Sync {
	@RootContext
	Context mContext;

	/**
	 * Injected API bean; getApi() returns it, and both sync() and
	 * createWoundDocumentDeserializer() reach the server helpers through that accessor rather than
	 * the field.
	 */
	@Bean
	AdlApi mApi;

	/**
	 * Injected session providing the current user and the database password; the code reads it
	 * both through getSession() and directly as mSession, so the two must refer to the same
	 * object.
	 */
	@Bean
	Session mSession;

	/**
	 * Accessor for the injected API; createWoundDocumentDeserializer wraps its result in
	 * Objects.requireNonNull, so a missing injection fails there with a NullPointerException
	 * instead of deeper inside the handler.
	 */
	protected AdlApi getApi() {
		return mApi;
	}

	/**
	 * Accessor for the injected session; every guard in this class checks both this result and its
	 * user before using the user id.
	 */
	protected Session getSession() {
		return mSession;
	}

	public static final String TAG = "WoundDocumentSync";

	/**
	 * Turns one of the four therapy product mapping collections into the list of product remote
	 * ids that the server receives. Each mapping is refreshed, then its product is refreshed
	 * through the product DAO so that remoteId is loaded. A SQLException on one mapping is printed
	 * and that mapping is skipped, so the list can be shorter than the collection. Order follows
	 * collection iteration and duplicates are kept: mappings to products with remote ids 7, 9 and
	 * 9 yield [7, 9, 9]. Unlike the worker list in sync(), a product whose remoteId is null is
	 * still added as a null entry.
	 */
	private List<Long> getProductIdListByCollection(ForeignCollection<WoundDocumentProductMapping> mappings) {
		List<Long> result = new ArrayList<>();

		for (WoundDocumentProductMapping mapping : mappings) {
			try {
				// Reloading the mapping row brings in its current product reference before the
				// product itself is read.
				getDao(WoundDocumentProductMapping.class).refresh(mapping);
				ProductModel productModel = mapping.product;
				// The mapping's product is a foreign reference; refreshing it through its own DAO
				// fills the fields, including remoteId, that the result needs.
				getDao(ProductModel.class).refresh(productModel);
				if (productModel != null) {
					result.add(productModel.remoteId);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Result holder for requestNotSyncedResult. Both flags start false and are only ever switched
	 * to true. It is a non-static inner class, so creating it requires an enclosing
	 * WoundDocumentSync.
	 */
	public class WoundDocumentNotSyncedResult {
		/**
		 * True once any document owned by the current user points to a patient whose remoteId is
		 * null, meaning that patient has not reached the server yet.
		 */
		public boolean patients = false;
		/**
		 * True once any document owned by the current user points to a doctor whose remoteId is
		 * null.
		 */
		public boolean doctors = false;
	}

	/**
	 * Reports whether the user's documents reference patients or doctors that have no remote id
	 * yet. It scans every document whose owner_id matches the session user, with no filter on
	 * deleted or synced. Each linked patient or doctor is refreshed so its remoteId can be read.
	 * Without a session or a user, the result is all false. For example, documents A (patient has
	 * remoteId 5, doctor has none) and B (patient has none) give doctors = true after A and
	 * patients = true after B, and the loop stops at that point.
	 */
	public WoundDocumentNotSyncedResult requestNotSyncedResult() {
		WoundDocumentNotSyncedResult result = new WoundDocumentNotSyncedResult();

		// Both the session and its user must be present, because the owner filter below needs the
		// user id.
		if (getSession() != null && getSession().getUser() != null) {
			try {
				// Plain owner_id equality on the document table; the result may be empty, in which
				// case both flags stay false.
				List<WoundDocumentModel> documents = getDao(WoundDocumentModel.class).queryBuilder().where()
				                                                                     .eq("owner_id", getSession()
						                                                                     .getUser().id).query();

				for (WoundDocumentModel woundDocumentModel : documents) {
					// Once the patient flag is set, further patient refreshes are skipped, which
					// saves one query per remaining document.
					if (!result.patients && woundDocumentModel.patient != null) {
						getDao(PatientModel.class).refresh(woundDocumentModel.patient);
						if (woundDocumentModel.patient.remoteId == null) {
							result.patients = true;
						}
					}
					// Same short-circuit for doctors: only documents seen before the doctor flag
					// was set trigger a doctor refresh.
					if (!result.doctors && woundDocumentModel.doctor != null) {
						getDao(DoctorModel.class).refresh(woundDocumentModel.doctor);
						if (woundDocumentModel.doctor.remoteId == null) {
							result.doctors = true;
						}
					}
					// With both flags true nothing more can change, so the scan ends early.
					if (result.patients && result.doctors) {
						break;
					}
				}
			} catch (SQLException e) {
				// A database error stops the scan; flags already set are kept and returned as they
				// are.
				e.printStackTrace();
			}

		}
		return result;
	}

	/**
	 * Collects the remote ids of the user's documents that the server already knows and that can
	 * be synced. Rows qualify only if they have a remote_id, are not deleted, and have both
	 * doctor_id and patient_id set. Ids come back sorted ascending. Without a session user the
	 * method returns null rather than an empty list; with a user and no matching rows it returns
	 * an empty list.
	 */
	private List<Long> getRemoteIdsForWoundDocument() {
		List<Long> remoteIds = null;
		String statement;

		if (getSession() != null && getSession().getUser() != null) {
			Long userId = getSession().getUser().id;
			// The table name is read from the DAO's data class through ORMLite's
			// DatabaseTableConfig, so the raw SQL follows whatever table name the model is mapped
			// to. The user id is a Long, so it is appended as a number.
			statement = "SELECT " + "remote_id FROM " + DatabaseTableConfig.extractTableName(
					getDao(WoundDocumentModel.class).getDataClass()) + " WHERE remote_id IS NOT NULL AND deleted = 0"
					+ " AND doctor_id IS NOT NULL AND patient_id IS NOT NULL AND owner_id = " + userId +
					" ORDER BY remote_id ASC";

			// The readable database is opened with the session's database password; no selection
			// arguments are needed because the statement is fully built above.
			Cursor cursor = mDatabaseHelper.getReadableDatabase(getSession().getDBPassword()).rawQuery(statement, null);
			// Presizing with the row count lets the loop below fill the list without growing it.
			remoteIds = new ArrayList<>(cursor.getCount());
			// moveToFirst must run before any read, and the count check keeps an empty cursor from
			// entering the do-while body.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Column 0 is remote_id, the only column selected; the SQL already excludes
					// rows where it is NULL.
					remoteIds.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}
			// The cursor is closed once all rows have been copied into the list.
			cursor.close();
		}

		return remoteIds;
	}

	/**
	 * Starts one sync run and returns the API's promise directly, without waiting. The known
	 * remote ids, the model and file classes, an outgoing serializer and a response handler are
	 * passed to syncDocumentWithFileForOrmLite. Outgoing documents are written field by field by
	 * the serializer. Incoming data is parsed by the deserializer from
	 * createWoundDocumentDeserializer, then stored by createOrUpdateChilds and finished in
	 * onSyncDownloadSuccess.
	 */
	public Promise<Boolean, Throwable, Void> sync() {
		// This is null when there is no session user and is passed on as is.
		List<Long> remoteIds = getRemoteIdsForWoundDocument();

		// The two strings name the document type and the sync action on the server side.
		return getApi().syncDocumentWithFileForOrmLite("woundDocument", "syncDocuments", remoteIds,
		                                               WoundDocumentModel.class, AdlWoundDocumentFileModel.class,
		                                               new BaseDocumentWithFileApiJsonSerializerHandler<WoundDocumentModel, AdlWoundDocumentFileModel>(
				                                               AdlWoundDocumentFileModel.class, getSession()) {

			                                               // Called for each field of each outgoing document;
			                                               // it returns whether the field was written. The
			                                               // named cases replace the default encoding, and
			                                               // every one of them writes exactly one JSON value in
			                                               // place of the field so the writer stays balanced.
			                                               // Any other field goes to the base handler, whose
			                                               // return value is passed back unchanged.
			                                               @Override
			                                               public boolean serializeField(JsonWriter writer,
			                                                                             WoundDocumentModel instance,
			                                                                             Object value, Field field,
			                                                                             AoeApiField aoeApiField,
			                                                                             HashMap<Class, LongSparseArray<Object>> changeCheckValueMap)
					                                               throws IOException, IllegalAccessException {
				                                               // Logs every serialized field name at debug level
				                                               // under the tag DEBUG, not under TAG.
				                                               Log.d("DEBUG", "serialize: " + field.getName());
				                                               // Starts as true; only the default branch can change
				                                               // it, by taking the base handler's answer.
				                                               boolean handled = true;
				                                               switch (field.getName()) {
					                                               // The four free-text lists are written as JSON
					                                               // string arrays straight from the document instance,
					                                               // not from the value argument.
					                                               case "therapyCleaningProductFreeTexts":
						                                               ApiJsonSerializer.writeSimpleArray(writer,
						                                                                                  String.class,
						                                                                                  instance.therapyCleaningProductFreeTexts);
						                                               break;
					                                               case "therapyFillingProductFreeTexts":
						                                               ApiJsonSerializer.writeSimpleArray(writer,
						                                                                                  String.class,
						                                                                                  instance.therapyFillingProductFreeTexts);
						                                               break;
					                                               case "therapyCoveringProductFreeTexts":
						                                               ApiJsonSerializer.writeSimpleArray(writer,
						                                                                                  String.class,
						                                                                                  instance.therapyCoveringProductFreeTexts);
						                                               break;
					                                               case "therapyFixingProductFreeTexts":
						                                               ApiJsonSerializer.writeSimpleArray(writer,
						                                                                                  String.class,
						                                                                                  instance.therapyFixingProductFreeTexts);
						                                               break;
					                                               // Product mappings leave the device as arrays of
					                                               // product remote ids. For example, two cleaning
					                                               // products with remote ids 12 and 40 give [12, 40].
					                                               // deserializeWoundProductMapping reads the same
					                                               // shape back.
					                                               case "therapyCleaningProductMappings":
						                                               ApiJsonSerializer.writeSimpleArray(writer,
						                                                                                  Long.class,
						                                                                                  getProductIdListByCollection(
								                                                                                  instance.therapyCleaningProductMappings));
						                                               break;
					                                               case "therapyFillingProductMappings":
						                                               ApiJsonSerializer.writeSimpleArray(writer,
						                                                                                  Long.class,
						                                                                                  getProductIdListByCollection(
								                                                                                  instance.therapyFillingProductMappings));
						                                               break;
					                                               case "therapyCoveringProductMappings":
						                                               ApiJsonSerializer.writeSimpleArray(writer,
						                                                                                  Long.class,
						                                                                                  getProductIdListByCollection(
								                                                                                  instance.therapyCoveringProductMappings));
						                                               break;
					                                               case "therapyFixingProductMappings":
						                                               ApiJsonSerializer.writeSimpleArray(writer,
						                                                                                  Long.class,
						                                                                                  getProductIdListByCollection(
								                                                                                  instance.therapyFixingProductMappings));
						                                               break;
					                                               // The wound is sent as a nested object rather than
					                                               // as an id. It is refreshed first so that all its
					                                               // columns are loaded before serialization.
					                                               case "wound":
						                                               WoundModel wound = (WoundModel) value;
						                                               try {
							                                               getDao(WoundModel.class).refresh(wound);
						                                               } catch (SQLException e) {
							                                               e.printStackTrace();
						                                               }
						                                               ApiJsonSerializer.writeObject(writer, wound,
						                                                                             new ApiJsonSerializer.ApiJsonSerializerHandler<WoundModel>(
								                                                                             getSession()) {
							                                                                             // Nested wound serializer: only the wound's patient
							                                                                             // needs special handling, and it is sent as the
							                                                                             // patient's remote id rather than a full object; all
							                                                                             // other wound fields use the base handler.
							                                                                             @Override
							                                                                             public boolean serializeField(
									                                                                             JsonWriter writer,
									                                                                             WoundModel instance,
									                                                                             Object value,
									                                                                             Field field,
									                                                                             AoeApiField aoeApiField,
									                                                                             HashMap<Class, LongSparseArray<Object>> changeCheckValueMap)
									                                                                             throws IOException,
									                                                                             IllegalAccessException {
								                                                                             boolean handled =
										                                                                             true;
								                                                                             switch (field.getName()) {
									                                                                             case "patient":
										                                                                             PatientModel patientModel = (PatientModel) value;
										                                                                             try {
											                                                                             getDao(
													                                                                             PatientModel.class)
													                                                                             .refresh(
															                                                                             patientModel);
										                                                                             } catch (
												                                                                             SQLException e) {
											                                                                             e.printStackTrace();
										                                                                             }

										                                                                             // A wound without a patient writes JSON null. A
										                                                                             // patient that has no remoteId also comes out as
										                                                                             // null, because JsonWriter writes null for a null
										                                                                             // Number.
										                                                                             if (patientModel != null) {
											                                                                             writer.value(
													                                                                             patientModel.remoteId);
										                                                                             } else {
											                                                                             writer.nullValue();
										                                                                             }
										                                                                             break;
									                                                                             default:
										                                                                             handled =
												                                                                             super.serializeField(
														                                                                             writer,
														                                                                             instance,
														                                                                             value,
														                                                                             field,
														                                                                             aoeApiField,
														                                                                             changeCheckValueMap);
										                                                                             break;
								                                                                             }

								                                                                             return handled;
							                                                                             }
						                                                                             },
						                                                                             changeCheckValueMap);
						                                               // The outer field counts as handled whatever the
						                                               // nested handler returned, since the wound object
						                                               // has already been written.
						                                               handled = true;
						                                               break;
					                                               // Worker mappings are sent as an array of user
					                                               // remote ids. Unlike products, users without a
					                                               // remoteId are left out. For example, three workers
					                                               // of which one exists only locally produce a
					                                               // two-element array.
					                                               case "workerMappings": {
						                                               List<Long> result = new ArrayList<>();
						                                               for (WoundDocumentUserMapping workerMapping : instance.workerMappings) {
							                                               try {
								                                               // Refreshing the mapping, then the user, loads the
								                                               // user's remoteId; a SQLException drops only that
								                                               // worker from the array.
								                                               getDao(WoundDocumentUserMapping.class)
										                                               .refresh(workerMapping);
								                                               UserModel userModel = workerMapping.user;
								                                               getDao(UserModel.class).refresh(userModel);
								                                               if (userModel != null &&
								                                                   userModel.remoteId != null) {
									                                               result.add(userModel.remoteId);
								                                               }
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }
						                                               }

						                                               ApiJsonSerializer
								                                               .writeSimpleArray(writer, Long.class,
								                                                                 result);
						                                               handled = true;
						                                               break;
					                                               }
					                                               // Enum fields are sent by their toString value; a
					                                               // missing classification becomes JSON null.
					                                               case "dekubitusClassification":
						                                               writer.value(
								                                               instance.dekubitusClassification != null ?
										                                               instance.dekubitusClassification
												                                               .toString() : null);
						                                               break;
					                                               case "woundLocation":
						                                               writer.value(instance.woundLocation != null ?
								                                                            instance.woundLocation.toString() :
								                                                            null);
						                                               break;
					                                               // A missing pain quality is sent as PainQuality.none
					                                               // instead of null, so the server always receives a
					                                               // value. The deserializer maps a null back to none
					                                               // in the same way.
					                                               case "painQuality":
						                                               writer.value(
								                                               instance.painQuality != null ?
										                                               instance.painQuality.toString() :
										                                               WoundDocumentModel.PainQuality.none
												                                               .toString());
						                                               break;
					                                               // A missing pain quantity is sent as
					                                               // PainQuantity.zero, which the deserializer mirrors
					                                               // on the way back.
					                                               case "painQuantity":
						                                               writer
								                                               .value(instance.painQuantity != null ?
										                                             instance.painQuantity.toString() :
										                                             WoundDocumentModel.PainQuantity.zero
												                                             .toString());
						                                               break;
					                                               case "woundType":
						                                               writer.value(instance.woundType != null ?
								                                                            instance.woundType.toString() :
								                                                            null);
						                                               break;
					                                               // The doctor is sent by remote id. Both a missing
					                                               // doctor and a doctor without a remoteId end up as
					                                               // JSON null; requestNotSyncedResult reports the
					                                               // second case separately.
					                                               case "doctor":
						                                               DoctorModel doctor = (DoctorModel) value;
						                                               try {
							                                               getDao(DoctorModel.class).refresh(doctor);
						                                               } catch (SQLException e) {
							                                               e.printStackTrace();
						                                               }

						                                               if (doctor != null) {
							                                               writer.value(doctor.remoteId);
						                                               } else {
							                                               writer.nullValue();
						                                               }
						                                               break;
					                                               // The patient follows the same rule as the doctor:
					                                               // remote id, or JSON null when the patient is
					                                               // missing or has no remoteId.
					                                               case "patient":
						                                               PatientModel patientModel = (PatientModel) value;
						                                               try {
							                                               getDao(PatientModel.class)
									                                               .refresh(patientModel);
						                                               } catch (SQLException e) {
							                                               e.printStackTrace();
						                                               }

						                                               if (patientModel != null) {
							                                               writer.value(patientModel.remoteId);
						                                               } else {
							                                               writer.nullValue();
						                                               }
						                                               break;
					                                               // The four exudate lookups share one pattern. A
					                                               // present model is refreshed only to read its
					                                               // remoteId, which is then written; an absent one
					                                               // writes JSON null.
					                                               case "exudateAmount":
						                                               ExudateAmountModel exudateAmountModel =
								                                               (ExudateAmountModel) value;
						                                               if (exudateAmountModel != null) {
							                                               try {
								                                               getDao(ExudateAmountModel.class)
										                                               .refresh(exudateAmountModel);
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }

							                                               writer.value(exudateAmountModel.remoteId);
							                                               handled = true;
						                                               } else {
							                                               writer.nullValue();
							                                               handled = true;
						                                               }
						                                               break;
					                                               case "exudateColor":
						                                               ExudateColorModel exudateColorModel =
								                                               (ExudateColorModel) value;
						                                               if (exudateColorModel != null) {
							                                               try {
								                                               getDao(ExudateColorModel.class)
										                                               .refresh(exudateColorModel);
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }

							                                               writer.value(exudateColorModel.remoteId);
							                                               handled = true;
						                                               } else {
							                                               writer.nullValue();
							                                               handled = true;
						                                               }
						                                               break;
					                                               case "exudateSmell":
						                                               ExudateSmellModel exudateSmellModel =
								                                               (ExudateSmellModel) value;
						                                               if (exudateSmellModel != null) {
							                                               try {
								                                               getDao(ExudateSmellModel.class)
										                                               .refresh(exudateSmellModel);
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }

							                                               writer.value(exudateSmellModel.remoteId);
							                                               handled = true;
						                                               } else {
							                                               writer.nullValue();
							                                               handled = true;
						                                               }
						                                               break;
					                                               case "exudateTexture":
						                                               ExudateTextureModel exudateTextureModel =
								                                               (ExudateTextureModel) value;
						                                               if (exudateTextureModel != null) {
							                                               try {
								                                               getDao(ExudateTextureModel.class)
										                                               .refresh(exudateTextureModel);
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }

							                                               writer.value(exudateTextureModel.remoteId);
							                                               handled = true;
						                                               } else {
							                                               writer.nullValue();
							                                               handled = true;
						                                               }
						                                               break;
					                                               // The image is sent as a nested object whose path
					                                               // field carries an upload key instead of a device
					                                               // path; a document without an image writes JSON
					                                               // null.
					                                               case "image":
						                                               if (value != null) {
							                                               AdlImageFileModel imageFileModel =
									                                               (AdlImageFileModel) value;
							                                               try {
								                                               getDao(AdlImageFileModel.class)
										                                               .refresh(imageFileModel);
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }
							                                               ApiJsonSerializer.writeObject(writer,
							                                                                             imageFileModel,
							                                                                             new ApiJsonSerializer.ApiJsonSerializerHandler<AdlImageFileModel>(
									                                                                             getSession()) {
								                                                                             // Nested image serializer: only the path field is
								                                                                             // handled here, and every other image field is
								                                                                             // delegated to the base handler.
								                                                                             @Override
								                                                                             public boolean serializeField(
										                                                                             JsonWriter writer,
										                                                                             AdlImageFileModel instance,
										                                                                             Object value,
										                                                                             Field field,
										                                                                             AoeApiField aoeApiField,
										                                                                             HashMap<Class, LongSparseArray<Object>> changeCheckValueMap)
										                                                                             throws IOException,
										                                                                             IllegalAccessException {
									                                                                             boolean handled =
											                                                                             true;
									                                                                             if (field
											                                                                             .getName()
											                                                                             .equals(
													                                                                             "path")) {
										                                                                             // The image is reloaded so that the deleted flag,
										                                                                             // remoteId and path checked next reflect the stored
										                                                                             // row.
										                                                                             try {
											                                                                             getDao(
													                                                                             AdlImageFileModel.class)
													                                                                             .refresh(
															                                                                             instance);
										                                                                             } catch (
												                                                                             SQLException e) {
											                                                                             e.printStackTrace();
										                                                                             }

										                                                                             // Only new local images are uploaded; the path becomes a request param key
										                                                                             if (!instance.deleted &&
										                                                                                 instance.remoteId ==
										                                                                                 null &&
										                                                                                 instance.path !=
										                                                                                 null) {
											                                                                             File file = new File(
													                                                                             instance.path);
											                                                                             // A recorded path whose file is gone from disk falls
											                                                                             // through to the null path below instead of failing.
											                                                                             if (file.exists()) {
												                                                                             // The file is registered in the outgoing request
												                                                                             // parameters under a fresh unique key, and that key
												                                                                             // is written as the JSON path. The JSON value
												                                                                             // therefore names the request parameter that carries
												                                                                             // the file.
												                                                                             String key = getNextUniqueFilename();
												                                                                             mRequestParams
														                                                                             .put(key,
														                                                                                  file);
												                                                                             writer.value(
														                                                                             key);
												                                                                             // The early return skips the nullValue below, which
												                                                                             // would otherwise add a second value for this field.
												                                                                             return handled;
											                                                                             }
										                                                                             }

										                                                                             // Images that are deleted, already on the server,
										                                                                             // have no path, or have no file on disk send a null
										                                                                             // path, so a device file path never appears in the
										                                                                             // JSON.
										                                                                             writer
												                                                                             .nullValue();
									                                                                             } else {
										                                                                             handled =
												                                                                             super.serializeField(
														                                                                             writer,
														                                                                             instance,
														                                                                             value,
														                                                                             field,
														                                                                             aoeApiField,
														                                                                             changeCheckValueMap);
									                                                                             }

									                                                                             return handled;
								                                                                             }
							                                                                             },
							                                                                             changeCheckValueMap);
							                                               // Counts as handled because the nested object has
							                                               // already been written.
							                                               handled = true;
						                                               } else {
							                                               writer.nullValue();
							                                               handled = true;
						                                               }

						                                               break;
					                                               // Every field not named above, including ones this
					                                               // class does not know about, uses the base handler's
					                                               // encoding.
					                                               default:
						                                               handled = super.serializeField(writer, instance,
						                                                                              value, field,
						                                                                              aoeApiField,
						                                                                              changeCheckValueMap);
						                                               break;
				                                               }

				                                               return handled;
			                                               }
		                                               },
		                                               new SyncDocumentWithFileResponseHandler<WoundDocumentModel, AdlWoundDocumentFileModel>(
				                                               WoundDocumentModel.class, AdlWoundDocumentFileModel.class,
				                                               mSession.getUser(), createWoundDocumentDeserializer()) {
			                                               // Stores the child records for one received
			                                               // document. All existing product mappings of the
			                                               // document are deleted first and then rebuilt from
			                                               // the child contexts, so the server's lists replace
			                                               // the local ones. Worker mappings, the image and the
			                                               // wound are created or updated as they are found. At
			                                               // the end, the document is marked synced and saved.
			                                               // A SQLException in any step is printed, and the
			                                               // remaining steps still run.
			                                               @Override
			                                               public void createOrUpdateChilds(WoundDocumentModel instance,
			                                                                                ApiJsonDeserializer.ReadContext context) {
				                                               // A null document is ignored; nothing is deleted or
				                                               // marked synced.
				                                               if (instance != null) {
					                                               try {
						                                               // Clearing all four product lists before re-adding
						                                               // is what keeps repeated syncs from piling up
						                                               // duplicate mappings; worker mappings are not
						                                               // cleared here, only created or updated below.
						                                               getDao(WoundDocumentProductMapping.class)
								                                               .delete(instance.therapyCleaningProductMappings);
						                                               getDao(WoundDocumentProductMapping.class)
								                                               .delete(instance.therapyFillingProductMappings);
						                                               getDao(WoundDocumentProductMapping.class)
								                                               .delete(instance.therapyCoveringProductMappings);
						                                               getDao(WoundDocumentProductMapping.class)
								                                               .delete(instance.therapyFixingProductMappings);
					                                               } catch (SQLException e) {
						                                               e.printStackTrace();
					                                               }

					                                               // Child contexts are filled by deserializeChilds,
					                                               // which keys each one by its instance.
					                                               for (ApiJsonDeserializer.ReadContext childContext : context
							                                               .childContexts.values()) {
						                                               if (childContext.instance instanceof WoundDocumentProductMapping) {
							                                               WoundDocumentProductMapping woundDocumentProductMappingModel = (WoundDocumentProductMapping) childContext.instance;

							                                               Log.d("DEBUG", childContext.typeName);

							                                               // The type name is the list name given by
							                                               // deserializeWoundProductMapping, and it decides
							                                               // which of the four back-references links this
							                                               // mapping to the document. For example,
							                                               // "therapyFillingProductMappings" sets
							                                               // therapyFillingWoundDocument, so the mapping
							                                               // appears in that collection only.
							                                               switch (childContext.typeName) {
								                                               case "therapyCleaningProductMappings":
									                                               woundDocumentProductMappingModel.therapyCleaningWoundDocument =
											                                               instance;
									                                               break;
								                                               case "therapyFillingProductMappings":
									                                               woundDocumentProductMappingModel.therapyFillingWoundDocument =
											                                               instance;
									                                               break;
								                                               case "therapyCoveringProductMappings":
									                                               woundDocumentProductMappingModel.therapyCoveringWoundDocument =
											                                               instance;
									                                               break;
								                                               case "therapyFixingProductMappings":
									                                               woundDocumentProductMappingModel.therapyFixingWoundDocument =
											                                               instance;
									                                               break;
							                                               }

							                                               try {
								                                               // The mapping is saved after its back-reference is
								                                               // set, so the stored row points at this document.
								                                               getDao(WoundDocumentProductMapping.class)
										                                               .createOrUpdate(
												                                               woundDocumentProductMappingModel);
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }
						                                               } else if (childContext.instance instanceof
								                                               WoundDocumentUserMapping) {
							                                               // Worker mappings carry a single link, document, so
							                                               // no type name is needed to place them.
							                                               WoundDocumentUserMapping woundDocumentUserMapping =
									                                               (WoundDocumentUserMapping) childContext.instance;
							                                               woundDocumentUserMapping.document = instance;
							                                               try {
								                                               getDao(WoundDocumentUserMapping.class)
										                                               .createOrUpdate(
												                                               woundDocumentUserMapping);
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }
						                                               } else if (childContext.instance instanceof
								                                               AdlImageFileModel) {
							                                               AdlImageFileModel image =
									                                               (AdlImageFileModel) childContext
											                                               .instance;

							                                               // An image with no local id replaces the document's
							                                               // current image: the old image row is deleted and
							                                               // the incoming path is set to null. An image that
							                                               // already has a local id keeps its path.
							                                               if (image.id == null &&
							                                                   instance.image != null) {
								                                               image.path = null;
								                                               try {
									                                               getDao(AdlImageFileModel.class)
											                                               .delete(instance.image);
								                                               } catch (SQLException e) {
									                                               e.printStackTrace();
								                                               }
							                                               }

							                                               // Images received here are assigned to the session
							                                               // user before saving.
							                                               image.owner_id = mSession.getUser().id;
							                                               try {
								                                               // Local ids come from the SequenceModel table rather
								                                               // than from the database. They are allocated before
								                                               // createOrUpdate so that the row is stored under a
								                                               // known id.
								                                               if (image.id == null) {
									                                               image.id = SequenceModel
											                                               .requestNextValue(
													                                               getDao(SequenceModel
															                                              .class),
													                                               AdlImageFileModel.class);
								                                               }

								                                               getDao(AdlImageFileModel.class)
										                                               .createOrUpdate(image);
								                                               // The document is linked to the saved image and
								                                               // stored as well, after getting a sequence id if it
								                                               // has none, so the image link is persisted together
								                                               // with the document.
								                                               instance.image = image;

								                                               if (instance.id == null) {
									                                               instance.id = SequenceModel
											                                               .requestNextValue(
													                                               getDao(SequenceModel
															                                              .class),
													                                               WoundDocumentModel.class);
								                                               }
								                                               getDao(WoundDocumentModel.class)
										                                               .createOrUpdate(instance);
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }
						                                               } else if (childContext.instance instanceof
								                                               WoundModel) {
							                                               WoundModel woundModel = (WoundModel) childContext
									                                               .instance;
							                                               // Looks up an existing local wound by remote id for
							                                               // the current user. When one exists, only selected
							                                               // fields are merged into it instead of saving the
							                                               // incoming object.
							                                               WoundModel localModel = Api
									                                               .ormLiteModelByRemoteId(
											                                               getDao(WoundModel.class),
											                                               woundModel.remoteId,
											                                               mSession.getUser().id);
							                                               if (localModel != null) {
								                                               boolean changed = false;
								                                               // Patients are compared by reference, so any
								                                               // distinct patient object counts as a change, even
								                                               // if it is the same row.
								                                               if (woundModel.patient !=
								                                                   localModel.patient) {
									                                               localModel.patient = woundModel.patient;
									                                               changed = true;
								                                               }
								                                               // Name and custom name are only taken when the
								                                               // server sends a non-null value that differs; a null
								                                               // from the server never clears the local value.
								                                               if (woundModel.name != null &&
								                                                   !woundModel.name
										                                                   .equals(localModel.name)) {
									                                               localModel.name = woundModel.name;
									                                               changed = true;
								                                               }
								                                               if (woundModel.customName != null &&
								                                                   !woundModel.customName
										                                                   .equals(localModel.customName)) {
									                                               localModel.customName =
											                                               woundModel.customName;
									                                               changed = true;
								                                               }
								                                               if (woundModel.woundHealed !=
								                                                   localModel.woundHealed) {
									                                               localModel.woundHealed =
											                                               woundModel.woundHealed;
									                                               changed = true;
								                                               }

								                                               // The modified stamp is copied only when a merged
								                                               // field actually changed. For example, if only
								                                               // woundHealed differs, the local wound takes the
								                                               // server's modified value; if nothing differs, the
								                                               // local stamp stays.
								                                               if (changed) {
									                                               localModel.modified =
											                                               woundModel.modified;
								                                               }

								                                               // From here on, the merged local row is the one that
								                                               // is saved and linked.
								                                               woundModel = localModel;
							                                               }

							                                               try {
								                                               // The wound is given the session user as owner and a
								                                               // sequence id if it is new. It is then saved, linked
								                                               // to the document, and the document is saved, in
								                                               // that order, so that the document's foreign key
								                                               // refers to a stored wound.
								                                               woundModel.owner_id =
										                                               mSession.getUser().id;
								                                               if (woundModel.id == null) {
									                                               woundModel.id = SequenceModel
											                                               .requestNextValue(
													                                               getDao(SequenceModel
															                                              .class),
													                                               WoundModel.class);
								                                               }
								                                               getDao(WoundModel.class)
										                                               .createOrUpdate(woundModel);
								                                               instance.wound = woundModel;

								                                               if (instance.id == null) {
									                                               instance.id = SequenceModel
											                                               .requestNextValue(
													                                               getDao(SequenceModel
															                                              .class),
													                                               WoundDocumentModel.class);
								                                               }
								                                               getDao(WoundDocumentModel.class)
										                                               .createOrUpdate(instance);
							                                               } catch (SQLException e) {
								                                               e.printStackTrace();
							                                               }
						                                               }
					                                               }
					                                               // Runs after all children, whether or not they were
					                                               // stored without error, and marks the document as
					                                               // synced.
					                                               try {
						                                               instance.synced = true;
						                                               getDao(WoundDocumentModel.class)
								                                               .createOrUpdate(instance);
					                                               } catch (SQLException e) {
						                                               e.printStackTrace();
					                                               }
				                                               }
			                                               }

			                                               // Deletes a document the server reports as invalid
			                                               // only if model.deleteChildren returns true;
			                                               // otherwise the document row stays in place.
			                                               @Override
			                                               public void deleteInvalidModel(WoundDocumentModel model)
					                                               throws SQLException {
				                                               if (model.deleteChildren(
						                                               mDatabaseHelper)) {
					                                               super.deleteInvalidModel(model);
				                                               }
			                                               }

			                                               // Records the failure's throwable with Crashlytics
			                                               // before the default failure handling runs.
			                                               @Override
			                                               public void onFailure(int statusCode, Header[] headers,
			                                                                     String responseString,
			                                                                     Throwable throwable) {
				                                               Crashlytics.logException(throwable);
				                                               super.onFailure(statusCode, headers, responseString,
				                                                               throwable);
			                                               }

			                                               // After the default download handling, marks as
			                                               // synced the user's remaining unsynced documents,
			                                               // except those the server returned errors for. For
			                                               // example, unsynced documents with local ids 5, 6
			                                               // and 7 and one error for client id 6 leave 6
			                                               // unsynced for the next run, while 5 and 7 are
			                                               // updated.
			                                               @Override
			                                               public void onSyncDownloadSuccess(
					                                               List<WoundDocumentModel> changedDocuments,
					                                               List<Long> invalidRemoteIds,
					                                               List<ChangedData> changedDatas,
					                                               List<SyncError> errors,
					                                               HashMap<Object, ApiJsonDeserializer.ReadContext> changedContexts,
					                                               List<WoundDocumentModel> updatedChangedDataFields,
					                                               Set<Long> notSavedClientIds)
					                                               throws SQLException {
				                                               super.onSyncDownloadSuccess(changedDocuments,
				                                                                           invalidRemoteIds,
				                                                                           changedDatas, errors,
				                                                                           changedContexts,
				                                                                           updatedChangedDataFields,
				                                                                           notSavedClientIds);
				                                               // An error's clientId is the local id of the
				                                               // document it concerns, which is matched against the
				                                               // _id column below.
				                                               List<Long> errorIdList = new ArrayList<>();

				                                               for (SyncError currentError : errors) {
					                                               errorIdList.add(currentError.clientId);
				                                               }

				                                               Dao<WoundDocumentModel, Long> woundDocumentDao = getDao(
						                                               WoundDocumentModel.class);
				                                               List<WoundDocumentModel> changedDocumentModelList;
				                                               // The two queries differ only in the notIn clause,
				                                               // which is added only when at least one error was
				                                               // reported.
				                                               if (errorIdList.size() > 0) {
					                                               changedDocumentModelList = woundDocumentDao
							                                               .queryBuilder().where()
							                                               .eq("owner_id",
							                                                   getSession().getUser().id).and()
							                                               .eq("synced", false).and()
							                                               .notIn("_id", errorIdList).query();
				                                               } else {
					                                               changedDocumentModelList = woundDocumentDao
							                                               .queryBuilder().where()
							                                               .eq("owner_id",
							                                                   getSession().getUser().id).and()
							                                               .eq("synced", false).query();
				                                               }

				                                               // Each document is updated one row at a time; a
				                                               // SQLException here leaves this method, since it
				                                               // declares SQLException.
				                                               for (WoundDocumentModel currentModel : changedDocumentModelList) {
					                                               currentModel.synced = true;
					                                               woundDocumentDao.update(currentModel);
				                                               }
			                                               }
		                                               });
	}

	/**
	 * Reads one JSON array of product remote ids and creates an unsaved mapping for each id. Each
	 * mapping gets a child context named after the list so that createOrUpdateChilds can attach it
	 * to the matching document field. Products are looked up with a null user, so this lookup is
	 * not owner-scoped. Contexts are keyed by the new mapping object, so [3, 3] gives two separate
	 * mappings.
	 */
	private void deserializeWoundProductMapping(JsonReader reader, ApiJsonDeserializer.ReadContext context,
	                                            String listName) throws IOException {
		List<Long> ids = ApiJsonDeserializer.readSimpleArray(reader, Long.class);

		for (Long id : ids) {
			ProductModel productModel = Api
					.ormLiteModelByRemoteId(getDao(ProductModel.class), id, null);
			WoundDocumentProductMapping
					mapping = new WoundDocumentProductMapping();
			mapping.product = productModel;
			ApiJsonDeserializer.ReadContext childContext =
					new ApiJsonDeserializer.ReadContext(listName, mapping);
			context.childContexts.put(childContext.instance, childContext);
		}
	}

	/**
	 * Builds the document-level deserializer handler as an inner-class instance of the API object.
	 * It resolves incoming documents by remote id for the current user or by client id, and
	 * creates new ones with only the remote id set. The overrides below decode the fields and
	 * child arrays that need custom treatment.
	 */
	private AbstractApi.BaseDocumentWithFileApiJsonDeserializerHandler
	createWoundDocumentDeserializer() {
		return Objects.requireNonNull(getApi()).new BaseDocumentWithFileApiJsonDeserializerHandler<
				WoundDocumentModel, AdlWoundDocumentFileModel, UserModel>(
				AdlWoundDocumentFileModel.class, getSession(), mSession.getUser()) {
			@Override
			public WoundDocumentModel findExisting(Object primaryKey) {
				return Api.ormLiteModelByRemoteId(getDao(WoundDocumentModel.class), (Long) primaryKey,
				                                  mSession.getUser().id);
			}

			@Override
			public WoundDocumentModel createNewInstance(Object primaryKey) {
				// Only remoteId is set; the local id stays null until the sync code stores the
				// document.
				WoundDocumentModel newInstance = new WoundDocumentModel();
				newInstance.remoteId = (Long) primaryKey;
				return newInstance;
			}

			@Override
			public WoundDocumentModel findExistingByClientId(long clientId) {
				return Api.ormLiteModelByClientId(getDao(WoundDocumentModel.class), clientId);
			}

			// Decodes one incoming document field and returns the value to assign. Fields not
			// named here go to the base handler. Any exception from the base handler is printed,
			// and null is returned for that field.
			@Override
			public Object deserializeField(JsonReader reader, Field field, AoeApiField aoeApiField,
			                               ApiJsonDeserializer.ReadContext context,
			                               List<ChangedData> changedDatas) throws IOException {
				Object returnInstance = null;
				switch (field.getName()) {
					// The four free-text lists are read back as plain string arrays, matching the
					// serializer.
					case "therapyCleaningProductFreeTexts":
						returnInstance =
								ApiJsonDeserializer.readSimpleArray(reader, String.class);
						break;
					case "therapyFillingProductFreeTexts":
						returnInstance =
								ApiJsonDeserializer.readSimpleArray(reader, String.class);
						break;
					case "therapyCoveringProductFreeTexts":
						returnInstance =
								ApiJsonDeserializer.readSimpleArray(reader, String.class);
						break;
					case "therapyFixingProductFreeTexts":
						returnInstance =
								ApiJsonDeserializer.readSimpleArray(reader, String.class);
						break;
					// Patient and doctor are resolved from their remote id among the session
					// user's rows; the four exudate lookups below are resolved without a user
					// argument.
					case "patient":
						returnInstance =
								Api.getObjectByParseRemoteId(getDao(PatientModel.class), reader, reader.peek(),
								                             getSession().getUser().id);
						break;
					case "doctor":
						returnInstance =
								Api.getObjectByParseRemoteId(getDao(DoctorModel.class), reader, reader.peek(),
								                             getSession().getUser().id);
						break;
					case "exudateAmount":
						returnInstance = Api
								.getObjectByParseRemoteId(getDao(ExudateAmountModel.class), reader, reader.peek());
						break;
					case "exudateColor":
						returnInstance =
								Api.getObjectByParseRemoteId(getDao(ExudateColorModel.class), reader, reader.peek());
						break;
					case "exudateSmell":
						returnInstance =
								Api.getObjectByParseRemoteId(getDao(ExudateSmellModel.class), reader, reader.peek());
						break;
					case "exudateTexture":
						returnInstance =
								Api.getObjectByParseRemoteId(getDao(ExudateTextureModel.class), reader, reader.peek());
						break;
					// When parseString yields null, skipValue moves the reader past the token and
					// the field becomes null. A name that is not one of the enum constants makes
					// valueOf throw IllegalArgumentException, which is not caught in this method.
					case "woundType":
						String woundTypeValue = Api.parseString(reader, reader.peek(), null);
						if (woundTypeValue == null) reader.skipValue();
						returnInstance = (woundTypeValue == null) ? null :
								WoundDocumentModel.WoundType.valueOf(woundTypeValue);
						break;
					case "woundLocation":
						String woundLocationValue = Api.parseString(reader, reader.peek(), null);
						if (woundLocationValue == null) reader.skipValue();
						returnInstance = (woundLocationValue == null) ? null :
								WoundDocumentModel.WoundLocation.valueOf(woundLocationValue);
						break;
					// A missing pain quality becomes PainQuality.none, and a missing pain quantity
					// becomes PainQuantity.zero, mirroring how the serializer fills these fields.
					case "painQuality":
						String painQualityValue = Api.parseString(reader, reader.peek(), null);
						if (painQualityValue == null) reader.skipValue();
						returnInstance = (painQualityValue == null) ?
								WoundDocumentModel.PainQuality.none :
								WoundDocumentModel.PainQuality.valueOf(painQualityValue);
						break;
					case "painQuantity":
						String painQuantityValue = Api.parseString(reader, reader.peek(), null);
						if (painQuantityValue == null) reader.skipValue();
						returnInstance = (painQuantityValue == null) ?
								WoundDocumentModel.PainQuantity.zero :
								WoundDocumentModel.PainQuantity.valueOf(painQuantityValue);
						break;
					// The classification is decoded by parseValue, which also receives null when
					// the field is absent.
					case "dekubitusClassification":
						String dekubitusValue = Api.parseString(reader, reader.peek(), null);
						if (dekubitusValue == null) reader.skipValue();
						returnInstance =
								WoundDocumentModel.DekubitusClassification.parseValue(dekubitusValue);
						break;
					// Exceptions from the base handler are printed, and the field is left null
					// rather than aborting the document.
					default:
						try {
							returnInstance =
									super.deserializeField(reader, field, aoeApiField, context, changedDatas);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}

				return returnInstance;
			}

			// Turns child arrays and nested objects into child read contexts that
			// createOrUpdateChilds later stores. The base implementation is then called for every
			// field, including those handled here, with any exception printed.
			@Override
			public void deserializeChilds(JsonReader reader, Field arrayField, AoeApiField aoeApiField,
			                              ApiJsonDeserializer.ReadContext context,
			                              List<ChangedData> changedDatas,
			                              HashMap<Class, LongSparseArray<Object>> changeCheckValueMap)
					throws IOException {
				switch (arrayField.getName()) {
					case "therapyCleaningProductMappings":
						deserializeWoundProductMapping(reader, context, "therapyCleaningProductMappings");
						break;
					case "therapyFillingProductMappings":
						deserializeWoundProductMapping(reader, context, "therapyFillingProductMappings");
						break;
					case "therapyCoveringProductMappings":
						deserializeWoundProductMapping(reader, context, "therapyCoveringProductMappings");
						break;
					case "therapyFixingProductMappings":
						deserializeWoundProductMapping(reader, context, "therapyFixingProductMappings");
						break;
					// Worker ids become unsaved user mappings. Users are looked up with a null
					// user argument, and the contexts carry no type name because there is only one
					// kind of worker link.
					case "workerMappings":
						List<Long> ids = ApiJsonDeserializer.readSimpleArray(reader, Long.class);

						for (Long id : ids) {
							UserModel userModel = Api
									.ormLiteModelByRemoteId(getDao(UserModel.class), id, null);
							WoundDocumentUserMapping
									mapping = new WoundDocumentUserMapping();
							mapping.user = userModel;
							ApiJsonDeserializer.ReadContext childContext =
									new ApiJsonDeserializer.ReadContext(mapping);
							context.childContexts.put(childContext.instance, childContext);
						}
						break;

					// A JSON null image is skipped and adds no child context. Otherwise, the image
					// is read with the image handler into a context named "image" and registered
					// under that context's instance.
					case "image":
						JsonToken token = reader.peek();
						if (token.equals(JsonToken.NULL)) {
							reader.skipValue();
						} else {
							try {
								ApiJsonDeserializer.ReadContext
										childContext = new ApiJsonDeserializer.ReadContext("image");
								AdlImageFileModel imageFileModel =
										ApiJsonDeserializer.readObject(reader,
								                                       AdlImageFileModel.class,
								                                       createImageDeserializerHandler(mSession),
								                                       changedDatas,
								                                       childContext,
								                                       changeCheckValueMap,
								                                       null);
								context.childContexts.put(childContext.instance, childContext);
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InstantiationException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						break;

					// A non-null wound is read with its own handler and a fresh context, then
					// wrapped in a new context around the returned model so createOrUpdateChilds
					// can recognise it as a WoundModel.
					case "wound":
						token = reader.peek();
						if (token.equals(JsonToken.NULL)) {
							reader.skipValue();
						} else {
							try {
								WoundModel woundModel =
										ApiJsonDeserializer.readObject(reader,
								                                       WoundModel.class,
								                                       createWoundDeserializerHandler(mSession),
								                                       changedDatas,
								                                       new ApiJsonDeserializer.ReadContext(),
								                                       changeCheckValueMap, null);

								ApiJsonDeserializer.ReadContext
										childContext = new ApiJsonDeserializer.ReadContext(woundModel);
								context.childContexts.put(childContext.instance, childContext);

							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InstantiationException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						break;

					// Any other field adds no child contexts here and is left to the base call
					// below.
					default:
						break;
				}

				// The base call runs for every field after the switch, and any exception it throws
				// is printed instead of propagated.
				try {
					super.deserializeChilds(reader, arrayField, aoeApiField, context, changedDatas,
					                        changeCheckValueMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Handler for nested image objects. It finds images by remote id for the session user or by
	 * client id, and otherwise creates one with only remoteId set. The session parameter goes to
	 * the base constructor, while the lookups read the field mSession.
	 */
	private ApiJsonDeserializer.ApiJsonDeserializerHandler<AdlImageFileModel> createImageDeserializerHandler(
			AbstractSession session) {
		return new ApiJsonDeserializer.ApiJsonDeserializerHandler<AdlImageFileModel>(session) {
			@Override
			public AdlImageFileModel findExisting(Object primaryKey) {
				return Api.ormLiteModelByRemoteId(getDao(AdlImageFileModel.class), (Long) primaryKey,
				                                  mSession.getUser().id);
			}

			@Override
			public AdlImageFileModel findExistingByClientId(long clientId) {
				return Api.ormLiteModelByClientId(getDao(AdlImageFileModel.class), clientId);
			}

			@Override
			public AdlImageFileModel createNewInstance(Object primaryKey) {
				AdlImageFileModel newInstance = new AdlImageFileModel();
				newInstance.remoteId = (Long) primaryKey;
				return newInstance;
			}
		};
	}

	/**
	 * Handler for nested wound objects. It resolves wounds by remote id for the session user or by
	 * client id, and creates new ones with only remoteId set. Only the patient field is decoded
	 * specially.
	 */
	private ApiJsonDeserializer.ApiJsonDeserializerHandler<WoundModel> createWoundDeserializerHandler(
			AbstractSession session) {
		return new ApiJsonDeserializer.ApiJsonDeserializerHandler<WoundModel>(session) {
			@Override
			public WoundModel findExisting(Object primaryKey) {
				return Api.ormLiteModelByRemoteId(getDao(WoundModel.class), (Long) primaryKey, mSession.getUser().id);
			}

			@Override
			public WoundModel createNewInstance(Object primaryKey) {
				WoundModel newInstance = new WoundModel();
				newInstance.remoteId = (Long) primaryKey;
				return newInstance;
			}

			@Override
			public WoundModel findExistingByClientId(long clientId) {
				return Api.ormLiteModelByClientId(getDao(WoundModel.class), clientId);
			}

			@Override
			public Object deserializeField(JsonReader reader, Field field, AoeApiField aoeApiField,
			                               ApiJsonDeserializer.ReadContext context,
			                               List<ChangedData> changedDatas) throws IOException {
				Object returnInstance = null;
				switch (field.getName()) {
					case "patient":
						// A JSON null patient is skipped and leaves the field null; otherwise the
						// patient is resolved by remote id among the session user's rows.
						JsonToken token = reader.peek();
						if (!token.equals(JsonToken.NULL)) {
							returnInstance =
									Api.getObjectByParseRemoteId(getDao(PatientModel.class), reader, reader.peek(),
									                             getSession().getUser().id);
						} else {
							reader.skipValue();
						}
						break;
					default:
						// Other wound fields use the base decoding; an exception is printed, and
						// that field stays null.
						try {
							returnInstance =
									super.deserializeField(reader, field, aoeApiField, context, changedDatas);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}

				return returnInstance;
			}
		};
	}
}
