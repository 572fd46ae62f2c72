/*
 * Wires the finish page of a wound document into the AndroidAnnotations view lifecycle. It injects
 * the session and dialog beans and inflates the page layout when the parent supplies no view. It
 * looks up the communication check boxes and edit texts, the finish button and the signature view,
 * and routes their click, check and text events to the parent's handler methods. onCreate
 * registers this fragment with a private notifier, onViewCreated fires it so onViewChanged binds
 * the views, and onDestroyView drops every bound reference. refreshDoctorContactInfo is redirected
 * onto the UI thread, and builder() creates configured instances.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.util.Dialog_;
import de.ralvono.android.aoe.view.SignatureView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WoundDocumentWoundFinishFragment_
    extends WoundDocumentWoundFinishFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Listeners registered during onCreate collect here; onViewCreated fires it once the view
     * exists, which in turn calls onViewChanged on this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned by onCreateView. It is null before inflation and after onDestroyView,
     * which makes internalFindViewById return null and leaves the bound fields null.
     */
    private View contentView_;

    @SuppressWarnings({
        "unchecked",
        "rawtypes"
    })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so the registration in init_ lands on it.
        // The previous notifier is restored after super.onCreate so later registrations made
        // elsewhere go to their own notifier, not this one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Beans are injected before super.onCreate, so the parent's onCreate can already use
        // mSession and mDialog.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups only work while the root view is held; before onCreateView or after
        // onDestroyView every id resolves to null, and the null checks in onViewChanged then skip
        // attaching listeners.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may supply its own view, and only when it returns null is the page layout
        // inflated. The view is not attached to the container because the framework adds the
        // returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_wound_page_6, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // References are cleared after the parent's teardown so this fragment does not keep the
        // destroyed view hierarchy alive; onViewChanged rebinds them when a new view is created.
        super.onDestroyView();
        contentView_ = null;
        mCommunicationFaxDoctorCheckBox = null;
        mCommunicationFaxDoctorEditText = null;
        mCommunicationFaxCareHomeCheckBox = null;
        mCommunicationFaxCareHomeEditText = null;
        mCommunicationFaxMiscCheckBox = null;
        mCommunicationFaxMiscEditText = null;
        mCommunicationEmailDoctorCheckBox = null;
        mCommunicationEmailDoctorEditText = null;
        mCommunicationEmailCareHomeCheckBox = null;
        mCommunicationEmailCareHomeEditText = null;
        mCommunicationEmailMiscCheckBox = null;
        mCommunicationEmailMiscEditText = null;
        mCommunicationPostDoctorCheckBox = null;
        mCommunicationPostCareHomeCheckBox = null;
        mWoundFinishButton = null;
        mUserSignatureView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registration goes to whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mSession = Session_.getInstance_(getActivity());
        mDialog = Dialog_.getInstance_(getActivity());
        // The parent's after-inject hook runs only once both beans are set.
        internalAfterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the parent's onViewCreated and drives onViewChanged, which binds fields to
        // the newly created view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundFinishFragment_ .FragmentBuilder_ builder() {
        return new de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundFinishFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up in contentView_. An id missing from the layout yields null,
        // which the checks below tolerate by attaching no listener.
        mCommunicationFaxDoctorCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_communication_fax_doctor_check_box));
        mCommunicationFaxDoctorEditText = ((EditText) hasViews.internalFindViewById(R.id.m_communication_fax_doctor_edit_text));
        mCommunicationFaxCareHomeCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_communication_fax_care_home_check_box));
        mCommunicationFaxCareHomeEditText = ((EditText) hasViews.internalFindViewById(R.id.m_communication_fax_care_home_edit_text));
        mCommunicationFaxMiscCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_communication_fax_misc_check_box));
        mCommunicationFaxMiscEditText = ((EditText) hasViews.internalFindViewById(R.id.m_communication_fax_misc_edit_text));
        mCommunicationEmailDoctorCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_communication_email_doctor_check_box));
        mCommunicationEmailDoctorEditText = ((EditText) hasViews.internalFindViewById(R.id.m_communication_email_doctor_edit_text));
        mCommunicationEmailCareHomeCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_communication_email_care_home_check_box));
        mCommunicationEmailCareHomeEditText = ((EditText) hasViews.internalFindViewById(R.id.m_communication_email_care_home_edit_text));
        mCommunicationEmailMiscCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_communication_email_misc_check_box));
        mCommunicationEmailMiscEditText = ((EditText) hasViews.internalFindViewById(R.id.m_communication_email_misc_edit_text));
        mCommunicationPostDoctorCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_communication_post_doctor_check_box));
        mCommunicationPostCareHomeCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_communication_post_care_home_check_box));
        mWoundFinishButton = ((Button) hasViews.internalFindViewById(R.id.m_wound_finish_button));
        mUserSignatureView = ((SignatureView) hasViews.internalFindViewById(R.id.m_user_signature_view));
        // Every listener here forwards to a parent handler without passing the clicked view, the
        // checked state or the text, so each handler has to read its widget from the bound fields.
        if (mWoundFinishButton!= null) {
            mWoundFinishButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onWoundDocumentFinishClick();
                }

            }
            );
        }
        if (mCommunicationFaxDoctorCheckBox!= null) {
            mCommunicationFaxDoctorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCommunicationFaxDoctorCheckBoxSelect();
                }

            }
            );
        }
        if (mCommunicationFaxCareHomeCheckBox!= null) {
            mCommunicationFaxCareHomeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCommunicationFaxCareHomCheckBoxSelect();
                }

            }
            );
        }
        if (mCommunicationFaxMiscCheckBox!= null) {
            mCommunicationFaxMiscCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCommunicationFaxMiscCheckBoxSelect();
                }

            }
            );
        }
        if (mCommunicationEmailDoctorCheckBox!= null) {
            mCommunicationEmailDoctorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCommunicationEmailDoctorCheckBoxSelect();
                }

            }
            );
        }
        if (mCommunicationEmailCareHomeCheckBox!= null) {
            mCommunicationEmailCareHomeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCommunicationEmailCareHomeCheckBoxSelect();
                }

            }
            );
        }
        if (mCommunicationEmailMiscCheckBox!= null) {
            mCommunicationEmailMiscCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCommunicationEmailMiscCheckBoxSelect();
                }

            }
            );
        }
        if (mCommunicationPostCareHomeCheckBox!= null) {
            mCommunicationPostCareHomeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCommunicationPostCareHomeCheckBoxSelect();
                }

            }
            );
        }
        if (mCommunicationPostDoctorCheckBox!= null) {
            mCommunicationPostDoctorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCommunicationPostDoctorCheckBoxSelect();
                }

            }
            );
        }
        {
            // Text watchers go on four edit texts only: the fax and e-mail fields for care home
            // and misc. Each view is looked up again here rather than taken from the bound field.
            View view = hasViews.internalFindViewById(R.id.m_communication_fax_care_home_edit_text);
            if (view!= null) {
                ((TextView) view).addTextChangedListener(new TextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Fires after the edit has been applied, so the handler reads the final
                        // text; beforeTextChanged and onTextChanged are left empty.
                        onCommunicationFaxCareHomeTextChange();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.m_communication_fax_misc_edit_text);
            if (view!= null) {
                ((TextView) view).addTextChangedListener(new TextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        onCommunicationFaxMiscTextChange();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.m_communication_email_care_home_edit_text);
            if (view!= null) {
                ((TextView) view).addTextChangedListener(new TextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        onCommunicationEmailCareHomeTextChange();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.m_communication_email_misc_edit_text);
            if (view!= null) {
                ((TextView) view).addTextChangedListener(new TextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        onCommunicationEmailMiscTextChange();
                    }

                }
                );
            }
        }
        // Called last, after all views are bound and listeners attached, so the parent's hook can
        // rely on both.
        internalAfterBaseFragmentViews();
    }

    @Override
    public void refreshDoctorContactInfo() {
        // Hands the parent's implementation to the UI thread executor with no delay, so the views
        // it touches are updated on the main thread whatever thread calls this.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WoundDocumentWoundFinishFragment_
                    .super.refreshDoctorContactInfo();
            }

        }
        , 0L);
    }

    /**
     * build creates this subclass rather than the parent, so each built instance gets the
     * injection and view binding above.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundFinishFragment_.FragmentBuilder_, de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundFinishFragment>
    {


        @Override
        public WoundDocumentWoundFinishFragment build() {
            de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundFinishFragment_ fragment_ = new de.ralvono.android.aoe.adl.wundhaus.fragment.WoundDocumentWoundFinishFragment_();
            // Arguments collected through the builder become the fragment's arguments before it is
            // returned.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
