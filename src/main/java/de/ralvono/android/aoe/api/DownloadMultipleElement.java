/*
 * Describes one part of a combined download: the response key (path), the model class, and the
 * handler that stores that part. The first constructor picks an OrmLite list handler or
 * single-object handler from the type, gives it an empty onApiFailure and passes the user to it.
 * The second constructor takes a ready-made handler and passes the user only if that handler
 * implements ResponseHandlerWithUser. withUser is true when the class extends
 * AbstractApiModelWithOwner.
 */
package de.ralvono.android.aoe.api;

import com.google.gson.stream.JsonReader;

import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;
import de.ralvono.android.aoe.model.AbstractUserModel;
import de.ralvono.android.aoe.util.ApiJsonDeserializer;

import java.util.List;

public class DownloadMultipleElement {
	public DownloadMultipleElementType type;
	public String path;
	public Class<? extends AbstractApiModel> clazz;
	public AbstractApiModelResponseHandler responseHandler;
	/**
	 * Neither constructor sets this; it stays null unless a caller assigns it.
	 */
	public List<Long> remoteIds = null;
	public boolean withUser = true;

	public enum DownloadMultipleElementType
	{
		DownloadList, DownloadSimpleObject
	}

	public DownloadMultipleElement(String path, Class<? extends AbstractApiModel> clazz, DownloadMultipleElementType type, ApiJsonDeserializer.ApiJsonDeserializerHandler<? extends AbstractApiModel> deserializeHandler, AbstractUserModel user) {
		this.path = path;
		this.clazz = clazz;
		this.type = type;
		this.withUser = AbstractApiModelWithOwner.class.isAssignableFrom(clazz);
		// A null type matches neither branch and leaves responseHandler null.
		if (DownloadMultipleElementType.DownloadList.equals(this.type)) {
			// The session is taken from the deserialize handler.
			responseHandler = new OrmLiteDownloadListResponseHandler(deserializeHandler.getSession(), clazz, deserializeHandler) {
				@Override
				public void onApiFailure(JsonReader responseReader, List errors) {
				}
			};
			((OrmLiteDownloadListResponseHandler)responseHandler).setUser(user);
		} else if (DownloadMultipleElementType.DownloadSimpleObject.equals(this.type)) {
			responseHandler = new OrmLiteDownloadSimpleObjectResponseHandler(clazz, deserializeHandler) {
				@Override
				public void onApiFailure(JsonReader responseReader, List errors) {
				}
			};
			((OrmLiteDownloadSimpleObjectResponseHandler)responseHandler).setUser(user);
		}
	}

	public DownloadMultipleElement(String path, Class<? extends AbstractApiModel> clazz, DownloadMultipleElementType type, AbstractApiModelResponseHandler responseHandler, AbstractUserModel user) {
		this.path = path;
		this.clazz = clazz;
		this.type = type;
		this.responseHandler = responseHandler;
		this.withUser = AbstractApiModelWithOwner.class.isAssignableFrom(clazz);
		if (this.responseHandler instanceof ResponseHandlerWithUser)
			((ResponseHandlerWithUser)this.responseHandler).setUser(user);
	}
}
