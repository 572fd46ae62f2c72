// Stand-in for the USB health-card reader's library (com.brametro.android.id100.library), which no
// registry serves: the base of the helpers that read a card through a CcidReader.
package com.brametro.android.id100.library.card;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brametro.android.id100.library.card.germanhealth.GermanHealthCardHelper;
import com.brametro.android.id100.library.ccid.CcidReader;

import java.io.IOException;

/**
 * Reads a card through a {@link CcidReader}. Failures leave their cause in {@link #errorCode}.
 */
public abstract class CardHelper {

    private static final String TAG = "CardHelper";

    /**
     * The card in the slot is not one this library can read.
     */
    public static final int ERROR_UNSUPPORTED_CARD = 3;

    /**
     * The card could not be connected or its data could not be read.
     */
    public static final int ERROR_READ_FAILED = 4;

    /**
     * SELECT of the health-care application (DF.HCA) by its AID, without response data.
     */
    private static final String SELECT_HEALTH_CARE_APPLICATION = "00 A4 04 0C 06 D2 76 00 00 01 02";

    protected final Context context;
    protected final CcidReader ccidReader;
    protected int errorCode;

    protected CardHelper(Context context, CcidReader ccidReader) {
        this.context = context;
        this.ccidReader = ccidReader;
    }

    /**
     * Returns the helper for the card described by cardInfo. With null, the card is not known yet:
     * the helper can only read the card info, and its readCard fails as unsupported.
     *
     * @param context    The context
     * @param ccidReader The reader holding the card
     * @param cardInfo   The card info from {@link #readCardInfo}, or null
     * @return The helper
     */
    public static CardHelper createCardHelper(Context context, CcidReader ccidReader, CardInfo cardInfo) {
        if (cardInfo != null && cardInfo.cardType == CardInfo.CARD_TYPE_GERMAN_HEALTH) {
            return new GermanHealthCardHelper(context, ccidReader);
        }
        return new UnknownCardHelper(context, ccidReader);
    }

    /**
     * Reads the card. Blocks on the card I/O, so it must not run on the main thread.
     *
     * @return The card, or null on failure with the cause in {@link #errorCode}
     */
    public abstract Card readCard();

    /**
     * Reads the card off the main thread and notifies the listener on the main thread.
     *
     * @param readCardAsyncListener The listener
     */
    public void readCard(ReadCardAsyncListener readCardAsyncListener) {
        new ReadCardAsyncTask(readCardAsyncListener).execute();
    }

    /**
     * Reads the card info off the main thread and notifies the listener on the main thread. A card
     * this library cannot read is reported as {@link #ERROR_UNSUPPORTED_CARD}.
     *
     * @param readCardInfoAsyncListener The listener
     */
    public void readCardInfo(ReadCardInfoAsyncListener readCardInfoAsyncListener) {
        new ReadCardInfoAsyncTask(readCardInfoAsyncListener).execute();
    }

    /**
     * Connects the card and finds out its type: a card whose health-care application can be
     * selected is a German health card. The card stays connected.
     *
     * @return The card info, or null if the card could not be connected
     */
    protected CardInfo prepareCard() {
        CardInfo cardInfo = null;
        try {
            ccidReader.connectCard();
            byte[] rPdu = ccidReader.transmit(SELECT_HEALTH_CARE_APPLICATION);
            if (CardUtils.getStatusBytes(rPdu) == (short) 0x9000) {
                cardInfo = new CardInfo(CardInfo.CARD_TYPE_GERMAN_HEALTH);
            } else {
                cardInfo = new CardInfo(CardInfo.CARD_TYPE_UNKNOWN);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to connect the card", e);
        }
        return cardInfo;
    }

    /**
     * Helper for a card whose type is not known or not supported.
     */
    private static final class UnknownCardHelper extends CardHelper {

        UnknownCardHelper(Context context, CcidReader ccidReader) {
            super(context, ccidReader);
        }

        @Override
        public Card readCard() {
            this.errorCode = ERROR_UNSUPPORTED_CARD;
            return null;
        }
    }

    /**
     * {@link AsyncTask} implementation to read the {@link Card}.
     */
    private final class ReadCardAsyncTask extends AsyncTask<Void, Void, Card> {
        private final ReadCardAsyncListener readCardAsyncListener;

        ReadCardAsyncTask(ReadCardAsyncListener readCardAsyncListener) {
            this.readCardAsyncListener = readCardAsyncListener;
        }

        @Override
        protected Card doInBackground(Void... params) {
            return readCard();
        }

        @Override
        protected void onPostExecute(Card result) {
            if (result != null) {
                this.readCardAsyncListener.onCardRead(result);
            } else {
                this.readCardAsyncListener.onError(errorCode);
            }
        }
    }

    /**
     * {@link AsyncTask} implementation to read the {@link CardInfo}.
     */
    private final class ReadCardInfoAsyncTask extends AsyncTask<Void, Void, CardInfo> {
        private final ReadCardInfoAsyncListener readCardInfoAsyncListener;

        ReadCardInfoAsyncTask(ReadCardInfoAsyncListener readCardInfoAsyncListener) {
            this.readCardInfoAsyncListener = readCardInfoAsyncListener;
        }

        @Override
        protected CardInfo doInBackground(Void... params) {
            return prepareCard();
        }

        @Override
        protected void onPostExecute(CardInfo result) {
            if (result == null) {
                errorCode = ERROR_READ_FAILED;
                this.readCardInfoAsyncListener.onError(errorCode);
            } else if (result.cardType != CardInfo.CARD_TYPE_GERMAN_HEALTH) {
                errorCode = ERROR_UNSUPPORTED_CARD;
                this.readCardInfoAsyncListener.onError(errorCode);
            } else {
                this.readCardInfoAsyncListener.onCardInfoRead(result);
            }
        }
    }

    /**
     * A listener that can be notified when the {@link Card} has been read.
     */
    public interface ReadCardAsyncListener {

        void onCardRead(Card card);

        void onError(int errorCode);

    }

    /**
     * A listener that can be notified when the {@link CardInfo} has been read.
     */
    public interface ReadCardInfoAsyncListener {

        void onCardInfoRead(CardInfo cardInfo);

        void onError(int errorCode);

    }

}
