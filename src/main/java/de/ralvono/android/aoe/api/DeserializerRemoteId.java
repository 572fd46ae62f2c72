/*
 * Reads an API model from JSON by resolving a remote id through Api.getObjectByParseRemoteId,
 * using the DAO for the requested class and the current user's id.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;

import java.io.IOException;
import java.sql.SQLException;

public class DeserializerRemoteId implements Deserializer {
	@Override
	public boolean isSupported(Class clazz) {
		// Accepts AbstractApiModel and every subclass of it.
		return AbstractApiModel.class.isAssignableFrom(clazz);
	}

	@Override
	public Object deserialize(JsonReader reader, AbstractSession session, Class clazz) {
		AbstractApiModel result = null;

		try {
			Dao dao = session.getDatabaseHelper().getDao(clazz);
			// The peeked token type is passed so the helper can act on the kind of value that
			// comes next.
			result = Api.getObjectByParseRemoteId(dao, reader, reader.peek(), session.getUser().id);
		} catch (SQLException | IOException e) {
			// On an SQL or IO failure the stack trace is printed and null is returned.
			e.printStackTrace();
		}

		return result;
	}
}
