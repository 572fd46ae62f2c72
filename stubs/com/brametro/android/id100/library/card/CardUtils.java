// Stand-in for the USB health-card reader's library (com.brametro.android.id100.library), which no
// registry serves: helpers for command and response APDUs.
package com.brametro.android.id100.library.card;

/**
 * Helpers for APDUs.
 */
public final class CardUtils {

    private CardUtils() {
    }

    /**
     * Returns the status word, the last two bytes of a response APDU, e.g. 0x9000 for success.
     *
     * @param rPdu The response APDU
     * @return The status word, or 0 if the response is shorter than two bytes
     */
    public static short getStatusBytes(byte[] rPdu) {
        if (rPdu == null || rPdu.length < 2) {
            return 0;
        }
        return (short) (((rPdu[rPdu.length - 2] & 0xFF) << 8) | (rPdu[rPdu.length - 1] & 0xFF));
    }

    /**
     * Converts hex digits to bytes. Whitespace is ignored, so "00 A4" and "00A4" give the same
     * bytes, and byte boundaries do not have to line up with the spaces.
     *
     * @param hex Hex digits, an even number of them
     * @return The bytes
     */
    public static byte[] toByteArray(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

}
