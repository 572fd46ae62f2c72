/*
 * Application startup: each time the process starts, onCreate creates the underscore subclass of
 * the automatic-logout receiver, calls enable on it with the application as context, and then
 * starts Crashlytics crash reporting through Fabric.
 */
package de.ralvono.android.aoe.adl.wundhaus;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import de.ralvono.android.aoe.adl.wundhaus.utils.AutomaticLogoutBroadcastReceiver;
import de.ralvono.android.aoe.adl.wundhaus.utils.AutomaticLogoutBroadcastReceiver_;

import io.fabric.sdk.android.Fabric;

import org.androidannotations.annotations.EApplication;

@EApplication
public class WundhausApp extends Application {

    AutomaticLogoutBroadcastReceiver mAutomaticLogoutReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mAutomaticLogoutReceiver = new AutomaticLogoutBroadcastReceiver_();
        mAutomaticLogoutReceiver.enable(this);
        Fabric.with(this, new Crashlytics());
    }
}
