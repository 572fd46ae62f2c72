package de.ralvono.android.aoe.adl.wundhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the manifest declares it: its application and its launcher activity, which
 * shows the login screen. Run alone it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Activity activity = startLauncher();

        EditText username = activity.findViewById(R.id.m_username_edit_text);
        EditText password = activity.findViewById(R.id.m_password_edit_text);
        Button login = activity.findViewById(R.id.m_login_button);
        assertEquals(View.VISIBLE, username.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertTrue(login.isEnabled());
        assertEquals("Anmelden", login.getText().toString());

        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println("The app shows:\n" + screen);
    }

    static Activity startLauncher() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, launcher).setup().get();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
