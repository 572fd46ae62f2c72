/*
 * Static helpers that move API model data between JSON, Android Parcels and an ORMLite database on
 * SQLCipher. Model and field annotations are read once per class into ApiModelAnnotationCache and
 * ApiFieldAnnotationCache objects. These sit in a shared static map and are looked up by class,
 * Field or JSON name. The parse* JSON readers take a JsonReader and the token already peeked; they
 * consume the value only when the token has the expected type and otherwise return the caller's
 * default. Relation helpers turn remote ids from JSON into local rows and mapping objects, and
 * others set parents and owners on children before saving. Cleanup helpers remove or soft-delete
 * rows in foreign collections.
 */
package de.ralvono.android.aoe.util;

import android.database.Cursor;
import android.os.Parcel;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.loopj.android.http.RequestParams;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.model.AbstractFile;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.model.SequenceModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds generally used functions for the API. Parsing and writing of values
 * for Json, Parcels and the ORMLite Database is done by functions in this class.
 *
 */
public class Api {

  /**
   * Log tag shared by every error message written from this class.
   */
  public static final String TAG = "ApiUtil";
  /**
   * Hash map with all API classes and their direct readable annotations.
   * Directly parsing and deserializing models uses this information intensively.
   * Without this map, the creation of the needed ApiFieldAnnotationCache objects
   * is computationally extensive.
   */
  private static HashMap<Class, ApiModelAnnotationCache> sAnnotationCache =
          new HashMap<Class, ApiModelAnnotationCache>();

  /**
   * Returns the cached annotation data for clazz, building and storing it on the first request.
   * Classes without the model annotation are cached too, as an invalid entry, so the reflection
   * runs once per class and later calls get null straight from the map.
   */
  public static ApiModelAnnotationCache getApiAnnotationCache(Class<?> clazz) {

    ApiModelAnnotationCache apiModelAnnotationCache = sAnnotationCache.get(clazz);
    if (apiModelAnnotationCache == null) {

      // The map is a plain static HashMap shared by all callers; nothing in this class ever
      // removes an entry once it is put.
      apiModelAnnotationCache = createApiModelAnnoationCache(clazz);
      sAnnotationCache.put(clazz, apiModelAnnotationCache);
    }

    // Invalid entries stay in the map but are hidden from callers, so a null result means the
    // class carries no model annotation.
    if (apiModelAnnotationCache.isInvalid()) {
      apiModelAnnotationCache = null;
    }

    return apiModelAnnotationCache;
  }

  /**
   * Copies the class-level annotation into a new cache and indexes each annotated public field.
   * Annotation values equal to the marker string count as unset and fall back to names derived
   * from the class.
   */
  private static ApiModelAnnotationCache createApiModelAnnoationCache(Class<?> clazz) {

    ApiModelAnnotationCache apiModelAnnotationCache = new ApiModelAnnotationCache();

    AoeApiModel aoeApiModel = clazz.getAnnotation(AoeApiModel.class);

    // Is the API model annotation set?
    if (aoeApiModel != null) {
      // yes.

      apiModelAnnotationCache.mInvalid = false;
      apiModelAnnotationCache.mCheckForChangesInSyncProcess = aoeApiModel.checkForChangesInSyncProcess();
      apiModelAnnotationCache.mDeserializeNewAndDeleted = aoeApiModel.deserializeNewAndDeleted();

      // For a class named Task the sequencer name defaults to Task unchanged, unlike the array
      // names below.
      String name = clazz.getSimpleName();

      // Any value other than the marker string replaces the derived name.
      if (!aoeApiModel.sequencerName().equals("AOE_CONSTANT_NULL_VALUE")) {
        name = aoeApiModel.sequencerName();
      }
      apiModelAnnotationCache.mSequencerName = name;

      // The array names lower only the first letter, so Task gives task and TaskList gives
      // taskList.
      name = firstCharacterToLower(clazz.getSimpleName());

      if (!aoeApiModel.serializeArrayName().equals("AOE_CONSTANT_NULL_VALUE")) {
        name = aoeApiModel.serializeArrayName();
      }
      apiModelAnnotationCache.mSerializeArrayName = name;

      name = firstCharacterToLower(clazz.getSimpleName());

      if (!aoeApiModel.deserializeArrayName().equals("AOE_CONSTANT_NULL_VALUE")) {
        name = aoeApiModel.deserializeArrayName();
      }
      apiModelAnnotationCache.mDeserializeArrayName = name;

      // The type name has no derived default; unless the annotation sets it, it stays null.
      String typeName = null;

      if (!aoeApiModel.typeName().equals("AOE_CONSTANT_NULL_VALUE")) {
        typeName = aoeApiModel.typeName();
      }
      apiModelAnnotationCache.mTypeName = typeName;

      // getFields lists public fields only, inherited ones included, so non-public fields never
      // take part whatever their annotations say. Each field is indexed by Field, by deserialize
      // name and by serialize name. If two fields share a name, the later put replaces the earlier
      // one in that name map. A field with one direction switched off is left out of that name map
      // but stays in the Field map.
      for (Field field : clazz.getFields()) {
        ApiFieldAnnotationCache apiFieldAnnotationCache = createApiFieldAnnoationCache(field);
        if (apiFieldAnnotationCache != null) {
          apiModelAnnotationCache.fields.put(field, apiFieldAnnotationCache);
          if (apiFieldAnnotationCache.isDeserialize()) {
            apiModelAnnotationCache.deserializeFields.put(apiFieldAnnotationCache.getDeserializeName(), apiFieldAnnotationCache);
          }
          if (apiFieldAnnotationCache.isSerialize()) {
            apiModelAnnotationCache.serializeFields.put(apiFieldAnnotationCache.getSerializeName(), apiFieldAnnotationCache);
          }
        }
      }
    } else {
      // Without the model annotation the cache keeps its empty maps; only this flag matters to
      // getApiAnnotationCache.
      apiModelAnnotationCache.mInvalid = true;
    }

    return apiModelAnnotationCache;
  }

  /**
   * Returns null for fields without the field annotation, which tells the caller to skip them.
   * Otherwise flags are copied from the annotation. Both names default to the field name with its
   * first letter lowered when the annotation leaves them at the marker string, so a field named
   * RemoteId maps to remoteId in both directions.
   */
  private static ApiFieldAnnotationCache createApiFieldAnnoationCache(Field field) {

    ApiFieldAnnotationCache apiFieldAnnotationCache = null;

    AoeApiField aoeApiField = field.getAnnotation(AoeApiField.class);

    // Is the field API annotation not set?
    if (aoeApiField != null) {
      // no.
      apiFieldAnnotationCache = new ApiFieldAnnotationCache();

      String fieldName = firstCharacterToLower(field.getName());

      String name = aoeApiField.deserializeName();
      if (name.equals("AOE_CONSTANT_NULL_VALUE")) {
        name = fieldName;
      }
      apiFieldAnnotationCache.mDeserializeName = name;

      name = aoeApiField.serializeName();
      if (name.equals("AOE_CONSTANT_NULL_VALUE")) {
        name = fieldName;
      }
      apiFieldAnnotationCache.mSerializeName = name;

      apiFieldAnnotationCache.mDeserialize = aoeApiField.deserialize();

      apiFieldAnnotationCache.mSerialize = aoeApiField.serialize();

      apiFieldAnnotationCache.mNullable = aoeApiField.nullable();

      apiFieldAnnotationCache.mRemotePrimaryKey = aoeApiField.remotePrimaryKey();

      apiFieldAnnotationCache.mIsTimestamp = aoeApiField.isTimestamp();

      apiFieldAnnotationCache.mSerializeChilds = aoeApiField.serializeChilds();

      apiFieldAnnotationCache.mDeserializeField = aoeApiField.deserializeField();

      apiFieldAnnotationCache.mDeserializeChilds = aoeApiField.deserializeChilds();

      apiFieldAnnotationCache.mDeserializeChildsReadAndStore = aoeApiField.deserializeChildsReadAndStore();

      apiFieldAnnotationCache.mChangeCheckValue = aoeApiField.changeCheckValue();

      // The full annotation and the Field are kept so callers can reach every annotation attribute
      // and read or write the field value reflectively.
      apiFieldAnnotationCache.mAoeApiField = aoeApiField;

      apiFieldAnnotationCache.mField = field;
    }
    return apiFieldAnnotationCache;
  }

  /**
   * Format a given date for JSON or Android (SQL database)
   *
   * @param date                 Date to be formatted
   * @param dateSerializeFormat  Target SerializeFormat of the date
   * @return     String containing the converted date
   */
  public static String formatDate(Date date, AoeApiField.DateSerializeFormat dateSerializeFormat) {
    String formatted = null;

    // JSON or Android?
    if (dateSerializeFormat.equals(AoeApiField.DateSerializeFormat.JSON_DATE)) {
      // JSON
      String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
      // JSON_DATE gives a form with a T separator, a dot before the milliseconds and a literal Z.
      // Every other format gives the database form, with a space separator and a colon before the
      // milliseconds.
      SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
      // Without this the formatter would use the device's default time zone while still printing a
      // literal Z; with it the same instant gives the same digits on any device.
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      formatted = sdf.format(date);
    } else {
      // Android
      String androiddateFormat = "yyyy-MM-dd HH:mm:ss:SSS";
      SimpleDateFormat androidsdf = new SimpleDateFormat(androiddateFormat);
      androidsdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      formatted = androidsdf.format(date);
    }

    return formatted;
  }

  /**
   * Reads a date through parseDate and returns its epoch milliseconds. parseDate gets a null
   * default so that any token other than a number or string falls through to defValue here. A
   * numeric token passes through unchanged, so 1500 becomes 1500L.
   */
  public static Long parseTimestamp(JsonReader reader, JsonToken peek, Long defValue) throws IOException, ParseException {
    Date parseDate = parseDate(reader, peek, null);

    if (parseDate != null) {
      return parseDate.getTime();
    } else {
      return defValue;
    }
  }

  /**
   * Numeric tokens are taken as epoch milliseconds. String tokens are tried first in the database
   * format and then in the JSON format; if both fail, the second ParseException reaches the
   * caller. Any other token, such as null, returns defValue without being consumed, so the reader
   * still sits on it.
   */
  public static Date parseDate(JsonReader reader, JsonToken peek, Date defValue) throws IOException, ParseException {

    Date date = null;

    if (peek.equals(JsonToken.NUMBER)) {
      // parse timestamp
      date = new Date(reader.nextLong());
    } else if (peek.equals(JsonToken.STRING)) {
      // parse raw date
      String dateString = reader.nextString();
      SimpleDateFormat sdfAndroid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
      sdfAndroid.setTimeZone(TimeZone.getTimeZone("UTC"));
      try {
        date = sdfAndroid.parse(dateString);
      } catch (ParseException e) {
        SimpleDateFormat sdfISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdfISO.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = sdfISO.parse(dateString);
      }
    } else {
      date = defValue;
    }

    return date;
  }

  /**
   * Consumes the value only when the peeked token is a number. Otherwise defValue is returned and
   * the caller must still advance the reader, for example with skipValue; the same holds for the
   * other parse helpers.
   */
  public static Integer parseInteger(
          JsonReader reader, JsonToken peek, Integer defValue) throws IOException {

    if (peek.equals(JsonToken.NUMBER)) {
      return reader.nextInt();
    } else {
      return defValue;
    }
  }

  public static Long parseLong(JsonReader reader, JsonToken peek, Long defValue) throws IOException {

    if (peek.equals(JsonToken.NUMBER)) {
      return reader.nextLong();
    } else {
      return defValue;
    }
  }

  /**
   * The value is read as a double and narrowed to float, so digits beyond float precision are
   * lost.
   */
  public static Float parseFloat(JsonReader reader, JsonToken peek, Float defValue) throws IOException {

    if (peek.equals(JsonToken.NUMBER)) {
      return new Float(reader.nextDouble());
    } else {
      return defValue;
    }
  }

  public static Double parseDouble(JsonReader reader, JsonToken peek, Double defValue) throws IOException {

    if (peek.equals(JsonToken.NUMBER)) {
      return reader.nextDouble();
    } else {
      return defValue;
    }
  }

  /**
   * Only string tokens are read; a numeric token is not converted and yields defValue.
   */
  public static String parseString(JsonReader reader, JsonToken peek, String defValue) throws IOException {

    if (peek.equals(JsonToken.STRING)) {
      return reader.nextString();
    } else {
      return defValue;
    }
  }

  /**
   * Accepts three encodings: the strings "1"/"0" or "true"/"false" in any letter case, the numbers
   * 1/0, and JSON booleans. Any other string or number throws IllegalArgumentException after the
   * value has been consumed. Other tokens, such as null, leave the reader untouched and return
   * defValue.
   */
  public static Boolean parseBoolean(JsonReader reader, JsonToken peek, Boolean defValue) throws IOException {

    Boolean parseBoolean = defValue;

    // API might send booleans in different ways
    if (peek.equals(JsonToken.STRING)) {
      String nextString = reader.nextString();
      switch (nextString) {
        case "1":
          parseBoolean = true;
          break;
        case "0":
          parseBoolean = false;
          break;
        default:
          // "TRUE" or "True" miss the first switch and match here after upper-casing, giving true;
          // "yes" reaches the throw.
          switch (nextString.toUpperCase()) {
            case "TRUE":
              parseBoolean = true;
              break;
            case "FALSE":
              parseBoolean = false;
              break;
            default:
              throw new IllegalArgumentException("The boolean has an illegal format");
          }
      }
    } else if (peek.equals(JsonToken.NUMBER)) {
      int nextInt = reader.nextInt();
      if (nextInt == 1) {
        parseBoolean = true;
      } else if (nextInt == 0) {
        parseBoolean = false;
      } else {
        throw new IllegalArgumentException("The boolean has an illegal format");
      }
    } else if (peek.equals(JsonToken.BOOLEAN)) {
      parseBoolean = reader.nextBoolean();
    }

    return parseBoolean;
  }

  /**
   * Get the Object by the Java JSON reader using the ORMLite DAO as Database.
   * The method compares the remoteId of the DB-Object.
   *
   * @param dao      the given ORMLite DAO
   * @param reader   The JsonReader before the remoteId
   * @param peek     The JsonToken before the remoteId
   * @return         The requested JSON object with the given remoteId
   * @throws IOException
   */
  public static <T extends AbstractApiModel> T getObjectByParseRemoteId(
          Dao<T, Long> dao, JsonReader reader, JsonToken peek) throws IOException {
    return getObjectByParseRemoteId(dao, reader, peek, null);
  }
  /**
   * Reads a numeric remote id and looks up the local row with it, filtered by owner when ownerId
   * is set. An id with no matching row is logged, and null is returned.
   */
  public static <T extends AbstractApiModel> T getObjectByParseRemoteId(
          Dao<T, Long> dao, JsonReader reader, JsonToken peek, Long ownerId) throws IOException {

    T parseModel = null;

    Long remoteId = parseLong(reader, peek, null);

    if (remoteId == null) {
      // parseLong left a non-numeric token unread, so skipping here moves the reader past the
      // value in this case too.
      reader.skipValue();
    } else {
      parseModel = Api.ormLiteModelByRemoteId(dao, remoteId, ownerId);
      if (parseModel == null) {
        Log.e(TAG, "getObjectByParseRemoteId could not find " + dao.getDataClass().getSimpleName() + " with remoteId " + remoteId.toString());
      }
    }

    return parseModel;
  }

  /**
   * Get Object read by the JsonReader using the ORMLite DAO as Database.
   * The method compares the remoteId of the DB-Object.
   *
   * @param dao      the given ORMLite DAO
   * @param reader   The JsonReader before the proceeding remoteId
   * @param name     The name of the proceeding remoteId
   * @return         The requested JSON object with the given remoteId
   * @throws IOException
   */
  public static <T extends AbstractApiModel> T getObjectByParseRemoteObject(
          String name, Dao<T, Long> dao, JsonReader reader, JsonToken peek) throws IOException {
    return getObjectByParseRemoteObject(name, dao, reader, peek, null);
  }
  /**
   * The value is read by ApiJsonDeserializer.readRemoteIdFromObject with name passed along. A null
   * id returns null without any database query, and an id without a row is logged and also gives
   * null.
   */
  public static <T extends AbstractApiModel> T getObjectByParseRemoteObject(
          String name, Dao<T, Long> dao, JsonReader reader, JsonToken peek, Long ownerId) throws IOException {

    T model;

    Long remoteId = ApiJsonDeserializer.readRemoteIdFromObject(reader, Long.class, name);

    if (remoteId != null) {
      model=Api.ormLiteModelByRemoteId(dao, remoteId, ownerId);
      if (model == null) {
        Log.e(TAG, "getObjectByParseRemoteObject could not find " + dao.getDataClass().getSimpleName() + " with remoteId " + remoteId.toString());
      }
    } else {
      model = null;
    }

    return model;
  }

  /**
   * Replace the first Character of a String with the lowercase
   * instance of the first character
   *
   * @param s (String)  String to be converted then returned
   * @return (String)   String with the first character in lower case
   */
  public static String firstCharacterToLower(String s) {
    String replacement = Character.toLowerCase(s.charAt(0)) + "";
    return replacement + s.substring(1);
  }

  /**
   * Read all remote ids of an ORMLite Dao class
   *
   * @param database    A database class having the given AbstractApiModel in it
   * @param dao         A Dao to the DB returned by the table listed in T
   * @param orderBy     Bool indicating if it should be ordered by remote_id
   * @return            all remote ids of the class provided
   */
  public static <T extends AbstractApiModel> List<Long> ormLiteAllRemoteIds(
          SQLiteDatabase database, Dao<T, Long> dao, boolean orderBy) {

    // Raw SQL against the table name ORMLite derives from the DAO's data class. Rows without a
    // remote id are excluded, so the list holds only ids known remotely. The order is unspecified
    // unless orderBy is true.
    String sql = "SELECT remote_id FROM " + DatabaseTableConfig.extractTableName(dao.getDataClass()) +
            " WHERE remote_id IS NOT NULL";
    if (orderBy) {
      sql += " ORDER BY remote_id ASC";
    }
    Cursor cursor = database.rawQuery(sql, null);

    // The list is presized to the row count; with no rows the cursor is never moved and the empty
    // list is returned.
    List<Long> list = new ArrayList<Long>(cursor.getCount());

    // Collect the remote ids of all returned rows
    if (cursor.getCount() > 0) {
      // As long as there are more entries
      cursor.moveToFirst();
      do {
        list.add(cursor.getLong(0));
      }
      while (cursor.moveToNext());
    }

    cursor.close();

    return list;
  }

  /**
   * Read all remote ids of an ORMLite Dao class
   *
   * @param database    A database class having the given AbstractApiModel in it
   * @param dao         A Dao to the DB returned by the table listed in T
   * @param ownerId     the user to filter for.
   * @param orderBy     Bool indicating if it should be ordered by remote_id
   * @return            all remote ids of the class provided
   */
  public static <T extends AbstractApiModel> List<Long> ormLiteAllRemoteIds(
          SQLiteDatabase database, Dao<T, Long> dao, Long ownerId, boolean orderBy) {

    // Same query as the overload above, with an owner filter appended as text. A null ownerId
    // renders as "owner_id = null", which SQL never evaluates to true, so the result is then
    // empty.
    String sql = "SELECT remote_id FROM " + DatabaseTableConfig.extractTableName(dao.getDataClass()) +
            " WHERE remote_id IS NOT NULL AND owner_id = " + ownerId;
    if (orderBy) {
      sql += " ORDER BY remote_id ASC";
    }
    Cursor cursor = database.rawQuery(sql, null);

    List<Long> list = new ArrayList<Long>(cursor.getCount());

    // Collect the remote ids of all returned rows
    if (cursor.getCount() > 0) {
      // As long as there are more entries
      cursor.moveToFirst();
      do {
        list.add(cursor.getLong(0));
      }
      while (cursor.moveToNext());
    }

    cursor.close();

    return list;
  }

  /**
   * Returns a model of the ORMLite Dao class by its local client ID (android id)
   *
   * @param dao              A Dao to the DB returned by the table listed in T
   * @param clientId         Client Id of the wanted object in the database
   * @return                 The model of the local client id
   */
  public static <T extends AbstractApiModel> T ormLiteModelByClientId(Dao<T, Long> dao, Long clientId) {

    // Looks up by the local primary key. A null id returns null without a query, and a database
    // error is logged and also yields null, so null covers both an absent row and a failed query.
    T model = null;

    try {
      model = clientId == null ? null : dao.queryForId(clientId);
    } catch (SQLException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }

    return model;
  }

  /**
   * Returns the first row whose remote_id equals remoteId and, when ownerId is not null, whose
   * owner_id also equals ownerId; with a null ownerId, rows of every owner match. A null remoteId
   * is logged and returns null, as do a missing row and a database error.
   */
  public static <T> T ormLiteModelByRemoteId(Dao<T, Long> dao, Long remoteId, Long ownerId) {

    T remoteDBModel = null;

    if (remoteId == null) {
      Log.e(TAG, "Trying to call ormLiteModelByRemoteId for " + dao.getDataClass().getSimpleName() + " without remoteId.");
    } else {
      try {
        if (ownerId != null) {
          remoteDBModel = dao.queryBuilder().where().eq("remote_id", remoteId).and().eq("owner_id", ownerId).queryForFirst();
        } else {
          remoteDBModel = dao.queryBuilder().where().eq("remote_id", remoteId).queryForFirst();
        }
      } catch (SQLException e) {
        Log.e(TAG, e.getLocalizedMessage(), e);
      }
    }

    return remoteDBModel;
  }

  /**
   * Returns all rows whose modified column is at least since, so a row modified exactly at since
   * is included. On a database error the empty list created above is returned.
   */
  public static <T extends AbstractApiModel> List<T> ormLiteAllChangedSince(Dao<T, Long> dao, Long since) {

    List<T> result = new ArrayList<T>();

    try {
      result = dao.queryBuilder()
              .where()
              .ge("modified", since)
              .query();
    } catch (SQLException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }

    return result;
  }

  /**
   * Selects rows of the given owner that are flagged syncDirty, plus rows with no remote id that
   * are not marked deleted. Rows without a remote id that are already deleted are left out. The
   * inner where calls build clauses that the enclosing or and and combine, which is why they are
   * passed as nested arguments.
   */
  public static <T extends AbstractApiModel> List<T> ormLiteAllSyncDirty(Dao<T, Long> dao, Long userId) {

    List<T> result = new ArrayList<T>();

    try {
      Where<T, Long> where = dao.queryBuilder()
              .where();

      where.and(
              where.eq("owner_id", userId),
              // it has to be changed
              where.or(
                      where.eq("syncDirty", true),
                      // or it is new.
                      where.and(
                              where.isNull("remote_id"),
                              where.eq("deleted", false)))
      );

      result = where.query();

    } catch (SQLException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }

    return result;
  }

  /**
   * Same shape as ormLiteAllSyncDirty, but the changed test is modified >= since instead of the
   * syncDirty flag. With since = 100, an owner's row modified at 100 is included. A row modified
   * at 99 is included only if it has no remote id and is not deleted.
   */
  public static <T extends AbstractApiModel> List<T> ormLiteAllChangedSince(Dao<T, Long> dao, Long since, Long userId) {

    List<T> result = new ArrayList<T>();

    try {
      Where<T, Long> where = dao.queryBuilder()
              .where();

      where.and(
              where.eq("owner_id", userId),
              // it has to be changed
              where.or(
                      where.ge("modified", since),
                      // or it is new.
                      where.and(
                              where.isNull("remote_id"),
                              where.eq("deleted", false))));

      result = where.query();

    } catch (SQLException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }

    return result;
  }

  /**
   * Writes the child's remote id as a JSON number, or a JSON null when the child is null or has no
   * remote id yet, so exactly one value is written.
   */
  public static <T extends AbstractApiModel> void writeRemoteIdByChildObject(
          JsonWriter writer, Dao<T, Long> childDao, Class<T> childClass, Object object) throws IOException {

    Long remoteId = getRemoteIdByChildObject(childDao, childClass, object);

    if (remoteId != null) {
      writer.value(remoteId);
    } else {
      writer.nullValue();
    }
  }

  /**
   * The object is refreshed from its DAO first, since a foreign reference loaded by ORMLite may
   * hold only its id. A failed refresh is logged, and the remote id is then read from the object
   * as it stands. A null object gives null.
   */
  public static <T extends AbstractApiModel> Long getRemoteIdByChildObject(Dao<T, Long> childDao, Class<T> childClass, Object object) {

    Long remoteId;

    if (object == null) {
      remoteId = null;
    } else {
      T childModel = (T) object;
      try {
        childDao.refresh(childModel);
      } catch (SQLException e) {
        Log.e(TAG, e.getLocalizedMessage(), e);
      }
      remoteId = childModel.remoteId;
    }

    return remoteId;
  }

  /**
   * For each mapping row: refreshes it, reads the public field named mappingName to reach the
   * linked content model, refreshes that too and collects its remote id. Content without a remote
   * id, or a null link, is left out. A failure on one mapping is logged and the loop carries on.
   * Links with remote ids 5, none and 9 write [5,9].
   */
  public static <T extends AbstractApiModel, M> void writeRemoteIdArrayFromMappings(
          JsonWriter writer, Dao<M, Long> mappingDao, ForeignCollection<M> mappings, Class<M> mappingClass,
          String mappingName, Dao<T, Long> contentDao, Class<T> contentClass) throws IOException {

    List<Long> contentList = new ArrayList<Long>();

    for (M mapping : mappings) {
      try {
        mappingDao.refresh(mapping);
        Field declaredField = mappingClass.getField(mappingName);

        T mappingModel = (T) declaredField.get(mapping);
        if (mappingModel != null) {
          contentDao.refresh(mappingModel);
          if (mappingModel.remoteId != null) {
            contentList.add(mappingModel.remoteId);
          }
        }
      } catch (SQLException e) {
        Log.e(TAG, e.getLocalizedMessage(), e);
      } catch (NoSuchFieldException e) {
        Log.e(TAG, e.getLocalizedMessage(), e);
      } catch (IllegalAccessException e) {
        Log.e(TAG, e.getLocalizedMessage(), e);
      }
    }

    ApiJsonSerializer.writeSimpleArray(writer, Long.class, contentList);
  }

  /**
   * Attaches the file to the multipart request only when it exists on disk, is not deleted and has
   * no remote id; it is added under tempParamName and that name is written as the JSON value.
   * Every other case, including either caught failure, writes a JSON null, so each call writes
   * exactly one value.
   */
  public static <F extends AbstractFile> void appendFileDataAndWritePath(
          JsonWriter writer, String tempParamName, RequestParams requestParams, Dao<F, Long> daoFile,
          F fileModel) throws IOException {
    try {
      daoFile.refresh(fileModel);

      File fileOnDisk = fileModel.getFileIfExist();
      if (fileOnDisk != null && !fileModel.deleted && fileModel.remoteId == null) {
        requestParams.put(tempParamName, fileOnDisk);
        writer.value(tempParamName);
      } else {
        writer.nullValue();
      }
    } catch (SQLException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      writer.nullValue();
    } catch (FileNotFoundException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      writer.nullValue();
    }
  }

  /**
   * Reads a plain JSON array of remote ids and creates one new mapping per id, with its
   * mappingName field pointing at the matching content row. A missing row is logged, but the
   * mapping is still created with a null link. Mappings are only registered in
   * context.childContexts under a fresh ReadContext; nothing is saved here. Reflection errors stop
   * the loop, so ids after a failure get no mapping.
   */
  public static <T extends AbstractApiModel, M> void readRemoteIdArrayForMappings(
          JsonReader reader, ApiJsonDeserializer.ReadContext context, Dao<M, Long> mappingDao,
          Class<M> mappingClass, String mappingName, Dao<T, Long> contentDao, Class<T> contentClass) throws IOException {

    List<Long> remoteIds = ApiJsonDeserializer.readSimpleArray(reader, Long.class);

    try {
      Field declaredField = mappingClass.getField(mappingName);
      for (Long remoteId : remoteIds) {

        T mappedModel = ormLiteModelByRemoteId(contentDao, remoteId, null);
        if (mappedModel == null) {
          Log.e(TAG, "readRemoteIdArrayForMappings could not find " + contentDao.getDataClass().getSimpleName() + " with remoteId " + remoteId.toString());
        }

        // newInstance needs a public no-argument constructor on the mapping class.
        M mapping = mappingClass.newInstance();
        declaredField.set(mapping, mappedModel);
        context.childContexts.put(mapping, new ApiJsonDeserializer.ReadContext(mapping));
      }
    } catch (InstantiationException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (IllegalAccessException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (NoSuchFieldException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }
  }

  /**
   * Same as readRemoteIdArrayForMappings, except that the ids come from an array of objects, read
   * by passing "id" to readSimpleObjectArray.
   */
  public static <T extends AbstractApiModel, M> void readRemoteObjectArrayForMappings(
          JsonReader reader, ApiJsonDeserializer.ReadContext context, Dao<M, Long> mappingDao,
          Class<M> mappingClass, String mappingName, Dao<T, Long> contentDao, Class<T> contentClass) throws IOException {

    List<Long> remoteIds = ApiJsonDeserializer.readSimpleObjectArray(reader, Long.class, "id");

    try {
      Field declaredField = mappingClass.getField(mappingName);
      for (Long remoteId : remoteIds) {

        T mappedModel = ormLiteModelByRemoteId(contentDao, remoteId, null);
        if (mappedModel == null) {
          Log.e(TAG, "readRemoteObjectArrayForMappings could not find " + contentDao.getDataClass().getSimpleName() + " with remoteId " + remoteId.toString());
        }

        M mapping = mappingClass.newInstance();
        declaredField.set(mapping, mappedModel);
        context.childContexts.put(mapping, new ApiJsonDeserializer.ReadContext(mapping));
      }
    } catch (InstantiationException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (IllegalAccessException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (NoSuchFieldException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }
  }

  /**
   * Reads ids by passing "id" to readSimpleObjectArray and returns them as the List<Long> that
   * deserializeChildsStoreDataForMapping takes as remoteIds.
   */
  public static List<Long> deserializeChildsReadForMapping(JsonReader reader) throws IOException {

    List<Long> childs = ApiJsonDeserializer.readSimpleObjectArray(reader, Long.class, "id");

    return childs;
  }

  /**
   * Brings the mapping rows of deserializeContextModel in line with a list of remote ids. Stored
   * mappings, reached through the collection field mappingLeftName of the context model, are
   * reused in collection order before new ones are created. Each mapping gets its mappingName
   * field set to the content row found for the id within userId and its mappingRightName field set
   * to the context model, then is saved. Three stored mappings and ids [4, 7] reuse the first two
   * and leave the third over.
   */
  public static <T extends AbstractApiModel, D extends AbstractApiModel, M> void deserializeChildsStoreDataForMapping(
          List<Long> remoteIds, ApiJsonDeserializer.ReadContext context, Dao<M, Long> mappingDao, Class<M> mappingClass,
          String mappingName, Dao<T, Long> contentDao, Class<T> contentClass, String mappingRightName, String mappingLeftName,
          D deserializeContextModel, Dao<D, Long> deserializeContextDao, Class<D> deserializeClass, boolean deleteMapping, Long userId) throws IOException {
    try {
      Field deserializeContentDaoDeclaredField = deserializeClass.getField(mappingLeftName);
      LinkedList<M> mappingsOfContext = new LinkedList<M>();
      ForeignCollection<M> mappings = null;
      // Only a context model with a local id can have stored mappings; one without gets only new
      // mappings and skips the deletion step below.
      if (deserializeContextModel.id != null) {
        deserializeContextDao.refresh(deserializeContextModel);
        mappings = (ForeignCollection<M>) deserializeContentDaoDeclaredField.get(deserializeContextModel);
        if (mappings != null) {
          for (M mapping : mappings) {
            mappingsOfContext.add(mapping);
          }
        }
      }

      Field contentDaoDeclaredField = mappingClass.getField(mappingName);
      Field deserializeDaoDeclaredField = mappingClass.getField(mappingRightName);
      for (Long remoteId : remoteIds) {

        T contentModel = ormLiteModelByRemoteId(contentDao, remoteId, userId);
        if (contentModel == null) {
          Log.e(TAG, "readRemoteObjectArrayForMappings could not find " + contentDao.getDataClass().getSimpleName() + " with remoteId " + remoteId.toString());
          // Ids without a content row produce no mapping, so they do not use up a stored mapping
          // either.
          continue;
        }

        M mappingModel;
        if (mappingsOfContext.size() > 0) {
          // Reuse is by position, not by content, so a stored mapping may be repointed to a
          // different content row.
          mappingModel = mappingsOfContext.removeFirst();
          mappingDao.refresh(mappingModel);
        } else {
          mappingModel = mappingClass.newInstance();
        }
        contentDaoDeclaredField.set(mappingModel, contentModel);
        deserializeDaoDeclaredField.set(mappingModel, deserializeContextModel);
        mappingDao.createOrUpdate(mappingModel);
        context.childContexts.put(mappingModel, new ApiJsonDeserializer.ReadContext(mappingModel));
      }

      // Leftover mappings are those beyond the number of matched ids. They are removed only when
      // deleteMapping is set; otherwise they stay unchanged.
      if (deserializeContextModel.id != null && deleteMapping) {
        // Delete all mappings not found in the json list
        for (M mappingModel : mappingsOfContext) {
          mappings.remove(mappingModel);
          mappingDao.delete(mappingModel);
        }
      }
    } catch (SQLException e) {
      // Any failure ends the whole operation: mappings already saved stay, and later ids are not
      // processed.
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (InstantiationException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (IllegalAccessException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (NoSuchFieldException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }
  }

  /**
   * Finishes a child read from JSON. It sets the owner id on owned models and sets the field named
   * mappingName to parentModel. A child without an id gets a new one from
   * SequenceModel.requestNextValue for its type, and the child is then inserted or updated. The id
   * is assigned before createOrUpdate, so the saved row carries the sequence value.
   */
  public static <T extends AbstractApiModel> void updateChildObjectFromContext(
          ApiJsonDeserializer.ReadContext childContext,
          Dao<T, Long> dao, Class<T> type,
          Object parentModel, String mappingName, Dao<SequenceModel, Long> sequenceDao, AbstractUserModel userModel) {

    T childModel = (T) childContext.instance;
    // userModel is read only for owned models; other children ignore it.
    if (childModel instanceof AbstractApiModelWithOwner) {
      ((AbstractApiModelWithOwner) childModel).owner_id = userModel.id;
    }
    try {
      Field declaredField = type.getField(mappingName);
      declaredField.set(childModel, parentModel);
      if (childModel.id == null) {
        childModel.id = SequenceModel.requestNextValue(sequenceDao, type);
      }
      dao.createOrUpdate(childModel);
    } catch (SQLException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (IllegalAccessException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (NoSuchFieldException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }
  }

  public static <M> void updateChildMappingObjectFromContext(
          ApiJsonDeserializer.ReadContext mappingContext, Dao<M, Long> mappingDao,
          Class<M> mappingClass, Object parentModel, String mappingName) {

    // Sets the field named mappingName on the held mapping to parentModel and saves it with
    // createOrUpdate; any error is logged and the mapping stays unsaved.
    M mappingModel = (M) mappingContext.instance;
    try {
      Field declaredField = mappingClass.getField(mappingName);
      declaredField.set(mappingModel, parentModel);
      mappingDao.createOrUpdate(mappingModel);
    } catch (SQLException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (IllegalAccessException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    } catch (NoSuchFieldException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }
  }

  public static Long parseLongFromParcel(Parcel in) {
    return parseLongFromParcel(in, null);
  }

  /**
   * Parcels are read in write order, so this must mirror a writeLongToParcel call at the same
   * position. Because -1 is the null marker, a stored -1 also reads back as defaultValue.
   */
  public static Long parseLongFromParcel(Parcel in, Long defaultValue) {
    // -1 marks a null value
    long parseLong = in.readLong();
    if (parseLong != -1L) {
      return parseLong;
    } else {
      return defaultValue;
    }
  }

  /**
   * Null is written as -1, which parseLongFromParcel turns back into its default.
   */
  public static void writeLongToParcel(Parcel out, Long object) {
    if (object == null) {
      out.writeLong(-1L);
    } else {
      out.writeLong(object);
    }
  }

  public static String parseStringFromParcel(Parcel in) {
    return parseStringFromParcel(in, null);
  }

  /**
   * Must pair with writeStringToParcel; a real string equal to the placeholder reads back as
   * defaultValue.
   */
  public static String parseStringFromParcel(Parcel in, String defaultValue) {
    // A placeholder string marks a null value
    String readString = in.readString();
    if (!readString.equals("________null________")) {
      return readString;
    } else {
      return defaultValue;
    }
  }

  public static void writeStringToParcel(Parcel out, String object) {
    if (object == null) {
      out.writeString("________null________");
    } else {
      out.writeString(object);
    }
  }

  public static Boolean parseBooleanFromParcel(Parcel in) {
    return parseBooleanFromParcel(in, null);
  }

  /**
   * Reads the int written by writeBooleanToParcel: 1 gives true, -1 gives defaultValue, and any
   * other value gives false.
   */
  public static Boolean parseBooleanFromParcel(Parcel in, Boolean defaultValue) {
    // -1 marks a null value
    int parseInt = in.readInt();
    if (parseInt != -1) {
      if (parseInt == 1) {
        return true;
      } else {
        return false;
      }
    } else {
      return defaultValue;
    }
  }

  /**
   * Encodes true as 1, false as 0 and null as -1, one int per value.
   */
  public static void writeBooleanToParcel(Parcel out, Boolean object) {
    if (object == null) {
      out.writeInt(-1);
    } else {
      if (object) {
        out.writeInt(1);
      } else {
        out.writeInt(0);
      }
    }
  }

  public static Double parseDoubleFromParcel(Parcel in) {
    return parseDoubleFromParcel(in, null);
  }

  public static Double parseDoubleFromParcel(Parcel in, Double defaultValue) {
    // Double.MAX_VALUE marks a null value
    Double value = in.readDouble();
    // value is unboxed for the comparison with the primitive Double.MAX_VALUE, so this compares
    // numbers, not objects; a stored Double.MAX_VALUE reads back as defaultValue.
    if (value != Double.MAX_VALUE) {
      return value;
    } else {
      return defaultValue;
    }
  }

  /**
   * Null is written as Double.MAX_VALUE, the marker parseDoubleFromParcel checks for.
   */
  public static void writeDoubleToParcel(Parcel out, Double object) {
    if (object == null) {
      out.writeDouble(Double.MAX_VALUE);
    } else {
      out.writeDouble(object);
    }
  }

  /**
   * Removes rows that are marked deleted and have no remote id, collecting them first and deleting
   * them in one batch after the loop. The optional handler gets onDeleteFromDatabase for each
   * removed row and propagate for each kept row. A null collection does nothing; database errors
   * reach the caller.
   */
  public static <T extends AbstractApiModel> void cleanForeignCollection(
          ForeignCollection<T> contentList, Dao<T, Long> dao,
          OnForeignCollectionCleanHandler<T> onForeignCollectionCleanHandler) throws SQLException {
    if (contentList != null) {
      // remove non merged entries
      List<T> deleteFromDatabaseList = new ArrayList<T>();
      for (T model : contentList) {
        // Rows with a remote id are kept even when deleted, as are rows not marked deleted.
        if (model.deleted && model.remoteId == null) {

          deleteFromDatabaseList.add(model);
          if (onForeignCollectionCleanHandler != null) {
            onForeignCollectionCleanHandler.onDeleteFromDatabase(model);
          }
        } else {
          if (onForeignCollectionCleanHandler != null) {
            onForeignCollectionCleanHandler.propagate(model);
          }
        }
      }
      dao.delete(deleteFromDatabaseList);
    }
  }

  /**
   * Rows already marked deleted that have no remote id are removed in one batch at the end. Every
   * other row, including one with no remote id that is not yet deleted, is set deleted and updated
   * at once. The optional handler gets onDeleteModel for both kinds; a null collection does
   * nothing.
   */
  public static <T extends AbstractApiModel> void deleteForeignCollection(
          ForeignCollection<T> contentList, Dao<T, Long> dao,
          OnForeignCollectionDeleteHandler<T> onForeignCollectionDeleteHandler) throws SQLException {
    if (contentList != null) {

      List<T> removeableList = new ArrayList<T>();
      for (T model : contentList) {
        if (model.deleted && model.remoteId == null) {
          // not known remotely, so it can be removed from the local database
          removeableList.add(model);
          if (onForeignCollectionDeleteHandler != null) {
            onForeignCollectionDeleteHandler.onDeleteModel(model);
          }
        } else {
          model.deleted = true;
          dao.update(model);
          if (onForeignCollectionDeleteHandler != null) {
            onForeignCollectionDeleteHandler.onDeleteModel(model);
          }
        }
      }

      dao.delete(removeableList);
    }
  }

  /**
   * Callback for cleanForeignCollection; both methods are called during the loop, before the batch
   * delete runs.
   */
  public interface OnForeignCollectionCleanHandler<T extends AbstractApiModel> {

    public void propagate(T currentObject);

    public void onDeleteFromDatabase(T currentObject);
  }

  /**
   * Callback for deleteForeignCollection, called once per row: after the update for soft-deleted
   * rows and before the batch delete for removed ones.
   */
  public interface OnForeignCollectionDeleteHandler<T extends AbstractApiModel> {

    public void onDeleteModel(T currentObject);
  }

  /**
   * Per-field settings read from the field annotation. The private fields are written only by
   * Api's factory method and read through the getters; the initializers hold for anything that
   * method leaves unset.
   */
  public static class ApiFieldAnnotationCache {

    private boolean mDeserialize = true;
    private boolean mSerialize = true;
    private boolean mNullable = false;
    private boolean mRemotePrimaryKey = false;
    private boolean mIsTimestamp = false;
    private boolean mSerializeChilds = false;
    private boolean mDeserializeField = false;
    private boolean mDeserializeChilds = false;
    private boolean mDeserializeChildsReadAndStore = false;
    private boolean mChangeCheckValue = false;
    private String mSerializeName = null;
    private String mDeserializeName = null;
    private AoeApiField mAoeApiField = null;
    private Field mField = null;
    private AoeApiField.DateSerializeFormat mDateSerializeFormat = AoeApiField.DateSerializeFormat.UTC_DATE;

    public boolean isDeserialize() {
      return mDeserialize;
    }

    public boolean isSerialize() {
      return mSerialize;
    }

    public boolean isNullable() {
      return mNullable;
    }

    public boolean isRemotePrimaryKey() {
      return mRemotePrimaryKey;
    }

    public boolean isTimestamp() {
      return mIsTimestamp;
    }

    public boolean isSerializeChilds() {
      return mSerializeChilds;
    }

    public boolean isDeserializeField() {
      return mDeserializeField;
    }

    public boolean isDeserializeChilds() {
      return mDeserializeChilds;
    }

    public boolean isChangeCheckValue() {
      return mChangeCheckValue;
    }

    public boolean isDeserializeChildsReadAndStore() {
      return mDeserializeChildsReadAndStore;
    }

    public String getSerializeName() {
      return mSerializeName;
    }

    public String getDeserializeName() {
      return mDeserializeName;
    }

    public AoeApiField.DateSerializeFormat getDateSerializeFormat() {
      return mDateSerializeFormat;
    }

    public AoeApiField getAoeApiField() {
      return mAoeApiField;
    }

    public Field getField() {
      return mField;
    }
  }

  /**
   * Per-class settings and field indexes. mInvalid starts true and is cleared only when the model
   * annotation is found.
   */
  public static class ApiModelAnnotationCache {

    private boolean mInvalid = true;
    private boolean mCheckForChangesInSyncProcess = false;
    private boolean mDeserializeNewAndDeleted = true;
    private String mSequencerName = null;
    private String mSerializeArrayName = null;
    private String mDeserializeArrayName = null;
    private String mTypeName = null;

    /**
     * fields indexes every annotated field; deserializeFields and serializeFields index only those
     * with that direction switched on, keyed by their JSON names.
     */
    private HashMap<Field, ApiFieldAnnotationCache> fields = new HashMap<>();
    private HashMap<String, ApiFieldAnnotationCache> deserializeFields = new HashMap<>();
    private HashMap<String, ApiFieldAnnotationCache> serializeFields = new HashMap<>();

    public boolean isInvalid() {
      return mInvalid;
    }

    public boolean deserializeNewAndDeleted() {
      return mDeserializeNewAndDeleted;
    }

    public boolean isCheckForChangesInSyncProcess() {
      return mCheckForChangesInSyncProcess;
    }

    public String getSequencerName() {
      return mSequencerName;
    }

    public String getSerializeArrayName() {
      return mSerializeArrayName;
    }

    public String getDeserializeArrayName() {
      return mDeserializeArrayName;
    }

    public String getTypeName() {
      return mTypeName;
    }

    public ApiFieldAnnotationCache findFieldByField(Field field) {
      return fields.get(field);
    }

    /**
     * Returns the internal map itself, shared by every caller of getApiAnnotationCache for the
     * same class, so changes made through it alter the cached entry.
     */
    public HashMap<Field, ApiFieldAnnotationCache> getFields() {
      return fields;
    }

    /**
     * Looks up by the name used when reading JSON; null when no field with that name takes part in
     * deserialization.
     */
    public ApiFieldAnnotationCache findByDeserializeName(String name) {
      return deserializeFields.get(name);
    }

    public ApiFieldAnnotationCache findBySerializeName(String name) {
      return serializeFields.get(name);
    }
  }
}
