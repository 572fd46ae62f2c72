// Stand-in for the barcode scanner library's scan result (me.dm7.barcodescanner.zbar), whose
// scanner needs the native zbar library that can't load here.
package me.dm7.barcodescanner.zbar;

/**
 * A decoded barcode.
 */
public class Result {

    private final String mContents;

    public Result(String contents) {
        this.mContents = contents;
    }

    /**
     * Returns the text encoded in the barcode, e.g. the digits of an EAN-13.
     */
    public String getContents() {
        return mContents;
    }

}
