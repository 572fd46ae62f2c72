/*
 * Watches USB card readers, reads a health card when one is inserted, and matches it against the
 * signed-in user's stored patients. onAttach sorts the readers into those with USB permission and
 * those still waiting for it, registers a broadcast receiver, and asks for permission for one
 * device at a time. onResume opens the readers with one shared card listener, and onPause closes
 * them. An inserted card is read in two asynchronous stages and then looked up, first by insurant
 * id and then by name, birthday and address. A matching patient is checked field by field and may
 * be updated after a dialog. Without a match, a dialog offers to create a new patient from the
 * card.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brametro.android.id100.library.card.Card;
import com.brametro.android.id100.library.card.CardHelper;
import com.brametro.android.id100.library.card.CardInfo;
import com.brametro.android.id100.library.card.germanhealth.GermanHealthCard;
import com.brametro.android.id100.library.card.germanhealth.PersonalData;
import com.brametro.android.id100.library.ccid.CcidReader;
import com.brametro.android.id100.library.ccid.OnCardEventListener;
import com.brametro.android.id100.library.ccid.UsbReader;
import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.PatientEditActivity_;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientLocationModel;
import de.ralvono.android.aoe.adl.wundhaus.model.PatientModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.adl.wundhaus.utils.DateUtil;
import de.ralvono.android.aoe.adl.wundhaus.utils.UsbReceiver;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;
import de.ralvono.android.aoe.model.SequenceModel;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment
public class BrametroCardFragment extends AbstractBaseFragment<Session> implements UsbReceiver.Callback {

    public static final String BRAMETRO_FRAGMENT_TAG = "BRAMETRO";

    /**
     * Fragment argument, false by default; when true, startEditActivity finishes the host activity
     * after it launches the patient screen.
     */
    @FragmentArg
    boolean finishPreviousActivity = false;

    @Bean
    Session mSession;

    /**
     * The three DAOs are set only in onAfterInject, and only when no re-authentication is pending;
     * otherwise they stay null.
     */
    Dao<PatientModel, Long> mPatientDao;
    Dao<PatientLocationModel, Long> mPatientLocationDao;
    Dao<SequenceModel, Long> mSequenceDao;

    /**
     * Set in onAttach; when the system returns no USB service, no receiver is registered and no
     * reader is collected.
     */
    protected UsbManager mUsbManager;
    protected UsbReceiver mUsbReceiver;

    /**
     * Readers that have USB permission. onResume opens them and onPause closes them; a detached
     * device's reader is closed and removed.
     */
    protected final ArrayList<UsbReader> mAttachedReaders = new ArrayList<>();
    /**
     * Supported devices waiting for a permission answer. Only the head of this list ever has a
     * request outstanding, and onPermissionReceived moves on to the next one.
     */
    protected final ArrayList<UsbDevice> mDevicesWithoutPermission = new ArrayList<>();

    @Override
    protected void onAfterInject() {
        super.onAfterInject();

        // needSession always returns true here, so the DAOs depend on whether the session still
        // needs re-authentication.
        if (needSession() && (!getSession().needReAuth())) {
            mPatientDao = mSession.getDao(PatientModel.class, getActivity());
            mPatientLocationDao = mSession.getDao(PatientLocationModel.class, getActivity());
            mSequenceDao = mSession.getDao(SequenceModel.class, getActivity());
        }
    }

    /**
     * First of two asynchronous stages: it reads only the card info, and readCard uses that info
     * to read the full card.
     */
    private void readCardInfo(final CcidReader reader) {
        CardHelper cardHelper = CardHelper.createCardHelper(getContext(), reader, null);
        cardHelper.readCardInfo(new CardHelper.ReadCardInfoAsyncListener() {

            @Override
            public void onCardInfoRead(final CardInfo cardInfo) {
                readCard(reader, cardInfo);
            }

            @Override
            public void onError(int aErrorCode) {
                // Only this error code shows a message; the card library's other codes produce no
                // feedback.
                switch (aErrorCode) {
                    // unsupported card
                    case 3:
                        Toast.makeText(getContext(), R.string.adl_patient_health_card_error_unsupported_card, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    /**
     * Second stage: a new CardHelper built with the card info reads the card, and a health card is
     * then matched against stored patients.
     */
    private void readCard(CcidReader aReader, CardInfo aCardInfo) {
        CardHelper cardHelper = CardHelper.createCardHelper(getContext(), aReader, aCardInfo);
        cardHelper.readCard(new CardHelper.ReadCardAsyncListener() {
            @Override
            public void onCardRead(Card card) {
                // Card types other than GermanHealthCard fall through without any reaction.
                if (card instanceof GermanHealthCard) {
                    final GermanHealthCard germanHealthCard = (GermanHealthCard) card;
                    final PersonalData personalData = germanHealthCard.getPersonalData();

                    // The insurant id is tried first; name, birthday and address are used only
                    // when that finds nothing.
                    PatientModel patientModel = findPatientByProviderNumber(personalData);
                    if (patientModel == null) {
                        patientModel = findPatientByBaseData(personalData);
                    }

                    if (patientModel != null) {
                        handleExistingPatient(patientModel, personalData);
                    } else {
                        // getActivity returns null once the fragment is detached, so the dialog is
                        // skipped.
                        final Context context = getActivity();
                        if (context != null) {
                            final MaterialDialog dialog = new MaterialDialog.Builder(context)
                                    .title(R.string.adl_patient_health_card)
                                    .content(R.string.adl_patient_health_card_create_new_content)
                                    .positiveText(R.string.aoe_btn_yes)
                                    .negativeText(R.string.aoe_btn_no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The whole card object goes to the edit screen as the
                                            // extra CARD_DATA; nothing is written to the database
                                            // here.
                                            PatientEditActivity_.intent(getContext()).extra("CARD_DATA", germanHealthCard).start();
                                        }
                                    })
                                    .build();
                            dialog.show();
                        }
                    }
                }
            }

            @Override
            public void onError(int aErrorCode) {
                switch (aErrorCode) {
                    // unsupported card
                    case 3:
                        Toast.makeText(getContext(), R.string.adl_patient_health_card_error_unsupported_card, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    @Override
    public void onAttach(Activity aActivity) {
        super.onAttach(aActivity);

        mUsbManager = (UsbManager) aActivity.getSystemService(Context.USB_SERVICE);

        if (mUsbManager != null) {
            // Readers the app may already use are kept for opening in onResume; the others are
            // queued for a permission request.
            for (UsbReader reader : UsbReader.getUsbReaders(mUsbManager)) {
                if (mUsbManager.hasPermission(reader.getDevice())) {
                    mAttachedReaders.add(reader);
                } else {
                    mDevicesWithoutPermission.add(reader.getDevice());
                }
            }

            mUsbReceiver = new UsbReceiver(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // This custom action delivers the answers to the permission requests below to the same
            // receiver.
            filter.addAction("com.brametro.android.USB_PERMISSION");
            aActivity.registerReceiver(mUsbReceiver, filter);

            // Only the first device is asked here; onPermissionReceived asks for each remaining
            // device in turn.
            if (!mDevicesWithoutPermission.isEmpty()) {
                mUsbManager.requestPermission(mDevicesWithoutPermission.get(0), PendingIntent.getBroadcast(getContext(), 0, new Intent("com.brametro.android.USB_PERMISSION"), 0));
            }
        }
    }

    @Override
    public void onDetach() {
        // Nulling the field after unregistering lets onDestroy, which runs the same block, skip a
        // second unregister.
        if (mUsbReceiver != null) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(mUsbReceiver);
            }
            mUsbReceiver = null;
        }

        super.onDetach();
    }

    /**
     * A single listener instance is kept in a field so that removeOnCardEventListener gets the
     * same reference that was added.
     */
    private final OnCardEventListener onCardEventListener = new OnCardEventListener() {

        @Override
        public void onCardEvent(CcidReader aReader, int aEvent) {
            switch (aEvent) {
                // card inserted
                case 1:
                    readCardInfo(aReader);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Readers are opened on every resume and closed on every pause, so cards are read only
        // while the fragment is in the foreground.
        for (UsbReader reader : mAttachedReaders) {
            reader.addOnCardEventListener(onCardEventListener);
            try {
                // A reader that fails to open stays in the list with its listener added.
                reader.open(getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        for (UsbReader reader : mAttachedReaders) {
            reader.removeOnCardEventListener(onCardEventListener);
            reader.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mUsbReceiver != null) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(mUsbReceiver);
            }
            mUsbReceiver = null;
        }
    }

    @Override
    public void onDeviceAttached(UsbDevice aDevice) {
        // Unsupported devices are ignored; supported ones join the permission queue.
        if (UsbReader.isSupportedReader(aDevice)) {
            mDevicesWithoutPermission.add(aDevice);
            // A size of 1 means no other request is outstanding. With more entries, the answer to
            // the pending request chains on to this device.
            if (mDevicesWithoutPermission.size() == 1) {
                mUsbManager.requestPermission(mDevicesWithoutPermission.get(0), PendingIntent.getBroadcast(getContext(), 0, new Intent("com.brametro.android.USB_PERMISSION"), 0));
            }
        }
    }

    @Override
    public void onDeviceDetached(UsbDevice aDevice) {
        // After a removal, index-- makes the loop check the element that moved into the freed
        // slot. With readers [A, B] and A detached, index goes from 0 to -1 and then back to 0, so
        // B is still checked.
        for (int index = 0; index < mAttachedReaders.size(); ++index) {
            if (mAttachedReaders.get(index).getDevice().equals(aDevice)) {
                mAttachedReaders.get(index).removeOnCardEventListener(onCardEventListener);
                mAttachedReaders.get(index).close();
                mAttachedReaders.remove(index--);
            }
        }

        // The device may also have been waiting for permission; it is dropped from that queue too.
        mDevicesWithoutPermission.remove(aDevice);
    }

    @Override
    public void onPermissionReceived(UsbDevice aDevice, boolean aAllowed) {
        // The answered device leaves the queue whether permission was granted or refused.
        mDevicesWithoutPermission.remove(aDevice);
        if (aAllowed) {
            UsbReader reader = new UsbReader(aDevice);
            reader.addOnCardEventListener(onCardEventListener);
            try {
                reader.open(getContext());
                // The reader is kept only if it opened; on failure its listener is removed and the
                // reader is dropped.
                mAttachedReaders.add(reader);
            } catch (IOException e) {
                e.printStackTrace();
                reader.removeOnCardEventListener(onCardEventListener);
            }
        }

        // Moves on to the next waiting device, so only one permission dialog is open at a time.
        if (!mDevicesWithoutPermission.isEmpty()) {
            mUsbManager.requestPermission(mDevicesWithoutPermission.get(0), PendingIntent.getBroadcast(getContext(), 0, new Intent("com.brametro.android.USB_PERMISSION"), 0));
        }
    }

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        // Always true, so onAfterInject ties the DAO setup to the session's re-authentication
        // state.
        return true;
    }

    private PatientModel findPatientByProviderNumber(PersonalData aPersonalData) {
        PatientModel patientModel = null;
        try {
            // The and(3) joins the three equality clauses. Among the user's non-deleted patients,
            // the one with the lowest remote_id wins when several share the insurant id. No row,
            // or an SQLException, yields null.
            patientModel = mPatientDao.queryBuilder().orderBy("remote_id", true).where()
                    .eq("owner_id", mSession.getUser().id)
                    .eq("deleted", false)
                    .eq("providerNumber", aPersonalData.getInsurantId())
                    .and(3).queryForFirst();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return patientModel;
    }

    /**
     * Fallback match: a candidate needs the same first and last name, a birthday on the card's
     * day, and exactly one physical address equal to the card's street, zipcode and city.
     */
    private PatientModel findPatientByBaseData(PersonalData aPersonalData) {
        PatientModel patientModel = null;

        String firstname = aPersonalData.getFirstName();
        String lastname = aPersonalData.getLastName();
        // parseBirthday and parseStreet return null for missing or unparsable values, and the
        // check below then skips the whole query.
        Long birthday = BrametroValueUtil.parseBirthday(aPersonalData.getBirthdate());
        String street = BrametroValueUtil.parseStreet(aPersonalData.getStreetAddress());
        String zipcode = aPersonalData.getStreetAddress().postalCode;
        String city = aPersonalData.getStreetAddress().city;

        // Zipcode is not part of this presence check.
        if ((firstname != null) && (lastname != null) && (birthday != null) && (street != null) && (city != null)) {
            try {
                final List<PatientModel> patientModels = mPatientDao.queryBuilder().orderBy("remote_id", true).where()
                        .eq("owner_id", mSession.getUser().id)
                        .eq("deleted", false)
                        .eq("firstname", firstname)
                        .eq("lastname", lastname)
                        .and(4).query();

                // No patient with this name means no match.
                if (patientModels.size() < 1) {
                    return null;
                }

                // keep only patients born on the same day
                Iterator<PatientModel> patientIterator = patientModels.iterator();
                while (patientIterator.hasNext()) {
                    final PatientModel p = patientIterator.next();
                    // The bounds depend only on the card birthday. A stored birthday passes only
                    // if it lies between them; a null stored birthday never passes.
                    final Long birthdayStart = DateUtil.getDateEarliestTimeOfDayInMillisWithTimeZone(birthday, null);
                    final Long birthdayEnd = DateUtil.getDateLatestTimeOfDayInMillisWithTimeZone(birthday, null);

                    if ((p.birthday == null) || (p.birthday < birthdayStart) || (p.birthday > birthdayEnd)) {
                        patientIterator.remove();
                    }
                }

                // Every name match failed the birthday check.
                if (patientModels.size() < 1) {
                    return null;
                }

                final List<Long> patientIds = new ArrayList<>(patientModels.size());
                for (PatientModel p : patientModels) {
                    patientIds.add(p.id);
                }

                // Physical, non-deleted addresses of the remaining candidates, limited by the in()
                // clause to their ids; and(7) joins all seven clauses.
                List<PatientLocationModel> locationModels = mPatientLocationDao.queryBuilder().where()
                        .eq("owner_id", mSession.getUser().id)
                        .eq("deleted", false)
                        .eq("type", PatientLocationModel.LocationType.PHYSICAL)
                        .eq("street", street)
                        .eq("zipcode", zipcode)
                        .eq("city", city)
                        .in("patient_id", patientIds)
                        .and(7).query();

                // only an unambiguous match counts
                if (locationModels.size() == 1) {
                    // refresh reloads the patient row into the object taken from the location
                    // before it is compared.
                    patientModel = locationModels.get(0).patient;
                    mPatientDao.refresh(patientModel);
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }

        return patientModel;
    }

    // a missing value on the card counts as equal
    private static <T> boolean equalsWithNullCheck(T a, T b) {
        // The first argument is the stored value and the second the card value. Examples: ("Anna",
        // null) gives true, ("Anna", "Ana") gives false, (null, "Anna") gives false.
        return ((b == null) ? true : b.equals(a));
    }

    /**
     * Compares each card field with the stored patient. If all agree, the patient screen opens at
     * once. Otherwise a dialog offers to copy the card data over, and the patient screen opens
     * whichever button is chosen.
     */
    private void handleExistingPatient(PatientModel aPatientModel, PersonalData aPersonalData) {
        final boolean firstNameEqual = equalsWithNullCheck(aPatientModel.firstname, aPersonalData.getFirstName());
        final boolean lastNameEqual = equalsWithNullCheck(aPatientModel.lastname, aPersonalData.getLastName());
        final boolean providerNumberEqual = equalsWithNullCheck(aPatientModel.providerNumber, aPersonalData.getInsurantId());

        final boolean birthdayEqual;
        final Long birthday = BrametroValueUtil.parseBirthday(aPersonalData.getBirthdate());
        // A card without a usable birthday counts as equal. If the card has a birthday but the
        // stored patient has none, they differ. If both exist, they are equal when the stored
        // value falls within the card day's bounds.
        if (birthday != null) {
            if (aPatientModel.birthday != null) {
                final Long birthdayStart = DateUtil.getDateEarliestTimeOfDayInMillisWithTimeZone(birthday, null);
                final Long birthdayEnd = DateUtil.getDateLatestTimeOfDayInMillisWithTimeZone(birthday, null);

                birthdayEqual = ((aPatientModel.birthday >= birthdayStart) && (aPatientModel.birthday <= birthdayEnd));
            } else {
                birthdayEqual = false;
            }
        } else {
            birthdayEqual = true;
        }

        // Street, zipcode and city are compared against the patient's current physical address, if
        // there is one.
        final PatientLocationModel location = aPatientModel.getCurrentPhysicalAddress();
        final boolean streetEqual;
        final boolean zipcodeEqual;
        final boolean cityEqual;
        final PersonalData.Address address = aPersonalData.getStreetAddress();
        final String street = BrametroValueUtil.parseStreet(address);
        final String zipcode = address.postalCode;
        final String city = address.city;

        if (location != null) {
            streetEqual = equalsWithNullCheck(location.street, street);
            zipcodeEqual = equalsWithNullCheck(location.zipcode, address.postalCode);
            cityEqual = equalsWithNullCheck(location.city, address.city);
        } else {
            // Without a stored address, a card field counts as equal only when it is null or
            // empty, because then there is nothing to store.
            streetEqual = ((street == null) || street.isEmpty());
            zipcodeEqual = ((zipcode == null) || zipcode.isEmpty());
            cityEqual = ((city == null) || city.isEmpty());
        }

        final boolean isEqual = firstNameEqual && lastNameEqual && providerNumberEqual && birthdayEqual && streetEqual && zipcodeEqual && cityEqual;
        if (isEqual) {
            startEditActivity(aPatientModel);
        } else {
            final Context context = getActivity();
            if (context != null) {
                final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.adl_patient_health_card)
                        .content(R.string.adl_patient_health_card_update_content)
                        .positiveText(R.string.aoe_btn_yes)
                        .negativeText(R.string.aoe_btn_no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                boolean locationUpdated = false;
                                boolean patientUpdated = false;

                                // Name changes also mark the location as changed, because the
                                // location name is built from first and last name.
                                locationUpdated = !streetEqual || !zipcodeEqual || !cityEqual || !firstNameEqual || !lastNameEqual;

                                patientUpdated = locationUpdated || !firstNameEqual || !lastNameEqual || !birthdayEqual || !providerNumberEqual;

                                // take over the card data into the patient
                                if (!firstNameEqual) {
                                    aPatientModel.firstname = aPersonalData.getFirstName();
                                }
                                if (!lastNameEqual) {
                                    aPatientModel.lastname = aPersonalData.getLastName();
                                }
                                if (!birthdayEqual) {
                                    aPatientModel.birthday = birthday;
                                }
                                if (!providerNumberEqual) {
                                    aPatientModel.providerNumber = aPersonalData.getInsurantId();
                                }

                                PatientLocationModel patientLocationModel = location;
                                if (patientLocationModel == null) {
                                    // A new address is created only when all three card address
                                    // fields are non-empty. For example, a card with street and
                                    // city but an empty zipcode creates none, and nothing is
                                    // written to the location.
                                    if ((!streetEqual) && (!zipcodeEqual) && (!cityEqual)) {
                                        patientLocationModel = new PatientLocationModel();
                                        patientLocationModel.name = String.format("%s %s", aPatientModel.firstname, aPatientModel.lastname);
                                        patientLocationModel.patient = aPatientModel;
                                        patientLocationModel.owner_id = mSession.getUser().id;
                                        patientLocationModel.type = PatientLocationModel.LocationType.PHYSICAL;
                                        patientLocationModel.deleted = false;
                                        // The new location's id comes from the sequence table
                                        // rather than from the database insert.
                                        patientLocationModel.id = SequenceModel.requestNextValue(mSequenceDao, PatientLocationModel.class);
                                        locationUpdated = true;
                                    } else {
                                        locationUpdated = false;
                                    }
                                }

                                if (patientLocationModel != null) {
                                    if ((!firstNameEqual) || (!lastNameEqual)) {
                                        patientLocationModel.name = String.format("%s %s", aPatientModel.firstname, aPatientModel.lastname);
                                    }
                                    if (!streetEqual) {
                                        patientLocationModel.street = street;
                                    }
                                    if (!zipcodeEqual) {
                                        patientLocationModel.zipcode = zipcode;
                                    }
                                    if (!cityEqual) {
                                        patientLocationModel.city = city;
                                    }
                                }

                                try {
                                    // createOrUpdate covers both cases: a new location is inserted
                                    // and an existing one is updated.
                                    if ((patientLocationModel != null) && locationUpdated) {
                                        patientLocationModel.modified = new Date().getTime();

                                        mPatientLocationDao.createOrUpdate(patientLocationModel);
                                    }

                                    // The patient row is written only when at least one of its
                                    // fields, or its location, changed; each write stamps the
                                    // current time into modified.
                                    if (patientUpdated) {
                                        aPatientModel.modified = new Date().getTime();

                                        mPatientDao.update(aPatientModel);
                                    }
                                } catch (SQLException ex) {
                                    // An SQLException is only logged, and the patient screen still
                                    // opens with the in-memory values.
                                    ex.printStackTrace();
                                }

                                startEditActivity(aPatientModel);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Declining keeps the stored data unchanged and still opens the
                                // patient.
                                startEditActivity(aPatientModel);
                            }
                        }).build();
                dialog.show();
            }
        }
    }

    /**
     * Opens the patient screen by id. It does nothing when the fragment is no longer attached to
     * an activity.
     */
    private void startEditActivity(PatientModel aPatientModel) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            PatientActivity_.intent(activity).extra("patientModelId", aPatientModel.id).start();

            if (finishPreviousActivity) {
                activity.finish();
            }
        }
    }

    public static class BrametroValueUtil {

        /**
         * Parses a card date in the yyyyMMdd pattern, using the default time zone. For example,
         * "19800415" gives the millis of midnight on 15 April 1980. Null input, or text that fails
         * to parse, gives null.
         */
        public static Long parseBirthday(String aBirthday) {
            if (aBirthday != null) {
                try {
                    final DateFormat brametroDateFormat = new SimpleDateFormat("yyyyMMdd");
                    final Date birthdate = brametroDateFormat.parse(aBirthday);

                    if (birthdate != null) {
                        return birthdate.getTime();
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Joins street and house number with one space, for example "Main St" and "5" become "Main
         * St 5". A missing house number leaves just the street, and a missing street gives null
         * even when a house number is present.
         */
        public static String parseStreet(PersonalData.Address aAddress) {
            final String street = aAddress.street;
            final String houseNumber = aAddress.houseNumber;
            String retStreet = null;

            if (street == null) {
                retStreet = null;
            } else {
                if (houseNumber != null) {
                    retStreet = street + " " + houseNumber;
                } else {
                    retStreet = street;
                }
            }

            return retStreet;
        }
    }
} // BrametroCardFragment
