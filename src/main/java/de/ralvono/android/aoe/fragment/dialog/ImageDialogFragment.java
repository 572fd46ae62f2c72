package de.ralvono.android.aoe.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.util.FileUtil;
import de.ralvono.android.aoe.util.FragmentListenerManager;
import de.ralvono.android.aoe.util.Image;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;

/**
 * Lets the user take a photo with the camera or pick an image from the gallery. Either way the
 * image ends up as a new JPEG file in the app's storage, shrunk to fit the maximum size at the
 * set compress quality, and is handed to the activity listener first, then to the listener set on
 * this fragment. The dialog stays open until a listener dismisses it, because a removed fragment
 * would not receive the camera or gallery result.
 */
@EFragment
public class ImageDialogFragment extends AbstractBaseDialogFragment {

    public static final String TAG = "ImageDialogFragment";

    private static final int REQUEST_CODE_CAMERA = 7100;
    private static final int REQUEST_CODE_GALLERY = 7101;

    @InstanceState
    protected StorageType mStorageType = StorageType.INTERNAL;
    @InstanceState
    protected int mMaxWidth = 1024;
    @InstanceState
    protected int mMaxHeight = 1024;
    @InstanceState
    protected int mCompressQuality = 90;
    @InstanceState
    protected String mFileProviderName;
    /**
     * The file the camera writes into; kept in the instance state, since the activity may be
     * recreated while the camera runs.
     */
    @InstanceState
    protected String mCameraFilePath;

    protected OnActivityImageSelectedListener mListener;

    public void setStorageType(StorageType storageType) {
        mStorageType = storageType;
    }

    /**
     * The stored image is scaled down, keeping its aspect ratio, until it fits width x height. It
     * is never enlarged.
     */
    public void setMaxSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    /**
     * JPEG quality from 0 to 100 used when the image is stored.
     */
    public void setCompressQuality(int compressQuality) {
        mCompressQuality = compressQuality;
    }

    /**
     * Authority of the FileProvider through which the camera writes the photo. It must be declared
     * for the app and share the storage type's folder.
     */
    public void setFileProviderName(String fileProviderName) {
        mFileProviderName = fileProviderName;
    }

    public void setOnActivityImageSelectedListener(OnActivityImageSelectedListener listener) {
        mListener = listener;
    }

    @Override
    protected void setupActivityFragmentListener() {
        mFragmentListenerMananger.addActivityFragmentListener(OnActivityImageSelectedListener.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.aoe_image_dialog_title)
                .items(getString(R.string.aoe_image_dialog_camera), getString(R.string.aoe_image_dialog_gallery))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Item 0 is the camera, item 1 the gallery.
                        if (position == 0) {
                            startCamera();
                        } else {
                            startGallery();
                        }
                    }
                })
                // Choosing an item must not close the dialog, see the class comment.
                .autoDismiss(false)
                .build();
    }

    protected void startCamera() {
        File imageFile = createImageFile();
        mCameraFilePath = imageFile.getAbsolutePath();

        Uri imageUri = FileProvider.getUriForFile(getActivity(), mFileProviderName, imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The camera app writes through the provider URI, so it needs the grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    protected void startGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * A cancelled camera or gallery leaves the dialog open, so the user can choose again. A
     * gallery image that cannot be read is logged and nothing else happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_CAMERA) {
            onImageStored(new File(mCameraFilePath));
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            File imageFile = createImageFile();
            try {
                FileUtil.copyInputStreamToPath(getActivity().getContentResolver().openInputStream(data.getData()), imageFile);
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return;
            }
            onImageStored(imageFile);
        }
    }

    /**
     * Shrinks the file in place and turns it upright by its EXIF orientation, then reports it.
     * The file was created by this dialog in the app's storage, so wasCreated is true.
     */
    private void onImageStored(File file) {
        Image.decodeResizeBitmapToFile(file.getAbsolutePath(), file.getAbsolutePath(),
                mMaxWidth, mMaxHeight, mCompressQuality, true);

        OnActivityImageSelectedListener listener = mFragmentListenerMananger.getActivityFragmentListener(OnActivityImageSelectedListener.class);
        if (listener != null) {
            listener.onImageSelected(file, true);
        }
        if (mListener != null) {
            mListener.onImageSelected(file, true);
        }
    }

    /**
     * Returns a not yet existing file in the storage type's folder, named by the time to the
     * millisecond, e.g. IMG_20240101_120000123.jpg. The folder is created if needed.
     */
    private File createImageFile() {
        File directory = mStorageType.getDirectory(getActivity());
        directory.mkdirs();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        return new File(directory, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Where the dialog stores its images.
     */
    public enum StorageType {
        /**
         * The "image" folder in the app's private files dir, the folder the app's FileProvider
         * shares.
         */
        INTERNAL {
            @Override
            File getDirectory(Context context) {
                return new File(context.getFilesDir(), "image");
            }
        };

        abstract File getDirectory(Context context);
    }

    /**
     * Receives the stored image. An activity implementing it is called as well as a listener set
     * through setOnActivityImageSelectedListener.
     */
    public interface OnActivityImageSelectedListener extends FragmentListenerManager.FragmentListener {

        /**
         * @param file       the JPEG file in the app's storage
         * @param wasCreated true if the dialog created the file in the app's storage, so it can be
         *                   shared through the FileProvider
         */
        void onImageSelected(File file, boolean wasCreated);
    }
}
