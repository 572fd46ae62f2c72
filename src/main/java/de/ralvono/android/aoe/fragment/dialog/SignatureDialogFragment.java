package de.ralvono.android.aoe.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.view.SignatureView;

import java.util.List;

/**
 * Dialog with a SignatureView to sign in. OK hands the drawn points, in view coordinates, and
 * their bounding box to the listener and closes the dialog; OK on an empty field only closes it.
 */
public class SignatureDialogFragment extends AbstractBaseDialogFragment {

    public static final String TAG = "SignatureDialogFragment";

    private static final String ARGUMENT_HEADLINE_TEXT_RES_ID = "headlineTextResId";

    protected SignatureView mSignatureView;
    protected OnSignatureListener mListener;

    /**
     * @param headlineTextResId string resource for the title, or -1 for the default title
     * @param listener          receives the signature; it is not kept when the fragment is
     *                          recreated
     */
    public static SignatureDialogFragment newInstance(int headlineTextResId, OnSignatureListener listener) {
        SignatureDialogFragment fragment = new SignatureDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_HEADLINE_TEXT_RES_ID, headlineTextResId);
        fragment.setArguments(arguments);
        fragment.mListener = listener;

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_signature_dialog, null);
        mSignatureView = (SignatureView) root.findViewById(R.id.m_signature_view);

        int headlineTextResId = getArguments().getInt(ARGUMENT_HEADLINE_TEXT_RES_ID, -1);

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(headlineTextResId != -1 ? headlineTextResId : R.string.aoe_signature_dialog_title)
                .customView(root, false)
                .positiveText(R.string.aoe_btn_ok)
                .negativeText(R.string.aoe_btn_cancel)
                .neutralText(R.string.aoe_signature_dialog_clear)
                // The clear button must keep the dialog open, so each button closes it itself.
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (mListener != null && mSignatureView.hasData()) {
                            mListener.onResult(mSignatureView.getPointList(), mSignatureView.getRectangle());
                        }
                        dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mSignatureView.clear();
                    }
                })
                .build();

        return dialog;
    }

    /**
     * Receives the signature when the user confirms a non-empty one.
     */
    public interface OnSignatureListener {

        /**
         * @param pointList   copies of the drawn points in the coordinates of the dialog's view
         * @param boundingBox the box around all points
         */
        void onResult(List<SignatureView.Point> pointList, SignatureView.Rectangle boundingBox);
    }
}
