/*
 * Decodes an image file into a bitmap that fits a requested size, and can write it out as JPEG.
 * Decoding first reads only the bounds to pick a power-of-two sample size, and the resize path
 * then scales the result to fit exactly. Storing can rotate the pixels by the file's EXIF
 * orientation before compressing. In the store path errors are logged, not thrown.
 */
package de.ralvono.android.aoe.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Image {
    public final static String TAG = "Image";

    /**
     * Doubles the sample size while both halved dimensions stay above the request, so the decoded
     * image never drops below it on either side. Example: for 4000x3000 with a request of
     * 1000x750, the halves are 2000x1500; size 1 passes, size 2 fails because 1000 is not above
     * 1000, so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight|| width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth/ inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * After sampling, the larger overshoot decides a single scale factor, which keeps the aspect
     * ratio. Example: 2000x1500 into 1000x1000 gives factors 0.5 and 0.667, and using 0.5 yields
     * 1000x750. Ceil can round past the bound, so each side is clamped.
     */
    public static Bitmap decodeResizeBitmapFromResource(String strPath, int width, int height) {
        int currentHeight;
        int currentWidth;

        Bitmap decodedBitmap = decodeSampledBitmapFromResource(strPath, width, height);
        if (decodedBitmap == null) {
            return null;
        }

        // Get the current height and width of the bitmap
        currentHeight = decodedBitmap.getHeight();
        currentWidth = decodedBitmap.getWidth();

        // check, if the height and width are larger than the specified
        if (currentHeight > height || currentWidth > width) {
            float scaleHeight = (float) height / currentHeight;
            float scaleWidth = (float) width / currentWidth;

            //Scale the height and width using the smallest scaling factor
            float scaleFactor = Math.min(scaleHeight, scaleWidth);

            // If the scaling factor is smaller than 1 (zoom out), scale the bitmap
            if (scaleFactor < 1)
            {
                int newWidth = (int)Math.ceil(currentWidth * scaleFactor);
                if (newWidth > width) newWidth = width;

                int newHeight = (int)Math.ceil(currentHeight * scaleFactor);
                if (newHeight > height) newHeight = height;

                decodedBitmap = Bitmap.createScaledBitmap(decodedBitmap, newWidth, newHeight, true);
            }
        }

        return decodedBitmap;
    }

    /**
     * The first pass fills only outWidth and outHeight without allocating pixels. The second
     * decodes at the chosen sample size and returns null if the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(String strPath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strPath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;


        return BitmapFactory.decodeFile(strPath, options);
    }

    /**
     * A null bitmap, as left by a failed decode, is logged and nothing is written. If reading EXIF
     * fails, the unrotated bitmap is stored instead.
     */
    private static void storeBitmapToFile(Bitmap bm, String strPath, String outPath, int compressQuality, boolean changeOrientation) {
        if (bm == null) {
            Log.e(TAG, "Could not decode " + strPath);
            return;
        }
        Bitmap bmRotated = bm;

        if (changeOrientation) {
            try {
                bmRotated = Image.changeImageOrientation(strPath, bmRotated);

                // The source is recycled only when rotation produced a new bitmap; otherwise it is
                // the one still to be written.
                if (!bmRotated.equals(bm)) {
                    bm.recycle();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
                bmRotated = bm;
            }
        }

        FileOutputStream out = null;

        File imageFile = new File(outPath);

        try {
            out = new FileOutputStream(imageFile);
            bmRotated.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
        }
        catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        finally {
            // The bitmap is consumed here, so callers must not use it after storing.
            if (bmRotated != null) {
                bmRotated.recycle();
            }

            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }
    public static void decodeResizeBitmapToFile(String strPath, String outPath, int width, int height, int compressQuality, boolean changeOrientation) {

        Bitmap bm = decodeResizeBitmapFromResource(strPath, width, height);

        storeBitmapToFile(bm, strPath, outPath, compressQuality, changeOrientation);
    }

    public static void decodeSampledBitmapToFile(String strPath, String outPath, int reqWidth, int reqHeight, int compressQuality, boolean changeOrientation) {

        Bitmap bm = decodeSampledBitmapFromResource(strPath, reqWidth, reqHeight);

        storeBitmapToFile(bm, strPath, outPath, compressQuality, changeOrientation);
    }

    /**
     * A missing orientation tag counts as normal. Only the 90, 180 and 270 rotations create a new
     * bitmap, and any other value returns the input unchanged.
     */
    public static Bitmap changeImageOrientation(String imagePath, Bitmap bm) throws IOException {
        ExifInterface exif = new ExifInterface(imagePath);

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Matrix m = new Matrix();

        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            m.postRotate(180);

            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            m.postRotate(90);

            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            m.postRotate(270);

            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }

        return bm;
    }
}
