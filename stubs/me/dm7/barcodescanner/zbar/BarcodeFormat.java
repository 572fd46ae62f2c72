// Stand-in for the barcode scanner library's format constants (me.dm7.barcodescanner.zbar), whose
// scanner needs the native zbar library that can't load here. Each format names the ZXing format
// the stand-in ZBarScannerView decodes it with.
package me.dm7.barcodescanner.zbar;

/**
 * The barcode formats a {@link ZBarScannerView} can be limited to.
 */
public enum BarcodeFormat {

    CODE39(com.google.zxing.BarcodeFormat.CODE_39),
    CODE128(com.google.zxing.BarcodeFormat.CODE_128),
    EAN8(com.google.zxing.BarcodeFormat.EAN_8),
    EAN13(com.google.zxing.BarcodeFormat.EAN_13),
    UPCA(com.google.zxing.BarcodeFormat.UPC_A),
    UPCE(com.google.zxing.BarcodeFormat.UPC_E);

    final com.google.zxing.BarcodeFormat zxingFormat;

    BarcodeFormat(com.google.zxing.BarcodeFormat zxingFormat) {
        this.zxingFormat = zxingFormat;
    }

}
