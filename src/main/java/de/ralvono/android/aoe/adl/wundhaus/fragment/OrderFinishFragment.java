/*
 * Android fragment for the last page of an order, where the user picks a delivery address and a
 * prescription status, signs, and picks a doctor. After the session is ready it gets the DAOs,
 * takes the shared order document from the activity's retained fragment, attaches edit listeners
 * only while the document is unfinished, fills both spinners and locks the inputs once the
 * document is finished. A delivery address selection writes the document's destination and redraws
 * the address through getDeliveryData. That method reads stored fields for a finished order, or
 * else refreshes the patient's related records from the database. Signing may first detour through
 * the system overlay-permission screen.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorSelectionActivity;
import de.ralvono.android.aoe.adl.wundhaus.activity.DoctorSelectionActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.OrderActivity;
import de.ralvono.android.aoe.adl.wundhaus.model.CustodianModel;
import de.ralvono.android.aoe.adl.wundhaus.model.DoctorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.InstituteModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;
import de.ralvono.android.aoe.fragment.dialog.SignatureDialogFragment;
import de.ralvono.android.aoe.util.Dialog;
import de.ralvono.android.aoe.util.FragmentListenerManager;
import de.ralvono.android.aoe.view.SignatureView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_order_page_2)
public class OrderFinishFragment extends AbstractBaseFragment<Session> {


    /**
     * Request code for the overlay-permission settings screen; onActivityResult matches it to open
     * the signature dialog once permission is granted.
     */
    public static final int REQUEST_CODE_OVERLAY_PERMISSION = 100;
    @Bean
    Session mSession;

    @Bean
    Dialog mDialog;

    @ViewById
    public Button mOrderFinishButton;

    @ViewById
    Spinner mOrderDeliveryAddressSpinner;

    @ViewById
    Spinner mOrderPrescriptionStatusSpinner;

    @ViewById
    TextView mOrderDeliveryReceiverText;

    @ViewById
    TextView mOrderDeliveryStreetText;

    @ViewById
    TextView mOrderDeliveryZipcodeText;

    @ViewById
    TextView mOrderDeliveryCityText;

    @ViewById
    LinearLayout mOrderDeliveryAddressLayout;

    @ViewById
    SignatureView mUserSignatureView;

    @ViewById
    LinearLayout mDoctorLayout;

    @ViewById
    TextView mDoctorName;

    /**
     * Copy of the last signature, scaled to a fixed 400 by 200 area with no padding, and handed to
     * the data fragment; the on-screen points are scaled separately.
     */
    List<SignatureView.Point> mUserSignature;

    /**
     * Spinner position N maps to mAddressTypes.get(N), because fillFields appends each entry
     * together with its label.
     */
    List<OrderDocumentModel.AddressType> mAddressTypes;

    /**
     * Parallel to the prescription spinner labels: PRESENT at position 0, REQUESTED at position 1.
     */
    List<OrderDocumentModel.PrescriptionStatus> mPrescriptionStatus;

    /**
     * Null until onAfterViewsWithSession assigns them; used to refresh model objects from the
     * database before their fields are read.
     */
    Dao<PatientModel, Long> mPatientDao;
    Dao<PatientLocationModel, Long> mPatientLocationDao;
    Dao<CustodianModel, Long> mCustodianDao;
    Dao<InstituteModel, Long> mInsitituteDao;
    Dao<DoctorModel, Long> mDoctorDao;

    /**
     * Retained fragment found under the tag "data"; it owns the order document and receives the
     * scaled signature.
     */
    OrderActivity.RetainedFragment mDataFragment;
    /**
     * The object the data fragment returns, so destination, prescription status and doctor changes
     * made here land on the shared document.
     */
    OrderDocumentModel mDocument;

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
        // The DAOs are assigned first because the rest of this method, through fillFields and
        // getDeliveryData, refreshes models through them.
        mDoctorDao = mSession.getDao(DoctorModel.class, getActivity());
        mPatientDao = mSession.getDao(PatientModel.class, getActivity());
        mPatientLocationDao = mSession.getDao(PatientLocationModel.class, getActivity());
        mInsitituteDao = mSession.getDao(InstituteModel.class, getActivity());
        mCustodianDao = mSession.getDao(CustodianModel.class, getActivity());
        super.onAfterViewsWithSession();

        // The activity must already hold the retained fragment under the tag "data" when this
        // runs.
        mDataFragment = (OrderActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");
        mDocument = mDataFragment.getOrderDocument();

        // The view only displays the signature; drawing happens in the dialog opened by
        // openSignature.
        mUserSignatureView.setEditable(false);

        // A null finished flag counts as unfinished, so signing and doctor selection stay
        // available for new documents.
        if (mDocument.finished == null || !mDocument.finished) {
            mUserSignatureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSignature();
                }
            });

            mDoctorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request starts from the host activity; onDoctorSelection is the method
                    // here that applies a chosen doctor id.
                    DoctorSelectionActivity_
                            .intent(getActivity())
                            .startForResult(DoctorSelectionActivity.DOCTOR_SELECTION_REQUEST_CODE);
                }
            });
        }

        // fillFields must run before disableFields; for a finished document it offers only the
        // stored destination.
        fillFields();

        if (mDocument.finished != null && mDocument.finished) {
            disableFields();
        }
    }

    public void openSignature() {
        // Overlay permission is granted at runtime from API 23 on. Without it the user is sent to
        // the system settings screen for this package. The dialog then opens from
        // onActivityResult.
        if(Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(getActivity())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
            } else {
                openSignatureDialog();
            }
        } else {
            openSignatureDialog();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user comes back without granting the permission, nothing opens and the signature
        // view must be tapped again.
        super.onActivityResult(requestCode, resultCode, data);
        if(Build.VERSION.SDK_INT >= 23) {
            if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION && Settings.canDrawOverlays(getActivity())) {
                openSignatureDialog();
            }
        }
    }

    public void openSignatureDialog() {
        // The callback list is used twice. A copy is scaled to 400 by 200 for storage, and the
        // original is scaled to the view size with 10 pixels of padding for display.
        mDialog.signature(getFragmentManager(), new SignatureDialogFragment.OnSignatureListener() {
            @Override
            public void onResult(List<SignatureView.Point> list, SignatureView.Rectangle rectangle) {
                // scalePointList's return value is not used, so it works on the list it is given;
                // the copy must be taken before the original is rescaled for the view.
                mUserSignature = SignatureView.copyPointList(list);
                SignatureView.scalePointList(400, 200, 0, mUserSignature);
                mDataFragment.setSignature(mUserSignature);
                scaleSignature(mUserSignatureView, 10, list);
                mUserSignatureView.setPointList(list);
            }
        });

    }

    /**
     * Scales to the view's current size, so the result depends on the view already being laid out.
     */
    private void scaleSignature(SignatureView view, int padding, List<SignatureView.Point> list) {

        int width = view.getWidth();
        int height = view.getHeight();

        SignatureView.scalePointList(width, height, padding, list);
    }

    @ItemSelect(R.id.orderFinishDeliveryToSpinner)
    public void onOrderFinishDeliveryToSelect(boolean selected, int position) {
        // Spinners can report a selection before onAfterViewsWithSession sets mDocument; those
        // early events are ignored.
        if (mDocument != null) {
            mDocument.destination = mAddressTypes.get(position);
            // destination is now non-null, so getDeliveryData uses it directly instead of reading
            // the spinner position.
            showDeliveryData();
        }
    }

    @ItemSelect(R.id.orderPrescriptionStatusSpinner)
    public void onOrderPresiptionStatusSelect(boolean selected, int position) {
        if (mDocument != null) {
            // Position 0 sets PRESENT and position 1 sets REQUESTED, following the order in which
            // fillFields built mPrescriptionStatus.
            mDocument.prescriptionStatus = mPrescriptionStatus.get(position);
        }
    }

    @Click
    public void mOrderFinishButtonClicked() {
        // Finishing is left to the host activity; if it does not implement
        // OnFinishedClickListener, the lookup yields null and the click does nothing.
        OnFinishedClickListener listener = mFragmentListenerMananger.getActivityFragmentListener(OnFinishedClickListener.class);
        if (listener != null) {
            listener.onFinishedClick();
        }
    }

    private void fillFields() {
        // Labels and mAddressTypes are always appended in step, so a spinner position is also an index
        // into mAddressTypes. Any new entry must be added to both lists at the same point.
        mAddressTypes = new ArrayList<>();
        List<String> spinnerSelections = new ArrayList<>();

        OrderDocumentModel.AddressType destination = mDocument.destination;
        // A finished document gets a single entry for its stored destination, so its spinner shows
        // only that choice.
        if (mDocument.finished != null && mDocument.finished) {
            switch (destination){
                case PHYSICAL:
                    spinnerSelections.add(getResources().getString(R.string.adl_address_label));
                    mAddressTypes.add(OrderDocumentModel.AddressType.PHYSICAL);
                    break;
                case DELIVERY:
                    spinnerSelections.add(getResources().getString(R.string.adl_address_alternate_label));
                    mAddressTypes.add(OrderDocumentModel.AddressType.DELIVERY);
                    break;
                case INSTITUTE:
                    spinnerSelections.add(getResources().getString(R.string.adl_address_institute_label));
                    mAddressTypes.add(OrderDocumentModel.AddressType.INSTITUTE);
                    break;
                case CARETAKER:
                    spinnerSelections.add(getResources().getString(R.string.adl_address_caretaker_label));
                    mAddressTypes.add(OrderDocumentModel.AddressType.CARETAKER);
                    break;
                case CUSTODIAN:
                    spinnerSelections.add(getResources().getString(R.string.adl_custodian_label));
                    mAddressTypes.add(OrderDocumentModel.AddressType.CUSTODIAN);
                    break;
            }
        } else {
            // Unfinished order: INSTITUTE, then PHYSICAL, then DELIVERY, then CUSTODIAN, each only
            // when available, and CARETAKER always last. For example, an institute with only a
            // city, one physical location and no custodian gives [INSTITUTE, PHYSICAL, CARETAKER].
            PatientModel patient = mDataFragment.getOrderDocument().patient;
            InstituteModel institute = patient.institute;
            UserModel user = getSession().getUser();

            if (institute != null) {
                // The institute is offered when at least one of street, zipcode or city is
                // non-empty.
                boolean emptyAddress = checkIfEmptyAddress(institute.street, institute.zipcode, institute.city);

                if (!emptyAddress) {
                    spinnerSelections.add(getResources().getString(R.string.adl_address_institute_label));
                    mAddressTypes.add(OrderDocumentModel.AddressType.INSTITUTE);
                }
            }

            // The flags collapse several locations of the same type into one spinner entry, and
            // deleted locations are skipped.
            if (patient.locations != null) {
                boolean hasPhysical = false;
                boolean hasDelivery = false;
                for (PatientLocationModel location : patient.locations) {
                    if (!location.deleted) {
                        if (location.type == PatientLocationModel.LocationType.PHYSICAL) {
                            hasPhysical = true;
                        } else if (location.type == PatientLocationModel.LocationType.DELIVERY) {
                            hasDelivery = true;
                        }
                    }
                }

                if (hasPhysical) {
                    spinnerSelections.add(getResources().getString(R.string.adl_address_label));
                    mAddressTypes.add(OrderDocumentModel.AddressType.PHYSICAL);
                }

                if (hasDelivery) {
                    spinnerSelections.add(getResources().getString(R.string.adl_address_alternate_label));
                    mAddressTypes.add(OrderDocumentModel.AddressType.DELIVERY);
                }
            }

            // A deleted custodian is not offered, matching the deleted check in getDeliveryData.
            if (patient.custodian != null && !patient.custodian.deleted) {
                spinnerSelections.add(getResources().getString(R.string.adl_custodian_label));
                mAddressTypes.add(OrderDocumentModel.AddressType.CUSTODIAN);
            }

            spinnerSelections.add(getResources().getString(R.string.adl_address_caretaker_label));
            mAddressTypes.add(OrderDocumentModel.AddressType.CARETAKER);
        }

        ArrayAdapter<String> deliveryAddressAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerSelections);
        deliveryAddressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOrderDeliveryAddressSpinner.setAdapter(deliveryAddressAdapter);
        // indexOf gives -1 when the destination is null or no longer in the list.
        mOrderDeliveryAddressSpinner.setSelection(mAddressTypes.indexOf(destination));

        // Runs with the document's destination, which may still be null, so the address shown can
        // come from the spinner position.
        showDeliveryData();

        mPrescriptionStatus = new ArrayList<>();
        List<String> prescriptionStatusSpinnerSelections = new ArrayList<>();

        mPrescriptionStatus.add(OrderDocumentModel.PrescriptionStatus.PRESENT);
        prescriptionStatusSpinnerSelections.add(getResources().getString(R.string.adl_prescription_status_present_label));

        mPrescriptionStatus.add(OrderDocumentModel.PrescriptionStatus.REQUESTED);
        prescriptionStatusSpinnerSelections.add(getResources().getString(R.string.adl_prescription_status_requested_label));

        ArrayAdapter<String> prescriptionStatusAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, prescriptionStatusSpinnerSelections);
        prescriptionStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOrderPrescriptionStatusSpinner.setAdapter(prescriptionStatusAdapter);
        // The selection follows the document's stored status through indexOf on the parallel list.
        mOrderPrescriptionStatusSpinner.setSelection(mPrescriptionStatus.indexOf(mDocument.prescriptionStatus));

        // The doctor is refreshed only when it has a database id; on a refresh error the stack
        // trace is printed and the name shown is whatever the object already holds.
        if (mDocument.doctor != null && mDocument.doctor.id != null) {
            try {
                mDoctorDao.refresh(mDocument.doctor);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            updateDoctorTextView();
        }
    }

    /**
     * Always makes the address block visible and overwrites the receiver, street and city text
     * from getDeliveryData.
     */
    public void showDeliveryData() {
        DeliveryData data = getDeliveryData(mDocument.destination);
        mOrderDeliveryAddressLayout.setVisibility(View.VISIBLE);
        mOrderDeliveryReceiverText.setText(data.receiverName);
        mOrderDeliveryStreetText.setText(data.street);
        if (data.zipcode != null) {
            // A trailing space separates the zipcode from the city text next to it.
            mOrderDeliveryZipcodeText.setText(data.zipcode + " ");
        }
        mOrderDeliveryCityText.setText(data.city);
    }

    /**
     * Builds the address for one destination type. For a finished order it copies the address
     * stored on the document. Otherwise it refreshes the patient, custodian, institute and each
     * non-deleted location from the database on every call. Refresh failures are printed and the
     * data already held is used.
     */
    private DeliveryData getDeliveryData(OrderDocumentModel.AddressType addressType) {
        DeliveryData data = new DeliveryData();
        if (mDocument.finished != null && mDocument.finished) {
            data.city = mDocument.city;
            data.receiverName = mDocument.receiverName;
            data.street = mDocument.street;
            data.zipcode = mDocument.zipcode;
        } else {
            PatientModel patientModel = mDocument.patient;

            try {
                mPatientDao.refresh(patientModel);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            CustodianModel custodianModel = mDocument.patient.custodian;
            try {
                mCustodianDao.refresh(custodianModel);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            InstituteModel instituteModel = mDocument.patient.institute;
            try {
                mInsitituteDao.refresh(instituteModel);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            PatientLocationModel physicalAddress = null;
            PatientLocationModel deliveryAddress = null;
            UserModel userModel = getSession().getUser();

            // A null location collection is read as empty; when several non-deleted locations
            // share a type, the later one in iteration order wins.
            for (PatientLocationModel location : patientModel.locations != null ? patientModel.locations : new ArrayList<PatientLocationModel>()) {
                if (!location.deleted) {
                    try {
                        mPatientLocationDao.refresh(location);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (location.type == PatientLocationModel.LocationType.PHYSICAL) {
                        physicalAddress = location;
                    } else if (location.type == PatientLocationModel.LocationType.DELIVERY) {
                        deliveryAddress = location;
                    }
                }
            }

            // Without an explicit type, fall back to the spinner selection (or the first entry)
            int location;
            if (addressType == null) {
                location = mOrderDeliveryAddressSpinner.getSelectedItemPosition();
                if (location == AdapterView.INVALID_POSITION) {
                    location = 0;
                }
            } else {
                location = 0;
            }
            // A non-null type is used as given and the spinner position is ignored. For a null
            // type, if nothing is selected, position 0 is used. For example, with no institute
            // address and no locations, mAddressTypes is [CUSTODIAN, CARETAKER] and position 0 yields
            // CUSTODIAN.
            addressType = addressType == null ? mAddressTypes.get(location) : addressType;

            // Each case keeps the empty-string defaults when its source is missing, and replaces
            // null source fields with empty strings.
            switch (addressType) {
                case PHYSICAL:
                    if (physicalAddress != null) {
                        data.city = physicalAddress.city != null ? physicalAddress.city : "";
                        // PHYSICAL addresses go to the patient by first and last name, while
                        // DELIVERY uses the location's own name field.
                        data.receiverName = patientModel.firstname + " " + patientModel.lastname;
                        data.street = physicalAddress.street != null ? physicalAddress.street : "";
                        data.zipcode = physicalAddress.zipcode != null ? physicalAddress.zipcode : "";
                    }
                    break;
                case DELIVERY:
                    if (deliveryAddress != null) {
                        data.city = deliveryAddress.city != null ? deliveryAddress.city : "";
                        data.receiverName = deliveryAddress.name != null ? deliveryAddress.name : "";
                        data.street = deliveryAddress.street != null ? deliveryAddress.street : "";
                        data.zipcode = deliveryAddress.zipcode != null ? deliveryAddress.zipcode : "";
                    }
                    break;
                case INSTITUTE:
                    if (instituteModel != null) {
                        data.city = instituteModel.city != null ? instituteModel.city : "";
                        data.receiverName = instituteModel.name != null ? instituteModel.name : "";
                        data.street = instituteModel.street != null ? instituteModel.street : "";
                        data.zipcode = instituteModel.zipcode != null ? instituteModel.zipcode : "";
                    }
                    break;
                case CARETAKER:
                    if (userModel != null) {
                        data.city = userModel.city != null ? userModel.city : "";
                        data.receiverName = userModel.name != null ? userModel.name : "";
                        data.street = userModel.street != null ? userModel.street : "";
                        data.zipcode = userModel.zipcode != null ? userModel.zipcode : "";
                    }
                    break;
                case CUSTODIAN:
                    // A deleted custodian yields the empty default address.
                    if (custodianModel != null && !custodianModel.deleted) {
                        data.city = custodianModel.city != null ? custodianModel.city : "";
                        data.receiverName = custodianModel.name != null ? custodianModel.name : "";
                        data.street = custodianModel.street != null ? custodianModel.street : "";
                        data.zipcode = custodianModel.zipcode != null ? custodianModel.zipcode : "";
                    }
                    break;
            }

        }
        return data;
    }

    /**
     * Each view is null-checked before it is disabled; the doctor layout needs no step here
     * because finished documents never get its click listener.
     */
    public void disableFields() {
        if (mOrderDeliveryAddressSpinner != null) {
            mOrderDeliveryAddressSpinner.setEnabled(false);
        }
        if (mOrderPrescriptionStatusSpinner != null) {
            mOrderPrescriptionStatusSpinner.setEnabled(false);
        }
        if (mOrderFinishButton != null) {
            mOrderFinishButton.setEnabled(false);
        }
        if (mUserSignatureView != null) {
            mUserSignatureView.setEnabled(false);
        }
    }

    @Override
    protected void setupActivityFragmentListener() {
        super.setupActivityFragmentListener();
        // Registers the listener type so that mOrderFinishButtonClicked can look up the activity's
        // implementation.
        mFragmentListenerMananger.addActivityFragmentListener(OnFinishedClickListener.class);
    }

    /**
     * Returns true only when all three parts are null or empty; for example, ("", null, "x")
     * returns false.
     */
    private boolean checkIfEmptyAddress(String street, String zipcode, String city) {
        boolean emptyStreet = street == null || street.isEmpty();
        boolean emptyZipcode = zipcode == null || zipcode.isEmpty();
        boolean emptyCity = city == null || city.isEmpty();
        return emptyStreet && emptyZipcode && emptyCity;
    }

    /**
     * Implemented by the host activity to carry out the finish action when the button is tapped.
     */
    public interface OnFinishedClickListener extends FragmentListenerManager.FragmentListener {
        public void onFinishedClick();
    }

    /**
     * Looks up the doctor by id among those owned by the current user. When nothing matches or the
     * query fails, the document keeps its previous doctor, and the name is redrawn either way.
     */
    public void onDoctorSelection(long doctorId) {
        try {
            DoctorModel doctor = mDoctorDao.queryBuilder()
                    .where()
                        .eq("owner_id", mSession.getUser().id)
                    .and()
                        .eq("_id", doctorId)
                    .queryForFirst();

            if (doctor != null) {
                mDocument.doctor = doctor;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        updateDoctorTextView();
    }

    /**
     * Shows an empty name when the document has no doctor.
     */
    private void updateDoctorTextView() {
        if (mDocument.doctor != null) {
            mDoctorName.setText(mDocument.doctor.name);
        } else {
            mDoctorName.setText("");
        }
    }

    /**
     * Address fields start as empty strings, so a missing source shows blank text rather than
     * nothing being set.
     */
    private static class DeliveryData {
        String receiverName = "";
        String street = "";
        String zipcode = "";
        String city = "";


    }


    public void onAoeSignatureChanged() {

    }

    public void onAoeSignaturClearButtonPressed() {

    }
}
