package de.ralvono.android.aoe.util;

import android.support.annotation.Nullable;
import android.util.Log;
import android.util.LongSparseArray;

import com.google.gson.stream.JsonWriter;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.Serializer;
import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.session.AbstractSession;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Reflection-based JSON writers for API models. Only public fields with an API annotation cache
 * entry are written.
 */
public class ApiJsonSerializer {

    public static final String TAG = "ApiJsonSerializer";

    public static <T> void writeSimpleArrayWithName(JsonWriter writer, String name, Class<T> clazz, List<T> list) throws IOException {
        writer.name(name);
        writeSimpleArray(writer, clazz, list);
    }

    /**
     * Supports only the listed boxed and primitive types. Any other class throws after the array
     * was opened, which leaves the writer mid-array. A null Boolean fails on unboxing.
     */
    public static <T> void writeSimpleArray(JsonWriter writer, Class<T> clazz, List<T> list) throws IOException {
        writer.beginArray();
        for (T value : list) {
            if (clazz.equals(long.class) || clazz.equals(Long.class)) {
                writer.value((Long) value);
            } else if (clazz.equals(double.class) || clazz.equals(Double.class)) {
                writer.value((Double) value);
            } else if (clazz.equals(String.class)) {
                writer.value((String) value);
            } else if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
                writer.value((Integer) value);
            } else if (clazz.equals(float.class) || clazz.equals(Float.class)) {
                writer.value((Float) value);
            } else if (clazz.equals(boolean.class)|| clazz.equals(Boolean.class)) {
                writer.value(((Boolean) value).booleanValue());
            } else {
                throw new IllegalArgumentException("This type is not allowed");
            }
        }
        writer.endArray();

    }

    /**
     * Writes the API format model ids in the given string writer.
     *
     * @param writer    the writer to append the output.
     * @param name      of the array with the remote ids.
     * @param remoteIds a list with all remote ids to write.
     * @throws IOException
     */
    public static void writeRemoteIds(StringWriter writer, String name, List<Long> remoteIds) throws IOException {
        // start the array
        writer.append("\"").append(name).append("\":[");

        // variable used for packing the ids together
        Long startPackedValue = null;
        // Runs of three or more consecutive ids are packed as first, the marker "0", then last.
        // For example [5,6,7,8,10] becomes "5","0","8","10", and [1,2] stays "1","2". Packing only
        // happens for ascending neighbours. An empty list writes an empty array, and a null
        // element throws on unboxing. Only the name and the array are written, so the caller
        // supplies the enclosing braces and commas.
        final int size = remoteIds.size();
        for (int i = 0; i < size; i++) {
            final boolean hasNext = (i + 1) < size;
            final Long value = remoteIds.get(i);
            // Long.MIN_VALUE makes the first element never count as a continuation.
            final Long previousValue = (i > 0) ? remoteIds.get(i - 1) : Long.MIN_VALUE;

            // check if packing is possible
            if (previousValue == value - 1) {
                if (hasNext) {
                    // Inside a run, middle ids are skipped; the last one is written once the run
                    // breaks or the list ends.
                    if (startPackedValue != null) {
                        continue;
                    }
                    Long nextValue = remoteIds.get(i + 1);
                    // The marker is written only when at least three ids are in a row, so a pair
                    // is never packed.
                    if (nextValue == value + 1) {
                        startPackedValue = value;
                        writer.append("\"0\",");
                        continue;
                    }
                }
            } else if (startPackedValue != null) {
                // The run broke, so the last id of the run is written before the current value.
                writer.append("\"").append(Long.toString(previousValue)).write("\",");
                startPackedValue = null;
            }

            // write value
            writer.append("\"").append(Long.toString(value)).write("\"");

            // append comma for not packing
            if (hasNext) {
                writer.write(",");
            }
        }

        // close the array
        writer.write("]");
    }

    /**
     * Writes an array of type @{T} with default write behavior.
     *
     * @param writer   the JsonWriter to use.
     * @param objects  the model array.
     * @param handler  custom handlers to extend the tasks.
     * @param changeCheckValueMap optional map collecting the change check values per class and model id.
     * @param <S>      the session type.
     * @param <T>      the array type.
     * @throws IOException
     * @throws IllegalAccessException
     */
    public static <S extends AbstractSession, T> void writeArray(JsonWriter writer, List<T> objects, ApiJsonSerializerHandler<T> handler, @Nullable HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
        writer.beginArray();

        // write each array member
        for (T obj : objects) {
            writeObject(writer, obj, handler, changeCheckValueMap);
        }

        writer.endArray();
    }

    /**
     * Writes an object of type @{T} with default write behavior.
     *
     * @param writer   the JsonWriter to use.
     * @param instance the model.
     * @param handler  custom handlers to extend the tasks.
     * @param changeCheckValueMap optional map collecting the change check values per class and model id.
     * @param <S>      the session type.
     * @param <T>      the model type.
     * @throws IOException
     * @throws IllegalAccessException
     */
    public static <S extends AbstractSession, T> void writeObject(JsonWriter writer, T instance, ApiJsonSerializerHandler<T> handler, @Nullable HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {

        final Class<?> instanceClazz = instance.getClass();
        // getFields returns public fields only, inherited ones included. Non-public fields are
        // never serialized.
        final Field[] fields = instanceClazz.getFields();
        final Api.ApiModelAnnotationCache apiModelAnnotationCache = Api.getApiAnnotationCache(instanceClazz);
        // A class without an annotation cache writes nothing, not even an empty object or null.
        if (apiModelAnnotationCache != null) {
            writer.beginObject();

            Object changeCheckObject = null;

            for (Field field : fields) {
                final Api.ApiFieldAnnotationCache apiFieldAnnotationCache = apiModelAnnotationCache.findFieldByField(field);
                if (apiFieldAnnotationCache != null && !apiFieldAnnotationCache.isSerialize()) {
                    continue;
                } else if (apiFieldAnnotationCache == null) {
                    continue;
                }

                final String fieldName = apiFieldAnnotationCache.getSerializeName();
                final AoeApiField aoeApiField = apiFieldAnnotationCache.getAoeApiField();
                final Object value = field.get(instance);

                // Captured before ignoreField runs, so a field dropped from the output is still
                // recorded. If several fields are flagged, the last one wins.
                if (aoeApiField.changeCheckValue()) {
                    changeCheckObject = value;
                }

                // check for prevent of getting serialized
                if (handler.ignoreField(instance, value, field, aoeApiField)) {
                    continue;
                }

                // write values
                writer.name(fieldName);

                // check for different serializers
                final Class<?> fieldClazz = field.getType();
                final Class<? extends Serializer> serializerClass = aoeApiField.serializer();

                // serialize the value
                boolean ignoreValue = false;
                if (serializerClass != AoeApiField.NullSerializer.class) {
                    try {
                        // Serializers are created per field through their public no-argument
                        // constructor. An IllegalAccessException from this call propagates to the
                        // caller.
                        Serializer serializer = serializerClass.newInstance();
                        if (serializer.isSupported(fieldClazz)) {
                            serializer.serialize(writer, handler.mSession, fieldClazz, value);
                        } else {
                            Log.e(TAG, "Serializer '" + serializer.getClass().getSimpleName() + "' does not support '" + fieldClazz.getSimpleName() + "'");
                        }
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                    ignoreValue = true;
                } else if (handler.serializeField(writer, instance, value, field, aoeApiField, changeCheckValueMap)) {
                    continue;
                } else if (value == null) {
                    // null values are written as JSON null
                    writer.nullValue();
                    ignoreValue = true;
                }

                if (!ignoreValue) {
                    writeDefaultValues(value, fieldClazz, apiFieldAnnotationCache, writer, fieldName, instanceClazz, handler.getClass());
                }
            }

            // The value is recorded only for flagged models that had a non-null change check
            // value, received a map and extend AbstractApiModel. It is keyed by model class and
            // model id, and an existing id entry is overwritten.
            if (apiModelAnnotationCache.isCheckForChangesInSyncProcess()) {
                // the api model requires a check if the field has been changed during synchronization process
                if (changeCheckObject != null && changeCheckValueMap != null) {
                    if (instance instanceof AbstractApiModel) {
                        LongSparseArray<Object> clazzIdMap = changeCheckValueMap.get(instanceClazz);

                        if (clazzIdMap == null) {
                            clazzIdMap = new LongSparseArray<>();
                            changeCheckValueMap.put(instanceClazz, clazzIdMap);
                        }

                        clazzIdMap.put(((AbstractApiModel) instance).id, changeCheckObject);
                    }
                }
            }

            writer.endObject();
        }
    }

    private static void writeDefaultValues(Object value,
                                           Class<?> fieldClazz,
                                           Api.ApiFieldAnnotationCache apiFieldAnnotationCache,
                                           JsonWriter writer,
                                           String fieldName,
                                           Class<?> instanceClazz,
                                           Class<?> handlerClazz) throws IOException {
        if (fieldClazz.equals(long.class) || fieldClazz.equals(Long.class)) {
            // Long timestamps are written as raw milliseconds for TIMESTAMP, and as a formatted
            // date string for any other format.
            if (apiFieldAnnotationCache.isTimestamp()) {
                if (apiFieldAnnotationCache.getDateSerializeFormat().equals(AoeApiField.DateSerializeFormat.TIMESTAMP)) {
                    writer.value((Long) value);
                } else {
                    writer.value(Api.formatDate(new Date((Long) value), apiFieldAnnotationCache.getDateSerializeFormat()));
                }
            } else {
                writer.value((Long) value);
            }
        } else if (fieldClazz.equals(int.class) || fieldClazz.equals(Integer.class)) {
            writer.value((Integer) value);
        } else if (fieldClazz.equals(double.class) || fieldClazz.equals(Double.class)) {
            writer.value(((Double) value).doubleValue());
        } else if (fieldClazz.equals(float.class) || fieldClazz.equals(Float.class)) {
            // Widened to double, so 0.1f is written as 0.10000000149011612.
            writer.value(((Float) value).doubleValue());
        } else if (fieldClazz.equals(boolean.class)|| fieldClazz.equals(Boolean.class)) {
            writer.value((Boolean) value);
        } else if (fieldClazz.equals(String.class)) {
            writer.value((String) value);
        } else if (fieldClazz.equals(Date.class)) {
            if (apiFieldAnnotationCache.getDateSerializeFormat().equals(AoeApiField.DateSerializeFormat.TIMESTAMP)) {
                writer.value(((Date) value).getTime());
            } else {
                writer.value(Api.formatDate((Date) value, apiFieldAnnotationCache.getDateSerializeFormat()));
            }
        } else {
            // Types without default behavior must be written by the handler's serializeField.
            Log.e(TAG, "No write behavior for ApiField with name '" + fieldName + "' found. The field class is '" + fieldClazz.getSimpleName() + "' and the parent class is '" + instanceClazz.getSimpleName() + "'. Please make sure that your '" + handlerClazz.getName() + "' implements a write behavior for the field name.");
        }
    }

    /**
     * Base class for per-model write hooks. The session is passed on to custom serializers.
     */
    public static abstract class ApiJsonSerializerHandler<T> {

        protected AbstractSession mSession;

        public ApiJsonSerializerHandler(AbstractSession session) {
            this.mSession = session;
        }

        /**
         * This method can change some things before actually write the objects fields into the JSON data.
         *
         * @param instance    from type T.
         * @param value       is the value of the current object.
         * @param field       is the actual field of T.
         * @param aoeApiField is the actual annotation description.
         * @return true if this field is not needed and should be ignored.
         */
        public boolean ignoreField(T instance, Object value, Field field, AoeApiField aoeApiField) throws IOException, IllegalAccessException {
            return false;
        }

        /**
         * This method can write the value of a field into the JSON data instead of the default write behavior.
         *
         * @param writer      the JsonWriter to use.
         * @param instance    from type T.
         * @param value       is the value of the current object.
         * @param field       is the actual field of T.
         * @param aoeApiField is the actual annotation description.
         * @return true if the value of the current field has been written by this handler.
         * @throws IOException
         * @throws IllegalAccessException
         */
        public boolean serializeField(JsonWriter writer, T instance, Object value, Field field, AoeApiField aoeApiField, @Nullable HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
            return false;
        }
    }

}
