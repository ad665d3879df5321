/*
 * Parcelable button description: a name plus an optional nested StrategyBean for what a click
 * does, built either from JSON or from a Parcel. Incident and StrategyBean nest in each other, so
 * fromJson and the parcel methods recurse through both types until a level has no nested object.
 */
package com.ixnetec.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class Incident implements Parcelable {
    public String buttonName;
    public StrategyBean clickInfo;

    public static Incident fromJson(JSONObject json) {
        Incident item = new Incident();
        // optString returns an empty string rather than null when the key is missing.
        item.buttonName = json.optString("buttonName");
        // optJSONObject gives null when clickInfo is missing or is not an object, so the field
        // stays null.
        JSONObject clickInfo = json.optJSONObject("clickInfo");
        if (clickInfo != null) {
            item.clickInfo = StrategyBean.fromJson(clickInfo);
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.buttonName);
        // writeParcelable accepts null, and readParcelable then returns null, so a missing
        // clickInfo survives the round trip.
        dest.writeParcelable(this.clickInfo, flags);
    }

    public Incident() {
    }

    public Incident(Parcel in) {
        this.buttonName = in.readString();
        // The class loader lets readParcelable find StrategyBean.CREATOR when it unmarshals the
        // nested object.
        this.clickInfo = in.readParcelable(StrategyBean.class.getClassLoader());
    }

    public static final Creator<Incident> CREATOR = new Creator<Incident>() {
        @Override
        public Incident createFromParcel(Parcel source) {
            return new Incident(source);
        }

        @Override
        public Incident[] newArray(int size) {
            return new Incident[size];
        }
    };
}
