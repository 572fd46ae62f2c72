/*
 * Turns a byte array that holds a two-byte prefix followed by gzip-compressed XML into either a
 * PersonalData object or the decompressed XML text. parseAsObject drops the prefix, inflates the
 * rest, and walks the XML with a pull parser: the Versicherter element is read by the static entry
 * point, Person by readPerson, each address element by readAddress, and Land by readCountry, each
 * reading only the child tags it knows. readField reads leaf text, and skip steps over any other
 * subtree. The parsed object and its two Address parts can be written to and rebuilt from a
 * Parcel, so they can be passed between Android components.
 */
package com.brametro.android.id100.library.card.germanhealth;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instances come only from parseAsObject or CREATOR, because both constructors are private. Each
 * field stays null when its tag is absent from the XML.
 */
public final class PersonalData implements Parcelable {
    private static final String TAG = "PersonalData";

    /**
     * Each holds the text of one XML leaf element, or "" if that element was present but empty.
     */
    private String mInsurantId, mBirthdate, mFirstName, mLastName, mGender;
    private String mNamePrefix, mNameSuffix, mTitle;
    private Address mPostalAddress, mStreetAddress;

    /**
     * Holds one address block. Its country code comes from a nested Land element and is not a
     * direct child of the address.
     */
    public static final class Address implements Parcelable {

        public String postalCode, city, street, houseNumber, addition, postBox, countryCode;

        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the read order in Address(Parcel): all seven strings are
         * written and read back by position, not by name.
         */
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(postalCode);
            out.writeString(city);
            out.writeString(street);
            out.writeString(houseNumber);
            out.writeString(addition);
            out.writeString(postBox);
            out.writeString(countryCode);
        }

        Address() {
        }

        /**
         * Reads the fields in the same sequence that writeToParcel wrote them. Adding a field
         * means changing both methods in step.
         */
        Address(Parcel in) {
            postalCode = in.readString();
            city = in.readString();
            street = in.readString();
            houseNumber = in.readString();
            addition = in.readString();
            postBox = in.readString();
            countryCode = in.readString();
        }

        public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
            public Address createFromParcel(Parcel in) {
                return new Address(in);
            }

            public Address[] newArray(int size) {
                return new Address[size];
            }
        };
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match PersonalData(Parcel). writeParcelable also records the class name, and
     * it accepts a null address, which the reader restores as null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mInsurantId);
        out.writeString(mBirthdate);
        out.writeString(mFirstName);
        out.writeString(mLastName);
        out.writeString(mGender);
        out.writeString(mNamePrefix);
        out.writeString(mNameSuffix);
        out.writeString(mTitle);
        out.writeParcelable(mPostalAddress, flags);
        out.writeParcelable(mStreetAddress, flags);
    }

    private PersonalData() {
    }

    /**
     * The Address class loader is passed so the parcel can instantiate the nested Address type.
     */
    private PersonalData(Parcel in) {
        mInsurantId = in.readString();
        mBirthdate = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mGender = in.readString();
        mNamePrefix = in.readString();
        mNameSuffix = in.readString();
        mTitle = in.readString();
        mPostalAddress = in.readParcelable(Address.class.getClassLoader());
        mStreetAddress = in.readParcelable(Address.class.getClassLoader());
    }

    /**
     * Returns null for null input, for input shorter than two bytes, and when gzip or XML parsing
     * fails. It returns a filled object only on success. The root must be
     * UC_PersoenlicheVersichertendatenXML with Versicherter as its first child element, or require
     * throws and null is returned.
     */
    public static PersonalData parseAsObject(byte[] in) {
        PersonalData personalData = null;
        if (in == null) {
            Log.d(TAG, "personal data is null");
        } else {
            personalData = new PersonalData();

            // The first two bytes are dropped before decompressing, so the gzip stream must start
            // at offset 2.
            if (in.length < 2) {
                Log.d(TAG, "personal data is too short");
                return null;
            }
            // For example, a 10-byte input yields an 8-byte array that starts at the gzip header.
            byte[] inNoHeaders = Arrays.copyOfRange(in, 2, in.length);

            GZIPInputStream inputStream = null;
            try {

                inputStream = new GZIPInputStream(new ByteArrayInputStream(inNoHeaders));
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing on, getName returns local names, so the constant tag
                // strings match even if the elements carry a namespace prefix.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // The encoding is passed explicitly, so the parser decodes bytes with it rather
                // than detecting one.
                parser.setInput(inputStream, "ISO-8859-15");
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "UC_PersoenlicheVersichertendatenXML");
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, INSURANT);
                // Loops until the END_TAG of Versicherter. Text and whitespace events are skipped,
                // and any child besides Versicherten_ID and Person is passed over with skip.
                // Content after Versicherter's end is never read.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    switch (name) {
                        case INSURANT_ID:
                            personalData.mInsurantId = personalData.readField(parser, name);
                            break;
                        case PERSON:
                            personalData.readPerson(parser);
                            break;
                        default:
                            personalData.skip(parser);
                    }
                }
                return personalData;

            } catch (IOException | XmlPullParserException ex) {
                ex.printStackTrace();
                return null;
            } finally {
                // Closing the gzip stream in finally runs on both the success and the error
                // return. A failure while closing is ignored.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // This is reached only when the input was null, since every path in the else branch
        // returns. So the result here is null.
        return personalData;
    }

    /**
     * Expects the parser to be on the Person START_TAG and returns with it on the matching
     * END_TAG. A repeated child tag overwrites the earlier value.
     */
    private void readPerson(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, PERSON);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case BIRTHDATE:
                    mBirthdate = readField(parser, name);
                    break;
                case FIRST_NAME:
                    mFirstName = readField(parser, name);
                    break;
                case LAST_NAME:
                    mLastName = readField(parser, name);
                    break;
                case GENDER:
                    mGender = readField(parser, name);
                    break;
                case NAME_PREFIX:
                    mNamePrefix = readField(parser, name);
                    break;
                case NAME_SUFFIX:
                    mNameSuffix = readField(parser, name);
                    break;
                case TITLE:
                    mTitle = readField(parser, name);
                    break;
                // A fresh Address is created for each occurrence, so a second PostfachAdresse
                // replaces the first rather than merging with it.
                case POSTAL_ADDRESS:
                    mPostalAddress = new Address();
                    readAddress(parser, name, mPostalAddress);
                    break;
                case STREET_ADDRESS:
                    mStreetAddress = new Address();
                    readAddress(parser, name, mStreetAddress);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * Takes the tag name as a parameter, so the same loop serves both PostfachAdresse and
     * StrassenAdresse. Fields not present keep null.
     */
    private void readAddress(XmlPullParser parser, String addressType, Address address)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, addressType);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case POSTAL_CODE:
                    address.postalCode = readField(parser, name);
                    break;
                case CITY:
                    address.city = readField(parser, name);
                    break;
                case STREET:
                    address.street = readField(parser, name);
                    break;
                case HOUSE_NUMBER:
                    address.houseNumber = readField(parser, name);
                    break;
                case ADDITION:
                    address.addition = readField(parser, name);
                    break;
                case POST_BOX:
                    address.postBox = readField(parser, name);
                    break;
                case COUNTRY:
                    readCountry(parser, address);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * Only Wohnsitzlaendercode is read from inside Land, and any other child of Land is skipped.
     */
    private void readCountry(XmlPullParser parser, Address address)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, COUNTRY);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case COUNTRY_CODE:
                    address.countryCode = readField(parser, name);
                    break;
                default:
                    skip(parser);
            }
        }
    }

    /**
     * Requires the parser on a START_TAG named tagName and leaves it on the matching END_TAG. For
     * <Ort>abc</Ort> next() gives TEXT "abc", then nextTag moves to the end tag. For an empty
     * <Ort/>, next() is already END_TAG and "" is returned.
     */
    private String readField(XmlPullParser parser, String tagName)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String field = "";
        if (parser.next() == XmlPullParser.TEXT) {
            field = parser.getText();
            parser.nextTag();
        }
        // Throws if the element had child elements instead of plain text, and that aborts the
        // whole parse.
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return field;
    }

    /**
     * Consumes an entire element with all its descendants. It must be called on a START_TAG,
     * otherwise it throws IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Example: on <A>, depth is 1. <B> makes it 2, </B> makes it 1, and </A> makes it 0. The
        // loop then stops with the parser on A's END_TAG, so the caller's next() continues after
        // A.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Returns the decompressed XML as one string, or null for null input or on an IOException.
     * Unlike parseAsObject it does not check the length before dropping the first two bytes.
     */
    public static String parseAsXmlString(byte[] in) {
        String xmlPersonalData = null;
        String line;
        if (in == null) {
            Log.d(TAG, "personal data is null");
        } else {
            byte[] inNoHeaders = Arrays.copyOfRange(in, 2, in.length);

            GZIPInputStream inputStream = null;
            try {
                inputStream = new GZIPInputStream(new ByteArrayInputStream(inNoHeaders));
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-15"));
                StringBuilder sb = new StringBuilder();
                // readLine strips line terminators and the lines are appended without them. So
                // multi-line XML comes back joined on a single line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                xmlPersonalData = sb.toString();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return xmlPersonalData;
    }

    public String getInsurantId() {
        return mInsurantId;
    }

    public String getBirthdate() {
        return mBirthdate;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getGender() {
        return mGender;
    }

    public String getNamePrefix() {
        return mNamePrefix;
    }

    public String getNameSuffix() {
        return mNameSuffix;
    }

    public String getTitle() {
        return mTitle;
    }

    public Address getPostalAddress() {
        return mPostalAddress;
    }

    public Address getStreetAddress() {
        return mStreetAddress;
    }

    public static final Parcelable.Creator<PersonalData> CREATOR = new Parcelable.Creator<PersonalData>() {
        public PersonalData createFromParcel(Parcel in) {
            return new PersonalData(in);
        }

        public PersonalData[] newArray(int size) {
            return new PersonalData[size];
        }
    };

    /**
     * The XML element names matched by the parser. They are compared against local names, as set
     * by the namespace feature in parseAsObject.
     */
    private static final String INSURANT = "Versicherter";
    private static final String INSURANT_ID = "Versicherten_ID";

    private static final String PERSON = "Person";
    private static final String BIRTHDATE = "Geburtsdatum";
    private static final String FIRST_NAME = "Vorname";
    private static final String LAST_NAME = "Nachname";
    private static final String GENDER = "Geschlecht";
    private static final String NAME_PREFIX = "Vorsatzwort";
    private static final String NAME_SUFFIX = "Namenszusatz";
    private static final String TITLE = "Titel";
    private static final String POSTAL_ADDRESS = "PostfachAdresse";
    private static final String STREET_ADDRESS = "StrassenAdresse";

    private static final String POSTAL_CODE = "Postleitzahl";
    private static final String CITY = "Ort";
    private static final String STREET = "Strasse";
    private static final String HOUSE_NUMBER = "Hausnummer";
    private static final String ADDITION = "Anschriftenzusatz";
    private static final String POST_BOX = "Postfach";
    private static final String COUNTRY = "Land";
    private static final String COUNTRY_CODE = "Wohnsitzlaendercode";
}
