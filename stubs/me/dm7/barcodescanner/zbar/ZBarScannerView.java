// Stand-in for the barcode scanner library's view (me.dm7.barcodescanner.zbar): the real one decodes
// with the native zbar library, which can't load here. This one takes the camera's preview frames
// and decodes them with ZXing's core. It shows no preview on screen.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans barcodes in the preview frames of the back camera. After a barcode is found the preview
 * stops and the result goes to the {@link ResultHandler}; {@link #startCamera()} scans again.
 */
public class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback {

    /**
     * Receives the decoded barcodes, on the thread that started the camera.
     */
    public interface ResultHandler {

        void handleResult(Result rawResult);

    }

    private final MultiFormatReader mReader = new MultiFormatReader();
    private ResultHandler mResultHandler;
    private Camera mCamera;

    public ZBarScannerView(Context context) {
        super(context);
        setFormats(Arrays.asList(BarcodeFormat.values()));
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFormats(Arrays.asList(BarcodeFormat.values()));
    }

    /**
     * Limits decoding to the given formats. All formats are decoded until this is called.
     *
     * @param formats The formats
     */
    public void setFormats(List<BarcodeFormat> formats) {
        List<com.google.zxing.BarcodeFormat> zxingFormats = new ArrayList<>();
        for (BarcodeFormat format : formats) {
            zxingFormats.add(format.zxingFormat);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, zxingFormats);
        mReader.setHints(hints);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.mResultHandler = resultHandler;
    }

    /**
     * Opens the back camera, unless it is open already, and starts scanning its preview frames.
     */
    public void startCamera() {
        if (mCamera == null) {
            // null when the device has no back camera
            mCamera = Camera.open();
        }
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
    }

    /**
     * Stops scanning and releases the camera.
     */
    public void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Returns the camera while it is open, else null. A run hands frames to it through Robolectric's
     * ShadowCamera.invokePreviewCallback.
     */
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Decodes a preview frame (NV21, the preview size of the camera's parameters). A frame without
     * a barcode is dropped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        com.google.zxing.Result zxingResult;
        try {
            zxingResult = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return;
        } finally {
            mReader.reset();
        }

        // Stopped before the handler runs, so a handler that calls startCamera scans again.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        if (mResultHandler != null) {
            mResultHandler.handleResult(new Result(zxingResult.getText()));
        }
    }

}
