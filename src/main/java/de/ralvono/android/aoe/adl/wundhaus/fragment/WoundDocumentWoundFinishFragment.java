/*
 * Shows the last page of a wound document, where the user picks who receives it by fax, email or
 * post, signs it and finishes it. Each checkbox and text field mirrors a field of the shared
 * WoundDocumentModel, and every change is written straight back into it. onAfterViewsWithSession
 * looks up the retained "data" fragment and its model, fills the views, and locks them if the
 * document is already finished. Until then mDocument is null, so the annotated handlers return
 * early. The doctor fax and email fields are copied by TextWatchers attached only between onResume
 * and onPause, and refreshDoctorContactInfo overwrites them whenever the retained fragment flags a
 * doctor change.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;
import de.ralvono.android.aoe.fragment.PageSelectionFragment;
import de.ralvono.android.aoe.fragment.dialog.SignatureDialogFragment;
import de.ralvono.android.aoe.util.Dialog;
import de.ralvono.android.aoe.util.FragmentListenerManager;
import de.ralvono.android.aoe.view.SignatureView;

import java.util.List;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_wound_page_6)
public class WoundDocumentWoundFinishFragment extends AbstractBaseFragment<Session> implements PageSelectionFragment {

	/**
	 * The hosting activity implements this to act on the finish button; it is registered in
	 * setupActivityFragmentListener and looked up in onWoundDocumentFinishClick.
	 */
	public interface OnFinishedClickListener extends FragmentListenerManager.FragmentListener {

		void onFinishedClick();

	}

	/**
	 * Passed to startActivityForResult for the overlay settings screen; onActivityResult matches
	 * on it before retrying the signature dialog.
	 */
	public static final int REQUEST_CODE_OVERLAY_PERMISSION = 100;

	@Bean
	Dialog mDialog;

	@Bean
	Session mSession;
	
	@ViewById
	CheckBox mCommunicationFaxDoctorCheckBox;
	@ViewById
	CheckBox mCommunicationFaxCareHomeCheckBox;
	@ViewById
	CheckBox mCommunicationFaxMiscCheckBox;
	
	@ViewById
	CheckBox mCommunicationEmailDoctorCheckBox;
	@ViewById
	CheckBox mCommunicationEmailCareHomeCheckBox;
	@ViewById
	CheckBox mCommunicationEmailMiscCheckBox;
	
	@ViewById
	CheckBox mCommunicationPostDoctorCheckBox;
	@ViewById
	CheckBox mCommunicationPostCareHomeCheckBox;

	@ViewById
	EditText mCommunicationFaxDoctorEditText;
	@ViewById
	EditText mCommunicationFaxCareHomeEditText;
	@ViewById
	EditText mCommunicationFaxMiscEditText;
	
	@ViewById
	EditText mCommunicationEmailDoctorEditText;
	@ViewById
	EditText mCommunicationEmailCareHomeEditText;
	@ViewById
	EditText mCommunicationEmailMiscEditText;
	
	@ViewById
	SignatureView mUserSignatureView;
	
	@ViewById
	Button mWoundFinishButton;

	/**
	 * Found by the tag "data"; it holds the document model, the stored signature and the
	 * doctorUpdated flag shared with other pages.
	 */
	WoundDocumentEditActivity.RetainedFragment mDataFragment;
	/**
	 * Null until onAfterViewsWithSession assigns it, which is why each annotated handler starts
	 * with a null check.
	 */
	WoundDocumentModel mDocument;

	/**
	 * Copy of the last signature, scaled to 400 by 200 before it is handed to the retained
	 * fragment.
	 */
	List<SignatureView.Point> mUserSignature;

	/**
	 * Runs on user taps and also on setChecked calls in fillFields and refreshDoctorContactInfo
	 * when the state changes, so the text field's enabled state and the model flag stay in step.
	 */
	@CheckedChange(R.id.fragment_wound_page6_communication_fax_doctor_checkBox)
	public void onCommunicationFaxDoctorCheckBoxSelect() {
		if (mDocument == null) return;
		if(mCommunicationFaxDoctorCheckBox.isChecked() == true)
			mCommunicationFaxDoctorEditText.setEnabled(true);
		else
			mCommunicationFaxDoctorEditText.setEnabled(false);
		mDocument.sendFaxDoctorIsChecked = mCommunicationFaxDoctorCheckBox.isChecked();
	}

	@CheckedChange(R.id.fragment_wound_page6_communication_fax_caredhome_checkBox)
	public void onCommunicationFaxCareHomCheckBoxSelect() {
		if (mDocument == null) return;
		if(mCommunicationFaxCareHomeCheckBox.isChecked() == true)
			mCommunicationFaxCareHomeEditText.setEnabled(true);
		else
			mCommunicationFaxCareHomeEditText.setEnabled(false);
		mDocument.sendFaxCareHomeIsChecked = mCommunicationFaxCareHomeCheckBox.isChecked();
	}

	/**
	 * Also fires for setText in fillFields, which writes the loaded value back into the model
	 * unchanged.
	 */
	@AfterTextChange(R.id.fragment_wound_page6_communication_fax_caredhome_editText)
	public void onCommunicationFaxCareHomeTextChange(){
		if (mDocument == null) return;
		mDocument.faxCareHome = mCommunicationFaxCareHomeEditText.getText().toString();
	}

	@CheckedChange(R.id.fragment_wound_page6_communication_fax_misc_checkBox)
	public void onCommunicationFaxMiscCheckBoxSelect() {
		if (mDocument == null) return;
		if(mCommunicationFaxMiscCheckBox.isChecked() == true)
			mCommunicationFaxMiscEditText.setEnabled(true);
		else
			mCommunicationFaxMiscEditText.setEnabled(false);
		mDocument.sendFaxMiscIsChecked = mCommunicationFaxMiscCheckBox.isChecked();
	}

	@AfterTextChange(R.id.fragment_wound_page6_communication_fax_misc_editText)
	public void onCommunicationFaxMiscTextChange(){
		if (mDocument == null) return;
		mDocument.faxMisc = mCommunicationFaxMiscEditText.getText().toString();
	}

	@CheckedChange(R.id.fragment_wound_page6_communication_email_doctor_checkBox)
	public void onCommunicationEmailDoctorCheckBoxSelect() {
		if (mDocument == null) return;
		if(mCommunicationEmailDoctorCheckBox.isChecked() == true)
			mCommunicationEmailDoctorEditText.setEnabled(true);
		else
			mCommunicationEmailDoctorEditText.setEnabled(false);
		mDocument.sendEmailDoctorIsChecked = mCommunicationEmailDoctorCheckBox.isChecked();
	}

	@CheckedChange(R.id.fragment_wound_page6_communication_email_caredhome_checkBox)
	public void onCommunicationEmailCareHomeCheckBoxSelect() {
		if (mDocument == null) return;
		if(mCommunicationEmailCareHomeCheckBox.isChecked() == true)
			mCommunicationEmailCareHomeEditText.setEnabled(true);
		else
			mCommunicationEmailCareHomeEditText.setEnabled(false);
		mDocument.sendEmailCareHomeIsChecked = mCommunicationEmailCareHomeCheckBox.isChecked();
	}

	@AfterTextChange(R.id.fragment_wound_page6_communication_email_caredhome_editText)
	public void onCommunicationEmailCareHomeTextChange(){
		if (mDocument == null) return;
		mDocument.emailCareHome = mCommunicationEmailCareHomeEditText.getText().toString();
	}

	@CheckedChange(R.id.fragment_wound_page6_communication_email_misc_checkBox)
	public void onCommunicationEmailMiscCheckBoxSelect() {
		if (mDocument == null) return;
		if(mCommunicationEmailMiscCheckBox.isChecked() == true)
			mCommunicationEmailMiscEditText.setEnabled(true);
		else
			mCommunicationEmailMiscEditText.setEnabled(false);
		mDocument.sendEmailMiscIsChecked = mCommunicationEmailMiscCheckBox.isChecked();
	}

	/**
	 * Post choices have no address field, so only the flag is stored.
	 */
	@CheckedChange(R.id.fragment_wound_page6_communication_post_caredhome_checkBox)
	public void onCommunicationPostCareHomeCheckBoxSelect() {
		if (mDocument == null) return;
		mDocument.sendPostCareHomeIsChecked = mCommunicationPostCareHomeCheckBox.isChecked();
	}

	@CheckedChange(R.id.fragment_wound_page6_communication_post_doctor_checkBox)
	public void onCommunicationPostDoctorCheckBoxSelect() {
		if (mDocument == null) return;
		mDocument.sendPostDoctorIsChecked = mCommunicationPostDoctorCheckBox.isChecked();
	}

	@AfterTextChange(R.id.fragment_wound_page6_communication_email_misc_editText)
	public void onCommunicationEmailMiscTextChange(){
		if (mDocument == null) return;
		mDocument.emailMisc = mCommunicationEmailMiscEditText.getText().toString();
	}

	@Override
	protected Session getSession() {
		return mSession;
	}

	@Override
	protected boolean needSession() {
		return true;
	}

	@Override
	public void onPageSelected() {
		if (mDataFragment != null)
			refreshDoctorContactInfo();
	}

	/**
	 * Fits the points to the view's current pixel size, keeping borderDistance as a margin; before
	 * layout, Android reports a width and height of 0.
	 */
	private void scaleSignature(SignatureView signatureView, int borderDistance, List<SignatureView.Point> pointList) {
		final int frameWith = signatureView.getWidth();
		final int frameHeight = signatureView.getHeight();
		SignatureView.scalePointList(frameWith, frameHeight, borderDistance, pointList);
	}

	/**
	 * Needs the activity to have added the retained fragment under the tag "data"; otherwise
	 * mDataFragment is null and the next line fails.
	 */
	protected void onAfterViewsWithSession() {
		super.onAfterViewsWithSession();
		mDataFragment = (WoundDocumentEditActivity.RetainedFragment) getActivity()
				.getSupportFragmentManager()
				.findFragmentByTag("data");
		mDocument = mDataFragment.getDocumentModel();

		// The view only displays the signature; drawing happens in the dialog opened by a tap.
		mUserSignatureView.setEditable(false);

		// finished is a Boolean, and null counts as not finished, so a new document can still be
		// signed.
		if (mDocument.finished == null || !mDocument.finished) {
			mUserSignatureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSignature();
				}
			});
		}

		// Fields are filled before disableFields so that a finished document shows its saved
		// values, just read-only.
		fillFields();
		if (mDocument.finished != null && mDocument.finished)
			disableFields();
	}

	/**
	 * From API 23 on, the dialog is opened only once overlay permission is granted. Without it,
	 * the system settings screen for this package opens, and onActivityResult continues the flow.
	 * Older versions open the dialog directly.
	 */
	public void openSignature() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(getActivity())) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getActivity().getPackageName()));
				startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
			}
			else{
				openSignatureDialog();
			}
		}
		else{
			openSignatureDialog();
		}
	}

	/**
	 * The result code is ignored and the permission is checked again, because the settings screen
	 * does not report the grant. If the user still declined, nothing opens until the next tap.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(requestCode == REQUEST_CODE_OVERLAY_PERMISSION){
				if(Settings.canDrawOverlays(getActivity())) {
					openSignatureDialog();
				}
			}
		}
	}

	/**
	 * On a result, a copy of the points is scaled to 400 by 200 with no border and stored in the
	 * retained fragment. The original list is scaled to the view with a 10 pixel border and
	 * displayed. The copy keeps the stored scaling apart from the display scaling.
	 */
	public void openSignatureDialog(){
		mDialog.signature(getFragmentManager(), new SignatureDialogFragment.OnSignatureListener() {
			@Override
			public void onResult(List<SignatureView.Point> pointList, SignatureView.Rectangle boundingBox) {
				mUserSignature = SignatureView.copyPointList(pointList);
				SignatureView.scalePointList(400, 200, 0, mUserSignature);
				mDataFragment.setSignatur(mUserSignature);

				scaleSignature(mUserSignatureView, 10, pointList);
				mUserSignatureView.setPointList(pointList);
			}
		});
	}

	/**
	 * The doctor watchers are attached only while the fragment is resumed, so setText on those two
	 * fields while detached does not reach the model.
	 */
	@Override
	public void onPause(){
		super.onPause();
		mCommunicationEmailDoctorEditText.removeTextChangedListener(mDoctorEmailTextWatcher);
		mCommunicationFaxDoctorEditText.removeTextChangedListener(mDoctorFaxTextWatcher);
	}

	@Override
	public void onResume(){
		super.onResume();
		mCommunicationEmailDoctorEditText.addTextChangedListener(mDoctorEmailTextWatcher);
		mCommunicationFaxDoctorEditText.addTextChangedListener(mDoctorFaxTextWatcher);
	}

	/**
	 * Copies the whole doctor fax text into the model after each edit made while attached.
	 */
	private TextWatcher mDoctorFaxTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			mDocument.faxDoctor = mCommunicationFaxDoctorEditText.getText().toString();
		}
	};

	/**
	 * Same as the fax watcher, for the doctor email field.
	 */
	private TextWatcher mDoctorEmailTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			mDocument.emailDoctor = mCommunicationEmailDoctorEditText.getText().toString();
		}
	};

	/**
	 * Loads the model into the views. jumpDrawablesToCurrentState shows each checkbox in its final
	 * state without the check animation. A null text in the model leaves the field's current text
	 * untouched.
	 */
	protected void fillFields() {
		mCommunicationFaxDoctorCheckBox.setChecked(mDocument.sendFaxDoctorIsChecked);
		mCommunicationFaxDoctorCheckBox.jumpDrawablesToCurrentState();
		mCommunicationFaxCareHomeCheckBox.setChecked(mDocument.sendFaxCareHomeIsChecked);
		mCommunicationFaxCareHomeCheckBox.jumpDrawablesToCurrentState();
		mCommunicationFaxMiscCheckBox.setChecked(mDocument.sendFaxMiscIsChecked);
		mCommunicationFaxMiscCheckBox.jumpDrawablesToCurrentState();

		mCommunicationEmailDoctorCheckBox.setChecked(mDocument.sendEmailDoctorIsChecked);
		mCommunicationEmailDoctorCheckBox.jumpDrawablesToCurrentState();
		mCommunicationEmailCareHomeCheckBox.setChecked(mDocument.sendEmailCareHomeIsChecked);
		mCommunicationEmailCareHomeCheckBox.jumpDrawablesToCurrentState();
		mCommunicationEmailMiscCheckBox.setChecked(mDocument.sendEmailMiscIsChecked);
		mCommunicationEmailMiscCheckBox.jumpDrawablesToCurrentState();

		mCommunicationPostDoctorCheckBox.setChecked(mDocument.sendPostDoctorIsChecked);
		mCommunicationPostDoctorCheckBox.jumpDrawablesToCurrentState();
		mCommunicationPostCareHomeCheckBox.setChecked(mDocument.sendPostCareHomeIsChecked);
		mCommunicationPostCareHomeCheckBox.jumpDrawablesToCurrentState();

		if(mDocument.faxCareHome != null)
			mCommunicationFaxCareHomeEditText.setText(mDocument.faxCareHome);
		if(mDocument.faxMisc != null)
			mCommunicationFaxMiscEditText.setText(mDocument.faxMisc);
		if(mDocument.emailCareHome != null)
			mCommunicationEmailCareHomeEditText.setText(mDocument.emailCareHome);
		if(mDocument.emailMisc != null)
			mCommunicationEmailMiscEditText.setText(mDocument.emailMisc);

		// Runs before the doctor fields are loaded from the model, so any pending doctor update is
		// applied and its flag cleared during the fill.
		refreshDoctorContactInfo();

		if(mDocument.faxDoctor != null)
			mCommunicationFaxDoctorEditText.setText(mDocument.faxDoctor);
		if(mDocument.emailDoctor != null)
			mCommunicationEmailDoctorEditText.setText(mDocument.emailDoctor);

	}

	@UiThread
	public void refreshDoctorContactInfo(){
		// Applies a doctor change made elsewhere. Example: doctorUpdated is true and the fax box
		// is checked. The field gets the model's faxDoctor, the box is cleared (its handler
		// disables the field and sets sendFaxDoctorIsChecked to false), and the flag resets, so a
		// second call changes nothing.
		if (mDataFragment.doctorUpdated) {
			mCommunicationFaxDoctorEditText.setText(mDocument.faxDoctor);
			mCommunicationEmailDoctorEditText.setText(mDocument.emailDoctor);

			mCommunicationFaxDoctorCheckBox.setChecked(false);
			mCommunicationFaxDoctorCheckBox.jumpDrawablesToCurrentState();

			mCommunicationEmailDoctorCheckBox.setChecked(false);
			mCommunicationEmailDoctorCheckBox.jumpDrawablesToCurrentState();
		}
		// Reset on every call, so each doctor update is applied at most once.
		mDataFragment.doctorUpdated = false;
	}

	@Click(R.id.wound_page6_button_wound_finish)
	void onWoundDocumentFinishClick() {
		// If the activity did not provide the listener, the click does nothing.
		OnFinishedClickListener listener = mFragmentListenerMananger.getActivityFragmentListener(OnFinishedClickListener.class);
		if (listener != null) {
			listener.onFinishedClick();
		}
	}

	@Override
	protected void setupActivityFragmentListener() {
		super.setupActivityFragmentListener();
		// Registers OnFinishedClickListener with the listener manager so the click handler can
		// later look it up.
		mFragmentListenerMananger.addActivityFragmentListener(OnFinishedClickListener.class);
	}

	public void disableFields(){
		// A null first checkbox means the views are not injected yet, and then nothing is locked.
		if(mCommunicationFaxDoctorCheckBox != null) {
			mCommunicationFaxDoctorCheckBox.setEnabled(false);
			mCommunicationFaxCareHomeCheckBox.setEnabled(false);
			mCommunicationFaxMiscCheckBox.setEnabled(false);

			mCommunicationEmailDoctorCheckBox.setEnabled(false);
			mCommunicationEmailCareHomeCheckBox.setEnabled(false);
			mCommunicationEmailMiscCheckBox.setEnabled(false);

			mCommunicationPostDoctorCheckBox.setEnabled(false);
			mCommunicationPostCareHomeCheckBox.setEnabled(false);

			mCommunicationFaxCareHomeEditText.setEnabled(false);
			mCommunicationFaxMiscEditText.setEnabled(false);

			mCommunicationEmailCareHomeEditText.setEnabled(false);
			mCommunicationEmailMiscEditText.setEnabled(false);

			mCommunicationFaxDoctorEditText.setEnabled(false);
			mCommunicationEmailDoctorEditText.setEnabled(false);

			// Locks the finish button and the signature view as well, so a finished document
			// cannot be finished or re-signed from this page.
			mWoundFinishButton.setEnabled(false);

			mUserSignatureView.setEnabled(false);
		}
	}

}
