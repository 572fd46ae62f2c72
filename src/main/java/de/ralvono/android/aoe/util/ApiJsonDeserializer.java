/*
 * Turns JSON from a remote API into model objects, guided by per-class annotation metadata from
 * Api.getApiAnnotationCache. The convenience overloads either wrap a String in a JsonReader or
 * pass null change lists and contexts (and false for canSkipFindExisting), and all of them end in
 * the full readArray and readObject. readObject first reads every name/value pair, keeping plain
 * values in two parallel field/value lists. It then finds the target instance by remote key or by
 * a changed-data client id, or creates one. Only after that does it write the kept values by
 * reflection, unless a local change check blocks the update. A subclass of
 * ApiJsonDeserializerHandler supplies lookup, creation, and custom field or child reading.
 */
package de.ralvono.android.aoe.util;

import android.support.annotation.Nullable;
import android.util.Log;
import android.util.LongSparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.ChangedData;
import de.ralvono.android.aoe.api.Deserializer;
import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.session.AbstractSession;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiJsonDeserializer {
    /**
     * This is the reflected Java field name, not a JSON key. readObject compares field.getName()
     * against it to spot a server deletion on objects that have no local instance.
     */
    private static final String FIELD_NAME_DELETED = "deleted";
    public static final String TAG = "ApiJsonDeserializer";

//region Static Methods & Classes

    public static Set<String> getRestFields(Class clazz) {

        // Collects the JSON key of every cached field that has deserialization enabled. Returns an
        // empty set when the class has no annotation cache; two fields with the same deserialize
        // name add only one entry.
        Set<String> fields = new HashSet<String>();
        Api.ApiModelAnnotationCache apiModelAnnotationCache = Api.getApiAnnotationCache(clazz);
        if (apiModelAnnotationCache != null) {
            for (Map.Entry<Field, Api.ApiFieldAnnotationCache> entry : apiModelAnnotationCache.getFields().entrySet()) {
                Api.ApiFieldAnnotationCache apiFieldAnnotationCache = entry.getValue();
                if (apiFieldAnnotationCache != null && apiFieldAnnotationCache.isDeserialize()) {
                    String fieldName = apiFieldAnnotationCache.getDeserializeName();
                    fields.add(fieldName);
                }
            }
        }

        return fields;
    }

    /**
     * Reads a JSON array of simple values (long, String, double or int).
     */
    public static <T> List<T> readSimpleArray(String content, Class<T> clazz) throws IOException {

        // Unlike the String overloads of readArray and readObject, this one never closes the
        // JsonReader it creates.
        StringReader reader = new StringReader(content);
        JsonReader jsonReader = new JsonReader(reader);
        return readSimpleArray(jsonReader, clazz);
    }

    /**
     * Reads one JSON array and converts each element to clazz. The type check runs again for every
     * element. Elements of an unsupported clazz are skipped, so for example [1,2] with
     * Boolean.class gives an empty list. Throws if the next token is not an array.
     */
    public static <T> List<T> readSimpleArray(JsonReader jsonReader, Class<T> clazz) throws IOException {

        List<T> result = new ArrayList<T>();

        jsonReader.beginArray();

        while (jsonReader.hasNext()) {

            // Gson's nextLong and nextInt throw NumberFormatException when a value cannot be
            // represented exactly, for example 1.5 read as a long.
            if (clazz.equals(long.class) || clazz.equals(Long.class)) {

                Long data = jsonReader.nextLong();
                result.add((T) new Long(data));
            } else if (clazz.equals(String.class)) {

                String data = jsonReader.nextString();
                result.add((T) new String(data));
            } else if (clazz.equals(double.class) || clazz.equals(Double.class)) {

                double data = jsonReader.nextDouble();
                result.add((T) new Double(data));
            } else if (clazz.equals(int.class) || clazz.equals(Integer.class)) {

                int data = jsonReader.nextInt();
                result.add((T) new Integer(data));
            } else {

                // The element must still be consumed; otherwise the loop would stall on the same
                // token and endArray would fail.
                jsonReader.skipValue();
            }
        }

        jsonReader.endArray();

        return result;
    }

    /**
     * Returns the value of propertyName inside the next JSON object, converted to clazz. It
     * returns null when the next value is not an object, when the property is missing, or when
     * clazz is unsupported. The whole value is always consumed, so the reader ends up just after
     * it.
     */
    public static <T> T readRemoteIdFromObject(JsonReader jsonReader, Class<T> clazz, String propertyName) throws IOException {

        Object o = null;
        JsonToken token = jsonReader.peek();
        if (token.equals(JsonToken.BEGIN_OBJECT)) {

            jsonReader.beginObject();

            // Inside an object, hasNext becomes false at END_OBJECT, so the loop ends there and
            // endObject consumes the closing brace.
            while (jsonReader.hasNext()) {

                JsonToken objToken = jsonReader.peek();
                if (objToken.equals(JsonToken.END_OBJECT)) {

                    break;
                } else if (objToken.equals(JsonToken.NAME)) {

                    // When the name does not match, its value is not skipped here. On the next
                    // pass, peek shows a non-NAME token and the last else branch skips it. If the
                    // property appears twice, the later value wins.
                    if (jsonReader.nextName().equals(propertyName)) {

                        if (clazz.equals(long.class) || clazz.equals(Long.class)) {

                            o = new Long(jsonReader.nextLong());
                        } else if (clazz.equals(double.class) || clazz.equals(Double.class)) {

                            o = new Double(jsonReader.nextDouble());
                        } else if (clazz.equals(String.class)) {

                            o = new String(jsonReader.nextString());
                        } else if (clazz.equals(int.class) || clazz.equals(Integer.class)) {

                            o = new Integer(jsonReader.nextInt());
                        } else {

                            jsonReader.skipValue();
                        }
                    }
                } else {

                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
        } else {

            jsonReader.skipValue();
        }

        return (T) o;
    }

//endregion

//region List Methods

    public static <T> List<T> readSimpleObjectArray(JsonReader jsonReader, Class<T> clazz, String objPropertyName) throws IOException {

        List<T> result = new ArrayList<T>();

        jsonReader.beginArray();

        while (jsonReader.hasNext()) {

            JsonToken token = jsonReader.peek();
            if (token.compareTo(JsonToken.BEGIN_OBJECT) == 0) {

                jsonReader.beginObject();

                while (jsonReader.hasNext()) {

                    JsonToken objToken = jsonReader.peek();
                    if (objToken.compareTo(JsonToken.END_OBJECT) == 0) {

                        break;
                    } else if (objToken.compareTo(JsonToken.NAME) == 0) {

                        if (jsonReader.nextName().equals(objPropertyName)) {

                            if (clazz.equals(long.class) || clazz.equals(Long.class)) {

                                result.add((T) new Long(jsonReader.nextLong()));
                            } else if (clazz.equals(double.class) || clazz.equals(Double.class)) {

                                result.add((T) new Double(jsonReader.nextDouble()));
                            } else if (clazz.equals(String.class)) {

                                result.add((T) new String(jsonReader.nextString()));
                            } else if (clazz.equals(int.class) || clazz.equals(Integer.class)) {

                                result.add((T) new Integer(jsonReader.nextInt()));
                            } else {

                                jsonReader.skipValue();
                            }
                        } else {

                            // Unlike readRemoteIdFromObject, the value of a non-matching name is
                            // skipped right here.
                            jsonReader.skipValue();
                        }
                    } else {

                        jsonReader.skipValue();
                    }
                }

                jsonReader.endObject();
            } else {

                jsonReader.skipValue();
            }
        }

        jsonReader.endArray();

        return result;
    }

//endregion

//region Body of Json read methods

    public static <T> List<T> readArray(String content, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, List<ChangedData> changedDataList, HashMap<Object, ReadContext> context, boolean canSkipFindExisting, @Nullable HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {

        // The reader is closed only after the full array has been read; if reading throws, the
        // close is not reached.
        StringReader reader = new StringReader(content);
        JsonReader jsonReader = new JsonReader(reader);
        List<T> results = readArray(jsonReader, clazz, handler, changedDataList, context, canSkipFindExisting, changedCompareValues, notSavedClientIds);
        jsonReader.close();
        return results;
    }

    public static <T> List<T> readArray(String content, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, boolean canSkipFindExisting, @Nullable HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        // Passes null for changedDataList and context, so no ReadContext is built and no
        // changed-data lookup happens.
        return readArray(content, clazz, handler, null, null, canSkipFindExisting, changedCompareValues, notSavedClientIds);
    }

    public static <T> List<T> readArray(String content, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, @Nullable HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        // Same as above, and it also forces a findExisting lookup for every element.
        return readArray(content, clazz, handler, null, null, false, changedCompareValues, notSavedClientIds);
    }

    /**
     * Reads each array element through readObject, in order. Elements for which readObject returns
     * null (non-objects, classes without a cache, or new objects marked deleted) still add a null
     * entry to the results.
     */
    public static <T> List<T> readArray(JsonReader jsonReader, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, List<ChangedData> changedDataList, HashMap<Object, ReadContext> context, boolean canSkipFindExisting, @Nullable HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {

        List<T> results = new ArrayList<T>();
        jsonReader.beginArray();

        while (jsonReader.hasNext()) {

            if (context != null) {

                // Each element gets a fresh ReadContext. Only after readObject returns is its
                // instance known, and that instance becomes the map key. A context whose instance
                // stayed null is stored under the null key and replaces any earlier one there.
                ReadContext arrContext = new ReadContext();
                results.add(readObject(jsonReader, clazz, handler, changedDataList, arrContext, canSkipFindExisting, changedCompareValues, notSavedClientIds));
                context.put(arrContext.instance, arrContext);
            } else {

                results.add(readObject(jsonReader, clazz, handler, changedDataList, null, canSkipFindExisting, changedCompareValues, notSavedClientIds));
            }
        }

        jsonReader.endArray();
        return results;
    }

    public static <T> List<T> readArray(JsonReader jsonReader, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, boolean canSkipFindExisting, HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        // Forwards with a null changedDataList and context but keeps the caller's
        // canSkipFindExisting.
        return readArray(jsonReader, clazz, handler, null, null, canSkipFindExisting, changedCompareValues, notSavedClientIds);
    }

    public static <T> List<T> readArray(JsonReader jsonReader, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        return readArray(jsonReader, clazz, handler, null, null, false, changedCompareValues, notSavedClientIds);
    }

    public static <T> List<T> readArray(JsonReader jsonReader, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, List<ChangedData> changedDataList, HashMap<Object, ReadContext> context, HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        // Keeps the change list and the context map, and always looks up existing instances.
        return readArray(jsonReader, clazz, handler, changedDataList, context, false, changedCompareValues, notSavedClientIds);
    }

    public static <T> T readObject(String content, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, List<ChangedData> changedDataList, ReadContext context, boolean canSkipFindExisting, HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {

        // This is the String form of the full readObject; it closes the reader after the single
        // object has been read.
        StringReader reader = new StringReader(content);
        JsonReader jsonReader = new JsonReader(reader);
        T result = readObject(jsonReader, clazz, handler, changedDataList, context, canSkipFindExisting, changedCompareValues, notSavedClientIds);
        jsonReader.close();
        return result;
    }

    public static <T> T readObject(String content, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, boolean canSkipFindExisting, HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        return readObject(content, clazz, handler, null, null, canSkipFindExisting, changedCompareValues, notSavedClientIds);
    }

    public static <T> T readObject(String content, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        return readObject(content, clazz, handler, null, null, false, changedCompareValues, notSavedClientIds);
    }

    public static <T> T readObject(JsonReader jsonReader, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, List<ChangedData> changedDataList, ReadContext context, HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        return readObject(jsonReader, clazz, handler, changedDataList, context, false, changedCompareValues, notSavedClientIds);
    }

    /**
     * Carries the instance built from one JSON object, an optional type name, and child contexts
     * keyed by object. Handlers receive it to link nested children to their parent. readObject
     * fills in instance once the target is resolved, and readArray gathers these contexts keyed by
     * that instance.
     */
    public static class ReadContext {

        public Object instance = null;
        public String typeName = null;
        /**
         * Each context starts with its own empty child map; only the four-argument constructor
         * stores the caller's map itself.
         */
        public HashMap<Object, ReadContext> childContexts = new HashMap<>();


        public ReadContext() {

        }

        public ReadContext(Object instance) {

            this.instance = instance;
        }

        public ReadContext(String typeName, Object instance) {

            this.instance = instance;
            this.typeName = typeName;
        }

        public ReadContext(String typeName, Object instance, HashMap<Object, ReadContext> childContexts) {

            this.instance = instance;
            this.typeName = typeName;
            this.childContexts = childContexts;
        }


        /**
         * Wraps each object of the list, in list order, with the same type name and an empty child
         * map.
         */
        public static List<ReadContext> fromList(String typeName, List<Object> list) {

            List<ReadContext> result = new ArrayList<>();
            for (Object obj : list) {

                result.add(new ReadContext(typeName, obj));
            }

            return result;
        }

        /**
         * Same as fromList for model lists; the bound on T only restricts what callers may pass.
         */
        public static <T extends AbstractApiModel> List<ReadContext> fromModelList(String typeName, List<T> list) {

            List<ReadContext> result = new ArrayList<>();
            for (T obj : list) {

                result.add(new ReadContext(typeName, obj));
            }

            return result;
        }
    }


    /**
     * Holds what deserializeChildsRead returned, together with its field and annotation. While the
     * JSON is being read no instance exists yet, so this data is handed to
     * deserializeChildsStoreData after the instance has been found or created.
     */
    private static class DeserializeChildsReadAndStoreData {

        Field field;
        AoeApiField aoeApiField;
        Object data;

        public DeserializeChildsReadAndStoreData(Object data, Field field, AoeApiField aoeApiField) {

            this.field = field;
            this.aoeApiField = aoeApiField;
            this.data = data;
        }
    }

    /**
     * Reads one model object from the reader.
     *
     * @param canSkipFindExisting If true, no existing instance is looked up by the remote primary key.
     */
    public static <T> T readObject(JsonReader jsonReader, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, List<ChangedData> changedDataList, ReadContext context, boolean canSkipFindExisting, @Nullable HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {


        // The method returns null when the next token is not an object, when the class has no
        // annotation cache, or when a new object carries a true deleted value. In any other case
        // it returns the found or created instance.
        T instance = null;
        // Holds the value read for the field flagged as remote primary key. It stays null if the
        // JSON lacks that key, and both findExisting and createNewInstance then receive null.
        Object primaryKey = null;
        Field remotePrimaryKeyField = null;
        Field compareValueField = null;


        JsonToken objToken = jsonReader.peek();
        if (objToken.compareTo(JsonToken.BEGIN_OBJECT) == 0) {

            // These two lists stay index-aligned: value i belongs to field i. They are written to
            // the instance only at the end, because the instance is not known while the JSON is
            // being read.
            List<Field> syncSaveDeferredFields = new ArrayList<>();
            List<Object> syncSaveDeferredValues = new ArrayList<>();
            List<DeserializeChildsReadAndStoreData> deserializeChildsReadAndStoreDatas = new ArrayList<>();

            Api.ApiModelAnnotationCache apiModelAnnotationCache = Api.getApiAnnotationCache(clazz);
            if (apiModelAnnotationCache != null) {

                jsonReader.beginObject();
                while (jsonReader.hasNext()) {

                    // Every entry in the object must be consumed exactly once, either by one of
                    // the branches below or by the skip at the end of the loop.
                    String key = jsonReader.nextName();
                    boolean isValueRead = false;
                    Api.ApiFieldAnnotationCache apiFieldAnnotationCache = apiModelAnnotationCache.findByDeserializeName(key);

                    if (apiFieldAnnotationCache != null) {

                        Class<?> fieldClazz = apiFieldAnnotationCache.getField().getType();
                        Field f = apiFieldAnnotationCache.getField();
                        AoeApiField aoeApiField = apiFieldAnnotationCache.getAoeApiField();

                        // If several change-check fields appear, the last one read is used for the
                        // comparison later on.
                        if (apiFieldAnnotationCache.isChangeCheckValue()) {

                            compareValueField = f;
                        }

                        if (apiFieldAnnotationCache.isDeserializeChildsReadAndStore()) {

                            // Child fields are handed to the handler only when a context exists.
                            // Without one, isValueRead stays false and the value is skipped.
                            if (context != null) {

                                Object resultData = handler.deserializeChildsRead(jsonReader, f, aoeApiField, context, changedDataList, changedCompareValues);
                                deserializeChildsReadAndStoreDatas.add(new DeserializeChildsReadAndStoreData(resultData, f, aoeApiField));
                                isValueRead = true;
                            }
                        } else if (apiFieldAnnotationCache.isDeserializeChilds()) {

                            if (context != null) {

                                handler.deserializeChilds(jsonReader, f, aoeApiField, context, changedDataList, changedCompareValues);
                                isValueRead = true;
                            }
                        } else {

                            boolean isDeserializeField = apiFieldAnnotationCache.isDeserializeField();
                            Class<? extends Deserializer> deserializerClass = aoeApiField.deserializer();
                            Object data = null;

                            // A deserializer class named on the annotation takes precedence over
                            // deserializeField and default parsing. Its output is kept in the same
                            // way as a parsed value.
                            if (deserializerClass != AoeApiField.NullDeserializer.class) {

                                Deserializer deserializer = null;
                                try {

                                    // newInstance needs an accessible no-argument constructor. If
                                    // the InstantiationException is caught, deserializer stays
                                    // null, the error is logged below, and the value is skipped.
                                    // An IllegalAccessException propagates to the caller.
                                    deserializer = deserializerClass.newInstance();
                                } catch (InstantiationException e) {

                                    e.printStackTrace();
                                }
                                // Support is checked against the field type.
                                if (deserializer != null && deserializer.isSupported(fieldClazz)) {

                                    data = deserializer.deserialize(jsonReader, handler.mSession, fieldClazz);
                                    isValueRead = true;
                                    syncSaveDeferredFields.add(f);
                                    syncSaveDeferredValues.add(data);
                                } else {
                                    // The field is neither kept nor written; the raw value is
                                    // skipped at the end of the loop.
                                    Log.e(TAG, "Deserializer '" + deserializerClass.getSimpleName() + "' does not support '" + fieldClazz.getSimpleName() + "'");
                                }
                            } else if (isDeserializeField) {

                                // The handler must consume exactly this field's value, because
                                // isValueRead is set without checking.
                                data = handler.deserializeField(jsonReader, f, aoeApiField, context, changedDataList);
                                isValueRead = true;

                                // With deserializeFieldIgnoreIfNull set, a null from the handler
                                // is dropped, so the instance keeps its current value for that
                                // field.
                                if (data != null || !aoeApiField.deserializeFieldIgnoreIfNull()) {
                                    syncSaveDeferredFields.add(f);
                                    syncSaveDeferredValues.add(data);
                                }
                            } else {

                                JsonToken token = jsonReader.peek();
                                // An explicit JSON null replaces the field only when it is
                                // nullable. Otherwise the field keeps whatever the found or new
                                // instance already holds.
                                if (token.compareTo(JsonToken.NULL) == 0) {

                                    if (apiFieldAnnotationCache.isNullable()) {

                                        // Only nullable fields take over an explicit null
                                        syncSaveDeferredFields.add(f);
                                        syncSaveDeferredValues.add(null);
                                    }

                                    jsonReader.skipValue();
                                } else {

                                    // For unsupported field types readDefaultValues skips the
                                    // value and returns null, which is still kept and written like
                                    // any other value.
                                    data = readDefaultValues(fieldClazz, apiFieldAnnotationCache, jsonReader, token, apiFieldAnnotationCache.getDeserializeName(), clazz, handler.getClass());
                                    syncSaveDeferredFields.add(f);
                                    syncSaveDeferredValues.add(data);
                                }

                                isValueRead = true;
                            }

                            // Only the plain-value branches can set the primary key; a key field
                            // handled as child data never does.
                            if (apiFieldAnnotationCache.isRemotePrimaryKey()) {

                                primaryKey = data;
                                remotePrimaryKeyField = apiFieldAnnotationCache.getField();
                            }
                        }
                    }

                    // This covers keys with no annotation and child or deserializer fields that
                    // were not consumed above.
                    if (!isValueRead) {

                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();

                // With canSkipFindExisting set, this lookup is skipped and the changed-data search
                // below is the only way to match a local model.
                if (!canSkipFindExisting) {

                    instance = handler.findExisting(primaryKey);
                }

                // Search changes
                if (instance == null) {

                    // This fallback finds a model created on the client whose remote id arrived
                    // through changed data, matching by type name and remote key. The first
                    // matching entry decides, and findExistingByClientId may still return null.
                    if (primaryKey != null && changedDataList != null && changedDataList.size() > 0 && apiModelAnnotationCache.getTypeName() != null) {

                        String typeName = apiModelAnnotationCache.getTypeName();
                        for (ChangedData changedData : changedDataList) {

                            if (changedData.isTypeAndRemoteId(typeName, primaryKey)) {

                                instance = handler.findExistingByClientId(changedData.clientId);
                                break;
                            }
                        }
                    }
                }

                // Stays true for new instances; only an existing instance can fail the change
                // check.
                boolean isLocalSyncModelUpdate = true;
                // Create new model (remote primary key not found)
                if (instance == null) {

                    // Handle (server) delete flag
                    if (!apiModelAnnotationCache.deserializeNewAndDeleted()) {

                        // Search deleted flag
                        for (int i = 0; i < syncSaveDeferredFields.size(); i++) {

                            Field field = syncSaveDeferredFields.get(i);
                            Api.ApiFieldAnnotationCache syncSaveField = apiModelAnnotationCache.findFieldByField(field);
                            if (syncSaveField != null) {

                                if (!syncSaveField.isDeserializeChilds()) {

                                    if (field.getName().equals(FIELD_NAME_DELETED)) {

                                        if (Boolean.TRUE.equals(syncSaveDeferredValues.get(i))) {

                                            return null;
                                        } else {

                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    }
                    // Runs only when neither lookup found a model; the key may be null.
                    instance = handler.createNewInstance(primaryKey);
                } else {

                    // Compares the value recorded in changedCompareValues under model.id with the
                    // compare field's current value on the existing instance, read before any kept
                    // value is written. Example: recorded 3 against current 4 blocks the update.
                    // If either value is null, or the class has no entry, the update goes ahead.
                    if (apiModelAnnotationCache.isCheckForChangesInSyncProcess() && changedCompareValues != null && compareValueField != null && instance instanceof AbstractApiModel) {

                        LongSparseArray<Object> valueForClass = changedCompareValues.get(clazz);
                        if (valueForClass != null) {

                            AbstractApiModel model = (AbstractApiModel) instance;

                            Object localValue = valueForClass.get(model.id);
                            Object remoteValue = compareValueField.get(instance);

                            if (localValue != null && remoteValue != null && !localValue.equals(remoteValue)) {

                                isLocalSyncModelUpdate = false;
                            }
                        }
                    }
                }

                // Set before children are stored so handlers can reach the resolved instance
                // through the context.
                if (context != null) {

                    context.instance = instance;
                }

                // Handle serialized data
                for (DeserializeChildsReadAndStoreData deserializeChildsReadAndStoreData : deserializeChildsReadAndStoreDatas) {

                    handler.deserializeChildsStoreData(deserializeChildsReadAndStoreData.data, instance, deserializeChildsReadAndStoreData.field, deserializeChildsReadAndStoreData.aoeApiField, context, changedDataList, changedCompareValues, isLocalSyncModelUpdate);
                }

                //
                // Sync Save
                //
                // Only update local entities if there are no changes
                if (isLocalSyncModelUpdate) {

                    // Set all fields with a synchronous save action to the object
                    for (int i = 0; i < syncSaveDeferredFields.size(); i++) {

                        Field field = syncSaveDeferredFields.get(i);
                        Api.ApiFieldAnnotationCache syncSaveField = apiModelAnnotationCache.findFieldByField(field);
                        if (syncSaveField != null) {

                            if (!syncSaveField.isDeserializeChilds()) {

                                field.set(instance, syncSaveDeferredValues.get(i));
                            }
                        }
                    }
                }
                //
                // No Sync Save
                //
                else {

                    // Set only the remote primary key
                    if (remotePrimaryKeyField != null) {

                        if (primaryKey != null) {

                            remotePrimaryKeyField.set(instance, primaryKey);
                        }
                    }

                    // Remember the id of the model that was not updated
                    if (notSavedClientIds != null && instance != null) {

                        if (instance instanceof AbstractApiModel) {

                            notSavedClientIds.add(((AbstractApiModel) instance).id);
                        }
                    }
                }
            } else {

                Log.e(TAG, "No apiModelAnnotation found for class " + clazz.getName());
            }
        } else {

            jsonReader.skipValue();

            if (objToken.compareTo(JsonToken.NULL) != 0) {

                Log.e(TAG, "The next token was not begin object or null");
            }
        }

        return instance;
    }

    /**
     * Assigns the remote id of the changed data to local models which are not part of the result
     * and have no remote id yet. These models are returned.
     */
    public static <T extends AbstractApiModel> List<T> updateChangedData(List<T> result, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, List<ChangedData> changedDataList) {

        List<T> additionalModels = new ArrayList<>();

        Api.ApiModelAnnotationCache cache = Api.getApiAnnotationCache(clazz);
        if (cache != null && cache.getTypeName() != null) {

            String typeName = cache.getTypeName();
            for (ChangedData changedData : changedDataList) {

                if (typeName.compareTo(changedData.type) == 0) {

                    boolean isModelExist = false;
                    for (T t : result) {

                        // A model counts as present if either its remote id or its local id
                        // matches the entry.
                        if ((t.remoteId != null && t.remoteId.longValue() == changedData.remoteId) || (t.id != null && t.id.longValue() == changedData.clientId)) {

                            isModelExist = true;
                            break;
                        }
                    }

                    if (!isModelExist) {

                        T existing = handler.findExistingByClientId(changedData.clientId);
                        // Models that already carry a remote id are left out, whatever their
                        // value.
                        if (existing != null && existing.remoteId == null) {

                            // Update the model with the known data
                            existing.remoteId = changedData.remoteId;
                            additionalModels.add(existing);
                        }
                    }
                }
            }
        }

        return additionalModels;
    }


    public static <T> T readObject(JsonReader jsonReader, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, boolean canSkipFindExisting, HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        return readObject(jsonReader, clazz, handler, null, null, canSkipFindExisting, changedCompareValues, notSavedClientIds);
    }

    public static <T> T readObject(JsonReader jsonReader, Class<T> clazz, ApiJsonDeserializerHandler<T> handler, HashMap<Class, LongSparseArray<Object>> changedCompareValues, @Nullable Set<Long> notSavedClientIds) throws IOException, IllegalAccessException, InstantiationException, ParseException {
        return readObject(jsonReader, clazz, handler, null, null, false, changedCompareValues, notSavedClientIds);
    }


//endregion

//region Generic Json read methods

    /**
     * Method to read different (generic) type values.
     * It will not work with objects. The type must be a basic java type or a Date.
     */
    private static Object readDefaultValues(Class<?> fieldClazz, Api.ApiFieldAnnotationCache apiFieldAnnotationCache,
                                            JsonReader jsonReader, JsonToken token, String name, Class<?> instanceClazz, Class<?> handlerClazz) throws IOException, ParseException {

        Object data = null;

        if (fieldClazz.equals(Long.class) || fieldClazz.equals(long.class)) {

            if (apiFieldAnnotationCache.isTimestamp()) {

                data = Api.parseTimestamp(jsonReader, token, 0l);
            } else {

                data = Api.parseLong(jsonReader, token, 0l);
            }

        } else if (fieldClazz.equals(String.class)) {

            data = Api.parseString(jsonReader, token, "");
        } else if (fieldClazz.equals(Boolean.class) || fieldClazz.equals(boolean.class)) {

            data = Api.parseBoolean(jsonReader, token, false);
        } else if (fieldClazz.equals(Integer.class) || fieldClazz.equals(int.class)) {

            data = Api.parseInteger(jsonReader, token, 0);
        } else if (fieldClazz.equals(Double.class) || fieldClazz.equals(double.class)) {

            data = Api.parseDouble(jsonReader, token, 0.0d);
        } else if (fieldClazz.equals(Float.class) || fieldClazz.equals(float.class)) {

            data = Api.parseFloat(jsonReader, token, 0.0f);
        } else if (fieldClazz.equals(Date.class)) {

            // The Date fallback is created on every call, so it holds the time of the read.
            data = Api.parseDate(jsonReader, token, new Date());
        } else {

            Log.e(TAG, "No read behavior for ApiField with name '" + name + "' found. " +
                    "The field class is '" + fieldClazz.getSimpleName() + "' and the parent class is '" + instanceClazz.getSimpleName() + "'. " +
                    "Please make sure that your '" + handlerClazz.getName() + "' implements a read behavior for the field name.");

            // The value is skipped so the surrounding object read stays in sync, and null is
            // returned.
            jsonReader.skipValue();
        }

        return data;
    }

//endregion


    /**
     * Handler which finds or creates the model instances and reads the fields
     * that need special treatment during deserialization.
     *
     * @param <T>
     */
    public abstract static class ApiJsonDeserializerHandler<T> {

        /**
         * Passed to custom Deserializer implementations in readObject and exposed through
         * getSession.
         */
        protected AbstractSession mSession;

        public ApiJsonDeserializerHandler(AbstractSession session) {

            mSession = session;
        }

        /**
         * Called when no existing model matched; remotePrimaryKey is null if the JSON had no key
         * field.
         */
        public abstract T createNewInstance(Object remotePrimaryKey);

        /**
         * Not called when canSkipFindExisting is true; otherwise it receives the read key,
         * possibly null.
         */
        public abstract T findExisting(Object remotePrimaryKey);


        /**
         * Return the field value for a field marked for custom deserialization.
         * If the field should not be used according to the business logic of the model, return null.
         */
        public Object deserializeField(JsonReader reader, Field field, AoeApiField aoeApiField, ReadContext context, List<ChangedData> changedDataList) throws IOException, IllegalAccessException, ParseException {

            // A null result is written to the field unless the annotation sets
            // deserializeFieldIgnoreIfNull.
            return null;
        }

        public void deserializeChilds(JsonReader reader, Field field, AoeApiField aoeApiField, ReadContext context, List<ChangedData> changedDataList, @Nullable HashMap<Class, LongSparseArray<Object>> changedCompareValues) throws IOException, IllegalAccessException, ParseException {

        }

        /**
         * Reads child data which is stored later by {@link #deserializeChildsStoreData}.
         */
        public Object deserializeChildsRead(JsonReader reader, Field field, AoeApiField aoeApiField, ReadContext context, List<ChangedData> changedDataList, @Nullable HashMap<Class, LongSparseArray<Object>> changedCompareValues) throws IOException, IllegalAccessException, ParseException {

            // Its return value is kept and handed to deserializeChildsStoreData once the instance
            // is known.
            return null;
        }

        /**
         * Allow saving data at the end of the main model read session.
         */
        public void deserializeChildsStoreData(Object data, T instance, Field deserializedField, AoeApiField aoeApiField, ReadContext context, List<ChangedData> changedDataList, @Nullable HashMap<Class, LongSparseArray<Object>> changedCompareValues, boolean isLocalSyncModelUpdate) throws IOException, IllegalAccessException, ParseException {

        }

        /**
         * Returning null, the default, turns off changed-data matching in readObject and
         * updateChangedData.
         */
        public T findExistingByClientId(long clientId) {

            return null;
        }

        public AbstractSession getSession() {

            return mSession;
        }
    }
}
