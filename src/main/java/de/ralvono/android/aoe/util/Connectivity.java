/*
 * Reports whether the device has a connected network, either any active one or the Wi-Fi one, as a
 * singleton bean.
 */
package de.ralvono.android.aoe.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class Connectivity {

    public boolean any(ConnectivityManager connectivity) {
        final NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no network of that kind, counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean wifi(ConnectivityManager connectivity) {
        final NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

}
