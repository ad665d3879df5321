/*
 * Parcelable strategy record with message and toast text, a toast time, a picture and position,
 * notification title and content, a package and class name, a URL, and optional right and left
 * buttons. fromJson fills it from a JSON object using lenient opt getters. The Parcel constructor
 * rebuilds it from the exact field sequence that writeToParcel emits. Both buttons are Incident
 * objects, which can carry another StrategyBean, so both conversions recurse.
 */
package com.ixnetec.sdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class StrategyBean implements Parcelable {
    public String msgContent;
    public int commType;
    public int msgStyle;
    public String toastContent;
    public int toastTime;
    public String ballPic;
    public int ballPosition;
    public String notifyTitle;
    public String notifyContent;
    public String appPackage;
    public String appClass;
    public String openUrl;
    public Incident rightButton;
    public Incident leftButton;

    /**
     * Missing or wrongly typed keys never throw, because optString yields an empty string and
     * optInt yields 0. For example, {"commType":2} produces commType 2, msgStyle 0 and empty text
     * fields.
     */
    public static StrategyBean fromJson(JSONObject json) {
        StrategyBean item = new StrategyBean();
        item.msgContent = json.optString("msgContent");
        item.commType = json.optInt("commType");
        item.msgStyle = json.optInt("msgStyle");
        item.toastContent = json.optString("toastContent");
        item.toastTime = json.optInt("toastTime");
        item.ballPic = json.optString("ballPic");
        item.ballPosition = json.optInt("ballPosition");
        item.notifyTitle = json.optString("notifyTitle");
        item.notifyContent = json.optString("notifyContent");
        item.appPackage = json.optString("appPackage");
        item.appClass = json.optString("appClass");
        item.openUrl = json.optString("openUrl");
        // Each button is converted only when its key holds a JSON object; otherwise the field
        // stays null.
        JSONObject rightButton = json.optJSONObject("rightButton");
        if (rightButton != null) {
            item.rightButton = Incident.fromJson(rightButton);
        }
        JSONObject leftButton = json.optJSONObject("leftButton");
        if (leftButton != null) {
            item.leftButton = Incident.fromJson(leftButton);
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: twelve strings and ints, then the two buttons. The
        // Parcel constructor must read them in the same sequence, so a new field has to be
        // inserted at the same position in both methods.
        dest.writeString(this.msgContent);
        dest.writeInt(this.commType);
        dest.writeInt(this.msgStyle);
        dest.writeString(this.toastContent);
        dest.writeInt(this.toastTime);
        dest.writeString(this.ballPic);
        dest.writeInt(this.ballPosition);
        dest.writeString(this.notifyTitle);
        dest.writeString(this.notifyContent);
        dest.writeString(this.appPackage);
        dest.writeString(this.appClass);
        dest.writeString(this.openUrl);
        // A null button is written as a null parcelable and is read back as null.
        dest.writeParcelable(this.rightButton, flags);
        dest.writeParcelable(this.leftButton, flags);
    }

    public StrategyBean() {
    }

    public StrategyBean(Parcel in) {
        this.msgContent = in.readString();
        this.commType = in.readInt();
        this.msgStyle = in.readInt();
        this.toastContent = in.readString();
        this.toastTime = in.readInt();
        this.ballPic = in.readString();
        this.ballPosition = in.readInt();
        this.notifyTitle = in.readString();
        this.notifyContent = in.readString();
        this.appPackage = in.readString();
        this.appClass = in.readString();
        this.openUrl = in.readString();
        // Incident's class loader lets readParcelable locate Incident.CREATOR for each button.
        this.rightButton = in.readParcelable(Incident.class.getClassLoader());
        this.leftButton = in.readParcelable(Incident.class.getClassLoader());
    }

    public static final Creator<StrategyBean> CREATOR = new Creator<StrategyBean>() {
        @Override
        public StrategyBean createFromParcel(Parcel source) {
            return new StrategyBean(source);
        }

        @Override
        public StrategyBean[] newArray(int size) {
            return new StrategyBean[size];
        }
    };
}
