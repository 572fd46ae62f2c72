// Stand-in for the USB health-card reader's library (com.brametro.android.id100.library), which no
// registry serves: the listener a reader reports card events to.
package com.brametro.android.id100.library.ccid;

/**
 * Notified by a reader when a card event happens in its slot.
 */
public interface OnCardEventListener {

    /**
     * Event value: a card was inserted.
     */
    int CARD_INSERTED = 1;

    void onCardEvent(CcidReader reader, int event);

}
