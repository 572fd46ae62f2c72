/*
 * Page one of a wound document: it binds the wound location, wound type, decubitus class, healing
 * factors, healed flag and doctor to a WoundDocumentModel taken from the activity's fragment
 * tagged "data". onAfterViewsWithSession creates the doctor DAO, fetches the model, wires the
 * doctor row to open the doctor picker, copies the model into the widgets and locks them if the
 * document is finished. From then on every widget event writes straight into the shared model.
 * When a doctor id comes back through onDoctorSelection, updateDoctor loads that doctor's row,
 * copies its fax and email, shows the name and flags the change on the data fragment.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorSelectionActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_wound_page_1)
public class WoundDocumentWoundDataFragment
        extends AbstractBaseFragment<Session> {
    // Spinner
    @ViewById
    Spinner mWoundLocationSpinner;
    @ViewById
    Spinner mWoundTypeSpinner;
    @ViewById
    Spinner mDekubitusClassificationSpinner;

    // Linear layout for clicks on doctor selection
    @ViewById
    LinearLayout mDoctorLayout;

    // Checkboxes
    @ViewById
    CheckBox mHealingFactorCviCheckBox;
    @ViewById
    CheckBox mHealingFactorPavkCheckBox;
    @ViewById
    CheckBox mHealingFactorCompleteImmobilityCheckBox;
    @ViewById
    CheckBox mHealingFactorReducedMobilityCheckBox;
    @ViewById
    CheckBox mHealingFactorDiabetesMellitusCheckBox;
    @ViewById
    CheckBox mHealingFactorAdipositasCheckBox;
    @ViewById
    CheckBox mHealingFactorMiscCheckBox;

    // EditTexts
    @ViewById
    EditText mWoundLocationMiscEditText;

    @ViewById
    EditText mWoundTypeMiscEditText;

    @ViewById
    EditText mHealingFactorMiscEditText;

    // Cardview
    @ViewById
    CardView mDekubitusClassification;

    @ViewById
    TextView mDoctorName;

    @ViewById
    CheckBox mWoundHealedCheckbox;

    @Bean
    Session mSession;

    /**
     * Null until onAfterViewsWithSession runs, which is why every handler checks it before
     * writing. Events that arrive earlier change only visibility.
     */
    WoundDocumentModel mDocument;

    WoundDocumentEditActivity.RetainedFragment mDataFragment;

    /**
     * Created in onAfterViewsWithSession; onDoctorSelection, updateDoctor and fillFields all need
     * it to be set first.
     */
    Dao<DoctorModel, Long> mDoctorDao;

    /**
     * The text the doctor-name view shows before any doctor is filled in; it is restored when the
     * doctor is cleared.
     */
    CharSequence mDoctorNameInitial;

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        return true;
    }

    /**
     * The position indexes both the wound_locations_ids array and WoundLocation.values(), so both
     * must list entries in the spinner's order. For example, position 3 checks ids[3] for the misc
     * entry and stores WoundLocation.values()[3].
     */
    @ItemSelect(R.id.m_wound_location_spinner)
    public void onWoundLocationSelect(boolean selected, int position) {
        // Show the wound location misc edit text if "sonstige" is selected
        if ("wound_location_misc".equals(getResources().getStringArray(R.array.wound_locations_ids)[position])) {
            mWoundLocationMiscEditText.setVisibility(View.VISIBLE);
        } else {
            mWoundLocationMiscEditText.setVisibility(View.GONE);
        }

        if (mDocument != null) {
            mDocument.woundLocation = WoundDocumentModel.WoundLocation.values()[position];
        }
    }

    @AfterTextChange(R.id.m_wound_location_misc_edittext)
    public void onWoundLocationTextChange() {
        if (mDocument != null) {
            mDocument.woundLocationMiscText = mWoundLocationMiscEditText.getText().toString();
        }
    }

    /**
     * The two id checks are independent: "dekubitus" shows the classification card and
     * "wound_type_misc" shows the free-text field, and any other id hides both. The enum is picked
     * by ordinal, as for the location.
     */
    @ItemSelect(R.id.m_wound_type_spinner)
    public void onWoundTypeSelect(boolean selected, int position) {
        String[] ids = getResources().getStringArray(R.array.wound_types_ids);

        // Show the decubitus classification layout if selected
        if ("dekubitus".equals(ids[position])) {
            mDekubitusClassification.setVisibility(View.VISIBLE);
        } else {
            mDekubitusClassification.setVisibility(View.GONE);
        }

        // Show the wound type misc edit text if "sonstige" is selected
        if ("wound_type_misc".equals(ids[position])) {
            mWoundTypeMiscEditText.setVisibility(View.VISIBLE);
        } else {
            mWoundTypeMiscEditText.setVisibility(View.GONE);
        }

        if (mDocument != null) {
            mDocument.woundType = WoundDocumentModel.WoundType.values()[position];
        }
    }

    @AfterTextChange(R.id.m_wound_type_misc_edittext)
    public void onWoundTypeMiscTextChange() {
        if (mDocument != null) {
            mDocument.woundTypeMiscText = mWoundTypeMiscEditText.getText().toString();
        }
    }

    /**
     * The spinner position is used directly as the DekubitusClassification ordinal, so the spinner
     * entries must follow the enum order.
     */
    @ItemSelect(R.id.m_dekubitus_classification_spinner)
    public void onDekubitusClassificationSelect(boolean selected, int position) {
        if (mDocument != null) {
            mDocument.dekubitusClassification = WoundDocumentModel.DekubitusClassification.values()[position];
        }
    }

    @CheckedChange(R.id.m_wound_healed_checkbox)
    public void onWoundHealedCheckBoxSelect() {
        // Nothing is recorded unless a wound is attached to the document. Only a change to checked
        // notifies the activity; unchecking just stores false.
        if (mDocument != null && mDocument.wound != null) {
            mDocument.wound.woundHealed = mWoundHealedCheckbox.isChecked();

            // The wound is healed if the checkbox is checked
            if (mDocument.wound.woundHealed) {
                // The instanceof check keeps this fragment from failing with a ClassCastException
                // when it is hosted by another activity.
                if (getActivity() instanceof WoundDocumentEditActivity) {
                    ((WoundDocumentEditActivity) getActivity()).woundIsHealed();
                }
            }
        }
    }

    @CheckedChange(R.id.m_healing_factor_cvi_checkbox)
    public void onHealingFactorCviCheckBoxSelect() {
        if (mDocument != null) {
            mDocument.woundHealingFactorCVI = mHealingFactorCviCheckBox.isChecked();
        }
    }

    @CheckedChange(R.id.m_healing_factor_pavk_checkbox)
    public void onHealingFactorPavkCheckBoxSelect() {
        if (mDocument != null) {
            mDocument.woundHealingFactorPAVK = mHealingFactorPavkCheckBox.isChecked();
        }
    }

    @CheckedChange(R.id.m_healing_factor_complete_immobility_checkbox)
    public void onHealingFactorCompleteImmobilityCheckBoxSelect() {
        if (mDocument != null) {
            mDocument.woundHealingFactorCompleteImmobility = mHealingFactorCompleteImmobilityCheckBox.isChecked();
        }
    }

    @CheckedChange(R.id.m_healing_factor_reduced_mobility_checkbox)
    public void onHealingFactorReducedImmobilityCheckBoxSelect() {
        if (mDocument != null) {
            mDocument.woundHealingFactorReducedMobility = mHealingFactorReducedMobilityCheckBox.isChecked();
        }
    }

    @CheckedChange(R.id.m_healing_factor_diabetes_mellitus_checkbox)
    public void onHealingFactorDiabetesMellitusCheckBoxSelect() {
        if (mDocument != null) {
            mDocument.woundHealingFactorDiabetesMellitus = mHealingFactorDiabetesMellitusCheckBox.isChecked();
        }
    }

    @CheckedChange(R.id.m_healing_factor_adipositas_checkbox)
    public void onHealingFactorAdipositasCheckBoxSelect() {
        if (mDocument != null) {
            mDocument.woundHealingFactorAdipositas = mHealingFactorAdipositasCheckBox.isChecked();
        }
    }

    @CheckedChange(R.id.m_healing_factor_misc_checkbox)
    public void onHealingFactorMiscCheckBoxSelect() {
        if (mDocument != null) {
            mDocument.woundHealingFactorMisc = mHealingFactorMiscCheckBox.isChecked();
            // Unlike the spinner handlers, the misc text field's visibility follows the checkbox
            // only once the model is loaded.
            if (mDocument.woundHealingFactorMisc) {
                mHealingFactorMiscEditText.setVisibility(View.VISIBLE);
            } else {
                mHealingFactorMiscEditText.setVisibility(View.GONE);
            }
        }
    }

    @AfterTextChange(R.id.m_healing_factor_misc_edittext)
    public void onHealingFactorMiscTextChange() {
        if (mDocument != null) {
            mDocument.woundHealingFactorMiscText = mHealingFactorMiscEditText.getText().toString();
        }
    }

    @Override
    protected void onAfterViewsWithSession() {
        // create the dao
        mDoctorDao = mSession.getDao(DoctorModel.class, getActivity());

        super.onAfterViewsWithSession();

        // get the model from the retained fragment
        WoundDocumentEditActivity.RetainedFragment fragment = (WoundDocumentEditActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");
        // This assumes the fragment tagged "data" is already added. Edits here change that shared
        // model object in place and nothing is copied back.
        mDocument = fragment.getDocumentModel();

        mDoctorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoctorSelectionActivity_.intent(getActivity())
                        .startForResult(DoctorSelectionActivity.DOCTOR_SELECTION_REQUEST_CODE);
            }
        });

        // Captured before fillFields can overwrite it with a stored doctor's name, so it still
        // holds the layout's placeholder text.
        mDoctorNameInitial = mDoctorName.getText();
        fillFields();

        // Disable the modification if the document is already completed
        if (mDocument.finished != null && mDocument.finished) {
            disableFields();
        }
    }

    /**
     * Any id of zero or less clears the doctor. A positive id is loaded and applied through
     * updateDoctor.
     */
    public void onDoctorSelection(Long doctorId) {
        if (doctorId > 0) {
            try {
                // ORMLite returns null when no row matches, and updateDoctor then treats it like a
                // cleared selection.
                DoctorModel doctor = mDoctorDao.queryForId(doctorId);

                updateDoctor(doctor);

            } catch (SQLException e) {
                // On a query failure the document keeps its current doctor and nothing in the UI
                // changes.
                e.printStackTrace();
            }
        } else {
            updateDoctor(null);
        }
    }

    private void updateDoctor(DoctorModel doctor) {
        // true if the doctors are different
        if ((mDocument.doctor == null && doctor != null) ||
                (mDocument.doctor != null && doctor == null) ||
                (mDocument.doctor != null && doctor != null && !mDocument.doctor.id.equals(doctor.id))) {

            if (doctor != null && doctor.id != null) {
                try {
                    // refresh reloads every column from the database, so the fax and email copied
                    // below are current. If it fails, the doctor as passed in is still assigned.
                    mDoctorDao.refresh(doctor);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            mDocument.doctor = doctor;

            // copy the fax number from the database entity
            if (doctor != null && doctor.fax != null) {
                mDocument.faxDoctor = doctor.fax;
            } else {
                mDocument.faxDoctor = null;
            }

            // copy the doctor email address from the database entity
            if (doctor != null && doctor.email != null) {
                mDocument.emailDoctor = doctor.email;
            } else {
                mDocument.emailDoctor = null;
            }

            // set the doctors name shown in the UI if doctor is null, the initial value is shown again
            if (doctor != null) {
                mDoctorName.setText(doctor.name);
            } else {
                mDoctorName.setText(mDoctorNameInitial);
            }

            // set the doctorUpdated flag in the retained fragment
            WoundDocumentEditActivity.RetainedFragment fragment = (WoundDocumentEditActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");
            fragment.doctorUpdated = true;
        }
    }

    /**
     * Copies the model into the widgets. setSelection and setChecked fire the same handlers as
     * user input, and those write the same values back into the already-loaded model.
     */
    protected void fillFields() {
        if (mDocument.woundLocation != null) {
            // Resolving the stored constant by its string and using its ordinal as the spinner
            // position reverses the ordinal mapping in the select handlers.
            mWoundLocationSpinner.setSelection(WoundDocumentModel.WoundLocation.valueOf(mDocument.woundLocation.toString()).ordinal());
        }
        if (mDocument.woundLocationMiscText != null) {
            mWoundLocationMiscEditText.setText(mDocument.woundLocationMiscText);
        }
        if (mDocument.woundType != null) {
            mWoundTypeSpinner.setSelection(WoundDocumentModel.WoundType.valueOf(mDocument.woundType.toString()).ordinal());
        }
        if (mDocument.woundTypeMiscText != null) {
            mWoundTypeMiscEditText.setText(mDocument.woundTypeMiscText);
        }
        if (mDocument.dekubitusClassification != null) {
            mDekubitusClassificationSpinner.setSelection(WoundDocumentModel.DekubitusClassification.valueOf(mDocument.dekubitusClassification.toString()).ordinal());
        }
        if (mDocument.doctor != null && mDocument.doctor.id != null) {
            try {
                // The stored doctor is refreshed from the database before its name is shown, so
                // the display reflects the current row.
                mDoctorDao.refresh(mDocument.doctor);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            mDoctorName.setText(mDocument.doctor.name);
        }
        if (mDocument.wound != null) {
            // If this turns the box to checked, onWoundHealedCheckBoxSelect runs and notifies the
            // edit activity. jumpDrawablesToCurrentState skips the check animation.
            mWoundHealedCheckbox.setChecked(mDocument.wound.woundHealed);
            mWoundHealedCheckbox.jumpDrawablesToCurrentState();
        }

        // fill the healing factors
        mHealingFactorCviCheckBox.setChecked(mDocument.woundHealingFactorCVI);
        mHealingFactorCviCheckBox.jumpDrawablesToCurrentState();
        mHealingFactorPavkCheckBox.setChecked(mDocument.woundHealingFactorPAVK);
        mHealingFactorPavkCheckBox.jumpDrawablesToCurrentState();
        mHealingFactorCompleteImmobilityCheckBox.setChecked(mDocument.woundHealingFactorCompleteImmobility);
        mHealingFactorCompleteImmobilityCheckBox.jumpDrawablesToCurrentState();
        mHealingFactorReducedMobilityCheckBox.setChecked(mDocument.woundHealingFactorReducedMobility);
        mHealingFactorReducedMobilityCheckBox.jumpDrawablesToCurrentState();
        mHealingFactorDiabetesMellitusCheckBox.setChecked(mDocument.woundHealingFactorDiabetesMellitus);
        mHealingFactorDiabetesMellitusCheckBox.jumpDrawablesToCurrentState();
        mHealingFactorAdipositasCheckBox.setChecked(mDocument.woundHealingFactorAdipositas);
        mHealingFactorAdipositasCheckBox.jumpDrawablesToCurrentState();
        mHealingFactorMiscCheckBox.setChecked(mDocument.woundHealingFactorMisc);
        mHealingFactorMiscCheckBox.jumpDrawablesToCurrentState();

        // A null text leaves the field's layout text in place instead of clearing it.
        if (mDocument.woundHealingFactorMiscText != null) {
            mHealingFactorMiscEditText.setText(mDocument.woundHealingFactorMiscText);
        }
    }

    public void disableFields() {
        // The location spinner stands in for all bound views: if it is null, the views are not
        // bound and nothing is touched.
        if (mWoundLocationSpinner != null) {
            mWoundLocationSpinner.setEnabled(false);
            mWoundLocationMiscEditText.setEnabled(false);
            mWoundTypeSpinner.setEnabled(false);
            mWoundTypeMiscEditText.setEnabled(false);
            mDekubitusClassificationSpinner.setEnabled(false);
            mDoctorLayout.setClickable(false);
            mWoundHealedCheckbox.setEnabled(false);
            mHealingFactorCviCheckBox.setEnabled(false);
            mHealingFactorPavkCheckBox.setEnabled(false);
            mHealingFactorCompleteImmobilityCheckBox.setEnabled(false);
            mHealingFactorReducedMobilityCheckBox.setEnabled(false);
            mHealingFactorDiabetesMellitusCheckBox.setEnabled(false);
            mHealingFactorAdipositasCheckBox.setEnabled(false);
            mHealingFactorMiscCheckBox.setEnabled(false);
            mHealingFactorMiscEditText.setEnabled(false);
            // The misc text fields also lose focusability, so they cannot take focus or show a
            // keyboard while the document is locked.
            mWoundLocationMiscEditText.setFocusable(false);
            mWoundTypeMiscEditText.setFocusable(false);
            mHealingFactorMiscEditText.setFocusable(false);
        }
    }
}
