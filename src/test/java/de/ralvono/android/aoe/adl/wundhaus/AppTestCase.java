package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi_;
import de.ralvono.android.aoe.adl.wundhaus.config.Config_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.util.Connectivity_;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * Base of the tests that run the app against the server's stand-in on this machine: starts the
 * stand-in on a free port, points the app's Config at it, and drives the screens as a user would.
 */
public abstract class AppTestCase {

    protected StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        // Robolectric keeps static fields from one test to the next: the app's singletons, the
        // open database helper, and FileProvider's roots of the first test's data folder.
        for (Class<?> singleton : new Class<?>[]{Session_.class, AdlApi_.class, Config_.class, Connectivity_.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance_", null);
        }
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        DaoManager.clearCache();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        mServer = new StandInServer(0);
        mServer.start();
        System.setProperty("server.protocol", "http");
        System.setProperty("server.host", "127.0.0.1");
        System.setProperty("server.port", String.valueOf(mServer.getPort()));
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity of the next intent that the app started. */
    protected static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + " instead of " + expected.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Logs in on the launcher's login screen and returns the activity it opens next. */
    protected Activity login(String username, String password) throws Exception {
        Activity login = AppStartTest.startLauncher();
        ((EditText) login.findViewById(R.id.m_username_edit_text)).setText(username);
        ((EditText) login.findViewById(R.id.m_password_edit_text)).setText(password);
        login.findViewById(R.id.m_login_button).performClick();
        waitFor("the login to end", () -> login.isFinishing() || login.findViewById(R.id.m_login_button).isEnabled());
        return login;
    }
}
