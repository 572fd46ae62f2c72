/*
 * Writes values of given classes to a JSON stream, and isSupported tells callers which classes
 * serialize handles.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonWriter;

import de.ralvono.android.aoe.session.AbstractSession;

public interface Serializer {
    boolean isSupported(Class clazz);

    void serialize(JsonWriter writer, AbstractSession session, Class clazz, Object value);
}
