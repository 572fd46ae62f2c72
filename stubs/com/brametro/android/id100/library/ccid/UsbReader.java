// Stand-in for the USB health-card reader (a CCID device) and its library's USB driver: the library
// is not served by any registry and the device can't be had here. It finds readers among the
// UsbManager's devices and answers the card's APDUs from one simulated card, whose EF.PD and EF.VD
// a run hands in through insertCard.
package com.brametro.android.id100.library.ccid;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A card reader attached by USB. A device counts as a reader if its device class, or the class of
 * one of its interfaces, is the smart-card class (USB_CLASS_CSCID).
 * <p>
 * The slot is simulated: all readers share one card, put in by {@link #insertCard}. The card
 * answers SELECT of the health-care application (AID D2 76 00 00 01 02) and READ BINARY of
 * EF.PD (short file id 1) and EF.VD (short file id 2) with status 90 00.
 */
public class UsbReader extends CcidReader {

    private static final byte[] HEALTH_CARE_APPLICATION = {(byte) 0xD2, 0x76, 0x00, 0x00, 0x01, 0x02};

    private static final byte[] SW_SUCCESS = {(byte) 0x90, 0x00};
    private static final byte[] SW_FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};

    private static final List<UsbReader> sOpenReaders = new ArrayList<>();
    private static boolean sCardPresent;
    private static byte[] sPersonalData;
    private static byte[] sInsuranceData;

    private final UsbDevice mDevice;
    private final List<OnCardEventListener> mListeners = new ArrayList<>();
    private boolean mCardConnected;
    private boolean mApplicationSelected;

    public UsbReader(UsbDevice device) {
        this.mDevice = device;
    }

    /**
     * Returns a reader for each attached device that is a card reader.
     *
     * @param usbManager The USB manager
     * @return The readers, not yet opened
     */
    public static List<UsbReader> getUsbReaders(UsbManager usbManager) {
        List<UsbReader> readers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isSupportedReader(device)) {
                readers.add(new UsbReader(device));
            }
        }
        return readers;
    }

    /**
     * Tells whether the device is a smart-card reader.
     *
     * @param device The device
     * @return true for a device of the smart-card class or with an interface of that class
     */
    public static boolean isSupportedReader(UsbDevice device) {
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_CSCID) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts a card into the slot and reports {@link OnCardEventListener#CARD_INSERTED} to the
     * listeners of every open reader, on the calling thread. A card inserted earlier is replaced.
     * A null file is missing on the card; a card with neither file has no health-care application,
     * so it stands for a card of another kind.
     *
     * @param personalData  The content of EF.PD, or null
     * @param insuranceData The content of EF.VD, or null
     */
    public static void insertCard(byte[] personalData, byte[] insuranceData) {
        sCardPresent = true;
        sPersonalData = personalData;
        sInsuranceData = insuranceData;
        for (UsbReader reader : new ArrayList<>(sOpenReaders)) {
            for (OnCardEventListener listener : new ArrayList<>(reader.mListeners)) {
                listener.onCardEvent(reader, OnCardEventListener.CARD_INSERTED);
            }
        }
    }

    /**
     * Takes the card out of the slot without reporting it, and forgets all open readers, so a run
     * starts from an empty slot.
     */
    public static void reset() {
        sCardPresent = false;
        sPersonalData = null;
        sInsuranceData = null;
        sOpenReaders.clear();
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public void addOnCardEventListener(OnCardEventListener listener) {
        mListeners.add(listener);
    }

    public void removeOnCardEventListener(OnCardEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Opens the reader, so it reports card events and can connect the card.
     *
     * @param context The context
     * @throws IOException If the app has no permission for the device
     */
    public void open(Context context) throws IOException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || !usbManager.hasPermission(mDevice)) {
            throw new IOException("No permission for USB device " + mDevice.getDeviceName());
        }
        if (!sOpenReaders.contains(this)) {
            sOpenReaders.add(this);
        }
    }

    /**
     * Closes the reader and powers the card off.
     */
    public void close() {
        sOpenReaders.remove(this);
        mCardConnected = false;
        mApplicationSelected = false;
    }

    @Override
    public void connectCard() throws IOException {
        if (!sOpenReaders.contains(this)) {
            throw new IOException("Reader is not open");
        }
        if (!sCardPresent) {
            throw new IOException("No card in the slot");
        }
        mCardConnected = true;
        mApplicationSelected = false;
    }

    @Override
    public void disconnectCard() throws IOException {
        mCardConnected = false;
        mApplicationSelected = false;
    }

    @Override
    public byte[] transmit(byte[] cApdu) throws IOException {
        if (!mCardConnected) {
            throw new IOException("No card connected");
        }
        switch (cApdu[1] & 0xFF) {
            case 0xA4:
                return select(cApdu);
            case 0xB0:
                return readBinary(cApdu);
            default:
                return SW_INS_NOT_SUPPORTED;
        }
    }

    /**
     * SELECT by AID (P1 04). Only the health-care application is found, and only on a card that
     * holds at least one of its files.
     */
    private byte[] select(byte[] cApdu) {
        byte[] aid = Arrays.copyOfRange(cApdu, 5, 5 + (cApdu[4] & 0xFF));
        boolean hasApplication = sPersonalData != null || sInsuranceData != null;
        if (cApdu[2] == 0x04 && hasApplication && Arrays.equals(aid, HEALTH_CARE_APPLICATION)) {
            mApplicationSelected = true;
            return SW_SUCCESS;
        }
        return SW_FILE_NOT_FOUND;
    }

    /**
     * READ BINARY with a short file id in P1 (0x80 | id) and the offset in P2. Answers up to the
     * expected length of the file's bytes, followed by 90 00.
     */
    private byte[] readBinary(byte[] cApdu) {
        byte[] file = null;
        if (mApplicationSelected && (cApdu[2] & 0xFF) == 0x81) {
            file = sPersonalData;
        } else if (mApplicationSelected && (cApdu[2] & 0xFF) == 0x82) {
            file = sInsuranceData;
        }
        if (file == null) {
            return SW_FILE_NOT_FOUND;
        }
        int offset = Math.min(cApdu[3] & 0xFF, file.length);
        int end = Math.min(file.length, offset + expectedLength(cApdu));
        byte[] rPdu = Arrays.copyOf(Arrays.copyOfRange(file, offset, end), end - offset + 2);
        rPdu[rPdu.length - 2] = SW_SUCCESS[0];
        rPdu[rPdu.length - 1] = SW_SUCCESS[1];
        return rPdu;
    }

    /**
     * Returns Le of a command without data: one byte (0 meaning 256), or three bytes starting with
     * 00 (extended, 0 meaning 65536).
     */
    private static int expectedLength(byte[] cApdu) {
        if (cApdu.length == 7 && cApdu[4] == 0) {
            int le = ((cApdu[5] & 0xFF) << 8) | (cApdu[6] & 0xFF);
            return le == 0 ? 65536 : le;
        }
        if (cApdu.length == 5) {
            int le = cApdu[4] & 0xFF;
            return le == 0 ? 256 : le;
        }
        return 0;
    }

}
