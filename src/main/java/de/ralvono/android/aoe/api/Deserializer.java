/*
 * Contract for reading an object of a given class from JSON; isSupported says which classes an
 * implementation accepts.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonReader;

import de.ralvono.android.aoe.session.AbstractSession;

public interface Deserializer {
	boolean isSupported(Class clazz);

	Object deserialize(JsonReader reader, AbstractSession session, Class classOfT);
}
