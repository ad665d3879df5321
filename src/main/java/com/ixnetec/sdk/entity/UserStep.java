/*
 * Parcelable record of one user step with a time, a title and content, built directly or rebuilt
 * from a Parcel. The round trip depends on writeToParcel and the Parcel constructor handling the
 * three strings in the same order.
 */
package com.ixnetec.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class UserStep implements Parcelable {
    public String stepTime;
    public String stepTitle;
    public String stepContent;

    public UserStep() {
    }

    public UserStep(long time, String title, String content) {
        // The long time is kept as decimal text, so 42 becomes "42", and it remains a string after
        // parceling.
        stepTime = String.valueOf(time);
        stepTitle = title;
        stepContent = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: time, then title, then content; a mismatch
        // would swap values on read without any error.
        dest.writeString(this.stepTime);
        dest.writeString(this.stepTitle);
        dest.writeString(this.stepContent);
    }

    public UserStep(Parcel in) {
        this.stepTime = in.readString();
        this.stepTitle = in.readString();
        this.stepContent = in.readString();
    }

    public static final Creator<UserStep> CREATOR = new Creator<UserStep>() {
        @Override
        public UserStep createFromParcel(Parcel source) {
            return new UserStep(source);
        }

        @Override
        public UserStep[] newArray(int size) {
            return new UserStep[size];
        }
    };

}
