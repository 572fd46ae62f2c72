/*
 * Turns the raw insurance data bytes that GermanHealthCardHelper reads into either a flat XML
 * string or a Parcelable object. Both static entry points drop the first 8 bytes, then gunzip the
 * rest and decode it as ISO-8859-15. parseAsObject then walks the XML with a pull parser, using
 * one private reader per nesting level, and each reader fills fields of the instance being built.
 * Each reader starts on its element's START_TAG, handles the children it knows, and hands the rest
 * to skip. The Parcel constructor must read the fields in the same order that writeToParcel writes
 * them.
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
 * Class representing the insurance data on the German health card.
 */
@SuppressWarnings("unused")
public final class InsuranceData implements Parcelable {

    private static final String TAG = "InsuranceData";
    /**
     * The parser processes namespaces, so these are compared with local names only, and require is
     * called with a null namespace, which matches any namespace.
     */
    private static final String INSURANT = "Versicherter";
    private static final String COVERAGE = "Versicherungsschutz";
    private static final String START_DATE = "Beginn";
    private static final String EXPIRY_DATE = "EndeVersicherungsnachweis";
    private static final String PROVIDER = "Kostentraeger";
    private static final String IDENTIFIER = "Kostentraegerkennung";
    private static final String COUNTRY_CODE = "Kostentraegerlaendercode";
    private static final String NAME = "Name";
    private static final String SETTLEMENT_PROVIDER = "AbrechnenderKostentraeger";
    private static final String ADDITIONAL_INFO = "Zusatzinfos";
    private static final String INSURANT_TYPE = "Versichertenart";
    private static final String DEDUCTION = "Zusatzinfos_Abrechnung_GKV";
    private static final String WOP = "WOP";
    private static final String REIMBURSEMENT = "Kostenerstattung";
    private static final String MEDICAL_TREATMENT = "AerztlicheVersorgung";
    private static final String DENTAL_TREATMENT = "ZahnaerztlicheVersorgung";
    private static final String INPATIENT_AREA = "StationaererBereich";
    private static final String AUTHORIZED_SERVICES = "VeranlassteLeistungen";

    /**
     * Each field stays null when its tag is absent from the XML. When a tag repeats, the last
     * occurrence wins.
     */
    private String mStartDate;
    private String mExpiryDate;
    private Provider mProvider;
    private Provider mSettlementProvider;
    private String mInsurantType;
    private String mWop;
    private Reimbursement mReimbursement;

    /**
     * Returns a {@link String} representation of the {@link InsuranceData}.
     *
     * @param insuranceDataArray Raw insurance data
     * @return The String
     */
    public static String parseAsXmlString(byte[] insuranceDataArray) {
        // Stays null if the array is null or if decompressing or reading fails, because it is
        // assigned only after the whole stream has been read.
        String xmlAsString = null;
        if (insuranceDataArray == null) {
            Log.d(TAG, "insurance data is null");
        } else {
            // The compressed XML starts after the first 8 bytes - so skip them
            byte[] compressedXmlBytes = Arrays.copyOfRange(insuranceDataArray, 8, insuranceDataArray.length);
            GZIPInputStream gzipInputStream = null;
            try {
                gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressedXmlBytes));
                // The charset is given explicitly rather than detected from the XML declaration.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gzipInputStream, "ISO-8859-15"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line terminators, so the lines are joined without separators:
                // "<a>\n<b/>" becomes "<a><b/>".
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                xmlAsString = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (gzipInputStream != null) {
                    try {
                        gzipInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return xmlAsString;
    }

    /**
     * Returns a {@link InsuranceData} object representation of the data.
     *
     * @param insuranceDataArray Raw insurance data
     * @return The object, or null if the data is missing or cannot be parsed
     */
    public static InsuranceData parseAsObject(byte[] insuranceDataArray) {
        // Null on every failure path: missing data, data that is too short, unreadable gzip or
        // unexpected XML structure.
        InsuranceData insuranceData = null;
        if (insuranceDataArray == null) {
            Log.d(TAG, "insurance data is null");
        } else {
            insuranceData = new InsuranceData();
            // Arrays shorter than the 8-byte prefix are rejected here, before copyOfRange could be
            // given a start index past the end. Exactly 8 bytes leaves an empty payload, and
            // GZIPInputStream then fails with an IOException, which yields null below.
            if (insuranceDataArray.length < 8) {
                Log.d(TAG, "insurance data is too short");
                return null;
            }
            byte[] compressedXmlBytes = Arrays.copyOfRange(insuranceDataArray, 8, insuranceDataArray.length);
            GZIPInputStream gzipInputStream = null;
            try {
                gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressedXmlBytes));
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces processed, getName returns the local name without a prefix,
                // which the switch statements rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // The passed encoding overrides any encoding named in the XML declaration.
                parser.setInput(gzipInputStream, "ISO-8859-15");
                // The document must open with the root element and then the insurant element. Any
                // other first tags make require throw an XmlPullParserException, and the result
                // becomes null.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "UC_AllgemeineVersicherungsdatenXML");
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, INSURANT);
                // Loop over subtags until the end of the insurant tag is reached
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // Tags other than the two known sections are skipped as whole subtrees, so
                        // unknown or extra elements do not end the loop early.
                        switch (name) {
                            case COVERAGE:
                                insuranceData.readCoverage(parser);
                                break;
                            case ADDITIONAL_INFO:
                                insuranceData.readAdditionalInfo(parser);
                                break;
                            default:
                                insuranceData.skip(parser);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A partly filled instance is discarded, so callers never receive half-parsed
                // data.
                insuranceData = null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                insuranceData = null;
            } finally {
                if (gzipInputStream != null) {
                    try {
                        gzipInputStream.close();
                    } catch (IOException e) {
                        // Ignored
                    }
                }
            }
        }
        return insuranceData;
    }

    /**
     * Instances come only from parseAsObject or from a Parcel.
     */
    private InsuranceData() {
    }

    /**
     * Nested Parcelables are read with their own class loaders so their CREATORs can be found. A
     * null written by writeToParcel comes back as null.
     */
    private InsuranceData(Parcel in) {
        mStartDate = in.readString();
        mExpiryDate = in.readString();
        mProvider = in.readParcelable(Provider.class.getClassLoader());
        mSettlementProvider = in.readParcelable(Provider.class.getClassLoader());
        mInsurantType = in.readString();
        mWop = in.readString();
        mReimbursement = in.readParcelable(Reimbursement.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings and Parcelables may be null here when the XML lacked their tags, and Parcel
        // encodes that null.
        dest.writeString(mStartDate);
        dest.writeString(mExpiryDate);
        dest.writeParcelable(mProvider, flags);
        dest.writeParcelable(mSettlementProvider, flags);
        dest.writeString(mInsurantType);
        dest.writeString(mWop);
        dest.writeParcelable(mReimbursement, flags);
    }

    /**
     * Fills the start date, the expiry date and the provider. Every branch consumes its child
     * through that child's END_TAG, so the next END_TAG the loop sees closes the coverage element.
     */
    private void readCoverage(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, COVERAGE);
        // Loop over subtags until the end of the coverage tag is reached
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case START_DATE:
                        mStartDate = readField(parser, name);
                        break;
                    case EXPIRY_DATE:
                        mExpiryDate = readField(parser, name);
                        break;
                    case PROVIDER:
                        // A new Provider replaces any earlier one, so a repeated provider tag
                        // leaves only the last one.
                        mProvider = new Provider();
                        readProvider(parser, name, mProvider);
                        break;
                    default:
                        skip(parser);
                }
            }
        }
    }

    /**
     * Shared by the provider and the settlement provider through the tag argument. When the
     * settlement provider tag appears inside a provider, this method calls itself to fill
     * mSettlementProvider and then keeps reading the outer provider.
     */
    private void readProvider(XmlPullParser parser, String tag, Provider provider) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        // Loop over subtags until the end of the provider tag is reached
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case IDENTIFIER:
                        provider.identifier = readField(parser, name);
                        break;
                    case COUNTRY_CODE:
                        provider.countryCode = readField(parser, name);
                        break;
                    case NAME:
                        provider.name = readField(parser, name);
                        break;
                    // This nested element goes into the instance field, not into the provider
                    // being filled.
                    case SETTLEMENT_PROVIDER:
                        mSettlementProvider = new Provider();
                        readProvider(parser, name, mSettlementProvider);
                        break;
                    default:
                        skip(parser);
                }
            }
        }
    }

    /**
     * Takes the ZusatzinfosGKV element as the only accepted first child of the additional info
     * element. Whitespace text between the two is passed over by nextTag. Any other first child
     * makes require throw.
     */
    private void readAdditionalInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, ADDITIONAL_INFO);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "ZusatzinfosGKV");
        // Loop over subtags until the end of the additional info tag is reached
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case INSURANT_TYPE:
                        mInsurantType = readField(parser, name);
                        break;
                    case DEDUCTION:
                        readDeduction(parser);
                        break;
                    default:
                        skip(parser);
                }
            }
        }
    }

    /**
     * Reads WOP and the reimbursement block inside the deduction element. Unknown children are
     * skipped whole.
     */
    private void readDeduction(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, DEDUCTION);
        // Loop over subtags until the end of the deduction tag is reached
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case WOP:
                        mWop = readField(parser, name);
                        break;
                    case REIMBURSEMENT:
                        // Created before reading, so a reimbursement tag with no known children
                        // still yields a non-null object with null fields.
                        mReimbursement = new Reimbursement();
                        readReimbursement(parser, mReimbursement);
                        break;
                    default:
                        skip(parser);
                }
            }
        }
    }

    /**
     * Fills only the four known treatment fields of the given object. Any field whose tag is
     * missing stays null.
     */
    private void readReimbursement(XmlPullParser parser, Reimbursement reimbursement) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, REIMBURSEMENT);
        // Loop over subtags until the end of the reimbursement tag is reached
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                switch (name) {
                    case MEDICAL_TREATMENT:
                        reimbursement.medicalTreatment = readField(parser, name);
                        break;
                    case DENTAL_TREATMENT:
                        reimbursement.dentalTreatment = readField(parser, name);
                        break;
                    case INPATIENT_AREA:
                        reimbursement.inpatientArea = readField(parser, name);
                        break;
                    case AUTHORIZED_SERVICES:
                        reimbursement.authorizedServices = readField(parser, name);
                        break;
                    default:
                        skip(parser);
                }
            }
        }
    }

    /**
     * Returns the text of a simple element and leaves the parser on its END_TAG, which callers'
     * loops need. An empty element such as <WOP/> returns "". An element with a child element
     * instead of text fails the final require with an XmlPullParserException.
     */
    private String readField(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String result = "";
        // When next hits END_TAG directly, the text step is skipped and the parser already sits on
        // the closing tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves past the text to the closing tag. nextTag throws if anything other than
            // whitespace or an end tag follows.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
        return result;
    }

    /**
     * Consumes one whole element and everything inside it, so callers can ignore tags they do not
     * know. It must be called on a START_TAG.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts open elements. For <a><b/></a>, depth goes 1 → 2 at <b>, then 1 at </b>, then 0
        // at </a>, and the parser stops on </a>, its END_TAG.
        int depth = 1;
        while (depth != 0) {
            // Text and other events leave depth unchanged. If the document ends early, next throws
            // at END_DOCUMENT rather than looping forever.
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

    public String getStartDate() {
        return mStartDate;
    }

    public String getExpiryDate() {
        return mExpiryDate;
    }

    public Provider getProvider() {
        return mProvider;
    }

    public Provider getSettlementProvider() {
        return mSettlementProvider;
    }

    public String getInsurantType() {
        return mInsurantType;
    }

    public String getWop() {
        return mWop;
    }

    public Reimbursement getReimbursement() {
        return mReimbursement;
    }

    /**
     * The cost bearer's identifier, country code and name, written and read from a Parcel in that
     * order.
     */
    public static final class Provider implements Parcelable {

        public static final Creator<Provider> CREATOR = new Creator<Provider>() {
            public Provider createFromParcel(Parcel in) {
                return new Provider(in);
            }

            public Provider[] newArray(int size) {
                return new Provider[size];
            }
        };

        /**
         * Public and mutable so the parser's readProvider can fill them directly. Each field is
         * null if its tag was absent and "" if its tag was empty.
         */
        public String identifier;
        public String countryCode;
        public String name;

        Provider() {}

        Provider(Parcel in) {
            identifier = in.readString();
            countryCode = in.readString();
            name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(identifier);
            dest.writeString(countryCode);
            dest.writeString(name);
        }
    }

    /**
     * The four reimbursement entries as raw strings from the XML, stored without interpretation
     * and parcelled in declaration order.
     */
    public static final class Reimbursement implements Parcelable {

        public static final Creator<Reimbursement> CREATOR = new Creator<Reimbursement>() {
            public Reimbursement createFromParcel(Parcel in) {
                return new Reimbursement(in);
            }

            public Reimbursement[] newArray(int size) {
                return new Reimbursement[size];
            }
        };

        public String medicalTreatment;
        public String dentalTreatment;
        public String inpatientArea;
        public String authorizedServices;

        Reimbursement() {}

        Reimbursement(Parcel in) {
            medicalTreatment = in.readString();
            dentalTreatment = in.readString();
            inpatientArea = in.readString();
            authorizedServices = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(medicalTreatment);
            dest.writeString(dentalTreatment);
            dest.writeString(inpatientArea);
            dest.writeString(authorizedServices);
        }
    }

    /**
     * Rebuilds instances through the private Parcel constructor, the only way besides
     * parseAsObject to obtain an InsuranceData.
     */
    public static final Creator<InsuranceData> CREATOR = new Creator<InsuranceData>() {
        public InsuranceData createFromParcel(Parcel in) {
            return new InsuranceData(in);
        }

        public InsuranceData[] newArray(int size) {
            return new InsuranceData[size];
        }
    };

}
