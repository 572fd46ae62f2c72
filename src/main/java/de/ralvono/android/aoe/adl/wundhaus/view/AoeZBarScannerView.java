package de.ralvono.android.aoe.adl.wundhaus.view;

import android.content.Context;
import android.util.AttributeSet;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * The app's barcode scanner view, used by the product scan screen. Its ResultHandler is the
 * scanner's: implementers get each decoded barcode in handleResult.
 */
public class AoeZBarScannerView extends ZBarScannerView {

    public AoeZBarScannerView(Context context) {
        super(context);
    }

    public AoeZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
