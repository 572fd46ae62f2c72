/*
 * Creates a PDF for a wound document in the background and reports whether a readable file
 * resulted. setData must run before loading, because loadInBackground relies on the target file,
 * document and signature stored there. The PDF and session beans are filled by
 * WoundDocumentPdfLoader_. Every start forces a fresh load, and the outcome comes back as a Result
 * with the file, the document id and a success flag. An IOException is logged to Crashlytics and
 * Logcat instead of being thrown on, leaving success false.
 */
package de.ralvono.android.aoe.adl.wundhaus.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.adl.wundhaus.utils.WoundDocumentPdf;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class WoundDocumentPdfLoader extends AsyncTaskLoader<WoundDocumentPdfLoader.Result> {

    public static final int LOADER_PDF = 8000;

    public static final String TAG = "WoundDocumentPdfLoader";

    @Bean
    WoundDocumentPdf mPdf;
    @Bean
    Session mSession;

    File mFile;
    WoundDocumentModel mDocument;
    List<PdfDrawPoint> mUserSignature;

    /**
     * A null document makes loadInBackground throw a NullPointerException when it reads the id,
     * and nothing there catches it.
     */
    public void setData(File pTarget, WoundDocumentModel pDocument, List<PdfDrawPoint> pUserSignature) {
        mFile = pTarget;
        mDocument = pDocument;
        mUserSignature = pUserSignature;
    }

    public WoundDocumentPdfLoader(Context context) {
        super(context);
    }

    @Override
    public Result loadInBackground() {
        // The file and id are copied before creation, so both are reported even when creation
        // fails. Success is false until the file check passes.
        Result result = new Result();
        result.mFile = mFile;
        result.mDocumentId = mDocument.id;
        result.mSuccess = false;
        try {
            mPdf.create(mFile, mDocument, mUserSignature);
            // Creation counts as successful only if the file exists and is readable afterwards,
            // whatever create itself returned.
            if (mFile.exists() && mFile.canRead()) {
                result.mSuccess = true;
            } else {
                //NECESSARY FOR DEBUGGING
                if (mSession != null && mSession.getUsername() != null) {
                    // Records the username in the crash log when both a session and a username
                    // exist.
                    Crashlytics.log("USERNAME: " + mSession.getUsername());
                }
                if (!mFile.exists()) {
                    Crashlytics.log("File doesn't exist");
                }
                // The extra exists test keeps this message for a present but unreadable file and
                // stops it from doubling the missing-file message.
                if (mFile.exists() && !mFile.canRead()) {
                    Crashlytics.log("File no can read permission");
                }
            }
        } catch (IOException e) {
            //NECESSARY FOR DEBUGGING
            if (mSession != null && mSession.getUsername() != null) {
                Crashlytics.log("USERNAME: " + mSession.getUsername());
            }
            // The exception is recorded and swallowed, so callers learn of it only through
            // isSuccess returning false.
            Crashlytics.logException(e);
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        // No cached Result is kept, so every start runs loadInBackground and writes the PDF again.
        forceLoad();
    }

    /**
     * The outcome passed back from the load. Its fields are package-private and set only in
     * loadInBackground.
     */
    public static class Result {
        File mFile;
        /**
         * The id of the source document, filled in even when creation fails.
         */
        Long mDocumentId;
        boolean mSuccess;

        public boolean isSuccess() {
            return mSuccess;
        }

        public File getFile() {
            return mFile;
        }

        public Long getDocumentId() {
            return mDocumentId;
        }
    }

}
