package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ralvono.android.aoe.adl.wundhaus.activity.PatientListActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.SyncActivity_;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestCase {

    @Test
    public void firstLoginRunsInitialFullSync() throws Exception {
        login("pflege", "geheim");
        PatientListActivity_ list = startNext(PatientListActivity_.class);
        SyncActivity_ sync = startNext(SyncActivity_.class);
        waitFor("the sync to end", sync::isFinishing);
        assertTrue(Session_.getInstance_(list).getDao(UnitModel.class, list).countOf() > 0);
        assertTrue(Session_.getInstance_(list).getDao(ProductModel.class, list).countOf() > 0);
    }
}
