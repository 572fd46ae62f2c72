package de.ralvono.android.aoe.model;

import com.j256.ormlite.field.DatabaseField;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.util.Time;

import java.util.Date;

/**
 * For every Model that should be stored with the api and stored in the database
 *
 */
public abstract class AbstractApiModel {

    /**
     * Android local ID
     */
    @DatabaseField(columnName = "_id", id = true)
    @AoeApiField(deserialize = false, serializeName = "clientId")
    public Long id;

    /**
     * Server remote ID that is auto generated
     */
    @DatabaseField(columnName = "remote_id", index = true)
    @AoeApiField(deserializeName = "id", remotePrimaryKey = true, serializeName = "remoteId")
    public Long remoteId;

    /**
     * Date when model has been created
     */
    @DatabaseField
    @AoeApiField(dateSerializeFormat = AoeApiField.DateSerializeFormat.UTC_DATE, isTimestamp = true)
    public Long created = new Date().getTime();

    /**
     * Date when model have been modified last
     */
    @DatabaseField
    @AoeApiField(changeCheckValue = true, dateSerializeFormat = AoeApiField.DateSerializeFormat.UTC_DATE, isTimestamp = true)
    public Long modified;

    /**
     * Model should not be displayed anymore and should be deleted
     */
    @DatabaseField(index = true)
    @AoeApiField
    public Boolean deleted = false;

    /**
     * Model Version defined in API e.g. for transformation
     */
    @DatabaseField
    @AoeApiField
    public Long version = 0L;

    /**
     * modified is the only field here flagged changeCheckValue. An edit made without calling this
     * leaves the value the API compares unchanged. Unlike created, modified has no default and
     * stays null until this is first called.
     */
    public void setModifiedToCurrentTime() {
        modified = Time.current();
    }
}
