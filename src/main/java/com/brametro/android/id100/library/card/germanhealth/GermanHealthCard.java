/*
 * Holds a German health card's personal data and insurance data, both parsed from the card, and
 * passes them between Android components as a Parcelable. GermanHealthCardHelper.readCard builds
 * one only when both parts parse to non-null objects. The Parcel constructor must read the two
 * fields in the same order that writeToParcel writes them.
 */
package com.brametro.android.id100.library.card.germanhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brametro.android.id100.library.card.Card;

@SuppressWarnings("unused")
public final class GermanHealthCard extends Card implements Parcelable {

    public static final Parcelable.Creator<GermanHealthCard> CREATOR
            = new Parcelable.Creator<GermanHealthCard>() {
        public GermanHealthCard createFromParcel(Parcel in) {
            return new GermanHealthCard(in);
        }

        public GermanHealthCard[] newArray(int size) {
            return new GermanHealthCard[size];
        }
    };

    private final PersonalData personalData;
    private final InsuranceData insuranceData;

    GermanHealthCard(PersonalData personalData, InsuranceData insuranceData) {
        this.personalData = personalData;
        this.insuranceData = insuranceData;
    }

    public PersonalData getPersonalData() {
        return this.personalData;
    }

    public InsuranceData getInsuranceData() {
        return this.insuranceData;
    }

    private GermanHealthCard(Parcel in) {
        // The order must match writeToParcel: personal data first, then insurance data.
        this.personalData = in.readParcelable(PersonalData.class.getClassLoader());
        this.insuranceData = in.readParcelable(InsuranceData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.personalData, flags);
        dest.writeParcelable(this.insuranceData, flags);
    }

}
