/*
 * Reads an API model from JSON through Api.getObjectByParseRemoteObject, passing "id" as the key
 * name, the DAO for the class, the next token type and the current user's id.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.Api;

import java.io.IOException;
import java.sql.SQLException;

public class DeserializerRemoteObject implements Deserializer {
	@Override
	public boolean isSupported(Class clazz) {
		// Same support test as the remote-id variant: any AbstractApiModel subclass.
		return AbstractApiModel.class.isAssignableFrom(clazz);
	}

	@Override
	public Object deserialize(JsonReader reader, AbstractSession session, Class clazz) {
		AbstractApiModel result = null;

		try {
			Dao dao = session.getDatabaseHelper().getDao(clazz);
			result = Api.getObjectByParseRemoteObject("id", dao, reader, reader.peek(), session.getUser().id);
		} catch (SQLException | IOException e) {
			// Failures are only printed; the caller then receives null.
			e.printStackTrace();
		}

		return result;
	}
}
