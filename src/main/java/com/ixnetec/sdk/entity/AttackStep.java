/*
 * Parcelable record of one step, holding a time and a target, that can be passed between Android
 * components inside an Intent or Bundle. The Parcel constructor reads the fields back in the order
 * writeToParcel writes them.
 */
package com.ixnetec.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AttackStep implements Parcelable {
    public String stepTime;
    public String stepTarget;

    public AttackStep() {
    }

    public AttackStep(long time, String target) {
        // The long time is stored as decimal text, so 1700 becomes "1700", and it stays a string
        // through parceling.
        stepTime = String.valueOf(time);
        stepTarget = target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor below; swapping these lines would put
        // the target into stepTime on read.
        dest.writeString(this.stepTime);
        dest.writeString(this.stepTarget);
    }

    public AttackStep(Parcel in) {
        this.stepTime = in.readString();
        this.stepTarget = in.readString();
    }

    public static final Creator<AttackStep> CREATOR = new Creator<AttackStep>() {
        @Override
        public AttackStep createFromParcel(Parcel source) {
            return new AttackStep(source);
        }

        @Override
        public AttackStep[] newArray(int size) {
            return new AttackStep[size];
        }
    };
}
