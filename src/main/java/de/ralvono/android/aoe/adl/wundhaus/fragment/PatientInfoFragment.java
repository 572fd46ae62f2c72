/*
 * Shows one patient's details (name, birthday, first physical address, phone, co-payment exemption
 * and a web link), loaded from the local ORMLite database by the id in the fragment arguments.
 * onAfterViewsWithSession gets both DAOs from the session and then runs updatePatientInfo, which
 * does all the querying and fills the views. onResume repeats that load once the DAOs exist and
 * the session needs no re-authentication. The loaded patient is kept in mPatient, which the link
 * button's click handler reads at click time.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.config.Config;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_patient_info)
public class PatientInfoFragment extends AbstractBaseFragment<Session> {

    @Bean
    Session mSession;

    @ViewById
    TextView mPatientInfoNameTextView;

    @ViewById
    TextView mPatientInfoBirthdayTextView;

    @ViewById
    TextView mPatientInfoAddressTextView;

    @ViewById
    TextView mPatientInfoPhoneTextView;

    @ViewById
    TextView mPatientInfoFreedFromAdditionalPaymentTextView;

    @ViewById
    Button mPatientLinkButton;

    @Bean
    Config mConfig;

    Dao<PatientModel, Long> mPatientDao;

    Dao<PatientLocationModel, Long> mPatientLocationDao;

    /**
     * Patient from the most recent load. It stays null until a query returns a row, and it keeps
     * its previous value if a later query throws.
     */
    private PatientModel mPatient;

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
        // Both DAOs are assigned before updatePatientInfo runs, because it dereferences each of
        // them.
        mPatientDao = mSession.getDao(PatientModel.class, getActivity());
        mPatientLocationDao = mSession.getDao(PatientLocationModel.class, getActivity());
        super.onAfterViewsWithSession();

        updatePatientInfo();
    }

    private void updatePatientInfo() {
        // A missing "patientModelId" argument falls back to -1. Whenever no non-deleted row
        // matches, queryForFirst returns null and the else branch hides the link button.
        try {
            // The patient has already been stored in the database. Retrieve this patient.
            mPatient = mPatientDao.queryBuilder().where().eq("_id", getArguments().getLong("patientModelId", -1)).and().eq("deleted", false).queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (mPatient != null) {

            mPatientInfoNameTextView.setText(mPatient.firstname + " " + mPatient.lastname);

            // The birthday is treated as milliseconds since the epoch and shown as
            // day.month.four-digit year. When the birthday, address or phone is missing, the
            // matching view keeps whatever text it already had.
            if (mPatient.birthday != null) {
                Date date = new Date(mPatient.birthday);
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                mPatientInfoBirthdayTextView.setText(sdf.format(date));
            }

            // Patient addresses
            if (mPatient.locations != null) {
                try {
                    // The address is the first non-deleted PHYSICAL location that belongs both to
                    // this patient and to the logged-in user. It comes from its own query; the
                    // null check on mPatient.locations only gates the lookup. It is shown as
                    // "street, zipcode city".
                    PatientLocationModel location = mPatientLocationDao.queryBuilder().where().eq("deleted", false).and().eq("type", PatientLocationModel.LocationType.PHYSICAL).and().eq("owner_id", getSession().getUser().id).and().eq("patient_id", mPatient.id).queryForFirst();
                    if (location != null) {
                        mPatientInfoAddressTextView.setText(location.street + ", " + location.zipcode + " " + location.city);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Patient phone
            if (mPatient.phone != null) {
                mPatientInfoPhoneTextView.setText(mPatient.phone);
            }

            // Freed from additional payment
            if (mPatient.freedFromAdditionalPayment) {
                mPatientInfoFreedFromAdditionalPaymentTextView.setText(R.string.adl_patient_freed_from_additional_payment_yes);
            } else {
                mPatientInfoFreedFromAdditionalPaymentTextView.setText(R.string.adl_patient_freed_from_additional_payment_no);
            }

            if (mPatient.remoteId != null) {
                mPatientLinkButton.setVisibility(View.VISIBLE);
                mPatientLinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = null;
                        try {
                            // The URL is the configured browser context URL, then "app/patient/",
                            // then the remote id. If the context URL cannot be built, url stays
                            // null and no activity is started.
                            url = mConfig.getBrowserContextUrl().toString() + "app/patient/" + mPatient.remoteId;


                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        if (url != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });
            } else {
                mPatientLinkButton.setVisibility(View.GONE);
                // Clearing the listener as well as hiding the button removes the handler left by
                // an earlier load that showed the link.
                mPatientLinkButton.setOnClickListener(null);
            }
        } else {
            // Patient not found: hide the link button
            mPatientLinkButton.setVisibility(View.GONE);
            mPatientLinkButton.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run before onAfterViewsWithSession has set the DAOs. The null checks skip
        // the reload in that case, and needReAuth skips it while the session must be renewed.
        if (!mSession.needReAuth() && mPatientDao != null && mPatientLocationDao != null) {
            updatePatientInfo();
        }
    }

}
