/*
 * Sends each key of one JSON object to the response handler of the DownloadMultipleElement whose
 * path matches that key. Two readers over the same text are moved forward together, and both are
 * passed to the element's handler. The code waits for each element's deferred before it moves to
 * the next key, and the listener is told about each element that resolved. After the last key the
 * handler's own deferred resolves with true. Any exception is turned into onFailure with status
 * 500.
 */
package de.ralvono.android.aoe.api;

import android.util.Log;

import com.google.gson.stream.JsonReader;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.StringReader;
import java.util.List;

import org.jdeferred.impl.DeferredObject;

public class DownloadMultipleApiResponseHandler extends AbstractApiTextResponseHandler<Boolean> {
	List<DownloadMultipleElement> mElements;
	DownloadMultipleItemSuccessListener mListener = null;

	public DownloadMultipleApiResponseHandler(List<DownloadMultipleElement> elements) {
		super();
		mDeferred = new DeferredObject<>();
		mElements = elements;
	}

	public void setOnDownloadMultipleItemSuccess(DownloadMultipleItemSuccessListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		JsonReader reader = new JsonReader(new StringReader(responseString));
		// Kept in step with reader: each pass reads the same name from both readers, and skips the
		// value in both when no element matches.
		JsonReader readerClone = new JsonReader(new StringReader(responseString));
		try {
			reader.beginObject();
			readerClone.beginObject();
			while (reader.hasNext()) {
				String elementName = reader.nextName();
				DownloadMultipleElement dmElement = null;
				// The first element whose path equals the key is used; later elements with the
				// same path are never reached.
				for (DownloadMultipleElement element : mElements) {
					if (element.path.equals(elementName) == true) {
						dmElement = element;
						break;
					}
				}
				readerClone.hasNext();
				readerClone.nextName();
				if (dmElement == null)
				{
					Log.e("AbstractApi", "Could not find element " + elementName);
					reader.skipValue();
					readerClone.skipValue();
				} else {
					dmElement.responseHandler.onSuccess(statusCode, headers, reader, readerClone);
					// Blocks until the element's deferred settles, so elements are handled
					// strictly one after another.
					dmElement.responseHandler.mDeferred.promise().waitSafely();
					if (dmElement.responseHandler.mDeferred.isResolved() && mListener != null) {
						mListener.onDownloadMultipleItemSuccess(dmElement);
					}
				}
			}
			reader.endObject();
			mDeferred.resolve(true);
		} catch (Exception e) {
			this.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, new Header[0], e.getLocalizedMessage(), e);
		}
	}
}
