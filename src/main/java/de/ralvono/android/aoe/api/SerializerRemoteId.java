/*
 * Serializes references to API models as their remote id instead of the full object. isSupported
 * accepts AbstractApiModel and every subclass. serialize fetches the DAO for the class from the
 * session's database helper and leaves the writing to Api.writeRemoteIdByChildObject.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;

import java.io.IOException;
import java.sql.SQLException;

public class SerializerRemoteId implements Serializer {
    public SerializerRemoteId() {
    }

    @Override
    public boolean isSupported(Class clazz) {
        return AbstractApiModel.class.isAssignableFrom(clazz);
    }

    @Override
    public void serialize(JsonWriter writer, AbstractSession session, Class clazz, Object value) {
        try {
            Dao daoChild = session.getDatabaseHelper().getDao(clazz);
            Api.writeRemoteIdByChildObject(writer, daoChild, clazz, value);
        } catch (SQLException | IOException e) {
            // Checked database and stream errors are rethrown unchecked because the Serializer
            // interface declares no exceptions.
            throw new RuntimeException(e);
        }
    }
}
