package de.ralvono.android.aoe.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Controls the JSON-Serialisation of a model
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AoeApiModel {
    /**
     * Default of the string attributes, meaning "not set", because annotation attributes cannot
     * default to null; equal to AoeApiField.NULL.
     */
    String NULL = "AOE_CONSTANT_NULL_VALUE"; //NON-NLS

    /**
     * Serialized name in JSONArray
     *
     * @return String
     */
    String serializeArrayName() default NULL;

    /**
     * Deserialized name in JSONArray
     *
     * @return String
     */
    String deserializeArrayName() default NULL;

    /**
     * Name of the type as used in SyncModel
     *
     * @return
     */
    String typeName() default NULL;

    /**
     * Name of remote primary key sequencer
     *
     * @return String
     */
    String sequencerName() default NULL;

    /**
     * Deserialize new remote ids and deleted marker
     *
     * @return
     */
    boolean deserializeNewAndDeleted() default true;

    /**
     * Stores the change check value and changes are checked
     *
     * @return
     */
    boolean checkForChangesInSyncProcess() default false;
}
