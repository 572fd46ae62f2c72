/*
 * A SynchronizationLoader whose fields are filled at construction, each from getInstance_ with the
 * stored context. These cover the order document, doctor, institute, patient and wound document
 * sync helpers, plus the API and the session. The private constructor leaves getInstance_ as the
 * only way to create one.
 */
package de.ralvono.android.aoe.adl.wundhaus.loader;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.adl.wundhaus.utils.DoctorSync_;
import de.ralvono.android.aoe.adl.wundhaus.utils.InstituteSync_;
import de.ralvono.android.aoe.adl.wundhaus.utils.OrderDocumentSync_;
import de.ralvono.android.aoe.adl.wundhaus.utils.PatientSync_;
import de.ralvono.android.aoe.adl.wundhaus.utils.WoundDocumentSync_;

public final class SynchronizationLoader_ extends SynchronizationLoader {
    private Context context_;

    private SynchronizationLoader_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static SynchronizationLoader_ getInstance_(Context context) {
        return new SynchronizationLoader_(context );
    }

    private void init_() {
        mOrderDocumentSync = OrderDocumentSync_.getInstance_(context_);
        mDoctorSync = DoctorSync_.getInstance_(context_);
        mInstituteSync = InstituteSync_.getInstance_(context_);
        mPatientSync = PatientSync_.getInstance_(context_);
        mWoundDocumentSync = WoundDocumentSync_.getInstance_(context_);
        mApi = AdlApi_.getInstance_(context_ );
        mSession = Session_.getInstance_(context_);
    }

    /**
     * Replaces the stored context and fetches all seven fields again, so none of them keeps an
     * instance obtained for the previous context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
