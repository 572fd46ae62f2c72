/*
 * Shows the wound photo of the document being edited and lets the user enter the wound's length,
 * width, depth and pocket. Once views and session are ready, onAfterViewsWithSession fetches the
 * patient and image DAOs and takes the document from the activity's retained fragment tagged
 * "data". It then fills the fields and either makes the image tappable or, for a finished
 * document, disables the fields. Tapping the image refreshes the patient, checks its photoDps flag
 * and the camera and storage permissions, then opens an image dialog. Text-change handlers write
 * parsed values straight into the shared document model, and the pager calls
 * onPageFragmentInstantiate to refresh the photo.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adapter.DefaultFragmentPagerAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlImageFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;
import de.ralvono.android.aoe.fragment.dialog.ImageDialogFragment;
import de.ralvono.android.aoe.fragment.dialog.ImageDialogFragment_;

import java.io.File;
import java.sql.SQLException;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * A fragment to capture some metrics and photos
 */
@EFragment(R.layout.fragment_wound_page_2)
public class WoundDocumentWoundPhotoFragment extends AbstractBaseFragment<Session>
        implements DefaultFragmentPagerAdapter.OnPageFragmentInstantiate {
    public static final String TAG = "de.ralvono.android.aoe.adl.wundhaus.activity." +
            "WoundDocumentWoundPhotoFragment";

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results arriving
     * with any other code are ignored.
     */
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 101;

    @Bean
    Session mSession;

    // The image view
    @ViewById
    ImageView mImageView;

    // Edit view with wound metrics
    @ViewById
    EditText mWoundDocumentWoundLengthEditText,
            mWoundDocumentWoundWidthEditText,
            mWoundDocumentWoundDepthEditText,
            mWoundDocumentWoundPocketEditText;

    /**
     * Activity-level holder found by tag in onAfterViewsWithSession; it supplies the document
     * model and the wound photo bitmap shown here.
     */
    WoundDocumentEditActivity.RetainedFragment mDataFragment;

    /**
     * Document taken from the data fragment; the text-change handlers below write into this object
     * directly.
     */
    WoundDocumentModel mDocument;
    AdlImageFileModel mImage;
    /**
     * Both DAOs come from the session once views are ready; mPatientDao reloads the patient on
     * every image tap.
     */
    Dao<PatientModel, Long> mPatientDao;
    Dao<AdlImageFileModel, Long> mAdlFileDao;

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        return true;
    }

    @Override
    protected void onAfterViewsWithSession() {
        mAdlFileDao = mSession.getDao(AdlImageFileModel.class, getActivity());
        mPatientDao = mSession.getDao(PatientModel.class, getActivity());
        super.onAfterViewsWithSession();
        // A fragment must already be registered under the tag "data" before this page's views are
        // ready, since its document is read on the next line.
        mDataFragment = (WoundDocumentEditActivity.RetainedFragment) getActivity().
                getSupportFragmentManager().findFragmentByTag("data");
        mDocument = mDataFragment.getDocumentModel();

        // A null finished flag counts as not finished, so new documents get the tap handler.
        // Finished documents get neither the handler nor editable fields.
        if (mDocument.finished == null || !mDocument.finished)
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The patient is reloaded from the database on each tap so the current
                    // photoDps flag is used. If the refresh throws, the trace is printed and the
                    // in-memory value decides.
                    PatientModel patientModel = mDataFragment.getDocumentModel().patient;
                    try {
                        mPatientDao.refresh(patientModel);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (patientModel.photoDps) {
                        openImageDialog();
                    } else {
                        Toast.makeText(getActivity(), R.string.adl_error_no_photo_dps, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        // Setting the text fires the after-text-change handlers, which parse it back into the same
        // document fields; for example 2.5 becomes "2.5" and then 2.5 again.
        fillWoundSize();

        if (mDocument.finished != null && mDocument.finished) disableFields();

        updateImage();
    }

    public void openImageDialog() {
        // The dialog opens directly only when both camera and external-storage write access are
        // already granted.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            openImageDialogFragment();
        } else {
            // When neither permission has a rationale due, the system prompt is shown at once. If
            // at least one has, an explanatory dialog comes first and its OK button sends the same
            // request.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_CAMERA_PERMISSION);
            } else {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.adl_permission_title)
                        .content(R.string.adl_camera_permission_content)
                        .positiveText(R.string.aoe_btn_ok)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                requestPermissions(
                                        new String[]{Manifest.permission.CAMERA,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_CAMERA_PERMISSION);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION:
                // Only the first result is checked, and that is the camera entry because it comes
                // first in the requested array. A cancelled request gives an empty array, and
                // nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImageDialogFragment();
                }
        }
    }

    @UiThread
    public void openImageDialogFragment() {
        try {
            // The photo is stored internally, scaled to at most 640 by 640 and compressed at
            // quality 90, with files shared through the named file provider authority.
            ImageDialogFragment idf = ImageDialogFragment_.builder().build();
            idf.setStorageType(ImageDialogFragment.StorageType.INTERNAL);
            idf.setMaxSize(640, 640);
            idf.setCompressQuality(90);
            idf.setFileProviderName("de.ralvono.android.aoe.adl.wundhaus.fileprovider");
            idf.show(getFragmentManager(), "image_dialog_fragment");
            final ImageDialogFragment dialogFragment = idf;
            // Once an image is chosen or created, the listener closes the dialog.
            idf.setOnActivityImageSelectedListener(new ImageDialogFragment.OnActivityImageSelectedListener() {
                       @Override
                       public void onImageSelected(File file, boolean wasCreated) {
                           dialogFragment.dismiss();
                       }
                   }
            );
        } catch (IllegalStateException e) {
            return;
        }
    }

    @Override
    protected void onAfterViews() {
        super.onAfterViews();
    }

    /**
     * Updates the image view on screen with the wound photo of the current document.
     */
    public void updateImage() {
        // Guards against calls from onPageFragmentInstantiate before the document or views are
        // ready. With no image on the document, a placeholder drawable replaces the data
        // fragment's photo.
        if (mDocument != null) {
            if (mDocument.image != null) {
                if (mImageView != null)
                    mImageView.setImageBitmap(mDataFragment.getWoundPhoto());
            } else {
                if (mImageView != null)
                    mImageView.setImageResource(R.drawable.empty_image);
            }
        }
    }

    /**
     * Fills the view elements containing the length, depth, width and
     * the pocket text with the infos from the current document model.
     */
    protected void fillWoundSize() {
        if (mDocument.woundLength != null)
            mWoundDocumentWoundLengthEditText.setText(mDocument.woundLength.toString());
        if (mDocument.woundWidth != null)
            mWoundDocumentWoundWidthEditText.setText(mDocument.woundWidth.toString());
        if (mDocument.woundDepth != null)
            mWoundDocumentWoundDepthEditText.setText(mDocument.woundDepth.toString());
        if (mDocument.woundPocket != null)
            mWoundDocumentWoundPocketEditText.setText(mDocument.woundPocket.toString());
    }

    /**
     * Wound length has changed
     */
    @AfterTextChange(R.id.m_wound_document_wound_length_edit_text)
    public void onAfterWoundLengthChange() {
        // Text is parsed with Double.parseDouble, and empty text sets the value to null.
        // Unparsable input such as "3,5" throws, which empties the field and sets null; that
        // setText call re-enters this handler, which sees empty text and sets null again.
        if (mDocument != null) {
            if (!mWoundDocumentWoundLengthEditText.getText().toString().equals(""))
                try {
                    mDocument.woundLength = Double.parseDouble(mWoundDocumentWoundLengthEditText.getText().toString());
                } catch (Exception e) {
                    mWoundDocumentWoundLengthEditText.setText("");
                    mDocument.woundLength = null;
                }
            else mDocument.woundLength = null;
        }
    }

    /**
     * Wound width has changed
     */
    @AfterTextChange(R.id.m_wound_document_wound_width_edit_text)
    public void onAfterWoundWidthChange() {
        // Same rule as for length: empty or unparsable text leaves woundWidth null, and any
        // parsable number is stored as given.
        if (mDocument != null) {
            if (!mWoundDocumentWoundWidthEditText.getText().toString().equals(""))
                try {
                    mDocument.woundWidth = Double.parseDouble(mWoundDocumentWoundWidthEditText.getText().toString());
                } catch (Exception e) {
                    mWoundDocumentWoundWidthEditText.setText("");
                    mDocument.woundWidth = null;
                }
            else mDocument.woundWidth = null;
        }
    }

    /**
     * wound depth has changed
     */
    @AfterTextChange(R.id.m_wound_document_wound_depth_edit_text)
    public void onAfterWoundDepthChange() {
        // Same rule again for woundDepth, including clearing the field on a parse failure.
        if (mDocument != null) {
            if (!mWoundDocumentWoundDepthEditText.getText().toString().equals(""))
                try {
                    mDocument.woundDepth = Double.parseDouble(mWoundDocumentWoundDepthEditText.getText().toString());
                } catch (Exception e) {
                    mWoundDocumentWoundDepthEditText.setText("");
                    mDocument.woundDepth = null;
                }
            else mDocument.woundDepth = null;
        }
    }

    /**
     * wound pocket has changed
     */
    @AfterTextChange(R.id.m_wound_document_wound_pocket_edit_text)
    public void onAfterWoundPocketChange() {
        // Unlike the three measurements, the pocket is kept as raw text, so an empty field stores
        // an empty string rather than null.
        if (mDocument != null) {
            mDocument.woundPocket = mWoundDocumentWoundPocketEditText.getText().toString();
        }
    }

    /**
     * Disable views after finishing the document.
     */
    public void disableFields() {
        // Only the length field is checked before all four are disabled, so the call does nothing
        // while the views are not yet bound.
        if (mWoundDocumentWoundLengthEditText != null) {
            mWoundDocumentWoundLengthEditText.setEnabled(false);
            mWoundDocumentWoundWidthEditText.setEnabled(false);
            mWoundDocumentWoundDepthEditText.setEnabled(false);
            mWoundDocumentWoundPocketEditText.setEnabled(false);
        }
    }

    @Override
    public void onPageFragmentInstantiate() {
        // Called by the pager adapter when it instantiates this page; updateImage's null checks
        // make it do nothing until the document and image view exist.
        updateImage();
    }
}
