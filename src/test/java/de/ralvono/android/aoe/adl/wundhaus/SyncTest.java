package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.CompanyModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateAmountModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientProfileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestCase {

    @Test
    public void firstLoginRunsInitialFullSync() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync to end", sync::isFinishing);
        for (Class<?> synced : new Class<?>[]{UnitModel.class, ExudateAmountModel.class, ProductModel.class,
                CompanyModel.class, PatientProfileModel.class}) {
            assertTrue(synced.getSimpleName(), Session_.getInstance_(list).getDao(synced, list).countOf() > 0);
        }
    }

    @Test
    public void failingSyncFromMenuShowsErrorDialogWithRepeat() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        waitFor("the initial sync", startNext(SyncActivity_.class)::isFinishing);

        mServer.setFailing(true);
        shadowOf(list).clickMenuItem(R.id.sync);
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.adl_sync_error_title), dialog.getTitleView().getText().toString());

        mServer.setFailing(false);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the repeated sync to end", sync::isFinishing);
    }

    @Test
    public void requestedSyncRunsWhenPatientListResumes() throws Exception {
        login("pflege", "geheim");
        Session_.getInstance_(RuntimeEnvironment.getApplication()).setShouldSync(SynchronizationLoader.SyncType.PATIENT_SYNC);
        startNext(PatientListActivity_.class);

        boolean started = false;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started |= next.getSerializableExtra("syncLoaderType") == SynchronizationLoader.SyncType.PATIENT_SYNC;
        }
        assertTrue(started);
    }
}
