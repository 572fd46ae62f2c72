package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.ralvono.android.aoe.session.AbstractSession;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controls the JSON-Serialisation of a model field
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AoeApiField {

    /**
     * JSON field name
     *
     * @return
     */
    String serializeName() default NULL;

    /**
     * JSON field name
     *
     * @return
     */
    String deserializeName() default NULL;

    /**
     * Type of serialisation
     *
     * @return
     */
    boolean serialize() default true;

    /**
     * Type of de-serialisation
     *
     * @return
     */
    boolean deserialize() default true;

    /**
     * Format of date
     *
     * @return
     */
    DateSerializeFormat dateSerializeFormat() default DateSerializeFormat.UTC_DATE;

    boolean isTimestamp() default false;

    /**
     * Null value is allowed
     *
     * @return
     */
    boolean nullable() default false;

    /**
     * Field is a remote primary key
     */
    boolean remotePrimaryKey() default false;

    /**
     * De-Serialize field and set it
     */
    boolean deserializeField() default false;

    /**
     * Do not de-serialize and set field if json value is null
     */
    boolean deserializeFieldIgnoreIfNull() default false;

    /**
     * Field stores a change check value, used for collision handling
     *
     * @return
     */
    boolean changeCheckValue() default false;

    /**
     * Deserialisation of field list elements in childs
     */
    boolean deserializeChilds() default false;

    /**
     * Deserialisation of field list elements in childs
     */
    boolean deserializeChildsReadAndStore() default false;

    /**
     * Serialisation of field list elements in childs
     */
    boolean serializeChilds() default false;

    /**
     * Alternate Serializer for this field
     */
    Class<? extends Serializer> serializer() default NullSerializer.class;

    /**
     * Alternate Deserializer for this field
     */
    Class<? extends Deserializer> deserializer() default NullDeserializer.class;

    /**
     * Choices for dateSerializeFormat; fields without the attribute use UTC_DATE.
     */
    enum DateSerializeFormat {
        TIMESTAMP,
        UTC_DATE,
        JSON_DATE
    }

    ;

    /**
     * Default of the name attributes, meaning "not set", because annotation attributes cannot
     * default to null.
     */
    String NULL = "AOE_CONSTANT_NULL_VALUE"; //NON-NLS

    /**
     * Default of serializer(): it supports no type and writes nothing, which marks that no
     * alternate serializer is set.
     */
    class NullSerializer
            implements Serializer {
        @Override
        public boolean isSupported(Class type) {
            return false;
        }

        @Override
        public void serialize(JsonWriter writer, AbstractSession session, Class type, Object value) {

        }
    }

    /**
     * Default of deserializer(): it supports no type and always returns null.
     */
    class NullDeserializer
            implements Deserializer {
        @Override
        public boolean isSupported(Class type) {
            return false;
        }

        @Override
        public Object deserialize(JsonReader reader, AbstractSession session, Class type) {
            return null;
        }
    }
}
