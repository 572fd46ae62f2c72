/*
 * Forces re-authentication after the screen has stayed off too long. On screen-off it stores the
 * current time under "lastActivity" in the "automaticLogout" preferences. On screen-on it compares
 * that time with the limit and either opens the authentication screen or refreshes the stamp. The
 * receiver gets these broadcasts only after enable or onCreate registers it.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import de.ralvono.android.aoe.adl.wundhaus.activity.AuthenticationActivity_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.util.Time;

import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;

@EReceiver
public class AutomaticLogoutBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "AutomaticLogout";

    /**
     * Only the one-argument constructor sets this field. The no-argument overloads below pass it
     * on, so with the default constructor they pass null.
     */
    protected Context mContext;

    @Bean
    Session mSession;

    public AutomaticLogoutBroadcastReceiver() {
    }

    public AutomaticLogoutBroadcastReceiver(Context context) {
        this.mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = context.getSharedPreferences("automaticLogout", Context.MODE_PRIVATE);
        // 2 hours = 7,200,000 ms.
        long maxInactivity = 2 * Time.HOUR;

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            long lastActivity = sharedPref.getLong("lastActivity", 0);

            // Zero means no screen-off has been recorded yet, so the first screen-on never
            // triggers a logout.
            if (lastActivity > 0) {
                long now = new Date().getTime();

                // Example: a screen off for 150 minutes exceeds the 120-minute limit, so
                // authentication starts. After 60 minutes off, the stamp is only refreshed.
                if (lastActivity + maxInactivity < now) {
                    Intent authIntent = AuthenticationActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
                    context.startActivity(authIntent);
                } else {
                    sharedPref.edit().putLong("lastActivity", now).apply();
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            long now = new Date().getTime();
            sharedPref.edit().putLong("lastActivity", now).apply();
        }
    }

    public void enable(Context context) {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction("android.intent.action.SCREEN_ON");
        screenStateFilter.addAction("android.intent.action.SCREEN_OFF");
        // Screen on and off broadcasts reach only receivers registered at run time, hence
        // registerReceiver here.
        context.registerReceiver(this, screenStateFilter);
    }

    public void enable() {
        enable(mContext);
    }

    public void disable(Context context) {
        context.unregisterReceiver(this);
    }

    public void disable() {
        disable(mContext);
    }

    public void setEnabled(Context context, boolean enable) {
        try {
            if (enable) {
                enable(context);
            } else {
                disable(context);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    public void setEnabled(boolean enable) {
        setEnabled(mContext, enable);
    }


    public void onCreate(Context context) {
        enable(context);
    }

    public void onCreate() {
        onCreate(mContext);
    }

    public void onDestroy(Context context) {
        disable(context);
    }

    public void onDestroy() {
        onDestroy(mContext);
    }

}
