package com.brametro.android.id100.library.card.germanhealth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brametro.android.id100.library.card.Card;
import com.brametro.android.id100.library.card.CardHelper;
import com.brametro.android.id100.library.card.CardInfo;
import com.brametro.android.id100.library.card.CardUtils;
import com.brametro.android.id100.library.ccid.CcidReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * Helper class that operates on the German health card.
 */
@SuppressWarnings("unused")
public final class GermanHealthCardHelper extends CardHelper {

    private static final String TAG = "GermanHealthCardHelper";

    public GermanHealthCardHelper(Context context, CcidReader ccidReader) {
        super(context, ccidReader);
    }

    @Override
    public Card readCard() {
        // Both files are always read, even if the first read fails. A null array parses to null
        // below, so no card is built.
        GermanHealthCard germanHc = null;
        byte[] personalDataArray = readPersonalData();
        byte[] insuranceDataArray = readInsuranceData();
        PersonalData personalData = PersonalData.parseAsObject(personalDataArray);
        InsuranceData insuranceData = InsuranceData.parseAsObject(insuranceDataArray);
        if (personalData != null && insuranceData != null) {
            germanHc = new GermanHealthCard(personalData, insuranceData);
        } else {
            this.errorCode = 4;
        }
        return germanHc;
    }

    /**
     * Reads the raw EF.PD (personal data).
     *
     * @return The raw personal data
     */
    public byte[] readPersonalData() {
        return readData("00 B0 81 00 00");
    }

    /**
     * Reads the raw EF.PD (personal data).
     *
     * @param personalDataAsyncListener A listener that can be notified when the personal data has been read
     */
    public void readPersonalData(PersonalDataAsyncListener personalDataAsyncListener) {
        // Runs the card I/O off the main thread. The listener is called on the main thread from
        // onPostExecute.
        new PersonalDataAsyncTask(personalDataAsyncListener).execute();
    }

    /**
     * Reads the raw EF.VD (insurance data)
     *
     * @return The raw insurance data
     */
    public byte[] readInsuranceData() {
        return readData("00 B0 82 00 00");
    }

    /**
     * Reads the raw EF.VD (insurance data)
     *
     * @param insuranceDataAsyncListener A listener that can be notified when the insurance data has been read
     */
    public void readInsuranceData(InsuranceDataAsyncListener insuranceDataAsyncListener) {
        new InsuranceDataAsyncTask(insuranceDataAsyncListener).execute();
    }

    /**
     * Reads data from the provided binary file.
     *
     * @param apdus READ BINARY command for the EF, to which the expected length is appended
     * @return The data
     */
    private byte[] readData(String apdus) {
        // Stays null on every failure path. Callers treat null as failure and read errorCode for
        // the cause.
        byte[] data = null;
        CardInfo cardInfo = prepareCard();
        if (cardInfo == null) {
            Log.e(TAG, "Failed to get card info");
            this.errorCode = 4;
        } else if (cardInfo.cardType != 1) {
            this.errorCode = 3;
        } else {
            try {
                // The READ BINARY below is sent only if this selection returns status 0x9000, so
                // the select must come first.
                byte[] rPdu = ccidReader.transmit("00 A4 04 0C 06 D2 76 00 00 01 02");
                // Status word 0x9000 signals success
                if (CardUtils.getStatusBytes(rPdu) != (short) 0x9000) {
                    Log.e(TAG, "Failed to select MF / DF.HCA");
                    this.errorCode = 4;
                } else {
                    rPdu = ccidReader.transmit(apdus + "00 00");
                    if (CardUtils.getStatusBytes(rPdu) != (short) 0x9000) {
                        Log.e(TAG, "Failed to read binary MF / DF.HCA / EF.VD");
                        this.errorCode = 4;
                    } else {
                        // Drops the trailing two status bytes. For example, a 302-byte response
                        // yields 300 data bytes, and a response of only the status word yields an
                        // empty array.
                        data = Arrays.copyOfRange(rPdu, 0, rPdu.length - 2);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to transmit all needed APDUs", e);
                this.errorCode = 4;
            } finally {
                // The card is disconnected on every path once it has been prepared.
                try {
                    ccidReader.disconnectCard();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to disconnect card", e);
                }
            }
        }
        return data;
    }

    /**
     * {@link AsyncTask} implementation to get the {@link PersonalData}.
     */
    private final class PersonalDataAsyncTask extends AsyncTask<Void, Void, byte[]> {
        private final PersonalDataAsyncListener personalDataAsyncListener;

        PersonalDataAsyncTask(PersonalDataAsyncListener personalDataAsyncListener) {
            this.personalDataAsyncListener = personalDataAsyncListener;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            return readPersonalData();
        }

        @Override
        protected void onPostExecute(byte[] result) {
            if (result != null) {
                this.personalDataAsyncListener.onPersonalDataRead(result);
            } else {
                // errorCode is the helper's field, set by readData on the background thread before
                // it returned null.
                this.personalDataAsyncListener.onError(errorCode);
            }
        }
    }

    /**
     * A listener that can be notified when {@link PersonalData} has been read by {@link PersonalDataAsyncTask}.
     */
    public interface PersonalDataAsyncListener {

        void onPersonalDataRead(byte[] personalDataAsRaw);

        void onError(int errorCode);

    }

    /**
     * {@link AsyncTask} implementation to get the {@link InsuranceData}.
     */
    private final class InsuranceDataAsyncTask extends AsyncTask<Void, Void, byte[]> {
        private final InsuranceDataAsyncListener insuranceDataAsyncListener;

        InsuranceDataAsyncTask(InsuranceDataAsyncListener insuranceDataAsyncListener) {
            this.insuranceDataAsyncListener = insuranceDataAsyncListener;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            return readInsuranceData();
        }

        @Override
        protected void onPostExecute(byte[] result) {
            if (result != null) {
                this.insuranceDataAsyncListener.onInsuranceDataRead(result);
            } else {
                // errorCode is the helper's field, set by readData on the background thread before
                // it returned null.
                this.insuranceDataAsyncListener.onError(errorCode);
            }
        }
    }

    /**
     * A listener that can be notified when {@link InsuranceData} has been read by {@link InsuranceDataAsyncTask}.
     */
    public interface InsuranceDataAsyncListener {

        void onInsuranceDataRead(byte[] insuranceDataAsRaw);

        void onError(int errorCode);

    }

}
