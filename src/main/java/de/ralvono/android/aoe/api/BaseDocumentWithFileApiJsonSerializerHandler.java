/*
 * Serializes a document model to JSON the same way as the parent handler, except for the field
 * named "file". That field is re-read from the database by its id and written as a nested object.
 * Inside it, the "path" field is replaced by a generated name, and the local File at that path is
 * put into mRequestParams under the same name. All other fields, at both levels, go to the
 * superclass handlers.
 */
package de.ralvono.android.aoe.api;

import android.util.LongSparseArray;

import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.model.AbstractApiDocumentModelWithFile;
import de.ralvono.android.aoe.model.AbstractFile;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.ApiJsonSerializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.HashMap;

public class BaseDocumentWithFileApiJsonSerializerHandler<T extends AbstractApiDocumentModelWithFile, F extends AbstractFile> extends BaseDocumentApiJsonSerializerHandler<T> {

	/**
	 * Entity class used to get the DAO that re-reads the file record by id.
	 */
	Class<F> mFileClazz;

	public BaseDocumentWithFileApiJsonSerializerHandler(Class<F> fileClazz, AbstractSession session) {
		super(session);
		mFileClazz = fileClazz;
	}

	@Override
	public boolean serializeField(final JsonWriter writer, final T instance, Object value, Field field, AoeApiField aoeApiField, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
		boolean result = true;
		if (field.getName().equals("file") == true) {
			if (value != null)
			{
				try {
					F _file = (F) value;
					// The nested object is built from the stored row, not from the in-memory value
					// of the field.
					_file = ((Dao<F, Long>) mSession.getDatabaseHelper().getDao(mFileClazz)).queryForId(_file.id);
					ApiJsonSerializer.writeObject(writer, _file, new ApiJsonSerializer.ApiJsonSerializerHandler<F>(mSession) {
						@Override
						public boolean serializeField(JsonWriter writer, F instance, Object value, Field field, AoeApiField aoeApiField, HashMap<Class, LongSparseArray<Object>> changeCheckValueMap) throws IOException, IllegalAccessException {
							boolean result = true;
							if (field.getName().equals("path") == true) {
								// Only a file that is not deleted and has no remoteId yet gets a
								// generated name and a queued File; in every other case path is
								// written as JSON null.
								if (instance.deleted == false && instance.remoteId == null) {
									String name = BaseDocumentWithFileApiJsonSerializerHandler.this.getNextUniqueFilename();
									BaseDocumentWithFileApiJsonSerializerHandler.this.mRequestParams.put(name, new File(instance.path));
									writer.value(name);
								} else {
									writer.nullValue();
								}
							}
							else
								result = super.serializeField(writer, instance, value, field, aoeApiField, changeCheckValueMap);

							return result;
						}
					}, changeCheckValueMap);
					// Returning here skips the nullValue below, which is reached only when value
					// is null or the DAO lookup threw SQLException.
					return result;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			writer.nullValue();
		}
		else
			result = super.serializeField(writer, instance, value, field, aoeApiField, changeCheckValueMap);

		return result;
	}
}
