// Stand-in for the USB health-card reader's library (com.brametro.android.id100.library), which no
// registry serves: what the helper learns about the card in the slot before reading it.
package com.brametro.android.id100.library.card;

/**
 * Describes the card in the reader's slot.
 */
public class CardInfo {

    /**
     * A card this library cannot read.
     */
    public static final int CARD_TYPE_UNKNOWN = 0;

    /**
     * The German health card (eGK).
     */
    public static final int CARD_TYPE_GERMAN_HEALTH = 1;

    public final int cardType;

    public CardInfo(int cardType) {
        this.cardType = cardType;
    }

}
