/*
 * Callback run for each combined-download element whose handler resolved.
 */
package de.ralvono.android.aoe.api;

public interface DownloadMultipleItemSuccessListener {
	void onDownloadMultipleItemSuccess(DownloadMultipleElement element);
}
