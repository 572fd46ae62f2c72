// Stand-in for the USB health-card reader's library (com.brametro.android.id100.library), which no
// registry serves: a smart-card reader that exchanges APDUs with the card in its slot. The device
// side is in UsbReader.
package com.brametro.android.id100.library.ccid;

import com.brametro.android.id100.library.card.CardUtils;

import java.io.IOException;

/**
 * A smart-card reader (CCID) with one slot.
 */
public abstract class CcidReader {

    /**
     * Powers the card in the slot on. Connecting a connected card resets it.
     *
     * @throws IOException If the reader is not open or the slot is empty
     */
    public abstract void connectCard() throws IOException;

    /**
     * Powers the card off.
     *
     * @throws IOException If the reader fails
     */
    public abstract void disconnectCard() throws IOException;

    /**
     * Sends a command APDU to the connected card.
     *
     * @param cApdu The command
     * @return The response APDU, ending with the status word
     * @throws IOException If no card is connected
     */
    public abstract byte[] transmit(byte[] cApdu) throws IOException;

    /**
     * Sends a command APDU given as hex digits, e.g. "00 A4 04 0C". Whitespace is ignored.
     *
     * @param cApdu The command as hex
     * @return The response APDU, ending with the status word
     * @throws IOException If no card is connected
     */
    public byte[] transmit(String cApdu) throws IOException {
        return transmit(CardUtils.toByteArray(cApdu));
    }

}
