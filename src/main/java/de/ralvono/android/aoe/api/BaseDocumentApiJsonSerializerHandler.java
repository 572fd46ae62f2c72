/*
 * Serializer handler for document models that also holds the RequestParams and a counter for
 * naming uploaded files. getNextUniqueFilename returns the current counter value as a name and
 * then advances the counter, so names are unique within one handler instance.
 */
package de.ralvono.android.aoe.api;

import com.loopj.android.http.RequestParams;

import de.ralvono.android.aoe.model.AbstractApiDocumentModel;
import de.ralvono.android.aoe.session.AbstractSession;
import de.ralvono.android.aoe.util.ApiJsonSerializer;

public class BaseDocumentApiJsonSerializerHandler<T extends AbstractApiDocumentModel>
        extends ApiJsonSerializer.ApiJsonSerializerHandler<T> {

    public RequestParams mRequestParams = null;

    /**
     * Starts at zero for each new handler.
     */
    int mFileCounter = 0;

    public BaseDocumentApiJsonSerializerHandler(AbstractSession session) {
        super(session);
    }

    public void setRequestParams(RequestParams params) {
        mRequestParams = params;
    }

    public void increaseFileCounter() {
        mFileCounter++;
    }

    /**
     * Successive calls return "file_0", "file_1" and so on. Calling increaseFileCounter directly
     * skips a number.
     */
    public String getNextUniqueFilename() {
        String name = "file_" + mFileCounter; //NON-NLS
        increaseFileCounter();
        return name;
    }

}
