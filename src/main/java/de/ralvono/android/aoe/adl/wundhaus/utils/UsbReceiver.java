package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Passes USB attach and detach broadcasts, and the replies to USB permission requests, on to a
 * {@link Callback}. Registered at runtime by whoever owns the callback.
 */
public class UsbReceiver extends BroadcastReceiver {

    /**
     * Action of the Intent wrapped in the PendingIntent given to UsbManager.requestPermission.
     */
    public static final String ACTION_USB_PERMISSION = "com.brametro.android.USB_PERMISSION";

    private final Callback mCallback;

    public UsbReceiver(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            mCallback.onDeviceAttached(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            mCallback.onDeviceDetached(device);
        } else if (ACTION_USB_PERMISSION.equals(action)) {
            // A missing extra counts as denied.
            mCallback.onPermissionReceived(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        }
    }

    /**
     * Receives the USB events.
     */
    public interface Callback {

        void onDeviceAttached(UsbDevice device);

        void onDeviceDetached(UsbDevice device);

        void onPermissionReceived(UsbDevice device, boolean allowed);

    }

}
