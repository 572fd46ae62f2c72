/*
 * Wires the wound-data form of WoundDocumentWoundDataFragment to its widgets and routes widget
 * events to the parent's handler methods. During onCreate it makes its own notifier the current
 * one, registers itself there, injects mSession and runs the parent's after-inject hook. The root
 * view comes from the parent's onCreateView or, failing that, from inflating
 * fragment_wound_page_1. onViewCreated then makes the notifier call onViewChanged, which fills the
 * widget fields, attaches listeners and calls the after-views hook. onDestroyView clears every
 * widget reference, and builder() creates instances that carry an argument Bundle.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Each widget field it fills or clears belongs to the parent class, so the parent's handlers
 * always work on the widgets found for the current view.
 */
public final class WoundDocumentWoundDataFragment_
    extends WoundDocumentWoundDataFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view of the fragment. It is set in onCreateView and cleared in onDestroyView, and only
     * internalFindViewById reads it.
     */
    private View contentView_;
    /**
     * Per-instance notifier. onCreate makes it current only while init_ runs, so this fragment
     * registers with its own notifier and not with another component's.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T
        extends View >T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, so lookups made then return
        // null and the null checks in onViewChanged skip attaching listeners.
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the parent wins. The fallback inflates with attachToRoot false,
        // because the fragment framework adds the returned view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_wound_page_1, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The parent tears down first, while the widget fields still hold the views. Nulling them
        // afterwards drops references to the destroyed hierarchy, so until the next onViewChanged
        // every widget field reads null.
        super.onDestroyView();
        contentView_ = null;
        mDoctorLayout = null;
        mDoctorName = null;
        mWoundLocationSpinner = null;
        mWoundLocationMiscEditText = null;
        mDekubitusClassification = null;
        mDekubitusClassificationSpinner = null;
        mWoundHealedCheckbox = null;
        mWoundTypeSpinner = null;
        mWoundTypeMiscEditText = null;
        mHealingFactorCviCheckBox = null;
        mHealingFactorPavkCheckBox = null;
        mHealingFactorCompleteImmobilityCheckBox = null;
        mHealingFactorReducedMobilityCheckBox = null;
        mHealingFactorDiabetesMellitusCheckBox = null;
        mHealingFactorAdipositasCheckBox = null;
        mHealingFactorMiscCheckBox = null;
        mHealingFactorMiscEditText = null;
    }

    private void init_(Bundle savedInstanceState) {
        // The registration goes to whichever notifier is current, which is onViewChangedNotifier_
        // when this runs inside onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Uses getActivity(), so this relies on the fragment already being attached, as it is
        // during onCreate.
        mSession = Session_.getInstance_(getActivity());
        internalAfterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated and after onCreateView has set contentView_, so the
        // onViewChanged call it triggers on this fragment can find every widget.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating instances: builder().build() returns a
     * WoundDocumentWoundDataFragment_ carrying the builder's arguments.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through internalFindViewById on the given HasViews. An id that is
        // absent from the layout leaves its field null, because a cast of null does not fail.
        mDoctorLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.m_doctor_layout));
        mDoctorName = ((TextView) hasViews.internalFindViewById(R.id.m_doctor_name));
        mWoundLocationSpinner = ((Spinner) hasViews.internalFindViewById(R.id.m_wound_location_spinner));
        mWoundLocationMiscEditText = ((EditText) hasViews.internalFindViewById(R.id.m_wound_location_misc_edit_text));
        mDekubitusClassification = ((CardView) hasViews.internalFindViewById(R.id.m_dekubitus_classification));
        mDekubitusClassificationSpinner = ((Spinner) hasViews.internalFindViewById(R.id.m_dekubitus_classification_spinner));
        mWoundHealedCheckbox = ((CheckBox) hasViews.internalFindViewById(R.id.m_wound_healed_checkbox));
        mWoundTypeSpinner = ((Spinner) hasViews.internalFindViewById(R.id.m_wound_type_spinner));
        mWoundTypeMiscEditText = ((EditText) hasViews.internalFindViewById(R.id.m_wound_type_misc_edit_text));
        mHealingFactorCviCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_healing_factor_cvi_check_box));
        mHealingFactorPavkCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_healing_factor_pavk_check_box));
        mHealingFactorCompleteImmobilityCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_healing_factor_complete_immobility_check_box));
        mHealingFactorReducedMobilityCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_healing_factor_reduced_mobility_check_box));
        mHealingFactorDiabetesMellitusCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_healing_factor_diabetes_mellitus_check_box));
        mHealingFactorAdipositasCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_healing_factor_adipositas_check_box));
        mHealingFactorMiscCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.m_healing_factor_misc_check_box));
        mHealingFactorMiscEditText = ((EditText) hasViews.internalFindViewById(R.id.m_healing_factor_misc_edit_text));
        // Every listener is attached only when its widget was found, so a missing widget silently
        // has no handler.
        if (mWoundHealedCheckbox!= null) {
            mWoundHealedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The isChecked value is dropped. The handler has to read the state from the
                    // checkbox field. CompoundButton calls this on programmatic setChecked changes
                    // as well as on user taps.
                    WoundDocumentWoundDataFragment_.this.onWoundHealedCheckBoxSelect();
                }

            }
            );
        }
        if (mHealingFactorCviCheckBox!= null) {
            mHealingFactorCviCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    WoundDocumentWoundDataFragment_.this.onHealingFactorCviCheckBoxSelect();
                }

            }
            );
        }
        if (mHealingFactorPavkCheckBox!= null) {
            mHealingFactorPavkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    WoundDocumentWoundDataFragment_.this.onHealingFactorPavkCheckBoxSelect();
                }

            }
            );
        }
        if (mHealingFactorCompleteImmobilityCheckBox!= null) {
            mHealingFactorCompleteImmobilityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    WoundDocumentWoundDataFragment_.this.onHealingFactorCompleteImmobilityCheckBoxSelect();
                }

            }
            );
        }
        if (mHealingFactorReducedMobilityCheckBox!= null) {
            mHealingFactorReducedMobilityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    WoundDocumentWoundDataFragment_.this.onHealingFactorReducedImmobilityCheckBoxSelect();
                }

            }
            );
        }
        if (mHealingFactorDiabetesMellitusCheckBox!= null) {
            mHealingFactorDiabetesMellitusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    WoundDocumentWoundDataFragment_.this.onHealingFactorDiabetesMellitusCheckBoxSelect();
                }

            }
            );
        }
        if (mHealingFactorAdipositasCheckBox!= null) {
            mHealingFactorAdipositasCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    WoundDocumentWoundDataFragment_.this.onHealingFactorAdipositasCheckBoxSelect();
                }

            }
            );
        }
        if (mHealingFactorMiscCheckBox!= null) {
            mHealingFactorMiscCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    WoundDocumentWoundDataFragment_.this.onHealingFactorMiscCheckBoxSelect();
                }

            }
            );
        }
        // The three spinners share one pattern: a selection calls the handler with (true,
        // position) and a cleared selection calls it with (false, -1). For example, picking the
        // third entry calls onWoundLocationSelect(true, 2), because positions count from zero.
        if (mWoundLocationSpinner!= null) {
            mWoundLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // -1 serves as the no-position value, paired with false so the handler can
                    // tell it apart from a real index.
                    WoundDocumentWoundDataFragment_.this.onWoundLocationSelect(false, ((int) -1));
                }

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    WoundDocumentWoundDataFragment_.this.onWoundLocationSelect(true, position);
                }

            }
            );
        }
        // Same selection contract as the location spinner, routed to onWoundTypeSelect.
        if (mWoundTypeSpinner!= null) {
            mWoundTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    WoundDocumentWoundDataFragment_.this.onWoundTypeSelect(false, ((int) -1));
                }

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    WoundDocumentWoundDataFragment_.this.onWoundTypeSelect(true, position);
                }

            }
            );
        }
        // Same selection contract, routed to onDekubitusClassificationSelect.
        if (mDekubitusClassificationSpinner!= null) {
            mDekubitusClassificationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    WoundDocumentWoundDataFragment_.this.onDekubitusClassificationSelect(false, ((int) -1));
                }

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    WoundDocumentWoundDataFragment_.this.onDekubitusClassificationSelect(true, position);
                }

            }
            );
        }
        {
            // Looks the view up again by the same id as mWoundLocationMiscEditText, so it is the
            // same widget, typed as TextView because a TextWatcher only needs that.
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.m_wound_location_misc_edit_text));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    // Left empty: only the completed edit matters, so the work happens in
                    // afterTextChanged.
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Called once per edit, including programmatic setText, so the handler
                        // runs for every change rather than once when editing ends.
                        WoundDocumentWoundDataFragment_.this.onWoundLocationTextChange();
                    }

                }
                );
            }
        }
        {
            // Same text-watch pattern for the wound-type free-text field.
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.m_wound_type_misc_edit_text));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        WoundDocumentWoundDataFragment_.this.onWoundTypeMiscTextChange();
                    }

                }
                );
            }
        }
        {
            // Same text-watch pattern for the healing-factor free-text field.
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.m_healing_factor_misc_edit_text));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        WoundDocumentWoundDataFragment_.this.onHealingFactorMiscTextChange();
                    }

                }
                );
            }
        }
        // Called last, after every field is assigned and every listener is attached, so the
        // parent's hook sees the complete wiring.
        internalAfterBaseFragmentViews();
    }

    /**
     * Concrete builder that lets callers set an argument Bundle through FragmentBuilder and get
     * this wired subclass instead of the plain parent.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_ , WoundDocumentWoundDataFragment>
    {


        @Override
        public WoundDocumentWoundDataFragment build() {
            WoundDocumentWoundDataFragment_ fragment_ = new WoundDocumentWoundDataFragment_();
            // args is the Bundle collected by the FragmentBuilder base. It is set before the
            // fragment is returned, so the fragment can read it through getArguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
