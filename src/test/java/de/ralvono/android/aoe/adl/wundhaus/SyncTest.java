/*
 * Robolectric tests of the data sync. Each test logs in, opens the patient list and follows the
 * sync screen that comes after it until that screen finishes. They check four things: a first sync
 * fills the local tables; a server failure in a sync started from the menu shows an error dialog
 * whose positive button runs the sync again; a second sync keeps the stored logo row and its file;
 * and a sync type requested in the session is launched when the patient list comes up. The second
 * test toggles mServer's failing flag.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.loader.SynchronizationLoader;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlLogoFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.CompanyModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateAmountModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientProfileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import java.io.File;
import java.util.List;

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
        // The test never starts the sync screen itself; it takes it as the next activity started
        // after the patient list.
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync to end", sync::isFinishing);
        // Each of these tables must hold at least one row after the first sync; the simple class
        // name labels a failing assertion.
        for (Class<?> synced : new Class<?>[]{UnitModel.class, ExudateAmountModel.class, ProductModel.class,
                CompanyModel.class, PatientProfileModel.class}) {
            assertTrue(synced.getSimpleName(), Session_.getInstance_(list).getDao(synced, list).countOf() > 0);
        }
    }

    @Test
    public void failingSyncFromMenuShowsErrorDialogWithRepeat() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        // The initial sync must end first, so the menu-started sync below is a separate run.
        waitFor("the initial sync", startNext(SyncActivity_.class)::isFinishing);

        // From here the server fails, so the menu-started sync ends in the error dialog instead of
        // finishing.
        mServer.setFailing(true);
        shadowOf(list).clickMenuItem(R.id.sync);
        SyncActivity_ sync = startNext(SyncActivity_.class);
        // Polls until the newest dialog is a MaterialDialog; its title then shows that it is the
        // sync error dialog.
        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.adl_sync_error_title), dialog.getTitleView().getText().toString());

        // Failure is switched off before the positive button is clicked, so the repeated run on
        // the same sync screen can end.
        mServer.setFailing(false);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the repeated sync to end", sync::isFinishing);
    }

    @Test
    public void syncFromMenuKeepsUnchangedCompanyLogo() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        waitFor("the initial sync", startNext(SyncActivity_.class)::isFinishing);
        Dao<AdlLogoFileModel, Long> logos = Session_.getInstance_(list).getDao(AdlLogoFileModel.class, list);
        // The logo row stored by the first sync; get(0) fails the test if that sync stored none.
        AdlLogoFileModel logo = logos.queryForAll().get(0);

        shadowOf(list).clickMenuItem(R.id.sync);
        waitFor("the second sync", startNext(SyncActivity_.class)::isFinishing);
        List<AdlLogoFileModel> after = logos.queryForAll();
        // One row with the same id and path, and a file still on disk, show that the second sync
        // kept the row and its file in place.
        assertEquals(1, after.size());
        assertEquals(logo.id, after.get(0).id);
        assertEquals(logo.path, after.get(0).path);
        assertTrue(new File(logo.path).exists());
    }

    @Test
    public void requestedSyncRunsWhenPatientListResumes() throws Exception {
        login("pflege", "geheim");
        // The request is set before the patient list starts, so the list must act on it as it
        // comes up.
        Session_.getInstance_(RuntimeEnvironment.getApplication()).setShouldSync(SynchronizationLoader.SyncType.PATIENT_SYNC);
        startNext(PatientListActivity_.class);

        boolean started = false;
        // Drains all started intents, because the requested sync need not be the first activity
        // started; the loop stops when the next one is null.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Comparing by identity works because enum constants keep their identity, even when
            // they are read back from a Serializable extra.
            started |= next.getSerializableExtra("syncLoaderType") == SynchronizationLoader.SyncType.PATIENT_SYNC;
        }
        assertTrue(started);
    }
}
